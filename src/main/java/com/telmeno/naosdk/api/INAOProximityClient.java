/*
 * Abstract client registered with registerProximityClient; range arrives as an int with the beacon
 * id, and state changes as a TBEACONSTATE.
 */
package com.telmeno.naosdk.api;

import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.TBEACONSTATE;

public abstract class INAOProximityClient {
    public abstract void onBeaconRange(int range, String beaconId);

    public abstract void onProximityChange(TBEACONSTATE state, String beaconId);

    public abstract void onError(NAOERRORCODE errorCode, String message);
}
