package app.events;

import app.auth.AppEnvironment;
import app.meltera.BluespotController;

/**
 * The beacon configuration service is bound while the mode is "Beacon Conf." and released otherwise.
 */
public class BeaconConfigListener implements AppEnvironment.ModeListener {

    private final BluespotController target;

    public BeaconConfigListener(BluespotController target) {
        this.target = target;
    }

    @Override
    public void onModeChanged(String mode) {
        if ("Beacon Conf.".equals(mode)) {
            target.startScanning();
        } else {
            target.stopConfiguration();
        }
    }
}
