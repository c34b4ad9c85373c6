/*
 * Draws and drives a slider that edits one component of a colour property at a time, chosen by
 * mode: 0 works on the cursor value, 1 on saturation, 2 on label and 3 on refreshTag. Given a
 * non-empty second name it acts as a container instead, laying a scaled label beside a plain peer
 * slider and handing active state, drawing and clicks over to them. setVisible paints a gradient
 * track for the current mode plus a marker, hitTest cycles the mode or toggles active on a double
 * click, and getValue and setValue route through the mode.
 */
package app.linkage;

import java.awt.Color;

import org.lwjgl.opengl.GL11;

public class ColorSlider extends Slider {
    private final boolean collapsed;
    /**
     * Selects which colour component is edited; hitTest cycles it 0, 1, 2, then back to 0.
     */
    private int mode;
    /**
     * Milliseconds of the previous counted click, compared in hitTest to detect a double click.
     */
    private long lastClickTime;

    public ColorSlider(final double x, final double y, final String name, final String label, String name2) {
        super(x, y, name, label, name2);
        this.collapsed = false;
        this.mode = 0;
        this.lastClickTime = 0L;
        this.showValue = false;
        // A non-empty second name makes this a container; the peer gets null so it stays a plain
        // slider and nests no further.
        if (name2 != null && !name2.isEmpty()) {
            this.getAllNodes().clear();
            hasPeer = true;
            this.labelWidget = new Messenger(name2, SlotIndex.ONE, 0.75, false);
            this.labelWidget.setWidth(this.getTool().measureWidth(name2) * 0.75);
            peer = new ColorSlider(x, y, name, label, null);
            // Two-column grid so the label and the peer, attached in that order, sit side by side.
            this.addChild(new GridLayout2(0.0, 0.0, 2, 1, new Bounds2(0, 0, 0, 0)));
            this.attachChild(this.labelWidget);
            this.attachChild(this.peer);
        }
    }

    /**
     * Track length for the gradient: getAngle minus the inset on both sides.
     */
    public float getInnerWidth2() {
        return (float) (this.getAngle() - this.getInset() * 2.0);
    }

    @Override
    public void setValue(final double value) {
        if (this.mode == 0) {
            ((ColorProperty) this.getStyle()).getCursor().setValue(value);
        } else if (this.mode == 1) {
            ((ColorProperty) this.getStyle()).getSaturation().setValue(value);
        } else if (this.mode == 2) {
            ((ColorProperty) this.getStyle()).getLabel().setValue(value);
        } else if (this.mode == 3) {
            ((ColorProperty) this.getStyle()).refreshTag().setValue(value);
        }
        // Updating the base slider after the component keeps its filled width in step with the
        // edited value.
        super.setValue(value);
    }

    public boolean isActive() {
        // A container holds no colour state of its own, so the peer answers.
        if (hasPeer) {
            return ((ColorSlider) peer).isActive();
        }
        return ((ColorProperty) this.getStyle()).isClipping();
    }

