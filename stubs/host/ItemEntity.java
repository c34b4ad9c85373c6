// Stand-in for the host game, which is not rebuilt: an item lying in the world.
package host;

public class ItemEntity extends Entity {
}
