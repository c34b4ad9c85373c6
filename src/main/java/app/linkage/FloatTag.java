/*
 * Float element value tagged 'F' that keeps only the index of its number's pool entry in slot. The
 * value is fetched from the pool on every read, write or unwrap.
 */
package app.linkage;

import java.io.IOException;
import java.lang.reflect.Method;

public class FloatTag extends ElementValue {

    public FloatTag(ConstantPool pool) {
        super('F', pool);
        setValue(0.0f);
    }

    public FloatTag(float value, ConstantPool pool) {
        super('F', pool);
        setValue(value);
    }

    @Override
    public String toString() {
        return Float.toString(getValue());
    }

    public void setValue(float f) {
        // Adds the float to the pool and repoints slot at the returned index.
        slot = pool.addFloat(f);
    }

    @Override
    public void write(DataWriter dw) throws IOException {
        dw.writeFloat(getValue());
    }

    @Override
    public void visit(ValueVisitor visitor) {
        visitor.visitFloat(this);
    }

    public float getValue() {
        // The result is whatever float entry slot currently names, so it changes after setValue.
        return pool.getFloat(slot);
    }

    @Override
    Class<?> javaType(ClassLoader cl) {
        return float.class;
    }

    @Override
    Object unwrap(ClassLoader cl, ClassPool pool, Method method) {
        return getValue();
    }

    /**
     * Binds to a float entry already in the pool, with no add step.
     */
    public FloatTag(int index, ConstantPool pool) {
        super('F', pool);
        this.slot = index;
    }

    int slot;
}
