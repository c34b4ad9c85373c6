/*
 * Ternary expression node stored as a chain. The head is the condition, the tail's head is the
 * then branch, and the tail's tail's head is the else branch. Every getter and setter walks that
 * fixed three-link shape.
 */
package app.linkage;

public class ConditionalNode extends Expression {

  private static final long serialVersionUID = 1L;

  public ConditionalNode(Element2 condition, Element2 then, Element2 elze) {
    super(condition, new Expression(then, new Expression(elze)));
  }

  public void setThen(Element2 then) {
    getTail().setHead(then);
  }

  public Element2 getElse() {
    return getTail().getTail().getHead();
  }

  public void setElse(Element2 elze) {
    getTail().getTail().setHead(elze);
  }

  @Override
  public String typeName() {
    return "?:";
  }

  @Override
  public void accept(NullVisitor visitor) throws CodegenException {
    visitor.visit(this);
  }

  public Element2 getThen() {
    return getTail().getHead();
  }

  public Element2 getCondition() {
    return getHead();
  }

  public void setCondition(Element2 condition) {
    setHead(condition);
  }
}
