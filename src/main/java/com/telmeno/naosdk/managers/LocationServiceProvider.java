/*
 * Bridges the NAO location service to an app's NAOLocationListener. A private adapter registered
 * with the service receives fixes, site events, errors and status changes, and posts each one
 * through runOnHandler to the external listener. toAndroidLocation turns fixes into
 * android.location.Location objects and attaches the site, zone and group codes read from the
 * shared NaoServiceManager context. Between fixes the provider keeps the time of the last
 * delivered fix and a list of inter-fix intervals. logStatus prints and clears that list on a
 * status change, on the first fix, after a long gap or once it holds more than 100 intervals.
 */
package com.telmeno.naosdk.managers;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.INAOLocationClient;
import com.telmeno.naosdk.api.INAOServiceProvider;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.LoggerNaoLocationListener;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOLocationListener;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;
import com.telmeno.naosdk.api.external.TPOWERMODE;

import java.util.ArrayList;
import java.util.List;

public class LocationServiceProvider extends INAOServiceProvider {
    /**
     * Counts fixes whose horizontal accuracy exceeds 1000; it is never reset, so the
     * limited-accuracy notice can fire only once over the provider's life.
     */
    private int accuracyWarningCount = 0;
    /**
     * Set by the first onNewLocation call so the first-fix log lines are written once.
     */
    private boolean firstFixReceived = false;
    /**
     * 2 min 30 s, that is 150000 ms; a longer gap between delivered fixes triggers a status log.
     */
    private final long noChangeTimeoutMs = 2 *60 *1000 +30*1000;
    /**
     * Wall-clock time of the last fix handed to the external listener; 0 means none yet, so no
     * interval is measured for the first fix.
     */
    private long lastChangeTimeMs = 0;
    private LoggerNaoLocationListener logListener;

    public LocationServiceProvider(Context context, Class serviceClass, String apiKey, NAOLocationListener externalListener, NAOSensorsListener sensorListener) {
        super(context, serviceClass, apiKey, externalListener, sensorListener);
    }

    /**
     * Intervals in ms between consecutive delivered fixes, stored as Integer values; logStatus
     * prints and empties it.
     */
    List pendingMeasurements = new ArrayList();

    @Override
    protected boolean registerClient() {
        // The service calls back the adapter built by createClient; the sensor request listener
        // comes from the base class.
        return getNaoService().registerLocationClient((INAOLocationClient) myClient, myApiKey, myISensorRequestListener);
    }

    @Override
    protected void injectOsLocation(Location location) {
        // Feeds an OS location into the OS-location sensor of the shared context; any exception,
        // including one from a missing service, is printed and dropped.
        try{
            if(NaoServiceManager.getService().getNaoContext()!=null){
                NaoServiceManager.getService().
                getNaoContext().getSensorsManager().myOSLocSensor.onExternalLocation(location);
            }
        }catch(Exception e1){
            e1.printStackTrace();
        }
    }


    @Override
    protected void applyPowerMode(TPOWERMODE powerMode) {
        // Passes the stored myPowerMode to the service for this provider's client.
        getNaoService().setLocationClientPowerMode(myPowerMode, (INAOLocationClient) myClient);
    }

