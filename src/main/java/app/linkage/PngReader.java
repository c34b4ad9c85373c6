/*
 * Reads a PNG stream and turns its pixels into RGB or RGBA bytes in a ByteBuffer. The constructor
 * walks the chunks once, keeping the header fields, the PLTE and tRNS bodies, and every IDAT body
 * joined in one buffer, and stops at IEND. decode then checks isValid, inflates that buffer row by
 * row, undoes each row's filter against the row above it and writes each pixel through writePixel.
 * The reader keeps the chunk data, so decode can be called again on the same reader.
 */
package app.linkage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads a PNG image: grey, RGB or palette colours, with or without alpha (an alpha channel or a tRNS chunk), at
 * any bit depth, not interlaced. The constructor reads the chunks; decode writes the pixels as RGB or RGBA bytes.
 */
public class PngReader {

    /** The pixel layouts decode writes. */
    public enum Format {
        RGB(3), RGBA(4);

        /**
         * Bytes one pixel takes in the output buffer: 3 for RGB, 4 for RGBA.
         */
        final int bytes;

        Format(int bytes) {
            this.bytes = bytes;
        }
    }

    public static final Format RGB = Format.RGB;
    public static final Format RGBA = Format.RGBA;

    private static final byte[] SIGNATURE = { (byte) 137, 80, 78, 71, 13, 10, 26, 10 };

    private static final int GREY = 0;
    private static final int TRUE_COLOUR = 2;
    private static final int PALETTE = 3;
    private static final int GREY_ALPHA = 4;
    private static final int TRUE_COLOUR_ALPHA = 6;

