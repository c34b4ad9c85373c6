package app.linkage;

/**
 * Wrapper around the game renderer an overlay or particle event passes along (the renderer that is
 * drawing when the event fires).
 */
public class Motion2 extends Flags {

    public Motion2(Object h) {
        super(h);
    }
}
