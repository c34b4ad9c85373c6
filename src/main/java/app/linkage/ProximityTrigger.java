/*
 * Fires by building a RenderEvent with IoMode.OFF and the stored threshold and returning that
 * event's fire result.
 */
package app.linkage;

public class ProximityTrigger extends Event2 {

	private final float threshold;

	public ProximityTrigger(float threshold){
		this.threshold = threshold;
	}
	@Override
	public boolean fire() {
		return new RenderEvent(IoMode.OFF, threshold).fire();
	}

}
