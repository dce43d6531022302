/*
 * Draws zone outlines with their names, plus numbered markers from the zone manager's layer data,
 * and reports a tapped zone back to the manager. draw outlines and names the zones first, then
 * puts the numbered markers over them. A tap goes through setVertices, which picks the nearest
 * zone on the current level and notifies the manager only in an authorized environment; the other
 * map events are ignored.
 */
package app.map.overlay;

import android.graphics.Color;

import app.auth.AppEnvironment;
import app.beacon.Geofence;
import app.beacon.GeoPoint;
import app.beacon.LevelNode;
import app.beacon.Polygon;
import app.beacon.PositionFix;
import app.meltera.MissionManager;
import app.meltera.ZoneFilterManager;

import com.telmeno.helpers.Log;
import com.telmeno.naologger.views.FilterSettings;
import com.telmeno.naologger.views.NaoMapView;
import com.telmeno.naologger.views.OverlayRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class LabelOverlay extends OverlayLayer implements OverlayRenderer {

    private ZoneFilterManager labelModel;

    public LabelOverlay(NaoMapView mapView, ZoneFilterManager model) {
        super(mapView.getCurrentBaseLayer(), mapView);
        labelModel = model;
        mapView.addRenderer(this);
    }

    private void drawLabels() {
        if (labelModel.getZones() == null) return;

        List<Polygon> polygons = new ArrayList<>();
        List<Geofence> labels = labelModel.getVisibleZones();
        // Zones are drawn only while the diagonal scale is under 400; the qualifying polygons are
        // collected and named in one drawLabels call after all outlines.
        if (painter.getDiagonalScale() < 400.0) {
            for (Geofence label : labels) {
                // An invalid zone passes regardless of mission or floor; a valid one must belong
                // to the current mission and lie on the current floor.
                if (label.getArea().getCentroid().distanceTo(painter.getCenter()) < 200.0
                        && (!label.isValid() || (isForCurrentUser(label) && isOnCurrentFloor(label.getArea()))) ) {
                    int color = getLabelColor(label);
                    Polygon polygon = label.getArea();
                    polygon.setLevel(color);
                    // In the demo version a zone with a layer-data entry gets an empty name,
                    // because drawSelectedLabels shows its number instead.
                    polygon.setName(labelModel.getLayerData() != null && labelModel.getLayerData().containsKey(String.valueOf(label.getRegionId2())) && labelModel.isDemoVersion() ? "" : label.getName2());
                    polygons.add(polygon);
                    // ORing in 0xFF000000 makes the outline opaque: 0x22FF0000 becomes 0xFFFF0000,
                    // so zones with a zero-alpha colour still get a visible outline.
                    painter.drawPath(label.getArea(), color | 0xFF000000, 0.2f);
                }
            }
            painter.drawLabels(polygons, Color.WHITE, 30, Color.BLACK, 6.0f);
        }
    }

    private void drawSelectedLabels() {
        if (labelModel.getLayerData() == null) return;

        // layer data is shown on the current floor only
        List<Geofence> labels = labelModel.getVisibleZones();
        for (Geofence label : labels) {
            if (label.getArea().getCentroid().isOnLevel(mapView.getNaoMapController().getCurrentLevel())) {
                // Layer data is keyed by the region id as a string; its value must be an Integer
                // or null, or the cast throws ClassCastException.
                Integer data = (Integer) labelModel.getLayerData().get(String.valueOf(label.getRegionId2()));
                if (data != null)
                    drawLabel(label, data);
            }
        }
    }

    private void drawLabel(Geofence label, int number) {
        GeoPoint pos = label.getArea().getCentroid();
        // A yellow point of radius 30/scale marks the centroid, with the number upright at offset
        // 60.
        painter.drawPointAt(pos, 30 / painter.getScale(), Color.YELLOW);
        painter.drawTextAt(String.valueOf(number), pos, 60.0f, -painter.getNormalizedRotation(), Color.BLACK, Color.BLACK, 0);
    }

    /**
     * Same rule as for beacons: only zones on the current level within 100 compete, and the winner
     * must be under 200/(scale*scaleFactor).
     */
    private Geofence findNearestLabel(float[] screen) {
        double minDistance = 100;
        Geofence bestGeofence = null;
        List<Geofence> candidates = labelModel.getVisibleZones();
        for (Geofence c : candidates) {
            GeoPoint center = c.getArea().getCentroid();
            if (center.isOnLevel(mapView.getNaoMapController().getCurrentLevel())) {
                // Random.nextInt(1) returns 0, so every distance is lowered by the same 0.001 and
                // the order does not change.
                double distance = center.distanceTo(painter.toGeoPoint(screen)) + (new Random().nextInt(1)-1)/1000d;
                if (distance < minDistance) {
                    minDistance = distance;
                    bestGeofence = c;
                }
            }
        }
        return (minDistance < (200f / (painter.getScale() * painter.getScaleFactor()))) ? bestGeofence : null;
    }

    private boolean isForCurrentUser(Geofence label) {
        // A building id of zero or less makes the zone apply to every mission; a current mission
        // must exist, or the call fails.
        return (label.getBuildingId2() <= 0 || label.getBuildingId2() == MissionManager.getInstance().getCurrentMission().getId());
    }

    /**
     * With custom colours in the demo version the sort key is the colour; otherwise active demo
     * zones are green when valid and others red when valid, and invalid zones get zero-alpha
     * colours that only the opaque outline shows.
     */
    protected int getLabelColor(Geofence label) {
        int color;
        if (FilterSettings.getInstance().useCustomColors && labelModel.isDemoVersion())
            color = label.getSortKey();
        else {
            if (label.isActive() && labelModel.isDemoVersion()) {
                color = label.isValid() ? 0x8800FF00 : 0x00C3D490;
            } else {
                color = label.isValid() ? 0x22FF0000 : 0x00D490D2;
            }
        }
        return color;
    }

    protected boolean isOnCurrentFloor(Polygon polygon) {
        // Only the first point's floor is checked, so the polygon must have at least one point.
        return GeoPoint.isSameFloor(((GeoPoint) polygon.getPoints().get(0)).getFloor(), mapView.getNaoMapController().getCurrentLevel());
    }

    @Override
    public void onSelect(PositionFix positionFix) {
    }

    @Override
    public void setVertices(float[] screen, boolean isUser) {
        // Any exception is logged and not rethrown, so a failing lookup never reaches the map
        // view's event handling.
        try {
            Geofence nearest = findNearestLabel(screen);
            if (nearest != null && AppEnvironment.getInstance().isAuthorized()) {
                labelModel.notifyZoneChanged(nearest);
            }
        } catch (Exception e) {
            Log.alwaysError(getClass().getSimpleName(), "Exception: " + e);
        }
    }

    @Override
    public void applyTransform(LevelNode level, float[] screen) {
    }

    @Override
    public void setMatrix(float[] matrix) {
    }

    @Override
    public void draw() {
        if (! isEnabled()) return;
        drawLabels();
        drawSelectedLabels();
    }

    @Override
    public boolean isEnabled() {
        return FilterSettings.getInstance().showLabels;
    }

}
