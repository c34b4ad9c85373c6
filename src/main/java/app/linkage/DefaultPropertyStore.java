/*
 * Saves and loads property maps with Java object serialization, one file per name, overwriting the
 * file on each save.
 */
package app.linkage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/** Keeps each map as a serialized file of that name in the user's home directory. */
public class DefaultPropertyStore implements PropertyStore {

    private File fileFor(String name) {
        return new File(System.getProperty("user.home"), name);
    }

    @Override
    public HashMap loadProperties(String name) throws IOException {
        File file = fileFor(name);
        // A missing file gives an empty map, so loading before any save works.
        if (!file.exists()) {
            return new HashMap();
        }
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            return (HashMap) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void saveProperties(HashMap properties, String name) throws IOException {
        // Closing the stream at the end of the try also flushes the buffered bytes to the file.
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(fileFor(name))))) {
            out.writeObject(properties);
        }
    }
}
