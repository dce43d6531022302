/*
 * Immutable fix, passed to INAOLocationClient.onNewLocation and IMeasureLogger.onNewUserLoc and
 * returned by getLastKnownLocation; all nine values are fixed at construction and have getters.
 */
package com.telmeno.naosdk.api;

/**
 * A position reported by the positioning core. X is the longitude, Y the latitude and Z the
 * altitude; the time is in milliseconds since the epoch.
 */
public class LocationFix {
    private final long time;
    private final double x;
    private final double y;
    private final double z;
    private final double heading;
    private final double hrzAccuracy;
    private final double speed;
    private final boolean isIndoor;
    private final boolean isOnGraph;

    /**
     * Arguments are positional, and x through speed are all doubles, so a swapped longitude and
     * latitude compiles without complaint.
     */
    public LocationFix(long time, double x, double y, double z, double heading, double hrzAccuracy, double speed, boolean isIndoor, boolean isOnGraph) {
        this.time = time;
        this.x = x;
        this.y = y;
        this.z = z;
        this.heading = heading;
        this.hrzAccuracy = hrzAccuracy;
        this.speed = speed;
        this.isIndoor = isIndoor;
        this.isOnGraph = isOnGraph;
    }

    public long getTime() { return time; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public double getHeading() { return heading; }

    public double getHrzAccuracy() { return hrzAccuracy; }

    public double getSpeed() { return speed; }

    /**
     * The boolean getters use a get prefix rather than is.
     */
    public boolean getIsIndoor() { return isIndoor; }

    public boolean getIsOnGraph() { return isOnGraph; }

    @Override
    public String toString() {
        // Prints every field in declaration order with Java's default number formatting, e.g.
        // LocationFix{time=1000, x=2.0, y=48.5, z=0.0, heading=90.0, ...}.
        return "LocationFix{time=" + time + ", x=" + x + ", y=" + y + ", z=" + z + ", heading=" + heading
                + ", hrzAccuracy=" + hrzAccuracy + ", speed=" + speed + ", isIndoor=" + isIndoor + ", isOnGraph=" + isOnGraph + "}";
    }
}
