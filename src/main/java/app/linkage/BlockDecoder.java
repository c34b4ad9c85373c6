package app.linkage;

import java.util.Map;

/**
 * Copies the target info and type path of type annotations to a BufferEncoder. Neither refers to
 * the pool, so the pools and the map given go unused.
 */
class BlockDecoder extends TargetTypeReader {
    private final BufferEncoder writer;

    BlockDecoder(byte[] bytes, ConstantPool pool, ConstantPool target, Map<String, String> map, BufferEncoder writer) {
        super(bytes);
        this.writer = writer;
    }

    /** Copies the target type byte before pos and the target info at pos; returns the position after it. */
    int decode(int pos, int targetType) throws Exception {
        int end = readTargetInfo(pos, targetType);
        writer.copyBytes(bytes, pos - 1, end);
        return end;
    }

    /** Copies the type path at pos; returns the position after it. */
    int transform(int pos) throws Exception {
        int end = readTarget(pos);
        writer.copyBytes(bytes, pos, end);
        return end;
    }
}
