package com.telmeno.naosdk.api;

import com.telmeno.naosdk.api.external.NAOERRORCODE;

import java.util.ArrayList;

/**
 * The SDK side of NAOInternalListener: the names under which the logger client and the sensors
 * manager report to the logger.
 */
public interface LoggerNaoLocationListener {
    void onNewNativeBleListArray(ArrayList bleList);

    void onNewNativePdbFilteredBleListArray(ArrayList bleList);

    void NotifyWifiAPsNumberUpdate(int count);

    void NotifyBleBeaconsNumberUpdate(int count);

    void deviceHasLimitedAccuracy();

    void onError(NAOERRORCODE errorCode, String message);
}
