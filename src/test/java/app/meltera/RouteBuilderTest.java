/*
 * Builds a one-floor route network of four vertices joined in a loop and loads its floor into the
 * IndoorEditor singleton before each test. The tests then query the RouteBuilder singleton. A
 * route set from near A to near C must pass through B and not D. A point given 4.0 as its third
 * coordinate must leave the route end unset.
 */
package app.meltera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.beacon.Edge;
import app.beacon.GeoPoint;
import app.beacon.LevelNode;
import app.beacon.RouteNetwork;
import app.beacon.Vertex;
import app.maps.Survey;
import app.maps.SurveyGraph;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.LinkedList;

/** The route planner over the editor's graph: a ground floor with two ways from A to C. */
@RunWith(RobolectricTestRunner.class)
public class RouteBuilderTest {

    /**
     * Kept as fields so the tests can check which vertices the computed path contains.
     */
    private Vertex a, b, c, d;

    @Before
    public void graphOnTheEditor() {
        RouteNetwork building = new RouteNetwork();
        building.setBuilding(new Survey(501, 0));
        LevelNode level = new LevelNode();
        level.setId(1101);
        level.setBuilding(building);
        building.setLevels(Collections.singletonList(level));
        SurveyGraph graph = new SurveyGraph(building, 0);
        // The graph is attached to the network before any vertices or edges are added, and the
        // floor is loaded into the editor only after all of them.
        building.setGraph(graph);
        // B is 16 m east of A, C 22 m north of B; D is 66 m north of A, so A-B-C is the short way.
        a = node(graph, 5.3699, 43.2960);
        b = node(graph, 5.3701, 43.2960);
        c = node(graph, 5.3701, 43.2962);
        d = node(graph, 5.3699, 43.2966);
        // The four edges form the single loop A-B-C-D-A, so a path from A to C goes either through
        // B or through D.
        graph.addEdge(a, b, Edge.EdgeType.INDOOR);
        graph.addEdge(b, c, Edge.EdgeType.INDOOR);
        graph.addEdge(a, d, Edge.EdgeType.INDOOR);
        graph.addEdge(d, c, Edge.EdgeType.INDOOR);
        IndoorEditor.getInstance().loadFloor(level);
    }

    private static Vertex node(SurveyGraph graph, double lon, double lat) {
        // Each vertex is named by its longitude and latitude, for example "5.3701/43.296", and
        // sits on level 1101, the floor built above.
        Vertex v = new Vertex(new GeoPoint(lon, lat, 0), lon + "/" + lat, 1101);
        graph.addNode(v);
        return v;
    }

    @Test
    public void routeFollowsTheShortestWay() {
        RouteBuilder route = RouteBuilder.getInstance();
        // Both tests share the RouteBuilder singleton, so reset clears whatever the previous test
        // left in it.
        route.reset();
        // The end lies 0.00001 degrees south of C and the start 0.00001 degrees east of A, so
        // neither point sits exactly on a vertex.
        route.startRouteAt(new GeoPoint(5.3701, 43.29619, 0));
        route.startRoute(new GeoPoint(5.36991, 43.2960, 0));

        LinkedList path = route.getPath();
        assertNotNull(path);
        assertTrue(path.contains(b));
        assertFalse(path.contains(d));
    }

    @Test
    public void endWithNoEdgeOnItsFloorIsNotSet() {
        RouteBuilder route = RouteBuilder.getInstance();
        route.reset();
        // Same longitude and latitude as C, but with 4.0 as the third coordinate.
        route.startRouteAt(new GeoPoint(5.3701, 43.2962, 4.0));

        assertFalse(route.hasRouteEnd());
    }
}
