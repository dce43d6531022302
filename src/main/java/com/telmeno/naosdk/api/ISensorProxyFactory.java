package com.telmeno.naosdk.api;

import java.util.ArrayList;

/**
 * Makes the sensor proxies the core asks for, and takes its sensor settings.
 */
public abstract class ISensorProxyFactory {
    public abstract ISensorProxy create(TSENSORTYPE type, ISensorObserver observer);

    public abstract void setUuidMap(UuidMap uuidMap);

    public abstract void bleResetEnabled(boolean resetEnabled);

    public abstract void setBLEDevicesScanFilter(ArrayList<String> scanFilter);

    public abstract void onNewLocOsStatus(boolean userOn);

    public abstract void requestWakelock(boolean isLongTimeout);

    public abstract void releaseWakelock(boolean isLongTimeout);
}
