/*
 * Wraps two handles that take a target object and one or two floats behind public apply methods,
 * building them in the constructor through the inherited newVarargsBinding with names returned by
 * four linkString methods. Each linkString method links its own CallSite once through a shared
 * bootstrap handle, caches it in a CallLinkage cell and calls its target with an int and a long. A
 * second path starts in makeCallSite: the site's first target gathers all call arguments and hands
 * them to invokeBootstrap, which reads the trailing long key, resolves a reflective Field or
 * Method for it, swaps in a direct handle and runs it once. Decoded names and resolved members are
 * cached per slot in the static names and resolved arrays, with the slot taken from the key's top
 * bits.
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
 * Only the two handle fields belong to an instance; every other field and cache here is static and
 * shared by all instances.
 */
public class FloatInvoker extends AbstractBridge
{
    /**
     * Used by applySingle; its binding is declared with a void result and one float parameter.
     */
    private final CallSiteHolder singleHandle;
    /**
     * Used by applyPair; same as singleHandle but declared with two float parameters.
     */
    private final CallSiteHolder pairHandle;
    /**
     * Shared array that is replaced by reference through setTable; the static initializer gives it
     * five empty slots when it is still null.
     */
    private static Widget[] table;
    /**
     * Per-slot cache: an entry that is still a String has not been resolved yet, and lookups
     * replace it with a Class, Field or Method. Every reader tells the two states apart with
     * instanceof String.
     */
    private static final Object[] resolved = new Object[5];
    /**
     * Decoded text per slot; a non-null entry means decodeName has already run for that slot or
     * the slot was filled in advance, as initConstants does for slot 1.
     */
    private static final String[] names = new String[5];

    public FloatInvoker()
    {
        super(Constants.floatInvoker);
        // Both branches build the same two shapes but differ in the flag passed as second argument
        // and in which linkString cells they use (0 and 1, or 2 and 3).
        if (AppController2.instance.hasRequiredClass()) {
            this.singleHandle = this.newVarargsBinding(linkString0(3587, 333045476597807L), true, Void.TYPE, Float.TYPE);
            this.pairHandle = this.newVarargsBinding(linkString1(3588, 333045476597807L), true, Void.TYPE, Float.TYPE, Float.TYPE);
        }
        else {
            this.singleHandle = this.newVarargsBinding(linkString2(3589, 333045476597807L), Flags.enabled, Void.TYPE, Float.TYPE);
            this.pairHandle = this.newVarargsBinding(linkString3(3590, 333045476597807L), Flags.enabled, Void.TYPE, Float.TYPE, Float.TYPE);
        }
    }

    /**
     * Matches only methods declared directly on clazz, with the exact name, the identical return
     * type, the given count and each parameter type compared by identity, so no subtype or
     * widening match counts. Returns the first match in getDeclaredMethods order, or null.
     */
    private static Method findDeclaredMethod(final Class clazz, final String name, final Class returnType, final int pCount, final Class[] pTypes) {
        Class[] parameterTypes = null;
        for (final Method element : clazz.getDeclaredMethods()) {
            // parameterTypes is fetched only after name and return type match, because &&
            // short-circuits.
            if (element.getName().equals(name) && element.getReturnType() == returnType && (parameterTypes = element.getParameterTypes()).length == pCount) {
                boolean b = true;
                for (int i = 0; i < pCount; ++i) {
                    if (parameterTypes[i] != pTypes[i]) {
                        b = false;
                        break;
                    }
                }
                if (b) {
                    return element;
                }
            }
        }
        return null;
    }

    /**
     * Declared fields only, matched by exact name and identical type; returns null when none
     * matches.
     */
    private static Field findDeclaredField(final Class clazz, final String name, final Class fieldType) {
        for (final Field element : clazz.getDeclaredFields()) {
            if (element.getName().equals(name) && element.getType() == fieldType) {
                return element;
            }
        }
        return null;
    }

