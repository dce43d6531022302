/*
 * Draws the indoor editor's survey graph around the map centre, marks its active node or edge, and
 * passes debug text about the active item to the editor. Node dots within 100 of the centre appear
 * only while the diagonal scale is under 200, green for nodes with at least two edges and orange
 * otherwise. The active node and its neighbours, or else the active edge, are drawn in red at any
 * zoom.
 */
package app.map.overlay;

import app.beacon.Edge;
import app.beacon.GeoPoint;
import app.beacon.LevelNode;
import app.beacon.PositionFix;
import app.beacon.Vertex;
import app.meltera.IndoorEditor;
import app.maps.SurveyGraph;

import com.telmeno.naologger.views.FilterSettings;
import com.telmeno.naologger.views.NaoMapView;
import com.telmeno.naologger.views.OverlayRenderer;

import java.util.ArrayList;

/**
 * Only draws: it takes no map events, and RouteOverlay2 stays the editor's location service.
 */
public class SegmentInfoOverlay extends OverlayLayer implements OverlayRenderer {

    public SegmentInfoOverlay(MapPainter painter, NaoMapView mapView) {
        super(painter, mapView);
    }

    /**
     * Line width is 0.6 times scaleFactor and the dot radius is half of that: scaleFactor 10 gives
     * a line of 6, dots of 3 and an active-node dot of 4.5.
     */
    private void formatDate() {
        // Show info for surveyed nodes
        final SurveyGraph graph = IndoorEditor.getInstance().getGraph();
        if (graph == null) return;

        final float scale = painter.getScaleFactor();
        final Vertex activeNode = IndoorEditor.getInstance().getTargetNode();
        final Edge activeEdge = IndoorEditor.getInstance().getActiveEdge();
        final float width = (float)(0.6 * scale);
        final float delta = width / 2;

        ArrayList<Vertex> neighbours = graph.getNodesOn(mapView.getNaoMapController().getCurrentLevel());
        if (painter.getDiagonalScale() < 200f) {
            for (Vertex n : neighbours) {
                if (n.getPosition().distanceTo(painter.getCenter()) < 100) {
                    // nodes with two or more edges: green / others: orange
                    final int color = (n.getEdges().size() >= 2) ? 0xFF10C410 : 0xFFFF9933;
                    painter.drawPointAt(n.getPosition(), delta, color);
                }
            }
        }

        // active node with its neighbours, or else the active edge
        if (activeNode != null) {
            final ArrayList<Vertex> candidates = activeNode.getNeighbors();
            if (candidates.size() >= 1) {
                for(Vertex c: candidates) {
                    painter.drawPointAt(c.getPosition(), delta, 0xFFFF0000);
                }
            }
            painter.drawPointAt(activeNode.getPosition(), (float)(1.5 * delta), 0xFFFF0000);
        }
        else if (activeEdge != null) {
            final GeoPoint a = activeEdge.getFrom().getPosition();
            final GeoPoint b = activeEdge.getTo().getPosition();
            painter.drawLine(a, b, 0xFFFF0000, width);

            painter.drawPointAt(a, delta, 0xFFFF0000);
            painter.drawPointAt(b, delta, 0xFFFF0000);
        }

        // The text describes the active edge, or else the active node, and only while
        // showDebugInfo is set; otherwise it is empty.
        final String msg = ((activeEdge != null ) && FilterSettings.getInstance().showDebugInfo) ?
                ("segment: " + activeEdge.getId() + ", nao: " + activeEdge.getWeight() + ", t: " + activeEdge.getType()) :
              ( ((activeNode != null) && FilterSettings.getInstance().showDebugInfo) ?
                ("node: " + activeNode.getName()) : "");

        // Called on every draw, so the editor receives an empty message once debug info is off or
        // nothing is active.
        IndoorEditor.getInstance().showMessage(msg);

    }

    @Override
    public void applyTransform(LevelNode level, float[] screen) {

    }

    @Override
    public void setMatrix(float[] matrix) {
    }

    @Override
    public void onSelect(PositionFix positionFix) {
    }

    @Override
    public void setVertices(float[] vertices, boolean flag) {
    }

    @Override
    public void draw() {
        if (! isEnabled()) return;
        formatDate();
    }

    @Override
    public boolean isEnabled() {
        return FilterSettings.getInstance().showSegmentInfo;
    }

}
