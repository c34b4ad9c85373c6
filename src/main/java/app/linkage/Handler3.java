/*
 * Prints a labeled tree of DynamicLinker14 nodes and looks up, at run time, the texts and member
 * handles that printing relies on. show writes one line for its own node and then recurses into
 * each child with a longer prefix, taking its text pieces from call sites that CallLinkage builds
 * once per cell and caches. Class, field and method references are packed into long keys over two
 * shared five-slot tables. decodeString fills strings from a slot's stored String, and loadClass,
 * resolveField and resolveMethod then replace that slot in resolved2 with the reflective object
 * they find. bootstrap13 creates call sites whose first call goes to a static method with
 * bootstrapType's signature, which is the same shape as invokeBootstrap.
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
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class Handler3 extends DynamicLinker14 {
    /**
     * Raw list of child nodes; show casts each entry to DynamicLinker14, so addChild is the only
     * way entries should get in.
     */
    private ArrayList children = new ArrayList();
    /**
     * Each slot starts as a String still to be decoded, or as an already known Class; resolving
     * replaces it with a Class, Field or Method, and the instanceof String test is how every
     * reader tells the two states apart.
     */
    private static final Object[] resolved2 = new Object[5];
    /**
     * Cache of decoded text per slot; a non-null entry means decodeString has already run for that
     * index.
     */
    private static final String[] strings = new String[5];

    static {
        // The tables must be filled before any key is decoded, because every lookup reads
        // resolved2 and strings.
        initTables7();
    }

    /**
     * Matches by exact name, identical return type, parameter count and each parameter class
     * compared with ==. Only declared members are searched, so callers walk the hierarchy
     * themselves. With i equal to 0 the first method with the right name and return type and no
     * parameters is returned.
     */
    private static Method findMethod(Class cls, String str, Class cls2, int i, Class[] clsArr) {
        for (Method method : cls.getDeclaredMethods()) {
            if (method.getName().equals(str) && method.getReturnType() == cls2) {
                Class[] parameterTypes = method.getParameterTypes();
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
     * Exact name and identical type among declared fields only; null when none match.
     */
    private static Field findField(Class cls, String str, Class cls2) {
        for (Field field : cls.getDeclaredFields()) {
            if (field.getName().equals(str) && field.getType() == cls2) {
                return field;
            }
        }
        return null;
    }

    /**
     * Runs on the first call of a site: the last argument is the long key, the handle is resolved
     * and installed, and this same call is then completed through it. Any Throwable is rethrown
     * unchanged through sneakyThrow.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String str, MethodType methodType, Object[] objArr) {
        try {
            MethodHandle resolveHandle64 = resolveHandle64(lookup, mutableCallSite, str, methodType, ((Long) objArr[objArr.length - 1]).longValue());
            // explicitCastArguments adapts the handle to the site's exact type; setTarget rejects
            // a handle whose type differs.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(resolveHandle64, methodType));
            // objArr still holds the trailing key, and the resolved handle has a matching dropped
            // long parameter, so the spread count fits.
            return resolveHandle64.asSpreader(Object[].class, objArr.length).invoke(objArr);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // The first character of the name selects the kind of member handle to look up.
    private static MethodHandle resolveHandle64(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String str, MethodType methodType, long j) {
        char kind = str.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            // X, Î, Â and L select an instance getter, instance setter, static getter or static
            // setter of a field. Every other kind selects a method: ï virtual, A static, anything
            // else special.
            if (kind != 'X' && kind != '\u00ce' && kind != '\u00c2' && kind != 'L') {
                method = resolveMethod(j);
                Class declaringClass = method.getDeclaringClass();
                String name = method.getName();
                MethodType handleType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00ef') {
                    handle = lookup.findVirtual(declaringClass, name, handleType);
                } else if (kind == 'A') {
                    handle = lookup.findStatic(declaringClass, name, handleType);
                } else {
                    // findSpecial uses the declaring class as the special caller, which needs
                    // private access to it in the given lookup; otherwise the resulting
                    // IllegalAccessException lands in the catch below.
                    handle = lookup.findSpecial(declaringClass, name, handleType, declaringClass);
                }
            } else {
                field = resolveField(j);
                Class declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (kind == 'X') {
                    handle = lookup.findGetter(declaringClass, name, fieldType);
                } else if (kind == '\u00ce') {
                    handle = lookup.findSetter(declaringClass, name, fieldType);
                } else if (kind == '\u00c2') {
                    handle = lookup.findStaticGetter(declaringClass, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, name, fieldType);
                }
            }
            // Adds an ignored long as the last parameter so the handle accepts the key that each
            // call site passes last. For example, a site type (Object,long)String gives position
            // 1, and the getter gains a trailing long.
            return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message holds the exception class, whichever member was already resolved (" null
            // " if resolution itself failed) and the exception text; the original exception is not
            // kept as a cause.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(stringBuilder.toString());
        }
    }

    /**
     * The site starts with a target that gathers all call arguments into an Object[] together with
     * the lookup, the site itself, the name and the type, so the first real call can resolve and
     * rebind it.
     */
    private static CallSite bootstrap13(MethodHandles.Lookup lookup, String str, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            // asCollector packs parameterCount arguments into one array, insertArguments binds the
            // first four bootstrap parameters, and explicitCastArguments converts the Object
            // result to the site's return type.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, str, methodType), methodType));
            return mutableCallSite;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(str).append(" : ").append(methodType.toString()).toString(), e);
        }
    }

    /**
     * Writes the inherited count field, which show prints after the label.
     */
    private void setDepth(int i) {
        this.count = i;
    }

    @Override
    public void show(String str) {
        // One line per node: the incoming prefix, a looked-up text, the label, a second looked-up
        // text, then count.
        System.out.println(new StringBuilder().append(str).append(prefixText(517, 340670532674785L)).append(this.label).append(separatorText(518, 340670532674785L)).append(this.count).toString());
        // Each child receives the current prefix plus one more looked-up piece, so the indentation
        // grows with depth.
        for (int i = 0; i < this.children.size(); i++) {
            ((DynamicLinker14) this.children.get(i)).show(new StringBuilder().append(str).append(suffixText(519, 340670532674785L)).toString());
        }
    }

    // Decodes the table entry addressed by the top bits of the key; the low 42 bits hold the XOR key bytes.
    private static int decodeString(long j) {
        // The top 18 bits pick the slot; the tables hold five slots, so valid keys give 0 to 4.
        int index = (int) (j >>> 46);
        if (strings[index] != null) {
            return index;
        }
        Object obj = resolved2[index];
        // A slot that already holds a resolved object, such as slot 1's Class, has nothing to
        // decode.
        if (!(obj instanceof String)) {
            return index;
        }
        int shift;
        // Bits 42 to 47 form a six-bit selector that picks a fixed shift between 0 and 63.
        switch ((int) (j >>> 42 & 0x3fL)) {
            case 0: shift = 11; break;
            case 1: shift = 4; break;
            case 2: shift = 42; break;
            case 3: shift = 2; break;
            case 4: shift = 18; break;
            case 5: shift = 3; break;
            case 6: shift = 45; break;
            case 7: shift = 60; break;
            case 8: shift = 41; break;
            case 9: shift = 48; break;
            case 10: shift = 50; break;
            case 11: shift = 52; break;
            case 12: shift = 21; break;
            case 13: shift = 31; break;
            case 14: shift = 0; break;
            case 15: shift = 16; break;
            case 16: shift = 46; break;
            case 17: shift = 47; break;
            case 18: shift = 17; break;
            case 19: shift = 58; break;
            case 20: shift = 9; break;
            case 21: shift = 30; break;
            case 22: shift = 38; break;
            case 23: shift = 25; break;
            case 24: shift = 32; break;
            case 25: shift = 62; break;
            case 26: shift = 23; break;
            case 27: shift = 7; break;
            case 28: shift = 49; break;
            case 29: shift = 44; break;
            case 30: shift = 27; break;
            case 31: shift = 10; break;
            case 32: shift = 34; break;
            case 33: shift = 36; break;
            case 34: shift = 39; break;
            case 35: shift = 1; break;
            case 36: shift = 40; break;
            case 37: shift = 51; break;
            case 38: shift = 13; break;
            case 39: shift = 26; break;
            case 40: shift = 33; break;
            case 41: shift = 15; break;
            case 42: shift = 12; break;
            case 43: shift = 5; break;
            case 44: shift = 55; break;
            case 45: shift = 53; break;
            case 46: shift = 35; break;
            case 47: shift = 14; break;
            case 48: shift = 59; break;
            case 49: shift = 54; break;
            case 50: shift = 56; break;
            case 51: shift = 29; break;
            case 52: shift = 63; break;
            case 53: shift = 43; break;
            case 54: shift = 57; break;
            case 55: shift = 8; break;
            case 56: shift = 20; break;
            case 57: shift = 37; break;
            case 58: shift = 61; break;
            case 59: shift = 22; break;
            case 60: shift = 28; break;
            case 61: shift = 6; break;
            case 62: shift = 24; break;
            default: shift = 19; break;
        }
        int[] keys = new int[6];
        // Six seven-bit groups are read from bit 35 down to bit 0, each minus the shift and
        // wrapped into 0..127. Example: group 10 with shift 11 gives -1, then 127. One +128 is
        // enough because the shift never exceeds 63.
        for (int i = 0; i < 6; i++) {
            int key = (int) (j >>> 7 * (5 - i) & 0x7fL) - shift;
            if (key < 0) {
                key += 128;
            }
            keys[i] = key;
        }
        char[] chars = ((String) obj).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // The six keys repeat every six characters.
            int key = keys[i % keys.length];
            // A zero key stops the pass, leaving the remaining characters as stored.
            if (key == 0) {
                break;
            }
            chars[i] ^= key;
        }
        // Only strings changes here; resolved2 keeps the String until a resolver replaces it.
        strings[index] = new String(chars);
        return index;
    }

    /**
     * The decoded entry reads owner key, char 8, field name, char 8, type key, with both keys in
     * base 36. Each key goes back through loadClass and so through decodeString. The search checks
     * the class, then its interfaces depth-first, then moves to the superclass up to Object, and
     * caches the first hit in the slot.
     */
    private static Field resolveField(long j) {
        int decodeString = decodeString(j);
        Object obj = resolved2[decodeString];
        if (!(obj instanceof String)) {
            return (Field) obj;
        }
        String str = strings[decodeString];
        // indexOf(8) looks for the character with code 8, the separator between parts.
        int indexOf = str.indexOf(8);
        Class loadClass = loadClass(Long.parseLong(str.substring(0, indexOf), 36));
        int i = indexOf + 1;
        int indexOf2 = str.indexOf(8, i);
        String substring = str.substring(i, indexOf2);
        Class loadClass2 = loadClass(Long.parseLong(str.substring(indexOf2 + 1), 36));
        Class cls = loadClass;
        while (true) {
            Field findField = findField(cls, substring, loadClass2);
            if (findField != null) {
                resolved2[decodeString] = findField;
                return findField;
            }
            Class[] interfaces = cls.getInterfaces();
            if (interfaces != null) {
                for (int i2 = 0; i2 < interfaces.length; i2++) {
                    Field findFieldInInterfaces = findFieldInInterfaces(interfaces[i2], substring, loadClass2);
                    if (findFieldInInterfaces != null) {
                        resolved2[decodeString] = findFieldInInterfaces;
                        return findFieldInInterfaces;
                    }
                }
            }
            // Object is the last class checked; after it the lookup fails with a RuntimeException.
            if (!cls.getName().equals("java.lang.Object")) {
                cls = cls.getSuperclass();
                // getSuperclass returns null for interfaces and primitives; the walk then
                // continues from the class loaded by that fixed key.
                if (cls == null) {
                    cls = loadClass(218941328319352L);
                }
            } else {
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append("NoSuchFieldException in ").append(loadClass.getName()).append(' ').append(loadClass2.getName()).append(' ').append(substring);
                throw new RuntimeException(stringBuffer.toString());
            }
        }
    }

    /**
     * The decoded entry reads owner key, char 8, name, char 8, then one base-36 type key per
     * parameter followed by the return type key, each ending in char 8. Declared methods up the
     * superclass chain are searched first, and interfaces of each class in that chain only after
     * that, so a class method wins over an interface one.
     */
    private static Method resolveMethod(long j) {
        int decodeString = decodeString(j);
        Object obj = resolved2[decodeString];
        if (!(obj instanceof String)) {
            return (Method) obj;
        }
        String str = strings[decodeString];
        int indexOf = str.indexOf(8);
        Class loadClass = loadClass(Long.parseLong(str.substring(0, indexOf), 36));
        int i = indexOf + 1;
        int indexOf2 = str.indexOf(8, i);
        String substring = str.substring(i, indexOf2);
        // Count the type entries that follow the name; the last one is the return type.
        int typeCount = -1;
        int position = indexOf2;
        do {
            typeCount++;
            position++;
        } while ((position = str.indexOf(8, position)) > -1);
        // Example: name, char 8, P, char 8, R, char 8 gives typeCount 2 and paramCount 1, with P
        // as the parameter and R as the return type.
        int paramCount = typeCount - 1;
        Class[] clsArr = new Class[paramCount];
        Class cls = null;
        int start = indexOf2 + 1;
        for (int i2 = 0; i2 < typeCount; i2++) {
            int indexOf3 = str.indexOf(8, start);
            cls = loadClass(Long.parseLong(str.substring(start, indexOf3), 36));
            // After the loop, cls holds the last type read, the return type.
            if (i2 < paramCount) {
                clsArr[i2] = cls;
            }
            start = indexOf3 + 1;
        }
        Class cls2 = loadClass;
        while (true) {
            Method findMethod = findMethod(cls2, substring, cls, paramCount, clsArr);
            if (findMethod != null) {
                resolved2[decodeString] = findMethod;
                return findMethod;
            }
            if (cls2.getName().equals("java.lang.Object")) {
                break;
            }
            cls2 = cls2.getSuperclass();
            if (cls2 == null) {
                // The loaded class is discarded here; the first pass simply stops and the
                // interface pass begins.
                loadClass(218941328319352L);
                break;
            }
        }
        Class cls3 = loadClass;
        while (true) {
            Class[] interfaces = cls3.getInterfaces();
            if (interfaces != null) {
                for (int i3 = 0; i3 < interfaces.length; i3++) {
                    Method method = findMethodInInterfaces(interfaces[i3], substring, cls, paramCount, clsArr);
                    if (method != null) {
                        resolved2[decodeString] = method;
                        return method;
                    }
                }
            }
            if (cls3.getName().equals("java.lang.Object")) {
                break;
            }
            cls3 = cls3.getSuperclass();
            if (cls3 == null) {
                // The interface pass, unlike the first pass, continues its walk from the class
                // loaded by that key.
                cls3 = loadClass(218941328319352L);
            }
        }
        // Reports owner, return type, name and parameter types.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("NoSuchMethodException in ").append(loadClass.getName()).append(' ').append(cls.getName()).append(' ').append(substring).append('(');
        int i4 = 0;
        while (i4 < paramCount) {
            stringBuffer.append(clsArr[i4].getName());
            if (++i4 < paramCount) {
                stringBuffer.append(", ");
            }
        }
        stringBuffer.append(')');
        throw new RuntimeException(stringBuffer.toString());
    }

    /**
     * Depth-first over the interface graph; the first match found is returned, and null if none.
     */
    private static Method findMethodInInterfaces(Class cls, String str, Class cls2, int i, Class[] clsArr) {
        Method findMethod = findMethod(cls, str, cls2, i, clsArr);
        if (findMethod != null) {
            return findMethod;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i2 = 0; i2 < interfaces.length; i2++) {
                Method findMethodInInterfaces = findMethodInInterfaces(interfaces[i2], str, cls2, i, clsArr);
                if (findMethodInInterfaces != null) {
                    return findMethodInInterfaces;
                }
            }
        }
        return null;
    }

    private void setLabel(String str) {
        this.label = str;
    }

    /**
     * Same depth-first search as findMethodInInterfaces, for fields.
     */
    private static Field findFieldInInterfaces(Class cls, String str, Class cls2) {
        Field findField = findField(cls, str, cls2);
        if (findField != null) {
            return findField;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field findFieldInInterfaces = findFieldInInterfaces(interfaces[i], str, cls2);
                if (findFieldInInterfaces != null) {
                    return findFieldInInterfaces;
                }
            }
        }
        return null;
    }

    private static void initTables7() {
        Object[] objArr = resolved2;
        // Slots 0, 2, 3 and 4 hold String entries that decodeString and the resolvers fill in on
        // demand.
        objArr[0] = "";
        // Slot 1 starts resolved as int.class with its text prefilled, so decoding and loadClass
        // return it directly.
        objArr[1] = Integer.TYPE;
        strings[1] = "java/lang/Integer";
        objArr[2] = "";
        objArr[3] = "";
        objArr[4] = "";
    }

    private void addChild(DynamicLinker14 dynamicLinker14) {
        this.children.add(dynamicLinker14);
    }

    /**
     * A slot still holding a String is loaded by its decoded name and replaced with the Class;
     * otherwise the stored object is returned as a Class.
     */
    private static Class loadClass(long j) {
        int decodeString = decodeString(j);
        Object obj = resolved2[decodeString];
        Class cls;
        try {
            if (obj instanceof String) {
                cls = Class.forName(strings[decodeString]);
                resolved2[decodeString] = cls;
                return cls;
            }
        } catch (Exception e) {
            // Load failures become a RuntimeException that carries only the message text.
            throw new RuntimeException(e.toString());
        }
        cls = (Class) obj;
        return cls;
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, is thrown without being declared;
     * the return type lets callers write throw sneakyThrow(th).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        throw (T) th;
    }

    /**
     * Cached in cell 0, including a lookup failure, so every later call gets either the same
     * handle or the same error.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage callLinkage = CallLinkage.cells.get(0);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(0, MethodHandles.lookup().findStatic(Handler3.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                callLinkage = CallLinkage.keep(0, null, CallLinkage.failure(e));
            } catch (LinkageError e2) {
                callLinkage = CallLinkage.keep(0, null, e2);
            }
        }
        return (MethodHandle) callLinkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    /**
     * Builds the call site once in cell 1, then calls its current target. invokeExact needs the
     * target to be exactly (int,long)String, which siteStringType requests and CallLinkage.site
     * checks.
     */
    private static String prefixText(int i, long j) {
        CallLinkage callLinkage = CallLinkage.cells.get(1);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(1, CallLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", siteStringType()), null);
            } catch (LinkageError e) {
                callLinkage = CallLinkage.keep(1, null, e);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallLinkage.pass(th);
        }
    }

    /**
     * Cell 2 holds a static method of this class with the signature
     * (Lookup,String,MethodType)CallSite, the same shape as bootstrap13.
     */
    private static MethodHandle siteBootstrapHandle() {
        CallLinkage callLinkage = CallLinkage.cells.get(2);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(2, MethodHandles.lookup().findStatic(Handler3.class, "", siteBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                callLinkage = CallLinkage.keep(2, null, CallLinkage.failure(e));
            } catch (LinkageError e2) {
                callLinkage = CallLinkage.keep(2, null, e2);
            }
        }
        return (MethodHandle) callLinkage.get();
    }

    private static MethodType siteBootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType siteStringType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    /**
     * Same as prefixText, using cell 3.
     */
    private static String separatorText(int i, long j) {
        CallLinkage callLinkage = CallLinkage.cells.get(3);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(3, CallLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", siteStringType()), null);
            } catch (LinkageError e) {
                callLinkage = CallLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallLinkage.pass(th);
        }
    }

    /**
     * Same as prefixText, using cell 4.
     */
    private static String suffixText(int i, long j) {
        CallLinkage callLinkage = CallLinkage.cells.get(4);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(4, CallLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", siteStringType()), null);
            } catch (LinkageError e) {
                callLinkage = CallLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallLinkage.pass(th);
        }
    }

    /**
     * One immutable result per cell, either a value or the LinkageError that prevented it; cells 0
     * to 4 are used in the shown code.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(5);
        final LinkageError error;
        final Object value;

        CallLinkage(Object value2, LinkageError error2) {
            this.value = value2;
            this.error = error2;
        }

        static CallLinkage keep(int cell, Object value2, LinkageError error2) {
            // compareAndSet lets only the first writer store a result; a thread that loses the
            // race gets the stored one, so all callers share one outcome.
            cells.compareAndSet(cell, null, new CallLinkage(value2, error2));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on every call rather than retried.
         */
        Object get() {
            if (this.error == null) {
                return this.value;
            }
            throw this.error;
        }

        /**
         * args[2] is the requested type, and the returned site's target must have exactly that
         * type. Errors pass through unchanged; anything else, including the ClassCastException and
         * WrongMethodTypeException thrown here, is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite) site).getTarget().type().equals(args[2])) {
                    return site;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure2) {
                throw new BootstrapMethodError(failure2);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Only bootstraps with at least two parameters and a Lookup first are accepted.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity for args[2] converts it to that class,
                // unboxing when the class is primitive.
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure2) {
                throw new BootstrapMethodError(failure2);
            }
        }

        /**
         * Turns a reflective lookup failure into the matching LinkageError: IllegalAccessError,
         * NoSuchMethodError, NoSuchFieldError, or IncompatibleClassChangeError otherwise. An
         * existing LinkageError cause is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError error2 = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error2 = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error2 = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error2 = new NoSuchFieldError(failure.getMessage());
            }
            // The original cause becomes the cause when present; otherwise the reflective
            // exception itself does.
            error2.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error2;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, for the callers inside this nested class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
