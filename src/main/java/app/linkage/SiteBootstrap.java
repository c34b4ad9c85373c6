/*
 * Resolves fields and methods at run time from long keys and supplies strings through lazily built
 * call sites. createCallSite makes a MutableCallSite whose first call reaches invokeBootstrap;
 * that method turns the trailing long key into a Field or Method, installs a direct handle on the
 * site and runs it. decodeEntry XOR-decodes String slots of resolvedCache into nameTable, and
 * resolveClass, resolveField and resolveMethod then replace each slot with the Class, Field or
 * Method they find, so later lookups reuse it. CallLinkage caches one handle or call site per
 * cell, and registerFactories uses the stringSite methods to fill in the event factories it
 * registers.
 */
package app.linkage;

import app.EntityFactory;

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
 * All state is static: two five-slot tables shared by every lookup, and the CallLinkage cells
 * shared by the handle and string-site helpers.
 */
public class SiteBootstrap extends BaseLinker {

    /**
     * Each slot starts as an encoded String and is overwritten with the resolved Class, Field or
     * Method on first lookup; the key's top bits index it, so any key whose index is 5 or more
     * fails with ArrayIndexOutOfBoundsException.
     */
    private static final Object[] resolvedCache = new Object[5];

    /**
     * Decoded text for each slot of resolvedCache. A non-null entry marks the slot as already
     * decoded, so decodeEntry skips it.
     */
    private static final String[] nameTable = new String[5];

    static {
        // The tables must be filled before any key is resolved, because decodeEntry and the
        // resolve methods read them with no null checks of their own.
        initTables();
    }

    // --------------- Method Lookup ---------------

