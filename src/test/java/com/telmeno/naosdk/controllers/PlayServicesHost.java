package com.telmeno.naosdk.controllers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Play services app's part, which the phone has and Robolectric lacks: it takes the fused location requests and the
 * geofences the SDK registers, and answers them as Play services does (a location to each callback, a transition intent
 * to the registered PendingIntent). Tests use it with
 * {@code @Config(instrumentedPackages = "com.google.android.gms.location", shadows = {PlayServicesHost.Fused.class,
 * PlayServicesHost.Geofencing.class})}.
 */
public final class PlayServicesHost {
    static final List<LocationCallback> callbacks = new ArrayList<>();
    static final List<Geofence> geofences = new ArrayList<>();
    static PendingIntent transitions;
    static int registrations;

    private PlayServicesHost() { }

    /** Play services as a new process finds it: nothing requested, no geofence. */
    static void reset() {
        callbacks.clear();
        geofences.clear();
        transitions = null;
        registrations = 0;
    }

    @Implements(FusedLocationProviderClient.class)
    public static class Fused {
        @Implementation
        protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
            callbacks.add(callback);
            return Tasks.forResult(null);
        }

        @Implementation
        protected Task<Void> removeLocationUpdates(LocationCallback callback) {
            callbacks.remove(callback);
            return Tasks.forResult(null);
        }
    }

    @Implements(GeofencingClient.class)
    public static class Geofencing {
        @Implementation
        protected Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
            // A geofence of an id already registered replaces it.
            for (Geofence geofence : request.getGeofences()) {
                geofences.removeIf(old -> old.getRequestId().equals(geofence.getRequestId()));
                geofences.add(geofence);
            }
            transitions = intent;
            registrations++;
            return Tasks.forResult(null);
        }

        @Implementation
        protected Task<Void> removeGeofences(PendingIntent intent) {
            geofences.clear();
            return Tasks.forResult(null);
        }
    }

    /** The fused provider's answer to every pending request. */
    public static void answerLocation(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        for (LocationCallback callback : new ArrayList<>(callbacks)) {
            callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        }
    }

    /** How many times geofences were registered. */
    public static int registrations() {
        return registrations;
    }

    /** The ids of the geofences registered now. */
    public static List<String> geofenceIds() {
        List<String> ids = new ArrayList<>();
        for (Geofence geofence : geofences) {
            ids.add(geofence.getRequestId());
        }
        return ids;
    }

    /** A transition of the registered geofences of the given ids, sent as Play services sends it. */
    public static void crossGeofences(Context context, int transition, String... ids) throws PendingIntent.CanceledException {
        ArrayList<byte[]> list = new ArrayList<>();
        for (Geofence geofence : geofences) {
            for (String id : ids) {
                if (id.equals(geofence.getRequestId())) {
                    Parcel parcel = Parcel.obtain();
                    ((Parcelable) geofence).writeToParcel(parcel, 0);
                    list.add(parcel.marshall());
                    parcel.recycle();
                }
            }
        }
        Intent event = new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list);
        transitions.send(context, 0, event);
    }
}
