package com.telmeno.naosdk.api.external;

import android.content.Context;

import com.telmeno.naosdk.managers.BeaconReportingServiceProvider;

/**
 * Handle for beacon reporting; the shared start, stop, sync and power-mode calls come from
 * NAOServiceHandle.
 */
public final class NAOBeaconReportingHandle extends NAOServiceHandle<BeaconReportingServiceProvider> {

    public NAOBeaconReportingHandle(Context context,
                                    Class<?> serviceClass,
                                    String apiKey,
                                    NAOBeaconReportingListener listener,
                                    NAOSensorsListener sensorsListener) {
        provider = new BeaconReportingServiceProvider(context, serviceClass, apiKey, listener, sensorsListener);
    }
}
