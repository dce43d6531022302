/*
 * Contract for reading and storing the session id, with a Companion that fetches the
 * implementation registered with the default Firebase app.
 */
package app.session;

import kotlin.jvm.internal.Intrinsics;

public interface SessionDatastore {
    public String getSessionId();
    public void setSessionId(String sessionId);

    public static final Companion COMPANION = Companion.INSTANCE;

    final class Companion {
        static final Companion INSTANCE = new Companion();

        public final SessionDatastore getSessionDatastore()
        {
            Object appInstance = com.google.firebase.FirebaseKt.getApp(com.google.firebase.Firebase.INSTANCE).get(SessionDatastore.class);
            // Throws if the Firebase app has no SessionDatastore component registered, so the cast
            // below never sees null.
            Intrinsics.checkNotNullExpressionValue(appInstance, "Firebase.app[SessionDatastore::class.java]");
            return (SessionDatastore)appInstance;
        }

        private Companion() {}
    }
}
