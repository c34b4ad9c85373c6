/*
 * A command row tied to an OptionsPanel3 owner that does nothing on layout and reports a fixed
 * throttle of 18 and speed of 110.
 */
package app.linkage;

class ButtonRow2 extends BaseCommand {

	final OptionsPanel3 owner;

	ButtonRow2(OptionsPanel3 owner, String label) {
		super(label);
		this.owner = owner;
	}

	@Override
	public void onLayout() {
	}

	@Override
	public double getThrottle() {
		return 18;
	}

	@Override
	public double getSpeed() {
		return 110;
	}

}
