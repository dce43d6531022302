/*
 * Draws the trackables of a TrackableController session and turns taps into selection. Each
 * trackable appears as a tinted icon with a validity dot, plus a selection box, range disk, label
 * and age text when it applies. The constructor links the overlay to the session and the view and
 * caches the icon size. draw only works when the flag is on, the view is zoomed in enough and the
 * session is logging. It filters trackables by level, distance and mode, draws them, then pushes
 * updates through the session's result handler. setVertices picks the trackable nearest a screen
 * point and updates selection and queue. Trackables without a latitude are drawn at the view
 * centre.
 */
package app.map.overlay;

import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import app.beacon.GeoPoint;
import app.beacon.LevelNode;
import app.beacon.LocationFix2;
import app.beacon.PositionFix;
import app.meltera.TrackableController;

import com.telmeno.naologger.views.FeatureFlags;
import com.telmeno.naologger.views.NaoMapView;
import com.telmeno.naologger.views.OverlayRenderer;

import java.util.ArrayList;
import java.util.Random;

/**
 * Draws the trackable overlays.
 */
public class TrackableOverlay extends OverlayLayer implements OverlayRenderer{
    private TrackableController session;
    private final int iconWidth;
    private final int iconHeight;
    /**
     * When true, drawTrackable skips every trackable whose building is not pinned in the session.
     */
    private boolean selectionLocked = false;

    public TrackableOverlay(NaoMapView mapView2, TrackableController session){
        super(mapView2.getCurrentBaseLayer(), mapView2);
        this.session = session;
        session.setOverlay(this);
        mapView2.addRenderer(this);
        this.iconWidth = mapView2.getIconProvider().getTrackableIconWidth();
        this.iconHeight = mapView2.getIconProvider().getTrackableIconHeight();
    }

    private void drawSelectionBox(float[] v){
        float boxSize = iconWidth * 0.88f;
        float boxSizeY = iconHeight * 0.88f;
        // The box is placed against the icon anchor. With iconWidth 50 the box is 44 wide, and x0
        // is v[0] + 32 − 22 = v[0] + 10.
        float x0 = v[0] + iconWidth * 0.64f -boxSize / 2f;
        float y0 = v[1] - iconHeight * 0.63f -boxSizeY / 2f;
        painter.drawRect(Color.YELLOW, x0, y0, boxSize, boxSizeY, iconWidth * 0.06f);
    }


    private void drawTrackable(LocationFix2 trackable) {
        if(selectionLocked && ! session.isPinned(trackable.getBuilding())){
            return;
        }
        float scale = getTrackableScale();
        GeoPoint p = trackable.getPoint();
        if(!trackable.hasLatitude()){
            p = painter.getCenter();
        }
        float[] v = painter.toScreen(p);
        int shift = 3;
        // lutAngle is building mod 9. Its quotient and remainder by 3, minus 1, give −1..1
        // offsets, which spread trackables sharing a point over a 3×3 grid. Building 14 gives 5,
        // so offsetX is 0 and offsetY is 0.2 × scaleFactor.
        int lutAngle = trackable.getBuilding()%(3*shift);
        float offsetX = ((lutAngle/shift)-1)*painter.getScaleFactor()*0.2f;
        float offsetY = ((lutAngle%shift)-1)*painter.getScaleFactor()*0.2f;
        v[0] += offsetX;
        v[1] += offsetY;

        // && binds tighter than ||, so a flagged building gets its range disk even without a
        // latitude.
        if(trackable.hasLatitude() && session.isCurrentOrQueued(trackable) || session.isFlagged(trackable.getBuilding())){
            drawTrackableRange(trackable, v);
        }
        painter.scaleAt(scale, v[0], v[1]);
        painter.rotateAt(-painter.getNormalizedRotation(), v[0], v[1]);
        if(session.isCurrentOrQueued(trackable)){
            drawSelectionBox(v);
        }
        painter.drawTintedIcon(16, getTrackableColor(trackable), 0,v[0], v[1]-iconHeight);

        if(session.isTrackingMode() && session.isSelected(trackable.getBuilding())){
            painter.drawIcon(14,v[0]+0.015f*iconWidth, v[1]-iconHeight*1.365f);     
        }

        int pColor;
        // UNKNOWN and any unlisted value are red. FUTURE is the last case, so it needs no break.
        switch(trackable.getValidity()){
        case VALID:
            pColor = Color.GREEN;
            break;
        case WARNING:
            pColor = Color.rgb(0xff,0x80,0);
            break;
        case UNKNOWN:
        default:
            pColor = Color.RED;
            break;
        case FUTURE:
            pColor = Color.GREEN;
        }
        // The validity dot sits at the icon's upper-right corner, sized to a fifth of the icon
        // width.
        painter.drawPoint(v[0]+iconWidth,v[1]-iconHeight,iconWidth*0.2f,pColor);
        painter.rotateAt(painter.getNormalizedRotation(), v[0], v[1]);      
        painter.scaleAt(1.0f / scale, v[0], v[1]);   

        // The ring and info are drawn after the transforms are undone, using the same grid offset
        // as the icon.
        if(session.isCurrentOrQueued(trackable)){
            float[] offset = {offsetX,offsetY};     
            drawTrackableRing(trackable,offset);
            drawTrackableInfo(trackable,offset);
        }
    }


