/*
 * Appends entries to a growable byte buffer and counts them. Each entry is an access value, a name
 * index, a descriptor index and then its attributes. emitByName first adds both strings to the
 * shared constant pool and uses the returned indices.
 */
package app.linkage;

import java.io.IOException;
import java.io.OutputStream;

public final class InstructionWriter {
    protected ByteBuffer2 buffer = new ByteBuffer2(128);

    protected ConstantPool pool;
    private int count;

    InstructionWriter(ConstantPool pool) {
        this.pool = pool;
        this.count = 0;
    }

    int size() {
        return this.buffer.size();
    }

    void writeTo(OutputStream stream) throws IOException {
        this.buffer.writeTo(stream);
    }

    int getCount() {
        return this.count;
    }

    public void emit(int access, int nameIndex, int descriptorIndex, BinaryWritable attributes) {
        // The count goes up before any bytes are written, so getCount reflects entries, not the
        // buffer size.
        ++this.count;
        this.buffer.put(access);
        this.buffer.put(nameIndex);
        this.buffer.put(descriptorIndex);
        AttributeWriter.write(this.buffer, attributes, 0);
    }

    public void emitByName(int access, String name, String descriptor, BinaryWritable attributes) {
        this.emit(access, this.pool.addUtf8(name), this.pool.addUtf8(descriptor), attributes);
    }
}
