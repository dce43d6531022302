/*
 * Base for the public service handles; a subclass constructor assigns the provider. Each start,
 * stop, power-mode and sync call is wrapped in a task on one static single-thread executor, so
 * these operations run one at a time in the order requested. Each task first checks
 * ManifestChecker.canInstantiateNaoContext; if that fails, it reports GENERIC_ERROR through the
 * provider instead of acting. Start and sync also store the provider's API key in secure
 * preferences under the logs key, which NAOServicesConfig.uploadNAOLogInfo requires.
 */
package com.telmeno.naosdk.api.external;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.naosdk.api.INAOServiceProvider;
import com.telmeno.naosdk.managers.NaoServiceManager;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import utils.ManifestChecker;

public abstract class NAOServiceHandle<Provider extends INAOServiceProvider> {

    /**
     * Holds the concrete subclass's simple name, for example NAOLocationHandle, and is used as the
     * log tag in start and stop.
     */
    protected String logTag;
    /**
     * Typed as the interface rather than Provider, so subclass-specific calls need a cast.
     * Subclasses must assign it in their constructor, because every method here dereferences it.
     */
    protected INAOServiceProvider provider;
    /**
     * Static, so one queue serves every instance of every subclass, and one handle's work can wait
     * behind another's.
     */
    static protected ExecutorService executor = Executors.newSingleThreadExecutor();

    public NAOServiceHandle() {
        logTag = this.getClass().getSimpleName();
    }

    /**
     * The three overloads differ only in what they pass to the provider: nothing extra, a logs
     * flag, or a list of asset names.
     */
    public void synchronizeData(final NAOSyncListener syncListener) {
        executor.execute( new Runnable() {
            public void run() {
                if( ManifestChecker.canInstantiateNaoContext() ) {
                    PrefHelper.putSecure(provider.getApplicationContext(), "[naosdk]logs_app_key", provider.getApiKey() );
                    provider.synchronizeData(syncListener);
                } else
                    provider.notifyError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");
            }
        });
    }

    public void synchronizeData(final NAOSyncListener syncListener, final Boolean logs) {
        executor.execute( new Runnable() {
            public void run() {
                if( ManifestChecker.canInstantiateNaoContext() ) {
                    PrefHelper.putSecure(provider.getApplicationContext(), "[naosdk]logs_app_key", provider.getApiKey() );
                    provider.synchronizeData(syncListener, logs);
                } else
                    provider.notifyError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");
            }
        });
    }

    public void synchronizeData(final NAOSyncListener syncListener, final ArrayList<String> assets) {
        executor.execute( new Runnable() {
            public void run() {
                if( ManifestChecker.canInstantiateNaoContext() ) {
                    PrefHelper.putSecure(provider.getApplicationContext(), "[naosdk]logs_app_key", provider.getApiKey() );
                    provider.synchronizeData(syncListener, assets);
                } else
                    provider.notifyError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");
            }
        });
    }

    
    public String getApiKey() {
        return provider.getApiKey();
    }

    
    /**
     * Reads straight from the provider without the executor, so it may not yet reflect a
     * setPowerMode that is still queued.
     */
    public TPOWERMODE getPowerMode() {
        return provider.getPowerMode();
    }

    
    public void setPowerMode(final TPOWERMODE mode) {
        executor.execute( new Runnable() {
            public void run() {
                if( ManifestChecker.canInstantiateNaoContext() ) {
                    provider.setPowerMode(mode);
                } else
                    provider.notifyError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");
            }
        });
    }

    
    /**
     * Returns true once the task is queued, before the provider has started. The
     * significant-motion sensor is started after provider.start, and only if a service and
     * NaoContext exist at that point.
     */
    public boolean start() {
        executor.execute( new Runnable() {
            public void run() {
                Log.alwaysWarn( logTag, logTag + " starting" );
                Log.logDebugLine(provider.getApplicationContext(), logTag + " >> START service");
                if( ManifestChecker.canInstantiateNaoContext() ) {
                    PrefHelper.putSecure(provider.getApplicationContext(), "[naosdk]logs_app_key", provider.getApiKey() );
                    provider.start();
                    if(NaoServiceManager.getService() != null && NaoServiceManager.getService().getNaoContext() != null){
                        NaoServiceManager.getService().getNaoContext().getSensorsManager().getSignificantMotionSensor().startSensor();
                    }
                } else
                    provider.notifyError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");
            }
        });
        return true;
    }

    
    /**
     * Reverses start's order: the significant-motion sensor is stopped before the provider.
     */
    public void stop() {
        executor.execute( new Runnable() {
            public void run() {
                Log.alwaysWarn( logTag, logTag + " stopping" );
                Log.logDebugLine(provider.getApplicationContext(), logTag + " >> STOP service");
                if( ManifestChecker.canInstantiateNaoContext() ) {
                    if(NaoServiceManager.getService() != null && NaoServiceManager.getService().getNaoContext() != null)
                        NaoServiceManager.getService().getNaoContext().getSensorsManager().getSignificantMotionSensor().stopSensor();
                    provider.stop();
                } else
                    provider.notifyError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");
            }
        });
    }
}
