/*
 * Declares the contract for a synchronized site that owns devices and QC controllers. Subclasses
 * supply device lookups by name, timestamp and active state, list updates, filters, and controller
 * lookup by id; the id and timestamp go to SyncItem.
 */
package app.beacon;

import app.maps.SyncItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public abstract class SiteBase extends SyncItem {
    public abstract HashMap getDeviceMap();

    public SiteBase(int id, long timestamp) {
        super(id, timestamp);
    }

    public abstract List getDeviceList();

    public abstract List getActiveDevices();

    public abstract List getInactiveDevices();

    public abstract Device findDeviceByName(String devideName);

    public abstract void updateDevices(List sampledDeviceList);

    public abstract ArrayList getDevicesAt(long timestamp);

    public abstract void removeDevices(Set inactiveDeviceIds);

    public abstract List filterDevices(List rawrawDevices);

    public abstract List filterKnown(List knownEntries);

    public abstract List getAllControllers();

    public abstract QcController getController(long id);
}
