/*
 * Converts packed colours between sRGB and HSL or CIELAB, and computes a contrast ratio from
 * relative luminance. Every reader masks out the red, green and blue bytes, so the alpha byte is
 * ignored, and both builders return fully opaque colours. The Lab path linearizes sRGB, applies
 * the sRGB-to-XYZ matrix, scales by the white point and then applies the CIE curve. labToRgb runs
 * those steps backwards.
 */
package app.linkage;

/**
 * Colour-space conversions on packed 0xAARRGGBB colours: HSL, CIELAB (sRGB, D65 white) and the contrast ratio
 * of two colours (relative luminance, as in WCAG).
 */
public final class ColorConverter {

    /**
     * Tristimulus values of the D65 reference white; with these, pure white gives an L of 100 with
     * a and b near 0.
     */
    private static final double XN = 0.95047;
    private static final double YN = 1.0;
    private static final double ZN = 1.08883;

    private ColorConverter() {
    }

    private static double linear(int channel) {
        double c = channel / 255.0;
        // Undoes the sRGB encoding; for example, 128 maps to 0.502 and then to about 0.216.
        return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    private static int gamma(double c) {
        double v = c <= 0.0031308 ? 12.92 * c : 1.055 * Math.pow(c, 1.0 / 2.4) - 0.055;
        // The value is clamped to 0..1 before rounding, so Lab values outside the sRGB gamut are
        // clipped rather than wrapping.
        return (int) Math.round(Math.max(0.0, Math.min(1.0, v)) * 255.0);
    }

    private static double luminance(int rgb) {
        return 0.2126 * linear((rgb >> 16) & 0xFF) + 0.7152 * linear((rgb >> 8) & 0xFF) + 0.0722 * linear(rgb & 0xFF);
    }

    /** From 1 (same luminance) to 21 (black on white). */
    public static double contrastRatio(int rgb1, int rgb2) {
        double l1 = luminance(rgb1);
        double l2 = luminance(rgb2);
        // The result is the same whichever argument comes first; black against white gives 1.05 /
        // 0.05 = 21.
        return (Math.max(l1, l2) + 0.05) / (Math.min(l1, l2) + 0.05);
    }

    /** Writes hue, saturation and lightness, each from 0 to 1. */
    public static void colorToHsl(int rgb, float[] hsl) {
        float r = ((rgb >> 16) & 0xFF) / 255F;
        float g = ((rgb >> 8) & 0xFF) / 255F;
        float b = (rgb & 0xFF) / 255F;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float l = (max + min) / 2F;
        float h = 0F;
        float s = 0F;
        // For greys, max equals min, so hue and saturation stay 0.
        if (max != min) {
            float d = max - min;
            s = l > 0.5F ? d / (2F - max - min) : d / (max + min);
            if (max == r) {
                // Adding 6 keeps the hue non-negative: magenta (1, 0, 1) gives (0 - 1) / 1 + 6 =
                // 5, and then 5 / 6 is about 0.833.
                h = (g - b) / d + (g < b ? 6F : 0F);
            } else if (max == g) {
                h = (b - r) / d + 2F;
            } else {
                h = (r - g) / d + 4F;
            }
            h /= 6F;
        }
        // Results go into the caller's array, which must hold at least three elements.
        hsl[0] = h;
        hsl[1] = s;
        hsl[2] = l;
    }

    /** An opaque colour from hue, saturation and lightness, each from 0 to 1. */
    public static int hslToRgb(float[] hsl) {
        float h = hsl[0];
        float s = hsl[1];
        float l = hsl[2];
        float r;
        float g;
        float b;
        if (s == 0F) {
            r = g = b = l;
        } else {
            float q = l < 0.5F ? l * (1F + s) : l + s - l * s;
            float p = 2F * l - q;
            r = hue(p, q, h + 1F / 3F);
            g = hue(p, q, h);
            b = hue(p, q, h - 1F / 3F);
        }
        // Parts are rounded but not clamped, so the inputs must keep each of r, g and b within
        // 0..1, or the bytes spill into each other.
        return 0xFF000000 | (Math.round(r * 255F) << 16) | (Math.round(g * 255F) << 8) | Math.round(b * 255F);
    }

    private static float hue(float p, float q, float t) {
        // Wraps t once, so an offset of plus or minus a third from a hue in 0..1 lands in range.
        if (t < 0F) {
            t += 1F;
        }
        if (t > 1F) {
            t -= 1F;
        }
        if (t < 1F / 6F) {
            return p + (q - p) * 6F * t;
        }
        if (t < 0.5F) {
            return q;
        }
        if (t < 2F / 3F) {
            return p + (q - p) * (2F / 3F - t) * 6F;
        }
        return p;
    }

    /** Writes L (0 to 100), a and b. */
    public static void colorToLab(int rgb, double[] lab) {
        double r = linear((rgb >> 16) & 0xFF);
        double g = linear((rgb >> 8) & 0xFF);
        double b = linear(rgb & 0xFF);
        double x = (0.4124564 * r + 0.3575761 * g + 0.1804375 * b) / XN;
        double y = (0.2126729 * r + 0.7151522 * g + 0.0721750 * b) / YN;
        double z = (0.0193339 * r + 0.1191920 * g + 0.9503041 * b) / ZN;
        double fx = labF(x);
        double fy = labF(y);
        double fz = labF(z);
        lab[0] = 116.0 * fy - 16.0;
        lab[1] = 500.0 * (fx - fy);
        lab[2] = 200.0 * (fy - fz);
    }

    /** An opaque colour from L, a and b, clamped to the sRGB range. */
    public static int labToRgb(double l, double a, double b) {
        double fy = (l + 16.0) / 116.0;
        double x = XN * labFInverse(fy + a / 500.0);
        double y = YN * labFInverse(fy);
        double z = ZN * labFInverse(fy - b / 200.0);
        // The XYZ-to-linear-sRGB matrix, the inverse of the one in colorToLab.
        int r = gamma(3.2404542 * x - 1.5371385 * y - 0.4985314 * z);
        int g = gamma(-0.9692660 * x + 1.8760108 * y + 0.0415560 * z);
        int bl = gamma(0.0556434 * x - 0.2040259 * y + 1.0572252 * z);
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    private static double labF(double t) {
        // 216 / 24389 is (6/29) cubed. Below it, a straight line replaces the cube root so the
        // curve keeps a finite slope near zero.
        return t > 216.0 / 24389.0 ? Math.cbrt(t) : (24389.0 / 27.0 * t + 16.0) / 116.0;
    }

    private static double labFInverse(double t) {
        double t3 = t * t * t;
        // Cubes above the same threshold and uses the inverse straight line below it.
        return t3 > 216.0 / 24389.0 ? t3 : (116.0 * t - 16.0) * 27.0 / 24389.0;
    }
}
