/*
 * Turns JVM type descriptors into Java-style type names. A method descriptor becomes a
 * comma-separated parameter list in parentheses, without its return type, while any other
 * descriptor becomes a single name. appendTypeName reads one type starting at index i and returns
 * the index just past it, which formatDescriptor uses to step through the parameters.
 */
package app.linkage;

class DescriptorFormatter {

    static String formatDescriptor(String descriptor) {
        StringBuffer buffer = new StringBuffer();

        // For example, "(Ljava/lang/String;[Ljava/lang/Object;)V" gives
        // "(java.lang.String,java.lang.Object[])", and nothing after ')' is read.
        if (descriptor.charAt(0) == '(') {
            buffer.append('(');
            int i = 1;

            while (descriptor.charAt(i) != ')') {
                // i > 1 means a parameter has already been read, so every parameter except the
                // first is preceded by a comma.
                if (i > 1) {
                    buffer.append(',');
                }

                i = appendTypeName(buffer, i, descriptor);
            }

            buffer.append(')');
        } else {
            appendTypeName(buffer, 0, descriptor);
        }

        return buffer.toString();
    }

    static int appendTypeName(StringBuffer buffer, int i, String descriptor) {
        char currentChar = descriptor.charAt(i);
        int dimensions = 0;

        // Each leading '[' adds one dimension, written as "[]" after the element name.
        while (currentChar == '[') {
            dimensions++;
            i++;
            currentChar = descriptor.charAt(i);
        }

        // A class name runs up to ';', with '/' turned into '.', and the returned index skips the
        // ';'.
        if (currentChar == 'L') {
            while (true) {
                i++;
                currentChar = descriptor.charAt(i);

                if (currentChar == ';') {
                    break;
                }

                if (currentChar == '/') {
                    currentChar = '.';
                }

                buffer.append(currentChar);
            }
        } else {
            buffer.append(TypeDescriptors.forChar(currentChar).javaName());
        }

        while (dimensions-- > 0) {
            buffer.append("[]");
        }

        return i + 1;
    }
}
