package app.linkage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.prefs.BackingStoreException;

/** Keeps each map, serialized, in the user preferences of java.util.prefs under the map's name. */
public class NativePropertyStore implements PropertyStore {

    private final java.util.prefs.Preferences node = java.util.prefs.Preferences.userNodeForPackage(NativePropertyStore.class);

    @Override
    public HashMap loadProperties(String name) throws IOException {
        byte[] data = node.getByteArray(name, null);
        if (data == null) {
            return new HashMap();
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return (HashMap) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void saveProperties(HashMap properties, String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(properties);
        }
        node.putByteArray(name, bytes.toByteArray());
        try {
            node.flush();
        } catch (BackingStoreException e) {
            throw new IOException(e);
        }
    }
}
