/*
 * Collects accelerometer, gravity, rotation-vector, gyroscope and magnetic-field events into
 * SensorSample snapshots, batches them, and hands a batch to the listener and the native observer
 * about once per second. onSensorChanged fixes the time base on the first event and passes each
 * event to processEvent. processEvent remaps the axes for the display rotation and writes the
 * values into the shared memsInfo sample. onSensorChanged then calls deliverMeasurement once more
 * than a second of sensor time has passed. registerSensors allocates the buffers and registers the
 * accelerometer-type sensors itself, while the magnetometer, and the gyroscope unless required,
 * are left for MemsMagnetoSensor to register through registerSensor.
 */
package com.telmeno.sensors;

import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Surface;
import android.view.WindowManager;

import com.telmeno.helpers.Log;
import com.telmeno.models.BaseSensor;
import com.telmeno.models.MeasurementListener;
import com.telmeno.models.SensorSample;
import com.telmeno.models.SensorSampleBatch;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.SensorConfigParam;
import com.telmeno.naosdk.api.TSENSORPOWERMODE;
import com.telmeno.naosdk.api.TSENSORTYPE;

import java.util.List;

public class MemsSensor extends BaseSensor implements SensorEventListener {
    private List sensorList;
    private static String[] sensorTags = new String[]{"ST"};
    private float[] adjustedValues;
    private boolean firstEvent;
    private float[] gravityValues;
    private boolean accelerometerAvailable = false;
    private boolean gyroAvailable = false;
    private boolean magneticAvailable = false;
    private float[] inclinationMatrix;
    private float[] rotationMatrix;
    private long baseTimestamp;
    private long baseWallClock;
    private int displayRotation;
    private SensorManager sensorManager;
    private float[] orientation;
    private long lastSampleTime = 0;
    private long lastEventTime = 0;

    private boolean gyroRequired = false;

