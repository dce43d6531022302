package com.telmeno.naosdk.api.external;

/**
 * Requests the user must act on: turn on a radio or location, calibrate the compass.
 */
public interface NAOSensorsListener {
    void requiresBLEOn();

    void requiresWifiOn();

    void requiresLocationOn();

    void requiresCompassCalibration();

    void onBleError(int errorCode);
}
