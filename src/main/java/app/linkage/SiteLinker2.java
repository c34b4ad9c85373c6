package app.linkage;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/** Writes images to files, in the format that the file name's extension names (TGA or one ImageIO writes). */
public class SiteLinker2 implements ImageWriter {
    private static final String TGA = "tga";

    /** The formats (file extensions) images can be written as. */
    public static String[] getNames() {
        String[] suffixes = ImageIO.getWriterFileSuffixes();
        String[] names = new String[suffixes.length + 1];
        System.arraycopy(suffixes, 0, names, 0, suffixes.length);
        names[suffixes.length] = TGA;
        return names;
    }

    /** Writes image to the file dest in the format of its extension; PNG and TGA keep the alpha channel. */
    public static void writeToPathDefault(Sprite image, String dest) throws GameException {
        String format = dest.substring(dest.lastIndexOf('.') + 1).toLowerCase();
        ImageWriter writer = TGA.equals(format) ? new TgaWriter() : new SiteLinker2();
        try (OutputStream out = new FileOutputStream(dest)) {
            writer.write(image, format, out, TGA.equals(format) || "png".equals(format));
        } catch (IOException e) {
            throw new GameException("Unable to write " + dest, e);
        }
    }

    /** Writes image through ImageIO. */
    public void write(Sprite image, String format, OutputStream out, boolean writeAlpha) throws IOException {
        BufferedImage pixels = new BufferedImage(image.getWidth(), image.getHeight(),
                writeAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                Color2 color = image.getColor(x, y);
                pixels.setRGB(x, y, color.getAlpha() << 24 | color.getRed() << 16 | color.getGreen() << 8 | color.getBlue());
            }
        }
        if (!ImageIO.write(pixels, format, out)) {
            throw new IOException("No writer for " + format);
        }
    }
}
