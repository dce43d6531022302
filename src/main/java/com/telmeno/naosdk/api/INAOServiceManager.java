/*
 * Abstract gateway to the positioning core: createInstance builds a NaoCore from the sensor
 * factory, helpers, device info and root directory, and the static helpers forward to NaoCore's
 * statics without needing an instance. Clients of eight kinds register under an API key with an
 * ISensorRequestListener and unregister with the same object; most kinds also take a TPOWERMODE.
 * INAOServiceProvider.start reports a false register result as GENERIC_ERROR, and its
 * restartService unregisters before registering again.
 */
package com.telmeno.naosdk.api;

import com.telmeno.helpers.HttpHelper;
import com.telmeno.naosdk.api.external.NAOGeofenceData;
import com.telmeno.naosdk.api.external.TALERTLEVEL;
import com.telmeno.naosdk.api.external.TPOWERMODE;
import com.telmeno.naosdk.controllers.AndroidGeofencingManager;
import com.telmeno.naosdk.core.NaoCore;
import com.telmeno.naosdk.managers.NAOTelmenoCallback;
import com.telmeno.naosdk.managers.ServiceDefaults;

import java.util.ArrayList;

/**
 * The positioning core as the SDK reaches it. The instance and the static calls are answered by
 * the core's native side; in this build that is the stand-in com.telmeno.naosdk.core.NaoCore
 * (stubs/).
 */
public abstract class INAOServiceManager {

    /**
     * Each call constructs a new NaoCore and keeps no reference to it here, so the caller must
     * hold on to the returned core.
     */
    public static INAOServiceManager createInstance(ISensorProxyFactory sensorFactory,
                                                    ServiceDefaults.DefaultManager defaultManager,
                                                    NAOTelmenoCallback.HttpHelperAdapter httpHelper,
                                                    HttpHelper.RequestManager requestManager,
                                                    IPrefHelper prefHelper,
                                                    IConnectivityHelper connectivityHelper,
                                                    DeviceInfo deviceInfo,
                                                    String rootDir) {
        return new NaoCore(sensorFactory, httpHelper, prefHelper, connectivityHelper, deviceInfo, rootDir);
    }

    /**
     * Static pass-throughs to NaoCore; no state is kept in this class.
     */
    public static String encrypt(String value) { return NaoCore.encrypt(value); }

    public static String decrypt(String value) { return NaoCore.decrypt(value); }

    /**
     * Static, so it can be called before any instance exists; it returns GeofenceOS circles for
     * the key and fix, read under rootDir, and getPdbsMetaCircle has the same shape.
     */
    public static ArrayList<GeofenceOS> getGeofenceGPS(String rootDir, String apiKey, LocationFix location) { return NaoCore.getGeofenceGPS(rootDir, apiKey, location); }

    public static ArrayList<GeofenceOS> getPdbsMetaCircle(String rootDir, String apiKey, LocationFix location) { return NaoCore.getPdbsMetaCircle(rootDir, apiKey, location); }

    public static String getDefaultRootURL() { return NaoCore.getDefaultRootURL(); }

    public static String getSoftwareVersion() { return NaoCore.getSoftwareVersion(); }

    public static ArrayList<String> getUuidList(String rootDir, String apiKey) { return NaoCore.getUuidList(rootDir, apiKey); }

    /**
     * Returns the UuidMap type that ISensorProxyFactory.setUuidMap takes.
     */
    public static UuidMap getUuidMap(String rootDir, String apiKey) { return NaoCore.getUuidMap(rootDir, apiKey); }

    /**
     * Static form taking a root path and a folder; getAppJsonStringByApikey is the instance form,
     * keyed by API key.
     */
    public static String getAppJsonStringFromRootPath(String rootPath, String folder) { return NaoCore.getAppJsonStringFromRootPath(rootPath, folder); }

    public abstract void start();

    public abstract void stopAndDestroyServices();

    public abstract boolean hasServiceClients(String apiKey);

    /**
     * Register methods return false when the core refuses the client; unregister takes the same
     * client object, so keep the instance that was registered.
     */
    public abstract boolean registerLocationClient(INAOLocationClient client, String apiKey, ISensorRequestListener listener);

    public abstract boolean restartLocationService(INAOLocationClient client, String apiKey, ISensorRequestListener listener);

    public abstract void unregisterLocationClient(INAOLocationClient client);

    /**
     * Power-mode setters take the mode first and the client second, the reverse of the register
     * methods' argument order.
     */
    public abstract void setLocationClientPowerMode(TPOWERMODE mode, INAOLocationClient client);

    public abstract boolean registerAnalyticsClient(INAOAnalyticsClient client, String apiKey, ISensorRequestListener listener);

    public abstract void unregisterAnalyticsClient(INAOAnalyticsClient client);

    public abstract void setAnalyticsClientPowerMode(TPOWERMODE mode, INAOAnalyticsClient client);

    public abstract boolean registerBeaconReportingClient(INAOBeaconReportingClient client, String apiKey, ISensorRequestListener listener);

