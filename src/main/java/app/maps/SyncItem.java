/*
 * Base for items downloaded from the server into a local file. Each item carries the server's
 * lastModified and a locally stored time, kept in SettingsStore under a key built from the user
 * id, class and index. needsUpdate compares the two times and compute downloads the file. A
 * successful notifyResult then copies lastModified into the store, so the item counts as current.
 */
package app.maps;

import app.meltera.SettingsHolder;
import app.json.FileUtils;
import app.json.SettingsStore;
import app.json.StoragePaths;
import app.json.UrlHelper;

import http.HttpResponse;

import api.ApiProvider;

import java.io.File;

/**
 * 同步项的基础类
 * 表示从服务器同步下载的资料
 */
public abstract class SyncItem extends BaseTask {


    /** 保存最后修改时间 */
    private long lastModified;
    protected int index;

    /**
     * 根据存储的时间LocallyModified判断是否需要下载
     */
    public SyncItem(int index,long lastModified) {
        this.index = index;
        this.lastModified = lastModified;
    }


    @Override
    public boolean isSuccess(String result) {
        return  result != null && result.equalsIgnoreCase("success");
    }

    @Override
    public String getText2() {
        return  getLocalFileName();
    }

    @Override
    public boolean isReady()  {
        return needsUpdate();
    }

    /** 存储修改时间 */
    @Override
    public void notifyResult(String r) {
        super.notifyResult(r);
        // Only a "success" result, matched case-insensitively, updates the stored time. A failure
        // leaves it, so the item stays due for download.
        if(isSuccess(r)) {
            // downloaded -> update stored last modified time
            storeModifiedTime(lastModified);
        }
    }

    @Override
    public String compute() {

        String r = downloadToLocal();
        return r;
    }

    protected String downloadToLocal() {

        String r = "";
        // The old copy stays until a successful answer replaces it, so a refused or failed
        // download leaves the stored file as it was.
        HttpResponse response = ApiProvider.getInstance().getHttpHelper().downloadFile(getUrl(), getLocalPath(), null);
        // Any non-null response is closed; the result is "success" only for a successful response
        // and empty otherwise.
        if(response != null && response.isSuccessful()) {
            r = "success";
            response.close();
        } else if(response != null) {
            response.close();
        }

        return r;
    }

    public String getUrl() {
        // The locally stored time is sent as the last_update_at query value.
        String url = UrlHelper.buildUrl(this) + "&last_update_at=" + getStoredModified();

        return url;
    }

    public int getIndex() {
        return this.index;
    }

    public long getLastModified() {
        return this.lastModified;
    }

    public String getLocalFileName(){
        return new File(getLocalPath()).getName();
    }

    public String getLocalPath() {
        return StoragePaths.resolvePath(this);
    }

    /** Where the downloaded file is stored: the local path. */
    public String getStorePath() {
        return getLocalPath();
    }

    public boolean existsLocally() {
        return new File(getLocalPath()).exists();
    }

    /** 获取存储修改时间 */
    protected long getStoredModified() {
        String key = getStorageKey();
        long l  = SettingsStore.getInstance().getLong2(key);
        return l;
    }

    public void prepare() { }

    /** Loads the downloaded file again: the same step as prepare(). */
    public void refresh() {
        prepare();
    }

    /** 判断为空或修改时间不对 */
    public boolean needsUpdate() {
        // Example: a stored time of 100 with lastModified 120 gives true, while equal values with
        // the file present give false. A stored -1 always forces a download.
        return !existsLocally() || getStoredModified() == -1 || getStoredModified() < lastModified;
    }

    protected String getStorageKey() {
        // The class name is part of the key, so subclasses with the same index keep separate
        // times, and each user id has its own.
        return "User_" + SettingsHolder.getInstance().getServerConfig().getUserId() + "_" + getClass().toString() + "_" + this.index + "_locallyModifiedAt";
    }

    /** 存储修改时间 */
    protected void storeModifiedTime(long l) {
        SettingsStore.getInstance().putLong(getStorageKey(), l);
    }

    public void setLastModified(long l) {
        lastModified = l;
    }

}
