/*
 * Location fix status passed to onLocationStatusChanged, from available to out of service.
 */
package com.telmeno.naosdk.api.external;

public enum TNAOFIXSTATUS {
    NAO_FIX_AVAILABLE,
    NAO_COARSE_LOCATION,
    NAO_TEMPORARY_UNAVAILABLE,
    NAO_OUT_OF_SERVICE
}