    public abstract void unregisterBeaconReportingClient(INAOBeaconReportingClient client);

    public abstract boolean registerGeofencingClient(INAOGeofencingClient client, String apiKey, ISensorRequestListener listener);

    public abstract void unregisterGeofencingClient(INAOGeofencingClient client);

    public abstract void setGeofencingClientPowerMode(TPOWERMODE mode, INAOGeofencingClient client);

    public abstract boolean registerProximityClient(INAOProximityClient client, String apiKey, ISensorRequestListener listener);

    public abstract void unregisterProximityClient(INAOProximityClient client);

    public abstract void setBeaconProximityClientPowerMode(TPOWERMODE mode, INAOProximityClient client);

    public abstract boolean registerTrackingClient(INAOTrackingClient client, String apiKey, ISensorRequestListener listener);

    public abstract void unregisterTrackingClient(INAOTrackingClient client);

    public abstract void setTrackingClientPowerMode(TPOWERMODE mode, INAOTrackingClient client);

    public abstract boolean registerCoverageClient(INAOCoverageClient client, String apiKey, ISensorRequestListener listener);

    public abstract void unregisterCoverageClient(INAOCoverageClient client);

    public abstract void setCoverageClientPowerMode(TPOWERMODE mode, INAOCoverageClient client);

    /**
     * Unlike the other register methods this one returns void, so a refusal can't be seen from the
     * call.
     */
    public abstract void registerInternalClient(INAOInternalClient client, String apiKey, ISensorRequestListener listener);

    public abstract void unregisterInternalClient(INAOInternalClient client);

    /**
     * Three overloads: the whole key, a Boolean sites flag, or an explicit list of sites; the
     * result goes to the INAOSyncListener.
     */
    public abstract void synchronizeData(String apiKey, INAOSyncListener listener);

    public abstract void synchronizeMultiSitesData(String apiKey, INAOSyncListener listener, Boolean sites);

    public abstract void synchronizeDataForSites(String apiKey, INAOSyncListener listener, ArrayList<String> sites);

    public abstract String getCurrentSiteId();

    public abstract String getCurrentSiteCode();

    public abstract ArrayList getCurrentGroupCode();

    public abstract ArrayList getCurrentZoneCode();

    public abstract String getDatabaseVersions();

    /**
     * getDefaultRootURL is the static default; this pair reads and sets the instance's URL.
     */
    public abstract String getRootURL();

    public abstract void setRootURL(String url);

    public abstract String getRootDir();

    /**
     * NAOLoggerManager.regionsOfAllActiveAlerts passes a name here and reads the returned path as
     * a UTF-8 JSON file holding alerts and regions.
     */
    public abstract String getAppFilePath(String apiKey);

    public abstract String getAppJsonStringByApikey(String apiKey);

    public abstract LocationFix getLastKnownLocation();

    public abstract NAOGeofenceData getGeofenceData(int regionId);

    public abstract TPOWERMODE getPowerMode();

    public abstract boolean hasTriggeredEnterCoverage();

    public abstract boolean hasTriggeredEnterSite();

    public abstract boolean isReplayRunning();

    public abstract boolean isLoggingAllowed();

    public abstract boolean isCurrentMelteRaMissionInProgress();

    public abstract boolean fireButtonPressedAlert(String title, TALERTLEVEL level);

    /**
     * speed is an int and offset a float; listeners for the replay are set separately, through
     * setReplayCallback.
     */
    public abstract void startReplay(String filePath, int speed, float offset);

    public abstract void stopReplay();

    public abstract void setReplayCallback(IReplayCallback callback);

    public abstract void setMotionEvent(int motion);

    public abstract void setSensorBypass(TSENSORTYPE type, boolean bypass);

    public abstract void setInstanceID(String id);

    public abstract void setRemoteCommandEnabled(boolean enabled);

    public abstract void setDebugCallback(IDebugCallback callback);

    public abstract void writeToLog(String line);

    public abstract void uploadNAOLogInfo(String apiKey);

    /**
     * Unlike uploadNAOLogInfo, this form reports its outcome through ICallback.onSuccess or
     * onFailure, each with a message.
     */
    public abstract void uploadNAOLogDirectory(String apiKey, String description, ICallback callback);

    /**
     * Takes the Android geofencing manager and an OS location requester; getGeofencingOSManager
     * and getPdbsManager return the core's IOSGeofencingManager handlers.
     */
    public abstract void createGPSGeofenceManager(AndroidGeofencingManager geofencingManager, IOSLocationRequester locationRequester);

    public abstract IOSGeofencingManager getGeofencingOSManager();

    public abstract IOSGeofencingManager getPdbsManager();

    public abstract IMeasureLogger getMeasureLogger();

    /**
     * Returns an IMQTTBrokerHandler for the given connection data; connection events go to the
     * callback.
     */
    public abstract IMQTTBrokerHandler createMqttBrokerWithCallback(MQTTConnectClientInfo info, IMQTTBrokerHandlerCallback callback);
}
