/*
 * Fires by creating a RenderEvent with IoMode.ON and the stored threshold, returning its fire
 * result.
 */
package app.linkage;

public class ThresholdTrigger extends Event2
{
    private final float threshold;

	public ThresholdTrigger(float threshold)
	{
				this.threshold = threshold;
	}

    @Override
    public boolean fire()
    {
        return new RenderEvent(IoMode.ON, threshold).fire();
    }
}
