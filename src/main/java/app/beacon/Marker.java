/*
 * Pairs a GeoPoint with the moment its Marker was built, and formats that moment as a timestamp.
 */
package app.beacon;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Represents the position of a user at a given time.
 */
public class Marker {
    private GeoPoint point;
    private Date time;

    public Marker( GeoPoint point) {
        this.point = point;
        this.time = new Date();
    }

    public Date getTime() {
        return time;
    }

    /**
     * The century is dropped, e.g. 20121206164859 gives 121206164859, so LogFile.writeComments
     * prepends "20".
     */
    public String formatTime() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(time).substring(2);
    }

    public GeoPoint getPoint() {
        return point;
    }

}
