/*
 * Connects a beacon proximity client to the bound NAO service and relays its range updates,
 * proximity state changes and errors to the app's NAOBeaconProximityListener. createClient builds
 * the inner ProximityClient, and registerClient passes it with the API key and sensor request
 * listener to the service manager. setPowerMode and unregisterClient address that same client
 * object. Each callback from the service is wrapped in a Runnable and handed to postToListener, so
 * the external listener is not called inline. Only errors are written to the log before being
 * forwarded.
 */
package com.telmeno.naosdk.managers;

import android.content.Context;
import android.location.Location;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.INAOProximityClient;
import com.telmeno.naosdk.api.INAOServiceProvider;
import com.telmeno.naosdk.api.external.NAOBeaconProximityListener;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.TBEACONSTATE;
import com.telmeno.naosdk.api.external.TPOWERMODE;

/**
 * Nao Proximity j api implementation.
 */
public class ProximityServiceProvider extends INAOServiceProvider {


    /**
     * @param context  Application context
     * @param intentService  service class that this client connects to.
     * @param naoApiKey  Nao API key
     * @param naoBeaconProximityListener  Listener that will receive messages from Nao SDK
     * @param nAOSensorsListener  sensors request
     */
    public ProximityServiceProvider(Context context,
                                    Class intentService,
                                    String naoApiKey,
                                    NAOBeaconProximityListener naoBeaconProximityListener,
                                    NAOSensorsListener nAOSensorsListener) {
        super(context, intentService, naoApiKey, naoBeaconProximityListener, nAOSensorsListener);
    }

    @Override
    protected INAOProximityClient createClient() {
        return new ProximityClient();
    }

    @Override
    protected boolean registerClient() {
        // Returns the service manager's registration result; client is cast to
        // INAOProximityClient, the type createClient produces.
        return getServiceManager().registerProximityClient((INAOProximityClient) client, myApiKey,
                myISensorRequestListener);
    }

    @Override
    protected void onLocationUpdate(Location paramLocation) {

    }

    @Override
    public void setPowerMode(TPOWERMODE paramTPOWERMODE) {
        getServiceManager().setBeaconProximityClientPowerMode(powerMode, (INAOProximityClient) client);
    }

    @Override
    public void unregisterClient() {
        getServiceManager().unregisterProximityClient((INAOProximityClient) client);
    }


    private class ProximityClient extends INAOProximityClient {

        @Override
        public void onBeaconRange(final int range, final String beaconId) {

            // range and beaconId are passed on unchanged and are final so the Runnable can capture
            // them; range updates are not logged, unlike errors.
            postToListener(new Runnable() {
                @Override
                public void run() {
                    ((NAOBeaconProximityListener) myExternalListener).onBeaconRange(range, beaconId);
                }
            });
        }

        @Override
        public void onError(final NAOERRORCODE errorCode, final String paramString) {
            Log.writeToLog(getClass().getName(), "onError code=" + errorCode + " msg=" + paramString);

            // The error is logged first and then forwarded with the same code and message to the
            // listener's onError.
            postToListener(new Runnable() {
                @Override
                public void run() {
                    ((NAOBeaconProximityListener) myExternalListener).onError(errorCode, paramString);
                }
            });
        }

        @Override
        public void onProximityChange(final TBEACONSTATE tbeaconstate, final String beaconId) {

            // The state is forwarded as the TBEACONSTATE value the service reported, with no
            // filtering of repeated states for the same beacon.
            postToListener(new Runnable() {
                @Override
                public void run() {
                    ((NAOBeaconProximityListener) myExternalListener).onProximityChange(tbeaconstate, beaconId);
                }
            });
        }
    }
}
