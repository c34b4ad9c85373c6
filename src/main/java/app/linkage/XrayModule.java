package app.linkage;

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

public class XrayModule extends Module {

    /**
     * Names of the blocks this module acts on.
     */
    private final NodeGroup blockList = NodeGroup.create(this, decodeText0(1852, 336812861232313L), decodeText1(1853, 336812861232313L), java.awt.Color.GREEN, decodeText2(1854, 336812861232313L), decodeText3(1855, 336812861232313L), decodeText4(1856, 336812861232313L), decodeText5(1857, 336812861232313L), decodeText6(1858, 336812861232313L), decodeText7(1859, 336812861232313L), decodeText8(1860, 336812861232313L), decodeText9(1861, 336812861232313L), decodeText10(1862, 336812861232313L));

    /**
     * Opacity setting.
     */
    private final BoundedSlider opacitySetting = BoundedSlider.createWithStep(this, decodeText11(1863, 336812861232313L), decodeText12(1864, 336812861232313L), "", 0d, 60d, 255d, 1d);

    /**
     * Inverts the visibility flag set on listed blocks.
     */
    private final BooleanOption invertSetting = BooleanOption.create(this, decodeText13(1865, 336812861232313L), false, decodeText14(1866, 336812861232313L));
    /**
     * Brightness saved before it is raised, restored on disable.
     */
    private float savedBrightness = 1.0f;
    /**
     * Opacity at the last render bounds update.
     */
    private double lastOpacity = 0;

    /**
     * Hashes of the listed blocks.
     */
    private final List<Integer> blockIds = new ArrayList<>();

    private static String errorMessage;

    public XrayModule() {
        super(Strings.get(1850), 65535, Category.SUCCESS, Strings.get(1851));
        addSettings(opacitySetting, invertSetting, blockList);
        opacitySetting.setReleaseHandler(new ReleaseHandler(XrayModule.this));
    }

    /**
     * @return Opacity of the block box quads.
     */
    public int getOpacity() {
        return opacitySetting.getAngle().intValue();
    }

    @Override
    public void onPreRender() {
        if (PlayerState.getSettings().isNull()) {
            return;
        }
        if (!AppController2.instance.getToggle().isActive()) {
            AppController2.instance.getToggle().activate();
        }
        PlayerState.getItem().reload();
        savedBrightness = PlayerState.getBlockState().getBrightness();
        PlayerState.getBlockState().setBrightness(10.0F);

        updateRenderBounds();
    }

    /**
     * @return Stored error message.
     */
    public static String getErrorMessage() {
        return errorMessage;
    }

    /**
     * @param message Error message to store.
     */
    public static void setErrorMessage(String message) {
        errorMessage = message;
    }

    @Override
    public void onDisable() {
        // Clean up after ourselves
        PlayerState.getItem().reload();
        PlayerState.getBlockState().setBrightness(savedBrightness);
    }

    /**
     * Render override.
     *
     * @param event Rendering blocks event.
     */
    public void renderBlock(RenderBlocksEvent event) {
        if (!isEnabled()) {
            return;
        }
        event.getRenderBlocks().setHidden(isBlockHidden(event.getBlock()));
    }

    /**
     * @param c Block to check.
     * @return True if block is in the block list.
     */
    public boolean isBlockHidden(Item c) {
        return blockIds.contains(Item.hashOf(c));
    }

    @Override
    public void reloadBlockList(final GameTickEvent event) {
        blockIds.clear();
        for (String name : blockList.getNames()) {
            name = name.replace(decodeText15(1867, 336812861232313L), decodeText16(1868, 336812861232313L));

            final Item c = Item.find(name.toLowerCase());

            if (c != null && !blockIds.contains(Item.hashOf(c))) {
                blockIds.add(Item.hashOf(c));
            }
        }
    }

    /**
     * Forces the render bounds to refresh.
     *
     * @param module Module to invoke.
     */
    static void refresh(final XrayModule module) {
        module.updateRenderBounds();
    }

