package app.linkage;

import java.util.List;

/**
 * A setting whose value is a list of items, edited in a panel of the GUI (its owner).
 */
public abstract class VersionedList<T> extends ReflectiveNode<List<T>, Event> {
    public VersionedList(Object target, String name, Event owner) {
        super(target, name, owner);
    }

    /** Adds an item made from an id and a default value, and returns it. */
    public abstract T lookup(String id, int defaultValue);

    public abstract void setItems(List<T> items);

    @Override
    public void setValue(List<T> items) {
        setItems(items);
    }

    public List<T> getItems() {
        return getAngle();
    }
}
