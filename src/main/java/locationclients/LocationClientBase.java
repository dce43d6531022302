package locationclients;

import android.content.Context;

/**
 * Base of the location clients a service provider can create for its external listener.
 */
public abstract class LocationClientBase {
    protected final Context context;

    protected LocationClientBase(Context context) {
        this.context = context;
    }
}
