/*
 * AccessChecker keeps a set of name rules and answers whether a name is allowed for a given
 * handle; the rule names come from string calls that go through lazily linked call sites. Two
 * static tables, cache and names, hold encoded entries: decodeIndex turns an entry into text, and
 * resolveClass, resolveField and resolveMethod turn that text into reflective objects, storing
 * them back in the slot so each entry is looked up once. bootstrap links a MutableCallSite whose
 * first call goes to bootstrapCall, which builds a field or method handle from the trailing long
 * key, retargets the site and completes that call. LinkageCell keeps each linked site or handle,
 * or the LinkageError it failed with, in one shared atomic array where the first stored result
 * wins.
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
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The only instance state is the rule set; the tables and linkage cells are static and shared by
 * every instance.
 */
public class AccessChecker {
    /**
     * A HashSet, so signatures equal under ParamSignature's equality collapse into one; iteration
     * order is unspecified, but isAllowed returns true on any match, so the order never changes
     * its answer.
     */
    private final HashSet<ParamSignature> rules = new HashSet<>();
    // Encoded entries, replaced by the resolved class, field or method once looked up
    private static final Object[] cache;
    // Decoded text of the entries in cache
    private static final String[] names;

    static {
        // Both arrays have five slots, so a key whose top bits select slot 5 or more throws
        // ArrayIndexOutOfBoundsException.
        cache = new Object[5];
        names = new String[5];
        // Runs during class initialization, before the constructor or any call site can reach a
        // resolve method, because every lookup reads both arrays.
        initTables();
    }

    public AccessChecker() {
        // Each rule pairs names fetched through call sites with a type list; all names share the
        // same long argument and differ only by the int argument passed to the site target.
        register(new ParamSignature(new String[] { linkedString0(2881, 336777730973702L), linkedString1(2882, 336777730973702L) }, null), LinkedStrings.firstRuleTypes);
        register(new ParamSignature(new String[] { linkedString2(2883, 336777730973702L), linkedString3(2884, 336777730973702L), linkedString4(2885, 336777730973702L), linkedString5(2886, 336777730973702L) }, null), LinkedStrings.secondRuleTypes);
        register(new ParamSignature(new String[] { linkedString6(2887, 336777730973702L), linkedString7(2888, 336777730973702L) }, null), LinkedStrings.thirdRuleTypes);
        register(new ParamSignature(new String[] { linkedString8(2889, 336777730973702L), linkedString9(2890, 336777730973702L) }, null), LinkedStrings.fourthRuleTypes);
        register(new ParamSignature(new String[] { linkedString10(2891, 336777730973702L), linkedString11(2892, 336777730973702L) }, null), LinkedStrings.fifthRuleTypes);
        // This rule registers an empty type array, which isAllowed treats as a name-only rule that
        // needs only a valid handle.
        register(new ParamSignature(new String[] { linkedString12(2893, 336777730973702L), linkedString13(2894, 336777730973702L), linkedString14(2895, 336777730973702L), linkedString15(2896, 336777730973702L) }, null), new Class[0]);
        register(new ParamSignature(new String[] { linkedString16(2897, 336777730973702L), linkedString17(2898, 336777730973702L) }, null), LinkedStrings.seventhRuleTypes);
    }

