/*
 * Abstract base for sensors exposed through the sensor proxy type. Subclasses supply startSensor
 * and stopSensor, and switchSensor routes turn-on and turn-off orders to them while recording
 * where each order came from. A Handler-driven push timer is restarted with
 * restartPushBleDataTimer and cancelled by stop and quit; quit also ends the sensor thread's
 * Looper. Delivery intervals collected in sendIntervalDuration are summarised and cleared by
 * logStatus, which both stop and quit call.
 */
package com.telmeno.models;

import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.ISensorProxy;
import com.telmeno.naosdk.api.SensorConfigParam;
import com.telmeno.naosdk.api.TSENSORPOWERMODE;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSensor extends ISensorProxy implements Runnable {
    public static final int STATUS_ERROR = -1;
    public static final int STATUS_OFF = 0;
    public static final int STATUS_READY = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_PAUSE = 3;
    public String TAG;
    protected int mStatus;
    protected ISensorObserver mSensorObserver;

    protected Looper myLooper;
    protected Thread mThread;

    public static final int ORDER_TURN_ON = 0;
    public static final int ORDER_TURN_OFF = 1;
    public static final int ORDER_UNDEFINED=-1;
    protected int mOrder = ORDER_TURN_OFF;

    public static final int ORDER_PROVENANCE_SERVICE = 0;
    public static final int ORDER_PROVENANCE_LOGGER = 1;
    public static final int ORDER_PROVENANCE_UNDEFINED = -1;
    protected int mOrderProvenance = ORDER_PROVENANCE_UNDEFINED;

    /**
     * Set to true once any order arrives from the logger provenance; nothing in this class sets it
     * back to false.
     */
    protected boolean mIsLogger = false;

    public BaseSensor()
    {
        // Simple class name in brackets, so each subclass prefixes its log lines with its own
        // name.
        TAG = "[" + getClass().getSimpleName() + "]";
    }

    protected ContextWrapper mCtxtWrap = null;

    /**
     * Intervals waiting for the next logStatus report; the list is also the lock that report holds
     * while reading and clearing it.
     */
    protected final List<Integer> sendIntervalDuration = new ArrayList<Integer>();
    protected long lastDeliveryCompleted  = 0;
    protected int DEFAULT_NB_SIZE_THRESHOLD = 120;

    /**
     * Reports the sum and integer mean of the collected intervals, then clears them under the same
     * lock, so the next report covers only newer entries. For example, 100, 200 and 301 give sum
     * 601 and mean 200, and an empty list reports 0 and 0. If the debug log fails, a warning is
     * written instead and the list is still cleared.
     */
    protected void logStatus(String header) {

        int sumDuration = 0;
        int meanDuration = 0;

        synchronized (sendIntervalDuration) {
            if (sendIntervalDuration.size() > 0) {
                for (Integer i : sendIntervalDuration) {
                    sumDuration += i;
                }
                meanDuration = sumDuration / sendIntervalDuration.size();
            }


            try{
                Log.logDebugLine(mCtxtWrap, TAG + header + " [STATUS] sum (" + sumDuration + ") with (" + sendIntervalDuration.size() + " meas)" + meanDuration);
            }catch (Exception e){
                Log.alwaysWarn("DBG__","logDebugLine failed with error : "+e);
            }


            sendIntervalDuration.clear();
        }

    }

    public abstract boolean startSensor();
    public abstract void stopSensor();


    public void quit()
    {
        logStatus("delivery completed Quit");
        lastDeliveryCompleted = 0;
        stopPushDataTimer();

        // The Looper stays null unless the sensor thread prepared one; quitting it ends that
        // thread's message loop.
        if (myLooper != null)
            myLooper.quit();
    }

    @Override
    public void reset() {
        Log.logDebugLine(mCtxtWrap, TAG + " >> Reset sensor from native .....");
    }

    @Override
    public void start() {
        Log.logDebugLine(mCtxtWrap, TAG + " >> Starting sensor from native .....");
    }

    @Override
    public void stop() {
        stopPushDataTimer();
        logStatus( " >> Stoping sensor from native ..... " + TAG + "delivery completed");
    }
    protected Handler pushDataTimmerHandler;
    protected Runnable pushDataTimmerRunnable;

    @Override
    public void setPowerMode(TSENSORPOWERMODE arg0) {

    }

    public void setSensorObserver(ISensorObserver observer) {
        mSensorObserver = observer;
    }

    /**
     * Removing the pending runnable before posting keeps at most one push scheduled. Returns false
     * and schedules nothing when the handler has not been created.
     */
    protected boolean restartPushBleDataTimer(long duration)
    {
        if (pushDataTimmerHandler != null) {
            pushDataTimmerHandler.removeCallbacks(pushDataTimmerRunnable);
            pushDataTimmerHandler.postDelayed(pushDataTimmerRunnable, duration);
            return true;
        }

        return false;
    }
    @Override
    public void setConfigParam(SensorConfigParam arg0) {

    }

    public void setSensorStatus(int status)
    {
        mStatus = status;
    }


    /**
     * An order acts only on a change. ON calls startSensor unless mOrder is already ON, OFF calls
     * stopSensor unless mOrder is already OFF, and any other order value is ignored. This method
     * does not update mOrder itself.
     */
    public void switchSensor(int order, int orderProvenance)
    {
        if (orderProvenance == ORDER_PROVENANCE_LOGGER)
            mIsLogger = true;

        if (mOrder != ORDER_TURN_ON && order == ORDER_TURN_ON) {
            mOrderProvenance = orderProvenance;
            startSensor();
        } else if (mOrder != ORDER_TURN_OFF && order == ORDER_TURN_OFF) {
            mOrderProvenance = orderProvenance;
            stopSensor();
        }
    }

    protected void stopPushDataTimer()
    {
        // A null token removes every pending callback and message on the handler, not just the
        // push runnable.
        if(pushDataTimmerHandler != null)
            pushDataTimmerHandler.removeCallbacksAndMessages(null);
    }

}
