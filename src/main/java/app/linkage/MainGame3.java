/*
 * Runs a tile-map scene: init loads the map and reads four property texts, update swaps one tile
 * every threshold milliseconds, render draws part of the map, a scaled full map and the texts, and
 * main opens an 800 by 600 window around the scene. Every text literal is fetched through a
 * linkedStringN method, which builds a MutableCallSite once per method via bootstrap. The site's
 * first call goes through invokeHandle, which resolves the real member reflectively, relinks the
 * site and forwards the call. Member descriptions are XOR-masked strings in linkTargets, unmasked
 * into linkNames by decodeEntry and then cached back into linkTargets as Class, Field or Method
 * objects, so the static initializer must fill both tables before any linked call runs.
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
 * A scene that draws a tile map, animates a single tile and shows
 * some of the map's properties as text.
 */
public class MainGame3 extends BaseScene {

    /**
     * The amount of time in milliseconds between map animations
     */
    private static int threshold;
    /**  The tile map we'll be drawing */
	private TileMap map;
	/** Property texts shown on screen */
	private String firstLine;
	/**
	 * Filled from tileset 0 in init and drawn at y 550, so despite the field names the on-screen
	 * order from top to bottom is firstLine, secondLine, thirdLine, fourthLine.
	 */
	private String thirdLine;
	private String secondLine;
	private String fourthLine;
	/** A counter for the number of milliseconds passed */
	private int elapsed=0;
    /**  The saved tile for animation */
	private int savedTile;
	/** Resolved link targets, or encrypted names not yet resolved */
	private static final Object[] linkTargets = new Object[5];
	/** Decrypted link names */
	private static final String[] linkNames = new String[5];
	
	/**
	 * Create the scene
	 */
	public MainGame3() {
		super(Strings.get(2608));
	}

	static {
		// initTables has to run before anything reads linkTargets or linkNames; both arrays have
		// five slots, so every mapping key must select an index from 0 to 4.
		initTables();
		MainGame3.threshold = 1000;
	}

	@Override
	public void init(GameContext context)
							throws FlaggedException {
		// The map must exist before the property reads below; each pair of linkedString calls
		// supplies the two string arguments of one call, and the long passed with each is the
		// table key its call site resolves on first use.
		map = new TileMap(linkedString0(2609, 288124582053381L), linkedString1(2610, 288124582053381L));
		this.firstLine = map.getProperty(linkedString2(2611, 288124582053381L), linkedString3(2612, 288124582053381L));
		this.thirdLine = map.getTilesetProperty(0, linkedString4(2613, 288124582053381L), linkedString5(2614, 288124582053381L));
		this.secondLine = map.getProperty(linkedString6(2615, 288124582053381L), linkedString7(2616, 288124582053381L));
		this.fourthLine = map.getTilesetProperty(1, linkedString8(2617, 288124582053381L), linkedString9(2618, 288124582053381L));
		// Stores the original id of the tile at position (10, 10, 0); update compares against it,
		// so init has to run before the first update.
		savedTile = map.getTileIdInTileset(10,10,0);
	}

	@Override
	public void update(GameContext context, int delta) {
		// Subtracting threshold instead of resetting keeps the overshoot: with elapsed 990 and
		// delta 25 the sum 1015 passes 1000 and leaves 15, so the swap rate does not drift with
		// frame timing.
		elapsed += delta;
		// A single update swaps at most once, so a delta of 2500 from 0 leaves elapsed at 1500 and
		// the next update swaps again.
		if (elapsed > threshold) {
			elapsed -= threshold;
			// Now we'll animate the single tile we have by just switching between it's
			// original and tile 1
			if (map.getTileIdInTileset(10,10,0) != savedTile) {
				map.setTile(10,10, 0, savedTile);
			} else {
				map.setTile(10,10, 0, 1);
			}
		}
	}

    @Override
    public void onKeyHook(int key,char ch){
        // Only key code 1 is handled, and it ends the JVM at once through System.exit.
        if(key==1){
            System.exit(0);
        }
    }
	
