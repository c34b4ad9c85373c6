/*
 * Keeps the state of one toggle swatch: two colour animators that activate moves forward together
 * and deactivate reverses together, plus an active flag recording which call came last.
 */
package app.linkage;

import java.awt.Color;

class ToggleSwatch {
	FlagAccessor2 owner;

	public Animator darkAnim;
	public Animator lightAnim;
	final ModuleEditor window;
	/**
	 * Starts true although neither animator has been moved forward yet.
	 */
	boolean active = true;
	boolean selected;

	ToggleSwatch(ModuleEditor window, FlagAccessor2 owner) {
		this.window = window;
		darkAnim = new Animator(0.05, new Color(20, 20, 20, 180), new Color(255, 255, 255, 255));
		lightAnim = new Animator(0.05, new Color(255, 255, 255, 255), new Color(20, 20, 20, 255));

		this.owner = owner;
	}

	public void reset() {
	}

	public void activate() {
		darkAnim.forward();
		lightAnim.forward();
		active = true;
	}

	public void deactivate() {
		darkAnim.reverse();
		lightAnim.reverse();
		active = false;
	}

	public boolean isActive() {
		return active;
	}

	public Animator getDarkAnim() {
		return darkAnim;
	}

	public Animator getLightAnim() {
		return lightAnim;
	}
}
