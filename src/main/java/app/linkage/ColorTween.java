package app.linkage;

import java.awt.Color;

/**
 * A colour fading in: from fully transparent to the given colour over the duration.
 */
public class ColorTween extends Animator {

    public ColorTween(double duration, Color color) {
        super(duration, new Color(color.getRed(), color.getGreen(), color.getBlue(), 0), color);
    }
}