    /**
     * Block layer override.
     *
     * @param event Block layer event.
     */
    public void processBlockLayer(BlockLayerEvent event) {
        if (isBlockHidden(event.getBlock())) {
            event.setRenderFlag(true);
            if (event.getEnumWorldBlockLayer().equals(LocaleHandle.getLocaleCurrent())) {
                event.setShouldRender(true);
            } else {
                event.setShouldRender(false);
            }
        }
    }

    public void processLight(TextureBindEvent event) {
        if (!isEnabled()) return;
        event.setEnabled(true);
    }

    /**
     * @param event Event that receives the configured opacity.
     */
    public void processOpacity(ItemColorTintEvent event) {
        event.setOpacity(opacitySetting.getAngle().intValue());
    }

    /**
     * Block visibility override.
     *
     * @param event Block visibility event.
     */
    public void processBlockVisibility(BlockRenderLayerEvent event) {
        if (!isEnabled()) {
            return;
        }
        event.setEnabled(true);
        // Set only visible if the block should be visible
        if (isBlockHidden(event.getBlock())) {
            event.setShouldRender(true);
        }
    }

    public void processBlockInvisible(BlockRenderEvent event) {
        if (!isEnabled()) return;
        if (isBlockHidden(event.getBlock())) {
            event.setVisible(!invertSetting.getAngle().booleanValue());
        }
    }

    public void processCull(final ItemRenderCheckEvent event) {
        if (!isEnabled()) return;
        event.setResult(true);
    }

    public void processEffect(InputEvent event) {
        if (!isEnabled()) {
            return;
        }
        event.setCancelled(true);
    }

    private void updateRenderBounds() {
        if (PlayerState.getSettings().isNull() || opacitySetting.getAngle().doubleValue() == lastOpacity) {
            return;
        }
        final int r = 4000;
        final VersionedPrefs prefs = PlayerState.getSettings();
        final int x = (int) prefs.getTargetX();
        final int z = (int) prefs.getMotionY();
        PlayerState.getStats().setBounds(x - r, 0, z - r, x + r, 300, z + r);
        lastOpacity = opacitySetting.getAngle();
    }

    private static final Object[] objectCache = new Object[5];
    private static final String[] nameCache = new String[5];

    static {
        initCaches();
        if (getErrorMessage() == null) {
            setErrorMessage("");
        }
    }

