/*
 * A horizontal value slider that can be wrapped in a labelled compound, plus the static machinery
 * that resolves the member handles its drawing code uses. An unlabelled slider holds its value,
 * tracks dragging in reset(), and draws its track, knob and value text in setVisible(). A labelled
 * slider holds a text label and an inner unlabelled slider, and forwards value, state and style
 * calls to that inner slider. The textSite methods each link one call site through
 * bootstrapHandle() and CallSiteCache, and then call it with an int id and a long key. Keys are
 * resolved through the shared objectCache and stringCache2 slots, and each resolved Class, Field
 * or Method replaces its slot's String, so each slot is parsed only once.
 */
package app.linkage;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

/**
 * A slider is either self-contained (peer == this, hasPeer false) or a wrapper whose peer is a
 * separate unlabelled Slider. Value, pressed state and drawing live only on the self-contained
 * one. Constructors take max before min, so the argument order matters.
 */
public class Slider extends Widget2 implements Toggleable3, Interactive, Togglable {
    /**
     * Upper bound; setValue clamps to it, and getFilledWidth uses it with min as the full range.
     */
    protected final double max;
    protected final double min;
    /**
     * Step size passed to MathUtil.roundToStep by every value setter and by the drag computation.
     */
    protected final double precision;
    protected final String unit;
    protected final String name;
    protected final String label2;
    /**
     * Refers to this slider itself when there is no label, so code that always goes through peer
     * still has a target.
     */
    protected Slider peer;
    protected boolean hasPeer;
    protected TextLabel2 labelWidget;
    /**
     * Margin returned by initNames(); it offsets the track start and shrinks the usable track
     * length on both sides.
     */
    protected double inset = 0.5;
    protected double value = 0.0;
    /**
     * Set through setFlagged; isEnabled4 needs it true before dragging in reset() takes effect,
     * and setVisible clears it once button 0 is released.
     */
    protected boolean active2 = false;
    protected boolean showValue = true;
    /**
     * Only read on a slider without a peer; a wrapper asks its peer instead.
     */
    private boolean pressed = false;
    /**
     * Stays null when name is null, and in that case setVisible draws no value text.
     */
    private DynamicLinker13 formatter;

    // ── drag state (only used when this slider has no peer) ──
    private double dragOffset = 0.0;
    /**
     * Value change built up while the cursor is off the bar, added on top of the value at the
     * anchor point.
     */
    private double momentum = 0.0;
    /**
     * Last undamped target; 0.0 is read as "not anchored yet" by reset().
     */
    private double lastTarget = 0.0;

    /**
     * Each slot holds a String until it is resolved; decodeClass, decodeField and decodeMethod
     * then replace it with the Class, Field or Method, and later lookups return that object
     * directly.
     */
    private static final Object[] objectCache = new Object[5];
    /**
     * Decoded text for each objectCache slot; a non-null entry tells resolveMethod the slot needs
     * no further decoding.
     */
    private static final String[] stringCache2 = new String[5];

    static {
        // Runs after the two array initializers above, because static initializers run in textual
        // order, so getTarget2 can fill the arrays.
        getTarget2();
    }

    /** Scale of the label text. */
    protected static final double TRACK_FRACTION = 0.75;

    /**
     * For a labelled slider, this builds the label widget, an inner unlabelled slider with the
     * same range, precision, name and unit, and a layout holding both. The null label passed to
     * the inner slider stops the recursion after one level.
     */
    public Slider(double max, double min, double precision, String name, String unit, String label) {
        this.max = max;
        this.min = min;
        this.precision = precision;
        this.unit = unit;
        this.label2 = label;
        this.name = name;

        if (name != null) {
            // The value text needs a formatter, so a slider without a name never shows a formatted
            // value.
            formatter = new DynamicLinker13(name);
        }

        if (label == null) {
            peer = this;
            hasPeer = false;
        } else {
            hasPeer = true;
            // The label is scaled by TRACK_FRACTION, and its width is set from the measured text
            // width times the same factor.
            labelWidget = new TextLabel2(label, SlotIndex.NONE, TRACK_FRACTION, false);
            labelWidget.b(getTool().getStringWidth(label) * TRACK_FRACTION);

            peer = new Slider(max, min, precision, name, unit, null);

            // A two-column, one-row grid is added before the label and the inner slider are
            // attached, which places them side by side.
            GridLayout2 gl = new GridLayout2(0.0, 0.0, 2, 1, new Bounds2(0, 0, 0, 0));
            addChild(gl);

            attachChild(labelWidget);
            attachChild(peer);
        }

        // Registered on every slider, the inner one of a wrapper included.
        this.attach(null, new StepListener(this));

        // Reads the fill colour before setColor replaces the base colour, so the border keeps the
        // earlier fill colour.
        setBorderColor(getFillColor());
        setColor(new Color(110, 110, 110, 70));
    }

