/*
 * Finds resources by asking an ordered list of providers and taking the first hit, and separately
 * links method-handle call sites to fields and methods described by encoded slot entries. The
 * resolved and decodedStrings arrays share slot indexes: resolved starts with encoded strings,
 * decodedStrings receives each slot's decoded text on first use, and resolveClass, resolveField
 * and resolveMethod then overwrite the resolved entry with the reflective object. A site from
 * makeCallSite first runs through invokeTyped, which builds the real handle via resolveHandle,
 * installs it and calls it. CallLinkage holds lazily built bootstrap handles and string call
 * sites, each stored once.
 */
package app.linkage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ResourceRegistry {
    /**
     * An entry stays null until prepareSlot decodes the matching resolved entry. A non-null entry
     * tells prepareSlot to skip that slot.
     */
    private static final String[] decodedStrings = new String[5];
    private static ArrayList<app.linkage.ResourceProvider> providers;
    /**
     * Each entry is a String while unresolved and a Class, Field or Method afterwards. The
     * instanceof String test is what tells the two states apart.
     */
    private static final Object[] resolved = new Object[5];

    /**
     * Reads the slot text as owner id, field name and type id, separated by char 8, with both ids
     * in base 36 and each resolved through its own slot. It searches the owner, then its
     * interfaces depth first, then each superclass up to java.lang.Object, and caches the first
     * Field whose name and type both match exactly.
     */
    private static Field resolveField(final long j) {
        final int prepareSlot = prepareSlot(j);
        final Object obj = ResourceRegistry.resolved[prepareSlot];
        if (obj instanceof String) {
            final String str = ResourceRegistry.decodedStrings[prepareSlot];
            final int indexOf = str.indexOf(8);
            final Class<?> resolveClass = resolveClass(Long.parseLong(str.substring(0, indexOf), 36));
            final int i = indexOf + 1;
            final int indexOf2 = str.indexOf(8, i);
            final String substring = str.substring(i, indexOf2);
            final Class<?> resolveClass2 = resolveClass(Long.parseLong(str.substring(indexOf2 + 1), 36));
            Class<?> cls = resolveClass;
            while (true) {
                final Field findDeclaredField = findDeclaredField(cls, substring, resolveClass2);
                if (findDeclaredField != null) {
                    ResourceRegistry.resolved[prepareSlot] = findDeclaredField;
                    return findDeclaredField;
                }
                for (Class<?> cls2 : cls.getInterfaces()) {
                    final Field findFieldRecursive = findFieldRecursive(cls2, substring, resolveClass2);
                    if (findFieldRecursive != null) {
                        ResourceRegistry.resolved[prepareSlot] = findFieldRecursive;
                        return findFieldRecursive;
                    }
                }
                if (cls.getName().equals("java.lang.Object")) {
                    final StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("NoSuchFieldException in ").append(resolveClass.getName()).append(' ').append(resolveClass2.getName()).append(' ').append(substring);
                    throw new RuntimeException(stringBuffer.toString());
                }
                cls = cls.getSuperclass();
                if (cls == null) {
                    // A class with no superclass continues the walk from the class for a fixed id
                    // rather than ending it.
                    cls = resolveClass(248659140667757L);
                }
            }
        } else {
            // A slot already holding a Field returns it without parsing.
            return (Field) obj;
        }
    }

    /**
     * Depth first over the interface graph, returning the first match in getInterfaces order. An
     * interface reached by two paths is searched twice.
     */
    private static Field findFieldRecursive(final Class<?> cls, final String str, final Class<?> cls2) {
        final Field findDeclaredField = findDeclaredField(cls, str, cls2);
        if (findDeclaredField != null) {
            return findDeclaredField;
        }
        if (cls.getInterfaces() == null) {
            return null;
        }
        for (final Class<?> cls3 : cls.getInterfaces()) {
            final Field findFieldRecursive = findFieldRecursive(cls3, str, cls2);
            if (findFieldRecursive != null) {
                return findFieldRecursive;
            }
        }
        return null;
    }

    /**
     * Must run before any slot is read, so the static initializer calls it first. Slot 1 is preset
     * to the int class with its text filled in, so prepareSlot skips it and resolveClass returns
     * it directly, since Class.forName cannot load primitive types.
     */
    private static void initTables() {
        final Object[] objArr = ResourceRegistry.resolved;
        objArr[0] = "-@4";
        objArr[1] = Integer.TYPE;
        ResourceRegistry.decodedStrings[1] = "java/lang/Integer";
        objArr[2] = "";
        objArr[3] = "";
        objArr[4] = "";
    }

    /**
     * Loads the class named by the slot's decoded text and caches it in the slot. A failure is
     * rethrown as a RuntimeException that carries only the original exception's text.
     */
    private static Class<?> resolveClass(final long j) {
        final int prepareSlot = prepareSlot(j);
        final Object obj = ResourceRegistry.resolved[prepareSlot];
        try {
            if (obj instanceof String) {
                final Class<?> cls = Class.forName(ResourceRegistry.decodedStrings[prepareSlot]);
                ResourceRegistry.resolved[prepareSlot] = cls;
                return cls;
            }
        } catch (final Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class<?>) obj;
    }

    /**
     * The same depth-first interface search as findFieldRecursive, using findDeclaredMethod's
     * exact-signature rules.
     */
    private static Method findMethodRecursive(final Class<?> cls, final String str, final Class<?> cls2, final int i, final Class<?>[] clsArr) {
        final Method method = findDeclaredMethod(cls, str, cls2, i, clsArr);
        if (method != null) {
            return method;
        }
        if (cls.getInterfaces() == null) {
            return null;
        }
        for (final Class<?> cls3 : cls.getInterfaces()) {
            final Method method2 = findMethodRecursive(cls3, str, cls2, i, clsArr);
            if (method2 != null) {
                return method2;
            }
        }
        return null;
    }

    /**
     * Removes the first provider equal to the argument, so later lookups no longer consult it.
     */
    public static void removeProvider(final app.linkage.ResourceProvider resourceProvider) {
        ResourceRegistry.providers.remove(resourceProvider);
    }

    /**
     * Has the parameter shape of bootstrapType0. The first target is bootstrapHandle1's method
     * with lookup, site, name and type bound in front and every call argument gathered into one
     * Object array, then cast to the site type. The first call therefore reaches code that can
     * retarget this site.
     */
    private static CallSite makeCallSite(final MethodHandles.Lookup lookup, final String str, final MethodType methodType) {
        final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle1().asCollector(Object[].class, methodType.parameterCount()), 0, new Object[]{lookup, mutableCallSite, str, methodType}), methodType));
            return mutableCallSite;
        } catch (final Exception e) {
            throw new RuntimeException(new StringBuilder("").append(" : ").append(str).append(" : ").append(methodType.toString()).toString(), e);
        }
    }

    /**
     * Providers are tried in list order and the first non-null stream wins. The result is wrapped
     * in a BufferedInputStream; when every provider returns null, a RuntimeException ending with
     * the name is thrown.
     */
    public static InputStream getResourceStream(final String str) {
        InputStream openStream = null;
        for (int i = 0; i < ResourceRegistry.providers.size(); i++) {
            openStream = ResourceRegistry.providers.get(i).openStream(str);
            if (openStream != null) {
                break;
            }
        }
        if (openStream == null) {
            throw new RuntimeException(ResourceRegistry.resolveString1(3441, 281597383431778L) + str);
        }
        return new BufferedInputStream(openStream);
    }

    /**
     * Uses findResource, not openStream, and stops at the first non-null URL.
     */
    public static boolean hasResource(final String str) {
        URL url = null;
        for (int i = 0; i < ResourceRegistry.providers.size(); i++) {
            url = ResourceRegistry.providers.get(i).findResource(str);
            if (url != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches the name, the return type by identity and each parameter type exactly, with no
     * subtype or boxing match. For example, a method taking Object does not match a request for
     * String.
     */
    private static Method findDeclaredMethod(final Class<?> cls, final String str, final Class<?> cls2, final int i, final Class<?>[] clsArr) {
        for (final Method method : cls.getDeclaredMethods()) {
            if (method.getName().equals(str) && method.getReturnType() == cls2) {
                final Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == i) {
                    int i2 = 0;
                    while (true) {
                        if (i2 >= i) {
                            return method;
                        }
                        if (parameterTypes[i2] != clsArr[i2]) {
                            break;
                        }
                        i2++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reads owner id, method name, then type ids that each end with char 8; the last id is the
     * return type and the rest are parameters. For example, O, m, P and R, joined and ended by
     * char 8, leave two ids after the name, giving one parameter P and return type R.
     */
    private static Method resolveMethod(final long j) {
        final int prepareSlot = prepareSlot(j);
        final Object obj = ResourceRegistry.resolved[prepareSlot];
        if (obj instanceof String) {
            final String str = ResourceRegistry.decodedStrings[prepareSlot];
            final int indexOf = str.indexOf(8);
            final Class<?> resolveClass = resolveClass(Long.parseLong(str.substring(0, indexOf), 36));
            final int i = indexOf + 1;
            final int indexOf2 = str.indexOf(8, i);
            final String substring = str.substring(i, indexOf2);
            int i2 = -1;
            int i3 = indexOf2;
            // Count the separators that follow the method name
            do {
                i2++;
                i3++;
            } while ((i3 = str.indexOf(8, i3)) > -1);
            // One slot fewer than the number of ids, because the last id is the return type. The
            // text must end with char 8 so the final id has a closing separator.
            final Class<?>[] clsArr3 = new Class[i2 - 1];
            Class<?> cls2 = null;
            int i4 = indexOf2 + 1;
            for (int i5 = 0; i5 < i2; i5++) {
                final int indexOf3 = str.indexOf(8, i4);
                cls2 = resolveClass(Long.parseLong(str.substring(i4, indexOf3), 36));
                if (i5 < i2 - 1) {
                    clsArr3[i5] = cls2;
                }
                i4 = indexOf3 + 1;
            }
            // The first pass walks only declared methods up the superclass chain. Interfaces are
            // searched in a second pass, so a method on the class chain wins over one from an
            // interface.
            Class<?> cls3 = resolveClass;
            while (true) {
                final Method findDeclaredMethod = findDeclaredMethod(cls3, substring, cls2, i2 - 1, clsArr3);
                if (findDeclaredMethod != null) {
                    ResourceRegistry.resolved[prepareSlot] = findDeclaredMethod;
                    return findDeclaredMethod;
                }
                if (cls3.getName().equals("java.lang.Object")) {
                    break;
                }
                cls3 = cls3.getSuperclass();
                // Without a superclass this pass stops; the class returned here is not kept.
                if (cls3 == null) {
                    resolveClass(248659140667757L);
                    break;
                }
            }
            // The second pass visits each class's interfaces depth first, from the owner up to
            // java.lang.Object.
            Class<?> cls4 = resolveClass;
            while (true) {
                if (cls4.getInterfaces() != null) {
                    for (final Class<?> cls5 : cls4.getInterfaces()) {
                        final Method findMethodRecursive = findMethodRecursive(cls5, substring, cls2, i2 - 1, clsArr3);
                        if (findMethodRecursive != null) {
                            ResourceRegistry.resolved[prepareSlot] = findMethodRecursive;
                            return findMethodRecursive;
                        }
                    }
                }
                if (cls4.getName().equals("java.lang.Object")) {
                    break;
                }
                cls4 = cls4.getSuperclass();
                if (cls4 == null) {
                    cls4 = resolveClass(248659140667757L);
                }
            }
            // The message lists owner, return type, name and parameter types, for example
            // NoSuchMethodException in O R m(P).
            final StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchMethodException in ").append(resolveClass.getName()).append(' ').append(cls2.getName()).append(' ').append(substring).append('(');
            for (int i6 = 0; i6 < i2 - 1; i6++) {
                stringBuffer.append(clsArr3[i6].getName());
                if (i6 + 1 < i2 - 1) {
                    stringBuffer.append(", ");
                }
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        } else {
            return (Method) obj;
        }
    }

    /**
     * Uses the same first-hit order as getResourceStream but returns the URL, throwing when no
     * provider finds one.
     */
    public static URL getResourceUrl(final String str) {
        URL findResource = null;
        for (int i = 0; i < ResourceRegistry.providers.size(); i++) {
            findResource = ResourceRegistry.providers.get(i).findResource(str);
            if (findResource != null) {
                break;
            }
        }
        if (findResource == null) {
            throw new RuntimeException(ResourceRegistry.resolveString2(3442, 281597383431778L) + str);
        }
        return findResource;
    }

    // Decodes the slot's stored string once, using a key derived from the id
    private static int prepareSlot(final long j) {
        // The bits above 45 pick the slot, bits 42 to 47 pick an offset from the table below, and
        // the low 42 bits hold six 7-bit key values.
        final int i = (int) (j >>> 46);
        // Returns early when the slot is already decoded or already holds a resolved object, so
        // each slot is decoded at most once.
        if (ResourceRegistry.decodedStrings[i] != null) {
            return i;
        }
        final Object obj = ResourceRegistry.resolved[i];
        if (!(obj instanceof String)) {
            return i;
        }
        // Selector 63 matches no case and keeps the default offset of 44.
        int i2 = 44;
        switch ((int) ((j >>> 42) & 63)) {
            case 0:
                i2 = 12;
                break;
            case 1:
                i2 = 25;
                break;
            case 2:
                i2 = 37;
                break;
            case 3:
                i2 = 43;
                break;
            case 4:
                i2 = 18;
                break;
            case 5:
                i2 = 19;
                break;
            case 6:
                i2 = 47;
                break;
            case 7:
                i2 = 60;
                break;
            case 8:
                i2 = 22;
                break;
            case 9:
                i2 = 17;
                break;
            case 10:
                i2 = 10;
                break;
            case 11:
                i2 = 2;
                break;
            case 12:
                i2 = 8;
                break;
            case 13:
                i2 = 51;
                break;
            case 14:
                i2 = 54;
                break;
            case 15:
                i2 = 63;
                break;
            case 16:
                i2 = 59;
                break;
            case 17:
                i2 = 28;
                break;
            case 18:
                i2 = 46;
                break;
            case 19:
                i2 = 49;
                break;
            case 20:
                i2 = 0;
                break;
            case 21:
                i2 = 24;
                break;
            case 22:
                i2 = 1;
                break;
            case 23:
                i2 = 21;
                break;
            case 24:
                i2 = 56;
                break;
            case 25:
                i2 = 30;
                break;
            case 26:
                i2 = 38;
                break;
            case 27:
                i2 = 41;
                break;
            case 28:
                i2 = 27;
                break;
            case 29:
                i2 = 55;
                break;
            case 30:
                i2 = 23;
                break;
            case 31:
                i2 = 58;
                break;
            case 32:
                i2 = 50;
                break;
            case 33:
                i2 = 11;
                break;
            case 34:
                i2 = 29;
                break;
            case 35:
                i2 = 62;
                break;
            case 36:
                i2 = 35;
                break;
            case 37:
                i2 = 15;
                break;
            case 38:
                i2 = 48;
                break;
            case 39:
                i2 = 34;
                break;
            case 40:
                i2 = 26;
                break;
            case 41:
                i2 = 42;
                break;
            case 42:
                i2 = 33;
                break;
            case 43:
                i2 = 9;
                break;
            case 44:
                i2 = 31;
                break;
            case 45:
                i2 = 3;
                break;
            case 46:
                i2 = 7;
                break;
            case 47:
                i2 = 14;
                break;
            case 48:
                i2 = 32;
                break;
            case 49:
                i2 = 53;
                break;
            case 50:
                i2 = 16;
                break;
            case 51:
                i2 = 57;
                break;
            case 52:
                i2 = 5;
                break;
            case 53:
                i2 = 45;
                break;
            case 54:
                i2 = 40;
                break;
            case 55:
                i2 = 13;
                break;
            case 56:
                i2 = 4;
                break;
            case 57:
                i2 = 61;
                break;
            case 58:
                i2 = 6;
                break;
            case 59:
                i2 = 39;
                break;
            case 60:
                i2 = 20;
                break;
            case 61:
                i2 = 52;
                break;
            case 62:
                i2 = 36;
                break;
        }
        // Each 7-bit field, highest first, has the offset subtracted and is wrapped into 0 to 127
        // to form a key. For example, a field of 5 with offset 12 gives 5 - 12 + 128 = 121.
        final int[] iArr = new int[6];
        for (int i3 = 0; i3 < iArr.length; i3++) {
            iArr[i3] = ((int) ((j >>> (7 * (5 - i3))) & 127)) - i2;
            if (iArr[i3] < 0) {
                iArr[i3] = iArr[i3] + 128;
            }
        }
        final char[] charArray = ((String) obj).toCharArray();
        // The six keys repeat across the characters and each char is XORed with its key. A zero
        // key ends decoding and leaves the remaining characters as stored.
        for (int i4 = 0; i4 < charArray.length; i4++) {
            final int i5 = iArr[i4 % iArr.length];
            if (i5 == 0) {
                break;
            }
            final char[] cArr = charArray;
            final int i6 = i4;
            cArr[i6] = (char) (cArr[i6] ^ i5);
        }
        // The encoded text stays in resolved until a resolve method replaces it with the
        // reflective object.
        ResourceRegistry.decodedStrings[i] = new String(charArray);
        return i;
    }

    /**
     * Removes every provider, including the two added at class load, so lookups throw until
     * addProvider is called.
     */
    public static void clearProviders() {
        ResourceRegistry.providers.clear();
    }

    /**
     * Returns the first declared field with exactly that name and type; inherited fields are left
     * to the callers' walks.
     */
    private static Field findDeclaredField(final Class<?> cls, final String str, final Class<?> cls2) {
        for (final Field field : cls.getDeclaredFields()) {
            if (field.getName().equals(str) && field.getType() == cls2) {
                return field;
            }
        }
        return null;
    }

    /**
     * Runs on the first call through a site from makeCallSite. The last argument is the Long id,
     * and the resolved handle becomes the site's new target so later calls skip this method. This
     * call is completed by spreading the gathered arguments into the handle.
     */
    private static Object invokeTyped(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String str, final MethodType methodType, final Object[] objArr) {
        final MethodHandle handle;
        try {
            handle = resolveHandle(lookup, mutableCallSite, str, methodType, ((Long) objArr[objArr.length - 1]).longValue());
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            return handle.asSpreader(Object[].class, objArr.length).invoke(objArr);
        } catch (final Throwable th) {
            // The original throwable leaves unchanged, checked or not.
            throw rethrow(th);
        }
    }

    /**
     * The provider is appended, so it is consulted after every provider already in the list.
     */
    public static void addProvider(final app.linkage.ResourceProvider resourceProvider) {
        ResourceRegistry.providers.add(resourceProvider);
    }

    /**
     * The code of the name's first character picks the kind. 245, 68, 90 and 204 give an instance
     * getter, instance setter, static getter and static setter for the slot's field; 75 gives a
     * virtual method handle, 218 a static one, and any other code a special handle whose caller is
     * the declaring class.
     */
    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String str, final MethodType methodType, final long j) {
        final char charAt = str.charAt(0);
        Field field = null;
        Method method = null;
        try {
            final MethodHandle handle;
            if (charAt == 245 || charAt == 68 || charAt == 90 || charAt == 204) {
                field = resolveField(j);
                final Class<?> declaringClass = field.getDeclaringClass();
                final String name = field.getName();
                final Class<?> type = field.getType();
                if (charAt == 245) {
                    handle = lookup.findGetter(declaringClass, name, type);
                } else if (charAt == 68) {
                    handle = lookup.findSetter(declaringClass, name, type);
                } else if (charAt == 90) {
                    handle = lookup.findStaticGetter(declaringClass, name, type);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, name, type);
                }
            } else {
                method = resolveMethod(j);
                final Class<?> declaringClass2 = method.getDeclaringClass();
                final String name2 = method.getName();
                final MethodType methodType2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (charAt == 75) {
                    handle = lookup.findVirtual(declaringClass2, name2, methodType2);
                } else if (charAt == 218) {
                    handle = lookup.findStatic(declaringClass2, name2, methodType2);
                } else {
                    handle = lookup.findSpecial(declaringClass2, name2, methodType2, declaringClass2);
                }
            }
            // The site's last parameter is the long id, so the handle ignores it. For example, a
            // handle of type (Object, int) for a site of type (Object, int, long) becomes (Object,
            // int, long).
            return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, new Class[]{Long.TYPE});
        } catch (final Exception ex) {
            final StringBuilder sb = new StringBuilder();
            // Names the exception class, the member, or " null " when resolving the member failed,
            // and the exception text.
            sb.append(ex.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * The generic cast lets any Throwable, checked ones included, leave without wrapping. The
     * return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Cell 0 caches, on first use, a call site of type (int, long) to String made through
     * bootstrapHandle0, or the LinkageError raised while making it, so every later call rethrows
     * that same error. The site's target is then invoked with both arguments.
     */
    private static String resolveString0(final int i, final long j) {
        Object cell = CallLinkage.cells.get(0);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
            } catch (final LinkageError linkageError) {
                cell = CallLinkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) ((CallLinkage) cell).get()).getTarget().invokeExact(i, j);
        } catch (final Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 1 caches a static method of this class with bootstrapType0's type. Reflective failures
     * become linkage errors through CallLinkage.failure and are cached like successes.
     */
    private static MethodHandle bootstrapHandle0() {
        Object cell = CallLinkage.cells.get(1);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(1, MethodHandles.lookup().findStatic(ResourceRegistry.class, "", bootstrapType0()), null);
            } catch (final ReflectiveOperationException ex) {
                cell = CallLinkage.keep(1, null, CallLinkage.failure(ex));
            } catch (final LinkageError linkageError) {
                cell = CallLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) ((CallLinkage) cell).get();
    }

    private static MethodType bootstrapType0() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType bootstrapType1() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * The same as resolveString0 but using cell 2; its result is the start of getResourceStream's
     * failure message.
     */
    private static String resolveString1(final int i, final long j) {
        Object cell = CallLinkage.cells.get(2);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
            } catch (final LinkageError linkageError) {
                cell = CallLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) ((CallLinkage) cell).get()).getTarget().invokeExact(i, j);
        } catch (final Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * The same pattern using cell 3; its result is the start of getResourceUrl's failure message.
     */
    private static String resolveString2(final int i, final long j) {
        Object cell = CallLinkage.cells.get(3);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
            } catch (final LinkageError linkageError) {
                cell = CallLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) ((CallLinkage) cell).get()).getTarget().invokeExact(i, j);
        } catch (final Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 4 caches the static method of type bootstrapType2 that makeCallSite installs as each
     * site's first target.
     */
    private static MethodHandle bootstrapHandle1() {
        Object cell = CallLinkage.cells.get(4);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(4, MethodHandles.lookup().findStatic(ResourceRegistry.class, "", bootstrapType2()), null);
            } catch (final ReflectiveOperationException ex) {
                cell = CallLinkage.keep(4, null, CallLinkage.failure(ex));
            } catch (final LinkageError linkageError) {
                cell = CallLinkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle) ((CallLinkage) cell).get();
    }

    private static MethodType bootstrapType2() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    static {
        // Order matters here. The tables are filled before any slot is read, and the class-based
        // provider is added before the file-based one, so it is searched first. The file
        // provider's directory comes from resolveString0.
        initTables();
        ResourceRegistry.providers = new ArrayList<app.linkage.ResourceProvider>();
        ResourceRegistry.providers.add(new ClassResourceProvider());
        ResourceRegistry.providers.add(new FileResourceProvider(new File(ResourceRegistry.resolveString0(3443, 281597383431778L))));
    }

    /**
     * A write-once cell holding either a value or the LinkageError met while making it. The cells
     * array holds five, indexed 0 to 4 by the accessors above.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells;
        final LinkageError error;
        final Object value;

        CallLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(final int i, final Object o, final LinkageError linkageError) {
            // compareAndSet keeps the first cell stored. A thread that loses the race gets the
            // winner's cell back, so all callers share one result.
            CallLinkage.cells.compareAndSet(i, null, new CallLinkage(o, linkageError));
            return CallLinkage.cells.get(i);
        }

        /**
         * A stored error is rethrown on every call rather than retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap handle with the given arguments and requires a CallSite whose target
         * type equals the requested type in array[2]. Errors pass through, and any other throwable
         * is wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap handle with at least two parameters, the first a Lookup, then casts
         * its result to the class held in array[2].
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) array[2]).invoke(methodHandle.invokeWithArguments(array));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their matching errors and anything
         * else to IncompatibleClassChangeError, with the original cause, or the exception itself,
         * attached.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }

        /**
         * The same unchecked pass-through as rethrow, used by the string and handle accessors.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }

        static {
            cells = new AtomicReferenceArray<CallLinkage>(5);
        }
    }
}
