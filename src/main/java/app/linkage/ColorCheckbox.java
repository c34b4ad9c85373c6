/*
 * Builds a clickable colour toggle row for a ColorFilter and draws its key text next to an 8×8 box
 * that is recoloured and overlaid with a texture while the filter is enabled. The constructor
 * registers this panel, a reload button and a gap label with the given ComponentHolder. The button
 * and texture labels come from linkString and linkString2, which create call sites lazily and keep
 * them in CallSiteCache cells. The static tables resolvedCache and decodedStrings are shared per
 * slot: decodeSlot turns a slot's stored text into a readable descriptor once, resolveClass,
 * resolveField and resolveMethod replace that text with the reflective object they find, and
 * bootstrap with invokeBootstrap uses those lookups to bind a MutableCallSite to a field or method
 * handle on its first call.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A checkbox row whose state lives in the ColorFilter rather than in the panel; this panel is the
 * first component it adds to the holder.
 */
public class ColorCheckbox extends Panel2 implements Hoverable {

    /**
     * Receives this panel, the reload button and the gap label in the constructor; its scale is
     * copied once there.
     */
    private final ComponentHolder holder;
    /**
     * Copied from setting.getKey() once at construction and drawn as the row's text on every
     * setVisible call.
     */
    private final String settingName;
    /**
     * Copied from the setting once; used as the panel colour and as the base for both contrast
     * colours in setVisible.
     */
    private final Color color;
    /**
     * Live filter object; toggle writes its enabled flag and setVisible reads it on every call.
     */
    private final ColorFilter setting;

    public ComponentHolder getHolder()
    {
        return holder;
    }

    @Override
    public boolean isFocusable()
    {
        return false;
    }

    @Override
    public void onStateChange(boolean b) {

    }

    /**
     * The setting's key and colour are read before anything is added, so a null setting fails
     * before the holder is touched. The add order fixes the holder's order: this panel, then the
     * reload button, then the gap.
     */
    public ColorCheckbox(ComponentHolder holder, ColorFilter setting) {
        super("", true);
        this.holder = holder;
        this.settingName = setting.getKey();
        this.color = setting.getColor();
        this.setting = setting;
        this.setColor(color);
        setLayout(new GridLayout2(2.0, 10.0, 1, 1, new Bounds2(0, 0, 0, 0)));
        setOpacity(12.0);
        // Scale is taken from the holder at construction only.
        setScale(holder.getScale());
        setHandler(new ClickHandler3(this));
        // linkString links call site 0 on its first call and reuses that site afterwards.
        Panel2 reloadButton = new Panel2(linkString(5064, 337030022558750L), true);
        reloadButton.setOpacity(12d);
        reloadButton.setScale(12d);
        // The handler gets this panel twice plus the setting.
        reloadButton.setHandler(new ReloadHandler(this, this, setting));

        holder.addComponent(this);
        holder.addComponent(reloadButton);
        // Empty label added last so it follows the reload button in the holder.
        TextLabel2 gap = new TextLabel2("", SlotIndex.NONE, 1.0D);
        gap.setOpacity(2.0);
        holder.addComponent(gap);
    }

    @Override
    public void setVisible(boolean visible) {
        // Besides changing visibility, each call draws the row: the key text at 12 units right and
        // 2.5 down from the panel origin, then a black box from (x+2, y+2) to (x+10, y+10), an 8×8
        // square.
        super.setVisible(visible);
        AppController2.instance.getRenderer().getFontRenderer().drawString(settingName, (double) (this.getX() + 12.0d), (double) (this.getY() + 2.5), ColorUtils.pickContrastColor(color, 0, 240, true));
        RenderUtil.fillRect(this.getX() + 2D, this.getY() + 2D, this.getX() + 10D, this.getY() + 10D, Color.BLACK.getRGB());
        // When enabled, the same 8×8 box is refilled with a contrast colour derived from a text
        // colour picked from color, and the texture named by linkString2 is drawn over it at 8×8
        // in that text colour.
        if (setting.isEnabled()) {
            Color light = ColorUtils.pickTextColor(color, 20, 240);
            RenderUtil.fillRect(this.getX() + 2D, this.getY() + 2D, this.getX() + 10D, this.getY() + 10D, ColorUtils.pickContrastColor(light, 20, 240, true));
            TextureRenderer.drawTextureScaled(light, (float) this.getX() + 2F, (float) this.getY() + 2F, linkString2(5065, 337030022558750L), 8.0F, 8.0F, false);

        }
    }

