// Stand-in for the host game, which is not rebuilt: an axis-aligned box.
package host;

public class BoundingBox {
}
