// Stand-in for the host game, which is not rebuilt: the logged-in user.
package host;

public class Session {
}
