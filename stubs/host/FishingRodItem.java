// Stand-in for the host game, which is not rebuilt: a fishing rod.
package host;

public class FishingRodItem extends Item {
}
