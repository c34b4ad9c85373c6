/*
 * Models the values an annotation element can hold, each tied to a tag character and to the
 * constant pool its indices point into. Each value can print itself, dispatch to the matching
 * ValueVisitor method, and write itself to a DataWriter by copying the pool entries it refers to
 * into the writer's own pool. javaType and unwrap turn a value into the type and object Java
 * reflection expects. Arrays and nested annotations call these on their elements, so an array of
 * annotations becomes an array of proxies.
 */
package app.linkage;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * An annotation element value (JVM spec 4.7.16.1): its tag, read from and added to a pool.
 * FloatTag and ByteTag are the float and byte values; the other kinds are nested here.
 */
public abstract class ElementValue {
    /**
     * Constant switches on this tag to choose which pool accessor reads its entry and which
     * reflection type it has.
     */
    final char tag;
    /**
     * The pool this value's indices refer to. write copies entries from it into the writer's pool,
     * so the two pools may differ and indices are never written as they stand.
     */
    ConstantPool pool;

    ElementValue(char tag, ConstantPool pool) {
        this.tag = tag;
        this.pool = pool;
    }

    /** Writes the value; what it refers to is added to the writer's pool. */
    public abstract void write(DataWriter dw) throws IOException;

    public abstract void visit(ValueVisitor visitor);

    /** The Java type of the value, loaded through cl. */
    abstract Class<?> javaType(ClassLoader cl) throws ClassNotFoundException;

    /** The value as Java sees it, for the annotation member method. */
    abstract Object unwrap(ClassLoader cl, ClassPool pool, Method method) throws ClassNotFoundException;

    /** The class a field descriptor names: a primitive, an array or a class loaded through cl. */
    static Class<?> classFor(String descriptor, ClassLoader cl) throws ClassNotFoundException {
        // Dispatches on the first descriptor character: single letters are primitives or void, '['
        // is an array, and anything else is read as an L form class descriptor.
        switch (descriptor.charAt(0)) {
            case 'Z': return boolean.class;
            case 'B': return byte.class;
            case 'C': return char.class;
            case 'S': return short.class;
            case 'I': return int.class;
            case 'J': return long.class;
            case 'F': return float.class;
            case 'D': return double.class;
            case 'V': return void.class;
            // Class.forName takes array names in descriptor form with dots, so
            // "[Ljava/lang/String;" is passed as "[Ljava.lang.String;"; false leaves the class
            // uninitialized.
            case '[': return Class.forName(descriptor.replace('/', '.'), false, cl);
            default: return Class.forName(javaName(descriptor), false, cl);
        }
    }

    /** "Ljava/lang/String;" gives "java.lang.String". */
    static String javaName(String classDescriptor) {
        // Expects the L form: it drops the first and last characters and turns slashes into dots.
        return classDescriptor.substring(1, classDescriptor.length() - 1).replace('/', '.');
    }

    /** A constant value: tag Z C S I J D or s and the index of its pool entry. */
    public static class Constant extends ElementValue {
        final int index;

        Constant(char tag, int index, ConstantPool pool) {
            super(tag, pool);
            this.index = index;
        }

        @Override
        public String toString() {
            // Z and C are held as integer entries, so the int becomes a boolean (nonzero is true)
            // or a quoted char; every tag not listed prints as the plain int.
            switch (tag) {
                case 'Z': return Boolean.toString(pool.getInteger(index) != 0);
                case 'C': return "'" + (char) pool.getInteger(index) + "'";
                case 'J': return Long.toString(pool.getLong(index));
                case 'D': return Double.toString(pool.getDouble(index));
                case 's': return "\"" + pool.getUtf8(index) + "\"";
                default: return Integer.toString(pool.getInteger(index));
            }
        }

        @Override
        public void write(DataWriter dw) throws IOException {
            // The entry is read from this value's pool and added to the writer's pool, so the
            // written index is valid there. J, D and s have their own entry kinds; every other tag
            // shares the integer kind.
            int copied;
            switch (tag) {
                case 'J': copied = dw.pool.addLong(pool.getLong(index)); break;
                case 'D': copied = dw.pool.addDouble(pool.getDouble(index)); break;
                case 's': copied = dw.pool.addUtf8(pool.getUtf8(index)); break;
                default: copied = dw.pool.addInteger(pool.getInteger(index));
            }
            dw.writeOp(tag, copied);
        }

