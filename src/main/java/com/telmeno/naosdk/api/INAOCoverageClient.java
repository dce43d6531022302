/*
 * Abstract client registered with registerCoverageClient: enter carries a beacon id, exit carries
 * nothing, and errors carry a code and a message.
 */
package com.telmeno.naosdk.api;

import com.telmeno.naosdk.api.external.NAOERRORCODE;

/**
 * Beacon-coverage events of the background wake-up.
 */
public abstract class INAOCoverageClient {
    public abstract void onBeaconCoverageEnter(String beaconId);

    public abstract void onBeaconCoverageExit();

    public abstract void onError(NAOERRORCODE errorCode, String message);

    public abstract void setEnterEventTimeout(int timeout);
}
