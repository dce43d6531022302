package app.meltera;

import app.auth.AppEnvironment;
import app.beacon.RouteNetwork;
import app.maps.CoverageUpload;
import app.maps.Survey;

import java.util.Collection;
import java.util.List;

/**
 * Process-wide holder for the current map configuration; mapConfig stays null until setMapConfig
 * is called.
 */
public class AppSessionInfo {
    private Survey mapConfig = null;

    private static final AppSessionInfo instance = new AppSessionInfo();

    public static final AppSessionInfo getInstance() {
        return instance;
    }

    public Survey getMapConfig() {
        return mapConfig;
    }

    /**
     * mapConfig must be set before calling this. The label layer is refreshed only when labels are
     * enabled, and a floor plan only while it is visible.
     */
    public void refresh() {

        if (mapConfig.getPointLayer() != null) {
            mapConfig.getPointLayer().refresh();
        }
        if (mapConfig.getLineLayer() != null) {
            mapConfig.getLineLayer().refresh();
        }
        if (mapConfig.getPolygonLayer() != null) {
            mapConfig.getPolygonLayer().refresh();
        }
        if (mapConfig.getLabelLayer() != null) {
            mapConfig.getLabelLayer().refresh();
        }
        if (AppEnvironment.getInstance().isLabelsEnabled() && mapConfig.getPdbLayer() != null) {
            mapConfig.getPdbLayer().refresh();
        }

        if (mapConfig.getMeasurements() != null) {
            for (RouteNetwork routeNetwork : (List<RouteNetwork>) mapConfig.getMeasurements()) {
                if (routeNetwork.getLevelInfo() != null) {
                    routeNetwork.getLevelInfo().refresh();
                }
                if (routeNetwork.getLocator() != null)
                    routeNetwork.getLocator().refresh();
                // Every node is refreshed, so getAllNodes must return a collection, never null.
                Collection<CoverageUpload> cls = routeNetwork.getAllNodes();
                for (CoverageUpload l : cls) {
                    l.refresh();
                }
                if (routeNetwork.getFloorPlan() != null && routeNetwork.getFloorPlan().isVisible()) {
                    routeNetwork.getFloorPlan().refresh();
                }
            }
        }
    }

    public void setMapConfig(Survey mapConfig) {
        this.mapConfig = mapConfig;
        LogManager.getInstance().setSession(LogManager.getInstance().getSession());
    }
}
