/*
 * Wraps one host field found by reflection so bridge code can read and write it by value type. The
 * constructor opens access once, and every getter or setter goes through bound(), which throws
 * LinkFailure with the missing() text when no field was found. An IllegalAccessException is
 * rethrown as InvocationException. AbstractBridge builds these objects and uses missing() for the
 * same message when a required field is absent.
 */
package app.linkage;

import java.lang.reflect.Field;

import org.objectweb.asm.Type;

/**
 * A field of a host class bound by a bridge: reads and writes it by reflection on the object given
 * (ignored when the field is static). A binding whose field was not found fails when it is used.
 */
public class Accessor2 {

    private final Class<?> owner;
    private final String name;
    private final Class<?> type;
    private final Field field;

    Accessor2(Class<?> owner, String name, Class<?> type, Field field) {
        this.owner = owner;
        this.name = name;
        this.type = type;
        this.field = field;
        if (field != null) {
            // Done once when the binding is made, so the later reads and writes can reach
            // non-public host fields; a null field is skipped here and reported only when it is
            // used.
            field.setAccessible(true);
        }
    }

    /** The class the field was looked up in. */
    public Class<?> getOwner() {
        return owner;
    }

    public String getFieldName() {
        return name;
    }

    /** The field type's JVM descriptor ("I", "Ljava/lang/String;" ...). */
    public String getDescriptor() {
        return Type.getDescriptor(type);
    }

    /** Whether the field was not found (only an optional binding can be). */
    public boolean isFailed() {
        return field == null;
    }

    public Object getObject(Object target) {
        try {
            // For a static field Field.get ignores the target, so it may be null; a primitive
            // field's value comes back boxed.
            return bound().get(target);
        } catch (IllegalAccessException e) {
            throw new InvocationException(e);
        }
    }

    public Object[] getObjectArray(Object target) {
        // Throws ClassCastException if the field holds a non-array or a primitive array; a null
        // field value gives null.
        return (Object[]) getObject(target);
    }

    public boolean getBoolean(Object target) {
        try {
            return bound().getBoolean(target);
        } catch (IllegalAccessException e) {
            throw new InvocationException(e);
        }
    }

    /**
     * Field.getInt accepts widening, so a byte, short, char or int field works; a long or float
     * field throws IllegalArgumentException, which is not caught here.
     */
    public int getInt(Object target) {
        try {
            return bound().getInt(target);
        } catch (IllegalAccessException e) {
            throw new InvocationException(e);
        }
    }

    public float getFloat(Object target) {
        try {
            return bound().getFloat(target);
        } catch (IllegalAccessException e) {
            throw new InvocationException(e);
        }
    }

    public double getDouble(Object target) {
        try {
            return bound().getDouble(target);
        } catch (IllegalAccessException e) {
            throw new InvocationException(e);
        }
    }

    public void setObject(Object target, Object value) {
        try {
            // Field.set unboxes for a primitive field, so an int field needs an Integer value
            // here.
            bound().set(target, value);
        } catch (IllegalAccessException e) {
            throw new InvocationException(e);
        }
    }

    public void setBoolean(Object target, boolean value) {
        try {
            bound().setBoolean(target, value);
        } catch (IllegalAccessException e) {
            throw new InvocationException(e);
        }
    }

    public void setInt(Object target, int value) {
        try {
            bound().setInt(target, value);
        } catch (IllegalAccessException e) {
            throw new InvocationException(e);
        }
    }

    public void setFloat(Object target, float value) {
        try {
            bound().setFloat(target, value);
        } catch (IllegalAccessException e) {
            throw new InvocationException(e);
        }
    }

    public void setDouble(Object target, double value) {
        try {
            bound().setDouble(target, value);
        } catch (IllegalAccessException e) {
            throw new InvocationException(e);
        }
    }

    private Field bound() {
        // The check runs on each use, so an optional binding whose field is absent fails only when
        // some code actually touches it.
        if (field == null) {
            throw new LinkFailure(missing(owner, name, type));
        }
        return field;
    }

    static String missing(Class<?> owner, String name, Class<?> type) {
        // For example, owner a.B, type int and name x give "NoSuchFieldException in a.B int x".
        return "NoSuchFieldException in " + owner.getName() + ' ' + type.getName() + ' ' + name;
    }
}
