/*
 * Drives the indoor map view: it picks which building level is shown, loads that level's map data
 * off the main thread, and keeps the on-map controls in step. A level change flows from setSource
 * or a location fix, through setSourceIfReady, into loadMapAsync, and ends in finishLoad and
 * reload on the main thread. The loadPending flag gates this path so that only one load runs at a
 * time. setOverlay must be called before the first load finishes, because reload and its helpers
 * use the overlay.
 */
package app.auth;

import android.os.Handler;
import android.os.Looper;

import com.telmeno.naologger.views.FilterSettings;
import com.telmeno.naologger.views.FeatureFlags;
import com.telmeno.naologger.views.NaoMapView;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;

import app.beacon.Edge;
import app.beacon.GeoPoint;
import app.beacon.LevelNode;
import app.beacon.PositionFix;
import app.beacon.RouteNetwork;
import app.beacon.Vertex;

import app.beacon.ui.MapControlsPresenter;

import app.meltera.IndoorEditor;
import app.meltera.MissionManager;

import app.concurrent.Executors2;

import app.json.FileUtils;

import app.maps.CalibratedMapLayer;
import app.maps.RouteFile;

import java.util.ArrayList;

public class NaoMapController implements LocationListener2 {

  private MainController.MainView2 activity;
  private NaoMapView mapView;
  private IndoorEditor state;
  private MapControlsPresenter overlay;
  private LevelNode currentSource = null;
  /**
   * Starts false and turns true when a load finishes, so it means "no load is running and a new
   * level may be taken", not "a load is waiting".
   */
  private boolean loadPending = false;
  /**
   * When true, the next finished load resets the zoom; finishLoad then clears it.
   */
  private boolean autoCenter = true;
  private boolean locked = false;
  /**
   * Flipped by toggleMode; decides whether refreshOverlay shows the level name as a title.
   */
  private boolean toggled = false;
  private boolean animating = false;
  private LocationDispatcher locationDispatcher;

  public void setSource ( LevelNode source ) { setSourceKeepFocus(source, false); }

  /**
   * A new level is taken only when none is shown yet or the previous load has finished. A request
   * that arrives while a load runs is dropped, not queued.
   */
  private void setSourceIfReady (LevelNode newSource) {
    if ( newSource != null && ( loadPending || getSource() == null ) )  {
      currentSource = newSource;
      loadPending = false;
      loadMapAsync();
    }
  }

  @Override
  public void onLocationChanged (PositionFix loc) {
    if ( loc != null && FilterSettings.getInstance().followLocation ) { // switch to the level of the new fix
      // GeoPoint takes longitude first, matching PositionFix's getter order here.
      GeoPoint position = new GeoPoint(loc.getLongitude(), loc.getLatitude(), loc .getAltitude());
      LevelNode current = position.findCurrentLevel();
      if ( getSource() != current )
        setSource(position.findCurrentLevel());
    }
    // The fix reaches the map view even when following is off or the level did not change.
    mapView.onPositionFix(loc);
  }

  private void refreshOverlay() {
    overlay.setInfoText(String.valueOf(currentSource.getFloorNumber()));
    if (toggled) 
      overlay.showTitle (currentSource.getName());
    else
      overlay.hideTitle();
  }
  
  /**
   * Registers this controller with the map view, the editor state and the dispatcher, so location
   * fixes start arriving as soon as construction ends.
   */
  public NaoMapController (MainController.MainView2 activity, IndoorEditor state, LocationDispatcher dispatcher) {
    this.activity = activity;
    mapView = activity.getMapViewInstance();
    mapView.setNaoMapController(this);
    this.state = state;
    this.state .setHost(this);
    this.locationDispatcher = dispatcher;
    this.locationDispatcher.addListener(this);
  }

  /**
   * The focus flag is stored only when the level actually differs, and it takes effect in
   * finishLoad.
   */
  public void setSourceKeepFocus (LevelNode source, boolean focus) {
    if (currentSource != source) {
      autoCenter = focus;
      setSourceIfReady (source);
    }
  }

  public void setOverlayVisible (boolean visible) {
    overlay.setIndoorChecked(visible);
  }

  /**
   * Runs on the main thread after a load. It refreshes the controls, shows the level on the map,
   * hands the level to the editor state, and updates the info text.
   */
  public void reload() {
    updateVisibility();
    mapView.setLevel( currentSource );
    saveSource();
    refreshOverlay();
  }

