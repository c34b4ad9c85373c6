// Stand-in for the host game, which is not rebuilt: the slots a screen shows.
package host;

public class Container {
}
