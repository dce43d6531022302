package com.telmeno.naosdk.fota;

import java.util.ArrayList;

/**
 * A named set of attributes to write to a beacon, for a firmware (-1: any).
 */
public class BeaconConfiguration {
    private final int id;
    private final String name;
    private final int firmwareId;
    private final ArrayList<BeaconAttribute> attributeSet;

    public BeaconConfiguration(int id, String name, int firmwareId, ArrayList<BeaconAttribute> attributeSet) {
        this.id = id;
        this.name = name;
        this.firmwareId = firmwareId;
        this.attributeSet = attributeSet;
    }

    public String getName() { return name; }

    public int getFirmwareId() { return firmwareId; }

    public ArrayList<BeaconAttribute> getAttributeSet() { return attributeSet; }
}
