/*
 * Draws a floating text label for each tracked entity whose profile name belongs to a configured
 * name group. The label can start with the entity's whole-block distance, and a slider sets its
 * size. render changes GL state, walks the entity list and restores that state in reverse order.
 * The setting labels and label fragments come from the decodeStringN helpers. Each helper links a
 * MutableCallSite through bootstrapCallSite; the site's first call runs invokeLinked, which turns
 * a long key into a reflected member through decodeIndex and the resolveMethod, resolveField and
 * resolveClass lookups, then relinks the site to that member. Links are kept per slot in
 * CallSiteLink.cells and resolved members in objectCache, so later calls reuse them.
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

import org.lwjgl.opengl.GL11;

/**
 * A Module subclass whose only per-frame work is render; the settings declared below are
 * registered with the module in the constructor.
 */
public class EntityLabelRenderer extends Module {
    /**
     * Captured once at construction; its interpolated position is read every frame to turn world
     * coordinates into viewer-relative ones.
     */
    private final Camera viewer;
    /**
     * Label background colour; an alpha of 128 out of 255 makes it about half transparent.
     */
    private final Color backgroundColor = new Color(20, 20, 20, 128);
    /**
     * Field initializers run before the constructor body, so building these settings already calls
     * the string helpers and links their call sites. The slider's value is read every frame as the
     * label scale.
     */
    private final BoundedSlider scale = BoundedSlider.createWithStep(this, decodeString0(548, 340027145388112L), decodeString1(549, 340027145388112L), "", 0.1, 1.0, 1.5, 0.1);
    /**
     * Defaults to on; when set, render puts the distance detail in front of each name.
     */
    private final BooleanOption showDetails = BooleanOption.create(this, decodeString2(550, 340027145388112L), true);
    /**
     * Group of names; render skips every entity whose profile name this group does not contain.
     */
    private final NodeGroup slot = NodeGroup.create(this, decodeString3(551, 340027145388112L), decodeString4(552, 340027145388112L), java.awt.Color.GREEN, decodeString5(553, 340027145388112L), decodeString6(554, 340027145388112L), decodeString7(555, 340027145388112L), decodeString8(556, 340027145388112L));

    /**
     * Fetches the camera and registers the three settings declared above.
     */
    public EntityLabelRenderer() {
        super(Strings.get(547), 9976573, Category.ACCENT);
        this.viewer = PlayerState.getCamera();
        this.addSettings(this.scale, this.showDetails, this.slot);
    }

    /**
     * Runs once per render tick. GL state changed here is put back before returning, and the
     * capability checked first is left exactly as it was found.
     */
    @Override
    public void render(RenderTickEvent event) {
        // Remembers whether this capability was already on, so the end of the method switches it
        // off again only if this method switched it on.
        boolean lighting = GL11.glIsEnabled(3042);
        // Paired with enableLightmap at the end of the method, which takes the same argument.
        PlayerState.getRotation().disableLightmap(1.0);
        // Undone by the pop near the end; the loop only uses continue, so every path reaches that
        // pop.
        GL11.glPushMatrix();
        if (!lighting) {
            GL11.glEnable(3042);
        }
        GL11.glBlendFunc(770, 771);
        GL11.glLineWidth(1.5f);
        GL11.glDisable(3553);
        GL11.glEnable(2848);
        GL11.glDisable(2929);
        // With depth writes off, the labels leave the depth buffer unchanged for geometry drawn
        // later; writes are turned back on right after the loop.
        GL11.glDepthMask(false);
        // The interpolated viewer position is subtracted from each entity position below, so
        // drawLabel receives viewer-relative coordinates. Example: an entity X of 100 and a viewer
        // X of 90.25 give 100 - 90.25 + 0.5 = 10.25.
        double angle = this.viewer.getInterpX();
        double source = this.viewer.getInterpY();
        double output = this.viewer.getInterpZ();
        // Looked up once per frame rather than per entity; it is the reference point for the
        // distance and the label colour.
        VersionedPrefs entity = PlayerState.getSettings();
        // Entries that are not instances of the configured entity type are skipped before being
        // wrapped, so LayoutNode only ever wraps matching objects.
        for (Object kill : PlayerState.getStats().getEntities()) {
            if (!LinkedStrings.entityType.isInstance(kill)) continue;
            LayoutNode target = new LayoutNode(kill);
            String name = target.getProfile().getName();
            // Second filter: an entity that passes the type check but whose name is not in the
            // group draws nothing.
            if (!this.slot.containsName(name)) continue;
            // Stays empty when details are off, so the label is then only the name plus the
            // trailing fragment.
            String info = "";
            if (this.showDetails.getAngle()) {
                // The distance is cast to int, which truncates toward zero: 12.9 becomes 12.
                // Colour codes introduced by COLOR_CHAR are interleaved with decoded fragments
                // around it.
                info = info + Config2.COLOR_CHAR + decodeString9(557, 340027145388112L) + Config2.COLOR_CHAR + decodeString10(558, 340027145388112L) + (int) entity.distanceTo(target.getX(), target.getY(), target.getZ()) + Config2.COLOR_CHAR + decodeString11(559, 340027145388112L) + Config2.COLOR_CHAR + decodeString12(560, 340027145388112L) + decodeString13(561, 340027145388112L);
            }
            // After the viewer offset, X and Z get +0.5 and Y gets -1.0. The scale is read from
            // the slider on each call, so a changed slider shows on the next frame. TargetUtils
            // picks the colour from the reference position and the entity position.
            BoxRenderer.drawLabel(info + name + decodeString14(562, 340027145388112L), target.getX() - angle + 0.5, target.getY() - source - 1.0, target.getZ() - output + 0.5, this.scale.getAngle().doubleValue(), TargetUtils.colorFor(entity, target.getX(), target.getY(), target.getZ()), -1, this.backgroundColor, 1.4);
        }
        // Restores the state in reverse order of setup, starting with depth writes.
        GL11.glDepthMask(true);
        GL11.glEnable(2929);
        GL11.glEnable(3553);
        GL11.glDisable(2848);
        // Switched off only when it was off on entry, so a caller that had it on keeps it on.
        if (!lighting) {
            GL11.glDisable(3042);
        }
        GL11.glPopMatrix();
        PlayerState.getRotation().enableLightmap(1.0);
    }

