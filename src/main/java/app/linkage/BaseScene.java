/*
 * Gives scenes a shared base that keeps a window title and fixed-size boolean input arrays, and
 * supplies empty bodies for the hook callbacks, so a subclass only has to implement init, update
 * and render. Each mark, set, press or activate method writes true into one entry of its array,
 * and its clear, release or deactivate counterpart writes false. Nothing here reads the flags
 * back, so subclasses read the protected arrays directly.
 */
package app.linkage;

/**
 * Scena astratta di base che tiene il titolo e lo stato dell'input.
 */
public abstract class BaseScene implements Renderer, Listener5 {

	/**
	 * Bounds every key-indexed array: keys must lie in 0..19, or the mark and clear methods throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final int KEY_COUNT = 20;
	private static final int cellSize = 100;
	private String title;
	protected boolean[] pressedKeys = new boolean[KEY_COUNT];
	protected boolean[] downButtons = new boolean[KEY_COUNT];
	protected boolean[] activeKeys = new boolean[KEY_COUNT];
	protected boolean[] newlyPressed = new boolean[KEY_COUNT];
	/**
	 * Grid of 20 rows by 100 columns, so markCell and clearCell need 0 <= row < 20 and 0 <= col <
	 * 100.
	 */
	protected boolean[][] cells = new boolean[KEY_COUNT][cellSize];

	public BaseScene(String title) {
		this.title = title;
	}

	@Override public void onResizeHook(int width, int height, int sampleX, int sampleY) {}

	@Override public void clearCell(int row, int col) {
		this.cells[row][col] = false;
	}

	@Override public void onPauseHook() {}

	@Override public void pressKey(int key) {
		this.pressedKeys[key] = true;
	}

	@Override public void markCell(int row, int col) {
		this.cells[row][col] = true;
	}

	@Override public void onDrawHook(int x, int y, int width, int height) {}

	@Override public void onMoveHook(int x, int y, int modifiers) {}

	@Override public void releaseKey(int key) {
		this.pressedKeys[key] = false;
	}

	@Override public void onCharHook(int keyCode, char keyChar) {}

	@Override public void onShowHook() {}

	@Override public String getTitle() {
		return this.title;
	}

	@Override public void clearDown(int key) {
		this.downButtons[key] = false;
	}

	@Override public void markNew(int key) {
		this.newlyPressed[key] = true;
	}

	@Override public void activate(int key) {
		this.activeKeys[key] = true;
	}

	@Override public void setDown(int key) {
		this.downButtons[key] = true;
	}

	/**
	 * isEnabled and isVisible return true unconditionally; a subclass overrides them to hide or
	 * disable a scene.
	 */
	@Override public boolean isEnabled() {
		return true;
	}

	@Override public void onLayoutHook(int x, int y, int width, int height) {}

	@Override public abstract void init(GameContext ctx) throws FlaggedException;

	@Override public abstract void update(GameContext ctx, int delta) throws FlaggedException;

	@Override public boolean isVisible() {
		return true;
	}

	@Override public void onKeyHook(int keyCode, char keyChar) {}

	@Override public void onScrollHook(int dx, int dy, int dz) {}

	@Override public void onInput(InputEvent2 ev) {}

	@Override public void unmarkNew(int key) {
		this.newlyPressed[key] = false;
	}

	@Override public void onFocusHook(int key) {}

	@Override public void deactivate(int key) {
		this.activeKeys[key] = false;
	}

}
