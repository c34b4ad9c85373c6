/*
 * A mutable rectangle of four public int edges with value equality over those edges, plus one
 * static label string that all instances share through static accessors.
 */
package app.linkage;

public class Bounds2
{
    static {
        if(getLabel() != null) setLabel("");
    }

    public int left, top, right, bottom;
    private static String label;

    public Bounds2(int left, int top, int right, int bottom) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
    }

    public boolean equals(Object object) {
        if( object instanceof Bounds2) {
            final Bounds2 other = (Bounds2) object;
            boolean v = other.left == left;
            v = v && other.top == top;
            v = v && other.right == right;
            return v && other.bottom == bottom;
        }
        return false;
    }

    public int hashCode() {
        int leftright = top + right;
        int bottomofs = bottom + left;
        // Cantor-pairs (right, top) here and (bottom, left) next, then pairs the two results; e.g.
        // left 0, top 0, right 1, bottom 0 gives 1 and 0, then 1. Large edges wrap in int
        // arithmetic, yet equal bounds still hash alike.
        leftright = (leftright * (leftright + 1)) / 2 + top;
        bottomofs = (bottomofs * (bottomofs + 1)) / 2 + left;
        leftright = (leftright + bottomofs);
        return (leftright * (leftright + 1)) / 2 + bottomofs;
    }

    public static String getLabel() {
        return label;
    }

    public static void setLabel(String label) {
        Bounds2.label = label;
    }

    public void setBounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
    }

}
