package app.linkage;

/**
 * Wrapper around one screen layer created by the parameter bridge.
 */
public class ScreenLayer extends Flags {

    public ScreenLayer(Object h) {
        super(h);
    }
}
