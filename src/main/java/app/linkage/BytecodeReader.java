package app.linkage;

/**
 * Walks annotation bytes (the element_value, annotation and parameter-annotation structures of
 * the annotation attributes) and calls one method per part. Subclasses override the parts they
 * copy or rewrite; each default walks on.
 */
class BytecodeReader {
    byte[] code;

    BytecodeReader(byte[] code) {
        this.code = code;
    }

    int u2(int pos) {
        return BytesUtil.readUnsignedShort(code, pos);
    }

    /** Walks parameter annotations from the start: num_parameters, then each parameter's annotations. */
    final void encode() throws Exception {
        applyN(code[0] & 0xff, 1);
    }

    /** count parameters at pos, each a num_annotations and that many annotations. */
    void applyN(int count, int pos) throws Exception {
        for (int i = 0; i < count; i++) {
            pos = readN(pos + 2, u2(pos));
        }
    }

    /** count annotations at pos; returns the position after them. */
    int readN(int pos, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            pos = readSwitch(pos);
        }
        return pos;
    }

    /** The annotation at pos: type_index, num_element_value_pairs, the pairs. */
    int readSwitch(int pos) throws Exception {
        return advanceBy(pos + 4, u2(pos), u2(pos + 2));
    }

    /** The pairs of an annotation of type typeIndex, starting at pos. */
    int advanceBy(int pos, int typeIndex, int numPairs) throws Exception {
        for (int i = 0; i < numPairs; i++) {
            pos = stepOne(pos + 2, u2(pos));
        }
        return pos;
    }

    /** The value of the pair named nameIndex, at pos. */
    int stepOne(int pos, int nameIndex) throws Exception {
        return copyValue(pos);
    }

    /** The element_value at pos; returns the position after it. */
    int copyValue(int pos) throws Exception {
        int tag = code[pos] & 0xff;
        switch (tag) {
            case 'e':
                visitInvoke(pos, u2(pos + 1), u2(pos + 3));
                return pos + 5;
            case 'c':
                visitSingle(pos, u2(pos + 1));
                return pos + 3;
            case '@':
                return readNext(pos + 1);
            case '[':
                return stepN(pos + 3, u2(pos + 1));
            default:
                visitOp(tag, u2(pos + 1));
                return pos + 3;
        }
    }

    /** A constant value: tag B C D F I J S Z or s, and its pool index. */
    void visitOp(int tag, int index) throws Exception {
    }

    /** An enum value at pos: the type's descriptor index and the constant's name index. */
    void visitInvoke(int pos, int typeNameIndex, int constNameIndex) throws Exception {
    }

    /** A class value at pos: the index of its return descriptor. */
    void visitSingle(int pos, int index) throws Exception {
    }

    /** An annotation value whose annotation starts at pos. */
    int readNext(int pos) throws Exception {
        return readSwitch(pos);
    }

    /** An array value of num values starting at pos. */
    int stepN(int pos, int num) throws Exception {
        for (int i = 0; i < num; i++) {
            pos = copyValue(pos);
        }
        return pos;
    }
}
