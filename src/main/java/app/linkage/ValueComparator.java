package app.linkage;

import java.util.Comparator;

class ValueComparator implements Comparator<Item2> {
    final AutoSorter source;

    ValueComparator(AutoSorter sorter) {
        this.source = sorter;
    }

    @Override
    public int compare(Item2 left, Item2 right) {
        double leftValue = ChatColor.toDouble(left.getValue());
        double rightValue = ChatColor.toDouble(right.getValue());
        return Double.compare(leftValue, rightValue);
    }
}
