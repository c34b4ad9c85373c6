/*
 * Turns a 64-bit code into a class, method or field through reflection and links it into call
 * sites, caching what it resolves in two five-slot tables. Each code's top bits pick a slot:
 * decodeEntry decodes the slot's stored text once; resolveClass, resolveMethod and resolveField
 * parse that text and overwrite the slot with what they find; resolveHandle turns the member into
 * a method handle whose kind the spec's first character chooses. bootstrap gives each dynamic call
 * site a first target that hands the call's arguments, with the lookup, site, name and type, to
 * the handle from invokeHandle, whose type matches invokeBootstrap. The linkText and handle
 * helpers create their call sites and handles lazily and keep them, or their linkage error, in
 * CallLinkage cells. The class itself is a settings object whose two boolean options and info text
 * are built through those call sites.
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

public class DynamicLinker6 extends LinkerBase
{
    /**
     * Per-slot cache shared by every resolver: a String marks a slot not yet resolved, and
     * resolution replaces it with the Class, Method or Field it names, so later lookups of the
     * same slot return that object directly.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Decoded text for each slot, filled once by decodeEntry; a non-null entry tells decodeEntry
     * to skip decoding.
     */
    private static final String[] decodedStrings = new String[5];
    static {
        // Runs before any resolver can be reached, so every slot already holds either a String or
        // a ready value.
        initTables();
    }

    /**
     * Slot 1 is pre-resolved to the primitive int class, which Class.forName cannot load; the
     * other slots start as Strings and are resolved on first use.
     */
    private static final void initTables() {
        resolvedCache[0] = "";
        resolvedCache[1] = Integer.TYPE;
        // Setting the decoded text as well makes decodeEntry return at once for slot 1, and
        // resolveClass then returns Integer.TYPE from the cache.
        decodedStrings[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    public DynamicLinker6() {
        super(Strings.get(912), Category2.THIRD, Strings.get(913), TimerOverlay.class);
        // The info text comes from linkText2, whose call site is linked on its first use.
        this.setInfo(linkText2(916, 319268603312882L));
        // Both option fields are already set here, because Java runs field initializers right
        // after the super call and before the rest of the constructor body.
        this.addSettings(new ReflectiveNode[] { this.primaryLabel, this.secondaryLabel });
    }

    /**
     * First target of every site made by bootstrap: args holds the call's own arguments, and the
     * last one must be a boxed Long member code or the cast fails.
     */
    private static final Object invokeBootstrap(final MethodHandles.Lookup lookup, final MutableCallSite site, final String spec, final MethodType type, final Object[] args) {
        try {
            final MethodHandle m = resolveHandle(lookup, site, spec, type, (long)args[args.length - 1]);
            // Retargets the site so later calls go straight to the member handle, cast to the
            // site's exact type, without resolving again.
            site.setTarget(MethodHandles.explicitCastArguments(m, type));
            // This first call still needs a result, so the fresh handle is spread over the
            // collected arguments and invoked now.
            return m.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable t) {
            // Rethrows the throwable as it is, checked ones included, without wrapping.
            throw rethrowUnchecked(t);
        }
    }

    // The first character of the spec selects the kind of member handle to look up.
    private static final MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite site, final String spec, final MethodType callType, final long id) {
        // Declared outside the try so the error message can name whichever member was found before
        // the failure.
        Method m = null;
        Field f = null;
        final char kind = spec.charAt(0);
        try {
            MethodHandle direct2;
            if (kind != '\u00d3' && kind != '\u00b5' && kind != '\u00cb' && kind != '\u00c9') {
                m = resolveMethod(id);
                final Class clazz = m.getDeclaringClass();
                final String text = m.getName();
                final MethodType mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (kind == '\u00f6') {
                    direct2 = lookup.findVirtual(clazz, text, mt);
                }
                else if (kind == 'o') {
                    direct2 = lookup.findStatic(clazz, text, mt);
                }
                else {
                    direct2 = lookup.findSpecial(clazz, text, mt, clazz);
                }
            }
            else {
                f = resolveField(id);
                final Class clazz = f.getDeclaringClass();
                final String name = f.getName();
                final Class<?> type = f.getType();
                if (kind == '\u00d3') {
                    direct2 = lookup.findGetter(clazz, name, (Class)type);
                }
                else if (kind == '\u00b5') {
                    direct2 = lookup.findSetter(clazz, name, (Class)type);
                }
                else if (kind == '\u00cb') {
                    direct2 = lookup.findStaticGetter(clazz, name, (Class)type);
                }
                else {
                    direct2 = lookup.findStaticSetter(clazz, name, (Class)type);
                }
            }
            final MethodHandle mh = direct2;
            // The site passes the member code as its last argument, a long, so a long parameter is
            // inserted at that position and ignored. For a site of type (Object,long)int, a getter
            // handle (Object)int becomes (Object,long)int.
            return MethodHandles.dropArguments(mh, callType.parameterCount() - 1, new Class[] { Long.TYPE });
        }
        catch (Exception e) {
            final StringBuilder sb = new StringBuilder();
            // Only Exceptions land here; the message joins the exception class, the field or
            // method found so far (or " null " when neither was) and the exception text.
            sb.append(e.getClass().getName()).append(" : ").append((f != null) ? f.toString() : ((m != null) ? m.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Bootstrap for dynamic call sites; the name becomes the spec whose first character
     * resolveHandle reads.
     */
    private static final CallSite bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        final MutableCallSite cs = new MutableCallSite(type);
        try {
            // asCollector packs all of the site's arguments into one Object[], and insertArguments
            // fixes the lookup, site, name and type in front, so the target takes just the call
            // arguments.
            MethodHandle mh = MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[] { lookup, cs, name, type });
            // explicitCastArguments adapts the Object-typed target to the site's exact type, which
            // setTarget requires.
            mh = MethodHandles.explicitCastArguments(mh, type);
            cs.setTarget(mh);
            return cs;
        }
        catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    /**
     * Returns the first method declared directly in clazz, of any access, whose name matches and
     * whose return and parameter types are the identical Class objects; inherited methods are not
     * looked at.
     */
    private static final Method findDeclaredMethod(final Class clazz, final String name, final Class rt, final int np, final Class[] params) {
        final Method[] ml = clazz.getDeclaredMethods();
        for (int i = 0; i < ml.length; ++i) {
            final Method m = ml[i];
            if (m.getName().equals(name) && m.getReturnType() == rt) {
                final Class[] ptl = m.getParameterTypes();
                if (ptl.length == np) {
                    int j;
                    // Advances j while parameter types match; j reaches np only when all of them
                    // do, and an np of zero matches a no-argument method at once.
                    for (j = 0; j < np && ptl[j] == params[j]; ++j) {}
                    if (j == np) {
                        return m;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same exact-match rule for fields: declared in clazz itself, same name and the identical
     * type.
     */
    private static final Field findDeclaredField(final Class clazz, final String name, final Class type) {
        final Field[] fl = clazz.getDeclaredFields();
        for (int i = 0; i < fl.length; ++i) {
            final Field f = fl[i];
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
        }
        return null;
    }

    // Decodes the cached spec string of the slot addressed by the code and returns the slot index.
    private static final int decodeEntry(final long code) {
        // The bits from 46 upward give the slot index, which must be below 5 for both tables.
        final int id = (int)(code >>> 46);
        // Already decoded: the text is reused, so each slot is decoded at most once.
        if (decodedStrings[id] != null) {
            return id;
        }
        final Object data = resolvedCache[id];
        // A slot already holding a resolved object needs no text.
        if (!(data instanceof String)) {
            return id;
        }
        final String enc = (String)data;
        final int shift = 42;
        final int mask = 0x3F;
        // Six bits from bit 42 upward pick the amount subtracted from every key byte; the switch
        // lists an amount for each value 0 to 62, and 63 takes the default.
        final int enc1 = (int)(code >>> shift & (long)mask);
        int adj;
        switch (enc1) {
            case 0: {
                adj = 58;
                break;
            }
            case 1: {
                adj = 22;
                break;
            }
            case 2: {
                adj = 42;
                break;
            }
            case 3: {
                adj = 24;
                break;
            }
            case 4: {
                adj = 25;
                break;
            }
            case 5: {
                adj = 61;
                break;
            }
            case 6: {
                adj = 28;
                break;
            }
            case 7: {
                adj = 39;
                break;
            }
            case 8: {
                adj = 9;
                break;
            }
            case 9: {
                adj = 52;
                break;
            }
            case 10: {
                adj = 43;
                break;
            }
            case 11: {
                adj = 48;
                break;
            }
            case 12: {
                adj = 6;
                break;
            }
            case 13: {
                adj = 45;
                break;
            }
            case 14: {
                adj = 36;
                break;
            }
            case 15: {
                adj = 30;
                break;
            }
            case 16: {
                adj = 14;
                break;
            }
            case 17: {
                adj = 40;
                break;
            }
            case 18: {
                adj = 26;
                break;
            }
            case 19: {
                adj = 33;
                break;
            }
            case 20: {
                adj = 12;
                break;
            }
            case 21: {
                adj = 63;
                break;
            }
            case 22: {
                adj = 50;
                break;
            }
            case 23: {
                adj = 38;
                break;
            }
            case 24: {
                adj = 10;
                break;
            }
            case 25: {
                adj = 17;
                break;
            }
            case 26: {
                adj = 56;
                break;
            }
            case 27: {
                adj = 57;
                break;
            }
            case 28: {
                adj = 2;
                break;
            }
            case 29: {
                adj = 49;
                break;
            }
            case 30: {
                adj = 4;
                break;
            }
            case 31: {
                adj = 54;
                break;
            }
            case 32: {
                adj = 7;
                break;
            }
            case 33: {
                adj = 32;
                break;
            }
            case 34: {
                adj = 47;
                break;
            }
            case 35: {
                adj = 5;
                break;
            }
            case 36: {
                adj = 55;
                break;
            }
            case 37: {
                adj = 51;
                break;
            }
            case 38: {
                adj = 21;
                break;
            }
            case 39: {
                adj = 34;
                break;
            }
            case 40: {
                adj = 3;
                break;
            }
            case 41: {
                adj = 1;
                break;
            }
            case 42: {
                adj = 11;
                break;
            }
            case 43: {
                adj = 35;
                break;
            }
            case 44: {
                adj = 20;
                break;
            }
            case 45: {
                adj = 18;
                break;
            }
            case 46: {
                adj = 60;
                break;
            }
            case 47: {
                adj = 53;
                break;
            }
            case 48: {
                adj = 0;
                break;
            }
            case 49: {
                adj = 15;
                break;
            }
            case 50: {
                adj = 31;
                break;
            }
            case 51: {
                adj = 13;
                break;
            }
            case 52: {
                adj = 27;
                break;
            }
            case 53: {
                adj = 41;
                break;
            }
            case 54: {
                adj = 44;
                break;
            }
            case 55: {
                adj = 37;
                break;
            }
            case 56: {
                adj = 29;
                break;
            }
            case 57: {
                adj = 19;
                break;
            }
            case 58: {
                adj = 16;
                break;
            }
            case 59: {
                adj = 8;
                break;
            }
            case 60: {
                adj = 59;
                break;
            }
            case 61: {
                adj = 46;
                break;
            }
            case 62: {
                adj = 23;
                break;
            }
            default: {
                adj = 62;
                break;
            }
        }
        final int adjust = adj;
        final int[] key = new int[6];
        // Six 7-bit groups of the low 42 bits become the key, highest group first: i = 0 reads
        // bits 35 to 41 and i = 5 reads bits 0 to 6.
        for (int i = 0; i < 6; ++i) {
            final int shift2 = 7 * (6 - i - 1);
            final int kb = (int)(code >>> shift2 & 127L) - adjust;
            // Subtraction wraps modulo 128: a group of 100 with an adjust of 58 gives 42, and a
            // group of 10 gives 10 - 58 + 128 = 80.
            key[i] = ((kb < 0) ? (kb + 128) : kb);
        }
        final char[] chars = enc.toCharArray();
        // Characters are XORed with the key bytes in turn, the key repeating every six characters.
        for (int i = 0; i < chars.length; ++i) {
            final int k = key[i % key.length];
            // A zero key byte ends decoding, leaving that character and all later ones unchanged.
            if (k == 0) {
                break;
            }
            chars[i] ^= (char)k;
        }
        // Only the text is cached here; the slot in resolvedCache keeps its String until a
        // resolver replaces it.
        decodedStrings[id] = new String(chars);
        return id;
    }

    // The spec holds the owner class, the method name, the parameter classes and the return class, separated by '\b'.
    private static final Method resolveMethod(final long code) {
        // Once resolved the slot holds a Method, so repeat calls return the cached one.
        final int id = decodeEntry(code);
        final Object info = resolvedCache[id];
        if (!(info instanceof String)) {
            return (Method)info;
        }
        final String spec = decodedStrings[id];
        int p = spec.indexOf(8);
        // Class references inside the spec are base-36 numbers that are themselves codes for
        // resolveClass, so resolving a method can decode and cache other slots.
        final Class cls1 = resolveClass(Long.parseLong(spec.substring(0, p), 36));
        int pp = p + 1;
        p = spec.indexOf(8, pp);
        final String name = spec.substring(pp, p);
        pp = p + 1;
        // Counts the separators after the name: np ends the loop equal to that count, and --np
        // removes the return type. For cls\bname\bA\bB\bR\b, three separators follow, so np is 2,
        // with A and B as parameters and R as return type; every type, the last included, must end
        // with \b.
        int np = -1;
        int ppz = p;
        do {
            ++np;
            ++ppz;
        } while ((ppz = spec.indexOf(8, ppz)) > -1);
        --np;
        final Class[] params = new Class[np];
        Class rt = null;
        // The last of the np + 1 types read is the return type; the rest fill params in order.
        for (int i = 0; i < np + 1; ++i) {
            p = spec.indexOf(8, pp);
            final Class ptc = resolveClass(Long.parseLong(spec.substring(pp, p), 36));
            if (i < np) {
                params[i] = ptc;
            }
            else {
                rt = ptc;
            }
            pp = p + 1;
        }
        // First pass walks the superclass chain for a directly declared match, stopping at
        // java.lang.Object; a match is stored in the slot before it is returned.
        Class test = cls1;
        while (true) {
            final Method m = findDeclaredMethod(test, name, rt, np, params);
            if (m != null) {
                return (Method)(resolvedCache[id] = m);
            }
            if (test.getName().equals("java.lang.Object")) {
                break;
            }
            // A null superclass, as for an interface, ends this pass.
            if ((test = test.getSuperclass()) == null) {
                resolveClass(249200205939450L);
                break;
            }
        }
        // Second pass checks, for each class on the chain, its interfaces depth first, so a method
        // declared in one of the classes takes precedence over an interface method.
        test = cls1;
        while (true) {
            final Class[] intfl = test.getInterfaces();
            if (intfl != null) {
                for (int j = 0; j < intfl.length; ++j) {
                    final Method m = findInheritedMethod(intfl[j], name, rt, np, params);
                    if (m != null) {
                        return (Method)(resolvedCache[id] = m);
                    }
                }
            }
            if (test.getName().equals("java.lang.Object")) {
                break;
            }
            if ((test = test.getSuperclass()) == null) {
                // Where the chain ends at null, the walk goes on from the class resolved from a
                // fixed code.
                test = resolveClass(249200205939450L);
            }
        }
        // No match anywhere: the message lists the starting class, return type, name and parameter
        // types.
        final StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ").append(cls1.getName()).append(' ').append(rt.getName()).append(' ').append(name).append('(');
        for (int k = 0; k < np; ++k) {
            sb.append(params[k].getName());
            if (k + 1 < np) {
                sb.append(", ");
            }
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    /**
     * Returns the cached Class for the slot, or loads it by its decoded name with Class.forName
     * and caches it; load failures become a RuntimeException carrying the original text.
     */
    private static final Class resolveClass(final long code) {
        final int id = decodeEntry(code);
        final Object info = resolvedCache[id];
        try {
            Class cls;
            if (info instanceof String) {
                cls = Class.forName(decodedStrings[id]);
                resolvedCache[id] = cls;
                return cls;
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class)info;
    }

    /**
     * Checks clazz itself, then each of its superinterfaces recursively in getInterfaces order,
     * returning the first hit.
     */
    private static final Field findInheritedField(final Class clazz, final String name, final Class type) {
        Field f = findDeclaredField(clazz, name, type);
        if (f != null) {
            return f;
        }
        final Class[] intfl = clazz.getInterfaces();
        if (intfl != null) {
            for (int j = 0; j < intfl.length; ++j) {
                f = findInheritedField(intfl[j], name, type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Method counterpart of findInheritedField, with the same depth-first order over
     * superinterfaces.
     */
    private static final Method findInheritedMethod(final Class clazz, final String name, final Class rt, final int np, final Class[] params) {
        Method m = findDeclaredMethod(clazz, name, rt, np, params);
        if (m != null) {
            return m;
        }
        final Class[] intfl = clazz.getInterfaces();
        if (intfl != null) {
            for (int j = 0; j < intfl.length; ++j) {
                m = findInheritedMethod(intfl[j], name, rt, np, params);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    // The spec holds the owner class, the field name and the field type, separated by '\b'.
    private static final Field resolveField(final long code) {
        // Here the spec has no trailing separator: the type code runs from after the name to the
        // end of the text.
        final int id = decodeEntry(code);
        final Object info = resolvedCache[id];
        if (!(info instanceof String)) {
            return (Field)info;
        }
        final String spec = decodedStrings[id];
        final int p = spec.indexOf(8);
        final Class cls1 = resolveClass(Long.parseLong(spec.substring(0, p), 36));
        int pp = p + 1;
        final int p2 = spec.indexOf(8, pp);
        final String name = spec.substring(pp, p2);
        pp = p2 + 1;
        final Class type = resolveClass(Long.parseLong(spec.substring(pp), 36));
        // Walks the superclass chain up to, but not including, the class named java.lang.Object,
        // checking each class's declared fields and then its interfaces; a null superclass is
        // replaced by the class from a fixed code.
        for (Class test = cls1; !test.getName().equals("java.lang.Object"); test = ((test.getSuperclass() == null) ? resolveClass(249200205939450L) : test.getSuperclass())) {
            final Field f = findDeclaredField(test, name, type);
            if (f != null) {
                // Storing the Field in the slot makes the next call return it from the check at
                // the top.
                return (Field)(resolvedCache[id] = f);
            }
            final Class[] intfl = test.getInterfaces();
            if (intfl != null) {
                for (int j = 0; j < intfl.length; ++j) {
                    final Field f2 = findInheritedField(intfl[j], name, type);
                    if (f2 != null) {
                        return (Field)(resolvedCache[id] = f2);
                    }
                }
            }
        }
        final StringBuffer sb = new StringBuffer();
        sb.append("NoSuchFieldException in ").append(cls1.getName()).append(' ').append(type.getName()).append(' ').append(name);
        throw new RuntimeException(sb.toString());
    }

    /**
     * The cast to the type variable is unchecked after erasure, so any throwable, checked or not,
     * leaves as it is; the RuntimeException return type only lets callers write throw before the
     * call.
     */
    private static final <T extends Throwable> java.lang.RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 holds this method's call site; the first call builds it through the bootstrap handle
     * with type (int,long)String, and a failed link is stored as its error.
     */
    private static final String linkText0(final int index, final long key) {
        CallLinkage linkage = CallLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                linkage = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's exact type, which the int and long arguments and the
            // String cast supply; any throwable from the target is rethrown unchanged by pass.
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches a handle looked up as a static method of this class with bootstrap's type; a
     * reflective failure is turned into the matching LinkageError and cached too, so every later
     * call rethrows it.
     */
    private static final MethodHandle bootstrapHandle() {
        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(DynamicLinker6.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linkage = CallLinkage.keep(1, null, CallLinkage.failure(error));
            }
            catch (LinkageError error2) {
                linkage = CallLinkage.keep(1, null, error2);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Same parameter list as bootstrap: lookup, name and type, returning a CallSite.
     */
    private static final MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * Type of the text call sites: an int index and a long key in, a String out.
     */
    private static final MethodType stringType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    /**
     * Same scheme as linkText0, with its own site in cell 2.
     */
    private static final String linkText1(final int index, final long key) {
        CallLinkage linkage = CallLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                linkage = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same scheme again, with cell 3; the constructor uses it for the info text.
     */
    private static final String linkText2(final int index, final long key) {
        CallLinkage linkage = CallLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                linkage = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Cell 4 caches the handle that bootstrap installs in each site's first target, looked up with
     * invokeType, which has invokeBootstrap's parameter list.
     */
    private static final MethodHandle invokeHandle() {
        CallLinkage linkage = CallLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(4, MethodHandles.lookup().findStatic(DynamicLinker6.class, "", invokeType()), null);
            }
            catch (ReflectiveOperationException error) {
                linkage = CallLinkage.keep(4, null, CallLinkage.failure(error));
            }
            catch (LinkageError error2) {
                linkage = CallLinkage.keep(4, null, error2);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static final MethodType invokeType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    /**
     * Initialized before the constructor body runs, defaulting to true, with its label from
     * linkText0.
     */
    public BooleanOption primaryLabel = BooleanOption.create(this, linkText0(914, 319268603312882L), true);

    /**
     * Second option, also defaulting to true, labelled through linkText1.
     */
    public BooleanOption secondaryLabel = BooleanOption.create(this, linkText1(915, 319268603312882L), true);

    /**
     * Holds, per cell index, one lazily made value or the LinkageError raised while making it.
     */
    private static final class CallLinkage
    {
        /**
         * Five cells, indexed 0 to 4 as used by linkText0, bootstrapHandle, linkText1, linkText2
         * and invokeHandle.
         */
        static final AtomicReferenceArray<CallLinkage> cells;
        final Object value;
        final LinkageError error;

        CallLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * A stored error is thrown on every access, so a failed link keeps failing the same way
         * instead of being retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * compareAndSet keeps only the first entry stored for an index; a thread that loses the
         * race gets the winner's entry from the final get.
         */
        static CallLinkage keep(final int index, final Object value, final LinkageError error) {
            CallLinkage.cells.compareAndSet(index, null, new CallLinkage(value, error));
            return CallLinkage.cells.get(index);
        }

        /**
         * Runs the bootstrap with args (lookup, name, type) and insists on a CallSite whose target
         * type equals args[2]; Errors pass through and other throwables become
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error m) {
                throw m;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first a Lookup, runs it, and
         * passes the result through an identity handle for the class in args[2], which converts or
         * rejects it.
         */
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error m) {
                throw m;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as it is; otherwise the checks run in order, the last
         * matching one sets the type, and IncompatibleClassChangeError is the fallback.
         */
        static LinkageError failure(final ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(error.getMessage());
            }
            // The cause is the original cause when present, else the reflective exception itself.
            linkageError.initCause((error.getCause() == null) ? error : error.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, used by the text helpers.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable error) throws T {
            throw (T) error;
        }

        static {
            cells = new AtomicReferenceArray<CallLinkage>(5);
        }
    }
}
