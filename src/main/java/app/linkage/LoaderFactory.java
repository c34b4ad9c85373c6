/*
 * Picks a StreamDecoder for a file name by testing its lower-cased suffix against two strings
 * produced at run time by lazily linked call sites, and falls back to a plain TextureLoader.
 * resolvedCache and decodedNames are parallel five-slot tables indexed by the top bits of a long
 * key. decodeName turns a slot's starting string into text, and resolveClass, resolveField and
 * resolveMethod then replace that slot with the Class, Field or Method they find.
 * bootstrapCallSite, invokeLinked and resolveHandle link a MutableCallSite on its first call and
 * then retarget it to the resolved member. CallLinkage caches each linked site or handle, or its
 * linking error, in one of four atomic cells.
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
import java.security.AccessController;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The StreamDecoder factory - determines the type of StreamDecoder
 * to use for a file name and passes it back
 */
public class LoaderFactory {
	/** Whether the filtering decoder is added to the chain */
	private static boolean useFilter = true;
	/** True once the privileged initialisation has run */
	private static boolean initialized = false;
	private static final String pngLoaderPackage = "org.newdawn.slick.pngloader";
    /**
     * Each slot holds either a String still waiting to be decoded or the resolved Class, Field or
     * Method; every reader uses an instanceof String test to tell which.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Stays null for a slot until decodeName fills it, so a non-null entry means the slot's text
     * is already decoded.
     */
    private static final String[] decodedNames = new String[5];

    static {
        // The tables must be filled before any resolve method runs, because those methods cast or
        // decode whatever the slots hold.
        initTables();
    }

