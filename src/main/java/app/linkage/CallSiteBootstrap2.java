/*
 * Defines a UI component that, when constructed, wraps three texts from the HeldItemHud instance,
 * adds one item row whose two labels come from string lookups, registers the wrapped texts and
 * attaches a TargetHud, while its update and render hooks do nothing. Below it sits a static
 * linkage layer. A five-slot table of encoded names is decoded on demand using a key packed into a
 * long, resolved by reflection into classes, methods or fields, and cached in place. bootstrap
 * returns a MutableCallSite whose first call resolves the member named by the trailing long
 * argument, rebinds the site to a direct handle and runs it. String lookups and bootstrap handles
 * are linked once per slot through CallSiteCell, which keeps either the linked object or the
 * LinkageError that linking raised.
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

/**
 * The only instance state is the three wrapped texts, and all of it is set up in the constructor.
 */
public class CallSiteBootstrap2
        extends ComponentBase {

    /**
     * Set once in the constructor from the HUD's primaryText and then handed to addTexts, together
     * with the other two wrappers.
     */
    private WrappedText primaryCache;

    private WrappedText secondaryCache;

    private WrappedText tertiaryCache;

    public CallSiteBootstrap2() {
        // The three wrappers must exist before addTexts runs further down, because that call
        // registers these field values. A null field there would be registered as null.
        primaryCache = new WrappedText(HeldItemHud.getInstance().primaryText);
        secondaryCache = new WrappedText(HeldItemHud.getInstance().secondaryText);
        tertiaryCache = new WrappedText(HeldItemHud.getInstance().tertiaryText);
        // The two labels come from call-site slots 0 and 2 with keys 484 and 485 and a shared
        // long. Each slot is linked on first use, so the first construction pays the linking cost
        // and later ones reuse the cached site.
        addRow(new ItemRow(this, lookupString0(484, 320589009395545L), lookupString1(485, 320589009395545L)));
        addTexts(primaryCache, secondaryCache, tertiaryCache);
        // Attaches a new TargetHud with an empty argument array.
        attach(new TargetHud(), new Object[0]);
    }


    /**
     * Left empty, so an update pass does no work for this component.
     */
    @Override
    public void updateContent() {
    }

    /**
     * Left empty, so this component draws nothing through this hook.
     */
    @Override
    public void renderContent() {
    }

    @Override
    public String getName() {
        // Goes through call-site slot 4 with key 486. The result is not stored here, so every call
        // runs the linked site's target again.
        return lookupString2(486, 320589009395545L);
    }

    /**
     * Seeds the per-slot state. Slot 1 is stored already resolved as the int class, with a name
     * recorded in nameTable, so decodeName and resolveClass return it at once. The other slots
     * hold String entries, which the resolvers treat as not yet decoded.
     */
    private static void initConstants() {
        resolvedCache[0] = "";
        resolvedCache[1] = Integer.TYPE;
        nameTable[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";

    }

    /**
     * For each slot this holds a String before resolution and a Class, Method or Field after it.
     * The instanceof String tests in every resolver depend on this.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Holds the decoded text for each slot. A non-null entry means the slot is already decoded,
     * which makes decodeName run its work at most once per slot.
     */
    private static final String[] nameTable = new String[5];

    static {
        // This static block comes after the two array initializers in source order, so both arrays
        // exist when initConstants writes into them. Moved above them, it would throw
        // NullPointerException during class initialization.
        initConstants();
    }

    // Decodes the table entry selected by the key in place and returns its index.
    private static int decodeName(long ns) {
        // The key packs three fields. Bits 46 and up select the slot, bits 42 to 47 select an
        // offset through the switch, and bits 0 to 41 hold six 7-bit key groups.
        int n = 0;
        // The slot index must fall in 0 to 4 to address the two five-element arrays.
        int n2 = (int) (ns >>> 46);
        // A slot that is already decoded returns without touching its text again.
        if (CallSiteBootstrap2.nameTable[n2] != null) {
            return n2;
        }
        Object object = CallSiteBootstrap2.resolvedCache[n2];
        // A slot whose cache entry is no longer a String, such as slot 1, is returned without
        // decoding.
        if (!(object instanceof String)) {
            return n2;
        }
        // The six-bit field picks an offset from a fixed permutation of 0 to 63. For example, a
        // field value of 2 gives offset 37, and a value of 8 gives offset 0.
        switch ((int) (ns >>> 42 & 0x3FL)) {
            case 0: {
                n = 8;
                break;
            }
            case 1: {
                n = 17;
                break;
            }
            case 2: {
                n = 37;
                break;
            }
            case 3: {
                n = 38;
                break;
            }
            case 4: {
                n = 13;
                break;
            }
            case 5: {
                n = 43;
                break;
            }
            case 6: {
                n = 58;
                break;
            }
            case 7: {
                n = 51;
                break;
            }
            case 8: {
                n = 0;
                break;
            }
            case 9: {
                n = 5;
                break;
            }
            case 10: {
                n = 32;
                break;
            }
            case 11: {
                n = 3;
                break;
            }
            case 12: {
                n = 48;
                break;
            }
            case 13: {
                n = 52;
                break;
            }
            case 14: {
                n = 39;
                break;
            }
            case 15: {
                n = 47;
                break;
            }
            case 16: {
                n = 33;
                break;
            }
            case 17: {
                n = 4;
                break;
            }
            case 18: {
                n = 10;
                break;
            }
            case 19: {
                n = 41;
                break;
            }
            case 20: {
                n = 27;
                break;
            }
            case 21: {
                n = 60;
                break;
            }
            case 22: {
                n = 40;
                break;
            }
            case 23: {
                n = 57;
                break;
            }
            case 24: {
                n = 14;
                break;
            }
            case 25: {
                n = 16;
                break;
            }
            case 26: {
                n = 61;
                break;
            }
            case 27: {
                n = 31;
                break;
            }
            case 28: {
                n = 53;
                break;
            }
            case 29: {
                n = 9;
                break;
            }
            case 30: {
                n = 59;
                break;
            }
            case 31: {
                n = 1;
                break;
            }
            case 32: {
                n = 55;
                break;
            }
            case 33: {
                n = 42;
                break;
            }
            case 34: {
                n = 19;
                break;
            }
            case 35: {
                n = 29;
                break;
            }
            case 36: {
                n = 36;
                break;
            }
            case 37: {
                n = 15;
                break;
            }
            case 38: {
                n = 7;
                break;
            }
            case 39: {
                n = 62;
                break;
            }
            case 40: {
                n = 34;
                break;
            }
            case 41: {
                n = 25;
                break;
            }
            case 42: {
                n = 45;
                break;
            }
            case 43: {
                n = 6;
                break;
            }
            case 44: {
                n = 44;
                break;
            }
            case 45: {
                n = 49;
                break;
            }
            case 46: {
                n = 30;
                break;
            }
            case 47: {
                n = 56;
                break;
            }
            case 48: {
                n = 21;
                break;
            }
            case 49: {
                n = 12;
                break;
            }
            case 50: {
                n = 22;
                break;
            }
            case 51: {
                n = 23;
                break;
            }
            case 52: {
                n = 18;
                break;
            }
            case 53: {
                n = 63;
                break;
            }
            case 54: {
                n = 11;
                break;
            }
            case 55: {
                n = 50;
                break;
            }
            case 56: {
                n = 54;
                break;
            }
            case 57: {
                n = 28;
                break;
            }
            case 58: {
                n = 24;
                break;
            }
            case 59: {
                n = 20;
                break;
            }
            case 60: {
                n = 26;
                break;
            }
            case 61: {
                n = 2;
                break;
            }
            case 62: {
                n = 35;
                break;
            }
            case 63: {
                n = 46;
                break;
            }
        }
        // For i from 0 to 5, the loop takes the 7-bit group at shift 35 minus 7i, subtracts the
        // offset and wraps negative results into 0 to 127. For example, a group of 10 with offset
        // 37 gives minus 27, which becomes 101.
        int nt = n;
        int[] vout = new int[6];
        for (int i = 0; i < 6; ++i) {
            int n3 = (int) (ns >>> 7 * (5 - i) & 0x7FL) - nt;
            if (n3 < 0) {
                n3 += 128;
            }
            vout[i] = n3;
        }
        // Each character is XORed with the key value for its position modulo 6. The first zero key
        // value ends the loop, which leaves the rest of the characters unchanged.
        char[] data = ((String) object).toCharArray();
        for (int j = 0; j < data.length; ++j) {
            int v = vout[j % vout.length];
            if (v == 0) break;
            data[j] = (char) (data[j] ^ v);
        }
        // Only nameTable receives the decoded text. resolvedCache still holds the String, which is
        // the signal the resolvers use to resolve the slot.
        CallSiteBootstrap2.nameTable[n2] = new String(data);
        return n2;
    }

    /**
     * Decodes the slot first. If the cache still holds a String, it loads the class by the decoded
     * name and replaces the cache entry, so each slot is loaded only once. Loading failures become
     * a RuntimeException that carries only the exception's text.
     */
    private static Class resolveClass(long ns) {
        int n = CallSiteBootstrap2.decodeName(ns);
        Object object = CallSiteBootstrap2.resolvedCache[n];
        try {
            if (object instanceof String) {
                Class<?> clazz = Class.forName(CallSiteBootstrap2.nameTable[n]);
                CallSiteBootstrap2.resolvedCache[n] = clazz;
                return clazz;
            }
        } catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        }
        return (Class) object;
    }

    /**
     * The decoded text is split on backspace separators into a base-36 key for the owner class,
     * the method name, then base-36 keys for each parameter type and finally the return type. Each
     * key is resolved through resolveClass, which can decode other slots along the way.
     */
    private static Method resolveMethod(long ns) {
        int n = CallSiteBootstrap2.decodeName(ns);
        Object object = CallSiteBootstrap2.resolvedCache[n];
        if (object instanceof String) {
            String string = CallSiteBootstrap2.nameTable[n];
            int n2 = string.indexOf('\b');
            Class<?> clazz2 = CallSiteBootstrap2.resolveClass(Long.parseLong(string.substring(0, n2), 36));
            int n3 = n2 + 1;
            n2 = string.indexOf('\b', n3);
            String string2 = string.substring(n3, n2);
            // Counts the keys after the name by counting the separators that follow it, so every
            // key, the last included, must end with a separator. For a tail of p1, p2 and ret each
            // followed by a separator, n3 ends at 3.
            n3 = -1;
            int n4 = n2;
            do {
                ++n3;
                ++n4;
            } while ((n4 = string.indexOf('\b', n4)) > -1);
            // With n3 equal to 3, two parameter slots are filled, and the last resolved key, the
            // return type, stays in clazz3.
            Class[] classes = new Class[n3 - 1];
            Class clazz3 = null;
            n4 = n2 + 1;
            for (int i = 0; i < n3; ++i) {
                n2 = string.indexOf('\b', n4);
                clazz3 = CallSiteBootstrap2.resolveClass(Long.parseLong(string.substring(n4, n2), 36));
                if (i < classes.length) {
                    classes[i] = clazz3;
                }
                n4 = n2 + 1;
            }
            Class<?> clazz = clazz2;
            // The first pass looks at declared methods from the owner up its superclass chain,
            // stopping once Object has been checked. The first exact match is cached and returned.
            while (true) {
                Method method;
                if ((method = CallSiteBootstrap2.findDeclaredMethod(clazz, string2, clazz3, classes.length, classes)) != null) {
                    CallSiteBootstrap2.resolvedCache[n] = method;
                    return method;
                }
                if (clazz.getName().equals("java.lang.Object")) break;
                clazz = clazz.getSuperclass();
                if (clazz != null) continue;
                CallSiteBootstrap2.resolveClass(254845161265922L);
                break;
            }
            // The second pass walks the same chain and searches each class's interfaces
            // depth-first through their superinterfaces.
            clazz = clazz2;
            while (true) {
                Class[] classes2;
                if ((classes2 = clazz.getInterfaces()) != null) {
                    for (int i = 0; i < classes2.length; ++i) {
                        Method method = CallSiteBootstrap2.findMethodInInterfaces(classes2[i], string2, clazz3, classes.length, classes);
                        if (method == null) continue;
                        CallSiteBootstrap2.resolvedCache[n] = method;
                        return method;
                    }
                }
                if (clazz.getName().equals("java.lang.Object")) break;
                clazz = clazz.getSuperclass();
                if (clazz != null) continue;
                clazz = CallSiteBootstrap2.resolveClass(254845161265922L);
            }
            // This point is reached only when neither pass matched. The message lists the owner,
            // the return type, the name and the parameter types.
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchMethodException in ").append(clazz2.getName()).append(' ').append(clazz3.getName()).append(' ').append(string2).append('(');
            for (int i = 0; i < classes.length; ++i) {
                stringBuffer.append(classes[i].getName());
                if (i + 1 >= classes.length) continue;
                stringBuffer.append(", ");
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        return (Method) object;
    }

    /**
     * The decoded text is the owner key, the field name and the type key, split by backspaces,
     * with no trailing separator. The type key runs to the end of the string. At each class up the
     * chain, declared fields are checked before interfaces. A RuntimeException is thrown after
     * Object has been checked without a match.
     */
    private static Field resolveField(long ns) {
        int n = CallSiteBootstrap2.decodeName(ns);
        Object object = CallSiteBootstrap2.resolvedCache[n];
        if (object instanceof String) {
            String string = CallSiteBootstrap2.nameTable[n];
            int n2 = string.indexOf('\b');
            Class<?> clazz2 = CallSiteBootstrap2.resolveClass(Long.parseLong(string.substring(0, n2), 36));
            int n3 = n2 + 1;
            n2 = string.indexOf('\b', n3);
            String string2 = string.substring(n3, n2);
            n2 = n2 + 1;
            Class<?> clazz3 = CallSiteBootstrap2.resolveClass(Long.parseLong(string.substring(n2), 36));
            Class<?> clazz = clazz2;
            while (true) {
                Field field;
                if ((field = CallSiteBootstrap2.findDeclaredField(clazz, string2, clazz3)) != null) {
                    CallSiteBootstrap2.resolvedCache[n] = field;
                    return field;
                }
                Class[] classes = clazz.getInterfaces();
                if (classes != null) {
                    for (int i = 0; i < classes.length; ++i) {
                        field = CallSiteBootstrap2.findFieldInInterfaces(classes[i], string2, clazz3);
                        if (field == null) continue;
                        CallSiteBootstrap2.resolvedCache[n] = field;
                        return field;
                    }
                }
                if (clazz.getName().equals("java.lang.Object")) {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("NoSuchFieldException in ").append(clazz2.getName()).append(' ').append(clazz3.getName()).append(' ').append(string2);
                    throw new RuntimeException(stringBuffer.toString());
                }
                clazz = clazz.getSuperclass();
                if (clazz != null) continue;
                clazz = CallSiteBootstrap2.resolveClass(254845161265922L);
            }
        }
        return (Field) object;
    }

    /**
     * Searches only the class's own declared methods, of any access. It needs an equal name, the
     * identical return type and identical parameter types in order, so a subtype or boxed type
     * does not match. The first match in getDeclaredMethods order wins.
     */
    private static Method findDeclaredMethod(Class<?> clazz, String string, Class<?> clazz2, int n, Class[] classArray) {
        Method[] methodArray;
        for (Method method : methodArray = clazz.getDeclaredMethods()) {
            if (!method.getName().equals(string) || method.getReturnType() != clazz2) continue;
            Class[] classArray2 = method.getParameterTypes();
            if (classArray2.length != n) continue;
            int n2 = 0;
            while (true) {
                if (n2 >= n) {
                    return method;
                }
                if (classArray2[n2] != classArray[n2]) break;
                ++n2;
            }
        }
        return null;
    }

    /**
     * Matches a declared field by equal name and identical type, returning the first one in
     * getDeclaredFields order, or null.
     */
    private static Field findDeclaredField(Class<?> clazz, String string, Class<?> clazz2) {
        Field[] fieldArray;
        for (Field field : fieldArray = clazz.getDeclaredFields()) {
            if (!field.getName().equals(string) || field.getType() != clazz2) continue;
            return field;
        }
        return null;
    }

    /**
     * Checks the interface itself, then its superinterfaces depth-first, and returns the first
     * hit. An interface that is reachable along several paths can be searched more than once.
     */
    private static Method findMethodInInterfaces(Class<?> clazz, String string, Class<?> clazz2, int n, Class[] classArray) {
        Method method = CallSiteBootstrap2.findDeclaredMethod(clazz, string, clazz2, n, classArray);
        if (method != null) {
            return method;
        }
        Class[] classArray2 = clazz.getInterfaces();
        if (classArray2 != null) {
            for (int i = 0; i < classArray2.length; ++i) {
                Method method2 = CallSiteBootstrap2.findMethodInInterfaces(classArray2[i], string, clazz2, n, classArray);
                if (method2 == null) continue;
                return method2;
            }
        }
        return null;
    }

    /**
     * Works like findMethodInInterfaces but for fields, matching by name and exact type.
     */
    private static Field findFieldInInterfaces(Class<?> clazz, String string, Class<?> clazz2) {
        Field field = CallSiteBootstrap2.findDeclaredField(clazz, string, clazz2);
        if (field != null) {
            return field;
        }
        Class[] classArray = clazz.getInterfaces();
        if (classArray != null) {
            for (int i = 0; i < classArray.length; ++i) {
                Field field2 = CallSiteBootstrap2.findFieldInInterfaces(classArray[i], string, clazz2);
                if (field2 == null) continue;
                return field2;
            }
        }
        return null;
    }

    /**
     * Creates a site of the requested type. Its initial target is the lookupHandle1 handle with
     * the lookup, the site, the name and the type pre-bound, and the call's arguments collected
     * into an Object array. explicitCastArguments adapts the Object-typed handle to the site's
     * exact type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            MethodHandle methodHandle;
            MethodHandle methodHandle2 = CallSiteBootstrap2.lookupHandle1().asCollector(Object[].class, methodType.parameterCount());
            methodHandle = MethodHandles.insertArguments(methodHandle2, 0, lookup, mutableCallSite, string, methodType);
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
        } catch (Exception exception) {
            throw new RuntimeException("" + " : " + string + " : " + methodType.toString(), exception);
        }
        return mutableCallSite;
    }

    /**
     * The last collected argument must be a boxed long key. The method builds the direct handle
     * and rebinds the site so later calls skip this path. It then spreads the collected arguments
     * into the new handle for this first call. Any throwable, checked ones included, is rethrown
     * as it is.
     */
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, MethodType methodType, Object[] objectArray) {
        try {
            MethodHandle methodHandle = CallSiteBootstrap2.createMethodHandle(lookup, mutableCallSite, string, methodType, (Long) objectArray[objectArray.length - 1]);
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
            return methodHandle.asSpreader(Object[].class, objectArray.length).invoke(objectArray);
        } catch (Throwable throwable) {
            throw CallSiteBootstrap2.rethrow(throwable);
        }
    }

    /**
     * The first character of the name picks the kind of handle. Four characters select instance or
     * static field getters and setters. Otherwise a method is resolved, where one character means
     * virtual, another means static, and anything else uses findSpecial with the declaring class
     * as the caller.
     */
    private static MethodHandle createMethodHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, MethodType methodType, long l) {
        MethodHandle methodHandle;
        Method method = null;
        Field field = null;
        char c = string.charAt(0);
        try {
            if (c == '\u00da' || c == 'O' || c == 'R' || c == 'W') {
                field = CallSiteBootstrap2.resolveField(l);
                Class<?> clazz = field.getDeclaringClass();
                String string2 = field.getName();
                Class<?> clazz2 = field.getType();
                if (c == '\u00da') {
                    methodHandle = lookup.findGetter(clazz, string2, clazz2);
                } else if (c == 'O') {
                    methodHandle = lookup.findSetter(clazz, string2, clazz2);
                } else if (c == 'R') {
                    methodHandle = lookup.findStaticGetter(clazz, string2, clazz2);
                } else {
                    methodHandle = lookup.findStaticSetter(clazz, string2, clazz2);
                }
            } else {
                method = CallSiteBootstrap2.resolveMethod(l);
                Class<?> clazz = method.getDeclaringClass();
                String string3 = method.getName();
                MethodType methodType2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (c == '\u00ba') {
                    methodHandle = lookup.findVirtual(clazz, string3, methodType2);
                } else if (c == '\u00c3') {
                    methodHandle = lookup.findStatic(clazz, string3, methodType2);
                } else {
                    methodHandle = lookup.findSpecial(clazz, string3, methodType2, clazz);
                }
            }
            // Adds an ignored long at the last position, so the handle accepts the trailing key
            // that the site passes. For a site typed as Object, int and long, a virtual handle
            // taking Object and int gains the long at index 2.
            return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, Long.TYPE);
        } catch (Exception exception) {
            StringBuilder exceptionMessageBuilder = new StringBuilder();
            // The message joins the exception class, the resolved field or method if one was
            // reached, and the exception text.
            exceptionMessageBuilder.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(exception.toString());
            throw new RuntimeException(exceptionMessageBuilder.toString());
        }
    }

    /**
     * Uses cell slot 0. The first call links a site by running the lookupHandle0 handle with this
     * class's lookup, a name and the int-and-long-to-String type. A LinkageError raised there is
     * cached, so every later call rethrows it. invokeExact needs exactly that signature, which the
     * String cast and the int and long arguments provide.
     */
    private static String lookupString0(int n, long l) {
        CallSiteCell linkage = CallSiteCell.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteCell.keep(0, CallSiteCell.site(CallSiteBootstrap2.lookupHandle0(), MethodHandles.lookup(), "", CallSiteBootstrap2.stringType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteCell.keep(0, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Works like lookupString0 but uses its own cell, slot 4, so it links and fails independently.
     */
    private static String lookupString2(int n, long l) {
        CallSiteCell linkage = CallSiteCell.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteCell.keep(4, CallSiteCell.site(CallSiteBootstrap2.lookupHandle0(), MethodHandles.lookup(), "", CallSiteBootstrap2.stringType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteCell.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Uses cell slot 1. It finds a static method of this class with the standard bootstrap shape.
     * Reflective failures are mapped to a LinkageError and cached, so later calls throw that error
     * from get.
     */
    private static MethodHandle lookupHandle0() {
        CallSiteCell linkage = CallSiteCell.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(CallSiteBootstrap2.class, "", CallSiteBootstrap2.bootstrapType0()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = CallSiteCell.keep(1, null, CallSiteCell.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = CallSiteCell.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Lookup, String and MethodType returning CallSite, which is the parameter shape that
     * CallSiteCell.site passes to the bootstrap.
     */
    private static MethodType bootstrapType0() {
        Class[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, classArray);
    }

    /**
     * Takes an int and a long and returns String. CallSiteCell.site rejects any site whose target
     * type differs from this.
     */
    private static MethodType stringType() {
        Class[] classArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classArray);
    }

    /**
     * Works like lookupString0 but uses cell slot 2.
     */
    private static String lookupString1(int n, long l) {
        CallSiteCell linkage = CallSiteCell.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteCell.keep(2, CallSiteCell.site(CallSiteBootstrap2.lookupHandle0(), MethodHandles.lookup(), "", CallSiteBootstrap2.stringType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteCell.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Uses cell slot 3, with a handle typed like invokeLinked's parameters. bootstrap collects the
     * call arguments into its final Object array parameter.
     */
    private static MethodHandle lookupHandle1() {
        CallSiteCell linkage = CallSiteCell.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteCell.keep(3, MethodHandles.lookup().findStatic(CallSiteBootstrap2.class, "", CallSiteBootstrap2.bootstrapType2()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = CallSiteCell.keep(3, null, CallSiteCell.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = CallSiteCell.keep(3, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType2() {
        Class[] classArray = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, classArray);
    }

    /**
     * The unchecked cast lets any throwable, checked ones included, leave without being declared.
     * The RuntimeException return type exists only so callers can write throw in front of the
     * call.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // Lazily linked call site or handle, cached once per slot.
    private static final class CallSiteCell {

        /**
         * Five slots. Slots 0, 2 and 4 hold string call sites and slots 1 and 3 hold bootstrap
         * handles.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(5);

        final Object value;

        /**
         * When this is non-null, get throws it instead of returning value.
         */
        final LinkageError error;

        CallSiteCell(Object object, LinkageError linkageError) {
            value = object;
            error = linkageError;
        }

        /**
         * compareAndSet keeps whichever cell was stored first when threads race, and the re-read
         * returns that winner, so all callers share one outcome per slot.
         */
        static CallSiteCell keep(int variantId, Object object, LinkageError linkageError) {
            cells.compareAndSet(variantId, null, new CallSiteCell(object, linkageError));
            return cells.get(variantId);
        }

        /**
         * The result must be a CallSite whose target type equals the third argument, which is the
         * requested MethodType. Errors pass through unchanged, and any other throwable is wrapped
         * in a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... objectArray) {
            try {
                Object object = bootstrap.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable bootstrapException) {
                throw new BootstrapMethodError(bootstrapException);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first. Its result is
         * passed through an identity handle for the class given as the third argument, which casts
         * the result to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... objectArray) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) objectArray[2]).invoke(bootstrap.invokeWithArguments(objectArray));
            } catch (Error error) {
                throw error;
            } catch (Throwable bootstrapException) {
                throw new BootstrapMethodError(bootstrapException);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the exception is mapped to
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError as the default. The cause is set to the original cause, or
         * to the exception itself when it has no cause.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Uses the same unchecked-cast rethrow as rethrow, so failures from linked call sites
         * escape without wrapping.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        /**
         * Returns the cached value, or throws the cached linking error every time the slot is
         * used.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
    }
}
