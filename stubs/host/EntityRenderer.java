// Stand-in for the host game, which is not rebuilt: draws one kind of entity.
package host;

public class EntityRenderer {
}
