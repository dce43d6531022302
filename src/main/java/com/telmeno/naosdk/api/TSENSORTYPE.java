/*
 * Sensor kinds, from WIFI and BLE through MEMS and LOCOS to cell data.
 */
package com.telmeno.naosdk.api;

public enum TSENSORTYPE {
    WIFI,
    BLE,
    MEMS,
    MEMS_MAGNETO,
    LOCOS,
    CELLID,
    CELLINFO
}
