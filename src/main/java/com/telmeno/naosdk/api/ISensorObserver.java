package com.telmeno.naosdk.api;

/**
 * The core's sink for sensor frames (see the frame formats of the sensors) and for sensor error
 * codes.
 */
public abstract class ISensorObserver {
    public abstract void notifyOfNewData(TSENSORTYPE type, byte[] data);

    public abstract void notifySensorCallback(int code);
}
