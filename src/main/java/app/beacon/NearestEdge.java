/*
 * Finds, when constructed, the edge nearest to a target point. Only edges whose two ends both have
 * exactly the target's floor are considered. The target is projected onto each with
 * Edge.projectOnto, and squared planar distances in longitude and latitude are compared.
 */
package app.beacon;

import app.json.GeoMath;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class NearestEdge {

    private GeoPoint nearestPoint;
    private Edge nearestEdge;
    private Map distances;

    public NearestEdge(GeoPoint target, List allEdges) {
        nearestPoint = null;
        nearestEdge = null;
        distances = new TreeMap();

        new GeoPoint(0.0D, 0.0D, 0D);
        // An edge whose squared distance is above this cap is never chosen. With no qualifying
        // edge, nearestPoint and nearestEdge stay null, and <= lets a later edge win a tie.
        double shortestDistance = 1000000D;
        for (Edge edge : (List<Edge>) allEdges) {
            if (target.getFloor() == edge.getFrom().getPosition().getFloor() && target.getFloor() == edge.getTo().getPosition().getFloor()) {
                GeoPoint currentPoint = edge.projectOnto(target);
                double currentDistance = GeoMath.square(currentPoint.getLongitude() - target.getLongitude()) + GeoMath.square(currentPoint.getLatitude() - target.getLatitude());
                // Keyed by squared distance, so edges at equal distance overwrite each other and
                // the map iterates nearest first.
                distances.put(currentDistance, edge);
                if (currentDistance <= shortestDistance) {
                    nearestPoint = currentPoint;
                    nearestEdge = edge;
                    shortestDistance = currentDistance;
                }
            }
        }
    }

    public GeoPoint getNearestPoint() {
        return nearestPoint;
    }

    public Edge getNearestEdge() {
        return nearestEdge;
    }

    public Map getDistances() {
        return distances;
    }

}
