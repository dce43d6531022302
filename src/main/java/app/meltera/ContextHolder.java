/*
 * Process-wide singleton that holds the current map configuration and prepares its layers and
 * measurement data on demand. setMapConfig swaps the configuration and resets the current mission
 * to the default one; refresh must come after a configuration has been set, since it reads the
 * held one directly.
 */
package app.meltera;

import app.auth.AppEnvironment;
import app.beacon.RouteNetwork;
import app.maps.CoverageUpload;
import app.maps.Survey;

import java.util.Collection;
import java.util.List;

public class ContextHolder {
    private Survey mapConfig = null;

    private static final ContextHolder instance = new ContextHolder();

    public static final ContextHolder getInstance() {
        return instance;
    }

    public Survey getMapConfig() {
        return mapConfig;
    }

    /**
     * Calls prepare on each layer that is present; the layer from getPdbLayer is prepared only
     * when labels are enabled in the app environment.
     */
    public void refresh() {

        if (mapConfig.getPointLayer() != null) {
            mapConfig.getPointLayer().prepare();
        }
        if (mapConfig.getLineLayer() != null) {
            mapConfig.getLineLayer().prepare();
        }
        if (mapConfig.getPolygonLayer() != null) {
            mapConfig.getPolygonLayer().prepare();
        }
        if (mapConfig.getLabelLayer() != null) {
            mapConfig.getLabelLayer().prepare();
        }
        if (AppEnvironment.getInstance().isLabelsEnabled() && mapConfig.getPdbLayer() != null) {
            mapConfig.getPdbLayer().prepare();
        }

        if (mapConfig.getMeasurements() != null) {
            // For each route network, level info and locator are prepared when present, every node
            // is always prepared, and the floor plan only when it exists and is enabled.
            for (RouteNetwork routeNetwork : (List<RouteNetwork>) mapConfig.getMeasurements()) {
                if (routeNetwork.getLevelInfo() != null) {
                    routeNetwork.getLevelInfo().prepare();
                }
                if (routeNetwork.getLocator() != null)
                    routeNetwork.getLocator().prepare();
                Collection<CoverageUpload> cls = routeNetwork.getAllNodes();
                for (CoverageUpload l : cls) {
                    l.prepare();
                }
                if (routeNetwork.getFloorPlan() != null && routeNetwork.getFloorPlan().isEnabled()) {
                    routeNetwork.getFloorPlan().prepare();
                }
            }
        }
    }

    public void setMapConfig(Survey mapConfig) {
        this.mapConfig = mapConfig;
        MissionManager.getInstance().setCurrentMission(MissionManager.getInstance().getDefaultMission());
    }
}
