package app.linkage;

/**
 * Wrapper around the local player, the entity the client steers. Positions, angles and motion come
 * from the entity members it inherits; what only the local player has (held item, inventory, item
 * use, movement input, attack cooldown) is read through PlayerAccessor and the player table of the
 * current AppContext instance. The handle is null while no world is loaded.
 */
public class VersionedPrefs extends PlayerHandle {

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
    public double getX() {
        return getPosX();
    }
    public double getY() {
        return getPosY();
    }
    public double getZ() {
        return getPosZ();
    }
    /** Position at the last tick, the start point the renderer blends from. */
    public double getLastX() {
        return getLastTickPosX();
    }
    public double getLastY() {
        return getLastTickPosY();
    }
    public double getLastZ() {
        return getLastTickPosZ();
    }
    public double getPrevX() {
        return getPrevPosX();
    }
    public double getPrevZ() {
        return getPrevPosZ();
    }
    public boolean isDead() {
        return !isAlive();
    }
    public void stopSprinting() {
        setSprinting(false);
    }
    /** Distance between this player and the other entity. */
    public float getDistanceToward(Flags other) {
        return EntityAccessor.getDistanceTo(AppContext.getInstance().entities, handle, other.getHandle());
    }
    /** Same distance as getDistanceToward, as a double. */
    public double distanceTo(Flags other) {
        return getDistanceToward(other);
    }
    /** The stack in the selected hotbar slot (an empty stack when the hand is empty). */
    public ObjectHandle getHeldItem() {
        return new ObjectHandle(PlayerAccessor.getHeldItem(AppContext.getInstance().playerTable, handle));
    }
    /** The player's inventory: the stacks it holds and the selected hotbar slot. */
    public PlayerInventory getInventory() {
        return new PlayerInventory(PlayerAccessor.getInventory(AppContext.getInstance().playerTable, handle));
    }
    /** The player's own container (inventory, armour and hotbar slots), as its screen shows it. */
    public ListHandle getSlots() {
        return new ListHandle(PlayerAccessor.getInventoryContainer(AppContext.getInstance().playerTable, handle));
    }
    /** The container of the open screen (the player's own container while no other is open). */
    public ListHandle getOpenContainer() {
        return new ListHandle(PlayerAccessor.getOpenContainer(AppContext.getInstance().playerTable, handle));
    }
    /** The armour slots. */
    public ListHandle getChild() {
        return new ListHandle(PlayerAccessor.getArmorInventory(AppContext.getInstance().playerTable, handle));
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
    public float getMaxHealth() {
        return PlayerAccessor.getMaxHealth(AppContext.getInstance().playerTable, handle);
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
