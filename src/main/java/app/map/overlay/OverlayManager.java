/*
 * Builds the list of map overlays in drawing order and lets callers insert more layers. The
 * constructor creates every layer with the same painter and view, and also keeps the location and
 * path overlays in fields for the getters. addLayer, register and addOverlay all apply one rule.
 * Ordered inserts go just before the service location overlay. A BeaconOverlay goes instead right
 * after the first LabelOverlay, and a LabelOverlay goes at the position of the first
 * BeaconOverlay. The lookup methods scan the list and act on the first match.
 */
package app.map.overlay;

import app.auth.WifiLocationProvider;

import com.telmeno.naologger.service.NaoServiceController;
import com.telmeno.naologger.views.NaoMapView;

import java.util.ArrayList;

/**
 * Manages the rendering order of the MapView overlays.
 */
public class OverlayManager {
    private ArrayList<OverlayLayer> overlays;
    private LocationOverlay mapServiceOverlay;
    private LocationOverlay2 locationOverlay;
    private PathOverlay navigationOverlay;

    public OverlayManager(MapPainter painter, NaoMapView v){
        // The order of the adds below is the list order. With this list the service overlay sits
        // at index 9, so an ordered insert lands at 9 and pushes it to 10.
        overlays  = new ArrayList<>();
        mapServiceOverlay = new LocationOverlay(painter, v, NaoServiceController.getInstance());
        locationOverlay = new LocationOverlay2(painter, v);
        navigationOverlay = new PathOverlay(v);
        overlays.add(new PictureOverlay(painter, v));
        overlays.add(new CachedPictureOverlay(painter, v));
        overlays.add(new HighlightOverlay(v));
        overlays.add(new RouteOverlay2(painter, v));
        overlays.add(navigationOverlay);
        overlays.add(new WaypointOverlay(painter, v));
        overlays.add(new SegmentInfoOverlay(painter, v));
        overlays.add(new TargetOverlay2(painter, v));
        overlays.add(new NavigationOverlay(painter, v));
        overlays.add(mapServiceOverlay);
        overlays.add(locationOverlay);
        overlays.add(new OffsetLabelOverlay(painter, v, WifiLocationProvider.getInstance()));
        overlays.add(new TargetOverlay(painter, v));
    }

    /**
     * Add an OverlayLayer.
     * @param overlay  the layer to add
     * @param order  if true the layer is inserted before the service overlay, or next to an existing beacon or label overlay; otherwise it is appended.
     */
    public void addLayer(OverlayLayer overlay, boolean order){
        addOverlay(overlay, order);
    }

    public void register(OverlayLayer overlay, boolean order){
        addOverlay(overlay, order);
    }

    public void addOverlay(OverlayLayer overlay, boolean order){
	if(order){
            // This is the default ordered position: just in front of the service location overlay.
            int idx = overlays.indexOf(mapServiceOverlay);
            if(overlay instanceof BeaconOverlay && hasSecondaryOverlay()){
                // A BeaconOverlay goes directly after the first LabelOverlay in the list.
                idx = indexOfSecondaryOverlay()+1;
            } else if(overlay instanceof LabelOverlay && hasPriorityOverlay()){
                // A LabelOverlay takes the index of the first BeaconOverlay, which places it in
                // front of that overlay.
                idx = indexOfPriorityOverlay();
            }
             overlays.add(idx, overlay);
	} else {
	    overlays.add(overlay);
	}
    }

    public int indexOfPriorityOverlay() {
        for(Object o:overlays){
            // indexOf scans again from the start and returns the first element equal to the match.
            if(o instanceof BeaconOverlay)
                return overlays.indexOf(o); 
        }
        return -1;
    }

    public int indexOfSecondaryOverlay() {
        for(Object o:overlays){
            if(o instanceof LabelOverlay)
                return overlays.indexOf(o); 
        }
        return -1;
    }

    public ArrayList<OverlayLayer> getOverlays(){
	// This is the internal list itself, so callers that change it change the drawing order.
	return overlays;
    }

    public PathOverlay getNavigationOverlay(){
	return navigationOverlay;
    }
    
    public LocationOverlay2 getLocationOverlay(){
        return locationOverlay;
    }

    /**
     * The trackables layer, or null while no trackables controller has added it.
     */
    public TrackableOverlay getAssetOverlay(){
        // Returns the first TrackableOverlay in list order.
        for(OverlayLayer o:overlays){
            if(o instanceof TrackableOverlay)
                return (TrackableOverlay) o;
        }
        return null;
    }

    public boolean hasPriorityOverlay() {
        for(Object o:overlays){
            if(o instanceof BeaconOverlay)
                return true; 
        }
        return false;
    }
    
    public boolean hasSecondaryOverlay() {
        for(Object o:overlays){
            if(o instanceof LabelOverlay)
                return true; 
        }
        return false;
    }
}
