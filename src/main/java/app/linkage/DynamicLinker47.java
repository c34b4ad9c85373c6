/*
 * Resolves classes, methods and fields at run time from packed long ids and links them into method
 * handles behind mutable call sites, next to a few fixed screen values. An id selects a slot in
 * the shared resolved and names tables. decodeName turns that slot's string into a spec once. The
 * resolve methods parse the spec, find the member by reflection and overwrite the slot with the
 * Class, Method or Field, so later calls return it directly. bootstrap141 creates a call site
 * whose first call runs linkCall, which builds the real handle through createHandle and rebinds
 * the site, while CallLinkage keeps the first bootstrap result or failure in three atomic slots.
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

public class DynamicLinker47 extends BaseScreen {

    /**
     * Passes the class token to the base screen, then installs a renderer bound to this instance
     * with an empty argument array.
     */
    public DynamicLinker47() {
        super(CallSiteLinker.class);
        
        setRenderer(new CompassRenderer(this), new Object[0]);
    }

    /**
     * Shared cache indexed by the hash from decodeName: each slot starts as a string or a Class,
     * and a string slot is replaced by the resolved Class, Method or Field on the first successful
     * lookup.
     */
    private static final Object[] resolved = new Object[5];
    /**
     * Decoded text per slot, written by decodeName; a non-null entry makes decodeName return at
     * once.
     */
    private static final String[] names = new String[5];

    // Decodes the encoded entry selected by the id into names[] (once) and returns its index.
    private static int decodeName(long id) {
        // The top 18 bits of the id pick the slot, so they must give a value from 0 to 4 or the
        // array access throws.
        int hash = (int) (id >>> 46);
        if (names[hash] != null)
            return hash;
        Object data = resolved[hash];
        // A slot that already holds a resolved object rather than a string is returned untouched,
        // so the XOR below runs at most once per slot.
        if (!(data instanceof String))
            return hash;
        // Bits 42 to 47 choose one of 64 seeds; these overlap the two lowest bits of the slot
        // index. Modes 0 to 62 each have a case and 63 falls to default, so seed is always
        // assigned.
        int mode = (int) ((id >>> 42) & 0x3FL);
        int seed;
        switch (mode) {
            case 0:
                seed = 29;
                break;
            case 1:
                seed = 12;
                break;
            case 2:
                seed = 9;
                break;
            case 3:
                seed = 15;
                break;
            case 4:
                seed = 30;
                break;
            case 5:
                seed = 43;
                break;
            case 6:
                seed = 47;
                break;
            case 7:
                seed = 22;
                break;
            case 8:
                seed = 50;
                break;
            case 9:
                seed = 0;
                break;
            case 10:
                seed = 32;
                break;
            case 11:
                seed = 18;
                break;
            case 12:
                seed = 19;
                break;
            case 13:
                seed = 27;
                break;
            case 14:
                seed = 61;
                break;
            case 15:
                seed = 13;
                break;
            case 16:
                seed = 46;
                break;
            case 17:
                seed = 48;
                break;
            case 18:
                seed = 49;
                break;
            case 19:
                seed = 59;
                break;
            case 20:
                seed = 28;
                break;
            case 21:
                seed = 3;
                break;
            case 22:
                seed = 10;
                break;
            case 23:
                seed = 55;
                break;
            case 24:
                seed = 11;
                break;
            case 25:
                seed = 51;
                break;
            case 26:
                seed = 26;
                break;
            case 27:
                seed = 1;
                break;
            case 28:
                seed = 33;
                break;
            case 29:
                seed = 4;
                break;
            case 30:
                seed = 35;
                break;
            case 31:
                seed = 31;
                break;
            case 32:
                seed = 44;
                break;
            case 33:
                seed = 24;
                break;
            case 34:
                seed = 42;
                break;
            case 35:
                seed = 6;
                break;
            case 36:
                seed = 17;
                break;
            case 37:
                seed = 8;
                break;
            case 38:
                seed = 14;
                break;
            case 39:
                seed = 21;
                break;
            case 40:
                seed = 58;
                break;
            case 41:
                seed = 36;
                break;
            case 42:
                seed = 63;
                break;
            case 43:
                seed = 56;
                break;
            case 44:
                seed = 7;
                break;
            case 45:
                seed = 62;
                break;
            case 46:
                seed = 5;
                break;
            case 47:
                seed = 23;
                break;
            case 48:
                seed = 53;
                break;
            case 49:
                seed = 2;
                break;
            case 50:
                seed = 37;
                break;
            case 51:
                seed = 40;
                break;
            case 52:
                seed = 52;
                break;
            case 53:
                seed = 34;
                break;
            case 54:
                seed = 20;
                break;
            case 55:
                seed = 45;
                break;
            case 56:
                seed = 25;
                break;
            case 57:
                seed = 54;
                break;
            case 58:
                seed = 60;
                break;
            case 59:
                seed = 38;
                break;
            case 60:
                seed = 39;
                break;
            case 61:
                seed = 16;
                break;
            case 62:
                seed = 57;
                break;
            default:
                seed = 41;
                break;
        }
        int keySalt = seed;
        int[] key = new int[6];
        int i, j;
        // Builds six key values from the low 42 bits, seven bits each, highest group first, each
        // lowered by the seed modulo 128. Example: a group of 5 with seed 29 gives 5 - 29 = -24,
        // plus 128 = 104.
        for (i = 0; i < 6; i++) {
            j = (int) ((id >>> (7 * (5 - i))) & 0x7FL);
            j -= keySalt;
            if (j < 0)
                j += 128;
            key[i] = j;
        }
        char[] chars = ((String) data).toCharArray();
        // The key repeats every six chars, so char 7 uses key[1]; a zero key entry stops the loop
        // and leaves that char and every later one unchanged.
        for (i = 0; i < chars.length; i++) {
            int k = key[i % key.length];
            if (k == 0)
                break;
            chars[i] = (char) (chars[i] ^ k);
        }
        // Only names gets the decoded text; resolved[hash] keeps the string, which is how the
        // resolve methods tell that the slot is still unresolved.
        names[hash] = new String(chars);
        return hash;
    }

    static {
        // Must come after the array initializers above, since static initializers run in textual
        // order and the tables would otherwise still be null.
        initTables21();
    }
    
    private static void initTables21() {
        resolved[0] = "";
        // Slot 1 starts as a Class, so resolveClass261 returns it without Class.forName, and its
        // preset name makes decodeName skip it; the other slots start as strings awaiting
        // decoding.
        resolved[1] = int.class;
        names[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    /**
     * Loads the class named by the decoded slot on first use and caches the Class there; a load
     * failure becomes a RuntimeException carrying only the original's toString, not the exception
     * itself.
     */
    private static Class resolveClass261(long id) {
        Object data = null;
        int hash = decodeName(id);
        Object name = resolved[hash];
        Class clz;
        try {
             if ((name instanceof String)) {
                clz = Class.forName(names[hash]);
                resolved[hash] = clz;
                return clz;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) name;
    }

    /**
     * Parses a decoded method spec: owner id, separator char 8, method name, separator, then each
     * type id followed by a separator, the last type being the return type; every id is a base-36
     * long fed back into resolveClass261.
     */
    private static Method resolveMethod249(long id) {
        int hash = decodeName(id);
        Object data = resolved[hash];
        Class clz = null;
        if (!(data instanceof String))
            return (Method) data;
        String[] arr = names;
        String spec = (String) arr[hash];
        int index0 = spec.indexOf((byte) 8);
        String owner = spec.substring(0, index0);
        clz = resolveClass261(Long.parseLong(owner, 36));
        index0++;
        int index2 = spec.indexOf((byte) 8, index0);
        String name = spec.substring(index0, index2);
        int argc = -1;
        Class ret = null;
        int index1 = index2 + 1;
        // Counts the separators after the name, which equals the number of type ids. Example:
        // parameter ids A and B, then return id R, each followed by a separator, give argc 3, so
        // args has 2 slots and R is the return type.
        for ( ; ; ) {
            argc++;
            index1 = spec.indexOf((byte) 8, index1);
            if (index1 <= -1)
                break;
            index1++;
        }
        Class[] args = new Class[argc - 1];
        index1 = index2 + 1;
        // Each id is resolved, but only the first argc - 1 go into args; ret holds the last one
        // when the loop ends.
        for (int i = 0; i < argc; i++) {
            int index = spec.indexOf((byte) 8, index1);
            ret = resolveClass261(
                        Long.parseLong(spec.substring(index1, index), 36));
            if (i < argc - 1)
                args[i] = ret;
            index1 = index + 1;
        }
        Class search = clz;
        int len = argc - 1;
        Method m;
        // First pass: declared methods of the owner and of each superclass up to java.lang.Object.
        for (;;) {
            if ((m = findDeclaredMethod24(search, name, ret, len, args)) != null)
                break;
            String objectClassName = "java.lang.Object";
            if (search.getName().equals(objectClassName))
                break;
            search = search.getSuperclass();
            // A null superclass, as for an interface owner, ends this pass after resolving the
            // fixed class id.
            if (search == null) {
                resolveClass261(269423578443044L);
                break;
            }
        }
        if (m != null) {
            resolved[hash] = m;
            return m;
        }
        // Second pass: the interfaces of the owner and of each superclass, each searched
        // recursively through its superinterfaces; the first match is cached and returned.
        search = clz;
        for (;;) {
            Class[] interfaces2;
            if ((interfaces2 = search.getInterfaces()) != null) {
                for (int i = 0; i < interfaces2.length; i++) {
                    if ((m = findMethodInInterfaces(interfaces2[i], name, ret, len, args)) != null) {
                        resolved[hash] = m;
                        return m;
                    }
                }
            }
            String objectClassName = "java.lang.Object";
            if (search.getName().equals(objectClassName))
                break;
            search = search.getSuperclass();
            // Here the walk continues from the class the fixed id resolves to instead of stopping.
            if (search == null) {
                search = resolveClass261(269423578443044L);
            }
        }
        // Neither pass matched, so the message lists owner, return type, name and parameter types.
        StringBuffer msgBuf = new StringBuffer();
        msgBuf.append("NoSuchMethodException in ").append((String) clz.getName()).append(' ').append((String) ret.getName()).append(' ').append(name).append('(');
        for (int i = 0; i < len; i++) {
            msgBuf.append((String) args[i].getName());
            if (i + 1 < len)
                msgBuf.append(", ");
        } 
        msgBuf.append(')');
        throw new RuntimeException((String) msgBuf.toString());
    }

    /**
     * Field specs are owner id, separator char 8, field name, separator, type id, both ids in base
     * 36; the field must match the name and the exact type.
     */
    private static Field resolveField269(long id) {
        int hash = decodeName(id);
        Object data = resolved[hash];
        Class clz = null, fieldClz = null;
        if (!(data instanceof String))
            return (Field) data;
        String[] arr = names;
        String spec = (String) arr[hash];
        int index0 = spec.indexOf((byte) 8);
        String owner = spec.substring(0, index0);
        clz = resolveClass261(Long.parseLong(owner, 36));
        index0++;
        int index1 = spec.indexOf((byte) 8, index0);
        String name = spec.substring(index0, index1);
        index1++;
        String type = spec.substring(index1);
        fieldClz = resolveClass261(Long.parseLong(type, 36));
        Field f;
        Class search = clz;
        // At each level the class's own declared fields are tried before its interfaces (searched
        // recursively), then the walk moves to the superclass, so a field in a subclass wins over
        // one reachable through interfaces higher up.
        for (;;) {
            if ((f = findDeclaredField24(search, name, fieldClz)) != null)
                break;
            Class[] interfaces2 = search.getInterfaces();
            if (interfaces2 != null)
                for (int i = 0; i < interfaces2.length; i++) {
                    if ((f = findFieldInInterfaces(interfaces2[i], name, fieldClz)) != null) {
                        resolved[hash] = f;
                        return f;
                    }
                }
            String objectClassName = "java.lang.Object";
            if (search.getName().equals(objectClassName))
                break;
            search = search.getSuperclass();
            if (search == null) {
                search = resolveClass261(269423578443044L);
            }
        }
        if (f != null) {
            resolved[hash] = f;
            return f;
        }
        StringBuffer msgBuf = new StringBuffer();
        msgBuf.append("NoSuchFieldException in ").append((String) clz.getName()).append(' ').append((String) fieldClz.getName()).append(' ').append(name);
        throw new RuntimeException((String) msgBuf.toString());
    }

    @Override
    public String ag() {
        // The text comes from the call site cached in slot 1, invoked with this index and key.
        return lookupString(3012, 300488375549817L);
    }

    @Override
    public double d() {
        return 308;
    }

    @Override
    public double j() {
        return 30;
    }

    @Override
    public void aG() {
    }

    /**
     * Matches the name and the identical type Class; getDeclaredFields covers only this class, so
     * inherited fields are found by the callers' walks.
     */
    private static Field findDeclaredField24(Class clz, String name,
            Class fieldClz) {
        Field[] fields = clz.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name) && fields[i].getType() == fieldClz)
                return fields[i];
        }
        return null;
    }

    /**
     * Return type and every parameter type must be the identical Class, so a covariant or subtype
     * signature does not match; the label lets one mismatched parameter skip to the next
     * candidate.
     */
    private static Method findDeclaredMethod24(Class clz, String name, Class ret, int len, Class[] args) {
        Method[] methods = clz.getDeclaredMethods();
        outer:
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getReturnType() == ret) {
                Class[] margs = methods[i].getParameterTypes();
                if (margs.length == len) {
                    for (int j = 0; j < len; j++) {
                        if (margs[j] != args[j])
                            continue outer;
                    }
                    return methods[i];
                }
            }
        }
        return null;
    }

    /**
     * Depth-first over the interface graph: the interface itself, then each superinterface in
     * declaration order.
     */
    private static Field findFieldInInterfaces(Class clz, String name, Class fieldClz) {
        Field f;
        if ((f = findDeclaredField24(clz, name, fieldClz)) != null)
            return f;
        Class[] interfaces2 = clz.getInterfaces();
        if (interfaces2 != null)
            for (int i = 0; i < interfaces2.length; i++) {
                if ((f = findFieldInInterfaces(interfaces2[i], name, fieldClz)) != null)
                    return f;
            }
        return null;
    }

    /**
     * Same depth-first order as findFieldInInterfaces, applied to methods.
     */
    private static Method findMethodInInterfaces(Class clz, String name, Class ret, int len, Class[] args) {
        Method m;
        if ((m = findDeclaredMethod24(clz, name, ret, len, args)) != null)
            return m;
        Class[] interfaces2 = clz.getInterfaces();
        if (interfaces2 != null)
            for (int i = 0; i < interfaces2.length; i++) {
                if ((m = findMethodInInterfaces(interfaces2[i], name, ret, len, args)) != null)
                    return m;
            }
        return null;
    }

    private final static MethodHandle linkCallHandle() {
        // Slot 0 caches a handle to the static method of this class with the given name and
        // linkCallType's type; the first stored handle or failure wins, and a stored failure is
        // rethrown by get on every later call.
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, MethodHandles.lookup().findStatic(DynamicLinker47.class, (String) "", linkCallType()), (LinkageError)null);
            } catch (ReflectiveOperationException failure) {
                // Reflective failures become the matching LinkageError so they can be cached in
                // the same form as direct linkage errors.
                linked = CallLinkage.keep(0, null, CallLinkage.failure(failure));
            } catch (LinkageError failure) {
                linked = CallLinkage.keep(0, null, failure);
            }
        }
        return (MethodHandle)linked.get();
    }

    private final static String lookupString(int index, long key) {
        // Slot 1 caches a CallSite built by calling the bootstrap handle with a lookup, a name and
        // the (int, long) to String type; site checks that the target has exactly that type.
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1, CallLinkage.site(bootstrapSiteHandle(), new Object[] {
                        MethodHandles.lookup(),
                        "",
                        stringSiteType()
                }), (LinkageError)null);
            } catch (LinkageError failure) {
                linked = CallLinkage.keep(1, null, failure);
            }
        }
        try {
            // invokeExact needs the call's static types to be exactly (int, long) returning
            // String, which the parameters and the cast give; any Throwable from the target is
            // rethrown as is.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private final static MethodHandle bootstrapSiteHandle() {
        // Slot 2 caches the handle that creates call sites, typed by bootstrapSiteType, with the
        // same first-wins caching of handle or failure as slot 0.
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2, MethodHandles.lookup().findStatic(DynamicLinker47.class, (String) "", bootstrapSiteType()), (LinkageError)null);
            } catch (ReflectiveOperationException failure) {
                linked = CallLinkage.keep(2, null, CallLinkage.failure(failure));
            } catch (LinkageError failure) {
                linked = CallLinkage.keep(2, null, failure);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Throws any Throwable without declaring it, since the cast to T is erased; the
     * RuntimeException return type only lets callers write throw for flow analysis.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable error) throws T {
        throw (T)error;
    }

    /**
     * Runs on the first call through a site, with the long id as the last collected argument.
     * After setTarget, later calls go straight to the resolved member; this first call spreads
     * every collected argument, id included, into the new target, which ignores the trailing id.
     */
    private static Object linkCall(MethodHandles.Lookup lookup, MutableCallSite callSite, String key, MethodType type, Object[] track) {
        try {
            MethodHandle target = createHandle(lookup, callSite, key, type, ((Long) track[track.length - 1]).longValue());
            callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
            return target.asSpreader(Object[].class, track.length).invoke(track);
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    private static CallSite bootstrap141(MethodHandles.Lookup lookup, String key, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            // The caller collects the site's arguments into an Object[] and gets lookup, site, key
            // and type bound in front, so it fits linkCallType; explicitCastArguments adapts it to
            // the site's own type.
            MethodHandle caller = linkCallHandle().asCollector(Object[].class, type.parameterCount());
            callSite.setTarget(MethodHandles.explicitCastArguments(
                MethodHandles.insertArguments(caller, 0, new Object[] {lookup, callSite, key, type}), type
            ));
            return callSite;
        } catch (Exception error) {
            // A failure while building the site is reported with the key and the type.
            throw new RuntimeException((String)"" + " : " + key + " : " + type.toString(), error);
        }
    }

    private static MethodType linkCallType() {
        // Parameter order must match bootstrap141: four bound values first, then the collected
        // array.
        Class<?>[] recipeTypes = {
            MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class
        };
        return MethodType.methodType(Object.class, recipeTypes);
    }

    private static MethodType bootstrapSiteType() {
        // The usual bootstrap shape of lookup, name and type returning a CallSite.
        Class<?>[] siteRecipeTypes = {
            MethodHandles.Lookup.class, String.class, MethodType.class
        };
        return MethodType.methodType(CallSite.class, siteRecipeTypes);
    }

    private static MethodType stringSiteType() {
        // Must match the argument types lookupString passes to invokeExact.
        Class<?>[] stringSiteTypes = {
            int.class, long.class
        };
        return MethodType.methodType(String.class, stringSiteTypes);
    }

    // The first character of the key selects the handle kind: field getter/setter (static or not)
    // or a virtual, static or special method.
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String key, MethodType type, long track) {
        MethodHandle handle;
        // Chars 220, 224, 246 and 116 pick an instance getter, instance setter, static getter and
        // static setter; 112 a virtual method, 228 a static one, and any other char a special
        // call.
        char kind = key.charAt(0);
        Field field = null;
        Method method = null;
        try {
            if (kind == 220 || kind == 224 || kind == 246 || kind == 116) {
                field = resolveField269(track);
                Class fieldOwner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (kind == 220) {
                    handle = lookup.findGetter(fieldOwner, fieldName, fieldType);
                } else if (kind == 224) {
                    handle = lookup.findSetter(fieldOwner, fieldName, fieldType);
                } else if (kind == 246) {
                    handle = lookup.findStaticGetter(fieldOwner, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(fieldOwner, fieldName, fieldType);
                }
            } else {
                method = resolveMethod249(track);
                Class methodOwner = method.getDeclaringClass();
                String methodName = method.getName();
                // The handle type is rebuilt from the resolved Method, so the site type only has
                // to be convertible to it, not identical.
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 112) {
                    handle = lookup.findVirtual(methodOwner, methodName, methodType);
                } else if (kind == 228) {
                    handle = lookup.findStatic(methodOwner, methodName, methodType);
                } else {
                    // With the owner as special caller, findSpecial needs a lookup with private
                    // access to that owner; otherwise it throws and the failure is reported below.
                    handle = lookup.findSpecial(methodOwner, methodName, methodType, methodOwner);
                }
            }
            // Adds an ignored long as the last parameter so the handle accepts the trailing id
            // that every call through the site passes.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class<?>[] {
                long.class
            });
        } catch (Exception failure) {
            StringBuilder message = new StringBuilder();
            // The message names the failure type and the field or method found, or null if
            // resolution itself failed.
            message.append(failure.getClass().getName()).append((String)"" + " : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(failure.toString());
            throw new RuntimeException(message.toString());
        }
    }

    /**
     * One cached bootstrap result: either a value or the LinkageError to rethrow, never replaced
     * once stored in cells.
     */
    private static final class CallLinkage {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray(3);

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            // A LinkageError cause is returned as is; otherwise each later check overrides the
            // earlier ones, so IncompatibleClassChangeError remains only for other reflective
            // failures.
            if (failure.getCause() instanceof LinkageError)
                return (LinkageError)failure.getCause();
            LinkageError mapped = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException)
                mapped = new IllegalAccessError(failure.getMessage());
            if (failure instanceof NoSuchMethodException)
                mapped = new NoSuchMethodError(failure.getMessage());
            if (failure instanceof NoSuchFieldException)
                mapped = new NoSuchFieldError(failure.getMessage());
            mapped.initCause(failure.getCause() == null ? failure : failure.getCause());
            return mapped;
        }

        static Object site(MethodHandle constructor, Object[] recipe) {
            Object linked;
            try {
                // Errors propagate unchanged; any other failure, including the two type checks, is
                // wrapped in BootstrapMethodError.
                linked = constructor.invokeWithArguments(recipe);
                if (!(linked instanceof CallSite))
                    throw new ClassCastException();
                if (!(((CallSite)linked).getTarget().type().equals(recipe[2])))
                    throw new WrongMethodTypeException();
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
            return linked;
        }

        static Object constant(MethodHandle constructor, Object[] recipe) {
            try {
                // Requires at least two parameters with a Lookup first; the result goes through an
                // identity handle of the type in recipe[2], which converts it to that type or
                // throws.
                if (constructor.type().parameterCount() < 2 || constructor.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                Object input = constructor.invokeWithArguments(recipe);
                return MethodHandles.identity((Class)recipe[2]).invoke(input);
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static CallLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet writes only into an empty slot, so concurrent callers all get back the
            // first stored linkage, even when they built another.
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, used where a target may throw checked
         * exceptions.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }

        Object get() {
            // A cached failure is thrown again on each call and never retried.
            if (error != null)
                throw error;
            return value;
        }
    }

}
