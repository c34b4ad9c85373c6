/*
 * A movable on-screen widget that keeps its position within screen-derived bounds, follows the
 * mouse while dragged and saves its position, visibility and lock flag to JSON, paired with a
 * static layer that resolves encoded keys into classes, fields, methods and method handles. The
 * widget's frame loop, start, first runs handleDrag, which moves the widget and its children by
 * the mouse delta recorded since addListener began the drag. It then sizes and places the motion
 * label at the clamped position. Turning on tracking makes showing the widget centre it and hide
 * the other running widgets. Each linkedN helper owns one slot of LinkageCall.cells, builds its
 * call site once through the bootstrap handle, and calls the site's target with an id and a key to
 * get a String.
 */
package app;

import app.linkage.*;

import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public abstract class Request extends ScrollableContainer implements JsonSerializable {
	// while set, showing this component centres it and hides the other visible components
	private boolean tracking;
	
	/**
	 * When false, readJson always hides the widget and ignores any stored visibility.
	 */
	private boolean autoReset = true;
	/**
	 * Widgets that activate hid while tracking; they are shown again when this widget is hidden.
	 * Stays null until the first tracked show.
	 */
	private List<Request> pausedEntities;
	
	public Request() {
		// The label text comes from a linked call site. Its height is reset to 12 in start once it
		// is laid out.
		motion = new HighlightButton(linked0(4767, 297637899498520L), getOwner());
		motion.setAction(new PipelineRunner(this));
		motion.setHeight(10.0);
		
	}
	
	
	/**
	 * Sets both coordinates through the flooring setters, then refreshes once. moveTo does the
	 * same without the refresh and returns this for chaining.
	 */
	public void setPosition(double the_x, double the_y) {
		setThrottle(the_x);
		setBrake(the_y);
		refresh();
	
	}
	
	@Override
	public void setBrake(double the_y) {
		// Floors y to a whole number, so 12.7 becomes 12.0 and -0.5 becomes -1.0; every y write in
		// this class goes through here.
		super.setBrake(Math.floor(the_y));
	}
	
	public void setTracking(boolean tracking) {
		this.tracking = tracking;
	}
	
	
	@Override
	public void setThrottle(double the_x) {
		// Floors x the same way as setBrake floors y. Drag deltas and clamped values are therefore
		// truncated before they are stored.
		super.setThrottle(Math.floor(the_x));
	}
	
	/**
	 * Shared by all instances. The static initializer sets it to 64 on first load, because
	 * checkState returns 17 while it is still 0.
	 */
	private static int state;
	
	// encoded constant pool entries, resolved lazily into classes, fields and methods
	private static final Object[] constants = new Object[5];
	/**
	 * Decoded text for each slot of constants, filled by decode and reused on later calls so each
	 * slot is decoded at most once.
	 */
	private static final String[] decoded = new String[5];
	
	static {
		initConstants();
		if (checkState() != 0) {
			setState(64);
		}
	}
	
	
	public static void setState(int state) {
		Request.state = state;
	}
	public Request moveTo(double x, double y) {
		
		setThrottle(x);
		setBrake(y);
		return this;
	}
	
	@Override
	public double getThrottle() {
		// Reads from the target object rather than from the x value that setThrottle writes;
		// readers of the stored x use getGear.
		return getTarget().c();
	}
	
	@Override
	public double getSpeed() {
		return getTarget().d();
	}
	
	@Override
	public void start() {
		// A widget that is not running neither drags nor renders its label.
		if (!isRunning()) {
			return;
		}
		
		// The drag is applied before super.start, so the frame that follows already shows the
		// moved position.
		handleDrag();
		
		super.start();
		
		// The label is only laid out when there is a scroll bar, which getClampedX and getClampedY
		// need, and while the label is visible.
		if (getScrollBar() != null && motion.isVisible()) {
			motion.setText(getName());
			// Pads the text by 16 units. For example, a text width of 40 gives a width of 56, and
			// the label's x sits 10 units left of the clamped x.
			motion.setWidth(motion.getTextWidth() + 10.0 + 6.0);
			motion.setHeight(12.0);
			motion.setX(getClampedX() - motion.getTextWidth() / 4.0);
			motion.setY(getClampedY());
		}
	}

	
	
	
	@Override
	public void setVisible(boolean visible) {
		// Every visibility change from outside goes through activate with update set, so it can
		// trigger a config save.
		activate(visible, true);
	}
	/**
	 * Moves this widget and each direct child by the same offset, reading current x from getGear
	 * and y from getRpm.
	 */
	private void translate(double x, double y) {
		setThrottle(getGear() + x);
		setBrake(getRpm() + y);
		
		for (Component2 h : getChildren()) {
			h.setThrottle(h.getGear() + x);
			h.setBrake(h.getRpm() + y);
			
			// Children that are widgets also get the recursive call, so their own children follow
			// the move.
			if (h instanceof Request) {
				Request entity = (Request) h;
				entity.translate(x, y);
				
				
			}
		}
	}
	
	
	/**
	 * Saves the config only when the running state really changes and update is set. It then
	 * applies visibility, and any drag in progress is dropped.
	 */
	public void activate(boolean visible, boolean update) {
		if (isRunning() != visible && update) {
			AppController2.instance.saveConfig();
		}
		super.setVisible(visible);
		
		dragging = false;
		
		if (!tracking) {
			return;
		}
		
		
		
		// These two widget classes are only re-centred; they never hide or restore other widgets.
		if (getClass() == Tower.class || getClass() == Container2.class) {
			// Centres on a quarter of the level and state values. For example, a level of 1920 and
			// a width of 200 give x = 480 - 100 = 380.
			setPosition(PlayerState.getLevel() / 4.0 - getWidth() / 2.0, PlayerState.getState() / 4.0 - getHeight() / 2.0);
		}
		else {
			// On hide, brings back the widgets this one hid when it was last shown.
			if (!visible && pausedEntities != null) {
				for (Request u : pausedEntities) {
					u.setVisible(true);
				}
			}
			
			if (visible) {
				// Starts a fresh list on each show, so widgets hidden by an earlier show and never
				// restored are no longer tracked here.
				pausedEntities = new ArrayList<>();
				for (Request u : GameHud.getWidgets()) {
					// Skips this widget and widgets that are already hidden, so only widgets this
					// call hides are restored later.
					if (u.equals(this) || !u.isRunning()) {
						continue;
					}
					
					pausedEntities.add(u);
					u.setVisible(false);
				}
			}
			setPosition(PlayerState.getLevel() / 4.0 - getWidth() / 2.0, PlayerState.getState() / 4.0 - getHeight() / 2.0);
		
		}
	}
	
	@Override
	public void readJson(JsonObject json) {
		// Each property is applied only when its key is present and not JSON null. Missing keys
		// leave the current value unchanged. Each key is fetched through its own linked call site.
		if (json.get(linked1(4773, 297637899498520L)) != null && !json.get(linked2(4774, 297637899498520L)).isJsonNull()) {
			setThrottle(json.get(linked3(4775, 297637899498520L)).getAsDouble());
			// Flags a refresh after each coordinate is applied rather than refreshing straight
			// away.
			markRefresh();
		}
		
		if (json.get(linked4(4776, 297637899498520L)) != null && !json.get(linked5(4777, 297637899498520L)).isJsonNull()) {
			setBrake(json.get(linked6(4778, 297637899498520L)).getAsDouble());
			markRefresh();
		}
		
		
		if (json.get(linked7(4779, 297637899498520L)) != null && !json.get(linked8(4780, 297637899498520L)).isJsonNull()) {
			// Goes through setLocked, so a changed lock flag also triggers a config save.
			setLocked(json.get(linked9(4781, 297637899498520L)).getAsBoolean());
		}
		
		
		// With auto reset off the widget is hidden on load, whatever visibility was stored.
		if (!autoReset) {
			setVisible(false);
		}
		else {
			if (json.get(linked10(4782, 297637899498520L)) != null && !json.get(linked11(4783, 297637899498520L)).isJsonNull()) {
				setVisible(json.get(linked12(4784, 297637899498520L)).getAsBoolean());
			}
		}
	}
	
	@Override
	public void updateState() {
		
	}
	/**
	 * Needs a scroll bar, because the bound getters read it. Only writes x when it is outside the
	 * allowed range, so in-range positions are left unfloored and unchanged.
	 */
	public void clampX() {
		if (getScrollBar() == null) {
			return;
		}
		
		if (isOutOfHorizontalBounds())
			setThrottle(getClampedX());
	}
	
	/**
	 * True from a qualifying left click until handleDrag sees the button released.
	 */
	protected boolean dragging;
	
	/**
	 * Mouse position at the last drag step; handleDrag measures each move from here.
	 */
	protected Size anchor;
	
	protected boolean dragEnabled2 = true;
	
	@Override
	public void addListener(DynamicLinker10 click) {
		// Clicks are ignored without a scroll bar or while the widget is not running.
		if (getScrollBar() == null || !isRunning()) {
			return;
		}
		
		// A drag starts only for a left click whose row and column fall inside the scroll bar
		// area.
		if (dragEnabled2 && click.getPayload().equals(MouseButton.LEFT_CLICK) && getScrollBar().contains(click.getRow(), click.getColumn())) {
			anchor = RenderUtil.getMousePosition();
			dragging = true;
			// Turns dragging off through setDragEnabled while the drag runs. handleDrag turns it
			// back on when the button is released.
			setDragEnabled(false);
		}
	}
	public void setDragging(boolean value) {
		dragging = value;
	}
	
	public static int getState() {
		return state;
	}
	
	/**
	 * Returns 17 when the shared state is 0 and 0 otherwise. Any StateException is rethrown
	 * unchanged.
	 */
	public static int checkState() {
		int current = getState();
		try {
			if (current == 0) {
				return 17;
			}
			return 0;
		} catch (StateException e) {
			throw passThrough(e);
		}
	}
	
	private static StateException passThrough(StateException e) {
		return e;
	}
	
	public void setLocked(boolean locked) {
		// Saves the config only on an actual change, and the save runs before the field is
		// updated.
		if (this.locked != locked) {
			AppController2.instance.saveConfig();
		}
		this.locked = locked;
	}
	private HighlightButton motion;
	
	public HighlightButton getMotion() {
		return motion;
	}
	public boolean isTracking() {
		return tracking;
	}
	
	/**
	 * Called from start each frame. Does nothing unless a drag is active, and tracked widgets
	 * never move by dragging.
	 */
	private void handleDrag() {
		if (!dragging || tracking) {
			return;
		}
		
		// Releasing the left button ends the drag, turns dragging back on and refreshes, then
		// persists the final position.
		if (!InputState2.isButtonDown(MouseButton.LEFT_CLICK.ordinal())) {
			dragging = false;
			setDragEnabled(true);
			
			refresh();
			AppController2.instance.saveConfig();
			
			return;
		}
		
		Size ar = RenderUtil.getMousePosition();
		
		// The delta runs from the previous frame's anchor, not from the drag start. For example,
		// an anchor of (100, 50) and a mouse at (104, 47) move the widget by (4, -3).
		double rowDiff = ar.width - anchor.width;
		double colDiff = ar.height - anchor.height;
		
		// Moving the anchor each frame means the deltas add up to the total mouse motion without
		// counting any step twice.
		anchor = ar;
		
		
		translate(rowDiff, colDiff);
	}
	public double getMinX() {
		// Lets up to three quarters of the width go past the left edge. A width of 200 gives a
		// minimum x of -150.
		return -(getWidth() * 0.75);
	}
	
	public boolean needsClamp() {
		// These widget types are never reported as needing a clamp, whatever their position.
		if (this instanceof LinkedCallSiteMenu || this instanceof ClassLinker || this instanceof ReflectiveLinkageRegistry) {
			return false;
		}
		
		if (getScrollBar() == null) {
			return false;
		}
		
		
		
		// Out of range on either axis needs a clamp. Like the bound getters, this is only reached
		// when a scroll bar exists.
		return isOutOfHorizontalBounds() || isOutOfVerticalBounds();
	}
	public double getMaxY() {
		// Half of the state value divided by the display scale, less half of the scroll bar
		// height. Needs a non-null scroll bar.
		return PlayerState.getState() / AppController2.instance.getDisplay().getScale() / 2.0 - (getScrollBar().getHeight() * 0.5);
	}
	public double getMaxX() {
		// For example, a level of 1920, a scale of 2 and a width of 200 give 1920 / 2 / 2 - 50 =
		// 430, so a quarter of the width may pass the right edge.
		return PlayerState.getLevel() / AppController2.instance.getDisplay().getScale() / 2.0 - (getWidth() * 0.25);
	}
	/**
	 * Returns the x position limited to the allowed bounds.
	 */
	
	public double getClampedX() {
		double max = getMaxX();
		double min = getMinX();
		
		// Below the range returns min and above it returns max. With min -150 and max 430, an x of
		// 500 gives 430 and an x of 100 is returned as is.
		if (getGear() < min) {
			return min;
		}
		
		if (getGear() > max) {
			return max;
		}
		return getGear();
	}
	
	/**
	 * Returns the y position limited to the allowed bounds.
	 */
	public double getClampedY() {
		double min = getMinY();
		double max = getMaxY();
		
		// Same clamping as getClampedX, using the scroll bar based y bounds. The caller must make
		// sure a scroll bar exists.
		if (getRpm() < min) {
			return min;
		}
		
		if (getRpm() > max) {
			return max;
		}
		return getRpm();
	}
	public double getMinY() {
		// Up to three quarters of the scroll bar height may go past the top edge.
		return -(getScrollBar().getHeight() * 0.75);
	}
	
	private boolean locked;
	
	public boolean isOutOfHorizontalBounds() {
		double max = getMaxX();
		double min = getMinX();
		
		return getGear() < min || getGear() > max;
	}
	public boolean isOutOfVerticalBounds() {
		double min = getMinY();
		double max = getMaxY();
		
		return getRpm() < min || getRpm() > max;
	}
	
	public void clampY() {
		if (getScrollBar() == null) {
			return;
		}
		
		// Only writes y when it is out of range, and only when there is a scroll bar.
		if (isOutOfVerticalBounds())
			setBrake(getClampedY());
	}
	public boolean isDragEnabled() {
		return dragEnabled2;
	}
	public void setDragEnabled2(boolean dragEnabled) {
		this.dragEnabled2 = dragEnabled;
	}
	
	public void setAutoReset(boolean autoReset) {
		this.autoReset = autoReset;
	}
	
	public boolean isAutoReset() {
		return autoReset;
	}
	
	@Override
	public void pause() {
		// Only a locked widget passes the pause on to the superclass; an unlocked widget ignores
		// it.
		if (!isLocked()) {
			return;
		}
		
		super.pause();
	}
	
	@Override
	public JsonObject toJson() {
		// Writes the name, x from getGear, y from getRpm, the running state and the lock flag.
		// Each key comes from its own linked call site.
		JsonObject object = new JsonObject();
		
		object.addProperty(linked13(4768, 297637899498520L), getName());
		object.addProperty(linked14(4769, 297637899498520L), getGear());
		object.addProperty(linked15(4770, 297637899498520L), getRpm());
		object.addProperty(linked16(4771, 297637899498520L), isRunning());
		object.addProperty(linked17(4772, 297637899498520L), isLocked());
		return object;
	}
	
	public boolean isLocked() {
		return locked;
	}
	
	public void register() {
		GameHud.setActiveWidget(this);
	}
	
	public void removeOfType() {
		if (isRunning()) {
			// Toggles by class, and only while this widget is running.
			GameHud.toggleWidget(getClass());
		}
	}
	
	
	public abstract String getName();
	
	private static void initConstants() {
		// Slot 1 is filled with a ready Class and already has decoded text, so decode returns
		// early for it and resolveClass returns the Class as is. The other slots hold strings that
		// are decoded when first used.
		Object[] constants = Request.constants;
		constants[0] = "";
		constants[1] = int.class;
		decoded[1] = "java/lang/Integer";
		constants[2] = "";
		constants[3] = "";
		constants[4] = "";
	}
	
	private static int decode(long key) {
		// The top 18 bits select the slot; any key used here must give an index below 5 or the
		// array access throws.
		int index = (int) (key >>> 46);
		// Slots that are already decoded, or already replaced by a resolved object, are not
		// decoded again.
		if (decoded[index] != null) {
			return index;
		}
		Object value = constants[index];
		if (!(value instanceof String)) {
			return index;
		}
		int shift;
		// Six bits of the key, bits 42 to 47, select a shift from this fixed table. Any value not
		// listed uses 2.
		switch ((int) (key >>> 42 & 0x3fL)) {
			case 0: shift = 62; break;
			case 1: shift = 5; break;
			case 2: shift = 27; break;
			case 3: shift = 25; break;
			case 4: shift = 40; break;
			case 5: shift = 12; break;
			case 6: shift = 6; break;
			case 7: shift = 61; break;
			case 8: shift = 19; break;
			case 9: shift = 4; break;
			case 10: shift = 53; break;
			case 11: shift = 8; break;
			case 12: shift = 63; break;
			case 13: shift = 9; break;
			case 14: shift = 1; break;
			case 15: shift = 60; break;
			case 16: shift = 36; break;
			case 17: shift = 3; break;
			case 18: shift = 33; break;
			case 19: shift = 56; break;
			case 20: shift = 15; break;
			case 21: shift = 10; break;
			case 22: shift = 31; break;
			case 23: shift = 20; break;
			case 24: shift = 7; break;
			case 25: shift = 23; break;
			case 26: shift = 49; break;
			case 27: shift = 55; break;
			case 28: shift = 52; break;
			case 29: shift = 18; break;
			case 30: shift = 32; break;
			case 31: shift = 48; break;
			case 32: shift = 29; break;
			case 33: shift = 54; break;
			case 34: shift = 47; break;
			case 35: shift = 58; break;
			case 36: shift = 39; break;
			case 37: shift = 46; break;
			case 38: shift = 51; break;
			case 39: shift = 28; break;
			case 40: shift = 22; break;
			case 41: shift = 14; break;
			case 42: shift = 21; break;
			case 43: shift = 26; break;
			case 44: shift = 38; break;
			case 45: shift = 43; break;
			case 46: shift = 44; break;
			case 47: shift = 59; break;
			case 48: shift = 17; break;
			case 49: shift = 11; break;
			case 50: shift = 0; break;
			case 51: shift = 57; break;
			case 52: shift = 37; break;
			case 53: shift = 13; break;
			case 54: shift = 30; break;
			case 55: shift = 16; break;
			case 56: shift = 41; break;
			case 57: shift = 45; break;
			case 58: shift = 42; break;
			case 59: shift = 34; break;
			case 60: shift = 35; break;
			case 61: shift = 24; break;
			case 62: shift = 50; break;
			default: shift = 2; break;
		}
		int[] mask = new int[6];
		for (int i = 0; i < 6; i++) {
			// Takes six 7-bit groups from the low 42 bits, first group first, and subtracts the
			// shift modulo 128. For example, a group of 3 with a shift of 5 gives -2 + 128 = 126.
			int part = (int) (key >>> 7 * (5 - i) & 0x7fL) - shift;
			if (part < 0) {
				part += 128;
			}
			mask[i] = part;
		}
		char[] chars = ((String) value).toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int part = mask[i % mask.length];
			// A zero mask entry stops the XOR, so every later character is kept as it is.
			if (part == 0) {
				break;
			}
			// The mask repeats every six characters: character 7 uses mask[0] again.
			chars[i] ^= part;
		}
		decoded[index] = new String(chars);
		return index;
	}
	
	/**
	 * Decodes the slot, then loads the class by its decoded name and caches the Class in
	 * constants. Later calls return the cached Class, and a loading failure becomes a
	 * RuntimeException carrying only the message.
	 */
	private static Class resolveClass(long key) {
		int index = decode(key);
		Object value = constants[index];
		Class c;
		try {
			if (value instanceof String) {
				c = Class.forName(decoded[index]);
				constants[index] = c;
				return c;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		c = (Class) value;
		return c;
	}
	
	/**
	 * Matches on exact name and exact field type among declared fields only, so inherited fields
	 * need the callers' walk up the hierarchy.
	 */
	private static Field findField(Class owner, String name, Class type) {
		for (Field field : owner.getDeclaredFields()) {
			if (field.getName().equals(name) && field.getType() == type) {
				return field;
			}
		}
		return null;
	}
	
	/**
	 * Searches the class itself, then each of its interfaces depth first, and returns the first
	 * match.
	 */
	private static Field findInterfaceField(Class owner, String name, Class type) {
		Field field = findField(owner, name, type);
		if (field != null) {
			return field;
		}
		Class[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				Field inherited = findInterfaceField(interfaces[i], name, type);
				if (inherited != null) {
					return inherited;
				}
			}
		}
		return null;
	}
	
	/**
	 * Parameter types must match one for one by identity, with no subtype matching, and the return
	 * type must be identical too.
	 */
	private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameters) {
		for (Method method : owner.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getReturnType() == returnType) {
				Class[] parameterTypes = method.getParameterTypes();
				if (parameterTypes.length == parameterCount) {
					int i = 0;
					while (true) {
						if (i >= parameterCount) {
							return method;
						}
						// The first mismatching parameter rejects this method, and the scan moves
						// on to the next declared method.
						if (parameterTypes[i] != parameters[i]) {
							break;
						}
						i++;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Depth-first search through the interface hierarchy for the method, the same way
	 * findInterfaceField searches for fields.
	 */
	private static Method findInterfaceMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameters) {
		Method method = findMethod(owner, name, returnType, parameterCount, parameters);
		if (method != null) {
			return method;
		}
		Class[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				Method inherited = findInterfaceMethod(interfaces[i], name, returnType, parameterCount, parameters);
				if (inherited != null) {
					return inherited;
				}
			}
		}
		return null;
	}
	
	private static Field resolveField(long key) {
		int index = decode(key);
		Object value = constants[index];
		if (value instanceof String) {
			String s = decoded[index];
			// The decoded text has three parts split by character code 8: an owner class key in
			// base 36, the field name and a type class key in base 36.
			int start = s.indexOf(8);
			Class owner = resolveClass(Long.parseLong(s.substring(0, start), 36));
			start++;
			int end = s.indexOf(8, start);
			String name = s.substring(start, end);
			end++;
			Class type = resolveClass(Long.parseLong(s.substring(end), 36));
			Class current = owner;
			// Walks from the owner up its superclass chain and checks the declared fields and
			// interfaces at each level. The first match is cached in constants in place of the
			// encoded text.
			while (true) {
				Field field = findField(current, name, type);
				if (field != null) {
					constants[index] = field;
					return field;
				}
				Class[] interfaces = current.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Field inherited = findInterfaceField(interfaces[i], name, type);
						if (inherited != null) {
							constants[index] = inherited;
							return inherited;
						}
					}
				}
				// Reaching java.lang.Object without a match throws a RuntimeException that names
				// the owner, type and field.
				if (current.getName().equals("java.lang.Object")) {
					StringBuffer buffer = new StringBuffer();
					buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
							.append(' ').append(name);
					throw new RuntimeException(buffer.toString());
				}
				current = current.getSuperclass();
				if (current == null) {
					// When a class has no superclass, the walk continues from a class resolved
					// through a fixed key.
					current = resolveClass(271027575489761L);
				}
			}
		}
		return (Field) value;
	}
	
	private static Method resolveMethod(long key) {
		int index = decode(key);
		Object value = constants[index];
		if (value instanceof String) {
			String s = decoded[index];
			int start = s.indexOf(8);
			Class owner = resolveClass(Long.parseLong(s.substring(0, start), 36));
			start++;
			int end = s.indexOf(8, start);
			String name = s.substring(start, end);
			// Counts the type segments after the name, each ending in character code 8. Three
			// segments, for example, give two parameter types and one return type.
			int count = -1;
			int position = end;
			do {
				count++;
				position++;
			} while ((position = s.indexOf(8, position)) > -1);
			int parameterCount;
			Class[] parameterTypes = new Class[parameterCount = count - 1];
			Class type = null;
			int cursor = end + 1;
			// Resolves every type segment. Only the first count - 1 are kept as parameters, so the
			// last one, left in type, is the return type.
			for (int i = 0; i < count; i++) {
				int next = s.indexOf(8, cursor);
				type = resolveClass(Long.parseLong(s.substring(cursor, next), 36));
				if (i < parameterCount) {
					parameterTypes[i] = type;
				}
				cursor = next + 1;
			}
			Class current = owner;
			// First pass checks declared methods along the superclass chain; the second pass at
			// searched checks the interfaces at each level.
			while (true) {
				Method method = findMethod(current, name, type, parameterCount, parameterTypes);
				if (method != null) {
					constants[index] = method;
					return method;
				}
				if (current.getName().equals("java.lang.Object")) {
					break;
				}
				if ((current = current.getSuperclass()) == null) {
					resolveClass(271027575489761L);
					break;
				}
			}
			Class searched = owner;
			while (true) {
				Class[] interfaces;
				if ((interfaces = searched.getInterfaces()) != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Method method = findInterfaceMethod(interfaces[i], name, type, parameterCount, parameterTypes);
						if (method != null) {
							constants[index] = method;
							return method;
						}
					}
				}
				if (searched.getName().equals("java.lang.Object")) {
					break;
				}
				if ((searched = searched.getSuperclass()) == null) {
					searched = resolveClass(271027575489761L);
				}
			}
			// When neither pass finds the method, the exception names the owner, return type,
			// method name and parameter list.
			StringBuffer buffer = new StringBuffer();
			buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ')
					.append(name).append('(');
			int i = 0;
			while (i < parameterCount) {
				buffer.append(parameterTypes[i].getName());
				if (++i < parameterCount) {
					buffer.append(", ");
				}
			}
			buffer.append(')');
			throw new RuntimeException(buffer.toString());
		}
		return (Method) value;
	}
	
	/**
	 * The call site's first target collects every argument into an Object[] and forwards it to the
	 * invoker. The lookup, the site, the name and the type are bound in front, so the first call
	 * can relink the site.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		MutableCallSite site = new MutableCallSite(type);
		try {
			site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokerHandle()
					.asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
			return site;
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
					.append(type.toString()).toString(), e);
		}
	}
	
	private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
		try {
			// The last argument is always the long key. It picks the member to link, and the site
			// is relinked so later calls skip this method.
			MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) arguments[arguments.length - 1]).longValue());
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			// The first call is served through the new handle with the collected arguments spread
			// back out.
			return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
		// The first character of the call site name selects the access kind. Four characters mean
		// field access: instance getter, instance setter, static getter and static setter. Any
		// other character means a method call.
		char kind = name.charAt(0);
		Field field = null;
		Method method = null;
		try {
			MethodHandle handle;
			if (kind != '\u00fc' && kind != 'F' && kind != 'd' && kind != '\u00d4') {
				method = resolveMethod(key);
				Class owner = method.getDeclaringClass();
				String memberName = method.getName();
				MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				// Among methods, one character means a virtual call and another a static call. All
				// the rest use a special call with the owner as caller.
				if (kind == '\u00ed') {
					handle = lookup.findVirtual(owner, memberName, memberType);
				} else if (kind == '\u00f4') {
					handle = lookup.findStatic(owner, memberName, memberType);
				} else {
					handle = lookup.findSpecial(owner, memberName, memberType, owner);
				}
			} else {
				field = resolveField(key);
				Class owner = field.getDeclaringClass();
				String memberName = field.getName();
				Class memberType = field.getType();
				if (kind == '\u00fc') {
					handle = lookup.findGetter(owner, memberName, memberType);
				} else if (kind == 'F') {
					handle = lookup.findSetter(owner, memberName, memberType);
				} else if (kind == 'd') {
					handle = lookup.findStaticGetter(owner, memberName, memberType);
				} else {
					handle = lookup.findStaticSetter(owner, memberName, memberType);
				}
			}
			// Adds a trailing long parameter that is ignored, so the handle takes the same
			// arguments as the call site, key included.
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
		} catch (Exception e) {
			StringBuilder builder = new StringBuilder();
			// A lookup failure is reported with the exception class, the member if it was
			// resolved, and the message.
			builder.append(e.getClass().getName()).append(" : ")
					.append(field != null ? field.toString() : method != null ? method.toString() : " null ")
					.append(" : ").append(e.toString());
			throw new RuntimeException(builder.toString());
		}
	}
	
	/**
	 * Throws any Throwable, checked ones included, without wrapping, because the cast to T is
	 * unchecked after erasure.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	private static String linked0(int id, long key) {
		// Slot 0 holds this helper's call site. A failure to link is stored too, and get throws it
		// again on every later call.
		LinkageCall site0 = LinkageCall.cells.get(0);
		if (site0 == null)
			try { site0 = LinkageCall.keep(0,
				LinkageCall.site(bootstrap0(),MethodHandles.lookup(),"",stringSiteType()),null); }
			catch (LinkageError e) { site0 = LinkageCall.keep(0,null,e); }
		try { return (String)((CallSite)site0.get()).getTarget().invokeExact(id,key); }
		catch (Throwable e) { throw LinkageCall.pass(e); }
	}
	/**
	 * Caches in slot 1 a handle to a static method of this class with the bootstrap type.
	 * Reflective failures are stored as the matching LinkageError.
	 */
	private static MethodHandle bootstrap0() {
		LinkageCall site0 = LinkageCall.cells.get(1);
		if (site0 == null)
			try { site0 = LinkageCall.keep(1,MethodHandles.lookup().findStatic(Request.class,"",bootstrapType()),null); }
			catch (ReflectiveOperationException e) { site0 = LinkageCall.keep(1,null,LinkageCall.failure(e)); }
			catch (LinkageError e) { site0 = LinkageCall.keep(1,null,e); }
		return (MethodHandle)site0.get();
	}
	private static MethodType bootstrapType() {
		final Class<?>[] args0 = new Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class,java.lang.String.class,java.lang.invoke.MethodType.class };
		return MethodType.methodType(java.lang.invoke.CallSite.class,args0);
	}
	private static MethodType stringSiteType() {
		final Class<?>[] args0 = new Class<?>[] { java.lang.Integer.TYPE,java.lang.Long.TYPE };
		return MethodType.methodType(java.lang.String.class,args0);
	}
	/**
	 * Caches in slot 2 the handle that bootstrap binds into each new call site's first target.
	 */
	private static MethodHandle invokerHandle() {
		LinkageCall site0 = LinkageCall.cells.get(2);
		if (site0 == null)
			try { site0 = LinkageCall.keep(2,MethodHandles.lookup().findStatic(Request.class,"",invokerType()),null); }
			catch (ReflectiveOperationException e) { site0 = LinkageCall.keep(2,null,LinkageCall.failure(e)); }
			catch (LinkageError e) { site0 = LinkageCall.keep(2,null,e); }
		return (MethodHandle)site0.get();
	}
	private static MethodType invokerType() {
		final Class<?>[] args0 = new Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class,java.lang.invoke.MutableCallSite.class,java.lang.String.class,java.lang.invoke.MethodType.class,java.lang.Object[].class };
		return MethodType.methodType(java.lang.Object.class,args0);
	}
	private static String linked1(int id, long key) {
		// Same pattern as linked0; only the slot differs, 3 here and one more for each later
		// helper.
		LinkageCall site0 = LinkageCall.cells.get(3);
		if (site0 == null)
			try { site0 = LinkageCall.keep(3,LinkageCall.site(bootstrap0(),MethodHandles.lookup(),"",stringSiteType()),null); }
			catch (LinkageError e) { site0 = LinkageCall.keep(3,null,e); }
		try { return (String)((CallSite)site0.get()).getTarget().invokeExact(id,key); }
		catch (Throwable e) { throw LinkageCall.pass(e); }
	}
	private static String linked2(int id, long key) {
		LinkageCall site0 = LinkageCall.cells.get(4);
		if (site0 == null)
			try { site0 = LinkageCall.keep(4,LinkageCall.site(bootstrap0(),MethodHandles.lookup(),"",stringSiteType()),null); }
			catch (LinkageError e) { site0 = LinkageCall.keep(4,null,e); }
		try { return (String)((CallSite)site0.get()).getTarget().invokeExact(id,key); }
		catch (Throwable e) { throw LinkageCall.pass(e); }
	}
	private static String linked3(int id, long key) {
		LinkageCall site0 = LinkageCall.cells.get(5);
		if (site0 == null)
			try { site0 = LinkageCall.keep(5,LinkageCall.site(bootstrap0(),MethodHandles.lookup(),"",stringSiteType()),null); }
			catch (LinkageError e) { site0 = LinkageCall.keep(5,null,e); }
		try { return (String)((CallSite)site0.get()).getTarget().invokeExact(id,key); }
		catch (Throwable e) { throw LinkageCall.pass(e); }
	}
	private static String linked4(int id, long key) {
		LinkageCall site0 = LinkageCall.cells.get(6);
		if (site0 == null)
			try { site0 = LinkageCall.keep(6,LinkageCall.site(bootstrap0(),MethodHandles.lookup(),"",stringSiteType()),null); }
			catch (LinkageError e) { site0 = LinkageCall.keep(6,null,e); }
		try { return (String)((CallSite)site0.get()).getTarget().invokeExact(id,key); }
		catch (Throwable e) { throw LinkageCall.pass(e); }
	}
	private static String linked5(int id, long key) {
		LinkageCall site0 = LinkageCall.cells.get(7);
		if (site0 == null)
			try { site0 = LinkageCall.keep(7,LinkageCall.site(bootstrap0(),MethodHandles.lookup(),"",stringSiteType()),null); }
			catch (LinkageError e) { site0 = LinkageCall.keep(7,null,e); }
		try { return (String)((CallSite)site0.get()).getTarget().invokeExact(id,key); }
		catch (Throwable e) { throw LinkageCall.pass(e); }
	}
	private static String linked6(int id, long key) {
		LinkageCall site0 = LinkageCall.cells.get(8);
		if (site0 == null)
			try { site0 = LinkageCall.keep(8,LinkageCall.site(bootstrap0(),MethodHandles.lookup(),"",stringSiteType()),null); }
			catch (LinkageError e) { site0 = LinkageCall.keep(8,null,e); }
		try { return (String)((CallSite)site0.get()).getTarget().invokeExact(id,key); }
		catch (Throwable e) { throw LinkageCall.pass(e); }
	}
	private static String linked7(int id, long key) {
		LinkageCall site0 = LinkageCall.cells.get(9);
		if (site0 == null)
			try { site0 = LinkageCall.keep(9,LinkageCall.site(bootstrap0(),MethodHandles.lookup(),"",stringSiteType()),null); }
			catch (LinkageError e) { site0 = LinkageCall.keep(9,null,e); }
		try { return (String)((CallSite)site0.get()).getTarget().invokeExact(id,key); }
		catch (Throwable e) { throw LinkageCall.pass(e); }
	}
	private static String linked8(int id, long key) {
		LinkageCall site0 = LinkageCall.cells.get(10);
		if (site0 == null)
			try { site0 = LinkageCall.keep(10,LinkageCall.site(bootstrap0(),MethodHandles.lookup(),"",stringSiteType()),null); }
			catch (LinkageError e) { site0 = LinkageCall.keep(10,null,e); }
		try { return (String)((CallSite)site0.get()).getTarget().invokeExact(id,key); }
		catch (Throwable e) { throw LinkageCall.pass(e); }
	}
	private static String linked9(int id, long key) {
		LinkageCall site0 = LinkageCall.cells.get(11);
		if (site0 == null)
			try { site0 = LinkageCall.keep(11,LinkageCall.site(bootstrap0(),MethodHandles.lookup(),"",stringSiteType()),null); }
			catch (LinkageError e) { site0 = LinkageCall.keep(11,null,e); }
		try { return (String)((CallSite)site0.get()).getTarget().invokeExact(id,key); }
		catch (Throwable e) { throw LinkageCall.pass(e); }
	}
	private static String linked10(int id, long key) {
		LinkageCall site0 = LinkageCall.cells.get(12);
		if (site0 == null)
			try { site0 = LinkageCall.keep(12,LinkageCall.site(bootstrap0(),MethodHandles.lookup(),"",stringSiteType()),null); }
			catch (LinkageError e) { site0 = LinkageCall.keep(12,null,e); }
		try { return (String)((CallSite)site0.get()).getTarget().invokeExact(id,key); }
		catch (Throwable e) { throw LinkageCall.pass(e); }
	}
	private static String linked11(int id, long key) {
		LinkageCall site0 = LinkageCall.cells.get(13);
		if (site0 == null)
			try { site0 = LinkageCall.keep(13,LinkageCall.site(bootstrap0(),MethodHandles.lookup(),"",stringSiteType()),null); }
			catch (LinkageError e) { site0 = LinkageCall.keep(13,null,e); }
		try { return (String)((CallSite)site0.get()).getTarget().invokeExact(id,key); }
		catch (Throwable e) { throw LinkageCall.pass(e); }
	}
	private static String linked12(int id, long key) {
		LinkageCall site0 = LinkageCall.cells.get(14);
		if (site0 == null)
			try { site0 = LinkageCall.keep(14,LinkageCall.site(bootstrap0(),MethodHandles.lookup(),"",stringSiteType()),null); }
			catch (LinkageError e) { site0 = LinkageCall.keep(14,null,e); }
		try { return (String)((CallSite)site0.get()).getTarget().invokeExact(id,key); }
		catch (Throwable e) { throw LinkageCall.pass(e); }
	}
	private static String linked13(int id, long key) {
		LinkageCall site0 = LinkageCall.cells.get(15);
		if (site0 == null)
			try { site0 = LinkageCall.keep(15,LinkageCall.site(bootstrap0(),MethodHandles.lookup(),"",stringSiteType()),null); }
			catch (LinkageError e) { site0 = LinkageCall.keep(15,null,e); }
		try { return (String)((CallSite)site0.get()).getTarget().invokeExact(id,key); }
		catch (Throwable e) { throw LinkageCall.pass(e); }
	}
	private static String linked14(int id, long key) {
		LinkageCall site0 = LinkageCall.cells.get(16);
		if (site0 == null)
			try { site0 = LinkageCall.keep(16,LinkageCall.site(bootstrap0(),MethodHandles.lookup(),"",stringSiteType()),null); }
			catch (LinkageError e) { site0 = LinkageCall.keep(16,null,e); }
		try { return (String)((CallSite)site0.get()).getTarget().invokeExact(id,key); }
		catch (Throwable e) { throw LinkageCall.pass(e); }
	}
	private static String linked15(int id, long key) {
		LinkageCall site0 = LinkageCall.cells.get(17);
		if (site0 == null)
			try { site0 = LinkageCall.keep(17,LinkageCall.site(bootstrap0(),MethodHandles.lookup(),"",stringSiteType()),null); }
			catch (LinkageError e) { site0 = LinkageCall.keep(17,null,e); }
		try { return (String)((CallSite)site0.get()).getTarget().invokeExact(id,key); }
		catch (Throwable e) { throw LinkageCall.pass(e); }
	}
	private static String linked16(int id, long key) {
		LinkageCall site0 = LinkageCall.cells.get(18);
		if (site0 == null)
			try { site0 = LinkageCall.keep(18,LinkageCall.site(bootstrap0(),MethodHandles.lookup(),"",stringSiteType()),null); }
			catch (LinkageError e) { site0 = LinkageCall.keep(18,null,e); }
		try { return (String)((CallSite)site0.get()).getTarget().invokeExact(id,key); }
		catch (Throwable e) { throw LinkageCall.pass(e); }
	}
	private static String linked17(int id, long key) {
		LinkageCall site0 = LinkageCall.cells.get(19);
		if (site0 == null)
			try { site0 = LinkageCall.keep(19,LinkageCall.site(bootstrap0(),MethodHandles.lookup(),"",stringSiteType()),null); }
			catch (LinkageError e) { site0 = LinkageCall.keep(19,null,e); }
		try { return (String)((CallSite)site0.get()).getTarget().invokeExact(id,key); }
		catch (Throwable e) { throw LinkageCall.pass(e); }
	}
	/**
	 * One cached link result per slot: either a linked object or the LinkageError raised while
	 * linking it.
	 */
	private static final class LinkageCall { static final AtomicReferenceArray<LinkageCall> cells=new AtomicReferenceArray<>(20); final Object site; final LinkageError error;
		LinkageCall(Object s,LinkageError e){site=s;error=e;} static LinkageCall keep(int slot,Object site,LinkageError error){
		// Only the first store into a slot wins. Threads that lose the race get the stored entry,
		// so every caller sees one result.
		cells.compareAndSet(slot,null,new LinkageCall(site,error));return cells.get(slot);} Object get(){
		// site runs a bootstrap handle and insists on a CallSite whose target type equals the
		// requested type. Errors pass through and any other Throwable becomes a
		// BootstrapMethodError.
		if(error!=null)throw error; return site;} static Object site(MethodHandle b,Object...a){try{
			Object site=b.invokeWithArguments(a); if(!(site instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
			if(!((java.lang.invoke.CallSite)site).getTarget().type().equals(a[2])) throw new WrongMethodTypeException();
			return site;}catch(Error e){throw e;}catch(Throwable e){throw new BootstrapMethodError(e);}} static Object constant(MethodHandle b,Object...a){
				// Needs a bootstrap with at least two parameters, the first a Lookup. Its result
				// goes through an identity handle of the type given as the third argument.
				try{ if(b.type().parameterCount()<2||b.type().parameterType(0)!=MethodHandles.Lookup.class) throw new BootstrapMethodError();
					return MethodHandles.identity((Class<?>)a[2]).invoke(b.invokeWithArguments(a));}catch(Error e){throw e;}catch(Throwable e){throw new BootstrapMethodError(e);}}
			/**
			 * Turns a reflective exception into the matching LinkageError, or returns its cause
			 * when that cause is already a LinkageError. The original cause is kept.
			 */
			static LinkageError failure(ReflectiveOperationException e){ if(e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
			LinkageError r=new IncompatibleClassChangeError(e.getMessage());
			if(e instanceof IllegalAccessException) r=new IllegalAccessError(e.getMessage());
			if(e instanceof NoSuchMethodException) r=new NoSuchMethodError(e.getMessage());
			if(e instanceof NoSuchFieldException) r=new NoSuchFieldError(e.getMessage());
			r.initCause(e.getCause()==null?e:e.getCause()); return r;}
			/**
			 * Rethrows any Throwable unchecked and unwrapped, so callers can write throw pass(e).
			 */
			static <T extends Throwable> RuntimeException pass(Throwable e)throws T{throw(T)e;}}
}
