package app.linkage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/** Resources as files, relative to a root folder (or absolute). */
public class FileResourceProvider implements ResourceProvider {

    private final File root;

    public FileResourceProvider(File root) {
        this.root = root;
    }

    private File fileOf(String ref) {
        File file = new File(root, ref);
        return file.exists() ? file : new File(ref);
    }

    @Override
    public InputStream openStream(String ref) {
        try {
            return new FileInputStream(fileOf(ref));
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public URL findResource(String ref) {
        File file = fileOf(ref);
        if (!file.exists()) {
            return null;
        }
        try {
            return file.toURI().toURL();
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
