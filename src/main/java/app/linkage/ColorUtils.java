/*
 * Color helpers for the UI: HSL and HSB to RGB conversion, a weighted brightness measure that
 * drives dark and light choices from the renderer's theme, contrast searches that move one color's
 * lightness against a reference, and ARGB packing. The two cachedHsb methods share one static map
 * keyed by a hash of their arguments, so each key's color is built and contrast-adjusted once,
 * then reused.
 */
package app.linkage;

import java.awt.Color;
import java.util.HashMap;
import java.util.Objects;
import java.util.Random;

public class ColorUtils {
    // Cache to avoid generating the same colors multiple times
    private static HashMap<Integer, Color> colorCache = new HashMap<>();

    /**
     * Expects all inputs in 0..1; each channel samples the same hue curve at hue+1/3, hue and
     * hue-1/3. Example: hue 0, saturation 1, lightness 0.5 gives temp2 1 and temp1 0, so red hits
     * the plateau and green and blue stay at 0, producing 255,0,0.
     */
    public static Color hslToColor(float hue, float saturation, float lightness) {
        float red, green, blue;  // red, green, blue values (0-1)

        if (saturation == 0) {
            // Achromatic (grey)
            red = lightness;
            green = lightness;
            blue = lightness;
        } else {
            // Chromatic
            float temp2 = lightness < 0.5 ? lightness * (1.0f + saturation) : lightness + saturation - lightness * saturation;
            float temp1 = 2.0f * lightness - temp2;

            red = hueToRgbChannel(temp1, temp2, hue + 1f/3f);
            green = hueToRgbChannel(temp1, temp2, hue);
            blue = hueToRgbChannel(temp1, temp2, hue - 1f/3f);
        }

        return new Color(
                Math.round(red * 255),
                Math.round(green * 255),
                Math.round(blue * 255)
        );
    }

    /**
     * The weights add up to 1, so grays map to themselves (128,128,128 gives 128) and results stay
     * within 0..255 before truncation to int.
     */
    public static int brightness(Color color) {
        return (int) (Math.sqrt(color.getRed() * color.getRed() * .241 + color.getGreen()
                * color.getGreen() * .691 + color.getBlue() * color.getBlue() * .068));
    }


    /**
     * Yields gray 45 or 240 depending on the theme background's brightness.
     */
    public static Color getThemeColor() {
        return pickTextColor(AppController2.instance.getRenderer().theme.getBackgroundColor(), 45, 240);
    }

    /**
     * Brightness 130 and below counts as dark.
     */
    public static boolean isDark(Color c) {
        return !(brightness(c) > 130);
    }

    /**
     * Binary-searches the HSL lightness of the edited color (fg when fgEdit, else bg) between its
     * current value and 1, so it only lightens; a midpoint beating ratio lowers the upper bound,
     * otherwise the lower bound rises. After at most 15 halvings, or once the interval is within
     * 1e-5, it returns the color from the last midpoint tried.
     */
    public static int findContrastRgb(int rgb, int reference, boolean fgEdit, double ratio) {
        int fg = fgEdit ? rgb : reference;
        int bg = fgEdit ? reference : rgb;

        // Do nothing if current contrast is good enough.
        if (ColorConverter.contrastRatio(fg, bg) >= ratio) {
            return rgb;
        }

        float[] hsl = new float[3];
        ColorConverter.colorToHsl(fgEdit ? fg : bg, hsl);

        // Binary search the minimum L satisfying contrast ratio
        float lo = hsl[2], hi = 1.0f;
        for (int i = 0; i < 15; i++) {
            if (hi - lo <= 1e-5) break;
            float mid = (lo + hi) * 0.5f;

            hsl[2] = mid;
            if (fgEdit) fg = ColorConverter.hslToRgb(hsl);
            else bg = ColorConverter.hslToRgb(hsl);

            if (ColorConverter.contrastRatio(fg, bg) > ratio) hi = mid;
            else lo = mid;
        }

        return fgEdit ? fg : bg;
    }



    /**
     * On a key's first request, the HSB color is treated as background against gray 45,45,45 and
     * lightened toward contrast 4, then stored; later calls return the stored instance.
     */
    public static Color cachedHsbColor(float hue, float saturation, float brightness) {
        int key = Objects.hash(hue, saturation, brightness, 4);
        if (!colorCache.containsKey(key)) {
            Color c = Color.getHSBColor(hue, saturation, brightness);
            c = new Color(findContrastRgb(c.getRGB(), new Color(45,45,45).getRGB(), false, 4));
            colorCache.put(key, c);
        }
        return colorCache.get(key);
    }

    public static int grayWithAlpha(int gray, int alpha) { return argb(gray, gray, gray, alpha); }

    public static int grayOpaque(int gray) { return argb(gray, gray, gray, 255); }


    public static int rgbOpaque(int r, int g, int b) { return argb(r, g, b, 255); }

