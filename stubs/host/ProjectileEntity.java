// Stand-in for the host game, which is not rebuilt: a thrown or shot entity.
package host;

public class ProjectileEntity extends Entity {
}
