package app.linkage;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The types known by name: classes read from the class files its locators find, array types and the
 * primitive types. Each type is made once and then served from the cache.
 */
public class ClassPool
{
    private static ClassPool defaultPool;

    private final List<ResourceLocator> locators = new ArrayList<>();
    private final Map<String, Attribute4> entries = new HashMap<>();

    /** The pool that searches the class path of the current class loader. */
    public static synchronized ClassPool getDefault()
    {
        if (defaultPool == null) {
            defaultPool = new ClassPool();
            defaultPool.locators.add(new ClassLoaderLocator(ClassUtil.defaultLoader()));
        }
        return defaultPool;
    }

    /**
     * The type of the given name ("java.lang.String", "int", "java.lang.String[]").
     *
     * @throws AppException2 if no locator has the class file or it cannot be read
     */
    public synchronized Attribute4 get(String name) throws AppException2
    {
        Attribute4 entry = entries.get(name);
        if (entry == null) {
            entry = create(name);
            entries.put(name, entry);
        }
        return entry;
    }

    private Attribute4 create(String name) throws AppException2
    {
        if (name.endsWith("[]")) {
            return new ArrayType(name, this);
        }
        for (Attribute4 primitive : Attribute4.PRIMITIVES) {
            if (primitive.getName().equals(name)) {
                return primitive;
            }
        }
        Attribute4 entry = new Attribute4(name, this);
        try (InputStream in = openClassFile(name)) {
            entry.classFile = new ClassFileReader(new DataInputStream(in));
        } catch (IOException e) {
            throw new AppException2("cannot read the class file of " + name, e);
        }
        return entry;
    }

    /**
     * A stream over the class file of the named class, from the first locator that has it.
     *
     * @throws AppException2 if none has it
     */
    InputStream openClassFile(String name) throws AppException2
    {
        for (ResourceLocator locator : locators) {
            InputStream in = locator.openStream(name);
            if (in != null) {
                return in;
            }
        }
        throw new AppException2(name);
    }
}
