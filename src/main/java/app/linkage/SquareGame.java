/*
 * Draws a small square path textured with a sprite inside a game window, and carries its own
 * reflective linking machinery. Coded text in valueCache is turned into names by decodeSlot.
 * resolveClass, resolveField and resolveMethod parse and look up those names, caching each
 * resolved Class, Field or Method back into the same slot. bootstrapCallSite builds a
 * MutableCallSite whose first call runs bootstrap, which turns the selector and slot key into a
 * getter, setter or method handle and rewires the site to it. invokeSite and the bootstrapMethod
 * helpers keep their results in CallLinkage cells, so the first stored handle or failure is reused
 * on later calls.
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

/**
 * Scene whose init builds the square and sprite, whose render draws them each frame, and whose
 * update does nothing.
 */
public class SquareGame extends BaseScene {

	/**
	 * Closed four-point outline filled in init; render textures it with sprite.
	 */
	private Polyline path = new Polyline();

	/**
	 * Set in init from text obtained through invokeSite; null until init runs, so render relies on
	 * init having been called first.
	 */
	private Sprite sprite;
	/**
	 * Per slot, either still-coded String text or the resolved Class, Field or Method that
	 * replaces it; the instanceof String check is what marks a slot as unresolved.
	 */
	private static final Object[] valueCache = new Object[5];
	/**
	 * Decoded text per slot, filled lazily by decodeSlot; a non-null entry tells decodeSlot the
	 * slot is already decoded.
	 */
	private static final String[] nameCache = new String[5];
	static {
		// The tables must be seeded before any static resolver runs, hence the static initializer.
		initTables();
	}

	public SquareGame() {
		// Passes text looked up by number through Strings.get to BaseScene.
		super(Strings.get(925));
	}

	public static void main(String[] args) {
		try {
			GameWindow2 gw = new GameWindow2(new app.linkage.SquareGame());
			gw.setDisplayMode(800, 600, false);
			gw.start();
		} catch (FlaggedException er) {
			// A FlaggedException from window setup or start is printed rather than propagated.
			er.printStackTrace();
		}
	}

	/**
	 * Returns the Field for a slot key by splitting the slot's decoded text on char 8 into three
	 * parts: owner class key, field name and field type key. Each class key is a base-36 long
	 * passed back to resolveClass. It searches the owner's declared fields, then its interfaces
	 * recursively, then climbs superclasses; the result is cached in valueCache, so later calls
	 * return it directly.
	 */
	private static Field resolveField(final long fsite) {
		final int fidx = decodeSlot(fsite);
		final Object o;
		if ((o = valueCache[fidx]) instanceof String) {
			final String call;
			int mark, start = 0;
			Class<?> objc, rcls;
			final String sig = (call = nameCache[fidx])
					.substring(start, mark = call.indexOf(8, start));
			objc = resolveClass(Long.parseLong(sig, 36));
			final String fnam = call.substring(start = mark + 1,
					mark = call.indexOf(8, start));
			rcls = resolveClass(Long.parseLong(
					call.substring(start = mark + 1), 36));
			Field f;
			Class<?> cur = objc;
			// search for field in declaredFields, interfaces & superclass
			while ((f = matchField(cur, fnam, rcls)) == null) {
				Class<?>[] sif;
				if ((sif = cur.getInterfaces()) != null) {
					for (int i = 0; i < sif.length; i++) {
						if ((f = findFieldIn(sif[i], fnam, rcls)) != null) {
							valueCache[fidx] = f;
							return f;
						}
					}
				}
				// Reaching Object without a match ends the search with a RuntimeException naming
				// owner, type and field.
				if (cur.getName().equals("java.lang.Object")) {
					final StringBuffer work = new StringBuffer();
					work.append("NoSuchFieldException in ")
							.append(objc.getName()).append(' ')
							.append(rcls.getName()).append(' ').append(fnam);
					throw new RuntimeException(work.toString());
				}
				// When getSuperclass gives null, the search continues from a fixed class resolved
				// through another slot key instead of stopping.
				if ((cur = cur.getSuperclass()) == null) {
					cur = resolveClass(241841726927557L);
				}
			}
			valueCache[fidx] = f;
			return f;
		}
		return (Field) o;
	}

