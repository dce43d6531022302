/*
 * Builds the on-device paths for synced data and creates their folders. Most paths hang off a base
 * in the external files directory ".nao": a folder per site id, then per-deployment subfolders
 * such as maps, bluespots, logs and quality_control. Cookies live in internal storage, and
 * per-account data sits in a folder named by half of a key. resolvePath maps each kind of sync
 * item to its JSON file. The static helpers go through getInstance, so initialize must run before
 * any of them.
 */
package app.json;

import android.content.Context;
import android.os.Environment;

import com.telmeno.helpers.Log;

import app.auth.AppSession;
import app.beacon.TrackingRecord;
import app.meltera.ContextHolder;
import app.maps.BluespotPack;
import app.maps.BuildingCoverageDownload;
import app.maps.CalibratedMapLayer;
import app.maps.CollectionTask;
import app.maps.CoverageUpload;
import app.maps.FileCheckTask;
import app.maps.ItemRegistry;
import app.maps.LocationItem;
import app.maps.ReplacedLabelCheck;
import app.maps.RouteFile;
import app.maps.Survey;
import app.maps.SurveyGraph;
import app.maps.SyncItem;
import app.maps.TagBoxRegistry;
import app.maps.WorldFileGeoreference;
import app.maps.ZoneTask;

import java.io.File;

public class StoragePaths
{
  private Context context;
  /**
   * Stays null when the external directory lookup throws; the error is logged and construction
   * goes on.
   */
  private String baseDir = null;

  /**
   * Set once by initialize; getInstance returns null before that call.
   */
  private static StoragePaths instance;

  public StoragePaths(Context c)
  {
    try {
      this.context = c.getApplicationContext();
      this.baseDir = c.getExternalFilesDir(".nao").getAbsolutePath();
    }catch (Exception e){
      Log.alwaysError(this.getClass().getName(), "getExternalFilesDir: .nao:" + e);
    }
  }

  static public StoragePaths getInstance()
  {
    return instance;
  }

  /**
   * The first context wins: later calls return the existing instance and ignore their argument.
   */
  static public StoragePaths initialize(Context c)
  {
    if (instance == null)
    {
      instance = new StoragePaths(c);
    }

    return instance;
  }

  static public StoragePaths init(Context c)
  {
    return initialize(c);
  }

  public String getBaseDir(){
    return baseDir;
  }

  /**
   * Appends the first half of the key, rounded down, to the external ".nao" directory: "abcdef"
   * gives ".../abc" and "abcde" gives ".../ab". The directory is looked up again from the context
   * on each call instead of being read from baseDir.
   */
  protected static String shardedDir(String database)
  {
    int sublen = (database != null ? database.length() / 2 : 0);
    return getInstance().context.getExternalFilesDir(".nao").getAbsoluteFile() + File.separator + database.substring(0, sublen);
  }

  /**
   * Internal app storage, unlike baseDir, which is in external storage.
   */
  public String getFilesBasePath()
  {

    String path = context.getFilesDir().getAbsolutePath() + "/.nao";
    return path;
  }

  /**
   * Creates the folder each time the path is requested, so callers of cookieFilePath need not
   * create it themselves.
   */
  public static String cookiesDir(){
    String dir = StoragePaths.getInstance().getFilesBasePath() + "/cookies";
    FileUtils.ensureDirectory(dir);
    return dir;
  }

  /**
   * The email is used unchanged as the file name.
   */
  public static String cookieFilePath(String email) {
    return cookiesDir() + "/" + email;
  }

  public static String getCookiePath(String email) {
    return cookieFilePath(email);
  }

  public static String baseDirPrefix() {
    return getInstance().context.getExternalFilesDir(".nao").getAbsoluteFile() + File.separator;
  }

  public static String localDirFor(AppSession.Environment2 environment)
  {
    return shardedDir(AppSession.getInstance().getDirFor(environment));
  }

  public static String dirForKey(String key)
  {
    return shardedDir(key);
  }

  public static String missionsDir(String key) {
    return dirForKey(key) + "/missions";
  }

  /**
   * The account name serves as the key, so each account gets its own sharded folder.
   */
  public static String pdbsDir() {
    String key = AppSession.getInstance().getAccountName();
    return dirForKey(key) + "/pdbs";
  }


  /**
   * Site id 42 gives baseDir + "/42"; deployment, zone and dynamic location paths all start from
   * here.
   */
  public static String siteDir(int id) {
    return StoragePaths.getInstance().getBaseDir() + "/" + id;
  }

  public static String siteDirOf(int id) {
   return siteDir(id);
  }

  public static String deploymentDir(Survey grdoc)
  {
    return siteDir(grdoc.getIndex());
  }

  /**
   * The deployment JSON sits inside the maps folder, not at the deployment root.
   */
  public static String deploymentFilePath(Survey grdoc)
  {
    return mapsDir(grdoc) + "/deployment.json";
  }

  public static String logsDir(Survey grdoc) {
    return deploymentDir(grdoc) + "/logs";
  }

  public static String logDirectory(Survey grdoc) {
    return logsDir(grdoc);
  }

