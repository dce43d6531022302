/*
 * Connects a geofencing client to the bound NAO service, turns the service's alerts and geofence
 * transitions into callbacks on the app's listener, and lets the app look up geofence data by id.
 * The base provider drives the hooks: createClient and createLocationClient build the per-provider
 * objects, registerClient hands the client, API key and sensor request listener to the service
 * manager, and unregisterClient removes it. Service callbacks arrive on the inner
 * GeofencingClient, which wraps each listener call in a Runnable given to postToListener. Geofence
 * lookups bypass the client and read from the static service instance held by NaoServiceManager.
 */
package com.telmeno.naosdk.managers;

import android.content.Context;
import android.location.Location;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.INAOGeofencingClient;
import com.telmeno.naosdk.api.INAOServiceProvider;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOGeofenceData;
import com.telmeno.naosdk.api.external.NAOGeofenceListener;
import com.telmeno.naosdk.api.external.NAOGeofencingListener;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.NaoAlert;
import com.telmeno.naosdk.api.external.TALERTRULE;
import com.telmeno.naosdk.api.external.TPOWERMODE;

/**
 * Nao Geofencing j api implementation.
 */
public class GeofencingServiceProvider extends INAOServiceProvider {


    /**
     * @param context Application context
     * @param intentService service class that this client connects to.
     * @param naoApiKey Nao API key
     * @param nAOGeofencingListener Listener that will receive messages from NAO sdk
     * @param nAOSensorsListener sensor requests
     */
    public GeofencingServiceProvider(Context context,
                                     Class intentService,
                                     String naoApiKey,
                                     NAOGeofencingListener nAOGeofencingListener,
                                     NAOSensorsListener nAOSensorsListener) {
        super(context, intentService, naoApiKey, nAOGeofencingListener, nAOSensorsListener);
    }

    @Override
    protected locationclients.LocationClientBase createLocationClient() {
        // The location client gets the same external listener, cast to NAOGeofencingListener,
        // together with the provider's context.
        return new locationclients.GeofencingLocationClient((NAOGeofencingListener) this.myExternalListener, this.myContext);
    }

    @Override
    protected INAOGeofencingClient createClient() {
        return new GeofencingClient();
    }

    @Override
    protected boolean registerClient() {
        // Returns the service manager's result for registering the GeofencingClient built by
        // createClient.
        return getServiceManager().registerGeofencingClient((INAOGeofencingClient) client, myApiKey,
                myISensorRequestListener);
    }

    @Override
    protected void onLocationUpdate(Location paramLocation) {

    }

    @Override
    public void setPowerMode(TPOWERMODE paramTPOWERMODE) {
        getServiceManager().setGeofencingClientPowerMode(powerMode, (INAOGeofencingClient) client);
    }

    @Override
    protected void unregisterClient() {
        getServiceManager().unregisterGeofencingClient((INAOGeofencingClient) client);
    }

    /**
     * Returns a geofence associated with a fenceID.
     * @param fenceID ID of the geofence.
     * @return a NAOGeofenceData associated with a fenceID. Null if not found.
     */
    public NAOGeofenceData lookupGeofenceData(int fenceID) {
        // Without a bound service (before onServiceConnected, after stopService) there is no data.
        if (NaoServiceManager.getService() != null && NaoServiceManager.getService().getNaoContext() != null) {
            // Any RuntimeException from the lookup is logged with its message and ends in the null
            // return below, so callers get null both for an unknown id and for a failed lookup.
            try {
                return NaoServiceManager.getService().getNaoContext().naoServiceManager.getGeofenceData(fenceID);
            } catch (RuntimeException e) {
                Log.alwaysError(getClass().getSimpleName(), e.getMessage());
            }
        }

        return null;
    }

    private class GeofencingClient extends INAOGeofencingClient {

        @Override
        public void onError(final NAOERRORCODE errorCode, final String paramString) {
            Log.writeToLog(getClass().getName(), "onError code=" + errorCode + " msg=" + paramString);

            postToListener(new Runnable() {
                @Override
                public void run() {
                    ((NAOGeofencingListener) myExternalListener).onError(errorCode, paramString);
                }
            });
        }

        @Override
        public void onFireNaoAlert(final NaoAlert NAOAlert, TALERTRULE talertrule) {
            // Only the alert's name is logged, and the listener's onFireNaoAlert receives just the
            // alert; the rule argument is not passed on.
            Log.writeToLog(getClass().getName(), "fireAlert : " + NAOAlert.getName());

            postToListener(new Runnable() {
                @Override
                public void run() {

                    ((NAOGeofencingListener) myExternalListener).onFireNaoAlert(NAOAlert);
                }
            });
        }

        @Override
        public void onGeofenceStatusChange(final TALERTRULE paramTALERTRULE, final int param, final String geofenceName) {
            // Transitions are reported only when the external listener also implements
            // NAOGeofenceListener; a plain NAOGeofencingListener gets no enter or exit callbacks.
            if (myExternalListener instanceof NAOGeofenceListener) {
                // ENTERGEOFENCERULE maps to onEnterGeofence and EXITGEOFENCERULE to
                // onExitGeofence, both given the geofence id and its name; any other rule matches
                // no case and nothing is posted.
                switch (paramTALERTRULE) {
                    case ENTERGEOFENCERULE:
                        postToListener(new Runnable() {
                            @Override
                            public void run() {
                                ((NAOGeofenceListener) myExternalListener).onEnterGeofence(param, geofenceName);
                            }
                        });
                        break;
                    case EXITGEOFENCERULE:
                        postToListener(new Runnable() {
                            @Override
                            public void run() {
                                ((NAOGeofenceListener) myExternalListener).onExitGeofence(param, geofenceName);
                            }
                        });
                        break;
                }

            }
        }
    }
}
