package com.telmeno.naosdk.api.external;

/**
 * One rule of an alert: its kind and the region it watches.
 */
public class NAOAlertRule {
    private final int id;
    private final TALERTRULE type;
    private final int regionId;
    private final int beaconId;
    private final int delay;

    public NAOAlertRule(int id, TALERTRULE type, int regionId, int beaconId, int delay) {
        this.id = id;
        this.type = type;
        this.regionId = regionId;
        this.beaconId = beaconId;
        this.delay = delay;
    }

    public TALERTRULE getType() { return type; }

    public int getRegionId() { return regionId; }
}
