/*
 * Models a named, site-bound region that can be tested against a coordinate and whose proximity
 * follows its linked beacons. Every constructed region is appended to the static list, which
 * findById, getTempId and delete search. Beacon membership, the closest beacon and the exit check
 * read the region's set in BeaconRegionLink.beaconsByRegion. The didEnter, didChange and didExit
 * checks move the inherited proximity between Unknown and the closest beacon's value.
 */
package com.telmeno.models;

import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import ranging.Proximity;

public class NAORegion extends Region {

    public static List<NAORegion> list = new ArrayList<NAORegion>();

    public static NAORegion current = null;

    private int numberOfTimesLocationIsInRegion = 0;

    private int numberOfTimesLocationIsOutRegion = 0;

    private boolean userIsInRegion = false;

    public NAORegion(int id, int siteId, String name) {
        this.id = id;
        this.siteId = siteId;
        this.name = name;

        list.add(this);
    }

    /**
     * Point-in-polygon test by parity of edge crossings in latitude/longitude space, with the ray
     * running from the point toward lower latitude. Example: a square with corners at lat 0 and 2
     * and lon 0 and 2, and the point (1,1). The bottom edge gives cross -2 with lon 1 in (0,2], so
     * parity toggles to inside. The top edge gives cross +2 and is skipped. Both vertical edges
     * fail the longitude range, so the result is true.
     */
    public boolean isLocationInside(double mLatitude, double mLongitude, double mAltitude) {
        if (this.polygon == null) {
            Log.w(getClass().getName(), "null polygon for beacon region " + name);
            return false;
        }
        // Fewer than two vertices form no edge, so such a polygon contains nothing.
        if (polygon.size() < 2) {
            return false;
        }
        boolean wn = false;    // inside/outside parity, toggled on each crossing

        Location polyFirst = polygon.get(polygon.size() - 1);

        // The altitude of the last vertex serves as the polygon's floor, and anything but an exact
        // match counts as outside.
        if (!(polyFirst.getAltitude() == mAltitude)) {
            Log.w(getClass().getName(), "polygon and the location are not on the same floor: " + name);
            return false;
        }

        // loop through all edges of the polygon
        for (int i = 0; i < polygon.size(); i++) {   // edge from the previous vertex to V[i]

            Location polySecond = polygon.get(i);

            // p1 is the edge end with the smaller longitude
            Location p1;
            Location p2;

            {
                double x1 = polySecond.getLongitude();
                double x2 = polyFirst.getLongitude();

                // Ordering the two ends by longitude makes V's longitude component non-negative.
                // The sign of cross then shows which side of the edge the point lies on, whatever
                // the vertex order.
                if (x1 < x2) {
                    p1 = new Location("Temp");
                    p2 = new Location("Temp");
                    p1.setLatitude(polySecond.getLatitude());
                    p1.setLongitude(polySecond.getLongitude());
                    p2.setLatitude(polyFirst.getLatitude());
                    p2.setLongitude(polyFirst.getLongitude());
                } else {
                    p1 = new Location("Temp");
                    p2 = new Location("Temp");
                    p1.setLatitude(polyFirst.getLatitude());
                    p1.setLongitude(polyFirst.getLongitude());
                    p2.setLatitude(polySecond.getLatitude());
                    p2.setLongitude(polySecond.getLongitude());
                }
            }

            Location V = new Location("Temp");
            V.setLatitude(p2.getLatitude() - p1.getLatitude());
            V.setLongitude(p2.getLongitude() - p1.getLongitude());

            Location w = new Location("Temp");
            w.setLatitude(mLatitude - p1.getLatitude());
            w.setLongitude(mLongitude - p1.getLongitude());

            double cross = V.getLatitude() * w.getLongitude() - V.getLongitude() * w.getLatitude();

            // A zero cross product puts the point on the edge's line. It lies on the segment when
            // it is ahead of p1 (tb ≥ 0) and no farther from p1 than p2 is (bb ≤ tt).
            if (cross == 0) {

                double tb = V.getLatitude() * w.getLatitude() + V.getLongitude() * w.getLongitude();

                double bb = w.getLatitude() * w.getLatitude() + w.getLongitude() * w.getLongitude();

                double tt = V.getLatitude() * V.getLatitude() + V.getLongitude() * V.getLongitude();

                if (tb >= 0 && bb <= tt) {
                    return true;   //a point on boundary
                }

            } else {

                if (cross < 0) {
                    // The half-open interval counts a vertex shared by two edges only once and
                    // ignores edges of constant longitude.
                    if (p1.getLongitude() < mLongitude && mLongitude <= p2.getLongitude()) {
                        wn = !wn;
                    }
                }
            }
            // The current vertex becomes the start of the next edge. The first edge starts at the
            // last vertex, which closes the polygon.
            polyFirst = polySecond;
        }
        return wn;
    }

    public NAORegion(String name) {
        this.id = NAORegion.getTempId();
        this.name = name;

        list.add(this);
    }

