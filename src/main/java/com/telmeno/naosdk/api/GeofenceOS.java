package com.telmeno.naosdk.api;

/**
 * A circular OS geofence (Play services) that the core asks the SDK to register.
 */
public class GeofenceOS {
    private final String id;
    private final double latitude;
    private final double longitude;
    private final float radius;

    public GeofenceOS(String id, double latitude, double longitude, float radius) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public String getId() { return id; }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    public float getRadius() { return radius; }
}
