/*
 * Holds one BLE advertisement sighting: timestamp, address, RSSI, raw bytes and the fields decoded
 * from them. Which decoding path runs depends on the constructor. The ScanRecord constructor
 * copies fields from Android's own parser, while the byte-array constructor walks the raw AD
 * structures itself. Both constructors install fresh empty collections first, so a parse that
 * throws partway leaves whatever was decoded so far. The copy constructor shares the other
 * instance's arrays and collections rather than duplicating them.
 */
package com.telmeno.models;

import android.bluetooth.le.ScanRecord;
import android.os.ParcelUuid;
import android.util.SparseArray;

import com.telmeno.helpers.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import advertising.AdParser;
import advertising.AdStructure;
import advertising.AdStructureList;
import advertising.ByteUtils;
import util.ServiceUuid;

public class BleData
{
    public long mTimestamp;
    public String mAdress;
    public byte[] mRawData;
    public int mRssi;
    public double mPeriod = 0;

    public String mName;
    public SparseArray<byte[]> mManufacturerSpecificData = new SparseArray<>();
    public Map<ParcelUuid, byte[]> mServiceData = new HashMap<>();
    public List<ParcelUuid> mServiceUUIDs = new ArrayList<>();
    public int mTxPowerLevel = 0;
    public boolean mIsConectable = false;
    public int mChannel = 0;


    private void parseRawBytes(byte[] pBytes)
    {
        try {
            AdStructureList s = AdParser.parse(pBytes);

            // complete local name
            AdStructure mNameStructure = AdParser.findFirst(s, 9);
            if (mNameStructure != null) {
                // The name bytes are decoded with the platform default charset.
                this.mName = new String(mNameStructure.getData());
            } else {
                // could be a shortened name
                mNameStructure = AdParser.findFirst(s, 8);
                if (mNameStructure != null) {
                    this.mName = new String(mNameStructure.getData());
                }
            }

            // tx power level
            AdStructure mTxStructure = AdParser.findFirst(s, 10);
            if (mTxStructure != null) {
                // The byte stays signed, so 0xF4 becomes -12; BleMeasurement omits a zero value.
                int txPower =  mTxStructure.getData()[0];
                this.mTxPowerLevel = txPower;
            }

            // manufacturer specific data: 2 bytes company id (little endian) followed by the content
            AdStructureList manufacturerSpecificData = new AdStructureList();
            manufacturerSpecificData.addAll(AdParser.findAll(s, 255));
            for (AdStructure structure : manufacturerSpecificData) {
                byte[] data = structure.getData().clone();
                if (data.length > 1) {
                    // The company id is little-endian: bytes 0x34 0x12 give 0x1234, and the rest
                    // of the payload is stored under that key. Structures of one byte or less are
                    // dropped.
                    int id = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
                    this.mManufacturerSpecificData.append(id, Arrays.copyOfRange(data, 2, data.length));
                }
            }

            // 16, 32 and 128 bit service UUID lists
            AdStructureList _serviceUuids = new AdStructureList();
            // AD types 2 to 7 are the incomplete and complete 16-, 32- and 128-bit UUID lists.
            // Every UUID packed in each structure is taken.
            _serviceUuids.addAll(AdParser.findAll(s, 3));
            _serviceUuids.addAll(AdParser.findAll(s, 2));
            _serviceUuids.addAll(AdParser.findAll(s, 5));
            _serviceUuids.addAll(AdParser.findAll(s, 4));
            _serviceUuids.addAll(AdParser.findAll(s, 7));
            _serviceUuids.addAll(AdParser.findAll(s, 6));
            for (AdStructure t : _serviceUuids) {
                byte[] all = t.getData();
                int len = AdStructure.uuidLength(t.getType());
                // Steps through the list in strides of the UUID width, e.g. a 6-byte 16-bit list
                // gives offsets 0, 2 and 4, and so three UUIDs.
                for (int i = 0; i == 0 || (len > 0 && i + len <= all.length); i += len) {
                    byte[] data = Arrays.copyOfRange(all, i, i + len);
                    // Advertised UUIDs are little-endian, so each slice is reversed before
                    // conversion.
                    ByteUtils.reverse(data);
                    ParcelUuid uuid = ServiceUuid.toParcelUuid(data);
                    mServiceUUIDs.add(uuid);
                }
            }

            // service data for 16, 32 and 128 bit UUIDs
            AdStructureList serviceDataList = new AdStructureList();
            serviceDataList.addAll(AdParser.findAll(s, 22));
            serviceDataList.addAll(AdParser.findAll(s, 32));
            serviceDataList.addAll(AdParser.findAll(s, 33));
            for (AdStructure t : serviceDataList) {
                // Only structures longer than their UUID width are kept.
                if (t.getLength() > AdStructure.uuidLength(t.getType())) {
                    byte[] uuidData = Arrays.copyOfRange(t.getData(), 0, AdStructure.uuidLength(t.getType()));
                    ByteUtils.reverse(uuidData);
                    ParcelUuid uuid = ServiceUuid.toParcelUuid(uuidData);
                    // The leading UUID-width bytes become the key and the rest of the data the
                    // value, e.g. 5 data bytes with a 16-bit UUID leave 3 bytes of payload.
                    this.mServiceData.put(uuid, Arrays.copyOfRange(t.getData(), AdStructure.uuidLength(t.getType()), t.getData().length));
                }
            }
        } catch (Exception e) {
            // Any failure is only logged, and fields filled before it keep their values.
            Log.alwaysWarn("parseBleDataFromArray:",e.toString());
        }
    }

