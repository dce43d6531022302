/*
 * Wraps the platform's significant-motion trigger sensor. The constructor looks up the sensor and
 * builds the trigger listener. startSensor arms a one-shot request and stopSensor cancels it. Each
 * trigger records the first event's times, notifies the MotionEventListener given to setListener,
 * and re-arms through startSensor. Without the sensor, start and stop only log a warning.
 */
package com.telmeno.sensors;

import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;

import com.telmeno.helpers.Log;
import com.telmeno.models.BaseSensor;
import com.telmeno.naosdk.api.ISensorObserver;

import motion.MotionEventListener;

public class SignificantMotionSensor  extends BaseSensor {

	private boolean significantMotionSupported = false;
	private final SensorManager sensorManager;
	private final Sensor motionSensor;
	private final TriggerEventListener triggerListener;
	/**
	 * Together with triggerTimeMillis, zero means no trigger has arrived yet; both are set once,
	 * from the first event, and nothing here clears them.
	 */
	private long triggerTimestamp = 0L;
	private long triggerTimeMillis = 0L;
	private MotionEventListener listener;
	
	public void setListener(MotionEventListener l) {
		listener=l;
	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public boolean isRunning() {
		return false;
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public boolean startSensor() {
		if (significantMotionSupported){
			sensorManager.requestTriggerSensor(triggerListener, motionSensor);
		} else {
			Log.alwaysWarn(TAG, "Device not support SignificantMotion");
		}
		// Reports success even when the device lacks the sensor and nothing was armed.
		return true;
	}

	@Override
	public void stopSensor() {
		if (significantMotionSupported){
			sensorManager.cancelTriggerSensor(triggerListener, motionSensor);
		} else {
			Log.alwaysWarn(TAG, "Device not support SignificantMotion");
		}
	}

	@Override
	public void run() {
	}

	public SignificantMotionSensor(ContextWrapper context, ISensorObserver observer) {

		TAG = "[SignificantMotion]";

		if (context != null) {
			mCtxtWrap = context;
		}

		sensorManager = (SensorManager) mCtxtWrap.getSystemService(Context.SENSOR_SERVICE);
		motionSensor = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
		// Every later request or cancel is guarded by this flag, so an absent sensor is never
		// passed to the manager.
		significantMotionSupported = motionSensor != null;

		triggerListener = new TriggerEventListener() {
			@Override
			public void onTrigger(TriggerEvent event) {

				if (triggerTimestamp == 0L && triggerTimeMillis == 0L) {
					triggerTimestamp = event.timestamp;
					triggerTimeMillis = System.currentTimeMillis();
				}
				// setListener must have been called before the first trigger, since the listener
				// is used without a null check.
				listener.motionStartEvent();
				// trigger sensors fire once, so re-arm it
				startSensor();
			}
		};
	}

}
