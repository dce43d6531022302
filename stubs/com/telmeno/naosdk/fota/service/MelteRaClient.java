package com.telmeno.naosdk.fota.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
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

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.json.JsonHelper;

/**
 * STAND-IN for the native beacon-configuration client (the GATT engine that configures beacons
 * and talks to the mission server). Not the real engine: it writes nothing to a beacon.
 * Its missions are the "beacon_missions" of the site on the server: GET {serverIP}/sites/{serverPort}.json
 * (the port argument carries the site id, the API key the session token), each with its beacons and
 * the configuration to write (the format of the site's beacon configurations). While a mission or a
 * synchronization of one beacon or of a list (less those its states give as PROCESSED) runs, it scans BLE: a beacon it works on is SEEN when its MAC advertises,
 * each advertisement's RSSI goes to the listener, and once the beacon advertises at or above the
 * settings' RSSI threshold it is taken as configured (CONNECTING, CONNECTED, PROCESSING, PROCESSED) and
 * the change is reported for that beacon as {mission id: state}. A mission whose beacons are all processed
 * is COMPLETED. The DFU events of DfuServiceManager (by MAC) go to the listener under the id of the beacon
 * configured with that MAC: progress as (id, processed part, parts, percent), the end as PROCESSED or ERRORED.
 */
