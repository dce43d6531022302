/*
 * Describes a geofence region: ids, name, category, a Polygon area and flags for valid, active and
 * pending. It is built either from explicit values or from an SDK CGeofencePolygon, whose vertices
 * are copied into a new Polygon as longitude, latitude and altitude points. GeofenceOrder sorts
 * geofences by comparing their areas.
 */
package app.beacon;

import com.telmeno.naosdk.api.CGeofencePolygon;
import com.telmeno.naosdk.api.CPolygonVertex;

import java.util.Comparator;

public class Geofence {

    protected int regionId;
    protected String name;
    protected int buildingId;

    private Polygon area;
    private String category;
    private int sortKey;

    private boolean valid;
    private boolean active;
    private boolean pending;

    /**
     * The pathId argument is stored as buildingId; a new geofence starts inactive, not pending and
     * valid.
     */
    public Geofence(int regionId, String name, int pathId, Polygon geometry, int sortKey, String category) {
        this.regionId = regionId;
        this.name = name;
        this.buildingId = pathId;
        this.area = geometry;
        this.sortKey = sortKey;
        this.active = false;
        this.pending = false;
        this.valid = true;
        this.category = category;
    }

    public Geofence(CGeofencePolygon geofencePolygon) {


        // sortKey is not set on this path and stays 0.
        area = new Polygon(0, "", 0);

        for (CPolygonVertex cPolygonVertex : geofencePolygon.getVertices()) {
            area.addPoint(new GeoPoint(cPolygonVertex.getLon(), cPolygonVertex.getLat(), cPolygonVertex.getAlt()));
        }

        name = geofencePolygon.getGeofenceData().getName();
        regionId = geofencePolygon.getGeofenceData().getRegionId();
        buildingId = geofencePolygon.getGeofenceData().getBuildingId();
        category = geofencePolygon.getGeofenceData().getCategory();
        pending = false;
        active = false;
        // Validity depends only on the first vertex's altitude differing from -9999999; the other
        // vertices are not checked.
        valid = geofencePolygon.getVertices().get(0).getAlt() != -9999999;

    }

    public int getBuildingId2() {
        return buildingId;
    }

    public String getCategory2() {
        return category;
    }

    public int getSortKey() {
        return sortKey;
    }

    public int getRegionId2() {
        return regionId;
    }

    public Polygon getArea() {
        return area;
    }

    public String getName2() {
        return name;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * The Boolean is unboxed, so a null argument throws NullPointerException.
     */
    public void setActive(Boolean newState) {
        this.active = newState;
    }


    /**
     * Orders geofences by their areas using Polygon.AreaComparator. Raw comparator: non-Geofence
     * arguments throw ClassCastException.
     */
    public static class GeofenceOrder implements Comparator {
        public int compareArea(Geofence geofence, Geofence other) {
            return (new Polygon.AreaComparator()).compareArea(geofence.getArea(), other.getArea());
        }

        @Override
        public int compare(Object first, Object second) {
            return compareArea((Geofence) first, (Geofence) second);
        }
    }
}
