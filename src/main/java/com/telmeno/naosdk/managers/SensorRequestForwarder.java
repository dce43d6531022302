/*
 * Translates the SDK's internal sensor requests and Bluetooth errors into calls on the app's
 * NAOSensorsListener, posting each call to the given Handler. Requests for Bluetooth or Wi-Fi
 * first check whether system location is enabled and, if not, also ask for location. The
 * activation and calibration-done notifications are accepted and do nothing. A null listener turns
 * every forwarded call into a no-op.
 */
package com.telmeno.naosdk.managers;

import android.content.ContextWrapper;
import android.os.Handler;

import com.telmeno.naosdk.api.ISensorRequestListener;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.sensors.BleSensor;
import com.telmeno.sensors.OSLocSensor;

/**
 * Forwards ISensorRequestListener internal events to NAOSensorsListener external events
 */
public class SensorRequestForwarder extends ISensorRequestListener {
    private Handler handler;
    private NAOSensorsListener sensorsListener;
    private ContextWrapper contextWrapper;

    /**
     * The handler decides which thread runs the listener callbacks; contextWrapper is used only
     * for the location and Bluetooth availability checks.
     */
    public SensorRequestForwarder(Handler handler, NAOSensorsListener listener, ContextWrapper contextWrapper) {
        this.handler = handler;
        this.sensorsListener = listener;
        this.contextWrapper = contextWrapper;
    }

    @Override
    public void onBleActivated() {

    }

    @Override
    public void onBleError(final int errorCode) {
        if (sensorsListener!=null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // The listener is checked again when the Runnable runs, since it executes
                    // later on the handler's thread.
                    if (sensorsListener != null)
                        sensorsListener.onBleError(errorCode);
                }
            };
            handler.post(runnable);
        }
    }

    @Override
    public void onCompassCalibrated() {

    }

    @Override
    public void onLocationActivated() {

    }

    @Override
    public void onRequestedBle(String code) {
        // Location is requested before the Bluetooth check, so a device with location off and
        // Bluetooth available still gets requiresLocationOn but no requiresBLEOn; with both off,
        // the two requests are posted in that order.
        if (!OSLocSensor.isLocationEnabled(contextWrapper)) {
            onRequestedLocation(code);
        }
        if (BleSensor.isBleAvailable(contextWrapper)) {
            return;
        }
        if (sensorsListener!=null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (sensorsListener != null) sensorsListener.requiresBLEOn();
                }
            };
            handler.post(runnable);
        }
    }

    @Override
    public void onRequestedCompassCalibration(String code) {
        if (sensorsListener!=null) {
            // Posted on every request with no check of compass state, as long as a listener is
            // set.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (sensorsListener != null)
                        sensorsListener.requiresCompassCalibration();
                }
            };
            handler.post(runnable);
        }
    }

    @Override
    public void onRequestedLocation(String code) {
        if (sensorsListener!=null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (sensorsListener != null) sensorsListener.requiresLocationOn();
                }
            };
            handler.post(runnable);
        }
    }

    @Override
    public void onRequestedWifi(String code) {
        // Unlike the Bluetooth path, requiresWifiOn is posted on every call without checking Wi-Fi
        // state, after a location request when location is off.
        if (!OSLocSensor.isLocationEnabled(contextWrapper)) {
            onRequestedLocation(code);
        }
        if (sensorsListener!=null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (sensorsListener != null) sensorsListener.requiresWifiOn();
                }
            };
            handler.post(runnable);
        }
    }

    @Override
    public void onWifiActivated() {

    }
}
