// Stand-in for the host game, which is not rebuilt: a block position.
package host;

public class BlockPos {
}
