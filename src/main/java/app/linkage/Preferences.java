/*
 * Keeps double and string settings in two in-memory maps, reads them from and writes them to a
 * property backend chosen at construction, and names each stored set by the prefix plus a suffix
 * produced at run time. The suffixes and log texts come from the decodeString methods, which each
 * build a call site on first use and cache it, or its linkage error, in a shared atomic cell
 * array. That call site's first call resolves an encoded long key into a field or method through
 * reflection, caching the result in linkCache. It then rebinds the site to a direct handle. The
 * constructor already calls load, so gets return stored values at once, while set and clear change
 * only memory until save is called.
 */
package app.linkage;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class Preferences
{
    /**
     * Picked once in the constructor and used by load and save for the object's whole life.
     */
    private PropertyStore backend;
    /**
     * Raw map; getDouble casts each value to Double, so a value of another type put here by the
     * backend makes that cast throw.
     */
    private HashMap doubles = new HashMap();
    /**
     * Raw map; getString casts each value to String, so a value of another type put here by the
     * backend makes that cast throw.
     */
    private HashMap strings = new HashMap();
    private String prefix;

    public void setString(String key, String paramVal)
    { strings.put(key, paramVal); }


    public String getString(String key)
    { return getString(key, null); }

    /**
     * A missing key and a key mapped to null look the same here: both return defaultVal.
     */
    public String getString(String key, String defaultVal)
    { String val = (String) strings.get(key);
        if(val == null) return defaultVal;
        return val;
    }


    /**
     * The value is boxed so it can sit in the raw map; getDouble unboxes it.
     */
    public void setDouble(String key, double paramVal)
    { doubles.put(key, new Double(paramVal)); }


    /**
     * A missing key reads as 0.
     */
    public double getDouble(String key)
    { return getDouble(key, 0); }

    public double getDouble(String key, double defaultVal)
    { Double val = (Double) doubles.get(key);
        if(val == null) return defaultVal;
        return val.doubleValue();
    }


    /**
     * Chooses the backend first, because load reads through it, then loads both maps; an
     * IOException from load is wrapped in a GameException, so a new instance always starts from
     * the stored values.
     */
    public Preferences(String prefix)
        throws GameException
    {
        this.prefix = prefix;
        if(useNativeBackend())
            backend = new NativePropertyStore();
        else  backend = new DefaultPropertyStore();

        try {
            load();
        }
        catch(IOException e)
        {   throw new GameException(decodeString0(5082, 311393768765657L) , e ); }
    }

    /**
     * Empties only the in-memory maps; the stored values are replaced only when save runs
     * afterwards.
     */
    public void clear()
    { doubles.clear();
        strings.clear();
    }

    /**
     * Replaces both maps with whatever the backend returns, so any unsaved set calls are lost.
     */
    public void load() throws IOException
    {
        doubles = backend.loadProperties(prefix+decodeString6(5085, 311393768765657L));
        strings = backend.loadProperties(prefix+decodeString7(5086, 311393768765657L));
    }

    /**
     * Writes the doubles first and then the strings; if the first write throws, the second is not
     * attempted.
     */
    public void save() throws IOException
    { 	backend.saveProperties(doubles, prefix+decodeString4(5083, 311393768765657L));
        backend.saveProperties(strings, prefix+decodeString5(5084, 311393768765657L));
    }


    /**
     * Each slot starts as a String and is replaced by the Class, Field or Method it resolves to,
     * so later lookups of the same index skip the reflection work.
     */
    private static final Object[] linkCache = new Object[5];
    /**
     * Holds the decoded text for each slot of linkCache; a non-null entry marks that slot as
     * already decoded.
     */
    private static final String[] linkNames = new String[5];

    static {
        // Must run before any resolve method, because they all index these two arrays.
        initLinkCache();
    }

    private static void initLinkCache() {
        Object[] arrobject = linkCache;
        arrobject[0] = "";
        // Slot 1 is filled in advance with the int type and a non-null name, so decodeIndex
        // returns at once for it and resolveClass hands back this Class unchanged.
        arrobject[1] = Integer.TYPE;
        linkNames[1] = "java/lang/Integer";
        arrobject[2] = "";
        arrobject[3] = "";
        arrobject[4] = "";}

    // decodes the cached name at the index held in the key's top bits, once
    private static int decodeIndex(long l)
    {
        // The top 18 bits of the key give the slot; it has to be below 5, the array length, or the
        // array access throws.
        int n = (int)(l >>> 46);
        if (linkNames[n] != null) return n;
        Object k = linkCache[n];
        if (!(k instanceof String)) return n;
        String strng = (String)k;

        int seed;
        // Bits 42 to 47 choose one of 64 seed values from the table below.
        switch ((int)(l >>> 42 & 63L)) {
            case 0: seed = 49; break;
            case 1: seed = 6; break;
            case 2: seed = 62; break;
            case 3: seed = 29; break;
            case 4: seed = 3; break;
            case 5: seed = 20; break;
            case 6: seed = 39; break;
            case 7: seed = 48; break;
            case 8: seed = 13; break;
            case 9: seed = 59; break;
            case 10: seed = 51; break;
            case 11: seed = 15; break;
            case 12: seed = 46; break;
            case 13: seed = 17; break;
            case 14: seed = 27; break;
            case 15: seed = 53; break;
            case 16: seed = 43; break;
            case 17: seed = 7; break;
            case 18: seed = 42; break;
            case 19: seed = 10; break;
            case 20: seed = 37; break;
            case 21: seed = 23; break;
            case 22: seed = 14; break;
            case 23: seed = 45; break;
            case 24: seed = 32; break;
            case 25: seed = 47; break;
            case 26: seed = 5; break;
            case 27: seed = 25; break;
            case 28: seed = 2; break;
            case 29: seed = 58; break;
            case 30: seed = 4; break;
            case 31: seed = 56; break;
            case 32: seed = 55; break;
            case 33: seed = 18; break;
            case 34: seed = 1; break;
            case 35: seed = 40; break;
            case 36: seed = 38; break;
            case 37: seed = 9; break;
            case 38: seed = 44; break;
            case 39: seed = 52; break;
            case 40: seed = 31; break;
            case 41: seed = 33; break;
            case 42: seed = 22; break;
            case 43: seed = 41; break;
            case 44: seed = 11; break;
            case 45: seed = 24; break;
            case 46: seed = 0; break;
            case 47: seed = 35; break;
            case 48: seed = 36; break;
            case 49: seed = 61; break;
            case 50: seed = 63; break;
            case 51: seed = 57; break;
            case 52: seed = 21; break;
            case 53: seed = 30; break;
            case 54: seed = 34; break;
            case 55: seed = 28; break;
            case 56: seed = 12; break;
            case 57: seed = 50; break;
            case 58: seed = 54; break;
            case 59: seed = 19; break;
            case 60: seed = 16; break;
            case 61: seed = 26; break;
            case 62: seed = 60; break;
            default: seed = 8; break;
        }
        int[] inta = new int[6];
        for (int i = 0; i < 6; ++i) {
            // Splits the low 42 bits into six 7-bit fields, taken high to low, and subtracts the
            // seed modulo 128; for example a field of 5 with a seed of 20 gives -15, and adding
            // 128 yields 113.
            int value = (int)(l >>> 7 * (5 - i) & 127L) - seed;
            if (value < 0) value += 128;
            inta[i] = value;
        }
        char[] c = strng.toCharArray();
        for (int i = 0; i < c.length; ++i) {
            int key = inta[i % inta.length];
            // A zero key entry ends the XOR early, so characters after that position stay as they
            // are.
            if (key == 0) break;
            c[i] = (char)(c[i] ^ key);
        }
        // Stores the decoded text, but linkCache still holds the String, so the resolve methods
        // can tell the slot has not been resolved yet.
        linkNames[n] = new String(c);
        return n;
    }

    /**
     * Loads the class named by the decoded text on the first call and caches the Class in place of
     * the String; any failure, such as an unknown name, becomes a RuntimeException carrying the
     * original exception's text.
     */
    private static Class resolveClass(long l)
    {
        int n = Preferences.decodeIndex(l);
        Object k = linkCache[n];
        try {
            if (k instanceof String) {
                Class class_ = Class.forName(linkNames[n]);
                linkCache[n] = class_;
                return class_;
            }
        }
        catch (Exception parameters) {
            throw new RuntimeException(parameters.toString());
        }
        return (Class)k;
    }

    /**
     * The decoded text is three parts split by the character with code 8: a base-36 key for the
     * owning class, the field name, and a base-36 key for the field type. Both keys are resolved
     * through resolveClass before the search starts.
     */
    private static Field resolveField(long l) {
        int n = Preferences.decodeIndex(l);
        Object k = linkCache[n];
        if (k instanceof String) {
            Class class_;
            String[] c = linkNames;
            String strng = c[n];
            int n2 = strng.indexOf(8);
            Class class_2 = Preferences.resolveClass(Long.parseLong(strng.substring(0, n2), 36));
            int n3 = n2 + 1;
            int n4 = strng.indexOf(8, n3);
            String string = strng.substring(n3, n4);
            Class class_3 = class_2;
            n2 = n4 + 1;
            class_ = Preferences.resolveClass(Long.parseLong(strng.substring(n2), 36));
            // Search order for each class on the chain: its own declared fields, then its
            // interfaces and their super-interfaces, then its superclass. A match must have both
            // the exact name and the identical type.
            while ((k = Preferences.findFieldExact(class_3, string, class_)) == null) {
                Class[] classArray = class_3.getInterfaces();
                if (classArray != null) {
                    for (int i = 0; i < classArray.length; ++i) {
                        if ((k = Preferences.findFieldInHierarchy(classArray[i], string, class_)) != null) {
                            linkCache[n] = (Field) k;
                            return (Field)k;
                        }
                    }
                }
                // java.lang.Object's own fields were checked just above, so reaching it here means
                // no class on the chain has the field.
                if (class_3.getName().equals("java.lang.Object")) {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("NoSuchFieldException in ").append(class_2.getName()).append(' ').append(class_.getName()).append(' ').append(string);
                    throw new RuntimeException(stringBuffer.toString());
                }
                if ((class_3 = class_3.getSuperclass()) != null) continue;
                // A class with no superclass that is not Object, such as an interface, falls back
                // to the class resolved from this fixed key and carries on searching there.
                class_3 = Preferences.resolveClass(260487961414349L);
            }
            linkCache[n] = (Field) k;
            return (Field)k;
        }
        return (Field)k;
    }


    /**
     * Checks only the fields declared in this one class, including private ones, and needs an
     * identical type, so a subtype or supertype does not match.
     */
    private static Field findFieldExact(Class classe, String string, Class class_) {
        Field[] fieldArray = classe.getDeclaredFields();
        for (int i = 0; i < fieldArray.length; ++i) {
            if (!fieldArray[i].getName().equals(string) || fieldArray[i].getType() != class_) continue;
            return fieldArray[i];
        }
        return null;
    }

    /**
     * Depth-first over the interface graph; the first match found wins.
     */
    private static Field findFieldInHierarchy(Class classe, String string, Class class_) {
        Field field = Preferences.findFieldExact(classe, string, class_);
        if (field != null) {
            return field;
        }
        Class[] classArray2 = classe.getInterfaces();
        if (classArray2 != null) {
            for (int i = 0; i < classArray2.length; ++i) {
                if ((field = Preferences.findFieldInHierarchy(classArray2[i], string, class_)) == null) continue;
                return field;
            }
        }
        return null;
    }

    /**
     * The decoded text is the owning class key, the method name, then one base-36 type key after
     * another, each ended by the character with code 8; the last key is the return type.
     */
    private static Method resolveMethod(long l) {
        int n = Preferences.decodeIndex(l);
        Object k = linkCache[n];
        if (k instanceof String) {
            String[] c = linkNames;
            String strng = c[n];
            int n2 = strng.indexOf(8);
            Class class_2 = Preferences.resolveClass(Long.parseLong(strng.substring(0, n2), 36));
            int n3 = n2 + 1;
            int n4 = strng.indexOf(8, n3);
            String string = strng.substring(n3, n4);
            // number of type entries after the method name: parameters plus the return type
            int n5 = -1;
            n2 = n4;
            do {
                ++n5;
                ++n2;
            } while ((n2 = strng.indexOf(8, n2)) > -1);
            // For example, a name followed by three terminated keys gives 3 here, so 2 parameter
            // types plus the return type.
            int paramCount = n5 - 1;
            Class[] classArray = new Class[paramCount];
            Class class_ = null;
            n2 = n4 + 1;
            for (n3 = 0; n3 < n5; ++n3) {
                int n6 = strng.indexOf(8, n2);
                // Every key is resolved; only the first paramCount go into the parameter array,
                // and after the loop class_ holds the last one, the return type.
                class_ = Preferences.resolveClass(Long.parseLong(strng.substring(n2, n6), 36));
                if (n3 < paramCount) {
                    classArray[n3] = class_;
                }
                n2 = n6 + 1;
            }

            Class current = class_2;
            Method method;
            // First pass: the declared methods of the class and each of its superclasses up to
            // Object, matched on name, return type and every parameter type.
            while (true) {
                if ((method = Preferences.findMethodExact(current, string, class_, paramCount, classArray)) != null) {
                    linkCache[n] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) break;
                if ((current = current.getSuperclass()) == null) {
                    // The class resolved from this key is not used here; the loop ends and the
                    // interface pass begins.
                    Preferences.resolveClass(260487961414349L);
                    break;
                }
            }

            current = class_2;
            // Second pass: for each class on the same chain, searches its interfaces recursively;
            // it runs only when the first pass found nothing.
            while (true) {
                Class[] classArray2;
                if ((classArray2 = current.getInterfaces()) != null) {
                    for (n3 = 0; n3 < classArray2.length; ++n3) {
                        method = Preferences.findMethodInHierarchy(classArray2[n3], string, class_, paramCount, classArray);
                        if (method == null) continue;

                        linkCache[n] = method;
                        return method;
                    }
                }
                if (current.getName().equals("java.lang.Object")) break;
                if ((current = current.getSuperclass()) == null) {
                    current = Preferences.resolveClass(260487961414349L);
                }
            }

            // The error message lists the owner, the return type, the name and the parameter
            // types, separated by commas.
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchMethodException in ").append(class_2.getName()).append(' ').append(class_.getName()).append(' ').append(string).append('(');

            int n7 = 0;
            while (n7 < paramCount) {
                stringBuffer.append(classArray[n7].getName());
                if (++n7 < paramCount) {
                    stringBuffer.append(", ");
                }
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        return (Method)k;
    }

    /**
     * Counts of parameters and each parameter type must match exactly, by identity; declared
     * methods include private ones but not inherited ones.
     */
    private static Method findMethodExact(Class classe, String string, Class class_, int n, Class[] classArray) {
        Method[] methodArray = classe.getDeclaredMethods();
        for (int i = 0; i < methodArray.length; ++i) {
            if (!methodArray[i].getName().equals(string) || methodArray[i].getReturnType() != class_) continue;
            Class[] classArray2 = methodArray[i].getParameterTypes();
            if (classArray2.length != n) continue;
            int n2 = 0;
            while (n2 < n) {
                if (classArray2[n2] != classArray[n2]) break;
                ++n2;
            }
            if (n2 < n) continue;
            return methodArray[i];
        }
        return null;
    }

    private static Method findMethodInHierarchy(Class classe, String string, Class class_, int n, Class[] classArray) {
        Method method = Preferences.findMethodExact(classe, string, class_, n, classArray);
        if (method != null) {
            return method;
        }
        Class[] classArray3 = classe.getInterfaces();
        if (classArray3 != null) {
            for (int i = 0; i < classArray3.length; ++i) {
                if ((method = Preferences.findMethodInHierarchy(classArray3[i], string, class_, n, classArray)) == null) continue;
                return method;
            }
        }
        return null;
    }

    /**
     * Chooses the native store only when the class named by the decoded text can be loaded; any
     * exception, not only a missing class, selects the default store. Each outcome writes its own
     * info log line.
     */
    private boolean useNativeBackend()
    {
        try {
            Class.forName(decodeString1(5087, 311393768765657L));
            ErrorLog.info(decodeString2(5088, 311393768765657L));
            return true;
        }
        catch(Exception ex)
        {  ErrorLog.info(decodeString3(5089, 311393768765657L) );
            return false;
        }
    }

    /**
     * Runs on the first call through a call site. The trailing argument is the long member key,
     * and the site is retargeted to the resolved handle so later calls go straight to it. This
     * first call is then completed by spreading the collected arguments into the handle.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String s, MethodType type, Object[] args) {
        try {
            MethodHandle handle = resolveHandle(lookup, site, s, type, ((Long) args[args.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // the first character of s selects the kind of member handle to build
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String s, MethodType type, long l) {
        char kind = s.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            // The four characters checked here choose field access; any other character means a
            // method.
            if (kind != 'G' && kind != '\u00f1' && kind != '\u00cc' && kind != 'T') {
                method = resolveMethod(l);
                Class declaringClass = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // A 'u' gives a virtual call and an 'o' a static call. Any other method character
                // gives a special call bound to the declaring class itself.
                if (kind == 'u') {
                    handle = lookup.findVirtual(declaringClass, name, methodType);
                } else if (kind == 'o') {
                    handle = lookup.findStatic(declaringClass, name, methodType);
                } else {
                    handle = lookup.findSpecial(declaringClass, name, methodType, declaringClass);
                }
            } else {
                field = resolveField(l);
                Class declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                // A 'G' gives an instance getter, 'ñ' an instance setter, 'Ì' a static getter, and
                // the remaining case, 'T', a static setter.
                if (kind == 'G') {
                    handle = lookup.findGetter(declaringClass, name, fieldType);
                } else if (kind == '\u00f1') {
                    handle = lookup.findSetter(declaringClass, name, fieldType);
                } else if (kind == '\u00cc') {
                    handle = lookup.findStaticGetter(declaringClass, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, name, fieldType);
                }
            }
            // Adds an ignored long as the last parameter, so the handle matches the call site's
            // type, which still carries the member key.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names the exception class, the field or method reached before the
            // failure (or null), and the exception text.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * The site's first target is invokeBootstrap with lookup, site, name and type bound in front
     * and the call's own arguments gathered into an Object array. The cast keeps the site's exact
     * type, so the first call needs no special handling by the caller.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String s, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrapHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, s, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(s).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    /**
     * Throws any Throwable, checked or not, without declaring it, since the cast to T is
     * unchecked; callers write throw rethrow(...) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T { throw (T)x; }
    /**
     * Each decodeString method owns one cell: 0 for this one, 2 to 8 for decodeString1 to
     * decodeString7. The call site is built only on the first call and shared after that. A
     * linkage failure is cached too, so every later call throws the same error.
     */
    private static String decodeString0(int i, long l) {
        java.lang.invoke.CallSite cs;

        CallLinkage callLinkage = CallLinkage.cells.get(0);
        if (callLinkage == null) {
            try {
                cs = (CallSite) CallLinkage.createCallSite(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        ("" ),
                        decodeStringType());
                callLinkage = CallLinkage.store(0, cs, null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.store(0, null, linkageError);
            }
        }

        try {
            // invokeExact needs the call to be exactly (int, long) returning String, which is the
            // type the site was created with.
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            throw CallLinkage.rethrowAny(throwable);
        }
    }

    /**
     * Same pattern as decodeString0, using cell 2.
     */
    private static String decodeString1(int i, long l) {
        java.lang.invoke.CallSite cs;
        CallLinkage callLinkage = CallLinkage.cells.get(2);
        if (callLinkage == null) {
            try {
                cs = (CallSite) CallLinkage.createCallSite(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        ("" ),
                        decodeStringType());
                callLinkage = CallLinkage.store(2, cs, null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.store(2, null, linkageError);
            }
        }

        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            throw CallLinkage.rethrowAny(throwable);
        }
    }

    /**
     * Same pattern as decodeString0, using cell 3.
     */
    private static String decodeString2(int i, long l) {
        java.lang.invoke.CallSite cs;
        CallLinkage callLinkage = CallLinkage.cells.get(3);
        if (callLinkage == null) {
            try {
                cs = (CallSite) CallLinkage.createCallSite(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        ("" ),
                        decodeStringType());
                callLinkage = CallLinkage.store(3, cs, null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.store(3, null, linkageError);
            }
        }

        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            throw CallLinkage.rethrowAny(throwable);
        }
    }

    /**
     * Same pattern as decodeString0, using cell 4.
     */
    private static String decodeString3(int i, long l) {
        java.lang.invoke.CallSite cs;
        CallLinkage callLinkage = CallLinkage.cells.get(4);
        if (callLinkage == null) {
            try {
                cs = (CallSite) CallLinkage.createCallSite(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        ("" ),
                        decodeStringType());
                callLinkage = CallLinkage.store(4, cs, null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.store(4, null, linkageError);
            }
        }

        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            throw CallLinkage.rethrowAny(throwable);
        }
    }

    /**
     * Same pattern as decodeString0, using cell 5; save uses it for the doubles suffix.
     */
    private static String decodeString4(int i, long l) {
        java.lang.invoke.CallSite cs;
        CallLinkage callLinkage = CallLinkage.cells.get(5);
        if (callLinkage == null) {
            try {
                cs = (CallSite) CallLinkage.createCallSite(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        ("" ),
                        decodeStringType());
                callLinkage = CallLinkage.store(5, cs, null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.store(5, null, linkageError);
            }
        }

        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            throw CallLinkage.rethrowAny(throwable);
        }
    }

    /**
     * Same pattern as decodeString0, using cell 6; save uses it for the strings suffix.
     */
    private static String decodeString5(int i, long l) {
        java.lang.invoke.CallSite cs;
        CallLinkage callLinkage = CallLinkage.cells.get(6);
        if (callLinkage == null) {
            try {
                cs = (CallSite) CallLinkage.createCallSite(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        ("" ),
                        decodeStringType());
                callLinkage = CallLinkage.store(6, cs, null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.store(6, null, linkageError);
            }
        }

        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            throw CallLinkage.rethrowAny(throwable);
        }
    }

    /**
     * Same pattern as decodeString0, using cell 7; load uses it for the doubles suffix.
     */
    private static String decodeString6(int i, long l) {
        java.lang.invoke.CallSite cs;
        CallLinkage callLinkage = CallLinkage.cells.get(7);
        if (callLinkage == null) {
            try {
                cs = (CallSite) CallLinkage.createCallSite(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        ("" ),
                        decodeStringType());
                callLinkage = CallLinkage.store(7, cs, null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.store(7, null, linkageError);
            }
        }

        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            throw CallLinkage.rethrowAny(throwable);
        }
    }

    /**
     * Same pattern as decodeString0, using cell 8; load uses it for the strings suffix.
     */
    private static String decodeString7(int i, long l) {
        java.lang.invoke.CallSite cs;
        CallLinkage callLinkage = CallLinkage.cells.get(8);
        if (callLinkage == null) {
            try {
                cs = (CallSite) CallLinkage.createCallSite(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        ("" ),
                        decodeStringType());
                callLinkage = CallLinkage.store(8, cs, null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.store(8, null, linkageError);
            }
        }

        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            throw CallLinkage.rethrowAny(throwable);
        }
    }

    /**
     * Finds a static method of this class with the bootstrap type, once, in cell 1. A reflective
     * failure is turned into a matching LinkageError and cached, so every later call throws it
     * from get.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        MethodHandle methodHandle1;
        CallLinkage callLinkage = CallLinkage.cells.get(1);
        if (callLinkage == null) {
            try {
                methodHandle1 = MethodHandles.lookup().findStatic(
                        Preferences.class,
                        ("" ),
                        bootstrapType());
                callLinkage = CallLinkage.store(1, methodHandle1, null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                callLinkage = CallLinkage.store(1, null, CallLinkage.toLinkageError(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.store(1, null, linkageError);
            }
        }

        return (MethodHandle)callLinkage.get();
    }

    /**
     * Lookup, name and requested type in, CallSite out: the shape of the bootstrap method.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] clArray = new Class[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
        return MethodType.methodType(
                CallSite.class,
                clArray);
    }

    /**
     * The shape every decodeString call site is created with and invoked through.
     */
    private static MethodType decodeStringType() {
        Class<?>[] clArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, clArray);
    }

    /**
     * Same caching as bootstrapHandle, using cell 9, for the method whose type matches
     * invokeBootstrap.
     */
    private static java.lang.invoke.MethodHandle invokeBootstrapHandle() {
        MethodHandle methodHandle;
        CallLinkage callLinkage = CallLinkage.cells.get(9);
        if (callLinkage == null) {
            try {
                methodHandle = MethodHandles.lookup().findStatic(
                        Preferences.class,
                        ("" ),
                        invokeBootstrapType());
                callLinkage = CallLinkage.store(9, methodHandle, null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                callLinkage = CallLinkage.store(9, null, CallLinkage.toLinkageError(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.store(9, null, linkageError);
            }
        }

        return (MethodHandle)callLinkage.get();
    }

    private static java.lang.invoke.MethodType invokeBootstrapType() {
        Class<?>[] clArray = new Class[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.Object[].class};
        return MethodType.methodType(
                Object.class,
                clArray);
    }


    /**
     * One immutable result per cell: either a value or the LinkageError met while producing it,
     * never replaced once stored.
     */
    private static final class CallLinkage {
        /**
         * Ten cells: 0 and 2 to 8 for the call sites, 1 and 9 for the two method handles.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray(10);
        final Object value;
        final LinkageError error;

        CallLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallLinkage store(int n, Object object, LinkageError linkageError) {
            // Only the first stored result for a cell is kept; a thread that loses the race gets
            // the winner's result back, so every caller uses the same site.
            CallLinkage.cells.compareAndSet(n, null, new CallLinkage(object, linkageError));
            return CallLinkage.cells.get(n);
        }

        /**
         * Throws the cached error on every call instead of retrying the lookup.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with lookup, name and type. The result must be a CallSite whose
         * target type equals the requested type, the third argument. Errors pass through as they
         * are, and any other throwable is wrapped in a BootstrapMethodError.
         */
        static Object createCallSite(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object createConstant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as it is. Otherwise the exception
         * type is mapped: illegal access, missing method and missing field get their matching
         * errors, and anything else an IncompatibleClassChangeError. The cause is the original
         * cause if one exists, else the exception itself.
         */
        static LinkageError toLinkageError(ReflectiveOperationException reflectiveOperationException) {
            LinkageError linkageError;
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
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
         * Same unchecked rethrow as the outer class, used by the decodeString methods for whatever
         * the call site throws.
         */
        static <T extends Throwable> RuntimeException rethrowAny(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
