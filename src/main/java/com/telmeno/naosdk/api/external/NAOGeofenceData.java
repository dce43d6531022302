/*
 * Immutable record of a geofence's name, region id, building id and category, set once by the
 * constructor and read through getters. Nothing is validated, so a null name or category is stored
 * and returned as given.
 */
package com.telmeno.naosdk.api.external;

/**
 * Name, region, building and category of a geofence.
 */
public class NAOGeofenceData {
    private final String name;
    private final int regionId;
    private final int buildingId;
    private final String category;

    public NAOGeofenceData(String name, int regionId, int buildingId, String category) {
        this.name = name;
        this.regionId = regionId;
        this.buildingId = buildingId;
        this.category = category;
    }

    public String getName() { return name; }

    public int getRegionId() { return regionId; }

    public int getBuildingId() { return buildingId; }

    public String getCategory() { return category; }
}
