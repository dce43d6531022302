/*
 * Builds a shortest route between two tapped map points over the editor's graph. startRoute and
 * startRouteAt each add a vertex at the tap, a second one at the nearest point on the nearest edge
 * or floor edge, and edges joining it to that edge's ends. getPath then runs ShortestPathSolver
 * from the start vertex to the end vertex. The added items are tracked in two pairs of lists, so a
 * new tap or reset removes the previous ones from the shared graph. reset must run first, since it
 * takes the graph from IndoorEditor.
 */
package app.meltera;

import app.beacon.Edge;
import app.beacon.Edge.EdgeType;
import app.beacon.GeoPoint;
import app.beacon.NearestEdge;
import app.beacon.ShortestPathSolver;
import app.beacon.Vertex;
import app.maps.SurveyGraph;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class RouteBuilder {
	private static final RouteBuilder instance = new RouteBuilder();

	/**
	 * Null until reset copies IndoorEditor's current graph; later graph loads in the editor do not
	 * change it.
	 */
	SurveyGraph graph = null;
	/**
	 * Holds the result of the last getPath call that had both ends; only reset sets it back to
	 * null.
	 */
	private LinkedList cachedPath = null;
	private Vertex routeStart = null;
	private List endpointNodes = new ArrayList();
	private List endpointEdges = new ArrayList();
	private Vertex routeEnd = null;
	private boolean complete = false;
	private List pendingNodes = new ArrayList(), pendingEdges = new ArrayList();

	/**
	 * The snap candidates are the plain edges plus the floor edges, gathered in a new list.
	 */
	private List allItems() {
		List items = new ArrayList(graph.getEdges());
		items.addAll(graph.getFloorEdges());
		return items;
	}

	public static final RouteBuilder getInstance() {
		return instance;
	}

	/**
	 * The end's added edges are removed first, then the graph is asked to clean up its added
	 * vertices.
	 */
	private void clearPending() {
		for (Object obj : pendingEdges) {
			Edge e = (Edge) obj;
			graph.removeEdge(e);
		}
		
		for (Object obj : pendingNodes) {
			Vertex n = (Vertex) obj;
			graph.cleanupNode(n);
		}
		
		routeEnd = null;
		pendingNodes = new ArrayList();
		pendingEdges = new ArrayList();
	}
	
	private void clearEndpoints() {
		for (Object obj : endpointEdges) {
			Edge e = (Edge) obj;
			graph.removeEdge(e);
		}
		
		for (Object obj : endpointNodes) {
			Vertex n = (Vertex) obj;
			
			graph.cleanupNode(n);
		}
		
		routeStart = null;
		endpointNodes = new ArrayList();
		endpointEdges = new ArrayList();
	}

	public LinkedList getPath() {
		// The path is solved again on every call while both ends are set.
		if (routeStart != null && routeEnd != null) {
			ShortestPathSolver sps = new ShortestPathSolver(allItems());
			sps.solve(routeStart);
			cachedPath = sps.buildPath(routeEnd);			
		}
		
		return cachedPath;
	}

	public boolean isComplete() {
		return complete;
	}

	public boolean hasRouteEnd() {
		return (routeEnd != null);
	}

	public void reset() {
		cachedPath = null;
		graph = IndoorEditor.getInstance().getGraph();
		clearEndpoints();
		clearPending();
	}

	public void startRouteAt(GeoPoint pt) {
		if (pt == null) {
			return;
		}
		
		clearPending();
		// A new end makes any earlier completion void.
		complete = false;
		NearestEdge nearest = new NearestEdge(pt, allItems());
		GeoPoint nearPoint = nearest.getNearestPoint();
		Edge nearEdge = nearest.getNearestEdge();
		// If there is no nearest edge, no end is set.
		if (nearEdge == null) {
			return;
		}
		routeEnd = new Vertex(pt, UUID.randomUUID().toString());
		Vertex snap = new Vertex(nearPoint, UUID.randomUUID().toString());
		pendingNodes.add(routeEnd);
		pendingNodes.add(snap);
		Edge e1 = graph.addEdge(routeEnd, snap, EdgeType.INDOOR);
		Edge e2 = graph.addEdge(snap, nearEdge.getFrom(), EdgeType.INDOOR);
		Edge e3 = graph.addEdge(snap, nearEdge.getTo(), EdgeType.INDOOR);
		pendingEdges.add(e1);
		pendingEdges.add(e2);
		pendingEdges.add(e3);
	}

	public void markComplete() {
		complete = true;		
	}

	public void startRoute(GeoPoint pt) {
		if (pt == null) {
			return;
		}

		clearEndpoints();
		NearestEdge nearest = new NearestEdge(pt, allItems());
		GeoPoint nearPoint = nearest.getNearestPoint();
		Edge nearEdge = nearest.getNearestEdge();
		// When no edge is found, routeStart stays null after clearEndpoints, so getPath does not
		// solve.
		if (nearEdge != null) {
			routeStart = new Vertex(pt, UUID.randomUUID().toString());
			Vertex snap = new Vertex(nearPoint, UUID.randomUUID().toString());
			endpointNodes.add(routeStart);
			endpointNodes.add(snap);
			Edge e1 = graph.addEdge(routeStart, snap, EdgeType.INDOOR);
			Edge e2 = graph.addEdge(snap, nearEdge.getFrom(), EdgeType.INDOOR);
			Edge e3 = graph.addEdge(snap, nearEdge.getTo(), EdgeType.INDOOR);
			endpointEdges.add(e1);
			endpointEdges.add(e2);
			endpointEdges.add(e3);
		}
	}
}
