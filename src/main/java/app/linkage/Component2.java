/*
 * A base for UI components that keeps bounds, a tree of children, a hover label and lists of
 * handlers and constraints. Each frame processInput passes input down to running children under
 * the mouse and runs the hover timer, and tick draws the component and then its running children.
 * handleEvent passes mouse events to the child under the mouse. isRunning combines the visible
 * flag with the dirty state of the attached node and the accept checks of its ParentNode
 * ancestors.
 */
package app.linkage;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class Component2 implements Tuning, State {
    private double x, y, width, height;
    private boolean fixedWidth, fixedHeight;
    private ScrollableContainer parent; // If this component is placed within a scrollable container, this is a
                                        // reference to that container
    private boolean visible = true;
    /**
     * Hover-timer state: startTime is taken on the first timer call, elapsedTime accumulates, and
     * lastTime holds elapsedTime from the previous tick so tick can see whether the timer
     * advanced.
     */
    private long elapsedTime, startTime, lastTime;
    private Callback4 label;
    private List<ClickHandler4> constraints = new ArrayList<ClickHandler4>();
    private List<CharListener> handlers = new ArrayList<CharListener>();
    private List<Component2> children = new ArrayList<Component2>();
    public final float borderWidth = 5.0f, cornerRadius = 8.0f;
    public final double padding = 0.15;
    private ReflectiveNode container;
    private Color color;
    private boolean drawable = true, interactive = true;
    private static int[] AA;

    static {
        if (Component2.getAA() == null) {
            Component2.setAA(new int[4]);
        }
    }

    public List<Component2> getChildren() {
        return children;
    }

    /**
     * reset() is applied to this component and every descendant, including children that are not
     * running.
     */
    public void refreshAll() {
        reset();
        for (Component2 w : getChildren()) {
            w.refreshAll();
        }
    }

    public static int[] getAA() {
        return AA;
    }

    // Shows the label once the accumulated hover time reaches 2000 ms
    private void tickHoverTimer() {
        // startTime is fixed at the first call and cleared only by resetHover.
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        // Each call adds the whole time since startTime, not the time since the previous call.
        // Calls at 0, 500, 1000 and 1500 ms add 0, 500, 1000 and 1500, which reaches 3000 on the
        // fourth call and shows the label.
        elapsedTime += System.currentTimeMillis() - startTime;
        if (elapsedTime >= 2000) {
            // The mouse position's two components are copied into the label through setWidth and
            // setHeight before it becomes the active label.
            Size size = RenderUtil.getMousePosition();
            label.setWidth(size.width);
            label.setHeight(size.height);
            label.setVisible(true);
            GameHud.activeLabel = label;
        }
    }

    public Rect3 getBounds() {
        return new Rect3(getGear(), getRpm(), getWidth(), getHeight());
    }

    public Callback4 getLabel() {
        return label;
    }

    @Override
    public void setBrake(double y) {
        this.y = y;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public void drawOutline() {
        RenderUtil.drawSolidRect((float) getGear(), (float) getRpm(), 1.0f, (float) getHeight(), Color.MAGENTA);
        RenderUtil.drawSolidRect((float) getGear(), (float) getRpm(), (float) getWidth(), 1.0f, Color.MAGENTA);
        RenderUtil.drawSolidRect((float) getGear() + (float) getWidth(), (float) getRpm(), 1.0f, (float) getHeight(), Color.MAGENTA);
        RenderUtil.drawSolidRect((float) getGear(), (float) getRpm() + (float) getHeight(), (float) getWidth(), 1.0f, Color.MAGENTA);
    }

    public void tick() {
        // If the timer did not advance since the last tick and either the mouse has left or the
        // component is not running, the hover is cleared. A zero elapsedTime skips this check.
        if (elapsedTime != 0 && lastTime == elapsedTime) {
            if (!containsMouse() || !isRunning()) {
                resetHover();
            }
        }
        // The label is marked dirty on every tick.
        if (label != null) {
            label.setDirty(true);
        }
        lastTime = elapsedTime;

        // The component is drawn before its children so that they paint over it.
        drawContent();
        for (Component2 w : getChildren()) {
            if (w.isRunning()) {
                w.tick();
            }
        }
    }

    public Component2 withLabel(String text) {
        // Empty text keeps any existing label, and non-empty text replaces it. Null text throws a
        // NullPointerException.
        if (text.length() < 1) {
            return this;
        }
        label = new Callback4(this, text);
        return this;
    }

    public void addHandler(CharListener handler) {
        handlers.add(handler);
    }

    public static void setAA(int[] AA) {
        Component2.AA = AA;
    }

    public void removeConstraint(ClickHandler4 constraint) {
        constraints.remove(constraint);
    }

    public void setFixedWidth(boolean fixedWidth) {
        this.fixedWidth = fixedWidth;
    }

    @Override
    public void setThrottle(double x) {
        this.x = x;
    }

    /**
     * Fire an event on all the children, delegating to the deepest child that
     * contains the mouse as necessary
     *
     * @param event  an event which has to do with the mouse
     */
    public void handleEvent(Event2 event) {
        for (Component2 child : getChildren()) {
            // A child gets the event only if it is running and under the mouse. Inside a
            // ScrollableContainer whose scroll bar is under the mouse, only BaseWidget children
            // pass.
            if (child.isRunning() && child.containsMouse() && (!(this instanceof ScrollableContainer) || ((ScrollableContainer) this).getScrollBar() == null
                    || !((ScrollableContainer) this).getScrollBar().containsMouse() || child instanceof BaseWidget)) {
                child.handleEvent(event);
                // A non-BaseWidget child consumes the event, so later children and this
                // component's own addListener are skipped. BaseWidget children let it continue.
                if (!(child instanceof BaseWidget)) {
                    return;
                }
            }
        }
        addListener(event);
    }

    public boolean containsMouse() {
        Size size = RenderUtil.getMousePosition();
        return getBounds().containsPoint(size);
    }

    public void resetHover() {
        elapsedTime = 0;
        startTime = 0;
        // The label must be non-null here.
        label.setVisible(false);
        GameHud.activeLabel = null;
    }

    @Override
    public void setSpeed(double speed) {
        this.width = speed;
    }

    public void setFixedHeight(boolean fixedHeight) {
        this.fixedHeight = fixedHeight;
    }

    public void processInput() {
        // The component is stopped when nothing has focus, when the focus is a BaseCommand, or
        // when this component has focus.
        if (GameHud.focused == null || GameHud.focused instanceof BaseCommand
                || GameHud.focused.equals(this)) {
            stop();
        }
        boolean mouseButtonHeld = GameHud.instance.mouse.isButtonDown();
        for (Component2 child : getChildren()) {
            if (child.isRunning() && child.containsMouse()) {
                if ((GameHud.focused == null || GameHud.focused instanceof BaseCommand || GameHud.focused.equals(child))
                        && (!(this instanceof ScrollableContainer) || ((ScrollableContainer) this).getScrollBar() == null
                        || !((ScrollableContainer) this).getScrollBar().containsMouse() || child instanceof BaseWidget)) {
                    child.processInput();
                    // A child with a label that processed input clears the flag. Only the deepest
                    // labelled component under the mouse then advances its hover timer, not its
                    // ancestors.
                    if (child.getLabel() != null && mouseButtonHeld) {
                        mouseButtonHeld = false;
                    }
                }
            }
        }
        if (mouseButtonHeld && label != null) {
            tickHoverTimer();
        }
    }

    public void refreshLayout() {
        // pause() is applied to this component and then recursively to running children only.
        pause();
        for (Component2 child : getChildren()) {
            if (child.isRunning()) {
                child.refreshLayout();
            }
        }
    }

    @Override
    public double getWidth() {
        // Unless the width is fixed, the stored width acts as a minimum against getSpeed().
        // getHeight treats the stored height the same way against getThrottle().
        return fixedWidth ? width : Math.max(width, getSpeed());
    }

    @Override
    public void setHeight(double height) {
        this.height = height;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public List<CharListener> getHandlers() {
        return handlers;
    }

    public void draw() {
        if (!isDrawable()) {
            return;
        }
        // The whole bounds are filled with getColor(), and nothing is drawn when drawable is
        // false.
        RenderUtil.drawSolidRect(getGear(), getRpm(), getWidth(), getHeight(), getColor());
    }

    public void setContainer(ReflectiveNode container) {
        this.container = container;
        // The node gets this component as its state. If its isEnabled() value is a Widget2, that
        // widget's text becomes the label through withLabel.
        container.setState(this);
        if (container.isEnabled() != null && container.isEnabled() instanceof Widget2) {
            withLabel(((Widget2) container.isEnabled()).getText());
        }
    }

    public void setParent(ScrollableContainer parent) {
        this.parent = parent;
    }

    public Component2 withColor(Color color) {
        this.color = color;
        return this;
    }

    public void setDrawable(boolean drawable) {
        this.drawable = drawable;
    }

    @Override
    public double getGear() {
        return x;
    }

    public void removeHandler(CharListener handler) {
        handlers.remove(handler);
    }

    public void addConstraint(ClickHandler4 constraint) {
        constraints.add(constraint);
    }

    public Component2 setLabel(Callback4 label) {
        this.label = label;
        return this;
    }

    public void addChildren(Component2... newChildren) {
        Collections.addAll(getChildren(), newChildren);
    }

    public ScrollableContainer getParent() {
        return parent;
    }

    public List<ClickHandler4> getConstraints() {
        return constraints;
    }

    @Override
    public double getRpm() {
        return y;
    }

    @Override
    public double getHeight() {
        return fixedHeight ? height : Math.max(height, getThrottle());
    }

    public FontRenderer2 createRenderer() {
        return AppContext.instance.getFonts().getRenderer();
    }

    public Color getColor() {
        // The default is cached on first use, so later changes to Palette2.defaultColor do not
        // affect this component.
        if (color == null) {
            color = Palette2.defaultColor;
        }
        return color;
    }

    public ReflectiveNode getContainer() {
        return container;
    }

    public FontRenderer2 createScaledRenderer(double d) {
        return AppContext.instance.getFonts().getScaledRenderer(d);
    }

    @Override
    public boolean isRunning() {
        // A dirty container makes the component not running, whatever its visible flag.
        if (getContainer() != null && getContainer().isDirty()) {
            return false;
        }
        // Walk up the chain of parent nodes while each one accepts the node below it
        if (container != null && container.getParentNode() != null && container.getParentNode() instanceof ParentNode) {
            ParentNode parent = (ParentNode) container.getParentNode();
            ReflectiveNode child = getContainer();
            boolean result = true;
            while (parent != null) {
                // The node below each ancestor must be accepted by it. Given container C under
                // ParentNode P1 under ParentNode P2, P1.accepts(C) is checked and then
                // P2.accepts(P1). The walk stops at the first rejection or at the first parent
                // that is not a ParentNode.
                result = parent.accepts(child);
                if (!result) {
                    break;
                }
                if (parent.getParentNode() != null && parent.getParentNode() instanceof ParentNode) {
                    child = parent;
                    parent = (ParentNode) parent.getParentNode();
                } else {
                    break;
                }
            }
            // A component without a ParentNode above its container depends only on the visible
            // flag.
            return visible && result;
        }
        return visible;
    }

    public boolean isDrawable() {
        return drawable;
    }

    public boolean isInteractive() {
        return interactive;
    }
}