        @Override
        public void visit(ValueVisitor visitor) {
            visitor.visitConstant(this);
        }

        @Override
        Class<?> javaType(ClassLoader cl) {
            // 's' and any tag not listed map to String.
            switch (tag) {
                case 'Z': return boolean.class;
                case 'C': return char.class;
                case 'S': return short.class;
                case 'I': return int.class;
                case 'J': return long.class;
                case 'D': return double.class;
                default: return String.class;
            }
        }

        @Override
        Object unwrap(ClassLoader cl, ClassPool classPool, Method method) {
            // Autoboxing gives Boolean, Character, Short, Integer, Long or Double; for example tag
            // 'C' with pool integer 65 gives the Character 'A'.
            switch (tag) {
                case 'Z': return pool.getInteger(index) != 0;
                case 'C': return (char) pool.getInteger(index);
                case 'S': return (short) pool.getInteger(index);
                case 'I': return pool.getInteger(index);
                case 'J': return pool.getLong(index);
                case 'D': return pool.getDouble(index);
                default: return pool.getUtf8(index);
            }
        }
    }

    /** An enum constant: the enum type's descriptor index and the constant's name index. */
    public static class EnumValue extends ElementValue {
        final int typeIndex;
        final int nameIndex;

        EnumValue(int typeIndex, int nameIndex, ConstantPool pool) {
            super('e', pool);
            this.typeIndex = typeIndex;
            this.nameIndex = nameIndex;
        }

        @Override
        public String toString() {
            // The type entry holds a descriptor, so "Lapp/Color;" with name "RED" prints
            // app.Color.RED.
            return javaName(pool.getUtf8(typeIndex)) + "." + pool.getUtf8(nameIndex);
        }

        @Override
        public void write(DataWriter dw) throws IOException {
            // Both strings are copied into the writer's pool and the two new indices are written
            // as a pair, type first.
            dw.writePair(dw.pool.addUtf8(pool.getUtf8(typeIndex)), dw.pool.addUtf8(pool.getUtf8(nameIndex)));
        }

        @Override
        public void visit(ValueVisitor visitor) {
            visitor.visitEnum(this);
        }

        @Override
        Class<?> javaType(ClassLoader cl) throws ClassNotFoundException {
            return classFor(pool.getUtf8(typeIndex), cl);
        }

        @Override
        @SuppressWarnings({ "unchecked", "rawtypes" })
        Object unwrap(ClassLoader cl, ClassPool classPool, Method method) throws ClassNotFoundException {
            // The raw cast lets the loaded Class pass where Enum.valueOf needs an enum class;
            // valueOf throws IllegalArgumentException when there is no constant of that name.
            return Enum.valueOf((Class) javaType(cl), pool.getUtf8(nameIndex));
        }
    }

    /** A class literal: the index of its return descriptor ("V" for void.class). */
    public static class ClassValue extends ElementValue {
        final int index;

        ClassValue(int index, ConstantPool pool) {
            super('c', pool);
            this.index = index;
        }

        @Override
        public String toString() {
            // The stored descriptor is formatted into a type name from its start, then ".class" is
            // appended.
            StringBuffer name = new StringBuffer();
            DescriptorFormatter.appendTypeName(name, 0, pool.getUtf8(index));
            return name.append(".class").toString();
        }

        @Override
        public void write(DataWriter dw) throws IOException {
            // Only the descriptor's index is written, after the string is copied into the writer's
            // pool.
            dw.writeIndex(dw.pool.addUtf8(pool.getUtf8(index)));
        }

        @Override
        public void visit(ValueVisitor visitor) {
            visitor.visitClass(this);
        }

        @Override
        Class<?> javaType(ClassLoader cl) {
            // A class literal member has type Class, whatever class it names.
            return Class.class;
        }