    @Override
    public void toggle() {
        setting.setEnabled(!setting.isEnabled());
    }

    public ColorFilter getSetting(){
        return this.setting;
    }
    /**
     * Checks only fields declared directly on ownerClass, matching exact name and identical type;
     * returns null when none match, so callers walk superclasses and interfaces themselves.
     */
    private static Field findField(Class<?> ownerClass, String fieldName, Class<?> fieldType) {
        for (Field field : ownerClass.getDeclaredFields()) {
            if (field.getName().equals(fieldName) && field.getType() == fieldType)
                return field;
        }
        return null;
    }

    /**
     * Matches declared methods by name, identical return type and identical parameter classes in
     * order. paramTypes must hold at least paramCount entries. For a method String m(int),
     * paramCount 1 with {int.class} matches, while {Integer.class} does not, because classes are
     * compared by identity.
     */
    private static Method findMethod(Class<?> ownerClass, String methodName, Class<?> returnType, int paramCount,
            Class<?>[] paramTypes) {
        for (Method method : ownerClass.getDeclaredMethods()) {
            if (method.getName().equals(methodName) && method.getReturnType() == returnType) {
                Class<?>[] declaredParamTypes = method.getParameterTypes();
                if (declaredParamTypes.length == paramCount) {
                    boolean found = true;
                    for (int i = 0; i < paramCount; i++) {
                        if (declaredParamTypes[i] != paramTypes[i]) {
                            found = false;
                            break;
                        }
                    }
                    if (found) {
                        return method;
                    }
                }
            }
        }
        return null;
    }
    /**
     * The site's first target collects every call argument into an Object[] and passes it, after
     * the prepended lookup, site, name and type, to the handle from invokerBootstrap.
     * explicitCastArguments adapts that Object-returning handle back to the site's own type, so
     * the first call runs invokeBootstrap, which relinks the site.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        final MutableCallSite mcs = new MutableCallSite(type);
        try {
            // Collector arity equals the site's parameter count, so every call argument ends up in
            // the array.
            final MethodHandle mh = invokerBootstrap().asCollector(Object[].class, type.parameterCount());
            mcs.setTarget(MethodHandles.explicitCastArguments(
                    MethodHandles.insertArguments(mh, 0, lookup, mcs, name, type), type));
        } catch (Exception e) {
            // Setup failures surface with the site's name and type in the message and the cause
            // attached.
            throw new RuntimeException(" : " + name + " : " + type.toString(), e);
        }
        return mcs;
    }

    /**
     * The last collected argument must be a boxed long key. The resolved handle is installed as
     * the site's target, so later calls skip this method, and it is also run once now on the
     * collected arguments, key included, since the target drops it.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite mcs, String name, MethodType type, Object[] args) {
        try {
            final long key = (Long) args[args.length - 1];

            MethodHandle mh = resolveHandle(lookup, mcs, name, type, key);
            mcs.setTarget(MethodHandles.explicitCastArguments(mh, type));
            // asSpreader unpacks the array back into positional arguments matching the handle's
            // type.
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable ex) {
            // Checked exceptions from the invoked handle leave unwrapped through the generic
            // rethrow.
            throw rethrowUnchecked(ex);
        }
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mcs, String name, MethodType type, long key) {
        final char invKind = name.charAt(0);
        Class<?> declaringClass = null;
        Class<?> elementType = null;

        Field field = null;
        Method method = null;
        MethodHandle target = null;
        try {

            // All four field kinds resolve the key as a field and use its declaring class, name
            // and type for the lookup.
            if (invKind == 'A' || invKind == '\u00a3' || invKind == 'N' || invKind == 'i') {
                field = resolveField(key);
                declaringClass = field.getDeclaringClass();
                final String elementName = field.getName();
                elementType = field.getType();

                if (invKind == 'A') {
                    target = lookup.findGetter(declaringClass, elementName, elementType);
                } else if (invKind == '\u00a3') {
                    target = lookup.findSetter(declaringClass, elementName, elementType);
                } else if (invKind == 'N') {
                    target = lookup.findStaticGetter(declaringClass, elementName, elementType);
                } else { // invKind == 'i'
                    target = lookup.findStaticSetter(declaringClass, elementName, elementType);
                }
            } else {
                // Method kinds build the lookup type from the resolved method's return and
                // parameter classes.
                method = resolveMethod(key);
                declaringClass = method.getDeclaringClass();
                final String elementName = method.getName();
                elementType = method.getReturnType();
                final Class<?>[] paramTypes = method.getParameterTypes();

                MethodType elementMT = MethodType.methodType(elementType, paramTypes);

                if (invKind == 'W') {
                    target = lookup.findVirtual(declaringClass, elementName, elementMT);
                } else if (invKind == 'Q') {
                    target = lookup.findStatic(declaringClass, elementName, elementMT);
                } else {
                    // findSpecial with declaringClass as the special caller needs lookup to have
                    // private access in that class.
                    target = lookup.findSpecial(declaringClass, elementName, elementMT, declaringClass);
                }
            }
            // the trailing long key argument is ignored by the target
            target = MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
            // After the key is dropped, the handle matches the site type; a getter typed
            // (Owner)int on a site typed (Owner,long)int becomes (Owner,long)int, and
            // invokeBootstrap then adapts it with explicitCastArguments.
            return target;
        } catch (Exception ex) {
            // The message joins the exception class, the resolved member or " null ", and the
            // exception text; the original exception is not attached as a cause.
            throw new RuntimeException(
                    ex.getClass().getName() + " : " + (field != null ? field.toString() : (method != null ? method.toString() : " null ")) + " : " + ex.toString());
        }
    }

    /**
     * Indexed by the top bits of a key. String entries are replaced by the Class, Field or Method
     * a resolver finds, so each slot's lookup and parse happen once.
     */
    private static final Object[] resolvedCache = new Object[5];

