/*
 * Parses a generic signature with a cursor over the input, copying it character by character to an
 * output buffer and replacing the class names the map gives. renameClasses builds one parser per
 * call: signature drives formalParameters and type, and type calls classType, which goes back
 * through type for type arguments. changed records whether any name differed, so the input string
 * can be returned as it is. create only builds the error for a bad signature.
 */
package app.linkage;

import java.util.Collections;
import java.util.Map;

/**
 * Generic signatures (the Signature and LocalVariableTypeTable strings, such as
 * {@code <T:Ljava/lang/Object;>(Ljava/util/List<+TT;>;)V}): renaming the classes they name, and
 * the error for a malformed one.
 */
class ErrorFactory {
    private final String signature;
    private final Map<String, String> map;
    private final StringBuilder out;
    /**
     * Index of the next input character; copy advances it by one.
     */
    private int pos;
    private boolean changed;

    private ErrorFactory(String signature, Map<String, String> map) {
        this.signature = signature;
        this.map = map;
        this.out = new StringBuilder(signature.length() + 16);
    }

    static ParseException create(String signature) {
        return new ParseException("bad signature: " + signature);
    }

    /** Replaces the class oldName by newName (slash-separated); returns signature itself if absent. */
    static String renameClass(String signature, String oldName, String newName) {
        return renameClasses(signature, Collections.singletonMap(oldName, newName));
    }

    /**
     * Replaces every top-level class name that map has a key for by its value (slash-separated
     * names); type variables and nested class simple names are left alone. Returns signature
     * itself when nothing changes.
     */
    static String renameClasses(String signature, Map<String, String> map) {
        if (map == null || signature == null) {
            return signature;
        }
        ErrorFactory renamer = new ErrorFactory(signature, map);
        renamer.signature();
        // For example, renaming java/util/List to app/MyList in (Ljava/util/List<TT;>;)V gives
        // (Lapp/MyList<TT;>;)V, with the type variable T copied untouched.
        return renamer.changed ? renamer.out.toString() : signature;
    }

    private char peek() {
        return signature.charAt(pos);
    }

    private void copy() {
        out.append(signature.charAt(pos++));
    }

    private void signature() {
        if (pos < signature.length() && peek() == '<') {
            formalParameters();
        }
        while (pos < signature.length()) {
            char c = peek();
            // Method parentheses and the ^ that starts a thrown type are copied as they are;
            // anything else is read as one type.
            if (c == '(' || c == ')' || c == '^') {
                copy();
            } else {
                type();
            }
        }
    }

    private void formalParameters() {
        copy();
        while (peek() != '>') {
            while (peek() != ':') {
                copy();
            }
            // A parameter has one bound after each colon. An empty class bound, as in
            // T::Ljava/lang/Runnable;, is followed directly by the next colon, so no type is read
            // there.
            while (peek() == ':') {
                copy();
                char c = peek();
                if (c == 'L' || c == 'T' || c == '[') {
                    type();
                }
            }
        }
        copy();
    }

    private void type() {
        char c = peek();
        if (c == 'L') {
            classType();
        } else if (c == 'T') {
            while (peek() != ';') {
                copy();
            }
            copy();
        } else if (c == '[') {
            copy();
            type();
        } else {
            copy();
        }
    }

    private void classType() {
        copy();
        int start = pos;
        // The name runs up to a type argument list, the terminator or a nested-class dot.
        while ("<;.".indexOf(peek()) < 0) {
            pos++;
        }
        String name = signature.substring(start, pos);
        String renamed = map.get(name);
        // A map value equal to its key does not count as a change.
        if (renamed != null && !renamed.equals(name)) {
            changed = true;
            name = renamed;
        }
        out.append(name);
        while (true) {
            char c = peek();
            if (c == ';') {
                copy();
                return;
            } else if (c == '<') {
                copy();
                while (peek() != '>') {
                    char a = peek();
                    if (a == '*') {
                        copy();
                    } else {
                        if (a == '+' || a == '-') {
                            copy();
                        }
                        type();
                    }
                }
                copy();
            } else {
                // A dot starts a nested class's simple name, which is copied as it is and never
                // looked up in the map.
                copy();
                while ("<;.".indexOf(peek()) < 0) {
                    copy();
                }
            }
        }
    }
}
