package app.linkage;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A setting that is a list of names (blocks, entities ...), shown in a colour. Saved as the names
 * separated by commas.
 */
public class NodeGroup extends ReflectiveNode<List<String>, Event> {
    private final String label;
    private final Color color;
    private List<String> names;

    public NodeGroup(Object target, String name, String label, Color color, String... names) {
        super(target, name, null);
        this.label = label;
        this.color = color;
        this.names = new ArrayList<>(Arrays.asList(names));
        setKey(new ArrayList<>(this.names));
    }

    public static NodeGroup create(Object target, String name, String label, Color color, String... names) {
        return new NodeGroup(target, name, label, color, names);
    }

    @Override
    public List<String> getAngle() {
        return names;
    }

    public List<String> getNames() {
        return names;
    }

    /** Whether the list holds the name, case ignored. */
    public boolean containsName(String name) {
        for (String n : names) {
            if (n.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setValue(List<String> names) {
        this.names = new ArrayList<>(names);
    }

    /** Reads the names separated by commas (brackets allowed, as a saved list is written). */
    @Override
    public void setText(String text) {
        List<String> read = new ArrayList<>();
        for (String part : text.replace("[", "").replace("]", "").split(",")) {
            if (!part.trim().isEmpty()) {
                read.add(part.trim());
            }
        }
        setValue(read);
    }

    public String getLabel() {
        return label;
    }

    public Color getColor() {
        return color;
    }
}
