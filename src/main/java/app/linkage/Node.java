/*
 * Represents one cell of a grid, with a column and row, a parent link, a rank, a base score plus
 * bonus that decides its ordering, and two flags. Nodes are ordered by the sum of base score and
 * bonus. The rest is a static linkage layer: decodeSlot turns keyed table entries into text,
 * resolveClass, resolveField and resolveMethod turn that text into reflective members cached in
 * slotCache, and resolveHandle makes method handles from them. The toString helpers link
 * MutableCallSites through bootstrapCallSite on first use, and the site then retargets itself to
 * the resolved handle. LinkageCell caches each linked value or linkage error in a shared atomic
 * array.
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
 * Raw Comparable, so compareTo casts its argument to Node, and comparing against any other type
 * throws ClassCastException.
 */
class Node implements Comparable {
    private int column;
    private int row;
    private float bonus;
    private Node parent;
    private float baseScore;
    private int rank;
    private boolean dirty;
    private boolean active;
    final Grid grid;
    /**
     * Slot cache indexed by the slot taken from a key: an entry that is still a String means
     * unresolved, and it is replaced by the resolved Class, Field or Method on first lookup.
     */
    private static final Object[] slotCache = new Object[5];
    /**
     * Decoded spec text for each slot, kept beside slotCache; a non-null entry means the slot has
     * already been decoded and is never decoded again.
     */
    private static final String[] slotNames = new String[5];

    static {
        // The tables must be filled before any key lookup, because decodeSlot and the resolvers
        // read slotCache directly.
        initTables();
    }

    public Node(Grid grid, int column, int row) {
        this.grid = grid;
        this.column = column;
        this.row = row;
    }

    @Override
    public String toString() {
        // Joins column and row between three strings from separately linked call sites; each
        // helper links its own site on its first call and reuses it afterwards.
        return callString0(4740, 309707557230689L) + column + callString1(4741, 309707557230689L) + row + callString2(4742, 309707557230689L);
    }

    @Override
    public int compareTo(Object o) {
        Node other = (Node) o;
        // Ordering uses baseScore + bonus: a node with base 2.0 and bonus 0.5 (2.5) against one
        // with base 3.0 and no bonus gives -1.
        float score = baseScore + bonus;
        float otherScore = other.baseScore + other.bonus;
        if (score < otherScore) {
            return -1;
        }
        if (score > otherScore) {
            return 1;
        }
        // Reached on equal sums and also when either sum is NaN, because both comparisons are then
        // false.
        return 0;
    }

