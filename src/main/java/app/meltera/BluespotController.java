/*
 * Drives the on-map workflow for installing, checking, replacing and removing beacon devices on a
 * site. It keeps the selected device, the device store, the marker layer and a side panel in step.
 * Label input flows from onLabelEntered through local, cross-building and downloaded lists into
 * onLabelSelected, which either selects a known device or starts installation through
 * installSelected. installSelected launches one of the AsyncTask subclasses; each polls device
 * flags on a worker thread until a time limit, then reports on the UI thread. Replacement keeps
 * the old device's identity in the replaced* fields from saveReplacedInfos until installation uses
 * it or a cancel restores it. The class also colors markers, feeds logger and BLE measurements
 * into the store, and runs an emulator for the nearest devices.
 */
package app.meltera;

import app.auth.AppEnvironment;
import app.auth.AppSession;
import app.auth.BleEmulator;
import app.auth.MainController;
import app.batch.BatchCallback;
import app.batch.BatchRunner;
import app.beacon.BeaconDevice;
import app.beacon.BeaconId;
import app.beacon.RouteNetwork;
import app.beacon.GeoPoint;
import app.beacon.LocationFix2;
import app.beacon.NamedHandler;
import app.beacon.SensorStatus;
import app.beacon.StatusInfo;
import app.beacon.ui.BluespotPanelPresenter;
import app.beacon.ui.DeviceListPresenter;
import app.json.FileUtils;
import app.json.JsonHelper;
import app.json.PermissionHelper;
import app.json.StoragePaths;
import app.json.ToastHelper;
import app.maps.BluespotPack;
import app.maps.FileCheckTask;
import app.maps.MapConfig;
import app.map.overlay.BeaconOverlay;
import app.res.ArrayRes;
import app.res.IdRes;
import app.res.StyleRes;
import util.BeaconEntry;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;

