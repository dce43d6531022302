/*
 * Registering any client records its key without the logger prefix, reloads the beacon and region
 * tables from that key's app file, and starts the sensor proxies once; removing a client stops
 * them only after all six client lists are empty, whatever key hasServiceClients is given.
 * Stopping the sensors clears the coverage and site flags. Sensor frames reach onFrame through the
 * shared observer, both from the proxies and from the replay thread, and are recorded before they
 * are decoded. The frame decoders update the last fix, the coverage and region state, and then
 * notify the registered clients. A finished download reloads the beacon and region tables only
 * when its key is the active one.
 */
package com.telmeno.naosdk.core;

import android.util.Base64;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.DeviceInfo;
import com.telmeno.naosdk.api.GeofenceOS;
import com.telmeno.naosdk.api.ICallback;
import com.telmeno.naosdk.api.IConnectivityHelper;
import com.telmeno.naosdk.api.IDebugCallback;
import com.telmeno.naosdk.api.IMQTTBrokerHandler;
import com.telmeno.naosdk.api.IMQTTBrokerHandlerCallback;
import com.telmeno.naosdk.api.IMeasureLogger;
import com.telmeno.naosdk.api.INAOAnalyticsClient;
import com.telmeno.naosdk.api.INAOBeaconReportingClient;
import com.telmeno.naosdk.api.INAOCoverageClient;
import com.telmeno.naosdk.api.INAOGeofencingClient;
import com.telmeno.naosdk.api.INAOInternalClient;
import com.telmeno.naosdk.api.INAOLocationClient;
import com.telmeno.naosdk.api.INAOProximityClient;
import com.telmeno.naosdk.api.INAOServiceManager;
import com.telmeno.naosdk.api.INAOSyncListener;
import com.telmeno.naosdk.api.INAOTrackingClient;
import com.telmeno.naosdk.api.IOSGeofencingManager;
import com.telmeno.naosdk.api.IOSLocationRequester;
import com.telmeno.naosdk.api.IPrefHelper;
import com.telmeno.naosdk.api.IReplayCallback;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.ISensorProxy;
import com.telmeno.naosdk.api.ISensorProxyFactory;
import com.telmeno.naosdk.api.ISensorRequestListener;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.LoggerBeaconData;
import com.telmeno.naosdk.api.MQTTConnectClientInfo;
import com.telmeno.naosdk.api.TSENSORBLEUUID;
import com.telmeno.naosdk.api.TSENSORTYPE;
import com.telmeno.naosdk.api.UuidMap;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOGeofenceData;
import com.telmeno.naosdk.api.external.TALERTLEVEL;
import com.telmeno.naosdk.api.external.TALERTRULE;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;
import com.telmeno.naosdk.api.external.TPOWERMODE;
import com.telmeno.naosdk.controllers.AndroidGeofencingManager;
import com.telmeno.naosdk.managers.NAOTelmenoCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the native positioning core (the library behind INAOServiceManager). It is not
 * the real engine. It gets the BLE, Wi-Fi, OS-location and motion sensors from the SDK's sensor
 * factory when it is created, runs them while any client is registered, decodes the frames they send, and reports fixes in the
 * plainest way: the RSSI-weighted centroid of the known beacons seen in a BLE frame, else the
 * last OS location. Known beacons, iBeacon UUIDs, sites and regions come from the app file that
 * synchronizeData downloads for a key: GET <rootURL>/<key>/app.json, stored as
 * <rootDir>/<first half of key>/app.json with "beacons": [{"mac", "lon", "lat", "alt"}],
 * "uuids": [{"uuid", "type"}], "uuid_options": {}, "sites": [{"id", "latitude", "longitude",
 * "radius"}], "regions": [{"id", "name", "building_id", "category", "beacons": [mac]}]. A region
 * holds the device while a BLE frame has one of its beacons; geofencing clients hear the enter and
 * exit of each region. Keys given with the
 * logger's "NAOLogger_" client prefix are read without it. Measurement logs are the received
 * frames, one record each ([long time][byte sensor type][int length][frame]; type -1 is a user
 * marker), and a replay feeds such files back as input, one after the other. MQTT goes to a
 * served client (Paho).
 */
public class NaoCore extends INAOServiceManager {
    private static final String TAG = "NaoCore";
    private static final String CLIENT_PREFIX = "NAOLogger_";
    private static final long OS_FIX_HOLD_MS = 5000;
    private static final TSENSORTYPE[] SENSORS = {TSENSORTYPE.BLE, TSENSORTYPE.WIFI, TSENSORTYPE.LOCOS, TSENSORTYPE.MEMS};

