/*
 * Collects BLE sightings and serializes them into a compact binary packet of type-length-value
 * attributes. A lighter Parcel form carries only address, babid and RSSI. computeLength adds up
 * the header, per-entry and per-attribute byte counts, and toByteArray writes that total as the
 * packet header, then compares the bytes actually written against it. addBleData feeds the list
 * and reset replaces it. The length field ends up holding either the count of added entries or the
 * last serialized size, whichever was set last.
 */
package com.telmeno.models;

import android.os.Parcel;
import android.os.ParcelUuid;

import com.telmeno.helpers.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import advertising.ByteUtils;
import util.ServiceUuid;

public class BleMeasurement extends MeasurementFormatter
{
    /**
     * Timestamp of the most recently added entry, written first by writeToParcel.
     */
    private long            timeStamp;
    private int             length;
    /**
     * Raw Vector whose elements are BleData; the loops below cast each one.
     */
    private Vector bleDataList;

    public BleMeasurement()
    {
        this.reset();
    }


    public void addBleData(BleData bleData) {
        this.bleDataList.add(bleData);
        this.length += 1;
        this.timeStamp = bleData.mTimestamp;
    }

    public int computeLength()
    {
        // Example: one entry with a 17-character address and no other attributes besides RSSI
        // gives 4 header + 9 entry + 5 RSSI + 20 address = 38 bytes.
        int theoricalLengh = 0;

        theoricalLengh += 2; // length
        theoricalLengh += 2; // nb meas

        for ( Object bleDataObject: this.bleDataList) {
            theoricalLengh += 8; // delta t -> timestamp
            theoricalLengh += 1; // nb attributes in this measure
            BleData d = (BleData)bleDataObject;

            // RSSI
            {
                theoricalLengh += 1; // code
                theoricalLengh += 2; // length
                theoricalLengh += 2; // content
            }

            // MAC-ADRESS
            {
                if (d.mAdress != null && !d.mAdress.isEmpty()) {
                    theoricalLengh += 1; // code
                    theoricalLengh += 2; // length
                    // Counted in chars; toByteArray's writeBytes emits one byte per char, so the
                    // two counts agree.
                    theoricalLengh += d.mAdress.length(); // content
                }
            }

            // Name
            {
                if (d.mName != null && d.mName.equalsIgnoreCase("") == false) {
                    theoricalLengh += 1; // code
                    theoricalLengh += 2; // length
                    theoricalLengh += d.mName.length(); // content
                }
            }

            // Service UUID array
            {
                if (d.mServiceUUIDs != null) {
                    for (ParcelUuid b : d.mServiceUUIDs) {
                        ServiceUuid uuid = new ServiceUuid(b);
                        int uuidSize = uuid.getLength();
                        // UUIDs whose ServiceUuid length is 0 add nothing here.
                        if (uuidSize > 0) {
                            theoricalLengh += 1; // code
                            theoricalLengh += 2; // length
                            theoricalLengh += uuidSize; // content
                        }
                    }
                }
            }

            // TX Power
            {
                if (d.mTxPowerLevel != 0) {
                    theoricalLengh += 1; // code
                    theoricalLengh += 2; // length
                    theoricalLengh += 1; // content
                }
            }

            // Manufacturer data
            {
                if (d.mManufacturerSpecificData != null) {
                    for (int i = 0; i < d.mManufacturerSpecificData.size(); i++ ) {
                        byte[] contentbyRef = d.mManufacturerSpecificData.valueAt(i);
                        theoricalLengh += 1; // code
                        theoricalLengh += 2; // length

                        theoricalLengh += 2; // company ID length
                        theoricalLengh += contentbyRef.length; // content
                    }
                }
            }

            // Service Data
            {
                // Each service-data entry adds 3 header bytes, the UUID width and its payload
                // length.
                if (d.mServiceData != null && d.mServiceData.keySet() != null) {
                    for (ParcelUuid b : d.mServiceData.keySet()) {
                        ServiceUuid uuid = new ServiceUuid(b);
                        int guuidSize = uuid.getLength();
                        byte[] contentbyRef = d.mServiceData.get(b);
                        theoricalLengh += 1; // code
                        theoricalLengh += 2; // length

                        theoricalLengh += guuidSize; // content
                        theoricalLengh += contentbyRef.length; // content
                    }
                }
            }
        }

        return theoricalLengh;
    }


