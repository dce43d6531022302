/*
 * Holds one position fix: a GeoPoint with longitude, latitude and altitude (kept as the point's
 * floor), accuracy, horizontal accuracy, bea, a flag and a speed. The display values, source and
 * timestamp change only through their own setters. Constructors and update methods are chained, so
 * each wider variant calls the narrower one and then sets one extra field.
 */
package app.beacon;

import app.auth.LocationSource;
import java.util.Date;

public class PositionFix {
    protected float accuracyToDisplay;
    private float accuracy;
    private float bea;
    private boolean flagged;
    protected float headingToDisplay;
    private float hAccuracy;
    private LocationSource metadata;
    protected float naoPosX;
    protected float naoPosY;
    private GeoPoint position;
    private float speed;
    /**
     * Null until setTimestamp is called.
     */
    private Date timestamp;

    /**
     * Arguments come longitude first, then latitude, in the same order as the GeoPoint
     * constructor. Speed stays 0, and metadata and timestamp stay null.
     */
    public PositionFix(double longitude, double latitude, double altitude, float accuracy, float hAccuracy, float bea) {
        this.flagged = false;
        this.naoPosX = 0.0f;
        this.naoPosY = 0.0f;
        this.accuracyToDisplay = 0.0f;
        this.headingToDisplay = 0.0f;
        // The GeoPoint is created once, here. Later updates change this same object rather than
        // replace it, so a GeoPoint taken from getPosition follows them.
        this.position = new GeoPoint(longitude, latitude, altitude);
        this.accuracy = accuracy;
        this.hAccuracy = hAccuracy;
        this.bea = bea;
    }

    public float getAccuracy() {
        return this.accuracy;
    }

    public float getAccuracyToDisplay() {
        return this.accuracyToDisplay;
    }

    public double getAltitude() {
        return this.position.getFloor();
    }

    public float getBea() {
        return this.bea;
    }

    public float getHAccuracy() {
        return this.hAccuracy;
    }

    public float getHeadingToDisplay() {
        return this.headingToDisplay;
    }

    public double getLatitude() {
        return this.position.getLatitude();
    }

    public double getLongitude() {
        return this.position.getLongitude();
    }

    public float getNaoPosX() {
        return this.naoPosX;
    }

    public float getNaoPosY() {
        return this.naoPosY;
    }

    public GeoPoint getPosition() { return position; }

    public LocationSource getSource() {
        return this.metadata;
    }

    public Date getTimestamp() {
        return this.timestamp;
    }

    public float getSpeed() { return this.speed; }

    public boolean isFlagged() { return this.flagged; }

    /**
     * Nothing here derives the display values from accuracy or bea, so they keep their old values
     * across updates unless set again.
     */
    public void setAccuracyToDisplay(float accuracy) {
        this.accuracyToDisplay = accuracy;
    }

    public void setHeadingToDisplay(float heading) {
        this.headingToDisplay = heading;
    }

    public void setNaoPos(float x, float y) {
        this.naoPosX = x;
        this.naoPosY = y;
    }

    public void setMetadata(LocationSource metadata) {
        this.metadata = metadata;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        // Prints latitude before longitude, although every constructor and update method takes
        // longitude first.
        return "latitude: " + this.position.getLatitude() + ", longitude: " + this.position.getLongitude() + ", alt: " + this.position.getFloor() + ", acc: " + this.accuracy + ", HAcc: " + this.hAccuracy + ", bea: " + this.bea + ", mNaoPosX: " + this.naoPosX + ", mNaoPosY: " + this.naoPosY + ", mAccuracyToDisplay: " + this.accuracyToDisplay + ", mHeadingToDisplay: " + this.headingToDisplay;
    }

    /**
     * Leaves flagged, speed and all display values as they were; only the chained variants below
     * change flagged and speed.
     */
    public void updatePosition(double longitude, double latitude, double altitude, float accuracy, float hAccuracy, float bea) {
        this.position.setLatitude(latitude);
        this.position.setLongitude(longitude);
        this.position.setFloor(altitude);
        this.accuracy = accuracy;
        this.hAccuracy = hAccuracy;
        this.bea = bea;
    }

    public void updatePositionFlagged(double longitude, double latitude, double altitude, float accuracy, float hAccuracy, float bea, boolean flagged) {
        this.updatePosition(longitude, latitude, altitude, accuracy, hAccuracy, bea);
        this.flagged = flagged;
    }

    public void updatePositionFull(double longitude, double latitude, double altitude, float accuracy, float hAccuracy, float bea, boolean flagged, float speed) {
        this.updatePositionFlagged(longitude, latitude, altitude, accuracy, hAccuracy, bea, flagged);
        this.speed = speed;
    }

    /**
     * Same effect as updatePositionFull; each call passes through updatePositionFlagged and
     * updatePosition.
     */
    public void update(double longitude, double latitude, double altitude, float accuracy, float hAccuracy, float bea, boolean flagged, float speed) {
        this.updatePositionFull(longitude, latitude, altitude, accuracy, hAccuracy, bea, flagged, speed);
    }

    /**
     * Runs the six-argument constructor first, which sets flagged to false, then overwrites it.
     */
    public  PositionFix(double longitude, double latitude, double altitude, float accuracy, float hAccuracy, float bea, boolean flagged) {
        this(longitude, latitude, altitude, accuracy, hAccuracy, bea);

        this.flagged = flagged;
    }

    public  PositionFix(double longitude, double latitude, double altitude, float accuracy, float hAccuracy, float bea, boolean flagged, float speed) {
        this(longitude, latitude, altitude, accuracy, hAccuracy, bea, flagged);

        this.speed = speed;
    }
}