    private void drawTrackableRing(LocationFix2 trackable, float[] offset) {
        float scale = painter.getScale();
        float ringScale = getTrackableScale() * scale;
        // Here it is only reached for current or queued trackables, so it always gets yellow text
        // on black.
        int color = session.isCurrentOrQueued(trackable).booleanValue() ? Color.YELLOW : Color.BLACK;
        int bColor = session.isCurrentOrQueued(trackable).booleanValue() ? Color.BLACK : Color.TRANSPARENT;
        // The label is lifted half an icon height, scaled by the combined ring scale.
        float y = -0.5f * iconHeight * ringScale;
        GeoPoint p = trackable.getPoint();
        if(!trackable.hasLatitude()){
            p = painter.getCenter();
        }
        painter.drawTextAligned(trackable.getMac(),p, y, -painter.getNormalizedRotation(), color, bColor, 0.03f * iconHeight * ringScale, offset);
    }


    private void drawTrackableInfo(LocationFix2 trackable, float[] offset) {
        // The leading spaces push the age to the right of the anchor; the unknownAgeSeconds
        // sentinel shows as "n/a".
        String description = "           " + (trackable.getAgeSeconds()==LocationFix2.unknownAgeSeconds ? "n/a" : trackable.getAgeSeconds());
        GeoPoint p=null;
        if(trackable.hasLatitude()){
            p = trackable.getPoint();
        } else {
            p = painter.getCenter();
        }
       painter.drawText(description, p.getLongitude(), p.getLatitude(), 0.4f * iconHeight * getTrackableScale() * painter.getScale(), -painter.getNormalizedRotation(), 0xFFFFF000, Color.TRANSPARENT, 0.0f, "LEFT", offset);
    }

    private void drawTrackableRange(LocationFix2 trackable, float[] v) {
        // The trackable's heading times the scale factor is used as the radius of a
        // semi-transparent disk.
        double r = trackable.getHeading()*painter.getScaleFactor();
        int color = 0x503FA9D5;
        painter.drawPoint(v[0],v[1],(int)r,color);
    }

    private void updateTrackingState() {
        // Updates are pushed only when the flag is on and the service is ready or the session is
        // in non-tracking mode.
        if(FeatureFlags.getInstance().trackingUpdatesEnabled && (this.session.isServiceReady() || this.session.isNonTrackingMode())){
            session.getResultHandler().update();
            session.getResultHandler().refresh();
            session.getResultHandler().getView().update();
            session.getResultHandler().getView().refresh();
            session.getResultHandler().getView().redraw();
        }
    }

    private void drawVisibleTrackables() {
        ArrayList fixes = session.getLoggingTrackables();
        for (LocationFix2 fix:(ArrayList<LocationFix2>)fixes){
            // Current or queued trackables need only be on this level or lack a latitude. The
            // others must be on this level, be under 200 from the focus point, and be in tracking
            // mode or selected in non-tracking mode.
            if(session.isCurrentOrQueued(fix)){
                if( (session.isServiceReady() || session.isNonTrackingMode())
                        && (fix.getPoint().isOnLevel(mapView.getNaoMapController().getCurrentLevel()) || !fix.hasLatitude())){
                    drawTrackable(fix);
                }
            }	
            else if(
                    fix.getPoint().isOnLevel(mapView.getNaoMapController().getCurrentLevel())
                    && fix.getPoint().distanceTo(this.getFocusPoint())<200
                    && ((session.isTrackingMode() || (session.isNonTrackingMode() && session.isSelected(fix.getBuilding()) ))) ) {
                drawTrackable(fix);
            }
        }
    }

    public float getTrackableScale() {
        int iconSize = mapView.getIconProvider().getTrackableIconWidth();
        float fixedSize = 3; 
        // Sizes the icon to 3 × scaleFactor, capped so that scale × view scale is at most 0.5.
        // With scaleFactor 10 and width 60 this gives 0.5; at view scale 2 the product is 1.0, so
        // it becomes 0.25.
        float scale = (float) (fixedSize * painter.getScaleFactor()) / iconSize;
        float maxScale = 0.5f;
        float s = scale * painter.getScale();
        if(s>maxScale){
            scale = maxScale/painter.getScale();
        }
        return scale;
    }

