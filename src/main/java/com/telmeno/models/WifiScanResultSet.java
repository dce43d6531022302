package com.telmeno.models;

import android.net.wifi.ScanResult;

import java.util.List;

/**
 * One Wi-Fi scan as the Wi-Fi sensor frames it; Zones holds it. setScanResults replaces the
 * entries of the previous scan.
 */
public class WifiScanResultSet extends Zones {

    public void clear() {
        clearEntries();
    }

    public void setScanResults(List<ScanResult> results, long timestamp, long scanTimestamp) {
        clearEntries();
        addScanResults(results, timestamp, scanTimestamp);
    }

    public int size() {
        return getEntryCount();
    }
}
