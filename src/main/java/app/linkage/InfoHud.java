/*
 * Draws a heads-up panel showing the player's floored block coordinates, two yaw-based up/down
 * indicators and the name of the block under the player. It picks between a tall four-row layout
 * and a wide two-row layout on every call, by comparing the module's call-site state with a stored
 * value. render, getWidth and getHeight all use that same check, and in the wide mode the width
 * depends on textEndX, which is written only while drawing. Label text comes from the siteStringN
 * helpers, each of which links its own call site once into a Linkage cell. A resolver chain
 * (decodeString, findField, findMethod, loadClass, resolveHandle, invokeBootstrap) turns long keys
 * into reflective members through the shared cachedValues and cachedNames slots, then installs
 * method handles into MutableCallSite targets.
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

public class InfoHud extends ResizableWidget {

    /**
     * Field initializers run after the superclass constructor has returned, so this cast sees
     * whatever getModule() yields once super(CallSiteLinker2.class) has finished. A null result is
     * tolerated, because isInGame and isMenuOpen both return false for it, which leaves the widget
     * in the wide layout.
     */
    private CallSiteLinker2 screen = (CallSiteLinker2) this.getModule();
    /**
     * Holds the x offset, relative to getX(), of the last indicator drawn by drawTimeBar. getWidth
     * reads it in the wide layout, so the reported width lags one frame behind the text. Before
     * the first draw it is 0.0, which gives a width of 12.0.
     */
    private double textEndX;
    /**
     * Each slot starts as a String and is replaced by the resolved Class, Field or Method on first
     * lookup. The rest of the code uses "still a String" to mean "not yet resolved", so a slot
     * must only ever be used for one kind of member.
     */
    private static final Object[] cachedValues;
    /**
     * Holds the decoded text per slot, parallel to cachedValues. A non-null entry tells
     * decodeString that the slot needs no further work.
     */
    private static final String[] cachedNames;

    // Decodes the table entry selected by the top bits of the key and caches the text in cachedNames.
    private static int decodeString(final long rawKey) {
        // The top 18 bits of the key choose the slot. Both tables have five entries, so any key
        // whose index is 5 or more throws ArrayIndexOutOfBoundsException here.
        final int index = (int) (rawKey >>> 46);
        if (InfoHud.cachedNames[index] != null) {
            return index;
        }
        final Object obj = InfoHud.cachedValues[index];
        // A slot that already holds a resolved object has nothing left to decode, so only its
        // index is returned.
        if (!(obj instanceof String)) {
            return index;
        }
        // Bits 42 to 47 pick a rotation amount from the table below. Values 0 to 62 each have an
        // explicit case, and 63 falls through to the default of 35, so every rotation lies between
        // 0 and 63.
        final int shifted = (int) (rawKey >>> 42 & 63L);
        int baseShift;
        switch (shifted) {
            default: {
                baseShift = 35;
                break;
            }
            case 0: {
                baseShift = 3;
                break;
            }
            case 1: {
                baseShift = 22;
                break;
            }
            case 2: {
                baseShift = 8;
                break;
            }
            case 3: {
                baseShift = 37;
                break;
            }
            case 4: {
                baseShift = 41;
                break;
            }
            case 5: {
                baseShift = 34;
                break;
            }
            case 6: {
                baseShift = 29;
                break;
            }
            case 7: {
                baseShift = 62;
                break;
            }
            case 8: {
                baseShift = 7;
                break;
            }
            case 9: {
                baseShift = 50;
                break;
            }
            case 10: {
                baseShift = 19;
                break;
            }
            case 11: {
                baseShift = 45;
                break;
            }
            case 12: {
                baseShift = 2;
                break;
            }
            case 13: {
                baseShift = 56;
                break;
            }
            case 14: {
                baseShift = 51;
                break;
            }
            case 15: {
                baseShift = 33;
                break;
            }
            case 16: {
                baseShift = 6;
                break;
            }
            case 17: {
                baseShift = 11;
                break;
            }
            case 18: {
                baseShift = 30;
                break;
            }
            case 19: {
                baseShift = 9;
                break;
            }
            case 20: {
                baseShift = 49;
                break;
            }
            case 21: {
                baseShift = 1;
                break;
            }
            case 22: {
                baseShift = 44;
                break;
            }
            case 23: {
                baseShift = 26;
                break;
            }
            case 24: {
                baseShift = 57;
                break;
            }
            case 25: {
                baseShift = 21;
                break;
            }
            case 26: {
                baseShift = 54;
                break;
            }
            case 27: {
                baseShift = 60;
                break;
            }
            case 28: {
                baseShift = 18;
                break;
            }
            case 29: {
                baseShift = 5;
                break;
            }
            case 30: {
                baseShift = 47;
                break;
            }
            case 31: {
                baseShift = 27;
                break;
            }
            case 32: {
                baseShift = 13;
                break;
            }
            case 33: {
                baseShift = 40;
                break;
            }
            case 34: {
                baseShift = 46;
                break;
            }
            case 35: {
                baseShift = 12;
                break;
            }
            case 36: {
                baseShift = 43;
                break;
            }
            case 37: {
                baseShift = 38;
                break;
            }
            case 38: {
                baseShift = 52;
                break;
            }
            case 39: {
                baseShift = 59;
                break;
            }
            case 40: {
                baseShift = 25;
                break;
            }
            case 41: {
                baseShift = 63;
                break;
            }
            case 42: {
                baseShift = 31;
                break;
            }
            case 43: {
                baseShift = 0;
                break;
            }
            case 44: {
                baseShift = 14;
                break;
            }
            case 45: {
                baseShift = 28;
                break;
            }
            case 46: {
                baseShift = 53;
                break;
            }
            case 47: {
                baseShift = 23;
                break;
            }
            case 48: {
                baseShift = 32;
                break;
            }
            case 49: {
                baseShift = 16;
                break;
            }
            case 50: {
                baseShift = 24;
                break;
            }
            case 51: {
                baseShift = 4;
                break;
            }
            case 52: {
                baseShift = 39;
                break;
            }
            case 53: {
                baseShift = 58;
                break;
            }
            case 54: {
                baseShift = 36;
                break;
            }
            case 55: {
                baseShift = 42;
                break;
            }
            case 56: {
                baseShift = 10;
                break;
            }
            case 57: {
                baseShift = 17;
                break;
            }
            case 58: {
                baseShift = 15;
                break;
            }
            case 59: {
                baseShift = 48;
                break;
            }
            case 60: {
                baseShift = 61;
                break;
            }
            case 61: {
                baseShift = 20;
                break;
            }
            case 62: {
                baseShift = 55;
                break;
            }
        }
        final int rotation = baseShift;
        // Builds six 7-bit groups of the key, starting with bits 35 to 41 for j = 0 and ending
        // with bits 0 to 6 for j = 5. The rotation is subtracted from each group and the result is
        // wrapped into 0 to 127. For example, a group of 5 with rotation 8 gives -3, which becomes
        // 125, while a group of 20 gives 12. One addition of 128 is always enough, because a group
        // is at most 127 and a rotation at most 63.
        final int[] offsets = new int[6];
        for (int j = 0; j < offsets.length; ++j) {
            int start = (int) (rawKey >>> 7 * (5 - j) & 127L) - rotation;
            if (start < 0) {
                start += 128;
            }
            offsets[j] = start;
        }
        final char[] decodedChars = ((String) obj).toCharArray();
        // Character i is XORed with offsets[i % 6], so the pattern repeats every six characters.
        // The first zero offset met stops the loop. For example, with offsets {12, 125, 0, ...},
        // only characters 0 and 1 change, and every later character is kept as it is.
        for (int i = 0; i < decodedChars.length; ++i) {
            final int offset = offsets[i % offsets.length];
            if (offset == 0) {
                break;
            }
            decodedChars[i] ^= (char) offset;
        }
        // Only the decoded text is stored. The encoded String is left in cachedValues so that
        // callers can still tell that the member has not been resolved.
        InfoHud.cachedNames[index] = new String(decodedChars);
        return index;
    }

    @Override
    public String getName() {
        // Returns the widget name from the call site that siteString0 links. The kind number and
        // key are passed to the linked target unchanged.
        return siteString0(3555, 308551697603792L);
    }

    private boolean isMenuOpen() {
        if (this.screen == null) {
            return false;
        }
        // Compares by reference, not with equals, so only the exact object held in memberName
        // counts as a match.
        return this.screen.callSite.getState() == this.screen.memberName;
    }

    @Override
    public double getWidth() {
        // In the tall layout the width is fixed. Otherwise the panel ends 12 units past the last
        // indicator, so a textEndX of 150 gives a width of 162.
        if (this.isInGame()) {
            return 70.0;
        }
        return this.textEndX + 12.0;
    }

    @Override
    public double getHeight() {
        // The tall layout splits 90 into four rows of 22.5 each. The wide layout splits 35 into
        // two rows of 17.5 each.
        if (this.isInGame()) {
            return 90.0;
        }
        return 35.0;
    }

    /**
     * (x, y) is the centre of the indicator. Subtracting 4 turns it into the top-left corner of an
     * 8 by 8 rounded square, which is filled with the primary colour at alpha 145.
     */
    private void drawIndicator(final double x, final double y, final boolean up) {
        final double cx = x - 4.0;
        final double cy = y - 4.0;
        RenderUtil.drawRoundedRectSimple(cx, cy, 8.0, 8.0, this.dimColor(ColorUtils.withAlpha(Palette2.primary, 145)));
        double x2;
        double y2;
        double x3;
        double y3;
        double x4;
        double y4;
        Color fill;
        // With up set, the apex sits at y 2.5 above a base at 4.5 and is filled with the highlight
        // colour. Otherwise a base at 3.0 points down to an apex at 5.0, filled with the shadow
        // colour. Both triangles span x 1.8 to 5.7 inside the square.
        if (up) {
            x2 = cx + 1.8;
            y2 = cy + 4.5;
            x3 = cx + 4.0;
            y3 = cy + 2.5;
            x4 = cx + 5.7;
            y4 = cy + 4.5;
            fill = Palette2.highlight;
        } else {
            x2 = cx + 1.8;
            y2 = cy + 3.0;
            x3 = cx + 5.7;
            y3 = cy + 3.0;
            x4 = cx + 4.0;
            y4 = cy + 5.0;
            fill = Palette2.shadow;
        }
        RenderUtil.drawTriangle(x2, y2, x3, y3, x4, y4, this.dimColor(fill));
    }

    private void drawText(final FontRenderer2 font, final String text, final double x, final double y, final Color color) {
        // The x position is truncated toward zero so that text starts on a whole unit, while y
        // keeps its fraction. Note that truncation moves negative positions right, not left.
        final double px = (int) x;
        if (this.isDrawable2()) {
            font.drawString(text, px, y, this.dimColor(color));
        } else {
            // The five-argument overload gets a second colour, new Color(Integer.MIN_VALUE, true).
            // That is ARGB 0x80000000, meaning black at alpha 128, and it passes through dimColor
            // like the text colour does.
            font.drawString(text, px, y, color, this.dimColor(new Color(Integer.MIN_VALUE, true)));
        }
    }

    // The decoded entry holds the owner class key, the field name and the field type key, separated by '\b'.
    private static Field findField(final long rawKey) {
        // decodeString guarantees that cachedNames[index] is filled whenever the slot still holds
        // a String, which the parsing below depends on.
        final int index = decodeString(rawKey);
        final Object cached = InfoHud.cachedValues[index];
        if (!(cached instanceof String)) {
            return (Field) cached;
        }
        final String spec = InfoHud.cachedNames[index];
        // The separator is char 8. Both class keys are parsed as base-36 longs and then resolved
        // by loadClass, which treats each one as a slot key in turn. For example, "a\bcount\bb"
        // gives owner key 10, the name "count" and type key 11.
        final int ownerEnd = spec.indexOf(8);
        final Class owner = loadClass(Long.parseLong(spec.substring(0, ownerEnd), 36));
        final int nameStart = ownerEnd + 1;
        final int nameEnd = spec.indexOf(8, nameStart);
        final String name = spec.substring(nameStart, nameEnd);
        final int typeStart = nameEnd + 1;
        final Class fieldType = loadClass(Long.parseLong(spec.substring(typeStart), 36));
        // Each class on the superclass chain is searched in this order: first its own declared
        // fields, then its interfaces, recursively. The first field with the same name and the
        // identical type wins. It replaces the encoded String, so later lookups of the same slot
        // return it directly.
        Class current = owner;
        while (true) {
            final Field field = findDeclaredDataField(current, name, fieldType);
            if (field != null) {
                InfoHud.cachedValues[index] = field;
                return field;
            }
            final Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    final Field inherited = findFieldInInterfaces(interfaces[i], name, fieldType);
                    if (inherited != null) {
                        InfoHud.cachedValues[index] = inherited;
                        return inherited;
                    }
                }
            }
            // The search stops at Object. If nothing matched by then, it throws a RuntimeException
            // whose message names the owner class, the field type and the field name.
            if (current.getName().equals("java.lang.Object")) {
                final StringBuffer b = new StringBuffer();
                b.append("NoSuchFieldException in ").append(owner.getName());
                b.append(' ').append(fieldType.getName());
                b.append(' ').append(name);
                throw new RuntimeException(b.toString());
            }
            current = current.getSuperclass();
            if (current == null) {
                // Interfaces have no superclass; continue with the class stored under this key.
                current = loadClass(261588995787120L);
            }
        }
    }

    /**
     * Requires the same name and the very same Class object for the type, so a field declared with
     * a subtype or supertype is skipped. It returns the first match in getDeclaredFields order, or
     * null.
     */
    private static Field findDeclaredDataField(final Class cls, final String name, final Class fieldType) {
        for (final Field curField : cls.getDeclaredFields()) {
            if (curField.getName().equals(name) && curField.getType() == fieldType) {
                return curField;
            }
        }
        return null;
    }

    /**
     * Searches depth first: the interface's own fields come first, then each super-interface in
     * declared order, each explored fully before the next.
     */
    private static Field findFieldInInterfaces(final Class cls, final String name, final Class fieldType) {
        Field result = findDeclaredDataField(cls, name, fieldType);
        if (result != null) {
            return result;
        }
        final Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                result = findFieldInInterfaces(interfaces[i], name, fieldType);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    // The decoded entry holds the owner class key, the method name, the parameter type keys and the
    // return type key, each followed by '\b'.
    private static Method findMethod(final long rawKey) {
        final int index = decodeString(rawKey);
        final Object cached = InfoHud.cachedValues[index];
        if (!(cached instanceof String)) {
            return (Method) cached;
        }
        final String spec = InfoHud.cachedNames[index];
        final int ownerEnd = spec.indexOf(8);
        final Class owner = loadClass(Long.parseLong(spec.substring(0, ownerEnd), 36));
        final int nameStart = ownerEnd + 1;
        final int nameEnd = spec.indexOf(8, nameStart);
        final String name = spec.substring(nameStart, nameEnd);
        // Counts the separators after the method name. For a tail of A\bB\bR\b, the loop finds
        // three of them, so typeCount is 3 and paramCount is 2. The last key is always taken as
        // the return type, and every key needs a trailing separator, because the parse below looks
        // for one after each key.
        int typeCount = -1;
        int pos = nameEnd;
        do {
            ++typeCount;
            ++pos;
        } while ((pos = spec.indexOf(8, pos)) > -1);
        final int paramCount = typeCount - 1;
        final Class[] paramTypes = new Class[paramCount];
        Class returnType = null;
        int start = nameEnd + 1;
        // Every key is loaded in order. returnType ends up holding the last one, and the first
        // paramCount classes are also copied into paramTypes.
        for (int i = 0; i < typeCount; ++i) {
            final int end = spec.indexOf(8, start);
            returnType = loadClass(Long.parseLong(spec.substring(start, end), 36));
            if (i < paramCount) {
                paramTypes[i] = returnType;
            }
            start = end + 1;
        }
        // The first pass walks only the superclass chain and checks declared methods. Interfaces
        // are searched only after it fails, so a method declared in any class on the chain wins
        // over one from an interface.
        Class current = owner;
        while (true) {
            final Method method = findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
            if (method != null) {
                InfoHud.cachedValues[index] = method;
                return method;
            }
            if (current.getName().equals("java.lang.Object")) {
                break;
            }
            if ((current = current.getSuperclass()) == null) {
                loadClass(261588995787120L);
                break;
            }
        }
        // The second pass checks the interfaces of the owner and of each superclass, recursing
        // into super-interfaces, until it reaches Object.
        Class searched = owner;
        while (true) {
            final Class[] interfaces = searched.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    final Method inherited = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
                    if (inherited != null) {
                        InfoHud.cachedValues[index] = inherited;
                        return inherited;
                    }
                }
            }
            if (searched.getName().equals("java.lang.Object")) {
                break;
            }
            if ((searched = searched.getSuperclass()) == null) {
                // Interfaces have no superclass; continue with the class stored under this key.
                searched = loadClass(261588995787120L);
            }
        }
        // For example, the message reads "NoSuchMethodException in Foo int bar(int, long)", with
        // the parameter types separated by a comma and a space.
        final StringBuffer b = new StringBuffer();
        b.append("NoSuchMethodException in ").append(owner.getName());
        b.append(' ').append(returnType.getName());
        b.append(' ').append(name);
        b.append('(');
        int i = 0;
        while (i < paramCount) {
            b.append(paramTypes[i].getName());
            if (++i < paramCount) {
                b.append(", ");
            }
        }
        b.append(')');
        throw new RuntimeException(b.toString());
    }

    /**
     * A method matches only when its name, its identical return type, its parameter count and each
     * parameter type match exactly. A mismatch breaks out of the inner loop and moves on to the
     * next declared method. It returns the first match in getDeclaredMethods order, or null.
     */
    private static Method findDeclaredMethod(final Class cls, final String name, final Class returnType, final int paramCount, final Class[] paramTypes) {
        for (final Method curMethod : cls.getDeclaredMethods()) {
            if (curMethod.getName().equals(name) && curMethod.getReturnType() == returnType) {
                final Class[] curParamTypes = curMethod.getParameterTypes();
                if (curParamTypes.length == paramCount) {
                    int i = 0;
                    while (true) {
                        if (i >= paramCount) {
                            return curMethod;
                        }
                        if (curParamTypes[i] != paramTypes[i]) {
                            break;
                        }
                        i++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first order as findFieldInInterfaces, but using the method matching rules.
     */
    private static Method findMethodInInterfaces(final Class cls, final String name, final Class returnType, final int paramCount, final Class[] paramTypes) {
        Method result = findDeclaredMethod(cls, name, returnType, paramCount, paramTypes);
        if (result != null) {
            return result;
        }
        final Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                result = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    private static Class loadClass(final long rawKey) {
        final int index = decodeString(rawKey);
        final Object cached = InfoHud.cachedValues[index];
        try {
            // A slot that still holds a String is loaded with Class.forName, using the decoded
            // name, and the Class then replaces the String. Any Exception is rethrown as a
            // RuntimeException that carries only its toString() text. Errors such as
            // ExceptionInInitializerError are not Exceptions and pass through unchanged.
            if (cached instanceof String) {
                final Class cls = Class.forName(InfoHud.cachedNames[index]);
                InfoHud.cachedValues[index] = cls;
                return cls;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        // Resolved slots are returned as they are. Slot 1 is preset to Integer.TYPE, so it yields
        // the primitive int class without calling forName.
        return (Class) cached;
    }

    private boolean isInGame() {
        if (this.screen == null) {
            return false;
        }
        // Same reference comparison as isMenuOpen, but against ownerName. A true result selects
        // the tall layout everywhere in this class.
        return this.screen.callSite.getState() == this.screen.ownerName;
    }

    private boolean isFacingWest() {
        final float yaw = this.getYawDegrees();
        // Uses the shifted range from getYawDegrees and excludes both ends. For example, 135 makes
        // both this check and isFacingEast true, while 45 satisfies only isFacingEast.
        return yaw > 90.0f && yaw < 270.0f;
    }

    private boolean isFacingEast() {
        final float yaw = this.getYawDegrees();
        return yaw > 0.0f && yaw < 180.0f;
    }

    private float getYawDegrees() {
        // The Java % keeps the sign of the dividend, so the remainder lies between -360 and 360.
        // The two folds bring it into -180 to 180, and adding 180 moves it to 0 to 360. For
        // example, 450 becomes 90 and then 270; -450 becomes -90 and then 90; 190 becomes -170 and
        // then 10.
        float yaw = PlayerState.getSettings().getYaw() % 360.0f;
        if (yaw < -180.0f) {
            yaw += 360.0f;
        }
        if (yaw > 180.0f) {
            yaw -= 360.0f;
        }
        return yaw + 180.0f;
    }

    private String getBlockName() {
        final VersionedPrefs pm = PlayerState.getSettings();
        // Math.floor is used rather than a plain cast so that negative positions go to the lower
        // block. For example, -0.5 gives -1, where a cast would give 0.
        final int bx = (int) Math.floor(pm.getX());
        final int bz = (int) Math.floor(pm.getZ());
        final BlockAccessor chunk = PlayerState.getStats().getChunk(bx, bz);
        final ObjectHolder cm = PlayerState.getStats().getHolder();
        // When no chunk or holder is available, an empty name is returned, so the block label is
        // drawn with nothing after it instead of failing.
        if (chunk == null || cm == null) {
            return "";
        }
        return chunk.getBlock(bx, bz, PlayerState.getStats().getHolder()).getName();
    }

    private void drawInGamePanel() {
        final FontRenderer2 small = AppController2.instance.getRenderer().getFont(0.7, true);
        final FontRenderer2 big = AppController2.instance.getRenderer().getFont(1.1, true);
        // The panel is split into four rows of 22.5 each, with an 8-unit left padding. Each text
        // line is centred on its row, so row 1 sits at getY() + 33.75.
        final double rowH = this.getHeight() / 4.0;
        final double pad = 8.0;
        final Color line = ColorUtils.withAlpha(Color.WHITE, 51);
        final VersionedPrefs pm = PlayerState.getSettings();
        final int px = (int) Math.floor(pm.getX());
        final int py = (int) Math.floor(pm.getY());
        final int pz = (int) Math.floor(pm.getZ());
        this.drawText(small, siteString12(3536, 308551697603792L), this.getX() + pad, this.getY() + rowH / 2.0, this.dimColor(Color.WHITE));
        // The big-font value starts 2.5 units after the label's small-font width and is raised by
        // 2.5 units so that the two fonts line up.
        this.drawText(big, String.valueOf(px), this.getX() + pad + small.getWidth(siteString13(3537, 308551697603792L)) + 2.5, this.getY() + rowH / 2.0 - 2.5, this.dimColor(Color.WHITE));
        // Indicators sit 12 units inside the right edge, which is 58 units from the left at the
        // fixed width of 70. They appear on rows 0 and 2 only, driven by isFacingEast and
        // isFacingWest.
        this.drawIndicator(this.getX() + this.getWidth() - 12.0, this.getY() + rowH / 2.0 + 1.5, this.isFacingEast());
        this.drawText(small, siteString14(3538, 308551697603792L), this.getX() + pad, this.getY() + rowH + rowH / 2.0, this.dimColor(Color.WHITE));
        this.drawText(big, String.valueOf(py), this.getX() + pad + small.getWidth(siteString15(3539, 308551697603792L)) + 2.5, this.getY() + rowH + rowH / 2.0 - 2.5, this.dimColor(Color.WHITE));
        this.drawText(small, siteString16(3540, 308551697603792L), this.getX() + pad, this.getY() + rowH * 2.0 + rowH / 2.0, this.dimColor(Color.WHITE));
        this.drawText(big, String.valueOf(pz), this.getX() + pad + small.getWidth(siteString17(3541, 308551697603792L)) + 2.5, this.getY() + rowH * 2.0 + rowH / 2.0 - 2.5, this.dimColor(Color.WHITE));
        this.drawIndicator(this.getX() + this.getWidth() - 12.0, this.getY() + rowH * 2.0 + rowH / 2.0, this.isFacingWest());
        // The three separators sit 1.5 units below each row boundary and are 55 units long, the
        // fixed width minus 15.
        RenderUtil.drawHorizontalLine(this.getX() + pad, this.getY() + rowH + 1.5, this.getWidth() - 15.0, 1.0f, line);
        RenderUtil.drawHorizontalLine(this.getX() + pad, this.getY() + rowH * 2.0 + 1.5, this.getWidth() - 15.0, 1.0f, line);
        RenderUtil.drawHorizontalLine(this.getX() + pad, this.getY() + rowH * 3.0 + 1.5, this.getWidth() - 15.0, 1.0f, line);
        this.drawText(small, siteString18(3542, 308551697603792L), this.getX() + pad, this.getY() + rowH * 3.0 + rowH / 2.0 - 2.5, this.dimColor(Color.WHITE));
        // The block name is offset 4 units past its label and uses the palette text colour instead
        // of white.
        this.drawText(small, this.getBlockName(), this.getX() + pad + small.getWidth(siteString19(3543, 308551697603792L)) + 4.0, this.getY() + rowH * 3.0 + rowH / 2.0 - 2.5, this.dimColor(Palette2.textColor));
    }

    private void drawTimeBar() {
        final FontRenderer2 small = AppController2.instance.getRenderer().getFont(0.75, true);
        final FontRenderer2 big = AppController2.instance.getRenderer().getFont(1.2, true);
        // The wide layout uses two rows of 17.5 each. xPos is a running cursor that starts 10
        // units in, and every label, value, indicator and divider advances it.
        final double colW = this.getWidth() / 3.0;
        final double rowH = this.getHeight() / 2.0;
        final Color line = ColorUtils.withAlpha(Color.WHITE, 51);
        final VersionedPrefs pm = PlayerState.getSettings();
        final int px = (int) Math.floor(pm.getX());
        final int py = (int) Math.floor(pm.getY());
        final int pz = (int) Math.floor(pm.getZ());
        double xPos = 10.0;
        this.drawText(small, siteString1(3544, 308551697603792L), this.getX() + xPos, this.getY() + rowH / 2.0 + 2.5, this.dimColor(Color.WHITE));
        xPos += small.getWidth(siteString2(3545, 308551697603792L)) + 2.5;
        this.drawText(big, String.valueOf(px), this.getX() + xPos, this.getY() + rowH / 2.0, this.dimColor(Color.WHITE));
        // Each value slot is the larger of 22 and 5 plus one measured glyph width times the number
        // of characters. For example, with a glyph width of 6, "-123" takes 29 units, while "7"
        // falls back to 22.
        xPos += Math.max(22.0, 5.0 + big.getWidth(siteString3(3546, 308551697603792L)) * String.valueOf(px).length());
        this.drawIndicator(this.getX() + xPos, this.getY() + rowH / 2.0 + 4.0, this.isFacingEast());
        xPos += 10.0;
        RenderUtil.drawVerticalLine((int) (this.getX() + xPos), (int) (this.getY() + rowH / 2.0), 8.0, 1.2f, line);
        xPos += 10.0;
        this.drawText(small, siteString4(3547, 308551697603792L), this.getX() + xPos, this.getY() + rowH / 2.0 + 2.5, this.dimColor(Color.WHITE));
        xPos += small.getWidth(siteString5(3548, 308551697603792L)) + 2.5;
        this.drawText(big, String.valueOf(py), this.getX() + xPos, this.getY() + rowH / 2.0, this.dimColor(Color.WHITE));
        xPos += Math.max(22.0, 5.0 + big.getWidth(siteString6(3549, 308551697603792L)) * String.valueOf(py).length());
        // Unlike the first value, the middle value gets no indicator: its slot is followed
        // directly by a divider and a 10-unit gap.
        RenderUtil.drawVerticalLine((int) (this.getX() + xPos), (int) (this.getY() + rowH / 2.0), 8.0, 1.2f, line);
        xPos += 10.0;
        this.drawText(small, siteString7(3550, 308551697603792L), this.getX() + xPos, this.getY() + rowH / 2.0 + 2.5, this.dimColor(Color.WHITE));
        xPos += small.getWidth(siteString8(3551, 308551697603792L)) + 2.5;
        this.drawText(big, String.valueOf(pz), this.getX() + xPos, this.getY() + rowH / 2.0, this.dimColor(Color.WHITE));
        xPos += Math.max(22.0, 5.0 + big.getWidth(siteString9(3552, 308551697603792L)) * String.valueOf(pz).length());
        this.drawIndicator(this.getX() + xPos, this.getY() + rowH / 2.0 + 4.0, this.isFacingWest());
        // Stored at the centre of the last indicator. getWidth adds 12 to this value, so the panel
        // extends past it, and reading it before any draw gives 0.
        this.textEndX = xPos;
        xPos = 10.0;
        // The second row starts again at x 10, and its text is centred 23.75 units below the top.
        this.drawText(small, siteString10(3553, 308551697603792L), this.getX() + xPos, this.getY() + rowH + rowH / 2.0 - 2.5, this.dimColor(Color.WHITE));
        xPos += small.getWidth(siteString11(3554, 308551697603792L));
        this.drawText(small, this.getBlockName(), this.getX() + xPos, this.getY() + rowH + rowH / 2.0 - 2.5, this.dimColor(Palette2.textColor));
    }

    @Override
    public void render() {
        // The mode is checked again on every frame, so switching state changes the layout and the
        // size at once.
        if (this.isInGame()) {
            this.drawInGamePanel();
        } else {
            this.drawTimeBar();
        }
    }

    private static CallSite bootstrapCallSite(final MethodHandles.Lookup caller, final String name, final MethodType mt) {
        // The site starts out with a target that packs all of its arguments into an Object[] and
        // prepends caller, site, name and mt, so that it matches the five-parameter shape of
        // bootstrapType. explicitCastArguments then adapts the Object return value and the
        // parameters to the call site's own type. Any failure is wrapped in a RuntimeException
        // whose message includes the name and the type.
        final MutableCallSite site = new MutableCallSite(mt);
        try {
            final MethodHandle internal = MethodHandles.insertArguments(bootstrapHandle().asCollector(Object[].class, mt.parameterCount()), 0, caller, site, name, mt);
            site.setTarget(MethodHandles.explicitCastArguments(internal, mt));
            return site;
        } catch (Exception ex) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(mt.toString()).toString(), ex);
        }
    }

    // Resolves the target on first use, relinks the call site to it and performs the pending call.
    private static Object invokeBootstrap(final MethodHandles.Lookup caller, final MutableCallSite site, final String name, final MethodType mt, final Object[] args) {
        try {
            // The key travels as the last argument, boxed as a Long, so it is unboxed here.
            // Installing the resolved handle means later calls skip this method, and the pending
            // call is still completed by spreading the same argument array, key included.
            final MethodHandle resolved = resolveHandle(caller, site, name, mt, (long) args[args.length - 1]);
            site.setTarget(MethodHandles.explicitCastArguments(resolved, mt));
            return resolved.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Throws any Throwable without declaring it, because T is erased at runtime. The
     * RuntimeException return type lets callers write "throw rethrow(...)" so that the compiler
     * sees the method end.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable error) throws T {
        throw (T) error;
    }

    // The first character of the name selects the handle: '\u00fa' getter, 'S' setter, '\u00db' static getter,
    // 'Z' static setter, '$' virtual method, 's' static method, anything else a special method.
    private static MethodHandle resolveHandle(final MethodHandles.Lookup caller, final MutableCallSite site, final String name, final MethodType mt, final long rawKey) {
        final char invokeType = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            // Field kinds look the field up first and build a getter or setter handle on the
            // declaring class. Method kinds build their type from the reflected return and
            // parameter types.
            if (invokeType == '\u00fa' || invokeType == 'S' || invokeType == '\u00db' || invokeType == 'Z') {
                field = findField(rawKey);
                final Class cls = field.getDeclaringClass();
                final String fieldName = field.getName();
                final Class fieldType = field.getType();
                if (invokeType == '\u00fa') {
                    handle = caller.findGetter(cls, fieldName, fieldType);
                } else if (invokeType == 'S') {
                    handle = caller.findSetter(cls, fieldName, fieldType);
                } else if (invokeType == '\u00db') {
                    handle = caller.findStaticGetter(cls, fieldName, fieldType);
                } else {
                    handle = caller.findStaticSetter(cls, fieldName, fieldType);
                }
            } else {
                method = findMethod(rawKey);
                final Class cls2 = method.getDeclaringClass();
                final String methodName = method.getName();
                final MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (invokeType == '$') {
                    handle = caller.findVirtual(cls2, methodName, type);
                } else if (invokeType == 's') {
                    handle = caller.findStatic(cls2, methodName, type);
                } else {
                    // A special lookup uses the declaring class itself as the special caller.
                    handle = caller.findSpecial(cls2, methodName, type, cls2);
                }
            }
            // Inserts an ignored long parameter at the end so that the handle accepts the trailing
            // key the call site passes. For example, a getter of type (Foo)int becomes (Foo,
            // long)int.
            return MethodHandles.dropArguments(handle, mt.parameterCount() - 1, Long.TYPE);
        } catch (Exception ex) {
            // The message names the exception class, then the field or method if one was found,
            // then the exception text. Only Exceptions are caught here; Errors pass through.
            final StringBuilder b = new StringBuilder();
            b.append(ex.getClass().getName()).append(" : ");
            if (field != null) {
                b.append(field.toString());
            } else if (method != null) {
                b.append(method.toString());
            } else {
                b.append(" null ");
            }
            b.append(" : ").append(ex.toString());
            throw new RuntimeException(b.toString());
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 0 caches the result. The first lookup failure is converted to a LinkageError and
        // stored, so every later call rethrows that same error from get() instead of retrying.
        final Linkage linkage0 = Linkage.cells.get(0);
        if (linkage0 != null)
            return (MethodHandle) linkage0.get();
        try {
            return (MethodHandle) Linkage.keep(0, MethodHandles.lookup().findStatic(InfoHud.class, new String(""), bootstrapType()), null).get();
        } catch (ReflectiveOperationException failure) {
            return (MethodHandle) Linkage.keep(0, null, Linkage.failure(failure)).get();
        } catch (LinkageError error) {
            return (MethodHandle) Linkage.keep(0, null, error).get();
        }
    }

    private static MethodType bootstrapType() {
        final Class[] params = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, params);
    }

    private static String siteString0(final int kind, final long key) {
        // Cell 1 belongs to this helper alone. Linkage.site runs the shared bootstrap and checks
        // that the returned CallSite has the type siteStringType.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, Linkage.site(siteBootstrap(), MethodHandles.lookup(), new String(""), siteStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        try {
            // invokeExact requires the call's type to be exactly (int, long)String. The cast and
            // the argument types provide that type. Errors stored by get() are thrown inside this
            // try and passed out unchanged by Linkage.pass.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(kind, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 2 is shared by all siteString helpers, so the bootstrap handle is looked up only once,
     * even though each helper links its own call site.
     */
    private static MethodHandle siteBootstrap() {
        final Linkage linkage2 = Linkage.cells.get(2);
        if (linkage2 != null)
            return (MethodHandle) linkage2.get();
        try {
            return (MethodHandle) Linkage.keep(2, MethodHandles.lookup().findStatic(InfoHud.class, new String(""), siteBootstrapType()), null).get();
        } catch (ReflectiveOperationException failure) {
            return (MethodHandle) Linkage.keep(2, null, Linkage.failure(failure)).get();
        } catch (LinkageError error) {
            return (MethodHandle) Linkage.keep(2, null, error).get();
        }
    }

    private static MethodType siteBootstrapType() {
        // This is the standard (Lookup, String, MethodType) to CallSite shape of a dynamic
        // call-site bootstrap, which Linkage.site invokes with exactly those three arguments.
        final Class[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType siteStringType() {
        // Must match both the invokeExact calls and the type check in Linkage.site. A different
        // shape would fail with WrongMethodTypeException.
        final Class[] params = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, params);
    }

    private static String siteString1(final int kind, final long key) {
        // Same linking steps as siteString0, but in cell 3, so this helper gets its own call site
        // and target.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(siteBootstrap(), MethodHandles.lookup(), new String(""), siteStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(kind, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String siteString2(final int kind, final long key) {
        // Cell 4. Linking happens on the first call only; after that the stored call site's
        // current target is invoked directly.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(siteBootstrap(), MethodHandles.lookup(), new String(""), siteStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(kind, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String siteString3(final int kind, final long key) {
        // Cell 5. When a link fails, the LinkageError is kept in the cell, so every later call to
        // this helper throws it again.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(siteBootstrap(), MethodHandles.lookup(), new String(""), siteStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(kind, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String siteString4(final int kind, final long key) {
        // Cell 6, linked independently of the other helpers.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(siteBootstrap(), MethodHandles.lookup(), new String(""), siteStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(kind, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String siteString5(final int kind, final long key) {
        // Cell 7. If two threads link at once, keep returns whichever call site was stored first,
        // and both threads use that one.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(siteBootstrap(), MethodHandles.lookup(), new String(""), siteStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(kind, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String siteString6(final int kind, final long key) {
        // Cell 8. The result is cast to String, so the target must return a String.
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(siteBootstrap(), MethodHandles.lookup(), new String(""), siteStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(kind, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String siteString7(final int kind, final long key) {
        // Cell 9. Linking is done the same way as in the other helpers.
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(siteBootstrap(), MethodHandles.lookup(), new String(""), siteStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(kind, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String siteString8(final int kind, final long key) {
        // Cell 10.
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(siteBootstrap(), MethodHandles.lookup(), new String(""), siteStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(kind, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String siteString9(final int kind, final long key) {
        // Cell 11.
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(siteBootstrap(), MethodHandles.lookup(), new String(""), siteStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(kind, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String siteString10(final int kind, final long key) {
        // Cell 12.
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(siteBootstrap(), MethodHandles.lookup(), new String(""), siteStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(kind, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String siteString11(final int kind, final long key) {
        // Cell 13.
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(siteBootstrap(), MethodHandles.lookup(), new String(""), siteStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(kind, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String siteString12(final int kind, final long key) {
        // Cell 14.
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(siteBootstrap(), MethodHandles.lookup(), new String(""), siteStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(kind, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String siteString13(final int kind, final long key) {
        // Cell 15.
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(siteBootstrap(), MethodHandles.lookup(), new String(""), siteStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(kind, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String siteString14(final int kind, final long key) {
        // Cell 16.
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(siteBootstrap(), MethodHandles.lookup(), new String(""), siteStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(kind, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String siteString15(final int kind, final long key) {
        // Cell 17.
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(siteBootstrap(), MethodHandles.lookup(), new String(""), siteStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(kind, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String siteString16(final int kind, final long key) {
        // Cell 18.
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(siteBootstrap(), MethodHandles.lookup(), new String(""), siteStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(kind, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String siteString17(final int kind, final long key) {
        // Cell 19.
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(siteBootstrap(), MethodHandles.lookup(), new String(""), siteStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(kind, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String siteString18(final int kind, final long key) {
        // Cell 20.
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(siteBootstrap(), MethodHandles.lookup(), new String(""), siteStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(kind, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String siteString19(final int kind, final long key) {
        // Cell 21 is the last of the 22 cells, after bootstrapHandle in 0, siteString0 in 1 and
        // siteBootstrap in 2.
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.site(siteBootstrap(), MethodHandles.lookup(), new String(""), siteStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(kind, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    static {
        // Five slots. Slots 0, 2, 3 and 4 hold encoded Strings that are resolved on first use.
        // Slot 1 is preset as already resolved to the primitive int class, with its name filled
        // in, so decodeString and loadClass both return early for it.
        cachedValues = new Object[5];
        cachedNames = new String[5];
        InfoHud.cachedValues[0] = new String("");
        InfoHud.cachedValues[1] = Integer.TYPE;
        InfoHud.cachedNames[1] = new String("java/lang/Integer");
        InfoHud.cachedValues[2] = new String("");
        InfoHud.cachedValues[3] = new String("");
        InfoHud.cachedValues[4] = new String("");
    }

    public InfoHud() {
        // Passes CallSiteLinker2.class to the superclass. The screen field is initialized only
        // after this call returns.
        super(CallSiteLinker2.class);
    }

    // Lazily linked handles and call sites, one cell each; a linkage failure is kept and rethrown on every use.
    private static final class Linkage {
        /**
         * Slot use: 0 is bootstrapHandle, 1 is siteString0, 2 is siteBootstrap, and 3 to 21 are
         * siteString1 to siteString19, one cell each.
         */
        static final AtomicReferenceArray<Linkage> cells;
        /**
         * Holds either a linked value or an error; whichever is stored first stays in the cell for
         * good.
         */
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int index, final Object value, final LinkageError error) {
            // compareAndSet stores the new cell only if the slot is still empty. The stored cell
            // is read back, so a losing thread gets the winner's value or error and its own is
            // discarded.
            Linkage.cells.compareAndSet(index, null, new Linkage(value, error));
            return Linkage.cells.get(index);
        }

        Object get() {
            // Rethrows the same stored error instance on every call, so a failed link never
            // retries.
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                // arguments[2] is the expected MethodType. A result that is not a CallSite fails
                // with ClassCastException, and one with another target type fails with
                // WrongMethodTypeException. Both are then wrapped in BootstrapMethodError, while
                // Errors pass through as they are.
                final Object element = bootstrap.invokeWithArguments(arguments);
                if (!(element instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) element).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return element;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                // Requires at least two parameters, the first of which must be Lookup. The
                // bootstrap result is sent through an identity handle of the class in
                // arguments[2], so a value of the wrong type fails there and surfaces as a
                // BootstrapMethodError.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(final ReflectiveOperationException exception) {
            // A LinkageError cause is returned as it is. Otherwise the exception type picks the
            // error: IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
            // NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
            // gives IncompatibleClassChangeError. The cause is then set to the original's cause,
            // or to the exception itself if it has none.
            if (exception.getCause() instanceof LinkageError)
                return (LinkageError) exception.getCause();
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException)
                error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException)
                error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException)
                error = new NoSuchFieldError(exception.getMessage());
            error.initCause((exception.getCause() == null) ? exception : exception.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            // Rethrows unchanged, in the same way as rethrow. Callers write "throw
            // Linkage.pass(...)" so that the compiler knows the method does not return.
            throw (T) thrown;
        }

        static {
            cells = new AtomicReferenceArray<>(22);
        }
    }
}
