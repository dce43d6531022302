/*
 * Public handle for analytics. The constructor builds an AnalyticsServiceProvider from the
 * context, service class, API key and listeners, and the inherited NAOServiceHandle methods drive
 * it.
 */
package com.telmeno.naosdk.api.external;

import android.content.Context;

import com.telmeno.naosdk.managers.AnalyticsServiceProvider;

public final class NAOAnalyticsHandle extends NAOServiceHandle<AnalyticsServiceProvider> {

    public NAOAnalyticsHandle(Context context,
                              Class<?> serviceClass,
                              String apiKey,
                              NAOAnalyticsListener listener,
                              NAOSensorsListener sensorsListener) {
        provider = new AnalyticsServiceProvider(context, serviceClass, apiKey, listener, sensorsListener);
    }
}
