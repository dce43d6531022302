package advertising;

/**
 * One AD structure of a BLE advertisement: its type and data (the bytes after the type).
 */
public class AdStructure {
    private final int type;
    private final byte[] data;

    public AdStructure(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Length of the data, without the type byte.
     */
    public int getLength() {
        return data.length;
    }

    /**
     * Length of the UUIDs an AD type carries: 2 for the 16-bit lists (0x02, 0x03) and service
     * data (0x16), 4 for the 32-bit ones (0x04, 0x05, 0x20), 16 for the 128-bit ones (0x06, 0x07,
     * 0x21); 0 for other types.
     */
    public static int uuidLength(int adType) {
        switch (adType) {
            case 0x02:
            case 0x03:
            case 0x16:
                return 2;
            case 0x04:
            case 0x05:
            case 0x20:
                return 4;
            case 0x06:
            case 0x07:
            case 0x21:
                return 16;
            default:
                return 0;
        }
    }
}
