/*
 * Binds mutable call sites to fields and methods found by reflection from entries in a small
 * table, where each call passes a long key as its last argument. On the first call, linkAndInvoke
 * reads the key, resolves the member, and swaps in a direct handle. The handle's kind depends on
 * the first character of the site name. Table slots start as encoded strings, are decoded once
 * into decoded, and are then replaced in entries by the resolved Class, Field or Method, so later
 * lookups skip parsing. LinkCell caches the bootstrap handles and call sites in four atomic slots.
 * The apply and toSet methods forward to bindings built at construction.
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
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

// Links mutable call sites to fields and methods that are resolved
// reflectively from encoded member descriptors.
public class MethodLinker19 extends AbstractBridge {
    /**
     * The binding's name comes from linkStringOne, and toSet uses this binding. The call site
     * behind that name is cached in cell 0, so only the first construction bootstraps it.
     */
    private final CallSiteHolder setCall = newVarargsBinding(linkStringOne(4499, 321227040317052L), true, Set.class, new Class[0]);
    private final CallSiteHolder applyCall = newVarargsBinding(linkStringTwo(4500, 321227040317052L), true, Object.class, Object.class);
    /**
     * Each slot holds an encoded String until it is resolved, then the Class, Field or Method it
     * names, so its runtime type tells whether work is still needed.
     */
    private static final Object[] entries = new Object[5];
    /**
     * Holds the decoded text for each slot; a non-null value makes decodeIndex return early for
     * that slot.
     */
    private static final String[] decoded = new String[5];

    static {
        // The table must be filled before any key is resolved, since every resolver indexes both
        // arrays directly.
        initTable();
    }

    public MethodLinker19() {
        super(Constants.BRIDGE_ID);
    }

    /**
     * Searches only the methods declared on owner, not inherited ones. A match needs the same
     * name, the identical return type and exactly l parameters of identical types; with l of 0,
     * the first method matching on name and return type wins. argTypes must hold at least l
     * entries.
     */
    private static Method findMethod(Class owner, String name, Class returnType, int l, Class[] argTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                if (method.getReturnType() == returnType) {
                    Class[] oArgs;
                    if ((oArgs = method.getParameterTypes()).length == l) {
                        // The loop runs until every parameter has matched, which returns the
                        // method, or until the first mismatch, which breaks back to the next
                        // candidate.
                        for (int j = 0; ; ++j) {
                            if (j >= l) return method;
                            if (oArgs[j] != argTypes[j]) break;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Checks only the fields declared on owner and returns the first one whose name matches and
     * whose type is the identical Class; otherwise it returns null.
     */
    private static Field findField(Class owner, String name, Class type) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Static entry point that forwards to the private instance method apply.
     */
    static Object callApply(MethodLinker19 instance, Object object, Object object1) {
        return instance.apply(object, object1);
    }

    // The first character of the site name selects the handle: 's' getter, 'U' setter,
    // 'v' static getter, '\u00fe' static setter, 'M' virtual, '\u00ff' static, otherwise special.
    private static MethodHandle dispatchHandle(MethodHandles.Lookup oLookup, MutableCallSite callSite, String string, MethodType methodType, long key) {
        char kind = string.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            // The four field kinds resolve the key as a field descriptor; every other kind
            // resolves it as a method descriptor.
            if (kind != 's' && kind != 'U' && kind != 'v' && kind != '\u00fe') {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType handleType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'M') {
                    handle = oLookup.findVirtual(owner, name, handleType);
                } else if (kind == '\u00ff') {
                    handle = oLookup.findStatic(owner, name, handleType);
                } else {
                    // Builds an invokespecial-style handle with the owner as the special caller,
                    // which the given Lookup must be allowed to use for that class; a refusal
                    // lands in the catch below.
                    handle = oLookup.findSpecial(owner, name, handleType, owner);
                }
            } else {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (kind == 's') {
                    handle = oLookup.findGetter(owner, name, fieldType);
                } else if (kind == 'U') {
                    handle = oLookup.findSetter(owner, name, fieldType);
                } else if (kind == 'v') {
                    handle = oLookup.findStaticGetter(owner, name, fieldType);
                } else {
                    handle = oLookup.findStaticSetter(owner, name, fieldType);
                }
            }
            // Adds an ignored long parameter at the last position of the site type, so the handle
            // accepts the trailing key. For example, a getter of type (Object)T against a site
            // (Object,long)T becomes (Object,long)T.
            return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, long.class);
        }
        catch (Exception e) {
            // Also catches the RuntimeException from resolveField or resolveMethod. The message
            // names whichever member was resolved, field first, or " null " if none was, and keeps
            // only the cause's text, not the cause object.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * This is the first-call path. The trailing argument must be a Long, or the cast fails.
     */
    private static Object linkAndInvoke(MethodHandles.Lookup oLookup, MutableCallSite callSite, String string, MethodType methodType, Object[] args) {
        try {
            MethodHandle bMethodHandle = dispatchHandle(oLookup, callSite, string, methodType, ((Long)args[args.length - 1]).longValue());
            // Setting the target first sends later calls straight to the resolved handle, with
            // explicit casts to the site type.
            callSite.setTarget(MethodHandles.explicitCastArguments(bMethodHandle, methodType));
            // The current call still has its arguments collected in an array, so the handle is
            // spread over all of them to run this first invocation.
            bMethodHandle = bMethodHandle.asSpreader(Object[].class, args.length);
            Object oReturn = bMethodHandle.invoke(args);
            return oReturn;
        }
        catch (Throwable thrown) {
            // Rethrows checked throwables without declaring or wrapping them.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The initial target is a handle matching linkAndInvoke's signature, with the lookup, site,
     * name and type bound up front. The site's own arguments are collected into an Object[], so
     * until relinking every call runs the linking path.
     */
    private static CallSite bootstrap(MethodHandles.Lookup oLookup, String string, MethodType oMethodType) {
        MutableCallSite callSite = new MutableCallSite(oMethodType);
        try {
            MethodHandle methodHandle = invokeHandle();
            methodHandle = MethodHandles.insertArguments(methodHandle, 0, oLookup, callSite, string, oMethodType);
            methodHandle = methodHandle.asCollector(Object[].class, oMethodType.parameterCount());
            callSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, oMethodType));
            return callSite;
        }
        catch (Exception e) {
            // The exception reports the site name and type and chains the original exception.
            throw new RuntimeException("" + " : " + string + " : " + oMethodType.toString(), e);
        }
    }

    /**
     * Slot 1 starts out already resolved to a Class with its text set, so decodeIndex skips it and
     * resolveClass returns it directly; the other slots start as strings.
     */
    private static void initTable() {
        entries[0] = "";
        entries[1] = int.class;
        decoded[1] = "java/lang/Integer";
        entries[2] = "";
        entries[3] = "";
        entries[4] = "";
    }

    // Decodes the entry selected by the key once, XOR-ing it with six key-derived values.
    private static int decodeIndex(long key) {
        // The bits from 46 upward select the slot and must be below 5. For example, key 1L<<46
        // selects slot 1.
        int groupNum = (int)(key >>> 46);
        if (decoded[groupNum] != null) return groupNum;
        Object seedObj = entries[groupNum];
        // Non-String entries are already resolved or preset and need no decoding.
        if (!(seedObj instanceof String)) return groupNum;
        // Six bits starting at bit 42 pick an offset from the fixed table below; all 64 values are
        // covered, with 63 taking the default branch.
        long rawSeed = (int)(key >>> 42 & 63L);
        int anI;
        switch ((int)rawSeed) {
            case 0: {
                anI = 39;
                break;
            }
            case 1: {
                anI = 19;
                break;
            }
            case 2: {
                anI = 13;
                break;
            }
            case 3: {
                anI = 46;
                break;
            }
            case 4: {
                anI = 8;
                break;
            }
            case 5: {
                anI = 6;
                break;
            }
            case 6: {
                anI = 28;
                break;
            }
            case 7: {
                anI = 36;
                break;
            }
            case 8: {
                anI = 4;
                break;
            }
            case 9: {
                anI = 55;
                break;
            }
            case 10: {
                anI = 61;
                break;
            }
            case 11: {
                anI = 58;
                break;
            }
            case 12: {
                anI = 2;
                break;
            }
            case 13: {
                anI = 43;
                break;
            }
            case 14: {
                anI = 27;
                break;
            }
            case 15: {
                anI = 56;
                break;
            }
            case 16: {
                anI = 10;
                break;
            }
            case 17: {
                anI = 11;
                break;
            }
            case 18: {
                anI = 31;
                break;
            }
            case 19: {
                anI = 15;
                break;
            }
            case 20: {
                anI = 30;
                break;
            }
            case 21: {
                anI = 63;
                break;
            }
            case 22: {
                anI = 37;
                break;
            }
            case 23: {
                anI = 21;
                break;
            }
            case 24: {
                anI = 47;
                break;
            }
            case 25: {
                anI = 62;
                break;
            }
            case 26: {
                anI = 5;
                break;
            }
            case 27: {
                anI = 51;
                break;
            }
            case 28: {
                anI = 57;
                break;
            }
            case 29: {
                anI = 23;
                break;
            }
            case 30: {
                anI = 25;
                break;
            }
            case 31: {
                anI = 35;
                break;
            }
            case 32: {
                anI = 52;
                break;
            }
            case 33: {
                anI = 9;
                break;
            }
            case 34: {
                anI = 53;
                break;
            }
            case 35: {
                anI = 54;
                break;
            }
            case 36: {
                anI = 0;
                break;
            }
            case 37: {
                anI = 12;
                break;
            }
            case 38: {
                anI = 3;
                break;
            }
            case 39: {
                anI = 7;
                break;
            }
            case 40: {
                anI = 14;
                break;
            }
            case 41: {
                anI = 24;
                break;
            }
            case 42: {
                anI = 42;
                break;
            }
            case 43: {
                anI = 59;
                break;
            }
            case 44: {
                anI = 50;
                break;
            }
            case 45: {
                anI = 38;
                break;
            }
            case 46: {
                anI = 29;
                break;
            }
            case 47: {
                anI = 41;
                break;
            }
            case 48: {
                anI = 40;
                break;
            }
            case 49: {
                anI = 17;
                break;
            }
            case 50: {
                anI = 34;
                break;
            }
            case 51: {
                anI = 18;
                break;
            }
            case 52: {
                anI = 22;
                break;
            }
            case 53: {
                anI = 48;
                break;
            }
            case 54: {
                anI = 16;
                break;
            }
            case 55: {
                anI = 32;
                break;
            }
            case 56: {
                anI = 33;
                break;
            }
            case 57: {
                anI = 49;
                break;
            }
            case 58: {
                anI = 44;
                break;
            }
            case 59: {
                anI = 60;
                break;
            }
            case 60: {
                anI = 20;
                break;
            }
            case 61: {
                anI = 45;
                break;
            }
            case 62: {
                anI = 26;
                break;
            }
            default:{
                anI = 1;
                break;
            }
        }
        int windowOffset = anI;
        int[] keys = new int[6];
        int i = 0;
        while (i < 6) {
            // Key i uses bits 7*(5-i) to 7*(5-i)+6, so key 0 comes from bits 35 to 41 and key 5
            // from bits 0 to 6. Subtracting the offset wraps into 0 to 127; for example, a field
            // of 10 with offset 39 gives -29, then 99.
            keys[i] = (int)(key >>> 7 * (5 - i) & 127L) - windowOffset;
            if (keys[i] < 0) keys[i] += 128;
            ++i;
        }
        char[] cData = ((String)seedObj).toCharArray();
        for (int j = 0; j < cData.length; j++) {
            // The six keys cycle, so character 7 uses keys[1]. The first position whose key is
            // zero stops decoding, and the rest of the string stays as stored.
            if (keys[j % keys.length] == 0) break;
            int n = j;
            cData[n] = (char)(cData[n] ^ (char)keys[j % keys.length]);
        }
        // Caching the result means each slot is decoded at most once per successful store.
        decoded[groupNum] = new String(cData);
        return groupNum;
    }

    // Descriptor: owner class key, field name and field type key, separated by '\b'.
    private static Field resolveField(long key) {
        int groupNum = decodeIndex(key);
        Object seedObj;
        // Parses the descriptor only on first resolution; afterwards the slot holds the Field,
        // which is returned at the end.
        if ((seedObj = entries[groupNum]) instanceof String) {
            String dNow = decoded[groupNum];
            int nbr = dNow.indexOf('\b');
            // Class keys are base-36 text, so "a" parses to 10. Text that does not parse throws
            // NumberFormatException.
            Class clsOwner = resolveClass(Long.parseLong(dNow.substring(0, nbr), 36));
            int op2 = nbr + 1;
            nbr = dNow.indexOf('\b', op2);
            String fieldName = dNow.substring(op2, nbr);
            nbr += 1;
            Class fieldType = resolveClass(Long.parseLong(dNow.substring(nbr), 36));
            Class type = clsOwner;
            // Checks declared fields on the current class, then its superinterfaces depth-first,
            // then moves to the superclass. Reaching java.lang.Object without a match throws.
            while (true) {
                Field field = findField(type, fieldName, fieldType);
                if (field != null) {
                    // Replacing the string with the Field makes later calls for this slot skip
                    // parsing and searching.
                    entries[groupNum] = field;
                    return field;
                }
                Class[] intfAry;
                if ((intfAry = type.getInterfaces()) != null) {
                    for (int fI = 0; fI < intfAry.length; fI++) {
                        if ((field = findFieldRecursive(intfAry[fI], fieldName, fieldType)) != null) {
                            entries[groupNum] = field;
                            return field;
                        }
                    }
                }
                if (type.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(clsOwner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(message.toString());
                }
                type = type.getSuperclass();
                // A null superclass, as for an interface, continues the search from the class
                // resolved from a fixed key.
                if (type == null) {
                    type = resolveClass(239897420181838L);
                }
            }
        }
        return (Field)seedObj;
    }

    // Descriptor: owner class key, method name, parameter type keys and return type key,
    // each terminated by '\b'.
    private static Method resolveMethod(long key) {
        int groupNum = decodeIndex(key);
        Object seedObj;
        if ((seedObj = entries[groupNum]) instanceof String) {
            // Parsing needs at least one type key after the name, or the argument array gets a
            // negative size.
            String dNow = decoded[groupNum];
            int nbr = dNow.indexOf('\b');
            Class clsOwner = resolveClass(Long.parseLong(dNow.substring(0, nbr), 36));
            int op2 = nbr + 1;
            nbr = dNow.indexOf('\b', op2);
            String methodName = dNow.substring(op2, nbr);
            // Counts the type keys after the name. For "O\bn\bA\bR\b", the count i ends at 2,
            // giving one parameter A and return type R.
            int i = -1;
            int nbrCurrent = nbr;
            do {
                i++;
                nbrCurrent++;
            } while ((nbrCurrent = dNow.indexOf('\b', nbrCurrent)) > -1);
            Class[] argTypes = new Class[i - 1];
            Class returnType = null;
            int start = nbr + 1;
            // Every key is parsed into returnType, and the first i-1 are also stored as
            // parameters, so the final key stays as the return type.
            for (int fI = 0; fI < i; fI++) {
                nbrCurrent = dNow.indexOf('\b', start);
                returnType = resolveClass(Long.parseLong(dNow.substring(start, nbrCurrent), 36));
                if (fI < argTypes.length) {
                    argTypes[fI] = returnType;
                }
                start = nbrCurrent + 1;
            }
            Method method;
            Class type = clsOwner;
            // The first pass checks methods declared on the owner and its superclasses, ending at
            // java.lang.Object or a null superclass.
            while (true) {
                method = findMethod(type, methodName, returnType, i - 1, argTypes);
                if (method != null) {
                    entries[groupNum] = method;
                    return method;
                }
                if (type.getName().equals("java.lang.Object"))
                    break;
                if ((type = type.getSuperclass()) == null) {
                    resolveClass(239897420181838L);
                    break;
                }
            }
            // The second pass searches the superinterfaces, depth-first, of the owner and of each
            // superclass. A null superclass switches to the class resolved from the fixed key.
            Class intfOwner = clsOwner;
            while (true) {
                Class[] intfAry;
                if ((intfAry = intfOwner.getInterfaces()) != null) {
                    for (int fI = 0; fI < intfAry.length; fI++) {
                        if ((method = findMethodRecursive(intfAry[fI], methodName, returnType, i - 1, argTypes)) != null) {
                            entries[groupNum] = method;
                            return method;
                        }
                    }
                }
                if (intfOwner.getName().equals("java.lang.Object"))
                    break;
                if ((intfOwner = intfOwner.getSuperclass()) == null) {
                    intfOwner = resolveClass(239897420181838L);
                }
            }
            // Builds a message listing the owner, return type, name and parameter types, separated
            // by ", ".
            StringBuffer methodName2 = new StringBuffer();
            methodName2.append("NoSuchMethodException in ").append(clsOwner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            for (int fI = 0; fI < argTypes.length; fI++) {
                methodName2.append(argTypes[fI].getName());
                if (fI + 1 >= argTypes.length) continue;
                methodName2.append(", ");
            }
            methodName2.append(')');
            throw new RuntimeException(methodName2.toString());
        }
        return (Method)seedObj;
    }

    /**
     * Searches depth-first, in getInterfaces order, and returns the first declared match found in
     * owner or any superinterface.
     */
    private static Field findFieldRecursive(Class owner, String name, Class argType) {
        Field field = findField(owner, name, argType);
        if (field != null) {
            return field;
        }
        Class[] intfAry = owner.getInterfaces();
        if (intfAry != null) {
            for (int i = 0; i < intfAry.length; ++i) {
                field = findFieldRecursive(intfAry[i], name, argType);
                if (field == null) continue;
                return field;
            }
        }
        return null;
    }

    /**
     * Same depth-first search as findFieldRecursive, applied to methods through findMethod.
     */
    private static Method findMethodRecursive(Class owner, String name, Class returnType, int l, Class[] argTypes) {
        Method method;
        if ((method = findMethod(owner, name, returnType, l, argTypes)) != null) {
            return method;
        }
        Class[] intfAry;
        if ((intfAry = owner.getInterfaces()) != null) {
            for (int i = 0; i < intfAry.length; ++i) {
                method = findMethodRecursive(intfAry[i], name, returnType, l, argTypes);
                if (method == null) continue;
                return method;
            }
        }
        return null;
    }

    /**
     * Loads and initializes the class named by the decoded text through Class.forName, then caches
     * it in the slot. A slot already holding a Field or Method fails the cast at the end.
     */
    private static Class resolveClass(long key) {
        int groupNum = decodeIndex(key);
        Object seedOne = entries[groupNum];
        Class classObj = null;
        try {
            if (seedOne instanceof String) {
                classObj = Class.forName(decoded[groupNum]);
                entries[groupNum] = classObj;
                return classObj;
            }
        }
        catch (Exception e) {
            // Any loading failure becomes a RuntimeException that carries only the original text.
            throw new RuntimeException(e.toString());
        }
        return (Class)seedOne;
    }

    /**
     * The erased cast lets any Throwable escape unchecked. The return type only lets callers write
     * throw sneakyThrow(t), because the method never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 caches the call site of type (int,long)String, or the LinkageError from creating it,
     * so a failed link fails the same way on every later call.
     */
    private static String linkStringOne(int phaseIndex, long secret) {
        LinkCell linkCellInst = LinkCell.cells.get(0);
        if (linkCellInst == null) {
            try {
                Object callSiteVar = LinkCell.site(MethodLinker19.bootstrapHandle(), MethodHandles.lookup(), "", MethodLinker19.stringSiteType());
                linkCellInst = LinkCell.keep(0, callSiteVar, null);
            } catch (LinkageError errorVar) {
                linkCellInst = LinkCell.keep(0, null, errorVar);
            }
        }
        try {
            // invokeExact requires the arguments to be exactly int and long and the result to be
            // cast to String, matching stringSiteType.
            return (String) ((CallSite) linkCellInst.get()).getTarget().invokeExact(phaseIndex, secret);
        } catch (Throwable throwableVar) {
            throw LinkCell.pass(throwableVar);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle. Reflective failures are turned into a LinkageError by
     * failure, so get rethrows them as errors.
     */
    private static MethodHandle bootstrapHandle() {
        LinkCell linkCellInst = LinkCell.cells.get(1);
        if (linkCellInst == null) {
            try {
                MethodHandle mhVar = MethodHandles.lookup().findStatic(MethodLinker19.class, "", MethodLinker19.bootstrapType());
                linkCellInst = LinkCell.keep(1, mhVar, null);
            } catch (ReflectiveOperationException reflectVar) {
                linkCellInst = LinkCell.keep(1, null, LinkCell.failure(reflectVar));
            } catch (LinkageError errorVar) {
                linkCellInst = LinkCell.keep(1, null, errorVar);
            }
        }
        return (MethodHandle) linkCellInst.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * Same as linkStringOne, but uses cell 2; the result names the binding behind applyCall.
     */
    private static String linkStringTwo(int phaseIndex, long secret) {
        LinkCell linkCellInst = LinkCell.cells.get(2);
        if (linkCellInst == null) {
            try {
                Object callSiteVar = LinkCell.site(MethodLinker19.bootstrapHandle(), MethodHandles.lookup(), "", MethodLinker19.stringSiteType());
                linkCellInst = LinkCell.keep(2, callSiteVar, null);
            } catch (LinkageError errorVar) {
                linkCellInst = LinkCell.keep(2, null, errorVar);
            }
        }
        try {
            return (String) ((CallSite) linkCellInst.get()).getTarget().invokeExact(phaseIndex, secret);
        } catch (Throwable throwableVar) {
            throw LinkCell.pass(throwableVar);
        }
    }

    /**
     * Cell 3 caches the handle used by bootstrap as the initial target. Its type, invokeSiteType,
     * matches linkAndInvoke's parameters.
     */
    private static MethodHandle invokeHandle() {
        LinkCell linkCellInst = LinkCell.cells.get(3);
        if (linkCellInst == null) {
            try {
                MethodHandle mhVar = MethodHandles.lookup().findStatic(MethodLinker19.class, "", MethodLinker19.invokeSiteType());
                linkCellInst = LinkCell.keep(3, mhVar, null);
            } catch (ReflectiveOperationException reflectVar) {
                linkCellInst = LinkCell.keep(3, null, LinkCell.failure(reflectVar));
            } catch (LinkageError errorVar) {
                linkCellInst = LinkCell.keep(3, null, errorVar);
            }
        }
        return (MethodHandle) linkCellInst.get();
    }

    private static MethodType invokeSiteType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    /**
     * Each cell holds either a value or an error, never read until stored. The four slots are
     * indexed 0 to 3 by the methods above.
     */
    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray(4);
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError linkageError) {
            this.value = value;
            this.error = linkageError;
        }

        static LinkCell keep(int cell, Object value, LinkageError linkageError) {
            // Only the first store for a cell takes effect, and the stored cell is read back.
            // Racing threads therefore all act on one outcome.
            cells.compareAndSet(cell, null, new LinkCell(value, linkageError));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // The stored error is rethrown on every read, not only the first.
                throw this.error;
            }
            return this.value;
        }

        /**
         * The bootstrap result must be a CallSite whose target type equals args[2]. Errors pass
         * through unchanged; other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object... args) {
            try {
                Object returnObject = methodHandle.invokeWithArguments(args);
                if (!(returnObject instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)returnObject).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return returnObject;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle methodHandle, Object... args) {
            try {
                // The bootstrap must take a Lookup first and at least two parameters. The identity
                // handle for args[2] casts the result to that class.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(methodHandle.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned as it is. Otherwise the later checks override
            // earlier ones, so the most specific matching error type is used.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // Attaches the underlying cause, or the exception itself if it has no cause.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Behaves like sneakyThrow: the throwable escapes unchecked and nothing is returned.
            throw (T)(throwable);
        }
    }

    private Object apply(Object object, Object object1) {
        // The second argument is passed wrapped in a one-element array.
        return this.applyCall.invokeGeneric(object, new Object[]{object1});
    }

    public Set toSet(Object object) {
        // Passes no extra arguments and casts the binding's result to Set.
        return (Set)this.setCall.invokeGeneric(object, new Object[0]);
    }
}
