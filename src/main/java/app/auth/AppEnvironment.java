/*
 * Computes the work modes offered for the open site and keeps the one chosen, in one shared
 * instance. getModes builds its list again on every call from the scanned configuration, the
 * current site and the developer setting, so a mode can stop being offered after it was chosen.
 * The many predicates all compare against getMode(), which falls back to the first offered mode
 * while none is chosen. initialize clears both the chosen mode and the listeners, so listeners
 * must be added again after it; resolveMode is the only place that sets the mode and notifies
 * them.
 */
package app.auth;

import android.bluetooth.BluetoothAdapter;

import com.telmeno.naologger.views.FilterSettings;

import app.beacon.LogFile;
import app.beacon.SdkConfig;
import app.json.SettingsStore;
import app.maps.Survey;
import app.meltera.SettingsHolder;
import app.meltera.SiteHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The work modes of the open site and the current one. The modes come from the scanned QR
 * configuration when there is one, otherwise from the actions the site allows. resolveMode makes a
 * mode current and tells the registered listeners.
 */
public class AppEnvironment {

    /**
     * Mode names are compared as exact strings, so the tags of a scanned configuration must spell
     * them exactly for the predicates below to match.
     */
    public static final String CALIBRATION = "Calibration";
    public static final String DEMO = "Demo";
    public static final String EVALUATION = "Evaluation";
    public static final String GRAPH_EDIT = "Graph Edit";
    public static final String INFRA_INSTALL = "Infra. Install";
    public static final String INFRA_CHECK = "Infra. Check";
    public static final String BEACON_EMULATION = "Beacon Emulation";
    public static final String BEACON_CONF = "Beacon Conf.";
    public static final String TRACKING = "Tracking";
    public static final String QUALITY_CONTROL = "Quality Control";
    public static final String TAG_ACTIVATION = "Tag activation";

    /**
     * Told of every mode that becomes current.
     */
    public interface ModeListener {
        void onModeChanged(String mode);
    }

    private static final AppEnvironment instance = new AppEnvironment();

    private final List<ModeListener> listeners = new ArrayList<>();
    /**
     * Null means no mode chosen since initialize; getMode then answers the default mode.
     */
    private String mode = null;

    public static AppEnvironment getInstance() {
        return instance;
    }

    /**
     * Starts a new site session: no current mode yet and no listeners.
     */
    public void initialize() {
        mode = null;
        listeners.clear();
    }

    public void addListener(ModeListener listener) {
        listeners.add(listener);
    }

    public List getModes() {
        List<String> modes = new ArrayList<>();
        // A non-empty scanned tag list replaces the site-derived modes entirely, so Calibration or
        // Beacon Emulation are offered only if the list names them.
        if (AppConfigHolder.current != null && AppConfigHolder.current.getTags() != null
                && !AppConfigHolder.current.getTags().isEmpty()) {
            modes.addAll(AppConfigHolder.current.getTags());
            return modes;
        }
        // Added first, so without a scanned tag list the default mode, which is index 0, is always
        // Calibration.
        modes.add(CALIBRATION);
        SdkConfig site = SiteHolder.getInstance().getCurrentSite();
        if (site != null) {
            if (site.hasTech(SdkConfig.demonstrateTech)) modes.add(DEMO);
            if (site.hasTech(SdkConfig.evaluateTech)) modes.add(EVALUATION);
            if (site.hasTech(SdkConfig.modifyGraphTech)) modes.add(GRAPH_EDIT);
            // The two infrastructure modes are always offered together, when the site is ready or
            // uses Wi-Fi and BLE.
            if (site.isReady() || site.isWifiAndBleTech()) {
                modes.add(INFRA_INSTALL);
                modes.add(INFRA_CHECK);
            }
            if (site.isFotaEnabled()) modes.add(BEACON_CONF);
            if (site.isAssetTrackingEnabled()) modes.add(TRACKING);
        }
        // Depends only on the developer setting, so it is offered even when no site is open.
        if (SettingsStore.getInstance().getBoolean2("[logger]developer_mode")) modes.add(BEACON_EMULATION);
        return modes;
    }

    public Collection<String> getFeatures() {
        return getModes();
    }

    public String getDefaultMode() {
        List modes = getModes();
        // getModes as shown never returns an empty list; with a scanned tag list the default is
        // its first tag, e.g. [Tracking, Demo] gives Tracking.
        return modes.isEmpty() ? CALIBRATION : (String) modes.get(0);
    }

    /**
     * The mode a site without positioning database falls back to.
     */
    public String getLocalMode(Survey site) {
        // Calibration whenever it is offered, otherwise the first offered mode.
        return getModes().contains(CALIBRATION) ? CALIBRATION : getDefaultMode();
    }

    /**
     * Makes the named mode current (the default one for an unknown name) and tells the listeners.
     */
    public String resolveMode(String name) {
        // An unknown or no longer offered name falls back to the default, e.g. Demo on a site
        // without the demonstrate tech becomes Calibration, and the listeners and the caller get
        // Calibration.
        mode = getModes().contains(name) ? name : getDefaultMode();
        // Iterates over a copy, so a listener may register further listeners while being notified
        // without a ConcurrentModificationException.
        for (ModeListener listener : new ArrayList<>(listeners)) {
            listener.onModeChanged(mode);
        }
        return mode;
    }