    // Encoded descriptors; entries are replaced by the resolved class or member once looked up.
    private static final Object[] objectCache = new Object[5];
    /**
     * Decoded descriptor text per slot, filled by decodeIndex; a non-null entry makes decodeIndex
     * return at once. Both arrays hold five slots, so the slot taken from any key must be 0 to 4.
     */
    private static final String[] stringCache = new String[5];
    static {
        // Slot 1 starts with its text and an already resolved class, so resolveClass returns the
        // primitive int type for it without calling Class.forName. The other slots start as
        // strings and are decoded and resolved on first use.
        stringCache[1] = "java/lang/Integer";
        objectCache[1] = Integer.TYPE;
        objectCache[0] = "";
        objectCache[2] = "";
        objectCache[3] = "";
        objectCache[4] = "";
    }

    /**
     * Returns a string for the given argument pair by calling through the call site cached in slot
     * 0 of CallSiteLink.cells. On the first call the site is built by running the bootstrap handle
     * with a lookup, a name and the (int, long) -> String type. A LinkageError raised then is
     * stored instead, so every later call rethrows that same error rather than retrying.
     */
    private static String decodeString0(int n, long entityHandle) {
        CallSiteLink waypoint = CallSiteLink.cells.get(0);
        if (waypoint == null) {
            try {
                waypoint = CallSiteLink.keep(0, CallSiteLink.site(EntityLabelRenderer.bootstrapHandle(), MethodHandles.lookup(), "", EntityLabelRenderer.stringType()), null);
            } catch (LinkageError ex) {
                waypoint = CallSiteLink.keep(0, null, ex);
            }
        }
        try {
            // invokeExact needs the call to match the site type exactly. The int and long
            // arguments and the String cast make it (int, long) -> String; changing any of them
            // throws WrongMethodTypeException.
            return (String)((CallSite)waypoint.get()).getTarget().invokeExact(n, entityHandle);
        } catch (Throwable t) {
            // pass rethrows the throwable unchanged, checked ones included; the throw keyword is
            // only there for the compiler, since pass never returns normally.
            throw CallSiteLink.pass(t);
        }
    }

