/*
 * Static entry points for settings and utilities that work whether or not a service is running.
 * Most setters store the value in a static NaoContext field and also push it to the live
 * NaoContext when NaoServiceManager has one. Several getters fall back to a default when there is
 * no context, while the methods declaring NAOException go through getNaoContextOrThrow. Alerts and
 * log uploads made with no live context first start the service from a stored class name, then
 * hand the work to a new thread, which queues it on this class's own executor.
 */
package com.telmeno.naosdk.api.external;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.naosdk.api.ICallback;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.TSENSORTYPE;
import com.telmeno.naosdk.controllers.AndroidGeofencingManager;
import com.telmeno.naosdk.controllers.BackgroundScanController;
import com.telmeno.naosdk.managers.NaoContext;
import com.telmeno.naosdk.managers.NaoServiceManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import utils.FileUtils;
import utils.LogFileLocator;

public final class NAOServicesConfig {
    /**
     * Separate from NAOServiceHandle's executor; it runs AlertRunnable and LogUploadRunnable tasks
     * one at a time.
     */
    static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Only sets the static NaoContext flag; unlike the other setters, it does not push the value
     * to a running NaoContext.
     */
    public static void allowInsecureConnections(boolean allow) {
        NaoContext.insecureHTTPS = allow;

    }

    /**
     * Undoes both wake-up mechanisms regardless of Android version. It clears the stored notifier
     * name, resets inside_geofence_area, stops background scan monitoring and clears Android
     * geofences, with the listener attached to the geofencing manager.
     */
    public static void disableOnSiteWakeUp(Context context, String siteId, NAOWakeUpRegistrationListener listener) {
        PrefHelper.put( context, "[naosdk]wake_up_notifier", null);
        PrefHelper.put( context, "inside_geofence_area", false);
        final BackgroundScanController backgroundScanController = new BackgroundScanController(context);
        backgroundScanController.stopMonitoring();
        AndroidGeofencingManager geofencingManager = new AndroidGeofencingManager(context);
        geofencingManager.setRegistrationListener(listener);
        geofencingManager.clearGeofences();
    }

