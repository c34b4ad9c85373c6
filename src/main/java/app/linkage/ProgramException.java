package app.linkage;

/** An unchecked failure of the program's own state. */
public class ProgramException extends RuntimeException {

    public ProgramException(String message) {
        super(message);
    }
}
