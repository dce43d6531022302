/*
 * Abstract client registered with registerTrackingClient; it reports completed deliveries and
 * errors with a code.
 */
package com.telmeno.naosdk.api;

import com.telmeno.naosdk.api.external.NAOERRORCODE;

public abstract class INAOTrackingClient {
    public abstract void onDeliveryCompleted();

    public abstract void onError(NAOERRORCODE errorCode, String message);
}