    private static void initTables() {
        Object[] resolvedCache = LoaderFactory.resolvedCache;
        // Slot 1 starts already resolved to int.class, because Class.forName cannot load a
        // primitive type; resolveClass returns it directly, and the preset name makes decodeName
        // return early for this slot.
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;
        decodedNames[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    /**
     * The decoded text has three parts separated by char 8: a base-36 key for the owner class, the
     * field name, and a base-36 key for the field type. For example, "1a", char 8, "size", char 8,
     * "2b" gives owner key 46, name "size" and type key 2*36+11=83. Each key is resolved through
     * resolveClass.
     */
    private static Field resolveField(long encoded) {
        int index = decodeName(encoded);
        Object value = resolvedCache[index];
        if (!(value instanceof String)) {
            return (Field) value;
        }
        String name = decodedNames[index];
        int indexOf = name.indexOf(8);
        Class owner = resolveClass(Long.parseLong(name.substring(0, indexOf), 36));
        indexOf++;
        int indexOf1 = name.indexOf(8, indexOf);
        String fieldName = name.substring(indexOf, indexOf1);
        indexOf1++;
        Class fieldType = resolveClass(Long.parseLong(name.substring(indexOf1), 36));
        Class cursor = owner;
        // The search checks the declared fields of each class from the owner upward, including
        // every interface tree at each level. It stops with a RuntimeException once
        // java.lang.Object has been searched without a match.
        while (true) {
            Field field = findDeclaredField(cursor, fieldName, fieldType);
            if (field != null) {
                // Storing the Field in the slot means later calls return at the instanceof check
                // without parsing the text again.
                resolvedCache[index] = field;
                return field;
            }
            Class[] interfaces = cursor.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Field field1 = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                    if (field1 != null) {
                        resolvedCache[index] = field1;
                        return field1;
                    }
                }
            }
            if ((cursor.getName()).equals("java.lang.Object")) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("NoSuchFieldException in ").append(owner.getName())
                        .append(' ').append(fieldType.getName())
                        .append(' ').append(fieldName);
                throw new RuntimeException(buffer.toString());
            }
            cursor = cursor.getSuperclass();
            // getSuperclass returns null for an interface owner, so the walk continues from the
            // class behind a fixed key instead of failing on a null cursor.
            if (cursor == null) {
                cursor = resolveClass(269206382893812L);
            }
        }
    }

    /**
     * Searches the declared methods first and then each super-interface depth first; it never
     * climbs superclasses and returns null when nothing in the tree matches.
     */
    private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int count, Class[] paramTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, count, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int index = 0; index < interfaces.length; index++) {
                Method method1 = findMethodInHierarchy(interfaces[index], name, returnType, count, paramTypes);
                if (method1 != null) {
                    return method1;
                }
            }
        }
        return null;
    }

    /**
     * Slot text is passed straight to Class.forName and the loaded Class replaces the string. A
     * load failure becomes a RuntimeException carrying only the exception's text.
     */
    private static Class resolveClass(long encoded) {
        Object value = null;
        int index = decodeName(encoded);
        Object value1 = resolvedCache[index];
        try {
            if (value1 instanceof String) {
                Class result = Class.forName(decodedNames[index]);
                resolvedCache[index] = result;
                return result;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        // A slot that is no longer a String must hold a Class here, since the cast is unchecked
        // against other resolved kinds.
        return (Class) value1;
    }

    /**
     * Depth-first twin of findMethodInHierarchy for fields: declared fields first, then every
     * super-interface, returning null when nothing matches.
     */
    private static Field findFieldInHierarchy(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field field1 = findFieldInHierarchy(interfaces[i], name, type);
                if (field1 != null) {
                    return field1;
                }
            }
        }
        return null;
    }

    /**
	 * Create a loader for the file specified
	 * 
	 * @param name The name of the file to load
	 * @return The StreamDecoder chosen for the file name
	 */
	public static StreamDecoder createLoader(String name){
        // Runs the one-time privileged action before useFilter is read, so the first loader
        // request already sees its effect.
        runPrivilegedInit();
		// Suffixes are compared against the lower-cased name, so the match ignores case. A null
		// name fails here with a NullPointerException.
		String lower = name.toLowerCase();
		// The first suffix test wins, so if both produced suffixes could match one name, this
		// branch takes it.
		if (lower.endsWith(decodeStringSite(4338, 311887625511403L))) {
			return new DirectDecoder();
		} else if (lower.endsWith(decodeNameSite(4339, 311887625511403L))) {
			// When useFilter is true, the PngTextureDecoder is added before the TextureLoader, so
			// the chain holds them in that order; otherwise it holds only the TextureLoader.
			ChainedDecoder chained = new ChainedDecoder();
			if (LoaderFactory.useFilter) {
				chained.add(new PngTextureDecoder());
			}
			chained.add(new TextureLoader());
			return chained;
		}
		// Every other name, including an empty one, gets a plain TextureLoader.
		return new TextureLoader();
	}

	/**
	 * @see #useFilter
	 * 
	 * @return The value of the configuration
	 */
    static boolean getUseFilter() {
		return LoaderFactory.useFilter;
	}

    /**
     * After the owner key and method name, the text holds one base-36 key per parameter and then
     * the return type key, and each key ends with char 8. With two parameters there are three
     * trailing separators, so count is 3, paramCount is 2, and the third key becomes the return
     * type.
     */
    private static Method resolveMethod(long encoded) {
        int index = decodeName(encoded);
        Object value = resolvedCache[index];
        if (!(value instanceof String)) {
            return (Method) value;
        }
        String name = decodedNames[index];
        int indexOf = name.indexOf(8);
        Class owner = resolveClass(Long.parseLong(name.substring(0, indexOf), 36));
        indexOf++;
        int indexOf1 = name.indexOf(8, indexOf);
        String methodName = name.substring(indexOf, indexOf1);
        int count = -1;
        int scan = indexOf1;
        // Counts the separators after the method name; the text needs at least one key there, or
        // paramCount would be negative.
        do {
            count++;
            scan++;
        } while ((scan = name.indexOf(8, scan)) > -1);
        int paramCount;
        Class[] paramTypes = new Class[paramCount = count - 1];
        Class returnType = null;
        int pos = indexOf1 + 1;
        // Every key is resolved in turn; only the first paramCount keys are stored as parameters,
        // so returnType ends up holding the last key.
        for (int k = 0; k < count; k++) {
            int next = name.indexOf(8, pos);
            returnType = resolveClass(Long.parseLong(name.substring(pos, next), 36));
            if (k < paramCount) {
                paramTypes[k] = returnType;
            }
            pos = next + 1;
        }
        Class cursor = owner;
        // First pass: only declared methods of the owner and its superclasses, up to
        // java.lang.Object or until a superclass is null.
        while (true) {
            Method method = findDeclaredMethod(cursor, methodName, returnType, paramCount, paramTypes);
            if (method != null) {
                resolvedCache[index] = method;
                return method;
            }
            if ((cursor.getName()).equals("java.lang.Object")) {
                break;
            }
            cursor = cursor.getSuperclass();
            if (cursor == null) {
                resolveClass(269206382893812L);
                break;
            }
        }
        Class ifaceCursor = owner;
        // Second pass: the interface trees of each class in the chain, with a null superclass
        // replaced by the fixed-key class so interface owners are still walked.
        while (true) {
            Class[] interfaces;
            if ((interfaces = ifaceCursor.getInterfaces()) != null) {
                for (int k = 0; k < interfaces.length; k++) {
                    Method method = findMethodInHierarchy(interfaces[k], methodName, returnType, paramCount, paramTypes);
                    if (method != null) {
                        resolvedCache[index] = method;
                        return method;
                    }
                }
            }
            if ((ifaceCursor.getName()).equals("java.lang.Object")) {
                break;
            }
            ifaceCursor = ifaceCursor.getSuperclass();
            if (ifaceCursor == null) {
                ifaceCursor = resolveClass(269206382893812L);
            }
        }
        // The message reads like "NoSuchMethodException in Owner void run(int, long)", with the
        // parameters separated by commas.
        StringBuffer buffer = new StringBuffer();
        buffer.append("NoSuchMethodException in ").append(owner.getName())
                .append(' ').append(returnType.getName())
                .append(' ').append(methodName).append('(');
        int k = 0;
        while (k < paramCount) {
            buffer.append(paramTypes[k].getName());
            if (++k < paramCount) {
                buffer.append(", ");
            }
        }
        buffer.append(')');
        throw new RuntimeException(buffer.toString());
    }

    /**
     * The first target collects all call arguments into an Object[] and puts lookup, site, name
     * and type in front of them. It then routes to invokeHandle's method, whose type matches
     * invokeLinked. explicitCastArguments adapts that Object-returning handle back to the site's
     * exact type.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception ex) {
            // Any failure while building the target surfaces as a RuntimeException naming the
            // call-site name and type, with the original exception kept as its cause.
            throw new RuntimeException("" + " : " + name +
                    " : " + type.toString(), ex);
        }
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long encoded) {
        // The first character of the call-site name selects the access kind: 'É' getter, 'ß'
        // setter, 'Q' static getter, 'Ù' static setter, 'J' virtual, 'æ' static method. Any other
        // character gives a special invoke with the declaring class as caller.
        char kind = name.charAt(0);
        Object placeholder = null;
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind == 'É' || kind == 'ß' || kind == 'Q' || kind == 'Ù') {
                field = resolveField(encoded);
                Class declaringClass = field.getDeclaringClass();
                String fieldName = field.getName();
                Class type1 = field.getType();
                if (kind == 'É') {
                    handle = lookup.findGetter(declaringClass, fieldName, type1);
                } else if (kind == 'ß') {
                    handle = lookup.findSetter(declaringClass, fieldName, type1);
                } else if (kind == 'Q') {
                    handle = lookup.findStaticGetter(declaringClass, fieldName, type1);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, fieldName, type1);
                }
            } else {
                method = resolveMethod(encoded);
                Class declaringClass = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType type1 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'J') {
                    handle = lookup.findVirtual(declaringClass, methodName, type1);
                } else if (kind == 'æ') {
                    handle = lookup.findStatic(declaringClass, methodName, type1);
                } else {
                    handle = lookup.findSpecial(declaringClass, methodName, type1, declaringClass);
                }
            }
            // The site's last parameter is the long key, which the member does not take, so it is
            // dropped. For example, a virtual handle (Owner,int)R becomes (Owner,int,long)R to
            // match the site.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception ex) {
            // The message names the exception class, the field or method resolved before the
            // failure or " null ", and the exception text.
            StringBuilder builder = new StringBuilder();
            builder.append(ex.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(ex.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            // The key is read from the last collected argument, which asCollector boxed as a Long.
            MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
            // Retargeting means later calls through this site go straight to the member and skip
            // resolution.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // This first call still has to run, so the same arguments are spread into the new
            // handle, which also takes the trailing long.
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, checked or not, unchanged rather than wrapped.
            throw rethrowUnchecked(thrown);
        }
    }

    private static void runPrivilegedInit() {
		if (!LoaderFactory.initialized) {
			// The flag is set before the action runs, so it is tried at most once even if it
			// throws, and any failure is ignored so loader creation continues.
			LoaderFactory.initialized = true;
			try {
				AccessController.doPrivileged(new PropertyCheckAction());
			} catch (Throwable ignored) {
            }
		}
	}
	
	/**
	 * Sets the useFilter.
	 * @param b The useFilter to set
	 * @return The value set
	 */
    static boolean setUseFilter(boolean b) {
		// Returning the value lets a caller set and test it in one expression; only loaders
		// created afterwards see the change.
		useFilter = b;
        return b;
	}

    private static int decodeName(long encoded) {
        // The slot index is the top bits of the key, so for these five-slot tables it must be in
        // the range 0 to 4.
        int index = (int) (encoded >>> 46);
        if (decodedNames[index] != null) {
            return index;
        }
        Object value = resolvedCache[index];
        if (!(value instanceof String)) {
            return index;
        }
        int shift;
        // Six bits of the key, from position 42, choose one of 64 cases, each giving a value that
        // is subtracted from every key byte below.
        switch ((int) (encoded >>> 42 & 63L)) {
            case 0:
                shift = 30;
                break;
            case 1:
                shift = 29;
                break;
            case 2:
                shift = 7;
                break;
            case 3:
                shift = 24;
                break;
            case 4:
                shift = 54;
                break;
            case 5:
                shift = 36;
                break;
            case 6:
                shift = 58;
                break;
            case 7:
                shift = 56;
                break;
            case 8:
                shift = 14;
                break;
            case 9:
                shift = 41;
                break;
            case 10:
                shift = 51;
                break;
            case 11:
                shift = 43;
                break;
            case 12:
                shift = 8;
                break;
            case 13:
                shift = 25;
                break;
            case 14:
                shift = 28;
                break;
            case 15:
                shift = 48;
                break;
            case 16:
                shift = 26;
                break;
            case 17:
                shift = 0;
                break;
            case 18:
                shift = 60;
                break;
            case 19:
                shift = 33;
                break;
            case 20:
                shift = 15;
                break;
            case 21:
                shift = 9;
                break;
            case 22:
                shift = 42;
                break;
            case 23:
                shift = 34;
                break;
            case 24:
                shift = 22;
                break;
            case 25:
                shift = 53;
                break;
            case 26:
                shift = 21;
                break;
            case 27:
                shift = 6;
                break;
            case 28:
                shift = 37;
                break;
            case 29:
                shift = 50;
                break;
            case 30:
                shift = 38;
                break;
            case 31:
                shift = 12;
                break;
            case 32:
                shift = 23;
                break;
            case 33:
                shift = 61;
                break;
            case 34:
                shift = 17;
                break;
            case 35:
                shift = 32;
                break;
            case 36:
                shift = 13;
                break;
            case 37:
                shift = 31;
                break;
            case 38:
                shift = 59;
                break;
            case 39:
                shift = 46;
                break;
            case 40:
                shift = 44;
                break;
            case 41:
                shift = 39;
                break;
            case 42:
                shift = 55;
                break;
            case 43:
                shift = 4;
                break;
            case 44:
                shift = 47;
                break;
            case 45:
                shift = 19;
                break;
            case 46:
                shift = 2;
                break;
            case 47:
                shift = 45;
                break;
            case 48:
                shift = 1;
                break;
            case 49:
                shift = 40;
                break;
            case 50:
                shift = 11;
                break;
            case 51:
                shift = 57;
                break;
            case 52:
                shift = 35;
                break;
            case 53:
                shift = 49;
                break;
            case 54:
                shift = 27;
                break;
            case 55:
                shift = 5;
                break;
            case 56:
                shift = 16;
                break;
            case 57:
                shift = 52;
                break;
            case 58:
                shift = 18;
                break;
            case 59:
                shift = 62;
                break;
            case 60:
                shift = 20;
                break;
            case 61:
                shift = 3;
                break;
            case 62:
                shift = 10;
                break;
            default:
                shift = 63;
        }
        int shiftBase = shift;
        int k = 0;
        int[] keys = new int[6];
        // Six 7-bit groups are taken from bit 35 down to bit 0, and the chosen value is subtracted
        // with wraparound into 0..127. For example, a group of 5 with 30 subtracted gives -25,
        // which becomes 103.
        for (k = 0; k < 6; k++) {
            int key = (int) (encoded >>> 7 * (5 - k) & 127L) - shiftBase;
            if (key < 0) {
                key += 128;
            }
            keys[k] = key;
        }
        char[] chars = ((String) value).toCharArray();
        // Character k is XORed with keys[k % 6], so the six keys repeat along the text. A zero key
        // stops the loop and leaves the remaining characters as they are.
        for (k = 0; k < chars.length; k++) {
            int key = keys[k % keys.length];
            if (key == 0) {
                break;
            }
            chars[k] = (char) (chars[k] ^ key);
        }
        decodedNames[index] = new String(chars);
        return index;
    }

    /**
     * Matches by exact name and identical field type among declared fields of any access, and
     * returns the first match or null.
     */
    private static Field findDeclaredField(Class type, String name, Class fieldType) {
        for (Field field : type.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    /**
     * A method matches only when its name, return type, parameter count and every parameter type
     * are identical; the first match in getDeclaredMethods order is returned.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int count, Class[] paramTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getReturnType() != returnType) {
                continue;
            }
            Class[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length != count) {
                continue;
            }
            int index = 0;
            while (true) {
                if (index >= count) {
                    return method;
                }
                if (parameterTypes[index] != paramTypes[index]) {
                    break;
                }
                index++;
            }
        }
        return null;
    }

    /**
     * The cast to T is erased, so the original Throwable is thrown unchanged without a throws
     * clause. The RuntimeException return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it; get rethrows that
     * error on every call, so a failed link keeps failing the same way.
     */
    private static final class CallLinkage {
        /**
         * Cell 0 is decodeStringSite's site, 1 the bootstrap handle, 2 decodeNameSite's site, and
         * 3 the invoke handle.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null means the first stored result wins when threads race, and
            // every caller gets back that shared cell content.
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the expected MethodType. The result must be a CallSite whose target has
         * exactly that type; Errors pass through and any other failure is wrapped in
         * BootstrapMethodError.
         */
        static Object createSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object createConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first, and the
                // result is cast through identity to the class passed in arguments[2].
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((java.lang.Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is. Otherwise the reflective exception maps
            // to the matching error, IncompatibleClassChangeError is used for other kinds, and the
            // cause is set to the original cause or to the exception itself.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as rethrowUnchecked, so linking callers can pass any Throwable
         * through unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    // Call sites linked lazily on first use and cached in CallLinkage.cells.

    private static String decodeStringSite(int id, long key) {
        // The site is linked once with the bootstrap handle and the type (int,long)String. A
        // LinkageError during linking is cached in cell 0 and rethrown on each later call.
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact call type; the String cast and the int and long
            // arguments make it (int,long)String, which createSite has already checked against the
            // target.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                // The handle must be a static method of this class with the standard (Lookup,
                // String, MethodType) to CallSite shape. A lookup failure is converted by
                // toLinkageError and cached.
                linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(LoaderFactory.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = CallLinkage.keep(1, null, CallLinkage.toLinkageError(e));
            } catch (LinkageError e) {
                linked = CallLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        java.lang.Class<?>[] parameters = new java.lang.Class<?>[]{MethodHandles.Lookup.class,
                String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(CallSite.class, parameters);
    }

    private static java.lang.invoke.MethodType stringSiteType() {
        java.lang.Class<?>[] parameters = new java.lang.Class<?>[]{int.class, long.class};
        return java.lang.invoke.MethodType.methodType(String.class, parameters);
    }

    private static String decodeNameSite(int id, long key) {
        // Uses its own cell 2, so this site links and fails independently of decodeStringSite's
        // cell 0.
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2, CallLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodHandle invokeHandle() {
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                // Looks up a static method of this class of the invokeType shape and caches it in
                // cell 3; bootstrapCallSite uses it as the first target of every site.
                linked = CallLinkage.keep(3, MethodHandles.lookup().findStatic(LoaderFactory.class, "", invokeType()), null);
            } catch (ReflectiveOperationException e) {
                linked = CallLinkage.keep(3, null, CallLinkage.toLinkageError(e));
            } catch (LinkageError e) {
                linked = CallLinkage.keep(3, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType invokeType() {
        // This parameter list matches invokeLinked's signature, which is what lets the collected
        // call arguments arrive as the final Object[].
        java.lang.Class<?>[] parameters = new java.lang.Class<?>[]{MethodHandles.Lookup.class,
                MutableCallSite.class, String.class, java.lang.invoke.MethodType.class, Object[].class};
        return java.lang.invoke.MethodType.methodType(Object.class, parameters);
    }
}
