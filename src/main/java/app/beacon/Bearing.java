package app.beacon;

import app.json.GeoMath;

/**
 * Represents the absolute bearing between two GeoPoints
 *
 *
 */
public class Bearing {
    private GeoPoint start;
    private GeoPoint end;

    /**
     * @param start start point
     * @param end   end point
     */
    public Bearing( GeoPoint start, GeoPoint end) {
        this.start = start;
        this.end = end;
    }

    /**
     * @return the absolute bearing between the start and end GeoPoints
     */
    public float getBearing() {
        double longitudeStart = GeoMath.toRadians(start.getLongitude());
        double lan1 = GeoMath.toRadians(start.getLatitude());
        double lon2 = GeoMath.toRadians(end.getLongitude());
        double lan2 = GeoMath.toRadians(end.getLatitude());
        double deltaLon = lon2 - longitudeStart;

        double y = Math.sin(deltaLon) * Math.cos(lan2);
        double x = Math.cos(lan1) * Math.sin(lan2) - Math.sin(lan1) * Math.cos(lan2) * Math.cos(
                deltaLon);
        // Initial great-circle bearing from start to end. atan2 gives -180 to 180 degrees, with 0
        // toward north and 90 toward east. Identical points give 0.
        double bearing = Math.atan2(y, x);
        return GeoMath.toDegrees(bearing);
    }
}
