/*
 * Draws the route to the navigation target as arrows between consecutive path vertices on the
 * displayed level. Once the route is complete, it draws a single icon at the screen centre
 * instead. The route is rebuilt from the current fix each time draw runs, using the service
 * location or, failing that, the WiFi provider.
 */
package app.map.overlay;

import app.auth.WifiLocationProvider;
import app.beacon.LevelNode;
import app.beacon.PositionFix;
import app.beacon.Vertex;
import app.meltera.RouteBuilder;
import com.telmeno.naologger.service.NaoServiceController;
import com.telmeno.naologger.views.FeatureFlags;
import com.telmeno.naologger.views.NaoMapView;

import java.util.LinkedList;

// Overlay that draws the navigation route from the current location
public class NavigationOverlay extends OverlayLayer
{
    public NavigationOverlay(MapPainter mapOverlay, NaoMapView mapView)
    {
        super(mapOverlay, mapView);
    }

    @Override
    public void draw()
    {
        // isEnabled requires that the service or the WiFi provider reports a location, which
        // drawNavigationPath then reads.
        if (isEnabled())
        {
            drawNavigationPath();
        }
    }

    // Draw a path to the current navigation target
    private void drawNavigationPath()
    {
        // The route is restarted from the current position on every draw, so the path follows the
        // device as it moves.
        if (RouteBuilder.getInstance().hasRouteEnd())
        {
            LevelNode level = mapView.getNaoMapController().getSource();
            PositionFix lastLocation = NaoServiceController.getInstance() != null
                    ? NaoServiceController.getInstance().getLocation() : null;
            if (lastLocation == null)
            {
                lastLocation = WifiLocationProvider.getInstance().getLocation();
            }
            RouteBuilder.getInstance().startRoute(lastLocation.getPosition());
            LinkedList<Vertex> path = RouteBuilder.getInstance().getPath();
            if (path != null)
            {
                // last starts at the first vertex and the counter skips that vertex in the loop,
                // so each pass draws the segment from the previous vertex to the current one.
                Vertex last = path.getFirst();
                int i = 0;
                for (Vertex vertex : path)
                {
                    if (i > 0)
                    {
                        if (last.isOnLevel(level) && vertex.isOnLevel(level))
                        {
                            // Skips segments with an endpoint on another level, while last still
                            // advances. The width 50/scale keeps the arrow at a fixed screen size,
                            // e.g. scale 2 gives 25.
                            painter.drawArrow(last.getPosition(), vertex.getPosition(), 0xffff0000, 50 / painter.getScale());
                        }
                        last = vertex;
                    }
                    i++;
                }
            }
        }
        else if (RouteBuilder.getInstance().isComplete())
        {
            // Route complete: draw an icon at the centre of the screen
            painter.scaleAroundCenter(1.0f / painter.getScale());
            // Removes the scale and rotation around the centre so the completion icon is drawn
            // upright at its natural size.
            painter.rotateAroundCenter(-painter.getNormalizedRotation());
            // Subtracts half the icon's width and height so the icon is centred on the view
            // centre.
            painter.drawIcon(8, painter.getCenterX()
                    - mapView.getIconProvider().getIconWidth() / 2,
                    painter.getCenterY() - mapView.getIconProvider().getIconHeight() / 2);
            // Restores rotation and then scale, the reverse of how they were removed, leaving the
            // painter as it was.
            painter.rotateAroundCenter(painter.getNormalizedRotation());
            painter.scaleAroundCenter(painter.getScale());
        }
    }

    // Only draw if enabled and a location is available
    protected boolean isEnabled()
    {
        // Requires the location flag and a location from either the service or the WiFi provider.
        return FeatureFlags.getInstance().locationEnabled
                && ((NaoServiceController.getInstance() != null && NaoServiceController
                        .getInstance().hasLastLocation()) || WifiLocationProvider.getInstance()
                        .hasLocation());
    }
}