    private void parseRecord(ScanRecord record)
    {
        try {
            mName = record.getDeviceName();
            int txpower = record.getTxPowerLevel();
            // ScanRecord reports a missing TX power as Integer.MIN_VALUE; it is mapped to 0, the
            // value BleMeasurement treats as absent.
            mTxPowerLevel = txpower == Integer.MIN_VALUE ? 0 : txpower;
            // These assignments replace the empty collections made by the constructor with the
            // record's own.
            mManufacturerSpecificData = record.getManufacturerSpecificData();
            mServiceData = record.getServiceData();
            mServiceUUIDs = record.getServiceUuids();
        } catch (Exception e) {
            Log.alwaysWarn("parseBleDataFromRecord:",e.toString());
        }
    }

    public BleData() {
        // Empty strings rather than null, so BleMeasurement's emptiness checks skip both fields.
        mAdress = "";
        mName = "";
    }
    public BleData(long ts, String macAdress, ScanRecord record, int rssi )
    {
        mTimestamp = ts;
        mAdress = macAdress;
        mRawData = record.getBytes();
        mRssi = rssi;
        mManufacturerSpecificData = new SparseArray<>();
        mServiceData = new HashMap<>();
        mServiceUUIDs = new ArrayList<>();

        parseRecord(record);
    }


    public BleData(long ts, String macAdress, byte [] scanRecord, int rssi )
    {
        mTimestamp = ts;
        mAdress = macAdress;
        mRawData = scanRecord;
        mRssi = rssi;
        mManufacturerSpecificData = new SparseArray<>();
        mServiceData = new HashMap<>();
        mServiceUUIDs = new ArrayList<>();

        parseRawBytes(mRawData);
    }

    public BleData( BleData other)
    {
        mTimestamp = other.mTimestamp;
        mAdress = other.mAdress;
        // Arrays and collections are shared, not copied, so changes through either instance show
        // in both; mPeriod is not copied and stays 0.
        mRawData = other.mRawData;
        mRssi = other.mRssi;
        mName = other.mName;
        mManufacturerSpecificData = other.mManufacturerSpecificData;
        mServiceData = other.mServiceData ;
        mServiceUUIDs = other.mServiceUUIDs;
        mTxPowerLevel = other.mTxPowerLevel;
        mChannel = other.mChannel;
        mIsConectable = other.mIsConectable;
        mBabid = other.mBabid;
    }
    /**
     * Defaults to 0; within this class only the copy constructor sets it.
     */
    public int mBabid = 0;
}
