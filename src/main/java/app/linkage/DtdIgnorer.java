package app.linkage;

import java.io.ByteArrayInputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Answers every external entity (such as a document's DTD) with empty text, so parsing never goes to the network.
 */
public class DtdIgnorer implements EntityResolver {
    private final XmlLoader2 loader;

    public DtdIgnorer(XmlLoader2 loader) {
        this.loader = loader;
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new ByteArrayInputStream(new byte[0]));
    }
}
