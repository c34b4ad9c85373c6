/*
 * Resolves fields and methods named by packed long tokens and binds them into mutable call sites,
 * so that each site is linked on its first call and then runs the bound handle directly.
 * bootstrap29 builds a site whose first target collects the arguments and hands them to
 * linkAndInvoke. linkAndInvoke reads the trailing token, and resolveHandle90 turns it into a
 * getter, setter or invoker via resolveField92, resolveMethod72 and resolveClass95. The handle is
 * installed as the site's target. These resolvers share the slot arrays cachedValues and
 * decodedNames6: a slot's text is decoded once, and the slot then holds the resolved Class, Field
 * or Method. LinkageCell keeps the lazily built bootstrap handles and string call sites in four
 * first-writer-wins cells.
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Instances expose two copy operations whose work is done through the bindings held in the
 * instance fields below.
 */
public class CollectionLinker extends AbstractBridge {
    /**
     * Passes a null first argument and the list as the single element of an argument array to the
     * listCopy holder, then casts the outcome to List; a result of another type ends in a
     * ClassCastException here.
     */
    public List copyList(List list) { return (List)listCopy.invokeGeneric(null, new Object[] { list }); }
    /**
     * Same pattern as copyList, but through iterableCopy and with a cast to ArrayList.
     */
    public ArrayList copyIterable(Iterable values) { return (ArrayList)iterableCopy.invokeGeneric(null, new Object[] { values }); }

    /**
     * Field initializers run after the super constructor call. Each one makes the first call
     * through a string call site, and the int and long given here are forwarded unchanged to that
     * site's target.
     */
    public CallSiteHolder listCopy = newVarargsBinding(stringSite0((int)304, (long)343714467646451L), false, List.class, List.class);
    /**
     * Uses stringSite1, so its string comes from call site cell 2 rather than cell 0, while both
     * share the bootstrap handle in cell 1.
     */
    public CallSiteHolder iterableCopy = newVarargsBinding(stringSite1((int)305, (long)343714467646451L), false, ArrayList.class, Iterable.class);
    public CollectionLinker() {
        super(LinkedStrings.collectionLinker);
    }

