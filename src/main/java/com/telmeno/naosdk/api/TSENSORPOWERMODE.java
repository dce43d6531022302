/*
 * Sensor power setting, either HIGH or LOW.
 */
package com.telmeno.naosdk.api;

public enum TSENSORPOWERMODE {
    HIGH,
    LOW
}
