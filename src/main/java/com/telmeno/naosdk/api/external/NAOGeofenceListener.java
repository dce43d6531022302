package com.telmeno.naosdk.api.external;

/**
 * Optional addition to a NAOGeofencingListener for geofence enter and exit events.
 */
public interface NAOGeofenceListener {
    void onEnterGeofence(int regionId, String regionName);

    void onExitGeofence(int regionId, String regionName);
}
