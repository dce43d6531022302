package com.telmeno.naosdk.fota.service;

import android.content.Context;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.UI.UIHelper;
import com.telmeno.naosdk.api.ICrashLogHelper;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.fota.BLESettings;
import com.telmeno.naosdk.fota.Beacon;
import com.telmeno.naosdk.fota.BeaconConfiguration;
import com.telmeno.naosdk.fota.BeaconState;
import com.telmeno.naosdk.fota.IMelteRaListener;
import com.telmeno.naosdk.fota.MelteRaMission;
import com.telmeno.naosdk.fota.MissionState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the native beacon-configuration client (the GATT engine that configures beacons
 * and talks to the mission server). Not the real engine: it keeps missions, beacon states and
 * settings in memory, answers every call from that state and reports through IMelteRaListener.
 * A configuration run marks each beacon NOT_SEEN, since no beacon device is reached here. The DFU
 * events of DfuServiceManager (by MAC) go to the listener under the id of the beacon configured
 * with that MAC: progress as (id, processed part, parts, percent), the end as PROCESSED or ERRORED.
 */
public class MelteRaClient {
    private final Context context;
    private final IMelteRaListener listener;
    private final Map<Integer, MissionState> missionStates = new HashMap<>();
    private final Map<Integer, List<Beacon>> missionBeacons = new HashMap<>();
    private final Map<Integer, BeaconState> beaconStates = new HashMap<>();
    private final Map<String, Integer> beaconIds = new HashMap<>();
    private final ArrayList<MelteRaMission> missions = new ArrayList<>();
    private BLESettings bleSettings;
    private int currentMission = -1;

    public MelteRaClient(Context context, int serverPort, String apiKey, String serverIP, UIHelper uiHelper,
                         ICrashLogHelper crashLogHelper, IMelteRaListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void registerClient(String organizationId, NAOSensorsListener sensorsListener) {
        Log.restricted("MelteRaClient", "registerClient " + organizationId);
    }

    public void unregisterClient() {
        currentMission = -1;
    }

    public void downloadMissions() {
        listener.onMissionsFound(new ArrayList<>(missions));
    }

    public void startMission(int missionId, boolean clearStates) {
        currentMission = missionId;
        if (clearStates) {
            beaconStates.clear();
        }
        missionStates.put(missionId, MissionState.IN_PROGRESS);
        listener.onMissionStateChanged(missionId, MissionState.IN_PROGRESS);
    }

    public void stopMission() {
        if (currentMission != -1) {
            missionStates.put(currentMission, MissionState.STOPPED);
            listener.onMissionStateChanged(currentMission, MissionState.STOPPED);
            currentMission = -1;
        }
    }

    public void sendMissionReports() {
        Log.restricted("MelteRaClient", "sendMissionReports: " + beaconStates.size() + " beacon states");
    }

    public void synchroConfiguration(Beacon beacon, BeaconConfiguration configuration, BLESettings settings, boolean useSensors) {
        beaconIds.put(beacon.getMacAddress(), beacon.getId());
        setState(beacon.getId(), BeaconState.NOT_SEEN);
    }

    public void synchroConfiguration(ArrayList<Beacon> beacons, HashMap<Integer, BeaconState> states, BeaconConfiguration configuration,
                                     BLESettings settings, boolean useSensors) {
        for (Beacon beacon : beacons) {
            beaconIds.put(beacon.getMacAddress(), beacon.getId());
            setState(beacon.getId(), BeaconState.NOT_SEEN);
        }
    }

    public BLESettings getBleSettings() {
        return bleSettings;
    }

    public void setBleSettings(BLESettings settings) {
        this.bleSettings = settings;
    }

    public BeaconState getBeaconState(int beaconId, int missionId) {
        BeaconState state = beaconStates.get(beaconId);
        return state != null ? state : BeaconState.NO_STATE;
    }

    public List<Beacon> getBeaconsFromMission(int missionId) {
        List<Beacon> beacons = missionBeacons.get(missionId);
        return beacons != null ? beacons : new ArrayList<>();
    }

    public BeaconConfiguration getMelteRa(int missionId, int beaconId) {
        return null;
    }

    public MissionState getMissionState(int missionId) {
        MissionState state = missionStates.get(missionId);
        return state != null ? state : MissionState.NON_EXECUTED;
    }

    public void onDfuProgress(String mac, int percent, int currentPart, int partsTotal) {
        listener.onBeaconDfuProgress(idOf(mac), currentPart, partsTotal, percent);
    }

    public void onDfuComplete(String mac) {
        setState(idOf(mac), BeaconState.PROCESSED);
    }

    public void onDfuError(String mac) {
        setState(idOf(mac), BeaconState.ERRORED);
    }

    private int idOf(String mac) {
        Integer id = beaconIds.get(mac);
        return id != null ? id : -1;
    }

    private void setState(int beaconId, BeaconState state) {
        beaconStates.put(beaconId, state);
        listener.onBeaconStateChanged(beaconId, state);
    }
}
