/*
 * Runs an Android service that owns the positioning SDK's logger manager and its location,
 * geofencing, beacon-reporting, analytics and tracking handles, and passes their callbacks on to
 * one NaoServiceListener. Callers start it with startNaoService, which starts and binds the
 * service and counts binds, then use waitForInstance to reach the bound instance; release undoes
 * one bind and, on the last one, switches sensors off, stops the service and unbinds. Most start
 * and stop calls only post a numbered message to the static ControllerHandler, which creates each
 * handle on first use and makes the SDK call on the handler's looper. Static fields (instance,
 * bindCount, handler, appContext, notificationsEnabled) are shared between the static entry points
 * and the live service. Location fixes land in one reused PositionFix that also feeds the
 * foreground notification.
 */
package com.telmeno.naologger.service;

import app.res.ArrayRes;
import app.res.StyleRes;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import app.auth.AppConfigHolder;
import app.auth.LocationSource;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.UI.NotificationHelper;
import com.telmeno.naosdk.api.IReplayCallback;
import com.telmeno.naosdk.api.NAOInternalListener;
import com.telmeno.naosdk.api.NAOLoggerManager;
import com.telmeno.naosdk.api.external.NAOAlertRule;
import com.telmeno.naosdk.api.external.NAOAnalyticsHandle;
import com.telmeno.naosdk.api.external.NAOAnalyticsListener;
import com.telmeno.naosdk.api.external.NAOBeaconReportingHandle;
import com.telmeno.naosdk.api.external.NAOBeaconReportingListener;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOGeofenceListener;
import com.telmeno.naosdk.api.external.NAOGeofencingHandle;
import com.telmeno.naosdk.api.external.NAOGeofencingListener;
import com.telmeno.naosdk.api.external.NAOLocationHandle;
import com.telmeno.naosdk.api.external.NAOLocationListener;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.NAOServicesConfig;
import com.telmeno.naosdk.api.external.NAOSyncListener;
import com.telmeno.naosdk.api.external.NAOTrackingHandle;
import com.telmeno.naosdk.api.external.NAOTrackingListener;
import com.telmeno.naosdk.api.external.NaoAlert;
import com.telmeno.naosdk.api.external.TALERTRULE;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;
import com.telmeno.naosdk.managers.NaoContext;
import com.telmeno.naosdk.managers.NaoServiceManager;

import app.meltera.SettingsHolder;
import app.meltera.SiteHolder;

import app.json.LogHelper;
import app.json.UrlHelper;

import app.beacon.TagBox;
import app.beacon.PositionFix;
import app.beacon.SdkConfig;

