/*
 * Walks an attribute's bytes with one cursor, pos, which every read advances; each public entry
 * resets it to 0, so one instance can be reused, one call at a time. Parsing is recursive: nested
 * annotations and arrays call back into value(), and each leaf keeps only pool indexes, resolved
 * later through the shared ConstantPool.
 */
package app.linkage;

/**
 * Reads annotation bytes into Annotation and ElementValue objects over the attribute's pool.
 */
class AnnotationReader {
    private final byte[] info;
    private final ConstantPool pool;
    private int pos;

    AnnotationReader(byte[] info, ConstantPool pool) {
        this.info = info;
        this.pool = pool;
    }

    /** The element value at the start (an AnnotationDefault attribute). */
    ElementValue getValue() throws ParseException {
        pos = 0;
        return value();
    }

    /** Each parameter's annotations (a parameter annotations attribute). */
    Annotation[][] getParameterAnnotations() throws ParseException {
        pos = 0;
        // The parameter count is a single unsigned byte, masked so counts above 127 stay positive.
        Annotation[][] parameters = new Annotation[info[pos++] & 0xff][];
        for (int i = 0; i < parameters.length; i++) {
            parameters[i] = new Annotation[u2()];
            for (int j = 0; j < parameters[i].length; j++) {
                parameters[i][j] = annotation();
            }
        }
        return parameters;
    }

    private int u2() {
        int value = BytesUtil.readUnsignedShort(info, pos);
        pos += 2;
        return value;
    }

    private Annotation annotation() throws ParseException {
        Annotation annotation = new Annotation(u2(), pool);
        int pairs = u2();
        for (int i = 0; i < pairs; i++) {
            int nameIndex = u2();
            annotation.addMember(nameIndex, value());
        }
        return annotation;
    }

    private ElementValue value() throws ParseException {
        char tag = (char) (info[pos++] & 0xff);
        switch (tag) {
            case 'F':
                return new FloatTag(u2(), pool);
            case 'B':
                return new ByteTag(u2(), pool);
            // The remaining primitive tags and 's' (string) share one class that keeps the tag and
            // the constant's pool index.
            case 'Z': case 'C': case 'S': case 'I': case 'J': case 'D': case 's':
                return new ElementValue.Constant(tag, u2(), pool);
            case 'e': {
                // The type index comes first in the bytes; reading it into a local keeps the two
                // u2 reads in that order.
                int typeIndex = u2();
                return new ElementValue.EnumValue(typeIndex, u2(), pool);
            }
            case 'c':
                return new ElementValue.ClassValue(u2(), pool);
            case '@':
                return new ElementValue.Nested(annotation(), pool);
            case '[': {
                ElementValue[] values = new ElementValue[u2()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = value();
                }
                return new ElementValue.ArrayValue(values, pool);
            }
            default:
                // pos - 1 points back at the tag byte just read.
                throw new ParseException("bad element value tag " + tag + " at " + (pos - 1));
        }
    }
}
