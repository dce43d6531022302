package app.events;

import app.auth.AppEnvironment;
import app.meltera.TrackableController;

/**
 * The trackables feed runs while the mode is "Tracking" and pauses otherwise.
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
        } else {
            target.stopSync();
        }
    }
}
