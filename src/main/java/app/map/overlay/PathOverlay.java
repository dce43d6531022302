package app.map.overlay;

import app.beacon.GeoPoint;
import app.beacon.LogFile;
import app.beacon.Marker;
import app.meltera.MeasurementLogger;
import app.meltera.MissionManager;
import app.maps.GeoReferencedItem;
import com.telmeno.naologger.views.FeatureFlags;
import com.telmeno.naologger.views.NaoMapView;

import java.util.ArrayList;

// Shows the paths of the recorded log files
public class PathOverlay extends OverlayLayer
{
    // Whether to draw only the last log
    private boolean excludeOthers = false;

    public PathOverlay(NaoMapView mapView)
    {
        // Draws with whichever base layer is current when the overlay is built.
        super(mapView.getCurrentBaseLayer(), mapView);
    }

    // Draw lines that connect markers on a map
    private void drawLinks(LogFile file, MapPainter painter, boolean recording)
    {
        // Ensure that only recorded points on the current level are
        // shown on map
        GeoReferencedItem level = mapView.getNaoMapController().getSource().getBridge();
        // Points are filtered against the level of the controller's current source.
        if (file != null) {
        	// Use other colours for the log being recorded
            int colour = recording ? 0xffa0faa0 : 0xff10c410;
            // Outside recording both colours are equal, and cross-level links are not drawn
            // anyway.
            int altColour = recording ? 0xffff9933 : 0xff10c410;
            float lineWidth = (float) (0.6 * painter.getScaleFactor());
            // Points are slightly wider than half the line. For example, width 1.2 gives 0.606.
            float diameter = (float) (lineWidth / 2.0f * 1.01);
            ArrayList<Marker> markers = file.getMarkers();
            if (markers.size() > 0) {
                // The loop below starts at 1 and draws only each segment's later point, so the
                // first marker is drawn here.
                if (markers.get(0).getPoint().isOnLevel(level.getSource())) {
                    painter.drawPointAt(markers.get(0).getPoint(), diameter, colour);
                }
                for(int i = 1; i < markers.size(); i++) {
                    if (markers.get(i) != null && markers.get(i - 1) != null) {
                        // Get correct position
                        GeoPoint here = markers.get(i).getPoint();
                        GeoPoint prev = markers.get(i - 1).getPoint();
                        if (here.isOnLevel(level.getSource())
                                && prev.isOnLevel(level.getSource())) {
                            painter.drawOffsetLine(here, prev, lineWidth / 4, colour, diameter);
                            painter.drawPointAt(here, diameter, colour);
                        } else {
                            // While recording, also show links to points on other levels
                            if (recording && (here.isOnLevel(level.getSource()) || prev.isOnLevel(level.getSource()))) {
                                painter.drawOffsetLine(here, prev, lineWidth / 4, altColour, diameter);
                                painter.drawPointAt(here, diameter, altColour);
                            }
                        }
                    }
                }
            }
        }
    }

    // Draw the lines between the markers in all the current logs
    private void drawAllLinks()
    {
        // Same 200 diagonal scale cutoff as the graph overlay, so paths vanish when zoomed out.
        if (painter.getDiagonalScale() >= 200)
        {
            return;
        }
        ArrayList<LogFile> allFiles = MeasurementLogger.getInstance().getEntriesForDevice();
        if (allFiles != null)
        {
            LogFile last = MeasurementLogger.getInstance().getLastEntry();
            boolean recording = MeasurementLogger.getInstance().isRecording();
            for (LogFile file : allFiles) {
                // Skip other logs if only the last one is wanted
                if (!excludeOthers || (last == file)) {
                	// Only draw links if trackable is being tracked
                	if (file.getTrackableIds().contains(MissionManager.getInstance().getCurrentMission().getTrackableId())) {
                		// Only the last entry of an active recording gets the recording colours.
                		drawLinks(file, painter, recording && (last == file));
                	}
                }
            }
        }
    }

    @Override
    public void draw()
    {
        if (isEnabled())
        {
            drawAllLinks();
        }
    }

    // Set whether to draw only the last log
    public void setExcludeOthers(boolean exclude)
    {
        excludeOthers = exclude;
    }

    // Show only if option is enabled
    protected boolean isEnabled()
    {
        return FeatureFlags.getInstance().pathsEnabled;
    }

}
