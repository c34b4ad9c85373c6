// Stand-in for the host game, which is not rebuilt: the inventory screen of creative mode.
package host;

public class CreativeInventoryScreen extends ContainerScreen {
}
