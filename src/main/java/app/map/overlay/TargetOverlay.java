/*
 * Draws a centre marker and, while the logger is recording, a dashed red line from the map centre
 * to the last marker of the logger's last entry. The line is drawn first so the marker lies over
 * it, and nothing is drawn unless showCenterMarker is set.
 */
package app.map.overlay;

import android.graphics.Color;

import app.beacon.Marker;
import app.meltera.MeasurementLogger;

import com.telmeno.naologger.views.FilterSettings;
import com.telmeno.naologger.views.NaoMapView;

import java.util.ArrayList;

public class TargetOverlay extends OverlayLayer {

    public TargetOverlay(MapPainter painter, NaoMapView mapView) {
        super(painter, mapView);
    }

    private void drawCenterMarker() {
        // The factors 0.8/s and 1.25·s multiply to 1, so the two calls cancel whenever getScale
        // returns the same value both times.
        painter.scaleAroundCenter(0.8f / painter.getScale());
        painter.drawIcon(0, painter.getCenterX() - mapView.getIconProvider().getCenterMarkerWidth()/2, painter.getCenterY() - mapView.getIconProvider().getCenterMarkerHeight()/2); // pivot at 50%/50%
        painter.scaleAroundCenter(painter.getScale() * 1.25f);
    }

    private void drawLastNode() {

        // Without a last entry nothing is drawn; with an entry that has no markers there is no
        // line either.
        if(MeasurementLogger.getInstance().getLastEntry() == null)
            return;

        Marker lastMarker = null;
        ArrayList<Marker> markers = MeasurementLogger.getInstance().getLastEntry().getMarkers();
        if (markers.size() > 0)
            lastMarker = markers.get(markers.size() - 1);

        // The line width is 5/scale, e.g. 2.5 at scale 2.
        if (lastMarker != null && MeasurementLogger.getInstance().isRecording())
            painter.drawDashedLine(painter.getCenter(), lastMarker.getPoint(), Color.RED, 5.0f / painter.getScale());
    }

    @Override
    public void draw() {
        if (!isEnabled()) return;

        drawLastNode();
        drawCenterMarker();
    }

    protected boolean isEnabled() {
        return FilterSettings.getInstance().showCenterMarker;
    }

}