    /**
     * Returns the cached Field once the slot no longer holds a String; otherwise parses the
     * decoded text, searches, and stores the Field over the String.
     */
    private static Field resolveField(final long n) {
        final int decodeIndex = decodeIndex(n);
        final Object o = AccessChecker.cache[decodeIndex];
        if (!(o instanceof String)) {
            return (Field)o;
        }
        // Entry layout: owner class key, field name, field type key, separated by '\b'
        final String s = AccessChecker.names[decodeIndex];
        // indexOf(8) finds the '\b' separator; an entry without one yields -1 and substring
        // throws. Keys are base-36 text, so an invented entry "a\bcount\bb" gives owner key 10,
        // name "count" and type key 11.
        final int index = s.indexOf(8);
        final Class classByIndex = resolveClass(Long.parseLong(s.substring(0, index), 36));
        final int n2 = index + 1;
        final int index2 = s.indexOf(8, n2);
        final String substring = s.substring(n2, index2);
        final Class classByIndex2 = resolveClass(Long.parseLong(s.substring(index2 + 1), 36));
        Class searchSuperclass = classByIndex;
        while (true) {
            // Fields declared directly on the current class are checked first; only then are its
            // interfaces searched, depth-first, through searchField.
            final Field declaredField = findDeclaredField(searchSuperclass, substring, classByIndex2);
            if (declaredField != null) {
                // Overwriting the String with the Field sends later calls to the early return; the
                // decoded text stays in names.
                AccessChecker.cache[decodeIndex] = declaredField;
                return declaredField;
            }
            final Class[] interfaces = searchSuperclass.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    final Field searchField = searchField(interfaces[i], substring, classByIndex2);
                    if (searchField != null) {
                        AccessChecker.cache[decodeIndex] = searchField;
                        return searchField;
                    }
                }
            }
            // The walk ends only after Object itself and its interfaces have been checked, so
            // fields reachable from any superclass are found.
            if (searchSuperclass.getName().equals("java.lang.Object")) {
                break;
            }
            searchSuperclass = searchSuperclass.getSuperclass();
            // getSuperclass returns null for interfaces and primitive types; the walk then
            // continues from the class under a fixed key rather than stopping.
            if (searchSuperclass == null) {
                searchSuperclass = resolveClass(250951381113236L);
            }
        }
        final StringBuffer sb = new StringBuffer();
        // The message names the owner class, the wanted type and the field name, and is raised as
        // an unchecked RuntimeException.
        sb.append("NoSuchFieldException in ").append(classByIndex.getName()).append(' ').append(classByIndex2.getName()).append(' ').append(substring);
        throw new RuntimeException(sb.toString());
    }

    /**
     * Decodes the slot, then loads the class by its decoded name with Class.forName the first time
     * and caches the Class. Slot 1 is stored already resolved by initTables, so its key returns
     * the primitive int class without any loading.
     */
    private static Class resolveClass(final long n) {
        final int decodeIndex = decodeIndex(n);
        final Object o = AccessChecker.cache[decodeIndex];
        Class<?> cache = null;
        try {
            if (o instanceof String) {
                cache = Class.forName(AccessChecker.names[decodeIndex]);
                AccessChecker.cache[decodeIndex] = cache;
                return cache;
            }
        }
        catch (Exception ex) {
            // Any loading failure is rethrown as a RuntimeException carrying only the exception's
            // text, not the exception itself as cause.
            throw new RuntimeException(ex.toString());
        }
        cache = (Class)o;
        return cache;
    }

    /**
     * Checks the class's own declared fields, then recurses into each superinterface in
     * declaration order; the first match wins and null means none was found in that interface
     * tree.
     */
    private static Field searchField(final Class clazz, final String s, final Class clazz2) {
        final Field declaredField = findDeclaredField(clazz, s, clazz2);
        if (declaredField != null) {
            return declaredField;
        }
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Field searchField = searchField(interfaces[i], s, clazz2);
                if (searchField != null) {
                    return searchField;
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first interface walk as searchField, but for methods matched on name, return type
     * and exact parameter list.
     */
    private static Method searchMethod(final Class clazz, final String s, final Class clazz2, final int n, final Class[] array) {
        final Method declaredMethod = findDeclaredMethod(clazz, s, clazz2, n, array);
        if (declaredMethod != null) {
            return declaredMethod;
        }
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Method searchMethod = searchMethod(interfaces[i], s, clazz2, n, array);
                if (searchMethod != null) {
                    return searchMethod;
                }
            }
        }
        return null;
    }

    /**
     * Resolves a Method from its entry on first use and caches it. Classes are searched before
     * interfaces: a method declared anywhere in the superclass chain wins over one reachable only
     * through an interface.
     */
    private static Method resolveMethod(final long n) {
        final int decodeIndex = decodeIndex(n);
        final Object o = AccessChecker.cache[decodeIndex];
        if (!(o instanceof String)) {
            return (Method)o;
        }
        // Entry layout: owner class key, method name, parameter type keys, return type key, separated by '\b'
        final String s = AccessChecker.names[decodeIndex];
        // Every type key, the last included, is terminated by '\b', e.g. the invented entry
        // "a\bf\bb\bc\bd\b" has owner key 10, name "f", parameter keys 11 and 12, and return key
        // 13.
        final int index = s.indexOf(8);
        final Class classByIndex = resolveClass(Long.parseLong(s.substring(0, index), 36));
        final int n2 = index + 1;
        final int index2 = s.indexOf(8, n2);
        final String substring = s.substring(n2, index2);
        int n3 = -1;
        int i = index2;
        // Counts the separators after the name; for the example above the loop exits with n3 = 3,
        // the number of type keys.
        do {
            ++n3;
            ++i;
        } while ((i = s.indexOf(8, i)) > -1);
        // The last type key is the return type, so n4 is the parameter count, 2 in the example. An
        // entry needs at least the return key; with none, n4 is -1 and the array allocation
        // throws.
        final int n4 = n3 - 1;
        final Class[] array = new Class[n4];
        Object o2 = null;
        int j = index2 + 1;
        int startIndex = 0;
        // Resolves every type key in order; the first n4 fill the parameter array and the last one
        // is left in o2 as the return type.
        while (startIndex < n3) {
            final int index3 = s.indexOf(8, j);
            o2 = resolveClass(Long.parseLong(s.substring(j, index3), 36));
            if (startIndex < n4) {
                array[startIndex] = (Class)o2;
            }
            j = index3 + 1;
            ++startIndex;
        }
        Class searchSuperclass = classByIndex;
        // First pass: declared methods only, walking up the superclass chain; it ends after Object
        // or when getSuperclass returns null.
        while (true) {
            final Method declaredMethod = findDeclaredMethod(searchSuperclass, substring, (Class)o2, n4, array);
            if (declaredMethod != null) {
                AccessChecker.cache[decodeIndex] = declaredMethod;
                return declaredMethod;
            }
            if (searchSuperclass.getName().equals("java.lang.Object")) {
                break;
            }
            searchSuperclass = searchSuperclass.getSuperclass();
            if (searchSuperclass == null) {
                searchSuperclass = resolveClass(250951381113236L);
                break;
            }
        }
        Class searchSuperclass2 = classByIndex;
        // Second pass: starting again at the owner, each class's interfaces are searched,
        // depth-first, through searchMethod.
        while (true) {
            final Class[] interfaces = searchSuperclass2.getInterfaces();
            if (interfaces != null) {
                for (int k = 0; k < interfaces.length; ++k) {
                    final Method searchMethod = searchMethod(interfaces[k], substring, (Class)o2, n4, array);
                    if (searchMethod != null) {
                        AccessChecker.cache[decodeIndex] = searchMethod;
                        return searchMethod;
                    }
                }
            }
            if (searchSuperclass2.getName().equals("java.lang.Object")) {
                break;
            }
            searchSuperclass2 = searchSuperclass2.getSuperclass();
            if (searchSuperclass2 == null) {
                searchSuperclass2 = resolveClass(250951381113236L);
            }
        }
        final StringBuffer sb = new StringBuffer();
        // The message lists owner, return type, name and parameters, e.g. "NoSuchMethodException
        // in A int f(int, long)".
        sb.append("NoSuchMethodException in ").append(classByIndex.getName()).append(' ').append(((Class)o2).getName()).append(' ').append(substring).append('(');
        int l = 0;
        while (l < n4) {
            sb.append(array[l].getName());
            if (++l < n4) {
                sb.append(", ");
            }
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    /**
     * The types are attached before the signature enters the set, so the set never holds a
     * signature without its type list.
     */
    private void register(final ParamSignature paramSignature, final Class... types) {
        paramSignature.setTypes(types);
        this.rules.add(paramSignature);
    }

    // The first character of s selects the kind of handle: field getter/setter (static or not) or method call
    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType type, final long n) {
        // Field kinds are getter, setter, static getter and static setter; method kinds are
        // virtual and static, and any other character falls through to findSpecial.
        final char char1 = s.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle methodHandle = null;
            if (char1 == '\u00f2' || char1 == '\u00dd' || char1 == 'c' || char1 == '\u00e9') {
                field = resolveField(n);
                final Class<?> declaringClass = field.getDeclaringClass();
                final String name = field.getName();
                final Class<?> type2 = field.getType();
                if (char1 == '\u00f2') {
                    methodHandle = lookup.findGetter(declaringClass, name, type2);
                }
                else if (char1 == '\u00dd') {
                    methodHandle = lookup.findSetter(declaringClass, name, type2);
                }
                else if (char1 == 'c') {
                    methodHandle = lookup.findStaticGetter(declaringClass, name, type2);
                }
                else {
                    methodHandle = lookup.findStaticSetter(declaringClass, name, type2);
                }
            }
            else {
                method = resolveMethod(n);
                final Class<?> declaringClass2 = method.getDeclaringClass();
                final String name2 = method.getName();
                final MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (char1 == '\u00a4') {
                    methodHandle = lookup.findVirtual(declaringClass2, name2, mt);
                }
                else if (char1 == 'm') {
                    methodHandle = lookup.findStatic(declaringClass2, name2, mt);
                }
                else {
                    // findSpecial uses the declaring class as the special caller, so the call
                    // binds to that exact declaration without virtual dispatch.
                    methodHandle = lookup.findSpecial(declaringClass2, name2, mt, declaringClass2);
                }
            }
            // Every call site passes the long key as its last argument, so a long parameter is
            // inserted there and ignored. For a site (Object,long)Object and a getter (Owner)Type,
            // the position is 1 and the result is (Owner,long)Type.
            return MethodHandles.dropArguments(methodHandle, type.parameterCount() - 1, Long.TYPE);
        }
        catch (Exception ex) {
            final StringBuilder sb = new StringBuilder();
            // Only Exceptions are caught here; the message gives the exception class, the field or
            // method if it was resolved (otherwise " null "), and the exception text.
            sb.append(ex.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static Object bootstrapCall(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType type, final Object[] array) {
        try {
            // The last collected argument is the boxed long key; the cast unboxes it, so a
            // non-Long there throws ClassCastException.
            final long n = (long)array[array.length - 1];
            final MethodHandle resolveHandle = resolveHandle(lookup, mutableCallSite, s, type, n);
            // Retargeting first means later calls through this site go straight to the resolved
            // handle and skip this method.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(resolveHandle, type));
            // This first call is still completed here: the spreader unpacks all collected
            // arguments, the trailing key included, which the dropped long parameter absorbs.
            return resolveHandle.asSpreader((Class)Object[].class, array.length).invoke(array);
        }
        catch (Throwable t) {
            // Checked throwables from invoke are rethrown unchanged instead of wrapped; the throw
            // keyword only satisfies the compiler.
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Matches the standard bootstrap shape of lookup, name and type, and returns a site whose
     * initial target routes every call to bootstrapCall.
     */
    private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType type) {
        final MutableCallSite mutableCallSite = new MutableCallSite(type);
        try {
            // asCollector packs all call arguments into one Object[], insertArguments binds the
            // lookup, site, name and type in front, and explicitCastArguments adapts the Object
            // return to the site's declared type.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapCallHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[] { lookup, mutableCallSite, s, type }), type));
            return mutableCallSite;
        }
        catch (Exception ex) {
            // Wraps a linking failure with the name and type in the message and keeps the original
            // exception as cause.
            throw new RuntimeException("" + " : " + s + " : " + type.toString(), ex);
        }
    }

    private static void initTables() {
        // The local shares the static array; slots 0, 2, 3 and 4 hold String entries that
        // decodeIndex decodes on first use.
        final Object[] cache = AccessChecker.cache;
        cache[0] = "";
        // Slot 1 holds a Class already, so resolve calls on its key skip decoding and class
        // loading.
        cache[1] = Integer.TYPE;
        AccessChecker.names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Only fields declared on this exact class, of any visibility, match; the type must be the
     * identical Class, so a subtype or supertype does not match.
     */
    private static Field findDeclaredField(final Class clazz, final String s, final Class clazz2) {
        final Field[] declaredFields = clazz.getDeclaredFields();
        for (final Field field : declaredFields) {
            if (field.getName().equals(s) && field.getType() == clazz2) {
                return field;
            }
        }
        return null;
    }

    // Decodes the table entry addressed by the key's top bits, using a key stream derived from its low bits
    private static int decodeIndex(final long n) {
        // The top 18 bits select the slot, e.g. the invented key 2L << 46 selects slot 2.
        final int n2 = (int)(n >>> 46);
        // A slot whose text was already decoded returns at once, so each slot is decoded at most
        // once under sequential use.
        if (AccessChecker.names[n2] != null) {
            return n2;
        }
        final Object o = AccessChecker.cache[n2];
        // A slot that already holds a resolved object and has no text, such as slot 1 before names
        // is set, is returned without decoding.
        if (!(o instanceof String)) {
            return n2;
        }
        // Bits 42 to 47 select one value from this fixed table; that value is subtracted from
        // every group of the key stream below.
        int n3 =  switch ((int)(n >>> 42 & 0x3FL)) {
            case 0:  yield 12;
            case 1:  yield 38;
            case 2:  yield 7;
            case 3:  yield 3;
            case 4:  yield 52;
            case 5:  yield 60;
            case 6:  yield 2;
            case 7:  yield 40;
            case 8:  yield 45;
            case 9:  yield 58;
            case 10:  yield 41;
            case 11:  yield 4;
            case 12:  yield 55;
            case 13:  yield 26;
            case 14:  yield 31;
            case 15:  yield 42;
            case 16:  yield 21;
            case 17:  yield 47;
            case 18:  yield 11;
            case 19:  yield 39;
            case 20:  yield 13;
            case 21:  yield 10;
            case 22:  yield 29;
            case 23:  yield 27;
            case 24:  yield 19;
            case 25:  yield 44;
            case 26:  yield 15;
            case 27:  yield 1;
            case 28:  yield 61;
            case 29:  yield 9;
            case 30:  yield 43;
            case 31:  yield 56;
            case 32:  yield 51;
            case 33:  yield 30;
            case 34:  yield 46;
            case 35:  yield 50;
            case 36:  yield 16;
            case 37:  yield 8;
            case 38:  yield 36;
            case 39:  yield 24;
            case 40:  yield 14;
            case 41:  yield 32;
            case 42:  yield 18;
            case 43:  yield 54;
            case 44:  yield 23;
            case 45:  yield 59;
            case 46:  yield 6;
            case 47:  yield 34;
            case 48:  yield 49;
            case 49:  yield 37;
            case 50:  yield 17;
            case 51:  yield 53;
            case 52:  yield 5;
            case 53:  yield 62;
            case 54:  yield 57;
            case 55:  yield 63;
            case 56:  yield 33;
            case 57:  yield 25;
            case 58:  yield 20;
            case 59:  yield 22;
            case 60:  yield 0;
            case 61:  yield 48;
            case 62:  yield 35;
            default:  yield 28;
        };
        final int[] array = new int[6];
        for (int i = 0; i < 6; ++i) {
            // Six 7-bit groups are read from bits 35–41 down to 0–6; after subtracting the table
            // value the result wraps into 0–127, e.g. a group of 5 with a table value of 9 gives
            // -4, stored as 124.
            final int n4 = (int)(n >>> 7 * (5 - i) & 0x7FL) - n3;
            array[i] = ((n4 < 0) ? (n4 + 128) : n4);
        }
        final char[] charArray = ((String)o).toCharArray();
        // Each character is XORed with the key value at j mod 6, e.g. an invented 'A' (65) with
        // key 3 becomes 'B' (66).
        for (int j = 0; j < charArray.length; ++j) {
            final int n5 = array[j % array.length];
            // A key value of 0 ends decoding, so that character and every later one are left
            // unchanged.
            if (n5 == 0) {
                break;
            }
            final char[] array2 = charArray;
            final int n6 = j;
            array2[n6] ^= (char)n5;
        }
        // The decoded text goes to names while cache keeps the String, which the resolve methods
        // use as the mark that a slot is still unresolved.
        AccessChecker.names[n2] = new String(charArray);
        return n2;
    }

    /**
     * Returns true when any registered name equals s ignoring case and the handle meets that rule;
     * a name match that fails its rule does not stop the search. With no match, the result is
     * false.
     */
    public boolean isAllowed(final String s, final ObjectHandle objectHandle) {
        ComponentHandle component = null;
        // The component is read only for handles with dimensions; otherwise it stays null and no
        // typed rule can match.
        if (objectHandle.hasDimensions()) {
            component = objectHandle.getComponent();
        }
        for (final ParamSignature paramSignature : this.rules) {
            final String[] names = paramSignature.getNames();
            for (int length = names.length, i = 0; i < length; ++i) {
                if (names[i].equalsIgnoreCase(s)) {
                    // An empty type list matches on the name alone, provided the handle reports
                    // itself valid.
                    if (paramSignature.getTypes().length == 0) {
                        if (objectHandle.isValid()) {
                            return true;
                        }
                    }
                    else {
                        Class[] types;
                        for (int length2 = (types = paramSignature.getTypes()).length, j = 0; j < length2; ++j) {
                            final Class clazz = types[j];
                            // A typed rule is satisfied when the component matches any one of its
                            // types.
                            if (component != null && component.matches(clazz)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Filters declared methods by name and identical return type, then by parameter count, then
     * compares each parameter type by identity; with n = 0, the first matching no-argument method
     * is returned.
     */
    private static Method findDeclaredMethod(final Class clazz, final String s, final Class clazz2, final int n, final Class[] array) {
        final Method[] declaredMethods = clazz.getDeclaredMethods();
        for (final Method method : declaredMethods) {
            if (!method.getName().equals(s) || method.getReturnType() != clazz2) {
                continue;
            }
            final Class[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length != n) {
                continue;
            }
            int k = 0;
            while (k < n) {
                if (parameterTypes[k] != array[k]) {
                    break;
                }
                ++k;
            }
            // k reaches n only when no parameter differed, since the loop breaks at the first
            // mismatch.
            if (k == n) {
                return method;
            }
        }
        return null;
    }

    /**
     * The erased generic cast lets any Throwable, checked or not, leave unwrapped; the method
     * never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable t) throws T {
        throw (T)t;
    }

    private static String linkedString0(final int n, final long n2) {
        // The first call creates an (int,long)String call site through bootstrapHandle and stores
        // it in cell 0; if linking fails, the LinkageError is stored instead, and get rethrows it
        // on this and every later call.
        LinkageCell keep = LinkageCell.cells.get(0);
        if (keep == null) {
            try {
                keep = LinkageCell.keep(0, LinkageCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError errorPass) {
                keep = LinkageCell.keep(0, null, errorPass);
            }
        }
        try {
            // invokeExact needs the exact site type: int and long in, String out, which the cast
            // supplies; anything thrown passes through unwrapped.
            return (String)((CallSite)keep.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable cause) {
            throw LinkageCell.pass(cause);
        }
    }
    /**
     * Looks up the bootstrap method once and keeps it in cell 1; a reflective failure is turned
     * into the matching LinkageError and cached, so later calls rethrow it instead of retrying.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell keep = LinkageCell.cells.get(1);
        if (keep == null) {
            try {
                Object value = MethodHandles.lookup().findStatic(AccessChecker.class, "", bootstrapType());
                keep = LinkageCell.keep(1, value, null);
            }
            catch (ReflectiveOperationException cause) {
                keep = LinkageCell.keep(1, null, LinkageCell.failure(cause));
            }
            catch (LinkageError error) {
                keep = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) keep.get();
    }
    /**
     * Builds (Lookup, String, MethodType)CallSite, the shape of the bootstrap method above.
     */
    private static MethodType bootstrapType() {
        Class<?>[] array = new Class<?>[3];

        array[0] = MethodHandles.Lookup.class;
        array[1] = String.class;
        array[2] = MethodType.class;
        return MethodType.methodType((Class<?>)CallSite.class, (Class<?>[])array);
    }

    /**
     * The type of every linkedString site: an int and a long in, a String out.
     */
    private static MethodType stringType() {
        Class<?>[] array = new Class<?>[2];

        array[0] = Integer.TYPE;
        array[1] = Long.TYPE;
        return MethodType.methodType(String.class, (Class<?>[])array);
    }

    private static String linkedString1(final int n, final long n2) {
        // Same lazy linking as linkedString0, using cell 2 because cell 1 belongs to
        // bootstrapHandle.
        LinkageCell keep = LinkageCell.cells.get(2);
        if (keep == null) {
            try {
                keep = LinkageCell.keep(2, LinkageCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError errorPass) {
                keep = LinkageCell.keep(2, null, errorPass);
            }
        }
        try {
            return (String)((CallSite)keep.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable cause) {
            throw LinkageCell.pass(cause);
        }
    }

    private static String linkedString2(final int n, final long n2) {
        // Cell 3; the site is created once and then reused, so only the first call pays for
        // linking.
        LinkageCell keep = LinkageCell.cells.get(3);
        if (keep == null) {
            try {
                keep = LinkageCell.keep(3, LinkageCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError errorPass) {
                keep = LinkageCell.keep(3, null, errorPass);
            }
        }
        try {
            return (String)((CallSite)keep.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable cause) {
            throw LinkageCell.pass(cause);
        }
    }

    private static String linkedString3(final int n, final long n2) {
        // Cell 4, linked the same way as the other string sites.
        LinkageCell keep = LinkageCell.cells.get(4);
        if (keep == null) {
            try {
                keep = LinkageCell.keep(4, LinkageCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError errorPass) {
                keep = LinkageCell.keep(4, null, errorPass);
            }
        }
        try {
            return (String)((CallSite)keep.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable cause) {
            throw LinkageCell.pass(cause);
        }
    }

    private static String linkedString4(final int n, final long n2) {
        // Cell 5; a stored LinkageError makes this method fail the same way every time.
        LinkageCell keep = LinkageCell.cells.get(5);
        if (keep == null) {
            try {
                keep = LinkageCell.keep(5, LinkageCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError errorPass) {
                keep = LinkageCell.keep(5, null, errorPass);
            }
        }
        try {
            return (String)((CallSite)keep.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable cause) {
            throw LinkageCell.pass(cause);
        }
    }

    private static String linkedString5(final int n, final long n2) {
        // Cell 6, same pattern.
        LinkageCell keep = LinkageCell.cells.get(6);
        if (keep == null) {
            try {
                keep = LinkageCell.keep(6, LinkageCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError errorPass) {
                keep = LinkageCell.keep(6, null, errorPass);
            }
        }
        try {
            return (String)((CallSite)keep.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable cause) {
            throw LinkageCell.pass(cause);
        }
    }

    private static String linkedString6(final int n, final long n2) {
        // Cell 7, same pattern.
        LinkageCell keep = LinkageCell.cells.get(7);
        if (keep == null) {
            try {
                keep = LinkageCell.keep(7, LinkageCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError errorPass) {
                keep = LinkageCell.keep(7, null, errorPass);
            }
        }
        try {
            return (String)((CallSite)keep.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable cause) {
            throw LinkageCell.pass(cause);
        }
    }

    private static String linkedString7(final int n, final long n2) {
        // Cell 8, same pattern.
        LinkageCell keep = LinkageCell.cells.get(8);
        if (keep == null) {
            try {
                keep = LinkageCell.keep(8, LinkageCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError errorPass) {
                keep = LinkageCell.keep(8, null, errorPass);
            }
        }
        try {
            return (String)((CallSite)keep.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable cause) {
            throw LinkageCell.pass(cause);
        }
    }

    private static String linkedString8(final int n, final long n2) {
        // Cell 9, same pattern.
        LinkageCell keep = LinkageCell.cells.get(9);
        if (keep == null) {
            try {
                keep = LinkageCell.keep(9, LinkageCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError errorPass) {
                keep = LinkageCell.keep(9, null, errorPass);
            }
        }
        try {
            return (String)((CallSite)keep.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable cause) {
            throw LinkageCell.pass(cause);
        }
    }

    private static String linkedString9(final int n, final long n2) {
        // Cell 10, same pattern.
        LinkageCell keep = LinkageCell.cells.get(10);
        if (keep == null) {
            try {
                keep = LinkageCell.keep(10, LinkageCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError errorPass) {
                keep = LinkageCell.keep(10, null, errorPass);
            }
        }
        try {
            return (String)((CallSite)keep.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable cause) {
            throw LinkageCell.pass(cause);
        }
    }

    private static String linkedString10(final int n, final long n2) {
        // Cell 11, same pattern.
        LinkageCell keep = LinkageCell.cells.get(11);
        if (keep == null) {
            try {
                keep = LinkageCell.keep(11, LinkageCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError errorPass) {
                keep = LinkageCell.keep(11, null, errorPass);
            }
        }
        try {
            return (String)((CallSite)keep.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable cause) {
            throw LinkageCell.pass(cause);
        }
    }

    private static String linkedString11(final int n, final long n2) {
        // Cell 12, same pattern.
        LinkageCell keep = LinkageCell.cells.get(12);
        if (keep == null) {
            try {
                keep = LinkageCell.keep(12, LinkageCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError errorPass) {
                keep = LinkageCell.keep(12, null, errorPass);
            }
        }
        try {
            return (String)((CallSite)keep.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable cause) {
            throw LinkageCell.pass(cause);
        }
    }

    private static String linkedString12(final int n, final long n2) {
        // Cell 13, same pattern.
        LinkageCell keep = LinkageCell.cells.get(13);
        if (keep == null) {
            try {
                keep = LinkageCell.keep(13, LinkageCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError errorPass) {
                keep = LinkageCell.keep(13, null, errorPass);
            }
        }
        try {
            return (String)((CallSite)keep.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable cause) {
            throw LinkageCell.pass(cause);
        }
    }

    private static String linkedString13(final int n, final long n2) {
        // Cell 14, same pattern.
        LinkageCell keep = LinkageCell.cells.get(14);
        if (keep == null) {
            try {
                keep = LinkageCell.keep(14, LinkageCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError errorPass) {
                keep = LinkageCell.keep(14, null, errorPass);
            }
        }
        try {
            return (String)((CallSite)keep.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable cause) {
            throw LinkageCell.pass(cause);
        }
    }

    private static String linkedString14(final int n, final long n2) {
        // Cell 15, same pattern.
        LinkageCell keep = LinkageCell.cells.get(15);
        if (keep == null) {
            try {
                keep = LinkageCell.keep(15, LinkageCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError errorPass) {
                keep = LinkageCell.keep(15, null, errorPass);
            }
        }
        try {
            return (String)((CallSite)keep.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable cause) {
            throw LinkageCell.pass(cause);
        }
    }

    private static String linkedString15(final int n, final long n2) {
        // Cell 16, same pattern.
        LinkageCell keep = LinkageCell.cells.get(16);
        if (keep == null) {
            try {
                keep = LinkageCell.keep(16, LinkageCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError errorPass) {
                keep = LinkageCell.keep(16, null, errorPass);
            }
        }
        try {
            return (String)((CallSite)keep.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable cause) {
            throw LinkageCell.pass(cause);
        }
    }


    private static String linkedString16(final int n, final long n2) {
        // Cell 17, same pattern.
        LinkageCell keep = LinkageCell.cells.get(17);
        if (keep == null) {
            try {
                keep = LinkageCell.keep(17, LinkageCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError errorPass) {
                keep = LinkageCell.keep(17, null, errorPass);
            }
        }
        try {
            return (String)((CallSite)keep.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable cause) {
            throw LinkageCell.pass(cause);
        }
    }


    private static String linkedString17(final int n, final long n2) {
        // Cell 18, the last string cell; cell 19 is taken by bootstrapCallHandle.
        LinkageCell keep = LinkageCell.cells.get(18);
        if (keep == null) {
            try {
                keep = LinkageCell.keep(18, LinkageCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError errorPass) {
                keep = LinkageCell.keep(18, null, errorPass);
            }
        }
        try {
            return (String)((CallSite)keep.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable cause) {
            throw LinkageCell.pass(cause);
        }
    }

    /**
     * Looks up the static handle used by bootstrap as each site's first target, typed by
     * bootstrapCallType, and caches it, or its LinkageError, in cell 19.
     */
    private static MethodHandle bootstrapCallHandle() {
        LinkageCell keep = LinkageCell.cells.get(19);
        if (keep == null) {
            try {
                Object value = MethodHandles.lookup().findStatic(AccessChecker.class, "", bootstrapCallType());
                keep = LinkageCell.keep(19, value, null);
            }
            catch (ReflectiveOperationException cause) {
                keep = LinkageCell.keep(19, null, LinkageCell.failure(cause));
            }
            catch (LinkageError error) {
                keep = LinkageCell.keep(19, null, error);
            }
        }
        return (MethodHandle) keep.get();
    }

    /**
     * Matches bootstrapCall: lookup, site, name, type and the collected argument array, returning
     * Object.
     */
    private static MethodType bootstrapCallType() {
        Class<?>[] array = new Class<?>[5];
        array[0] = MethodHandles.Lookup.class;
        array[1] = MutableCallSite.class;
        array[2] = String.class;
        array[3] = MethodType.class;
        array[4] = Object[].class;
        return MethodType.methodType((Class<?>)Object.class, (Class<?>[])array);
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it; exactly one of the
     * two is expected to be set.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells;
        final Object value;
        final LinkageError error;

        static {
            // Twenty cells cover indices 0 to 19, the highest index used by this class.
            cells = new AtomicReferenceArray<>(20);
        }

        LinkageCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(final int n, final Object o, final LinkageError linkageError) {
            // compareAndSet from null keeps only the first cell stored for a slot; reading back
            // returns that winner, possibly another thread's, so every caller sees the same site
            // or error.
            cells.compareAndSet(n, null, new LinkageCell(o, linkageError));
            return cells.get(n);
        }

        /**
         * Rethrows the stored error on every call, so a failed link fails the same way each time
         * it is used.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type, then requires a CallSite whose target
         * type equals the requested type (arguments[2]). Errors pass through as they are; any
         * other throwable becomes a BootstrapMethodError.
         */
        static Object makeSite(final MethodHandle bootstrap, final Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Requires a bootstrap that takes a Lookup first and at least two parameters, then passes
         * its result through an identity handle of the class in arguments[2], so a value not
         * convertible to that class fails as a BootstrapMethodError.
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * A LinkageError cause is returned as it is; otherwise the exception maps to the matching
         * error, with IncompatibleClassChangeError as the default. For example, an
         * IllegalAccessException without a cause becomes an IllegalAccessError whose cause is that
         * exception.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError t = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                t = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                t = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                t = new NoSuchFieldError(ex.getMessage());
            }
            t.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return t;
        }

        /**
         * Rethrows any Throwable unchanged through an erased generic cast; callers write throw so
         * the compiler sees the path end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }
}
