/*
 * Re-applies a toggle's own checked state whenever a board update arrives, ignoring the update
 * itself.
 */
package app.linkage;

class Flusher implements Receiver {
	final ToggleControl target;

	Flusher(ToggleControl target) {
		super();
		this.target = target;

	}

	@Override
	public void accept(BoardView value) {
		target.setChecked(target.isChecked());

	}

}
