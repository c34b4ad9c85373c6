package app.linkage;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * The Signature attribute of a class, field or method: the pool index of its generic signature
 * (e.g. "<T:Ljava/lang/Object;>(TT;)Ljava/util/List<TT;>;").
 */
public class Signature extends Attribute3 {
    public static final String NAME = "Signature";

    Signature(ConstantPool pool, int nameIndex, DataInputStream in) throws IOException {
        super(pool, nameIndex, in);
    }

    public Signature(ConstantPool pool, String signature) {
        super(pool, NAME);
        byte[] data = new byte[2];
        BytesUtil.writeShort(pool.addUtf8(signature), data, 0);
        setInfo(data);
    }

    public String getSignature() {
        return getConstantPool().getUtf8(BytesUtil.readUnsignedShort(getInfo(), 0));
    }

    /** Copies the signature into newPool, renaming the classes map has keys for (slash-separated). */
    @Override
    public Attribute3 remap(ConstantPool newPool, Map<String, String> map) {
        String signature = getSignature();
        if (map != null && !map.isEmpty()) {
            signature = rename(signature, map);
        }
        return new Signature(newPool, signature);
    }

    /**
     * Renames the class names of a signature. A class type starts with 'L' where a type may
     * start and its name runs to '<', '.' or ';'; the names of type variables ('T' name ';') and
     * of formal type parameters (name ':') are left as they are.
     */
    static String rename(String signature, Map<String, String> map) {
        StringBuilder out = new StringBuilder(signature.length() + 16);
        int i = 0;
        if (signature.startsWith("<")) {
            out.append('<');
            i = 1;
            while (signature.charAt(i) != '>') {
                int colon = signature.indexOf(':', i);
                out.append(signature, i, colon);
                i = colon;
                while (signature.charAt(i) == ':') {
                    out.append(':');
                    i++;
                    if (signature.charAt(i) != ':' && signature.charAt(i) != '>') {
                        i = renameType(signature, i, map, out);
                    }
                }
            }
            out.append('>');
            i++;
        }
        while (i < signature.length()) {
            i = renameType(signature, i, map, out);
        }
        return out.toString();
    }

    /** Copies one type (or one of '(', ')', '^') starting at i into out; returns the index after it. */
    private static int renameType(String signature, int i, Map<String, String> map, StringBuilder out) {
        char c = signature.charAt(i);
        if (c == 'L') {
            int end = i + 1;
            while ("<.;".indexOf(signature.charAt(end)) < 0) {
                end++;
            }
            String name = signature.substring(i + 1, end);
            String renamed = map.get(name);
            out.append('L').append(renamed == null ? name : renamed);
            i = end;
            while (true) {
                c = signature.charAt(i);
                if (c == ';') {
                    out.append(';');
                    return i + 1;
                } else if (c == '<') {
                    out.append('<');
                    i++;
                    while (signature.charAt(i) != '>') {
                        i = renameType(signature, i, map, out);
                    }
                    out.append('>');
                    i++;
                } else {
                    // '.' and the simple name of an inner class, which is not renamed
                    int next = i + 1;
                    while ("<.;".indexOf(signature.charAt(next)) < 0) {
                        next++;
                    }
                    out.append(signature, i, next);
                    i = next;
                }
            }
        }
        if (c == 'T') {
            int end = signature.indexOf(';', i) + 1;
            out.append(signature, i, end);
            return end;
        }
        // a primitive letter, an array or wildcard prefix, or '(', ')', '^', '*'
        out.append(c);
        return i + 1;
    }
}
