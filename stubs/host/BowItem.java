// Stand-in for the host game, which is not rebuilt: a bow.
package host;

public class BowItem extends Item {
}
