/*
 * Reads an XML stream into a DOM tree and wraps its root element in a ValueNode, and around that
 * keeps a lazily linked call layer. A packed long key picks a slot in two parallel tables. The
 * slot's text is decoded once in place, then parsed into a class, field or method, and the
 * reflective result replaces the text in objectCache so later lookups are plain casts. Call sites
 * made by bootstrap route their first call through bootstrapInvoke, which builds the real handle
 * and installs it as the site's target. LinkageCell holds the few handles and sites this class
 * builds for itself, and remembers either the result or the first failure.
 */
package app.linkage;

import app.ValueNode;

import java.io.InputStream;
import java.io.StringReader;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The static initializer fills the tables before any resolver runs, because every resolver indexes
 * objectCache and classNames directly.
 */
public class ValueFactory
{

	/* Reads the XML document at the given path. */
	public ValueNode loadDocument(String argPath) throws GameException {
		// Errors from the stream lookup propagate as thrown, while parse failures arrive wrapped
		// by parseDocument.
		ValueNode document = parseDocument(argPath, ResourceRegistry.getResourceStream(argPath));
		
		return document;
	}
	
    public ValueNode parseDocument(String stringPath, InputStream in) throws LoadException {
    	try {
            // The factory is created on first use and then shared, but each call gets its own
            // DocumentBuilder from it.
            if (ValueFactory.documentBuilderFactory==null) {
            	ValueFactory.documentBuilderFactory = DocumentBuilderFactory.newInstance();
        	}

        	final DocumentBuilder builder = ValueFactory.documentBuilderFactory.newDocumentBuilder();
        	// External entities and DTDs resolve to empty input instead of being fetched.
        	builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        	// Any failure from builder creation, parsing or an empty stream lands in the catch
        	// below and is rethrown with the path appended.
        	final Document document = builder.parse(in);
        	return new ValueNode(document.getDocumentElement());
    	} catch (Exception ex) {
    		// The message prefix comes from the call site behind decryptString, so building this
    		// error can itself raise a linkage error if that site fails to link.
    		throw  new LoadException(decryptString(3613, 302374125805340L) + stringPath, ex);
    	}
    }

	private static DocumentBuilderFactory documentBuilderFactory;

	/**
	 * Each slot starts as undecoded text and, once resolved, holds the Class, Field or Method
	 * built from it.
	 */
	private static final Object objectCache[] = new Object[5];
	/**
	 * Filled slot by slot by decodeIndex with decoded text, and a non-null slot here marks it as
	 * already decoded.
	 */
	private static final String classNames[] = new String[5];

	/* Fill the lookup tables. */
	static { ValueFactory.initTables(); };

	/**
	 * The spec is three parts split by '\b': the owner class key in base 36, the field name, and
	 * the field type key in base 36, each key resolved through resolveClass.
	 */
	private static Field resolveField(long encoded) {
		final int index = ValueFactory.decodeIndex(encoded);
		final Object cached = ValueFactory.objectCache[index];
		if (cached instanceof String) {
			final String spec = ValueFactory.classNames[index];
			int pos1 = spec.indexOf('\b');
			long unresolved1 = Long.parseLong(spec.substring(0, pos1), 36);
			Class<?> owner = ValueFactory.resolveClass(unresolved1);
			int pos2 = spec.indexOf('\b', ++pos1);
			String name = spec.substring(pos1, pos2);
			long unresolved2 = Long.parseLong(spec.substring(++pos2), 36);
			Class<?> type = ValueFactory.resolveClass(unresolved2);
			// Search order per class is its declared fields, then its interfaces depth-first, then
			// the superclass, repeated until a match or java.lang.Object.
			Class<?> current=owner;
			for (;;) {
				Field field = ValueFactory.findDeclaredField(current, name, type);
				if (field != null) {
					// The Field overwrites the text so later calls with the same key skip parsing
					// and searching.
					ValueFactory.objectCache[index] = field;
					return field;
				}
				Class<?> interfaces[] = current.getInterfaces();
				if (interfaces != null) {
					for (int i=0; i < interfaces.length; i++) {
						field = ValueFactory.findField(interfaces[i], name, type);
						if (field != null) {
							ValueFactory.objectCache[index] = field;
							return field;
						}
					}
				}
				// Reached only after Object's own fields were checked, so the field is absent in
				// the whole hierarchy.
				if (current.getName().equals("java.lang.Object")) {
					StringBuffer message = new StringBuffer();
					message.append("NoSuchFieldException in ");
					message.append(owner.getName());
					message.append(' ');
					message.append(type.getName());
					message.append(' ');
					message.append(name);
					throw new RuntimeException(message.toString());
				}
				current = current.getSuperclass();
				// getSuperclass is null for interfaces, so the walk continues from the class
				// resolved from a fixed table key instead.
				if (current==null) {
					long tmp=257598492169007L;
					current=ValueFactory.resolveClass(tmp);
				}
			}
		}
		return (Field)cached;
	}