public class MelteRaClient {
    private static final String TAG = "MelteRaClient";
    private static final int DEFAULT_RSSI_THRESHOLD = -90;
    private final Context context;
    private final IMelteRaListener listener;
    private final String serverUrl;
    private final int siteId;
    private final String token;
    private NAOSensorsListener sensorsListener;
    private final Map<Integer, MissionState> missionStates = new HashMap<>();
    private final Map<Integer, List<Beacon>> missionBeacons = new HashMap<>();
    private final Map<Integer, BeaconConfiguration> configurations = new HashMap<>();
    /** Beacon states by mission id; -1 holds the single-beacon synchronizations. */
    private final Map<Integer, Map<Integer, BeaconState>> beaconStates = new HashMap<>();
    private final Map<String, Integer> beaconIds = new HashMap<>();
    /** The beacons still to configure, by MAC. */
    private final Map<String, Beacon> targets = new LinkedHashMap<>();
    private final ArrayList<MelteRaMission> missions = new ArrayList<>();
    private BLESettings bleSettings;
    private int rssiThreshold = DEFAULT_RSSI_THRESHOLD;
    private int currentMission = -1;
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onAdvertisement(result.getDevice().getAddress(), result.getRssi());
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onScanResult(0, result);
            }
        }
    };

    public MelteRaClient(Context context, int serverPort, String apiKey, String serverIP, UIHelper uiHelper,
                         ICrashLogHelper crashLogHelper, IMelteRaListener listener) {
        this.context = context;
        this.listener = listener;
        this.serverUrl = serverIP;
        this.siteId = serverPort;
        this.token = apiKey;
    }

    public void registerClient(String organizationId, NAOSensorsListener sensorsListener) {
        Log.restricted(TAG, "registerClient " + organizationId);
        this.sensorsListener = sensorsListener;
    }

    public synchronized void unregisterClient() {
        currentMission = -1;
        targets.clear();
        stopScan();
    }

    /** An unreachable server or an answer without missions reports an empty list. */
    public void downloadMissions() {
        ArrayList<MelteRaMission> found = new ArrayList<>();
        try {
            String root = serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl;
            HttpURLConnection connection = (HttpURLConnection) new URL(root + "/sites/" + siteId
                    + ".json?remember_token=" + URLEncoder.encode(token, "UTF-8")).openConnection();
            String body;
            try (InputStream in = connection.getInputStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            JSONArray list = new JSONObject(body).optJSONArray("beacon_missions");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject json = list.getJSONObject(i);
                MelteRaMission mission = new MelteRaMission(json.getInt("id"), json.getString("name"));
                List<Beacon> beacons = new ArrayList<>();
                JSONArray beaconList = json.getJSONArray("beacons");
                for (int j = 0; j < beaconList.length(); j++) {
                    JSONObject b = beaconList.getJSONObject(j);
                    beacons.add(new Beacon(b.getInt("id"), b.getString("mac_address"), b.optLong("babid"), b.optString("label"), 0));
                }
                synchronized (this) {
                    missionBeacons.put(mission.getId(), beacons);
                    configurations.put(mission.getId(), JsonHelper.parseBeaconConfiguration(json.getJSONObject("configuration")));
                }
                found.add(mission);
            }
        } catch (Exception e) {
            Log.alwaysWarn(TAG, "downloadMissions: " + e);
        }
        synchronized (this) {
            missions.clear();
            missions.addAll(found);
        }
        listener.onMissionsFound(found);
    }

    public synchronized void startMission(int missionId, boolean clearStates) {
        currentMission = missionId;
        Map<Integer, BeaconState> states = statesOf(missionId);
        if (clearStates) {
            states.clear();
        }
        setMissionState(missionId, MissionState.IN_PROGRESS);
        targets.clear();
        for (Beacon beacon : getBeaconsFromMission(missionId)) {
            if (states.get(beacon.getId()) != BeaconState.PROCESSED) {
                target(beacon);
            }
        }
        rssiThreshold = bleSettings != null ? bleSettings.getRssiThreshold() : DEFAULT_RSSI_THRESHOLD;
        if (!finishIfDone()) {
            startScan();
        }
    }

    public synchronized void stopMission() {
        if (currentMission != -1) {
            setMissionState(currentMission, MissionState.STOPPED);
            currentMission = -1;
            targets.clear();
            stopScan();
        }
    }

    public void sendMissionReports() {
        Log.restricted(TAG, "sendMissionReports: " + beaconStates + " beacon states");
    }

    public synchronized void synchroConfiguration(Beacon beacon, BeaconConfiguration configuration, BLESettings settings, boolean useSensors) {
        rssiThreshold = settings != null ? settings.getRssiThreshold() : DEFAULT_RSSI_THRESHOLD;
        target(beacon);
        startScan();
    }

    public synchronized void synchroConfiguration(ArrayList<Beacon> beacons, HashMap<Integer, BeaconState> states, BeaconConfiguration configuration,
                                     BLESettings settings, boolean useSensors) {
        rssiThreshold = settings != null ? settings.getRssiThreshold() : DEFAULT_RSSI_THRESHOLD;
        for (Beacon beacon : beacons) {
            if (states == null || states.get(beacon.getId()) != BeaconState.PROCESSED) {
                target(beacon);
            }
        }
        startScan();
    }

    public BLESettings getBleSettings() {
        return bleSettings;
    }

    public void setBleSettings(BLESettings settings) {
        this.bleSettings = settings;
    }

    public synchronized BeaconState getBeaconState(int beaconId, int missionId) {
        BeaconState state = statesOf(missionId).get(beaconId);
        return state != null ? state : BeaconState.NO_STATE;
    }

    public synchronized List<Beacon> getBeaconsFromMission(int missionId) {
        List<Beacon> beacons = missionBeacons.get(missionId);
        return beacons != null ? beacons : new ArrayList<>();
    }

    public synchronized BeaconConfiguration getMelteRa(int missionId, int beaconId) {
        return configurations.get(missionId);
    }

    public synchronized MissionState getMissionState(int missionId) {
        MissionState state = missionStates.get(missionId);
        return state != null ? state : MissionState.NON_EXECUTED;
    }

    public void onDfuProgress(String mac, int percent, int currentPart, int partsTotal) {
        listener.onBeaconDfuProgress(idOf(mac), currentPart, partsTotal, percent);
    }

    public synchronized void onDfuComplete(String mac) {
        setState(idOf(mac), BeaconState.PROCESSED);
    }

    public synchronized void onDfuError(String mac) {
        setState(idOf(mac), BeaconState.ERRORED);
    }

    private synchronized void onAdvertisement(String mac, int rssi) {
        Beacon beacon = targets.get(mac.toUpperCase());
        if (beacon == null) {
            return;
        }
        listener.onBeaconRSSIChanged(beacon.getId(), rssi);
        if (statesOf(currentMission).get(beacon.getId()) == BeaconState.NOT_SEEN) {
            setState(beacon.getId(), BeaconState.SEEN);
        }
        if (rssi < rssiThreshold) {
            return;
        }
        targets.remove(mac.toUpperCase());
        for (BeaconState state : new BeaconState[]{BeaconState.CONNECTING, BeaconState.CONNECTED, BeaconState.PROCESSING, BeaconState.PROCESSED}) {
            setState(beacon.getId(), state);
        }
        if (currentMission != -1) {
            HashMap<Integer, Integer> change = new HashMap<>();
            change.put(currentMission, BeaconState.PROCESSED.ordinal());
            listener.onMissionChanges(beacon.getId(), change);
        }
        if (!finishIfDone() && targets.isEmpty()) {
            stopScan();
        }
    }

    /** A running mission with no beacon left to configure is COMPLETED. */
    private boolean finishIfDone() {
        if (currentMission == -1 || !targets.isEmpty()) {
            return false;
        }
        setMissionState(currentMission, MissionState.COMPLETED);
        currentMission = -1;
        stopScan();
        return true;
    }

    private void target(Beacon beacon) {
        String mac = beacon.getMacAddress().toUpperCase();
        beaconIds.put(mac, beacon.getId());
        targets.put(mac, beacon);
        setState(beacon.getId(), BeaconState.NOT_SEEN);
    }

    private void startScan() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        if (adapter == null || !adapter.isEnabled()) {
            if (sensorsListener != null) {
                sensorsListener.requiresBLEOn();
            }
            return;
        }
        if (scanner == null) {
            scanner = adapter.getBluetoothLeScanner();
            scanner.startScan(scanCallback);
        }
    }

    private void stopScan() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }

    private Map<Integer, BeaconState> statesOf(int missionId) {
        Map<Integer, BeaconState> states = beaconStates.get(missionId);
        if (states == null) {
            states = new HashMap<>();
            beaconStates.put(missionId, states);
        }
        return states;
    }

    private void setMissionState(int missionId, MissionState state) {
        missionStates.put(missionId, state);
        listener.onMissionStateChanged(missionId, state);
    }

    private int idOf(String mac) {
        Integer id = beaconIds.get(mac.toUpperCase());
        return id != null ? id : -1;
    }

    private void setState(int beaconId, BeaconState state) {
        statesOf(currentMission).put(beaconId, state);
        listener.onBeaconStateChanged(beaconId, state);
    }
}
