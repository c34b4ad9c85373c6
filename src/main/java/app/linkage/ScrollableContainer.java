/*
 * Shows child widgets in a fixed-height viewport and scrolls them when the laid-out content is
 * taller than viewportHeight. It also resolves reflective members and call sites from packed long
 * keys. LayoutEngine positions the children, and setScrollOffset shifts each one from its laid-out
 * y, so every scroll source goes through one clamp. Each tick applies any deferred refresh, sets
 * overflowing, runs updateContent, scissors to the viewport, ticks the children and then draws the
 * thumb. Input arrives as wheel deltas in processInput and as thumb presses in handleEvent, which
 * updateDrag follows up during tick. On the static side, resolveString and the bootstrap methods
 * use CallLinkage cells and mutable call sites; decodeIndex, resolveClass, resolveField and
 * resolveMethod turn a key into a cached Class, Field or Method.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.IntBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GLContext;

public abstract class ScrollableContainer extends Widget3 {
    /**
     * One slot per key: either a String entry still waiting to be resolved, or the Class, Field or
     * Method it became. Resolvers overwrite the slot so later lookups skip the search.
     */
    private static final Object[]       resolvedMembers = new Object[5];
    /**
     * Decoded text for each slot, filled by decodeIndex. A non-null entry tells decodeIndex the
     * slot was already processed.
     */
    private static final String[]       decodedStrings = new String[5];
    private static boolean              initialized;
    /**
     * Owns the children and their laid-out rectangles. getChildren and setScrollOffset both read
     * from it.
     */
    private              LayoutEngine   childList;
    /**
     * Visible height of the scrolling area. Content taller than this turns on overflowing,
     * clipping and the thumb.
     */
    public              double          viewportHeight;
    /**
     * When false, scrollBy ignores requests, except for the container types listed there.
     */
    private              boolean         dragEnabled;
    /**
     * Set by handleEvent when a press lands on the thumb. Cleared by updateDrag once the left
     * button is released.
     */
    private              boolean         dragPending;
    /**
     * Mouse position from the previous drag step. updateDrag takes the vertical difference from
     * it, then replaces it.
     */
    private              Size            lastMousePos;
    /**
     * Screen rectangle of the scroll thumb. tick rebuilds it on every overflowing frame, and
     * processInput and handleEvent test the mouse against it.
     */
    protected            Rect3           hitBounds;
    /**
     * Optional scissor rectangle. When set, it replaces the viewport-derived clip, and the
     * background is drawn after clipping instead of before.
     */
    private              Rect3           clipRect;
    /**
     * Kept in the range from -(height - viewportHeight) up to 0. Zero shows the top of the
     * content, and more negative values move the children up.
     */
    private              double          scrollOffset;
    /**
     * Box drawn just below the scroll bar while the content is scrolled.
     */
    private              ColoredBox      scrollTrack;
    private              ChildWidget     scrollBar;
    /**
     * Recomputed at the start of every tick as content height greater than viewportHeight.
     */
    protected            boolean         overflowing;
    private              boolean         dirty;
    /**
     * Deferred layout request. The next tick or pause runs refresh once and then clears it.
     */
    private              boolean         needsRefresh;

    static {
        // Fills the resolver slots before anything can call resolveString or the other resolvers.
        initResolvers();
        // needsInit returns the negation of initialized, so setInitialized runs only when
        // needsInit reports false.
        if (!needsInit()) {
            setInitialized(true);
        }
    }

    public ScrollableContainer() {
        // Default viewport of 300 units. Subclasses can change it through setViewportHeight.
        this.viewportHeight = 300.0;
        this.scrollTrack = new ColoredBox(Palette2.accent);
        this.childList = new LayoutEngine(this);
        this.hitBounds = new Rect3(0.0, 0.0, 0.0, 0.0);
        this.dragEnabled = true;
    }

    @Override
    public List<Widget3> getChildren() {
        return this.childList.nodes();
    }

    public void setScrollBar(final ChildWidget scrollBar) {
        this.scrollBar = scrollBar;
        // The layout argument is produced through the cached call site in resolveString. It is
        // passed on to the layout engine unchanged.
        final String layoutArgument = resolveString(5131, 327202513692192L);
        // Registers the bar like any other child, but setScrollOffset skips ChildWidget children,
        // so the bar stays in place while content moves.
        this.addChildWithArgs(scrollBar, layoutArgument);
    }

    /**
     * Subclass hook run from reset.
     */
    public abstract void updateState();

    /**
     * Subclass hook run from start, which tick calls every frame before drawing.
     */
    public abstract void updateContent();

    /**
     * Subclass hook run from pause, after any pending refresh.
     */
    public abstract void renderContent();

    public void setScrollOffset(final double offset) {
        double scrollOffset = offset;
        // Upper clamp: content can't be pulled below its resting position.
        if (scrollOffset > 0.0) {
            scrollOffset = 0.0;
        }
        // Lower clamp. Example: height 500, viewportHeight 300 gives a limit of -200, so a request
        // of -250 becomes -200 and a request of 50 becomes 0.
        if (scrollOffset < -(this.getHeight() - this.viewportHeight)) {
            scrollOffset = -(this.getHeight() - this.viewportHeight);
        }
        this.scrollOffset = scrollOffset;
        final Iterator<Widget3> iterator = this.getChildren().iterator();
        while (iterator.hasNext()) {
            final Widget3 widget3 = iterator.next();
            if (widget3 instanceof ChildWidget) {
                continue;
            }
            // Each position is rebuilt from the layout rectangle plus the offset rather than
            // shifted by a delta. Repeated calls therefore don't accumulate error, but the layout
            // results must already contain every child.
            widget3.setBrake(((Rect3) this.getChildList().getResults().get(widget3)).getY() + scrollOffset);
        }
    }

    public void addPendingChildren() {
        // Iterates over a snapshot because addChild removes the widget from the live child list,
        // and each removal also triggers a full refresh.
        final Iterator<Widget3> iterator = new CopyOnWriteArrayList<Widget3>(this.getChildren()).iterator();
        while (iterator.hasNext()) {
            final Widget3 widget3 = iterator.next();
            // Only interactive children go through addChild, which removes them from the layout
            // engine.
            if (widget3.isInteractive()) {
                this.addChild(widget3);
            }
        }
    }

    public void clearChildren() {
        // Copies the list first so that removal through addChild does not disturb the iteration.
        // Each child removed costs one refresh.
        final Iterator<Widget3> iterator = new CopyOnWriteArrayList<Widget3>(this.getChildren()).iterator();
        while (iterator.hasNext()) {
            this.addChild(iterator.next());
        }
    }

    public void setChildList(final LayoutEngine childList) {
        this.childList = childList;
    }

    public LayoutEngine getChildList() {
        return this.childList;
    }

    public double getViewportHeight() {
        return this.viewportHeight;
    }

    public void setViewportHeight(final double viewportHeight) {
        this.viewportHeight = viewportHeight;
    }

    public static boolean isInitialized() {
        return ScrollableContainer.initialized;
    }

    public static void setInitialized(final boolean initialized) {
        ScrollableContainer.initialized = initialized;
    }

    /**
     * Returns true while initialized is false.
     */
    public static boolean needsInit() {
        final boolean initialized = isInitialized();
        try {
            if (!initialized) {
                return true;
            }
            return false;
        }
        catch (LinkFailure linkFailure) {
            throw wrapException(linkFailure);
        }
    }

    public double getScrollOffset() {
        return this.scrollOffset;
    }

    public void setClipRect(final Rect3 clipRect) {
        this.clipRect = clipRect;
    }

    public boolean isOverflowing() {
        return this.overflowing;
    }

    public void setOverflowing(final boolean overflowing) {
        this.overflowing = overflowing;
    }

    public boolean isDirty() {
        return this.dirty;
    }

    public void setDirty(final boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * The argument is the target offset, not a step. Callers pass getScrollOffset() plus their
     * delta, and setScrollOffset clamps it.
     */
    public void scrollBy(final double offset) {
        // Blocks scrolling while any widget holds focus, when the content fits in the viewport, or
        // when dragging is disabled.
        if (GameHud.focusedWidget != null || this.getHeight() < this.viewportHeight || !this.dragEnabled) {
            // Some container types always scroll, even while another widget has focus.
            if (!(this instanceof Gauge) && !(this instanceof ModuleList2) && !(this instanceof SlideInPanel)
                    && !(this instanceof HudOverlay2)) {
                return;
            }
        }
        this.setScrollOffset(offset);
    }

    public Rect3 getHitBounds() {
        return this.hitBounds;
    }

    public void drawHitShadow() {
        // Draws the thumb at hitBounds with the accent colour.
        RenderUtil.drawDefaultShadowRect(this.hitBounds.getX(), this.hitBounds.getY(), this.hitBounds.getWidth(), this.hitBounds.getHeight(), Palette2.accent, false, 1.0f, 0.5f);
    }

    public void setDragEnabled(final boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    public ChildWidget getScrollBar() {
        return this.scrollBar;
    }

    public void drawScrollBar(final boolean clipped) {
        // Background frame with 2 units of padding. When clipped, it covers only the viewport
        // height instead of the full content height. The boolean argument reports whether a scroll
        // bar is attached.
        RenderUtil.drawDefaultShadowRect(this.getGear(), this.getRpm(), this.getWidth(), clipped ? (this.viewportHeight + 2.0) : (this.getHeight() + 2.0), this.getColor(), this.getScrollBar() != null, 2.0f, 1.0f);
    }

    @Override
    public Rect3 getBounds() {
        // While overflowing, the reported bounds stop at the viewport, so hit tests below it miss
        // this container.
        if (this.overflowing) {
            return new Rect3(this.getGear(), this.getRpm(), this.getWidth(), this.getViewportHeight());
        }
        return new Rect3(this.getGear(), this.getRpm(), this.getWidth(), this.getHeight());
    }

    @Override
    public void processInput() {
        final int wheelDelta = InputState2.getWheelDelta();
        if (wheelDelta != 0) {
            // Integer division: a wheel delta of 120 scrolls by 5 units, and any delta between -23
            // and 23 scrolls by 0.
            this.scrollBy(this.getScrollOffset() + wheelDelta / 24);
        }
        // The mouse is over the thumb, so input is not passed on to super; only the wheel handling
        // above applies.
        if (this.hitBounds.containsPoint(RenderUtil.getMousePosition())) {
            return;
        }
        super.processInput();
    }

    public void markRefresh() {
        this.needsRefresh = true;
    }

    public void refresh() {
        try {
            GLContext.getCapabilities();
        }
        catch (Exception ex) {
            // Without a current GL context the layout is redone on the next frame.
            this.markRefresh();
            return;
        }
        // Lays out from scratch before offsets are reapplied, because setScrollOffset reads the
        // new layout results.
        this.getChildList().reset();
        this.getChildList().layout();
        // Reapplies the current offset so it is clamped against the new content height and the
        // children are moved to the fresh layout.
        this.scrollBy(this.getScrollOffset());
        final Iterator<Widget3> iterator = this.getChildren().iterator();
        while (iterator.hasNext()) {
            final Widget3 widget3 = iterator.next();
            // Nested containers re-lay out as well, since their sizes feed into this container's
            // layout.
            if (widget3 instanceof ScrollableContainer) {
                ((ScrollableContainer)widget3).refresh();
            }
        }
    }

    private void updateDrag() {
        if (!this.dragPending) {
            return;
        }
        // Releasing the left button ends the drag. The next press on the thumb goes through
        // handleEvent again.
        if (!InputState2.isButtonDown(MouseButton.LEFT_CLICK.ordinal())) {
            this.dragPending = false;
        }
        else {
            final Size mousePos = RenderUtil.getMousePosition();
            // Scales mouse motion by the ratio of content to viewport. Example: height 600,
            // viewportHeight 300 and a 10-unit downward move give a delta of 20.
            final double delta = (mousePos.y - this.lastMousePos.y) * (this.getHeight() / this.viewportHeight);
            this.lastMousePos = mousePos;
            // Subtracts because dragging down should make the offset more negative, which moves
            // the content up.
            this.scrollBy(this.scrollOffset - delta);
        }
    }

    @Override
    public void reset() {
        this.updateState();
    }

    @Override
    public void start() {
        this.updateContent();
    }

    @Override
    public void pause() {
        // Runs the deferred layout before drawing so renderContent sees current positions.
        if (this.needsRefresh) {
            this.refresh();
            this.needsRefresh = false;
        }
        this.renderContent();
    }

    @Override
    public void tick() {
        // Same deferred refresh as in pause, so whichever of the two runs first applies it.
        if (this.needsRefresh) {
            this.refresh();
            this.needsRefresh = false;
        }
        this.overflowing = this.getHeight() > this.viewportHeight;
        // Calls updateContent before measuring is used for clipping below. Overflowing itself was
        // taken from the height before this call.
        this.start();
        // Without a custom clip, the background is drawn before the scissor so it is not cut to
        // the viewport.
        if (this.clipRect == null) {
            this.drawScrollBar(this.overflowing);
        }
        // Leaves a 3-unit strip at the top of the clip only when a scroll bar is attached and
        // content overflows.
        final int inset = this.overflowing && this.scrollBar != null ? 3 : 0;
        if (this.overflowing) {
            if (this.clipRect != null) {
                RenderUtil.scissor(this.clipRect.getX(), this.clipRect.getY(), this.clipRect.getWidth(), this.clipRect.getHeight());
            }
            else {
                // Clips to the viewport below the inset, starting at getGear() and getRpm() +
                // inset.
                RenderUtil.scissor(this.getGear(), this.getRpm() + inset, this.getWidth(), this.viewportHeight - inset);
            }
            final IntBuffer intBuffer = BufferUtils.createIntBuffer(16);
            GL11.glGetInteger(3088, intBuffer);
        }
        // A stopped container draws nothing else, including its children and its thumb.
        if (!this.isRunning()) {
            return;
        }
        if (this.clipRect != null) {
            this.drawScrollBar(this.overflowing);
        }
        final Iterator<Widget3> iterator = this.getChildren().iterator();
        while (iterator.hasNext()) {
            final Widget3 widget3 = iterator.next();
            // Only running children are ticked. Their positions were set earlier by
            // setScrollOffset.
            if (widget3.isRunning()) {
                widget3.tick();
            }
        }
        // The scroll bar and the track below it are drawn only once the content has moved away
        // from the top.
        if (this.getScrollOffset() != 0.0 && this.overflowing && this.scrollBar != null) {
            RenderUtil.drawRoundedRectSimple(this.scrollBar.getGear(), this.scrollBar.getRpm() + inset, this.scrollBar.getWidth(), this.scrollBar.getHeight() - inset, this.getColor());
            RenderUtil.drawSolidRect(this.scrollBar.getGear(), this.scrollBar.getRpm(), this.scrollBar.getWidth(), this.scrollBar.getHeight(), this.getColor());
            this.scrollBar.tick();
            this.scrollTrack.setX(this.getGear());
            // Places the track directly under the bar, at the bar's getRpm() plus its height.
            this.scrollTrack.setBrake(this.scrollBar.getRpm() + this.scrollBar.getHeight());
            this.scrollTrack.tick();
        }
        if (this.overflowing) {
            // Ends clipping before the thumb is drawn, so the thumb appears outside the clipped
            // content area.
            GL11.glDisable(3089);
            // Follows an active thumb drag once per overflowing frame.
            this.updateDrag();
            final double headerHeight = this.scrollBar != null ? this.scrollBar.getHeight() : 0.0;
            // Thumb position maps the offset onto the space below the bar. Example: height 600,
            // viewportHeight 300, no bar and offset -150 give barY = getRpm() + 75.
            final double barY = this.getRpm() + headerHeight - this.scrollOffset / this.getHeight() * (this.viewportHeight - headerHeight);
            // Thumb length is the visible fraction of the track. With height 600 and
            // viewportHeight 300 it is 150.
            final double barHeight = (this.viewportHeight - headerHeight) / this.getHeight() * this.viewportHeight;
            // A 2-unit-wide thumb placed 3 units in from the right edge. processInput and
            // handleEvent test the mouse against it.
            this.hitBounds = new Rect3(this.getGear() + this.getWidth() - 3.0, barY, 2.0, barHeight);
            // When the focused widget is one of these children, the method returns before drawing
            // the thumb. hitBounds has still been updated.
            if (GameHud.focusedWidget != null) {
                final Iterator<Widget3> iterator2 = this.getChildren().iterator();
                while (iterator2.hasNext()) {
                    if (GameHud.focusedWidget.equals(iterator2.next())) {
                        return;
                    }
                }
            }
            this.drawHitShadow();
        }
    }

    @Override
    public void stop() {
    }

    @Override
    public void handleEvent(final DynamicLinker10 dynamicLinker10) {
        // A press on the thumb starts a drag and is not forwarded, so children under the thumb
        // don't receive it.
        if (this.hitBounds.contains(dynamicLinker10.getRow(), dynamicLinker10.getColumn())) {
            this.lastMousePos = RenderUtil.getMousePosition();
            this.dragPending = true;
            return;
        }
        super.handleEvent(dynamicLinker10);
    }

    // Decodes the entry whose slot is held in the key's upper bits and caches the result.
    private static int decodeIndex(final long key) {
        // The slot index comes from the bits at position 46 and above.
        final int slot = (int)(key >>> 46);
        // Each slot is decoded at most once. Later calls return the cached slot immediately.
        if (ScrollableContainer.decodedStrings[slot] != null) {
            return slot;
        }
        final Object encoded = ScrollableContainer.resolvedMembers[slot];
        // A slot already resolved to a Class, Field or Method has no text left to decode.
        if (!(encoded instanceof String)) {
            return slot;
        }
        int shift;
        // Six bits starting at bit 42 pick a shift value from this fixed table.
        switch ((int)(key >>> 42 & 0x3FL)) {
            case 0: shift = 53; break;
            case 1: shift = 22; break;
            case 2: shift = 10; break;
            case 3: shift = 11; break;
            case 4: shift = 30; break;
            case 5: shift = 33; break;
            case 6: shift = 1; break;
            case 7: shift = 0; break;
            case 8: shift = 20; break;
            case 9: shift = 50; break;
            case 10: shift = 16; break;
            case 11: shift = 9; break;
            case 12: shift = 43; break;
            case 13: shift = 32; break;
            case 14: shift = 37; break;
            case 15: shift = 49; break;
            case 16: shift = 57; break;
            case 17: shift = 25; break;
            case 18: shift = 26; break;
            case 19: shift = 15; break;
            case 20: shift = 34; break;
            case 21: shift = 60; break;
            case 22: shift = 19; break;
            case 23: shift = 62; break;
            case 24: shift = 41; break;
            case 25: shift = 55; break;
            case 26: shift = 48; break;
            case 27: shift = 8; break;
            case 28: shift = 59; break;
            case 29: shift = 39; break;
            case 30: shift = 23; break;
            case 31: shift = 2; break;
            case 32: shift = 24; break;
            case 33: shift = 47; break;
            case 34: shift = 4; break;
            case 35: shift = 38; break;
            case 36: shift = 42; break;
            case 37: shift = 6; break;
            case 38: shift = 56; break;
            case 39: shift = 36; break;
            case 40: shift = 3; break;
            case 41: shift = 45; break;
            case 42: shift = 13; break;
            case 43: shift = 12; break;
            case 44: shift = 14; break;
            case 45: shift = 35; break;
            case 46: shift = 58; break;
            case 47: shift = 18; break;
            case 48: shift = 7; break;
            case 49: shift = 27; break;
            case 50: shift = 29; break;
            case 51: shift = 5; break;
            case 52: shift = 61; break;
            case 53: shift = 63; break;
            case 54: shift = 40; break;
            case 55: shift = 17; break;
            case 56: shift = 31; break;
            case 57: shift = 21; break;
            case 58: shift = 52; break;
            case 59: shift = 54; break;
            case 60: shift = 51; break;
            case 61: shift = 46; break;
            case 62: shift = 28; break;
            default: shift = 44; break;
        }
        final int[] mask = new int[6];
        for (int i = 0; i < 6; i++) {
            // Splits the low 42 bits into six 7-bit groups, highest first. Each group is reduced
            // by the shift modulo 128; for example, a group of 5 with a shift of 10 gives 123.
            int part = (int)(key >>> 7 * (5 - i) & 0x7FL) - shift;
            if (part < 0) {
                part += 128;
            }
            mask[i] = part;
        }
        final char[] charArray = ((String)encoded).toCharArray();
        // XORs the characters with the six values, repeating them in cycle.
        for (int i = 0; i < charArray.length; i++) {
            final int part = mask[i % mask.length];
            // A zero value stops decoding there and leaves the remaining characters unchanged.
            if (part == 0) {
                break;
            }
            charArray[i] ^= part;
        }
        ScrollableContainer.decodedStrings[slot] = new String(charArray);
        return slot;
    }

    private static Class resolveClass(final long key) {
        final int decodeIndex = decodeIndex(key);
        final Object member = ScrollableContainer.resolvedMembers[decodeIndex];
        try {
            // The first lookup loads the class by its decoded name and stores the Class in the
            // slot, so later calls return it directly.
            if (member instanceof String) {
                final Class<?> clazz = Class.forName(ScrollableContainer.decodedStrings[decodeIndex]);
                ScrollableContainer.resolvedMembers[decodeIndex] = clazz;
                return clazz;
            }
        }
        catch (Exception ex) {
            // Any failure while loading is rethrown as a RuntimeException carrying only the
            // message text.
            throw new RuntimeException(ex.toString());
        }
        return (Class)member;
    }

    private static Field resolveField(final long key) {
        final int decodeIndex = decodeIndex(key);
        final Object member = ScrollableContainer.resolvedMembers[decodeIndex];
        if (member instanceof String) {
            final String descriptor = ScrollableContainer.decodedStrings[decodeIndex];
            // The entry holds three parts separated by char code 8: a base-36 key for the owner
            // class, the field name, and a base-36 key for the field type.
            int start = descriptor.indexOf(8);
            final Class resolveClass = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
            start++;
            int end = descriptor.indexOf(8, start);
            final String substring = descriptor.substring(start, end);
            end++;
            final Class resolveClass2 = resolveClass(Long.parseLong(descriptor.substring(end), 36));
            Class superclass = resolveClass;
            // Walks from the owner up the superclass chain. At each level it checks the declared
            // fields first, then every interface depth-first, and caches the first match in the
            // slot.
            while (true) {
                final Field findDeclaredField = findDeclaredField(superclass, substring, resolveClass2);
                if (findDeclaredField != null) {
                    ScrollableContainer.resolvedMembers[decodeIndex] = findDeclaredField;
                    return findDeclaredField;
                }
                final Class[] interfaces = superclass.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        final Field findFieldInHierarchy = findFieldInHierarchy(interfaces[i], substring, resolveClass2);
                        if (findFieldInHierarchy != null) {
                            ScrollableContainer.resolvedMembers[decodeIndex] = findFieldInHierarchy;
                            return findFieldInHierarchy;
                        }
                    }
                }
                // Reaching java.lang.Object without a match fails, with owner, type and name in
                // the message.
                if (superclass.getName().equals("java.lang.Object")) {
                    final StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(resolveClass.getName()).append(' ').append(resolveClass2.getName()).append(' ').append(substring);
                    throw new RuntimeException(sb.toString());
                }
                superclass = superclass.getSuperclass();
                // A null superclass means the walk started from a type that has none; it continues
                // from the class resolved from a fixed key.
                if (superclass == null) {
                    superclass = resolveClass(215950279545158L);
                }
            }
        }
        return (Field)member;
    }

    private static Object bootstrapInvoke(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String name, final MethodType type, final Object[] array) {
        try {
            // The call-site key travels as the last argument and must be a Long.
            final MethodHandle linkMethodHandle = linkMethodHandle(lookup, callSite, name, type, ((Long)array[array.length - 1]).longValue());
            // Retargets the call site to the linked handle so later calls go straight to the
            // member. This must happen before the invoke so a failing first call still leaves the
            // site linked.
            callSite.setTarget(MethodHandles.explicitCastArguments(linkMethodHandle, type));
            // Runs this first call itself by spreading the collected arguments into the new
            // handle.
            return (Object)linkMethodHandle.asSpreader(Object[].class, array.length).invoke(array);
        }
        catch (Throwable t) {
            // Rethrows the original throwable unchanged, including checked exceptions.
            throw rethrow(t);
        }
    }

    /**
     * Depth-first search: the class's own declared fields first, then each interface in
     * declaration order.
     */
    private static Field findFieldInHierarchy(final Class clazz, final String name, final Class type) {
        final Field declaredField = findDeclaredField(clazz, name, type);
        if (declaredField != null) {
            return declaredField;
        }
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                final Field declaredField2 = findFieldInHierarchy(interfaces[i], name, type);
                if (declaredField2 != null) {
                    return declaredField2;
                }
            }
        }
        return null;
    }

    private static LinkFailure wrapException(final LinkFailure linkFailure) {
        return linkFailure;
    }

    private static void initResolvers() {
        ScrollableContainer.resolvedMembers[0] = "";
        // Slot 1 is pre-resolved to int.class with its decoded text already filled in. decodeIndex
        // and resolveClass therefore return it without any work.
        ScrollableContainer.resolvedMembers[1] = int.class;
        ScrollableContainer.decodedStrings[1] = "java/lang/Integer";
        ScrollableContainer.resolvedMembers[2] = "";
        ScrollableContainer.resolvedMembers[3] = "";
        ScrollableContainer.resolvedMembers[4] = "";
    }

    private static Method resolveMethod(final long key) {
        final int decodeIndex = decodeIndex(key);
        final Object member = ScrollableContainer.resolvedMembers[decodeIndex];
        if (member instanceof String) {
            final String descriptor = ScrollableContainer.decodedStrings[decodeIndex];
            // Same layout as a field entry: owner key and name, then one base-36 type key per
            // parameter followed by the return type, each ending in char code 8.
            int start = descriptor.indexOf(8);
            final Class resolveClass = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
            start++;
            final int nameEnd = descriptor.indexOf(8, start);
            final String substring = descriptor.substring(start, nameEnd);
            // Counts the separators that follow the name: one per parameter type plus the return type.
            int typeCount = -1;
            int position = nameEnd;
            do {
                typeCount++;
                position++;
            } while ((position = descriptor.indexOf(8, position)) > -1);
            final int parameterCount;
            final Class[] array = new Class[parameterCount = typeCount - 1];
            Class resolveClass2 = null;
            int typeStart = nameEnd + 1;
            // Resolves every type key in order. The first parameterCount go into the parameter
            // array and the last one remaining in resolveClass2 is the return type.
            for (int i = 0; i < typeCount; i++) {
                final int typeEnd = descriptor.indexOf(8, typeStart);
                resolveClass2 = resolveClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36));
                if (i < parameterCount) {
                    array[i] = resolveClass2;
                }
                typeStart = typeEnd + 1;
            }
            Class superclass = resolveClass;
            // First pass: declared methods along the superclass chain up to java.lang.Object.
            while (true) {
                final Method findDeclaredMethod = findDeclaredMethod(superclass, substring, resolveClass2, parameterCount, array);
                if (findDeclaredMethod != null) {
                    ScrollableContainer.resolvedMembers[decodeIndex] = findDeclaredMethod;
                    return findDeclaredMethod;
                }
                if (superclass.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((superclass = superclass.getSuperclass()) == null) {
                    resolveClass(215950279545158L);
                    break;
                }
            }
            Class superclass2 = resolveClass;
            // Second pass: the interfaces of each class in the same chain, searched recursively,
            // in case the method is declared only on an interface.
            while (true) {
                final Class[] interfaces = superclass2.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        final Method findMethodInHierarchy = findMethodInHierarchy(interfaces[i], substring, resolveClass2, parameterCount, array);
                        if (findMethodInHierarchy != null) {
                            ScrollableContainer.resolvedMembers[decodeIndex] = findMethodInHierarchy;
                            return findMethodInHierarchy;
                        }
                    }
                }
                if (superclass2.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((superclass2 = superclass2.getSuperclass()) == null) {
                    superclass2 = resolveClass(215950279545158L);
                }
            }
            // No match in either pass. The message lists owner, return type, name and parameter
            // type names.
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(resolveClass.getName()).append(' ').append(resolveClass2.getName()).append(' ').append(substring).append('(');
            int j = 0;
            while (j < parameterCount) {
                sb.append(array[j].getName());
                if (++j < parameterCount) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)member;
    }

    private static Field findDeclaredField(final Class clazz, final String name, final Class type) {
        for (final Field field : clazz.getDeclaredFields()) {
            // The type must be identical, so a field with a subtype or supertype does not match.
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    // The first character of the call-site name selects the kind of member handle.
    private static MethodHandle linkMethodHandle(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String name, final MethodType type, final long key) {
        final char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle methodHandle;
            if (kind != 'y' && kind != 'j' && kind != 'Z' && kind != '\u00e8') {
                method = resolveMethod(key);
                final Class<?> declaringClass = method.getDeclaringClass();
                final String memberName = method.getName();
                final MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // 'N' gives a virtual handle and 'u' a static one. Any other method kind gets a
                // special handle with the declaring class as caller.
                if (kind == 'N') {
                    methodHandle = lookup.findVirtual(declaringClass, memberName, methodType);
                }
                else if (kind == 'u') {
                    methodHandle = lookup.findStatic(declaringClass, memberName, methodType);
                }
                else {
                    methodHandle = lookup.findSpecial(declaringClass, memberName, methodType, declaringClass);
                }
            }
            else {
                field = resolveField(key);
                final Class<?> declaringClass2 = field.getDeclaringClass();
                final String memberName2 = field.getName();
                final Class<?> fieldType = field.getType();
                if (kind == 'y') {
                    methodHandle = lookup.findGetter(declaringClass2, memberName2, fieldType);
                }
                else if (kind == 'j') {
                    methodHandle = lookup.findSetter(declaringClass2, memberName2, fieldType);
                }
                else if (kind == 'Z') {
                    methodHandle = lookup.findStaticGetter(declaringClass2, memberName2, fieldType);
                }
                else {
                    methodHandle = lookup.findStaticSetter(declaringClass2, memberName2, fieldType);
                }
            }
            // Adds a trailing ignored long parameter so the handle matches call sites that pass
            // the key as their last argument.
            return MethodHandles.dropArguments(methodHandle, type.parameterCount() - 1, long.class);
        }
        catch (Exception ex) {
            final StringBuilder sb = new StringBuilder();
            // The message names the exception class, the member that was resolved (or " null "),
            // and the original exception.
            sb.append(ex.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        final MutableCallSite mutableCallSite = new MutableCallSite(type);
        try {
            // The initial target collects every call argument into an Object[] and passes it,
            // together with lookup, call site, name and type, to the method behind
            // bootstrapHandle0. The first call through the site therefore links the member.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle0().asCollector(Object[].class, type.parameterCount()), 0, lookup, mutableCallSite, name, type), type));
            return mutableCallSite;
        }
        catch (Exception ex) {
            final StringBuilder sb = new StringBuilder();
            throw new RuntimeException(sb.append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), ex);
        }
    }

    public void addChild(final Widget3 widget3) {
        // Takes the widget out of the layout engine and re-lays out the container at once.
        this.childList.removeNode(widget3);
        this.refresh();
    }

    public void addChildWithArgs(final Widget3 parent, final Object... array) {
        // Parent is set before the layout engine sees the widget, then layout is redone so it
        // takes its position immediately.
        parent.setParent(this);
        this.childList.applyDefault(parent, array);
        this.refresh();
    }

    @Override
    public void addChildren(final Widget3... array) {
        // Each widget is added without layout arguments and triggers its own refresh.
        final Widget3[] array2 = array;
        for (final Widget3 widget3 : array2) {
            this.addChildWithArgs(widget3, new Object[0]);
        }
    }

    private static MethodType bootstrapType0() {
        // Matches the parameter and return shape of bootstrapInvoke.
        final Class<?>[] array = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, array);
    }

    private static MethodType bootstrapType1() {
        // Shape of a standard bootstrap method returning a CallSite, the same as bootstrap.
        final Class<?>[] array = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, array);
    }

    /**
     * Same depth-first interface search as findFieldInHierarchy, but matching methods.
     */
    private static Method findMethodInHierarchy(final Class clazz, final String name, final Class returnType, final int parameterCount, final Class[] array) {
        final Method declaredMethod = findDeclaredMethod(clazz, name, returnType, parameterCount, array);
        if (declaredMethod != null) {
            return declaredMethod;
        }
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                final Method findMethodInHierarchy = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, array);
                if (findMethodInHierarchy != null) {
                    return findMethodInHierarchy;
                }
            }
        }
        return null;
    }

    private static MethodType stringType() {
        // Type of the string call site used by resolveString: an int and a long in, a String out.
        final Class<?>[] array = {int.class, long.class};
        return MethodType.methodType(String.class, array);
    }

    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        // The unchecked generic cast lets a checked throwable escape without being declared. The
        // RuntimeException return type lets callers write throw rethrow(t).
        throw (T)t;
    }

    private static Method findDeclaredMethod(final Class clazz, final String name, final Class returnType, final int parameterCount, final Class[] array) {
        for (final Method method : clazz.getDeclaredMethods()) {
            // Return type and each parameter type must be identical classes, so widening or boxing
            // never matches.
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                final Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == parameterCount) {
                    int i = 0;
                    while (true) {
                        if (i >= parameterCount) {
                            return method;
                        }
                        if (parameterTypes[i] != array[i]) {
                            break;
                        }
                        i++;
                    }
                }
            }
        }
        return null;
    }

    private static MethodHandle bootstrapHandle0() {
        // Cell 0 caches the bootstrap handle. A failed lookup is cached as an error and rethrown
        // by every later get.
        CallLinkage callLinkage = CallLinkage.cells.get(0);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(0, MethodHandles.lookup().findStatic(ScrollableContainer.class, "", bootstrapType0()), null);
            }
            catch (ReflectiveOperationException ex) {
                callLinkage = CallLinkage.keep(0, null, CallLinkage.failure(ex));
            }
            catch (LinkageError cause) {
                callLinkage = CallLinkage.keep(0, null, cause);
            }
        }
        return (MethodHandle)callLinkage.get();
    }

    private static String resolveString(final int index, final long key) {
        // Cell 1 holds the call site, built once from bootstrapHandle1 with the (int, long) String
        // type.
        CallLinkage callLinkage = CallLinkage.cells.get(1);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(1, CallLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(1, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String shape, which the cast and argument
            // types supply.
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            // Rethrows whatever the target threw, without wrapping it.
            throw CallLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle1() {
        CallLinkage callLinkage = CallLinkage.cells.get(2);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(2, MethodHandles.lookup().findStatic(ScrollableContainer.class, "", bootstrapType1()), null);
            }
            catch (ReflectiveOperationException ex) {
                callLinkage = CallLinkage.keep(2, null, CallLinkage.failure(ex));
            }
            catch (LinkageError cause) {
                callLinkage = CallLinkage.keep(2, null, cause);
            }
        }
        return (MethodHandle)callLinkage.get();
    }

    private static final class CallLinkage
    {
        /**
         * Three cells: 0 for the bootstrap handle, 1 for the string call site, 2 for the call-site
         * bootstrap handle.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(3);
        final Object value;
        final LinkageError error;
        
        CallLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static CallLinkage keep(final int cell, final Object value, final LinkageError linkageError) {
            // Only the first writer sets a cell. Threads that lose the race return the value that
            // was stored first, so all callers share one result.
            CallLinkage.cells.compareAndSet(cell, null, new CallLinkage(value, linkageError));
            return CallLinkage.cells.get(cell);
        }
        
        Object get() {
            // A cached failure is thrown again on every access instead of being retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                // The bootstrap result must be a CallSite whose target type equals the requested
                // type at array[2]. Otherwise linking fails.
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                // Errors pass through unchanged; any other throwable becomes a
                // BootstrapMethodError.
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static LinkageError failure(final ReflectiveOperationException ex) {
            // An existing LinkageError cause is returned as it is. Otherwise the exception type is
            // mapped to the matching error, defaulting to IncompatibleClassChangeError.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            // The new error's cause is the original cause when there is one, otherwise the
            // reflective exception itself.
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            // Same unchecked rethrow as rethrow, used by resolveString.
            throw (T)t;
        }
    }
}
