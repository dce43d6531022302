package com.telmeno.naosdk.api;

/**
 * The core's handler of OS-geofence refreshes (site and pdb meta-circles): it is given the
 * location at which the device left the current circle.
 */
public abstract class IOSGeofencingManager {
    public abstract void onLocationResponse(LocationFix location, String apiKey);
}
