/*
 * Stores an INAOLocationClient with the Context kept by the wrappers' LocationClientBase, whose
 * constructor receives the context.
 */
package wrappers;

import android.content.Context;

import com.telmeno.naosdk.api.INAOLocationClient;

public class LocationClientWrapper extends LocationClientBase {
    private final INAOLocationClient client;

    public LocationClientWrapper(INAOLocationClient client, Context context) {
        super(context);
        this.client = client;
    }
}
