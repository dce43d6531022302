/*
 * Value holder for one session id, compared and hashed by that id alone.
 */
package app.session;

import kotlin.jvm.internal.Intrinsics;

/**
 * Holds the current session id.
 */
public final class SessionData {
    private final String sessionId;
    
    public SessionData(String sessionId) {
        this.sessionId = sessionId;
    }

    public final String getSessionId() {
        return sessionId;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SessionData)) {
            return false;
        }
        SessionData other = (SessionData) obj;

        // Intrinsics.areEqual treats two null ids as equal, and hashCode maps a null id to 0 to
        // match, so a null id is allowed.
        return (!(Intrinsics.areEqual(sessionId, other.sessionId)) ? false : true);
    }
    
    public int hashCode() {
        return sessionId == null ? 0 : sessionId.hashCode();
    }

    public String toString() {
         return "FirebaseSessionsData(sessionId=" + sessionId + ')';
    }
}
