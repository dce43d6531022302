/*
 * Turns geofence broadcasts from Google Play Services into requests to AndroidGeofencingService.
 * onReceive extracts the GeofencingEvent and logs errors. For enter-like or exit transitions it
 * gathers the request ids of the triggering geofences. notifyEnter or notifyExit then starts the
 * service with an "event" extra of "enter" or "exit" and the id list under "geofences". The notify
 * methods build their intents from the context that onReceive stores in a field, so they work only
 * after onReceive has run.
 */
package com.telmeno.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.controllers.AndroidGeofencingService;

import java.util.ArrayList;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import utils.ServiceLauncher;

public class GeofenceTransitionReceiver extends BroadcastReceiver {

    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        Log.restricted(getClass().getName(), "GeofenceTransitionReceiver >> onReceive - event: " + (event != null));
        if (event != null) {
            if (event.hasError()) {
                Log.restricted(getClass().getName(), "GeofenceTransitionReceiver >> transition has  error");
                logError(event.getErrorCode());
            } else {
                int transitionType = event.getGeofenceTransition();
                Log.restricted(getClass().getName(), "GeofenceTransitionReceiver >> transition: " + transitionType);

                // 1 and 4 are reported as enter, 2 as exit
                if (transitionType == 1 || transitionType == 4 || transitionType == 2) {
                    // Request ids are copied out so the service receives plain strings rather than
                    // Geofence objects.
                    ArrayList<String> crossedOffGeofences = new ArrayList<String>();
                    for (int i = 0; i < event.getTriggeringGeofences().size(); i++) {
                        Geofence geofence = (Geofence) event.getTriggeringGeofences().get(i);
                        crossedOffGeofences.add(geofence.getRequestId());
                    }
                    if (transitionType == 1 || transitionType == 4) {
                        // the metasite geofence is not reported on enter
                        crossedOffGeofences.remove("sites_metacircle");
                        // An enter that concerned only the metasite geofence is dropped here.
                        // remove takes out only the first matching id.
                        if (crossedOffGeofences.isEmpty()) {
                            return;
                        }
                        notifyEnter(crossedOffGeofences);
                    } else if (transitionType == 2) {
                        // Exit lists are passed on unfiltered, so the metasite id can reach the
                        // service on exit.
                        notifyExit(crossedOffGeofences);
                    }
                } else {
                    Log.restricted(getClass().getName(), "GeofenceTransitionReceiver >> onHandleIntent unsupported geofence type");
                }
            }
        } else {
            Log.restricted(getClass().getName(), "GeofenceTransitionReceiver >> onHandleIntent without event");
        }
    }

    protected void notifyEnter(ArrayList<String> geofences) {
        Log.restricted(getClass().getName(), ">> onEnter");
        // Both notify methods build the same intent and differ only in the "event" value.
        Intent intent = new Intent(context, AndroidGeofencingService.class);
        intent.putExtra("event", "enter");
        intent.putExtra("geofences", geofences);
        ServiceLauncher.startService(context, intent);
    }

    protected void notifyExit(ArrayList<String> geofences) {
        Log.restricted(getClass().getName(), "GeofenceTransitionReceiver >> onExit");
        Intent intent = new Intent(context, AndroidGeofencingService.class);
        intent.putExtra("event", "exit");
        intent.putExtra("geofences", geofences);
        ServiceLauncher.startService(context, intent);
    }

    protected void logError(int error) {
        Log.restricted(getClass().getName(), "Error: " + error);
    }
}
