package app.linkage;

import java.util.Collections;
import java.util.Map;

/**
 * Helpers for JVM type descriptors such as {@code (ILjava/lang/String;)V}.
 */
class DescriptorBuilder {
    private DescriptorBuilder() {
    }

    /**
     * Replaces every class name in desc that map has a key for by its value (slash-separated
     * names). Returns desc itself when nothing changes.
     */
    static String remapDescriptor(String desc, Map<String, String> map) {
        if (map == null) {
            return desc;
        }
        StringBuilder out = null;
        int copied = 0;
        int i = 0;
        while (i < desc.length()) {
            if (desc.charAt(i) == 'L') {
                int end = desc.indexOf(';', i);
                if (end < 0) {
                    break;
                }
                String renamed = map.get(desc.substring(i + 1, end));
                if (renamed != null) {
                    if (out == null) {
                        out = new StringBuilder(desc.length() + 16);
                    }
                    out.append(desc, copied, i + 1).append(renamed);
                    copied = end;
                }
                i = end + 1;
            } else {
                i++;
            }
        }
        if (out == null) {
            return desc;
        }
        return out.append(desc, copied, desc.length()).toString();
    }

    /** Replaces the class oldName by newName in desc; returns desc itself when it does not occur. */
    static String replaceClass(String desc, String oldName, String newName) {
        return remapDescriptor(desc, Collections.singletonMap(oldName, newName));
    }

    /** A class name as the class file writes it: "a.b.C" gives "a/b/C". */
    static String normalizeKey(String className) {
        return className.replace('.', '/');
    }

    /** A class name as Java writes it: "a/b/C" gives "a.b.C". */
    static String normalizeValue(String className) {
        return className.replace('/', '.');
    }
}
