/*
 * Keeps two position fixes, one fed by fused updates and one by GPS updates, and draws an icon at
 * each fix's map position when its feature flag is on. Each update creates its fix on the first
 * call and updates it in place afterwards. The altitude comes from the current level whenever one
 * is set. The new position is converted to screen coordinates and a 500 ms PositionAnimation
 * starts, sliding the fix's map position from where it is now to that point. draw only reads the
 * positions that the animation writes. updateOsLocation and updateGpsLocation forward to the two
 * handlers.
 */
package app.map.overlay;

import android.location.Location;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import app.beacon.GeoPoint;
import app.beacon.LevelNode;
import app.beacon.PositionFix;

import com.telmeno.helpers.Log;
import com.telmeno.naologger.views.FeatureFlags;
import com.telmeno.naologger.views.NaoMapView;
import com.telmeno.naologger.views.OverlayRenderer;

/**
 * Overlay that renders the fused and GPS positions.
 */
public class LocationOverlay2 extends OverlayLayer implements OverlayRenderer{
    private PositionFix fusedFix;
    private PositionFix gpsFix;
    public final String tag = this.getClass().getSimpleName();
    /**
     * Holds the same view passed to the superclass; the update handlers use it for controller
     * lookups and to start animations.
     */
    protected NaoMapView mapView3;

    public LocationOverlay2(MapPainter painter, NaoMapView mapView2){
        super(painter, mapView2);
        mapView3 = mapView2;
        mapView2.addRenderer(this);
    }

    /* @see OverlayRenderer */
    @Override
    public void onSelect(PositionFix loc) {
    }

    @Override
    public void setVertices(float[] v, boolean isClickEvent) {
    }

    @Override
    public void applyTransform(LevelNode oldNode, float[] newCoords) {
    }

    @Override
    public void setMatrix(float[] matrix) {
    }

    @Override
    public void draw() {
        if (isEnabled()) { 
            drawFixIcons();
        }
    }


    public void drawFixIcons(){
        if(fusedFix!=null && FeatureFlags.getInstance().showFusedLocation){
            // Map positions are truncated to whole pixels before drawing.
            int[] lv = {(int) fusedFix.getNaoPosX(), (int) fusedFix.getNaoPosY()};
            painter.scaleAt(1.0f / painter.getScale(), lv[0], lv[1]);
            painter.drawIconAnchored(20,lv[0], lv[1]);
            painter.scaleAt(painter.getScale(), lv[0], lv[1]);
        }
        if(gpsFix!=null && FeatureFlags.getInstance().showGpsLocation){
            int[] lv = {(int) gpsFix.getNaoPosX(), (int) gpsFix.getNaoPosY()};
            painter.scaleAt(1.0f / painter.getScale(), lv[0], lv[1]);
            painter.drawIconUpright(21,  lv[0], lv[1]);
            painter.scaleAt(painter.getScale(), lv[0], lv[1]);
        }
    }

    /**
     * Handles a fused location update.
     *
     * @param loc current fused location of the device.
     */
    public void onFusedLocation(Location loc) {
        Log.restricted(tag,"onFusedLocationUpdates >> loc: " + loc.toString());
        PositionFix fix = fusedFix;
        if (fix == null) {
            // When a level is current, its altitude replaces the device altitude, so the fix sits
            // on the displayed floor.
            fix = new PositionFix(loc.getLongitude(), loc.getLatitude(), mapView3.getNaoMapController().getCurrentLevel() != null ? mapView3.getNaoMapController().getCurrentLevel().getAltitude() :  loc.getAltitude(), loc.getAccuracy(), 0.0f, loc.getBearing(), loc.hasAltitude(), 0.0f);
            fusedFix = fix;
        } else {
            // The existing fix is updated in place, so an animation that still holds it keeps
            // writing to the same object the overlay draws.
            fix.updatePositionFull(loc.getLongitude(), loc.getLatitude(), mapView3.getNaoMapController().getCurrentLevel() != null ? mapView3.getNaoMapController().getCurrentLevel().getAltitude() : loc.getAltitude(), loc.getAccuracy(), 0.0f, loc.getBearing(), loc.hasAltitude(), 0.0f);
        }
        GeoPoint locPoint = new GeoPoint(fix.getLongitude(), fix.getLatitude(), fix.getAltitude());
        float[] locCoords = this.painter.toScreen(locPoint);
        AnimationSet as = new AnimationSet(true);
        as.setFillEnabled(true);
        // The animation starts at the fix's current map position and ends at the freshly converted
        // screen coordinates.
        Animation ta = new PositionAnimation(fix, locCoords[0], locCoords[1]);
        ta.setDuration(500);
        as.addAnimation(ta);
        // While the map controller is animating, the new location is stored in the fix but no
        // slide starts, so the icon stays at its old map position until a later update animates
        // it.
        if (!mapView3.getNaoMapController().isAnimating()) {
            mapView3.startAnimation(as);
        }
    }

