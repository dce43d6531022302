/*
 * Pairs a NAOGeofencingListener with the Context held by LocationClientBase: the constructor
 * passes the context to the base and stores the listener.
 */
package locationclients;

import android.content.Context;

import com.telmeno.naosdk.api.external.NAOGeofencingListener;

public class GeofencingLocationClient extends LocationClientBase {
    private final NAOGeofencingListener listener;

    public GeofencingLocationClient(NAOGeofencingListener listener, Context context) {
        super(context);
        this.listener = listener;
    }
}
