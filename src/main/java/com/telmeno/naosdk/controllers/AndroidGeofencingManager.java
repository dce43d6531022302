/*
 * Registration runs in two steps. startGeofenceMonitoring or registerPdbGeofence first asks
 * OSLocationRequester for one fix, then NaoContext computes circles around that fix from the files
 * in the app's .nao directory, and register turns the circles into Play services geofences. Site
 * and pdb geofences share one PendingIntent, so clearGeofences removes both sets at once.
 * hasSiteGeofences and hasPdbGeofence read only what register or clearGeofences last wrote, and
 * every outcome goes through notifyStatus.
 */
package com.telmeno.naosdk.controllers;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.telmeno.helpers.Log;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.models.GeofenceTransitionReceiver;
import com.telmeno.naosdk.api.GeofenceOS;
import com.telmeno.naosdk.api.IOSLocationRequestListener;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.external.NAOWakeUpRegistrationListener;
import com.telmeno.naosdk.api.external.TNAOWAKEUP_REGISTER_STATUS;
import com.telmeno.naosdk.managers.NaoContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import utils.ManifestChecker;

/**
 * Registers the OS (Play services) geofences of the on-site wake-up: the site circles and the
 * "sites_metacircle" the core computes around the device for an app key, and the
 * "pdbs_metacircle" of the pdb refresh. Transitions reach GeofenceTransitionReceiver, which starts
 * AndroidGeofencingService. The ids registered are kept in preferences.
 */
public class AndroidGeofencingManager {
    /**
     * Holds the site ids as a comma-terminated list; an empty string means none, and
     * clearGeofences writes that.
     */
    private static final String SITE_GEOFENCES = "[naosdk]site_geofences";
    /**
     * Holds the pdb geofence ids; here null, not an empty string, means none.
     */
    private static final String PDB_GEOFENCE = "[naosdk]pdb_geofence";
    private final Context context;
    /**
     * May stay null, in which case notifyStatus only logs.
     */
    private NAOWakeUpRegistrationListener registrationListener;

    public AndroidGeofencingManager(Context context) {
        // The application context is kept so the manager holds no reference to an Activity.
        this.context = context.getApplicationContext();
    }

    public void setRegistrationListener(NAOWakeUpRegistrationListener listener) {
        this.registrationListener = listener;
    }

    public boolean isServiceInManifest() {
        return ManifestChecker.isServiceDeclared(context, AndroidGeofencingService.class.getName());
    }

    public boolean hasSiteGeofences() {
        return !PrefHelper.get(context, SITE_GEOFENCES, "").isEmpty();
    }

    public boolean hasPdbGeofence() {
        return PrefHelper.get(context, PDB_GEOFENCE, null) != null;
    }

    /**
     * The coverage timeout stored for a site geofence, or -1 when it has none.
     */
    public int getGeofenceTimeout(String siteId) {
        // For site "12" the key read is "[naosdk]geofence_timeout_12"; nothing in this class
        // writes it.
        return PrefHelper.get(context, "[naosdk]geofence_timeout_" + siteId, -1);
    }

    public void startGeofenceMonitoring(final String appKey) {
        // NaoContext places its circles around the current fix, so a location is needed before
        // anything can be registered.
        new OSLocationRequester(context).requestLocation(new IOSLocationRequestListener() {
            @Override
            public void onLocationResponse(LocationFix locationFix, String errorMsg) {
                if (locationFix == null) {
                    notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, "no location: " + errorMsg);
                    return;
                }
                // register reports a null or empty list as REGISTER_ERROR.
                List<GeofenceOS> geofences = NaoContext.getGeofenceGPS(naoDir(), appKey, locationFix);
                register(geofences, SITE_GEOFENCES);
            }
        });
    }

    public void registerPdbGeofence(final String appFileName) {
        new OSLocationRequester(context).requestLocation(new IOSLocationRequestListener() {
            @Override
            public void onLocationResponse(LocationFix locationFix, String errorMsg) {
                // Unlike site monitoring, a missing fix here ends silently, with no status sent.
                if (locationFix != null) {
                    register(NaoContext.getPdbsMetaCircle(naoDir(), appFileName, locationFix), PDB_GEOFENCE);
                }
            }
        });
    }

    public void clearGeofences() {
        // The preferences are reset and REGISTERED is sent right away, without waiting for the
        // removal task to finish.
        LocationServices.getGeofencingClient(context).removeGeofences(getPendingIntent());
        PrefHelper.put(context, SITE_GEOFENCES, "");
        PrefHelper.put(context, PDB_GEOFENCE, (String) null);
        notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTERED, "geofences cleared");
    }

    private String naoDir() {
        File dir = context.getExternalFilesDir(".nao");
        // When external storage is unavailable, the path passed to NaoContext is empty.
        return dir != null ? dir.getAbsolutePath() : "";
    }

    /**
     * The lint permission warning is suppressed; a SecurityException from addGeofences is caught
     * below and reported as REGISTER_ERROR.
     */
    @SuppressLint("MissingPermission")
    private void register(List<GeofenceOS> geofences, final String prefKey) {
        if (geofences == null || geofences.isEmpty()) {
            notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, "no geofence to register");
            return;
        }
        List<Geofence> osGeofences = new ArrayList<>();
        final StringBuilder ids = new StringBuilder();
        for (GeofenceOS geofence : geofences) {
            osGeofences.add(new Geofence.Builder()
                    .setRequestId(geofence.getId())
                    .setCircularRegion(geofence.getLatitude(), geofence.getLongitude(), geofence.getRadius())
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build());
            // Each id is followed by a comma, so ids a and b are stored as "a,b,".
            ids.append(geofence.getId()).append(',');
        }
        // INITIAL_TRIGGER_ENTER makes Play services fire ENTER at once for circles the device is
        // already inside.
        GeofencingRequest request = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(osGeofences)
                .build();
        try {
            LocationServices.getGeofencingClient(context).addGeofences(request, getPendingIntent())
                    .addOnSuccessListener(result -> {
                        // Written only on success, so a failed add keeps the previously stored
                        // ids.
                        PrefHelper.put(context, prefKey, ids.toString());
                        notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTERED, "geofences registered");
                    })
                    .addOnFailureListener(e -> notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, "geofences: " + e.getMessage()));
        } catch (SecurityException e) {
            notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, "geofences: " + e.getMessage());
        }
    }

    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(context, GeofenceTransitionReceiver.class);
        // The fixed request code 4 and receiver give the same PendingIntent on each call, so
        // removeGeofences matches what addGeofences used; FLAG_MUTABLE lets Play services add the
        // transition extras.
        return PendingIntent.getBroadcast(context, 4, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    private void notifyStatus(TNAOWAKEUP_REGISTER_STATUS status, String message) {
        // Every status is logged, even when no listener is set.
        Log.restricted(getClass().getSimpleName(), "status " + status + " : " + message);
        if (registrationListener != null) {
            registrationListener.onStatusChanged(status, message);
        }
    }
}
