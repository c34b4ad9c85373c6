/*
 * A list widget that bundles a HudCounter holding the list settings, a search label and a toggle
 * button, and passes its own scale, opacity, border colour and focus changes on to them. Drawing
 * shades a band under the style's selected entry before the parent draws, and hit tests hand
 * clicks to the settings' input handler unless the list or the button is hovered. The static half
 * is a linkage layer: packed long keys pick and decode slots of a shared cache, which are resolved
 * by reflection to classes, fields and methods. Those members are bound into mutable call sites
 * through method handles, and each resolved result is cached.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.lwjgl.opengl.GL11;

public class ListPanel2 extends Widget2 implements Hoverable {

    /**
     * Owns list width, item scale, opacity, colour and expanded state; it is attached as a child
     * and receives the forwarded changes.
     */
    private final HudCounter settings;
    /**
     * Declared as a ShadowPanel but built as a TextLabel4, with a ToggleListener2 bound to this
     * panel as its handler.
     */
    private final ShadowPanel scrollbar;
    private final TextLabel2 searchField;
    /**
     * Width reserved for the list: it is subtracted from the search field width in setScale and
     * pushed back into the settings there.
     */
    private double offset;
    /**
     * Used both as the button width in setScale and as the float width passed to the button's
     * constructor.
     */
    private double padding = 8;

    /**
     * The delegated constructor first copies the fresh counter's list width into offset; this one
     * then overwrites offset and pushes the same value into the settings so both agree.
     */
    public ListPanel2(String type, double offset) {
        this(type, new HudCounter());
        this.offset = offset;
        settings.setListWidth(offset);
    }

    public ListPanel2(String type, HudCounter settings) {
        // Read before anything else so that offset already holds a width when setScale runs later.
        offset = settings.getListWidth();

        addChild(new GridLayout2(1, 0, 1, 3, new Bounds2(0, 0, 0, 0)));
        searchField = new TextLabel2(type, SlotIndex.NONE, 0.75, false);

        this.settings = settings;
        // Sets the item scale to 0.5 on every construction, replacing whatever the passed
        // HudCounter held.
        settings.setItemScale(0.5);

        // The button text comes from stringSite, which links its call site on first use, so the
        // static initializer must already have filled linkCache; class initialization before
        // construction guarantees that.
        scrollbar = new TextLabel4(stringSite(2640, 331652329139254L), (float) padding, 10f, 1.0F, false);
        scrollbar.setHandler(new ToggleListener2(this));
        // Children are attached in this order: settings, search field, button.
        attachChild(settings);
        attachChild(searchField);
        attachChild(scrollbar);
    }

    @Override
    public boolean isOpen() {
        // Open exactly when the settings report the list as expanded.
        return settings.isExpanded();
    }

    @Override
    public void setScale(double scale) {
        super.setScale(scale);
        // For example, a scale of 200 with offset 50, padding 8 and a cursor total of 4 gives a
        // field width of 200 - 50 - 8 - 8 = 134.
        searchField.setFieldWidth(scale - offset - padding - getCursor().getTotal() * 2.0);
        // Runs after super.setScale, so the list width is re-applied after the parent has
        // rescaled.
        settings.setListWidth(offset);
        scrollbar.setButtonWidth(padding);
    }

    @Override
    public void setOpacity(double opacity) {
        super.setOpacity(opacity);
        settings.setListOpacity(opacity);
        searchField.setFieldOpacity(opacity);
        scrollbar.setButtonOpacity(opacity);
    }

    @Override
    public void setBorderColor(Color color) {
        super.setBorderColor(color);
        settings.setListColor(color);
    }

    public TextLabel2 getSearchField() {
        return searchField;
    }

    @Override
    public void setFocused(boolean focused) {
        // Focus is handed to the settings list.
        settings.setListFocused(focused);
    }

    /**
     * Checked once at class load: checkState returns 64 while this is 0, so the initializer sets
     * it to 121, and from then on checkState returns 0.
     */
    private static int state = 0;
    /**
     * Slot index comes from the top bits of a packed key; a slot holds an encoded string until it
     * is resolved, after which a Class, Field or Method replaces it.
     */
    private static final Object[] linkCache = new Object[5];
    /**
     * A non-null entry marks its slot as already decoded, so loadString skips the work.
     */
    private static final String[] decodedStrings = new String[5];

    static {
        // Must run before any linkage call, because loadString and resolveClass read the slots it
        // fills.
        initStrings();
        if (checkState() != 0) setState(121);
    }

    public static int getState() {
        return state;
    }

    public static void setState(int state) {
        ListPanel2.state = state;
    }

    public static int checkState() {
        int current = getState();
        try {
            if (current == 0) {
                return 64;
            }
            return 0;
        } catch (InvocationException ex) {
            throw relay(ex);
        }
    }

    /**
     * Returns its argument unchanged so a caller can write throw relay(ex).
     */
    private static InvocationException relay(InvocationException ex) {
        return ex;
    }

    @Override
    public void setVisible(boolean flag) {
        // Drawing only happens when a style is set and the widget is enabled; the style is cast to
        // BooleanOption, so any other style type throws ClassCastException here.
        if (getStyle() != null && isEnabled()) {
            BooleanOption style2 = (BooleanOption) getStyle();
            // An empty entry list deactivates the button; nothing in this method turns it back on
            // when entries appear.
            if (style2.getEntries().size() == 0) {
                scrollbar.setButtonActive(false);
            }
            // Blending on and texturing off let the untextured quad be drawn translucent; both are
            // restored after the block whether or not the quad was drawn.
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);

            // The button draws its border only while the style's isEnabled2 flag is set.
            scrollbar.setDrawBorder(style2.isEnabled2());

            // shade the area below the selected entry
            if (style2.isEnabled2() && !style2.getEntries().isEmpty() && style2.getListView() != null) {
                // The list view may have no selection, in which case nothing is shaded.
                BoardView target = style2.getListView().getSelectedView();
                if (target != null) {
                    // Dark grey at 20% alpha, blended with the source-alpha function set above.
                    GL11.glColor4d(0.25, 0.25, 0.25, 0.2);
                    GL11.glBegin(GL11.GL_QUADS);
                    // Horizontally the quad spans getScale() - 1 to getScale() + getAngle() + 1,
                    // for example 99 to 121 with scale 100 and angle 20; vertically it runs from
                    // the selected view's top plus y to getX().
                    GL11.glVertex2d(getScale() - 1, target.getTop() + target.getY());
                    GL11.glVertex2d(getScale() + getAngle() + 1, target.getTop() + target.getY());
                    GL11.glVertex2d(getScale() + getAngle() + 1, getX());
                    GL11.glVertex2d(getScale() - 1, getX());
                    GL11.glEnd();
                }
            }
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glDisable(GL11.GL_BLEND);
        }
        // The parent draws after the overlay whether or not the overlay ran.
        super.setVisible(flag);
    }

    @Override
    public boolean hitTest(int x, int y, int line) {
        // While isVisible reports true the test ends here with false and no click is forwarded.
        if (isVisible()) return false;
        if (isDirty()) {
            // When the widget is dirty, a click reaches the settings' input handler only if
            // neither the list nor the button is hovered; the tag is refreshed either way.
            if (!settings.isListHovered() && !scrollbar.isButtonHovered()) {
                settings.getInputHandler().mouseClicked(x, y, line);
            }
            refreshTag();
        }
        return super.hitTest(x, y, line);
    }

    public HudCounter getSettings() {
        return settings;
    }

    @Override
    public void reset4() {
        // Clears the list held by the settings.
        settings.resetList();
    }

    /**
     * Slot 1 starts resolved, holding the int primitive class with its name already in
     * decodedStrings, so loadString and resolveClass return it without decoding; the other slots
     * hold strings to be decoded.
     */
    private static void initStrings() {
        linkCache[0] = ";>\t";
        linkCache[1] = Integer.TYPE;
        decodedStrings[1] = "java/lang/Integer";
        linkCache[2] = "";
        linkCache[3] = "";
        linkCache[4] = "";
    }

    // decodes the packed entry whose index and key are carried in k
    private static int loadString(long k) {
        // Bits 46 and up give the slot; a slot that is already decoded, or no longer holds a
        // string, is returned as is, so each slot is decoded at most once.
        int index = (int)(k >>> 46);
        if (decodedStrings[index] != null) return index;
        Object v = linkCache[index];
        if (!(v instanceof String)) return index;
        int s;
        // Bits 42 to 47 pick a shift s from a fixed permutation of 0 to 63; selector 63 falls to
        // the default of 16.
        switch ((int)((k >>> 42)&0x3F)) {
            case 0: s = 17;  break;
            case 1: s = 12;  break;
            case 2: s = 13;  break;
            case 3: s = 51;  break;
            case 4: s = 60;  break;
            case 5: s = 52;  break;
            case 6: s = 11;  break;
            case 7: s = 43;  break;
            case 8: s = 6;  break;
            case 9: s = 28;  break;
            case 10: s = 40;  break;
            case 11: s = 56;  break;
            case 12: s = 14;  break;
            case 13: s = 23;  break;
            case 14: s = 29;  break;
            case 15: s = 42;  break;
            case 16: s = 0;  break;
            case 17: s = 25;  break;
            case 18: s = 61;  break;
            case 19: s = 59;  break;
            case 20: s = 21;  break;
            case 21: s = 27;  break;
            case 22: s = 32;  break;
            case 23: s = 48;  break;
            case 24: s = 39;  break;
            case 25: s = 47;  break;
            case 26: s = 45;  break;
            case 27: s = 2;  break;
            case 28: s = 18;  break;
            case 29: s = 35;  break;
            case 30: s = 58;  break;
            case 31: s = 57;  break;
            case 32: s = 37;  break;
            case 33: s = 7;  break;
            case 34: s = 30;  break;
            case 35: s = 62;  break;
            case 36: s = 4;  break;
            case 37: s = 46;  break;
            case 38: s = 3;  break;
            case 39: s = 9;  break;
            case 40: s = 22;  break;
            case 41: s = 41;  break;
            case 42: s = 49;  break;
            case 43: s = 31;  break;
            case 44: s = 8;  break;
            case 45: s = 24;  break;
            case 46: s = 33;  break;
            case 47: s = 15;  break;
            case 48: s = 34;  break;
            case 49: s = 5;  break;
            case 50: s = 19;  break;
            case 51: s = 26;  break;
            case 52: s = 54;  break;
            case 53: s = 50;  break;
            case 54: s = 20;  break;
            case 55: s = 44;  break;
            case 56: s = 53;  break;
            case 57: s = 38;  break;
            case 58: s = 10;  break;
            case 59: s = 63;  break;
            case 60: s = 55;  break;
            case 61: s = 36;  break;
            case 62: s = 1;  break;
            default: s = 16;
        }
        int[] key = new int[6];
        for (int i = 0; i < key.length; i++) {
            // Six 7-bit fields are read from bits 35 to 0, with i = 0 taking bits 35 to 41 and i =
            // 5 taking bits 0 to 6; each is reduced by s modulo 128, so a field of 5 with s = 17
            // gives -12 + 128 = 116.
            int keyPart = (int) ((k >>> (7 * (5 - i))) & 0x7F) - s;
            if (keyPart < 0) keyPart = keyPart + 128;
            key[i] = keyPart;
        }
        char[] c = ((String)v).toCharArray();
        for (int i = 0; i < c.length; i++) {
            int m = key[i % key.length];
            // A zero key part stops decoding, and the remaining characters keep their stored
            // values.
            if (m == 0) break;
            // Each character is XORed with the key part at its position modulo 6, so the key
            // repeats every six characters.
            c[i] = (char) (c[i]^m);
        }
        decodedStrings[index] = new String(c);
        return index;
    }
    /**
     * Looks only at fields declared directly on the class, requiring the same name and an
     * identical type; returns null when none matches.
     */
    private static Field findDeclaredField(final Class clazz, final String fieldName, final Class fieldType) {
        for (Field f : clazz.getDeclaredFields()) {
            if (f.getName().equals(fieldName) && f.getType() == fieldType) return f;
        }
        return null;
    }
    /**
     * Tries the class's own fields, then each interface recursively, depth first; superclasses are
     * not searched here.
     */
    private static Field findFieldInHierarchy(final Class clazz, final String fieldName, final Class fieldType) {
        Field fr = findDeclaredField(clazz, fieldName, fieldType);
        if (fr != null) return fr;

        Class[] ii = clazz.getInterfaces();
        if (ii != null) {
            for (int p = 0; p < ii.length; p++) {
                Field fir = findFieldInHierarchy(ii[p], fieldName, fieldType);
                if (fir != null) return fir;
            }
        }

        return null;
    }
    /**
     * The first declared method in getDeclaredMethods order matches if its name, exact return
     * type, parameter count and each parameter type match.
     */
    private static Method findDeclaredMethod(final Class clazz, final String methodName, final Class methodReturnType, final int methodArgCount, final Class[] methodArgTypes) {
        for (Method m : clazz.getDeclaredMethods()) {
            if (m.getName().equals(methodName) && m.getReturnType() == methodReturnType) {
                Class[] ptest = m.getParameterTypes();
                if (ptest.length == methodArgCount) {
                    // The loop returns once every parameter has been compared and breaks at the
                    // first mismatch; with zero arguments it returns immediately.
                    for (int i = 0; ; i++) {
                        if (i >= methodArgCount) return m;
                        if (ptest[i] != methodArgTypes[i]) break;
                    }
                }
            }
        }
        return null;
    }
    /**
     * Same search order as findFieldInHierarchy: the class itself, then its interfaces
     * recursively.
     */
    private static Method findMethodInHierarchy(final Class clazz, final String methodName, final Class methodReturnType, final int methodArgCount, final Class[] methodArgTypes) {
        Method mr = findDeclaredMethod(clazz, methodName, methodReturnType, methodArgCount, methodArgTypes);
        if (mr != null) return mr;

        Class[] ii = clazz.getInterfaces();
        if (ii != null) {
            for (int p = 0; p < ii.length; p++) {
                Method mir = findMethodInHierarchy(ii[p], methodName, methodReturnType, methodArgCount, methodArgTypes);
                if (mir != null) return mir;
            }
        }

        return null;
    }
    /**
     * Decodes the slot, loads the class named by the decoded text and caches the Class in place of
     * the string; a load failure becomes a RuntimeException whose message is the original
     * exception's text.
     */
    private static Class resolveClass(long ck)
    {
        int i = loadString(ck);
        Object c = linkCache[i];
        try {
            if (c instanceof String) {
                c = Class.forName(decodedStrings[i]);
                linkCache[i] = c;
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class)c;
    }

    /**
     * Each of three cells memoizes one lazily linked result or the LinkageError raised while
     * linking it: cell 0 holds the string call site, cell 1 the bootstrap handle and cell 2 the
     * invoke handle.
     */
    private static final class CallLinkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallLinkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<CallLinkage>(3);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first writer wins through compareAndSet, and every caller reads back the stored
         * cell, so threads racing to link all get the same result.
         */
        static CallLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on every call, so a failed link fails the same way each time.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Calls the bootstrap handle with lookup, name and type, and requires a CallSite whose
         * target type equals the requested type in backsite[2]; Errors pass through and other
         * throwables are wrapped in BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... backsite) {
            try {
                Object got = bootstrap.invokeWithArguments(backsite);
                if (!(got instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) got).getTarget().type().equals(backsite[2]))
                        throw new java.lang.invoke.WrongMethodTypeException();
                return got;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first, then converts its
         * result through an identity handle for the class given in backsite[2].
         */
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... backsite) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                        throw new BootstrapMethodError();
                Object got = bootstrap.invokeWithArguments(backsite);
                return java.lang.invoke.MethodHandles.identity((Class<?>) backsite[2]).invoke(got);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError: an existing LinkageError cause is
         * returned as is; otherwise the exception type picks IllegalAccessError,
         * NoSuchMethodError, NoSuchFieldError or the IncompatibleClassChangeError default, with
         * the original cause, or the exception itself, attached.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();
            LinkageError link = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException)
                link = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException)
                link = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException)
                link = new NoSuchFieldError(error.getMessage());
            link.initCause(error.getCause() == null ? error : error.getCause());
            return link;
        }

        /**
         * The unchecked cast lets any throwable, checked ones included, leave without being
         * declared or wrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    /**
     * Cell 0 holds a call site typed (int, long) String; invokeExact needs exactly that signature,
     * so changing the argument or result types here makes the call throw WrongMethodTypeException.
     */
    private static String stringSite(int stringIndex, long stringKey) {
        CallLinkage link = CallLinkage.cells.get(0);
        if (link == null) {
            try {
                link = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                link = CallLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(stringIndex, stringKey);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 1 caches a handle to a static method on this class with the bootstrap signature; a
     * lookup failure is converted once and rethrown on each later call.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        CallLinkage link = CallLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallLinkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(ListPanel2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                link = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                link = CallLinkage.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) link.get();
    }

    /**
     * (Lookup, String, MethodType) returning CallSite, the signature of bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] bootstrapArgs = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(java.lang.invoke.CallSite.class, bootstrapArgs);
    }

    private static MethodType stringType() {
        Class<?>[] stringArgs = { int.class, long.class };
        return MethodType.methodType(String.class, stringArgs);
    }

    /**
     * Cell 2 caches a handle with the invokeLinked signature, linked and cached the same way as
     * cell 1.
     */
    private static MethodHandle invokeHandle() {
        CallLinkage link = CallLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallLinkage.keep(2, java.lang.invoke.MethodHandles.lookup().findStatic(ListPanel2.class, "", invokeType()), null);
            } catch (ReflectiveOperationException error) {
                link = CallLinkage.keep(2, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                link = CallLinkage.keep(2, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType invokeType() {
        Class<?>[] invokeArgs = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, invokeArgs);
    }

    /**
     * The initial target collects the call's arguments into an Object[] and prepends lookup, site,
     * name and type, so the first call through the site reaches the invoke handle;
     * explicitCastArguments adapts it to the site's type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup caller, String callerName, MethodType backsite) {
        MutableCallSite callsite = new MutableCallSite(backsite);
        try {
            callsite.setTarget(
                    java.lang.invoke.MethodHandles.explicitCastArguments(
                            java.lang.invoke.MethodHandles.insertArguments(
                                    invokeHandle().asCollector(Object[].class, backsite.parameterCount()), 0, caller, callsite, callerName, backsite), backsite));
        } catch (Exception e) {
            throw new RuntimeException(
                    new StringBuilder().append("").append(" : ")
                            .append(callerName).append(" : ").append(backsite.toString()).toString(), e);
        }
        return callsite;
    }

    /**
     * The last argument is the long link key; the resolved handle becomes the site's new target,
     * so later calls bypass this method, and this first call is completed through a spreader over
     * all the arguments.
     */
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite callSite, String callerName, MethodType type, Object[] args) {
        try {
            long linkKey = ((Long)args[args.length - 1]).longValue();
            java.lang.invoke.MethodHandle mh = resolveHandle(lookup, callSite, callerName, type, linkKey);
            callSite.setTarget(java.lang.invoke.MethodHandles.explicitCastArguments(mh, type));
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Same unchecked-cast pass-through as CallLinkage.pass.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The first character of the name picks the kind: 'p' instance getter, 'Z' instance setter,
     * 'î' static getter, 'Ö' static setter; for methods, 'h' virtual, 'â' static and anything else
     * special with the owner as caller.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String callerName, MethodType type, long k) {
        char linkType = callerName.charAt(0);
        java.lang.invoke.MethodHandle mh;
        Field linkField = null;
        Method linkMethod = null;
        try {
            if (linkType == 'p' || linkType == 'Z' || linkType == 'î' || linkType == 'Ö') {
                linkField = resolveField(k);
                Class ownerClass = linkField.getDeclaringClass();
                String fieldName = linkField.getName();
                Class fieldClass = linkField.getType();
                if (linkType == 'p') mh = lookup.findGetter(ownerClass, fieldName, fieldClass);
                else if (linkType == 'Z') mh = lookup.findSetter(ownerClass, fieldName, fieldClass);
                else if (linkType == 'î') mh = lookup.findStaticGetter(ownerClass, fieldName, fieldClass);
                else mh = lookup.findStaticSetter(ownerClass, fieldName, fieldClass);
            } else {
                linkMethod = resolveMethod(k);
                Class ownerClass = linkMethod.getDeclaringClass();
                String methodName = linkMethod.getName();
                MethodType methodType = MethodType.methodType(linkMethod.getReturnType(), linkMethod.getParameterTypes());
                if (linkType == 'h') mh = lookup.findVirtual(ownerClass, methodName, methodType);
                else if (linkType == 'â') mh = lookup.findStatic(ownerClass, methodName, methodType);
                else mh = lookup.findSpecial(ownerClass, methodName, methodType, ownerClass);
            }
            // Inserts an ignored long as the last parameter so the handle accepts the trailing
            // key; a site of type (Owner, long) gets the long added at index 1.
            return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
        }
        catch (Exception e) {
            // The message names the exception class, the member resolved so far, or null if none,
            // and the exception text.
            throw new RuntimeException(
                    new StringBuilder()
                            .append(e.getClass().getName())
                            .append(" : ")
                            .append((linkField != null)
                                    ? linkField.toString()
                                    : ((linkMethod != null)
                                    ? linkMethod.toString()
                                    : " null "))
                            .append(" : ")
                            .append(e.toString())
                            .toString());
        }
    }
    /**
     * Decoded layout: a base-36 owner class key, char 8, the field name, char 8, then a base-36
     * type key running to the end; both keys are resolved through resolveClass, which may decode
     * further slots.
     */
    private static Field resolveField(long k) {
        int i = loadString(k);
        Object link = linkCache[i];
        if (link instanceof String) {
            String data = decodedStrings[i];
            int clsTokenPos = data.indexOf((char) 8);
            long clsToken = Long.parseLong(data.substring(0, clsTokenPos), 36);
            Class ownerClass = resolveClass(clsToken);
            int clsNamePos = clsTokenPos + 1;
            int clsNameEnd = data.indexOf((char) 8, clsNamePos);
            String fieldName = data.substring(clsNamePos, clsNameEnd);
            int clsTypePos = clsNameEnd + 1;
            long typeToken = Long.parseLong(data.substring(clsTypePos), 36);
            Class fieldType = resolveClass(typeToken);
            Class tryClass = ownerClass;
            // Each class in the superclass chain is tried first through its declared fields, then
            // through its interfaces; the Field found is cached in the slot.
            for(;;) {
                Field fr = findDeclaredField(tryClass, fieldName, fieldType);
                if (fr != null) {
                    linkCache[i] = fr;
                    return fr;
                }

                Class[] ii = tryClass.getInterfaces();
                if (ii != null) {
                    for (int p = 0; p < ii.length; p++) {
                        Field fir = findFieldInHierarchy(ii[p], fieldName, fieldType);
                        if (fir != null) {
                            linkCache[i] = fir;
                            return fir;
                        }
                    }
                }

                // The search stops only after Object itself has been tried.
                if (tryClass.getName().equals("java.lang.Object")) break;

                Class sc = tryClass.getSuperclass();
                if (sc != null) {
                    tryClass = sc;
                } else {
                    // When a class has no superclass, the walk continues with the class resolved
                    // from this fixed key.
                    tryClass = resolveClass(270925886538194L);
                }
            }

            StringBuffer fsb = new StringBuffer();
            fsb.append("NoSuchFieldException in ")
                    .append(ownerClass.getName())
                    .append(' ')
                    .append(fieldType.getName())
                    .append(' ')
                    .append(fieldName);
            throw new RuntimeException(fsb.toString());
        }
        return (Field) link;
    }

    /**
     * Decoded layout: owner key, name, then base-36 type keys each followed by char 8, where the
     * last key is the return type and the others are the parameter types in order.
     */
    private static Method resolveMethod(long k) {
        int i = loadString(k);
        Object link = linkCache[i];
        if (link instanceof String) {
            String data = decodedStrings[i];
            int clsTokenPos = data.indexOf((char) 8);
            long clsToken = Long.parseLong(data.substring(0, clsTokenPos), 36);
            Class ownerClass = resolveClass(clsToken);
            int clsNamePos = clsTokenPos + 1;
            int clsNameEnd = data.indexOf((char) 8, clsNamePos);
            String methodName = data.substring(clsNamePos, clsNameEnd);
            // Counts the separators after the name: for A\bm\bB\bC\b the name ends at index 3,
            // separators are found at 5 and 7, and pc ends at 2, giving one parameter B and return
            // type C.
            int p = clsNameEnd;
            int pc = -1;
            do {
                pc++;
                p++;
            } while ((p = data.indexOf((char) 8, p)) > -1);
            Class[] types = new Class[pc - 1];
            Class methodRet = null;
            int clsTypePos = clsNameEnd + 1;
            for (int p2 = 0; p2 < pc; p2++) {
                int clsTypeEnd = data.indexOf((char) 8, clsTypePos);
                long typeToken = Long.parseLong(data.substring(clsTypePos, clsTypeEnd), 36);
                // After the loop, methodRet holds the last key's class, the return type; the
                // earlier keys fill types.
                methodRet = resolveClass(typeToken);
                if (p2 < types.length) types[p2] = methodRet;
                clsTypePos = clsTypeEnd + 1;
            }

            // First pass: declared methods up the superclass chain; when there is no superclass,
            // the fixed-key class is resolved, which only caches it, and the pass ends.
            Class tryClass = ownerClass;
            for(;;) {
                Method mr = findDeclaredMethod(tryClass, methodName, methodRet, types.length, types);
                if (mr != null) {
                    linkCache[i] = mr;
                    return mr;
                }

                if (tryClass.getName().equals("java.lang.Object")) break;

                Class sc = tryClass.getSuperclass();
                if (sc != null) {
                    tryClass = sc;
                } else {
                    resolveClass(270925886538194L);
                    break;
                }
            }

            // Second pass: the interfaces of each class in the chain, searched recursively.
            tryClass = ownerClass;
            for(;;) {
                Class[] ii = tryClass.getInterfaces();
                if (ii != null) {
                    for (int p3 = 0; p3 < ii.length; p3++) {
                        Method mir = findMethodInHierarchy(ii[p3], methodName, methodRet, types.length, types);
                        if (mir != null) {
                            linkCache[i] = mir;
                            return mir;
                        }
                    }
                }

                if (tryClass.getName().equals("java.lang.Object")) break;

                Class sc = tryClass.getSuperclass();
                if (sc != null) {
                    tryClass = sc;
                } else {
                    tryClass = resolveClass(270925886538194L);
                }
            }

            // The message lists owner, return type, name and the parameter types.
            StringBuffer fsb = new StringBuffer();
            fsb.append("NoSuchMethodException in ")
                    .append(ownerClass.getName())
                    .append(' ')
                    .append(methodRet.getName())
                    .append(' ')
                    .append(methodName)
                    .append('(');
            for (int p4 = 0; p4 < types.length; p4++) {
                fsb.append(types[p4].getName());
                if (p4 + 1 < types.length) fsb.append(", ");
            }

            fsb.append(')');
            throw new RuntimeException(fsb.toString());
        }
        return (Method) link;
    }
}
