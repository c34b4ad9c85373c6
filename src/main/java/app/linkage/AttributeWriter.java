package app.linkage;

/** Writes attribute tables into a ByteBuffer2. */
final class AttributeWriter {
    private AttributeWriter() {
    }

    /**
     * Writes attributes_count and the attributes of the list (null for none); the count also
     * holds extraCount attributes that the caller writes after these.
     */
    static void write(ByteBuffer2 buffer, BinaryWritable attributes, int extraCount) {
        int count = extraCount;
        for (BinaryWritable a = attributes; a != null; a = a.next) {
            count++;
        }
        buffer.put(count);
        for (BinaryWritable a = attributes; a != null; a = a.next) {
            buffer.put(a.nameIndex);
            buffer.putInt(a.info.length);
            buffer.putBytes(a.info);
        }
    }
}
