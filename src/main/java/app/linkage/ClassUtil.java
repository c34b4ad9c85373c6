package app.linkage;

/**
 * Class-loading helpers of the class pool.
 */
public class ClassUtil
{
    /** The loader whose class path the default pool searches: the thread's context loader, else the system loader. */
    static ClassLoader defaultLoader()
    {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : ClassLoader.getSystemClassLoader();
    }
}
