/*
 * Orders Map.Entry objects ascending by their Integer values; values of any other type fail with
 * ClassCastException.
 */
package app.linkage;

import java.util.Comparator;
import java.util.Map;

class EntryValueComparator implements Comparator {
    final LayerBlockCounter table;

    EntryValueComparator(LayerBlockCounter table2) {
        table = table2;
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Both values are cast and unboxed, so a null value throws NullPointerException.
        return ((Integer) ((Map.Entry) o1).getValue()).compareTo(
                (Integer) ((Map.Entry) o2).getValue());
    }
}
