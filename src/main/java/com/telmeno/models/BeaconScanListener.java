/*
 * Callbacks a beacon scanner calls on scan start, stop, error, beacon changes and raw results.
 */
package com.telmeno.models;

import android.bluetooth.le.ScanResult;

public interface BeaconScanListener {

    void onScanStarted();
    void onScanError();
    void onScanStopped();

    void onBeaconsChanged();

    void onScanResult2(ScanResult result);

}
