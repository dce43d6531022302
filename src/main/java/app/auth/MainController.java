/*
 * Runs one open site session on Android. The constructor wires the site, config, service
 * controller, missions, recorder, beacons, trackables and zone filters to this controller. It then
 * receives the service callbacks (positions, fix status, BLE and Wi-Fi counts, alerts) and passes
 * them to the recorder, the map controller and the view. Mode changes go through onModeSelected,
 * switchToMode and applyModeFlags, which start or stop service features from the Options flags.
 * Sync runs as batches: startSiteSync on exit and synchronizeData for uploads, after which a
 * queued PDB is polled every 15 seconds until it is done. The mode string, the lazy timers and the
 * FilterSettings singleton are shared by most methods, and finishSession shuts the scheduler, so
 * the instance is not reused afterwards.
 */
package app.auth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

import com.telmeno.helpers.AndroidDeviceInfo;
import com.telmeno.naosdk.api.DeviceInfo;
import com.telmeno.helpers.ConnectivityHelper;
import com.telmeno.helpers.Log;
import com.telmeno.models.NaoApplication;
import com.telmeno.naologger.service.NaoServiceController;
import com.telmeno.naologger.views.NaoMapView;
import com.telmeno.naologger.views.FilterSettings;
import com.telmeno.naosdk.api.external.NAOAlertRule;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOException;
import com.telmeno.naosdk.api.external.NAOServicesConfig;
import com.telmeno.naosdk.api.external.NaoAlert;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;
import com.telmeno.naosdk.controllers.OSLocationRequester;
import com.telmeno.sensors.BleSensor;

import app.meltera.ContextHolder;
import app.meltera.MissionManager;
import app.meltera.BluespotController;
import app.meltera.IndoorEditor;
import app.meltera.MeasurementLogger;
import app.meltera.ScanController;
import app.meltera.SettingsHolder;
import app.meltera.SiteHolder;
import app.meltera.TrackableController;
import app.meltera.ZoneFilterManager;

import app.beacon.PositionFix;
import app.beacon.RouteNetwork;
import app.beacon.SdkConfig;
import app.beacon.LogFile;

import app.maps.BaseTask;
import app.maps.CoverageUpload;
import app.maps.PostTask;
import app.maps.SequenceTask;
import app.maps.Survey;
import app.maps.BluespotPack;

import app.json.FileUtils;
import app.json.JsonHelper;
import app.json.LogHelper;
import app.json.Scheduler;
import app.json.ScanHelper;
import app.json.SettingsStore;
import app.json.StoragePaths;
import app.json.UrlHelper;

import app.listener.NaoServiceListener;
import app.options.Options;

import app.batch.BatchCallback;
import app.batch.BatchRunner;
import app.batch.ResultListener;

import app.concurrent.Executors2;

import app.events.AlertListener;
import app.events.BeaconBoxListener;
import app.events.BeaconConfigListener;
import app.events.BluespotListener;
import app.events.FixListener;
import app.events.LocationListener;
import app.events.MainListener;
import app.events.MeasurementListener;
import app.events.SensorListener;
import app.events.TrackableListener;
import app.events.WifiListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The same instance is set as the service controller's listener, as the mission manager's beacon
 * controller, and as the receiver of OS location updates.
 */
public class MainController implements NaoServiceListener, MissionManager.MissionSelectionListener, OSLocationRequester.IOSlocationUpdatesListener {

    /**
     * Stays null unless quality control is enabled at construction; the uses in this class check
     * for null before calling it.
     */
    ScanController missionManager;
    ZoneFilterManager alertCategories;
    AppSession environment;
    NaoServiceController serviceController;
    LocationDispatcher locationTracker;
    IndoorEditor measurements;
    Survey site;
    NaoMapController dataManager;
    /**
     * Created once per controller and handed out unchanged by getDeviceBatch.
     */
    private final DeviceBatch deviceBatch = new DeviceBatch();

    MainView2 view = null;
    Callback callback = null;
    private final Context context;
    /**
     * Set after a clean sync that queued a constitutive log, and cleared when PDB generation is
     * reported as queued. Together with a graph change, it decides whether generatePdb runs after
     * a sync.
     */
    private boolean hasUploadedLogs = false;
    /**
     * Read by routeInfo for bug report uploads, where 0, 1 and 2 map to no, minor and major bug.
     * It is reset to 0 on every routeInfo call.
     */
    public int bugLevel = 0;
    /**
     * Holds the site's id string from construction; nothing in this class updates it afterwards.
     */
    public String pdbVersion = null;

    MeasurementLogger recorder;
    BluespotController beaconManager;
    MissionManager alertManager;
    TrackableController trackableManager;
    SdkConfig config;
    /**
     * The selected mode name. The value "Exit", set by onExitSite, makes switchToMode, the sync
     * callbacks and handleError leave the site instead of changing mode.
     */
    private String mode = null;

    /**
     * Only stored and returned through the accessors; no logic here reads it.
     */
    private long lastUpdate = 0;
    /**
     * The site refresh scheduled when the BLE watchdog fires. New BLE counts cancel it, so a
     * refresh runs only after 10 seconds of silence plus 2 minutes.
     */
    private ScheduledFuture scheduledTask;
    /**
     * All three timers are created lazily: bleTimer on the first positive BLE count, wifiTimer on
     * the first positive access point count, and foregroundTimer on the first onEnterForeground
     * call.
     */
    Scheduler bleTimer;
    Scheduler foregroundTimer;
    Scheduler wifiTimer;
    /**
     * One thread, used only for the delayed site refresh. finishSession shuts it with shutdownNow,
     * after which new schedule calls are rejected.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);


    /**
     * Created on the first GPS enable and kept, so the same instance is passed to both the request
     * and the removal of GPS updates.
     */
    OSLocationRequester.IOSlocationUpdatesListener gpsListener;

    /**
     * Order matters here. Site and config are read first because the service root URL comes from
     * config. The map controller needs the tracker and the editor built before it. beaconManager
     * exists before the mission's locator list and the trackable result handler are applied to it.
     * The last step calls onEnterForeground, so the broadcast receivers are registered and the
     * foreground sensor timer starts as soon as the controller is created.
     */
    public MainController(MainView2 main, Callback callback, Context context, AppSession.Environment2 environment) {

        this.view = main;
        this.callback = callback;
        this.context = context;

        site = ContextHolder.getInstance().getMapConfig();
        config = SiteHolder.getInstance().getCurrentSite();
        pdbVersion = site.getIdString();
        this.environment = AppSession.getInstance();
        // The session singleton takes the requested environment, so later getKey calls use it.
        this.environment.setEnvironment(environment);


        serviceController = NaoServiceController.getInstance();
        // The controller is initialized before its root URL and listener are set.
        serviceController.initialize();

        serviceController.configureRootUrl(config.getUrl());

        serviceController.setListener(this);

        locationTracker = new LocationDispatcher();

        measurements = IndoorEditor.getInstance();

        // The map controller shares the editor and the tracker that onPositionChanged and
        // onFixStatusChanged update.
        dataManager = new NaoMapController(main, measurements, locationTracker);

        alertManager = MissionManager.getInstance();
        // The mission manager calls back into this controller and draws through the same map
        // controller.
        alertManager.setBeaconController(this);
        alertManager.attachMap(dataManager);

        recorder = MeasurementLogger.getInstance();
        recorder.init(this);

        beaconManager = new BluespotController(this);
        beaconManager.initEmulation();

        // When the current mission has no locator, no beacon list is set here.
        if (alertManager.getCurrentMission().getLocator() != null) {
            beaconManager.setBeaconList(alertManager.getCurrentMission().getLocator());
        }

        alertCategories = new ZoneFilterManager(main.getMapViewInstance(), NaoServiceController.getInstance());

        // The zone filter and trackable controllers are added as each other's listeners, so
        // changes on one side reach the other.
        trackableManager = new TrackableController(context, main, site.getLineLayer(), config.existsLocally());
        alertCategories.addListener(trackableManager);
        trackableManager.addListener(alertCategories);
        trackableManager.setResultHandler(beaconManager);

        // Quality control is checked only once, here. Enabling it later in the session leaves
        // missionManager null.
        if (AppEnvironment.getInstance().isQualityControlEnabled()) {
            missionManager = ScanController.getInstance();
            missionManager.loadSite(site.getPdbLayer());
        }

        // Needs alertCategories and the environment key, so it runs after both are set.
        loadGeofences();

        registerListeners();

        FilterSettings.getInstance().load();

        // If the identifier cannot be set, the stack trace is printed and construction carries on.
        Options.getInstance().reset();
        try {
            NAOServicesConfig.setIdentifier(context, SettingsHolder.getInstance().getServerConfig().getIdentifier(), true);
        } catch (NAOException e) {
            e.printStackTrace();
        }
        this.onEnterForeground();
    }

    private void setOverlayEnabled(boolean enable) {
        trackableManager.setOverlayEnabled(enable);
    }

