/*
 * Shifts horizontal scrolling by the owning ListView's offset, and selecting an entry also scrolls
 * the owner vertically to that entry.
 */
package app.linkage;

class ScaledHandler extends BlendRenderer {

    final ListView owner;

    ScaledHandler(ListView owner, boolean mobile) {
        super(mobile);
        this.owner = owner;
    }

    @Override
    public void scrollTo(double x) {
        // For example, x = 120 with an offset of 20 scrolls to 100.
        super.scrollTo(x - owner.offset);
    }

    @Override
    public void select(BoardView entry) {
        super.select(entry);
        // The entry's y is negated and truncated to int.
        owner.setScrollY((int)-entry.getY());
    }
}
