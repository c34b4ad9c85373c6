package app.linkage;

/**
 * One state of an {@link EventNode}: the node prepares every state once, then enters, updates, draws and leaves
 * the current one, and passes it its input.
 */
public interface NodeState extends InputReceiver {

    /** The id the node knows the state by; -1 for the empty state a node starts with. */
    int getId();

    /** Called once when the node starts, before any state is entered. */
    void prepare(GameContext ctx, EventNode node) throws FlaggedException;

    /** Called when the state becomes the current one. */
    void enter(GameContext ctx, EventNode node) throws FlaggedException;

    /** Called when the node leaves the state for another. */
    void dispatch(GameContext ctx, EventNode node) throws FlaggedException;

    void update(GameContext ctx, EventNode node, int delta) throws FlaggedException;

    void draw(GameContext ctx, EventNode node, Graphics g) throws FlaggedException;
}
