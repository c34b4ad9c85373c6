/*
 * Holds an item, its info and an index, and reports one access bit of the info.
 */
package app.linkage;

public class Slot4 {

    public Attribute4 item;
    public Annotations info;
    public int index;

    public Slot4(Attribute4 item, Annotations info, int index) {
        this.item = item;
        this.info = info;
        this.index = index;
    }

    public boolean isFlagged() {
        // True when the bit with value 8 is set in info.getAccess().
        return (info.getAccess() & 8) != 0;
    }
}
