package com.telmeno.naosdk.api;

/**
 * Answer to a one-shot OS location request: a fix, or null with an error message.
 */
public abstract class IOSLocationRequestListener {
    public abstract void onLocationResponse(LocationFix locationFix, String errorMsg);
}
