/*
 * Holds the shared screen state as one process-wide instance of plain public boolean fields that
 * any screen reads and writes directly. load sets the defaults a site opens with by first calling
 * reset and then turning on a fixed subset. reset clears every public field through reflection, so
 * a flag added later is cleared without extra code.
 */
package com.telmeno.naologger.views;

import java.lang.reflect.Field;

/**
 * What the map and the panels show and the state the screens share while a site is open: the
 * filter dialog's layers and beacon classes, the recording and fix state, the edit buttons.
 */
public class FilterSettings {

    /**
     * Built eagerly when the class loads; getInstance always returns this same object, so a change
     * made by one screen is seen by all.
     */
    private static final FilterSettings instance = new FilterSettings();

    public boolean active;
    public boolean advancedDiagnostic;
    public boolean advancedInstall;
    public boolean advancedInstallEnabled;
    public boolean advancedOption;
    public boolean autoRotate;
    public boolean beaconLogging;
    public boolean calibrateVisible;
    public boolean cancelVisible;
    public boolean editEnabled;
    public boolean editing;
    public boolean enabled;
    public boolean extraLayer;
    public boolean fixAvailable;
    public boolean fixModeRequested;
    public boolean followLocation;
    public boolean gpsEnabled;
    public boolean graphEdit;
    public boolean hasActiveEdge;
    public boolean hasTarget;
    public boolean headingPending;
    public boolean idle;
    public boolean indoorChecked;
    public boolean indoorEditorLayer;
    public boolean indoorEnabled;
    public boolean licensedFeature;
    public boolean linkingOrPlacing;
    public boolean locationLayer;
    public boolean mapEnabled;
    public boolean mapLayer;
    public boolean measuring;
    public boolean networkLayer;
    public boolean osLocationEnabled;
    public boolean outdoorEnabled;
    public boolean overlayLayer;
    public boolean pathLayer;
    public boolean paused;
    public boolean preV4Layer;
    public boolean qualityLayer;
    public boolean recordToggleVisible;
    public boolean recording;
    public boolean resetPending;
    public boolean resetVisible;
    public boolean rotated;
    public boolean routeEnabled;
    public boolean saveVisible;
    public boolean selectEnabled;
    public boolean showAccuracy;
    public boolean showAlerts;
    public boolean showBeacons;
    public boolean showCenterMarker;
    public boolean showDebugInfo;
    public boolean showFix;
    public boolean showGeofences;
    public boolean showHighlights;
    public boolean showLabels;
    public boolean showPrimaryBeacons;
    public boolean showSecondaryBeacons;
    public boolean showSegmentInfo;
    public boolean showTertiaryBeacons;
    public boolean showTrace;
    public boolean startVisible;
    public boolean starting;
    public boolean statusVisible;
    public boolean stopVisible;
    public boolean stopping;
    public boolean suppressed;
    public boolean suspendUpdates;
    public boolean syncPending;
    public boolean useCustomColors;
    public boolean uuidFilter;

    public static FilterSettings getInstance() {
        return instance;
    }

    /**
     * The settings a site opens with: the map, its layers, the fix and the beacons shown.
     */
    public void load() {
        // Resetting first means any flag not named below ends false, whatever the previous site
        // left set.
        reset();
        // From here on, only the flags that a freshly opened site needs are switched on.
        beaconLogging = true;
        enabled = true;
        followLocation = true;
        idle = true;
        indoorEnabled = true;
        locationLayer = true;
        mapEnabled = true;
        mapLayer = true;
        pathLayer = true;
        showAccuracy = true;
        showBeacons = true;
        showFix = true;
        showLabels = true;
        showPrimaryBeacons = true;
        showSecondaryBeacons = true;
        showTertiaryBeacons = true;
        uuidFilter = true;
    }

    /**
     * Clears every flag when the site is left.
     */
    public void reset() {
        // getFields returns only public fields, so the private static instance is skipped; every
        // public field here is boolean, which setBoolean requires, or it throws an
        // IllegalArgumentException that is not caught.
        for (Field field : FilterSettings.class.getFields()) {
            try {
                field.setBoolean(this, false);
            } catch (IllegalAccessException e) {
                // An access failure is printed and the loop goes on to the next field.
                e.printStackTrace();
            }
        }
    }
}
