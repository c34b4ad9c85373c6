package app.linkage;

/**
 * Wrapper around one equipment slot value of the game.
 */
public class EquipSlot extends Flags {

    public EquipSlot(Object h) {
        super(h);
    }
}
