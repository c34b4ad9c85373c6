package app.linkage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A setting that is one of a fixed list of choices. Saved as the chosen one's name. Settings put
 * under its rules can only be used while one of the choices given for them is chosen.
 */
public class ChoiceGroup extends ReflectiveNode<BaseBundle, Event> {
    private final String description;
    private final String detail;
    private final List<BaseBundle> items;
    private BaseBundle selected;
    private final Map<ReflectiveNode, List<BaseBundle>> rules = new LinkedHashMap<>();

    public ChoiceGroup(Object target, String name, String description, String detail, BaseBundle selected,
            BaseBundle... items) {
        super(target, name, null);
        this.description = description;
        this.detail = detail;
        this.items = new ArrayList<>(Arrays.asList(items));
        for (BaseBundle item : items) {
            item.setGroup(this);
        }
        this.selected = selected;
        setKey(selected);
    }

    public static ChoiceGroup create(Object target, String name, BaseBundle selected, BaseBundle... items) {
        return new ChoiceGroup(target, name, "", "", selected, items);
    }

    public static ChoiceGroup create(Object target, String name, String description, BaseBundle selected,
            BaseBundle... items) {
        return new ChoiceGroup(target, name, description, "", selected, items);
    }

    public static ChoiceGroup create(Object target, String name, String description, String detail,
            BaseBundle selected, BaseBundle... items) {
        return new ChoiceGroup(target, name, description, detail, selected, items);
    }

    @Override
    public BaseBundle getAngle() {
        return selected;
    }

    public BaseBundle getSelected() {
        return selected;
    }

    /** Chooses one of the group's choices and tells the listeners; others are refused. */
    public void setSelected(BaseBundle item) {
        setValue(item);
        getHoverColor();
    }

    @Override
    public void setValue(BaseBundle item) {
        if (!items.contains(item)) {
            throw new IllegalArgumentException(String.valueOf(item));
        }
        selected = item;
        applyRules();
    }

    /** Puts the settings under the rules; until addRule gives one a choice, it cannot be used. */
    public void addRules(ReflectiveNode... settings) {
        for (ReflectiveNode setting : settings) {
            rules.putIfAbsent(setting, new ArrayList<>());
        }
        applyRules();
    }

    /** The setting can be used while the choice is chosen (and while any other choice given for it is). */
    public void addRule(ReflectiveNode setting, BaseBundle choice) {
        rules.computeIfAbsent(setting, s -> new ArrayList<>()).add(choice);
        applyRules();
    }

    private void applyRules() {
        for (Map.Entry<ReflectiveNode, List<BaseBundle>> rule : rules.entrySet()) {
            rule.getKey().setEnabled(rule.getValue().contains(selected));
        }
    }

    /** Chooses the choice of that name (a saved value); an unknown name leaves the choice as it is. */
    @Override
    public void setText(String text) {
        BaseBundle item = BaseBundle.createFor(this, text);
        if (item != null) {
            selected = item;
            applyRules();
        }
    }

    /** The place of the chosen one in the list. */
    public int getSelectedIndex() {
        return items.indexOf(selected);
    }

    /** Chooses the choice at that place of the list and tells the listeners. */
    public void selectIndex(int index) {
        setSelected(items.get(index));
    }

    public List<BaseBundle> getItems() {
        return items;
    }

    public String getDescription() {
        return description;
    }

    public String getDetail() {
        return detail;
    }
}
