package app.linkage;

/** A node of a compiler tree, of the kind NullVisitor.visit(StatementNode) receives. */
public class StatementNode extends Element2 {

    private static final long serialVersionUID = 1L;

    @Override
    public void accept(NullVisitor visitor) throws CodegenException {
        visitor.visit(this);
    }
}
