package app.linkage;

/**
 * Wrapper around one descriptor value the UUID table assigns to and looks up for a handle.
 */
public class BleDescriptor extends Flags {

    public BleDescriptor(Object h) {
        super(h);
    }
}
