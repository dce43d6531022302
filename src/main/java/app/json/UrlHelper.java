/*
 * Builds server URLs and maintains the key=value lines of the config file named by
 * StoragePaths.cnfFilePath. Most URLs come from a path template. fillTemplate prefixes the cloud
 * root, puts a numeric id in place of <ID> and SettingsHolder's getServerUrl value in place of
 * <TOKEN>, and some callers then fill extra placeholders such as <BID>. The cloud root is the
 * AppConfigHolder box id when one is set; otherwise it is the CLOUD_ROOT_URL line of the config
 * file, read again on each call. buildUrl chooses a template by the type of a sync item.
 */
package app.json;

import android.content.Context;
import android.text.TextUtils;

import com.telmeno.helpers.PrefHelper;

import app.auth.AppConfigHolder;
import app.beacon.RouteNetwork;
import app.beacon.SdkConfig;
import app.meltera.SettingsHolder;
import app.maps.BluespotPack;
import app.maps.CollectionTask;
import app.maps.CoverageUpload;
import app.maps.FileCheckTask;
import app.maps.GeoReferencedItem;
import app.maps.ItemRegistry;
import app.maps.ReplacedLabelCheck;
import app.maps.Survey;
import app.maps.SurveyGraph;
import app.maps.TagBoxRegistry;
import app.maps.WorldFileGeoreference;
import app.maps.ZoneTask;
import app.res.StyleRes;

import java.io.File;
import java.io.IOException;

/**
 * url for http client to read and write to
 */
public abstract class UrlHelper {

  /**
   * Stores the value under the S3_MEAS_URL= tag, replacing an existing line or appending a new
   * one.
   */
  public static boolean setS3MeasUrl(String url) {
    return writeConfigLine("S3_MEAS_URL=", url);
  }

