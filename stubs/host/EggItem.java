// Stand-in for the host game, which is not rebuilt: an egg.
package host;

public class EggItem extends Item {
}
