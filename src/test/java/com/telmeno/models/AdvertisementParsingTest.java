/*
 * Builds a raw BLE advertisement byte by byte and checks what BleData decodes from it: the local
 * name, the TX power, manufacturer data keyed by company ID, 16-bit service UUIDs and their
 * service data. A second case cuts an AD structure short and expects decoding to keep what came
 * before it and nothing from the broken structure.
 */
package com.telmeno.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.ParcelUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** BLE advertisements (the BLE sensor's input) are split into their AD structures and decoded. */
@RunWith(RobolectricTestRunner.class)
public class AdvertisementParsingTest {

    /**
     * Each AD structure is a length byte, which counts the type byte plus the data, then the type,
     * then the data; the zero length bytes at the end carry no structure.
     */
    static final byte[] ADVERTISEMENT = bytes(
            0x02, 0x01, 0x06,                                     // flags
            0x1A, 0xFF, 0x4C, 0x00, 0x02, 0x15,                   // iBeacon: Apple id 0x004C (little-endian)
            0xE2, 0xC5, 0x6D, 0xB5, 0xDF, 0xFB, 0x48, 0xD2, 0xB0, 0x60, 0xD0, 0xF5, 0xA7, 0x10, 0x96, 0xE0,
            0x00, 0x01, 0x00, 0x02, 0xC5,
            0x04, 0xFF, 0x87, 0x00, 0x7F,                         // manufacturer 0x0087 (high bit set)
            0x05, 0x09, 'N', 'A', 'O', 'T',                       // complete local name
            0x02, 0x0A, 0xF4,                                     // TX power -12 dBm
            0x03, 0x03, 0xAA, 0xFE,                               // 16-bit service UUID 0xFEAA
            0x05, 0x16, 0xAA, 0xFE, 0x10, 0x20,                   // service data of 0xFEAA
            0x00, 0x00);                                          // padding

    /**
     * Casts each int to a byte and keeps its low eight bits, so 0xF4 becomes -12 and chars become
     * their ASCII codes.
     */
    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void decodesNameTxPowerManufacturerDataAndServices() {
        BleData data = new BleData(1000L, "AA:BB:CC:DD:EE:FF", ADVERTISEMENT, -67);

        assertEquals("NAOT", data.mName);
        assertEquals(-12, data.mTxPowerLevel);
        assertEquals(2, data.mManufacturerSpecificData.size());
        byte[] ibeacon = data.mManufacturerSpecificData.get(0x004C);
        // Length 0x1A covers the type byte and 25 data bytes; without the two-byte company ID that
        // became the key, 23 remain, from 0x02 to 0xC5.
        assertEquals(23, ibeacon.length);
        assertEquals(0x02, ibeacon[0]);
        assertEquals((byte) 0xC5, ibeacon[22]);
        assertArrayEquals(bytes(0x7F), data.mManufacturerSpecificData.get(0x0087));
        // The advertised AA FE is 0xFEAA in little-endian order, written out here in the Bluetooth
        // base UUID.
        ParcelUuid feaa = ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb");
        assertEquals(Collections.singletonList(feaa), data.mServiceUUIDs);
        assertArrayEquals(bytes(0x10, 0x20), data.mServiceData.get(feaa));
    }

    @Test
    public void stopsAtAStructureRunningPastTheEnd() {
        // The second structure declares 9 bytes, but only 4 follow it.
        byte[] truncated = bytes(0x05, 0x09, 'N', 'A', 'O', 'T', 0x09, 0xFF, 0x4C, 0x00, 0x02);
        BleData data = new BleData(1000L, "AA:BB:CC:DD:EE:FF", truncated, -67);

        assertEquals("NAOT", data.mName);
        assertNull(data.mManufacturerSpecificData.get(0x004C));
        assertEquals(0, data.mManufacturerSpecificData.size());
    }
}
