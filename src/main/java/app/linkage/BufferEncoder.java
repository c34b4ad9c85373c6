package app.linkage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Writes type annotations: annotation bytes plus the target info and type path of each, which
 * refer to no pool entry and are copied as they are.
 */
class BufferEncoder extends DataWriter {
    BufferEncoder(ByteArrayOutputStream buffer, ConstantPool pool) {
        super(buffer, pool);
    }

    /** Copies bytes[from] up to bytes[to - 1]. */
    void copyBytes(byte[] bytes, int from, int to) throws IOException {
        out.write(bytes, from, to - from);
    }
}
