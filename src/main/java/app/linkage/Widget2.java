/*
 * Implements a base UI widget that keeps its own bounds, a child list, a parent link, listeners,
 * key handlers and area handlers. Each frame, update() refreshes drag offsets, layout, pressed
 * state, children and a hover tooltip. hitTest() and handleKey() pass input to enabled children
 * first and then to the widget's own handlers. A static block of private helpers resolves classes,
 * fields and methods from encoded long keys into two shared caches. It then links them through
 * mutable call sites, which isVisible() uses while clipping. initCaches() must fill the caches
 * before any key is resolved.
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

/**
 * Area handlers keyed by rectangle; the LinkedHashMap keeps insertion order, which hitTest walks
 * in reverse, and putting an existing key again keeps its first position.
 */
public abstract class Widget2 implements BoardView, NodeGraph, Cloneable { private final Map<Rect3, PlacementHandler> handlers = new LinkedHashMap<>();
    /**
     * Starts at x and y of -10000 with zero width and height, so a new widget lies off screen and
     * containsPoint matches nothing until it is placed and sized.
     */
    private final Rect3 bounds = new Rect3(-10000d, -10000d, 0, 0);
    public Color color = Widget2.DEFAULT_COLOR;
    protected Stats layout;
    protected Size lastPosition;
    /**
     * Mouse movement since the previous update, in pixels; update() recomputes it only while the
     * widget is enabled and a previous position exists.
     */
    protected int offsetX = 0;
    protected int offsetY = 0;
    /**
     * Each listener receives this widget on every update() call, whether or not the widget is
     * enabled.
     */
    protected Set<Receiver> listeners = new HashSet<>();
    protected Set<Toggleable2> keyHandlers = new HashSet<>();
    /**
     * Live child list in insertion order; getAllNodes returns it directly, while getChildren
     * returns a filtered copy.
     */
    private List<BoardView> children = new ArrayList<>();
    /**
     * When set, isDirty also requires the input mouse position to lie strictly inside this
     * rectangle; setClipBounds pushes it down to every Widget2 child.
     */
    private Rect3 clipBounds = null;
    private Color fillColor = Widget2.DEFAULT_FILL_COLOR;
    private boolean enabled = true;
    private NodeGraph parent;
    private ReflectiveNode tag;
    private boolean visible = true;
    private TextLabel2 tooltip;
    private String text = "";
    /**
     * Counts consecutive hovered updates; isDirty going false resets it to zero.
     */
    private long hoverTicks;
    private boolean focused;
    private boolean clipping;
    private Color highlightColor;
    private boolean active = true;
    private static String label;
    // Resolved classes, fields and methods, indexed by decoded key
    private static final Object[] memberCache = new Object[4];
    // Decoded member descriptors, indexed by decoded key
    private static final String[] memberNames = new String[4];

    static {
        // Must run before any key is resolved, because every resolve step reads the slots that
        // initCaches fills.
        initCaches();

        if (getLabel() != null) {
            setLabel("");
        }
    }

    /**
     * Walks the parent chain through getPointer() and returns false as soon as this widget or any
     * ancestor reports disabled; a widget with no parent depends only on its own flag.
     */
    public boolean isEffectivelyEnabled() {
        if (!isEnabled()) return false;
        BoardView currentNode = getPointer();
        while (currentNode != null) {
            if (!currentNode.isEnabled()) return false;
            currentNode = currentNode.getPointer();
        }
        return true;
    }

    public void refreshTag() {
        if (getStyle() != null) {
            getStyle().getHoverColor();
        }
    }

    public Color getHighlightColor() {
        return highlightColor;
    }

