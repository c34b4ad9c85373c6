// Stand-in for the host game, which is not rebuilt: an axe.
package host;

public class AxeItem extends ToolItem {
}
