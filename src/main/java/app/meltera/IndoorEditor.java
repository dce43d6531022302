/*
 * Keeps one shared editing session over a SurveyGraph for the host's current level. snapPoint
 * turns a map tap into a target vertex or an active edge. placeNode then adds or reuses a vertex
 * and either chains it to the last placed one or, in link mode, moves the anchor's edges onto it.
 * Each edge made by linkNodes is split where it crosses existing edges, and its level is recorded
 * so that reloadAll can retype edges clear of the floor plan's polygons as outdoor before saving.
 * setHost, setMapView, setLocationService and loadFloor must run before the calls that use their
 * fields, which start null.
 */
package app.meltera;

import com.telmeno.naologger.views.FilterSettings;

import app.auth.MainController.MainView2;
import app.auth.NaoMapController;
import app.beacon.Edge;
import app.beacon.Edge.EdgeType;
import app.beacon.Edge.NaoArea;
import app.beacon.GeoPoint;
import app.beacon.LevelNode;
import app.beacon.RouteNetwork;
import app.beacon.NearestEdge;
import app.beacon.PositionReading;
import app.beacon.Polygon;
import app.beacon.Vertex;
import app.beacon.ui.RecordControlsPresenter;
import app.json.Scheduler;
import app.map.overlay.RouteOverlay2;
import app.map.overlay.TargetOverlay2;
import app.maps.SurveyGraph;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IndoorEditor {
	/**
	 * getInstance returns this one shared object; the public constructor makes separate objects
	 * that share none of its state.
	 */
	private static final IndoorEditor instance = new IndoorEditor();

	private NaoMapController host;
	private SurveyGraph graph;
	private Vertex targetNode = null;
	private Edge activeEdge = null;
	
	private boolean snapping;
	/**
	 * snapPoint measures taps against the edges in this list, which getHistory hands out as the
	 * same object.
	 */
	private ArrayList history = new ArrayList();
		
	private RecordControlsPresenter mapView;
	private RouteOverlay2 locationService;

	/**
	 * Only scanRadii is created here; the four level lists stay null until loadFloor finds a
	 * graph. scanRadii holds the level keys that markOutdoorEdges passes to findLevelByLat, and
	 * commit empties it.
	 */
	private ArrayList rooms, edges, selectableEdges, portals, scanRadii = new ArrayList();
	
	/**
	 * anchorNode is the vertex whose edges link mode moves; pendingNode is the last vertex of the
	 * current placing chain.
	 */
	private Vertex anchorNode = null, pendingNode = null;
	private boolean placing = false, linking = false;

	public IndoorEditor() {
		
	}
	
	/* an edge is clear unless both of its ends lie inside or on one of the level's polygons */
	private boolean isEdgeClear(Edge e, double elevation) {
		// elevation is the key that findLevelByLat resolves to the level whose floor plan polygons
		// are tested.
		List<Polygon> walls = host.getState().getGraph().getSite().findLevelByLat(elevation).getFloorPlan().getPolygons();
		for (Polygon p : walls) {
			NearestEdge nearest1 = new NearestEdge(e.getFrom().getPosition(), p.toMarkers());
			GeoPoint nearPoint1 = nearest1.getNearestPoint();
			double distance1 = nearPoint1.distanceTo(e.getFrom().getPosition());

			NearestEdge nearest2 = new NearestEdge(e.getTo().getPosition(), p.toMarkers());
			GeoPoint nearPoint2 = nearest2.getNearestPoint();
			double distance2 = nearPoint2.distanceTo(e.getTo().getPosition());
			
			// An end counts as on a polygon when its nearest point on the polygon's markers is
			// under 1e-5 away, so an end lying on a wall counts like one inside. One polygon
			// holding both ends is enough to return false.
			if ((p.containsPoint(e.getFrom().getPosition(), true) || distance1 < Math.pow(10, -5)) && 
				(p.containsPoint(e.getTo().getPosition(), true) || distance2 < Math.pow(10, -5))) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Splits edgeIn at each intersection reading in cuts, in list order. Each point reuses the
	 * vertex findNodeFor returns, moved onto the point, or gets a new vertex on edgeIn's from
	 * level. It is merged with any end of edgeIn it is close to and then cuts the piece that
	 * splitEdge returned for the previous point.
	 */
	private void attachNodes(Edge edgeIn, ArrayList cuts) {
		SurveyGraph g = getGraph();
		Edge edge = edgeIn;
		for (Object cut : cuts) {
			GeoPoint pt = ((PositionReading) cut).getPosition();
			Vertex m = g.findNodeFor(pt);
			if (m == null) {
				m = new Vertex(pt, UUID.randomUUID().toString(), edgeIn.getFrom().getLevelId());
				g.addNode(m);				
			} else {
				m.setPosition(pt);
			}
			
			if (pt.isCloseTo(edgeIn.getFrom().getPosition())) {
				g.mergeNodes(m, edgeIn.getFrom());
			}

			if (pt.isCloseTo(edgeIn.getTo().getPosition())) {
				g.mergeNodes(m, edgeIn.getTo());
			}

			edge = splitEdge(edge, m);
		}
	}
	
	/**
	 * Works like attachNodes, but each reading also carries the edge it crossed. The shared vertex
	 * is merged with that edge's close ends too and splits it as well, so both edges end up joined
	 * at the crossing.
	 */
	private void attachNodesAndOpposite(Edge edgeIn, ArrayList cuts) {
		SurveyGraph g = getGraph();
		Edge edge = edgeIn;
		for (Object cut : cuts) {
			PositionReading reading = (PositionReading) cut;
			Edge opposite = reading.getReading();
			GeoPoint pt = reading.getPosition();
			
			Vertex m = g.findNodeFor(pt);
			if (m == null) {
				m = new Vertex(pt, UUID.randomUUID().toString(), edgeIn.getFrom().getLevelId());
				g.addNode(m);				
			} else {
				m.setPosition(pt);
			}
			
			if (pt.isCloseTo(edgeIn.getFrom().getPosition())) {
				g.mergeNodes(m, edgeIn.getFrom());
			}

			if (pt.isCloseTo(edgeIn.getTo().getPosition())) {
				g.mergeNodes(m, edgeIn.getTo());
			}
			
			if (pt.isCloseTo(opposite.getFrom().getPosition())) {
				g.mergeNodes(m, opposite.getFrom());
			}

			if (pt.isCloseTo(opposite.getTo().getPosition())) {
				g.mergeNodes(m, opposite.getTo());
			}

			edge = splitEdge(edge, m);

			/* split opposite edge too */
			splitEdge(opposite, m);
		}
	}
	
	/**
	 * Cuts edge at m. If the old to vertex is near the floor boundary of the host's source level,
	 * edge becomes from–m and a new indoor edge m–oldTo is returned; otherwise edge becomes
	 * m–oldTo and m–oldFrom is returned. Example: A–B with B near the boundary gives A–m and
	 * returns m–B. When m is already an end, nothing changes and edge itself is returned.
	 */
	private Edge splitEdge(Edge edge, Vertex m) {
		if (m != edge.getFrom() && m != edge.getTo()) {
			Vertex oldTo = edge.getTo(), oldFrom = edge.getFrom();
			if (oldTo.isNearFloorBoundary(host.getSource())) {
				edge.setTo(m);
				return getGraph().addEdge(m, oldTo, EdgeType.INDOOR);
			} else {
				edge.setFrom(m);
				return getGraph().addEdge(m, oldFrom, EdgeType.INDOOR);					
			}
		}
		
		return edge;
	}
	
	/**
	 * findIntersections gives the crossings with the listed edges as readings that carry both the
	 * point and the crossed edge.
	 */
	private void splitAll(Edge edge, ArrayList edges) {
		attachNodesAndOpposite(edge, edge.findIntersections(edges));
	}
	
	/**
	 * Splits each edge at every place it crosses the floor plan readings of the level that
	 * elevation resolves to; callers skip levels with no floor plan.
	 */
	private void attachRadius(ArrayList levelEdges, double elevation) {
		for (Object obj : levelEdges) {
			Edge edge = (Edge) obj;
			ArrayList cuts = edge.findIntersections(host.getState().getGraph().getSite().findLevelByLat(elevation).getFloorPlan().getReadings());
			attachNodes(edge, cuts);		
		}		
	}
	
	/**
	 * Example: in link mode, select is disabled, linkingOrPlacing is true, and hasTarget and
	 * editEnabled are false. With neither mode on and a target set, selecting and editing are
	 * enabled and hasTarget is true. hasActiveEdge follows the active edge in every mode.
	 */
	private void updateUiState() {
		FilterSettings.getInstance().selectEnabled = !linking;
		FilterSettings.getInstance().linkingOrPlacing = linking || placing;    				    				
		FilterSettings.getInstance().hasTarget =  !linking && !placing && getTargetNode() != null;
		FilterSettings.getInstance().hasActiveEdge = getActiveEdge() != null;
		FilterSettings.getInstance().editEnabled = !FilterSettings.getInstance().linkingOrPlacing;
		mapView.dismissSaving();
		mapView.refresh();
	}
	
	/**
	 * For each level key recorded by linkNodes, first splits that level's edges at its floor plan
	 * readings. It then retypes each non-transition edge that isEdgeClear accepts as OUTDOOR,
	 * weighted with the outdoor area code. A key recorded twice runs its level twice.
	 */
	private void markOutdoorEdges() {
		for (Object r : scanRadii) {
			Double elevation = (Double) r;			
			LevelNode floor = host.getState().getGraph().getSite().findLevelByLat(elevation);
			if (floor.getFloorPlan() == null) {
				continue;
			}
			
			ArrayList levelEdges = getGraph().getEdgesIn(floor);
			attachRadius(levelEdges, elevation);

			// The edges are fetched again so that the pieces made by attachRadius are checked too.
			for (Object obj : getGraph().getEdgesIn(host.getState().getGraph().getSite().findLevelByLat(elevation))) {
				Edge edge = (Edge) obj;
				if (edge.getType() == EdgeType.FLOOR_TRANSITION) {
					continue;
				}
				
				if (isEdgeClear(edge, elevation)) {					
					edge.setType(EdgeType.OUTDOOR);
					edge.setWeight(NaoArea.NAO_OUTDOOR.code);
				}				
			}		
		}
	}
	
	/**
	 * Vertices sharing a name or already connected get no new edge. Otherwise the new indoor edge
	 * and the edges it crosses on the source level are split at each crossing. The source's
	 * getTotalCost value is then kept as the level key for markOutdoorEdges.
	 */
	private void linkNodes(Vertex a, Vertex b) {
		if (a.getName().equals(b.getName()) || (a.isConnectedTo(b))) {
			return;
		}
		
		Edge edge = getGraph().addEdge(a, b, EdgeType.INDOOR);
		splitAll(edge, getGraph().getEdgesIn(host.getSource()));
		scanRadii.add(host.getSource().getTotalCost());
	}
	
	public static final IndoorEditor getInstance() {
		return instance;
	}
	
	public void clearTargets() {
		targetNode = null;
		activeEdge = null;		
	}
	
	/**
	 * Only modes and selections are cleared; the graph, the level lists and scanRadii stay as they
	 * are.
	 */
	public void reset() {
		snapping = false;
		placing = false;
		linking = false;
		targetNode = null;
		activeEdge = null;
		anchorNode = null;
		pendingNode = null;
	}
	
	/**
	 * Saving runs with suspendUpdates and editEnabled false; both are set true after the screen
	 * closes, whatever they were before. Clearing scanRadii means the next outdoor marking only
	 * revisits levels linked since this commit.
	 */
	public void commit() {
		FilterSettings.getInstance().suspendUpdates = false;
		FilterSettings.getInstance().editEnabled = false;
		mapView.showSaving();
		getGraph().saveLastState();
		mapView.closeScreen();
		FilterSettings.getInstance().suspendUpdates = true;
		FilterSettings.getInstance().editEnabled = true;
		scanRadii.clear();
	}
	
	/**
	 * Chooses the mission to offer next, possibly null. For an active edge among the level's
	 * crossing edges, it is the mission of the from level id, or of the to level id when the from
	 * id equals the source's building id. Otherwise it is the mission of a target whose level is
	 * not in the current mission.
	 */
	public void syncSelection() {
		RouteNetwork m = null;
		if (selectableEdges != null && selectableEdges.contains(getActiveEdge())) {
			int selectedId = getActiveEdge().getFrom().getLevelId();
			if (selectedId == host.getSource().getBuildingId()) {
				selectedId = getActiveEdge().getTo().getLevelId();
			}

			m = MissionManager.getInstance().findMissionOfBeacon(selectedId);
		} else {
			if (getTargetNode() != null && !getTargetNode().hasLevelIn(MissionManager.getInstance().getCurrentMission())) {
				m = MissionManager.getInstance().findMissionOfBeacon(getTargetNode().getLevelId());
			}
		}
		
		MissionManager.getInstance().setPendingMission(m);		
	}
	
	public void setMapView(RecordControlsPresenter p) {
		mapView = p;
	}

	public void setTargetNode(Vertex target) {
		this.targetNode = target;
	}
	
	public void setSnapping(boolean snapping) {
		this.snapping = snapping;
	}
	
	public void setHost(NaoMapController host) {
		this.host = host;
	}
	
	public void setLocationService(RouteOverlay2 locationService) {
		this.locationService = locationService;
	}
	
	/**
	 * Finds the nearest point on the nearest history edge and makes that edge active. If the point
	 * is within snapRadius of either end, the nearer end becomes the target instead, with b
	 * winning a tie. Example: snapRadius 5 with distances 3 to a and 8 to b returns a's position
	 * and targets a.
	 */
	public GeoPoint snapPoint(GeoPoint mapPoint, float snapRadius) {
		NearestEdge nearest = new NearestEdge(mapPoint, getHistory());
		GeoPoint pt = nearest.getNearestPoint();
		Edge e = nearest.getNearestEdge();
		
		Map distances = nearest.getDistances();
		List keys = new ArrayList(distances.keySet());
		
		// The first two keys count as a tie within 1e-10. The first edge is passed over only when
		// the loaded edge with its id contains the anchor, so a link from the anchor lands on the
		// other edge.
		if (anchorNode != null && distances.size() > 1 && Math.abs((double) keys.get(1) - (double) keys.get(0)) < Math.pow(10, -10) && findEdgeById(((Edge) distances.values().toArray()[0]).getId()).hasVertexNamed(anchorNode.getName())) {
			/* two edges equally near: skip the one touching the anchor node */
			e = ((Edge) distances.values().toArray()[1]);
			pt = e.projectOnto(mapPoint);
		}
		
		setTargetNode(null);
		setActiveEdge(e);
		
		if (pt != null) {
			Vertex a = e.getFrom();
			Vertex b = e.getTo();
			double distanceA = pt.distanceTo(a.getPosition());
			double distanceB = pt.distanceTo(b.getPosition());
			
			if (distanceA <= snapRadius || distanceB <= snapRadius) {
				if (distanceA < distanceB) {
					pt = a.getPosition();
					setTargetNode(a);
				} else {
					pt = b.getPosition();
					setTargetNode(b);
				}
				
				// The custom target icon shows only when the target is a different vertex from the
				// anchor, that is, when a link would end somewhere else.
				if (getTargetNode() == null || anchorNode == null || getTargetNode().getName().equals(anchorNode.getName())) {
					TargetOverlay2.useCustomIcon = false;
				} else {
					TargetOverlay2.useCustomIcon = true;
				}
				
				setActiveEdge(null);									
			} else {
				TargetOverlay2.useCustomIcon = false;				
			}
			
			// While snapping, a result farther than snapRadius from the tap is dropped: targets
			// are cleared and the tap itself is returned. Without snapping, the projected or end
			// point is returned as is.
			if (isSnapping()) {
				if (pt != null && pt.distanceTo(mapPoint) > snapRadius) {
					clearTargets();
				} else {
					mapPoint = pt;
				}

				// During linking or placing these flags are left for updateUiState to set.
				if (!linking && !placing) {
					FilterSettings.getInstance().hasTarget = (getTargetNode() != null);
					FilterSettings.getInstance().hasActiveEdge = !(getActiveEdge() == null);
					mapView.refresh();
				}
				
				pt = mapPoint;
			}			
		} else {
			// No nearest point was found, so the icon is reset and the pending mission is chosen
			// again from the current selection.
			TargetOverlay2.useCustomIcon = false;			
			syncSelection();
		}

		if (FilterSettings.getInstance().fixModeRequested) {
			host.updateFixMode();
		}
		
		return pt;
	}
	
	public void enterLinkMode() {
		// The current target becomes the anchor. placeNode in link mode reads the anchor's edges,
		// so a target must be set before this call.
		anchorNode = getTargetNode();
		linking = true;
	}
	
	public void exitLinkMode() {
		anchorNode = null;
		linking = false;
	}
	
	/**
	 * Null levels are ignored. When the building has no graph, an empty SurveyGraph is made and
	 * the level lists keep their earlier values, which are null before any successful load.
	 */
	public void loadFloor(LevelNode level) {
		if (level == null) {
			return;
		}

		graph = level.getBuilding().getLevelInfo();
		if (graph != null) {
			edges = graph.getEdgesIn(level);
			selectableEdges = graph.getEdgesCrossing(level);
			rooms = graph.getOppositeNeighbors(level);
			portals = graph.getNeighborsAt(level);
		} else {
			graph = new SurveyGraph(level.getBuilding(), 0L);			
		}
	}
	
	public void showMessage(String msg) {
		mapView.setStatus(msg);
	}
	
	public void refreshLocation() {
		if (locationService.isEnabled()) {
			locationService.getGwlFileName();
		}		
	}
	
	public void discardActiveEdge() {
		if (getActiveEdge() != null) {
			// The level lists are reloaded so they match the graph after the removal.
			getGraph().removeEdgeAndCleanup(getActiveEdge());
			loadFloor(host.getSource());
			setActiveEdge(null);
		}		
	}
	
	public void pauseLocation() {
		locationService.setEnabledState(false);
	}
	
	public void resumeLocation() {
		locationService.setEnabledState(true);
	}

	/**
	 * Follows the filter's indoor editor layer: while it is on, the graph and its selected node or
	 * edge are drawn and snapped to, and the edit buttons show.
	 */
	public void refresh() {
		boolean on = FilterSettings.getInstance().indoorEditorLayer;
		FilterSettings.getInstance().showSegmentInfo = on;
		setSnapping(on);
		if (on) {
			resumeLocation();
			updateUiState();
		} else {
			pauseLocation();
			mapView.resetFlags();
		}
	}

	/** A replayed log draws its own positions: the live graph location waits until it ends. */
	public void setReplayMode(boolean replaying) {
		if (replaying) pauseLocation();
		else resumeLocation();
	}
	
	public SurveyGraph getGraph() {
		return graph;
	}

	public Vertex getTargetNode() {
		return targetNode;
	}

	public Edge getActiveEdge() {
		return activeEdge;
	}

	private void setActiveEdge(Edge activeEdge) {
		this.activeEdge = activeEdge;
	}

	public Vertex getAnchorNode() {
		return anchorNode;
	}

	public ArrayList getPortals() {
		return portals;
	}

	public ArrayList getRooms() {
		return rooms;
	}

	public Vertex getPendingNode() {
		return pendingNode;
	}
	
	/**
	 * Linear search of the loaded level edges; it returns null when no id matches and needs
	 * loadFloor to have filled edges.
	 */
	public Edge findEdgeById(String id) {
		for (Object e : edges) {
			Edge edge = (Edge) e;
			if (edge.getId().equals(id)) {
				return edge;
			}
		}
		
		return null;
	}

	public ArrayList getHistory() {
		return history;
	}

	public ArrayList getEdges() {
		return edges;
	}

	public ArrayList getSelectableEdges() {
		return selectableEdges;
	}

	public boolean isLinking() {
		return linking;
	}

	public boolean isSnapping() {
		return snapping;
	}
	
	public void placeAtLocation() {
		placeNode(locationService.getPendingTap());
		updateUiState();
	}
	
	/**
	 * The active edge is removed before commit, so its removal is part of the saved state.
	 */
	public void cancelEdit() {
		discardActiveEdge();
		commit();
		updateUiState();
	}
	
	public void startLinking() {
		enterLinkMode();
		updateUiState();
	}
	
	public void placeNode(GeoPoint pt) {
		SurveyGraph g = getGraph();
		UUID uuid = UUID.randomUUID();
		
		// The target is reused when set. Otherwise a new vertex on the source's building id is
		// made, and it also splits the active edge when there is one.
		Vertex newNode = getTargetNode();
		if (newNode == null && getActiveEdge() == null) {
			newNode = new Vertex(pt, uuid.toString(), host.getSource().getBuildingId());
			g.addNode(newNode);	
		} else if (newNode == null) {
			newNode = new Vertex(pt, uuid.toString(), host.getSource().getBuildingId());
			g.addNode(newNode);
			splitEdge(getActiveEdge(), newNode);
		} 
		
		if (linking) {
			ArrayList previous = new ArrayList();
			// Each edge is detached through the iterator, which removes it from the anchor's own
			// list during the loop. The far ends are then joined to the new vertex. Example: an
			// anchor A linked to B and C, with new vertex N, ends with N–B and N–C.
			for (Iterator<Edge> it = anchorNode.getEdges().iterator(); it.hasNext(); ) {
				Edge e = it.next();
				it.remove();
				g.removeEdge(e);
				previous.add(e.getOther(anchorNode));
			}
  				
			// An anchor that had no edges is cleaned up at once.
			if (previous.isEmpty()) {
				g.cleanupNode(anchorNode);
			}
  				
			for (Object obj : previous) {
				Vertex previousNode = (Vertex) obj;
				linkNodes(previousNode, newNode);
			}
			
			for (Object obj : previous) {
				Vertex previousNode = (Vertex) obj;
				g.cleanupNode(previousNode);
			}
  				
			g.cleanupNode(newNode);
			g.cleanupNode(anchorNode);
			
			// The anchor and target are dropped when cleanupNode has removed them from the graph.
			if (!g.getNodes().contains(anchorNode)) {
				anchorNode = null;
			}
			
			if (!g.getNodes().contains(getTargetNode())) {
				setTargetNode(null);
			}
				
			exitLinkMode();
		} else {
			// Outside link mode each placed vertex is joined to the one placed before it, so
			// repeated calls lay a chain. Placing the same vertex again adds no edge.
			placing = true;
			
			if (pendingNode != null && pendingNode != newNode) {				
				linkNodes(pendingNode, newNode);
			}
			
			pendingNode = newNode;
		}	
		
		if (g.getNodes().isEmpty()) {    				
			setTargetNode(null);
		} else {
			setTargetNode(newNode);
		}
		
		setActiveEdge(null);
		loadFloor(host.getSource());
		host.pauseMap();
	}
	
	public void undo() {
		// Undo is refused while a placing chain is open, since its edges are not saved yet.
		if (pendingNode != null) {
			((MainView2)mapView.getView()).showToast("Save before undoing");
			return;
		}
		
		// Undo is also refused when there is no last saved state to restore.
		if (getGraph() != null && (getGraph().getLastSaved() == null || getGraph().getLastSaved().isEmpty())) {
			((MainView2)mapView.getView()).showTitle("Edit graph", "Nothing else found to undo");
			return;
		}
		
		clearTargets();
		anchorNode = null;
		getGraph().resetToLastSaved();
		loadFloor(host.getSource());
		updateUiState();	
	}
	
	/**
	 * Ends a placing chain. Its last vertex is cleaned up only when it never got an edge, as in a
	 * chain of one. The target is cleared only when the graph has no vertices left.
	 */
	public void cancelLinking() {
		if (pendingNode != null && pendingNode.getEdges().size() == 0) {
			getGraph().cleanupNode(pendingNode);
		}
		
		pendingNode = null;		
		placing = false;

		if (graph.getNodes().size() == 0) {
			setTargetNode(null);
		}
	}
	
	/**
	 * In link mode the pending tap is placed to complete the link; otherwise the placing chain is
	 * closed. Outdoor marking runs before commit so the saved state holds the new edge types. The
	 * lists are then reloaded, the overlay is redrawn and refreshLocation is scheduled with a
	 * delay of 100.
	 */
	public void reloadAll() {
		if (isLinking()) {
			placeAtLocation();
		} else {
			cancelLinking();
			updateUiState();
		}  			
		
		markOutdoorEdges();
		commit();
		loadFloor(host.getSource());
		host.pauseMap();
		locationService.draw();
		Scheduler.runDelayed(new Runnable() {
			@Override
			public void run() {
				refreshLocation();				
			}
		}, 100L);
	}
}
