/*
 * Callback that ZoneFilterManager.notifyZoneChanged invokes, in registration order, with the
 * changed zone.
 */
package app.meltera;

import app.beacon.Geofence;

public interface ZoneListener {
    void onZoneChanged(Geofence category);
}
