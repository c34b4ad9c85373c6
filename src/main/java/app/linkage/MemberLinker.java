/*
 * Resolves classes, fields and methods from compact long keys and binds them to dynamic call
 * sites, and uses one linked string to filter items as a Guava predicate. A key picks a slot in
 * two parallel static tables: decodeTableIndex XOR-decodes that slot's descriptor, and
 * resolveClass, resolveField and resolveMethod parse it, search the type hierarchy and cache the
 * result. bootstrapCallSite gives each call site a first target that routes through
 * bootstrapAndInvoke, which builds a handle with createHandle, installs it and runs the call, so
 * later calls go straight to the member. CallLinkage keeps three shared, write-once cells for the
 * call site and bootstrap handles, including any linkage error.
 */
package app.linkage;

import com.google.common.base.Predicate;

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
 * Accepts an item only when it has a name that does not begin with a prefix produced through a
 * dynamic call site; the lookup machinery below is static and shared by every instance.
 */
class MemberLinker implements Predicate<ItemHandle2> {

    final ListOverlay context;
    /**
     * Per slot, a String means the slot is not yet resolved; after resolution it holds the Class,
     * Field or Method, so later lookups return without parsing or reflection.
     */
    private static final Object[] resolvedMembers;
    /**
     * Per slot, the decoded descriptor text; it stays null until decodeTableIndex has run for a
     * key naming that slot.
     */
    private static final String[] encodedNames;

    static {
        // Both arrays must exist before initTables fills them, so allocation comes first in the
        // static block.
        resolvedMembers = new Object[5];
        encodedNames = new String[5];
        MemberLinker.initTables();
    }

    MemberLinker(ListOverlay overlay) {
        this.context = overlay;
    }

