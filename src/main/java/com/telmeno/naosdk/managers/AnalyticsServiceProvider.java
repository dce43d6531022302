/*
 * Connects an analytics client to the bound NAO service and relays its errors to the app's
 * NAOAnalyticsListener. The base provider holds the shared fields (client, myApiKey,
 * myISensorRequestListener, myExternalListener) and calls the hooks overridden here. createClient
 * builds the inner AnalyticsClient, and registerClient hands that client, the API key and the
 * sensor request listener to the service manager. Errors raised by the service reach
 * AnalyticsClient.onError, are logged, and are then posted to the external listener through
 * postToListener.
 */
package com.telmeno.naosdk.managers;

import android.content.Context;
import android.location.Location;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.INAOAnalyticsClient;
import com.telmeno.naosdk.api.INAOServiceProvider;
import com.telmeno.naosdk.api.external.NAOAnalyticsListener;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.TPOWERMODE;

/**
 * Nao Analytics j api implementation.
 */
public class AnalyticsServiceProvider extends INAOServiceProvider {

    /**
     * @param context  Application context
     * @param intentService  service class that this client connects to.
     * @param naoApiKey  Nao API key
     * @param naoAnalyticsListener  Listener that will receive messages from Nao SDK
     * @param nAOSensorsListener  sensor requests
     */
    public AnalyticsServiceProvider(Context context,
                                    Class intentService,
                                    String naoApiKey,
                                    NAOAnalyticsListener naoAnalyticsListener,
                                    NAOSensorsListener nAOSensorsListener) {
        super(context, intentService, naoApiKey, naoAnalyticsListener, nAOSensorsListener);
    }

    @Override
    protected INAOAnalyticsClient createClient() {
        return new AnalyticsClient();
    }

    @Override
    protected boolean registerClient() {
        // Returns the service manager's result for the registration; the cast expects client to be
        // an INAOAnalyticsClient, such as the AnalyticsClient that createClient produces.
        return getServiceManager().registerAnalyticsClient((INAOAnalyticsClient) client, myApiKey,
                myISensorRequestListener);
    }

    @Override
    protected void onLocationUpdate(Location paramLocation) {

    }

    @Override
    public void setPowerMode(TPOWERMODE paramTPOWERMODE) {
        getServiceManager().setAnalyticsClientPowerMode(powerMode, (INAOAnalyticsClient) client);
    }

    @Override
    public void unregisterClient() {
        getServiceManager().unregisterAnalyticsClient((INAOAnalyticsClient) client);
    }


    private class AnalyticsClient extends INAOAnalyticsClient {
        @Override
        public void onError(final NAOERRORCODE errorCode, final String paramString) {
            Log.writeToLog(getClass().getName(), "onError code=" + errorCode + " msg=" + paramString);

            // errorCode and paramString are final so the Runnable can capture them; the external
            // listener is called from the posted Runnable rather than inline, and is cast to the
            // NAOAnalyticsListener type the constructor accepts.
            postToListener(new Runnable() {
                @Override
                public void run() {
                    ((NAOAnalyticsListener) myExternalListener).onError(errorCode, paramString);
                }
            });
        }
    }
}
