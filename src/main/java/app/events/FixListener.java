package app.events;

import app.auth.AppEnvironment;
import app.auth.MainController;

/**
 * On a mode change the controller starts and stops the positioning services the mode needs.
 */
public class FixListener implements AppEnvironment.ModeListener {

    private final MainController target;

    public FixListener(MainController target) {
        this.target = target;
    }

    @Override
    public void onModeChanged(String mode) {
        target.applyModeFlags();
    }
}
