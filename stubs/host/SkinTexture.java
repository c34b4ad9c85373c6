// Stand-in for the host game, which is not rebuilt: a player's downloaded skin.
package host;

public class SkinTexture {
}
