package app.maps;

import app.beacon.LevelNode;
import app.json.UrlHelper;

/**
 * 从服务器下载到本地特定路径的资料
 *
 * Abstract class that offers interface for sync items that are have map geometry attached
 */
public abstract class GeoReferencedItem extends SyncItem {

    /** 路径 */
    protected String url;
    protected LevelNode source;

    /**
     * The index comes from the level node's building id. A URL without "http" anywhere in it gets
     * the cloud root prefixed, so "maps/a.png" becomes root + "maps/a.png".
     */
    public GeoReferencedItem(LevelNode n,String url, long l) {

        super(n.getBuildingId(),l);

        this.url = url;
        if(!url.contains("http")){
            this.url = UrlHelper.getCloudRootUrl() + url;
        }

        source = n;
    }

    public float getOffset(){
        return 0;
    }


    @Override
    public String getUrl() {
        return url;
    }

    public LevelNode getSource() {
        return source;
    }

    public LevelNode getOwner() {
        return getSource();
    }

    /**
     * outPixel needs at least two slots: index 0 for x and index 1 for y.
     */
    public abstract void geoToPixel(double x, double y, float[] outPixel);

    /** The map point of a geographic position, latitude first as geoToPixel takes it. */
    public void toMapCoordinates(double latitude, double longitude, float[] outPixel) {
        geoToPixel(latitude, longitude, outPixel);
    }

    public abstract void pixelToGeo(float x, float y, double[] outGeo);

    public abstract int getPixelX();
    public abstract int getPixelY();
}
