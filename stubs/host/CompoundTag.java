// Stand-in for the host game, which is not rebuilt: a tag holding named tags.
package host;

public class CompoundTag {
}