    public LocationFix2 findNearestTrackable(float[] lv) {
        LocationFix2 trackable = null;
        // Starting at 100 means no trackable 100 or farther from the point can be returned.
        double dMin = 100;
        ArrayList al = session.getLoggingTrackables();
        for(LocationFix2 fix : (ArrayList<LocationFix2>)al){
            if(fix.getPoint().findCurrentLevel() == mapView.getNaoMapController().getCurrentLevel()){
                double d = fix.getPoint().distanceTo(painter.toGeoPoint(lv))
                        + ((new Random().nextInt(1))-1)/1000.0;
                if(d<dMin){
                    dMin = d;
                    trackable = fix;
                }
            }
        }
        // The final cut-off shrinks with zoom: at scale 2 and scaleFactor 10 it is 200 / 20 = 10.
        if(dMin<200.0f / (painter.getScale()*painter.getScaleFactor())){
            return trackable;
        }else {
            return null;
        }
    }

    private int getTrackableColor(LocationFix2 trackable) {
        int color;
        try {
            // The description is parsed as a colour string; any Throwable falls back to a fixed
            // colour. Both paths lower the alpha to 100 for trackables without a latitude.
            color =  Color.parseColor(trackable.getDescription());
        } catch (Throwable t) {
            // falls back to a default color
            color = 0xFFFCA1FF;
            if(!trackable.hasLatitude()){
                return ColorUtils.setAlphaComponent(color, 100);
            }
            return color;
        }
        if(!trackable.hasLatitude()){
            return ColorUtils.setAlphaComponent(color, 100);
        }
        return color;
    }

    private boolean isZoomedEnough() {
        // Both drawing and tap selection need the diagonal scale to be below 400.
        return painter.getDiagonalScale() < 400;
    }

    /* @see OverlayRenderer */
    @Override
    public void onSelect(PositionFix loc) {
    }

    @Override
    public void setVertices(float[] v, boolean isClickEvent) {
        if(session.isTrackingMode()){
            // A tap while zoomed out clears the selection.
            if(!isZoomedEnough()){
                session.selectTrackable(null);
            } else {
                LocationFix2 trackable = findNearestTrackable(v);
                session.selectTrackable(trackable);
                 // The queue is toggled on a click, or on any tap while something is queued. A
                 // click that hits nothing clears the queue.
                 if(isClickEvent || session.hasQueued()){
                     if(trackable!=null){
                        session.enableUpdates();
                        session.toggleQueued(trackable.getBuilding());
                    } else {
                        if(isClickEvent){
                              session.onQueueCleared();
                          }
                    }
                } 
            }
        // In tracking mode both panel refreshes run after every tap, including zoomed-out ones.
        session.getDisplayPanel().refreshQueue();
        session.getDisplayPanel().refreshSelection();
        }else if(session.isNonTrackingMode()){
            session.selectTrackable(findNearestTrackable(v));
            session.getDisplayPanel().refreshSelection();
            session.getDisplayPanel().refreshMap();
        }
    }

    @Override
    public void applyTransform(LevelNode oldNode, float[] newCoords) {
    }


    @Override
    public void setMatrix(float[] matrix) {
        if(session.isTrackingMode()){
                session.getDisplayPanel().refreshSelection();
                session.getDisplayPanel().refreshMap();
        }

    }

    @Override
    public void draw() {
        if(isEnabled() && isZoomedEnough()){
            if (session.isLogging()){
                drawVisibleTrackables();
                updateTrackingState();
            }
        }
    }

     public void selectTrackable(LocationFix2 trackable) {
         // If the trackable is on another known floor, the user is told and the current level
         // switches before the view animates.
         if(!trackable.getPoint().isOnLevel(mapView.getNaoMapController().getCurrentLevel()) && trackable.getPoint().findCurrentLevel()!=null){
             session.getDisplayPanel().showMessage("Selected Trackable is on floor "+ trackable.getPoint().findCurrentLevel().getFloorNumber());
             mapView.getNaoMapController().setCurrentLevel(trackable.getPoint().findCurrentLevel());
         }
         float scale = painter.getScale();
         if(!isZoomedEnough()){
             // When zoomed out, a zoom is derived from the screen diagonal: a diagonal of 2000 and
             // scaleFactor 10 give 2000 × 4 / 4000 = 2.0.
             scale = (float) (painter.getScreenDiagonal() * 4.0/ (painter.getScaleFactor()*400.0f));
         }
         float[] v = painter.toScreen(trackable.getPoint());
         mapView.animateTo(v, scale);  
     }

    @Override
    public boolean isEnabled() {
        return FeatureFlags.getInstance().showTrackables;
    }

    public void setTrackablesEnabled(boolean b) {
        // This flag lives on the shared FeatureFlags instance, so the change applies to every
        // reader of showTrackables.
        FeatureFlags.getInstance().showTrackables = b;
    }

    public void setEnabled(boolean b) {
        setTrackablesEnabled(b);
    }

    public void setSelectionLocked(boolean b) {
        selectionLocked = b; 
    }
}
