/*
 * Wraps one sound loaded through AudioManager and forwards play, stop and query calls to it, with
 * pitch multiplied by the manager's getSoundVolume value. Each constructor first initialises the
 * manager, then picks a branch by the lowercased ending of a name, comparing against Strings
 * returned by the text methods. The rest of the class links members lazily. Each text method
 * builds and caches a call site in CallSiteLinker.cells. bootstrap makes a MutableCallSite whose
 * first target gathers its arguments for a fallback handle. linkAndInvoke, which has the
 * fallback's shape, resolves a field or method from an encoded key in resolvedCache and
 * encodedNames, re-targets the site and makes the call.
 */
package app.linkage;

import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ResourceHandle3 {

	/** The loaded sound this handle plays */
	private Engine delegate;

	/**
	 * Per index, holds either a String still to be resolved or the Class, Field or Method it
	 * resolved to; a String entry is what marks an index as unresolved.
	 */
	private static final Object[] resolvedCache = new Object[5];
	/**
	 * Per index, the decoded text for the matching resolvedCache entry; non-null means decodeIndex
	 * has already run for that index and will not run again.
	 */
	private static final String[] encodedNames = new String[5];

	static {
		// Fills the caches before any static method of this class can resolve a key, since
		// decodeIndex and the resolve methods read both arrays without checks.
		initNames();
	}

	/**
	 * Loads a sound from a file name, picking the loader by the file ending.
	 * 
	 * @param filename
	 *            The name of the file to load
	 * @throws GameException
	 *             if the ending is not supported or loading fails
	 */
	public ResourceHandle3(String filename) throws GameException {
		// Runs before the try, so a failure while initialising propagates as is and is neither
		// logged nor wrapped.
		AudioManager.get().init();

		try {
			// Branches are tested in order and the first matching ending wins. A null filename
			// raises NullPointerException here, inside the try, so it is logged and rethrown as a
			// GameException like any other failure.
			if (filename.toLowerCase().endsWith(text0(3321, 302133724301230L)))
				delegate = AudioManager.get().load(filename);
			else if (filename.toLowerCase().endsWith(text1(3322, 302133724301230L)))
				delegate = AudioManager.get().load(filename);
			else if (filename.toLowerCase().endsWith(text2(3323, 302133724301230L)))
				delegate = AudioManager.get().load(filename);
			// two further endings are accepted without loading anything
			else if (!filename.toLowerCase().endsWith(text3(3324, 302133724301230L))
					&& !filename.toLowerCase().endsWith(text4(3325, 302133724301230L)))
				throw new GameException(text5(3326, 302133724301230L));
		} catch (Exception e) {
			// Any Exception from the try, including one raised by load, is logged first and then
			// replaced by a new GameException whose message ends with the name that was tested.
			ErrorLog.logException(e);

			throw new GameException(text6(3327, 302133724301230L) + filename);
		}
	}

	/**
	 * Loads a sound from a URL, picking the loader by the ending of its file
	 * part.
	 * 
	 * @param ref
	 *            The URL of the sound
	 * @throws GameException
	 *             if the ending is not supported or loading fails
	 */
	public ResourceHandle3(URL ref) throws GameException {
		AudioManager.get().init();

		// URL.getFile returns the path together with any query part, so for a URL with a query the
		// ending test sees the text after the question mark. A null ref fails here, outside the
		// try, and is not logged.
		String filename = ref.getFile();

		try {
			if (filename.toLowerCase().endsWith(text7(3314, 302133724301230L))) {
				// A stream is opened only in a loading branch; for the two endings accepted
				// without loading, no stream is opened at all.
				delegate = AudioManager.get().load(ref.openStream());
			} else if (filename.toLowerCase().endsWith(text8(3315, 302133724301230L))) {
				delegate = AudioManager.get().load(ref.openStream());
			} else if (filename.toLowerCase().endsWith(text9(3316, 302133724301230L))) {
				delegate = AudioManager.get().load(ref.openStream());
			} else if (!filename.toLowerCase().endsWith(text10(3317, 302133724301230L))
					&& !filename.toLowerCase().endsWith(text11(3318, 302133724301230L))) {
				// two further endings are accepted without loading anything
				throw new GameException(text12(3319, 302133724301230L));
			}
		} catch (Exception e) {
			ErrorLog.logException(e);
			throw new GameException(text13(3320, 302133724301230L) + filename);
		}
	}

	/**
	 * Loads a sound from a stream.
	 * 
	 * @param in
	 *            The input stream from where the sound should be read
	 * @param ref
	 *            The name of the resource, used to pick the loader by its ending
	 * @throws GameException
	 *             if the ending is not supported or loading fails
	 */
	public ResourceHandle3(InputStream in, String ref) throws GameException {
		// The stream is passed to the loader only in a loading branch; for the other accepted
		// endings it is left unread, and the caller keeps it.
		AudioManager.get().init();

		try {
			if (ref.toLowerCase().endsWith(text14(3307, 302133724301230L)))
				delegate = AudioManager.get().load(in);
			else if (ref.toLowerCase().endsWith(text15(3308, 302133724301230L)))
				delegate = AudioManager.get().load(in);
			else if (ref.toLowerCase().endsWith(text16(3309, 302133724301230L)))
				delegate = AudioManager.get().load(in);
			// two further endings are accepted without loading anything
			else if (!ref.toLowerCase().endsWith(text17(3310, 302133724301230L))
					&& !ref.toLowerCase().endsWith(text18(3311, 302133724301230L)))
				throw new GameException(text19(3312, 302133724301230L));
		} catch (Exception e) {
			ErrorLog.logException(e);
			throw new GameException(text20(3313, 302133724301230L) + ref);
		}
	}

	/**
	 * Renders this sound at volume and pitch 1.
	 */
	public void renderUnit() {
		// Delegates to renderScaled, so the actual pitch sent is 1 times the manager's
		// getSoundVolume value.
		renderScaled((float) 1.0, (float) 1.0);
	}

	/**
	 * Renders this sound with volume and pitch alteration
	 * 
	 * @param volume
	 *            The volume to alter
	 * @param pitch
	 *            The pitch to alter, scaled by the manager's pitch factor
	 */
	@SuppressWarnings("boxing")
	public void renderScaled(float volume, float pitch) {
		// The pitch argument is multiplied by AudioManager's getSoundVolume value before it is
		// passed on; for example pitch 2 with a value of 0.5 sends 1. Differs from playScaled only
		// in passing false rather than true as the third argument.
		delegate.play(volume, pitch * AudioManager.get().getSoundVolume(), false);
	}

	/**
	 * Plays this sound at volume and pitch 1.
	 */
	public void playUnit() {
		// Delegates to playScaled with both factors 1.
		playScaled((float) 1.0, (float) 1.0);
	}

	/**
	 * Plays this sound with volume and pitch alteration
	 * 
	 * @param volume
	 *            The volume to alter
	 * @param pitch
	 *            The pitch to alter, scaled by the manager's pitch factor
	 */
	public void playScaled(float volume, float pitch) {
		// Same scaling as renderScaled, but passes true as the third argument.
		delegate.play((volume), (pitch * AudioManager.get().getSoundVolume()), true);
	}

	/**
	 * Renders this sound with volume and pitch alteration and three further
	 * values passed on to the sound
	 * 
	 * @param volume
	 *            The volume to alter
	 * @param pitch
	 *            The pitch to alter, scaled by the manager's pitch factor
	 */
	@SuppressWarnings("boxing")
	public void drawRegion(float volume, float pitch, float rx, float ry, float rw) {
		// The three extra values are passed to the sound's six-argument play unchanged, after the
		// same scaling of pitch and the false flag used by renderScaled.
		delegate.play(volume, pitch * AudioManager.get().getSoundVolume(), false, rx, ry, rw);

	}

	/**
	 * Same as drawRegion with volume and pitch 1.
	 */
	@SuppressWarnings("boxing")
	public void playScaledOffset(float pitch, float volume, float pos) {
		// The parameters named pitch, volume and pos fill the three extra positions, not volume
		// and pitch. For example playScaledOffset(0.5, 2, 3) calls drawRegion(1, 1, 0.5, 2, 3),
		// which sends play(1, getSoundVolume(), false, 0.5, 2, 3).
		drawRegion((float) 1.0, (float) 1.0, (pitch), (volume), (pos));
	}

	/**
	 * Stop this sound entirely
	 */
	public void stop() {
		delegate.stop();
	}

	/**
	 * Check if this sound is running currently
	 * 
	 * @return True if the sound is playing
	 */
	public boolean isPlaying() {
		// Reports whatever the loaded sound reports; no state is kept in this class.
		return delegate.isPlaying();
	}

	/**
	 * Returns the cache index held in a key and, on the first call for an index whose
	 * resolvedCache entry is still a String, decodes that String into encodedNames. Later calls
	 * return at once, so decoding happens at most once per index.
	 */
	private static int decodeIndex(long key) {
		// The top 18 bits of the key give the index; it must be 0 to 4, the length of both arrays,
		// or the array reads below throw ArrayIndexOutOfBoundsException.
		int o = (int) (key >>> 46);
		if (encodedNames[o] != null)
			return o;
		// An entry that has already been replaced by a resolved object needs no decoding; the
		// caller reads that object directly.
		if (!(resolvedCache[o] instanceof String))
			return o;
		int shift;
		// Six bits starting at bit 42 select a shift from this fixed mapping; selector 63 reaches
		// the default branch.
		switch ((int) (key >>> 42 & 0x3FL)) {
		case 0:
			shift = 4;
			break;
		case 1:
			shift = 16;
			break;
		case 2:
			shift = 7;
			break;
		case 3:
			shift = 8;
			break;
		case 4:
			shift = 0;
			break;
		case 5:
			shift = 52;
			break;
		case 6:
			shift = 32;
			break;
		case 7:
			shift = 38;
			break;
		case 8:
			shift = 31;
			break;
		case 9:
			shift = 26;
			break;
		case 10:
			shift = 15;
			break;
		case 11:
			shift = 24;
			break;
		case 12:
			shift = 17;
			break;
		case 13:
			shift = 21;
			break;
		case 14:
			shift = 60;
			break;
		case 15:
			shift = 44;
			break;
		case 16:
			shift = 63;
			break;
		case 17:
			shift = 33;
			break;
		case 18:
			shift = 13;
			break;
		case 19:
			shift = 6;
			break;
		case 20:
			shift = 3;
			break;
		case 21:
			shift = 30;
			break;
		case 22:
			shift = 22;
			break;
		case 23:
			shift = 57;
			break;
		case 24:
			shift = 29;
			break;
		case 25:
			shift = 19;
			break;
		case 26:
			shift = 14;
			break;
		case 27:
			shift = 58;
			break;
		case 28:
			shift = 56;
			break;
		case 29:
			shift = 54;
			break;
		case 30:
			shift = 47;
			break;
		case 31:
			shift = 42;
			break;
		case 32:
			shift = 36;
			break;
		case 33:
			shift = 28;
			break;
		case 34:
			shift = 62;
			break;
		case 35:
			shift = 46;
			break;
		case 36:
			shift = 5;
			break;
		case 37:
			shift = 49;
			break;
		case 38:
			shift = 23;
			break;
		case 39:
			shift = 11;
			break;
		case 40:
			shift = 18;
			break;
		case 41:
			shift = 51;
			break;
		case 42:
			shift = 61;
			break;
		case 43:
			shift = 50;
			break;
		case 44:
			shift = 10;
			break;
		case 45:
			shift = 25;
			break;
		case 46:
			shift = 39;
			break;
		case 47:
			shift = 12;
			break;
		case 48:
			shift = 59;
			break;
		case 49:
			shift = 40;
			break;
		case 50:
			shift = 37;
			break;
		case 51:
			shift = 20;
			break;
		case 52:
			shift = 43;
			break;
		case 53:
			shift = 9;
			break;
		case 54:
			shift = 55;
			break;
		case 55:
			shift = 35;
			break;
		case 56:
			shift = 45;
			break;
		case 57:
			shift = 41;
			break;
		case 58:
			shift = 34;
			break;
		case 59:
			shift = 53;
			break;
		case 60:
			shift = 2;
			break;
		case 61:
			shift = 27;
			break;
		case 62:
			shift = 1;
			break;
		default:
			shift = 48;
			break;
		}
		// The low 42 bits hold six 7-bit groups, the highest group first, each reduced by the
		// shift and wrapped into 0 to 127.
		int salt[] = new int[6];
		for (int i = 0; i < 6; i++) {
			// For example a group value of 5 with shift 16 gives 5 - 16 = -11, and adding 128
			// gives 117. Since a shift is at most 63, one addition of 128 always brings a negative
			// result back into range.
			int t = (int) (key >>> 7 * (5 - i) & 0x7F) - shift;
			if (t < 0)
				t += 128;
			salt[i] = t;
		}
		char encoded[] = ((String) resolvedCache[o]).toCharArray();
		// Chars are XORed with the six values in turn, cycling every six characters.
		for (int i = 0; i < encoded.length; i++) {
			int j = i % salt.length;
			int m = salt[j];
			// A zero value ends the loop, so from that position on the characters are kept
			// unchanged.
			if (m == 0)
				break;
			encoded[i] = (char) (encoded[i] ^ m);
		}
		// Stored even when the loop ended early, so encodedNames[o] being non-null is what stops a
		// second decode.
		encodedNames[o] = new String(encoded);
		return o;
	}

	private static String text0(int keyThing, long key) {
		int o = 0;
		// Cell 0 belongs to this method alone. The first call links a call site and keeps it, and
		// later calls reuse the kept cell.
		CallSiteLinker callSx = CallSiteLinker.cells.get(o);
		if (callSx == null) {
			try {
				// site invokes the bootstrap handle with the lookup, the name and textType, and
				// rejects any result that is not a CallSite or whose target type differs from
				// textType.
				callSx = CallSiteLinker.keep(o,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
			} catch (LinkageError e) {
				// A linking failure is stored in the cell too, so every later call rethrows the
				// same LinkageError through get instead of retrying.
				callSx = CallSiteLinker.keep(o, null, e);
			}
		}
		String result = null;
		try {
			// invokeExact needs the call's types to match the target exactly; the String cast and
			// the int and long arguments give the shape textType describes, which site has already
			// checked.
			result = (String) ((CallSite) callSx.get()).getTarget().invokeExact(keyThing, key);
		} catch (Throwable e) {
			// pass rethrows the Throwable unchanged and unchecked; the throw keyword only
			// satisfies the compiler, since pass never returns.
			throw CallSiteLinker.pass(e);
		}
		return result;
	}

	private static MethodHandle bootstrapHandle() {
		// Cell 1 caches the bootstrap handle shared by all text methods, so the static lookup runs
		// at most once, or its failure is kept.
		int o = 1;
		CallSiteLinker result2 = CallSiteLinker.cells.get(o);
		if (result2 == null) {
			try {
				result2 = CallSiteLinker.keep(o,
						MethodHandles.lookup().findStatic(ResourceHandle3.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				// failure turns the reflective exception into the matching LinkageError, so the
				// cell holds the same kind of error as a LinkageError caught below.
				result2 = CallSiteLinker.keep(o, null, CallSiteLinker.failure(e));
			} catch (LinkageError e) {
				result2 = CallSiteLinker.keep(o, null, e);
			}
		}
		return (MethodHandle) result2.get();
	}

	private static MethodType bootstrapType() {
		// The shape of a bootstrap method: lookup, name and call type in, a CallSite out; the
		// bootstrap method of this class has this shape.
		return MethodType.methodType(CallSite.class,
				new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, });
	}

	private static MethodType textType() {
		// The call shape of every text method: an int and a long in, a String out.
		return MethodType.methodType(String.class, new Class[] { int.class, long.class });
	}

	private static String text1(int keyThing, long key) {
		// Cell 2, so this call site is linked and cached apart from text0's; each text method
		// below uses the next cell in turn, up to cell 21 for text20.
		int o = 2;
		CallSiteLinker callSx = CallSiteLinker.cells.get(o);
		if (callSx == null) {
			try {
				callSx = CallSiteLinker.keep(o,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
			} catch (LinkageError e) {
				callSx = CallSiteLinker.keep(o, null, e);
			}
		}
		String result = null;
		try {
			result = (String) ((CallSite) callSx.get()).getTarget().invokeExact(keyThing, key);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
		return result;
	}

	private static String text2(int keyThing, long key) {
		int o = 3;
		CallSiteLinker callSx = CallSiteLinker.cells.get(o);
		if (callSx == null) {
			try {
				callSx = CallSiteLinker.keep(o,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
			} catch (LinkageError e) {
				callSx = CallSiteLinker.keep(o, null, e);
			}
		}
		String result = null;
		try {
			result = (String) ((CallSite) callSx.get()).getTarget().invokeExact(keyThing, key);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
		return result;
	}

	private static String text3(int keyThing, long key) {
		int o = 4;
		CallSiteLinker callSx = CallSiteLinker.cells.get(o);
		if (callSx == null) {
			try {
				callSx = CallSiteLinker.keep(o,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
			} catch (LinkageError e) {
				callSx = CallSiteLinker.keep(o, null, e);
			}
		}
		String result = null;
		try {
			result = (String) ((CallSite) callSx.get()).getTarget().invokeExact(keyThing, key);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
		return result;
	}

	private static String text4(int keyThing, long key) {
		int o = 5;
		CallSiteLinker callSx = CallSiteLinker.cells.get(o);
		if (callSx == null) {
			try {
				callSx = CallSiteLinker.keep(o,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
			} catch (LinkageError e) {
				callSx = CallSiteLinker.keep(o, null, e);
			}
		}
		String result = null;
		try {
			result = (String) ((CallSite) callSx.get()).getTarget().invokeExact(keyThing, key);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
		return result;
	}

	private static String text5(int keyThing, long key) {
		int o = 6;
		CallSiteLinker callSx = CallSiteLinker.cells.get(o);
		if (callSx == null) {
			try {
				callSx = CallSiteLinker.keep(o,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
			} catch (LinkageError e) {
				callSx = CallSiteLinker.keep(o, null, e);
			}
		}
		String result = null;
		try {
			result = (String) ((CallSite) callSx.get()).getTarget().invokeExact(keyThing, key);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
		return result;
	}

	private static String text6(int keyThing, long key) {
		int o = 7;
		CallSiteLinker callSx = CallSiteLinker.cells.get(o);
		if (callSx == null) {
			try {
				callSx = CallSiteLinker.keep(o,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
			} catch (LinkageError e) {
				callSx = CallSiteLinker.keep(o, null, e);
			}
		}
		String result = null;
		try {
			result = (String) ((CallSite) callSx.get()).getTarget().invokeExact(keyThing, key);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
		return result;
	}

	private static String text7(int keyThing, long key) {
		int o = 8;
		CallSiteLinker callSx = CallSiteLinker.cells.get(o);
		if (callSx == null) {
			try {
				callSx = CallSiteLinker.keep(o,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
			} catch (LinkageError e) {
				callSx = CallSiteLinker.keep(o, null, e);
			}
		}
		String result = null;
		try {
			result = (String) ((CallSite) callSx.get()).getTarget().invokeExact(keyThing, key);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
		return result;
	}

	private static String text8(int keyThing, long key) {
		int o = 9;
		CallSiteLinker callSx = CallSiteLinker.cells.get(o);
		if (callSx == null) {
			try {
				callSx = CallSiteLinker.keep(o,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
			} catch (LinkageError e) {
				callSx = CallSiteLinker.keep(o, null, e);
			}
		}
		String result = null;
		try {
			result = (String) ((CallSite) callSx.get()).getTarget().invokeExact(keyThing, key);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
		return result;
	}

	private static String text9(int keyThing, long key) {
		int o = 10;
		CallSiteLinker callSx = CallSiteLinker.cells.get(o);
		if (callSx == null) {
			try {
				callSx = CallSiteLinker.keep(o,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
			} catch (LinkageError e) {
				callSx = CallSiteLinker.keep(o, null, e);
			}
		}
		String result = null;
		try {
			result = (String) ((CallSite) callSx.get()).getTarget().invokeExact(keyThing, key);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
		return result;
	}

	private static String text10(int keyThing, long key) {
		int o = 11;
		CallSiteLinker callSx = CallSiteLinker.cells.get(o);
		if (callSx == null) {
			try {
				callSx = CallSiteLinker.keep(o,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
			} catch (LinkageError e) {
				callSx = CallSiteLinker.keep(o, null, e);
			}
		}
		String result = null;
		try {
			result = (String) ((CallSite) callSx.get()).getTarget().invokeExact(keyThing, key);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
		return result;
	}

	private static String text11(int keyThing, long key) {
		int o = 12;
		CallSiteLinker callSx = CallSiteLinker.cells.get(o);
		if (callSx == null) {
			try {
				callSx = CallSiteLinker.keep(o,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
			} catch (LinkageError e) {
				callSx = CallSiteLinker.keep(o, null, e);
			}
		}
		String result = null;
		try {
			result = (String) ((CallSite) callSx.get()).getTarget().invokeExact(keyThing, key);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
		return result;
	}

	private static String text12(int keyThing, long key) {
		int o = 13;
		CallSiteLinker callSx = CallSiteLinker.cells.get(o);
		if (callSx == null) {
			try {
				callSx = CallSiteLinker.keep(o,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
			} catch (LinkageError e) {
				callSx = CallSiteLinker.keep(o, null, e);
			}
		}
		String result = null;
		try {
			result = (String) ((CallSite) callSx.get()).getTarget().invokeExact(keyThing, key);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
		return result;
	}

	private static String text13(int keyThing, long key) {
		int o = 14;
		CallSiteLinker callSx = CallSiteLinker.cells.get(o);
		if (callSx == null) {
			try {
				callSx = CallSiteLinker.keep(o,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
			} catch (LinkageError e) {
				callSx = CallSiteLinker.keep(o, null, e);
			}
		}
		String result = null;
		try {
			result = (String) ((CallSite) callSx.get()).getTarget().invokeExact(keyThing, key);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
		return result;
	}

	private static String text14(int keyThing, long key) {
		int o = 15;
		CallSiteLinker callSx = CallSiteLinker.cells.get(o);
		if (callSx == null) {
			try {
				callSx = CallSiteLinker.keep(o,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
			} catch (LinkageError e) {
				callSx = CallSiteLinker.keep(o, null, e);
			}
		}
		String result = null;
		try {
			result = (String) ((CallSite) callSx.get()).getTarget().invokeExact(keyThing, key);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
		return result;
	}

	private static String text15(int keyThing, long key) {
		int o = 16;
		CallSiteLinker callSx = CallSiteLinker.cells.get(o);
		if (callSx == null) {
			try {
				callSx = CallSiteLinker.keep(o,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
			} catch (LinkageError e) {
				callSx = CallSiteLinker.keep(o, null, e);
			}
		}
		String result = null;
		try {
			result = (String) ((CallSite) callSx.get()).getTarget().invokeExact(keyThing, key);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
		return result;
	}

	private static String text16(int keyThing, long key) {
		int o = 17;
		CallSiteLinker callSx = CallSiteLinker.cells.get(o);
		if (callSx == null) {
			try {
				callSx = CallSiteLinker.keep(o,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
			} catch (LinkageError e) {
				callSx = CallSiteLinker.keep(o, null, e);
			}
		}
		String result = null;
		try {
			result = (String) ((CallSite) callSx.get()).getTarget().invokeExact(keyThing, key);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
		return result;
	}

	private static String text17(int keyThing, long key) {
		int o = 18;
		CallSiteLinker callSx = CallSiteLinker.cells.get(o);
		if (callSx == null) {
			try {
				callSx = CallSiteLinker.keep(o,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
			} catch (LinkageError e) {
				callSx = CallSiteLinker.keep(o, null, e);
			}
		}
		String result = null;
		try {
			result = (String) ((CallSite) callSx.get()).getTarget().invokeExact(keyThing, key);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
		return result;
	}

	private static String text18(int keyThing, long key) {
		int o = 19;
		CallSiteLinker callSx = CallSiteLinker.cells.get(o);
		if (callSx == null) {
			try {
				callSx = CallSiteLinker.keep(o,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
			} catch (LinkageError e) {
				callSx = CallSiteLinker.keep(o, null, e);
			}
		}
		String result = null;
		try {
			result = (String) ((CallSite) callSx.get()).getTarget().invokeExact(keyThing, key);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
		return result;
	}

	private static String text19(int keyThing, long key) {
		int o = 20;
		CallSiteLinker callSx = CallSiteLinker.cells.get(o);
		if (callSx == null) {
			try {
				callSx = CallSiteLinker.keep(o,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
			} catch (LinkageError e) {
				callSx = CallSiteLinker.keep(o, null, e);
			}
		}
		String result = null;
		try {
			result = (String) ((CallSite) callSx.get()).getTarget().invokeExact(keyThing, key);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
		return result;
	}

	private static String text20(int keyThing, long key) {
		int o = 21;
		CallSiteLinker callSx = CallSiteLinker.cells.get(o);
		if (callSx == null) {
			try {
				callSx = CallSiteLinker.keep(o,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
			} catch (LinkageError e) {
				callSx = CallSiteLinker.keep(o, null, e);
			}
		}
		String result = null;
		try {
			result = (String) ((CallSite) callSx.get()).getTarget().invokeExact(keyThing, key);
		} catch (Throwable e) {
			throw CallSiteLinker.pass(e);
		}
		return result;
	}

	/**
	 * Returns the Field for a key, decoding and searching only on the first request for its index
	 * and returning the cached Field afterwards.
	 */
	private static Field resolveField(long key) {
		int o = decodeIndex(key);
		Object cached = resolvedCache[o];
		if (!(cached instanceof String)) {
			return (Field) cached;
		}
		// entry layout: owner class key, name, field type key, separated by char 8
		String encoded = encodedNames[o];
		// Parses the decoded text into three parts split on char 8. The two class keys are base-36
		// numbers (Character.MAX_RADIX is 36); for example the text 2s is 2 * 36 + 28 = 100.
		int i = 0;
		int j = encoded.indexOf(8, i);
		Class<?> currentClass;
		currentClass = resolveClass(Long.parseLong(encoded.substring(i, j), Character.MAX_RADIX));
		i = j + 1;
		j = encoded.indexOf(8, i);
		String name = encoded.substring(i, j);
		i = j + 1;
		Class<?> fieldType = resolveClass(Long.parseLong(encoded.substring(i), Character.MAX_RADIX));
		// Search order per class: its own declared fields, then each interface depth-first, then
		// the superclass; java.lang.Object is itself searched before the loop gives up.
		Class<?> searched = currentClass;
		while (true) {
			Field field = findDeclaredField(searched, name, fieldType);
			if (field != null) {
				// Replacing the String with the Field makes later calls for this index return at
				// the cached check above.
				resolvedCache[o] = field;
				return field;
			}
			Class<?>[] ifaces = searched.getInterfaces();
			if (ifaces != null) {
				for (int k = 0; k < ifaces.length; k++) {
					field = findFieldInHierarchy(ifaces[k], name, fieldType);
					if (field != null) {
						resolvedCache[o] = field;
						return field;
					}
				}
			}
			// The lookup fails with a RuntimeException naming owner, type and field once Object
			// has been searched without a match.
			if (searched.getName().equals("java.lang.Object")) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("NoSuchFieldException in ").append(currentClass.getName()).append(' ')
						.append(fieldType.getName()).append(' ').append(name);
				throw new RuntimeException(buffer.toString());
			}
			searched = searched.getSuperclass();
			// A null superclass, as for an interface owner, makes the search continue in the class
			// resolved from a fixed key rather than stopping.
			if (searched == null) {
				searched = resolveClass(219147638587321L);
			}
		}
	}

	/**
	 * Returns the Class for a key, loading it by the decoded name with Class.forName on the first
	 * request and caching it in place of the String.
	 */
	private static Class resolveClass(long x) {
		int o = decodeIndex(x);
		Object cached = resolvedCache[o];
		if (!(cached instanceof String)) {
			return (Class) cached;
		}
		Class<?> resolved = null;
		try {
			String encoded = encodedNames[o];
			// Index 1 never reaches this line, because initNames stores a Class there, which the
			// cached check returns first.
			resolved = Class.forName(encoded);
			resolvedCache[o] = resolved;
		} catch (Exception cnfe) {
			// Any loading failure becomes a RuntimeException carrying only the original's text,
			// not the original exception as a cause.
			throw new RuntimeException(cnfe.toString());
		}
		return resolved;
	}

	private static Method findMethodInHierarchy(Class type, String name, Class returnType, int paramCount,
			Class params[]) {
		// Looks in the given type's declared methods first, then recurses into each interface in
		// getInterfaces order; superclasses are not visited here.
		Method method = findDeclaredMethod(type, name, returnType, paramCount, params);
		if (method != null) {
			return method;
		}
		Class ifaces[] = type.getInterfaces();
		if (ifaces != null) {
			for (int i = 0; i < ifaces.length; i++) {
				method = findMethodInHierarchy(ifaces[i], name, returnType, paramCount, params);
				if (method != null) {
					return method;
				}
			}
		}
		return null;
	}

	private static Field findFieldInHierarchy(Class type, String name, Class fieldType) {
		Field field;
		// Same depth-first order as findMethodInHierarchy, applied to fields.
		field = findDeclaredField(type, name, fieldType);
		if (field != null) {
			return field;
		}
		Class<?>[] ifaces = type.getInterfaces();
		if (ifaces != null) {
			for (int i = 0; i < ifaces.length; i++) {
				field = findFieldInHierarchy(ifaces[i], name, fieldType);
				if (field != null) {
					return field;
				}
			}
		}
		return null;
	}

	private static void initNames() {
		// Indices 0, 2, 3 and 4 start as Strings, so they count as unresolved and are decoded on
		// first use.
		resolvedCache[0] = "";
		// Index 1 starts resolved: its entry is already a Class, and its decoded name is preset,
		// so decodeIndex returns at once for it.
		resolvedCache[1] = int.class;
		encodedNames[1] = "java/lang/Integer";
		resolvedCache[2] = "";
		resolvedCache[3] = "";
		resolvedCache[4] = "";
	}

	/**
	 * Returns the Method for a key, searching once per index and caching the result in
	 * resolvedCache.
	 */
	private static Method resolveMethod(long key) {
		int o = decodeIndex(key);
		Object cached = resolvedCache[o];
		if (!(cached instanceof String)) {
			return (Method) cached;
		}
		// entry layout: owner class key, name, parameter type keys, return type
		// key, separated by char 8
		String encoded = encodedNames[o];
		int i = 0;
		int j = encoded.indexOf(8, i);
		Class<?> currentClass;
		currentClass = resolveClass(Long.parseLong(encoded.substring(i, j), Character.MAX_RADIX));
		i = j + 1;
		j = encoded.indexOf(8, i);
		String name = encoded.substring(i, j);
		// Counts separators after the name. Each type key, the last included, is followed by char
		// 8, so the count m equals the number of type keys. For example, with one parameter the
		// text after the name holds two terminated keys, m is 2 and paramCount is 1.
		int m = -1;
		int k = j;
		do {
			m++;
			k++;
		} while ((k = encoded.indexOf(8, k)) > -1);
		int paramCount = m - 1;
		Class<?> params[] = new Class[paramCount];
		Class<?> returnType = null;
		i = j + 1;
		// All m keys are parsed in order; the first paramCount go into params, and the last one
		// read stays in returnType.
		for (int index = 0; index < m; index++) {
			j = encoded.indexOf(8, i);
			returnType = resolveClass(Long.parseLong(encoded.substring(i, j), Character.MAX_RADIX));
			if (index < paramCount) {
				params[index] = returnType;
			}
			i = j + 1;
		}

		Class searched = currentClass;
		while (true) {
			// First pass: declared methods along the superclass chain, matched on exact name,
			// return type and parameter types.
			Method method = findDeclaredMethod(searched, name, returnType, paramCount, params);
			if (method != null) {
				resolvedCache[o] = method;
				return method;
			}
			if (searched.getName().equals("java.lang.Object")) {
				break;
			}
			// An owner with no superclass, such as an interface, resolves the class for a fixed
			// key, which loads it into the cache, and then ends this pass.
			if ((searched = searched.getSuperclass()) == null) {
				resolveClass(219147638587321L);
				break;
			}
		}

		// Second pass: the interfaces of the owner and of each superclass in turn, each searched
		// depth-first, until Object's interfaces have been checked.
		Class<?> ifaceOwner = currentClass;
		while (true) {
			Class<?>[] ifaces = ifaceOwner.getInterfaces();
			if (ifaces != null) {
				for (int index = 0; index < ifaces.length; index++) {
					Method method = findMethodInHierarchy(ifaces[index], name, returnType, paramCount, params);
					if (method != null) {
						resolvedCache[o] = method;
						return method;
					}
				}
			}
			if (ifaceOwner.getName().equals("java.lang.Object")) {
				break;
			}
			if ((ifaceOwner = ifaceOwner.getSuperclass()) == null) {
				ifaceOwner = resolveClass(219147638587321L);
			}
		}

		// Neither pass matched, so the lookup fails with a RuntimeException listing owner, return
		// type, name and parameter types.
		StringBuffer buffer = new StringBuffer();
		buffer.append("NoSuchMethodException in ").append(currentClass.getName()).append(' ')
				.append(returnType.getName()).append(' ').append(name).append('(');
		int index = 0;
		while (index < paramCount) {
			buffer.append(params[index].getName());
			if (++index < paramCount) {
				buffer.append(", ");
			}
		}
		buffer.append(')');
		throw new RuntimeException(buffer.toString());
	}

	private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String kind,
			MethodType type, Object[] args) {
		try {
			// The last argument of every call through the site is the long key that selects the
			// member.
			MethodHandle handle = resolveHandle(lookup, site, kind, type, ((Long) args[args.length - 1]).longValue());
			// Re-targeting the site means later calls go straight to the resolved member without
			// resolving it again; explicitCastArguments fits the handle to the site's exact type.
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			// This first call is made directly on the resolved handle, with the collected
			// arguments spread back out, long key included.
			return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable thrown) {
			// Any Throwable from resolving or from the call reaches the caller unchanged and
			// unchecked.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Creates a call site whose target type is exactly the requested type, so the check in
	 * CallSiteLinker.site passes.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String kind, MethodType type) {
		MutableCallSite site = new MutableCallSite(type);
		try {
			// The first target gathers every call argument into an Object array and prepends
			// lookup, site, kind and type, matching the fallback's parameter order;
			// explicitCastArguments then restores the site's type.
			site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(
					fallbackHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, kind, type),
					type));
			return site;
		} catch (Exception e) {
			// The message carries the kind and type, with the original exception kept as the
			// cause.
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(kind).append(" : ")
					.append(type.toString()).toString(), e);
		}
	}

	private static Method findDeclaredMethod(Class type, String name, Class returnType, int paramCount,
			Class[] params) {
		for (Method method : type.getDeclaredMethods()) {
			// Matching uses == on the return type and on each parameter type, so a subtype or a
			// boxed type never counts as a match.
			if (method.getName().equals(name) && method.getReturnType() == returnType) {
				Class[] parameterTypes = method.getParameterTypes();
				if (parameterTypes.length == paramCount) {
					int i = 0;
					while (true) {
						if (i >= paramCount) {
							return method;
						}
						if (parameterTypes[i] != params[i]) {
							break;
						}
						i++;
					}
				}
			}
		}
		return null;
	}

	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind,
			MethodType type, long key) {
		// the first char of kind selects field access or the kind of method call
		char op = kind.charAt(0);
		Field field = null;
		Method method = null;
		try {
			MethodHandle handle;
			// The four field codes select, in the order tested below, getter, setter, static
			// getter and static setter; every other code is treated as a method call.
			if (op != 'H' && op != '\u00cf' && op != 'Q' && op != '\u00e7') {
				method = resolveMethod(key);
				Class declaringClass = method.getDeclaringClass();
				String name = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				// Of the method codes, one gives a virtual lookup and one a static lookup; any
				// other code falls through to findSpecial.
				if (op == '\u00c8') {
					handle = lookup.findVirtual(declaringClass, name, methodType);
				} else if (op == '\u00e6') {
					handle = lookup.findStatic(declaringClass, name, methodType);
				} else {
					// findSpecial uses the declaring class as caller, so the call binds to that
					// exact implementation without virtual dispatch.
					handle = lookup.findSpecial(declaringClass, name, methodType, declaringClass);
				}
			} else {
				field = resolveField(key);
				Class declaringClass = field.getDeclaringClass();
				String name = field.getName();
				Class fieldType = field.getType();
				if (op == 'H') {
					handle = lookup.findGetter(declaringClass, name, fieldType);
				} else if (op == '\u00cf') {
					handle = lookup.findSetter(declaringClass, name, fieldType);
				} else if (op == 'Q') {
					handle = lookup.findStaticGetter(declaringClass, name, fieldType);
				} else {
					handle = lookup.findStaticSetter(declaringClass, name, fieldType);
				}
			}
			// Drops the trailing long key, so the handle accepts the site's full argument list
			// while the member never sees the key.
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
		} catch (Exception e) {
			// The message names the exception type, the member if one was resolved, and the
			// exception text; the original exception is not kept as the cause.
			StringBuilder builder = new StringBuilder();
			builder.append(e.getClass().getName()).append(" : ")
					.append(field != null ? field.toString() : method != null ? method.toString() : " null ")
					.append(" : ").append(e.toString());
			throw new RuntimeException(builder.toString());
		}
	}

	private static Field findDeclaredField(Class type, String name, Class fieldType) {
		// Only fields declared on this exact class are checked, matched on name and exact type.
		for (Field field : type.getDeclaredFields()) {
			if (field.getName().equals(name) && field.getType() == fieldType) {
				return field;
			}
		}
		return null;
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Rethrows any Throwable without wrapping. The unchecked cast to T lets checked exceptions
		// pass without a throws clause, and the declared return type lets callers write throw.
		throw (T) thrown;
	}

	private static MethodHandle fallbackHandle() {
		// Cell 22, the last of the 23 cells, caches the fallback handle used by bootstrap.
		int o = 22;
		CallSiteLinker result2 = CallSiteLinker.cells.get(o);
		if (result2 == null) {
			try {
				result2 = CallSiteLinker.keep(o,
						MethodHandles.lookup().findStatic(ResourceHandle3.class, "", fallbackType()), null);
			} catch (ReflectiveOperationException e) {
				result2 = CallSiteLinker.keep(o, null, CallSiteLinker.failure(e));
			} catch (LinkageError e) {
				result2 = CallSiteLinker.keep(o, null, e);
			}
		}
		return (MethodHandle) result2.get();
	}

	private static MethodType fallbackType() {
		// The fallback's shape: lookup, call site, kind, call type and all call arguments in one
		// array; linkAndInvoke has this shape.
		return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class,
				String.class, MethodType.class, Object[].class });
	}

	private static final class CallSiteLinker {
		/**
		 * Indices 0 to 22: cell 0 for text0, 1 for the bootstrap handle, 2 to 21 for text1 to
		 * text20, and 22 for the fallback handle.
		 */
		static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(23);

		/**
		 * The linked object, either a CallSite or a MethodHandle; null when linking failed.
		 */
		final Object value;

		/**
		 * The failure from linking, rethrown by get each time the cell is read.
		 */
		final LinkageError error;

		CallSiteLinker(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinker keep(int n, Object value, LinkageError error) {
			// Only the first value stored in a cell stays. A racing thread's value is discarded,
			// and every caller gets back the one that stayed.
			cells.compareAndSet(n, null, new CallSiteLinker(value, error));
			return cells.get(n);
		}

		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		static Object site(MethodHandle boot, Object... args) {
			Object r;
			try {
				// invokeWithArguments adapts the arguments to the bootstrap handle, so the Object
				// varargs can carry lookup, name and type.
				r = boot.invokeWithArguments(args);
				if (!(r instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) r).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return r;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static Object constant(MethodHandle boot, Object... args) {
			try {
				// Rejects a bootstrap handle that does not take a Lookup first and at least two
				// parameters.
				if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				// The bootstrap's result passes through an identity handle for the class in
				// args[2], so it is converted to that type as invoke allows.
				MethodHandle id = MethodHandles.identity((Class<?>) args[2]);
				return id.invoke(boot.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static LinkageError failure(ReflectiveOperationException e) {
			// A LinkageError cause is returned as is, without a new wrapper.
			if (e.getCause() instanceof LinkageError)
				return (LinkageError) e.getCause();
			// IncompatibleClassChangeError is the default, replaced by the more specific error
			// when the exception type matches.
			LinkageError r = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException)
				r = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException)
				r = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException)
				r = new NoSuchFieldError(e.getMessage());
			// The new error's cause is the original exception's cause when there is one, otherwise
			// the exception itself.
			r.initCause(e.getCause() == null ? e : e.getCause());
			return r;
		}

		static <E extends Throwable> RuntimeException pass(Throwable th) throws E {
			// The same unchecked rethrow as sneakyThrow, used by the text methods.
			throw (E) th;
		}
	}

}
