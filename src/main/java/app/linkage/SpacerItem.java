/*
 * A TextLabel6 kept with its CameraTracker owner, reporting a fixed padding of 13 and a throttle
 * of zero.
 */
package app.linkage;

import app.Request;

class SpacerItem extends TextLabel6 {
	final CameraTracker owner;

	SpacerItem(CameraTracker owner, Request request, String text, String detail, double value) {
		super(request, text, detail, value);
		this.owner = owner;
	}

	@Override
	public double getPadding() {
		return 13;
	}

	@Override
	public double getThrottle() {
		return 0;
	}

}
