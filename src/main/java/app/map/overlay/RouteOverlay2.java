package app.map.overlay;

import app.beacon.Edge;
import app.beacon.GeoPoint;
import app.beacon.LevelNode;
import app.beacon.PositionFix;
import app.beacon.Vertex;
import app.meltera.IndoorEditor;
import app.meltera.MeasurementLogger;
import app.meltera.MissionManager;
import com.telmeno.naologger.views.FeatureFlags;
import com.telmeno.naologger.views.NaoMapView;
import com.telmeno.naologger.views.OverlayRenderer;

import java.util.ArrayList;

// Overlay for showing graph of the current level
public class RouteOverlay2 extends OverlayLayer implements OverlayRenderer
{
    /**
     * Tap position set by applyTransform while recording with snapping; the next draw snaps it and
     * clears it. Null means no tap is waiting.
     */
    float [] pendingTap;

    /**
     * The waiting tap as a map point or, when no tap is waiting, the target at the centre of the
     * view (TargetOverlay2), which panning has snapped onto the graph.
     */
    public GeoPoint getPendingTap() {
        return pendingTap == null ? painter.getCenter() : painter.toGeoPoint(pendingTap);
    }
    
    /**
     * Registers with the map view so applyTransform and setMatrix calls arrive here, and becomes
     * IndoorEditor's location service.
     */
    public RouteOverlay2(MapPainter mapOverlay, NaoMapView mapView)
    {
        super(mapOverlay, mapView);
        mapView.addRenderer(this);
        IndoorEditor.getInstance().setLocationService(this);
    }
    
    @Override
    public void applyTransform(LevelNode source, float [] matrix) {
        // The floor is loaded before the target lookup so isOnLevel and findOnLevel see this
        // level's graph.
        IndoorEditor.getInstance().loadFloor(source);
        if (FeatureFlags.getInstance().snapWhenRecording &&
        		MeasurementLogger.getInstance().isRecording()
        		&& !mapView.getNaoMapController().getLocationMode().equals("Infra. Install"))
        {
        	// If the target is not on this level, jump to its first vertex on this level
        	Vertex target = IndoorEditor.getInstance().getTargetNode();
        	if (target != null && !target.isOnLevel(source))
        	{
        		ArrayList<Vertex> candidates = target.findOnLevel(source);
        		// Only the first candidate is used. With none, the target stays on its other level
        		// and the view does not move.
        		if (candidates.size() > 0) {
                	float[] centre = new float[2];
            		Vertex selected = candidates.get(0);
                	source.getBridge().geoToPixel(selected.getPosition().getLatitude(), 
                			selected.getPosition().getLongitude(), centre);
            		IndoorEditor.getInstance().setTargetNode(selected);
                	mapView.animateTo(centre, painter.getScale());
        		}
        	}
        	// The pending mission is cleared on every pass through this branch, even when the
        	// target was not moved.
        	MissionManager.getInstance().setPendingMission(null);
        	pendingTap = matrix;
        }
        else
        {
        	IndoorEditor.getInstance().clearTargets();
        }
    }
    
    @Override
    public void setMatrix(float [] matrix)
    {
    	// snapToRoad queries IndoorEditor's graph, so nothing is snapped until a graph is loaded.
    	if (isEnabled() && IndoorEditor.getInstance().getGraph() != null)
    	{
    		snapPoint(matrix);
    	}
    }
    
    @Override
    public void onSelect(PositionFix location)
    {
        // Do nothing
    }
    
    @Override
    public void setVertices(float [] bounds, boolean isCircular)
    {
        // Do nothing
    }
    
    @Override
    public void draw()
    {
    	if (isEnabled())
    	{
    		buildFileStem();
    	}
    }

