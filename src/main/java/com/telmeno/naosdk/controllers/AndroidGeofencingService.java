/*
 * Handles OS geofence transitions as a short-lived Android service. onStartCommand reads the
 * "event" and "geofences" extras and dispatches to enter or exit handling, each of which ends with
 * stopSelf. The "inside_geofence_area" preference is the shared state: enter sets it if unset,
 * exit clears it if set, and isInsideOSGeofence exposes it to AndroidCoverageService. Below
 * Android O, an entry starts the coverage service with a per-site timeout, and an exit either asks
 * it to check the exit or stops it. Exits from the "sites_metacircle" and "pdbs_metacircle"
 * geofences instead request a fresh OS location on a worker thread and forward it to the matching
 * managers.
 */
package com.telmeno.naosdk.controllers;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.helpers.UI.NotificationHelper;
import com.telmeno.naosdk.api.IOSLocationRequestListener;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.external.NAOWakeUpNotifier;
import com.telmeno.naosdk.managers.NaoServiceManager;

import java.util.ArrayList;
import java.util.Arrays;

import resources.NotificationStrings;
import utils.ManifestChecker;

/**
 * A new instance handles each transition that starts it and stops itself once handling is done.
 */
public class AndroidGeofencingService extends Service {
    private final String tag = getClass().getSimpleName();

    /**
     * Kept from onCreate. It is null when there is no wake-up notifier or the notifier supplied
     * none.
     */
    private Notification wakeUpNotification;
    private Context appContext;