  /**
   * An up mode shows the zoom-out control and a down mode shows the zoom-in control; each false
   * value hides its control.
   */
  public void applyFixModes (boolean ups, boolean downs) {
    if (ups) overlay.showZoomOut();
    else     overlay.hideZoomOut();
    if (downs) overlay.showZoomIn();
    else       overlay.hideZoomIn();
  }
    
  /**
   * With a target node, each neighbor's floor difference decides the modes. For example, a target
   * on floor 2 with a neighbor on floor 3 gives vDiff 1, which sets downfix when it exceeds
   * FLOOR_TOLERANCE. A neighbor within the tolerance sets neither mode.
   */
  public void updateFixMode() {
    Vertex target = getState().getTargetNode();
    Edge edge = getState().getActiveEdge();
    boolean upfix=true, downfix=false;
    if (target != null) {
      upfix = false;
      for (Vertex neighbor : (ArrayList<Vertex>) target.getNeighbors()) {
        double vDiff = neighbor .getPosition() .getFloor() - target .getPosition() .getFloor();
        if (vDiff > GeoPoint.FLOOR_TOLERANCE)
          downfix = true;
        else if (vDiff < -GeoPoint.FLOOR_TOLERANCE)
          upfix = true;
      }
    } else if (edge == null){
      // No target and no active edge leaves both modes on, so both controls show.
      downfix = true;
    } else {
      // An active edge without a target turns both modes off.
      upfix = false;
    }
    applyFixModes(upfix, downfix);
  }

  /**
   * At the building's top level the zoom-in control is hidden, and at its bottom level the
   * zoom-out control is hidden. A single-level building hides both.
   */
  public void updateVisibility() {
    RouteNetwork building = currentSource .getBuilding();
    if ( currentSource .getFloorNumber() == building .getMaxLevel() ) {
      overlay .hideZoomIn();
    } else {
      overlay .showZoomIn();
    }
    if ( currentSource .getFloorNumber() == building .getMinLevel() ) {
      overlay .hideZoomOut();
    } else {
      overlay .showZoomOut();
    }
  }

  public LevelNode getSource() {
    return currentSource;
  }

  public LevelNode getCurrentLevel() {
    return currentSource;
  }

  public LevelNode getActiveLevel() {
    return getSource();
  }

  public void setCurrentLevel(LevelNode level) {
    setSource(level);
  }

  /**
   * A level has been chosen for display.
   */
  public boolean isReady() {
    return currentSource != null;
  }

  /**
   * The chosen level's map has finished loading.
   */
  public boolean isMapLoaded() {
    return loadPending;
  }

  public void setAnimating(boolean animating) {
    this.animating = animating;
  }

  public boolean isAnimating() {
    return animating;
  }

  /**
   * The user moved the map, so it stops following the location.
   */
  public void onMapMoved() {
    FeatureFlags.getInstance().followLocation = false;
  }
  
  public TNAOFIXSTATUS getFixStatus() {
    return locationDispatcher.getFixStatus();
  }

  public String getLocationMode () {
    return activity.getCurrentMode();
  }
  
  public IndoorEditor getState() {
    return state;
  }

  public void setLocked (boolean fixed) {
    locked = fixed;
  }

  public boolean isLocked() {
    return locked;
  }
    
  public void setOverlay ( MapControlsPresenter overlay) {
    this.overlay = overlay;
  }

  public MapControlsPresenter getOverlay() {
    return overlay;
  }

  public GeoPoint getScreenCenter() {
    return mapView .getScreenCenterLLAPoint();
  }
  
  public NaoMapView getMapView() {
    return mapView;
  }

  /**
   * In Calibration mode the mode icon is left as it is.
   */
  public void setStatusText (String mode) {
    if (!"Calibration".equals(activity.getCurrentMode()))
      overlay .setModeIcon(mode);
  }

  public void clearOverlay () {
    overlay.showControls();
  }

  /* Hides out the overlay images. */
  public void resetOverlay () {
    overlay .hideZoomIn();
    overlay .hideZoomOut();
  }

  public void startOverlay() {
    overlay.hideControls();
  }

  public void hideOverlay() {
    setOverlayVisible(false);
  }

  public void saveSource () {
    getState() .loadFloor (currentSource);
  }

  public boolean isLoadPending() {
    return loadPending;
  }

  public boolean canShowOverlay() {
    return !activity .isMenuShowing();
  }