    // Draw all the segment lines
    private void buildFileStem() {
        // Show links as line
        if (IndoorEditor.getInstance().getGraph() == null) return;
        // Line width follows the display scale factor. For example, factor 2 gives 1.2, or 0.6
        // while snapping.
        float lineWidth = (float) (0.6 * painter.getScaleFactor());
        // Make line smaller if using snap
        if (IndoorEditor.getInstance().isSnapping()) {
            lineWidth /= 2;
        }
        // Clear the list of drawn edges
        IndoorEditor.getInstance().getHistory().clear();
        // Add the route segments that are close to the centre
        Vertex anchor = IndoorEditor.getInstance().getTargetNode();
        // drawSegment rebuilds the history each frame. Above a diagonal scale of 200 no edges are
        // drawn, so the history stays empty.
        if (painter.getDiagonalScale() < 200) {
            ArrayList<Edge> links = IndoorEditor.getInstance().getEdges();

            if (links != null) {
                for (Edge edge : links) {
                    drawSegment(edge, 0xff0000ff, lineWidth);
                }
            }
            // Show selectable links
			ArrayList<Edge> selectable = IndoorEditor.getInstance().getSelectableEdges();
			// Selectable edges are drawn after the plain ones so they sit on top. An edge in both
			// lists is added to the history twice.
			if (selectable != null)
			{
				for (Edge edge : selectable)
				{
					drawSegment(edge, 0xff00a1ff, lineWidth);
				}
			}
			
		}
		// Neighbour links are drawn at any zoom, outside the diagonal scale check above.
		if (anchor != null) {
			// Show links to lower neighbours as lines
			int selectedColour = 0x80ef5dfc;
			for (Vertex vertex : (ArrayList<Vertex>) (anchor.getLowerNeighbors() )) {
				GeoPoint from = anchor.getPosition();
				GeoPoint to = vertex.getPosition();
				painter.drawLine(from, to, selectedColour, lineWidth);
			}
		}
		if (anchor != null) {
			// Show higher links as lines with end points
			int selectedColour = 0xffef5dfc;
			for (Vertex vertex : (ArrayList<Vertex>) (anchor.getHigherNeighbors() )) {
				GeoPoint from = anchor.getPosition();
				GeoPoint to = vertex.getPosition();
				painter.drawLine(from, to, selectedColour, lineWidth);
				float pointWidth = lineWidth / 2;
				painter.drawPointAt(from, pointWidth, selectedColour);
				painter.drawPointAt(to, pointWidth, selectedColour);
			}
		}
		// Handle tap
		if (pendingTap != null && !FeatureFlags.getInstance().tapSnapDisabled) {
			// A copy is snapped so that pendingTap keeps the raw tap for the distance check below.
			float [] released = pendingTap;
            float [] snapped = { released[0], released[1] };
            snapPoint(snapped);

            // If the tap was moved only a little by snapping, centre on the snapped point
			double delta = painter.toGeoPoint(pendingTap).distanceTo(painter.toGeoPoint(snapped));
			// A distance of 0 means snapping did not move the tap. Moves beyond 5, in distanceTo's
			// units, leave the view where it is.
			if (delta > 0 && delta <= 5) {
				mapView.getCurrentBaseLayer().setCenter(snapped[0], snapped[1]);
				mapView.refresh();
			}
			// Cleared only here, so while tapSnapDisabled is set the tap stays pending.
			pendingTap = null;
		}
	}
    
    private void drawSegment(Edge edge, int colour, float lineWidth)
    {
        if (edge != null)
        {
            GeoPoint from = edge.getFrom().getPosition();
            GeoPoint to = edge.getTo().getPosition();
            double scale = painter.getDiagonalScale();
            // Only draw lines that are close to the centre
            GeoPoint onLine = edge.projectOnto(painter.getCenter());
            // The view centre is projected onto the edge and must lie within half the diagonal
            // scale. For example, scale 120 keeps edges within 60 of the centre.
            if (onLine.distanceTo(painter.getCenter()) < scale / 2)
            {
                painter.drawLine(from, to, colour, lineWidth);
                // End points are drawn at half the line width.
                lineWidth /= 2;
                painter.drawPointAt(from, lineWidth, colour);
                painter.drawPointAt(to, lineWidth, colour);
                IndoorEditor.getInstance().getHistory().add(edge);
            }
        }
    }
    
	/** Returns true if the graph overlay is enabled */
	@Override
	public boolean isEnabled() {
		return FeatureFlags.getInstance().graphEnabled;
	}
	public void setEnabledState(boolean newState) {
		FeatureFlags.getInstance().graphEnabled = newState;
	}
	public void getGwlFileName() {
		// Recentres the painter on the snapped position of the current screen centre.
		float[] screenPos = { painter.getCenterX(), painter.getCenterY() };
		screenPos = snapToRoad(screenPos[0], screenPos[1]);
		painter.setCenter(screenPos[0], screenPos[1]);
	}
	/**
	 * Snaps the point to the nearest point on the graph, if snapping is required,
	 * and moves the anchor node there while linking
	 * 
	 * @param matrix screen position, updated in place
	 */
	public void snapPoint(float[] matrix) {
		// Only snap if required
		if ((FeatureFlags.getInstance().snapWhenRecording &&
            MeasurementLogger.getInstance().isRecording() &&
            !mapView.getNaoMapController().getLocationMode().equals("Infra. Install"))
            || IndoorEditor.getInstance().isSnapping()) {
			// The caller's array is overwritten in place. Callers that still need the raw point
			// must pass a copy.
			float[] snapped = snapToRoad(matrix[0], matrix[1]);
			matrix[0] = snapped[0];
			matrix[1] = snapped[1];
		}
		// While linking, the anchor node follows the point, snapped or not.
		if (IndoorEditor.getInstance().isLinking()) {
			// Move the anchor node to the point
			GeoPoint anchor = painter.toGeoPoint(matrix);
			IndoorEditor.getInstance().getAnchorNode().setPosition(anchor);
		}
	}
	private float[] snapToRoad(float x, float y) {
		float[] matrix = { x, y };
		GeoPoint point = painter.toGeoPoint(matrix);
		float pixelsInMeters = 60;
		// Converts 60 screen pixels into map distance. For example, scale 2 and factor 1.5 give a
		// threshold of 20.
		float threshold = pixelsInMeters / (painter.getScale() * painter.getScaleFactor());
		point = IndoorEditor.getInstance().snapPoint(point, threshold);
		if (point != null)
		{
			return painter.toScreen(point);
		}
		else
		{
			// No graph point was within the threshold, so the input position is returned
			// unchanged.
			return matrix;
		}
	}
}
