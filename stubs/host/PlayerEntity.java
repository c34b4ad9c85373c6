// Stand-in for the host game, which is not rebuilt: a player.
package host;

public class PlayerEntity extends LivingEntity {
}
