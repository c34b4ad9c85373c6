/*
 * Adds nothing to Flags beyond a constructor that passes the raw handle up.
 */
package app.linkage;

public class EmptyHandle2 extends Flags {

    public EmptyHandle2(Object h) {
        super(h);
    }
}
