/*
 * Expression node reporting type "array" and dispatching to its visitor; its length counts a lone
 * null element as an empty array.
 */
package app.linkage;

public class ArrayNode extends Expression {

  private static final long serialVersionUID = 1L;

  public ArrayNode(Element2 container) {
    super(container);
  }

  public int length() {
    int elementCount = size();
    // A single slot whose head is null means no elements, so size 1 reports length 0; any other
    // size is returned as is.
    if (elementCount == 1 && getHead() == null)
      return 0;
    else
      return elementCount;
  }

  @Override
  public String typeName() {
    return "array";
  }

  @Override
  public void accept(NullVisitor visitor) throws CodegenException {
    visitor.visit(this);
  }
}
