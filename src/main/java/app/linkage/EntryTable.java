/*
 * Keeps the exception-handler rows of a method's Code attribute as mutable Rect2 records, read
 * from and written to class-file streams in one layout: an unsigned 16-bit count, then start pc,
 * end pc, handler pc and catch-type index per row. Callers edit rows by position, shift the three
 * pc values around a threshold, splice in another table's rows at a pc offset, or rebuild the
 * table against another ConstantPool. addEntry and insertEntry silently skip rows whose start is
 * not below their end.
 */
package app.linkage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Exception handler table of a method's Code attribute.
 * Each handler has a start pc, an end pc, a handler pc and the constant pool index of the caught type.
 */
public class EntryTable implements Cloneable {
    private ConstantPool pool;
    private List<Rect2> entries;

    public EntryTable(ConstantPool pool) {
        this.pool = pool;
        this.entries = new ArrayList<Rect2>();
    }

    /**
     * Fields are read in the same order write emits them, so a table read and written back
     * unchanged gives the same bytes.
     */
    EntryTable(ConstantPool pool, DataInputStream input) throws IOException {
        this.pool = pool;
        int entryCount = input.readUnsignedShort();
        List<Rect2> newEntries = new ArrayList<Rect2>(entryCount);
        for (int state = 0; state < entryCount; ++state) {
            int startPc = input.readUnsignedShort();
            int endPc = input.readUnsignedShort();
            int handlerPc = input.readUnsignedShort();
            int catchCPindex = input.readUnsignedShort();
            Rect2 entry = new Rect2(startPc, endPc, handlerPc, catchCPindex);
            newEntries.add(entry);
        }
        this.entries = newEntries;
    }
    @Override
    public Object clone() throws CloneNotSupportedException {
        // The clone gets its own list, so adding or removing rows leaves the original alone, but
        // the Rect2 objects are shared, so the setters and shiftIndices on either table change
        // both.
        EntryTable cloned = (EntryTable)super.clone();
        cloned.entries = new ArrayList<Rect2>(this.entries);
        return cloned;
    }

    public void setStart(int index, int pc) { this.entries.get(index).startPc = (pc); }

    public int getStart(int index) { return this.entries.get(index).startPc; }

    /**
     * Returns the handler pc of the row, not a pool index.
     */
    public int getValue(int index) { return this.entries.get(index).handlerPc; }

    public void setValue(int index, int cpi) { this.entries.get(index).handlerPc = (cpi); }
    public void removeEntry(int index) { this.entries.remove(index); }

    public void setEnd(int index, int pc) { this.entries.get(index).endPc = (pc); }

    public void setIndex(int index, int cpi) { this.entries.get(index).catchType = (cpi); }
    public int getIndex(int index) { return this.entries.get(index).catchType; }


    void write(DataOutputStream output) throws IOException {
        // writeShort keeps only the low 16 bits, so more than 65535 rows would give a count that
        // does not match the rows that follow.
        output.writeShort(this.dump());

        for (int n = 0; n < dump(); n++) {
            Rect2 entry = entries.get(n);
            output.writeShort(entry.startPc);
            output.writeShort(entry.endPc);
            output.writeShort(entry.handlerPc);
            output.writeShort(entry.catchType);
        }
    }

    /**
     * Pcs are kept, while each catch-type index is passed through oldPool.copyEntry with the map
     * and the returned index is stored; rows with start not below end are dropped by addEntry, so
     * the result can be shorter.
     */
    public EntryTable remapTo(ConstantPool pool2, Map<String, String> hashtable) {
        EntryTable old = this;
        ConstantPool oldPool = old.pool;


        EntryTable remapped = new EntryTable(pool2);
        int n = 0;
        while (n < old.dump()) {
            Rect2 oldEntry = old.entries.get(n++);
            int remappedCpi = oldPool
                    .copyEntry(oldEntry.catchType, pool2, hashtable);
            remapped.addEntry(oldEntry.startPc, oldEntry.endPc, oldEntry.handlerPc, remappedCpi);
        }
        return remapped;
    }

    /**
     * Example with threshold 10 and shift 3: pc 11 becomes 14, and pc 10 stays 10 unless
     * inclusive, when it becomes 13; catch types are never shifted.
     */
    void shiftIndices(int threshold, int shift, boolean inclusive) {
        int n = 0;
        while (n < entries.size()) {
            Rect2 entry = entries.get(n++);
            entry.startPc = shift(entry.startPc, threshold, shift, inclusive);
            entry.endPc = shift(entry.endPc, threshold, shift, inclusive);
            entry.handlerPc = shift(entry.handlerPc, threshold, shift, inclusive);
        }
    }

    private static int shift(int i, int threshold, int shift, boolean inclusive) {
        if (i > threshold || inclusive && i == threshold) {
            i += shift;
        }
        return i;
    }
    public int dump() { return this.entries.size(); }

    /**
     * Walking the source backwards and inserting each row at the same index leaves them in source
     * order: C is inserted, then B before it, then A. Offset is added to all three pcs, not to the
     * catch type.
     */
    public void copyFrom(int insertIndex, EntryTable source, int offset) {
        int n = source.dump();
        while (--n >= 0) {
            Rect2 sourceEntry = source.entries.get(n);
            this.insertEntry(insertIndex, sourceEntry.startPc + offset, sourceEntry.endPc + offset, sourceEntry.handlerPc + offset, sourceEntry.catchType);
        }
    }

    public void insertEntry(int index, int startPc, int endPc, int handlerPc, int cpi) {
        if (startPc < endPc) {
            this.entries.add(index, new Rect2(startPc, endPc, handlerPc, cpi));
        }
    }

    public void addEntry(int startPc, int endPc, int handlerPc, int cpi) {
        if (startPc < endPc) {
            this.entries.add(new Rect2(startPc, endPc, handlerPc, cpi));
        }
    }

    public int getEnd(int index) {
        return this.entries.get(index).endPc;
    }

}
