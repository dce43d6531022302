/*
 * Immutable point of a region polygon; NAOLoggerManager fills it from JSON [lon, lat, alt] arrays,
 * with altitude 0 when the third entry is missing.
 */
package com.telmeno.naosdk.api;

public class CPolygonVertex {
    private final double lon;
    private final double lat;
    private final double alt;

    public CPolygonVertex(double lon, double lat, double alt) {
        this.lon = lon;
        this.lat = lat;
        this.alt = alt;
    }

    public double getLon() { return lon; }

    public double getLat() { return lat; }

    public double getAlt() { return alt; }
}