    // The first character of the name selects the kind of member handle to look up.
    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String s, final MethodType methodType, final long n) {
        // This read comes before the try, so an empty name fails here without the wrapped message
        // built below.
        final char char1 = s.charAt(0);
        MethodHandle handle = null;
        Field field = null;
        Method method = null;
        try {
            // 'C', 'L', 'O' and character code 231 select an instance getter, instance setter,
            // static getter and static setter; any other first character resolves a method.
            if (char1 != 'C' && char1 != 'L' && char1 != 'O' && char1 != 231) {
                method = findMethodRef(n);
                final Class declaringClass = method.getDeclaringClass();
                final String name = method.getName();
                final MethodType handleType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // 'T' gives a virtual handle and character code 224 a static one; any other
                // character falls to findSpecial.
                if (char1 == 'T') {
                    handle = lookup.findVirtual(declaringClass, name, handleType);
                }
                else if (char1 == 224) {
                    handle = lookup.findStatic(declaringClass, name, handleType);
                }
                else {
                    // The declaring class is also the special caller, so this lookup succeeds only
                    // if the lookup is allowed to use that class as special caller; otherwise the
                    // exception is caught below.
                    handle = lookup.findSpecial(declaringClass, name, handleType, declaringClass);
                }
            }
            else {
                field = findFieldRef(n);
                final Class declaringClass2 = field.getDeclaringClass();
                final String name2 = field.getName();
                final Class<?> type = field.getType();
                if (char1 == 'C') {
                    handle = lookup.findGetter(declaringClass2, name2, type);
                }
                else if (char1 == 'L') {
                    handle = lookup.findSetter(declaringClass2, name2, type);
                }
                else if (char1 == 'O') {
                    handle = lookup.findStaticGetter(declaringClass2, name2, type);
                }
                else {
                    handle = lookup.findStaticSetter(declaringClass2, name2, type);
                }
            }
            // The call-site type carries the key as an extra trailing long, so an ignored long is
            // inserted at the last position to make the arities match. For a site
            // (Object,float,long)void and a virtual handle (Object,float)void, the count is 3, the
            // long goes in at index 2, and the result is (Object,float,long)void.
            return MethodHandles.dropArguments(handle, (int)(methodType.parameterCount() - 1), new Class[] { Long.TYPE });
        }
        catch (Exception ex) {
            final StringBuilder sb = new StringBuilder();
            // Gives the exception class, the member reached before the failure (or " null " if
            // neither was found) and the exception text.
            sb.append(ex.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Runs on the first call through a site made by makeCallSite; array holds every call argument,
     * with the key boxed as the last one.
     */
    private static Object invokeBootstrap(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String s, final MethodType methodType, final Object[] array) {
        try {
            // The collector boxes the trailing long, so this cast only works if the site's last
            // parameter is the key.
            final long longValue = (long)array[array.length - 1];
            final MethodHandle handle = resolveHandle(lookup, callSite, s, methodType, longValue);
            // From here on the site calls the resolved handle directly; explicitCastArguments
            // adapts its declared types to the site type by casting or boxing.
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            // This first call is served by spreading the collected array into the handle;
            // array.length equals its arity because the ignored long was added.
            return handle.asSpreader(Object[].class, array.length).invoke(array);
        }
        catch (Throwable t) {
            // Throws t unchanged, checked or not; the throw keyword only satisfies the compiler,
            // since rethrow never returns.
            throw rethrow(t);
        }
    }

    public static void setTable(final Widget[] table1) {
        table = table1;
    }

    /**
     * Takes the same three arguments as a bootstrap method and returns a site whose first target
     * leads to invokeBootstrap.
     */
    private static CallSite makeCallSite(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        final MutableCallSite callSite = new MutableCallSite(methodType);
        try {
            // asCollector packs all call arguments into one Object[], and insertArguments puts the
            // lookup, this site, the name and the type in front, giving the five arguments
            // invokerSiteType expects. The site passes itself so invokeBootstrap can retarget it.
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokerHandle().asCollector(Object[].class, methodType.parameterCount()), 0, new Object[] { lookup, callSite, s, methodType }), methodType));
            return callSite;
        }
        catch (Exception ex) {
            throw new RuntimeException("" + " : " + s + " : " + methodType.toString(), ex);
        }
    }

    public static Widget[] getTable() {
        return FloatInvoker.table;
    }

    // Decodes the stored name for the slot encoded in the key, caching the result.
    private static int decodeName(final long n) {
        // The slot is bits 46 and up; with five slots these bits must give 0 to 4, or the array
        // access throws.
        final int index = (int)(n >>> 46);
        // A slot is decoded at most once; later calls return at once.
        if (names[index] != null) {
            return index;
        }
        final Object o = resolved[index];
        // A slot that already holds a Class, Field or Method is returned without decoding, leaving
        // names empty for it.
        if (!(o instanceof String)) {
            return index;
        }
        int n3 = 0;
        // Bits 42 to 47 (values 0 to 63) pick a shift from a fixed table; 63 is the only value
        // left to the default branch.
        switch ((int)(n >>> 42 & 63L)) {
            case 0: {
                n3 = 40;
                break;
            }
            case 1: {
                n3 = 23;
                break;
            }
            case 2: {
                n3 = 15;
                break;
            }
            case 3: {
                n3 = 61;
                break;
            }
            case 4: {
                n3 = 27;
                break;
            }
            case 5: {
                n3 = 24;
                break;
            }
            case 6: {
                n3 = 60;
                break;
            }
            case 7: {
                n3 = 20;
                break;
            }
            case 8: {
                n3 = 55;
                break;
            }
            case 9: {
                n3 = 46;
                break;
            }
            case 10: {
                n3 = 57;
                break;
            }
            case 11: {
                n3 = 11;
                break;
            }
            case 12: {
                n3 = 19;
                break;
            }
            case 13: {
                n3 = 58;
                break;
            }
            case 14: {
                n3 = 39;
                break;
            }
            case 15: {
                n3 = 33;
                break;
            }
            case 16: {
                n3 = 37;
                break;
            }
            case 17: {
                n3 = 29;
                break;
            }
            case 18: {
                n3 = 3;
                break;
            }
            case 19: {
                n3 = 26;
                break;
            }
            case 20: {
                n3 = 8;
                break;
            }
            case 21: {
                n3 = 14;
                break;
            }
            case 22: {
                n3 = 44;
                break;
            }
            case 23: {
                n3 = 47;
                break;
            }
            case 24: {
                n3 = 52;
                break;
            }
            case 25: {
                n3 = 5;
                break;
            }
            case 26: {
                n3 = 9;
                break;
            }
            case 27: {
                n3 = 18;
                break;
            }
            case 28: {
                n3 = 21;
                break;
            }
            case 29: {
                n3 = 35;
                break;
            }
            case 30: {
                n3 = 42;
                break;
            }
            case 31: {
                n3 = 0;
                break;
            }
            case 32: {
                n3 = 43;
                break;
            }
            case 33: {
                n3 = 48;
                break;
            }
            case 34: {
                n3 = 22;
                break;
            }
            case 35: {
                n3 = 54;
                break;
            }
            case 36: {
                n3 = 56;
                break;
            }
            case 37: {
                n3 = 32;
                break;
            }
            case 38: {
                n3 = 17;
                break;
            }
            case 39: {
                n3 = 25;
                break;
            }
            case 40: {
                n3 = 16;
                break;
            }
            case 41: {
                n3 = 28;
                break;
            }
            case 42: {
                n3 = 4;
                break;
            }
            case 43: {
                n3 = 59;
                break;
            }
            case 44: {
                n3 = 10;
                break;
            }
            case 45: {
                n3 = 6;
                break;
            }
            case 46: {
                n3 = 7;
                break;
            }
            case 47: {
                n3 = 31;
                break;
            }
            case 48: {
                n3 = 30;
                break;
            }
            case 49: {
                n3 = 34;
                break;
            }
            case 50: {
                n3 = 13;
                break;
            }
            case 51: {
                n3 = 41;
                break;
            }
            case 52: {
                n3 = 63;
                break;
            }
            case 53: {
                n3 = 2;
                break;
            }
            case 54: {
                n3 = 45;
                break;
            }
            case 55: {
                n3 = 1;
                break;
            }
            case 56: {
                n3 = 50;
                break;
            }
            case 57: {
                n3 = 51;
                break;
            }
            case 58: {
                n3 = 53;
                break;
            }
            case 59: {
                n3 = 62;
                break;
            }
            case 60: {
                n3 = 12;
                break;
            }
            case 61: {
                n3 = 49;
                break;
            }
            case 62: {
                n3 = 38;
                break;
            }
            default: {
                n3 = 36;
                break;
            }
        }
        final int shift = n3;
        // Six 7-bit groups are read, the first from bits 35 to 41 and the last from bits 0 to 6;
        // each has the shift subtracted and wraps into 0..127. A group of 5 with a shift of 20
        // gives -15, then 113.
        final int[] keys = new int[6];
        for (int i = 0; i < 6; ++i) {
            keys[i] = (int)(n >>> 7 * (5 - i) & 0x7FL) - shift;
            if (keys[i] < 0) {
                keys[i] += 128;
            }
        }
        final char[] charArray = ((String)o).toCharArray();
        // The keys repeat every six characters. A key of zero ends the loop and leaves the rest of
        // the text as it was.
        for (int j = 0; j < charArray.length; ++j) {
            final int key = keys[j % keys.length];
            if (key == 0) {
                break;
            }
            charArray[j] ^= (char)key;
        }
        // Only names is written; resolved keeps its String until a lookup replaces it.
        names[index] = new String(charArray);
        return index;
    }

    /**
     * The decoded text has three parts split by character code 8: a class key in base 36, the
     * field name and a type key in base 36. Both keys are themselves slot keys resolved through
     * loadClass.
     */
    private static Field findFieldRef(final long n) {
        final int decodeName = decodeName(n);
        final Object o = resolved[decodeName];
        if (o instanceof String) {
            final String s = names[decodeName];
            final int index = s.indexOf(8);
            final Class ownerClass = loadClass(Long.parseLong(s.substring(0, index), 36));
            final int n2 = index + 1;
            final int index2 = s.indexOf(8, n2);
            final String fieldName = s.substring(n2, index2);
            final Class fieldType = loadClass(Long.parseLong(s.substring(index2 + 1), 36));
            Class<?> superclass = ownerClass;
            // Searches the class's own fields, then its interfaces depth-first, then moves to the
            // superclass; the match is cached in the slot.
            while (true) {
                final Field field = findDeclaredField(superclass, fieldName, fieldType);
                if (field != null) {
                    resolved[decodeName] = field;
                    return field;
                }
                final Class[] interfaces = superclass.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Field fieldInInterfaces = findFieldInInterfaces(interfaces[i], fieldName, fieldType);
                        if (fieldInInterfaces != null) {
                            resolved[decodeName] = fieldInInterfaces;
                            return fieldInInterfaces;
                        }
                    }
                }
                // The test comes after Object itself was searched, so its fields and interfaces
                // are checked before the exception.
                if (superclass.getName().equals("java.lang.Object")) {
                    final StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(sb.toString());
                }
                superclass = superclass.getSuperclass();
                // A null superclass, as for an interface owner, does not end the walk; the search
                // goes on from the class stored under a fixed key.
                if (superclass == null) {
                    superclass = loadClass(267145106689545L);
                }
            }
        }
        // An already resolved slot is returned as is; a slot holding another kind of object fails
        // this cast.
        return (Field)o;
    }

    /**
     * The decoded text is a class key, the method name and then one or more type keys in base 36,
     * each ending in character code 8.
     */
    private static Method findMethodRef(final long n) {
        final int decodeName = decodeName(n);
        final Object o = resolved[decodeName];
        if (o instanceof String) {
            final String s = names[decodeName];
            final int index = s.indexOf(8);
            final Class ownerClass = loadClass(Long.parseLong(s.substring(0, index), 36));
            final int index2 = index + 1;
            final int index3 = s.indexOf(8, index2);
            final String methodName = s.substring(index2, index3);
            int n2 = -1;
            int n3 = index3;
            // Counts the separators after the name. With three type keys, n2 is 3, so two become
            // parameters and the third the return type; with none, the array size below is -1 and
            // construction throws.
            do {
                ++n2;
            } while ((n3 = s.indexOf(8, n3 + 1)) > -1);
            // The last listed type is the return type, the rest are parameter types.
            final Class[] paramTypes = new Class[n2 - 1];
            Class returnType = null;
            int n4 = index3 + 1;
            for (int i = 0; i < n2; ++i) {
                final int index4 = s.indexOf(8, n4);
                // Each type key is loaded in order; whatever was loaded last stays in returnType.
                returnType = loadClass(Long.parseLong(s.substring(n4, index4), 36));
                if (i < paramTypes.length) {
                    paramTypes[i] = returnType;
                }
                n4 = index4 + 1;
            }
            // First pass: declared methods only, exact signature, up the superclass chain as far
            // as Object.
            Class<?> superclass = ownerClass;
            while (true) {
                final Method method = findDeclaredMethod(superclass, methodName, returnType, paramTypes.length, paramTypes);
                if (method != null) {
                    resolved[decodeName] = method;
                    return method;
                }
                if (superclass.getName().equals("java.lang.Object")) {
                    break;
                }
                superclass = superclass.getSuperclass();
                // The owner had no superclass; the fixed-key class is loaded but its result is not
                // used, and the first pass ends.
                if (superclass == null) {
                    loadClass(267145106689545L);
                    break;
                }
            }
            // Second pass walks the chain again, this time searching each class's interfaces
            // depth-first; at Object it throws with the full signature.
            Class<?> superclass2 = ownerClass;
            while (true) {
                final Class[] interfaces = superclass2.getInterfaces();
                if (interfaces != null) {
                    for (int j = 0; j < interfaces.length; ++j) {
                        final Method methodInInterfaces = findMethodInInterfaces(interfaces[j], methodName, returnType, paramTypes.length, paramTypes);
                        if (methodInInterfaces != null) {
                            resolved[decodeName] = methodInInterfaces;
                            return methodInInterfaces;
                        }
                    }
                }
                if (superclass2.getName().equals("java.lang.Object")) {
                    final StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
                    for (int k = 0; k < paramTypes.length; ++k) {
                        sb.append(paramTypes[k].getName());
                        if (k + 1 < paramTypes.length) {
                            sb.append(", ");
                        }
                    }
                    sb.append(')');
                    throw new RuntimeException(sb.toString());
                }
                superclass2 = superclass2.getSuperclass();
                if (superclass2 == null) {
                    superclass2 = loadClass(267145106689545L);
                }
            }
        }
        else {
            return (Method)o;
        }
    }

    /**
     * Depth-first: methods declared on clazz first, then each superinterface in declaration order;
     * null when the whole tree has no exact match.
     */
    private static Method findMethodInInterfaces(final Class clazz, final String s, final Class clazz2, final int n, final Class[] array) {
        final Method declaredMethod = findDeclaredMethod(clazz, s, clazz2, n, array);
        if (declaredMethod != null) {
            return declaredMethod;
        }
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Method methodInInterfaces = findMethodInInterfaces(interfaces[i], s, clazz2, n, array);
                if (methodInInterfaces != null) {
                    return methodInInterfaces;
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first order as findMethodInInterfaces, for fields.
     */
    private static Field findFieldInInterfaces(final Class clazz, final String s, final Class clazz2) {
        final Field declaredField = findDeclaredField(clazz, s, clazz2);
        if (declaredField != null) {
            return declaredField;
        }
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Field fieldInInterfaces = findFieldInInterfaces(interfaces[i], s, clazz2);
                if (fieldInInterfaces != null) {
                    return fieldInInterfaces;
                }
            }
        }
        return null;
    }

    /**
     * Forwards the target object and both floats to pairHandle.perform.
     */
    public void applyPair(final Object o, final float n, final float n2) {
        this.pairHandle.perform(o, n, n2);
    }

    /**
     * Forwards the target object and one float to singleHandle.perform.
     */
    public void applySingle(final Object o, final float n) {
        this.singleHandle.perform(o, n);
    }

    /**
     * Decodes the slot, then loads the class by name with Class.forName and caches it. A slot that
     * already holds a Class is returned without loading.
     */
    private static Class loadClass(final long n) {
        Object o = null;
        final int decodeName = decodeName(n);
        o = resolved[decodeName];
        try {
            if (o instanceof String) {
                o = Class.forName(names[decodeName]);
                resolved[decodeName] = o;
            }
        }
        catch (Exception ex) {
            // Only the exception text is kept in the new RuntimeException.
            throw new RuntimeException(ex.toString());
        }
        return (Class)o;
    }

    /**
     * Slot 1 is filled in advance with int's Class and a name, so decodeName returns early and
     * loadClass returns the primitive, which Class.forName cannot load. The other slots start as
     * Strings waiting to be decoded.
     */
    private static void initConstants() {
        FloatInvoker.resolved[0] = "";
        FloatInvoker.resolved[1] = Integer.TYPE;
        FloatInvoker.names[1] = "java/lang/Integer";
        FloatInvoker.resolved[2] = "";
        FloatInvoker.resolved[3] = "";
        FloatInvoker.resolved[4] = "";
    }

    static {
        // Must run before any key is decoded, since decodeName and loadClass read these arrays.
        initConstants();
        if (getTable() == null) {
            setTable(new Widget[5]);
        }
    }

    /**
     * Throws any Throwable, checked or not, unchanged; the declared RuntimeException result is
     * never returned.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links cell 0 on first use: the bootstrap handle gets a lookup, a name and the type
     * (int,long)String, and CallLinkage.site checks the result.
     */
    private static String linkString0(final int n, final long n2) {
        CallLinkage callLinkage = FloatInvoker.CallLinkage.cells.get(0);
        if (callLinkage == null) {
            try {
                callLinkage = FloatInvoker.CallLinkage.keep(0, FloatInvoker.CallLinkage.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", linkSite0Type() }), null);
            }
            catch (LinkageError linkageError) {
                // A failed link is stored too, so every later call throws the same error from
                // get() without trying again.
                callLinkage = FloatInvoker.CallLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int,long)String, which site()
            // checked against linkSite0Type.
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw FloatInvoker.CallLinkage.pass(t);
        }
    }

    /**
     * Cell 1 caches a static handle of bootstrapType; reflective failures are turned into a
     * LinkageError by failure() and cached.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage keep = FloatInvoker.CallLinkage.cells.get(1);
        if (keep == null) {
            try {
                keep = FloatInvoker.CallLinkage.keep(1, MethodHandles.lookup().findStatic(FloatInvoker.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                keep = FloatInvoker.CallLinkage.keep(1, null, FloatInvoker.CallLinkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                keep = FloatInvoker.CallLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)keep.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType linkSite0Type() {
        return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
    }

    /**
     * Same as linkString0 but with cell 2, so this call site is linked and cached on its own.
     */
    private static String linkString1(final int n, final long n2) {
        CallLinkage callLinkage = FloatInvoker.CallLinkage.cells.get(2);
        if (callLinkage == null) {
            try {
                callLinkage = FloatInvoker.CallLinkage.keep(2, FloatInvoker.CallLinkage.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", linkSite0Type() }), null);
            }
            catch (LinkageError linkageError) {
                callLinkage = FloatInvoker.CallLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw FloatInvoker.CallLinkage.pass(t);
        }
    }

    /**
     * Same pattern with cell 3.
     */
    private static String linkString2(final int n, final long n2) {
        CallLinkage callLinkage = FloatInvoker.CallLinkage.cells.get(3);
        if (callLinkage == null) {
            try {
                callLinkage = FloatInvoker.CallLinkage.keep(3, FloatInvoker.CallLinkage.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", linkSite0Type() }), null);
            }
            catch (LinkageError linkageError) {
                callLinkage = FloatInvoker.CallLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw FloatInvoker.CallLinkage.pass(t);
        }
    }

    /**
     * Same pattern with cell 4.
     */
    private static String linkString3(final int n, final long n2) {
        CallLinkage callLinkage = FloatInvoker.CallLinkage.cells.get(4);
        if (callLinkage == null) {
            try {
                callLinkage = FloatInvoker.CallLinkage.keep(4, FloatInvoker.CallLinkage.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", linkSite0Type() }), null);
            }
            catch (LinkageError linkageError) {
                callLinkage = FloatInvoker.CallLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw FloatInvoker.CallLinkage.pass(t);
        }
    }

    /**
     * Cell 5 caches a static handle of invokerSiteType, the same shape as invokeBootstrap;
     * makeCallSite wraps it as each new site's first target.
     */
    private static MethodHandle invokerHandle() {
        CallLinkage keep = FloatInvoker.CallLinkage.cells.get(5);
        if (keep == null) {
            try {
                keep = FloatInvoker.CallLinkage.keep(5, MethodHandles.lookup().findStatic(FloatInvoker.class, "", invokerSiteType()), null);
            }
            catch (ReflectiveOperationException ex) {
                keep = FloatInvoker.CallLinkage.keep(5, null, FloatInvoker.CallLinkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                keep = FloatInvoker.CallLinkage.keep(5, null, linkageError);
            }
        }
        return (MethodHandle)keep.get();
    }

    private static MethodType invokerSiteType() {
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
    }

    /**
     * One cell of a one-time result: either the linked value or the LinkageError that stopped it,
     * never replaced once set.
     */
    private static final class CallLinkage
    {
        /**
         * Six cells: 0 and 2 to 4 for the linkString sites, 1 for the bootstrap handle, 5 for the
         * invoker handle.
         */
        static final AtomicReferenceArray<CallLinkage> cells;
        final Object value;
        final LinkageError error;

        CallLinkage(final Object o, final LinkageError error) {
            super();
            this.value = o;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer fill a cell; the stored cell is returned, so
         * racing callers all see the same result, even one another thread made.
         */
        static CallLinkage keep(final int n, final Object o, final LinkageError linkageError) {
            CallLinkage.cells.compareAndSet(n, null, new CallLinkage(o, linkageError));
            return CallLinkage.cells.get(n);
        }

        /**
         * Throws the cached error on each call instead of returning a value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Applies bootstrap checks by hand: the result must be a CallSite and its target type must
         * equal array[2], the requested type. Errors pass through and any other Throwable becomes
         * a BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires at least two parameters with a Lookup first, calls the handle, then passes the
         * result through an identity of the class in array[2], which casts it to that class.
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)(Class)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError: an existing LinkageError cause is
         * returned as is; otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException get their matching Error, and anything else becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError cause = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                cause = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                cause = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                cause = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is the original cause if there is one, else the exception itself.
            cause.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return cause;
        }

        /**
         * Same unchecked throw as rethrow: catch blocks above can pass on a Throwable without
         * wrapping it.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }

        static {
            cells = new AtomicReferenceArray<CallLinkage>(6);
        }
    }
}