    /**
     * The notifier class name stored here is what isWakeUpNotifierRegistered checks. Below Android
     * O the site is watched through Android geofences; from O on, a background scan listener is
     * registered for the site instead.
     */
    public static void enableOnSiteWakeUp(Context context, String siteId, Class<? extends NAOWakeUpNotifier> notifierClass, NAOWakeUpRegistrationListener listener) {
        PrefHelper.put(context, "[naosdk]wake_up_notifier", notifierClass.getName());

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            AndroidGeofencingManager geofencingManager = new AndroidGeofencingManager(context);
            geofencingManager.setRegistrationListener(listener);
            geofencingManager.startGeofenceMonitoring(siteId);
        } else {
            BackgroundScanController backgroundScanController = new BackgroundScanController(context);
            backgroundScanController.registerWakeUpListener(siteId, listener);
        }
    }

    /**
     * With a live NaoContext, the alert is fired directly and its result returned. Otherwise the
     * service is started and an AlertTask thread is launched, and false is returned at once, even
     * though the alert may still be sent when the task runs. If no service name is stored, the
     * exception is printed and nothing is sent.
     */
    public static boolean fireButtonPressedAlert(Context context, String title, TALERTLEVEL level){
        if(NaoServiceManager.getService() != null && NaoServiceManager.getService().getNaoContext() != null)
            return NaoServiceManager.getService().getNaoContext().fireButtonPressedAlert(title, level);

        try {
            startServiceIfNeeded(context);
            Thread t = new Thread(new AlertTask(title, level));
            t.start();
        } catch (NAOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String getAppJsonStringByApikey(String key) throws NAOException {
        return getNaoContextOrThrow().naoServiceManager.getAppJsonStringByApikey(key);
    }

    /**
     * Returns an empty string, not null, when no NaoContext exists; toAndroidLocation puts this
     * value into the site_code extra.
     */
    public static String getCurrentSiteId() {
        if (NaoServiceManager.getService() != null && NaoServiceManager.getService().getNaoContext() != null)
            return NaoServiceManager.getService().getNaoContext().naoServiceManager.getCurrentSiteId();
        else return "";
    }

    public static Location getLastKnownLocation() {
        if (NaoServiceManager.getService() != null && NaoServiceManager.getService().getNaoContext() != null) {
            LocationFix lastLocation = NaoServiceManager.getService().getNaoContext().naoServiceManager.getLastKnownLocation();
            // A fix that is neither indoor nor on the graph, with position, time, heading and
            // accuracy all zero, is treated as no fix. Callers then get null rather than a
            // location at latitude and longitude zero.
            if (lastLocation == null ||
                    (!lastLocation.getIsIndoor() &&
                    !lastLocation.getIsOnGraph() &&
                    lastLocation.getX() == 0 && lastLocation.getY() == 0 &&
                    lastLocation.getZ() == 0 && lastLocation.getTime() == 0 &&
                    lastLocation.getHeading() == 0 && lastLocation.getHrzAccuracy() == 0)
            ) {
                return null;
            }

            return NAOServicesConfig.toAndroidLocation(lastLocation);
        } else return null;
    }

    private static final long CONST_MAX_LOG_FILE_SIZE = 64000L;
    /**
     * Returns an empty string when the log file does not exist. Files up to
     * CONST_MAX_LOG_FILE_SIZE bytes are read whole; larger ones go through FileUtils.readTail with
     * the limit negated. An IOException is logged and leaves the text unchanged, while any other
     * Throwable resets it to empty.
     */
    public static String getNAOLog(Context context) {
        LogFileLocator fileLocator = new LogFileLocator(context);
        String text = "";
        try {
            if (FileUtils.fileExists(fileLocator.getLogFilePath())) {
                long fileSize = new File(fileLocator.getLogFilePath()).length();
                if (fileSize > CONST_MAX_LOG_FILE_SIZE)
                    text = FileUtils.readTail(new File(fileLocator.getLogFilePath()), -Math.toIntExact(CONST_MAX_LOG_FILE_SIZE), " ");
                else
                    text = FileUtils.readFile(fileLocator.getLogFilePath());
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.alwaysWarn("NAOServicesConfig", "error while reading naolog file. " + e.getMessage());
        } catch (Throwable e) {
            text = "";
        }
        return text;
    }

    /**
     * Shared guard for the methods that need a running service: they fail with NAOException when
     * no handle has created a context yet.
     */
    public static NaoContext getNaoContextOrThrow() throws NAOException {
        if (NaoServiceManager.getService() != null && NaoServiceManager.getService().getNaoContext() != null)
            return NaoServiceManager.getService().getNaoContext();
        else throw new NAOException("No NaoContext instance: you must first instantiate a service handle.");
    }

    public static TPOWERMODE getPowerMode() {
        if (NaoServiceManager.getService() != null && NaoServiceManager.getService().getNaoContext() !=null)
            return NaoServiceManager.getService().getNaoContext().getPowerMode();
        else return TPOWERMODE.LOW;
    }

    /**
     * Falls back to the static NaoContext root URL, which setRootURL also updates.
     */
    public static String getRootURL() {
        if(NaoServiceManager.getService() != null && NaoServiceManager.getService().getNaoContext() != null)
            return NaoServiceManager.getService().getNaoContext().naoServiceManager.getRootURL();
        else return NaoContext.getRootURL();
    }

    public static String getSoftwareVersion() {
        return NaoContext.getSoftwareVersion();
    }


    public static boolean isLoggingMeasurements() throws NAOException {
        return getNaoContextOrThrow().naoServiceManager.getMeasureLogger().isLoggingMeasurements();
    }

    /**
     * True from the moment enableOnSiteWakeUp stores a notifier class name until
     * disableOnSiteWakeUp clears it.
     */
    public static boolean isWakeUpNotifierRegistered(Context context) {
        return PrefHelper.get(context, "[naosdk]wake_up_notifier", null) != null;
    }


    /**
     * Reads the class name stored under [naosdk]service_name and starts that service when
     * NaoServiceManager has none. A missing name throws NAOException. Failures to load the class
     * or start the service are only printed, so callers still launch their worker thread.
     */
    private static void startServiceIfNeeded( Context context ) throws NAOException {
        String service_name = PrefHelper.get(context, "[naosdk]service_name", null);
        Log.restricted( "NAOServicesConfig", "createNaoServiceManager >> " + service_name);
        if( service_name == null ) {
            throw new NAOException("NaoContext instance has not been initialized");
        }
        else {
            try {
                Class<?> service_class = Class.forName(service_name);
                if( NaoServiceManager.getService() == null )
                    NaoServiceManager.startService(context, service_class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The static flag is kept as well as pushed to the live BLE sensor, if there is one.
     */
    public static void setAdvancedBLESensorControlEnabled(boolean enable) {
        NaoContext.advancedBleSensorControl = enable;
        if (NaoServiceManager.getService() != null && NaoServiceManager.getService().getNaoContext() != null)
            NaoServiceManager.getService().getNaoContext().getSensorsManager().getBleSensor().setAdvancedControlEnabled(enable);
    }

    /**
     * A null or empty id, or enable set to false, clears the static identifier and returns false.
     * Otherwise the id is stored statically and also set as the instance ID when a NaoContext is
     * live. True is returned only in that case, so false can also mean the id was stored only in
     * the static field.
     */
    public static boolean setIdentifier(Context context, String id, Boolean enable) throws NAOException {
        if(id == null || id.isEmpty() || !enable){
            NaoContext.identifier = "";
            return false;
        }

        NaoContext.identifier = id;
        if(NaoServiceManager.getService() != null && NaoServiceManager.getService().getNaoContext() != null) {
            getNaoContextOrThrow().naoServiceManager.setInstanceID(id);
            return true;
        }
        return false;
    }

    public static void setProxy(String proxyUrl,int port, String user, String pass) {
        NaoContext.proxy = new NaoContext.ProxySettings(proxyUrl,port,user,pass);
        if(NaoServiceManager.getService() != null && NaoServiceManager.getService().getNaoContext() != null) {
            NaoServiceManager.getService().getNaoContext().setProxy(proxyUrl, port, user, pass);
        }
    }

    public static void setRemoteCommandEnabled(boolean enable){
        NaoContext.remoteCommandEnabled = enable;
        if (NaoServiceManager.getService() != null && NaoServiceManager.getService().getNaoContext() != null)
            NaoServiceManager.getService().getNaoContext().setRemoteCommandEnabled(enable);
    }

    public static void setRootURL(String rootURL) {
        NaoContext.rootURL = rootURL;
        if (NaoServiceManager.getService() != null && NaoServiceManager.getService().getNaoContext() != null)
            NaoServiceManager.getService().getNaoContext().setRootURL(rootURL);
    }

    
    /**
     * The sensor name must match a TSENSORTYPE constant exactly; otherwise valueOf throws
     * IllegalArgumentException.
     */
    public static void setSensorBypass(String sensor, boolean bypass) throws NAOException {
        getNaoContextOrThrow().naoServiceManager.setSensorBypass(TSENSORTYPE.valueOf(sensor), bypass);
    }

    
    public static void startLoggingMeasurements() throws NAOException {
        getNaoContextOrThrow().naoServiceManager.getMeasureLogger().startLoggingMeasurements("", true);
    }

    
    public static void stopLoggingMeasurements() throws NAOException {
        getNaoContextOrThrow().naoServiceManager.getMeasureLogger().stopLoggingMeasurements();
    }

    
    /**
     * A null description is sent as an empty string.
     */
    public static void uploadNAOLogInfo(String description) throws NAOException {
        if (description == null)
            description = new String("");
        getNaoContextOrThrow().naoServiceManager.uploadNAOLogInfo(description);
    }

    /**
     * Requires the API key that NAOServiceHandle stores under [naosdk]logs_app_key on start or
     * sync; without it, the callback fails at once. With a live NaoContext the upload runs
     * directly. Otherwise the service is started and a LogUploadTask thread performs the upload,
     * and a missing service name is reported through the callback.
     */
    public static void uploadNAOLogInfo(Context context, String naofileTemp, String description, ICallback callback) {
        if (PrefHelper.getSecure(context.getApplicationContext(), "[naosdk]logs_app_key", null) == null) {
            callback.onFailure("NaoContext instance is not initialized");
            return;
        }

        if (description == null)
            description = new String("");
        if (NaoServiceManager.getService() != null && NaoServiceManager.getService().getNaoContext() != null) {
            NaoServiceManager.getService().getNaoContext().naoServiceManager.uploadNAOLogDirectory(naofileTemp, description, callback);
        } else {
            try {
                // in the case where no naocontext instance exist, we must first create one (create and start service)
                startServiceIfNeeded(context);
                Thread t = new Thread(new LogUploadTask(naofileTemp, description, callback));
                t.start();

            } catch (NAOException e) {
                callback.onFailure("UploadNAOLogInfo failed: cannot create NaoContext instance");
                e.printStackTrace();
            }

        }
    }

    /**
     * Maps X to longitude, Y to latitude and Z to altitude under the provider name NAOSDK. The
     * elapsed-realtime stamp is taken at conversion time, not from the fix.
     */
    private static Location toAndroidLocation(LocationFix remoteLocation) {

        Location location = new Location("NAOSDK");
        location.setTime(remoteLocation.getTime());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());

        location.setLongitude(remoteLocation.getX());
        location.setLatitude(remoteLocation.getY());
        location.setAltitude(remoteLocation.getZ());

        // Vertical accuracy encodes the kind of fix: 0 for indoor, -500 for on-graph, -1000
        // otherwise. In the last case the altitude is also removed.
        float verticalAccuracy;
        if (remoteLocation.getIsIndoor()) {
            verticalAccuracy = 0;
        } else if (remoteLocation.getIsOnGraph()) {
            verticalAccuracy = -500;
        }
        else {
            verticalAccuracy = -1000;
            location.removeAltitude();
        }

        // Non-positive accuracy leaves the Location without one. Values above 1000 are reduced by
        // 1000, so 1012.5 becomes 12.5 while 800 stays 800.
        double accuracy = remoteLocation.getHrzAccuracy();
        if (accuracy > 0f) {
            if (accuracy > 1000)
                accuracy -= 1000;

            location.setAccuracy((float) accuracy);
        }

        // Headings are folded into 0 to 360: -90 becomes 270, -450 becomes 270 and 450 becomes 90.
        // Values of 720 or more, or below -720, leave the bearing unset.
        float fixedHeading = (float)remoteLocation.getHeading();
        if (fixedHeading >= 0 && fixedHeading < 360) {
            location.setBearing(fixedHeading);
        } else if (fixedHeading < 0 && fixedHeading >= -360) {
            location.setBearing(360 + fixedHeading);
        } else if (fixedHeading < -360 && fixedHeading >= -720) {
            location.setBearing(720 + fixedHeading);
        } else if (fixedHeading < 720 && fixedHeading >= 360) {
            location.setBearing(fixedHeading - 360);
        }

        Bundle bundle = new Bundle();
        // This extra holds the unfolded heading, not the bearing set above.
        bundle.putFloat("heading_accuracy", fixedHeading);
        location.setExtras(bundle);

        // setVerticalAccuracyMeters exists only from API level 26, so older devices get the value
        // only through the vertical_accuracy extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            location.setVerticalAccuracyMeters(verticalAccuracy);
        }

        // The same bundle is extended and set again, so the extras also carry the vertical
        // accuracy and the current site code.
        bundle.putFloat("vertical_accuracy", verticalAccuracy);
        bundle.putString("site_code",getCurrentSiteId());
        location.setExtras(bundle);

        return location;
    }


    public static final String[] BASIC_PERMISSIONS = {
        Manifest.permission.ACCESS_FINE_LOCATION,
    };

    /**
     * Passes the flag to Log.setLogDebugLines; NAOServiceHandle's start and stop write through
     * Log.logDebugLine.
     */
    public static void useAdvancedDiagnostic(boolean enable) {
        Log.setLogDebugLines(enable);
    }
}
