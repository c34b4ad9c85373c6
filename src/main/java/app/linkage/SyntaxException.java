/*
 * Codegen error whose message quotes the token text, as in: syntax error near "x"; the token
 * itself is also passed to the superclass.
 */
package app.linkage;

public class SyntaxException extends CodegenException
{
	private static final long serialVersionUID = 1L;

	public SyntaxException(Token token) {
		super("syntax error near \"" + token.getText() +
				"\"", token);
	}
}
