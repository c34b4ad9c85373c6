/*
 * Builds and lays out a collapsible panel for one ModuleConfig: a header with the entry's name and
 * a close button, an icon while collapsed, and, while open, two sliders, a wrapped text row and
 * three buttons stacked below. The open flag, changed through setOpen, drives both the height
 * reported by getThrottle and the layout done in start. The lower half is a linkage layer: call
 * sites made by bootstrapCallSite route their first call through linkCall, which resolves a field
 * or method from a keyed table, installs a typed handle and invokes it. Strings come from lazily
 * linked call sites cached per slot in Link.cells.
 */
package app;

import app.linkage.*;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Every child widget is created in the constructor and registered with addChildren; start only
 * positions them, so the fields here must already exist when start runs, except sidePanel and
 * closeButton, which reset5 sets to null.
 */
public class Session extends ClickableWidget {

    /**
     * Compared with getActiveHandler in addListener to tell whether this session currently owns
     * input.
     */
    private Callback2 owner;
    private ModuleConfig entity;
    /**
     * Assigned only through setOpen in this class; read by getThrottle, start and isOpen.
     */
    private boolean open;
    private SlotWidget icon;
    private IconButton closeButton;
    private WrappedText primaryBar;
    /**
     * Both buttons get decoded labels here and are replaced with new instances by reset5.
     */
    private HighlightButton upperButton = new HighlightButton(decodeString1(4144, 306154342711242L), 0.7, Anchor.BUTTON);
    private HighlightButton lowerButton = new HighlightButton(decodeString0(4143, 306154342711242L), 0.7, Anchor.BUTTON);
    private RangeSlider firstRow;
    private RangeSlider secondRow;
    /**
     * Only read and written through the static accessors below.
     */
    private ModuleConfig pendingEntity;
    /**
     * Nulled by reset5, which is why start checks it before laying it out.
     */
    private CaptionedWidget sidePanel = new CaptionedWidget(decodeString2(4145, 306154342711242L), 0.8, Anchor.ACCENT);
    /**
     * Five shared slots; a slot holding a String is still unresolved, and after first use it holds
     * the resolved Class, Field or Method.
     */
    private static final Object[] resolved = new Object[5];
    /**
     * Decrypted text for each slot of resolved, filled by decodeIndex and left non-null afterwards
     * so decryption runs at most once per slot.
     */
    private static final String[] names = new String[5];

    /**
     * Each action gets this session and, where needed, the owner and entity, so actions can reach
     * the private state through the static accessors. Rows below the header start hidden and use
     * the background colour, so only the header shows until the layout code changes them.
     */
    public Session(Callback2 owner, ModuleConfig entity) {
        this.owner = owner;
        this.entity = entity;
        this.icon = new SlotWidget(entity);
        closeButton = new IconButton(decodeString3(4146, 306154342711242L));
        this.closeButton.setAction(new ToggleViewAction(this, owner, this, entity));
        // The two sliders and the text row are bound to the entity's scale, range and toggle
        // settings.
        this.firstRow = new RangeSlider(entity.getScaleSetting());
        this.secondRow = new RangeSlider(entity.getRangeSetting());
        this.primaryBar = new WrappedText(entity.getToggleSetting());
        this.primaryBar.setAction(new ActionTask(this, owner));
        this.sidePanel.setAction(new DetachAction(this, entity, owner));
        upperButton.setAction(new CloseAction(this, entity));
        lowerButton.setAction(new HostReleaseAction(this, owner));

        this.primaryBar.setVisible(false);
        this.primaryBar.setFillWidth(true);
        this.primaryBar.setColor(Anchor.BACKGROUND);
        this.firstRow.setVisible(false);
        this.firstRow.setFillWidth(true);
        this.firstRow.setColor(Anchor.BACKGROUND);
        this.secondRow.setVisible(false);
        this.secondRow.setFillWidth(true);
        this.secondRow.setColor(Anchor.BACKGROUND);
        upperButton.setVisible(false);
        upperButton.setColor(Anchor.BACKGROUND);
        lowerButton.setVisible(false);
        lowerButton.setColor(Anchor.BACKGROUND);
        this.sidePanel.setVisible(false);
        this.sidePanel.setColor(Anchor.BACKGROUND);
        // Eight children are registered; the order here is the order passed to addChildren.
        this.addChildren(closeButton, this.icon, this.primaryBar, firstRow, secondRow, upperButton,
                lowerButton, this.sidePanel);
    }

