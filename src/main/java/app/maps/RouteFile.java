/*
 * Holds a level's outline polygons, loaded from a downloaded file and sorted by area. It also maps
 * between geographic degrees and local metre coordinates anchored at the origin box. setOrigin
 * must be called before any conversion or pixel-size call, since they all read origin.
 */
package app.maps;

import app.beacon.BoundingBox;
import app.beacon.LevelNode;
import app.beacon.Polygon;
import app.beacon.SdkConfig;

import app.meltera.SiteHolder;

import app.json.JsonHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RouteFile extends GeoReferencedItem {

    // building bounding box in Geo coordinates
    private BoundingBox origin;
    ArrayList trackPoints = new ArrayList();



    public RouteFile(LevelNode lvlNode, String url, long l) {

        super(lvlNode,url,l);

    }

    /**
     * Equirectangular projection. x is metres east of origin.minX, shrunk by the cosine of the
     * latitude. y is metres south of origin.maxY, with the sign flipped so values grow downward.
     * One degree of latitude gives 6378137·π/180 ≈ 111319 m.
     */
    @Override
    public void geoToPixel(double y, double x, float[] outPixel)
    {
        // 6378137: earth radius in metres
        outPixel[0] = (float)((x - origin.minX) * Math.cos(y * Math.PI / 180.0) * 6378137 * Math.PI / 180.0);
        outPixel[1] = -(float)(6378137 * (y - origin.maxY) * Math.PI / 180.0);
    }

    @Override
    public int getPixelX(){
        float[] pos = new float[2];
        geoToPixel(origin.maxY, origin.maxX,pos);

        // Width in metres of the box, measured along its northern edge at latitude maxY.
        return Math.abs((int) pos[0]);
    }
    @Override
    public int getPixelY(){
        float[] pos = new float[2];
        geoToPixel(origin.minY, origin.minX,pos);

        return Math.abs((int) pos[1]);
    }

    @Override
    public void pixelToGeo(float x, float y, double[] outGeoY)
    {
        double maxY = origin.maxY;

        outGeoY[1] = -y / 6378137 * 180.0F / Math.PI + maxY;
        // outGeoY must hold at least three entries: longitude, latitude, then the source level's
        // total cost.
        outGeoY[0] = x / (Math.cos(maxY * Math.PI / 180.0) * 6378137) * 180.0 / Math.PI + origin.minX;

        outGeoY[2] = getSource().getTotalCost();
    }


    public void addPoint( Polygon point){
        trackPoints.add(point);
    }

    public String getPsjsonName(){
        String filename = source.toKey();
        return filename + ".psjson";
    }

    public List getPoints(){        return trackPoints;    }

    /** The level these outlines are drawn on. */
    public LevelNode getLevel(){ return getSource(); }

    /** The outlines can be loaded once their file is downloaded. */
    public boolean canLoad(){ return existsLocally(); }

    public boolean hasPoints(){ return trackPoints.size() > 0;  }

    /**
     * Replaces the list rather than emptying it, so a list obtained earlier from getPoints keeps
     * its polygons.
     */
    public void clearPoints(){ trackPoints = new ArrayList(); }

    public void setOrigin(BoundingBox bb) {
        SdkConfig site = SiteHolder.getInstance().getCurrentSite();

        // When the current site has a stored box, the origin becomes the overlap of the two boxes.
        if (site.getStoredModified() != null) {
            bb = bb.intersect(site.getStoredModified());
        }
        this.origin = bb;
    }


    @Override
    public void prepare() {
        JsonHelper.loadFloorPolygons(this);
        Collections.sort(trackPoints, new Polygon.AreaComparator());
    }

}
