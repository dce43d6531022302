package app.events;

import app.auth.AppEnvironment;
import app.auth.MainController;

/**
 * On a mode change the controller registers for Wi-Fi fixes when the site uses them.
 */
public class WifiListener implements AppEnvironment.ModeListener {

    private final MainController target;

    public WifiListener(MainController target) {
        this.target = target;
    }

    @Override
    public void onModeChanged(String mode) {
        target.enableFixLocation();
    }
}
