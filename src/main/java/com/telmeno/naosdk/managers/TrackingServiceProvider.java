/*
 * Connects the NAO tracking service to an app's NAOTrackingListener. Registration, power mode and
 * unregistration go to the service with the adapter built by createClient. The adapter posts
 * delivery-completed and error callbacks through runOnHandler to the external listener, and OS
 * locations are not used by this provider.
 */
package com.telmeno.naosdk.managers;

import android.content.Context;
import android.location.Location;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.INAOServiceProvider;
import com.telmeno.naosdk.api.INAOTrackingClient;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.NAOTrackingListener;
import com.telmeno.naosdk.api.external.TPOWERMODE;

public class TrackingServiceProvider extends INAOServiceProvider {
    public TrackingServiceProvider(Context context, Class serviceClass, String apiKey, NAOTrackingListener externalListener, NAOSensorsListener sensorListener) {
        super(context, serviceClass, apiKey, externalListener, sensorListener);
    }

    @Override
    protected boolean registerClient() {
        return getNaoService().registerTrackingClient((INAOTrackingClient) myClient, myApiKey, myISensorRequestListener);
    }

    @Override
    protected void injectOsLocation(Location location) {
    }

    @Override
    protected void applyPowerMode(TPOWERMODE powerMode) {
        // Passes the stored myPowerMode to the service for this provider's client.
        getNaoService().setTrackingClientPowerMode(myPowerMode, (INAOTrackingClient) myClient);
    }

    @Override
    protected void unregisterClient() {
        getNaoService().unregisterTrackingClient((INAOTrackingClient) myClient);
    }

    @Override
    protected INAOTrackingClient createClient() {
        return new TrackingClientAdapter();
    }

    private class TrackingClientAdapter extends INAOTrackingClient {
        private TrackingClientAdapter() {
        }

        @Override
        public void onDeliveryCompleted() {
            TrackingServiceProvider.this.runOnHandler(new Runnable() {
                @Override
                public void run() {
                    ((NAOTrackingListener) TrackingServiceProvider.this.myExternalListener).onDeliveryCompleted();
                }
            });
        }

        @Override
        public void onError(final NAOERRORCODE errorCode, final String errorMessage) {
            // The error is logged on the callback thread before its delivery is posted to the
            // handler.
            Log.writeToLog(getClass().getName(), "onError code=" + errorCode + " msg=" + errorMessage);
            TrackingServiceProvider.this.runOnHandler(new Runnable() {
                @Override
                public void run() {
                    ((NAOTrackingListener) TrackingServiceProvider.this.myExternalListener).onError(errorCode, errorMessage);
                }
            });
        }
    }
}