	@Override
	public void render(GameContext context, Graphics graphics) {
		map.drawRegion(10, 10, 4, 4, 15, 15);
		
		// Under the 0.35 scale a map origin of x 1400 corresponds to screen x 490; resetTransform
		// restores the unscaled state before the text is drawn.
		graphics.scale(0.35f, 0.35f);
        map.drawMap(1400, 0);
		graphics.resetTransform();
		
		// Each label is a linked string prepended to a value read in init; the y values 500, 525,
		// 550 and 575 fix the screen order whatever the order of these calls.
		graphics.drawString(linkedString10(2619, 288124582053381L) + firstLine, 10, 500);
		graphics.drawString(linkedString11(2620, 288124582053381L) + thirdLine, 10, 550);
		graphics.drawString(linkedString12(2621, 288124582053381L) + secondLine, 10, 525);
		graphics.drawString(linkedString13(2622, 288124582053381L) + fourthLine, 10, 575);
	}

    /**
     * Entry point to our test
     *
     * @param args The arguments passed on the command line
     */
    public static void main(String[] args) {
        try {
			// A FlaggedException from building or starting the window is printed and main then
			// returns; any other exception propagates.
			GameWindow2 window = new GameWindow2(new MainGame3());
            window.setDisplayMode(800, 600, false);
            window.start();
        } catch (FlaggedException exception) {
            exception.printStackTrace();
        }
    }

	/**
	 * Resolves the field described by the decrypted entry, searching super classes and interfaces.
	 */
	private static Field resolveField(long key) {
		int sep, sep2;
		Class declaringClass, type;
		String name;
		// decodeEntry unmasks the entry on first use; once linkTargets holds a Field the string
		// branch is skipped and the cached Field is returned.
		int index = decodeEntry(key);
		Object cellValue = linkTargets[index];
		if (cellValue instanceof String) {
			String entry = linkNames[index];
			// The entry has three parts split by character code 8: a base-36 class key, the field
			// name and a base-36 type key; for example a part "z" parses to 35 and is then
			// resolved as a class key.
			sep = entry.indexOf(8);
			declaringClass = resolveClass(Long.parseLong(entry.substring(0, sep), 36));
			sep2 = entry.indexOf(8, sep + 1);
			name = entry.substring(sep + 1, sep2);
			type = resolveClass(Long.parseLong(entry.substring(sep2 + 1), 36));
			Field field = null;
			Class searchClass = declaringClass;
			Class[] interfaces;
			// Per class the search checks its declared fields, then its interfaces depth-first,
			// then moves to the superclass; reaching java.lang.Object without a match throws a
			// RuntimeException naming class, type and field.
			while (true) {
				field = findDeclaredField(searchClass, name, type);
				if (field != null) {
					break;
				}
				if ((interfaces = searchClass.getInterfaces()) != null) {
					for (int i=0; i < interfaces.length; i++) {
						field = searchFieldUp(interfaces[i], name, type);
						if (field != null) {
							break;
						}
					}
					if (field != null) {
						break;
					}
				}
				if (searchClass.getName().equals("java.lang.Object")) {
					StringBuffer sbuf = new StringBuffer();
					sbuf.append("NoSuchFieldException in ").append(declaringClass.getName()).append(' ').
							   append(type.getName()).append(' ').append(name);
					throw new RuntimeException(sbuf.toString());
				}
				// A null superclass, as for an interface, moves the search to the class resolved
				// from a fixed key, so the loop continues instead of dereferencing null.
				if ((searchClass = searchClass.getSuperclass()) == null) {
					searchClass = resolveClass(226703086500054L);
				}
			}
			// Caching the Field in the same slot means later calls skip both the unmasking and the
			// search.
			linkTargets[index] = field;
			cellValue = field;
		}
		return (Field)cellValue;
	}

