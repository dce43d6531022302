package app.events;

import app.auth.AppEnvironment;
import app.auth.MainController;

/**
 * On a mode change the site's sensors are started again.
 */
public class SensorListener implements AppEnvironment.ModeListener {

    private final MainController target;

    public SensorListener(MainController target) {
        this.target = target;
    }

    @Override
    public void onModeChanged(String mode) {
        target.updateView();
    }
}
