/*
 * Draws a multi-line text at a point and reports its scaled width and height. It also carries a
 * static linkage runtime that turns packed long ids into reflective classes, fields and methods.
 * The line separator and the default label come from helper methods that each link a CallSite
 * lazily into their own slot of CallSiteLinkage.cells. bootstrap wraps a MutableCallSite whose
 * first call goes through linkCall. linkCall resolves the member with resolveField or
 * resolveMethod, rebinds the site to a direct handle and invokes it. The resolved and strings
 * arrays are shared caches, indexed by the id's top bits and filled on first use.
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

public class TextElement implements Position {
    private LogLevel level;
    /**
     * When true, setPosition draws each line with drawOutlined instead of drawPlain.
     */
    private boolean outline;
    /**
     * Supplies the mediumGray colour used for every drawn line.
     */
    private Palette2 style = new Palette2();
    /**
     * Raw text, split into lines by a decoded separator on every draw or measure; the constructors
     * replace a null argument with a decoded default label.
     */
    private String text;


    private static int[] keyTable;
    /**
     * Per-entry cache: an entry holds a String until it is first resolved, then the Class, Field
     * or Method it names; any entry that is not a String counts as resolved.
     */
    private static final Object[] resolved = new Object[5];
    /**
     * Decoded descriptor text for each entry, filled by decodeIndex; a non-null slot means that
     * entry is already decoded.
     */
    private static final String[] strings = new String[5];

    static {
        // Must run before any decode or load, since every lookup reads the resolved and strings
        // tables.
        initStrings();
        if (getKeyTable() != null) {
            setKeyTable(new int[1]);
        }
    }

    public static int[] getKeyTable() {
        return keyTable;
    }

    /**
     * Resolves a packed id to a Field and caches it in resolved. The decoded string has three
     * parts split by char 8: the owner's class id in base 36, the field name, and the field type's
     * id in base 36. For example, the parts "a", "x", "b" give owner id 10, name x and type id 11,
     * and each id is then loaded through loadClass.
     */
    private static Field resolveField(long j) {
        int index = decodeIndex(j);
        Object cached = resolved[index];
        if (!(cached instanceof String)) {
            return (Field) cached;
        }
        String str = strings[index];
        int indexOf = str.indexOf(8);
        Class owner = loadClass(Long.parseLong(str.substring(0, indexOf), 36));
        int nameStart = indexOf + 1;
        int nameEnd = str.indexOf(8, nameStart);
        String name = str.substring(nameStart, nameEnd);
        Class fieldType = loadClass(Long.parseLong(str.substring(nameEnd + 1), 36));
        Class cls = owner;
        // Walks owner and then its superclasses; at each level it checks the declared fields and
        // then every interface recursively, returning the first exact match on name and type.
        while (true) {
            Field matchField = matchField(cls, name, fieldType);
            if (matchField != null) {
                resolved[index] = matchField;
                return matchField;
            }
            Class<?>[] interfaces = cls.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Field findField = findField(interfaces[i], name, fieldType);
                    if (findField != null) {
                        resolved[index] = findField;
                        return findField;
                    }
                }
            }
            // Reaching Object without a match ends the search with a RuntimeException naming the
            // owner, the type and the field.
            if (cls.getName().equals("java.lang.Object")) {
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append("NoSuchFieldException in ");
                stringBuffer.append(owner.getName()).append(' ');
                stringBuffer.append(fieldType.getName()).append(' ');
                stringBuffer.append(name);
                throw new RuntimeException(stringBuffer.toString());
            }
            cls = cls.getSuperclass();
            // A null superclass is replaced by the class loaded from a fixed id, and the walk goes
            // on from there.
            if (cls == null) {
                cls = loadClass(231946503223026L);
            }
        }
    }

    /**
     * Resolves a packed id to a Method and caches it. After the owner id and the name, the string
     * lists base-36 class ids, each ending in char 8. The do-while counts those terminators, so
     * with three ids the method has two parameters and the third id is the return type.
     */
    private static Method resolveMethod(long j) {
        int index = decodeIndex(j);
        Object cached = resolved[index];
        if (!(cached instanceof String)) {
            return (Method) cached;
        }
        String str = strings[index];
        int indexOf = str.indexOf(8);
        Class owner = loadClass(Long.parseLong(str.substring(0, indexOf), 36));
        int nameStart = indexOf + 1;
        int nameEnd = str.indexOf(8, nameStart);
        String name = str.substring(nameStart, nameEnd);
        int typeCount = -1;
        int next = nameEnd;
        do {
            typeCount++;
            next = str.indexOf(8, next + 1);
        } while (next > -1);
        int paramCount = typeCount - 1;
        Class[] paramTypes = new Class[paramCount];
        Class returnType = null;
        int start = nameEnd + 1;
        // the last listed type is the return type, the ones before it are the parameters
        for (int i = 0; i < typeCount; i++) {
            int end = str.indexOf(8, start);
            returnType = loadClass(Long.parseLong(str.substring(start, end), 36));
            if (i < paramCount) {
                paramTypes[i] = returnType;
            }
            start = end + 1;
        }
        // First pass: owner and its superclasses, checking declared methods only, with exact name,
        // return type and parameter types.
        Class cls = owner;
        while (true) {
            Method matchMethod = matchMethod(cls, name, returnType, paramCount, paramTypes);
            if (matchMethod != null) {
                resolved[index] = matchMethod;
                return matchMethod;
            }
            if (cls.getName().equals("java.lang.Object")) {
                break;
            }
            cls = cls.getSuperclass();
            // A null superclass ends this pass.
            if (cls == null) {
                loadClass(231946503223026L);
                break;
            }
        }
        // Second pass: climbs from owner again and searches the interfaces at each level
        // recursively through findMethod.
        Class current = owner;
        while (true) {
            Class<?>[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Method findMethod = findMethod(interfaces[i], name, returnType, paramCount, paramTypes);
                    if (findMethod != null) {
                        resolved[index] = findMethod;
                        return findMethod;
                    }
                }
            }
            if (current.getName().equals("java.lang.Object")) {
                break;
            }
            current = current.getSuperclass();
            if (current == null) {
                current = loadClass(231946503223026L);
            }
        }
        // No match anywhere, so the message lists owner, return type, name and comma-separated
        // parameter types, as in "A int f(B, C)".
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("NoSuchMethodException in ");
        stringBuffer.append(owner.getName()).append(' ');
        stringBuffer.append(returnType.getName()).append(' ');
        stringBuffer.append(name);
        stringBuffer.append('(');
        int i = 0;
        while (i < paramCount) {
            stringBuffer.append(paramTypes[i].getName());
            i++;
            if (i < paramCount) {
                stringBuffer.append(", ");
            }
        }
        stringBuffer.append(')');
        throw new RuntimeException(stringBuffer.toString());
    }

    /**
     * Builds a direct handle for the member named by id j. The first char of str picks the access
     * kind: 209 instance getter, 243 instance setter, 85 static getter, 70 static setter, 163
     * virtual call, 88 static call. Any other char gives a special call with the declaring class
     * as caller.
     */
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String str, MethodType methodType, long j) {
        char charAt = str.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (charAt == 209 || charAt == 243 || charAt == 85 || charAt == 70) {
                field = resolveField(j);
                Class<?> declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class<?> type = field.getType();
                if (charAt == 209) {
                    handle = lookup.findGetter(declaringClass, name, type);
                } else if (charAt == 243) {
                    handle = lookup.findSetter(declaringClass, name, type);
                } else if (charAt == 85) {
                    handle = lookup.findStaticGetter(declaringClass, name, type);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, name, type);
                }
            } else {
                method = resolveMethod(j);
                Class<?> declaringClass = method.getDeclaringClass();
                String name = method.getName();
                MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (charAt == 163) {
                    handle = lookup.findVirtual(declaringClass, name, type);
                } else if (charAt == 88) {
                    handle = lookup.findStatic(declaringClass, name, type);
                } else {
                    handle = lookup.findSpecial(declaringClass, name, type, declaringClass);
                }
            }
            // The site's type ends with a trailing long id that the member does not take, so that
            // last parameter is dropped; for example, a site typed (Object,long)Object over a
            // getter reads the object and ignores the id.
            return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName());
            sb.append(" : ");
            sb.append(field != null ? field.toString() : method != null ? method.toString() : " null ");
            sb.append(" : ");
            sb.append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Creates a MutableCallSite of the requested type. Its first target collects every argument
     * into an Object[] and forwards it to linkCall, with lookup, the site itself, str and the type
     * bound in front. explicitCastArguments adapts that Object-typed collector to the site's exact
     * type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String str, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, str, methodType), methodType));
            return mutableCallSite;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("");
            sb.append(" : ");
            sb.append(str);
            sb.append(" : ");
            sb.append(methodType.toString());
            throw new RuntimeException(sb.toString(), e);
        }
    }

    /**
     * Runs on the first call through a bootstrapped site. It resolves the handle from the last
     * argument, the long id, then rebinds the site so later calls go straight to the member. It
     * finishes this first call by spreading the collected arguments into the new handle.
     */
    private static Object linkCall(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String str, MethodType methodType, Object[] objArr) {
        try {
            MethodHandle handle = createHandle(lookup, mutableCallSite, str, methodType, ((Long) objArr[objArr.length - 1]).longValue());
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            return handle.asSpreader(Object[].class, objArr.length).invoke(objArr);
        } catch (Throwable th) {
            // rethrow passes any Throwable, checked ones included, through unchanged and
            // unwrapped.
            throw rethrow(th);
        }
    }

    @Override
    public void setPosition(double d, double d2) {
        FontRenderer2 renderer = AppController2.instance.getPhysicsEngine().getRenderer(0.9d);
        String[] split = this.text.split(decodeSeparator3(974, 326923573559175L));
        double d3 = d2;
        for (String str : split) {
            if (this.outline) {
                renderer.drawOutlined(str, d, d3, this.style.mediumGray);
            } else {
                renderer.drawPlain(str, d, d3, this.style.mediumGray);
            }
            d3 += renderer.getHeight(str) + 3.0d;
        }
    }

    @Override
    public double getX() {
        FontRenderer2 renderer = AppController2.instance.getPhysicsEngine().getRenderer();
        double d = 0.0d;
        for (String line : this.text.split(decodeSeparator(973, 326923573559175L))) {
            double width = renderer.getWidth(line);
            if (width > d) {
                d = width;
            }
        }
        return (d + 2.0d) * 0.9d;
    }

    @Override
    public double getY() {
        FontRenderer2 renderer = AppController2.instance.getPhysicsEngine().getRenderer();
        double d2 = 0.0d;
        for (String line : this.text.split(decodeSeparator2(972, 326923573559175L))) {
            d2 += renderer.getHeight(line) + 3.0d;
        }
        return (d2 + 4.0d) * 0.9d;
    }

    // decodes the stored string of an entry on first use and returns the entry's index
    private static int decodeIndex(long j) {
        // The top 18 bits of j give the entry index; an entry that is already decoded, or already
        // resolved, returns at once.
        int i = (int) (j >>> 46);
        if (strings[i] != null) {
            return i;
        }
        Object obj = resolved[i];
        if (!(obj instanceof String)) {
            return i;
        }
        int shift;
        // Bits 42 to 47 of j select one of 64 shift values from this table.
        switch ((int) ((j >>> 42) & 63)) {
            case 0:
                shift = 22;
                break;
            case 1:
                shift = 28;
                break;
            case 2:
                shift = 13;
                break;
            case 3:
                shift = 38;
                break;
            case 4:
                shift = 61;
                break;
            case 5:
                shift = 54;
                break;
            case 6:
                shift = 36;
                break;
            case 7:
                shift = 5;
                break;
            case 8:
                shift = 23;
                break;
            case 9:
                shift = 60;
                break;
            case 10:
                shift = 33;
                break;
            case 11:
                shift = 9;
                break;
            case 12:
                shift = 37;
                break;
            case 13:
                shift = 7;
                break;
            case 14:
                shift = 46;
                break;
            case 15:
                shift = 19;
                break;
            case 16:
                shift = 52;
                break;
            case 17:
                shift = 30;
                break;
            case 18:
                shift = 8;
                break;
            case 19:
                shift = 59;
                break;
            case 20:
                shift = 18;
                break;
            case 21:
                shift = 26;
                break;
            case 22:
                shift = 40;
                break;
            case 23:
                shift = 50;
                break;
            case 24:
                shift = 49;
                break;
            case 25:
                shift = 55;
                break;
            case 26:
                shift = 2;
                break;
            case 27:
                shift = 10;
                break;
            case 28:
                shift = 62;
                break;
            case 29:
                shift = 6;
                break;
            case 30:
                shift = 53;
                break;
            case 31:
                shift = 27;
                break;
            case 32:
                shift = 21;
                break;
            case 33:
                shift = 48;
                break;
            case 34:
                shift = 4;
                break;
            case 35:
                shift = 12;
                break;
            case 36:
                shift = 44;
                break;
            case 37:
                shift = 17;
                break;
            case 38:
                shift = 34;
                break;
            case 39:
                shift = 41;
                break;
            case 40:
                shift = 43;
                break;
            case 41:
                shift = 39;
                break;
            case 42:
                shift = 58;
                break;
            case 43:
                shift = 56;
                break;
            case 44:
                shift = 63;
                break;
            case 45:
                shift = 24;
                break;
            case 46:
                shift = 15;
                break;
            case 47:
                shift = 0;
                break;
            case 48:
                shift = 42;
                break;
            case 49:
                shift = 51;
                break;
            case 50:
                shift = 57;
                break;
            case 51:
                shift = 29;
                break;
            case 52:
                shift = 47;
                break;
            case 53:
                shift = 32;
                break;
            case 54:
                shift = 31;
                break;
            case 55:
                shift = 16;
                break;
            case 56:
                shift = 45;
                break;
            case 57:
                shift = 3;
                break;
            case 58:
                shift = 11;
                break;
            case 59:
                shift = 20;
                break;
            case 60:
                shift = 14;
                break;
            case 61:
                shift = 1;
                break;
            case 62:
                shift = 25;
                break;
            default:
                shift = 35;
                break;
        }
        // Six 7-bit fields of j, from bits 35 to 41 down to bits 0 to 6, each minus the shift
        // modulo 128, form the key; for example, a field of 10 with shift 22 gives 10 - 22 + 128 =
        // 116.
        int[] keys = new int[6];
        for (int k = 0; k < 6; k++) {
            int value = ((int) ((j >>> ((5 - k) * 7)) & 127)) - shift;
            if (value < 0) {
                value += 128;
            }
            keys[k] = value;
        }
        char[] charArray = ((String) obj).toCharArray();
        // The key repeats every six chars, and a zero key value stops the XOR, leaving the rest of
        // the string as stored.
        for (int k = 0; k < charArray.length; k++) {
            int key = keys[k % keys.length];
            if (key == 0) {
                break;
            }
            charArray[k] = (char) (charArray[k] ^ key);
        }
        // Caching the decoded text makes later calls for this entry return at the first check.
        strings[i] = new String(charArray);
        return i;
    }

    /**
     * Maps a packed id to a Class: the first call loads it with Class.forName on the decoded name
     * and caches the Class in resolved; any failure becomes a RuntimeException carrying the
     * cause's text.
     */
    private static Class loadClass(long j) {
        int index = decodeIndex(j);
        Object cached = resolved[index];
        try {
            if (cached instanceof String) {
                Class forName = Class.forName(strings[index]);
                resolved[index] = forName;
                return forName;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) cached;
    }

    /**
     * Returns a field declared directly on cls with exactly this name and type, ignoring inherited
     * ones, or null when there is none.
     */
    private static Field matchField(Class cls, String str, Class type) {
        for (Field field : cls.getDeclaredFields()) {
            if (field.getName().equals(str) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Checks only the methods declared on cls. A candidate must match name, return type, parameter
     * count and each parameter type by identity. The labelled continue skips to the next method at
     * the first mismatch.
     */
    private static Method matchMethod(Class cls, String str, Class returnType, int i, Class[] clsArr) {
        methods:
        for (Method method : cls.getDeclaredMethods()) {
            if (method.getName().equals(str) && method.getReturnType() == returnType) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == i) {
                    for (int k = 0; k < i; k++) {
                        if (parameterTypes[k] != clsArr[k]) {
                            continue methods;
                        }
                    }
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Searches cls and then all its superinterfaces depth-first, returning the first match.
     */
    private static Field findField(Class cls, String str, Class type) {
        Field matchField = matchField(cls, str, type);
        if (matchField != null) {
            return matchField;
        }
        Class<?>[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                matchField = findField(interfaces[i], str, type);
                if (matchField != null) {
                    return matchField;
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first search as findField, but for methods, using matchMethod at each interface.
     */
    private static Method findMethod(Class cls, String str, Class returnType, int i, Class[] clsArr) {
        Method matchMethod = matchMethod(cls, str, returnType, i, clsArr);
        if (matchMethod != null) {
            return matchMethod;
        }
        Class<?>[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int k = 0; k < interfaces.length; k++) {
                matchMethod = findMethod(interfaces[k], str, returnType, i, clsArr);
                if (matchMethod != null) {
                    return matchMethod;
                }
            }
        }
        return null;
    }

    /**
     * Seeds the tables. Entry 1 is already resolved to the primitive int class and has its string
     * filled, so decodeIndex and loadClass return it without decoding or Class.forName. Entries 0,
     * 2, 3 and 4 hold Strings, so they count as not yet resolved.
     */
    private static void initStrings() {
        resolved[0] = "";
        resolved[1] = Integer.TYPE;
        strings[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    /**
     * Throws th unchanged; the generic cast lets checked exceptions escape without a throws
     * clause, and the return type only lets callers write throw rethrow(th).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    public TextElement(String str, LogLevel level) {
        this(str, level, false);
    }

    /**
     * A null text is replaced with a decoded default label.
     */
    public TextElement(String str, LogLevel level, boolean outline) {
        if (str == null) {
            str = decodeLabel(971, 326923573559175L);
        }
        this.text = str;
        this.level = level;
        this.outline = outline;
    }

    /**
     * Uses LogLevel.INFO as the level.
     */
    public TextElement(String str, boolean outline) {
        this(str, LogLevel.INFO, outline);
    }

    public TextElement(String str) {
        this(str, LogLevel.INFO, false);
    }

    public void setText(String str) {
        this.text = str;
    }

    public static void setKeyTable(int[] iArr) {
        keyTable = iArr;
    }

    /**
     * Holds, for each slot, either a linked value or the LinkageError raised while linking it. The
     * six cells back the six lazy helper methods below. compareAndSet keeps the first result
     * stored, so concurrent callers all see the same outcome.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object obj, LinkageError linkageError) { this.value = obj; this.error = linkageError; }
        /**
         * Stores a result only if the slot is still empty and returns whatever the slot then
         * holds, so a thread that loses the race adopts the winner's value.
         */
        static CallSiteLinkage keep(int i, Object obj, LinkageError linkageError) { cells.compareAndSet(i, null, new CallSiteLinkage(obj, linkageError)); return cells.get(i); }
        /**
         * Rethrows the recorded linking error on every access, so a failed slot fails the same way
         * each time.
         */
        Object get() { if (error != null) throw error; return value; }
        /**
         * Invokes a bootstrap method and checks that it returned a CallSite whose target type
         * equals the requested type, objArr[2]; Errors pass through and any other Throwable
         * becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object... objArr) { try { Object obj = methodHandle.invokeWithArguments(objArr); if (!(obj instanceof CallSite)) throw new ClassCastException(); if (!((CallSite)obj).getTarget().type().equals(objArr[2])) { throw new WrongMethodTypeException(); } return obj; } catch (Error e) { throw e; } catch (Throwable e) { throw new BootstrapMethodError(e); } }
        static Object constant(MethodHandle methodHandle, Object... objArr) { try { if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>)objArr[2]).invoke(methodHandle.invokeWithArguments(objArr)); } catch (Error e) { throw e; } catch (Throwable e) { throw new BootstrapMethodError(e); } }
        /**
         * Converts a reflective lookup failure into the matching LinkageError: IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError, otherwise IncompatibleClassChangeError, with the
         * original cause attached. A cause that is already a LinkageError is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) { if (reflectiveOperationException.getCause() instanceof LinkageError) return (LinkageError)reflectiveOperationException.getCause(); LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage()); if (reflectiveOperationException instanceof IllegalAccessException) linkageError = new IllegalAccessError(reflectiveOperationException.getMessage()); if (reflectiveOperationException instanceof NoSuchMethodException) linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage()); if (reflectiveOperationException instanceof NoSuchFieldException) linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage()); linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause()); return linkageError; }
        /**
         * Same unchecked rethrow as rethrow, used by the helper methods below.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T { throw (T) throwable; }
    }

    /**
     * Links slot 0 on first use by running the bootstrap handle for an (int,long)String call site,
     * then calls its target with k and id. A link failure is stored and rethrown on this call and
     * every later one.
     */
    private static String decodeLabel(int k, long id) { CallSiteLinkage site=CallSiteLinkage.cells.get(0); if(site==null){try{site=CallSiteLinkage.keep(0,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",stringLongType()),null);}catch(LinkageError e){site=CallSiteLinkage.keep(0,null,e);}}try{return(String)((CallSite)site.get()).getTarget().invokeExact(k,id);}catch(Throwable t){throw CallSiteLinkage.pass(t);} }
    /**
     * Looks up a static method of this class with type (Lookup,String,MethodType)CallSite once,
     * and caches either the handle or the converted failure in slot 1.
     */
    private static MethodHandle bootstrapHandle() { CallSiteLinkage site=CallSiteLinkage.cells.get(1); if(site==null){try{site=CallSiteLinkage.keep(1,MethodHandles.lookup().findStatic(TextElement.class,"",bootstrapType()),null);}catch(ReflectiveOperationException e){site=CallSiteLinkage.keep(1,null,CallSiteLinkage.failure(e));}catch(LinkageError e){site=CallSiteLinkage.keep(1,null,e);}}return(MethodHandle)site.get(); }
    private static MethodType bootstrapType() { Class<?>[] param={MethodHandles.Lookup.class,String.class,MethodType.class}; return MethodType.methodType(CallSite.class,param); }
    /**
     * Type of the decode sites: takes an int and a long and returns a String.
     */
    private static MethodType stringLongType() { Class<?>[] param={Integer.TYPE,Long.TYPE}; return MethodType.methodType(String.class,param); }

    /**
     * Same lazy pattern as decodeLabel on slot 2; getX uses it to split the text into lines.
     */
    private static String decodeSeparator(int k, long id) { CallSiteLinkage site=CallSiteLinkage.cells.get(2); if(site==null){try{site=CallSiteLinkage.keep(2,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",stringLongType()),null);}catch(LinkageError e){site=CallSiteLinkage.keep(2,null,e);}}try{return(String)((CallSite)site.get()).getTarget().invokeExact(k,id);}catch(Throwable t){throw CallSiteLinkage.pass(t);} }
    /**
     * Same lookup pattern on slot 3, for the handle that bootstrap forwards collected arguments
     * to.
     */
    private static MethodHandle linkHandle() { CallSiteLinkage site=CallSiteLinkage.cells.get(3); if(site==null){try{site=CallSiteLinkage.keep(3,MethodHandles.lookup().findStatic(TextElement.class,"",linkType()),null);}catch(ReflectiveOperationException e){site=CallSiteLinkage.keep(3,null,CallSiteLinkage.failure(e));}catch(LinkageError e){site=CallSiteLinkage.keep(3,null,e);}}return(MethodHandle)site.get(); }
    /**
     * Matches linkCall's parameter list: lookup, site, str, type and the collected argument array.
     */
    private static MethodType linkType() { Class<?>[] param={MethodHandles.Lookup.class,MutableCallSite.class,String.class,MethodType.class,Object[].class}; return MethodType.methodType(Object.class,param); }

    /**
     * Same lazy pattern on slot 4; getY uses it to split the text into lines.
     */
    private static String decodeSeparator2(int k, long id) { CallSiteLinkage site=CallSiteLinkage.cells.get(4); if(site==null){try{site=CallSiteLinkage.keep(4,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",stringLongType()),null);}catch(LinkageError e){site=CallSiteLinkage.keep(4,null,e);}}try{return(String)((CallSite)site.get()).getTarget().invokeExact(k,id);}catch(Throwable t){throw CallSiteLinkage.pass(t);} }
    /**
     * Same lazy pattern on slot 5; setPosition uses it to split the text into lines.
     */
    private static String decodeSeparator3(int k, long id) { CallSiteLinkage site=CallSiteLinkage.cells.get(5); if(site==null){try{site=CallSiteLinkage.keep(5,CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",stringLongType()),null);}catch(LinkageError e){site=CallSiteLinkage.keep(5,null,e);}}try{return(String)((CallSite)site.get()).getTarget().invokeExact(k,id);}catch(Throwable t){throw CallSiteLinkage.pass(t);} }
}
