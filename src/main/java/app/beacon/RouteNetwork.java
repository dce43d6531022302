/*
 * Groups one building's levels, survey, graph, beacon pack and coverage download, and indexes its
 * coverage uploads by user key. createLogTask checks whether a log directory exists under the
 * survey's logs path and whether the matching upload needs syncing, and wraps both into one
 * SequenceTask. The level queries walk the list given to setLevels, so that list must be set
 * before they are called. Many getters and setters are aliases that delegate to one underlying
 * field accessor.
 */
package app.beacon;

import app.json.FileUtils;
import app.json.StoragePaths;
import app.maps.BluespotPack;
import app.maps.BuildingCoverageDownload;
import app.maps.CoverageUpload;
import app.maps.MeasurementZipUpload;
import app.maps.SequenceTask;
import app.maps.Survey;
import app.maps.SurveyGraph;
import app.maps.SyncItem;
import app.maps.TextTask;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RouteNetwork implements Building {

    private String name;
    private int id;
    private List levels;
    private BuildingCoverageDownload floorPlan;
    private Survey building;
    private SurveyGraph levelInfo;
    private BluespotPack locator;
    /**
     * Keyed by CoverageUpload.getUserKey(), so adding a second upload with the same key replaces
     * the first.
     */
    private Map nodeMap = new HashMap();

    public RouteNetwork() {
    }

    public void addNode(CoverageUpload route) {
        this.nodeMap.put(route.getUserKey(), route);
    }

    /**
     * Builds an upload-plus-sync task for one route's logs, or returns null when there is nothing
     * to do.
     */
    public SequenceTask createLogTask(String route, String options, String info) {
        TextTask textTask = buildRouteUrl(route, options, info);
        SyncItem syncItem = getNode(route);
        // Returns null only when no log directory exists and the upload is either missing or
        // reports no update needed; otherwise the SequenceTask may carry a null text task
        // alongside the sync item.
        return textTask == null && (syncItem == null || !syncItem.needsUpdate()) ? null : new SequenceTask(textTask, syncItem, false) {
            @Override
            public String getText2() {
                // The route and id are joined with no separator, so route "x" with id 12 reads
                // "Logs update: x12".
                return "Logs update: " + route + RouteNetwork.this.getId();
            }
        };
    }

    public TextTask buildRouteUrl(String route, String options, String info) {
        // Requires the building to be set, because the path is built from logsDir(building), then
        // the route, then this network's id.
        String path = StoragePaths.logsDir(this.building) + "/" + route + "/" + this.getId();
        // Returns null when that directory is absent; otherwise the upload is tied to the same
        // route's CoverageUpload, which may itself be null.
        return !FileUtils.fileExists(path) ? null : new MeasurementZipUpload(path, info, options, this.getNode(route));
    }

    public BluespotPack getLocator() {
        return this.locator;
    }

    public BuildingCoverageDownload getFloorPlan() {
        return this.floorPlan;
    }

    public CoverageUpload getDefaultNode() {
        // Returns null when no upload is stored under LogFile.TYPE_CONSTITUTIVE.
        return this.getNode(LogFile.TYPE_CONSTITUTIVE);
    }

    public CoverageUpload getNode(String route) {
        return (CoverageUpload) nodeMap.get(route);
    }

    public Collection getAllNodes() {
        return nodeMap.values();
    }


    /**
     * Prefers the first level in list order whose floor number is 0. If none has that floor number
     * it falls back to the first level, and it returns null for an empty list.
     */
    public LevelNode getBestLevel() {
        LevelNode key = null;

        for (Iterator iterator = this.getLevels().iterator(); iterator.hasNext(); ) {
            LevelNode payload = (LevelNode) iterator.next();
            if (payload.getFloorNumber() == 0) {
                key = payload;
                break;
            }
        }

        if (key == null && this.getLevels().size() > 0) {
            key = (LevelNode) this.getLevels().get(0);
        }

        return key;
    }

    public Survey getBuilding() {
        return this.building;
    }

    /**
     * Returns the first level whose getTotalCost() equals the argument exactly as a double, or
     * null if none matches.
     */
    public LevelNode findLevelByLat(double lat) {
        Iterator iterator = this.levels.iterator();

        LevelNode level;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            level = (LevelNode) iterator.next();
        } while (level.getTotalCost() != lat);

        return level;
    }

    /**
     * Returns the first level whose getBuildingId() matches the argument, or null if none matches.
     */
    public LevelNode findLevelById(int id) {
        Iterator iterator = this.levels.iterator();

        LevelNode level;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            level = (LevelNode) iterator.next();
        } while (level.getBuildingId() != id);

        return level;
    }

    public List getLevels() {
        return this.levels;
    }

    public SurveyGraph getLevelInfo() {
        return this.levelInfo;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public int getMaxLevel() {
        // An empty level list returns this starting value of -1000 unchanged.
        int maxLevel = -1000;

        for (Iterator iterator = this.getLevels().iterator(); iterator.hasNext(); ) {
            LevelNode level = (LevelNode) iterator.next();
            if (level.getFloorNumber() > maxLevel) {
                maxLevel = level.getFloorNumber();
            }
        }

        return maxLevel;
    }

    public int getMinLevel() {
        // An empty level list returns this starting value of 1000 unchanged.
        int minLevel = 1000;

        for (Iterator iterator = this.getLevels().iterator(); iterator.hasNext(); ) {
            LevelNode level = (LevelNode) iterator.next();
            if (level.getFloorNumber() < minLevel) {
                minLevel = level.getFloorNumber();
            }
        }

        return minLevel;
    }

    public void setBluespotPack(BluespotPack locator) {
        this.locator = locator;
    }

    public void setCoverageDownload(BuildingCoverageDownload floorPlan) {
        this.floorPlan = floorPlan;
    }

    public void setBuilding(Survey building) {
        this.building = building;
    }

    // The site parser and the session name the same parts in their own words.
    public void setSurvey(Survey building) {
        setBuilding(building);
    }

    public void addCoverage(CoverageUpload route) {
        addNode(route);
    }

    public CoverageUpload getCoverage(String route) {
        return getNode(route);
    }

    public CoverageUpload findUpload(String route) {
        return getNode(route);
    }

    public Collection getUploads() {
        return getAllNodes();
    }

    public BluespotPack getBluespotPack() {
        return getLocator();
    }

    public BluespotPack getPack() {
        return getLocator();
    }

    @Override
    public BluespotPack getBeaconMap() {
        return getLocator();
    }

    public BuildingCoverageDownload getCoverageDownload() {
        return getFloorPlan();
    }

    public SurveyGraph getGraph() {
        return getLevelInfo();
    }

    public int getTrackableId() {
        return getId();
    }

    /**
     * Must be called before getBestLevel, findLevelBy* or the min and max queries, since those
     * iterate this list directly.
     */
    public void setLevels(List levels) {
        this.levels = levels;
    }

    public void setGraph(SurveyGraph levelInfo) {
        this.levelInfo = levelInfo;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
