package app.events;

import app.auth.AppEnvironment;
import app.auth.MainController;

/**
 * On a mode change the controller applies the mode's geofence filter, and the main view's mode
 * icon shows the new mode.
 */
public class MainListener implements AppEnvironment.ModeListener {

    private final MainController target;

    public MainListener(MainController target) {
        this.target = target;
    }

    @Override
    public void onModeChanged(String mode) {
        target.applyMode();
        target.getMainView().refreshModeIcon();
    }
}
