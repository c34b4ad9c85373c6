package app.linkage;

class InsertingLayout extends ByteCodec {
    private int insertAt;
    private int fillKey;
    private int fillValue;

    public InsertingLayout(byte[] bytes, int insertAt, int fillKey, int fillValue) {
        super(bytes);
        this.insertAt = insertAt;
        this.fillKey = fillKey;
        this.fillValue = fillValue;
    }

    @Override // app.linkage.ByteCodec
    public void encodeMatrix(int depth, int arrayRef, int[] blockA, int[] blockB, int[] indexArray, int[] dimensions) {
        int length = blockA.length;
        if (length < this.insertAt) {
            super.encodeMatrix(depth, arrayRef, blockA, blockB, indexArray, dimensions);
            return;
        }
        // Keys 3 and 4 take two slots, any other key one
        int i;
        if (this.fillKey != 4) {
            if (this.fillKey != 3) {
                i = 1;
            } else {
                i = 2;
            }
        } else {
            i = 2;
        }
        int[] newBlockA = new int[length + i];
        int[] newBlockB = new int[length + i];
        int i4 = 0;
        int i5 = 0;
        while (true) {
            if (i5 >= length) {
                break;
            }
            if (i4 == this.insertAt) {
                i4 += i;
            }
            newBlockA[i4] = blockA[i5];
            newBlockB[i4] = blockB[i5];
            i4++;
            i5++;
        }
        newBlockA[this.insertAt] = this.fillKey;
        newBlockB[this.insertAt] = this.fillValue;
        if (i > 1) {
            newBlockA[this.insertAt + 1] = 0;
            newBlockB[this.insertAt + 1] = 0;
        }
        super.encodeMatrix(depth, arrayRef, newBlockA, newBlockB, indexArray, dimensions);
    }
}
