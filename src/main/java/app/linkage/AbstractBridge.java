package app.linkage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.objectweb.asm.Type;

/**
 * Base of the bridges: one bridge reaches one class of the host game (its owner) by reflection.
 * A subclass binds the owner's fields with {@link #newTypedBinding} and its methods with
 * {@link #newVarargsBinding}, by member name and type. A required binding whose member is missing
 * fails at once with a {@link LinkFailure}; an optional one fails only when it is used.
 */
public abstract class AbstractBridge {

    /** The host class whose members this bridge binds. */
    private final Class<?> owner;

    protected AbstractBridge(Class<?> owner) {
        this.owner = owner;
    }

    /** A bridge whose owner is named by its binary class name. */
    protected AbstractBridge(String ownerName) {
        this(ownerClassNamed(ownerName));
    }

    /** Binds the owner's field {@code name} of the given type. */
    protected Accessor2 newTypedBinding(String name, boolean required, Class<?> type) {
        Field field = lookupField(owner, name, type);
        if (field == null && required) {
            throw new LinkFailure(Accessor2.missing(owner, name, type));
        }
        return new Accessor2(owner, name, type, field);
    }

    /** Binds the owner's method {@code name} with that return type and those parameter types. */
    protected CallSiteHolder newVarargsBinding(String name, boolean required, Class<?> returnType,
            Class<?>... parameterTypes) {
        return newStaticMethodBinding(owner, name, required, returnType, parameterTypes);
    }

    /** Binds a method of another host class than the owner (mostly a static one). */
    protected CallSiteHolder newStaticMethodBinding(Class<?> methodOwner, String name, boolean required,
            Class<?> returnType, Class<?>... parameterTypes) {
        Method method = lookupMethod(methodOwner, name, returnType, parameterTypes);
        if (method == null && required) {
            throw new LinkFailure(CallSiteHolder.missing(methodOwner, name, returnType, parameterTypes));
        }
        return new CallSiteHolder(methodOwner, name, returnType, parameterTypes, method);
    }

    /** Binds the owner's method {@code name} whose JVM descriptor is given, e.g. "(I)Ljava/lang/Object;". */
    protected CallSiteHolder newMethodBinding(String name, boolean required, String descriptor) {
        Type[] arguments = Type.getArgumentTypes(descriptor);
        Class<?>[] parameterTypes = new Class<?>[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            parameterTypes[i] = classOfType(arguments[i]);
        }
        return newVarargsBinding(name, required, classOfType(Type.getReturnType(descriptor)), parameterTypes);
    }

    private Class<?> classOfType(Type type) {
        switch (type.getSort()) {
        case Type.VOID: return void.class;
        case Type.BOOLEAN: return boolean.class;
        case Type.CHAR: return char.class;
        case Type.BYTE: return byte.class;
        case Type.SHORT: return short.class;
        case Type.INT: return int.class;
        case Type.FLOAT: return float.class;
        case Type.LONG: return long.class;
        case Type.DOUBLE: return double.class;
        case Type.ARRAY: return loadHostClass(type.getDescriptor().replace('/', '.'), owner.getClassLoader());
        default: return loadHostClass(type.getClassName(), owner.getClassLoader());
        }
    }

    /**
     * The field {@code name} of that type, declared in the class, one of its interfaces or one of
     * its superclasses (searched in that order); null if there is none.
     */
    private static Field lookupField(Class<?> start, String name, Class<?> type) {
        for (Class<?> c = start; c != null; c = c.getSuperclass()) {
            Field field = lookupDeclaredField(c, name, type);
            if (field != null) {
                return field;
            }
            for (Class<?> face : c.getInterfaces()) {
                field = lookupField(face, name, type);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    private static Field lookupDeclaredField(Class<?> c, String name, Class<?> type) {
        for (Field field : c.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * The method {@code name} with exactly that return type and those parameter types, declared in
     * the class or a superclass, then in an interface; null if there is none.
     */
    private static Method lookupMethod(Class<?> start, String name, Class<?> returnType, Class<?>[] parameterTypes) {
        for (Class<?> c = start; c != null; c = c.getSuperclass()) {
            Method method = lookupDeclaredMethod(c, name, returnType, parameterTypes);
            if (method != null) {
                return method;
            }
        }
        for (Class<?> c = start; c != null; c = c.getSuperclass()) {
            for (Class<?> face : c.getInterfaces()) {
                Method method = lookupMethod(face, name, returnType, parameterTypes);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    private static Method lookupDeclaredMethod(Class<?> c, String name, Class<?> returnType, Class<?>[] parameterTypes) {
        for (Method method : c.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class<?>[] actual = method.getParameterTypes();
                if (actual.length == parameterTypes.length) {
                    int i = 0;
                    while (i < actual.length && actual[i] == parameterTypes[i]) {
                        i++;
                    }
                    if (i == actual.length) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    private static Class<?> ownerClassNamed(String name) {
        return loadHostClass(name, AbstractBridge.class.getClassLoader());
    }

    private static Class<?> loadHostClass(String name, ClassLoader loader) {
        try {
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException e) {
            throw new LinkFailure("ClassNotFoundException " + name);
        }
    }
}
