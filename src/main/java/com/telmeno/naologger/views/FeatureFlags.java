package com.telmeno.naologger.views;

/**
 * What the map overlays draw and how the map follows the location; shared by the map view and
 * its overlays.
 */
public class FeatureFlags {

    private static final FeatureFlags instance = new FeatureFlags();

    public boolean allowSkipCheck;
    public boolean animateLocation = true;
    public boolean followLocation;
    public boolean graphEnabled;
    public boolean hasSelection;
    public boolean locationEnabled = true;
    public boolean notifyOnMove;
    public boolean pathsEnabled = true;
    public boolean rotateMap;
    public boolean showAccuracy = true;
    public boolean showFusedLocation;
    public boolean showGpsLocation;
    public boolean showTarget = true;
    public boolean showTrackables = true;
    public boolean showWaypoints = true;
    public boolean snapWhenRecording;
    public boolean stopAnimationOnce;
    public boolean tapSnapDisabled;
    public boolean trackLocation = true;
    public boolean trackingUpdatesEnabled = true;

    public static FeatureFlags getInstance() {
        return instance;
    }
}
