/*
 * Holds one OS location reading plus a system timestamp, and serialises them into a big-endian
 * byte record or a readable string. setLocation copies the given reading into the single Location
 * object the constructor creates, so the caller's object is not kept. toByteArray encodes that
 * copy.
 */
package com.telmeno.models;

import android.location.Location;
import android.location.LocationManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public class OSLocMeasurement extends MeasurementFormatter {

    private Location mLocation;

    private long mSystemTimestamp;

    public static String OS_LOC_DYNAMIC_LOCATION_PROVIDER = "MOVINGSITE";

    public OSLocMeasurement() {
        super();

        mLocation = new Location(LocationManager.NETWORK_PROVIDER);
    }

    public Location getLocation() {
        return mLocation;
    }

    public long getystemTimeStamp() {
        return mSystemTimestamp;
    }

    /**
     * The reset comes first so that a null argument leaves an empty location with timestamp 0
     * rather than the previous values.
     */
    public void setLocation(long systemTimeStamp, Location location) {
        mLocation.reset();
        mSystemTimestamp = 0;
        if (location != null) {
            mLocation.set(location);
            mSystemTimestamp = systemTimeStamp;
        }
    }

    /**
     * Layout: a long timestamp, a short provider length, the provider bytes, three ints for
     * latitude, longitude and altitude, then four shorts for accuracy, zero, speed and bearing.
     * That makes 30 bytes plus the provider length; the 24 is only the starting buffer capacity. A
     * missing speed or bearing is written as 0xffff. Example: latitude 48.8566 becomes 48856600,
     * and accuracy 12.5 m becomes 50.
     */
    public byte[] toByteArray() {
        ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream(24);
        DataOutputStream dataStream = new DataOutputStream(byteArrayStream);

        try {
            // system timestamp
            dataStream.writeLong(mSystemTimestamp);

            if (mLocation != null) {
                if (mLocation.getProvider() == null) {
                    return null;
                }
                dataStream.writeShort((short) mLocation.getProvider().length());
                // writeBytes writes one byte per character, so the byte count equals the length
                // written above, and higher character bits are dropped.
                dataStream.writeBytes(mLocation.getProvider());

                // latitude is encoded as a degree * 10^6 int value
                dataStream.writeInt((int) Math.round(mLocation.getLatitude() * 1e6));

                // longitude is encoded as a degree * 10^6 int value
                dataStream.writeInt((int) Math.round(mLocation.getLongitude() * 1e6));

                // altitude is encoded as a meter * 10^3 int value
                dataStream.writeInt((int) Math.round(mLocation.getAltitude() * 1000));

                // accuracy is encoded as a short int value with a 0.25m resolution
                dataStream.writeShort((int) (mLocation.getAccuracy() * 4));

                // always written as zero
                dataStream.writeShort(0);

                // speed is encoded as m/s*100
                dataStream.writeShort((int) (mLocation.hasSpeed() ? mLocation.getSpeed() * 100 : 0xffff));

                // bearing is encoded as a degree*100 [0,360] value
                dataStream.writeShort((int) (mLocation.hasBearing() ? mLocation.getBearing() * 100 : 0xffff));
            } else {
                // provider name length, empty
                dataStream.writeShort(0);

                // latitude
                dataStream.writeInt(0);

                // longitude
                dataStream.writeInt(0);

                // altitude
                dataStream.writeInt(0);

                // accuracy
                dataStream.writeShort(0);

                dataStream.writeShort(0);
            }

            dataStream.flush();
            dataStream.close();
        } catch (IOException e) {
            // A failed write yields null, the same result as a missing provider name.
            return null;
        }
        
        return byteArrayStream.toByteArray();
    }

    /**
     * The date comes from the location's own time, not mSystemTimestamp, and is formatted in the
     * device locale.
     */
    public String toHumanString() {
        StringBuilder strBuilder = new StringBuilder("");
        if (mLocation == null) {
            strBuilder.append("Error in NetworkMeasurement.toHumanString() :  mLocation is null\n");
        } else {
            strBuilder.append("Date " + new Date(mLocation.getTime()).toLocaleString() + "\n");
            strBuilder.append("Location :\n\tlat. " + String.valueOf(mLocation.getLatitude()) + "°\n\tlon. "
                    + String.valueOf(mLocation.getLongitude()) + "°\n\talt. "
                    + String.valueOf(mLocation.getAltitude()) + "\n");
        }
        return strBuilder.toString();
    }

}
