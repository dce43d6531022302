package app.proto;

/**
 * An immutable run of bytes, such as a MAC address in a location record.
 */
public class ByteBlock {

    private final byte[] bytes;

    public ByteBlock(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte byteAt(int index) {
        return bytes[index];
    }
}
