package app.beacon;

import java.util.Comparator;

public class DistanceComparator implements Comparator {
    GeoPoint origin;

    DistanceComparator(GeoPoint origin) {
        this.origin = origin;
    }

    public int compareByDistance(PositionReading r1, PositionReading r2) {
        // The difference is truncated to int, so readings less than one unit apart compare equal,
        // e.g. 3.7 - 3.2 = 0.5 gives 0.
        return (int) (r1.getPosition().distanceTo(origin) - r2.getPosition().distanceTo(origin));
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareByDistance((PositionReading) o1, (PositionReading) o2);
    }
}
