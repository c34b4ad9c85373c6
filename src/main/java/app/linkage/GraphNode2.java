/*
 * A graph node that adds incoming links and a back-reference to its graph on top of the index,
 * depth, count, outgoing entries and edge list it inherits. Accessors expose these links. getEdges
 * copies the linked edge list into an array, and appendTo adds the count of each incoming node to
 * the inherited text. A static Component2 array of length 3 is shared by all nodes.
 */
package app.linkage;

import java.util.ArrayList;

public class GraphNode2 extends Entry {
    public Object tag = null;
    int incomingCount;
    Annotations graph;
    GraphNode2[] incoming;
    private static Component2[] pool = null;
    static {
        if (getPool() == null) {
            setPool(new Component2[3]);
        }
    }

    GraphNode2(int index, Annotations graph) {
        super(index);
        this.graph = graph;
    }

    public GraphNode2 getNeighbour(int index) {
        // The cast assumes every outgoing entry is a GraphNode2; any other Entry subtype there
        // throws ClassCastException.
        return (GraphNode2) outgoing[index];
    }

    public int getIncomingCount() {
        return this.incomingCount;
    }

    public GraphNode2 getIncoming(int index) {
        return this.incoming[index];
    }

    public static void setPool(Component2[] components) {
        pool = components;
    }

    public static Component2[] getPool() {
        return pool;
    }

    public ThrowableInfo[] getEdges() {
        ArrayList list = new ArrayList();

        // Follows next links until null, wrapping each node in order, so an empty edge list yields
        // a zero-length array.
        for(ListNode node = this.edges; node != null; node = node.next) {
            list.add(new ThrowableInfo(node));
        }

        return (ThrowableInfo[])list.toArray(new ThrowableInfo[list.size()]);
    }

    public int getIndex() {
        return this.index;
    }

    public int getDepth() {
        return this.depth;
    }

    Entry[] getOutgoing() {
        return this.outgoing;
    }

    public int outgoingCount() {
        // A node whose outgoing array was never set counts as having zero outgoing entries, not as
        // an error.
        return this.outgoing == null ? 0 : this.outgoing.length;
    }

    protected void appendTo(StringBuffer buffer) {
        super.appendTo(buffer);
        buffer.append(", incoming{");

        // incoming must be non-null here, or this throws NullPointerException. Every count is
        // followed by ", ", including the last.
        for(int i = 0; i < this.incoming.length; ++i) {
            buffer.append(this.incoming[i].count).append(", ");
        }

        buffer.append("}");
    }

    public int getCount() {
        return this.count;
    }
}
