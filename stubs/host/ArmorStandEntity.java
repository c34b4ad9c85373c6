// Stand-in for the host game, which is not rebuilt: a living entity that is not a creature (left out of targets).
package host;

public class ArmorStandEntity extends LivingEntity {
}
