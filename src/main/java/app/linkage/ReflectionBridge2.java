package app.linkage;

import java.awt.Color;

/**
 * Builds the settings (Session values) of glyph effects.
 */
public class ReflectionBridge2 {

    private ReflectionBridge2() {
    }

    /** A colour setting called name, edited with a colour chooser. */
    public static Session createColorOption(String name, Color color) {
        return new ColorSetting(name, colorToHex(color));
    }

    /** The colour as six hex digits, RRGGBB. */
    public static String colorToHex(Color color) {
        return String.format("%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    /** The colour of six hex digits RRGGBB (a leading '#' is allowed). */
    public static Color parseHexColor(String hex) {
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        return new Color(Integer.parseInt(hex, 16));
    }
}
