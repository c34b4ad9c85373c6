package app.linkage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of handlers keyed by the class they handle.
 *
 * <p>{@link #dispatch(Object)} passes an object to the handler registered for
 * its runtime class. Which default handlers are registered depends on
 * {@link JavaVersion#getMajorVersion()}.</p>
 */
public class HandlerRegistry {

	private final Map<Class, Handler> handlers = new HashMap();
	private final Map<Class, Integer> indexByType = new HashMap();
	private final Map<Class, Profiler> wrappers = new HashMap();
	private final List<Profiler> wrapperList = new ArrayList();
	private final int apiLevel = 0;
	private int nextIndex = 0;
	private boolean debugMode = false;

	/**
	 * Passes the object to the handler registered for its exact class, if any.
	 * Exceptions thrown by the handler are ignored.
	 *
	 * @param event the object to handle
	 */
	public void dispatch(Object event) {
		try {
			// Only the exact runtime class is looked up; subclasses of a registered type are not
			// matched. A null event throws inside the try and is ignored.
			Class<?> eventType = event.getClass();

			if (handlers.containsKey(eventType)) {
				Handler handler = handlers.get(eventType);
				handler.handle(event);
			}
		} catch (Exception e) {
			// swallow
		}
	}

	/**
	 * Registers the default handlers for the current version level.
	 */
	public void registerDefaults() {
		this.register(new ValueHandler());
		// Level 13 exactly; the level above 13 gets the later block instead.
		if (JavaVersion.getMajorVersion() == 13) {
			this.register(new ActionHandler2());
		}

		// Level 23 and above
		if (JavaVersion.getMajorVersion() >= 23) {
			this.register(new ChunkEventListener());
			this.register(new ReflectiveHook());
		}

		// Standard handlers
		this.register(new EventDispatcher());
		this.register(new ItemEventListener());
		this.register(new DamageEventHook());
		this.register(new GenericHandler());
		this.register(new ChatEventListener());
		this.register(new ReflectiveDumper());

		// Above level 13
		if (JavaVersion.getMajorVersion() > 13) {
			this.register(new ColorEventHook());
			this.register(new DensityCalculator());
			this.register(new DataEventHandler());
		}
	}

	/** Returns the debug flag. */
	public boolean isDebug() {
		return debugMode;
	}

	/** Sets the debug flag. */
	public void setDebug(boolean enabled) {
		debugMode = enabled;
	}

	// -------------------------------------------------------------------------
	// Internal registration
	// -------------------------------------------------------------------------

	private void register(Handler handler) {
		// One handler per type: registering a type again replaces the handler and profiler, but
		// nextIndex still advances and wrapperList keeps both profilers.
		handlers.put(handler.getType(), handler);
		indexByType.put(handler.getType(), nextIndex++);

		Profiler profiler = new Profiler(handler.getType());
		wrappers.put(handler.getType(), profiler);
		wrapperList.add(profiler);
	}
}
