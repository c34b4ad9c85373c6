package app.linkage;

/**
 * A list node of a compiler tree: a head element and the rest of the list (null at the end).
 * Nodes with children (conditionals, arrays, calls...) are lists whose cells hold the children.
 */
public class Expression extends Element2 {

    private static final long serialVersionUID = 1L;

    private Element2 head;
    private Expression tail;

    public Expression(Element2 head, Expression tail) {
        setHead(head);
        this.tail = tail;
        if (tail != null) {
            tail.setParent(this);
        }
    }

    public Expression(Element2 head) {
        this(head, null);
    }

    public Element2 getHead() {
        return head;
    }

    public void setHead(Element2 head) {
        this.head = head;
        if (head != null) {
            head.setParent(this);
        }
    }

    public Expression getTail() {
        return tail;
    }

    /** The number of cells of the list. */
    public int size() {
        int count = 0;
        for (Expression cell = this; cell != null; cell = cell.tail) {
            count++;
        }
        return count;
    }

    /** The head of the n-th cell (0 is this cell's head). */
    public Element2 getChild(int n) {
        Expression cell = this;
        while (n-- > 0) {
            cell = cell.tail;
        }
        return cell.head;
    }

    /** The name of the node's kind, as toString shows it. */
    public String typeName() {
        return "list";
    }

    @Override
    public void accept(NullVisitor visitor) throws CodegenException {
        visitor.visit(this);
    }

    /** The node in prefix form: "(typeName child child ...)". */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(").append(typeName());
        for (Expression cell = this; cell != null; cell = cell.tail) {
            text.append(' ').append(cell.head == null ? "<null>" : cell.head.toString());
        }
        return text.append(')').toString();
    }
}
