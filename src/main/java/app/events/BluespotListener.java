package app.events;

import app.auth.AppEnvironment;
import app.meltera.BluespotController;

/**
 * On a mode change the beacon panel is redrawn for the mode.
 */
public class BluespotListener implements AppEnvironment.ModeListener {

    private final BluespotController target;

    public BluespotListener(BluespotController target) {
        this.target = target;
    }

    @Override
    public void onModeChanged(String mode) {
        target.refreshUi();
    }
}