    @Override
    public boolean isVisible() {
        // While clipping, the state comes from a linked call site
        if (isClipping() && !linkedCheck(238253508846104L)) {
            // Only this case ignores the focused flag; with clipping off, or when the linked check
            // returns true, the result is the flag set by setSelected.
            return true;
        }
        return focused;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setHighlightColor(Color highlightColor) {
        this.highlightColor = highlightColor;
    }

    /**
     * The bounds accessors map onto Rect3 as the code shows: setScale writes width, setOpacity
     * writes height, setRotation writes x and setY writes y, while getScale reads x, getX reads y,
     * getAngle reads width and getY reads height.
     */
    @Override
    public void setScale(double value) {
        bounds.setWidth(value);
    }

    public boolean hasChild(BoardView node) {
        return children.contains(node);
    }

    /**
     * Resolves a field once and then serves it from memberCache. A slot still holding a String is
     * unresolved; after the first success the slot holds the Field itself.
     */
    private static Field resolveField(long key) {
        int index = decodeIndex(key);
        Object cached = memberCache[index];
        if (cached instanceof String) {
            String descriptor = memberNames[index];
            // Descriptor layout is owner key in base 36, a separator of char code 8, the field
            // name, another separator, then the type key in base 36 to the end of the string.
            int start = descriptor.indexOf(8);
            Class<?> owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
            start++;
            int end = descriptor.indexOf(8, start);
            String name = descriptor.substring(start, end);
            end++;
            Class<?> type = resolveClass(Long.parseLong(descriptor.substring(end), 36));
            Class<?> current = owner;
            // Searches each class up the superclass chain, checking its declared fields first and
            // then its interfaces recursively, and stops with an exception once java.lang.Object
            // itself has been searched without a match.
            while (true) {
                Field field = findField(current, name, type);
                if (field != null) {
                    memberCache[index] = field;
                    return field;
                }
                Class<?>[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field inherited = findFieldInInterfaces(interfaces[i], name, type);
                        if (inherited != null) {
                            memberCache[index] = inherited;
                            return inherited;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
                            .append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }
                // A null superclass means the current class is an interface or Object's own
                // parent; the search then continues from the class resolved from a fixed key.
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(175077880878927L);
                }
            }
        }
        return (Field) cached;
    }

    @Override
    public Color getFillColor() {
        return color;
    }

    public TextLabel2 getTooltip() {
        return tooltip;
    }

    /**
     * Depth-first over the interface tree: the interface's own declared methods come first, then
     * each superinterface in declared order, and the first match wins.
     */
    private static Method findMethodInInterfaces(Class<?> owner, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
        Method method = findMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method inherited = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    @Override
    public void setSelected(boolean focused) {
        this.focused = focused;
    }

    /**
     * Sets this widget as the node's parent through addEvent before adding it, so the parent chain
     * used by isEffectivelyEnabled and isDirty includes this widget.
     */
    @Override
    public BoardView attachChild(BoardView node) {
        node.addEvent(this);
        children.add(node);
        return node;
    }

    @Override
    public void setOpacity(double value) {
        bounds.setHeight(value);
    }

    /**
     * Compares each child's style object with target through equals and returns the first match in
     * child order; a child whose getStyle() returns null would throw here.
     */
    public BoardView findChildByTag(ReflectiveNode target) {
        for (BoardView node : children) {
            if (node.getStyle().equals(target)) {
                return node;
            }
        }
        return null;
    }

    @Override
    public void setBorderColor(Color color) {
        this.color = color;
    }

    @Override
    public boolean containsPoint(int x, int y) {
        return bounds.contains(x, y);
    }

    /**
     * Same depth-first order as findMethodInInterfaces, but for fields matched by exact name and
     * type.
     */
    private static Field findFieldInInterfaces(Class<?> owner, String name, Class<?> type) {
        Field field = findField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field inherited = findFieldInInterfaces(interfaces[i], name, type);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    @Override
    public Set<Rect3> getHandlerBounds() {
        return handlers.keySet();
    }

    /**
     * Loads the class with Class.forName on the decoded name the first time and caches the Class;
     * slots seeded with a Class object skip loading entirely.
     */
    private static Class<?> resolveClass(long key) {
        int index = decodeIndex(key);
        Object cached = memberCache[index];
        Class<?> type;
        try {
            if (cached instanceof String) {
                type = Class.forName(memberNames[index]);
                memberCache[index] = type;
                return type;
            }
        } catch (Exception e) {
            // Only the exception's toString text is kept; the original exception is not attached
            // as a cause.
            throw new RuntimeException(e.toString());
        }
        type = (Class<?>) cached;
        return type;
    }

    /**
     * Seeds the four cache slots. A String marks a slot that still needs decoding and resolving.
     * Slot 1 is seeded with boolean.class and a preset name, so decodeIndex and resolveClass
     * return it without loading anything.
     */
    private static void initCaches() {
        Object[] cache = Widget2.memberCache;
        cache[0] = "";
        cache[1] = boolean.class;
        memberNames[1] = "java/lang/Boolean";
        cache[2] = "";
        cache[3] = "";
    }

    @Override
    public ReflectiveNode getStyle() {
        return tag;
    }

    @Override
    public void update() {
        // The tooltip is created once, on the first update, from the text stored so far; later
        // setText calls then go straight to the tooltip.
        if (tooltip == null) {
            tooltip = new TooltipLabel(this, text, LabelStyle.DEFAULT, 0.75);
            tooltip.setDrawBackground(true);
            tooltip.setOpacity(10.0);
            tooltip.setScale(getAngle());
        }
        for (Receiver listener : listeners) {
            listener.receive(this);
        }
        if (isEnabled()) {
            // Offsets are the current mouse position minus the one recorded at the end of the
            // previous update, for example mouse x 140 after 132 gives offsetX 8.
            if (lastPosition != null) {
                Size mouse = RenderUtil.getMousePosition();
                offsetY = mouse.height - lastPosition.height;
                offsetX = mouse.width - lastPosition.width;
            }
            // Layouts that are not DeferredStats are applied before children update; DeferredStats
            // layouts are applied at the very end, after children and the mouse position are
            // updated.
            if (!(layout instanceof DeferredStats) && layout != null) {
                layout.apply();
            }
            // A pressed widget is released on the first update where mouse button 0 is no longer
            // held.
            if (this instanceof PressableWidget && !InputState2.isButtonDown(0)) {
                ((PressableWidget) this).setPressed(false);
            }
            for (BoardView node : children) {
                node.update();
            }
            if (tooltip != null) {
                if (tooltip.getText3() != null && !tooltip.getText3().isEmpty()) {
                    if (isDirty()) {
                        // Show the tooltip after hovering for a while
                        if (hoverTicks++ >= 25L) {
                            tooltip.setEnabled(true);
                            Size mouse = RenderUtil.getMousePosition();
                            tooltip.setRotation(mouse.width + 8);
                            tooltip.setY(mouse.height + 2);
                            // Width is the rendered string width scaled by 0.7, so a
                            // 100-pixel-wide text gives a tooltip width of 70.
                            tooltip.setScale(getTool().getStringWidth(tooltip.getText3()) * 0.7);
                            GameHud.showTooltip(tooltip);
                        }
                    } else {
                        // Leaving the widget resets the counter, so the next hover waits the full
                        // delay again.
                        hoverTicks = 0L;
                        GameHud.hideTooltip(tooltip);
                    }
                } else {
                    GameHud.hideTooltip(tooltip);
                }
            }
            // Recorded after children update so the next call measures movement across exactly one
            // update.
            lastPosition = RenderUtil.getMousePosition();
            if (layout instanceof DeferredStats && layout != null) {
                layout.apply();
            }
        }
    }

    /**
     * Links once into a cached call site whose type takes a long and returns boolean, then invokes
     * its target with the key on every call. A linkage failure is stored in the cell, so every
     * later call rethrows the same error.
     */
    private static boolean linkedCheck(long key) {
        int index = 0;
        CallLinkage cell = CallLinkage.cells.get(index);

        if (cell == null) {
            try {
                // CallLinkage.site passes the lookup, name and type to the bootstrap handle and
                // checks that the result is a CallSite whose target has exactly checkType().
                Object site = CallLinkage.site(bootstrapCheckHandle(), MethodHandles.lookup(), "", checkType());
                cell = CallLinkage.keep(index, site, null);
            } catch (LinkageError failure) {
                cell = CallLinkage.keep(index, null, failure);
            }
        }

        // Whatever the target throws, checked exceptions included, reaches the caller unchanged
        // through CallLinkage.pass.
        try {
            CallSite site = (CallSite) cell.get();
            return (boolean) site.getTarget().invokeExact(key);
        } catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    /**
     * Looks up the static bootstrap method once and caches it in cell 1. A lookup failure is
     * turned into the matching LinkageError and cached, so it is rethrown on every later call.
     */
    private static MethodHandle bootstrapCheckHandle() {
        int index = 1;
        CallLinkage cell = CallLinkage.cells.get(index);

        if (cell == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(Widget2.class, "", bootstrapCheckType());
                cell = CallLinkage.keep(index, handle, null);
            } catch (ReflectiveOperationException failure) {
                cell = CallLinkage.keep(index, null, CallLinkage.failure(failure));
            } catch (LinkageError failure) {
                cell = CallLinkage.keep(index, null, failure);
            }
        }

        return (MethodHandle) cell.get();
    }

    /**
     * Matches bootstrapCallSite's parameter list (Lookup, String, MethodType) returning CallSite.
     */
    private static MethodType bootstrapCheckType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType checkType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = long.class;
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Same caching pattern as bootstrapCheckHandle, using cell 2, for the method whose signature
     * matches invokeBootstrap.
     */
    private static MethodHandle bootstrapSpreadHandle() {
        int index = 2;
        CallLinkage cell = CallLinkage.cells.get(index);

        if (cell == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(Widget2.class, "", bootstrapSpreadType());
                cell = CallLinkage.keep(index, handle, null);
            } catch (ReflectiveOperationException failure) {
                cell = CallLinkage.keep(index, null, CallLinkage.failure(failure));
            } catch (LinkageError failure) {
                cell = CallLinkage.keep(index, null, failure);
            }
        }

        return (MethodHandle) cell.get();
    }

    /**
     * Matches invokeBootstrap: lookup, the site to relink, name, type and the collected call
     * arguments.
     */
    private static MethodType bootstrapSpreadType() {
        Class<?>[] parameters = new Class<?>[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = MutableCallSite.class;
        parameters[2] = String.class;
        parameters[3] = MethodType.class;
        parameters[4] = Object[].class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The unchecked cast to T lets a checked Throwable leave a method that declares none; the
     * RuntimeException return type lets callers write throw in front of the call.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable failure) throws T {
        throw (T) failure;
    }

    public static void setLabel(String value) {
        label = value;
    }

    @Override
    public double getScale() {
        return bounds.getX();
    }

    @Override
    public void setRotation(double value) {
        bounds.setX(value);
    }

    @Override
    public double getAngle() {
        return bounds.getWidth();
    }

    /**
     * Starts testing at the parent's parent and returns the first DraggableWindow found further
     * up; returns null when the widget has no parent or no such ancestor.
     */
    public DraggableWindow findParentWindow() {
        if (Widget2.this.getPointer() != null) {
            NodeGraph ng = Widget2.this.getPointer();
            while (ng != null) {
                ng = ng.getPointer();
                if (ng != null && ng instanceof DraggableWindow) return (DraggableWindow) ng;
            }
        }
        return null;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public static String getLabel() {
        return label;
    }

    /**
     * Reports whether the mouse is over this widget and the widget may react to it; update() uses
     * it for the tooltip and hitTest for area handlers.
     */
    @Override
    public boolean isDirty() {
        // An inactive widget never counts as hovered, whatever the mouse does.
        if (!active) return false;

        boolean hit = true;

        // For a widget inside a window, the root of its parent chain must be the widget the HUD
        // reports as hovered, so overlapping windows do not both react. Roots that are not windows
        // always pass.
        if (!(this instanceof DraggableWindow)) {
            GameHud hud = AppController2.instance.getModules().getModule(GameHud.class);
            BoardView shadesOfBlue = this;

            while (shadesOfBlue.getPointer() != null) {
                shadesOfBlue = shadesOfBlue.getPointer();
            }
            hit = !(shadesOfBlue instanceof DraggableWindow) || shadesOfBlue.equals(hud.getHoveredWidget());
        }

        Size size = RenderUtil.getMousePosition();

        // The clip test uses strict bounds and the input-state coordinates. For example, a clip
        // with x 10 and width 20 accepts mouse x from 11 to 29, and the widget's own bounds must
        // also contain the render-side mouse position.
        if (clipBounds != null) {
            int x = InputState2.getMouseX();
            int y = InputState2.getMouseY();
            return x > clipBounds.getX() && y > clipBounds.getY() &&
                    x < clipBounds.getX() + clipBounds.getWidth() && y < clipBounds.getY() + clipBounds.getHeight()
                    && hit && containsPoint(size.width, size.height);
        }

        return hit && containsPoint(size.width, size.height);
    }

    @Override
    public Set<Receiver> getListeners() {
        return listeners;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public double getX() {
        return bounds.getY();
    }

    /**
     * Text set before the first update is stored and used when update() creates the tooltip; after
     * that it goes to the tooltip and the stored field stays unchanged.
     */
    public void setText(String value) {
        if (tooltip != null) {
            tooltip.setText3(value);
        } else {
            text = value;
        }
    }

    @Override
    public double getY() {
        return bounds.getHeight();
    }

    @Override
    public void setY(double value) {
        bounds.setY(value);
    }

    /**
     * Resolves a method once and caches it like resolveField. The descriptor holds the owner key,
     * the name, then type keys each followed by a separator, with the return type last.
     */
    private static Method resolveMethod(long key) {
        int index = decodeIndex(key);
        Object cached = memberCache[index];
        if (cached instanceof String) {
            String descriptor = memberNames[index];
            int start = descriptor.indexOf(8);
            Class<?> owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
            start++;
            int end = descriptor.indexOf(8, start);
            String name = descriptor.substring(start, end);
            // Count the type keys after the name; the last one is the return type
            int typeCount = -1;
            int position = end;
            do {
                typeCount++;
                position++;
            } while ((position = descriptor.indexOf(8, position)) > -1);
            // Example: three type keys after the name, each followed by a separator, give
            // typeCount 3, so the first two become parameter types and the third is the return
            // type.
            int parameterCount = typeCount - 1;
            Class<?>[] parameterTypes = new Class<?>[parameterCount];
            Class<?> returnType = null;
            int cursor = end + 1;
            for (int i = 0; i < typeCount; i++) {
                int next = descriptor.indexOf(8, cursor);
                returnType = resolveClass(Long.parseLong(descriptor.substring(cursor, next), 36));
                if (i < parameterCount) {
                    parameterTypes[i] = returnType;
                }
                cursor = next + 1;
            }
            // The first pass checks only declared methods along the superclass chain; interfaces
            // are searched in a second pass, so a class method always wins over an interface
            // method with the same signature.
            Class<?> current = owner;
            while (true) {
                Method method = findMethod(current, name, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    memberCache[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                // On a null superclass the fixed-key class is resolved, which fills its cache
                // slot, and the first pass ends.
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(175077880878927L);
                    break;
                }
            }
            // The second pass searches the interfaces of each class in the chain depth-first,
            // starting from the owner, until java.lang.Object has been checked.
            Class<?> searched = owner;
            while (true) {
                Class<?>[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
                        if (method != null) {
                            memberCache[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(175077880878927L);
                }
            }
            // The message lists owner, return type, name and parameter types so a failed match can
            // be traced to its descriptor.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
                    .append(name).append('(');
            int i = 0;
            while (i < parameterCount) {
                buffer.append(parameterTypes[i].getName());
                if (++i < parameterCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) cached;
    }

    @Override
    public Set<Toggleable2> getLayers() {
        return keyHandlers;
    }

    /**
     * Builds a new list on each call with only the enabled children; changing it does not change
     * the widget, unlike the list from getAllNodes.
     */
    @Override
    public List<BoardView> getChildren() {
        List<BoardView> visibleChildren = new ArrayList<>();
        for (BoardView node : children) {
            if (node.isEnabled()) visibleChildren.add(node);
        }
        return visibleChildren;
    }

    @Override
    public void setStyleObject(ReflectiveNode style) {
        tag = style;
    }

    public void addKeyHandler(Toggleable2 handler) {
        keyHandlers.add(handler);
    }

    /**
     * Runs on the first call through a site made by bootstrapCallSite. It resolves the real member
     * handle, installs it as the site's new target so later calls skip this step, and then
     * performs the current call.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            // The last argument carries the key of the member to link
            MethodHandle handle = resolveHandle(caller, site, name, type, ((Long) args[args.length - 1]).longValue());
            // explicitCastArguments adapts the resolved handle to the site's exact type, including
            // boxing and primitive conversions, so setTarget accepts it.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The handle still takes the trailing key argument, which dropArguments ignores, so
            // the whole collected argument array is spread back into it.
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable failure) {
            throw sneakyThrow(failure);
        }
    }

    /**
     * The first character of the call-site name selects the member kind. Four characters mean a
     * field getter, setter, static getter or static setter; 'n' means a virtual method, 'k' a
     * static method, and any other character a special invocation.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, long key) {
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != '\u00da' && kind != '\u00db' && kind != 'F' && kind != '\u00ea') {
                method = resolveMethod(key);
                Class<?> owner = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'n') {
                    handle = caller.findVirtual(owner, memberName, methodType);
                } else if (kind == 'k') {
                    handle = caller.findStatic(owner, memberName, methodType);
                } else {
                    // Uses the owner as the special caller, which binds the call to the owner's
                    // own implementation without virtual dispatch.
                    handle = caller.findSpecial(owner, memberName, methodType, owner);
                }
            } else {
                field = resolveField(key);
                Class<?> owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class<?> fieldType = field.getType();
                if (kind == '\u00da') {
                    handle = caller.findGetter(owner, memberName, fieldType);
                } else if (kind == '\u00db') {
                    handle = caller.findSetter(owner, memberName, fieldType);
                } else if (kind == 'F') {
                    handle = caller.findStaticGetter(owner, memberName, fieldType);
                } else {
                    handle = caller.findStaticSetter(owner, memberName, fieldType);
                }
            }
            // Appends an ignored long parameter in the last position, because every linked call
            // passes its member key as the final argument.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Pre-order walk: the node is visited before its children. Slot2 and ListPanel2 nodes are
     * visited but not entered, list views and windows are entered through their content and inner
     * panels, and other graphs through all their nodes, disabled ones included.
     */
    public void visitTree(BoardView node, Consumer<BoardView> consumer) {
        consumer.accept(node);
        if (node instanceof Slot2 || node instanceof ListPanel2) {
        } else if(node instanceof ListView) {
            ListView listView = (ListView) node;
            for (BoardView child : listView.getContent().getAllNodes()) visitTree(child, consumer);
        } else if (node instanceof DraggableWindow) {
            DraggableWindow window = (DraggableWindow) node;
            for (BoardView child : window.getInnerPanel().getAllNodes()) visitTree(child, consumer);
        } else if (node instanceof NodeGraph) {
            NodeGraph graph = (NodeGraph) node;
            for (BoardView child : graph.getAllNodes()) visitTree(child, consumer);
        }
    }

    // Decodes the cache index from a key and, on first use, the descriptor stored at it
    private static int decodeIndex(long key) {
        // The top 18 bits select the cache slot, so keys for this class must fall between 0 and 3
        // there.
        int index = (int) (key >>> 46);
        if (memberNames[index] != null) {
            return index;
        }
        Object cached = memberCache[index];
        // A slot already holding a resolved Class, Field or Method needs no descriptor, so
        // decoding is skipped.
        if (!(cached instanceof String)) {
            return index;
        }
        int shift;
        // Bits 42 to 47 select one of 64 shift values from the table; any value from 63 up falls
        // to the default.
        switch ((int) (key >>> 42 & 0x3fL)) {
            case 0: shift = 1; break;
            case 1: shift = 49; break;
            case 2: shift = 22; break;
            case 3: shift = 53; break;
            case 4: shift = 44; break;
            case 5: shift = 7; break;
            case 6: shift = 60; break;
            case 7: shift = 6; break;
            case 8: shift = 5; break;
            case 9: shift = 9; break;
            case 10: shift = 63; break;
            case 11: shift = 38; break;
            case 12: shift = 56; break;
            case 13: shift = 61; break;
            case 14: shift = 57; break;
            case 15: shift = 34; break;
            case 16: shift = 48; break;
            case 17: shift = 51; break;
            case 18: shift = 29; break;
            case 19: shift = 20; break;
            case 20: shift = 45; break;
            case 21: shift = 58; break;
            case 22: shift = 40; break;
            case 23: shift = 19; break;
            case 24: shift = 32; break;
            case 25: shift = 43; break;
            case 26: shift = 50; break;
            case 27: shift = 25; break;
            case 28: shift = 13; break;
            case 29: shift = 2; break;
            case 30: shift = 11; break;
            case 31: shift = 30; break;
            case 32: shift = 17; break;
            case 33: shift = 33; break;
            case 34: shift = 42; break;
            case 35: shift = 12; break;
            case 36: shift = 41; break;
            case 37: shift = 31; break;
            case 38: shift = 10; break;
            case 39: shift = 18; break;
            case 40: shift = 37; break;
            case 41: shift = 39; break;
            case 42: shift = 62; break;
            case 43: shift = 21; break;
            case 44: shift = 24; break;
            case 45: shift = 36; break;
            case 46: shift = 14; break;
            case 47: shift = 3; break;
            case 48: shift = 54; break;
            case 49: shift = 4; break;
            case 50: shift = 23; break;
            case 51: shift = 35; break;
            case 52: shift = 52; break;
            case 53: shift = 55; break;
            case 54: shift = 15; break;
            case 55: shift = 28; break;
            case 56: shift = 8; break;
            case 57: shift = 26; break;
            case 58: shift = 46; break;
            case 59: shift = 59; break;
            case 60: shift = 27; break;
            case 61: shift = 0; break;
            case 62: shift = 47; break;
            default: shift = 16; break;
        }
        int[] mask = new int[6];
        for (int i = 0; i < 6; i++) {
            // Splits the low 42 bits into six 7-bit groups, most significant first, and subtracts
            // the shift modulo 128. For example, a group of 3 with a shift of 5 gives 126.
            int value = (int) (key >>> 7 * (5 - i) & 0x7fL) - shift;
            if (value < 0) {
                value += 128;
            }
            mask[i] = value;
        }
        char[] chars = ((String) cached).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int value = mask[i % mask.length];
            // A zero mask value stops decoding, leaving the remaining characters as they are.
            if (value == 0) {
                break;
            }
            chars[i] ^= value;
        }
        // Storing the decoded descriptor makes every later call for this slot return at the first
        // check.
        memberNames[index] = new String(chars);
        return index;
    }

    /**
     * Only fields declared directly on owner are checked, matched by exact name and identical
     * type; inherited fields are left to the callers' walks.
     */
    private static Field findField(Class<?> owner, String name, Class<?> type) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Matches declared methods by name, identical return type, parameter count and each identical
     * parameter type; no widening or subtype matching is done.
     */
    private static Method findMethod(Class<?> owner, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getReturnType() != returnType) continue;
            Class<?>[] actualParameterTypes = method.getParameterTypes();
            if (actualParameterTypes.length != parameterCount) continue;
            boolean matches = true;
            for (int i = 0; i < parameterCount; i++) {
                if (actualParameterTypes[i] != parameterTypes[i]) {
                    matches = false;
                    break;
                }
            }
            if (matches) return method;
        }
        return null;
    }

    @Override
    public void removeChild(BoardView node) {
        children.remove(node);
    }

    /**
     * Recursively calls setEnabled3(false) on every Togglable in the subtree of other, skipping
     * the node that accepted the click and the subtree below it.
     */
    private void unfocusOthers(BoardView node, BoardView other) {
        if (other.equals(node)) return;

        if (other instanceof Togglable) {
            Togglable toggleable = (Togglable) other;
            toggleable.setEnabled3(false);
        }

        if (other instanceof NodeGraph) {
            NodeGraph graph = (NodeGraph) other;
            for (BoardView child : graph.getAllNodes()) unfocusOthers(node, child);
        }
    }

    @Override
    public void setColor(Color fillColor) {
        this.fillColor = fillColor;
    }

    /**
     * Offers the key to each enabled child in list order and stops at the first one that consumes
     * it; a disabled widget consumes nothing.
     */
    @Override
    public boolean handleKey(char c, int keyCode) {
        if (!isEnabled()) return false;
            List<BoardView> nodeCache = getAllNodes();
            for (BoardView node : nodeCache) {
                if (node.isEnabled()) {
                    if (node.handleKey(c, keyCode)) {
                        return true;
                    }
                }
            }
        return false;
    }

    @Override
    public void addHandler(Rect3 area, PlacementHandler handler) {
        handlers.put(area, handler);
    }

    /**
     * Children get the click first. When one accepts it, every other child subtree has its
     * Togglables switched off, and the widget's own handlers are not asked.
     */
    @Override
    public boolean hitTest(int x, int y, int button) {
        if (isEnabled()) {
                for (BoardView node : children) {
                if (node.hitTest(x, y, button)) {
                    for (BoardView other : children) {
                        unfocusOthers(node, other);
                    }
                    return true;
                }
            }

            if (isDirty()) {
                    // Handlers added last are checked first
                    List<Map.Entry<Rect3, PlacementHandler>> entries = new ArrayList<>(handlers.entrySet());
                    ListIterator<Map.Entry<Rect3, PlacementHandler>> listIterator = entries.listIterator(handlers.size());
                    while (listIterator.hasPrevious()) {
                        Map.Entry<Rect3, PlacementHandler> entry = listIterator.previous();
                        Rect3 key = entry.getKey();
                        PlacementHandler value = entry.getValue();
                        // A null handler ends the search and reports the click as handled without
                        // calling anything.
                        if (value == null) return true;
                        // A null rectangle accepts a click anywhere on the widget.
                        if (key == null) {
                            value.handle(this, x, y, button);
                            return true;
                        }
                        // Handler rectangles are relative to the widget: they are moved by the
                        // bounds' x and y, as returned by getScale and getX, before the mouse
                        // test.
                        if (key.translated(getScale(), getX()).containsPoint(RenderUtil.getMousePosition())) {
                            value.handle(this, x, y, button);
                            return true;
                        }
                    }
            }
        }
        return false;
    }

    /**
     * Sets the parent and adds each node in array order, the same as calling attachChild on each,
     * and returns the same array.
     */
    public BoardView[] addChildren(BoardView[] nodes) {
        for (BoardView node : nodes) {
            node.addEvent(this);
            children.add(node);
        }
        return nodes;
    }

    /**
     * Unlike attachChild, this does not call addEvent, so the inserted node's parent link is left
     * as it was.
     */
    @Override
    public BoardView insertChild(int index, BoardView node) {
        children.add(index, node);
        return node;
    }

    /**
     * Passes the state to every child, enabled or not, but only while this widget is enabled.
     */
    @Override
    public void propagateState(boolean state) {
        if (isEnabled()) {
            for (BoardView node : children) {
                node.propagateState(state);
            }
        }
    }

    @Override
    public void addListener(Receiver listener) {
        listeners.add(listener);
    }

    /**
     * Creates a mutable call site whose first target gathers all call arguments into an Object
     * array and calls invokeBootstrap with the lookup, site, name and type bound in front.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            // asCollector packs the site's parameters into one array and insertArguments binds the
            // first four, leaving a handle that explicitCastArguments fits to the site type.
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapSpreadHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, caller, site, name, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    /**
     * Registers this widget with the Stats object before storing it as the layout that update()
     * applies.
     */
    @Override
    public void setCursor(Stats t) {
        t.add(this);
        this.layout = t;
    }

    @Override
    public void addEvent(NodeGraph q) {
        parent = q;
    }

    /**
     * Children are updated first and this widget last, so a whole subtree shares one clip
     * rectangle; null removes the clip from all of them.
     */
    public void setClipBounds(Rect3 n) {
        for (BoardView node : children) {
            if (node instanceof Widget2) {
                Widget2 widget = (Widget2) node;
                widget.setClipBounds(n);
            }
        }
        clipBounds = n;
    }

    @Override
    public NodeGraph getPointer() {
        return parent;
    }

    @Override
    public Stats getCursor() {
        return layout;
    }

    public boolean isClipping() {
        return clipping;
    }

    @Override
    public BoardView copy() {
        return clone();
    }

    public Rect3 getClipBounds() {
        return clipBounds;
    }

    public String getText() {
        return text;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public void clearChildren() {
        children.clear();
    }

    public void setClipping(boolean clipping) {
        this.clipping = clipping;
    }

    @Override
    public boolean isSelected() {
        return visible;
    }

    /**
     * Object.clone copies fields shallowly, so the copy shares bounds, handlers, listener and
     * key-handler sets, layout and tooltip with the original. Only the child list is rebuilt.
     */
    @Override
    public Widget2 clone() {
        try {
            Widget2 copy = (Widget2) super.clone();
            // Only Widget2 children are cloned, each recursively; children of other types are left
            // out of the copy.
            copy.children = new ArrayList<>();
            for (BoardView node : children) {
                if (node instanceof Widget2) {
                    Widget2 child = (Widget2) node;
                    copy.children.add(child.clone());
                }
            }
            return copy;
        } catch (Exception e) {
            // A failure is logged and the method then returns null, so callers of clone and copy
            // must handle null.
            AppController2.logException(e);
        }
        return null;
    }

    @Override
    public Rect3 getRoot() {
        return bounds;
    }

    @Override
    public Color getHoverColor() {
        return fillColor;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public FontRenderer2 getTool() {
        return AppController2.instance.getRenderer().getFontRenderer();
    }

    /**
     * Returns the live list, so changes made through it change this widget's children directly.
     */
    @Override
    public List<BoardView> getAllNodes() {
        return children;
    }

    /**
     * Holds one linked value or one linkage failure for a cell. Once stored, a cell never changes,
     * so every call after the first sees the same result.
     */
    private static final class CallLinkage {
        /**
         * Cell 0 holds the check call site, cell 1 the check bootstrap handle and cell 2 the
         * spread bootstrap handle.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first value stored for a cell; a thread that loses the race
         * gets the winner's entry back, so all callers agree.
         */
        static CallLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored failure is thrown again on each read rather than returning null.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap and checks that it returns a CallSite whose target type equals the
         * requested type in arguments[2]. Errors pass through unchanged, and any other throwable
         * becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap that takes a Lookup first and at least two parameters, then passes
         * its result through an identity handle for the class in arguments[2], which casts it to
         * that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to the linkage error it matches: a LinkageError cause is
         * returned as is, access, missing-method and missing-field failures get their error types,
         * and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as sneakyThrow; its return type lets call sites write throw
         * before it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
