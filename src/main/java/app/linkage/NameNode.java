/*
 * Expression node that wraps one Element2. Emitting hands it straight to the CodeEmitter2, and
 * constantIndex resolves it through the inherited evaluate with the given pool and handler.
 */
package app.linkage;

class NameNode extends ExpressionNode
{
	private Element2 expression;
	NameNode(Element2 expression) {
		this.expression = expression;
	}
	
	@Override
	void accept(CodeEmitter2 t) throws CodegenException
	{
		t.emit(expression);
	}
	
	@Override
	int constantIndex(ConstantPool dest, Attribute4 elementHandler)
	{
		return evaluate(dest, elementHandler, expression);
	}
}
