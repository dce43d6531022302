package app.data;

/**
 * A filtered list screen that takes its StreamHandler and commits its pending items.
 */
public interface MutableSession extends SessionState {
    void attachIdentity(StreamHandler handler);

    void commit();

    void setLabel(String label);
}
