// Stand-in for the host game, which is not rebuilt: a digging tool.
package host;

public class ToolItem extends Item {
}
