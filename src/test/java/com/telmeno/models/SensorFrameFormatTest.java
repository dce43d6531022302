/*
 * Serializes BLE, OS location and Wi-Fi measurements with their toByteArray methods and reads the
 * bytes back through a big-endian DataInputStream. Each field is checked in order, and the test
 * confirms that nothing follows the last one. The BLE frames reuse the advertisement from
 * AdvertisementParsingTest, so attribute values can be compared with its bytes.
 */
package com.telmeno.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.location.Location;
import android.net.wifi.ScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The frames the sensors send to the positioning core (big-endian, strings one byte per char). */
@RunWith(RobolectricTestRunner.class)
public class SensorFrameFormatTest {

    /** Reads one BLE frame entry back: attribute codes and values, in order. */
    private static List<Object[]> readBleEntry(byte[] frame) throws IOException {
        // Reads the total length as a short, then a short of 1, the long timestamp and an
        // attribute count byte. Each attribute follows as a code byte, a two-byte length and its
        // value.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
        assertEquals(frame.length, in.readShort());
        assertEquals(1, in.readShort());
        assertEquals(1000L, in.readLong());
        int count = in.readUnsignedByte();
        List<Object[]> attributes = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int code = in.readUnsignedByte();
            byte[] value = new byte[in.readUnsignedShort()];
            in.readFully(value);
            attributes.add(new Object[]{code, value});
        }
        // No bytes left over shows that the count byte and every declared length agree with the
        // frame's size.
        assertEquals("bytes after the last attribute", 0, in.available());
        return attributes;
    }

    @Test
    public void bleFrameCarriesEachAdvertisedFieldAsAnAttribute() throws IOException {
        BleMeasurement measurement = new BleMeasurement();
        measurement.addBleData(new BleData(1000L, "AA:BB:CC:DD:EE:FF", AdvertisementParsingTest.ADVERTISEMENT, -67));

        List<Object[]> attributes = readBleEntry(measurement.toByteArray());

        assertEquals(1, attributes.get(0)[0]);
        // Code 1 carries the RSSI of -67 as the positive value 67, in two bytes.
        assertArrayEquals(AdvertisementParsingTest.bytes(0, 67), (byte[]) attributes.get(0)[1]);
        assertEquals(9, attributes.get(1)[0]);
        assertEquals("AA:BB:CC:DD:EE:FF", new String((byte[]) attributes.get(1)[1]));
        assertEquals(2, attributes.get(2)[0]);
        assertEquals(3, attributes.get(3)[0]);
        // The service UUID is written big-endian, FE AA, the reverse of its order in the
        // advertisement.
        assertArrayEquals(AdvertisementParsingTest.bytes(0xFE, 0xAA), (byte[]) attributes.get(3)[1]);
        assertEquals(4, attributes.get(4)[0]);
        assertArrayEquals(AdvertisementParsingTest.bytes(0xF4), (byte[]) attributes.get(4)[1]);
        int manufacturer = 0;
        for (Object[] attribute : attributes) {
            if ((int) attribute[0] == 5) {
                byte[] value = (byte[]) attribute[1];
                // Manufacturer values start with the company ID in the advertisement's
                // little-endian order, and the two entries must come in advertised order: 0x004C,
                // then 0x0087.
                int companyId = (value[0] & 0xFF) | ((value[1] & 0xFF) << 8);
                assertEquals(manufacturer++ == 0 ? 0x004C : 0x0087, companyId);
            } else if ((int) attribute[0] == 6) {
                assertArrayEquals(AdvertisementParsingTest.bytes(0xFE, 0xAA, 0x10, 0x20), (byte[]) attribute[1]);
            }
        }
        assertEquals(2, manufacturer);
    }

    @Test
    public void bleFrameWithoutAddressStaysConsistent() throws IOException {
        // A BleData made with the no-argument constructor has no address and no advertisement, so
        // only the RSSI attribute is written; the header's length and count must still match it.
        BleData data = new BleData();
        data.mTimestamp = 1000L;
        data.mRssi = -80;
        BleMeasurement measurement = new BleMeasurement();
        measurement.addBleData(data);

        List<Object[]> attributes = readBleEntry(measurement.toByteArray());

        assertEquals(1, attributes.size());
        assertEquals(1, attributes.get(0)[0]);
    }

    @Test
    public void osLocationFrameScalesTheFixAndMarksMissingSpeedAndBearing() throws IOException {
        Location location = new Location("gps");
        location.setLatitude(48.8566);
        location.setLongitude(-2.3522);
        location.setAltitude(35.2);
        location.setAccuracy(5);
        OSLocMeasurement measurement = new OSLocMeasurement();
        measurement.setLocation(1234L, location);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(measurement.toByteArray()));
        assertEquals(1234L, in.readLong());
        // Gives the provider name's length, then its chars at one byte each: 'g' is read and the
        // other two are skipped.
        assertEquals(3, in.readShort());
        assertEquals('g', in.readByte());
        in.skipBytes(2);
        // Coordinates are degrees times 1,000,000 (48.8566 gives 48856600) and altitude is meters
        // times 1000 (35.2 gives 35200), each written as an int.
        assertEquals(48856600, in.readInt());
        assertEquals(-2352200, in.readInt());
        assertEquals(35200, in.readInt());
        assertEquals(20, in.readShort());
        assertEquals(0, in.readShort());
        // The Location had no speed or bearing set, so each comes out as the unsigned marker
        // 0xFFFF.
        assertEquals(0xFFFF, in.readUnsignedShort());
        assertEquals(0xFFFF, in.readUnsignedShort());
        assertEquals(0, in.available());
    }

    @Test
    public void wifiFrameListsEachAccessPointWithItsChannel() throws IOException {
        ScanResult result = ShadowScanResult.newInstance("lab", "aa:bb:cc:dd:ee:ff", "[WPA2-PSK-CCMP][ESS]", -60, 5745);
        WifiScanResultSet scan = new WifiScanResultSet();
        scan.setScanResults(Collections.singletonList(result), 10L, 20L);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(scan.toByteArray()));
        // The frame opens with the second timestamp passed to setScanResults, 20, followed by the
        // access point count.
        assertEquals(20L, in.readLong());
        assertEquals(1, in.readInt());
        byte[] bssid = new byte[12];
        in.readFully(bssid);
        // The BSSID is written as its twelve hex digits without colons, then comes the SSID's
        // length and its three bytes.
        assertEquals("aabbccddeeff", new String(bssid));
        assertEquals(3, in.readShort());
        in.skipBytes(3);
        // 5745 MHz is 5 GHz channel 149, that is (5745 - 5000) / 5, and the level of -60 dBm
        // follows as 60.
        assertEquals(149, in.readUnsignedByte());
        assertEquals(60, in.readShort());
        assertEquals(1, in.readByte());
        assertEquals(0, in.available());
    }
}
