package app.linkage;

import java.lang.reflect.Array;

/** Class lookups the bridges need beyond their constants. */
public class ReflectionLinker6 {
    private ReflectionLinker6() {
    }

    /** The array class whose elements are of the given class (a field type "Element[]"). */
    public static Class<?> classByName(Class<?> element) {
        return Array.newInstance(element, 0).getClass();
    }
}
