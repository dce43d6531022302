package app.meltera;

import java.util.ArrayList;

/**
 * Receives the trackable fixes of each MQTT batch (the beacons the trackables see).
 */
public interface CoverageServiceController {

    void onTrackablesParsed(ArrayList fixes);
}
