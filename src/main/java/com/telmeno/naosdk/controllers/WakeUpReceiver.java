/*
 * Handles broadcasts for beacon-based wake-up. The "beacon_check_lost" action runs checkLost,
 * which expires beacons, keeps a periodic exit check scheduled while the device is inside a beacon
 * region, and handles an exit when one is due. When a background scan receiver is configured,
 * other intents carrying BLE scan batches are parsed for iBeacon UUIDs, forwarded to weakly held
 * listeners, and fed to RegionTriggerController to decide enter or exit. Enter and exit start an
 * SDK coverage client through checkWakeUpStatus; its callbacks notify the app's NAOWakeUpNotifier
 * and then stop the client. The tracker, scheduler, region controller and executor are static and
 * shared, while coverage state belongs to each receiver instance.
 */
package com.telmeno.naosdk.controllers;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.models.BeaconAreaStateStore;
import com.telmeno.models.BeaconScanListener;
import com.telmeno.models.CheckExitScheduler;
import com.telmeno.models.RegionTriggerController;
import com.telmeno.naosdk.api.INAOCoverageClient;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.NAOWakeUpNotifier;
import com.telmeno.naosdk.api.external.TPOWERMODE;
import com.telmeno.naosdk.managers.NaoServiceManager;
import com.telmeno.naosdk.managers.SensorRequestForwarder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import utils.ManifestChecker;

public class WakeUpReceiver extends BroadcastReceiver implements NAOSensorsListener {

    /**
     * Set to "" before a coverage check started on enter and to "action_check_enter" on exit; the
     * coverage callbacks and checkWakeUpStatus compare it with "action_check_exit".
     */
    private String lastAction;
    /**
     * Context of the latest onReceive; handlers, coverage callbacks and background threads read it
     * after onReceive returns.
     */
    private Context mContext;

    public WakeUpReceiver() {

    }

    private final String logTag = this.getClass().getName();
    /**
     * One worker thread shared by all instances, so register and unregister calls to the SDK
     * service run one at a time in submission order.
     */
    private static ExecutorService executor;
    private SensorRequestForwarder coverageCallback;
    /**
     * True only after registerCoverageClient succeeded; it keeps startCoverageHandle from
     * registering twice and tells stopCurrentService there is something to unregister.
     */
    private boolean coverageServiceRunning = false;
    private Handler handler;
    private Runnable timeoutRunnable;
    /**
     * While true, handleEnterMonitoringRegion starts no further coverage check;
     * triggExitCoverageRegion clears it on exit.
     */
    private boolean inCoverage = false;
    private INAOCoverageClient coverageClient;
    //variables to check beacon and enter/exit
    private static RegionTriggerController beaconExitTracker;
    private static CheckExitScheduler exitJobScheduler;
    private static BackgroundScanController regionManager;

    public void checkLost(Context context) {
        Log.restricted(logTag, "checkLost >> inside: " + BackgroundScanController.isInsideBeaconRegion(context));
        final Context appContext = context.getApplicationContext();
        if (beaconExitTracker == null) {
            beaconExitTracker = new RegionTriggerController(new BeaconAreaStateStore(appContext));
        }
        if (exitJobScheduler == null) {
            exitJobScheduler = CheckExitScheduler.getInstance(appContext);
        }
        // Expires stale beacons first, so shouldTriggerExit below decides on current state.
        beaconExitTracker.markExpiredBeacons();

        if (regionManager == null) {
            regionManager = new BackgroundScanController(appContext);
        }

        // With no wake-up targets, background scanning is torn down and the exit scheduler is left
        // as it is.
        if (!regionManager.hasWakeUpTargets()) {
            Log.restricted(logTag, "checkLost >> hasListeners: " + !regionManager.hasWakeUpTargets());
            regionManager.removeWakeUpListener(null, true);
            return;
        }

        if (beaconExitTracker.shouldTriggerExit()) {
            Log.restricted(logTag, "checkLost >> shouldTriggExitMonitoringRegion - isInsideMonitoringRegion: " + BackgroundScanController.isInsideBeaconRegion(appContext));
            // The exit is handled only if the region is still marked inside and the API level is
            // above 30; either way the method then falls through to stop the scheduler.
            if (BackgroundScanController.isInsideBeaconRegion(appContext) && Build.VERSION.SDK_INT > 30) {
                handleExitMonitoringRegion(appContext);
            }
        } else if (BackgroundScanController.isInsideBeaconRegion(appContext)) {
            Log.restricted(logTag, "checkLost >> going to startSchedulingCheckExitJob");
            // The seen count becomes the exit-check period in seconds: 3 sets a 3 s period, while
            // -1 keeps the scheduler's current period.
            int periodSeconds = beaconExitTracker.getSeenCount();
            if (periodSeconds > -1) {
                exitJobScheduler.setPeriodSeconds(periodSeconds);
            }
            // Still inside with no exit due, so the periodic check keeps running and
            // stopScheduling below is skipped.
            exitJobScheduler.startScheduling();
            return;
        }
        exitJobScheduler.stopScheduling();
    }