  public void useNewestSource () { 
    selectSource (true);
  }

  public void useOldestSource () {
    selectSource (false);
  }

  /**
   * Prefers the route graph: the level of the target node's first higher or lower neighbor, looked
   * up by its level id. If that gives nothing, it falls back to the current level's upper or lower
   * neighbor, which needs a level to be shown already.
   */
  public void selectSource (boolean newest) {
    Vertex target = getState().getTargetNode();
    LevelNode selectNewSource = null;

    if ( target != null ) {
      ArrayList<Vertex> nextFloors;
      if ( newest )
        nextFloors = target.getHigherNeighbors();
      else
        nextFloors = target.getLowerNeighbors();
      if ( nextFloors.size() > 0 ) {
        Vertex nextFloor = nextFloors.get(0);
        selectNewSource = MissionManager.getInstance() .findBeaconLocation ( nextFloor.getLevelId() );
      }
    }
    if (selectNewSource == null) {
      selectNewSource = newest ? currentSource .findUpperNeighbor() : currentSource .findLowerNeighbor();
    }
    // At the top or bottom of the building nothing is found and the shown level stays.
    if ( selectNewSource != null )
      setSource(selectNewSource);
  }

  public void refreshMap() {
    mapView.refresh();
  }

  public void enableMapUpdates() {
    this.mapView .resetZoom();
  }

  public void disableMapUpdates() {
    mapView.zoomIn();
  }

  /**
   * The file work runs on a background executor. The progress dialog is posted 500 ms later on the
   * main looper, so loads that finish sooner never show it.
   */
  public void loadMapAsync() {
    Executors2.getInstance().background().submit(new Runnable() {
      public void run() {
        final Handler delayHandler = new Handler(Looper.getMainLooper());
        delayHandler.postDelayed(new Runnable() {
          public void run() {
            activity.showProgress("Loading map", "Please wait...", false, false);
          }
        }, 500);
        CalibratedMapLayer bridge = currentSource.getIndoorBridge();
        // The georeference is loaded only when its file exists on disk.
        if ( bridge != null && FileUtils.fileExists(bridge.getGeoreference().getFilePath()) )
          bridge.getGeoreference().load();
        RouteFile outdoor = currentSource.getOutdoorBridge();
        // The outdoor route is prepared once: only while it has no points and reports that it can
        // load.
        if (outdoor != null && !outdoor.hasPoints() && outdoor.canLoad())
          outdoor.prepare();
        Executors2.getInstance().mainThread().execute(new Runnable() {
          public void run() {
            // Cancels the delayed progress dialog if it has not fired yet. Otherwise the dialog
            // could appear after the load had already ended.
            delayHandler.removeCallbacksAndMessages(null);
            finishLoad();
            activity.hideProgress();
          }
        });
      }
    });
  }
  
  /**
   * Called on the main thread once the level's data is in memory.
   */
  public void finishLoad() {
    reload();
    // the level's map shows, and with it the map's controls unless the menu covers them
    if (canShowOverlay())
      clearOverlay();
    if (autoCenter)
      enableMapUpdates();
    autoCenter = false;
    // Opens the gate in setSourceIfReady, so the next level request is accepted.
    loadPending = true;
  }
  
  /**
   * Turns off automatic rotation in both settings singletons and puts the map back to its
   * unrotated state.
   */
  public void resetMapState() {
    FilterSettings.getInstance().autoRotate = false;
    FeatureFlags.getInstance().rotateMap = false;
    mapView.resetRotation ();
    FilterSettings.getInstance().rotated = false;
  }

  public void moveOverlay(float dx, float dy) {
    overlay.animateHeading(dx, dy);
  }

  /** The map turned: the compass button follows, from and to in degrees. */
  public void onRotationChanged(float from, float to) {
    moveOverlay(from, to);
  }

  /** The heading button: the map follows the location and turns with the heading. */
  public void showMap() {
    FeatureFlags.getInstance().followLocation = true;
    FeatureFlags.getInstance().rotateMap = true;
    FilterSettings.getInstance().autoRotate = true;
  }

  /** While a selected beacon is followed, location fixes no longer move the map. */
  public void startTracking() {
    setLocked(true);
  }

  public void stopTracking() {
    setLocked(false);
  }

  public void toggleMode() { toggled = !toggled; refreshOverlay(); }
  

  //--- map view handler methods-----------

  public void pauseMap() {
    this.mapView.refresh();
  }

}
