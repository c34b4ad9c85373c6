package app.linkage;

class TargetTypeReader {
    byte[] bytes;

    TargetTypeReader(byte[] targetTypeBytes) {
        this.bytes = targetTypeBytes;
    }

    /**
     * Called for target type 23 with the unsigned short at the offset.
     */
    void visitBound(int offset, int value) throws Exception {
    }

    /**
     * Called for each entry read by {@link #readLocalVars}.
     */
    void visitLocation(int offset, int type, int startPc, int length, int index) throws Exception {
    }

    /**
     * Called for target type 22 with the byte at the offset.
     */
    void visitFormal(int offset, int value) throws Exception {
    }

    /**
     * Reads count entries of three unsigned shorts each and visits every entry.
     *
     * @return offset after the entries
     */
    int readLocalVars(int offset, int type, int count) throws Exception {

        int i;
        for (i = 0; i < count; ++i) {
            final int startPc = BytesUtil.readUnsignedShort(this.bytes, offset);
            final int length = BytesUtil.readUnsignedShort(this.bytes, offset + 2);
            final int index = BytesUtil.readUnsignedShort(this.bytes, offset + 4);

            this.visitLocation(offset, type, startPc, length, index);

            //Incremented read offset
            offset += 6;
        }
        return offset;
    }

    /**
     * Called for target types 71 to 75 with the unsigned short and the following byte.
     */
    void visitInstance(int offset, int type, int value, int index) throws Exception {
    }

    /**
     * Called for target type 66 with the unsigned short at the offset.
     */
    void visitCatch(int offset, int value) throws Exception {
    }

    /**
     * Called for each byte pair read by {@link #readPairs}.
     */
    void visitPair(int offset, int first, int second) throws Exception {
    }

    /**
     * Called for target types 17 and 18 with the two bytes at the offset.
     */
    void visitRange(int offset, int type, int first, int second) throws Exception {
    }

    /**
     * Called for target types 67 to 70 with the unsigned short at the offset.
     */
    void visitTypeParam(int offset, int type, int value) throws Exception {
    }

    /**
     * Called for target types 0 and 1 with the byte at the offset.
     */
    void visitLocalOffset(int offset, int type, int value) throws Exception {
    }

    /**
     * Called for target types 19 to 21, which carry no data.
     */
    void visitEmptyTarget(int offset, int type) throws Exception {
    }

    /**
     * Reads byte pairs and visits each of them.
     *
     * @param mutableOffset the offset to read the pairs at
     * @param length        the number of pairs
     *
     * @return offset after the pairs
     */
    int readPairs(int mutableOffset, int length) throws Exception {
        for (int i = 0; i < length; i++) {
            //Get first and second
            final int first = bytes[mutableOffset] & 0xff;
            final int second = bytes[mutableOffset + 1] & 0xff;

            visitPair(mutableOffset, first, second);

            //Incremented read offset
            mutableOffset += 2;
        }
        return mutableOffset;
    }

    /**
     * Reads a length byte followed by that many byte pairs.
     *
     * @param mutableOffset the byte to start at
     *
     * @return offset after the pairs
     */
    final int readTarget(int mutableOffset) throws Exception {
        final int length = bytes[mutableOffset++] & 0xff;

        return readPairs(mutableOffset, length);
    }

    /**
     * Called for target type 16 with the unsigned short at the offset.
     */
    void visitOffset(int mutableOffset, int value) throws Exception {
    }

    /**
     * Reads the data for the given target type at the offset and visits it.
     *
     * @return offset after the data
     */
    final int readTargetInfo(int mutableOffset, int mutableType) throws Exception {
        switch (mutableType) {
            case 16:
                //read value from current offset
                final int value = BytesUtil.readUnsignedShort(this.bytes, mutableOffset);

                //visit
                this.visitOffset(mutableOffset, value);

                //incremented read offset
                return mutableOffset + 2;
            case 23:
                visitBound(mutableOffset, BytesUtil.readUnsignedShort(this.bytes, mutableOffset));
                return mutableOffset + 2;
            case 64:
            case 65:
                return readLocalVars(mutableOffset + 2, mutableType, BytesUtil.readUnsignedShort(this.bytes, mutableOffset));
            case 67:
            case 68:
            case 69:
            case 70:
                visitTypeParam(mutableOffset, mutableType, BytesUtil.readUnsignedShort(this.bytes, mutableOffset));

                //Incremented read offset
                return mutableOffset + 2;
            case 22:
                visitFormal(mutableOffset, bytes[mutableOffset] & 0xff);
                return mutableOffset + 1;
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
                this.visitInstance(mutableOffset, mutableType, BytesUtil.readUnsignedShort(this.bytes, mutableOffset), bytes[mutableOffset + 2] & 0xff);

                //Incremented read offset
                return mutableOffset + 3;
            case 66:
                visitCatch(mutableOffset, BytesUtil.readUnsignedShort(this.bytes, mutableOffset));
                return mutableOffset + 2;
            case 17:
            case 18:
                //offset, first, second
                visitRange(mutableOffset, mutableType, this.bytes[mutableOffset] & 0xff, this.bytes[mutableOffset + 1] & 0xff);
                return mutableOffset + 2;
            case 19:
            case 20:
            case 21:
                visitEmptyTarget(mutableOffset, mutableType);
                return mutableOffset;
            case 0:
            case 1:
                visitLocalOffset(mutableOffset, mutableType, bytes[mutableOffset] & 0xff);
                return mutableOffset + 1;
            default:
                throw new RuntimeException("invalid target type: " + mutableType);
        }
    }

}
