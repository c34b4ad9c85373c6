// Stand-in for the host game, which is not rebuilt: the hook of a fishing rod.
package host;

public class FishingHookEntity extends Entity {
}
