package ranging;

/**
 * Proximity band of a beacon. The value is the band's code (unknown 0, immediate 1, near 2,
 * far 3); the level rises as the beacon gets closer (unknown 0, far 1, near 2, immediate 3).
 */
public enum Proximity {
    NRProximityUnknown(0, 0),
    NRProximityImmediate(1, 3),
    NRProximityNear(2, 2),
    NRProximityFar(3, 1);

    private final int value;
    private final int level;

    Proximity(int value, int level) {
        this.value = value;
        this.level = level;
    }

    public int getValue() {
        return value;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Orders the closer band first; unknown comes last.
     */
    public static int compare(Proximity a, Proximity b) {
        return Integer.compare(b.level, a.level);
    }
}
