package app.factories;

import android.content.Context;

/**
 * Holds the context with its SessionReset, as DoubleProviderFactory builds it.
 */
public final class GeofenceTimeoutHelper {
    private final Context context;
    private final SessionReset sessionReset;

    public GeofenceTimeoutHelper(Context context, SessionReset sessionReset) {
        this.context = context;
        this.sessionReset = sessionReset;
    }
}