    public boolean isLocationInside(Location location) {
        boolean result = false;
        if (!(location == null)) {
            result = isLocationInside(
                    location.getLatitude(),
                    location.getLongitude(),
                    location.getAltitude());
        }
        return result;
    }

    public static void delete(NAORegion naoRegion) {
        BeaconRegionLink.removeRegionLinks(naoRegion);
        Log.w("com.telmeno", "region remove ......");
        NAORegion.list.remove(naoRegion);
    }

    public static NAORegion findById(int id) {
        for (NAORegion region : list) {
            if (region.id == id) return region;
        }
        return null;
    }

    /**
     * Returns a negative id whose magnitude exceeds every id in the list: ids 3, -2 and 5 give -6,
     * and an empty list gives -1. The constructor calls this before adding the new region, so that
     * region does not count itself.
     */
    public static int getTempId() {

        int id = 0;
        for (Region region : list) {
            id = Math.max(Math.abs(region.getId()), id);
        }
        return -1 - id;
    }

    public List<Beacon> beacons() {
        return BeaconRegionLink.getBeaconsInRegion(this);
    }

    /**
     * Copies the region's beacon set into a list, sorts it by Beacon's natural order and takes the
     * first element as closest. An absent or empty set gives null.
     */
    public Beacon closestBeacon() {
        Set<Beacon> beacons = (Set<Beacon>) BeaconRegionLink.beaconsByRegion.get(getId());
        if (beacons == null) {
            return null;
        }
        if (beacons.size() > 0) {
            List<Beacon> beaconsArray = new ArrayList<Beacon>(beacons);
            Collections.sort(beaconsArray);
            return beaconsArray.get(0);
        }
        return null;

    }

    /**
     * Only beacons linked to this region count. The region takes the closest beacon's proximity
     * when the values differ, and true reports that change.
     */
    public boolean didChangeProximityWhenABeaconChanges(Beacon beacon) {
        if (this.hasBeacon(beacon)) {
            Beacon closestBeacon = this.closestBeacon();
            Proximity newProximity = closestBeacon.getProximity();
            if (proximity.getValue() != newProximity.getValue()) {
                proximity = newProximity;
                return true;
            }
        }
        return false;
    }

    /**
     * A linked beacon counts as an entry only while the region's proximity is Unknown, that is,
     * before any change or after an exit has reset it.
     */
    public boolean didEnterWhenABeaconEnters(Beacon beacon) {
        return this.hasBeacon(beacon) && proximity == Proximity.NRProximityUnknown;
    }

    /**
     * Reports an exit only when every beacon in the region's set is unseen. It then resets
     * proximity to Unknown so that a later entry is detected again.
     */
    public boolean didExitWhenaBeaconExits(Beacon beacon) {
        if (this.hasBeacon(beacon)) {
            Set<Beacon> beaiconBySite = (Set<Beacon>) BeaconRegionLink.beaconsByRegion.get(getId());
            if (beaiconBySite == null) {
                return false;
            }
            int nbrBeacons = beaiconBySite.size();
            int nbBeaconUnseen = 0;
            for (Beacon mBeacon : beaiconBySite) {
                if (!mBeacon.isSeen()) {
                    nbBeaconUnseen = nbBeaconUnseen + 1;
                }
            }
            if (nbBeaconUnseen == nbrBeacons) {
                proximity = Proximity.NRProximityUnknown;
                return true;
            }
        }
        return false;
    }

    public int getNumberOfTimesLocationIsInRegion() {
        return numberOfTimesLocationIsInRegion;
    }

    public int getNumberOfTimesLocationIsOutRegion() {
        return numberOfTimesLocationIsOutRegion;
    }

    public boolean hasBeacon(Beacon beacon) {
        Set<Beacon> beaiconBySite = (Set<Beacon>) BeaconRegionLink.beaconsByRegion.get(getId());
        if (beaiconBySite == null) {
            return false;
        }
        for (Beacon mBeacon : beaiconBySite) {
            if (mBeacon == beacon) {
                return true;
            }
        }
        return false;
    }

    public boolean isUserIsInRegion() {
        return userIsInRegion;
    }

    public void resetProximity() {
        proximity = Proximity.NRProximityUnknown;
        Set<Beacon> beacons = (Set<Beacon>) BeaconRegionLink.beaconsByRegion.get(getId());
        if (beacons == null) {
            return;
        }
        for (Beacon beacon : beacons) {
            beacon.resetProximity();
        }
    }

    public void setNumberOfTimesLocationIsInRegion(int numberOfTimesLocationIsInRegion) {
        this.numberOfTimesLocationIsInRegion = numberOfTimesLocationIsInRegion;
    }

    public void setNumberOfTimesLocationIsOutRegion(int numberOfTimesLocationIsOutRegion) {
        this.numberOfTimesLocationIsOutRegion = numberOfTimesLocationIsOutRegion;
    }

    public void setUserIsInRegion(boolean userIsInRegion) {
        this.userIsInRegion = userIsInRegion;
    }

}
