package app.linkage;

import org.lwjgl.opengl.GL11;

/**
 * Draws a window as an outlined, translucent box with its describe() text centred, and keeps it
 * off other enabled windows of the same class. The constructor leaves it closed and
 * non-interactive with an empty root panel. setRotation and setY pass each proposed position
 * through canPlaceAt, which reads other instances' bounds2 via getBounds, then clamp it inside the
 * screen size from PlayerState. In the drawing and placement code, getScale() and getX() act as
 * the left and top edges, and getAngle() and getY() as width and height. getScreenQuadrant uses
 * these values to place the centre in one of nine SlotIndex regions.
 */
public class DraggableWindow2 extends DraggableWindow implements Toggleable3, Describable {

    /**
     * Hit area tested against the screen size in setVisible to choose the hover colour, and the
     * rectangle that other windows read in canPlaceAt.
     */
    private final Rect3 bounds2;
    private double offsetX3;
    private double offsetY3;

    public DraggableWindow2(String title, double width, double height) {
        super(title, true);
        // The inner panel gets a one-row grid of 5000 columns with zero spacing.
        getInnerPanel().addChild(new GridLayout2(0.0, 0.0, 5000, 1, new Bounds2(0, 0, 0, 0)));
        // Window and inner panel both start non-interactive; the constructor's width and height go
        // to setScale and setOpacity, not to the position setters.
        setInteractive(false);
        getInnerPanel().setInteractive(false);
        setScale(width);
        setOpacity(height);
        getRootPanel().setScale(0.0);
        getRootPanel().setOpacity(0.0);
        setOpen(false);
        setHighlighted(true);
        this.bounds2 = new DraggableBounds(this, 0.0, 0.0, 0.0, 0.0);
        this.attachListener(null, new TopMoveListener(this));
    }

    public double getOffsetY3() {
        return this.offsetY3;
    }

    @Override
    public void setRotation(double x) {
        // The proposed horizontal value is tested together with the current vertical one. An
        // overlapping move is dropped outright instead of clamped, so the window stays where it
        // was.
        if (canPlaceAt(x, getX())) {
            // Keeps a one-pixel margin on both sides: with getLevel() 800 and width 100, the value
            // is clamped to [1, 699].
            x = MathUtil.clampDouble(x, 1.0, PlayerState.getLevel() - getAngle() - 1.0);
            super.setRotation(x);
        }
    }

    @Override
    public void setY(double y) {
        // Same rule on the vertical axis, using the current left edge from getScale().
        if (canPlaceAt(getScale(), y)) {
            // Example: getState() 600 and height 50 clamp y to [1, 549].
            y = MathUtil.clampDouble(y, 1.0, PlayerState.getState() - getY() - 1.0);
            super.setY(y);
        }
    }

    // False when the given position overlaps another enabled window of this kind.
    private boolean canPlaceAt(double x, double y) {
        boolean allowed = true;
        // Every window held by the window manager is checked. This instance and disabled windows
        // are skipped, so a disabled window may be overlapped.
        for (DraggableWindow window : AppController2.instance.getWindowManager().getAll()) {
            if ((window instanceof DraggableWindow2) && !window.equals(this)) {
                DraggableWindow2 w = (DraggableWindow2) window;
                if (!w.isEnabled()) {
                    continue;
                }
                double wx = w.getBounds().getX();
                double wRight = wx + w.getBounds().getWidth();
                double wy = w.getBounds().getY();
                double wBottom = wy + w.getBounds().getHeight();
                // Rectangles overlap unless one lies strictly beyond the other on some axis, so
                // edges that merely touch still count. A candidate at x 200 beside a window
                // spanning 100 to 200 is rejected. This window's extent comes from getAngle() and
                // getY(); the other window's comes from its bounds2.
                if (!(x > wRight) && !(x + getAngle() < wx) && !(y > wBottom) && !(y + getY() < wy)) {
                    // There is no early exit; one overlap anywhere makes the result false.
                    allowed = false;
                }
            }
        }
        return allowed;
    }

