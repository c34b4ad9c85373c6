// Stand-in for the host game, which is not rebuilt: a stored value of an item or entity.
package host;

public class Tag {
}
