/*
 * Runs background beacon coverage detection as an Android service. Each start command records the
 * intent action, defaulting to "action_check_enter", and lazily builds a coverage client callback,
 * a main-looper handler and a single-thread executor. It then registers the client with the SDK
 * service manager through startCoverageHandle. Enter callbacks notify the wake-up notifier and
 * stop the service, unless the start was the exit check. Exit callbacks, or the polling thread of
 * checkExitCoverage, report the exit and stop it. The flags coverageServiceRunning and
 * enterEventTriggered and the field mCoverageClient are shared by the main thread, the executor
 * and worker threads.
 */
package com.telmeno.naosdk.controllers;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.helpers.UI.NotificationHelper;
import com.telmeno.models.BeaconScanListener;
import com.telmeno.models.BluetoothStateReceiver;
import com.telmeno.naosdk.api.INAOCoverageClient;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.NAOWakeUpNotifier;
import com.telmeno.naosdk.api.external.TPOWERMODE;
import com.telmeno.naosdk.managers.NaoServiceManager;
import com.telmeno.naosdk.managers.SensorRequestForwarder;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import resources.NotificationStrings;
import utils.ManifestChecker;

/**
 * Implements NAOSensorsListener so that the SensorRequestForwarder built in startCoverageHandle
 * can route sensor requests back to this service. Here those callbacks only log.
 */
public class AndroidCoverageService extends Service implements NAOSensorsListener {
    private String tag = getClass().getSimpleName();
    private Context appContext;
    /**
     * Action of the most recent start intent. It is compared with "action_check_exit" to decide
     * whether enter events and timeouts stop the service and whether exits are reported below
     * Android O.
     */
    private String lastAction;
    private Runnable timeoutRunnable;
    /**
     * Set when an enter was reported, or when an exit check starts. triggerExitCoverage reports
     * the beacon exit only while this is true and then clears it, so a second exit without a new
     * enter notifies nothing.
     */
    private boolean enterEventTriggered = false;
    /**
     * True once registerCoverageClient succeeded. It blocks a second registration, lets the
     * timeout act, and makes onDestroy unregister the client.
     */
    private boolean coverageServiceRunning = false;
    /**
     * Read from the intent only below Android O, with a default of 3600000 ms, which is one hour.
     */
    private int timeoutMillis;
    private BluetoothStateReceiver stateReceiver;
    private Notification notification;
    /**
     * Created on the first successful NaoContext check and reused by later registrations of the
     * same service instance.
     */
    private SensorRequestForwarder coverageListener;
    private INAOCoverageClient mCoverageClient;
    private Handler mHandler;

