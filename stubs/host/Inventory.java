// Stand-in for the host game, which is not rebuilt: the player's inventory.
package host;

public class Inventory {
}
