/*
 * Holds the map's geofence zones, their categories with on/off state, and the ids of regions with
 * active alerts, and decides which zones are visible. loadZones rebuilds the zone map and category
 * list, keeping known enabled flags, then recomputes the enabled-category set that getVisibleZones
 * checks; loadAlertCategories refreshes the alert ids used by the alerts mode. The constructor
 * adds a LabelOverlay to the map view; the manager also stores per-layer counts pushed by
 * TrackableController and forwards zone changes to registered listeners.
 */
package app.meltera;

import app.auth.AppEnvironment;
import app.beacon.Geofence;
import app.beacon.StatusInfo;
import app.map.overlay.LabelOverlay;
import app.maps.ZoneTask;
import com.telmeno.naologger.service.NaoServiceController;
import com.telmeno.naologger.views.NaoMapView;
import com.telmeno.naosdk.api.CGeofencePolygon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ZoneFilterManager implements TrackableController.CountsListener {
    /**
     * Starts in CATEGORIES_ONLY, so until some category is enabled no zone is visible.
     */
    public FilterMode filterMode = FilterMode.CATEGORIES_ONLY;
    /**
     * Zones keyed by region id; replaced as a whole by each loadZones that is not skipped.
     */
    private final Map zonesById = new HashMap<>();
    private final String defaultKey = "default";

    /**
     * One StatusInfo per distinct category name, compared ignoring case; its message holds the
     * name.
     */
    private final List categoryStates = new ArrayList<>();
    private final List listeners = new ArrayList();
    private final LabelOverlay overlay;
    private final NaoServiceController serviceController;

    /**
     * Names of enabled categories derived from categoryStates; setEnabledCategories may also
     * replace it directly.
     */
    private Set enabledCategories = new HashSet();
    private Map layerData = new HashMap();
    private List alertCategoryIds = new ArrayList();

    public ZoneFilterManager(NaoMapView mapView, NaoServiceController serviceController1) {
        overlay = new LabelOverlay(mapView, this);
        serviceController = serviceController1;
        mapView.getOverlayFactory().addOverlay(overlay, true);
    }

    @Override
    public void onCountsChanged(Map map) {
        this.layerData = map;
    }

    public void addListener(ZoneListener listener) {
        listeners.add(listener);
    }

    /**
     * Returns the names of enabled categories in a new set on each call.
     */
    public Set collectEnabledIds() {
        Set ids = new HashSet();
        for (StatusInfo state : (List<StatusInfo>) this.categoryStates) {
            if (state.isEnabled()) {
                ids.add(state.getMessage());
            }
        }
        return ids;
    }

    public List getCategories() {
        return this.categoryStates;
    }

    public Map getLayerData() {
        return this.layerData;
    }

    public Map getZones() {
        return this.zonesById;
    }

    /**
     * Sorts all zones with Geofence.GeofenceOrder, and ALL returns that sorted list. The other
     * modes collect matches into a HashSet, so their result has no defined order. In
     * CATEGORIES_AND_ALERTS a zone is kept only when its region id is among the active-alert ids,
     * without checking its category.
     */
    public List getVisibleZones() {
        Set visibleSet = new HashSet();
        List geofences = new ArrayList(this.zonesById.values());
        Collections.sort(geofences, new Geofence.GeofenceOrder());

        if (this.filterMode == FilterMode.ALL) {
            return geofences;
        }
        Iterator<Geofence> iterator = geofences.iterator();
        Geofence lf;
        while (iterator.hasNext()) {
            lf = iterator.next();
            switch (this.filterMode) {
                case CATEGORIES_AND_ALERTS:
                    if (this.alertCategoryIds.contains(lf.getRegionId2())){
                        visibleSet.add(lf);
                        break;
                    }
                    continue;
                case CATEGORIES_ONLY:
                    if (isCategoryEnabled(lf.getCategory2())) {
                        visibleSet.add(lf);
                        break;
                    }
            }
        }
        return new ArrayList<Geofence>(visibleSet);
    }

    /**
     * Tries an exact match first, then a case-insensitive scan, so with "Office" enabled a zone of
     * category "office" is visible.
     */
    private boolean isCategoryEnabled(String category) {
        if (this.enabledCategories.contains(category)) {
            return true;
        }
        for (Object id : this.enabledCategories) {
            if (id instanceof String && ((String) id).equalsIgnoreCase(category)) {
                return true;
            }
        }
        return false;
    }

    public boolean isDemoVersion() {
        String env = AppEnvironment.getInstance().getEnvironment();
        // Matches ignoring case, so "DEMO" and "evaluation" also count.
        return env.equalsIgnoreCase("Demo") || env.equalsIgnoreCase("Evaluation");
    }

    /**
     * Marks the zone with this region id active; an unknown id is ignored.
     */
    public void showCategory(int regionId) {
        if(this.zonesById != null && !this.zonesById.isEmpty() && this.zonesById.get(regionId) != null)
            ((Geofence)this.zonesById.get(regionId)).setActive(Boolean.TRUE);
    }

    public void hideCategory(int regionId) {
        if(this.zonesById != null && !this.zonesById.isEmpty() && this.zonesById.get(regionId) != null)
            ((Geofence)this.zonesById.get(regionId)).setActive(Boolean.FALSE);
    }

    public void notifyZoneChanged(Geofence category) {
         for (ZoneListener listener : (List<ZoneListener>) listeners) {
            listener.onZoneChanged(category);
        }
    }

    public void hideAllZones() {
        for (Geofence lf : (Collection<Geofence>) this.zonesById.values()) {
            lf.setActive(Boolean.FALSE);
        }
    }

    public void setEnabledCategories(Set ids) {
        this.enabledCategories = ids;
    }

    public void setFilterMode(FilterMode mode) {
         this.filterMode = mode;
    }

    /**
     * With skipIfEmpty a null or empty load keeps the current state; without it, an empty list
     * clears every zone and category.
     */
    public void loadZones(ZoneTask task, boolean skipIfEmpty) {
        List loaded = task.getZones();
        if (skipIfEmpty && (loaded == null || loaded.isEmpty())) {
            return;
        }
        this.zonesById.clear();
        List newStates = new ArrayList();
        for (Geofence geofence : (List<Geofence>) task.getZones()) {
            this.zonesById.put(geofence.getRegionId2(), geofence);
            String categoryName = geofence.getCategory2();
            StatusInfo newState = new StatusInfo();
            newState.setMessage(categoryName);
            newState.setEnabled(false);
            // keep the enabled state of a category that was already known
            for (StatusInfo oldState : (List<StatusInfo>) this.categoryStates) {
                if (oldState.getMessage().equalsIgnoreCase(categoryName)) {
                    newState.setEnabled(oldState.isEnabled());
                }
            }
            boolean exists = false;
            for (StatusInfo s : (List<StatusInfo>) newStates) {
                if (s.getMessage().equalsIgnoreCase(categoryName)) {
                    exists = true;
                }
            }
            // Example: old state Office enabled and new categories OFFICE, Lab, office give OFFICE
            // enabled and Lab disabled; the second office is dropped as a duplicate.
            if (!exists) {
                newStates.add(newState);
            }
        }
        this.categoryStates.clear();
        this.categoryStates.addAll(newStates);
        refreshEnabledCategories();
    }

    public void refreshEnabledCategories() {
        setEnabledCategories(collectEnabledIds());
    }

    /**
     * Fetches alert regions for str; polygons with fewer than two vertices are skipped, and each
     * kept one is wrapped in a Geofence whose area is normalized before its region id is read. A
     * null result leaves the list empty, so the alerts mode then shows no zone.
     */
    public void loadAlertCategories(String str) {
        List alerts = this.serviceController.getRegionsOfActiveAlerts(str);
        List ids = new ArrayList();
        if (alerts != null) {
           Iterator<CGeofencePolygon> iterator = alerts.iterator();


            while (iterator.hasNext()) {
                CGeofencePolygon sogp = iterator.next();
                if (sogp.getVertices().size() > 1) {
                    Geofence lf = new Geofence(sogp);
                    lf.getArea().normalize();
                    ids.add(lf.getRegionId2());
                }
            }
        }
        this.alertCategoryIds = ids;
    }

    /**
     * Selects what getVisibleZones keeps: enabled categories, active-alert regions, or every zone.
     */
    public enum FilterMode {
        CATEGORIES_ONLY,
        CATEGORIES_AND_ALERTS,
        ALL
    }
}
