package app.beacon;

import app.maps.BluespotPack;

/**
 * A building of the site with the beacons installed in it.
 */
public interface Building {
    BluespotPack getBeaconMap();
}
