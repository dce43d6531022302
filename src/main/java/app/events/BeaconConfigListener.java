package app.events;

import app.auth.AppEnvironment;
import app.meltera.BluespotController;

/**
 * The beacon configuration service is bound while the mode is "Beacon Conf." (with its missions) or
 * one that configures beacons (install, check, tag activation), and released otherwise.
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
            // The install and check modes configure the beacons they install, and tag activation
            // its tags, through the same service, without the missions.
            if (BluespotController.infraActions.contains(mode) || AppEnvironment.TAG_ACTIVATION.equals(mode)) {
                target.getConfigurator().bindService();
            }
        }
    }
}
