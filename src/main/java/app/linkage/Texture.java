/*
 * Decodes an image from a stream into a new GL texture and draws it as textured quads. The
 * constructors chain down to the four-argument one, which decodes into a direct buffer, binds the
 * new texture, sets its parameters, uploads the pixels, may generate mipmaps and closes the
 * stream. bind goes through GlState and records the id in a static field shared by all instances.
 * Both draw methods bind the texture themselves and emit immediate-mode quads. They need a current
 * GL context, as the constructor does.
 */
package app.linkage;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class Texture {
    public int target;
    public final int repeatWrap;
    public int mipWrap;
    public int width;

    private static int boundTexture;
    public int textureId;
    public int height;
    public int minFilter;
    public int magFilter;
    public int wrapS;

    public Texture(InputStream in, int minFilter, int wrapS, PixelFormat2 pixelFormat) throws IOException {
        target = 3553;
        this.repeatWrap = 10497;
        this.minFilter = 9729;
        this.magFilter = 9728;
        this.mipWrap = 10496;
        this.wrapS = 33071;

        // The finally block closes the stream even if decoding or a GL call fails. Close errors
        // are swallowed so they cannot hide the first exception.
        try {
            // Mipmap filtering is only used when the GL major version (33307) is at least 3.
            if (minFilter == 9987) {
                int majorVersion = GL11.glGetInteger(33307);
                if (majorVersion < 3) {
                    minFilter = 33071;
                }
            }
            ImageDecoder decoder = new ImageDecoder(in);
            this.width = decoder.getWidth();
            this.height = decoder.getHeight();
            int imageType = 4;
            // Four bytes per pixel, so a 64x32 image needs 8192 bytes, and the row stride passed
            // to decode is width * 4.
            ByteBuffer buf = BufferUtils.createByteBuffer(4 * this.width * this.height);
            decoder.decode(buf, this.width * imageType, pixelFormat);
            // flip sets the limit to the bytes written and the position to zero, so the upload
            // reads from the start.
            buf.flip();
            GL11.glEnable(this.target);
            this.textureId = GL11.glGenTextures();
            // The texture is bound before glTexParameteri because those calls act on the bound
            // texture.
            this.bind();
            GL11.glPixelStorei(3317, 1);
            GL11.glTexParameteri(this.target, 10241, minFilter);
            GL11.glTexParameteri(this.target, 10240, minFilter);
            GL11.glTexParameteri(this.target, 10242, wrapS);
            GL11.glTexParameteri(this.target, 10243, wrapS);
            // The level range is set only when the parameter still equals 9987 after the version
            // check.
            if (minFilter == 9987) {
                GL11.glTexParameteri(this.target, 33084, 0);
                GL11.glTexParameteri(this.target, 33085, 1);
            }

            GL11.glTexImage2D(this.target, 0, 6408, this.width, this.height, 0, 6408, 5121, buf);
            // Mipmaps are generated after the upload because they are built from the level 0
            // pixels.
            if (minFilter == 9987) {
                GL30.glGenerateMipmap(3553);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }

        }

    }

    /**
     * Delegates with wrapS fixed at 33071.
     */
    public Texture(InputStream in, int minFilter, PixelFormat2 pixelFormat) throws IOException {
        this(in, minFilter, 33071, pixelFormat);
    }

    /**
     * Delegates with filter 9729 and the RGBA pixel format.
     */
    public Texture(InputStream in) throws IOException {
        this(in, 9729, PixelFormat2.RGBA);
    }

    /**
     * Width is scaled by the texture's aspect ratio, so a 128x64 texture drawn 10 wide becomes 20
     * wide, while height stays as given. Colors are divided by 255 into the 0 to 1 range.
     */
    public static void drawGradient(Texture t, float x, float y, float width, float height, Color upperColor, Color lowerColor) {
        float width2 = width * ((float)t.width / (float)t.height);
        t.bind();
        float topOffset = 0.0F;
        float leftOffset = 0.0F;
        float rightOffset = 1.0F;
        float bottomOffset = 1.0F;
        // The shade model changes only for this quad and is set back to 7424 afterwards, so the
        // top two vertices take upperColor and the bottom two take lowerColor.
        GL11.glShadeModel(7425);
        GL11.glBegin(7);
        GL11.glColor4d((double)upperColor.getRed() / 255.0D, (double)upperColor.getGreen() / 255.0D, (double)upperColor.getBlue() / 255.0D, (double)upperColor.getAlpha() / 255.0D);
        // Vertices go top-right, top-left, bottom-left, bottom-right, and texture coordinate (1,0)
        // maps to the top-right corner.
        GL11.glTexCoord2f(rightOffset, leftOffset);
        GL11.glVertex2f(x + width2, y);
        GL11.glTexCoord2f(topOffset, leftOffset);
        GL11.glVertex2f(x, y);
        GL11.glColor4d((double)lowerColor.getRed() / 255.0D, (double)lowerColor.getGreen() / 255.0D, (double)lowerColor.getBlue() / 255.0D, (double)lowerColor.getAlpha() / 255.0D);
        GL11.glTexCoord2f(topOffset, bottomOffset);
        GL11.glVertex2f(x, y + height);
        GL11.glTexCoord2f(rightOffset, bottomOffset);
        GL11.glVertex2f(x + width2, y + height);
        GL11.glEnd();
        GL11.glShadeModel(7424);
    }

    public void bind() {
        GlState.bindTexture(this.textureId);
        // The last id bound through any instance is kept in this static field.
        boundTexture = this.textureId;
    }

    public static void drawQuad(Texture t, float x, float y, float width, float height) {
        // Width is rescaled by the aspect ratio only for square requests. A 32x32 request with a
        // 64x32 texture draws 64 wide, and non-square sizes are drawn as given.
        if (width == height) {
            width *= (float) t.width / (float)t.height;
        }

        t.bind();
        float topOffset = 0.0F;
        float leftOffset = 0.0F;
        float rightOffset = 1.0F;
        float bottomOffset = 1.0F;
        // No color is set here, so the quad uses the current GL color.
        GL11.glBegin(7);
        GL11.glTexCoord2f(rightOffset, leftOffset);
        GL11.glVertex2f(x + width, y);
        GL11.glTexCoord2f(topOffset, leftOffset);
        GL11.glVertex2f(x, y);
        GL11.glTexCoord2f(topOffset, bottomOffset);
        GL11.glVertex2f(x, y + height);
        GL11.glTexCoord2f(rightOffset, bottomOffset);
        GL11.glVertex2f(x + width, y + height);
        GL11.glEnd();
    }
}
