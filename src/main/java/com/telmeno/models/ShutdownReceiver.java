/*
 * Logs the shutdown broadcast, then shuts down the NAO context when the service and its context
 * exist; otherwise it only logs.
 */
package com.telmeno.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.managers.NaoServiceManager;

/**
 * On device shutdown, stops the core and its sensors.
 */
public class ShutdownReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.writeToLog(getClass().getSimpleName(), "device shutdown");
        NaoServiceManager service = NaoServiceManager.getService();
        // Both checks are needed because the service may never have started or may have no
        // context.
        if (service != null && service.getNaoContext() != null) {
            service.getNaoContext().shutdown();
        }
    }
}
