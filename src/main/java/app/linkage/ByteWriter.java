package app.linkage;

import java.io.ByteArrayOutputStream;

/**
 * Writes StackMapTable frames one by one, each in its shortest form; toBytes gives
 * number_of_entries followed by the frames.
 */
class ByteWriter {
    private final ByteArrayOutputStream out;
    private int count;

    ByteWriter(int size) {
        out = new ByteArrayOutputStream(size);
    }

    byte[] toBytes() {
        byte[] frames = out.toByteArray();
        byte[] all = new byte[frames.length + 2];
        BytesUtil.writeShort(count, all, 0);
        System.arraycopy(frames, 0, all, 2, frames.length);
        return all;
    }

    /** A frame with the same locals and an empty stack. */
    void writeOp(int offsetDelta) {
        count++;
        if (offsetDelta < 64) {
            out.write(offsetDelta);
        } else {
            out.write(251);
            writeShort(offsetDelta);
        }
    }

    /** A frame with the same locals and one stack item. */
    void writeInstruction(int offsetDelta, int tag, int data) {
        count++;
        if (offsetDelta < 64) {
            out.write(offsetDelta + 64);
        } else {
            out.write(247);
            writeShort(offsetDelta);
        }
        writeType(tag, data);
    }

    /** A frame without the last k (1 to 3) locals and an empty stack. */
    void writeRef(int offsetDelta, int k) {
        count++;
        out.write(251 - k);
        writeShort(offsetDelta);
    }

    /** A frame with 1 to 3 more locals and an empty stack. */
    void writeTable(int offsetDelta, int[] tags, int[] data) {
        count++;
        out.write(251 + tags.length);
        writeShort(offsetDelta);
        writeTypes(tags, data);
    }

    /** A frame that lists all locals and stack items. */
    void writeLookupTable(int offsetDelta, int[] localTags, int[] localData, int[] stackTags, int[] stackData) {
        count++;
        out.write(255);
        writeShort(offsetDelta);
        writeShort(localTags.length);
        writeTypes(localTags, localData);
        writeShort(stackTags.length);
        writeTypes(stackTags, stackData);
    }

    private void writeTypes(int[] tags, int[] data) {
        for (int i = 0; i < tags.length; i++) {
            writeType(tags[i], data[i]);
        }
    }

    private void writeType(int tag, int data) {
        out.write(tag);
        if (tag == RowVisitor.OBJECT || tag == RowVisitor.UNINITIALIZED) {
            writeShort(data);
        }
    }

    private void writeShort(int value) {
        out.write(value >>> 8);
        out.write(value);
    }
}