    /**
     * Uses the default step of 0.1.
     */
    public Slider(double max, double min, String name, String unit, String label) {
        this(max, min, 0.1, name, unit, label);
    }

    /**
     * Pixel width of the filled part; for example, value 5 with min 0, max 10 and getAngle() 100
     * gives (5 - 0) / 10 * 100 = 50. When max equals min, the division is by zero and the result
     * is not a finite number.
     */
    protected double getFilledWidth() {
        return (this.value - this.min) / (this.max - this.min) * this.getAngle();
    }

    public String getName2() {
        return this.name;
    }

    /**
     * getY() less the inset on both sides; setVisible subtracts it from getX() to place the value
     * text vertically.
     */
    protected double getInnerWidth() {
        return this.getY() - this.initNames() * 2.0D;
    }

    public String getUnit() { return this.unit; }

    @Override
    public void setScale(double scale) {
        super.setScale(scale);
        if (hasPeer) {
            labelWidget.c(scale);
            peer.setScale(scale);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (hasPeer) {
            peer.setSelected(selected);
        }
    }

    @Override
    public void setOpacity(double alpha) {
        super.setOpacity(alpha);
        if (hasPeer) {
            peer.setOpacity(alpha);
        }
    }

    @Override
    public void setBorderColor(Color c) {
        super.setBorderColor(c);
        if (hasPeer) {
            peer.setBorderColor(c);
        }
    }

    @Override
    public boolean isEnabled4() {
        // True only while the slider has been flagged active and isVisible() is false.
        return active2 && !isVisible();
    }

    @Override
    public void setEnabled3(boolean flag) {
        // A wrapper keeps no pressed state of its own; isEnabled3 reads it back from the same
        // slider this writes to.
        if (hasPeer) {
            peer.setEnabled3(flag);
        } else {
            this.pressed = flag;
        }
    }

    /**
     * Turns the cursor position into a value while a self-contained slider is being dragged;
     * otherwise it clears the drag state so the next drag starts unanchored.
     */
    @Override
    public void reset() {
        super.reset();
        if (this.isEnabled4() && !hasPeer) {
            Size ds = RenderUtil.d();

            // The track runs from getScale() - inset over getAngle() - 2 * inset, and the cursor
            // position is taken relative to that start.
            double trackStart = this.getScale() - this.initNames();
            double trackLength = this.getAngle() - this.initNames() * 2.0;
            double cursorOffset = ds.width - trackStart;
            // Values outside 0..1 are possible when the cursor leaves the track ends; the final
            // clamp handles them.
            double fraction = cursorOffset / trackLength;
            double verticalDistance = Math.abs(this.getX() - ds.height);
            double range = this.max - this.min;
            // For example, with range 0..10, track length 100 and cursor offset 40, the fraction
            // is 0.4 and the target is 4.0 before rounding to the step.
            double target = MathUtil.roundToStep(fraction * range + this.min, this.precision);
            // Computed before the near-bar branch can set lastTarget, so a drag that starts away
            // from the bar uses the raw target with no damping.
            boolean firstMove = this.lastTarget == 0.0;

            // Cursor close to the bar: follow it directly and re-anchor.
            if (verticalDistance < 3.0) {
                verticalDistance = 0.0;
                // Saving the cursor offset makes the anchor value, and setting momentum to 0 makes
                // later damped moves count from here.
                this.dragOffset = cursorOffset;
                this.momentum = 0.0;
                this.lastTarget = target;
            }

            // Cursor away from the bar: movement is damped by the vertical distance.
            if (verticalDistance != 0.0 && !firstMove) {
                // For example, 20 pixels off the bar gives (50 - 20) / 50 = 0.6, so a one-unit
                // change in the target adds 0.6 to momentum. Beyond 50 pixels the factor would be
                // negative and is replaced by 0.01; at exactly 50 it stays 0 and the movement is
                // ignored.
                double factor = (50.0 - verticalDistance) / 50.0;
                if (factor < 0.0) {
                    factor = 0.01;
                }
                // Value under the saved anchor point, computed with the same mapping and rounding
                // as the target.
                double anchorValue = MathUtil.roundToStep(this.dragOffset / trackLength * range + this.min, this.precision);
                double delta = target - this.lastTarget;
                if (delta != 0.0) {
                    this.momentum += delta * factor;
                }
                this.lastTarget = target;
                // The damped result replaces the raw target, while lastTarget keeps the raw one so
                // the next delta is measured between raw positions.
                target = this.momentum + anchorValue;
            }

            // setValue would clamp as well; clamping here keeps the value it receives within
            // range.
            if (target > this.max) {
                this.setValue(this.max);
            } else if (target < this.min) {
                this.setValue(this.min);
            } else {
                this.setValue(target);
            }
        } else {
            // Clearing lastTarget to 0.0 marks the next drag as unanchored.
            this.dragOffset = 0.0;
            this.momentum   = 0.0;
            this.lastTarget = 0.0;
        }
    }

    @Override
    public boolean isEnabled3() {
        // A visible slider reports itself as not pressed, whatever its stored state.
        if (this.isVisible()) {
            return false;
        }
        return hasPeer ? peer.isEnabled3() : pressed;
    }

    /**
     * Rounds to the step like setValue, but does not clamp and does not call refreshTag.
     */
    public void assignValue(double value) {
        value = MathUtil.roundToStep(value, this.precision);
        if (hasPeer) {
            peer.assignValue(value);
        } else {
            this.value = value;
        }
    }

    /**
     * A wrapper rounds, then passes the value to its peer, which rounds and clamps again before
     * storing it. refreshTag runs on both the wrapper and the peer.
     */
    public void setValue(double value) {
        value = MathUtil.roundToStep(value, this.precision);
        if (hasPeer) {
            peer.setValue(value);
        } else {
            if (value > this.max) {
                value = this.max;
            } else if (value < this.min) {
                value = this.min;
            }
            this.value = value;
        }
        this.refreshTag();
    }

    /**
     * Returned boxed; a wrapper returns its peer's value, because its own value field is never
     * written.
     */
    public Double getValue() {
        if (hasPeer) {
            return peer.getValue();
        }
        return value;
    }

    public double getMax() {
        return this.max;
    }

    public double getMin() {
        return this.min;
    }

    @Override
    public double initNames() {
        return this.inset;
    }

    @Override
    public void setInset(double inset) {
        this.inset = inset;
    }

    @Override
    public void setFlagged(boolean active) {
        this.active2 = active;
    }

    @Override
    public FontRenderer2 getTool() {
        return AppController2.instance.p().a();
    }

    @Override
    public void setStyleObject(Style style) {
        super.setStyleObject(style);
        if (hasPeer) {
            peer.setStyleObject(style);
        }
    }

    @Override
    public boolean hitTest(int mouseX, int mouseY, int button) {
        // Reaching a slider that is not dirty clears the pressed state before the hit is tested.
        if (!this.isDirty()) {
            this.setEnabled3(false);
        }
        return super.hitTest(mouseX, mouseY, button);
    }

    /**
     * Draws the slider and then calls super.setVisible. It first clears the active flag once
     * button 0 is up, which ends a drag when the button is released.
     */
    @Override
    public void setVisible(boolean visible) {
        if (this.isEnabled4() && !InputState2.isButtonDown(0)) {
            this.setFlagged(false);
        }
        if (hasPeer) {
            // The label width is recomputed from the text on each call, with 2 added, unlike the
            // width set in the constructor.
            labelWidget.b(getTool().getStringWidth(label2) + 2.0D);
        }
        // Only a self-contained slider draws the track, knob and value; a wrapper draws nothing
        // here itself.
        if (this.isEnabled() && !hasPeer && showValue) {
            // Sets up blending and switches off capability 3553 for the flat shapes; 3553 is
            // switched back on before the text is drawn.
            GL11.glEnable(0xBE2);
            GL11.glBlendFunc(770, 771);
            GL11.glEnable(3008);
            GL11.glDisable(3553);

            // The track is 3 pixels narrower than the widget and 3 pixels tall, starting half a
            // pixel left of getScale() and 2 pixels below getX().
            double width = this.getAngle() - 3.0D;
            double height = 3.0D;
            double depth = 1.0D;
            double left = this.getScale() - 0.5D;
            double right = this.getScale() + width - depth;
            double top = this.getX() + 2.0D;
            Color borderColor = Color.BLACK.brighter();

            // Two textured pieces at the left and right ends of the track, with a flat quad
            // between them.
            TextureRenderer.drawTextureScaled(borderColor, (float)left, (float)top,
                textSite0(4353, 316492752177702L), 2.0f, 3.0f, false);
            TextureRenderer.drawTextureScaled(borderColor, (float)right, (float)top,
                textSite1(4354, 316492752177702L), (float)depth * 2.0f, (float)height, false);

            RenderUtil.drawQuad(
                borderColor,
                left + depth, top + height,
                left + depth + width - depth, top + height,
                left + depth + width - depth, top,
                left + depth, top
            );

            // Shifts the knob left a little while the filled part is short.
            double y = -2.5D;
            // Cases are tested in order, so a boundary width belongs to the lower band: a filled
            // width of 1.0 gives 0, 3.0 gives -0.5, 4 gives -1.0, and anything over 7 keeps -2.5.
            if (this.getFilledWidth() <= 1.0D) {
                y = 0.0D;
            } else if (this.getFilledWidth() >= 1.0D && this.getFilledWidth() <= 3.0D) {
                y = -0.5D;
            } else if (this.getFilledWidth() >= 3.0D && this.getFilledWidth() <= 5.0D) {
                y = -1.0D;
            } else if (this.getFilledWidth() >= 5.0D && this.getFilledWidth() <= 7.0D) {
                y = -1.5D;
            }

            // Filled part of the track, from the left end across the filled width, in the fill
            // colour.
            RenderUtil.drawQuad(
                this.getFillColor(),
                left + depth, top + height,
                left + depth + this.getFilledWidth() - depth, top + height,
                left + depth + this.getFilledWidth() - depth, top,
                left + depth, top
            );

            Color fillColor = this.getFillColor();
            // The left end is drawn again in the fill colour at full alpha over the filled part.
            TextureRenderer.drawTextureScaled(
                new Color(fillColor.getRed(), fillColor.getGreen(),
                    fillColor.getBlue(), 255),
                (float)left, (float)top,
                textSite2(4355, 316492752177702L), 2.0f, 3.0f, false
            );

            // Knob x position: track start plus filled width plus inset plus the band offset,
            // moved one pixel left in the next line.
            double maxiumWidth = this.getScale() + this.getFilledWidth() + this.initNames() + y;
            double ce = maxiumWidth - 1.0D;

            TextureRenderer.drawTextureScaled(this.getFillColor(), (float)ce, (float)top,
                textSite3(4356, 316492752177702L), (float)depth * 2.0f, (float)height, false);

            // A larger halo at alpha 150 is drawn under the knob only while the slider is pressed.
            if (this.isEnabled3()) {
                TextureRenderer.drawTextureScaled(
                    new Color(fillColor.getRed(), fillColor.getGreen(), fillColor.getBlue(), 150),
                    (float)ce - 1.5F, (float)top - 2.0F,
                    textSite4(4357, 316492752177702L), 7.0f, 7.0f, false
                );
            }

            // The knob colour is chosen by ColorUtils.pickTextColor from the fill colour, so it
            // contrasts with the fill.
            TextureRenderer.drawTextureScaled(
                ColorUtils.pickTextColor(this.getFillColor(), 80, 240),
                (float)ce - 1.0F, (float)top - 1.5F,
                textSite5(4358, 316492752177702L), 6.0f, 6.0f, false
            );

            GL11.glEnable(3553);
            String valueText = "";

            if (formatter != null) {
                // With an empty name, the value is cut to an int, so 4.7 shows as "4"; otherwise
                // the formatter builds the text. The unit is appended in both cases.
                if (name.isEmpty()) {
                    valueText = (int)value + "";
                } else {
                    valueText = formatter.format(value);
                }
                valueText += unit;
            }

            // A font at 0.75 scale, separate from the one getTool() returns.
            FontRenderer2 font = AppController2.instance.p().b(0.75D);

            // Right-aligned 2 pixels inside the widget's right edge, using the measured width of
            // the text.
            font.drawString(
                valueText,
                this.getScale() + (this.getAngle() - font.getStringWidth(valueText)) - 2.0,
                this.getX() - this.getInnerWidth() + 1.0,
                -1
            );

            GL11.glDisable(3042);
        }
        super.setVisible(visible);
    }

    /**
     * While the slider is pressed, the left and right arrow keys step the value down or up through
     * setValue, which rounds and clamps it. The key is then consumed; any other key goes to the
     * superclass.
     */
    @Override
    public boolean handleKey(char ch, int keyCode) {
        // The base step is 0.1 when the formatter reports precision 2, and 1.0 otherwise, so the
        // three steps are 1, 0.1 and 0.01, or 10, 1 and 0.1.
        double prec = formatter != null && formatter.getPrecision() == 2 ? 0.1 : 1.0;
        double bigStep = 10.0 * prec;
        double normalStep = 1.0 * prec;
        double smallStep = 0.1 * prec;
        if (isEnabled3()) {
            if (keyCode == KeyEvent.VK_LEFT) {
                // SoundGate.isPlayable(162) selects the big step; failing that,
                // SoundGate.isPlayable(160) selects the small step; otherwise the normal step is
                // used.
                setValue(getValue() - (SoundGate.isPlayable(162)
                    ? bigStep
                    : SoundGate.isPlayable(160)
                        ? smallStep
                        : normalStep));
                return true;
            }
            if (keyCode == KeyEvent.VK_RIGHT) {
                setValue(getValue() + (SoundGate.isPlayable(162)
                    ? bigStep
                    : SoundGate.isPlayable(160)
                        ? smallStep
                        : normalStep));
                return true;
            }
        }
        return super.handleKey(ch, keyCode);
    }

    /**
     * Searches only the methods declared by owner itself. It needs the same name, the identical
     * return type and the same parameter types in order, and returns the first match or null.
     */
    private static Method findMethod5(Class owner, String methodName, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method[] methods = owner.getDeclaredMethods();

        for (Method method : methods) {
            if (method.getName().equals(methodName) && method.getReturnType() == returnType) {
                Class[] types = method.getParameterTypes();
                if (types.length == parameterCount) {
                    int i = 0;
                    while (true) {
                        if (i >= parameterCount) {
                            return method;
                        }
                        if (types[i] != parameterTypes[i]) {
                            break;
                        }
                        i++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Searches only the fields declared by owner, matching name and exact type, and returns null
     * when none match.
     */
    private static Field findField5(Class owner, String fieldName, Class fieldType) {
        Field[] fields = owner.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(fieldName) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    /**
     * First-call target of a call site made by bootstrap. The last argument is the long key; the
     * resolved handle is cast to the site type and installed, so later calls skip this method.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String siteName,
        MethodType type, Object[] arguments) {
        try {
            MethodHandle handle = resolveHandle5(lookup, site, siteName, type,
                ((Long)arguments[arguments.length - 1]).longValue());
            MethodHandle target = MethodHandles.explicitCastArguments(handle, type);
            site.setTarget(target);
            // The resolved handle still accepts the trailing key, so it is spread over the full
            // argument array, key included, to serve the current call.
            return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Creates a mutable call site whose first target collects all call arguments into an Object[]
     * and passes them, with lookup, site, name and type bound in front, to the handle from
     * bootstrapHandleInvoke.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String siteName, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            MethodHandle handle = MethodHandles.insertArguments(bootstrapHandleInvoke().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, siteName, type);
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return site;
        }
        catch (Exception e) {
            StringBuilder message = new StringBuilder("").append(" : ");
            message.append(siteName).append(" : ").append(type.toString());
            throw new RuntimeException(message.toString(), e);
        }
    }

    // The first character of the site name selects the kind of member handle.
    private static MethodHandle resolveHandle5(MethodHandles.Lookup lookup, MutableCallSite site, String siteName,
        MethodType type, long key) {
        // The first character of the name selects the member: 205, 237, 74 and 100 give an
        // instance getter, instance setter, static getter and static setter for a field. For a
        // method, 192 gives findVirtual, 252 gives findStatic, and any other character gives
        // findSpecial with the owner as the caller.
        char kind = siteName.charAt(0);
        Field field = null;
        Method method = null;
        try {
            Object handle;
            if (kind != 205 && kind != 237 && kind != 74 && kind != 100) {
                method = decodeMethod(key);
                Class owner = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 192) {
                    handle = lookup.findVirtual(owner, memberName, methodType);
                } else if (kind == 252) {
                    handle = lookup.findStatic(owner, memberName, methodType);
                } else {
                    handle = lookup.findSpecial(owner, memberName, methodType, owner);
                }
            } else {
                field = decodeField(key);
                Class owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if (kind == 205) {
                    handle = lookup.findGetter(owner, memberName, fieldType);
                } else if (kind == 237) {
                    handle = lookup.findSetter(owner, memberName, fieldType);
                } else if (kind == 74) {
                    handle = lookup.findStaticGetter(owner, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, memberName, fieldType);
                }
            }
            // Adds an ignored long parameter in last position, so the handle accepts the same
            // argument list as the call site, whose final argument is the key.
            MethodHandle result = MethodHandles.dropArguments((MethodHandle)handle, type.parameterCount() - 1, long.class);
            return result;
        }
        catch (Exception e) {
            StringBuilder message = new StringBuilder();
            message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }

    // Decodes the cached string entry selected by the key and returns its index.
    private static int resolveMethod(long key) {
        // The top bits of the key select the slot. Bits 42 to 47 select one of 64 offsets, and
        // bits 0 to 41 hold six 7-bit groups.
        int index = (int)(key >>> 46);
        // A slot is decoded at most once; once its text is present, or its entry is no longer a
        // String, the index is returned unchanged.
        if (Slider.stringCache2[index] != null) {
            return index;
        }
        Object cached = Slider.objectCache[index];
        if (!(cached instanceof String)) {
            return index;
        }
        int shift;
        switch ((int)(key >>> 42 & 0x3FL)) {
            case 0: { shift = 24; break; }
            case 1: { shift = 35; break; }
            case 2: { shift = 33; break; }
            case 3: { shift = 19; break; }
            case 4: { shift = 49; break; }
            case 5: { shift = 52; break; }
            case 6: { shift = 22; break; }
            case 7: { shift = 27; break; }
            case 8: { shift = 63; break; }
            case 9: { shift = 50; break; }
            case 10: { shift = 58; break; }
            case 11: { shift = 36; break; }
            case 12: { shift = 28; break; }
            case 13: { shift = 3; break; }
            case 14: { shift = 45; break; }
            case 15: { shift = 15; break; }
            case 16: { shift = 14; break; }
            case 17: { shift = 60; break; }
            case 18: { shift = 20; break; }
            case 19: { shift = 7; break; }
            case 20: { shift = 44; break; }
            case 21: { shift = 30; break; }
            case 22: { shift = 59; break; }
            case 23: { shift = 40; break; }
            case 24: { shift = 11; break; }
            case 25: { shift = 48; break; }
            case 26: { shift = 23; break; }
            case 27: { shift = 53; break; }
            case 28: { shift = 46; break; }
            case 29: { shift = 55; break; }
            case 30: { shift = 32; break; }
            case 31: { shift = 29; break; }
            case 32: { shift = 5; break; }
            case 33: { shift = 16; break; }
            case 34: { shift = 10; break; }
            case 35: { shift = 26; break; }
            case 36: { shift = 54; break; }
            case 37: { shift = 37; break; }
            case 38: { shift = 61; break; }
            case 39: { shift = 38; break; }
            case 40: { shift = 12; break; }
            case 41: { shift = 8; break; }
            case 42: { shift = 6; break; }
            case 43: { shift = 56; break; }
            case 44: { shift = 34; break; }
            case 45: { shift = 47; break; }
            case 46: { shift = 41; break; }
            case 47: { shift = 31; break; }
            case 48: { shift = 62; break; }
            case 49: { shift = 21; break; }
            case 50: { shift = 39; break; }
            case 51: { shift = 57; break; }
            case 52: { shift = 2; break; }
            case 53: { shift = 9; break; }
            case 54: { shift = 25; break; }
            case 55: { shift = 4; break; }
            case 56: { shift = 42; break; }
            case 57: { shift = 51; break; }
            case 58: { shift = 18; break; }
            case 59: { shift = 1; break; }
            case 60: { shift = 17; break; }
            case 61: { shift = 0; break; }
            case 62: { shift = 43; break; }
            default: { shift = 13; break; }
        }
        int offset = shift;

        int[] mask = new int[6];
        for (int i = 0; i < 6; i++) {
            // Each group, taken from the highest first, has the offset subtracted with wrap-around
            // modulo 128. For example, group 10 with offset 24 gives -14, which becomes 114.
            int part = (int)(key >>> 7 * (5 - i) & 0x7FL) - offset;
            if (part < 0) {
                part += 128;
            }
            mask[i] = part;
        }
        char[] chars = ((String)cached).toCharArray();
        // The six values are XORed in turn over the characters, repeating every six. Decoding
        // stops at the first position whose value is 0, and the rest of the text stays as stored.
        for (int i = 0; i < chars.length; i++) {
            int bits = mask[i % mask.length];
            if (bits == 0) {
                break;
            }
            chars[i] = (char)(chars[i] ^ bits);
        }
        Slider.stringCache2[index] = new String(chars);
        return index;
    }

    /**
     * Loads the class named by the decoded slot text with Class.forName, and stores the Class in
     * the slot so later calls skip loading. A failure becomes a RuntimeException that carries only
     * the exception's text.
     */
    private static Class decodeClass(long key) {
        Class<?> type = null;
        int index = resolveMethod(key);
        Object cached = Slider.objectCache[index];
        try {
            if (cached instanceof String) {
                type = Class.forName(Slider.stringCache2[index]);
                Slider.objectCache[index] = type;
                return type;
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class)cached;
    }

    /**
     * The slot text holds a base-36 owner-class key, a field name and a base-36 type key,
     * separated by character 8. The field is searched in the owner, in its interfaces and their
     * superinterfaces, then in each superclass in turn, and the result is cached in the slot.
     */
    private static Field decodeField(long key) {
        int index = resolveMethod(key);
        Object cached = Slider.objectCache[index];
        Field result;
        if (cached instanceof String) {
            String descriptor = Slider.stringCache2[index];
            int separator = descriptor.indexOf(8);
            Class owner = decodeClass(Long.parseLong(descriptor.substring(0, separator), 36));
            int start = separator + 1;
            separator = descriptor.indexOf(8, start);
            String fieldName = descriptor.substring(start, separator);
            start = separator + 1;
            Class fieldType = decodeClass(Long.parseLong(descriptor.substring(start), 36));

            Class current = owner;
            while (true) {
                Field field = findField5(current, fieldName, fieldType);
                if (field != null) {
                    Slider.objectCache[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field inherited = findFieldInInterfaces5(interfaces[i], fieldName, fieldType);
                        if (inherited != null) {
                            Slider.objectCache[index] = inherited;
                            return inherited;
                        }
                    }
                }
                // The search ends with a RuntimeException naming owner, type and field once
                // java.lang.Object has been checked without a match.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(owner.getName()).append(' ');
                    message.append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(message.toString());
                }
                current = current.getSuperclass();
                // Where getSuperclass gives null, the search continues from the class resolved
                // through the fixed key instead of stopping.
                if (current == null) {
                    current = decodeClass(271815389962883L);
                }
            }
        }
        result = (Field)cached;
        return result;
    }

    /**
     * Seeds the slots at class initialization. Slot 1 already holds int.class with its text set,
     * so resolveMethod and decodeClass return it without decoding.
     */
    private static void getTarget2() {
        objectCache[0] = "";
        objectCache[1] = int.class;
        stringCache2[1] = "java/lang/Integer";
        objectCache[2] = "";
        objectCache[3] = "";
        objectCache[4] = "";
    }

    /**
     * Depth-first search of an interface and then its superinterfaces, returning the first
     * matching field.
     */
    private static Field findFieldInInterfaces5(Class owner, String fieldName, Class fieldType) {
        Field field = findField5(owner, fieldName, fieldType);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field inherited = findFieldInInterfaces5(interfaces[i], fieldName, fieldType);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    /**
     * Like decodeField, but the text after the method name is a list of base-36 class keys
     * separated by character 8. The superclass chain is searched first, then the interfaces of the
     * owner and of each of its superclasses, and the Method found is cached in the slot.
     */
    private static Method decodeMethod(long key) {
        int index = resolveMethod(key);
        Object cached = Slider.objectCache[index];
        Method result;
        if (cached instanceof String) {
            String descriptor = Slider.stringCache2[index];
            int separator = descriptor.indexOf(8);
            Class owner = decodeClass(Long.parseLong(descriptor.substring(0, separator), 36));
            int start = separator + 1;
            separator = descriptor.indexOf(8, start);
            String methodName = descriptor.substring(start, separator);
            // Counts type entries: one more than the number of separators that follow the name.
            int typeCount = -1;
            int position = separator;
            do {
                ++typeCount;
                ++position;
            } while ((position = descriptor.indexOf(8, position)) > -1);
            int parameterCount = typeCount - 1;
            Class[] parameterTypes = new Class[parameterCount];
            // The last decoded type is the return type.
            Class returnType = null;
            int typeStart = separator + 1;
            for (int i = 0; i < typeCount; i++) {
                position = descriptor.indexOf(8, typeStart);
                returnType = decodeClass(Long.parseLong(descriptor.substring(typeStart, position), 36));
                if (i < parameterCount) {
                    parameterTypes[i] = returnType;
                }
                typeStart = position + 1;
            }

            Class current = owner;
            while (true) {
                Method method = findMethod5(current, methodName, (Class)returnType, parameterCount, parameterTypes);
                if (method != null) {
                    Slider.objectCache[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = decodeClass(271815389962883L);
                    break;
                }
            }
            Class searched = owner;
            while (true) {
                Class[] interfaces = searched.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method inherited = findMethodInInterfaces5(interfaces[i], methodName, (Class)returnType, parameterCount, parameterTypes);
                        if (inherited != null) {
                            Slider.objectCache[index] = inherited;
                            return inherited;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                searched = searched.getSuperclass();
                if (searched == null) {
                    searched = decodeClass(271815389962883L);
                }
            }

            // When neither search finds the method, the exception lists owner, return type, name
            // and the comma-separated parameter type names.
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ');
            message.append(returnType.getName()).append(' ').append(methodName).append('(');

            for (int i = 0; i < parameterCount;) {
                message.append(parameterTypes[i].getName());
                if (++i < parameterCount) {
                    message.append(", ");
                }
            }
            message.append(')');
            throw new RuntimeException(message.toString());
        }
        result = (Method)cached;

        return result;
    }

    /**
     * Depth-first search of an interface and its superinterfaces for a method with an exact
     * signature.
     */
    private static Method findMethodInInterfaces5(Class owner, String methodName, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = findMethod5(owner, methodName, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method inherited = findMethodInInterfaces5(interfaces[i], methodName, returnType, parameterCount, parameterTypes);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    /**
     * Throws any Throwable, checked ones included, without declaring it, because the cast to T is
     * unchecked. The RuntimeException return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Looks up, once, the static Slider method whose type is bootstrapInvokeType, and caches the
     * handle or the linkage failure in cell 0. A cached failure is thrown again on every call.
     */
    private static MethodHandle bootstrapHandleInvoke() {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, MethodHandles.lookup().findStatic(Slider.class, "", bootstrapInvokeType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(0, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the parameters of bootstrapInvoke: lookup, site, name, type and the collected
     * arguments.
     */
    private static MethodType bootstrapInvokeType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Links a call site of type (int, long) String in cell 1 on first use, then calls its target.
     * invokeExact needs the exact argument types and the String cast to match that type.
     */
    private static String textSite0(int id, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        try {
            // Throwables from the target pass through unchanged, unwrapped, via
            // CallSiteCache.pass.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Caches in cell 2 a handle to the static Slider method whose type is bootstrapType, with
     * failures recorded the same way as in bootstrapHandleInvoke.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, MethodHandles.lookup().findStatic(Slider.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(2, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the parameters of bootstrap: lookup, name and call-site type, returning a CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType textSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as textSite0, but with its own call site kept in cell 3.
     */
    private static String textSite1(int id, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same as textSite0, with its call site kept in cell 4.
     */
    private static String textSite2(int id, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same as textSite0, with its call site kept in cell 5.
     */
    private static String textSite3(int id, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same as textSite0, with its call site kept in cell 6.
     */
    private static String textSite4(int id, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same as textSite0, with its call site kept in cell 7.
     */
    private static String textSite5(int id, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * One slot for each lazily linked value: either the linked object or the LinkageError from the
     * first attempt to link it.
     */
    private static final class CallSiteCache {
        /**
         * Eight cells: 0 for the bootstrapInvoke handle, 2 for the bootstrap handle, and 1 and 3
         * to 7 for the six text call sites.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(8);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error2) {
            this.value = value;
            this.error = error2;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error2) {
            // compareAndSet keeps whichever entry is stored first, so concurrent callers all read
            // back and share that one entry, even if their own attempt gave a different result.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error2));
            return cells.get(cell);
        }

        /**
         * Throws the stored error on each call, so a failed link keeps failing in the same way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap with lookup, name and type. The result must be a CallSite whose
         * target type equals the requested type, which is the third argument. Errors pass through;
         * other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                MethodHandle target = ((CallSite)result).getTarget();
                if (!target.type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first being a Lookup. Its result
         * is passed through an identity handle for the class given as the third argument, which
         * casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Turns a reflective exception into the matching LinkageError, or returns its cause
         * directly when the cause is already one. The later checks override the earlier defaults,
         * so a NoSuchFieldException gives NoSuchFieldError.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError error2 = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error2 = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error2 = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error2 = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is set to the original cause when there is one, or to the exception
            // itself.
            error2.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error2;
        }

        /**
         * Same unchecked rethrow as Slider.rethrow, used by the text sites.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