    /**
     * Static, so it works before any controller exists. The settings store and storage paths are
     * set up first because the cookie file path depends on the stored user login. The file's text
     * goes to the auth response parser; a read failure is only logged.
     */
    public static void restoreState(Context context) {
        SettingsStore.getInstance().init(context);
        StoragePaths.initialize(context);
        try {
            JsonHelper.parseAuthResponse(FileUtils.readFile(StoragePaths.cookieFilePath(SettingsStore.getInstance().getUserLogin())));
        } catch (IOException e) {
            Log.alwaysError(MainController.class.getSimpleName(), "Cannot restore previous state: " + e);
        }
    }

    /**
     * Any timer that was never created is still null, so each one is checked.
     */
    private void cancelTimers() {
        if(bleTimer != null) {
            bleTimer.cancel();
        }
        if(wifiTimer != null) {
            wifiTimer.cancel();
        }
        if(foregroundTimer != null) {
            foregroundTimer.cancel();
        }
    }

    private final BroadcastReceiver wifiApReceiver = new BroadcastReceiver() {
        // The AP state extra is taken modulo 10, and only a remainder of 3 shows the hotspot
        // warning. For example, 13 gives 3 and shows it. Any other value, including the default 0
        // when the extra is missing, shows the Wi-Fi-off state.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                int a = (state % 10);
                if (3 == a) {
                    view.showHotspotWarning();
                } else {
                    view.showWifiOff();
                }
            }
        }
    };

    /**
     * BroadcastReceiver for handling bluetooth adapter events.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        // When Bluetooth is turning off, the view's wifi state flag is set to true, and from API
        // 33 the BLE error is shown as well. When it is turning on, the flag is cleared. Once it
        // is fully on, the retry prompt appears and resetAfterSync restarts sensors and the BLE
        // filter. Other states, STATE_OFF included, are ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            view.showBleError();
                        }
                        view.setWifiState(true);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        view.setWifiState(false);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        view.showRetry();
                        resetAfterSync();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Collects six change signals: graph save needed, graph edited (only with the "Graph Edit"
     * feature), pending uploads, a dirty locator, a modified locator, and modified directories. If
     * none is set, switchToMode(mode) runs, which leaves the site when mode is "Exit". Otherwise
     * the view lists what is still unsynced.
     */
    private void showSyncStatus(Survey s) {
        boolean edit = false;
        boolean graphEdit = false;
        // only the first network that has a graph is inspected
        for (RouteNetwork m : (List<RouteNetwork>) s.getMeasurements()) {
            if(m.getLevelInfo() == null) continue;
            edit = m.getLevelInfo().isSaveNeeded();
            graphEdit = AppEnvironment.getInstance().getFeatures().contains("Graph Edit") && m.getLevelInfo().isEdited();
            break;
        }
        boolean uploads = hasPendingUploads(s);
        boolean wifi = false;
        // One dirty locator in any network is enough, so the loop stops at the first one.
        for (RouteNetwork m : (List<RouteNetwork>) s.getMeasurements()) {
            if (m.getLocator() != null) {
                if (m.getLocator().isDirty()) {
                    wifi = true;
                    break;
                }
            }
        }
        boolean pack = false;
        // Same scan as above, but for modified locator packs instead of dirty ones.
        for (RouteNetwork m : (List<RouteNetwork>) s.getMeasurements()) {
            if (m.getLocator() != null) {
                if (m.getLocator().isModified()) {
                    pack = true;
                    break;
                }
            }
        }
        List dirty = s.listModifiedDirs();
        view.hideProgress();
        // An empty dirty list counts as up to date; a single modified directory is enough to show
        // the status view instead.
        if (!edit && !uploads && !wifi && !pack && !graphEdit && dirty.size() == 0) {
            view.showLongMessage("Everything up to date");
            switchToMode(mode);

        } else {
            view.showUpToDateStatus(edit, uploads, dirty, wifi, pack, graphEdit);
        }
    }

    /**
     * Geofence rules and proximity rules each get their own prefix. Every other rule type gets the
     * beacon visibility title.
     */
    private String buildAlertTitle(NAOAlertRule rule, String name) {
        switch (rule.getType()
        ) {
            case EXITGEOFENCERULE:
            case ENTERGEOFENCERULE:
            case ISINSIDEGEOFENCERULE:
                return "Geofencing alert: " + name;
            case NEARRULE:
            case LEAVINGNEARRULE:
            case ENTERRULE:
            case EXITRULE:
                return "Proximity alert: " + name;
            default:
                return "Beacon Visibility Alert: " + name;
        }
    }

    /**
     * Each listener gets the one collaborator it drives; MainListener, WifiListener,
     * LocationListener, SensorListener and FixListener get this controller.
     */
    private void registerListeners() {
        AppEnvironment.getInstance().addListener(new BluespotListener(beaconManager));
        AppEnvironment.getInstance().addListener(new BeaconConfigListener(beaconManager));
        AppEnvironment.getInstance().addListener(new BeaconBoxListener(beaconManager));
        AppEnvironment.getInstance().addListener(new MeasurementListener(measurements));
        AppEnvironment.getInstance().addListener(new MainListener(this));
        AppEnvironment.getInstance().addListener(new WifiListener(this));
        AppEnvironment.getInstance().addListener(new LocationListener(this));
        AppEnvironment.getInstance().addListener(new AlertListener(beaconManager));
        AppEnvironment.getInstance().addListener(new TrackableListener(trackableManager));
        AppEnvironment.getInstance().addListener(new SensorListener(this));
        AppEnvironment.getInstance().addListener(new FixListener(this));

    }

    /**
     * Returns true at the first pending node in any network. A site with no networks or no nodes
     * gives false.
     */
    private boolean hasPendingUploads(Survey s) {
        for (RouteNetwork m : (List<RouteNetwork>) s.getMeasurements()) {
            for (CoverageUpload u : (Collection<CoverageUpload>) m.getAllNodes()) {
                if (u.isPending()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void stopService() {
        serviceController.requestHandleReset();
    }

    /**
     * Teardown order: beacon configuration and local sensors stop first, then the service
     * features, recording and the service handle, then trackable sync, the editor and the
     * recorder. The current application is cleared and the service controller released before the
     * timers are cancelled. shutdownNow also interrupts a refresh that is running.
     */
    public void finishSession() {
        Log.alwaysWarn("MainController", "MainController >> onFinish");
        beaconManager.stopConfiguration();
        unregisterAll();
        stopAllServices();
        stopNaoSensors();
        stopRecording();
        stopService();
        FilterSettings.getInstance().reset();
        trackableManager.stopSync();
        trackableManager.shutdown();
        measurements.reset();
        recorder.stopLogging();
        if (missionManager != null) {
            missionManager.stop();
        }
        view.clearState();
        NaoApplication.current = null;
        // Emulation is stopped only if it was started, so a session that never emulated makes no
        // stop call.
        if (beaconManager.emulationStarted) {
            beaconManager.stopEmulation();
        }
        NaoServiceController.release();
        cancelTimers();
        scheduler.shutdownNow();
    }

    /**
     * A result containing "in queue" means the job was accepted. hasUploadedLogs is then cleared,
     * so a later sync asks for a PDB only for new logs or a graph change, and polling starts. Any
     * other result, null included, restarts the sensors and reports the text as an error. The
     * view's recording state follows the pending flag.
     */
    public void onPdbGenerated(String res) {
        view.hideProgress();
        boolean isPending = false;
        if (res != null && res.indexOf("in queue") != -1) {
            hasUploadedLogs = false;
            isPending = true;
            schedulePdbPoll();
        } else {
            resetAfterSync();
            LogHelper.logWarning("MainController", " Error : onGeneratePdbComplete failed : " + res);
            handleError("Error : onGeneratePdbComplete failed : " + res);
        }
        Log.restricted("MainController", "onGeneratePdbComplete res: " + isPending);
        view.setRecordingState(isPending);
    }

    /**
     * Filters BLE by the environment key unless a recording is active; during a recording the
     * filter is left as it is.
     */
    public void startServiceIfNotRecording() {
        if (!FilterSettings.getInstance().recording) {
            serviceController.applyBleUuidFilter(getEnvironment().getKey());
        }
    }

    /**
     * The mode is stored before any check, so performPendingAction can switch to it after the
     * confirmation. The switch happens at once on asset-tracking-only sites, for modes other than
     * Calibration or Evaluation (compared without case), or when there are no trackables. For
     * example, Evaluation with 3 trackables on a regular site shows the clear dialog first.
     */
    public void onModeSelected(String mode) {
        this.mode = mode;
        if (SiteHolder.getInstance().getCurrentSite().isAssetTrackingOnly() ||
                !(mode.equalsIgnoreCase("Calibration") || mode.equalsIgnoreCase("Evaluation"))
                || !hasTrackables()) {
            switchToMode(mode);
        } else {
            getTrackableManager().getDisplayPanel().showClearDialog(this::performPendingAction);
        }
    }

    /**
     * Demo always turns on geo notifications with categories and alerts. Calibration switches to
     * categories only when trackables exist; otherwise it leaves the filter mode unchanged.
     * Evaluation chooses by trackable count and then shows the status. Any other mode uses
     * categories only.
     */
    public void applyMode() {
        switch (AppEnvironment.getInstance().getCurrentMode()) {
            case "Demo":
                Options.getInstance().geoNotificationEnabled = true;
                alertCategories.setFilterMode(ZoneFilterManager.FilterMode.CATEGORIES_AND_ALERTS);
                break;
            case "Calibration":
                if (hasTrackables()) {
                    alertCategories.setFilterMode(ZoneFilterManager.FilterMode.CATEGORIES_ONLY);
                }
                break;
            case "Evaluation":
                if (hasTrackables()) {
                    alertCategories.setFilterMode(ZoneFilterManager.FilterMode.CATEGORIES_ONLY);
                } else {
                    Options.getInstance().geoNotificationEnabled = true;
                    alertCategories.setFilterMode(ZoneFilterManager.FilterMode.CATEGORIES_AND_ALERTS);
                }
                showStatus();
                break;
            default:
                alertCategories.setFilterMode(ZoneFilterManager.FilterMode.CATEGORIES_ONLY);
                break;
        }
    }

    /**
     * Only counts above zero on a BLE-enabled config count as activity. Each such call restarts a
     * 10-second watchdog and cancels a pending site refresh. When the watchdog fires, the
     * recorder's mode and count go to 0 and a site refresh is set for 2 minutes later. For
     * example, if counts stop at t=0, the timer fires at 10 s and refreshSite runs at 130 s,
     * unless a count at, say, 60 s cancels it.
     */
    public void restartBleMeasurement(final int count) {
        if (count > 0) {
            if (config.isBleEnabled()) {
                // foregroundTimer is already set here because the constructor calls
                // onEnterForeground. Once BLE data flows, the delayed sensor start is not needed.
                foregroundTimer.cancel();
                if (bleTimer == null) {
                    bleTimer = new Scheduler(new Runnable() {
                        private void refreshScan() {
                            missionManager.refreshSite();
                        }

                        @Override
                        public void run() {
                            // The refresh is scheduled only when quality control exists, so
                            // refreshScan never meets a null missionManager.
                            if (missionManager != null) {
                                scheduledTask = scheduler.schedule(this::refreshScan, 2, TimeUnit.MINUTES);
                            }
                            // Silence resets the displayed mode and beacon count, whatever the
                            // logging mode.
                            recorder.setMode(0);
                            recorder.setCount(0);
                            // In BLE logging mode and not paused: a measuring flag left on without
                            // a recording is cleared, and an active recording gets its elapsed
                            // time in seconds.
                            if (AppEnvironment.getInstance().isBleLoggingMode() && !FilterSettings.getInstance().paused) {
                                if (!recorder.isRecording() && FilterSettings.getInstance().measuring) {
                                    FilterSettings.getInstance().measuring = false;
                                    view.updateView();
                                } else if (recorder.isRecording()) {
                                    if (AppEnvironment.getInstance().isBleLoggingMode()) {
                                        recorder.updateElapsed(System.currentTimeMillis() / 1000);
                                    } else {
                                        view.showToast("No BLE measurements for more than 10 seconds");
                                    }
                                }
                            }
                        }
                    }, 10_000);
                }
                // Recorder mode changes reach the status views, so they run on the main thread
                // rather than on the calling (sensor) thread.
                Executors2.getInstance().mainThread().execute(new Runnable() {
                    public void run() {
                        recorder.stopTicking();
                        recorder.setMode(count);
                    }
                });
                // The watchdog is restarted on every call, so it fires only 10 seconds after the
                // last positive count.
                bleTimer.restart(10_000);
                if (scheduledTask != null) {
                    scheduledTask.cancel(true);
                }
                // In either logging mode the view is switched to measuring as soon as a positive
                // count arrives.
                if (AppEnvironment.getInstance().isBleLoggingMode() || AppEnvironment.getInstance().isLoggingMode()) {
                    FilterSettings.getInstance().measuring = true;
                    view.updateView();
                }
            }
        }
    }

    /**
     * If geo notifications are already on, the mode filters are reapplied and nothing else
     * happens. Otherwise only sites whose level lists the geo notification tech go on. The exit
     * prompt appears when the project has both BLE and Wi-Fi, or has asset tracking.
     */
    public void checkBeaconMode() {
        if (Options.getInstance().geoNotificationEnabled) {
            applyMode();
            return;
        }
        if (!SiteHolder.getInstance().getCurrentSite().getSiteLevel().contains(SdkConfig.geoNotificationTech)) {
            return;
        }
        if ((site.getProject().isBleEnabled() && site.getProject().isWifiEnabled()) || (site.getProject().isAssetTrackingEnabled())) {
            view.showExitPrompt();
        }
    }

    @Override
    public void onBeaconCountChanged(final int count) {
        // Counts are dropped when BLE is off in the config, so the recorder keeps its last value.
        if(config.isBleEnabled()) {
            recorder.setCount(count);
        }
    }

    public IndoorEditor getMeasurements() {
        return measurements;
    }

    /**
     * An empty UUID filter is the stop signal, the same one stopLogging sends.
     */
    public void stopSensing() {
        serviceController.applyBleUuidFilter("");
    }

    /**
     * Returns true only when the recorder wrote the entry with the selected trackable names and
     * the device IMEI; the selection is then cleared. The map is refreshed in both outcomes.
     */
    public boolean submitFix(String room, int prob) {

        boolean res = false;
        if (recorder.writeEntry(room, prob, trackableManager.getSelectedNames(), getDeviceImei())) {
            if (trackableManager.hasSelection()) {
                trackableManager.clearSelection();
            }
            view.showFixSaved();
            res = true;
        } else {
            view.showFixError();
        }
        refreshView();
        return res;
    }

    /**
     * isSuccess accepts every response, so the text is classified only in onPdbGenerated.
     */
    public void generatePdb() {
        String url = UrlHelper.generatePdbUrl(site);
        PostTask task = new PostTask(url, "") {
            @Override
            public boolean isSuccess(String result) {
                return true;
            }

            @Override
            public void notifyResult(String result) {
                onPdbGenerated(result);
            }
        };
        task.execute2();
    }


    /**
     * A null result shows nothing. The dialog can be cancelled, and no buttons are set on it here.
     */
    public void showSyncError(final String result) {
        if (result != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getActivity());
            builder.setTitle("Synchronization issue");
            builder.setMessage(result);
            builder.setCancelable(true);
            view.showDialogBuilder(builder);
        }
    }

    /**
     * The message appears first, and the PDB is requested again 5 seconds later.
     */
    public void retryPdbUpdate() {
        view.showPdbMessage2();
        Scheduler.runDelayed(new Runnable() {
            @Override
            public void run() {
                generatePdb();
            }
        }, 5000);
    }

    /**
     * Checks the polled text without case, in this order. Null, "html" or "failure" is an error.
     * "no pdb" is an error even if "success" also appears. "success" restarts sensors, reapplies
     * the mode flags and reports the update. Any other text is shown and polled again in 15
     * seconds; for example, "Processing 40%" keeps polling.
     */
    public void onPdbsUpdated(final String result) {
        if (result != null
                && !result.toLowerCase().contains("html")
                && !result.toLowerCase().contains("failure")) {
            if (result.toLowerCase().contains("no pdb")) {
                resetAfterSync();
                view.hideProgress();
                handleError(" Error : failed to update PDB : " + result);
                LogHelper.logWarning("MainController", " Error : failed to update PDB : " + result);
                Log.restricted("MainController", "onUpdatePdbsComplete >> Error : failed to update PDB : " + result);
            } else if (result.toLowerCase().contains("success")) {
                resetAfterSync();
                applyModeFlags();
                view.hideProgress();
                view.showPdbUpdated();
                Log.restricted("MainController", "onUpdatePdbsComplete >> success");
            } else {
                Log.restricted("MainController", "onUpdatePdbsComplete >> ELSE");
                view.showLongMessage(result);
                schedulePdbPoll();
            }
        } else {
            resetAfterSync();
            view.hideProgress();
            view.showPdbError();
            handleError(" Error : failed to update PDB : " + result);
            LogHelper.logWarning("MainController", " Error : failed to update PDB : " + result);
            Log.restricted("MainController", "onUpdatePdbsComplete >> Error : failed to update PDB : " + result);
        }
    }

    public Activity getActivity() {
        return view.getActivity();
    }

    public void refreshView() {
        dataManager.refreshMap();
    }


    public long getLastUpdate() {
        return lastUpdate;
    }

    /**
     * First stops each feature whose option is off; with the common option off, all overlays are
     * also hidden. It then starts features for the current mode. Modes other than the three cases
     * below start nothing. The map is refreshed last, so flag changes show.
     */
    public void applyModeFlags() {
        if (!Options.getInstance().commonOptionEnabled) {
            stopGps();
            FilterSettings.getInstance().showFix = false;
            FilterSettings.getInstance().showBeacons = false;
            FilterSettings.getInstance().showAccuracy = false;
            FilterSettings.getInstance().showAlerts = false;
            FilterSettings.getInstance().showTrace = false;
        }
        if (!Options.getInstance().geoNotificationEnabled) {
            stopWifi();
        }
        if (!Options.getInstance().analyticsEnabled) {
            stopBeaconScan();
        }
        if (!Options.getInstance().trackingEnabled) {
            stopBeacon();
        }
        if (!Options.getInstance().indoorLocationEnabled) {
            stopSensors2();
        }
        switch (AppEnvironment.getInstance().getCurrentMode()) {
            // "Infra. Check" has no break: it starts the infra-check location and then runs the
            // "Infra. Install" branch as well.
            case "Infra. Check":
                startInfraCheck();
            case "Infra. Install":
                if (Options.getInstance().commonOptionEnabled) {
                    startFix(false);
                    FilterSettings.getInstance().showFix = true;
                    FilterSettings.getInstance().showAccuracy = false;
                    FilterSettings.getInstance().showBeacons = true;
                    FilterSettings.getInstance().showTrace = false;
                }
                break;
            case "Demo":
                if (Options.getInstance().commonOptionEnabled) {
                    startFix(false);
                    FilterSettings.getInstance().showAlerts = true;
                    FilterSettings.getInstance().showFix = true;
                    FilterSettings.getInstance().showGeofences = true;
                    FilterSettings.getInstance().showBeacons = true;
                    FilterSettings.getInstance().showTrace = true;
                }
                // In Demo, each optional feature starts only if its own option is on,
                // independently of the others.
                if (Options.getInstance().geoNotificationEnabled) {
                    startEvaluation();
                }
                if (Options.getInstance().analyticsEnabled) {
                    startCalibration();
                }
                if (Options.getInstance().trackingEnabled) {
                    startDemoMode();
                }
                break;
            default:
                break;
        }
        refreshView();
    }

    public BluespotController getBeaconManager() {
        return beaconManager;
    }

    /**
     * Removes every hyphen from the config URL; for example, "a-b-c" becomes "abc".
     */
    public String getSessionId() {
        return config.getUrl().replace("-", "");
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public int getBugLevel() {
        return bugLevel;
    }

    public void setBugLevel(int bugLevel) {
        this.bugLevel = bugLevel;
    }

    public MissionManager getAlertManager() {
        return this.alertManager;
    }

    /**
     * Copies the ids into a set, so duplicates collapse before the categories are enabled.
     */
    public void updateGeofenceIds(List<String> ids) {
        Set<String> filterSet = new HashSet();
        filterSet.addAll(ids);
        alertCategories.setEnabledCategories(filterSet);
        refreshView();
    }

    public Context getContext() {
        return context;
    }

    public NaoServiceController getServiceController() {
        return serviceController;
    }

    public void updateLoggingMode() {
        recorder.loadEntries(getModeName());
    }

    public Survey getSite() {
        return site;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public AppSession getEnvironment() {
        return this.environment;
    }

    /**
     * Restarts the service sensors through updateView, then the local sensors. The BLE filter is
     * applied in filtered modes and cleared in filterless mode.
     */
    public void resetAfterSync() {
        updateView();
        SensorController.getInstance().startSensors(config);
        if (!AppEnvironment.getInstance().isFilterlessMode()) {
            startServiceIfNotRecording();
        } else {
            stopLogging();
        }
    }

    /**
     * Reads the IMEI from the application context's device info on every call; nothing is cached.
     */
    public String getDeviceImei() {
        DeviceInfo c = AndroidDeviceInfo.get(context.getApplicationContext());
        return c.getDeviceIMEI();
    }

    public void startInfraCheck() {
        if (Options.getInstance().indoorLocationEnabled) {
            serviceController.startLocation(environment.getKey());
        }
    }

    public String getDeviceName2() {
        DeviceInfo c = AndroidDeviceInfo.get(context.getApplicationContext());
        return c.getDeviceName();
    }

    /**
     * Asks the Wi-Fi location provider for a fix only when the project enables BLE, and returns
     * whether it asked.
     */
    public boolean enableFixLocation() {
        if (site.getProject().isBleEnabled()) {
            WifiLocationProvider.getInstance().requestLocation(this);
            return true;
        }
        return false;
    }


    public List getGeofences() {
        return alertCategories.getVisibleZones();
    }

    public void startEvaluation() {
        serviceController.startGeofencing(environment.getKey());
        alertCategories.refreshEnabledCategories();
    }


    public Callback getCallback() {
        return callback;
    }

    /**
     * Starts the service sensors for the environment key and config; no view method is called.
     */
    public void updateView() {
        serviceController.startSensors(environment.getKey(), config);
    }

    /**
     * Clears the pending mission and opens a log entry in the site's logs directory, named device
     * name plus IMEI. Wi-Fi is logged only in logging mode and only with no trackable selected.
     * The overlay turns on only when trackables exist.
     */
    public void startTracking() {
		enableFixLocation();
        alertManager.setPendingMission(null);
        boolean loggingMode = AppEnvironment.getInstance().isLoggingMode();
        boolean logWifi = trackableManager.hasSelection() ? false : loggingMode;
        recorder.addEntry(StoragePaths.logsDir(site), getDeviceName2() + getDeviceImei(), true, logWifi);
        view.updateView();
        if (hasTrackables()) {
            setOverlayEnabled(true);
        }
    }


    public MeasurementLogger getRecorder() {
        return recorder;
    }

    public void startCalibration() {
        serviceController.startLogging(environment.getKey(), config.isMemsEnabled());
    }

    /**
     * Adds the tracking prefix to the log type when trackables are selected, unless the type is
     * the install type. For example, with trackables selected, a non-install type T becomes the
     * tracking prefix followed by T.
     */
    public String getModeName() {
        String modeName = AppEnvironment.getInstance().getLogType();
        if (trackableManager.hasSelection() && !Objects.equals(modeName, LogFile.TYPE_INSTALL)) {
            return LogFile.TRACKING_PREFIX + modeName;
        }
        return modeName;
    }

    /**
     * flag true also turns on position logging; false leaves that setting as it was.
     */
    public void startFix(boolean flag) {
        serviceController.startLocation(environment.getKey());
        if (flag) {
            MeasurementLogger.getInstance().setPositionLogging(true);
        }
    }

    public NaoMapController getDataManager() {
        return dataManager;
    }

    /** The map core that the replay hands its state to. */
    public NaoMapController getCore() {
        return getDataManager();
    }

    /** The app's mode settings, read by the beacon tabs. */
    public AppEnvironment getConfig() {
        return AppEnvironment.getInstance();
    }

    public DeviceBatch getDeviceBatch() {
        return deviceBatch;
    }

    /**
     * The graph edit layer is on: taps on the map edit the graph.
     */
    public boolean isEditing() {
        return FilterSettings.getInstance().graphEdit;
    }


    public void startDemoMode() {
        serviceController.startTracking(environment.getKey());
    }

    public void unregisterAll() {
        SensorController.getInstance().stopSensors();
    }

    /**
     * Stops location, logging, replay, geofencing and GPS; geofence categories are refreshed
     * through stopWifi.
     */
    public void stopAllServices() {
        serviceController.stopLocation();
        serviceController.stopLogging();
        serviceController.stopReplay();
        stopWifi();
        stopGps();
    }

    public int getTrackableCount() {
        return trackableManager.getAllTrackables().size();
    }

    /**
     * Makes the same call as stopBeaconScan: both stop service logging.
     */
    public void stopRecording() {
        serviceController.stopLogging();
    }


    public ScanController getMissionManager() {
        return missionManager;
    }

    /**
     * Resets the editor and stops tracking; checkSession then records a Wi-Fi fix if the last
     * entry has no markers. The current mission becomes pending again, undoing what startTracking
     * cleared, and the overlay turns off.
     */
    public void stopTracking() {
        measurements.reset();
        serviceController.stopTracking();
        checkSession();
        alertManager.setPendingMission(alertManager.getCurrentMission());
        if (AppEnvironment.getInstance().isBleLoggingMode()) {
            FilterSettings.getInstance().measuring = false;
        }
        view.updateView();
        setOverlayEnabled(false);
    }


    public NaoMapView getMapView() {
        return view.getMapViewInstance();
    }

    public List getBeacons() {
        return beaconManager.getActions();
    }

    public void stopBeaconScan() {
        serviceController.stopLogging();
    }

    public TrackableController getTrackableManager() {
        return trackableManager;
    }

    public void stopWifi() {
        serviceController.stopGeofencing();
        alertCategories.refreshEnabledCategories();
    }

    public void stopGps() {
        serviceController.stopLocation();
        MeasurementLogger.getInstance().setPositionLogging(false);
    }

    public MainView2 getMainView() {
        return view;
    }

    public void stopSensors2() {
        serviceController.stopLocation();
    }

    public void stopBeacon() {
        serviceController.stopTracking();
    }

    /**
     * msg must not be null. For example, msg "Timeout" with default mode D gives "Timeout - Going
     * back to D mode", and an empty msg gives "Going back to D mode". The mode is selected even
     * when no toast is shown.
     */
    public void returnToMode(boolean toast, String msg) {
        view.selectMode(AppEnvironment.getInstance().getDefaultMode());
        msg = ((msg.isEmpty()) ? "" : msg + " - ") + "Going back to " + AppEnvironment.getInstance().getDefaultMode() + " mode";
        if (toast) {
            view.showToast(msg);
        }
    }

    /**
     * Same message rule as returnToMode, but using the site's local mode.
     */
    public void returnToLocalMode(boolean toast, String msg) {
        view.selectMode(AppEnvironment.getInstance().getLocalMode(site));
        msg = ((msg.isEmpty()) ? "" : msg + " - ") + "Going back to " + AppEnvironment.getInstance().getLocalMode(site) + " mode";
        if (toast) {
            view.showToast(msg);
        }
    }

    public void returnToTracking(boolean toast) {
    	view.selectMode("Tracking");
        if (toast) {
        	view.showToast("Going back to Tracking mode");
        }
    }

    /**
     * Logging stops on every call, even when modeStr is null. The exit check reads the mode field,
     * not modeStr, so a pending exit wins over the requested mode. Otherwise the name is resolved,
     * entries are reloaded for the current log name, dialogs close, and the resolved name is
     * stored.
     */
    public void switchToMode(String modeStr) {
        Log.restricted("MainController", "switchToMode >> " + modeStr);
        recorder.stopLogging();
        if (modeStr != null) {
            if (mode == "Exit") {
                exitToMenu();
                return;
            }
            String modeBeingSwitchedTo = AppEnvironment.getInstance().resolveMode(modeStr);
            updateLoggingMode();
            view.closeDialogs();
            mode = modeBeingSwitchedTo;
            Log.restricted("MainController", "switchToMode >> modeBeingSwitchedTo " + modeBeingSwitchedTo);
            view.updateView();
        }
    }

    /**
     * Builds the upload URL. The label is the URL-encoded software version, or "Unknown" when
     * there is none or encoding fails. Bug reports get a severity suffix, and levels outside 0 to
     * 2 add none. bugLevel is reset on every call, whatever the type.
     */
    public String routeInfo(RouteNetwork network, String type) {
        Survey survey = site;
        String label = "Unknown";
        try {
            if (serviceController.getSoftwareVersion() != null) {
                label = URLEncoder.encode(serviceController.getSoftwareVersion(), "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (type == LogFile.TYPE_BUG_REPORT) {
            if (bugLevel == 0) {
                label += " No Bug";
            } else if (bugLevel == 1) {
                label += " Minor Bug";
            } else if (bugLevel == 2) {
                label += " Major Bug";
            }
        }
        bugLevel = 0;
        return UrlHelper.uploadMeasurementsUrl(survey, type, label, network.getId());
    }

    /**
     * Builds a single batch. It starts with the site's collected files; then, for each network, it
     * adds the reserved log tasks, the locator's requests, the locator update task and any ready
     * graph update. Requests and graphs go to the front: with one network the order is graph,
     * requests, files, logs, pack update. After a clean run, hasLogs and hasGraph decide whether a
     * PDB is requested.
     */
    public void synchronizeData() {
        List batch = site.collectFiles(false);
        String deviceName = getDeviceName2();
        String name = getDeviceImei();
        boolean hasLogs = false;
        boolean hasGraph = false;
        for (RouteNetwork m : (List<RouteNetwork>) site.getMeasurements()) {
            // sync logs
            for (String type : (List<String>) LogFile.RESERVED_TYPES) {
                // A null task is skipped and does not count toward hasLogs.
                SequenceTask logFile = m.createLogTask(type, deviceName + name, routeInfo(m, type));
                if(logFile != null) {
                    batch.add(logFile);
                    if (type.equalsIgnoreCase(LogFile.TYPE_CONSTITUTIVE)) {
                        hasLogs = true;
                    }
                }
            }
            // sync measures
            BluespotPack pack = m.getLocator();
            // The requests are inserted ahead of everything queued so far, so they come before the
            // site files.
            List measurements = pack.getRequests();
            if (measurements != null) {
                batch.addAll(0, measurements);
            }
            batch.add(pack.createUpdateTask());
            if ((m.getLevelInfo()) != null) {
                SequenceTask graph = m.getLevelInfo().createGraphUpdateTask();
                if (graph != null && graph.isReady()) {
                    batch.add(0, graph);
                    // With |=, hasGraph stays true once any queued graph needed a save.
                    hasGraph |= m.getLevelInfo().isSaveNeeded();
                }
            }
        }
        view.showSyncing();
        // Copies that the anonymous callback can capture.
        boolean finalHasLogs = hasLogs;
        boolean finalHasGraph = hasGraph;
        new BatchRunner(new BatchCallback() {
            @Override
            public void onProgress(int n) {
                view.showProgress(n);

            }

            // Sensors restart whatever the outcome. With result 0, the dynamic location JSON is
            // reapplied when the project has a site URL. If directories are still modified, they
            // are listed and nothing else runs. Otherwise the site, trackable sets and map are
            // reloaded. An "Exit" mode then leaves the site; any other mode reloads state and, if
            // the labels changed, the geofences.
            @Override
            public void onBatchComplete(int res, List items) {
                view.hideProgress();
                resetAfterSync();
                if (res == 0) {
                    try {
                        if (site.getProject().getSiteUrl()) {
                            JsonHelper.applyDynamicLocationJson(site, FileUtils.readFile(site.getProject().getLastModified().getLocalPath()));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    List dirty = site.listModifiedDirs();
                    if (dirty.size() == 0) {
                        if (finalHasLogs) {
                            hasUploadedLogs = true;
                        }
                        // New logs or a new walkable route: the PDB is generated again where the
                        // site allows it.
                        if ((hasUploadedLogs() || finalHasGraph) && isLoggingEnabled()) {
                            generatePdb();
                        }
                        ContextHolder.getInstance().refresh();
                        trackableManager.recomputeSets();
                        dataManager.saveSource();
                        dataManager.refreshMap();
                        if(missionManager != null) {
                            missionManager.getView().refresh();
                        }
                        if(mode == "Exit") {
                            switchToMode(mode);
                        } else {
                            reloadState();
                            if(site.getLabelLayer().isModified()) {
                                loadGeofences();
                            }
                            beaconManager.onNoOp();
                        }
                        view.showLongMessage("Everything synchronized");
                    } else {
                        view.showSyncList(dirty);
                    }
                } else {
                    // On a non-zero result, every returned item adds one line with its text to the
                    // error dialog.
                    String err = "";
                    for (Object m : items) {
                        err += "\n- " + ((BaseTask) m).getText2();
                    }
                    showSyncError("Error: Cannot synchronize " + err);
                }
            }
        }, batch).start();
    }

    /**
     * Returns the flag unchanged; the only side effect is the restricted log line.
     */
    public boolean hasUploadedLogs() {
        boolean result = hasUploadedLogs;
        Log.restricted("MainController", "hasUploadedNewLogsToGeneratePdb >> " + result);
        return result;

    }

    /**
     * Loads the zones from the label layer and the alert categories for the environment key. It
     * then clears the layer's modified flag, so the next clean sync does not load them again.
     */
    public void loadGeofences() {
        alertCategories.loadZones(site.getLabelLayer(), true);
        alertCategories.loadAlertCategories(environment.getKey());
        view.showToast(alertCategories.getZones().size() + " geofences loaded");
        site.getLabelLayer().setModified(false);
    }

    /**
     * Restarts the sensors and the infra-check location, reloads the alert categories, refreshes
     * the menu and UI, and then reapplies the stored mode through switchToMode.
     */
    public void reloadState() {
        resetAfterSync();
        startInfraCheck();
        alertCategories.loadAlertCategories(environment.getKey());
        view.refreshNavigationMenu();
        view.refreshUi();
        switchToMode(mode);
    }

    /**
     * A PDB is requested after sync only when the config lists the generate-PDB tech.
     */
    public boolean isLoggingEnabled() {
        return config.hasTech(SdkConfig.generatePdbTech);
    }

    /**
     * Builds a new requester on each call. OS updates go to this controller and GPS updates to
     * gpsListener; each is requested or removed according to its own FilterSettings flag.
     */
    public void updateLocationListeners() {
        OSLocationRequester locationRequester = new OSLocationRequester(view.getActivity());
        if (FilterSettings.getInstance().osLocationEnabled) {
            locationRequester.requestOsLocationUpdates(this);
        } else {
            locationRequester.removeOsLocationUpdates(this);
        }

        if (FilterSettings.getInstance().gpsEnabled) {
            if (gpsListener == null) {
                gpsListener = new OSLocationRequester.IOSlocationUpdatesListener() {
                    @Override
                    public void onOSLocationUpdates(Location location) {
                        getMapView().getOverlayFactory().getLocationOverlay().updateGpsLocation(location);
                    }
                };
            }
            locationRequester.requestGPSLocationUpdates(gpsListener);
        } else {
            locationRequester.removeGpsLocationUpdates(gpsListener);
        }
    }

    /**
     * The title comes from the last rule, so with no rules it stays empty. Exit geofence rules
     * hide the region's category and enter rules show it; other rule types leave the filters
     * unchanged.
     */
    @Override
    public void onFireNaoAlert(NaoAlert alert) {
        String alertTitle = "";
        for (NAOAlertRule rule : alert.getRules()) {
            alertTitle = buildAlertTitle(rule, alert.getName());
            switch (rule.getType()) {
                case EXITGEOFENCERULE:
                    alertCategories.hideCategory(rule.getRegionId());
                    break;
                case ENTERGEOFENCERULE:
                    alertCategories.showCategory(rule.getRegionId());
                    break;
                default:
                    break;
            }
        }
        String msg = alert.getContent();
        view.showAlert(alertTitle, msg, alert.getId());
    }

    @Override
    public void onOSLocationUpdates(Location location) {
        getMapView().getOverlayFactory().getLocationOverlay().updateOsLocation(location);
    }

    @Override
    public void onSynchronizationFailure(NAOERRORCODE naoerrorcode, String s) {
        Log.alwaysWarn("MainController", "onSynchronizationFailure >> error: " + naoerrorcode + " - " + s);
    }

    @Override
    public void onSynchronizationSuccess() {
        Log.alwaysWarn("MainController", "onSynchronizationSuccess");
    }

    /**
     * The beacon list follows the newly selected mission's locator.
     */
    @Override
    public void onMissionChanged(RouteNetwork mission) {
        if (beaconManager != null) {
            beaconManager.setBeaconList(mission.getLocator());
        }
    }

    public void onStateChanged(int state) {
    }

    /**
     * Fixes are ignored while showFix is off. Otherwise each fix updates the tracker and is
     * reported with the server config; fixes whose source is the Wi-Fi provider are also recorded
     * as markers.
     */
    @Override
    public void onPositionChanged(PositionFix fix) {
        if (FilterSettings.getInstance().showFix) {
            locationTracker.updateLocation(fix);
            if (fix.getSource() instanceof WifiLocationProvider) {
                recorder.addMarker(fix);
            }
            FixReporter.getInstance().report(config, SettingsHolder.getInstance().getServerConfig(), fix);
        }
    }

    @Override
    public void onLimitedAccuracy() {
        view.showLongMessage("Your device has limited accuracy");
    }

    public void onServiceStarted() {
        if (view != null) {
            view.showServiceStarted();
        }
    }

    public void onServiceStopped() {
        if (view != null) {
            view.showServiceStopped();
        }
    }

    /**
     * Acts only in logging mode while recording. The distinct BSSIDs in the list set the beacon
     * count and are uploaded as a long array; each element is unboxed as Long. For example, three
     * distinct ids give count 3 and a three-element array.
     */
    @Override
    public void onFilteredBleListUpdated(ArrayList list) {
        if (AppEnvironment.getInstance().isLoggingMode() && recorder.isRecording()) {
            Set ids = beaconManager.collectBssids(list);
            onBeaconCountChanged(ids.size());
            long[] idArray = new long[ids.size()];
            Iterator iterator = ids.iterator();
            int index = 0;
            while (iterator.hasNext()) {
                idArray[index] = (Long) iterator.next();
                index++;
            }
            beaconManager.uploadIds(idArray);
        }
    }

    /**
     * An empty list returns before the watchdog restarts, so a run of empty lists lets the
     * 10-second timeout fire. The processed count drives restartBleMeasurement. The measurements
     * then reach the beacon manager through the view's handler, and go directly to the trackables
     * and, when present, to quality control.
     */
    @Override
    public void onBleListUpdated(final ArrayList bleMeasurements) {
        if (bleMeasurements.isEmpty()) {
            return;
        }
        restartBleMeasurement(beaconManager.processMeasurements(bleMeasurements));
        view.getHandler().post(new Runnable() {
            @Override
            public void run() {
                beaconManager.onBleMeasurements(bleMeasurements);
            }
        });
        trackableManager.onBeaconMeasurements(bleMeasurements);
        if (missionManager != null) {
            missionManager.onScanResults(bleMeasurements);
        }
    }

    /**
     * The tracker always gets the status. The UI flag and messages change only while showFix is on
     * and the mode is not Calibration. Available and coarse location set fixAvailable. Temporarily
     * unavailable and out of service clear it, each with its own message. Other statuses leave it
     * as it was.
     */
    @Override
    public void onFixStatusChanged(TNAOFIXSTATUS status) {
        locationTracker.setFixStatus(status);
        if (FilterSettings.getInstance().showFix && !"Calibration".equals(AppEnvironment.getInstance().getCurrentMode())) {
            switch (status) {
                case NAO_FIX_AVAILABLE:
                case NAO_COARSE_LOCATION:
                    FilterSettings.getInstance().fixAvailable = true;
                    view.updateView();
                    break;
                case NAO_TEMPORARY_UNAVAILABLE:
                    FilterSettings.getInstance().fixAvailable = false;
                    view.updateView();
                    view.showFixUnavailable();
                    break;
                case NAO_OUT_OF_SERVICE:
                    FilterSettings.getInstance().fixAvailable = false;
                    view.updateView();
                    view.showOutOfService();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Every error hides progress. A message containing "onSensorsManagerJam" also shows the jam
     * warning.
     */
    @Override
    public void onErrorMessage(String message) {
        view.hideProgress();
        if (message.contains("onSensorsManagerJam")) {
            view.showSensorJamWarning();
        }
        Log.alwaysError("MainController", message);
    }

    public void onSensorsReady() {
        if (view != null) {
            view.showSensorsReady();
        }
    }

    /**
     * Works like the BLE watchdog, but for Wi-Fi with a 4.2-second timeout. Each positive count on
     * a Wi-Fi-enabled config sets the recorder level and restarts the timer; when the timer fires,
     * the level drops to 0. For example, if access points are reported at 0 s and then stop, the
     * level is 0 at 4.2 s, and an active recording shows a toast.
     */
    @Override
    public void onWifiAPsNumberChanged(final int n) {
        if(n > 0) {
            if(config.isWifiEnabled()) {
                if(wifiTimer == null) {
                    wifiTimer = new Scheduler(new Runnable() {
                        public void run() {
                            recorder.setLevel(0);
                            if (AppEnvironment.getInstance().isBleLoggingMode() || AppEnvironment.getInstance().isLoggingMode()) {
                                if (!recorder.isRecording() && FilterSettings.getInstance().measuring) {
                                    FilterSettings.getInstance().measuring = false;
                                    view.updateView();
                                } else if (recorder.isRecording()) {
                                    view.showToast("No WIFI measurements for 4 sec");
                                }
                            }
                        }
                    }, 4200);
                }
                recorder.setLevel(n);
                wifiTimer.restart(4200);
                if ((AppEnvironment.getInstance().isBleLoggingMode() || AppEnvironment.getInstance().isLoggingMode())) {
                    // measuring turns on only when no recording runs. The timer clears it again in
                    // that same no-recording case.
                    if (!recorder.isRecording() && !FilterSettings.getInstance().measuring) {
                        FilterSettings.getInstance().measuring = true;
                        view.updateView();
                    }
                }
            }
        }
    }

    public boolean isBetaEnvironment() {
        return AppSession.getInstance().getEnvironmentType() == AppSession.Environment2.BETA;
    }

    /**
     * Success and failure both go to onPdbsUpdated; a failure passes its cause text, which is then
     * checked like any response.
     */
    public void pollPdbStatus() {
        site.getPdbUpdater().setResultListener(new ResultListener() {
            @Override
            public void onSuccess(String result) {
                onPdbsUpdated(result);
            }

            @Override
            public void onFailure(String cause, BaseTask t) {
                onPdbsUpdated(cause);
            }
        });
        site.getPdbUpdater().start();
    }

    /**
     * Looks up the application by name. An unknown name changes nothing and shows a toast.
     * Otherwise every feature and the service handle stop first. 500 ms later, on the main looper,
     * the new application and environment are set and reloadState starts everything again.
     */
    public void changeEnvironment(final String appName, final AppSession.Environment2 environment) {

        final NaoApplication app = NaoApplication.findByName(appName);

        if(app != null) {
            getMainView().showBusy();
            stopTracking();
            stopAllServices();
            stopRecording();
            stopNaoSensors();
            stopService();
            (new Handler(getActivity().getMainLooper())).postDelayed(new Runnable() {
                public void run() {
                    NaoApplication.current = app;
                    getEnvironment().setEnvironment(environment);
                    getMainView().showToast("Current environment is now " + getEnvironment().getEnvironmentType());
                    Log.restricted("MainController", "onDeploymentEnvironmentChanged >> " + getEnvironment().getEnvironmentType());
                    reloadState();
                    getMainView().hideProgress();
                }
            }, 500l);
        } else {
            getMainView().showToast("Issue changing application! Please contact support.");
        }
    }

    /**
     * Polls once after 15 seconds. onPdbsUpdated schedules the next poll while the answer is
     * neither success nor an error.
     */
    public void schedulePdbPoll() {
        view.showPdbPending();
        Scheduler.runDelayed(new Runnable() {
            @Override
            public void run() {
                pollPdbStatus();
            }
        }, 15000);
    }

    /**
     * Stops logging, clears the trackable selection, and deletes pending and unknown-login logs
     * before syncing. The batch holds the site, its map file and, when the project has a site URL,
     * its last-modified file. The config cache is cleared just before the batch starts.
     */
    public void startSiteSync() {
        recorder.stopLogging();
        trackableManager.clearSelection();
        Survey s = site;
        s.deleteLogs(LogFile.TYPE_PENDING);
        s.deleteLogs(LogFile.UNKNOWN_LOGIN);
        List items = new ArrayList<>();
        items.add(s);
        items.add(s.getMapFile());
        if (s.getProject().getSiteUrl()) {
            items.add(s.getProject().getLastModified());
        }
        view.showSyncing();
        config.clearCache();
        new BatchRunner(new BatchCallback() {
            @Override
            public void onProgress(int p) {
                view.showProgress(p);
            }

            // Success needs both result 0 and an existing deployment file. The dynamic location
            // JSON and then the project JSON are applied, and showSyncStatus decides the next
            // step; a read error shows its message. On failure, an exiting session gets the
            // offline exit. Otherwise every failed task is listed and the default mode is selected
            // without a toast.
            @Override
            public void onBatchComplete(int result, List tasks) {
                view.hideProgress();
                final Survey s = site;
                String json = StoragePaths.deploymentFilePath(s);
                if (result == 0 && FileUtils.fileExists(json)) {
                    try {
                        if (s.getProject().getSiteUrl()) {
                            JsonHelper.applyDynamicLocationJson(s, FileUtils.readFile(site.getProject().getLastModified().getLocalPath()));
                        }
                        JsonHelper.applyProjectJson(s, FileUtils.readFile(json));
                        showSyncStatus(s);
                    } catch (IOException e) {
                        showSyncError(e.getMessage());
                    }
                } else {
                    if(mode == "Exit") {
                        view.showOfflineExit();
                    } else {
                        String err = "";
                        for (Object m : tasks) {
                            err += "\n- " + ((BaseTask) m).getText2();
                        }
                        showSyncError("Deployment cannot synchronize: " + err);
                        returnToMode(false, "");
                    }
                }
            }
        }, items).start();
    }

    public boolean isGpsEnabled() {
        return config.isGpsEnabled();
    }

    @Override
    public void onWifiRequired() {
        view.showWifiRequired();
    }

    @Override
    public void onBleRequired() {
        view.showBleError();
    }

    @Override
    public void onLocationRequired() {
        view.showLocationWarning();
    }

    @Override
    public void requiresCompassCalibration() {
        if (view != null) {
            view.showCompassWarning();
        }
    }

    /**
     * Three cases, checked in order. With trackables, their count is shown. With asset tracking
     * but neither BLE nor Wi-Fi, tracking info is shown. On a device-centric project, the local
     * mode is selected with a toast. If none applies, nothing happens.
     */
    public void showStatus() {
        if (hasTrackables()) {
            view.showLongMessage("Asset tracking: " + getTrackableCount() + " trackables");
        } else if (!site.getProject().isBleEnabled() && !site.getProject().isWifiEnabled() && site.getProject().isAssetTrackingEnabled()) {
            this.view.showTrackingInfo();
        } else if (isDeviceCentric()) {
            returnToLocalMode(true, "No Pdb found and no proximity alerts for device centric");
        }
    }

    public boolean hasAttachedTrackables() {
        return trackableManager.hasSelection();
    }

    /**
     * Returns true when the replay folder under the service root holds at least one file with the
     * gwl suffix. Any exception, such as no context being available, gives false.
     */
    public boolean hasReplayFiles() {
        try {
            if (!FileUtils.listFilesWithSuffix(FileUtils.gwlExtension, NAOServicesConfig.getNaoContextOrThrow().naoServiceManager.getRootDir() + "replay/").isEmpty()) {
                return true;
            }
        } catch (Exception e) {
            // just ignore and return false
        }
        return false;
    }

    public String getMode() {
        return mode;
    }

    public boolean hasTrackables() {
        return getTrackableCount() > 0;
    }

    /**
     * The role badge of the navigation header.
     */
    public String getRole() {
        return AppEnvironment.getInstance().isAdminRole() ? "admin" : "user";
    }

    /**
     * Runs the mode switch that waited for the user's confirmation.
     */
    public void performPendingAction() {
        switchToMode(mode);
    }

    public void logEvent(String event) {
        Log.alwaysWarn("MainController", "event >> " + event);
    }

    /**
     * Clears the measurement counters of a log session.
     */
    public void resetSession() {
        recorder.setMode(0);
        recorder.setLevel(0);
        recorder.setCount(0);
    }

    /**
     * Tags the analytics events of this site session.
     */
    public String getSessionTag() {
        return getSessionId();
    }

    public void exitToMenu() {
        view.closeSite();
    }

    /**
     * True when the project has neither BLE nor asset tracking; Wi-Fi does not affect it.
     */
    public boolean isDeviceCentric() {
        return !site.getProject().isBleEnabled() && !site.getProject().isAssetTrackingEnabled();
    }

    /**
     * Flushes the recorder first so its entries are complete. It then marks the current mission's
     * node for this mode name as pending with this device's entries. If there is no node, nothing
     * is marked.
     */
    public void recordWifiFix() {
        recorder.flush();

        CoverageUpload upload = alertManager.getCurrentMission().getNode(getModeName());
        if (upload != null) {
            upload.setPending(recorder.getEntriesForDevice());
        }
        refreshView();
    }

    /**
     * An open menu is simply closed. Otherwise the guards run in order, and the first that applies
     * shows its toast and returns: active quality control; selected trackables in tracking mode; a
     * running sync (which is stopped instead); a recording that may not be left; running beacon
     * emulation (which is stopped); the mission panel checks. Exit is confirmed only when no guard
     * applies.
     */
    public void onBackPressed() {
        if(view.isMenuShowing()) {
            view.closeMenu();
        } else {
            if(AppEnvironment.getInstance().isQualityControlMode()) {
                if(missionManager != null && missionManager.isActive()) {
                    view.showToast("Quality control is in progress.\nPlease stop quality control before exit current site");
                    return;
                }
            }

            if(AppEnvironment.getInstance().isTrackingMode()) {
                if (trackableManager.hasSelection()) {
                    view.showToast("Some trackables have been attached.\nPlease clear attached list or select a mode");
                    return;
                } else if (trackableManager.isSyncing()) {
                    trackableManager.stopSync();
                    return;
                }
            }

            if(recorder.isRecording() && !AppEnvironment.getInstance().allowsExitWhileLogging() && !AppEnvironment.getInstance().isLoggingOptional()) {
                view.showToast("Please stop logging before exit current site");
                return;
            }

            if (beaconManager.isBleEnabled() && beaconManager.emulationStarted) {
                beaconManager.stopEmulation();
                view.showToast("Beacon Emulation has been stopped");
                return;
            }
            if (AppEnvironment.getInstance().isMelteRaEnabled()) {
                // With the mission panel hidden, back shows the configurator's progress instead of
                // leaving.
                if (!view.isMissionPanelVisible()) {
                    getBeaconManager().getConfigurator().showProgress();
                    return;
                } else {
                    if(beaconManager.getConfigurator().isInProgress()) {
                        view.showToast("Mission in progress. Please stop it before exit current site");
                        return;
                    }
                }
            }
            view.confirmExit();
        }
    }


    /**
     * Records a Wi-Fi fix only when a last entry exists and has no markers yet.
     */
    public void checkSession() {
        if (recorder.getLastEntry() != null) {
            if (recorder.getLastEntry().getMarkerCount() == 0) {
                recordWifiFix();
            }
        }
    }

    /**
     * A non-empty message is toasted only when no trackables are attached. In every other case,
     * including a null message, Demo and Evaluation show the status, "Exit" leaves the site, and
     * other modes do nothing.
     */
    public void handleError(String message) {
        if (message != null && !message.isEmpty() && !hasAttachedTrackables()) {
            view.showToast(message);
        } else {
            if (mode == "Demo" || mode == "Evaluation") {
                showStatus();
            } else {
                if (mode == "Exit") {
                    exitToMenu();
                }
            }
        }
    }

    public void stopNaoSensors() {
        serviceController.stopListening();
    }

    /**
     * Unregistering a receiver that is not registered throws, so each call is guarded and only
     * logged. Emulation and trackable sync stop here, and onEnterForeground restarts them
     * according to their flags.
     */
    public void onEnterBackground() {
        final Context context = getActivity().getApplicationContext();
        try{
            context.unregisterReceiver(wifiApReceiver);
        } catch (Exception e) {
            Log.restricted("MainController", e.getMessage());}
        try{
            context.unregisterReceiver(bluetoothReceiver);
        } catch (Exception e) {
            Log.restricted("MainController", e.getMessage());}
        if(beaconManager.emulationStarted) {
            beaconManager.stopEmulation();
        }
        trackableManager.stopSync();
        Log.restricted("MainController", "onEnterBackground >> " + mode);
    }

    /**
     * Clears the BLE filter when recording, in filterless mode or in raw mode; otherwise the
     * filter stays.
     */
    public void stopLogging() {
        if (FilterSettings.getInstance().recording || AppEnvironment.getInstance().isFilterlessMode() || AppEnvironment.getInstance().isRawMode()) {
            serviceController.applyBleUuidFilter("");
        }
    }

    /**
     * Registration failures are only logged. Trackable sync restarts when trackables are selected
     * or a sync was running, and emulation restarts when its flag is set. The timer starts the
     * service and local sensors 5 seconds after the latest call, and restartBleMeasurement cancels
     * it once BLE counts arrive. Hotspot and BLE state are then read directly, so the view matches
     * the device without waiting for a broadcast.
     */
    public void onEnterForeground() {
        IntentFilter filter = new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED");
        try {
            getContext().registerReceiver(wifiApReceiver, filter);
        } catch (Exception e) {
            Log.restricted("MainController", e.getMessage());
        }
        try {
            getContext().registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        } catch (Exception e) {
            Log.restricted("MainController", e.getMessage());
        }
        if(trackableManager != null && (trackableManager.hasSelection() || trackableManager.isSyncing())) {
            trackableManager.startSync();
        }
        if(alertManager != null && beaconManager.emulationStarted) {
            beaconManager.startEmulation();
        }
        Log.restricted("MainController", "onEnterForeground >> " + mode);
        if (foregroundTimer == null) {
            foregroundTimer = new Scheduler(new Runnable() {
                public void run() {
                    serviceController.startSensors(environment.getKey(), config);
                    // The sensors a left session switched off (finishSession) run again for this site.
                    SensorController.getInstance().startSensors(config);
                }

            }, 5000l);
        }
        // Each foreground entry pushes the sensor start back by a full 5 seconds.
        foregroundTimer.restart(5000l);
        if (ConnectivityHelper.isHotSpotActive(this.view.getActivity())) {
            view.showHotspotWarning();
        } else {
            view.showWifiOff();
        }
        // Without BLE, the view's wifi state flag is set and, from API 33, the BLE error is shown,
        // as for the Bluetooth turning-off broadcast.
        if (!BleSensor.isBleAvailable(view.getActivity())) {
            view.setWifiState(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                view.showBleError();
            }
        } else {
            view.setWifiState(false);
        }
    }

    public void setCategoriesOnly() {
        alertCategories.setFilterMode(ZoneFilterManager.FilterMode.CATEGORIES_ONLY);
    }

    /**
     * mode is set to "Exit" first, so the sync callbacks and switchToMode leave the site when they
     * finish. An offline server config exits at once, an online device syncs the site first, and a
     * device without connectivity gets the offline exit view.
     */
    public void onExitSite() {
        mode = "Exit";
        Log.alwaysWarn("MainController", "onExitSite >> modeBeingSwitchedTo " + mode);
        if(SettingsHolder.getInstance().getServerConfig().isOffline()) {
            exitToMenu();
        } else {
            if (ConnectivityHelper.isOnline(context.getApplicationContext())) {
                startSiteSync();
            } else {
                view.showOfflineExit();
            }
        }
    }

    /**
     * The controller only stores this and returns it from getCallback.
     */
    public interface Callback {
        void onReady();
    }

    /**
     * The screen operations the controller calls. The default methods at the end map other names
     * onto the abstract operations.
     */
    public interface MainView2 {
        Activity getActivity();

        void showSyncing();

        void closeSite();

        void showUpToDateStatus(boolean graphModified, boolean logsModified, List dirs, boolean wifiModified, boolean packModified, boolean graphEdited);

        void showStatusText(String text);

        void showBleError();

        void showDialog(AlertDialog dialog, int x, int y);

        void showAlert(String alertTitle, String msg, int alertId);

        void refreshNavigationMenu();

        void showSyncList(List dirs);

        void showFixUnavailable();

        void showWarningBanner(String text);

        void showDialogBuilder(AlertDialog.Builder builder);

        void showWifiOff();

        void showSettingsFragment();

        void openBeaconSettings();

        void showCompassWarning();

        void showSensorJamWarning();

        void showHotspotWarning();

        void refreshUi();

        void showTrackablesTab();

        void setRecordingState(boolean pending);

        void showProgress(int progress);

        void showTrackingInfo();

        void showMap();

        void clearState();

        void updateView();

        void selectMode(String mode);

        void showPdbMessage2();

        void hideMap();

        void showPdbPending();

        void showBusy();

        void showProgress(String message, String note, boolean dismiss, boolean hasButtonText);

        void showTitle(String title, String message);

        void confirmExit();

        void showFixSaved();

        void showPopupList(View anchor, List elements, AdapterView.OnItemClickListener listener);

        Handler getHandler();

        void showPdbUpdated();

        void showExitPrompt();

        void showServiceStopped();

        void showToast(String text);

        void setWifiState(boolean enabled);

        void showCount(int count);

        String getCurrentMode();

        void showReportDialog();

        void closeDialogs();

        void showOutOfService();

        void dismissAll();

        void hideProgress();

        void showNotice(String message);

        void showSensorsReady();

        void showFixError();

        void showOfflineExit();

        boolean isMenuShowing();

        void showHome();

        void showInfo(String text);

        void closeMenu();

        void showLongMessage(String message);

        void updateBeaconInfo(Map map, String title, String message);

        void showEmpty();

        NaoMapView getMapViewInstance();

        void showServiceStarted();

        void showResult(ScanHelper.ScanCallback2 log);

        void showPdbError();

        void showPdbMessage(String message);

        View getContentView();

        void showRetry();

        boolean isMissionPanelVisible();

        void hideRecording();

        void showLocationWarning();

        void onBeaconActionSelected(String action);

        void requestBleEnable();

        void startScanLabel();

        void hideSyncBanner();

        void stopCountdown();

        void reloadModes();

        boolean isClosing();

        void showBleStatus(boolean connected);

        void showPrompt();

        void showQualityProgress();

        void showLoadingMap();

        void showWifiRequired();

        void showBeaconInfo(int index);

        void selectCalibration();

        void refreshModeIcon();

        void selectTrackablesTab();

        void showNothingToUpload();

        void showNewBeaconInfo();

        void showSyncFailure();

        boolean isSecondaryTabShown();

        void showMelteRaSettings();

        void showBleDisconnected();

        void hideBottomLayouts();

        boolean isMapVisible();

        void showReplay();

        void showScanHint();

        void showModeSpinner();

        // The presenters' names for the operations above.
        default void hideSyncing() { hideProgress(); }

        /**
         * Passes all four arguments unchanged to showProgress.
         */
        default void showMessage(String message, String note, boolean dismiss, boolean hasButtonText) { showProgress(message, note, dismiss, hasButtonText); }

        default void setTitleText(String title) { showPdbMessage(title); }

        default void setBeaconName(String message) { showLongMessage(message); }

        default void refreshDisplay() { updateView(); }

        default void hidePanel() { closeDialogs(); }

        default void showPowerPrompt() { requestBleEnable(); }

        default void showRemovePrompt() { showPrompt(); }

        /**
         * Passes a fixed tag string to showNotice.
         */
        default void showDeviceList() { showNotice("bluespot_listener_fragment"); }

        /**
         * Ignores the tag and clears the whole view state.
         */
        default void removeFragment(String tag) { clearState(); }

        default void onActivationStarted() { showQualityProgress(); }

        default void onActivationStopped() { showHome(); }

        /** Hides the label input of a beacon action once the action is over. */
        void closeCurrentScreen();
    }

    /**
     * The main screen as the presenters name it: the same view operations.
     */
    public interface MainView extends MainView2 {
    }
}
