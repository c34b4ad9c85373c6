/*
 * A game scene that loads several resource handles and two ModulePlayer instances in init, draws
 * fixed text lines plus the current zoom level in render, and maps key codes to play, pause, swap
 * and volume actions in onKeyHook. Each displayed or loaded string comes from a lookupStringN
 * helper that links a call site once per slot and then invokes its target with an int id and a
 * shared long key. The static half is a reflective linker: CallCell caches one linked value or
 * failure per index, bootstrapSite and invokeBootstrap install a resolved handle on a
 * MutableCallSite, and resolveHandle, resolveField and resolveMethod turn a long key into a field
 * or method through decodeString's cached table. main opens an 800 by 600 window around a new
 * instance.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

public class GameMain extends BaseScene {
	/**
	 * Handles created in init and acted on by key presses; each stays null until init runs, so
	 * onKeyHook must not be reached before init.
	 */
	private ResourceHandle3 player;
	private ResourceHandle3 cursor;
	private ResourceHandle3 shooter;

	
	private ResourceHandle3 light;
	/**
	 * Two players that the camera field alternates between; camera is always one of these two once
	 * init has run.
	 */
	private ModulePlayer firstCamera;
	private ModulePlayer thirdCamera;
	private ModulePlayer camera;
	/**
	 * Starts at 1 and is kept within 0..10 by updateZoom after each change; render shows it
	 * divided by 10.
	 */
	private int zoomLevel = 1;
	/**
	 * The scene title comes from Strings.get with a fixed id.
	 */
	public GameMain(){
		super(Strings.get(5627));
	}
	
	/**
	 * Every resource URL is built from a string returned by a lookupString helper, so the first
	 * call to each helper links its call site here.
	 */
	@Override
	public void init(GameContext game) throws FlaggedException {
		player = new ResourceHandle3(ResourceRegistry.getResourceUrl(lookupString0(5628, 297213510794955L)));
		cursor = new ResourceHandle3(ResourceRegistry.getResourceUrl(lookupString1(5629, 297213510794955L)));
		light = new ResourceHandle3(ResourceRegistry.getResourceUrl(lookupString2(5630, 297213510794955L)));
		// The first-person player starts as the active camera, so the first key-25 or zoom change
		// acts on it.
		camera = firstCamera = new ModulePlayer(ResourceRegistry.getResourceUrl(lookupString3(5631, 297213510794955L)),false);
		thirdCamera = new ModulePlayer(ResourceRegistry.getResourceUrl(lookupString4(5632, 297213510794955L)),false);
		shooter = new ResourceHandle3(ResourceRegistry.getResourceUrl(lookupString5(5633, 297213510794955L)));
		
	}
	


	/**
	 * No per-frame logic; all state changes happen in onKeyHook.
	 */
	@Override
	public void update(GameContext game, int delta) {
		
	}

	@Override
	public void render(GameContext game, Graphics g) {
		// The text color is set once and applies to all eight help lines; the zoom line switches
		// to the highlight color afterwards.
		g.setColor(Color2.text);
		
		// The y coordinates are not in call order (190 is drawn before 160), so screen order is
		// set by the numbers, not by the sequence of calls.
		g.drawString(lookupString6(5634, 297213510794955L), 100.0f, 60.0f);
		g.drawString(lookupString7(5635, 297213510794955L), 100.0f, 100.0f);
		g.drawString(lookupString8(5636, 297213510794955L), 100.0f, 130.0f);
		
		g.drawString(lookupString9(5637, 297213510794955L), 100.0f, 190.0f);
		
		g.drawString(lookupString10(5638, 297213510794955L), 100.0f, 160.0f);
		g.drawString(lookupString11(5639, 297213510794955L), 100.0f, 210.0f);
		g.drawString(lookupString12(5640, 297213510794955L), 100.0f, 240.0f);
		g.drawString(lookupString13(5641, 297213510794955L), 100.0f, 270.0f);
		
		g.setColor(Color2.highlight);
		// The float division turns the integer level into a fraction, e.g. zoomLevel 3 appends 0.3
		// to the label.
		g.drawString(lookupString14(5642, 297213510794955L)+this.zoomLevel/10.0f, 150, 300);
	}

	/**
	 * Every test is an independent if, so one call can trigger both a keyCode branch and a
	 * character branch.
	 */
	@Override
	public void onKeyHook(int keyCode, char c) {
		// This code exits the whole JVM immediately, with no cleanup of the handles or players.
		if(keyCode == 1) System.exit(0);
		if(keyCode == 57) player.renderUnit();
		if(keyCode == 48) shooter.renderUnit();
		// Codes 30 and 38 pass opposite x offsets of -1 and 1 to the same player, leaving y and z
		// at zero.
		if(keyCode == 30){
			player.playScaledOffset(-1f, 0f, 0f);
		}
		if(keyCode == 38){
			player.playScaledOffset(1f, 0f, 0f);
		}
		if(keyCode == 28){
			cursor.renderScaled(1f,1f);
		}
		if(keyCode == 25){
			// Toggles the active camera only; the inactive one keeps whatever state it had.
			if(camera.isPlaying()){
				camera.pause();
			}else{
				camera.resume();
			}
		}
		// The current player is stopped before the swap and the new one is started with play, so
		// only one camera plays after this branch; the new camera's volume is not set here.
		if(keyCode == 46){
			this.camera.stop();
			if(camera == firstCamera){
				camera = thirdCamera;
			}else{
				camera = firstCamera;
			}
			camera.play();
		}
		// Toggles the light handle between stopped and playing based on its own isPlaying state.
		if(keyCode == 18){
			if(light.isPlaying()) light.stop();
			else light.playUnit();
		}
		
		// The counter is changed before updateZoom clamps it, so it can briefly reach 11 or -1
		// until the clamp runs.
		if(c == '+'){
			this.zoomLevel++;
			this.updateZoom();
		}
		if(c == '-'){
			this.zoomLevel--;
			this.updateZoom();
		}
	}
	
	// Clamps the level to 0..10 and applies it as a fraction to the active player.
	private void updateZoom() {
		// Worked case: at 10, a '+' makes 11, which is clamped back to 10 and sets volume 1.0; at
		// 0, a '-' makes -1, clamped to 0, volume 0.0.
		if(this.zoomLevel > 10) this.zoomLevel = 10;
		else if(zoomLevel < 0 ) this.zoomLevel = 0;
		this.camera.setVolume(this.zoomLevel/10.0f);
	}

    /**
     * Shares indices with decodedStrings; an entry starts as a String and is replaced in place by
     * the Class, Field or Method it resolves to, so later lookups skip decoding.
     */
    private static final Object[] cache = new Object[5];
    /**
     * Holds decoded text per index; a non-null entry makes decodeString return at once.
     */
    private static final String[] decodedStrings = new String[5];
    static { initConstants(); }
    /**
     * Runs once from the static initializer, before any lookup can read these arrays.
     */
    private static void initConstants() {
        cache[0] = "\n9 ";
        // This slot already holds a Class, so decodeString returns early for it and resolveClass
        // hands it back without Class.forName.
        cache[1] = Integer.TYPE;
        decodedStrings[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }
    /**
     * Links the call site cached in CallCell slot 1 on first use and passes id and key to its
     * target; its result names the player resource.
     */
    private static String lookupString0(int id, long key) {
        CallCell slot = CallCell.cells.get(1);
        // A null slot means nothing is linked yet; keep lets only the first of several racing
        // threads store its result.
        if (slot == null) {
            try {
                // The site is built with type (int,long)String from decodeType, and CallCell.site
                // rejects a site whose target type differs from it.
                slot = CallCell.keep(1, (CallSite) CallCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError err) {
                // A linkage failure is stored in the slot too, so every later call rethrows the
                // same error instead of linking again.
                slot = CallCell.keep(1, null, err);
            }
        }
        try {
            // invokeExact requires the call's static type to be exactly (int,long)String, so the
            // String cast and the int and long argument types must stay as written.
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            // pass rethrows the Throwable unchanged, including checked exceptions, without
            // wrapping it.
            throw CallCell.pass(t);
        }
    }
    /**
     * Same linking pattern on slot 3; the result names the cursor resource.
     */
    private static String lookupString1(int id, long key) {
        CallCell slot = CallCell.cells.get(3);
        if (slot == null) {
            try {
                slot = CallCell.keep(3, (CallSite) CallCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError err) {
                slot = CallCell.keep(3, null, err);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallCell.pass(t);
        }
    }
    /**
     * Same pattern on slot 4; the result names the light resource.
     */
    private static String lookupString2(int id, long key) {
        CallCell slot = CallCell.cells.get(4);
        if (slot == null) {
            try {
                slot = CallCell.keep(4, (CallSite) CallCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError err) {
                slot = CallCell.keep(4, null, err);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallCell.pass(t);
        }
    }
    /**
     * Same pattern on slot 5; the result names the first-person camera resource.
     */
    private static String lookupString3(int id, long key) {
        CallCell slot = CallCell.cells.get(5);
        if (slot == null) {
            try {
                slot = CallCell.keep(5, (CallSite) CallCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError err) {
                slot = CallCell.keep(5, null, err);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallCell.pass(t);
        }
    }
    /**
     * Same pattern on slot 6; the result names the third-person camera resource.
     */
    private static String lookupString4(int id, long key) {
        CallCell slot = CallCell.cells.get(6);
        if (slot == null) {
            try {
                slot = CallCell.keep(6, (CallSite) CallCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError err) {
                slot = CallCell.keep(6, null, err);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallCell.pass(t);
        }
    }
    /**
     * Same pattern on slot 7; the result names the shooter resource.
     */
    private static String lookupString5(int id, long key) {
        CallCell slot = CallCell.cells.get(7);
        if (slot == null) {
            try {
                slot = CallCell.keep(7, (CallSite) CallCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError err) {
                slot = CallCell.keep(7, null, err);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallCell.pass(t);
        }
    }
    /**
     * Same pattern on slot 8; the result is the help line drawn at y 60.
     */
    private static String lookupString6(int id, long key) {
        CallCell slot = CallCell.cells.get(8);
        if (slot == null) {
            try {
                slot = CallCell.keep(8, (CallSite) CallCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError err) {
                slot = CallCell.keep(8, null, err);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallCell.pass(t);
        }
    }
    /**
     * Same pattern on slot 9; the result is the help line drawn at y 100.
     */
    private static String lookupString7(int id, long key) {
        CallCell slot = CallCell.cells.get(9);
        if (slot == null) {
            try {
                slot = CallCell.keep(9, (CallSite) CallCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError err) {
                slot = CallCell.keep(9, null, err);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallCell.pass(t);
        }
    }
    /**
     * Same pattern on slot 10; the result is the help line drawn at y 130.
     */
    private static String lookupString8(int id, long key) {
        CallCell slot = CallCell.cells.get(10);
        if (slot == null) {
            try {
                slot = CallCell.keep(10, (CallSite) CallCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError err) {
                slot = CallCell.keep(10, null, err);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallCell.pass(t);
        }
    }
    /**
     * Same pattern on slot 11; the result is the help line drawn at y 190.
     */
    private static String lookupString9(int id, long key) {
        CallCell slot = CallCell.cells.get(11);
        if (slot == null) {
            try {
                slot = CallCell.keep(11, (CallSite) CallCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError err) {
                slot = CallCell.keep(11, null, err);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallCell.pass(t);
        }
    }
    /**
     * Same pattern on slot 12; the result is the help line drawn at y 160.
     */
    private static String lookupString10(int id, long key) {
        CallCell slot = CallCell.cells.get(12);
        if (slot == null) {
            try {
                slot = CallCell.keep(12, (CallSite) CallCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError err) {
                slot = CallCell.keep(12, null, err);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallCell.pass(t);
        }
    }
    /**
     * Same pattern on slot 13; the result is the help line drawn at y 210.
     */
    private static String lookupString11(int id, long key) {
        CallCell slot = CallCell.cells.get(13);
        if (slot == null) {
            try {
                slot = CallCell.keep(13, (CallSite) CallCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError err) {
                slot = CallCell.keep(13, null, err);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallCell.pass(t);
        }
    }
    /**
     * Same pattern on slot 14; the result is the help line drawn at y 240.
     */
    private static String lookupString12(int id, long key) {
        CallCell slot = CallCell.cells.get(14);
        if (slot == null) {
            try {
                slot = CallCell.keep(14, (CallSite) CallCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError err) {
                slot = CallCell.keep(14, null, err);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallCell.pass(t);
        }
    }
    /**
     * Same pattern on slot 15; the result is the help line drawn at y 270.
     */
    private static String lookupString13(int id, long key) {
        CallCell slot = CallCell.cells.get(15);
        if (slot == null) {
            try {
                slot = CallCell.keep(15, (CallSite) CallCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError err) {
                slot = CallCell.keep(15, null, err);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallCell.pass(t);
        }
    }
    /**
     * Same pattern on slot 16; the result is the zoom label prefix that render concatenates with
     * the level.
     */
    private static String lookupString14(int id, long key) {
        CallCell slot = CallCell.cells.get(16);
        if (slot == null) {
            try {
                slot = CallCell.keep(16, (CallSite) CallCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError err) {
                slot = CallCell.keep(16, null, err);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallCell.pass(t);
        }
    }
    
    // Lazily linked handles and call sites, one slot per use.
    private static final class CallCell {
        /**
         * Seventeen slots: 0 and 2 hold the bootstrap handles, and 1 and 3 through 16 hold one
         * call site per lookupString helper, so each index is used by exactly one method.
         */
        static final AtomicReferenceArray<CallCell> cells = new AtomicReferenceArray<CallCell>(17);
        /**
         * Exactly one of value and error is meaningful for a stored cell; a null error means value
         * is the linked result.
         */
        final Object value;
        final LinkageError error;
        CallCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet only writes into an empty slot, and the re-read returns whichever cell
         * won, so concurrent callers all see the same cached value or error.
         */
        static CallCell keep(int token, Object value, LinkageError error) {
            cells.compareAndSet(token, null, new CallCell(value, error));
            return cells.get(token);
        }
        /**
         * Throws the stored error on every call, so a failed link stays failed for the life of the
         * class.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }
        
        /**
         * args[2] is the expected MethodType, and the result must be a CallSite whose target has
         * exactly that type, otherwise ClassCastException or WrongMethodTypeException is raised.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new java.lang.ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * The unchecked cast lets the caller's inferred type be RuntimeException, so checked
         * Throwables escape without being declared; the return type exists only so callers can
         * write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
        
        /**
         * The bootstrap must take at least two parameters with Lookup first; its result is passed
         * through an identity handle of the Class in args[2], which casts or converts it to that
         * type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((java.lang.Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Turns a reflective exception into the matching LinkageError subtype, reusing the cause
         * directly when it is already a LinkageError.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            // Example: an IllegalAccessException without such a cause becomes an
            // IllegalAccessError whose cause is the exception itself.
            if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
            LinkageError result = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) result = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException) result = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException) result = new NoSuchFieldError(ex.getMessage());
            // The original exception is kept as the cause when it has none of its own, so the
            // stack trace is not lost.
            result.initCause(ex.getCause() != null ? ex.getCause() : ex);
            return result;
        }

    }

    /**
     * Caches in slot 0 a static method of this class whose type is bootstrapType0's, and rethrows
     * a cached failure through get.
     */
    private static MethodHandle bootstrapHandle0() {
        CallCell slot = CallCell.cells.get(0);
        if (slot == null) {
            try {
                slot = CallCell.keep(0, MethodHandles.lookup().findStatic(GameMain.class, "", bootstrapType0()), null);
            } catch (ReflectiveOperationException rex) {
                slot = CallCell.keep(0, null, CallCell.failure(rex));
            } catch (LinkageError err) {
                slot = CallCell.keep(0, null, err);
            }
        }
        // The cast assumes slot 0 only ever stores a MethodHandle.
        return (MethodHandle) slot.get();
    }
    /**
     * The signature is (Lookup, MutableCallSite, String, MethodType, Object[])Object, which is
     * invokeBootstrap's shape; bootstrapSite binds the first four and collects the call's
     * arguments into the array.
     */
    private static MethodType bootstrapType0() {
        Class<?>[] types = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, types);
    }
    /**
     * Same as bootstrapHandle0 but for slot 2 and the bootstrapType1 signature.
     */
    private static MethodHandle bootstrapHandle1() {
        CallCell slot = CallCell.cells.get(2);
        if (slot == null) {
            try {
                slot = CallCell.keep(2, MethodHandles.lookup().findStatic(GameMain.class, "", bootstrapType1()), null);
            } catch (ReflectiveOperationException rex) {
                slot = CallCell.keep(2, null, CallCell.failure(rex));
            } catch (LinkageError err) {
                slot = CallCell.keep(2, null, err);
            }
        }
        return (MethodHandle) slot.get();
    }
    /**
     * (Lookup, String, MethodType)CallSite, the shape of bootstrapSite.
     */
    private static MethodType bootstrapType1() {
        Class<?>[] types = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, types);
    }
    /**
     * The call-site type shared by every lookupString helper; its trailing long is the key that
     * invokeBootstrap reads.
     */
    private static MethodType decodeType() {
        Class<?>[] types = { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, types);
    }
	// Creates a mutable call site whose first call resolves and installs the real target.
	private static CallSite bootstrapSite(MethodHandles.Lookup hint, String name, MethodType type) {
	    // The site starts with a target that runs invokeBootstrap, which then replaces it with the
	    // resolved handle.
	    MutableCallSite site = new MutableCallSite(type);
	    try {
	        // asCollector gathers all of the call's arguments into an Object[], insertArguments
	        // binds hint, site, name and type to the first four parameters, and
	        // explicitCastArguments boxes the primitive arguments and casts the Object result back
	        // to the site's types.
	        site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle0()
	                .asCollector(Object[].class, type.parameterCount()), 0, hint, site, name, type), type));
	        return site;
	    } catch (Exception e) {
	        // The message carries the name and type so a failed link shows which site caused it.
	        throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
	                .append(type.toString()).toString(), e);
	    }
	}
	/**
	 * Runs on a site's first call with the boxed arguments; the last element must be a Long key.
	 */
	private static Object invokeBootstrap(MethodHandles.Lookup hint, MutableCallSite site, String name, MethodType type, Object[] args) {
	    try {
	        // A ClassCastException follows if the site type does not end in long, since the last
	        // argument is cast to Long.
	        MethodHandle target = resolveHandle(hint, site, name, type, ((Long) args[args.length - 1]).longValue());
	        // Installing the target first means later calls through this site go straight to the
	        // resolved member and skip resolution.
	        site.setTarget(MethodHandles.explicitCastArguments(target, type));
	        // The first call is completed by spreading the same arguments, key included, into the
	        // new target.
	        return (Object) target.asSpreader(Object[].class, args.length).invoke(args);
	    } catch (Throwable e) {
	        throw rethrow(e);
	    }
	}
	// The first character of the name selects a field accessor or a method lookup kind.
	private static MethodHandle resolveHandle(MethodHandles.Lookup hint, MutableCallSite site, String name, MethodType type, long key) {
	    // A name with no characters would throw here, since charAt(0) needs at least one.
	    char action = name.charAt(0);
	    Class owner = null;
	    String memberName = null;
	    Class memberType = null;
	    Field fd = null;
	    Method md = null;
	    try {
	        MethodHandle h = null;
	        // These four characters select field access: getter, setter, static getter and static
	        // setter in that order; every other character resolves a method.
	        if (action == '\u00da' || action == 'Z' || action == '\u00ff' || action == '\u00e9') {
	            fd = resolveField(key);
	            owner = fd.getDeclaringClass();
	            memberName = fd.getName();
	            memberType = fd.getType();
	            if (action == '\u00da') {
	                h = hint.findGetter(owner, memberName, memberType);
	            } else if (action == 'Z') {
	                h = hint.findSetter(owner, memberName, memberType);
	            } else if (action == '\u00ff') {
	                h = hint.findStaticGetter(owner, memberName, memberType);
	            } else {
	                h = hint.findStaticSetter(owner, memberName, memberType);
	            }
	        } else {
	            md = resolveMethod(key);
	            owner = md.getDeclaringClass();
	            memberName = md.getName();
	            // The lookup type is rebuilt from the reflected method's own return and parameter
	            // types, so it always matches the member found.
	            MethodType methodType = MethodType.methodType(md.getReturnType(), md.getParameterTypes());
	            if (action == '\u00d3') {
	                h = hint.findVirtual(owner, memberName, methodType);
	            } else if (action == 'x') {
	                h = hint.findStatic(owner, memberName, methodType);
	            } else {
	                h = hint.findSpecial(owner, memberName, methodType, owner);
	            }
	        }
	        
	        // The trailing long key is added as an ignored parameter, so the handle matches a site
	        // type that is the member's own parameters plus the key.
	        return MethodHandles.dropArguments(h, type.parameterCount() - 1, Long.TYPE);
	    } catch (Exception e) {
	        StringBuilder sb = new StringBuilder();
	        // Only the message is kept, built from the failing field or method when one was found,
	        // or " null " otherwise; the original exception is not attached as a cause.
	        sb.append(e.getClass().getName()).append(" : ").append(fd != null ? fd.toString() : md != null ? md.toString() : " null ").append(" : ").append(e.toString());
	        throw new RuntimeException(sb.toString());
	    }
	}

	// Decodes the cached string at the index held in the key's top bits and caches the result.
	private static int decodeString(long encoded) {
		// The top 18 bits of the key select the table index.
		final int stringId = (int) (encoded >>> 46);
		// Already decoded entries, and entries already resolved to a Class, Field or Method,
		// return the index without further work.
		if(decodedStrings[stringId] != null) return stringId;
		if(!(cache[stringId] instanceof String)) return stringId;
		
        int shift = 0;
        // Six bits from 42 through 47 choose a shift; they overlap the two lowest index bits.
        final int salt = (int) (encoded >>> 42) & 63;
        // Each 6-bit value 0..62 maps to its own shift, and 63 takes the default branch.
        switch(salt){
        case 0: shift = 5; break;
        case 1: shift = 30; break;
        case 2: shift = 53; break;
        case 3: shift = 38; break;
        case 4: shift = 16; break;
        case 5: shift = 27; break;
        case 6: shift = 28; break;
        case 7: shift = 60; break;
        case 8: shift = 13; break;
        case 9: shift = 7; break;
        case 10: shift = 17; break;
        case 11: shift = 3; break;
        case 12: shift = 54; break;
        case 13: shift = 57; break;
        case 14: shift = 12; break;
        case 15: shift = 45; break;
        case 16: shift = 9; break;
        case 17: shift = 35; break;
        case 18: shift = 24; break;
        case 19: shift = 55; break;
        case 20: shift = 1; break;
        case 21: shift = 56; break;
        case 22: shift = 61; break;
        case 23: shift = 31; break;
        case 24: shift = 43; break;
        case 25: shift = 34; break;
        case 26: shift = 32; break;
        case 27: shift = 39; break;
        case 28: shift = 10; break;
        case 29: shift = 62; break;
        case 30: shift = 59; break;
        case 31: shift = 25; break;
        case 32: shift = 42; break;
        case 33: shift = 22; break;
        case 34: shift = 49; break;
        case 35: shift = 15; break;
        case 36: shift = 8; break;
        case 37: shift = 47; break;
        case 38: shift = 20; break;
        case 39: shift = 37; break;
        case 40: shift = 41; break;
        case 41: shift = 40; break;
        case 42: shift = 0; break;
        case 43: shift = 11; break;
        case 44: shift = 29; break;
        case 45: shift = 44; break;
        case 46: shift = 6; break;
        case 47: shift = 46; break;
        case 48: shift = 4; break;
        case 49: shift = 48; break;
        case 50: shift = 52; break;
        case 51: shift = 26; break;
        case 52: shift = 50; break;
        case 53: shift = 36; break;
        case 54: shift = 23; break;
        case 55: shift = 58; break;
        case 56: shift = 63; break;
        case 57: shift = 14; break;
        case 58: shift = 2; break;
        case 59: shift = 19; break;
        case 60: shift = 51; break;
        case 61: shift = 18; break;
        case 62: shift = 21; break;
        default: shift = 33; break;
        }
        
        // Six 7-bit fields are read from bit 35 down to bit 0, most significant first.
        final int[] rotors = new int[6];
        for (int i = 0; i < rotors.length; i++) {
            // Each field minus the shift is wrapped back into 0..127; e.g. a field of 10 with
            // shift 30 gives -20, which becomes 108.
            int offset = ((int) (encoded >>> 7 * (5 - i)) & 127) - shift;
            if (offset < 0) offset += 128; 
            rotors[i] = offset;
        }
        
        char[] data = ((String) cache[stringId]).toCharArray();
        for (int i = 0; i < data.length; i++) {
            int mask = rotors[i % rotors.length];
            // A zero mask ends the loop, so every character from that position on keeps its stored
            // value.
            if (mask == 0) break; 
            data[i] ^= mask;
        }
        
        // The cache entry still holds the stored String, which resolveClass, resolveField and
        // resolveMethod use as the sign that resolution is still needed.
        decodedStrings[stringId] = new String(data);
        return stringId;
	}

    /**
     * Turns a key into a Class, loading it by name once and reusing the cached Class afterwards.
     */
    private static Class resolveClass(long encoded) {
        Class ret = null;
        int stringId = decodeString(encoded);
        Object ref = cache[stringId];
        try {
            if (ref instanceof String) {
                String cd = decodedStrings[stringId];
                ret = java.lang.Class.forName(cd);
                // Replacing the String with the Class means the next call takes the direct return
                // below.
                cache[stringId] = ret;
                return ret;
            }
        } catch (Exception ex) {
            // Only the exception text survives; the cause is not attached.
            throw new RuntimeException(ex.toString());
        }
        return (Class) ref;
    }

    // Entry format: owner id, field name and type id, separated by '\b'.
    private static Field resolveField(long encoded) {
        Field ret;
        int stringId = decodeString(encoded);
        Object ref = cache[stringId];
        if (ref instanceof String) {
            String fd = decodedStrings[stringId];
            int p0 = fd.indexOf('\b');
            // Ids inside an entry are base-36 text that parses to a new long key, resolved
            // recursively through resolveClass.
            Class owner = resolveClass(Long.parseLong(fd.substring(0, p0), 36));
            p0 += 1;
            int p1 = fd.indexOf('\b', p0);
            String fieldName = fd.substring(p0, p1);
            p1 += 1;
            Class fieldType = resolveClass(Long.parseLong(fd.substring(p1), 36));
            Class scan = owner;
            
            // Checks each class's declared fields, then its interfaces depth-first, then moves to
            // the superclass, and stops with an error at java.lang.Object.
            while (true) {
                ret = GameMain.findDeclaredField(scan, fieldName, fieldType);
                if (ret != null) break;
                // A match in an interface is cached and returned at once, while a declared match
                // breaks out and is cached after the loop.
                Class[] intfs = scan.getInterfaces();
                if (intfs != null) {
                    for (int i = 0; i < intfs.length; i++) {
                        ret = GameMain.findFieldInInterfaces(intfs[i], fieldName, fieldType);
                        if (ret != null) {
                            cache[stringId] = ret;
                            return ret;
                        }
                    }
                }
                // Reaching Object with no match ends the search with a RuntimeException that names
                // owner, type and field.
                if (scan.getName().equals("java.lang.Object")) {
                    StringBuffer buf = new StringBuffer();
                    buf.append("NoSuchFieldException in ");
                    buf.append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(buf.toString());
                }
                scan = scan.getSuperclass();
                // A null superclass is replaced by the Class resolved from a fixed key, so the
                // walk continues from there instead of ending.
                if (scan == null) {
                    scan = resolveClass(252332611698167L);
                }
            }
            // The Field replaces the String, so later calls return it through the else branch.
            cache[stringId] = ret;
        } else {
            ret = (Field) ref;
        }
        return ret;
    }

    // Entry format: owner id, method name, parameter type ids and the return type id last, separated by '\b'.
    private static Method resolveMethod(long encoded) {
        Method ret;
        int stringId = decodeString(encoded);
        Object ref = cache[stringId];
        if (ref instanceof String) {
            String md = decodedStrings[stringId];
            int p0 = md.indexOf('\b');
            Class owner = resolveClass(Long.parseLong(md.substring(0, p0), 36));
            p0 += 1;
            int p1 = md.indexOf('\b', p0);
            String memberName = md.substring(p0, p1);
            // Counts the separators after the name: for "O\bn\bA\bB\bR\b" args is 3, giving two
            // parameters A and B and return type R, so every type id, the last included, must end
            // with '\b'.
            int args = -1;
            int p2 = p1;
            do {
                args += 1;
                p2 += 1;
            } while((p2 = md.indexOf('\b', p2)) > -1);

            // Sized args - 1 because the final id is the return type, not a parameter.
            Class<?>[] params = new Class[args - 1];
            Class<?> ret0 = null;
            p0 = p1 + 1;
            // ret0 ends up holding the last parsed type, which is the return type.
            for (int i = 0; i < args; i++) {
                p1 = md.indexOf('\b', p0);
                ret0 = resolveClass(Long.parseLong(md.substring(p0, p1), 36));
                if (i < (args - 1)) params[i] = ret0;
                p0 = p1 + 1;
            }

            Class scan = owner;
            // First pass: declared methods up the superclass chain, stopping at Object or at a
            // null superclass.
            do {
                if ((ret = GameMain.findDeclaredMethod(scan, memberName, ret0, args - 1, params)) != null) {
                    cache[stringId] = ret;
                    return ret;
                }
                if (scan.getName().equals("java.lang.Object")) break;
                // Here the fallback class is resolved but not used; the loop simply ends.
                if ((scan = scan.getSuperclass()) == null) {
                    resolveClass(252332611698167L);
                    break;
                }
            } while (true);
            scan = owner;
            // Second pass: interfaces of each class in the chain, searched depth-first, with the
            // same fixed-key fallback as resolveField when the superclass is null.
            do {
                Class[] intfs;
                if ((intfs = scan.getInterfaces()) != null) {
                	for (int i = 0; i < intfs.length; i++) {
                        if ((ret = GameMain.findMethodInInterfaces(intfs[i], memberName, ret0, args - 1, params)) != null) {
                            cache[stringId] = ret;
                            return ret;
                        }
                	}
                }

                if (scan.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((scan = scan.getSuperclass()) == null) {
                    scan = GameMain.resolveClass(252332611698167L);
                }
            } while (true);

            // Neither pass matched, so the error lists owner, return type, name and parameter
            // types.
            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchMethodException in ");
            buf.append(owner.getName()).append(' ').append(ret0.getName()).append(' ').append(memberName).append('(');

            for (int i = 0; i < (args - 1); ) {
                buf.append(params[i].getName());
                if (++i < (args - 1)) buf.append(", ");
            }

            buf.append(')');
            throw new RuntimeException(buf.toString());
        }

        ret = (Method) ref;
        return ret;
    }

    /**
     * Matches only fields declared directly on clazz, with an identical name and the exact same
     * type object.
     */
    private static Field findDeclaredField(Class clazz, String name, Class type) {
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            // Type identity with == means a subtype or boxed type does not match.
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }
    
    /**
     * Checks clazz itself, then each superinterface recursively, returning the first match in
     * declaration order.
     */
    private static Field findFieldInInterfaces(Class clazz, String name, Class type) {
        Field ret = GameMain.findDeclaredField(clazz, name, type);
        if (ret != null) return ret;
        Class[] intfs = clazz.getInterfaces();
        if (intfs != null) {
            for (int i = 0; i < intfs.length; i++) {
                ret = GameMain.findFieldInInterfaces(intfs[i], name, type);
                if (ret != null) {
                    return ret;
                }
            }
        }

        return null;
    }

    /**
     * A method matches only if name, return type and every parameter type are identical; the first
     * match in getDeclaredMethods order wins, and that order is not specified by the platform.
     */
    private static Method findDeclaredMethod(Class clazz, String name, Class ret, int paramsCount, Class[] params) {
        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods) {
        	if (method.getName().equals(name) && method.getReturnType() == ret) {
                Class<?>[] paramTypes = method.getParameterTypes();
                // The loop ends with i equal to paramsCount only when no parameter type differed.
                if (paramTypes.length == paramsCount) {
                    int i = 0;
                    for (; i < paramsCount; ++i) {
                        if (paramTypes[i] != params[i]) break;
                    }
                    if (i >= paramsCount) return method;
                }
            }
        }
        return null;
    }
    
    /**
     * Depth-first over clazz and its superinterfaces, using the same exact matching as
     * findDeclaredMethod.
     */
    private static Method findMethodInInterfaces(Class clazz, String name, Class ret, int paramsCount, Class[] params) {
        Method retM = GameMain.findDeclaredMethod(clazz, name, ret, paramsCount, params);
        if (retM != null) return retM;
        Class[] intfs = clazz.getInterfaces();
        if (intfs != null) {
            for (int i = 0; i < intfs.length; i++) {
                retM = GameMain.findMethodInInterfaces(intfs[i], name, ret, paramsCount, params);
                if (retM != null) {
                    return retM;
                }
            }
        }

        return null;
    }
    
    /**
     * Same unchecked rethrow as CallCell.pass, used by invokeBootstrap.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

	/**
	 * Builds the window around a new scene and starts it; a FlaggedException from setup is printed
	 * and main returns.
	 */
	public static void main(String[] args) {
		try {
			GameWindow2 game = new GameWindow2(new GameMain());
			// 800 by 600, with false passed as the third argument.
			game.setDisplayMode(800, 600, false);
			game.start();
		} catch (FlaggedException e) {
			e.printStackTrace();
		}
	}
}
