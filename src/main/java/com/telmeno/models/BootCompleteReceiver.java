package com.telmeno.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the boot broadcast and registers geofencing again, as RegisterGeofenceGPSReceiver does.
 */
public class BootCompleteReceiver extends BroadcastReceiver {

    /**
     * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
     *
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        new RegisterGeofenceGPSReceiver().onReceive(context, intent);
    }

}
