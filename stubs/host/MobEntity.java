// Stand-in for the host game, which is not rebuilt: a hostile creature.
package host;

public class MobEntity extends LivingEntity {
}
