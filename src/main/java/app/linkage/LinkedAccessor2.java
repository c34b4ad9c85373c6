/*
 * Resolves fields, methods and classes at run time from packed long specs, and links them into
 * call sites through method handles. A spec's upper bits pick an entry of the shared static tables
 * values and names. decodeName turns an entry's encoded string into a name once, and resolveClass,
 * resolveField and resolveMethod parse that name into a Class, Field or Method, then overwrite the
 * entry with the result so later lookups skip the work. bootstrap builds a MutableCallSite whose
 * first call goes to a collector handle of dispatch's shape; dispatch then installs a getter,
 * setter or invoker handle as the site's target. CallSiteLinkage caches the decoding call site and
 * two bootstrap handles in once-only cells, and the instance initializer uses the decoder to build
 * the float accessor that read delegates to.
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

/**
 * Instances run super(...) first and then the instance initializer, so invoker is built after
 * AbstractBridge has been constructed.
 */
public class LinkedAccessor2 extends AbstractBridge {
    
    /**
     * Assigned once per instance by the initializer; read is its only user here.
     */
    private final Accessor2 invoker;
    
    /**
     * Static and shared by all instances; it starts as null and is reached through setCachedInts
     * and getCachedInts.
     */
    private static int[] cachedInts;

    {
        // decodeSite must link its call site before this binding can be built, so a LinkageError
        // stored in cell 0 makes every construction fail.
        invoker = newTypedBinding( decodeSite(269, 318554718346201L), false, float.class);
    }
    
    public LinkedAccessor2() {
        super(Strings.get( 268 ));
    }

    /**
     * Table entries: an encoded string until resolved, then the resolved Class, Field or Method.
     */
    private static final Object values[] = new Object[ 5 ];
    
    /**
     * Decoded strings for the entries of {@link #values}.
     */
    private static final String names[] = new String[ values.length ];
    static {
        // values and names are declared above this block, so both arrays exist when initTables
        // fills values.
        initTables();
        if (getCachedInts() != null) {
            setCachedInts( new int[1] );
        }
    }

