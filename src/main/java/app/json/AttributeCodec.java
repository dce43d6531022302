package app.json;

import java.nio.charset.StandardCharsets;

/**
 * Converts beacon attribute values to and from the bytes a beacon stores: numbers big-endian,
 * text as UTF-8.
 */
public class AttributeCodec {

    /** A 16-bit value, high byte first. */
    public static byte[] encodeInt(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] encodeString(String value) {
        return value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
    }

    public static int toUint16(byte[] value) {
        return ((value[0] & 0xFF) << 8) | (value[1] & 0xFF);
    }

    public static long toUint32(byte[] value) {
        return ((long) (value[0] & 0xFF) << 24) | ((value[1] & 0xFF) << 16) | ((value[2] & 0xFF) << 8) | (value[3] & 0xFF);
    }

    public static String toText(byte[] value) {
        return new String(value, StandardCharsets.UTF_8).trim();
    }
}
