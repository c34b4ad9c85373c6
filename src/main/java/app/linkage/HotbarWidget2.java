/*
 * Hotbar of nine ItemTile children, one per inventory slot; start positions them and fills them
 * from the inventory model, while the other lifecycle methods do nothing.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.List;

public class HotbarWidget2 extends Widget3 {
    private GameScreen6 inventory;
    private List<ItemTile> slots;

    public HotbarWidget2(GameScreen6 inventory) {
        this.slots = new ArrayList<>();
        this.inventory = inventory;
        // Each tile's SlotResetTask receives its slot index i.
        for (int i = 0; i < 9; i++) {
            ItemTile slot = new ItemTile(Palette2.tileBackground, Palette2.tileBorder, 0);
            slot.addListener(new SlotResetTask(this, inventory, i));
            this.slots.add(slot);
            this.addChildren(slot);
        }
    }

    @Override
    public void reset() {

    }

    @Override
    public double getThrottle() {
        return 40.0;
    }

    @Override
    public double getSpeed() {
        return 220.0;
    }

    @Override
    public void start() {
        // Starting values are offset from this widget's getGear and getRpm.
        double throttle = getGear() + 5.0;
        double sp = getRpm() + 10.0;
        for (int i = 0; i < slots.size(); i++) {
            ItemTile slot = slots.get(i);
            slot.setThrottle(throttle);
            slot.setBrake(sp);
            // Needs at least nine model items; tile i shows a fresh stack from item i.
            slot.setItem(inventory.getModel().getItems().get(i).createStack());
            throttle += slot.getHeight(); // separate slots by their height
            // Only the tile whose index equals inventory.getLimit() is highlighted.
            slot.setHighlighted(inventory.getLimit() == i);
        }
    }

    @Override
    public void stop() {

    }

    @Override
    public void addListener(DynamicLinker10 trigger) {

    }

    @Override
    public void pause() {

    }
}
