package com.telmeno.naosdk.api;

import com.telmeno.naosdk.api.external.NAOERRORCODE;

import java.util.ArrayList;

/**
 * What the logger app hears from NAOLoggerManager: the BLE devices seen (LoggerBeaconData lists),
 * the counts of Wi-Fi access points and BLE beacons in each scan, and errors.
 */
public interface NAOInternalListener {
    void onBleListChanged(ArrayList bleList);

    void onFilteredBleListChanged(ArrayList bleList);

    void onWifiAPsNumberChanged(int count);

    void onBleBeaconsNumberChanged(int count);

    void deviceHasLimitedAccuracy();

    void onError(NAOERRORCODE errorCode, String message);
}
