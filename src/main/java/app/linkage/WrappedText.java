/*
 * Renders a toggle switch with word-wrapped label text, optionally bound to a BooleanOption whose
 * value it flips and mirrors through the pulse colour and progress knob animations; update,
 * onHover, toggleOwnerState and setActive keep the owner value, hover state and animations in
 * step. The class also carries static linking machinery: keys select slots in resolvedCache and
 * nameTable, decodeIndex XORs a slot's stored name once, and resolveClass, resolveField and
 * resolveMethod turn those names into cached reflective members by walking class and interface
 * hierarchies. bootstrapHandle turns a resolved member into a MethodHandle, and createCallSite
 * with invokeBootstrap relinks a MutableCallSite to that handle on its first call. CallSiteLinkage
 * caches lazily linked call sites and handles in eight cells, and the etched methods invoke those
 * sites to obtain the strings that rendering and wrapping use.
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Draws two outlined boxes with a sliding knob beside the wrapped label; the knob offset comes
 * from progress, and the box colour comes from pulse while it has any progress, otherwise from
 * hoverBar.
 */
public class WrappedText extends ClickableWidget {

    /**
     * Stored untranslated: wrapText passes it through the screen translator each time it wraps.
     */
    protected String text;
    /**
     * Font scale passed to getFont for every measurement and draw; the single-argument constructor
     * uses 0.9.
     */
    protected double scale;
    /**
     * Set by onHover and cleared by update once the mouse leaves, so hoverBar toggles exactly once
     * on entering and once on leaving.
     */
    private boolean hovered;

    /**
     * progress reads boxWidth - margin in its initializer, so these must stay declared above it;
     * its range is fixed at 6 - 1 = 5 when the widget is built, and later writes to boxWidth do
     * not change it.
     */
    private float boxWidth = 6, boxHeight = 6, barWidth = 4, margin = 1;

    /**
     * Runs between the outline and highlight colours over 0.15; toggled on hover enter in onHover
     * and on hover leave in update.
     */
    private Animator hoverBar = new Animator(0.15, Palette2.outline, Palette2.highlight);
    /**
     * Toggled together with progress so the switch colour and the knob always move in the same
     * direction.
     */
    private ColorTween pulse = new ColorTween(0.15, Palette2.highlight);
    /**
     * Knob offset from 0 to 5; its direction is what isExpanded reports, and whether it sits
     * between the ends is what isSettled reports.
     */
    private DoubleRange progress = new DoubleRange(0.15, 0, boxWidth - margin);

    /**
     * drawText picks lockedColor when the owner is locked and textColor otherwise.
     */
    protected Color textColor = Palette2.text, lockedColor = Palette2.disabledText;
    private Color accentColor = Palette2.accent;
    /**
     * Only has an effect in render, where it brightens the pulse colour while hovered.
     */
    private boolean highlighted = false;

    /**
     * Null for widgets built from plain text; every use below checks for null before touching it.
     */
    private BooleanOption owner;

    /**
     * Per-slot state: a String means the slot is still unresolved, and once resolved the slot
     * holds the Class, Field or Method, which the resolve methods then return directly.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Name descriptor for each slot, filled by decodeIndex; a null entry means that slot has not
     * been decoded yet.
     */
    private static final String[] nameTable = new String[5];

    static {
        // The tables must be filled before any resolve call, because those calls index them and
        // test entries for String.
        initTables();
    }

    public WrappedText(BooleanOption option) {
        // The label from the option's metadata becomes the raw text that wrapText later
        // translates.
        this(option.getMeta().getLabel().getText());
        this.owner = option;
        // Runs after owner is assigned, so the owner is already in place when binding happens.
        bindOption(option);
    }

    public WrappedText(String text) {
        this(text, 0.9);
    }

    public WrappedText(String text, double scale) {
        this.text = text;
        this.scale = scale;
        // Every constructor chain ends here, so each instance gets a StopAction that targets this
        // widget.
        addListener(new StopAction(this));
    }

    /**
     * Reports the direction of the knob animation, not whether it has reached its end: it turns
     * true as soon as the knob starts moving forward.
     */
    public boolean isExpanded() {
        return progress.isForward();
    }

