/*
 * Abstract callbacks the beacon configuration client raises during a mission: missions found,
 * mission and beacon state changes, the count of beacons seen, RSSI, version, flash loss, and DFU
 * execute, abort and progress. A subclass must implement every method. Beacons are identified by
 * an int id, except in the DFU execute and abort calls, which pass the MAC address.
 */
package com.telmeno.naosdk.fota;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Events of the beacon configuration client.
 */
public abstract class IMelteRaListener {
    public abstract void onMissionsFound(ArrayList<MelteRaMission> missions);

    public abstract void onMissionChanges(int missionId, HashMap<Integer, Integer> beaconStates);

    public abstract void onMissionStateChanged(int missionId, MissionState state);

    public abstract void onBeaconsSeen(int nbrOfBeacons);

    public abstract void onBeaconStateChanged(int beaconId, BeaconState state);

    public abstract void onBeaconRSSIChanged(int beaconId, int value);

    public abstract void onBeaconVersionFound(int beaconId, BluespotVersion version);

    public abstract void onBeaconFlashLostDetected(int beaconId);

    public abstract void onBeaconDfuExecute(String beaconMac, String beaconName, String firmwarePath);

    public abstract void onBeaconDfuAbort(String beaconMac);

    public abstract void onBeaconDfuProgress(int beaconId, int processed, int total, int percent);
}
