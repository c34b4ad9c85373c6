/*
 * Describes a blank texture of four bytes per pixel: width and height go through
 * MathUtil2.toTextureSize, while stride and depth report the width and height unconverted.
 */
package app.linkage;

import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;

public class TextureData implements FrameSource {

    private int width;
    private int height;

    public TextureData(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public int getWidth() {
        return (MathUtil2.toTextureSize(width));
    }

    @Override
    public int getHeight() {
        return (MathUtil2.toTextureSize(height));
    }

    @Override
    public int getStride() {
        return width;
    }

    @Override
    public ByteBuffer getPixels() {
        // Allocates a new zero-filled direct buffer on every call, sized from the converted width
        // and height.
        return BufferUtils.createByteBuffer(getWidth() * getHeight() * 4);
    }

    @Override
    public int getChannels() {
        return 32;
    }

    @Override
    public int getDepth() {
        return height;
    }

}
