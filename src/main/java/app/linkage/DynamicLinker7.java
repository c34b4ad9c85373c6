/*
 * Resolves fields, methods and classes at run time from numeric ids, binds them into mutable call
 * sites, and uses one such site to produce the text of this HudElement subclass. A long id carries
 * a table index in its top bits and a key in its lower bits. decodeString turns the index's stored
 * string into a descriptor, and getClass, getField and getMethod parse that descriptor, find the
 * member by reflection and replace the cache entry with it. starter builds a call site whose first
 * call goes through invoker, which resolves a handle from the trailing long argument and relinks
 * the site so later calls skip resolution.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class DynamicLinker7 extends HudElement {

	/**
	 * Per-id state: a String entry means not yet resolved, and after resolution the slot holds the
	 * Class, Method or Field that was found. Ids are table indexes, so they must be below this
	 * length of 5.
	 */
	private static final Object[] cache = new Object[5];
    /**
     * Decoded descriptor text per id; a non-null entry tells decodeString the id is already
     * decoded.
     */
    private static final String[] names = new String[5];

	static {
		// Must run before any id lookup, because decodeString and the resolvers read these arrays.
		DynamicLinker7.initTables();
		
		// Gives the status a non-null default when the tables have set none.
		if ( DynamicLinker7.getStatus() == null ) {
			DynamicLinker7.setStatus("");
		}
	}
	
	public DynamicLinker7() {
		super(Strings.get(5141), Category2.FOURTH, Strings.get(5142));
		
		// Goes through the lazily linked call site in statics slot 0, so the first construction
		// also performs the linking.
		setText(DynamicLinker7.linkSite(5143, 330459327693087L));
	}
	
	private static void initTables() {
		// Entry 1 is preset to a resolved class with its name already filled in, so decodeString
		// and getClass return it directly without Class.forName.
		cache[0] = "";
		cache[1] = int.class;
		names[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}
	
	@SuppressWarnings("unused")
	private static MethodHandle getHandle(
		MethodHandles.Lookup lookup,
		MutableCallSite callSite,
		String desc, MethodType type, long n
	) {
		Field field = null;
		Method method = null;
		
		try {
			MethodHandle mh = null;
			
			// The first descriptor character picks the lookup kind: 'Ô' instance getter, 'R'
			// instance setter, 'â' static getter, 'U' static setter, 'Ú' virtual method, 'X'
			// static method, and any other character a special (non-virtual) call on the declaring
			// class.
			switch ( desc.charAt(0) ) {
			case 'Ô':
				field = DynamicLinker7.getField(n);
				Class<?> fieldOwner = field.getDeclaringClass();
				String fieldName = field.getName();
				Class<?> fieldType = field.getType();
				
				mh = lookup.findGetter(fieldOwner, fieldName, fieldType);
				break;
				
			case 'R':
				field = DynamicLinker7.getField(n);
				Class<?> fieldOwner2 = field.getDeclaringClass();
				String fieldName2 = field.getName();
				Class<?> fieldType2 = field.getType();
				
				mh = lookup.findSetter(fieldOwner2, fieldName2, fieldType2);
				break;
				
			case 'â':
				field = DynamicLinker7.getField(n);
				Class<?> fieldOwner3 = field.getDeclaringClass();
				String fieldName3 = field.getName();
				Class<?> fieldType3 = field.getType();
				
				mh = lookup.findStaticGetter(fieldOwner3, fieldName3, fieldType3);
				break;
				
			case 'U':
				field = DynamicLinker7.getField(n);
				Class<?> fieldOwner4 = field.getDeclaringClass();
				String fieldName4 = field.getName();
				Class<?> fieldType4 = field.getType();
				
				mh = lookup.findStaticSetter(fieldOwner4, fieldName4, fieldType4);
				break;
			
			case 'Ú':
				method = DynamicLinker7.getMethod(n);
				Class<?> methodOwner = method.getDeclaringClass();
				String methodName = method.getName();
				// Rebuilds the reflective signature as a MethodType, since Lookup finds methods by
				// type rather than from the Method object.
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				
				mh = lookup.findVirtual(methodOwner, methodName, methodType);
				break;
				
			case 'X':
				method = DynamicLinker7.getMethod(n);
				Class<?> methodOwner3 = method.getDeclaringClass();
				String methodName3 = method.getName();
				MethodType methodType3 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				
				mh = lookup.findStatic(methodOwner3, methodName3, methodType3);
				break;
				
			default:
				method = DynamicLinker7.getMethod(n);
				Class<?> methodOwner4 = method.getDeclaringClass();
				String methodName4 = method.getName();
				MethodType methodType4 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				
				mh = lookup.findSpecial(methodOwner4, methodName4, methodType4, methodOwner4);
				break;
			}
			
			// The trailing long argument only selects the target and is dropped.
			return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
			
		} catch ( Exception e ) {
			// The message names the member that was being resolved, or " null " if resolution
			// failed before one was found.
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName())
			.append(" : ")
			.append(( field != null ) ? field.toString() : ( method != null ) ? method.toString() : " null ")
			.append(" : ")
			.append(e.toString());
			
			throw new RuntimeException(sb.toString());
		}
	}
	
	@SuppressWarnings("unused")
	private static CallSite starter(
		MethodHandles.Lookup lookup,
		String desc, MethodType type
	) {
		// A mutable site is needed so invoker can later replace this temporary target with the
		// resolved handle.
		MutableCallSite callsite = new MutableCallSite(type);
		
		try {
			// asCollector packs every call argument into one Object[], so a single invoker serves
			// call sites of any arity.
			MethodHandle invoker = DynamicLinker7.getInvoker()
				.asCollector(Object[].class, type.parameterCount());
			
			// Binds the first four invoker parameters, leaving only the collected array;
			// explicitCastArguments then reshapes the Object result and arguments to the call
			// site's exact type.
			MethodHandle mh = MethodHandles.insertArguments(invoker, 0, lookup, callsite, desc, type);
			mh = MethodHandles.explicitCastArguments(mh, type);
			
			callsite.setTarget(mh);
			
		} catch ( Exception e ) {
			throw new RuntimeException(new StringBuilder()
				.append("")
				.append(" : ")
				.append(desc)
				.append(" : ")
				.append(type.toString())
				.toString(),
				e
			);
		}
		
		return callsite;
	}
	
	@SuppressWarnings("unused")
	private static Object invoker(
		MethodHandles.Lookup lookup,
		MutableCallSite callsite,
		String desc, MethodType type,
		Object[] args
	) {
		try {
			// The id is always the last argument; the cast fails if the call site's last parameter
			// does not carry a long.
			long n = ((Long) args[args.length - 1]).longValue();
			MethodHandle mh = DynamicLinker7.getHandle(lookup, callsite, desc, type, n);
			
			// Relinking here means only the first call per site pays for resolution; later calls
			// go straight to the member handle.
			callsite.setTarget(MethodHandles.explicitCastArguments(mh, type));
			
			// Completes the current call through the new handle, spreading the collected array
			// back into separate arguments.
			return mh.asSpreader(Object[].class, args.length).invoke(args);
			
		} catch ( Throwable t ) {
			// Rethrows the original Throwable unwrapped, so callers see the target's own
			// exceptions.
			throw DynamicLinker7.uThrow(t);
		}
	}
	
	private static String status;
	
	public static String getStatus() {
		return DynamicLinker7.status;
	}
	
	public static void setStatus(String status) {
		DynamicLinker7.status = status;
	}
	
	private static Method findMethod(Class<?> clazz, String name, Class<?> returnType, int len, Class<?>[] paramTypes) {
		Method[] methods = clazz.getDeclaredMethods();
		// Matches the name, the exact return type and each parameter type by identity, looking
		// only at methods the class declares itself.
		loop: for ( Method method : methods ) {
			if ( !method.getName().equals(name) ) continue;
			if ( method.getReturnType() != returnType ) continue;
			Class<?>[] types = method.getParameterTypes();
			if ( types.length != len ) continue;
			for ( int i = 0; i < len; i++ ) {
				if ( types[i] != paramTypes[i] ) continue loop;
			}
			
			return method;
		}
		
		return null;
	}
	
	private static Method getMethod(long n) {
		// Decoding fills names[id]; the cache entry stays a String until a method is found.
		int id = DynamicLinker7.decodeString(n);
		Object data = cache[id];
		
		if ( data instanceof String ) {
			// The entry holds the owner, the name and the type ids, each ended by '\b'.
			String desc = names[id];
			
			int next = desc.indexOf('\b');
			// Each type and owner reference is a base-36 number parsed into a long id and resolved
			// through getClass.
			Class<?> owner = DynamicLinker7.getClass(Long.parseLong(desc.substring(0, next), 36));
			
			int pos = next + 1;
			int nameEnd = desc.indexOf('\b', pos);
			String name = desc.substring(pos, nameEnd);
			
			// Count the type entries after the name.
			int count = -1;
			int ptr = nameEnd;
			do {
				count++;
				ptr++;
			} while ( (ptr = desc.indexOf('\b', ptr)) > -1 );
			
			int len = count - 1;
			Class<?>[] paramTypes = new Class<?>[len];
			Class<?> returnType = null;
			
			// The last type entry is the return type.
			pos = nameEnd + 1;
			for ( int i = 0; i < count; i++ ) {
				ptr = desc.indexOf('\b', pos);
				// Every parsed type passes through returnType, so after the loop it holds the last
				// one, the return type.
				returnType = DynamicLinker7.getClass(Long.parseLong(desc.substring(pos, ptr), 36));
				
				if ( i < len ) {
					paramTypes[i] = returnType;
				}
				
				pos = ptr + 1;
			}
			
			// Search the class and its superclasses.
			Class<?> clazz = owner;
			// Climbs the superclass chain up to Object; a null superclass stops the climb after
			// resolving one fixed class id.
			while ( true ) {
				Method method = DynamicLinker7.findMethod(clazz, name, returnType, len, paramTypes);
				if ( method != null ) {
					cache[id] = method;
					return method;
				}
				
				if ( clazz.getName().equals("java.lang.Object") ) break;
				
				if ( (clazz = clazz.getSuperclass()) == null ) {
					DynamicLinker7.getClass(280961633638690L);
					break;
				}
			}
			
			// Search the interfaces along the hierarchy.
			clazz = owner;
			// The second pass walks the hierarchy again, searching each level's interfaces depth
			// first through findInheritedMethod.
			while ( true ) {
				Class<?>[] interfaces = clazz.getInterfaces();
				if ( interfaces != null ) {
					for ( int i = 0; i < interfaces.length; i++ ) {
						Method method = DynamicLinker7.findInheritedMethod(interfaces[i], name, returnType, len, paramTypes);
						if ( method != null ) {
							cache[id] = method;
							return method;
						}
					}
				}
				
				if ( clazz.getName().equals("java.lang.Object") ) break;
				
				if ( (clazz = clazz.getSuperclass()) == null ) {
					// A null superclass is replaced by a fixed class id so the walk can still
					// reach Object and stop.
					clazz = DynamicLinker7.getClass(280961633638690L);
				}
			}
			
			// When the links fail.
			StringBuffer buffer = new StringBuffer("");
			buffer.append("NoSuchMethodException in ")
			.append(owner.getName())
			.append(' ')
			.append(returnType.getName())
			.append(' ')
			.append(name)
			.append('(');
			
			// Lists parameter types comma separated, e.g. "NoSuchMethodException in A int f(long,
			// int)".
			for ( int i = 0; i < len; i++ ) {
				buffer.append(paramTypes[i].getName());
				if ( i + 1 < len ) buffer.append(", ");
			}
			
			buffer.append(')');
			
			throw new RuntimeException(buffer.toString());
		}
		
		// Only reached when the entry is already resolved; the cast fails if the id was last
		// resolved as a field or class.
		return (Method) data;
	}
	
	private static Field findField(Class<?> clazz, String name, Class<?> fieldType) {
		Field[] fields = clazz.getDeclaredFields();
		
		for ( Field field : fields ) {
			if ( !field.getName().equals(name) ) continue;
			if ( field.getType() != fieldType ) continue;
			
			return field;
		}
		
		return null;
	}
	
	private static Field getField(long n) {
		int id = DynamicLinker7.decodeString(n);
		Object data = cache[id];
		
		if ( data instanceof String ) {
			// The entry holds the owner, the name and the field type id.
			String desc = names[id];
			
			int next = desc.indexOf('\b');
			// The field descriptor has three parts: owner id, name, and a field type id that runs
			// to the end of the string.
			Class<?> owner = DynamicLinker7.getClass(Long.parseLong(desc.substring(0, next), 36));
			
			int pos = next + 1;
			next = desc.indexOf('\b', pos);
			String name = desc.substring(pos, next);
			
			pos = next + 1;
			Class<?> fieldType = DynamicLinker7.getClass(Long.parseLong(desc.substring(pos), 36));
			
			// Loop to resolve the target field.
			Class<?> clazz = owner;
			// At each level the class's own fields are checked first, then its interfaces, then
			// the search moves to the superclass.
			while ( true ) {
				Field field = DynamicLinker7.findField(clazz, name, fieldType);
				if ( field != null ) {
					cache[id] = field;
					return field;
				}
				
				// When the field is not declared by the class itself.
				Class<?>[] interfaces = clazz.getInterfaces();
				if ( interfaces != null ) {
					for ( int i = 0; i < interfaces.length; i++ ) {
						field = DynamicLinker7.findInheritedField(interfaces[i], name, fieldType);
						if ( field != null ) {
							cache[id] = field;
							return field;
						}
					}
				}
				
				// Object is the last class tried; reaching it without a match throws with owner,
				// type and name in the message.
				if ( clazz.getName().equals("java.lang.Object") ) {
					// When the links fail.
					StringBuffer buffer = new StringBuffer("");
					buffer.append("NoSuchFieldException in ")
					.append(owner.getName())
					.append(' ')
					.append(fieldType.getName())
					.append(' ')
					.append(name);
					
					throw new RuntimeException(buffer.toString());
				}
				
				clazz = clazz.getSuperclass();
				if ( clazz == null ) {
					clazz = DynamicLinker7.getClass(280961633638690L);
				}
			}
		}
		
		return (Field) data;
	}
	
	private static Class<?> getClass(long n) {
		int id = DynamicLinker7.decodeString(n);
		Object data = cache[id];
		Class<?> clazz;
		
		try {
			if ( data instanceof String ) {
                // names[id] was filled by decodeString above, so forName receives the decoded
                // class name.
                clazz = Class.forName(names[id]);
				cache[id] = clazz;
				
				return clazz;
			}
        } catch ( Exception e ) {
            throw new RuntimeException(e.toString());
        }
		
		// The cast fails if the entry is a Method or Field rather than a Class.
		clazz = (Class<?>) data;
		
		return clazz;
	}
	
	/**
	 * Depth-first search through an interface and the interfaces it extends; returns null when
	 * nothing matches.
	 */
	private static Field findInheritedField(Class<?> clazz, String name, Class<?> fieldType) {
		Field field = DynamicLinker7.findField(clazz, name, fieldType);
		if ( field != null ) {
			return field;
		}
		
		Class<?>[] interfaces = clazz.getInterfaces();
		if ( interfaces != null ) {
			for ( int i = 0; i < interfaces.length; i++ ) {
				field = DynamicLinker7.findInheritedField(interfaces[i], name, fieldType);
				if ( field != null ) {
					return field;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Same depth-first interface search as findInheritedField, but with the full method match of
	 * findMethod.
	 */
	private static Method findInheritedMethod(Class<?> clazz, String name, Class<?> returnType, int len, Class<?>[] paramTypes) {
		Method method = DynamicLinker7.findMethod(clazz, name, returnType, len, paramTypes);
		if ( method != null ) {
			return method;
		}
		
		Class<?>[] interfaces = clazz.getInterfaces();
		if ( interfaces != null ) {
			for ( int i = 0; i < interfaces.length; i++ ) {
				method = DynamicLinker7.findInheritedMethod(interfaces[i], name, returnType, len, paramTypes);
				if ( method != null ) {
					return method;
				}
			}
		}
		
		return null;
	}
	
	private static int decodeString(long n) {
		// The top 18 bits give the table index; bits 42 to 47 pick an offset and the low 42 bits
		// hold six 7-bit key parts.
		int id = (int) (n >>> 46);
		if ( names[id] != null ) return id;
		
		// Only entries still held as encoded strings need decoding.
		Object data = cache[id];
		if ( !(data instanceof String) ) return id;
		
		int mask = 0;
		
		// Select the offset subtracted from each key part.
		switch ( (int) (n >>> 42 & 0x3FL) ) {
		case 0:
			mask = 55;
			break;
		case 1:
			mask = 40;
			break;
		case 2:
			mask = 50;
			break;
		case 3:
			mask = 60;
			break;
		case 4:
			mask = 63;
			break;
		case 5:
			mask = 59;
			break;
		case 6:
			mask = 20;
			break;
		case 7:
			mask = 53;
			break;
		case 8:
			mask = 13;
			break;
		case 9:
			mask = 54;
			break;
		case 10:
			mask = 5;
			break;
		case 11:
			mask = 8;
			break;
		case 12:
			mask = 36;
			break;
		case 13:
			mask = 14;
			break;
		case 14:
			mask = 34;
			break;
		case 15:
			mask = 0;
			break;
		case 16:
			mask = 38;
			break;
		case 17:
			mask = 4;
			break;
		case 18:
			mask = 57;
			break;
		case 19:
			mask = 23;
			break;
		case 20:
			mask = 46;
			break;
		case 21:
			mask = 27;
			break;
		case 22:
			mask = 41;
			break;
		case 23:
			mask = 47;
			break;
		case 24:
			mask = 28;
			break;
		case 25:
			mask = 26;
			break;
		case 26:
			mask = 3;
			break;
		case 27:
			mask = 39;
			break;
		case 28:
			mask = 31;
			break;
		case 29:
			mask = 12;
			break;
		case 30:
			mask = 44;
			break;
		case 31:
			mask = 58;
			break;
		case 32:
			mask = 48;
			break;
		case 33:
			mask = 32;
			break;
		case 34:
			mask = 11;
			break;
		case 35:
			mask = 51;
			break;
		case 36:
			mask = 29;
			break;
		case 37:
			mask = 43;
			break;
		case 38:
			mask = 21;
			break;
		case 39:
			mask = 15;
			break;
		case 40:
			mask = 6;
			break;
		case 41:
			mask = 7;
			break;
		case 42:
			mask = 18;
			break;
		case 43:
			mask = 30;
			break;
		case 44:
			mask = 45;
			break;
		case 45:
			mask = 49;
			break;
		case 46:
			mask = 42;
			break;
		case 47:
			mask = 62;
			break;
		case 48:
			mask = 16;
			break;
		case 49:
			mask = 35;
			break;
		case 50:
			mask = 19;
			break;
		case 51:
			mask = 9;
			break;
		case 52:
			mask = 25;
			break;
		case 53:
			mask = 61;
			break;
		case 54:
			mask = 22;
			break;
		case 55:
			mask = 56;
			break;
		case 56:
			mask = 2;
			break;
		case 57:
			mask = 1;
			break;
		case 58:
			mask = 52;
			break;
		case 59:
			mask = 33;
			break;
		case 60:
			mask = 10;
			break;
		case 61:
			mask = 24;
			break;
		case 62:
			mask = 37;
			break;
		default:
			mask = 17;
			break;
		}
		
		int val;
		int[] cipher = new int[6];
		
		for ( int i = 0; i < 6; i++ ) {
			// Part i comes from bits 7*(5-i) upward; subtraction wraps modulo 128, so part 10 with
			// offset 55 gives 10 - 55 + 128 = 83.
			val = (int) (n >>> 7 * (5 - i) & 0x7FL) - mask;
			if ( val < 0 ) val = val + 128;
			
			cipher[i] = val;
		}
		
		// Apply the key to the characters; a zero key part ends decoding.
		char[] charData = ((String) data).toCharArray();
		
		for ( int i = 0; i < charData.length; i++ ) {
			// Key parts repeat every six characters.
			val = cipher[i % cipher.length];
			if ( val == 0 ) break;
			
			charData[i] ^= val;
		}
		
		// Cache the result.
		names[id] = new String(charData);
		
		return id;
	}
	
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException uThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	/**
	 * Slot 0 holds the linked call site, slot 1 the bootstrap handle and slot 2 the invoker
	 * handle.
	 */
	private static final AtomicReferenceArray<uCell> statics = new AtomicReferenceArray<>(3);

	/**
	 * Holds either a linked value or the LinkageError from linking, so a failed link fails the
	 * same way on every later use.
	 */
	private static final class uCell {
		final Object value;
		final LinkageError error;

		uCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static uCell keep(int cell, Object value, LinkageError error) {
			// Only the first writer for a slot wins; every racing thread then returns that same
			// cell.
			statics.compareAndSet(cell, null, new uCell(value, error));
			return statics.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Runs a bootstrap method and requires a CallSite whose target type equals arguments[2];
		 * errors pass through and other throwables become BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object site = bootstrap.invokeWithArguments(arguments);
				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			} catch (Error error) {
				throw error;
			} catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		/**
		 * Requires a bootstrap with at least two parameters and a Lookup first, then converts its
		 * result to the class in arguments[2].
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 ||
						bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		/**
		 * Maps reflective failures to the matching LinkageError subtype, keeping a LinkageError
		 * cause as is; other cases become IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError) {
				return (LinkageError) cause.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) {
				error = new IllegalAccessError(cause.getMessage());
			}
			if (cause instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(cause.getMessage());
			}
			if (cause instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(cause.getMessage());
			}
			error.initCause(cause.getCause() == null ? cause : cause.getCause());
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}

	private static String linkSite(int p0, long p1) {
		uCell linkage = statics.get(0);
		if (linkage == null) {
			try {
				linkage = uCell.keep(0, uCell.site(getBootstrap(), MethodHandles.lookup(), "", getType()), null);
			} catch (LinkageError error) {
				linkage = uCell.keep(0, null, error);
			}
		}

		try {
			// invokeExact needs the exact (int, long)String shape, which the String cast and the
			// int and long arguments supply.
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable t) {
			throw uCell.pass(t);
		}
	}

	private static MethodHandle getBootstrap() {
		uCell linkage = statics.get(1);
		if (linkage == null) {
			try {
				// Looked up with getBootstrapType, which matches starter's (Lookup, String,
				// MethodType) signature.
				linkage = uCell.keep(1, MethodHandles.lookup().findStatic(DynamicLinker7.class, "", getBootstrapType()), null);
			} catch (ReflectiveOperationException cause) {
				linkage = uCell.keep(1, null, uCell.failure(cause));
			} catch (LinkageError error) {
				linkage = uCell.keep(1, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType getBootstrapType() {
		return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
	}

	private static MethodType getType() {
		return MethodType.methodType(String.class, int.class, long.class);
	}

	private static MethodHandle getInvoker() {
		uCell linkage = statics.get(2);
		if (linkage == null) {
			try {
				// The type matches invoker's signature, whose handle starter then partially
				// applies.
				linkage = uCell.keep(2, MethodHandles.lookup().findStatic(DynamicLinker7.class, "", getInvokerType()), null);
			} catch (ReflectiveOperationException cause) {
				linkage = uCell.keep(2, null, uCell.failure(cause));
			} catch (LinkageError error) {
				linkage = uCell.keep(2, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType getInvokerType() {
		return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
	}
    
}