    private final ISensorProxyFactory sensorFactory;
    private final NAOTelmenoCallback.HttpHelperAdapter http;
    private final String rootDir;
    private final Map<TSENSORTYPE, ISensorProxy> proxies = new HashMap<>();
    private final List<INAOLocationClient> locationClients = new CopyOnWriteArrayList<>();
    private final List<INAOProximityClient> proximityClients = new CopyOnWriteArrayList<>();
    private final List<INAOCoverageClient> coverageClients = new CopyOnWriteArrayList<>();
    private final List<INAOGeofencingClient> geofencingClients = new CopyOnWriteArrayList<>();
    private final List<INAOInternalClient> internalClients = new CopyOnWriteArrayList<>();
    private final List<Object> otherClients = new CopyOnWriteArrayList<>();
    private final Set<TSENSORTYPE> bypassed = EnumSet.noneOf(TSENSORTYPE.class);
    private final FrameLogger measureLogger = new FrameLogger();
    private final ISensorObserver observer = new ISensorObserver() {
        @Override
        public void notifyOfNewData(TSENSORTYPE type, byte[] data) {
            onFrame(type, data);
        }

        @Override
        public void notifySensorCallback(int code) {
            Log.writeToLog(TAG, "sensor callback " + code);
        }
    };

    private String rootURL = "";
    private String activeKey = "";
    private Map<String, double[]> knownBeacons = new HashMap<>();
    private Map<Integer, JSONObject> knownRegions = new HashMap<>();
    private Set<Integer> regionsInside = new HashSet<>();
    private LocationFix lastFix;
    private long lastBleFixTime;
    private boolean fixAvailable;
    private boolean enteredCoverage;
    private boolean enteredSite;
    private boolean sensorsRunning;
    private TPOWERMODE powerMode = TPOWERMODE.HIGH;
    private volatile boolean replayRunning;
    private volatile boolean replayStopped;
    private final List<Runnable> replayQueue = new ArrayList<>();
    private IReplayCallback replayCallback;
    private AndroidGeofencingManager geofencingManager;

    public NaoCore(ISensorProxyFactory sensorFactory, NAOTelmenoCallback.HttpHelperAdapter http, IPrefHelper prefHelper,
                   IConnectivityHelper connectivityHelper, DeviceInfo deviceInfo, String rootDir) {
        this.sensorFactory = sensorFactory;
        this.http = http;
        this.rootDir = rootDir;
        for (TSENSORTYPE type : SENSORS) {
            ISensorProxy proxy = sensorFactory.create(type, observer);
            if (proxy != null) {
                proxies.put(type, proxy);
            }
        }
        // The compass and connected-AP sensors are held too (the sensors status reports them), not driven.
        sensorFactory.create(TSENSORTYPE.MEMS_MAGNETO, observer);
        sensorFactory.create(TSENSORTYPE.CELLID, observer);
    }

    // ---- static part -------------------------------------------------------------------------

