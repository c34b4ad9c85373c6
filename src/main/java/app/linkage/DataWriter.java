package app.linkage;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes annotation bytes (parameter annotations, annotations, element values) to a stream;
 * indices refer to its pool, and values given as such are added to it.
 */
public class DataWriter {
    protected DataOutputStream out;
    ConstantPool pool;

    public DataWriter(OutputStream os, ConstantPool pool) {
        this.out = new DataOutputStream(os);
        this.pool = pool;
    }

    public void flush() throws IOException {
        out.flush();
    }

    /** num_parameters of parameter annotations. */
    void writeCount(int numParameters) throws IOException {
        out.writeByte(numParameters);
    }

    /** num_annotations. */
    void writeLength(int numAnnotations) throws IOException {
        out.writeShort(numAnnotations);
    }

    /** The head of an annotation: its type's descriptor index and number of pairs. */
    void writeKey(int typeIndex, int numPairs) throws IOException {
        out.writeShort(typeIndex);
        out.writeShort(numPairs);
    }

    /** The name index of a pair; its value follows. */
    void writeValue(int nameIndex) throws IOException {
        out.writeShort(nameIndex);
    }

    /** A constant value: tag B C D F I J S Z or s, and its pool index. */
    void writeOp(int tag, int index) throws IOException {
        out.writeByte(tag);
        out.writeShort(index);
    }

    void writeFloat(float value) throws IOException {
        writeOp('F', pool.addFloat(value));
    }

    void writeByte(byte value) throws IOException {
        writeOp('B', pool.addInteger(value));
    }

    /** An enum value: the type's descriptor index and the constant's name index. */
    void writePair(int typeNameIndex, int constNameIndex) throws IOException {
        out.writeByte('e');
        out.writeShort(typeNameIndex);
        out.writeShort(constNameIndex);
    }

    /** A class value: the index of its return descriptor. */
    void writeIndex(int index) throws IOException {
        out.writeByte('c');
        out.writeShort(index);
    }

    /** The tag of an annotation value; the annotation follows. */
    void writeEnd() throws IOException {
        out.writeByte('@');
    }

    /** The head of an array value of num values; the values follow. */
    void writeFlag(int num) throws IOException {
        out.writeByte('[');
        out.writeShort(num);
    }
}
