/*
 * Follows one node's shape across update calls and decides when to engage. Engagement holds
 * through a cooldown, then ends after five blocked checks, when the node can neither move nor
 * pass, or when nothing is nearby. An invalid or changed shape clears all state, and each update
 * records the shape and max height for the next comparison.
 */
package app.linkage;

public class TargetTracker {
    boolean engaged;
    double lastAmount;
    ShapeHandle target;
    int threshold;
    int cooldown;
    int strikes;
    int countdown;

    public TargetTracker(int cooldown) {
        this.threshold = 10;
        this.cooldown = cooldown;
    }

    public void reset() {
        this.engaged = false;
        this.lastAmount = -999.0;
        this.target = PlayerState.noShape();
        this.strikes = 0;
        this.countdown = 0;
    }

    public boolean isEngaged() {
        return this.engaged;
    }

    public void engage() {
        this.engaged = true;
        this.countdown = this.cooldown;
    }

    public void update(LayoutNode node) {
        double maxHeight = node.getMaxHeight();
        ShapeHandle shape = node.getShape();
        // The constructor leaves target null until reset runs, so the null check lets the first
        // update through.
        if (shape.isInvalid() || this.target != null && this.target.isSet() && !shape.equals(this.target)) {
            this.reset();
            return;
        }
        if (this.engaged) {
            if (this.countdown > 0) {
                --this.countdown;
            } else if (GeometryUtil.isBlocked(node)) {
                // give up after five consecutive blocked checks
                ++this.strikes;
                if (this.strikes >= 5) {
                    this.reset();
                    return;
                }
                if (!GeometryUtil.canMove(node) && !GeometryUtil.canPass((Item)node)) {
                    this.reset();
                    return;
                }
                // Re-engaging restarts the cooldown, so blocked checks run only once every
                // cooldown+1 updates; with cooldown 3, three updates count down and the fourth
                // checks.
                this.engage();
            } else {
                this.strikes = 0;
                if (GeometryUtil.countNearby(node, this.threshold) == 0) {
                    this.reset();
                    return;
                }
            }
        }
        // Engages when the max height dropped since the last update (5.0 after 6.0 engages), when
        // the node type is 20, or when an active, enabled player range meets a dirty node.
        boolean shouldEngage = maxHeight < this.lastAmount;
        if (!shouldEngage && node.getType() == 20) {
            shouldEngage = true;
        }
        final RangeHandle range = PlayerState.getPlayerInfo();
        if (range.isActive() && range.getRangeEnd().isEnabled() && node.isDirty()) {
            shouldEngage = true;
        }
        if (shouldEngage) {
            this.engage();
        }
        this.target = shape;
        this.lastAmount = maxHeight;
    }
}
