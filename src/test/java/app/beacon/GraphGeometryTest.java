package app.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/** The geometry the graph editor splits and classifies edges with. */
public class GraphGeometryTest {

    private static Edge edge(double lon1, double lat1, double lon2, double lat2) {
        return new Edge(new Vertex(new GeoPoint(lon1, lat1, 0), "a"), new Vertex(new GeoPoint(lon2, lat2, 0), "b"),
                Edge.EdgeType.INDOOR, null, Edge.NaoArea.NAO_INDOOR.code);
    }

    @Test
    public void crossingsComeNearestFirstEvenWhenLessThanAMetreApart() {
        // A 27 m edge north-eastwards, crossed 6.8 m and 7.3 m from its start, the farther one listed first.
        Edge walk = edge(5.3700, 43.2960, 5.3702, 43.2962);
        Edge far = edge(5.370004, 43.296104, 5.370104, 43.296004);
        Edge near = edge(5.3700, 43.2961, 5.3701, 43.2960);

        ArrayList cuts = walk.findIntersections(new ArrayList(Arrays.asList(far, near)));

        assertEquals(2, cuts.size());
        assertSame(near, ((PositionReading) cuts.get(0)).getReading());
    }

    @Test
    public void areaCountsPointsWestAndSouthOfTheFirstOne() {
        // A 16 m x 22 m rectangle walked from the middle of its south side.
        Polygon room = new Polygon();
        double[][] points = {{5.3700, 43.2960}, {5.3701, 43.2960}, {5.3701, 43.2962}, {5.3699, 43.2962}, {5.3699, 43.2960}};
        for (double[] p : points) {
            room.addPoint(new GeoPoint(p[0], p[1], 0));
        }
        room.computeArea();

        assertEquals(16.2 * 22.2, room.getArea(), 10);
    }
}