    /**
     * Reports 18 while collapsed, which is the header height used throughout start; 90 when open;
     * and 120 when open and the toggle's owner reports getAngle true, the same case in which start
     * places secondRow.
     */
    @Override
    public double getThrottle() {
        if (this.open) {
            if (this.primaryBar.getOwner().getAngle()) {
                return 120;
            } else {
                return 90;
            }
        } else return 18;
    }

    /**
     * Constant regardless of state.
     */
    @Override
    public double getSpeed() {
        return 110;
    }

    @Override
    public void pause() {

    }

    /**
     * Draws the panel each call and recomputes every child's bounds from getGear, getRpm and
     * getWidth, so resizing needs no other bookkeeping. iconY is the header midline, 9 units below
     * getRpm, half of the 18-unit header.
     */
    @Override
    public void start() {
        FontRenderer2 renderer = createScaledRenderer(0.9);
        double nameWidth = renderer.getStringWidth(this.entity.getName7());
        // Subtracts half the measured string width from the midline; for a width of 20 the text
        // sits at getRpm() + 9 - 10, one unit above the top.
        double textY = this.getRpm() + 9.0 - nameWidth / 2.0;
        double iconY = this.getRpm() + 9.0;
        double textX = this.getGear() + 10.0;
        // The outline is drawn first and half a unit larger on each side, so the background fill
        // at the next step leaves a thin border visible only while open.
        if (this.open) {
            ShapeRenderer.fillRect(this.getGear() + 5.0 - 0.5, this.getRpm() + 0.5, this.getWidth() - 10 + 1, this.getHeight() - 1.0, Anchor.OUTLINE);
        }

        ShapeRenderer.fillRect(this.getGear() + 5.0, this.getRpm() + 1.0, this.getWidth() - 10, this.getHeight() - 2.0, Anchor.BACKGROUND);
        double left;
        double cursor;
        double span;
        // Rows stack downward from 20 units below the top; cursor advances by each row's own
        // height so changing a row's height shifts everything below it.
        if (this.open) {
            left = this.getGear() + 5.0;
            cursor = this.getRpm() + 20.0;
            span = this.getWidth() - 10;
            this.firstRow.setX(left);
            this.firstRow.setY(cursor);
            this.firstRow.setWidth(span);
            cursor += this.firstRow.getHeight();
            this.primaryBar.setX(left);
            this.primaryBar.setY(cursor);
            this.primaryBar.setWidth(span);
            cursor += this.primaryBar.getHeight();
            // secondRow is shown only when the toggle's owner reports getAngle true; otherwise it
            // is hidden and a 5-unit gap takes its place.
            if (this.primaryBar.getOwner().getAngle()) {
                this.secondRow.setVisible(true);
                this.secondRow.setX(left);
                this.secondRow.setY(cursor);
                this.secondRow.setWidth(span);
                cursor += this.secondRow.getHeight();
            } else {
                this.secondRow.setVisible(false);
                cursor += 5.0;
            }

            // The button row splits width minus 25 into five units: sidePanel takes one,
            // upperButton and lowerButton take two each. With width 125, span is 20, sidePanel
            // starts at gear+10, upper at gear+32.5 with width 40, lower at gear+75 with width 40,
            // ending at gear+115 and leaving a 10-unit right margin.
            span = ((double) this.getWidth() - 25.0) / 5.0;
            left = this.getGear() + 10.0;
            // sidePanel becomes null after reset5.
            if (this.sidePanel != null) {
                this.sidePanel.setX(left);
                this.sidePanel.setY(cursor);
                this.sidePanel.setHeight(18.0);
                this.sidePanel.setWidth(span);
            }

            left += span + 2.5;
            this.upperButton.setX(left);
            this.upperButton.setY(cursor);
            this.upperButton.setHeight(18.0);
            this.upperButton.setWidth(span * 2.0);
            left += span * 2.0 + 2.5;
            this.lowerButton.setX(left);
            this.lowerButton.setY(cursor);
            this.lowerButton.setHeight(18.0);
            this.lowerButton.setWidth(span * 2.0);
        }

        // cursor is reused as an x position that moves leftward from 15 units before the right
        // edge, placing the close button, then the icon, then the texture.
        cursor = this.getGear() + this.getWidth() - 15.0;
        renderer.drawString(this.entity.getName7(), textX, textY, Anchor.TEXT);
        if (this.closeButton != null) {
            // The close button is highlighted only while open; null clears the active colour.
            this.closeButton.setActiveColor(this.open ? Anchor.HIGHLIGHT : null);
            this.closeButton.setX(cursor);
            this.closeButton.setY(this.getRpm());
            this.closeButton.setHeight(18.0);
            cursor -= 5.0;
        }

        // The icon and the small 8x8 texture, drawn 9 units left of the icon on the midline,
        // appear only while collapsed.
        if (!this.open) {
            cursor -= this.icon.getWidth();
            this.icon.setX(cursor);
            this.icon.setY(this.getRpm() + 4.0);
            ShapeRenderer.drawTexture(decodeString4(4147, 306154342711242L), cursor - 9.0, iconY, 8.0, 8.0, Anchor.ICON);
        }

    }

