// Stand-in for the host game, which is not rebuilt: a passive creature.
package host;

public class AnimalEntity extends LivingEntity {
}
