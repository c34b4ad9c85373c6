/*
 * Measures wall-clock milliseconds from a stored timestamp that reset sets to now or setDeadline
 * sets ahead.
 */
package app.linkage;

public class Stopwatch2
{
	long timestamp;
	private static Widget3[] cache;
	
	static
	{
		// Runs once at class load, giving the shared cache five empty slots.
		if (getCache() == null) setCache(new Widget3[5]);
	}
	
	public Stopwatch2()
	{
		reset();
	}
	
	public boolean hasElapsed(long millis)
	{
		long l = elapsedMillis();
		return l >= millis;
	}
	
	public static Widget3[] getCache()
	{
		return cache;
	}
	
	public void setDeadline(long millis)
	{
		// A future timestamp makes elapsedMillis negative until the deadline passes;
		// setDeadline(500) then hasElapsed(0) stays false for about 500 ms.
		timestamp = (System.currentTimeMillis() + millis);
	}
	
	public static void setCache(Widget3[] cache)
	{
		Stopwatch2.cache = cache;
	}
	
	public void reset()
	{
		timestamp = System.currentTimeMillis();
	}
	
	public long getTimestamp()
	{
		return timestamp;
	}
	
	public long elapsedMillis()
	{
		return System.currentTimeMillis() - timestamp;
	}
}
