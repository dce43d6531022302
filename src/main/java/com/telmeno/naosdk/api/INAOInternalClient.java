package com.telmeno.naosdk.api;

import com.telmeno.naosdk.api.external.NAOERRORCODE;

import java.util.ArrayList;

/**
 * The logger's own client: names the sensors it wants (TSENSORTYPE) and receives the BLE devices
 * seen, as LoggerBeaconData lists.
 */
public abstract class INAOInternalClient {
    public abstract ArrayList getMonitoredSensors();

    public abstract void onBleListTranslated(ArrayList bleList);

    public abstract void onPdbFilteredBleListTranslated(ArrayList bleList);

    public abstract void onError(NAOERRORCODE errorCode, String message);
}
