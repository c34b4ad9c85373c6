package app.linkage;

/**
 * Thrown when the class pool cannot find or read a class, or a class has no member of a given name.
 */
public class AppException2 extends Exception
{
    private static final long serialVersionUID = 1L;

    public AppException2(String message)
    {
        super(message);
    }

    public AppException2(String message, Throwable cause)
    {
        super(message, cause);
    }
}
