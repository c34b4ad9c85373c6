/*
 * Holds a ValueNode's children in insertion order. get and getChild are the same lookup and throw
 * IndexOutOfBoundsException for an index outside 0 to size minus 1.
 */
package app.linkage;

import java.util.ArrayList;

import app.ValueNode;

/** The child elements of a ValueNode, in document order. */
public class ComponentList {
    private final ArrayList<ValueNode> nodes = new ArrayList<>();

    public void add(ValueNode node) {
        nodes.add(node);
    }

    public int size() {
        return nodes.size();
    }

    public ValueNode get(int index) {
        return nodes.get(index);
    }

    public ValueNode getChild(int index) {
        return nodes.get(index);
    }
}
