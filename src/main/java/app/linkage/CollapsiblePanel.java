/*
 * Builds a collapsible HUD panel and resolves fields and methods from packed long keys through
 * reflection. The constructor puts a header row (counter inside a shadow layer, title label,
 * toggle button, grip) above a content layer that holds child views. Expanding or collapsing
 * updates the toggle button and its colors, and setScale reruns updateLayout, which sizes the
 * grip, the content and the header from the stored height. The static helpers read a slot index
 * and decoding data from each key, parse the decoded descriptor, and cache the resulting Class,
 * Field or Method in the same slot. The title and grip text come through call sites linked on
 * first use and kept in a shared atomic array.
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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public abstract class CollapsiblePanel extends Widget2 implements Collapsible, Toggleable{
    public static final double DEFAULT_PADDING = 12.0;
    public static final int MARGIN = 5;
    protected final TextLabel4 titleLabel;
    /**
     * Read through isExpanded and changed by setExpanded, which also checks the toggle button and
     * recolors it; it is package-private, so a direct write skips that sync.
     */
    boolean expanded;
    /**
     * Last color given to setBorderColor, reused by setExpanded. It stays null until then, and
     * updateColor falls back to the renderer's default color.
     */
    private Color baseColor;
    private final ToggleButton toggleButton;
    private final ShadowPanel grip;
    /**
     * Last value passed to setScale; updateLayout derives the grip size and the toggle button
     * width from it.
     */
    private double height;
    private double scale;
    private boolean pinned;
    /**
     * GameHud module fetched at construction; its enabled flag decides whether a pinned panel
     * shows the counter.
     */
    private final GameHud service;
    private final BlendRenderer root;

    /** Holds the child views of this panel. */
    private final BlendRenderer content = new BlendRenderer(false);
    /**
     * When true, updateLayout skips the second grip-width gap even if the content has children.
     */
    private boolean hidden;
    private final HudCounter counter = new HudCounter();
    /**
     * Wraps the counter. setOpacity recomputes its left inset, and updateLayout enables it only
     * for a pinned panel while the service is enabled.
     */
    private final BlendRenderer shadow = new BlendRenderer(false);
    /**
     * Each slot starts as a String descriptor or a Class and is replaced on first resolution by
     * the Class, Field or Method it names, so later lookups skip parsing and reflection.
     */
    private static final Object[] decodeCache = new Object[5];
    /**
     * Decoded text for each slot, filled once by decodeIndex; a non-null entry marks the slot as
     * already decoded.
     */
    private static final String[] decodedNames = new String[5];

    static {
        // Fills the slots before any static lookup can read them through decodeIndex.
        initDescriptors();
    }

    public CollapsiblePanel(String title, List<BoardView> children) {
        applyStyle(style);
        setLayout(new GridLayout2(0,0,2,1,new Bounds2(0,0,0,0)));
        // Dereferences AppController2.instance, so it must be set up before any panel is built.
        this.service = AppController2.instance.getModules().getModule(GameHud.class);
        this.titleLabel = new TextLabel4(titleText(6375, 349963603224253L), 10,10,0.8f,false);
        titleLabel.setOpacity(DEFAULT_PADDING);
        titleLabel.setEnabled(false);
        //Add toggle button
        this.toggleButton = new ToggleButton(title, false);
        toggleButton.addListener(new ActionRelay(this));
        //Add grip
        grip = new TextLabel4(gripText(6376,349963603224253L),10,10,1.1f,true);
        ((TextLabel4) grip).setColor4(Color.WHITE);
        grip.setBackground(new Color(0,0,0,0));
        grip.setHandler(new ToggleClickListener(this));

        addListener(new PanelListener(this));
        counter.setEnabled(true);
        counter.setActive(true);
        counter.setScale(DEFAULT_PADDING);
        counter.setOpacity(10);

        this.root = new BlendRenderer(false);
        root.setLayout(new GridLayout2(0,0,1,4,new Bounds2(0,0,0,0)));

        shadow.setLayout(new GridLayout2(0,0,1,1,new Bounds2(0,1,0,1)));
        shadow.attachChild(counter);

        // The attach order fixes the column order of the header row: counter, title, toggle
        // button, grip.
        root.attachChild(shadow);
        root.attachChild(titleLabel);
        root.attachChild(toggleButton);
        root.attachChild(grip);

        // The content layer starts disabled; setActive(false) enables it.
        this.content.setEnabled(false);
        this.content.setLayout(new GridLayout2(0,2,5000,1,new Bounds2(2,5,2,5)));

        this.attachChild(root);
        this.attachChild(content);

        this.addListener(new CollapseListener(this));
        // A null list is allowed; addContentChild drops duplicates.
        if(children != null)
            for(BoardView k : children)
                this.addContentChild(k);
        // Must come last: setScale runs updateLayout, which reads grip, toggleButton, counter,
        // shadow, root and service, so all of them must already be assigned. The header height is
        // the toggle label height plus 20.
        this.setScale(toggleButton.getLabel().getHeight() + 20.0);
    }
    @Override
    public boolean isExpanded() {
        return this.expanded;
    }

    /**
     * Restore the layer that contains all the
     * children of this panel
     */
    public void restoreContent() {
        // Reattaches the content layer; updateLayout only resizes it while this panel is its
        // owner.
        this.attachChild(this.content);
    }
    public ShadowPanel getGrip() {
        return this.grip;
    }

    @Override
    public void setScale(double d) {
        super.setScale(d);
        this.updateLayout();
        this.height =  d;
    }

    /**
     * Searches only the fields declared by this exact class, matching the name and the exact type.
     * It returns null instead of throwing so callers can go on to interfaces and superclasses.
     */
    private static Field findDeclaredField(Class<?> type, String name, Class<?> descriptor) {
        Field[] fields = type.getDeclaredFields();
        for (int index = 0; index < fields.length; index++) {
            Field field = fields[index];
            if (field.getName().equals(name) && field.getType() == descriptor) {
                return field;
            }
        }
        return null;
    }

    /**
     * Gives code in the same package access to the private content layer.
     */
    static BlendRenderer contentOf(CollapsiblePanel panel) {
        return panel.content;
    }

    /**
     * Matches the name, the exact return type, the parameter count and each parameter type, and
     * returns the first hit in getDeclaredMethods order. parameters must hold at least
     * parameterCount entries.
     */
    private static Method findDeclaredMethod(Class<?> type, String name, Class<?> returnType, int parameterCount, Class<?>[] parameters) {
        Method[] methods = type.getDeclaredMethods();
        for (int index = 0; index < methods.length; index++) {
            Method method = methods[index];
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class<?>[] declaredParameters = method.getParameterTypes();
                if (declaredParameters.length == parameterCount) {
                    boolean match = true;
                    for (int parameterIndex = 0; parameterIndex < parameterCount; parameterIndex++) {
                        if (declaredParameters[parameterIndex] != parameters[parameterIndex]) {
                            match = false;
                            break;
                        }
                    }
                    if (match) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    public void setExpanded(boolean value) {
        this.expanded = value;
        this.toggleButton.setChecked(this.isExpanded());
        this.updateColor(this.baseColor);
    }
    /**
     * Returns the counter, not a layout manager; updateColor colors the counter through this
     * getter.
     */
    public HudCounter getLayout() {
        return counter;
    }

    /**
     * Gives code in the same package access to the private grip.
     */
    static ShadowPanel gripOf(CollapsiblePanel panel) {
        return panel.grip;
    }

    /**
     * Creates a mutable call site whose first target is the handle from callSiteHandle, with
     * lookup, site, name and type bound in front. The call's own arguments are collected into an
     * Object[], and explicitCastArguments adapts the handle back to the call type. The first
     * invocation therefore lands in the resolver, which can relink the site.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType call) {
        MutableCallSite site = new MutableCallSite(call);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(callSiteHandle()
                    .asCollector(Object[].class, call.parameterCount()), 0, lookup, site, name, call), call));
            return site;
        } catch (Exception error) {
            throw new RuntimeException("" + " : " + name + " : " + call.toString(), error);
        }
    }

    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String startState, MethodType methodType, Object[] arguments) {
        try {
            // The key is the last argument of every call type linked here, for example the long in
            // stringSiteType (int, long). It arrives boxed because the arguments were collected
            // into an Object[].
            long id = (Long) arguments[arguments.length - 1];
            MethodHandle target = resolveHandle(lookup, callSite, startState, methodType, id);
            // Relinks the site so later calls go straight to the resolved member. This first call
            // still runs through the spreader, and the trailing id is accepted and ignored by the
            // handle built in resolveHandle.
            callSite.setTarget(MethodHandles.explicitCastArguments(target, methodType));
            return target.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable error) {
            // Rethrows whatever the target threw unchanged, including checked exceptions.
            throw sneakyThrow(error);
        }
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String startState, MethodType methodType, long id) {
        // The code of the name's first character picks the handle kind. Four codes give field
        // handles (instance getter, instance setter, static getter, static setter), 217 gives a
        // virtual method, 114 a static one, and any other code a special invocation with the owner
        // as caller.
        char lane = startState.charAt(0);
        Method method = null;
        Field field = null;
        MethodHandle handle;
        try {
            if (lane == 118 || lane == 107 || lane == 248 || lane == 186) {
                field = findFieldByKey(id);
                Class<?> owner = field.getDeclaringClass();
                String name = field.getName();
                Class<?> type = field.getType();
                if (lane == 118) {
                    handle = lookup.findGetter(owner, name, type);
                } else if (lane == 107) {
                    handle = lookup.findSetter(owner, name, type);
                } else if (lane == 248) {
                    handle = lookup.findStaticGetter(owner, name, type);
                } else {
                    handle = lookup.findStaticSetter(owner, name, type);
                }
            } else {
                method = findMethodByKey(id);
                Class<?> owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (lane == 217) {
                    handle = lookup.findVirtual(owner, name, type);
                } else if (lane == 114) {
                    handle = lookup.findStatic(owner, name, type);
                } else {
                    handle = lookup.findSpecial(owner, name, type, owner);
                }
            }
            // Adds an ignored long parameter at the last position so the handle takes the same
            // arguments as the call site, trailing id included. For example, a getter (Owner)T
            // becomes (Owner, long)T.
            return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, Long.TYPE);
        } catch (Exception error) {
            StringBuilder message = new StringBuilder();
            // Names the field or method if it was already found, otherwise writes " null ", then
            // the error text.
            message.append(error.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(error.toString());
            throw new RuntimeException(message.toString());
        }
    }

    @Override
    public void setOpacity(double d) {
        super.setOpacity(d);
        this.scale = d;
        toggleButton.setOpacity(d);
        grip.setOpacity(d);
        // The cast binds to (d - 10) before the integer division: d = 15 gives 5 / 2 = 2, d = 10
        // gives 0, and d = 7 gives -3 / 2 = -1, because Java truncates toward zero.
        int offset = (int) (d - 10)/2;
        // Rebuilds the shadow layout each time, moving the counter's left inset by offset.
        shadow.setLayout(new GridLayout2(0,0,1,1,new Bounds2(offset,1,0,1)));
    }

    @Override
    public void setBorderColor(Color color) {
        super.setBorderColor(color);
        // Stored so that later setExpanded calls recolor with this color.
        this.baseColor = color;
        this.updateColor(baseColor);
    }

    /**
     * Slot 1 starts as a Class with its name preset, so decodeIndex and loadClass treat it as
     * resolved. Slots 0, 2, 3 and 4 hold String descriptors that are decoded on demand.
     */
    private static void initDescriptors() {
        Object[] cache = decodeCache;
        cache[0] = "";
        cache[1] = int.class;
        decodedNames[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * The slot index is the key's bits from 46 up, and it must be below 5, the length of both
     * arrays, or this throws ArrayIndexOutOfBoundsException. The method returns at once if the
     * slot is already decoded or no longer holds a String. Otherwise bits 42 to 47 pick a shift
     * from the table, the low 42 bits form six 7-bit groups, and each group minus the shift,
     * wrapped into 0 to 127, becomes one entry of a repeating XOR mask.
     */
    private static int decodeIndex(long key) {
        int index = (int) (key >>> 46);
        if (decodedNames[index] != null) {
            return index;
        }
        Object descriptor = decodeCache[index];
        if (!(descriptor instanceof String)) {
            return index;
        }
        int shift;
        // Each 6-bit selector from 0 to 62 has its own case; default covers 63.
        switch ((int) (key >>> 42 & 0x3fL)) {
            case 0: shift = 51; break;
            case 1: shift = 2; break;
            case 2: shift = 27; break;
            case 3: shift = 1; break;
            case 4: shift = 29; break;
            case 5: shift = 31; break;
            case 6: shift = 61; break;
            case 7: shift = 12; break;
            case 8: shift = 62; break;
            case 9: shift = 33; break;
            case 10: shift = 37; break;
            case 11: shift = 28; break;
            case 12: shift = 30; break;
            case 13: shift = 6; break;
            case 14: shift = 10; break;
            case 15: shift = 42; break;
            case 16: shift = 7; break;
            case 17: shift = 54; break;
            case 18: shift = 13; break;
            case 19: shift = 15; break;
            case 20: shift = 46; break;
            case 21: shift = 52; break;
            case 22: shift = 11; break;
            case 23: shift = 45; break;
            case 24: shift = 19; break;
            case 25: shift = 34; break;
            case 26: shift = 18; break;
            case 27: shift = 5; break;
            case 28: shift = 24; break;
            case 29: shift = 58; break;
            case 30: shift = 56; break;
            case 31: shift = 43; break;
            case 32: shift = 17; break;
            case 33: shift = 63; break;
            case 34: shift = 0; break;
            case 35: shift = 32; break;
            case 36: shift = 39; break;
            case 37: shift = 26; break;
            case 38: shift = 49; break;
            case 39: shift = 20; break;
            case 40: shift = 38; break;
            case 41: shift = 59; break;
            case 42: shift = 55; break;
            case 43: shift = 36; break;
            case 44: shift = 14; break;
            case 45: shift = 22; break;
            case 46: shift = 3; break;
            case 47: shift = 9; break;
            case 48: shift = 47; break;
            case 49: shift = 35; break;
            case 50: shift = 21; break;
            case 51: shift = 25; break;
            case 52: shift = 60; break;
            case 53: shift = 50; break;
            case 54: shift = 8; break;
            case 55: shift = 16; break;
            case 56: shift = 48; break;
            case 57: shift = 53; break;
            case 58: shift = 40; break;
            case 59: shift = 4; break;
            case 60: shift = 41; break;
            case 61: shift = 44; break;
            case 62: shift = 23; break;
            default: shift = 57; break;
        }
        int[] mask = new int[6];
        for (int i = 0; i < 6; i++) {
            // i = 0 reads bits 35 to 41 and i = 5 reads bits 0 to 6. For example, a group of 5
            // with a shift of 12 gives -7, which becomes 121.
            int value = (int) (key >>> 7 * (5 - i) & 0x7fL) - shift;
            if (value < 0) {
                value += 128;
            }
            mask[i] = value;
        }
        char[] chars = ((String) descriptor).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int value = mask[i % mask.length];
            // A zero mask entry ends decoding, leaving the remaining characters as they are.
            if (value == 0) {
                break;
            }
            chars[i] ^= value;
        }
        decodedNames[index] = new String(chars);
        return index;
    }

    @Override
    public boolean isDirty() {
        for (BoardView k : content.getChildren()) {
            if (k.isDirty()) {
                return false;
            }
        }
        return super.isDirty();
    }

    /**
     * The decoded descriptor reads: owner key in base 36, a separator of character code 8, the
     * field name, a separator, then the field type key. The search checks the current class, then
     * each of its interfaces recursively, then moves to the superclass. Reaching java.lang.Object
     * without a match throws RuntimeException. A found Field replaces the String in its slot, so
     * the next call returns it from the cache.
     */
    private static Field findFieldByKey(long key) {
        int index = decodeIndex(key);
        Object cached = decodeCache[index];
        if (cached instanceof String) {
            String descriptor = decodedNames[index];
            int start = descriptor.indexOf(8);
            Class<?> owner = loadClass(Long.parseLong(descriptor.substring(0, start), 36));
            start++;
            int end = descriptor.indexOf(8, start);
            String name = descriptor.substring(start, end);
            end++;
            Class<?> fieldType = loadClass(Long.parseLong(descriptor.substring(end), 36));
            Class<?> current = owner;
            while (true) {
                Field field = findDeclaredField(current, name, fieldType);
                if (field != null) {
                    decodeCache[index] = field;
                    return field;
                }
                Class<?>[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field inherited = findFieldInHierarchy(interfaces[i], name, fieldType);
                        if (inherited != null) {
                            decodeCache[index] = inherited;
                            return inherited;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName())
                            .append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                if (current == null) {
                    // An interface has no superclass, so the walk goes on from the class loaded by
                    // a fixed key.
                    current = loadClass(277239826911972L);
                }
            }
        }
        return (Field) cached;
    }

    @Override
    public void setToggled(boolean state) {
        if (this.isExpanded() != state) {
            this.toggle();
        }
    }

    /**
     * The descriptor reads: owner key, name, then one type key per parameter and one for the
     * return type, each followed by a separator. The method walks the class chain first and only
     * then the interfaces of each class in that chain, so a class's own method wins over an
     * interface's. A found Method is cached in its slot.
     */
    private static Method findMethodByKey(long key) {
        int index = decodeIndex(key);
        Object cached = decodeCache[index];
        if (cached instanceof String) {
            String descriptor = decodedNames[index];
            int start = descriptor.indexOf(8);
            Class<?> owner = loadClass(Long.parseLong(descriptor.substring(0, start), 36));
            start++;
            int end = descriptor.indexOf(8, start);
            String name = descriptor.substring(start, end);
            // The loop counts the separators after the name. With two parameters there are three
            // type entries, so count ends at 3 and parameterCount at 2.
            int count = -1;
            int position = end;
            do {
                count++;
                position++;
            } while ((position = descriptor.indexOf(8, position)) > -1);
            int parameterCount = count - 1;
            Class<?>[] parameters = new Class<?>[parameterCount];
            Class<?> returnType = null;
            int offset = end + 1;
            for (int i = 0; i < count; i++) {
                int next = descriptor.indexOf(8, offset);
                // Each entry is loaded in turn; the last one read is left in returnType.
                returnType = loadClass(Long.parseLong(descriptor.substring(offset, next), 36));
                if (i < parameterCount) {
                    parameters[i] = returnType;
                }
                offset = next + 1;
            }
            Class<?> current = owner;
            while (true) {
                Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameters);
                if (method != null) {
                    decodeCache[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    // The loaded class is not used; this only stops the class walk before the
                    // interface pass.
                    loadClass(277239826911972L);
                    break;
                }
            }
            Class<?> searched = owner;
            while (true) {
                Class<?>[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameters);
                        if (method != null) {
                            decodeCache[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    searched = loadClass(277239826911972L);
                }
            }
            // When nothing matches, the message lists the owner, the return type, the name and the
            // parameter types.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
                    .append(name).append('(');
            int i = 0;
            while (i < parameterCount) {
                buffer.append(parameters[i].getName());
                if (++i < parameterCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) cached;
    }

    public BlendRenderer getContent() {
        return this.content;
    }

    /**
     * Depth-first over the interface graph; the first match wins, in getInterfaces order.
     */
    private static Field findFieldInHierarchy(Class<?> type, String name, Class<?> descriptor) {
        Field field = findDeclaredField(type, name, descriptor);
        if (field != null) {
            return field;
        }
        Class<?>[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int index = 0; index < interfaces.length; index++) {
                Field nested = findFieldInHierarchy(interfaces[index], name, descriptor);
                if (nested != null) {
                    return nested;
                }
            }
        }
        return null;
    }

    /**
     * Ignores a child that is already attached, so the constructor and later calls cannot add it
     * twice.
     */
    public void addContentChild(BoardView k) {
        if (this.content.getChildren().contains(k))
            return;
        this.content.attachChild(k);
    }
    /**
     * A null color falls back to the renderer default. An expanded panel gets the given color on
     * the toggle border, a collapsed one a faint gray with alpha 32. The counter takes the color
     * in both states.
     */
    public void updateColor(Color color) {
        if (color == null) {
            color = AppController2.instance.getRenderer().instance.getDefaultColor();
        }
        this.getToggleButton().setFillColor((Color)null);
        if (this.isExpanded()) {
            this.getToggleButton().setBorderColor(color);
        } else {
            this.getToggleButton().setBorderColor( new Color(128, 128, 128, 32));
        }
        this.getLayout().setColor(color);
    }

    /**
     * Same depth-first interface walk as findFieldInHierarchy, but for methods.
     */
    private static Method findMethodInHierarchy(Class<?> type, String name, Class<?> returnType, int parameterCount, Class<?>[] parameters) {
        Method method = findDeclaredMethod(type, name, returnType, parameterCount, parameters);
        if (method != null) {
            return method;
        }
        Class<?>[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int index = 0; index < interfaces.length; index++) {
                Method nested = findMethodInHierarchy(interfaces[index], name, returnType, parameterCount, parameters);
                if (nested != null) {
                    return nested;
                }
            }
        }
        return null;
    }

    public double getHeight() {
        return height;
    }
    /**
     * Lets code in the same package rerun the private updateLayout.
     */
    static void relayout(CollapsiblePanel panel) {
        panel.updateLayout();
    }

    /**
     * Lets code in the same package reach the private notifyChildren.
     */
    static void propagateState(CollapsiblePanel panel, boolean enabled) {
        panel.notifyChildren(enabled);
    }

    @Override
    public void setVisible(boolean state) {
        // While enabled, and only if the content layer is enabled, draws a quad in the border
        // color across the content's width, inset 2 on each side. The GL toggles are undone in
        // reverse order afterward, and super.setVisible then runs in every case.
        if (this.isEnabled()) {
            GL11.glEnable(3042);
            GL11.glDisable(3553);
            GL11.glBlendFunc(770, 771);
            if (this.content.isEnabled()) {
                RenderUtil.drawQuad(this.borderColor, this.content.getLeft() + 2.0, this.getX() + this.getY(), this.content.getLeft() + this.content.getWidth() - 2.0, this.getX() + this.getY(), this.content.getLeft() + this.content.getWidth() - 2.0, this.getX() + this.getToggleButton().getY(), this.content.getLeft() + 2.0, this.getX() + this.getToggleButton().getY());
            }

            GL11.glEnable(3553);
            GL11.glDisable(3042);
        }
        super.setVisible(state);
    }
    public void setHidden(boolean b) {
        this.hidden = b;
    }
    public void setLayoutFlag(boolean state) {
        // Only sets the counter's active flag; the layout is not recomputed.
        this.counter.setActive(state);
    }
    public boolean isPinned() {
        return pinned;
    }
    /**
     * Example: height 40 and grip width 4 give a = 36, or 32 when the panel is not hidden and has
     * content. Only a pinned panel with an enabled service shows the counter and narrows the
     * toggle button further by the counter width.
     */
    private void updateLayout() {
        grip.setScale(this.height * 0.1);
        // Content is resized only while this panel owns it; children are resized in either case.
        if (this.content.getOwner().equals(this)) {
            this.content.setScale(this.getWidth() - 10.0);
        }

        for(BoardView k : this.content.getChildren()) {
            k.setScale(this.getWidth() - 10.0);
        }

        double a = this.height - this.grip.getWidth();
        if (!this.hidden && this.getContent().getChildren().size() > 0) {
            a -= this.grip.getWidth();
        }

        if (this.isPinned()) {
            if (this.service.isEnabled()) {
                this.shadow.setEnabled(true);
                this.toggleButton.setScale(a - this.counter.getWidth());
                this.root.setEnabled(true);
            }else {
                this.shadow.setEnabled(false);
                this.toggleButton.setScale(a);
            }
        } else {
            this.toggleButton.setScale(a);
            this.shadow.setEnabled(false);
        }
    }
    public void setPinned(boolean b) {
        // Takes effect at the next updateLayout, for example through setScale.
        pinned = b;
    }
    public void addContent() {
        this.addChild(this.content);
    }
    public BlendRenderer getPanel() {
        return this.root;
    }
    @Override
    public boolean hasContent() {
        return !this.content.isEnabled();
    }

    /**
     * Resolves the decoded name with Class.forName and caches the Class in its slot; a slot
     * already holding a Class is returned directly. A failure is rethrown as RuntimeException
     * carrying only the error text, not the cause.
     */
    private static Class<?> loadClass(long key) {
        int index = decodeIndex(key);
        Object descriptor = decodeCache[index];
        try {
            if (descriptor instanceof String) {
                Class<?> type = Class.forName(decodedNames[index]);
                decodeCache[index] = type;
                return type;
            }
        } catch (Exception error) {
            throw new RuntimeException(error.toString());
        }
        return (Class) descriptor;
    }

    @Override
    public void setActive(boolean state) {
        // Content is enabled when state is false. The grip background is then translucent black
        // with alpha 100, and transparent when state is true.
        this.content.setEnabled(!state);
        if (state) {
            this.grip.setBackground(new Color(0, 0, 0, 0));
        } else {
            this.grip.setBackground( new Color(0, 0, 0, 100));
        }
    }

    /**
     * Passes the given state to every layer of each child in the content area.
     * @param state the state to pass on
     */
    private void notifyChildren(boolean state) {
        // Reaches through each child to every layer it exposes, not just the children themselves.
        for(BoardView v : this.content.getChildren()) {
            for(Toggleable2 ls : v.getLayers()){
                ls.setActive(state);
            }
        }
    }
    @Override
    public void toggle() {
        // Goes through setExpanded so the toggle button and colors follow the new state.
        this.setExpanded(!this.isExpanded());
    }

    public ToggleButton getToggleButton() {
        return toggleButton;
    }

    /**
     * T is inferred as RuntimeException at the call site and the cast is unchecked after erasure,
     * so any Throwable escapes undeclared. The method never returns normally; its return type lets
     * callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
        throw (T) error;
    }

    /**
     * Cell 0 caches the linked call site. The first call builds it through bootstrapHandle with
     * the lookup, a name and stringSiteType. A LinkageError is cached too, so every later call
     * rethrows the same error.
     */
    private static String titleText(int key, long id) {
        CallLinkage cached = CallLinkage.cells.get(0);
        if (cached == null) {
            try {
                cached = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cached = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types to match (int, long)String exactly, which is why
            // the cast to String is there.
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(key, id);
        } catch (Throwable error) {
            throw CallLinkage.pass(error);
        }
    }

    /**
     * Cell 1 caches the handle of a static method of this class typed by bootstrapType. A
     * reflective failure is converted to a LinkageError by failure and cached like a success.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage cached = CallLinkage.cells.get(1);
        if (cached == null) {
            try {
                cached = CallLinkage.keep(1, MethodHandles.lookup().findStatic(CollapsiblePanel.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cached = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                cached = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * The call type shared by titleText and gripText.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Works like titleText but uses cell 2, so it links its own call site.
     */
    private static String gripText(int key, long id) {
        CallLinkage cached = CallLinkage.cells.get(2);
        if (cached == null) {
            try {
                cached = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cached = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(key, id);
        } catch (Throwable error) {
            throw CallLinkage.pass(error);
        }
    }

    /**
     * Cell 3 caches the handle of a static method of this class with callSiteType, which bootstrap
     * uses as the first target of each site.
     */
    private static MethodHandle callSiteHandle() {
        CallLinkage cached = CallLinkage.cells.get(3);
        if (cached == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle handle = lookup.findStatic(CollapsiblePanel.class, "", callSiteType());
                cached = CallLinkage.keep(3, handle, null);
            } catch (ReflectiveOperationException error) {
                cached = CallLinkage.keep(3, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                cached = CallLinkage.keep(3, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType callSiteType() {
        // Matches invokeBootstrap's parameters: lookup, site, name, type and the collected
        // arguments.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    /**
     * Holds either a linked value or the LinkageError hit while linking it.
     */
    private static final class CallLinkage {
        /**
         * Cells 0 to 3 are used by titleText, bootstrapHandle, gripText and callSiteHandle.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets the first writer win when threads race, and the stored entry is
         * returned, which may be another thread's.
         */
        static CallLinkage keep(int slot, Object value, LinkageError error) {
            CallLinkage linkage = new CallLinkage(value, error);
            cells.compareAndSet(slot, null, linkage);
            return cells.get(slot);
        }

        /**
         * A stored error is thrown on every call, so a failed link always fails the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap handle with (lookup, name, type). The result must be a CallSite
         * whose target type equals parameters[2], the requested MethodType. Errors pass through;
         * any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... parameters) {
            try {
                Object result = handle.invokeWithArguments(parameters);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(parameters[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static Object constant(MethodHandle handle, Object... parameters) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) parameters[2]).invoke(handle.invokeWithArguments(parameters));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the later checks override the earlier
         * ones, so each reflective exception maps to its linkage error, with
         * IncompatibleClassChangeError for the rest. The cause is the original cause if there is
         * one, else the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(error.getMessage());
            }
            linkage.initCause(error.getCause() == null ? error : error.getCause());
            return linkage;
        }

        /**
         * Rethrows any Throwable unchecked, like sneakyThrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
