package app.linkage;

import java.io.InputStream;
import java.net.URL;

/** One place ResourceRegistry looks resources up in; null where it has no such resource. */
public interface ResourceProvider {

    InputStream openStream(String ref);

    URL findResource(String ref);
}