	/**
	 * Checks the class's own fields, then recurses into each interface in declaration order and
	 * returns the first hit; superclasses are not visited here because resolveField walks them
	 * itself.
	 */
	private static Field searchFieldUp(Class searchClass, String name, Class type) {
		Field field = findDeclaredField(searchClass, name, type);
		if (field != null) {
			return field;
		}
		Class[] interfaces;
		if ((interfaces = searchClass.getInterfaces()) != null) {
			for (int i=0; i < interfaces.length; i++) {
				field = searchFieldUp(interfaces[i], name, type);
				if (field != null) {
					break;
				}
			}
			if (field != null) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Loads the class named by the unmasked entry with Class.forName and replaces the string in
	 * linkTargets with the Class; a slot that already holds a Class, such as slot 1, is returned
	 * as is, and load failures become a RuntimeException carrying only the exception text.
	 */
	private static Class resolveClass(long key) {
		Class cls = null;
		int index = decodeEntry(key);
		Object cellValue = linkTargets[index];
		try {
			if (cellValue instanceof String) {
				cls = Class.forName(linkNames[index]);
				linkTargets[index] = cls;
				return cls;
			}
		} catch (Exception x) {
			throw new RuntimeException(x.toString());
		}
		return (Class)cellValue;
	}

	/**
	 * Same depth-first interface walk as searchFieldUp, but matching full method signatures
	 * through findDeclaredMethod.
	 */
	private static Method searchMethodUp(Class searchClass, String name, Class returnType, int numParams, Class[] parameterTypes) {
		Method method = findDeclaredMethod(searchClass, name, returnType, numParams, parameterTypes);
		if (method != null) {
			return method;
		}
		Class[] interfaces;
		if ((interfaces = searchClass.getInterfaces()) != null) {
			for (int i=0; i < interfaces.length; i++) {
				method = searchMethodUp(interfaces[i], name, returnType, numParams, parameterTypes);
				if (method != null) {
					return method;
				}
			}
		}
		return null;
	}

	/**
	 * Resolves the method described by the decrypted entry; the last listed type is the return type.
	 */
	private static Method resolveMethod(long key) {
		int sep, sep2;
		Class declaringClass;
		String name;
		Class[] parameterTypes;
		int numParams;
		Class returnType = null;
		int index = decodeEntry(key);
		Object cellValue = linkTargets[index];
		if (cellValue instanceof String) {
			String entry = linkNames[index];
			sep = entry.indexOf(8);
			declaringClass = resolveClass(Long.parseLong(entry.substring(0, sep), 36));
			sep2 = entry.indexOf(8, sep + 1);
			name = entry.substring(sep + 1, sep2);
			// Every listed type ends with character code 8, so counting separators after the name
			// counts types: for class part C, name n and types A then R each followed by a
			// separator, the loop ends with numParams 2, giving one parameter A and return type R.
			numParams = -1;
			do {
				numParams++; sep2++;
			} while ((sep2 = entry.indexOf(8, sep2)) > -1);
			parameterTypes = new Class[numParams - 1];
			// Restarts just past the name, at sep plus the name length plus two separators; the
			// last type read is left in returnType and is not stored as a parameter.
			sep2 = sep + name.length() + 2;
			for (int i=0; i < numParams; i++) {
				sep = entry.indexOf(8, sep2);
				returnType = resolveClass(Long.parseLong(entry.substring(sep2, sep), 36));
				if (i < parameterTypes.length) {
					parameterTypes[i] = returnType;
				}
				sep2 = sep + 1;
			}
			Method method = null;
			Class searchClass = declaringClass;
			Class[] interfaces;
			// The first pass walks only the superclass chain, so a method declared on a class wins
			// over any interface method with the same signature.
			while (true) {
				method = findDeclaredMethod(searchClass, name, returnType, numParams - 1, parameterTypes);
				if (method != null) {
					break;
				}
				if (searchClass.getName().equals("java.lang.Object")) {
					break;
				}
				if ((searchClass = searchClass.getSuperclass()) == null) {
					resolveClass(226703086500054L);
					break;
				}
			}
			if (method != null) {
				linkTargets[index] = method;
				return method;
			}
			// The second pass repeats the chain from the declaring class but checks each class's
			// interfaces depth-first through searchMethodUp.
			searchClass = declaringClass;
			while (true) {
				if ((interfaces = searchClass.getInterfaces()) != null) {
					for (int i=0; i < interfaces.length; i++) {
						method = searchMethodUp(interfaces[i], name, returnType, numParams - 1, parameterTypes);
						if (method != null) {
							break;
						}
					}
					if (method != null) {
						break;
					}
				}
				if (searchClass.getName().equals("java.lang.Object")) {
					break;
				}
				if ((searchClass = searchClass.getSuperclass()) == null) {
					searchClass = resolveClass(226703086500054L);
				}
			}
			if (method != null) {
				linkTargets[index] = method;
				return method;
			}
			// With no match in either pass, the message lists declaring class, return type, name
			// and parameter types.
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("NoSuchMethodException in ").append(declaringClass.getName()).append(' ').
						 append(returnType.getName()).append(' ').append(name).append('(');
			for (int i=0; i < parameterTypes.length; i++) {
				sbuf.append(parameterTypes[i].getName());
				if (i+1 < parameterTypes.length) {
					sbuf.append(", ");
				}
			}
			sbuf.append(')');
			throw new RuntimeException(sbuf.toString());
		}
		return (Method)cellValue;
	}

	/**
	 * Creates a mutable call site whose target resolves the real member on its first call.
	 *
	 * @param lookup the caller's lookup
	 * @param name the call site name
	 * @param type the call site type
	 * @return the new call site
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		MutableCallSite callSite = new MutableCallSite(type);
		try {
			// The initial target is the handle from bootstrapHandle0, whose type matches
			// invokeHandle's parameters: asCollector packs the call's arguments into the trailing
			// Object[], insertArguments binds lookup, the site itself, name and type in front, and
			// explicitCastArguments adapts the result to the site's type. For a site of type (int,
			// long)String the collector takes 2 arguments.
			callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(
								bootstrapHandle0().asCollector(
								Object[].class, type.parameterCount()), 0, lookup, callSite, name, type), type));
		} catch (Exception x) {
			// The failure is rethrown with name and type in the message and the original exception
			// attached as cause.
			throw new RuntimeException(new StringBuilder().append("").append(" : ").
									   append(name).append(" : ").append(type.toString()).toString(), x);
		}
		return callSite;
	}

	/**
	 * Matches name, identical return Class, parameter count and identical parameter Classes in
	 * order; only methods declared on this class are scanned, and the first match in
	 * getDeclaredMethods order is returned.
	 */
	private static Method findDeclaredMethod(Class search, String name, Class returnType, int numParams, Class[] parameterTypes) {
		Method m = null;
		for (Method mm: search.getDeclaredMethods()) {
			if (mm.getName().equals(name) && mm.getReturnType() == returnType) {
				Class[] pt = mm.getParameterTypes();
				if (pt.length == numParams) {
					int i = 0;
					while (i < numParams && pt[i] == parameterTypes[i]) {
						i++;
					}
					if (i == numParams) {
						m = mm;
						break;
					}
				}
			}
		}
		return m;
	}

	/**
	 * The first character of the name selects the kind of access: field getter or setter
	 * (static or not), otherwise a virtual, static or special method call.
	 */
	private static MethodHandle findHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long encryptedMappingEntry) {
		char op = name.charAt(0);
		Method m = null;
		Field f = null;
		try {
			MethodHandle handle;
			if (op != '\u00d2' && op != 'u' && op != 't' && op != '\u00d9') {
				m = resolveMethod(encryptedMappingEntry);
				Class declaringClass = m.getDeclaringClass();
				String mName = m.getName();
				MethodType mType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
				if (op == '\u00db') {
					handle = lookup.findVirtual(declaringClass, mName, mType);
				} else if (op == '\u00f2') {
					handle = lookup.findStatic(declaringClass, mName, mType);
				} else {
					handle = lookup.findSpecial(declaringClass, mName, mType, declaringClass);
				}
			} else {
				f = resolveField(encryptedMappingEntry);
				Class declaringClass = f.getDeclaringClass();
				String fName = f.getName();
				Class fType = f.getType();
				if (op == '\u00d2') {
					handle = lookup.findGetter(declaringClass, fName, fType);
				} else if (op == 'u') {
					handle = lookup.findSetter(declaringClass, fName, fType);
				} else if (op == 't') {
					handle = lookup.findStaticGetter(declaringClass, fName, fType);
				} else {
					handle = lookup.findStaticSetter(declaringClass, fName, fType);
				}
			}
			// The call site carries the mapping key as its trailing long; dropArguments adds a
			// long parameter at that position so the member's handle accepts and ignores it, for
			// example position 1 for a site (int, long)String.
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
		} catch (Exception x) {
			// The message reports the exception class, whichever of field or method had been
			// resolved, or null, and the exception text.
			StringBuilder builder = new StringBuilder();
			builder.append(x.getClass().getName()).append(" : ")
					.append(f != null ? f.toString() : m != null ? m.toString() : " null ")
					.append(" : ").append(x.toString());
			throw new RuntimeException(builder.toString());
		}
	}

	/**
	 * Handles the first call on a site: the last argument is the boxed mapping key, the resolved
	 * handle becomes the site's target so later calls reach the member directly, and this call is
	 * forwarded by spreading args back out.
	 */
	private static Object invokeHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] args) {
		try {
			long encryptedMappingEntry = (Long)args[args.length - 1];
			MethodHandle handle = findHandle(lookup, callSite, name, type, encryptedMappingEntry);
			callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
			return handle.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable t) {
			// rethrow passes any Throwable, checked ones included, on without wrapping.
			throw rethrow(t);
		}
	}

	/**
	 * Decrypts the name entry selected by the key once and returns its table index.
	 */
	private static int decodeEntry(long encryptedMappingEntry) {
		int index, cipher, length;
		char[] raw;
		// The top 18 bits give the slot index; a slot that already has a decoded name, or whose
		// target is no longer a String, returns at once, so each entry is unmasked at most once.
		index = (int)(encryptedMappingEntry >>> 46);
		if (linkNames[index] != null) {
			return index;
		} else {
			Object cellValue = linkTargets[index];
			if (!(cellValue instanceof String)) {
				return index;
			}
		}
		cipher = 0;
		// Bits 42 to 47 pick one of 64 offsets from the table below; the default case covers the
		// value 63.
		switch ((int)(encryptedMappingEntry >>> 42 & 0x3f)) {
			case 0:
				cipher = 53;
				break;
			case 1:
				cipher = 20;
				break;
			case 2:
				cipher = 54;
				break;
			case 3:
				cipher = 9;
				break;
			case 4:
				cipher = 25;
				break;
			case 5:
				cipher = 29;
				break;
			case 6:
				cipher = 40;
				break;
			case 7:
				cipher = 17;
				break;
			case 8:
				cipher = 33;
				break;
			case 9:
				cipher = 62;
				break;
			case 10:
				cipher = 42;
				break;
			case 11:
				cipher = 39;
				break;
			case 12:
				cipher = 57;
				break;
			case 13:
				cipher = 27;
				break;
			case 14:
				cipher = 30;
				break;
			case 15:
				cipher = 52;
				break;
			case 16:
				cipher = 60;
				break;
			case 17:
				cipher = 31;
				break;
			case 18:
				cipher = 45;
				break;
			case 19:
				cipher = 41;
				break;
			case 20:
				cipher = 7;
				break;
			case 21:
				cipher = 38;
				break;
			case 22:
				cipher = 19;
				break;
			case 23:
				cipher = 2;
				break;
			case 24:
				cipher = 46;
				break;
			case 25:
				cipher = 0;
				break;
			case 26:
				cipher = 43;
				break;
			case 27:
				cipher = 6;
				break;
			case 28:
				cipher = 21;
				break;
			case 29:
				cipher = 14;
				break;
			case 30:
				cipher = 49;
				break;
			case 31:
				cipher = 18;
				break;
			case 32:
				cipher = 35;
				break;
			case 33:
				cipher = 26;
				break;
			case 34:
				cipher = 48;
				break;
			case 35:
				cipher = 47;
				break;
			case 36:
				cipher = 1;
				break;
			case 37:
				cipher = 22;
				break;
			case 38:
				cipher = 50;
				break;
			case 39:
				cipher = 23;
				break;
			case 40:
				cipher = 34;
				break;
			case 41:
				cipher = 28;
				break;
			case 42:
				cipher = 4;
				break;
			case 43:
				cipher = 3;
				break;
			case 44:
				cipher = 63;
				break;
			case 45:
				cipher = 32;
				break;
			case 46:
				cipher = 51;
				break;
			case 47:
				cipher = 56;
				break;
			case 48:
				cipher = 61;
				break;
			case 49:
				cipher = 13;
				break;
			case 50:
				cipher = 11;
				break;
			case 51:
				cipher = 59;
				break;
			case 52:
				cipher = 15;
				break;
			case 53:
				cipher = 24;
				break;
			case 54:
				cipher = 8;
				break;
			case 55:
				cipher = 55;
				break;
			case 56:
				cipher = 37;
				break;
			case 57:
				cipher = 58;
				break;
			case 58:
				cipher = 10;
				break;
			case 59:
				cipher = 5;
				break;
			case 60:
				cipher = 16;
				break;
			case 61:
				cipher = 44;
				break;
			case 62:
				cipher = 12;
				break;
			default:
				cipher = 36;
				break;
		}
        {
			int[] ia = new int[6];
			int i;
			for (i=0; i < ia.length; i++) {
				// Bits 0 to 41 hold six 7-bit groups, highest first; each group minus the offset,
				// wrapped into 0 to 127, is one mask value, so a group of 10 with offset 20 gives
				// -10 and then 118.
				ia[i] = (int)(encryptedMappingEntry >>> 7 * (5 - i) & 0x7f) - cipher;
				if (ia[i] < 0) {
					ia[i] += 128;
				}
			}
			Object cellValue = linkTargets[index];
			raw = ((String)cellValue).toCharArray();
			length = raw.length;
			// Each character is XORed with the mask values in turn, cycling every six characters;
			// a mask value of 0 stops the loop and leaves the remaining characters unchanged.
			for (int j=0; j < length; j++) {
				int key = ia[j % ia.length];
				if (key == 0) {
					break;
				}
				raw[j] ^= key;
			}
        }
        linkNames[index] = new String(raw);
		return index;
	}

	/**
	 * Requires an exact match on name and on the field's declared Class; only fields declared
	 * directly on this class are seen.
	 */
	private static Field findDeclaredField(Class search, String name, Class type) {
		for (Field field : search.getDeclaredFields()) {
			if (field.getName().equals(name) && field.getType() == type) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Slots holding a String are resolved on first use; slot 1 already holds int.class with a name
	 * set, so decodeEntry and resolveClass both return for it without work.
	 */
	private static void initTables() {
		linkTargets[0] = "";
		linkTargets[1] = int.class;
		linkNames[1] = "java/lang/Integer";
		linkTargets[2] = "";
		linkTargets[3] = "";
		linkTargets[4] = "";
	}

	/**
	 * The unchecked cast to T lets a checked Throwable leave a method that declares none, and the
	 * RuntimeException return type lets callers write throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T)t;
	}

	/**
	 * Looks up the static handle once and caches it, or the LinkageError from the lookup, in cell
	 * 0; a ReflectiveOperationException becomes the matching LinkageError through failure, and
	 * every later call rethrows that cached error.
	 */
	private static MethodHandle bootstrapHandle0() {
		CallLinkage linkage = CallLinkage.cells.get(0);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(0, MethodHandles.lookup().findStatic(MainGame3.class, "", bootstrapType0()), null);
			} catch (ReflectiveOperationException x) {
				linkage = CallLinkage.keep(0, null, CallLinkage.failure(x));
			} catch (LinkageError x) {
				linkage = CallLinkage.keep(0, null, x);
			}
		}
		return (MethodHandle)linkage.get();
	}

	/**
	 * bootstrap binds the first four parameters and collects the call's own arguments into the
	 * trailing Object[].
	 */
	private static MethodType bootstrapType0() {
		return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
	}

	/**
	 * Builds its call site on first use through bootstrapHandle1 and caches it in cell 1; later
	 * calls reuse the site, whose target is relinked after the first invocation. invokeExact
	 * requires the arguments and the String cast to match the site type exactly.
	 */
	private static String linkedString0(int key, long encryptedMappingEntry) {
		CallLinkage linkage = CallLinkage.cells.get(1);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(1, CallLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError x) {
				linkage = CallLinkage.keep(1, null, x);
			}
		}
		try {
			return (String)((CallSite)linkage.get()).getTarget().invokeExact(key, encryptedMappingEntry);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Cell 2 caches the handle whose type, bootstrapType1, is bootstrap's signature; failures are
	 * cached as in bootstrapHandle0.
	 */
	private static MethodHandle bootstrapHandle1() {
		CallLinkage linkage = CallLinkage.cells.get(2);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(2, MethodHandles.lookup().findStatic(MainGame3.class, "", bootstrapType1()), null);
			} catch (ReflectiveOperationException x) {
				linkage = CallLinkage.keep(2, null, CallLinkage.failure(x));
			} catch (LinkageError x) {
				linkage = CallLinkage.keep(2, null, x);
			}
		}
		return (MethodHandle)linkage.get();
	}

	private static MethodType bootstrapType1() {
		return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
	}

	/**
	 * Type of every linked string site; CallLinkage.site checks the built site's target against
	 * it.
	 */
	private static MethodType linkedStringType() {
		return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
	}

	/**
	 * Same steps as linkedString0 but with its own cell, 3; linkedString2 through linkedString13
	 * use cells 4 to 15, so each literal gets a separate call site.
	 */
	private static String linkedString1(int key, long encryptedMappingEntry) {
		CallLinkage linkage = CallLinkage.cells.get(3);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError x) {
				linkage = CallLinkage.keep(3, null, x);
			}
		}
		try {
			return (String)((CallSite)linkage.get()).getTarget().invokeExact(key, encryptedMappingEntry);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String linkedString2(int key, long encryptedMappingEntry) {
		CallLinkage linkage = CallLinkage.cells.get(4);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError x) {
				linkage = CallLinkage.keep(4, null, x);
			}
		}
		try {
			return (String)((CallSite)linkage.get()).getTarget().invokeExact(key, encryptedMappingEntry);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String linkedString3(int key, long encryptedMappingEntry) {
		CallLinkage linkage = CallLinkage.cells.get(5);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError x) {
				linkage = CallLinkage.keep(5, null, x);
			}
		}
		try {
			return (String)((CallSite)linkage.get()).getTarget().invokeExact(key, encryptedMappingEntry);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String linkedString4(int key, long encryptedMappingEntry) {
		CallLinkage linkage = CallLinkage.cells.get(6);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError x) {
				linkage = CallLinkage.keep(6, null, x);
			}
		}
		try {
			return (String)((CallSite)linkage.get()).getTarget().invokeExact(key, encryptedMappingEntry);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String linkedString5(int key, long encryptedMappingEntry) {
		CallLinkage linkage = CallLinkage.cells.get(7);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError x) {
				linkage = CallLinkage.keep(7, null, x);
			}
		}
		try {
			return (String)((CallSite)linkage.get()).getTarget().invokeExact(key, encryptedMappingEntry);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String linkedString6(int key, long encryptedMappingEntry) {
		CallLinkage linkage = CallLinkage.cells.get(8);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError x) {
				linkage = CallLinkage.keep(8, null, x);
			}
		}
		try {
			return (String)((CallSite)linkage.get()).getTarget().invokeExact(key, encryptedMappingEntry);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String linkedString7(int key, long encryptedMappingEntry) {
		CallLinkage linkage = CallLinkage.cells.get(9);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError x) {
				linkage = CallLinkage.keep(9, null, x);
			}
		}
		try {
			return (String)((CallSite)linkage.get()).getTarget().invokeExact(key, encryptedMappingEntry);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String linkedString8(int key, long encryptedMappingEntry) {
		CallLinkage linkage = CallLinkage.cells.get(10);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError x) {
				linkage = CallLinkage.keep(10, null, x);
			}
		}
		try {
			return (String)((CallSite)linkage.get()).getTarget().invokeExact(key, encryptedMappingEntry);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String linkedString9(int key, long encryptedMappingEntry) {
		CallLinkage linkage = CallLinkage.cells.get(11);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(11, CallLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError x) {
				linkage = CallLinkage.keep(11, null, x);
			}
		}
		try {
			return (String)((CallSite)linkage.get()).getTarget().invokeExact(key, encryptedMappingEntry);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String linkedString10(int key, long encryptedMappingEntry) {
		CallLinkage linkage = CallLinkage.cells.get(12);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(12, CallLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError x) {
				linkage = CallLinkage.keep(12, null, x);
			}
		}
		try {
			return (String)((CallSite)linkage.get()).getTarget().invokeExact(key, encryptedMappingEntry);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String linkedString11(int key, long encryptedMappingEntry) {
		CallLinkage linkage = CallLinkage.cells.get(13);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(13, CallLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError x) {
				linkage = CallLinkage.keep(13, null, x);
			}
		}
		try {
			return (String)((CallSite)linkage.get()).getTarget().invokeExact(key, encryptedMappingEntry);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String linkedString12(int key, long encryptedMappingEntry) {
		CallLinkage linkage = CallLinkage.cells.get(14);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(14, CallLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError x) {
				linkage = CallLinkage.keep(14, null, x);
			}
		}
		try {
			return (String)((CallSite)linkage.get()).getTarget().invokeExact(key, encryptedMappingEntry);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Uses cell 15, the last of the 16 cells in CallLinkage.cells; another linked method would
	 * need a larger array.
	 */
	private static String linkedString13(int key, long encryptedMappingEntry) {
		CallLinkage linkage = CallLinkage.cells.get(15);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(15, CallLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError x) {
				linkage = CallLinkage.keep(15, null, x);
			}
		}
		try {
			return (String)((CallSite)linkage.get()).getTarget().invokeExact(key, encryptedMappingEntry);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Holds one lazily computed value or the LinkageError raised while computing it, shared across
	 * threads through the cells array.
	 */
	private final static class CallLinkage {
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(16);
		final Object value;
		final LinkageError error;

		CallLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet installs only the first CallLinkage for an index; a thread that loses the
		 * race drops its own and returns the winner's, so all callers see one value.
		 */
		static CallLinkage keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new CallLinkage(value, error));
			return cells.get(index);
		}

		/**
		 * A stored error is thrown on every call, so a failed link keeps failing the same way
		 * instead of being retried.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Runs a bootstrap handle and checks that it returned a CallSite whose target type equals
		 * the requested type in args[2]; Errors pass unchanged and any other Throwable is wrapped
		 * in BootstrapMethodError.
		 */
		static Object site(MethodHandle handle, Object ... args) {
			try {
				Object callSite = handle.invokeWithArguments(args);
				if (!(callSite instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!(((CallSite)callSite).getTarget().type().equals(args[2]))) {
					throw new WrongMethodTypeException();
				}
				return callSite;
			} catch (Error x) {
				throw x;
			} catch (Throwable x) {
				throw new BootstrapMethodError(x);
			}
		}

		static Object constant(MethodHandle handle, Object ... args) {
			try {
				if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>)args[2]).invoke(handle.invokeWithArguments(args));
			} catch (Error x) {
				throw x;
			} catch (Throwable x) {
				throw new BootstrapMethodError(x);
			}
		}

		/**
		 * Prefers a LinkageError already set as cause; otherwise maps IllegalAccessException,
		 * NoSuchMethodException and NoSuchFieldException to their Error counterparts, falls back
		 * to IncompatibleClassChangeError, and chains the original cause, or the exception itself
		 * when it has none.
		 */
		static LinkageError failure(ReflectiveOperationException x) {
			LinkageError error;
			if (x.getCause() instanceof LinkageError) {
				error = (LinkageError)x.getCause();
			} else {
				error = new IncompatibleClassChangeError(x.getMessage());
				if (x instanceof IllegalAccessException) {
					error = new IllegalAccessError(x.getMessage());
				}
				if (x instanceof NoSuchMethodException) {
					error = new NoSuchMethodError(x.getMessage());
				}
				if (x instanceof NoSuchFieldException) {
					error = new NoSuchFieldError(x.getMessage());
				}
				error.initCause(x.getCause() == null ? x : x.getCause());
			}
			return error;
		}

		/**
		 * Same unchecked rethrow as rethrow, used by the linked string methods so a failure
		 * reaches their callers unwrapped.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
			throw (T)x;
		}
	}
}
