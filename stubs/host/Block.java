// Stand-in for the host game, which is not rebuilt: a kind of block.
package host;

public class Block {
}