import com.telmeno.helpers.DateUtils;
import com.telmeno.helpers.Log;
import com.telmeno.naologger.views.FilterSettings;
import com.telmeno.naologger.views.NaoMapView;
import com.telmeno.naosdk.api.LoggerBeaconData;
import com.telmeno.naosdk.fota.Beacon;
import com.telmeno.naosdk.fota.BeaconConfiguration;
import com.telmeno.naosdk.fota.BeaconState;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluespotController implements CoverageServiceController {
    /**
     * MAC prefixes that isH4Mac compares against, each the integer value of a MAC's first six hex
     * digits; filled in the static block at the end of the class.
     */
    public static final List h4Ids;
    public static final List infraDefaultActions;
    private final int baseValue;
    /**
     * Sent as the first parameter of every background task and forwarded unchanged to
     * startBeaconSync.
     */
    private final int unitValue;
    /**
     * Second task parameter; the tasks also poll for timeoutMs + 5000 ms, so with 35000 here a
     * configuration wait lasts at most 40000 ms.
     */
    private final int timeoutMs;
    /**
     * One StatusInfo per health level, built in the constructor; matchesFilter treats the enabled
     * entries' messages as the set of health names to show.
     */
    private final List actions;
    public static final List infraActions = new ArrayList(Arrays.asList("Infra. Check", "Infra. Install"));
    private final String logTag = getClass().getSimpleName();
    /**
     * Numeric device IDs gathered for bulk removal through addInstalledIds; cancelRemoval is the
     * only place that clears it.
     */
    private final HashSet installedIds = new HashSet();
    private final MainController host;
    private final NaoMapView mapView;
    private final BleEmulator emulator;
    /**
     * Map point where the running emulation started, with its floor taken from the map source;
     * null while no emulation runs.
     */
    GeoPoint currentScan = null;
    public boolean emulationStarted = false;
    /**
     * Set by every emulation error callback and never reset in this class; once true, canEmulate
     * returns false.
     */
    public boolean hasEmulationError = false;
    /**
     * Set once initEmulation has actually started the emulator, not when it is still waiting for
     * Bluetooth.
     */
    public boolean bleReady = false;
    public BeaconDevice.BeaconType deviceRole;
    /**
     * Label of the device being replaced, set by saveReplacedInfos. A non-null value is what
     * onDeviceInstalled, onActionCanceled, clearReplaceSelection and installUnknownBeacon read as
     * a replacement in progress.
     */
    private String replacedLabel;
    private String replacedMac;
    private BluespotPanelPresenter view;
    private BluespotPack beaconStore;
    private BeaconDevice selectedBeacon;
    private DeviceListPresenter overlay;
    private BeaconOverlay markerLayer;
    /**
     * Busy flag returned by isBusy; markBusy sets it and clearUnlocking clears it. It changes the
     * label shown in updateView and the progress counts in onBleMeasurements.
     */
    private boolean installing;
    private BeaconId replacedAdvId;
    private Long replacedBabid;
    private SensorStatus replacedStatus;
    /**
     * While false, setSelectedBeacon ignores every call; cancelSelection sets it false and
     * markIdle sets it back.
     */
    private boolean selectionAllowed;
    /**
     * True between startScanning and stopConfiguration; filters getVisibleBeacons, picks state
     * colors in getBeaconColor and gates pauseConfiguration.
     */
    private boolean scanning;
    private MelteRaController configurator;
    private boolean removeMode;
    /**
     * Set when an install completes while a replaced label is pending.
     */
    private boolean replaced;
    /**
     * Target path of the last photo request, reported by showPhotoSaved.
     */
    private String photoPath;

    /**
     * Order matters here: host must be stored before getHost() is used for the emulator and
     * configurator contexts, and the marker layer is created before it is added to the map.
     */
    public BluespotController(MainController host) {
        baseValue = 0;
        unitValue = 1;
        timeoutMs = 35 * 1000;
        installing = false;
        selectionAllowed = true;
        removeMode = false;
        scanning = false;
        replaced = false;
        deviceRole = BeaconDevice.BeaconType.UNKNOWN;

        actions = new ArrayList();
        this.host = host;
        mapView = host.getMapView();
        markerLayer = new BeaconOverlay(mapView, this);
        // Registers the marker layer with the map's overlay factory so its markers are drawn.
        mapView.getOverlayFactory().addOverlay(markerLayer, true);
        emulator = new BleEmulator(this, this.getHost().getContext().getApplicationContext());
        // The configuration service gets the session token, the server URL and whether the project
        // exists locally; this controller is passed as its listener.
        configurator = new MelteRaController(this.getHost().getContext().getApplicationContext(),
                (MelteRaController.MelteRaView) host.getMainView(), AppSession.getInstance().getToken(),
                SettingsHolder.getInstance().getServerUrl(),
                ContextHolder.getInstance().getMapConfig().getProject().existsLocally(), this);
        // Every health level starts enabled, so matchesFilter lets every device through until an
        // entry is switched off.
        for (SensorStatus.HealthLevel level : SensorStatus.HealthLevel.values()) {
            actions.add(new StatusInfo(level.name(), true));
        }
    }

    /**
     * Returns the messages of the enabled entries, which are health level names from the
     * constructor; an empty result switches filtering off in matchesFilter.
     */
    private List getEnabledActionNames() {
        List tmpList = new ArrayList();
        for (StatusInfo statusInfo : (List<StatusInfo>)getActions()) {
            if (statusInfo.isEnabled()) {
                tmpList.add(statusInfo.getMessage());
            }
        }
        return tmpList;
    }

    /**
     * Uses the label when it is non-null and non-empty, else the numeric ID, then an underscore, a
     * local timestamp and .jpg. A label A1 yields A1_ followed by the fifteen characters of the
     * yyyyMMdd_HHmmss timestamp and .jpg.
     */
    private String buildPhotoFileName(BeaconDevice device) {
        // A fixed English locale keeps the timestamp digits the same whatever the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
        String timestamp = dateFormat.format(new Date());
        StringBuilder builder = new StringBuilder();
        String fileName;
        if (device.getLabel() != null && !device.getLabel().isEmpty()) {
            builder.append(device.getLabel());
        } else {
            builder.append(device.getNumericId());
        }

        builder.append("_").append(timestamp);
        fileName = builder.toString() + ".jpg";
        return fileName;
    }

    private void refreshList() {
        beaconStore.notifyChanged();
    }

    /**
     * Looks for the label, ignoring case, in this site's JSON array file of unshipped beacons, the
     * file that downloadUnshippedData appends to. A missing file, entries without a label key, and
     * read or parse failures all count as not found.
     */
    private boolean isLabelUnshipped(String label) {
        if (!FileUtils.fileExists(StoragePaths.unshippedBeaconsPath(getHost().getSite()))) {
            return false;
        } else {
            try {
                JSONArray entries = new JSONArray(FileUtils.readFile(StoragePaths.unshippedBeaconsPath(getHost().getSite())));
                for(int index = 0; index < entries.length(); ++index) {
                    JSONObject entry = entries.getJSONObject(index);
                    if (entry.has("label") && entry.getString("label").equalsIgnoreCase(label)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.alwaysWarn(logTag, e.getMessage());
            }

            return false;
        }
    }

    /**
     * True only for an exact, case-sensitive match in the store's selected names.
     */
    private boolean isLabelInstalled(String label) {
        return getBeaconList().getSelectedNames().contains(label);
    }

    /**
     * Walks every route network the alert manager reports, skipping the current pack by identity,
     * and asks each one's locator for the label.
     */
    private boolean isLabelOnOtherBuilding(String label) {
        for(RouteNetwork building : host.getAlertManager().getMissions()) {
            if (building != getBeaconList().getPack() && building.getLocator().findByName(label) != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks the current store's pack beacons; the label flow uses it to choose between a direct
     * install and the FileCheckTask path.
     */
    private boolean isLabelInUnshippedList(String label) {
        return getBeaconList().getPackBeacons().contains(label);
    }

    /**
     * Static helper with no side effects besides logging; a null, short or non-hex MAC never
     * throws out of the prefix check and yields false.
     */
    public static boolean isH4Mac(String deviceMac) {
        boolean isKnownPrefix;
        try {
            // Removes colons and keeps six hex digits: 0A:1B:2C:33:44:55 becomes 0A1B2C, parsed as
            // 662316, which is then boxed to an Integer for the list lookup.
            String macPrefix = deviceMac.replace(":", "").substring(0, 6);
            int macNumericValue = Integer.parseInt(macPrefix, 16);
            isKnownPrefix = h4Ids.contains(macNumericValue);
        } catch (Exception e) {
            Log.restricted("BluespotController", "isMacAddressOfH4 issue wit >> " + deviceMac);
            e.printStackTrace();
            return false;
        }
        if (isKnownPrefix) {
            return false;
        }
        // The remaining case is decided by the first hex digit alone: C is 12 and 12 & 12 == 12
        // gives true, while 8 gives 8 & 12 == 8 and so false.
        String typeByte = deviceMac.substring(0, 1);
        return ((int) Long.parseLong(typeByte, 16) & 12) == 12;
    }

    /**
     * The list presenter is optional; when none has been set the refresh is skipped.
     */
    private void refreshOverlay() {
        if (overlay != null) {
            overlay.refreshView();
        }
    }

    /**
     * Positive answer of the install issue dialog in installSelected; it starts a site sync.
     */
    private void onConfirmDialog(DialogInterface dial, int which) {
        host.startSiteSync();
    }

    private static void onCancelDialog(DialogInterface dial, int which) {
        dial.dismiss();
    }

    /**
     * Marks the device checked, sets its message from the action name and persists the device.
     */
    private void onDeviceInstalled(final BeaconDevice device) {
        // The progress panel closes first, then the timestamp and per-action flags are reset
        // before the message is chosen.
        view.dismissPanel();
        device.setLastModified(System.currentTimeMillis());
        device.markChecked();
        device.setSeen(false);
        device.clearFlags();
        // The message and extra effects depend on the action name string; any name other than
        // these three counts as a plain install.
        if (Objects.equals(device.getActionName(), "Replace battery")) {
            device.markRefreshRequired();
            view.setBeaconName("Device checked. Batteries replaced on " + device.getLabel());
        } else if (Objects.equals(device.getActionName(), "Replace")) {
            // Copies the old device's label onto the new one before replacedLabel is cleared at
            // the end of this method.
            device.setReplacedLabel(this.replacedLabel);
            view.setBeaconName("Device checked. Replacement succeeded");
        } else if (Objects.equals(device.getActionName(), "Reset")) {
            view.setBeaconName("Reset succeeded");
        } else {
            view.setBeaconName("Device checked. Install succeeded");
        }
        // Persisted after all flag changes above, so the saved device already carries the checked
        // state.
        device.save();
        // The device position is recorded as a measurement only when the recorder already holds an
        // entry.
        if (getHost().getRecorder().getLastEntry() != null) {
            getHost().getRecorder().recordMeasurement(device.getPoint());
        }
        // Marks a completed replacement, then clears replacedLabel so a later cancel no longer
        // restores the old identity.
        if (this.replacedLabel != null) {
            this.replaced = true;
        }
        this.replacedLabel = null;
        this.refreshList();
    }

    /**
     * Lets the selected device's current action run against this controller. A selection must
     * exist; a device without a current action is skipped.
     */
    public void notifyStateListener() {
        if(selectedBeacon.getCurrentAction() != null) {
            selectedBeacon.getCurrentAction().handle(this);
        }
    }

    /**
     * Reports the path stored by takePhoto; a failure while writing to the panel is swallowed so
     * the result callback never throws.
     */
    public void showPhotoSaved(boolean done) {
        if(done) {
            try {
                this.view.setBeaconName("Photo saved at: " + photoPath);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Picks a color int by fixed priority. Local devices go by offline, then seen. Remote devices
     * go by the Bluetooth platform flag, then the emulation flag, then, while scanning, by their
     * configuration state, and otherwise by assigned, connected or synced, offline and seen in
     * that order. 0 comes back only when a scanning state matches no case.
     */
    public int getBeaconColor(BeaconDevice device) {
        if (!device.isRemote()) {
            if (device.isOffline()) {
                return -11997837;
            } else {
                return device.isSeen() ? BeaconOverlay.highlightColor : -8716288;
            }
        } else {
            if (isBluetoothSupported()) {
                return device.isReplacement() && getHost().getRecorder().isRecording() ? -11997837 : -7829368;
            }
            if (isBleEnabled()) {
                return device.isMatched() ? -11997837 : -7829368;
            }
            // Scanning colors come from resources by the BeaconState held as the entry's second
            // value; a device missing from the configuration map logs a warning and gets the
            // fallback color.
            if (isScanning()) {
                BeaconEntry entry = (BeaconEntry) getConfigurator().getBeaconStates().get(device.getKey());
                if (entry == null) {
                    Log.alwaysWarn(logTag, "beacon not found in mission");
                    return -8716288;
                }

                switch((BeaconState) entry.second) {
                    case CHECKING_VERSION:
                    case CHECKING_CHECKSUM:
                    case SERVICES_DISCOVERED:
                    case NO_STATE:
                    case SEEN:
                    case CONNECTABLE:
                        return ResourcesCompat.getColor(mapView.getContext().getResources(), IdRes.stateIdle, null);
                    case PROCESSED:
                        return ResourcesCompat.getColor(mapView.getContext().getResources(), IdRes.stateProcessed, null);
                    case CONNECTING:
                    case CONNECTED:
                    case AUTHENTICATING:
                    case AUTHENTICATED:
                    case PROCESSING:
                    case FIRMWARE_UPGRADING:
                        return ResourcesCompat.getColor(mapView.getContext().getResources(), IdRes.stateProcessing, null);
                    case NOT_SEEN:
                    case DISCONNECTED:
                        return ResourcesCompat.getColor(mapView.getContext().getResources(), IdRes.stateNotSeen, null);
                    case ERRORED:
                        return ResourcesCompat.getColor(mapView.getContext().getResources(), IdRes.stateErrored, null);
                    case NOT_APPLICABLE:
                        return ResourcesCompat.getColor(mapView.getContext().getResources(), IdRes.stateNotApplicable, null);
                }
            } else {
                // Order matters: an unassigned device gets its color even when it is also
                // connected or offline.
                if (!device.isAssigned()) {
                    return -9714703;
                }

                if (device.isConnected() || device.isSynced()) {
                    return -745150;
                }

                if (device.isOffline()) {
                    return -11997837;
                }

                if (device.isSeen()) {
                    return -9846123;
                }

                return -8716288;
            }
        }
        return 0;
    }

    /**
     * Saves the current identity as the replaced one before relabelling, so the install runs as a
     * replacement that onActionCanceled can undo; true makes installSelected register and save the
     * device.
     */
    public void installLabel(String label) {
        this.saveReplacedInfos();
        selectedBeacon.setLabel(label);
        installSelected(true);
    }

    public MelteRaController getConfigurator() {
        return configurator;
    }

    // The beacon configuration service under the names the activation screens give it.
    public MelteRaController getFotaManager() {
        return getConfigurator();
    }

    public MelteRaController getScanner() {
        return getConfigurator();
    }

    public MelteRaController getMissionFragment() {
        return getConfigurator();
    }

    public boolean isBeaconMissionOpen() {
        return configurator.isBound();
    }

    public boolean isBeaconMissionRunning() {
        return isConfigurationRunning();
    }

    public boolean isScanOpen() {
        return isScanning();
    }

    /** Ends the configuration scan, then runs onStopped when one is given. */
    public void stopScan(Runnable onStopped) {
        stopConfiguration();
        if (onStopped != null) {
            onStopped.run();
        }
    }

    /**
     * Builds fresh Remove and Reset handlers on each call.
     */
    public List getBulkActions() {
        return createActionList();
    }

    /** An action that needs the beacon scanned first opens the label input for it. */
    public void startAction() {
        host.getMainView().onBeaconActionSelected(selectedBeacon.getActionName());
    }

    /** Any other action runs at once. */
    public void finishAction() {
        notifyStateListener();
    }

    public boolean hasTrackables() {
        return host.hasTrackables();
    }

    public int getPendingCount() {
        return beaconStore.countPending();
    }

    /** A retry starts the replacement over: the replaced device's identity comes back. */
    public void clearReplaceSelection() {
        if (replacedLabel != null) {
            restoreReplacedInfos();
        }
    }

    /** The floor shown has a plan image to draw. */
    public boolean isMapLayerAvailable() {
        return host.getDataManager().getSource() != null && host.getDataManager().getSource().hasIndoorBridge();
    }

    /**
     * The warning is shown only when unlocking; the flag is set before the current action runs,
     * and the editor is closed at the end.
     */
    public void forceUnlock(boolean forceUnlock) {
        if (forceUnlock) {
            view.setBeaconName("Selected beacon has been forced unlocked.\nFor a valid geolocation, new calibration logs may be required.\n");
        }
        selectedBeacon.setForceUnlocked(forceUnlock);
        if (selectedBeacon.getCurrentAction() != null) {
            selectedBeacon.getCurrentAction().handle(this);
        }
        refreshAfterAction();
    }

    /**
     * A null status or null health falls back to the unknown color; CRITICAL and DEAD share one
     * color.
     */
    public int getStatusColor(SensorStatus status) {
        Context context;
        int colorRes;
        if (status != null && status.getHealth() != null) {
            switch(status.getHealth()) {
                case CRITICAL:
                case DEAD:
                    context = host.getContext();
                    colorRes = IdRes.healthCritical;
                    break;
                case HEALTHY:
                    context = host.getContext();
                    colorRes = IdRes.healthHealthy;
                    break;
                case WARNING:
                    context = host.getContext();
                    colorRes = IdRes.healthWarning;
                    break;
                default:
                    context = host.getContext();
                    colorRes = IdRes.healthUnknown;
                    break;
            }
        } else {
            context = host.getContext();
            colorRes = IdRes.healthUnknown;
        }

        return ContextCompat.getColor(context, colorRes);
    }

    /**
     * Puts the current selection back into editing: it centres and reselects it, starts marker
     * editing and pauses the alert manager until refreshAfterAction restarts it. A selection must
     * exist.
     */
    public void resumeSelection() {
        selectAndMark(selectedBeacon, true);
        markerLayer.startEditing();
        host.getAlertManager().setRunning(false);
        selectedBeacon.setEditing(true);
        updateView(selectedBeacon);
        view.showAction(selectedBeacon.getActionName());
        view.refreshPanel();
    }

    public BluespotPack getBeaconList() {
        return beaconStore;
    }

    /**
     * Counterpart of resumeSelection and lockSelection: closes the editor, redraws the markers and
     * restarts the alert manager. The null check lets it run after the selection was cleared.
     */
    public void refreshAfterAction() {
        view.refreshPanel();
        view.closeEditor();
        markerLayer.refresh();
        host.getAlertManager().setRunning(true);

        if (selectedBeacon != null) {
            selectedBeacon.setEditing(false);
        }

    }

    public MapConfig getMapConfig() {
        return host.getSite().getMapConfig();
    }

    /**
     * Asks for removal confirmation only when at least one ID has been collected.
     */
    public void refreshInstalledCount() {
        if (!this.installedIds.isEmpty()) {
            this.view.showRemovalConfirmation();
        }

    }

    /**
     * Maps three health levels to distinct byte values; every other level, DEAD and UNKNOWN
     * included, gets the default value.
     */
    public int getBatteryIconRes(BeaconDevice device) {
        byte iconRes;
        switch(device.getHealthLevel()) {
            case CRITICAL:
                iconRes = 25;
                break;
            case HEALTHY:
                iconRes = 23;
                break;
            case WARNING:
                iconRes = 24;
                break;
            default:
                iconRes = 22;
        }

        return iconRes;
    }

    /**
     * A new, unplaced device is simply dropped. An existing one is refocused, its relocating and
     * locked flags cleared, and reselected so the panel redraws; alerts then resume.
     */
    public void toggleSelection() {
        if (selectedBeacon.isNew()) {
            setSelectedBeacon(null);
        } else {
            markerLayer.focusOn(selectedBeacon);
            selectedBeacon.setRelocating(false);
            selectedBeacon.setLocked(false);
            setSelectedBeacon(selectedBeacon);
        }

        host.getAlertManager().setRunning(true);
        markerLayer.refresh();
    }

    /**
     * Outside scanning, returns the store's list as the store gives it. While scanning, it keeps
     * only devices with a positive key that the loaded configuration map contains. Iteration holds
     * the list's monitor, as startEmulation and stopEmulation also do.
     */
    public List getVisibleBeacons() {
        List validBeacons = new ArrayList();
        if (beaconStore == null) {
            return validBeacons;
        }
        synchronized(beaconStore.getBeacons()) {
            if (beaconStore != null) {
                if (!scanning) {
                    return beaconStore.getBeacons();
                } else {
                    for(BeaconDevice candidate : (List<BeaconDevice>) beaconStore.getBeacons()) {
                        if (candidate.getKey() > 0 && configurator.isConfigLoaded() && configurator.getBeaconStates().containsKey(candidate.getKey())) {
                            validBeacons.add(candidate);
                        }
                    }
                    return validBeacons;
                }
            } else {
                return validBeacons;
            }
        }
    }

    public void onEmulationError(int errorCode) {
        this.host.getMainView().showLongMessage("EMULATION ERROR: " + Integer.toString(errorCode));
        hasEmulationError = true;
    }

    public void onEmulationNotSupported() {
        this.host.getMainView().showLongMessage("ERROR: this device cannot emulate beacons");
        hasEmulationError = true;
    }

    public BluespotPanelPresenter getView() {
        return view;
    }

    /**
     * Fewer than 3 emulators is reported as a hard limit; otherwise the panel is forced to reload.
     * Either way the error flag turns canEmulate false.
     */
    public void onTooFewEmulations() {
        this.hasEmulationError = true;
        if (emulator.getEmulatorCount() < 3) {
            this.host.getMainView().showLongMessage("ERROR: this device cannot emulate enough beacons");
        } else {
            view.forceReload = true;
            view.refresh();
        }
    }

    public GeoPoint getScanResult() {
        return currentScan;
    }

    /**
     * Second half of the label flow, also re-entered after a download. It either selects the
     * device owning the label, installs the selection under the label, or reports why it cannot.
     */
    public void onLabelSelected(String selectedLabel) {
        BeaconDevice beaconDevice = this.getBeaconList().findByName(selectedLabel);
        this.view.clearInput();

        // Unknown label: with nothing selected it only reports. An unassigned selection is
        // installed under it, an unlocked assigned one gets a proposal or the FileCheckTask path,
        // and a locked one shows an error.
        if (beaconDevice == null) {
            if (selectedBeacon == null) {
                view.setBeaconName("This is a label of a non installed device");
            } else if (!selectedBeacon.isAssigned()) {
                // Naming the action Install makes onDeviceInstalled and onActionCanceled treat it
                // as a plain install.
                selectedBeacon.setActionName("Install");
                if (this.isLabelInUnshippedList(selectedLabel)) {
                    selectedBeacon.setLabel(selectedLabel);
                    this.installSelected(true);
                } else {
                    this.installUnshippedLabel(selectedLabel);
                }
            } else if (!selectedBeacon.isLocked()) {
                if (this.isLabelInUnshippedList(selectedLabel)) {
                    view.proposeLabel(selectedLabel);
                } else {
                    this.installUnshippedLabel(selectedLabel);
                }
            } else {
                view.setLabelText(selectedLabel);
                view.setLabelError("Beacon " + selectedBeacon.getLabel() + " is locked");
                view.setBeaconName("Beacon " + selectedBeacon.getLabel() + " is locked");
            }
        } else {
            // Known label with no selection: the owning device becomes selected and centred, and
            // nothing else happens.
            if (this.selectedBeacon == null) {
                this.selectAndMark(beaconDevice, true);
                return;
            }

            // The selection's own label proves the device, so the lock is cleared.
            if (selectedBeacon.getLabel().equals(selectedLabel)) {
                forceUnlock(false);
                view.setBeaconName("Beacon has been successfully unlocked after checking label");
            } else if (!selectedBeacon.isUnlocking()) {
                if (beaconDevice.isAssigned()) {
                    view.setLabelText(selectedLabel);
                    view.setLabelError("Beacon " + selectedLabel + " is already installed");
                    view.setBeaconName("Label is already used");
                    markerLayer.focusOn(beaconDevice);
                }
            } else {
                view.setBeaconName("Invalid label! unlocking failed");
            }
        }
    }

    /**
     * Entry point for a typed or scanned label; it ends in onLabelSelected unless a check stops
     * it. For labels not installed, the checks run as replaced, then on another building, then
     * unknown. Empty input is ignored.
     */
    public void onLabelEntered(String label) {
        if (label.isEmpty()) {
            return ;
        }

        // An installed label is blocked only when a locked, not-unlocking selection carries a
        // different label; otherwise it falls through to selection.
        if (isLabelInstalled(label)) {
            if (selectedBeacon != null && selectedBeacon.isLocked() && !selectedBeacon.isUnlocking()
            && !selectedBeacon.getLabel().equals(label)) {
                view.setLabelText(label);
                view.setLabelError("");
                view.setBeaconName("Label is already used");
                return;
            }

        } else {

            if (getMapConfig().isReplaced(label)) {
                view.showReplacedLabel(label);
                return;
            }

            if (isLabelOnOtherBuilding(label)) {
                view.setBeaconName("Beacon is already installed on another building");
                view.setLabelError("Label is already installed on antoher building");
                return;
            }

            // Unknown label: with nothing selected it becomes a placeholder device; with a
            // selection, the label's data is downloaded unless this site's unshipped file already
            // has it.
            if (!isLabelInUnshippedList(label)) {
                if (selectedBeacon == null) {
                    view.setBeaconName("Label not found on map");
                    // The placeholder has no position and is not added to the store.
                    setSelectedBeacon(new BeaconDevice(null, null).setLabel(label));
                    view.setLabelError("Label not found on map");
                    return;
                }

                BeaconDevice.recordLabel(label);
                Log.restricted(this.logTag, "isLabelInUnshippedList: " + this.isLabelUnshipped(label));
                // Unknown locally: fetch the label's data before going on
                if (!isLabelUnshipped(label)) {
                    // downloadUnshippedData calls onLabelSelected itself once the download
                    // finishes, so this path returns here.
                    this.downloadUnshippedData(label);
                    return;
                }
            }
        }

        onLabelSelected(label);
    }

    public List getActions() {
        return actions;
    }

    /**
     * Puts the selection into relocating mode and pauses alerts; replaceSelected or
     * toggleSelection later clears the flag.
     */
    public void lockSelection() {
        host.getAlertManager().setRunning(false);
        selectedBeacon.setRelocating(true);
        markerLayer.refresh();
    }

    public MainController getHost() {
        return host;
    }

    public void onNoOp() {

    }

    public List createActionList() {
        List actionList = new ArrayList();
        actionList.add(new RemoveAction());
        actionList.add(new ResetAction());
        return actionList;
    }

    /**
     * Installs without cloud data. A pending replacement is used here, then the identity fields
     * are cleared, the source is marked AdvancedInstall_ plus a date string, and the device is
     * saved as checked.
     */
    public void installUnknownBeacon(String tagName) {
        Log.restricted(this.logTag, "Unknown beacon installation");
        if (Objects.equals(selectedBeacon.getActionName(), "Replace") && replacedLabel != null) {
            // The replaced label is copied only onto an assigned device, but it is dropped in both
            // cases.
            if (selectedBeacon.isAssigned()) {
                this.selectedBeacon.setReplacedLabel(replacedLabel);
                this.replaced = true;
            }

            this.replacedLabel = null;
        }


        selectedBeacon.setLabel(tagName);
        selectedBeacon.setBusy(false);
        selectedBeacon.setBeaconId(null);
        selectedBeacon.setBabid(null);
        selectedBeacon.setAdvertisedName("");
        selectedBeacon.setMac("");
        selectedBeacon.setSource("AdvancedInstall_" + DateUtils.getDateString());
        selectedBeacon.setDeviceModel("unknown");
        selectedBeacon.setStatus(null);
        selectedBeacon.markChecked();
        // refreshAfterAction runs before save and clearFlags, so the editor closes while the
        // device still carries its old flags.
        refreshAfterAction();
        selectedBeacon.save();
        selectedBeacon.clearFlags();
        this.refreshList();
    }

    public int getInstalledCount() {
        return installedIds.size();
    }

    /**
     * A selection must exist. The task's directory value becomes the new label; a Replace action
     * first snapshots the old identity so a cancel can restore it.
     */
    public void installUnshippedBeacon(FileCheckTask task) {
        if (Objects.equals(selectedBeacon.getActionName(), "Replace")) {
            this.saveReplacedInfos();
        }

        String beaconTagName = task.getDirectory();
        selectedBeacon.setLabel(beaconTagName);
        selectedBeacon.setDeviceModel("unknown");

        // A parent ID plus a non-empty path means the label's data exists, so the device is
        // registered and saved here and installSelected gets false to skip doing it again.
        if (task.getParentId() != null && task.getPath() != null && !task.getPath().isEmpty()) {
            Log.restricted(this.logTag, "unshippedBluespot getBabid() : " + task.getParentId() + " - mac : " + task.getPath());
            beaconStore.registerBeacon(selectedBeacon);
            beaconStore.saveBeacon(selectedBeacon);
            this.installSelected(false);
        } else {
            // Without that data, the advanced install setting decides between installing with an
            // empty identity and cancelling with an error.
            if (FilterSettings.getInstance().advancedInstallEnabled) {
                this.installUnknownBeacon(beaconTagName);
                view.setBeaconName("Unknown beacon installation");
            } else {
                view.showLabel(beaconTagName, -65536);
                view.setLabelError("Label not shipped on Cloud");
                view.setBeaconName("Label not shipped on Cloud.\nAllow 'Advanced beacons installation' in settings if necessary");
                this.onActionCanceled();
            }
        }
    }

    public BeaconDevice getSelectedBeacon() {
        return selectedBeacon;
    }

    /**
     * Builds a FileCheckTask for the label on the current site and feeds it into
     * installUnshippedBeacon.
     */
    public void installUnshippedLabel(String label) {
        this.installUnshippedBeacon(new FileCheckTask(getHost().getSite(), label, this.getHost().getContext()));
    }

    /**
     * Distinct BSSIDs of the measurements; 0 is removed, so a list whose BSSIDs are all 0 yields
     * an empty set.
     */
    public Set collectBssids(ArrayList measurements) {
        HashSet bssids = new HashSet();

        for (LoggerBeaconData data : (ArrayList<LoggerBeaconData>) measurements) {
            bssids.add(data.getBssid());
        }

        bssids.remove(0L);
        return bssids;
    }

    /**
     * Dispatches on the selection's state: a new one is created at the marker point, a replacing
     * one is moved there, a deleting one is removed and deselected. A selection must exist.
     */
    public void onDeviceAction() {
        if (selectedBeacon.isNew()) {
            createBeacon();
        } else if (selectedBeacon.isReplacing()) {
            replaceSelected();
        } else if (selectedBeacon.isDeleting()) {
            beaconStore.removeBeacon(selectedBeacon);
            setSelectedBeacon(null);
        }

        markerLayer.refresh();
    }

    /**
     * An empty filter passes everything, and a null status counts as UNKNOWN. With only WARNING
     * enabled, a device with null status fails and one whose health is WARNING passes.
     */
    public boolean matchesFilter(BeaconDevice device) {
        return getEnabledActionNames().isEmpty()
                || device.getStatus() == null && getEnabledActionNames().contains(SensorStatus.HealthLevel.UNKNOWN.name())
                || device.getStatus() != null && getEnabledActionNames().contains(device.getStatus().getHealth().name())
                ;
    }

    /**
     * Nothing happens for a locked selection; H4 devices go to the install task with a
     * confirmation, others to the seen check.
     */
    public void onInstallClick() {
        if (!selectedBeacon.isLocked()) {
            if (selectedBeacon.isH4()) {
                startInstallTask(true,false);
            } else {
                startBeaconCheck();
            }
        }
    }

    public void refreshUi() {
        view.updateUi();
    }

    /**
     * Undo of saveReplacedInfos: puts the stored identity back on the selection, clears the
     * advertised name and resets the saved fields. The MAC is reset to an empty string, not null.
     */
    void restoreReplacedInfos() {
        Log.restricted(logTag,
                "[DEBUG]\tresetReplacedInfos >> Label: " + selectedBeacon.getLabel() + " - advid: " + selectedBeacon.getBeaconId() +
                        " - babid: " + selectedBeacon.getBabid() + " - listatus: " + selectedBeacon.getStatus() + " - mac: " + selectedBeacon.getMac());
        selectedBeacon.setLabel(replacedLabel);
        selectedBeacon.setBeaconId(replacedAdvId);
        selectedBeacon.setBabid(replacedBabid);
        selectedBeacon.setAdvertisedName("");
        selectedBeacon.setStatus(replacedStatus);
        selectedBeacon.setMac(replacedMac);
        replacedLabel = null;
        replacedAdvId = null;
        replacedBabid = null;
        replacedStatus = null;
        replacedMac = "";
    }

    public void refreshMap() {
        host.getDataManager().refreshMap();
    }

    public void refreshSensorView() {
        host.getRecorder().getListener().refresh();
    }

    public void setBeaconList(BluespotPack beaconList) {
        beaconStore = beaconList;
    }

    /**
     * Starts when Bluetooth is on or emulation is disabled. Otherwise it shows a message and posts
     * itself again after 2000 ms on the main looper, so the message repeats on every retry until
     * Bluetooth is on.
     */
    public void initEmulation() {
        if (BluetoothAdapter.getDefaultAdapter().isEnabled() || !AppEnvironment.getInstance().isEmulationEnabled()) {
            emulator.start();
            bleReady = true;
        } else {
            host.getMainView().showLongMessage("Bluetooth disabled. Emulation initialisation delayed.");
            Log.restricted(this.getClass().getSimpleName(), "initEmulation delayed");
            final Handler handler = new Handler(host.getActivity().getMainLooper());
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    initEmulation();
                }
            };
            handler.postDelayed(runnable, 2000);
        }
    }

    public void setView(BluespotPanelPresenter panel) {
        view = panel;
    }

    public boolean isConfigurationRunning() {
        return configurator.isMissionRunning();
    }

    public void setOverlay(DeviceListPresenter listPresenter) {
        overlay = listPresenter;
    }

    public boolean isScanning() {
        return scanning;
    }

    public void setMarkerLayer(BeaconOverlay layer) {
        markerLayer = layer;
    }

    public boolean isBleEnabled() {
        return AppEnvironment.getInstance().isEmulationEnabled();
    }

    /**
     * Snapshots the selection's label, advertising ID, babid, status and MAC, then clears status
     * and advertising ID so the new device starts without them. A second call overwrites the first
     * snapshot.
     */
    void saveReplacedInfos() {
        Log.restricted(logTag,
                "setReplacedInfos >> Label: " + selectedBeacon.getLabel() + " - advid: " + selectedBeacon.getBeaconId() +
                        " - babid: " + selectedBeacon.getBabid() + " - listatus: " + selectedBeacon.getStatus() + " - mac: " + selectedBeacon.getMac());
        replacedLabel = selectedBeacon.getLabel();
        replacedAdvId = selectedBeacon.getBeaconId();
        replacedBabid = selectedBeacon.getBabid();
        replacedStatus = selectedBeacon.getStatus();
        replacedMac = selectedBeacon.getMac();
        selectedBeacon.setStatus(null );
        selectedBeacon.setBeaconId(null );
    }

    public boolean isInstalled(int numericId) {
        return installedIds.contains(numericId);
    }

    /**
     * Ignored while selection is disabled. Otherwise the whole panel is rebuilt for the new
     * device; null is allowed and leaves the panel empty.
     */
    public void setSelectedBeacon(BeaconDevice device) {
        if (!this.selectionAllowed) {
            return;
        }

        selectedBeacon = device;
        view.refreshPanel();
        view.resetActions();
        view.hideDetails();
        updateView(device);
        view.updateActions();
    }

    public boolean isBeaconInstalled(BeaconDevice device) {
        return isInstalled(device.getNumericId());
    }

    /**
     * Shows a label only for a locked device with a non-empty label, colored by getBeaconColor, or
     * while busy, in a fixed color. Otherwise only a hint shows: unlocking, set label, or the
     * default for the current add mode.
     */
    public void updateView(BeaconDevice device) {
        view.resetLabel();
        view.setHint(AppEnvironment.getInstance().isAddDeviceMode() ? "Add a device" : "Find a label", -7829368);
        String labelToShow = "";
        int labelColor = -7829368;
        if (device != null) {
            if (device.isUnlocking()) {
                view.setHint("Unlocking label", -7829368);
            } else if (device.isLocked() && !device.getLabel().isEmpty()) {
                labelToShow = device.getLabel();
                labelColor = getBeaconColor(device);
            } else if (isBusy()) {
                if (!device.getLabel().isEmpty()) {
                    labelToShow = device.getLabel();
                    labelColor = -65536;
                } else {
                    view.setHint("Set label", -7829368);
                }
            }
        }
        view.showLabel(labelToShow, labelColor);
        view.refresh();
    }

    public boolean isBusy() {
        return installing;
    }

    /**
     * Only asks the data manager to refresh the map; the configuration scan itself starts in
     * startScanning.
     */
    public void startScan() {
        host.getDataManager().refreshMap();
    }

    /**
     * Needs at least one emulator and no emulation error reported so far.
     */
    public boolean canEmulate() {
        return !hasEmulationError && emulator.getEmulatorCount() >= 1;
    }

    public void resumeSensor() {
        host.getRecorder().getListener().resume();
    }

    public boolean isBluetoothSupported() {
        return AppEnvironment.getInstance().isBluetoothPlatform();
    }

    /**
     * Emulates up to six devices nearest to the marker point. A running emulation is stopped first
     * so old flags and slots are cleared.
     */
    public void startEmulation() {
        if (emulationStarted) {
            stopEmulation();
        }
        // Needs a current marker point; its floor is overwritten from the map source before floors
        // are compared.
        currentScan = markerLayer.getCurrentPoint();
        currentScan.setFloor(mapView.getNaoMapController().getSource().getTotalCost());
        emulationStarted = true;
        int counter = 0;
        // Keyed by distance so iteration runs nearest first; two devices at exactly the same
        // distance share a key and the later one replaces the earlier.
        TreeMap distBeaconAssoc = new TreeMap<>();
        synchronized(this.beaconStore.getBeacons()) {
            for(BeaconDevice candidate : (List<BeaconDevice>) beaconStore.getBeacons()) {
                candidate.setEmulating(false);
                // Only devices on the same floor, with an advertising ID, and closer than 40.0 are
                // kept.
                if (currentScan.getFloor() != candidate.getPoint().getFloor()
                        || candidate.getBeaconId() == null) {
                    continue;
                }
                double distance = currentScan.distanceTo(candidate.getPoint());
                if (distance >= 40.0D) {
                    continue;
                }
                distBeaconAssoc.put(distance, candidate);
            }

        }

        Iterator emuIterator = distBeaconAssoc.values().iterator();

        // Closest beacons first, with a decreasing power level
        for(int level = 3; emuIterator.hasNext(); --level) {
            BeaconDevice bd = (BeaconDevice)emuIterator.next();
            BeaconId bid = bd.getBeaconId();
            bd.setEmulating(true);
            Log.restricted(BluespotController.class.getSimpleName(), "Beacon to emulate: " + bid.getValue() + ", power: " + level);
            emulator.emulate(bid, level);
            ++counter;
            // Stops after 6 devices or when every emulator is in use: with 4 emulators and 9
            // candidates, levels 3, 2, 1 and 0 go to the four nearest.
            if (counter == 6 || counter == emulator.getEmulatorCount()) {
                break;
            }
        }

        mapView.refresh();
    }

    /**
     * Clears every device's emulating flag under the list monitor, stops the emulator and forgets
     * the scan point, then redraws the map.
     */
    public void stopEmulation() {
        Log.restricted(BluespotController.class.getSimpleName(), "Stopping bluespot emulation.");
        synchronized(this.beaconStore.getBeacons()) {
            for(BeaconDevice candidate : (List<BeaconDevice>) beaconStore.getBeacons()) {
                candidate.setEmulating(false);
            }
        }

        emulator.stop();
        this.currentScan = null;
        emulationStarted = false;
        getHost().getMapView().refresh();
    }

    /**
     * Only runs when the device has a camera. The file name and photoPath are set on the device
     * before the camera starts, so they exist even if no photo is taken.
     */
    public void takePhoto(BeaconDevice device) {
        Context appContext = getHost().getContext().getApplicationContext();
        if (appContext.getPackageManager().hasSystemFeature("android.hardware.camera.any")) {
            // Request code 5 tags the permission request; the capture continues only when the
            // helper returns true.
            if (PermissionHelper.requestPermission(getHost().getActivity(), Manifest.permission.CAMERA, 5,
                    "You must validate a permission to use this feature", null)) {
                Intent captureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                String fileName = this.buildPhotoFileName(device);
                if (!fileName.isEmpty()) {
                    File saveFile = new File(StoragePaths.photosDirectory() + "/" + fileName);
                    photoPath = saveFile.getPath();
                    device.setPhotoPath(photoPath);
                    Uri saveUri = null;
                    // Determine which URI to use based on the Android version
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Android 10+, use MediaStore
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/bluespots_photos/");

                        // The insert creates the image row, and its URI is handed to the camera as
                        // the target.
                        saveUri = appContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    } else {
                        // Android 9 and below, use FileProvider
                        saveUri = FileProvider
                                .getUriForFile(appContext, "com.telmeno.naologger.fileprovider", saveFile);
                    }
                    // output is the extra key camera apps read for the full-size image target;
                    // request code 1 lets the activity match the result.
                    captureIntent.putExtra("output", saveUri);
                    // The capture starts only when some activity can handle the intent.
                    if (captureIntent.resolveActivity(appContext.getPackageManager()) != null) {
                        getHost().getActivity().startActivityForResult(captureIntent, 1);
                    }

                }
            }
        }
    }

    /**
     * Adds a new device at the current marker point to the store and selects it, then asks for the
     * device type when GPS is enabled and only refreshes the list otherwise.
     */
    public void createBeacon() {
        GeoPoint point = markerLayer.getCurrentPoint();
        BeaconDevice device = new BeaconDevice(null, point);
        getBeaconList().addBeacon(device);
        setSelectedBeacon(device);
        if (host.isGpsEnabled()) {
            this.view.selectDeviceType();
        } else {
            this.refreshList();
        }

    }

    /**
     * Marks the measured BSSIDs as seen at the last measurement's timestamp, or now when none is
     * available. Presence is also updated unless this is a Bluetooth platform that is recording.
     * Returns the number of distinct non-zero BSSIDs.
     */
    public int processMeasurements(ArrayList measurements) {
        Set bssids = this.collectBssids(measurements);
        int count = bssids.size();
        long[] bssidArray = new long[count];
        int index = 0;
        Iterator iterator = bssids.iterator();

        while(iterator.hasNext()) {
            long bssid = (Long)iterator.next();
            bssidArray[index] = bssid;
            ++index;
        }

        Long lastTimestamp;
        try {
            // An empty list throws here and falls back to the current time.
            lastTimestamp = ((LoggerBeaconData)measurements.get(measurements.size() - 1)).getTimestamp();
        } catch (Exception e) {
            e.printStackTrace();
            lastTimestamp = null;
        }

        long timestamp;
        if (lastTimestamp != null) {
            timestamp = lastTimestamp;
        } else {
            timestamp = System.currentTimeMillis();
        }

        this.beaconStore.markSeen(bssidArray, timestamp);
        if (!isBluetoothSupported() || !host.getRecorder().isRecording()) {
            this.beaconStore.updatePresence(bssidArray);
        }

        return count;
    }

    /**
     * DONGLE sets the handler and dongle roles and clears the beacon role; LISTENER sets only the
     * handler role; BEACON only the beacon role. A selection must exist.
     */
    public void setDeviceRole(BeaconDevice.BeaconType role) {
        deviceRole = role;
        getSelectedBeacon().setHandlerWithRole(role == BeaconDevice.BeaconType.LISTENER || role == BeaconDevice.BeaconType.DONGLE);
        getSelectedBeacon().setBeaconRole(role == BeaconDevice.BeaconType.BEACON);
        getSelectedBeacon().setDongleRole(role == BeaconDevice.BeaconType.DONGLE);
        getBeaconList().notifyChanged();
    }

    public void refreshOverlayView() {
        refreshOverlay();
    }

    // The trackable layer refreshes the result handler under these names.
    @Override
    public void update() {
        refreshOverlayView();
    }

    @Override
    public void refresh() {
        refreshUi();
    }

    /**
     * Adds to the removal set and refreshes the optional list presenter.
     */
    public void addInstalledIds(HashSet ids) {
        installedIds.addAll(ids);
        refreshOverlay();
    }

    /**
     * Marks the IDs uploaded in the store and returns true in every case.
     */
    public boolean uploadIds(long[] ids) {
        beaconStore.markUploaded(ids);
        return true;
    }

    public void selectBeacon(BeaconDevice device) {
        if (device != null) {
            markerLayer.focusOn(device);
            setSelectedBeacon(device);
        }

    }

    public boolean isRemoveMode() {
        return removeMode;
    }

    /**
     * Tells the marker layer whether to centre on the device before selecting it; null is ignored
     * by selectBeacon.
     */
    public void selectAndMark(BeaconDevice device, boolean centered) {
        markerLayer.setCentering(centered);
        selectBeacon(device);
    }

    @Override
    public void onTrackablesParsed(ArrayList locationFixes) {
        HashSet highlightedNames = new HashSet();
        LocationFix2 currentFix = host.getTrackableManager().getSelectedTrackable();
        Iterator fixIterator = locationFixes.iterator();

        while(fixIterator.hasNext()) {
            LocationFix2 locationFix = (LocationFix2)fixIterator.next();
            Iterator nameIterator = locationFix.getBeaconNames().iterator();

            while(nameIterator.hasNext()) {
                String name = (String)nameIterator.next();
                if (getBeaconList().findByName(name) != null) {
                    getBeaconList().findByName(name).setBusy(true);
                    if (currentFix == null || host.getTrackableManager().isCurrentOrQueued(locationFix)) {
                        highlightedNames.add(name);
                    }
                }
            }
        }

        // Clears old highlights, but only on visible offline devices that are not beacons; other
        // devices keep earlier highlights.
        for(BeaconDevice device : (List<BeaconDevice>) getVisibleBeacons()) {
            if (device.isOffline() && !device.isBeacon()) {
                device.setHighlighted(false);
            }
        }

        // Each name here was found in the store in the loop above.
        for(String name : (Set<String>) highlightedNames) {
            getBeaconList().findByName(name).setHighlighted(true);
        }

    }

    public void removeSelected() {
        beaconStore.removeBeacon(getSelectedBeacon());
        setSelectedBeacon(null);
    }

    /**
     * Removes the store device found for each collected ID; the ID set itself is left unchanged.
     */
    public void removeAllInstalled() {
        for (Integer i : (HashSet<Integer>) installedIds) {
            beaconStore.removeBeacon(beaconStore.findById(i));
        }

    }

    /**
     * The third parameter passes isInstall as 1 or 0; runInstall uses 1 to build a default
     * configuration. With shouldAsk the task starts only from the dialog's proceed button; the
     * dialog is not cancelable and has no negative button.
     */
    public void startInstallTask(boolean shouldAsk, final boolean isInstall) {
        if (!shouldAsk) {
            new BeaconInstallResetTask().execute(new Integer[]{unitValue, timeoutMs, isInstall ? 1 : 0});
            return;
        }

        host.getMainView().showDialogBuilder(
                new AlertDialog.Builder(host.getContext())
                        .setTitle(selectedBeacon.getActionName())
                        .setCancelable(false)
                        .setMessage("" + host.getContext().getString(StyleRes.confirmMessage))
                        .setPositiveButton(host.getContext().getString(StyleRes.proceed), new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new BeaconInstallResetTask().execute(new Integer[]{unitValue, timeoutMs, isInstall ? 1 : 0});
                            }
                        }).setIcon(ArrayRes.dialogIcon)
        );
    }

    /**
     * Clears the scanning flag before unbinding, so views stop filtering by configuration state at
     * once.
     */
    public void stopConfiguration() {
        scanning = false;
        configurator.unbindService();
    }

    /**
     * Creating the task captures the current selection, so starting it after the selection changes
     * checks the newer device.
     */
    public void startBeaconCheck() {
        new BeaconCheckTask().execute(new String[0]);
    }

    public void clearUnlocking() {
        installing = false;
    }

    /**
     * Starts the configuration task right away or after the same kind of confirmation dialog as
     * startInstallTask.
     */
    public void startConfiguration(boolean shouldAsk) {
        if (!shouldAsk) {
            new BeaconConfigurationTask().execute(new Integer[]{unitValue, timeoutMs});
            return;
        }
        Log.restricted(logTag, "[DEBUG]\tlaunchBeaconConfigurationThread");
        host.getMainView().showDialogBuilder(
                new AlertDialog.Builder(host.getContext())
                        .setTitle(selectedBeacon.getActionName())
                        .setCancelable(false)
                        .setMessage("" + host.getContext().getString(StyleRes.confirmMessage))
                        .setPositiveButton(host.getContext().getString(StyleRes.proceed), new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new BeaconConfigurationTask().execute(new Integer[]{unitValue, timeoutMs});
                            }
                        }).setIcon(ArrayRes.dialogIcon));
    }

    /**
     * Clears the selection before disabling it, since setSelectedBeacon would ignore the null
     * afterwards; markIdle enables selection again.
     */
    public void cancelSelection() {
        setSelectedBeacon(null);
        selectionAllowed = false;
    }

    /**
     * Starts the encryption task right away or after the same kind of confirmation dialog as
     * startInstallTask.
     */
    public void startEncryptionTask(boolean shouldAsk) {
        if (!shouldAsk) {
            new EncryptionTask().execute(new Integer[]{unitValue, timeoutMs});
        } else {
            host.getMainView().showDialogBuilder(
                    new AlertDialog.Builder(host.getContext())
                            .setTitle(selectedBeacon.getActionName())
                            .setCancelable(false)
                            .setMessage("" + host.getContext().getString(StyleRes.confirmMessage))
                            .setPositiveButton(host.getContext().getString(StyleRes.proceed), new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new EncryptionTask().execute(new Integer[]{unitValue, timeoutMs});
                                }
                            }).setIcon(ArrayRes.dialogIcon));
        }
    }

    /**
     * Leaves removal mode, clears the selection, tells the list presenter when present, and
     * empties the collected IDs.
     */
    public void cancelRemoval() {
        removeMode = false;
        setSelectedBeacon(null);
        if (overlay != null) {
            overlay.setRemoveMode(removeMode);
        }

        installedIds.clear();
    }

    public boolean isBeaconInRange(BeaconDevice device) {
        return overlay != null && overlay.isInRange(device);
    }

    public void stopSensing() {
        markerLayer.setSensing(false);
    }

    /**
     * Selects a device with no point and flags it new, so onDeviceAction creates it at the marker
     * point and toggleSelection drops it.
     */
    public void createNewBeacon() {
        setSelectedBeacon(new BeaconDevice(null, null));
        selectedBeacon.setNew(true );
    }

    /**
     * In offline mode only a toast is shown. Otherwise one FileCheckTask runs in a BatchRunner,
     * and its callback continues the label flow.
     */
    public void downloadUnshippedData(final String label) {
        if (SettingsHolder.getInstance().getServerConfig().isOfflineMode()) {
            ToastHelper.show(this.host.getContext(), "OFFLINE mode: Cannot get data for current label", Toast.LENGTH_LONG);
            Log.restricted(logTag, "downloadUnshippedBluespotData >> offline");
        } else {
            final FileCheckTask task = new FileCheckTask(this.getHost().getSite(), label,
                    this.getHost().getContext());
            List tasks = new ArrayList();
            tasks.add(task);
            BatchRunner runner = new BatchRunner(new BatchCallback() {
                @Override
                public void onProgress(int count) {}

                @Override
                public void onBatchComplete(int status, List results) {
                    // Status 0: the downloaded file is appended to the site's unshipped beacons
                    // file and then deleted, so isLabelUnshipped finds the label from now on.
                    if (status == 0) {
                        try {
                            String content = FileUtils.readFile(task.getLocalPath());
                            JsonHelper.appendToJsonFile(content, StoragePaths.unshippedBeaconsPath(task.getParent()));
                            FileUtils.deleteFile(task.getLocalPath());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // The label flow resumes whenever something is still selected, whatever the
                    // download status.
                    if (BluespotController.this.getSelectedBeacon() != null) {
                        BluespotController.this.onLabelSelected(label);
                    }
                }
            }, tasks, false);
            runner.run();
        }

    }

    /**
     * Only refetches missions while a scan is active.
     */
    public void pauseConfiguration() {
        if (scanning) {
            configurator.fetchMissions();
        }
    }

    /**
     * Sets the flag before binding, so views filter by configuration state as soon as the service
     * is up.
     */
    public void startScanning() {
        this.scanning = true;
        configurator.bindService();
    }

    /**
     * Returns 0 for an empty list and -1 otherwise. Each measurement is matched to a stored device
     * by BSSID, then MAC, then by the identifier inside its telemetry JSON; the match gets
     * telemetry, signal and RSSI.
     */
    public int onBleMeasurements(ArrayList measurementsList) {
        Map telemetries = new HashMap();

        Map rssis = new HashMap();

        if (measurementsList.isEmpty()) {
            return 0;
        } else {
            String ibeacon = "";
            String rssi = "";

            for(LoggerBeaconData measurement : (ArrayList<LoggerBeaconData>)measurementsList) {
                try {
                    BeaconDevice storedBeacon = beaconStore.findByBssid(measurement.getBssid());
                    if (storedBeacon != null) {
                        // Telemetry counts only when non-empty; the RSSI map is keyed by the
                        // stored device's MAC and skips devices without one.
                        if (!measurement.getTelemetry().isEmpty()) {
                            storedBeacon.setScannedMac(measurement.getMac());
                            storedBeacon.setTelemetry(measurement.getTelemetry());
                            telemetries.put(measurement.getBssid(), measurement.getTelemetry());
                        }

                        if (!storedBeacon.getMac().isEmpty()) {
                            rssis.put(storedBeacon.getMac(), measurement.getRssi());
                        }

                    } else {
                        storedBeacon = beaconStore.findByMac(measurement.getMac());
                        if (storedBeacon != null) {
                            if (!measurement.getTelemetry().isEmpty()) {
                                storedBeacon.setTelemetry(measurement.getTelemetry());
                                telemetries.put(measurement.getBssid(), measurement.getTelemetry());
                            }

                            rssis.put(storedBeacon.getMac(), measurement.getRssi());
                        } else if (!measurement.getTelemetry().isEmpty()) {
                            // Unmatched telemetry is parsed as JSON; an identifier known to the
                            // store links it to that device, keyed by the device's babid.
                            JSONObject json = new JSONObject(measurement.getTelemetry());
                            if (json.has("identifier") && beaconStore.findByIdentifier(json.getString("identifier"), 1) != null) {
                                storedBeacon = beaconStore.findByIdentifier(json.getString("identifier"), 1);
                                storedBeacon.setTelemetry(measurement.getTelemetry());
                                storedBeacon.setScannedMac(measurement.getMac());
                                telemetries.put(storedBeacon.getBabid(), measurement.getTelemetry());
                                rssis.put(storedBeacon.getMac(), measurement.getRssi());
                            }
                        }

                    }
                    if (storedBeacon != null) {
                        storedBeacon.setSignal(measurement.getRssi());
                    }

                    // The selected assigned beacon is recognised by MACs equal from the second
                    // character on, so 02:AA:... and 06:AA:... match, or by BSSID equal to its
                    // babid.
                    if (selectedBeacon != null && selectedBeacon.isAssigned() && selectedBeacon.isBeacon()
                            && (!measurement.getMac().isEmpty() && !selectedBeacon.getMac().isEmpty() && selectedBeacon.getMac().substring(1).equals(measurement.getMac().substring(1))
                            || measurement.getBssid() == selectedBeacon.getBabid().longValue())) {
                        ibeacon = measurement.getIbeacon();
                        rssi = String.valueOf(measurement.getRssi());
                    }
                } catch (JSONException e) {
                    Log.restricted(this.logTag, "onBleMeasurement >> error for: " + measurement.getTelemetry());
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.restricted(this.logTag, "onBleMeasurement >> error: " + e.getMessage());
                    e.printStackTrace();
                }
            }

            if (selectedBeacon != null && selectedBeacon.isBeacon()) {
                host.getMainView().updateBeaconInfo(telemetries, ibeacon, rssi);
            }

            if (!telemetries.isEmpty()) {
                beaconStore.setTelemetryUpdated(true);
            }

            if (markerLayer.isEnabled()) {
                // While busy, progress is counted as total minus excluded against installed;
                // otherwise as pending against total.
                if (isBusy()) {
                    view.setProgress(beaconStore.countTotal() - beaconStore.countExcluded(), beaconStore.countInstalled());
                } else {
                    view.setProgress(beaconStore.countPending(), beaconStore.countTotal());
                }
            }

            mapView.refresh();
            return -1;
        }
    }

    public void markBusy() {
        installing = true;
    }

    /**
     * Restores a pending replacement, or else clears the selection's identity unless its action
     * keeps it. Then the editor closes and the device is saved without busy or seen flags.
     */
    public void onActionCanceled() {
        Log.restricted(logTag, "onBluespotActionCanceled >> replacedLabel: "
                + replacedLabel + ", currentActionName(): " + (selectedBeacon != null ? selectedBeacon.getActionName() : null));

        if (replacedLabel != null) {
            restoreReplacedInfos();
        } else if (selectedBeacon != null) {
            // Reset, Replace battery, Synchronize Adv ID, Remove and Add photo keep the device's
            // identity; any other action name wipes it. A selection with a null action name is not
            // allowed here.
            if(!selectedBeacon.getActionName().equals("Reset") && !selectedBeacon.getActionName().equals("Replace battery")
                    && !selectedBeacon.getActionName().equals("Synchronize Adv ID") &&
                    !selectedBeacon.getActionName().equals("Remove") && !selectedBeacon.getActionName().equals("Add photo")) {
                selectedBeacon.setLabel("");
                selectedBeacon.setBeaconId(null );
                selectedBeacon.setBabid(null);
                selectedBeacon.setAdvertisedName("");
                selectedBeacon.setMac("");
                selectedBeacon.setStatus(null );
                selectedBeacon.setTelemetry("");
            }
        }

        this.refreshAfterAction();
        // Saved after the identity reset above, so a cancelled install persists as unlabelled.
        if (selectedBeacon != null) {
            selectedBeacon.setBusy(false);
            selectedBeacon.setSeen(false);
            selectedBeacon.save();
            selectedBeacon.clearFlags();
        }

        this.refreshList();
    }

    public void markIdle() {
        selectionAllowed = true;
    }

    public void showBeaconInfo() {
        if (getSelectedBeacon() != null) {
            view.showLabelInfo(getSelectedBeacon().getLabel());
        }
    }

    public void enableSensing() {
        markerLayer.setSensing(true);
    }

    /**
     * Three paths: a beacon without a valid numeric ID on a track-enabled site is refused with a
     * sync dialog; a non-beacon is installed at once; a beacon goes to encryption, configuration,
     * the seen check, or the install task.
     */
    public void installSelected(boolean asDialog) {
        // A numeric ID below 0 here means the deployment plan must be synced before the install.
        if (SiteHolder.getInstance().getCurrentSite().isNaoTrackEnabled()
            && selectedBeacon.isBeacon() && selectedBeacon.getNumericId() < 0
        ) {
            host.getMainView().showDialogBuilder(
                    new AlertDialog.Builder(host.getContext())
                            .setIcon(android.R.drawable.ic_menu_info_details)
                            .setTitle("Install issue")
                            .setMessage("You need to synchronize deployment plan in order to install current device.")
                            .setPositiveButton(StyleRes.synchronize, (DialogInterface dialog, int which) -> onConfirmDialog(dialog, which))
                            .setNegativeButton(StyleRes.cancel, (dialog, which) -> onCancelDialog(dialog, which))
            );
            // Cancels right away; the dialog only offers a site sync.
            onActionCanceled();
        } else if (!selectedBeacon.isBeacon()) {
            view.hideDetails();
            selectedBeacon.setInstalled(true);
            selectedBeacon.clearFlags();
            selectedBeacon.setLastModified(System.currentTimeMillis());
            this.refreshList();
            view.setBeaconName( "Ble listener has been installed");
        } else {
            // true registers and saves here; installUnshippedBeacon has already done that and
            // passes false.
            if (asDialog) {
                beaconStore.registerBeacon(selectedBeacon);
                beaconStore.saveBeacon(selectedBeacon);
            }

            Log.restricted(logTag, "onBluespotInstallation: H4 ? " + selectedBeacon.isH4());
            // Non-H4, non-fixed beacons: site credentials mean encryption, a connected device
            // outside a replacement means configuration, anything else a plain seen check. H4 or
            // fixed devices go to the install task.
            if (!selectedBeacon.isH4() && !selectedBeacon.isFixed()) {
                if (host.getSite().getTech().getCredentials() != null) {
                    startEncryptionTask(true);
                } else if (selectedBeacon.isConnected() && !selectedBeacon.getActionName().equals("Replace")) {
                    startConfiguration(true);
                } else {
                    startBeaconCheck();
                }
            } else {
                startInstallTask(true,false);
            }
        }

    }

    public void setMapLayer(boolean enabled, boolean redraw) {
        markerLayer.setLayers(enabled, redraw);
    }

    public void showSelectedInfo() {
        if (isRemoveMode()) {
            view.showRemovalInfo();
        } else if (selectedBeacon != null) {
            view.showInfo(selectedBeacon.getNumericId());
        } else {
            view.setBeaconName("Select a beacon to view its infos");
        }

    }

    /**
     * Handles the selection of an action to be performed on a beacon.
     *
     * @param action The action to perform.
     */
    public void onActionSelected(NamedHandler action) {
        if (removeMode) { // In removal mode, only the remove action is handled
            String actionName = action.getName();
            switch (actionName) {
                case "Remove":
                    refreshInstalledCount();
            }
        }
    }

    /**
     * Moves the selection to the current marker point, ends relocating, marks it installed,
     * reselects it to redraw the panel and resumes alerts.
     */
    protected void replaceSelected() {
        GeoPoint point = markerLayer.getCurrentPoint();
        selectedBeacon.setPoint(point);
        selectedBeacon.setRelocating(false);
        selectedBeacon.setInstalled(true);
        setSelectedBeacon(selectedBeacon);
        this.refreshList();
        this.host.getAlertManager().setRunning(true);
    }

    static {
        // Kept as boxed Integers so contains in isH4Mac matches the autoboxed parse result by
        // value.
        Integer[] prefixes = {1920, 8940303, 2903, 551895, 803604, 1356887, 5255775, 5803649, 6029938, 6333475, 6818530, 8407888, 8662548, 8679719, 8715559, 9502111, 11854841, 12333996, 13403884, 13421772, 15473597, 4663, 4683, 4817, 4818, 6019, 6115, 6116, 6117, 6118, 6119, 6120, 6121, 6122, 6123, 6124, 6191, 6192, 6193, 6194, 6195, 6196, 6838, 8634, 8869, 9172, 9402, 13823, 33273, 293303, 303894, 320593, 323075, 793687, 811471, 831101, 832183, 846976, 1050668, 1060527, 1101481, 1327868, 1574125, 1590550, 1598180, 1610711, 1852819, 1882764, 1892178, 1893068, 2134344, 2147215, 2149689, 2388361, 2389541, 2391373, 2400137, 2682010, 2911101, 2927411, 3163409, 3203715, 3408862, 3413173, 3413267, 3418865, 3453431, 3672892, 3703255, 3723881, 3943863, 3964337, 3973896, 4196000, 4206193, 4218818, 4233294, 4242738, 4505948, 4516568, 4747294, 4990104, 4997075, 5256075, 5263785, 5264995, 5268867, 5272100, 5278897, 5304650, 5523990, 5532686, 5537229, 5798498, 5805016, 6041918, 6056754, 6092833, 6317061, 6322033, 6330470, 6338273, 6566875, 6580558, 6585300, 6593678, 6606809, 6833993, 6856217, 6867211, 7109048, 7127924, 7138539, 7374529, 7387472, 7398766, 7405430, 7656069, 7657194, 7658218, 7659906, 7865459, 7906564, 7914981, 7920431, 7921380, 8126730, 8140902, 8152733, 8163044, 8187001, 8401116, 8417200, 8451509, 8683072, 8707360, 8710936, 8925972, 8929098, 8932074, 8962645, 9210755, 9460143, 9465957, 9476727, 9492459, 9495042, 9734228, 9757549, 9963309, 9984325, 9985453, 9993203, 9995491, 10231128, 10544888, 10548989, 10749673, 10761457, 10802552, 10803762, 11014279, 11017066, 11035634, 11068097, 11069309, 11280143, 11566609, 11571490, 11579667, 11580488, 11589068, 11800699, 11817641, 11835724, 11844732, 11857620, 12091471, 12124158, 12324261, 12347945, 12641314, 12870883, 12893828, 12905914, 12907282, 13123225, 13148208, 13164420, 13171993, 13382449, 13400235, 13405411, 13632491, 13633424, 13643435, 13645665, 13646194, 13655992, 13667509, 13678018, 13696848, 13907513, 13931681, 13956371, 14177338, 14184781, 14193967, 14199179, 14212605, 14705204, 14712298, 14731165, 14735290, 14738895, 14947830, 14999826, 15264529, 15470887, 15475896, 15746522, 15775185, 15779711, 15792370, 16015019, 16015479, 16024652, 16037982, 16048414, 16055346, 16265218, 16266033, 16266907, 16288350, 16518987, 16532931, 16542023};
        h4Ids = Arrays.asList(prefixes);
        infraDefaultActions = new ArrayList(Arrays.asList("Infra. Check", "Infra. Install"));
    }

    /**
     * Reports itself never ready and does nothing when handled; its name Remove is what
     * onActionSelected compares.
     */
    private static class RemoveAction extends NamedHandler {
        public RemoveAction() {
            super("Remove");
        }

        @Override
        public boolean isReady() {
            return false;
        }

        @Override
        public void handle(BluespotController controller) {}
    }

    /**
     * Same as RemoveAction under the name Reset.
     */
    private static class ResetAction extends NamedHandler {
        public ResetAction() {
            super("Reset");
        }

        @Override
        public boolean isReady() {
            return false;
        }

        @Override
        public void handle(BluespotController controller) {}
    }

    /**
     * Waits up to 15 s, polling once a second, for the device captured when the task was created
     * to be seen, then installs it on the UI thread or shows a failure.
     */
    private class BeaconCheckTask extends AsyncTask {
        final BeaconDevice device = getSelectedBeacon();

        protected String checkBeacon(String... params) {
            long startTime = System.currentTimeMillis();
            device.setBusy(device.isFixed());

            while(startTime + 15000L > System.currentTimeMillis() && !device.isSeen()) {
                try {
                    // An interrupt is logged and the loop keeps waiting until seen or timed out.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    Log.alwaysError(BluespotController.this.logTag, "Error in thread waiting for beacon checking.");
                }
            }
            return "";
        }

        protected void onCheckDone(String result) {
            if (device.isSeen()) {
                BluespotController.this.refreshAfterAction();
                BluespotController.this.onDeviceInstalled(device);
            } else {
                view.dismissPanel();
                view.showFailure("");
            }

        }

        @Override
        protected void onPreExecute() {
            view.showProgress("Checking beacon", "");
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return checkBeacon((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onCheckDone((String) o);
        }
    }

    /**
     * Writes the site's encrypted configuration to the selected device, waits for the result, then
     * hands over to the seen check.
     */
    private class EncryptionTask extends AsyncTask {
        private boolean failed;

        @Override
        protected Object doInBackground(Object[] input) {
            return configureBeacon((Integer[]) input);
        }

        private EncryptionTask() {
            failed = false;
        }

        /**
         * Reads the selection when the background work starts, not when the task was created.
         */
        protected BeaconDevice configureBeacon(Integer... params) {
            final BeaconDevice device = getSelectedBeacon();
            device.setBusy(false);
            device.setSeen(false);
            failed = false;
            configurator.startBeaconSync(device.getFotaBeacon(), device.getEncryptedConfig
                    (host.getSite().getTech().getCredentials()), false, params[0], params[1], new MelteRaController.BeaconStateCallback() {
                @Override
                public void onProcessed(int step) {
                    Log.alwaysWarn(logTag, "EncryptionTask >> onBeaconConfigured");
                    EncryptionTask.this.publishProgress(new String[]{"Configuration successfull !"});
                    device.setSeen(true);
                    device.setFinished(true);
                }

                @Override
                public void onSeen(int step) {
                }

                @Override
                public void onConnected(int step) {
                    Log.alwaysWarn(logTag, "EncryptionTask >> connected");
                    EncryptionTask.this.publishProgress(new String[]{"Connected please wait"});
                }

                @Override
                public void onRetry(int step, int attempt) {
                    EncryptionTask.this.publishProgress(new String[]{host.getContext().getString(StyleRes.retrying) + "\n#" + attempt});
                }

                @Override
                public void onFailed(int step) {
                    Log.alwaysWarn(logTag, "EncryptionTask >> onSynchroFailed");
                    EncryptionTask.this.publishProgress(new String[]{"Configuration failed"});
                    failed = true;
                }
            });
            long startTime = System.currentTimeMillis();
            // Waits up to timeoutMs + 5000 = 40000 ms in 200 ms steps until the device reports
            // configured or onFailed fires.
            while(startTime + (long) (timeoutMs + 5000) > System.currentTimeMillis() && !device.isConfigured() && !failed) {
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    Log.alwaysError(BluespotController.this.logTag, "Error in thread waiting for beacon configurtation.");
                }
            }

            // The mission stops whatever the outcome, before the result is checked.
            configurator.stopMission();
            host.updateView();
            if (device.isConfigured()) {
                long duration = System.currentTimeMillis() - startTime;
                Log.restricted(BluespotController.class.getSimpleName(), "beacon configured in " + duration);

                long seenStart = System.currentTimeMillis();
                // After a successful configuration, waits up to another 15 s for the device to be
                // seen.
                while (seenStart + 15000L > System.currentTimeMillis() && !device.isSeen()) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        Log.alwaysError(BluespotController.this.logTag, "Error in thread configuring task.");
                    }
                }
            }

            return device;
        }

        /**
         * Success chains into startBeaconCheck, which ends in onDeviceInstalled once the device is
         * seen; the sync session is cleared in both cases.
         */
        protected void onConfigDone(final BeaconDevice device) {
            view.dismissPanel();
            Log.alwaysWarn(logTag, "EncryptionTask >> onPostExecute");
            if (device.isConfigured()) {
                view.setBeaconName("Beacon configured.");
                startBeaconCheck();
            } else {
                view.setBeaconName("Beacon configuration failed !");
                view.showFailure(device.getLabel());
            }
            configurator.clearSyncSession();
        }

        /**
         * Shows only the first message of each progress update.
         */
        protected void publishStatus(String... messages) {
            view.setProgressMessage(messages[0]);
        }

        @Override
        protected void onPreExecute() {
            // Stops the host sensors before the session starts.
            host.stopNaoSensors();
            view.startProgress("Encrypt");
        }

        @Override
        protected void onPostExecute(Object o) {
            onConfigDone((BeaconDevice) o);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            publishStatus((String[]) values);
        }
    }

    /**
     * Same polling as EncryptionTask, but it sends the device's default configuration, passes the
     * H4 flag, and marks the device installed on success.
     */
    private class BeaconConfigurationTask extends AsyncTask {
        private boolean failed;

        @Override
        protected Object doInBackground(Object[] input) {
            return configureBeacon((Integer[]) input);
        }

        private BeaconConfigurationTask() {
            failed = false;
        }

        protected BeaconDevice configureBeacon(Integer... params) {
            final BeaconDevice device = getSelectedBeacon();
            device.setBusy(false);
            BeaconConfiguration configuration = device.getDefaultConfiguration();
            Log.restricted(logTag, "[DEBUG]\tBeaconConfigurationTask >> " + device.getFotaBeacon());
            configurator.startBeaconSync(device.toBeacon(device.isH4()), configuration, device.isH4(), params[0],
                params[1], new MelteRaController.BeaconStateCallback() {
                @Override
                public void onProcessed(int step) {
                    BeaconConfigurationTask.this.publishProgress(new String[]{"Configuration successfull !"});
                    device.markInstalled();
                    device.setSeen(true);
                }

                @Override
                public void onSeen(int step) {
                }

                @Override
                public void onConnected(int step) {
                    BeaconConfigurationTask.this.publishProgress(new String[]{"Connected please wait"});
                }

                @Override
                public void onRetry(int step, int attempt) {
                    BeaconConfigurationTask.this.publishProgress(new String[]
                            {host.getContext().getString(StyleRes.retrying) + "\n#" + attempt});
                }

                @Override
                public void onFailed(int step) {
                    BeaconConfigurationTask.this.publishProgress(new String[]{"Configuration failed"});
                    failed = true;
                }
            });
            long counter = System.currentTimeMillis();

            while(counter + (long) (timeoutMs + 5000) > System.currentTimeMillis() && !device.isConfigured() && !failed) {
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    Log.alwaysError(logTag, "Error in thread waiting for beacon configurtation.");
                }
            }

            configurator.stopMission();
            host.updateView();
            if (device.isConfigured()) {
                long duration = System.currentTimeMillis() - counter;
                Log.restricted(BluespotController.class.getSimpleName(), "beacon configured in " + duration);

                long seenStart = System.currentTimeMillis();
                while (seenStart + 15000L > System.currentTimeMillis() && !device.isSeen()) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        Log.alwaysError(BluespotController.this.logTag, "Error in thread configuring task.");
                    }
                }
            }

            return device;
        }

        protected void onConfigDone(BeaconDevice device) {
            view.dismissPanel();
            // Failure only when the device is neither configured nor seen; either flag alone
            // counts as success and leads to the seen check.
            if (!device.isConfigured() && !device.isSeen()) {
                view.setBeaconName("Beacon configuration failed !");
                view.showFailure(device.getLabel());
            } else {
                view.setBeaconName("Beacon configured.");
                startBeaconCheck();
            }
            configurator.clearSyncSession();
        }

        protected void publishStatus(String... messages) {
            view.setProgressMessage(messages[0]);
        }

        @Override
        protected void onPreExecute() {
            Log.alwaysWarn(logTag, "BeaconConfigurationTask >> ..");
            host.stopNaoSensors();
            view.startProgress("Synchronize Adv ID");
        }

        @Override
        protected void onPostExecute(Object o) {
            onConfigDone((BeaconDevice) o);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            publishStatus((String[]) values);
        }
    }

    /**
     * Install or reset of the device captured at creation. The flags record why it stopped early:
     * no configuration leaves attempted false, an empty MAC sets noMac, an unbound service clears
     * canProceed.
     */
    private class BeaconInstallResetTask extends AsyncTask {
        private boolean failed;
        private boolean deviceSeen;
        private boolean attempted;
        private boolean noMac;
        private boolean canProceed;
        final BeaconDevice device = getSelectedBeacon();

        private BeaconInstallResetTask() {
            this.failed = false;
            this.deviceSeen = false;
            this.attempted = false;
            this.noMac = false;
            this.canProceed = true;
        }

        @Override
        protected Object doInBackground(Object[] input) {
            return runInstall((Integer[]) input);
        }

        protected BeaconDevice runInstall(final Integer... params) {
            device.setBusy(false);
            device.setFinished(false);
            Beacon beacon;

            // An already configured device skips the session and only waits to be seen.
            if (!device.isConfigured()) {
                host.stopNaoSensors();
                BeaconConfiguration configuration;

                // Configuration order: install flag 1 builds a default one; otherwise fixed
                // devices use their active one, Replace battery its battery one, then the site
                // credentials, then a plain one for encrypted sites, else a default one.
                if (params[2] == 1) {
                    configuration = device.buildConfiguration(null);
                } else {
                    if (device.isFixed()) {
                        configuration = device.getActiveConfiguration();
                    } else if (device.getActionName().equals("Replace battery")) {
                        configuration = device.getBatteryConfiguration();
                    } else if (host.getSite().getTech().getCredentials() != null) {
                        configuration = device.buildConfiguration(host.getSite().getTech().getCredentials());
                    } else {
                        if (host.getSite().getTech().isEncrypted()) {
                            configuration = device.getPlainConfiguration();
                        } else {
                            configuration = device.buildConfiguration(null);
                        }
                    }
                }

                Log.restricted(this.getClass().getSimpleName(), "[INSTALL] BeaconInstallResetMissionTask >> configuration: " + configuration);

                // A missing configuration returns with attempted still false, which becomes the
                // configuration missing message.
                if (configuration == null) {
                    return device;
                }

                attempted = true;
                failed = false;
                beacon = device.toBeacon(Boolean.TRUE);
                if (beacon.getMacAddress().isEmpty()) {
                    noMac = true;
                    return device;
                }

                // The service must already be bound, for example by startScanning; otherwise
                // nothing is sent.
                if (!configurator.isBound()) {
                    canProceed = false;
                    return device;
                }

                configurator.startBeaconSync(beacon, configuration, false, params[0], params[1], new MelteRaController.BeaconStateCallback() {
                    @Override
                    public void onProcessed(int step) {
                        BeaconInstallResetTask.this.publishProgress(new String[]{"Configuration successfull !"});
                        device.setSeen(true);
                        // On success the install flag or site credentials mark the device ready.
                        // Encrypted sites without credentials first get an advertising ID from the
                        // long prefix, slot and numeric ID and are marked installed.
                        if (params[2] == 1) {
                            device.markReady();
                        } else {
                            if (host.getSite().getTech().getCredentials() != null) {
                                device.markReady();
                                device.setFinished(true);
                            } else if (host.getSite().getTech().isEncrypted()) {
                                device.assignBeaconId(new BeaconId(BeaconId.getLongPrefix(), device.getSlot().intValue(), device.getNumericId()));
                                device.markInstalled();
                            } else {
                                // Unencrypted sites: connected devices are marked installed; an
                                // Install action is marked ready; other actions change only the
                                // seen flag.
                                if (device.isConnected()) {
                                    device.markInstalled();
                                } else if (device.getActionName().equals("Install")) {
                                    device.markReady();
                                }
                            }
                        }

                    }

                    @Override
                    public void onSeen(int step) {
                        deviceSeen = true;
                    }

                    @Override
                    public void onConnected(int step) {
                        deviceSeen = true;
                        BeaconInstallResetTask.this.publishProgress(new String[]{"Connected please wait"});
                    }

                    @Override
                    public void onRetry(int step, int attempt) {
                        BeaconInstallResetTask.this.publishProgress(new String[]{host.getContext().getString(StyleRes.retrying) + "\n#" + attempt});
                    }

                    @Override
                    public void onFailed(int step) {
                        BeaconInstallResetTask.this.publishProgress(new String[]{"Configuration failed"});
                        failed = true;
                    }
                });
                long startTime = System.currentTimeMillis();
                while(startTime + (long) (timeoutMs + 5000) > System.currentTimeMillis() && !device.isConfigured() && !failed) {
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                        Log.alwaysError(BluespotController.this.logTag, "Error in thread waiting for beacon configurtation.");
                    }
                }

                configurator.stopMission();
                host.updateView();
                getHost().stopNaoSensors();
            }

            if (device.isConfigured()) {
                attempted = true;
                Log.restricted(BluespotController.class.getSimpleName(), "beacon configured");
                device.setTelemetry("");

                long startTime = System.currentTimeMillis();
                // Remote devices get 15000 ms, others 1000 ms, polled every 200 ms, for seen
                // devices to be reported.
                while ((device.isRemote() ? 15000 : 1000) + startTime > System.currentTimeMillis() && device.getSeenDevices().isEmpty()) {
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                        Log.alwaysError(BluespotController.this.logTag, "Error in thread configuring task.");
                    }
                }
            }

            return device;
        }

        protected void onInstallDone(BeaconDevice result) {
            view.dismissPanel();
            configurator.clearSyncSession();
            // Early stops show one dialog and cancel the action; an unavailable service takes
            // priority over a missing MAC, and that over a missing configuration.
            if (!attempted || noMac || !canProceed) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(host.getContext());
                alertBuilder.setTitle(getSelectedBeacon().getActionName());
                String errorMsg;
                if (!canProceed) {
                    errorMsg = host.getContext().getString(StyleRes.serviceUnavailable);
                } else if (noMac) {
                    errorMsg = host.getContext().getString(StyleRes.macMissing);
                } else {
                    errorMsg = host.getContext().getString(StyleRes.configurationMissing);
                }

                alertBuilder.setMessage(errorMsg);
                alertBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                view.showAlert(alertBuilder);
                onActionCanceled();
                return;
            }

            // Remote devices reported seen and configured lead to a replacement request, a site
            // mismatch notice, or the seen check.
            if (device.isRemote()) {
                if (!result.getSeenDevices().isEmpty() && result.isConfigured()) {
                    if (!device.isReplacedOnSite()) {
                        view.showReplaceRequest(result.getLabel(), result.getRemoteFlag());
                    } else if (result.getSiteId() != host.getSite().getTech().getSiteId()) {
                        view.showSiteMismatch(result.getLabel(), result.getSiteId(), host.getSite().getTech().getSiteId());
                    } else {
                        startBeaconCheck();
                    }

                    return;
                }
            } else if (deviceSeen && result.isConfigured()) {
                onDeviceInstalled(result);
                return;
            }

            Log.restricted(this.getClass().getSimpleName(),
                    "[INSTALL] BeaconInstallResetMissionTask >> deviceSeen(" + deviceSeen + "), configured("
                            + result.isConfigured() + "), bspot(" + BeaconDevice.BeaconType.typeOf(result) + ")");
            // Any other outcome ends in the not-seen failure panel.
            view.setBeaconName("Beacon not seen after reset!");
            view.showFailure(result.getLabel());
        }

        protected void publishStatus(String... messages) {
            view.setProgressMessage(messages[0]);
        }

        @Override
        protected void onPreExecute() {
            // The progress panel is titled with the device's action name.
            view.startProgress(device.getActionName());
            host.updateView();
        }

        @Override
        protected void onPostExecute(Object o) {
            onInstallDone((BeaconDevice) o);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            publishStatus((String[]) values);
        }
    }
}
