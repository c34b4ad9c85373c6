package app.linkage;

/**
 * Wrapper around one score of a scoreboard objective.
 */
public class ItemHandle2 extends Flags {

    public ItemHandle2(Object h) {
        super(h);
    }
    /** The name of the player (or entry) the score belongs to. */
    public String fetchItemName() {
        return ScoreAccessor.getPlayerName(AppContext.getInstance().scores, handle);
    }
    /** The score's points. */
    public int getItemIndex() {
        return ScoreAccessor.getScorePoints(AppContext.getInstance().scores, handle);
    }
}
