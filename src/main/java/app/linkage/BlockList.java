/*
 * Append-only list of ConstantEntry values kept in 128-slot blocks, so growth copies only the
 * outer array of block references, eight blocks at a time. An index splits into a block number
 * (high bits) and a slot (low seven bits). Reads outside 0..size-1 return null.
 */
package app.linkage;

final class BlockList {

    static final int BLOCK_SIZE = 128;
    static final int BLOCK_BITS = 7;
    static final int GROW_STEP = 8;
    private ConstantEntry[][] blocks;
    private int size;

    public BlockList() {
        blocks = new ConstantEntry[8][];
        size = 0;
    }

    public BlockList(int i) {
        // The block count is the hint's block number rounded down to a multiple of eight, plus
        // eight: a hint of 1000 gives 8 blocks, and 2000 gives 16.
        blocks = new ConstantEntry[(i >> 7 & ~7) + 8][];
        size = 0;
    }

    public int capacity() {
        return blocks.length * BLOCK_SIZE;
    }

    public ConstantEntry get(int index) {
        if (index < 0 || size <= index) {
            return null;
        } else {
            return blocks[index >> BLOCK_BITS][index & (BLOCK_SIZE - 1)];
        }
    }

    public int size() {
        return size;
    }

    public void add(ConstantEntry entry) {
        int i = size >> BLOCK_BITS;
        int j = size & (BLOCK_SIZE - 1);
        int blocksLen = blocks.length;
        if (i >= blocksLen) {
            ConstantEntry[][] newBlocks = new ConstantEntry[blocksLen + GROW_STEP][];
            System.arraycopy(blocks, 0, newBlocks, 0, blocksLen);
            blocks = newBlocks;
        }
        if (blocks[i] == null) {
            blocks[i] = new ConstantEntry[BLOCK_SIZE];
        }
        blocks[i][j] = entry;
        ++size;
    }
}
