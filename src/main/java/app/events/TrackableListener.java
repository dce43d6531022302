package app.events;

import app.auth.AppEnvironment;
import app.meltera.TrackableController;

/**
 * The trackables feed and the panel's search (its debug mode) run while the mode is "Tracking";
 * the feed pauses otherwise.
 */
public class TrackableListener implements AppEnvironment.ModeListener {

    private final TrackableController target;

    public TrackableListener(TrackableController target) {
        this.target = target;
    }

    @Override
    public void onModeChanged(String mode) {
        if ("Tracking".equals(mode)) {
            target.startSync();
            // The trackables panel shows its search field and ID/name switch in this mode.
            if (target.getDisplayPanel() != null) target.getDisplayPanel().startDebugMode();
        } else {
            target.stopSync();
        }
    }
}
