/*
 * A button that draws an outline and then a fill, using its base color while neither selected nor
 * pressed and otherwise the animator's current color at an alpha set by the highlight and press
 * flags. Selection changes restart the fill animation, and the highlight and press flags are set
 * from outside before drawContent uses them.
 */
package app.linkage;

import java.awt.Color;

/**
 * A toggle button whose fill color animates when its selected state changes
 */
public class CaptionedWidget extends IconButton {
    private Animator fillStyle;
    private boolean pressed, highlighted;

    public CaptionedWidget(String icon) {
        super(icon);
        fillStyle = new ColorTween(0.15, getColor());
    }

    public CaptionedWidget(String icon, Color background) {
        super(icon);
        fillStyle = new Animator(0.15, getColor(), background);
    }

    public CaptionedWidget(String icon, double scale, Color background) {
        super(icon, scale);
        fillStyle = new Animator(0.15, getColor(), background);
    }

    @Override
    public void setSelected(boolean selected) {
        // The comparison runs before super.setSelected updates the field, so repeated calls with
        // the same value do not restart the animation.
        if (this.selected != selected) {
            if (!pressed) {
                fillStyle.restart();
            }
        }
        super.setSelected(selected);
    }

    @Override
    public void drawContent() {
        // The whiteness becomes the fill alpha: 1.0 gives 255, 0.5 gives 127 and 0.9 gives 229. It
        // drops below 1.0 only while the button is both highlighted and selected.
        double whiteness = 1.0;
        if (highlighted && this.selected) {
            if (pressed) {
                whiteness = 0.9;
            } else {
                whiteness = 0.5;
            }
        }
        RenderUtil.drawRoundedRectSimple(getGear(), getRpm(), getWidth(), getHeight(), Palette2.outlineColor);
        // The animated color is used whenever the button is selected or pressed. The inner
        // rectangle is inset by 0.5 on each side so the outline stays visible.
        if (!selected && !pressed) {
            RenderUtil.drawRoundedRectSimple(getGear() + 0.5, getRpm() + 0.5, getWidth() - 1, getHeight() - 1, getColor());
        } else {
            Color fc = ColorUtils.withAlpha(fillStyle.getCurrentColor(), (int) (whiteness * 255.0));
            RenderUtil.drawRoundedRectSimple(getGear() + 0.5, getRpm() + 0.5, getWidth() - 1, getHeight() - 1, fc);
        }
        super.drawContent();
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    public Animator getFillStyle() {
        return fillStyle;
    }
}