	/**
	 * Text slots are passed to Class.forName after decoding, and any lookup failure is rethrown
	 * unchecked with only the exception's text.
	 */
	private static Class<?> resolveClass(long encoded) {
		Class<?> result = null;
		final int index = ValueFactory.decodeIndex(encoded);
		final Object cached = ValueFactory.objectCache[index];
		try {
			if (cached instanceof String) {
				// Slot 1 is preset to int.class in initTables, so this branch never runs for it,
				// as Class.forName cannot load primitives.
				result = Class.forName(ValueFactory.classNames[index]);
				ValueFactory.objectCache[index] = result;
				return result;
			}
		} catch (Exception ex) {
			throw  new RuntimeException(ex.toString());
		}
		result = (Class<?>)cached;
		return result;
	}

	/**
	 * Recursive depth-first search over superinterfaces with no superclass walk, so only the given
	 * type and its interfaces are searched.
	 */
	private static Field findField(Class<?> owner, String name, Class<?> type) {
		Field field = ValueFactory.findDeclaredField(owner, name, type);
		if (field != null) {
			return field;
		}
		Class<?> interfaces[] = owner.getInterfaces();
		if (interfaces != null) {
			for (int i=0; i < interfaces.length; i++) {
				field = ValueFactory.findField(interfaces[i], name, type);
				if (field != null) {
					return field;
				}
			}
		}
		return null;
	}

	/**
	 * Same depth-first interface search as findField, matching the name, the exact return type and
	 * the exact parameter types.
	 */
	private static Method findMethod(Class<?> owner, String name, Class<?> returnType, int nParams, Class<?> argTypes[]) {
		Method method = ValueFactory.findDeclaredMethod(owner, name, returnType, nParams, argTypes);
		if (method != null) {
			return method;
		}
		Class<?> interfaces[] = owner.getInterfaces();
		if (interfaces != null) {
			for (int i=0; i < interfaces.length; i++) {
				method = ValueFactory.findMethod(interfaces[i], name, returnType, nParams, argTypes);
				if (method != null) {
					return method;
				}
			}
		}
		return null;
	}

	/**
	 * The spec is the owner key, the name, then one base-36 type key per parameter followed by the
	 * return type key, each key ended by '\b'.
	 */
	private static Method resolveMethod(long encoded) {
		final int index = ValueFactory.decodeIndex(encoded);
		final Object cached = ValueFactory.objectCache[index];
		if (cached instanceof String) {
			final String spec = ValueFactory.classNames[index];
			int pos1 = spec.indexOf('\b');
			long unresolved1 = Long.parseLong(spec.substring(0, pos1), 36);
			Class<?> owner = ValueFactory.resolveClass(unresolved1);
			int pos2 = spec.indexOf('\b', ++pos1);
			String name = spec.substring(pos1, pos2);
			// Count the separators after the name; the last entry is the return type.
			int nTypes = -1;
			// Example: after the name, "A\bB\bR\b" holds three separators, so nTypes is 3,
			// argTypes gets A and B, and R is the return type.
			int scan = pos2;
			do {
				++nTypes;
				++scan;
				scan = spec.indexOf('\b', scan);
			} while (scan > -1);
			// A spec with no type keys after the name leaves nTypes at 0, and this size of -1
			// throws NegativeArraySizeException.
			Class<?> argTypes[] = new Class[nTypes - 1];
			Class<?> type = null;
			pos1 = pos2 + 1;
			for (int i=0; i < nTypes; i++) {
				pos2 = spec.indexOf('\b', pos1);
				long unresolved2 = Long.parseLong(spec.substring(pos1, pos2), 36);
				// After the loop, type holds the last key read, which is the return type.
				type = ValueFactory.resolveClass(unresolved2);
				if (i < argTypes.length) {
					argTypes[i] = type;
				}
				pos1 = ++pos2;
			}
			// The first pass checks declared methods up the superclass chain only, and interfaces
			// are left to the second pass.
			Class<?> current=owner;
			for (;;) {
				Method method = ValueFactory.findDeclaredMethod(current, name, type, nTypes - 1, argTypes);
				if (method != null) {
					ValueFactory.objectCache[index] = method;
					return method;
				}
				if (current.getName().equals("java.lang.Object")) {
					break;
				}
				current = current.getSuperclass();
				// Unlike the field walk, this pass stops once the superclass is null, so the
				// fallback class is not searched here.
				if (current==null) {
					long tmp=257598492169007L;
					current=ValueFactory.resolveClass(tmp);
					break;
				}
			}
			// The second pass restarts at the owner and checks the interfaces of each class in the
			// chain.
			current=owner;
			for (;;) {
				Class<?> interfaces[] = current.getInterfaces();
				if (interfaces != null) {
					for (int i=0; i < interfaces.length; i++) {
						Method method = ValueFactory.findMethod(interfaces[i], name, type, nTypes - 1, argTypes);
						if (method != null) {
							ValueFactory.objectCache[index] = method;
							return method;
						}
					}
				}
				if (current.getName().equals("java.lang.Object")) {
					break;
				}
				current = current.getSuperclass();
				if (current==null) {
					long tmp=257598492169007L;
					current=ValueFactory.resolveClass(tmp);
				}
			}
			// Both passes failed, so the message lists the owner, return type, name and parameter
			// types.
			StringBuffer message = new StringBuffer();
			message.append("NoSuchMethodException in ");
			message.append(owner.getName());
			message.append(' ');
			message.append(type.getName());
			message.append(' ');
			message.append(name);
			message.append('(');
			for (int i=0; i < nTypes - 1;) {
				message.append(argTypes[i].getName());
				if (++i < nTypes - 1) {
					message.append(", ");
				}
			}
			message.append(')');
			throw new RuntimeException(message.toString());
		}
		return (Method)cached;
	}

