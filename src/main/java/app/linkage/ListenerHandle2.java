package app.linkage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Wrapper around the game's scoreboard: the scores of an objective and the teams of players.
 */
public class ListenerHandle2 extends Flags {

    public ListenerHandle2(Object h) {
        super(h);
    }
    /** The objective's scores in the game's order, each wrapped in a new ItemHandle2. */
    public Collection<ItemHandle2> getValue(NamedEntry2 objective) {
        List<ItemHandle2> scores = new ArrayList<>();
        for (Object score : ScoreAccessor.getSortedScores(AppContext.getInstance().scores, handle, objective.getHandle())) {
            scores.add(new ItemHandle2(score));
        }
        return scores;
    }
    /** The team of the named player; its handle is null when the player is in none. */
    public StringTranslator findListener(String playerName) {
        return new StringTranslator(ScoreAccessor.getPlayersTeam(AppContext.getInstance().scores, handle, playerName));
    }
}
