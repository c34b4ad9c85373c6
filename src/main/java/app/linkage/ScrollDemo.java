/*
 * Runs a scrolling sprite scene and, in the same class, a reflective linkage layer that its
 * resource-name lookups go through. init loads an atlas, a background sprite and a twelve-frame
 * animation; update moves the background and advances a rotation angle; render draws from that
 * state. Resource names come from string0 to string3, and each of these links a call site lazily
 * through CallLinkage and keeps it in a shared slot. The static tables cache and names are filled
 * by initTables when the class initializes. A slot's string is decoded once, and its cache entry
 * is then replaced by the resolved Class, Field or Method, so later lookups return that object
 * directly.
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

public class ScrollDemo extends BaseScene {

    /**
     * Per-slot value: a String entry means not yet resolved, and the resolvers overwrite it with a
     * Class, Field or Method. Each resolver's instanceof String test is the only thing that tells
     * the two states apart.
     */
    private static final Object[] cache = new Object[5];
    /**
     * Decoded text per slot. It stays null until decodeStringIndex fills it, and a non-null entry
     * makes later calls skip decoding.
     */
    private static final String[] names = new String[5];

    static {
        // Filling the tables here means they are populated before any static method can read them.
        initTables();
    }

    /**
     * The decoded entry has three parts separated by '\b': a base-36 class code, the field name,
     * and a base-36 type code. For example, a first part "a" parses as 10.
     */
    private static Field resolveField(long code) {
        int slot = decodeStringIndex(code);
        Object slotValue = cache[slot];

        // A non-String entry was resolved on an earlier call, so it is returned without searching.
        if (!(slotValue instanceof String)) {
            return (Field)slotValue;
        } else {
            String info = names[slot];
            int idx = info.indexOf('\b');
            Class startCls = resolveClass(Long.parseLong(info.substring(0, idx), 36));
            int idx2 = info.indexOf('\b', idx + 1);
            String fname = info.substring(idx + 1, idx2);
            // Steps past the second separator, so the type code runs from here to the end of the
            // string.
            idx2++;
            Class ftype = resolveClass(Long.parseLong(info.substring(idx2), 36));
            Class current = startCls;

            // Walks up the class chain. At each level, declared fields are checked first, then
            // each interface and its super-interfaces depth-first. The first match is cached in
            // the slot.
            do {
                Field f;
                if ((f = findField(current, fname, ftype)) != null) {
                    cache[slot] = f;
                    return f;
                }

                Class[] ifaces;
                if ((ifaces = current.getInterfaces()) != null) {
                    for(int i = 0; i < ifaces.length; ++i) {
                        if ((f = findFieldInHierarchy(ifaces[i], fname, ftype)) != null) {
                            cache[slot] = f;
                            return f;
                        }
                    }
                }

                // Reaching Object without a match ends the search with a RuntimeException naming
                // the start class, the type and the field.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ")
                            .append(startCls.getName())
                            .append(' ')
                            .append(ftype.getName())
                            .append(' ')
                            .append(fname);
                    throw new RuntimeException(sb.toString());
                }

                // getSuperclass returns null for interfaces and primitives; in that case the walk
                // continues from the class resolved by this fixed code instead of ending.
                if ((current = current.getSuperclass()) == null) {
                    current = resolveClass(263404174082213L);
                }
            } while(true);
        }
    }

    /**
     * Requires both the name and the exact declared type to match, so a same-named field of
     * another type is skipped. getDeclaredFields omits inherited fields, which is why callers walk
     * the hierarchy. Returns null when nothing matches.
     */
    private static Field findField(Class cls, String name, Class type) {
        Field[] farr = cls.getDeclaredFields();
        for(int ix = 0; ix < farr.length; ++ix) {
            if (farr[ix].getName().equals(name) && farr[ix].getType() == type) {
                return farr[ix];
            }
        }
        return null;
    }

    /**
     * Depth-first search of an interface and the interfaces it extends. The first match in
     * declaration order wins; returns null if there is none.
     */
    private static Field findFieldInHierarchy(Class cls, String name, Class type) {
        Field f;
        if ((f = findField(cls, name, type)) != null) {
            return f;
        }
        Class[] ifaces;
        if ((ifaces = cls.getInterfaces()) != null) {
            for(int i = 0; i < ifaces.length; ++i) {
                if ((f = findFieldInHierarchy(ifaces[i], name, type)) != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * The decoded entry is the class code, the method name, then one base-36 code per parameter
     * followed by the return-type code, each code ending in '\b'.
     */
    private static Method resolveMethod(long code) {
        int slot = decodeStringIndex(code);
        Object slotValue = cache[slot];
        if (!(slotValue instanceof String)) {
            return (Method)slotValue;
        } else {
            String info = names[slot];
            int idx = info.indexOf('\b');
            Class target = resolveClass(Long.parseLong(info.substring(0, idx), 36));
            int offset = info.indexOf('\b', idx + 1);
            String name = info.substring(idx + 1, offset);

            // count the class codes after the name; the last one is the return type
            int count = -1;
            // Counts the separators after the name. For "c\bm\bp\br\b", offset is 3 and the
            // separators at 5 and 7 give count 2: one parameter plus the return type.
            int ptr = offset;
            do {
                count++;
                ptr++;
            } while((ptr = info.indexOf('\b', ptr)) > -1);

            // One slot per parameter; the final code is kept only in rettp.
            Class[] params = new Class[count - 1];
            Class rettp = null;
            ptr = offset + 1;

            int idx2;
            // Each pass resolves one code into rettp, and the first count-1 codes are also stored
            // in params. After the loop, rettp therefore holds the last code, the return type.
            for(int i = 0; i < count; ++i) {
                idx2 = info.indexOf('\b', ptr);
                rettp = resolveClass(Long.parseLong(info.substring(ptr, idx2), 36));
                if (i < params.length) {
                    params[i] = rettp;
                }
                ptr = idx2 + 1;
            }

            // First pass: declared methods along the class chain only, so a class match always
            // wins over an interface match.
            Class cls = target;
            Method m;
            do {
                if ((m = findMethod(cls, name, rettp, params.length, params)) != null) {
                    cache[slot] = m;
                    return m;
                }
                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }
                // A null superclass ends the class-chain pass.
                if ((cls = cls.getSuperclass()) == null) {
                    resolveClass(263404174082213L);
                    break;
                }
            } while(true);

            // Second pass: searches the interfaces of every class from target upward, each one
            // depth-first.
            Class current = target;
            do {
                Class[] ifaces;
                if ((ifaces = current.getInterfaces()) != null) {
                    for(int i = 0; i < ifaces.length; ++i) {
                        if ((m = findMethodInHierarchy(ifaces[i], name, rettp, params.length, params)) != null) {
                            cache[slot] = m;
                            return m;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    current = resolveClass(263404174082213L);
                }
            } while(true);

            // Nothing matched anywhere; the message lists the target, return type, name and the
            // comma-separated parameter classes.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ")
                    .append(target.getName())
                    .append(' ')
                    .append(rettp.getName())
                    .append(' ')
                    .append(name)
                    .append('(');
            int icnt = 0;
            while(icnt < params.length) {
                sb.append(params[icnt].getName());
                if (++icnt < params.length) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * An exact match on name, return type, parameter count and each parameter class compared by
     * identity. A differing parameter breaks out to try the next declared method.
     */
    private static Method findMethod(Class cls, String name, Class retType, int paramCnt, Class[] paramTypes) {
        Method[] marr = cls.getDeclaredMethods();
        for(int ix = 0; ix < marr.length; ++ix) {
            if (marr[ix].getName().equals(name) && marr[ix].getReturnType() == retType) {
                Class[] methodParams = marr[ix].getParameterTypes();
                if (methodParams.length == paramCnt) {
                    int ipx = 0;
                    while(true) {
                        // Returns once every index below paramCnt has agreed; with paramCnt 0 it
                        // returns immediately.
                        if (ipx >= paramCnt) {
                            return marr[ix];
                        }
                        if (methodParams[ipx] != paramTypes[ipx]) {
                            break;
                        }
                        ++ipx;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The same depth-first interface search as findFieldInHierarchy, using findMethod's matching
     * rules.
     */
    private static Method findMethodInHierarchy(Class cls, String name, Class retType, int paramCnt, Class[] paramTypes) {
        Method m;
        if ((m = findMethod(cls, name, retType, paramCnt, paramTypes)) != null) {
            return m;
        }
        Class[] ifaces;
        if ((ifaces = cls.getInterfaces()) != null) {
            for(int i = 0; i < ifaces.length; ++i) {
                if ((m = findMethodInHierarchy(ifaces[i], name, retType, paramCnt, paramTypes)) != null) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * For an unresolved slot, loads the class named by the decoded text and caches it. Slot 1
     * starts out holding Integer.TYPE, so it is returned directly without Class.forName.
     */
    private static Class resolveClass(long code) {
        int slot = decodeStringIndex(code);
        Object slotValue = cache[slot];
        Class c;
        try {
            if (slotValue instanceof String) {
                c = Class.forName(names[slot]);
                cache[slot] = c;
                return c;
            }
        } catch (Exception e) {
            // Any forName failure, such as ClassNotFoundException, becomes a RuntimeException that
            // carries only its text.
            throw new RuntimeException(e.toString());
        }
        c = (Class)slotValue;
        return c;
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup lkp, MutableCallSite cs, String tag, MethodType type, long code) {
        // The first tag character picks the handle kind. Values 251, 'N', 201 and 237 give a field
        // getter, setter, static getter and static setter. Otherwise it is a method: 196 is
        // virtual, 222 is static, and any other value uses findSpecial with the owner as caller.
        char kind = tag.charAt(0);
        Field f = null;
        Method m = null;

        MethodHandle mh;
        try {
            if (kind != 251 && kind != 'N' && kind != 201 && kind != 237) {
                m = resolveMethod(code);
                Class owner = m.getDeclaringClass();
                String name = m.getName();
                // The type is built from the resolved Method, so the lookup matches the reflected
                // signature exactly.
                MethodType mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (kind == 196) {
                    mh = lkp.findVirtual(owner, name, mt);
                } else if (kind == 222) {
                    mh = lkp.findStatic(owner, name, mt);
                } else {
                    mh = lkp.findSpecial(owner, name, mt, owner);
                }
            } else {
                f = resolveField(code);
                Class owner = f.getDeclaringClass();
                String name = f.getName();
                Class type2 = f.getType();
                if (kind == 251) {
                    mh = lkp.findGetter(owner, name, type2);
                } else if (kind == 'N') {
                    mh = lkp.findSetter(owner, name, type2);
                } else if (kind == 201) {
                    mh = lkp.findStaticGetter(owner, name, type2);
                } else {
                    mh = lkp.findStaticSetter(owner, name, type2);
                }
            }
            // The site type has one extra trailing long, the code. dropArguments makes the handle
            // accept and ignore it; for a site type (Object,long)Object, the long at index 1 is
            // dropped.
            return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message joins the exception class, the member resolved so far (or " null " if
            // neither was resolved), and the original text.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName())
                    .append(" : ")
                    .append(f != null ? f.toString() : (m != null ? m.toString() : " null "))
                    .append(" : ")
                    .append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }
    /**
     * Runs on the first call through a site. It reads the code from the last argument, resolves
     * the real handle and installs it as the new target so later calls skip this path. It then
     * makes this first call itself.
     */
    private static Object invokeLinked(MethodHandles.Lookup lkp, MutableCallSite cs, String tag, MethodType type, Object[] args) {
        try {
            long code = (Long)args[args.length - 1];
            MethodHandle mh = resolveHandle(lkp, cs, tag, type, code);
            // explicitCastArguments allows boxing, unboxing and reference casts between the
            // resolved handle's types and the site's declared types.
            cs.setTarget(MethodHandles.explicitCastArguments(mh, type));
            // Spreads all collected arguments, including the trailing code, which the
            // dropArguments adapter ignores.
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * The cast to T is erased at runtime, so the original Throwable is thrown unchanged, checked
     * or not. The RuntimeException return type lets callers write throw rethrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T)ex; // rely on vacuous cast
    }

    /**
     * Holds the outcome of one lazy link step, either a value or a LinkageError. Slot 0 is the
     * invokeLinked handle, slot 2 the string bootstrap handle, and slots 1, 3, 4 and 5 the call
     * sites of string0 to string3.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * A stored error is thrown on every call, so a failed link fails every later use the same
         * way instead of retrying.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * compareAndSet from null lets the first finisher win. A racing thread discards its own
         * result and returns the stored one, so all callers see a single outcome per slot.
         */
        static CallLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallLinkage(value, error));
            return cells.get(slot);
        }

        /**
         * If the cause already wraps a LinkageError, that error is returned as is. Otherwise the
         * default IncompatibleClassChangeError is replaced by the matching subclass for access,
         * missing-method and missing-field exceptions.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                failure = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(cause.getMessage());
            }
            // Chains the inner cause when one exists, otherwise the reflective exception itself.
            failure.initCause(cause.getCause() == null ? cause : cause.getCause());
            return failure;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }

        /**
         * Invokes the bootstrap and requires a CallSite whose target type equals args[2], the
         * requested MethodType. Errors pass through unchanged; anything else is wrapped in a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Requires at least two bootstrap parameters with a Lookup first. The result is passed
         * through an identity handle of type args[2], so an incompatible value fails and is
         * wrapped in a BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
    }

    /**
     * Mirrors invokeLinked's parameter list and return type.
     */
    private static MethodType invokeLinkedType() {
        Class<?>[] p = {
                MethodHandles.Lookup.class,
                MutableCallSite.class,
                String.class,
                MethodType.class,
                Object[].class
        };
        // Caches the looked-up handle in slot 0. A lookup failure is cached too, so every later
        // call throws the same error.
        return MethodType.methodType(Object.class, p); }private static MethodHandle invokeLinkedHandle() {
        CallLinkage cell = CallLinkage.cells.get(0);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(0, MethodHandles.lookup().findStatic(ScrollDemo.class, "", invokeLinkedType()), null);
            } catch (ReflectiveOperationException cause) {
                cell = CallLinkage.keep(0, null, CallLinkage.failure(cause));
            } catch (LinkageError e) {
                cell = CallLinkage.keep(0, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * The site's first target collects every argument into an Object[] and calls invokeLinked with
     * lkp, this site, tag and type bound in front. invokeLinked then replaces that target.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lkp, String tag, MethodType type) {
        MutableCallSite mcs = new MutableCallSite(type);
        try {
            MethodHandle mh = invokeLinkedHandle();
            // Collects all parameterCount arguments, including the trailing long code.
            mh = mh.asCollector(Object[].class, type.parameterCount());
            mh = MethodHandles.insertArguments(mh, 0, lkp, mcs, tag, type);
            // Adapts the bound handle's Object-typed signature to the exact site type.
            mh = MethodHandles.explicitCastArguments(mh, type);
            mcs.setTarget(mh);
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + tag + " : " + type.toString(), e);
        }
        return mcs;
    }

    // decodes the cached string of the slot in place, keyed by bits of the code
    private static int decodeStringIndex(long code) {
        // The slot is the top 18 bits, so any code below 2^46 maps to slot 0.
        int slot = (int)(code >>> 46);
        // Returns early when the text is already decoded or the slot is already resolved, so each
        // string is decoded at most once.
        if (names[slot] != null) {
            return slot;
        } else {
            Object source = cache[slot];
            if (!(source instanceof String)) {
                return slot;
            } else {
                // Bits 42 to 47 give a value from 0 to 63, which selects the base from the table
                // below.
                int mh = (int)(code >>> 42 & 63L);
                int magic;
                switch(mh) {
                    case 0:
                        magic = 17;
                        break;
                    case 1:
                        magic = 55;
                        break;
                    case 2:
                        magic = 57;
                        break;
                    case 3:
                        magic = 60;
                        break;
                    case 4:
                        magic = 3;
                        break;
                    case 5:
                        magic = 23;
                        break;
                    case 6:
                        magic = 24;
                        break;
                    case 7:
                        magic = 21;
                        break;
                    case 8:
                        magic = 11;
                        break;
                    case 9:
                        magic = 36;
                        break;
                    case 10:
                        magic = 44;
                        break;
                    case 11:
                        magic = 13;
                        break;
                    case 12:
                        magic = 29;
                        break;
                    case 13:
                        magic = 2;
                        break;
                    case 14:
                        magic = 10;
                        break;
                    case 15:
                        magic = 39;
                        break;
                    case 16:
                        magic = 40;
                        break;
                    case 17:
                        magic = 48;
                        break;
                    case 18:
                        magic = 45;
                        break;
                    case 19:
                        magic = 38;
                        break;
                    case 20:
                        magic = 43;
                        break;
                    case 21:
                        magic = 33;
                        break;
                    case 22:
                        magic = 61;
                        break;
                    case 23:
                        magic = 8;
                        break;
                    case 24:
                        magic = 54;
                        break;
                    case 25:
                        magic = 35;
                        break;
                    case 26:
                        magic = 62;
                        break;
                    case 27:
                        magic = 41;
                        break;
                    case 28:
                        magic = 59;
                        break;
                    case 29:
                        magic = 20;
                        break;
                    case 30:
                        magic = 32;
                        break;
                    case 31:
                        magic = 4;
                        break;
                    case 32:
                        magic = 19;
                        break;
                    case 33:
                        magic = 56;
                        break;
                    case 34:
                        magic = 0;
                        break;
                    case 35:
                        magic = 31;
                        break;
                    case 36:
                        magic = 18;
                        break;
                    case 37:
                        magic = 14;
                        break;
                    case 38:
                        magic = 58;
                        break;
                    case 39:
                        magic = 5;
                        break;
                    case 40:
                        magic = 16;
                        break;
                    case 41:
                        magic = 37;
                        break;
                    case 42:
                        magic = 46;
                        break;
                    case 43:
                        magic = 6;
                        break;
                    case 44:
                        magic = 63;
                        break;
                    case 45:
                        magic = 42;
                        break;
                    case 46:
                        magic = 7;
                        break;
                    case 47:
                        magic = 27;
                        break;
                    case 48:
                        magic = 9;
                        break;
                    case 49:
                        magic = 49;
                        break;
                    case 50:
                        magic = 47;
                        break;
                    case 51:
                        magic = 51;
                        break;
                    case 52:
                        magic = 22;
                        break;
                    case 53:
                        magic = 15;
                        break;
                    case 54:
                        magic = 34;
                        break;
                    case 55:
                        magic = 50;
                        break;
                    case 56:
                        magic = 1;
                        break;
                    case 57:
                        magic = 52;
                        break;
                    case 58:
                        magic = 26;
                        break;
                    case 59:
                        magic = 53;
                        break;
                    case 60:
                        magic = 25;
                        break;
                    case 61:
                        magic = 12;
                        break;
                    case 62:
                        magic = 30;
                        break;
                    default:
                        magic = 28;
                }

                int base = magic;
                int[] shifts = new int[6];

                int shot;
                // Builds six keys from the low 42 bits, 7 bits each, most significant group first,
                // each minus base modulo 128. For example, a group of 10 with base 17 gives -7 +
                // 128 = 121.
                for(int tx = 0; tx < 6; ++tx) {
                    shot = (int)(code >>> 7 * (6 - tx - 1) & 127L) - base;
                    if (shot < 0) {
                        shot += 128;
                    }

                    shifts[tx] = shot;
                }

                char[] chars = ((String)source).toCharArray();
                // XORs each char with the key at its index mod 6. A zero key stops the pass and
                // leaves the remaining chars unchanged.
                for(shot = 0; shot < chars.length; ++shot) {
                    int k = shifts[shot % shifts.length];
                    if (k == 0) {
                        break;
                    }

                    chars[shot] = (char)(chars[shot] ^ k);
                }

                // Setting names marks the slot as decoded; cache keeps the source string until a
                // resolver replaces it.
                names[slot] = new String(chars);
                return slot;
            }
        }
    }



    /**
     * Loaded in init and also read in render for the rotating sprite.
     */
    private Atlas sheet;

    private Sprite background;

    private GameContext game;

    private FrameAnimation tiles;

    /**
     * Horizontal position of the background; it starts at -500 and wraps back there.
     */
    private float offset = -500;

    /**
     * Rotation angle; it grows without bound and is never wrapped.
     */
    private float spin;

    public ScrollDemo() {
        super(Strings.get(1368));
    }

    @Override
    public void init(GameContext context) throws FlaggedException {
        this.game = context;
        // Each resource name comes from a different stringN helper with its own call-site slot,
        // all given the same code and an increasing index.
        sheet = new Atlas(string0(1369, 349212961729367L), 2);
        background = sheet.getSprite(string1(1370, 349212961729367L));

        BlockMatrix tileMatrix = sheet.getBlockMatrix(string2(1371, 349212961729367L));
        tiles = new FrameAnimation();
        // Two rows of six blocks give 12 frames added row by row, each with duration 50.
        for (int y = 0; y < 2; y += 1) {
            for (int x = 0; x < 6; x += 1) {
                tiles.addFrame(tileMatrix.subBlock(x, y), 50);
            }
        }
    }

    @Override
    public void onKeyHook(int keycode, char key) {
        // Only keycode 1 is handled; any other key is ignored.
        if (keycode == 1) {
            game.exit();
        }
    }

    @Override
    public void update(GameContext game, int delta) {
        // At 0.4 per delta unit, going from -500 past 900 takes 3500 delta units before the jump
        // back. For example, delta 16 moves it 6.4.
        offset += delta * 0.4f;
        if (offset > 900) {
            offset = -500;
        }
        // For example, delta 16 adds 1.6 to the angle.
        spin += delta * 0.1f;
    }

    @Override
    public void render(GameContext game, Graphics gfx) {
        // The cast truncates toward zero, so the background moves in whole steps.
        background.draw((int) offset, 100.0f);

        tiles.resize(250.0f, 250.0f);
        // The two scale calls compound to 1.44 until the reset below.
        gfx.scale(1.2f, 1.2f);
        tiles.resize(250.0f, 250.0f);
        gfx.scale(1.2f, 1.2f);
        tiles.resize(250.0f, 250.0f);

        // Clears the accumulated scaling so the rotation and sprite drawing start from the
        // identity transform.
        gfx.resetTransform();
        // Rotates about (670, 470) by the current angle before the sprite is drawn at (600, 400).
        gfx.rotate(670.0f, 470.0f, spin);
        sheet.getSprite(string3(1372, 349212961729367L)).draw(600.0f, 400.0f);
    }

    public static void main(String[] args) {
        GameWindow2 window;
        try {
            window = new GameWindow2(new ScrollDemo());
            window.setDisplayMode(800, 600, false);
            window.start();
        } catch (FlaggedException e) {
            e.printStackTrace();
        }
    }

    private static void initTables() {
        // Slots 0, 2, 3 and 4 start as String entries, so the resolvers treat them as unresolved.
        cache[0] = "";
        // Slot 1 starts resolved, with a non-null names entry, so decodeStringIndex returns it
        // without decoding.
        cache[1] = Integer.TYPE;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    private static MethodHandle stringBootstrap() {
        // Same caching pattern as invokeLinkedHandle, using slot 2.
        CallLinkage cell = CallLinkage.cells.get(2);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(2, MethodHandles.lookup().findStatic(ScrollDemo.class, "", stringBootstrapType()), null);
            } catch (ReflectiveOperationException cause) {
                cell = CallLinkage.keep(2, null, CallLinkage.failure(cause));
            } catch (LinkageError e) {
                cell = CallLinkage.keep(2, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType stringBootstrapType() {
        Class<?>[] p = {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        };
        // Gives (int,long)String, exactly matching the invokeExact calls in string0 to string3;
        // any other type would make those calls fail.
        return MethodType.methodType(CallSite.class, p); }private static MethodType stringType() {
        Class<?>[] p = {
                int.class,
                long.class
        };
        // The first call links a site through CallLinkage.site and stores it, or its LinkageError,
        // in slot 1; later calls reuse it. Each call invokes the target with index and code, and
        // pass rethrows any failure unwrapped.
        return MethodType.methodType(String.class, p); }private static String string0(int index, long code) {
        CallLinkage cell = CallLinkage.cells.get(1);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(1, CallLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                cell = CallLinkage.keep(1, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, code);
        } catch (Throwable cause) {
            throw CallLinkage.pass(cause);
        }
    }

    /**
     * Same as string0, but uses slot 3.
     */
    private static String string1(int index, long code) {
        CallLinkage cell = CallLinkage.cells.get(3);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(3, CallLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                cell = CallLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, code);
        } catch (Throwable cause) {
            throw CallLinkage.pass(cause);
        }
    }

    /**
     * Same as string0, but uses slot 4.
     */
    private static String string2(int index, long code) {
        CallLinkage cell = CallLinkage.cells.get(4);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(4, CallLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                cell = CallLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, code);
        } catch (Throwable cause) {
            throw CallLinkage.pass(cause);
        }
    }

    /**
     * Same as string0, but uses slot 5.
     */
    private static String string3(int index, long code) {
        CallLinkage cell = CallLinkage.cells.get(5);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(5, CallLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                cell = CallLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, code);
        } catch (Throwable cause) {
            throw CallLinkage.pass(cause);
        }
    }

}
