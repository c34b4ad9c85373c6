// Stand-in for the host game, which is not rebuilt: a teleporting pearl.
package host;

public class EnderPearlItem extends Item {
}