    // Looks up the field described by the slot's spec (owner, name, type) and caches it in the slot.
    private static Field resolveField(long key) {
        // decodeSlot runs first, so slotNames[slot] holds the spec text before it is split.
        int slot = decodeSlot(key);
        Object o = slotCache[slot];
        if (o instanceof String) {
            String spec = slotNames[slot];
            // The spec has three parts split by the character with code 8: an owner key in base
            // 36, the field name, and a type key in base 36 that runs to the end with no trailing
            // separator.
            int pos = spec.indexOf(8);
            // Keys are parsed in radix 36, so a part written "z" gives key 35 before it goes to
            // resolveClass.
            Class owner = resolveClass(Long.parseLong(spec.substring(0, pos), 36));
            pos++;
            int end = spec.indexOf(8, pos);
            String name = spec.substring(pos, end);
            end++;
            Class fieldType = resolveClass(Long.parseLong(spec.substring(end), 36));
            Class current = owner;
            // The search order is the declared fields of the current class, then its interfaces
            // depth-first, then the superclass. The first match by name and exact type wins and is
            // cached in the slot.
            while (true) {
                Field field = findDeclaredField(current, name, fieldType);
                if (field != null) {
                    slotCache[slot] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field inherited = findFieldIn(interfaces[i], name, fieldType);
                        if (inherited != null) {
                            slotCache[slot] = inherited;
                            return inherited;
                        }
                    }
                }
                // The walk ends at java.lang.Object with an exception naming the owner, the type
                // and the field.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName())
                            .append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                // getSuperclass is null for interfaces and primitives, so the walk goes on from
                // the class resolved by a fixed key instead of failing with a
                // NullPointerException.
                if (current == null) {
                    current = resolveClass(214247228718043L);
                }
            }
        }
        // A slot that was already resolved skips the search and returns the cached Field.
        return (Field) o;
    }

    public boolean isDirty() {
        return dirty;
    }

    static Node getParent(Node node) {
        return node.parent;
    }

    /**
     * Depth-first search of a type and its superinterfaces; null means no match anywhere in that
     * tree.
     */
    private static Field findFieldIn(Class type, String name, Class fieldType) {
        Field field = findDeclaredField(type, name, fieldType);
        if (field != null) {
            return field;
        }
        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field field1 = findFieldIn(interfaces[i], name, fieldType);
                if (field1 != null) {
                    return field1;
                }
            }
        }
        return null;
    }

    private static Class resolveClass(long key) {
        Object o = null;
        // Decoding the slot fills slotNames, which supplies the name that Class.forName loads.
        int slot = decodeSlot(key);
        Object o1 = slotCache[slot];
        Class c;
        try {
            if (o1 instanceof String) {
                // Only an unresolved String entry triggers loading, and the loaded Class replaces
                // it so later calls return at once.
                c = Class.forName(slotNames[slot]);
                slotCache[slot] = c;
                return c;
            }
        } catch (Exception e) {
            // Load failures such as ClassNotFoundException are rethrown unchecked, keeping only
            // the original exception's text.
            throw new RuntimeException(e.toString());
        }
        c = (Class) o1;
        return c;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    static int getColumn(Node node) {
        return node.column;
    }

    private static Method findMethodIn(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(type, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i1 = 0; i1 < interfaces.length; i1++) {
                Method method1 = findMethodIn(interfaces[i1], name, returnType, paramCount, paramTypes);
                if (method1 != null) {
                    return method1;
                }
            }
        }
        return null;
    }

    public boolean isActive() {
        return active;
    }

    static float setBonus(Node node, float value) {
        node.bonus = value;
        return value;
    }

    static int getRow(Node node) {
        return node.row;
    }

    /**
     * Slots 0, 2, 3 and 4 start as String placeholders that mark them unresolved. Slot 1 is preset
     * to int.class with its name filled, so it is never decoded or loaded through Class.forName.
     */
    private static void initTables() {
        Object[] cache = Node.slotCache;
        cache[0] = "";
        cache[1] = int.class;
        slotNames[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    // Looks up the method described by the slot's spec; the last type in the spec is the return type.
    private static Method resolveMethod(long key) {
        int slot = decodeSlot(key);
        Object o = slotCache[slot];
        if (o instanceof String) {
            String spec = slotNames[slot];
            // The spec is an owner key, the name, and then each type key followed by a code-8
            // separator, with the return type last.
            int pos = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, pos), 36));
            pos++;
            int end = spec.indexOf(8, pos);
            String name = spec.substring(pos, end);
            int count = -1;
            int scan = end;
            // Counts the type entries after the name. With two parameters and a return type there
            // are three terminated entries, so count ends at 3 and paramCount at 2.
            do {
                count++;
                scan++;
            } while ((scan = spec.indexOf(8, scan)) > -1);
            int paramCount;
            Class[] paramTypes = new Class[paramCount = count - 1];
            Class lastType = null;
            int cursor = end + 1;
            // Each entry goes through resolveClass. The first paramCount entries fill paramTypes,
            // and the last one stays in lastType as the return type.
            for (int p = 0; p < count; p++) {
                int next = spec.indexOf(8, cursor);
                lastType = resolveClass(Long.parseLong(spec.substring(cursor, next), 36));
                if (p < paramCount) {
                    paramTypes[p] = lastType;
                }
                cursor = next + 1;
            }
            Class current = owner;
            // First pass: declared methods only, up the superclass chain to java.lang.Object.
            while (true) {
                Method method = findDeclaredMethod(current, name, lastType, paramCount, paramTypes);
                if (method != null) {
                    slotCache[slot] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                // With no superclass, the fixed-key class is resolved and this pass stops.
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(214247228718043L);
                    break;
                }
            }
            Class current2 = owner;
            // Second pass: the interfaces of each class in the chain, searched depth-first, so a
            // method from a class always wins over one from an interface.
            while (true) {
                Class[] interfaces;
                if ((interfaces = current2.getInterfaces()) != null) {
                    for (int q = 0; q < interfaces.length; q++) {
                        Method method = findMethodIn(interfaces[q], name, lastType, paramCount, paramTypes);
                        if (method != null) {
                            slotCache[slot] = method;
                            return method;
                        }
                    }
                }
                if (current2.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current2 = current2.getSuperclass()) == null) {
                    current2 = resolveClass(214247228718043L);
                }
            }
            // Nothing matched: the message lists the owner, the return type, the name and the
            // parameters, as in "NoSuchMethodException in Owner R name(A, B)".
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(lastType.getName()).append(' ')
                    .append(name).append('(');
            int index = 0;
            while (index < paramCount) {
                buffer.append(paramTypes[index].getName());
                if (++index < paramCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        // A slot that was already resolved returns the cached Method without a search.
        return (Method) o;
    }

    static float getBonus(Node node) {
        return node.bonus;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * A match needs the same name, the identical return type and identical parameter types. The
     * first match in getDeclaredMethods order is returned, and that order is not specified by
     * reflection.
     */
    private static Method findDeclaredMethod(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    int index = 0;
                    while (true) {
                        if (index >= paramCount) {
                            return method;
                        }
                        if (parameterTypes[index] != paramTypes[index]) {
                            break;
                        }
                        index++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Clears the flags, bonus and rank but keeps position, parent and baseScore, so a reset node
     * still sorts by its base score alone.
     */
    public void reset() {
        active = false;
        dirty = false;
        bonus = 0.0F;
        rank = 0;
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String s, MethodType type, long key) {
        // The first character of the call-site name picks the kind of access: four characters
        // select field getter, setter, static getter or static setter, and any other character
        // selects a method.
        char charAt = s.charAt(0);
        Object o = null;
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (charAt != '\u00ed' && charAt != 'j' && charAt != 'f' && charAt != 'D') {
                method = resolveMethod(key);
                Class declaringClass = method.getDeclaringClass();
                String name = method.getName();
                MethodType type1 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (charAt == '\u00c8') {
                    handle = lookup.findVirtual(declaringClass, name, type1);
                } else if (charAt == '\u00d8') {
                    handle = lookup.findStatic(declaringClass, name, type1);
                } else {
                    // Method kinds other than virtual and static use findSpecial with the
                    // declaring class as caller, which binds to that exact implementation and
                    // skips overriding.
                    handle = lookup.findSpecial(declaringClass, name, type1, declaringClass);
                }
            } else {
                field = resolveField(key);
                Class declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class type1 = field.getType();
                if (charAt == '\u00ed') {
                    handle = lookup.findGetter(declaringClass, name, type1);
                } else if (charAt == 'j') {
                    handle = lookup.findSetter(declaringClass, name, type1);
                } else if (charAt == 'f') {
                    handle = lookup.findStaticGetter(declaringClass, name, type1);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, name, type1);
                }
            }
            // The call site passes the key as its last argument and the member does not take it,
            // so a long parameter is dropped there. For example, a getter (Object)X becomes
            // (Object,long)X.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names the exception class and whichever member was resolved, or " null "
            // when resolution failed before any member was found.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String s, MethodType type, Object[] os) {
        try {
            // All call arguments arrive collected in os, and the last one is the boxed key that
            // picks the member.
            MethodHandle handle = resolveHandle(lookup, site, s, type, ((Long) os[os.length - 1]).longValue());
            // The site is retargeted first, so every later call goes straight to the resolved
            // handle. This call then finishes by spreading the same arguments into the handle.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, os.length).invoke(os);
        } catch (Throwable cause) {
            // Rethrows any throwable, checked ones included, without wrapping.
            throw rethrowUnchecked(cause);
        }
    }

    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String s, MethodType type) {
        // Bootstrap with the standard (Lookup, String, MethodType) shape. The site starts with a
        // target that resolves the member on its first call.
        MutableCallSite site = new MutableCallSite(type);
        try {
            // invokeHandle is bound to lookup, site, name and type as leading arguments, and the
            // site's own arguments are collected into an Object[]. explicitCastArguments then
            // adapts the Object result to the site's exact type.
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, s, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(s).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    // Picks the slot from the key's top bits and, on first use, XOR-decodes its stored string into slotNames.
    private static int decodeSlot(long key) {
        // The top 18 bits of the key select the slot, so a key of 3L << 46 uses slot 3. A slot of
        // 5 or more would fall outside the five-entry tables.
        int slot = (int) (key >>> 46);
        // Decoding happens at most once per slot, since a filled slotNames entry returns at once.
        if (slotNames[slot] != null) {
            return slot;
        }
        Object o = slotCache[slot];
        // A slot that already holds a resolved object needs no text and is not decoded.
        if (!(o instanceof String)) {
            return slot;
        }
        int zero = 0;
        int shift;
        // Six bits of the key, values 0 to 63, pick the base subtracted from each offset below.
        switch ((int) (key >>> 42 & 0x3fL)) {
            case 0:
                shift = 55;
                break;
            case 1:
                shift = 40;
                break;
            case 2:
                shift = 38;
                break;
            case 3:
                shift = 30;
                break;
            case 4:
                shift = 18;
                break;
            case 5:
                shift = 15;
                break;
            case 6:
                shift = 37;
                break;
            case 7:
                shift = 26;
                break;
            case 8:
                shift = 45;
                break;
            case 9:
                shift = 10;
                break;
            case 10:
                shift = 3;
                break;
            case 11:
                shift = 22;
                break;
            case 12:
                shift = 42;
                break;
            case 13:
                shift = 16;
                break;
            case 14:
                shift = 47;
                break;
            case 15:
                shift = 46;
                break;
            case 16:
                shift = 57;
                break;
            case 17:
                shift = 5;
                break;
            case 18:
                shift = 60;
                break;
            case 19:
                shift = 11;
                break;
            case 20:
                shift = 58;
                break;
            case 21:
                shift = 43;
                break;
            case 22:
                shift = 53;
                break;
            case 23:
                shift = 29;
                break;
            case 24:
                shift = 9;
                break;
            case 25:
                shift = 61;
                break;
            case 26:
                shift = 31;
                break;
            case 27:
                shift = 24;
                break;
            case 28:
                shift = 13;
                break;
            case 29:
                shift = 36;
                break;
            case 30:
                shift = 50;
                break;
            case 31:
                shift = 63;
                break;
            case 32:
                shift = 25;
                break;
            case 33:
                shift = 1;
                break;
            case 34:
                shift = 28;
                break;
            case 35:
                shift = 59;
                break;
            case 36:
                shift = 7;
                break;
            case 37:
                shift = 32;
                break;
            case 38:
                shift = 62;
                break;
            case 39:
                shift = 21;
                break;
            case 40:
                shift = 20;
                break;
            case 41:
                shift = 44;
                break;
            case 42:
                shift = 27;
                break;
            case 43:
                shift = 34;
                break;
            case 44:
                shift = 49;
                break;
            case 45:
                shift = 35;
                break;
            case 46:
                shift = 39;
                break;
            case 47:
                shift = 56;
                break;
            case 48:
                shift = 6;
                break;
            case 49:
                shift = 51;
                break;
            case 50:
                shift = 4;
                break;
            case 51:
                shift = 23;
                break;
            case 52:
                shift = 2;
                break;
            case 53:
                shift = 33;
                break;
            case 54:
                shift = 0;
                break;
            case 55:
                shift = 12;
                break;
            case 56:
                shift = 41;
                break;
            case 57:
                shift = 54;
                break;
            case 58:
                shift = 17;
                break;
            case 59:
                shift = 52;
                break;
            case 60:
                shift = 48;
                break;
            case 61:
                shift = 19;
                break;
            case 62:
                shift = 14;
                break;
            default:
                shift = 8;
                break;
        }
        int base = shift;
        int[] offsets = new int[6];
        for (int idx = 0; idx < 6; idx++) {
            // Takes six 7-bit groups from the low 42 bits, highest first, and subtracts the base
            // modulo 128. A group of 5 with a base of 10 gives -5, which wraps to 123.
            int value = (int) (key >>> 7 * (5 - idx) & 0x7fL) - base;
            if (value < 0) {
                value += 128;
            }
            offsets[idx] = value;
        }
        char[] chars = ((String) o).toCharArray();
        // Each character is XORed with offsets[idx % 6], so character 7 uses offsets[1]. The loop
        // stops at the first zero offset, and the characters after it stay unchanged.
        for (int idx = 0; idx < chars.length; idx++) {
            int value = offsets[idx % offsets.length];
            if (value == 0) {
                break;
            }
            chars[idx] ^= value;
        }
        // The decoded text is stored under the slot for resolveClass, resolveField and
        // resolveMethod to split.
        slotNames[slot] = new String(chars);
        return slot;
    }

    static int getRank(Node node) {
        return node.rank;
    }

    static float setBaseScore(Node node, float score) {
        node.baseScore = score;
        return score;
    }

    static int setRank(Node node, int rank) {
        node.rank = rank;
        return rank;
    }

    /**
     * Returns the first declared field whose name matches and whose type is the identical class;
     * inherited fields are left to the callers' walks.
     */
    private static Field findDeclaredField(Class type, String name, Class fieldType) {
        for (Field field : type.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    static Node setParent(Node node, Node parent) {
        node.parent = parent;
        return parent;
    }

    /**
     * Rank is one more than the parent's, so a parent at rank 2 gives 3. A null parent throws
     * NullPointerException before any field changes.
     */
    public int linkAfter(Node parent) {
        rank = parent.rank + 1;
        this.parent = parent;
        return rank;
    }

    /**
     * Throws any throwable, checked ones included, without declaring it. The RuntimeException
     * return type lets callers write "throw rethrowUnchecked(...)" so the compiler sees the path
     * end.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String callString0(int code, long key) {
        // Cell 0 caches this helper's call site. The first caller links it through the bootstrap
        // with a lookup, a name and the type (int,long)String.
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                // A LinkageError from linking is cached too, so every later call rethrows the same
                // error instead of retrying.
                linked = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String type, which the argument types and the
            // String cast supply.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to Node's static bootstrap method, which is shared by all three
        // string helpers.
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(Node.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError before
                // caching, so get throws an unchecked error.
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String callString1(int code, long key) {
        // Same linking as callString0, with a separate site kept in cell 2.
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String callString2(int code, long key) {
        // Same linking again, with a separate site kept in cell 3.
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static MethodHandle invokeHandle() {
        // Cell 4 caches the handle for the first-call resolver that bootstrapCallSite binds into
        // each new site.
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, MethodHandles.lookup().findStatic(Node.class, "", invokeType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(4, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType invokeType() {
        // These parameters match invokeBootstrap's signature, so the lookup finds a method of that
        // shape.
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class LinkageCell {
        /**
         * Cells 0, 2 and 3 hold call sites, cell 1 the bootstrap handle, and cell 4 the resolver
         * handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int cell, Object value, LinkageError error) {
            // compareAndSet only fills an empty cell, so when threads race the first stored result
            // wins. Every caller gets back whatever the cell holds.
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A cached failure is thrown on every access rather than returning a null value.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The returned object must be a CallSite whose target type equals the requested
                // MethodType in arguments[2]; otherwise an exception is thrown.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through unchanged, while any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first, or
                // BootstrapMethodError is thrown.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The result goes through an identity handle for the class in arguments[2], which
                // converts or checks it against that type.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already present as the cause is returned as is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Defaults to IncompatibleClassChangeError, replaced by IllegalAccessError,
            // NoSuchMethodError or NoSuchFieldError for the matching exception type.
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
            // The new error's cause is the original cause, or the exception itself when it has
            // none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, for use inside this nested class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
