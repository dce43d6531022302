package com.telmeno.naosdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOGeofenceData;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.NAOServicesConfig;
import com.telmeno.naosdk.api.external.NAOSyncListener;
import com.telmeno.naosdk.managers.NaoLoggerClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The logger app's entry to the SDK: the logger client (NaoLoggerClient) under the names the app
 * calls, reporting to a NAOInternalListener.
 */
public class NAOLoggerManager extends NaoLoggerClient {
    private final LoggerNaoLocationListener loggerListener;

    public NAOLoggerManager(Context context, Class serviceClass, NAOInternalListener internalListener, NAOSensorsListener sensorsListener) {
        this(context, serviceClass, new InternalListenerBridge(internalListener), sensorsListener);
    }

    private NAOLoggerManager(Context context, Class serviceClass, LoggerNaoLocationListener bridge, NAOSensorsListener sensorsListener) {
        super(context, serviceClass, bridge, new Handler(Looper.getMainLooper()), sensorsListener);
        this.loggerListener = bridge;
    }

    /**
     * Registers the logger with the core for the given key; Wi-Fi and BLE are monitored as the
     * site has them.
     */
    public void startListeningSensors(String apiKey, boolean wifi, boolean ble) {
        monitorWifi = wifi;
        monitorBle = ble;
        registerLogger(loggerListener, apiKey, true, true);
    }

    public void stopListening() {
        disconnect();
    }

    public void startMeasurementLoop() {
        startService();
    }

    public void startReplay(String filePath, int speed, float offset) {
        startReplayAsync(filePath, speed, offset);
    }

    public void stopReplay() {
        stopReplayAsync();
    }

    /**
     * The flags in the order the app passes them (NaoServiceController.switchSensors): motion
     * sensors, Wi-Fi, BLE, OS location.
     */
    public void switchSensors(boolean mems, boolean wifi, boolean ble, boolean locos) {
        switchSensors2(wifi, ble, mems, locos);
    }

    public void synchronize(String apiKey, NAOSyncListener listener) {
        synchronizeData2(apiKey, listener);
    }

    /**
     * A user marker at (latitude, longitude, altitude) on the given level.
     */
    public void recordMarker(long time, double latitude, double longitude, double altitude, int level) {
        onNewUserLocation(time, latitude, longitude, altitude, level);
    }

    /**
     * The polygons of the regions that the switched-on alerts of an app file watch. The file is
     * the app JSON synchronized for the given key ("alerts" with "is_on" and "rules" naming
     * "region_id"; "regions" with "id", "name", "building_id", "category" and "polygon" as
     * [lon, lat, alt] points).
     */
    public List regionsOfAllActiveAlerts(String fileName) {
        List<CGeofencePolygon> result = new ArrayList<>();
        try {
            File file = new File(NAOServicesConfig.getNaoContextOrThrow().naoServiceManager.getAppFilePath(fileName));
            JSONObject app = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            Set<Integer> watched = new HashSet<>();
            JSONArray alerts = app.optJSONArray("alerts");
            for (int i = 0; alerts != null && i < alerts.length(); i++) {
                JSONObject alert = alerts.getJSONObject(i);
                JSONArray rules = alert.optJSONArray("rules");
                for (int j = 0; alert.optBoolean("is_on") && rules != null && j < rules.length(); j++) {
                    watched.add(rules.getJSONObject(j).optInt("region_id", -1));
                }
            }
            JSONArray regions = app.optJSONArray("regions");
            for (int i = 0; regions != null && i < regions.length(); i++) {
                JSONObject region = regions.getJSONObject(i);
                if (!watched.contains(region.optInt("id", -1))) {
                    continue;
                }
                List<CPolygonVertex> vertices = new ArrayList<>();
                JSONArray polygon = region.optJSONArray("polygon");
                for (int j = 0; polygon != null && j < polygon.length(); j++) {
                    JSONArray point = polygon.getJSONArray(j);
                    vertices.add(new CPolygonVertex(point.getDouble(0), point.getDouble(1), point.optDouble(2, 0)));
                }
                result.add(new CGeofencePolygon(vertices, new NAOGeofenceData(region.optString("name"),
                        region.optInt("id"), region.optInt("building_id"), region.optString("category"))));
            }
        } catch (Exception e) {
            onError(NAOERRORCODE.GENERIC_ERROR, "regionsOfAllActiveAlerts: " + e.getMessage());
        }
        return result;
    }

    /**
     * Passes the logger client's reports on to the app's listener under its names, on the main
     * thread as the SDK's other listeners get theirs (the reports come from the sensor threads).
     */
    private static class InternalListenerBridge implements LoggerNaoLocationListener {
        private final NAOInternalListener listener;
        private final Handler handler = new Handler(Looper.getMainLooper());

        InternalListenerBridge(NAOInternalListener listener) {
            this.listener = listener;
        }

        @Override
        public void onNewNativeBleListArray(ArrayList bleList) {
            handler.post(() -> listener.onBleListChanged(bleList));
        }

        @Override
        public void onNewNativePdbFilteredBleListArray(ArrayList bleList) {
            handler.post(() -> listener.onFilteredBleListChanged(bleList));
        }

        @Override
        public void NotifyWifiAPsNumberUpdate(int count) {
            handler.post(() -> listener.onWifiAPsNumberChanged(count));
        }

        @Override
        public void NotifyBleBeaconsNumberUpdate(int count) {
            handler.post(() -> listener.onBleBeaconsNumberChanged(count));
        }

        @Override
        public void deviceHasLimitedAccuracy() {
            handler.post(() -> listener.deviceHasLimitedAccuracy());
        }

        @Override
        public void onError(NAOERRORCODE errorCode, String message) {
            handler.post(() -> listener.onError(errorCode, message));
        }
    }
}