  /**
   * An absent tag is appended as a new line. Otherwise the file is read, the first line containing
   * the tag anywhere is replaced by the new one, and the whole file is rewritten. Returns true
   * once written and false when an IOException is caught.
   */
  private static boolean writeConfigLine(String tag, String url) {
    final String path = StoragePaths.cnfFilePath();
    final String newLine = tag + url + "\n";
    try {
      // When the config file does not exist yet, hasConfigLine is false and appendLine creates the
      // parent folders and the file.
      if (!UrlHelper.hasConfigLine(tag)) {
        FileUtils.appendLine(newLine, path);
        return true;
      }
      String[] lines = FileUtils.readFile(path).split("\n");
      for (int i = 0; i < lines.length; i++) {
        String line = lines[i];
        if (line.contains(tag)) {
          lines[i] = newLine;
          FileUtils.writeFile(TextUtils.join("\n", lines) + "\n", path);
          return true;
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * The first matching type wins, so branch order decides any object that fits more than one
   * check; unmatched objects give null.
   */
  public static String buildUrl(Object item) {
    String url = null;
    if (item instanceof SurveyGraph) {
      SurveyGraph grdoc = (SurveyGraph) item;
      url = graphUrl(grdoc.getSite());
    } else if (item instanceof GeoReferencedItem) {
      GeoReferencedItem geoitem = (GeoReferencedItem) item;
      url = geoitem.getUrl();
    } else if (item instanceof WorldFileGeoreference) {
      String path = "/floors/<ID>.xml?src=naoservice&remember_token=<TOKEN>&compat=da";
      WorldFileGeoreference dffile = (WorldFileGeoreference) item;
      url = fillTemplate(path, dffile.getIndex());
    } else if (item instanceof  CoverageUpload){
      String path = "/deployments/<ID>/logs.json?src=naoservice&remember_token=<TOKEN>&compat=da";
      CoverageUpload logs = (CoverageUpload) item;
      // With index 4, user key "wifi" and pack id 9, the query gains
      // &measurement_type=wifi&building_id=9&building_only=true after the filled template.
      url = fillTemplate(path, logs.getIndex()) + "&measurement_type=" +logs.getUserKey();
      url = url + "&building_id=" + logs.getPack().getId();
      url = url + "&building_only=true";
    } else if (item instanceof BluespotPack) {
      BluespotPack bspot = (BluespotPack) item;
      url = bluespotsPlanUrl(bspot.getPack());
    } else if (item instanceof CollectionTask) {
      CollectionTask task = (CollectionTask) item;
      url = shippedBeaconsUrl(task.getParent());
    } else if (item instanceof Survey) {
      Survey grdoc = (Survey) item;
      // A survey maps to its deployment JSON, with its index as the id.
      String path = "/deployments/<ID>.json?src=naoservice&remember_token=<TOKEN>&compat=da";
      url = fillTemplate(path, grdoc.getIndex());
    } else if (item instanceof ItemRegistry) {
      String path =
              "/nao_trackables.json?src=naoservice&remember_token=<TOKEN>&compat=da&site_id=<ID>&debug=true&mac_address=true";
      ItemRegistry tracks = (ItemRegistry) item;
      // The <ID> placeholder sits in the query here, so the parent's id becomes the site_id
      // parameter.
      url = fillTemplate(path, tracks.getParent().getId());
    } else if (item instanceof ZoneTask) {
      String path = "/sites/<ID>/zones.json?src=naoservice&remember_token=<TOKEN>&compat=da&all_buildings=true";
        ZoneTask zz = (ZoneTask) item;
        url = fillTemplate(path, zz.getIndex());
    } else if (item instanceof ReplacedLabelCheck) {
      ReplacedLabelCheck beac = (ReplacedLabelCheck) item;
      String path = "/sites/<ID>/beacon_replacements.json?src=naoservice&remember_token=<TOKEN>&compat=da";
      url = fillTemplate(path, beac.getIndex());
    }else if (item instanceof FileCheckTask) {
      FileCheckTask task = (FileCheckTask) item;
      url = beaconsSearchUrl(task);
    }else if (item instanceof TagBoxRegistry) {
      TagBoxRegistry beaxbox = (TagBoxRegistry) item;
      url = beaconBoxesUrl(beaxbox);
    }
    return url;
  }

  public static String drawGraphUrl(Object item) {
    String url = null;
    if (item instanceof SurveyGraph) {
      String path = "/deployments/<ID>/draw_graph.json?src=naoservice&remember_token=<TOKEN>&compat=da";
      SurveyGraph grdoc = (SurveyGraph) item;
      // The id comes from getSurveyLevel; any object other than a SurveyGraph gives null.
      return fillTemplate(path, grdoc.getSurveyLevel());
    }
    return url;
  }

  public static String uploadMeasurementsUrl(Survey grdoc, String meas_type, String loggingComment,
                                             int bid) {
    String path =
        "/deployments/<ID>/upload_measurements.js?src=naoservice&remember_token=<TOKEN>&compat=da";
    String url = fillTemplate(path, grdoc.getIndex());
    // The comment and building id are added only when a measurement type is given; spaces in the
    // comment become dashes, so "first floor" is sent as first-floor.
    if (meas_type != null) {
      url = url + "&measurement_type=" + meas_type;
      if (loggingComment != null) {
        loggingComment = loggingComment.replace(' ', '-');
        url = url + "&comment=" + loggingComment;
      }
      url = url + "&building_id=" + bid;
    }
    return url;
  }

  public static String logUploadUrl(Survey grdoc, String meas_type, String loggingComment, int bid) {
    return uploadMeasurementsUrl(grdoc, meas_type, loggingComment, bid);
  }

  /**
   * The root is concatenated directly before the path, and String.replace swaps every occurrence
   * of each placeholder.
   */
  private static String fillTemplate(String path, int id) {
    final String ID = "<ID>";
    final String TOKEN = "<TOKEN>";
    String SERVER_CURL = getCloudRootUrl();
    String url = SERVER_CURL + path.
            replace(ID, String.valueOf(id)).
            replace(TOKEN, SettingsHolder.getInstance().getServerUrl());
    return url;
  }

  public static String apiKeysUrl(int site_level) {
    String path = "/sites/<ID>/api_keys.json?src=naoservice&remember_token=<TOKEN>&compat=da";
    return fillTemplate(path, site_level);
  }

  public static String generatePdbUrl(Survey grdoc) {
    String path =
        "/deployments/<ID>/generate_pdb?src=naoservice&remember_token=<TOKEN>&compat=da";
    return fillTemplate(path, grdoc.getIndex());
  }

  public static String beaconBoxUrl(TagBoxRegistry box, Long boxAssetId) {
    // This path has no <TOKEN> and no query; a null boxAssetId is written as "null" by
    // String.valueOf.
    String path = "/api/v2/sites/<ID>/beacon_boxes/<BOX_ID>";
    final String BOX_ID = "<BOX_ID>";
    int site_level = box.getParent().getProject().getId();
    String url = fillTemplate(path, site_level);
    url = url.replace(BOX_ID, String.valueOf(boxAssetId));
    return url;
  }

  private static String beaconBoxesUrl(TagBoxRegistry box) {
    String path = "/api/v2/sites/<ID>/beacon_boxes?" +
            "src=naoservice&remember_token=<TOKEN>&compat=da";
    int site_level = box.getParent().getProject().getId();
    return fillTemplate(path, site_level);
  }

  public static String seenBeaconsUrl() {
    String path = "/beacons/seen?src=naoservice&remember_token=<TOKEN>&compat=da";
    // The path has no <ID>, so the 0 is unused and only the root and token are filled.
    return fillTemplate(path, 0);
  }

  public static String beaconsDashboardUrl(Survey grdoc, int bid) {
    String path = "/sites/<ID>/beacons_dashboard.json" +
            "?src=naoservice&remember_token=<TOKEN>&compat=da&building_id=<BID>";
    int site_id = grdoc.getProject().getId();
    String url = fillTemplate(path, site_id);
    url = url.replace("<TOKEN>", SettingsHolder.getInstance().getServerUrl());
    // <BID> is filled after fillTemplate, which handles only <ID> and <TOKEN>.
    url = url.replace("<BID>", String.valueOf(bid));
    return url;
  }

  public static String graphUrl(RouteNetwork item) {
    String path = "/deployments/<ID>/graph.json" +
            "?src=naoservice&remember_token=<TOKEN>&compat=da&building_id=<BID>";
    Survey site = item.getBuilding();
    // <ID> takes the survey's index and <BID> takes the network's own id.
    String url = fillTemplate(path, site.getIndex());
    url = url.replace("<BID>", String.valueOf(item.getId()));
    return url.replace("<TOKEN>", SettingsHolder.getInstance().getServerUrl());
  }

  public static String getDistRootEuUrl(Context context) {
    // Returns the stored value when one is set and otherwise the string resource default;
    // setDistRootEuUrl writes the same key.
    return PrefHelper.get(context, "[logger]dist_root_eu_url", context.getString(StyleRes.defaultDistRootEuUrl));
  }

  public static String getEuUrl(Context context) {
    return getDistRootEuUrl(context);
  }

  public static String getUsUrl(Context context) {
    return getDistRootUsUrl(context);
  }

  public static void setEuUrl(Context context, String url) {
    setDistRootEuUrl(context, url);
  }

  public static void setUsUrl(Context context, String url) {
    setDistRootUsUrl(context, url);
  }

  public static void setDistRootEuUrl(Context context, String url) {
    PrefHelper.put(context, "[logger]dist_root_eu_url", url);
  }

  public static void setDistRootUsUrl(Context context, String url) {
    PrefHelper.put(context, "[logger]dist_root_us_url", url);
  }

  public static String getDistRootUsUrl(Context context) {
    return PrefHelper.get(context, "[logger]dist_root_us_url", context.getString(StyleRes.defaultDistRootUsUrl));
  }

  public static String bluespotsPlanUrl(RouteNetwork graph) {
    String path = "/sites/<ID>/plan_bluespots.json" +
            "?src=naoservice&remember_token=<TOKEN>&compat=da&building_id=<BID>";
    int site_level = graph.getBuilding().getProject().getId();
    String url = fillTemplate(path, site_level);
    url = url.replace("<BID>", String.valueOf(graph.getId()));
    return url.replace("<TOKEN>", SettingsHolder.getInstance().getServerUrl());
  }

  /**
   * A non-empty box id from AppConfigHolder.current wins. Otherwise the first CLOUD_ROOT_URL= line
   * is used. Its value is the text after the first '=', up to any next '=', cut at the first comma
   * and trimmed. For example, "CLOUD_ROOT_URL= root , ep" gives "root". Anything else yields "".
   */
  public static String getCloudRootUrl() {
    if (AppConfigHolder.current != null && !TextUtils.isEmpty(AppConfigHolder.current.getBoxId())){
      return AppConfigHolder.current.getBoxId();
    }
    final String path = StoragePaths.cnfFilePath();
    if (FileUtils.fileExists(path)) {
      try {
        final String tag = "CLOUD_ROOT_URL=";
        String[] lines = FileUtils.readFile(path).split("\n");
        for (int i = 0; i < lines.length; i++) {
          String line = lines[i];
          if (line.contains(tag)) {
            // Splitting on "=" keeps only the text between the first and second '=' of the line,
            // and the comma split then keeps its first field.
            if (line.split("=")[1] != null) {
              String uri = line.split("=")[1].split(",")[0].trim();
              // Only the first line with the tag is considered, and its value is returned only if
              // it contains "http": "CLOUD_ROOT_URL= root-http , ep" gives "root-http", while a
              // value without "http" gives "".
              if(uri.contains("http")){
                return uri;
              } else{
                return "";
              }
            }
          }
        }
      } catch (Exception ex) {
        // Any failure while reading or splitting is printed and falls through to the empty result.
        ex.printStackTrace();
      }
    }
    return "";
  }

  public static String floorCoveragesUrl(int bid) {
    String path = "/buildings/<ID>/floor_coverages.json?" +
            "src=naoservice&remember_token=<TOKEN>&compat=da";
    return fillTemplate(path, bid);
  }

  public static String loginUrl() {
    // The login URL carries no remember_token.
    return getCloudRootUrl() + "/login.json?src=naoservice&compat=da";
  }

  /**
   * The email is URL-encoded before it is inserted. A null email throws from replace.
   */
  public static String mfaCodeUrl(String email) {
    String path = "/users/code_mfa?src=naoservice&email=<EMAIL>&compat=da";
    return getCloudRootUrl() + path.replace("<EMAIL>", android.net.Uri.encode(email));
  }

  public static String recordLocationUrl(SdkConfig sdk){
      String path = "/nao_trackables/record_location?src=naoservice&remember_token=<TOKEN>&compat=da&site_id=<ID>";
      // The site id is whatever existsLocally returns on the given config.
      return fillTemplate(path, sdk.existsLocally());
  }

  public static boolean setCloudRootUrl(String url) {
    // A trailing slash is added when missing, so "root" is stored as "root/".
    if(!url.endsWith("/")){
      url = url + "/";
    }
    return writeConfigLine("CLOUD_ROOT_URL=", url);
  }

  public static boolean hasValue(String tag) {
    return hasConfigLine(tag);
  }

  /**
   * Returns false when the file is missing or cannot be read; the tag may appear anywhere in a
   * line, not only at its start.
   */
  public static boolean hasConfigLine(String tag) {
    File filepath = new File(StoragePaths.cnfFilePath());
    if (filepath.exists()) {
      try {
        String[] lines = FileUtils.readFile(filepath.getAbsolutePath()).split("\n");
        for (int i = 0; i < lines.length; i++) {
          String line = lines[i];
          if (line.contains(tag)) {
            return true;
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return false;
  }

  public static String getS3MeasUrl() {
    final String tag = "S3_MEAS_URL=";
    final String path = StoragePaths.cnfFilePath();
    if (FileUtils.fileExists(path)) {
      try {
        String[] lines = FileUtils.readFile(path).split("\n");
        for (int i = 0; i < lines.length; i++) {
          String line = lines[i];
          if (line.contains(tag)) {
            if (line.split("=")[1] != null) {
              // The value is the text between the first and second '='; "S3_MEAS_URL=abc" gives
              // "abc", and a missing file or line gives "".
              String data = line.split("=")[1];
              return data;
            }
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return "";
  }

  /** The second value of the CLOUD_ROOT_URL line: the network location endpoint. */
  public static String getSecondaryCloudRootUrl() {
    return getNetworkEndpoint();
  }

  public static String getNetworkEndpoint() {
    String result = null;
    final String path = StoragePaths.cnfFilePath();
    File filepath = new File(path);
    if (filepath.exists()) {
      try {
        final String tag = "CLOUD_ROOT_URL=";
        String[] lines = FileUtils.readFile(path).split("\n");
        for (int i = 0; i < lines.length; i++) {
          String line = lines[i];
          if (line.contains(tag)) {
            if (line.split("=")[1] != null) {
              String data = line.split("=")[1].split(",")[1].trim();
              if(data.contains("tcp://")){
                result = data;
              }
              return result;
            }
          }
        }
      } catch (Exception ex) {
        LogHelper.logWarning("CloudUrlHelper", "Network Loc Endpoint not configured");
      }
    }
    return result;
  }

  public static String shippedBeaconsUrl(Survey grdoc) {
    String path = "/sites/<ID>/shipped_beacons.json" +
            "?src=naoservice&remember_token=<TOKEN>&compat=da";
    // The site id comes from the survey's project, not from the survey's own index.
    int site_level = grdoc.getProject().getId();
    return fillTemplate(path, site_level);
  }

  public static String siteConfigUrl(int site_id) {
    String path = "/sites/<ID>.json?dongle_configuration=true&src=naoservice" +
            "&remember_token=<TOKEN>&compat=da";
    return fillTemplate(path, site_id);
  }

  /**
   * Start and stop logging share the same template shape and differ only in the action segment.
   */
  public static String startLoggingUrl(int site_level) {
    String path = "/sites/<ID>/assets/start_logging_multiple" +
            "?src=naoservice&remember_token=<TOKEN>&compat=da";
    return fillTemplate(path, site_level);
  }

  public static String stopLoggingUrl(int deployment_id) {
    String path = "/sites/<ID>/assets/stop_logging_multiple" +
            "?src=naoservice&remember_token=<TOKEN>&compat=da";
    return fillTemplate(path, deployment_id);
  }

  public static String beaconsSearchUrl(FileCheckTask task) {
    String path = "/beacons.json" +
            "?src=naoservice&remember_token=<TOKEN>&compat=da&search=<LABEL>&with_ids=true&with_status=true&logger_secret_key=<LOGGER_SECRET_KEY>";
    // The path has no <ID>, so the 0 only fills fillTemplate's id parameter.
    int site_id = 0;
    String url = fillTemplate(path, site_id);
    final String LABEL = "<LABEL>";
    final String LOGGER_SECRET_KEY = "<LOGGER_SECRET_KEY>";
    url = url.replace(LABEL, String.valueOf(task.getDirectory()));
    // <LABEL> takes the task's getDirectory value, and <LOGGER_SECRET_KEY> takes a string resource
    // read through the task's context.
    url = url.replace(LOGGER_SECRET_KEY, String.valueOf(task.getContext().getString(StyleRes.loggerSecretKey)));
    return url;
  }

}
