/*
 * Runs physics setup and starts the game loop's background work once, on the first construction or
 * fire of any InitTrigger, guarded by a shared static flag; it also keeps a static argument array.
 */
package app.linkage;

public class InitTrigger extends Event2 {

	private static boolean initialized = false;
	private final float value;
	private static String[] args;

	static {
		// Leaves the argument array null until setArgs is called.
		setArgs((String[]) null);
	}

	public InitTrigger(float value) {
		this.value = value;
		// One-time setup
		if (!initialized) {
			AppController2.instance.initPhysics();
			AppController2.instance.getGameLoop().startBackground(true);
			initialized = true;
		}
	}

	public static void setArgs(String[] args) {
		InitTrigger.args = args;
	}

	public static String[] getArgs() {
		return args;
	}

	@Override
	public boolean fire() {
		// One-time setup
		if (! initialized) {
			AppController2.instance.initPhysics();
			AppController2.instance.getGameLoop().startBackground(true);
			initialized = true;
			// fire reports false whether or not setup ran.
			return false;
		}
		return false;
	}

}
