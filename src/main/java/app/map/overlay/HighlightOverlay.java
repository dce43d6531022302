/*
 * Outlines the floor-plan polygons of the current level that lie near the map centre, whenever the
 * showHighlights filter is set; it registers as a renderer but ignores every map event.
 */
package app.map.overlay;

import app.beacon.LevelNode;
import app.beacon.Polygon;
import app.beacon.PositionFix;

import com.telmeno.naologger.views.FilterSettings;
import com.telmeno.naologger.views.NaoMapView;
import com.telmeno.naologger.views.OverlayRenderer;

import java.util.List;

public class HighlightOverlay extends OverlayLayer implements OverlayRenderer {

    public HighlightOverlay(NaoMapView mapView) {
        super(mapView.getCurrentBaseLayer(), mapView);
        mapView.addRenderer(this);
    }

    private void highlightNodes() {
        LevelNode level = mapView.getNaoMapController().getCurrentLevel();
        // only levels with polygons are highlighted
        if (level == null || level.getFloorPlan() == null || level.getFloorPlan().getPolygons().size() <= 0
                || painter.getDiagonalScale() >= 400.0) return;

        // Only polygons whose centroid is within 200 of the map centre are drawn; setLevel is
        // called with the translucent 0x88FFBB00 on the floor plan's own polygon objects, and the
        // outline uses the opaque 0xFFFFBB00 at width 0.2.
        for(Polygon polygon : (List<Polygon>) level.getFloorPlan().getPolygons()) {
            if (polygon.getCentroid().distanceTo(painter.getCenter()) < 200.0) {
                polygon.setLevel(0x88FFBB00);
                painter.drawPath(polygon, 0xFFFFBB00, 0.2f);
            }
        }
    }

    @Override
    public void onSelect(PositionFix positionFix) {
    }

    @Override
    public void setVertices(float[] screen, boolean isUser) {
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
        highlightNodes();
    }

    @Override
    public boolean isEnabled() {
        return FilterSettings.getInstance().showHighlights;
    }

}
