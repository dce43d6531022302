package app.events;

import app.auth.AppEnvironment;
import app.meltera.BluespotController;

/**
 * On a mode change the map's beacon layer is redrawn.
 */
public class AlertListener implements AppEnvironment.ModeListener {

    private final BluespotController target;

    public AlertListener(BluespotController target) {
        this.target = target;
    }

    @Override
    public void onModeChanged(String mode) {
        target.refreshMap();
    }
}
