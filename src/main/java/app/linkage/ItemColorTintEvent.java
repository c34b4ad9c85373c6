/*
 * Rescales one pixel in a wrapped buffer while the XrayModule is enabled. The module sees the
 * event first and may call setOpacity. Then the pixel's three colour channels are multiplied by
 * the scale factors and written back with that opacity in the top byte.
 */
package app.linkage;

import java.nio.ByteOrder;

public class ItemColorTintEvent extends Event2 {
    private final BufferProxy pixelBuffer;
    private final float redScale;
    private final float greenScale;
    private final float blueScale;
    private int opacity;
    private final int pixelOffset;

    public ItemColorTintEvent(Object buffer, float redScale, float greenScale, float blueScale, int pixelOffset) {
        pixelBuffer = new BufferProxy(buffer);
        this.redScale = redScale;
        this.greenScale = greenScale;
        this.blueScale = blueScale;
        this.pixelOffset = pixelOffset;
        // Opacity stays 255 unless a handler changes it during fire.
        opacity = 255;
    }

    @Override
    public boolean fire() {
        if (AppController2.instance.getModules().getModule(XrayModule.class).isEnabled()) {
            AppController2.instance.getModules().getModule(XrayModule.class).onEvent(this);
            // mapBuffer turns the offset into the index used for both the read and the write-back.
            int index = pixelBuffer.mapBuffer(pixelOffset);
            int pixel = pixelBuffer.getBuffer().get(index);
            int red;
            int green;
            int blue;

            // Little-endian reads red from the lowest byte and works upward; big-endian reads red
            // from the highest byte and works downward.
            if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
                // Example: pixel 0x00336699 with redScale 0.5 takes red from 0x99, which is 153,
                // and 153 * 0.5 truncates to 76.
                red = (int) ((pixel & 0xff) * redScale);
                green = (int) ((pixel >> 8 & 0xff) * greenScale);
                blue = (int) ((pixel >> 16 & 0xff) * blueScale);
            } else {
                red = (int) (((pixel >> 24) & 0xff) * redScale);
                green = (int) (((pixel >> 16) & 0xff) * greenScale);
                blue = (int) (((pixel >> 8) & 0xff) * blueScale);
            }
            // The output is always packed as opacity, red, green, blue from high byte to low,
            // whatever the byte order. A scale above 1 can push a channel past 255 and into the
            // next byte.
            int packed = 0;
            packed |= opacity << 24;
            packed |= red << 16;
            packed |= green << 8;
            packed |= blue;
            pixelBuffer.getBuffer().put(index, packed);
        }
        return super.fire();
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }
}
