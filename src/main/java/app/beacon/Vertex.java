/*
 * Represents a graph node with a name, a GeoPoint position and a level id, plus the list of edges
 * that Edge registers on it. Neighbor queries derive adjacent vertices from those edges and filter
 * them by height or by level, where height is the position's floor value.
 */
package app.beacon;

import java.util.ArrayList;
import java.util.List;

public class Vertex {
    private String name;
    private int levelId;

    private GeoPoint position;
    /**
     * Filled and emptied by Edge through addEdge and removeEdge; getEdges returns this same list.
     */
    private ArrayList edges;

    /**
     * This constructor leaves levelId at 0.
     */
    public Vertex(GeoPoint position, String name) {
        this.edges = new ArrayList();
        this.name = name;
        this.position = position;
    }

    public Vertex(GeoPoint position, String name, int levelId) {
        this.edges = new ArrayList();
        this.name = name;
        this.position = position;
        setLevelId(levelId);
    }

    public void addEdge(Edge edge) {
        edges.add(edge);
    }

    public ArrayList getLowerNeighbors() {
        ArrayList neighbors = new ArrayList();
        for (Vertex vertex : (ArrayList<Vertex>) getNeighbors()) {
            if (getHeight() > vertex.getHeight()) neighbors.add(vertex);
        }
        return neighbors;
    }

    public ArrayList findOnLevel(LevelNode levelNode) {
        ArrayList result = new ArrayList();

        for (Vertex neighbor : (ArrayList<Vertex>) getNeighbors()) {
            if (neighbor.isOnLevel(levelNode)) result.add(neighbor);
        }

        return result;
    }

    /**
     * A neighbor reached by several edges appears once per edge, and an edge whose ends are both
     * this vertex adds nothing.
     */
    public ArrayList getNeighbors() {
        ArrayList neighborList = new ArrayList();

        for (Edge edge : (ArrayList<Edge>) edges) {
            if (edge.getFrom() != this) neighborList.add(edge.getFrom());
            if (edge.getTo() != this) neighborList.add(edge.getTo());
        }

        return neighborList;
    }

    public ArrayList getEdges() {
        return edges;
    }

    public ArrayList getHigherNeighbors() {
        ArrayList neighbors = new ArrayList();
        for (Vertex vertex : (ArrayList<Vertex>) getNeighbors()) {
            if (getHeight() < vertex.getHeight()) neighbors.add(vertex);
        }
        return neighbors;
    }

    public int getLevelId() {
        return levelId;
    }

    public String getName() {
        return name;
    }

    public GeoPoint getPosition() {
        return position;
    }

    public double getHeight() {
        return position.getFloor();
    }

    public boolean isConnectedTo(Vertex neighbor) {
        for (Edge edge : (ArrayList<Edge>) edges) {
            if ((edge.getFrom() == neighbor) || (edge.getTo() == neighbor)) return true;
        }
        return false;
    }

    /**
     * For each room polygon, the vertex counts as near when the polygon contains it, passing true
     * as containsPoint's second argument. It also counts when the nearest point on the polygon's
     * markers, found with NearestEdge, lies less than 0.00001 away by distanceTo.
     */
    public boolean isNearFloorBoundary(LevelNode levelNode) {
        if (levelNode.getFloorPlan() != null) {
            for (Polygon rooom : (List<Polygon>) levelNode.getFloorPlan().getRooms()) {
                double distance = (new NearestEdge(this.getPosition(), rooom.toMarkers())).getNearestPoint().distanceTo(this.getPosition());
                if (rooom.containsPoint(this.getPosition(), true)||(distance < Math.pow(10, -5))) return true;
            }
        }
        return false;
    }

    public boolean hasLevelIn(RouteNetwork building) {
        return building.findLevelById(levelId) != null;
    }

    /**
     * Compares against the level's getBuildingId value, which LevelNode also returns from getId.
     */
    public boolean isOnLevel(LevelNode currentLevel) {
        return (levelId == currentLevel.getBuildingId());
    }

    public void removeEdge(Edge edge) {
        edges.remove(edge);
    }

    public void setLevelId(int levelId) {
        this.levelId = levelId;
    }

    public void setPosition(GeoPoint position) {
        this.position = position;
    }

    /**
     * Writes the new floor into the current GeoPoint in place, so edge lengths, projections and
     * height comparisons use it.
     */
    public void setAltitude(double newHeight) {
        position.setFloor(newHeight);
    }

}