  public static String mapsDir(Survey grdoc) {
    return deploymentDir(grdoc) + "/maps";
  }

  /**
   * zonesPath passes a task's zone id and createDeploymentDirs passes a survey's index; in both
   * cases the number names the site folder.
   */
  private static String zonesDir(int site_id) {
    return siteDir(site_id) + "/zones";
  }

  public static String zonesPath(ZoneTask zonetask) {
    return zonesDir(zonetask.getZoneId()) + "/zones.json";
  }

  public static String pathsDir(Survey grdoc) {
    return deploymentDir(grdoc) + "/paths";
  }

  public static String replayDir(Survey grdoc) {
    return deploymentDir(grdoc) + "/replay";
  }

  public static String trackablesDir(Survey grdoc) {
    return deploymentDir(grdoc) + "/trackables";
  }

  /**
   * Walks two parents up from the registry to reach the survey whose folder holds the file.
   */
  public static  String trackablesPath(ItemRegistry tracks) {
    return trackablesDir(tracks.getParent().getParent()) + "/trackables.json";
  }

  /**
   * Types are checked in order and the first match wins, so the order decides any item that fits
   * more than one check; an item of none of these types gives null.
   */
  public static String resolvePath(SyncItem syncItem) {
    String path = null;
    if (syncItem instanceof SurveyGraph) {
      SurveyGraph drawing = (SurveyGraph) syncItem;
      path = graphPath(drawing);
    } else if (syncItem instanceof BluespotPack) {
      BluespotPack blupack = (BluespotPack) syncItem;
      path = installBluespotsPath(blupack);
    } else if (syncItem instanceof CollectionTask) {
      CollectionTask sett = (CollectionTask) syncItem;
      path = shippedBluespotsPath(sett);
    } else if (syncItem instanceof CoverageUpload) {
      CoverageUpload cover = (CoverageUpload) syncItem;
      path = coveragePath(cover);
    } else if (syncItem instanceof Survey) {
      Survey grdoc = (Survey) syncItem;
      path = deploymentFilePath(grdoc);
    } else if (syncItem instanceof CalibratedMapLayer) {
      CalibratedMapLayer califile = (CalibratedMapLayer) syncItem;
      path = mapAssetPath(califile);
    }else if (syncItem instanceof WorldFileGeoreference) {
      WorldFileGeoreference dffile = (WorldFileGeoreference) syncItem;
      path = mapDataPath(dffile);
    }else if (syncItem instanceof RouteFile) {
      RouteFile beacsite = (RouteFile) syncItem;
      path = beaconReplacementsPathForRoute(beacsite);
    }else if (syncItem instanceof BuildingCoverageDownload) {
      BuildingCoverageDownload bcpateh = (BuildingCoverageDownload) syncItem;
      path = buildingCoveragePath(bcpateh);
    }else if (syncItem instanceof ItemRegistry) {
      ItemRegistry tracks = (ItemRegistry) syncItem;
      path = trackablesPath(tracks);
    }else if (syncItem instanceof ZoneTask) {
      ZoneTask zz = (ZoneTask) syncItem;
      path = zonesPath(zz);
    }else if (syncItem instanceof LocationItem) {
      LocationItem dyn = (LocationItem) syncItem;
      path = dynamicLocationPath(dyn);
    }else if (syncItem instanceof ReplacedLabelCheck) {
      ReplacedLabelCheck beac = (ReplacedLabelCheck) syncItem;
      path = beaconReplacementsPath(beac);
    }else if (syncItem instanceof FileCheckTask) {
      FileCheckTask task = (FileCheckTask) syncItem;
      path = bluespotPath(task);
    }else if (syncItem instanceof TagBoxRegistry) {
      TagBoxRegistry beacbox = (TagBoxRegistry) syncItem;
      path = beaconBoxPath(beacbox);
    }
    return path;
  }



  public static String dynamicLocationPath(LocationItem file) {
    // Uses the site folder of getSiteLevel directly, not a deployment subfolder.
    return StoragePaths.siteDir(file.getSiteLevel()) + "/dynamic_location.json";
  }

  public static String graphPath(SurveyGraph drawing)
  {
    // The site id is appended with no separator: id 7 gives maps/graph7.json.
    return mapsDir(drawing.getSite().getBuilding()) +
            "/graph" + drawing.getSite().getId() + ".json";
  }

  public static String beaconReplacementsPathForRoute(RouteFile route) {
    // The file name comes from the route's getPsjsonName and sits in the maps folder of the route
    // network's building.
    return mapsDir(route.getOwner().getRouteNetwork().getBuilding()) + "/" + route.getPsjsonName();
  }

  public static String unshippedBeaconsPath(Survey grdoc) {
    return bluespotsDir(grdoc) + "/unshipped_beacons.json";
  }

  public static String shippedBluespotsPath(CollectionTask syncItem)
  {
    return bluespotsDir(syncItem.getParent()) + "/shipped_bluespots.json";
  }

  public static String mapAssetPath(CalibratedMapLayer midata)
  {
    return mapsDir(midata.getOwner().getRouteNetwork().getBuilding()) +
            "/" + midata.getResourcePath();
  }