import app.listener.NaoServiceListener;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NaoServiceController extends Service implements LocationSource, NAOLocationListener, NAOInternalListener, NAOGeofencingListener, NAOGeofenceListener, NAOSensorsListener, NAOBeaconReportingListener, NAOSyncListener, NAOAnalyticsListener, NAOTrackingListener {

    private static String logTag = "NaoServiceController";
    /**
     * Bundle keys shared by the posting methods below and ControllerHandler.handleMessage; if a
     * key differs between the two sides, handleMessage falls back to its defaults ("" or false).
     */
    public final String apiKeyExtra = "apikey";
    public final String fullPathExtra = "full_path";
    public final String siteHasWifiExtra = "site_has_wifi";
    public final String siteHasBleExtra = "site_has_ble";
    public final String siteHasMemsExtra = "site_has_mems";

    /**
     * Set by serviceConnection once the bind completes and cleared by release on the last unbind;
     * it is null in between, so callers check it or wait with waitForInstance.
     */
    private static NaoServiceController instance;
    /**
     * Counts startNaoService calls not yet matched by release; the service is stopped and unbound
     * only when this drops back to zero, e.g. two starts and one release leave it at 1 with the
     * service still running.
     */
    private static int bindCount = 0;
    /**
     * Created in onCreate and cleared in onDestroy only by the service that created it; every
     * posting method does nothing while it is null, so requests made before onCreate or after
     * onDestroy are dropped without notice.
     */
    protected static ControllerHandler handler;
    /**
     * Application context captured by startNaoService; release skips the stop and unbind while it
     * is null.
     */
    private static Context appContext;
    /**
     * Written by startServiceInternal and read by onStartCommand, onLocationChanged and
     * onLocationStatusChanged to decide on foreground promotion and on status notifications.
     */
    private static boolean notificationsEnabled = false;

    private String region;
    private NAOLoggerManager loggerManager = null;
    private NAOLocationHandle locationHandle = null;
    private NAOGeofencingHandle geofencingHandle = null;
    private NAOBeaconReportingHandle beaconReportingHandle = null;
    private NAOAnalyticsHandle analyticsHandle = null;
    private NAOTrackingHandle trackingHandle = null;
    /**
     * One PositionFix reused for every fix: created on the first onLocationChanged and updated in
     * place afterwards, so listeners and getLocation callers all hold the same mutable object.
     */
    private PositionFix lastLocation = null;
    /**
     * Single receiver for forwarded SDK callbacks; each callback checks it for null and drops the
     * event when none is set.
     */
    private NaoServiceListener listener = null;
    /**
     * Application context set by initialize; the logger and every handle are built with it, so
     * initialize has to run before anything creates them.
     */
    private Context context = null;
    /**
     * Returned from onBind to every client; onServiceConnected unwraps it.
     */
    protected final IBinder binder = new ServiceBinder();

    /**
     * instance is set when the bind completes, not when bindService returns;
     * waitForInstance covers that gap.
     */
    private static ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.alwaysWarn(getTag(), "onServiceConnected --> " + name.getPackageName() + " : " + name.getShortClassName());
            // The cast works because the client runs in the service's own process, where the
            // IBinder received is this ServiceBinder object itself rather than an IPC proxy.
            instance = ((NaoServiceController.ServiceBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Gives a bound client the enclosing service object directly instead of an IPC interface.
     */
    public class ServiceBinder extends Binder {
        public NaoServiceController getService() {
            return NaoServiceController.this;
        }
    }

    public static NaoServiceController getInstance() {
        return instance;
    }

    /**
     * Builds the logger manager with this service passed as both listener arguments and
     * MyNaoService as the SDK's service class; it uses context, which stays null until initialize
     * has run.
     */
    private void initLogger() {
        loggerManager = new NAOLoggerManager(context, MyNaoService.class,this,this);
    }

    /**
     * On O and later with notifications requested it uses startForegroundService, which obliges
     * the service to call startForeground soon (done in onStartCommand); in every other case it
     * uses plain startService. On O and later with notifications on but the process not in the
     * foreground, neither call is made, and the service then exists only through the bindService
     * in startNaoService.
     */
    public static void startServiceInternal(boolean enableNotification, Activity activity) {
        notificationsEnabled = enableNotification;

        Intent intent = new Intent(appContext, NaoServiceController.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && enableNotification) {
            // the foreground service is only started while the app process is in the foreground
            ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
            // Fills myProcess with the calling process's state, including the importance that is
            // checked next.
            ActivityManager.getMyMemoryState(myProcess);
            if (myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                appContext.startForegroundService(intent);
            }
        } else
            appContext.startService(intent);
    }

    /**
     * Undoes one startNaoService. Only the call that brings bindCount from 1 to 0 turns every
     * sensor off, clears instance, stops the service and unbinds it; calls with bindCount already
     * at 0 do nothing. unbindService throws IllegalArgumentException when the connection is not
     * bound, and that exception is caught and logged.
     */
    public static void release() {
        try {
            if (bindCount > 0) {
                bindCount -= 1;
                if (bindCount == 0 && appContext != null) {
                    bindCount = 0;

                    if (instance != null) {
                        // Sensors are switched off before the service is stopped, while the logger
                        // can still be reached through instance.
                        instance.switchSensors(false, false, false, false);
                    }

                    instance = null;
                    Intent intent = new Intent(appContext, NaoServiceController.class);
                    appContext.stopService(intent);
                    appContext.unbindService(serviceConnection);
                }
            }
        } catch (IllegalArgumentException t) {
            Log.alwaysWarn(logTag, "can't unbind nao service : " + t.toString());
        }
    }

    /**
     * Polls every 200 ms for the SDK's service and its NaoContext, checking once before the first
     * sleep, and gives up once more than about 5 seconds have passed. It blocks the calling thread
     * the whole time. resetBleScan and applyBleUuidFilter reach the same NaoContext through
     * NaoServiceManager.
     */
    public static boolean waitForNaoContext() {
        final long startTime = System.currentTimeMillis();
        do {
            if (NaoServiceManager.getService() != null && NaoServiceManager.getService().getNaoContext() != null) {
                return true;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while ((System.currentTimeMillis() - startTime) <= 5000);
        Log.alwaysError(logTag, "timeout waiting for NAOServiceController Service");
        return false;
    }

    /**
     * Blocks until onServiceConnected has set instance, sleeping 200 ms between checks. The
     * timeout is tested after each sleep, so it returns false once more than 5000 ms have passed.
     * Bind callbacks are delivered on the main thread, so when this is called from the main
     * thread, instance stays null until the timeout.
     */
    public static boolean waitForInstance() {
        final long startTime = System.currentTimeMillis();
        while (getInstance() == null) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if ((System.currentTimeMillis() - startTime) > 5000) {
                Log.alwaysError(logTag, "timeout waiting for NAOServiceController Service");
                return false;
            }
        }
        return true;
    }

    static String getTag() {
        return logTag;
    }

    /**
     * appContext must be set first, because startServiceInternal and bindService both use it.
     * Notifications are on, so the service runs in the foreground with its location notification.
     * Match every call with one release().
     */
    public static void startNaoService(Activity activity) {
        Log.alwaysWarn(logTag, "startService");
        appContext = activity.getApplicationContext();

        startServiceInternal(true, activity);

        Intent intent = new Intent(appContext, NaoServiceController.class);
        appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        bindCount += 1;
    }

    /**
     * Reads the UUIDs for fileName from the app's external .nao folder and joins each one with a
     * trailing comma, e.g. ["a","b"] gives "a,b,". An empty fileName, an empty list or any
     * exception yields "".
     */
    public String getUuidList(String fileName) {
        try {
            StringBuilder sb = new StringBuilder();
            if (!fileName.isEmpty()) {
                String baseFolder = context.getExternalFilesDir(".nao").getAbsolutePath();
                List<String> uuidList = NaoContext.getUuidList(baseFolder, fileName);
                for (String uuid : uuidList) {
                    sb.append(uuid);
                    sb.append(",");
                }
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the same string as getUuidList; no further filtering happens here.
     */
    public String getUuidFilter(String fileName) {
        return getUuidList(fileName);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns null both when the location handle has not been created yet and when the SDK call
     * fails; the RemoteException is thrown locally so both cases share one error path.
     */
    public String getDatabaseVersions(){
        try {
            if (locationHandle == null) {
                throw new RemoteException();
            }
            return locationHandle.getDatabaseVersions();

        } catch (RemoteException e) {
            LogHelper.logError(logTag, "Cannot connect to service while getDatabaseVersions:" + e.toString());
            return null;
        }
    }

    /**
     * Any exception, including the one raised while the logger does not exist yet, yields a new
     * empty list rather than null.
     */
    public List getRegionsOfActiveAlerts(String fileName) {
        try {
            return loggerManager.regionsOfAllActiveAlerts(fileName);
        } catch (Exception e) {
            return new ArrayList();
        }
    }

    public String getSoftwareVersion() {
        return NAOServicesConfig.getSoftwareVersion();
    }

    public boolean hasLastLocation(){
        return lastLocation != null;
    }

    /**
     * Must be called on the bound instance before any start call, because it sets the context that
     * the logger and the handles are built with. Creating the logger is queued as message 8
     * instead of done inline, so it runs on the handler's looper after messages queued earlier.
     */
    public void initialize() {
        context = getApplicationContext();
        if (handler != null) {
            handler.removeMessages(8);
            handler.sendEmptyMessage(8);
        }

        NAOServicesConfig.setAdvancedBLESensorControlEnabled(true);
    }

    /**
     * Creates the logger on demand, so this call also brings the logger into existence.
     */
    public boolean isReplayRunning() {
        if (loggerManager == null) {
            initLogger();
        }
        return loggerManager.isReplayRunning();
    }

    /**
     * Always returns true, even when there is no logger and only an error is logged.
     */
    public boolean recordMarker(long measurementTime, double x, double y, double z, int floor) {
        try {
            if (loggerManager == null) {
                throw new RemoteException();
            }

            loggerManager.recordMarker(measurementTime, x, y, z, floor);
        } catch (RemoteException e) {
            LogHelper.logError(logTag, "Cannot connect to service while recordMarker:" + e.toString());

        }
        return true;
    }

    public void setListener(NaoServiceListener listener) {
        this.listener = listener;
    }

    /**
     * Restarts the BLE scan of the SDK's sensor manager without changing its filter; any failure
     * along the chain, such as the SDK service not existing yet, is printed and ignored.
     */
    public void resetBleScan() {
        try {
            NaoServiceManager.getService().getNaoContext().getSensorsManager().getBleSensor().resetScanOnly();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty fileName clears the BLE scan filter by setting an empty list; otherwise the UUID
     * map loaded from the .nao folder replaces the BLE sensor's map. In both cases the scan is
     * restarted after the change. Any exception is printed and ignored.
     */
    public void applyBleUuidFilter(String fileName) {
        try {

            if (fileName.isEmpty()) {
                NaoServiceManager.getService().getNaoContext().getSensorsManager().setBLEDevicesScanFilter(new ArrayList());
            } else {
                String baseFolder = context.getExternalFilesDir(".nao").getAbsolutePath();
                NaoServiceManager.getService().getNaoContext().getSensorsManager().getBleSensor().setUuidMap(NaoContext.getUuidMap(baseFolder, fileName), true);
            }

            NaoServiceManager.getService().getNaoContext().getSensorsManager().getBleSensor().resetScanOnly();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-empty code in the current app config wins as the root URL. Otherwise region "-eu",
     * compared without case, selects the EU distribution root and any other value selects the US
     * one; e.g. an empty config code with region "-EU" gives the EU URL.
     */
    public void configureRootUrl(String region) {
        this.region = region;

        TagBox appConfig = AppConfigHolder.current;
        if (appConfig != null && !TextUtils.isEmpty(appConfig.getCode())) {
            NAOServicesConfig.setRootURL(AppConfigHolder.current.getCode());
        } else {
            NAOServicesConfig.setRootURL(region.equalsIgnoreCase("-eu") ? UrlHelper.getDistRootEuUrl(context) : UrlHelper.getDistRootUsUrl(context));
        }
    }

    /**
     * Feeds the current site's last-modified location to the location handle, but only when a site
     * is selected, its getSiteUrl flag is true and the location handle exists; onEnterSite calls
     * it.
     */
    public void pushExternalLocation() {

        SdkConfig site = SiteHolder.getInstance().getCurrentSite();
        if (site != null && site.getSiteUrl() && locationHandle != null) {
            Location loc = site.getLastModified().getLocation();
            locationHandle.setExternaLocation(loc);
        }

    }

    /**
     * Calls the logger directly on the caller's thread, so the logger must already exist (message
     * 8 handled, or isReplayRunning, switchSensors or synchronize called).
     */
    public void setReplayCallback(IReplayCallback callback) {
        loggerManager.setReplayCallback(callback);

    }

    /**
     * Each queued start and stop method follows this pattern: drop any still-queued message with
     * the same code so that at most one is pending, then post a new one with its arguments in a
     * Bundle. With no handler the request is dropped.
     */
    public void startAnalytics(String apiKey) {
        if (handler != null) {
            handler.removeMessages(2);
            final Message mess = Message.obtain(handler, 2);
            final Bundle bundle = new Bundle();
            bundle.putString(apiKeyExtra, apiKey);
            mess.setData(bundle);
            handler.sendMessageDelayed(mess, 0);
        }
    }

    public void startBeaconReporting(String apiKey) {
        if (handler != null) {
            handler.removeMessages(1);
            final Message mess = Message.obtain(handler, 1);
            final Bundle bundle = new Bundle();
            bundle.putString(apiKeyExtra, apiKey);
            mess.setData(bundle);
            handler.sendMessageDelayed(mess, 0);
        }

    }

    /**
     * site must not be null while the handler exists; its Wi-Fi and BLE flags travel with the
     * message, and the handler reads false if they are missing.
     */
    public void startSensors(String apiKey, SdkConfig site) {
        if (handler != null) {
            handler.removeMessages(3);
            final Message mess = Message.obtain(handler, 3);
            final Bundle bundle = new Bundle();
            bundle.putString(apiKeyExtra, apiKey);
            bundle.putBoolean(siteHasWifiExtra, site.isWifiEnabled());
            bundle.putBoolean(siteHasBleExtra, site.isBleEnabled());
            mess.setData(bundle);
            handler.sendMessageDelayed(mess, 0);
        }
    }

    /**
     * Returns true whether or not the message could be queued; the outcome is only logged by
     * handleMessage. Message 7 also starts the measurement loop.
     */
    public boolean startLogging(String logFilename, boolean siteHasMems) {
        if (handler != null) {
            handler.removeMessages(7);
            final Message mess = Message.obtain(handler, 7);
            final Bundle bundle = new Bundle();
            bundle.putString(fullPathExtra, logFilename);
            bundle.putBoolean(siteHasMemsExtra, siteHasMems);
            mess.setData(bundle);
            handler.sendMessageDelayed(mess, 0);
        }
        return true;
    }

    public void startGeofencing(String apiKey) {
        if (handler != null) {
            handler.removeMessages(4);
            final Message mess = Message.obtain(handler, 4);
            final Bundle bundle = new Bundle();
            bundle.putString(apiKeyExtra, apiKey);
            mess.setData(bundle);
            handler.sendMessageDelayed(mess, 0);
        }
    }

    public void startLocation(String apiKey) {
        if (handler != null) {
            handler.removeMessages(5);
            final Message mess = Message.obtain(handler, 5);
            final Bundle bundle = new Bundle();
            bundle.putString(apiKeyExtra, apiKey);
            mess.setData(bundle);
            handler.sendMessageDelayed(mess, 0);
        }
    }

    /**
     * Runs on the caller's thread, unlike the queued start methods, and needs a logger that
     * already exists.
     */
    public void startReplay(String logFilename) {
        loggerManager.startReplay(logFilename, 0, 1.0f);
    }

    public void startTracking(String apiKey) {
        if (handler != null) {
            handler.removeMessages(6);
            final Message mess = Message.obtain(handler, 6);
            final Bundle bundle = new Bundle();
            bundle.putString(apiKeyExtra, apiKey);
            mess.setData(bundle);
            handler.sendMessageDelayed(mess, 0);
        }
    }

    /**
     * Returns the shared PositionFix, or null before the first fix.
     */
    @Override
    public PositionFix getLocation() {
        return lastLocation;
    }

    public void stopAnalytics() {
        if (handler != null) {
            handler.removeMessages(11);
            handler.sendEmptyMessage(11);
        }
    }

    public void stopBeaconReporting() {
        if (handler != null) {
            handler.removeMessages(10);
            handler.sendEmptyMessage(10);
        }
    }

    /**
     * Posts message 12; the handler needs an existing logger, otherwise it only logs the error.
     */
    public void stopListening() {
        if (handler != null) {
            handler.removeMessages(12);
            handler.sendEmptyMessage(12);
        }
    }

    /**
     * Always returns true; whether the logger stopped shows only in the handler's log.
     */
    public boolean stopLogging() {

        if (handler != null) {
            handler.removeMessages(16);
            handler.sendEmptyMessage(16);
        }

        return true;
    }

    public void stopGeofencing() {
        if (handler != null) {
            handler.removeMessages(13);
            handler.sendEmptyMessage(13);
        }
    }

    public void stopLocation() {
        if (handler != null) {
            handler.removeMessages(14);
            handler.sendEmptyMessage(14);
        }
    }

    public void stopReplay() {
        loggerManager.stopReplay();
    }

    public void stopTracking() {
        if (handler != null) {
            handler.removeMessages(15);
            handler.sendEmptyMessage(15);
        }
    }

    /**
     * Creates the logger on demand and forwards the four sensor switches; release calls it with
     * all of them false. Any exception is logged and not rethrown.
     */
    public void switchSensors(boolean enableMems, boolean enableWifi, boolean enableBle, boolean enableGnss) {
        try {
            if (loggerManager == null) {
                initLogger();
            }
            loggerManager.switchSensors(enableMems, enableWifi, enableBle, enableGnss);
        } catch (Exception e) {
            LogHelper.logError(logTag, "Cannot connect to service while switchSensors:" + e.toString());
        }
    }

    /**
     * The SDK key is "NAOLogger_" + apiKey, the same prefix every handle uses, so one apiKey maps
     * to the same SDK key everywhere. The listener passed here is the caller's, not the listener
     * field.
     */
    public void synchronize(String apiKey, NAOSyncListener listener) {
        try {
            if (loggerManager == null) {
                initLogger();
            }
            loggerManager.synchronize("NAOLogger_" + apiKey, listener);
        } catch (Exception e) {
            LogHelper.logError(logTag, "Cannot start Listening nao:" + e.toString());
        }
    }

    /**
     * Like the other forwarding callbacks below, this passes the event on only when a listener is
     * set.
     */
    @Override
    public void deviceHasLimitedAccuracy() {
        if (listener != null) {
            listener.onLimitedAccuracy();
        }
    }

    @Override
    public void onBleListChanged(ArrayList aList) {
        if (listener != null)
            listener.onBleListUpdated(aList);
    }

    @Override
    public void onBleError(int errCode) {

    }

    @Override
    public void onBleBeaconsNumberChanged(int newValue) {
        if (listener != null)
            listener.onBeaconCountChanged(newValue);
    }

    @Override
    public void requiresWifiOn() {
        Log.alwaysWarn(logTag, "requiresWifiOn  ...");
        if (listener != null) {
            listener.onWifiRequired();
        }
    }

    @Override
    public void requiresCompassCalibration() {
        Log.alwaysWarn(logTag, "requiresCompassCalibration  ...");
        if (listener != null) {
            listener.requiresCompassCalibration();
        }
    }

    @Override
    public void onWifiAPsNumberChanged(int newValue) {
        if (listener != null)
            listener.onWifiAPsNumberChanged(newValue);
    }

    @Override
    public void requiresBLEOn() {
        Log.alwaysWarn(logTag, "requiresBLEOn  ...");
        if (listener != null) {
            listener.onBleRequired();
        }
    }

    @Override
    public void requiresLocationOn() {
        Log.alwaysWarn(logTag, "requiresLocationOn  ...");
        if (listener != null) {
            listener.onLocationRequired();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler is built here on the main thread, so it uses the main looper and every
        // queued SDK call runs there. A newly created service replaces the static handler of an
        // older one.
        handler = new ControllerHandler(this);
    }

    @Override
    public void onDestroy() {
        // The identity check stops a service that is being destroyed from clearing a handler that
        // a newer instance has already installed. Pending messages are dropped first so that no
        // queued start runs against stopped handles.
        if (handler != null && handler.controllerRef.get() == this) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        // The five stop calls share one try block, so an exception in one skips the stop calls
        // after it and is only logged.
        try {
            if (locationHandle != null) {
                locationHandle.stop();
            }
            if (geofencingHandle != null) {
                geofencingHandle.stop();
            }
            if (beaconReportingHandle != null) {
                beaconReportingHandle.stop();
            }
            if (analyticsHandle != null) {
                analyticsHandle.stop();
            }
            if (trackingHandle != null) {
                trackingHandle.stop();
            }
        } catch (Exception e) {
            Log.alwaysError(logTag, "can't stop nao handles : " + e);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground promotion depends on the static flag set in startServiceInternal. Id 123 is
        // the same notification id used by the location and status notifications below. From Q on, the location service
        // type is passed.
        if (notificationsEnabled) {
            Log.alwaysWarn(logTag, "LOCATION onStartCommand >> " + notificationsEnabled);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(123, NotificationHelper.createNotification(this, "", getString(StyleRes.appName) + " running", ArrayRes.notificationIcon, NotificationHelper.createNotificationChannel(this), true, false, false, null, null), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                Log.alwaysWarn(logTag, "onStartCommand >> " + notificationsEnabled);
                startForeground(123, NotificationHelper.createNotification(this, "", getString(StyleRes.appName) + " running", ArrayRes.notificationIcon, NotificationHelper.createNotificationChannel(this), true, false, false, null, null));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDeliveryCompleted() {
        // Registers this service for tracking callbacks once the SDK reports delivery completed.
        com.telmeno.naosdk.api.external.NAOTrackingRegistry.registerTrackingListener(this);
    }

    /**
     * The alert built here is used only for its name in the log; unlike onFireNaoAlert, nothing is
     * forwarded to the listener.
     */
    @Override
    public void onEnterGeofence(int alertId, String alertName) {
        int alertTime = (int) System.currentTimeMillis();
        NaoAlert alert = new NaoAlert(alertTime, alertName, "", new ArrayList<>(Arrays.asList(new NAOAlertRule(alertTime, TALERTRULE.ENTERRULE, alertId, -1, -1))), 0, 0);
        Log.alwaysWarn(logTag, "dbg: onEnterGeofence : " + alert.getName());
    }

    @Override
    public void onEnterSite(String siteName) {
        Log.alwaysWarn(logTag, "onEnterSite  ... : " + siteName);
        // Entering a site pushes the site's stored location into the location handle, under the
        // conditions checked in pushExternalLocation.
        pushExternalLocation();
    }

    @Override
    public void onError(NAOERRORCODE scode, String errmsg) {
        if (listener != null)
            listener.onErrorMessage("onError : code: " + scode + " message: " + errmsg);

    }

    /**
     * Like onEnterGeofence, this only logs; the listener is not told.
     */
    @Override
    public void onExitGeofence(int alertId, String alertName) {
        int alertTime = (int) System.currentTimeMillis();
        NaoAlert alert = new NaoAlert(alertTime, alertName, "", new ArrayList<>(Arrays.asList(new NAOAlertRule(alertTime, TALERTRULE.ENTERRULE, alertId, -1, -1))), 0, 0);
        Log.alwaysWarn(logTag, "dbg: onExitGeofence : " + alert.getName());
    }

    @Override
    public void onExitSite(String siteName) {
        Log.alwaysWarn(logTag, "onExitSite  ...  : " + siteName);
    }

    @Override
    public void onFilteredBleListChanged(ArrayList aList) {
        if (listener != null)
            listener.onFilteredBleListUpdated(aList);


    }

    @Override
    public void onFireNaoAlert(NaoAlert alert) {
        Log.alwaysWarn(logTag, "dbg: onFireNaoAlert : " + alert.getName());
        if (listener != null)
            listener.onFireNaoAlert(alert);
    }

    /**
     * heading_accuracy and vertical_accuracy come from the Location extras and are 0 when absent.
     * Metadata from the bound instance is attached before the listener sees the fix.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (lastLocation == null) {
            lastLocation = new PositionFix(location.getLongitude(), location.getLatitude(), location.getAltitude(), location.getAccuracy(), location.getExtras().getFloat("heading_accuracy", 0), location.getBearing(), location.hasAltitude(), location.getExtras().getFloat("vertical_accuracy", 0));
        } else {
            lastLocation.updatePositionFull(location.getLongitude(), location.getLatitude(), location.getAltitude(), location.getAccuracy(), location.getExtras().getFloat("heading_accuracy", 0), location.getBearing(), location.hasAltitude(), location.getExtras().getFloat("vertical_accuracy", 0));
        }
        lastLocation.setMetadata(instance);
        if (listener != null)
            listener.onPositionChanged(lastLocation);
        // The notification reuses id 123, so it replaces the foreground service notification
        // instead of adding a second one. Altitude shows as "OS" when the fix is not flagged.
        if (notificationsEnabled) {
            NotificationHelper.showBigTextStyleNotification(this, "", "Time: " + (new SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.ENGLISH).format(new Date(System.currentTimeMillis()))) + "\n" + "lat: " + lastLocation.getLatitude() + "\n" + "lon: " + lastLocation.getLongitude() + "\n" + "alt: " + (lastLocation.isFlagged() ? lastLocation.getAltitude() : "OS") + "\n" + "acc: " + lastLocation.getAccuracy() + "\n" + "bea: " + lastLocation.getBea(), android.R.drawable.ic_dialog_info, 123, NotificationHelper.createNotificationChannel(this), false, true, false, null, null);
        }
    }

    /**
     * The listener is told first. The mapped message is then logged at error level for every
     * status, and a status with no case keeps the text "unexpected Service status!".
     */
    @Override
    public void onLocationStatusChanged(TNAOFIXSTATUS status) {

        if (listener != null)
            listener.onFixStatusChanged(status);

        String msg = "unexpected Service status!";
        switch (status) {
            case NAO_FIX_AVAILABLE: {
                msg = "AVAILABLE !";
                break;
            }
            case NAO_TEMPORARY_UNAVAILABLE: {
                msg = "TEMPORARILY_UNAVAILABLE !";
                break;
            }
            case NAO_OUT_OF_SERVICE: {
                msg = "OUT_OF_SERVICE !";
                break;
            }
            case NAO_COARSE_LOCATION: {
                msg = "COARSE_LOCATION !";
                break;
            }
        }
        LogHelper.logError(logTag, msg);
        // Uses the same id 123 as the foreground notification, so the status text replaces
        // whatever was shown last.
        if (notificationsEnabled) {
            NotificationHelper.showNotificationWithAccurateTime(context, "", "onLocationChanged >> " + status, 123, NotificationHelper.createNotificationChannel(this), false);
        }
    }

    @Override
    public void onSynchronizationFailure(NAOERRORCODE scode, String errmsg) {
        if (listener != null)
            listener.onSynchronizationFailure(scode, errmsg);

    }

    @Override
    public void onSynchronizationSuccess() {
        if (listener != null)
            listener.onSynchronizationSuccess();
    }

    /**
     * Runs every queued request on the looper it was created on. It reads and writes the enclosing
     * service's fields directly, while controllerRef supplies the context and the listener object
     * passed to new handles. A message is ignored once that reference has been cleared.
     */
    protected class ControllerHandler extends Handler {
        protected WeakReference controllerRef = null;

        public ControllerHandler(NaoServiceController pController) {
            controllerRef = new WeakReference(pController);
        }

        @Override
        public void handleMessage(Message msg) {
            NaoServiceController controller = (NaoServiceController) controllerRef.get();

            if (msg != null && controller != null) {
                // Stop and reset messages carry no data, so apiKey is "" for them. The key is used
                // only when a handle is first created, so a later start with a different key
                // reuses the handle built with the first key until message 19 clears it.
                final String apiKey = msg.getData().getString(apiKeyExtra, "");
                try {

                    // Any exception, including the RemoteException thrown for messages 7, 9, 12
                    // and 16 when the logger is missing, ends the message and is only logged.
                    switch (msg.what) {
                        case 8: { // initialize logger
                            if (loggerManager == null) {
                                initLogger();
                            }

                            break;
                        }
                        case 2: { // start analytics
                            if (analyticsHandle == null) {
                                analyticsHandle = new NAOAnalyticsHandle(controller.context, MyNaoService.class, "NAOLogger_" + apiKey, controller, controller);
                            }

                            analyticsHandle.start();
                            break;
                        }
                        case 1: { // start beacon reporting
                            if (beaconReportingHandle == null) {
                                beaconReportingHandle = new NAOBeaconReportingHandle(controller.context, MyNaoService.class, "NAOLogger_" + apiKey, controller, controller);
                            }

                            beaconReportingHandle.start();
                            break;
                        }
                        case 4: { // start geofencing
                            if (geofencingHandle == null) {
                                geofencingHandle = new NAOGeofencingHandle(controller.context, MyNaoService.class, "NAOLogger_" + apiKey, controller, controller);
                            }

                            geofencingHandle.start();
                            break;
                        }
                        case 3: { // start sensors
                            if (loggerManager == null) {
                                initLogger();
                            }
                            loggerManager.startListeningSensors("NAOLogger_" + apiKey, msg.getData().getBoolean(siteHasWifiExtra, false), msg.getData().getBoolean(siteHasBleExtra, false));
                            break;
                        }
                        case 5: { // start location
                            if (locationHandle == null) {
                                locationHandle = new NAOLocationHandle(controller.context, MyNaoService.class, "NAOLogger_" + apiKey, controller, controller);
                            }
                            locationHandle.start();
                            break;
                        }
                        case 6: { // start tracking
                            if (trackingHandle == null) {
                                trackingHandle = new NAOTrackingHandle(controller.context, MyNaoService.class, "NAOLogger_" + apiKey, controller, controller);
                            }

                            try {
                                // The tracking identifier comes from the server settings; a
                                // failure there is printed and tracking starts anyway.
                                NAOServicesConfig.setIdentifier(context, SettingsHolder.getInstance().getServerConfig().getIdentifier(), true);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            trackingHandle.start();
                            break;
                        }
                        case 7: { // start logging
                            if (loggerManager == null) {
                                throw new RemoteException();
                            }

                            // Missing values fall back to an empty file name and no MEMS.
                            final String logFilename = msg.getData().getString(fullPathExtra, "");
                            final boolean siteHasMems = msg.getData().getBoolean(siteHasMemsExtra, false);
                            loggerManager.startLogging(logFilename, siteHasMems);
                            // falls through: starting the log also starts the measurement loop
                        }
                        case 9: { // start measurement loop
                            if (loggerManager == null) {
                                throw new RemoteException();
                            }
                            loggerManager.startMeasurementLoop();

                            break;
                        }
                        case 11: { // stop analytics
                            if (analyticsHandle != null) {
                                analyticsHandle.stop();
                            }

                            break;
                        }
                        case 10: { // stop beacon reporting
                            if (beaconReportingHandle != null) {
                                beaconReportingHandle.stop();
                            }

                            break;
                        }
                        case 13: { // stop geofencing
                            if (geofencingHandle != null) {
                                geofencingHandle.stop();
                            }

                            break;
                        }
                        case 12: { // stop listening
                            if (loggerManager == null) {
                                throw new RemoteException();
                            }
                            loggerManager.stopListening();

                            break;
                        }
                        case 14: { // stop location
                            if (locationHandle != null) {
                                locationHandle.stop();
                            }

                            break;
                        }
                        case 16: { // stop logging
                            if (loggerManager == null) {
                                throw new RemoteException();
                            }
                            loggerManager.stopLogging();

                            break;
                        }
                        case 15: { // stop tracking
                            if (trackingHandle != null) {
                                trackingHandle.stop();
                            }

                            break;
                        }
                        // Only drops the references and does not stop the handles; the next start
                        // message for each builds a new handle with that message's apiKey.
                        case 19: { // reset all handles
                            clearLocationHandle();
                            clearGeofencingHandle();
                            clearBeaconReportingHandle();
                            clearAnalyticsHandle();
                            clearTrackingHandle();
                            break;
                        }
                        // Drops the logger without stopping it; the next on-demand creation
                        // (message 8 or 3, or a direct call such as switchSensors) builds a new
                        // one, while messages 7, 9, 12 and 16 fail until then.
                        case 18: { // reset logger
                            loggerManager = null;
                            break;
                        }
                    }
                } catch (Exception e) {
                    Log.alwaysError(getTag(), "ServiceControllerHandler catch exception: " + e);
                }
            }
        }
    }

    /**
     * Called from message 19 on the handler's looper; a direct call clears the field on the
     * caller's thread instead.
     */
    public void clearAnalyticsHandle() {
        analyticsHandle = null;
    }

    public void clearGeofencingHandle() {
        geofencingHandle = null;
    }

    public void clearLocationHandle() {
        locationHandle = null;
    }

    public void clearBeaconReportingHandle() {
        beaconReportingHandle = null;
    }

    /**
     * Queued behind any messages already pending, so logger work posted earlier still runs before
     * the reset.
     */
    public void resetLogger() {
        if (handler != null) {
            handler.removeMessages(18);
            handler.sendEmptyMessage(18);
        }
    }

    /**
     * Queued like resetLogger, so starts and stops posted earlier run against the old handles
     * before they are cleared.
     */
    public void requestHandleReset() {
        if (handler != null) {
            handler.removeMessages(19);
            handler.sendEmptyMessage(19);
        }
    }

    public void clearTrackingHandle() {
        trackingHandle = null;
    }
}
