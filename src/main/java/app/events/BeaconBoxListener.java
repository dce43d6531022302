package app.events;

import app.auth.AppEnvironment;
import app.meltera.BluespotController;

/**
 * On a mode change the pending beacon removals are shown again.
 */
public class BeaconBoxListener implements AppEnvironment.ModeListener {

    private final BluespotController target;

    public BeaconBoxListener(BluespotController target) {
        this.target = target;
    }

    @Override
    public void onModeChanged(String mode) {
        target.refreshInstalledCount();
    }
}
