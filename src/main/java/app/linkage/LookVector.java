package app.linkage;

/**
 * Wrapper around the look vector the game returns for an entity; its coordinates are read through Vec3.
 */
public class LookVector extends Vec3 {

    public LookVector(Object h) {
        super(h);
    }
}
