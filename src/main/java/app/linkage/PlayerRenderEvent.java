/*
 * Adds nothing to TessellatorRenderEvent and passes the player as its block.
 */
package app.linkage;

public class PlayerRenderEvent extends TessellatorRenderEvent {
    public PlayerRenderEvent(Object player) {
        super(player);
    }
}
