/*
 * Runs a Bluetooth LE scan through the platform scanner and feeds each advertisement (address,
 * RSSI, raw record bytes) into collectBleData, then triggers a push through a timer or a message
 * to mBleCollectorHandler. initBleSensors launches the scan with up to three attempts.
 * startBleScan stops any scan on the shared scanCallback, then posts startScan to the myLooper
 * thread with the current device filter and scanMode. Results arrive through the ScanCallback, the
 * legacy onLeScan, or onScanResult2 from a background listener; that last path is only used after
 * 20 s without foreground results. In VERY_LOW power mode, scheduleTimeDown and scheduleTimeUp
 * alternate pause and resume.
 */
package com.telmeno.sensors;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import com.telmeno.helpers.Log;
import com.telmeno.models.BeaconScanListener;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.SensorConfigParam;
import com.telmeno.naosdk.api.TSENSORPOWERMODE;
import com.telmeno.naosdk.managers.NaoServiceManager;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BleScanSensor extends BleSensor implements BluetoothAdapter.LeScanCallback, BeaconScanListener {
    private final static char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    /**
     * The same instance is passed to startScan and stopScan, because the platform scanner
     * identifies a running scan by its callback; getOrCreateScanCallback replaces it only when
     * resetSensor is true.
     */
    private ScanCallback scanCallback;

    /**
     * Set by the first result so the success line is logged once per start; finalizeBleSensors
     * clears it again.
     */
    boolean firstMeasurementReceived = false;
    /**
     * True while onScanResult2 is forwarding background results; it lets the "start collecting"
     * log appear once per background run.
     */
    boolean backgroundCollecting = false;
    /**
     * Read by every startBleScan; it is not reassigned in this class.
     */
    private int scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
    /**
     * Mark a pending timed phase: each delayed runnable continues the cycle only if its flag is
     * still set, and startBleScan begins a new cycle only when both are false.
     */
    private boolean timeDownActive = false;
    private boolean timeUpActive = false;


    /**
     * Shares the instance lock with startBleScan, so a stop cannot interleave with a start;
     * exceptions from stopScan are logged or swallowed so callers carry on.
     */
    private synchronized void stopBleScan() {
        if (bluetooth != null && bluetooth.isEnabled() && bluetooth.getBluetoothLeScanner() != null && this.scanCallback != null) {
            try {
                Log.logDebugLine(mCtxtWrap, TAG + " stopScan callback (" + scanCallback + ")");
                bluetooth.getBluetoothLeScanner().stopScan(this.scanCallback);
            } catch (IllegalArgumentException e) {
                Log.alwaysWarn(TAG, TAG + "can't stop scan ble (bluetooth.getBluetoothLeScanner().stopScan)");
            } catch (NullPointerException ignored) {
            } catch (IllegalStateException e) {
                Log.alwaysWarn(TAG, TAG + "can't stop scan ble (bluetooth.getBluetoothLeScanner().stopScan)");
            }
        }
    }

    /**
     * Returns 0 when there is no map, the options are empty or "timeDown" is absent; a non-numeric
     * value throws NumberFormatException. Callers treat the value as seconds, e.g. "30" gives a
     * 30000 ms delay.
     */
    private long getTimeDownMillis() {
        long timeDownMillis = 0;
        if (mUuidMap != null && !mUuidMap.getOptions().isEmpty()) {
            String timeDownStr = mUuidMap.getOptions().get("timeDown");
            if (timeDownStr != null) {
                timeDownMillis = Long.valueOf(timeDownStr);
            }
        }
        return timeDownMillis;
    }

    /**
     * Same lookup for "timeUp"; 0 when absent, and the value is also used as seconds.
     */
    private long getTimeUpMillis() {
        long timeUpMillis = 0;
        if (mUuidMap != null && !mUuidMap.getOptions().isEmpty()) {
            String timeUpStr = mUuidMap.getOptions().get("timeUp");
            if (timeUpStr != null) {
                timeUpMillis = Long.valueOf(timeUpStr);
            }
        }
        return timeUpMillis;
    }

    private ScanCallback getOrCreateScanCallback(boolean resetSensor) {
        if (scanCallback == null || resetSensor) {
            scanCallback = new ScanCallback() {

                @Override
                public void onBatchScanResults(final List results) {
                    // startBleScan sets a report delay of 0, so results arrive one by one through
                    // onScanResult; batches are only logged.
                    Log.alwaysWarn(TAG, "BLE Scan : onBatchScanResults ..........................");

                }

                @Override
                public void onScanFailed(final int errorCode) {
                    Log.writeToLog(TAG, "BLE Scan : onScanFailed with code : " + errorCode);
                    Log.logDebugLine(mCtxtWrap, TAG + " >> onScanFailed >> errorCode: " + errorCode);

                    // The observer hears only about registration failures; other error codes are
                    // handled here.
                    if (mSensorObserver != null && errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED){
                        mSensorObserver.notifySensorCallback(errorCode);
                    }

                    if(errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED){
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            if (mBleCollectorHandler != null) {
                                // On API 24+ with advancedControl, clears queued messages 5, 2, 8
                                // and 7, then queues a single message 7 before disabling the
                                // adapter.
                                if (advancedControl) {
                                    mBleCollectorHandler.removeMessages(5);
                                    mBleCollectorHandler.removeMessages(2);
                                    mBleCollectorHandler.removeMessages(8);
                                    mBleCollectorHandler.removeMessages(7);
                                    mBleCollectorHandler.sendEmptyMessage(7);
                                    // On API 31+, disabling the adapter needs BLUETOOTH_CONNECT;
                                    // without it the method returns here, and the branches below
                                    // do not apply to this error code anyway.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mCtxtWrap.getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED){
                                        return;
                                    }

                                    Log.writeToLog(TAG, "BLE Scan : onScanFailed with code : going to disable BluetoothAdapter.getDefaultAdapter()");

                                    BluetoothAdapter.getDefaultAdapter().disable();
                                }
                            }
                        }
                    }

                    // ALREADY_STARTED on API 24+ triggers a stop-and-start through resetBleScan;
                    // INTERNAL_ERROR goes through the inherited reset().
                    if(errorCode == SCAN_FAILED_ALREADY_STARTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        resetBleScan();
                    } else if (errorCode == SCAN_FAILED_INTERNAL_ERROR) {
                        reset();
                    }
                }

                @Override
                public void onScanResult(final int callbackType, final ScanResult result) {
                    if (!firstMeasurementReceived) {
                        Log.logDebugLine(mCtxtWrap, TAG + ">> BLE Scan : success, first measurement received from the sensor");
                        firstMeasurementReceived = true;
                    }
                    // Processing runs on scanResultsHandler's thread rather than on the scanner
                    // callback thread.
                    scanResultsHandler.post(new Runnable() {
                        public void run() {
                            // Every foreground result refreshes this timestamp, and onScanResult2
                            // compares against it to decide whether background results are needed.
                            lastPushedBackgroundDataTimestamp = System.currentTimeMillis();
                            String device = result.getDevice().getAddress();
                            int rssi = result.getRssi();
                            long epochMs = System.currentTimeMillis();
                            collectBleData(device, rssi, epochMs, result.getScanRecord().getBytes());

                            // The push period depends on whether a mission is in progress: 100 ms
                            // during one, otherwise 1100 ms. The timer restarts only when the
                            // period changes, so a stream of results does not keep postponing the
                            // push.
                            if (NaoServiceManager.getService().getNaoContext().naoServiceManager.isCurrentMelteRaMissionInProgress()) {
                                // 100 ms
                                if (mPushPeriodAccumulator != 100.0) {
                                    mPushPeriodAccumulator = 100L;
                                    restartPushBleDataTimer(100L);
                                }
                            } else {
                                // 1100 ms
                                if (mPushPeriodAccumulator != 1100.0) {
                                    mPushPeriodAccumulator = 1100L;
                                    restartPushBleDataTimer(1100L);
                                }
                            }
                        }
                    });
                }
            };
        }
        return scanCallback;
    }

    private boolean requiresScanPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /**
     * Tries startBleScan up to three times, sleeping 500 ms after each failure on the calling
     * thread; a full failure therefore blocks for about 1.5 s. An interrupt is printed and the
     * retries continue.
     */
    private boolean launchScan2(boolean resetSensor) {
        if (bluetooth != null) {
            boolean ok = false;
            int nb = 0;
            while (!ok && (nb < 3)) {
                ok = startBleScan(resetSensor);
                if (ok) {
                    Log.alwaysWarn(TAG, "BLE Sensor launchScan(): scan launched !");
                    return true;
                } else {
                    nb += 1;
                    Log.alwaysWarn(TAG, "BLE Sensor launchScan(): didnt suceed in start scan, new try...");
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.alwaysWarn(TAG, "BLE Sensor launchScan(): failed to launch scan");
        } else {
            Log.alwaysWarn(TAG, "BLE Sensor launchScan(): bluetooth is null !!");
        }
        return false;
    }


    /**
     * Returns true once startScan has been posted, not once the scanner confirms; errors thrown by
     * startScan inside the posted runnable are only logged.
     */
    private synchronized boolean startBleScan(boolean resetSensor) {
        Log.restricted(TAG, "startBleScan >> mode: " + mPowerMode);

        // Without BLUETOOTH_SCAN on API 31+, returns false without touching the scanner, which
        // lets launchScan2 retry.
        if (requiresScanPermission() && mCtxtWrap.getApplicationContext().checkCallingOrSelfPermission("android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        ScanSettings.Builder builder = new ScanSettings.Builder();

        builder.setScanMode(scanMode);
        builder.setReportDelay(0L);
        builder.build();
        // Callback type and match mode are set only on API 23+, where these builder setters exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        }


        try {
            if (bluetooth != null && bluetooth.isEnabled()) {
                final BluetoothLeScanner scanner = bluetooth.getBluetoothLeScanner();
                // Stops any scan already registered with the current callback, because starting
                // again with the same callback is reported as SCAN_FAILED_ALREADY_STARTED.
                if(scanCallback != null && scanner != null) {
                    scanner.stopScan(scanCallback);
                }
                final ScanCallback callback = getOrCreateScanCallback(resetSensor);
                // The settings are built and mScanfilter is read when this runnable runs on
                // myLooper, so a setDevicesFilter call made before then is included.
                new Handler(myLooper).post(new Runnable() {
                    public void run() {

                        Log.restricted(TAG, "BT >> " + (bluetooth != null ? "Enabled: " + bluetooth.isEnabled() : "NULL") + ", advancedControl: " + advancedControl);
                        if (scanner != null) {
                            Log.logDebugLine(mCtxtWrap, TAG + "startBleScan with filter size: " + mScanfilter.size());
                            try {
                                Log.logDebugLine(mCtxtWrap, TAG + " startBleScan >> try to scanner.startScan - filter size: " + mScanfilter.size());
                                scanner.startScan(mScanfilter, builder.build(), callback);
                            } catch (Exception e) {
                                Log.writeToLog("BleSensor43", "Enable to start Ble Sensor: " + e.toString());
                            }
                        }
                    }
                });
            } else {
                // A missing or disabled adapter goes to the catch below and yields false.
                throw new RuntimeException("bluetooth is null or is not enabled");
            }
        } catch (Exception e) {
            Log.alwaysWarn(TAG, "Enable to start Ble Sensor: " + e.toString());
            return false;
        }

        // After a start in VERY_LOW mode outside logger mode, begins the down/up cycle unless a
        // phase is already pending. Below API 24 with resetEnabled, each start schedules the next
        // restart, which gives a periodic scan cycle.
        if (mPowerMode == PowerMode.VERY_LOW && !mIsLogger) {
            if (!timeDownActive && !timeUpActive) {
                scheduleTimeDown();
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // below API 24 the scan is restarted after each scan period
            if (resetEnabled) {
                Log.logDebugLine(mCtxtWrap, TAG + "Reset after scan delay only for version < SDK API 24");
                scheduleResetAfterScan();
            }
        }
        return true;
    }


    /**
     * Accepts six hex pairs separated by ':' or '-', optionally followed by one trailing
     * separator; separators may be mixed. The anchors make find() act as a full match, e.g.
     * "aa-bb-cc-dd-ee-ff-" passes. A null argument throws NullPointerException from
     * Pattern.matcher.
     */
    public boolean isValidMacAddress(String deviceMac) {
        Pattern pattern = Pattern.compile("^([a-fA-F0-9]{2}[:\\-]){5}[a-fA-F0-9]{2}[:\\-]?$");
        Matcher matcher = pattern.matcher(deviceMac);
        return matcher.find();
    }

    @Override
    public void onScanStarted() {
        Log.restricted(TAG, " >> onEnterCoverage");
    }

    /**
     * Uses a background result only if more than 20000 ms have passed since the last foreground
     * result and the status is RUNNING or PAUSE. Example: foreground last at t=0, so a result at
     * t=25000 is collected while one at t=15000 is dropped. This path does not refresh the
     * timestamp, so it stays active until foreground results return.
     */
    @Override
    public void onScanResult2(ScanResult result) {
        long t_ts_ms = System.currentTimeMillis();
        double backFrequencyThreshold = 1e4 * 2;

        if ((t_ts_ms - lastPushedBackgroundDataTimestamp) > backFrequencyThreshold) {
            if (mStatus == STATUS_RUNNING || mStatus == STATUS_PAUSE) {
                collectBleData(result.getDevice().getAddress(), result.getRssi(), t_ts_ms, result.getScanRecord().getBytes());
                if (!backgroundCollecting) {
                    backgroundCollecting = true;
                    Log.writeToLog(TAG, "onNewMeasurements >> start collecting data from Background scan");
                    Log.logDebugLine(mCtxtWrap, TAG + " onNewMeasurements >> collecting data from Background scan");
                }
                if (isBleDataReadyToSend(t_ts_ms)) {
                    if (mBleCollectorHandler != null) {
                        // Removing before sending keeps at most one message 1 queued.
                        mBleCollectorHandler.removeMessages(1);
                        mBleCollectorHandler.sendEmptyMessage(1);
                    }
                }
                return;
            }
        }
        // Any dropped result clears the flag, so the next background run logs its start again.
        if (backgroundCollecting) {
            backgroundCollecting = false;
        }
    }

    /**
     * A stopped background scan resumes this sensor, and a beacon change pauses it.
     */
    @Override
    public void onScanStopped() {
        Log.restricted(TAG, " >> onEnterMonitoringRegion");
        resume();
    }

    @Override
    public void onBeaconsChanged() {
        Log.restricted(TAG, " >> onExitCoverage");
        pause();
    }

    @Override
    public void onScanError() {
        Log.restricted(TAG, " >> onExitMonitoringRegion");
    }

    /**
     * One-shot restart after mScanPeriod ms; because startBleScan schedules the next one on API <
     * 24, the restarts repeat for as long as the sensor runs.
     */
    protected void scheduleResetAfterScan() {
        Log.logDebugLine(mCtxtWrap, TAG + "resetAfterScanPeriod >> mScanPeriod: " + mScanPeriod);
        Log.writeToLog(TAG, "resetAfterScanPeriod >> mScanPeriod: " + mScanPeriod);
        new Handler(myLooper).postDelayed(new Runnable() {
            public void run() {
                resetBleScan();
            }
        }, (long) mScanPeriod);
    }

    /**
     * Always stops, but restarts only in RUNNING or PAUSE, so after a stop it leaves the scan off;
     * the restart result is ignored.
     */
    public void resetBleScan() {
        Log.logDebugLine(mCtxtWrap, TAG + " resetBleScan >> mode: " + mPowerMode);
        try {
            stopBleScan();
        } catch (Exception e) {
            Log.alwaysWarn(TAG, "Internal Android exception scanning for beacons");
        }
        if (mStatus == STATUS_RUNNING || mStatus == STATUS_PAUSE) {
            startBleScan(false);
        }
    }

    /**
     * Runs only while isBleStartPending() is true: it pauses, then after timeDown seconds hands
     * over to scheduleTimeUp. With timeDown "10" and timeUp "5", the scan is paused for 10 s and
     * resumed for 5 s, repeating. The chain ends at the first phase where isBleStartPending() is
     * false, and a value of 0 posts without delay.
     */
    public void scheduleTimeDown() {
        Log.restricted(TAG, "scheduleTimeDown");
        long timeDownSecMillis = getTimeDownMillis();
        if (isBleStartPending()) {
            timeDownActive = true;
            pause();
            new Handler(myLooper).postDelayed(new Runnable() {
                public void run() {
                    if (timeDownActive) {
                        timeDownActive = false;
                        scheduleTimeUp();
                    }
                }
            }, timeDownSecMillis * 1000L);
        }
    }

    /**
     * Mirror of scheduleTimeDown: resumes, then after timeUp seconds returns to the down phase.
     */
    public void scheduleTimeUp() {
        Log.restricted(TAG, "scheduleTimeUp >> isTimeUp && isBleStartPending()" + timeUpActive + " && " + isBleStartPending());
        long timeUpSecMillis = getTimeUpMillis();
        if (isBleStartPending()) {
            timeUpActive = true;
            resume();
            new Handler(myLooper).postDelayed(new Runnable() {
                public void run() {
                    if (timeUpActive) {
                        timeUpActive = false;
                        scheduleTimeDown();
                    }

                }
            }, timeUpSecMillis * 1000L);
        }
    }


    public BleScanSensor(ContextWrapper context, ISensorObserver sensorObserver) {
        super(context, sensorObserver);
        Log.logDebugLine(mCtxtWrap, TAG + ">> BleSensor43 constructor");
    }

    /**
     * Stops the scan and clears the per-run state; the measurement buffer is reset under its own
     * lock because result runnables write to it from scanResultsHandler.
     */
    @Override
    protected void finalizeBleSensors() {
        Log.restricted(TAG, ">> finalizeBleSensors");
        Log.logDebugLine(mCtxtWrap.getApplicationContext(), TAG + "finalizeBleSensors");

        if (bluetooth != null) {
            stopBleScan();
        }

        firstMeasurementReceived = false;
        synchronized (bleMeasurement) {
            bleMeasurement.reset();
        }
    }

    /**
     * Resetting both timestamps here makes onScanResult2 ignore background results for the first
     * 20 s after a start. Status becomes RUNNING only if a scan was launched.
     */
    @Override
    synchronized protected boolean initBleSensors(boolean resetSensor) {
        bleMeasurement.reset();
        lastPushedDataTimestamp = System.currentTimeMillis();
        lastPushedBackgroundDataTimestamp = System.currentTimeMillis();
        if (bluetooth == null) {
            Log.alwaysWarn(TAG, "BLE Sensor BluetoothAdapter.getDefaultAdapter() is null");
            return false;
        }
        if (launchScan2(resetSensor)) {
            setSensorStatus(STATUS_RUNNING);
            return true;
        }
        return false;
    }

    /**
     * Any status other than STATUS_READY counts as running, PAUSE included.
     */
    @Override
    public boolean isRunning() {
        return mStatus != STATUS_READY;
    }

    /**
     * Legacy scan path: unlike the ScanCallback path, it sends message 1 directly when data is
     * ready instead of using the push timer.
     */
    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        scanResultsHandler.post(new Runnable() {
            public void run() {
                firstMeasurementReceived = true;
                String address = device.getAddress();
                long epochMs = System.currentTimeMillis();
                collectBleData(address, rssi, epochMs, scanRecord);
                if (isBleDataReadyToSend(epochMs)) {
                    if (mBleCollectorHandler != null) {
                        mBleCollectorHandler.removeMessages(1);
                        mBleCollectorHandler.sendEmptyMessage(1);
                    }
                }
            }
        });
    }

    @Override
    public void setConfigParam(SensorConfigParam configParam) {

    }

    /**
     * Rebuilds the filter from scratch, silently dropping invalid entries; an empty list leaves no
     * filter. It takes effect at the next startBleScan.
     */
    @Override
    public void setDevicesFilter(List devicesAdrr) {
        Log.logDebugLine(mCtxtWrap.getApplicationContext(), TAG + " setDevicesFilter >> devicesAdrr: " + devicesAdrr.size());
        if (mScanfilter == null) {
            Log.alwaysWarn(TAG, "Scan filter not initialized: unable to set filer");
            return;
        }
        mScanfilter.clear();
        for (String deviceAddr : (List<String>) devicesAdrr) {

            Log.logDebugLine(mCtxtWrap.getApplicationContext(), TAG + " setDevicesFilter >> " + deviceAddr + ", validate(mac): " + isValidMacAddress(deviceAddr));

            if (isValidMacAddress(deviceAddr)) {
                // substring(0, 17) removes the optional trailing separator, and the address is
                // uppercased with ':' because ScanFilter accepts only that form, e.g.
                // "aa-bb-cc-dd-ee-ff-" becomes "AA:BB:CC:DD:EE:FF".
                mScanfilter.add(new ScanFilter.Builder().setDeviceAddress(deviceAddr.substring(0, 17).toUpperCase(Locale.US).replace('-', ':')).build());
            }
        }
    }

    @Override
    public void setPowerMode(TSENSORPOWERMODE powerMode) {
        Log.alwaysWarn(TAG, "set Power Mode from native : " + powerMode);

        // HIGH restarts the scan on API 24+. LOW becomes VERY_LOW only when both timeDown and
        // timeUp are positive, otherwise LOW; any other value leaves mPowerMode unchanged.
        if (powerMode == TSENSORPOWERMODE.HIGH) {

            this.mPowerMode = PowerMode.HIGH;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                resetBleScan();
            }


        } else if (powerMode == TSENSORPOWERMODE.LOW) {
            long timeDown = getTimeDownMillis();
            long tiemUp = getTimeUpMillis();
            if (timeDown > 0 && tiemUp > 0) {
                mPowerMode = PowerMode.VERY_LOW;
            } else {
                mPowerMode = PowerMode.LOW;
            }
        }

        // Restarting in VERY_LOW lets startBleScan begin the down/up cycle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && mPowerMode == PowerMode.VERY_LOW) {
            resetBleScan();
        }

    }

    /**
     * In logger mode only the base start runs; otherwise bleStartPending must be set before
     * switching on, because the timed cycle checks it.
     */
    @Override
    public void start() {
        super.start();
        if (mIsLogger) {
            return;
        }
        bleStartPending = true;
        switchSensor(ORDER_TURN_ON, ORDER_PROVENANCE_SERVICE);
    }

    /**
     * Clearing bleStartPending ends the down/up cycle at its next phase.
     */
    @Override
    public void stop() {
        super.stop();
        if (mIsLogger) {
            return;
        }
        bleStartPending = false;
        switchSensor(ORDER_TURN_OFF, ORDER_PROVENANCE_SERVICE);
    }


}
