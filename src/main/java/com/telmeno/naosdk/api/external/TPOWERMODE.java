/*
 * Power modes of the public API, either HIGH or LOW.
 */
package com.telmeno.naosdk.api.external;

public enum TPOWERMODE {
    HIGH,
    LOW
}
