// Stand-in for the host game, which is not rebuilt: a block with its properties.
package host;

public class BlockState {
}
