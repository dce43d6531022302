package com.telmeno.naosdk.api;

import android.content.Context;
import android.content.ContextWrapper;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOErrorListener;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.NAOSyncListener;
import com.telmeno.naosdk.api.external.TPOWERMODE;
import com.telmeno.naosdk.managers.NaoServiceManager;
import com.telmeno.naosdk.managers.SensorRequestForwarder;

import java.util.ArrayList;

/**
 * Base of the service providers behind the NAO*Handle classes. It binds the NAO service as soon as
 * it is built, registers its client with the core under the API key, keeps the power mode and
 * posts the client's callbacks to the external listener on the main thread. The subclasses use
 * two sets of names for the same parts (client/myClient, powerMode/myPowerMode,
 * getServiceManager/getNaoService, postToListener/runOnHandler, onLocationUpdate/injectOsLocation);
 * both are kept here and mean the same thing.
 */
public abstract class INAOServiceProvider {
    protected final Context myContext;
    protected final Class<?> myServiceClass;
    protected final String myApiKey;
    protected final Object myExternalListener;
    protected final ISensorRequestListener myISensorRequestListener;
    protected final Object client;
    protected final Object myClient;
    protected TPOWERMODE powerMode = TPOWERMODE.HIGH;
    protected TPOWERMODE myPowerMode = TPOWERMODE.HIGH;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public INAOServiceProvider(Context context, Class<?> serviceClass, String apiKey, Object externalListener, NAOSensorsListener sensorsListener) {
        myContext = context;
        myServiceClass = serviceClass;
        myApiKey = apiKey;
        myExternalListener = externalListener;
        myISensorRequestListener = new SensorRequestForwarder(handler, sensorsListener, new ContextWrapper(context));
        client = createClient();
        myClient = client;
        NaoServiceManager.startService(context, serviceClass);
    }

    protected abstract Object createClient();

    protected abstract boolean registerClient();

    protected abstract void unregisterClient();

    protected void onLocationUpdate(Location location) {
    }

    protected void injectOsLocation(Location location) {
        onLocationUpdate(location);
    }

    /**
     * A location handed in from outside (e.g. a site's fixed location) goes to the provider's
     * OS-location input.
     */
    public void setExternalLocation(Location location) {
        injectOsLocation(location);
    }

    protected void applyPowerMode(TPOWERMODE mode) {
    }

    public void setPowerMode(TPOWERMODE mode) {
        powerMode = mode;
        myPowerMode = mode;
        applyPowerMode(mode);
    }

    public TPOWERMODE getPowerMode() {
        return powerMode;
    }

    public boolean restartService() {
        unregisterClient();
        return registerClient();
    }

    protected locationclients.LocationClientBase createLocationClient() {
        return null;
    }

    public wrappers.LocationClientBase getClientWrapper() {
        return null;
    }

    public INAOServiceManager getServiceManager() {
        return NaoServiceManager.getService().getNaoContext().naoServiceManager;
    }

    public INAOServiceManager getNaoService() {
        return getServiceManager();
    }

    protected void postToListener(Runnable runnable) {
        handler.post(runnable);
    }

    protected void runOnHandler(Runnable runnable) {
        handler.post(runnable);
    }

    public Context getApplicationContext() {
        return myContext.getApplicationContext();
    }

    public String getApiKey() {
        return myApiKey;
    }

    /**
     * Registers the client; a refusal of the core is reported as GENERIC_ERROR.
     */
    public void start() {
        if (!registerClient()) {
            notifyError(NAOERRORCODE.GENERIC_ERROR, "Can't register client for " + myApiKey);
        }
    }

    public void stop() {
        unregisterClient();
    }

    public void synchronizeData(NAOSyncListener listener) {
        NaoServiceManager.getService().getNaoContext().synchronizeData(myApiKey, listener);
    }

    public void synchronizeData(NAOSyncListener listener, Boolean sites) {
        NaoServiceManager.getService().getNaoContext().synchronizeData(myApiKey, listener, sites);
    }

    public void synchronizeData(NAOSyncListener listener, ArrayList<String> sites) {
        NaoServiceManager.getService().getNaoContext().synchronizeData(myApiKey, listener, sites);
    }

    public void notifyError(final NAOERRORCODE errorCode, final String message) {
        Log.alwaysWarn(getClass().getSimpleName(), "notifyError " + errorCode + " : " + message);
        if (myExternalListener instanceof NAOErrorListener) {
            postToListener(new Runnable() {
                @Override
                public void run() {
                    ((NAOErrorListener) myExternalListener).onError(errorCode, message);
                }
            });
        }
    }
}