    /**
     * Converts a NAO fix into an Android Location: x becomes longitude, y latitude and z altitude.
     * The fix time is kept, while the elapsed-realtime stamp is the moment of conversion; flags,
     * accuracy, heading, speed and codes go to fields or extras.
     */
    private Location toAndroidLocation(LocationFix incoming) {
        Location result = new Location("NAOSDK");
        result.setTime(incoming.getTime());
        int ver_api = Build.VERSION.SDK_INT;
        result.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        result.setLongitude(incoming.getX());
        result.setLatitude(incoming.getY());
        result.setAltitude(incoming.getZ());
        // Vertical accuracy acts as a code: 0 for indoor fixes, -500 for outdoor fixes on the
        // graph, -1000 for the rest, whose altitude is also removed.
        float verticalAccuracy = -1;
        if(incoming.getIsIndoor()){
            verticalAccuracy = 0;
        } else {
            if (incoming.getIsOnGraph()) {
                verticalAccuracy = -500;
            } else {
                result.removeAltitude();
                verticalAccuracy = -1000;
            }
        }
        double accu = incoming.getHrzAccuracy();
        // Zero or negative accuracy leaves the Location without an accuracy.
        if (accu > 0.0) {
            if(accu>1000){
                // Example: 1012.5 is reported as 12.5 m and increments the warning count.
                double fakeDigitalBar = accu - 1000;
                accuracyWarningCount++;
                // An accuracy above 1000 flags a device with limited accuracy;
                // the listener is notified on the 10th such fix.
                if (logListener != null) {
                    if (accuracyWarningCount == 10) {
                        logListener.deviceHasLimitedAccuracy();
                    }
                }
                accu = (float)fakeDigitalBar;

            }
            result.setAccuracy((float)accu);
        }
        // Bring the heading back into [0, 360) for the bearing
        float heading = (float)incoming.getHeading();
        // Example: -90 becomes 270, -450 becomes 270 and 450 becomes 90; a heading below -720, or
        // 720 and above, leaves no bearing set.
        if (heading >= 0.0f && heading < 360.0f) {
            result.setBearing(heading);
        } else if (heading < 0.0f && heading >= -360.0f){
            result.setBearing(360.0f + heading);
        } else if (heading < -360.0f && heading >= -720.0f){
            result.setBearing(720.0f + heading);
        } else if (heading < 720.0f && heading >= 360.0f){
            result.setBearing(heading - 360.0f);
        }

        Bundle extra = new Bundle();
        extra.putFloat("heading_accuracy", heading);
        result.setExtras(extra);
        result.setSpeed((float)incoming.getSpeed());
        // setVerticalAccuracyMeters exists from API 26; on older devices the value is only
        // available through the vertical_accuracy extra.
        if (ver_api >= 26) {
            result.setVerticalAccuracyMeters(verticalAccuracy);
        }
        extra.putFloat("vertical_accuracy", verticalAccuracy);
        // The codes come from the shared service context and fall back to an empty string or empty
        // lists when it is missing.
        extra.putString("site_code", getSiteCode());
        extra.putStringArrayList("zone_code", getZoneCodes());
        extra.putStringArrayList("group_code", getGroupCodes());
        result.setExtras(extra);
        return result;
    }

    /**
     * Writes a debug line with the status text, the number of pending intervals and their values,
     * then clears the list so each interval is logged once.
     */
    void logStatus(String status){
        String asaString = "";
        if(pendingMeasurements.size() > 0) {
            asaString = " >> [";
            for (Object measurement : pendingMeasurements) {
                asaString +=measurement +",";
            }
            asaString += "]";
        }
        Log.logDebugLine(myContext, "[LOCATION][STATUS] "+status+" with (" + pendingMeasurements.size()+" meas)" + asaString);
        pendingMeasurements.clear();
    }

    @Override
    public wrappers.LocationClientBase getClientWrapper() {
        return new wrappers.LocationClientWrapper((INAOLocationClient) myClient, myContext);
    }

    @Override
    public void unregisterClient() {
        getNaoService().unregisterLocationClient((INAOLocationClient) myClient);
    }

    @Override
    protected INAOLocationClient createClient() {
        return new LocationClientAdapter();
    }

    @Override
    public boolean restartService() {
        return getNaoService().restartLocationService((INAOLocationClient) myClient, myApiKey, myISensorRequestListener);
    }

    /**
     * Returns an empty string when the service or its context is not available.
     */
    public String getSiteCode() {
        if(NaoServiceManager.getService() != null && NaoServiceManager.getService().getNaoContext() != null) {
            return NaoServiceManager.getService().getNaoContext().naoServiceManager.getCurrentSiteCode();
        }
        return "";
    }

    /**
     * Returns a new empty list when the service or its context is not available.
     */
    public ArrayList getGroupCodes() {
        if(NaoServiceManager.getService() != null && NaoServiceManager.getService().getNaoContext() != null) {
            return NaoServiceManager.getService().getNaoContext().naoServiceManager.getCurrentGroupCode();
        }
        return new ArrayList();
    }

    public ArrayList getZoneCodes() {
        if(NaoServiceManager.getService() != null && NaoServiceManager.getService().getNaoContext() != null) {
            return NaoServiceManager.getService().getNaoContext().naoServiceManager.getCurrentZoneCode();
        }
        return new ArrayList();
    }

    /**
     * Returns "Unknown" when the service or its context is not available.
     */
    public String getDatabaseVersion() {
        if(NaoServiceManager.getService() != null && NaoServiceManager.getService().getNaoContext() != null) {
            return NaoServiceManager.getService().getNaoContext().naoServiceManager.getDatabaseVersions();
        }
        return "Unknown";
    }

    /**
     * Returns the last fix known to the service as an Android Location. The result is null when
     * there is no service context or no fix, or when the fix is outdoor and off the graph with
     * zero position, time, heading and accuracy, which is treated as no fix.
     */
    public Location getLastLocation() {
        if(NaoServiceManager.getService() != null && NaoServiceManager.getService().getNaoContext() != null) {
            LocationFix lastKown = NaoServiceManager.getService().getNaoContext().naoServiceManager.getLastKnownLocation();
            if (lastKown == null || (!lastKown.getIsIndoor() && !lastKown.getIsOnGraph() && lastKown.getX() == 0 &&
                lastKown.getY() == 0 && lastKown.getZ() == 0 && lastKown.getTime() == 0 &&
                lastKown.getHeading() == 0 && lastKown.getHrzAccuracy() == 0)) {

                return null;
            }
            return toAndroidLocation(lastKown);
        } else {
            return null;
        }
    }

