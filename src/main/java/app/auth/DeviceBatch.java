package app.auth;

import app.meltera.ScanController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The devices that multi-device mode (tag activation) handles together. The batch is validated
 * once the user has entered its label, and active while the activation run goes on.
 */
public class DeviceBatch {

    private final List devices = new ArrayList();
    private List<String> labels = new ArrayList<String>();

    public Collection getDevices() {
        return devices;
    }

    public void setLabels(ArrayList<String> labels) {
        this.labels = labels;
    }

    public boolean isValidated() {
        return !labels.isEmpty();
    }

    public boolean isActive() {
        return ScanController.getInstance().isActive();
    }
}
