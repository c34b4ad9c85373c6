// Stand-in for the host game, which is not rebuilt: a snowball.
package host;

public class SnowballItem extends Item {
}
