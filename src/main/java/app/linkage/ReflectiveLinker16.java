/*
 * Builds five typed value bindings whose names come from per-slot decode routines, and exposes
 * static accessors that read those bindings from a given object. It also resolves fields and
 * methods at run time. A bootstrap creates a mutable call site whose first call goes through
 * linkAndInvoke. That call turns the trailing long key into a Field or Method via packed
 * descriptors, installs a direct handle as the site's new target, and runs it once. The static
 * tables memberCache and decodedNames are shared by every resolve call. CallSiteLinkage caches
 * lazily built handles and call sites, one per slot, together with any linkage error.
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

public class ReflectiveLinker16 extends AbstractBridge {
    /**
     * One slot per descriptor, chosen by key >>> 46; a slot starts as a String to decode or an
     * already known Class, and resolveField, resolveMethod or resolveClass overwrite it with the
     * resolved object so later lookups skip decoding.
     */
    private static final Object[] memberCache = new Object[5];
    /**
     * Passed unchanged as the long argument of every decodeString call in the constructor, next to
     * an int id that differs per binding.
     */
    private static final long SITE_KEY = 331890087594921L;
    /**
     * Decoded descriptor text per memberCache slot; a non-null entry makes decodeEntry return at
     * once without decoding again.
     */
    private static final String[] decodedNames = new String[5];
    /**
     * The five bindings are created once in the constructor and only read afterwards, through the
     * private read methods and their static access wrappers.
     */
    private final Accessor2 secondObjectBinding;
    private final Accessor2 firstObjectBinding;
    private final Accessor2 firstDoubleBinding;
    private final Accessor2 secondDoubleBinding;
    private final Accessor2 thirdDoubleBinding;

    static {
        // Must run before any key is resolved, because decodeEntry and the resolve methods index
        // straight into both tables.
        initTables();
    }

    public ReflectiveLinker16() {
        super(Strings.get(2497));
        // Each name comes from its own decodeString routine, which links and caches a separate
        // call site on first use; the last argument gives the value type the binding is created
        // for.
        this.firstObjectBinding = this.newTypedBinding(decodeString0(2498, SITE_KEY), false, Constants.firstObjectType);
        this.secondObjectBinding = this.newTypedBinding(decodeString1(2499, SITE_KEY), false, Constants.secondObjectType);
        this.firstDoubleBinding = this.newTypedBinding(decodeString2(2500, SITE_KEY), false, double.class);
        this.secondDoubleBinding = this.newTypedBinding(decodeString3(2501, SITE_KEY), false, double.class);
        this.thirdDoubleBinding = this.newTypedBinding(decodeString4(2502, SITE_KEY), false, double.class);
    }

    /**
     * Reads through the binding built for double.class; reached from outside only via
     * accessThirdDouble.
     */
    private double readThirdDouble(Object obj) {
        return this.thirdDoubleBinding.getDouble(obj);
    }

    /**
     * Looks only at fields declared directly on owner and needs an exact type identity, so a field
     * of a subtype or supertype does not match; inherited fields are left to the callers' walks,
     * and null means no match here.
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
     * Static bridge that lets callers holding only the linker instance reach the private reader.
     */
    static Object accessSecondObject(ReflectiveLinker16 reflectiveLinker16, Object obj) {
        return reflectiveLinker16.readSecondObject(obj);
    }

    /**
     * Matches name and return type by identity, then the parameter count, then each parameter type
     * by identity; only declared methods of owner are seen, and null is returned when none fits.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] declared = method.getParameterTypes();
                // A different arity cannot match, so the scan moves on to the next declared
                // method.
                if (declared.length != parameterCount) {
                    continue;
                } else {
                    int index = 0;
                    while (true) {
                        // Reached once every index has matched; with parameterCount 0 this returns
                        // on the first pass. Example: wanted (int, Object) against declared (int,
                        // String) matches index 0, stops at index 1, and the outer loop goes on.
                        if (index >= parameterCount) {
                            return method;
                        }
                        if (declared[index] != parameterTypes[index]) {
                            break;
                        }
                        index++;
                    }
                }
            }
        }
        return null;
    }

    static double accessThirdDouble(ReflectiveLinker16 reflectiveLinker16, Object obj) {
        return reflectiveLinker16.readThirdDouble(obj);
    }

    /**
     * Target of each new call site until its first call: resolves the member named by the key,
     * rewires the site so later calls go straight to that member, then completes the current call
     * with the collected arguments.
     */
    private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String str, MethodType methodType, Object[] arguments) {
        try {
            // The key must be the last argument and boxed as a Long; any other value there throws
            // ClassCastException, which is rethrown below.
            MethodHandle handle = doFindMethodHandle0(lookup, mutableCallSite, str, methodType, ((Long) arguments[arguments.length - 1]).longValue());
            // The resolved handle already accepts the trailing long, so it has the site's arity;
            // explicitCastArguments adapts its reference and primitive types to the site's exact
            // type.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            // The spreader takes the whole array, key included, and the dropped long parameter
            // simply ignores the key.
            return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable thrown) {
            // rethrow lets the original throwable, checked or not, reach the caller unchanged
            // instead of wrapped.
            throw rethrow(thrown);
        }
    }

    /**
     * Its signature is Lookup, String, MethodType to CallSite. The first target binds lookup,
     * site, name and type, and collects all site arguments into an Object[]. Example: site type
     * (Object, int, long)Object gives a 3-element array with the key last.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String str, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkAndInvokeHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, str, methodType), methodType));
            return mutableCallSite;
        } catch (Exception e) {
            // Any failure while building the first target is reported with the requested name and
            // type.
            throw new RuntimeException("" + " : " + str + " : " + methodType.toString(), e);
        }
    }

    // The first character of the name selects the kind of handle: field getter/setter (static or not) or method.
    private static MethodHandle doFindMethodHandle0(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String str, MethodType methodType, long key) {
        MethodHandle findVirtual;
        char charAt = str.charAt(0);
        Field field = null;
        Method method = null;
        try {
            // These four first characters select field handles; 243 and 244 are compared as char
            // codes, and the other two as letters.
            if (charAt == 243 || charAt == 'G' || charAt == 244 || charAt == 'o') {
                Field resolvedField = resolveField(key);
                Class declaringClass = resolvedField.getDeclaringClass();
                String name = resolvedField.getName();
                Class type = resolvedField.getType();
                // The four branches differ only in which Lookup finder they use: instance getter,
                // instance setter, static getter or static setter.
                if (charAt == 243) {
                    field = resolvedField;
                    findVirtual = lookup.findGetter(declaringClass, name, type);
                } else if (charAt == 'G') {
                    field = resolvedField;
                    findVirtual = lookup.findSetter(declaringClass, name, type);
                } else if (charAt == 244) {
                    field = resolvedField;
                    findVirtual = lookup.findStaticGetter(declaringClass, name, type);
                } else {
                    field = resolvedField;
                    findVirtual = lookup.findStaticSetter(declaringClass, name, type);
                }
            } else {
                // Every other first character is treated as a method descriptor.
                Method resolvedMethod = resolveMethod(key);
                Class declaringClass = resolvedMethod.getDeclaringClass();
                String name = resolvedMethod.getName();
                // The handle type is taken from the reflected method rather than from the call
                // site; the cast in linkAndInvoke reconciles the two.
                MethodType resolvedType = MethodType.methodType(resolvedMethod.getReturnType(), resolvedMethod.getParameterTypes());
                if (charAt == 'y') {
                    method = resolvedMethod;
                    findVirtual = lookup.findVirtual(declaringClass, name, resolvedType);
                } else if (charAt == 246) {
                    method = resolvedMethod;
                    findVirtual = lookup.findStatic(declaringClass, name, resolvedType);
                } else {
                    method = resolvedMethod;
                    findVirtual = lookup.findSpecial(declaringClass, name, resolvedType, declaringClass);
                }
            }
            // Adds an ignored long at the last parameter position so the handle fits the site's
            // trailing key. Example: a getter (Owner)T on a 2-parameter site becomes (Owner,
            // long)T.
            return MethodHandles.dropArguments(findVirtual, methodType.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            // Names the field or method that failed; " null " appears when resolution itself threw
            // before either was assigned.
            throw new RuntimeException(e.getClass().getName() + " : " + (field != null ? field.toString() : method != null ? method.toString() : " null ") + " : " + e.toString());
        }
    }

    private double readFirstDouble(Object obj) {
        return this.firstDoubleBinding.getDouble(obj);
    }

    /**
     * Slots 0, 2, 3 and 4 start as Strings, so they go through decodeEntry. Slot 1 is preset to
     * int's Class with decodedNames[1] filled, so decodeEntry treats it as done and resolveClass
     * returns the Class directly.
     */
    private static void initTables() {
        memberCache[0] = "";
        memberCache[1] = Integer.TYPE;
        decodedNames[1] = "java/lang/Integer";
        memberCache[2] = "";
        memberCache[3] = "";
        memberCache[4] = "";
    }

    private double readSecondDouble(Object obj) {
        return this.secondDoubleBinding.getDouble(obj);
    }

    static double accessFirstDouble(ReflectiveLinker16 reflectiveLinker16, Object obj) {
        return reflectiveLinker16.readFirstDouble(obj);
    }

    // Decodes the entry selected by the key's top bits once and stores the result in decodedNames.
    private static int decodeEntry(long key) {
        // Bits 46 and up give the slot; with five slots that value must stay below 5, or the array
        // access throws. Example: key >>> 46 == 3 selects slot 3.
        int index = (int) (key >>> 46);
        // A slot that already holds a resolved object and not a String skips decoding, and its
        // index is still returned for the caller to read memberCache.
        if (decodedNames[index] != null) {
            return index;
        }
        if (memberCache[index] instanceof String) {
            int shift;
            // Bits 42 to 47, which overlap the two lowest index bits, pick one of 64 shifts from
            // this table.
            switch (((int) (key >>> 42)) & 63) {
                case 0:
                    shift = 60;
                    break;
                case 1:
                    shift = 48;
                    break;
                case 2:
                    shift = 4;
                    break;
                case 3:
                    shift = 30;
                    break;
                case 4:
                    shift = 0;
                    break;
                case 5:
                    shift = 43;
                    break;
                case 6:
                    shift = 17;
                    break;
                case 7:
                    shift = 63;
                    break;
                case 8:
                    shift = 15;
                    break;
                case 9:
                    shift = 35;
                    break;
                case 10:
                    shift = 12;
                    break;
                case 11:
                    shift = 10;
                    break;
                case 12:
                    shift = 46;
                    break;
                case 13:
                    shift = 21;
                    break;
                case 14:
                    shift = 20;
                    break;
                case 15:
                    shift = 14;
                    break;
                case 16:
                    shift = 42;
                    break;
                case 17:
                    shift = 29;
                    break;
                case 18:
                    shift = 5;
                    break;
                case 19:
                    shift = 3;
                    break;
                case 20:
                    shift = 54;
                    break;
                case 21:
                    shift = 13;
                    break;
                case 22:
                    shift = 44;
                    break;
                case 23:
                    shift = 41;
                    break;
                case 24:
                    shift = 16;
                    break;
                case 25:
                    shift = 47;
                    break;
                case 26:
                    shift = 36;
                    break;
                case 27:
                    shift = 25;
                    break;
                case 28:
                    shift = 39;
                    break;
                case 29:
                    shift = 59;
                    break;
                case 30:
                    shift = 51;
                    break;
                case 31:
                    shift = 18;
                    break;
                case 32:
                    shift = 6;
                    break;
                case 33:
                    shift = 57;
                    break;
                case 34:
                    shift = 8;
                    break;
                case 35:
                    shift = 34;
                    break;
                case 36:
                    shift = 31;
                    break;
                case 37:
                    shift = 61;
                    break;
                case 38:
                    shift = 50;
                    break;
                case 39:
                    shift = 62;
                    break;
                case 40:
                    shift = 22;
                    break;
                case 41:
                    shift = 11;
                    break;
                case 42:
                    shift = 2;
                    break;
                case 43:
                    shift = 27;
                    break;
                case 44:
                    shift = 28;
                    break;
                case 45:
                    shift = 32;
                    break;
                case 46:
                    shift = 38;
                    break;
                case 47:
                    shift = 58;
                    break;
                case 48:
                    shift = 37;
                    break;
                case 49:
                    shift = 1;
                    break;
                case 50:
                    shift = 24;
                    break;
                case 51:
                    shift = 40;
                    break;
                case 52:
                    shift = 7;
                    break;
                case 53:
                    shift = 9;
                    break;
                case 54:
                    shift = 45;
                    break;
                case 55:
                    shift = 26;
                    break;
                case 56:
                    shift = 23;
                    break;
                case 57:
                    shift = 52;
                    break;
                case 58:
                    shift = 55;
                    break;
                case 59:
                    shift = 56;
                    break;
                case 60:
                    shift = 49;
                    break;
                case 61:
                    shift = 53;
                    break;
                case 62:
                    shift = 19;
                    break;
                // Six bits give values 0 to 63 and cases 0 to 62 are listed, so only 63 lands
                // here.
                default:
                    shift = 33;
                    break;
            }
            // Reads six 7-bit fields, from bits 35–41 for k = 0 down to bits 0–6 for k = 5. Each
            // is reduced by the shift modulo 128. Example: with shift 12, value 10 gives 126 and
            // value 50 gives 38.
            int[] masks = new int[6];
            for (int k = 0; k < 6; k++) {
                int value = (int) ((key >>> ((5 - k) * 7)) & 127);
                masks[k] = value < shift ? value - shift + 128 : value - shift;
            }
            char[] charArray = ((String) memberCache[index]).toCharArray();
            // Masks repeat every six characters, so character 7 uses masks[1]; a zero mask ends
            // decoding and leaves the remaining characters as they were.
            for (int c = 0; c < charArray.length; c++) {
                int mask = masks[c % masks.length];
                if (mask == 0) {
                    break;
                }
                charArray[c] = (char) (charArray[c] ^ mask);
            }
            // Only the text is cached here; memberCache keeps the raw String until a resolve
            // method stores the resolved object over it.
            decodedNames[index] = new String(charArray);
        }
        return index;
    }

    /**
     * Splits the decoded text into owner class key, field name and field type key, separated by
     * char 8, with both keys in base 36 and resolved through resolveClass. It then searches the
     * owner's declared fields, its interfaces, and each superclass up to java.lang.Object, caching
     * the first hit in the slot.
     */
    private static Field resolveField(long key) {
        int index = decodeEntry(key);
        Object obj = memberCache[index];
        if (obj instanceof String) {
            String str = decodedNames[index];
            // A missing separator gives -1 and makes the substring call throw, so the text must
            // contain both separators.
            int indexOf = str.indexOf(8);
            Class owner = resolveClass(Long.parseLong(str.substring(0, indexOf), 36));
            int nameStart = indexOf + 1;
            int nameEnd = str.indexOf(8, nameStart);
            String name = str.substring(nameStart, nameEnd);
            Class fieldType = resolveClass(Long.parseLong(str.substring(nameEnd + 1), 36));
            Class current = owner;
            while (true) {
                Field field = findDeclaredField(current, name, fieldType);
                if (field != null) {
                    memberCache[index] = field;
                    return field;
                }
                Class<?>[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int k = 0; k < interfaces.length; k++) {
                        // Interfaces are searched recursively at each level before moving to the
                        // superclass, so an interface constant can win over a superclass field of
                        // the same name and type.
                        Field inherited = findFieldInInterfaces(interfaces[k], name, fieldType);
                        if (inherited != null) {
                            memberCache[index] = inherited;
                            return inherited;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                Class superclass = current.getSuperclass();
                if (superclass != null) {
                    current = superclass;
                } else {
                    // With no superclass, as for an interface owner, the walk continues at the
                    // class resolved from this fixed key.
                    current = resolveClass(276193071019573L);
                }
            }
            // Reached only after java.lang.Object has been searched without a match.
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
            throw new RuntimeException(stringBuffer.toString());
        }
        // Later calls with the same slot return the cached Field without decoding or searching.
        return (Field) obj;
    }

    /**
     * Like resolveField, but after the name come any number of base-36 class keys, each followed
     * by char 8. All but the last are parameter types, and the last is the return type. A hit in
     * the class chain wins over one in any interface.
     */
    private static Method resolveMethod(long key) {
        int index = decodeEntry(key);
        Object obj = memberCache[index];
        if (obj instanceof String) {
            String str = decodedNames[index];
            int indexOf = str.indexOf(8);
            Class owner = resolveClass(Long.parseLong(str.substring(0, indexOf), 36));
            int nameStart = indexOf + 1;
            int nameEnd = str.indexOf(8, nameStart);
            String name = str.substring(nameStart, nameEnd);
            // Counts the type entries after the name; the last one is the return type.
            int typeCount = -1;
            int position = nameEnd;
            do {
                typeCount++;
                position++;
            } while ((position = str.indexOf(8, position)) > -1);
            // Example: text with type keys A, B and R gives typeCount 3, so parameterCount is 2
            // with parameters A and B and return type R.
            int parameterCount = typeCount - 1;
            Class[] parameterTypes = new Class[parameterCount];
            Class<?> returnType = null;
            int start = nameEnd + 1;
            for (int t = 0; t < typeCount; t++) {
                int end = str.indexOf(8, start);
                // Every resolved type passes through returnType, so after the loop it holds the
                // last one, the return type.
                returnType = resolveClass(Long.parseLong(str.substring(start, end), 36));
                if (t < parameterCount) {
                    parameterTypes[t] = returnType;
                }
                start = end + 1;
            }
            // First pass: declared methods only, walking superclasses up to java.lang.Object.
            Class current = owner;
            while (true) {
                Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    memberCache[index] = method;
                    return method;
                } else if (current.getName().equals("java.lang.Object")) {
                    break;
                } else {
                    Class superclass = current.getSuperclass();
                    if (superclass == null) {
                        // When the chain ends without a superclass, the fixed-key class is
                        // resolved and the first pass stops.
                        resolveClass(276193071019573L);
                        break;
                    }
                    current = superclass;
                }
            }
            // Second pass: the interfaces of every class in the chain, each searched recursively,
            // so interface methods are found only when no class in the chain declares a match.
            Class searched = owner;
            while (true) {
                Class[] interfaces = searched.getInterfaces();
                if (interfaces != null) {
                    for (int k = 0; k < interfaces.length; k++) {
                        Method inherited = findMethodInInterfaces(interfaces[k], name, returnType, parameterCount, parameterTypes);
                        if (inherited != null) {
                            memberCache[index] = inherited;
                            return inherited;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                Class superclass = searched.getSuperclass();
                if (superclass != null) {
                    searched = superclass;
                } else {
                    searched = resolveClass(276193071019573L);
                }
            }
            StringBuffer stringBuffer = new StringBuffer();
            // The message lists owner, return type, name and the parameter types separated by
            // commas.
            stringBuffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            for (int k = 0; k < parameterCount; k++) {
                stringBuffer.append(parameterTypes[k].getName());
                if (k + 1 < parameterCount) {
                    stringBuffer.append(", ");
                }
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        return (Method) obj;
    }

    /**
     * Depth first through superinterfaces in the order getInterfaces returns them; the first match
     * wins and null means none.
     */
    private static Field findFieldInInterfaces(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field inherited = findFieldInInterfaces(interfaces[i], name, type);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    private Object readSecondObject(Object obj) {
        return this.secondObjectBinding.getObject(obj);
    }

    static double accessSecondDouble(ReflectiveLinker16 reflectiveLinker16, Object obj) {
        return reflectiveLinker16.readSecondDouble(obj);
    }

    /**
     * Same depth-first order as findFieldInInterfaces, using findDeclaredMethod's exact-type
     * matching at each interface.
     */
    private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method inherited = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    static Object accessFirstObject(ReflectiveLinker16 reflectiveLinker16, Object obj) {
        return reflectiveLinker16.readFirstObject(obj);
    }

    private Object readFirstObject(Object obj) {
        return this.firstObjectBinding.getObject(obj);
    }

    /**
     * Decoded slot text is passed to Class.forName, which loads and initializes the class, and the
     * Class replaces the text in the slot; a slot already holding a Class, such as slot 1, is
     * returned as is.
     */
    private static Class resolveClass(long key) {
        int index = decodeEntry(key);
        Object obj = memberCache[index];
        Class<?> cls;
        try {
            if (obj instanceof String) {
                cls = Class.forName(decodedNames[index]);
                memberCache[index] = cls;
                return cls;
            }
        } catch (Exception e) {
            // A loading failure surfaces as a RuntimeException carrying only the original
            // exception's text.
            throw new RuntimeException(e.toString());
        }
        cls = (Class) obj;
        return cls;
    }

    /**
     * The cast to T is erased, so any throwable, checked or not, is thrown without being declared;
     * the RuntimeException return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses cells slot 0. The first call invokes the bootstrap handle with a lookup, a name and the
     * (int, long)String type, then stores either the resulting call site or the LinkageError.
     * Every later call reuses the stored site, or throws the stored error again.
     */
    private static String decodeString0(int i, long j) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                MethodHandle decoder = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType methodType = decodeType();
                // keep stores with compareAndSet, so when threads race, the first stored result
                // wins and all of them use it.
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(decoder, lookup, "", methodType), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types to be exactly (int, long)String, which the String
            // cast and the primitive arguments supply.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Caches in slot 1 a handle to a static method of this class with the bootstrap signature; a
     * lookup failure is turned by failure into the matching LinkageError and cached, so every
     * later call throws it.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linkage = CallSiteLinkage.keep(1, lookup.findStatic(ReflectiveLinker16.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Same shape as bootstrap: Lookup, String, MethodType to CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] cls = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, cls);
    }

    /**
     * The (int, long)String type that every decodeString call site must have for invokeExact to
     * succeed.
     */
    private static MethodType decodeType() {
        Class<?>[] cls = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, cls);
    }

    /**
     * Holds the result of one lazy linkage step: a value or the LinkageError it failed with. The
     * seven cells are slot 0 and slots 2 to 5 for the decode call sites, slot 1 for the bootstrap
     * handle and slot 6 for the linkAndInvoke-typed handle.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(7);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int idx, Object value, LinkageError error) {
            // Returns whatever won the race rather than the new instance, so all threads see one
            // result per slot.
            cells.compareAndSet(idx, null, new CallSiteLinkage(value, error));
            return cells.get(idx);
        }

        /**
         * A stored error is thrown again on every access, so a slot that failed to link keeps
         * failing the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with boot, where boot[2] must be the requested MethodType. The
         * result must be a CallSite whose target has exactly that type. Errors pass through as
         * they are, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bsm, Object... boot) {
            try {
                Object cs = bsm.invokeWithArguments(boot);
                if (!(cs instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) cs).getTarget().type().equals(boot[2])) {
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
         * Requires a bootstrap with at least two parameters and a Lookup first; its result goes
         * through an identity handle of class boot[2], which checks and converts the value to that
         * class.
         */
        static Object constant(MethodHandle bsm, Object... boot) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) boot[2]).invoke(bsm.invokeWithArguments(boot));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is reused as it is. Otherwise IllegalAccessException becomes
         * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError and
         * NoSuchFieldException becomes NoSuchFieldError. Anything else becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError err = (LinkageError)new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                err = (LinkageError)new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                err = (LinkageError)new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                err = (LinkageError)new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the exception's own cause when present, otherwise the
            // exception itself.
            err.initCause(e.getCause() == null ?e:e.getCause());
            return err;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, so invokeExact's Throwable reaches callers
         * undeclared and unwrapped.
         */
        static<T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }

    /**
     * Same scheme as decodeString0 but with cells slot 2, so this routine links and keeps its own
     * call site.
     */
    private static String decodeString1(int i, long j) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                MethodHandle decoder = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType methodType = decodeType();
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(decoder, lookup, "", methodType), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same scheme with cells slot 3.
     */
    private static String decodeString2(int i, long j) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                MethodHandle decoder = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType methodType = decodeType();
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(decoder, lookup, "", methodType), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same scheme with cells slot 4.
     */
    private static String decodeString3(int i, long j) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                MethodHandle decoder = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType methodType = decodeType();
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(decoder, lookup, "", methodType), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same scheme with cells slot 5.
     */
    private static String decodeString4(int i, long j) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                MethodHandle decoder = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType methodType = decodeType();
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(decoder, lookup, "", methodType), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Caches in slot 6 the static handle that bootstrap binds and collects; a failed lookup is
     * cached as a LinkageError, so bootstrap then throws it wrapped in its RuntimeException.
     */
    private static MethodHandle linkAndInvokeHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linkage = CallSiteLinkage.keep(6, lookup.findStatic(ReflectiveLinker16.class, "", linkAndInvokeType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(6, null, CallSiteLinkage.failure(e));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The parameter and return types equal linkAndInvoke's signature: Lookup, MutableCallSite,
     * String, MethodType and Object[] to Object.
     */
    private static MethodType linkAndInvokeType() {
        Class<?>[] cls = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, cls);
    }
}
