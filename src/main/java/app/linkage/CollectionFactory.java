package app.linkage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Copies game collections before they are walked, so the game may change them meanwhile.
 */
public class CollectionFactory {

    public static CollectionFactory newCollectionAccessor() {
        return new CollectionFactory();
    }
    /** A new list holding the collection's elements in its iteration order. */
    public List<Object> collect(Collection<?> source) {
        return new ArrayList<>(source);
    }
}
