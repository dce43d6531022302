/*
 * Orders PositionReading objects by the distance from each one's position to a fixed origin,
 * nearest first; any other object type throws ClassCastException.
 */
package app.beacon;

import java.util.Comparator;

public class DistanceComparator implements Comparator {
    GeoPoint origin;

    DistanceComparator(GeoPoint origin) {
        this.origin = origin;
    }

    public int compareByDistance(PositionReading r1, PositionReading r2) {
        return Double.compare(r1.getPosition().distanceTo(origin), r2.getPosition().distanceTo(origin));
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareByDistance((PositionReading) o1, (PositionReading) o2);
    }
}
