/*
 * Reads the whole input into memory once, then gives each decoder a fresh stream over those bytes.
 * The decoder that succeeds is stored in current, and every size and pixel getter delegates to it,
 * so one of the three read methods must succeed before any getter is called.
 */
package app.linkage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Tries its decoders in the order they were added, each on the whole stream, until one reads it; the sizes it
 * reports are those of the decoder that read the last image.
 */
public class ChainedDecoder implements StreamDecoder {

    private final ArrayList<StreamDecoder> decoders = new ArrayList<StreamDecoder>();
    /**
     * Null until a read succeeds; a later failed read leaves it unchanged.
     */
    private StreamDecoder current;

    public void add(StreamDecoder decoder) {
        decoders.add(decoder);
    }

    /** One way of reading the bytes with a decoder. */
    private interface Attempt {
        ByteBuffer read(StreamDecoder decoder, InputStream in) throws IOException;
    }

    private ByteBuffer first(InputStream in, Attempt attempt) throws IOException {
        // A decoder that consumed part of the stream before failing cannot affect the next one,
        // because each starts at byte zero.
        byte[] bytes = in.readAllBytes();
        // Thrown only when no decoders were added; otherwise the last decoder's own exception
        // replaces it.
        IOException failure = new IOException("No decoder reads the image");
        for (StreamDecoder decoder : decoders) {
            try {
                ByteBuffer pixels = attempt.read(decoder, new ByteArrayInputStream(bytes));
                current = decoder;
                return pixels;
            } catch (IOException e) {
                failure = e;
            }
        }
        throw failure;
    }

    @Override
    public ByteBuffer decode(InputStream in, final boolean inverted, final boolean forceAlpha, final int[] transparent)
            throws IOException {
        return first(in, (decoder, stream) -> decoder.decode(stream, inverted, forceAlpha, transparent));
    }

    @Override
    public ByteBuffer decodePartial(InputStream in, final boolean inverted, final int[] transparent) throws IOException {
        return first(in, (decoder, stream) -> decoder.decodePartial(stream, inverted, transparent));
    }

    @Override
    public ByteBuffer readBuffer(InputStream in) throws IOException {
        return first(in, (decoder, stream) -> decoder.readBuffer(stream));
    }

    @Override
    public void setAllowPartial(boolean partial) {
        // Reaches only the decoders added so far; a decoder added afterwards keeps its own
        // setting.
        for (StreamDecoder decoder : decoders) {
            decoder.setAllowPartial(partial);
        }
    }

    @Override
    public int getWidth() {
        return current.getWidth();
    }

    @Override
    public int getHeight() {
        return current.getHeight();
    }

    @Override
    public int getStride() {
        return current.getStride();
    }

    @Override
    public ByteBuffer getPixels() {
        return current.getPixels();
    }

    @Override
    public int getChannels() {
        return current.getChannels();
    }

    @Override
    public int getDepth() {
        return current.getDepth();
    }
}
