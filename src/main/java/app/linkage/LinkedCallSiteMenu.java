/*
 * Builds a menu that follows an ItemBadge, with a header label chosen by the target's active
 * state, a command button, and one badge per check box or binding rule in the target's content.
 * Display strings come from the decodeString methods, each of which links a call site once through
 * a shared bootstrap handle and keeps it, or its linkage error, in a CallSiteLinker cell. The
 * other static code maps long keys to slots of cache and names3, decodes each slot's text,
 * resolves it to a Class, Method or Field, and caches that. bootstrap152 and invokeBootstrap23
 * bind such members into MutableCallSite targets.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReferenceArray;

// Menu listing the entries of the followed item's content.
public class LinkedCallSiteMenu extends Follower<ItemBadge> {
    /**
     * Picks the header text by the target's active state and attaches a click handler bound to
     * this menu and the target, then builds the entries; initEntries reads getTarget(), so it runs
     * only after super(target).
     */
    public LinkedCallSiteMenu(final ItemBadge target) {
        super(target);
        this.addLabel(new TextLabel6(this, target.isActive() ? decodeString1(4167, 312391571103717L) : decodeString2(4168, 312391571103717L), target.getStyle())
                .withHandler(new LabelClickHandler(this, target)));
        this.initEntries();
    }

    /**
     * Starts with clearWidgets, then adds the command button and one badge per item; content that
     * is neither a NodeGroup nor a BindingSet leaves only the button.
     */
    public void initEntries() {
        this.clearWidgets();
        this.addWidgets(new Widget3[]{new CommandButton(this, decodeString3(4169, 312391571103717L))});
        if (this.getTarget().getContent() instanceof NodeGroup) {
            for (final CheckBox checkBox : ((NodeGroup)this.getTarget().getContent()).getCheckBoxes()) {
                // Badge colour follows the target's active state at the time of the rebuild, and
                // each badge carries its check box both in its action and as its data.
                this.addBadge(new BadgeWidget(this.getTarget().isActive() ? Palette2.active : Palette2.inactive, checkBox.getLabel()).setAction(new DeferredAction3(this, checkBox)).setData(checkBox), new Object[0]);
            }
        }
        else if (this.getTarget().getContent() instanceof BindingSet) {
            for (final BindingFilter rule : ((BindingSet)this.getTarget().getContent()).getAngle()) {
                // A negative index shows the rule name alone; otherwise a decoded separator and
                // the index are appended, so index 2 gives the name, the separator, then "2".
                this.addBadge(new BadgeWidget(this.getTarget().isActive() ? Palette2.active : Palette2.inactive, rule.getName8() + ((rule.getIndex() < 0) ? "" : (decodeString0(4170, 312391571103717L) + rule.getIndex()))).setAction(new CommandRunner(this, rule)).setData(rule), new Object[0]);
            }
        }
    }

    // Slot storage: encoded strings until resolved, then the resolved Class, Method or Field.
    private static final Object[] cache = new Object[5];
    /**
     * Decoded text for each slot of cache, filled once by decodeName3; a non-null entry marks the
     * slot as already decoded.
     */
    private static final String[] names3 = new String[5];
    static {
        // The slots must be filled before any resolve call, since every lookup indexes both arrays
        // by the slot taken from its key.
        initCache();
    }

    /**
     * Slot 1 already holds int.class and a non-null name, so decodeName3 returns at once for it
     * and resolveClass276 hands back int.class without calling Class.forName.
     */
    private static void initCache() {
        Object[] slots = cache;
        slots[0] = "";
        slots[1] = int.class;
        names3[1] = "java/lang/Integer";
        slots[2] = "";
        slots[3] = "";
        slots[4] = "";
    }

    /**
     * The top 18 bits of d select the slot and must be below 5; bits 42 to 47 select a step
     * through the switch; the low 42 bits give six 7-bit key bytes, highest group first. Each byte
     * is its group minus the step, wrapped into 0..127, and the slot text is XORed with the bytes
     * in turn, cycling every six characters.
     */
    private static int decodeName3(long d) {
        int i = (int) (d >>> 46);
        if (names3[i] != null) {
            return i; // already decoded
        }
        // A slot already replaced by a resolved object has no text left to decode, so its index is
        // returned as is.
        if (!(cache[i] instanceof String)) {
            return i;
        }
        int step;
        // All 64 values of the 6-bit field are covered, with 63 falling to the default.
        switch ((int) (d >>> 42 & 63L)) {
            case 0:
                step = 31;
                break;
            case 1:
                step = 38;
                break;
            case 2:
                step = 7;
                break;
            case 3:
                step = 20;
                break;
            case 4:
                step = 34;
                break;
            case 5:
                step = 61;
                break;
            case 6:
                step = 14;
                break;
            case 7:
                step = 16;
                break;
            case 8:
                step = 12;
                break;
            case 9:
                step = 50;
                break;
            case 10:
                step = 6;
                break;
            case 11:
                step = 24;
                break;
            case 12:
                step = 28;
                break;
            case 13:
                step = 58;
                break;
            case 14:
                step = 23;
                break;
            case 15:
                step = 8;
                break;
            case 16:
                step = 60;
                break;
            case 17:
                step = 46;
                break;
            case 18:
                step = 49;
                break;
            case 19:
                step = 59;
                break;
            case 20:
                step = 56;
                break;
            case 21:
                step = 45;
                break;
            case 22:
                step = 44;
                break;
            case 23:
                step = 35;
                break;
            case 24:
                step = 4;
                break;
            case 25:
                step = 1;
                break;
            case 26:
                step = 51;
                break;
            case 27:
                step = 11;
                break;
            case 28:
                step = 13;
                break;
            case 29:
                step = 22;
                break;
            case 30:
                step = 5;
                break;
            case 31:
                step = 63;
                break;
            case 32:
                step = 62;
                break;
            case 33:
                step = 17;
                break;
            case 34:
                step = 2;
                break;
            case 35:
                step = 41;
                break;
            case 36:
                step = 25;
                break;
            case 37:
                step = 57;
                break;
            case 38:
                step = 36;
                break;
            case 39:
                step = 54;
                break;
            case 40:
                step = 26;
                break;
            case 41:
                step = 27;
                break;
            case 42:
                step = 47;
                break;
            case 43:
                step = 29;
                break;
            case 44:
                step = 40;
                break;
            case 45:
                step = 39;
                break;
            case 46:
                step = 10;
                break;
            case 47:
                step = 37;
                break;
            case 48:
                step = 32;
                break;
            case 49:
                step = 42;
                break;
            case 50:
                step = 55;
                break;
            case 51:
                step = 30;
                break;
            case 52:
                step = 3;
                break;
            case 53:
                step = 48;
                break;
            case 54:
                step = 52;
                break;
            case 55:
                step = 18;
                break;
            case 56:
                step = 53;
                break;
            case 57:
                step = 19;
                break;
            case 58:
                step = 9;
                break;
            case 59:
                step = 0;
                break;
            case 60:
                step = 15;
                break;
            case 61:
                step = 21;
                break;
            case 62:
                step = 43;
                break;
            default:
                step = 33;
        }
        String s = (String) cache[i];
        int[] kd = new int[6];
        for (int k = 0; k < 6; k++) {
            // Example: a group of 5 with step 31 gives -26, wrapped to 102; a group of 40 with
            // step 31 gives 9.
            int g = (int) (d >>> 7 * (5 - k) & 127L) - step;
            if (g < 0) {
                g += 128;
            }
            kd[k] = g;
        }
        char[] c = s.toCharArray();
        for (int pi = 0; pi < c.length; pi++) {
            int kb = kd[pi % kd.length];
            // A zero key byte ends decoding, leaving that character and every one after it
            // unchanged.
            if (kb == 0) {
                break;
            }
            c[pi] ^= kb;
        }
        // Storing the result marks the slot decoded, so later keys for the same slot skip this
        // work even when their other bits differ.
        names3[i] = new String(c);
        return i;
    }

    /**
     * Decoded text is the owner key, the name, each parameter type and finally the return type,
     * with '\b' after every part from the name on; owner and type parts are base-36 keys resolved
     * through resolveClass276. The first match is cached in the slot, so later calls return the
     * Method directly.
     */
    private static java.lang.reflect.Method resolveMethod263(long d) {
        int idx = decodeName3(d);
        if (!(cache[idx] instanceof String)) {
            return (java.lang.reflect.Method) cache[idx];
        }
        String s = (String) names3[idx];
        int sep = s.indexOf('\b'); // entries are separated by '\b'
        long ownerH = Long.parseLong(s.substring(0, sep), 36);
        Class owner = resolveClass276(ownerH);
        int sep2 = s.indexOf('\b', sep + 1);
        String mName = s.substring(sep + 1, sep2);
        // Count the separators after the name: the parameter types, then the return type
        int delimCount = 1;
        int probe = sep2;
        while ((probe = s.indexOf('\b', probe + 1)) > -1) {
            delimCount++;
        }
        // Example: owner\bname\bA\bB\bR\b has three separators after the name, so delimCount is 4
        // and paramCount 2, and the loop below reads A and B as parameters and R as the return
        // type.
        int paramCount = delimCount - 2;
        Class[] params = new Class[paramCount];
        int pos = sep2 + 1;
        Class retClass = null;
        for (int i = 0; i < delimCount - 1; i++) {
            // Each type part must end with '\b'; a missing final separator makes indexOf return -1
            // and substring throw.
            int pend = s.indexOf('\b', pos);
            long pClassH = Long.parseLong(s.substring(pos, pend), 36);
            retClass = resolveClass276(pClassH);
            if (i < paramCount) {
                params[i] = retClass;
            }
            pos = pend + 1;
        }
        Class cls = owner;
        java.lang.reflect.Method found = null;
        // First pass: methods declared on the owner and on each superclass up to java.lang.Object,
        // matched exactly by name, return type and parameter types.
        for (;;) {
            found = findDeclaredMethod34(cls, mName, retClass, paramCount, params);
            if (found != null) {
                cache[idx] = found;
                return found;
            }
            if (cls.getName().equals("java.lang.Object")) {
                break;
            }
            cls = cls.getSuperclass();
            // An interface or primitive owner has no superclass, so the class under a fixed key is
            // resolved and this pass ends.
            if (cls == null) {
                cls = resolveClass276(277256172438406L);
                break;
            }
        }
        // Second pass: the interfaces of the owner and of each superclass, each searched
        // depth-first through its own superinterfaces.
        cls = owner;
        while (true) {
            Class[] ifaces;
            if ((ifaces = cls.getInterfaces()) != null) {
                for (int i = 0; i < ifaces.length; i++) {
                    if ((found = findInterfaceMethod(ifaces[i], mName, retClass, paramCount, params)) != null) {
                        cache[idx] = found;
                        return found;
                    }
                }
            }
            if (cls.getName().equals("java.lang.Object")) {
                break;
            }
            cls = cls.getSuperclass();
            // In this pass the walk continues from the class under the fixed key instead of
            // stopping.
            if (cls == null) {
                cls = resolveClass276(277256172438406L);
            }
        }
        // No match in either pass raises a RuntimeException naming the owner, return type, name
        // and parameter types.
        StringBuffer buf = new StringBuffer();
        buf.append("NoSuchMethodException in ");
        buf.append(owner.getName());
        buf.append(' ');
        buf.append(retClass.getName());
        buf.append(' ');
        buf.append(mName);
        buf.append('(');
        for (int i = 0; i < paramCount; ) {
            buf.append(params[i].getName());
            if (++i < paramCount) {
                buf.append(", ");
            }
        }
        buf.append(')');
        throw new RuntimeException(buf.toString());
    }

    /**
     * Types are compared by identity, so a subtype or boxed type does not match; only methods
     * declared by cls itself are seen, and the first match in getDeclaredMethods order wins.
     */
    private static java.lang.reflect.Method findDeclaredMethod34(Class cls, String mn, Class ret, int pc, Class[] pl) {
        java.lang.reflect.Method[] decl = cls.getDeclaredMethods();
        java.lang.reflect.Method found = null;
        for (int i = 0; i < decl.length; i++) {
            found = decl[i];
            if (!found.getName().equals(mn) || found.getReturnType() != ret) {
                continue;
            }
            Class[] actual = found.getParameterTypes();
            if (actual.length != pc) {
                continue;
            }
            boolean match = true;
            for (int j = 0; j < pc; j++) {
                if (actual[j] != pl[j]) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return found;
            }
        }
        return null;
    }

    /**
     * Fields follow the same exact rule: the name must be equal and the type identical.
     */
    private static java.lang.reflect.Field findDeclaredField34(Class cls, String fn, Class ft) {
        java.lang.reflect.Field[] decl = cls.getDeclaredFields();
        java.lang.reflect.Field found = null;
        for (int i = 0; i < decl.length; i++) {
            found = decl[i];
            if (found.getName().equals(fn) && found.getType() == ft) {
                return found;
            }
        }
        return null;
    }

    /**
     * Checks the interface's own methods, then recurses into each superinterface depth-first and
     * returns the first match.
     */
    private static java.lang.reflect.Method findInterfaceMethod(Class cls, String mn, Class ret, int pc, Class[] pl) {
        java.lang.reflect.Method found = findDeclaredMethod34(cls, mn, ret, pc, pl);
        if (found != null) {
            return found;
        }
        Class[] ifaces = cls.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                if ((found = findInterfaceMethod(ifaces[i], mn, ret, pc, pl)) != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Field counterpart of findInterfaceMethod, with the same depth-first order.
     */
    private static java.lang.reflect.Field findInterfaceField(Class cls, String fn, Class ft) {
        java.lang.reflect.Field found = findDeclaredField34(cls, fn, ft);
        if (found != null) {
            return found;
        }
        Class[] ifaces = cls.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                if ((found = findInterfaceField(ifaces[i], fn, ft)) != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static java.lang.invoke.MethodHandle buildMethodHandle(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite hook, String mt, MethodType mh, long p) {
        java.lang.reflect.Field fv = null;
        java.lang.reflect.Method mv = null;
        char op = mt.charAt(0);
        try {
            MethodHandle mhBase;
            if (op == 'P' || op == 'R' || op == '\u00aa' || op == '\u00de') {
                java.lang.reflect.Field f = resolveField284(p);
                Class fc = f.getDeclaringClass();
                String fn = f.getName();
                Class ft = f.getType();
                fv = f;
                if (op == 'P') {
                    mhBase = lookup.findGetter(fc, fn, ft);
                } else if (op == 'R') {
                    mhBase = lookup.findSetter(fc, fn, ft);
                } else if (op == '\u00aa') {
                    mhBase = lookup.findStaticGetter(fc, fn, ft);
                } else {
                    mhBase = lookup.findStaticSetter(fc, fn, ft);
                }
            } else {
                java.lang.reflect.Method m = resolveMethod263(p);
                Class oc = m.getDeclaringClass();
                String mn = m.getName();
                // The lookup type is rebuilt from the resolved Method, so it matches that method's
                // signature exactly.
                MethodType mtype = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                mv = m;
                if (op == 'l') {
                    mhBase = lookup.findVirtual(oc, mn, mtype);
                } else if (op == 'F') {
                    mhBase = lookup.findStatic(oc, mn, mtype);
                } else {
                    mhBase = lookup.findSpecial(oc, mn, mtype, oc);
                }
            }
            // Drop the trailing long key argument
            return MethodHandles.dropArguments(mhBase, mh.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // Any failure is rethrown as a RuntimeException naming the resolved field or method,
            // or " null " when resolution itself failed first.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName());
            sb.append(" : ");
            sb.append(fv != null ? fv.toString() : (mv != null ? mv.toString() : " null "));
            sb.append(" : ");
            sb.append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Runs on the first call through a site, where cp holds that call's arguments with the member
     * key last. The built handle, cast to the site's type, becomes the new target so later calls
     * go straight to the member; this call is then completed by spreading cp into the same handle.
     */
    private static Object invokeBootstrap23(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite hook, String mt, MethodType mh, Object[] cp) {
        try {
            long p = (long) cp[cp.length - 1];
            MethodHandle h = buildMethodHandle(lookup, hook, mt, mh, p);
            hook.setTarget(MethodHandles.explicitCastArguments(h, mh));
            // The handle keeps the trailing long parameter added by buildMethodHandle, so
            // spreading all cp.length values, key included, fits its arity.
            MethodHandle spread = h.asSpreader(Object[].class, cp.length);
            return spread.invoke(cp);
        } catch (Throwable t) {
            // rethrow passes any Throwable through unchecked, so the member's own exception
            // reaches the caller unchanged.
            throw rethrow(t);
        }
    }

    /**
     * The site's first target binds caller, site, name and type in front of the handle from
     * invokeBootstrapHandle, gathers every call argument into an Object[], and is cast to mt. The
     * first call therefore hands all its arguments, key included, to that linking method.
     */
    private static CallSite bootstrap152(MethodHandles.Lookup caller, String mn, MethodType mt) {
        MutableCallSite hook = new MutableCallSite(mt);
        try {
            MethodHandle target = invokeBootstrapHandle();
            target = MethodHandles.insertArguments(target, 0, caller, hook, mn, mt);
            target = target.asCollector(Object[].class, mt.parameterCount());
            target = MethodHandles.explicitCastArguments(target, mt);
            hook.setTarget(target);
        } catch (Exception e) {
            // A failure to build the target is wrapped with the name and type of the site.
            throw new RuntimeException("" + " : " + mn + " : " + mt.toString(), e);
        }
        return hook;
    }

    /**
     * Decoded text is the owner key, '\b', the field name, '\b', then the type key running to the
     * end. Each class is checked for a declared field and then through its interfaces before
     * moving to its superclass, and the first match is cached in the slot.
     */
    private static Field resolveField284(long d) {
        int idx = decodeName3(d);
        if (!(cache[idx] instanceof String)) {
            return (Field) cache[idx];
        }
        String s = (String) names3[idx];
        int sep = s.indexOf('\b'); // entries are separated by '\b'
        String ownerHex = s.substring(0, sep);
        long ownerH = Long.parseLong(ownerHex, 36);
        Class owner = resolveClass276(ownerH);
        sep++;
        int sep2 = s.indexOf('\b', sep);
        String fName = s.substring(sep, sep2);
        sep2++;
        String typeHex = s.substring(sep2);
        long typeH = Long.parseLong(typeHex, 36);
        Class fType = resolveClass276(typeH);
        Class cls = owner;
        java.lang.reflect.Field found;
        for (;;) {
            if ((found = findDeclaredField34(cls, fName, fType)) != null) {
                cache[idx] = found;
                return found;
            }
            // Search superinterfaces (interface fields)
            Class[] ifaces;
            if ((ifaces = cls.getInterfaces()) != null) {
                for (int i = 0; i < ifaces.length; i++) {
                    if ((found = findInterfaceField(ifaces[i], fName, fType)) != null) {
                        cache[idx] = found;
                        return found;
                    }
                }
            }
            // Walk up superclasses
            if (cls.getName().equals("java.lang.Object")) {
                break;
            }
            cls = cls.getSuperclass();
            if (cls == null) {
                // Lacking a superclass, the walk continues from the class under the fixed key.
                cls = resolveClass276(277256172438406L);
            }
        }
        // Reaching java.lang.Object without a match raises a RuntimeException naming the owner,
        // type and name.
        StringBuffer buf = new StringBuffer();
        buf.append("NoSuchFieldException in ");
        buf.append(owner.getName());
        buf.append(' ');
        buf.append(fType.getName());
        buf.append(' ');
        buf.append(fName);
        throw new RuntimeException(buf.toString());
    }

    /**
     * Loads the decoded name with Class.forName on first use and caches the Class in the slot; any
     * loading failure becomes a RuntimeException carrying only the original exception's text.
     */
    private static Class resolveClass276(long d) {
        int decoded = decodeName3(d);
        Object entry = cache[decoded];
        try {
            if (entry instanceof String) {
                String className = names3[decoded];
                Class cls = Class.forName(className);
                cache[decoded] = cls; // cache resolved class
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) entry;
    }

    /**
     * The unchecked cast lets a checked Throwable be thrown without a throws clause; no
     * RuntimeException is ever returned, so callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each decodeString method resolves a string through its own lazily linked call site.
    private static String decodeString1(int n, long k) {
        // Uses cell 0: the first call links the site and stores either the site or the
        // LinkageError, so every later call reuses the site or rethrows the same error.
        CallSiteLinker cl = CallSiteLinker.cells.get(0);
        if (cl == null) {
            try {
                MethodHandles.Lookup l = MethodHandles.lookup();
                cl = CallSiteLinker.keep(0, CallSiteLinker.site(stringBootstrap(), l, "", stringSiteType()), null);
            } catch (LinkageError e) {
                cl = CallSiteLinker.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the call to match (int, long)String exactly, which the argument
            // types and the String cast supply.
            return (String)((CallSite)cl.get()).getTarget().invokeExact(n, k);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    // Bootstrap handle shared by the string call sites.
    private static MethodHandle stringBootstrap() {
        // Cell 1 holds the bootstrap handle shared by all four string sites; a failed lookup is
        // turned into a LinkageError by failure and stored, so every site then fails with it.
        CallSiteLinker cl = CallSiteLinker.cells.get(1);
        if (cl == null) {
            try {
                MethodHandles.Lookup l = MethodHandles.lookup();
                cl = CallSiteLinker.keep(1, l.findStatic(LinkedCallSiteMenu.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cl = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                cl = CallSiteLinker.keep(1, null, e);
            }
        }
        return (MethodHandle)cl.get();
    }

    /**
     * (Lookup, String, MethodType)CallSite, the shape in which CallSiteLinker.site passes its
     * three arguments.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * (int, long)String; site checks the linked target against this exact type.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    /**
     * Same scheme as decodeString1 but kept in cell 2, so its site is linked on its own.
     */
    private static String decodeString2(int n, long k) {
        CallSiteLinker cl = CallSiteLinker.cells.get(2);
        if (cl == null) {
            try {
                MethodHandles.Lookup l = MethodHandles.lookup();
                cl = CallSiteLinker.keep(2, CallSiteLinker.site(stringBootstrap(), l, "", stringSiteType()), null);
            } catch (LinkageError e) {
                cl = CallSiteLinker.keep(2, null, e);
            }
        }
        try {
            return (String)((CallSite)cl.get()).getTarget().invokeExact(n, k);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    // Handle of the method that links and invokes a member on first call.
    private static MethodHandle invokeBootstrapHandle() {
        // Cell 3, cached and failing in the same way as the bootstrap in cell 1.
        CallSiteLinker cl = CallSiteLinker.cells.get(3);
        if (cl == null) {
            try {
                MethodHandles.Lookup l = MethodHandles.lookup();
                cl = CallSiteLinker.keep(3, l.findStatic(LinkedCallSiteMenu.class, "", invokeSiteType()), null);
            } catch (ReflectiveOperationException e) {
                cl = CallSiteLinker.keep(3, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                cl = CallSiteLinker.keep(3, null, e);
            }
        }
        return (MethodHandle)cl.get();
    }

    /**
     * Matches what bootstrap152 binds and collects: four leading values, then the Object[] of call
     * arguments.
     */
    private static MethodType invokeSiteType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    /**
     * Same scheme as decodeString1, kept in cell 4.
     */
    private static String decodeString3(int n, long k) {
        CallSiteLinker cl = CallSiteLinker.cells.get(4);
        if (cl == null) {
            try {
                MethodHandles.Lookup l = MethodHandles.lookup();
                cl = CallSiteLinker.keep(4, CallSiteLinker.site(stringBootstrap(), l, "", stringSiteType()), null);
            } catch (LinkageError e) {
                cl = CallSiteLinker.keep(4, null, e);
            }
        }
        try {
            return (String)((CallSite)cl.get()).getTarget().invokeExact(n, k);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same scheme as decodeString1, kept in cell 5.
     */
    private static String decodeString0(int n, long k) {
        CallSiteLinker cl = CallSiteLinker.cells.get(5);
        if (cl == null) {
            try {
                MethodHandles.Lookup l = MethodHandles.lookup();
                cl = CallSiteLinker.keep(5, CallSiteLinker.site(stringBootstrap(), l, "", stringSiteType()), null);
            } catch (LinkageError e) {
                cl = CallSiteLinker.keep(5, null, e);
            }
        }
        try {
            return (String)((CallSite)cl.get()).getTarget().invokeExact(n, k);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Immutable pair of a linked value and a linkage error, with only one of them set by the
     * callers here; instances live in the shared cells array.
     */
    private static final class CallSiteLinker {
        // One cell per linked call site or handle; the first stored result wins.
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(6);
        final Object value;
        final LinkageError error;
        CallSiteLinker(Object v, LinkageError e) {
            value = v;
            error = e;
        }
        /**
         * compareAndSet stores only into an empty cell; a losing thread drops its own result and
         * returns the winner's, so all callers agree on one value per cell.
         */
        static CallSiteLinker keep(int i, Object v, LinkageError e) {
            cells.compareAndSet(i, null, new CallSiteLinker(v, e));
            return cells.get(i);
        }
        // Rethrows a stored linkage failure, otherwise returns the linked value.
        Object get() {
            if (error != null) throw error;
            return value;
        }

        // Rethrows any throwable unchecked; never returns.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }

        // Runs the bootstrap and checks that it produced a call site of the requested type.
        static Object site(MethodHandle bootstrap, Object... args) {
            // args[2] must be the requested MethodType; a result that is not a CallSite, or whose
            // target has another type, is rejected.
            try {
                Object linked = bootstrap.invokeWithArguments(args);
                if (!(linked instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)linked).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return linked;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                // Any throwable that is not an Error, including the ClassCastException and
                // WrongMethodTypeException thrown above, is wrapped in BootstrapMethodError;
                // Errors are rethrown unchanged.
                throw new BootstrapMethodError(t);
            }
        }
        // Runs a constant bootstrap and casts its result to the requested type.
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first; identity on
                // the class in args[2] converts the bootstrap's result to that type and fails if
                // it cannot.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        // Maps a reflective lookup failure to the matching linkage error.
        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as is; otherwise the default
            // IncompatibleClassChangeError is replaced to match the exception type, so a
            // NoSuchMethodException becomes a NoSuchMethodError.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the exception's own cause when present, else the exception
            // itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
    }

}
