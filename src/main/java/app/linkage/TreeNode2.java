/*
 * An Expression node that passes itself to NullVisitor.visit and offers typed views of its parent,
 * its head and its third child.
 */
package app.linkage;

public class TreeNode2 extends Expression {

   private static final long serialVersionUID = 1L;

   public Expression getParentNode() {
      return (Expression) getParent();
   }

   public TreeNode2(Element2 element, Expression content) {
      super(element, content);
   }

   @Override
   public void accept(NullVisitor visitor) throws CodegenException {
      visitor.visit(this);
   }

   public NamedNode getOwner() {
      // Casts the head's value to NamedNode, so a value of any other type throws
      // ClassCastException.
      return (NamedNode) getHead().getValue();
   }

   public Element2 getLabel() {
      // Index 2 is the third child.
      return getChild(2).getValue();
   }
}
