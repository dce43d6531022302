/*
 * Pairs a vertex list with its geofence data; the constructor and getters pass both through
 * unchanged.
 */
package com.telmeno.naosdk.api;

import com.telmeno.naosdk.api.external.NAOGeofenceData;

import java.util.List;

/**
 * A region polygon with the data of its geofence.
 */
public class CGeofencePolygon {
    /**
     * The caller's list reference is stored and returned as is, so changes made to it later show
     * through getVertices.
     */
    private final List<CPolygonVertex> vertices;
    private final NAOGeofenceData geofenceData;

    public CGeofencePolygon(List<CPolygonVertex> vertices, NAOGeofenceData geofenceData) {
        this.vertices = vertices;
        this.geofenceData = geofenceData;
    }

    public List<CPolygonVertex> getVertices() { return vertices; }

    public NAOGeofenceData getGeofenceData() { return geofenceData; }
}
