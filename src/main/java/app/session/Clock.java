package app.session;

/**
 * Source of the current time in microseconds.
 */
public interface Clock {
    /**
     * Returns the current time in microseconds; the resolution depends on the implementation.
     */
    long micros();
}
