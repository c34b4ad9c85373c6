package app.linkage;

import java.util.ArrayList;
import java.util.List;

/**
 * One choice of a {@link ChoiceGroup}: a name, and the group it belongs to once a group holds it.
 * Every choice made is kept in {@link #entries} until the client shuts down.
 */
public class BaseBundle implements Named {
    public static List<BaseBundle> entries = new ArrayList<>();

    private final String name;
    private ChoiceGroup group;

    public BaseBundle(String name) {
        this.name = name;
        if (entries != null) {
            entries.add(this);
        }
    }

    /** The choice of the group with that name, or null. */
    public static BaseBundle createFor(ChoiceGroup group, String name) {
        for (BaseBundle item : group.getItems()) {
            if (item.describe().equalsIgnoreCase(name)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public String describe() {
        return name;
    }

    public ChoiceGroup getGroup() {
        return group;
    }

    void setGroup(ChoiceGroup group) {
        this.group = group;
    }

    /** Whether the choice is left out of the list shown. */
    public boolean isHidden() {
        return false;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BaseBundle && ((BaseBundle) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
