package app.session;

/**
 * Clock backed by {@link System#currentTimeMillis}, in microseconds since the epoch.
 */
public final class SystemMicroClock implements Clock {
    /**
     * Shared instance. Readings always end in 000 because they are scaled from milliseconds.
     */
    public static final SystemMicroClock INSTANCE = new SystemMicroClock();

    /**
     * @return The time in micros since the epoch
     */
    @Override
    public long micros() {
        // 1 millis = 1000 micros
        return System.currentTimeMillis() * 1000L;
    }

    private SystemMicroClock() {
    }
}
