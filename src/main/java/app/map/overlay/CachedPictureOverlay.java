/*
 * Records the current level's outdoor-bridge polygons into an Android Picture once per building
 * and replays that picture as the map background. When the level changes, applyTransform first
 * looks for a cached picture. If there is none, it points the painter's canvas at the picture's
 * recording canvas, draws the outlines into it and stores the result under the node's building id.
 * draw then paints a white background, stretches the stored picture to the viewport and draws the
 * labels live on top. The picture field is shared between these two calls and is replaced only on
 * levels that have an outdoor bridge.
 */
package app.map.overlay;

import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;

import app.beacon.LevelNode;
import app.beacon.PositionFix;
import app.beacon.Polygon;
import app.maps.GeoReferencedItem;

import com.telmeno.naologger.views.NaoMapView;
import com.telmeno.naologger.views.OverlayRenderer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Caches recorded pictures of the outdoor outlines per building.
 */
public class CachedPictureOverlay extends OverlayLayer implements OverlayRenderer{
    private Picture picture;
    /**
     * Maps an Integer building id to its recorded Picture; entries are only added, in
     * applyTransform.
     */
    HashMap pictureCache;

    public CachedPictureOverlay(MapPainter painter, NaoMapView mapView2) {
        super(painter, mapView2);
        mapView2.addRenderer(this);
        this.pictureCache = new HashMap();
    }

    private void drawCachedPicture(){
        if(picture!=null){
            // The picture is replayed into a rect of the current viewport size, so it is stretched
            // if the viewport has changed size since recording.
            Rect r = new Rect(0,0,painter.getViewportWidth(), painter.getViewportHeight());
            painter.getCanvas().drawPicture(picture,r);
            List outlines = mapView.getNaoMapController().getCurrentLevel().getOutdoorBridge().getPoints();
            // Labels are drawn on each frame rather than recorded, so they are not part of the
            // cached picture.
            painter.drawLabels(outlines, Color.BLACK, 25, Color.BLACK, 0);
        }
    }

    private void drawOutlines() {
        // The raw list is cast to List<Polygon>, so every element must be a Polygon or the loop
        // throws ClassCastException.
        for(Polygon p : (List<Polygon>) mapView.getNaoMapController().getCurrentLevel().getOutdoorBridge().getPoints()){
            painter.drawPath(p,Color.DKGRAY, 0.1f); 
        }
    }

    /* @see OverlayRenderer */
    @Override
    public void onSelect(PositionFix loc) {
    }

    @Override
    public void setVertices(float[] v, boolean isClickEvent) {
    }

    @Override
    public void applyTransform(LevelNode newNode, float[] newCoords) {
        // On a level without an outdoor bridge the previous picture is kept, but isEnabled is
        // false there, so draw skips it.
        if (newNode.hasOutdoorBridge()) {
            picture = findPicture(newNode.getOutdoorBridge());
            if(picture==null){
                picture = new Picture();
                // Swapping the painter's canvas for the recording canvas makes the drawPath calls
                // in drawOutlines go into the picture at the current viewport size.
                painter.setCanvas(picture.beginRecording(
                        painter.getViewportWidth(), painter.getViewportHeight()));
                drawOutlines();
                picture.endRecording();
                pictureCache.put(newNode.getBuildingId(), picture);
            }
        }
    }   

    @Override
    public void setMatrix(float[] matrix) {
    }

    @Override
    public void draw() {
        if (isEnabled()) {
            mapView.setBackgroundColor(Color.WHITE);
            drawCachedPicture();
        }
    }

    @Override
    public boolean isEnabled() {
        return this.mapView.getNaoMapController().getCurrentLevel()!=null && this.mapView.getNaoMapController().getCurrentLevel().hasOutdoorBridge();
    }

    public Picture findPicture(GeoReferencedItem gri) {
        Iterator it = pictureCache.entrySet().iterator();
        Picture pic=null;
        // The scan stops at the first entry whose key matches.
        while (it.hasNext() && pic==null) {
            Map.Entry pairs = (Map.Entry)it.next();
            // The Integer key is unboxed, so ids are compared by value, not by reference.
            if((Integer)pairs.getKey()==gri.getSource().getBuildingId()){
                pic = (Picture) pairs.getValue();
            }
        }
        return pic;
    }
}
