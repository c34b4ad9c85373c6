/*
 * Reads and writes one int and one reference value through two accessors built for each instance,
 * and also carries a runtime linker for keyed members. A 64-bit key names a slot in the constants
 * and names tables. decodeCell turns that slot's stored text into readable form once, and
 * resolveClass, resolveField and resolveMethod parse it into a class, field or method, caching the
 * result back in constants. bootstrap gives each dynamic call site a first target that, on its
 * first call, uses the trailing long key to resolve a member, installs a direct handle as the
 * site's new target and completes the call. LinkCell caches the call sites and handles that
 * stringSite0, stringSite1, bootstrapHandle and invokeHandle link lazily, including any linkage
 * failure.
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

public class MethodHandleBridge4 extends AbstractBridge {

    /**
     * Built for each instance; its first argument is the string that stringSite0 returns for its
     * int and long keys, and readInt and setInt delegate to this accessor.
     */
    private final Accessor2 intAccessor = newTypedBinding(stringSite0(6178, 337727049550186L), true,
            int.class);

    /**
     * Built like intAccessor, but its string comes through stringSite1 and it carries
     * Constants.OBJECT_TYPE; read and setRef delegate to it.
     */
    private final Accessor2 refAccessor = newTypedBinding(stringSite1(6179, 337727049550186L), true,
            Constants.OBJECT_TYPE);

    private static Component2[] handles;

    /**
     * Each slot holds the stored text while still unresolved, then the Class, Field or Method that
     * resolution writes back; code tests instanceof String to tell the two states apart. A key
     * whose top bits name a slot of 5 or more throws ArrayIndexOutOfBoundsException.
     */
    private static final Object[] constants = new Object[5];

    /**
     * Decoded text for each slot, filled by decodeCell; a non-null entry means that slot is never
     * decoded again.
     */
    private static final java.lang.String[] names = new java.lang.String[5];

    static {
        // Must run before any key is resolved, since decodeCell and the resolvers read these
        // tables; the instance field initializers rely on it having run when the class loaded.
        initConstants();
        if (getHandles() != null) {
            setHandles(new Component2[4]);
        }
    }

    /**
     * The two accessor fields are built by their initializers only after this super constructor
     * call returns.
     */
    public MethodHandleBridge4() {
        super(Constants.BRIDGE_ID);
    }

    /**
     * Scans only the methods declared on owner, so inherited members need the caller's hierarchy
     * walk. A match needs the same name, the identical return class and exactly i parameters that
     * are each the identical class in clsArr; no widening or subtype match is tried. Returns the
     * first match in getDeclaredMethods order, or null.
     */
    private static Method findDeclaredMethod(
            Class owner, String str, Class cls2, int i, Class[] clsArr)
    {
        Method[] findMethod = owner.getDeclaredMethods();
        for (Method method : findMethod) {
            if (method.getName().equals(str) && method.getReturnType() == cls2) {
                Class[] parms = method.getParameterTypes();
                if (parms.length == i) {
                    boolean sig = true;
                    for (int x = 0; x < i; x++) {
                        if (parms[x] != clsArr[x]) {
                            sig = false;
                            break;
                        }
                    }
                    if (sig) return method;
                }
            }
        }
        return null;
    }

    public Object read(
            Object o)
    {
        return refAccessor.getObject(o);
    }

    /**
     * Exact match on name and declared type among fields declared on owner only; returns null when
     * none, leaving superclasses and interfaces to resolveField.
     */
    private static Field findDeclaredField(
            Class owner, String str, Class cls)
    {
        Field[] findField = owner.getDeclaredFields();
        for (Field field : findField) {
            if (field.getName().equals(str) && field.getType() == cls) {
                return field;
            }
        }
        return null;
    }

    /**
     * Runs on the first call through a site built by bootstrap: objs holds that call's arguments,
     * whose last element must be the boxed long key, else the cast throws ClassCastException. The
     * resolved handle, cast to the site's type, becomes the new target so later calls skip this
     * method; the current call is then completed by spreading objs back into positional arguments.
     * Any Throwable, checked or not, leaves through rethrow unchanged.
     */
    private static Object invokeBootstrap(
            MethodHandles.Lookup lookup, MutableCallSite call_site, String str, MethodType mty2, Object[] objs)
    {
        try {
            MethodHandle handle = resolveHandle(lookup, call_site, str, mty2, (Long) objs[objs.length - 1]);
            call_site.setTarget(MethodHandles.explicitCastArguments(handle, mty2));
            return ((Object) (handle.asSpreader(Object[].class, objs.length).invoke(objs)));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Creates a site whose first target is invokeHandle's method with lookup, the site, the name
     * and the type bound in front and every call argument collected into one Object array.
     * explicitCastArguments adapts that Object-returning handle back to mty2, so the site's type
     * matches what the caller declared. For a site of type (Object,long)void, the first call
     * arrives as an Object[2] holding the receiver and the boxed key.
     */
    private static CallSite bootstrap(
            MethodHandles.Lookup lookup, String str, MethodType mty2)
    {
        CallSite call_site = new MutableCallSite(mty2);
        try {
            call_site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, mty2.parameterCount()), 0, lookup, call_site, str, mty2), mty2));
        } catch (Exception e) {
            // Setup failure is reported with the member name and type and keeps the original
            // exception as its cause.
            StringBuilder sb = new StringBuilder();
            sb
                    .append("")
                    .append(" : ")
                    .append(str)
                    .append(" : ")
                    .append(mty2.toString());
            throw new RuntimeException(sb.toString(), e);
        }
        return call_site;
    }

    /**
     * Field kinds go through resolveField and use the field's own class, name and type; method
     * kinds go through resolveMethod and rebuild the MethodType from its return and parameter
     * types. findSpecial passes the declaring class as the special caller.
     */
    private static MethodHandle resolveHandle(
            MethodHandles.Lookup lookup, MutableCallSite call_site, String str, MethodType mty2, long j)
    {
        MethodHandle mh = null;
        // The first character of the name selects the kind of handle.
        char c = str.charAt(0);
        Method method = null;
        Field field = null;
        try {
            if ((c) == ('Y')
                            || (c) == ('\u00e0')
                            || (c) == ('y')
                            || (c) == ('\u00c2')) {
                field = resolveField(j);
                Class cls2 = field.getDeclaringClass();
                String str2 = field.getName();
                Class cls = field.getType();
                // Y gives an instance getter, à an instance setter, y a static getter, and the
                // remaining case, Â, a static setter.
                if ((c) == ('Y')) {
                    mh = lookup.findGetter(cls2, str2, cls);
                } else if ((c) == ('\u00e0')) {
                    mh = lookup.findSetter(cls2, str2, cls);
                } else if ((c) == ('y')) {
                    mh = lookup.findStaticGetter(cls2, str2, cls);
                } else {
                    mh = lookup.findStaticSetter(cls2, str2, cls);
                }
            } else {
                method = resolveMethod(j);
                Class cls2 = method.getDeclaringClass();
                String str2 = method.getName();
                MethodType mty = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // Á selects findVirtual, Ê findStatic, and every other first character falls
                // through to findSpecial.
                if ((c) == ('\u00c1')) {
                    mh = lookup.findVirtual(cls2, str2, mty);
                } else if ((c) == ('\u00ca')) {
                    mh = lookup.findStatic(cls2, str2, mty);
                } else {
                    mh = lookup.findSpecial(cls2, str2, mty, cls2);
                }
            }
            // The site passes the key as its last argument, which the member itself does not take,
            // so an ignored long is inserted at that position; e.g. a getter (Owner)int becomes
            // (Owner,long)int for a site whose type has two parameters.
            return MethodHandles.dropArguments(mh, mty2.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names the member resolved so far, or " null " if the failure came before
            // either was resolved; the original exception is not attached as a cause.
            Object o = field != null ? field.toString() : (method != null ? method.toString() : " null ");
            StringBuilder sb = new StringBuilder();
            sb
                    .append(e.getClass().getName())
                    .append(" : ")
                    .append(o)
                    .append(" : ")
                    .append(e.toString());
            throw new RuntimeException(sb.toString());

        }
    }

    public static void setHandles(
            Component2[] as)
    {
        handles = as;
    }

    public int readInt(
            Object o)
    {
        return intAccessor.getInt(o);
    }

    public static Component2[] getHandles() {
        return handles;
    }

    // Decodes the string of the slot named by the key on first use and returns the slot.
    private static int decodeCell(
            long j)
    {
        // The top 18 bits of the key pick the slot; e.g. a key of 3L << 46 selects slot 3.
        int slot = (int) (j >>> 46);
        // A slot decoded before, or one whose entry already holds a resolved object rather than
        // text, is returned as is, so each string is transformed at most once.
        if (names[slot] != null) {
            return slot;
        }
        Object tag = constants[slot];
        if (!(tag instanceof String)) {
            return slot;
        }
        int n = 0;
        // Six bits starting at bit 42 choose a shift value s from this fixed table; s is
        // subtracted from each key group below.
        switch ((int) ((j >>> 42) & 0x3FL)) {
            case 0:
                n = 40;
                break;
            case 1:
                n = 39;
                break;
            case 2:
                n = 9;
                break;
            case 3:
                n = 44;
                break;
            case 4:
                n = 14;
                break;
            case 5:
                n = 53;
                break;
            case 6:
                n = 21;
                break;
            case 7:
                n = 27;
                break;
            case 8:
                n = 48;
                break;
            case 9:
                n = 22;
                break;
            case 10:
                n = 35;
                break;
            case 11:
                n = 61;
                break;
            case 12:
                n = 23;
                break;
            case 13:
                n = 24;
                break;
            case 14:
                n = 16;
                break;
            case 15:
                n = 13;
                break;
            case 16:
                n = 3;
                break;
            case 17:
                n = 34;
                break;
            case 18:
                n = 1;
                break;
            case 19:
                n = 49;
                break;
            case 20:
                n = 41;
                break;
            case 21:
                n = 17;
                break;
            case 22:
                n = 52;
                break;
            case 23:
                n = 25;
                break;
            case 24:
                n = 5;
                break;
            case 25:
                n = 50;
                break;
            case 26:
                n = 0;
                break;
            case 27:
                n = 32;
                break;
            case 28:
                n = 30;
                break;
            case 29:
                n = 37;
                break;
            case 30:
                n = 47;
                break;
            case 31:
                n = 45;
                break;
            case 32:
                n = 46;
                break;
            case 33:
                n = 54;
                break;
            case 34:
                n = 10;
                break;
            case 35:
                n = 20;
                break;
            case 36:
                n = 19;
                break;
            case 37:
                n = 38;
                break;
            case 38:
                n = 2;
                break;
            case 39:
                n = 43;
                break;
            case 40:
                n = 12;
                break;
            case 41:
                n = 4;
                break;
            case 42:
                n = 26;
                break;
            case 43:
                n = 62;
                break;
            case 44:
                n = 51;
                break;
            case 45:
                n = 6;
                break;
            case 46:
                n = 7;
                break;
            case 47:
                n = 15;
                break;
            case 48:
                n = 8;
                break;
            case 49:
                n = 55;
                break;
            case 50:
                n = 57;
                break;
            case 51:
                n = 28;
                break;
            case 52:
                n = 56;
                break;
            case 53:
                n = 31;
                break;
            case 54:
                n = 11;
                break;
            case 55:
                n = 18;
                break;
            case 56:
                n = 58;
                break;
            case 57:
                n = 59;
                break;
            case 58:
                n = 60;
                break;
            case 59:
                n = 33;
                break;
            case 60:
                n = 29;
                break;
            case 61:
                n = 42;
                break;
            case 62:
                n = 63;
                break;
            default:
                n = 36;
        }
        final int s = n;
        // The low 42 bits yield six 7-bit groups, highest first; each minus s, wrapped into
        // 0..127, becomes one key. For example a group of 5 with s of 9 gives 5 - 9 = -4, wrapped
        // to 124.
        int[] keys = new int[6];
        for (int i = 0; i < keys.length; i++) {
            int k = (int) ((j >>> (7 * (5 - i))) & 0x7F) - s;
            if (k < 0) k += 128;
            keys[i] = k;
        }
        char[] ca = ((String) tag).toCharArray();
        // Characters are XORed with the keys in rotation, so character 7 uses keys[1]; a key of
        // zero ends the pass and leaves the rest of the text unchanged.
        for (int i = 0; i < ca.length; i++) {
            int k = keys[i % keys.length];
            if ((k) == (0)) break;
            ca[i] = (char) ((char) ca[i] ^ (char) k);
        }
        // The decoded text goes into names while constants keeps the stored text, which is how the
        // resolvers still see the slot as unresolved.
        names[slot] = new String(ca);
        return slot;
    }

    /**
     * Decoded text has three parts split by character 8: the owner class key in base 36, the field
     * name, and the type class key in base 36 running to the end of the text. Each class key is
     * itself resolved through resolveClass, so a field slot depends on two other slots. The found
     * Field replaces the text in constants, so later calls with the same key return it directly.
     */
    private static Field resolveField(
            final long j)
    {
        final int i = decodeCell(j);
        final Object obj = constants[i];
        if (obj instanceof String) {
            final String strO = names[i];
            int nameStart = 0, nameEnd = strO.indexOf((char) 8);
            // A class key parses as a plain base-36 long; e.g. "z" parses to 35, whose top bits
            // select slot 0.
            final Class classO = resolveClass(Long.parseLong(strO.substring(0, nameEnd), 36));
            nameStart = nameEnd + 1;
            nameEnd = strO.indexOf((char) 8, nameStart);
            final String nameO = strO.substring(nameStart, nameEnd);
            nameStart = nameEnd + 1;
            final Class typeO = resolveClass(Long.parseLong(strO.substring(nameStart), 36));
            Class current = classO;
            long IO = 222225141149710L;
            // Each class in the chain is checked first for a declared field, then through its
            // superinterfaces depth-first, before moving to the superclass.
            while (true) {
                Field field = findDeclaredField(current, nameO, typeO);
                if (field != null) {
                    constants[i] = field;
                    return field;
                } else {
                    Class[] ifs = current.getInterfaces();
                    if (ifs != null) {
                        for (int x = 0; x < ifs.length; x++) {
                            Field intfField = findFieldInInterfaces(ifs[x], nameO, typeO);
                            if (intfField != null) {
                                constants[i] = intfField;
                                return intfField;
                            }
                        }
                    }
                    // Reaching java.lang.Object without a match ends the search with a
                    // RuntimeException naming the starting class, type and name.
                    if ((current.getName().equals("java.lang.Object"))) {
                        StringBuffer sb = new StringBuffer();
                        sb
                                .append("NoSuchFieldException in ")
                                .append(classO.getName())
                                .append(' ')
                                .append(typeO.getName())
                                .append(' ')
                                .append(nameO);
                        throw new RuntimeException(sb.toString());
                    }
                    current = current.getSuperclass();
                    // A null superclass, as for an interface, switches the walk to the class that
                    // the fixed key IO resolves to.
                    if ((current) == null) {
                        current = resolveClass(IO);
                    }
                }
            }
        } else {
            return (Field) obj;
        }
    }

    /**
     * Decoded text is the owner class key, the method name, then one or more class keys each
     * followed by character 8; the last key is the return type and the rest are the parameters in
     * order.
     */
    private static Method resolveMethod(
            long j)
    {
        final int i = decodeCell(j);
        final Object obj = constants[i];
        if (obj instanceof String) {
            final String strO = names[i];
            int nameStart = 0, subNameStart = 0, nameEnd = strO.indexOf((char) 8);
            final Class classO = resolveClass(Long.parseLong(strO.substring(nameStart, nameEnd), 36));
            subNameStart = nameEnd + 1;
            nameEnd = strO.indexOf((char) 8, subNameStart);
            final String nameO = strO.substring(subNameStart, nameEnd);
            int sigNameSize = -1;
            int scan = nameEnd;
            // Counts the separators after the name, which equals the number of type keys; for
            // "C\bm\bP\bR\b" it counts two, giving one parameter P and return type R.
            do {
                ++sigNameSize;
            }
            while ((scan = strO.indexOf((char) 8, scan + 1)) > -1);
            final Class[] parmsO = new Class[sigNameSize - 1];
            Class typeO = null;
            nameEnd++;
            // Each pass reads one key up to its separator; after the loop typeO holds the last
            // one, the return type.
            for (int x = 0; x < sigNameSize; x++) {
                subNameStart = nameEnd;
                nameEnd = strO.indexOf((char) 8, nameEnd);
                typeO = resolveClass(Long.parseLong(strO.substring(subNameStart, nameEnd), 36));
                if (x < parmsO.length) {
                    parmsO[x] = typeO;
                }
                nameEnd++;
            }
            Class current = classO;
            long IO = 222225141149710L;
            // First pass: declared methods only, from the owner up its superclass chain, stopping
            // at java.lang.Object or where the chain runs out.
            while (true) {
                Method method = findDeclaredMethod(current, nameO, typeO, parmsO.length, parmsO);
                if (method != null) {
                    constants[i] = method;
                    return method;
                } else {
                    if ((current.getName().equals("java.lang.Object"))) {
                        break;
                    }
                    current = current.getSuperclass();
                    if ((current) == null) {
                        current = resolveClass(IO);
                        break;
                    }
                }
            }
            // Second pass, reached only when the first finds nothing: the superinterfaces of each
            // class in the chain are searched depth-first, and a null superclass moves on to the
            // class from IO as in resolveField.
            Class current0 = classO;
            while (true) {
                Class[] ifs = current0.getInterfaces();
                if (ifs != null) {
                    for (int x = 0; x < ifs.length; x++) {
                        Method ifsMethod = findMethodInInterfaces(ifs[x], nameO, typeO, parmsO.length, parmsO);
                        if (ifsMethod != null) {
                            constants[i] = ifsMethod;
                            return ifsMethod;
                        }
                    }
                }
                if ((current0.getName().equals("java.lang.Object"))) {
                    break;
                }
                current0 = current0.getSuperclass();
                if ((current0) == null) {
                    current0 = resolveClass(IO);
                }
            }
            // No match anywhere gives a RuntimeException listing owner, return type, name and
            // parameter types.
            StringBuffer sb = new StringBuffer();
            sb
                    .append("NoSuchMethodException in ")
                    .append(classO.getName())
                    .append(' ')
                    .append(typeO.getName())
                    .append(' ')
                    .append(nameO)
                    .append('(');
            for (int x = 0; x < parmsO.length;) {
                sb.append(parmsO[x].getName());
                if ((++x) < parmsO.length) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        } else {
            return (Method) obj;
        }
    }

    /**
     * Checks owner's declared fields, then recurses into each superinterface in getInterfaces
     * order, returning the first match found depth-first, or null.
     */
    private static Field findFieldInInterfaces(
            Class owner, String str, Class cls)
    {
        Field field = findDeclaredField(owner, str, cls);

        if (field != null) {
            return (field);
        }
        Class[] ifs = owner.getInterfaces();
        if (ifs != null) {
            for (int x = 0; x < ifs.length; x++) {
                Field ifsField = findFieldInInterfaces(ifs[x], str, cls);

                if (ifsField != null) {
                    return (ifsField);
                }
            }
        }
        return (null);
    }

    /**
     * Same depth-first order as findFieldInInterfaces, using the exact signature match of
     * findDeclaredMethod.
     */
    private static Method findMethodInInterfaces(
            Class owner, String str, Class cls2, int i, Class[] clsArr)
    {
        Method method = findDeclaredMethod(owner, str, cls2, i, clsArr);

        if (method != null) {
            return (method);
        }
        Class[] ifs = owner.getInterfaces();
        if (ifs != null) {
            for (int x = 0; x < ifs.length; x++) {
                Method ifcMethod = findMethodInInterfaces(ifs[x], str, cls2, i, clsArr);

                if (ifcMethod != null) {
                    return (ifcMethod);
                }
            }
        }
        return (null);
    }

    public void setRef(
            Object o, Object o2)
    {
        refAccessor.setObject(o, o2);
    }

    public void setInt(
            Object o, int i)
    {
        intAccessor.setInt(o, i);
    }

    /**
     * Slots holding text are decoded and resolved on demand, while slot 1 is preset to int.class
     * with its names entry already set, so decodeCell skips it and resolveClass returns int.class
     * without ever passing names[1] to Class.forName.
     */
    private static void initConstants() {
        final Object[] f = constants;
        f[0] = "";
        f[1] = int.class;
        names[1] = "java/lang/Integer";
        f[2] = "";
        f[3] = "";
        f[4] = "";
    }

    /**
     * Loads the class named by a slot's decoded text with Class.forName and caches the Class in
     * constants; a slot that already holds an object is cast to Class, so a key naming a field or
     * method slot throws ClassCastException. Load failures are rethrown as RuntimeException
     * carrying only the original exception's text.
     */
    private static Class resolveClass(
            final long j)
    {
        final int i = decodeCell(j);
        final Object obj = constants[i];
        try {
            if (obj instanceof String) {
                Class c = Class.forName(names[i]);
                constants[i] = c;
                return c;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) obj;
    }

    /**
     * Because the cast to T is erased, any Throwable, checked ones included, is thrown unchanged
     * without being declared; the RuntimeException return type only lets callers write throw
     * rethrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links cell 0 once: bootstrapHandle's method is called with this class's lookup, the name and
     * the (int,long)String type, and the resulting call site, or the LinkageError from linking, is
     * kept for every later call.
     */
    private static String stringSite0(
                int i, long j) {
        final int cell = 0;
        LinkCell linked = LinkCell.cells.get(cell);
        if ((linked) == (null)) {
            try {
                linked = LinkCell.keep(cell, LinkCell.create((bootstrapHandle()), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                linked = LinkCell.keep(cell, null, e);
            }
        }
       try {
            // invokeExact needs the call shape to equal the site type exactly: int and long
            // arguments with the result cast to String; any other shape throws
            // WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t) {
           // pass throws t itself, so errors from the target surface unwrapped and the cast never
           // runs.
           throw (RuntimeException) LinkCell.pass(t);
       }
    }

    /**
     * Cell 1 caches the handle to this class's static method of bootstrap's shape (Lookup, String,
     * MethodType)CallSite; stringSite0 and stringSite1 both link through it.
     */
    private static MethodHandle bootstrapHandle() {
        final int cell = 1;
        LinkCell linked = LinkCell.cells.get(cell);
        if ((linked) == (null)) {
            try {
                linked = LinkCell.keep(cell, MethodHandles.lookup().findStatic(MethodHandleBridge4.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective lookup failures become the matching LinkageError, so the cell stores
                // and rethrows an error on each later call.
                linked = LinkCell.keep(cell, null, LinkCell.failure(e));
            } catch (LinkageError e) {
                linked = LinkCell.keep(cell, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        final Class<?>[] prms = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, prms);
    }

    private static MethodType stringType() {
        final Class<?>[] prms = {int.class, long.class};
        return MethodType.methodType(String.class, prms);
    }

    /**
     * Same as stringSite0 but kept in cell 2, so its call site is independent of cell 0's.
     */
    private static String stringSite1(
                int i, long j) {
        final int cell = 2;
        LinkCell linked = LinkCell.cells.get(cell);
        if ((linked) == (null)) {
            try {
                linked = LinkCell.keep(cell, LinkCell.create((bootstrapHandle()), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                linked = LinkCell.keep(cell, null, e);
            }
        }
       try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t) {
           throw (RuntimeException) LinkCell.pass(t);
       }
    }

    /**
     * Cell 3 caches the handle of the static method with invokeBootstrap's shape, which bootstrap
     * installs as each new site's first target.
     */
    private static MethodHandle invokeHandle() {
        final int cell = 3;
        LinkCell linked = LinkCell.cells.get(cell);
        if ((linked) == (null)) {
            try {
                linked = LinkCell.keep(cell, MethodHandles.lookup().findStatic(MethodHandleBridge4.class, "", invokeType()), null);
            } catch (ReflectiveOperationException e) {
                linked = LinkCell.keep(cell, null, LinkCell.failure(e));
            } catch (LinkageError e) {
                linked = LinkCell.keep(cell, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType invokeType() {
        final Class<?>[] prms = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, prms);
    }

    /**
     * Holds either a linked value or the LinkageError from linking it; once a slot of cells is set
     * it never changes, so a failed link fails the same way every time.
     */
    private static final class LinkCell {

        /**
         * One slot for each of the four lazily linked items: cells 0 and 2 hold call sites, cells
         * 1 and 3 hold method handles.
         */
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first cell stored for a slot sticks; a thread that loses the race gets the
         * winner's cell back, so all threads use one value.
         */
        static LinkCell keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new LinkCell(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Invokes the bootstrap with the lookup, name and type, then insists the result is a
         * CallSite whose target type equals args[2], the requested MethodType. Errors pass
         * through; any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object create(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) throw new ClassCastException();
                CallSite site = (CallSite) value;
                if (!(site.getTarget().type().equals(args[2]))) throw new WrongMethodTypeException();
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                Class<?> type = (Class<?>) args[2];
                Object value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity(type).invoke(value);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error counterparts and
         * anything else becomes IncompatibleClassChangeError, with the cause, or e itself,
         * attached.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used by the call-site helpers.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