    private int width;
    private int height;
    private int bitDepth;
    private int colourType;
    private int interlace;
    private byte[] palette;
    private byte[] transparency;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    public PngReader(InputStream in) throws IOException {
        DataInputStream input = new DataInputStream(in);
        byte[] signature = new byte[SIGNATURE.length];
        // readFully throws EOFException if the stream is shorter than the signature, so a
        // truncated file fails here rather than comparing against leftover zeros.
        input.readFully(signature);
        for (int i = 0; i < SIGNATURE.length; i++) {
            if (signature[i] != SIGNATURE[i]) {
                throw new IOException("Not a PNG image");
            }
        }
        // There is no exit but IEND: a stream that ends before it makes readInt or readFully throw
        // EOFException.
        while (true) {
            int length = input.readInt();
            byte[] type = new byte[4];
            input.readFully(type);
            byte[] body = new byte[length];
            input.readFully(body);
            // The four CRC bytes are read only so that the next readInt lands on the next chunk's
            // length.
            input.readInt(); // CRC
            String name = new String(type, "US-ASCII");
            if (name.equals("IHDR")) {
                // ByteBuffer reads big-endian by default, which matches the byte order of the PNG
                // width and height. Bytes 10 and 11 of the header are not read.
                ByteBuffer header = ByteBuffer.wrap(body);
                width = header.getInt();
                height = header.getInt();
                bitDepth = body[8] & 0xFF;
                colourType = body[9] & 0xFF;
                interlace = body[12] & 0xFF;
            } else if (name.equals("PLTE")) {
                palette = body;
            } else if (name.equals("tRNS")) {
                transparency = body;
            } else if (name.equals("IDAT")) {
                // The zlib stream may be split across several IDAT chunks, so their bodies are
                // appended in order and inflated later as one stream. Chunks of any other type are
                // skipped.
                data.write(body);
            } else if (name.equals("IEND")) {
                break;
            }
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Whether the image has alpha: an alpha channel or a transparent colour. */
    public boolean hasAlpha() {
        return colourType == GREY_ALPHA || colourType == TRUE_COLOUR_ALPHA || transparency != null;
    }

    /** Whether decode can read the image: a known colour type and bit depth, not interlaced. */
    public boolean isValid() {
        // Anything but 0 in the interlace byte is refused, because decode reads rows only in plain
        // top-to-bottom order.
        if (interlace != 0) {
            return false;
        }
        switch (colourType) {
        case GREY:
            return bitDepth == 1 || bitDepth == 2 || bitDepth == 4 || bitDepth == 8 || bitDepth == 16;
        case PALETTE:
            // A palette image also needs a PLTE chunk, since writePixel looks every index up in
            // it.
            return palette != null && (bitDepth == 1 || bitDepth == 2 || bitDepth == 4 || bitDepth == 8);
        case TRUE_COLOUR:
        case GREY_ALPHA:
        case TRUE_COLOUR_ALPHA:
            return bitDepth == 8 || bitDepth == 16;
        default:
            return false;
        }
    }

    private int channels() {
        switch (colourType) {
        case TRUE_COLOUR:
            return 3;
        case GREY_ALPHA:
            return 2;
        case TRUE_COLOUR_ALPHA:
            return 4;
        default:
            return 1;
        }
    }

    /**
     * Writes the pixels, top row first, into buffer from its position on: each row takes format.bytes per pixel
     * and the next row starts stride bytes after the start of the one before. The buffer's position ends after
     * the last pixel.
     */
    public void decode(ByteBuffer buffer, int stride, Format format) throws IOException {
        if (!isValid()) {
            throw new IOException("Unsupported PNG: colour type " + colourType + ", bit depth " + bitDepth
                    + (interlace != 0 ? ", interlaced" : ""));
        }
        // Worked sizes: a 10-pixel-wide 1-bit grey row takes (10 + 7) / 8 = 2 bytes. For 16-bit
        // RGB, bitsPerPixel is 48, so pixelBytes is 6.
        int bitsPerPixel = channels() * bitDepth;
        int rowBytes = (width * bitsPerPixel + 7) / 8;
        // Below 8 bits per pixel the filters work on whole bytes, so the left neighbour is one
        // byte back, which is why the minimum is 1.
        int pixelBytes = Math.max(1, bitsPerPixel / 8);
        // previous starts all zero, which is how the filters see the row above the top row.
        byte[] previous = new byte[rowBytes];
        byte[] row = new byte[rowBytes];
        Inflater inflater = new Inflater();
        inflater.setInput(data.toByteArray());
        int start = buffer.position();
        try {
            for (int y = 0; y < height; y++) {
                // Each row in the inflated data begins with one filter-type byte, followed by
                // rowBytes of filtered samples.
                int filter = inflate(inflater, new byte[1])[0] & 0xFF;
                inflate(inflater, row);
                unfilter(filter, row, previous, pixelBytes);
                // Placing each row at start + y * stride lets the caller leave padding after each
                // row.
                buffer.position(start + y * stride);
                for (int x = 0; x < width; x++) {
                    writePixel(buffer, row, x, format);
                }
                // The arrays are swapped, not copied. The next inflate overwrites row, and
                // previous keeps the row just unfiltered for the next call to unfilter.
                byte[] swap = previous;
                previous = row;
                row = swap;
            }
        } finally {
            // Ending the Inflater in finally frees its native memory, even when a row fails to
            // inflate or unfilter.
            inflater.end();
        }
    }

    private static byte[] inflate(Inflater inflater, byte[] into) throws IOException {
        int done = 0;
        try {
            while (done < into.length) {
                int n = inflater.inflate(into, done, into.length - done);
                // Zero bytes out while the stream is finished or starved means the data holds
                // fewer bytes than the image needs.
                if (n == 0 && (inflater.finished() || inflater.needsInput())) {
                    throw new IOException("PNG image data ends early");
                }
                done += n;
            }
        } catch (DataFormatException e) {
            throw new IOException("Bad PNG image data", e);
        }
        return into;
    }

    /** Undoes a row's filter (0 none, 1 sub, 2 up, 3 average, 4 Paeth) against the row above. */
    private static void unfilter(int filter, byte[] row, byte[] above, int pixelBytes) throws IOException {
        // The loop runs left to right, so row[i - pixelBytes] has already been unfiltered when it
        // is used as the left neighbour, as the sub, average and Paeth filters need.
        for (int i = 0; i < row.length; i++) {
            int left = i >= pixelBytes ? row[i - pixelBytes] & 0xFF : 0;
            int up = above[i] & 0xFF;
            int upLeft = i >= pixelBytes ? above[i - pixelBytes] & 0xFF : 0;
            int add;
            switch (filter) {
            case 0:
                add = 0;
                break;
            case 1:
                add = left;
                break;
            case 2:
                add = up;
                break;
            case 3:
                // Integer division floors: left 5 and up 8 add 6.
                add = (left + up) / 2;
                break;
            case 4:
                add = paeth(left, up, upLeft);
                break;
            default:
                throw new IOException("Bad PNG row filter " + filter);
            }
            // The cast to byte keeps the sum modulo 256: 200 + 100 stores 44.
            row[i] = (byte) (row[i] + add);
        }
    }

    private static int paeth(int a, int b, int c) {
        int p = a + b - c;
        int pa = Math.abs(p - a);
        int pb = Math.abs(p - b);
        int pc = Math.abs(p - c);
        // Ties go to a, then to b. With a = 10, b = 20 and c = 15, p is 15 and pa, pb, pc are 5,
        // 5, 0, so c is returned.
        if (pa <= pb && pa <= pc) {
            return a;
        }
        return pb <= pc ? b : c;
    }

    /** Sample number index of the row, at the image's bit depth. */
    private int sample(byte[] row, int index) {
        if (bitDepth == 16) {
            return (row[index * 2] & 0xFF) << 8 | row[index * 2 + 1] & 0xFF;
        }
        if (bitDepth == 8) {
            return row[index] & 0xFF;
        }
        // For depths below 8, samples are packed high bits first. At depth 2, index 5 is bit 10,
        // so shift = 8 - 2 - 2 = 4 and the value is (row[1] >> 4) & 3.
        int bit = index * bitDepth;
        int shift = 8 - bitDepth - bit % 8;
        return (row[bit / 8] >> shift) & ((1 << bitDepth) - 1);
    }

    /** A sample scaled to 0..255. */
    private int toByte(int sample) {
        if (bitDepth == 16) {
            return sample >> 8;
        }
        // Scales so that the top sample maps to 255: at depth 4, 15 gives 255 and 7 gives 7 * 255
        // / 15 = 119. At 16 bits only the high byte is kept.
        return sample * 255 / ((1 << bitDepth) - 1);
    }

    /** The tRNS value of a grey or true colour image's transparent colour, channel c. */
    private int transparent(int c) {
        // The tRNS body holds a 16-bit value per channel, which is compared with raw samples
        // before they are scaled.
        return (transparency[c * 2] & 0xFF) << 8 | transparency[c * 2 + 1] & 0xFF;
    }

    private void writePixel(ByteBuffer buffer, byte[] row, int x, Format format) {
        // Alpha starts at 255, so a pixel is opaque unless an alpha channel or tRNS says
        // otherwise.
        int r, g, b, a = 255;
        switch (colourType) {
        case PALETTE: {
            int i = sample(row, x);
            r = palette[i * 3] & 0xFF;
            g = palette[i * 3 + 1] & 0xFF;
            b = palette[i * 3 + 2] & 0xFF;
            // Palette entries past the end of the tRNS body stay opaque.
            if (transparency != null && i < transparency.length) {
                a = transparency[i] & 0xFF;
            }
            break;
        }
        case GREY: {
            int s = sample(row, x);
            r = g = b = toByte(s);
            if (transparency != null && s == transparent(0)) {
                a = 0;
            }
            break;
        }
        case GREY_ALPHA:
            r = g = b = toByte(sample(row, x * 2));
            a = toByte(sample(row, x * 2 + 1));
            break;
        case TRUE_COLOUR: {
            int sr = sample(row, x * 3);
            int sg = sample(row, x * 3 + 1);
            int sb = sample(row, x * 3 + 2);
            r = toByte(sr);
            g = toByte(sg);
            b = toByte(sb);
            if (transparency != null && sr == transparent(0) && sg == transparent(1) && sb == transparent(2)) {
                a = 0;
            }
            break;
        }
        // isValid leaves only true colour with alpha to reach this branch.
        default:
            r = toByte(sample(row, x * 4));
            g = toByte(sample(row, x * 4 + 1));
            b = toByte(sample(row, x * 4 + 2));
            a = toByte(sample(row, x * 4 + 3));
            break;
        }
        buffer.put((byte) r).put((byte) g).put((byte) b);
        // RGB output leaves out the alpha the image has.
        if (format == Format.RGBA) {
            buffer.put((byte) a);
        }
    }
}
