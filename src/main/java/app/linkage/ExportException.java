/*
 * Checked exception whose message reads "<str> is not exported" or "<model> because of <cause
 * text>".
 */
package app.linkage;

public class ExportException extends Exception {
	private static final long serialVersionUID = 1L;

	public ExportException(String str) {
		super(str + " is not exported");
	}

	public ExportException(String model, Exception exception) {
		super(model + " because of " + exception.toString());
	}
}
