/*
 * Abstract sink registered through registerAnalyticsClient; it only receives errors.
 */
package com.telmeno.naosdk.api;

import com.telmeno.naosdk.api.external.NAOERRORCODE;

public abstract class INAOAnalyticsClient {
    public abstract void onError(NAOERRORCODE errorCode, String message);
}
