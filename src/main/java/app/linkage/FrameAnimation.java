/*
 * Plays a list of timed frames, each a sprite or a tile position on a sheet with a duration in
 * milliseconds, by moving a current index as wall-clock time passes. Speed scales each duration,
 * and the index can loop, ping-pong, stop on a chosen frame, or be paused and resumed. Each timed
 * draw, drawTile or tick call reads the clock, passes the elapsed delay to advanceTime, and then
 * renders the current frame. The first timed call after construction or restart counts as zero
 * elapsed time. A static layer below builds cached call sites that yield strings, and resolves
 * fields and methods by reflection from descriptors held in memberCache and memberNames, relinking
 * a MutableCallSite to the handle it finds.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.Sys;

public class FrameAnimation implements Resizable {
	/**
	 * Raw list whose elements are always cast to Frame2 when read; copy() hands this same list to
	 * the new animation.
	 */
	private ArrayList frames = new ArrayList();
	/**
	 * Stays -1 only while no constructor or addFrame has set it to 0.
	 */
	private int index = -1;
	/**
	 * Milliseconds left on the current frame, already divided by speed; advanceTime lets it go
	 * negative while it works out how many frames to skip.
	 */
	private long timeLeft = 0;
	private boolean finished = false;
	/**
	 * Written by pause and restored by resume; it is 0 if pause was never called.
	 */
	private long savedTimeLeft;
	private float speed = 1;
	/**
	 * Frame indices are never negative once frames exist, so the default -2 matches no frame until
	 * setStopIndex is called.
	 */
	private int stopIndex = -2;
	/**
	 * Clock reading in milliseconds from the last timed call; the per-call delay is computed
	 * against it.
	 */
	private long lastTime;
	private boolean firstTick = true;
	private boolean timed = true;
	/**
	 * Either +1 or -1; only the ping-pong branch of advanceTime flips it.
	 */
	private int step = 1;
	private boolean pingPong;
	private boolean looping = true;
	private BlockMatrix tileSheet = null;
	/**
	 * Each slot holds a String while unresolved, and the resolved Class, Method or Field
	 * afterwards; the instanceof String checks in the resolvers rely on this.
	 */
	private static final Object[] memberCache = new Object[5];
	/**
	 * Descriptor text per slot, filled in once by decodeSlot.
	 */
	private static final String[] memberNames = new String[5];

	static {
		// Runs before any resolver, so every slot starts out either resolved or holding a String
		// marker.
		initMemberCache();
	}

	/**
	 * Every sprite gets the same duration; addFrame throws on a zero duration, and the first
	 * frame's duration sets timeLeft.
	 */
	public FrameAnimation(Sprite[] sprites, int duration, boolean timed) {
		for (int i = 0; i < sprites.length; i++) {
			addFrame(sprites[i], duration);
		}
		index = 0;
		this.timed = timed;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void advance(long time) {
		advanceTime(time);
	}

	public FrameAnimation(final Sprite sprites[], final int[] duration, boolean timed) {
		this.timed = timed;
		// The lengths are checked before any frame is added, so a mismatch leaves no partial frame
		// list behind.
		if (sprites.length != duration.length) throw new RuntimeException(decryptString0(3975, 318498556697267L));
		for (int i = 0; i < sprites.length; i++) {
			addFrame(sprites[i], duration[i]);
		}
		index = 0;
	}
	/**
	 * Only the stored duration changes; timeLeft for the current frame keeps its value until
	 * advanceTime or restart reads the new one.
	 */
	public void setDuration(int i, int duration) {
		Frame2 frame = (Frame2) frames.get(i);
		frame.duration = duration;
	}

	/**
	 * Covers sub-blocks from (0, 0) to (rowCount() - 1, columnCount() - 1) in the vertical order,
	 * with the clock on.
	 */
	public FrameAnimation(BlockMatrix matrix, int delay) {
		this(matrix, 0, 0, matrix.rowCount() - 1, matrix.columnCount() - 1, true, delay, true);
	}

	public String toString() {
		// Gives the frame count, then each frame's duration, with separator strings fetched from
		// the call-site helpers.
		String result = decryptString2(3980, 318498556697267L) + frames.size() + decryptString3(3981, 318498556697267L);
		for (int i = 0; i < frames.size(); i++) {
			Frame2 frame = (Frame2) frames.get(i);
			result += frame.duration + decryptString4(3982, 318498556697267L);
		}
		result += decryptString5(3983, 318498556697267L);
		return result;
	}

	/**
	 * Draws nothing when there are no frames; otherwise it advances by the elapsed time first, so
	 * the drawn frame reflects the current clock.
	 */
	public void draw2(float x, float y, float width, float height, Color2 color) {
		if (frames.size() == 0) return;
		if (timed) {
			long time = now();
			long delay = time - lastTime;
			// Without this, the first delay would be the whole clock value measured from lastTime
			// 0, which would skip many frames at once.
			if (firstTick) {
				delay = 0;
				firstTick = false;
			}
			lastTime = time;
			advanceTime(delay);
		}
		Frame2 frame = (Frame2) frames.get(index);
		frame.sprite.draw(x, y, width, height, color);
	}

	public void setPingPong(boolean pingPong) {
		this.pingPong = pingPong;
	}

	/**
	 * Converts timer ticks to milliseconds, multiplying before dividing to keep precision; for
	 * example, 5,000,000 ticks at 1,000,000 ticks per second gives 5000 ms.
	 */
	private long now() {
		return Sys.getTime() * 1000 / Sys.getTimerResolution();
	}

	public int getIndex() {
		return index;
	}

	public void draw2(float x, float y, float width, float height) {
		draw2(x, y, width, height, Color2.DEFAULT);
	}

	/**
	 * Frames are added inclusively; when not vertical, the x loop is outer, so x0 = 0, y0 = 0, x1
	 * = 1, y1 = 1 gives (0,0), (0,1), (1,0), (1,1), and the vertical order gives (0,0), (1,0),
	 * (0,1), (1,1). An empty range leaves index at -1 and no frames.
	 */
	public FrameAnimation(BlockMatrix matrix, int x0, int y0, int x1, int y1, boolean vertical, int delay, boolean timed) {
		this.timed = timed;
		if (!vertical) {
			for (int x = x0; x <= x1; x++) {
				for (int y = y0; y <= y1; y++) {
					addFrame(matrix.subBlock(x, y), delay);
				}
			}
		}
		else {
			for (int y = y0; y <= y1; y++) {
				for (int x = x0; x <= x1; x++) {
					addFrame(matrix.subBlock(x, y), delay);
				}
			}
		}
	}

	/**
	 * Reads xyindex as (x, y) pairs: frame i uses xyindex[2i], xyindex[2i+1] and duration[i]. A
	 * trailing odd element is ignored, and duration needs at least xyindex.length / 2 entries.
	 */
	public FrameAnimation(BlockMatrix tileSheet, int xyindex[], int duration[]) {
		this.tileSheet = tileSheet;
		int w = -1;
		int h = -1;
		for (int i = 0; i < xyindex.length / 2; i++) {
			int x = xyindex[i * 2];
			int y = xyindex[i * 2 + 1];
			addFrame(duration[i], x, y);
		}
	}

	public int getDuration(int i) {
		Frame2 frame = (Frame2) frames.get(i);
		return frame.duration;
	}

	public int getFrameCount() {
		return frames.size();
	}

	public FrameAnimation() {
		this(true);
	}

	/**
	 * Resets to frame 0 with a full first-frame time and forces the next timed call to count as
	 * zero delay; it does nothing when there are no frames.
	 */
	public void restart() {
		if (frames.size() == 0) return;
		finished = false;
		index = 0;
		// The division by speed is truncated to int, so 100 ms at speed 3 gives 33.
		timeLeft = (int) (((Frame2) frames.get(0)).duration / speed);
		firstTick = true;
		lastTime = 0;
	}

	public void setStopIndex(int stopIndex) {
		this.stopIndex = stopIndex;
	}

	/**
	 * Advances the clock as the draw methods do, but renders nothing; useful when frames must keep
	 * moving while hidden.
	 */
	public void tick() {
		if (timed) {
			long time = now();
			long delay = time - lastTime;
			if (firstTick) {
				delay = 0;
				firstTick = false;
			}
			lastTime = time;
			advanceTime(delay);
		}
	}

	public void setTimed(boolean timed) {
		this.timed = timed;
	}

	/**
	 * Acts only while finished is true, restoring savedTimeLeft; after a natural finish it
	 * restores whatever pause last saved, or 0 if pause was never called.
	 */
	public void resume() {
		if (!finished) return;
		if (frames.size() == 0) return;
		finished = false;
		timeLeft = savedTimeLeft;
	}

	public FrameAnimation(Sprite sprites[], int durations[]) {
		this(sprites, durations, true);
	}

	static BlockMatrix getTileSheet(FrameAnimation fa) {
		return fa.tileSheet;
	}

	public FrameAnimation(Sprite sprites[], int delay) {
		this(sprites, delay, true);
	}

	/**
	 * Adds a tile-coordinate frame for drawTile; a zero duration is logged and rejected. Only the
	 * first added frame sets timeLeft, and every add resets index to 0.
	 */
	public void addFrame(int duration, int x, int y) {
		if (duration == 0) {
			ErrorLog.trace(decryptString7(3976, 318498556697267L) + duration);
			throw new RuntimeException(decryptString8(3977, 318498556697267L) + duration);
		}
		if (frames.isEmpty()) timeLeft = (int) (duration / speed);
		frames.add(new Frame2(this, duration, x, y));
		index = 0;
	}

	public FrameAnimation(boolean timed) {
		index = 0;
		this.timed = timed;
	}

	public Sprite getSprite(int i) {
		Frame2 frame = (Frame2) frames.get(i);
		return frame.sprite;
	}

	/**
	 * Reads the current frame's sprite, so it throws an index exception when the frame list is
	 * empty.
	 */
	public int getWidth() {
		return ((Frame2) frames.get(index)).sprite.getWidth();
	}

	/**
	 * Returns a fresh array of each frame's stored, unscaled duration.
	 */
	public int[] getDurations() {
		int xy[] = new int[frames.size()];
		for (int i = 0; i < frames.size(); i++) {
			xy[i] = getDuration(i);
		}
		return xy;
	}

	public Sprite getCurrentSprite() {
		return ((Frame2) frames.get(index)).sprite;
	}

	// Shallow copy: the frame list is shared with this animation.
	public FrameAnimation copy() {
		// The no-arg constructor leaves index at 0, timeLeft at 0, finished false and stopIndex at
		// -2; only the fields set below are taken from this animation.
		FrameAnimation copy = new FrameAnimation();
		copy.tileSheet = tileSheet;
		copy.frames = frames;
		copy.timed = timed;
		copy.step = step;
		copy.looping = looping;
		copy.pingPong = pingPong;
		copy.speed = speed;
		return copy;
	}

	/**
	 * Rescales the time left so the current frame's remaining share stays the same: 300 ms at
	 * speed 1 becomes 150 ms at speed 2. Values of zero or below are ignored, which keeps the
	 * divisions elsewhere away from zero.
	 */
	public void setSpeed(float speed) {
		if (speed > 0) {
			timeLeft = (long) (timeLeft * this.speed / speed);
			this.speed = speed;
		}
	}

	/**
	 * Pausing reuses the finished flag, so advanceTime stops and isFinished reports true until
	 * resume.
	 */
	public void pause() {
		if (frames.size() == 0) return;
		savedTimeLeft = timeLeft;
		finished = true;
	}

	public boolean isFinished() {
		return finished;
	}

	@Override
	public void resize(float x, float y) {
		draw2(x, y, getHeight(), getWidth());
	}

	/**
	 * Goes through resize, which draws the current frame at its sprite's own size.
	 */
	public void drawAtOrigin() {
		resize(0, 0);
	}

	public int getHeight() {
		return ((Frame2) frames.get(index)).sprite.getHeight();
	}

	public float getSpeed() {
		return speed;
	}

	/**
	 * Same advance-then-draw sequence as draw2.
	 */
	public void draw(float x, float y, float width, float height, Color2 color) {
		if (frames.size() == 0) return;
		if (timed) {
			long time = now();
			long delay = time - lastTime;
			if (firstTick) {
				delay = 0;
				firstTick = false;
			}
			lastTime = time;
			advanceTime(delay);
		}
		Frame2 frame = (Frame2) frames.get(index);
		frame.sprite.draw(x, y, width, height, color);
	}

	public void draw(float x, float y, float width, float height) {
		draw(x, y, width, height, Color2.DEFAULT);
	}

	public void draw(float x, float y, Color2 color) {
		draw2(x, y, getHeight(), getWidth(), color);
	}
	public void setLooping(boolean looping) {
		this.looping = looping;
	}

	/**
	 * Sprite version of addFrame, with the same zero-duration rejection, first-frame timeLeft
	 * setup and index reset.
	 */
	public void addFrame(Sprite sprite, int duration) {
		if (duration == 0) {
			ErrorLog.trace(decryptString9(3978, 318498556697267L) + duration);
			throw new RuntimeException(decryptString10(3979, 318498556697267L) + duration);
		}
		if (frames.isEmpty()) timeLeft = (int) (duration / speed);
		frames.add(new Frame2(this, sprite, duration));
		index = 0;
	}

	/**
	 * Subtracts the delay, then moves one frame per pass until time is non-negative, so a long
	 * delay can skip several frames. For example, with three 100 ms frames at index 0, timeLeft
	 * 100 and delay 250: -150 moves to index 1 and adds 100, -50 moves to index 2 and adds 100,
	 * leaving 50 on frame 2.
	 */
	private void advanceTime(long delay) {
		if (finished) return;
		if (frames.size() == 0) return;
		timeLeft -= delay;
		while ((timeLeft < 0) && !finished) {
			// Checked before moving, so the animation halts while still showing the stop frame.
			if (index == stopIndex) {
				finished = true;
				break;
			}
			// In plain one-shot mode, running past the last frame ends on it instead of wrapping.
			if (index == frames.size() - 1 && !looping && !pingPong) {
				finished = true;
				break;
			}
			// In ping-pong mode, stepping -1 from index 0 gives -1 here, because Java's % keeps
			// the sign; the branch below clamps it back to 0.
			index = (index + step) % frames.size();
			// With three frames the order is 0, 1, 2, 1, 0, 1, 2 and so on; without looping it
			// finishes on returning to 0.
			if (pingPong) {
				if (index <= 0) {
					index = 0;
					step = 1;
					if (!looping) {
						finished = true;
						return;
					}
				}
				else if (index >= frames.size() - 1) {
					index = frames.size() - 1;
					step = -1;
				}
			}
			// The truncated scaled duration can be 0 at high speed, for example 1 ms at speed 2;
			// then the loop keeps advancing, since timeLeft stays negative.
			int duration = (int) (((Frame2) frames.get(index)).duration / speed);
			timeLeft += duration;
		}
	}

	/**
	 * Needs tileSheet to be set, which happens only in the tile-sheet constructor or through copy,
	 * and needs frames built with tile coordinates.
	 */
	public void drawTile(int x, int y) {
		if (frames.size() == 0) return;
		if (timed) {
			long time = now();
			long delay = time - lastTime;
			if (firstTick) {
				delay = 0;
				firstTick = false;
			}
			lastTime = time;
			advanceTime(delay);
		}
		Frame2 frame = (Frame2) frames.get(index);
		tileSheet.drawTile(x, y, frame.tileX, frame.tileY);
	}

	/**
	 * Slot 1 is pre-resolved to int.class, so resolveClass returns it without a Class.forName
	 * lookup; the other slots hold String markers that the resolvers treat as unresolved.
	 */
	private static void initMemberCache() {
		Object[] cache = memberCache;
		cache[0] = "";
		cache[1] = int.class;
		memberNames[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	/**
	 * The first target collects every call argument into an Object[] and calls the handle from
	 * bootstrapHandle1, whose type matches dispatch, with lookup, site, name and type bound in
	 * front. explicitCastArguments then adapts that handle to the call site's exact type.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		MutableCallSite site = new MutableCallSite(type);
		try {
			site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle1()
					.asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
			return site;
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
					.append(type.toString()).toString(), e);
		}
	}

	// Resolves the member on first call, relinks the call site to it and invokes it.
	private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
		try {
			// The last argument must be a Long; it is the key that selects the descriptor slot.
			MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
			// Relinking sends later calls straight to the resolved member, so only the first call
			// pays for the lookup.
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable thrown) {
			// Propagates the original throwable unchanged, whether it is checked or not.
			throw rethrow(thrown);
		}
	}

	// The first character of the name selects the kind of member access.
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
		char kind = name.charAt(0);
		Field field = null;
		Method method = null;
		try {
			MethodHandle handle;
			if (kind != 'n' && kind != 'E' && kind != '\u00fe' && kind != '\u00e7') {
				method = resolveMethod(key);
				Class owner = method.getDeclaringClass();
				String memberName = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (kind == '\u00ee') {
					handle = lookup.findVirtual(owner, memberName, methodType);
				} else if (kind == '\u00c7') {
					handle = lookup.findStatic(owner, memberName, methodType);
				} else {
					handle = lookup.findSpecial(owner, memberName, methodType, owner);
				}
			} else {
				field = resolveField(key);
				Class owner = field.getDeclaringClass();
				String memberName = field.getName();
				Class fieldType = field.getType();
				if (kind == 'n') {
					handle = lookup.findGetter(owner, memberName, fieldType);
				} else if (kind == 'E') {
					handle = lookup.findSetter(owner, memberName, fieldType);
				} else if (kind == '\u00fe') {
					handle = lookup.findStaticGetter(owner, memberName, fieldType);
				} else {
					handle = lookup.findStaticSetter(owner, memberName, fieldType);
				}
			}
			// Adds a trailing long parameter that is ignored, so the handle accepts the key the
			// call site passes last.
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
		} catch (Exception e) {
			// The message names whichever member was found before the failure, or " null " if none
			// was.
			StringBuilder builder = new StringBuilder();
			builder.append(e.getClass().getName()).append(" : ")
					.append(field != null ? field.toString() : method != null ? method.toString() : " null ")
					.append(" : ").append(e.toString());
			throw new RuntimeException(builder.toString());
		}
	}

	// Descriptor layout: owner key, name, parameter type keys, return type key, separated by char 8.
	private static Method resolveMethod(long key) {
		// After this call, memberNames[slot] holds the decoded descriptor text.
		int slot = decodeSlot(key);
		Object cached = memberCache[slot];
		if (cached instanceof String) {
			String descriptor = memberNames[slot];
			int ownerEnd = descriptor.indexOf(8);
			Class owner = resolveClass(Long.parseLong(descriptor.substring(0, ownerEnd), 36));
			int nameStart = ownerEnd + 1;
			int nameEnd = descriptor.indexOf(8, nameStart);
			String memberName = descriptor.substring(nameStart, nameEnd);
			// Counts the separators after the name. For A, name, P1 and R, each followed by char
			// 8, the loop finds the ones after P1 and R, so typeCount is 2 and paramCount is 1.
			// Every type key, including the last, must end with a separator, or indexOf returns -1
			// below.
			int typeCount = -1;
			int position = nameEnd;
			do {
				typeCount++;
				position++;
			} while ((position = descriptor.indexOf(8, position)) > -1);
			int paramCount = typeCount - 1;
			Class[] paramTypes = new Class[paramCount];
			Class returnType = null;
			int start = nameEnd + 1;
			for (int i = 0; i < typeCount; i++) {
				int end = descriptor.indexOf(8, start);
				// Each parsed type is kept in returnType, so after the loop it holds the last key,
				// the return type; the earlier keys are also copied into paramTypes.
				returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
				if (i < paramCount) {
					paramTypes[i] = returnType;
				}
				start = end + 1;
			}
			// First searches the declared methods of the owner and each superclass up to Object.
			Class current = owner;
			while (true) {
				Method method = findDeclaredMethod(current, memberName, returnType, paramCount, paramTypes);
				if (method != null) {
					memberCache[slot] = method;
					return method;
				}
				if (current.getName().equals("java.lang.Object")) {
					break;
				}
				if ((current = current.getSuperclass()) == null) {
					resolveClass(253546959506446L);
					break;
				}
			}
			// Then searches the interfaces of each class in the chain, recursively; the first
			// match is cached in the slot.
			Class searched = owner;
			while (true) {
				Class[] interfaces;
				if ((interfaces = searched.getInterfaces()) != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Method method = searchMethod(interfaces[i], memberName, returnType, paramCount, paramTypes);
						if (method != null) {
							memberCache[slot] = method;
							return method;
						}
					}
				}
				if (searched.getName().equals("java.lang.Object")) {
					break;
				}
				if ((searched = searched.getSuperclass()) == null) {
					searched = resolveClass(253546959506446L);
				}
			}
			StringBuffer buffer = new StringBuffer();
			buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
					.append(memberName).append('(');
			int i = 0;
			while (i < paramCount) {
				buffer.append(paramTypes[i].getName());
				if (++i < paramCount) {
					buffer.append(", ");
				}
			}
			buffer.append(')');
			throw new RuntimeException(buffer.toString());
		}
		return (Method) cached;
	}

	// Descriptor layout: owner key, name, field type key, separated by char 8.
	private static Field resolveField(long key) {
		int slot = decodeSlot(key);
		Object cached = memberCache[slot];
		if (cached instanceof String) {
			String descriptor = memberNames[slot];
			// Unlike methods, the field type key runs to the end of the descriptor, with no
			// trailing separator.
			int ownerEnd = descriptor.indexOf(8);
			Class owner = resolveClass(Long.parseLong(descriptor.substring(0, ownerEnd), 36));
			int nameStart = ownerEnd + 1;
			int nameEnd = descriptor.indexOf(8, nameStart);
			String memberName = descriptor.substring(nameStart, nameEnd);
			Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd + 1), 36));
			// Each class's own fields are checked, then its interfaces, then the search moves to
			// the superclass; reaching Object without a match throws.
			Class current = owner;
			while (true) {
				Field field = findDeclaredField(current, memberName, fieldType);
				if (field != null) {
					memberCache[slot] = field;
					return field;
				}
				Class[] interfaces = current.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Field interfaceField = searchField(interfaces[i], memberName, fieldType);
						if (interfaceField != null) {
							memberCache[slot] = interfaceField;
							return interfaceField;
						}
					}
				}
				if (current.getName().equals("java.lang.Object")) {
					StringBuffer buffer = new StringBuffer();
					buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName())
							.append(' ').append(memberName);
					throw new RuntimeException(buffer.toString());
				}
				current = current.getSuperclass();
				if (current == null) {
					current = resolveClass(253546959506446L);
				}
			}
		}
		return (Field) cached;
	}

	/**
	 * Loads the class by its decoded name once and caches the Class in the slot; lookup failures
	 * are rethrown with only the exception text.
	 */
	private static Class resolveClass(long key) {
		int slot = decodeSlot(key);
		Object cached = memberCache[slot];
		Class type;
		try {
			if (cached instanceof String) {
				type = Class.forName(memberNames[slot]);
				memberCache[slot] = type;
				return type;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		type = (Class) cached;
		return type;
	}

	/**
	 * Matches on name and exact type identity, so a subtype or boxed type does not count.
	 */
	private static Field findDeclaredField(Class owner, String name, Class type) {
		for (Field field : owner.getDeclaredFields()) {
			if (field.getName().equals(name) && field.getType() == type) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Depth-first: the class's own fields first, then each interface in declaration order.
	 */
	private static Field searchField(Class owner, String name, Class type) {
		Field field = findDeclaredField(owner, name, type);
		if (field != null) {
			return field;
		}
		Class[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				Field interfaceField = searchField(interfaces[i], name, type);
				if (interfaceField != null) {
					return interfaceField;
				}
			}
		}
		return null;
	}

	/**
	 * Return type and each parameter type are compared by identity; the first match in
	 * getDeclaredMethods order wins.
	 */
	private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
		for (Method method : owner.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getReturnType() == returnType) {
				Class[] parameterTypes = method.getParameterTypes();
				if (parameterTypes.length == paramCount) {
					int i = 0;
					while (true) {
						if (i >= paramCount) {
							return method;
						}
						if (parameterTypes[i] != paramTypes[i]) {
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
	 * Depth-first over the interface tree, like searchField.
	 */
	private static Method searchMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
		Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
		if (method != null) {
			return method;
		}
		Class[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				Method interfaceMethod = searchMethod(interfaces[i], name, returnType, paramCount, paramTypes);
				if (interfaceMethod != null) {
					return interfaceMethod;
				}
			}
		}
		return null;
	}

	// Decodes the cached descriptor for the slot selected by the key, once.
	private static int decodeSlot(long key) {
		// The top 18 bits give the slot, which must be below 5, the array length.
		int slot = (int) (key >>> 46);
		if (memberNames[slot] != null) {
			return slot;
		}
		Object cached = memberCache[slot];
		// A slot that is already resolved holds no String, so there is nothing to decode.
		if (!(cached instanceof String)) {
			return slot;
		}
		int shift;
		// Bits 42 to 47 pick a shift from a fixed table; the default covers the value 63.
		switch ((int) (key >>> 42 & 0x3fL)) {
			case 0:
				shift = 24;
				break;
			case 1:
				shift = 55;
				break;
			case 2:
				shift = 20;
				break;
			case 3:
				shift = 39;
				break;
			case 4:
				shift = 4;
				break;
			case 5:
				shift = 10;
				break;
			case 6:
				shift = 46;
				break;
			case 7:
				shift = 40;
				break;
			case 8:
				shift = 31;
				break;
			case 9:
				shift = 26;
				break;
			case 10:
				shift = 35;
				break;
			case 11:
				shift = 34;
				break;
			case 12:
				shift = 47;
				break;
			case 13:
				shift = 60;
				break;
			case 14:
				shift = 12;
				break;
			case 15:
				shift = 32;
				break;
			case 16:
				shift = 56;
				break;
			case 17:
				shift = 52;
				break;
			case 18:
				shift = 2;
				break;
			case 19:
				shift = 29;
				break;
			case 20:
				shift = 50;
				break;
			case 21:
				shift = 16;
				break;
			case 22:
				shift = 17;
				break;
			case 23:
				shift = 7;
				break;
			case 24:
				shift = 41;
				break;
			case 25:
				shift = 11;
				break;
			case 26:
				shift = 61;
				break;
			case 27:
				shift = 28;
				break;
			case 28:
				shift = 51;
				break;
			case 29:
				shift = 38;
				break;
			case 30:
				shift = 44;
				break;
			case 31:
				shift = 23;
				break;
			case 32:
				shift = 57;
				break;
			case 33:
				shift = 48;
				break;
			case 34:
				shift = 3;
				break;
			case 35:
				shift = 58;
				break;
			case 36:
				shift = 25;
				break;
			case 37:
				shift = 37;
				break;
			case 38:
				shift = 14;
				break;
			case 39:
				shift = 59;
				break;
			case 40:
				shift = 33;
				break;
			case 41:
				shift = 42;
				break;
			case 42:
				shift = 1;
				break;
			case 43:
				shift = 63;
				break;
			case 44:
				shift = 30;
				break;
			case 45:
				shift = 49;
				break;
			case 46:
				shift = 8;
				break;
			case 47:
				shift = 43;
				break;
			case 48:
				shift = 45;
				break;
			case 49:
				shift = 6;
				break;
			case 50:
				shift = 15;
				break;
			case 51:
				shift = 22;
				break;
			case 52:
				shift = 36;
				break;
			case 53:
				shift = 21;
				break;
			case 54:
				shift = 54;
				break;
			case 55:
				shift = 19;
				break;
			case 56:
				shift = 53;
				break;
			case 57:
				shift = 9;
				break;
			case 58:
				shift = 13;
				break;
			case 59:
				shift = 18;
				break;
			case 60:
				shift = 0;
				break;
			case 61:
				shift = 62;
				break;
			case 62:
				shift = 5;
				break;
			default:
				shift = 27;
				break;
		}
		int[] mask = new int[6];
		// Splits the low 42 bits into six 7-bit groups, high group first, and subtracts the shift
		// modulo 128; for example, a group of 10 with shift 24 gives -14, then 114.
		for (int i = 0; i < 6; i++) {
			int value = (int) (key >>> 7 * (5 - i) & 0x7fL) - shift;
			if (value < 0) {
				value += 128;
			}
			mask[i] = value;
		}
		char[] chars = ((String) cached).toCharArray();
		// XORs each character with the mask value at i modulo 6; a zero mask value stops the loop,
		// leaving the remaining characters as they were.
		for (int i = 0; i < chars.length; i++) {
			int value = mask[i % mask.length];
			if (value == 0) {
				break;
			}
			chars[i] ^= value;
		}
		// Stored so the early return at the top makes later calls for this slot cheap.
		memberNames[slot] = new String(chars);
		return slot;
	}

	/**
	 * Erasure makes the cast unchecked, so any throwable, including checked ones, escapes without
	 * a throws clause; the return type only lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Builds the call site in cell 0 on first use, or stores the LinkageError, which get() then
	 * rethrows on every later call. Each call invokes the site's target with the token and seed.
	 */
	private static String decryptString0(int token, long seed) {
		CallSiteCache cache = CallSiteCache.cells.get(0);
		if (cache == null) { try { cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError error) { cache = CallSiteCache.keep(0, null, error); } }
		try { return (String) ((CallSite) cache.get()).getTarget().invokeExact(token, seed); } catch (Throwable thrown) { throw CallSiteCache.pass(thrown); }
	}
	/**
	 * Caches the bootstrap handle in cell 1; reflective failures are converted to LinkageError
	 * subclasses so that cell caching can store them.
	 */
	private static MethodHandle bootstrapHandle0() {
		CallSiteCache cache = CallSiteCache.cells.get(1);
		if (cache == null) { try { cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(FrameAnimation.class, "", bootstrapType0()), null); } catch (ReflectiveOperationException error) { cache = CallSiteCache.keep(1, null, CallSiteCache.failure(error)); } catch (LinkageError error) { cache = CallSiteCache.keep(1, null, error); } }
		return (MethodHandle) cache.get();
	}
	/**
	 * Standard bootstrap shape: lookup, name and type in, CallSite out.
	 */
	private static MethodType bootstrapType0() {
		Class[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}
	/**
	 * The type every string site must have; site() checks the bootstrap result's target type
	 * against it.
	 */
	private static MethodType stringSiteType() {
		Class parameters[] = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}
	/**
	 * Same scheme as decryptString0, using cell 2; each helper owns a separate cell, so its site
	 * is built and cached on its own.
	 */
	private static String decryptString2(int token, long seed) {
		CallSiteCache cache = CallSiteCache.cells.get(2);
		if (cache == null) { try { cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError error) { cache = CallSiteCache.keep(2, null, error); } }
		try { return (String) ((CallSite) cache.get()).getTarget().invokeExact(token, seed); } catch (Throwable thrown) { throw CallSiteCache.pass(thrown); }
	}
	private static String decryptString3(int token, long seed) {
		CallSiteCache cache = CallSiteCache.cells.get(3);
		if (cache == null) { try { cache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError error) { cache = CallSiteCache.keep(3, null, error); } }
		try { return (String) ((CallSite) cache.get()).getTarget().invokeExact(token, seed); } catch (Throwable thrown) { throw CallSiteCache.pass(thrown); }
	}
	private static String decryptString4(int token, long seed) {
		CallSiteCache cache = CallSiteCache.cells.get(4);
		if (cache == null) { try { cache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError error) { cache = CallSiteCache.keep(4, null, error); } }
		try { return (String) ((CallSite) cache.get()).getTarget().invokeExact(token, seed); } catch (Throwable thrown) { throw CallSiteCache.pass(thrown); }
	}
	private static String decryptString5(int token, long seed) {
		CallSiteCache cache = CallSiteCache.cells.get(5);
		if (cache == null) { try { cache = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError error) { cache = CallSiteCache.keep(5, null, error); } }
		try { return (String) ((CallSite) cache.get()).getTarget().invokeExact(token, seed); } catch (Throwable thrown) { throw CallSiteCache.pass(thrown); }
	}
	/**
	 * Cell 6 holds the handle that bootstrap binds; its type, from bootstrapType1, matches
	 * dispatch's parameter list.
	 */
	private static MethodHandle bootstrapHandle1() {
		CallSiteCache cache = CallSiteCache.cells.get(6);
		if (cache == null) { try { cache = CallSiteCache.keep(6, MethodHandles.lookup().findStatic(FrameAnimation.class, "", bootstrapType1()), null); } catch (ReflectiveOperationException error) { cache = CallSiteCache.keep(6, null, CallSiteCache.failure(error)); } catch (LinkageError error) { cache = CallSiteCache.keep(6, null, error); } }
		return (MethodHandle) cache.get();
	}
	/**
	 * Lookup, site, name and type, followed by the collected call arguments.
	 */
	private static MethodType bootstrapType1() {
		Class[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(Object.class, parameters);
	}
	private static String decryptString7(int token, long seed) {
		CallSiteCache cache = CallSiteCache.cells.get(7);
		if (cache == null) { try { cache = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError error) { cache = CallSiteCache.keep(7, null, error); } }
		try { return (String) ((CallSite) cache.get()).getTarget().invokeExact(token, seed); } catch (Throwable thrown) { throw CallSiteCache.pass(thrown); }
	}
	private static String decryptString8(int token, long seed) {
		CallSiteCache cache = CallSiteCache.cells.get(8);
		if (cache == null) { try { cache = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError error) { cache = CallSiteCache.keep(8, null, error); } }
		try { return (String) ((CallSite) cache.get()).getTarget().invokeExact(token, seed); } catch (Throwable thrown) { throw CallSiteCache.pass(thrown); }
	}
	private static String decryptString9(int token, long seed) {
		CallSiteCache cache = CallSiteCache.cells.get(9);
		if (cache == null) { try { cache = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError error) { cache = CallSiteCache.keep(9, null, error); } }
		try { return (String) ((CallSite) cache.get()).getTarget().invokeExact(token, seed); } catch (Throwable thrown) { throw CallSiteCache.pass(thrown); }
	}
	/**
	 * Cell 10 is the last index of the 11-cell array.
	 */
	private static String decryptString10(int token, long seed) {
		CallSiteCache cache = CallSiteCache.cells.get(10);
		if (cache == null) { try { cache = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError error) { cache = CallSiteCache.keep(10, null, error); } }
		try { return (String) ((CallSite) cache.get()).getTarget().invokeExact(token, seed); } catch (Throwable thrown) { throw CallSiteCache.pass(thrown); }
	}
	/**
	 * Each cell stays null until first use, then permanently holds either a value or the error
	 * raised while creating it.
	 */
	private static final class CallSiteCache {
		static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(11);
		final Object value;
		final LinkageError error;
		CallSiteCache(Object value, LinkageError error) { this.value = value; this.error = error; }
		/**
		 * compareAndSet lets only the first writer's entry stand; every racing thread then returns
		 * that same stored entry, and a losing thread's value is dropped.
		 */
		static CallSiteCache keep(int token, Object value, LinkageError error) { cells.compareAndSet(token, null, new CallSiteCache(value, error)); return cells.get(token); }
		/**
		 * A cached error is rethrown on every call, so a failed link never retries.
		 */
		Object get() { if (error != null) throw error; return value; }
		/**
		 * Accepts the bootstrap result only if it is a CallSite whose target type equals the
		 * requested type in args[2]. Errors pass through unchanged; any other throwable is wrapped
		 * in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) { try { Object value = bootstrap.invokeWithArguments(args); if (!(value instanceof CallSite)) throw new ClassCastException(); if (!((CallSite) value).getTarget().type().equals(args[2])) throw new WrongMethodTypeException(); return value; } catch (Error e) { throw e; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); } }
		/**
		 * Requires a bootstrap that takes a Lookup first and at least two parameters, and passes
		 * its result through an identity handle of type args[2].
		 */
		static Object constant(MethodHandle bootstrap, Object... args) { try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args)); } catch (Error e) { throw e; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); } }
		/**
		 * Maps each reflective exception to the matching LinkageError subclass, keeping the
		 * underlying cause when one exists; a cause that is already a LinkageError is returned as
		 * is.
		 */
		static LinkageError failure(ReflectiveOperationException e) { if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause(); LinkageError error = new IncompatibleClassChangeError(e.getMessage()); if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage()); if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage()); if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage()); error.initCause(e.getCause() == null ? e : e.getCause()); return error; }
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
	}

}
