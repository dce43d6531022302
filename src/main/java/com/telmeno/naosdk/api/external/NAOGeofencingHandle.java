/*
 * Public handle for geofencing, backed by a GeofencingServiceProvider built in the constructor.
 * Besides the inherited start, stop and sync calls, it looks up a geofence's data by id.
 */
package com.telmeno.naosdk.api.external;

import android.content.Context;

import com.telmeno.naosdk.managers.GeofencingServiceProvider;

public final class NAOGeofencingHandle extends NAOServiceHandle<GeofencingServiceProvider> {

    public NAOGeofencingHandle(Context context,
                               Class<?> serviceClass,
                               String apiKey,
                               NAOGeofencingListener listener,
                               NAOSensorsListener sensorsListener) {
        provider = new GeofencingServiceProvider(context, serviceClass, apiKey, listener, sensorsListener);
    }

    /**
     * The cast is needed because the inherited provider field is typed only as
     * INAOServiceProvider.
     */
    public NAOGeofenceData getGeofenceData(int id){
        return ((GeofencingServiceProvider) provider).lookupGeofenceData(id);
    }

}
