/*
 * Drives beacon OTA missions through a bound NAOMelteRaService. bindService starts the connection,
 * and onServiceConnected stores the service, registers this object as its observer and, when
 * needed, registers the native client; the service then reports back through the listener
 * callbacks. fetchMissions asks the service to download missions, onMissionsFound records each
 * mission with its state in missionStates, and selectMission loads that mission's beacons and
 * their states into beaconStates. startMission and stopMission run the selected mission, while the
 * service's state events update both maps and are forwarded to the view. Single-beacon
 * configuration uses one SyncSession at a time, which runSync and onBeaconStateChanged share to
 * count retries and report to a BeaconStateCallback.
 */
package app.meltera;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.Toast;

import com.telmeno.helpers.ConnectivityHelper;
import com.telmeno.helpers.Log;
import com.telmeno.naologger.views.FilterSettings;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.fota.BLESettings;
import com.telmeno.naosdk.fota.Beacon;
import com.telmeno.naosdk.fota.MelteRaMission;
import com.telmeno.naosdk.fota.BeaconConfiguration;
import com.telmeno.naosdk.fota.BeaconState;
import com.telmeno.naosdk.fota.BluespotVersion;
import com.telmeno.naosdk.fota.MissionState;
import com.telmeno.naosdk.fota.service.NAOMelteRaService;

