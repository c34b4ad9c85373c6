/*
 * Draws a fixed-size area at a movable position: a background fill, then the sprite stretched to
 * the area, then the border on top, with the caller's graphics colour restored afterwards; a click
 * inside the area calls fireAction.
 */
package app.linkage;

/**
 * An area of the screen that shows an image on a background inside a border, and tells its listeners when it is
 * clicked.
 */
public class Slot3 extends Widget {
    private final Sprite sprite;
    private int x, y;
    private final int width, height;
    private Color2 borderColor = Color2.BORDER;
    private Color2 backgroundColor = Color2.NONE;

    public Slot3(GameContext container, Sprite sprite, int x, int y, int width, int height, EntryVisitor listener) {
        super(container);
        this.sprite = sprite;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        addListener(listener);
    }

    public void setBorderColor(Color2 color) {
        borderColor = color;
    }

    public void setBackgroundColor(Color2 color) {
        backgroundColor = color;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public void render(GameContext container, Graphics g) {
        // The caller's colour is saved here and set back at the end, so drawing the slot leaves
        // the graphics colour unchanged.
        Color2 color = g.getColor();
        g.setColor(backgroundColor);
        g.fillRect(x, y, width, height);
        // The sprite is drawn after the fill and before the border, so the border stays visible
        // over it.
        sprite.draw(x, y, width, height);
        g.setColor(borderColor);
        g.drawRect(x, y, width, height);
        g.setColor(color);
    }

    @Override
    public void onDrawHook(int button, int x, int y, int clickCount) {
        // Only the position decides; button and clickCount are not checked.
        if (contains(x, y)) {
            fireAction();
        }
    }
}
