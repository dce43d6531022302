/*
 * Draws an indoor map and turns touch input and programmatic calls into pan, zoom and rotation of
 * the current base layer (a MapPainter). Touch events go to a GestureDetector, which sets
 * touchMode, and to a TouchHandler, which calls back into getPositionAndScale at gesture start and
 * into setPositionAndScale as fingers move. Those callbacks then pan, pinch-rotate-zoom or
 * tilt-zoom relative to the center and zoom stored at gesture start. The animations do not
 * transform the view; each frame writes interpolated center, scale or rotation straight into
 * baseLayer. Enabled OverlayRenderers are told about pans, taps, level changes and position fixes,
 * and onDraw paints the overlays once the controller reports the map is ready and loaded.
 */
package com.telmeno.naologger.views;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import app.auth.NaoMapController;

import app.beacon.GeoPoint;
import app.beacon.LevelNode;
import app.beacon.PositionFix;

import app.json.GeoMath;

import app.map.overlay.MapPainter;
import app.map.overlay.OverlayLayer;
import app.map.overlay.OverlayManager;

import java.util.ArrayList;

public class NaoMapView extends View implements TouchHandler.Callback,
        Animation.AnimationListener {

    /**
     * Set by init before anything reads resources; updateDisplaySize depends on it.
     */
    private Context context;
    /** The display size in pixels */
    private int displayWidth, displayHeight;


    /** Current logical map base layer */
    private MapPainter baseLayer;
    /** Keeps track of touch events */
    private TouchHandler touchHandler = new TouchHandler(this);

    protected final int panThreshold = 20;
    protected final int shortDuration = 300;
    protected final int longDuration = 800;

    /**
     * The map controller
     */
    private NaoMapController mapController;

    /**
     * Built in init from baseLayer; onDraw draws every overlay it lists on top of the base layer's
     * canvas transform.
     */
    private OverlayManager overlayManager;

    /**
     * Map center and zoom at the start of a gesture
     */
    private float startCenterX, startCenterY;
    /**
     * Gesture-start values written by storeGestureStart; pan subtracts the screen offset from the
     * start center, and tiltZoom scales from startZoom, so offsets are measured from the gesture
     * start, not from the previous move.
     */
    private float startZoom;
    /**
     * Map action mode: 0 none, 1 pan, 2 single tap, 3 multi-touch,
     * 4 double tap, 5 long press
     */
    private int touchMode = 0;
    /** Used to detect double-tap or long press gestures */
    GestureDetector gestureDetector;
    /**
     * Built from app resources in init and handed out through getIconProvider.
     */
    private BeaconIconSet iconProvider;

    /**
     * Renderers added by addRenderer; each enabled one is told about pans, taps, level changes and
     * position fixes, and release empties the list.
     */
    private ArrayList<OverlayRenderer> renderers;
    private Vibrator vibrator;

    /**
     * Order matters: baseLayer must exist before OverlayManager is built from it, and context must
     * be stored before updateDisplaySize reads its resources.
     */
    private void init(Context context) {
        this.context = context;
        Resources res = context.getResources();
        baseLayer = new MapPainter(this);

        renderers = new ArrayList<OverlayRenderer>();
        iconProvider = new BeaconIconSet(res, getContext());
        updateDisplaySize();
        overlayManager = new OverlayManager(baseLayer, this);

        gestureDetector = new GestureDetector(this.context,
                new GestureDetector.SimpleOnGestureListener() {
                    /** Double tap starts the tilt zoom mode */
                    @Override
                    public boolean onDoubleTap(MotionEvent event) {
                        // Mode 4 makes applyGesture run tiltZoom on single-finger moves until the
                        // finger lifts and onTouchEvent resets the mode to 0.
                        touchMode = 4;
                        return true;
                    }

                    /**
                     * Long press is reported as a tap when the finger is released
                     */
                    @Override
                    public void onLongPress(MotionEvent e) {
                        // Mode 5 makes the next ACTION_UP report a tap with longPress set to true.
                        touchMode = 5;
                        super.onLongPress(e);
                    }

                    /**
                     * Let this gesture be processed at onTouchEvent() callback
                     */
                    @Override
                    public boolean onSingleTapUp(MotionEvent event) {
                        touchMode = 2;
                        return true;
                    }
                }
        );

        vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Orientation decides which metric is the width: in landscape the larger dimension is the
     * width, in portrait the smaller, so a 1080x1920 display in landscape gives width 1920 and
     * height 1080.
     */
    private void updateDisplaySize() {
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        displayWidth = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math
                .max(dm.widthPixels, dm.heightPixels) : Math.min(dm.widthPixels,
                dm.heightPixels);
        displayHeight = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math
                .min(dm.widthPixels, dm.heightPixels) : Math.max(dm.widthPixels,
                dm.heightPixels);
    }

    public NaoMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Animates only the scale, from the current value to z over shortDuration; center and rotation
     * stay as they are.
     */
    public void animateZoom(float z) {
        Animation a = new ZoomAnimation(baseLayer.getScale(), z);
        a.setDuration(shortDuration);
        startAnimation(a);
    }

    public void resetZoom() {
        zoomToMapWidth(1.0f);
    }

    // The location toggle's name: the whole map, centred.
    public void resetView() {
        resetZoom();
    }

    /**
     * Chooses the scale at which z map widths fill the display and centers on the middle of the
     * viewport; for example, display width 1080, viewport width 2160 and z 1 give scale 0.5. Does
     * nothing while the base layer is detached.
     */
    public void zoomToMapWidth(float z) {
        if (baseLayer.isDetached()) return;
        float targetZ = displayWidth * z / baseLayer.getViewportWidth();
        animateTo(new float[]{baseLayer.getViewportWidth() / 2, baseLayer.getViewportHeight() / 2}, targetZ);
    }

    public void zoomIn() {
        // A factor of 1.2 here and 0.8 in zoomOut, so zooming in then out leaves 0.96 of the
        // starting scale.
        animateZoom((float) (baseLayer.getScale() * 1.2));
    }

    public void zoomOut() {
        animateZoom((float) (baseLayer.getScale() * 0.8));
    }

    public BeaconIconSet getIconProvider() {
        return iconProvider;
    }

    /**
     * Getter for the map display height
     *
     * @return The height at which the map is displayed
     */
    public int getmDisplayHeight() {
        return displayHeight;
    }

    /**
     * Getter for the map display width
     *
     * @return The width at which the map is displayed
     */
    public int getmDisplayWidth() {
        return displayWidth;
    }

    @Override
    public boolean isInEditMode() {
        return true;
    }

    /**
     * Animates the map view to the specified center and zoom level
     *
     * @param endPos     Target map center
     * @param targetZoom Target zoom factor
     */
    public void animateTo(float[] endPos, float targetZoom) {

        // The flag set here is cleared in onAnimationEnd.
        if (mapController != null) getNaoMapController().setAnimating(true);
        // Captures the current center before any animation starts; it is the starting point of the
        // pan.
        float startPos[] = new float[]{baseLayer.getCenterX(), baseLayer.getCenterY()};


        // The set shares one interpolator, so zoom and pan move in step over longDuration.
        AnimationSet set = new AnimationSet(true);
        set.setFillEnabled(true);
        Animation a = new ZoomAnimation(baseLayer.getScale(), targetZoom);
        a.setDuration(longDuration);

        set.addAnimation(a);
        startAnimation(a);
        a = new PanAnimation(startPos[0], endPos[0], startPos[1], endPos[1]);
        a.setDuration(longDuration);
        set.addAnimation(a);
        // Called before the set is started, so an animation clear triggered by notifyMapMoved
        // cannot cancel the set.
        notifyMapMoved();
        // This listener gets onAnimationEnd, which clears the controller's animating flag set
        // above.
        set.setAnimationListener(this);
        startAnimation(set);

    }

    /**
     * One-shot switch: when the feature flag is set, the running animation is cleared once and the
     * flag is reset, so later calls do nothing until it is set again.
     */
    public void stopAnimationIfRequested() {
        if (!FeatureFlags.getInstance().stopAnimationOnce) return;
        stopAnimation();
        FeatureFlags.getInstance().stopAnimationOnce = false;
    }

    /**
     * Does nothing unless the notifyOnMove feature flag is on; otherwise it clears the running
     * animation and then tells the controller.
     */
    public void notifyMapMoved() {
        if (!FeatureFlags.getInstance().notifyOnMove) return;
        stopAnimation();
        if (mapController != null) mapController.onMapMoved();
    }

    /**
     * Modify the map base layer to display map from a different level
     *
     * @param level Level to display map for
     */
    public void setLevel(LevelNode level) {
        // A null level is ignored; any running animation is stopped before the viewport changes.
        if (level == null) return;
        stopAnimation();
        float[] pos = new float[2];
        // With no viewport yet, pos is still zero, so the map starts centered at (0, 0) of the new
        // level.
        if (baseLayer.getViewport() == null) {
            baseLayer.setViewport(level.getBridge());
            baseLayer.setCenter(pos[0], pos[1]);
        } else {
            // Keeps the same geographic point at the center: the old center is converted into
            // pixels on the new level's bridge before the viewport changes.
            GeoPoint currentPos = baseLayer.getCenter();
            double angle = GeoMath
                    .toRadians(baseLayer.getViewportX());
            float scale = baseLayer.getScaleFactor();
            level.getBridge().geoToPixel(
                    currentPos.getLatitude(), currentPos.getLongitude(), pos);
            baseLayer.setViewport(level.getBridge());
            // Rotation is shifted by the change in the viewport's angle (after toRadians), and
            // scale by the ratio of old to new scale factor, so the map keeps its on-screen
            // orientation and size.
            baseLayer.setRotation(
                    (float) (GeoMath.toRadians(baseLayer.getViewportX())
                            - angle + baseLayer.getRotation()));
            baseLayer.setScale(baseLayer.getScale() * scale
                    / baseLayer.getScaleFactor());
            baseLayer.setCenter(pos[0], pos[1]);
        }

        // Enabled renderers get the new level and the center in new-level pixels.
        for (OverlayRenderer renderer : renderers) {
            if (!renderer.isEnabled()) continue;
            renderer.applyTransform(level, pos);
        }

        refresh();
    }

    /**
     * Reverse map a point from screen coordinates to logical coordinates
     *
     * @param event Touch event from screen
     * @return Coordinates corresponding to the screen location
     */
    protected PointF screenToMap(MotionEvent event) {
        double r = baseLayer.getRotation();
        double c = Math.cos(r);
        double s = Math.sin(r);

        float x = event.getX() - displayWidth / 2;
        float y = event.getY() - displayHeight / 2;

        float z = baseLayer.getScale();
        double dx = x / z;
        double dy = y / z;

        float mapX = baseLayer.getCenterX() + (float) (dx * c + dy * s);
        float mapY = baseLayer.getCenterY() + (float) (dy * c - dx * s);
        return new PointF(mapX, mapY);
    }

    @Override
    public MapPainter getObjectAt(TouchHandler.TouchState t) {
        // Every touch targets the base layer, whatever the touch state.
        return baseLayer;
    }

    private void stopAnimation() {
        clearAnimation();
    }

    /**
     * Drives the map center instead of moving the view: applyTransformation ignores the
     * Transformation and writes the linearly interpolated center into baseLayer each frame.
     */
    public class PanAnimation extends TranslateAnimation {
        float startX, endX, startY, endY;

        public PanAnimation(float startX, float endX, float startY, float endY) {
            super(startX, endX, startY, endY);
            this.startX = startX;
            this.endX = endX;
            this.startY = startY;
            this.endY = endY;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float x = startX + ((endX - startX) * interpolatedTime);
            float y = startY + ((endY - startY) * interpolatedTime);
            baseLayer.setCenter(x, y);
        }

    }

    /**
     * Both angles are normalized with GeoMath.wrapRadians, and each frame adds the wrapped
     * difference scaled by interpolatedTime, then writes the angle to baseLayer.
     */
    public class RotationAnimation extends RotateAnimation {
        float startAngle, endAngle;

        public RotationAnimation(float startAngle, float endAngle) {
            super(startAngle, endAngle, 0, 0);
            this.startAngle = (float) GeoMath.wrapRadians(startAngle);
            this.endAngle = (float) GeoMath.wrapRadians(endAngle);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float angle = (float) (startAngle + GeoMath.wrapRadians(endAngle - startAngle) * interpolatedTime);
            baseLayer.setRotation(angle);
        }

    }

    /**
     * Interpolates the scale linearly and writes it into baseLayer; the inherited scale with pivot
     * (0, 0) is not applied because the Transformation is left untouched.
     */
    public class ZoomAnimation extends ScaleAnimation {
        float startZoom, endZoom;

        public ZoomAnimation(float startZoom, float endZoom) {
            super(startZoom, endZoom, 0, 0);

            this.startZoom = startZoom;
            this.endZoom = endZoom;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float zoom = startZoom + ((endZoom - startZoom) * interpolatedTime);
            baseLayer.setScale(zoom);
        }

    }

    public void vibrate(long[] pattern) {
        if (vibrator.hasVibrator()) {
            // A repeat index of -1 plays the pattern once; devices without a vibrator are skipped.
            vibrator.vibrate(pattern, -1);
        }
    }

    /**
     * Rotation motion event handler
     *
     * @param dr Absolute target rotation angle
     */
    public void rotate(float dr) {
        if (baseLayer.isDetached()) return;
        // Sets an absolute angle taken from the pinch gesture, not an increment.
        baseLayer.setRotation(dr);
        stopAnimationIfRequested();
    }

    /**
     * Zoom motion event handler
     *
     * @param dz Absolute target zoom level
     */
    public void zoom(float dz) {
        if (baseLayer.isDetached()) return;
        baseLayer.setScale(dz);
        stopAnimationIfRequested();
    }

    /**
     * Pan motion event handler
     *
     * @param dx Incremental horizontal pan distance in screen pixels
     * @param dy Incremental vertical pan distance in screen pixels
     */
    public void pan(float dx, float dy) {
        if (baseLayer.isDetached()) return;
        float z = baseLayer.getScale();
        double r = baseLayer.getRotation();
        // Rotates the screen offset into map axes by the map rotation and divides by zoom; with
        // rotation 0, zoom 2 and dx 40, the center moves to startCenterX - 20.
        float x = (float) (dx * Math.cos(r) + dy * Math.sin(r));
        float y = (float) (-dx * Math.sin(r) + dy * Math.cos(r));
        float endPos[] = new float[]{startCenterX - x / z, startCenterY - y / z};

        // Enabled renderers get the new center before the base layer moves.
        for (OverlayRenderer re : renderers) {
            if (!re.isEnabled()) continue;
            re.setMatrix(endPos);
        }

        baseLayer.setCenter(endPos[0], endPos[1]);

        notifyMapMoved();
        stopAnimationIfRequested();
    }

    /**
     * Single tap motion event handler
     *
     * @param point Map coordinates of the tap
     * @param longPress Whether the tap was a long press
     */
    public void onTap(float[] point, boolean longPress) {
        if (baseLayer.isDetached()) return;
        for (OverlayRenderer re : renderers) {
            if (!re.isEnabled()) continue;
            re.setVertices(point, longPress);
        }
    }

    /**
     * Convenience funtion to trigger view refresh.
     */
    public void refresh() {
        postInvalidate();
    }

    /**
     * Map rotation animation reset
     */
    public void resetRotation() {
        // Turns from the current rotation back to 0 over shortDuration.
        Animation a = new RotationAnimation(baseLayer.getRotation(), 0);
        a.setDuration(shortDuration);
        notifyMapMoved();
        startAnimation(a);
    }

    @Override
    public void selectObject(Object obj, TouchHandler.TouchState ts) {
        selectBaseLayer((MapPainter) obj, ts);
    }

    public void selectBaseLayer(MapPainter t, TouchHandler.TouchState ts) {
        // Only a touch-down swaps in the touched layer; since getObjectAt returns baseLayer, this
        // assigns it to itself. The view is refreshed in any case.
        if (ts.isDown())
            baseLayer = t;
        refresh();
    }

    @Override
    public boolean setPositionAndScale(Object obj, TouchHandler.GestureState g, TouchHandler.TouchState ts) {
        return applyGesture((MapPainter) obj, g, ts);
    }

    public boolean applyGesture(MapPainter t, TouchHandler.GestureState g, TouchHandler.TouchState ts) {
        // Multi-touch wins over the other modes. Otherwise panning only starts once the offset
        // from the gesture start is over 20 px: offset (12, 16) is exactly 20 and does not pan,
        // (15, 16) is about 21.9 and does. After that, mode 1 holds until ACTION_UP resets it.
        if (ts.isMultiTouch()) {
            rotate(g.getAngle());
            zoom(g.getScale());
            touchMode = 3;
        } else if (touchMode == 4) {//double tap down
            tiltZoom(g.getOffsetY());
        } else {
            float dtx = g.getOffsetX();
            float dty = g.getOffsetY();

            if (Math.sqrt(dtx * dtx + dty * dty) > 20) {
                touchMode = 1;
            }

            if (touchMode == 1) {
                pan(g.getOffsetX(), g.getOffsetY());
            }
        }
        refresh();
        return true;
    }

    @Override
    public void getPositionAndScale(Object obj, TouchHandler.GestureState g) {
        storeGestureStart((MapPainter) obj, g);
    }

    public void storeGestureStart(MapPainter t, TouchHandler.GestureState g) {
        // Seeds the gesture state with the current scale and rotation, so pinch values start from
        // the map's present zoom and angle; the start center and zoom are also kept for pan and
        // tiltZoom.
        g.set(0, 0, true, t.getScale(), false, t.getScale(), t.getScale(), true, t.getRotation());
        startCenterX = t.getCenterX();
        startCenterY = t.getCenterY();
        startZoom = t.getScale();
    }

    /**
     * Map tilt zoom, works like two-finger zoom.
     *
     * @param dy relative tilt distance in screen pixels
     */
    public void tiltZoom(float dy) {
        if (baseLayer.isDetached()) return;
        // Dragging down zooms out and dragging up zooms in: dy 100 halves startZoom, dy -200
        // doubles it, and dy 200 or more would reach zero or less, so the result is clamped to
        // 0.1.
        double z = startZoom * (1 - dy / 200f);
        zoom((float) (z < 0.1 ? 0.1 : z));
    }

    /**
     * Each enabled renderer receives the fix through onSelect.
     */
    public void onPositionFix(PositionFix fix) {
        for (OverlayRenderer re : renderers) {
            if (!re.isEnabled()) continue;
            re.onSelect(fix);
        }
    }

    public void addRenderer(OverlayRenderer overlay) {
        renderers.add(overlay);
    }

    /**
     * Stops the animations and drops the renderers when the map fragment goes away.
     */
    public void release() {
        stopAnimation();
        renderers.clear();
    }

    public NaoMapController getNaoMapController() {
        return mapController;
    }

    public void setNaoMapController(NaoMapController mapController) {
        this.mapController = mapController;
    }

    /**
     * Convenience method to get map base layer
     *
     * @return Current map base layer displayed on the view
     */
    public MapPainter getCurrentBaseLayer() {
        return baseLayer;
    }

    /**
     * Convenience method to get the geographic point at the screen center
     *
     * @return Geographic point at the center of the view
     */
    public GeoPoint getScreenCenterLLAPoint() {
        return baseLayer.getCenter();
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (mapController != null) getNaoMapController().setAnimating(false);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    public OverlayManager getOverlayFactory() {
        return overlayManager;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws nothing until a controller is set and reports it is ready and the map is loaded.
        if (mapController == null || !mapController.isReady() || !mapController.isMapLoaded()) {
            return;
        }
        // Recomputed on every frame so an orientation change takes effect before screenToMap and
        // zoomToMapWidth next use the size.
        updateDisplaySize();


        canvas.drawColor(Color.WHITE);
        if (baseLayer != null) {
            // save and restore bracket the base layer's canvas setup, so its transform applies
            // only to the overlays drawn here.
            canvas.save();
            baseLayer.beginDraw(canvas);
            for (OverlayLayer layer : (ArrayList<OverlayLayer>) overlayManager.getOverlays()) {
                layer.draw();
            }
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Runs before the detector sees this up event, so it acts on the mode left by earlier
            // events. Mode 0, with no pan or pinch yet, also counts as a tap; the mode then resets
            // for the next gesture.
            if (touchMode == 2 || touchMode == 5 || touchMode == 0) {
                PointF point = screenToMap(event);
                onTap(new float[]{point.x, point.y}, touchMode == 5);
            }
            touchMode = 0;
        }

        gestureDetector.onTouchEvent(event);

        // The detector only updates touchMode; the TouchHandler result is what the view returns.
        return touchHandler.onTouchEvent(event);
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener l) {
        super.setOnLongClickListener(l);
    }
}
