/*
 * Draws a location marker taken from the navigator on each draw, rather than from the fix stored
 * by onSelect. It draws the accuracy circle and a level icon with a label, but no heading arrow
 * and no variant by fix status. It reuses the parent's painter, scaling and floor comparison.
 */
package app.map.overlay;

import app.auth.LocationSource;
import app.beacon.GeoPoint;
import app.beacon.PositionFix;
import com.telmeno.naologger.views.FeatureFlags;
import com.telmeno.naologger.views.NaoMapView;

// Location overlay that takes the location from its source and draws
// the accuracy circle and level icon without the heading arrow
public class OffsetLabelOverlay extends LocationOverlay {

    public OffsetLabelOverlay(MapPainter mapOverlay, NaoMapView mapView, LocationSource navigator) {
        super(mapOverlay, mapView, navigator);
    }

    // Main method to draw the current location icons
    @Override
    public void buildFileStem() {
        // The fix comes from navigator, so the marker shows wherever that source's display
        // position is, whatever the inherited onSelect stored.
        PositionFix lastLocation = navigator.getLocation();
        if (lastLocation == null) {
            return;
        }
        float radius = lastLocation.getAccuracyToDisplay();
        // Pixel coordinates are truncated to whole pixels before scaling and drawing.
        int[] matrix = { (int) lastLocation.getNaoPosX(), (int) lastLocation.getNaoPosY() };
        // Like the parent, this draws at screen size around the marker and restores the scale
        // after the icon.
        painter.scaleAt(1.0f / painter.getScale(), matrix[0], matrix[1]);
        GeoPoint geoPoint = new GeoPoint(lastLocation.getLongitude(), 
                lastLocation.getLatitude(), lastLocation.getAltitude());
        // 0 means the fix is on the displayed level; any other value switches to a level icon
        // below.
        int floor = geoPoint.compareLevelTo(mapView2.getNaoMapController().getSource());
        if (FeatureFlags.getInstance().showAccuracy &&
                floor == 0 && radius > 0) {
            // Draw accuracy circle
            double scaledRadius = radius * painter.getScaleFactor() * painter.getScale();
            painter.drawPoint(matrix[0], matrix[1], (int) scaledRadius, 0x503fa9d5);
        }
        // Draw icon for current level
        int icon;
        String labelText;
        // Uses a single same-level icon whatever the fix status.
        if (floor == 0) {
            icon = 9;
        } else {
            icon = 0;
        }
        if (floor < 0) {
            // Negative floors label as "+n" and positive ones as "-n", e.g. -1 gives "+1" and 2
            // gives "-2".
            labelText = "+" + (int) (-floor);
            icon = 6;
        } else if (floor > 0) {
            labelText = "" + (int) (-floor);
            icon = 5;
        } else {
            labelText = null;
        }
        painter.drawLabeledIcon(icon, matrix[0], matrix[1], labelText);
        // Reverse scaling
        painter.scaleAt(painter.getScale(), matrix[0], matrix[1]);
    }
}