    public String getMode() {
        // Before any resolveMode call, every predicate below answers for the default mode.
        return mode == null ? getDefaultMode() : mode;
    }

    public String getCurrentMode() {
        return getMode();
    }

    public String getCurrentName() {
        return getMode();
    }

    public String getModeName() {
        return getMode();
    }

    public String getEnvironment() {
        return getMode();
    }

    /**
     * The type of the measurement logs recorded in the current mode.
     */
    public String getLogType() {
        // Modes without a case here, such as Calibration, Graph Edit or Tracking, record
        // constitutive logs.
        switch (getMode()) {
            case EVALUATION:
                return LogFile.TYPE_EVALUATION;
            case DEMO:
                return LogFile.TYPE_DEMO;
            case INFRA_INSTALL:
            case INFRA_CHECK:
                return LogFile.TYPE_INSTALL;
            default:
                return LogFile.TYPE_CONSTITUTIVE;
        }
    }

    /**
     * The name is always one of the constants, so equals is never called on null.
     */
    private boolean is(String name) {
        return name.equals(getMode());
    }

    public boolean isQualityControlEnabled() {
        // Checks the offered modes, not the current one; getModes never adds these two from the
        // site, so only a scanned tag list can make this true.
        List modes = getModes();
        return modes.contains(QUALITY_CONTROL) || modes.contains(TAG_ACTIVATION);
    }

    public boolean isQcEnabled() {
        return isQualityControlEnabled();
    }

    public boolean isTagBoxesEnabled() {
        return isQualityControlEnabled();
    }

    public boolean isQualityControlMode() {
        return is(QUALITY_CONTROL);
    }

    public boolean isValidationMode() {
        return is(QUALITY_CONTROL);
    }

    public boolean isInventoryMode() {
        return is(TAG_ACTIVATION);
    }

    public boolean isTesterMode() {
        return is(EVALUATION);
    }

    public boolean isLoggingMode() {
        // Calibration and Evaluation use the normal logger while Infra. Check logs BLE instead;
        // isLoggingEnabled covers all three.
        return is(CALIBRATION) || is(EVALUATION);
    }

    public boolean isBleLoggingMode() {
        return is(INFRA_CHECK);
    }

    public boolean isLoggingEnabled() {
        return isLoggingMode() || isBleLoggingMode();
    }

    public boolean isLoggingOptional() {
        return is(DEMO);
    }

    public boolean isLoggingModeAllowed() {
        return isLoggingOptional();
    }

    public boolean allowsExitWhileLogging() {
        return is(DEMO) || is(TRACKING);
    }

    public boolean hasSavedData() {
        return false;
    }

    public boolean isGraphEditMode() {
        return is(GRAPH_EDIT);
    }

    public boolean isTrackingMode() {
        return is(TRACKING);
    }

    public boolean isScanEnabled() {
        return is(TRACKING);
    }

    public boolean isEmulationEnabled() {
        return is(BEACON_EMULATION);
    }

    public boolean isMelteRaEnabled() {
        return is(BEACON_CONF);
    }

    public boolean isRawMode() {
        return is(BEACON_CONF);
    }

    public boolean isFilterlessMode() {
        return is(INFRA_INSTALL) || is(INFRA_CHECK);
    }

    public boolean isLabelsEnabled() {
        // Labels show in both infrastructure modes, and in any mode once a scanned list offers
        // quality control or tag activation.
        return is(INFRA_INSTALL) || is(INFRA_CHECK) || isTagBoxesEnabled();
    }

    public boolean isAddDeviceMode() {
        return is(INFRA_INSTALL);
    }

    public boolean isAuthorized() {
        // Admins are authorized in any mode, not only in Infra. Install.
        return is(INFRA_INSTALL) || isAdminRole();
    }

    /**
     * The beacon-box modes, where ScanController's run handles the devices and QCCaptureView's
     * label lists come back under request code 2.
     */
    public boolean isMultiDeviceMode() {
        return is(TAG_ACTIVATION) || is(QUALITY_CONTROL);
    }

    public boolean isAdminRole() {
        // False when no server configuration is held.
        return SettingsHolder.getInstance().getServerConfig() != null
                && SettingsHolder.getInstance().getServerConfig().isAdmin();
    }

    public boolean isExpertRole() {
        return isAdminRole();
    }

    public boolean isSupportRole() {
        // True whenever a scanned configuration is in use, whatever it contains.
        return AppConfigHolder.current != null;
    }

    /**
     * Quality control proper (validation by BLE), as opposed to tag activation.
     */
    public boolean isAdvancedMode() {
        return isValidationMode();
    }

    /**
     * Tag activation configures the box's beacons over the air; quality control only checks them.
     */
    public boolean isFotaEnabled() {
        SdkConfig site = SiteHolder.getInstance().getCurrentSite();
        // Needs both the Tag activation mode and a site with FOTA, e.g. Tag activation on a site
        // without FOTA gives false.
        return isInventoryMode() && site != null && site.isFotaEnabled();
    }

    public boolean isBluetoothPlatform() {
        // The default adapter is null on a device without Bluetooth.
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public boolean isMapSupported() {
        return true;
    }

    public boolean isRecording() {
        return FilterSettings.getInstance().recording;
    }
}
