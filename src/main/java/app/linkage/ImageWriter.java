package app.linkage;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an image to a stream in one file format.
 */
public interface ImageWriter {

    /** Writes the pixels of image as format to out, with the alpha channel if writeAlpha. */
    void write(Sprite image, String format, OutputStream out, boolean writeAlpha) throws IOException;
}
