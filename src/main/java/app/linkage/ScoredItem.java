/*
 * Builds a collapsible GUI window: a header row with a title, an optional settings button and an
 * open/close toggle, and a clipped body that holds the window's child elements. The rest of the
 * class works on that tree. Position helpers keep the window within limits derived from its own
 * size and PlayerState values. recolorChildren walks nested selected elements and assigns border
 * colours. loadConfig and toJson restore and save the window state as a JsonObject. Its display
 * strings come from decodeText helpers that link method-handle call sites on first use and share
 * the static resolvedCache2/decodedStrings tables, which the static initializer fills before any
 * call.
 */
package app.linkage;

import com.google.gson.JsonObject;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * The window is a Holder whose two direct children are rootPanel (the header) and clipPanel (the
 * body wrapper). Every header and body widget is created once in the constructor and kept in final
 * fields.
 */
public class ScoredItem extends Holder implements Toggleable3, Collapsible, Named {
    protected static final int DEFAULT_FLAGS = 0;

    /**
     * Copied from the constructor's includeSettingsButton flag. isHighlightActive is true only
     * when this is set, and toJson writes the highlight property only in that case.
     */
    private final boolean showToggle;
    /**
     * Header panel that holds, in insertion order, titleText, titleLabel and contentPanel.
     * drawOutline traces its rectangle, and setVisible flips its enabled flag.
     */
    private final Holder rootPanel;
    private final TextLabel2 titleLabel;
    /**
     * Holds the header buttons: the optional settings button first, then the toggle button. Each
     * change to its children is followed by reset(), as in setToggleVisible.
     */
    private final Holder contentPanel;
    /**
     * Body panel that receives the window's elements. Its enabled flag is the inverse of content
     * visibility: isContentVisible returns !innerPanel.isEnabled().
     */
    private final Holder innerPanel;
    /**
     * Wrapper around innerPanel that setVisible singles out so it can be drawn inside a scissor
     * region. setOpen keeps its enabled flag equal to innerPanel's.
     */
    private final Holder clipPanel;
    private final TextLabel3 titleText;
    /**
     * Receives the first four integers of the GL scissor box (x, y, width, height) each time
     * setVisible draws clipPanel.
     */
    private final Rect3 savedScissor = new Rect3(0.0, 0.0, 0.0, 0.0);
    /**
     * Returned as is by getChildList, so callers work on this same list; nothing in this class
     * adds to it.
     */
    private final List<Event> childList;

    private final int dragIndex = -1;
    private final Panel2 titleButton;
    private final Panel2 toggleButton;
    /**
     * When false, setOpen treats every request as open == false, which leaves innerPanel enabled
     * and the content hidden.
     */
    private boolean toggleVisible = true;
    /**
     * Written only through setFlagged and read through isEnabled4. reset moves the window by its
     * drag offset only while this is true.
     */
    private boolean expanded = false;
    private boolean highlighted = false;
    /**
     * When false, setVisible draws clipPanel without first calling RenderUtil.enableScissor.
     */
    private boolean clipEnabled = true;
    private boolean locked;
    private EntityWindow settingsPanel;
    private TextLabel4 settingsButton;
    private boolean draggable;

    /**
     * Construction order matters: toggleButton and innerPanel must exist before setOpen(true)
     * runs, and titleLabel must hold its text before titleButton is built from describe().
     */
    public ScoredItem(String text, boolean includeSettingsButton) {
        super(false);
        childList = new ArrayList<>();
        showToggle = includeSettingsButton;
        // One translucent dark colour, alpha 240 of 255, is used as the border for both rootPanel
        // and innerPanel.
        Color panelColor = new Color(30, 30, 30, 240);
        setLayout(new GridLayout2(0.0, 0.0, 2, 1, new Bounds2(0, 0, 0, 0)));

        rootPanel = new Holder(true);
        rootPanel.setBorderColor(panelColor);
        rootPanel.setLayout(new GridLayout2(0.0, 0.0, 1, 3, new Bounds2(0, 0, 0, 0)));

        titleLabel = new TextLabel2(text, SlotIndex.ONE, 1.0);
        titleLabel.setParent(rootPanel);
        // titleText is built from the label's own text rather than the raw argument, so both show
        // whatever TextLabel2 stores.
        String labelText = titleLabel.getText2();
        titleText = new TextLabel3(labelText, 0.4f, true);
        rootPanel.addChild(titleText);
        // Moves the small title text 3 units right and 3 down inside the header.
        titleText.setOffsetY(3.0f);
        titleText.setOffsetX(3.0f);
        rootPanel.addChild(titleLabel);
        contentPanel = new Holder(false);
        contentPanel.setLayout(new GridLayout2(1.0, 0.0, 1, 2, new Bounds2(5, 0, 0, 2)));
        rootPanel.addChild(contentPanel);
        // settingsButton is created only on this path and stays null otherwise; setHighlighted
        // dereferences it.
        if (includeSettingsButton) {
            settingsButton = new TextLabel4(decodeText0(757, 319515353331676L), 10.0f, 10.0f, 0.9f, false);
            settingsButton.setClickListener(new SettingsClickListener(this));
            settingsButton.setOpacity(10.0);
            settingsButton.setScale(10.0);
            contentPanel.addChild(settingsButton);
            contentPanel.reset();
        }

        // The toggle button is always created. setToggleVisible may later remove it from
        // contentPanel or put it back.
        toggleButton = new Panel2(decodeText1(758, 319515353331676L), false);
        toggleButton.setClickListener(new ToggleListener4(this));
        toggleButton.setOpacity(10.0);
        toggleButton.setScale(10.0);
        contentPanel.addChild(toggleButton);
        contentPanel.reset();
        // The header gets only the second listener slot (a ModuleToggleListener bound to this
        // window); the first is set to null.
        rootPanel.setListeners(null, new ModuleToggleListener(this));
        clipPanel = new Holder(false);
        clipPanel.setLayout(new GridLayout2(0.0, 0.0, 1, 1, new Bounds2(0, 0, 0, 0)));
        innerPanel = new Holder(true);
        innerPanel.setBorderColor(panelColor);
        // Keeps innerPanel's existing first listener and clears the second slot.
        innerPanel.setListeners(innerPanel.getFirstListener(), null);
        clipPanel.addChild(innerPanel);
        // Adds the header first and the body second; these two are the only direct children the
        // window gets here.
        addChild(rootPanel);
        addChild(clipPanel);
        // Starts the window open. This uses toggleButton's label and innerPanel, both created
        // above.
        setOpen(true);
        titleButton = new Panel2(describe(), true);
        titleButton.setClickListener(new TitleClickListener(this));
    }

    /**
     * Lets the window slide left until three quarters of its width is off the edge. For example, a
     * width of 200 gives a minimum x of -150.
     */
    public double getMinX() {
        return -(getWidth() * 0.75);
    }

    /**
     * Has no body, so mouse releases reach nothing in this class.
     */
    public void onMouseReleased(int button, int x, int mouseY) {
    }

