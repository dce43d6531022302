/*
 * Pairs a GeoPoint with an Edge reading; DistanceComparator sorts these by the distance from their
 * position to an origin.
 */
package app.beacon;

public class PositionReading {

    private GeoPoint position;
    private Edge reading;

    public PositionReading(GeoPoint position, Edge reading) {
        this.position = position;
        this.reading = reading;
    }

    public GeoPoint getPosition() {
        return position;
    }

    public Edge getReading() {
        return reading;
    }
}