    private static Method findDeclaredMethod(Class clazz, String name, Class returnType, int paramCount, Class[] paramTypes) {
        // Only methods declared directly on clazz are checked, including private ones; inherited
        // members are found by the callers walking superclasses and interfaces.
        for (Method m : clazz.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                // Return and parameter types are compared by identity, so a subtype or boxed type
                // never matches. paramTypes must hold at least paramCount entries.
                if (m.getReturnType() == returnType) {
                    Class[] pt = m.getParameterTypes();
                    if (pt.length == paramCount) {
                        boolean match = true;
                        for (int i = 0; i < paramCount; i++) {
                            if (pt[i] != paramTypes[i]) {
                                match = false;
                                break;
                            }
                        }
                        if (match) return m;
                    }
                }
            }
        }
        // Null tells the caller to keep searching the next class or interface.
        return null;
    }

    // --------------- Field Lookup ---------------

    private static Field findDeclaredField(Class clazz, String name, Class type) {
        for (Field f : clazz.getDeclaredFields()) {
            if (f.getName().equals(name)) {
                // The field type must match exactly; a same-named field of another type is
                // skipped, not reported.
                if (f.getType() == type) return f;
            }
        }
        return null;
    }

    public SiteBootstrap() {
        super(Constants.LINKER_TYPE);
    }

    // --------------- Bootstrap ---------------

    /**
     * Resolves the member on the first call, relinks the call site to it and invokes it.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite site, String siteName, MethodType type, Object[] extra) {
        try {
            // the last argument is the encoded member key
            long v = (Long) extra[extra.length - 1];
            MethodHandle target = resolveHandle(caller, site, siteName, type, v);
            // explicitCastArguments adapts the exact member type to the site's declared type
            // (boxing, unboxing or reference casts), which setTarget requires to match exactly.
            site.setTarget(MethodHandles.explicitCastArguments(target, type));
            // The resolved handle already ignores the trailing key, so spreading all of extra, key
            // included, matches its arity. This runs only on the first call, because setTarget has
            // just routed later calls straight to the handle.
            return target.asSpreader(Object[].class, extra.length).invoke(extra);
        } catch (Throwable t) {
            // sneakyThrow rethrows checked throwables unchanged without wrapping them, so the
            // caller sees the member's own exception.
            throw sneakyThrow(t);
        }
    }

    /**
     * Creates a mutable call site whose initial target resolves the member lazily.
     */
    private static CallSite createCallSite(MethodHandles.Lookup caller, String dispatchName, MethodType type) {
        // The site's type is fixed here; every later setTarget must supply a handle of exactly
        // this type.
        MutableCallSite site = new MutableCallSite(type);
        try {
            // The collector gathers all of the site's arguments into one Object[], and the four
            // inserted values fill the leading parameters of invokerType, giving a handle of the
            // site's arity that forwards to the invoker with the call-site context bound in.
            MethodHandle boundInvoke = MethodHandles.insertArguments(
                    invokerHandle().asCollector(Object[].class, type.parameterCount()),
                    0, caller, site, dispatchName, type
            );
            site.setTarget(MethodHandles.explicitCastArguments(boundInvoke, type));
        } catch (Exception e) {
            // Any failure to build the initial target is reported with the site name and type for
            // diagnosis.
            throw new RuntimeException(" : " + dispatchName + " : " + type.toString(), e);
        }
        return site;
    }

    /**
     * Builds a handle for the member encoded by v; the first character of the site name selects
     * the kind of access. The trailing long argument of the site is dropped.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite site,
            String dispatchName, MethodType type, long v) {

        Class clazz;
        String memberName;
        MethodHandle mh;
        Field field = null;
        Method method = null;
        // The first character of the site name selects the access kind; the other characters are
        // not read here.
        char opcode = dispatchName.charAt(0);

        try {
            // These four characters are field accesses and resolve the key as a Field; every other
            // character resolves it as a Method.
            if (opcode == 0xf5 || opcode == 0xcf || opcode == 0xe9 || opcode == 0xec) {
                field = resolveField(v);
                clazz = field.getDeclaringClass();
                memberName = field.getName();
                Class fieldClazz = field.getType();

                if (opcode == 0xf5) {      // getfield
                    mh = caller.findGetter(clazz, memberName, fieldClazz);
                } else if (opcode == 0xcf)  { // putfield
                    mh = caller.findSetter(clazz, memberName, fieldClazz);
                } else if (opcode == 0xe9)  { // getstatic
                    mh = caller.findStaticGetter(clazz, memberName, fieldClazz);
                } else { // putstatic
                    mh = caller.findStaticSetter(clazz, memberName, fieldClazz);
                }
            } else {
                method = resolveMethod(v);
                clazz = method.getDeclaringClass();
                memberName = method.getName();
                MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

                if (opcode == 0xf8) {
                    mh = caller.findVirtual(clazz, memberName, mt);
                } else if (opcode == 0xca) {
                    mh = caller.findStatic(clazz, memberName, mt);
                } else {
                    // Any character other than the two above falls to findSpecial with clazz as
                    // the special caller, which binds the exact declared implementation with no
                    // virtual dispatch.
                    mh = caller.findSpecial(clazz, memberName, mt, clazz);
                }
            }

            // Adding an ignored long as the last parameter lets the handle accept the site's
            // trailing key argument. For example, a site of type (Object, long)Object linked to an
            // instance getter gets a handle taking (Object, long).
            return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names the exception class, the member if one was resolved (" null "
            // otherwise), and the exception text; the original exception is not attached as a
            // cause.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ").append(
                    field != null ? field.toString() : method != null ? method.toString() : " null "
            ).append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    @Override
    public void registerFactories() {
        // AppController2.instance and its store must be set up before this runs, or this line
        // throws NullPointerException.
        CallSiteHolder callSite = AppController2.instance.getStore().entityUpdate.renderBlocks;
        EntityFactory renderBlocks = new EntityFactory(callSite, RenderBlocksEvent.class);
        // Tag texts come from ten string sites, each with its own id from 3736 to 3745 and the
        // same key; each stringSiteN uses its own CallLinkage cell.
        renderBlocks.setTag(this.stringSite0(3736, 284888758941535L));
        // Only the first two factories also get a placeholder; the other six set a tag only.
        renderBlocks.setPlaceholder(this.stringSite1(3737, 284888758941535L));
        // Each factory is registered only after its tag (and placeholder) are set, so register
        // sees a fully configured factory.
        register(renderBlocks);

        CallSiteHolder callSite1 = AppController2.instance.getStore().entityUpdate.itemRenderCheck;
        EntityFactory itemRenderCheck = new EntityFactory(callSite1, ItemRenderCheckEvent.class);
        itemRenderCheck.setTag(this.stringSite2(3738, 284888758941535L));
        itemRenderCheck.setPlaceholder(this.stringSite3(3739, 284888758941535L));
        register(itemRenderCheck);

        CallSiteHolder callSite2 = AppController2.instance.getStore().entityUpdate.livingUpdate;
        EntityFactory livingUpdate = new EntityFactory(callSite2, LivingUpdateEvent.class);
        livingUpdate.setTag(this.stringSite4(3740, 284888758941535L));
        register(livingUpdate);

        CallSiteHolder callSite3 = AppController2.instance.getStore().entityUpdate.item;
        EntityFactory itemRender = new EntityFactory(callSite3, ItemRenderEvent.class);
        itemRender.setTag(this.stringSite5(3741, 284888758941535L));
        register(itemRender);

        CallSiteHolder callSite4 = AppController2.instance.getStore().entityUpdate.entityOutline;
        EntityFactory outlineFactory = new EntityFactory(callSite4, EntityOutlineRenderEvent.class);
        outlineFactory.setTag(this.stringSite6(3742, 284888758941535L));
        register(outlineFactory);

        CallSiteHolder callSite5 = AppController2.instance.getStore().entityUpdate.player;
        EntityFactory playerRenderFactory = new EntityFactory(callSite5, PlayerRenderEvent.class);
        playerRenderFactory.setTag(this.stringSite7(3743, 284888758941535L));
        register(playerRenderFactory);

        CallSiteHolder callSite6 = AppController2.instance.getStore().entityUpdate.fog;
        EntityFactory fogFactory = new EntityFactory(callSite6, FogRenderEvent.class);
        fogFactory.setTag(this.stringSite8(3744, 284888758941535L));
        register(fogFactory);

        CallSiteHolder callSite7 = AppController2.instance.getStore().entityUpdate.passes;
        EntityFactory passes = new EntityFactory(callSite7, EntityRenderPassEvent.class);
        passes.setTag(this.stringSite9(3745, 284888758941535L));
        register(passes);
    }

    // --------------- Encoded Lookup Tables ---------------

    /**
     * Decodes the table entry selected by v with a key derived from v and caches it in nameTable.
     */
    private static int decodeEntry(long v) {
        // The key's top 18 bits give the slot index.
        int idx = (int) (v >>> 46);
        // A slot that is already decoded is returned at once, which also covers slot 1, preset by
        // initTables.
        if (nameTable[idx] != null) {
            return idx;
        }
        Object cached = resolvedCache[idx];
        // A slot that already holds a Class, Field or Method needs no decoding; the resolve
        // methods read it straight from resolvedCache.
        if (!(cached instanceof String)) {
            return idx;
        }
        int paramsSize;
        // Bits 42 to 47 of the key pick a shift from this table; the selector 63 falls to the
        // default.
        switch ((int) (v >>> 42 & 63)) {
            case 0: paramsSize = 59; break;
            case 1: paramsSize = 19; break;
            case 2: paramsSize = 9; break;
            case 3: paramsSize = 21; break;
            case 4: paramsSize = 48; break;
            case 5: paramsSize = 14; break;
            case 6: paramsSize = 41; break;
            case 7: paramsSize = 43; break;
            case 8: paramsSize = 60; break;
            case 9: paramsSize = 25; break;
            case 10: paramsSize = 13; break;
            case 11: paramsSize = 38; break;
            case 12: paramsSize = 49; break;
            case 13: paramsSize = 51; break;
            case 14: paramsSize = 22; break;
            case 15: paramsSize = 17; break;
            case 16: paramsSize = 50; break;
            case 17: paramsSize = 1; break;
            case 18: paramsSize = 2; break;
            case 19: paramsSize = 55; break;
            case 20: paramsSize = 52; break;
            case 21: paramsSize = 47; break;
            case 22: paramsSize = 62; break;
            case 23: paramsSize = 36; break;
            case 24: paramsSize = 56; break;
            case 25: paramsSize = 35; break;
            case 26: paramsSize = 37; break;
            case 27: paramsSize = 6; break;
            case 28: paramsSize = 57; break;
            case 29: paramsSize = 26; break;
            case 30: paramsSize = 32; break;
            case 31: paramsSize = 54; break;
            case 32: paramsSize = 8; break;
            case 33: paramsSize = 53; break;
            case 34: paramsSize = 20; break;
            case 35: paramsSize = 18; break;
            case 36: paramsSize = 58; break;
            case 37: paramsSize = 27; break;
            case 38: paramsSize = 4; break;
            case 39: paramsSize = 45; break;
            case 40: paramsSize = 40; break;
            case 41: paramsSize = 44; break;
            case 42: paramsSize = 28; break;
            case 43: paramsSize = 16; break;
            case 44: paramsSize = 3; break;
            case 45: paramsSize = 34; break;
            case 46: paramsSize = 23; break;
            case 47: paramsSize = 63; break;
            case 48: paramsSize = 33; break;
            case 49: paramsSize = 12; break;
            case 50: paramsSize = 30; break;
            case 51: paramsSize = 0; break;
            case 52: paramsSize = 46; break;
            case 53: paramsSize = 24; break;
            case 54: paramsSize = 61; break;
            case 55: paramsSize = 29; break;
            case 56: paramsSize = 10; break;
            case 57: paramsSize = 11; break;
            case 58: paramsSize = 39; break;
            case 59: paramsSize = 42; break;
            case 60: paramsSize = 31; break;
            case 61: paramsSize = 7; break;
            case 62: paramsSize = 5; break;
            default: paramsSize = 15;
        }
        int sz = paramsSize;
        // Six 7-bit groups are taken from the low 42 bits, highest group first (shift 35 for i = 0
        // down to 0 for i = 5), and each has the shift subtracted modulo 128. For example, a group
        // of 10 with a shift of 59 gives 10 - 59 = -49, then -49 + 128 = 79.
        int[] ks = new int[6];
        for (int i = 0; i < 6; i++) {
            int k = (int) (v >>> (5 - i) * 7 & 127L) - sz;
            if (k < 0) {
                k += 128;
            }
            ks[i] = k;
        }
        char[] chars = ((String) cached).toCharArray();
        // The six values are applied cyclically, so character 7 uses the same value as character
        // 1.
        for (int i = 0; i < chars.length; i++) {
            int k = ks[i % ks.length];
            // A zero value stops decoding, leaving the rest of the characters as stored.
            if (k == 0) {
                break;
            }
            chars[i] ^= k;
        }
        // The decoded text is cached while resolvedCache keeps its String, and that String is what
        // tells the resolve methods the slot has not yet been looked up.
        nameTable[idx] = new String(chars);
        return idx;
    }

    private static Field resolveField(long v) {
        // Decoding happens first, so nameTable[idx] is filled whenever the slot still holds a
        // String.
        int idx = decodeEntry(v);
        Object cached = resolvedCache[idx];
        if (cached instanceof String) {
            String parts = nameTable[idx];
            int start = 0;
            // The decoded text is three parts split by character code 8: a base-36 class key, the
            // field name, and a base-36 field-type key. A missing separator makes indexOf return
            // -1 and substring throw.
            int end = parts.indexOf(8);
            String part = parts.substring(start, end);
            long classKey = Long.parseLong(part, 36);
            Class cls = resolveClass(classKey);
            start = end + 1;
            end = parts.indexOf(8, start);
            String fieldName = parts.substring(start, end);
            start = end + 1;
            part = parts.substring(start);
            long typeKey = Long.parseLong(part, 36);
            Class fieldClass = resolveClass(typeKey);
            // Lookup order: fields declared on the class, then all interfaces reachable from it,
            // then the superclass, repeating upward until java.lang.Object.
            Class temp = cls;
            for (;;) {
                Field field = findDeclaredField(temp, fieldName, fieldClass);
                if (field != null) {
                    resolvedCache[idx] = field;
                    return field;
                }
                Class[] interfaces = temp.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field inherited = findInterfaceField(interfaces[i], fieldName, fieldClass);
                        if (inherited != null) {
                            resolvedCache[idx] = inherited;
                            return inherited;
                        }
                    }
                }
                // The check comes after Object's own fields and interfaces are searched, so a
                // field on Object is still found.
                if (temp.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(fieldClass.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(sb.toString());
                }
                temp = temp.getSuperclass();
                // A class with no superclass, such as an interface, continues from the class
                // resolved from a fixed key instead of ending the walk.
                if (temp == null) {
                    temp = resolveClass(266394372258378L);
                }
            }
        }
        // The slot was resolved earlier and is returned without another search; a slot holding
        // something other than a Field fails this cast.
        return (Field) cached;
    }

    private static Method resolveMethod(long v) {
        int idx = decodeEntry(v);
        Object cached = resolvedCache[idx];
        if (cached instanceof String) {
            String parts = nameTable[idx];
            // The text is a base-36 class key, the method name, then base-36 type keys, with each
            // type key followed by a character code 8; the last type is the return type.
            int start = 0;
            int end = parts.indexOf(8);
            String part = parts.substring(start, end);
            long classKey = Long.parseLong(part, 36);
            Class cls = resolveClass(classKey);
            start = end + 1;
            end = parts.indexOf(8, start);
            String methodName = parts.substring(start, end);
            // This counts the separators after the one that ends the name, which equals the number
            // of type keys. For "C\bm\bA\bB\bR\b" the loop finds three, giving two parameters (A,
            // B) and return type R.
            int totalCount = -1;
            int end_ = end;
            do {
                totalCount++;
                end_++;
            } while ((end_ = parts.indexOf(8, end_)) > -1);
            int paramCount = totalCount - 1;
            Class[] paramTypes = new Class[paramCount];
            Class returnType = null;
            start = end + 1;
            // Each key resolves to a class; the first paramCount fill paramTypes, and the value
            // left in returnType after the loop is the last one.
            for (int i = 0; i < totalCount; i++) {
                end = parts.indexOf(8, start);
                part = parts.substring(start, end);
                long typeKey = Long.parseLong(part, 36);
                returnType = resolveClass(typeKey);
                if (i < paramCount) {
                    paramTypes[i] = returnType;
                }
                start = end + 1;
            }
            // The first pass walks the superclass chain using declared methods only, so a class
            // method wins over any interface method with the same signature.
            Class temp = cls;
            for (;;) {
                Method method = findDeclaredMethod(temp, methodName, returnType, paramCount, paramTypes);
                if (method != null) {
                    resolvedCache[idx] = method;
                    return method;
                }
                if (temp.getName().equals("java.lang.Object")) {
                    break;
                }
                temp = temp.getSuperclass();
                // With no superclass, the walk ends and the search moves on to the interface pass.
                if (temp == null) {
                    resolveClass(266394372258378L);
                    break;
                }
            }
            // The second pass searches all interfaces reachable from each class in the chain,
            // depth first, and the first match is cached.
            temp = cls;
            for (;;) {
                Class[] interfaces = temp.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method inherited = findInterfaceMethod(interfaces[i], methodName, returnType, paramCount, paramTypes);
                        if (inherited != null) {
                            resolvedCache[idx] = inherited;
                            return inherited;
                        }
                    }
                }
                if (temp.getName().equals("java.lang.Object")) {
                    break;
                }
                temp = temp.getSuperclass();
                if (temp == null) {
                    // Here a missing superclass continues from the fixed-key class rather than
                    // ending, as in resolveField.
                    temp = resolveClass(266394372258378L);
                }
            }
            // Neither pass matched, so the error lists the class, return type, name and parameter
            // types for diagnosis.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(returnType.getName()).append(' ');
            sb.append(methodName).append('(');
            for (int i = 0; i < paramCount; ) {
                sb.append(paramTypes[i].getName());
                if (++i < paramCount) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        // An already-resolved slot is returned directly; a slot holding a non-Method fails this
        // cast.
        return (Method) cached;
    }

    private static Field findInterfaceField(Class clazz, String name, Class type) {
        // A field declared on this interface takes priority over those of its superinterfaces,
        // which are searched depth first in getInterfaces order.
        Field field = findDeclaredField(clazz, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field f = findInterfaceField(interfaces[i], name, type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static Method findInterfaceMethod(Class clazz, String name, Class returnType, int paramCount, Class[] paramTypes) {
        // Like findInterfaceField: the interface's own declared methods first, then its
        // superinterfaces depth first, returning the first exact match.
        Method method = findDeclaredMethod(clazz, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method m = findInterfaceMethod(interfaces[i], name, returnType, paramCount, paramTypes);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    private static void initTables() {
        // Slot 1 is preset as an already-resolved Class with its name filled in, so decodeEntry
        // and resolveClass return it without decoding; every other slot holds a String, which
        // marks it as still to be decoded.
        Object[] rc = resolvedCache;
        rc[0] = "";
        rc[1] = Integer.TYPE;
        nameTable[1] = "java/lang/Integer";
        rc[2] = "";
        rc[3] = "";
        rc[4] = "";
    }

    private static Class resolveClass(long v) {
        Class cls = null;
        int idx = decodeEntry(v);
        Object cached = resolvedCache[idx];
        try {
            if (cached instanceof String) {
                // Class.forName runs with nameTable's decoded text, and the Class then replaces
                // the String so later calls skip loading.
                cls = Class.forName(nameTable[idx]);
                resolvedCache[idx] = cls;
                return cls;
            }
        } catch (Exception e) {
            // Only the exception text is kept; the original exception is not chained as a cause.
            throw new RuntimeException(e.toString());
        }
        // A non-String slot is assumed to hold a Class; a Field or Method there fails this cast.
        return (Class) cached;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The unchecked cast lets any throwable, checked or not, be rethrown without a throws
        // clause; the RuntimeException return type exists only so callers can write throw, and
        // nothing is ever returned.
        throw (T) t;
    }

    private static final class CallLinkage {
        /**
         * Cell 0 holds the invoker handle, cell 2 the bootstrap handle, cell 1 and cells 3 to 11
         * the call sites for stringSite0 to stringSite9.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(12);

        /**
         * Only one of value and error is set; a stored error makes the cell fail for good.
         */
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The bootstrap result must be a CallSite whose target type equals args[2], the requested
         * MethodType; otherwise the mismatch surfaces as a BootstrapMethodError.
         */
        static Object site(MethodHandle make, Object... args) {
            try {
                Object result = make.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle make, Object... args) {
            try {
                // The method handle must take a Lookup first and at least one more parameter;
                // otherwise it is rejected before it is invoked.
                if (make.type().parameterCount() < 2 || make.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                // Passing the result through identity of the class in args[2] casts it to that
                // type, so a wrong result type fails here.
                return MethodHandles.identity((Class<?>)args[2]).invoke(make.invokeWithArguments(args));
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static CallLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only the first entry for a cell; a thread that loses the race
            // gets the winner's entry back, so every caller sees the same value or error.
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A failure stored once is rethrown on every later access instead of retrying the
            // lookup.
            if (error != null) throw error;
            return value;
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // An underlying LinkageError is reused as is; otherwise the exception type picks the
            // error class, with IncompatibleClassChangeError as the default for other reflective
            // failures.
            if (cause.getCause() instanceof LinkageError) return (LinkageError)cause.getCause();
            LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) result = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) result = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) result = new NoSuchFieldError(cause.getMessage());
            // The cause is the original exception's own cause when present, otherwise the
            // exception itself.
            result.initCause(cause.getCause() == null ? cause : cause.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            // Same unchecked rethrow as sneakyThrow, used by the string sites to rethrow whatever
            // their target throws.
            throw (T)cause;
        }
    }

    private static MethodHandle invokerHandle() {
        // The handle is looked up once and cached in cell 0; a failed lookup is cached as a
        // LinkageError and rethrown by get on each call.
        CallLinkage link = CallLinkage.cells.get(0);
        if (link == null) {
            try {
                // The requested static method has invokerType's shape, the same parameter list and
                // Object return as invokeBootstrap.
                link = CallLinkage.keep(0, MethodHandles.lookup().findStatic(SiteBootstrap.class, "", invokerType()), null);
            } catch (ReflectiveOperationException thrown) {
                link = CallLinkage.keep(0, null, CallLinkage.failure(thrown));
            } catch (LinkageError thrown) {
                link = CallLinkage.keep(0, null, thrown);
            }
        }
        return (MethodHandle)link.get();
    }

    private static MethodType invokerType() {
        // Lookup, site, name and type are bound by createCallSite, and the Object[] carries the
        // site's own arguments.
        Class<?>[] params = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, params);
    }

    private static MethodHandle bootstrapHandle() {
        // Cached in cell 2 like the invoker handle, with the same one-time lookup and cached
        // failure.
        CallLinkage link = CallLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallLinkage.keep(2, MethodHandles.lookup().findStatic(SiteBootstrap.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException thrown) {
                link = CallLinkage.keep(2, null, CallLinkage.failure(thrown));
            } catch (LinkageError thrown) {
                link = CallLinkage.keep(2, null, thrown);
            }
        }
        return (MethodHandle)link.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        // This is the standard bootstrap signature of Lookup, name and type returning a CallSite,
        // which CallLinkage.site checks against.
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType siteType() {
        // Every string site takes an int id and a long key and returns a String; invokeExact below
        // relies on this exact type.
        Class<?>[] params = {int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    private static String stringSite0(int id, long key) {
        // The call site is built once per cell; later calls reuse it, and a stored failure is
        // rethrown on every call.
        CallLinkage link = CallLinkage.cells.get(1);
        if (link == null) {
            try {
                // CallLinkage.site checks that the returned site's target has exactly siteType,
                // which makes the invokeExact below valid.
                link = CallLinkage.keep(1, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError thrown) {
                link = CallLinkage.keep(1, null, thrown);
            }
        }
        try {
            // invokeExact requires the static types here, (int, long) with a String result, to
            // match the target exactly, which is why the result is cast to String right at the
            // call.
            return (String)((CallSite)link.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            // Anything the target throws, checked or not, reaches the caller unchanged.
            throw CallLinkage.pass(thrown);
        }
    }

    private static String stringSite1(int id, long key) {
        // Same as stringSite0 but cached in cell 3.
        CallLinkage link = CallLinkage.cells.get(3);
        if (link == null) {
            try {
                link = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError thrown) {
                link = CallLinkage.keep(3, null, thrown);
            }
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String stringSite2(int id, long key) {
        // Cached in cell 4; otherwise identical to stringSite0.
        CallLinkage link = CallLinkage.cells.get(4);
        if (link == null) {
            try {
                link = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError thrown) {
                link = CallLinkage.keep(4, null, thrown);
            }
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String stringSite3(int id, long key) {
        // Cached in cell 5; otherwise identical to stringSite0.
        CallLinkage link = CallLinkage.cells.get(5);
        if (link == null) {
            try {
                link = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError thrown) {
                link = CallLinkage.keep(5, null, thrown);
            }
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String stringSite4(int id, long key) {
        // Cached in cell 6; otherwise identical to stringSite0.
        CallLinkage link = CallLinkage.cells.get(6);
        if (link == null) {
            try {
                link = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError thrown) {
                link = CallLinkage.keep(6, null, thrown);
            }
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String stringSite5(int id, long key) {
        // Cached in cell 7; otherwise identical to stringSite0.
        CallLinkage link = CallLinkage.cells.get(7);
        if (link == null) {
            try {
                link = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError thrown) {
                link = CallLinkage.keep(7, null, thrown);
            }
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String stringSite6(int id, long key) {
        // Cached in cell 8; otherwise identical to stringSite0.
        CallLinkage link = CallLinkage.cells.get(8);
        if (link == null) {
            try {
                link = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError thrown) {
                link = CallLinkage.keep(8, null, thrown);
            }
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String stringSite7(int id, long key) {
        // Cached in cell 9; otherwise identical to stringSite0.
        CallLinkage link = CallLinkage.cells.get(9);
        if (link == null) {
            try {
                link = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError thrown) {
                link = CallLinkage.keep(9, null, thrown);
            }
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String stringSite8(int id, long key) {
        // Cached in cell 10; otherwise identical to stringSite0.
        CallLinkage link = CallLinkage.cells.get(10);
        if (link == null) {
            try {
                link = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError thrown) {
                link = CallLinkage.keep(10, null, thrown);
            }
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String stringSite9(int id, long key) {
        // Cached in cell 11, the last cell of the twelve.
        CallLinkage link = CallLinkage.cells.get(11);
        if (link == null) {
            try {
                link = CallLinkage.keep(11, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError thrown) {
                link = CallLinkage.keep(11, null, thrown);
            }
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }
}
