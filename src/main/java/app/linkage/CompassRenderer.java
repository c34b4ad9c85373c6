/*
 * Draws a horizontal compass strip for a HUD element. It turns the player's yaw into a 0–360
 * heading, walks 70 degrees either side of it placing ticks and labels, then overlays the
 * whole-number heading. Its text constants come from lazily linked call sites (readString0 to
 * readString12) that bootstrap through bootstrapCallSite and invokeBootstrapped. Those resolve a
 * field or method from an encoded descriptor in the shared nameCache/resolvedCache slots and then
 * rebind the MutableCallSite so later calls skip resolution. The static block must fill the caches
 * before any resolution runs, and linked handles or linkage failures are kept per slot in
 * CallSiteLinker.cells.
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
 * A compass widget bound to one HudElement, which supplies position, size, opacity and colour
 * scaling for every draw call; the Widget3 hooks other than draw and refresh either do nothing,
 * return 0 or log.
 */
public class CompassRenderer extends Widget3 {

    /**
     * Each of these four instance strings is read once at construction through its own call-site
     * slot; headingLabel is drawn above the strip, and the two tick strings are the sprites
     * drawTick passes to drawStringScaled.
     */
    private String headingLabel = readString0(2267, 305825296163259L);
    private String smallTickSprite = readString1(2268, 305825296163259L);
    private String largeTickSprite = readString2(2269, 305825296163259L);
    private String spareLabel = readString3(2270, 305825296163259L);
    private HudElement hud;

    /**
     * Slot-indexed pair shared by all resolution helpers: nameCache holds the unmasked descriptor
     * text for a slot, and resolvedCache holds either the still-masked String or, once resolved,
     * the Class, Field or Method for that slot.
     */
    private static final String[] nameCache = new String[5];
    private static final Object[] resolvedCache = new Object[5];

    static {
        initCaches();
    }

    public CompassRenderer(HudElement hud) {
        this.hud = hud;
    }

    @Override
    public void reset() {
    }

    /**
     * Resolves the slot's descriptor, laid out as a base-36 declaring-class key, char 8, field
     * name, char 8, base-36 field-type key. The search checks the declared fields of each class,
     * then its interfaces recursively, then moves to the superclass until java.lang.Object. The
     * Field found is stored back in resolvedCache, so the next call for the same key returns on
     * the instanceof check.
     */
    private static Field resolveField(long key) {
        int index = decodeCachedString(key);
        Object cached = resolvedCache[index];
        if (!(cached instanceof String)) return (Field) cached;
        String encoded = nameCache[index];
        // indexOf(8) looks for the character with code 8, which is the separator inside
        // descriptors, not the digit '8'.
        int p1 = encoded.indexOf(8);
        Class dc = resolveClass(Long.parseLong(encoded.substring(0, p1), 36));
        int p2 = encoded.indexOf(8, p1 + 1);
        String fn = encoded.substring(p1 + 1, p2);
        Class ft = resolveClass(Long.parseLong(encoded.substring(p2 + 1), 36));
        Class cls = dc;
        Field result;
        while (true) {
            result = findDeclaredField(cls, fn, ft);
            if (result != null) {
                resolvedCache[index] = result;
                return result;
            }
            Class[] ifaces = cls.getInterfaces();
            if (ifaces != null) {
                for (int i = 0; i < ifaces.length; i++) {
                    result = findFieldInHierarchy(ifaces[i], fn, ft);
                    if (result != null) {
                        resolvedCache[index] = result;
                        return result;
                    }
                }
            }
            if (cls.getName().equals("java.lang.Object"))
                break;
            cls = cls.getSuperclass();
            // A class with no superclass, such as an interface, continues from the class resolved
            // under a fixed key instead of ending the walk.
            if (cls == null)
                cls = resolveClass(240469150453736L);
        }
        // Reached only after java.lang.Object was searched without a match; the message names the
        // declaring class, field type and field name from the descriptor.
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchFieldException in ").append(dc.getName()).append(' ')
                .append(ft.getName()).append(' ').append(fn);
        throw new RuntimeException(sb.toString());
    }


