package app.linkage;

/**
 * The game window measured in GUI units, as the game lays out its screens: the pixel size divided
 * by the largest scale factor (at most the GUI-scale option, 0 meaning no limit) that still leaves
 * at least 320 x 240 units.
 */
public class ScaledDisplay {

    private final int scale;
    private final int width;
    private final int height;

    /** Measures the display as it is now. */
    public ScaledDisplay(int displayWidth, int displayHeight, int guiScale) {
        int limit = guiScale == 0 ? 1000 : guiScale;
        int factor = 1;
        while (factor < limit && displayWidth / (factor + 1) >= 320 && displayHeight / (factor + 1) >= 240) {
            factor++;
        }
        this.scale = factor;
        this.width = (int) Math.ceil((double) displayWidth / factor);
        this.height = (int) Math.ceil((double) displayHeight / factor);
    }
    /** Width in GUI units. */
    public int getWidth() {
        return width;
    }
    /** Height in GUI units. */
    public int getHeight() {
        return height;
    }
    /** Pixels per GUI unit. */
    public int getScale() {
        return scale;
    }
}
