package app.linkage;

import java.util.ArrayList;
import java.util.Arrays;

import org.lwjgl.LWJGLException;
import org.lwjgl.input.Controller;
import org.lwjgl.input.Controllers;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * Keyboard, mouse and controller state, read from LWJGL once per frame by {@link #poll(int, int)}
 * and handed to the listeners in the order they were added. Mouse y counts down from the top.
 */
public class InputEvent2 {

	private static final int MOUSE_BUTTONS = 16;
	private static final int MAX_CONTROLLERS = 20;
	private static final int MAX_CONTROLLER_BUTTONS = 100;
	private static final int LEFT = 0;
	private static final int RIGHT = 1;
	private static final int UP = 2;
	private static final int DOWN = 3;
	/** How far (px) the mouse may move between press and release for a click. */
	private static final int CLICK_TOLERANCE = 5;
	/** Longest time (ms) between two clicks of a double click. */
	private static final long DOUBLE_CLICK_TIME = 300;

	private static boolean controllersDisabled;
	private static boolean controllersCreated;

	private int displayHeight;
	private final ArrayList<Listener5> listeners = new ArrayList<Listener5>();

	private final boolean[] keyDown = new boolean[Keyboard.KEYBOARD_SIZE];
	private final boolean[] keyPressed = new boolean[Keyboard.KEYBOARD_SIZE];
	private final char[] keyChars = new char[Keyboard.KEYBOARD_SIZE];

	private boolean repeatEnabled;
	private int repeatInitial;
	private int repeatInterval;
	private int repeatKey = -1;
	private long nextRepeat;

	private final boolean[] buttonDown = new boolean[MOUSE_BUTTONS];
	private final int[] pressX = new int[MOUSE_BUTTONS];
	private final int[] pressY = new int[MOUSE_BUTTONS];
	private int mouseX;
	private int mouseY;
	private int lastClickButton = -1;
	private long lastClickTime;
	private int clickCount;
	private boolean consumed;

	private final boolean[][] controllerDirections = new boolean[MAX_CONTROLLERS][4];
	private final boolean[][] controllerButtons = new boolean[MAX_CONTROLLERS][MAX_CONTROLLER_BUTTONS];

	public InputEvent2(int displayHeight) {
		this.displayHeight = displayHeight;
	}

	/** Turns controller support off; call before the first poll (applets, programs that need no controllers). */
	public static void initialize() {
		controllersDisabled = true;
	}

	/** Same as {@link #initialize()}. */
	public static void configure() {
		initialize();
	}

	public void addListener(Listener5 listener) {
		listeners.add(listener);
		listener.onInput(this);
	}

	public boolean isKeyDown(int key) {
		return keyDown[key];
	}

	/** Whether the key was pressed (or repeated) in this frame; the record is used up by the call. */
	public boolean isKeyPressed(int key) {
		boolean pressed = keyPressed[key];
		keyPressed[key] = false;
		return pressed;
	}

	public boolean isPressed(int key) {
		return isKeyPressed(key);
	}

	public void clearKeyPressedRecord() {
		Arrays.fill(keyPressed, false);
	}

	public int getMouseX() {
		return mouseX;
	}

	public int getMouseY() {
		return mouseY;
	}

	/** The number of controllers found (0 when they are turned off or none is attached). */
	public int getStatus() {
		return Controllers.isCreated() ? Controllers.getControllerCount() : 0;
	}

	/** Turns key repeat on: a held key is pressed again after initial ms, then every interval ms. */
	public void setSize(int initial, int interval) {
		repeatEnabled = true;
		repeatInitial = initial;
		repeatInterval = interval;
	}

	/** Whether key repeat is on. */
	public boolean isOver() {
		return repeatEnabled;
	}

	/** Turns key repeat off. */
	public void restart() {
		repeatEnabled = false;
		repeatKey = -1;
	}

	/** Reads this frame's LWJGL events, updates the state and calls the listeners. Needs the display. */
	public void poll(int width, int height) {
		displayHeight = height;
		long now = System.nanoTime() / 1000000L;
		clearKeyPressedRecord();
		for (int i = 0; i < listeners.size(); i++) {
			if (listeners.get(i).isEnabled()) {
				listeners.get(i).onShowHook();
			}
		}

		while (Keyboard.next()) {
			keyEvent(Keyboard.getEventKey(), Keyboard.getEventCharacter(), Keyboard.getEventKeyState(), now);
		}
		repeatKeys(now);

		while (Mouse.next()) {
			mouseEvent(Mouse.getEventButton(), Mouse.getEventButtonState(), Mouse.getEventX(),
					displayHeight - Mouse.getEventY() - 1, Mouse.getEventDWheel(), now);
		}

		pollControllers();

		for (int i = 0; i < listeners.size(); i++) {
			if (listeners.get(i).isEnabled()) {
				listeners.get(i).onPauseHook();
			}
		}
	}

	void keyEvent(int key, char c, boolean down, long now) {
		keyDown[key] = down;
		if (down) {
			keyPressed[key] = true;
			keyChars[key] = c;
			if (repeatEnabled) {
				repeatKey = key;
				nextRepeat = now + repeatInitial;
			}
			firePressed(key, c);
		} else {
			if (key == repeatKey) {
				repeatKey = -1;
			}
			for (int i = 0; i < listeners.size(); i++) {
				if (listeners.get(i).isEnabled()) {
					listeners.get(i).onCharHook(key, keyChars[key]);
				}
			}
		}
	}

	/** Presses the held key again when its repeat time has come. */
	void repeatKeys(long now) {
		if (repeatEnabled && repeatKey != -1 && now >= nextRepeat) {
			nextRepeat = now + repeatInterval;
			keyPressed[repeatKey] = true;
			firePressed(repeatKey, keyChars[repeatKey]);
		}
	}

	private void firePressed(int key, char c) {
		consumed = false;
		for (int i = 0; i < listeners.size() && !consumed; i++) {
			if (listeners.get(i).isEnabled()) {
				listeners.get(i).onKeyHook(key, c);
			}
		}
	}

	/** One mouse event; button is -1 for a move or wheel event, y already counts from the top. */
	void mouseEvent(int button, boolean down, int x, int y, int wheel, long now) {
		if (x != mouseX || y != mouseY) {
			int oldX = mouseX;
			int oldY = mouseY;
			mouseX = x;
			mouseY = y;
			boolean dragging = false;
			for (int b = 0; b < MOUSE_BUTTONS; b++) {
				dragging |= buttonDown[b];
			}
			for (int i = 0; i < listeners.size(); i++) {
				if (listeners.get(i).isEnabled()) {
					if (dragging) {
						listeners.get(i).onLayoutHook(oldX, oldY, x, y);
					} else {
						listeners.get(i).onResizeHook(oldX, oldY, x, y);
					}
				}
			}
		}

		if (wheel != 0) {
			for (int i = 0; i < listeners.size(); i++) {
				if (listeners.get(i).isEnabled()) {
					listeners.get(i).onFocusHook(wheel);
				}
			}
		}

		if (button < 0 || button >= MOUSE_BUTTONS) {
			return;
		}
		boolean wasDown = buttonDown[button];
		buttonDown[button] = down;
		if (down) {
			pressX[button] = x;
			pressY[button] = y;
			for (int i = 0; i < listeners.size(); i++) {
				if (listeners.get(i).isEnabled()) {
					listeners.get(i).onScrollHook(button, x, y);
				}
			}
			return;
		}

		for (int i = 0; i < listeners.size(); i++) {
			if (listeners.get(i).isEnabled()) {
				listeners.get(i).onMoveHook(button, x, y);
			}
		}
		if (wasDown && Math.abs(x - pressX[button]) <= CLICK_TOLERANCE && Math.abs(y - pressY[button]) <= CLICK_TOLERANCE) {
			boolean second = button == lastClickButton && clickCount == 1 && now - lastClickTime <= DOUBLE_CLICK_TIME;
			clickCount = second ? 2 : 1;
			lastClickButton = button;
			lastClickTime = now;
			for (int i = 0; i < listeners.size(); i++) {
				if (listeners.get(i).isEnabled()) {
					listeners.get(i).onDrawHook(button, x, y, clickCount);
				}
			}
		}
	}

	private void pollControllers() {
		if (!controllersCreated) {
			controllersCreated = true;
			if (!controllersDisabled) {
				try {
					Controllers.create();
				} catch (LWJGLException e) {
					e.printStackTrace();
				}
			}
		}
		if (!Controllers.isCreated()) {
			return;
		}

		Controllers.poll();
		Controllers.clearEvents();
		int count = Math.min(Controllers.getControllerCount(), MAX_CONTROLLERS);
		for (int c = 0; c < count; c++) {
			Controller controller = Controllers.getController(c);
			controllerDirection(c, LEFT, controller.getXAxisValue() < -0.5F || controller.getPovX() < -0.5F);
			controllerDirection(c, RIGHT, controller.getXAxisValue() > 0.5F || controller.getPovX() > 0.5F);
			controllerDirection(c, UP, controller.getYAxisValue() < -0.5F || controller.getPovY() < -0.5F);
			controllerDirection(c, DOWN, controller.getYAxisValue() > 0.5F || controller.getPovY() > 0.5F);
			int buttons = Math.min(controller.getButtonCount(), MAX_CONTROLLER_BUTTONS);
			for (int b = 0; b < buttons; b++) {
				controllerButton(c, b, controller.isButtonPressed(b));
			}
		}
	}

	/** Records a controller direction (LEFT, RIGHT, UP, DOWN) and reports a change to the listeners. */
	void controllerDirection(int controller, int direction, boolean down) {
		if (controllerDirections[controller][direction] == down) {
			return;
		}
		controllerDirections[controller][direction] = down;
		for (int i = 0; i < listeners.size(); i++) {
			Listener5 listener = listeners.get(i);
			if (!listener.isEnabled()) {
				continue;
			}
			switch (direction) {
			case LEFT:
				if (down) listener.pressKey(controller); else listener.releaseKey(controller);
				break;
			case RIGHT:
				if (down) listener.setDown(controller); else listener.clearDown(controller);
				break;
			case UP:
				if (down) listener.activate(controller); else listener.deactivate(controller);
				break;
			default:
				if (down) listener.markNew(controller); else listener.unmarkNew(controller);
				break;
			}
		}
	}

	/** Records a controller button and reports a change to the listeners. */
	void controllerButton(int controller, int button, boolean down) {
		if (controllerButtons[controller][button] == down) {
			return;
		}
		controllerButtons[controller][button] = down;
		for (int i = 0; i < listeners.size(); i++) {
			if (listeners.get(i).isEnabled()) {
				if (down) {
					listeners.get(i).markCell(controller, button);
				} else {
					listeners.get(i).clearCell(controller, button);
				}
			}
		}
	}

	/** Keeps the key press being handed out from the listeners after the current one. */
	public void consumeEvent() {
		consumed = true;
	}
}