import app.auth.AppEnvironment;
import app.auth.MainController;
import app.beacon.BeaconDevice;
import app.json.ToastHelper;
import app.json.UrlHelper;
import util.BeaconEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MelteRaController implements NAOMelteRaService.MelteRaServiceListener, NAOSensorsListener  {

    /**
     * View callbacks the controller drives. onServiceConnected casts the view to Activity when the
     * native client still needs registering, so the implementation passed in is expected to be an
     * Activity.
     */
    public interface MelteRaView extends MainController.Callback {
        void showMissionName(String name);
        void showNoMission();
        void showFlashLost();
        void updateMissionState();
        void refreshProgress();
        void showMissionIndex(int index);
        void refreshBeacons();
        void showMissionFound();
        void showLoading();

        void onBeaconRssiChanged(int beaconId, int value);

        void onBeaconDfuProgress(int beaconId, int processed, int total, int percent);

        void showBeaconProcessed(int id);

        void onBeaconVersion(int beaconId, BluespotVersion beaconVersion);

        void clearViews();

        void showStopped();

        void updateBeaconList();
    }

    private final MelteRaView view;
    private final String clientPrefix;
    private final String clientToken;
    private final int clientType;
    /**
     * Set from the binder in onServiceConnected and cleared on disconnect, so it is null until the
     * connection is up; many methods here call it without a check.
     */
    public NAOMelteRaService service;
    private final Context context;
    private final String logTag = getClass().getSimpleName();
    private ServiceConnection serviceConnection;
    private NAOMelteRaService.BeaconConfigBinder binder;

    /**
     * Mission id to the mission and its last known state; filled by onMissionsFound, updated by
     * onMissionStateChanged and read through selectedMission.
     */
    private final HashMap<Integer, BeaconEntry<MelteRaMission, MissionState> > missionStates
            = new HashMap<>();

    /**
     * Beacon id to the beacon and its state, for the selected mission or the current sync;
     * onBeaconStateChanged drops events for ids that are not keys here.
     */
    private final HashMap<Integer, BeaconEntry<Beacon, BeaconState> >beaconStates
            = new HashMap<>();

    public HashSet getFlashLostIds() {
        return flashLostIds;
    }

    public HashMap getBeaconStates() {
        return beaconStates;
    }

    /**
     * Asks the service for the beacon's configuration within the selected mission; any exception,
     * including one from a null service, makes the result null.
     */
    public BeaconConfiguration getBeaconConfiguration(int id) {
        BeaconConfiguration cfg = null;
        try {
            cfg = service.getConfigurationFromBeacon(id, selectedMission);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cfg;
    }

    /**
     * Cleared together with beaconStates in loadBeacons.
     */
    private final HashMap<Integer, BeaconEntry<Beacon, BeaconConfiguration> >beaconCache =
            new HashMap<>();

    private BluespotController host;

    /**
     * Filled by onBeaconFlashLost; entries are only added in this class, never removed.
     */
    private final HashSet flashLostIds = new HashSet<>();
    private boolean connected = false;
    /**
     * bound records that bindService asked for a binding, connected that onServiceConnected has
     * run; the two differ while the connection is pending.
     */
    private boolean bound = false;
    /**
     * Set by onMissionChanges when beacons changed and reset by startMission; it decides whether
     * onMissionStateChanged shows the finished alert.
     */
    private boolean missionChanged = false;
    /**
     * -1 means no mission is selected; startMission and getSelectedMissionState check for it.
     */
    private int selectedMission = -1;
    private boolean configLoaded = false;
    private boolean missionRunning = false;

    private final List<BeaconEntry<Beacon, BeaconConfiguration>>
            beaconBuffer = new ArrayList<>();

    private List<MelteRaMission> missions = new ArrayList<>();
    private List targetBeacons = new ArrayList();
    private int currentIndex;
    public MelteRaController(Context context, MelteRaView observer,
                         String clientPrefix,
                         String clientToken,
                         int clientType, BluespotController host) {

        this.view = observer;
        this.clientPrefix = clientPrefix;
        this.clientToken = clientToken;
        this.clientType = clientType;
        // The application context outlives any activity, so it is the one kept for binding and
        // toasts.
        this.context = context.getApplicationContext();
        this.host = host;

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {

                Log.alwaysWarn(logTag, "MelteRaService connected");
                connected = true;
                binder = (NAOMelteRaService.BeaconConfigBinder) service;
                MelteRaController.this.service = binder.getService();
                // addObserver makes this object receive the service's listener callbacks;
                // unbindService removes it again.
                binder.addObserver(MelteRaController.this);

                // Registration only happens when the service has no client yet, so a service that
                // kept one from an earlier connection is reused as it is.
                if (!MelteRaController.this.service.isClientInitialized()) {

                    MelteRaController.this.service.resgisterNativeClient((Activity) MelteRaController.this.view,
                            "NAOLogger_" + clientPrefix,
                            UrlHelper.getCloudRootUrl(),
                            clientType,
                            clientToken,
                    MelteRaController.this);
                }

                // Once the service is ready, the host's own configuration work is paused.
                MelteRaController.this.host.pauseConfiguration();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {

                Log.alwaysWarn(logTag, "MelteRaService disconnected");

                connected = false;
                // unbindService checks binder before using it, so clearing both here keeps
                // it from touching a stale binder.
                binder = null;
                MelteRaController.this.service = null;
            }
        };

    }

    /**
     * Rebuilds beaconStates from the service for selectedMission, replacing any entries left by
     * syncs, then marks the configuration loaded; it needs a connected service and a selected
     * mission.
     */
    private void loadBeacons() {
        beaconStates.clear();
        beaconCache.clear();
        for (Beacon b : service.getBeaconsFromMission(selectedMission)) {
            BeaconEntry<Beacon, BeaconState> statePair
                    = new BeaconEntry<>(b, service.getBeaconState(b.getId(), selectedMission));
            beaconStates.put(b.getId(),statePair);
        }
        view.refreshBeacons();
        configLoaded = true;
    }

    /**
     * Goes by the live connection rather than the bound flag, so it is false between bindService
     * and onServiceConnected.
     */
    public boolean isBound() {
        return service != null && connected;
    }

    public void updateMissionView(int position) {
        view.showMissionIndex(position);
    }

    /**
     * NOT_APPLICABLE beacons count as errored here: with states PROCESSED, ERRORED, NOT_APPLICABLE
     * and SEEN this gives 2, while countProcessed gives 1.
     */
    public int countErrored() {
        int result = 0;
        for (BeaconEntry<Beacon, BeaconState> e: beaconStates.values()) {
            if (e.second == BeaconState.ERRORED || e.second == BeaconState.NOT_APPLICABLE) {
                result += 1;
            }
        }
        return result;
    }

    public int countProcessed() {
        int result = 0;
        for (BeaconEntry<Beacon, BeaconState> e: beaconStates.values()) {
            if (e.second == BeaconState.PROCESSED) {
                result += 1;
            }
        }
        return result;
    }

    public void refreshViews() {

       view.clearViews();
       host.refreshMap();
       host.refreshSensorView();
    }

    /**
     * position indexes the host's beacon list items, each cast to BeaconDevice; a null item does
     * nothing.
     */
    public void openItem(int position) {

        // fetch beacon entry
        BeaconDevice bch = (BeaconDevice) host.getBeaconList().getItems().get(position);

        if (bch != null) {
            host.selectBeacon(bch);
            host.getView().showBeaconDetails();
        }
    }

    public void resetViews() {

        view.showLoading();

        host.startScanning();
        host.resumeSensor();
    }

    public void selectMission(int mission) {
        selectedMission = mission;
        Log.restricted(logTag, "current mission selected: " + selectedMission);
        // Beacons are loaded before the name lookup, so they are in place even when the lookup
        // below throws.
        loadBeacons();
        try {
            // getSelectedMission throws when the id has no entry in missionStates; that is
            // swallowed, and the name is then simply not shown.
            view.showMissionName(getSelectedMission().getName());
        } catch (Exception e) {
            // ignored
        }
    }

    public void switchToDefaultMode() {
        view.showNoMission();
    }

    /**
     * With no mission selected, getSelectedMissionState gives NON_EXECUTED, so this is false.
     */
    public boolean isInProgress() {
        return getSelectedMissionState() == MissionState.IN_PROGRESS;
    }

    public void showProgress() {
        view.showLoading();
    }

    /**
     * NON_EXECUTED starts while keeping states, COMPLETED restarts with states cleared, STOPPED
     * only tells the view, and any other state, such as IN_PROGRESS, stops the mission.
     */
    public void toggleMission() {

        MissionState state = getSelectedMissionState();

        if (state == MissionState.NON_EXECUTED) {
            startMission(false);
        } else if (state == MissionState.COMPLETED) {
            startMission(true);
        } else if (state == MissionState.STOPPED) {
            view.showStopped();
        } else {
            stopMission();
        }

    }

    public void sendReports() {
        service.sendReports();
    }

    public void applyBleSettings(BLESettings settings) {
        service.setBLESettings(settings);
    }

    public void setMissions(List<MelteRaMission> missions) {
        this.missions = missions;
    }

    /**
     * One beacon's sync request and its retry bookkeeping. onBeaconStateChanged writes lastState
     * directly to tell a first disconnect from a repeated one.
     */
    private class SyncSession
    {

        private BeaconStateCallback callback;
        private Beacon beacon;
        private int retryCount;
        private int maxRetries;
        private boolean fullSync;
        private int timeout;
        private BeaconConfiguration configuration;
        private boolean autoRetry = true;
        private BeaconState lastState;

        public SyncSession(Beacon beacon, BeaconConfiguration configuration) {
            this.beacon = beacon;
            this.configuration = configuration;
        }

        public void setFullSync(boolean fullSync) {
            this.fullSync = fullSync;
        }

        public Beacon getBeacon() {
            return beacon;
        }

        public BeaconConfiguration getConfiguration() {
            return configuration;
        }

        /**
         * Builds new settings on each call, with the session timeout in the second position and
         * fullSync in the fifth; the other values are fixed.
         */
        public BLESettings getSettings() {
            return new BLESettings(2000, timeout, 8000, 10,
                    fullSync, false, 1, false, 2000, 500, 50, 1000, -100);
        }

        public BeaconStateCallback getCallback() {
            return callback;
        }

        public int getMaxRetries() {
            return maxRetries;
        }

        public int getRetryCount() {
            return retryCount;
        }

        public boolean isAutoRetry() {
            return autoRetry;
        }

        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }

        public void setCallback(BeaconStateCallback callback) {
            this.callback = callback;
        }

        public void setMaxRetries(int maxRetries) {
            this.maxRetries = maxRetries;
        }

        public void setRetryCount(int retryCount) {
            this.retryCount = retryCount;
        }

        public void setAutoRetry(boolean autoRetry) {
            this.autoRetry = autoRetry;
        }
    }

    private SyncSession syncSession;

    /**
     * Gives up through onFailed once retryCount exceeds maxRetries, otherwise counts the attempt
     * and asks the service again. With maxRetries 2 the service is asked at most three times:
     * counts 0, 1 and 2 pass, and at 3 the session fails.
     */
    private void runSync() {

        Log.restricted(logTag, "synchroConfigurationBundle >> Nb: " + syncSession.getRetryCount() + " - max: " + syncSession.getMaxRetries() + "\n settings: " + syncSession.getSettings());

        if (syncSession.getRetryCount() > syncSession.getMaxRetries())
        {
            syncSession.getCallback().onFailed(syncSession.getBeacon().getId());
            return;
        }

        syncSession.setRetryCount(syncSession.getRetryCount() + 1);


        service.synchronizeConfiguration(
                syncSession.getBeacon(),
                syncSession.getConfiguration(),
                syncSession.getSettings(),
                syncSession.isAutoRetry());
    }

    public interface BeaconStateCallback
    {

        void onProcessed(int beaconId);

        void onSeen(int id);

        void onConnected(int id);

        void onRetry(int id, int retryNb);

        void onFailed(int id);
    }

    /**
     * Replaces any earlier session. The NOT_SEEN entry is needed because onBeaconStateChanged
     * fails the session and drops events for beacons missing from beaconStates.
     */
    public void startBeaconSync(Beacon b, BeaconConfiguration configuration, boolean autoRetry, int maxRetries, int timeoutMillis, BeaconStateCallback callback ) {

        syncSession = new SyncSession(b, configuration);
        syncSession.setCallback(callback);
        syncSession.setMaxRetries(maxRetries);
        syncSession.setTimeout(timeoutMillis);
        syncSession.setFullSync(false);
        syncSession.setAutoRetry(autoRetry);
        beaconStates.put(b.getId(), new BeaconEntry<Beacon, BeaconState>(b, BeaconState.NOT_SEEN));
        runSync();
    }

    /**
     * Each beacon's state comes from configurationBundle, so a beacon missing from the bundle is
     * stored with a null state. These fixed settings differ from a SyncSession's in the second,
     * seventh and last positions.
     */
    public void synchronizeBeacons(ArrayList<Beacon> beacons, HashMap<Integer, BeaconState> configurationBundle,  BeaconConfiguration configuration, BeaconStateCallback callback) {

        for (Beacon b : beacons) {
            beaconStates.put(b.getId(), new BeaconEntry<Beacon, BeaconState>(b, configurationBundle.get(b.getId())));
        }

        BLESettings settings = new BLESettings(2000,
                35000,
                8000,
                10,
                false,
                false, 5,
                false, 2000, 500, 50, 1000, -90);

        service.synchronizeConfiguration(beacons,
                configurationBundle,
                configuration,
                settings ,
                false);
    }

    /**
     * Reloads beacon states from the service before starting, and turns the shared FilterSettings
     * off until stopMission turns it back on. startTime is written as day/month/two-digit year
     * with 24-hour time in the English locale.
     */
    public void startMission(boolean clearStates) {

        if (selectedMission != -1) {
            missionChanged = false;
            loadBeacons();
            view.refreshBeacons();

            missionRunning = true;

            service.startMission(selectedMission, clearStates);

            FilterSettings.getInstance().enabled = false;
            startTime = new SimpleDateFormat("dd/MM/yy HH:mm:ss",
                    Locale.ENGLISH).format(new Date());

        } else {
            ToastHelper.show(context,
                    "No mission selected", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Marks the mission as not running and turns filtering back on before asking the service to
     * stop; it needs a connected service.
     */
    public void stopMission() {

        missionRunning = false;
        FilterSettings.getInstance().enabled = true;
        service.stopMission();
    }

    /**
     * Does nothing when not bound, so it is safe to call repeatedly. It still releases the binding
     * after the service has already disconnected.
     */
    public void unbindService() {
        if(bound) {
            Log.alwaysWarn(logTag, "unbindService");

            if (binder != null) {
                binder.removerObserver(this);
            }
            context.unbindService(serviceConnection);
            connected = false;
            bound = false;
        }
    }

    public void clearSyncSession() {
        syncSession = null;
    }

    /**
     * bound is set at once, so a second call before the connection arrives does not bind again.
     */
    public void bindService() {
        if(!bound) {
            Intent intent = new Intent(context, NAOMelteRaService.class);
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bound = true;
        }
    }

    /**
     * Missions arrive later through onMissionsFound. The return skips showNoMission, which runs
     * only when offline or when the download call throws.
     */
    public void fetchMissions() {

        if (ConnectivityHelper.isOnline(context)) {

            try {

                service.downloadMissions();
                return;

            } catch (Exception e) {

                Log.alwaysError(logTag, "Error during missions download. Execption : " + e);
            }

        } else {
            ToastHelper.show(context, "MelteRa mode need internet connectivity", Toast.LENGTH_LONG);
        }

        view.showNoMission();
    }


    /**
     * The sensor requirement callbacks are ignored here.
     */
    @Override
    public void requiresLocationOn() {
    }

    @Override
    public void requiresCompassCalibration() {
    }

    @Override
    public void requiresBLEOn() {
    }

    @Override
    public void requiresWifiOn() {
    }

    public HashMap getMissionStates() {
        return missionStates;
    }

    public BLESettings getBleSettings() {
        return service.getBLESettings();
    }

    public List<MelteRaMission> getMissions() {
        return missions;
    }

    @Override
    public void onBeaconDfuProgress(int beaconId, int processed, int total, int percent) {
        view.onBeaconDfuProgress(beaconId, processed, total, percent);
    }

    @Override
    public void onBeaconFlashLost(int beaconId) {
        flashLostIds.add(beaconId);
        view.showFlashLost();
    }

    @Override
    public void onBeaconRssiChanged(int beaconId, int value) {
        view.onBeaconRssiChanged(beaconId, value);
    }

    /**
     * The host's own host restarts BLE measurement for the reported mission.
     */
    @Override
    public void onBeaconsSeen(int missionId) {
        host.getHost().restartBleMeasurement(missionId);
    }

    /**
     * The new state is stored and shown for any known beacon first; only events for the sync
     * session's beacon then go on to its callback.
     */
    @Override
    public void onBeaconStateChanged(int beaconId, BeaconState state) {
        if  (!beaconStates.containsKey(beaconId)) {
            Log.alwaysError(logTag, "Cannot found beacon with id " + beaconId);
            // An unknown id also fails the current sync session, and the callback receives the
            // unknown id, not the session beacon's id.
            if (syncSession != null) {

                syncSession.getCallback().onFailed(beaconId);
            }
            return;
        }

        BeaconEntry<Beacon, BeaconState> statePair
                = new BeaconEntry<>(beaconStates.get(beaconId).first, state);

        beaconStates.put(beaconId, statePair);

        // update list content
        if (state == BeaconState.SEEN ||
                state == BeaconState.ERRORED ||
                state == BeaconState.NOT_APPLICABLE) {
            view.updateBeaconList();
        } else if (state == BeaconState.PROCESSED) {
            view.refreshProgress();
            view.showBeaconProcessed(beaconId);
        }

        view.refreshBeacons();

        if (syncSession == null || syncSession.getBeacon().getId() != beaconId) {
            return;
        }

        switch(state) {
            // SEEN has no break, so after onSeen it also records CONNECTING as the last state.
            case SEEN:
                this.syncSession.getCallback().onSeen(beaconId);
            case CONNECTING:
                Log.restricted(logTag, "onBeaconStateChanged: CONNECTING");
                syncSession.lastState = BeaconState.CONNECTING;
                break;
            case CONNECTED:
                Log.restricted(logTag, "onBeaconStateChanged: CONNECTED");
                syncSession.lastState = BeaconState.CONNECTED;
                this.syncSession.getCallback().onConnected(beaconId);
                break;
            case PROCESSED:
                Log.restricted(logTag, "onBeaconStateChanged: PROCESSED");
                syncSession.lastState = BeaconState.PROCESSED;
                this.syncSession.getCallback().onProcessed(beaconId);
                break;
            case FIRMWARE_UPGRADING:
                Log.restricted(logTag, "onBeaconStateChanged: FIRMWARE_UPGRADING");
                syncSession.lastState = BeaconState.FIRMWARE_UPGRADING;
                break;
            case NOT_APPLICABLE:
                Log.restricted(logTag, "onBeaconStateChanged: NOT_APPLICABLE");
                syncSession.lastState = BeaconState.NOT_APPLICABLE;
                break;
            // ERRORED has no break and is handled exactly like DISCONNECTED below.
            case ERRORED:
                Log.restricted(logTag, "onBeaconStateChanged: ERRORED");
            case DISCONNECTED:
                Log.restricted(logTag, "onBeaconStateChanged: DISCONNECTED >> retry nb: " + syncSession.retryCount + ", with last state: " + syncSession.lastState);

                // A disconnect straight after another disconnect ends the session. For example,
                // CONNECTING then DISCONNECTED retries; a second DISCONNECTED with no other state
                // between them fails, while a new CONNECTING first allows another retry, until
                // runSync's limit is reached.
                if (syncSession.lastState == BeaconState.DISCONNECTED) {
                    this.syncSession.getCallback().onFailed(beaconId);
                    break;
                }

                // After PROCESSED a disconnect is expected, so it neither retries nor fails;
                // lastState still becomes DISCONNECTED.
                if (syncSession.lastState != BeaconState.PROCESSED) {
                    this.syncSession.getCallback().onRetry(beaconId, syncSession.getRetryCount());
                    runSync();
                }

                syncSession.lastState = BeaconState.DISCONNECTED;

                break;

        }

    }

    @Override
    public void onBeaconVersion(int beaconId, BluespotVersion beaconVersion) {
        view.onBeaconVersion(beaconId, beaconVersion);
    }

    @Override
    public void onBleError(int code) {
    }

    /**
     * The mission id is looked up in the host's beacon list. Only when applyStates returns true
     * and some beacons actually changed is missionChanged set and the main view and list
     * refreshed.
     */
    @Override
    public void onMissionChanges(int missionId, HashMap<Integer, Integer> newStates) {

        BeaconDevice nm = host.getBeaconList().findById(missionId);

        if (missionId >= 0 && nm != null) {

            if  (nm.applyStates(newStates)) {

                if (!nm.getChangedBeacons().isEmpty()) {
                    missionChanged = true;
                    host.getHost().getMainView().updateView();
                    host.getBeaconList().notifyChanged();
                }
            }
        }
    }

    /**
     * Expects missionId to be in missionStates already, as filled by onMissionsFound; the mission
     * object is kept and only its state replaced. The alert shows only if missionChanged was set
     * since the last startMission.
     */
    @Override
    public void onMissionStateChanged(int missionId, MissionState state) {

        BeaconEntry<MelteRaMission, MissionState> statePair
                = new BeaconEntry<>(missionStates.get(missionId).first, state);

        missionStates.put(missionId, statePair);

        view.updateMissionState();
        view.refreshProgress();

        if  ((state.equals(MissionState.COMPLETED) ||  state.equals(MissionState.STOPPED))
                && missionChanged) {
            host.getHost().getMainView().showAlert("Beacon mission", "Mission finished", missionId);
        }
    }

    /**
     * A null or empty list counts as no missions. Each state is read from the service, replacing
     * an entry with the same id. States are stored even when MelteRa is disabled; only
     * showMissionFound depends on that setting.
     */
    @Override
    public void onMissionsFound(List<MelteRaMission> missions) {


        if (missions != null && missions.size() > 0) {

            for (MelteRaMission m: missions) {

                BeaconEntry<MelteRaMission, MissionState> statePair
                        = new BeaconEntry<>(m, service.getMissionState(m.getId()));

                missionStates.put(m.getId(), statePair);
            }

            if (AppEnvironment.getInstance().isMelteRaEnabled()) view.showMissionFound();

        } else {
            ToastHelper.show(context,
                    "No Beacon OTA mission found. Back to default mode", Toast.LENGTH_LONG);
            view.showNoMission();
        }

    }

    /**
     * Throws when selectedMission is -1 or not a key of missionStates.
     */
    public MelteRaMission getSelectedMission() {
        return missionStates.get(selectedMission).first;
    }

    String startTime = "";

    public String getStartTime() {
        return startTime;
    }

    public MissionState getSelectedMissionState() {

        if (selectedMission != -1) {
            return missionStates.get(selectedMission).second;
        } else {
            return MissionState.NON_EXECUTED;
        }
    }

    public boolean isConfigLoaded() {
        return configLoaded;
    }

    public boolean isMissionRunning() {
        return missionRunning;
    }

    // The panels' and the activation screens' names for the service work above.
    public void suspendScan() {
        unbindService();
    }

    public void resumeScan() {
        bindService();
    }

    public void stopScan() {
        unbindService();
    }

    /** In sampling mode the tag counts follow the scan. */
    public void updateScan() {
        host.refreshSensorView();
    }

    public void stop() {
        stopMission();
    }

    /**
     * Builds a new ArrayList and HashMap from the arguments, since synchronizeBeacons takes those
     * concrete types.
     */
    public void configureBeacons(List<Beacon> beacons, Map<Integer, BeaconState> states, BeaconConfiguration configuration, BeaconStateCallback callback) {
        synchronizeBeacons(new ArrayList<>(beacons), new HashMap<>(states), configuration, callback);
    }

    /** The identifiers of the tags of the box chosen for the beacon page. */
    public void setTargetBeacons(List identifiers) {
        targetBeacons = identifiers;
    }

    /** The beacon page starts from this entry of the mission list. */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public void prepareSync() {
        sendReports();
    }

    public HashSet getFlashState() {
        return getFlashLostIds();
    }

    /**
     * The clicked id is passed on as the mission index shown by the view.
     */
    public void onItemClicked(int beaconId) {
        updateMissionView(beaconId);
    }

    /** A long press shows the beacon of that id on the map, with its details. */
    public void onItemLongClicked(int beaconId) {
        BeaconDevice device = host.getBeaconList().findById(beaconId);
        if (device != null) {
            host.selectBeacon(device);
            host.getView().showBeaconDetails();
        }
    }
}