    /**
     * Schedules a single check on the main handler after timeoutMillis. It stops the service only
     * when the client is registered and neither enter coverage nor enter site has been reported.
     * With the default 3600000, a full hour with no entry leads to stopCurrentService.
     */
    private void startTimeOutCheck() {
        Log.writeToLog(tag, ">> startTimeOutCheck with timeout: " + timeoutMillis);
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (coverageServiceRunning && !hasTriggeredCoverage()) {
                    stopCurrentService();
                }
            }
        };

        // The new runnable overwrites timeoutRunnable, so stopTimeOutCheck can only cancel the
        // most recently scheduled check.
        mHandler.postDelayed(timeoutRunnable, timeoutMillis);
    }

    private void stopTimeOutCheck() {
        mHandler.removeCallbacks(timeoutRunnable);
    }

    /**
     * Queues the unregistration on the same single-thread executor as registration, so it runs
     * after any registration task already queued. The client and running flag are cleared only
     * when a NaoContext can be instantiated.
     */
    public void unregisterCoverageClient2() {
        if (mCoverageClient != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {

                    if (ManifestChecker.canInstantiateNaoContext()) {
                        Log.alwaysWarn(tag, ">> unregisterCoverageClient");
                        NaoServiceManager.getService().getNaoContext().naoServiceManager.unregisterCoverageClient(mCoverageClient);
                        mCoverageClient = null;
                        coverageServiceRunning = false;
                    } else Log.alwaysWarn(tag, "Can't instantiate NaoContext");
                }
            });

        } else
            Log.alwaysWarn(tag, "Cannot stop coverage client because not instantiated");
    }


    /**
     * The stop is posted to the main looper and runs 1000 ms later. It is not executed
     * synchronously on the caller's thread, which may be a worker or executor thread.
     */
    public void stopCurrentService() {
        Log.restricted(tag, " >> stopCurrentService");
        // stop after a short delay
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopSelf();
            }
        }, 1000);
    }

    /**
     * First tells every scan listener that is still alive that beacons changed. Then, only if an
     * enter was reported, it clears the flag and reports the beacon exit. It ends by scheduling a
     * stop in every case.
     */
    public void triggerExitCoverage(Context context) {
        Log.writeToLog(tag, "triggExitCoverageRegion >> onBeaconCoverageExit");
        if (BackgroundScanController.getListeners() != null) {
            for (WeakReference<BeaconScanListener> listener :
                BackgroundScanController.getListeners()) {
                // The weak references may already be cleared, so each referent is checked before
                // use.
                if (listener.get() != null) listener.get().onBeaconsChanged();
            }
        }

        NAOWakeUpNotifier listener = BackgroundScanController.getWakeUpNotifier(context);

        if (listener != null && enterEventTriggered) {
            enterEventTriggered = false;
            listener.onExitBeaconArea();
            // we should only notify the user if we could not detect any geofence
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                && !AndroidGeofencingService.isInsideOSGeofence(context))
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !BackgroundScanController.isInsideBeaconRegion(context))) {
                listener.onExitCoverage();
            }
        }
        stopCurrentService();
    }


    /**
     * waits while the device is outside the geofence/beacon region and coverage is still
     * triggered, otherwise triggers the exit and stops the service
     */
    private void checkExitCoverage() {
        Log.restricted(tag, "checkExitCoverage >> wait for exit site");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Marks an enter as triggered up front, so the exit found by this loop is reported
                // through onExitBeaconArea even though this service instance never saw an enter
                // callback.
                enterEventTriggered = true;
                // The loop runs only while the device is outside the geofence or beacon region.
                // Each round either sleeps 10 seconds while coverage or site entry is still
                // reported, or reports the exit and leaves.
                while ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                    && !AndroidGeofencingService.isInsideOSGeofence(appContext))
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !BackgroundScanController.isInsideBeaconRegion(appContext))) {
                    // coverage or site entry still active: check again later
                    if (hasTriggeredCoverage()) {
                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            // An interrupt is only printed, and the loop goes on to check again.
                            e.printStackTrace();
                        }
                    } else {
                        // trigger exit coverage and stop service
                        Log.restricted(tag, "checkExitCoverage >> onExitCoverage");
                        triggerExitCoverage(appContext);
                        stopCurrentService();
                        break;
                    }
                }

                // Evaluated after the loop ends, either because the region state became inside or
                // after a break. Being inside the region stops the service without reporting an
                // exit.
                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                    && AndroidGeofencingService.isInsideOSGeofence(appContext))
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && BackgroundScanController.isInsideBeaconRegion(appContext))) {
                    Log.writeToLog(tag, ">> isInsideOSGeofence now");
                    stopCurrentService();
                }
            }
        }).start();

    }


    /**
     * starts OS coverage if not already registered
     */
    private void startCoverageHandle() {

        // The SDK service class name comes from preferences. Without it, or while a client is
        // already registered, nothing is started.
        String naoServiceName = PrefHelper.get(getApplicationContext(),
            "[naosdk]service_name", null);

        Log.restricted(tag, "startCoverageHandle >> " + naoServiceName
            + " - coverageServiceRunning: " + coverageServiceRunning);

        if (naoServiceName != null && !coverageServiceRunning) {
            try {
                // An unknown class name or any other failure here is caught below and only
                // printed.
                Class<?> naoService = Class.forName(naoServiceName);
                if (NaoServiceManager.getService() == null)
                    NaoServiceManager.startService(appContext, naoService);

                // The NaoContext check and listener creation run on a new thread. The registration
                // itself is then queued on the executor so it is serialized with unregistration.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (ManifestChecker.canInstantiateNaoContext()) {

                            if (coverageListener == null)
                                coverageListener = new SensorRequestForwarder(mHandler, AndroidCoverageService.this,
                                    new ContextWrapper(appContext));

                            // onDestroy may have shut the executor down while the check above waited.
                            if (!executor.isShutdown()) executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again inside the executor because two start commands
                                    // can each queue a registration before either one sets the
                                    // flag.
                                    if (coverageServiceRunning) return;
                                    // The boolean result of registerCoverageClient decides the
                                    // running flag. The power mode is set to LOW afterwards
                                    // whether or not registration returned true.
                                    if (NaoServiceManager.getService().getNaoContext()
                                        .naoServiceManager.registerCoverageClient(mCoverageClient,
                                        PrefHelper.getSecure(
                                            getApplicationContext(),
                                            "[naosdk]logs_app_key", null),
                                            coverageListener)) {
                                        coverageServiceRunning = true;
                                        // the timeout check only runs below Android O
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                            startTimeOutCheck();
                                        }
                                    }

                                    // set the power mode to LOW for the background coverage
                                    NaoServiceManager.getService().getNaoContext()
                                        .naoServiceManager.setCoverageClientPowerMode(
                                            TPOWERMODE.LOW, mCoverageClient);
                                }
                            });

                        }
                    }
                }).start();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static, so AndroidGeofencingService can call it. It returns true when the service manager
     * reports either an enter coverage or an enter site. Without a service or NaoContext it
     * returns false, which makes the timeout and exit-check loops treat coverage as ended.
     */
    public static boolean hasTriggeredCoverage() {
        NaoServiceManager service = NaoServiceManager.getService();

        if (service != null && NaoServiceManager.getService().getNaoContext() != null) {
            boolean hasTriggeredCoverage = NaoServiceManager.getService().getNaoContext()
                .naoServiceManager.hasTriggeredEnterCoverage()
                || NaoServiceManager.getService().getNaoContext().naoServiceManager.hasTriggeredEnterSite();
            Log.restricted("AndroidCoverageService_DB", ">> hasTriggeredEnterCoverage : " + hasTriggeredCoverage);
            return hasTriggeredCoverage;
        }

        return false;
    }

    /**
     * Created in onStartCommand and shut down in onDestroy. shutdown still runs tasks already
     * queued, such as the unregistration queued just before it.
     */
    private ExecutorService executor;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding returns no binder.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // From Android O the service goes to the foreground with id 1000, but only when a wake-up
        // notifier exists. When the notifier's notification is null, a default notification built
        // from the application context is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NAOWakeUpNotifier listener = BackgroundScanController.getWakeUpNotifier(getApplicationContext());

            if (listener != null) {
                notification = listener.wakeUpNotification();
                Notification foregroundNotification = notification;
                if (foregroundNotification == null) {
                    // appContext is only set in onStartCommand
                    Context context = getApplicationContext();
                    foregroundNotification = NotificationHelper.createNotification(context,
                        context.getString(NotificationStrings.notificationText),
                        context.getString(NotificationStrings.notificationText),
                        android.R.drawable.ic_dialog_info,
                        NotificationHelper.createNotificationChannel(context),
                        false, false, false, null, null);
                }
                startForeground(1000, foregroundNotification);
            }
        }

    }

    @Override
    public void onDestroy() {
        Log.restricted(tag, "onDestroy >> coverageServiceRunning: " + coverageServiceRunning);
        // The timeout check is only scheduled below Android O, so only then is it removed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            stopTimeOutCheck();
        }

        // The unregistration is queued before the executor shuts down, so it still runs.
        if (coverageServiceRunning) unregisterCoverageClient2();
        if (executor != null) executor.shutdown();

        // The receiver is registered only from Android O onward, in onStartCommand, so it is
        // unregistered only if it was set.
        if (stateReceiver != null) this.unregisterReceiver(stateReceiver);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // appContext is refreshed from the base context on every start command and used by all
        // later callbacks and threads.
        appContext = getBaseContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && stateReceiver == null) {
            try {
                stateReceiver = new BluetoothStateReceiver();
                // Listens for Bluetooth adapter state changes. Any failure to register is logged
                // and the service continues without the receiver.
                registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), Context.RECEIVER_EXPORTED);
            } catch (Exception e) {
                Log.alwaysWarn(tag, e.getMessage());
            }
        }

        if (executor == null) executor = Executors.newSingleThreadExecutor();

        if (mCoverageClient == null) {
            // Built once per service instance and kept across start commands, so the same client
            // object is registered and unregistered.
            mCoverageClient = new INAOCoverageClient() {

                @Override
                public void onBeaconCoverageEnter(String mac) {
                    // Scan listeners always hear that a scan started. The wake-up notifier gets
                    // the enter event and the service stops only when the current start is not the
                    // exit check.
                    Log.restricted(tag, ">> onBeaconCoverageEnter: " + mac);

                    if (BackgroundScanController.getListeners() != null) {
                        for (WeakReference<BeaconScanListener> listener :
                            BackgroundScanController.getListeners()) {
                            if (listener.get() != null) listener.get().onScanStarted();
                        }
                    }

                    NAOWakeUpNotifier listener = BackgroundScanController.getWakeUpNotifier(appContext);

                    if (listener != null && lastAction != "action_check_exit") {
                        enterEventTriggered = true;
                        listener.onEnterBeaconArea();
                    }

                    if (lastAction != "action_check_exit") {
                        stopCurrentService();
                    }
                }

                @Override
                public void onBeaconCoverageExit() {
                    Log.restricted(tag, ">> onBeaconCoverageExit");
                    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                        && lastAction == "action_check_exit")
                        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
                        triggerExitCoverage(appContext);
                    }
                }

                @Override
                public void onError(NAOERRORCODE error, String message) {
                    Log.alwaysError(tag, "Error: " + error + " " + message);
                }

                @Override
                public void setEnterEventTimeout(int milliseconds) {
                    Log.restricted(tag, ">> setEnterEventTimeout");
                    if (lastAction != "action_check_exit") stopCurrentService();
                }
            };
        }

        // Bound to the main looper, so timeout checks and delayed stops run on the main thread.
        if (mHandler == null) mHandler = new Handler(appContext.getApplicationContext().getMainLooper());

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Without the "extra_timeout" extra, the timeout falls back to 3600000 ms.
            timeoutMillis = intent.getIntExtra(
                    "extra_timeout", 3600000);
        }

        // A start intent without an action is treated as an enter check.
        lastAction = intent.getAction() != null ? intent.getAction() : "action_check_enter";
        Log.restricted(tag, ">> mLastAction: " + lastAction);

        // Registration is started before the exit-check thread, which then polls the coverage
        // state that the registered client produces.
        startCoverageHandle();

        if (lastAction == "action_check_exit") checkExitCoverage();


        // Not restarted by the system after its process is killed; only a new start command runs
        // it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.restricted(tag, ">> onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    //<editor-fold desc="NAOSensorsListener">
    @Override
    public void requiresBLEOn() {
        // Sensor requests from the forwarder are only logged, here and in the following callbacks;
        // this service asks nothing of the user.
        Log.restricted(tag, "Require BLE");
    }

    @Override
    public void requiresLocationOn() {
        Log.restricted(tag, "Require location");
    }

    @Override
    public void requiresWifiOn() {
        Log.restricted(tag, "Require Wifi");
    }

    @Override
    public void requiresCompassCalibration() {
        Log.restricted(tag, "Require compas");
    }

    @Override
    public void onBleError(int code) {
        Log.restricted(tag, "onBleError");
    }
    //</editor-fold>

}