    /**
     * Searches Lab lightness between 0 and the current L with a and b fixed; lo only moves to
     * midpoints that passed, so the result is the lightest tested L beating minContrast, or L 0 if
     * none did.
     */
    public static int searchContrastRgb(int rgb, int reference,
                                        boolean fgEdit, double minContrast) {
        int fg = fgEdit ? rgb : reference;
        int bg = fgEdit ? reference : rgb;

        // If the current color already satisfies the contrast, return directly.
        if (ColorConverter.contrastRatio(fg, bg) >= minContrast) {
            return rgb;
        }

        // Only the target of the adjustment colour needs to participate in the search: convert it to Lab space
        double[] lab = new double[3];
        ColorConverter.colorToLab(fgEdit ? fg : bg, lab);

        // Binary search for the maximum L satisfying the contrast (other things being equal, the larger the L, the brighter the colour).
        double lo = 0.0;
        double hi = lab[0];
        double a = lab[1];
        double b = lab[2];

        for (int i = 0; i < 15; i++) {
            if (hi - lo <= 1e-5) break;
            double mid = (lo + hi) * 0.5;

            if (fgEdit) fg = ColorConverter.labToRgb(mid, a, b);
            else        bg = ColorConverter.labToRgb(mid, a, b);

            if (ColorConverter.contrastRatio(fg, bg) > minContrast) {
                lo = mid;  // still passes -> go lighter
            } else {
                hi = mid;  // fails -> go darker
            }
        }

        // Return the largest L, ensuring that the threshold is not crossed
        return ColorConverter.labToRgb(lo, a, b);
    }

    /**
     * Returns the light gray when brightness exceeds the threshold, else the dark gray. The
     * threshold is 130 when forced or under a dark theme; under a light theme it is 0, so only
     * truncated brightness 0 gets the dark shade.
     */
    public static Color pickContrastColor(Color c, int light, int dark, boolean force) {
        return brightness(c) > (force ? 130 : AppController2.instance.getRenderer().theme.isLightTheme() ? 0 : 130) ? new Color(light, light, light) : new Color(dark, dark, dark);
    }

    /**
     * Same caching as cachedHsbColor, but the color is edited as foreground and alpha serves both
     * in the key and as the required contrast ratio.
     */
    public static Color cachedHsbColorAlpha(float hue, float saturation, float brightness, int alpha) {
        int key = Objects.hash(hue, saturation, brightness, alpha);
        if (!colorCache.containsKey(key)) {
            Color c = Color.getHSBColor(hue, saturation, brightness);
            c = new Color(findContrastRgb(c.getRGB(), new Color(45,45,45).getRGB(), true, alpha));
            colorCache.put(key, c);
        }
        return colorCache.get(key);
    }

    public static Color randomPastelColor() {
        return cachedHsbColor(MathUtil.randomFloatRange(new Random(), 0, 1), 0.9f, 0.9f);
    }


    /**
     * Example: 250,10,100 with delta 20 becomes 255,30,120; alpha is kept.
     */
    public static Color shiftBrightness(Color color, double brightnessDelta) {
        int red = (int) Math.max(0d, Math.min(255d, color.getRed() + brightnessDelta));
        int green = (int) Math.max(0d, Math.min(255d, color.getGreen() + brightnessDelta));
        int blue = (int) Math.max(0d, Math.min(255d, color.getBlue() + brightnessDelta));
        int alpha = color.getAlpha();
        return new Color(red, green, blue, alpha);
    }


    public static Color pickTextColor(Color c, int light, int dark) {
        return pickContrastColor(c, light, dark, false);
    }

    public static int toArgb(Color c) { return argb(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha()); }

    public static Color withAlpha(Color c, int alpha) {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
    }


    /**
     * Each component goes through MathUtil.clampInt with bounds 0 and 255, then alpha, red, green
     * and blue are packed high byte to low: argb(16,32,48,255) is 0xFF102030.
     */
    public static int argb(int r, int g, int b, int a) {
        r = MathUtil.clampInt(r, 0, 255);
        g = MathUtil.clampInt(g, 0, 255);
        b = MathUtil.clampInt(b, 0, 255);
        a = MathUtil.clampInt(a, 0, 255);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * The hue is wrapped by one step into 0..1, then the value rises from temp1 to temp2 over the
     * first sixth, holds temp2 until one half, falls back to temp1 by two thirds and stays there.
     */
    private static float hueToRgbChannel(float temp1, float temp2, float hue) {
        if (hue < 0) hue += 1;
        if (hue > 1) hue -= 1;

        if ((6 * hue) < 1) {
            return temp1 + (temp2 - temp1) * 6 * hue;
        } else if ((2 * hue) < 1) {
            return temp2;
        } else if ((3 * hue) < 2) {
            return temp1 + (temp2 - temp1) * 6 * ((2f/3f) - hue);
        } else {
            return temp1;
        }
    }
}