    /**
     * Widths outside 2, 4 and 16 fall back to code 6, the same code as a 2-byte UUID.
     */
    public static int serviceDataKeyForUuidLength(int uuidLength)
    {
        switch (uuidLength) {
            case 2:
                return 6;
            case 4:
                return 6+8;
            case 16:
                return 6+9;
        }
        return 6;
    }

    /**
     * Serializes the measurements.
     *
     *  {
     *    length:              2B    :u16 ;
     *    number of BLE scans: 2B    :u16 ;
     *    BLE scans
     *  }
     *
     * BLE Scan
     * {
     *     timestamp:    8B    :u64 ;
     *     nb attributes: 1B   :u8 ;
     *     attributes
     * }
     *
     * Each attribute is written as
     * {
     *     code : 1B :u8 ;
     *     length 2B :u16 ;
     *     content -> length bytes
     * }
     *
     * Codes:
     *     1          RSSI (absolute value, u16)
     *     9          MAC address
     *     2          name
     *     3          service UUID
     *     4          TX power (1 byte)
     *     5          manufacturer data (company id followed by the data)
     *     6, 14, 15  service data for a 2 (or other), 4 or 16 byte service UUID (UUID followed by the data)
     *
     * @return the serialized measurements, or null if writing failed
     */
    public byte[] toByteArray()
    {
        // compute theoritcal lengh
        int theoricalLengh = this.computeLength();

        // The predicted size only presizes the buffer; the stream still grows if more is written.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(theoricalLengh);
        DataOutputStream uuid = new DataOutputStream(buffer);
        try {
            // writeShort keeps only the low 16 bits, so a packet over 65535 bytes records a
            // wrapped length.
            uuid.writeShort(theoricalLengh); // 2B : length of the packet (16 bits UL)
            uuid.writeShort(this.getNbMeas()); // 2B : number of measures
            for ( Object b: this.bleDataList) {
                // For each ble scan entry
                uuid.writeLong(((BleData) b).mTimestamp);

                int nbAttributes = 0;
                BleData d = ((BleData) b);

                // The first count is the RSSI attribute, which every entry has.
                nbAttributes++;
                if ( d.mAdress != null && !d.mAdress.isEmpty()) { nbAttributes++; }
                if ( d.mName != null && d.mName.equalsIgnoreCase("") == false) { nbAttributes++; }
                // UUID and map sizes are added whole, one attribute per element.
                if ( d.mServiceUUIDs != null ) { nbAttributes += d.mServiceUUIDs.size();}
                if ( d.mTxPowerLevel != 0) { nbAttributes++; }
                if ( d.mServiceData != null ) { nbAttributes += d.mServiceData.size();}
                if ( d.mManufacturerSpecificData != null ) { nbAttributes += d.mManufacturerSpecificData.size();}

                // Counts above 255 keep only their low 8 bits.
                uuid.writeByte((byte)nbAttributes);
                uuid.writeByte((byte)1);
                uuid.writeShort(2);
                // Written as an absolute value, so -67 dBm goes out as 67.
                uuid.writeShort(Math.abs(((BleData) b).mRssi));

                // Mac adress
                if ( d.mAdress != null && d.mAdress.equalsIgnoreCase("") == false) {
                    uuid.writeByte(9);
                    uuid.writeShort(d.mAdress.length());
                    uuid.writeBytes(d.mAdress);
                }

                if ( d.mName != null && d.mName.equalsIgnoreCase("") == false) {
                    uuid.writeByte(2);
                    uuid.writeShort(d.mName.length());
                    // writeBytes keeps the low byte of each char, so a name's byte count equals
                    // its char count whatever its characters.
                    uuid.writeBytes(d.mName);
                }

                if (d.mServiceUUIDs != null) {
                    for (ParcelUuid bUuid : d.mServiceUUIDs ) {

                        ServiceUuid realuuid = new ServiceUuid(bUuid);
                        int size =  realuuid.getLength();
                        uuid.writeByte(3);
                        uuid.writeShort(size);
                        uuid.write(realuuid.getBytes());
                    }
                }

                if ( d.mTxPowerLevel != 0) {
                    uuid.writeByte(4);
                    uuid.writeShort(1);
                    // Only the low byte of the TX power is written, e.g. -12 becomes 0xF4.
                    uuid.writeByte((byte) d.mTxPowerLevel);
                }

                for (int i = 0; i < d.mManufacturerSpecificData.size(); i++ ) {
                    byte[] keyByteRef = ByteUtils.toBytes((short) d.mManufacturerSpecificData.keyAt(i));
                    byte[] contentbyRef = d.mManufacturerSpecificData.valueAt(i);
                    // The company id bytes are reversed before writing; computeLength counts them
                    // as 2 bytes.
                    ByteUtils.reverse(keyByteRef);

                    uuid.writeByte(5);
                    // The attribute length covers company id plus payload, e.g. 2 + 3 = 5.
                    uuid.writeShort(keyByteRef.length + contentbyRef.length);
                    uuid.write(keyByteRef);
                    uuid.write(contentbyRef);
                }

                if (d.mServiceData != null && d.mServiceData.keySet() != null) {
                    for (ParcelUuid bUuid : d.mServiceData.keySet() ) {
                        ServiceUuid realuuid = new ServiceUuid(bUuid);
                        int guuidSize = realuuid.getLength();
                        int dataSize = d.mServiceData.get(bUuid).length;

                        int size = guuidSize + dataSize;
                        // The code tells the reader the UUID width, e.g. a 4-byte UUID gets code
                        // 14 and a length of 4 plus the data length.
                        uuid.writeByte(serviceDataKeyForUuidLength(guuidSize));
                        uuid.writeShort(size);
                        uuid.write(realuuid.getBytes());
                        uuid.write(d.mServiceData.get(bUuid));
                    }
                }

            }
            // size() counts the bytes written through the stream and is compared with the header
            // value; a mismatch is only logged, and the packet is still returned.
            if (uuid.size() != theoricalLengh) {
                Log.alwaysWarn(this.getClass().getName(), " We only send " + uuid.size() +"/" +  theoricalLengh + " bytes, something's wrong!");
            }
            uuid.flush();
            uuid.close();
        } catch (IOException e) {
            // Any write failure discards the whole packet, and length keeps its previous value.
            return null;
        }
        // After success, length holds the serialized byte count rather than the entry count.
        this.length = theoricalLengh;
        return buffer.toByteArray();
    }

