/*
 * Connects a beacon reporting client to the bound NAO service and relays its errors to the app's
 * NAOBeaconReportingListener. createClient builds the inner BeaconReportingClient, registerClient
 * passes it with the API key and sensor request listener to the service manager, and
 * unregisterClient removes the same object. Unlike the analytics, geofencing and proximity
 * providers, a power mode change is not sent to the service. Errors arriving at the inner client
 * are logged and then delivered to the external listener through postToListener.
 */
package com.telmeno.naosdk.managers;

import android.content.Context;
import android.location.Location;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.INAOBeaconReportingClient;
import com.telmeno.naosdk.api.INAOServiceProvider;
import com.telmeno.naosdk.api.external.NAOBeaconReportingListener;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.TPOWERMODE;

/**
 * Nao BeaconReporting j api implementation.
 */
public class BeaconReportingServiceProvider extends INAOServiceProvider {

    /**
     * @param context  Application context
     * @param intentService  service class that this client connects to.
     * @param naoApiKey  Nao Sdk API key
     * @param naoBeaconReportingListener  Listener that will receive messages from Nao sdk
     * @param nAOSensorsListener sensor request
     */
    public BeaconReportingServiceProvider(Context context,
                                          Class intentService,
                                          String naoApiKey,
                                          NAOBeaconReportingListener naoBeaconReportingListener,
                                          NAOSensorsListener nAOSensorsListener) {
        super(context, intentService, naoApiKey, naoBeaconReportingListener, nAOSensorsListener);
    }

    @Override
    protected INAOBeaconReportingClient createClient() {
        return new BeaconReportingClient();
    }

    @Override
    protected boolean registerClient() {
        // Returns the service manager's registration result; client is cast to
        // INAOBeaconReportingClient, the type createClient produces.
        return getServiceManager().registerBeaconReportingClient((INAOBeaconReportingClient) client,
                myApiKey, myISensorRequestListener);
    }

    @Override
    protected void onLocationUpdate(Location paramLocation) {

    }

    @Override
    public void setPowerMode(TPOWERMODE paramTPOWERMODE) {
        // The requested mode is ignored and only a restricted log line is written, so callers
        // cannot change this client's power mode.
        Log.restricted(getClass().getName(), "set Power Mode has no effect for Beacon Reporting client");
    }

    @Override
    public void unregisterClient() {
        getServiceManager().unregisterBeaconReportingClient((INAOBeaconReportingClient) client);
    }


    private class BeaconReportingClient extends INAOBeaconReportingClient {

        @Override
        public void onError(final NAOERRORCODE errorCode, final String paramString) {
            Log.writeToLog(getClass().getName(), "onError code=" + errorCode + " msg=" + paramString);

            // errorCode and paramString are final so the Runnable can capture them; the external
            // listener is cast to NAOBeaconReportingListener, the type the constructor accepts.
            postToListener(new Runnable() {
                @Override
                public void run() {
                    ((NAOBeaconReportingListener) myExternalListener).onError(errorCode, paramString);
                }
            });
        }

    }
}
