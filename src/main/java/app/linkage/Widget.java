package app.linkage;

import java.util.ArrayList;

/**
 * A piece of GUI on a game's screen: placed and sized, drawn by its scene, and told about the input by the
 * context's input, which it joins when made. It tells its listeners when it is used. One widget at a time has
 * the keyboard focus; a mouse press gives it to the widget under the mouse.
 */
public abstract class Widget implements Listener5 {
    private static Widget focused;

    protected final GameContext container;
    protected final InputEvent2 input;
    private final ArrayList<EntryVisitor> listeners = new ArrayList<EntryVisitor>();
    private boolean enabled = true;

    public Widget(GameContext container) {
        this.container = container;
        this.input = container.getInput();
        input.addListener(this);
    }

    public abstract int getX();

    public abstract int getY();

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract void setPosition(int x, int y);

    public abstract void render(GameContext container, Graphics g) throws FlaggedException;

    /** Sets the size; a widget that keeps its size in its own fields ignores it. */
    public void setSize(int width, int height) {
    }

    /** Space between the widget's edge and its content. */
    public int getPadding() {
        return 0;
    }

    /** Space between the widget's parts. */
    public int getSpacing() {
        return 0;
    }

    /** Places the widget's parts; a widget without parts has none to place. */
    public void performLayout(GameContext container, Graphics g) throws FlaggedException {
    }

    /** Whether (x, y) lies on the widget: left and top edges included, right and bottom excluded. */
    public boolean contains(int x, int y) {
        return x >= getX() && y >= getY() && x < getX() + getWidth() && y < getY() + getHeight();
    }

    public void addListener(EntryVisitor listener) {
        listeners.add(listener);
    }

    /** Tells the listeners that the widget was used. */
    protected void fireAction() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).visit(this);
        }
    }

    /** Gives the widget the keyboard focus (taking it from the widget that had it) or takes it away. */
    public void onFocusChanged(boolean focus) {
        if (focus) {
            Widget old = focused;
            focused = this;
            if (old != null && old != this) {
                old.onFocusChanged(false);
            }
        } else if (focused == this) {
            focused = null;
        }
    }

    public boolean isFocused() {
        return focused == this;
    }

    /** Lets the widget take input, or not. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /** A key was pressed; the widget does nothing with it unless it handles keys. */
    public void handleKey(int key, char c) {
    }

    @Override
    public void onKeyHook(int key, char c) {
        handleKey(key, c);
    }

    @Override
    public void onScrollHook(int button, int x, int y) {
        onFocusChanged(contains(x, y));
    }
}
