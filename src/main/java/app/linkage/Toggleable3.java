/*
 * Board view that also reports whether it is enabled and lets callers set a flagged state.
 */
package app.linkage;

public interface Toggleable3 extends BoardView
{
	boolean isEnabled4();
	void setFlagged(boolean state);
}