	private static void initTables() {
		// Slot 1 is fixed to int.class with a non-null name so decodeIndex returns at once and
		// resolveClass hands back the primitive.
		ValueFactory.objectCache[0] = "";
		ValueFactory.objectCache[1] = int.class;
		ValueFactory.classNames[1] = "java/lang/Integer";
		ValueFactory.objectCache[2] = "";
		ValueFactory.objectCache[3] = "";
		ValueFactory.objectCache[4] = "";
	}

	/**
	 * The first char of callType picks the access kind: four codes read or write instance or
	 * static fields, 'Â' and 'Ü' pick virtual and static methods, and any other char asks for a
	 * special call on the owner.
	 */
	private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String callType, MethodType methodType, long encoded) {
		MethodHandle mh = null;
		char type = callType.charAt(0);
		Field f = null;
		Method m = null;
		try {
			if ((type == 'ë') || (type == 'Ý') || (type == 'Q') || (type == 'ê')) {
				Class<?> owner = null;
				String memberName = null;
				Class<?> fieldType = null;
				f = ValueFactory.resolveField(encoded);
				owner = f.getDeclaringClass();
				memberName = f.getName();
				fieldType = f.getType();
				if (type == 'ë') {
					mh = lookup.findGetter(owner, memberName, fieldType);
				} else if (type == 'Ý') {
					mh = lookup.findSetter(owner, memberName, fieldType);
				} else if (type == 'Q') {
					mh = lookup.findStaticGetter(owner, memberName, fieldType);
				} else {
					mh = lookup.findStaticSetter(owner, memberName, fieldType);
				}
			} else {
				Class<?> owner = null;
				String methodName = null;
				MethodType methodTypeDesc = null;
				m = ValueFactory.resolveMethod(encoded);
				owner = m.getDeclaringClass();
				methodName = m.getName();
				methodTypeDesc = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
				if (type == 'Â') {
					mh = lookup.findVirtual(owner, methodName, methodTypeDesc);
				} else if (type == 'Ü') {
					mh = lookup.findStatic(owner, methodName, methodTypeDesc);
				} else {
					// The owner is also the caller class here, so the lookup must have private
					// access to it or findSpecial fails.
					mh = lookup.findSpecial(owner, methodName, methodTypeDesc, owner);
				}
			}
			// The call site passes the packed key as its last argument, and dropping a long at
			// that position makes the handle ignore it.
			mh = MethodHandles.dropArguments(mh, methodType.parameterCount() - 1, long.class);
			return mh;
		} catch (Exception ex) {
			// Failures are flattened into one unchecked exception naming the exception class, the
			// member if resolved, and the original text.
			StringBuilder message = new StringBuilder();
			message.append(ex.getClass().getName());
			message.append(" : ");
			message.append(f != null ? f.toString() : m != null ? m.toString() : " null ");
			message.append(" : ");
			message.append(ex.toString());
			throw new RuntimeException(message.toString());
		}
	}

	/**
	 * Runs only for a site's first call: it resolves the handle, fixes it as the site's target,
	 * then makes this call through it with the collected arguments.
	 */
	private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String callType, MethodType methodType, Object args[]) {
		try {
			// The last argument is always the boxed packed key that bootstrap sites carry.
			MethodHandle mh = ValueFactory.createHandle(lookup, callSite, callType, methodType, ((Long)args[args.length - 1]).longValue());
			// explicitCastArguments adapts the resolved handle to the site's exact type, so later
			// calls skip this method entirely.
			callSite.setTarget(MethodHandles.explicitCastArguments(mh, methodType));
			return (Object)mh.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable ex) {
			// Rethrown without wrapping, so a checked exception from the target reaches the caller
			// unchanged.
			throw  ValueFactory.rethrowUnchecked(ex);
		}
	}

	/**
	 * The site's first target collects every argument into an Object[] and calls bootstrapInvoke
	 * with the lookup, site, callType and type already bound.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String callType, MethodType methodType) {
		MutableCallSite callSite = new MutableCallSite(methodType);
		try {
			// Collects all parameterCount arguments, which is why bootstrapInvoke reads the key
			// from the array's last element.
			MethodHandle mh = bootstrapInvokeHandle().asCollector(java.lang.Object[].class, methodType.parameterCount());
			mh = MethodHandles.insertArguments(mh, 0, lookup, callSite, callType, methodType);
			callSite.setTarget(MethodHandles.explicitCastArguments(mh, methodType));
		} catch (Exception ex) {
			throw  new RuntimeException("" + " : " + callType + " : " + methodType.toString(), ex);
		}
		return callSite;
	}

	/**
	 * The type must be the identical Class object, so a subtype or boxed form does not match.
	 */
	private static Field findDeclaredField(Class<?> owner, String name, Class<?> type) {
		for (Field field: owner.getDeclaredFields()) {
			if (field.getName().equals(name) && (field.getType()==type)) {
				return field;
			}
		}
		return null;
	}

	/* Decodes the table entry selected by the top bits of the key, once, and returns its index. */
	private static int decodeIndex(long encoded) {
		// Bits 46 and up select the slot, so the key must keep that value below the table length
		// of 5.
		int index = (int)(encoded >>> 46);
		if (ValueFactory.classNames[index] != null) {
			return index;
		}
		Object cached = ValueFactory.objectCache[index];
		// A slot already holding a Class, Field or Method needs no decoding.
		if (!(cached instanceof String)) {
			return index;
		}
		int base = 31;
		// Bits 42 to 47 pick an offset subtracted from each key group; a selector of 63 hits no
		// case and keeps 31.
		switch ((int)(encoded >>> 42 & 63L)) {
			case 0:
			base = 46;
			break;
			case 1:
			base = 17;
			break;
			case 2:
			base = 47;
			break;
			case 3:
			base = 61;
			break;
			case 4:
			base = 23;
			break;
			case 5:
			base = 60;
			break;
			case 6:
			base = 25;
			break;
			case 7:
			base = 5;
			break;
			case 8:
			base = 43;
			break;
			case 9:
			base = 63;
			break;
			case 10:
			base = 56;
			break;
			case 11:
			base = 27;
			break;
			case 12:
			base = 32;
			break;
			case 13:
			base = 12;
			break;
			case 14:
			base = 45;
			break;
			case 15:
			base = 18;
			break;
			case 16:
			base = 58;
			break;
			case 17:
			base = 49;
			break;
			case 18:
			base = 35;
			break;
			case 19:
			base = 55;
			break;
			case 20:
			base = 37;
			break;
			case 21:
			base = 53;
			break;
			case 22:
			base = 26;
			break;
			case 23:
			base = 44;
			break;
			case 24:
			base = 16;
			break;
			case 25:
			base = 40;
			break;
			case 26:
			base = 3;
			break;
			case 27:
			base = 8;
			break;
			case 28:
			base = 30;
			break;
			case 29:
			base = 34;
			break;
			case 30:
			base = 20;
			break;
			case 31:
			base = 41;
			break;
			case 32:
			base = 42;
			break;
			case 33:
			base = 33;
			break;
			case 34:
			base = 59;
			break;
			case 35:
			base = 29;
			break;
			case 36:
			base = 1;
			break;
			case 37:
			base = 4;
			break;
			case 38:
			base = 21;
			break;
			case 39:
			base = 0;
			break;
			case 40:
			base = 51;
			break;
			case 41:
			base = 15;
			break;
			case 42:
			base = 57;
			break;
			case 43:
			base = 7;
			break;
			case 44:
			base = 28;
			break;
			case 45:
			base = 54;
			break;
			case 46:
			base = 48;
			break;
			case 47:
			base = 14;
			break;
			case 48:
			base = 10;
			break;
			case 49:
			base = 19;
			break;
			case 50:
			base = 13;
			break;
			case 51:
			base = 11;
			break;
			case 52:
			base = 2;
			break;
			case 53:
			base = 6;
			break;
			case 54:
			base = 39;
			break;
			case 55:
			base = 62;
			break;
			case 56:
			base = 38;
			break;
			case 57:
			base = 36;
			break;
			case 58:
			base = 52;
			break;
			case 59:
			base = 24;
			break;
			case 60:
			base = 50;
			break;
			case 61:
			base = 22;
			break;
			case 62:
			base = 9;
		}
		// The low 42 bits split into six 7-bit groups, highest first, each lowered by base modulo
		// 128. Example: group 10 with base 46 gives 10 - 46 = -36, then +128 = 92.
		final int keys[] = new int[6];
		for (int i=0; i < 6; i++) {
			int k = (int)(encoded >>> 7 * (5 - i) & 127L) - base;
			if (k < 0) {
				k += 128;
			}
			keys[i] = k;
		}
		char chars[] = ((String)cached).toCharArray();
		// Keys apply cyclically, so char 6 uses keys[0] again, and a zero key ends decoding and
		// leaves later chars as they were.
		for (int i=0; i < chars.length; i++) {
			int k = keys[i % keys.length];
			if (k==0) {
				break;
			}
			chars[i] = (char)(chars[i] ^ (char)k);
		}
		// Storing the text marks the slot as decoded, so a later call returns at the first check.
		ValueFactory.classNames[index] = new String(chars);
		return index;
	}

	/**
	 * Matches the name, the identical return type and the exact parameter classes in order, and
	 * returns the first such method in getDeclaredMethods order.
	 */
	private static Method findDeclaredMethod(Class<?> owner, String name, Class<?> returnType, int nParams, Class<?> argTypes[]) {
		for (Method method: owner.getDeclaredMethods()) {
			if (method.getName().equals(name) && (method.getReturnType()==returnType)) {
				Class<?> methodParams[] = method.getParameterTypes();
				if (methodParams.length == nParams) {
					int p=0;
					while (p < nParams) {
						if (methodParams[p] != argTypes[p]) {
							break;
						}
						p++;
					}
					if (p == nParams) {
						return method;
					}
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unused")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
		throw  (T)throwable;
	}

	/**
	 * Cell 0 caches the bootstrapInvoke handle, and a failed lookup is stored so every later call
	 * rethrows the same error.
	 */
	private static MethodHandle bootstrapInvokeHandle() {
		LinkageCell cell = LinkageCell.cells.get(0);
		if (cell==null) {
			try {
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				MethodType methodType = ValueFactory.bootstrapInvokeType();
				MethodHandle handle = lookup.findStatic(ValueFactory.class, "", methodType);
				cell = LinkageCell.keep(0, handle, null);
			} catch (ReflectiveOperationException ex) {
				cell = LinkageCell.keep(0, null, LinkageCell.failure(ex));
			} catch (LinkageError er) {
				cell = LinkageCell.keep(0, null, er);
			}
		}
		// get returns the handle or throws the stored LinkageError.
		return (MethodHandle)cell.get();
	}

	private static MethodType bootstrapInvokeType() {
		// Must match bootstrapInvoke's parameters, with the varargs taken as a plain Object[].
		return MethodType.methodType(Object.class, new Class[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
	}

	/* Looks up a string constant through a lazily bootstrapped call site. */
	private static String decryptString(int index, long encoded) {
		// Cell 1 holds the call site built once from the bootstrap handle with the type from
		// decryptType.
		LinkageCell cell = LinkageCell.cells.get(1);
		if (cell==null) {
			try {
				MethodHandle handle = bootstrapHandle();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				MethodType methodType = ValueFactory.decryptType();
				Object site = LinkageCell.site(handle, lookup, "", methodType);
				cell = LinkageCell.keep(1, site, null);
			} catch (LinkageError er) {
				cell = LinkageCell.keep(1, null, er);
			}
		}
		try {
			// invokeExact needs the symbolic type (int, long)String to equal the target's type,
			// which site checked when the cell was filled.
			return (String)((CallSite)cell.get()).getTarget().invokeExact(index, encoded);
		} catch (Throwable t) {
			throw  LinkageCell.pass(t);
		}
	}

	/**
	 * Cell 2 caches the handle for bootstrap itself, with the same sticky failure handling as cell
	 * 0.
	 */
	private static MethodHandle bootstrapHandle() {
		LinkageCell cell = LinkageCell.cells.get(2);
		if (cell==null) {
			try {
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				MethodType methodType = ValueFactory.bootstrapType();
				MethodHandle handle = lookup.findStatic(ValueFactory.class, "", methodType);
				cell = LinkageCell.keep(2, handle, null);
			} catch (ReflectiveOperationException ex) {
				cell = LinkageCell.keep(2, null, LinkageCell.failure(ex));
			} catch (LinkageError er) {
				cell = LinkageCell.keep(2, null, er);
			}
		}
		return (MethodHandle)cell.get();
	}

	/**
	 * Holds either a linked value or the LinkageError from the first failed attempt, never
	 * replaced once stored in cells.
	 */
	private static final class LinkageCell {
		final Object value;
		final LinkageError error;
		static final AtomicReferenceArray<LinkageCell> cells=new AtomicReferenceArray<LinkageCell>(3);
		LinkageCell(Object result, LinkageError exception) {
			this.value = result;
			this.error = exception;
		}
		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			throw  (T)throwable;
		}
		Object get() {
			if (error != null) {
				throw this.error;
			}
			return this.value;
		}
		static LinkageCell keep(int index, Object result, LinkageError exception) {
			// compareAndSet keeps the first cell stored for an index, so racing threads all get
			// the same result.
			cells.compareAndSet(index, null, new LinkageCell(result, exception));
			return cells.get(index);
		}
		/**
		 * Runs a bootstrap handle and checks the result is a CallSite whose target type equals
		 * args[2], the requested MethodType.
		 */
		static Object site(MethodHandle handle, Object ... args) {
			try {
				Object result = (Object)handle.invokeWithArguments(args);
				if (!(result instanceof CallSite)) {
					throw new BootstrapMethodError(new ClassCastException());
				}
				CallSite callSite = (CallSite)result;
				if (!callSite.getTarget().type().equals((MethodType)args[2])) {
					throw new BootstrapMethodError(new WrongMethodTypeException());
				}
				return result;
			} catch (Error ex) {
				throw ex;
			} catch (Throwable ex) {
				throw new BootstrapMethodError(ex);
			}
		}
		/**
		 * Requires a bootstrap handle taking at least two arguments with Lookup first, and casts
		 * its result to the class in args[2] through an identity handle.
		 */
		static Object constant(MethodHandle bootstrapMethod, Object ... args) {
			Object result;
			try {
				if (bootstrapMethod.type().parameterCount() < 2
					|| (bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class)) {
					throw new BootstrapMethodError();
				}
				Object value = bootstrapMethod.invokeWithArguments(args);
				result = MethodHandles.identity((Class<?>)args[2]).invoke(value);
			} catch (Error er) {
				throw er;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
			return result;
		}
		/**
		 * Keeps a LinkageError cause as it is, otherwise maps the exception kind to the matching
		 * error, defaulting to IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException ex) {
			if (ex.getCause() instanceof LinkageError) {
				return (LinkageError)ex.getCause();
			}
			LinkageError result = new IncompatibleClassChangeError(ex.getMessage());
			if (ex instanceof IllegalAccessException) {
				result = new IllegalAccessError(ex.getMessage());
			}
			if (ex instanceof NoSuchMethodException) {
				result = new NoSuchMethodError(ex.getMessage());
			}
			if (ex instanceof NoSuchFieldException) {
				result = new NoSuchFieldError(ex.getMessage());
			}
			// The cause is the inner cause when present, otherwise the reflective exception
			// itself.
			result.initCause(ex.getCause () == null ? ex : ex.getCause ());
			return result;
		}
	}

	private static MethodType bootstrapType() {
		// The bootstrap shape: a lookup, a call-type string and the site's MethodType, returning
		// the CallSite.
		return MethodType.methodType(CallSite.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class});
	}

	private static MethodType decryptType() {
		// Must match the exact invoker type decryptString uses, or site rejects the call site.
		return MethodType.methodType(String.class, new Class[] {int.class, long.class});
	}

}
