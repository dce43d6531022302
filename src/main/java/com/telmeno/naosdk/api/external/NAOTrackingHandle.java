/*
 * Public handle for tracking. The constructor builds a TrackingServiceProvider from the context,
 * service class, API key and listeners, and the base class's queued calls act on it.
 */
package com.telmeno.naosdk.api.external;

import android.content.Context;

import com.telmeno.naosdk.managers.TrackingServiceProvider;

public final class NAOTrackingHandle extends NAOServiceHandle<TrackingServiceProvider> {

    public NAOTrackingHandle(Context context,
                             Class<?> serviceClass,
                             String apiKey,
                             NAOTrackingListener listener,
                             NAOSensorsListener sensorsListener) {
        provider = new TrackingServiceProvider(context, serviceClass, apiKey, listener, sensorsListener);
    }
}
