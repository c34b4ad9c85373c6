/*
 * Wraps each host event of the type getType gives and sets its cancelled flag to the result of
 * firing the PlayerPositionEvent.
 */
package app.linkage;

/** Host player-position event: fired as a PlayerPositionEvent. */
public class DataEventHandler extends Handler {

    @Override
    public Class<?> getType() {
        return Constants.PLAYER_POSITION_EVENT;
    }

    @Override
    public void handle(Object event) {
        PositionWrapper wrapper = new PositionWrapper(event);
        wrapper.setCancelled(new PlayerPositionEvent(wrapper).fire());
    }
}
