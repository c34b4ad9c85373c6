// Stand-in for the host game, which is not rebuilt: the world the entities live in.
package host;

public class World {
}
