/*
 * Drives the magnetometer and gyroscope through a shared MemsSensor. The constructor looks up the
 * default magnetic-field sensor (type 2) and gyroscope (type 4), and startSensor registers them on
 * the MemsSensor's listener, so MemsSensor handles their events rather than this class. stopSensor
 * unregisters both and returns to the ready state. A worker thread runs its own looper, and start,
 * stop and reset go through switchSensor with the service provenance. startSensor depends on the
 * MemsSensor having started first, because MemsSensor.registerSensor uses a SensorManager that
 * MemsSensor only obtains when it registers its own sensors.
 */
package com.telmeno.sensors;

import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.telmeno.helpers.Log;
import com.telmeno.models.BaseSensor;
import com.telmeno.naosdk.api.SensorConfigParam;
import com.telmeno.naosdk.api.TSENSORPOWERMODE;

public class MemsMagnetoSensor extends BaseSensor {
    private MemsSensor memsSensor;
    protected int gyroStatus;
    private Sensor magneticSensor;
    private Sensor gyroSensor;

    public boolean isMagnetometerAvailable() {
        return isHardwareCompatible() && memsSensor != null && memsSensor.isMagneticAvailable();
    }

    public boolean isGyroAvailable() {
        return isHardwareCompatible() && memsSensor != null && memsSensor.isGyroAvailable();
    }

    public boolean isGyroActive() {
        // startSensor sets 2 after registering the gyroscope and stopSensor replaces it with 1, so
        // this is true only between a gyroscope registration and the next stop.
        return gyroStatus == 2;
    }


    public MemsMagnetoSensor(ContextWrapper androidApplication, MemsSensor memsSensor2) {
        this.TAG = "[MemsMagneto]";
        this.memsSensor = memsSensor2;
        ContextWrapper mCtxtWrap = androidApplication;
        SensorManager sensorManager = (SensorManager) mCtxtWrap.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null when the device lacks that type; startSensor skips a null
        // entry and stopSensor passes it to unregisterSensor, which ignores null.
        this.magneticSensor = sensorManager.getDefaultSensor(2);
        this.gyroSensor = sensorManager.getDefaultSensor(4);
        // The thread runs run(), which prepares a looper and blocks in Looper.loop, so the thread
        // stays alive to process messages posted to that looper.
        this.mThread = new Thread(this);
        this.mThread.setName("MS_Magneto_Thread");
        this.mThread.start();
        this.mCtxtWrap = mCtxtWrap;

        setSensorStatus(STATUS_READY);
    }

    protected void finalize() {
        stopSensor();
    }

    public boolean isActive() {
        return isHardwareCompatible();
    }

    public boolean isHardwareCompatible() {
        return this.mCtxtWrap.getSystemService(Context.SENSOR_SERVICE) != null;
    }

    public boolean isRunning() {
        return this.mStatus == STATUS_RUNNING;
    }

    public void pause() {
    }

    public void reset() {
        super.reset();
        // Only a sensor that is running under an on order is restarted, by an off order followed
        // by an on order.
        if (this.mStatus == STATUS_RUNNING && this.mOrder == ORDER_TURN_ON) {
            switchSensor(ORDER_TURN_OFF, ORDER_PROVENANCE_SERVICE);
            switchSensor(ORDER_TURN_ON, ORDER_PROVENANCE_SERVICE);
        }
    }

    public void resume() {

    }



    public void run() {
        Looper.prepare();
        myLooper = Looper.myLooper();
        mOrder = ORDER_TURN_OFF;
        Looper.loop();
    }

    public void setConfigParam(SensorConfigParam sensorConfigParam) {

    }

    public void setPowerMode(TSENSORPOWERMODE tsenrsorpowermode) {

    }

    public void start() {
        super.start();
        Log.alwaysWarn(getClass().getName(), "Starting Mems Magneto sensors from native .....");
        switchSensor(ORDER_TURN_ON, ORDER_PROVENANCE_SERVICE);
    }

    public boolean startSensor() {
        // Each sensor is registered on its own. The status becomes running only when the
        // magnetometer exists, yet the method returns true even when neither sensor is registered.
        if (!(this.memsSensor == null || (magneticSensor == null))) {
            this.memsSensor.registerSensor(this.magneticSensor);
            setSensorStatus(STATUS_RUNNING);
            mOrder = ORDER_TURN_ON;
        }
        if (!(this.memsSensor == null || (gyroSensor == null))) {
            this.memsSensor.registerSensor(this.gyroSensor);
            gyroStatus = 2;
            mOrder = ORDER_TURN_ON;
        }

        return true;
    }

    public void stop() {
        super.stop();
        Log.alwaysWarn(getClass().getName(), "Stoping Mems Magneto sensors from native .....");
        switchSensor(ORDER_TURN_OFF, ORDER_PROVENANCE_SERVICE);
    }

    public void stopSensor() {
        MemsSensor memsSensor2 = this.memsSensor;
        if (memsSensor2 != null) {
            memsSensor2.unregisterSensor(this.magneticSensor);
        }
        if (this.gyroSensor != null) {
            if (memsSensor2 != null) {
                memsSensor2.unregisterSensor(this.gyroSensor);
            }
            gyroStatus = 1;
        }

        setSensorStatus(STATUS_READY);
        mOrder = ORDER_TURN_OFF;
    }
}
