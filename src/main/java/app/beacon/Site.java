package app.beacon;

import app.maps.LocationItem;

/**
 * A site as the positioning service starts on it: the technologies it deploys and the external
 * location it may supply.
 */
public interface Site {
    boolean hasWifi();

    boolean hasBle();

    boolean hasExternalLocation();

    LocationItem getExternalLocation();
}
