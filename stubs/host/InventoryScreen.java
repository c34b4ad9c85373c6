// Stand-in for the host game, which is not rebuilt: the player's inventory screen.
package host;

public class InventoryScreen extends ContainerScreen {
}
