// Stand-in for the host game, which is not rebuilt: an arrow.
package host;

public class ArrowEntity extends ProjectileEntity {
}
