/*
 * Aggregates one survey site: its layers, online and offline maps, project settings and
 * measurement list, all set through setters after construction. collectFiles gathers these into a
 * list of sync items in a fixed order. existsLocally walks that list to decide whether every
 * enabled file is on disk. Log folders under StoragePaths.logsDir are scanned and deleted by
 * directory name. The server status summary of the current environment is read to report successes
 * or errors.
 */
package app.maps;

import app.auth.AppEnvironment;
import app.auth.AppSession;
import app.beacon.LevelNode;
import app.beacon.RouteNetwork;
import app.beacon.SdkConfig;
import app.json.FileUtils;
import app.json.JsonHelper;
import app.json.LogHelper;
import app.json.StoragePaths;

import com.telmeno.naosdk.api.INAOServiceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class Survey extends SyncItem implements SyncConfig {


    /**
     * Layer and map fields stay null until their setters run; collectFiles skips null ones and
     * getActiveMap may return null.
     */
    private ReplacedLabelCheck polygonLayer;
    private CollectionTask pointLayer;

    private NaoAppSyncTask onlineMap;
    private NaoAppSyncTask offlineMap;


    private ItemRegistry lineLayer;
    private ZoneTask labelLayer;
    private TagBoxRegistry pdbLayer;
    private SdkConfig project;
    private String description;

    /**
     * Raw list of RouteNetwork objects; null until setMeasurements is called.
     */
    private List measurements;
    private String label;

    private boolean initialized= false;
    /**
     * Stays -1 until setCategoryByName matches a known name.
     */
    private int category = -1;

    public Survey(int index, long lastModified) {
        super(index, lastModified);

    }


    /**
     * Delegates to the session; isAnyRouteAvailable passes the current environment.
     */
    private boolean isAvailable(AppSession.Environment2 currentEnvironment2) {
        return AppSession.getInstance().isAvailable(currentEnvironment2);
    }
    /**
     * Linear search by id. Returns the first match, or null when the list is null, empty or has no
     * such id.
     */
    public RouteNetwork findMeasurement(int id){
        if(getMeasurements()!=null && !getMeasurements().isEmpty()){
            for (RouteNetwork m:(List<RouteNetwork>) getMeasurements()){
                if(m.getId() == id){
                    return m;
                }
            }
        }
        return null;
    }


    /** 获取测量Measurements列表名称 */
    public List getMeasurements() {
        return this.measurements;
    }


    /**
     * getIdentifier and getId both return the index.
     */
    public int getIdentifier() {
        return getIndex();
    }

    @Override
    public int getId() {
        return getIndex();
    }

    /** The id of the site this survey belongs to. */
    public int getSiteId() {
        return getProject().existsLocally();
    }

    /** 收集文件 */
    public List collectFiles(boolean shouldIncludedDebugLogsAndUnused) {
        // The list is built in this order: point, line, polygon and label layers, then the PDB
        // layer only when tag boxes are enabled, then each measurement's items, and last the
        // project entry. Null entries are skipped throughout.
        List files = new ArrayList();
        if(pointLayer != null) {
            files.add(pointLayer);
        }

        if (lineLayer != null) {
            files.add(lineLayer);
        }

        if (polygonLayer != null) {
            files.add(polygonLayer);
        }

        if (labelLayer != null) {
            files.add(labelLayer);
        }

        boolean isTagBox = AppEnvironment.getInstance().isTagBoxesEnabled();
        if (isTagBox) {
            if (pdbLayer != null) {
                files.add(pdbLayer);
            }
        }

        if (measurements != null) {
            for (RouteNetwork i : (List<RouteNetwork>) this.getMeasurements()) {
                // With the flag set, level info, locator and all coverage nodes are added. Without
                // it, only each measurement's floor plan and level files are added.
                if (shouldIncludedDebugLogsAndUnused) {
                    if (i.getLevelInfo() != null) {
                        files.add(i.getLevelInfo());
                    }
                    if (i.getLocator() != null) {
                        files.add(i.getLocator());
                    }
                }
                if (i.getFloorPlan() != null) {
                    files.add(i.getFloorPlan());
                }
                if (shouldIncludedDebugLogsAndUnused) {
                    for (CoverageUpload c : (Collection<CoverageUpload>) i.getAllNodes()) {
                        files.add(c);
                    }
                }
                // Each level adds its indoor bridge followed by that bridge's world file, and
                // then its outdoor bridge.
                for (LevelNode l : (List<LevelNode>) i.getLevels()) {
                    if (l.getIndoorBridge() != null) {
                        files.add(l.getIndoorBridge());
                        files.add(l.getIndoorBridge().getGeoreference());
                    }
                    if (l.getOutdoorBridge() != null) {
                        files.add(l.getOutdoorBridge());
                    }
                    // A stair link, when present, comes after both bridges of its level.
                    if (l.getStairLink() != null) {
                        Objects.requireNonNull(l.getStairLink());
                        files.add(l.getStairLink());
                    }
                }
            }
        }

                if(project.getSiteUrl()) {
                    files.add(project.getLastModified() );
                }

        return files;
    }

    public String getIdString()
    {
        return String.valueOf(index);
    }


    /** 获取已更新目录 */
    public List listModifiedDirs(){
        // Returns the names of log subdirectories that hold, for at least one measurement id, a
        // subfolder containing .gwl files.
        List modifiedDirs = new ArrayList<>();
        String measDirPath = StoragePaths.logsDir(this);
        File measDir = new File(measDirPath);
        File[] measurements = measDir.listFiles();
        // listFiles gives null when the directory is missing or unreadable, and the result is then
        // empty.
        if (measurements != null) {
            for (int meas = 0; meas < measurements.length; meas++) {
                if (measurements[meas].isDirectory()) {
                    for (RouteNetwork mData: (List<RouteNetwork>) getMeasurements()) {
                        String measurementPath = measurements[meas] + "/" + mData.getId();
                        FileUtils filter = new FileUtils(".gwl");

                        if (FileUtils.fileExists(measurementPath)) {
                            File measurementDir = new File(measurementPath);
                            File[] logFiles = measurementDir.listFiles(filter);
                            if(logFiles != null && logFiles.length > 0 ) {
                                modifiedDirs.add(measurements[meas].getName());
                                // One matching measurement is enough; break stops the inner loop,
                                // so each directory name is added once.
                                break;
                            }
                        }
                    }
                }
            }
        }
        return modifiedDirs;
    }



    public NaoAppSyncTask getOfflineMap() {
        return offlineMap;
    }

    /**
     * Returns the same offline map as getOfflineMap.
     */
    public NaoAppSyncTask getStoredMap() { return offlineMap;}

    public int getCategory() {
        return category;
    }

    public CollectionTask getPointLayer() { return pointLayer; }

    public SdkConfig getProject() {
        return project;
    }

    public TagBoxRegistry getPdbLayer()   {return  pdbLayer;      }

    public ItemRegistry getLineLayer() {  return  lineLayer;    }

    public ZoneTask getLabelLayer()  {    return  labelLayer;   }

    /**
     * True only when the current environment is downloaded and its status summary parses with a
     * non-zero success count. isBServerUpdated does the same check for the error count.
     */
    public boolean isAServerUpdated()
    {
        AppSession.Environment2 env = AppSession.getInstance().getCurrentEnvironment();
        if (isDownloaded(env)) {
            String envPath = AppSession.getInstance().getEnvironmentPath(env);
            // The summary is read from the app JSON under the storage base directory and the
            // environment's path; a parse that yields null gives false.
            String summaryFile = INAOServiceManager.getAppJsonStringFromRootPath(StoragePaths.baseDirPrefix(), envPath);
            AppSession.StatusSummary ss = JsonHelper.tryParseStatusSummary(summaryFile);
            return ss != null && ss.getSuccessCount() != 0;
        }
        return false;
    }

    public boolean isDownloaded(AppSession.Environment2 env)
    {
        return AppSession.getInstance().isDownloaded(env);
    }

    public boolean isBServerUpdated() {
        AppSession.Environment2 env = AppSession.getInstance().getCurrentEnvironment();
        if (isDownloaded(env)) {
            String envPath = AppSession.getInstance().getEnvironmentPath(env);
            String summaryFile = INAOServiceManager.getAppJsonStringFromRootPath(StoragePaths.baseDirPrefix(), envPath);
            AppSession.StatusSummary ss = JsonHelper.tryParseStatusSummary(summaryFile);
            return ss != null && ss.getErrorCount() != 0;
        }
        return false;
    }

    /**
     * Returns the current environment's availability as soon as one measurement passes the
     * edges-only check. With no measurements, or all of them skipped, the result is false.
     */
    public boolean isAnyRouteAvailable() {

        List<RouteNetwork> ms = this.getMeasurements();
        for (RouteNetwork m : ms) {
            // skip measurements whose default node has edges but no nodes
            boolean edgesOnly = m.getDefaultNode() != null && m.getDefaultNode().getPending().size() != 0
                    && (m.getDefaultNode() == null || m.getDefaultNode().getEligible().size() <= 0);
            if(edgesOnly) {
                continue;
            }
            return isAvailable(AppSession.getInstance().getCurrentEnvironment());
        }
        return false;
    }



    public void setOnlineMap(NaoAppSyncTask map){
        this.onlineMap = map;
    }
    public void setPolygonLayer(ReplacedLabelCheck polygonLayer)
    {
        this.polygonLayer = polygonLayer;
    }


    public void setMeasurements(List measurements){
        this.measurements = measurements;
    }

    public void setDescription(String value){
        this.description = value;
    }

    public void setLabel(String value){
        this.label = value;
    }

    public void setOfflineMap(NaoAppSyncTask map){
        this.offlineMap = map;
    }

    public void setCategoryByName(String categoryName) {

        // Fixed names are matched case-insensitively to 0 through 6; for example, "georeferencing"
        // gives 1. An unknown name leaves category unchanged.
        if(categoryName.equalsIgnoreCase("Map upload")) {
            this.category = 0;

        } else if(categoryName.equalsIgnoreCase("Georeferencing")) {
            this.category = 1;

        } else if(categoryName.equalsIgnoreCase("Route drawing")) {
            this.category = 2;

        } else if(categoryName.equalsIgnoreCase("Collect measurements")) {
            this.category = 3;

        } else if(categoryName.equalsIgnoreCase("PDB generation")) {
            this.category = 4;
        } else if(categoryName.equalsIgnoreCase("PDB test")) {
            this.category = 5;

        } else if(categoryName.equalsIgnoreCase("Feedbacks")) {
            this.category = 6;

        }
    }
    public void setPointLayer(CollectionTask pointLayer) {
        this.pointLayer = pointLayer;
    }

    public void setProject(SdkConfig project) {
        this.project = project;
    }
    public void setPdbLayer(TagBoxRegistry pdbLayer) { this.pdbLayer = pdbLayer;}

    public void setLineLayer(ItemRegistry line) {
        this.lineLayer=line;
    }
    public void setLabelLayer(ZoneTask label) {
        this.labelLayer=label;
    }

    @Override
    public int getIndex() {
        return index;
    }
    @Override
    public boolean existsLocally() {

        // Items come from collectFiles(true), so debug logs and coverage nodes are checked too. A
        // null local path marks the survey incomplete but the scan goes on, while a missing file
        // stops it at once. Disabled items are skipped.
        boolean everythingExists = true;

        // every enabled item must have its local file
        for (SyncItem item : (List<SyncItem>)collectFiles(true)) {
            if(!item.isEnabled()) {
                continue;
            }

            if(item.getLocalPath() == null) {
                LogHelper.logWarning(this.getClass().getName(),"getLocalPath is null for " + item.getClass().getName() + " of site " + project.existsLocally());
                everythingExists = false;
            } else if(!new File(item.getLocalPath()).exists()) {
                everythingExists = false;
                break;
            }
        }

        return everythingExists;
    }

    /** 移除匹配目录 */
    public void deleteLogs(String s){
        // Deletes the contents of every log subdirectory whose name contains s as a substring; a
        // missing logs directory makes this a no-op.
        String measDirPath = StoragePaths.logsDir(this);
        File measDir = new File(measDirPath);
        File[] measurements = measDir.listFiles();
        if(measurements == null){
            return;
        }

        for(int i=0; i< measurements.length; i++ ){
            // Only directories are considered; plain files in the logs directory are left alone.
            if(measurements[i].isDirectory()){
                String measurementName = measurements[i].getName();
                if(measurementName.contains(s)){
                    FileUtils.deleteDirectoryContents(measurements[i].getAbsolutePath());
                }
            }
        }
    }

    /** 获取在线地图或离线地图 */
    public NaoAppSyncTask getActiveMap() {
        // In test mode the online map is used, otherwise the offline one; either can be null if it
        // was never set.
        return AppSession.getInstance().isTestMode()
                ? (this.getOnlineMap() == null ? null : this.getOnlineMap())
                : (this.getOfflineMap() == null ? null : this.getOfflineMap());
    }
    public NaoAppSyncTask getOnlineMap() { return onlineMap; }

    /** The map of the current environment, synced with the site and polled for new PDBs. */
    public NaoAppSyncTask getMapFile() { return getActiveMap(); }

    /**
     * Same map as getActiveMap, so PDB polling follows the test-mode switch.
     */
    public NaoAppSyncTask getPdbUpdater() { return getActiveMap(); }

    /** The site settings this survey belongs to. */
    public SdkConfig getTech() { return getProject(); }

    public SdkConfig peopleTrackingTech() { return getProject(); }

    public SdkConfig.Credentials getSecurity() { return getProject().downloadToLocal(); }

    public boolean isBleEnabled() { return getProject().isBleEnabled(); }

    public boolean isWifiEnabled2() { return getProject().isWifiEnabled(); }

    public boolean isAssetTrackingEnabled() { return getProject().isAssetTrackingEnabled(); }

    /** The beacon replacements of the site. */
    public ReplacedLabelCheck getMapConfig() { return getPolygonLayer(); }

    public ReplacedLabelCheck getPolygonLayer() {
        return polygonLayer;
    }
}