    /**
     * Looks only at fields declared by owner itself, matching the name and the exact type by
     * identity, so a subclass or wrapper type never matches. Returns the first hit in reflection
     * order, or null.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Matches the name and the exact return type, then the parameter count, then each parameter
     * type by identity. paramTypes must hold at least paramCount entries. Only methods declared by
     * owner itself are searched, and null means no match.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getReturnType() != returnType) {
                continue;
            }
            Class[] actual = method.getParameterTypes();
            if (actual.length == paramCount) {
                boolean mismatch = false;
                for (int i = 0; i < paramCount; ++i) {
                    if (actual[i] != paramTypes[i]) {
                        mismatch = true;
                        break;
                    }
                }
                if (!mismatch) {
                    return method;
                }
            }
        }
        return null;
    }

    // The first character of the linkage type selects field access (getter/setter, static or not) or method invocation.
    private static MethodHandle resolveHandle90(MethodHandles.Lookup lookup, MutableCallSite callSite, String type, MethodType methodType, long token) {
        // The linkage type is read before the try block, so an empty string throws
        // StringIndexOutOfBoundsException without the wrapping message below.
        char sort = type.charAt(0);
        Method target = null;
        Field fieldTarget = null;
        MethodHandle handle = null;
        try {
            // These four sort characters select field access. Every other character falls through
            // to method lookup, so an unknown sort is treated as a special invocation.
            if (sort == '\u00ce' || sort == '\u00f9' || sort == '\u00d5' || sort == 'l') {
                fieldTarget = resolveField92(token);
                Class owner = fieldTarget.getDeclaringClass();
                String name = fieldTarget.getName();
                Class valueType = fieldTarget.getType();
                // 'Î' gives a static getter, 'ù' an instance getter, 'Õ' an instance setter and
                // 'l' a static setter, all typed by the field's declared type.
                handle = sort == '\u00ce' ? lookup.findStaticGetter(owner, name, valueType) : (sort == '\u00f9' ? lookup.findGetter(owner, name, valueType) : (sort == '\u00d5' ? lookup.findSetter(owner, name, valueType) : lookup.findStaticSetter(owner, name, valueType)));
            } else {
                target = resolveMethod72(token);
                Class owner = target.getDeclaringClass();
                String name = target.getName();
                MethodType targetMethodType = MethodType.methodType(target.getReturnType(), target.getParameterTypes());
                // 'k' selects virtual dispatch and 'ç' a static call. Any other sort uses
                // findSpecial, with the declaring class passed as the special caller.
                handle = sort == 'k' ? lookup.findVirtual(owner, name, targetMethodType) : (sort == '\u00e7' ? lookup.findStatic(owner, name, targetMethodType) : lookup.findSpecial(owner, name, targetMethodType, owner));
            }
            // The site's last parameter is the long token, which the target never uses, so it is
            // dropped again. For example, a site of type (List,long)List has two parameters, so a
            // long is added at index 1 to a (List)List handle.
            return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // Only Exceptions are wrapped. The message names the resolved field or method when
            // there is one and " null " when resolution failed before either was found.
            throw new RuntimeException(e.getClass().getName() + " : " + (fieldTarget != null ? fieldTarget.toString() : (target != null ? target.toString() : " null ")) + " : " + e.toString());
        }
    }

    /**
     * Builds the site in an unlinked state, whose first call goes through the linker. The order
     * matters: asCollector turns the trailing Object[] of the linker into parameterCount separate
     * arguments before the first four arguments are bound.
     */
    private static CallSite bootstrap29(MethodHandles.Lookup lookup, String linkageType, MethodType methodType) {
        MutableCallSite callSite = new MutableCallSite(methodType);
        try {
            MethodHandle impl = bootstrapHandle1();
            MethodHandle clean = MethodHandles.insertArguments(impl.asCollector(Object[].class, methodType.parameterCount()), 0, lookup, callSite, linkageType, methodType);
            // The collected handle takes and returns Object, so explicitCastArguments adapts it to
            // the site's exact type, boxing primitives such as the trailing long token.
            clean = MethodHandles.explicitCastArguments(clean, methodType);
            callSite.setTarget(clean);
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + linkageType + " : " + methodType.toString(), e);
        }
    }

    /**
     * Runs on the first call through a site. args is the full argument list, and its last element
     * must be the boxed long token, or the cast fails and the error is rethrown unchecked.
     */
    private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String linkageType, MethodType methodType, Object[] args) {
        try {
            long token = (Long)args[args.length - 1];
            MethodHandle handle = resolveHandle90(lookup, callSite, linkageType, methodType, token);
            // The site is retargeted before this first invocation, so later calls skip resolution
            // and go straight to the bound member. The current call itself uses the unconverted
            // handle.
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            // The handle is spread over exactly args.length elements, which matches the site's
            // parameter count including the dropped token slot.
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            // Rethrows any Throwable, checked or not, unchanged; the throw statement only
            // satisfies the compiler.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Indexed by slot. An entry starts as encoded text and, once resolved, is replaced by the
     * matching Class, Field or Method.
     */
    private static Object[] cachedValues;
    /**
     * Decoded text for each slot, or null while the slot has not been decoded.
     */
    private static String[] decodedNames6;

    static {
        initConstants();
    }

    private static void initConstants() {
        // Five slots are set up. Slot 1 is preset to int.class with a decoded name, so decodeSlot4
        // returns at once and resolveClass95 returns the cached Class without calling
        // Class.forName.
        CollectionLinker.cachedValues = new Object[]{"1\n&", null, "", "", ""};
        CollectionLinker.decodedNames6 = new String[5];
        CollectionLinker.cachedValues[1] = Integer.TYPE;
        CollectionLinker.decodedNames6[1] = "java/lang/Integer";
    }

    // Decodes the slot's stored string once, using a key derived from the token's bits.
    private static int decodeSlot4(long token) {
        // The top 18 bits of the token select the slot, which must be below 5 or the array access
        // throws.
        int slot = (int)(token >>> 46);
        if (CollectionLinker.decodedNames6[slot] != null) {
            return slot;
        }
        Object raw = CollectionLinker.cachedValues[slot];
        // A slot already resolved to a reflective object has nothing left to decode.
        if (!(raw instanceof String)) {
            return slot;
        }
        // Bits 42 to 47 give a 6-bit index from 0 to 63. Index 63 has no case of its own and takes
        // the default.
        int xorIndex = (int)(token >>> 42 & 63L);
        int xorBase;
        switch (xorIndex) {
            case 0: {
                xorBase = 26;
                break;
            }
            case 1: {
                xorBase = 56;
                break;
            }
            case 2: {
                xorBase = 16;
                break;
            }
            case 3: {
                xorBase = 49;
                break;
            }
            case 4: {
                xorBase = 40;
                break;
            }
            case 5: {
                xorBase = 22;
                break;
            }
            case 6: {
                xorBase = 4;
                break;
            }
            case 7: {
                xorBase = 46;
                break;
            }
            case 8: {
                xorBase = 15;
                break;
            }
            case 9: {
                xorBase = 41;
                break;
            }
            case 10: {
                xorBase = 8;
                break;
            }
            case 11: {
                xorBase = 20;
                break;
            }
            case 12: {
                xorBase = 9;
                break;
            }
            case 13: {
                xorBase = 18;
                break;
            }
            case 14: {
                xorBase = 54;
                break;
            }
            case 15: {
                xorBase = 27;
                break;
            }
            case 16: {
                xorBase = 14;
                break;
            }
            case 17: {
                xorBase = 51;
                break;
            }
            case 18: {
                xorBase = 30;
                break;
            }
            case 19: {
                xorBase = 33;
                break;
            }
            case 20: {
                xorBase = 19;
                break;
            }
            case 21: {
                xorBase = 52;
                break;
            }
            case 22: {
                xorBase = 39;
                break;
            }
            case 23: {
                xorBase = 36;
                break;
            }
            case 24: {
                xorBase = 28;
                break;
            }
            case 25: {
                xorBase = 60;
                break;
            }
            case 26: {
                xorBase = 37;
                break;
            }
            case 27: {
                xorBase = 1;
                break;
            }
            case 28: {
                xorBase = 35;
                break;
            }
            case 29: {
                xorBase = 13;
                break;
            }
            case 30: {
                xorBase = 48;
                break;
            }
            case 31: {
                xorBase = 34;
                break;
            }
            case 32: {
                xorBase = 10;
                break;
            }
            case 33: {
                xorBase = 43;
                break;
            }
            case 34: {
                xorBase = 5;
                break;
            }
            case 35: {
                xorBase = 7;
                break;
            }
            case 36: {
                xorBase = 31;
                break;
            }
            case 37: {
                xorBase = 29;
                break;
            }
            case 38: {
                xorBase = 55;
                break;
            }
            case 39: {
                xorBase = 47;
                break;
            }
            case 40: {
                xorBase = 50;
                break;
            }
            case 41: {
                xorBase = 62;
                break;
            }
            case 42: {
                xorBase = 38;
                break;
            }
            case 43: {
                xorBase = 53;
                break;
            }
            case 44: {
                xorBase = 61;
                break;
            }
            case 45: {
                xorBase = 21;
                break;
            }
            case 46: {
                xorBase = 63;
                break;
            }
            case 47: {
                xorBase = 6;
                break;
            }
            case 48: {
                xorBase = 57;
                break;
            }
            case 49: {
                xorBase = 58;
                break;
            }
            case 50: {
                xorBase = 11;
                break;
            }
            case 51: {
                xorBase = 44;
                break;
            }
            case 52: {
                xorBase = 59;
                break;
            }
            case 53: {
                xorBase = 17;
                break;
            }
            case 54: {
                xorBase = 12;
                break;
            }
            case 55: {
                xorBase = 45;
                break;
            }
            case 56: {
                xorBase = 24;
                break;
            }
            case 57: {
                xorBase = 0;
                break;
            }
            case 58: {
                xorBase = 23;
                break;
            }
            case 59: {
                xorBase = 25;
                break;
            }
            case 60: {
                xorBase = 2;
                break;
            }
            case 61: {
                xorBase = 42;
                break;
            }
            case 62: {
                xorBase = 3;
                break;
            }
            default: {
                xorBase = 32;
                break;
            }
        }
        // Six 7-bit groups are read from bits 35-41 down to bits 0-6. Each key is its group minus
        // xorBase, wrapped into 0 to 127. For example, a group of 5 with xorBase 26 gives -21,
        // which becomes 107.
        int[] stepKeys = new int[6];
        for (int k = 0; k < 6; ++k) {
            int part = (int)(token >>> 7 * (5 - k)) & 127;
            int value = part - xorBase;
            if (value < 0) {
                value += 128;
            }
            stepKeys[k] = value;
        }
        char[] chars = ((String)raw).toCharArray();
        // Keys repeat every six characters. A zero key stops the loop, so if stepKeys[2] is 0 only
        // the first two characters are changed and the rest stay as stored.
        for (int i = 0; i < chars.length; ++i) {
            int mask = stepKeys[i % stepKeys.length];
            if (mask == 0) {
                break;
            }
            chars[i] ^= (char)mask;
        }
        // The decoded form is kept separately, and cachedValues keeps the stored text until a
        // resolver replaces it.
        CollectionLinker.decodedNames6[slot] = new String(chars);
        return slot;
    }

    /**
     * Expects decoded text of the form owner token, separator char 8, field name, separator, type
     * token, with both tokens in base 36 (for example "zz" parses to 35*36+35 = 1295). A missing
     * separator makes indexOf return -1, and substring then throws.
     */
    private static Field resolveField92(long token) {
        int slot = decodeSlot4(token);
        Object slotValue = CollectionLinker.cachedValues[slot];
        if (!(slotValue instanceof String)) {
            return (Field)slotValue;
        }
        String raw = CollectionLinker.decodedNames6[slot];
        int sep1 = raw.indexOf(8);
        long ownerToken = Long.parseLong(raw.substring(0, sep1), 36);
        int sep2 = raw.indexOf(8, sep1 + 1);
        String name = raw.substring(sep1 + 1, sep2);
        long typeToken = Long.parseLong(raw.substring(sep2 + 1), 36);
        // Each class token is resolved through its own slot, which may be decoded and loaded
        // during this call.
        Class owner = resolveClass95(ownerToken);
        Class type = resolveClass95(typeToken);
        // At each class level, the declared fields are searched first and then all superinterfaces
        // depth first, climbing until java.lang.Object has been checked.
        Class cursor = owner;
        while (true) {
            Field direct = findDeclaredField(cursor, name, type);
            if (direct != null) {
                // Storing the Field replaces the slot's text, so the next resolveField92 call with
                // this slot returns at the instanceof check.
                CollectionLinker.cachedValues[slot] = direct;
                return direct;
            }
            Class[] interfaces = cursor.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    Field inherited = searchFieldInHierarchy(interfaces[i], name, type);
                    if (inherited != null) {
                        CollectionLinker.cachedValues[slot] = inherited;
                        return inherited;
                    }
                }
            }
            if (cursor.getName().equals("java.lang.Object")) {
                break;
            }
            // An owner without a superclass, such as an interface, continues the walk from the
            // class named by a fixed token instead of stopping.
            if ((cursor = cursor.getSuperclass()) == null) {
                cursor = resolveClass95(245666036335248L);
            }
        }
        StringBuffer message = new StringBuffer();
        message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
        throw new RuntimeException(message.toString());
    }

    /**
     * Expects owner token, separator, name, then a series of type tokens, each terminated by
     * separator char 8. The last token is the return type and the earlier ones are parameter
     * types.
     */
    private static Method resolveMethod72(long token) {
        int slot = decodeSlot4(token);
        Object slotValue = CollectionLinker.cachedValues[slot];
        if (!(slotValue instanceof String)) {
            return (Method)slotValue;
        }
        String raw = CollectionLinker.decodedNames6[slot];
        int sep1 = raw.indexOf(8);
        long ownerToken = Long.parseLong(raw.substring(0, sep1), 36);
        Class owner = resolveClass95(ownerToken);
        int sep2 = raw.indexOf(8, sep1 + 1);
        String name = raw.substring(sep1 + 1, sep2);
        // Counts the separators after sep2. For text shaped O s n s a s b s r s, three follow
        // sep2, which gives parameters a and b and return type r. Text after the final separator
        // is ignored.
        int tokenCount = -1;
        int pos = sep2;
        do {
            ++tokenCount;
        } while ((pos = raw.indexOf(8, pos + 1)) > -1);
        // With no separator after the name, tokenCount is 0, and the array size of -1 throws
        // NegativeArraySizeException.
        int paramCount = tokenCount - 1;
        Class[] paramTypes = new Class[paramCount];
        int tokenPos = sep2 + 1;
        Class returnType = null;
        for (int i = 0; i < tokenCount; ++i) {
            int sep = raw.indexOf(8, tokenPos);
            long token2 = Long.parseLong(raw.substring(tokenPos, sep), 36);
            // Every token is resolved into returnType, so it ends up holding the last one, which
            // is the return type.
            returnType = resolveClass95(token2);
            if (i < paramCount) {
                paramTypes[i] = returnType;
            }
            tokenPos = sep + 1;
        }
        // Declared methods along the superclass chain are searched before any interface. This lets
        // a class's own declaration win over one inherited from an interface.
        Class cursor = owner;
        while (true) {
            Method direct = findDeclaredMethod(cursor, name, returnType, paramCount, paramTypes);
            if (direct != null) {
                CollectionLinker.cachedValues[slot] = direct;
                return direct;
            }
            if (cursor.getName().equals("java.lang.Object")) {
                break;
            }
            // If the chain has no superclass, the fixed-token class is resolved and this first
            // phase ends.
            if ((cursor = cursor.getSuperclass()) == null) {
                resolveClass95(245666036335248L);
                break;
            }
        }
        // The second phase walks the same chain again and searches each level's superinterfaces
        // depth first.
        cursor = owner;
        while (true) {
            Class[] interfaces = cursor.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    Method inherited = searchMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
                    if (inherited != null) {
                        CollectionLinker.cachedValues[slot] = inherited;
                        return inherited;
                    }
                }
            }
            if (cursor.getName().equals("java.lang.Object")) {
                break;
            }
            if ((cursor = cursor.getSuperclass()) == null) {
                cursor = resolveClass95(245666036335248L);
            }
        }
        StringBuffer message = new StringBuffer();
        message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
        for (int i = 0; i < paramCount; ++i) {
            message.append(paramTypes[i].getName());
            if (i + 1 < paramCount) {
                message.append(", ");
            }
        }
        message.append(')');
        throw new RuntimeException(message.toString());
    }

    /**
     * Depth-first search of a type and all its superinterfaces in getInterfaces order, with the
     * declared field taking precedence at each level.
     */
    private static Field searchFieldInHierarchy(Class owner, String name, Class type) {
        Field direct = findDeclaredField(owner, name, type);
        if (direct != null) {
            return direct;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                Field inherited = searchFieldInHierarchy(interfaces[i], name, type);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first search as searchFieldInHierarchy, with matching by findDeclaredMethod.
     */
    private static Method searchMethodInHierarchy(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method direct = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
        if (direct != null) {
            return direct;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                Method inherited = searchMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    /**
     * Class.forName uses the decoded name and this class's defining loader. A failure is rethrown
     * with only the exception text, so the original cause is not attached.
     */
    private static Class resolveClass95(long token) {
        int slot = decodeSlot4(token);
        Object slotValue = CollectionLinker.cachedValues[slot];
        if (slotValue instanceof String) {
            try {
                Class resolved = Class.forName(CollectionLinker.decodedNames6[slot]);
                CollectionLinker.cachedValues[slot] = resolved;
                return resolved;
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
        }
        return (Class)slotValue;
    }

    /**
     * Lets checked exceptions leave without being declared.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T)thrown;
    }

    /**
     * Builds its call site once, in cell 0, with type (int,long)String. A LinkageError raised
     * while building is stored too, so every later call rethrows the same error.
     */
    private static String stringSite0(int slot, long token) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String type, which LinkageCell.site has
            // already checked against the target.
            return (String)((CallSite)cell.get()).getTarget().invokeExact((int)slot, (long)token);
        }
        catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 1 caches a static handle of type (Lookup,String,MethodType)CallSite. Reflective
     * failures are stored as the matching LinkageError, so later calls fail the same way.
     */
    private static MethodHandle bootstrapHandle0() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(CollectionLinker.class, "", bootstrapType0()), null);
            }
            catch (ReflectiveOperationException reflectiveError) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(reflectiveError));
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle)cell.get();
    }

    private static MethodType bootstrapType0() {
        Class[] params = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType stringSiteType() {
        Class[] params = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, params);
    }

    /**
     * Works like stringSite0, but with cell 2 as a separate site, while sharing the bootstrap
     * handle in cell 1.
     */
    private static String stringSite1(int slot, long token) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact((int)slot, (long)token);
        }
        catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 3 caches a static handle with linkAndInvoke's shape, which bootstrap29 uses as its
     * initial target.
     */
    private static MethodHandle bootstrapHandle1() {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, MethodHandles.lookup().findStatic(CollectionLinker.class, "", bootstrapType2()), null);
            }
            catch (ReflectiveOperationException reflectiveError) {
                cell = LinkageCell.keep(3, null, LinkageCell.failure(reflectiveError));
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(3, null, error);
            }
        }
        return (MethodHandle)cell.get();
    }

    private static MethodType bootstrapType2() {
        Class[] params = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * An immutable pair of a value and a stored linkage error. Cells 0 and 2 hold call sites, and
     * cells 1 and 3 hold bootstrap handles.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(4);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty cell, and the read-back returns whatever won. Racing
         * callers therefore all get the same cell, even if another thread's attempt stored an
         * error.
         */
        static LinkageCell keep(int slot, Object value, LinkageError error) {
            LinkageCell.cells.compareAndSet(slot, null, new LinkageCell(value, error));
            return LinkageCell.cells.get(slot);
        }

        /**
         * A stored error is thrown again on every access, not just the first.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Checks that the result is a CallSite whose target type equals the requested type in
         * args[2], the same checks the JVM applies when linking an invokedynamic instruction.
         * Errors pass through as they are, and any other Throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw (Throwable)new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw (Throwable)new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires at least two bootstrap parameters with a Lookup first. The result then goes
         * through an identity handle of the class in args[2], so it must convert to that class.
         */
        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw (Throwable)new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns an existing LinkageError cause unchanged. Otherwise it defaults to
         * IncompatibleClassChangeError and picks the matching error for access, missing-method and
         * missing-field failures, chaining the cause or, when there is none, the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveError) {
            if (reflectiveError.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveError.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(reflectiveError.getMessage());
            if (reflectiveError instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflectiveError.getMessage());
            }
            if (reflectiveError instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflectiveError.getMessage());
            }
            if (reflectiveError instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflectiveError.getMessage());
            }
            error.initCause(reflectiveError.getCause() == null ? reflectiveError : reflectiveError.getCause());
            return error;
        }

        /**
         * Rethrows unchecked, like sneakyThrow, for failures raised through the call sites.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
