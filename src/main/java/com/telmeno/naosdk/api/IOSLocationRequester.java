/*
 * requestLocation answers through the listener it is given; createGPSGeofenceManager takes an
 * instance.
 */
package com.telmeno.naosdk.api;

public abstract class IOSLocationRequester {
    public abstract void requestLocation(IOSLocationRequestListener callback);
}
