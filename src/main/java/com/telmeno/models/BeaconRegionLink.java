/*
 * Keeps a global many-to-many link between beacons and regions in two static structures: the links
 * list of pairs, and beaconsByRegion, which holds a set of beacons per region id. Each new link is
 * added to both. Lookups by region or by beacon scan the list using reference equality, while
 * NAORegion reads the per-id sets directly. Removal prunes only the list.
 */
package com.telmeno.models;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BeaconRegionLink {

    public static List links = new ArrayList<BeaconRegionLink>();

    public static SparseArray beaconsByRegion = new SparseArray<Set<Beacon>>();

    private Beacon beacon;

    private NAORegion region;

    /**
     * Collects the beacon of every link whose region is this exact object, then sorts them by
     * Beacon's natural order. A beacon linked twice appears twice here but only once in the per-id
     * set.
     */
    public static List getBeaconsInRegion(NAORegion region) {
        List beaconsOfregion = new ArrayList<Beacon>();

        for (Iterator iter = links.iterator(); iter.hasNext();) {
            BeaconRegionLink neighbor = (BeaconRegionLink) iter.next();
            if (neighbor.region == region) {
                beaconsOfregion.add(neighbor.beacon);
            }
        }
        Collections.sort(beaconsOfregion);
        return beaconsOfregion;
    }

    public static void removeRegionLinks(NAORegion region) {
        List linksToDelete = new ArrayList<BeaconRegionLink>();
        for (Iterator iter = links.iterator(); iter.hasNext();) {
            BeaconRegionLink neighbor = (BeaconRegionLink) iter.next();
            if (neighbor.region == region) {
                linksToDelete.add(neighbor);
            }
        }
        if (linksToDelete.size() > 0) {
            links.removeAll(linksToDelete);
        }
    }

    public static List getRegionsOfBeacon(Beacon beacon) {
        List regionsOfBeacon = new ArrayList<NAORegion>();
        for (Iterator iter = links.iterator(); iter.hasNext();) {
            BeaconRegionLink neighbor = (BeaconRegionLink) iter.next();
            if (neighbor.beacon == beacon) {
                regionsOfBeacon.add(neighbor.region);
            }
        }

        return regionsOfBeacon;
    }

    public BeaconRegionLink(Beacon beacon, NAORegion region) {
        this.beacon = beacon;
        this.region = region;

        links.add(this);

        // Reuses the region's set if there is one, otherwise creates it. The put is needed for a
        // newly created set, and the HashSet ignores a repeated beacon.
        Set<Beacon> beaiconBySite = (Set<Beacon>) beaconsByRegion.get(region.getId());
        if (beaiconBySite == null) {
            beaiconBySite = new HashSet<Beacon>();
        }
        beaiconBySite.add(beacon);
        beaconsByRegion.put(region.getId(), beaiconBySite);
    }

}