	/**
	 * Depth-first search for a method declared in cls or any interface it extends, returning the
	 * first match; superclasses are not visited here, since resolveMethod climbs those itself.
	 */
	private static Method findMethodIn(Class<?> cls, String meth, Class<?> rcls,
			int p, Class<?>[] pcls) {
		Method m;
		if ((m = matchMethod(cls, meth, rcls, p, pcls)) != null) {
			return m;
		}
		Class<?>[] sif;
		if ((sif = cls.getInterfaces()) != null) {
			for (int i = 0; i < sif.length; i++) {
				if ((m = findMethodIn(sif[i], meth, rcls, p, pcls)) != null) {
					return m;
				}
			}
		}
		return null;
	}

	/**
	 * Depth-first search for a field declared in cls or any interface it extends, returning the
	 * first match or null.
	 */
	private static Field findFieldIn(Class<?> cls, String fnam, Class<?> rcls) {
		Field f;
		if ((f = matchField(cls, fnam, rcls)) != null) {
			return f;
		}
		Class<?>[] sif;
		if ((sif = cls.getInterfaces()) != null) {
			for (int i = 0; i < sif.length; i++) {
				if ((f = findFieldIn(sif[i], fnam, rcls)) != null) {
					return f;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the Class for a slot key. A String entry means unresolved, so the decoded name is
	 * loaded with Class.forName and stored over the String; any other entry is cast and returned.
	 * Loading failures become a RuntimeException carrying only the cause's text.
	 */
	private static Class<?> resolveClass(final long csite) {
		Class<?> cls = null;
		final int cidx = decodeSlot(csite);
		final var o = valueCache[cidx];
		try {
			if (o instanceof String) {
				valueCache[cidx] = cls = Class.forName(nameCache[cidx]);
				return cls;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		cls = (Class<?>) o;
		return cls;
	}

	/**
	 * Returns the Method for a slot key. The decoded text, split on char 8, holds the owner class
	 * key and the method name, then one separator-terminated key per parameter, then the return
	 * type key. Matching is exact: first over the owner's superclass chain, then over the
	 * interfaces of each class in that chain. A hit is cached in valueCache; a miss raises a
	 * RuntimeException listing the signature.
	 */
	private static Method resolveMethod(final long msite) {
		final int midx = decodeSlot(msite);
		final Object o;
		if ((o = valueCache[midx]) instanceof String) {
			final String call;
			int start = 0, k, j, mark;
			Class<?> objc, rcls = null;
			final String sig = (call = nameCache[midx]).substring(start, mark = call
					.indexOf(8, start));
			objc = resolveClass(Long.parseLong(sig, 36));
			final String meth = call.substring(start = mark + 1,
					mark = call.indexOf(8, start));
			// count the separators that follow the method name
			k = -1;
			j = mark;
			do {
				k++;
				j++;
			} while ((j = call.indexOf(8, j)) > -1);
			// For example, with two keys after the name, each ending in a separator, the loop
			// finds both separators and ends with k = 2, so p becomes 1: one parameter plus the
			// return type.
			final int p = j = k - 1;
			final Class<?>[] pcls = new Class[j];
			start = mark + 1;
			Method m;
			search: {
				// resolve the parameter types; the last entry is the return type
				for (k = 0; k <= j; k++) {
					mark = call.indexOf(8, start);
					rcls = resolveClass(Long.parseLong(call.substring(start,
							mark), 36));
					// Only the first p keys are parameters; the key read on the last pass stays in
					// rcls as the return type.
					if (k < j) {
						pcls[k] = rcls;
					}
					start = mark + 1;
				}
				Class<?> cur = objc;
				// search for method in superclass and interfaces.
				while (true) {
					if ((m = matchMethod(cur, meth, rcls, p, pcls)) != null) {
						valueCache[midx] = m;
						return m;
					}
					if (cur.getName().equals("java.lang.Object")) {
						break;
					}
					// A null superclass switches to a fixed class from another slot key and ends
					// this first pass.
					if ((cur = cur.getSuperclass()) == null) {
						cur = resolveClass(241841726927557L);
						break;
					}
				}
				// The second pass restarts at the owner and tries the interfaces of each class in
				// the chain, since matchMethod only sees declared methods.
				cur = objc;
				while (true) {
					Class<?>[] sif;
					if ((sif = cur.getInterfaces()) != null) {
						for (k = 0; k < sif.length; k++) {
							if ((m = findMethodIn(sif[k], meth, rcls, p, pcls)) != null) {
								valueCache[midx] = m;
								return m;
							}
						}
					}
					if (cur.getName().equals("java.lang.Object")) {
						break search;
					}
					if ((cur = cur.getSuperclass()) == null) {
						cur = resolveClass(241841726927557L);
					}
				}
			}
			// Reached only when both passes fail to match.
			final StringBuffer work = new StringBuffer();
			work.append("NoSuchMethodException in ").append(objc.getName())
					.append(' ').append(rcls.getName()).append(' ')
					.append(meth).append('(');
			final int l = pcls.length;
			for (k = 0; k < l; ) {
				work.append(pcls[k].getName());
				if (++k < l) {
					work.append(", ");
				}
			}
			work.append(')');
			throw new RuntimeException(work.toString());
		}
		return (Method) o;
	}

	/**
	 * Builds the target handle for a call site from the first selector char. 'o', char 224, 'G'
	 * and char 242 resolve a field and give an instance getter, instance setter, static getter or
	 * static setter. 'l' gives a virtual method handle, 'h' a static one, and any other char a
	 * special handle with the declaring class as caller. Failures become a RuntimeException naming
	 * the member found, if any.
	 */
	private static MethodHandle bootstrapHandle(MethodHandles.Lookup lk,
			MutableCallSite mcs, String selector, MethodType mt,
			long msite) {

		MethodHandle target;
		Field fs = null;
		Method m = null;
		char c = selector.charAt(0);
		try {
			if ((c == 'o' || c == 224 || c == 'G' || c == 242)) {
				fs = resolveField(msite);
				Class<?> dc = fs.getDeclaringClass();
				String fn = fs.getName();
				Class<?> rt = fs.getType();
				if (c == 'o') {
					target = lk.findGetter(dc, fn, rt);
				} else if (c == 224) {
					target = lk.findSetter(dc, fn, rt);
				} else if (c == 'G') {
					target = lk.findStaticGetter(dc, fn, rt);
				} else {
					target = lk.findStaticSetter(dc, fn, rt);
				}
			} else {
				m = resolveMethod(msite);
				Class<?> dc = m.getDeclaringClass();
				String mn = m.getName();
				MethodType invokedType = MethodType.methodType(
						m.getReturnType(), m.getParameterTypes());
				if (c == 'l') {
					target = lk.findVirtual(dc, mn, invokedType);
				} else if (c == 'h') {
					target = lk.findStatic(dc, mn, invokedType);
				} else {
					target = lk.findSpecial(dc, mn, invokedType, dc);
				}
			}
			// The site's last parameter is the long slot key; dropping a long at that position
			// lets the member handle take the site's full argument list while ignoring the key.
			target = MethodHandles.dropArguments(target,
					mt.parameterCount() - 1, long.class);
		} catch (Exception e) {
			StringBuilder err = new StringBuilder();
			err.append(e.getClass().getName())
					.append(" : ")
					.append(fs != null ? fs.toString() : m != null ? m
							.toString() : " null ").append(" : ")
					.append(e.toString());
			throw new RuntimeException(err.toString());
		}
		return target;
	}

	/**
	 * Runs on the first call through a site. It reads the slot key from the last argument and
	 * relinks mcs to the member handle cast to the site's type, so later calls skip this method.
	 * It then completes the current call by spreading args into the handle.
	 */
	private static Object bootstrap(MethodHandles.Lookup lk,
			MutableCallSite mcs, String selector, MethodType mt, Object[] args) {
		try {
			MethodHandle target = bootstrapHandle(lk, mcs, selector, mt,
					((Long) args[args.length - 1]).longValue());
			mcs.setTarget(MethodHandles.explicitCastArguments(target, mt));
			return target.asSpreader(Object[].class, args.length)
					.invoke(args);
		} catch (Throwable e) {
			// Any throwable, checked or not, passes through unchanged via rethrow.
			throw rethrow(e);
		}
	}

	/**
	 * Finds a method declared directly in cls with the given name, return type and exactly p
	 * parameter types, all compared by identity, so a subtype or boxed type does not match.
	 */
	private static Method matchMethod(Class<?> cls, String meth, Class<?> rcls,
	                                  int p,
	                                  Class<?>[] pcls) {
		for (Method m : cls.getDeclaredMethods()) {
			if (m.getName().equals(meth)) {
				if (m.getReturnType() == rcls) {
					Class<?>[] pt;
					if ((pt = m.getParameterTypes()).length == p) {
						int ki = 0;
						while (ki < p && pt[ki] == pcls[ki]) {
							ki++;
						}
						if (ki == p) {
							return m;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Creates a site whose initial target is bootstrap, with lk, the site itself, selector and mt
	 * bound in front and the call's own arguments gathered into one Object[].
	 * explicitCastArguments then fits that Object-typed handle to mt.
	 */
	private static CallSite bootstrapCallSite(MethodHandles.Lookup lk,
			String selector, MethodType mt) {
		MutableCallSite mcs = new MutableCallSite(mt);
		try {
			MethodHandle target = MethodHandles.insertArguments(
					bootstrapMethod0().asCollector(Object[].class,
							mt.parameterCount()), 0, lk, mcs, selector, mt);
			target = MethodHandles.explicitCastArguments(target, mt);
			mcs.setTarget(target);
		} catch (Exception e) {
			throw new RuntimeException("" + " : " + selector + " : "
					+ mt.toString(), e);
		}
		return mcs;
	}

	@Override
    public void init(GameContext context) throws FlaggedException {

		// Corners of a 20 by 20 square from (100,100) to (120,120), added in drawing order.
		path.addPoint(100.0F, 100.0F);
		path.addPoint(120.0F, 100.0F);
		path.addPoint(120.0F, 120.0F);
		path.addPoint(100.0F, 120.0F);

		// The sprite's text comes from invokeSite with a number and a slot key rather than a
		// literal.
		sprite = new Sprite(invokeSite(926,343733646053940L));

	}

	@Override
    public void update(GameContext context, int delta) throws FlaggedException {
	}

	@Override
    public void render(GameContext context, Graphics graphics) throws FlaggedException {
		graphics.setColor(Color2.DEFAULT);
		// Uses the path and sprite built in init.
		graphics.drawTextured(path,sprite);


	}

	/**
	 * Returns the slot index held in the top 18 bits of the key, decoding the slot's String into
	 * nameCache on first use. A six-bit field starting at bit 42 picks ikey through the switch.
	 * Six 7-bit groups of the low 42 bits, each lowered by ikey modulo 128, form a key that is
	 * XORed over the text in turn, stopping at the first zero key value.
	 */
	private static int decodeSlot(long indy) {
        long c = indy >>> 46;
        int idx = (int) c;
        if (nameCache[idx] != null)
            return idx;
        var o = valueCache[idx];
        // A resolved entry needs no decoding.
        if (!(o instanceof String))
            return idx;
        switch ((int) ((indy >>> 42) & 0x3fL)) {
        case 0:
            c = 61;
            break;
        case 1:
            c = 41;
            break;
        case 2:
            c = 24;
            break;
        case 3:
            c = 1;
            break;
        case 4:
            c = 6;
            break;
        case 5:
            c = 9;
            break;
        case 6:
            c = 13;
            break;
        case 7:
            c = 62;
            break;
        case 8:
            c = 7;
            break;
        case 9:
            c = 52;
            break;
        case 10:
            c = 46;
            break;
        case 11:
            c = 58;
            break;
        case 12:
            c = 39;
            break;
        case 13:
            c = 56;
            break;
        case 14:
            c = 54;
            break;
        case 15:
            c = 10;
            break;
        case 16:
            c = 60;
            break;
        case 17:
            c = 5;
            break;
        case 18:
            c = 30;
            break;
        case 19:
            c = 18;
            break;
        case 20:
            c = 29;
            break;
        case 21:
            c = 48;
            break;
        case 22:
            c = 35;
            break;
        case 23:
            c = 55;
            break;
        case 24:
            c = 14;
            break;
        case 25:
            c = 49;
            break;
        case 26:
            c = 16;
            break;
        case 27:
            c = 45;
            break;
        case 28:
            c = 44;
            break;
        case 29:
            c = 33;
            break;
        case 30:
            c = 34;
            break;
        case 31:
            c = 23;
            break;
        case 32:
            c = 20;
            break;
        case 33:
            c = 63;
            break;
        case 34:
            c = 8;
            break;
        case 35:
            c = 37;
            break;
        case 36:
            c = 31;
            break;
        case 37:
            c = 15;
            break;
        case 38:
            c = 32;
            break;
        case 39:
            c = 12;
            break;
        case 40:
            c = 22;
            break;
        case 41:
            c = 25;
            break;
        case 42:
            c = 4;
            break;
        case 43:
            c = 51;
            break;
        case 44:
            c = 38;
            break;
        case 45:
            c = 3;
            break;
        case 46:
            c = 2;
            break;
        case 47:
            c = 19;
            break;
        case 48:
            c = 27;
            break;
        case 49:
            c = 40;
            break;
        case 50:
            c = 36;
            break;
        case 51:
            c = 43;
            break;
        case 52:
            c = 26;
            break;
        case 53:
            c = 42;
            break;
        case 54:
            c = 17;
            break;
        case 55:
            c = 11;
            break;
        case 56:
            c = 59;
            break;
        case 57:
            c = 0;
            break;
        case 58:
            c = 21;
            break;
        case 59:
            c = 50;
            break;
        case 60:
            c = 47;
            break;
        case 61:
            c = 57;
            break;
        case 62:
            c = 28;
            break;
        case 63:
            c = 53;
            break;
        }
        final int ikey = (int) c;
        final int[] key = new int[6];
        c = indy;
        for (int i = 0, k; i < key.length; i++) {
            k = i;
            k = (int) ((c >>> (7 * (5 - k))) & 0x7fL);
            // Wrapping keeps k in 0..127; for example, a group of 5 with ikey 9 gives 5 - 9 + 128
            // = 124.
            k = k - ikey;
            if (k < 0) {
                k += 128;
            }
            key[i] = k;
        }
        var so = ((String) o).toCharArray();
        for (int i = 0, k; i < so.length; i++) {
            k = i;
            k %= key.length;
            k = key[k];
            // A zero key value ends decoding there, leaving the rest of the text as stored.
            if (k == 0)
                break;
            so[i] ^= k;
        }
        // Stored so that later calls return at the first check.
        nameCache[idx] = new String(so);
        return idx;
    }

	/**
	 * Returns the first field declared in cls with this exact name and exactly this type, or null.
	 */
	private static Field matchField(Class<?> cls, String fnam, Class<?> rcls) {
		for (Field f : cls.getDeclaredFields()) {
			if (f.getName().equals(fnam) && f.getType() == rcls) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Slot 1 starts resolved to int.class with its name already set, so neither decodeSlot nor
	 * resolveClass changes it; the other slots hold String entries and therefore count as
	 * unresolved.
	 */
	private static void initTables() {
		valueCache[0] = "";
		valueCache[1] = int.class;
		nameCache[1] = "java/lang/Integer";
		valueCache[2] = "";
		valueCache[3] = "";
		valueCache[4] = "";
	}

	/**
	 * Throws x without wrapping; the generic cast lets checked throwables pass undeclared, and the
	 * return type only lets callers write throw rethrow(e).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable x)
			throws T {
		throw (T) x; // rely on vacuous cast
	}
	/**
	 * Returns the static bootstrap handle of type bootstrapType0, found once and kept in cell 0. A
	 * reflective failure is turned into a LinkageError by failure and stored, so each later call
	 * rethrows it.
	 */
	private static MethodHandle bootstrapMethod0() {
		var linkage = CallLinkage.cells.get(0);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(0,
						MethodHandles.lookup().findStatic(SquareGame.class, "", bootstrapType0()),
						null);
			} catch (ReflectiveOperationException t) {
				linkage = CallLinkage.keep(0, null, CallLinkage.failure(t));
			} catch (LinkageError t) {
				linkage = CallLinkage.keep(0, null, t);
			}
		}
		return (MethodHandle) linkage.get();
	}

	/**
	 * Lookup, call site, selector, call type and arguments array returning Object, the same shape
	 * as bootstrap.
	 */
	private static MethodType bootstrapType0() { var p = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class}; return MethodType .methodType(Object.class, p);
	}

	/**
	 * Runs the call site kept in cell 1, made from bootstrapMethod1 with type (int, long) String,
	 * and returns its String result; anything the target throws passes through unchanged.
	 */
	private static String invokeSite(int argc, long csite) {
		var linkage = CallLinkage.cells.get(1);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(1, 
						CallLinkage.site(bootstrapMethod1(), MethodHandles.lookup(), "", bootstrapType2()), null);
			} catch (LinkageError t) {
				linkage = CallLinkage.keep(1, null, t);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(argc, csite);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}
	

	/**
	 * Returns the call-site bootstrap handle of type bootstrapType1, found once and kept in cell
	 * 2, with failures stored and rethrown like bootstrapMethod0.
	 */
	private static MethodHandle bootstrapMethod1() {
		var linkage = CallLinkage.cells.get(2);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(2,
						MethodHandles.lookup().findStatic(SquareGame.class, "", bootstrapType1()),
						null);
			} catch (ReflectiveOperationException t) {
				linkage = CallLinkage.keep(2, null, CallLinkage.failure(t));
			} catch (LinkageError t) {
				linkage = CallLinkage.keep(2, null, t);
			}
		}
		return (MethodHandle) linkage.get();
	}

	/**
	 * Lookup, name and type returning a CallSite, the same shape as bootstrapCallSite.
	 */
	private static MethodType bootstrapType1() { var p = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class}; return MethodType .methodType(CallSite.class, p);
	}

	/**
	 * Matches the (int, long) String signature that invokeSite calls with invokeExact.
	 */
	private static MethodType bootstrapType2() { var p = new Class<?>[]{int.class, long.class}; return MethodType .methodType(String.class, p);
	}

	/**
	 * Holds either a linked value or the LinkageError from linking it. The three cells serve
	 * bootstrapMethod0, invokeSite and bootstrapMethod1 as indexes 0, 1 and 2.
	 */
	private static final class CallLinkage {
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;

		CallLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet only fills an empty cell, so when threads race the first stored linkage
		 * wins and every caller gets that one back.
		 */
		static CallLinkage keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new CallLinkage(value, error));
			return cells.get(index);
		}

		/**
		 * A stored error is rethrown on each call, so a failed link keeps failing.
		 */
		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		/**
		 * Calls bootstrap with args and accepts only a CallSite whose target type equals args[2],
		 * the requested type. Errors pass through; other throwables become BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object site = bootstrap.invokeWithArguments(args);
				if (!(site instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) site).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return site;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Calls a bootstrap whose first parameter is a Lookup and converts its result to the class
		 * in args[2] through an identity handle.
		 */
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) args[2])
						.invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Maps a reflective failure to the matching LinkageError subclass, keeping a LinkageError
		 * cause as it is; any other failure defaults to IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException exception) {
			if (exception.getCause() instanceof LinkageError)
				return (LinkageError) exception.getCause();
			LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
			if (exception instanceof IllegalAccessException)
				error = new IllegalAccessError(exception.getMessage());
			if (exception instanceof NoSuchMethodException)
				error = new NoSuchMethodError(exception.getMessage());
			if (exception instanceof NoSuchFieldException)
				error = new NoSuchFieldError(exception.getMessage());
			error.initCause(exception.getCause() == null ? exception : exception.getCause());
			return error;
		}

		/**
		 * Same unchecked rethrow as SquareGame.rethrow, used by invokeSite.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}

}
