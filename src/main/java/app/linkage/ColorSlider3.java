/*
 * A horizontal slider that edits one channel of a ColorProperty, selected by ColorMode, by drawing
 * a per-pixel gradient bar with a round knob, plus static helpers that turn keyed table entries
 * into classes, fields, methods and linked call sites. A press inside the bar in addListener
 * enables dragging. Each frame, start calls handleDrag, which maps the mouse to a stepped, rounded
 * value and writes it into the property. start then reads the value back, retargets the knob
 * animation through updateAnimator when needed, and draws the label, gradient and knob. On the
 * static side, decodeSlot fills decryptedStrings; loadClass, resolveField and resolveMethod cache
 * reflection objects back into fieldKeys; resolveHandle and invokeLinked bind method handles; and
 * LinkageCache holds the one-time links that decodeText and decodeLabel use.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ColorSlider3
extends Widget {
    /**
     * Property whose hue, saturation, brightness, alpha or other values the slider reads and
     * writes; the constructors dereference it at once, so it must not be null.
     */
    private ColorProperty module;
    private double min;
    /**
     * Upper bound handed to snapToStep while dragging; the five-argument constructor fills it from
     * its fifth argument, and setMaxValue can change it later.
     */
    private double maxValue;
    /**
     * One hundredth of the range, computed once in the constructor while min is still 0.0. For
     * example, a fourth constructor argument of 360 gives a step of 3.6; a later setMin does not
     * recompute it.
     */
    private double step;
    /**
     * Divisor that turns the property's current value into a bar fraction in start and
     * updateAnimator; the constructor fills it from its fourth argument.
     */
    private double scale;
    private double textWidth = 0.0;
    /**
     * Animates the knob's x offset from the widget's left edge; updateAnimator replaces it with a
     * new range that starts at the current animated position.
     */
    private DoubleRange animator = new DoubleRange(0.0, 0.0, 0.0);
    /**
     * Animates the knob diameter; getMax serves as the knob size in layout, and stop and reset
     * restart it on press and release.
     */
    protected DoubleRange sizeAnimator = new DoubleRange(0.15, 7.0, 8.0);
    private double fontScale = 0.75;
    private Button2 valueLabel;
    /**
     * True from a press (stop) until reset sees the mouse outside the widget, so the size
     * animation restarts only on those transitions.
     */
    private boolean pressed;
    private Widget3 owner;
    /**
     * Ratio of the fourth constructor argument to the property's range maximum; through the
     * two-argument constructor both are the same value, so it is 1.0.
     */
    private final float scaleFactor;
    private double fillRatio = -1.0;
    private long lastClickTime;
    /**
     * Knob rectangle, rebuilt every frame in start; handleDrag uses its width and addListener uses
     * its vertical band for the hit test.
     */
    private Rect3 bounds = new Rect3(0.0, 0.0, 0.0, 0.0);
    private Color fillColor = ColorSlider3.Theme.text;
    private ColorMode mode;
    /**
     * Boxed so handleDrag can compare it with the property's boxed value through equals before
     * writing.
     */
    private Double lastValue = -1.0;
    // Lookup cache: encrypted entries are replaced by resolved classes, fields and methods
    private static final Object[] fieldKeys = new Object[5];
    /**
     * Decoded text for each slot of fieldKeys, filled lazily by decodeSlot; a non-null entry means
     * that slot needs no further decoding.
     */
    private static final String[] decryptedStrings = new String[5];

    static {
        // Must run before any lookup, because decodeSlot, loadClass and the resolvers index
        // straight into these arrays.
        initTables();
    }

    /**
     * Builds a BLOCK_CHILD slider for the other slider's model and adds a button whose listener
     * holds both this slider and colorSlider2.
     */
    public ColorSlider3(ColorSlider2 colorSlider2) {
        this(ColorMode.BLOCK_CHILD, colorSlider2.getModel());
        // The button text comes from the call site linked by decodeText.
        this.valueLabel = new Button2(ColorSlider3.decodeText(5129, 320791545938499L));
        this.valueLabel.addListener(new ButtonListener(this, colorSlider2));
        this.addChildren(new Widget3[]{this.valueLabel});
    }

    /**
     * Uses the property's name as the text, its range maximum as the fourth argument and 1.0 as
     * the fifth. It then binds the property, registers a change listener that holds this slider,
     * and sets the first knob target.
     */
    public ColorSlider3(ColorMode mode, ColorProperty module) {
        this(mode, module, module.getName(), module.getRange().getMax(), 1.0);
        this.bindProperty(module);
        module.addListener(new ColorPropertyListener(this));
        // Runs after the delegated constructor has set mode, scale and scaleFactor, so the knob
        // starts at the property's current value instead of at 0.
        this.updateAnimator();
    }

    public double getMin() {
        return this.min;
    }

    /**
     * Colour of gradient column x out of w, where x/w is the fraction along the bar; SwitchMap
     * maps the mode's ordinal to a case. Cases 1 and 2 sweep the full hue at full saturation and
     * brightness. Case 3 sweeps saturation and case 4 brightness, each keeping the property's
     * other channels. Case 5 keeps the property's colour and sweeps alpha. For example, x=50 and
     * w=100 gives hue 0.5 in cases 1 and 2.
     */
    public Color getColorAt(double x, double w) {
        switch (SwitchMap.colorMode[this.mode.ordinal()]) {
            case 1: 
            case 2: {
                return new Color(Color.HSBtoRGB((float) (x / w), 1.0f, 1.0f));
            }
            case 3: {
                return new Color(Color.HSBtoRGB(this.module.getHue(), (float) (x / w), this.module.getBrightness()));
            }
            case 4: {
                return new Color(Color.HSBtoRGB(this.module.getHue(), this.module.getSaturation(), (float) (x / w)));
            }
            case 5: {
                MutableColor color = new MutableColor(Color.HSBtoRGB(this.module.getHue(), this.module.getSaturation(), this.module.getBrightness()));
                // Alpha is truncated to an int, so x=25 and w=100 gives 63, not 64.
                color.withAlpha((int) (255.0 * (x / w)));
                return color;
            }
            default: {
                return new Color(0, 0, 0);
            }
        }
    }

    @Override
    public double getSpeed() {
        return 110.0;
    }

    public void setMaxValue(double d) {
        this.maxValue = d;
    }

    /**
     * Clears the pressed state only once the mouse has left the widget, restarting the size
     * animation so the knob shrinks back.
     */
    @Override
    public void reset() {
        if (this.pressed && !this.containsMouse()) {
            this.sizeAnimator.reset();
            this.pressed = false;
        }
    }

    @Override
    public double getThrottle() {
        return 25.0;
    }

    /**
     * Runs every frame but acts only while a drag is active; releasing the left button ends the
     * drag, and no value is written on that frame.
     */
    private void handleDrag() {
        if (this.enabled) {
            if (!InputState2.isButtonDown(MouseButton.LEFT_CLICK.ordinal())) {
                this.enabled = false;
                return;
            }
            // Usable track length: frame width minus 5 px of padding on each side minus the knob
            // width. For example, a 110 px frame with an 8 px knob gives 92.
            double calculationFrame = this.getFrameWidth() - 10.0 - this.bounds.getWidth();
            double offset = this.area.x - this.getGear() + this.getWidth() - 5.0 - this.bounds.getWidth() / 2.0;
            // snapToStep maps the offset within the track onto the min..maxValue range in steps of
            // step.
            double heightFrame = snapToStep(this.min, calculationFrame, this.maxValue, this.step, offset);
            // Going through the double's decimal string and HALF_UP rounding to three places
            // removes binary noise. For example, 1.23456 becomes 1.235.
            double heightSlide = new BigDecimal("" + heightFrame).setScale(3, RoundingMode.HALF_UP).doubleValue();
            if (this.module != null) {
                switch (SwitchMap.colorMode[this.mode.ordinal()]) {
                    case 1: 
                    case 2: {
                        // A write happens only when the property's current value differs from
                        // lastValue.
                        if (this.module.getCursor().getValue().equals(this.lastValue)) break;
                        this.module.getCursor().setValue(heightSlide);
                        break;
                    }
                    case 3: {
                        if (this.module.getLabel().getValue().equals(this.lastValue)) break;
                        this.module.getLabel().setValue(heightSlide);
                        break;
                    }
                    case 4: {
                        if (this.module.getCursor().getValue().equals(this.lastValue)) break;
                        this.module.findParentWindow().setValue(heightSlide);
                        break;
                    }
                    case 5: {
                        if (this.module.refreshTag().getValue().equals(this.lastValue)) break;
                        this.module.refreshTag().setValue(heightSlide);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Static entry point that lets other classes run the private updateAnimator on this slider.
     */
    static void refreshLayout(ColorSlider3 processor) {
        processor.updateAnimator();
    }

    /**
     * Per-frame update and draw. handleDrag runs first, so the value read back below already
     * includes this frame's drag.
     */
    @Override
    public void start() {
        this.handleDrag();
        Color bgColor = this.getColor();
        if (!bgColor.equals(Color.WHITE)) {
            this.draw();
        }
        double modPercent = 0.0;
        switch (SwitchMap.colorMode[this.mode.ordinal()]) {
            case 1: 
            case 2: {
                modPercent = this.module.getAngle() / this.scale;
                break;
            }
            case 3: {
                modPercent = this.module.getLabel().getValue() / this.scale;
                break;
            }
            case 4: {
                modPercent = this.module.findParentWindow().getValue() / this.scale;
                break;
            }
            case 5: {
                modPercent = this.module.refreshTag().getValue() / this.scale;
                break;
            }
            default: {
                break;
            }
        }
        // The read-back fraction goes through the same scaleFactor as in updateAnimator; a change
        // from lastValue retargets the knob animation.
        double animatorPercent = modPercent * (double) this.scaleFactor;
        if (animatorPercent != this.lastValue.doubleValue()) {
            this.updateAnimator();
        }
        FontRenderer2 fontRenderer = this.createScaledRenderer(this.fontScale);
        // For RAINBOW the label is the widget text, otherwise the mode's key. Its label width is
        // added below to the bar's y position.
        double xPos = fontRenderer.getLabelWidth(this.mode.equals(ColorMode.RAINBOW) ? this.getText() : this.mode.getKey());
        this.textWidth = fontRenderer.getStringWidth(this.getText());
        double yPos = this.getRpm() + 12.5 + xPos;
        double width = this.getFrameWidth() - 10.0;
        double xBar = this.getGear() + this.animator.getValue();
        if (this.mode.equals(ColorMode.RAINBOW)) {
            fontRenderer.drawString(this.getText(), this.getGear() + 5.0, this.getRpm() + 5.0, this.fillColor);
        } else {
            fontRenderer.drawString(this.mode.getKey(), this.getGear() + 5.0, this.getRpm() + 5.0, this.fillColor);
        }
        // Places the optional value button at the frame's right edge, 5 px in plus 2 px past its
        // text width, and scales it to 0.8.
        if (this.valueLabel != null) {
            double textWidth = fontRenderer.getStringWidth(this.valueLabel.getText());
            this.valueLabel.setX(this.getGear() + this.getFrameWidth() - 5.0 - textWidth - 2.0);
            this.valueLabel.setY(this.getRpm() + 2.0);
            this.valueLabel.setWidth(10.0);
            this.valueLabel.setHeight(textWidth);
            this.valueLabel.setScale(0.8);
        }
        // The knob rectangle is rebuilt from the animated x, just below the bar's y and half the
        // maximum knob size, so hit tests always use the latest position.
        this.bounds = createRect(xBar, yPos + 0.5, this.sizeAnimator.getMax() / 2.0);
        double padding = 5.0;
        double innerWidth = this.getFrameWidth() - padding * 2.0;
        // Draws the gradient one 1x1 rectangle per column. For example, a 110 px frame gives an
        // inner width of 100 and columns at fractions 0/100 through 99/100.
        for (double currentX = 0.0; currentX < innerWidth; currentX += 1.0) {
            RenderUtil.drawSolidRect(this.getGear() + currentX + padding, yPos, 1.0, 1.0, this.getColorAt(currentX, innerWidth));
        }
        // When this widget's colour is white, the knob takes the owner's colour, so setOwner must
        // have been called before such a frame.
        Color fillColor = this.getColor().equals(Color.WHITE) ? this.owner.getColor() : this.getColor();
        double radius = this.sizeAnimator.getValue();
        double posFinalX = this.bounds.getX() + this.bounds.getWidth() / 2.0;
        double posFinalY = this.bounds.getY() + this.bounds.getHeight() / 2.0;
        // The knob is centred on the middle of bounds, and its size follows the size animator's
        // current value, not its maximum.
        RenderUtil.drawBorderedRect((float) (posFinalX - radius / 2.0), (float) (posFinalY - radius / 2.0), (float) radius, 1.0f, ColorSlider3.Theme.outline, 12.0, fillColor);
    }

    public void setMin(double d) {
        this.min = d;
    }

    /**
     * Called on press: the size animation restarts only on the first press, not on repeated calls
     * while held.
     */
    @Override
    public void stop() {
        if (!this.pressed) {
            this.sizeAnimator.reset();
        }
        this.pressed = true;
    }

    @Override
    public void addListener(DynamicLinker10 event) {
        // A second click within 300 ms toggles the property
        if ((this.mode.equals(ColorMode.RAINBOW) || this.mode.equals(ColorMode.BLOCK_CHILD)) && this.lastClickTime + 300L > System.currentTimeMillis()) {
            this.module.setActive2(!this.module.isClipping());
        }
        // A drag starts only when the click lies inside the full frame width and within the knob's
        // vertical band. The screen area is captured for handleDrag's offset.
        if (new Rect3(this.getGear(), this.bounds.getY(), this.getFrameWidth(), this.bounds.getHeight()).contains(event.getRow(), event.getColumn())) {
            this.area = RenderUtil.getScreenArea();
            this.enabled = true;
        }
        // Stored after the checks, so the next click is measured against this one.
        this.lastClickTime = System.currentTimeMillis();
    }

    @Override
    public void pause() {
    }

    public double getScale() {
        return this.scale;
    }

    public void setScale6(double d) {
        this.scale = d;
    }

    public double getTooltipMax() {
        return this.maxValue;
    }

    public Rect3 getBounds3() {
        return this.bounds;
    }

    public double getTextWidth() {
        return this.textWidth;
    }

    /**
     * Stores the fourth argument in scale and the fifth in maxValue; step and scaleFactor are both
     * derived from the fourth.
     */
    public ColorSlider3(ColorMode mode, ColorProperty module, String text, double maxValue, double scale) {
        super(text);
        this.module = module;
        this.mode = mode;
        this.scale = maxValue;
        this.maxValue = scale;
        this.step = (maxValue - this.min) / 100.0;
        if (mode.equals(ColorMode.RAINBOW)) {
            this.withLabel(ColorSlider3.decodeLabel(5128, 320791545938499L));
        }
        // Computed from the fourth argument and the property range, so it stays fixed even if
        // setScale6 later changes scale.
        this.scaleFactor = (float) (maxValue / module.getRange().getMax());
    }

    /**
     * Computes the knob's target x from the property's current value. For example, a 110 px frame
     * gives frameWidth 100, and with an 8 px knob and fraction 0.5 the target is (100-8)*0.5+5+4 =
     * 55.
     */
    private void updateAnimator() {
        double frameWidth = this.getFrameWidth() - 10.0;
        double modMax = 0.0;
        switch (SwitchMap.colorMode[this.mode.ordinal()]) {
            case 1: 
            case 2: {
                modMax = this.module.getAngle() / this.scale;
                break;
            }
            case 3: {
                modMax = this.module.getLabel().getValue() / this.scale;
                break;
            }
            case 4: {
                modMax = this.module.findParentWindow().getValue() / this.scale;
                break;
            }
            case 5: {
                modMax = this.module.refreshTag().getValue() / this.scale;
                break;
            }
            default: {
                break;
            }
        }
        double modPercent = modMax * (double) this.scaleFactor;
        // The knob centre travels from 5 plus half the knob size to frameWidth minus half the knob
        // size plus 5, so the knob never crosses the padding.
        double modX = (frameWidth - this.sizeAnimator.getMax()) * modPercent + 5.0 + this.sizeAnimator.getMax() / 2.0;
        double posNow = this.animator.getValue();
        // First DoubleRange argument, used here as a duration in seconds: 0.05 by default, 1.0 in
        // other modes while clipping with getChildren true, and 0 (an instant jump) in RAINBOW or
        // BLOCK_CHILD while clipping at fraction 0.
        double secondsToReachModule = 0.05;
        if (this.mode != ColorMode.BLOCK_CHILD && this.mode != ColorMode.RAINBOW) {
            if (this.module.isClipping() && this.module.getChildren()) {
                secondsToReachModule = 1.0;
            }
        } else if (this.module.isClipping() && modPercent == 0.0) {
            secondsToReachModule = 0.0;
        }
        // Starting from posNow lets a retarget in mid-animation continue from where the knob is
        // instead of jumping back.
        this.animator = new DoubleRange(secondsToReachModule, posNow, modX);
        this.fillRatio = modPercent;
        this.animator.start();
    }

    public void setOwner(final Widget3 owner) {
        this.owner = owner;
    }

    /**
     * Seeds the lookup tables: a String entry marks a slot still to be resolved, while a slot that
     * already holds a Class, such as slot 1 with int.class, is returned as is by loadClass.
     */
    private static void initTables() {
        Object[] keys = fieldKeys;
        keys[0] = "";
        keys[1] = int.class;
        decryptedStrings[1] = "java/lang/Integer";
        keys[2] = "";
        keys[3] = "";
        keys[4] = "";
    }

    /**
     * Resolves the Field for a key and caches it in its slot. The decoded entry holds an
     * owner-class key in base 36, the field name and a type-class key, separated by char code 8.
     * The search covers the owner's declared fields, then its interfaces recursively, then each
     * superclass in turn up to java.lang.Object.
     */
    private static Field resolveField(long key) {
        int slot = decodeSlot(key);
        Object cached = fieldKeys[slot];
        if (cached instanceof String) {
            String spec = decryptedStrings[slot];
            int start = spec.indexOf(8);
            Class owner = loadClass(Long.parseLong(spec.substring(0, start), 36));
            start++;
            int end = spec.indexOf(8, start);
            String name = spec.substring(start, end);
            end++;
            Class type = loadClass(Long.parseLong(spec.substring(end), 36));
            Class current = owner;
            while (true) {
                Field field = findDeclaredField(current, name, type);
                if (field != null) {
                    fieldKeys[slot] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field inherited = findFieldInHierarchy(interfaces[i], name, type);
                        if (inherited != null) {
                            fieldKeys[slot] = inherited;
                            return inherited;
                        }
                    }
                }
                // Reaching java.lang.Object without a match ends the search with a
                // RuntimeException that names the owner, type and field name.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
                            .append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                // When a class has no superclass, the search continues in the class loaded from a
                // fixed key.
                if (current == null) {
                    current = loadClass(244719632024234L);
                }
            }
        }
        return (Field) cached;
    }

    /**
     * Loads the class named by the slot's decoded text once and replaces the String entry with the
     * Class. Any failure becomes a RuntimeException that carries only the message text, not the
     * original exception.
     */
    private static Class loadClass(long key) {
        int slot = decodeSlot(key);
        Object cached = fieldKeys[slot];
        Class type;
        try {
            if (cached instanceof String) {
                type = Class.forName(decryptedStrings[slot]);
                fieldKeys[slot] = type;
                return type;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        type = (Class) cached;
        return type;
    }

    /**
     * Depth-first search through a class and all of its super-interfaces; it returns null instead
     * of throwing, so the caller decides the failure.
     */
    private static Field findFieldInHierarchy(Class cls, String name, Class type) {
        Field field = findDeclaredField(cls, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field inherited = findFieldInHierarchy(interfaces[i], name, type);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first interface search as for fields, matching the method name, return type and
     * exact parameter list.
     */
    private static Method findMethodInHierarchy(Class cls, String name, Class retCls, int pCount, Class[] pTypes) {
        Method method = findDeclaredMethod(cls, name, retCls, pCount, pTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method inherited = findMethodInHierarchy(interfaces[i], name, retCls, pCount, pTypes);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    /**
     * Resolves the Method for a key and caches it. After the owner key and the name, the entry
     * lists type keys, each followed by a char-8 separator; the last is the return type. For
     * example, two parameters give three type parts, so parts is 3 and paramCount is 2.
     */
    private static Method resolveMethod(long key) {
        int slot = decodeSlot(key);
        Object cached = fieldKeys[slot];
        if (cached instanceof String) {
            String spec = decryptedStrings[slot];
            int start = spec.indexOf(8);
            Class owner = loadClass(Long.parseLong(spec.substring(0, start), 36));
            start++;
            int nameEnd = spec.indexOf(8, start);
            String name = spec.substring(start, nameEnd);
            int parts = -1;
            int pos = nameEnd;
            // Counts the separators after the name, which equals the number of type parts.
            do {
                parts++;
                pos++;
            } while ((pos = spec.indexOf(8, pos)) > -1);
            int paramCount;
            Class[] paramTypes = new Class[paramCount = parts - 1];
            Class returnType = null;
            int partStart = nameEnd + 1;
            // The last part is the return type, the others are the parameter types
            for (int i = 0; i < parts; i++) {
                int partEnd = spec.indexOf(8, partStart);
                returnType = loadClass(Long.parseLong(spec.substring(partStart, partEnd), 36));
                if (i < paramCount) {
                    paramTypes[i] = returnType;
                }
                partStart = partEnd + 1;
            }
            // Declared methods along the superclass chain are searched first, and only then the
            // interfaces of each class in the chain.
            Class current = owner;
            while (true) {
                Method method = findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
                if (method != null) {
                    fieldKeys[slot] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    loadClass(244719632024234L);
                    break;
                }
            }
            Class search = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = search.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
                        if (method != null) {
                            fieldKeys[slot] = method;
                            return method;
                        }
                    }
                }
                if (search.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((search = search.getSuperclass()) == null) {
                    search = loadClass(244719632024234L);
                }
            }
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
                    .append(name).append('(');
            int i = 0;
            while (i < paramCount) {
                buffer.append(paramTypes[i].getName());
                if (++i < paramCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) cached;
    }

    /**
     * Creates a mutable call site whose first target collects every argument into an Object[] and
     * prepends caller, site, name and type. The first call through the site therefore lands in
     * invokeLinked, which relinks it.
     */
    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokerHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, caller, site, name, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    /**
     * Compares types by identity, so a field of a subtype or a boxed type does not match; only
     * this class's own fields are checked.
     */
    private static Field findDeclaredField(Class cls, String name, Class type) {
        for (Field field : cls.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    // Links the call site on first use; the lookup key is passed as the last argument
    private static Object invokeLinked(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            // The key must be a boxed Long in the last argument slot. After setTarget, later calls
            // go straight to the resolved handle, and this first call is run by spreading the
            // collected array back out.
            MethodHandle handle = resolveHandle(caller, site, name, type, ((Long) args[args.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Returns the first declared method whose name, return type and parameter types all match by
     * identity, in getDeclaredMethods order.
     */
    private static Method findDeclaredMethod(Class cls, String name, Class retCls, int pCount, Class[] pTypes) {
        for (Method method : cls.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == retCls) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == pCount) {
                    int i = 0;
                    while (true) {
                        if (i >= pCount) {
                            return method;
                        }
                        if (parameterTypes[i] != pTypes[i]) {
                            break;
                        }
                        i++;
                    }
                }
            }
        }
        return null;
    }

    // The first character of the name selects field access or the kind of method call
    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, long key) {
        char cmd = name.charAt(0);
        Field fld = null;
        Method meth = null;
        try {
            MethodHandle h;
            // q, Ã, W and U select field access (instance get, instance set, static get, static
            // set). For methods, ÿ means virtual, Ý means static, and any other character means a
            // special call with the declaring class as caller.
            if (cmd != 'q' && cmd != '\u00c3' && cmd != 'W' && cmd != 'U') {
                meth = resolveMethod(key);
                Class cls = meth.getDeclaringClass();
                String mn = meth.getName();
                MethodType mt = MethodType.methodType(meth.getReturnType(), meth.getParameterTypes());
                if (cmd == '\u00ff') {
                    h = caller.findVirtual(cls, mn, mt);
                } else if (cmd == '\u00dd') {
                    h = caller.findStatic(cls, mn, mt);
                } else {
                    h = caller.findSpecial(cls, mn, mt, cls);
                }
            } else {
                fld = resolveField(key);
                Class cls = fld.getDeclaringClass();
                String fn = fld.getName();
                Class ft = fld.getType();
                if (cmd == 'q') {
                    h = caller.findGetter(cls, fn, ft);
                } else if (cmd == '\u00c3') {
                    h = caller.findSetter(cls, fn, ft);
                } else if (cmd == 'W') {
                    h = caller.findStaticGetter(cls, fn, ft);
                } else {
                    h = caller.findStaticSetter(cls, fn, ft);
                }
            }
            // Drops the trailing long key, so a site typed (Object,long)Object gets a handle that
            // ignores its second argument.
            return MethodHandles.dropArguments(h, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names the field or method that failed, or " null " when resolution
            // failed before either was found.
            StringBuilder buf = new StringBuilder();
            buf.append(e.getClass().getName()).append(" : ")
                    .append(fld != null ? fld.toString() : meth != null ? meth.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(buf.toString());
        }
    }

    // Decrypts the table entry addressed by the key in place and returns its slot
    private static int decodeSlot(long encKey) {
        // The top 18 bits of the key select the slot; a key whose top bits equal 3, for example,
        // addresses slot 3.
        int slot = (int) (encKey >>> 46);
        // Returns early when the slot is already decoded or already holds a resolved object, so
        // each entry is decoded at most once.
        if (decryptedStrings[slot] != null) {
            return slot;
        }
        Object obj = fieldKeys[slot];
        if (!(obj instanceof String)) {
            return slot;
        }
        int sub;
        // Bits 42 to 47 select a subtrahend from the fixed table below; the default branch covers
        // value 63.
        switch ((int) (encKey >>> 42 & 0x3fL)) {
            case 0:
                sub = 44;
                break;
            case 1:
                sub = 0;
                break;
            case 2:
                sub = 50;
                break;
            case 3:
                sub = 58;
                break;
            case 4:
                sub = 36;
                break;
            case 5:
                sub = 49;
                break;
            case 6:
                sub = 7;
                break;
            case 7:
                sub = 35;
                break;
            case 8:
                sub = 40;
                break;
            case 9:
                sub = 25;
                break;
            case 10:
                sub = 61;
                break;
            case 11:
                sub = 60;
                break;
            case 12:
                sub = 6;
                break;
            case 13:
                sub = 27;
                break;
            case 14:
                sub = 55;
                break;
            case 15:
                sub = 14;
                break;
            case 16:
                sub = 8;
                break;
            case 17:
                sub = 13;
                break;
            case 18:
                sub = 10;
                break;
            case 19:
                sub = 12;
                break;
            case 20:
                sub = 29;
                break;
            case 21:
                sub = 18;
                break;
            case 22:
                sub = 59;
                break;
            case 23:
                sub = 53;
                break;
            case 24:
                sub = 16;
                break;
            case 25:
                sub = 30;
                break;
            case 26:
                sub = 47;
                break;
            case 27:
                sub = 21;
                break;
            case 28:
                sub = 34;
                break;
            case 29:
                sub = 39;
                break;
            case 30:
                sub = 26;
                break;
            case 31:
                sub = 5;
                break;
            case 32:
                sub = 24;
                break;
            case 33:
                sub = 28;
                break;
            case 34:
                sub = 22;
                break;
            case 35:
                sub = 56;
                break;
            case 36:
                sub = 31;
                break;
            case 37:
                sub = 32;
                break;
            case 38:
                sub = 48;
                break;
            case 39:
                sub = 20;
                break;
            case 40:
                sub = 2;
                break;
            case 41:
                sub = 19;
                break;
            case 42:
                sub = 46;
                break;
            case 43:
                sub = 9;
                break;
            case 44:
                sub = 43;
                break;
            case 45:
                sub = 57;
                break;
            case 46:
                sub = 38;
                break;
            case 47:
                sub = 54;
                break;
            case 48:
                sub = 17;
                break;
            case 49:
                sub = 37;
                break;
            case 50:
                sub = 15;
                break;
            case 51:
                sub = 4;
                break;
            case 52:
                sub = 63;
                break;
            case 53:
                sub = 23;
                break;
            case 54:
                sub = 41;
                break;
            case 55:
                sub = 3;
                break;
            case 56:
                sub = 52;
                break;
            case 57:
                sub = 45;
                break;
            case 58:
                sub = 11;
                break;
            case 59:
                sub = 62;
                break;
            case 60:
                sub = 1;
                break;
            case 61:
                sub = 51;
                break;
            case 62:
                sub = 42;
                break;
            default:
                sub = 33;
                break;
        }
        // Splits the low 42 bits into six 7-bit groups, highest first, and subtracts the chosen
        // value modulo 128. For example, a group of 10 with a subtrahend of 44 gives 94.
        int[] seq = new int[6];
        for (int j = 0; j < 6; j++) {
            int a = (int) (encKey >>> 7 * (5 - j) & 0x7fL) - sub;
            if (a < 0) {
                a += 128;
            }
            seq[j] = a;
        }
        char[] s = ((String) obj).toCharArray();
        // Each character is XORed with the group at its index modulo 6; a zero group stops the
        // loop and leaves the remaining characters unchanged.
        for (int j = 0; j < s.length; j++) {
            int a = seq[j % seq.length];
            if (a == 0) {
                break;
            }
            s[j] ^= a;
        }
        // Stored under the slot so the early return above applies to later calls.
        decryptedStrings[slot] = new String(s);
        return slot;
    }

    /**
     * Throws any Throwable, checked or not, without wrapping; the declared return type lets
     * callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links call site cell 0 once through bootstrapHandle, then calls its target with an exact
     * (int,long)String signature. A linking error is cached in the cell and rethrown on every
     * later call.
     */
    private static String decodeText(int p0, long p1) {
        LinkageCache linked = LinkageCache.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(0, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    /**
     * Caches in cell 1 the static handle with bootstrapType's shape. A
     * ReflectiveOperationException becomes the matching LinkageError so it can be cached like the
     * others.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCache linked = LinkageCache.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(1, MethodHandles.lookup().findStatic(ColorSlider3.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCache.keep(1, null, LinkageCache.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Must match exactly the invokeExact calls in decodeText and decodeLabel, or the call throws
     * WrongMethodTypeException.
     */
    private static MethodType decoderType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as decodeText but with its own cell 2, so each caller keeps a separate call site.
     */
    private static String decodeLabel(int p0, long p1) {
        LinkageCache linked = LinkageCache.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(2, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    /**
     * Cell 3 holds the handle that bootstrap installs as each site's first target; invokerType
     * must match invokeLinked's parameter list.
     */
    private static MethodHandle invokerHandle() {
        LinkageCache linked = LinkageCache.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(3, MethodHandles.lookup().findStatic(ColorSlider3.class, "", invokerType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCache.keep(3, null, LinkageCache.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCache.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType invokerType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or handle, or the error raised while linking it
    private static final class LinkageCache {
        /**
         * Cell 0 holds the decodeText site, cell 1 the bootstrap handle, cell 2 the decodeLabel
         * site and cell 3 the invoker handle.
         */
        static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        LinkageCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer fill a cell; every thread gets back whatever is
         * stored, so concurrent first calls all use one result.
         */
        static LinkageCache keep(int cell, Object object, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCache(object, error));
            return cells.get(cell);
        }

        /**
         * A cached linking error is thrown again on each access instead of retrying the link.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap with args, where args[2] must be the expected MethodType. The
         * returned site's target type must equal it exactly; Errors pass through unchanged, and
         * other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object object = bootstrap.invokeWithArguments(args);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (((CallSite)object).getTarget().type().equals(args[2])) return ((CallSite)object);
                throw new WrongMethodTypeException();
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup, and casts its
         * result to the class in args[2].
         */
        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError, reusing a LinkageError cause
         * when there is one. Otherwise the new error's cause is set to the original cause, or to
         * the exception itself if it has none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, reachable from within this nested class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }

}
