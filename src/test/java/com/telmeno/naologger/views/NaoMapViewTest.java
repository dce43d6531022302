package com.telmeno.naologger.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.telmeno.naologger.AppTestSupport;

import app.auth.NaoMapController;
import app.beacon.BeaconDevice;
import app.map.overlay.MapPainter;
import app.meltera.BluespotController;
import app.res.StringRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;


/**
 * The map of a synced site: its floor plan and beacons where the world file puts them, levels, gestures and taps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class NaoMapViewTest {

    // building.json of the sample site's Main Hall: the plan's corners, and its 200 x 120 px blueprints
    static final double WEST = 5.3698, EAST = 5.37029, NORTH = 43.29612, SOUTH = 43.2959;

    @Test
    public void mapShowsEachFloorPlanWithItsBeaconsAndAnswersLevelZoomAndTap() throws Exception {
        MainView main = AppTestSupport.openMainView(1, "Harbour production", "Evaluation");
        NaoMapView map = main.getMapViewInstance();
        NaoMapController maps = map.getNaoMapController();
        MapPainter painter = map.getCurrentBaseLayer();
        BluespotController beacons = main.getController().getBeaconManager();
        assertEquals("Ground floor", maps.getSource().getName());
        AppTestSupport.screenshot(main, "map.png");

        Bitmap frame = frame(map);
        assertPlanShown(frame, map);
        BeaconDevice reception = beacon(beacons, 5.3699, 62), upstairs = beacon(beacons, 5.37005, 66);
        float[] at = planPixel(5.3699, 43.296);
        float[] computed = painter.toScreen(reception.getPosition());
        assertEquals(at[0], computed[0], 0.5);
        assertEquals(at[1], computed[1], 0.5);
        assertTrue(iconNear(frame, screen(map, at), beacons.getBeaconColor(reception)));

        // the level button goes up to the first floor, with its own plan and beacon
        View up = main.findViewById(StringRes.b2);
        assertEquals(View.VISIBLE, up.getVisibility());
        up.performClick();
        assertTrue(AppTestSupport.await(() -> "First floor".equals(maps.getSource().getName()) && maps.isMapLoaded(), 10000));
        frame = frame(map);
        assertPlanShown(frame, map);
        assertFalse(iconNear(frame, screen(map, at), beacons.getBeaconColor(reception)));
        float[] upstairsAt = planPixel(5.37005, 43.29605);
        assertTrue(iconNear(frame, screen(map, upstairsAt), beacons.getBeaconColor(upstairs)));

        // two fingers spread to twice their distance: twice the zoom
        float zoom = painter.getScale();
        long t = SystemClock.uptimeMillis();
        touch(map, t, MotionEvent.ACTION_DOWN, 300, 500);
        touch(map, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 500, 400, 500);
        touch(map, t + 50, MotionEvent.ACTION_MOVE, 250, 500, 450, 500);
        touch(map, t + 100, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 250, 500, 450, 500);
        touch(map, t + 100, MotionEvent.ACTION_UP, 250, 500);
        assertEquals(2 * zoom, painter.getScale(), 0.01 * zoom);
        assertTrue(iconNear(frame(map), screen(map, upstairsAt), beacons.getBeaconColor(upstairs)));

        // a tap on the beacon selects it
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        float[] tap = screen(map, upstairsAt);
        t = SystemClock.uptimeMillis();
        touch(map, t, MotionEvent.ACTION_DOWN, tap[0], tap[1]);
        touch(map, t + 60, MotionEvent.ACTION_UP, tap[0], tap[1]);
        assertSame(upstairs, beacons.getSelectedBeacon());
    }

    @Test
    public void dragsPanFingersTurnAndZoomingOutStopsAtItsFloorAndHidesAndDeselectsBeacons() throws Exception {
        MainView main = AppTestSupport.openMainView(1, "Harbour production", "Evaluation");
        NaoMapView map = main.getMapViewInstance();
        MapPainter painter = map.getCurrentBaseLayer();
        BluespotController beacons = main.getController().getBeaconManager();
        BeaconDevice reception = beacon(beacons, 5.3699, 62);
        float zoom = painter.getScale(), x = painter.getCenterX(), y = painter.getCenterY();
        frame(map); // a phone draws the map before anyone touches it

        // one finger dragged 100 px right moves the map centre 100 screen px left; a 10 px wiggle is still a tap
        long t = SystemClock.uptimeMillis();
        touch(map, t, MotionEvent.ACTION_DOWN, 400, 600);
        touch(map, t + 50, MotionEvent.ACTION_MOVE, 450, 600);
        touch(map, t + 100, MotionEvent.ACTION_MOVE, 500, 600);
        touch(map, t + 150, MotionEvent.ACTION_UP, 500, 600);
        assertEquals(x - 100 / zoom, painter.getCenterX(), 0.01);
        assertEquals(y, painter.getCenterY(), 0.01);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        float[] at = screen(map, planPixel(5.3699, 43.296));
        t = SystemClock.uptimeMillis();
        touch(map, t, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(map, t + 50, MotionEvent.ACTION_MOVE, at[0] + 10, at[1]);
        touch(map, t + 100, MotionEvent.ACTION_UP, at[0] + 10, at[1]);
        assertEquals(x - 100 / zoom, painter.getCenterX(), 0.01);
        assertSame(reception, beacons.getSelectedBeacon());

        // two fingers turned a quarter turn clockwise turn the map with them
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        t = SystemClock.uptimeMillis();
        touch(map, t, MotionEvent.ACTION_DOWN, 300, 500);
        touch(map, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 500, 400, 500);
        touch(map, t + 50, MotionEvent.ACTION_MOVE, 300, 500, 300, 600);
        touch(map, t + 100, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 500, 300, 600);
        touch(map, t + 100, MotionEvent.ACTION_UP, 300, 500);
        assertEquals(Math.PI / 2, painter.getRotation(), 1e-3);
        assertEquals(zoom, painter.getScale(), 1e-3);

        // a double tap then a long drag down zooms out to the floor of 0.1, where beacons are neither drawn nor kept
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        t = SystemClock.uptimeMillis();
        touch(map, t, MotionEvent.ACTION_DOWN, 400, 600);
        touch(map, t + 50, MotionEvent.ACTION_UP, 400, 600);
        touch(map, t + 150, MotionEvent.ACTION_DOWN, 400, 600);
        touch(map, t + 200, MotionEvent.ACTION_MOVE, 400, 700);
        touch(map, t + 250, MotionEvent.ACTION_MOVE, 400, 1600);
        touch(map, t + 300, MotionEvent.ACTION_UP, 400, 1600);
        assertEquals(0.1f, painter.getScale(), 1e-6);
        assertFalse(iconNear(frame(map), screen(map, planPixel(5.3699, 43.296)), beacons.getBeaconColor(reception)));
        beacons.setSelectedBeacon(reception);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        at = screen(map, planPixel(5.3699, 43.296));
        t = SystemClock.uptimeMillis();
        touch(map, t, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(map, t + 50, MotionEvent.ACTION_UP, at[0], at[1]);
        assertEquals(null, beacons.getSelectedBeacon());
    }

    /** The plan's pixel of a place, from the corners of building.json (the world file says the same). */
    static float[] planPixel(double lon, double lat) {
        return new float[] {(float) (200 * (lon - WEST) / (EAST - WEST)), (float) (120 * (NORTH - lat) / (NORTH - SOUTH))};
    }

    /** Where the map view draws a plan pixel: its canvas is centred on the display, turned and zoomed. */
    static float[] screen(NaoMapView map, float[] plan) {
        MapPainter painter = map.getCurrentBaseLayer();
        double dx = (plan[0] - painter.getCenterX()) * painter.getScale();
        double dy = (plan[1] - painter.getCenterY()) * painter.getScale();
        double r = painter.getRotation();
        return new float[] {(float) (dx * Math.cos(r) - dy * Math.sin(r) + map.getmDisplayWidth() / 2),
                (float) (dx * Math.sin(r) + dy * Math.cos(r) + map.getmDisplayHeight() / 2)};
    }

    static Bitmap frame(NaoMapView map) {
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The current level's downloaded blueprint shows under its plan pixels (here the pixel 10,10). */
    static void assertPlanShown(Bitmap frame, NaoMapView map) {
        Bitmap plan = BitmapFactory.decodeFile(map.getCurrentBaseLayer().getViewport().getLocalPath());
        float[] at = screen(map, new float[] {10.5f, 10.5f});
        assertTrue(close(plan.getPixel(10, 10), frame.getPixel((int) at[0], (int) at[1]), 8));
    }

    /** A beacon icon is tinted with the beacon's colour: looks for that colour within 40 px of the place. */
    static boolean iconNear(Bitmap frame, float[] at, int color) {
        for (int x = Math.max(0, (int) at[0] - 40); x < Math.min(frame.getWidth(), at[0] + 40); x++) {
            for (int y = Math.max(0, (int) at[1] - 40); y < Math.min(frame.getHeight(), at[1] + 40); y++) {
                if (close(frame.getPixel(x, y), color, 4)) return true;
            }
        }
        return false;
    }

    static boolean close(int a, int b, int tolerance) {
        return Math.abs(Color.red(a) - Color.red(b)) <= tolerance && Math.abs(Color.green(a) - Color.green(b)) <= tolerance
                && Math.abs(Color.blue(a) - Color.blue(b)) <= tolerance;
    }

    static BeaconDevice beacon(BluespotController beacons, double lon, double altitude) {
        for (Object device : beacons.getVisibleBeacons()) {
            BeaconDevice beacon = (BeaconDevice) device;
            if (beacon.getPosition().getLongitude() == lon && beacon.getPosition().getFloor() == altitude) return beacon;
        }
        throw new AssertionError("no beacon at " + lon);
    }

    /** Hands the map view a touch event with one or two fingers at the given points. */
    static void touch(NaoMapView map, long time, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        MotionEvent event = MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        map.dispatchTouchEvent(event);
        event.recycle();
    }
}
