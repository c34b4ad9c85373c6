package app.linkage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Decodes an image stream into texture pixels; after decoding it reports the sizes as a FrameSource.
 */
public interface StreamDecoder extends FrameSource {

    ByteBuffer decode(InputStream in, boolean inverted, boolean forceAlpha, int[] transparent) throws IOException;

    ByteBuffer decodePartial(InputStream in, boolean inverted, int[] transparent) throws IOException;

    ByteBuffer readBuffer(InputStream in) throws IOException;

    void setAllowPartial(boolean partial);
}