    /**
     * Same indexing as resolvedCache; a non-null entry marks the slot as already decoded.
     */
    private static final String[] decodedStrings = new String[5];

    /**
     * Runs from the static initializer, so both tables are filled before any static lookup method
     * can read them. Slot 1 is preset to a primitive class with a descriptor, so decodeSlot
     * returns early for it.
     */
    private static void initTables() {
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;
        decodedStrings[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";

    }

    static {
        initTables();
    }

    /**
     * The slot is key bits 46 and up, so only keys below 5·2^46 address the five-entry tables.
     * Already decoded slots and slots holding non-String objects return at once; otherwise the
     * stored text is transformed once and saved in decodedStrings.
     */
    private static int decodeSlot(long key) {
        int slot = (int) (key >>> 46);
        // already decoded?
        if (decodedStrings[slot] != null)
            return slot;

        Object obj = resolvedCache[slot];
        if (!(obj instanceof String))
            return slot;

        // Bits 42 to 47 give values 0 to 63; the switch lists 0 to 62 and the default covers 63.
        int map = (int) ((key >>> 42) & 63L);
        int seed;
        switch (map) {
        case 0:
            seed = 3;
            break;
        case 1:
            seed = 29;
            break;
        case 2:
            seed = 63;
            break;
        case 3:
            seed = 2;
            break;
        case 4:
            seed = 42;
            break;
        case 5:
            seed = 61;
            break;
        case 6:
            seed = 40;
        break;
        case 7:
            seed = 21;
            break;
        case 8:
            seed = 35;
            break;
        case 9:
            seed = 16;
            break;
        case 10:
            seed = 41;
            break;
        case 11:
            seed = 4;
            break;
        case 12:
            seed = 17;
            break;
        case 13:
            seed = 38;
            break;
        case 14:
            seed = 18;
            break;
        case 15:
            seed = 20;
            break;
        case 16:
            seed = 60;
            break;
        case 17:
            seed = 32;
            break;
        case 18:
            seed = 14;
            break;
        case 19:
            seed = 28;
            break;
        case 20:
            seed = 11;
            break;
        case 21:
            seed = 13;
            break;
        case 22:
            seed = 47;
            break;
        case 23:
            seed = 6;
            break;
        case 24:
            seed = 50;
            break;
        case 25:
            seed = 23;
            break;
        case 26:
            seed = 54;
            break;
        case 27:
            seed = 59;
            break;
        case 28:
            seed = 53;
            break;
        case 29:
            seed = 55;
            break;
        case 30:
            seed = 43;
            break;
        case 31:
            seed = 31;
            break;
        case 32:
            seed = 56;
            break;
        case 33:
            seed = 49;
            break;
        case 34:
            seed = 52;
            break;
        case 35:
            seed = 5;
            break;
        case 36:
            seed = 7;
            break;
        case 37:
            seed = 10;
            break;
        case 38:
            seed = 1;
            break;
        case 39:
            seed = 30;
            break;
        case 40:
            seed = 0;
            break;
        case 41:
            seed = 27;
            break;
        case 42:
            seed = 26;
            break;
        case 43:
            seed = 22;
            break;
        case 44:
            seed = 24;
            break;
        case 45:
            seed = 58;
            break;
        case 46:
            seed = 62;
            break;
        case 47:
            seed = 36;
            break;
        case 48:
            seed = 8;
            break;
        case 49:
            seed = 39;
            break;
        case 50:
            seed = 12;
            break;
        case 51:
            seed = 34;
            break;
        case 52:
            seed = 25;
            break;
        case 53:
            seed = 57;
            break;
        case 54:
            seed = 51;
            break;
        case 55:
            seed = 15;
            break;
        case 56:
            seed = 46;
            break;
        case 57:
            seed = 48;
            break;
        case 58:
            seed = 33;
            break;
        case 59:
            seed = 45;
            break;
        case 60:
            seed = 19;
            break;
        case 61:
            seed = 9;
            break;
        case 62:
            seed = 44;
        break;
        default:
            seed = 37;
            break;
        }
        // Six 7-bit groups are read, from bits 35 to 41 for i 0 down to bits 0 to 6 for i 5, and
        // the seed is subtracted mod 128: group 10 with seed 29 gives -19, stored as 109; group 5
        // with seed 3 gives 2.
        int[] shifts = new int[6];
        for (int i = 0; i < shifts.length; i++) {
            int shift = (int) ((key >>> (7 * (5 - i))) & 127);
            final int adjusted = shift - seed;
            shifts[i] = (adjusted >= 0) ? adjusted : adjusted + 128;
        }
        char[] enc = ((String) obj).toCharArray();
        // Each char is XORed with the group at index i mod 6, so the seventh char reuses the first
        // group.
        for (int i = 0; i < enc.length; i++) {
            final int curVal = shifts[i % shifts.length];
            // if a zero is encountered, we are done
            if (curVal == 0)
                break;
            enc[i] = (char) (enc[i] ^ curVal);
        }
        // The result is stored even when the loop stopped early; chars after the first zero group
        // keep their stored values.
        decodedStrings[slot] = new String(enc);
        return slot;
    }

    /**
     * The decoded descriptor has three parts separated by char 8: a base-36 owner class key, the
     * field name and a base-36 type key, each key resolved through resolveClass. Each class's
     * declared fields are checked, then its interfaces recursively, then its superclass; the first
     * match is cached in the slot.
     */
    private static Field resolveField(long key) {
        int slot = decodeSlot(key);
        Object obj = ColorCheckbox.resolvedCache[slot];
        if (obj instanceof String) {
            String info = decodedStrings[slot];
            int p = info.indexOf((char) 8);
            // Radix 36 uses digits then letters, so "1z" parses to 1·36+35 = 71.
            long ownerClassKey = Long.parseLong(info.substring(0, p), 36);
            Class<?> ownerClass = ColorCheckbox.resolveClass(ownerClassKey);
            int p2 = info.indexOf((char) 8, p + 1);
            String fieldName = info.substring(p + 1, p2);
            long fieldTypeKey = Long.parseLong(info.substring(p2 + 1), 36);
            Class<?> fieldType = ColorCheckbox.resolveClass(fieldTypeKey);
            Class<?> temp = ownerClass;
            while (true) {
                Field field = findField(temp, fieldName, fieldType);
                if (field != null) {
                    ColorCheckbox.resolvedCache[slot] = field;
                    return field;
                }
                // find in interfaces
                Class<?>[] interfaces = temp.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        field = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                        if (field != null) {
                            ColorCheckbox.resolvedCache[slot] = field;
                            return field;
                        }
                    }
                }
                // The name check comes after the search, so java.lang.Object itself is searched
                // before the exception is thrown.
                if (temp.getName().equals("java.lang.Object")) {
                    throw new RuntimeException(
                            new StringBuffer().append("NoSuchFieldException").append(" in ").append(ownerClass.getName()).append(' ').append(fieldType.getName())
                                    .append(' ').append(fieldName).toString());
                }
                // continue in superclass...
                temp = temp.getSuperclass();
                // When getSuperclass returns null, the climb continues from the class resolved for
                // a fixed key.
                if (temp == null) {
                    temp = ColorCheckbox.resolveClass(241789427185428L);
                }
            }
        }
        return (Field) obj;
    }

    /**
     * Class.forName runs only while the slot holds text; the Class found is cached, and entries
     * already holding a class, such as the preset primitive, are returned as stored. Lookup
     * failures become a RuntimeException carrying only the original text.
     */
    private static Class<?> resolveClass(long key) {
        int slot = decodeSlot(key);
        Object obj = ColorCheckbox.resolvedCache[slot];
        try {
            if (obj instanceof String) {
                Class<?> _class = Class.forName(ColorCheckbox.decodedStrings[slot]);
                resolvedCache[slot] = _class;
                return _class;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        // pass through
        return (Class<?>) obj;
    }

    /**
     * The descriptor is an owner key and method name, then one base-36 type key per parameter
     * followed by a return-type key, each key ending in char 8. Two parameter keys and a return
     * key give numKeys 3 and a two-element paramTypes array. The resolved method is cached in the
     * slot.
     */
    private static Method resolveMethod(long key) {
        int slot = decodeSlot(key);
        Object obj = resolvedCache[slot];
        if (obj instanceof String) {
            String info = decodedStrings[slot];
            int p = info.indexOf((char) 8);
            long ownerClassKey = Long.parseLong(info.substring(0, p), 36);
            Class<?> ownerClass = ColorCheckbox.resolveClass(ownerClassKey);
            int p2 = info.indexOf((char) 8, p + 1);
            String methodName = info.substring(p + 1, p2);
            int numKeys = -1;
            int p3 = p2;
            // Counts char-8 separators after the name, which equals the number of type keys
            // because each key is terminated by one.
            do {
                numKeys++;
                p3++;
            } while ((p3 = info.indexOf((char) 8, p3)) > -1);
            Class<?>[] paramTypes = new Class<?>[numKeys - 1];
            long typeKey = 0L;
            Class<?> typeClass = null;
            int paramCount = 0;
            int startPos = p2 + 1;
            // parameter types first, the return type last
            for (int i = 0; i < numKeys; i++) {
                int endPos = info.indexOf((char) 8, startPos);
                typeKey = Long.parseLong(info.substring(startPos, endPos), 36);
                typeClass = ColorCheckbox.resolveClass(typeKey);
                if (i < numKeys - 1) {
                    paramTypes[paramCount++] = typeClass;
                }
                startPos = endPos + 1;
            }
            Class<?> returnType = typeClass;
            Class<?> temp = ownerClass;
            Method method;
            // First pass: methods declared on the owner and each superclass, stopping after
            // java.lang.Object.
            do {
                method = findMethod(temp, methodName, returnType, paramCount, paramTypes);
                if (method != null) {
                    ColorCheckbox.resolvedCache[slot] = method;
                    return method;
                }
                if (temp.getName().equals("java.lang.Object"))
                    break;
                temp = temp.getSuperclass();
            } while (temp != null);
            if (temp == null) {
                temp = ColorCheckbox.resolveClass(241789427185428L);
            }
            temp = ownerClass;
            // Second pass: interfaces of the owner and of each superclass, each searched
            // recursively through its superinterfaces.
            while (true) {
                // find in interfaces
                Class<?>[] interfaces = temp.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Class<?> ifc = interfaces[i];
                        method = findMethodInHierarchy(ifc, methodName, returnType, paramCount, paramTypes);
                        if (method != null) {
                            ColorCheckbox.resolvedCache[slot] = method;
                            return method;
                        }
                    }
                }
                if (temp.getName().equals("java.lang.Object"))
                    break;
                temp = temp.getSuperclass();
                if (temp == null) {
                    temp = ColorCheckbox.resolveClass(241789427185428L);
                }
            }
            // Reached only when both passes fail; the message lists owner, return type, name and
            // parameter types.
            StringBuffer msg = new StringBuffer();
            msg.append("NoSuchMethodException").append(" in ").append(ownerClass.getName()).append(' ').append(returnType.getName()).append(' ')
                    .append(methodName).append('(');
            for (int i = 0; i < paramCount; i++) {
                msg.append(paramTypes[i].getName());
                if (i + 1 < paramCount)
                    msg.append(", ");
            }
            msg.append(')');
            throw new RuntimeException(msg.toString());

        }
        return (Method) obj;
    }

    /**
     * Depth-first through superinterfaces; the first match found wins.
     */
    private static Field findFieldInHierarchy(Class<?> ownerClass, String fieldName, Class<?> fieldType) {
        Field field = findField(ownerClass, fieldName, fieldType);
        if (field != null)
            return field;
        Class<?>[] ifc = ownerClass.getInterfaces();
        if (ifc != null) {
            for (int j = 0; j < ifc.length; j++) {
                field = findFieldInHierarchy(ifc[j], fieldName, fieldType);
                if (field != null)
                    return field;
            }
        }
        return null;
    }

    /**
     * Same depth-first order as findFieldInHierarchy, applied to methods.
     */
    private static Method findMethodInHierarchy(Class<?> ownerClass, String methodName, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
        Method method = findMethod(ownerClass, methodName, returnType, paramCount, paramTypes);
        if (method != null)
            return method;
        Class<?>[] ifc = ownerClass.getInterfaces();
        if (ifc != null) {
            for (int j = 0; j < ifc.length; j++) {
                method = findMethodInHierarchy(ifc[j], methodName, returnType, paramCount, paramTypes);
                if (method != null)
                    return method;
            }
        }
        return null;
    }
    /**
     * Cell 1 holds the looked-up handle, or the LinkageError from the lookup; once set, later
     * calls return the same handle or rethrow the same error.
     */
    private static MethodHandle stringBootstrap()
    {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(1);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(ColorCheckbox.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                callSiteCache = CallSiteCache.keep(1, null, CallSiteCache.toLinkageError(ex));
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(1, null, error);
            }
        }
        return ((MethodHandle) callSiteCache.get());

    }

    /**
     * The standard invokedynamic bootstrap shape: (Lookup, String, MethodType) returning CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] c = {MethodHandles.Lookup.class,String.class,MethodType.class};
        return MethodType.methodType(CallSite.class,c);

    }
    /**
     * Matches linkString's (int, long) parameters and String result, which invokeExact requires
     * exactly.
     */
    private static MethodType stringType() {
        Class<?>[] c = {int.class, long.class};
        return MethodType.methodType(String.class, c);
    }
    /**
     * Matches invokeBootstrap's parameter list and Object result exactly.
     */
    private static MethodType invokerType() {
        Class<?>[] c = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, c);
    }
    /**
     * Same write-once pattern as stringBootstrap, kept in cell 2.
     */
    private static MethodHandle invokerBootstrap() {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(2);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(2,
                        MethodHandles.lookup().findStatic(ColorCheckbox.class, "", invokerType()), null);
            } catch (ReflectiveOperationException ex) {
                callSiteCache = CallSiteCache.keep(2, null, CallSiteCache.toLinkageError(ex));
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(2, null, error);
            }
        }
        return (MethodHandle) callSiteCache.get();
    }
    // links call site 0 on first use, then invokes its target
    private static String linkString(int p0, long p1) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(0);
        // createSite rejects a result that is not a CallSite or whose target type differs from
        // stringType; the LinkageError is stored so each later call rethrows it.
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(
                        0,
                        CallSiteCache.createSite(
                                stringBootstrap(), MethodHandles.lookup(), "", stringType()),
                        null);
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(0, null, error);
            }
        }

        try {
            // The cast to String is part of the exact (int,long)String signature invokeExact
            // checks against the target.
            return (String)
                    ((CallSite) callSiteCache.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable ex) {
            throw CallSiteCache.rethrowUnchecked(ex);
        }
    }
    // links call site 3 on first use, then invokes its target
    private static String linkString2(int p0, long p1) {
        // A separate site in cell 3, linked independently of linkString's site in cell 0.
        CallSiteCache callSiteCache = CallSiteCache.cells.get(3);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(
                        3,
                        CallSiteCache.createSite(
                                stringBootstrap(), MethodHandles.lookup(), "", stringType()),
                        null);
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(3, null, error);
            }
        }

        try {
            return (String)
                    ((CallSite) callSiteCache.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable ex) {
            throw CallSiteCache.rethrowUnchecked(ex);
        }
    }

    /**
     * T is inferred as RuntimeException at call sites, so checked throwables escape without
     * wrapping; the RuntimeException return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw ((T) throwable);
    }


    /**
     * Write-once cell holding a value or a LinkageError. Of the four cells, 0 and 3 hold the
     * string call sites, 1 stringBootstrap's handle and 2 invokerBootstrap's handle.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(4);
        private final Object value;
        private final LinkageError error;

        /**
         * compareAndSet from null means the first stored cell wins a race; a later keep on a
         * filled index discards its arguments and returns the existing cell.
         */
        static CallSiteCache keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return (cells.get(index));
        }

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * A stored error is rethrown on every call, so a failed link never retries.
         */
        Object get() {
            if (error != null) {
                throw (error);
            }
            return value;
        }

        /**
         * args[2] must be the expected MethodType. Errors pass through unchanged; any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object createSite(MethodHandle bsm, Object... args) {
            Object ret;
            try {
                ret = bsm.invokeWithArguments(args);
                if (!(ret instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) ret).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError((Throwable) e);
            }
            return ret;
        }

        static Object createConstant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2
                        || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError((Throwable) e);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError, with the original
         * cause or the exception itself as cause.
         */
        static LinkageError toLinkageError(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError ret = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                ret = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                ret = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                ret = new NoSuchFieldError(ex.getMessage());
            }
            ret.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return ret;
        }

        /**
         * Same unchecked rethrow as the outer helper, kept for CallSiteCache's own callers.
         */
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
            throw (T) t;
        }
    }


}
