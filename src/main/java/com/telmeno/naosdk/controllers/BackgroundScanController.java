/*
 * Runs background Bluetooth LE detection of beacons for wake-up. It starts a low-power scan that
 * delivers results by PendingIntent to a manifest receiver, filtered on UUIDs loaded from the
 * SDK's stored data, and pairs that scan with geofence registration and a coverage service. A
 * wake-up target is either a notifier class name kept in preferences, instantiated by reflection,
 * or a weakly held listener in a static list shared by every instance. Registering or adding a
 * listener leads to startUuidBackgroundScan, which builds filters and calls startBackgroundScan;
 * removing listeners or stopMonitoring leads to stopBackgroundScan once no target remains. Whether
 * a scan runs is judged only by whether its PendingIntent still exists, so creation, lookup and
 * cancel must build the same intent.
 */
package com.telmeno.naosdk.controllers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.models.BackgroundScanReceiver;
import com.telmeno.models.BeaconAreaStateStore;
import com.telmeno.models.BeaconScanListener;
import com.telmeno.models.BluetoothStateReceiver;
import com.telmeno.models.CheckExitScheduler;
import com.telmeno.models.RegionExitHandler;
import com.telmeno.models.RegionTriggerController;
import com.telmeno.naosdk.api.external.NAOWakeUpNotifier;
import com.telmeno.naosdk.api.external.NAOWakeUpRegistrationListener;
import com.telmeno.naosdk.api.external.TNAOWAKEUP_REGISTER_STATUS;
import com.telmeno.naosdk.managers.NaoContext;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import utils.ManifestChecker;
import utils.ServiceLauncher;

public class BackgroundScanController {

    /**
     * Static, so every controller instance sees the same listeners; entries are weak, and cleared
     * ones are pruned only when addWakeUpListener or removeWakeUpListener walks the list.
     */
    public static List<WeakReference<BeaconScanListener>> listeners = new ArrayList<>();
    public static BroadcastReceiver siteEventReceiver = new BluetoothStateReceiver();
    public static BroadcastReceiver backgroundScanReceiver = new BackgroundScanReceiver();
    public static BroadcastReceiver wakeUpReceiver = new WakeUpReceiver();
    private final String tag = getClass().getSimpleName();

    private Context context;
    /**
     * Collects short failure reasons (BLE off, permission missing, empty UUID list) by appending;
     * registerWakeUpListener resets it to empty before each registration.
     */
    private String statusLog = "";
    private RegionTriggerController beaconRegionMonitor;
    private BeaconAreaStateStore prefsStore;

    /**
     * Keeps the application context rather than the one passed in, so the stored context, the
     * preferences store and the region monitor built on it all use that longer-lived context.
     */
    public BackgroundScanController(Context context) {
        this.context = context.getApplicationContext();
        prefsStore = new BeaconAreaStateStore(this.context);
        beaconRegionMonitor = new RegionTriggerController(prefsStore);
    }

    /**
     * Builds the scan-result PendingIntent; isBackgroundScanRunning rebuilds an equal intent (same
     * component, action and request code 3) to look this one up, so these three values must stay
     * in step between the two methods.
     */
    private PendingIntent getBackgroundScanIntent2(boolean shareExport) {
        Intent intent;
        PendingIntent scanPendingIntent;
        // Up to Android R results go to BackgroundScanReceiver; on later versions to
        // WakeUpReceiver, which registerBackgroundScanReceiver enables.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            intent = new Intent(this.context, BackgroundScanReceiver.class);
        } else {
            intent = new Intent(context, WakeUpReceiver.class);
        }
        intent.setAction("event_new_scan_result");

