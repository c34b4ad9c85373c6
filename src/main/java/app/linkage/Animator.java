/*
 * Blends two colours channel by channel, alpha included, by the progress Interpolator reports;
 * getColor and getCurrentColor return the same value.
 */
package app.linkage;

import java.awt.Color;

/**
 * A timed transition between two colours (see {@link Interpolator}): the colour of the current moment.
 */
public class Animator extends Interpolator<Color> {

    private final Color from;
    private final Color to;

    public Animator(double duration, Color from, Color to) {
        super(duration);
        this.from = from;
        this.to = to;
    }

    @Override
    public Color getValue() {
        // Treats progress as a percentage: 50 gives t = 0.5.
        double t = getProgress() / 100.0;
        return new Color(mix(from.getRed(), to.getRed(), t), mix(from.getGreen(), to.getGreen(), t),
                mix(from.getBlue(), to.getBlue(), t), mix(from.getAlpha(), to.getAlpha(), t));
    }

    public Color getColor() {
        return getValue();
    }

    public Color getCurrentColor() {
        return getValue();
    }

    private static int mix(int a, int b, double t) {
        // Rounds to nearest: red 0 to 255 at t = 0.5 gives 128.
        return (int) Math.round(a + (b - a) * t);
    }
}