    @Override
    public void stop() {

    }

    /**
     * Clicks the close button first, because the field is nulled two lines later; a second call
     * would therefore dereference null, so this can run only once. It then swaps in two new
     * buttons wired to different actions and registers them as children.
     */
    public void reset5() {
        this.closeButton.click();
        sidePanel = null;
        closeButton = null;
        this.upperButton = new HighlightButton(decodeString5(4148, 306154342711242L), 0.7, Anchor.ACCENT);
        this.lowerButton = new HighlightButton(decodeString6(4149, 306154342711242L), 0.7, Anchor.BUTTON);
        upperButton.setColor(Anchor.BACKGROUND);
        lowerButton.setColor(Anchor.BACKGROUND);
        upperButton.setAction(new ClearAction(this));
        lowerButton.setAction(new LowerResetHandler(this));
        addChildren(upperButton, lowerButton);
    }

    /**
     * While this session is the owner's active handler, an event outside its bounds closes it: via
     * the close button's action when the button exists, or by clearing the owner's active handler
     * directly after reset5 removed the button. Any other event goes to the superclass.
     */
    @Override
    public void addListener(Event2 event) {
        if (this.owner.getActiveHandler() != null && this.owner.getActiveHandler().equals(this) && !this.getBounds().contains(event.getX(), event.getY())) {
            if (this.closeButton == null) {
                this.owner.setActiveHandler((Session) null);
            } else {
                this.closeButton.click();
            }

        } else {
            super.addListener(event);
        }
    }

    public ModuleConfig getEntity() {
        return this.entity;
    }

    /**
     * Package-private static accessors expose private state to other classes in the package; each
     * setter returns the value it assigned.
     */
    static boolean isOpen(Session session) {
        return session.open;
    }

    static boolean setOpen(Session session, boolean value) {
        return session.open = value;
    }

    static ModuleConfig entityOf(Session session) {
        return session.entity;
    }

    static ModuleConfig setEntity(Session session, ModuleConfig value) {
        return session.entity = value;
    }

    static ModuleConfig getPendingEntity(Session session) {
        return session.pendingEntity;
    }

    static ModuleConfig setPendingEntity(Session session, ModuleConfig value) {
        return session.pendingEntity = value;
    }

    static Callback2 getOwner(Session session) {
        return session.owner;
    }

    static SlotWidget getIcon(Session session) {
        return session.icon;
    }

    static RangeSlider getFirstRow(Session session) {
        return session.firstRow;
    }

    static IconButton getCloseButton(Session session) {
        return session.closeButton;
    }

    static WrappedText getPrimaryBar(Session session) {
        return session.primaryBar;
    }

    static RangeSlider getSecondRow(Session session) {
        return session.secondRow;
    }

    static HighlightButton getUpperButton(Session session) {
        return session.upperButton;
    }

    static HighlightButton getLowerButton(Session session) {
        return session.lowerButton;
    }

    static CaptionedWidget getSidePanel(Session session) {
        return session.sidePanel;
    }

    @Override
    public void reset() {
    }

    /**
     * Runs on the first call through a site made by bootstrapCallSite. The last argument is the
     * long key that selects the member; the resolved handle, retyped to the site's type, replaces
     * the site's target so later calls go straight to the member, and this first call is completed
     * by spreading the collected arguments into the same handle.
     */
    private static Object linkCall(java.lang.invoke.MethodHandles.Lookup ll, java.lang.invoke.MutableCallSite cs,
                                   String name, java.lang.invoke.MethodType mt, Object[] args) {
        try {
            long p = (Long) args[args.length - 1];
            MethodHandle mh = resolveHandle(ll, cs, name, mt, p);
            cs.setTarget(java.lang.invoke.MethodHandles.explicitCastArguments(mh, mt));
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) {
            // rethrow lets checked throwables escape unchanged without a throws clause.
            throw rethrow(e);
        }
    }

