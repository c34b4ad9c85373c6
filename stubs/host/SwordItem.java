// Stand-in for the host game, which is not rebuilt: a sword.
package host;

public class SwordItem extends Item {
}
