/*
 * Builds and holds an Android-side session around a native service manager. The constructor wires
 * sensors, HTTP, preferences, connectivity, device info and a storage directory into that manager,
 * then registers a debug callback and GPS geofencing helpers. Static settings for root URL, proxy,
 * remote commands and instance ID are read once during construction, so they must be assigned
 * before an instance is created. Later calls for sync, alerts, logging, proxy changes and shutdown
 * go through the stored manager, and the static helpers pass their arguments through to static
 * manager functions.
 */
package com.telmeno.naosdk.managers;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Vibrator;

import com.telmeno.helpers.AndroidDeviceInfo;
import com.telmeno.helpers.ConnectivityHelper;
import com.telmeno.helpers.HttpHelper;
import com.telmeno.helpers.Log;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.naosdk.api.DeviceInfo;
import com.telmeno.naosdk.api.GeofenceOS;
import com.telmeno.naosdk.api.IDebugCallback;
import com.telmeno.naosdk.api.INAOServiceManager;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.LoggerNaoLocationListener;
import com.telmeno.naosdk.api.UuidMap;
import com.telmeno.naosdk.api.external.NAOSyncListener;
import com.telmeno.naosdk.api.external.TALERTLEVEL;
import com.telmeno.naosdk.api.external.TPOWERMODE;
import com.telmeno.naosdk.controllers.AndroidGeofencingManager;
import com.telmeno.naosdk.controllers.OSLocationRequester;

import java.util.ArrayList;

public class NaoContext {

  /**
   * Holds whether debug-line logging was already on when a START debug command arrived, so that
   * STOP can restore that state.
   */
  private boolean logDebugWasEnabled = false;
  public INAOServiceManager naoServiceManager;
  private NaoSensorsManager sensorsManager;
  private final HttpHelper httpHelper;
  private final int timeoutMillis = 1000;
  /**
   * Read only in the constructor, so a change here affects instances created later; an existing
   * instance needs setRemoteCommandEnabled.
   */
  public static boolean remoteCommandEnabled;
  private Service service;

  /**
   * The instance ID is sent to the manager only when this is non-empty.
   */
  public static String identifier = "";

  public static boolean advancedBleSensorControl;
  /**
   * Applied to the manager at construction when non-null and overwritten by setRootURL, so later
   * instances reuse the last URL set.
   */
  public static String rootURL;
  public static ProxySettings proxy;

  public static boolean insecureHTTPS;

  public static final String libnaojni = "naojni";
  public static final String libdjinni = "djinni";

  static {
    // A failed native load is only logged, so class initialization still completes.
    try {
      System.loadLibrary(libnaojni);
    } catch (UnsatisfiedLinkError error) {
      Log.alwaysError("NaoContext", libnaojni + " : library not found! -- " + error.toString());
    }
  }

  /**
   * The service field is assigned only here, after the ContextWrapper constructor has finished,
   * and getContext returns it.
   */
  public NaoContext(final Service service) {
    this((ContextWrapper) service);
    this.service = service;
  }

  /**
   * Wraps the listener in a SyncCallback bound to the service context and uuid before the manager
   * starts the sync.
   */
  public void synchronizeData(final String uuid,
                              final NAOSyncListener forwardedCallback) {
    NAOTelmenoCallback.SyncCallback callback = new NAOTelmenoCallback.SyncCallback(getContext(), uuid, forwardedCallback);
    naoServiceManager.synchronizeData(uuid, callback);
  }
  public NaoContext(final ContextWrapper contextWrapper) {
    String NAO_DIRECTORY;

    sensorsManager = new NaoSensorsManager(contextWrapper);

    httpHelper = new HttpHelper(contextWrapper, true);

    // If getExternalFilesDir returns null, getAbsolutePath throws, and the manager is then given
    // an empty directory path.
    try {
      NAO_DIRECTORY = contextWrapper.getExternalFilesDir(".nao").getAbsolutePath();
    } catch (Exception e) {
      Log.alwaysWarn(getClass().getName(), "NaoContext.<init> : Attempt to invoke method  context.getExternalFilesDir(Constants.NAO_ROOT_DIRECTORY).getAbsolutePath()");
      NAO_DIRECTORY = "";
    }

    final DeviceInfo deviceInfo = AndroidDeviceInfo.get(contextWrapper);
    Log.logDebugLine(contextWrapper, "[CTXT] "
        + deviceInfo.getDeviceName() + deviceInfo.getDeviceIMEI() + " | "
        + deviceInfo.getOsVersion() + " | " + contextWrapper.getApplicationContext().getPackageName());

    // The single HttpHelper backs both the adapter and the request manager, so the proxy set just
    // below, or later through setProxy, applies to both.
    naoServiceManager = INAOServiceManager.createInstance(
            sensorsManager,
            new ServiceDefaults.DefaultManager(),
            new NAOTelmenoCallback.HttpHelperAdapter(httpHelper),
            httpHelper.new RequestManager(),
            new PrefHelper().new PreferenceBridge(contextWrapper),
            new ConnectivityHelper().new ConnectivityHelperImpl(contextWrapper),
            deviceInfo, NAO_DIRECTORY);

    // These static values are read only at this point.
    if (NaoContext.rootURL != null)
      naoServiceManager.setRootURL(NaoContext.rootURL);

    if (NaoContext.proxy != null) {
      this.httpHelper.setHttpProxy(
              NaoContext.proxy.host,
              NaoContext.proxy.port,
              NaoContext.proxy.username,
              NaoContext.proxy.password,
              true);
    }

    // Reacts to debug commands coming from the service manager
    IDebugCallback debugCallback = new IDebugCallback() {
      @Override
      public void onDebugCallback(String tag) {
        // tag might be of type MARKER_1
        String[] list = tag.split("_");
        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Only the part before the first underscore selects the action, so "MARKER_1" gives
        // "MARKER" and vibrates for 500 ms; any other prefix does nothing.
        switch (list[0]) {
          case "START":
            logDebugWasEnabled = Log.isLogDebugLines();
            Log.setLogDebugLines(true);
            vibrator.vibrate(2000);
            break;
          case "STOP":
            // STOP switches debug lines off only if they were off before START, so a session that
            // already had logging enabled keeps it on.
            if (!logDebugWasEnabled) {
              Log.setLogDebugLines(false);
            }
            vibrator.vibrate(1000);
            break;
          case "MARKER":
            vibrator.vibrate(500);
            break;
        }
      }
    };

    naoServiceManager.setDebugCallback(debugCallback);
    naoServiceManager.setRemoteCommandEnabled(remoteCommandEnabled);

    if(!identifier.isEmpty()) {
      naoServiceManager.setInstanceID(identifier);
    }

    final AndroidGeofencingManager geofencingManager
            = new AndroidGeofencingManager(contextWrapper);

    final OSLocationRequester osLocationRequester
            = new OSLocationRequester(contextWrapper);

    // Geofencing and OS location requests are wired after the debug and remote-command settings
    // have been applied.
    naoServiceManager.createGPSGeofenceManager(geofencingManager, osLocationRequester);
  }

