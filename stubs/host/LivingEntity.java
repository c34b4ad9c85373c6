// Stand-in for the host game, which is not rebuilt: an entity with health.
package host;

public class LivingEntity extends Entity {
}
