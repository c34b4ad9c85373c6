package app.linkage;

import java.io.ByteArrayInputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/** Gives the map parser an empty document for every external entity (the map's DTD), so nothing is fetched. */
class LocalEntityResolver implements EntityResolver {
    final TileMap map;

    LocalEntityResolver(TileMap map) {
        this.map = map;
    }

    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new ByteArrayInputStream(new byte[0]));
    }
}
