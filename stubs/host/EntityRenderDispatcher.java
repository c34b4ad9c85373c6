// Stand-in for the host game, which is not rebuilt: draws entities through their renderers.
package host;

public class EntityRenderDispatcher {
}
