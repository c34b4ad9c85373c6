package app.linkage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An on/off setting. Its children are nested under it (shown below it); its dependents can only be
 * used while it is on: switching it sets their enabled state.
 */
public class BooleanOption extends ReflectiveNode<Boolean, Event> {
    private final String description;
    private boolean value;
    private final List<ReflectiveNode> children = new ArrayList<>();
    private final List<ReflectiveNode> dependents = new ArrayList<>();

    public BooleanOption(Object target, String name, boolean value, String description) {
        super(target, name, null);
        this.description = description;
        this.value = value;
        setKey(value);
    }

    public static BooleanOption create(Object target, String name, boolean value) {
        return new BooleanOption(target, name, value, "");
    }

    public static BooleanOption create(Object target, String name, boolean value, String description) {
        return new BooleanOption(target, name, value, description);
    }

    public String getDescription() {
        return description;
    }

    @Override
    public Boolean getAngle() {
        return value;
    }

    @Override
    public void setValue(Boolean value) {
        this.value = value;
        for (ReflectiveNode dependent : dependents) {
            dependent.setEnabled(value);
        }
        getHoverColor();
    }

    @Override
    public void setText(String text) {
        setValue(Boolean.parseBoolean(text));
    }

    /** Nests the settings under this one. */
    public void addChildren(ReflectiveNode... settings) {
        for (ReflectiveNode setting : settings) {
            setting.setStyleObject(this);
            children.add(setting);
        }
    }

    public List<ReflectiveNode> getChildren() {
        return children;
    }

    /** The settings can only be used while this one is on. */
    public void addDependents(ReflectiveNode... settings) {
        dependents.addAll(Arrays.asList(settings));
        for (ReflectiveNode setting : settings) {
            setting.setEnabled(value);
        }
    }

    public List<ReflectiveNode> getDependents() {
        return dependents;
    }

    /** Off because a setting it depends on is off. */
    public boolean isLocked() {
        return !getFillColor();
    }
}
