package app.events;

import app.auth.AppEnvironment;
import app.meltera.IndoorEditor;

/**
 * On a mode change the graph editor reloads its location source.
 */
public class MeasurementListener implements AppEnvironment.ModeListener {

    private final IndoorEditor target;

    public MeasurementListener(IndoorEditor target) {
        this.target = target;
    }

    @Override
    public void onModeChanged(String mode) {
        target.refreshLocation();
    }
}
