// Stand-in for the host game, which is not rebuilt: primed explosive.
package host;

public class TntEntity extends Entity {
}