    /**
     * Returns a human readable measurements
     *
     * @return human readable measurements
     */
    public String toHumanString()
    {
        String toret ="BleMeasurement :: nbMEas "+this.getNbMeas();
        return toret;
    }


    /**
     * Return the number of measurements
     *
     * @return get the number of measurements
     */
    public int getNbMeas()
    {
        // A null list, possible after setBleData(null), counts as zero measurements.
        return (this.bleDataList==null)?0:this.bleDataList.size();
    }


    /**
     * Reset the measurements
     */
    public void reset()
    {
        this.length   = 0;
        this.timeStamp= 0;
        // A new Vector is installed, so a list obtained earlier from getBleData keeps its entries.
        this.bleDataList = new Vector();
    }

    /**
     * @return the bleDataList
     */
    public Vector<BleData> getBleData()
    {
        // Returns the live list; changes made through it affect later serialization.
        return bleDataList;
    }

    /**
     * @param bleData_ the bleData to set
     */
    public void setBleData(Vector<BleData> bleData_)
    {
        bleDataList = bleData_;
    }

    /**
     * @return the mLength
     */
    public int getmLength()
    {
        return length;
    }

    /**
     * @param mLength_ the mLength to set
     */
    public void setmLength(int mLength_)
    {
        // The short cast wraps values: 40000 is stored as -25536 and 70000 as 4464.
        length = (short)mLength_;
    }

    /**
     * @return the mTimeStamp
     */
    public long getmTimeStamp()
    {
        return timeStamp;
    }

    /**
     * @param mTimeStamp_ the mTimeStamp to set
     */
    public void setmTimeStamp(long mTimeStamp_)
    {
        timeStamp = mTimeStamp_;
    }

    /**
     * @return the length
     */
    public int getLength()
    {
        return length;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        // Writes the timestamp, the entry count, then address, babid and RSSI per entry. A reader
        // must consume them in this order, and other BleData fields are not carried.
        out.writeLong(timeStamp);
        out.writeInt(this.bleDataList.size());
        for ( Object bleDataObject : this.bleDataList )
        {
            BleData d = (BleData) bleDataObject;
            out.writeString(d.mAdress);
            out.writeInt(d.mBabid);
            out.writeInt(d.mRssi);
        }

    }
}