    // Descriptor layout: owner class key, member name, field type key, separated by '\b'
    private static Field resolveField(final long key) {
        // Decoding must happen first: the descriptor read from encodedNames below is only filled
        // by this call.
        final int slot = decodeTableIndex(key);
        final Object cached = MemberLinker.resolvedMembers[slot];
        // A non-String cache entry means the field was already found, and the cast at the end
        // returns it.
        if (cached instanceof String) {
            final String spec = MemberLinker.encodedNames[slot];
            final int ownerEnd = spec.indexOf(8);
            // Type keys are written in base 36, so a segment such as "1z" parses to 71 and is
            // resolved through its own slot.
            final Class owner = resolveClass(Long.parseLong(spec.substring(0, ownerEnd), 36));
            final int nameStart = ownerEnd + 1;
            final int nameEnd = spec.indexOf(8, nameStart);
            final String fieldName = spec.substring(nameStart, nameEnd);
            final Class fieldType = resolveClass(Long.parseLong(spec.substring(nameEnd + 1), 36));
            Class current = owner;
            // At each level, fields declared on the class itself are checked before its
            // interfaces; the walk then moves to the superclass until java.lang.Object is reached.
            while (true) {
                final Field declaredField = findDeclaredField(current, fieldName, fieldType);
                if (declaredField != null) {
                    MemberLinker.resolvedMembers[slot] = declaredField;
                    return declaredField;
                }
                final Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Field fieldInInterfaces = findFieldInInterfaces(interfaces[i], fieldName, fieldType);
                        // Interfaces are searched depth-first through findFieldInInterfaces, so a
                        // constant inherited from a super-interface is also found.
                        if (fieldInInterfaces != null) {
                            MemberLinker.resolvedMembers[slot] = fieldInInterfaces;
                            return fieldInInterfaces;
                        }
                    }
                }
                // Comparing by name stops the walk after java.lang.Object has been searched, since
                // it has no superclass to continue with.
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                // getSuperclass returns null for interfaces and primitives; the walk then
                // continues from the class resolved by a fixed key, so it can still reach
                // java.lang.Object and end.
                if (current == null) {
                    current = resolveClass(221654619235117L);
                }
            }
            // Reached only after the whole hierarchy failed to match both the name and the exact
            // field type.
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(sb.toString());
        }
        return (Field)cached;
    }
    
    /**
     * Depth-first search for a method: the given type's own declared methods first, then each
     * super-interface recursively in getInterfaces order; returns null when nothing matches.
     */
    private static Method findMethodInInterfaces(final Class owner, final String name, final Class returnType, final int paramCount, final Class[] paramTypes) {
        final Method declaredMethod = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
        if (declaredMethod != null) {
            return declaredMethod;
        }
        final Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Method methodInInterfaces = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
                if (methodInInterfaces != null) {
                    return methodInInterfaces;
                }
            }
        }
        return null;
    }
    
    /**
     * Same depth-first order as findMethodInInterfaces, applied to fields matched by name and
     * exact type.
     */
    private static Field findFieldInInterfaces(final Class owner, final String name, final Class type) {
        final Field declaredField = findDeclaredField(owner, name, type);
        if (declaredField != null) {
            return declaredField;
        }
        final Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Field fieldInInterfaces = findFieldInInterfaces(interfaces[i], name, type);
                if (fieldInInterfaces != null) {
                    return fieldInInterfaces;
                }
            }
        }
        return null;
    }
    
    /**
     * Loads the class named by the slot's decoded text the first time and caches it; a slot whose
     * entry is already a Class, such as the preloaded int type, returns without loading.
     */
    private static Class resolveClass(final long key) {
        final int slot = decodeTableIndex(key);
        final Object cached = MemberLinker.resolvedMembers[slot];
        try {
            if (cached instanceof String) {
                final Class<?> loaded = Class.forName(MemberLinker.encodedNames[slot]);
                MemberLinker.resolvedMembers[slot] = loaded;
                return loaded;
            }
        }
        catch (Exception ex) {
            // Any loading failure becomes an unchecked exception carrying only the original
            // message, so callers need no checked handling.
            throw new RuntimeException(ex.toString());
        }
        return (Class)cached;
    }
    
    // Descriptor layout: owner class key, method name, parameter type keys, return type key, separated by '\b'
    private static Method resolveMethod(final long key) {
        final int slot = decodeTableIndex(key);
        final Object cached = MemberLinker.resolvedMembers[slot];
        if (cached instanceof String) {
            final String spec = MemberLinker.encodedNames[slot];
            final int ownerEnd = spec.indexOf(8);
            final Class owner = resolveClass(Long.parseLong(spec.substring(0, ownerEnd), 36));
            final int nameStart = ownerEnd + 1;
            final int nameEnd = spec.indexOf(8, nameStart);
            final String methodName = spec.substring(nameStart, nameEnd);
            // Counts the '\b' characters after the method name; each type key, including the last
            // one, must end with '\b'. For "A\bR\b" the loop runs twice, giving one parameter A
            // and return type R.
            int segmentCount = -1;
            int scan = nameEnd;
            do {
                ++segmentCount;
                ++scan;
            } while ((scan = spec.indexOf(8, scan)) > -1);
            // The final segment is the return type, so one fewer than the segment count are
            // parameters; a spec with only a return type gives zero parameters.
            final int paramCount = segmentCount - 1;
            final Class[] paramTypes = new Class[paramCount];
            Class returnType = null;
            int start = nameEnd + 1;
            for (int k = 0; k < segmentCount; ++k) {
                final int end = spec.indexOf(8, start);
                // Every segment passes through returnType, so after the loop it holds the last
                // one, which is the return type.
                returnType = resolveClass(Long.parseLong(spec.substring(start, end), 36));
                if (k < paramCount) {
                    paramTypes[k] = returnType;
                }
                start = end + 1;
            }
            Class superclass = owner;
            // First pass: methods declared directly on the owner and its superclasses, matched by
            // name, exact return type and exact parameter types; interfaces are not checked here.
            while (true) {
                final Method declaredMethod = findDeclaredMethod(superclass, methodName, returnType, paramCount, paramTypes);
                if (declaredMethod != null) {
                    MemberLinker.resolvedMembers[slot] = declaredMethod;
                    return declaredMethod;
                }
                if (superclass.getName().equals("java.lang.Object")) {
                    break;
                }
                superclass = superclass.getSuperclass();
                // With no superclass the class walk ends here and the interface pass below takes
                // over.
                if (superclass == null) {
                    resolveClass(221654619235117L);
                    break;
                }
            }
            // Second pass: for each class in the chain, its interfaces and their super-interfaces
            // are searched depth-first, which covers methods declared only on interfaces.
            Class<?> current = owner;
            while (true) {
                final Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int j = 0; j < interfaces.length; ++j) {
                        final Method methodInInterfaces = findMethodInInterfaces(interfaces[j], methodName, returnType, paramCount, paramTypes);
                        if (methodInInterfaces != null) {
                            MemberLinker.resolvedMembers[slot] = methodInInterfaces;
                            return methodInInterfaces;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(221654619235117L);
                }
            }
            // The message lists owner, return type, name and parameters; it is built only after
            // both passes have failed.
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            for (int k = 0; k < paramCount; ++k) {
                sb.append(paramTypes[k].getName());
                if (k + 1 < paramCount) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)cached;
    }
    
    @Override
    public boolean apply(final ItemHandle2 item) {
        // The item name is fetched twice, once for the null check and once for the prefix test; a
        // null name always rejects the item.
        return item.fetchItemName() != null && !item.fetchItemName().startsWith(invokeSiteString(970, 319845658292953L));
    }
    
    /**
     * Builds the handle for the member named by key, choosing the lookup by the descriptor's first
     * character: four field kinds (getter, setter, static getter, static setter), or a virtual,
     * static or special method lookup for any other kind.
     */
    private static MethodHandle createHandle(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String descriptor, final MethodType methodType, final long key) {
        final char kind = descriptor.charAt(0);
        MethodHandle handle = null;
        Field field = null;
        Method method = null;
        MethodType targetType = null;
        try {
            if (kind == '\u00df' || kind == 'q' || kind == 'B' || kind == '\u00db') {
                // Field kinds resolve a Field first so the lookup uses its declaring class, name
                // and type exactly as found in the hierarchy search.
                field = resolveField(key);
                final Class declaringClass = field.getDeclaringClass();
                final String name = field.getName();
                final Class<?> type = field.getType();
                if (kind == '\u00df') {
                    handle = lookup.findGetter(declaringClass, name, type);
                }
                else if (kind == 'q') {
                    handle = lookup.findSetter(declaringClass, name, type);
                }
                else if (kind == 'B') {
                    handle = lookup.findStaticGetter(declaringClass, name, type);
                }
                else {
                    handle = lookup.findStaticSetter(declaringClass, name, type);
                }
            }
            else {
                method = resolveMethod(key);
                final Class declaringClass = method.getDeclaringClass();
                final String name = method.getName();
                // The target type is taken from the resolved Method, so the lookup matches the
                // found signature rather than the call site's type.
                targetType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'l') {
                    handle = lookup.findVirtual(declaringClass, name, targetType);
                }
                else if (kind == '\u00da') {
                    handle = lookup.findStatic(declaringClass, name, targetType);
                }
                else {
                    // Any kind other than the listed ones is treated as a special invocation, with
                    // the declaring class also passed as the special caller.
                    handle = lookup.findSpecial(declaringClass, name, targetType, declaringClass);
                }
            }
            // The trailing long argument is the member key and is ignored by the target
            handle = MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, new Class[] { Long.TYPE });
        }
        catch (Exception ex) {
            final StringBuilder sb = new StringBuilder();
            // The message names the resolved field or method when resolution got that far, which
            // tells whether resolution or the handle lookup failed.
            sb.append(ex.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
        return handle;
    }
    
    /**
     * Runs on the first invocation of a call site: the site's arguments arrive collected in an
     * Object array whose last element is the boxed member key.
     */
    private static Object bootstrapAndInvoke(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String descriptor, final MethodType methodType, final Object[] arguments) {
        try {
            final MethodHandle handle = createHandle(lookup, mutableCallSite, descriptor, methodType, ((Long)arguments[arguments.length - 1]).longValue());
            // Installing the cast handle as the new target means later calls through this site
            // skip this method and go straight to the member.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            // The current call is still completed here by spreading the collected arguments back
            // into the new handle.
            return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        }
        catch (Throwable throwable) {
            // Checked exceptions thrown by the target pass through unchanged and unwrapped,
            // because rethrow hides them from the compiler.
            throw rethrow(throwable);
        }
    }
    
    /**
     * Its (Lookup, String, MethodType) signature matches siteBootstrapType; it returns a mutable
     * site whose first target collects all call arguments into an Object array.
     */
    private static CallSite bootstrapCallSite(final MethodHandles.Lookup lookup, final String descriptor, final MethodType methodType) {
        final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            final MethodHandle collector = bootstrapHandle().asCollector(Object[].class, methodType.parameterCount());
            // The lookup, the site itself, the descriptor and the type are bound as the first four
            // arguments, leaving the array for the call's own arguments; explicitCastArguments
            // adapts the generic Object signature to the site's type.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(collector, 0, new Object[] { lookup, mutableCallSite, descriptor, methodType }), methodType));
            return mutableCallSite;
        }
        catch (Exception cause) {
            throw new RuntimeException("" + " : " + descriptor + " : " + methodType.toString(), cause);
        }
    }
    
    /**
     * Matches on the name and on the exact field type by identity, so a field of a subtype or
     * supertype of the requested type is not a match.
     */
    private static Field findDeclaredField(final Class owner, final String name, final Class type) {
        final Field[] declaredFields = owner.getDeclaredFields();
        for (int length = declaredFields.length, i = 0; i < length; ++i) {
            final Field field = declaredFields[i];
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    private static void initTables() {
        MemberLinker.resolvedMembers[0] = "";
        // Slot 1 is preloaded with the int type, so resolveClass returns it directly instead of
        // loading a class by name.
        MemberLinker.resolvedMembers[1] = Integer.TYPE;
        MemberLinker.encodedNames[1] = "java/lang/Integer";
        // The remaining slots hold String entries, which mark them as not yet resolved.
        MemberLinker.resolvedMembers[2] = "";
        MemberLinker.resolvedMembers[3] = "";
        MemberLinker.resolvedMembers[4] = "";
    }
    
    // Decodes the XOR-encoded descriptor for the slot named by the key, caching the result
    private static int decodeTableIndex(final long key) {
        // The slot is the top 18 bits of the key; bits 42 to 47 pick the shift below, and bits 0
        // to 41 carry six 7-bit parts.
        final int slot = (int)(key >>> 46);
        // Either guard skips decoding: the text was already decoded, or the slot was never a
        // String and has nothing to decode.
        if (MemberLinker.encodedNames[slot] != null) {
            return slot;
        }
        if (!(MemberLinker.resolvedMembers[slot] instanceof String)) {
            return slot;
        }
        int offset = 0;
        switch ((int)(key >>> 42 & 0x3FL)) {
            case 0:
                offset = 26;
                break;
            case 1:
                offset = 7;
                break;
            case 2:
                offset = 62;
                break;
            case 3:
                offset = 30;
                break;
            case 4:
                offset = 18;
                break;
            case 5:
                offset = 55;
                break;
            case 6:
                offset = 22;
                break;
            case 7:
                offset = 27;
                break;
            case 8:
                offset = 13;
                break;
            case 9:
                offset = 38;
                break;
            case 10:
                offset = 54;
                break;
            case 11:
                offset = 46;
                break;
            case 12:
                offset = 14;
                break;
            case 13:
                offset = 9;
                break;
            case 14:
                offset = 45;
                break;
            case 15:
                offset = 49;
                break;
            case 16:
                offset = 0;
                break;
            case 17:
                offset = 24;
                break;
            case 18:
                offset = 52;
                break;
            case 19:
                offset = 43;
                break;
            case 20:
                offset = 58;
                break;
            case 21:
                offset = 59;
                break;
            case 22:
                offset = 21;
                break;
            case 23:
                offset = 2;
                break;
            case 24:
                offset = 15;
                break;
            case 25:
                offset = 3;
                break;
            case 26:
                offset = 36;
                break;
            case 27:
                offset = 31;
                break;
            case 28:
                offset = 16;
                break;
            case 29:
                offset = 4;
                break;
            case 30:
                offset = 10;
                break;
            case 31:
                offset = 32;
                break;
            case 32:
                offset = 23;
                break;
            case 33:
                offset = 25;
                break;
            case 34:
                offset = 60;
                break;
            case 35:
                offset = 40;
                break;
            case 36:
                offset = 48;
                break;
            case 37:
                offset = 5;
                break;
            case 38:
                offset = 63;
                break;
            case 39:
                offset = 41;
                break;
            case 40:
                offset = 19;
                break;
            case 41:
                offset = 35;
                break;
            case 42:
                offset = 51;
                break;
            case 43:
                offset = 33;
                break;
            case 44:
                offset = 28;
                break;
            case 45:
                offset = 37;
                break;
            case 46:
                offset = 1;
                break;
            case 47:
                offset = 17;
                break;
            case 48:
                offset = 47;
                break;
            case 49:
                offset = 57;
                break;
            case 50:
                offset = 44;
                break;
            case 51:
                offset = 39;
                break;
            case 52:
                offset = 12;
                break;
            case 53:
                offset = 56;
                break;
            case 54:
                offset = 53;
                break;
            case 55:
                offset = 8;
                break;
            case 56:
                offset = 50;
                break;
            case 57:
                offset = 29;
                break;
            case 58:
                offset = 42;
                break;
            case 59:
                offset = 34;
                break;
            case 60:
                offset = 11;
                break;
            case 61:
                offset = 20;
                break;
            case 62:
                offset = 6;
                break;
            default:
                offset = 61;
                break;
        }
        final int shift = offset;
        final int[] xorKey = new int[6];
        for (int i = 0; i < 6; ++i) {
            // Parts are taken from the high 7-bit group down to the low one; each is reduced by
            // the shift modulo 128, so a part of 5 with shift 7 becomes 126.
            int part = (int)(key >>> 7 * (6 - i - 1) & 0x7FL);
            part -= shift;
            if (part < 0) {
                part += 128;
            }
            xorKey[i] = part;
        }
        final char[] charArray = ((String)MemberLinker.resolvedMembers[slot]).toCharArray();
        for (int j = 0; j < charArray.length; ++j) {
            final int mask = xorKey[j % xorKey.length];
            // A zero mask ends decoding early, leaving the remaining characters as stored.
            if (mask == 0) {
                break;
            }
            // Masks repeat every six characters, so character 7 uses the same mask as character 1.
            charArray[j] ^= (char)mask;
        }
        MemberLinker.encodedNames[slot] = new String(charArray);
        return slot;
    }
    
    /**
     * Returns the first declared method in getDeclaredMethods order whose name, return type and
     * every parameter type match by identity; the inner loop exits with success only after all
     * paramCount parameters compare equal.
     */
    private static Method findDeclaredMethod(final Class owner, final String name, final Class returnType, final int paramCount, final Class[] paramTypes) {
        final Method[] declaredMethods = owner.getDeclaredMethods();
        for (int length = declaredMethods.length, i = 0; i < length; ++i) {
            final Method method = declaredMethods[i];
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                final Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    int j = 0;
                    while (true) {
                        if (j >= paramCount) {
                            return method;
                        }
                        if (parameterTypes[j] != paramTypes[j]) {
                            break;
                        }
                        ++j;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * The caller's context infers T, usually as an unchecked type, so any throwable, checked or
     * not, propagates without being declared or wrapped; the return type lets callers write "throw
     * rethrow(t)".
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }
    
    /**
     * Returns the string for id and key through a call site kept in cell 0, built on first use; a
     * linkage failure is stored and thrown again on every later call.
     */
    private static String invokeSiteString(final int id, final long key) {
        CallLinkage callLinkage = CallLinkage.cells.get(0);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(0, CallLinkage.site(lookupSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String type, which the String cast and
            // primitive arguments provide.
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    
    /**
     * Looks up a static method of this class with the siteBootstrapType signature, which is the
     * signature bootstrapCallSite has, and caches it or the failure in cell 1.
     */
    private static MethodHandle lookupSiteHandle() {
        CallLinkage callLinkage = CallLinkage.cells.get(1);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(MemberLinker.class, "", siteBootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                // Reflective lookup failures are turned into the matching LinkageError, so get
                // throws one error type whether the failure came from reflection or linkage.
                callLinkage = CallLinkage.keep(1, null, CallLinkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callLinkage.get();
    }
    
    private static MethodType siteBootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }
    
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }
    
    /**
     * Same caching as lookupSiteHandle, in cell 2, for a static method with the signature
     * bootstrapAndInvoke has; bootstrapCallSite collects call arguments into its trailing array.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage callLinkage = CallLinkage.cells.get(2);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(2, MethodHandles.lookup().findStatic(MemberLinker.class, "", bootstrapHandleType()), null);
            }
            catch (ReflectiveOperationException ex) {
                callLinkage = CallLinkage.keep(2, null, CallLinkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)callLinkage.get();
    }
    
    private static MethodType bootstrapHandleType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }
    
    /**
     * A write-once holder for a linkage value or the error that replaced it; cells 0 to 2 store
     * the string call site, the site bootstrap handle and the invocation bootstrap handle.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells;
        final Object value;
        final LinkageError error;
        
        static {
            cells = new AtomicReferenceArray<CallLinkage>(3);
        }
        
        CallLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static CallLinkage keep(final int cell, final Object value, final LinkageError linkageError) {
            // compareAndSet keeps only the first result stored in a cell, so threads racing here
            // all get back the same holder.
            CallLinkage.cells.compareAndSet(cell, null, new CallLinkage(value, linkageError));
            return CallLinkage.cells.get(cell);
        }
        
        /**
         * Returns the stored value, or throws the stored error so a failed link fails the same way
         * each time it is used.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Runs a bootstrap and checks that the result is a CallSite whose target type equals the
         * requested type in arguments[2]; errors pass through and other throwables become
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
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
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Requires a bootstrap taking a Lookup first and at least two parameters, then passes its
         * result through an identity handle for the class in arguments[2], so the value is checked
         * against that type.
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Prefers an existing LinkageError cause; otherwise maps illegal access, a missing method
         * and a missing field to their Error counterparts and anything else to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            // The original cause is kept when present, otherwise the reflective exception itself,
            // so the root failure stays in the chain.
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        /**
         * Same unchecked rethrow as rethrow, used for throwables from call sites this holder
         * manages.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
    }
}