    /**
     * Handles a GPS location update.
     *
     * @param loc current gps location of the device.
     */
    public void onGpsLocation (Location loc){
        Log.restricted(tag,"onGpsLocationUpdates >> loc: " + loc.toString());
        PositionFix fix = gpsFix;
        if (fix == null) {
            // Built the same way as the fused fix, including the level altitude override.
            fix = new PositionFix(loc.getLongitude(), loc.getLatitude(), mapView3.getNaoMapController().getCurrentLevel() != null ? mapView3.getNaoMapController().getCurrentLevel().getAltitude() :  loc.getAltitude(), loc.getAccuracy(), 0.0f, loc.getBearing(), loc.hasAltitude(), 0.0f);
            gpsFix = fix;
        } else {
            fix.updatePositionFull(loc.getLongitude(), loc.getLatitude(), mapView3.getNaoMapController().getCurrentLevel() != null ? mapView3.getNaoMapController().getCurrentLevel().getAltitude() : loc.getAltitude(), loc.getAccuracy(), 0.0f, loc.getBearing(), loc.hasAltitude(), 0.0f);
        }
        GeoPoint locPoint = new GeoPoint(fix.getLongitude(), fix.getLatitude(), fix.getAltitude());
        float[] locCoords = this.painter.toScreen(locPoint);
        AnimationSet as = new AnimationSet(true);
        as.setFillEnabled(true);
        Animation ta = new PositionAnimation(fix, locCoords[0], locCoords[1]);
        ta.setDuration(500);
        as.addAnimation(ta);
        if (!this.mapView3.getNaoMapController().isAnimating()) {
            mapView3.startAnimation(as);
        }
    }

    /**
     * Moves a PositionFix towards new screen coordinates.
     */
    private class PositionAnimation extends TranslateAnimation {
        /**
         * These copies of the TranslateAnimation bounds are kept because applyTransformation
         * interpolates with them itself.
         */
        float fromX;
        float toX; 
        float fromY;
        float toY;
        PositionFix fix;
        /**
         * Only the three-argument constructor sets fix, and applyTransformation writes to fix.
         */
        public PositionAnimation(float fromX, float toX, float fromY, float toY){
            super(fromX, toX, fromY, toY);
            this.fromX = fromX;
            this.toX = toX;
            this.fromY = fromY;
            this.toY = toY;
        }
        public PositionAnimation(PositionFix fix, float toX, float toY){
            this(fix.getNaoPosX(), toX, fix.getNaoPosY(), toY);
            this.fix = fix;
        }
        @Override
        protected void applyTransformation(float interpolatedTime,
                Transformation t) {
            // Linear interpolation: with fromX 100, toX 200 and interpolatedTime 0.25, x is 125.
            float x = fromX + (toX- fromX) * interpolatedTime;
            float y = fromY + (toY- fromY) * interpolatedTime;
            // The result goes into the fix, not into the Transformation, so the view itself stays
            // still and only the drawn icon moves.
            fix.setNaoPos(x, y);
        }
        
    }
    
    @Override
    public boolean isEnabled() {
        // Enabled if either flag is on; drawFixIcons still checks each flag before drawing its own
        // icon.
        return FeatureFlags.getInstance().showFusedLocation || FeatureFlags.getInstance().showGpsLocation;
    }

    /*
     * The main controller hands the locations on under these names.
     */
    public void updateOsLocation(Location loc) {
        onFusedLocation(loc);
    }

    public void updateGpsLocation(Location loc) {
        onGpsLocation(loc);
    }
}
