/*
 * Comparator ordering DraggableHudEntry objects by getValue, smallest first.
 */
package app.linkage;

import java.util.Comparator;

class ValueComparator5 implements Comparator<DraggableHudEntry> {
    final DraggableHudEntry entry;

    ValueComparator5(DraggableHudEntry entry) {
        this.entry = entry;
    }

    @Override
    public int compare(DraggableHudEntry o1, DraggableHudEntry o2) {
        // Both values are cast to int before subtracting, so a negative result puts o1 first.
        return (int)o1.getValue() - (int) o2.getValue();
    }
}
