package app.linkage;

/**
 * Wrapper around a scoreboard team, which shows its members' names between the team's prefix and
 * suffix. Read through ScoreAccessor and the scores table of the current AppContext instance.
 */
public class StringTranslator extends Flags {

    public StringTranslator(Object h) {
        super(h);
    }
    /** The name as the team shows it: prefix + name + suffix, or the name alone without a team. */
    public static String translate(StringTranslator team, String name) {
        return ScoreAccessor.formatPlayerName(AppContext.getInstance().scores, team == null ? null : team.handle, name);
    }
}
