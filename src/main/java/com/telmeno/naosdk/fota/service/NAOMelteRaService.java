/*
 * Runs a bound Android service that creates one MelteRaClient on request and fans the client's
 * callbacks out to every registered MelteRaServiceListener. Callers bind, get the service through
 * BeaconConfigBinder.getService(), add observers with addObserver, and then call one of the
 * resgister methods before any mission or configuration call. Each native callback is wrapped in a
 * Runnable posted to mainHandler, so listener code and DfuServiceManager calls run on the main
 * looper whatever thread the callback came from. downloadMissions, startMission and stopMission
 * run on fresh threads so the caller does not block, and their results return through the same
 * callback path.
 */
package com.telmeno.naosdk.fota.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.UI.UIHelper;
import com.telmeno.naosdk.api.ICrashLogHelper;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.controllers.DfuServiceManager;
import com.telmeno.naosdk.fota.BLESettings;
import com.telmeno.naosdk.fota.Beacon;
import com.telmeno.naosdk.fota.MelteRaMission;
import com.telmeno.naosdk.fota.BeaconConfiguration;
import com.telmeno.naosdk.fota.BeaconState;
import com.telmeno.naosdk.fota.BluespotVersion;
import com.telmeno.naosdk.fota.IMelteRaListener;
import com.telmeno.naosdk.fota.MissionState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Bound service that owns one MelteRaClient and relays its native callbacks to registered
 * listeners on the main thread. Clients obtain it through BeaconConfigBinder.getService().
 */
public class NAOMelteRaService extends Service {
    /**
     * Yields "[GATT]NAOMelteRaService" here; because it uses getClass(), a subclass would log
     * under its own name with the same prefix.
     */
    private final String TAG = "[GATT]" + getClass().getSimpleName();
    /**
     * Set after registration and cleared in onDestroy; while true, a second resgister call is a
     * logged no-op, so the first client and its listener wiring stay in place.
     */
    private boolean clientRegistered = false;
    private MelteRaClient melteRaClient;


    /**
     * No-op crash log helper handed to MelteRaClient, so anything it records is dropped.
     */
    private ICrashLogHelper crashLogHelper = new ICrashLogHelper() {
        @Override
        public void setUserIdentifier(String userId) {

        }

        @Override
        public void log(String message) {

        }

        @Override
        public void setBool(String key, boolean value) {

        }

        @Override
        public void setFloat(String key, float value) {

        }

        @Override
        public void setInt(String key, int value) {

        }

        @Override
        public void setString(String key, String value) {

        }
    };

    /**
     * Application context captured in onCreate; this is the context given to DfuServiceManager,
     * not the Activity passed at registration.
     */
    private Context appContext;
    /**
     * Bound to the main looper in onCreate, and every callback below posts through it. Android
     * runs onCreate before onBind, so the handler exists before any client can bind and register.
     */
    private Handler mainHandler;

    /**
     * One binder instance is returned to every bind call, so all bound clients share this service
     * and its single listener list.
     */
    private final IBinder mBinder = new BeaconConfigBinder();

    /**
     * Observers added through the binder are iterated only inside Runnables run on mainHandler. A
     * listener added twice is notified twice.
     */
    private ArrayList<MelteRaServiceListener> listeners = new ArrayList<>();