    /**
     * Looks up the static bootstrap method and keeps the handle in slot 1. A reflective failure is
     * turned into a LinkageError by failure and stored, so get() rethrows it on every call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLink span = CallSiteLink.cells.get(1);
        if (span == null) {
            try {
                span = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(EntityLabelRenderer.class, "", EntityLabelRenderer.bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                span = CallSiteLink.keep(1, null, CallSiteLink.failure(ex));
            } catch (LinkageError ex) {
                span = CallSiteLink.keep(1, null, ex);
            }
        }
        return (MethodHandle) span.get();
    }

    /**
     * Bootstrap signature (Lookup, String, MethodType) -> CallSite, the same as
     * bootstrapCallSite's parameters and return type.
     */
    private static MethodType bootstrapType() {
        Class<?>[] arrclass = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, arrclass);
    }

    /**
     * The type shared by every string helper and by the call sites they create.
     */
    private static MethodType stringType() {
        Class<?>[] arrclass = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, arrclass);
    }

    /**
     * Same pattern as decodeString0, using slot 2 because slot 1 holds the bootstrap handle.
     */
    private static String decodeString1(int n, long entityHandle) {
        CallSiteLink waypoint = CallSiteLink.cells.get(2);
        if (waypoint == null) {
            try {
                waypoint = CallSiteLink.keep(2, CallSiteLink.site(EntityLabelRenderer.bootstrapHandle(), MethodHandles.lookup(), "", EntityLabelRenderer.stringType()), null);
            } catch (LinkageError ex) {
                waypoint = CallSiteLink.keep(2, null, ex);
            }
        }
        try {
            return (String)((CallSite)waypoint.get()).getTarget().invokeExact(n, entityHandle);
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static String decodeString2(int n, long entityHandle) {
        CallSiteLink waypoint = CallSiteLink.cells.get(3);
        if (waypoint == null) {
            try {
                waypoint = CallSiteLink.keep(3, CallSiteLink.site(EntityLabelRenderer.bootstrapHandle(), MethodHandles.lookup(), "", EntityLabelRenderer.stringType()), null);
            } catch (LinkageError ex) {
                waypoint = CallSiteLink.keep(3, null, ex);
            }
        }
        try {
            return (String)((CallSite)waypoint.get()).getTarget().invokeExact(n, entityHandle);
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static String decodeString3(int n, long entityHandle) {
        CallSiteLink waypoint = CallSiteLink.cells.get(4);
        if (waypoint == null) {
            try {
                waypoint = CallSiteLink.keep(4, CallSiteLink.site(EntityLabelRenderer.bootstrapHandle(), MethodHandles.lookup(), "", EntityLabelRenderer.stringType()), null);
            } catch (LinkageError ex) {
                waypoint = CallSiteLink.keep(4, null, ex);
            }
        }
        try {
            return (String)((CallSite)waypoint.get()).getTarget().invokeExact(n, entityHandle);
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static String decodeString4(int n, long entityHandle) {
        CallSiteLink waypoint = CallSiteLink.cells.get(5);
        if (waypoint == null) {
            try {
                waypoint = CallSiteLink.keep(5, CallSiteLink.site(EntityLabelRenderer.bootstrapHandle(), MethodHandles.lookup(), "", EntityLabelRenderer.stringType()), null);
            } catch (LinkageError ex) {
                waypoint = CallSiteLink.keep(5, null, ex);
            }
        }
        try {
            return (String)((CallSite)waypoint.get()).getTarget().invokeExact(n, entityHandle);
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static String decodeString5(int n, long entityHandle) {
        CallSiteLink waypoint = CallSiteLink.cells.get(6);
        if (waypoint == null) {
            try {
                waypoint = CallSiteLink.keep(6, CallSiteLink.site(EntityLabelRenderer.bootstrapHandle(), MethodHandles.lookup(), "", EntityLabelRenderer.stringType()), null);
            } catch (LinkageError ex) {
                waypoint = CallSiteLink.keep(6, null, ex);
            }
        }
        try {
            return (String)((CallSite)waypoint.get()).getTarget().invokeExact(n, entityHandle);
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static String decodeString6(int n, long entityHandle) {
        CallSiteLink waypoint = CallSiteLink.cells.get(7);
        if (waypoint == null) {
            try {
                waypoint = CallSiteLink.keep(7, CallSiteLink.site(EntityLabelRenderer.bootstrapHandle(), MethodHandles.lookup(), "", EntityLabelRenderer.stringType()), null);
            } catch (LinkageError ex) {
                waypoint = CallSiteLink.keep(7, null, ex);
            }
        }
        try {
            return (String)((CallSite)waypoint.get()).getTarget().invokeExact(n, entityHandle);
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static String decodeString7(int n, long entityHandle) {
        CallSiteLink waypoint = CallSiteLink.cells.get(8);
        if (waypoint == null) {
            try {
                waypoint = CallSiteLink.keep(8, CallSiteLink.site(EntityLabelRenderer.bootstrapHandle(), MethodHandles.lookup(), "", EntityLabelRenderer.stringType()), null);
            } catch (LinkageError ex) {
                waypoint = CallSiteLink.keep(8, null, ex);
            }
        }
        try {
            return (String)((CallSite)waypoint.get()).getTarget().invokeExact(n, entityHandle);
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static String decodeString8(int n, long entityHandle) {
        CallSiteLink waypoint = CallSiteLink.cells.get(9);
        if (waypoint == null) {
            try {
                waypoint = CallSiteLink.keep(9, CallSiteLink.site(EntityLabelRenderer.bootstrapHandle(), MethodHandles.lookup(), "", EntityLabelRenderer.stringType()), null);
            } catch (LinkageError ex) {
                waypoint = CallSiteLink.keep(9, null, ex);
            }
        }
        try {
            return (String)((CallSite)waypoint.get()).getTarget().invokeExact(n, entityHandle);
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    /**
     * Handle with invokeLinked's signature, kept in slot 10; bootstrapCallSite binds its first
     * four arguments and collects the rest into an array.
     */
    private static MethodHandle invokeHandle() {
        CallSiteLink span = CallSiteLink.cells.get(10);
        if (span == null) {
            try {
                span = CallSiteLink.keep(10, MethodHandles.lookup().findStatic(EntityLabelRenderer.class, "", EntityLabelRenderer.invokeType()), null);
            } catch (ReflectiveOperationException ex) {
                span = CallSiteLink.keep(10, null, CallSiteLink.failure(ex));
            } catch (LinkageError ex) {
                span = CallSiteLink.keep(10, null, ex);
            }
        }
        return (MethodHandle) span.get();
    }

    /**
     * Matches invokeLinked: lookup, site, name, type and the collected call arguments. It returns
     * Object so explicitCastArguments can adapt it to any site type.
     */
    private static MethodType invokeType() {
        Class<?>[] arrclass = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, arrclass);
    }

    /**
     * Uses slot 11 because slot 10 holds the invoke handle. Helpers 0 to 14 together with the two
     * handle slots fill all 17 cells.
     */
    private static String decodeString9(int n, long entityHandle) {
        CallSiteLink waypoint = CallSiteLink.cells.get(11);
        if (waypoint == null) {
            try {
                waypoint = CallSiteLink.keep(11, CallSiteLink.site(EntityLabelRenderer.bootstrapHandle(), MethodHandles.lookup(), "", EntityLabelRenderer.stringType()), null);
            } catch (LinkageError ex) {
                waypoint = CallSiteLink.keep(11, null, ex);
            }
        }
        try {
            return (String)((CallSite)waypoint.get()).getTarget().invokeExact(n, entityHandle);
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static String decodeString10(int n, long entityHandle) {
        CallSiteLink waypoint = CallSiteLink.cells.get(12);
        if (waypoint == null) {
            try {
                waypoint = CallSiteLink.keep(12, CallSiteLink.site(EntityLabelRenderer.bootstrapHandle(), MethodHandles.lookup(), "", EntityLabelRenderer.stringType()), null);
            } catch (LinkageError ex) {
                waypoint = CallSiteLink.keep(12, null, ex);
            }
        }
        try {
            return (String)((CallSite)waypoint.get()).getTarget().invokeExact(n, entityHandle);
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static String decodeString11(int n, long entityHandle) {
        CallSiteLink waypoint = CallSiteLink.cells.get(13);
        if (waypoint == null) {
            try {
                waypoint = CallSiteLink.keep(13, CallSiteLink.site(EntityLabelRenderer.bootstrapHandle(), MethodHandles.lookup(), "", EntityLabelRenderer.stringType()), null);
            } catch (LinkageError ex) {
                waypoint = CallSiteLink.keep(13, null, ex);
            }
        }
        try {
            return (String)((CallSite)waypoint.get()).getTarget().invokeExact(n, entityHandle);
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static String decodeString12(int n, long entityHandle) {
        CallSiteLink waypoint = CallSiteLink.cells.get(14);
        if (waypoint == null) {
            try {
                waypoint = CallSiteLink.keep(14, CallSiteLink.site(EntityLabelRenderer.bootstrapHandle(), MethodHandles.lookup(), "", EntityLabelRenderer.stringType()), null);
            } catch (LinkageError ex) {
                waypoint = CallSiteLink.keep(14, null, ex);
            }
        }
        try {
            return (String)((CallSite)waypoint.get()).getTarget().invokeExact(n, entityHandle);
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static String decodeString13(int n, long entityHandle) {
        CallSiteLink waypoint = CallSiteLink.cells.get(15);
        if (waypoint == null) {
            try {
                waypoint = CallSiteLink.keep(15, CallSiteLink.site(EntityLabelRenderer.bootstrapHandle(), MethodHandles.lookup(), "", EntityLabelRenderer.stringType()), null);
            } catch (LinkageError ex) {
                waypoint = CallSiteLink.keep(15, null, ex);
            }
        }
        try {
            return (String)((CallSite)waypoint.get()).getTarget().invokeExact(n, entityHandle);
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static String decodeString14(int n, long entityHandle) {
        CallSiteLink waypoint = CallSiteLink.cells.get(16);
        if (waypoint == null) {
            try {
                waypoint = CallSiteLink.keep(16, CallSiteLink.site(EntityLabelRenderer.bootstrapHandle(), MethodHandles.lookup(), "", EntityLabelRenderer.stringType()), null);
            } catch (LinkageError ex) {
                waypoint = CallSiteLink.keep(16, null, ex);
            }
        }
        try {
            return (String)((CallSite)waypoint.get()).getTarget().invokeExact(n, entityHandle);
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    // The upper bits of the key select the cache slot; the rest derive the XOR stream used to decode its descriptor.
    private static int decodeIndex(long entityHandle) {
        // Shifting right by 46 leaves the top 18 bits of the key as the slot index.
        int n = (int) (entityHandle >>> 46);
        // Decoding happens once per slot; later calls reuse the cached text.
        if (EntityLabelRenderer.stringCache[n] != null) {
            return n;
        }
        Object target = EntityLabelRenderer.objectCache[n];
        // A slot that already holds a resolved Class, Method or Field needs no decoding.
        if (!(target instanceof String)) {
            return n;
        }
        int span = 0;
        // Bits 42 to 47 form a selector from 0 to 63, and the switch maps it to a shift from 0 to
        // 63. Only 63 reaches the default of 40. Bits 46 and 47 also belong to the slot index.
        int n2 = (int)(entityHandle >>> 42 & 63L);
        switch (n2) {
            case 0: {
                span = 45;
                break;
            }
            case 1: {
                span = 10;
                break;
            }
            case 2: {
                span = 16;
                break;
            }
            case 3: {
                span = 58;
                break;
            }
            case 4: {
                span = 61;
                break;
            }
            case 5: {
                span = 9;
                break;
            }
            case 6: {
                span = 26;
                break;
            }
            case 7: {
                span = 5;
                break;
            }
            case 8: {
                span = 6;
                break;
            }
            case 9: {
                span = 34;
                break;
            }
            case 10: {
                span = 17;
                break;
            }
            case 11: {
                span = 48;
                break;
            }
            case 12: {
                span = 54;
                break;
            }
            case 13: {
                span = 25;
                break;
            }
            case 14: {
                span = 56;
                break;
            }
            case 15: {
                span = 0;
                break;
            }
            case 16: {
                span = 46;
                break;
            }
            case 17: {
                span = 49;
                break;
            }
            case 18: {
                span = 15;
                break;
            }
            case 19: {
                span = 32;
                break;
            }
            case 20: {
                span = 11;
                break;
            }
            case 21: {
                span = 35;
                break;
            }
            case 22: {
                span = 33;
                break;
            }
            case 23: {
                span = 29;
                break;
            }
            case 24: {
                span = 23;
                break;
            }
            case 25: {
                span = 62;
                break;
            }
            case 26: {
                span = 51;
                break;
            }
            case 27: {
                span = 8;
                break;
            }
            case 28: {
                span = 53;
                break;
            }
            case 29: {
                span = 18;
                break;
            }
            case 30: {
                span = 37;
                break;
            }
            case 31: {
                span = 22;
                break;
            }
            case 32: {
                span = 52;
                break;
            }
            case 33: {
                span = 19;
                break;
            }
            case 34: {
                span = 20;
                break;
            }
            case 35: {
                span = 50;
                break;
            }
            case 36: {
                span = 38;
                break;
            }
            case 37: {
                span = 60;
                break;
            }
            case 38: {
                span = 44;
                break;
            }
            case 39: {
                span = 55;
                break;
            }
            case 40: {
                span = 57;
                break;
            }
            case 41: {
                span = 12;
                break;
            }
            case 42: {
                span = 39;
                break;
            }
            case 43: {
                span = 2;
                break;
            }
            case 44: {
                span = 13;
                break;
            }
            case 45: {
                span = 59;
                break;
            }
            case 46: {
                span = 28;
                break;
            }
            case 47: {
                span = 41;
                break;
            }
            case 48: {
                span = 24;
                break;
            }
            case 49: {
                span = 3;
                break;
            }
            case 50: {
                span = 14;
                break;
            }
            case 51: {
                span = 1;
                break;
            }
            case 52: {
                span = 30;
                break;
            }
            case 53: {
                span = 21;
                break;
            }
            case 54: {
                span = 47;
                break;
            }
            case 55: {
                span = 31;
                break;
            }
            case 56: {
                span = 36;
                break;
            }
            case 57: {
                span = 7;
                break;
            }
            case 58: {
                span = 42;
                break;
            }
            case 59: {
                span = 27;
                break;
            }
            case 60: {
                span = 63;
                break;
            }
            case 61: {
                span = 4;
                break;
            }
            case 62: {
                span = 43;
                break;
            }
            default: {
                span = 40;
            }
        }
        n2 = span;
        int[] arrn = new int[6];
        // Builds six 7-bit values from the key: i = 0 takes bits 35 to 41 and i = 5 takes bits 0
        // to 6. Each value has the shift subtracted modulo 128; for example, a group of 5 with
        // shift 10 gives 5 - 10 + 128 = 123.
        for (int i = 0; i < 6; ++i) {
            int n3 = (int) (entityHandle >>> 7 * (5 - i) & 127L);
            n3 -= n2;
            if (n3 < 0) {
                n3 += 128;
            }
            arrn[i] = n3;
        }
        char[] arrc = ((String)target).toCharArray();
        // Each character is XORed with value i mod 6. A zero value stops decoding and leaves the
        // remaining characters as stored.
        for (int i = 0; i < arrc.length; ++i) {
            int n4 = arrn[i % arrn.length];
            if (n4 == 0) {
                break;
            }
            int n5 = i;
            arrc[n5] = (char)(arrc[n5] ^ n4);
        }
        // The decoded text goes to stringCache while objectCache keeps the encoded string; the
        // resolvers use that String entry to tell that the slot is still unresolved.
        EntityLabelRenderer.stringCache[n] = new String(arrc);
        return n;
    }

    /**
     * Searches only the methods declared directly on owner, private ones included, for an exact
     * name, return type and parameter list. Types are compared by identity, so a subtype or a
     * boxed type never matches. The first match in getDeclaredMethods order wins, and null means
     * there is none.
     */
    private static Method findMethod(Class<?> owner, String name, Class<?> returnType, int n, Class<?>[] arrclass) {
        int parameterCount;
        for (Method resolved : owner.getDeclaredMethods()) {
            // parameterCount is assigned inside the condition only so the count can be compared
            // before the per-type loop runs.
            if (!resolved.getName().equals(name) || resolved.getReturnType() != returnType || (parameterCount = (resolved.getParameterTypes()).length) != n) continue;
            boolean bl = true;
            for (int i = 0; i < n; ++i) {
                if (resolved.getParameterTypes()[i] == arrclass[i]) continue;
                bl = false;
                break;
            }
            if (!bl) continue;
            return resolved;
        }
        return null;
    }

    /**
     * Tries owner's own methods, then each interface it declares, depth first and recursing into
     * their super-interfaces. It never follows superclasses; resolveMethod walks those itself.
     */
    private static Method findInheritedMethod(Class<?> owner, String name, Class<?> returnType, int n, Class<?>[] arrclass) {
        Method resolved = EntityLabelRenderer.findMethod(owner, name, returnType, n, arrclass);
        if (resolved != null) {
            return resolved;
        }
        Class<?>[] inherited = owner.getInterfaces();
        if (inherited != null) {
            for (int i = 0; i < inherited.length; ++i) {
                Method candidate = EntityLabelRenderer.findInheritedMethod(inherited[i], name, returnType, n, arrclass);
                if (candidate == null) continue;
                return candidate;
            }
        }
        return null;
    }

    /**
     * Turns a key into a Method, parsing its descriptor on first use and caching the Method in
     * objectCache. The decoded text is an owner key, the name, then one entry per type, each
     * followed by '\b'; keys are base-36 longs passed to resolveClass. Example:
     * "K\bname\bA\bB\bR\b" gives the owner from K, two parameters from A and B, and the return
     * type from R.
     */
    private static Method resolveMethod(long entityHandle) {
        int n = EntityLabelRenderer.decodeIndex(entityHandle);
        Object target = EntityLabelRenderer.objectCache[n];
        if (target instanceof String) {
            String target2 = EntityLabelRenderer.stringCache[n];
            int n2 = target2.indexOf('\b');
            Class<?> target3 = EntityLabelRenderer.resolveClass(Long.parseLong(target2.substring(0, n2), 36));
            n2++;
            int nameEnd = target2.indexOf('\b', n2);
            String s = target2.substring(n2, nameEnd);
            int n3 = -1;
            int n4 = nameEnd;
            // Counts the '\b' separators after the name; each one ends a type, so n3 is the number
            // of types and paramCount is one fewer.
            do {
                ++n3;
                ++n4;
            } while ((n4 = target2.indexOf('\b', n4)) > -1);
            int paramCount;
            Class<?>[] arrclass = new Class[paramCount = n3 - 1];
            // The last type in the descriptor is the return type.
            Class<?> returnType = null;
            int n5 = nameEnd + 1;
            for (int i = 0; i < n3; ++i) {
                int n7 = target2.indexOf('\b', n5);
                returnType = EntityLabelRenderer.resolveClass(Long.parseLong(target2.substring(n5, n7), 36));
                if (i < paramCount) {
                    arrclass[i] = returnType;
                }
                n5 = n7 + 1;
            }
            // First pass: declared methods of the owner and of each superclass, up to
            // java.lang.Object.
            Class<?> current = target3;
            while (true) {
                Method resolved;
                if ((resolved = EntityLabelRenderer.findMethod(current, s, returnType, paramCount, arrclass)) != null) {
                    EntityLabelRenderer.objectCache[n] = resolved;
                    return resolved;
                }
                if (current.getName().equals("java.lang.Object")) break;
                // A null superclass before Object is reached, as for an interface owner, runs the
                // resolveClass call for the fixed key and ends the pass.
                if ((current = current.getSuperclass()) == null) {
                    EntityLabelRenderer.resolveClass(248813020268698L);
                    break;
                }
            }
            // Second pass: the interfaces of every class in the chain, searched recursively. When
            // a superclass is null, the walk continues from the class resolved for the fixed key.
            current = target3;
            while (true) {
                Class<?>[] inherited;
                if ((inherited = current.getInterfaces()) != null) {
                    for (int i = 0; i < inherited.length; ++i) {
                        Method candidate = EntityLabelRenderer.findInheritedMethod(inherited[i], s, returnType, paramCount, arrclass);
                        if (candidate == null) continue;
                        EntityLabelRenderer.objectCache[n] = candidate;
                        return candidate;
                    }
                }
                if (current.getName().equals("java.lang.Object")) break;
                if ((current = current.getSuperclass()) != null) continue;
                current = EntityLabelRenderer.resolveClass(248813020268698L);
            }
            // Reached only when both passes fail; the message reads like "NoSuchMethodException in
            // Owner R name(A, B)".
            StringBuffer types = new StringBuffer();
            types.append("NoSuchMethodException in ").append(target3.getName()).append(' ').append(returnType.getName()).append(' ').append(s).append('(');
            for (int i = 0; i < paramCount; ++i) {
                types.append(arrclass[i].getName());
                if (i + 1 >= paramCount) continue;
                types.append(", ");
            }
            types.append(')');
            throw new RuntimeException(types.toString());
        }
        // The slot is already resolved, so the cached Method is returned without decoding.
        return (Method)target;
    }

    /**
     * Resolves a key to a Class by calling Class.forName on the decoded name, then caches the
     * result so each slot is loaded once. A failure becomes a RuntimeException that carries only
     * the original exception's text, not the exception itself as its cause.
     */
    private static Class<?> resolveClass(long entityHandle) {
        int index = EntityLabelRenderer.decodeIndex(entityHandle);
        Object target = EntityLabelRenderer.objectCache[index];
        try {
            if (target instanceof String) {
                target = Class.forName(EntityLabelRenderer.stringCache[index]);
                EntityLabelRenderer.objectCache[index] = target;
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class<?>) target;
    }

    /**
     * Looks only at the fields declared on owner, matching the name exactly and the type by
     * identity; returns null when none match.
     */
    private static Field findField(Class<?> owner, String name, Class<?> fieldType) {
        Field[] array = owner.getDeclaredFields();
        for (Field resolved : array) {
            if (!resolved.getName().equals(name) || resolved.getType() != fieldType) continue;
            return resolved;
        }
        return null;
    }

    /**
     * Checks owner's own fields, then its declared interfaces recursively. Superclasses are not
     * followed here; resolveField walks them itself.
     */
    private static Field findInheritedField(Class<?> owner, String name, Class<?> fieldType) {
        Class<?>[] inherited;
        Field resolved = EntityLabelRenderer.findField(owner, name, fieldType);
        if (resolved != null) {
            return resolved;
        }
        if ((inherited = owner.getInterfaces()) != null) {
            for (int i = 0; i < inherited.length; ++i) {
                Field candidate = EntityLabelRenderer.findInheritedField(inherited[i], name, fieldType);
                if (candidate == null) continue;
                return candidate;
            }
        }
        return null;
    }

    /**
     * Here the decoded text is an owner key, the name and a field type key, separated by '\b' with
     * no trailing separator, so the type key runs to the end, as in "K\bname\bT".
     */
    private static Field resolveField(long entityHandle) {
        int n = EntityLabelRenderer.decodeIndex(entityHandle);
        Object target = EntityLabelRenderer.objectCache[n];
        if (target instanceof String) {
            String target2 = EntityLabelRenderer.stringCache[n];
            int n2 = target2.indexOf('\b');
            Class<?> target3 = EntityLabelRenderer.resolveClass(Long.parseLong(target2.substring(0, n2), 36));
            String s = target2.substring(n2 + 1, n2 = target2.indexOf('\b', n2 + 1));
            Class<?> target4 = EntityLabelRenderer.resolveClass(Long.parseLong(target2.substring(n2 + 1), 36));
            Class<?> owner = target3;
            // Each step checks the class's own fields, then its interfaces, then moves to the
            // superclass, stopping after java.lang.Object. A null superclass continues from the
            // class resolved for the fixed key.
            while (true) {
                Field resolved = EntityLabelRenderer.findField(owner, s, target4);
                if (resolved != null) {
                    EntityLabelRenderer.objectCache[n] = resolved;
                    return resolved;
                }
                Class<?>[] inherited = owner.getInterfaces();
                if (inherited != null) {
                    for (int i = 0; i < inherited.length; ++i) {
                        Field candidate = EntityLabelRenderer.findInheritedField(inherited[i], s, target4);
                        if (candidate == null) continue;
                        EntityLabelRenderer.objectCache[n] = candidate;
                        return candidate;
                    }
                }
                if (owner.getName().equals("java.lang.Object")) break;
                if ((owner = owner.getSuperclass()) != null) continue;
                owner = EntityLabelRenderer.resolveClass(248813020268698L);
            }
            // Reached only when no class or interface in the chain declares the field; the message
            // reads like "NoSuchFieldException in Owner T name".
            StringBuffer types = new StringBuffer();
            types.append("NoSuchFieldException in ").append(target3.getName()).append(' ').append(target4.getName()).append(' ').append(s);
            throw new RuntimeException(types.toString());
        }
        return (Field)target;
    }

    // Resolves the member on the first call and relinks the call site directly to it.
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, Object[] args) {
        try {
            // The key is the call's last argument; every string helper passes it as its long
            // parameter.
            long result = (Long)args[args.length - 1];
            // resolveHandle appends an ignored trailing long, so the linked handle accepts the key
            // and discards it.
            MethodHandle linked = EntityLabelRenderer.resolveHandle(lookup, site, descriptor, type, result);
            // After relinking, later calls through this site go straight to the member and skip
            // resolution. explicitCastArguments adapts the handle to the site type, boxing or
            // unboxing where needed.
            site.setTarget(MethodHandles.explicitCastArguments(linked, type));
            // This first call is still completed here: the spreader unpacks every argument, the
            // key included, into the linked handle.
            return linked.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            throw EntityLabelRenderer.rethrow(thrown);
        }
    }

    /**
     * Throws the given throwable unchanged. The cast to T is erased, so checked exceptions pass
     * through without being declared; callers write throw rethrow(...) so the compiler sees that
     * path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Builds a MutableCallSite whose first target collects the call's arguments into an Object[]
     * and calls invokeLinked, with the lookup, this site, the name and the type bound in front.
     * That first call replaces the target. Any exception while building becomes a RuntimeException
     * naming the call name and type.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite bootstrapped = new MutableCallSite(type);
        try {
            MethodHandle resolved = MethodHandles.insertArguments(EntityLabelRenderer.invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, bootstrapped, name, type);
            // Adapts the Object-typed collector to the exact site type; setTarget on a
            // MutableCallSite rejects a handle of any other type.
            resolved = MethodHandles.explicitCastArguments(resolved, type);
            bootstrapped.setTarget(resolved);
        }
        catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
        }
        return bootstrapped;
    }

    // The first character of the descriptor selects the kind of access: field getter/setter (static or not) or method call.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, long key) {
        MethodHandle bootstrapped;
        char kind = descriptor.charAt(0);
        Field field = null;
        Method method = null;
        try {
            // 'Á', 'x', 'ò' and 't' select an instance getter, an instance setter, a static getter
            // and a static setter for a field; every other character resolves a method.
            if (kind != 'Á' && kind != 'x' && kind != 'ò' && kind != 't') {
                method = EntityLabelRenderer.resolveMethod(key);
                Class<?> owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // 'æ' gives a virtual handle and 'w' a static one; any other character uses
                // findSpecial with the owner as the special caller.
                if (kind == 'æ') {
                    bootstrapped = lookup.findVirtual(owner, name, methodType);
                } else if (kind == 'w') {
                    bootstrapped = lookup.findStatic(owner, name, methodType);
                } else {
                    bootstrapped = lookup.findSpecial(owner, name, methodType, owner);
                }
            } else {
                field = EntityLabelRenderer.resolveField(key);
                Class<?> owner = field.getDeclaringClass();
                String name = field.getName();
                Class<?> fieldType = field.getType();
                if (kind == 'Á') {
                    bootstrapped = lookup.findGetter(owner, name, fieldType);
                } else if (kind == 'x') {
                    bootstrapped = lookup.findSetter(owner, name, fieldType);
                } else if (kind == 'ò') {
                    bootstrapped = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    bootstrapped = lookup.findStaticSetter(owner, name, fieldType);
                }
            }
            // Appends an ignored long parameter at the end so the handle takes the same arguments
            // as the site, whose last argument is the key.
            return MethodHandles.dropArguments(bootstrapped, type.parameterCount() - 1, Long.TYPE);
        }
        catch (Exception e) {
            // The message joins the exception class, the member found so far (or " null ") and the
            // exception text; the original exception is not attached as a cause.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ");
            sb.append(field != null ? field.toString() : (method != null ? method.toString() : " null "));
            sb.append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Write-once cell holding either a resolved value or the LinkageError met while resolving it.
     */
    private static final class CallSiteLink {
        /**
         * Seventeen slots, 0 to 16, shared by all the string helpers and the two handle getters.
         */
        static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray(17);
        final Object value;
        final LinkageError error;

        CallSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot. When threads race, the first stored link
         * wins and all of them return that one; a stored error is never replaced.
         */
        static CallSiteLink keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLink(value, error));
            return cells.get(slot);
        }

        /**
         * Rethrows the stored error on every call, so a failed link fails the same way each time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs a bootstrap handle and accepts the result only if it is a CallSite whose target
         * type equals the requested MethodType in args[2]. Errors pass through unchanged; any
         * other throwable becomes a BootstrapMethodError with that throwable as cause.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite cast = (CallSite)site;
                if (!cast.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is.
         * Otherwise the subtype is chosen by exception class, defaulting to
         * IncompatibleClassChangeError, and the underlying cause is attached, or the exception
         * itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            IncompatibleClassChangeError failure = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                failure = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(cause.getMessage());
            }
            failure.initCause(cause.getCause() == null ? cause : cause.getCause());
            return failure;
        }

        /**
         * The same unchecked rethrow as rethrow, used by the helpers' catch blocks.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