        // With shareExport, FLAG_CANCEL_CURRENT replaces any existing matching pending intent, so a
        // new one is made; otherwise the existing one is reused. FLAG_MUTABLE lets the system add
        // scan results to the delivered intent.
        scanPendingIntent = PendingIntent.getBroadcast(this.context, 3, intent, (shareExport ? PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT) | PendingIntent.FLAG_MUTABLE);
        return scanPendingIntent;
    }

    public static List<WeakReference<BeaconScanListener>> getListeners() {
        return listeners;
    }

    /**
     * Creates a fresh notifier on each call by reflection from the class name stored in
     * preferences and gives it the context; returns null when no name is stored or the class
     * cannot be found or instantiated, so callers must null-check.
     */
    public static NAOWakeUpNotifier getWakeUpNotifier(Context context) {
        NAOWakeUpNotifier wakeUpNotifier = null;
        try {
            String notifierClass = PrefHelper.get(context, "[naosdk]wake_up_notifier", null);
            if (notifierClass != null) {
                wakeUpNotifier = (NAOWakeUpNotifier) Class.forName(notifierClass).newInstance();
                wakeUpNotifier.setContext(context);
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return wakeUpNotifier;
    }

    /**
     * Turns each pair of hex digits into one byte, high digit first; for example "0aFF" gives
     * {0x0A, (byte) 0xFF}, that is {10, -1}. An odd-length string reaches charAt(len) and throws
     * StringIndexOutOfBoundsException.
     */
    public static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Reports whether the scan PendingIntent exists. When Bluetooth is off it also cancels that
     * intent, so a later check reads false until a scan is started again; any exception while
     * reading the adapter counts as not running.
     */
    @SuppressLint("MissingPermission")
    private boolean isBackgroundScanRunning() {
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!bluetoothAdapter.isEnabled()) {
                Log.alwaysWarn(this.tag, "is scan running: BLE disabled");
                statusLog += " - BLE disabled";
                getBackgroundScanIntent2(false).cancel();
                return false;
            }
        } catch (Exception e) {
            Log.alwaysWarn(tag, "isBackgroundScanRunning: error");
            return false;
        }

        // Must match getBackgroundScanIntent2 in component, action and request code, or the
        // FLAG_NO_CREATE lookup below would miss the registered intent.
        Intent intent;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            intent = new Intent(this.context, BackgroundScanReceiver.class);
        } else {
            intent = new Intent(context, WakeUpReceiver.class);
        }
        intent.setAction("event_new_scan_result");

        // FLAG_NO_CREATE: only look up an existing pending intent, which exists while the scan is registered
        PendingIntent scanPendingIntent =
                PendingIntent.getBroadcast(this.context, 3, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);


        Log.restricted(this.tag, ">> background scan is running: " +  (scanPendingIntent != null));

        return scanPendingIntent != null;
    }

    public static boolean isInsideBeaconRegion(Context context) {
        return PrefHelper.get(context, "inside_beacon_region", false);
    }

    public static void setInsideBeaconRegion(Context context, boolean isInside) {
        PrefHelper.put(context, "inside_beacon_region", isInside);
    }

    /**
     * Starts the coverage service in normal mode with a timeout of 0, passed through unchanged.
     */
    public static void startCoverage(Context context, boolean triggerExitRegion) {
        startAndroidCoverageService(context, triggerExitRegion, 0);
    }

    /**
     * Does nothing unless a notifier class is stored and the manifest declares the named service.
     * A timeout of -1 is replaced by 3600000; any other value is sent as is.
     */
    public static void startAndroidCoverageService(Context context, final boolean triggerExitRegion, int timeout) {
        if (getWakeUpNotifier(context) == null || !ManifestChecker.isServiceDeclared(context, "com.telmeno.naosdk.controllers.AndroidGeofencingService")) {
            return;
        }
        Intent intent = new Intent(context, AndroidCoverageService.class);
        intent.putExtra("extra_timeout", timeout == -1 ? 3600000 : timeout);
        if (triggerExitRegion) {
            // The check-exit action selects the service's exit-check mode; without it the intent
            // carries no action.
            intent.setAction("action_check_exit");
        }
        Log.logDebugLine(context, "startAndroidCoverageService >> checkExit: " + triggerExitRegion + ", timeout: " + timeout);
        ServiceLauncher.startService(context, intent, true);
    }

    /**
     * A pending exit is checked by the coverage service in exit-check mode; clearing it stops
     * that service.
     */
    public static void setExitPending(Context context, boolean pending) {
        if (pending) {
            startAndroidCoverageService(context, true, -1);
        } else {
            stopAndroidCoverageService(context);
        }
    }

    public static void stopAndroidCoverageService(Context context) {
        Intent intent = new Intent(context, AndroidCoverageService.class);
        context.stopService(intent);
    }

    /**
     * True when a notifier class name is stored or the listener list is non-empty; a list holding
     * only cleared references still counts until it is pruned.
     */
    public boolean hasWakeUpTargets() {
        return PrefHelper.get(context, "[naosdk]wake_up_notifier", null) != null || !listeners.isEmpty();
    }

    /**
     * Only after Android R: enables both manifest receivers so scan results can be delivered;
     * DONT_KILL_APP keeps the running process alive while the setting changes.
     */
    public void registerBackgroundScanReceiver() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            return;
        }

        Log.logDebugLine(this.context, this.tag + " registerBackgroundScanReceiver");

        ComponentName receiver = new ComponentName(context, BackgroundScanReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

        receiver = new ComponentName(context, WakeUpReceiver.class);

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * The event timeout is stored as the region monitor's scan interval.
     */
    public void setEventTimeout(int newTimeout) {
        beaconRegionMonitor.setScanInterval(newTimeout);
    }

    /**
     * The exit timeout is stored as the region monitor's seen count, which startBackgroundScan
     * later reads back as the exit-check period.
     */
    public void setExitTimeout(int newTimeout) {
        beaconRegionMonitor.setSeenCount(newTimeout);
    }

    /**
     * Starts a low-power scan on the given filters that delivers results to a new PendingIntent,
     * but only with Bluetooth on and ACCESS_FINE_LOCATION granted; otherwise it returns false and
     * appends the reason to statusLog.
     */
    @SuppressLint("MissingPermission")
    protected boolean startBackgroundScan(List<ScanFilter> filters) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            Log.alwaysWarn(this.tag, "enableBackgroundDetection: BLE disabled");
            statusLog += " - BLE disabled";
            return false;
        }

        ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
        scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);

        boolean scanStarted = false;
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The PendingIntent form of startScan returns 0 on success and an error code
            // otherwise, so any non-zero value counts as not started.
            scanStarted = bluetoothAdapter.getBluetoothLeScanner().startScan(filters,
                    scanSettingsBuilder.build(), getBackgroundScanIntent2(true)) == 0;
        } else {
            this.statusLog += " - ACCESS_FINE_LOCATION missing.";
        }

        Log.logDebugLine(this.context, "startBackgroundScan >> " + scanStarted);

        if (scanStarted) {
            // Records which handler class processes scan results; stopBackgroundScan clears this
            // key to an empty string.
            PrefHelper.put(this.context, "background_scan_receiver", RegionExitHandler.class.getName());

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                CheckExitScheduler checkExitScheduler = CheckExitScheduler.getInstance(this.context);
                // Up to Android R, exit is detected by a periodic scheduler whose period is the
                // seen count when it is above -1; with the defaults from startUuidBackgroundScan
                // that period is 180.
                int periodSeconds = beaconRegionMonitor.getSeenCount();
                if (periodSeconds > -1) {
                    checkExitScheduler.setPeriodSeconds(periodSeconds);
                }
                checkExitScheduler.startScheduling();
            } else {
                // After Android R the state starts as outside: the flag is cleared and an exit is
                // triggered at once.
                Log.alwaysWarn(this.tag, "result true but states nok");
                setInsideBeaconRegion(this.context, false);
                beaconRegionMonitor.triggerExitRegion();
            }
        }

        // Called only for its logging and its cancel-on-BLE-off side effect; the result is
        // ignored.
        isBackgroundScanRunning();
        return scanStarted;
    }

    /**
     * Registers geofences for the app key and, whatever their outcome, starts the UUID scan, then
     * reports one combined status to the caller's listener.
     */
    public void registerWakeUpListener(String appKey, final NAOWakeUpRegistrationListener registrationListener) {
        // The Bluetooth state receiver is registered at runtime only from Android O through R; a
        // failure here is logged and registration continues.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            try {
                context.getApplicationContext().registerReceiver(
                        siteEventReceiver,
                        new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
                        Context.RECEIVER_EXPORTED);
            } catch (Exception e2) {
                Log.alwaysWarn(this.tag, e2.getMessage());
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerBackgroundScanReceiver();
        }

        statusLog = "";

        NAOWakeUpRegistrationListener geofenceRegistrationListener = new NAOWakeUpRegistrationListener() {
            @Override
            public void onStatusChanged(TNAOWAKEUP_REGISTER_STATUS status, String errorMessage) {
                String errorMessageToShow = "";
                // Combines two outcomes: both succeed gives REGISTERED, both fail gives
                // REGISTER_ERROR, only the scan gives REGISTERED_SITES_EVENTS, and only geofences
                // gives REGISTERED_GEOFENCES_EVENTS.
                boolean mainOperationResult = (status == TNAOWAKEUP_REGISTER_STATUS.REGISTERED);
                if (!mainOperationResult) {
                    errorMessageToShow = errorMessage + "\n";
                }

                // Whatever the geofence operation status is, the background scan is started.
                boolean backgroundScanResult = startUuidBackgroundScan();
                if (registrationListener != null) {
                    if (mainOperationResult && backgroundScanResult) {
                        registrationListener.onStatusChanged(TNAOWAKEUP_REGISTER_STATUS.REGISTERED, errorMessageToShow + errorMessage + " - site events registered!");
                    } else if (!mainOperationResult && !backgroundScanResult){
                        registrationListener.onStatusChanged(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, errorMessageToShow + errorMessage);
                    } else if (backgroundScanResult){
                        registrationListener.onStatusChanged(TNAOWAKEUP_REGISTER_STATUS.REGISTERED_SITES_EVENTS, errorMessageToShow + errorMessage + "\n- Only Sites events will be send");
                    } else {
                        registrationListener.onStatusChanged(TNAOWAKEUP_REGISTER_STATUS.REGISTERED_GEOFENCES_EVENTS, errorMessageToShow + errorMessage + "\nSite events registration issue, try turning on bluetooth on your device \n- Only Geofences events will be send");
                    }

                    // If the operation was successful and we're inside beacon-coverage, the notify to the client
                    if (backgroundScanResult && AndroidCoverageService.hasTriggeredCoverage() && getWakeUpNotifier(context) != null) {
                        getWakeUpNotifier(context).onEnterBeaconArea();
                    }
                }
            }
        };

        // Geofence registration completes through the wrapper listener above, so the scan starts
        // from that callback and not here.
        AndroidGeofencingManager geofencingManager = new AndroidGeofencingManager(this.context);
        geofencingManager.setRegistrationListener(geofenceRegistrationListener);
        geofencingManager.startGeofenceMonitoring(appKey);
    }

    /**
     * Starts the scan only when none is running and a wake-up target exists; otherwise it returns
     * true only if a scan is running and a target exists, both checked again.
     */
    protected boolean startUuidBackgroundScan() {
        if (isBackgroundScanRunning() || !hasWakeUpTargets()) {
            return isBackgroundScanRunning() && hasWakeUpTargets();
        }

        // Resets the event timeout to 90 and the exit timeout to 180 before each new scan,
        // overriding any earlier setter calls.
        setEventTimeout(90);
        setExitTimeout(180);

        List<String> uuidList = null;
        try {
            // The UUID list is read only when the ".nao" external directory exists and a secure
            // app key is stored; any exception is logged and leaves the list null, so the scan is
            // not started.
            if (this.context.getExternalFilesDir(".nao") != null && PrefHelper.getSecure(context, "[naosdk]logs_app_key", null) != null) {
                uuidList = NaoContext.getUuidList(this.context.getExternalFilesDir(".nao").getAbsolutePath(), PrefHelper.getSecure(context, "[naosdk]logs_app_key", null));
            }
        } catch (Exception e) {
            Log.alwaysWarn(tag, e.toString());
        }
        if (uuidList == null || uuidList.isEmpty()) {
            statusLog += " - UUID list is empty";
            return false;
        }

        List<ScanFilter> filterList = new ArrayList<>();
        for (String uuid : uuidList) {
            Log.restricted(tag, ">>  " + uuid);
            // Each UUID, given as 32 hex digits, is copied into bytes 2 through 17 of a 23-byte
            // manufacturer data template.
            byte[] manufacturerData = new byte[] {0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            byte[] uuidBytes = hexToBytes(uuid);
            System.arraycopy(uuidBytes, 0, manufacturerData, 2, 16);
            // The mask is -1 only at indexes 2 through 17, so only the copied UUID bytes must
            // match and every other byte is ignored.
            byte[] manufacturerDataMask = new byte[]{ 0, 0, -1, -1, -1, -1, -1, -1,
                    -1, -1, -1, -1, -1, -1, -1, -1,
                    -1, -1, 0, 0, 0, 0, 0};
            ScanFilter filter = new ScanFilter.Builder()
                    .setManufacturerData(0x004C, manufacturerData, manufacturerDataMask)
                    .build();
            filterList.add(filter);
        }
        return startBackgroundScan(filterList);
    }

    // -------------------- other wake up api -------------------------------------------------------------------
    public boolean addWakeUpListener(BeaconScanListener toBeAdded) {
        // Adds the listener unless the same object is already present, pruning cleared references
        // on the way, then tries to start the scan. A null listener is not added but still
        // triggers the start attempt.
        Log.restricted(this.tag, "startWakeUpBackgroundScan >> new listener: " + toBeAdded);

        boolean foundDupe = false;
        for (Iterator<WeakReference<BeaconScanListener>> iterator = listeners.iterator(); iterator.hasNext(); ) {
            WeakReference<BeaconScanListener> weakRef = iterator.next();
            if (weakRef.get() != null && weakRef.get() == toBeAdded) {
                foundDupe = true;
            } else if (weakRef.get() == null) {
                iterator.remove();
            }
        }
        if (!foundDupe && toBeAdded != null) {
            listeners.add(new WeakReference<>(toBeAdded));
        }

        // If a scan is already running this returns true without starting a new one, since a
        // target now exists.
        return startUuidBackgroundScan();
    }

    /**
     * Clears the handler preference, stops the scan registered with the PendingIntent, cancels
     * that intent so later lookups find nothing, and disables the receivers.
     */
    @SuppressLint("MissingPermission")
    protected void stopBackgroundScan() {
        Log.writeToLog(tag, ">> stopBackgroundScan");
        PrefHelper.put(this.context, "background_scan_receiver", "");

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A disabled adapter is only logged; the stop steps still run.
        if (!bluetoothAdapter.isEnabled()) {
            Log.writeToLog(tag, ">> stopBackgroundScan: BLE disabled");
        }

        if (bluetoothAdapter.getBluetoothLeScanner() != null) {
            Log.writeToLog(tag, ">> stopBackgroundScan: stopScan(getBackgroundScanIntent())");
            // After Android R, without BLUETOOTH_SCAN this returns before stopping, cancelling or
            // disabling anything, so the PendingIntent stays and the scan still reads as running.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(this.context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            bluetoothAdapter.getBluetoothLeScanner().stopScan(getBackgroundScanIntent2(false));
        }

        // Cancelling is what makes isBackgroundScanRunning read false afterwards.
        getBackgroundScanIntent2(false).cancel();
        unregisterBackgroundScanReceiver();
        isBackgroundScanRunning();
    }

    /**
     * Stops the coverage service and, from Android O, prunes cleared listeners; the scan stops
     * only if no wake-up target is left, because a null listener with stopAll false removes no
     * live listener.
     */
    public void stopMonitoring() {
        Log.restricted(tag, ">> stopMonitoringForOnSiteWakeUp");
        stopAndroidCoverageService(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            removeWakeUpListener(null, false);
        }
    }

    /**
     * Removes the given listener by identity along with any cleared references. A null argument
     * matches only cleared references.
     */
    public void removeWakeUpListener(BeaconScanListener toBeRemoved, boolean stopAll) {
        Log.restricted(this.tag, "stopWakeUpBackgroundScan >> " + toBeRemoved + ", force: " + stopAll);

        for (Iterator<WeakReference<BeaconScanListener>> iterator = listeners.iterator(); iterator.hasNext(); ) {
            WeakReference<BeaconScanListener> weakRef = iterator.next();
            if ((weakRef.get() != null && weakRef.get() == toBeRemoved) || (weakRef.get() == null)) {
                iterator.remove();
            }
        }

        // With no targets left, or when forced, the state goes to outside: the flag is cleared,
        // exit scheduling stops and an exit is triggered before the scan is stopped.
        if (!hasWakeUpTargets() || stopAll) {
            setInsideBeaconRegion(this.context, false);
            CheckExitScheduler.getInstance(this.context).stopScheduling();
            beaconRegionMonitor.triggerExitRegion();

            if (isBackgroundScanRunning()) {
                stopBackgroundScan();
            }
        }
    }

    /**
     * Only after Android R: disables both receivers, the reverse of
     * registerBackgroundScanReceiver.
     */
    public void unregisterBackgroundScanReceiver() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            return;
        }

        Log.logDebugLine(this.context, this.tag + " unregisterBackgroundScanReceiver");

        ComponentName receiver = new ComponentName(context, BackgroundScanReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        receiver = new ComponentName(context, WakeUpReceiver.class);

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