    /**
     * Enables a scissor region that reaches 10 units above the element, so the heading number
     * drawn at y-8 is not clipped, and disables the scissor test at the end. Ticks cover
     * heading-70 to heading+70 in 0.2-degree steps with two ticks per step, giving 1400 advances
     * across the width plus 4.
     */
    private void renderCompass() {
        RenderUtil.beginScissor(hud.getX(), hud.getY()-10, hud.getWidth(), hud.getHeight()+10);

        float heading = getHeading();
        float startOffset = heading - 70;
        float endOffset = heading + 70;
        double currentX = hud.getX();

        TextureRenderer.beginRender();

        // Each pass handles 0.2 degrees as two 0.1-degree ticks; with a width of 100, each advance
        // adds 104/1400 ≈ 0.074, so 700 passes move currentX by about 104 in total.
        for (float offset = startOffset; offset < endOffset; offset += 0.2) {
            // Truncates the running float offset to one decimal so the modulo checks in drawTick
            // can land on whole degrees; for example 123.47 becomes 1234 and then 123.4.
            float pos = ((int) (offset * 10)) / 10.0f;
            currentX += (hud.getWidth() + 4.0) / 1400.0;
            drawTick(currentX, pos);
            currentX += (hud.getWidth() + 4.0) / 1400.0;
            drawTick(currentX, pos + 0.1f);
        }

        TextureRenderer.endRender();

        // The heading label is centred on the strip's midpoint, shifted by the same 2.3 offset
        // used for the number below, and drawn at half scale in the element's highlight colour.
        drawText(headingLabel, hud.getX() - 5 + 2.3 + (hud.getWidth() / 2.0), hud.getY() - 2.5, hud.getHighlightColor(), 0.5);

        String headingStr = String.valueOf((int) heading);
        FontRenderer2 fr = AppController2.instance.getFontRenderer().getFont(0.8, false);

        // Centres the integer heading over the strip by subtracting half its measured width at
        // font scale 0.8; colours pass through scaleColor like every other colour in this class.
        fr.drawStringShadowed(
                headingStr,
                hud.getX() + (hud.getWidth() / 2.0) + 2.3 - (fr.getStringWidth(headingStr) / 2.0),
                hud.getY() - 8.0,
                hud.scaleColor(new Color(230, 230, 230)),
                hud.scaleColor(new Color(0, 0, 0, 180))
        );

        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    @Override
    public double getThrottle() {
        return 0;
    }

    /**
     * Depth-first search over one type and the interfaces it extends, returning the first field
     * with matching name and exact type, or null; it does not climb superclasses, which
     * resolveField does itself.
     */
    private static Field findFieldInHierarchy(Class dc, String fn, Class ft) {
        Field result = findDeclaredField(dc, fn, ft);
        if (result != null) return result;
        Class[] ifaces = dc.getInterfaces();
        if (ifaces != null)
            for (int i = 0; i < ifaces.length; i++) {
                result = findFieldInHierarchy(ifaces[i], fn, ft);
                if (result != null) return result;
            }
        return null;
    }

    /**
     * Depth-first search over a type and its super-interfaces for a method matching name, exact
     * return type and exact parameter types, returning null when none match.
     */
    private static Method findMethodInHierarchy(Class dc, String mn, Class rt, int n, Class[] pt) {
        Method result = findDeclaredMethod(dc, mn, rt, n, pt);
        if (result != null) return result;
        Class[] ifaces = dc.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                result = findMethodInHierarchy(ifaces[i], mn, rt, n, pt);
                if (result != null) return result;
            }
        }
        return null;
    }

    /**
     * On the first call for a slot, loads the class named in nameCache with Class.forName and
     * replaces the masked String in resolvedCache. Slots already holding a Class, like slot 1 with
     * int.class, are returned without loading. Any load failure is rethrown as a RuntimeException
     * carrying only its text.
     */
    private static Class resolveClass(long key) {
        Object result = null;
        int index = decodeCachedString(key);
        Object cached = resolvedCache[index];
        Class resolved;
        try {
            if (cached instanceof String) {
                resolved = Class.forName(nameCache[index]);
                resolvedCache[index] = resolved;
                return resolved;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        resolved = (Class) cached;
        return resolved;
    }

    /**
     * Returns the string read from one of eight call-site slots for headings that are exact
     * multiples of 45 from 0 to 315. Any other value, including 360, returns null, which drawTick
     * checks before drawing.
     */
    private String directionLabel(float heading) {
        if (heading == 0.0) return readString4(2271, 305825296163259L);
        if (heading == 45.0) return readString5(2272, 305825296163259L);
        if (heading == 90.0) return readString6(2273, 305825296163259L);
        if (heading == 135.0) return readString7(2274, 305825296163259L);
        if (heading == 180.0) return readString8(2275, 305825296163259L);
        if (heading == 225.0) return readString9(2276, 305825296163259L);
        if (heading == 270.0) return readString10(2277, 305825296163259L);
        if (heading == 315.0) return readString11(2278, 305825296163259L);
        return null;
    }

    @Override
    public double getSpeed() {
        return 0;
    }

    @Override
    public void processInput() {
        // Input handling only logs the string read from slot 13.
        AppController2.logInfo(readString12(2279, 305825296163259L));
    }

    @Override
    public void draw() {
        renderCompass();
    }

    @Override
    public void stop() {
    }

    /**
     * Method descriptors list the class key, name, then each parameter-type key followed by char
     * 8, and finally the return-type key followed by char 8. For example, "C\bm\bA\bR\b" has two
     * separators after the name, which gives one parameter A and return type R. Superclasses are
     * searched first by declared methods; interfaces are tried only after that pass fails.
     */
    private static Method resolveMethod(long key) {
        int index = decodeCachedString(key);
        Object cached = resolvedCache[index];
        if (!(cached instanceof String)) return (Method) cached;
        String encoded = nameCache[index];
        int p1 = encoded.indexOf(8);
        Class dc = resolveClass(Long.parseLong(encoded.substring(0, p1), 36));
        int p2 = encoded.indexOf(8, p1 + 1);
        String mn = encoded.substring(p1 + 1, p2);
        int n = 0;
        int p3 = p2;
        // Counts the separators after the name plus one; subtracting 2 leaves the parameter count,
        // because the last key is the return type.
        do {
            n++;
            p3++;
        }
        while ((p3 = encoded.indexOf(8, p3)) > -1);
        n -= 2;
        Class[] pt = new Class[n];
        p3 = p2 + 1;
        Class rt = null;
        // Reads n+1 keys in order; the first n fill pt, and rt keeps the last one read, which is
        // the return type.
        for (int i = 0; i < n + 1; i++) {
            int p4 = encoded.indexOf(8, p3);
            rt = resolveClass(Long.parseLong(encoded.substring(p3, p4), 36));
            if (i < n) pt[i] = rt;
            p3 = p4 + 1;
        }
        Class cls = dc;
        Method result;
        while (true) {
            result = findDeclaredMethod(cls, mn, rt, n, pt);
            if (result != null) {
                resolvedCache[index] = result;
                return result;
            }
            if (cls.getName().equals("java.lang.Object"))
                break;
            cls = cls.getSuperclass();
            // Here a missing superclass ends the first pass, whereas the interface pass below
            // continues from the class resolved under the fixed key.
            if (cls == null) {
                resolveClass(240469150453736L);
                break;
            }
        }
        cls = dc;
        while (true) {
            Class[] ifaces = cls.getInterfaces();
            if (ifaces != null) {
                for (int i = 0; i < ifaces.length; i++) {
                    result = findMethodInHierarchy(ifaces[i], mn, rt, n, pt);
                    if (result != null) {
                        resolvedCache[index] = result;
                        return result;
                    }
                }
            }
            if (cls.getName().equals("java.lang.Object"))
                break;
            cls = cls.getSuperclass();
            if (cls == null)
                cls = resolveClass(240469150453736L);
        }
        // Builds a message listing the declaring class, return type, name and comma-separated
        // parameter types before failing.
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ").append(dc.getName()).append(' ')
                .append(rt.getName()).append(' ').append(mn).append('(');
        int i = 0;
        while (i < n) {
            sb.append(pt[i].getName());
            if (++i < n) {
                sb.append(", ");
            }
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    /**
     * Wraps negative headings by adding 360, so -5 draws as 355. Exact multiples of 45 get the
     * large sprite and a direction label, multiples of 5 the small sprite, and multiples of 15
     * that are not multiples of 45 a numeric label. When the element is not opaque, each sprite is
     * drawn twice, first in translucent black and then in white.
     */
    private void drawTick(double x, float heading) {
        if (heading < 0) {
            heading = 360 + heading;
        } else if (heading > 359) {
            heading = 360 - heading;
        }

        float absHeading = Math.abs(heading);

        // Float modulo is exact only when the truncated position is a whole degree, so ticks at
        // fractional positions draw nothing.
        if (absHeading % 45 == 0) {
            if (!hud.isOpaque()) {
                RenderUtil.drawStringScaled(largeTickSprite, (float) x, (float) hud.getY() + hud.getHeight() / 2.0 - 6.0,
                        7.0, 10.0, hud.scaleColor(new Color(0, 0, 0, 100)));
            }
            RenderUtil.drawStringScaled(largeTickSprite, (float) x, (float) hud.getY() + hud.getHeight() / 2.0 - 6.0,
                    7.0, 10.0, hud.scaleColor(Color.WHITE));
        } else if (absHeading % 5 == 0) {
            if (!hud.isOpaque()) {
                RenderUtil.drawStringScaled(smallTickSprite, (float) x,
                        (float) (hud.getY() + hud.getHeight() / 2.0 - 6),
                        7, 8, hud.scaleColor(new Color(0, 0, 0, 50)));
            }
            RenderUtil.drawStringScaled(smallTickSprite, (float) x,
                    (float) (hud.getY() + (hud.getHeight() / 2.0) - 6),
                    7, 8, hud.scaleColor(Color.WHITE));
        }

        if (absHeading % 45 == 0) {
            String direction = directionLabel(absHeading);
            if (direction != null) {
                drawLabel(direction, x - (createScaledRenderer(0.7).getStringWidth(direction) / 2.0),
                        hud.getY() + (hud.getHeight() / 2.0), hud.scaleColor(Color.WHITE), true);
            }
        } else if (absHeading % 15 == 0) {
            String angle = String.valueOf((int) absHeading);
            drawLabel(angle, x - (createScaledRenderer(0.7).getStringWidth(angle) / 2.0),
                    hud.getY() + (hud.getHeight() / 2.0), hud.scaleColor(Palette2.SECONDARY), false);
        }
    }

    /**
     * Scans only the methods declared on dc. The do-while compares parameter types by identity and
     * returns the method once all n match, so a method with no parameters returns as soon as its
     * name and return type match.
     */
    private static Method findDeclaredMethod(Class dc, String mn, Class rt, int n, Class[] pt) {
        for (Method m : dc.getDeclaredMethods()) {
            if (!m.getName().equals(mn)) continue;
            if (m.getReturnType() != rt) continue;
            Class[] ptypes = m.getParameterTypes();
            if (ptypes.length != n) continue;
            int i = 0;
            do {
                if (i >= n) return m;
                if (ptypes[i] != pt[i]) break;
                ++i;
            } while (true);
        }
        return null;
    }

    /**
     * Turns the first character of the call-site name into a lookup kind. Field sites call
     * resolveField, and all others call resolveMethod, using the descriptor key taken from the
     * call's last argument. The trailing long is then dropped from the resolved handle so it
     * accepts the call site's full argument list.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, long key) {
        // The four field cases map '\272' to an instance getter, '\245' to an instance setter and
        // 'j' to a static getter; 'Z' falls to the default, a static setter.
        switch (name.charAt(0)) {
            case 90: // 'Z'
            case 106: // 'j'
            case 165: // '\245'
            case 186: // 'º'
                MethodHandle result;
                java.lang.reflect.Field field = null;
                try {
                    field = resolveField(key);
                    Class target = field.getDeclaringClass();
                    String fname = field.getName();
                    Class ftype = field.getType();

                    switch (name.charAt(0)) {
                        case 186: { // 'º'
                            result = caller.findGetter(target, fname, ftype);
                            break;
                        }
                        case 165: {  // '\245'
                            result = caller.findSetter(target, fname, ftype);
                            break;
                        }
                        case 106: {  // 'j'
                            result = caller.findStaticGetter(target, fname, ftype);
                            break;
                        }
                        default: {
                            result = caller.findStaticSetter(target, fname, ftype);
                        }
                    }
                } catch (Exception e) {
                    StringBuilder sb = new StringBuilder();
                    // Errors name the exception class, the resolved field (or " null " if
                    // resolution itself failed) and the exception text.
                    sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : " null ").append(" : ").append(e.toString());
                    throw new RuntimeException(sb.toString());
                }

                return MethodHandles.dropArguments(result, type.parameterCount() - 1, long.class);
        }
        Method method = null;
        try {
            method = resolveMethod(key);
            Class target = method.getDeclaringClass();
            String mname = method.getName();
            MethodType mtype = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            MethodHandle result;
            // 'S' links a virtual call and 'K' a static call; every other character links
            // findSpecial with the declaring class as the caller class.
            if (name.charAt(0) == 'S') {
                result = caller.findVirtual(target, mname, mtype);
            } else if (name.charAt(0) == 'K') {
                result = caller.findStatic(target, mname, mtype);
            } else {
                result = caller.findSpecial(target, mname, mtype, target);
            }
            return MethodHandles.dropArguments(result, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ").append(method != null ? method.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Runs on a call site's first invocation. It resolves the handle for the key in the last
     * argument, and it rebinds the MutableCallSite so later calls go straight to that handle. It
     * then invokes the handle with the collected arguments spread back out, so this first call
     * still returns a real result.
     */
    private static Object invokeBootstrapped(MethodHandles.Lookup caller, MutableCallSite callSite, String name, MethodType type, Object[] args) {
        try {
            MethodHandle mh = resolveHandle(caller, callSite, name, type, (Long) args[args.length - 1]);
            callSite.setTarget(MethodHandles.explicitCastArguments(mh, type));
            return (Object) mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable throwable) {
            // rethrow lets any Throwable, including checked ones, leave this method unwrapped.
            throw rethrow(throwable);
        }
    }

    /**
     * Creates a MutableCallSite whose initial target collects every argument into an Object[] and
     * calls invokeHandle's target with the lookup, the site itself, the name and the type bound in
     * front. explicitCastArguments adapts that generic handle to the site's declared type.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle mh = invokeHandle().asCollector(Object[].class, type.parameterCount());
            mh = MethodHandles.insertArguments(mh, 0, caller, callSite, name, type);
            callSite.setTarget(MethodHandles.explicitCastArguments(mh, type));
            return callSite;
        } catch (Exception ex) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), ex);
        }
    }

    @Override
    public void handleEvent(WidgetEvent event) {
    }

    private void drawText(String text, double x, double y, Color color, double scale) {
        TextureRenderer.drawTexture(color, (float) x, (float) y, text, (float) scale);
    }

    // Decodes the masked name stored at the key's slot and caches the result.
    private static int decodeCachedString(long key) {
        // The slot index is the key's top 18 bits; once a slot's name is unmasked, or its cache
        // entry is no longer a String, later calls return at once.
        int index = (int) (key >>> 46);
        if (nameCache[index] != null) return index;
        Object cached = resolvedCache[index];
        if (!(cached instanceof String)) return index;
        // Bits 42 to 47 pick a base value from the table below; the default covers the one
        // remaining value, 63.
        int indexHash = (int) (key >>> 42 & 63L);
        int keyBase = 0;
        switch (indexHash) {
            case 0: // '\0'
                keyBase = 60;
                break;
            case 1: // '\001'
                keyBase = 18;
                break;
            case 2: // '\002'
                keyBase = 47;
                break;
            case 3: // '\003'
                keyBase = 63;
                break;
            case 4: // '\004'
                keyBase = 31;
                break;
            case 5: // '\005'
                keyBase = 62;
                break;
            case 6: // '\006'
                keyBase = 50;
                break;
            case 7: // '\007'
                keyBase = 39;
                break;
            case 8: // '\b'
                keyBase = 9;
                break;
            case 9: // '\t'
                keyBase = 24;
                break;
            case 10: // '\n'
                keyBase = 33;
                break;
            case 11: // '\013'
                keyBase = 20;
                break;
            case 12: // '\f'
                keyBase = 2;
                break;
            case 13: // '\r'
                keyBase = 48;
                break;
            case 14: // '\016'
                keyBase = 49;
                break;
            case 15: // '\017'
                keyBase = 12;
                break;
            case 16: // '\020'
                keyBase = 19;
                break;
            case 17: // '\021'
                keyBase = 4;
                break;
            case 18: // '\022'
                keyBase = 32;
                break;
            case 19: // '\023'
                keyBase = 61;
                break;
            case 20: // '\024'
                keyBase = 16;
                break;
            case 21: // '\025'
                keyBase = 13;
                break;
            case 22: // '\026'
                keyBase = 25;
                break;
            case 23: // '\027'
                keyBase = 34;
                break;
            case 24: // '\030'
                keyBase = 38;
                break;
            case 25: // '\031'
                keyBase = 6;
                break;
            case 26: // '\032'
                keyBase = 10;
                break;
            case 27: // '\033'
                keyBase = 42;
                break;
            case 28: // '\034'
                keyBase = 55;
                break;
            case 29: // '\035'
                keyBase = 54;
                break;
            case 30: // '\036'
                keyBase = 44;
                break;
            case 31: // '\037'
                keyBase = 58;
                break;
            case 32: // ' '
                keyBase = 53;
                break;
            case 33: // '!'
                keyBase = 36;
                break;
            case 34: // '"'
                keyBase = 35;
                break;
            case 35: // '#'
                keyBase = 7;
                break;
            case 36: // '$'
                keyBase = 21;
                break;
            case 37: // '%'
                keyBase = 30;
                break;
            case 38: // '&'
                keyBase = 46;
                break;
            case 39: // '\''
                keyBase = 23;
                break;
            case 40: // '('
                keyBase = 57;
                break;
            case 41: // ')'
                keyBase = 27;
                break;
            case 42: // '*'
                keyBase = 17;
                break;
            case 43: // '+'
                keyBase = 40;
                break;
            case 44: // ','
                keyBase = 37;
                break;
            case 45: // '-'
                keyBase = 11;
                break;
            case 46: // '.'
                keyBase = 0;
                break;
            case 47: // '/'
                keyBase = 1;
                break;
            case 48: // '0'
                keyBase = 14;
                break;
            case 49: // '1'
                keyBase = 5;
                break;
            case 50: // '2'
                keyBase = 15;
                break;
            case 51: // '3'
                keyBase = 28;
                break;
            case 52: // '4'
                keyBase = 52;
                break;
            case 53: // '5'
                keyBase = 45;
                break;
            case 54: // '6'
                keyBase = 22;
                break;
            case 55: // '7'
                keyBase = 3;
                break;
            case 56: // '8'
                keyBase = 43;
                break;
            case 57: // '9'
                keyBase = 56;
                break;
            case 58: // ':'
                keyBase = 29;
                break;
            case 59: // ';'
                keyBase = 26;
                break;
            case 60: // '<'
                keyBase = 41;
                break;
            case 61: // '='
                keyBase = 8;
                break;
            case 62: // '>'
                keyBase = 51;
                break;
            default:
                keyBase = 59;
        }
        int base = keyBase;
        int[] keys = new int[6];
        // Splits the low 42 bits into six 7-bit groups, from most to least significant, and
        // subtracts the base modulo 128; for example, a group of 10 with base 60 gives 10-60+128 =
        // 78.
        for (int i = 0; i < 6; i++) {
            int equHash = (int) (key >>> 7 * (5 - i) & 127L);
            equHash -= base;
            if (equHash < 0) {
                equHash += 128;
            }
            keys[i] = equHash;
        }
        char[] decoded = ((String) cached).toCharArray();
        int i = 0;
        // XORs each character with the group at i mod 6; the loop stops at the first zero group,
        // and every character from there on is kept exactly as stored.
        while (true) {
            if (i >= decoded.length) {
                break;
            }
            int nk = keys[i % keys.length];
            if (nk != 0) {
                decoded[i] ^= nk;
            } else {
                break;
            }
            ++i;
        }
        nameCache[index] = new String(decoded);
        return index;
    }

    /**
     * Returns the first field declared directly on dc whose name matches and whose type is the
     * identical Class object, or null.
     */
    private static Field findDeclaredField(Class dc, String fn, Class ft) {
        for (Field f : dc.getDeclaredFields()) {
            if (!f.getName().equals(fn)) continue;
            if (f.getType() == ft) return f;
        }
        return null;
    }

    /**
     * A non-opaque element always uses the header font and draws light grey text over a 150-alpha
     * black shadow, ignoring the passed colour. An opaque one uses the passed colour and font
     * choice with a faint 30-alpha shadow.
     */
    private void drawLabel(String text, double x, double y, Color color, boolean isHeader) {
        FontRenderer2 fr;
        if (!hud.isOpaque()) {
            isHeader = true;
        }

        if (isHeader) {
            fr = AppController2.instance.getFontRenderer().getFont(0.7, false);
        } else {
            fr = AppController2.instance.getFontRenderer().getScaledFont(0.7);
        }

        if (hud.isOpaque()) {
            fr.drawStringShadowed(text, x, y,
                    hud.scaleColor(color),
                    hud.scaleColor(new Color(0, 0, 0, 30)));
        } else {
            fr.drawStringShadowed(text, x, y,
                    hud.scaleColor(new Color(230, 230, 230)),
                    hud.scaleColor(new Color(0, 0, 0, 150)));
        }
    }

    /**
     * Runs from the static block before any resolution. Slots 0, 2, 3 and 4 hold a String marker,
     * so each needs resolving on first use. Slot 1 is preset to int.class with a name, so
     * resolveClass and decodeCachedString return it at once.
     */
    private static void initCaches() {
        Object[] resolved = resolvedCache;
        resolved[0] = "";
        resolved[1] = int.class;
        nameCache[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    /**
     * Java's % keeps the sign, so yaw ends up in -360..360, is folded into -180..180, then shifted
     * to 0..360; for example, -450 becomes -90 and then 90, and 200 becomes -160 and then 20.
     */
    private float getHeading() {
        float yaw = PlayerState.getSettings().getYaw() % 360.0f;
        if (yaw < -180.0f) yaw += 360.0f;
        if (yaw > 180.0f) yaw -= 360.0f;
        return yaw + 180.0f;
    }

    @Override
    public void refresh() {
        draw();
    }

    /**
     * Generic rethrow: the unchecked cast to T lets a checked Throwable pass out of a method that
     * declares none.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Links its call site once into CallSiteLinker slot 0 through bootstrapHandle, or stores the
     * LinkageError there so every later call rethrows it. invokeExact needs the exact (int, long)
     * to String shape, so the arguments must stay int and long.
     */
    private static String readString0(int i, long m0) {
        CallSiteLinker l = CallSiteLinker.cells.get(0);
        if (l == null) {
            try {
                l = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                l = CallSiteLinker.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(i, m0);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Looks up the static bootstrap method once and caches it, or its failure, in slot 1.
     * Reflective exceptions are first turned into the matching LinkageError by failure.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker l = CallSiteLinker.cells.get(1);
        if (l == null) {
            try {
                MethodHandle resolved = MethodHandles.lookup().findStatic(
                        CompassRenderer.class,
                        "",
                        bootstrapType()
                );
                l = CallSiteLinker.keep(1, resolved, null);
            } catch (ReflectiveOperationException filtered) {
                l = CallSiteLinker.keep(1, null, CallSiteLinker.failure(filtered));
            } catch (LinkageError e) {
                l = CallSiteLinker.keep(1, null, e);
            }
        }
        return (MethodHandle) l.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(
                CallSite.class,
                java.lang.invoke.MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        );
    }

    /**
     * Call-site type shared by every readString method: an int and a long in, a String out.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Per-slot cache of one linked value or one LinkageError. Slot 0 is readString0, slot 1 the
     * bootstrap handle, slots 2 to 13 readString1 to readString12, and slot 14 the invoke handle.
     */
    private static final class CallSiteLinker {

        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(15);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first value stored in a slot; a thread that loses the race gets
         * the winner's entry back rather than its own.
         */
        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            CallSiteLinker next = new CallSiteLinker(value, error);
            cells.compareAndSet(index, null, next);
            return cells.get(index);
        }

        /**
         * A cached error is thrown on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Calls the bootstrap factory with (lookup, name, type) and checks that it returned a
         * CallSite whose target type equals args[2], the requested type. Errors pass through
         * unchanged, and other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle factory, Object... args) {
            try {
                Object result = factory.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a factory whose first parameter is a Lookup and takes at least two parameters,
         * invokes it, and passes the result through an identity handle of the class in args[2] to
         * check its type.
         */
        static Object constant(MethodHandle factory, Object... args) {
            try {
                if (factory.type().parameterCount() < 2) throw new BootstrapMethodError();
                if (factory.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(factory.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns a LinkageError cause unchanged. Otherwise the later checks override earlier
         * ones, so NoSuchField wins over NoSuchMethod, which wins over IllegalAccess, and
         * IncompatibleClassChangeError is the fallback. The new error records the original cause,
         * or the exception itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException filtered) {
            if (filtered.getCause() instanceof LinkageError) return (LinkageError) filtered.getCause();
            LinkageError e = new IncompatibleClassChangeError(filtered.getMessage());
            if (filtered instanceof IllegalAccessException) e = new IllegalAccessError(filtered.getMessage());
            if (filtered instanceof NoSuchMethodException) e = new NoSuchMethodError(filtered.getMessage());
            if (filtered instanceof NoSuchFieldException) e = new NoSuchFieldError(filtered.getMessage());
            e.initCause(filtered.getCause() != null ? filtered.getCause() : filtered);
            return e;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Same lazy link-and-invoke pattern as readString0, cached in slot 2; readString2 to
     * readString12 use slots 3 to 13 in order.
     */
    private static String readString1(int i, long m0) {
        CallSiteLinker l = CallSiteLinker.cells.get(2);
        if (l == null) {
            try {
                l = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                l = CallSiteLinker.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(i, m0);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String readString2(int i, long m0) {
        CallSiteLinker l = CallSiteLinker.cells.get(3);
        if (l == null) {
            try {
                l = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                l = CallSiteLinker.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(i, m0);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String readString3(int i, long m0) {
        CallSiteLinker l = CallSiteLinker.cells.get(4);
        if (l == null) {
            try {
                l = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                l = CallSiteLinker.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(i, m0);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String readString4(int i, long m0) {
        CallSiteLinker l = CallSiteLinker.cells.get(5);
        if (l == null) {
            try {
                l = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                l = CallSiteLinker.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(i, m0);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String readString5(int i, long m0) {
        CallSiteLinker l = CallSiteLinker.cells.get(6);
        if (l == null) {
            try {
                l = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                l = CallSiteLinker.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(i, m0);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String readString6(int i, long m0) {
        CallSiteLinker l = CallSiteLinker.cells.get(7);
        if (l == null) {
            try {
                l = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                l = CallSiteLinker.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(i, m0);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String readString7(int i, long m0) {
        CallSiteLinker l = CallSiteLinker.cells.get(8);
        if (l == null) {
            try {
                l = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                l = CallSiteLinker.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(i, m0);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String readString8(int i, long m0) {
        CallSiteLinker l = CallSiteLinker.cells.get(9);
        if (l == null) {
            try {
                l = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                l = CallSiteLinker.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(i, m0);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String readString9(int i, long m0) {
        CallSiteLinker l = CallSiteLinker.cells.get(10);
        if (l == null) {
            try {
                l = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                l = CallSiteLinker.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(i, m0);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String readString10(int i, long m0) {
        CallSiteLinker l = CallSiteLinker.cells.get(11);
        if (l == null) {
            try {
                l = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                l = CallSiteLinker.keep(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(i, m0);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String readString11(int i, long m0) {
        CallSiteLinker l = CallSiteLinker.cells.get(12);
        if (l == null) {
            try {
                l = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                l = CallSiteLinker.keep(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(i, m0);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String readString12(int i, long m0) {
        CallSiteLinker l = CallSiteLinker.cells.get(13);
        if (l == null) {
            try {
                l = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                l = CallSiteLinker.keep(13, null, e);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(i, m0);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Looks up, once, the static handle that bootstrapCallSite binds as each new site's first
     * target, caching it or its failure in slot 14.
     */
    private static MethodHandle invokeHandle() {
        CallSiteLinker l = CallSiteLinker.cells.get(14);
        if (l == null) {
            try {
                MethodHandle resolved = MethodHandles.lookup().findStatic(
                        CompassRenderer.class,
                        "",
                        invokeType()
                );
                l = CallSiteLinker.keep(14, resolved, null);
            } catch (ReflectiveOperationException filtered) {
                l = CallSiteLinker.keep(14, null, CallSiteLinker.failure(filtered));
            } catch (LinkageError e) {
                l = CallSiteLinker.keep(14, null, e);
            }
        }
        return (MethodHandle) l.get();
    }

    /**
     * Its trailing Object[] receives the arguments that asCollector gathers in bootstrapCallSite,
     * after the lookup, site, name and type bound in front.
     */
    private static java.lang.invoke.MethodType invokeType() {
        return MethodType.methodType(
                Object.class,
                java.lang.invoke.MethodHandles.Lookup.class,
                java.lang.invoke.MutableCallSite.class,
                String.class,
                java.lang.invoke.MethodType.class,
                Object[].class
        );
    }

}
