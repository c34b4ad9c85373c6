// Stand-in for the host game, which is not rebuilt: a kind of item.
package host;

public class Item {
}
