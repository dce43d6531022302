/*
 * Wraps Bluetooth LE scanning as a sensor that collects advertisement records into one shared
 * measurement and pushes it to listeners at a fixed period. The constructor starts a dedicated
 * looper thread, and that thread's run() creates the message handler and the push timer. Public
 * calls such as startSensor, stopSensor, pause, resume, reset and quit only post messages, and
 * SensorHandler runs the matching Impl method on that thread. Subclasses implement initBleSensors
 * and finalizeBleSensors, which this class calls to begin and end sensing. Access to the
 * measurement is serialized by locking on it, and delivery statistics are guarded by locking
 * sendIntervalDuration.
 */
package com.telmeno.sensors;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.SystemClock;

import com.telmeno.helpers.ConnectivityHelper;
import com.telmeno.helpers.Log;
import com.telmeno.models.BaseSensor;
import com.telmeno.models.BleData;
import com.telmeno.models.BleMeasurement;
import com.telmeno.models.MeasurementListener;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.TSENSORBLEUUID;
import com.telmeno.naosdk.api.TSENSORTYPE;
import com.telmeno.naosdk.api.UuidMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class BleSensor extends BaseSensor {
    public final static long DEFAULT_SCAN_PERIOD = 1100;
    public final static long DEFAULT_SCAN_PERIOD_LOW_POWER = 2200;
    /**
     * Used as a millisecond delay: 1.100 * 1000 gives 1100, which is cast to long into
     * mPushPeriodAccumulator and later passed to postDelayed.
     */
    public final static double BLE_SENSOR_DEFAULT_PERIOD_ACCUMULATOR_SECONDS = 1.100 * 1000;
    public final static double BLE_SENSOR_DEFAULT_PERIOD_ACCUMULATOR_SECONDS_LOW_POWER = 2.200 * 1000;
    public static final double BLE_SENSOR_OTA_MISSION_PERIOD_ACCUMULATOR_SECONDS = 100.0;
    public final static double BLE_SENSOR_NO_MEAS_DEFAULT_PERIOD_SECONDS = 20.000;

    public final static long BLE_SENSOR_DEFAULT_SLEEP_PERIOD_MSECONDS = 10;
    protected final static int BLE_SLEEP_PERIOD = 200;
    protected final static int BLE_TIMEOUT = 3000;
    protected static final int MSG_STOP = 5;
    protected static final int MSG_RESET = 6;
    protected static final int MSG_START_HARDWARE = 8;
    protected static final int MSG_STOP_HARDWARE = 7;

    private static final String SCAN_CALLBACK_RESET = "scan_callback_reset";
    protected static final int MSG_START = 2;
    protected static final int MSG_PAUSE = 3;
    protected static final int MSG_RESUME = 4;
    protected static final int MSG_INTERNAL_START = 10;
    protected static final int MSG_INTERNAL_STOP = 11;
    protected static final int MSG_QUIT = 9;
    protected static final int MSG_READY_TO_SEND = 1;
    private static final String BLE_SENSOR_THREAD_NAME = "BL_Thread";
    public enum PowerMode{
        VERY_LOW, LOW, HIGH
    }
    protected BluetoothAdapter bluetooth;
    protected boolean mWasBlueToothEnabledAtAppStart = false;
    protected final BleMeasurement bleMeasurement;
    protected MeasurementListener mObserver;
    protected long lastPushedDataTimestamp;
    protected long lastPushedBackgroundDataTimestamp;
    protected PendingIntent mWakeUpIntent;
    protected long lastStartScanTimeStamp = 0;
    /**
     * Minimum gap in milliseconds between scan restarts on Android N and later, compared against
     * SystemClock.elapsedRealtime differences in resetImpl.
     */
    protected long ANDROID_N_MIN_SCAN_CYCLE = 6000;
    protected long mScanPeriod = DEFAULT_SCAN_PERIOD;
    /**
     * Push interval in milliseconds. The timer runnable reads it on every cycle, so a new value
     * takes effect after the next scheduled push.
     */
    protected long mPushPeriodAccumulator = (long)BLE_SENSOR_DEFAULT_PERIOD_ACCUMULATOR_SECONDS;
    protected PowerMode mPowerMode = PowerMode.HIGH;
    protected boolean resetEnabled = true;
    /**
     * Replaced by setUuidMap, which also rebuilds mScanfilter from its entries.
     */
    protected UuidMap mUuidMap;
    protected boolean advancedControl = false;
    /**
     * Rebuilt from scratch by setUuidMap: it holds a device-name filter plus one filter per UUID,
     * or stays empty when the map has no UUIDs.
     */
    final List<ScanFilter> mScanfilter = new ArrayList<>();
    protected boolean bleStartPending = false;
    protected HandlerThread scanResultThread;
    protected Handler scanResultsHandler;
    /**
     * Static, so every BleSensor instance shares one handler, and each instance's run() replaces
     * it. It stays null until the sensor thread has prepared its looper, and the public methods
     * that post to it return early in that window.
     */
    protected static SensorHandler mBleCollectorHandler;
    protected abstract boolean initBleSensors(boolean fromTest);
    protected abstract void finalizeBleSensors();
    protected static class SensorHandler extends Handler{
        /**
         * Weak, so a queued message does not keep the sensor reachable; once the sensor is
         * collected, messages are dropped at the null check below.
         */
        protected WeakReference sensorRef;
        public SensorHandler(BleSensor sensor){
            sensorRef= new WeakReference(sensor);
        }
        @Override
        public void handleMessage(Message msg) {
            BleSensor sensor = (BleSensor) sensorRef.get();
            if (msg == null || sensor == null) return;
            switch (msg.what) {
                case MSG_START:
                    sensor.startSensorImpl(false);
                    break;
                case MSG_STOP:
                    sensor.stopSensorImpl();
                    break;
                case MSG_PAUSE:
                    sensor.pauseSensor();
                    break;
                case MSG_RESUME:
                    sensor.resumeSensor();
                    break;
                case MSG_RESET:
                    // Only resetScanOnly sets this flag; reset() sends an empty message, so the
                    // default false is read.
                    boolean fromScan = msg.getData().getBoolean(SCAN_CALLBACK_RESET, false);
                    sensor.resetImpl(fromScan);
                    break;
                case MSG_STOP_HARDWARE:
                    sensor.stopHardware();
                    break;
                case MSG_START_HARDWARE:
                    sensor.startHardware();
                    break;
                case MSG_READY_TO_SEND:
                    // Uses the same lock as collectBleData and pushBleData, so no record is added
                    // between the count check and the push; intervals with no records produce no
                    // notification.
                    synchronized (sensor.bleMeasurement) {
                        if (sensor.bleMeasurement.getNbMeas() > 0) {
                            sensor.pushBleData();
                        }
                    }
                    break;
                case MSG_QUIT:
                    sensor.quitImpl();
                    break;
                default:
                    // Any code not listed above lands here, including MSG_INTERNAL_START and
                    // MSG_INTERNAL_STOP.
                    Log.alwaysError("BleSensor", "Unexpected message!");
                    break;
            }
        }
    }

    public BleSensor(ContextWrapper ctxtWrap, ISensorObserver sensorObserver) {
        super();
        TAG = "[BLE]";
        this.mSensorObserver = sensorObserver;
        // The sensor thread executes run(), which prepares the looper, so mBleCollectorHandler
        // exists only some time after the constructor returns.
        this.mThread = new Thread(this);
        this.mThread.setName(BLE_SENSOR_THREAD_NAME);
        this.mThread.start();
        scanResultThread = new HandlerThread("Scan result thread");
        scanResultThread.start();
        // This class only creates scanResultsHandler; nothing here posts to it.
        scanResultsHandler = new Handler(scanResultThread.getLooper());
        // Status goes OFF, then READY or ERROR depending on the context. startSensorImpl only
        // initializes from READY.
        setSensorStatus(STATUS_OFF);
        if (ctxtWrap == null) {
            setSensorStatus(STATUS_ERROR);
        } else {
            this.mCtxtWrap = ctxtWrap;
            setSensorStatus(STATUS_READY);
        }
        // Needs mCtxtWrap. When the context or manager is unavailable, the exception is caught
        // inside and bluetooth stays null.
        initBluetoothAdapter();
        this.bleMeasurement = new BleMeasurement();
    }

    private void addServiceUUIDScanFilter(String uuid) {
        StringBuffer uuidx = new StringBuffer(uuid);
        // Inserting at 8, 13, 18 and 23 places dashes because each earlier insert shifts later
        // positions by one, hence the +1, +2 and +3. A 32-digit hex string becomes the 8-4-4-4-12
        // form that ParcelUuid.fromString parses.
        uuidx.insert(8, '-').insert(12 + 1, '-').insert(16 + 2, '-').insert(20 + 3, '-');
        mScanfilter.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(uuidx.toString())).build());
    }

    /**
     * Each pair of hex digits becomes one byte, with the high digit shifted left four bits: "1aff"
     * gives 0x1A and 0xFF, that is 26 and -1. Input must have even length, since an odd length
     * makes charAt(i + 1) throw.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    private void initBluetoothAdapter() {
        try {
            BluetoothManager bluetoothManager = (BluetoothManager) mCtxtWrap.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
            bluetooth = bluetoothManager.getAdapter();
            if (bluetooth != null)
                mWasBlueToothEnabledAtAppStart = bluetooth.isEnabled();
        } catch (Exception e) {
            Log.alwaysWarn(TAG, "Cannot get bluetoothManager !");
        }
    }

    public static boolean isBleAvailable(ContextWrapper ctx){
        boolean isAvailable = false;
        boolean isEnabled = false;
        // Returns true only when both the LE system feature is present and the adapter is enabled.
        // Any exception while reading the adapter leaves isEnabled false, so the result is false.
        if (ctx.getSystemService(Context.BLUETOOTH_SERVICE) != null) {
            isAvailable = ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        }
        BluetoothAdapter bluetooth = null;
        try {
            BluetoothManager bluetoothManager = (BluetoothManager) ctx.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
            bluetooth = bluetoothManager.getAdapter();
            if (bluetooth != null)
                isEnabled = bluetooth.isEnabled();
        } catch (Exception e) {

        }
        return isAvailable && isEnabled;
    }

    private boolean startHardware() {
        // Restarting the push timer here means each hardware attempt also reschedules data
        // delivery.
        restartPushBleDataTimer(mPushPeriodAccumulator);
        return ConnectivityHelper.turnBleON(mCtxtWrap);
    }

    private boolean stopHardware() {
        // Only stops the push timer, and always returns false.
        stopPushDataTimer();
        return false;
    }

    /*
        Tries up to three times to turn the BLE hardware on, pausing briefly between attempts.
     */
    private  void  tryToStartHardware()
    {
        boolean doesReceivedOnceOkToStartFromTurningBT = false;
        int numberOfRetries = 0;
        int numberOfMaximretries = 3;
        int delayFori = 100;
        // Example: the first two calls fail and the third succeeds, giving three calls and two 100
        // ms sleeps. If all three fail, each failure sleeps, including the last one before the
        // loop exits, for about 300 ms in total. An interrupt only prints the trace and the loop
        // continues.
        while ((!(doesReceivedOnceOkToStartFromTurningBT)) && numberOfRetries < numberOfMaximretries) {
            doesReceivedOnceOkToStartFromTurningBT = startHardware();
            if (!(doesReceivedOnceOkToStartFromTurningBT)) {
                Log.alwaysWarn(TAG, "tryToStartHardware >> didnt suceed in start hardware, new try...");
                try {
                    Thread.sleep(delayFori);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            numberOfRetries++;
        }
    }
    public void addUUIDScanFilter(String uuid) {
        // This is a 23-byte pattern: the 16 bytes decoded from the hex string are copied into
        // offsets 2 through 17, and the mask passed with it selects which pattern bytes must
        // match. The uuid must decode to at least 16 bytes, or arraycopy throws.
        byte[] arr = {0,0,0,0,0, 0,0,0,0,0, 0,0,0,0,0, 0,0,0,0,0, 0,0,0};
        byte[] uuidbytes = hexStringToByteArray(uuid);
        System.arraycopy(uuidbytes, 0, arr, 2, 16);
        mScanfilter.add(new ScanFilter.Builder().setManufacturerData(0x4c, arr, new byte[]{0,0, -1,-1,-1,-1,-1,-1,-1,-1, -1,-1,-1,-1,-1,-1,-1,-1, 0,0,0,0,0}).build());
    }

    protected void collectBleData(String devAddress, int rssi, long time, byte[] scanRecord) {
        synchronized (bleMeasurement) {
            // Records arriving while paused, stopped or in error are discarded.
            if (mStatus == STATUS_RUNNING) {
                BleData bleData = new BleData(time, devAddress, scanRecord, rssi);
                bleMeasurement.addBleData(bleData);
            }
        }
    }

    @Override
    protected void finalize() {
        setSensorStatus(STATUS_OFF);
        this.mCtxtWrap = null;
    }

    public boolean hasFix() {
        return false;
    }

    /**
     * Binds the timer handler to the sensor thread's looper, so it needs myLooper set by run().
     * With a null looper the handler construction fails, and the catch only logs.
     */
    protected void initializePushBleDataTimer(){
        try {
            //using current looper
            if (pushDataTimmerHandler == null) //be sure to create timer only once!
                pushDataTimmerHandler = new Handler(myLooper);
            if (pushDataTimmerRunnable == null)
                pushDataTimmerRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Removing any pending READY_TO_SEND before sending keeps at most one
                        // queued. The runnable then reschedules itself with the current period,
                        // and stops rescheduling if the handler is null.
                        if (mBleCollectorHandler != null) {
                                mBleCollectorHandler.removeMessages(MSG_READY_TO_SEND);
                                mBleCollectorHandler.sendEmptyMessage(MSG_READY_TO_SEND);
                                    pushDataTimmerHandler.postDelayed(pushDataTimmerRunnable, mPushPeriodAccumulator);
                        }
                    }
                };
        }catch (Exception e){
            Log.writeToLog("BleSsnsor", e.getMessage());
            e.printStackTrace();
        }
    }
    @Override
    public boolean isActive() {
        boolean active = false;
        if (mCtxtWrap != null) {
            // From Android M on, location services must be on as well; otherwise the sensor
            // reports inactive regardless of adapter state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(!OSLocSensor.isLocationEnabled(mCtxtWrap))
                    return false;
            }
        }
        if (this.isHardwareCompatible()) {
            if (bluetooth != null && bluetooth.isEnabled()) {
                active = true;
            }
        }
        return active;
    }

    protected boolean isBleDataReadyToSend(long timeStamp) {
        // The comparison is strict. Example: with a period of 1100 and the last push at 10000, a
        // timestamp of 11100 gives 1100, which is not ready; 11101 is ready.
        long delaySinceLastSend = timeStamp - lastPushedDataTimestamp;
        boolean isTimeout = delaySinceLastSend > mPushPeriodAccumulator;
        return isTimeout;
    }

    public boolean isBleStartPending() {
        return bleStartPending;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean isHardwareCompatible() {
        // Requires both the Bluetooth system service and the LE package feature, and gives false
        // when there is no context.
        return mCtxtWrap != null && mCtxtWrap.getSystemService(Context.BLUETOOTH_SERVICE) != null
                && mCtxtWrap.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isOn() {
        return mStatus == STATUS_RUNNING;
    }

    @Override
    protected void logStatus(String msg) {
        // Counts [3, 5] produce " >> [3,5,]" with a trailing comma. The list is cleared
        // afterwards, so each report covers only the deliveries since the previous one.
        String listString = "";
        synchronized (sendIntervalDuration) {
            if (sendIntervalDuration.size() > 0) {
                listString = " >> [";
                for (Integer s : sendIntervalDuration) {
                    listString += s + ",";
                }
                listString += "]";
            }
            Log.logDebugLine(mCtxtWrap, TAG + msg + "[STATUS] with (" + sendIntervalDuration.size() + " meas): " + listString);
            sendIntervalDuration.clear();
        }
    }

    @Override
    public void pause() {
        Log.alwaysWarn(TAG, "Pause Ble sensors .....");

        if (mBleCollectorHandler == null)
            return;
        // Removing before sending coalesces repeated pause calls into one queued message.
        mBleCollectorHandler.removeMessages(MSG_PAUSE);
        mBleCollectorHandler.sendEmptyMessage(MSG_PAUSE);
    }

    public void pauseSensor() {
        // Status is set before finalizeBleSensors, and resumeSensor re-initializes only from this
        // PAUSE status.
        setSensorStatus(STATUS_PAUSE);
        finalizeBleSensors();
    }

    protected void pushBleData() {
        synchronized (bleMeasurement) {
            // In the handler path the caller already holds this lock, and the reentrant monitor
            // allows locking again. When the status is not RUNNING nothing is sent and the
            // measurement is kept, not reset.
            if (mStatus == STATUS_RUNNING) {
                if (mObserver != null) {
                    mObserver.onNewMeasurement(bleMeasurement);
                }

                if (mSensorObserver != null) {
                    Log.restricted(TAG, "*************** bleMeas : " + bleMeasurement.getNbMeas());
                    long dateOfDeliveryLong = System.currentTimeMillis();

                    // Serialized before the reset below, which empties the measurement.
                    mSensorObserver.notifyOfNewData(TSENSORTYPE.BLE, bleMeasurement.toByteArray());
                    synchronized (sendIntervalDuration) {
                        // The first delivery seeds the timestamp to now, so the five-minute branch
                        // cannot fire on it.
                        if (lastDeliveryCompleted == 0)
                            lastDeliveryCompleted = dateOfDeliveryLong;
                        sendIntervalDuration.add(bleMeasurement.getNbMeas());

                        // 300000 ms is five minutes. Example: previous delivery at 1000000 and now
                        // 1400000 gives a gap of 400000, which logs and clears the stats.
                        // Otherwise a list longer than DEFAULT_NB_SIZE_THRESHOLD triggers the log.
                        if ((lastDeliveryCompleted != 0) && (dateOfDeliveryLong > lastDeliveryCompleted + 300000L)) {
                            String msg = "delivery completed nothing since " + (dateOfDeliveryLong - lastDeliveryCompleted) + "ms";
                            logStatus(msg);
                        } else if (sendIntervalDuration.size() > DEFAULT_NB_SIZE_THRESHOLD) {
                            String msg = "delivery completed more than " + DEFAULT_NB_SIZE_THRESHOLD;
                            logStatus(msg);
                        }
                            lastDeliveryCompleted = dateOfDeliveryLong;
                    }
                }

                // The next isBleDataReadyToSend measures from the measurement's own timestamp, not
                // from the wall clock.
                lastPushedDataTimestamp = bleMeasurement.getmTimeStamp();
                bleMeasurement.reset();
            }
        }
    }

    @Override
    public void quit() {
        // The hasMessages guard means repeated quit calls queue only one MSG_QUIT.
        if (mBleCollectorHandler == null || mBleCollectorHandler.hasMessages(MSG_QUIT)) {
            return;
        }
        mBleCollectorHandler.sendEmptyMessage(MSG_QUIT);
    }

    public void quitImpl() {
        // Runs on the sensor thread when MSG_QUIT is handled.
        super.quit();
    }

    public void registerOutputInterface(MeasurementListener listener) {
        this.mObserver = listener;
    }

    @Override
    public void reset()
    {
        // The base reset runs on the caller thread, before any message is posted.
        super.reset();
        Log.logDebugLine(mCtxtWrap.getApplicationContext(),  TAG + " Reset Ble sensors from native ..... " + resetEnabled);
        Log.alwaysWarn(TAG, "Reset Ble sensors from native ..... " + resetEnabled);

        if (mBleCollectorHandler == null)
        {
            return;
        }
        else
        {
            // When resets are disabled, only the base reset and the logging happen.
            if (resetEnabled) {
                mBleCollectorHandler.removeMessages(MSG_RESET);
                mBleCollectorHandler.sendEmptyMessage(MSG_RESET);
            }
        }

    }

    public void resetImpl(boolean fromScan){
        // Uses elapsed realtime, so device sleep counts toward the gap and wall-clock changes do
        // not.
        long timeElasped = SystemClock.elapsedRealtime() - lastStartScanTimeStamp;
        Log.logDebugLine(mCtxtWrap.getApplicationContext(), TAG + "resetImpl >> Reset BLE with status: "
               + mStatus + ", mode: " + mPowerMode + ", mIsLogger/advanced: " + mIsLogger + "/"+advancedControl );
        // In VERY_LOW mode a reset never does anything.
        if (mPowerMode.equals(PowerMode.VERY_LOW)) {
            return;
        }
        // Acts only while the sensor is ordered on and is running or in error.
        if ((mStatus == STATUS_RUNNING || mStatus == STATUS_ERROR) && mOrder == ORDER_TURN_ON) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                // Example: a scan started at 100000 and a reset at 104000 give 4000, which is
                // below 6000, so the reset is ignored unless advancedControl is set.
                if(timeElasped < ANDROID_N_MIN_SCAN_CYCLE && !advancedControl ){
                    Log.alwaysWarn(TAG, "Reset BLE ignored to prevent reset scan too frequently on Android N ");
                } else{
                    // Both calls post messages. The stop runs before the start because the queue
                    // is FIFO and stopSensorImpl does not remove MSG_START.
                    stopSensor();
                    startSensor();
                    // Records when the restart was requested, not when the scan actually
                    // restarted.
                    lastStartScanTimeStamp = SystemClock.elapsedRealtime();
                }
            }else {
                // Before Android N the scanner itself is not reset; only the hardware is turned back on.
                if(advancedControl) {
                    if (bluetooth != null && !bluetooth.isEnabled()) {
                        tryToStartHardware();
                    }
                }
            }
        }
    }

    public void resetScanOnly() {
        Log.logDebugLine(mCtxtWrap.getApplicationContext(),  TAG + " resetScanOnly ..... " + resetEnabled);
        if (mBleCollectorHandler != null) {
            if (resetEnabled) {
                mBleCollectorHandler.removeMessages(MSG_RESET);
                // Unlike reset(), this skips super.reset and sends the message with the flag set
                // in its Bundle, so resetImpl receives fromScan true.
                Message message = new Message();
                message.what = MSG_RESET;
                Bundle b = new Bundle();
                b.putBoolean(SCAN_CALLBACK_RESET, true);
                message.setData(b);

                mBleCollectorHandler.sendMessage(message);
            }
        }
    }

    @Override
    protected boolean restartPushBleDataTimer(long timmerInterval)
    {
        // When the base call fails, this only creates the handler and runnable; it does not
        // schedule them. Returns true either way.
        if (!(super.restartPushBleDataTimer(timmerInterval)))
        {
            initializePushBleDataTimer();
        }
        return true;
    }
    @Override
    public void resume() {
        Log.alwaysWarn(TAG, "Resume Ble sensors .....");

        if (mBleCollectorHandler == null)
            return;
        mBleCollectorHandler.removeMessages(MSG_RESUME);
        mBleCollectorHandler.sendEmptyMessage(MSG_RESUME);
    }

    public void resumeSensor() {
        Log.alwaysWarn(TAG, "Resume Ble sensors >> isActive(): " + isActive()  + " && mStatus: " + mStatus);
        // Acts only on PAUSE status while active; otherwise the call just logs.
        if (isActive() && mStatus == STATUS_PAUSE) {
            initBleSensors(false);
        }
    }

    @Override
    public void run() {

        // Order matters: the looper must exist before SensorHandler is created, and myLooper must
        // be set before initializePushBleDataTimer builds its handler on it.
        Looper.prepare();
        myLooper = Looper.myLooper();
        Log.restricted(TAG, "BLE Looper.prepare() ");

        mBleCollectorHandler = new SensorHandler(this);
        // Starting undefined makes resetImpl ignore resets until startSensorImpl sets
        // ORDER_TURN_ON.
        mOrder = ORDER_UNDEFINED;

        initializePushBleDataTimer();
        // Blocks until the looper quits; all handler messages and timer posts execute here.
        Looper.loop();
    }

    public void setAdvancedControlEnabled(boolean advancedControl){
        this.advancedControl = advancedControl;
    }
    public abstract void setDevicesFilter(List<String> deviceList);

    public void setResetEnabled(boolean resetEnabled)
    {
        this.resetEnabled = resetEnabled;
    }
    /**
     * Restores the adapter to the on/off state seen at construction by posting START_HARDWARE or
     * STOP_HARDWARE. Returns true on every path, including when no change is needed.
     */
    public boolean setStateAsBefore() {
        if (mWasBlueToothEnabledAtAppStart == true) {
            if (bluetooth != null && bluetooth.getState() != BluetoothAdapter.STATE_ON) {
                Log.alwaysWarn(TAG, "Start hardware");
                mBleCollectorHandler.sendEmptyMessage(MSG_START_HARDWARE);
                return true;
            }
        }
        else
        {
            if (bluetooth != null && bluetooth.getState()!= BluetoothAdapter.STATE_OFF) {
                Log.alwaysWarn(TAG, "Stop hardware");
                mBleCollectorHandler.sendEmptyMessage(MSG_STOP_HARDWARE);
                return true;
            }
        }
        Log.alwaysWarn(TAG, "bluetooth is null");
        return true;
    }

    public void setUuidMap(UuidMap uuidMap, boolean fromReceiver) {
        // While the current order came from a broadcast, only maps coming from the receiver are applied.
        if (mOrderProvenance == 1 && !fromReceiver) {
            return;
        }

        // Cleared before the empty check, so an empty map leaves no filters at all.
        mScanfilter.clear();
        this.mUuidMap = uuidMap;
        if( this.mUuidMap.getUuids().keySet().isEmpty() == true )
        {
            return;
        }
        // The device-name filter is added first, then one filter per map entry.
        mScanfilter.add(new ScanFilter.Builder().setDeviceName("NAOT").build());
        Iterator it = (this.mUuidMap.getUuids()).entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            // TSENSORBLEUUID.SERVICE entries become service-UUID filters; every other value
            // becomes a manufacturer-data filter.
            boolean isService = pair.getValue().equals(TSENSORBLEUUID.SERVICE);
            String uuid = (String) pair.getKey();
            if (isService) {
                addServiceUUIDScanFilter(uuid);
            } else {
                addUUIDScanFilter(uuid);
            }
        }
    }

    @Override
    public synchronized boolean startSensor() {
        boolean status = false;
        // The timer is restarted on the caller thread before the handler check. Returns false only
        // while the handler does not yet exist, and a duplicate of a pending MSG_START is not
        // queued.
        restartPushBleDataTimer(mPushPeriodAccumulator);
        if (mBleCollectorHandler != null) {
            status = true;
            if (!mBleCollectorHandler.hasMessages(MSG_START))
            {
                mBleCollectorHandler.sendEmptyMessage(MSG_START);
            }
        }
        return status;
    }

    public boolean startSensorImpl(boolean fromTest) {
        Log.logDebugLine(mCtxtWrap, TAG + " startSensorImpl >> mIsLogger: "
                + mIsLogger + ", advancedControl: " + advancedControl+ ", isBleAvailable: " + isBleAvailable(mCtxtWrap));
        restartPushBleDataTimer(mPushPeriodAccumulator);
        // With advanced control, hardware start is retried before the status check, so it runs
        // even when the sensor is already running.
        if (advancedControl && !isBleAvailable(mCtxtWrap)) {
            tryToStartHardware();
        }
        // A sensor that is already running or paused returns true without re-initializing.
        if (mStatus == STATUS_RUNNING || mStatus == STATUS_PAUSE ) {
            return true;
        }
        mOrder = ORDER_TURN_ON;
        if (bluetooth != null && bluetooth.getState() != BluetoothAdapter.STATE_ON) {
            Log.writeToLog(TAG, "BLE hardware: "+bluetooth.getState());
        }
        // Only READY initializes. An init failure sets ERROR, which resetImpl still handles while
        // the order is TURN_ON.
        if (mStatus == STATUS_READY) {
            if (initBleSensors(fromTest)) {
                return true;
            }
            setSensorStatus(STATUS_ERROR);
        } else {
            Log.alwaysWarn(TAG, "Cannot start BLE sensor: previous state = " + mStatus);
            return false;
        }
        Log.alwaysWarn(TAG, "Cannot start BLE sensor: not available = " + mStatus);
        return false;
    }

    @Override
    public synchronized void stopSensor() {
        if (mBleCollectorHandler != null && !mBleCollectorHandler.hasMessages(MSG_STOP)) {
            mBleCollectorHandler.sendEmptyMessage(MSG_STOP);
        }
        // Wait a bit for the BLE sensor to stop.
        int loop = 0;
        try {
            // Polls at most 10 times at 20 ms, about 200 ms. It returns even if the status never
            // leaves RUNNING or PAUSE, and an interrupt ends the wait early.
            while (loop < 10) {
                if (mStatus != STATUS_RUNNING && mStatus != STATUS_PAUSE) {
                    break;
                }
                Thread.sleep(20);
                loop++;
            }
        } catch (InterruptedException e1) {
        }
        stopPushDataTimer();
    }

    public void stopSensorImpl() {
        stopPushDataTimer();
        Log.logDebugLine(mCtxtWrap.getApplicationContext(), TAG + "stopSensorImpl >> status: "
                + mStatus + ", order: " + mOrderProvenance );
        if(mBleCollectorHandler != null){
            // Pending pushes, pauses, resumes and resets are dropped so none run after the stop.
            // MSG_START is left queued, which lets a stop-then-start sequence from resetImpl
            // complete.
            mBleCollectorHandler.removeMessages(MSG_READY_TO_SEND);
            mBleCollectorHandler.removeMessages(MSG_RESUME);
            mBleCollectorHandler.removeMessages(MSG_PAUSE);
            mBleCollectorHandler.removeMessages(MSG_RESET);

            mBleCollectorHandler.removeMessages(MSG_STOP);
        }
        if (mStatus == STATUS_RUNNING || mStatus == STATUS_PAUSE) {
            finalizeBleSensors();
        } else {
            Log.alwaysWarn(TAG, "Cannot stop BLE sensor: previous state = " + mStatus);
        }

        // An order with provenance 1 also stops the hardware timer path via stopHardware.
        if (mOrderProvenance == 1) {
            stopHardware();
        }
        // Flushes the delivery stats. Zeroing lastDeliveryCompleted makes the first push of the
        // next session reseed it.
        logStatus("stopSensorImpl ");
        lastDeliveryCompleted = 0;
        mOrder = ORDER_TURN_OFF;
        // Returning to READY lets startSensorImpl initialize again on the next start.
        setSensorStatus(STATUS_READY);
    }
}