  public static String mapDataPath(WorldFileGeoreference midata)
  {
    return mapsDir(midata.getLayer().getOwner().getRouteNetwork().getBuilding()) + "/" + midata.getWorldFileName();
  }

  public static String lifeStatusPath(BluespotPack pack)
  {
    // Pack id 3 gives bluespots/life_status_3.json; installBluespotsPath and installDeltaPath
    // follow the same pattern with their own prefixes.
    return bluespotsDir(pack.getOwner()) + "/life_status_" + pack.getPack().getId() + ".json";
  }

  public static String cnfFilePath()
  {
    // Plain-text config file that UrlHelper reads and rewrites line by line.
    return StoragePaths.getInstance().getBaseDir() +
            "/cnf.txt";
  }

  public static String installBluespotsPath(BluespotPack pack)
  {
    return bluespotsDir(pack.getOwner()) + "/install_bluespots_" + pack.getPack().getId() + ".json";
  }

  public static String installDeltaPath(BluespotPack pack)
  {
    return bluespotsDir(pack.getOwner()) + "/install_bluespots_delta_" + pack.getPack().getId() + ".json";
  }

  public static  String beaconReplacementsPath(ReplacedLabelCheck beacfile) {

    return bluespotsDir(beacfile.getOwner())+ "/beacon_replacements.json";

  }

  public static String buildingCoveragePath(BuildingCoverageDownload coved) {
    // There is no separator before the id: pack 5 gives maps/building_coverage5.json.
    return mapsDir(coved.getOwner()) + "/building_coverage" + coved.getPackId() + ".json";
  }

  public static String coveragePath(CoverageUpload bundle)
  {
    // User key and pack id are joined directly: key "wifi" and id 12 give
    // logs/coverage_wifi12.json. coverageDeltaPath puts underscores around both and gives
    // coverage_delta_wifi_12.json.
    return logsDir(bundle.getOwner()) + "/coverage_" + bundle.getUserKey() + bundle.getPack().getId() + ".json";
  }

  public static String coverageDeltaPath(CoverageUpload bundle)
  {
    return logsDir(bundle.getOwner()) + "/coverage_delta_" + bundle.getUserKey() + "_" + bundle.getPack().getId() + ".json";
  }

  /**
   * ensureDirectory uses mkdirs, so each call also builds any missing parents and the calls need
   * no particular order. The public pictures folder is created here too, outside the app's own
   * storage.
   */
  public static void createDeploymentDirs(Survey grdoc) {
    FileUtils.ensureDirectory(StoragePaths.deploymentDir(grdoc));
    FileUtils.ensureDirectory(StoragePaths.mapsDir(grdoc));
    FileUtils.ensureDirectory(StoragePaths.bluespotsDir(grdoc));
    FileUtils.ensureDirectory(StoragePaths.trackablesDir(grdoc));
    FileUtils.ensureDirectory(StoragePaths.logsDir(grdoc));
    FileUtils.ensureDirectory(StoragePaths.replayDir(grdoc));
    FileUtils.ensureDirectory(StoragePaths.pathsDir(grdoc));
    FileUtils.ensureDirectory(StoragePaths.bluespotsPhotosDir(grdoc));
    FileUtils.ensureDirectory(StoragePaths.publicPhotosDir());
    FileUtils.ensureDirectory(StoragePaths.zonesDir(grdoc.getIndex()));
    FileUtils.ensureDirectory(StoragePaths.qualityControlDir(grdoc));
  }

  public static void createMissionsDir(String key) {
    FileUtils.ensureDirectory(StoragePaths.missionsDir(key));
  }

  public static void createQualityControlDir(Survey grdoc){
    FileUtils.ensureDirectory(StoragePaths.qualityControlDir(grdoc));
  }

  public static String bluespotsDir(Survey grdoc){
    return deploymentDir(grdoc) + "/bluespots";
  }

  public static String bluespotsPhotosDir(Survey grdoc){
    return deploymentDir(grdoc) + "/bluespots_photos";
  }

  public static String publicPhotosDir(){
    // Shared pictures storage; this path ends with a slash, unlike the deployment folders.
    return  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/bluespots_photos/";
  }

  public static String photosDirectory(){
    return publicPhotosDir();
  }

  public static String qualityControlDir(Survey grdoc){
    return deploymentDir(grdoc) + "/quality_control";
  }

  public static String bluespotPath(FileCheckTask task){
    // The file is bluespots/bluespot_ followed by the task's getDirectory value and .json.
    return bluespotsDir(task.getParent()) + "/bluespot_" + task.getDirectory() + ".json";
  }

  public static String beaconBoxPath(TagBoxRegistry box) {
    return qualityControlDir(box.getParent()) + "/beacon_box.json";
  }

  public static String qcReportPath(TrackingRecord recording) {
    // The survey comes from ContextHolder's current map config, not from the recording; the
    // recording supplies only the record id.
    return qualityControlDir(ContextHolder.getInstance().getMapConfig()) + "/qc_report_" + recording.getRecordId() + ".json";
  }

}
