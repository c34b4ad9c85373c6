package app.linkage;

/**
 * Wrapper around the local player, the entity the client steers. Positions, angles, motion, the
 * inventory (getChild) and the containers come from the members it inherits; what else only the
 * local player has (held item, item use, movement input, attack cooldown) is read through
 * PlayerAccessor and the player table of the current AppContext instance. The handle is null while
 * no world is loaded.
 */
public class VersionedPrefs extends MotionHandle {

    public VersionedPrefs(Object h) {
        super(h);
    }
    /** True while there is no player (no world loaded). */
    public boolean isNull() {
        return handle == null;
    }
    /** The raw player object, to compare with raw entities from the world's lists. */
    public Object getEntity() {
        return handle;
    }
    public boolean isDead() {
        return !isAlive();
    }
    public void stopSprinting() {
        setSprinting(false);
    }
    /** The stack in the selected hotbar slot (an empty stack when the hand is empty). */
    public ObjectHandle getHeldItem() {
        return new ObjectHandle(PlayerAccessor.getHeldItem(AppContext.getInstance().playerTable, handle));
    }
    /** The player's own container (inventory, armour and hotbar slots), as its screen shows it. */
    public ListHandle getSlots() {
        return new ListHandle(PlayerAccessor.getInventoryContainer(AppContext.getInstance().playerTable, handle));
    }
    /** Ticks left of the current item use (drawing a bow, eating); 0 when no item is in use. */
    public int getItemInUseCount() {
        return PlayerAccessor.getItemInUseCount(AppContext.getInstance().playerTable, handle);
    }
    public boolean isBlocking() {
        return PlayerAccessor.isBlocking(AppContext.getInstance().playerTable, handle);
    }
    public boolean isOnLadder() {
        return PlayerAccessor.isOnLadder(AppContext.getInstance().playerTable, handle);
    }
    /** Forward movement input of this tick: positive forward, negative back, 0 none. */
    public float getBaseline() {
        return PlayerAccessor.getMoveForward(AppContext.getInstance().playerTable, handle);
    }
    /** Sideways movement input of this tick: positive left, negative right, 0 none. */
    public float getRight() {
        return PlayerAccessor.getMoveStrafe(AppContext.getInstance().playerTable, handle);
    }
    /** Attack strength from 0 (just swung) to 1 (fully recharged), at the given partial tick. */
    public float swingProgress(float partialTicks) {
        return PlayerAccessor.getAttackStrength(AppContext.getInstance().playerTable, handle, partialTicks);
    }
    /** Starts the attack cooldown again, as a swing does. */
    public void resetCooldown() {
        PlayerAccessor.resetCooldown(AppContext.getInstance().playerTable, handle);
    }
    /** True when nothing blocks the line of sight from this player's eyes to the other entity. */
    public boolean isVisibleTo(Flags other) {
        return PlayerAccessor.canSee(AppContext.getInstance().playerTable, handle, other.getHandle());
    }
    /** Damages the stack by the amount, as using it would (the stack breaks at its maximum damage). */
    public void damageItem(ObjectHandle stack, int amount) {
        PlayerAccessor.damageItem(AppContext.getInstance().playerTable, handle, stack.getHandle(), amount);
    }
    /** Closes the open screen (and the container behind it). */
    public void closeScreen() {
        PlayerAccessor.closeScreen(AppContext.getInstance().playerTable, handle);
    }
}
