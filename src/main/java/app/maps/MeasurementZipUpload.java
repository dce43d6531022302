/*
 * Zips a measurement log folder, uploads the archive to a storage endpoint described by a JSON
 * config, then reports the stored file name back to the config URL. buildText drives the run.
 * createZip must come first because it sets zipName, which uploadZip later puts into the reported
 * file name. The zip is deleted after the upload attempt, and the folder contents only after the
 * server confirms.
 */
package app.maps;

import com.telmeno.helpers.DateUtils;
import com.telmeno.helpers.HttpHelper;

import http.HttpResponse;

import app.json.FileUtils;
import app.json.LogHelper;
import app.json.UrlHelper;
import app.json.ZipUtils;

import api.ApiProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Measurement Zip Upload to AWS S3 Server
 */
public class MeasurementZipUpload  extends TextTask {

    private final String logTag = getClass().getSimpleName();
    private String folder;
    private String measurementType;
    private String zipName= null;
    private String configUrl;
    private final CoverageUpload listener3;

    public MeasurementZipUpload(String folder, String url, String measurementType, CoverageUpload coverageUpload){
        this.folder = folder;
        this.configUrl = url;
        this.measurementType = measurementType;
        this.listener3 = coverageUpload;
    }

    private String uploadZip(String file)
    {
        String result = "failed";
        HttpHelper httpHelper = ApiProvider.getInstance().getHttpHelper();

        String body = httpHelper.getText(configUrl);

        if(body != null) {
            try {

                JSONObject awsS3Config = new JSONObject(body);
                Iterator<String> keyIterator = awsS3Config.keys();

                String url = null;
                String key = null;
                try {
                    url = awsS3Config.optString("url", null);
                    key = awsS3Config.optString("key", null);
                }catch(Exception e){

                }
                // Every config key except "url" becomes a name/value pair for the upload form. For
                // example, a config with url, key and policy has length 3, minus 1 for url, giving
                // 2 pairs in 4 slots.
                String[] pairs = new String[(awsS3Config.length() - (awsS3Config.has("url") ? 1 : 0)) * 2];
                int idx = 0;
                while (keyIterator.hasNext()){
                    String k = keyIterator.next();
                    if(!k.equalsIgnoreCase("url")){
                        pairs[idx] = k;
                        pairs[idx+1] = awsS3Config.getString(k);
                        idx+= 2;
                    }
                }

                if(url == null){
                    url = UrlHelper.getS3MeasUrl();
                }

                //push
                HttpResponse response = httpHelper.uploadFile(file, (url.contains("http")?  url : UrlHelper.getCloudRootUrl()+url), pairs);

                // Any status from 200 to 300 inclusive counts as accepted by the storage endpoint.
                if(response != null && (response.code() >= 200 && response.code() <= 300) ) {

                    //post to tell s3
                    String filename = key.substring(0, key.indexOf("$")) + zipName + ".zip";
                    // The reported name is the part of "key" before the first "$", followed by
                    // zipName and ".zip". For example, key "logs/$x" with zipName "wifi_T" gives
                    // "logs/wifi_T.zip".
                    String w = httpHelper.postText(configUrl, "file", filename);

                    if(w != null && w.contains("success")) {
                        //delete a directory with the log files in it if upload success
                        FileUtils.deleteDirectoryContents(folder);
                        // Only a reply containing "success" clears the folder and records the
                        // upload time, which is parsed from DateUtils.getDateString as a Long.
                        if(listener3 != null){
                            listener3.markUploaded(Long.valueOf(DateUtils.getDateString()));
                        }
                        result = "success";
                    }
                    else{
                        LogHelper.logWarning(getClass().getName(), "Measurement Upload Error Response :  " + w);
                    }
                }
                else{
                    LogHelper.logWarning(getClass().getName(), "S3 Error Response :  " + (response != null ? response.body().string() : "no response"));
                }
                if(response != null) {
                    response.close();
                }


            } catch (Exception e) {
                // Any exception, including a missing key or bad JSON, leaves the result "failed".
                e.printStackTrace();
            }
        }

        return result;
    }

    private String createZip() {

        String z = null;
        // The timestamp goes down to seconds, so zip names for the same measurement type differ
        // only when they are created in different seconds.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        String currentTime = dateFormat.format(new Date());
        zipName = measurementType + "_" + currentTime;
        String zipPath = folder + "/" + zipName + ".zip";

        try {
            ZipUtils.zipDirectory(folder, zipPath);
            long fileSize = new File(zipPath).length() / 1024; // in KB
            LogHelper.logInfo("MeasurementLogZip", "zipping " + fileSize + "KB");
            // zipPath is returned only after zipping succeeds; on an exception z stays null and
            // buildText skips the upload.
            z = zipPath;
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.logError(getClass().getName(), "Zipping Exception :" + e.toString());
        }

        return z;
    }

    @Override
    public boolean isSuccess(String result) {
        return result != null && result.equalsIgnoreCase("success");
    }

    @Override
    public String getText2() {
        return "MeasurementLogZip";
    }

    @Override
    public String buildText() {

        String file = createZip();

        if(file != null && FileUtils.fileExists(file) ) {
            String zipFile = file;
            file = uploadZip(file);
            // The archive is deleted after the upload attempt whether or not it succeeded, and
            // buildText returns the upload result.
            new File(zipFile).delete();
        }else{
            file = null;
        }

        return file;
    }
}
