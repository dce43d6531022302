package com.telmeno.naosdk.api;

/**
 * Requests of the core for a radio or a calibration, and their outcome.
 */
public abstract class ISensorRequestListener {
    public abstract void onRequestedBle(String code);

    public abstract void onRequestedWifi(String code);

    public abstract void onRequestedLocation(String code);

    public abstract void onRequestedCompassCalibration(String code);

    public abstract void onBleActivated();

    public abstract void onWifiActivated();

    public abstract void onLocationActivated();

    public abstract void onCompassCalibrated();

    public abstract void onBleError(int errorCode);
}
