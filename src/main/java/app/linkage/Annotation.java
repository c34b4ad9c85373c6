package app.linkage;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An annotation read from annotation bytes: its type (a descriptor index) and its named values
 * in the order read.
 */
public class Annotation {
    private final ConstantPool pool;
    private final int typeIndex;
    private final Map<Integer, ElementValue> members = new LinkedHashMap<>();

    Annotation(int typeIndex, ConstantPool pool) {
        this.pool = pool;
        this.typeIndex = typeIndex;
    }

    void addMember(int nameIndex, ElementValue value) {
        members.put(nameIndex, value);
    }

    String getTypeDescriptor() {
        return pool.getUtf8(typeIndex);
    }

    /** The value named name, or null when the annotation does not set it. */
    ElementValue getMember(String name) {
        for (Map.Entry<Integer, ElementValue> member : members.entrySet()) {
            if (pool.getUtf8(member.getKey()).equals(name)) {
                return member.getValue();
            }
        }
        return null;
    }

    /** Writes the annotation; its type and names are added to the writer's pool. */
    public void write(DataWriter dw) throws IOException {
        dw.writeKey(dw.pool.addUtf8(getTypeDescriptor()), members.size());
        for (Map.Entry<Integer, ElementValue> member : members.entrySet()) {
            dw.writeValue(dw.pool.addUtf8(pool.getUtf8(member.getKey())));
            member.getValue().write(dw);
        }
    }

    /** "@a.b.Name" and, when it sets values, "(x=1, y=\"s\")". */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("@").append(ElementValue.javaName(getTypeDescriptor()));
        if (!members.isEmpty()) {
            s.append('(');
            String separator = "";
            for (Map.Entry<Integer, ElementValue> member : members.entrySet()) {
                s.append(separator).append(pool.getUtf8(member.getKey())).append('=').append(member.getValue());
                separator = ", ";
            }
            s.append(')');
        }
        return s.toString();
    }
}
