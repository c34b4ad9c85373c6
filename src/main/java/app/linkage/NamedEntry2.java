package app.linkage;

/**
 * Wrapper around one scoreboard objective of the game (the sidebar the list overlay shows).
 */
public class NamedEntry2 extends Flags {

    public NamedEntry2(Object h) {
        super(h);
    }
    /** The scoreboard the objective belongs to. */
    public ListenerHandle2 getState() {
        return new ListenerHandle2(ScoreAccessor.getScoreboard(AppContext.getInstance().scores, handle));
    }
    /** The objective's display name. */
    public String describe() {
        return ScoreAccessor.getDisplayName(AppContext.getInstance().scores, handle);
    }
}