    private static void initCaches() {
        Object[] cache = objectCache;
        cache[0] = "";
        cache[1] = int.class;
        nameCache[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Decodes the cached entry selected by the key into the name cache and returns its index.
     */
    private static int decodeStrings(long key) {
        int id = (int) (key >>> 46);
        if (nameCache[id] != null) return id;
        Object value = objectCache[id];
        if (!(value instanceof String)) return id;

        int pad;
        switch ((int) ((key >>> 42) & 63L)) {
            case 0:
                pad = 3;
                break;
            case 1:
                pad = 34;
                break;
            case 2:
                pad = 16;
                break;
            case 3:
                pad = 50;
                break;
            case 4:
                pad = 17;
                break;
            case 5:
                pad = 24;
                break;
            case 6:
                pad = 58;
                break;
            case 7:
                pad = 29;
                break;
            case 8:
                pad = 11;
                break;
            case 9:
                pad = 53;
                break;
            case 10:
                pad = 20;
                break;
            case 11:
                pad = 47;
                break;
            case 12:
                pad = 1;
                break;
            case 13:
                pad = 43;
                break;
            case 14:
                pad = 38;
                break;
            case 15:
                pad = 63;
                break;
            case 16:
                pad = 5;
                break;
            case 17:
                pad = 19;
                break;
            case 18:
                pad = 22;
                break;
            case 19:
                pad = 40;
                break;
            case 20:
                pad = 54;
                break;
            case 21:
                pad = 33;
                break;
            case 22:
                pad = 49;
                break;
            case 23:
                pad = 44;
                break;
            case 24:
                pad = 39;
                break;
            case 25:
                pad = 10;
                break;
            case 26:
                pad = 32;
                break;
            case 27:
                pad = 60;
                break;
            case 28:
                pad = 2;
                break;
            case 29:
                pad = 28;
                break;
            case 30:
                pad = 13;
                break;
            case 31:
                pad = 52;
                break;
            case 32:
                pad = 46;
                break;
            case 33:
                pad = 36;
                break;
            case 34:
                pad = 35;
                break;
            case 35:
                pad = 30;
                break;
            case 36:
                pad = 27;
                break;
            case 37:
                pad = 55;
                break;
            case 38:
                pad = 12;
                break;
            case 39:
                pad = 41;
                break;
            case 40:
                pad = 57;
                break;
            case 41:
                pad = 48;
                break;
            case 42:
                pad = 6;
                break;
            case 43:
                pad = 21;
                break;
            case 44:
                pad = 25;
                break;
            case 45:
                pad = 8;
                break;
            case 46:
                pad = 59;
                break;
            case 47:
                pad = 9;
                break;
            case 48:
                pad = 42;
                break;
            case 49:
                pad = 62;
                break;
            case 50:
                pad = 15;
                break;
            case 51:
                pad = 31;
                break;
            case 52:
                pad = 45;
                break;
            case 53:
                pad = 0;
                break;
            case 54:
                pad = 18;
                break;
            case 55:
                pad = 26;
                break;
            case 56:
                pad = 37;
                break;
            case 57:
                pad = 56;
                break;
            case 58:
                pad = 4;
                break;
            case 59:
                pad = 14;
                break;
            case 60:
                pad = 23;
                break;
            case 61:
                pad = 7;
                break;
            case 62:
                pad = 61;
                break;
            default:
                pad = 51;
                break;
        }

        int[] chars = new int[6];
        for (int i = 0; i < 6; i++) {
            chars[i] = (int) ((key >>> (7 * (5 - i))) & 127L) - pad;
            if (chars[i] < 0) chars[i] += 128;
        }
        char[] decoded = ((String) value).toCharArray();
        for (int i = 0; i < decoded.length; i++) {
            int pos = chars[i % chars.length];
            if (pos == 0) break;
            decoded[i] ^= pos;
        }

        nameCache[id] = new String(decoded);
        return id;
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    private static Method resolveMethod(long secret) {
        final int len = decodeStrings(secret);
        Object value = objectCache[len];
        if (!(value instanceof String)) return (Method) value;
        String data = nameCache[len];
        int i = data.indexOf(8);
        Class<?> type = resolveClass(Long.parseLong(data.substring(0, i), 36));
        i++;
        int j = data.indexOf(8, i);
        String name = data.substring(i, j);
        int count = -1;
        int scan = j;
        do {
            count++;
            scan++;
        } while ((scan = data.indexOf(8, scan)) > -1);
        Class<?>[] args = new Class[count - 1];
        Class<?> rtype = null;
        int k = j + 1;
        for (i = 0; i < count; i++) {
            j = data.indexOf(8, k);
            rtype = resolveClass(Long.parseLong(data.substring(k, j), 36));
            if (i < args.length) {
                args[i] = rtype;
            }
            k = j + 1;
        }
        Class<?> ctype = type;
        while (true) {
            Method m = findDeclaredMethod(ctype, name, rtype, args.length, args);
            if (m != null) {
                objectCache[len] = m;
                return m;
            }
            if (ctype.getName().equals("java.lang.Object")) {
                break;
            }
            ctype = ctype.getSuperclass();
            if (ctype == null) {
                ctype = resolveClass(220290503090951L);
                break;
            }
        }
        ctype = type;
        while (true) {
            Class<?>[] ifaces = ctype.getInterfaces();
            if (ifaces != null) {
                for (i = 0; i < ifaces.length; i++) {
                    Method m = findMethodInInterfaces(ifaces[i], name, rtype, args.length, args);
                    if (m != null) {
                        objectCache[len] = m;
                        return m;
                    }
                }

            }
            if (ctype.getName().equals("java.lang.Object")) {
                break;
            }
            ctype = ctype.getSuperclass();
            if (ctype == null) {
                ctype = resolveClass(220290503090951L);
            }
        }
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ").append(type.getName()).append(' ').append(rtype.getName()).append(' ').append(name).append('(');
        for (i = 0; i < args.length; ) {
            sb.append(args[i].getName());
            if (++i < args.length) {
                sb.append(", ");
            }
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    private static Class<?> resolveClass(long secret) {
        Class<?> type = null;
        final int len = decodeStrings(secret);
        Object value = objectCache[len];
        try {
            if (value instanceof String) {
                type = Class.forName(nameCache[len]);
                objectCache[len] = type;
                return type;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        type = (Class<?>) value;
        return type;
    }

    private static Method findDeclaredMethod(Class<?> type, String name, Class<?> rtype, int len, Class<?>[] args) {
        Method[] methods = type.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getReturnType() == rtype) {
                Class<?>[] targs = methods[i].getParameterTypes();
                if (targs.length == len) {
                    int j = 0;
                    while (j < len && targs[j] == args[j]) {
                        j++;
                    }
                    if (j >= len) {
                        return methods[i];
                    }
                }
            }
        }
        return null;
    }

    private static Method findMethodInInterfaces(Class<?> type, String name, Class<?> rtype, int len, Class<?>[] args) {
        Method m = findDeclaredMethod(type, name, rtype, len, args);
        if (m != null) {
            return m;
        }
        Class<?>[] ifaces = type.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                m = findMethodInInterfaces(ifaces[i], name, rtype, len, args);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    private static Field findDeclaredField(Class<?> type, String name, Class<?> ftype) {
        Field[] fields = type.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name) && fields[i].getType() == ftype) {
                return fields[i];
            }
        }
        return null;
    }

    private static Field findFieldInInterfaces(Class<?> type, String name, Class<?> ftype) {
        Field f = findDeclaredField(type, name, ftype);
        if (f != null) {
            return f;
        }
        Class<?>[] ifaces = type.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                f = findFieldInInterfaces(ifaces[i], name, ftype);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static Field resolveField(long secret) {
        final int len = decodeStrings(secret);
        Object value = objectCache[len];
        if (!(value instanceof String)) return (Field) value;
        String data = nameCache[len];
        int i = data.indexOf(8);
        Class<?> type = resolveClass(Long.parseLong(data.substring(0, i), 36));
        i++;
        int j = data.indexOf(8, i);
        String name = data.substring(i, j);
        j++;
        Class<?> ftype = resolveClass(Long.parseLong(data.substring(j), 36));
        Class<?> ctype = type;
        while (true) {
            Field f = findDeclaredField(ctype, name, ftype);
            if (f != null) {
                objectCache[len] = f;
                return f;
            }
            Class<?>[] ifaces = ctype.getInterfaces();
            if (ifaces != null) {
                for (i = 0; i < ifaces.length; i++) {
                    f = findFieldInInterfaces(ifaces[i], name, ftype);
                    if (f != null) {
                        objectCache[len] = f;
                        return f;
                    }
                }
            }
            if (ctype.getName().equals("java.lang.Object")) {
                break;
            }
            ctype = ctype.getSuperclass();
            if (ctype == null) {
                ctype = resolveClass(220290503090951L);
            }
        }
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchFieldException in ").append(type.getName()).append(' ').append(ftype.getName()).append(' ').append(name);
        throw new RuntimeException(sb.toString());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String decodeText0(int index, long key) {
        int cell = 0;
        CallLinkage backing = CallLinkage.cells.get(cell);
        if (backing == null) {
            try {
                backing = CallLinkage.keep(cell, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                backing = CallLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) backing.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallLinkage.<RuntimeException>pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        int cell = 1;
        CallLinkage backing = CallLinkage.cells.get(cell);
        if (backing == null) {
            try {
                backing = CallLinkage.keep(cell, MethodHandles.lookup().findStatic(XrayModule.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                backing = CallLinkage.keep(cell, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                backing = CallLinkage.keep(cell, null, e);
            }
        }
        return (MethodHandle) backing.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static String decodeText1(int index, long key) {
        int cell = 2;
        CallLinkage backing = CallLinkage.cells.get(cell);
        if (backing == null) {
            try {
                backing = CallLinkage.keep(cell, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                backing = CallLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) backing.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallLinkage.<RuntimeException>pass(t);
        }
    }

    private static String decodeText2(int index, long key) {
        int cell = 3;
        CallLinkage backing = CallLinkage.cells.get(cell);
        if (backing == null) {
            try {
                backing = CallLinkage.keep(cell, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                backing = CallLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) backing.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallLinkage.<RuntimeException>pass(t);
        }
    }

    private static String decodeText3(int index, long key) {
        int cell = 4;
        CallLinkage backing = CallLinkage.cells.get(cell);
        if (backing == null) {
            try {
                backing = CallLinkage.keep(cell, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                backing = CallLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) backing.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallLinkage.<RuntimeException>pass(t);
        }
    }

    private static String decodeText4(int index, long key) {
        int cell = 5;
        CallLinkage backing = CallLinkage.cells.get(cell);
        if (backing == null) {
            try {
                backing = CallLinkage.keep(cell, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                backing = CallLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) backing.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallLinkage.<RuntimeException>pass(t);
        }
    }

    private static String decodeText5(int index, long key) {
        int cell = 6;
        CallLinkage backing = CallLinkage.cells.get(cell);
        if (backing == null) {
            try {
                backing = CallLinkage.keep(cell, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                backing = CallLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) backing.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallLinkage.<RuntimeException>pass(t);
        }
    }

    private static String decodeText6(int index, long key) {
        int cell = 7;
        CallLinkage backing = CallLinkage.cells.get(cell);
        if (backing == null) {
            try {
                backing = CallLinkage.keep(cell, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                backing = CallLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) backing.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallLinkage.<RuntimeException>pass(t);
        }
    }

    private static String decodeText7(int index, long key) {
        int cell = 8;
        CallLinkage backing = CallLinkage.cells.get(cell);
        if (backing == null) {
            try {
                backing = CallLinkage.keep(cell, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                backing = CallLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) backing.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallLinkage.<RuntimeException>pass(t);
        }
    }

    private static String decodeText8(int index, long key) {
        int cell = 9;
        CallLinkage backing = CallLinkage.cells.get(cell);
        if (backing == null) {
            try {
                backing = CallLinkage.keep(cell, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                backing = CallLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) backing.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallLinkage.<RuntimeException>pass(t);
        }
    }

    private static String decodeText9(int index, long key) {
        int cell = 10;
        CallLinkage backing = CallLinkage.cells.get(cell);
        if (backing == null) {
            try {
                backing = CallLinkage.keep(cell, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                backing = CallLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) backing.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallLinkage.<RuntimeException>pass(t);
        }
    }

    private static String decodeText10(int index, long key) {
        int cell = 11;
        CallLinkage backing = CallLinkage.cells.get(cell);
        if (backing == null) {
            try {
                backing = CallLinkage.keep(cell, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                backing = CallLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) backing.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallLinkage.<RuntimeException>pass(t);
        }
    }

    private static String decodeText11(int index, long key) {
        int cell = 12;
        CallLinkage backing = CallLinkage.cells.get(cell);
        if (backing == null) {
            try {
                backing = CallLinkage.keep(cell, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                backing = CallLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) backing.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallLinkage.<RuntimeException>pass(t);
        }
    }

    private static String decodeText12(int index, long key) {
        int cell = 13;
        CallLinkage backing = CallLinkage.cells.get(cell);
        if (backing == null) {
            try {
                backing = CallLinkage.keep(cell, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                backing = CallLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) backing.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallLinkage.<RuntimeException>pass(t);
        }
    }

    private static String decodeText13(int index, long key) {
        int cell = 14;
        CallLinkage backing = CallLinkage.cells.get(cell);
        if (backing == null) {
            try {
                backing = CallLinkage.keep(cell, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                backing = CallLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) backing.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallLinkage.<RuntimeException>pass(t);
        }
    }

    private static String decodeText14(int index, long key) {
        int cell = 15;
        CallLinkage backing = CallLinkage.cells.get(cell);
        if (backing == null) {
            try {
                backing = CallLinkage.keep(cell, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                backing = CallLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) backing.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallLinkage.<RuntimeException>pass(t);
        }
    }

    private static MethodHandle invokeHandle() {
        int cell = 16;
        CallLinkage backing = CallLinkage.cells.get(cell);
        if (backing == null) {
            try {
                backing = CallLinkage.keep(cell, MethodHandles.lookup().findStatic(XrayModule.class, "", invokeType()), null);
            } catch (ReflectiveOperationException e) {
                backing = CallLinkage.keep(cell, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                backing = CallLinkage.keep(cell, null, e);
            }
        }
        return (MethodHandle) backing.get();
    }

    private static MethodType invokeType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    private static String decodeText15(int index, long key) {
        int cell = 17;
        CallLinkage backing = CallLinkage.cells.get(cell);
        if (backing == null) {
            try {
                backing = CallLinkage.keep(cell, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                backing = CallLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) backing.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallLinkage.<RuntimeException>pass(t);
        }
    }

    private static String decodeText16(int index, long key) {
        int cell = 18;
        CallLinkage backing = CallLinkage.cells.get(cell);
        if (backing == null) {
            try {
                backing = CallLinkage.keep(cell, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                backing = CallLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) backing.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallLinkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Builds a field or method handle for the member encoded by the key; the descriptor's first char selects the kind.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, long secret) {
        char kind = descriptor.charAt(0);
        Field f = null;
        Method m = null;
        try {
            MethodHandle mh;
            if (kind == 'U' || kind == 250 || kind == 252 || kind == 'V') {
                f = resolveField(secret);
                Class<?> fc = f.getDeclaringClass();
                String fn = f.getName();
                Class<?> ft = f.getType();
                if (kind == 'U') {
                    mh = lookup.findGetter(fc, fn, ft);
                } else if (kind == 250) {
                    mh = lookup.findSetter(fc, fn, ft);
                } else if (kind == 252) {
                    mh = lookup.findStaticGetter(fc, fn, ft);
                } else {
                    mh = lookup.findStaticSetter(fc, fn, ft);
                }
            } else {
                m = resolveMethod(secret);
                Class<?> mc = m.getDeclaringClass();
                String mn = m.getName();
                MethodType mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (kind == 'T') {
                    mh = lookup.findVirtual(mc, mn, mt);
                } else if (kind == 'N') {
                    mh = lookup.findStatic(mc, mn, mt);
                } else {
                    mh = lookup.findSpecial(mc, mn, mt, mc);
                }
            }
            return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ").append((f != null ? f.toString() : (m != null ? m.toString() : " null ")) + " : " + e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static CallSite bootstrapSite(MethodHandles.Lookup lookup, String descriptor, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle invoker = MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, descriptor, type);
            site.setTarget(MethodHandles.explicitCastArguments(invoker, type));
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(descriptor).append(" : ").append(type.toString()).toString(), e);
        }
        return site;
    }

    private static Object bootstrapCall(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, Object[] args) {
        try {
            long secret = (Long) args[args.length - 1];
            MethodHandle mh = resolveHandle(lookup, site, descriptor, type, secret);
            site.setTarget(MethodHandles.explicitCastArguments(mh, type));
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw XrayModule.<RuntimeException>rethrow(t);
        }
    }

    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(19);

        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle factory, Object... args) {
            try {
                Object result = factory.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                CallSite site = (CallSite) result;
                if (!site.getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle factory, Object... args) {
            try {
                if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(factory.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
