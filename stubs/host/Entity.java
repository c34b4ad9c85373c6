// Stand-in for the host game, which is not rebuilt: an entity of the world.
package host;

public class Entity {
}