    public BooleanOption getOwner() {
        return owner;
    }

    /**
     * Descriptor layout is ownerKey, '\b', name, '\b', typeKey, with both keys written as base-36
     * longs and resolved through resolveClass. The search checks the declared fields of each class
     * up the superclass chain and the interfaces of each one, caches the first match in the slot,
     * and throws once java.lang.Object has been searched without a match.
     */
    private static Field resolveField(long key) {
        // Besides returning the slot, this guarantees nameTable[slot] holds the decoded descriptor
        // read below.
        final int slot = decodeIndex(key);
        Object entry = resolvedCache[slot];
        if (entry instanceof String) {
            String encoded = nameTable[slot];
            int at = encoded.indexOf('\b');
            // Base 36 uses the digits 0-9 and then a-z, so "z" parses to 35 and "10" parses to 36.
            Class<?> owner = resolveClass(Long.parseLong(encoded.substring(0, at), 36));
            at++;
            int next = encoded.indexOf('\b', at);
            String name = encoded.substring(at, next);
            next++;
            // The type key runs to the end of the string, so unlike method descriptors, a field
            // descriptor has no trailing separator.
            Class<?> fieldType = resolveClass(Long.parseLong(encoded.substring(next), 36));
            Class<?> current = owner;
            // The loop ends only by returning a match or by throwing at java.lang.Object.
            while (true) {
                Field field = findDeclaredField(current, name, fieldType);
                if (field != null) {
                    resolvedCache[slot] = field;
                    return field;
                }
                Class<?>[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        field = findFieldInInterfaces(interfaces[i], name, fieldType);
                        if (field != null) {
                            resolvedCache[slot] = field;
                            return field;
                        }
                    }
                }
                // Classes are compared by name; reaching Object means the whole chain has been
                // searched.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ');
                    sb.append(fieldType.getName()).append(' ').append(name);
                    throw new RuntimeException(sb.toString());
                }
                current = current.getSuperclass();
                // An interface has no superclass, so the walk resolves a fixed class key and
                // continues from that class.
                if (current == null) {
                    current = resolveClass(255350769844882L);
                }
            }
        } else {
            // The slot was resolved by an earlier call and already holds the Field.
            return (Field) entry;
        }
    }

    @Override
    public void update() {
        // The mouse has left since the last onHover, so the hover colour animates back once.
        if (hovered && !containsMouse()) {
            hoverBar.toggle();
            hovered = false;
        }

        // Runs every frame, regardless of hover, so changes to the option made elsewhere reach the
        // switch.
        refreshOwnerState();
    }

    protected void refreshOwnerState() {
        // Resyncs only when the owner's value differs from the knob direction and the knob sits at
        // min or max. In that case toggleOwnerState sees the two disagree, skips setValue and only
        // animates, so the option is not flipped back.
        if (owner != null && !owner.getAngle().equals(isExpanded()) && !this.isSettled()) { // Owner value changed
            toggleOwnerState();
        }
    }

    /**
     * Depth-first over the interface hierarchy: the interface's own declared fields come first,
     * then each superinterface in order, and the first match wins.
     */
    private static Field findFieldInInterfaces(Class<?> owner, String name, Class<?> fieldType) {
        Field field = findDeclaredField(owner, name, fieldType);
        if (field != null)
            return field;
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                field = findFieldInInterfaces(interfaces[i], name, fieldType);
                if (field != null)
                    return field;
            }
        }
        return null;
    }

    /**
     * nameTable[slot] holds a binary class name for Class.forName, and the result replaces the
     * String in the cache. A non-String entry is returned as a Class directly; slot 1 is preloaded
     * this way. A lookup failure surfaces as a RuntimeException carrying only the original
     * exception's text.
     */
    private static Class<?> resolveClass(long key) {
        Class<?> result;
        final int slot = decodeIndex(key);
        Object entry = resolvedCache[slot];
        try {
            if (entry instanceof String) {
                result = Class.forName(nameTable[slot]);
                resolvedCache[slot] = result;
                return result;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        result = (Class<?>) entry;
        return result;
    }

    @Override
    public double getPreferredHeight() {
        // 15 for the first line plus one string height per extra wrapped line: with 3 lines and a
        // height of 9, that gives 15 + 2 * 9 = 33.
        return 15 + (wrapText().size() - 1) * getFont(scale).getStringHeight(getText());
    }

    /**
     * Same depth-first interface search as findFieldInInterfaces, matching on name, return type
     * and exact parameter types.
     */
    private static Method findMethodInInterfaces(Class<?> owner, String name, Class<?> returnType, int len,
            Class<?>[] args) {
        Method method = findDeclaredMethod(owner, name, returnType, len, args);
        if (method != null)
            return method;
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                method = findMethodInInterfaces(interfaces[i], name, returnType, len, args);
                if (method != null)
                    return method;
            }
        }
        return null;
    }

    @Override
    public double getPreferredWidth() {
        // render compares this value with the actual width to choose where the switch box goes.
        return 110;
    }

    /**
     * A locked owner makes this a complete no-op, animations included. The owner's value is
     * flipped only when it still matches the knob direction; if it already differs, because it was
     * changed elsewhere, only the animations run to catch up.
     */
    public void toggleOwnerState() {
        if (owner != null && owner.isLocked())
            return;

        if (owner != null) {
            if (owner.getAngle().equals(isExpanded())) {
                owner.setValue(!owner.getAngle());
            }
            // The parent is asked to relayout only when the option has dependents and this widget
            // has a parent.
            if (owner.getDependents().size() > 0 && getParent() != null) {
                getParent().relayout();
            }
        }
        // Both animations are reversed together so the colour and the knob position stay in step.
        pulse.toggle();
        progress.toggle();
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    @Override
    public void render() {
        // The base widget is drawn first; the text and the switch are painted over it.
        draw();

        // Re-set on every frame; the knob range in progress stays at the 0 to 5 fixed at
        // construction.
        boxWidth = 5;

        // At the preferred width the box sits 10 plus boxWidth in from the right edge; otherwise
        // it sits 2 * boxWidth in. With an offset of 0 and boxWidth 5, a width of 110 gives 110 -
        // 10 - 5 = 95, and a width of 120 gives 120 - 10 = 110.
        double x = getGear() + getWidth() - 2d * 5d - boxWidth;
        if (getPreferredWidth() != getWidth())
            x = getGear() + getWidth() - boxWidth * 2;

        // Centres the box vertically: for a height of 15 it lands 7.5 - 3 = 4.5 below getRpm().
        double y = getRpm() + getHeight() / 2.0 - boxHeight / 2;

        // The pulse colour takes over once its tween has any progress; otherwise the hover tween's
        // colour is used.
        Color color = pulse.getProgress() > 0 ? pulse.getValue() : hoverBar.getValue();
        // The brightness shift of 30 applies only when the widget is hovered, highlighted and the
        // pulse is active, all three together.
        if (hovered && this.highlighted && pulse.getProgress() > 0) {
            color = ColorUtils.shiftBrightness(color, 30);
        }

        // The text is drawn before the switch so the switch paints over any text it overlaps.
        drawText();

        // Only for a locked owner: the texture named by etched0 is drawn 10 units left of the box,
        // using the current switch colour.
        if (owner != null && owner.isLocked()) {
            TextureRenderer.drawTextureScaled(color, (float) x - 10, (float) y,
                    etched0(2283, 338980626016759L), boxWidth, boxHeight, false);
        }

        // Divides 0.8 by the renderer's scale, so at a scale of 2 the knob outline is 0.4 wide.
        double lineWidth = 0.8 / AppController2.instance.getRenderer().getScale();
        RenderUtil.drawRectOutline((float) x, (float) y, boxHeight, 0.8, color);
        RenderUtil.drawRectOutline((float) x + boxWidth, (float) y, boxHeight, 0.8f, color);
        RenderUtil.drawDefaultShadowRect(x + 2.5, y + 0.2, 6.0, boxHeight - 0.1, color, false, 0.8f,
                0.8f);

        // Sliding knob inside the switch box
        RenderUtil.drawRectOutline((float) x + margin + (float) progress.getValue().doubleValue(), (float) y + margin,
                barWidth, lineWidth, Palette2.knob);

        // The extra texture appears only when the container is an expandable ParentNode with at
        // least one child and this widget has a parent; it is placed one eighth of the width in,
        // near the bottom edge.
        if (getContainer() != null && getContainer() instanceof ParentNode
                && ((ParentNode) getContainer()).getChildren2().size() > 0
                && ((ParentNode) getContainer()).isExpandable() && getParent() != null) {
            TextureRenderer.drawTextureScaled(Palette2.accent.darker(), (float) (getGear() + (getWidth() / 8.0)),
                    (float) (getRpm() + getHeight() - 2), etched1(2284, 338980626016759L), 7, 3, false);
        }
    }

    @Override
    public void onHover() {
        // While the owner is locked, hovered stays false, so update never toggles the hover colour
        // back.
        if (owner != null && owner.isLocked())
            return;
        // Toggles only on the transition into hover; repeated calls while already hovered leave
        // the animation alone.
        if (!hovered)
            hoverBar.toggle();
        hovered = true;
    }

    /**
     * Slots holding a String count as unresolved for the resolve methods. Slot 1 already holds a
     * Class, so resolveClass returns int.class without calling Class.forName, and decodeIndex
     * skips it because its name is already set.
     */
    private static void initTables() {
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;
        nameTable[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    /**
     * Descriptor layout is ownerKey, '\b', name, '\b', then one or more type keys, each ending in
     * '\b', with the last one being the return type. The first pass searches declared methods up
     * the superclass chain, the second searches the interfaces of each class in that chain, and
     * the first match is cached in the slot.
     */
    private static Method resolveMethod(long key) {
        final int slot = decodeIndex(key);
        Object entry = resolvedCache[slot];
        if (entry instanceof String) {
            String encoded = nameTable[slot];
            int at = encoded.indexOf('\b');
            Class<?> owner = resolveClass(Long.parseLong(encoded.substring(0, at), 36));
            at++;
            int next = encoded.indexOf('\b', at);
            String name = encoded.substring(at, next);
            int parts = -1;
            // Counts the separators after the name. For "O\bname\bA\bB\bR\b" it finds three, so
            // parts = 3, args holds A and B, and R is the return type.
            int scan = next;
            do {
                parts++;
                scan++;
            } while ((scan = encoded.indexOf('\b', scan)) > -1);
            // At least one type part is needed, since parts - 1 is the argument count; with a
            // single part the method takes no arguments.
            Class<?>[] args = new Class<?>[parts - 1];
            // The last encoded type is the return type
            Class<?> ret = null;
            at = next + 1;
            for (int i = 0; i < parts; i++) {
                next = encoded.indexOf('\b', at);
                // After the loop, ret holds the last part, the return type; the earlier parts fill
                // args in order.
                ret = resolveClass(Long.parseLong(encoded.substring(at, next), 36));
                if (i < args.length)
                    args[i] = ret;
                at = next + 1;
            }
            Class<?> current = owner;
            while (true) {
                Method method = findDeclaredMethod(current, name, ret, args.length, args);
                if (method != null) {
                    resolvedCache[slot] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object"))
                    break;
                current = current.getSuperclass();
                // Reached when the owner is an interface: the fixed class key is resolved and
                // cached, and the class pass ends.
                if (current == null) {
                    resolveClass(255350769844882L);
                    break;
                }
            }
            // Second pass: interfaces are searched only after no class in the chain declared a
            // match.
            current = owner;
            while (true) {
                Class<?>[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method interfaceMethod = findMethodInInterfaces(interfaces[i], name, ret, args.length, args);
                        if (interfaceMethod != null) {
                            resolvedCache[slot] = interfaceMethod;
                            return interfaceMethod;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object"))
                    break;
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(255350769844882L);
                }
            }
            // Builds a readable signature, such as "NoSuchMethodException in Owner R name(A, B)",
            // for the failure.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ');
            sb.append(ret.getName()).append(' ').append(name).append('(');
            for (int i = 0; i < args.length;) {
                sb.append(args[i].getName());
                if (++i < args.length)
                    sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        } else {
            return (Method) entry;
        }
    }

    private static MethodHandle bootstrapHandle(MethodHandles.Lookup caller, MutableCallSite site, String op, MethodType type, long desc) {
        char kind = op.charAt(0);
        MethodHandle target = null;
        Field field = null;
        Method method = null;
        try {
            if (kind == 'w' || kind == '\u00ee' || kind == 'k' || kind == '\u00c4') {
                field = resolveField(desc);
                Class<?> owner = field.getDeclaringClass();
                String name = field.getName();
                Class<?> fieldType = field.getType();
                if (kind == 'w') {
                    target = caller.findGetter(owner, name, fieldType);
                } else if (kind == '\u00ee') {
                    target = caller.findSetter(owner, name, fieldType);
                } else if (kind == 'k') {
                    target = caller.findStaticGetter(owner, name, fieldType);
                } else {
                    target = caller.findStaticSetter(owner, name, fieldType);
                }
            } else {
                method = resolveMethod(desc);
                Class<?> declaring = method.getDeclaringClass();
                String mname = method.getName();
                MethodType mtype = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00ed') {
                    target = caller.findVirtual(declaring, mname, mtype);
                } else if (kind == '\u00a4') {
                    target = caller.findStatic(declaring, mname, mtype);
                } else {
                    target = caller.findSpecial(declaring, mname, mtype, declaring);
                }
            }

            // The call-site type ends with the long descriptor key, so an ignored long is inserted
            // at that last position: a getter of type (Owner)T becomes (Owner, long)T for a
            // two-parameter site.
            return MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names the resolved field or method when resolution got that far, which
            // separates lookup failures from access failures.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
                    .append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Field types are compared by identity, so a subtype or a boxed form never matches; the first
     * declared match is returned.
     */
    private static Field findDeclaredField(Class<?> owner, String name, Class<?> fieldType) {
        Field[] fields = owner.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(name) && field.getType() == fieldType)
                return field;
        }
        return null;
    }

    /**
     * Parameter types are compared by identity in order. The open loop returns once all len
     * parameters have matched (immediately when len is 0) and breaks on the first mismatch.
     */
    private static Method findDeclaredMethod(Class<?> owner, String name, Class<?> returnType, int len,
            Class<?>[] args) {
        Method[] methods = owner.getDeclaredMethods();
        for (Method method : methods) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class<?>[] params = method.getParameterTypes();
                if (params.length == len) {
                    for (int i = 0;; i++) {
                        if (i >= len)
                            return method;
                        if (!(params[i] == args[i]))
                            break;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Runs on the first call through a site built by createCallSite. The key is unboxed from the
     * last argument, the site is relinked so later calls go straight to the member, and this call
     * is then completed by spreading the collected arguments into the new handle.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite site, String op,
            MethodType type, Object[] args) {
        try {
            long desc = ((Long) args[args.length - 1]).longValue();
            MethodHandle target = bootstrapHandle(caller, site, op, type, desc);
            // Relinked before the invocation, so a failure inside the invoked member still leaves
            // the site linked.
            site.setTarget(MethodHandles.explicitCastArguments(target, type));
            return target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) {
            // Rethrows any Throwable, checked ones included, without wrapping it.
            throw rethrow(e);
        }
    }

    /**
     * The initial target is invokeBootstrap with caller, site, op and type bound in front and all
     * call arguments collected into an Object[]; the cast makes it fit the site's declared type.
     */
    private static CallSite createCallSite(MethodHandles.Lookup caller, String op, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle bootstrap = invokeBootstrapHandle();
            MethodHandle target = MethodHandles.insertArguments(bootstrap, 0, caller, site, op, type);
            int count = type.parameterCount();
            target = target.asCollector(Object[].class, count);
            target = MethodHandles.explicitCastArguments(target, type);
            site.setTarget(target);
            return site;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("").append(" : ").append(op).append(" : ").append(type.toString());
            // The message carries op and the site type, with the original exception kept as the
            // cause.
            throw new RuntimeException(sb.toString(), e);
        }
    }

    /**
     * Static accessor for the owner; returns null for widgets built from plain text.
     */
    static BooleanOption ownerOf(WrappedText task) {
        return task.owner;
    }


    // Picks the table slot from the key and XOR-decodes that slot's name once
    private static int decodeIndex(long key) {
        // The slot is the value above bit 46 of the key, so for example a key whose high bits
        // equal 2 selects slot 2; it must be below 5 to index the tables.
        final int slot = (int) (key >>> 46);
        // Already decoded: each slot's name is decoded once and then served from nameTable.
        if (nameTable[slot] != null)
            return slot;
        Object entry = resolvedCache[slot];
        // Resolved or preloaded slots have nothing to decode.
        if (!(entry instanceof String))
            return slot;

        int shift;
        // The six bits from 42 to 47 choose one of 64 shifts from this fixed table; 63 falls
        // through to the default of 58.
        switch (((int) (key >>> 42 & 0x3f))) {
            case 0:
                shift = 48;
                break;
            case 1:
                shift = 18;
                break;
            case 2:
                shift = 20;
                break;
            case 3:
                shift = 22;
                break;
            case 4:
                shift = 45;
                break;
            case 5:
                shift = 50;
                break;
            case 6:
                shift = 46;
                break;
            case 7:
                shift = 30;
                break;
            case 8:
                shift = 54;
                break;
            case 9:
                shift = 31;
                break;
            case 10:
                shift = 52;
                break;
            case 11:
                shift = 42;
                break;
            case 12:
                shift = 27;
                break;
            case 13:
                shift = 6;
                break;
            case 14:
                shift = 1;
                break;
            case 15:
                shift = 41;
                break;
            case 16:
                shift = 29;
                break;
            case 17:
                shift = 38;
                break;
            case 18:
                shift = 2;
                break;
            case 19:
                shift = 13;
                break;
            case 20:
                shift = 61;
                break;
            case 21:
                shift = 3;
                break;
            case 22:
                shift = 16;
                break;
            case 23:
                shift = 10;
                break;
            case 24:
                shift = 43;
                break;
            case 25:
                shift = 60;
                break;
            case 26:
                shift = 8;
                break;
            case 27:
                shift = 59;
                break;
            case 28:
                shift = 57;
                break;
            case 29:
                shift = 12;
                break;
            case 30:
                shift = 14;
                break;
            case 31:
                shift = 0;
                break;
            case 32:
                shift = 34;
                break;
            case 33:
                shift = 40;
                break;
            case 34:
                shift = 23;
                break;
            case 35:
                shift = 44;
                break;
            case 36:
                shift = 9;
                break;
            case 37:
                shift = 35;
                break;
            case 38:
                shift = 7;
                break;
            case 39:
                shift = 33;
                break;
            case 40:
                shift = 17;
                break;
            case 41:
                shift = 15;
                break;
            case 42:
                shift = 26;
                break;
            case 43:
                shift = 11;
                break;
            case 44:
                shift = 25;
                break;
            case 45:
                shift = 39;
                break;
            case 46:
                shift = 55;
                break;
            case 47:
                shift = 24;
                break;
            case 48:
                shift = 4;
                break;
            case 49:
                shift = 49;
                break;
            case 50:
                shift = 51;
                break;
            case 51:
                shift = 21;
                break;
            case 52:
                shift = 63;
                break;
            case 53:
                shift = 5;
                break;
            case 54:
                shift = 53;
                break;
            case 55:
                shift = 47;
                break;
            case 56:
                shift = 36;
                break;
            case 57:
                shift = 56;
                break;
            case 58:
                shift = 19;
                break;
            case 59:
                shift = 37;
                break;
            case 60:
                shift = 28;
                break;
            case 61:
                shift = 62;
                break;
            case 62:
                shift = 32;
                break;
            default:
                shift = 58;
                break;
        }

        // The low 42 bits form six 7-bit groups, most significant first, so keys[0] comes from
        // bits 35-41 and keys[5] from bits 0-6. Each group has the shift subtracted and wraps
        // modulo 128: a group of 5 with a shift of 10 gives -5, which becomes 123.
        int[] keys = new int[6];
        for (int i = 0; i < keys.length; i++) {
            int raw = (int) (key >>> 7 * (keys.length - i - 1) & 0x7f) - shift;
            if (raw < 0)
                raw += 128;
            keys[i] = raw;
        }
        char[] encoded = ((String) entry).toCharArray();
        for (int i = 0; i < encoded.length; i++) {
            int k = keys[i % keys.length];
            // A zero key ends decoding, and every character from that point on stays as stored.
            if (k == 0) {
                break;
            }
            // Character i is XORed with keys[i % 6], so the six keys repeat along the string.
            encoded[i] ^= k;
        }
        // Storing the result makes the next call for this slot return at the early check.
        nameTable[slot] = new String(encoded);
        return slot;
    }

    public String getText() {
        return text;
    }

    /**
     * True only while the knob is strictly between its ends, meaning mid-animation; the values are
     * compared with equals, not with ==.
     */
    public boolean isSettled() {
        return !progress.getValue().equals(progress.getMin()) && !progress.getValue().equals(progress.getMax());
    }

    /**
     * Greedy wrap: the translated text is split on the etched2 separator, and each piece is
     * measured with the etched3 suffix against the width minus 20. When adding a piece would
     * overflow, the current line is closed and a new one starts with that piece. After a break,
     * lineWidth resets to 0, so the piece that opens a line does not count toward that line's
     * width. If the first piece alone overflows, an empty line is emitted before it.
     */
    private List<String> wrapText() {
        FontRenderer2 renderer = this.getFont(scale);
        String[] text = AppController2.instance.getScreen().getTranslator().translate(getText()).split(etched2(2285, 338980626016759L));
        double w = getWidth() - 20;

        List<String> lines = new ArrayList<>();

        double lineWidth = 0;
        String line = "";

        for (String ww : text) {
            double prevWidth = lineWidth + renderer.getStringWidth(ww + etched3(2286, 338980626016759L));
            if (prevWidth > w) {
                lineWidth = 0;
                lines.add(line);
                line = ww + etched4(2287, 338980626016759L);
            } else {
                lineWidth = prevWidth;
                line += ww + etched5(2288, 338980626016759L);
            }
        }

        // The last line is always added, so the list has at least one entry, which
        // getPreferredHeight relies on for size() - 1 >= 0.
        lines.add(line);
        return lines;
    }

    public DoubleRange getProgress() {
        return progress;
    }

    /**
     * Unlike toggleOwnerState, this writes the owner's value whether or not the owner is locked,
     * and it sets both animation directions explicitly instead of toggling them.
     */
    public void setActive(boolean active) {
        if (owner != null) {
            owner.setValue(active);
            if (owner.getDependents().size() > 0 && getParent() != null)
                getParent().relayout();
        }

        if (active) {
            pulse.forward();
            progress.forward();
        } else {
            pulse.backward();
            progress.backward();
        }
    }

    @Override
    public void onRelease() { }

    protected void drawText() {
        FontRenderer2 renderer = this.getFont(scale);
        List<String> lines = wrapText();

        // The block height is one string height per line; with 2 lines of height 9, h = 18 and
        // drawing starts 9 above the vertical centre.
        double h = renderer.getStringHeight(text) * lines.size();
        double y = getRpm() + getHeight() / 2.0 - h / 2;
        for (String line : lines) {
            renderer.drawString(line, getGear() + 5, y, owner != null && owner.isLocked() ? lockedColor : textColor);
            // Each line advances by h / lines.size(), which is exactly one string height.
            y += h / lines.size();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
    /**
     * One cell per lazily linked site: it holds either the linked value or the LinkageError raised
     * while linking, so a failed link is rethrown on every later use instead of being retried.
     */
    private static final class CallSiteLinkage {

        /**
         * Eight cells, indexed by the site constants 0 to 7 used in the methods below; each cell
         * is written at most once.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(8);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // The first writer wins; reading back means threads that raced on linking all use the
            // same stored linkage.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored linking failure is thrown on every access.
            if (error != null) {
                throw error;
            } else {
                return this.value;
            }
        }

        /**
         * Invokes the bootstrap and accepts only a CallSite whose target type equals args[2], the
         * requested MethodType. Errors pass through unchanged; any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Accepts only bootstraps with at least two parameters whose first is a Lookup;
                // invoking identity of the class in args[2] casts the result to that class, and a
                // mismatch ends up as a BootstrapMethodError.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object raw = bootstrap.invokeWithArguments(args);
                    return MethodHandles.identity((Class)args[2]).invoke(raw);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is reused as is.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            } else {
                // IncompatibleClassChangeError is the fallback; the checks below replace it for
                // IllegalAccessException, NoSuchMethodException and NoSuchFieldException with the
                // matching Error type.
                LinkageError mapped = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    mapped = new IllegalAccessError(e.getMessage());
                }

                if (e instanceof NoSuchMethodException) {
                    mapped = new NoSuchMethodError(e.getMessage());
                }

                if (e instanceof NoSuchFieldException) {
                    mapped = new NoSuchFieldError(e.getMessage());
                }

                ((LinkageError)mapped).initCause(e.getCause() == null ? e : e.getCause());
                // The cause is the original cause when there is one, otherwise the reflective
                // exception itself.
                return (LinkageError)mapped;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // Same unchecked rethrow as rethrow, used to pass failures out of invokeExact
            // unchanged.
            throw (T) t;
        }
    }
    /**
     * Links site 0 on first use through stringBootstrap with the (int, long)String type, caches
     * the site or its error, then invokes the target. invokeExact needs that exact type, which the
     * type check in CallSiteLinkage.site guarantees.
     */
    private static String etched0(int kr, long kc) {
        final int site = 0;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(site);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(site, CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(site, null, e);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(kr, kc);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    /**
     * Looks up a static method of this class with the bootstrapType signature and caches it in
     * cell 1; reflective failures are mapped to LinkageErrors by failure before being cached.
     */
    private static MethodHandle stringBootstrap() {
        final int site = 1;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(site);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(site, MethodHandles.lookup().findStatic(WrappedText.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(site, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(site, null, e);
            }
        }
        return (MethodHandle)linkage.get();
    }
    /**
     * The standard (Lookup, String, MethodType)CallSite bootstrap shape passed to findStatic.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, params);
    }
    /**
     * The type every string site must have, and the type that invokeExact in the etched methods
     * uses.
     */
    private static MethodType stringSiteType() {
        final Class<?>[] params = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, params);
    }
    /**
     * Same link-then-invoke pattern as etched0, cached in cell 2; render passes its result as the
     * texture for the expandable-container marker.
     */
    private static String etched1(int kr, long kc) {
        final int site = 2;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(site);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(site, CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(site, null, e);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(kr, kc);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    /**
     * Looks up the static method matching invokeBootstrapType and caches it in cell 3;
     * createCallSite binds its first four parameters.
     */
    private static MethodHandle invokeBootstrapHandle() {
        final int site = 3;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(site);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(site, MethodHandles.lookup().findStatic(WrappedText.class, "", invokeBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(site, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(site, null, e);
            }
        }
        return (MethodHandle)linkage.get();
    }
    /**
     * The parameter order must match invokeBootstrap and the four values createCallSite inserts,
     * followed by the collected Object[].
     */
    private static MethodType invokeBootstrapType() {
        final Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, params);
    }
    /**
     * Cell 4; wrapText splits the translated text on the string this returns.
     */
    private static String etched2(int kr, long kc) {
        final int site = 4;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(site);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(site, CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(site, null, e);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(kr, kc);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    /**
     * Cell 5; wrapText appends this to each piece when measuring it against the line width.
     */
    private static String etched3(int kr, long kc) {
        final int site = 5;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(site);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(site, CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(site, null, e);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(kr, kc);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    /**
     * Cell 6; appended to the piece that starts a new wrapped line.
     */
    private static String etched4(int kr, long kc) {
        final int site = 6;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(site);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(site, CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(site, null, e);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(kr, kc);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    /**
     * Cell 7; appended to a piece that still fits on the current line.
     */
    private static String etched5(int kr, long kc) {
        final int site = 7;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(site);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(site, CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(site, null, e);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(kr, kc);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
}