    private SensorSample memsInfo;
    private synchronized void processEvent(SensorEvent event) {
    	// Events that arrive before registerSensors has allocated the sample and batch are
    	// dropped.
    	if (memsInfo == null || memsMeasurement == null) {
    		return;
    	}

    	long deltaTime = event.timestamp - lastSampleTime;
        
        // A new sample is cut only when the timestamp moves on. The snapshot holds the state
        // before this event is applied, and events that share a timestamp update the same sample.
        // The first event only records its time, because lastSampleTime starts at 0.
        if (deltaTime > 1) {  //nanosecond
            if (lastSampleTime > 0) {
                SensorSample mItem = new SensorSample(memsInfo);
                memsMeasurement.addSample(mItem);
                // After the copy, the gyroscope values held in magneticField are cleared, so a
                // sample with no new gyroscope event carries zeros.
                memsInfo.magneticField[0] = 0.0f;
                memsInfo.magneticField[1] = 0.0f;
                memsInfo.magneticField[2] = 0.0f;

            }
            lastSampleTime = event.timestamp;
        }
        // Converts the event's nanosecond clock to wall-clock milliseconds measured from the first
        // event: with a base of 5,000,000,000 ns at 1,000 ms, an event at 5,250,000,000 ns gets
        // 1,000 + 250 = 1,250 ms.
        long t = baseWallClock + ((event.timestamp - baseTimestamp) / 1000000);
        memsInfo.timestamp = t;
        boolean activeStateUpdate = true;
        // The timestamp is stored even when the sensor is not running, but no values are written
        // then.
        if (mStatus != STATUS_RUNNING) {
        	activeStateUpdate = false;
        }
        
        if (!activeStateUpdate) {
        	return;
        }

        // The display rotation is read on every event, so turning the device takes effect on the
        // next event.
        displayRotation = ((WindowManager) mCtxtWrap.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

        adjustedValues = event.values.clone();
        // The raw gravity values, cloned before the axis remap below, are what getRotationMatrix
        // receives.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER || event.sensor.getType() == Sensor.TYPE_GRAVITY) gravityValues = adjustedValues.clone();
        // Remaps x and y into the display's frame and leaves z untouched. With ROTATION_90, raw
        // (3, 4) becomes (-4, 3); ROTATION_0 keeps the raw values.
        if (displayRotation == Surface.ROTATION_270) {
            adjustedValues[0] = event.values[1];
            adjustedValues[1] = -event.values[0];
        } else if (displayRotation == Surface.ROTATION_90) {
            adjustedValues[0] = -event.values[1];
            adjustedValues[1] = event.values[0];
        } else if (displayRotation == Surface.ROTATION_180) {
            adjustedValues[0] = -event.values[0];
            adjustedValues[1] = -event.values[1];
        }

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER ||
                event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION ||
                event.sensor.getType() == Sensor.TYPE_GRAVITY) {
            // Accelerations are expressed in units of g with the sign flipped, so a raw 9.80665
            // m/s² becomes -1.0.
            for(int i = 0;  i < 3 ; i++) {
                adjustedValues[i] = - adjustedValues[i] / SensorManager.GRAVITY_EARTH;
            }
        }

        // Accelerometer, gravity and linear acceleration break out of the switch to reach the
        // acceleration assignment below; the other types return before it.
        switch (event.sensor.getType()) {

            case Sensor.TYPE_ACCELEROMETER:
                // The accelerometer fills position, rotation and, after the switch, acceleration
                // with the same normalized, remapped values.
                memsInfo.position = adjustedValues.clone();
                memsMeasurement.setWifiDisabled(true);
                memsInfo.rotation = adjustedValues.clone();
                memsMeasurement.setBleDisabled(true);
                break;

            case Sensor.TYPE_GRAVITY:
                memsInfo.rotation = adjustedValues.clone();
                memsMeasurement.setBleDisabled(true);
                break;

            case Sensor.TYPE_LINEAR_ACCELERATION :
                break;
                
            case Sensor.TYPE_MAGNETIC_FIELD:
                memsInfo.uncertainties = adjustedValues.clone();
                memsMeasurement.setGpsDisabled(true);

                memsInfo.speedAccuracy = event.accuracy;

                // The rotation matrix is built from the raw, unremapped gravity and magnetic
                // vectors, so it is in device coordinates. gravityValues holds zeros until an
                // accelerometer or gravity event arrives.
                SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravityValues, event.values);

                SensorManager.getOrientation(rotationMatrix, orientation);
                // The azimuth in degrees is shifted by 90 for each rotation step and is not
                // wrapped: an azimuth of 300° with ROTATION_270 (value 3) gives 570.
                memsInfo.vAccuracy = (float) Math.toDegrees(orientation[0]) + (displayRotation * 90);
                return;

            case Sensor.TYPE_GYROSCOPE:
                memsInfo.magneticField = adjustedValues.clone();
                memsMeasurement.setSensorDisabled(true);
                return;

            case Sensor.TYPE_ROTATION_VECTOR :
                memsInfo.velocity = adjustedValues.clone();
                memsMeasurement.setMotionDisabled(true);

                // The rotation vector yields a second azimuth in the same way, stored in
                // hAccuracy, while the magnetometer's azimuth goes to vAccuracy.
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                SensorManager.getOrientation(rotationMatrix, orientation);
                memsInfo.hAccuracy =  (float) Math.toDegrees(orientation[0]) + (displayRotation * 90);
                return;

            default:
            	return;
        }

