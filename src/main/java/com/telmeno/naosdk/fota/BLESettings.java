package com.telmeno.naosdk.fota;

/**
 * Scan and connection settings of the beacon configuration client: the timeout of a run, the number
 * of tries and the RSSI a beacon must reach before the client connects to it.
 */
public class BLESettings {
    private final int[] values;
    private final boolean[] flags;
    private final int rssiThreshold;

    public BLESettings(int scanPeriod, int timeout, int connectTimeout, int retries, boolean fullSync, boolean flag2,
                       int tries, boolean flag3, int value1, int value2, int value3, int value4, int rssiThreshold) {
        this.values = new int[]{scanPeriod, timeout, connectTimeout, retries, tries, value1, value2, value3, value4};
        this.flags = new boolean[]{fullSync, flag2, flag3};
        this.rssiThreshold = rssiThreshold;
    }

    public int getRssiThreshold() { return rssiThreshold; }
}
