/*
 * Re-registers geofencing when its broadcast arrives. It first resets the stored
 * inside_geofence_area flag to false. If location is enabled and the geofencing service is in the
 * manifest, it restores the on-site wake-up and the pdb geofence. The wake-up needs a registered
 * wake-up notifier whose class name is stored in preferences, and the pdb geofence needs
 * hasPdbGeofence to be true.
 */
package com.telmeno.models;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.naosdk.api.external.NAOServicesConfig;
import com.telmeno.naosdk.controllers.AndroidGeofencingManager;
import com.telmeno.sensors.OSLocSensor;

public class RegisterGeofenceGPSReceiver extends BroadcastReceiver {
    private final String logTag = getClass().getName();

    @TargetApi(26)
    @Override
    public void onReceive(Context context, Intent intent) {

        ContextWrapper contextWrapper = new ContextWrapper(context);
        PrefHelper.put(context, "inside_geofence_area", false);
        Log.logDebugLine(context, logTag + " RegisterGeofenceGPSReceiver");

        if (OSLocSensor.isLocationEnabled(contextWrapper)) {
            AndroidGeofencingManager androidGeofencingManager = new AndroidGeofencingManager(context);
            boolean manifestService = androidGeofencingManager.isServiceInManifest();
            // siteGeofences is only logged and does not affect what is registered.
            boolean siteGeofences = androidGeofencingManager.hasSiteGeofences();
            boolean pdbGeofence = androidGeofencingManager.hasPdbGeofence();
            if (manifestService && (pdbGeofence || NAOServicesConfig.isWakeUpNotifierRegistered(context))) {
                Log.restricted(logTag, "geofencing enabled, siteGeofences : " + siteGeofences + " - pdbGeofence : " + pdbGeofence);

                if (NAOServicesConfig.isWakeUpNotifierRegistered(context)) {
                    try {
                        String wakeUpNotifier = PrefHelper.get(context, "[naosdk]wake_up_notifier", null);
                        if(wakeUpNotifier != null) {
                            // The stored class name is loaded by reflection. If the class cannot
                            // be found, the exception is printed and the pdb geofence step still
                            // runs.
                            Class mClass = Class.forName(wakeUpNotifier);
                            NAOServicesConfig.enableOnSiteWakeUp(context, PrefHelper.getSecure(context, "[naosdk]logs_app_key", null), mClass, null);
                        }
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                if (pdbGeofence) {
                    // Both steps read the same secure app key preference, which defaults to null.
                    String appFilename = PrefHelper.getSecure(context, "[naosdk]logs_app_key", null);
                    androidGeofencingManager.registerPdbGeofence(appFilename);
                }
            }
        }
    }
}
