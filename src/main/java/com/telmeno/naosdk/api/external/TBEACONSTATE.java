package com.telmeno.naosdk.api.external;

/**
 * Proximity state of a beacon, reported by the proximity service.
 */
public enum TBEACONSTATE {
}
