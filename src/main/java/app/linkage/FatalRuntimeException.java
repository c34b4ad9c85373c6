/*
 * An unchecked exception that carries only a message, with serial version 1.
 */
package app.linkage;

public class FatalRuntimeException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public FatalRuntimeException(String msg) {
    super(msg);
  }

}
