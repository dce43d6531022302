package wrappers;

import android.content.Context;

/**
 * Base of the wrappers a service provider hands out around its core client.
 */
public abstract class LocationClientBase {
    protected final Context context;

    protected LocationClientBase(Context context) {
        this.context = context;
    }
}
