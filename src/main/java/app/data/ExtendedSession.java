package app.data;

/**
 * A filtered list screen that takes its SessionHandler.
 */
public interface ExtendedSession extends SessionState {
    void attachHandler(SessionHandler handler);
}
