package app.meltera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.beacon.GeoPoint;
import app.beacon.Vertex;
import app.json.UrlHelper;
import app.maps.SurveyGraph;

import com.telmeno.naologger.AppTestSupport;
import com.telmeno.naologger.R;
import com.telmeno.naologger.service.NaoServiceController;
import com.telmeno.naologger.views.MainView;
import com.telmeno.naologger.views.NaoMapView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/** Graph editing in MainView on site 101 (building 11, ground floor 1101, five nodes in the sample graph). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class IndoorEditorTest {

    private MainView main;
    private NaoMapView map;

    /** Opens the site in the Graph Edit mode and turns on the filter's indoor editor layer. */
    private IndoorEditor openEditor() throws Exception {
        main = AppTestSupport.openMainView(1, "Harbour production", "Graph Edit");
        map = main.getMainContent();
        main.showSettingsFragment();
        AppTestSupport.settle(300);
        DialogFragment settings = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Settings");
        ((CheckBox) settings.getDialog().findViewById(R.id.indoorEditorLayerCheckBox)).performClick();
        settings.dismiss();
        AppTestSupport.settle(300);
        frame();
        return IndoorEditor.getInstance();
    }

    /** The map draws a frame, as Android does after each change: the graph overlay lists the edges it shows. */
    private void frame() {
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Drags the map so that its centre target lies on the floor plan's pixel (x, y). */
    private void dragTo(float x, float y) throws Exception {
        float scale = map.getCurrentBaseLayer().getScale();
        float dx = (map.getCurrentBaseLayer().getCenterX() - x) * scale;
        float dy = (map.getCurrentBaseLayer().getCenterY() - y) * scale;
        long t = SystemClock.uptimeMillis();
        float x0 = map.getWidth() / 2f, y0 = map.getHeight() / 2f;
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int step = 1; step <= 4; step++) {
            map.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * step, MotionEvent.ACTION_MOVE, x0 + dx * step / 4, y0 + dy * step / 4, 0));
        }
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x0 + dx, y0 + dy, 0));
        AppTestSupport.settle(100);
        frame();
    }

    /** Drags the map to the pixel and taps the place button there; returns the centre it placed at. */
    private GeoPoint placeAt(float x, float y) throws Exception {
        dragTo(x, y);
        GeoPoint at = map.getCurrentBaseLayer().getCenter();
        main.findViewById(R.id.record_start_button).performClick();
        AppTestSupport.settle(100);
        frame();
        return at;
    }

    @Test
    public void threeNodesPlacedLinkedAndSavedReachTheCloud() throws Exception {
        IndoorEditor editor = openEditor();
        SurveyGraph graph = editor.getGraph();
        assertEquals(View.VISIBLE, main.findViewById(R.id.record_start_button).getVisibility());

        // A chain of three nodes in the lobby, closed by coming back onto the first one.
        GeoPoint a = placeAt(20, 10);
        GeoPoint b = placeAt(70, 10);
        GeoPoint c = placeAt(45, 40);
        placeAt(21, 11);
        assertEquals(View.VISIBLE, main.findViewById(R.id.record_save_button).getVisibility());
        main.findViewById(R.id.record_save_button).performClick();
        AppTestSupport.settle(300);
        assertEquals(8, graph.getNodes().size());

        // The sync button: the site is checked, the dialog lists the route, its Confirm sends it.
        main.findViewById(R.id.syncButton).performClick();
        AppTestSupport.await(() -> syncDialog() != null, 20000);
        AlertDialog dialog = syncDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        JSONObject[] cloud = new JSONObject[1];
        assertTrue(AppTestSupport.await(() -> (cloud[0] = cloudJson(UrlHelper.buildUrl(graph))).optJSONArray("n") != null && cloud[0].optJSONArray("n").length() == 8, 20000));
        List<String> placed = new ArrayList<>();
        JSONArray nodes = cloud[0].getJSONArray("n");
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            for (GeoPoint p : new GeoPoint[] {a, b, c}) {
                if (Math.abs(node.getDouble("mx") - p.getLongitude()) < 1e-7 && Math.abs(node.getDouble("my") - p.getLatitude()) < 1e-7) {
                    placed.add(node.getString("id"));
                }
            }
        }
        assertEquals(3, placed.size());
        JSONArray groundEdges = cloud[0].getJSONArray("d").getJSONObject(0).getJSONArray("lvl").getJSONObject(0).getJSONArray("l");
        int linked = 0;
        for (int i = 0; i < groundEdges.length(); i++) {
            JSONObject edge = groundEdges.getJSONObject(i);
            if (placed.contains(edge.getString("n1")) && placed.contains(edge.getString("n2"))) linked++;
        }
        assertEquals(3, linked);
        // With the new route out, the deployment's PDB is generated again.
        assertTrue(AppTestSupport.await(() -> "in queue".equals(cloudJson(UrlHelper.buildUrl(ContextHolder.getInstance().getMapConfig())).optString("dbbuild_status")), 5000));

        // A fix at A (as the positioning service reports it) shows the route toggle; toggled with the centre on C,
        // the route from the fix is drawn along the direct edge, not through B.
        Location fix = new Location("nao");
        fix.setLongitude(a.getLongitude());
        fix.setLatitude(a.getLatitude());
        fix.setAltitude(a.getFloor());
        fix.setExtras(new Bundle());
        NaoServiceController.getInstance().onLocationChanged(fix);
        AppTestSupport.settle(300);
        frame();
        ToggleButton route = main.findViewById(R.id.map_outdoor_toggle);
        assertEquals(View.VISIBLE, route.getVisibility());
        dragTo(45, 40);
        route.performClick();
        frame();
        LinkedList<Vertex> path = RouteBuilder.getInstance().getPath();
        assertTrue(path.getFirst().getPosition().isCloseTo(a) && path.getLast().getPosition().isCloseTo(c));
        for (Vertex step : path) {
            assertFalse(step.getPosition().isCloseTo(b));
        }

        // The synced graph has no earlier save to go back to.
        main.findViewById(R.id.record_start_button).performLongClick();
        assertTrue(AppTestSupport.await(() -> dialogSaying("Nothing else found to undo") != null, 2000));
    }

    @Test
    public void placingOnAnEdgeSplitsItUndoAndModeChangeWaitForASaveLinkingMovesANode() throws Exception {
        IndoorEditor editor = openEditor();
        SurveyGraph graph = editor.getGraph();
        View place = main.findViewById(R.id.record_start_button);

        // The centre snaps onto the middle of the sample's edge 1-2: the new node splits it.
        dragTo(82, 66);
        assertEquals(View.VISIBLE, main.findViewById(R.id.record_reset_button).getVisibility());
        place.performClick();
        AppTestSupport.settle(100);
        assertEquals(6, graph.getNodes().size());
        assertEquals(4, graph.getEdges().size());
        place.performLongClick();
        AppTestSupport.settle(100);
        assertEquals("Save before undoing", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.mode_container).performClick();
        AppTestSupport.settle(100);
        assertEquals("Please stop current graph modification before changing mode", ShadowToast.getTextOfLatestToast());

        // Saved, then undone: the graph is back as it was; nothing is left to undo after that.
        main.findViewById(R.id.record_save_button).performClick();
        AppTestSupport.settle(300);
        place.performLongClick();
        AppTestSupport.settle(100);
        assertEquals(5, graph.getNodes().size());
        assertEquals(3, graph.getEdges().size());
        place.performLongClick();
        assertTrue(AppTestSupport.await(() -> dialogSaying("Nothing else found to undo") != null, 2000));

        // Node 1 is picked at the centre, linked, and placed elsewhere: node 2's edge follows it.
        frame();
        dragTo(41, 65);
        Vertex node2 = (Vertex) editor.getTargetNode().getNeighbors().get(0);
        main.findViewById(R.id.record_stop_button).performClick();
        GeoPoint moved = placeAt(41, 100);
        assertEquals(5, graph.getNodes().size());
        boolean followed = false;
        for (Object neighbour : node2.getNeighbors()) {
            followed |= ((Vertex) neighbour).getPosition().isCloseTo(moved);
        }
        assertTrue(followed);
    }

    /** The sync status dialog (MainView.showUpToDateStatus), or null while it is not shown. */
    private static AlertDialog syncDialog() {
        return dialogSaying(" route ");
    }

    private static AlertDialog dialogSaying(String text) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog && message((AlertDialog) d).contains(text)) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    private static String message(AlertDialog dialog) {
        android.widget.TextView text = dialog.findViewById(android.R.id.message);
        return text == null ? "" : text.getText().toString();
    }

    /** What the cloud replacement serves now at one of the app's own URLs (an empty object when it refuses). */
    private static JSONObject cloudJson(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