    /**
     * Callback sink handed to MelteRaClient. Most methods forward to every listener. The DFU
     * execute and abort callbacks instead drive DfuServiceManager and notify no listener.
     */
    private final IMelteRaListener nativeConfListener = new IMelteRaListener() {

        @Override
        public void onMissionChanges(int missionId, HashMap<Integer, Integer> beacons) {
            // The beacons map is not copied here, so the posted lambda and every listener receive
            // the same instance.
            mainHandler.post(() -> dispatchMissionChanges(missionId, beacons));
        }

        private void dispatchMissionChanges(int missionId, HashMap<Integer, Integer> beacons) {
            for (MelteRaServiceListener listener : listeners) {
                listener.onMissionChanges(missionId, beacons);
            }
        }

        @Override
        public void onMissionStateChanged(final int missionId, final MissionState state) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    for (MelteRaServiceListener confListener : listeners) {
                        // missionId is passed as the listener's first argument, which the
                        // interface names beaconId.
                        confListener.onMissionStateChanged(missionId, state);
                    }
                }
            };
            mainHandler.post(runnable);
        }

        @Override
        public void onMissionsFound(final ArrayList<MelteRaMission> missions) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    for (MelteRaServiceListener confListener : listeners) {
                        // The ArrayList is handed on, without a copy, where the listener expects a
                        // List.
                        confListener.onMissionsFound(missions);
                    }
                }
            };
            mainHandler.post(runnable);
        }


        @Override
        public void onBeaconDfuAbort(final String beaconMac) {
            // An abort goes only to the DfuServiceManager singleton, keyed by the beacon MAC;
            // listeners are not told about it.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Log.alwaysWarn(TAG, "onBeaconDfuAbort :" + beaconMac);
                    DfuServiceManager.getInstance().abortExecution(beaconMac);
                }
            };

            mainHandler.post(runnable);
        }

        @Override
        public void onBeaconDfuExecute(final String beaconMac, final String beaconName, final String firmwarePath) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Log.alwaysWarn(TAG, "MAC_onBeaconDfuExecute :" + beaconMac + " {" + firmwarePath + "}");

                    DfuServiceManager.getInstance().setContext(appContext);
                    DfuServiceManager.getInstance().registerProgressListener();
                    DfuServiceManager.getInstance().updateZipFirmware(beaconMac, beaconName, firmwarePath);

                }
            };
            // Runs the update 2000 ms after the callback rather than at once. Inside the Runnable,
            // the context is set and the progress listener registered before updateZipFirmware
            // starts for this MAC, name and firmware path.
            mainHandler.postDelayed(runnable, 2000);
        }

        @Override
        public void onBeaconDfuProgress(final int id, final int p1, final int p2, final int p3) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    for (MelteRaServiceListener confServiceListener : listeners) {
                        // Listener arguments map as p1 to processed, p2 to total, p3 to percent.
                        confServiceListener.onBeaconDfuProgress(id, p1, p2, p3);
                    }
                }
            };
            mainHandler.post(runnable);
        }

        @Override
        public void onBeaconsSeen(final int nbrOfBeacons) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    for (MelteRaServiceListener confServiceListener : listeners) {
                        confServiceListener.onBeaconsSeen(nbrOfBeacons);
                    }
                }
            };
            mainHandler.post(runnable);
        }

        @Override
        public void onBeaconStateChanged(final int beaconId, final BeaconState state) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    for (MelteRaServiceListener confServiceListener : listeners) {
                        confServiceListener.onBeaconStateChanged(beaconId, state);
                    }
                }
            };
            mainHandler.post(runnable);
        }

        @Override
        public void onBeaconRSSIChanged(final int beaconId, final int msrTime) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    for (MelteRaServiceListener confServiceListener : listeners) {
                        // msrTime is passed on as the listener's value argument.
                        confServiceListener.onBeaconRssiChanged(beaconId, msrTime);
                    }
                }
            };
            mainHandler.post(runnable);
        }

        @Override
        public void onBeaconVersionFound(final int beaconId, final BluespotVersion version) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    for (MelteRaServiceListener confServiceListener : listeners) {
                        confServiceListener.onBeaconVersion(beaconId, version);
                    }
                }
            };
            mainHandler.post(runnable);
        }

        @Override
        public void onBeaconFlashLostDetected(final int beaconId) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    for (MelteRaServiceListener confServiceListener : listeners) {
                        confServiceListener.onBeaconFlashLost(beaconId);
                    }
                }
            };
            mainHandler.post(runnable);
        }
    };

    /**
     * melteRaClient stays null until one of the resgister methods runs. Calls made before that
     * throw NullPointerException; only downloadMissions checks first.
     */
    public void synchronizeConfiguration(Beacon beacon, BeaconConfiguration conf, BLESettings bleSettings, boolean useSensors) {
        melteRaClient.synchroConfiguration(beacon, conf, bleSettings, useSensors);
    }

    public void synchronizeConfiguration(ArrayList<Beacon> beacons, HashMap<Integer, BeaconState> beaconsState, BeaconConfiguration conf, BLESettings bleSettings, boolean useSensors) {
        melteRaClient.synchroConfiguration(beacons, beaconsState, conf, bleSettings, useSensors);
    }

    public void downloadMissions() {
        // Each call starts a new thread. The null check runs inside that thread, so a call made
        // before registration starts a thread that does nothing.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (isClientInitialized())
                    melteRaClient.downloadMissions();
            }
        });

        thread.start();
    }

    public BLESettings getBLESettings() {
        return melteRaClient.getBleSettings();
    }

    public BeaconState getBeaconState(int beaconId, int missionId) {
        return melteRaClient.getBeaconState(beaconId, missionId);
    }

    public boolean isClientInitialized() {
        return melteRaClient != null;
    }

    public List<Beacon> getBeaconsFromMission(int missionId) {
        return melteRaClient.getBeaconsFromMission(missionId);
    }

    public BeaconConfiguration getConfigurationFromBeacon(int beaconId, int missionId) {
        // getMelteRa takes the mission id first, so the two ids are passed in the opposite order
        // to this method's parameters.
        return melteRaClient.getMelteRa(missionId, beaconId);
    }

    public MissionState getMissionState(int beaconId) {
        return melteRaClient.getMissionState(beaconId);
    }


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.appContext = getApplicationContext();
        mainHandler = new Handler(getApplicationContext().getMainLooper());
    }


    @Override
    public void onDestroy() {
        // Unregisters only if a client was created, and resets the flag that blocks
        // re-registration.
        if (melteRaClient != null) {
            melteRaClient.unregisterClient();
            clientRegistered = false;
        }
        Log.alwaysWarn(TAG, "Service stopped");

    }

    /**
     * Builds the client with a UIHelper on the given Activity and registers it for organizationId.
     * It then hands the client to the DfuServiceManager singleton, which gets a client only
     * through this variant.
     */
    public void resgisterNativeClient(Activity activity, String organizationId, String serverIP, int serverPort, String apiKey, NAOSensorsListener sensorsListener) {

        if (clientRegistered) {
            Log.alwaysWarn(TAG, "Client already registered !");
            return;
        }

        // Creating the UI Helper with the given Activity context
        melteRaClient = new MelteRaClient(NAOMelteRaService.this, serverPort, apiKey, serverIP, new UIHelper(activity), crashLogHelper, nativeConfListener);
        // registerClient runs before clientRegistered is set. If it throws, the flag stays false
        // and a later call can try again, while melteRaClient already points at the new instance.
        melteRaClient.registerClient(organizationId, sensorsListener);
        clientRegistered = true;

        DfuServiceManager.getInstance().setMelteRaClient(melteRaClient);

    }

    public void resgisterNativeClientWithoutDfu(String organizationId, String serverIP, int serverPort, String apiKey, NAOSensorsListener sensorsListener) {

        if (clientRegistered) {
            Log.alwaysWarn(TAG, "Client already registered !");
            return;
        }

        // Same as resgisterNativeClient, but with a null UIHelper and without passing the client
        // to DfuServiceManager.
        melteRaClient = new MelteRaClient(NAOMelteRaService.this, serverPort, apiKey, serverIP, null, crashLogHelper, nativeConfListener);
        melteRaClient.registerClient(organizationId, sensorsListener);
        clientRegistered = true;

    }

    public void sendReports() {
        melteRaClient.sendMissionReports();
    }

    public void setBLESettings(BLESettings bleSettings) {
        melteRaClient.setBleSettings(bleSettings);
    }

    public void startMission(final int nbrOfLines, final boolean isDebugging) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // There is no initialization check here, unlike downloadMissions. If melteRaClient
                // is null, the NullPointerException is thrown on this new thread rather than to
                // the caller.
                melteRaClient.startMission(nbrOfLines, isDebugging);
            }
        });

        thread.start();
    }

    public void stopMission() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Threads the same way as startMission. Each call starts its own thread, so
                // back-to-back start and stop calls have no guaranteed order relative to each
                // other.
                melteRaClient.stopMission();
            }
        });

        thread.start();
    }


    /**
     * Handed out by onBind; its methods change the service's listener list directly.
     */
    public class BeaconConfigBinder extends Binder {
        public void addObserver(MelteRaServiceListener listener) {
            NAOMelteRaService.this.listeners.add(listener);
        }

        /**
         * ArrayList.remove drops only the first matching entry, so a listener added twice needs
         * two removals.
         */
        public void removerObserver(MelteRaServiceListener listener) {
            NAOMelteRaService.this.listeners.remove(listener);
        }

        public NAOMelteRaService getService() {
            return NAOMelteRaService.this;
        }
    }

    /**
     * Implemented by bound clients. Every method is invoked on the main looper through
     * mainHandler.
     */
    public interface MelteRaServiceListener {
        void onMissionsFound(List<MelteRaMission> missions);

        void onBeaconVersion(int beaconId, BluespotVersion version);

        void onBeaconsSeen(int nbrOfBeacons);

        void onMissionStateChanged(int beaconId, MissionState state);

        void onBeaconStateChanged(int beaconId, BeaconState state);

        void onMissionChanges(int missionId, HashMap<Integer, Integer> beacons);

        void onBeaconDfuProgress(int id, int processed, int total, int percent);

        void onBeaconRssiChanged(int beaconId, int value);

        void onBeaconFlashLost(int beaconId);

    }


}
