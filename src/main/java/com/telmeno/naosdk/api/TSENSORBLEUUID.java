package com.telmeno.naosdk.api;

/**
 * Kind of a BLE UUID filter: a GATT service UUID, or an iBeacon proximity UUID.
 */
public enum TSENSORBLEUUID {
    SERVICE,
    IBEACON
}
