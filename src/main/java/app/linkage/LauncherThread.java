/*
 * Runs a background thread that puts two texts on a screen's status bar and then releases the
 * screen. The first text comes from a call site linked once through callSite. A site built by
 * bootstrapCallSite sends its first call to the invoke handle, which has invokeBootstrap's type;
 * invokeBootstrap resolves a field or method from an encoded id, rebinds the site to that member
 * and calls it. decodeString turns ids into slot indexes and fills the shared names table. cache
 * keeps each slot's encoded text until resolveClass, resolveField or resolveMethod replaces it
 * with the reflected object. CallSiteCell slots keep each linked handle or linkage error, so
 * linking happens once.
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

class LauncherThread extends Thread {
    /**
     * Text put on the status bar after the one-second pause.
     */
    final String message;
    /**
     * Handler whose owner's screen receives the status texts and the waiting and locked flags.
     */
    final ConnectHandler host;

    LauncherThread(ConnectHandler host, String message) {
        this.host = host;
        this.message = message;
    }

    @Override
    public void run() {
        // Shows a first notice, then the given message a second later
        this.host.owner.screen.getStatusBar().setText(callSite(2015, 332890177193224L));
        try {
            // An interrupt during the pause is swallowed: the second message then shows early and
            // the thread's interrupt status is cleared.
            sleep(1000L);
        } catch (Exception ignored) {
        }
        this.host.owner.screen.getStatusBar().setText(this.message);
        // Waiting is turned off and the module view refreshed before the lock is lifted, so the
        // screen stays locked until the refresh has been requested.
        this.host.owner.screen.setWaiting(false);
        ModuleManager.instance.getView().refresh();
        this.host.owner.screen.setLocked(false);
    }

    /**
     * Turns an encoded field id into a Field and caches it in the id's slot. A slot that still
     * holds its encoded String is unresolved; any other value is returned as the Field. Each level
     * of the search checks the class's declared fields, then its superinterfaces recursively, then
     * moves to the superclass. Fields match only by exact name and exact type.
     */
    private static Field resolveField(final long id) {
        final int index = decodeString(id);
        final Object cached = cache[index];
        if (cached instanceof String) {
            // Entry layout: owner class id, field name and field type id, separated by '\b'
            final String s = names[index];
            int start = s.indexOf('\b');
            // Class ids are base-36 numbers, e.g. the text "1a" parses to 46, and each goes back
            // through decodeString and resolveClass.
            final Class owner = resolveClass(Long.parseLong(s.substring(0, start), 36));
            start++;
            int end = s.indexOf('\b', start);
            final String name = s.substring(start, end);
            end++;
            final Class type = resolveClass(Long.parseLong(s.substring(end), 36));
            Class superclass = owner;
            while (true) {
                Field field = matchField(superclass, name, type);
                if (field != null) {
                    cache[index] = field;
                    return field;
                }
                final Class[] interfaces = superclass.getInterfaces();
                if (interfaces != null) {
                    for (int k = 0; k < interfaces.length; ++k) {
                        field = findField(interfaces[k], name, type);
                        if (field != null) {
                            cache[index] = field;
                            return field;
                        }
                    }
                }
                // Object is tested only after its own fields and interfaces have been searched;
                // the exception text lists owner, type and name.
                if (superclass.getName().equals("java.lang.Object")) {
                    final StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(sb.toString());
                }
                superclass = superclass.getSuperclass();
                // getSuperclass returns null for interfaces and primitives; the search then
                // carries on from the class resolved from a fixed id instead of stopping.
                if (superclass == null) {
                    superclass = resolveClass(223506768998904L);
                }
            }
        }
        return (Field) cached;
    }

    /**
     * Depth-first search of a class's declared fields, then of its superinterfaces in declaration
     * order. Returns null when nothing matches rather than throwing, so callers can keep
     * searching.
     */
    private static Field findField(final Class clazz, final String name, final Class type) {
        Field field = matchField(clazz, name, type);
        if (field != null) {
            return field;
        }
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int k = 0; k < interfaces.length; ++k) {
                field = findField(interfaces[k], name, type);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first walk as findField, for methods matched on name, return type and exact
     * parameter types.
     */
    private static Method findMethod(final Class clazz, final String name, final Class returnType, final int parameterCount, final Class[] parameterTypes) {
        Method method = matchMethod(clazz, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int k = 0; k < interfaces.length; ++k) {
                method = findMethod(interfaces[k], name, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Loads the class named in the id's slot with Class.forName and caches it. Any load failure is
     * rethrown as a RuntimeException that carries only the exception's text. A slot preset with a
     * Class, such as slot 1 holding int.class, skips the lookup and is returned directly.
     */
    private static Class resolveClass(long id) {
        Class cls;
        int index = decodeString(id);
        Object obj = cache[index];
        try {
            if (obj instanceof String) {
                cls = Class.forName(names[index]);
                cache[index] = cls;
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        cls = (Class) obj;
        return cls;
    }

    /**
     * Resolves an encoded method id to a Method and caches it in the id's slot. It first searches
     * declared methods along the superclass chain, then the interfaces of each class on that
     * chain. The return type and every parameter type must be identical, with no widening or
     * subtype match.
     */
    private static Method resolveMethod(final long id) {
        final int index = decodeString(id);
        final Object cached = cache[index];
        if (cached instanceof String) {
            // Entry layout: owner class id, method name, parameter type ids and finally the return type id,
            // each segment ended by '\b'
            final String s = names[index];
            int start = s.indexOf('\b');
            final Class owner = resolveClass(Long.parseLong(s.substring(0, start), 36));
            start++;
            final int nameEnd = s.indexOf('\b', start);
            final String name = s.substring(start, nameEnd);
            // Counts the '\b' terminators after the name. With segments P1, P2 and R each ended by
            // '\b', the loop stops at count 3, giving 2 parameters and R as return type.
            int count = -1;
            int next = nameEnd;
            do {
                ++count;
                ++next;
            } while ((next = s.indexOf('\b', next)) > -1);
            final int parameterCount = count - 1;
            final Class[] parameterTypes = new Class[parameterCount];
            Class returnType = null;
            int segmentStart = nameEnd + 1;
            // Every segment is parsed, and the last one parsed stays in returnType, while only the
            // first parameterCount go into parameterTypes.
            for (int k = 0; k < count; ++k) {
                final int segmentEnd = s.indexOf('\b', segmentStart);
                returnType = resolveClass(Long.parseLong(s.substring(segmentStart, segmentEnd), 36));
                if (k < parameterCount) {
                    parameterTypes[k] = returnType;
                }
                segmentStart = segmentEnd + 1;
            }
            Class clazz = owner;
            while (true) {
                final Method method = matchMethod(clazz, name, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    cache[index] = method;
                    return method;
                }
                if (clazz.getName().equals("java.lang.Object")) {
                    break;
                }
                // The first pass stops at Object, or earlier when there is no superclass, such as
                // for an interface owner.
                if ((clazz = clazz.getSuperclass()) == null) {
                    resolveClass(223506768998904L);
                    break;
                }
            }
            // Second pass: searches the interfaces of the owner and of each superclass depth-first
            // with findMethod. A null superclass continues from the class resolved from a fixed
            // id.
            Class current = owner;
            while (true) {
                final Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int k = 0; k < interfaces.length; ++k) {
                        final Method method = findMethod(interfaces[k], name, returnType, parameterCount, parameterTypes);
                        if (method != null) {
                            cache[index] = method;
                            return method;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    current = resolveClass(223506768998904L);
                }
            }
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            int l = 0;
            while (l < parameterCount) {
                sb.append(parameterTypes[l].getName());
                if (++l < parameterCount) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) cached;
    }

    // The first character of the call name picks the member kind: 'P'/'k' instance field get/set,
    // '\u00e8'/'\u00d4' static field get/set, 'i' virtual, '\u00ec' static, anything else special.
    private static MethodHandle createMethodHandle(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String str, final MethodType methodType, final long id) {
        // Builds the handle with the caller's lookup, so access checks apply to that lookup's
        // class. findSpecial takes the declaring class as special caller, so that call skips
        // virtual dispatch to overrides.
        final char charAt = str.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (charAt != 'P' && charAt != 'k' && charAt != '\u00e8' && charAt != '\u00d4') {
                method = resolveMethod(id);
                final Class declaringClass = method.getDeclaringClass();
                final String name = method.getName();
                final MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (charAt == 'i') {
                    handle = lookup.findVirtual(declaringClass, name, type);
                } else if (charAt == '\u00ec') {
                    handle = lookup.findStatic(declaringClass, name, type);
                } else {
                    handle = lookup.findSpecial(declaringClass, name, type, declaringClass);
                }
            } else {
                field = resolveField(id);
                final Class declaringClass = field.getDeclaringClass();
                final String name = field.getName();
                final Class type = field.getType();
                if (charAt == 'P') {
                    handle = lookup.findGetter(declaringClass, name, type);
                } else if (charAt == 'k') {
                    handle = lookup.findSetter(declaringClass, name, type);
                } else if (charAt == '\u00e8') {
                    handle = lookup.findStaticGetter(declaringClass, name, type);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, name, type);
                }
            }
            // The site's last parameter is the long id, which the member itself does not take;
            // dropping a long at index parameterCount - 1 makes the handle accept and ignore it.
            // E.g. a site typed (Object, long)Object over a getter (Owner)T becomes (Owner,
            // long)T.
            return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, long.class);
        } catch (Exception ex) {
            final StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName()).append(" : ");
            sb.append(field != null ? field.toString() : method != null ? method.toString() : " null ");
            sb.append(" : ");
            sb.append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Returns a MutableCallSite whose first target collects all arguments into an Object[] and
     * passes them to the invoke handle. The lookup, the site itself, the name and the type are
     * bound in front. explicitCastArguments adapts this Object-based handle to the site's exact
     * type, boxing primitives such as the trailing long id.
     */
    private static CallSite bootstrapCallSite(final MethodHandles.Lookup lookup, final String str, final MethodType methodType) {
        final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, str, methodType), methodType));
            return mutableCallSite;
        } catch (Exception cause) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(str).append(" : ").append(methodType.toString()).toString(), cause);
        }
    }

    // First call through a site: resolves the member from the trailing id argument, relinks the site and invokes it
    private static Object invokeBootstrap(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String str, final MethodType methodType, final Object[] array) {
        try {
            // The id is the last collected argument; it arrives boxed as a Long through the cast
            // set up in bootstrapCallSite.
            final MethodHandle handle = createMethodHandle(lookup, mutableCallSite, str, methodType, ((Long) array[array.length - 1]).longValue());
            // Once the site is rebound, later calls go straight to the member handle and skip this
            // method.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            // This first call goes through the spreader, so the id in the last slot is passed and
            // dropped just as in later calls.
            return handle.asSpreader(Object[].class, array.length).invoke(array);
        } catch (Throwable t) {
            // Checked exceptions from the member are rethrown unchanged, not wrapped.
            throw rethrow(t);
        }
    }

    /**
     * Looks only at fields declared by clazz itself, private ones included, and needs the exact
     * type, so a field of a subtype or wrapper type does not match.
     */
    private static Field matchField(final Class clazz, final String name, final Class type) {
        final Field[] declaredFields = clazz.getDeclaredFields();
        for (int i = 0; i < declaredFields.length; ++i) {
            if (declaredFields[i].getName().equals(name) && declaredFields[i].getType() == type) {
                return declaredFields[i];
            }
        }
        return null;
    }

    /**
     * Searches only the methods declared by clazz. A method matches when its name, return type,
     * parameter count and every parameter type are identical. Returns the first match in
     * getDeclaredMethods order, or null.
     */
    private static Method matchMethod(final Class clazz, final String name, final Class returnType, final int parameterCount, final Class[] array) {
        for (final Method method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                final Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == parameterCount) {
                    boolean equal = true;
                    int k = 0;
                    while (k < parameterCount) {
                        if (parameterTypes[k] != array[k]) {
                            equal = false;
                            break;
                        } else {
                            ++k;
                        }
                    }
                    if (equal) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The cast to the type variable is erased, so any Throwable, checked or not, leaves here
     * unwrapped. The RuntimeException return type only lets callers write throw rethrow(t);
     * nothing is returned.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links the shared site on first use and invokes it with both arguments. invokeExact needs the
     * call's static type to equal callSiteType, (int, long)String, so the argument types and the
     * String cast must stay as they are.
     */
    private static String callSite(int version, final long l) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(0);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.store(0, CallSiteCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError linkageError) {
                // The error is stored in place of the site, so this call and every later call
                // rethrow it from get. If two threads link at once, store keeps the first cell and
                // both use it.
                callSiteCell = CallSiteCell.store(0, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(version, l);
        } catch (Throwable t) {
            throw CallSiteCell.passThrough(t);
        }
    }

    /**
     * Finds, once, a static method of this class with the bootstrap type (Lookup, String,
     * MethodType)CallSite and keeps it in cell 1. A failed lookup is kept as a LinkageError mapped
     * by toError and is rethrown on each call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(1);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.store(1, MethodHandles.lookup().findStatic(LauncherThread.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                callSiteCell = CallSiteCell.store(1, null, CallSiteCell.toError(ex));
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.store(1, null, linkageError);
            }
        }
        return (MethodHandle) callSiteCell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, (Class<?>[]) new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Type of the linked site: the int and long arguments passed by callSite, returning the text.
     */
    private static MethodType callSiteType() {
        return MethodType.methodType(String.class, (Class<?>[]) new Class[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * Same caching as bootstrapHandle, in cell 2, for the static method of invokeType that new
     * call sites reach on their first call.
     */
    private static MethodHandle invokeHandle() {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(2);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.store(2, MethodHandles.lookup().findStatic(LauncherThread.class, "", invokeType()), null);
            } catch (ReflectiveOperationException ex) {
                callSiteCell = CallSiteCell.store(2, null, CallSiteCell.toError(ex));
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.store(2, null, linkageError);
            }
        }
        return (MethodHandle) callSiteCell.get();
    }

    /**
     * Matches invokeBootstrap's parameters; bootstrapCallSite binds the first four and collects
     * the call's arguments into the Object[].
     */
    private static MethodType invokeType() {
        return MethodType.methodType(Object.class, (Class<?>[]) new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    /**
     * Per-slot state shared by all resolvers: an encoded String until the slot is resolved, then
     * the Class, Field or Method. An id whose top bits give 5 or more falls outside these arrays.
     */
    private static final Object cache[] = new Object[5];
    /**
     * Decoded entry text per slot; a non-null entry marks the slot as already decoded.
     */
    private static final String[] names = new String[5];

    static {
        // Runs after both arrays above exist, because static initializers run in textual order.
        initStrings();
    }

    // Decodes the entry in the slot given by the top bits of the id, keyed by the lower bits, and caches it
    private static int decodeString(final long id) {
        // Bits 46 and up give the slot; e.g. an id of 3L << 46 selects slot 3.
        int index = (int) (id >>> 46);
        if (names[index] != null) {
            return index;
        }
        final Object encoded = cache[index];
        // Slots that already hold a resolved or preset object have no text to decode and are
        // returned as they are.
        if (!(encoded instanceof String)) {
            return index;
        }
        int shift = 0;
        // Six bits, 42 to 47, choose the shift. The cases give each selector a different shift
        // from 0 to 63, and selector 63 takes the default.
        final int selector = (int)(id >>> 42 & 0x3FL);
        switch (selector) {
            case 0: {
                shift = 37;
                break;
            }
            case 1: {
                shift = 46;
                break;
            }
            case 2: {
                shift = 20;
                break;
            }
            case 3: {
                shift = 39;
                break;
            }
            case 4: {
                shift = 42;
                break;
            }
            case 5: {
                shift = 28;
                break;
            }
            case 6: {
                shift = 34;
                break;
            }
            case 7: {
                shift = 21;
                break;
            }
            case 8: {
                shift = 41;
                break;
            }
            case 9: {
                shift = 62;
                break;
            }
            case 10: {
                shift = 27;
                break;
            }
            case 11: {
                shift = 16;
                break;
            }
            case 12: {
                shift = 15;
                break;
            }
            case 13: {
                shift = 12;
                break;
            }
            case 14: {
                shift = 51;
                break;
            }
            case 15: {
                shift = 45;
                break;
            }
            case 16: {
                shift = 14;
                break;
            }
            case 17: {
                shift = 60;
                break;
            }
            case 18: {
                shift = 55;
                break;
            }
            case 19: {
                shift = 58;
                break;
            }
            case 20: {
                shift = 2;
                break;
            }
            case 21: {
                shift = 33;
                break;
            }
            case 22: {
                shift = 61;
                break;
            }
            case 23: {
                shift = 54;
                break;
            }
            case 24: {
                shift = 29;
                break;
            }
            case 25: {
                shift = 38;
                break;
            }
            case 26: {
                shift = 5;
                break;
            }
            case 27: {
                shift = 49;
                break;
            }
            case 28: {
                shift = 32;
                break;
            }
            case 29: {
                shift = 10;
                break;
            }
            case 30: {
                shift = 26;
                break;
            }
            case 31: {
                shift = 3;
                break;
            }
            case 32: {
                shift = 7;
                break;
            }
            case 33: {
                shift = 31;
                break;
            }
            case 34: {
                shift = 13;
                break;
            }
            case 35: {
                shift = 36;
                break;
            }
            case 36: {
                shift = 17;
                break;
            }
            case 37: {
                shift = 23;
                break;
            }
            case 38: {
                shift = 40;
                break;
            }
            case 39: {
                shift = 52;
                break;
            }
            case 40: {
                shift = 56;
                break;
            }
            case 41: {
                shift = 6;
                break;
            }
            case 42: {
                shift = 57;
                break;
            }
            case 43: {
                shift = 9;
                break;
            }
            case 44: {
                shift = 63;
                break;
            }
            case 45: {
                shift = 59;
                break;
            }
            case 46: {
                shift = 35;
                break;
            }
            case 47: {
                shift = 0;
                break;
            }
            case 48: {
                shift = 53;
                break;
            }
            case 49: {
                shift = 25;
                break;
            }
            case 50: {
                shift = 47;
                break;
            }
            case 51: {
                shift = 18;
                break;
            }
            case 52: {
                shift = 8;
                break;
            }
            case 53: {
                shift = 24;
                break;
            }
            case 54: {
                shift = 1;
                break;
            }
            case 55: {
                shift = 50;
                break;
            }
            case 56: {
                shift = 43;
                break;
            }
            case 57: {
                shift = 11;
                break;
            }
            case 58: {
                shift = 30;
                break;
            }
            case 59: {
                shift = 4;
                break;
            }
            case 60: {
                shift = 19;
                break;
            }
            case 61: {
                shift = 22;
                break;
            }
            case 62: {
                shift = 48;
                break;
            }
            default: {
                shift = 44;
                break;
            }
        }
        final int[] masks = new int[6];
        for (int k = 0; k < masks.length; ++k) {
            // Takes six 7-bit groups, bits 35-41 down to bits 0-6, subtracts the shift from each
            // and brings the result back into 0-127. E.g. a group of 5 with shift 37 gives 5 - 37
            // = -32, stored as 96.
            final int mask = (int)(id >>> 7 * (5 - k) & 0x7FL) - shift;
            masks[k] = ((mask < 0) ? (mask + 128) : mask);
        }
        final char[] chars = ((String) encoded).toCharArray();
        for (int l = 0; l < chars.length; ++l) {
            final int mask = masks[l % masks.length];
            // A zero mask ends the loop and leaves that character and all later ones unchanged.
            if (mask == 0) {
                break;
            }
            // The masks repeat every six characters, so character 7 uses masks[1].
            chars[l] ^= (char) mask;
        }
        // The encoded text stays in cache, which is how the resolvers tell that the slot is still
        // unresolved.
        names[index] = new String(chars);
        return index;
    }

    /**
     * Seeds the five slots: four with encoded text, and slot 1 with int.class plus a name, so
     * decodeString and resolveClass return slot 1 at once.
     */
    private static void initStrings() {
        cache[0] = "2<1";
        cache[1] = int.class;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Holds one linked value, or the LinkageError from linking it, in one of three shared slots: 0
     * for the call site, 1 for the bootstrap handle, 2 for the invoke handle.
     */
    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell store(int cell, Object value, LinkageError error) {
            // compareAndSet from null keeps the first cell stored. A thread that loses the race
            // gets the winner's cell back, so every caller sees the same value.
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call, so a failed link is never retried.
         */
        Object get() {
            final LinkageError error = this.error;
            if (error != null) {
                throw error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap handle with lookup, name and type, and accepts only a CallSite whose
         * target type equals the requested type in objects[2]. The WrongMethodTypeException and
         * ClassCastException raised here are caught below and wrapped in BootstrapMethodError.
         * Errors from the bootstrap pass through unchanged.
         */
        static Object linkSite(MethodHandle methodHandle, Object... objects) {
            try {
                Object object = methodHandle.invokeWithArguments(objects);
                if(object instanceof CallSite) {
                    if(((CallSite)object).getTarget().type().equals(objects[2])) {
                        return object;
                    } else {
                        throw new WrongMethodTypeException();
                    }
                } else {
                    throw new ClassCastException();
                }
            } catch (Error linkageError) {
                throw linkageError;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Needs a handle with at least two parameters whose first is a Lookup. Converts its result
         * to the class in objects[2] through an identity handle, so a result of the wrong type
         * fails. Other failures become BootstrapMethodError.
         */
        static Object linkConstant(MethodHandle methodHandle, Object... objects) {
            try {
                if(methodHandle.type().parameterCount() >= 2 && methodHandle.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>)objects[2]).invoke(methodHandle.invokeWithArguments(objects));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error linkageError) {
                throw linkageError;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a failed reflective lookup to a linkage error. A LinkageError cause is returned as
         * is. Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException
         * become the errors of the same name, and anything else becomes
         * IncompatibleClassChangeError. The original cause is attached, or the exception itself
         * when it has none.
         */
        static LinkageError toError(ReflectiveOperationException reflectiveOperationException) {
            if(reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            } else {
                LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
                if(reflectiveOperationException instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
                }

                if(reflectiveOperationException instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
                }

                if(reflectiveOperationException instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
                }

                linkageError.initCause(reflectiveOperationException.getCause() == null?reflectiveOperationException:reflectiveOperationException.getCause());
                return linkageError;
            }
        }

        /**
         * Same erased-cast rethrow as the outer class's rethrow.
         */
        static <T extends Throwable> RuntimeException passThrough(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
