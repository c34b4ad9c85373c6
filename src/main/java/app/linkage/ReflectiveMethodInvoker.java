package app.linkage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectiveMethodInvoker implements Serializable {

	public ReflectiveMethodInvoker(Object target, Object[] arguments) {
		this.target = (ScriptContext)target;
		classInfo	= this.target.getDescriptor();
		methods		= classInfo.getMethods();
	}

	/**
	 * Constructor for the sake of serialization.
	 */
	protected ReflectiveMethodInvoker() {
		target = null;
		classInfo = null;
		methods = null;
	}

	/**
	 * Deserialization hook.
	 */
	private void readObject(final ObjectInputStream stream) throws IOException, ClassNotFoundException {
		// Only the target is written, so the descriptor and method table are rebuilt from it here.
		target = (ScriptContext)stream.readObject();
		classInfo = target.getDescriptor();
		methods = classInfo.getMethods();
	}

	/**
	 * Serialization hook.
	 */
	private void writeObject(final ObjectOutputStream stream) throws IOException {
		// The descriptor and methods derive from the target and are restored in readObject.
		stream.writeObject(target);
	}

	public final Class<?> getReturnType(int i) {
		// i indexes the descriptor's method table, as in the other index-based methods.
		return methods[i].getReturnType();
	}

	public Object getFieldValue(String fieldName) {
		// getField sees public fields only, including inherited ones.
		Class cls = getClassInfo().getDescribedClass();
		try {
			Field fld = cls.getField(fieldName);
			Object oldValue = fld.get(getTarget());
			return oldValue;
		} catch(NoSuchFieldException exc) {
			throw new RuntimeException(exc.toString());
		} catch(IllegalAccessException exc2) {
			throw new RuntimeException(exc2.toString());
		}
	}

	public final Class<?>[] getParameterTypes(int i) {
		return methods[i].getParameterTypes();
	}

	/**
	 * Returns the target object.
	 */
	public final Object getTarget() {
		return target;
	}

	/**
	 * Binds the invoker to a new target and registers it with that target.
	 */
	public final void setTarget(Object obj) {
		target = (ScriptContext)obj;
		classInfo = target.getDescriptor();
		methods = classInfo.getMethods();
		// Registration happens only after all fields point at the new target.
		target.register(this);
	}

	/**
	 * Strips a three-character prefix, the following digits and one more character from the method name.
	 */
	public final String getMethodName(int i) {
		String name = methods[i].getName();

		int j = 3;
		// Digits are skipped from index 3, and j ends one past the first non-digit. For example,
		// "abc12Xrun" gives j = 6 and "run".
		for (char c = name.charAt(j++); c >= '0' && '9' >= c; c = name.charAt(j++)) {
		}

		return name.substring(j);
	}

	public Object invokeMethod(int i, Object[] arguments) throws Throwable {
		try {
			return methods[i].invoke(getTarget(), arguments);
		} catch(InvocationTargetException exc) {
			// Rethrows the invoked method's own exception rather than the reflective wrapper.
			throw exc.getTargetException();
		} catch(IllegalAccessException exc2) {
			throw new InvocationException(exc2);
		}
	}

	public void setFieldValue(String fieldName, Object newValue) {
		Class cls = getClassInfo().getDescribedClass();
		try {
			Field fld = cls.getField(fieldName);
			fld.set(getTarget(), newValue);
		} catch(NoSuchFieldException exc) {
			throw new RuntimeException(exc.toString());
		} catch(IllegalAccessException exc2) {
			throw new RuntimeException(exc2.toString());
		}
	}

	public final ReflectionDispatcher getClassInfo() {
		return classInfo;
	}

	/** Target context bound to the method invoker. */
	protected ScriptContext target;
	/** Class information describing the target and the invocation methods. */
	protected ReflectionDispatcher classInfo;
	/** Methods that can be invoked on the target object. */
	protected Method[] methods;
	/** Serialization version indicator. */
	private static final long serialVersionUID = 1L;
}
