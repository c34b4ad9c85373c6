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

    private static final String PRIMITIVE_LETTERS = "ZBCSIJFDV";

    /** The descriptor of a type: "I", "V", "Ljava/lang/String;", "[I". */
    static String of(Attribute4 type) {
        return parseText(type.getName());
    }

    /** The descriptor of a constructor taking params: "(" + their descriptors + ")V". */
    static String ofParameters(Attribute4[] params) {
        StringBuilder descriptor = new StringBuilder("(");
        for (Attribute4 param : params) {
            descriptor.append(of(param));
        }
        return descriptor.append(")V").toString();
    }

    /** The descriptor of a Java type name: "int" gives "I", "java.lang.String[]" gives "[Ljava/lang/String;". */
    static String parseText(String typeName) {
        if (typeName.endsWith("[]")) {
            return "[" + parseText(typeName.substring(0, typeName.length() - 2));
        }
        for (char letter : PRIMITIVE_LETTERS.toCharArray()) {
            if (TypeDescriptors.forChar(letter).javaName().equals(typeName)) {
                return String.valueOf(letter);
            }
        }
        return "L" + normalizeKey(typeName) + ";";
    }

    /** The Java name of a descriptor: "I" gives "int", "[Ljava/lang/String;" gives "java.lang.String[]". */
    static String formatText(String descriptor) {
        return DescriptorFormatter.formatDescriptor(descriptor);
    }

    /** The primitive type of a descriptor letter ('I' gives int), null for other letters. */
    static Attribute4 symbolFor(char letter) {
        TypeDescriptors type = TypeDescriptors.forChar(letter);
        if (type != null) {
            for (Attribute4 primitive : Attribute4.PRIMITIVES) {
                if (primitive.getName().equals(type.javaName())) {
                    return primitive;
                }
            }
        }
        return null;
    }
}