    /**
     * The first character of name selects the access kind: four characters select getter, setter,
     * static getter or static setter of a field; 'K' selects a virtual method, the micro sign a
     * static method, and any other character a special invocation with the declaring class as
     * caller.
     */
    private static MethodHandle resolveHandle(java.lang.invoke.MethodHandles.Lookup ll,
            java.lang.invoke.MutableCallSite cs, String name, java.lang.invoke.MethodType mt, long p) {
        char kind = name.charAt(0);
        Class owner = null;
        Field field = null;
        Method method = null;
        MethodHandle mh = null;
        String memberName;
        Class type;
        try {
            switch (kind) {
                case 'Û':
                case 'Y':
                case 'u':
                case 'Å':
                    field = resolveField(p);
                    owner = field.getDeclaringClass();
                    memberName = field.getName();
                    type = field.getType();
                    switch (kind) {
                        case 'Û':
                            mh = ll.findGetter(owner, memberName, type);
                            break;
                        case 'Y':
                            mh = ll.findSetter(owner, memberName, type);
                            break;
                        case 'u':
                            mh = ll.findStaticGetter(owner, memberName, type);
                            break;
                        default:
                            mh = ll.findStaticSetter(owner, memberName, type);
                    }
                    break;
                default:
                    method = resolveMethod(p);
                    owner = method.getDeclaringClass();
                    memberName = method.getName();
                    type = method.getReturnType();
                    // The method's own return and parameter types form the lookup signature, so
                    // the lookup succeeds only for that exact member.
                    java.lang.invoke.MethodType sig = java.lang.invoke.MethodType.methodType(type, method.getParameterTypes());
                    switch (kind) {
                        case 'K':
                            mh = ll.findVirtual(owner, memberName, sig);
                            break;
                        case 'µ':
                            mh = ll.findStatic(owner, memberName, sig);
                            break;
                        default:
                            mh = ll.findSpecial(owner, memberName, sig, owner);
                    }
            }
            // The site passes the long key as its last argument; dropArguments adds an ignored
            // long at that position so the handle's type lines up with the site. A virtual method
            // taking no arguments on Session becomes a handle of (Session, long).
            MethodHandle mh2 = java.lang.invoke.MethodHandles.dropArguments(mh, mt.parameterCount() - 1, long.class);
            return mh2;
        } catch (Exception e) {
            // Failures are reported as a RuntimeException naming the exception class, the member
            // if it was found, and the original message.
            StringBuilder bb = new StringBuilder();
            bb.append(e.getClass().getName()).append(" : ").append(field != null ?
                    field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(bb.toString());
        }
    }

    /**
     * Lazily looks up the static method matching linkCallType and stores it in cell 6; a
     * reflective failure is converted to a LinkageError and stored instead, so every later call
     * rethrows the same error.
     */
    private static java.lang.invoke.MethodHandle linkCallHandle() {
        Link link = Link.cells.get(6);
        if (link == null) {
            try {
                link = Link.keep(6, java.lang.invoke.MethodHandles.lookup().findStatic(Session.class, "", linkCallType()), null);
            } catch (ReflectiveOperationException thrown) {
                link = Link.keep(6, null, Link.failure(thrown));
            } catch (LinkageError error) {
                link = Link.keep(6, null, error);
            }
        }

        return (MethodHandle) link.get();
    }

    /**
     * Matches the parameter list of linkCall, which bootstrapCallSite fills with lookup, site,
     * name and type ahead of the collected arguments.
     */
    private static java.lang.invoke.MethodType linkCallType() {
        Class[] parameters = new Class[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class, String.class, java.lang.invoke.MethodType.class, Object[].class};
        return java.lang.invoke.MethodType.methodType(Object.class, parameters);
    }

    // Looks up the field described by the decoded entry, searching superclasses and interfaces, and caches it
    private static Field resolveField(long p) {
        String name;
        Field f;
        int idx = decodeIndex(p);
        // A non-String slot was resolved before and is returned directly.
        Object o = resolved[idx];
        if (o instanceof String) {
            name = names[idx];
            // Entries have three parts separated by char 8: the owner's class key in base 36, the
            // field name, and the type's class key in base 36.
            int q = name.indexOf(8);
            Class owner = resolveClass(Long.parseLong(name.substring(0, q), 36));
            q++;
            int r = name.indexOf(8, q);
            String variable = name.substring(q, r);
            r++;
            Class type = resolveClass(Long.parseLong(name.substring(r), 36));
            Class clazz = owner;
            // Searches the declared fields of each class from owner upward; at each level it also
            // searches that class's interfaces depth-first. A field matches only by name and
            // identical type.
            while (true) {
                f = matchField(clazz, variable, type);
                if (f != null) {
                    break;
                }
                Class[] interfaces = clazz.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        if ((f = findField(interfaces[i], variable, type)) != null) {
                            resolved[idx] = f;
                            return f;
                        }
                    }
                }
                // Reaching Object without a match ends the search with a RuntimeException naming
                // owner, type and field.
                if (clazz.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(owner.getName()).
                            append(' ').append(type.getName()).append(' ').append(variable);
                    throw new RuntimeException(sb.toString());
                }
                // A class with no superclass continues the walk from the class stored under this
                // fixed key.
                if ((clazz = clazz.getSuperclass()) == null) {
                    clazz = resolveClass(219145903455590L);
                }
            }
            // Caches the Field in place of the String so later lookups skip the search.
            resolved[idx] = f;
        } else {
            f = (Field)o;
        }

