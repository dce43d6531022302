/*
 * Polls the telephony service for cell information on a dedicated looper thread and delivers each
 * batch to the sensor observer as CELLINFO bytes. The constructor starts the thread, and its run()
 * creates myLooper and the static messageHandler. Public calls such as startSensor, stopSensor,
 * reset and quit post message codes, which the handler turns into startCollection, stopSensorImpl,
 * resetSensor and quitImpl on that thread. startCollection begins a self-rescheduling poll every
 * pollIntervalMillis; each poll that adds measurements delivers and clears cellInfoBuffer, and
 * delivery gaps are recorded for status logging.
 */
package com.telmeno.sensors;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.telmeno.helpers.Log;
import com.telmeno.models.BaseSensor;
import com.telmeno.models.CellInfoMeasurement;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.SensorConfigParam;
import com.telmeno.naosdk.api.TSENSORTYPE;

import java.lang.ref.WeakReference;

public class CellInfoSensor extends BaseSensor {
    /**
     * Delay in ms between two polls, 5000 by default.
     */
    protected long pollIntervalMillis = 5000;
    /**
     * Also serves as the lock for delivery.
     */
    protected final CellInfoMeasurement cellInfoBuffer;

    private TelephonyManager telephonyManager;
    private Handler pollHandler;
    /**
     * Static, so it holds the handler created by the most recent instance whose thread has run.
     */
    protected static CellInfoHandler messageHandler;


