/*
 * Callbacks for a beacon's range and proximity state, keyed by the beacon's id string, plus
 * onError.
 */
package com.telmeno.naosdk.api.external;

public interface NAOBeaconProximityListener extends NAOErrorListener {
    void onBeaconRange(int range, String beaconId);

    void onProximityChange(TBEACONSTATE state, String beaconId);
}
