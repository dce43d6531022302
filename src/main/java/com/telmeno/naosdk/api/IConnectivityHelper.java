package com.telmeno.naosdk.api;

/**
 * Network and radio state, as the core asks for it.
 */
public abstract class IConnectivityHelper {
    public abstract boolean isOnline();

    public abstract boolean isBleON();

    public abstract boolean isWifiON();

    public abstract boolean turnBleON();

    public abstract boolean turnBleOff();

    public abstract boolean turnWiFiON();

    public abstract boolean turnWifiOFF();
}
