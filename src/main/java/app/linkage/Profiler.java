/*
 * Keeps a running time total for one profiled class: update adds the clock's elapsedMillis reading
 * to the total, pause resets the clock, and reset clears only the total.
 */
package app.linkage;

class Profiler {
	private final Class profiledClass;
	Stopwatch2 clock = new Stopwatch2();
	private long elapsed;

	public Profiler(Class profiledClass) {
		this.profiledClass = profiledClass;
	}

	public long getElapsed() {
		return elapsed;
	}

	public void pause() {
		clock.reset();
	}

	public void reset() {
		elapsed = 0;
	}

	public Class getProfiledClass() {
		return profiledClass;
	}

	public void update() {
		elapsed += clock.elapsedMillis();
	}
}
