package app.linkage;

import java.io.IOException;
import java.util.HashMap;

/** Where Preferences keeps its maps of values between runs. */
public interface PropertyStore {

    HashMap loadProperties(String name) throws IOException;

    void saveProperties(HashMap properties, String name) throws IOException;
}
