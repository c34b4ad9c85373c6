package app.linkage;

/**
 * Receives the keyboard, mouse and controller events that {@link InputEvent2} reads each frame.
 * BaseScene and SilentListener name the callbacks differently; the names one of them does not
 * implement do nothing by default. InputEvent2 calls the BaseScene names.
 */
public interface Listener5 {

	/** Whether the listener accepts input now; InputEvent2 skips it otherwise. */
	boolean isEnabled();

	/** Called when the listener is added to an input. */
	default void onInput(InputEvent2 input) {}

	/** Input started: called at the start of each frame's events. */
	default void onShowHook() {}

	/** Input ended: called after each frame's events. */
	default void onPauseHook() {}

	/** A key was pressed (or repeated); LWJGL key code and its character. */
	default void onKeyHook(int key, char c) {}

	/** A key was released. */
	default void onCharHook(int key, char c) {}

	/** A mouse button was pressed at (x, y), top-left origin. */
	default void onScrollHook(int button, int x, int y) {}

	/** A mouse button was released at (x, y). */
	default void onMoveHook(int button, int x, int y) {}

	/** A mouse button was pressed and released in place; clickCount is 2 for a double click. */
	default void onDrawHook(int button, int x, int y, int clickCount) {}

	/** The mouse moved with no button down. */
	default void onResizeHook(int oldX, int oldY, int newX, int newY) {}

	/** The mouse moved with a button down. */
	default void onLayoutHook(int oldX, int oldY, int newX, int newY) {}

	/** The mouse wheel turned; positive away from the user. */
	default void onFocusHook(int change) {}

	/** Controller left pressed. */
	default void pressKey(int controller) {}

	/** Controller left released. */
	default void releaseKey(int controller) {}

	/** Controller right pressed. */
	default void setDown(int controller) {}

	/** Controller right released. */
	default void clearDown(int controller) {}

	/** Controller up pressed. */
	default void activate(int controller) {}

	/** Controller up released. */
	default void deactivate(int controller) {}

	/** Controller down pressed. */
	default void markNew(int controller) {}

	/** Controller down released. */
	default void unmarkNew(int controller) {}

	/** Controller button pressed. */
	default void markCell(int controller, int button) {}

	/** Controller button released. */
	default void clearCell(int controller, int button) {}

	// SilentListener's names for the same kinds of callback (one int: wheel or controller direction).

	default void handle(InputEvent2 input) {}

	default void update() {}

	default void change() {}

	default void change(int key, char c) {}

	default void handle(int key, char c) {}

	default void change(int button, int x, int y) {}

	default void handle(int button, int x, int y) {}

	default void update(int a, int b, int c, int d) {}

	default void change(int a, int b, int c, int d) {}

	default void handle(int a, int b, int c, int d) {}

	default void update(int value) {}

	default void change(int value) {}

	default void reset(int value) {}

	default void mark(int value) {}

	default void unmark(int value) {}

	default void select(int value) {}

	default void show(int value) {}

	default void hide(int value) {}

	default void apply(int value) {}

	default void update(int controller, int button) {}

	default void change(int controller, int button) {}
}
