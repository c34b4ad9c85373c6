package app.linkage;

import java.io.Serializable;

/**
 * A node of a compiler tree. A node knows the node that holds it; visitors reach the node's
 * own type through accept.
 */
public abstract class Element2 implements Serializable {

    private static final long serialVersionUID = 1L;

    private Element2 parent;

    /** The node that holds this one, or null for a root. */
    public Element2 getParent() {
        return parent;
    }

    void setParent(Element2 parent) {
        this.parent = parent;
    }

    /** The node this one stands for: the node itself. */
    public Element2 getValue() {
        return this;
    }

    /** Calls the visitor's visit method for this node's type. */
    public abstract void accept(NullVisitor visitor) throws CodegenException;
}
