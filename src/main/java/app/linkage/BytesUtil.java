package app.linkage;

/**
 * Big-endian reads and writes of two-byte values in a byte array, as class files store them.
 */
class BytesUtil {
    private BytesUtil() {
    }

    static int readUnsignedShort(byte[] bytes, int pos) {
        return ((bytes[pos] & 0xff) << 8) | (bytes[pos + 1] & 0xff);
    }

    static void writeShort(int value, byte[] bytes, int pos) {
        bytes[pos] = (byte) (value >>> 8);
        bytes[pos + 1] = (byte) value;
    }
}
