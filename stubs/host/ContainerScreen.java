// Stand-in for the host game, which is not rebuilt: a screen showing a container.
package host;

public class ContainerScreen extends Screen {
}
