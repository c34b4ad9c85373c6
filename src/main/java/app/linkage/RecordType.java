package app.linkage;

import java.util.HashMap;
import java.util.Map;

public class RecordType extends Term
{
    private Map<String, Attribute4> bindings;
    private Term single;
    private Term rest;
    private RecordType linked;
    private boolean changed = false;

    public RecordType(Map<String, Attribute4> bindings)
    {
        this(bindings, null);
    }

    public RecordType(Map<String, Attribute4> bindings, Term rest)
    {
        super(null);

        this.bindings = bindings;
        this.rest = rest;
    }

    /**
     * Return true if this record equals another. When this record has
     * collapsed to a single term, the single terms are compared; otherwise
     * both must be uncollapsed and bind the same names.
     *
     * @param rec the object to compare for equality
     * @return true if they are equal
     */
    @Override
    public boolean equals(Object rec)
    {
        if (!(rec instanceof RecordType)) {
            return false;
        }

        RecordType other = (RecordType) rec;

        if (single != null) {
            return single.equals(other.single);
        } else {
            if (other.single != null) {
                return false;
            }
            return bindings.keySet().equals(other.bindings.keySet());
        }
    }

    /**
     * Return a string representation of this term.
     *
     * @return a string representation
     */
    @Override
    public String toString()
    {
        if (single != null) {
            return single.toString();
        }
        StringBuffer b = new StringBuffer("{");
        for (String name : bindings.keySet()) {
            b.append(name).append(", ");
        }
        if (rest != null) {
            b.append("*").append(rest.toString());
        } else {
            b.setLength(b.length() - 2);
        }
        b.append("}");
        return b.toString();
    }

    /**
     * Return a hashcode for this term. This is a semantic hashcode,
     * in that terms that are equal will return the same hashcode. This
     * allows terms to be put in {@link java.util.HashSet}s
     * and {@link java.util.HashMap}s.
     *
     * @return a hash code
     */
    @Override
    public int hashCode()
    {
        return (single != null)
                ? single.hashCode()
                : bindings.keySet().hashCode();
    }

    /**
     * Get the greatest lower bound of this term and another one. In other
     * words, get the result of "AND"ing the two terms.
     *
     * @param t another term
     * @return the greatest lower bound of this term and the other
     */
    @Override
    public Term meet(Term t)
    {
        if (this == t) {
            return this;
        }
        if (t == TOP) {
            return this;
        }
        if (t == BOTTOM) {
            return BOTTOM;
        }
        if (t == null) {
            return this;
        }
        if (single != null) {
            // Once collapsed to a single term, meet through it
            return single.meet(t);
        }

        // Meet the rest
        if (rest != null) {
            Term r = rest.meet(t);
            if (!r.equals(rest) || r.consumeChanged()) {
                rest = (NONE.equals(r)) ? null : r;
                changed = true;
            }
        }

        Map<String, Attribute4> newMap;
        if (t instanceof RecordType) {
            RecordType other = (RecordType) t;
            // Check to see if the other is a single pointing to a record.
            // If it is, use its definitions
            if (other.single != null) {
                newMap = flattenWith(this, other.single);
            } else {
                newMap = mergeRecords(other, this);
                if (!hasAncestor(other)) {
                    linked = other;
                }
            }
        } else {
            newMap = flattenWith(this, t);
        }

        // Now, if we have only a single binding, turn this into a single
        if ((newMap.size() > 1) || ((newMap.size() == 1) && (rest != null))) {
            if (newMap.size() != bindings.size()) {
                changed = true;
            } else {
                if (!changed) {
                    for (String name : newMap.keySet()) {
                        if (!bindings.containsKey(name)) {
                            changed = true;
                        }
                    }
                }
            }
            bindings = newMap;
            propagateBindings();
            return this;
        }
        if (newMap.size() == 1) {
            single = Term.fromEntry(newMap.values().iterator().next());
        } else if (rest != null) {
            single = rest;
        } else {
            single = NONE;
        }
        propagateSingle();

        return single;
    }

    /**
     * Compute and return the depth of this term in the lattice.
     *
     * @return the depth
     */
    @Override
    public int depth()
    {
        return 1;
    }

    /**
     * Return true if this type actually contains features
     *
     * @return true if it is a feature
     */
    @Override
    public boolean isRecord()
    {
        return true;
    }

    private boolean hasAncestor(RecordType other)
    {
        while (other != null) {
            if (other == this) {
                return true;
            }
            other = other.linked;
        }
        return false;
    }

    /**
     * Return true if this term subsumes the given one.
     *
     * @param t the term to compare
     * @return true if this term subsumes the given one
     */
    @Override
    public boolean subsumes(Term t)
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Consume the changed state of this record. If it has been
     * changed since this last method was called, return true, else false.
     */
    @Override
    boolean consumeChanged()
    {
        boolean ret = changed;
        changed = false;
        return ret;
    }

    /**
     * Return the inverse of this type, i.e., the type that can be met with it to
     * yield the indicated bottom value.
     *
     * @return the inverse - null for feature as it can't be inversed
     */
    @Override
    public Term inverse()
    {
        return null;
    }

    public boolean matchesAll(Term t)
    {
        if (single != null) {
            return t.subsumes(single);
        }
        if (NONE.equals(t)) {
            return true;
        }
        if ((rest != null) && (!t.subsumes(rest))) {
            rest = null;
        }
        Map<String, Attribute4> newMap = flattenWith(this, t);
        if ((newMap.size() == 1) && (rest == null)) {
            single = Term.fromEntry(newMap.values().iterator().next());
            propagateSingle();
            return true;
        } else if (newMap.size() >= 1) {
            bindings = newMap;
            propagateBindings();
            return true;
        } else if (rest != null) {
            single = rest;
            propagateSingle();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Return the default value of this term.
     *
     * @return the default value
     */
    @Override
    public Attribute4 getDefault()
    {
        return (single != null)
                ? single.getDefault()
                : NONE.getDefault();
    }

    /**
     * Return true if this term is the top term.
     *
     * @return true if this term is the top term
     */
    @Override
    public boolean isTop()
    {
        return false;
    }

    private Map<String, Attribute4> flattenWith(RecordType record, Term other)
    {
        return combine(flatten(record), collectEntries(other.getDefault(), null));
    }

    private Map<String, Attribute4> mergeRecords(RecordType second, RecordType first)
    {
        return combine(flatten(second), flatten(first));
    }

    private Map<String, Attribute4> flatten(RecordType record)
    {
        Map<String, Attribute4> map = new HashMap<>();
        for (Attribute4 entry : record.bindings.values()) {
            map.put(entry.getName(), entry);
            collectEntries(entry, map);
        }
        return map;
    }

    private void propagateBindings()
    {
        RecordType next = linked;
        while (next != null) {
            next.bindings = bindings;
            next.rest = rest;
            next = next.linked;
        }
    }
    
    private void propagateSingle()
    {
        RecordType next = linked;
        while (next != null) {
            next.single = single;
            next = next.linked;
        }
    }

}
