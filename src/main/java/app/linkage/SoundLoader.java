/*
 * Loads audio by format name and resolves classes, fields and methods through table-driven, lazily
 * linked call sites. loadAudio runs ensureInitialized first, so AudioManager's init happens once.
 * It then compares the format string with texts from the decodeText helpers and passes the stream
 * or URL to AudioManager. decodeCell turns a long key into a cell of the two shared arrays and, on
 * first use, XOR-decodes that cell's text into classNames. resolveClass, resolveField and
 * resolveMethod parse that text, search the type hierarchy and cache the result in resolvedCache.
 * bootstrap and invokeLinked bind a MutableCallSite on its first call, and CallLinkage keeps one
 * lazily built value per slot.
 */
package app.linkage;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class SoundLoader {

    /**
     * Prefixes the message that bootstrap throws when it cannot build its call site.
     */
    private static final String EMPTY_ONE = "";
    private static final String WAV_FORMAT = "WAV";
    private static final String OGG_FORMAT = "OGG";
    private static final String MOD_FORMAT = "MOD";
    private static final String EMPTY_TWO = "";
    /**
     * Set by ensureInitialized after the first AudioManager init call, so later loads skip the
     * init; the static initializer resets it to false.
     */
    private static boolean initialized;
    /**
     * One entry per cell. A String entry means the cell is not yet resolved; after resolution it
     * holds a Class, Field or Method. Cells are chosen by key >>> 46, so a key must map to 0
     * through 4 or the array access throws.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Decoded descriptor text per cell, filled on demand by decodeCell. A non-null entry tells
     * decodeCell the cell is already decoded, and this array must stay the same length as
     * resolvedCache.
     */
    private static final String[] classNames = new String[5];
    static {
        // Must run before any resolve call, because decodeCell and the resolvers read both arrays
        // immediately.
        SoundLoader.initTable();
        SoundLoader.initialized = false;
    }
    /**
     * Cells 0, 2, 3 and 4 start as String placeholders, so the resolvers treat them as unresolved.
     * Cell 1 starts as a Class and has its classNames entry set, so decodeCell skips it and
     * resolveClass returns the Class directly.
     */
    private static void initTable(){
        resolvedCache[0] = "";
        resolvedCache[1] = Integer.TYPE;
        classNames[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }
    /**
     * Parses a field descriptor of the form owner, separator, name, separator, type, where owner
     * and type are base-36 class keys. For example, "a\bcount\bb" gives owner key 10, name "count"
     * and type key 11. The search checks the fields declared on each class, then its interfaces,
     * then moves to the superclass. The Field found is cached in the cell, so the next call
     * returns it without parsing.
     */
    private static Field resolveField(final long key) {
        final int cell = decodeCell(key);
        final Object cached = SoundLoader.resolvedCache[cell];
        if (cached instanceof String) {
            final String descriptor = SoundLoader.classNames[cell];
            // indexOf(8) looks for the character with code 8 (backspace), not the digit '8'.
            final int ownerEnd = descriptor.indexOf(8);
            final Class owner = resolveClass(Long.parseLong(descriptor.substring(0, ownerEnd), 36));
            final int nameStart = ownerEnd + 1;
            final int nameEnd = descriptor.indexOf(8, nameStart);
            final String name = descriptor.substring(nameStart, nameEnd);
            // The type segment runs to the end of the text, so a field descriptor has no trailing
            // separator.
            final Class type = resolveClass(Long.parseLong(descriptor.substring(nameEnd + 1), 36));
            Class current = owner;
            while (true) {
                // Only exact name and exact type matches count, so a field of a subtype or of a
                // boxed type is not found.
                final Field declaredField = findDeclaredField(current, name, type);
                if (declaredField != null) {
                    SoundLoader.resolvedCache[cell] = declaredField;
                    return declaredField;
                }
                // Interfaces are searched at every level of the class chain, before moving up to
                // the superclass.
                final Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Field interfaceField = findInterfaceField(interfaces[i], name, type);
                        if (interfaceField != null) {
                            SoundLoader.resolvedCache[cell] = interfaceField;
                            return interfaceField;
                        }
                    }
                }
                // The check comes after Object's own fields and interfaces have been searched, so
                // Object is the last class examined before the failure.
                if (current.getName().equals("java.lang.Object")) {
                    throw new RuntimeException(new StringBuffer().append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name).toString());
                }
                current = current.getSuperclass();
                if (current == null) {
                    // types without a superclass continue the search from the fallback class
                    current = resolveClass(234431127167904L);
                }
            }
        }
        // An already resolved cell returns directly. If the cell holds a Class rather than a
        // Field, this cast throws ClassCastException.
        return (Field) cached;
    }
    /**
     * Runs the one-time init before polling AudioManager with 0, so the poll never reaches an
     * uninitialized manager through this path.
     */
    public static void prepare() {
        ensureInitialized();
        AudioManager.get().poll(0);
    }
    
	/**
	 * On the first call for a cell, loads the class named by that cell's classNames text and
	 * replaces the String placeholder with the Class, so later calls return the cached Class.
	 */
	private static Class resolveClass(final long key) {
        final int cell = decodeCell(key);
        final Object cached = SoundLoader.resolvedCache[cell];
        Class ret = null;
        try {
            if (cached instanceof String) {
              ret = Class.forName(SoundLoader.classNames[cell]);
              SoundLoader.resolvedCache[cell] = (ret);
              return ret;
            }
        } catch (Exception e) {
            // Any load failure, for example ClassNotFoundException, is rethrown with only its
            // text; the original exception is not kept as the cause.
            throw new RuntimeException(e.toString());
        }
        ret = (Class) cached;
        return ret;
    }
    /**
     * Checks the type's own declared methods first, then recurses depth-first into each
     * super-interface in getInterfaces order, returning the first match.
     */
    private static Method findInterfaceMethod(final Class clazz, final String name, final Class returnType, final int paramCount, final Class[] paramTypes) {
        final Method declaredMethod = findDeclaredMethod(clazz, name, returnType, paramCount, paramTypes);
        if (declaredMethod != null) {return declaredMethod;}
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Method interfaceMethod = findInterfaceMethod(interfaces[i], name, returnType, paramCount, paramTypes);
                if (interfaceMethod != null) {
                    return interfaceMethod;
                }
            }
        }
        return null;
    }
    /**
     * Works the same way as findInterfaceMethod, but for fields: declared fields first, then a
     * depth-first search of the super-interfaces.
     */
    private static Field findInterfaceField(final Class clazz, final String name, final Class type) {
        final Field declaredField = findDeclaredField(clazz, name, type);
        if (declaredField != null) {return declaredField;}
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Field interfaceField = findInterfaceField(interfaces[i], name, type);
                if (interfaceField != null) {
                    return interfaceField;
                }
            }
        }
        return null;
    }
    /**
     * The method descriptor is owner, name, then one base-36 key per parameter and finally the
     * return-type key, and every segment after the name ends with a separator. For
     * "a\brun\bc\bd\b", the owner key is 10 and the name is "run", with one parameter of key 12
     * and a return type of key 13. Only classes are searched first, then interfaces, and the match
     * is cached in the cell.
     */
    private static Method resolveMethod(final long key) {
        final int cell = decodeCell(key);
        final Object cached = SoundLoader.resolvedCache[cell];
        if (cached instanceof String) {
            final String descriptor = SoundLoader.classNames[cell];
            final int ownerEnd = descriptor.indexOf(8);
            final Class owner = resolveClass(Long.parseLong(descriptor.substring(0, ownerEnd), 36));
            final int nameStart = ownerEnd + 1;
            final int nameEnd = descriptor.indexOf(8, nameStart);
            final String name = descriptor.substring(nameStart, nameEnd);
            // Counts the separators after the name. In the example, the separators at indexes 7
            // and 9 leave paramCount at 2, and the third search returns -1.
            int paramCount = -1;
            int pos = nameEnd;
            do {
                ++paramCount;
                ++pos;
            } while ((pos = descriptor.indexOf(8, pos)) > -1);
            // The last segment is the return type, so the array size and paramCount both drop by
            // one; in the example both become 1.
            final Class[] paramTypes = new Class[--paramCount];
            Class returnType = null;
            int segmentStart = nameEnd + 1;
            // Runs paramCount + 1 times. The first paramCount keys fill paramTypes and the last
            // one stays in returnType. A missing trailing separator would make indexOf return -1,
            // and substring would then throw.
            for (int j = 0; j < paramCount + 1; ++j) {
                pos = descriptor.indexOf(8, segmentStart);
                returnType = resolveClass(Long.parseLong(descriptor.substring(segmentStart, pos), 36));
                if (j < paramCount) {
                    paramTypes[j] = returnType;
                }
                segmentStart = pos + 1;
            }
            // First pass: looks only at methods declared by the owner and its superclasses. A
            // class method found here takes precedence over any interface method with the same
            // signature.
            Class current = owner;
            while (true) {
                final Method declaredMethod = findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
                if (declaredMethod != null) {
                    SoundLoader.resolvedCache[cell] = declaredMethod;
                    return declaredMethod;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                // A null superclass, as for an interface owner, ends the class walk.
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(234431127167904L);
                    break;
                }
            }
            // Second pass: at each level of the class chain, searches the interfaces of that class
            // depth-first.
            Class searched = owner;
            while (true) {
                final Class[] interfaces = searched.getInterfaces();
                if (interfaces != null) {
                    for (int k = 0; k < interfaces.length; ++k) {
                        final Method interfaceMethod = findInterfaceMethod(interfaces[k], name, returnType, paramCount, paramTypes);
                        if (interfaceMethod != null) {
                            SoundLoader.resolvedCache[cell] = interfaceMethod;
                            return interfaceMethod;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                // Unlike the first pass, this pass continues from the fallback class when the
                // superclass is null, and it ends only at java.lang.Object.
                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(234431127167904L);
                }
            }
            // The message uses the resolved owner, return and parameter class names, so it reports
            // the signature that was searched for.
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            for (int l = 0; l < paramCount; ++l) {
                sb.append(paramTypes[l].getName());
                if (l + 1 < paramCount) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        // A cell that already holds a Method returns it without parsing again.
        return (Method) cached;
    }
    /**
     * Returns the first declared method whose name matches and whose return and parameter classes
     * are identical, using == rather than assignability. Inherited methods are not seen here, so
     * callers walk the hierarchy themselves.
     */
    private static Method findDeclaredMethod(final Class clazz, final String name, final Class returnType, final int paramCount, final Class[] paramTypes) {
        final Method[] declaredMethods = clazz.getDeclaredMethods();
        for (int length = declaredMethods.length, i = 0; i < length; ++i) {
            final Method method = declaredMethods[i];
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                final Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    boolean b = true;
                    for (int j = 0; j < paramCount; ++j) {
                        if (parameterTypes[j] != paramTypes[j]) {
                            b = false;
                            break;
                        }
                    }
                    if (b) {
                        return method;
                    }
                }
            }
        }
        return null;
    }
    /**
     * Builds a call site of the requested type. Its first target is the invokeHandle handle, with
     * lookup, site, name and type bound as the first four arguments and the call's own arguments
     * collected into an Object[]. explicitCastArguments adapts the Object-typed result and
     * arguments back to methodType.
     */
    private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            final MethodHandle invoke = invokeHandle();
            final MethodHandle bindTo = MethodHandles.insertArguments(invoke.asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, s, methodType);
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(bindTo, methodType));
            return mutableCallSite;
        }
        catch (Exception ex) {
            // The cause is kept, so the underlying lookup failure stays in the stack trace.
            throw new RuntimeException(new StringBuilder().append(EMPTY_ONE).append(" : ").append(s).append(" : ").append(methodType.toString()).toString(), ex);
        }
    }
    /**
     * Runs on the first call through a site. It resolves the real handle, installs it as the new
     * target so later calls go straight to it, and then completes this call by spreading the whole
     * argument array into the resolved handle.
     */
    private static Object invokeLinked(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String s, final MethodType methodType, final Object[] array) {
        try {
            // The last call argument is the boxed long key. Unboxing throws ClassCastException if
            // that argument is not a Long.
            final long longValue = (long)array[array.length - 1];
            final MethodHandle resolveHandle = resolveHandle(lookup, callSite, s, methodType, longValue);
            callSite.setTarget(MethodHandles.explicitCastArguments(resolveHandle, methodType));
            // The array still holds the key, and the dropArguments added in resolveHandle accepts
            // and ignores it.
            return resolveHandle.asSpreader(Object[].class, array.length).invoke(array);
        }
        catch (Throwable t) {
            // Rethrows the original Throwable unchanged, including checked exceptions, instead of
            // wrapping it.
            throw rethrow(t);
        }
    }
    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String s, final MethodType methodType, final long key) {
        final char kind = s.charAt(0);
        MethodHandle methodHandle = null;
        Field field = null;
        Method method = null;
        try {
            if (kind != 'c' && kind != '\u00da' && kind != '\u00f8' && kind != 'v') {
                method = resolveMethod(key);
                final Class<?> declaringClass = method.getDeclaringClass();
                final String name = method.getName();
                // The handle type is built from the resolved Method itself, so the lookup matches
                // the found signature exactly.
                final MethodType handleType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00e3') {
                    methodHandle = lookup.findVirtual(declaringClass, name, handleType);
                }
                else if (kind == '\u00e4') {
                    methodHandle = lookup.findStatic(declaringClass, name, handleType);
                }
                else {
                    methodHandle = lookup.findSpecial(declaringClass, name, handleType, declaringClass);
                }
            }
            else {
                field = resolveField(key);
                final Class<?> fieldOwner = field.getDeclaringClass();
                final String fieldName = field.getName();
                final Class<?> type = field.getType();
                if (kind == 'c') {
                    methodHandle = lookup.findGetter(fieldOwner, fieldName, type);
                }
                else if (kind == '\u00da') {
                    methodHandle = lookup.findSetter(fieldOwner, fieldName, type);
                }
                else if (kind == '\u00f8') {
                    methodHandle = lookup.findStaticGetter(fieldOwner, fieldName, type);
                }
                else {
                    methodHandle = lookup.findStaticSetter(fieldOwner, fieldName, type);
                }
            }
            // The call type ends with the long key, so a long parameter is added at that last
            // position and ignored. For example, for a call type (Foo,long)int, the getter
            // (Foo)int becomes (Foo,long)int.
            return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, new Class[] { Long.TYPE });
        }
        catch (Exception ex) {
            // The message names whichever of field or method was resolved before the failure, or "
            // null " if neither was.
            throw new RuntimeException(new StringBuilder().append(ex.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(ex.toString()).toString());
        }
    }
    /**
     * Only the first call that sees the flag false runs AudioManager init; later calls do nothing.
     */
    private static void ensureInitialized() {
        if (!SoundLoader.initialized) {
            AudioManager.get().init();
            SoundLoader.initialized = true;
        }
    }
    /**
     * Each comparison uses its own decoding call site, and all three matching branches pass the
     * stream to the same load call. A format that matches none ends in an IOException whose
     * message ends with the given format.
     */
    public static Engine loadAudio(final String s, final InputStream inputStream) throws IOException {
        ensureInitialized();
        if (s.equals(decodeText0(3777, 315701914662834L))) {
            return AudioManager.get().load(inputStream);
        }
        if (s.equals(decodeText1(3778, 315701914662834L))) {
            return AudioManager.get().load(inputStream);
        }
        if (s.equals(decodeText2(3779, 315701914662834L))) {
            return AudioManager.get().load(inputStream);
        }
        throw new IOException(decodeText3(3780, 315701914662834L) + s);
    }
    
    /**
     * Only a match on the first decoded value returns a streamed Engine for the URL; any other
     * format reaches the IOException, whose message ends with the format.
     */
    public static Engine loadAudio(final String s, final URL url) throws IOException {
        ensureInitialized();
        if (s.equals(decodeText4(3781, 315701914662834L))) {
            return AudioManager.get().stream(url);
        }
        if (s.equals(decodeText5(3782, 315701914662834L))) {}
        if (s.equals(decodeText6(3783, 315701914662834L))) {}
        throw new IOException(decodeText7(3784, 315701914662834L) + s);
    }
    /**
     * Returns the cell number in the top bits of the key, key >>> 46, so a key of 2L << 46 gives
     * cell 2. The first time a cell's text is needed, this also decodes that text into classNames.
     * Cells that are already decoded or resolved return at once.
     */
    private static int decodeCell(final long key) {
        final int cell = (int)(key >>> 46);
        if (SoundLoader.classNames[cell] != null) {
            return cell;
        }
        final Object cached = SoundLoader.resolvedCache[cell];
        if (!(cached instanceof String)) {
            return cell;
        }
        // Six bits starting at bit 42 choose one of 64 offsets. Selector 63 is the only value that
        // falls to the default case.
        final int selector = (int)(key >>> 42 & 0x3FL);
        int offset = 0;
        switch (selector) {
            case 0: {
                offset = 52;
                break;
            }
            case 1: {
                offset = 9;
                break;
            }
            case 2: {
                offset = 25;
                break;
            }
            case 3: {
                offset = 45;
                break;
            }
            case 4: {
                offset = 62;
                break;
            }
            case 5: {
                offset = 37;
                break;
            }
            case 6: {
                offset = 3;
                break;
            }
            case 7: {
                offset = 61;
                break;
            }
            case 8: {
                offset = 14;
                break;
            }
            case 9: {
                offset = 58;
                break;
            }
            case 10: {
                offset = 40;
                break;
            }
            case 11: {
                offset = 16;
                break;
            }
            case 12: {
                offset = 10;
                break;
            }
            case 13: {
                offset = 50;
                break;
            }
            case 14: {
                offset = 29;
                break;
            }
            case 15: {
                offset = 0;
                break;
            }
            case 16: {
                offset = 34;
                break;
            }
            case 17: {
                offset = 54;
                break;
            }
            case 18: {
                offset = 8;
                break;
            }
            case 19: {
                offset = 49;
                break;
            }
            case 20: {
                offset = 44;
                break;
            }
            case 21: {
                offset = 31;
                break;
            }
            case 22: {
                offset = 6;
                break;
            }
            case 23: {
                offset = 18;
                break;
            }
            case 24: {
                offset = 38;
                break;
            }
            case 25: {
                offset = 17;
                break;
            }
            case 26: {
                offset = 47;
                break;
            }
            case 27: {
                offset = 21;
                break;
            }
            case 28: {
                offset = 43;
                break;
            }
            case 29: {
                offset = 36;
                break;
            }
            case 30: {
                offset = 24;
                break;
            }
            case 31: {
                offset = 26;
                break;
            }
            case 32: {
                offset = 30;
                break;
            }
            case 33: {
                offset = 39;
                break;
            }
            case 34: {
                offset = 63;
                break;
            }
            case 35: {
                offset = 2;
                break;
            }
            case 36: {
                offset = 5;
                break;
            }
            case 37: {
                offset = 1;
                break;
            }
            case 38: {
                offset = 48;
                break;
            }
            case 39: {
                offset = 57;
                break;
            }
            case 40: {
                offset = 11;
                break;
            }
            case 41: {
                offset = 55;
                break;
            }
            case 42: {
                offset = 15;
                break;
            }
            case 43: {
                offset = 42;
                break;
            }
            case 44: {
                offset = 32;
                break;
            }
            case 45: {
                offset = 23;
                break;
            }
            case 46: {
                offset = 28;
                break;
            }
            case 47: {
                offset = 33;
                break;
            }
            case 48: {
                offset = 4;
                break;
            }
            case 49: {
                offset = 56;
                break;
            }
            case 50: {
                offset = 19;
                break;
            }
            case 51: {
                offset = 51;
                break;
            }
            case 52: {
                offset = 35;
                break;
            }
            case 53: {
                offset = 41;
                break;
            }
            case 54: {
                offset = 22;
                break;
            }
            case 55: {
                offset = 7;
                break;
            }
            case 56: {
                offset = 27;
                break;
            }
            case 57: {
                offset = 60;
                break;
            }
            case 58: {
                offset = 59;
                break;
            }
            case 59: {
                offset = 12;
                break;
            }
            case 60: {
                offset = 46;
                break;
            }
            case 61: {
                offset = 53;
                break;
            }
            case 62: {
                offset = 20;
                break;
            }
            default: {
                offset = 13;
                break;
            }
        }
        // Each of the six low 7-bit groups of the key, minus the offset, wrapped into 0 to 127,
        // forms one mask. For example, a group value of 10 with offset 52 gives -42, which becomes
        // 86.
        final int shift = offset;
        final int[] masks = new int[6];
        for (int i = 0; i < 6; ++i) {
            // Group 0 comes from bits 35 to 41 and group 5 from bits 0 to 6, so the masks are read
            // from the high groups to the low ones.
            final int value = (int)(key >>> 7 * (6 - 1 - i) & 0x7FL) - shift;
            masks[i] = ((value < 0) ? (value + 128) : value);
        }
        final char[] charArray = ((String) cached).toCharArray();
        for (int j = 0; j < charArray.length; ++j) {
            // The six masks repeat across the text: character j uses mask j % 6.
            final int mask = masks[j % masks.length];
            // A zero mask ends decoding, and the remaining characters keep their stored values.
            if (mask == 0) {
                break;
            }
            charArray[j] ^= (char) mask;
        }
        // The decoded text goes only into classNames. resolvedCache keeps its String until a
        // resolver stores the resolved object.
        SoundLoader.classNames[cell] = new String(charArray);
        return cell;
    }
    /**
     * Matches by name and identical field type only; only fields declared on this class are
     * scanned.
     */
    private static Field findDeclaredField(final Class clazz, final String name, final Class type) {
        final Field[] declaredFields = clazz.getDeclaredFields();
        for (int length = declaredFields.length, i = 0; i < length; ++i) {
            final Field field = declaredFields[i];
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }
    
    /**
     * The cast to T is erased, so this throws the original Throwable without wrapping it. The
     * RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
    
    /**
     * Caches slot 0, a static handle of this class with invokeType's shape. A lookup failure is
     * stored as a LinkageError and thrown again on every later call.
     */
    private static MethodHandle invokeHandle() {
        CallLinkage cl = CallLinkage.cells.get(0);
        if (cl == null) {
            try {
                MethodHandle handle = MethodHandles.lookup()
                    .findStatic(SoundLoader.class, "", invokeType());
                cl = CallLinkage.keep(0, handle, null);
            } catch (ReflectiveOperationException e) {
                cl = CallLinkage.keep(0, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                cl = CallLinkage.keep(0, null, e);
            }
        }
        return (MethodHandle) cl.get();
    }
    
    /**
     * This shape, with (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object,
     * matches the handle that bootstrap binds its first four arguments to.
     */
    private static MethodType invokeType() {
        Class<?>[] methodArgs = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class,
                MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, methodArgs);
    }
    
    /**
     * Slot 1 holds a call site built once through bootstrapHandle with type (int,long)String. The
     * (String) cast and the int and long arguments give invokeExact exactly that type, which
     * invokeExact requires.
     */
    private static String decodeText0(int n, long d) {
        CallLinkage cl = CallLinkage.cells.get(1);
        if (cl == null) {
            try {
                cl = CallLinkage.keep(1, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringDecodeType()), null);
            } catch (LinkageError e) {
                cl = CallLinkage.keep(1, null, e);
            }
        }
        try {
            return (String)((CallSite) cl.get()).getTarget().invokeExact(n, d);
        } catch (Throwable th) {
            // pass rethrows the original Throwable, so checked exceptions from the target reach
            // the caller unchanged.
            throw CallLinkage.pass(th);
        }
    }
    
    /**
     * Caches slot 2, a static handle of this class with bootstrapType's shape. CallLinkage.site
     * uses it to build each decoding call site.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage cl = CallLinkage.cells.get(2);
        if (cl == null) {
            try {
                MethodHandle handle = MethodHandles.lookup()
                    .findStatic(SoundLoader.class, "", bootstrapType());
                cl = CallLinkage.keep(2, handle, null);
            } catch (ReflectiveOperationException e) {
                cl = CallLinkage.keep(2, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                cl = CallLinkage.keep(2, null, e);
            }
        }
        return (MethodHandle) cl.get();
    }
    
    /**
     * Matches the shape of bootstrap: (Lookup, String, MethodType) returning CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] methodArgs = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, methodArgs);
    }
    
    /**
     * The type of every decodeText call site. CallLinkage.site checks the built target against it.
     */
    private static MethodType stringDecodeType() {
        Class<?>[] methodArgs = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, methodArgs);
    }
    
    /**
     * Works the same way as decodeText0, but uses slot 3, so it has its own call site and its own
     * target.
     */
    private static String decodeText1(int n, long d) {
        CallLinkage cl = CallLinkage.cells.get(3);
        if (cl == null) {
            try {
                cl = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringDecodeType()), null);
            } catch (LinkageError e) {
                cl = CallLinkage.keep(3, null, e);
            }
        }
        try {
            return (String)((CallSite) cl.get()).getTarget().invokeExact(n, d);
        } catch (Throwable th) {
            throw CallLinkage.pass(th);
        }
    }
    
    /**
     * Works the same way as decodeText0, with slot 4.
     */
    private static String decodeText2(int n, long d) {
        CallLinkage cl = CallLinkage.cells.get(4);
        if (cl == null) {
            try {
                cl = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringDecodeType()), null);
            } catch (LinkageError e) {
                cl = CallLinkage.keep(4, null, e);
            }
        }
        try {
            return (String)((CallSite) cl.get()).getTarget().invokeExact(n, d);
        } catch (Throwable th) {
            throw CallLinkage.pass(th);
        }
    }
    
    /**
     * Works the same way as decodeText0, with slot 5. Its result is used as the prefix of an error
     * message.
     */
    private static String decodeText3(int n, long d) {
        CallLinkage cl = CallLinkage.cells.get(5);
        if (cl == null) {
            try {
                cl = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringDecodeType()), null);
            } catch (LinkageError e) {
                cl = CallLinkage.keep(5, null, e);
            }
        }
        try {
            return (String)((CallSite) cl.get()).getTarget().invokeExact(n, d);
        } catch (Throwable th) {
            throw CallLinkage.pass(th);
        }
    }
    
    /**
     * Works the same way as decodeText0, with slot 6.
     */
    private static String decodeText4(int n, long d) {
        CallLinkage cl = CallLinkage.cells.get(6);
        if (cl == null) {
            try {
                cl = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringDecodeType()), null);
            } catch (LinkageError e) {
                cl = CallLinkage.keep(6, null, e);
            }
        }
        try {
            return (String)((CallSite) cl.get()).getTarget().invokeExact(n, d);
        } catch (Throwable th) {
            throw CallLinkage.pass(th);
        }
    }
    
    /**
     * Works the same way as decodeText0, with slot 7.
     */
    private static String decodeText5(int n, long d) {
        CallLinkage cl = CallLinkage.cells.get(7);
        if (cl == null) {
            try {
                cl = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringDecodeType()), null);
            } catch (LinkageError e) {
                cl = CallLinkage.keep(7, null, e);
            }
        }
        try {
            return (String)((CallSite) cl.get()).getTarget().invokeExact(n, d);
        } catch (Throwable th) {
            throw CallLinkage.pass(th);
        }
    }
    
    /**
     * Works the same way as decodeText0, with slot 8.
     */
    private static String decodeText6(int n, long d) {
        CallLinkage cl = CallLinkage.cells.get(8);
        if (cl == null) {
            try {
                cl = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringDecodeType()), null);
            } catch (LinkageError e) {
                cl = CallLinkage.keep(8, null, e);
            }
        }
        try {
            return (String)((CallSite) cl.get()).getTarget().invokeExact(n, d);
        } catch (Throwable th) {
            throw CallLinkage.pass(th);
        }
    }
    
    /**
     * Works the same way as decodeText0, with slot 9. Its result is used as the prefix of an error
     * message.
     */
    private static String decodeText7(int n, long d) {
        CallLinkage cl = CallLinkage.cells.get(9);
        if (cl == null) {
            try {
                cl = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringDecodeType()), null);
            } catch (LinkageError e) {
                cl = CallLinkage.keep(9, null, e);
            }
        }
        try {
            return (String)((CallSite) cl.get()).getTarget().invokeExact(n, d);
        } catch (Throwable th) {
            throw CallLinkage.pass(th);
        }
    }
    
    /**
     * Holds either a linked value or the LinkageError raised while linking it. This way, a failed
     * slot fails the same way on every use instead of retrying.
     */
    private static final class CallLinkage {
        /**
         * Ten slots: 0 for the invoke handle, 2 for the bootstrap handle, and 1 and 3 through 9
         * for the decoding call sites.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;
        
        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * The compareAndSet only fills an empty slot. Threads that race return whichever entry was
         * stored first, and any other entry built during the race is discarded.
         */
        static CallLinkage keep(int n, Object value, LinkageError error) {
            CallLinkage entry = new CallLinkage(value, error);
            cells.compareAndSet(n, null, entry);
            return cells.get(n);
        }
        
        /**
         * Throws the stored error if there is one, so a failed slot fails every caller the same
         * way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        
        /**
         * Runs the bootstrap with args, where args[2] is the expected MethodType. It rejects
         * results that are not CallSites or whose target type differs. Errors pass through
         * unchanged, and any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }
        
        /**
         * Requires a bootstrap whose first parameter is Lookup and which takes at least two
         * parameters. Its result is passed through identity for the Class in args[2], which checks
         * the value against that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                    bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }
        
        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their matching Error, and any
         * other exception becomes IncompatibleClassChangeError. The new error's cause is the
         * original's cause, or the original if it has none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError err;
            if (e.getCause() instanceof LinkageError) {
                err = (LinkageError) e.getCause();
            } else {
                err = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof java.lang.IllegalAccessException) {
                    err = new IllegalAccessError(e.getMessage());
                }
                if (e instanceof java.lang.NoSuchMethodException) {
                    err = new NoSuchMethodError(e.getMessage());
                }
                if (e instanceof java.lang.NoSuchFieldException) {
                    err = new NoSuchFieldError(e.getMessage());
                }
                err.initCause(e.getCause() == null ? e : e.getCause());
            }
            return err;
        }
        
        /**
         * Works like rethrow: the erased cast throws th1 unchanged, whether it is checked or
         * unchecked.
         */
        static <T extends Throwable> RuntimeException pass(Throwable th1) throws T {
            throw (T) th1;
        }
    }
}
