/*
 * Turns keyed, encoded pool entries into reflective Field, Method and Class objects and links
 * invokedynamic-style mutable call sites to method handles for them. A long key selects a pool
 * slot and carries the XOR key used to decode that slot's text; the resolvers parse the decoded
 * text and overwrite the slot with the resolved object, so later lookups return it directly. A
 * bootstrapped call site starts with a generic target that resolves the member on its first call,
 * installs a direct handle, and then runs that first call. CallSiteLinkage caches four lazily
 * linked handles or call sites, or the error from linking them, in atomic cells. Each instance
 * builds writeSite and objectSite from decoded names, and dispatchWrite and dispatchCall forward
 * to them.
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

public class IndyLinker5 extends AbstractBridge {


    /**
     * Each slot starts as a String entry or a Class and is overwritten with the resolved Class,
     * Field or Method on first resolution; stringPool holds a slot's decoded text, and a non-null
     * entry marks that slot as already decoded.
     */
    private static final Object[] constantPool = new Object[5];
    private static final String[] stringPool = new String[5];

    static {
        // Runs before any instance is built, so the pools are filled before the writeSite and
        // objectSite initializers or any resolver reads them.
        initPools();
    }

    private static void initPools() {
        constantPool[0] = "";
        // Slot 1 is filled in already: decodeIndex returns 1 at once because its text is present,
        // and resolveClass119 returns the stored Class without calling Class.forName.
        constantPool[1] = int.class;
        stringPool[1] = "java/lang/Integer";
        constantPool[2] = "";
        constantPool[3] = "";
        constantPool[4] = "";
    }

    // Decodes the pooled string selected by the top bits of the key once, and returns its index.
    private static int decodeIndex(long v) {
        // Bits 46 and up select the slot; the two guards below skip decoding when the slot already
        // has decoded text or no longer holds a String.
        int idx = (int)(v >>> 46);
        if (stringPool[idx] != null) return idx;
        if (!(constantPool[idx] instanceof String)) return idx;
        // Bits 42 to 47 select an offset from the fixed table below; that offset is subtracted
        // from every key value.
        int b = (int)((v >>> 42) & 63);
        int k1;
        switch (b) {
            case 0: k1 = 5; break;
            case 1: k1 = 21; break;
            case 2: k1 = 61; break;
            case 3: k1 = 25; break;
            case 4: k1 = 22; break;
            case 5: k1 = 30; break;
            case 6: k1 = 62; break;
            case 7: k1 = 55; break;
            case 8: k1 = 63; break;
            case 9: k1 = 29; break;
            case 10: k1 = 38; break;
            case 11: k1 = 1; break;
            case 12: k1 = 45; break;
            case 13: k1 = 49; break;
            case 14: k1 = 52; break;
            case 15: k1 = 0; break;
            case 16: k1 = 26; break;
            case 17: k1 = 40; break;
            case 18: k1 = 51; break;
            case 19: k1 = 27; break;
            case 20: k1 = 41; break;
            case 21: k1 = 18; break;
            case 22: k1 = 58; break;
            case 23: k1 = 15; break;
            case 24: k1 = 37; break;
            case 25: k1 = 10; break;
            case 26: k1 = 33; break;
            case 27: k1 = 50; break;
            case 28: k1 = 17; break;
            case 29: k1 = 28; break;
            case 30: k1 = 4; break;
            case 31: k1 = 3; break;
            case 32: k1 = 54; break;
            case 33: k1 = 24; break;
            case 34: k1 = 11; break;
            case 35: k1 = 6; break;
            case 36: k1 = 43; break;
            case 37: k1 = 56; break;
            case 38: k1 = 46; break;
            case 39: k1 = 35; break;
            case 40: k1 = 9; break;
            case 41: k1 = 47; break;
            case 42: k1 = 31; break;
            case 43: k1 = 57; break;
            case 44: k1 = 39; break;
            case 45: k1 = 12; break;
            case 46: k1 = 14; break;
            case 47: k1 = 20; break;
            case 48: k1 = 59; break;
            case 49: k1 = 60; break;
            case 50: k1 = 16; break;
            case 51: k1 = 34; break;
            case 52: k1 = 44; break;
            case 53: k1 = 2; break;
            case 54: k1 = 48; break;
            case 55: k1 = 7; break;
            case 56: k1 = 23; break;
            case 57: k1 = 32; break;
            case 58: k1 = 8; break;
            case 59: k1 = 13; break;
            case 60: k1 = 19; break;
            case 61: k1 = 42; break;
            case 62: k1 = 53; break;
            default: k1 = 36; break;
        }
        // Builds six key values from the 7-bit groups in bits 0 to 41, highest group first, each
        // reduced by the offset modulo 128; for example, a group of 3 with offset 5 gives 3 - 5 +
        // 128 = 126.
        int[] k = new int[6];
        for (int i = 0; i < k.length; i++) {
            int t = (int)((v >>> (7 * (5 - i))) & 127);
            t -= k1;
            if (t < 0) t += 128;
            k[i] = t;
        }
        char[] ciphertext = ((String)constantPool[idx]).toCharArray();
        // The key repeats every six characters, and a zero key value stops the XOR, leaving the
        // remaining characters as stored.
        for (int i = 0; i < ciphertext.length; i++) {
            int key = k[i % k.length];
            if (key == 0) break;
            ciphertext[i] ^= key;
        }
        // Storing the text marks the slot as decoded for later calls; constantPool keeps the
        // encoded String until a resolver replaces it.
        stringPool[idx] = new String(ciphertext);
        return idx;
    }

    /**
     * Matches only methods declared directly on startClass, with the same name, the identical
     * return type and identical parameter classes in order; the first match in getDeclaredMethods
     * order wins, and paramTypes needs at least paramCount elements.
     */
    private static Method findDeclaredMethod(Class startClass, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] ms = startClass.getDeclaredMethods();
        for (Method m : ms) {
            if (m.getName().equals(name) && m.getReturnType() == returnType) {
                Class[] pts = m.getParameterTypes();
                if (pts.length == paramCount) {
                    boolean match = true;
                    for (int i = 0; i < paramCount; i++) {
                        if (pts[i] != paramTypes[i]) {
                            match = false;
                            break;
                        }
                    }
                    if (match) return m;
                }
            }
        }
        return null;
    }

    /**
     * Checks only fields declared directly on this class, matching name and exact type; returns
     * null when none match.
     */
    private static Field findDeclaredField(Class startClass, String name, Class type) {
        Field[] fs = startClass.getDeclaredFields();
        for (Field f : fs) {
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
        }
        return null;
    }

    /**
     * Searches the class and then its interfaces depth-first in declaration order; superclasses
     * are not walked here, so resolveField117 does that itself.
     */
    private static Field findInheritedField(Class c, String name, Class type) {
        Field f = findDeclaredField(c, name, type);
        if (f != null) return f;
        Class[] ifaces = c.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                f = findInheritedField(ifaces[i], name, type);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Same depth-first search as findInheritedField but for methods, using the exact-signature
     * match of findDeclaredMethod.
     */
    private static Method findInheritedMethod(Class c, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method m = findDeclaredMethod(c, name, returnType, paramCount, paramTypes);
        if (m != null) return m;
        Class[] ifaces = c.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                m = findInheritedMethod(ifaces[i], name, returnType, paramCount, paramTypes);
                if (m != null) return m;
            }
        }
        return null;
    }

    // Entry layout: class key, field name and type key, separated by backspace characters.
    private static Field resolveField117(long v) {
        // Parses the text only while the slot still holds a String; once resolved, the cached
        // Field is returned through the else branch.
        int idx = decodeIndex(v);
        Object o = constantPool[idx];
        if (o instanceof String) {
            String s = stringPool[idx];
            int sep1 = s.indexOf(8);
            // Class keys are written in base 36, so for example "z" parses to 35, and each key is
            // resolved through the pool in turn, which can decode further slots.
            Class declaringClass = resolveClass119(Long.parseLong(s.substring(0, sep1), 36));
            sep1++;
            int sep2 = s.indexOf(8, sep1);
            String fieldName = s.substring(sep1, sep2);
            sep2++;
            Class fieldType = resolveClass119(Long.parseLong(s.substring(sep2), 36));
            Class startClass = declaringClass;
            // Walks upward from the declaring class, trying each level's own fields and then
            // fields reachable through its interfaces; the first hit replaces the pool entry.
            do {
                Field f = findDeclaredField(startClass, fieldName, fieldType);
                if (f != null) {
                    constantPool[idx] = f;
                    return f;
                }
                Class[] ifaces = startClass.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        Field f2 = findInheritedField(ifaces[i], fieldName, fieldType);
                        if (f2 != null) {
                            constantPool[idx] = f2;
                            return f2;
                        }
                    }
                }
                // Reaching java.lang.Object without a match ends the search with a
                // RuntimeException naming the class, field type and field name.
                if (startClass.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(declaringClass.getName()).append(' ');
                    sb.append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(sb.toString());
                }
                startClass = startClass.getSuperclass();
                // getSuperclass returns null for an interface, so the walk continues from the
                // class given by a fixed pool key.
                if (startClass == null) {
                    startClass = resolveClass119(249666588950847L);
                }
            } while (true);
        } else {
            return (Field)o;
        }
    }

    // Entry layout: class key, method name, then parameter type keys and the return type key last,
    // each terminated by a backspace character.
    private static Method resolveMethod97(long v) {
        int idx = decodeIndex(v);
        Object o = constantPool[idx];
        if (o instanceof String) {
            String s = stringPool[idx];
            int sep1 = s.indexOf(8);
            Class declaringClass = resolveClass119(Long.parseLong(s.substring(0, sep1), 36));
            sep1++;
            int sep2 = s.indexOf(8, sep1);
            String methodName = s.substring(sep1, sep2);
            // Counts the separators after the method name; each type key ends with a backspace, so
            // with "name\bA\bB\bR\b" the loop stops with typeCount 3, two parameter keys followed
            // by the return type key.
            int typeCount = -1;
            int pos = sep2;
            do {
                typeCount++;
                pos++;
            } while ((pos = s.indexOf(8, pos)) > -1);
            // The last key is the return type, so there is one fewer parameter slot; after the
            // loop returnType holds the last class resolved.
            Class[] paramTypes = new Class[typeCount - 1];
            Class returnType = null;
            int i = sep2 + 1;
            for (int j = 0; j < typeCount; j++) {
                int k = s.indexOf(8, i);
                returnType = resolveClass119(Long.parseLong(s.substring(i, k), 36));
                if (j < paramTypes.length) {
                    paramTypes[j] = returnType;
                }
                i = k + 1;
            }
            Class startClass = declaringClass;
            // First pass searches only classes, declared methods of each level up to
            // java.lang.Object, so a class method is found before any interface method with the
            // same signature.
            do {
                Method m = findDeclaredMethod(startClass, methodName, returnType, paramTypes.length, paramTypes);
                if (m != null) {
                    constantPool[idx] = m;
                    return m;
                }
                if (startClass.getName().equals("java.lang.Object")) {
                    break;
                }
                startClass = startClass.getSuperclass();
                // For an interface there is no superclass: the fixed key is resolved and this pass
                // ends.
                if (startClass == null) {
                    resolveClass119(249666588950847L);
                    break;
                }
            } while (true);
            // Second pass restarts from the declaring class and searches each level's interfaces
            // depth-first.
            startClass = declaringClass;
            do {
                Class[] ifaces = startClass.getInterfaces();
                if (ifaces != null) {
                    for (int j = 0; j < ifaces.length; j++) {
                        Method m2 = findInheritedMethod(ifaces[j], methodName, returnType, paramTypes.length, paramTypes);
                        if (m2 != null) {
                            constantPool[idx] = m2;
                            return m2;
                        }
                    }
                }
                if (startClass.getName().equals("java.lang.Object")) {
                    break;
                }
                startClass = startClass.getSuperclass();
                if (startClass == null) {
                    startClass = resolveClass119(249666588950847L);
                }
            } while (true);
            // Neither pass matched: the exception lists the class, return type, method name and
            // parameter types.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(declaringClass.getName()).append(' ');
            sb.append(returnType.getName()).append(' ').append(methodName).append('(');
            for (int j = 0; j < paramTypes.length; j++) {
                sb.append(paramTypes[j].getName());
                if (j + 1 < paramTypes.length) sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        } else {
            return (Method)o;
        }
    }

    /**
     * Static entry that forwards to the instance's writeSite; the arguments must follow the types
     * writeSite was created with: the argument type, three doubles and two floats.
     */
    static void dispatchWrite(IndyLinker5 bridge, Object instance, Object key, double vv, double predVal, double obs, float bidAsk, float spreadBid) {
        bridge.writeTarget(instance, key, vv, predVal, obs, bidAsk, spreadBid);
    }

    /**
     * Static entry that forwards a single argument to the instance's objectSite and returns its
     * result.
     */
    static Object dispatchCall(IndyLinker5 bridge, Object instance, Object arg) {
        return bridge.callTarget(instance, arg);
    }

    private Object callTarget(Object instance, Object arg) {
        // Wraps the single argument in a one-element array for invokeGeneric.
        return objectSite.invokeGeneric(instance, new Object[]{arg});
    }

    private void writeTarget(Object instance, Object key, double vv, double predVal, double obs, float bidAsk, float spreadBid) {
        writeSite.perform(instance, key, vv, predVal, obs, bidAsk, spreadBid);
    }

    /**
     * Loads the decoded class name with Class.forName and replaces the pool entry with the Class;
     * a loading failure becomes a RuntimeException carrying only the original exception's text.
     */
    private static Class resolveClass119(long v) {
        int idx = decodeIndex(v);
        Object o = constantPool[idx];
        Class clazz;
        try {
            if (o instanceof String) {
                clazz = Class.forName(stringPool[idx]);
                constantPool[idx] = clazz;
                return clazz;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        clazz = (Class)o;
        return clazz;
    }

    private static String decodeText0(int vv, long obs) {
        // Cell 0 is linked by the first caller through the bootstrap handle; later calls reuse the
        // stored call site, and a stored LinkageError is thrown again on every call.
        CallSiteLinkage bindings = CallSiteLinkage.cells.get(0);
        if (bindings == null) {
            try {
                bindings = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError problem) {
                bindings = CallSiteLinkage.keep(0, null, problem);
            }
        }
        try {
            // invokeExact needs the target to have exactly type (int, long)String, which
            // CallSiteLinkage.site has already checked against textType.
            return (String)((CallSite)bindings.get()).getTarget().invokeExact(vv, obs);
        } catch (Throwable caught) {
            // pass rethrows checked throwables unchanged instead of wrapping them.
            throw CallSiteLinkage.pass(caught);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle or its failure, so every caller sees the same handle
        // or the same error.
        CallSiteLinkage bindings = CallSiteLinkage.cells.get(1);
        if (bindings == null) {
            try {
                bindings = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(IndyLinker5.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException problem) {
                // Reflective lookup failures are turned into the matching LinkageError so they can
                // be stored in the cell.
                bindings = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(problem));
            } catch (LinkageError problem) {
                bindings = CallSiteLinkage.keep(1, null, problem);
            }
        }
        return (MethodHandle)bindings.get();
    }

    private static MethodType bootstrapType() {
        // The usual (Lookup, String, MethodType) to CallSite bootstrap shape, the same parameter
        // list as bootstrapCallSite.
        Class<?>[] args = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, args);
    }

    private static MethodType textType() {
        // Call site type for decodeText0 and decodeText1; it is also the type CallSiteLinkage.site
        // checks the bootstrapped target against.
        Class<?>[] args = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, args);
    }

    private static String decodeText1(int vv, long obs) {
        // Same linking as decodeText0 but in cell 2, so the two sites are linked and cached
        // independently.
        CallSiteLinkage bindings = CallSiteLinkage.cells.get(2);
        if (bindings == null) {
            try {
                bindings = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError problem) {
                bindings = CallSiteLinkage.keep(2, null, problem);
            }
        }
        try {
            return (String)((CallSite)bindings.get()).getTarget().invokeExact(vv, obs);
        } catch (Throwable caught) {
            throw CallSiteLinkage.pass(caught);
        }
    }

    private static MethodHandle linkHandle() {
        // Cell 3 caches the link handle used as the first target of every call site built by
        // bootstrapCallSite.
        CallSiteLinkage bindings = CallSiteLinkage.cells.get(3);
        if (bindings == null) {
            try {
                bindings = CallSiteLinkage.keep(3, MethodHandles.lookup().findStatic(IndyLinker5.class, "", linkType()), null);
            } catch (ReflectiveOperationException problem) {
                bindings = CallSiteLinkage.keep(3, null, CallSiteLinkage.failure(problem));
            } catch (LinkageError problem) {
                bindings = CallSiteLinkage.keep(3, null, problem);
            }
        }
        return (MethodHandle)bindings.get();
    }

    private static MethodType linkType() {
        // Same parameter list and return type as linkAndInvoke.
        Class<?>[] args = new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, args);
    }

    /**
     * Instance initializers run on each construction after the superclass constructor; each
     * decodes its name through its own cached call site before creating the binding.
     */
    public final CallSiteHolder writeSite = newVarargsBinding(decodeText0(3734, 326795596880436L), true, void.class, Constants.argumentType, double.class, double.class, double.class, float.class, float.class);
    public final CallSiteHolder objectSite = newVarargsBinding(decodeText1(3735, 326795596880436L), true, Constants.resultType, Constants.argumentType);

    /**
     * Holds the outcome of one link attempt: either the linked value or the error, which get()
     * throws instead of returning a value.
     */
    private static final class CallSiteLinkage {
        /**
         * Four cells, indices 0 to 3, one per lazily linked item above.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored outcome when threads race; the losing thread's
            // result is dropped and it returns the stored one, so all callers share one site or
            // one error.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the MethodType the caller passed; a result that is not a CallSite or
                // whose target type differs is rejected.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error bootstrapError) {
                throw bootstrapError;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires at least two parameters with Lookup first; the result is then checked
                // against the class in args[2] by passing it through an identity handle for that
                // class.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error bootstrapError) {
                throw bootstrapError;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflection) {
            // A cause that is already a LinkageError is returned as is; otherwise the exception
            // type picks the matching Error, defaulting to IncompatibleClassChangeError, with the
            // cause or the exception itself attached.
            if (reflection.getCause() instanceof LinkageError) {
                return (LinkageError) reflection.getCause();
            }
            LinkageError converted = new IncompatibleClassChangeError(reflection.getMessage());
            if (reflection instanceof IllegalAccessException) converted = new IllegalAccessError(reflection.getMessage());
            if (reflection instanceof NoSuchMethodException) converted = new NoSuchMethodError(reflection.getMessage());
            if (reflection instanceof NoSuchFieldException) converted = new NoSuchFieldError(reflection.getMessage());
            converted.initCause(reflection.getCause() == null ? reflection : reflection.getCause());
            return converted;
        }

        /**
         * T is inferred as RuntimeException at call sites, so checked throwables are rethrown
         * without being declared; no value is ever returned.
         */
        static <T extends Throwable> RuntimeException pass(Throwable caught) throws T {
            @SuppressWarnings("unchecked")
            T typed = (T) caught;
            throw typed;
        }
    }

    // The first character of the name selects a field getter/setter (instance or static) or a virtual, static or special method.
    private static MethodHandle resolveHandle111(MethodHandles.Lookup lk, MutableCallSite mcs, String name, MethodType mt, long v) {
        // Codes 202, 226, 78 and 233 select instance getter, instance setter, static getter and
        // static setter; 88 selects virtual, 85 static, and any other code a special lookup.
        char k1 = name.charAt(0);
        MethodHandle mh = null;
        Field f = null;
        Method m = null;
        try {
            if (k1 == 202 || k1 == 226 || k1 == 78 || k1 == 233) {
                f = resolveField117(v);
                Class declaringClass = f.getDeclaringClass();
                String name2 = f.getName();
                Class type2 = f.getType();
                if (k1 == 202) {
                    mh = lk.findGetter(declaringClass, name2, type2);
                } else if (k1 == 226) {
                    mh = lk.findSetter(declaringClass, name2, type2);
                } else if (k1 == 78) {
                    mh = lk.findStaticGetter(declaringClass, name2, type2);
                } else {
                    mh = lk.findStaticSetter(declaringClass, name2, type2);
                }
            } else {
                m = resolveMethod97(v);
                Class declaringClass = m.getDeclaringClass();
                String name2 = m.getName();
                MethodType mt2 = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (k1 == 88) {
                    mh = lk.findVirtual(declaringClass, name2, mt2);
                } else if (k1 == 85) {
                    mh = lk.findStatic(declaringClass, name2, mt2);
                } else {
                    // Uses the declaring class as the special caller, so the lookup needs private
                    // access to that class.
                    mh = lk.findSpecial(declaringClass, name2, mt2, declaringClass);
                }
            }
            // The site type ends with the long key; dropArguments inserts an ignored long at that
            // position, so for site type (Object,int,long) a handle (Object,int) becomes
            // (Object,int,long).
            return MethodHandles.dropArguments(mh, mt.parameterCount() - 1, long.class);
        } catch (Exception ex) {
            StringBuilder sb = new StringBuilder();
            // The message joins the exception class, the member that was resolved and the
            // exception text; the exception is not attached as a cause.
            sb.append(ex.getClass().getName()).append(" : ").append(f != null ? f.toString() : m != null ? m.toString() : " null ").append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static CallSite bootstrapCallSite(MethodHandles.Lookup lk, String name, MethodType mt) {
        MutableCallSite mcs = new MutableCallSite(mt);
        try {
            // The initial target gathers all call arguments into an Object[] and calls the link
            // handle with lookup, site, name and type already bound, so the first invocation goes
            // through linkAndInvoke.
            MethodHandle mh = MethodHandles.insertArguments(linkHandle().asCollector(Object[].class, mt.parameterCount()), 0, lk, mcs, name, mt);
            // explicitCastArguments converts the generic Object return and arguments to the site's
            // declared type.
            mcs.setTarget(MethodHandles.explicitCastArguments(mh, mt));
        } catch (Exception ex) {
            StringBuilder sb = new StringBuilder();
            sb.append("").append(" : ").append(name).append(" : ").append(mt.toString());
            throw new RuntimeException(sb.toString(), ex);
        }
        return mcs;
    }

    private static Object linkAndInvoke(MethodHandles.Lookup lk, MutableCallSite mcs, String name, MethodType mt, Object[] args) {
        try {
            // The trailing argument arrives boxed in the collected array, so it is read back as a
            // Long key.
            MethodHandle mh = resolveHandle111(lk, mcs, name, mt, (Long) args[args.length - 1]);
            // The direct handle is installed before this call runs, so later invocations skip
            // linking even if this one throws.
            mcs.setTarget(MethodHandles.explicitCastArguments(mh, mt));
            // Spreads the collected arguments back out to complete the first call through the
            // resolved handle.
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Same unchecked rethrow as CallSiteLinkage.pass, so any Throwable from linking or invocation
     * reaches the caller as it is.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

    public IndyLinker5() {
        // writeSite and objectSite are initialized after this super call returns.
        super(Constants.bridgedType);
    }
}
