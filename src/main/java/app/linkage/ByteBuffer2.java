package app.linkage;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/** A growing buffer of class-file data: two-byte and four-byte values and byte arrays, big-endian. */
class ByteBuffer2 {
    private byte[] data;
    private int size;

    ByteBuffer2(int capacity) {
        data = new byte[capacity];
    }

    int size() {
        return size;
    }

    void writeTo(OutputStream stream) throws IOException {
        stream.write(data, 0, size);
    }

    private void ensure(int more) {
        if (size + more > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, size + more));
        }
    }

    /** Appends a two-byte value (u2). */
    void put(int value) {
        ensure(2);
        data[size++] = (byte) (value >>> 8);
        data[size++] = (byte) value;
    }

    /** Appends a four-byte value (u4). */
    void putInt(int value) {
        put(value >>> 16);
        put(value);
    }

    void putBytes(byte[] bytes) {
        ensure(bytes.length);
        System.arraycopy(bytes, 0, data, size, bytes.length);
        size += bytes.length;
    }
}
