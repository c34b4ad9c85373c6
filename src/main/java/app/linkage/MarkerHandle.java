/*
 * Subclasses EventBinding with only a constructor that hands the raw handle up.
 */
package app.linkage;

public class MarkerHandle extends EventBinding {

    public MarkerHandle(Object h) {
        super(h);
    }

}