  /**
   * Uses the manager's multi-site sync, passing the Boolean on unchanged.
   */
  public void synchronizeData(final String uuid,
                              final NAOSyncListener forwardedCallback, Boolean sites) {
    NAOTelmenoCallback.SyncCallback callback = new NAOTelmenoCallback.SyncCallback(getContext(), uuid, forwardedCallback);
    naoServiceManager.synchronizeMultiSitesData(uuid, callback, sites);
  }

  /**
   * Uses the manager's per-site sync with the given list of sites.
   */
  public void synchronizeData(final String uuid,
                              final NAOSyncListener forwardedCallback, ArrayList<String> sites) {
    NAOTelmenoCallback.SyncCallback callback = new NAOTelmenoCallback.SyncCallback(getContext(), uuid, forwardedCallback);
    naoServiceManager.synchronizeDataForSites(uuid, callback, sites);
  }
  public static String decrypt(String encryptionKey) {
    return INAOServiceManager.decrypt(encryptionKey);
  }

  public static String encrypt(String encryptionKey) {
    return INAOServiceManager.encrypt(encryptionKey);
  }

  public static ArrayList<GeofenceOS> getGeofenceGPS(String encryptionKey, String rootURL, LocationFix location) {
    return INAOServiceManager.getGeofenceGPS(encryptionKey, rootURL, location);
  }

  public static ArrayList<GeofenceOS> getPdbsMetaCircle(String encryptionKey, String rootURL, LocationFix location) {
    return INAOServiceManager.getPdbsMetaCircle(encryptionKey, rootURL, location);
  }

  /**
   * A null or empty static root URL falls back to the manager's default, so an empty string never
   * leaves this method.
   */
  public static String getRootURL() {
    if (rootURL != null && !rootURL.isEmpty()) {
      return rootURL;
    }
    return INAOServiceManager.getDefaultRootURL();
  }

  public static String getSoftwareVersion() {
    return INAOServiceManager.getSoftwareVersion();
  }

  public static ArrayList<String> getUuidList(String encryptionKey, String rootURL) {
    return INAOServiceManager.getUuidList(encryptionKey, rootURL);
  }

  public static UuidMap getUuidMap(String encryptionKey, String rootURL) {
    return INAOServiceManager.getUuidMap(encryptionKey, rootURL);
  }

  @Override
  protected void finalize() { }

  public boolean fireButtonPressedAlert(final String uuid, TALERTLEVEL talertlevel) {
    return naoServiceManager.fireButtonPressedAlert(uuid, talertlevel);
  }

  public ContextWrapper getContext() {
    return service;
  }

  public TPOWERMODE getPowerMode() {
    return naoServiceManager.getPowerMode();
  }

  public NaoSensorsManager getSensorsManager() {
    return sensorsManager;
  }

  public void registerLoggerListener(final LoggerNaoLocationListener loggerListener) {
    sensorsManager.regsiterLoggerListener(loggerListener);
  }

  public void setProxy(final String proxyHost, final int proxyPort, final String username, final String password) {
    httpHelper.setHttpProxy(proxyHost, proxyPort, username, password, true);
  }

  public void setRemoteCommandEnabled(boolean do_enable) {
    naoServiceManager.setRemoteCommandEnabled(do_enable);
  }

  /**
   * Sets both the static value, for future instances, and this instance's manager.
   */
  public void setRootURL(String url) {
    NaoContext.rootURL = url;
    naoServiceManager.setRootURL(url);
  }

  /**
   * Services managed by the native manager are stopped first, then the sensors, and last the
   * static service stop.
   */
  public void shutdown() {
    naoServiceManager.stopAndDestroyServices();
    sensorsManager.quit();
    NaoServiceManager.stopService();
  }

  /**
   * The message is written to the Android log under the given tag and also forwarded to the
   * manager as "tag : msg".
   */
  public void writeToLog(String tag, String msg) {
    Log.alwaysWarn(tag, msg);
    naoServiceManager.writeToLog(tag + " : " + msg);
  }

  /**
   * Proxy values that the constructor applies when NaoContext.proxy is non-null; the fields are
   * package-private and are read directly there.
   */
  public static class ProxySettings {
    String host;
    int port;
    String username;
    String password;

    public ProxySettings(String host_, int port_, String username_, String password_) {
      host = host_;
      port = port_;
      username = username_;
      password = password_;
    }
  }


}
