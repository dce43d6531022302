/*
 * Turns Play Services geofence intents into start requests for AndroidGeofencingService.
 * onHandleIntent stores the application context, decodes the GeofencingEvent and collects the
 * request ids of the triggering geofences. Enter and dwell are both reported as an enter event,
 * exit as an exit event. Each request carries an event string and the id list as extras. Errors
 * and unsupported transition types are only logged.
 */
package com.telmeno.models;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.telmeno.helpers.Log;
import com.telmeno.naosdk.controllers.AndroidGeofencingService;

import java.util.ArrayList;

import utils.ServiceLauncher;

/**
 * Listener for geofence transition changes.
 *
 * Receives geofence transition events from Location Services in the form of an Intent containing
 * the transition type and geofence id(s) that triggered the transition, and forwards them
 * to the AndroidGeofencingService.
 */
public class GeofenceTransition extends IntentService {

    /**
     * Set at the start of onHandleIntent; notifyEnter and notifyExit read it, so they must not run
     * before an intent is handled.
     */
    private Context context;
    protected void notifyEnter(ArrayList<String> triggerIds) {
        Log.alwaysWarn(getClass().getName(), "GeofenceTransition >> onEnter");
        // The id list travels as a serializable ArrayList extra under the key geofences.
        Intent serviceIntent = new Intent(context, AndroidGeofencingService.class);
        serviceIntent.putExtra("event", "enter");
        serviceIntent.putExtra("geofences", triggerIds);
        ServiceLauncher.startService(context, serviceIntent);
    }

    protected void reportError(int errorCode) {
        Log.alwaysError(getClass().getName(), "Error: " + errorCode);
    }

    protected void notifyExit(ArrayList<String> triggerIds) {
        Log.alwaysWarn(getClass().getName(), "GeofenceTransition >> onExit");
        Intent serviceIntent = new Intent(context, AndroidGeofencingService.class);
        serviceIntent.putExtra("event", "exit");
        serviceIntent.putExtra("geofences", triggerIds);
        ServiceLauncher.startService(context, serviceIntent);
    }

    public GeofenceTransition() {
        // The string names the IntentService worker thread, which handles intents one at a time.
        super("ReceiveGeofenceTransitionIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.writeToLog(getClass().getName(), "GeofenceTransition >> onHandleIntent");
        context = getApplicationContext();

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // A null event is logged and ignored.
        if (geofencingEvent == null) {
            Log.writeToLog(getClass().getName(), "GeofenceTransition >> onHandleIntent without event");
        } else {
            if (geofencingEvent.hasError()) {
                // The error code is logged and nothing is forwarded.
                reportError(geofencingEvent.getErrorCode());
            } else {
                // Get the transition type.
                int geofenceTransition = geofencingEvent.getGeofenceTransition();

                // Handle enter, dwell and exit events
                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                        geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL ||
                        geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {


                    ArrayList<String> triggerIds = new ArrayList<>();

                    for (int i = 0; i < geofencingEvent.getTriggeringGeofences().size(); i++) {
                        triggerIds.add(geofencingEvent.getTriggeringGeofences().get(i).getRequestId());
                    }
                    if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                            geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
                        // ignore the metacircle identifier
                        triggerIds.remove("sites_metacircle");
                        // Only enter and dwell drop that id; if it was the only trigger, no
                        // service request is sent.
                        if (triggerIds.isEmpty()) {
                            return;
                        }
                        notifyEnter(triggerIds);
                    } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                        // Exit ids are forwarded as they are, without removing the metacircle id.
                        notifyExit(triggerIds);
                    }
                } else {
                    Log.writeToLog(getClass().getName(), "GeofenceTransition >> onHandleIntent unsupported geofence type");
                }
            }
        }
    }
}
