/*
 * Base region data: a name, an id, a site id, an outline polygon of Location points and a
 * proximity that starts as Unknown. compareTo orders regions by that proximity through
 * Proximity.compare, so sorting regions ranks them by proximity.
 */
package com.telmeno.models;

import android.location.Location;

import java.util.ArrayList;

import ranging.Proximity;

public class Region implements Comparable<Region>{

    protected String name;

    protected Proximity proximity;

    protected int id;

    protected ArrayList<Location> polygon;

    protected int siteId;

    public Region() {
        super();
        this.proximity = Proximity.NRProximityUnknown;
    }

    @Override
    public int compareTo(Region arg0) {
        return Proximity.compare(this.proximity, arg0.proximity);
    }

    public Proximity getProximity() {
        return this.proximity;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the stored list itself, so changes the caller makes affect this region.
     */
    public ArrayList<Location> getPolygon() {
        return polygon;
    }

    public int getSiteId() {
        return this.siteId;
    }

    /**
     * Altitude support is judged from the first vertex only, so a non-null polygon must hold at
     * least one point.
     */
    public boolean hasAltitude() {
        if (polygon == null) {
            return false;
        } else {
            return polygon.get(0).hasAltitude();
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPolygon(ArrayList<Location> polygon) {
        this.polygon = polygon;
    }

    public void setSiteId(int siteId) {
        this.siteId = siteId;
    }

    @Override
    public String toString(){
        return name;
    }
}
