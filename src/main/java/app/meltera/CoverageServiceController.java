package app.meltera;

import app.beacon.ui.BluespotPanelPresenter;

import java.util.ArrayList;

/**
 * Receives the trackable fixes of each MQTT batch (the beacons the trackables see), and is
 * refreshed with its panel on every frame of the trackable layer.
 */
public interface CoverageServiceController {

    void onTrackablesParsed(ArrayList fixes);

    void update();

    void refresh();

    BluespotPanelPresenter getView();
}
