package app.linkage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * A method of a host class bound by a bridge, called by reflection. The values of a call are given
 * in order: for an instance method the receiver first, then the arguments; for a static method the
 * arguments, which may follow a receiver the method does not take (the last values are used). A
 * binding whose method was not found fails when it is called.
 */
public class CallSiteHolder {

    private final Class<?> owner;
    private final String name;
    private final Class<?> returnType;
    private final Class<?>[] parameterTypes;
    private final Method method;

    CallSiteHolder(Class<?> owner, String name, Class<?> returnType, Class<?>[] parameterTypes, Method method) {
        this.owner = owner;
        this.name = name;
        this.returnType = returnType;
        this.parameterTypes = parameterTypes;
        this.method = method;
        if (method != null) {
            method.setAccessible(true);
        }
    }

    /** Calls the method on the receiver with those arguments; gives its result (null for void). */
    public Object invokeGeneric(Object target, Object... args) {
        Object[] values = new Object[args.length + 1];
        values[0] = target;
        System.arraycopy(args, 0, values, 1, args.length);
        return call(values);
    }

    /** Calls the method with all values in one array (a static method: just its arguments). */
    public Object invokeOnOwner(Object... values) {
        return call(values);
    }

    public void perform(Object... values) {
        call(values);
    }

    public boolean invokeBoolean(Object... values) {
        return (Boolean) call(values);
    }

    public int invokeInt(Object... values) {
        return (Integer) call(values);
    }

    public short invokeShort(Object... values) {
        return (Short) call(values);
    }

    public float invokeFloat(Object... values) {
        return (Float) call(values);
    }

    /** Calls a method that returns an array of objects. */
    public Object[] unpack(Object... values) {
        return (Object[]) call(values);
    }

    private Object call(Object[] values) {
        if (method == null) {
            throw new LinkFailure(missing(owner, name, returnType, parameterTypes));
        }
        Object receiver = null;
        Object[] args;
        if (Modifier.isStatic(method.getModifiers())) {
            args = Arrays.copyOfRange(values, Math.max(0, values.length - parameterTypes.length), values.length);
        } else {
            receiver = values[0];
            args = Arrays.copyOfRange(values, 1, values.length);
        }
        try {
            return method.invoke(receiver, args);
        } catch (IllegalAccessException e) {
            throw new InvocationException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new InvocationException(cause);
        }
    }

    static String missing(Class<?> owner, String name, Class<?> returnType, Class<?>[] parameterTypes) {
        StringBuilder sb = new StringBuilder("NoSuchMethodException in ").append(owner.getName())
                .append(' ').append(returnType.getName()).append(' ').append(name).append('(');
        for (int i = 0; i < parameterTypes.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(parameterTypes[i].getName());
        }
        return sb.append(')').toString();
    }
}
