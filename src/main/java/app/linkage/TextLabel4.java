/*
 * Draws a texture named by its stored string, centred inside a shadow panel at a fixed size
 * multiplied by a scale factor, tinted with a settable color that starts as white.
 */
package app.linkage;

import java.awt.Color;

public class TextLabel4 extends ShadowPanel {

    private final String text4;
    private final float width;
    private final float height;
    private final float scale;
    private Color color5 = Color.WHITE;

    public TextLabel4(String value, float textWidth, float textHeight, float textScale, boolean border) {
        super(border);
        text4 = value;
        width = textWidth;
        height = textHeight;
        scale = textScale;
        // The text width becomes the panel's scale and the height its opacity, which also
        // refreshes the label geometry.
        setScale(textWidth);
        setOpacity(textHeight);
    }

    public TextLabel4(String value, float textWidth, float textHeight, float textScale) {
        this(value, textWidth, textHeight, textScale, true);
    }

    public void setColor4(Color color) {
        color5 = color;
    }

    @Override  /* ShadowPanel */
    public void setVisible(boolean visible) {
        // A disabled label returns before both the panel drawing and the texture drawing.
        if (!isEnabled()) {
            return;
        }
        super.setVisible(visible);
        float factor = scale;
        // offsets that centre the scaled text inside the panel
        float offsetX = (float) ((getAngle() - width * factor) / 2.0);
        float offsetY = (float) ((getY() - height * factor) / 2.0);
        TextureRenderer.drawTextureScaled(color5, (float) getScale() + offsetX, (float) getX() + offsetY, text4, width * factor, height * factor, false);
    }
}
