package app.factories;

import android.content.Context;

import app.session.SessionSource;

/**
 * Holds the context with the session data store and the settings store, as TripleProviderFactory builds it.
 */
public final class SessionReset {
    private final Context context;
    private final SessionSource data;
    private final SessionSource settings;

    public SessionReset(Context context, SessionSource data, SessionSource settings) {
        this.context = context;
        this.data = data;
        this.settings = settings;
    }
}
