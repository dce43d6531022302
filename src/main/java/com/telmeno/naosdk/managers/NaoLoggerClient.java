/*
 * Gives logging and replay tools a client of the NAO service. The constructor starts the service
 * and builds a SensorRequestForwarder. The public operations queue their work on one single-thread
 * executor, so they run one at a time in the order they were called. Each queued task calls
 * ManifestChecker.canInstantiateNaoContext before it reaches the shared NaoServiceManager context.
 * When that check fails, the task reports GENERIC_ERROR through onError to the
 * LoggerNaoLocationListener, and service callbacks such as translated BLE lists go straight to
 * that same listener.
 */
package com.telmeno.naosdk.managers;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.IMeasureLogger;
import com.telmeno.naosdk.api.INAOInternalClient;
import com.telmeno.naosdk.api.INAOSyncListener;
import com.telmeno.naosdk.api.IReplayCallback;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.LoggerNaoLocationListener;
import com.telmeno.naosdk.api.TSENSORTYPE;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.NAOServicesConfig;
import com.telmeno.naosdk.api.external.NAOSyncListener;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import utils.ManifestChecker;

public class NaoLoggerClient extends INAOInternalClient {
    private LoggerNaoLocationListener listener;
    /**
     * A single worker thread, so queued tasks never overlap and run in submission order; for
     * example, a startLogging queued before stopLogging always starts first.
     */
    private ExecutorService executor;
    private Handler handler;
    private SensorRequestForwarder eventDispatcher;
    private ContextWrapper contextWrapper;
    /**
     * The constructor defaults, BLE on and Wi-Fi off, decide what getMonitoredSensors reports.
     */
    protected boolean monitorWifi;
    protected boolean monitorBle;

    public NaoLoggerClient(Context context, Class serviceClass, LoggerNaoLocationListener loggerListener, Handler handler, NAOSensorsListener sensorsListener) {
        this.executor = Executors.newSingleThreadExecutor();
        this.monitorWifi = false;
        this.monitorBle = true;
        this.handler = handler;
        this.listener = loggerListener;
        this.contextWrapper = new ContextWrapper(context);
        // The service is started before the forwarder is created; later tasks still check that a
        // context can be created before using it.
        NaoServiceManager.startService(context, serviceClass);
        this.eventDispatcher = new SensorRequestForwarder(this.handler, sensorsListener, this.contextWrapper);

    }

    /**
     * The replay helpers run on the executor through setReplayCallback, startReplayAsync and
     * stopReplayAsync.
     */
    private void applyReplayCallback(IReplayCallback callback) {
        if (ManifestChecker.canInstantiateNaoContext()) {
            NaoServiceManager.getService().getNaoContext().naoServiceManager.setReplayCallback(callback);
        } else {
            this.onError(NAOERRORCODE.GENERIC_ERROR, "Can\'t instantiate NaoContext");
        }
    }

    private void startReplay(String filePath, int speed, float offset) {
        if (ManifestChecker.canInstantiateNaoContext()) {
            NaoServiceManager.getService().getNaoContext().naoServiceManager.startReplay(filePath, speed, offset);
        } else {
            this.onError(NAOERRORCODE.GENERIC_ERROR, "Can\'t instantiate NaoContext");
        }
    }

    private void stopReplay() {
        if (ManifestChecker.canInstantiateNaoContext()) {
            NaoServiceManager.getService().getNaoContext().naoServiceManager.stopReplay();
        } else {
            this.onError(NAOERRORCODE.GENERIC_ERROR, "Can\'t instantiate NaoContext");
        }
    }

    /**
     * Has no context check of its own; its only caller, registerLogger's task, runs it after that
     * check passed.
     */
    private void registerClient(String apiKey) {
        NaoServiceManager.getService().getNaoContext().naoServiceManager.registerInternalClient(this, apiKey, this.eventDispatcher);
    }

    /**
     * Has no context check of its own; its only caller, disconnect's task, runs it after that
     * check passed.
     */
    private void unregisterClient() {
        NaoServiceManager.getService().getNaoContext().naoServiceManager.unregisterInternalClient(this);
    }

    public boolean isReplayRunning() {
        try {
            // Any exception, such as one from a missing context, is swallowed and reported as not
            // running.
            return NAOServicesConfig.getNaoContextOrThrow().naoServiceManager.isReplayRunning();
        } catch(Exception e) {
        }

        return false;
    }