    /**
     * Receives callbacks from the service and re-posts each one through runOnHandler; the external
     * listener is checked for null inside the posted task, at delivery time.
     */
    private class LocationClientAdapter extends INAOLocationClient {
        private LocationClientAdapter() {
        }

        @Override
        public void onEnterSite(final String siteCode) {
            LocationServiceProvider.this.runOnHandler(new Runnable() {
                @Override
                public void run() {
                    if (LocationServiceProvider.this.myExternalListener != null) {
                        ((NAOLocationListener) LocationServiceProvider.this.myExternalListener).onEnterSite(siteCode);
                    }
                }
            });
        }

        @Override
        public void onExitSite(final String siteCode) {
            LocationServiceProvider.this.runOnHandler(new Runnable() {
                @Override
                public void run() {
                    if (LocationServiceProvider.this.myExternalListener != null) {
                        ((NAOLocationListener) LocationServiceProvider.this.myExternalListener).onExitSite(siteCode);
                    }
                }
            });
        }

        @Override
        public void onError(final NAOERRORCODE errorCode, final String errorMessage) {
            LocationServiceProvider.this.runOnHandler(new Runnable() {
                @Override
                public void run() {
                    if (LocationServiceProvider.this.myExternalListener != null) {
                        Log.writeToLog(getClass().getName(), "onError code=" + String.valueOf(errorCode) + " msg=" + errorMessage);
                        ((NAOLocationListener) LocationServiceProvider.this.myExternalListener).onError(errorCode, errorMessage);
                    }
                }
            });
        }

        @Override
        public void onNewLocation(LocationFix fix) {
            Log.restricted(getClass().getName(), "on client: " + toString() + ", onNewLocation >> " + fix.toString());
            // Only the first fix is logged here, and the logStatus call also flushes any intervals
            // collected before it.
            if(!firstFixReceived){
                firstFixReceived = true;
                Log.writeToLog(getClass().getName(), "First location received : " + fix.getX() + ", " + fix.getY() + ", " + fix.getZ());
                logStatus("First location received : " + fix.getX() + ", " + fix.getY() + ", " + fix.getZ());
            }
            // Conversion happens on the callback thread, so the extras carry the codes current
            // when the fix arrived, not when it is delivered.
            final Location asaLocation = LocationServiceProvider.this.toAndroidLocation(fix);
            LocationServiceProvider.this.runOnHandler(new Runnable() {
                @Override
                public void run() {
                    if (LocationServiceProvider.this.myExternalListener != null) {
                        long nowTs = System.currentTimeMillis();
                        // Example: a last change at 1000 ms and now at 1500 ms adds 500 to the
                        // list. If 160000 ms pass with no fix, the gap exceeds 150000 and the
                        // no-changes status is logged.
                        if(lastChangeTimeMs == 0){
                            lastChangeTimeMs = nowTs;
                        } else {
                            pendingMeasurements.add((int)(nowTs - lastChangeTimeMs));
                        }
                        // A long gap takes precedence; otherwise the list is flushed once it holds
                        // more than 100 intervals.
                        if(nowTs >lastChangeTimeMs + noChangeTimeoutMs && lastChangeTimeMs != 0){
                            logStatus("No changes since "+ (nowTs - lastChangeTimeMs)+"ms");
                        } else if(pendingMeasurements.size() > 100){
                            logStatus("More than 100 loc changed");
                        }
                        // Updated only when a listener exists, so fixes that arrive with no
                        // listener take no part in interval tracking.
                        lastChangeTimeMs = nowTs;
                        ((NAOLocationListener) LocationServiceProvider.this.myExternalListener).onLocationChanged(asaLocation);
                    }
                }
            });
        }

        @Override
        public void onStatusChanged(final TNAOFIXSTATUS newStatus) {
            LocationServiceProvider.this.runOnHandler(new Runnable() {
                @Override
                public void run() {
                    if (LocationServiceProvider.this.myExternalListener != null) {
                        // Status changes also flush the pending intervals.
                        logStatus("onStatusChanged: " + newStatus);
                        ((NAOLocationListener) LocationServiceProvider.this.myExternalListener).onLocationStatusChanged(newStatus);
                    }
                }
            });
        }
    }
}
