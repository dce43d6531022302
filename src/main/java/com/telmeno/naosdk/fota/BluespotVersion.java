/*
 * Beacon version passed to onBeaconVersionFound; UNKNOWN is its only constant.
 */
package com.telmeno.naosdk.fota;

public enum BluespotVersion {
    UNKNOWN
}
