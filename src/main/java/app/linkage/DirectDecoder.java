package app.linkage;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;

/**
 * Reads a TGA image: true colour, 24 or 32 bits, plain or run-length encoded, rows stored bottom-up or top-down.
 * The pixels come out as RGB or RGBA rows, top row first (bottom row first if inverted), padded to a texture of
 * power-of-two sides; with edge padding on, the column and row after the image repeat its last ones.
 */
public class DirectDecoder implements StreamDecoder {

    private int width;
    private int height;
    private int textureWidth;
    private int textureHeight;
    private int bitsPerPixel;
    private boolean padEdges = true;
    private ByteBuffer pixels;

    @Override
    public ByteBuffer decode(InputStream in, boolean inverted, boolean forceAlpha, int[] transparent) throws IOException {
        DataInputStream input = new DataInputStream(new BufferedInputStream(in));
        int idLength = input.readUnsignedByte();
        int colourMapType = input.readUnsignedByte();
        int imageType = input.readUnsignedByte();
        input.readFully(new byte[9]); // colour map spec, x and y origin
        width = readShort(input);
        height = readShort(input);
        int depth = input.readUnsignedByte();
        int descriptor = input.readUnsignedByte();
        if (colourMapType != 0 || (imageType != 2 && imageType != 10) || (depth != 24 && depth != 32)) {
            throw new IOException("Unsupported TGA: image type " + imageType + ", " + depth + " bits");
        }
        input.readFully(new byte[idLength]);

        boolean alpha = depth == 32 || forceAlpha || transparent != null;
        int bytes = alpha ? 4 : 3;
        bitsPerPixel = alpha ? 32 : 24;
        textureWidth = MathUtil2.toTextureSize(width);
        textureHeight = MathUtil2.toTextureSize(height);
        pixels = BufferUtils.createByteBuffer(textureWidth * textureHeight * bytes);
        boolean topDown = (descriptor & 0x20) != 0;

        byte[] pixel = new byte[depth / 8];
        int repeat = 0;
        boolean run = false;
        for (int i = 0; i < width * height; i++) {
            if (imageType == 10 && repeat == 0) {
                int header = input.readUnsignedByte();
                run = (header & 0x80) != 0;
                repeat = (header & 0x7F) + 1;
                if (run) {
                    input.readFully(pixel);
                }
            }
            if (imageType == 2 || !run) {
                input.readFully(pixel);
            }
            repeat--;
            int row = i / width;
            int y = topDown ? row : height - 1 - row;
            if (inverted) {
                y = height - 1 - y;
            }
            int at = (y * textureWidth + i % width) * bytes;
            int r = pixel[2] & 0xFF;
            int g = pixel[1] & 0xFF;
            int b = pixel[0] & 0xFF;
            int a = depth == 32 ? pixel[3] & 0xFF : 255;
            if (transparent != null && r == transparent[0] && g == transparent[1] && b == transparent[2]) {
                a = 0;
            }
            pixels.put(at, (byte) r).put(at + 1, (byte) g).put(at + 2, (byte) b);
            if (alpha) {
                pixels.put(at + 3, (byte) a);
            }
        }
        if (padEdges) {
            pad(bytes);
        }
        return pixels;
    }

    /** Copies the last column into the one after it and the last row into the one below it. */
    private void pad(int bytes) {
        if (width < textureWidth) {
            for (int y = 0; y < height; y++) {
                int from = (y * textureWidth + width - 1) * bytes;
                for (int c = 0; c < bytes; c++) {
                    pixels.put(from + bytes + c, pixels.get(from + c));
                }
            }
        }
        if (height < textureHeight) {
            int from = (height - 1) * textureWidth * bytes;
            for (int i = 0; i < textureWidth * bytes; i++) {
                pixels.put(from + textureWidth * bytes + i, pixels.get(from + i));
            }
        }
    }

    private static int readShort(DataInputStream input) throws IOException {
        int low = input.readUnsignedByte();
        return input.readUnsignedByte() << 8 | low;
    }

    @Override
    public ByteBuffer decodePartial(InputStream in, boolean inverted, int[] transparent) throws IOException {
        return decode(in, inverted, false, transparent);
    }

    @Override
    public ByteBuffer readBuffer(InputStream in) throws IOException {
        return decodePartial(in, false, null);
    }

    @Override
    public void setAllowPartial(boolean partial) {
        padEdges = partial;
    }

    /** Width of the texture. */
    @Override
    public int getWidth() {
        return textureWidth;
    }

    /** Height of the texture. */
    @Override
    public int getHeight() {
        return textureHeight;
    }

    /** Width of the image. */
    @Override
    public int getStride() {
        return width;
    }

    /** Height of the image. */
    @Override
    public int getDepth() {
        return height;
    }

    @Override
    public ByteBuffer getPixels() {
        return pixels;
    }

    /** Bits per pixel of the pixels decoded: 24 or 32. */
    @Override
    public int getChannels() {
        return bitsPerPixel;
    }
}
