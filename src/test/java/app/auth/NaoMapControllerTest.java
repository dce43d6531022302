/*
 * Robolectric tests that open a MainView on a site through AppTestSupport and drive its map
 * controls. The first test checks that the level buttons follow the current floor. It also checks
 * that a fix on another floor loads that floor with the same centre and ground scale, and that the
 * down button returns. The second test sets a status text to reveal the mode toggles, then checks
 * that the rotate button turns the map back to north and that the recenter button restores the
 * fit-to-width scale. Both tests wait through AppTestSupport.await or settle before asserting
 * anything about state that changes asynchronously.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.View;
import android.widget.TextView;

import com.telmeno.naologger.AppTestSupport;
import com.telmeno.naologger.views.MainView;
import com.telmeno.naologger.views.NaoMapView;

import app.beacon.GeoPoint;
import app.beacon.PositionFix;
import app.map.overlay.MapPainter;
import app.res.StringRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The map's levels and its controls panel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class NaoMapControllerTest {

    @Test
    public void levelButtonsFollowTheFloorsAndAFixOnAnotherFloorTakesTheMapThere() throws Exception {
        MainView main = AppTestSupport.openMainView(1, "Harbour production", "Evaluation");
        NaoMapController maps = main.getController().getDataManager();
        MapPainter painter = maps.getMapView().getCurrentBaseLayer();
        // The views found by StringRes.b2 and StringRes.c2 act as the up and down buttons; on the
        // ground floor only up may show, as the asserts below require.
        View up = main.findViewById(StringRes.b2), down = main.findViewById(StringRes.c2);
        TextView floor = main.findViewById(StringRes.Z1);
        assertEquals("Ground floor", maps.getSource().getName());
        assertEquals(View.VISIBLE, up.getVisibility());
        assertEquals(View.INVISIBLE, down.getVisibility());
        assertEquals("0", floor.getText().toString());
        assertEquals(View.VISIBLE, floor.getVisibility());
        GeoPoint centre = painter.getCenter();
        // Ground metres per screen pixel, the inverse of scale times scale factor, e.g. scale 2
        // and factor 0.5 give 1; it is kept to compare after the floor switch.
        double metresPerPixel = 1 / (painter.getScale() * painter.getScaleFactor());

        // the service's fix on the first floor (its altitude) switches the level; the top floor has no up button
        main.getController().onPositionChanged(new PositionFix(5.37005, 43.29605, 66, 2, 2, 0));
        // Waits, with 10000 as the limit, for both the new level's name and its loaded map, so
        // that the asserts below read the first floor's state.
        AppTestSupport.await(() -> "First floor".equals(maps.getSource().getName()) && maps.isMapLoaded(), 10000);
        assertEquals("First floor", maps.getSource().getName());
        assertEquals(View.INVISIBLE, up.getVisibility());
        assertEquals(View.VISIBLE, down.getVisibility());
        assertEquals("1", floor.getText().toString());
        // the same place stays in the centre, at the same ground scale
        assertEquals(centre.getLatitude(), painter.getCenter().getLatitude(), 1e-7);
        assertEquals(centre.getLongitude(), painter.getCenter().getLongitude(), 1e-7);
        // The scale tolerance is relative, 0.1% of the ground scale, while the centre is compared
        // within 1e-7 degrees.
        assertEquals(metresPerPixel, 1 / (painter.getScale() * painter.getScaleFactor()), metresPerPixel * 1e-3);

        // Going down from the first floor returns to the ground floor, where the down button must
        // hide again.
        down.performClick();
        AppTestSupport.await(() -> "Ground floor".equals(maps.getSource().getName()) && maps.isMapLoaded(), 10000);
        assertEquals("Ground floor", maps.getSource().getName());
        assertEquals(View.INVISIBLE, down.getVisibility());
    }

    @Test
    public void controlsShowWithALocationModeAndTurnAndZoomTheMapBack() throws Exception {
        MainView main = AppTestSupport.openMainView(1, "Harbour production", "Evaluation");
        NaoMapController maps = main.getController().getDataManager();
        NaoMapView map = maps.getMapView();
        MapPainter painter = map.getCurrentBaseLayer();
        View indoor = main.findViewById(StringRes.t2), navigation = main.findViewById(StringRes.s2);
        // assertNotEquals(VISIBLE) accepts both INVISIBLE and GONE before any status text is set.
        assertNotEquals(View.VISIBLE, indoor.getVisibility());
        assertNotEquals(View.VISIBLE, navigation.getVisibility());

        // the location overlay names the fix's mode: the mode toggle shows, and the navigation toggle (the site has a graph)
        maps.setStatusText("INDOOR");
        assertEquals(View.VISIBLE, indoor.getVisibility());
        assertEquals(View.VISIBLE, navigation.getVisibility());

        // a turned map shows the rotate button, which turns it back north
        View rotate = main.findViewById(StringRes.u2);
        // Any non-zero rotation turns the map off north, which is what makes the rotate button
        // visible.
        map.rotate(1.0f);
        assertEquals(View.VISIBLE, rotate.getVisibility());
        rotate.performClick();
        // Gives the rotation time to finish before its angle is read.
        AppTestSupport.settle(1000);
        assertEquals(0, painter.getRotation(), 1e-3);

        // the recenter button zooms back to the plan's width
        assertEquals(View.VISIBLE, main.findViewById(StringRes.e2).getVisibility());
        // The scale at which the plan's viewport width fills the display, e.g. a display of 800
        // and a viewport of 400 give 2.
        float fit = map.getmDisplayWidth() / (float) painter.getViewportWidth();
        // Zooming to three times fit leaves the recenter button a change to undo.
        map.zoom(3 * fit);
        main.findViewById(StringRes.e2).performClick();
        AppTestSupport.settle(1500);
        assertEquals(fit, painter.getScale(), fit * 1e-3);
    }
}