    /**
     * Returns the method declared by the given class with the given name, return type
     * and parameter types, or null.
     */
    private static Method findMethod(Class clazz, String methodName, Class retType,
                                        int numParams, Class[] params)  {
        Class methodParams[]; 
        
        // Name and exact return type are checked first, then each parameter type by identity; one
        // mismatch continues with the next declared method. Only members declared by clazz itself
        // are seen, so callers walk superclasses and interfaces themselves, and params must hold
        // at least numParams entries.
        outer_loop:
        for (Method method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(methodName) 
                    && method.getReturnType() == retType ) {
                methodParams = method.getParameterTypes();
                if (methodParams.length == numParams) {
                    for (int i = 0; i < numParams; i++) {
                        if (methodParams[i] != params[i]) {
                            continue outer_loop;
                        }
                    }
                    return method;
                }
            }
        }
        return null;
    }
    
    /**
     * Search the given class for a field contained by the class
     * that matches the given parameters.
     */
    private static Field findField(Class clazz, String name, Class fieldType) {
        // Matches only fields declared directly by clazz, comparing the type by identity, so a
        // field of a subtype or supertype of fieldType does not match.
        for (Field field : clazz.getDeclaredFields()) {
            if (field.getName().equals(name) 
                    && field.getType() == fieldType
                    ) {
                return field;
            }
        }
        return null;
    }
    
    /**
     * Each call goes through the Accessor2 built by the initializer; invokeRead is the static
     * entry point to this method.
     */
    private float read(Object obj){ 
        return invoker.getFloat( obj ); 
    }

    /**
     * Resolves the field or method named by the spec and returns a handle to it that
     * ignores the trailing long argument.
     */
    private static MethodHandle linkHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind,
                                           MethodType type, long spec) {
        char op = kind.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (op != 'L' && op != '\u00e5' && op != 'y' && op != 'f') {
                method = resolveMethod(spec);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                // The lookup type is rebuilt from the reflected Method, so it matches the declared
                // signature exactly.
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (op == 'C') {
                    handle = lookup.findVirtual(owner, name, methodType);
                } else if (op == 'n') {
                    handle = lookup.findStatic(owner, name, methodType);
                } else {
                    handle = lookup.findSpecial(owner, name, methodType, owner);
                }
            } else {
                field = resolveField(spec);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (op == 'L') {
                    handle = lookup.findGetter(owner, name, fieldType);
                } else if (op == '\u00e5') {
                    handle = lookup.findSetter(owner, name, fieldType);
                } else if (op == 'y') {
                    handle = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, name, fieldType);
                }
            }
            // The site type carries the spec as its last long parameter, so an ignored long is
            // added there. For example, a getter (Owner)float with site type (Owner,long)float
            // gets long inserted at index 1.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // Any failure, including resolve errors, becomes a RuntimeException whose message
            // holds the exception class, the member resolved so far (if any) and the exception
            // text.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * First call of a linked site: binds the resolved handle as the site's target and invokes it.
     */
    private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String kind,
                                   MethodType type, Object[] args) {
        try {
            // The boxed spec is the last element of args because it is the site's final parameter.
            MethodHandle handle = linkHandle(lookup, site, kind, type, ((Long) args[args.length - 1]).longValue());
            // Later calls go straight to the resolved handle. A thread that still sees the old
            // target runs dispatch again, and the cached table entry makes that repeat cheap.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // This first call spreads args over the handle; invoke rather than invokeExact allows
            // the boxing and casting that Object arguments need.
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable any) {
            // rethrow passes any Throwable, checked ones too, up unchanged.
            throw rethrow(any);
        }
    }

    /**
     * Sets the int cache.
     */
    public static void setCachedInts(int[] values) {
        LinkedAccessor2.cachedInts = values;
    }

    /**
     * Returns the int cache.
     */
    public static int[] getCachedInts() {
        return LinkedAccessor2.cachedInts;
    }

    /**
     * Decodes the table entry selected by the spec into {@link #names} once and returns its index.
     */
    private static int decodeName(long spec) {

        // The index is every bit from 46 up, and offset is the six bits from 42 up, which overlap
        // the two lowest index bits. For example, spec = 2L << 46 gives index 2 and offset (2 <<
        // 4) & 0x3F = 32, so base becomes 36.
        final int index = (int)(spec >>> 46), offset = (int)(spec >>> 42 & 0x3F);
        // Decoding runs at most once per index, and only while the entry still holds a String;
        // resolved entries are left as they are.
        if (names[ index ] == null) { Object value;
            if ((value = values[ index ]) instanceof String) {
                int base = 0; 
                
                // offset ranges from 0 to 63; 63 falls through to the default.
                switch( offset ) {
                    case 0: base = 23; break;
                    case 1: base = 31; break;
                    case 2: base = 18; break;
                    case 3: base = 38; break;
                    case 4: base = 0; break;
                    case 5: base = 50; break;
                    case 6: base = 25; break;
                    case 7: base = 52; break;
                    case 8: base = 1; break;
                    case 9: base = 42; break;
                    case 10: base = 8; break;
                    case 11: base = 13; break;
                    case 12: base = 41; break;
                    case 13: base = 39; break;
                    case 14: base = 46; break;
                    case 15: base = 14; break;
                    case 16: base = 37; break;
                    case 17: base = 62; break;
                    case 18: base = 16; break;
                    case 19: base = 44; break;
                    case 20: base = 29; break;
                    case 21: base = 34; break;
                    case 22: base = 21; break;
                    case 23: base = 47; break;
                    case 24: base = 58; break;
                    case 25: base = 11; break;
                    case 26: base = 53; break;
                    case 27: base = 22; break;
                    case 28: base = 61; break;
                    case 29: base = 56; break;
                    case 30: base = 7; break;
                    case 31: base = 54; break;
                    case 32: base = 36; break;
                    case 33: base = 63; break;
                    case 34: base = 57; break;
                    case 35: base = 5; break;
                    case 36: base = 45; break;
                    case 37: base = 17; break;
                    case 38: base = 43; break;
                    case 39: base = 3; break;
                    case 40: base = 24; break;
                    case 41: base = 40; break;
                    case 42: base = 60; break;
                    case 43: base = 4; break;
                    case 44: base = 30; break;
                    case 45: base = 6; break;
                    case 46: base = 59; break;
                    case 47: base = 48; break;
                    case 48: base = 26; break;
                    case 49: base = 49; break;
                    case 50: base = 32; break;
                    case 51: base = 9; break;
                    case 52: base = 33; break;
                    case 53: base = 51; break;
                    case 54: base = 2; break;
                    case 55: base = 35; break;
                    case 56: base = 10; break;
                    case 57: base = 15; break;
                    case 58: base = 28; break;
                    case 59: base = 20; break;
                    case 60: base = 55; break;
                    case 61: base = 27; break;
                    case 62: base = 19; break;
                    default: base = 12;
                }

                int[] rotations = new int[6];
                int i=0, j=0, len, n;
                /* Extract the 7 bit key for each position, shifted down by the base. */
                for( ; i < rotations.length; i++) {
                    // Group i holds bits 7*(5-i) to 7*(5-i)+6, so rotations[0] comes from bits 35
                    // to 41 and rotations[5] from bits 0 to 6. Wrapping negatives by 128 keeps
                    // each key in 0 to 127; for example, a group of 20 with base 36 gives -16,
                    // then 112.
                    rotations[i] = (int)(spec >>> (7*(rotations.length - 1 - i)) & 0x7F) - base;
                    if (rotations[i] < 0) rotations[i] += 128;
                }
                char[] cstr = ((String)value).toCharArray();
                len = cstr.length;
                /* XOR each char with its key; a zero key ends the decoding. */
                for(; j < len; j++) {
                    // The six keys repeat along the string, and a zero key stops decoding, so the
                    // remaining characters keep their stored values.
                    n = rotations[j % rotations.length];
                    if (n == 0) break;
                    cstr[ j ]^= n;
                }
                names[ index ] = new String(cstr);
            }}
        
        return index;
    }

    private static Field resolveField(long spec) {

        // The decoded key has three parts split by char 8: the owner's class spec in base 36, the
        // field name, and the field type's class spec in base 36. Each class spec goes back
        // through resolveClass, so this one lookup can decode and load other entries.
        int index = decodeName( spec );
        Object value = values[ index ];
        
        if (value instanceof String) {
            String key = names[ index ];
            int cut = key.indexOf((char)8),
                cut1=cut + 1,
                cut2=key.indexOf((char)8, cut1);
                
            Class objectType = resolveClass( Long.parseLong(key.substring(0, cut), Character.MAX_RADIX) );
            String targetName = key.substring(cut1, cut2);
            Class fieldType =  resolveClass( Long.parseLong(key.substring(cut2+1), Character.MAX_RADIX) );
            
            Class clazz = objectType;
            Field field;
            Class[] interfaces;
            while (true) {
                // For each class the order is: its own declared fields, then its interfaces
                // depth-first, then its superclass; the first hit is cached in values.
                if ((field = findField(clazz, targetName, fieldType)) != null) {
                    values[ index ] = field;
                    return field;
                }
                // search any super interfaces
                if ((interfaces = clazz.getInterfaces()) != null) {
                    for (int i=0; i<interfaces.length; i++) {
                        if ((field = findFieldInInterfaces(interfaces[i], targetName, fieldType)) != null) {
                            values[ index ] = field;
                            return field;
                        }
                    }
                }
                // no field found yet
                if (clazz.getName().equals("java.lang.Object")) {
                    StringBuffer buf = new StringBuffer();
                    buf.append("NoSuchFieldException in ")
                        .append(objectType.getName())
                            .append(' ').append(fieldType.getName())
                                .append(' ').append(targetName);
                    throw new RuntimeException(buf.toString());
                }
                clazz = clazz.getSuperclass();
                // getSuperclass returns null for interfaces and primitives; the walk then goes on
                // from the class resolved by this fixed spec.
                if (clazz == null) {
                    clazz = resolveClass(270520997130971L);
                }
            }
        }
        // Entries resolved earlier return the cached Field without parsing.
        return ((Field)value);
    }
    

    private static Method resolveMethod(long spec) {
        
        int index = decodeName( spec );
        Object value = values[ index ];
        
        if (value instanceof String) {
            
            // After the owner spec and the name, the key lists each parameter's class spec and
            // then the return type's spec, each followed by char 8. For example, owner, name, P, R
            // with a separator after each part gives one parameter P and return type R.
            String key = names[ index ];
            Class objectType;
            int cut = key.indexOf((char)8),
                cut1=key.indexOf((char)8, cut + 1), 
                cut2;
                
            // resolve object type
            objectType = resolveClass( Long.parseLong(key.substring(0, cut), Character.MAX_RADIX) );
            // extract method name
            String methodName = key.substring(cut + 1, cut1);
            // count the type entries after the name
            int numParams = -1;
            cut2 = cut1;
                // The loop counts the separators after the name; with a separator after each type,
                // one less than that count is the number of parameters.
                do {cut2 = key.indexOf((char)8, cut2+1);
                    numParams++;
                } while (cut2 > -1);
                
            Class paramTypes[] = new Class[ numParams = numParams-1 ],
                    retType = null;
                        
            // parse parameter types and ret type
            int start = cut1 + 1;
            // One extra pass reads the return type; after the loop retType holds the last type
            // parsed, which is the return type.
            for (int i = 0; i < paramTypes.length+1; i++) {
                cut2 = key.indexOf((char)8, start);
                retType = resolveClass( Long.parseLong(key.substring(start, cut2), Character.MAX_RADIX));

                if (i < paramTypes.length) {
                    paramTypes[ i ] = retType;
                }
                start = cut2 + 1;
            }

            // search the class chain first, then the interfaces.
            Method method;
            Class[] interfaces;
            
            Class clazz = objectType;
            // The first walk checks only the class chain, so a method declared by a class or
            // superclass wins over one from an interface.
            while(true) {
                if ((method = findMethod(clazz, methodName, retType, paramTypes.length, 
                        paramTypes)) != null) {
                    values[ index ] = method;
                    return method;
                }
                if (clazz.getName().equals("java.lang.Object")) break;
                clazz = clazz.getSuperclass();
                if (clazz == null) {
                    clazz = resolveClass(270520997130971L);
                    break;
                }
            }
            clazz = objectType;
            // The second walk starts again at objectType and searches each class's interfaces
            // depth-first.
            while(true) {
                if ((interfaces = clazz.getInterfaces()) != null) {
                    for (int i=0; i<interfaces.length; i++) {
                        if ((method = findMethodInInterfaces(interfaces[i], methodName, retType, paramTypes.length,
                                paramTypes)) != null) {
                            values[ index ] = method;
                            return method;
                        }
                    }
                }
                // no top level match.
                if (clazz.getName().equals("java.lang.Object")) {
                    StringBuffer buf = new StringBuffer();
                    buf.append("NoSuchMethodException in ")
                        .append(objectType.getName())
                            .append(' ').append(retType.getName())
                                .append(' ').append(methodName)
                                    .append('(');
                    for (int i = 0; i < paramTypes.length; i++) {
                        buf.append(paramTypes[i].getName());
                        if (i + 1 < paramTypes.length) {
                            buf.append(", ");
                        }
                    }
                    buf.append(')');
                    throw new RuntimeException(buf.toString());
                }
                clazz = clazz.getSuperclass();
                // For a class with no superclass, the walk goes on from the class named by the
                // fixed spec.
                if (clazz == null) {
                    clazz = resolveClass(270520997130971L);
                }
            }
        }
        // Entries resolved earlier return the cached Method without parsing.
        return ((Method)value);
    }

    private static Method findMethodInInterfaces(Class clazz, String methodName,
            Class retType, int numParams, Class[] paramTypes) {
        
        Method method;
        Class[] interfaces;
            
        // Depth-first: the interface itself, then each super-interface in declaration order; the
        // first match wins.
        if ((method = findMethod(clazz, methodName, retType, numParams, paramTypes)) != null) {
            return method;
        }
        // search for any super interfaces
        if ((interfaces = clazz.getInterfaces()) != null) {
            for (int i=0; i<interfaces.length; i++) {
                if ((method = findMethodInInterfaces(interfaces[i], methodName, retType, 
                        numParams, paramTypes)) != null) {
                    return method;
                }
            }
        }
        return null;
    }
    

    private static Field findFieldInInterfaces(Class clazz, String fieldName, Class fieldType) {
        
        Field field;
        Class[] interfaces;
            
        // Same depth-first order as findMethodInInterfaces, applied to fields.
        if ((field = findField(clazz, fieldName, fieldType)) != null) {
            return field;
        }
        // search for any super interfaces
        if ((interfaces = clazz.getInterfaces()) != null) {
            for (int i=0; i<interfaces.length; i++) {
                if ((field = findFieldInInterfaces(interfaces[i], fieldName, fieldType)) != null) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * This package-level static entry point lets callers read the float through an instance
     * without access to the private method.
     */
    static float invokeRead(LinkedAccessor2 accessor, Object obj) { return accessor.read(obj); }

    /**
     * @return The {@link Class} named by the decoded table entry of the spec, loaded once and cached.
     */
    private static Class resolveClass(long aglory) {
        Object glory; Class result = null;
        // the bits from 46 up select the table index
        final int serenity = decodeName(aglory);
        // On first use the decoded name goes to Class.forName, which loads and initializes the
        // class with this class's loader; the entry is then replaced by the Class.
        if ((glory = values[serenity]) instanceof String) {
            try {
                Class tranquility = result = Class.forName((String) names[serenity]);
                values[serenity] = tranquility;
            } catch (Exception any) {
                // Loading failures keep only their toString text; the original exception is not
                // attached.
                throw new RuntimeException(any.toString());
            }
        } else {
            // Entries already holding a Class, such as entry 1, return without any decoding or
            // loading.
            result = (Class) glory;
        }
        return result;
    }
    
    private static void initTables() {
        // Entry 1 starts as int.class with a name preset, so resolveClass returns the primitive
        // type without calling forName; the other entries start as strings and are decoded on
        // first use.
        values[0] = "";
        values[1] = int.class;names[1] = "java/lang/Integer";
        values[2] = "";
        values[3] = "";
        values[4] = "";
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable any) throws T {
        // The unchecked cast to T is erased, so any Throwable, checked included, is thrown as-is;
        // the return type lets callers write throw rethrow(x).
        throw (T) any;
    }
    
    /*
     *  Lazily linked, once-only cells for call sites and handles.
     */
    private static final class CallSiteLinkage {

        /** Indexed assignment for cells. */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);

        /** All published sites will have a link or an error. Never both. */
        final Object value; final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet installs a result only in an empty cell, and the cell is read back, so
            // threads that race all get the first stored result.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is rethrown on each call, so a failed link is not retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bsm, Object... args) {
            try {
                // args are the lookup, the name and the requested MethodType, in that order. The
                // result must be a CallSite whose target type equals args[2], or a
                // ClassCastException or WrongMethodTypeException is wrapped.
                Object result = bsm.invokeWithArguments(args);
                if (!((result instanceof CallSite)))
                    throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable any) {
                throw new BootstrapMethodError(any);
            }
        }

        static Object constant(MethodHandle bsm, Object... args) {
            // The bootstrap must take at least two parameters with a Lookup first.
            // identity((Class) args[2]) converts the result to the requested type, failing with
            // ClassCastException on a mismatch.
            if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class)
                throw new BootstrapMethodError();
            try {
                return MethodHandles.identity((Class) args[2]).invoke((bsm.invokeWithArguments(args)));
            } catch (Error error) {
                throw error;
            } catch (Throwable any) {
                throw new BootstrapMethodError(any);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflective) {
            // A LinkageError cause is returned unchanged. Otherwise each reflective exception maps
            // to the matching error, with IncompatibleClassChangeError as the fallback, and the
            // cause is set to the underlying cause or, if there is none, the exception itself.
            if (reflective.getCause() instanceof LinkageError) {
                return (LinkageError) reflective.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof IllegalAccessException)
                error = new IllegalAccessError(reflective.getMessage());
            if (reflective instanceof NoSuchMethodException)
                error = new NoSuchMethodError(reflective.getMessage());
            if (reflective instanceof NoSuchFieldException)
                error = new NoSuchFieldError(reflective.getMessage());
            error.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable any) throws T {
            // Same erasure trick as rethrow, for callers inside CallSiteLinkage.
            throw (T) any;
        }
    }

    private static String decodeSite(int spec, long glory) {
        // Cell 0 holds the decoder call site of type (int,long)String. It is built once by the
        // bootstrap handle from decodeHandle, and a LinkageError is stored there instead so later
        // calls rethrow it.
        CallSiteLinkage concrete = CallSiteLinkage.cells.get(0);
        if (concrete == null) {
            try {
                concrete = CallSiteLinkage.keep(0, CallSiteLinkage.site(decodeHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                concrete = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact takes its type from the static types here, (int,long)String through the
            // String cast, which must equal decoderType or the call throws
            // WrongMethodTypeException.
            return (String) ((CallSite) concrete.get()).getTarget().invokeExact(spec, glory);
        } catch (Throwable any) {
            throw CallSiteLinkage.pass(any);
        }
    }

    private static MethodHandle decodeHandle() {
        // Cell 1 caches the static bootstrap handle of bootstrapType's shape; failure turns
        // reflective exceptions into LinkageErrors so they can be stored.
        CallSiteLinkage concrete = CallSiteLinkage.cells.get(1);
        if (concrete == null) {
            try {
                concrete = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(LinkedAccessor2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                concrete = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                concrete = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) concrete.get();
    }

    private static MethodType bootstrapType() {
        // This is the standard bootstrap shape: Lookup, name and MethodType in, CallSite out.
        Class[] ptypes = new Class[3];
        ptypes[0] = MethodHandles.Lookup.class;
        ptypes[1] = String.class;
        ptypes[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, ptypes);
    }

    private static MethodType decoderType() {
        Class[] ptypes = new Class[2];
        ptypes[0] = int.class;
        ptypes[1] = long.class;
        return MethodType.methodType(String.class, ptypes);
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 2 caches the handle each bootstrapped site calls; its type, from invokeType, has
        // the same parameters and return type as dispatch.
        CallSiteLinkage concrete = CallSiteLinkage.cells.get(2);
        if (concrete == null) {
            try {
                concrete = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(LinkedAccessor2.class, "", invokeType()), null);
            } catch (ReflectiveOperationException error) {
                concrete = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                concrete = CallSiteLinkage.keep(2, null, error);
            }
        }
        return (MethodHandle) concrete.get();
    }

    private static MethodType invokeType() {
        // Lookup, site, kind, site type and the collected arguments, in the order bootstrap binds
        // them.
        Class[] ptypes = new Class[5];
        ptypes[0] = MethodHandles.Lookup.class;
        ptypes[1] = MutableCallSite.class;
        ptypes[2] = String.class;
        ptypes[3] = MethodType.class;
        ptypes[4] = Object[].class;
        return MethodType.methodType(Object.class, ptypes);
    }

    private static CallSite bootstrap(
        MethodHandles.Lookup user,
        String name,
        MethodType glory) {
        MutableCallSite result;
        // numargs is the site's parameter count, the spec included, so every call argument is
        // collected into the array.
        int numargs = glory.parameterCount();
        result = new MutableCallSite(glory);
        try {
            MethodHandle handle = bootstrapHandle();
            // asCollector packs the call's arguments into an Object[], and insertArguments binds
            // the lookup, the new site, the name and the type in front of it, so the site's first
            // call reaches the handle with everything dispatch expects.
            handle = MethodHandles.insertArguments(handle.asCollector(Object[].class, numargs),
                    0/*zero based offset for insertArguments*/,
                    user,
                    result, 
                    name,
                    glory
                    );
            // explicitCastArguments adapts the Object-based handle to the site's exact type, which
            // MutableCallSite.setTarget requires.
            result.setTarget(MethodHandles.explicitCastArguments(handle, glory));
        } catch (Exception e) {
            // The message gives the name and type that failed to bind; the original exception is
            // kept as the cause.
            throw new RuntimeException("" + " : " + name + " : " + glory.toString(), e);
        }
        return result;
    }
    
}
