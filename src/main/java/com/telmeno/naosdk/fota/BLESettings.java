package com.telmeno.naosdk.fota;

/**
 * Scan and connection settings of the beacon configuration client.
 */
public class BLESettings {
    private final int[] values;
    private final boolean[] flags;

    public BLESettings(int scanPeriod, int scanInterval, int connectTimeout, int retries, boolean flag1, boolean flag2,
                       int rssiThreshold, boolean flag3, int value1, int value2, int value3, int value4, int value5) {
        this.values = new int[]{scanPeriod, scanInterval, connectTimeout, retries, rssiThreshold, value1, value2, value3, value4, value5};
        this.flags = new boolean[]{flag1, flag2, flag3};
    }
}
