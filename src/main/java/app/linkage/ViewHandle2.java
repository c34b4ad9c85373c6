package app.linkage;

/**
 * Wrapper around one parameter view the parameter bridge fills.
 */
public class ViewHandle2 extends Flags {

    public ViewHandle2(Object h) {
        super(h);
    }
}
