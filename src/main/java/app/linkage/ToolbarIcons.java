/*
 * Lays out a toolbar row that fills its parent's width, draws a scaled text label at its left and
 * places two icon buttons near its right edge on every render. The label and button texts come
 * from decodeText methods, each of which links a call site once, caches it in CallSiteCache.cells
 * and invokes its target with a slot and a long key. invokeBootstrap relinks a MutableCallSite to
 * a handle that resolveHandle builds from such a key, through decodeStringSlot, loadClass,
 * findField and findMethod. Those read entries of resolvedCache, decode them into stringCache,
 * then replace them with the resolved Class, Field or Method so later lookups skip the work. All
 * caches are static and shared by every instance.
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

public class ToolbarIcons extends BaseWidget {
    /**
     * Positioned by render on every frame; leftIcon is also readable by package code through
     * getLeftIcon.
     */
    private IconButton leftIcon;
    private IconButton rightIcon;
    /**
     * Multiplier for the label's font size; the one-argument constructor sets it to 1.0.
     */
    private float scale;
    // Encoded strings, later replaced by the classes, fields and methods they resolve to
    private static final Object[] resolvedCache = new Object[5];
    // Decoded form of the entries in resolvedCache
    private static final String[] stringCache = new String[5];

    /**
     * Seeds the caches before any lookup: slots 0, 2, 3 and 4 hold strings to decode later, while
     * slot 1 is filled in already resolved.
     */
    private static void initStrings() {
        ToolbarIcons.resolvedCache[0] = "";
        // Slot 1 already holds a Class and stringCache[1] is non-null, so decodeStringSlot returns
        // at once and loadClass hands back Integer.TYPE without calling Class.forName.
        ToolbarIcons.resolvedCache[1] = Integer.TYPE;
        ToolbarIcons.stringCache[1] = "java/lang/Integer";
        ToolbarIcons.resolvedCache[2] = "";
        ToolbarIcons.resolvedCache[3] = "";
        ToolbarIcons.resolvedCache[4] = "";
    }
    
    static {
        // Runs after the two array initializers above, which come first in textual order, so the
        // arrays exist when it fills them.
        initStrings();
    }
    
    public ToolbarIcons(final Container2 parent) {
        // Delegates with scale 1.0, which gives an 8-point label.
        this(parent, 1.0f);
    }
    
    public ToolbarIcons(final Container2 parent, final float scale) {
        super(parent);
        // Each text comes from a different decodeText method, and each of those links and caches
        // its own call site under a separate CallSiteCache index: 0, 2 and 3.
        this.leftIcon = new IconButton(decodeText0(122, 288640220727593L));
        this.rightIcon = new IconButton(decodeText1(123, 288640220727593L));
        this.scale = scale;
        // Both handlers are given this toolbar instance.
        this.leftIcon.setHandler(new ClickHandler(this));
        this.rightIcon.setHandler(new HoverHandler(this));
        // Children are registered right icon first; their positions are not set here but on every
        // render.
        this.addChildren(this.rightIcon, this.leftIcon);
    }
    
    @Override
    public void render() {
        // Label size scales linearly: a scale of 1.5 gives 8 * 1.5 = 12.
        final float fontSize = 8.0f * this.scale;
        // The label starts 13 units (5 plus 8) right of the toolbar's x at its vertical midpoint;
        // both coordinates are truncated to int.
        RenderUtil.drawStringScaled(decodeText2(124, 288640220727593L), (int)(this.getX() + 5.0 + 8.0), (int)(this.getY() + this.getHeight() / 2.0), fontSize, fontSize, Color.white);
        // Icons are placed from the parent's width each frame, so they follow the parent when it
        // resizes: with x = 0 and parent width 200, rightIcon sits at 200 - 10 - 8 = 182 and
        // leftIcon at 200 - 30 - 8 = 162, 20 units to its left.
        this.rightIcon.setX(this.getX() + this.getParent().getWidth() - 10.0 - 8.0);
        this.rightIcon.setY(this.getY());
        // Icons take the toolbar's full height, re-read each frame.
        this.rightIcon.setHeight(this.getHeight());
        this.leftIcon.setX(this.getX() + this.getParent().getWidth() - 30.0 - 8.0);
        this.leftIcon.setY(this.getY());
        this.leftIcon.setHeight(this.getHeight());
    }
    
    /**
     * This widget keeps no state to update, release or initialise and handles no events itself;
     * these overrides only satisfy BaseWidget.
     */
    @Override
    public void update() {
    }
    
    @Override
    public void onClose() {
    }
    
    @Override
    public void handleEvent(final Event2 event) {
    }
    
    @Override
    public void init() {
    }
    
    /**
     * Matches the parent's width, the same value render uses to right-align the icons.
     */
    @Override
    public double getWidth() {
        return this.getParent().getWidth();
    }
    
    /**
     * Static accessor that takes the toolbar explicitly, giving other classes in the package read
     * access to the private leftIcon.
     */
    static IconButton getLeftIcon(final ToolbarIcons toolbar) {
        return toolbar.leftIcon;
    }
    
    // Decodes the cached string of the slot named by the key, XOR-ing it with bytes taken from the key
    private static int decodeStringSlot(final long key) {
        // The top 18 bits of the key pick the cache slot; they must name an index below 5 or the
        // array accesses throw.
        final int slot = (int)(key >>> 46);
        // A non-null stringCache entry means the slot was decoded or pre-filled already, so
        // decoding runs at most once per slot.
        if (ToolbarIcons.stringCache[slot] != null) {
            return slot;
        }
        final Object decoded = ToolbarIcons.resolvedCache[slot];
        // Slots already replaced by a Class, Field or Method need no decoding.
        if (!(decoded instanceof String)) {
            return slot;
        }
        int seed = 0;
        // Bits 42 to 47 of the key select the seed; a selector of 63 falls to the default case.
        switch ((int)(key >>> 42 & 0x3FL)) {
            case 0 : {
                seed = 8;
                break;
            }
            case 1 : {
                seed = 46;
                break;
            }
            case 2 : {
                seed = 5;
                break;
            }
            case 3 : {
                seed = 58;
                break;
            }
            case 4 : {
                seed = 38;
                break;
            }
            case 5 : {
                seed = 42;
                break;
            }
            case 6 : {
                seed = 41;
                break;
            }
            case 7 : {
                seed = 1;
                break;
            }
            case 8 : {
                seed = 49;
                break;
            }
            case 9 : {
                seed = 51;
                break;
            }
            case 10 : {
                seed = 19;
                break;
            }
            case 11 : {
                seed = 2;
                break;
            }
            case 12 : {
                seed = 10;
                break;
            }
            case 13 : {
                seed = 35;
                break;
            }
            case 14 : {
                seed = 63;
                break;
            }
            case 15 : {
                seed = 47;
                break;
            }
            case 16 : {
                seed = 21;
                break;
            }
            case 17 : {
                seed = 60;
                break;
            }
            case 18 : {
                seed = 23;
                break;
            }
            case 19 : {
                seed = 3;
                break;
            }
            case 20 : {
                seed = 13;
                break;
            }
            case 21 : {
                seed = 7;
                break;
            }
            case 22 : {
                seed = 44;
                break;
            }
            case 23 : {
                seed = 16;
                break;
            }
            case 24 : {
                seed = 36;
                break;
            }
            case 25 : {
                seed = 37;
                break;
            }
            case 26 : {
                seed = 45;
                break;
            }
            case 27 : {
                seed = 0;
                break;
            }
            case 28 : {
                seed = 9;
                break;
            }
            case 29 : {
                seed = 30;
                break;
            }
            case 30 : {
                seed = 50;
                break;
            }
            case 31 : {
                seed = 25;
                break;
            }
            case 32 : {
                seed = 18;
                break;
            }
            case 33 : {
                seed = 24;
                break;
            }
            case 34 : {
                seed = 29;
                break;
            }
            case 35 : {
                seed = 20;
                break;
            }
            case 36 : {
                seed = 17;
                break;
            }
            case 37 : {
                seed = 28;
                break;
            }
            case 38 : {
                seed = 11;
                break;
            }
            case 39 : {
                seed = 12;
                break;
            }
            case 40 : {
                seed = 62;
                break;
            }
            case 41 : {
                seed = 53;
                break;
            }
            case 42 : {
                seed = 43;
                break;
            }
            case 43 : {
                seed = 4;
                break;
            }
            case 44 : {
                seed = 34;
                break;
            }
            case 45 : {
                seed = 54;
                break;
            }
            case 46 : {
                seed = 48;
                break;
            }
            case 47 : {
                seed = 33;
                break;
            }
            case 48 : {
                seed = 39;
                break;
            }
            case 49 : {
                seed = 26;
                break;
            }
            case 50 : {
                seed = 15;
                break;
            }
            case 51 : {
                seed = 40;
                break;
            }
            case 52 : {
                seed = 32;
                break;
            }
            case 53 : {
                seed = 6;
                break;
            }
            case 54 : {
                seed = 55;
                break;
            }
            case 55 : {
                seed = 57;
                break;
            }
            case 56 : {
                seed = 31;
                break;
            }
            case 57 : {
                seed = 61;
                break;
            }
            case 58 : {
                seed = 27;
                break;
            }
            case 59 : {
                seed = 22;
                break;
            }
            case 60 : {
                seed = 52;
                break;
            }
            case 61 : {
                seed = 59;
                break;
            }
            case 62 : {
                seed = 56;
                break;
            }
            default : {
                seed = 14;
                break;
            }
        }
        final int mask = seed;
        // Six 7-bit groups of the key, highest first (bits 35 to 41 down to bits 0 to 6), each
        // minus the seed and wrapped into 0..127: a group of 3 with seed 8 gives 3 - 8 + 128 =
        // 123.
        final int[] mixed = new int[6];
        for (int index = 0; index < 6; ++index) {
            int value = (int)(key >>> 7 * (5 - index) & 0x7FL) - mask;
            if (value < 0) {
                value += 128;
            }
            mixed[index] = value;
        }
        final char[] chars = ((String)decoded).toCharArray();
        // Characters are XOR-ed with the six values in turn, repeating every six characters.
        for (int index = 0; index < chars.length; ++index) {
            final int value = mixed[index % mixed.length];
            // A zero value ends decoding early and leaves the remaining characters unchanged.
            if (value == 0) {
                break;
            }
            chars[index] ^= (char)value;
        }
        ToolbarIcons.stringCache[slot] = new String(chars);
        return slot;
    }
    
    /**
     * Links a call site of type (int, long)String on first use and keeps it, or the LinkageError
     * that stopped it, in CallSiteCache cell 0; later calls reuse that cell.
     */
    private static String decodeText0(final int slot, final long key) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                final Object site = CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                // keep stores only if the cell is still empty, so when two threads race, both go
                // on with the first site stored.
                cache = CallSiteCache.keep(0, site, null);
            }
            catch (LinkageError err) {
                // The error is cached too, so every later call throws the same LinkageError from
                // cache.get() instead of retrying.
                cache = CallSiteCache.keep(0, null, err);
            }
        }
        try {
            // invokeExact needs exactly (int, long)String, which the primitive arguments and the
            // String cast supply; any Throwable is rethrown unwrapped.
            return (String)((CallSite)cache.get()).getTarget().invokeExact(slot, key);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }
    
    /**
     * Same scheme as decodeText0 with its own site in cell 2.
     */
    private static String decodeText1(final int slot, final long key) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                final Object site = CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                cache = CallSiteCache.keep(2, site, null);
            }
            catch (LinkageError err) {
                cache = CallSiteCache.keep(2, null, err);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(slot, key);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }
    
    /**
     * Same scheme as decodeText0 with its own site in cell 3.
     */
    private static String decodeText2(final int slot, final long key) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                final Object site = CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                cache = CallSiteCache.keep(3, site, null);
            }
            catch (LinkageError err) {
                cache = CallSiteCache.keep(3, null, err);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(slot, key);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }
    
    /**
     * Finds, once, a static method of this class with the bootstrap shape (Lookup, String,
     * MethodType)CallSite and caches it in cell 1; a reflective failure becomes the matching
     * LinkageError, is cached, and rethrows on every call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                final Object handle = MethodHandles.lookup().findStatic(ToolbarIcons.class, "", bootstrapType());
                cache = CallSiteCache.keep(1, handle, null);
            }
            catch (ReflectiveOperationException err) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.toLinkageError(err));
            }
            catch (LinkageError err2) {
                cache = CallSiteCache.keep(1, null, err2);
            }
        }
        return (MethodHandle)cache.get();
    }
    
    private static MethodType bootstrapType() {
        final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        // The standard bootstrap signature: lookup, name and site type in, CallSite out.
        return MethodType.methodType(CallSite.class, parameters);
    }
    
    private static MethodType stringSiteType() {
        final Class<?>[] parameters = { Integer.TYPE, Long.TYPE };
        // The type of every string call site here: an int slot and a long key, returning a String.
        return MethodType.methodType(String.class, parameters);
    }
    
    // Creates a call site that resolves its real target on the first call
    private static CallSite bootstrapSite(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        // The site starts with a target that gathers the call's arguments into an Object[] and
        // passes them, with the lookup, this site, the name and the type, to the collector handle.
        final MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle target = collectorHandle();
            // Packs all type.parameterCount() arguments into the collector's trailing Object[]
            // parameter.
            target = target.asCollector(Object[].class, type.parameterCount());
            // Binds the first four collector parameters, leaving only the collected arguments
            // open.
            target = MethodHandles.insertArguments(target, 0, lookup, site, name, type);
            // Converts the Object parameters and Object result to the site's declared types, such
            // as (int, long)String, unboxing and casting as required.
            target = MethodHandles.explicitCastArguments(target, type);
            site.setTarget(target);
        }
        catch (Exception ex) {
            // A failure while building the adapter is reported with the site's name and type, the
            // original exception kept as cause.
            throw new RuntimeException(String.valueOf(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString())), ex);
        }
        return site;
    }
    
    /**
     * Finds and caches in cell 4 a static method of this class taking (Lookup, MutableCallSite,
     * String, MethodType, Object[]) and returning Object, the shape invokeBootstrap has; failures
     * are cached as in bootstrapHandle.
     */
    private static MethodHandle collectorHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                final Object handle = MethodHandles.lookup().findStatic(ToolbarIcons.class, "", invokeSiteType());
                cache = CallSiteCache.keep(4, handle, null);
            }
            catch (ReflectiveOperationException err) {
                cache = CallSiteCache.keep(4, null, CallSiteCache.toLinkageError(err));
            }
            catch (LinkageError err2) {
                cache = CallSiteCache.keep(4, null, err2);
            }
        }
        return (MethodHandle)cache.get();
    }
    
    private static MethodType invokeSiteType() {
        // Mirrors the four values bound in bootstrapSite plus the array of collected call
        // arguments.
        final Class<?>[] array = new Class<?>[5];
        array[0] = MethodHandles.Lookup.class;
        array[1] = MutableCallSite.class;
        array[2] = String.class;
        array[3] = MethodType.class;
        array[4] = Object[].class;
        final Class<?>[] parameters = array;
        return MethodType.methodType(Object.class, parameters);
    }
    
    // Resolves the member named by the trailing key argument, relinks the call site to it and invokes it
    private static Object invokeBootstrap(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String name, final MethodType type, final Object[] rawArgs) {
        try {
            // The site's last argument is the long key, so a string site called with (slot, key)
            // gives key as spec.
            final long spec = (Long)rawArgs[rawArgs.length - 1];
            final MethodHandle handle = resolveHandle(lookup, callSite, name, type, spec);
            // After relinking, later calls through this site go straight to the resolved handle
            // and skip resolution.
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The first call is answered by spreading the collected arguments, key included, onto
            // the new handle.
            return handle.asSpreader(Object[].class, rawArgs.length).invoke(rawArgs);
        }
        catch (Throwable thrown) {
            // rethrow passes the original throwable through unchanged, whether checked or not.
            throw rethrow(thrown);
        }
    }
    
    // The first character of the name selects field getter/setter, static or virtual/special method access
    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String name, final MethodType type, final long spec) {
        final char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            Class<?> owner;
            String memberName;
            MethodType methodType;
            // Four marker characters mean field access; any other character is treated as a
            // method.
            if (kind == '\u00e4' || kind == '\u00c6' || kind == '\u00f5' || kind == '\u00c3') {
                field = findField(spec);
                owner = field.getDeclaringClass();
                memberName = field.getName();
                final Class<?> fieldType = field.getType();
                // Getter or setter, instance or static, depending on the marker; the field's own
                // type is used so the lookup matches it exactly.
                if (kind == '\u00e4') {
                    handle = lookup.findGetter(owner, memberName, fieldType);
                }
                else if (kind == '\u00c6') {
                    handle = lookup.findSetter(owner, memberName, fieldType);
                }
                else if (kind == '\u00f5') {
                    handle = lookup.findStaticGetter(owner, memberName, fieldType);
                }
                else {
                    handle = lookup.findStaticSetter(owner, memberName, fieldType);
                }
            }
            else {
                method = findMethod(spec);
                owner = method.getDeclaringClass();
                memberName = method.getName();
                // The lookup type is rebuilt from the reflected method so it matches its declared
                // signature.
                methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // 'x' gives a virtual call, 'h' a static one, and any other character a special,
                // non-virtual call with the owner as caller.
                if (kind == 'x') {
                    handle = lookup.findVirtual(owner, memberName, methodType);
                }
                else if (kind == 'h') {
                    handle = lookup.findStatic(owner, memberName, methodType);
                }
                else {
                    handle = lookup.findSpecial(owner, memberName, methodType, owner);
                }
            }
            // Adds an ignored long parameter in last position, so the handle accepts the site's
            // trailing key without passing it to the member.
            handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
            return handle;
        }
        catch (Exception ex) {
            // Failures are reported with the exception class, the member found so far if any, and
            // the exception text.
            throw new RuntimeException(new StringBuilder().append(ex.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(ex.toString()).toString());
        }
    }
    
    // Looks the field up in the owner, its interfaces and its superclasses
    private static Field findField(final long spec) {
        // After this call stringCache holds the decoded text; resolvedCache still holds a string
        // only if the slot was never resolved.
        final int slot = decodeStringSlot(spec);
        final Object decoded = ToolbarIcons.resolvedCache[slot];
        if (decoded instanceof String) {
            final String encoded = ToolbarIcons.stringCache[slot];
            // The decoded text has three parts split by character code 8: owner class key in base
            // 36, field name, and field type key in base 36.
            final int firstSep = encoded.indexOf(8);
            // Each type key is itself a cache key that loadClass resolves through its own slot.
            final Class<?> owner = loadClass(Long.parseLong(encoded.substring(0, firstSep), 36));
            final int secondSep = encoded.indexOf(8, firstSep + 1);
            final String memberName = encoded.substring(firstSep + 1, secondSep);
            final Class<?> fieldType = loadClass(Long.parseLong(encoded.substring(secondSep + 1), 36));
            Class<?> current = owner;
            while (true) {
                // A field must match both the name and the exact type among the class's own
                // declared fields.
                Field field = matchField(current, memberName, fieldType);
                if (field != null) {
                    ToolbarIcons.resolvedCache[slot] = field;
                    return field;
                }
                // The interfaces of each class are searched depth-first before moving on to its
                // superclass.
                final Class<?>[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        field = findFieldInInterfaces(interfaces[i], memberName, fieldType);
                        if (field != null) {
                            ToolbarIcons.resolvedCache[slot] = field;
                            return field;
                        }
                    }
                }
                // Reaching Object without a match throws, naming the owner, type and field.
                if (current.getName().equals("java.lang.Object")) {
                    final StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(memberName);
                    throw new RuntimeException(sb.toString());
                }
                current = current.getSuperclass();
                // A null superclass, as for an interface or a primitive, falls back to the class
                // loaded from a fixed key, and the search continues there.
                if (current == null) {
                    current = loadClass(278165857642154L);
                }
            }
        }
        // Calls after the first return the cached Field directly.
        return (Field)decoded;
    }
    
    private static Field matchField(final Class<?> owner, final String name, final Class<?> type) {
        final Field[] fields = owner.getDeclaredFields();
        for (int i = 0; i < fields.length; ++i) {
            if (fields[i].getName().equals(name)) {
                if (fields[i].getType() == type) {
                    return fields[i];
                }
            }
        }
        return null;
    }
    
    /**
     * Checks this interface, then each superinterface recursively, returning the first match in
     * declaration order.
     */
    private static Field findFieldInInterfaces(final Class<?> owner, final String name, final Class<?> type) {
        Field field = matchField(owner, name, type);
        if (field == null) {
            final Class<?>[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    field = findFieldInInterfaces(interfaces[i], name, type);
                    if (field != null) {
                        break;
                    }
                }
            }
        }
        return field;
    }
    
    // Looks the method up in the owner and its superclasses, then in their interfaces
    private static Method findMethod(final long spec) {
        // Same slot handling as findField; the decoded text lists owner, name, then one base-36
        // type key per parameter followed by the return type.
        final int slot = decodeStringSlot(spec);
        final Object decoded = ToolbarIcons.resolvedCache[slot];
        if (decoded instanceof String) {
            final String encoded = ToolbarIcons.stringCache[slot];
            final int firstSep = encoded.indexOf(8);
            final Class<?> owner = loadClass(Long.parseLong(encoded.substring(0, firstSep), 36));
            final int secondSep = encoded.indexOf(8, firstSep + 1);
            final String memberName = encoded.substring(firstSep + 1, secondSep);
            // One encoded type per separator after the name: the parameter types, then the return type
            int count = -1;
            int pos = secondSep;
            do {
                ++count;
                ++pos;
            } while ((pos = encoded.indexOf(8, pos)) > -1);
            // For text owner, name, P1, R with a separator after each part, the loop counts 2
            // types, so there is 1 parameter type (P1) and R ends up as returnType; every type
            // needs a following separator for substring to find its end.
            final Class<?>[] parameterTypes = new Class<?>[count - 1];
            Class<?> returnType = null;
            int index = secondSep + 1;
            for (int i = 0; i < count; ++i) {
                final int nextPos = encoded.indexOf(8, index);
                // returnType is overwritten on each pass, so only the last type remains as the
                // return type.
                returnType = loadClass(Long.parseLong(encoded.substring(index, nextPos), 36));
                if (i < parameterTypes.length) {
                    parameterTypes[i] = returnType;
                }
                index = nextPos + 1;
            }
            Class<?> current = owner;
            while (true) {
                // First pass: declared methods of the owner and of each superclass up to Object.
                final Method method = matchMethod(current, memberName, returnType, count - 1, parameterTypes);
                if (method != null) {
                    ToolbarIcons.resolvedCache[slot] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    loadClass(278165857642154L);
                    break;
                }
            }
            // Second pass: the interfaces of the owner and of each of its superclasses, searched
            // depth-first.
            current = owner;
            while (true) {
                final Class<?>[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Method method = findMethodInInterfaces(interfaces[i], memberName, returnType, count - 1, parameterTypes);
                        if (method != null) {
                            ToolbarIcons.resolvedCache[slot] = method;
                            return method;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    current = loadClass(278165857642154L);
                }
            }
            // No match in either pass throws, listing the expected signature.
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(memberName).append('(');
            for (int i = 0; i < count - 1; ++i) {
                sb.append(parameterTypes[i].getName());
                if (i + 1 < count - 1) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)decoded;
    }
    
    /**
     * Matches declared methods only, by name, identical return type and identical parameter types
     * in order; a subtype or boxed type does not match.
     */
    private static Method matchMethod(final Class<?> owner, final String name, final Class<?> returnType, final int parameterCount, final Class<?>[] parameterTypes) {
        final Method[] methods = owner.getDeclaredMethods();
        for (int i = 0; i < methods.length; ++i) {
            if (methods[i].getName().equals(name)) {
                if (methods[i].getReturnType() == returnType) {
                    final Class<?>[] actual = methods[i].getParameterTypes();
                    if (actual.length == parameterCount) {
                        boolean match = true;
                        for (int j = 0; j < parameterCount; ++j) {
                            if (actual[j] != parameterTypes[j]) {
                                match = false;
                                break;
                            }
                        }
                        if (match) {
                            return methods[i];
                        }
                    }
                }
            }
        }
        return null;
    }
    
    private static Method findMethodInInterfaces(final Class<?> owner, final String name, final Class<?> returnType, final int parameterCount, final Class<?>[] parameterTypes) {
        Method method = matchMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (method == null) {
            final Class<?>[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    method = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
                    if (method != null) {
                        break;
                    }
                }
            }
        }
        return method;
    }
    
    /**
     * The first call for a slot decodes it, loads the class by name with Class.forName and caches
     * the Class so later calls return it directly; a load failure becomes a RuntimeException
     * carrying its text.
     */
    private static Class<?> loadClass(final long spec) {
        Class<?> loaded = null;
        final int slot = decodeStringSlot(spec);
        final Object decoded = ToolbarIcons.resolvedCache[slot];
        try {
            if (decoded instanceof String) {
                loaded = Class.forName(ToolbarIcons.stringCache[slot]);
                ToolbarIcons.resolvedCache[slot] = loaded;
                return loaded;
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class<?>)decoded;
    }
    
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }
    
    /**
     * One immutable cell per lazily linked item, holding either its value or the LinkageError
     * raised while linking it.
     */
    private static final class CallSiteCache
    {
        /**
         * Five cells: 0, 2 and 3 for the string call sites, 1 for the bootstrap handle and 4 for
         * the collector handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells;
        final Object value;
        final LinkageError error;
        
        static {
            cells = new AtomicReferenceArray<CallSiteCache>(5);
        }
        
        CallSiteCache(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static CallSiteCache keep(final int slot, final Object value, final LinkageError error) {
            // compareAndSet from null means the first cell stored wins; the returned cell is
            // whichever one is stored, possibly another thread's.
            CallSiteCache.cells.compareAndSet(slot, null, new CallSiteCache(value, error));
            return CallSiteCache.cells.get(slot);
        }
        
        Object get() {
            // A cell holding an error rethrows it on every get, so failed linking is never
            // retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable error) throws T {
            throw (T)error;
        }
        
        /**
         * Calls the bootstrap with (lookup, name, type) and checks that the result is a CallSite
         * whose target has exactly the type in args[2]; Errors pass through and anything else is
         * wrapped in BootstrapMethodError.
         */
        static Object createSite(final MethodHandle bootstrap, final Object... args) {
            Object site;
            try {
                site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
            return site;
        }
        
        /**
         * Accepts only a bootstrap with at least two parameters whose first is a Lookup, calls it
         * with args and passes the result through an identity handle for the class in args[2];
         * Errors pass through and other failures become BootstrapMethodError.
         */
        static Object createConstant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    final MethodHandle id = MethodHandles.identity((Class<?>)args[2]);
                    final Object value = bootstrap.invokeWithArguments(args);
                    return id.invoke(value);
                }
                throw new BootstrapMethodError();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        static LinkageError toLinkageError(final ReflectiveOperationException err) {
            // A LinkageError cause is returned as is; otherwise the exception type picks
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, defaulting to
            // IncompatibleClassChangeError.
            if (err.getCause() instanceof LinkageError) {
                return (LinkageError)err.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(err.getMessage());
            if (err instanceof IllegalAccessException) {
                error = new IllegalAccessError(err.getMessage());
            }
            if (err instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(err.getMessage());
            }
            if (err instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(err.getMessage());
            }
            // The new error's cause is the original cause when there is one, else the reflective
            // exception itself.
            error.initCause((err.getCause() == null) ? err : err.getCause());
            return error;
        }
    }
}