        @Override
        Object unwrap(ClassLoader cl, ClassPool classPool, Method method) throws ClassNotFoundException {
            // Returns the named class itself through classFor, so "V" gives void.class and "[I"
            // gives int[].class.
            return classFor(pool.getUtf8(index), cl);
        }
    }

    /** An annotation used as a value. */
    public static class Nested extends ElementValue {
        final Annotation annotation;

        Nested(Annotation annotation, ConstantPool pool) {
            super('@', pool);
            this.annotation = annotation;
        }

        @Override
        public String toString() {
            return annotation.toString();
        }

        @Override
        public void write(DataWriter dw) throws IOException {
            // writeEnd is called on the writer first, then the annotation writes its own content
            // to the same writer.
            dw.writeEnd();
            annotation.write(dw);
        }

        @Override
        public void visit(ValueVisitor visitor) {
            visitor.visitAnnotation(this);
        }

        @Override
        Class<?> javaType(ClassLoader cl) throws ClassNotFoundException {
            return classFor(annotation.getTypeDescriptor(), cl);
        }

        /** A proxy of the annotation interface; members it does not set give their defaults. */
        @Override
        Object unwrap(ClassLoader cl, ClassPool classPool, Method method) throws ClassNotFoundException {
            // The annotation interface is loaded first so that the proxy implements it and can
            // answer annotationType.
            Class<?> type = javaType(cl);
            // Member values are unwrapped again on each call to the proxy, not stored.
            return Proxy.newProxyInstance(cl, new Class<?>[] { type }, (proxy, m, args) -> {
                ElementValue value = annotation.getMember(m.getName());
                if (value != null) {
                    return value.unwrap(cl, classPool, m);
                }
                // For methods the annotation does not set, the Annotation methods are answered
                // here and any other member gives its declared default, which is null when it has
                // none.
                switch (m.getName()) {
                    case "annotationType": return type;
                    case "toString": return annotation.toString();
                    case "hashCode": return System.identityHashCode(proxy);
                    // Equality is by identity, so two proxies with the same members are not equal.
                    case "equals": return proxy == args[0];
                    default: return m.getDefaultValue();
                }
            });
        }
    }

    /** An array of values, all of one kind. */
    public static class ArrayValue extends ElementValue {
        final ElementValue[] values;

        ArrayValue(ElementValue[] values, ConstantPool pool) {
            super('[', pool);
            this.values = values;
        }

        @Override
        public String toString() {
            // Prints as {a, b, c} from each element's toString; an empty array prints {}.
            StringBuilder s = new StringBuilder("{");
            for (int i = 0; i < values.length; i++) {
                s.append(i == 0 ? "" : ", ").append(values[i]);
            }
            return s.append("}").toString();
        }

        @Override
        public void write(DataWriter dw) throws IOException {
            // The element count is written first, then each element in order.
            dw.writeFlag(values.length);
            for (ElementValue value : values) {
                value.write(dw);
            }
        }

        @Override
        public void visit(ValueVisitor visitor) {
            visitor.visitArray(this);
        }

        /** Known from the elements only, so an empty array has none. */
        @Override
        Class<?> javaType(ClassLoader cl) throws ClassNotFoundException {
            // With no elements there is nothing to take a type from.
            if (values.length == 0) {
                throw new ClassNotFoundException("element type of an empty array");
            }
            // A zero-length array of the first element's type yields the array class, so int
            // elements give int[].class; later elements are not checked.
            return java.lang.reflect.Array.newInstance(values[0].javaType(cl), 0).getClass();
        }

        /** An array of method's return type, holding each value unwrapped. */
        @Override
        Object unwrap(ClassLoader cl, ClassPool classPool, Method method) throws ClassNotFoundException {
            // The component type comes from the member method's declared return type, not from the
            // elements, so this works for an empty array too; a String[] member gives a String
            // array of values.length.
            Object array = java.lang.reflect.Array.newInstance(method.getReturnType().getComponentType(), values.length);
            for (int i = 0; i < values.length; i++) {
                // Each element is unwrapped with the same method; Array.set unboxes wrappers when
                // the array is primitive.
                java.lang.reflect.Array.set(array, i, values[i].unwrap(cl, classPool, method));
            }
            return array;
        }
    }
}
