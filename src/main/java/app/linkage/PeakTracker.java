/*
 * Keeps running maxima of two extents; updateMax raises maxWidth or maxHeight independently, only
 * when a larger value arrives.
 */
package app.linkage;

final class PeakTracker {
    TreeNode target;
    int maxWidth;
    int maxHeight;

    /**
     * maxWidth starts at initialMax, maxHeight at 0.
     */
    PeakTracker(int initialMax) {
        this.maxWidth = initialMax;
        this.maxHeight = 0;
        this.target = null;
    }

    void updateMax(int leftExtent, int rightExtent) {
        if (this.maxWidth < leftExtent) {
            this.maxWidth = leftExtent;
        }
        if (this.maxHeight < rightExtent) {
            this.maxHeight = rightExtent;
        }
    }

}
