/*
 * Delivers device locations from two Android sources. The Play services fused provider serves
 * one-shot requests, answered as LocationFix objects, and continuous listeners. The platform GPS
 * provider serves its own listener list. The listener lists are static, so all instances share
 * them, while the started flags and registered callbacks belong to each instance. A source is
 * registered on the main looper when a listener arrives with fine-location permission, and is
 * removed once its listeners are gone.
 */
package com.telmeno.naosdk.controllers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.IOSLocationRequestListener;
import com.telmeno.naosdk.api.IOSLocationRequester;
import com.telmeno.naosdk.api.LocationFix;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;

import permissions.PermissionChecker;

public class OSLocationRequester extends IOSLocationRequester {
    private final String TAG = this.getClass().getSimpleName();
    private final FusedLocationProviderClient mOsLocationClient;
    /**
     * One-shot requesters: each receives the next fused fix once and is then removed.
     */
    private static List<IOSLocationRequestListener> locationEventListeners = new ArrayList<>();
    private static List<IOSlocationUpdatesListener> fusedLocationEventListeners = new ArrayList<>();
    private static List<IOSlocationUpdatesListener> gpsLocationEventListeners = new ArrayList<>();
    private final Context context;
    /**
     * Per-instance guards, so repeated requests share one registration; only the matching stop
     * method resets them.
     */
    private boolean osRequesterStarted = false;
    private boolean gpsRequesterStarted = false;
    private final LocationManager mLocationManager;
    private final LocationCallback mLocationCallback;
    private final LocationListener mLocationListener;

    public interface IOSlocationUpdatesListener {
        void onOSLocationUpdates(Location location);
    }

    /**
     * Removing an absent listener leaves the list unchanged, but GPS updates still stop if the
     * list is then empty.
     */
    public void removeGpsLocationUpdates(IOSlocationUpdatesListener listener) {
        gpsLocationEventListeners.remove(listener);
        if (gpsLocationEventListeners.isEmpty()) {
            stopGpsLocationRequester();
        }
    }