        return f;
    }

    /**
     * Only the given class's own declared fields are examined, and the type must be the same Class
     * object, not a subtype.
     */
    private static Field matchField(Class clazz, String v, Class type) {
        Field[] ff = clazz.getDeclaredFields();

        for(int i = 0; i < ff.length; ++i) {
            if (ff[i].getName().equals(v) && ff[i].getType() == type) {
                return ff[i];
            }
        }

        return null;
    }

    /**
     * Depth-first over an interface and then its superinterfaces; the first match wins.
     */
    private static Field findField(Class i, String v, Class type) {
        Field f;
        if ((f = matchField(i, v, type)) != null) {
            return f;
        } else {
            Class[] interfaces;
            if ((interfaces = i.getInterfaces()) != null) {
                for (int k = 0; k < interfaces.length; ++k) {
                    if ((f = findField(interfaces[k], v, type)) != null) {
                        return f;
                    }
                }
            }

            return null;
        }
    }

    // Looks up the method described by the decoded entry; the last listed class is the return type
    private static Method resolveMethod(long p) {
        int idx = decodeIndex(p);
        Object o = resolved[idx];
        if (o instanceof String) {
            String name = names[idx];
            // Entries are the owner key, the method name, and then class keys in base 36, each
            // followed by char 8; the last key is the return type and the others are parameters in
            // order.
            int q = name.indexOf(8);
            Class owner = resolveClass(Long.parseLong(name.substring(0, q), 36));
            q++;
            int s = name.indexOf(8, q);
            String method = name.substring(q, s);
            // Counts the separators after the name, which equals the number of class keys. For
            // owner, name, A, B, R, each terminated, the count is 3, so parameters holds A and B
            // and returnType is R.
            int parameterCount = -1;
            int i = s;
            do {
                ++parameterCount;
                ++i;
            } while((i = name.indexOf(8, i)) > -1);

            Class[] parameters = new Class[parameterCount - 1];
            Class returnType = null;
            s++;

            int j;
            int offset;
            // Every key passes through returnType; only the first count minus one are kept as
            // parameters, so after the loop returnType holds the last key.
            for(j = 0; j < parameterCount; ++j) {
                offset = name.indexOf(8, s);
                returnType = resolveClass(Long.parseLong(name.substring(s, offset), 36));
                if (j < parameterCount - 1) {
                    parameters[j] = returnType;
                }

                s = offset + 1;
            }

            // First pass: declared methods of owner and each superclass up to Object.
            Class clazz = owner;

            Method found;
            while(true) {
                if ((found = matchMethod(clazz, method, returnType, parameterCount - 1, parameters)) != null) {
                    resolved[idx] = found;
                    return found;
                }

                if (clazz.getName().equals("java.lang.Object")) {
                    break;
                }

                // The class under the fixed key is resolved here but not used, and the first pass
                // ends.
                if ((clazz = clazz.getSuperclass()) == null) {
                    resolveClass(219145903455590L);
                    break;
                }
            }

            // Second pass restarts at owner and searches the interfaces of each class in the
            // chain.
            clazz = owner;

            Class[] interfaces;
            while(true) {
                if ((interfaces = clazz.getInterfaces()) != null) {
                    for (j = 0; j < interfaces.length; ++j) {
                        if ((found = findMethod(interfaces[j], method, returnType, parameterCount - 1, parameters)) != null) {
                            resolved[idx] = found;
                            return found;
                        }
                    }
                }

                if (clazz.getName().equals("java.lang.Object")) {
                    break;
                }

                // A missing superclass switches the walk to the class under the fixed key, which
                // continues the second pass.
                if ((clazz = clazz.getSuperclass()) == null) {
                    clazz = resolveClass(219145903455590L);
                }
            }

            // No match in either pass ends with a RuntimeException spelling out owner, return
            // type, name and parameter list.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).
                    append(' ').append(method).append('(');

            for(j = 0; j < parameterCount - 1; ++j) {
                sb.append(parameters[j].getName());
                if (j + 1 < parameterCount - 1) {
                    sb.append(", ");
                }
            }

            sb.append(')');
            throw new RuntimeException(sb.toString());
        } else {
            return (Method)o;
        }
    }

    /**
     * Matches by name, identical return type, parameter count and identical type at every
     * position; the empty for loop advances j only while types match, so j reaching the count
     * means all matched.
     */
    private static Method matchMethod(Class clazz, String v, Class method, int parameterCount, Class[] parameters) {
        Method[] mm = clazz.getDeclaredMethods();

        for(int i = 0; i < mm.length; ++i) {
            if (mm[i].getName().equals(v) && mm[i].getReturnType() == method) {
                Class[] p = mm[i].getParameterTypes();
                if (p.length == parameterCount) {
                    int j;
                    for (j = 0; j < parameterCount && p[j] == parameters[j]; ++j) {
                    }

                    if (j == parameterCount) {
                        return mm[i];
                    }
                }
            }
        }

        return null;
    }

    /**
     * Depth-first search of an interface and its superinterfaces, returning the first matching
     * method.
     */
    private static Method findMethod(Class i, String v, Class method, int parameterCount, Class[] parameters) {
        Method mh;
        if ((mh = matchMethod(i, v, method, parameterCount, parameters)) != null) {
            return mh;
        } else {
            Class[] interfaces;
            if ((interfaces = i.getInterfaces()) != null) {
                for (int k = 0; k < interfaces.length; ++k) {
                    if ((mh = findMethod(interfaces[k], v, method, parameterCount, parameters)) != null) {
                        return mh;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Seeds the slots; a String marks a slot for decryption and resolution on first use, while
     * slot 1 starts as the primitive int type and is returned as it is.
     */
    private static void initNames() {
        Object[] ref = resolved;

        ref[0] = "";
        ref[1] = Integer.TYPE;
        names[1] = "java/lang/Integer";
        ref[2] = "";
        ref[3] = "";
        ref[4] = "";
    }

    /**
     * Loads the class named by the decrypted slot with Class.forName and caches it; any failure
     * becomes a RuntimeException carrying only the original message text.
     */
    private static Class resolveClass(long p) {
        int idx = decodeIndex(p);
        Object o = resolved[idx];
        if (o instanceof String) {
            try {
                Class r = Class.forName(names[idx]);
                resolved[idx] = r;
                return r;
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
        } else {
            return (Class)o;
        }
    }

    /**
     * The unchecked cast lets any throwable, checked or not, be thrown without a throws clause;
     * the return type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

    /**
     * The site's first target collects all call arguments into an Object[] and prepends lookup,
     * the site itself, name and type before calling linkCall; explicitCastArguments adapts
     * linkCall's Object result to the site's type. linkCall then replaces this target, so the
     * collecting path runs once per site.
     */
    private static java.lang.invoke.CallSite bootstrapCallSite(java.lang.invoke.MethodHandles.Lookup ll,
                                                               String name, java.lang.invoke.MethodType mt) {
        java.lang.invoke.MutableCallSite cs = new java.lang.invoke.MutableCallSite(mt);
        try {
            cs.setTarget(java.lang.invoke.MethodHandles.explicitCastArguments(
                    java.lang.invoke.MethodHandles.insertArguments(linkCallHandle().asCollector(
                            Object[].class, mt.parameterCount()), 0, ll, cs, name, mt), mt));
            return cs;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + mt.toString(), e);
        }
    }

    // Takes the table index from the key's top bits and decrypts the stored entry once
    private static int decodeIndex(long p) {
        // The top 18 bits of the key are the slot index.
        int idx = (int)(p >>> 46);
        // A slot already decrypted, or already resolved to a non-String, needs no decryption.
        if (names[idx] != null) {
            return idx;
        } else {
            Object o = resolved[idx];
            if (!(o instanceof String)) {
                return idx;
            } else {
                // Bits 42 to 47 give a value from 0 to 63 that selects an offset from the fixed
                // table below; the table has one entry for each value.
                byte shift;
                switch((int)(p >>> 42 & 63L)) {
                    case 0:
                        shift = 21;
                        break;
                    case 1:
                        shift = 1;
                        break;
                    case 2:
                        shift = 60;
                        break;
                    case 3:
                        shift = 14;
                        break;
                    case 4:
                        shift = 0;
                        break;
                    case 5:
                        shift = 63;
                        break;
                    case 6:
                        shift = 30;
                        break;
                    case 7:
                        shift = 35;
                        break;
                    case 8:
                        shift = 5;
                        break;
                    case 9:
                        shift = 23;
                        break;
                    case 10:
                        shift = 4;
                        break;
                    case 11:
                        shift = 3;
                        break;
                    case 12:
                        shift = 54;
                        break;
                    case 13:
                        shift = 18;
                        break;
                    case 14:
                        shift = 56;
                        break;
                    case 15:
                        shift = 62;
                        break;
                    case 16:
                        shift = 17;
                        break;
                    case 17:
                        shift = 20;
                        break;
                    case 18:
                        shift = 47;
                        break;
                    case 19:
                        shift = 37;
                        break;
                    case 20:
                        shift = 31;
                        break;
                    case 21:
                        shift = 45;
                        break;
                    case 22:
                        shift = 44;
                        break;
                    case 23:
                        shift = 36;
                        break;
                    case 24:
                        shift = 19;
                        break;
                    case 25:
                        shift = 42;
                        break;
                    case 26:
                        shift = 16;
                        break;
                    case 27:
                        shift = 10;
                        break;
                    case 28:
                        shift = 11;
                        break;
                    case 29:
                        shift = 25;
                        break;
                    case 30:
                        shift = 51;
                        break;
                    case 31:
                        shift = 15;
                        break;
                    case 32:
                        shift = 34;
                        break;
                    case 33:
                        shift = 39;
                        break;
                    case 34:
                        shift = 50;
                        break;
                    case 35:
                        shift = 52;
                        break;
                    case 36:
                        shift = 43;
                        break;
                    case 37:
                        shift = 9;
                        break;
                    case 38:
                        shift = 28;
                        break;
                    case 39:
                        shift = 58;
                        break;
                    case 40:
                        shift = 61;
                        break;
                    case 41:
                        shift = 38;
                        break;
                    case 42:
                        shift = 6;
                        break;
                    case 43:
                        shift = 22;
                        break;
                    case 44:
                        shift = 2;
                        break;
                    case 45:
                        shift = 49;
                        break;
                    case 46:
                        shift = 46;
                        break;
                    case 47:
                        shift = 59;
                        break;
                    case 48:
                        shift = 26;
                        break;
                    case 49:
                        shift = 12;
                        break;
                    case 50:
                        shift = 41;
                        break;
                    case 51:
                        shift = 7;
                        break;
                    case 52:
                        shift = 53;
                        break;
                    case 53:
                        shift = 8;
                        break;
                    case 54:
                        shift = 33;
                        break;
                    case 55:
                        shift = 57;
                        break;
                    case 56:
                        shift = 27;
                        break;
                    case 57:
                        shift = 24;
                        break;
                    case 58:
                        shift = 32;
                        break;
                    case 59:
                        shift = 13;
                        break;
                    case 60:
                        shift = 40;
                        break;
                    case 61:
                        shift = 29;
                        break;
                    case 62:
                        shift = 48;
                        break;
                    default:
                        shift = 55;
                }

                // Six 7-bit groups of the key, from bits 35-41 down to bits 0-6, each minus the
                // offset and wrapped into 0..127, become the keys. A group of 5 with an offset of
                // 9 gives -4, stored as 124.
                int offset = shift;
                int[] keys = new int[6];
                int i = 0;

                while(i < 6) {
                    int k;
                    keys[i] = ((k = (int)(p >>> 7 * (5 - i) & 127L) - offset) >= 0 ? k : k + 128);
                    ++i;
                }

                char[] chars;
                int length = (chars = ((String)o).toCharArray()).length;
                i = 0;

                // Characters are XORed with the six keys in turn; a zero key stops the loop,
                // leaving the rest of the text unchanged.
                while(i < length) {
                    int key;
                    if ((key = keys[i % keys.length]) == 0) {
                        break;
                    }

                    chars[i] = (char)(chars[i] ^ key);
                    ++i;
                }

                // Storing the result makes later calls return at the first check.
                names[idx] = new String(chars);
                return idx;
            }
        }
    }

    static {
        // Runs after the array initializers above, so both tables exist before the slots are
        // seeded.
        initNames();
    }

    /**
     * Lazily builds the call site for cell 0 by invoking the handle from bootstrapHandle with this
     * class's lookup and decodeType, then calls its target. invokeExact requires the (int,
     * long)String shape of decodeType, which Link.site checked when the site was stored. A linkage
     * failure is stored in the cell and rethrown on every call.
     */
    private static String decodeString0(int id, long key) {
        Link link = Link.cells.get(0);
        if (link == null) {
            try {
                link = Link.keep(0, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                link = Link.keep(0, null, error);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Link.pass(thrown);
        }
    }

    /**
     * Stores in cell 1 the handle for the static method of type bootstrapType; reflective failures
     * are converted and stored like those of linkCallHandle.
     */
    private static MethodHandle bootstrapHandle() {
        Link link = Link.cells.get(1);
        if (link == null) {
            try {
                link = Link.keep(1, MethodHandles.lookup().findStatic(Session.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException thrown) {
                link = Link.keep(1, null, Link.failure(thrown));
            } catch (LinkageError error) {
                link = Link.keep(1, null, error);
            }
        }

        return (MethodHandle)link.get();
    }

    /**
     * The usual bootstrap shape: lookup, name and requested type in, CallSite out.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Must match the exact types used with invokeExact by every decodeString method.
     */
    private static MethodType decodeType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as decodeString0, with cell 2.
     */
    private static String decodeString1(int id, long key) {
        Link link = Link.cells.get(2);
        if (link == null) {
            try {
                link = Link.keep(2, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                link = Link.keep(2, null, error);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Link.pass(thrown);
        }
    }

    /**
     * Same pattern as decodeString0, with cell 3.
     */
    private static String decodeString2(int id, long key) {
        Link link = Link.cells.get(3);
        if (link == null) {
            try {
                link = Link.keep(3, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                link = Link.keep(3, null, error);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Link.pass(thrown);
        }
    }

    /**
     * Same pattern as decodeString0, with cell 4.
     */
    private static String decodeString3(int id, long key) {
        Link link = Link.cells.get(4);
        if (link == null) {
            try {
                link = Link.keep(4, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                link = Link.keep(4, null, error);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Link.pass(thrown);
        }
    }

    /**
     * Same pattern as decodeString0, with cell 5.
     */
    private static String decodeString4(int id, long key) {
        Link link = Link.cells.get(5);
        if (link == null) {
            try {
                link = Link.keep(5, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                link = Link.keep(5, null, error);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Link.pass(thrown);
        }
    }

    /**
     * Same pattern as decodeString0, with cell 7; cells 1 and 6 hold the bootstrap and link
     * handles.
     */
    private static String decodeString5(int id, long key) {
        Link link = Link.cells.get(7);
        if (link == null) {
            try {
                link = Link.keep(7, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                link = Link.keep(7, null, error);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Link.pass(thrown);
        }
    }

    /**
     * Same pattern as decodeString0, with cell 8, the last of the nine cells.
     */
    private static String decodeString6(int id, long key) {
        Link link = Link.cells.get(8);
        if (link == null) {
            try {
                link = Link.keep(8, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                link = Link.keep(8, null, error);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Link.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from trying to link it; cells are the shared
     * lazy slots used by the decode, bootstrap and link methods.
     */
    private static final class Link
    {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<Session.Link> cells;

        Link(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty cell, so under a race the first stored Link wins and
         * every caller gets that same instance back.
         */
        static Session.Link keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Session.Link(value, error));
            return cells.get(cell);
        }

        /**
         * Accepts the bootstrap result only if it is a CallSite whose target type equals the
         * requested type in arguments[2]; a non-site gives ClassCastException and a wrong type
         * gives WrongMethodTypeException, both wrapped in BootstrapMethodError. Errors from the
         * bootstrap pass through as they are.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (made instanceof CallSite && ((CallSite)made).getTarget().type().equals(arguments[2])) {
                    return made;
                } else {
                    throw (Throwable)(!(made instanceof CallSite) ? new ClassCastException() : new WrongMethodTypeException());
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A stored error is thrown again on every call instead of retrying the link.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup; the result is
         * passed through an identity handle for the class in arguments[2], which casts it to that
         * type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used by the decode methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }

        /**
         * A cause that is already a LinkageError is returned as is; otherwise the reflective
         * exception is mapped to the matching error, defaulting to IncompatibleClassChangeError,
         * with its cause set to the original cause or, when there is none, the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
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
        }

        static {
            // Nine cells: 0, 2 to 5, 7 and 8 for the decode sites, 1 for the bootstrap handle and
            // 6 for the link handle.
            cells = new AtomicReferenceArray<>(9);
        }
    }
}
