package util;

import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * A BLE service UUID in its shortest form: 16 or 32 bits when it lies on the Bluetooth base UUID
 * (0000xxxx-0000-1000-8000-00805F9B34FB), else 128 bits. Bytes are big-endian.
 */
public class ServiceUuid {
    private static final long BASE_LSB = 0x800000805F9B34FBL;
    private static final long BASE_MSB_LOW = 0x1000L;
    private final UUID uuid;

    public ServiceUuid(ParcelUuid parcelUuid) {
        this.uuid = parcelUuid.getUuid();
    }

    /**
     * 2, 4 or 16.
     */
    public int getLength() {
        boolean onBase = uuid.getLeastSignificantBits() == BASE_LSB
                && (uuid.getMostSignificantBits() & 0xFFFFFFFFL) == BASE_MSB_LOW;
        if (!onBase) {
            return 16;
        }
        long shortValue = uuid.getMostSignificantBits() >>> 32;
        return shortValue <= 0xFFFFL ? 2 : 4;
    }

    public byte[] getBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.putLong(uuid.getMostSignificantBits());
        buffer.putLong(uuid.getLeastSignificantBits());
        byte[] full = buffer.array();
        int length = getLength();
        if (length == 16) {
            return full;
        }
        byte[] shortForm = new byte[length];
        System.arraycopy(full, 4 - length, shortForm, 0, length);
        return shortForm;
    }

    /**
     * The UUID of 2, 4 or 16 big-endian bytes; the short forms are placed on the base UUID.
     */
    public static ParcelUuid toParcelUuid(byte[] bytes) {
        if (bytes.length == 16) {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            return new ParcelUuid(new UUID(buffer.getLong(), buffer.getLong()));
        }
        long value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return new ParcelUuid(new UUID((value << 32) | BASE_MSB_LOW, BASE_LSB));
    }
}
