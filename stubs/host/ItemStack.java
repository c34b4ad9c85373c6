// Stand-in for the host game, which is not rebuilt: a stack of items in a slot.
package host;

public class ItemStack {
}
