/*
 * When the showWaypoints flag is on, draws icon 2 at every editor room and icon 3 at every portal.
 * Each icon is scaled about its point by 8 × scaleFactor / icon width, capped so the on-screen
 * factor is at most 0.5. It is also counter-rotated against the map so it stays upright. Both
 * transforms are undone after each icon. Room icons are drawn one icon height higher than portal
 * icons.
 */
package app.map.overlay;

import app.beacon.GeoPoint;
import app.beacon.Vertex;
import app.meltera.IndoorEditor;

import com.telmeno.naologger.views.FeatureFlags;
import com.telmeno.naologger.views.NaoMapView;

import java.util.ArrayList;

/**
 * Overlay that draws the editor's room and portal waypoints.
 */
public class WaypointOverlay extends OverlayLayer{
   
    public WaypointOverlay(MapPainter painter, NaoMapView mapView2){
        super(painter, mapView2);
    }

    private void drawWaypoints(){
        int yShift = mapView.getIconProvider().getWaypointIconHeight();
        int waypointSize = mapView.getIconProvider().getWaypointIconWidth(); 
        ArrayList rooms = IndoorEditor.getInstance().getRooms();
        // With scaleFactor 5 and icon width 40 the scale is 1.0; at view scale 1 the product
        // exceeds 0.5, so it drops to 0.5.
        float scale = (float) (8.0 * painter.getScaleFactor()) / waypointSize;
        float maxScale = 0.5f;
        float s = scale * painter.getScale();
        if(s>maxScale){
            scale = maxScale/painter.getScale();
        }
        // A null room or portal list is skipped, not treated as an error.
        if(rooms!=null){
            for (Vertex p : (ArrayList<Vertex>)rooms) {
                GeoPoint pos = p.getPosition();
                float[] v = painter.toScreen(pos);
                painter.scaleAt(scale, v[0], v[1]);
                painter.rotateAt(-painter.getNormalizedRotation(), v[0], v[1]);
                painter.drawIcon(2, v[0], v[1]-yShift);
                painter.rotateAt(painter.getNormalizedRotation(), v[0], v[1]);
                // Undoing the rotation and then the scale in reverse order returns the painter to
                // its previous transform before the next icon.
                painter.scaleAt(1.0f / scale, v[0], v[1]);
            }
        }
        ArrayList portals = IndoorEditor.getInstance().getPortals();
        if(portals!=null){
            for(Vertex p : (ArrayList<Vertex>) portals){
                GeoPoint pos = p.getPosition();
                float[] v = painter.toScreen(pos);
                painter.scaleAt(scale, v[0], v[1]);
                painter.rotateAt(-painter.getNormalizedRotation(), v[0], v[1]);
                painter.drawIcon(3, v[0], v[1]);
                painter.rotateAt(painter.getNormalizedRotation(), v[0], v[1]);
                painter.scaleAt(1.0f / scale, v[0], v[1]);
            }
        }
    }

   
    @Override
    public void draw() {
        if(isEnabled()){
            drawWaypoints();
        }
    }

    @Override
    protected boolean isEnabled() {
        return FeatureFlags.getInstance().showWaypoints;
    }

   
}
