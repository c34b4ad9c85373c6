/*
 * Orders hits by how far their value lies from the threshold, nearest first, with equal distances
 * comparing as 0.
 */
package app.linkage;

import java.util.Comparator;

public class DistanceComparator2 implements Comparator<Hit> {
    int threshold;

    public DistanceComparator2(int t) {
        this.threshold = t;
    }

    @Override
    public int compare(Hit a, Hit b) {
        int t = this.threshold;
        int aC = a.getValue();
        int bC = b.getValue();
        // With threshold 10, values 12 and 7 give distances 2 and 3, so 12 sorts first.
        int aDist = aC > t ? aC - t : t - aC;
        int bDist = bC > t ? bC - t : t - bC;
        return aDist < bDist ? -1 : (aDist > bDist ? 1 : 0);
    }
}
