package app.linkage;

import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.tree.analysis.Value;

/**
 * A value of the frame analysis: the type held by a local variable or stack slot. Terms form a lattice
 * in which {@link #meet} joins the values two paths bring to one instruction: TOP (no path seen yet)
 * is its identity, BOTTOM (unusable: never set, or set to incompatible types) absorbs everything, two
 * reference types meet at their common supertype, and a value that can be of several interfaces at
 * once is a {@link RecordType}.
 */
public class Term implements Value
{
    public static final Term TOP = new Term(null, "top");
    public static final Term BOTTOM = new Term(null, "unusable");
    public static final Term NULL = new Term(null, "null");
    public static final Term INT = new Term(Attribute4.INT_TYPE);
    public static final Term LONG = new Term(Attribute4.LONG_TYPE);
    public static final Term FLOAT = new Term(Attribute4.FLOAT_TYPE);
    public static final Term DOUBLE = new Term(Attribute4.DOUBLE_TYPE);
    /** java.lang.Object, which every reference value can be. */
    public static final Term NONE = fromEntry(lookup(ClassPool.getDefault(), "java.lang.Object"));

    private final Attribute4 entry;
    private final String label;

    protected Term(Attribute4 entry)
    {
        this(entry, null);
    }

    private Term(Attribute4 entry, String label)
    {
        this.entry = entry;
        this.label = label;
    }

    /**
     * The term for values of the given type; boolean, byte, char and short values are ints on the stack.
     */
    public static Term fromEntry(Attribute4 entry)
    {
        if (entry == Attribute4.LONG_TYPE) {
            return LONG;
        } else if (entry == Attribute4.FLOAT_TYPE) {
            return FLOAT;
        } else if (entry == Attribute4.DOUBLE_TYPE) {
            return DOUBLE;
        } else if (entry.isPrimitive()) {
            return INT;
        }
        return new Term(entry);
    }

    /** The type this term stands for; null for TOP, BOTTOM and NULL. */
    public Attribute4 getDefault()
    {
        return entry;
    }

    public boolean isTop()
    {
        return this == TOP;
    }

    public boolean isRecord()
    {
        return false;
    }

    /** True for values of a class, interface or array type, for NULL and for records. */
    public boolean isReference()
    {
        return this == NULL || isRecord() || (entry != null && !entry.isPrimitive());
    }

    /** The number of stack or local slots a value takes. */
    @Override
    public int getSize()
    {
        return (this == LONG || this == DOUBLE) ? 2 : 1;
    }

    /** The number of superclasses above this term's type (0 for java.lang.Object and non-classes). */
    public int depth()
    {
        int depth = 0;
        Attribute4 type = entry;
        while (type != null && (type = superclass(type)) != null) {
            depth++;
        }
        return depth;
    }