    /**
     * Adds each element to innerPanel in array order and returns the same array, so the call can
     * be chained. An empty array adds nothing.
     */
    public Event[] addAllChildren(Event[] items) {
        for (Event item : items) {
            innerPanel.addChild(item);
        }
        return items;
    }

    @Override
    public void setEnabled(boolean set) {
        super.setEnabled(set);

        for (Event child : getInnerPanel().getChildren()) {
            for (Toggleable2 module : child.getLayers()) {
                module.setActive(set);
            }
        }
    }

    @Override
    public void setScale(double scale) {
        super.setScale(scale);
        if (clipPanel.getWidth() != 0.0) {
            scale = clipPanel.getWidth();
        }
        titleLabel.setScale(scale - contentPanel.getWidth());
    }

    @Override
    public boolean isEnabled4 () {
        return expanded;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    private static final Object[] resolvedCache2 = new Object[5];

    private static final String[] decodedStrings = new String[5];

    static {
        initStaticCaches();

    }

    // Decodes the cached entry whose index is held in the top bits of the cipher and stores the result.
    private static int decodeString ( long cipher ) {
        // The index sits in the bits above bit 45. The cache arrays have five slots, so only
        // indices 0 to 4 are usable.
        int id = (int)(cipher >>> 46);
        // An already decoded slot is returned at once; initStaticCaches fills slot 1 this way.
        if ( decodedStrings[id] != null )
            return id;
        // Only slots that still hold a String are transformed. Slots already replaced by a Class,
        // Field or Method fall through and return the index unchanged.
        if ( resolvedCache2[id] instanceof String ) {
            int i = 0;
            int j = 0;
            int m = 0;
            char[] x = null;
            // Bits 42 to 47 form a 6-bit selector (0 to 63) that picks a key offset from this
            // table. Selector 63 is the only value that reaches default.
            switch ( (int)((cipher >>> 42) & 0x3F) ) {
                case 0:
                    i = 48;
                    break;
                case 1:
                    i = 20;
                    break;
                case 2:
                    i = 32;
                    break;
                case 3:
                    i = 36;
                    break;
                case 4:
                    i = 56;
                    break;
                case 5:
                    i = 39;
                    break;
                case 6:
                    i = 45;
                    break;
                case 7:
                    i = 18;
                    break;
                case 8:
                    i = 51;
                    break;
                case 9:
                    i = 11;
                    break;
                case 10:
                    i = 61;
                    break;
                case 11:
                    i = 28;
                    break;
                case 12:
                    i = 19;
                    break;
                case 13:
                    i = 29;
                    break;
                case 14:
                    i = 35;
                    break;
                case 15:
                    i = 12;
                    break;
                case 16:
                    i = 44;
                    break;
                case 17:
                    i = 57;
                    break;
                case 18:
                    i = 53;
                    break;
                case 19:
                    i = 13;
                    break;
                case 20:
                    i = 7;
                    break;
                case 21:
                    i = 10;
                    break;
                case 22:
                    i = 27;
                    break;
                case 23:
                    i = 9;
                    break;
                case 24:
                    i = 40;
                    break;
                case 25:
                    i = 42;
                    break;
                case 26:
                    i = 4;
                    break;
                case 27:
                    i = 15;
                    break;
                case 28:
                    i = 0;
                    break;
                case 29:
                    i = 6;
                    break;
                case 30:
                    i = 47;
                    break;
                case 31:
                    i = 55;
                    break;
                case 32:
                    i = 62;
                    break;
                case 33:
                    i = 2;
                    break;
                case 34:
                    i = 31;
                    break;
                case 35:
                    i = 46;
                    break;
                case 36:
                    i = 50;
                    break;
                case 37:
                    i = 26;
                    break;
                case 38:
                    i = 38;
                    break;
                case 39:
                    i = 17;
                    break;
                case 40:
                    i = 23;
                    break;
                case 41:
                    i = 3;
                    break;
                case 42:
                    i = 24;
                    break;
                case 43:
                    i = 37;
                    break;
                case 44:
                    i = 22;
                    break;
                case 45:
                    i = 63;
                    break;
                case 46:
                    i = 8;
                    break;
                case 47:
                    i = 41;
                    break;
                case 48:
                    i = 5;
                    break;
                case 49:
                    i = 58;
                    break;
                case 50:
                    i = 30;
                    break;
                case 51:
                    i = 43;
                    break;
                case 52:
                    i = 52;
                    break;
                case 53:
                    i = 21;
                    break;
                case 54:
                    i = 34;
                    break;
                case 55:
                    i = 60;
                    break;
                case 56:
                    i = 33;
                    break;
                case 57:
                    i = 59;
                    break;
                case 58:
                    i = 14;
                    break;
                case 59:
                    i = 1;
                    break;
                case 60:
                    i = 49;
                    break;
                case 61:
                    i = 16;
                    break;
                case 62:
                    i = 54;
                    break;
                default:
                    i = 25;
                    break;
            }
            int key = i;
            x = new char[6];
            // Builds a six-character key from six 7-bit groups in bits 35..41 down to 0..6. Each
            // group is reduced by the offset modulo 128; for example, a group of 5 with an offset
            // of 9 gives -4, wrapped to 124.
            for ( i = 0; i < 6; i++ ) {
                j = (int)(( cipher >>> (7 * (5 - i)) ) & 0x7f);
                m = j - key;
                if ( m < 0 )
                    m += 128;
                x[i] = (char)m;
            }
            char[] chars = ((String)resolvedCache2[id]).toCharArray();
            // XORs the stored text with the key characters in a repeating cycle of six: character
            // 7 uses key character 1, and so on.
            for ( i = 0; i < chars.length; i++ ) {
                j = x[i % x.length];
                // A zero key character ends the transform early, so the remaining characters keep
                // their stored values.
                if ( j == 0 )
                    break;
                chars[i] ^= j;
            }
            // Caches the result so later calls with the same index return at the early check
            // without transforming again.
            decodedStrings[id] = new String(chars);
        }
        return id;
    }

    @Override
    public void reset() {
        super.reset();
        if (isEnabled4()) {
            double left = getX() + getDragOffsetX();
            double top = getY() + getDragOffsetY();
            // Overlap blocking applies only while SoundGate reports the given value as playable;
            // otherwise the move is always applied.
            if (SoundGate.isPlayable(0xa0)) {
                // Do not move onto another visible window
                for (ScoredItem other : AppController2.instance.getGui().getWindows()) {
                    if (other.isEnabled() && !other.equals(this)) {
                        // Bounding boxes are compared with inclusive edges. A window whose right
                        // edge exactly touches another's left edge counts as overlapping, and the
                        // method returns without moving.
                        if (left + getWidth() >= other.getX() && left <= other.getX() + other.getWidth()) {
                            if (top + getHeight() >= other.getY() && top <= other.getY() + other.getHeight())
                                return;
                        }
                    }
                }
            }
            setX(left);
            setY(top);
        }
    }

    public Event addChild2(Event child) {
        innerPanel.addChild(child);
        return child;
    }

    @Override
    public void setFlagged(boolean open) {
        expanded = open;
    }

    @Override
    public void setVisible(boolean visible) {
        if (isEnabled()) {
            for (Event child : getChildren()) {
                if (!child.equals(clipPanel)) {
                    child.setVisible(visible);
                } else {
                    if (clipEnabled) {
                        // The scissor starts at the window's y and spans the header height plus
                        // the body height. A width of 999999 with x at 0 limits the cut to the
                        // vertical extent.
                        RenderUtil.enableScissor(0.0, getY(), 999999.0, clipPanel.getHeight() + rootPanel.getHeight());
                    }
                    // The buffer has room for 16 ints, but only the first four values of the
                    // scissor box are read.
                    IntBuffer buffer = BufferUtils.createIntBuffer(16);
                    GL11.glGetInteger(GL11.GL_SCISSOR_BOX, buffer);
                    savedScissor.setX(buffer.get());
                    savedScissor.setY(buffer.get());
                    savedScissor.setWidth(buffer.get());
                    savedScissor.setHeight(buffer.get());
                    clipPanel.setVisible(visible);
                    // Scissor testing is switched off right after the body is drawn, so later
                    // drawing is not clipped by this region.
                    GL11.glDisable(GL11.GL_SCISSOR_TEST);

                }
            }
        }

        // Second pass on the header: disableScissor is called only when rootPanel is enabled, and
        // then rootPanel's enabled flag is set to the opposite of visible.
        if (isEnabled()) {
            if (rootPanel.isEnabled()) {
                RenderUtil.disableScissor();
            }
            rootPanel.setEnabled(!visible);
        }
    }

    @Override
    public boolean hitTest(int button, int x, int y) {
        titleButton.hitTest(button, x, y);
        return super.hitTest(button, x, y);
    }

    /**
     * Collects the root's children by its concrete type (CollapsiblePanel, ScoredItem, ListView or
     * NodeGraph). Any other type has no children and only falls through to the checks below.
     */
    public Color recolorChildren(Color rgba, final Event root, final boolean rainbow, float hue) {
        final List<Event> children = new ArrayList<>();
        if (root instanceof CollapsiblePanel) {
            children.addAll(((CollapsiblePanel)root).getChildren4().getChildren());
        } else if (root instanceof ScoredItem) {
            children.addAll(((ScoredItem)root).getInnerPanel().getChildren());
        } else if (root instanceof ListView) {
            children.addAll(((ListView) root).getContent().getChildren());
        } else if (root instanceof NodeGraph) {
            children.addAll(((NodeGraph) root).getAllNodes());
        }

        // A CollapsiblePanel always gets its own border. In rainbow mode it keeps the source
        // saturation and brightness with the passed hue; otherwise it takes the colour as is.
        if (root instanceof CollapsiblePanel) {
            if (rainbow) {
                float[] hsb = new float[3];
                hsb = Color.RGBtoHSB(rgba.getRed(), rgba.getGreen(), rgba.getBlue(), hsb);
                root.setBorderColor(ColorUtils.cachedHsbColor(hue, hsb[1], hsb[2]));
            } else {
                root.setBorderColor(rgba);
            }
            // A collapsed panel in rainbow mode stops here, so its hidden children keep their
            // current colours.
            if (rainbow && ((CollapsiblePanel) root).isCollapsed())
                return rgba;
        }

        // Leaf elements return the incoming colour unchanged.
        if (children.isEmpty()) return rgba;

        // only recolor children when selected.
        if (root.isSelected() || root instanceof ListView) {

            float[] hsb = new float[3];
            hsb = Color.RGBtoHSB(rgba.getRed(), rgba.getGreen(), rgba.getBlue(), hsb);
            // Only selected children get a new border, but every child is recursed into. The
            // colour returned by one child's recursion becomes the base colour for the next
            // sibling.
            for (Event child : children) {
                Color ret = rgba;
                if (child.isSelected()) {
                    if (rainbow) {
                        // The hue steps back by 0.025 for each selected child and wraps into (0,
                        // 1]; for example, 0.01 becomes -0.015 and then 0.985. The hue is a local
                        // parameter, so steps taken inside a recursion do not carry back to the
                        // caller.
                        hue -= 0.025f;
                        if (hue <= 0) {
                            hue = 1 + hue;
                        }
                        hsb[0] = hue;
                        ret = Color.getHSBColor(hue, hsb[1], hsb[2]);
                    }
                    child.setBorderColor(ret);
                }

                rgba = recolorChildren(ret, child, rainbow, hue);
            }
        }
        return rgba;
    }

    /**
     * Seeds the walk with the hue of the given colour and returns it unchanged when the window has
     * no direct children.
     */
    public Color recolor(Color rgba, boolean rainbow) {
        if (getChildren().size() <= 0)
            return rgba;

        float[] hsb = new float[3];
        float hue = Color.RGBtoHSB(rgba.getRed(), rgba.getGreen(), rgba.getBlue(), hsb)[0];
        return recolorChildren(rgba, this, rainbow, hue);
    }

    /**
     * Reads each property only when it is present and not JSON null, so a partial object changes
     * only the state it contains. A value of the wrong type would fail in getAsDouble or
     * getAsBoolean.
     */
    public void loadConfig(JsonObject obj) {
        if (obj.get(decodeText2(761, 319515353331676L)) != null && !obj.get(decodeText3(762, 319515353331676L)).isJsonNull()) {
            // Restores the x coordinate from the property's double value.
            setX((obj.get(decodeText4(763, 319515353331676L)).getAsDouble()));
        }
        if (obj.get(decodeText5(764, 319515353331676L)) != null && !obj.get(decodeText6(765, 319515353331676L)).isJsonNull()) {
            setY((obj.get(decodeText7(766, 319515353331676L)).getAsDouble()));
        }
        if (obj.get(decodeText8(767, 319515353331676L)) != null && !obj.get(decodeText9(768, 319515353331676L)).isJsonNull()) {
            // Restores the open state through setOpen, which still forces the window closed while
            // the toggle is hidden.
            setOpen(obj.get(decodeText10(769, 319515353331676L)).getAsBoolean());
        }

        if (obj.get(decodeText11(770, 319515353331676L)) != null && !obj.get(decodeText12(771, 319515353331676L)).isJsonNull()) {
            // This flag is applied only when a settings panel already exists (see createSettings);
            // otherwise it is ignored.
            if (getSettingsPanel() != null)
                getSettingsPanel().setShown((obj.get(decodeText13(772, 319515353331676L)).getAsBoolean()));
        }
        if (obj.get(decodeText14(773, 319515353331676L)) != null && !obj.get(decodeText15(774, 319515353331676L)).isJsonNull())
            setHighlighted(obj.get(decodeText16(775, 319515353331676L)).getAsBoolean());
        // This value is stored inverted: toJson writes !isShown and this line applies !value, so a
        // save followed by a load keeps the panel's shown state.
        if (obj.get(decodeText17(776, 319515353331676L)) != null && !obj.get(decodeText18(777, 319515353331676L)).isJsonNull()) {
            if (settingsPanel != null)
                settingsPanel.getPanel().setShown(!obj.get(decodeText19(778, 319515353331676L)).getAsBoolean());
        }
    }

    /**
     * Runs from the static block. Slot 1 is filled as already resolved (its decoded text and a
     * Class object), so resolveClass23 returns that Class without calling Class.forName. The other
     * slots start as Strings awaiting decodeString.
     */
    private static void initStaticCaches() {
        resolvedCache2[0] = "";
        resolvedCache2[1] = int.class;
        decodedStrings[1] = "java/lang/Integer";
        resolvedCache2[2] = "";
        resolvedCache2[3] = "";
        resolvedCache2[4] = "";
    }

    /**
     * Clamps x into [getMinX, getMaxX]. For example, with a width of 200 and a getLevel of 1000
     * the range is [-150, 950], so an x of 980 returns 950.
     */
    public double getClampedX() {
        double maxX = getMaxX();
        double minX = getMinX();

        if (getX() < minX) return minX;
        if (getX() > maxX) return maxX;

        return getX();
    }

    /**
     * Adding and removing are guarded by hasChild, so repeated calls with the same value change
     * nothing. The flag is stored either way and read by setOpen.
     */
    public void setToggleVisible(boolean visible) {
        if (!visible) {
            if (contentPanel.hasChild(toggleButton)) {
                contentPanel.removeChild(toggleButton);
                contentPanel.reset();
            }
        } else {
            if (!contentPanel.hasChild(toggleButton)) {
                contentPanel.addChild(toggleButton);
                contentPanel.reset();
            }
        }
        toggleVisible = visible;
    }

    /**
     * Compares x with half of the width reported by the object from PlayerState.createCursor(); x
     * exactly at the midpoint counts as right.
     */
    protected boolean isRightHalf() {
        return getX() >= PlayerState.createCursor().getWidth() / 2.0;
    }

    /**
     * Also recolours the settings button: white when true, gray when false. settingsButton is set
     * only when the window was built with the settings flag.
     */
    public void setHighlighted(boolean mouseIn) {
        highlighted = mouseIn;
        settingsButton.setColor4((mouseIn ? Color.WHITE : Color.GRAY));
    }

    /**
     * Acts only when x is beyond getMaxX. A window left of getMinX is not moved by this method.
     */
    public void clampToBounds() {
        if (isPastRightEdge()) {
            setX(getClampedX());
        }
    }

    public Holder getRootPanel() {
        return rootPanel;
    }

    /**
     * Allows the title to rise three quarters of its own height above zero; for example, a title
     * height of 20 gives -15.
     */
    public double getMinY() {
        return -(getTitleLabel().getHeight() * 0.75);
    }

    /**
     * True only when the highlight is set and the window was built with the settings button.
     */
    public boolean isHighlightActive() {
        return highlighted && showToggle;
    }

    /**
     * Draws a thin anti-aliased rectangle around the header in dark gray at 30% alpha. Afterwards
     * texturing is left on and blending off, whatever their earlier state.
     */
    private void drawOutline() {
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glColor4f(0.15f, 0.15f, 0.15f, 0.3f);

        GL11.glLineWidth(1.0f);
        GL11.glEnable(GL11.GL_LINE_SMOOTH);
        GL11.glBegin(GL11.GL_LINE_LOOP);
        GL11.glVertex2d(rootPanel.getX(), rootPanel.getY());
        GL11.glVertex2d(rootPanel.getX() + rootPanel.getWidth(), rootPanel.getY());
        GL11.glVertex2d(rootPanel.getX() + rootPanel.getWidth(), rootPanel.getY() + rootPanel.getHeight());
        GL11.glVertex2d(rootPanel.getX(), rootPanel.getY() + rootPanel.getHeight());
        GL11.glEnd();
        GL11.glDisable(GL11.GL_LINE_SMOOTH);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glDisable(GL11.GL_BLEND);
    }

    /**
     * Checks the right edge only; getMaxX already allows a quarter of the width to hang past the
     * limit.
     */
    public boolean isPastRightEdge() {
        double maxX = getMaxX();
        return getX() > maxX;
    }

    public TextLabel2 getTitleLabel() {
        return titleLabel;
    }

    public void setClipEnabled(boolean enabled) {
        clipEnabled = enabled;
    }

    public Holder getInnerPanel() {
        return innerPanel;
    }

    /**
     * Unlike clampToBounds, this handles both ends, since getClampedY clamps to the minimum and
     * the maximum.
     */
    public void clampToVerticalBounds() {
        if (isOutOfVerticalBounds()) {
            setY(getClampedY());
        }
    }

    /**
     * Replaces any earlier settings panel with a new one bound to this window and always returns
     * true. loadConfig and toJson consult the panel only after this has run.
     */
    public boolean createSettings() {
        settingsPanel = new EntityWindow(this);
        return true;
    }

    public EntityWindow getSettingsPanel() {
        return settingsPanel;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * The right limit is PlayerState.getLevel() minus a quarter of the width; for example, 1000 -
     * 200 * 0.25 = 950.
     */
    public double getMaxX() {
        return PlayerState.getLevel() - (getWidth() * 0.25);
    }

    /**
     * Both checks are always evaluated before the results are combined.
     */
    public boolean isOutOfBounds() {
        boolean pastRight = isPastRightEdge();
        boolean outVertical = isOutOfVerticalBounds();
        return pastRight || outVertical;
    }

    /**
     * Writes the title text, position, content visibility, enabled flag, the highlight (only for
     * windows built with the settings flag) and the inverted settings-panel flag (only when a
     * panel exists). The keys come from the decodeText helpers.
     */
    public JsonObject toJson() {
        JsonObject obj = new JsonObject();
        obj.addProperty(decodeText20(779, 319515353331676L), getTitleLabel().getText2());
        obj.addProperty(decodeText21(780, 319515353331676L), getX());
        obj.addProperty(decodeText22(781, 319515353331676L), getY());
        obj.addProperty(decodeText23(782, 319515353331676L), isContentVisible());
        obj.addProperty(decodeText24(783, 319515353331676L), isEnabled());
        if (showToggle)
            obj.addProperty(decodeText25(784, 319515353331676L), isHighlightActive());
        if (settingsPanel != null) {
            obj.addProperty(decodeText26(785, 319515353331676L), !settingsPanel.getPanel().isShown());
        }
        return obj;
    }

    /**
     * The bottom limit is PlayerState.getState() minus half the title height; for example, 600 -
     * 20 * 0.5 = 590.
     */
    public double getMaxY() {
        return PlayerState.getState() - (getTitleLabel().getHeight() * 0.5);
    }

    @Override
    public boolean isContentVisible() {
        return !innerPanel.isEnabled();
    }

    public void onClose() {
    }

    public List<Event> getChildList() {
        return childList;
    }

    public Panel2 getTitleButton() {
        return titleButton;
    }

    /**
     * Same clamping as getClampedX but on y, using getMinY and getMaxY.
     */
    public double getClampedY() {
        double minY = getMinY();
        double maxY = getMaxY();

        if (getY() < minY) return minY;
        if (getY() > maxY) return maxY;

        return getY();
    }

    @Override
    public void setOpen(boolean open) {
        // With the toggle hidden, any request becomes a close, so content can't be shown without
        // the button.
        if (!toggleVisible) open = false;
        innerPanel.setEnabled(!open);
        clipPanel.setEnabled(innerPanel.isEnabled());
        for (Event child : getInnerPanel().getChildren()) {
            for (Toggleable2 module : child.getLayers()) {
                module.setActive(!open);
            }
        }
        // Reads isContentVisible after the update above, so the label always matches the new
        // state.
        toggleButton.getLabel2().setText(isContentVisible() ? decodeText27(759, 319515353331676L) : decodeText28(760, 319515353331676L));
    }

    /**
     * Strictly outside the range counts; a y exactly equal to either limit is in bounds.
     */
    public boolean isOutOfVerticalBounds() {
        double minY = getMinY();
        double maxY = getMaxY();
        return getY() < minY || getY() > maxY;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setLocked(boolean set) {
        this.locked = set;
    }

    @Override
    public String describe() {
        return getTitleLabel().getText2();
    }

    /**
     * The value is forwarded as the header opacity, the title font size and the label opacity. The
     * button strip is rebuilt with a left inset of (opacity - 10) / 2, computed in ints: 15 gives
     * (int) 5.0 / 2 = 2.
     */
    @Override
    public void setOpacity(double opacity) {
        super.setOpacity(opacity);
        rootPanel.setOpacity(opacity);
        titleText.setFontSize(opacity);
        titleLabel.setOpacity(opacity);
        contentPanel.setLayout(
                new GridLayout2(0.0, 0.0, 1, 2, new Bounds2((int) (opacity - 10.0) / 2, 0, 0, 2)));
    }

    // Builds the real handle for an indirect call; the first character of the name selects the access kind.
    private static MethodHandle resolveHandle21(final MethodHandles.Lookup lookup, final MutableCallSite site, final String name, final MethodType type, final long cipher) {
        // Field access kinds: the getter, setter, static getter and static setter each have their
        // own character. Method kinds: one character for virtual and one for static; any other
        // character gives a special (non-virtual) lookup on the declaring class.
        final int access = name.charAt(0);
        Field field = null;
        Method method = null;

        try {
            MethodHandle handle = null;
            if (access == 'n' || access == '£' || access == 'Ö' || access == 'D') {
                field = resolveField20(cipher);
                final Class<?> fieldDeclaringClass = field.getDeclaringClass();
                final String fieldName = field.getName();
                final Class<?> fieldType = field.getType();
                if (access == 'n') {
                    handle = lookup.findGetter(fieldDeclaringClass, fieldName, fieldType);
                } else if (access == '£') {
                    handle = lookup.findSetter(fieldDeclaringClass, fieldName, fieldType);
                } else if (access == 'Ö') {
                    handle = lookup.findStaticGetter(fieldDeclaringClass, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(fieldDeclaringClass, fieldName, fieldType);
                }
            } else {
                // Methods are resolved through the reflective cache, and the handle type is
                // rebuilt from the method's return and parameter types.
                method = resolveMethod(cipher);
                final Class<?> methodDeclaringClass = method.getDeclaringClass();
                final String methodName = method.getName();
                final MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (access == 'O') {
                    handle = lookup.findVirtual(methodDeclaringClass, methodName, methodType);
                } else if (access == 'Þ') {
                    handle = lookup.findStatic(methodDeclaringClass, methodName, methodType);
                } else {
                    handle = lookup.findSpecial(methodDeclaringClass, methodName, methodType, methodDeclaringClass);
                }
            }
            // Appends an ignored long at the call site's last parameter position, so the resolved
            // handle accepts the trailing cipher argument that every call passes.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (final Exception ex) {
            // Any lookup failure becomes a RuntimeException naming the exception class, the
            // resolved member if one was found, and the original message.
            throw new RuntimeException(ex.getClass().getName() + " : " + ((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")) + " : " + ex.toString());
        }
    }

    /**
     * Returns a MutableCallSite whose first target gathers all arguments into an Object[] and
     * passes them, together with the lookup, the site, the name and the type, to the handle from
     * invokeBootstrapHandle.
     */
    private static CallSite bootstrapCallSite4(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        final MutableCallSite site = new MutableCallSite(type);
        try {
            // explicitCastArguments adapts the collector's Object-based signature to the exact
            // site type, so the site can be invoked with invokeExact.
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
        } catch (Exception ex) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), ex);
        }
        return site;
    }

    /**
     * Runs on the first call through a site: it resolves the real handle from the trailing Long
     * argument, installs it as the site's target so later calls skip this path, and then invokes
     * it once with the collected arguments.
     */
    private static Object bootstrapInvoke(final MethodHandles.Lookup lookup, final MutableCallSite site, final String name, final MethodType type, final Object[] args) {
        try {
            final MethodHandle realTarget = resolveHandle21(lookup, site, name, type, (Long)args[args.length - 1]);
            site.setTarget(MethodHandles.explicitCastArguments(realTarget, type));
            // The arguments are spread back out, including the trailing Long, which the resolved
            // handle accepts and ignores.
            return realTarget.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) { throw rethrowUnchecked(e); }
    }

    /**
     * The decoded entry has three parts separated by backspace characters: a base-36 number for
     * the owner class, the field name, and a base-36 number for the field type. A resolved Field
     * replaces the String in the cache.
     */
    private static Field resolveField20(final long cipher) {
        final int x = decodeString(cipher);
        if ((resolvedCache2[x] instanceof String)) {
            final String data = decodedStrings[x];
            final int idx1 = data.indexOf('\b', 0);
            final Class<?> ownClass = resolveClass23(Long.parseLong(data.substring(0, idx1), 36));
            final int idx2 = data.indexOf('\b', idx1 + 1);
            final String fieldName = data.substring(idx1 + 1, idx2);
            final Class<?> fieldType = resolveClass23(Long.parseLong(data.substring(idx2 + 1), 36));
            // Walks from the owner class up to Object. At each level it checks the class's own
            // declared fields, then each interface and its superinterfaces, and returns the first
            // match by name and exact type.
            Class<?> cls = ownClass;
            while (true) {
                final Field field = findField12(cls, fieldName, fieldType);
                if (field != null) {
                    resolvedCache2[x] = field;
                    return field;
                }
                final Class<?>[] anInterfaces = cls.getInterfaces();
                if (anInterfaces != null) {
                    for (int i = 0; i < anInterfaces.length; ++i) {
                        final Field field2 = findFieldInHierarchy(anInterfaces[i], fieldName, fieldType);
                        if (field2 != null) {
                            resolvedCache2[x] = field2;
                            return field2;
                        }
                    }
                }
                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }
                cls = cls.getSuperclass();
                // A null superclass (the owner is an interface or a primitive) moves the search to
                // the class resolved from a fixed cipher, so the loop can still reach Object.
                if (cls == null) {
                    cls = resolveClass23(249327259459380L);
                }
            }
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(ownClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(sb.toString());
        }
        // A slot that no longer holds a String was resolved by an earlier call and is returned as
        // a Field.
        return (Field) resolvedCache2[x];
    }

    /**
     * The decoded entry is owner, name, then backspace-terminated class tokens; the last token is
     * the return type and the others are parameter types. A found Method replaces the String in
     * the cache.
     */
    private static Method resolveMethod(final long cipher) {
        final int x = decodeString(cipher);
        if ((resolvedCache2[x] instanceof String)) {
            final String data = decodedStrings[x];
            final int idx1 = data.indexOf('\b', 0);
            final Class<?> ownClass = resolveClass23(Long.parseLong(data.substring(0, idx1), 36));
            int idx2 = idx1 + 1;
            final int idx3 = data.indexOf('\b', idx2);
            final String methodName = data.substring(idx2, idx3);
            // Count the class entries after the method name; the last one is the return type
            int count = -1;
            idx2 = idx3;
            do {
                ++count;
                ++idx2;
                idx2 = data.indexOf('\b', idx2);
            } while (idx2 > -1);
            // For a tail of "A\bB\bR\b" after the name, the loop finds three separators, so count
            // is 3; after the decrement two parameter slots (A, B) are allocated and R becomes the
            // return type.
            final Class<?>[] parmClasses = new Class[--count];
            Class<?> retClass = null;
            Class<?> parmClass = null;
            idx2 = idx3 + 1;
            // Parses count + 1 tokens. retClass keeps the last one parsed, and only the first
            // count tokens are stored as parameters.
            for (int j = 0; j < count + 1; ++j) {
                final int idx4 = data.indexOf('\b', idx2);
                retClass = (parmClass = resolveClass23(Long.parseLong(data.substring(idx2, idx4), 36)));
                if (j < count) {
                    parmClasses[j] = parmClass;
                }
                idx2 = idx4 + 1;
            }
            // First pass: the owner and its superclasses, using declared methods only. When a
            // superclass is null the pass ends instead of continuing.
            Class<?> cls = ownClass;
            while (true) {
                final Method method = findMethod12(cls, methodName, retClass, count, parmClasses);
                if (method != null) {
                    resolvedCache2[x] = method;
                    return method;
                }
                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }
                cls = cls.getSuperclass();
                if (cls == null) {
                    cls = resolveClass23(249327259459380L);
                    break;
                }
            }
            // Second pass: the interfaces of the owner and of each superclass, searched
            // recursively, for methods the first pass could not see.
            Class<?> cls2 = ownClass;
            while (true) {
                final Class<?>[] anInterfaces = cls2.getInterfaces();
                if (anInterfaces != null) {
                    for (int i = 0; i < anInterfaces.length; ++i) {
                        final Method method2 = findMethodInHierarchy(anInterfaces[i], methodName, retClass, count, parmClasses);
                        if (method2 != null) {
                            resolvedCache2[x] = method2;
                            return method2;
                        }
                    }
                }
                if (cls2.getName().equals("java.lang.Object")) {
                    break;
                }
                cls2 = cls2.getSuperclass();
                if (cls2 == null) {
                    cls2 = resolveClass23(249327259459380L);
                }
            }
            final StringBuffer sb = new StringBuffer();
            // The error message lists the owner, the return type, the name and the comma-separated
            // parameter types.
            sb.append("NoSuchMethodException in ").append(ownClass.getName()).append(' ').append(retClass.getName()).append(' ').append(methodName).append('(');
            for (int j = 0; j < count; ++j) {
                sb.append(parmClasses[j].getName());
                if (j + 1 < count) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) resolvedCache2[x];
    }

    /**
     * Loads the class named by the decoded text on first use and stores the Class in the cache.
     * Any loading failure is rethrown as a RuntimeException carrying only the message text.
     */
    private static Class<?> resolveClass23(final long cipher) {
        Class<?> cls = null;
        final int x = decodeString(cipher);
        try {
            if (resolvedCache2[x] instanceof String) {
                cls = Class.forName(decodedStrings[x]);
                resolvedCache2[x] = cls;
                return cls;
            }
        } catch (final Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        cls = (Class<?>) resolvedCache2[x];
        return cls;
    }

    /**
     * Matches only methods declared directly on the class, by name, identical return type,
     * parameter count and each parameter type by identity. Inherited methods are the callers'
     * concern.
     */
    private static Method findMethod12(final Class<?> ownClass, final String methodName, final Class<?> returnClass, final int parmCount, final Class<?>[] parmClasses) {
        for (final Method method : ownClass.getDeclaredMethods()) {
            if (method.getName().equals(methodName) && method.getReturnType() == returnClass) {
                final Class<?>[] parmClses = method.getParameterTypes();
                if (parmClses.length == parmCount) {
                    int i = 0;
                    while (i < parmCount) {
                        if (parmClses[i] == parmClasses[i]) {
                            ++i;
                        }
                        else {
                            break;
                        }
                    }
                    if (i == parmCount) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Searches only fields declared directly on the class and requires an identical field type,
     * not merely an assignable one.
     */
    private static Field findField12(final Class<?> ownClass, final String fieldName, final Class<?> fieldType) {
        for (final Field field : ownClass.getDeclaredFields()) {
            if (field.getName().equals(fieldName) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    /**
     * Depth-first search over the class and then its superinterfaces in declaration order; the
     * first match wins and null means none was found.
     */
    private static Method findMethodInHierarchy(final Class<?> currentClass, final String methodName, final Class<?> returnClass, final int parmCount, final Class<?>[] parmClasses) {
        final Method result = findMethod12(currentClass, methodName, returnClass, parmCount, parmClasses);
        if (result != null) {
            return result;
        }
        final Class<?>[] anInterfaces = currentClass.getInterfaces();
        if (anInterfaces != null) {
            for (int i = 0; i < anInterfaces.length; ++i) {
                final Method method = findMethodInHierarchy(anInterfaces[i], methodName, returnClass, parmCount, parmClasses);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first order as findMethodInHierarchy, applied to fields.
     */
    private static Field findFieldInHierarchy(final Class<?> currentClass, final String fieldName, final Class<?> fieldType) {
        final Field result = findField12(currentClass, fieldName, fieldType);
        if (result != null) {
            return result;
        }
        final Class<?>[] anInterfaces = currentClass.getInterfaces();
        if (anInterfaces != null) {
            for (int i = 0; i < anInterfaces.length; ++i) {
                final Field field = findFieldInHierarchy(anInterfaces[i], fieldName, fieldType);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Uses an unchecked generic cast so any Throwable, checked ones included, can be thrown from
     * methods that do not declare it.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T { throw (T) t; }

    /**
     * Holds one outcome per lazily linked slot: either a value (a CallSite or a MethodHandle) or
     * the LinkageError raised while creating it.
     */
    private static final class CallSiteLinker {
        /**
         * Thirty-one slots: 1 and 3 hold bootstrap handles, and the rest hold one call site for
         * each decodeText helper.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(31);
        final Object value; final LinkageError error;
        CallSiteLinker(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet installs only into an empty slot, and the method returns whatever the slot
         * then holds, so threads racing on the same slot all end up with the first stored outcome.
         */
        static CallSiteLinker store(int id, Object value, LinkageError error) { cells.compareAndSet(id, null, new CallSiteLinker(value, error)); return cells.get(id); }
        /**
         * A stored failure is thrown again on every access instead of retrying the link.
         */
        Object get() { if (error != null) throw error; return value; }
        /**
         * Rejects a bootstrap result that is not a CallSite or whose target type differs from the
         * requested type. Errors pass through unchanged; any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object createSite(MethodHandle bootstrap, Object lhs, Object rhs, Object type) {
            try {
                Object result = bootstrap.invokeWithArguments(lhs, rhs, type);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(type)) throw new WrongMethodTypeException();
                return result;
            } catch (Error t) { throw t; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        /**
         * Requires a bootstrap with at least two parameters, the first a Lookup. The result is
         * passed through an identity handle of the given class, which casts it to that type.
         */
        static Object createConstant(MethodHandle bootstrap, Object lhs, Object rhs, Object type) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) type).invoke(bootstrap.invokeWithArguments(lhs, rhs, type));
            } catch (Error t) { throw t; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        /**
         * Keeps a LinkageError cause as is. Otherwise it maps the reflective failure to the
         * matching error (IllegalAccessError, NoSuchMethodError or NoSuchFieldError), defaulting
         * to IncompatibleClassChangeError.
         */
        static LinkageError toLinkageError(ReflectiveOperationException t) {
            if (t.getCause() instanceof LinkageError) return (LinkageError) t.getCause();
            LinkageError le = new IncompatibleClassChangeError(t.getMessage());
            if (t instanceof IllegalAccessException) le = new IllegalAccessError(t.getMessage());
            if (t instanceof NoSuchMethodException) le = new NoSuchMethodError(t.getMessage());
            if (t instanceof NoSuchFieldException) le = new NoSuchFieldError(t.getMessage());
            le.initCause(t.getCause() == null ? t : t.getCause());
            return le;
        }
        static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }
    }
    /**
     * Links cell 0 on first use and then calls its target with the site number and cipher,
     * expecting a String. A failed link is cached, so each later call rethrows the same
     * LinkageError.
     */
    private static String decodeText0(final int site, final long cipher) {
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null) {
            try {
                // The call site comes from the handle in cell 1, invoked with this class's lookup
                // and the (int, long) -> String type from siteType.
                linker = CallSiteLinker.store(0, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError le) { linker = CallSiteLinker.store(0, null, le); }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(site, cipher);
        } catch (final Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    /**
     * Cell 1 caches a static method of this class with the bootstrapType signature, which is the
     * signature bootstrapCallSite4 has. A reflective failure is converted once and cached as a
     * LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                linker = CallSiteLinker.store(1, MethodHandles.lookup().findStatic(ScoredItem.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException t) { linker = CallSiteLinker.store(1, null, CallSiteLinker.toLinkageError(t)); }
            catch (LinkageError le) { linker = CallSiteLinker.store(1, null, le); }
        }
        return (MethodHandle) linker.get();
    }

    /**
     * Standard bootstrap shape: lookup, name and type in, CallSite out.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Every decodeText site takes the int site number and the long cipher and returns a String.
     */
    private static MethodType siteType() {
        return MethodType.methodType(String.class, new Class<?>[] {int.class, long.class});
    }

    /**
     * Same pattern as decodeText0 on cell 2; cells 1 and 3 are skipped because they hold the two
     * bootstrap handles.
     */
    private static String decodeText1(final int site, final long cipher) {
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null) {
            try {
                linker = CallSiteLinker.store(2, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError le) { linker = CallSiteLinker.store(2, null, le); }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(site, cipher);
        } catch (final Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    /**
     * Cell 3 caches a static method of this class with the invokeType signature, the signature
     * bootstrapInvoke has; bootstrapCallSite4 binds it as each new site's first target.
     */
    private static MethodHandle invokeBootstrapHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        if (linker == null) {
            try {
                linker = CallSiteLinker.store(3, MethodHandles.lookup().findStatic(ScoredItem.class, "", invokeType()), null);
            } catch (ReflectiveOperationException t) { linker = CallSiteLinker.store(3, null, CallSiteLinker.toLinkageError(t)); }
            catch (LinkageError le) { linker = CallSiteLinker.store(3, null, le); }
        }
        return (MethodHandle) linker.get();
    }

    /**
     * Lookup, site, name and type are inserted up front by bootstrapCallSite4; the Object[]
     * collects the real call arguments.
     */
    private static MethodType invokeType() {
        return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    /**
     * From here on, each helper links its own cell in turn, from 4 for decodeText2 up to 30 for
     * decodeText28, so every string use in the class keeps its own call site.
     */
    private static String decodeText2(final int site, final long cipher) {
        CallSiteLinker linker = CallSiteLinker.cells.get(4);
        if (linker == null) {
            try {
                linker = CallSiteLinker.store(4, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError le) { linker = CallSiteLinker.store(4, null, le); }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(site, cipher);
        } catch (final Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    private static String decodeText3(final int site, final long cipher) {
        CallSiteLinker linker = CallSiteLinker.cells.get(5);
        if (linker == null) {
            try {
                linker = CallSiteLinker.store(5, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError le) { linker = CallSiteLinker.store(5, null, le); }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(site, cipher);
        } catch (final Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    private static String decodeText4(final int site, final long cipher) {
        CallSiteLinker linker = CallSiteLinker.cells.get(6);
        if (linker == null) {
            try {
                linker = CallSiteLinker.store(6, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError le) { linker = CallSiteLinker.store(6, null, le); }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(site, cipher);
        } catch (final Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    private static String decodeText5(final int site, final long cipher) {
        CallSiteLinker linker = CallSiteLinker.cells.get(7);
        if (linker == null) {
            try {
                linker = CallSiteLinker.store(7, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError le) { linker = CallSiteLinker.store(7, null, le); }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(site, cipher);
        } catch (final Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    private static String decodeText6(final int site, final long cipher) {
        CallSiteLinker linker = CallSiteLinker.cells.get(8);
        if (linker == null) {
            try {
                linker = CallSiteLinker.store(8, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError le) { linker = CallSiteLinker.store(8, null, le); }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(site, cipher);
        } catch (final Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    private static String decodeText7(final int site, final long cipher) {
        CallSiteLinker linker = CallSiteLinker.cells.get(9);
        if (linker == null) {
            try {
                linker = CallSiteLinker.store(9, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError le) { linker = CallSiteLinker.store(9, null, le); }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(site, cipher);
        } catch (final Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    /**
     * Cell 10 backs the key that loadConfig checks before restoring the open state.
     */
    private static String decodeText8(final int site, final long cipher) {
        CallSiteLinker linker = CallSiteLinker.cells.get(10);
        if (linker == null) {
            try {
                linker = CallSiteLinker.store(10, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError le) { linker = CallSiteLinker.store(10, null, le); }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(site, cipher);
        } catch (final Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    private static String decodeText9(final int site, final long cipher) {
        CallSiteLinker linker = CallSiteLinker.cells.get(11);
        if (linker == null) {
            try {
                linker = CallSiteLinker.store(11, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError le) { linker = CallSiteLinker.store(11, null, le); }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(site, cipher);
        } catch (final Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    private static String decodeText10(final int site, final long cipher) {
        CallSiteLinker linker = CallSiteLinker.cells.get(12);
        if (linker == null) {
            try {
                linker = CallSiteLinker.store(12, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError le) { linker = CallSiteLinker.store(12, null, le); }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(site, cipher);
        } catch (final Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    private static String decodeText11(final int site, final long cipher) {
        CallSiteLinker linker = CallSiteLinker.cells.get(13);
        if (linker == null) {
            try {
                linker = CallSiteLinker.store(13, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError le) { linker = CallSiteLinker.store(13, null, le); }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(site, cipher);
        } catch (final Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    private static String decodeText12(final int site, final long cipher) {
        CallSiteLinker linker = CallSiteLinker.cells.get(14);
        if (linker == null) {
            try {
                linker = CallSiteLinker.store(14, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError le) { linker = CallSiteLinker.store(14, null, le); }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(site, cipher);
        } catch (final Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    private static String decodeText13(final int site, final long cipher) {
        CallSiteLinker linker = CallSiteLinker.cells.get(15);
        if (linker == null) {
            try {
                linker = CallSiteLinker.store(15, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError le) { linker = CallSiteLinker.store(15, null, le); }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(site, cipher);
        } catch (final Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    private static String decodeText14(final int site, final long cipher) {
        CallSiteLinker linker = CallSiteLinker.cells.get(16);
        if (linker == null) {
            try {
                linker = CallSiteLinker.store(16, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError le) { linker = CallSiteLinker.store(16, null, le); }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(site, cipher);
        } catch (final Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    private static String decodeText15(final int site, final long cipher) {
        CallSiteLinker linker = CallSiteLinker.cells.get(17);
        if (linker == null) {
            try {
                linker = CallSiteLinker.store(17, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError le) { linker = CallSiteLinker.store(17, null, le); }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(site, cipher);
        } catch (final Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    private static String decodeText16(final int site, final long cipher) {
        CallSiteLinker linker = CallSiteLinker.cells.get(18);
        if (linker == null) {
            try {
                linker = CallSiteLinker.store(18, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError le) { linker = CallSiteLinker.store(18, null, le); }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(site, cipher);
        } catch (final Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    private static String decodeText17(final int site, final long cipher) {
        CallSiteLinker linker = CallSiteLinker.cells.get(19);
        if (linker == null) {
            try {
                linker = CallSiteLinker.store(19, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError le) { linker = CallSiteLinker.store(19, null, le); }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(site, cipher);
        } catch (final Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    private static String decodeText18(final int site, final long cipher) {
        CallSiteLinker linker = CallSiteLinker.cells.get(20);
        if (linker == null) {
            try {
                linker = CallSiteLinker.store(20, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError le) { linker = CallSiteLinker.store(20, null, le); }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(site, cipher);
        } catch (final Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    private static String decodeText19(final int site, final long cipher) {
        CallSiteLinker linker = CallSiteLinker.cells.get(21);
        if (linker == null) {
            try {
                linker = CallSiteLinker.store(21, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError le) { linker = CallSiteLinker.store(21, null, le); }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(site, cipher);
        } catch (final Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    /**
     * Cells 22 to 28 back the property keys that toJson writes, in the order it writes them.
     */
    private static String decodeText20(final int site, final long cipher) {
        CallSiteLinker linker = CallSiteLinker.cells.get(22);
        if (linker == null) {
            try {
                linker = CallSiteLinker.store(22, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError le) { linker = CallSiteLinker.store(22, null, le); }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(site, cipher);
        } catch (final Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    private static String decodeText21(final int site, final long cipher) {
        CallSiteLinker linker = CallSiteLinker.cells.get(23);
        if (linker == null) {
            try {
                linker = CallSiteLinker.store(23, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError le) { linker = CallSiteLinker.store(23, null, le); }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(site, cipher);
        } catch (final Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    private static String decodeText22(final int site, final long cipher) {
        CallSiteLinker linker = CallSiteLinker.cells.get(24);
        if (linker == null) {
            try {
                linker = CallSiteLinker.store(24, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError le) { linker = CallSiteLinker.store(24, null, le); }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(site, cipher);
        } catch (final Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    private static String decodeText23(final int site, final long cipher) {
        CallSiteLinker linker = CallSiteLinker.cells.get(25);
        if (linker == null) {
            try {
                linker = CallSiteLinker.store(25, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError le) { linker = CallSiteLinker.store(25, null, le); }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(site, cipher);
        } catch (final Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    private static String decodeText24(final int site, final long cipher) {
        CallSiteLinker linker = CallSiteLinker.cells.get(26);
        if (linker == null) {
            try {
                linker = CallSiteLinker.store(26, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError le) { linker = CallSiteLinker.store(26, null, le); }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(site, cipher);
        } catch (final Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    private static String decodeText25(final int site, final long cipher) {
        CallSiteLinker linker = CallSiteLinker.cells.get(27);
        if (linker == null) {
            try {
                linker = CallSiteLinker.store(27, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError le) { linker = CallSiteLinker.store(27, null, le); }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(site, cipher);
        } catch (final Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    private static String decodeText26(final int site, final long cipher) {
        CallSiteLinker linker = CallSiteLinker.cells.get(28);
        if (linker == null) {
            try {
                linker = CallSiteLinker.store(28, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError le) { linker = CallSiteLinker.store(28, null, le); }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(site, cipher);
        } catch (final Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    /**
     * Cells 29 and 30 back the two toggle-button labels that setOpen chooses between.
     */
    private static String decodeText27(final int site, final long cipher) {
        CallSiteLinker linker = CallSiteLinker.cells.get(29);
        if (linker == null) {
            try {
                linker = CallSiteLinker.store(29, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError le) { linker = CallSiteLinker.store(29, null, le); }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(site, cipher);
        } catch (final Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    private static String decodeText28(final int site, final long cipher) {
        CallSiteLinker linker = CallSiteLinker.cells.get(30);
        if (linker == null) {
            try {
                linker = CallSiteLinker.store(30, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError le) { linker = CallSiteLinker.store(30, null, le); }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(site, cipher);
        } catch (final Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

}
