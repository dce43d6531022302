/*
 * Draws a target icon centred on the view and, while the editor has a pending node, a red dashed
 * line from the view centre to that node. The static useCustomIcon switch selects icon 10, sized
 * from the custom drawable, or icon 1, sized from the provider's target dimensions. Both are drawn
 * at 0.8 of their natural size at any zoom. The showTarget flag turns the overlay on.
 */
package app.map.overlay;

import android.graphics.Color;

import app.beacon.GeoPoint;
import app.beacon.Vertex;
import app.meltera.IndoorEditor;

import com.telmeno.naologger.views.FeatureFlags;
import com.telmeno.naologger.views.NaoMapView;

/**
 * Draws a target icon in the center of the mapView,
 * and a dashed line from the center to the pending node if one is pending.
 */
public class TargetOverlay2 extends OverlayLayer{
    public static boolean useCustomIcon = false;

    public TargetOverlay2(MapPainter painter, NaoMapView mapView2){
        super(painter, mapView2);
    }

    private void drawTargetMarker(){
        Vertex poi = IndoorEditor.getInstance().getPendingNode();
        if(poi != null){
            GeoPoint p = poi.getPosition();
            // Dividing the stroke by the painter scale keeps the line about 5 units thick on
            // screen at any zoom.
            painter.drawDashedLine(painter.getCenter(),p,Color.RED, 5f/painter.getScale());

        }
    }

    private void drawTargetIcon(){
        float x,y;
        int t;
        if(useCustomIcon){
            // Scaling around the centre by 0.8/scale cancels the zoom and shrinks the icon to 0.8
            // of its natural size.
            painter.scaleAroundCenter(0.8f / painter.getScale());
            // Subtracting half the icon size centres it; the halving is integer division on the
            // intrinsic width.
            x = painter.getCenterX()-mapView.getIconProvider().getCustomTargetIcon().getIntrinsicWidth()/2;
            y = painter.getCenterY()-mapView.getIconProvider().getCustomTargetIcon().getIntrinsicHeight()/2;
            t = 10;
        } else {
            painter.scaleAroundCenter(0.8f / painter.getScale());
            x = painter.getCenterX()-mapView.getIconProvider().getTargetIconWidth()/2;
            y = painter.getCenterY()-mapView.getIconProvider().getTargetIconHeight()/2;
            t = 1;
        }
        painter.drawIcon(t,x,y);
        // 1.25 × scale undoes the earlier 0.8/scale, because 0.8/s × 1.25s = 1.
        painter.scaleAroundCenter(1.25f * painter.getScale());
    }

    @Override
    public void draw() {
        if (isEnabled()) {
            drawTargetMarker();
            drawTargetIcon();
        }
    }

    @Override
    protected boolean isEnabled() {
        return FeatureFlags.getInstance().showTarget;
    }

}
