/*
 * Keeps a nested OpenGL stencil stack. enterStencil raises a level counter, clearing the buffer on
 * the first level. The push methods set the stencil function and operation through applyState,
 * which records them under the current level. popStencil lowers the level and either restores the
 * recorded state or disables the test at the base level. The private static part resolves classes,
 * fields and methods from numeric keys by decoding per-slot strings into a cache, and links
 * dynamic call sites whose first call replaces their target with a direct member handle. The
 * underflow and overflow messages are fetched through such call sites.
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
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.EXTFramebufferObject;
import org.lwjgl.opengl.GL11;

public final class StencilState
{
    /**
     * Created in the static block only after staticInit has filled the slot tables.
     */
    private static final StencilState INSTANCE;
    /**
     * Keyed by the stack level that was current when applyState ran; popStencil removes entries as
     * it goes down.
     */
    private final HashMap<Integer, StencilOp> savedStates;
    /**
     * Level 1 means no nesting; the push methods also use this value as the stencil reference.
     */
    private int stackLevel;
    private boolean alwaysPass;
    /**
     * Each slot holds a String while unresolved and is replaced by the resolved Class, Field or
     * Method; decodedNames holds the decoded text for the same slot.
     */
    private static final Object[] resolvedCache = new Object[5];
    private static final String[] decodedNames = new String[5];

    public StencilState() {
        this.savedStates = new HashMap<>();
        this.stackLevel = 1;
    }

    // The decoded entry reads "owner\bname\btype", the class parts being base-36 keys.
    private static Field resolveField(final long key) {
        // decode16 makes sure decodedNames holds this slot's text before it is split.
        final int decodedIndex = decode16(key);
        final Object cached = StencilState.resolvedCache[decodedIndex];
        // Only an unresolved String entry is parsed; once a Field is stored, later calls return it
        // directly.
        if (cached instanceof String) {
            final String descriptor = StencilState.decodedNames[decodedIndex];
            final int ownerEnd = descriptor.indexOf(8);
            // The text before the first separator character (8) is the owner's key, parsed in base
            // 36.
            final Class<?> owner = resolveClass(Long.parseLong(descriptor.substring(0, ownerEnd), 36));
            final int nameStart = ownerEnd + 1;
            final int nameEnd = descriptor.indexOf(8, nameStart);
            final String fieldName = descriptor.substring(nameStart, nameEnd);
            final Class<?> fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd + 1), 36));
            Class<?> current = owner;
            // Walks from the owner up through its superclasses, checking each class's declared
            // fields before its interfaces' hierarchies, so a class's own field wins over an
            // interface field with the same name and type.
            while (true) {
                final Field field = findDeclaredField(current, fieldName, fieldType);
                if (field != null) {
                    StencilState.resolvedCache[decodedIndex] = field;
                    return field;
                }
                final Class<?>[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Field inherited = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                        if (inherited != null) {
                            StencilState.resolvedCache[decodedIndex] = inherited;
                            return inherited;
                        }
                    }
                }
                // Stops with a RuntimeException once Object has been searched without a match.
                if (current.getName().equals("java.lang.Object")) {
                    final StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(sb.toString());
                }
                current = current.getSuperclass();
                // getSuperclass returns null for interfaces, and the walk then continues from the
                // class resolved for a fixed key.
                if (current == null) {
                    current = resolveClass(239657569015021L);
                }
            }
        }
        return (Field) cached;
    }

    public int getStencilBits() {
        // Queries GL_STENCIL_BITS (3415), the number of bits per pixel in the current stencil
        // buffer.
        return GL11.glGetInteger(3415);
    }

    static {
        // The arrays are already allocated because their initializers come earlier in the class,
        // so staticInit can fill them here.
        staticInit();
        INSTANCE = new StencilState();
    }

    private static void staticInit() {
        // Slots 0, 2, 3 and 4 start as String entries, which the resolvers treat as unresolved.
        // Slot 1 is preset to int.class with its name already filled in, so decode16 returns it
        // without decoding.
        StencilState.resolvedCache[0] = "";
        StencilState.resolvedCache[1] = int.class;
        StencilState.decodedNames[1] = "java/lang/Integer";
        StencilState.resolvedCache[2] = "";
        StencilState.resolvedCache[3] = "";
        StencilState.resolvedCache[4] = "";
    }

    /**
     * Depth-first search through the class and its superinterfaces only; superclasses are walked
     * by resolveMethod itself.
     */
    private static Method findMethodInHierarchy(final Class<?> clazz, final String name, final Class<?> returnType, final int paramCount, final Class<?>[] paramTypes) {
        final Method declaredMethod = findDeclaredMethod(clazz, name, returnType, paramCount, paramTypes);
        if (declaredMethod != null) {
            return declaredMethod;
        }
        final Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Method method = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    private static Class<?> resolveClass(final long key) {
        Class<?> clazz = null;
        final int decodedIndex = decode16(key);
        final Object cached = StencilState.resolvedCache[decodedIndex];
        Class<?> resolved;
        try {
            // Class.forName loads the decoded name, and the Class replaces the String so later
            // calls skip loading; any failure becomes a RuntimeException that carries only the
            // exception text.
            if (cached instanceof String) {
                resolved = Class.forName(StencilState.decodedNames[decodedIndex]);
                StencilState.resolvedCache[decodedIndex] = resolved;
                return resolved;
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        resolved = (Class<?>) cached;
        return resolved;
    }

    public int getStackLevel() {
        return this.stackLevel;
    }

    /**
     * Depth-first search through the class's declared fields, then recursively through each of its
     * interfaces.
     */
    private static Field findFieldInHierarchy(final Class<?> clazz, final String name, final Class<?> type) {
        final Field declaredField = findDeclaredField(clazz, name, type);
        if (declaredField != null) {
            return declaredField;
        }
        final Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Field fieldInHierarchy = findFieldInHierarchy(interfaces[i], name, type);
                if (fieldInHierarchy != null) {
                    return fieldInHierarchy;
                }
            }
        }
        return null;
    }

    public void setAlwaysPass(final boolean alwaysPass) {
        this.alwaysPass = alwaysPass;
    }

    public void pushAlways() {
        // Passes GL_ALWAYS (519) when alwaysPass is set, otherwise GL_NEVER (512), then the
        // current level, the all-bits mask, GL_REPLACE (7681) and two GL_KEEP (7680) to StencilOp.
        this.applyState(new StencilOp(this, this.alwaysPass ? 519 : 512, this.stackLevel, this.getMaxStencilValue(), 7681, 7680, 7680));
    }

    public void popStencil() {
        // At level 1 there is nothing to pop, so a message is printed and no GL state changes.
        if (this.stackLevel == 1) {
            System.out.println(underflowMessage(3078, 285902050599993L));
        }
        else {
            --this.stackLevel;
            // Coming back to level 1 turns off GL_STENCIL_TEST (2960) instead of restoring a
            // recorded op.
            if (this.stackLevel == 1) {
                GL11.glDisable(2960);
            }
            else {
                // Otherwise the op recorded at the new level is taken out of the map and restored.
                // For example, enter (level 2), pushAlways (recorded at 2), enter (level 3),
                // pushEqual (recorded at 3), then pop: the level drops to 2 and the level-2 op is
                // restored. The level-3 entry stays in the map until it is overwritten or the
                // stack is reset.
                final Integer level = this.stackLevel;
                final StencilOp stencilOp = this.savedStates.remove(level);
                if (stencilOp != null) {
                    stencilOp.restore();
                }
            }
        }
    }

    public static void ensureStencilBuffer() {
        final Animation animation = PlayerState.getScreen();
        // Runs only when the screen object reports running and a frame id of at least 0;
        // setIndex(-1) is applied after the renderbuffer has been replaced.
        if (animation.isRunning() && animation.getFrame() > -1) {
            attachStencilBuffer(animation);
            animation.setIndex(-1);
        }
    }

    // The decoded entry reads "owner\bname\bparam\b...\breturn\b", the class parts being base-36 keys.
    private static Method resolveMethod(final long key) {
        final int decodedIndex = decode16(key);
        final Object cached = StencilState.resolvedCache[decodedIndex];
        if (cached instanceof String) {
            final String descriptor = StencilState.decodedNames[decodedIndex];
            final int ownerEnd = descriptor.indexOf(8);
            final Class<?> owner = resolveClass(Long.parseLong(descriptor.substring(0, ownerEnd), 36));
            final int nameStart = ownerEnd + 1;
            final int nameEnd = descriptor.indexOf(8, nameStart);
            final String methodName = descriptor.substring(nameStart, nameEnd);
            // Each separator after the name ends one type key, and the text ends with a separator.
            // For "owner\bname\bA\bB\bR\b" the loop finds three separators before indexOf returns
            // -1, giving typeCount 3.
            int typeCount = -1;
            int separator = nameEnd;
            do {
                ++typeCount;
                ++separator;
            } while ((separator = descriptor.indexOf(8, separator)) > -1);
            // The last type key is the return type, so there is one parameter fewer than there are
            // types.
            final int paramCount = typeCount - 1;
            final Class<?>[] paramTypes = new Class<?>[paramCount];
            Class<?> returnType = null;
            int typeStart = nameEnd + 1;
            // Each pass resolves one key: the earlier ones fill paramTypes, and returnType is left
            // holding the last.
            for (int i = 0; i < typeCount; ++i) {
                final int typeEnd = descriptor.indexOf(8, typeStart);
                returnType = resolveClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36));
                if (i < paramCount) {
                    paramTypes[i] = returnType;
                }
                typeStart = typeEnd + 1;
            }
            Class<?> current = owner;
            // First pass: declared methods along the superclass chain up to Object, matching name,
            // return-type identity and exact parameter classes.
            while (true) {
                final Method declaredMethod = findDeclaredMethod(current, methodName, returnType, paramCount, paramTypes);
                if (declaredMethod != null) {
                    StencilState.resolvedCache[decodedIndex] = declaredMethod;
                    return declaredMethod;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(239657569015021L);
                    break;
                }
            }
            // Second pass: the interface hierarchies of each class in the chain, so a method
            // declared on a class is preferred over an interface method with the same signature.
            Class<?> searched = owner;
            while (true) {
                final Class<?>[] interfaces = searched.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Method method = findMethodInHierarchy(interfaces[i], methodName, returnType, paramCount, paramTypes);
                        if (method != null) {
                            StencilState.resolvedCache[decodedIndex] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(239657569015021L);
                }
            }
            // Reached only when both passes fail; the message lists the owner, the return type,
            // the name and the comma-separated parameter class names.
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            int i = 0;
            while (i < paramCount) {
                sb.append(paramTypes[i].getName());
                if (++i < paramCount) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) cached;
    }

    public void pushEqual() {
        // GL_EQUAL (514) at the current level with GL_KEEP (7680) for all three ops: only pixels
        // whose stencil value equals the level pass, and the buffer is left unchanged.
        this.applyState(new StencilOp(this, 514, this.stackLevel, this.getMaxStencilValue(), 7680, 7680, 7680));
    }

    // The slot sits in the key's top bits; the remaining bits give the XOR mask for its cached string.
    private static int decode16(final long key) {
        // The top 18 bits pick the slot; only slots 0 to 4 exist in the five-element arrays.
        final int decodedIndex = (int)(key >>> 46);
        // A slot that is already decoded, or whose cache entry is no longer a String, is returned
        // without work, so each slot is decoded at most once.
        if (StencilState.decodedNames[decodedIndex] != null) {
            return decodedIndex;
        }
        final Object o = StencilState.resolvedCache[decodedIndex];
        if (!(o instanceof String)) {
            return decodedIndex;
        }
        int offset;
        // The six bits below the slot pick a shift from a fixed table of 64 entries, with 63
        // taking the default case.
        switch ((int)(key >>> 42 & 0x3FL)) {
            case 0: {
                offset = 63;
                break;
            }
            case 1: {
                offset = 24;
                break;
            }
            case 2: {
                offset = 2;
                break;
            }
            case 3: {
                offset = 10;
                break;
            }
            case 4: {
                offset = 16;
                break;
            }
            case 5: {
                offset = 33;
                break;
            }
            case 6: {
                offset = 53;
                break;
            }
            case 7: {
                offset = 55;
                break;
            }
            case 8: {
                offset = 18;
                break;
            }
            case 9: {
                offset = 12;
                break;
            }
            case 10: {
                offset = 37;
                break;
            }
            case 11: {
                offset = 56;
                break;
            }
            case 12: {
                offset = 36;
                break;
            }
            case 13: {
                offset = 3;
                break;
            }
            case 14: {
                offset = 48;
                break;
            }
            case 15: {
                offset = 17;
                break;
            }
            case 16: {
                offset = 35;
                break;
            }
            case 17: {
                offset = 39;
                break;
            }
            case 18: {
                offset = 22;
                break;
            }
            case 19: {
                offset = 46;
                break;
            }
            case 20: {
                offset = 9;
                break;
            }
            case 21: {
                offset = 13;
                break;
            }
            case 22: {
                offset = 5;
                break;
            }
            case 23: {
                offset = 34;
                break;
            }
            case 24: {
                offset = 57;
                break;
            }
            case 25: {
                offset = 45;
                break;
            }
            case 26: {
                offset = 61;
                break;
            }
            case 27: {
                offset = 52;
                break;
            }
            case 28: {
                offset = 47;
                break;
            }
            case 29: {
                offset = 25;
                break;
            }
            case 30: {
                offset = 49;
                break;
            }
            case 31: {
                offset = 21;
                break;
            }
            case 32: {
                offset = 1;
                break;
            }
            case 33: {
                offset = 8;
                break;
            }
            case 34: {
                offset = 58;
                break;
            }
            case 35: {
                offset = 26;
                break;
            }
            case 36: {
                offset = 40;
                break;
            }
            case 37: {
                offset = 6;
                break;
            }
            case 38: {
                offset = 32;
                break;
            }
            case 39: {
                offset = 11;
                break;
            }
            case 40: {
                offset = 43;
                break;
            }
            case 41: {
                offset = 62;
                break;
            }
            case 42: {
                offset = 59;
                break;
            }
            case 43: {
                offset = 7;
                break;
            }
            case 44: {
                offset = 30;
                break;
            }
            case 45: {
                offset = 28;
                break;
            }
            case 46: {
                offset = 50;
                break;
            }
            case 47: {
                offset = 42;
                break;
            }
            case 48: {
                offset = 14;
                break;
            }
            case 49: {
                offset = 20;
                break;
            }
            case 50: {
                offset = 54;
                break;
            }
            case 51: {
                offset = 31;
                break;
            }
            case 52: {
                offset = 41;
                break;
            }
            case 53: {
                offset = 19;
                break;
            }
            case 54: {
                offset = 51;
                break;
            }
            case 55: {
                offset = 4;
                break;
            }
            case 56: {
                offset = 60;
                break;
            }
            case 57: {
                offset = 23;
                break;
            }
            case 58: {
                offset = 0;
                break;
            }
            case 59: {
                offset = 27;
                break;
            }
            case 60: {
                offset = 44;
                break;
            }
            case 61: {
                offset = 15;
                break;
            }
            case 62: {
                offset = 38;
                break;
            }
            default: {
                offset = 29;
                break;
            }
        }
        final int shift = offset;
        final int[] masks = new int[6];
        // The low 42 bits form six 7-bit groups, highest first, and each has the shift subtracted
        // modulo 128: a group of 5 with shift 10 gives -5, then 123.
        for (int i = 0; i < 6; ++i) {
            int mask = (int)(key >>> 7 * (5 - i) & 0x7FL) - shift;
            if (mask < 0) {
                mask += 128;
            }
            masks[i] = mask;
        }
        final char[] charArray = ((String)o).toCharArray();
        // Characters are XORed with the six masks in rotation; a zero mask ends the loop and
        // leaves the remaining characters as they were.
        for (int j = 0; j < charArray.length; ++j) {
            final int mask = masks[j % masks.length];
            if (mask == 0) {
                break;
            }
            charArray[j] ^= mask;
        }
        // The decoded text is stored while resolvedCache keeps its String, which the resolvers
        // treat as the unresolved marker until they replace it.
        StencilState.decodedNames[decodedIndex] = new String(charArray);
        return decodedIndex;
    }

    private static Field findDeclaredField(final Class<?> clazz, final String name, final Class<?> type) {
        // Checks only fields declared directly on this class, requiring an equal name and the
        // identical type.
        for (final Field f : clazz.getDeclaredFields()) {
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
        }
        return null;
    }

    private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType methodType) {
        // The initial target collects every call argument into an Object[] and prepends the
        // lookup, this site, the name and the type before reaching invokeHandle;
        // explicitCastArguments adapts the result to the site's exact type.
        final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, methodType.parameterCount()), 0, new Object[] { lookup, mutableCallSite, name, methodType }), methodType));
            return mutableCallSite;
        }
        catch (Exception ex) {
            throw new RuntimeException("" + " : " + name + " : " + methodType.toString(), ex);
        }
    }

    private static Object invokeLinked(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String name, final MethodType methodType, final Object[] arguments) {
        try {
            // Every linked site passes the member key as its last argument, which is unboxed here
            // to resolve the handle.
            final MethodHandle resolveHandle = resolveHandle(lookup, mutableCallSite, name, methodType, (long)arguments[arguments.length - 1]);
            // Replacing the target means later calls through this site skip resolution and go
            // straight to the member.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(resolveHandle, methodType));
            // This first call is completed by spreading the collected arguments, including the
            // key, into the new handle, which drops that trailing long.
            return resolveHandle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        }
        catch (Throwable t) {
            // Any throwable, checked ones included, propagates unchanged.
            throw rethrowUnchecked(t);
        }
    }

    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String siteName, final MethodType methodType, final long key) {
        // The first character of the site name picks the member kind. 'C', 'ñ' and 'Õ' select a
        // getter, a setter and a static getter, and 'X' a static setter. 'g' selects a virtual
        // method and 'Î' a static one, and any other character a special call with the declaring
        // class as caller.
        final char kind = siteName.charAt(0);
        MethodHandle methodHandle = null;
        Field resolveField = null;
        Method resolveMethod = null;
        try {
            if (kind != 'C' && kind != 'ñ' && kind != 'Õ' && kind != 'X') {
                resolveMethod = resolveMethod(key);
                final Class<?> declaringClass = resolveMethod.getDeclaringClass();
                final String name = resolveMethod.getName();
                final MethodType targetType = MethodType.methodType(resolveMethod.getReturnType(), resolveMethod.getParameterTypes());
                if (kind == 'g') {
                    methodHandle = lookup.findVirtual(declaringClass, name, targetType);
                }
                else if (kind == 'Î') {
                    methodHandle = lookup.findStatic(declaringClass, name, targetType);
                }
                else {
                    methodHandle = lookup.findSpecial(declaringClass, name, targetType, declaringClass);
                }
            }
            else {
                resolveField = resolveField(key);
                final Class<?> declaringClass = resolveField.getDeclaringClass();
                final String name = resolveField.getName();
                final Class<?> type = resolveField.getType();
                if (kind == 'C') {
                    methodHandle = lookup.findGetter(declaringClass, name, type);
                }
                else if (kind == 'ñ') {
                    methodHandle = lookup.findSetter(declaringClass, name, type);
                }
                else if (kind == 'Õ') {
                    methodHandle = lookup.findStaticGetter(declaringClass, name, type);
                }
                else {
                    methodHandle = lookup.findStaticSetter(declaringClass, name, type);
                }
            }
            // A long parameter is inserted last so that the handle matches the site type, which
            // ends with the key argument.
            return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, long.class);
        }
        catch (Exception ex) {
            // The message names the field or method if one was resolved before the failure.
            throw new RuntimeException(ex.getClass().getName() + " : " + ((resolveField != null) ? resolveField.toString() : ((resolveMethod != null) ? resolveMethod.toString() : " null ")) + " : " + ex.toString());
        }
    }

    private static Method findDeclaredMethod(final Class<?> clazz, final String name, final Class<?> returnType, final int paramCount, final Class<?>[] paramTypes) {
        // Requires an equal name, the identical return type, the same parameter count and each
        // parameter class to be identical.
        for (final Method m : clazz.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getReturnType() == returnType) {
                final Class<?>[] parameterTypes = m.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    int j = 0;
                    while (true) {
                        if (j >= paramCount) {
                            return m;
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

    public void pushStencilTest(final boolean useCurrentLevel) {
        // With useCurrentLevel false the reference argument is one below the current level, for
        // example 2 at level 3; all three ops are GL_REPLACE (7681).
        this.applyState(new StencilOp(this, this.alwaysPass ? 519 : 512, useCurrentLevel ? this.stackLevel : (this.stackLevel - 1), this.getMaxStencilValue(), 7681, 7681, 7681));
    }

    public static void attachStencilBuffer(final Animation animation) {
        // Deletes the renderbuffer id that getFrame reports before making a new one.
        EXTFramebufferObject.glDeleteRenderbuffersEXT(animation.getFrame());
        final int glGenRenderbuffersEXT = EXTFramebufferObject.glGenRenderbuffersEXT();
        EXTFramebufferObject.glBindRenderbufferEXT(36161, glGenRenderbuffersEXT);
        // Allocates GL_DEPTH_STENCIL_EXT (34041) storage on GL_RENDERBUFFER_EXT (36161), using
        // PlayerState.getLevel() as width and getState() as height.
        EXTFramebufferObject.glRenderbufferStorageEXT(36161, 34041, PlayerState.getLevel(), PlayerState.getState());
        // The same renderbuffer is attached to both the stencil (36128) and depth (36096) points
        // of the bound GL_FRAMEBUFFER_EXT (36160).
        EXTFramebufferObject.glFramebufferRenderbufferEXT(36160, 36128, 36161, glGenRenderbuffersEXT);
        EXTFramebufferObject.glFramebufferRenderbufferEXT(36160, 36096, 36161, glGenRenderbuffersEXT);
    }

    public void applyState(final StencilOp stencilOp) {
        // GL state comes from StencilOp's static fields rather than from the passed object; the
        // object is only recorded.
        GL11.glStencilFunc(StencilOp.func, StencilOp.ref, StencilOp.mask);
        GL11.glStencilOp(StencilOp.sfail, StencilOp.dpfail, StencilOp.dppass);
        // Replaces any op already recorded at this level.
        this.savedStates.put(this.stackLevel, stencilOp);
    }

    public int getMaxStencilValue() {
        // 2^bits - 1, so 8 stencil bits give 255; this is both the highest level enterStencil
        // allows and the mask passed by the push methods.
        return (int)(Math.pow(2.0, this.getStencilBits()) - 1.0);
    }

    public void drawCircle(final double x, final double y, final double radius) {
        // Draws a triangle fan (6) through 361 points, with degrees 0 and 360 both on the rim so
        // the outline closes. The first rim point, (x, y + radius), acts as the fan's pivot, and
        // because the disc is convex the fan still fills it.
        GL11.glBegin(6);
        for (int i = 0; i <= 360; ++i) {
            GL11.glVertex2d(x + Math.sin(i * 3.141592653589793 / 180.0) * radius, y + Math.cos(i * 3.141592653589793 / 180.0) * radius);
        }
        GL11.glEnd();
    }

    public void drawRect(final double x1, final double y1, final double x2, final double y2) {
        // Draws one GL_QUADS (7) quad with its corners in turn around the rectangle.
        GL11.glBegin(7);
        GL11.glVertex2d(x1, y2);
        GL11.glVertex2d(x2, y2);
        GL11.glVertex2d(x2, y1);
        GL11.glVertex2d(x1, y1);
        GL11.glEnd();
    }

    public static StencilState getInstance() {
        return StencilState.INSTANCE;
    }

    public void pushNotEqual() {
        this.applyState(new StencilOp(this, 517, this.stackLevel, this.getMaxStencilValue(), 7680, 7680, 7680));
    }

    public StencilOp currentState() {
        // Returns null if no op has been recorded at the current level.
        return this.savedStates.get(this.stackLevel);
    }

    public void enterStencil() {
        // Entering from level 1 clears the stencil buffer to 0 (GL_STENCIL_BUFFER_BIT, 1024), so a
        // new nesting starts from empty values.
        if (this.stackLevel == 1) {
            GL11.glClearStencil(0);
            GL11.glClear(1024);
        }
        GL11.glEnable(2960);
        ++this.stackLevel;
        // A level above the maximum cannot be stored in the buffer: with 8 bits, entering from 255
        // gives 256, so a message is printed and the counter falls back to 1.
        if (this.stackLevel > this.getMaxStencilValue()) {
            System.out.println(overflowMessage(3077, 285902050599993L));
            this.stackLevel = 1;
        }
    }

    public void resetStencil() {
        // Clears the buffer and forgets every recorded op, but leaves GL_STENCIL_TEST as it is.
        GL11.glClearStencil(0);
        GL11.glClear(1024);
        this.savedStates.clear();
        this.stackLevel = 1;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable t) throws T {
        throw (T) t;
    }

    private static String underflowMessage(final int id, final long key) {
        // Cell 0 holds the linked site or the LinkageError from linking, so a failed link fails
        // the same way on every later call.
        Object linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallSiteCache.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the static types (int, long) and String, which match
            // stringSiteType.
            return (String)((CallSite)((CallSiteCache)linked).get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle; reflective lookup failures are turned into
        // LinkageErrors through failure.
        Object linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(StencilState.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = CallSiteCache.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)((CallSiteCache)linked).get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
    }

    private static MethodHandle invokeHandle() {
        // Cell 2 caches the handle that bootstrap places behind every new call site.
        Object linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, MethodHandles.lookup().findStatic(StencilState.class, "", invokeSiteType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = CallSiteCache.keep(2, null, CallSiteCache.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = CallSiteCache.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)((CallSiteCache)linked).get();
    }

    private static MethodType invokeSiteType() {
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
    }

    private static String overflowMessage(final int id, final long key) {
        // Same scheme as underflowMessage, using cell 3.
        Object linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallSiteCache.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)((CallSiteCache)linked).get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Stores one lazily linked value, or the LinkageError that stopped it, per cell of a shared
     * array.
     */
    private static final class CallSiteCache
    {
        static final AtomicReferenceArray<CallSiteCache> cells;
        final Object value;
        final LinkageError error;

        CallSiteCache(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(final int index, final Object o, final LinkageError linkageError) {
            // compareAndSet lets the first stored entry win, and the re-read gives every racing
            // thread that same entry.
            CallSiteCache.cells.compareAndSet(index, null, new CallSiteCache(o, linkageError));
            return CallSiteCache.cells.get(index);
        }

        Object get() {
            // A stored error is thrown again on every access.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The result must be a CallSite whose target type equals the requested type passed
                // as the third argument.
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                // Errors propagate as they are, while any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                // Requires at least two parameters with a Lookup first, then passes the result
                // through identity on the class given as the third argument.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException ex) {
            // A LinkageError cause is returned directly; otherwise the later checks override the
            // earlier ones, with IncompatibleClassChangeError as the default.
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
            // The cause is the exception's own cause if it has one, otherwise the exception
            // itself.
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }

        static {
            // Four cells: 0 underflow site, 1 bootstrap handle, 2 invoke handle, 3 overflow site.
            cells = new AtomicReferenceArray<>(4);
        }
    }
}
