/*
 * Draws a small on-screen element that shows a rate value read from a RateModule, formatted by a
 * ValueFormatter. When the rate is exactly zero it shows fallback text instead, and it always adds
 * a suffix. Each display string comes from one of four decode helpers. Each helper builds a call
 * site in its own Linkage slot on first use and then invokes that site's target with an (index,
 * key) pair. The rest of the file is a runtime linker: bootstrap creates a MutableCallSite whose
 * first call runs invokeTarget, which resolves a field or method from the call's trailing long key
 * through createHandle, retargets the site and makes the call. Resolution runs decodeName, then
 * resolveClass, resolveField or resolveMethod, over two static tables that the static initializer
 * fills before any lookup.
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

public class RateDisplay extends BaseScreen {

    /**
     * Set once in the constructor from the module that the base class was given.
     */
    private RateModule rateModule;
    /**
     * Field initializers run after super() returns but before the rest of the constructor body, so
     * slot 0's call site is linked while the object is still being built; a linkage failure here
     * makes construction throw.
     */
    private ValueFormatter formatter = new ValueFormatter(decodeString(3125, 285938988685297L));

    public RateDisplay() {
        // The base class is given the module type, and getModule's result is cast back to it; a
        // module of any other type makes that cast throw ClassCastException.
        super(RateModule.class);
        rateModule = (RateModule) getModule();
    }

    @Override
    public String getName() {
        // Only the first call pays for linking slot 3; later calls reuse the stored call site and
        // only invoke its target.
        return decodeText(3128, 285938988685297L);
    }

    @Override
    public double getHeight() {
        return 20;
    }

    @Override
    public double getWidth() {
        return 50;
    }

    @Override
    public void render() {
        // A renderer is fetched from the global context on every frame with arguments 1.0 and true
        // rather than being kept in a field.
        FontRenderer2 renderer = AppContext.instance.getFontManager().getRenderer(1.0, true);

        // The value is formatted even when the zero check below then replaces it.
        String s = formatter.format(rateModule.getCurrentRate());

        // A plain float equality test: both 0.0F and -0.0F pick the fallback, while NaN or a tiny
        // value such as 1e-9F still goes through the formatter.
        if (rateModule.getCurrentRate() == 0.0F) { // no value yet: show the fallback text
            s = decodeFallback(3126, 285938988685297L);
        }

        // The suffix is added to whichever text was chosen, and the text is drawn 5 units right of
        // and 5.5 units below the element origin in the highlight colour.
        renderer.drawString(s + decodeSuffix(3127, 285938988685297L), this.getX() + 5.0, this.getY() + 5.5, this.getHighlightColor());
    }

    /**
     * Creates a call site whose first invocation gathers its own arguments and hands them to the
     * GETSITE_BSM handle. Example for mt (int,long)String: asCollector packs the two arguments
     * into an Object[], insertArguments binds lookup, cs, name and mt in front, and
     * explicitCastArguments gives the result the type (int,long)String, so setTarget accepts it.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType mt) {
        MutableCallSite cs = new MutableCallSite(mt);
        MethodHandle target;
        try {
            target = GETSITE_BSM();
            target = target.asCollector(Object[].class, mt.parameterCount());
            target = MethodHandles.insertArguments(target, 0, lookup, cs, name, mt);
            target = MethodHandles.explicitCastArguments(target, mt);
            cs.setTarget(target);
            return cs;
        } catch (Exception e) {
            // The message carries only the name and the type; the original exception is kept as
            // the cause.
            throw new RuntimeException("" + " : " + name + " : " +
                mt.toString(), e);
        }
    }

    /**
     * Precondition: the last argument of every call through these sites is a boxed long key, and
     * the cast throws ClassCastException otherwise. The key selects the member, the site is
     * retargeted so later calls go straight to the member, and this call runs with all its
     * arguments, including the key that the resolved handle ignores.
     */
    private static Object invokeTarget(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType mt,
                                       Object[] as) {
        try {
            long key = (Long) as[as.length - 1];
            MethodHandle target = createHandle(lookup, site, name, mt, key);
            // The site is retargeted before the invoke, so it stays linked even when this first
            // call throws.
            site.setTarget(MethodHandles.explicitCastArguments(target, mt));

            Object o;
            MethodHandle h = target.asSpreader(Object[].class, as.length);
            o = h.invoke(as);

            return o;
        } catch (Throwable t) {
            // Any throwable, checked or not, leaves here unwrapped.
            throw rethrow(t);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so the compiler accepts rethrowing a
     * checked throwable. The return type only lets callers write "throw rethrow(t)"; the method
     * never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite cs, String name, MethodType mt
        , long k) {
        MethodHandle target;
        Field field = null;
        Method method = null;
        try {
            Class<?> cls;
            String mbr;
            Class<?> typ;
            // The first character of the site name picks the kind of handle. 'C', 'ö', 'Â' and 'å'
            // give an instance getter, instance setter, static getter and static setter. 'f' gives
            // findVirtual, 'Å' gives findStatic, and any other character gives findSpecial. An
            // empty name makes charAt throw, and the catch below reports it with " null ".
            char o = name.charAt(0);
            if (o == 'C' || o == 'ö' || o == 'Â' || o == 'å') {
                field = resolveField(k);
                cls = field.getDeclaringClass();
                mbr = field.getName();
                typ = field.getType();
                if ( o == 'C' ) {
                    target = lookup.findGetter(cls, mbr, typ);
                } else if ( o == 'ö') {
                    target = lookup.findSetter(cls, mbr, typ);
                } else if ( o == 'Â') {
                    target = lookup.findStaticGetter(cls, mbr, typ);
                } else {
                    target = lookup.findStaticSetter(cls, mbr, typ);
                }
            } else {
                method = resolveMethod(k);
                cls = method.getDeclaringClass();
                mbr = method.getName();
                // The type is rebuilt from the reflected method's exact declared types; the caller
                // later adapts it to the site type with explicitCastArguments.
                MethodType mt2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (o == 'f') {
                    target = lookup.findVirtual(cls, mbr, mt2);
                } else if (o == 'Å') {
                    target = lookup.findStatic(cls, mbr, mt2);
                } else {
                    // The declaring class itself serves as the special caller, so this lookup must
                    // have private access to it.
                    target = lookup.findSpecial(cls, mbr, mt2, cls);
                }
            }
            // A long parameter is inserted at the last position of the site type, so the handle
            // accepts and ignores the trailing key. Example: a virtual getter of type (Owner)Value
            // behind site type (Owner,long)Value has parameterCount 2, so a long is dropped at
            // index 1, giving (Owner,long)Value.
            target = MethodHandles.dropArguments(target, mt.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names whichever member was resolved before the failure, or " null " if
            // none was.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ?
                method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
        return target;
    }

    // Decodes the table entry selected by the key's top bits, using the key's low bits as XOR offsets.
    private static int decodeName(long k) {
        // The top 18 bits of the key give the table slot, which must be below the table length of
        // 5 or the array access throws.
        int i = (int) (k >>> 46);
        // A non-null intClbs entry means the slot was already decoded or was preseeded, so the
        // stored text is reused.
        if (intClbs[i] != null) return i;

        Object o = resolvedCache[i];
        if (!(o instanceof String)){
            return i;  // already cached
        }

        int m;
        // Bits 42 to 47 select a shift m from a fixed 64-entry table; selector 63 falls to the
        // default.
        switch ((int) (k >>> 42 & 0x3fL)) {
            case 0: m = 45; break;
            case 1: m = 40; break;
            case 2: m = 53; break;
            case 3: m = 48; break;
            case 4: m = 0; break;
            case 5: m = 46; break;
            case 6: m = 44; break;
            case 7: m = 41; break;
            case 8: m = 47; break;
            case 9: m = 49; break;
            case 10: m = 57; break;
            case 11: m = 50; break;
            case 12: m = 6; break;
            case 13: m = 56; break;
            case 14: m = 12; break;
            case 15: m = 51; break;
            case 16: m = 31; break;
            case 17: m = 5; break;
            case 18: m = 20; break;
            case 19: m = 4; break;
            case 20: m = 59; break;
            case 21: m = 1; break;
            case 22: m = 25; break;
            case 23: m = 13; break;
            case 24: m = 21; break;
            case 25: m = 33; break;
            case 26: m = 36; break;
            case 27: m = 55; break;
            case 28: m = 8; break;
            case 29: m = 58; break;
            case 30: m = 19; break;
            case 31: m = 16; break;
            case 32: m = 17; break;
            case 33: m = 60; break;
            case 34: m = 15; break;
            case 35: m = 11; break;
            case 36: m = 10; break;
            case 37: m = 62; break;
            case 38: m = 32; break;
            case 39: m = 30; break;
            case 40: m = 3; break;
            case 41: m = 18; break;
            case 42: m = 54; break;
            case 43: m = 35; break;
            case 44: m = 9; break;
            case 45: m = 52; break;
            case 46: m = 37; break;
            case 47: m = 23; break;
            case 48: m = 38; break;
            case 49: m = 26; break;
            case 50: m = 7; break;
            case 51: m = 27; break;
            case 52: m = 29; break;
            case 53: m = 22; break;
            case 54: m = 14; break;
            case 55: m = 34; break;
            case 56: m = 43; break;
            case 57: m = 28; break;
            case 58: m = 39; break;
            case 59: m = 24; break;
            case 60: m = 42; break;
            case 61: m = 61; break;
            case 62: m = 2; break;
            default:
                m = 63; break;
        }
        // The low 42 bits are split into six 7-bit fields, highest first, and each field minus m,
        // wrapped into 0..127, becomes one offset. Example: a field of 10 with m = 45 gives 10 -
        // 45 = -35, plus 128 = 93.
        int[] offsets = new int[6];
        for (int h = 0; h < offsets.length; h++) {
            int shift = 7 * (5 - h);
            long mask = 127L << shift;
            int nv = (int) ((k & mask) >>> shift);
            int wr = nv - m;
            if (wr < 0) {
                wr += 128;
            }
            offsets[h] = wr;
        }
        char[] rs = ((String) o).toCharArray();
        // Characters are XORed with the offsets in turn, cycling every six. The first zero offset
        // stops the loop, so if offsets[2] is 0, only characters 0 and 1 change.
        for (int h = 0; h < rs.length; h++) {
            int idx = h % offsets.length;
            int offset = offsets[idx];
            if (offset == 0) {
                break;
            }
            rs[h] = (char) (rs[h] ^ offset);
        }
        // Storing the decoded text marks the slot as decoded for later calls.
        intClbs[i] = new String(rs);
        return i;
    }

    private static Field resolveField(long key) {
        int i = decodeName(key);
        Object o = resolvedCache[i];
        // The decoded text must read classKey, '\b', fieldName, '\b', typeKey. Each key is base-36
        // text parsed to a long and resolved through resolveClass on the same tables, and a
        // missing separator makes substring throw.
        if (o instanceof String) {
            String s = intClbs[i];
            int spos;
            spos = s.indexOf('\b');
            String clbName = s.substring(0, spos);
            Class<?> cls = resolveClass(Long.parseLong(clbName, 36));
            int lastPos = spos + 1;
            spos = s.indexOf('\b', lastPos);
            String fieldName = s.substring(lastPos, spos);
            lastPos = spos + 1;
            String fieldTypeName = s.substring(lastPos);
            Class<?> typ = resolveClass(Long.parseLong(fieldTypeName, 36));
            Field field = null;
            Class<?> cl = cls;
            // Search order for each class in the chain: its own declared fields, then its
            // interfaces depth-first, then its superclass. The search stops with an exception
            // after java.lang.Object has been checked.
            while (true) {
                field = findDeclaredField(cl, fieldName, typ);
                if (field != null) {
                    resolvedCache[i] = field;
                    return field;
                }
                Class<?>[] sif = cl.getInterfaces();
                if (sif != null) {
                    for (int k = 0; k < sif.length; k++) {
                        field = findInheritedField(sif[k], fieldName, typ);
                        if (field != null) {
                            resolvedCache[i] = field;
                            return field;
                        }
                    }
                }
                if (cl.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(typ.getName()).append
                        (' ').append(fieldName);
                    throw new RuntimeException(sb.toString());
                }
                cl = cl.getSuperclass();
                // A null superclass means cl is an interface or a primitive type; the walk then
                // continues from the class resolved from a fixed key.
                if (cl == null) {
                    cl = resolveClass(270674128526692L);
                }
            }
        }
        // On a cache hit the slot already holds a Field, and no search runs.
        return (Field) o;
    }

    private static Method resolveMethod(long key) {
        int i = decodeName(key);
        Object o = resolvedCache[i];
        // The decoded text must read classKey, '\b', methodName, '\b', then one base-36 type key
        // per entry, each ending in '\b', with the last entry being the return type. Example:
        // "…\bname\bP\bR\b" counts pcount = 2, giving one parameter P and return type R.
        if (o instanceof String) {
            String s = intClbs[i];
            int spos;
            spos = s.indexOf('\b');
            String clbName = s.substring(0, spos);
            Class<?> cls = resolveClass(Long.parseLong(clbName, 36));
            int lastPos = spos + 1;
            spos = s.indexOf('\b', lastPos);
            String methodName = s.substring(lastPos, spos);
            int pcount = -1;
            int lp = spos;  // last pos
            do {
                pcount += 1;
                lp += 1;
                lp = s.indexOf('\b', lp);
            } while (lp > -1);
            // With no type entries pcount is 0 and this array size is -1, which throws
            // NegativeArraySizeException.
            Class<?>[] prms = new Class<?>[pcount - 1];  // parameters array
            Class<?> mType = null;  // return type
            lastPos = spos + 1;
            for (int p = 0; p < pcount; p++) {
                spos = s.indexOf('\b', lastPos);
                String typeName = s.substring(lastPos, spos);
                lastPos = spos + 1;
                mType = resolveClass(Long.parseLong(typeName, 36));
                if (p < prms.length) {
                    prms[p] = mType;
                }
            }
            Method method = null;
            Class<?> cl = cls;
            // First pass: methods declared along the superclass chain. The second pass below
            // searches the interfaces of each class in that chain.
            while (true) {
                method = findDeclaredMethod(cl, methodName, mType, prms.length, prms);
                if (method != null) {
                    resolvedCache[i] = method;
                    return method;
                }
                if (cl.getName().equals("java.lang.Object")) {
                    break;
                }
                cl = cl.getSuperclass();
                // The fixed key is still resolved, which fills its cache slot, but its class is
                // not searched in this pass.
                if (cl == null) {
                    resolveClass(270674128526692L);
                    break;
                }
            }
            cl = cls;
            while (true) {
                Class<?>[] sif = cl.getInterfaces();
                if (sif != null) {
                    for (int k = 0; k < sif.length; k++) {
                        method = findInheritedMethod(sif[k], methodName, mType, prms.length, prms);
                        if (method != null) {
                            resolvedCache[i] = method;
                            return method;
                        }
                    }
                }
                if (cl.getName().equals("java.lang.Object")) {
                    break;
                }
                cl = cl.getSuperclass();
                if (cl == null) {
                    cl = resolveClass(270674128526692L);
                }
            }
            // Reached only when both passes fail; the message lists the owner, the return type,
            // the name and the parameter types.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(mType.getName()).append
                (' ').append(methodName);
            sb.append('(');
            for (int k = 0; k < prms.length; k++) {
                sb.append(prms[k].getName());
                if ((k + 1) < prms.length) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) o;
    }

    /**
     * Matches the name and the exact field type (identity, not assignability) and returns the
     * first match in getDeclaredFields order, or null.
     */
    private static Field findDeclaredField(Class<?> cls, String fieldName, Class<?> fieldType) {
        Field[] fields = cls.getDeclaredFields();
        for (Field f : fields) {
            if (f.getName().equals(fieldName) && f.getType() == fieldType) {
                return f;
            }
        }
        return null;
    }

    /**
     * Checks the class itself, then each superinterface recursively, depth-first, and returns the
     * first hit.
     */
    private static Field findInheritedField(Class<?> cls, String fieldName, Class<?> fieldType) {
        Field field = findDeclaredField(cls, fieldName, fieldType);
        if (field != null) return field;
        Class<?>[] sif = cls.getInterfaces();
        if (sif != null) {
            for (int k = 0; k < sif.length; k++) {
                field = findInheritedField(sif[k], fieldName, fieldType);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Loads the class named by the decoded text and caches the Class object. Preseeded slots skip
     * loading: slot 1 already holds int.class, which Class.forName cannot load by name, so a key
     * pointing at slot 1 returns it straight from the cache.
     */
    private static Class<?> resolveClass(long l) {
        int i = decodeName(l);
        Object o = resolvedCache[i];
        Class<?> cls = null;

        try {
            if (o instanceof String) {
                cls = Class.forName(intClbs[i]);
                resolvedCache[i] = cls;
                return cls;
            }
        } catch (Exception e) {
            // Only the exception's text is carried into the RuntimeException.
            throw new RuntimeException(e.toString());
        }

        cls = (Class<?>) o;
        return cls;
    }

    /**
     * Requires an equal name, the identical return type, the same parameter count and identical
     * parameter types in order; the first such method in getDeclaredMethods order wins.
     */
    private static Method findDeclaredMethod(Class<?> cls, String methodName, Class<?> methodType, int parameterCount,
                                               Class<?>[] prms) {
        Method[] ms = cls.getDeclaredMethods();
        Method nm = null;  // named method
        for (Method m : ms) {
            if (m.getName().equals(methodName) && m.getReturnType() == methodType) {
                Class<?>[] p = m.getParameterTypes();
                if (p.length == parameterCount) {
                    int p2 = 0;
                    for (; p2 < parameterCount; p2++) {
                        if ((p[p2] != prms[p2])) {
                            break;
                        }
                    }
                    if (p2 == parameterCount) {
                        nm = m;
                        break;
                    }
                }
            }
        }
        return nm;
    }

    /**
     * Same depth-first search through interfaces as findInheritedField, but for methods.
     */
    private static Method findInheritedMethod(Class<?> cls, String methodName, Class<?> methodType,
                                                int parameterCount, Class<?>[] prms) {
        Method m = findDeclaredMethod(cls,  methodName, methodType, parameterCount, prms);
        if (m != null) return m;
        Class<?>[] sif = cls.getInterfaces();
        if (sif != null) {
            for (int k = 0; k < sif.length; k++) {
                m = findInheritedMethod(sif[k],  methodName, methodType, parameterCount, prms);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it. clbs has six slots:
     * 0, 3, 4 and 5 hold the string call sites, and 1 and 2 hold the two bootstrap handles.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> clbs = new AtomicReferenceArray(6);
        final Object r;
        final LinkageError e;

        Linkage(Object r, LinkageError e) {
            this.r = r;
            this.e = e;
        }

        /**
         * compareAndSet lets only the first writer store a slot; racing threads all return
         * whatever that first writer stored.
         */
        static Linkage keep(int n, Object v, LinkageError err) {
            clbs.compareAndSet(n, null, new Linkage(v, err));
            return clbs.get(n);
        }

        /**
         * A stored error is thrown again on every call, so a failed link fails every later use the
         * same way.
         */
        Object get() {
            if (e != null) {
                throw e;
            }
            return r;
        }

        /**
         * Calls a bootstrap handle with (lookup, name, type) and checks that it returns a CallSite
         * whose target type equals as[2]. Errors pass through unchanged; anything else becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle b, Object... as) {
            try {
                Object cs = b.invokeWithArguments(as);
                if (!(cs instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) cs).getTarget().type().equals(as[2])) {
                    throw new WrongMethodTypeException();
                }
                return cs;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Needs a handle whose first parameter is a Lookup and that takes at least two parameters;
         * its result goes through identity of the class in as[2], so a result of the wrong type
         * fails the cast.
         */
        static Object constant(MethodHandle b, Object... as) {
            try {
                if (b.type().parameterCount() < 2 || b.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) as[2]).invoke(b.invokeWithArguments(as));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception kind picks the error:
         * access, missing method or missing field, with IncompatibleClassChangeError for anything
         * else. The cause is set to e's own cause when it has one, otherwise to e.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError b = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                b = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                b = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                b = new NoSuchFieldError(e.getMessage());
            }
            b.initCause(e.getCause() == null ? e : e.getCause());
            return b;
        }

        /**
         * Same unchecked rethrow as rethrow above.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

    }


    /**
     * Uses slot 0. Only LinkageError is caught because Linkage.site wraps every non-Error failure
     * in BootstrapMethodError. invokeExact needs the call's static type to be exactly
     * (int,long)String, which the String cast and the primitive arguments supply.
     */
    private static String decodeString(int ix, long key) {
        Linkage cl = Linkage.clbs.get(0);
        if (cl == null) {
            try {
                cl = Linkage.keep(0, Linkage.site(CLSSITE_BSM(), MethodHandles.lookup(), "", DECODESTRING_MT()),
                    null);
            } catch (LinkageError e) {
                cl = Linkage.keep(0, null, e);
            }

        }

        try {
            return (String) ((CallSite) cl.get()).getTarget().invokeExact(ix, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Uses slot 1: a static method of this class with the BOOT_MT type, which makes a reflective
     * failure into its matching LinkageError.
     */
    private static MethodHandle CLSSITE_BSM() {
        Linkage cl = Linkage.clbs.get(1);
        if (cl == null) {
            try {
                cl = Linkage.keep(1, MethodHandles.lookup().findStatic(RateDisplay.class, "", BOOT_MT()),
                    null);
            } catch (ReflectiveOperationException e) {
                cl = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                cl = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) cl.get();
    }

    /**
     * The (Lookup, String, MethodType)CallSite shape, which matches bootstrap's parameters.
     */
    private static MethodType BOOT_MT() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * The type of each string call site: an int index and a long key returning a String.
     */
    private static MethodType DECODESTRING_MT() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Uses slot 2, looked up with BLD_MT; bootstrap binds the leading four arguments of this
     * handle.
     */
    private static MethodHandle GETSITE_BSM() {
        Linkage cl = Linkage.clbs.get(2);
        if (cl == null) {
            try {
                cl = Linkage.keep(2, MethodHandles.lookup().findStatic(RateDisplay.class, "", BLD_MT()),
                    null);
            } catch (ReflectiveOperationException e) {
                cl = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                cl = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) cl.get();
    }

    /**
     * Matches invokeTarget's parameter list, with the trailing Object[] collecting the site's own
     * arguments.
     */
    private static MethodType BLD_MT() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class,
            MethodType.class, Object[].class);
    }


    /**
     * Same pattern as decodeString but with its own slot 3, so it has a separate call site.
     */
    private static String decodeText(int ix, long key) {
        Linkage cl = Linkage.clbs.get(3);
        if (cl == null) {
            try {
                cl = Linkage.keep(3, Linkage.site(CLSSITE_BSM(), MethodHandles.lookup(), "", DECODESTRING_MT()),
                    null);
            } catch (LinkageError e) {
                cl = Linkage.keep(3, null, e);
            }

        }

        try {
            return (String) ((CallSite) cl.get()).getTarget().invokeExact(ix, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 4, linked on the first zero-rate frame.
     */
    private static String decodeFallback(int ix, long key) {
        Linkage cl = Linkage.clbs.get(4);
        if (cl == null) {
            try {
                cl = Linkage.keep(4, Linkage.site(CLSSITE_BSM(), MethodHandles.lookup(), "", DECODESTRING_MT()),
                    null);
            } catch (LinkageError e) {
                cl = Linkage.keep(4, null, e);
            }

        }

        try {
            return (String) ((CallSite) cl.get()).getTarget().invokeExact(ix, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 5, used on every render.
     */
    private static String decodeSuffix(int ix, long key) {
        Linkage cl = Linkage.clbs.get(5);
        if (cl == null) {
            try {
                cl = Linkage.keep(5, Linkage.site(CLSSITE_BSM(), MethodHandles.lookup(), "", DECODESTRING_MT()),
                    null);
            } catch (LinkageError e) {
                cl = Linkage.keep(5, null, e);
            }

        }

        try {
            return (String) ((CallSite) cl.get()).getTarget().invokeExact(ix, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }


    /**
     * Each slot holds either raw String text (not yet resolved) or a resolved Class, Field or
     * Method. intClbs holds the decoded text. Both have five entries, so every slot index from
     * decodeName must be 0..4.
     */
    private static final Object[] resolvedCache = new Object[5];
    private static final String[] intClbs = new String[resolvedCache.length];

    /**
     * Slot 1 is preseeded with both decoded text and int.class, so it never reaches Class.forName.
     * The other slots start as Strings, so decodeName treats them as unresolved.
     */
    private static void initTables() {
        Object[] ics = resolvedCache;
        String[] iclbs = intClbs;
        int i = 0;
        ics[i] = "";
        i = 1;
        iclbs[i] = "java/lang/Integer";
        ics[i] = int.class;
        i = 2;
        ics[i] = "";
        i = 3;
        ics[i] = "";
        i = 4;
        ics[i] = "";
    }

    static {
        // Runs at class initialization, before any static resolver is called, so the tables are
        // filled before the first lookup.
        initTables();
    }

}
