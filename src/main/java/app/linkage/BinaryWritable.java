package app.linkage;

/** A list of attributes ready to be written: each one's name index and bytes, linked by next. */
public class BinaryWritable {
    final int nameIndex;
    final byte[] info;
    final BinaryWritable next;

    public BinaryWritable(int nameIndex, byte[] info, BinaryWritable next) {
        this.nameIndex = nameIndex;
        this.info = info;
        this.next = next;
    }
}
