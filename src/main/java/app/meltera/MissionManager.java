/*
 * Keeps one shared instance that tracks the current and the pending RouteNetwork, chosen from the
 * measurements in the map configuration held by ContextHolder. The map controller given to
 * attachMap supplies the source level that moveToMission compares with, and the
 * LocationSpinnerPresenter given to setController is refreshed or told the selected name whenever
 * the mission moves, so both must be set before those calls. setCurrentMission tells the
 * MissionSelectionListener only when the mission really changes.
 */
package app.meltera;

import com.telmeno.naologger.views.NaoMapView;

import app.auth.NaoMapController;
import app.beacon.LevelNode;
import app.beacon.RouteNetwork;
import app.beacon.ui.LocationSpinnerPresenter;
import app.map.overlay.RouteOverlay;

import java.util.List;

public class MissionManager {


    private RouteNetwork currentMission;
    private RouteNetwork pendingMission = null;
    private NaoMapController mapHost;
    private MissionSelectionListener beaconController;
    private LocationSpinnerPresenter controller;
    private RouteOverlay overlay;

    /**
     * Created eagerly when the class loads, so every caller shares this one instance.
     */
    private static final MissionManager instance = new MissionManager();

    public static final MissionManager getInstance() {
        return instance;
    }

    /**
     * Needs setController first; refresh runs after both resume and pause.
     */
    public void setRunning(boolean state) {

        if (state) {
            controller.resume();
        } else {
            controller.pause();
        }
        controller.refresh();
    }

    public void syncSettings(RouteNetwork mission) {

       //refresh ui
        controller.selectLocation(mission.getName());
    }

    /**
     * Exact, case-sensitive match; the first match wins, and null means none.
     */
    public RouteNetwork findMissionByName(String name) {
        for (RouteNetwork rn : getMissions()) {
            if (rn.getName().compareTo(name) == 0) {
                return rn;
            }
        }
        return null;
    }

    public RouteNetwork findMissionOfBeacon(int id) {
        final LevelNode l = findBeaconLocation(id);
        return l != null ? l.getBuilding() : null;
    }

    public List<RouteNetwork> getMissions() {
        return (List<RouteNetwork>) ContextHolder.getInstance().getMapConfig().getMeasurements();
    }

    public RouteNetwork getCurrentMission() {
        return currentMission;
    }

    public LevelNode getCurrentLocation() {
        return mapHost != null ? mapHost.getSource() : null;
    }

    /**
     * Prefers the mission named "outside", else the first mission, else null when there are none.
     */
    public RouteNetwork getDefaultMission() {

        RouteNetwork mission = findMissionByName("outside");

        if (mission == null) {
            if (getMissions().size() > 0) {
                mission = getMissions().get(0);
            }
        }

        return  mission;
    }

    /**
     * Searches the current mission first, then every mission in order; currentMission must be set.
     */
    public LevelNode findBeaconLocation(int beaconId) {

        LevelNode l = getCurrentMission().findLevelById(beaconId);

        if (l != null) {
            return l;
        }

        for (RouteNetwork rn : getMissions()) {
            l = rn.findLevelById(beaconId);
            if (l != null) {
                return l;
            }
        }

        return null;
    }

    public RouteNetwork findOutsideMission() {
        RouteNetwork ret = null;

        for (RouteNetwork rn : getMissions()) {
            if (rn.getName().equals("outside")) {
                return rn;
            }
        }

        return ret;
    }

    public RouteNetwork getPendingMission() {
        return pendingMission;
    }

    public boolean hasMultipleMissions() {
        return getMissions().size()  > 1;
    }

    public boolean isOutside() {
        return currentMission.getName().equals("outside");
    }

    /**
     * With no source, missionB's best level becomes the source, always shown. A source in another
     * building is moved to missionB's level from findLevelByLat, or to its best level, and the old
     * mission becomes pending. A source already in missionB only changes the current mission.
     */
    public void moveToMission(RouteNetwork missionB, boolean show) {

        LevelNode source  = mapHost.getSource();

        // define the source first
        if (source == null) {
            mapHost.setSourceKeepFocus(missionB.getBestLevel(), true);
        } else if (source.getBuilding() != missionB) {

            LevelNode uc = missionB.findLevelByLat(source.getTotalCost());
            if (uc == null) {
                uc = missionB.getBestLevel();
            }

            mapHost.setSourceKeepFocus(uc, show);
            setPendingMission(currentMission);
        }

        setCurrentMission(missionB);
        controller.selectLocation(missionB.getName());
    }

    public void setPendingMission(RouteNetwork pendingMission) {
        this.pendingMission = pendingMission;
        controller.refresh();
    }

    public void setBeaconController(MissionSelectionListener beaconController) {
        this.beaconController = beaconController;
    }

    public void setController(LocationSpinnerPresenter controller) {
        this.controller = controller;
    }

    /**
     * Compares by reference, so setting the same object twice notifies the listener only once.
     */
    public void setCurrentMission(RouteNetwork currentMission) {

        if (this.currentMission != currentMission) {
            this.currentMission = currentMission;

            if (beaconController != null) {
                this.beaconController.onMissionChanged(currentMission);
            }
        }
    }

    public void attachMap(NaoMapController controller) {
        mapHost = controller;
        NaoMapView mapView = controller.getMapView();
        overlay = new RouteOverlay(controller.getMapView(), this);
        mapView.getOverlayFactory().getOverlays().add(overlay);
    }

    public  interface MissionSelectionListener {

        void onMissionChanged(RouteNetwork mission);
    }


}