    /**
     * Queues a user-entered location for the measure logger. Longitude is passed before latitude,
     * matching x as longitude and y as latitude in LocationServiceProvider.toAndroidLocation, and
     * both trailing flags are true.
     */
    public void onNewUserLocation(long time, double latitude, double longitude, double altitude, int level) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (ManifestChecker.canInstantiateNaoContext()) {
                    NaoServiceManager.getService().getNaoContext().naoServiceManager.getMeasureLogger().onNewUserLoc(new LocationFix(time, longitude, latitude, altitude, 0.0, 0.0, 0.0, true, true), level);
                } else {
                    NaoLoggerClient.this.onError(NAOERRORCODE.GENERIC_ERROR, "Can\'t instantiate NaoContext");
                }
            }
        });
    }

    /**
     * registerInternal registers this object as an internal client together with the forwarder,
     * and registerListener separately attaches the given listener to the context. Either, both or
     * neither can be requested in one call.
     */
    public void registerLogger(LoggerNaoLocationListener loggerListener, String apiKey, boolean registerListener, boolean registerInternal) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (ManifestChecker.canInstantiateNaoContext()) {
                    if (registerInternal) {
                        NaoLoggerClient.this.registerClient(apiKey);
                    }
                    if (registerListener) {
                        NaoServiceManager.getService().getNaoContext().registerLoggerListener(loggerListener);
                    }
                } else {
                    NaoLoggerClient.this.onError(NAOERRORCODE.GENERIC_ERROR, "Can\'t instantiate NaoContext");
                }
            }
        });
    }

    public void setReplayCallback(IReplayCallback callback) {
        this.executor.execute(() -> applyReplayCallback(callback));
    }

    public void startLogging(String path, boolean memsRecording) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (ManifestChecker.canInstantiateNaoContext()) {
                    IMeasureLogger measureLogger = NaoServiceManager.getService().getNaoContext().naoServiceManager.getMeasureLogger();
                    // MEMS recording is set before logging starts so that it applies to this
                    // logging session.
                    measureLogger.setMemsRecording(memsRecording);
                    measureLogger.startLoggingMeasurements(path, false);
                } else {
                    NaoLoggerClient.this.onError(NAOERRORCODE.GENERIC_ERROR, "Can\'t instantiate NaoContext");
                }
            }
        });
    }

    public void startService() {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (ManifestChecker.canInstantiateNaoContext()) {
                    // Starts the manager only when it has no clients yet, so a running service is
                    // not started again.
                    if (!NaoServiceManager.getService().getNaoContext().naoServiceManager.hasServiceClients("")) {
                        NaoServiceManager.getService().getNaoContext().naoServiceManager.start();
                    }
                } else {
                    NaoLoggerClient.this.onError(NAOERRORCODE.GENERIC_ERROR, "Can\'t instantiate NaoContext");
                }
            }
        });
    }

    public void startReplayAsync(String filePath, int speed, float offset) {
        this.executor.execute(() -> startReplay(filePath, speed, offset));
    }

    public void stopLogging() {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (ManifestChecker.canInstantiateNaoContext()) {
                    NaoServiceManager.getService().getNaoContext().naoServiceManager.getMeasureLogger().stopLoggingMeasurements();
                } else {
                    NaoLoggerClient.this.onError(NAOERRORCODE.GENERIC_ERROR, "Can\'t instantiate NaoContext");
                }
            }
        });
    }

    public void stopReplayAsync() {
        this.executor.execute(() -> stopReplay());
    }

    public void switchSensors2(boolean first, boolean second, boolean third, boolean fourth) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (ManifestChecker.canInstantiateNaoContext()) {
                    NaoServiceManager.getService().getNaoContext().getSensorsManager().switchSensors(first, second, third, fourth);
                } else {
                    NaoLoggerClient.this.onError(NAOERRORCODE.GENERIC_ERROR, "Can\'t instantiate NaoContext");
                }
            }
        });
    }

    /**
     * Without a context, the sync listener gets INTERNAL_ERROR and the logger listener separately
     * gets GENERIC_ERROR. Sync results are passed on directly from the manager's callback, not
     * through the handler.
     */
    public void synchronizeData2(String apiKey, NAOSyncListener syncListener) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (ManifestChecker.canInstantiateNaoContext()) {
                    NaoServiceManager.getService().getNaoContext().naoServiceManager.synchronizeData(apiKey, new INAOSyncListener() {
                        @Override
                        public void onSyncFailure(NAOERRORCODE errcode, String message) {
                            Log.restricted("NaoLoggerProvider", "synchronizeData >> onSyncFailure");
                            syncListener.onSynchronizationFailure(errcode, message);
                        }

                        @Override
                        public void onSyncSuccess() {
                            Log.restricted("NaoLoggerProvider", "synchronizeData >> onSyncSuccess");
                            syncListener.onSynchronizationSuccess();
                        }
                    });
                } else {
                    syncListener.onSynchronizationFailure(NAOERRORCODE.INTERNAL_ERROR, "Can\'t instantiate NaoContext");
                    NaoLoggerClient.this.onError(NAOERRORCODE.GENERIC_ERROR, "Can\'t instantiate NaoContext");
                }
            }
        });
    }

    public void disconnect() {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (ManifestChecker.canInstantiateNaoContext()) {
                    NaoLoggerClient.this.unregisterClient();
                } else {
                    NaoLoggerClient.this.onError(NAOERRORCODE.GENERIC_ERROR, "Can\'t instantiate NaoContext");
                }
            }
        });
    }

    @Override
    public ArrayList getMonitoredSensors() {
        ArrayList sensors = new ArrayList();
        if (this.monitorBle) {
            sensors.add(TSENSORTYPE.BLE);
        }
        if (this.monitorWifi) {
            sensors.add(TSENSORTYPE.WIFI);
        }
        return sensors;
    }

    @Override
    public void onBleListTranslated(ArrayList bleList) {
        this.listener.onNewNativeBleListArray(bleList);
    }

    @Override
    public void onError(NAOERRORCODE errorCode, String message) {
        this.listener.onError(errorCode, message);
    }

    @Override
    public void onPdbFilteredBleListTranslated(ArrayList bleList) {
        this.listener.onNewNativePdbFilteredBleListArray(bleList);
    }
}