    /**
     * Starts the SDK service whose class name is stored in preferences. With no stored name
     * nothing happens, and an unknown class is only printed.
     */
    private void createNaoContext() {

        String naoServiceName = PrefHelper.get(getApplicationContext(),
                "[naosdk]service_name", null);

        Log.restricted(tag, " >> createNaoContext ");

        if (naoServiceName != null) {
            try {
                Class<?> naoService = Class.forName(naoServiceName);

                NaoServiceManager.startService(appContext, naoService);

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Expects at least one geofence id; only the first one is used as the site id. An enter while
     * the flag is already set does nothing but stop. The flag is set before the notifier lookup,
     * so it is set even when no notifier exists.
     */
    protected void handleEnterGeofences(ArrayList<String> geofences) {

        boolean isInsideOSGeofence = isInsideOSGeofence(appContext);
        Log.restricted(tag, " >> handleEnterGeofences" +
                ", geofences: " + geofences +
                " isInsideOSGeofence: " + isInsideOSGeofence);
        if (!isInsideOSGeofence) {
            PrefHelper.put(appContext, "inside_geofence_area", true);

            NAOWakeUpNotifier listener = BackgroundScanController.getWakeUpNotifier(appContext);

            if (listener != null) {

                String siteID = geofences.get(0);

                listener.onEnterGPSArea();

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    AndroidGeofencingManager manager = new AndroidGeofencingManager(appContext);

                    int timeout = manager.getGeofenceTimeout(siteID);
                    Log.restricted(tag, "handleEnterGeofences >> startAndroidCoverageService -> location timeout: " +
                            (timeout != -1 ? timeout : 3600000));

                    // A timeout of -1 from getGeofenceTimeout is replaced by 3600000. For example,
                    // a site timeout of 600000 starts coverage with 600000, while -1 starts it
                    // with one hour.
                    BackgroundScanController.startAndroidCoverageService(getApplicationContext(),
                            false,
                            timeout == -1 ? 3600000 : timeout);
                }
            }
        }

        stopSelf();
    }

    /**
     * Meta-circle exits are handled first and removed from the list, which mutates the caller's
     * list. For example, ["sites_metacircle", "A"] refreshes the sites manager and then handles
     * "A" as a normal exit. A list holding only meta circles stops without touching the flag.
     */
    protected void handleExitGeofences(ArrayList<String> geofences) {

        boolean isInsideOSGeofence = isInsideOSGeofence(appContext);

        Log.writeToLog(tag, " >> handleExitGeofences" +
                ", geofences: " + geofences +
                " isInsideOSGeofence: " + isInsideOSGeofence);

        // The array is copied before the removals below, so the worker thread in
        // handleMetaCircleExit still sees both meta-circle ids.
        String[] session_geofences = geofences.toArray(new String[geofences.size()]);

        if (Arrays.asList(session_geofences).contains("sites_metacircle")
                || Arrays.asList(session_geofences).contains("pdbs_metacircle")) {

            handleMetaCircleExit(session_geofences);

            geofences.remove("sites_metacircle");
            geofences.remove("pdbs_metacircle");

            // return only if there is no other geofence to handle
            if (geofences.isEmpty()) {
                stopSelf();
                return;
            }
        }

        // Acts only while the flag is set, so a repeated exit is a no-op apart from stopping.
        if (isInsideOSGeofence) {
            PrefHelper.put(appContext, "inside_geofence_area", false);

            NAOWakeUpNotifier listener = BackgroundScanController.getWakeUpNotifier(appContext);

            if (listener != null) {
                listener.onExitGPSArea();

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    // Below Android O, coverage that is still reported hands the exit decision to
                    // the coverage service's exit check. Otherwise the coverage exit is reported
                    // at once and the coverage service is stopped.
                    if (AndroidCoverageService.hasTriggeredCoverage()) {
                        // coverage still triggered: let the coverage service check the exit
                        Log.restricted(tag, "handleExitGeofences >> " +
                                        "startAndroidCoverageService -> checkExit");

                        BackgroundScanController.startCoverage(getApplicationContext(), true);
                    } else {
                        listener.onExitCoverage();
                        BackgroundScanController.stopAndroidCoverageService(getApplicationContext());
                    }
                }
            }
        }

        stopSelf();
    }

    /**
     * The context is captured in a final local for the worker thread. The SDK service is started
     * first if none exists. The location answer goes to the geofencing manager for
     * "sites_metacircle", and to getPdbsManager() for "pdbs_metacircle" only when
     * "auto_pdbs_synchro", read with the stored app key, is true. Any exception is logged.
     */
    protected void handleMetaCircleExit(final String[] geofences) {
        final Context geofenceContext = appContext;
        if (NaoServiceManager.getService() == null) createNaoContext();

        new Thread(new Runnable() {
            @Override
            public void run() {
                OSLocationRequester locationRequester =
                        new OSLocationRequester(geofenceContext);

                locationRequester.requestLocation(new IOSLocationRequestListener() {
                    @Override
                    public void onLocationResponse(LocationFix locationFix, String errorMsg) {
                        try {
                            // Both managers are reached through the NaoContext, so nothing is
                            // forwarded when it cannot be instantiated.
                            if (ManifestChecker.canInstantiateNaoContext()) {

                                if (Arrays.asList(geofences).contains("sites_metacircle")) {
                                    Log.writeToLog(tag, "handleMetaCircleExit >> SITES_METACIRCLE_ID");
                                    NaoServiceManager.getService().getNaoContext()
                                            .naoServiceManager.getGeofencingOSManager()
                                            .onLocationResponse(locationFix,
                                                    PrefHelper.getSecure(geofenceContext,
                                                            "[naosdk]logs_app_key", null));
                                }

                                if (Arrays.asList(geofences).contains("pdbs_metacircle")) {
                                    if (PrefHelper.get(geofenceContext, "auto_pdbs_synchro",
                                            PrefHelper.getSecure(geofenceContext, "[naosdk]logs_app_key", null), false)) {

                                        Log.writeToLog(tag, "handleMetaCircleExit >> PDBS_METACIRCLE_ID");
                                        NaoServiceManager.getService().getNaoContext()
                                                .naoServiceManager.getPdbsManager()
                                                .onLocationResponse(locationFix,
                                                        PrefHelper.getSecure(geofenceContext,
                                                                "[naosdk]logs_app_key", null));
                                    }
                                }
                            } else {
                                Log.alwaysError(tag, "handleMetaCircleExit >> NAOERRORCODE.GENERIC_ERROR, " +
                                        "Can't instantiate NaoContext");
                            }
                        } catch (Exception e) {
                            Log.alwaysError(tag, "handleMetaCircleExit >> Exception :" + e);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound, so binding returns no binder.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();

        // From Android O this service always enters the foreground with id 1000. It uses a default
        // notification when there is no notifier or the notifier returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NAOWakeUpNotifier listener = BackgroundScanController.getWakeUpNotifier(getApplicationContext());

            if (listener != null) {
                wakeUpNotification = listener.wakeUpNotification();
            }

            Notification notification = wakeUpNotification;
            if (notification == null) {
                notification = NotificationHelper.createNotification(appContext,
                        appContext.getString(NotificationStrings.notificationText),
                        appContext.getString(NotificationStrings.notificationText),
                        android.R.drawable.ic_dialog_info,
                        NotificationHelper.createNotificationChannel(appContext),
                        false, false, false, null, null);
            }

            startForeground(1000, notification);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.restricted(tag, " >> onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without an "event" extra, or with an event other than "enter" or "exit" in any
        // letter case, is ignored, and then the service is not stopped here.
        if (intent.hasExtra("event")) {
            String event = intent.getStringExtra("event");

            if (event != null) {

                ArrayList<String> geofences = intent.getStringArrayListExtra("geofences");

                if (event.equalsIgnoreCase("enter")) {
                    handleEnterGeofences(geofences);
                } else if (event.equalsIgnoreCase("exit")) {
                    handleExitGeofences(geofences);
                }
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Reads the stored flag, which defaults to false when it was never written. It is read once
     * for the log and again for the result.
     */
    public static boolean isInsideOSGeofence(Context context) {
        Log.restricted("AndroidGeofencingService", ">> isInsideOSGeofence: " + PrefHelper.get(context, "inside_geofence_area", false));
        return PrefHelper.get(context, "inside_geofence_area", false);
    }
}