        // accelerometer, gravity and linear acceleration samples
        memsInfo.acceleration = adjustedValues.clone();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event != null) {
            // registerSensors sets firstEvent, so each restart fixes a new time base from its
            // first event.
            if (firstEvent) {
                lastEventTime = event.timestamp;
                baseTimestamp = event.timestamp;
                baseWallClock = System.currentTimeMillis();
                firstEvent = false;
            }
            processEvent(event);

            // Delivery is paced by sensor time, not by a timer. With events every 20 ms, the first
            // delivery comes on the first event more than one second after the base, and nothing
            // is delivered if events stop.
            if ((double) (event.timestamp - lastEventTime) > (1.0 * Math.pow(10.0, 9.0))) { //every 1.0 second
                lastEventTime = event.timestamp;
                deliverMeasurement();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }



    private SensorSampleBatch memsMeasurement;
    private MeasurementListener measurementListener;

    /**
     * unregisterListener(this) removes this listener from every sensor, including those that
     * MemsMagnetoSensor registered on it.
     */
    private synchronized void unregisterListeners() {
        if (this.sensorManager != null) {
            this.sensorManager.unregisterListener(this);
        }
    }

    public boolean isMagneticAvailable() {
        return this.magneticAvailable;
    }

    public boolean isGyroAvailable() {
        return this.gyroAvailable;
    }

    /**
     * Resets the buffers, clocks and firstEvent so that a restart begins with a fresh time base
     * and batch, then scans every sensor (-1 is Sensor.TYPE_ALL). Each matching sensor is
     * registered, so a device with two sensors of one type gets both. The method always returns
     * true.
     */
    private boolean registerSensors() {

        this.memsInfo = new SensorSample();
        this.memsMeasurement = new SensorSampleBatch();

        this.adjustedValues = new float[3];
        this.gravityValues = new float[3];
        this.orientation = new float[3];

        this.rotationMatrix = new float[9];
        this.inclinationMatrix = new float[9];
        lastSampleTime = 0;
        lastEventTime = 0;
        firstEvent = true;
        SensorManager sensorManager2 = (SensorManager) mCtxtWrap.getSystemService(Context.SENSOR_SERVICE);
        this.sensorManager = sensorManager2;
        this.sensorList = sensorManager2.getSensorList(-1);
        
        for (Object sensor: sensorList) {
            Sensor sensor2 = (Sensor)sensor;
            switch (sensor2.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                case Sensor.TYPE_LINEAR_ACCELERATION:
                case Sensor.TYPE_GRAVITY:
                case Sensor.TYPE_ROTATION_VECTOR:
                    accelerometerAvailable =  true;
                    break;
                case Sensor.TYPE_GYROSCOPE :
                    gyroAvailable = true;
                    // gyroRequired is never cleared in this class, so once it is set, later starts
                    // keep registering the gyroscope.
                    if (mOrderProvenance == 1) {
                        gyroRequired = true;
                    }
                    if (!gyroRequired) {
                        continue;
                    }
                    break;
                // Only the flag is set here; MemsMagnetoSensor registers the magnetometer and
                // reads this flag through isMagneticAvailable.
                case Sensor.TYPE_MAGNETIC_FIELD:
                    magneticAvailable = true;
                    continue;   // not registered here
                default:
                    continue;
            }
            registerSensor(sensor2);
        }

        return true;
    }

    private void deliverMeasurement() {
        // When the sensor is not running, nothing is delivered and the batch is kept.
        if (mStatus == STATUS_RUNNING) {
            if (measurementListener != null && memsMeasurement != null) {
                measurementListener.onNewMeasurement(memsMeasurement);
            }

            ISensorObserver observer = mSensorObserver;

            if (observer != null) {
                Log.restricted(TAG, "*************** memsMeas : " + memsMeasurement.getNbMeas());
                // The observer receives the batch in serialized form, while the listener above
                // gets the batch object itself, which this sensor drops once a fresh batch
                // replaces it.
                observer.notifyOfNewData(TSENSORTYPE.MEMS, memsMeasurement.toByteArray());

                // Check that something is received and processed
                synchronized (sendIntervalDuration) {
                    // Records the gap since the previous delivery. The first delivery only sets
                    // the time; a gap over 30 s logs a stall, and otherwise the log fires once
                    // more than DEFAULT_NB_SIZE_THRESHOLD intervals are stored.
                    long now = System.currentTimeMillis();
                    if (lastDeliveryCompleted == 0) {
                        lastDeliveryCompleted = now;
                    } else {
                        sendIntervalDuration.add((int)(now-lastDeliveryCompleted));
                    }
                    if (lastDeliveryCompleted != 0) {
                        if (now > lastDeliveryCompleted+30000L) {
                            logStatus("delivery completed nothing since "+(now-lastDeliveryCompleted)+"ms");
                        } else {
                            if (sendIntervalDuration.size() > DEFAULT_NB_SIZE_THRESHOLD) {
                                logStatus("More than "+DEFAULT_NB_SIZE_THRESHOLD+" MemsInfo delivery completed");
                            }
                        }
                    }
                    lastDeliveryCompleted = now;
                }
            }
            // A new batch starts after each delivery, so each sample is sent once.
            this.memsMeasurement = new SensorSampleBatch();
        }
    }

    public void registerSensor(Sensor sensor) {
        Log.restricted(getClass().getName(), "registerSensor: " + (sensor == null ? "null" : sensor.getName()));
        if (sensor != null) {
            // Delay code 1 is SensorManager.SENSOR_DELAY_GAME. sensorManager is only set in
            // registerSensors, so this call must come after this sensor has started.
            this.sensorManager.registerListener(this, sensor, 1);
        }
    }

    public void unregisterSensor(Sensor sensor) {
        if (sensor != null) {
            this.sensorManager.unregisterListener(this, sensor);
        }
    }

    public MemsSensor(ContextWrapper androidApp, ISensorObserver observer) {
        this.TAG = "[Mems]";

        setSensorObserver(observer);

        // Worker thread running its own looper
        this.mThread = new Thread(this);
        this.mThread.setName("MS_Thread");
        mThread.start();

        int status;
        // A null context leaves the status at -1; otherwise the status is 1.
        if (androidApp == null) {
        	status = -1;
        } else {
            this.mCtxtWrap = androidApp;
        	status = 1;
        }
        
        setSensorStatus(status);
    }
    
    @Override
    protected void finalize() {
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
    public void setConfigParam(SensorConfigParam NAOSensorConfigparam) {
        
    }
    public void setPowerMode(TSENSORPOWERMODE tsenrsorpowermode) {
        
    }
    public void start() {
        super.start();
        Log.alwaysWarn(getClass().getName(), "Starting Mems sensors from native .....");
        switchSensor(ORDER_TURN_ON, ORDER_PROVENANCE_SERVICE);
    }

    public boolean startSensor() {
        // Starting requires the ready state, so a second start while running is refused and
        // logged.
        if (mStatus != STATUS_READY) {
            Log.alwaysWarn(getClass().getName(), "Cannot start MEMS sensor: previous state = " + this.mStatus);
            return false;
        } else if (registerSensors()) {
            setSensorStatus(STATUS_RUNNING);
            mOrder = ORDER_TURN_ON;
            return true;
        } else {
        	setSensorStatus(STATUS_ERROR);
            Log.alwaysWarn(getClass().getName(), "Cannot start MEMS sensor: not available = " + this.mStatus);
            return false;
        }
    }

    public void stop() {
        super.stop();
        Log.alwaysWarn(getClass().getName(), "Stoping Mems sensors from native .....");
        switchSensor(ORDER_TURN_OFF, ORDER_PROVENANCE_SERVICE);
    }

    public void stopSensor() {
    	// Stopping a sensor that is not running is only logged.
    	if (mStatus != STATUS_RUNNING) {
            Log.restricted(getClass().getName(), "Cannot stop MEMS sensor: previous state = " + this.mStatus);
    	} else {
	    	unregisterListeners();
            setSensorStatus(STATUS_READY);
            mOrder = ORDER_TURN_OFF;
    	}
    }
}
