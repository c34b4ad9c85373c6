/*
 * Byte element value tagged 'B' whose number lives in a shared constant pool as an integer entry.
 * Only that entry's index is kept in slot, and every read goes back through the pool.
 */
package app.linkage;

import java.io.IOException;
import java.lang.reflect.Method;

public class ByteTag extends ElementValue {

    public ByteTag(ConstantPool pool) {
        super('B', pool);
        setValue((byte)0);
    }

    public ByteTag(byte value, ConstantPool pool) {
        super('B', pool);
        setValue(value);
    }

    @Override
    public String toString() {
        return Byte.toString(getValue());
    }

    public void setValue(byte b) {
        // The byte is widened to int for the pool, and slot is overwritten with the index the pool
        // returns.
        slot = pool.addInteger(b);
    }

    @Override
    public void write(DataWriter dw) throws IOException {
        dw.writeByte(getValue());
    }

    @Override
    public void visit(ValueVisitor visitor) {
        visitor.visitByte(this);
    }

    public byte getValue() {
        // Narrows the pooled int back to byte, so an entry holding 300 would read as 44.
        return (byte)pool.getInteger(slot);
    }

    @Override
    Class<?> javaType(ClassLoader cl) {
        return byte.class;
    }

    @Override
    Object unwrap(ClassLoader cl, ClassPool pool, Method method) {
        return getValue();
    }

    /**
     * Points at an existing pool entry by index and adds nothing to the pool.
     */
    public ByteTag(int index, ConstantPool pool) {
        super('B', pool);
        this.slot = index;
    }

    int slot;
}
