package com.telmeno.naosdk.fota;

import java.nio.charset.StandardCharsets;

/**
 * Value encoding of beacon attributes.
 */
public abstract class IMelteRaService {

    /**
     * The value text as the attribute's bytes: integers big-endian on 1 (INT8, UINT8), 2, 3 or 4
     * bytes; STRING128 as its UTF-8 bytes, at most 128.
     */
    public static byte[] getValueAsByteArray(AttributeType type, String value) {
        if (type == AttributeType.STRING128) {
            byte[] text = value.getBytes(StandardCharsets.UTF_8);
            return text.length > 128 ? java.util.Arrays.copyOf(text, 128) : text;
        }
        int size;
        switch (type) {
            case UINT16:
                size = 2;
                break;
            case UINT24:
                size = 3;
                break;
            case UINT32:
                size = 4;
                break;
            default:
                size = 1;
        }
        long number = Long.parseLong(value.trim());
        byte[] bytes = new byte[size];
        for (int i = size - 1; i >= 0; i--) {
            bytes[i] = (byte) number;
            number >>= 8;
        }
        return bytes;
    }
}