    @Override
    public void setVisible(boolean visible) {
        // All drawing sits on the false branch; a call with true draws nothing.
        if (!visible) {
            GL11.glPushMatrix();
            // Blending is enabled with standard source-alpha blending, and texturing is switched
            // off while the flat rectangles are drawn.
            GL11.glEnable(3042);
            GL11.glDisable(3553);
            GL11.glBlendFunc(770, 771);
            Size size = RenderUtil.getScreenSize();
            boolean hovered;
            // The accent colour is used when bounds2 contains the screen-size point or
            // isEnabled4() is true.
            if (this.bounds2.containsPoint(size) || isEnabled4()) {
                hovered = true;
            } else {
                hovered = false;
            }
            int color = hovered ? AppController2.instance.getTheme().palette.getAccentColor() : -1275068416;
            // These four calls draw one-pixel strips on the left, right, top and bottom just
            // outside the box. The side strips run one pixel past top and bottom to close the
            // corners.
            RenderUtil.drawRect(getScale() - 1.0, getX() - 1.0, getScale(), getX() + getY() + 1.0, color);
            RenderUtil.drawRect(getScale() + getAngle(), getX() - 1.0, getScale() + getAngle() + 1.0, getX() + getY() + 1.0, color);
            RenderUtil.drawRect(getScale(), getX() - 1.0, getScale() + getAngle(), getX(), color);
            RenderUtil.drawRect(getScale(), getX() + getY(), getScale() + getAngle(), getX() + getY() + 1.0, color);
            // Fills the interior in light grey at 0.15 alpha.
            RenderUtil.drawRect(getScale(), getX(), getScale() + getAngle(), getX() + getY(), 0.7, 0.7, 0.7, 0.15);
            // Texturing is turned back on before the text is drawn.
            GL11.glEnable(3553);
            // Centres the label. Left 100, width 80 and text width 40 give x = 100 + 40 - 20 =
            // 120; y is found the same way from top and height.
            double x = getScale() + getAngle() / 2.0 - getTool().getTextWidth(describe()) / 2.0;
            double y = getX() + getY() / 2.0 - getTool().getTextHeight(describe()) / 2.0;
            getTool().drawText(describe(), x, y, hovered ? AppController2.instance.getTheme().palette.getAccentColor() : -1258291201);
            // Restores the blending state and the matrix pushed at the start, so later rendering
            // is unaffected.
            GL11.glDisable(3042);
            GL11.glPopMatrix();
        }
    }

    @Override
    public boolean isHighlightActive() {
        // The highlight follows the enabled state.
        return isEnabled();
    }

    public int getScreenQuadrant() {
        // Screen extents come from PlayerState, the same values the setters clamp against.
        double screenW = PlayerState.getLevel();
        double screenH = PlayerState.getState();
        double centerX = getScale() + getAngle() / 2.0;
        double centerY = getX() + getY() / 2.0;
        // Despite the names, the bands split at 30% and 60% of each dimension, giving three
        // columns and three rows.
        double quarterW = screenW * 0.3;
        double threeQuarterW = screenW * 0.6;
        double quarterH = screenH * 0.3;
        double threeQuarterH = screenH * 0.6;
        // Example on a 1000 by 500 screen: centre (200, 100) is left of 300 and above 150, so
        // THREE. Centre (500, 250) is in the middle band on both axes, so ONE. Centre (800, 400)
        // is right of 600 and below 300, so SIX.
        if (centerX < quarterW) {
            if (centerY < quarterH) {
                return SlotIndex.THREE;
            }
            return centerY > threeQuarterH ? SlotIndex.FIVE : SlotIndex.NONE;
        } else if (centerX > threeQuarterW) {
            if (centerY < quarterH) {
                return SlotIndex.FOUR;
            }
            if (centerY > threeQuarterH) {
                return SlotIndex.SIX;
            }
            return SlotIndex.TWO;
        } else if (centerY < quarterH) {
            return SlotIndex.SEVEN;
        } else {
            return centerY > threeQuarterH ? SlotIndex.EIGHT : SlotIndex.ONE;
        }
    }

    public double getOffsetX3() {
        return this.offsetX3;
    }

    /**
     * Lets canPlaceAt read another instance's bounds2.
     */
    private Rect3 getBounds() {
        return this.bounds2;
    }
}