    /** The element type of an array term; null for anything else. */
    public Term inverse()
    {
        if (entry == null || !entry.isArray()) {
            return null;
        }
        try {
            return fromEntry(entry.getComponentType());
        } catch (AppException2 e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Returns true and clears the flag if this term changed in place since the last call. */
    boolean consumeChanged()
    {
        return false;
    }

    /**
     * True if every value of the given term is a value of this one.
     */
    public boolean subsumes(Term t)
    {
        if (this == t || equals(t) || this == BOTTOM || t == TOP) {
            return true;
        }
        if (this == TOP || t == BOTTOM || !isReference() || !t.isReference() || this == NULL) {
            return false;
        }
        if (t == NULL) {
            return true;
        }
        if (t.isRecord()) {
            return ((RecordType) t).matchesAll(this);
        }
        try {
            return t.entry.isAssignableFrom(entry);
        } catch (AppException2 e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * The most specific term that holds the values of both this term and the given one.
     */
    public Term meet(Term t)
    {
        if (this == t || t == null || t == TOP) {
            return this;
        }
        if (this == TOP) {
            return t;
        }
        if (this == BOTTOM || t == BOTTOM) {
            return BOTTOM;
        }
        if (equals(t)) {
            return this;
        }
        if (!isReference() || !t.isReference()) {
            return BOTTOM;
        }
        if (this == NULL) {
            return t;
        }
        if (t == NULL) {
            return this;
        }
        if (t.isRecord()) {
            return t.meet(this);
        }
        try {
            return meetTypes(t);
        } catch (AppException2 e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private Term meetTypes(Term t) throws AppException2
    {
        if (subsumes(t)) {
            return this;
        }
        if (t.subsumes(this)) {
            return t;
        }
        ClassPool pool = entry.getTypePool();
        if (entry.isArray() && t.entry.isArray()) {
            Term component = inverse();
            Term other = t.inverse();
            if (component.isReference() && other.isReference()) {
                Term common = component.meet(other);
                if (!common.isRecord()) {
                    return fromEntry(pool.get(common.entry.getName() + "[]"));
                }
            }
        }

        Attribute4 superclass = commonSuperclass(t);
        Map<String, Attribute4> interfaces = combine(collectEntries(entry, null), collectEntries(t.entry, null));
        interfaces.keySet().removeAll(collectEntries(superclass, null).keySet());
        boolean isObject = superclass.getName().equals("java.lang.Object");
        if (interfaces.isEmpty()) {
            return fromEntry(superclass);
        } else if (isObject && interfaces.size() == 1) {
            return fromEntry(interfaces.values().iterator().next());
        }
        return new RecordType(interfaces, isObject ? null : fromEntry(superclass));
    }

    private Attribute4 commonSuperclass(Term t)
    {
        Attribute4 a = entry;
        Attribute4 b = t.entry;
        int depthA = depth();
        int depthB = t.depth();
        for (; depthA > depthB; depthA--) {
            a = superclass(a);
        }
        for (; depthB > depthA; depthB--) {
            b = superclass(b);
        }
        while (!a.getName().equals(b.getName())) {
            a = superclass(a);
            b = superclass(b);
        }
        return a;
    }

    /**
     * Adds to the map (a new one if null) every interface the given type is or implements, through its
     * superclasses and superinterfaces, keyed by name.
     */
    static Map<String, Attribute4> collectEntries(Attribute4 type, Map<String, Attribute4> map)
    {
        if (map == null) {
            map = new HashMap<>();
        }
        if (type == null || type.isPrimitive()) {
            return map;
        }
        try {
            if (type.isInterface()) {
                map.put(type.getName(), type);
            }
            for (Attribute4 i : type.getInterfaces()) {
                collectEntries(i, map);
            }
            Attribute4 superclass = type.getSuperclass();
            if (superclass != null) {
                collectEntries(superclass, map);
            }
        } catch (AppException2 e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return map;
    }

    /**
     * The interfaces found in both maps, keeping only the most specific: one that another of them
     * extends is dropped.
     */
    static Map<String, Attribute4> combine(Map<String, Attribute4> first, Map<String, Attribute4> second)
    {
        Map<String, Attribute4> common = new HashMap<>();
        for (Map.Entry<String, Attribute4> e : first.entrySet()) {
            if (second.containsKey(e.getKey())) {
                common.put(e.getKey(), e.getValue());
            }
        }
        Map<String, Attribute4> result = new HashMap<>(common);
        for (Attribute4 type : common.values()) {
            for (String inherited : collectEntries(type, null).keySet()) {
                if (!inherited.equals(type.getName())) {
                    result.remove(inherited);
                }
            }
        }
        return result;
    }

    private static Attribute4 superclass(Attribute4 type)
    {
        try {
            return type.getSuperclass();
        } catch (AppException2 e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    static Attribute4 lookup(ClassPool pool, String name)
    {
        try {
            return pool.get(name);
        } catch (AppException2 e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Term) || o instanceof RecordType) {
            return false;
        }
        Term other = (Term) o;
        return label == null && other.label == null && entry != null && other.entry != null
                && entry.getName().equals(other.entry.getName());
    }

    @Override
    public int hashCode()
    {
        return label != null ? label.hashCode() : entry.getName().hashCode();
    }

    @Override
    public String toString()
    {
        return label != null ? label : entry.getName();
    }
}
