/*
 * Builds a configuration record from an XML DOM element by reading string and integer attributes,
 * an optional tag child and an optional list of key/value entries into a Properties object. Each
 * attribute name comes from a getStringN helper. The helper links a call site once through a
 * bootstrap handle, stores it (or its linkage error) in a CallLinkage cell, and invokes it with an
 * (int, long) pair. The rest of the class resolves members on demand: the top bits of a long
 * operand pick a slot in cache and names, decodeIndex turns that slot's string into a descriptor
 * once, and resolveClass, resolveField or resolveMethod replace the slot with the reflective
 * object. bootstrapCallSite and invokeLinked use this resolution to rebind a MutableCallSite to a
 * real method handle on its first call. initStatics has to fill the slots before any of this runs,
 * so the static initializer calls it first.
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
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ElementConfig {
    /**
     * Each slot holds either a String that is not yet resolved, or the Class, Field or Method it
     * resolved to. Resolution replaces the String in place, so later lookups of the same slot skip
     * decoding and reflection.
     */
    private static final Object[] cache = new Object[5];
    /**
     * Filled on demand by decodeIndex. A non-null entry marks a slot whose string is already
     * decoded, so each slot is decoded at most once.
     */
    private static final String[] names = new String[5];
    public String key;
    public String value;
    public int width;
    public int height;
    public int depth;
    public int weight;
    public int extra;

    private String tag;
    /**
     * Stays null unless the element has the settings child. When the child is present, this holds
     * one property per distinct entry key.
     */
    public Properties settings;
    final TileMap owner;

    static {
        // Must run before any resolver, because decodeIndex and the resolvers read cache slots
        // that initStatics fills.
        initStatics();
    }

    /**
     * The four integer attributes go through Integer.parseInt. A missing attribute, which DOM
     * getAttribute reports as an empty string, or a non-numeric value makes construction fail with
     * NumberFormatException.
     */
    public ElementConfig(TileMap owner, Element node) throws GameException {
        this.owner = owner;
        // Each attribute name comes from a separate getStringN helper with its own call-site cell.
        // The first construction therefore links these sites, and later constructions reuse them.
        this.key = node.getAttribute(getString0(5615, 286738783951127L));
        this.value = node.getAttribute(getString1(5616, 286738783951127L));
        this.width = Integer.parseInt(node.getAttribute(getString2(5617, 286738783951127L)));
        this.height = Integer.parseInt(node.getAttribute(getString3(5618, 286738783951127L)));
        this.depth = Integer.parseInt(node.getAttribute(getString4(5619, 286738783951127L)));
        this.weight = Integer.parseInt(node.getAttribute(getString5(5620, 286738783951127L)));
        // Only the first matching descendant is used. item(0) gives null when there is none, which
        // leaves tag null.
        Element tagElem = (Element) node.getElementsByTagName(getString6(5621, 286738783951127L)).item(0);
        if (tagElem != null) {
            this.tag = tagElem.getAttribute(getString7(5622, 286738783951127L));
        }

        Element settingsNode = (Element) node.getElementsByTagName(getString8(5623, 286738783951127L)).item(0);
        if (settingsNode != null) {
            NodeList entries = settingsNode.getElementsByTagName(getString9(5624, 286738783951127L));
            if (entries != null) {
                this.settings = new Properties();

                // Entries are read in document order, and setProperty overwrites an existing key,
                // so for duplicate keys the last entry wins.
                for (int i = 0; i < entries.getLength(); ++i) {
                    Element entry = (Element) entries.item(i);
                    String k = entry.getAttribute(getString10(5625, 286738783951127L));
                    String v = entry.getAttribute(getString11(5626, 286738783951127L));
                    this.settings.setProperty(k, v);
                }
            }
        }
    }

    // names[slot] holds the declaring class, the field name and the field type, separated by char 8
    private static Field resolveField(long operand) {
        // Decoding the slot first makes sure names[slot] is filled before the String branch reads
        // it. Once a Field is stored, later calls return it straight from the cache.
        int slot = decodeIndex(operand);
        Object cached = cache[slot];
        if (cached instanceof String) {
            String blob = names[slot];
            int s0 = blob.indexOf(8);
            String declName = blob.substring(0, s0);
            // The class parts of the descriptor are base-36 numbers that are themselves operands.
            // For example, "1a" parses to 46, and resolveClass(46) then resolves slot 0, because
            // 46 shifted right by 46 is 0.
            Class decl = resolveClass(Long.parseLong(declName, 36));
            int s1 = blob.indexOf(8, ++s0);
            String fieldName = blob.substring(s0, s1);
            // The type name runs to the end of the blob, so a field descriptor has no trailing
            // separator, unlike a method descriptor.
            String typeName = blob.substring(++s1);
            Class fieldType = resolveClass(Long.parseLong(typeName, 36));

            Class resolveClass = decl;
            // At each level the search checks fields declared on the current class, then fields
            // reachable through its interfaces (depth first), then moves to the superclass. The
            // first field matching the exact name and type is cached and returned.
            while (true) {
                Field f = findDeclaredField(resolveClass, fieldName, fieldType);
                if (f != null) {
                    cache[slot] = f;
                    return f;
                }

                Class[] infs = resolveClass.getInterfaces();
                if (infs != null) {
                    for (int i = 0; i < infs.length; ++i) {
                        Field fx = findField(infs[i], fieldName, fieldType);
                        if (fx != null) {
                            cache[slot] = fx;
                            return fx;
                        }
                    }
                }

                // Reaching java.lang.Object without a match ends the search with a
                // RuntimeException that names the starting class, the field type and the field
                // name.
                if (resolveClass.getName().equals("java.lang.Object")) {
                    StringBuffer msg = new StringBuffer();
                    msg.append("NoSuchFieldException in ")
                        .append(decl.getName())
                        .append(' ')
                        .append(fieldType.getName())
                        .append(' ')
                        .append(fieldName);
                    throw new RuntimeException(msg.toString());
                }

                resolveClass = resolveClass.getSuperclass();
                // getSuperclass returns null for interfaces and primitives. In that case the walk
                // continues from the class resolved by a fixed operand instead of stopping.
                if (resolveClass == null) {
                    resolveClass = resolveClass(242993959993145L);
                }
            }
        }
        return (Field) cached;
    }

    // names[slot] holds the declaring class, the method name, the parameter types and the return type, separated by char 8
    private static Method resolveMethod(long operand) {
        // Works like resolveField: decode the slot, parse the descriptor once, search, then store
        // the Method in the slot so later calls return it directly.
        int slot = decodeIndex(operand);
        Object cached = cache[slot];
        if (cached instanceof String) {
            String blob = names[slot];
            int s0 = blob.indexOf(8);
            String declName = blob.substring(0, s0);
            Class decl = resolveClass(Long.parseLong(declName, 36));
            int s1 = blob.indexOf(8, ++s0);
            String methodName = blob.substring(s0, s1);
            // Counts the separators after the method name. With separators shown as /, the blob
            // D/N/A/R/ has two separators after N's own separator, so the loop ends with argCount
            // 2 when indexOf returns -1. The decrement below leaves one parameter type.
            int argCount = -1;
            int offset = s1;

            do {
                ++argCount;
                ++offset;
            } while ((offset = blob.indexOf(8, offset)) > -1);

            Class[] argTypes = new Class[--argCount];
            Class resolveClass = null;

            // Runs argCount + 1 times. The first argCount names become parameter types, and the
            // last name goes into resolveClass, which from here on holds the return type, not a
            // class to search.
            for (int i = 0; i < argCount + 1; ++i) {
                int next = blob.indexOf(8, ++s1);
                String typeName = blob.substring(s1, next);
                Class argClass = resolveClass(Long.parseLong(typeName, 36));
                if (i < argCount) {
                    argTypes[i] = argClass;
                } else {
                    resolveClass = argClass;
                }

                s1 = next;
            }

            // The first pass looks only at methods declared on decl and its superclasses. A
            // matching class method therefore wins over an interface method with the same
            // signature.
            Class current = decl;
            while (true) {
                Method m = findDeclaredMethod(current, methodName, resolveClass, argCount, argTypes);
                if (m != null) {
                    cache[slot] = m;
                    return m;
                }

                // Reaching java.lang.Object ends the class pass, and the interface pass below
                // starts.
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                if ((current = current.getSuperclass()) == null) {
                    resolveClass(242993959993145L);
                    break;
                }
            }

            // The second pass starts again at decl. At each class level it searches that class's
            // interfaces recursively through findMethod, so interface methods are considered only
            // after the whole class chain has failed.
            Class searched = decl;
            while (true) {
                Class[] infs = searched.getInterfaces();
                if (infs != null) {
                    for (int i = 0; i < infs.length; ++i) {
                        Method mx = findMethod(infs[i], methodName, resolveClass, argCount, argTypes);
                        if (mx != null) {
                            cache[slot] = mx;
                            return mx;
                        }
                    }
                }

                // After Object's interfaces are checked, control falls through to the exception
                // below.
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }

                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(242993959993145L);
                }
            }

            // The message lists declaring class, return type, name and parameter types, in the
            // form "NoSuchMethodException in p.C int f(long, java.lang.String)".
            StringBuffer msg = new StringBuffer();
            msg.append("NoSuchMethodException in ")
                .append(decl.getName())
                .append(' ')
                .append(resolveClass.getName())
                .append(' ')
                .append(methodName)
                .append('(');

            int i = 0;
            while (i < argCount) {
                msg.append(argTypes[i].getName());
                if (++i < argCount) {
                    msg.append(", ");
                }
            }

            msg.append(')');
            throw new RuntimeException(msg.toString());
        }
        return (Method) cached;
    }

    /**
     * Gives package-level code read access to the private tag.
     */
    static String getTag(ElementConfig elem) {
        return elem.tag;
    }

    private static MethodHandle linkMethodHandle(MethodHandles.Lookup lookup, MutableCallSite ips, String type, MethodType mt, long operand) {
        // The first character of the call-site name selects the handle kind. 202, 163 and 238
        // resolve a Field and give a getter, a setter and a static getter; 229 gives a static
        // setter. Any other character resolves a Method: 206 uses a virtual lookup, 66 a static
        // one, and anything else uses findSpecial with declCls as the special caller.
        char cpx = type.charAt(0);
        Method m = null;
        Object rfc = null;
        MethodHandle mh = null;

        try {
            Class declCls;
            String name;
            if (cpx != 202 && cpx != 163 && cpx != 238 && cpx != 229) {
                m = resolveMethod(operand);
                declCls = m.getDeclaringClass();
                name = m.getName();
                MethodType sig = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (cpx == 206) {
                    mh = lookup.findVirtual(declCls, name, sig);
                } else if (cpx == 66) {
                    mh = lookup.findStatic(declCls, name, sig);
                } else {
                    mh = lookup.findSpecial(declCls, name, sig, declCls);
                }
            } else {
                rfc = resolveField(operand);
                declCls = ((Field) rfc).getDeclaringClass();
                name = ((Field) rfc).getName();
                Class type1 = ((Field) rfc).getType();
                if (cpx == 202) {
                    mh = lookup.findGetter(declCls, name, type1);
                } else if (cpx == 163) {
                    mh = lookup.findSetter(declCls, name, type1);
                } else if (cpx == 238) {
                    mh = lookup.findStaticGetter(declCls, name, type1);
                } else {
                    mh = lookup.findStaticSetter(declCls, name, type1);
                }
            }

            // The call site passes the operand as an extra trailing long, and dropping a long at
            // the last parameter position makes the handle accept and ignore it. For example, a
            // site typed (Object,long)int linked to a getter of type (Object)int ends up with the
            // handle (Object,long)int.
            return MethodHandles.dropArguments(mh, mt.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // Any failure becomes a RuntimeException. Its text gives the exception class, then the
            // resolved field or method (or " null " if resolution itself failed), then the
            // exception's own text.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName())
                    .append(" : ")
                    .append(rfc != null ? rfc.toString() : (m != null ? m.toString() : " null "))
                    .append(" : ")
                    .append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    // First call through a call site: resolve the real target, install it and invoke it
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite ips, String type, MethodType mt, Object[] params) {
        try {
            // The operand has to be the last argument of every call through the site. Unboxing
            // fails with an exception if that slot is not a Long.
            long operand = (Long) params[params.length - 1];
            MethodHandle mh = linkMethodHandle(lookup, ips, type, mt, operand);
            // Replacing the target sends later calls through this site straight to the linked
            // handle. explicitCastArguments bridges boxing and reference casts between the
            // member's exact type and the site's type.
            ips.setTarget(MethodHandles.explicitCastArguments(mh, mt));
            // The current call still arrives as an Object[], so the handle is spread over all
            // params. This includes the trailing operand, which the dropped argument absorbs.
            return mh.asSpreader(Object[].class, params.length).invoke(params);
        } catch (Throwable thrown) {
            // rethrow lets checked throwables from invoke propagate without being wrapped.
            throw rethrow(thrown);
        }
    }

    private static CallSite bootstrapCallSite(MethodHandles.Lookup l, String n, MethodType mt) {
        // The site starts with a generic target: invokeHandle, collected over all site parameters,
        // with lookup, site, name and type bound in front. The first call therefore enters a
        // method of invokeLinked's shape with the arguments packed in an array.
        MutableCallSite ips = new MutableCallSite(mt);

        try {
            MethodHandle mh = MethodHandles.insertArguments(invokeHandle()
                .asCollector(Object[].class, mt.parameterCount()), 0, l, ips, n, mt);
            // explicitCastArguments adapts the Object return and the array collector back to the
            // site's exact type, which MutableCallSite.setTarget requires.
            ips.setTarget(MethodHandles.explicitCastArguments(mh, mt));
            return ips;
        } catch (Exception e) {
            // Creating or adapting the handle can throw. The message records the site name and
            // type, and keeps the original exception as the cause.
            StringBuilder builder = new StringBuilder();
            builder.append("").append(" : ").append(n).append(" : ").append(mt.toString());
            throw new RuntimeException(builder.toString(), e);
        }
    }

    /**
     * Matches the exact name and the identical type object, returning the first such field in
     * getDeclaredFields order. Superclasses and interfaces are left to the callers.
     */
    private static Field findDeclaredField(Class cls, String name, Class type) {
        for (Field f : cls.getDeclaredFields()) {
            if (!f.getName().equals(name)) {
                continue;
            }

            if (f.getType() == type) {
                return f;
            }
        }
        return null;
    }

    private static void initStatics() {
        // Slot 1 starts already resolved to int.class with its name preset, so decodeIndex skips
        // it and resolveClass returns it unchanged. The other slots hold strings that are decoded
        // on first use.
        Object[] cache = ElementConfig.cache;
        cache[0] = "";
        cache[1] = int.class;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    // Decodes the slot from the operand and decrypts the cached name for that slot once
    private static int decodeIndex(long enc) {
        // The operand's top 18 bits give the slot. A slot of 5 or more indexes past the
        // five-element arrays and throws ArrayIndexOutOfBoundsException.
        int slot = (int) (enc >>> 46);
        if (names[slot] == null && cache[slot] instanceof String) {
            // The six bits starting at bit 42 pick a base through the switch below; their top two
            // bits are the slot's low two bits. Values 0 to 62 have table entries, and 63 falls to
            // the default base of 0.
            int bi = (int) (enc >>> 42 & 63L);
            int base;
            switch (bi) {
                case 0:
                    base = 31;
                    break;
                case 1:
                    base = 54;
                    break;
                case 2:
                    base = 44;
                    break;
                case 3:
                    base = 49;
                    break;
                case 4:
                    base = 11;
                    break;
                case 5:
                    base = 36;
                    break;
                case 6:
                    base = 29;
                    break;
                case 7:
                    base = 56;
                    break;
                case 8:
                    base = 50;
                    break;
                case 9:
                    base = 25;
                    break;
                case 10:
                    base = 62;
                    break;
                case 11:
                    base = 48;
                    break;
                case 12:
                    base = 33;
                    break;
                case 13:
                    base = 63;
                    break;
                case 14:
                    base = 13;
                    break;
                case 15:
                    base = 61;
                    break;
                case 16:
                    base = 19;
                    break;
                case 17:
                    base = 24;
                    break;
                case 18:
                    base = 21;
                    break;
                case 19:
                    base = 15;
                    break;
                case 20:
                    base = 5;
                    break;
                case 21:
                    base = 38;
                    break;
                case 22:
                    base = 17;
                    break;
                case 23:
                    base = 3;
                    break;
                case 24:
                    base = 28;
                    break;
                case 25:
                    base = 57;
                    break;
                case 26:
                    base = 59;
                    break;
                case 27:
                    base = 12;
                    break;
                case 28:
                    base = 39;
                    break;
                case 29:
                    base = 7;
                    break;
                case 30:
                    base = 34;
                    break;
                case 31:
                    base = 26;
                    break;
                case 32:
                    base = 6;
                    break;
                case 33:
                    base = 35;
                    break;
                case 34:
                    base = 1;
                    break;
                case 35:
                    base = 40;
                    break;
                case 36:
                    base = 14;
                    break;
                case 37:
                    base = 22;
                    break;
                case 38:
                    base = 60;
                    break;
                case 39:
                    base = 58;
                    break;
                case 40:
                    base = 52;
                    break;
                case 41:
                    base = 30;
                    break;
                case 42:
                    base = 55;
                    break;
                case 43:
                    base = 45;
                    break;
                case 44:
                    base = 51;
                    break;
                case 45:
                    base = 43;
                    break;
                case 46:
                    base = 8;
                    break;
                case 47:
                    base = 4;
                    break;
                case 48:
                    base = 37;
                    break;
                case 49:
                    base = 27;
                    break;
                case 50:
                    base = 32;
                    break;
                case 51:
                    base = 16;
                    break;
                case 52:
                    base = 2;
                    break;
                case 53:
                    base = 41;
                    break;
                case 54:
                    base = 53;
                    break;
                case 55:
                    base = 20;
                    break;
                case 56:
                    base = 10;
                    break;
                case 57:
                    base = 9;
                    break;
                case 58:
                    base = 23;
                    break;
                case 59:
                    base = 18;
                    break;
                case 60:
                    base = 47;
                    break;
                case 61:
                    base = 42;
                    break;
                case 62:
                    base = 46;
                    break;
                default:
                    base = 0;
            }

            // Each of the six 7-bit groups in the low 42 bits, taken most significant first, minus
            // base modulo 128 gives one key entry. For example, with index 0 (base 31), a group
            // value of 10 gives 10 - 31 + 128 = 107.
            int[] drift = new int[6];
            for (int i = 0; i < drift.length; ++i) {
                int val = (int) (enc >>> 7 * (5 - i) & 127L);
                int res = val - base;
                if (res < 0) {
                    res += 128;
                }

                drift[i] = res;
            }

            // Characters are XORed with the key entries in turn, cycling every six. A zero entry
            // stops the loop, leaving that character and all later ones unchanged.
            char[] raw = ((String) cache[slot]).toCharArray();
            for (int i = 0; i < raw.length; ++i) {
                int off = drift[i % drift.length];
                if (off == 0) {
                    break;
                }

                raw[i] = (char) (raw[i] ^ off);
            }

            // Storing the result in names marks the slot as decoded, so the check at the top skips
            // this work next time.
            names[slot] = new String(raw);
            return slot;
        } else {
            return slot;
        }
    }

    /**
     * Requires an identical name, return type, parameter count and every parameter type, compared
     * by reference with no widening or subtyping. Returns the first such method in
     * getDeclaredMethods order, or null.
     */
    private static Method findDeclaredMethod(Class cls, String name, Class ret, int argCount, Class[] argTypes) {
        for (Method m : cls.getDeclaredMethods()) {
            if (!m.getName().equals(name)) {
                continue;
            }

            if (m.getReturnType() == ret) {
                Class[] pms = m.getParameterTypes();
                if (pms.length == argCount) {
                    boolean match = true;

                    for (int i = 0; i < argCount; ++i) {
                        Class pt = pms[i];
                        if (pt != argTypes[i]) {
                            match = false;
                            break;
                        }
                    }

                    if (match) {
                        return m;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Searches depth first: the class's own declared methods, then each superinterface recursively
     * in declaration order. Superclasses are not visited here.
     */
    private static Method findMethod(Class cls, String name, Class ret, int argCount, Class[] argTypes) {
        Method method = findDeclaredMethod(cls, name, ret, argCount, argTypes);
        if (method != null) {
            return method;
        } else {
            Class[] infs = cls.getInterfaces();
            if (infs != null) {
                for (int i = 0; i < infs.length; ++i) {
                    Method m = findMethod(infs[i], name, ret, argCount, argTypes);
                    if (m != null) {
                        return m;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Uses the same depth-first order as findMethod, but for fields with an exact name and type.
     */
    private static Field findField(Class cls, String name, Class type) {
        Field field = findDeclaredField(cls, name, type);
        if (field != null) {
            return field;
        } else {
            Class[] infs = cls.getInterfaces();
            if (infs != null) {
                for (int i = 0; i < infs.length; ++i) {
                    Field f = findField(infs[i], name, type);
                    if (f != null) {
                        return f;
                    }
                }
            }

            return null;
        }
    }

    /**
     * A successful Class.forName replaces the slot's string, so the next call returns the Class
     * directly. A failed load is rethrown as a RuntimeException that carries only the original
     * exception's text.
     */
    private static Class resolveClass(long operand) {
        int slot = decodeIndex(operand);
        Object cached = cache[slot];

        try {
            if (cached instanceof String) {
                Class e = Class.forName(names[slot]);
                cache[slot] = e;
                return e;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) cached;
    }

    /**
     * T is inferred at the call site, so any Throwable, checked or not, is thrown unchanged while
     * callers can still write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String getString0(int arg0, long arg1) {
        // Cell 0 belongs to this helper. The first caller links it through bootstrapHandle and
        // keep. If linking fails with a LinkageError, that error is stored and cs.get() throws it
        // on every later call instead of retrying.
        CallLinkage cs = CallLinkage.cells.get(0);
        if (cs == null) {
            try {
                cs = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                cs = CallLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs exactly the type (int,long)String, which CallLinkage.site has
            // already checked against stringType.
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches a handle to a static method of this class with type (Lookup, String,
        // MethodType)CallSite. A reflective failure is turned into the matching LinkageError by
        // failure and cached like any other error.
        CallLinkage cs = CallLinkage.cells.get(1);
        if (cs == null) {
            try {
                cs = CallLinkage.keep(1, MethodHandles.lookup().findStatic(ElementConfig.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cs = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                cs = CallLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) cs.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        // This is the bootstrap shape: the lookup, the site name and the site type in, and a
        // CallSite out.
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType stringType() {
        Class<?>[] params = new Class[]{int.class, long.class};
        // Every string helper's call site has this type, and CallLinkage.site rejects a site whose
        // target type differs.
        return MethodType.methodType(String.class, params);
    }

    private static String getString1(int arg0, long arg1) {
        // Follows the same pattern as getString0 but with cell 2. getString2 to getString11 use
        // cells 3 to 12, so each helper's site is linked and stored on its own.
        CallLinkage cs = CallLinkage.cells.get(2);
        if (cs == null) {
            try {
                cs = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                cs = CallLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String getString2(int arg0, long arg1) {
        CallLinkage cs = CallLinkage.cells.get(3);
        if (cs == null) {
            try {
                cs = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                cs = CallLinkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String getString3(int arg0, long arg1) {
        CallLinkage cs = CallLinkage.cells.get(4);
        if (cs == null) {
            try {
                cs = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                cs = CallLinkage.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String getString4(int arg0, long arg1) {
        CallLinkage cs = CallLinkage.cells.get(5);
        if (cs == null) {
            try {
                cs = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                cs = CallLinkage.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String getString5(int arg0, long arg1) {
        CallLinkage cs = CallLinkage.cells.get(6);
        if (cs == null) {
            try {
                cs = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                cs = CallLinkage.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String getString6(int arg0, long arg1) {
        CallLinkage cs = CallLinkage.cells.get(7);
        if (cs == null) {
            try {
                cs = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                cs = CallLinkage.keep(7, null, error);
            }
        }

        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String getString7(int arg0, long arg1) {
        CallLinkage cs = CallLinkage.cells.get(8);
        if (cs == null) {
            try {
                cs = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                cs = CallLinkage.keep(8, null, error);
            }
        }

        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String getString8(int arg0, long arg1) {
        CallLinkage cs = CallLinkage.cells.get(9);
        if (cs == null) {
            try {
                cs = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                cs = CallLinkage.keep(9, null, error);
            }
        }

        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String getString9(int arg0, long arg1) {
        CallLinkage cs = CallLinkage.cells.get(10);
        if (cs == null) {
            try {
                cs = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                cs = CallLinkage.keep(10, null, error);
            }
        }

        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String getString10(int arg0, long arg1) {
        CallLinkage cs = CallLinkage.cells.get(11);
        if (cs == null) {
            try {
                cs = CallLinkage.keep(11, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                cs = CallLinkage.keep(11, null, error);
            }
        }

        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String getString11(int arg0, long arg1) {
        CallLinkage cs = CallLinkage.cells.get(12);
        if (cs == null) {
            try {
                cs = CallLinkage.keep(12, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                cs = CallLinkage.keep(12, null, error);
            }
        }

        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodHandle invokeHandle() {
        // Cell 13 caches a handle to a static method of this class with the invokeType shape.
        // bootstrapCallSite binds it as the first target of each new site.
        CallLinkage cs = CallLinkage.cells.get(13);
        if (cs == null) {
            try {
                cs = CallLinkage.keep(13, MethodHandles.lookup().findStatic(ElementConfig.class, "", invokeType()), null);
            } catch (ReflectiveOperationException error) {
                cs = CallLinkage.keep(13, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                cs = CallLinkage.keep(13, null, error);
            }
        }

        return (MethodHandle) cs.get();
    }

    private static MethodType invokeType() {
        // This parameter list matches invokeLinked's, so the collector in bootstrapCallSite can
        // pass on the lookup, site, name, type and argument array.
        Class<?>[] params = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, params);
    }

    private static final class CallLinkage {
        /**
         * There are fourteen cells: 0 and 2 to 12 for the string helpers, 1 for bootstrapHandle,
         * and 13 for invokeHandle.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object value, LinkageError error) {
            // Because compareAndSet only succeeds from null, concurrent first callers may each
            // build a value, but only the first one stored is kept and all of them return it.
            cells.compareAndSet(cell, (CallLinkage)null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // Failures are remembered, so the same error object is thrown every time the cell
                // is read.
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose
                // target type equals arguments[2]. A wrong result becomes a ClassCastException or
                // WrongMethodTypeException wrapped in BootstrapMethodError, while Errors pass
                // through unchanged.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (made instanceof CallSite && ((CallSite)made).getTarget().type().equals(arguments[2])) {
                    return made;
                } else {
                    throw (Throwable)(!(made instanceof CallSite) ? new ClassCastException() : new WrongMethodTypeException());
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Accepts a bootstrap with at least two parameters whose first is a Lookup. Its
                // result goes through an identity handle of the class in arguments[2], so an
                // incompatible result fails and is wrapped as BootstrapMethodError.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as is. Otherwise the default
            // IncompatibleClassChangeError is replaced by IllegalAccessError, NoSuchMethodError or
            // NoSuchFieldError to match the exception type, and the cause is set to the original
            // cause or, when there is none, to the exception itself.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                error.initCause((Throwable)(thrown.getCause() == null ? thrown : thrown.getCause()));
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // This is the same unchecked rethrow as rethrow. The string helpers use it so that
            // anything thrown by invokeExact propagates unchanged.
            throw (T) thrown;
        }
    }
}
