/*
 * Keeps the mission manager's pending mission in step with the spot the user taps or looks at
 * while outside, and outlines in red the floor plan for the current location. It is enabled only
 * when the manager has several missions. setVertices acts on taps when not recording, and
 * setMatrix acts on the map centre only while recording, so at most one of them updates the
 * pending mission in either state; onSelect and applyTransform pass a building to syncSettings.
 */
package app.map.overlay;

import android.graphics.Color;

import app.beacon.GeoPoint;
import app.beacon.LevelNode;
import app.beacon.Polygon;
import app.beacon.PositionFix;
import app.beacon.RouteNetwork;
import app.meltera.MeasurementLogger;
import app.meltera.MissionManager;

import com.telmeno.naologger.views.FilterSettings;
import com.telmeno.naologger.views.NaoMapView;
import com.telmeno.naologger.views.OverlayRenderer;

import java.util.List;

public class RouteOverlay extends OverlayLayer implements OverlayRenderer {

    MissionManager routeModel;

    public RouteOverlay(NaoMapView mapView, MissionManager model) {
        super(mapView.getCurrentBaseLayer(), mapView);
        routeModel = model;
        mapView.addRenderer(this);
    }

    private void highlightRoute(RouteNetwork route) {

        for (LevelNode k : (List<LevelNode>) route.getLevels()) {
            // Only levels whose getTotalCost() is == to what the current location's
            // findContainingBuilding() returns are outlined, with every polygon drawn red at width
            // 1.0.
            if (k.getTotalCost() == routeModel.getCurrentLocation().findContainingBuilding()) {
                if (k.getFloorPlan() != null ) {
                    for(Polygon polygon : (List<Polygon>) k.getFloorPlan().getPolygons()) {
                        painter.drawPath(polygon, Color.RED, 1.0f);
                    }
                }
            }
        }
    }

    private void highlightCurrentRoute() {
        RouteNetwork route = routeModel.getPendingMission();
        // Needs both a pending mission and a current location.
        if(route != null && routeModel.getCurrentLocation() != null)
            highlightRoute(route);
    }

    @Override
    public void onSelect(PositionFix positionFix) {
        // The route filter must also be on.
        if (!isEnabled() || !FilterSettings.getInstance().routeEnabled) return;

        RouteNetwork route = positionFix.getPosition().findContainingBuilding();
        // The pending mission takes the fix's building even when it is null; the outside-mission
        // fallback is used only for syncSettings.
        routeModel.setPendingMission(route);
        if (route == null || ! positionFix.isFlagged()) route = routeModel.findOutsideMission();
        if (route != null) routeModel.syncSettings(route);
    }

    @Override
    public void setVertices(float[] screen, boolean isUser) {

        // Taps count only while outside and not recording.
        if (!routeModel.isOutside() || MeasurementLogger.getInstance().isRecording()) return;

        GeoPoint center = painter.toGeoPoint(screen);
        // Before the lookup, the tapped point takes its floor from the current location's
        // findContainingBuilding result.
        if (routeModel.getCurrentLocation() != null)
            center.setFloor(routeModel.getCurrentLocation().findContainingBuilding());

        RouteNetwork route = center.findContainingBuilding();
        routeModel.setPendingMission(route);
    }

    @Override
    public void applyTransform(LevelNode level, float[] screen) {
        // Every transform syncs with the level's building, so level must not be null.
        routeModel.syncSettings(level.getBuilding());
    }

    @Override
    public void setMatrix(float[] matrix) {
        if (!routeModel.isOutside() || !MeasurementLogger.getInstance().isRecording()) return;
        // While followLocation is set, the pending mission is left as it is.
        if (FilterSettings.getInstance().followLocation) return;

        GeoPoint center = painter.getCenter();
        if (routeModel.getCurrentLocation() != null)
            center.setFloor(routeModel.getCurrentLocation().findContainingBuilding());

        RouteNetwork route = center.findContainingBuilding();
        routeModel.setPendingMission(route);
    }

    @Override
    public void draw() {
        if (! isEnabled()) return;
        if (routeModel.isOutside()) {
            highlightCurrentRoute();
        }
    }

    @Override
    public boolean isEnabled() {
        return routeModel.hasMultipleMissions();
    }

}
