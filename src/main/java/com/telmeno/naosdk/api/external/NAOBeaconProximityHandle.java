/*
 * Public handle for beacon proximity. The constructor wraps the given context, service class, API
 * key and listeners in a ProximityServiceProvider, which the inherited queued start, stop and sync
 * calls act on.
 */
package com.telmeno.naosdk.api.external;

import android.content.Context;

import com.telmeno.naosdk.managers.ProximityServiceProvider;

public final class NAOBeaconProximityHandle extends NAOServiceHandle<ProximityServiceProvider> {

    public NAOBeaconProximityHandle(Context context,
                                    Class<?> serviceClass,
                                    String apiKey,
                                    NAOBeaconProximityListener listener,
                                    NAOSensorsListener sensorsListener) {
        provider = new ProximityServiceProvider(context, serviceClass, apiKey, listener, sensorsListener);
    }
}