    public static String encrypt(String value) {
        return value == null ? null : Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decrypt(String value) {
        return value == null ? null : new String(Base64.decode(value, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    public static String getDefaultRootURL() {
        return "";
    }

    public static String getSoftwareVersion() {
        return "stand-in core 1.0";
    }

    private static String plainKey(String key) {
        return key != null && key.startsWith(CLIENT_PREFIX) ? key.substring(CLIENT_PREFIX.length()) : key;
    }

    private static String appFile(String rootDir, String key) {
        String plain = plainKey(key);
        return new File(rootDir, plain.substring(0, plain.length() / 2) + File.separator + "app.json").getAbsolutePath();
    }

    private static JSONObject readApp(String path) {
        try {
            return new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static String getAppJsonStringFromRootPath(String rootPath, String folder) {
        try {
            return new String(Files.readAllBytes(new File(appFile(rootPath, folder)).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static ArrayList<String> getUuidList(String rootDir, String key) {
        ArrayList<String> uuids = new ArrayList<>();
        JSONArray list = readApp(appFile(rootDir, key)).optJSONArray("uuids");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject entry = list.optJSONObject(i);
            if (entry != null && "IBEACON".equalsIgnoreCase(entry.optString("type", "IBEACON"))) {
                uuids.add(entry.optString("uuid"));
            }
        }
        return uuids;
    }

    public static UuidMap getUuidMap(String rootDir, String key) {
        JSONObject app = readApp(appFile(rootDir, key));
        HashMap<String, TSENSORBLEUUID> uuids = new HashMap<>();
        JSONArray list = app.optJSONArray("uuids");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject entry = list.optJSONObject(i);
            if (entry != null) {
                uuids.put(entry.optString("uuid"), TSENSORBLEUUID.valueOf(entry.optString("type", "IBEACON").toUpperCase()));
            }
        }
        HashMap<String, String> options = new HashMap<>();
        JSONObject opts = app.optJSONObject("uuid_options");
        if (opts != null) {
            for (java.util.Iterator<String> it = opts.keys(); it.hasNext(); ) {
                String name = it.next();
                options.put(name, opts.optString(name));
            }
        }
        return new UuidMap(uuids, options);
    }

    /**
     * The circles of the key's sites, plus the "sites_metacircle" around the device: crossing it
     * asks for the list again.
     */
    public static ArrayList<GeofenceOS> getGeofenceGPS(String rootDir, String key, LocationFix location) {
        ArrayList<GeofenceOS> geofences = new ArrayList<>();
        JSONArray sites = readApp(appFile(rootDir, key)).optJSONArray("sites");
        for (int i = 0; sites != null && i < sites.length(); i++) {
            JSONObject site = sites.optJSONObject(i);
            if (site != null) {
                geofences.add(new GeofenceOS(site.optString("id"), site.optDouble("latitude"), site.optDouble("longitude"), (float) site.optDouble("radius", 200)));
            }
        }
        geofences.add(new GeofenceOS("sites_metacircle", location.getY(), location.getX(), 10000f));
        return geofences;
    }

    public static ArrayList<GeofenceOS> getPdbsMetaCircle(String rootDir, String key, LocationFix location) {
        ArrayList<GeofenceOS> geofences = new ArrayList<>();
        geofences.add(new GeofenceOS("pdbs_metacircle", location.getY(), location.getX(), 10000f));
        return geofences;
    }

    // ---- clients -----------------------------------------------------------------------------

    private boolean addClient(List list, Object client, String key) {
        if (!list.contains(client)) {
            list.add(client);
        }
        activeKey = plainKey(key);
        loadKnownBeacons();
        startSensors();
        return true;
    }

    private void removeClient(List list, Object client) {
        list.remove(client);
        if (!hasServiceClients("")) {
            stopSensors();
        }
    }

    @Override
    public boolean hasServiceClients(String key) {
        return !locationClients.isEmpty() || !proximityClients.isEmpty() || !coverageClients.isEmpty()
                || !internalClients.isEmpty() || !geofencingClients.isEmpty() || !otherClients.isEmpty();
    }

    @Override
    public void start() {
        startSensors();
    }

    @Override
    public void stopAndDestroyServices() {
        locationClients.clear();
        proximityClients.clear();
        coverageClients.clear();
        internalClients.clear();
        geofencingClients.clear();
        otherClients.clear();
        stopSensors();
    }

    private synchronized void startSensors() {
        if (!sensorsRunning) {
            sensorsRunning = true;
            for (ISensorProxy proxy : proxies.values()) {
                proxy.start();
            }
        }
    }

    private synchronized void stopSensors() {
        if (sensorsRunning) {
            sensorsRunning = false;
            enteredCoverage = false;
            enteredSite = false;
            for (ISensorProxy proxy : proxies.values()) {
                proxy.stop();
            }
        }
    }

    @Override
    public boolean registerLocationClient(INAOLocationClient client, String apiKey, ISensorRequestListener listener) {
        // Positioning runs on the BLE sensor: when it can't scan (Bluetooth or location off), the
        // app is asked to turn them on.
        ISensorProxy ble = proxies.get(TSENSORTYPE.BLE);
        if (listener != null && ble != null && !ble.isActive()) {
            listener.onRequestedBle("BLE");
        }
        return addClient(locationClients, client, apiKey);
    }

    @Override
    public boolean restartLocationService(INAOLocationClient client, String apiKey, ISensorRequestListener listener) {
        locationClients.remove(client);
        return addClient(locationClients, client, apiKey);
    }

    @Override
    public void unregisterLocationClient(INAOLocationClient client) {
        removeClient(locationClients, client);
    }

    @Override
    public void setLocationClientPowerMode(TPOWERMODE mode, INAOLocationClient client) {
        powerMode = mode;
    }

    @Override
    public boolean registerAnalyticsClient(INAOAnalyticsClient client, String apiKey, ISensorRequestListener listener) {
        return addClient(otherClients, client, apiKey);
    }

    @Override
    public void unregisterAnalyticsClient(INAOAnalyticsClient client) {
        removeClient(otherClients, client);
    }

    @Override
    public void setAnalyticsClientPowerMode(TPOWERMODE mode, INAOAnalyticsClient client) {
        powerMode = mode;
    }

    @Override
    public boolean registerBeaconReportingClient(INAOBeaconReportingClient client, String apiKey, ISensorRequestListener listener) {
        return addClient(otherClients, client, apiKey);
    }

    @Override
    public void unregisterBeaconReportingClient(INAOBeaconReportingClient client) {
        removeClient(otherClients, client);
    }

    @Override
    public boolean registerGeofencingClient(INAOGeofencingClient client, String apiKey, ISensorRequestListener listener) {
        return addClient(geofencingClients, client, apiKey);
    }

    @Override
    public void unregisterGeofencingClient(INAOGeofencingClient client) {
        removeClient(geofencingClients, client);
    }

    @Override
    public void setGeofencingClientPowerMode(TPOWERMODE mode, INAOGeofencingClient client) {
        powerMode = mode;
    }

    @Override
    public boolean registerProximityClient(INAOProximityClient client, String apiKey, ISensorRequestListener listener) {
        return addClient(proximityClients, client, apiKey);
    }

    @Override
    public void unregisterProximityClient(INAOProximityClient client) {
        removeClient(proximityClients, client);
    }

    @Override
    public void setBeaconProximityClientPowerMode(TPOWERMODE mode, INAOProximityClient client) {
        powerMode = mode;
    }

    @Override
    public boolean registerTrackingClient(INAOTrackingClient client, String apiKey, ISensorRequestListener listener) {
        return addClient(otherClients, client, apiKey);
    }

    @Override
    public void unregisterTrackingClient(INAOTrackingClient client) {
        removeClient(otherClients, client);
    }

    @Override
    public void setTrackingClientPowerMode(TPOWERMODE mode, INAOTrackingClient client) {
        powerMode = mode;
    }

    @Override
    public boolean registerCoverageClient(INAOCoverageClient client, String apiKey, ISensorRequestListener listener) {
        return apiKey != null && addClient(coverageClients, client, apiKey);
    }

    @Override
    public void unregisterCoverageClient(INAOCoverageClient client) {
        removeClient(coverageClients, client);
    }

    @Override
    public void setCoverageClientPowerMode(TPOWERMODE mode, INAOCoverageClient client) {
        powerMode = mode;
    }

    @Override
    public void registerInternalClient(INAOInternalClient client, String apiKey, ISensorRequestListener listener) {
        // The logger names the sensors its site uses: Wi-Fi that can't scan is asked for, as BLE is above.
        ISensorProxy wifi = proxies.get(TSENSORTYPE.WIFI);
        if (listener != null && wifi != null && !wifi.isActive() && client.getMonitoredSensors().contains(TSENSORTYPE.WIFI)) {
            listener.onRequestedWifi("WIFI");
        }
        addClient(internalClients, client, apiKey);
    }

    @Override
    public void unregisterInternalClient(INAOInternalClient client) {
        removeClient(internalClients, client);
    }

    // ---- frames and fixes --------------------------------------------------------------------

    private void onFrame(TSENSORTYPE type, byte[] data) {
        if (data == null || bypassed.contains(type)) {
            return;
        }
        measureLogger.write(type.ordinal(), data);
        try {
            if (type == TSENSORTYPE.BLE) {
                onBleFrame(data);
            } else if (type == TSENSORTYPE.LOCOS) {
                onOsLocationFrame(data);
            }
        } catch (IOException e) {
            Log.alwaysWarn(TAG, "bad " + type + " frame: " + e.getMessage());
        }
    }

    private synchronized void loadKnownBeacons() {
        Map<String, double[]> beacons = new HashMap<>();
        JSONArray list = readApp(getAppFilePath(activeKey)).optJSONArray("beacons");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject beacon = list.optJSONObject(i);
            if (beacon != null) {
                beacons.put(beacon.optString("mac").toUpperCase(),
                        new double[]{beacon.optDouble("lon"), beacon.optDouble("lat"), beacon.optDouble("alt", 0)});
            }
        }
        knownBeacons = beacons;
        Map<Integer, JSONObject> regions = new HashMap<>();
        JSONArray regionList = readApp(getAppFilePath(activeKey)).optJSONArray("regions");
        for (int i = 0; regionList != null && i < regionList.length(); i++) {
            JSONObject region = regionList.optJSONObject(i);
            if (region != null) {
                regions.put(region.optInt("id"), region);
            }
        }
        knownRegions = regions;
    }

    /**
     * BLE frame: [short length][short count], then per advertisement [long time][byte count] and
     * (code, short length, value) attributes: 1 |rssi|, 9 MAC, 2 name, 5 manufacturer data.
     */
    private void onBleFrame(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        in.readShort();
        int count = in.readShort();
        ArrayList<LoggerBeaconData> seen = new ArrayList<>();
        ArrayList<LoggerBeaconData> known = new ArrayList<>();
        double sumW = 0, lon = 0, lat = 0, alt = 0;
        for (int i = 0; i < count; i++) {
            long time = in.readLong();
            int attributes = in.readUnsignedByte();
            int rssi = 0;
            String mac = "";
            String name = "";
            String ibeacon = "";
            long bssid = 0;
            for (int a = 0; a < attributes; a++) {
                int code = in.readUnsignedByte();
                byte[] value = new byte[in.readUnsignedShort()];
                in.readFully(value);
                if (code == 1) {
                    rssi = -(((value[0] & 0xFF) << 8) | (value[1] & 0xFF));
                } else if (code == 9) {
                    mac = new String(value, StandardCharsets.ISO_8859_1).toUpperCase();
                } else if (code == 2) {
                    name = new String(value, StandardCharsets.ISO_8859_1);
                } else if (code == 5 && value.length >= 22 && value[0] == 0x4C && value[1] == 0 && value[2] == 0x02) {
                    StringBuilder hex = new StringBuilder();
                    for (int b = 4; b < 20; b++) {
                        hex.append(String.format("%02x", value[b]));
                    }
                    ibeacon = hex.toString();
                    if (value.length >= 24) {
                        // The beacon's id (babid) is its iBeacon major and minor; 0 when absent.
                        bssid = ((long) ((value[20] & 0xFF) << 8 | (value[21] & 0xFF)) << 16)
                                | ((value[22] & 0xFF) << 8 | (value[23] & 0xFF));
                        // The app reads the iBeacon id as "uuid;major;minor" (the beacon's live info).
                        ibeacon += ";" + ((value[20] & 0xFF) << 8 | (value[21] & 0xFF)) + ";" + ((value[22] & 0xFF) << 8 | (value[23] & 0xFF));
                    }
                }
            }
            LoggerBeaconData beacon = new LoggerBeaconData(bssid, mac, ibeacon, name, rssi, "", time);
            seen.add(beacon);
            double[] position = knownBeacons.get(mac);
            if (position != null) {
                known.add(beacon);
                double w = Math.pow(10, rssi / 20.0);
                sumW += w;
                lon += w * position[0];
                lat += w * position[1];
                alt += w * position[2];
                for (INAOProximityClient client : proximityClients) {
                    client.onBeaconRange(rssi, mac);
                }
            }
        }
        for (INAOInternalClient client : internalClients) {
            client.onBleListTranslated(seen);
            client.onPdbFilteredBleListTranslated(known);
        }
        for (INAOCoverageClient client : coverageClients) {
            if (!known.isEmpty() && !enteredCoverage) {
                client.onBeaconCoverageEnter(known.get(0).getMac());
            } else if (known.isEmpty() && enteredCoverage) {
                client.onBeaconCoverageExit();
            }
        }
        synchronized (this) {
            // Not when the sensors stopped while this frame was read (a client left on its enter).
            enteredCoverage = sensorsRunning && !known.isEmpty();
        }
        updateRegions(known);
        if (sumW > 0) {
            lastBleFixTime = System.currentTimeMillis();
            double cLon = lon / sumW, cLat = lat / sumW;
            double spread = 0;
            for (LoggerBeaconData beacon : known) {
                double[] p = knownBeacons.get(beacon.getMac());
                spread = Math.max(spread, metres(cLon, cLat, p[0], p[1]));
            }
            report(new LocationFix(lastBleFixTime, cLon, cLat, alt / sumW, 0, Math.max(1.0, spread), 0, true, false));
        }
    }

    /**
     * The regions holding a beacon of the frame are entered, the others left.
     */
    private void updateRegions(List<LoggerBeaconData> known) {
        Set<Integer> inside = new HashSet<>();
        for (Map.Entry<Integer, JSONObject> region : knownRegions.entrySet()) {
            JSONArray macs = region.getValue().optJSONArray("beacons");
            for (int i = 0; macs != null && i < macs.length(); i++) {
                for (LoggerBeaconData beacon : known) {
                    if (macs.optString(i).equalsIgnoreCase(beacon.getMac())) {
                        inside.add(region.getKey());
                    }
                }
            }
        }
        for (INAOGeofencingClient client : geofencingClients) {
            for (Integer id : inside) {
                if (!regionsInside.contains(id)) {
                    client.onGeofenceStatusChange(TALERTRULE.ENTERGEOFENCERULE, id, knownRegions.get(id).optString("name"));
                }
            }
            for (Integer id : regionsInside) {
                if (!inside.contains(id) && knownRegions.containsKey(id)) {
                    client.onGeofenceStatusChange(TALERTRULE.EXITGEOFENCERULE, id, knownRegions.get(id).optString("name"));
                }
            }
        }
        regionsInside = inside;
    }

    /**
     * OS location frame: [long time][short length][provider][int lat*1e6][int lon*1e6]
     * [int alt*1000][short accuracy*4][short 0][short speed*100][short bearing*100]. Used while no
     * beacon fix is recent.
     */
    private void onOsLocationFrame(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        long time = in.readLong();
        in.skipBytes(in.readUnsignedShort());
        double lat = in.readInt() / 1e6;
        double lon = in.readInt() / 1e6;
        double alt = in.readInt() / 1000.0;
        double accuracy = in.readUnsignedShort() / 4.0;
        in.readShort();
        int speed = in.readUnsignedShort();
        int bearing = in.readUnsignedShort();
        if (System.currentTimeMillis() - lastBleFixTime < OS_FIX_HOLD_MS) {
            return;
        }
        report(new LocationFix(time, lon, lat, alt, bearing == 0xFFFF ? 0 : bearing / 100.0, accuracy,
                speed == 0xFFFF ? 0 : speed / 100.0, false, false));
    }

    private static double metres(double lon1, double lat1, double lon2, double lat2) {
        double x = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        double y = Math.toRadians(lat2 - lat1);
        return Math.sqrt(x * x + y * y) * 6371000;
    }

    private void report(LocationFix fix) {
        lastFix = fix;
        synchronized (this) {
            // As the coverage: not when the sensors stopped while this fix's frame was read.
            enteredSite = sensorsRunning && fix.getIsIndoor();
        }
        for (INAOLocationClient client : locationClients) {
            if (!fixAvailable) {
                client.onStatusChanged(TNAOFIXSTATUS.NAO_FIX_AVAILABLE);
            }
            client.onNewLocation(fix);
        }
        fixAvailable = !locationClients.isEmpty();
    }

    // ---- data --------------------------------------------------------------------------------

    @Override
    public void synchronizeData(final String apiKey, final INAOSyncListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String key = plainKey(apiKey);
                if (rootURL == null || rootURL.isEmpty()) {
                    listener.onSyncFailure(NAOERRORCODE.GENERIC_ERROR, "no root URL set");
                    return;
                }
                String body = http.getText(rootURL + (rootURL.endsWith("/") ? "" : "/") + key + "/app.json");
                if (body == null) {
                    listener.onSyncFailure(NAOERRORCODE.GENERIC_ERROR, "download failed for " + key);
                    return;
                }
                try {
                    File file = new File(getAppFilePath(key));
                    file.getParentFile().mkdirs();
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                    if (key.equals(activeKey)) {
                        loadKnownBeacons();
                    }
                    listener.onSyncSuccess();
                } catch (IOException e) {
                    listener.onSyncFailure(NAOERRORCODE.INTERNAL_ERROR, e.getMessage());
                }
            }
        }, "NaoCoreSync").start();
    }

    @Override
    public void synchronizeMultiSitesData(String apiKey, INAOSyncListener listener, Boolean sites) {
        synchronizeData(apiKey, listener);
    }

    @Override
    public void synchronizeDataForSites(String apiKey, INAOSyncListener listener, ArrayList<String> sites) {
        synchronizeData(apiKey, listener);
    }

    @Override
    public String getAppFilePath(String apiKey) {
        return appFile(rootDir, apiKey);
    }

    @Override
    public String getAppJsonStringByApikey(String apiKey) {
        return readApp(getAppFilePath(apiKey)).toString();
    }

    @Override
    public NAOGeofenceData getGeofenceData(int regionId) {
        JSONArray regions = readApp(getAppFilePath(activeKey)).optJSONArray("regions");
        for (int i = 0; regions != null && i < regions.length(); i++) {
            JSONObject region = regions.optJSONObject(i);
            if (region != null && region.optInt("id", -1) == regionId) {
                return new NAOGeofenceData(region.optString("name"), regionId, region.optInt("building_id"), region.optString("category"));
            }
        }
        return null;
    }

    @Override
    public String getCurrentSiteId() {
        return "";
    }

    @Override
    public String getCurrentSiteCode() {
        return "";
    }

    @Override
    public ArrayList getCurrentGroupCode() {
        return new ArrayList();
    }

    @Override
    public ArrayList getCurrentZoneCode() {
        return new ArrayList();
    }

    @Override
    public String getDatabaseVersions() {
        return readApp(getAppFilePath(activeKey)).optString("date", "");
    }

    @Override
    public String getRootURL() {
        return rootURL;
    }

    @Override
    public void setRootURL(String url) {
        rootURL = url;
    }

    @Override
    public String getRootDir() {
        return rootDir + File.separator;
    }

    @Override
    public LocationFix getLastKnownLocation() {
        return lastFix;
    }

    @Override
    public TPOWERMODE getPowerMode() {
        return powerMode;
    }

    @Override
    public boolean hasTriggeredEnterCoverage() {
        return enteredCoverage;
    }

    @Override
    public boolean hasTriggeredEnterSite() {
        return enteredSite;
    }

    @Override
    public boolean isLoggingAllowed() {
        return true;
    }

    @Override
    public boolean isCurrentMelteRaMissionInProgress() {
        return false;
    }

    @Override
    public boolean fireButtonPressedAlert(String title, TALERTLEVEL level) {
        Log.writeToLog(TAG, "button alert '" + title + "' not sent: the stand-in core has no alert server");
        return false;
    }

    @Override
    public void setMotionEvent(int motion) {
        Log.restricted(TAG, "motion " + motion);
    }

    @Override
    public void setSensorBypass(TSENSORTYPE type, boolean bypass) {
        if (bypass) {
            bypassed.add(type);
        } else {
            bypassed.remove(type);
        }
    }

    @Override
    public void setInstanceID(String id) {
        Log.restricted(TAG, "instance id " + id);
    }

    @Override
    public void setRemoteCommandEnabled(boolean enabled) {
    }

    @Override
    public void setDebugCallback(IDebugCallback callback) {
    }

    @Override
    public void writeToLog(String line) {
        Log.writeToLog(TAG, line);
    }

    @Override
    public void uploadNAOLogInfo(String apiKey) {
        uploadNAOLogDirectory(apiKey, "", null);
    }

    /**
     * Posts the SDK log (nao_sdk.log of the root folder) to <rootURL>/logs.
     */
    @Override
    public void uploadNAOLogDirectory(final String apiKey, final String description, final ICallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String log = "";
                try {
                    log = new String(Files.readAllBytes(new File(rootDir, "nao_sdk.log").toPath()), StandardCharsets.UTF_8);
                } catch (IOException ignored) {
                }
                String answer = rootURL.isEmpty() ? "" : http.postText(rootURL + (rootURL.endsWith("/") ? "" : "/") + "logs",
                        "key", plainKey(apiKey), "description", description, "log", log);
                if (callback != null) {
                    if (answer != null && !answer.isEmpty()) {
                        callback.onSuccess(answer);
                    } else {
                        callback.onFailure("log upload failed");
                    }
                }
            }
        }, "NaoCoreLogUpload").start();
    }

    @Override
    public void createGPSGeofenceManager(AndroidGeofencingManager geofencingManager, IOSLocationRequester locationRequester) {
        this.geofencingManager = geofencingManager;
    }

    @Override
    public IOSGeofencingManager getGeofencingOSManager() {
        return new IOSGeofencingManager() {
            @Override
            public void onLocationResponse(LocationFix location, String apiKey) {
                if (geofencingManager != null && apiKey != null) {
                    geofencingManager.startGeofenceMonitoring(apiKey);
                }
            }
        };
    }

    @Override
    public IOSGeofencingManager getPdbsManager() {
        return new IOSGeofencingManager() {
            @Override
            public void onLocationResponse(LocationFix location, String apiKey) {
                if (geofencingManager != null && apiKey != null) {
                    geofencingManager.registerPdbGeofence(apiKey);
                }
            }
        };
    }

    @Override
    public IMeasureLogger getMeasureLogger() {
        return measureLogger;
    }

    @Override
    public IMQTTBrokerHandler createMqttBrokerWithCallback(MQTTConnectClientInfo info, IMQTTBrokerHandlerCallback callback) {
        return new PahoBrokerHandler(info, callback);
    }

    // ---- replay ------------------------------------------------------------------------------

    @Override
    public boolean isReplayRunning() {
        return replayRunning;
    }

    @Override
    public void setReplayCallback(IReplayCallback callback) {
        replayCallback = callback;
    }

    /**
     * Queues a measurement log: its frames are fed back as sensor input, at the recorded pace
     * divided by speed (0: the recorded pace), skipping the first offset seconds. The callback
     * hears the start and the end of the queue, and for each log 0 first, then the share of the
     * file read (100 once every record of an undamaged file is read).
     */
    @Override
    public void startReplay(final String filePath, final int speed, final float offset) {
        synchronized (replayQueue) {
            replayQueue.add(() -> replayFile(filePath, speed, offset));
            if (replayRunning) {
                return;
            }
            replayRunning = true;
            replayStopped = false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (replayCallback != null) {
                    replayCallback.onReplayStarted();
                }
                for (Runnable next; (next = nextReplay()) != null; ) {
                    next.run();
                }
                if (replayCallback != null) {
                    replayCallback.onReplayStopped();
                }
            }
        }, "NaoCoreReplay").start();
    }

    private Runnable nextReplay() {
        synchronized (replayQueue) {
            if (replayStopped || replayQueue.isEmpty()) {
                replayQueue.clear();
                replayRunning = false;
                return null;
            }
            return replayQueue.remove(0);
        }
    }

    private void replayFile(String filePath, int speed, float offset) {
        if (replayCallback != null) {
            replayCallback.onReplayUpdate(filePath, 0);
        }
        long length = new File(filePath).length(), read = 0;
        try (DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(new java.io.FileInputStream(filePath)))) {
            long first = -1, previous = -1;
            while (!replayStopped && read < length) {
                long time = in.readLong();
                int type = in.readByte();
                int size = in.readInt();
                if (size < 0 || size > length - read - 13) {
                    throw new IOException("damaged record at byte " + read);
                }
                byte[] frame = new byte[size];
                in.readFully(frame);
                read += 13 + size;
                if (first < 0) {
                    first = time;
                }
                if (time - first >= offset * 1000) {
                    if (previous >= 0 && time > previous) {
                        Thread.sleep((time - previous) / Math.max(speed, 1));
                    }
                    previous = time;
                    if (type >= 0 && type < TSENSORTYPE.values().length) {
                        onFrame(TSENSORTYPE.values()[type], frame);
                    }
                }
                if (replayCallback != null) {
                    replayCallback.onReplayUpdate(filePath, (int) (read * 100 / length));
                }
            }
            Log.restricted(TAG, "replay of " + filePath + (read < length ? " stopped" : " finished"));
        } catch (Exception e) {
            Log.alwaysWarn(TAG, "replay of " + filePath + " stopped: " + e.getMessage());
        }
    }

    @Override
    public void stopReplay() {
        replayStopped = true;
    }

    /**
     * Writes the received frames to the measurement log.
     */
    private static class FrameLogger extends IMeasureLogger {
        private java.io.DataOutputStream out;
        private boolean memsRecording = true;

        @Override
        public synchronized boolean isLoggingMeasurements() {
            return out != null;
        }

        @Override
        public synchronized void startLoggingMeasurements(String path, boolean append) {
            stopLoggingMeasurements();
            try {
                File file = new File(path);
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                out = new java.io.DataOutputStream(new java.io.BufferedOutputStream(new FileOutputStream(file, append)));
            } catch (IOException e) {
                Log.alwaysWarn(TAG, "can't log to " + path + ": " + e.getMessage());
            }
        }

        @Override
        public synchronized void stopLoggingMeasurements() {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
                out = null;
            }
        }

        @Override
        public void setMemsRecording(boolean enabled) {
            memsRecording = enabled;
        }

        @Override
        public void onNewUserLoc(LocationFix location, int level) {
            java.nio.ByteBuffer marker = java.nio.ByteBuffer.allocate(28);
            marker.putDouble(location.getX()).putDouble(location.getY()).putDouble(location.getZ()).putInt(level);
            write(-1, marker.array());
        }

        synchronized void write(int type, byte[] frame) {
            if (out == null || (!memsRecording && type == TSENSORTYPE.MEMS.ordinal())) {
                return;
            }
            try {
                out.writeLong(System.currentTimeMillis());
                out.writeByte(type);
                out.writeInt(frame.length);
                out.write(frame);
            } catch (IOException e) {
                Log.alwaysWarn(TAG, "log write failed: " + e.getMessage());
            }
        }
    }
}
