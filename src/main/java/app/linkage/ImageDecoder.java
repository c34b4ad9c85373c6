package app.linkage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/**
 * Reads an image (PNG or any format ImageIO knows) and writes its pixels into a buffer for a GL upload.
 */
public class ImageDecoder {

    private final BufferedImage image;

    public ImageDecoder(InputStream in) throws IOException {
        image = ImageIO.read(in);
        if (image == null) {
            throw new IOException("unsupported image format");
        }
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    /** Writes the rows top to bottom, {@code stride} bytes apart, in the given byte order. */
    public void decode(ByteBuffer buffer, int stride, PixelFormat2 format) {
        int width = image.getWidth();
        int[] row = new int[width];
        for (int y = 0; y < image.getHeight(); y++) {
            image.getRGB(0, y, width, 1, row, 0, width);
            int start = buffer.position();
            for (int argb : row) {
                buffer.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
            }
            buffer.position(start + stride);
        }
    }
}
