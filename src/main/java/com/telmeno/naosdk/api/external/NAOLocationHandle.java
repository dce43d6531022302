/*
 * Public handle for location, backed by a LocationServiceProvider built in the constructor. Reads
 * of the database version and last location go straight to the provider. Restart is queued on the
 * executor shared by all service handles, so it runs after any start, stop or sync already waiting
 * there.
 */
package com.telmeno.naosdk.api.external;

import android.content.Context;
import android.location.Location;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.managers.LocationServiceProvider;

import utils.ManifestChecker;

public final class NAOLocationHandle extends NAOServiceHandle<LocationServiceProvider> {

    public NAOLocationHandle(Context context,
                             Class<?> serviceClass,
                             String apiKey,
                             NAOLocationListener listener,
                             NAOSensorsListener sensorsListener) {
        provider = new LocationServiceProvider(context, serviceClass, apiKey, listener, sensorsListener);
    }

    public String getDatabaseVersions(){
        return ((LocationServiceProvider) provider).getDatabaseVersion();
    }

    public Location getLastKnownLocation(){
        return ((LocationServiceProvider) provider).getLastLocation();
    }

    /**
     * Returns true as soon as the restart is queued. A failed ManifestChecker check is reported
     * later through the provider's notifyError with GENERIC_ERROR.
     */
    public boolean restart(){
        Log.alwaysWarn(NAOLocationHandle.class.getName(), NAOLocationHandle.class.getName() + " restarting");
        executor.execute( new Runnable() {
            public void run() {
                if( ManifestChecker.canInstantiateNaoContext() ) {
                    ((LocationServiceProvider) provider).restartService();
                } else
                    ((LocationServiceProvider) provider).notifyError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");
            }
        });
        return true;

    }

    /**
     * A null location is ignored, and an exception from the provider is logged and not rethrown.
     */
    public void setExternaLocation(Location location){

        try {
            if (location != null) {
                ((LocationServiceProvider) provider).setExternalLocation(location);
            }
        }
        catch (Exception e) {
            Log.alwaysWarn(NAOLocationHandle.class.getName(), "setExternaLocation, error: " + e.getMessage());
        }

    }
}
