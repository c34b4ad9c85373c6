/*
 * Holds the dark theme's colours as static constants, so widgets read them as Palette2.accent and
 * so on without needing an object. A few base tones are defined once, and most other names are
 * aliases that refer to the same Color objects, so several names give one colour. The static
 * methods return some of these constants under other names.
 */
package app.linkage;

import java.awt.Color;

/**
 * The colours of the client's dark theme (click-GUI, HUD and widgets), shared by every widget.
 */
public class Palette2 {

    /**
     * INSTANCE is created before the colour fields below are assigned, so a constructor that read
     * them would see null; the current constructor reads nothing.
     */
    private static final Palette2 INSTANCE = new Palette2();

    // base tones
    public static final Color BACKGROUND = new Color(22, 22, 24);
    public static final Color MENU = new Color(30, 30, 34);
    public static final Color SEPARATOR = new Color(55, 55, 62);
    public static final Color ACCENT = new Color(66, 135, 245);
    public static final Color SECONDARY = new Color(128, 90, 213);
    public static final Color GREEN = new Color(72, 199, 116);
    public static final Color NEUTRAL = new Color(150, 150, 160);
    public static final Color DEFAULT = new Color(40, 40, 46);
    /**
     * Black at alpha 120 of 255, about 47 percent opaque, so whatever lies behind a box still
     * shows through.
     */
    public static final Color BOX_COLOR = new Color(0, 0, 0, 120);

    /**
     * Aliases must come after the constant they name, since Java rejects a static field that reads
     * a later one by its simple name.
     */
    public static final Color background = BACKGROUND;
    public static final Color panelColor = MENU;
    public static final Color tileBackground = new Color(34, 34, 40);
    public static final Color tileBorder = SEPARATOR;
    public static final Color badgeBackground = new Color(45, 45, 52);
    public static final Color activeBackground = new Color(44, 62, 96);
    public static final Color base = DEFAULT;
    public static final Color baseColor = DEFAULT;
    public static final Color defaultColor = DEFAULT;
    public static final Color button = new Color(48, 48, 56);
    public static final Color slots = new Color(36, 36, 42);
    /**
     * Black at alpha 100, about 39 percent, slightly lighter than BOX_COLOR.
     */
    public static final Color shadow = new Color(0, 0, 0, 100);
    public static final Color divider = SEPARATOR;
    public static final Color lineColor = SEPARATOR;
    public static final Color outline = new Color(70, 70, 78);
    public static final Color outlineColor = outline;
    public static final Color borderColor = outline;
    public static final Color track = new Color(60, 60, 68);
    public static final Color trackColor = track;
    public static final Color knob = new Color(220, 220, 228);

    public static final Color accent = ACCENT;
    public static final Color accentColor = ACCENT;
    public static final Color primary = ACCENT;
    public static final Color secondary = SECONDARY;
    public static final Color highlight = new Color(98, 160, 255);
    public static final Color selectedColor = ACCENT;
    public static final Color active = ACCENT;
    public static final Color activeForeground = Color.WHITE;
    public static final Color inactive = new Color(90, 90, 98);
    /**
     * White at alpha 24, under 10 percent, so drawing it over a surface only lightens it a little
     * instead of covering it.
     */
    public static final Color hoverColor = new Color(255, 255, 255, 24);
    public static final Color hoverFill = hoverColor;
    /**
     * Alpha 0 makes this colour fully transparent, so an idle element draws nothing.
     */
    public static final Color idleColor = new Color(0, 0, 0, 0);
    /**
     * The same RGB as DEFAULT but with alpha 200, about 78 percent, so it is slightly see-through
     * where DEFAULT is opaque.
     */
    public static final Color idleFill = new Color(40, 40, 46, 200);
    public static final Color idleEvent = NEUTRAL;
    public static final Color lockedColor = new Color(110, 110, 118);
    public static final Color dotInactive = inactive;
    public static final Color iconColor = new Color(200, 200, 208);
    public static final Color iconShadow = new Color(0, 0, 0, 90);
    public static final Color iconOverlay = new Color(255, 255, 255, 60);

    public static final Color text = new Color(235, 235, 240);
    public static final Color textColor = text;
    public static final Color textPrimary = text;
    public static final Color textNormal = text;
    public static final Color foreground = text;
    public static final Color labelColor = new Color(200, 200, 208);
    public static final Color textHighlight = Color.WHITE;
    public static final Color highlightText = Color.WHITE;
    public static final Color secondaryText = new Color(165, 165, 175);
    public static final Color mutedText = new Color(125, 125, 135);
    public static final Color textMuted = mutedText;
    public static final Color disabledText = new Color(95, 95, 105);
    public static final Color mediumGray = new Color(128, 128, 128);
    public static final Color lightGrayAlt = new Color(190, 190, 196);

    public static final Color positive = GREEN;
    public static final Color success = GREEN;
    public static final Color negative = new Color(232, 72, 85);
    public static final Color danger = negative;
    public static final Color warning = new Color(245, 166, 35);
    public static final Color neutral = NEUTRAL;

    /**
     * Palette2 has no instance state, so the shared object only gives access to the static
     * colours.
     */
    public static Palette2 getInstance() {
        return INSTANCE;
    }

    /**
     * A method may share the name baseColor with the field, because Java keeps field and method
     * names apart.
     */
    public static Color baseColor() {
        return baseColor;
    }

    public static Color accent() {
        return accent;
    }

    /**
     * Returns the same Color as accent(), under another name.
     */
    public static Color getAccent() {
        return accent;
    }

    public static Color getHighlightColor() {
        return highlight;
    }

    /**
     * selectedColor is ACCENT, so this returns the same colour as accent().
     */
    public static Color selection() {
        return selectedColor;
    }
}
