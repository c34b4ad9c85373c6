// Stand-in for the host game, which is not rebuilt: a piece of armour.
package host;

public class ArmorItem extends Item {
}