    @Override
    public void setVisible(final boolean visible) {
        super.setVisible(visible);
        if (hasPeer) {
            // The label width is recomputed on every draw from label2 plus a 2-unit margin,
            // replacing the 0.75-scaled width set in the constructor.
            this.labelWidget.setWidth(this.getTool().measureWidth(this.label2) + 2.0);
        }
        // Containers stop here because the peer draws its own track.
        if (!this.isEnabled() || hasPeer) {
            return;
        }
        // Switches GL state for untextured drawing; the end of the method restores it.
        GL11.glEnable(3042);
        GL11.glDisable(2884);
        GL11.glDisable(3553);
        RenderUtil.drawRounded(isEnabled3() ? this.getFillColor().darker().darker().darker() : this.getHoverColor(), this.getInset(), this, new Integer[]{4});
        final float innerWidth = this.getInnerWidth2();
        final ColorProperty colorProperty = (ColorProperty) this.getStyle();
        double x1 = this.getInset() + this.getScale() + 0.1;
        double y1 = this.getX() + this.getY() - this.getInset();
        double x2 = this.getScale() + this.getInset();
        double y2 = this.getX() + this.getY() - this.getInset();
        double x3 = this.getScale() + this.getInset();
        double y3 = this.getX() + this.getInset();
        double x4 = this.getInset() + this.getScale() + 0.1;
        double y4 = this.getX() + this.getInset();
        // Paints the gradient as strips 0.1 apart, using offset/innerWidth as the swept channel:
        // offset 25 on a width of 100 gives 0.25.
        for (float offset = 0; offset < innerWidth; offset = (float) (offset + 0.1)) {
            Color color = Color.WHITE;
            // Mode 0 sweeps hue, mode 1 brightness and mode 2 saturation, holding the other
            // channels at the property's values.
            if (this.mode == 0) {
                color = new Color(Color.HSBtoRGB(offset / innerWidth, colorProperty.isEnabled4(), colorProperty.getLayers()));
            } else if (this.mode == 1) {
                color = new Color(Color.HSBtoRGB(colorProperty.getTool(), colorProperty.isEnabled4(), offset / innerWidth));
            } else if (this.mode == 2) {
                color = new Color(Color.HSBtoRGB(colorProperty.getTool(), offset / innerWidth, colorProperty.getLayers()));
            } else if (this.mode == 3) {
                new MutableColor(Color.HSBtoRGB(colorProperty.getTool(), colorProperty.isEnabled4(), colorProperty.getLayers())).withAlpha((int) (offset / innerWidth));
            }
            RenderUtil.drawQuad(color, x1 + offset, y1, x2 + offset, y2, x3 + offset, y3, x4 + offset, y4);
        }
        GL11.glEnable(3042);
        double markerLeft = -2.5;
        double markerRight = -1.0;
        // The marker stays 1.5 wide but shifts left as the fill grows: fill 0.5 spans 0 to 1.5
        // past the fill edge, fill 4 spans -1.0 to 0.5, and fills past 7 span -2.5 to -1.0.
        if (this.getFilledWidth() <= 1.0) {
            markerRight = -markerLeft - 1.0;
            markerLeft = 0.0;
        } else if (this.getFilledWidth() >= 1.0 && this.getFilledWidth() <= 3.0) {
            markerRight = -markerLeft - 1.5;
            markerLeft = -0.5;
        } else if (this.getFilledWidth() >= 3.0 && this.getFilledWidth() <= 5.0) {
            markerRight = -markerLeft - 2.0;
            markerLeft = -1.0;
        } else if (this.getFilledWidth() >= 5.0 && this.getFilledWidth() <= 7.0) {
            markerRight = -markerLeft - 2.5;
            markerLeft = -1.5;
        }
        RenderUtil.drawQuad(this.getFillColor().darker().darker().darker(), this.getScale() + this.getFilledWidth() + this.getInset() + markerLeft, this.getX() + this.getInset() + this.getInnerWidth(), this.getScale() + this.getFilledWidth() + this.getInset() + markerRight, this.getX() + this.getInset() + this.getInnerWidth(), this.getScale() + this.getFilledWidth() + this.getInset() + markerRight, this.getX() + this.getInset(), this.getScale() + this.getFilledWidth() + this.getInset() + markerLeft, this.getX() + this.getInset());
        GL11.glEnable(3553);
        GL11.glEnable(2884);
        GL11.glDisable(3042);
    }

    @Override
    public boolean hitTest(final int x, final int y, final int button) {
        // Containers skip mode and double-click handling.
        if (hasPeer) {
            return super.hitTest(x, y, button);
        }
        if (this.isDirty()) {
            // When SoundGate refuses 160 the click counts toward a double click; otherwise it
            // advances the mode.
            if (!SoundGate.isPlayable(160)) {
                // Two clicks within 300 ms toggle the active state
                if (System.currentTimeMillis() - this.lastClickTime < 300L) {
                    this.setActive2(!this.isActive());
                }
                this.lastClickTime = System.currentTimeMillis();
            } else {
                // Post-increment check: 0 becomes 1, 1 becomes 2, and 2 passes the test and is
                // reset to 0.
                if (this.mode++ > 1) {
                    this.mode = 0;
                }
                // Copies the new mode's component into the base slider so the fill shows it;
                // returning true consumes the click.
                this.setValue(this.getValue());
                return true;
            }
        }
        return super.hitTest(x, y, button);
    }

    public int getMode() {
        return this.mode;
    }

    public void setActive2(final boolean active) {
        ((ColorProperty) this.getStyle()).setActive2(active);
    }

    @Override
    public Double getValue() {
        if (this.mode == 0) {
            return ((ColorProperty) this.getStyle()).getCursor().getValue();
        }
        if (this.mode == 1) {
            return ((ColorProperty) this.getStyle()).getSaturation().getValue();
        }
        if (this.mode == 2) {
            return ((ColorProperty) this.getStyle()).getLabel().getValue();
        }
        if (this.mode == 3) {
            return ((ColorProperty) this.getStyle()).refreshTag().getValue();
        }
        return super.getValue();
    }

    public MutableColor describe() {
        // Hue is the current value over max, so value 90 with max 360 gives 0.25; saturation and
        // brightness come from the property.
        final int rgb = Color.HSBtoRGB(this.getValue().floatValue() / (float) this.max, ((ColorProperty) this.getStyle()).isEnabled4(), ((ColorProperty) this.getStyle()).getLayers());
        final MutableColor color = new MutableColor(rgb);
        // getAllNodes is scaled by 255 into the alpha, truncated by the int cast.
        color.withAlpha((int) (((ColorProperty) this.getStyle()).getAllNodes() * 255.0f));
        return color;
    }
}
