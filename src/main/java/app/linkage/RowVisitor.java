package app.linkage;

/**
 * Walks the frames of a StackMapTable and calls one method per frame, and onEvent for every
 * Object or Uninitialized type in it. Subclasses override what they need; the defaults do nothing.
 */
class RowVisitor {
    /** Verification type tags that carry two bytes of data: a class entry and a code offset. */
    static final int OBJECT = 7;
    static final int UNINITIALIZED = 8;

    /** The StackMapTable bytes: number_of_entries, then the frames. */
    byte[] bytes;

    public RowVisitor(ByteSink sink) {
        this(sink.getInfo());
    }

    public RowVisitor(byte[] bytes) {
        this.bytes = bytes;
    }

    public void parse() throws ParseException {
        int count = BytesUtil.readUnsignedShort(bytes, 0);
        int pos = 2;
        for (int i = 0; i < count; i++) {
            pos = frame(pos);
        }
    }

    private int frame(int pos) throws ParseException {
        int type = bytes[pos] & 0xff;
        if (type < 64) {
            visitOp(pos, type);
            return pos + 1;
        }
        if (type < 128) {
            return sameLocals(pos, type - 64, pos + 1);
        }
        if (type < 247) {
            throw new ParseException("bad frame_type " + type + " at " + pos);
        }
        int offsetDelta = BytesUtil.readUnsignedShort(bytes, pos + 1);
        if (type == 247) {
            return sameLocals(pos, offsetDelta, pos + 3);
        }
        if (type < 251) {
            visitRef(pos, offsetDelta, 251 - type);
            return pos + 3;
        }
        if (type == 251) {
            visitOp(pos, offsetDelta);
            return pos + 3;
        }
        if (type < 255) {
            int[] tags = new int[type - 251];
            int[] data = new int[tags.length];
            int end = types(pos + 3, tags, data);
            visitTable(pos, offsetDelta, tags, data);
            return end;
        }
        int[] localTags = new int[BytesUtil.readUnsignedShort(bytes, pos + 3)];
        int[] localData = new int[localTags.length];
        int next = types(pos + 5, localTags, localData);
        int[] stackTags = new int[BytesUtil.readUnsignedShort(bytes, next)];
        int[] stackData = new int[stackTags.length];
        int end = types(next + 2, stackTags, stackData);
        encodeMatrix(pos, offsetDelta, localTags, localData, stackTags, stackData);
        return end;
    }

    private int sameLocals(int pos, int offsetDelta, int typePos) throws ParseException {
        int[] tag = new int[1];
        int[] data = new int[1];
        int end = types(typePos, tag, data);
        visitInstruction(pos, offsetDelta, tag[0], data[0]);
        return end;
    }

    /** Reads tags.length verification types at pos; returns the position after them. */
    private int types(int pos, int[] tags, int[] data) throws ParseException {
        for (int i = 0; i < tags.length; i++) {
            int tag = bytes[pos] & 0xff;
            if (tag > UNINITIALIZED) {
                throw new ParseException("bad verification type " + tag + " at " + pos);
            }
            tags[i] = tag;
            if (tag == OBJECT || tag == UNINITIALIZED) {
                data[i] = BytesUtil.readUnsignedShort(bytes, pos + 1);
                onEvent(tag, data[i], pos + 1);
                pos += 3;
            } else {
                data[i] = 0;
                pos++;
            }
        }
        return pos;
    }

    /** same_frame or same_frame_extended at pos. */
    public void visitOp(int pos, int offsetDelta) {
    }

    /** same_locals_1_stack_item (or its extended form) at pos, with the stack item's type. */
    public void visitInstruction(int pos, int offsetDelta, int stackTag, int stackData) {
    }

    /** chop_frame at pos: the last k locals are gone. */
    public void visitRef(int pos, int offsetDelta, int k) {
    }

    /** append_frame at pos, with the types of the added locals. */
    public void visitTable(int pos, int offsetDelta, int[] tags, int[] data) {
    }

    /** full_frame at pos, with the types of all locals and stack items. */
    public void encodeMatrix(int pos, int offsetDelta, int[] localTags, int[] localData, int[] stackTags,
            int[] stackData) {
    }

    /** An Object (tag 7, data a class entry) or Uninitialized (tag 8, data a code offset) type whose data is at pos. */
    public void onEvent(int tag, int data, int pos) {
    }
}