    /**
     * The sensor callbacks below only log; this receiver is handed to SensorRequestForwarder as
     * its listener.
     */
    @Override
    public void onBleError(int error) {
        Log.restricted(logTag, "onBleError "+error);

    }

    @Override
    public void requiresWifiOn() {
        Log.restricted(logTag, "Require Wifi");
    }

    @Override
    public void requiresBLEOn() {
        Log.restricted(logTag, "Require BLE");
    }

    @Override
    public void requiresLocationOn() {
        Log.restricted(logTag, "Require location");
    }

    @Override
    public void requiresCompassCalibration() {
        Log.restricted(logTag, "Require compas");
    }

    static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Parse the iBeacon proximity UUID from a raw scan record
     */
    public String parseIBeaconUuid(byte[] manufacturerData) {
        // Null input yields null, as does a record in which no offset matches.
        if (manufacturerData == null) {
            return null;
        }
        // Each try needs startByte + 24 bytes; with startByte 2 a 26-byte record is required, the
        // markers sit at indices 4 and 5, the UUID at 6 to 21 and four more bytes at 22 to 25.
        for (int startByte = 2; startByte <= 5; startByte++) {
            // Larger offsets need even more bytes, so a too-short record ends the search rather
            // than trying the next offset.
            if (manufacturerData.length < startByte + 24) {
                break;
            }
            // Masking with 0xff compares the signed Java bytes as unsigned values.
            if (((int) manufacturerData[startByte + 2] & 0xff) == 0x02 &&
                    ((int) manufacturerData[startByte + 3] & 0xff) == 0x15) {
                byte[] uuidBytes = new byte[16];
                System.arraycopy(manufacturerData, startByte + 4, uuidBytes, 0, 16);
                String hexString = bytesToHex(uuidBytes);
                // Sixteen bytes give exactly 32 hex characters, so the result is the whole UUID,
                // uppercase and without dashes.
                String uuid = hexString.substring(0, 32);
                int majorHigh = manufacturerData[startByte + 20];
                int majorLow = manufacturerData[startByte + 21];
                int minorHigh = manufacturerData[startByte + 22];
                int minorLow = manufacturerData[startByte + 23];
                return uuid;
            }
        }
        return null;
    }

    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // The mask gives 0 to 255; the high nibble and then the low nibble pick characters, so
            // byte 0xA7 yields "A7".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    private String extractBeaconId(ScanResult result) {
        if (result == null || result.getScanRecord() == null) {
            return null;
        }
        return parseIBeaconUuid(result.getScanRecord().getBytes());
    }

    // Handles exit-check alarms and background BLE scan results.
    @Override
    public void onReceive(Context context, Intent intent) {
        // Saved for the enter and exit handlers and the coverage callbacks that run after this
        // method returns.
        mContext = context;
        if (beaconExitTracker == null) {
            beaconExitTracker = new RegionTriggerController(new BeaconAreaStateStore(context));
        }
        if (exitJobScheduler == null) {
            exitJobScheduler = CheckExitScheduler.getInstance(context);
        }
        final String action = intent.getAction();
        // A null action would throw here, so every intent sent to this receiver must carry one.
        if (action.equals("beacon_check_lost")) {
            checkLost(context);
            return;
        }

        // Scan batches are ignored unless a non-empty background scan receiver preference is
        // stored.
        String bgScanReceiver = PrefHelper.get(context, "background_scan_receiver", null);
        if (bgScanReceiver == null || bgScanReceiver.isEmpty()) {
            return;
        }

        // A missing extra reads as -1 and, like any other callback type, drops the intent.
        int callbackType = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, -1);
        if (callbackType != ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {
            return;
        }
        ArrayList<ScanResult> scanResults = intent.getParcelableArrayListExtra(
                BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
        for (ScanResult result : scanResults) {
            final String idMac = extractBeaconId(result);
            if (idMac == null) {
                continue;
            }
            // Every result with a parsed UUID reaches the weakly held listeners before the enter
            // or exit decision; cleared references are skipped.
            if (BackgroundScanController.getListeners() != null) {
                for (WeakReference<BeaconScanListener> listener : BackgroundScanController.getListeners()) {
                    if (listener.get() != null) listener.get().onScanResult2(result);
                }
            }
            // An enter reported by registerBeaconEnter takes precedence; otherwise && skips
            // shouldTriggerExit when markExpiredBeacons returns false.
            if (beaconExitTracker.registerBeaconEnter(idMac, System.currentTimeMillis())) {
                handleEnterMonitoringRegion();
            } else if (beaconExitTracker.markExpiredBeacons() &&
                    beaconExitTracker.shouldTriggerExit()) {
                handleExitMonitoringRegion(mContext);
            }
        }

    } // End of onReceive(...)

    private void handleEnterMonitoringRegion() {
        Log.writeToLog(logTag, "handleEnterMonitoringRegion >> isInside: " + BackgroundScanController.isInsideBeaconRegion(mContext));
        // Marked inside first, so later isInsideBeaconRegion checks in checkLost and
        // checkExitCoverage see the new state.
        BackgroundScanController.setInsideBeaconRegion(mContext, true);
        if (BackgroundScanController.getListeners() != null) {
            for (WeakReference<BeaconScanListener> listener : BackgroundScanController.getListeners()) {
                if (listener.get() != null) listener.get().onScanStopped();
            }
        } else {
            // With no listener list, a fresh controller decides whether any wake-up target
            // remains; if none does, scanning is torn down and neither coverage nor exit checks
            // start.
            BackgroundScanController manager = new BackgroundScanController(mContext);
            if (!manager.hasWakeUpTargets()) {
                manager.removeWakeUpListener(null, true);
                return;
            }
        }
        // Coverage starts only if none is running for this stay; lastAction "" keeps
        // checkWakeUpStatus from running checkExitCoverage.
        if (!inCoverage && BackgroundScanController.getWakeUpNotifier(mContext) != null) {
            Log.restricted(logTag, "handleEnterMonitoringRegion >> startAndroidCoverageService");
            lastAction = "";
            checkWakeUpStatus();
        }
        Log.restricted(logTag, "handleEnterMonitoringRegion >> getExitPeriodJob(): " + beaconExitTracker.getSeenCount());
        // Exit checks start with the same period rule that checkLost uses.
        int periodSeconds = beaconExitTracker.getSeenCount();
        if (periodSeconds > -1) {
            exitJobScheduler.setPeriodSeconds(periodSeconds);
        }
        exitJobScheduler.startScheduling();
    }

    // Extra function to verify and handle exit monitoring region
    public void handleExitMonitoringRegion(Context context) {
        Log.writeToLog(logTag, ">> handleExitMonitoringregion");
        // Cleared first, so triggExitCoverageRegion, reached later through the coverage callbacks,
        // sees the device as outside.
        BackgroundScanController.setInsideBeaconRegion(context, false);
        Log.restricted("WakeUpReceiver", "handleExitMonitoringRegion >> notifier: " + (BackgroundScanController.getWakeUpNotifier(context) != null) + ", listeners: " + (BackgroundScanController.getListeners() != null ? BackgroundScanController.getListeners().size() : 0));
        if (BackgroundScanController.getWakeUpNotifier(context) != null) {
            // A coverage check starts so the SDK can report the exit; "action_check_enter" keeps
            // checkExitCoverage from running.
            lastAction = "action_check_enter";
            Log.restricted(logTag, ">> mLastAction: " + lastAction);
            checkWakeUpStatus();
        }
        // Listeners learn of the exit through onScanError, after the coverage check has been
        // started.
        if (BackgroundScanController.getListeners() != null && BackgroundScanController.getListeners().size() > 0) {
            for (WeakReference<BeaconScanListener> listener : BackgroundScanController.getListeners()) {
                if (listener.get() != null) listener.get().onScanError();
            }
        }
    }

    private void checkWakeUpStatus() { // check enter coverage via sdk's methods
        Log.restricted(logTag, "checkWakeUpStatus");
        // Created lazily; the executor lives for the process, and the client lives until
        // stopCoverageService nulls it.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        if (coverageClient == null) {
            coverageClient = new INAOCoverageClient() {
                @Override
                public void onBeaconCoverageEnter(String beaconId) {
                    Log.restricted(logTag, ">> onBeaconCoverageEnter: " + beaconId);
                    if (BackgroundScanController.getListeners() != null) {
                        for (WeakReference<BeaconScanListener> listener : BackgroundScanController.getListeners()) {
                            if (listener.get() != null) listener.get().onScanStarted();
                        }
                    }
                    NAOWakeUpNotifier wakeUpNotifier = BackgroundScanController.getWakeUpNotifier(mContext);
                    // An enter notifies the app and then stops the coverage service, so one
                    // registration serves one enter event.
                    if (wakeUpNotifier != null && lastAction != "action_check_exit") { // notify enter coverage
                        inCoverage = true;
                        wakeUpNotifier.onEnterBeaconArea();
                    }
                    if (lastAction != "action_check_exit") {
                        stopCurrentService();
                    }
                }

                // The timeout value is not used; the event only stops the coverage service, under
                // the same lastAction condition as an enter.
                @Override
                public void setEnterEventTimeout(int secondsTimeout) {
                    Log.restricted(logTag, ">> setEnterEventTimeout");
                    if (lastAction != "action_check_exit") {
                        stopCurrentService();
                    }
                }

                @Override
                public void onBeaconCoverageExit() {
                    Log.restricted(logTag, ">> onBeaconCoverageExit");
                    // On API 26 and above every coverage exit is reported; below 26, only when
                    // lastAction is "action_check_exit".
                    if ((Build.VERSION.SDK_INT < 26 && lastAction == "action_check_exit") || Build.VERSION.SDK_INT >= 26) {
                        triggExitCoverageRegion(mContext);
                    }
                }

                @Override
                public void onError(NAOERRORCODE error, String message) {
                    Log.alwaysError(logTag, "Error: " + error + " " + message);

                }
            };
        }
        // The handler must exist before startCoverageHandle, whose thread passes it to
        // SensorRequestForwarder.
        if (handler == null) {
            handler = new Handler(mContext.getMainLooper());
        }
        startCoverageHandle();
        // Objects.equals also tolerates lastAction still being null before any enter or exit set
        // it.
        if (Objects.equals(lastAction, "action_check_exit")) {
            checkExitCoverage(); // wait until the device leaves coverage
        }
    }

    private void startCoverageHandle() {
        // The service class name comes from a preference; with none stored, or a registration
        // already made, nothing starts.
        String serviceName = PrefHelper.get(mContext, "[naosdk]service_name", null);
        Log.restricted(logTag, "startCoverageHandle >> " + serviceName + " - coverageServiceRunning: " + coverageServiceRunning);
        if ((serviceName != null) && (coverageServiceRunning == false)) {
            try {
                // An unknown class name throws and is caught below, leaving coverage off.
                Class clazz = Class.forName(serviceName);
                if (NaoServiceManager.getService() == null) {
                    NaoServiceManager.startService(mContext, clazz);
                }

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Registration is queued on the shared executor, so it stays ordered with
                        // unregister calls.
                        if (ManifestChecker.canInstantiateNaoContext()) {
                            // Built once per receiver instance, with the main-looper handler and
                            // this receiver as the sensors listener.
                            if (coverageCallback == null) {
                                coverageCallback = new SensorRequestForwarder(handler, WakeUpReceiver.this, new ContextWrapper(mContext));
                            }
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // The running flag is set only on successful registration,
                                    // while low power mode is applied either way.
                                    if (NaoServiceManager.getService().getNaoContext().naoServiceManager.registerCoverageClient(coverageClient, PrefHelper.getSecure(mContext, "[naosdk]logs_app_key", null), coverageCallback)) {
                                        coverageServiceRunning = true;
                                    }
                                    NaoServiceManager.getService().getNaoContext().naoServiceManager.setCoverageClientPowerMode(TPOWERMODE.LOW, coverageClient);
                                }
                            });
                        }
                    }
                });
                thread.start();
            } catch (Exception e) {
                // Failures are only printed, so coverageServiceRunning stays false and a later
                // call may try again.
                e.printStackTrace();
            }
        }
    }

    private void checkExitCoverage() { // check every 10s whether the device is still out of coverage
        Log.restricted(logTag, "checkExitCoverage >> wait for exit site");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Setting inCoverage first keeps handleEnterMonitoringRegion from starting another
                // check while this loop waits.
                inCoverage = true;
                for (; ; ) {
                    // Below API 26 the loop ends once the device is inside the OS geofence; from
                    // 26 on, once it is inside the beacon region.
                    if (((Build.VERSION.SDK_INT >= 26) || (AndroidGeofencingService.isInsideOSGeofence(mContext))) && (Build.VERSION.SDK_INT < 26 || BackgroundScanController.isInsideBeaconRegion(mContext))) {
                        break;
                    } else if (AndroidCoverageService.hasTriggeredCoverage()) {
                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.restricted(logTag, "checkExitCoverage >> onExitCoverage");
                        // Neither inside nor covered: the exit is reported and the coverage client
                        // is stopped.
                        triggExitCoverageRegion(mContext);
                        stopCurrentService();
                        break;
                    }
                }
                // The same per-version inside test, so a loop that ended because the device is
                // inside also stops the coverage service.
                if ((Build.VERSION.SDK_INT < 26 && AndroidGeofencingService.isInsideOSGeofence(mContext)) ||
                    (Build.VERSION.SDK_INT >= 26 && BackgroundScanController.isInsideBeaconRegion(mContext))) {
                    Log.writeToLog(logTag, ">> isInsideOSGeofence now");
                    stopCurrentService();
                }
            }
        });
        thread.start();
    }

    // To stop the SDK coverage client
    public void stopCoverageService() {
        Log.restricted(logTag, "stopCoverageService >> coverageServiceRunning: " + coverageServiceRunning);
        // A non-null client means checkWakeUpStatus ran, and that also created the executor used
        // here.
        if (coverageClient != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (ManifestChecker.canInstantiateNaoContext()) {
                        // Runs after any pending registration on the same executor; nulling the
                        // client makes the next checkWakeUpStatus build a new one.
                        NaoServiceManager.getService().getNaoContext().naoServiceManager.unregisterCoverageClient(coverageClient);
                        coverageClient = null;
                        coverageServiceRunning = false;
                    } else {
                        Log.alwaysWarn(logTag, "Can't instantiate NaoContext");
                    }
                }
            });
        } else {
            Log.alwaysWarn(logTag, "Cannot stop coverage client because not instantiated");
        }
    }

    // To stop all current service launched by receiver
    public void stopCurrentService() {
        Log.restricted(logTag, " >> stopCurrentService");
        // Below API 26 a pending timeout callback is removed; coverage is unregistered only if
        // registration had succeeded.
        if (Build.VERSION.SDK_INT < 26) {
            stopTimeOutCheck();
        }
        if (coverageServiceRunning) {
            stopCoverageService();
        }
    }

    // Extra function to verify and handle exit coverage region via Android Callbacks or the SDK service via onExitCoverage callback
    public void triggExitCoverageRegion(Context context) {
        Log.writeToLog(logTag, "triggExitCoverageRegion >> onBeaconCoverageExit");
        // Listeners hear onBeaconsChanged; the notifier always gets onExitBeaconArea, and
        // onExitCoverage only when the device is outside the OS geofence (below API 26) or the
        // beacon region (26 and above).
        if (BackgroundScanController.getListeners() != null) {
            for (WeakReference<BeaconScanListener> listener : BackgroundScanController.getListeners()) {
                if (listener.get() != null) listener.get().onBeaconsChanged();
            }
        }
        NAOWakeUpNotifier wakeUpNotifier = BackgroundScanController.getWakeUpNotifier(context);
        if (wakeUpNotifier != null) {
            inCoverage = false;
            wakeUpNotifier.onExitBeaconArea();
            // Verify if it is inside a OS geofence or beacon monitoring region
            if (((Build.VERSION.SDK_INT < 26) && (!AndroidGeofencingService.isInsideOSGeofence(context))) || (Build.VERSION.SDK_INT >= 26 && !BackgroundScanController.isInsideBeaconRegion(context))) {
                wakeUpNotifier.onExitCoverage();
            }
        }
        // Runs even without a notifier, so the coverage client is stopped on every exit.
        stopCurrentService();
    }

    private void stopTimeOutCheck() {
        Log.restricted(logTag, "stopTimeOutCheck");
        // Relies on checkWakeUpStatus having created the handler.
        handler.removeCallbacks(timeoutRunnable);
    }
}