    private void initTelephonyManager() {
        telephonyManager = (TelephonyManager) mCtxtWrap.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Does nothing unless RUNNING, and then the buffer is kept. Otherwise it delivers, resets the
     * buffer even with no observer, and records the gap since the previous delivery. Example: last
     * at 10000, now at 45000, so 35000 is added and the gap over 30000 ms is logged.
     */
    private void deliverCellInfo() {
        synchronized (cellInfoBuffer) {
            if (mStatus != STATUS_RUNNING) return;
            if (mSensorObserver != null) {
                mSensorObserver.notifyOfNewData(TSENSORTYPE.CELLINFO, cellInfoBuffer.toByteArray());
                synchronized (sendIntervalDuration) {
                    long now = System.currentTimeMillis();
                    Log.restricted(TAG, "*************** cellInfoMeas : " + cellInfoBuffer.getNbMeas());
                    // Zero means no earlier delivery, so the first one only sets the reference
                    // time.
                    if (0 == lastDeliveryCompleted) {
                        lastDeliveryCompleted = now;
                    } else {
                        sendIntervalDuration.add((int) (now - lastDeliveryCompleted));
                    }
                    if (0 != lastDeliveryCompleted && now > lastDeliveryCompleted + 30000) {
                        logStatus("delivery completed nothing since " + (now - lastDeliveryCompleted) + "ms");
                    } else if (sendIntervalDuration.size() > DEFAULT_NB_SIZE_THRESHOLD) {
                        logStatus("delivery completed more than " + (DEFAULT_NB_SIZE_THRESHOLD));
                    }
                    lastDeliveryCompleted = now;
                }
            }
            cellInfoBuffer.reset();
        }
    }

    /**
     * Holds the sensor weakly so queued messages do not keep it reachable; messages that arrive
     * after it is collected are ignored.
     */
    protected static class CellInfoHandler extends Handler {
        protected WeakReference ownerRef;

        public CellInfoHandler(CellInfoSensor cellInfoSensor) {
            ownerRef = new WeakReference(cellInfoSensor);
        }

        @Override
        public void handleMessage(Message msg) {
            CellInfoSensor sensor = (CellInfoSensor) ownerRef.get();
            if (null == msg || null == sensor) {
                return;
            }
            // Unlisted codes are ignored. Case 1 takes the buffer lock before deliverCellInfo
            // takes it again, which works because Java monitors are reentrant.
            switch (msg.what) {
                case 2: {
                    sensor.startCollection();
                }
                break;
                case 1: {
                    synchronized (sensor.cellInfoBuffer) {
                        sensor.deliverCellInfo();
                    }
                }
                break;
                case 6: {
                    sensor.resetSensor();
                }
                break;
                case 5: {
                    sensor.stopSensorImpl();
                }
                break;
                case 7: {
                    sensor.quitImpl();
                }
                break;
            }
        }
    }

    /**
     * Only acts while RUNNING; stopSensorImpl sets READY, which lets startCollection begin a fresh
     * poll chain.
     */
    public void resetSensor() {
        Log.restricted(TAG, "reset lvl1");
        if (mStatus != STATUS_RUNNING) {
            return;
        }
        stopSensorImpl();
        startCollection();
    }

    /**
     * Each poll reschedules itself only while status is 2, and stopSensorImpl removes the pending
     * poll. A missing location permission ends the chain until startCollection runs again.
     */
    protected void schedulePoll() {
        final Runnable runnable = new Runnable() {
            public void run() {
                if (androidx.core.content.ContextCompat.checkSelfPermission(mCtxtWrap, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // Delivery happens only when addMeasurements reports that it took new data.
                if (cellInfoBuffer != null && cellInfoBuffer.addMeasurements(telephonyManager.getAllCellInfo())) {
                    deliverCellInfo();
                }
                if (mStatus == STATUS_RUNNING) {
                    schedulePoll();
                }
            }
        };
        // Created lazily on myLooper so polls run on the sensor thread.
        if (pollHandler == null) {
            pollHandler = new Handler(myLooper);
        }
        pollHandler.postDelayed(runnable, pollIntervalMillis);
    }

    /**
     * Returns true without a second chain if already RUNNING. It returns false if the status did
     * not become READY. The first poll fires pollIntervalMillis after scheduling.
     */
    public boolean startCollection() {
        if (mStatus == STATUS_RUNNING) {
            return true;
        }
        setSensorStatus(STATUS_READY);
        if (mStatus != STATUS_READY) {
            Log.alwaysWarn(TAG, "Cannot start cell-info sensor: previous state = " + mStatus);
            return false;
        }
        schedulePoll();
        setSensorStatus(STATUS_RUNNING);
        mOrder = ORDER_TURN_ON;
        return true;
    }

    @Override
    public void setConfigParam(SensorConfigParam configParam) {

    }

    @Override
    public void start() {
        super.start();
        Log.alwaysWarn(TAG, "Starting Cell Info sensors from native .....");
        switchSensor(ORDER_TURN_ON, ORDER_PROVENANCE_SERVICE);
    }

    @Override
    public void stop() {
        super.stop();
        Log.alwaysWarn(TAG, "Stoping Cell Info sensors from native .....");
        switchSensor(ORDER_TURN_OFF, ORDER_PROVENANCE_SERVICE);
    }

    /**
     * Removing before sending keeps at most one reset message queued.
     */
    @Override
    public void reset() {
        super.reset();
        Log.alwaysWarn(TAG, "Reset Cell Info sensors from native .....");
        if (messageHandler != null) {
            messageHandler.removeMessages(6);
            messageHandler.sendEmptyMessage(6);
        }
    }

    /**
     * Pausing and resuming have no effect; polling continues.
     */
    @Override
    public void pause() {
    }

    /**
     * Posts message 7 only if none is queued, so repeated calls quit once.
     */
    @Override
    public void quit() {
        if (messageHandler != null) {
            if (!messageHandler.hasMessages(7)) {
                messageHandler.sendEmptyMessage(7);
            }
        }
    }

    public void quitImpl() {
        super.quit();
    }

    @Override
    public void resume() {
    }

    /**
     * The thread starts before mCtxtWrap and cellInfoBuffer are assigned. With a null context the
     * status ends as ERROR and telephonyManager stays null.
     */
    public CellInfoSensor(ContextWrapper ctxtWrap, ISensorObserver sensorObserver) {
        super();
        TAG = "[CellInfo]";
        mSensorObserver = sensorObserver;
        mThread = new Thread(this);
        mThread.setName("CELL_INFO_ID_Thread");
        mThread.start();
        setSensorStatus(STATUS_OFF);
        if (ctxtWrap != null) {
            mCtxtWrap = ctxtWrap;
            setSensorStatus(STATUS_READY);
            initTelephonyManager();
        } else {
            setSensorStatus(STATUS_ERROR);
        }
        cellInfoBuffer = new CellInfoMeasurement();
    }

    @Override
    protected void finalize() {
        setSensorStatus(STATUS_OFF);
        mCtxtWrap = null;
        telephonyManager = null;
    }

    /**
     * Blocks in Looper.loop() until the looper quits; messageHandler exists only from this point
     * on.
     */
    @Override
    public void run() {
        Looper.prepare();
        myLooper = Looper.myLooper();
        Log.restricted(TAG, "Cell Info Looper.prepare() ");
        messageHandler = new CellInfoHandler(this);
        mOrder = ORDER_UNDEFINED;
        Looper.loop();
    }

    @Override
    public boolean isActive() {
        return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY
                && cellInfoBuffer != null;
    }

    /**
     * Allows to know if the sensor is in a running state
     *
     * @return Returns true if the sensor is running. If not returns false.
     */
    @Override
    public boolean isRunning() {
        return mStatus == STATUS_RUNNING;
    }

    /**
     * Returns false if the thread has not yet created messageHandler.
     */
    @Override
    public boolean startSensor() {
        if (messageHandler != null) {
            messageHandler.sendEmptyMessage(2);
            return true;
        }
        return false;
    }

    /**
     * Posts message 5 and then waits up to 10 × 20 ms = 200 ms for the status to leave
     * RUNNING/PAUSE. It returns either way, and an interrupt ends the wait.
     */
    @Override
    public void stopSensor() {
        if (messageHandler != null) {
            if (!messageHandler.hasMessages(5)) {
                messageHandler.sendEmptyMessage(5);
            }
        }
        int nbretry = 0;
        while (nbretry < 10) {
            try {
                if (mStatus == STATUS_RUNNING || mStatus == STATUS_PAUSE) {
                    Thread.sleep(20);
                } else {
                    break;
                }
            } catch (InterruptedException e) {
                break;
            }
            nbretry++;
        }
    }

    /**
     * Removes queued messages 1, 3, 4, 5 and 6 and every pending poll, then sets READY, which also
     * keeps any running poll from rescheduling.
     */
    public void stopSensorImpl() {
        Log.restricted(TAG, "stopSensorImpl");
        if (messageHandler != null) {
            messageHandler.removeMessages(1);
            messageHandler.removeMessages(4);
            messageHandler.removeMessages(3);
            messageHandler.removeMessages(6);
            messageHandler.removeMessages(5);
        }
        if (pollHandler != null) {
            pollHandler.removeCallbacksAndMessages(null);
        }
        mOrder = ORDER_TURN_OFF;
        setSensorStatus(STATUS_READY);
    }
}
