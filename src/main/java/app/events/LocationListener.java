package app.events;

import app.auth.AppEnvironment;
import app.auth.MainController;

/**
 * On a mode change the OS and GPS location layers follow the filter settings again.
 */
public class LocationListener implements AppEnvironment.ModeListener {

    private final MainController target;

    public LocationListener(MainController target) {
        this.target = target;
    }

    @Override
    public void onModeChanged(String mode) {
        target.updateLocationListeners();
    }
}