    @SuppressLint("MissingPermission")
    public void requestGPSLocationUpdates(IOSlocationUpdatesListener listener) {
        final String str = this.TAG;
        Log.restricted(str, "requestLocationUpdates");
        // The listener is kept even when permission is missing or updates already run, so the
        // running registration, or a later successful start, serves it.
        gpsLocationEventListeners.add(listener);
        if (gpsRequesterStarted || !hasPermission()) {
            return;
        }
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(1000L);
        locationRequest.setFastestInterval(1000L);
        locationRequest.setPriority(102);
        // GPS fixes come at most every 5000 ms and after at least 5 m of movement; delivery on the
        // main looper runs onLocationChanged on the main thread.
        mLocationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                5 * 1000,  // 5 seconds, in milliseconds
                5,         // 5 meters
                mLocationListener, Looper.getMainLooper());
        gpsRequesterStarted = true;
    }

    /**
     * Reached only once the list is empty; the clear and the flag reset let the next
     * requestGPSLocationUpdates register afresh.
     */
    private void stopGpsLocationRequester() {
        final String str = this.TAG;
        Log.alwaysWarn(str, "stopGpsLocationRequester");
        gpsRequesterStarted = false;
        gpsLocationEventListeners.clear();
        final LocationManager manager = this.mLocationManager;
        manager.removeUpdates(mLocationListener);
    }

    public OSLocationRequester(final Context NOainSDKContext) {
        context = NOainSDKContext;
        mOsLocationClient = LocationServices.getFusedLocationProviderClient(this.context);
        // get the Location Manager
        mLocationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        // Built once here so stopGpsLocationRequester hands removeUpdates the same instance that
        // requestGPSLocationUpdates registered; only onLocationChanged does any work.
        mLocationListener = new LocationListener() {

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onLocationChanged(Location locationResult) {
                Log.restricted(TAG, "requestLocationUpdates>> gps LocationResult");
                // Iterating over a copy lets a listener call removeGpsLocationUpdates from inside
                // its callback without a ConcurrentModificationException.
                for (IOSlocationUpdatesListener listener : new ArrayList<>(gpsLocationEventListeners)) {
                    listener.onOSLocationUpdates(locationResult);
                }
            }
        };
        // Created once for the same reason: removeLocationUpdates must receive the callback instance
        // that requestLocationUpdates registered.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(final LocationResult locationResult) {
                // Only the first location of the batch is forwarded; continuous listeners get the
                // raw Location, one-shot requesters a LocationFix.
                final Location location = (Location) locationResult.getLocations().get(0);
                for (IOSlocationUpdatesListener listener : new ArrayList<>(fusedLocationEventListeners)) {
                    listener.onOSLocationUpdates(location);
                }
                // One-shot requests get this fix once; a request made while answering waits for the
                // next fix. The fused updates stop when nothing else listens.
                List<IOSLocationRequestListener> answered = new ArrayList<>(locationEventListeners);
                for (IOSLocationRequestListener request : answered) {
                    // LocationFix takes time, longitude, latitude, altitude, bearing, accuracy and
                    // speed in that order, longitude before latitude, plus two false flags; the
                    // second argument is null.
                    request.onLocationResponse(new LocationFix(location.getTime(), location.getLongitude(), location.getLatitude(), location.getAltitude(), location.getBearing(), location.getAccuracy(), location.getSpeed(), false, false), null);
                }
                for (IOSLocationRequestListener request : answered) {
                    locationEventListeners.remove(request);
                }
                // Updates stop only when no continuous listener remains and no one-shot request
                // arrived while the answers above ran.
                if (fusedLocationEventListeners.isEmpty() && locationEventListeners.isEmpty()) {
                    stopFusedLocationRequester();
                }
            }
        };
    }


    /**
     * Without permission the callback is neither stored nor ever answered.
     */
    @Override
    public void requestLocation(IOSLocationRequestListener callback) {
        if (!hasPermission()) {
            final String str = this.TAG;
            Log.restricted(str, "ACCESS_FINE_LOCATION permission not granted");
            return;
        }
        // Added before starting, so if updates already run, the next fix answers this request.
        locationEventListeners.add(callback);
        startLocationRequester();
    }

    private void startLocationRequester() {
        final String str = this.TAG;
        Log.restricted(str, "startLocationRequester");
        if (osRequesterStarted) {
            return;
        }

        osRequesterStarted = true;

        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(102);

        mOsLocationClient.requestLocationUpdates(
                locationRequest, mLocationCallback, Looper.getMainLooper());

    }

    private void stopFusedLocationRequester() {
        final String str = this.TAG;
        Log.restricted(str, "stopFusedLocationRequester");
        // Shown callers reach this only with both lists empty, so the clears act as a reset; the
        // callback passed is the one startLocationRequester registered.
        osRequesterStarted = false;
        locationEventListeners.clear();
        fusedLocationEventListeners.clear();
        mOsLocationClient.removeLocationUpdates(mLocationCallback);
    }

    private boolean hasPermission() {
        // Returns false below API 23 whatever permissions are granted, so no updates start on
        // those versions.
        return Build.VERSION.SDK_INT >= 23 &&
                PermissionChecker.hasPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private boolean isLocationEnabled() {
        return (this.mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                this.mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public void requestOsLocationUpdates(IOSlocationUpdatesListener listener) {
        final String str = this.TAG;
        Log.restricted(str, "requestLocationUpdates");
        // Stored before the permission check, so a listener added without permission is served
        // once a later request starts updates.
        fusedLocationEventListeners.add(listener);
        if (hasPermission()) {
            startLocationRequester();
        }
    }

    public void removeOsLocationUpdates(IOSlocationUpdatesListener listener) {
        fusedLocationEventListeners.remove(listener);
        // Fused updates keep running while one-shot requests still wait for a fix, even after the
        // last continuous listener leaves.
        if (fusedLocationEventListeners.isEmpty() && locationEventListeners.isEmpty()) {
            stopFusedLocationRequester();
        }
    }


}
