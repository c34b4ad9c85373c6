/*
 * Runs a fixed sequence of checks in main against a document loaded through ValueFactory, and gets
 * every text value those checks use from decodeTextN methods instead of inline literals. Each
 * decodeTextN links a CallSite once, keeps it or its LinkageError in a CallSiteCell slot, and
 * calls the site's target with (int, long). The bootstrap path creates MutableCallSites whose
 * first call runs bootstrapInvoke. That method turns the trailing long seed into a field or method
 * through decodeCacheIndex, resolveClass, resolveField and resolveMethod, installs a direct handle
 * as the site's new target and runs it. Shared state is the 31-slot cells array plus the
 * five-entry encodedNames and resolvedCache tables, which the static initializer sets up before
 * any seed is decoded.
 */
package app.linkage;

import app.ValueNode;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class CallSiteLinker26 {

	/**
	 * Rethrows any Throwable, checked ones included, without wrapping it. The cast to the type
	 * variable T is erased, so a caller's `throw passThrough(t)` compiles and the original
	 * exception object and stack trace reach that caller unchanged. The RuntimeException return
	 * type only lets callers write throw in front; no value is ever returned.
	 */
	private static <T extends Throwable> RuntimeException passThrough(Throwable ex) throws T {
		throw (T) ex;
	}

	/**
	 * Looks up, once, a static method of this class whose type is bootstrapType() and caches it in
	 * cell slot 1. A failed lookup is turned into a LinkageError and stored instead, so this call
	 * and every later one throw that same error from linked.get() rather than retrying.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteCell linked = CallSiteCell.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(1,
						MethodHandles.lookup().findStatic(CallSiteLinker26.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				// ReflectiveOperationException is checked, so toLinkageError converts it to match
				// the unchecked LinkageError branch below, and both outcomes are stored the same
				// way.
				linked = CallSiteCell.keep(1, null, CallSiteCell.toLinkageError(error));
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * The shape is (Lookup, String, MethodType) returning CallSite, which is the shape bootstrap
	 * has. makeCallSite later compares the produced site's target with its third argument, not
	 * with this type.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, parameters);
	}

	/**
	 * (int, long) returning String is the exact type every decodeTextN target must have, because
	 * the decodeTextN methods call it with invokeExact. Any difference in the casts or argument
	 * types at those calls raises WrongMethodTypeException.
	 */
	private static MethodType decodeType() {
		Class<?>[] parameters = { int.class, long.class };
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object matches
	 * bootstrapInvoke. bootstrap binds the first four parameters and collects the call arguments
	 * into the Object[].
	 */
	private static MethodType bootstrapInvokeType() {
		Class<?>[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
				Object[].class };
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Every decodeTextN follows the same steps and differs only in its cell slot. On first use it
	 * links a call site through makeCallSite and stores it, or the LinkageError raised while
	 * linking, in the slot. Later calls reuse the stored site or rethrow the stored error. Any
	 * Throwable from the target is rethrown unchanged through CallSiteCell.pass. Slots do not
	 * equal method numbers: decodeText0 uses slot 0, decodeText1 to decodeText24 use their number
	 * plus one, and decodeText25 to decodeText28 use their number plus two.
	 */
	private static String decodeText26(int n, long seed) {
		CallSiteCell linked = CallSiteCell.cells.get(28);
		if (linked == null) {
			try {
				// bootstrapHandle() may itself throw its stored LinkageError. The catch below then
				// copies that same error into this slot as well.
				linked = CallSiteCell.keep(28, CallSiteCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
						"", decodeType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(28, null, error);
			}
		}
		try {
			// The (String) cast and the int and long arguments make the call's type exactly (int,
			// long)String, which invokeExact requires. Casting the result to Object or passing an
			// Integer would fail at run time.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
		} catch (Throwable t) {
			throw CallSiteCell.pass(t);
		}
	}

	private static String decodeText24(int n, long seed) {
		CallSiteCell linked = CallSiteCell.cells.get(25);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(25, CallSiteCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
						"", decodeType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(25, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
		} catch (Throwable t) {
			throw CallSiteCell.pass(t);
		}
	}

	private static String decodeText14(int n, long seed) {
		CallSiteCell linked = CallSiteCell.cells.get(15);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(15, CallSiteCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
						"", decodeType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(15, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
		} catch (Throwable t) {
			throw CallSiteCell.pass(t);
		}
	}

	private static String decodeText18(int n, long seed) {
		CallSiteCell linked = CallSiteCell.cells.get(19);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(19, CallSiteCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
						"", decodeType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(19, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
		} catch (Throwable t) {
			throw CallSiteCell.pass(t);
		}
	}

	private static String decodeText6(int n, long seed) {
		CallSiteCell linked = CallSiteCell.cells.get(7);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(7, CallSiteCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
						"", decodeType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(7, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
		} catch (Throwable t) {
			throw CallSiteCell.pass(t);
		}
	}

	private static String decodeText20(int n, long seed) {
		CallSiteCell linked = CallSiteCell.cells.get(21);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(21, CallSiteCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
						"", decodeType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(21, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
		} catch (Throwable t) {
			throw CallSiteCell.pass(t);
		}
	}

	private static String decodeText5(int n, long seed) {
		CallSiteCell linked = CallSiteCell.cells.get(6);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(6, CallSiteCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
						"", decodeType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(6, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
		} catch (Throwable t) {
			throw CallSiteCell.pass(t);
		}
	}

	private static String decodeText9(int n, long seed) {
		CallSiteCell linked = CallSiteCell.cells.get(10);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(10, CallSiteCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
						"", decodeType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(10, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
		} catch (Throwable t) {
			throw CallSiteCell.pass(t);
		}
	}

	private static String decodeText7(int n, long seed) {
		CallSiteCell linked = CallSiteCell.cells.get(8);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(8, CallSiteCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
						"", decodeType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(8, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
		} catch (Throwable t) {
			throw CallSiteCell.pass(t);
		}
	}

	/**
	 * Slot 27 skips 26, which bootstrapInvokeHandle owns.
	 */
	private static String decodeText25(int n, long seed) {
		CallSiteCell linked = CallSiteCell.cells.get(27);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(27, CallSiteCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
						"", decodeType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(27, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
		} catch (Throwable t) {
			throw CallSiteCell.pass(t);
		}
	}

	private static String decodeText11(int n, long seed) {
		CallSiteCell linked = CallSiteCell.cells.get(12);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(12, CallSiteCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
						"", decodeType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(12, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
		} catch (Throwable t) {
			throw CallSiteCell.pass(t);
		}
	}

	private static String decodeText12(int n, long seed) {
		CallSiteCell linked = CallSiteCell.cells.get(13);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(13, CallSiteCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
						"", decodeType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(13, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
		} catch (Throwable t) {
			throw CallSiteCell.pass(t);
		}
	}

	private static String decodeText27(int n, long seed) {
		CallSiteCell linked = CallSiteCell.cells.get(29);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(29, CallSiteCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
						"", decodeType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(29, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
		} catch (Throwable t) {
			throw CallSiteCell.pass(t);
		}
	}

	private static String decodeText15(int n, long seed) {
		CallSiteCell linked = CallSiteCell.cells.get(16);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(16, CallSiteCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
						"", decodeType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(16, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
		} catch (Throwable t) {
			throw CallSiteCell.pass(t);
		}
	}

	private static String decodeText23(int n, long seed) {
		CallSiteCell linked = CallSiteCell.cells.get(24);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(24, CallSiteCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
						"", decodeType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(24, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
		} catch (Throwable t) {
			throw CallSiteCell.pass(t);
		}
	}

	private static String decodeText17(int n, long seed) {
		CallSiteCell linked = CallSiteCell.cells.get(18);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(18, CallSiteCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
						"", decodeType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(18, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
		} catch (Throwable t) {
			throw CallSiteCell.pass(t);
		}
	}

	private static String decodeText13(int n, long seed) {
		CallSiteCell linked = CallSiteCell.cells.get(14);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(14, CallSiteCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
						"", decodeType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(14, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
		} catch (Throwable t) {
			throw CallSiteCell.pass(t);
		}
	}

	private static String decodeText19(int n, long seed) {
		CallSiteCell linked = CallSiteCell.cells.get(20);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(20, CallSiteCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
						"", decodeType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(20, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
		} catch (Throwable t) {
			throw CallSiteCell.pass(t);
		}
	}

	private static String decodeText16(int n, long seed) {
		CallSiteCell linked = CallSiteCell.cells.get(17);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(17, CallSiteCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
						"", decodeType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(17, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
		} catch (Throwable t) {
			throw CallSiteCell.pass(t);
		}
	}

	private static String decodeText8(int n, long seed) {
		CallSiteCell linked = CallSiteCell.cells.get(9);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(9, CallSiteCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
						"", decodeType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(9, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
		} catch (Throwable t) {
			throw CallSiteCell.pass(t);
		}
	}

	private static String decodeText3(int n, long seed) {
		CallSiteCell linked = CallSiteCell.cells.get(4);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(4, CallSiteCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
						"", decodeType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
		} catch (Throwable t) {
			throw CallSiteCell.pass(t);
		}
	}

	private static String decodeText0(int n, long seed) {
		CallSiteCell linked = CallSiteCell.cells.get(0);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(0, CallSiteCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
						"", decodeType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
		} catch (Throwable t) {
			throw CallSiteCell.pass(t);
		}
	}

	private static String decodeText2(int n, long seed) {
		CallSiteCell linked = CallSiteCell.cells.get(3);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(3, CallSiteCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
						"", decodeType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
		} catch (Throwable t) {
			throw CallSiteCell.pass(t);
		}
	}

	private static String decodeText22(int n, long seed) {
		CallSiteCell linked = CallSiteCell.cells.get(23);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(23, CallSiteCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
						"", decodeType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(23, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
		} catch (Throwable t) {
			throw CallSiteCell.pass(t);
		}
	}

	/**
	 * Slot 2, not 1: slot 1 holds bootstrapHandle's MethodHandle, so sharing it would make this
	 * method cast a MethodHandle to CallSite.
	 */
	private static String decodeText1(int n, long seed) {
		CallSiteCell linked = CallSiteCell.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(2, CallSiteCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
						"", decodeType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
		} catch (Throwable t) {
			throw CallSiteCell.pass(t);
		}
	}

	private static String decodeText21(int n, long seed) {
		CallSiteCell linked = CallSiteCell.cells.get(22);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(22, CallSiteCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
						"", decodeType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(22, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
		} catch (Throwable t) {
			throw CallSiteCell.pass(t);
		}
	}

	private static String decodeText10(int n, long seed) {
		CallSiteCell linked = CallSiteCell.cells.get(11);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(11, CallSiteCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
						"", decodeType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(11, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
		} catch (Throwable t) {
			throw CallSiteCell.pass(t);
		}
	}

	private static String decodeText4(int n, long seed) {
		CallSiteCell linked = CallSiteCell.cells.get(5);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(5, CallSiteCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
						"", decodeType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(5, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
		} catch (Throwable t) {
			throw CallSiteCell.pass(t);
		}
	}

	private static String decodeText28(int n, long seed) {
		CallSiteCell linked = CallSiteCell.cells.get(30);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(30, CallSiteCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
						"", decodeType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(30, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
		} catch (Throwable t) {
			throw CallSiteCell.pass(t);
		}
	}

	/**
	 * Entries 0, 2, 3 and 4 start as Strings, which decodeCacheIndex decodes into encodedNames on
	 * first use. Entry 1 starts as a Class and already has its text set, so decodeCacheIndex and
	 * resolveClass return it without decoding it or calling Class.forName.
	 */
	private static void initTables() {
		resolvedCache[0] = "";
		resolvedCache[1] = (Object) int.class;
		encodedNames[1] = "java/lang/Integer";
		resolvedCache[2] = "";
		resolvedCache[3] = "";
		resolvedCache[4] = "";
	}

	/**
	 * Decoded text per cache entry, filled lazily by decodeCacheIndex. A non-null entry marks that
	 * index as already decoded.
	 */
	private static final String[] encodedNames = new String[5];
	/**
	 * Each entry is a String until it is resolved, and afterwards holds the Class, Field or Method
	 * it resolved to. The resolve methods replace the String in place, so later calls with a seed
	 * for the same index skip the reflective search.
	 */
	private static final Object[] resolvedCache = new Object[5];

	static {
		// This block runs after both arrays above are created, because static initializers execute
		// in textual order. Moving it above their declarations would make initTables write into
		// null arrays.
		initTables();
	}

	// Decodes the cached entry selected by the seed's top bits, XOR-ing it with
	// six 7-bit keys taken from the seed and shifted by a table offset.
	private static int decodeCacheIndex(long seed) {
		// The index is made of the seed's bits from 46 up and must be 0 to 4, or the array reads
		// below throw ArrayIndexOutOfBoundsException. For example, a seed of 2L << 46 selects
		// entry 2.
		int idx = (int) (seed >>> 46);
		// An entry is decoded at most once. Any later seed mapping to this index returns here at
		// once, even if its lower bits differ.
		if (encodedNames[idx] != null)
			return idx;
		Object cached = resolvedCache[idx];
		// An entry already resolved to a Class, Field or Method needs no text.
		if (!(cached instanceof String))
			return idx;
		// Bits 42 to 47 choose one of 64 cases. The switch maps each case to a different offset
		// from 0 to 63, so the table is a permutation. The top two of these bits are also the low
		// two bits of the index.
		int base = (int) (seed >>> 42 & 63);
		int offset;
		switch (base) {
		case 0:
			offset = 11;
			break;
		case 1:
			offset = 29;
			break;
		case 2:
			offset = 28;
			break;
		case 3:
			offset = 23;
			break;
		case 4:
			offset = 38;
			break;
		case 5:
			offset = 6;
			break;
		case 6:
			offset = 62;
			break;
		case 7:
			offset = 54;
			break;
		case 8:
			offset = 56;
			break;
		case 9:
			offset = 43;
			break;
		case 10:
			offset = 3;
			break;
		case 11:
			offset = 37;
			break;
		case 12:
			offset = 63;
			break;
		case 13:
			offset = 33;
			break;
		case 14:
			offset = 17;
			break;
		case 15:
			offset = 58;
			break;
		case 16:
			offset = 46;
			break;
		case 17:
			offset = 44;
			break;
		case 18:
			offset = 10;
			break;
		case 19:
			offset = 30;
			break;
		case 20:
			offset = 59;
			break;
		case 21:
			offset = 26;
			break;
		case 22:
			offset = 40;
			break;
		case 23:
			offset = 52;
			break;
		case 24:
			offset = 16;
			break;
		case 25:
			offset = 55;
			break;
		case 26:
			offset = 1;
			break;
		case 27:
			offset = 47;
			break;
		case 28:
			offset = 36;
			break;
		case 29:
			offset = 32;
			break;
		case 30:
			offset = 53;
			break;
		case 31:
			offset = 57;
			break;
		case 32:
			offset = 18;
			break;
		case 33:
			offset = 14;
			break;
		case 34:
			offset = 22;
			break;
		case 35:
			offset = 45;
			break;
		case 36:
			offset = 50;
			break;
		case 37:
			offset = 61;
			break;
		case 38:
			offset = 7;
			break;
		case 39:
			offset = 9;
			break;
		case 40:
			offset = 39;
			break;
		case 41:
			offset = 19;
			break;
		case 42:
			offset = 31;
			break;
		case 43:
			offset = 5;
			break;
		case 44:
			offset = 20;
			break;
		case 45:
			offset = 48;
			break;
		case 46:
			offset = 2;
			break;
		case 47:
			offset = 41;
			break;
		case 48:
			offset = 24;
			break;
		case 49:
			offset = 8;
			break;
		case 50:
			offset = 60;
			break;
		case 51:
			offset = 42;
			break;
		case 52:
			offset = 13;
			break;
		case 53:
			offset = 49;
			break;
		case 54:
			offset = 4;
			break;
		case 55:
			offset = 35;
			break;
		case 56:
			offset = 12;
			break;
		case 57:
			offset = 21;
			break;
		case 58:
			offset = 15;
			break;
		case 59:
			offset = 0;
			break;
		case 60:
			offset = 27;
			break;
		case 61:
			offset = 25;
			break;
		case 62:
			offset = 51;
			break;
		// Only base 63 reaches this branch, since base is masked to 0..63.
		default:
			offset = 34;
		}

		// Six 7-bit groups are read, most significant first: keys[0] comes from bits 35 to 41 and
		// keys[5] from bits 0 to 6. Bits 0 to 41 therefore feed the keys, while the higher bits
		// feed base and the index.
		int[] keys = new int[6];
		for (int i = 0; i < keys.length; i++) {
			// Operator precedence groups this as (seed >>> (7 * (5 - i))) & 0x7F. The offset is
			// then subtracted and the result wrapped into 0..127; for example, a group of 10 with
			// offset 11 gives -1, which becomes 127.
			int k = (int) (seed >>> 7 * (5 - i) & 0x7F) - offset;
			if (k < 0)
				k += 128;
			keys[i] = k;
		}

		String name = (String) cached;
		char[] ch = name.toCharArray();
		// Keys repeat every six characters through i % 6. A zero key stops the loop, leaving that
		// character and every later one unchanged, so the seed's key groups decide how much of the
		// text is transformed.
		for (int i = 0; i < ch.length; i++) {
			int key = keys[i % keys.length];
			if (key == 0)
				break;
			ch[i] = (char) (ch[i] ^ key);
		}
		// The text is stored under the same index so the resolve methods can read it. The
		// resolvedCache entry stays a String until one of them replaces it.
		encodedNames[idx] = new String(ch);
		return idx;
	}

	/**
	 * Turns a seed into a Class. Decoded text is passed to Class.forName, and the Class replaces
	 * the String in resolvedCache. An entry that already holds a Class, such as preset entry 1, is
	 * returned directly. A lookup failure becomes a RuntimeException whose message is the
	 * exception's toString, with no cause attached.
	 */
	private static Class resolveClass(long seed) {
		int idx = decodeCacheIndex(seed);
		Object cached = resolvedCache[idx];
		Class cls;
		try {
			if (cached instanceof String) {
				cls = Class.forName(encodedNames[idx]);
				resolvedCache[idx] = cls;
				return cls;
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex.toString());
		}
		cls = (Class) cached;
		return cls;
	}

	/**
	 * Returns the first field in getDeclaredFields order whose name matches and whose type is
	 * exactly fieldType. Types are compared by identity, so a subtype or boxed type does not
	 * match. Private fields count; inherited ones do not. Returns null when nothing matches.
	 */
	private static Field findDeclaredField(Class cls, String name, Class fieldType) {
		Field[] fields = cls.getDeclaredFields();
		for (Field fld : fields) {
			if (!fld.getName().equals(name))
				continue;
			if (fld.getType() != fieldType)
				continue;
			return fld;
		}
		return null;
	}

	/**
	 * Searches cls first, then each of its interfaces recursively, depth first in getInterfaces
	 * order. Superclasses are not visited here; resolveField walks them itself.
	 */
	private static Field findFieldDeep(Class cls, String name, Class fieldType) {
		Field result;
		if ((result = findDeclaredField(cls, name, fieldType)) != null)
			return result;
		Class[] itfs = cls.getInterfaces();
		if (itfs != null) {
			for (int i = 0; i < itfs.length; i++) {
				if ((result = findFieldDeep(itfs[i], name, fieldType)) != null)
					return result;
			}
		}
		return null;
	}

	/**
	 * Matches the name, the exact return type, the parameter count, and then each parameter type
	 * by identity. With paraCnt 0 the loop returns the first method whose name and return type
	 * match. paraTypes must hold at least paraCnt entries.
	 */
	private static Method findDeclaredMethod(Class cls, String name, Class returnType, int paraCnt, Class[] paraTypes) {
		Method[] methods = cls.getDeclaredMethods();
		for (Method mtd : methods) {
			if (!mtd.getName().equals(name))
				continue;
			if (mtd.getReturnType() != returnType)
				continue;
			Class[] paras = mtd.getParameterTypes();
			if (paras.length != paraCnt)
				continue;
			int i = 0;
			while (true) {
				if (i >= paraCnt)
					return mtd;
				if (paras[i] != paraTypes[i])
					break;
				i++;
			}
		}
		return null;
	}

	/**
	 * Uses the same search order as findFieldDeep: declared methods first, then interfaces depth
	 * first. Superclasses are left to resolveMethod.
	 */
	private static Method findMethodDeep(Class cls, String name, Class returnType, int paraCnt, Class[] paraTypes) {
		Method result;
		if ((result = findDeclaredMethod(cls, name, returnType, paraCnt, paraTypes)) != null)
			return result;
		Class[] itfs = cls.getInterfaces();
		if (itfs != null) {
			for (int i = 0; i < itfs.length; i++) {
				if ((result = findMethodDeep(itfs[i], name, returnType, paraCnt, paraTypes)) != null)
					return result;
			}
		}
		return null;
	}

	/**
	 * The decoded text is a class key, char 8, the field name, char 8, and a type key, with no
	 * trailing separator. Each key is a base-36 number passed back into resolveClass as a seed.
	 * For example, "a", char 8, "x", char 8, "b" gives class seed 10, field name x and type seed
	 * 11.
	 */
	private static Field resolveField(long seed) {
		int idx = decodeCacheIndex(seed);
		Object result = resolvedCache[idx];
		if (result instanceof String) {
			String str = encodedNames[idx];
			int separatorIdx = str.indexOf(8);
			Class theClass = resolveClass(Long.parseLong(str.substring(0, separatorIdx), 36));
			separatorIdx++;
			int nextIdx = str.indexOf(8, separatorIdx);
			String fieldName = str.substring(separatorIdx, nextIdx);
			nextIdx++;
			Class fieldType = resolveClass(Long.parseLong(str.substring(nextIdx), 36));
			Field field = null;
			Class cls = theClass;
			// Walks from the named class up its superclass chain. At each level it tries declared
			// fields, then that level's interfaces, and caches the first hit. java.lang.Object is
			// searched before the walk gives up with a RuntimeException naming the class, type and
			// field.
			while (true) {
				if ((field = findDeclaredField(cls, fieldName, fieldType)) != null) {
					resolvedCache[idx] = field;
					return field;
				}
				Class[] interfaces = cls.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						if ((field = findFieldDeep(interfaces[i], fieldName, fieldType)) != null) {
							resolvedCache[idx] = field;
							return field;
						}
					}
				}
				if (cls.getName().equals("java.lang.Object")) {
					StringBuffer sb = new StringBuffer();
					sb.append("NoSuchFieldException in ").append(theClass.getName()).append(' ')
							.append(fieldType.getName()).append(' ').append(fieldName);
					throw new RuntimeException(sb.toString());
				}
				// getSuperclass returns null for interfaces and primitives. The walk then
				// continues from the class resolved from a fixed seed, and it ends only after a
				// level named java.lang.Object has been searched.
				if ((cls = cls.getSuperclass()) == null)
					cls = resolveClass(235697647718455L);
			}
		}
		return (Field) result;
	}

	/**
	 * The decoded text is a class key, char 8, the method name, char 8, then one base-36 type key
	 * per parameter and a final return-type key, each followed by char 8. Example: C, 8, m, 8, A,
	 * 8, R, 8 holds two keys after the name, so paraCnt is 1 with parameter A and return type R.
	 * C, 8, m, 8, R, 8 gives paraCnt 0.
	 */
	private static Method resolveMethod(long seed) {
		int idx = decodeCacheIndex(seed);
		Object result = resolvedCache[idx];
		if (result instanceof String) {
			String str = encodedNames[idx];
			int separatorIdx = str.indexOf(8);
			Class theClass = resolveClass(Long.parseLong(str.substring(0, separatorIdx), 36));
			separatorIdx++;
			int nextIdx = str.indexOf(8, separatorIdx);
			String methodName = str.substring(separatorIdx, nextIdx);
			int paramCounter = -1;
			int pos = nextIdx;
			// Counts the separators after the one that closes the name. Each type key ends with a
			// separator, so this count equals the number of keys. Without the trailing separator
			// the last key would go uncounted and every key would shift one role.
			do {
				paramCounter++;
				pos++;
			} while ((pos = str.indexOf(8, pos)) > -1);
			int paraCnt = paramCounter - 1;
			Class[] paraTypes = new Class[paraCnt];
			Class returnType = null;
			pos = nextIdx + 1;
			// The last key is the return type; the earlier keys fill paraTypes in order.
			for (int i = 0; i < paramCounter; i++) {
				nextIdx = str.indexOf(8, pos);
				Class currentType = resolveClass(Long.parseLong(str.substring(pos, nextIdx), 36));
				if (i == paramCounter - 1)
					returnType = currentType;
				else
					paraTypes[i] = currentType;
				pos = nextIdx + 1;
			}
			Method result2;
			Class cls = theClass;
			// The first pass checks only declared methods up the superclass chain and stops after
			// java.lang.Object. If a superclass is null, the fixed-seed class is taken but not
			// searched, because the loop breaks at once.
			while (true) {
				if ((result2 = findDeclaredMethod(cls, methodName, returnType, paraCnt, paraTypes)) != null) {
					resolvedCache[idx] = result2;
					return result2;
				}
				if (cls.getName().equals("java.lang.Object"))
					break;
				if ((cls = cls.getSuperclass()) == null) {
					cls = resolveClass(235697647718455L);
					break;
				}
			}
			// The second pass restarts at theClass and searches each level's interfaces depth
			// first. A match declared in any class of the chain is therefore found before any
			// interface match.
			cls = theClass;
			while (true) {
				Class[] interfaces = cls.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						if ((result2 = findMethodDeep(interfaces[i], methodName, returnType, paraCnt,
								paraTypes)) != null) {
							resolvedCache[idx] = result2;
							return result2;
						}
					}
				}
				if (cls.getName().equals("java.lang.Object"))
					break;
				// As in resolveField, a null superclass continues the walk from the fixed-seed
				// class.
				if ((cls = cls.getSuperclass()) == null)
					cls = resolveClass(235697647718455L);
			}
			// Reached only when both passes miss. The message lists the class, return type, name
			// and parameter types.
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(theClass.getName()).append(' ').append(returnType.getName())
					.append(' ').append(methodName).append('(');
			for (int i = 0; i < paraCnt; i++) {
				sb.append(paraTypes[i].getName());
				if (i + 1 < paraCnt)
					sb.append(", ");
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}
		return (Method) result;
	}

	/**
	 * The first character of invokeName picks the member kind. Four flags select a field getter,
	 * setter, static getter or static setter built from resolveField. One flag selects findVirtual
	 * and one selects findStatic from resolveMethod, and any other character uses findSpecial with
	 * the declaring class as the special caller. An empty invokeName throws
	 * StringIndexOutOfBoundsException before the try block.
	 */
	private static MethodHandle buildMethodHandle(MethodHandles.Lookup lookup, MutableCallSite callsite,
			String invokeName, MethodType muteType, long seed) {
		char flag = invokeName.charAt(0);
		MethodHandle result = null;
		Method method = null;
		Field field = null;
		try {
			if (flag == 'k' || flag == '\u00c7' || flag == '\u00d0' || flag == 'h') {
				field = resolveField(seed);
				Class fieldClass = field.getDeclaringClass();
				String fieldName = field.getName();
				Class fieldTypeClass = field.getType();
				if (flag == 'k')
					result = lookup.findGetter(fieldClass, fieldName, fieldTypeClass);
				else if (flag == '\u00c7')
					result = lookup.findSetter(fieldClass, fieldName, fieldTypeClass);
				else if (flag == '\u00d0')
					result = lookup.findStaticGetter(fieldClass, fieldName, fieldTypeClass);
				else
					result = lookup.findStaticSetter(fieldClass, fieldName, fieldTypeClass);
			} else {
				method = resolveMethod(seed);
				Class methodClass = method.getDeclaringClass();
				String methodName = method.getName();
				// The type is rebuilt from the resolved Method so the lookup finds that same
				// member. For findVirtual and findSpecial, the handle gains a leading receiver
				// parameter.
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (flag == '\u00fd')
					result = lookup.findVirtual(methodClass, methodName, methodType);
				else if (flag == 'j')
					result = lookup.findStatic(methodClass, methodName, methodType);
				else
					result = lookup.findSpecial(methodClass, methodName, methodType, methodClass);
			}
			// Every call site passes the seed as its last argument, so a long parameter is
			// inserted at that position and ignored. For muteType (Object, int, long)void, the
			// dropped position is 2.
			return MethodHandles.dropArguments(result, muteType.parameterCount() - 1, new Class[] { long.class });
		} catch (Exception x) {
			// The message carries the exception class, the member being resolved (or " null " if
			// none was reached) and the exception text. The original exception is not attached as
			// cause.
			StringBuilder sb = new StringBuilder();
			sb.append(x.getClass().getName()).append(" : ")
					.append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null "))
					.append(" : ").append(x.toString());

			throw new RuntimeException(sb.toString());
		}
	}

	/**
	 * Handles the first call through a site built by bootstrap. It reads the seed from the last
	 * argument, which must be a Long, and builds the real handle. It installs that handle as the
	 * site's target, so later calls go straight to the member, and serves this call by spreading
	 * args into the handle. Failures are rethrown unchanged through passThrough.
	 */
	private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callsite, String invokeName,
			MethodType muteType, Object[] args) {
		long seed = ((Long) args[args.length - 1]).longValue();
		try {
			MethodHandle handle = buildMethodHandle(lookup, callsite, invokeName, muteType, seed);
			// explicitCastArguments adapts the handle to the site's exact type through casts,
			// boxing and unboxing, because setTarget requires an exact match.
			callsite.setTarget(MethodHandles.explicitCastArguments(handle, muteType));
			// args still includes the seed, which fills the long parameter added by dropArguments,
			// so args.length equals the handle's parameter count.
			MethodHandle spreader = handle.asSpreader(Object[].class, args.length);
			return spreader.invoke(args);
		} catch (Throwable t) {
			throw passThrough(t);
		}
	}

	/**
	 * Same caching as bootstrapHandle, but in slot 26 and for a static method of this class shaped
	 * like bootstrapInvokeType.
	 */
	private static MethodHandle bootstrapInvokeHandle() {
		CallSiteCell linked = CallSiteCell.cells.get(26);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(26,
						MethodHandles.lookup().findStatic(CallSiteLinker26.class, "", bootstrapInvokeType()), null);
			} catch (ReflectiveOperationException ex1) {
				linked = CallSiteCell.keep(26, null, CallSiteCell.toLinkageError(ex1));
			} catch (LinkageError ex2) {
				linked = CallSiteCell.keep(26, null, ex2);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Creates a MutableCallSite whose first target sends every call into bootstrapInvoke.
	 * asCollector gathers all muteType.parameterCount() arguments into one Object[], and
	 * insertArguments binds the lookup, the site itself, the name and the type in front.
	 * explicitCastArguments then reshapes the result to muteType. The site must exist before
	 * insertArguments so that bootstrapInvoke can later retarget it.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String invokeName, MethodType muteType) {
		MutableCallSite callSite = new MutableCallSite(muteType);
		try {
			MethodHandle invoker = bootstrapInvokeHandle()
					.asCollector(Object[].class, muteType.parameterCount());
			invoker = MethodHandles.insertArguments(invoker, 0,
					new Object[] { lookup, callSite, invokeName, muteType });
			invoker = MethodHandles.explicitCastArguments(invoker, muteType);
			callSite.setTarget(invoker);
		} catch (Exception ex) {
			// Setup failures are wrapped with the name and type in the message and the original
			// exception as cause.
			throw new RuntimeException(
					"" + " : " + invokeName + " : " + muteType.toString(), ex);
		}
		return callSite;
	}

	/**
	 * Loads the decoded document text, then checks in order: the root tag, the text of one child,
	 * child counts under sceneNode, three attributes of a nested zone node, and three double
	 * attributes of cameraNode. Any mismatch throws a RuntimeException from the assert helpers.
	 * The final block expects getDoubleAttribute to throw GameException and calls fail if it
	 * returns normally.
	 */
	public static void main(String[] args) throws GameException {
		ValueFactory factory = new ValueFactory();
		String document = decodeText0(3023, 285245560372141L);
		ValueNode rootNode = factory.loadDocument(document);
		assertObjectEquals((Object) rootNode.getTagName(), decodeText1(3024, 285245560372141L));
		System.out.println(rootNode);
		// getChild(0) expects at least one child with that name, and requireNonNull below then
		// requires its text to be non-null.
		ValueNode mapNode = rootNode.getChildrenNamed(decodeText2(3025, 285245560372141L)).getChild(0);
		String labelText = mapNode.getText();
		requireNonNull(labelText);
		System.out.println(rootNode.getChildrenNamed(decodeText3(3026, 285245560372141L)).getChild(0).getText());
		ValueNode sceneNode = rootNode.getChildrenNamed(decodeText4(3027, 285245560372141L)).getChild(0);
		assertIntEquals(sceneNode.getChildrenNamed(decodeText5(3028, 285245560372141L)).size(), 0);
		assertIntEquals(sceneNode.getChildrenNamed(decodeText6(3029, 285245560372141L)).size(), 2);
		assertIntEquals(sceneNode.getChildrenNamed(decodeText7(3030, 285245560372141L)).getChild(0).getChildren()
				.size(), 2);
		ValueNode zoneNode = sceneNode.getChildrenNamed(decodeText8(3031, 285245560372141L)).getChild(0)
				.getChildren().getChild(0);
		String zoneId = zoneNode.getAttribute(decodeText9(3032, 285245560372141L));
		String zoneTag = zoneNode.getAttributeOr(decodeText10(3033, 285245560372141L),
				decodeText11(3034, 285245560372141L));
		int borderSegments = zoneNode.getIntAttribute(decodeText12(3035, 285245560372141L));
		assertObjectEquals((Object) zoneId, decodeText13(3036, 285245560372141L));
		assertObjectEquals((Object) zoneTag, decodeText14(3037, 285245560372141L));
		assertIntEquals(borderSegments, 1);
		ValueNode cameraNode = rootNode.getChildrenNamed(decodeText15(3038, 285245560372141L))
				.getChild(0);
		// Each double is narrowed to float before the exact comparisons below, so each attribute
		// must round to the same float as the literal it is checked against.
		float fov = (float) cameraNode.getDoubleAttribute(decodeText16(3039, 285245560372141L));
		float nearP = (float) cameraNode
				.getDoubleAttributeOr(
						decodeText17(3040, 285245560372141L), 1.0);
		float farP = (float) cameraNode
				.getDoubleAttributeOr(
						decodeText18(3041, 285245560372141L), 83.0);
		// assertFloatEquals compares with !=, so it allows no tolerance.
		assertFloatEquals(fov, 5.3f);
		assertFloatEquals(nearP, 5.4f);
		assertFloatEquals(farP, 83.0f);
		try {
			float bad = (float) cameraNode
					.getDoubleAttribute(decodeText19(3042, 285245560372141L));
			// fail throws a RuntimeException, which the catch for GameException does not
			// intercept, so a normal return from the call above makes main fail.
			fail(decodeText20(3043, 285245560372141L));
		} catch (GameException expected) {
		}
	}

	/**
	 * The message is two decoded fragments placed around the actual and expected values.
	 */
	private static void assertIntEquals(int actual, int expected) {
		if (actual != expected)
			throw new RuntimeException(decodeText21(3019, 285245560372141L) + actual
					+ decodeText22(3020, 285245560372141L) + expected);
	}

	private static void assertFloatEquals(float actual, float expected) {
		if (actual != expected)
			throw new RuntimeException(
					decodeText25(3017, 285245560372141L) + actual + decodeText26(3018, 285245560372141L) + expected);
	}

	/**
	 * actual.equals is called directly, so a null actual throws NullPointerException instead of
	 * the assertion message.
	 */
	private static void assertObjectEquals(Object actual, Object expected) {
		if (!actual.equals(expected))
			throw new RuntimeException(decodeText27(3021, 285245560372141L) + actual + decodeText28(3022, 285245560372141L)
					+ expected);
	}

	private static void fail(String message) {
		throw new RuntimeException(message);
	}

	/**
	 * value is always null where this message is built, so the text "null" sits between the two
	 * decoded fragments.
	 */
	private static void requireNonNull(Object value) {
		if (value == null)
			throw new RuntimeException(decodeText23(3015, 285245560372141L) + value + decodeText24(3016, 285245560372141L));
	}

	/**
	 * Link-once result holder. Each slot of cells is written at most once with either a linked
	 * value or the LinkageError from linking, so a failure is rethrown on every later access
	 * instead of being retried.
	 */
	private static final class CallSiteCell {
		/**
		 * The slots are indexed 0 to 30, and every index is used by a decodeTextN method or one of
		 * the two bootstrap handles.
		 */
		static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<CallSiteCell>(31);
		final Object value;
		final LinkageError error;

		CallSiteCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteCell keep(int cell, Object value, LinkageError error) {
			// compareAndSet from null means the first writer wins. A thread that loses the race
			// drops its own result and returns the winner's cell, so all threads see one value or
			// error per slot.
			cells.compareAndSet(cell, null, new CallSiteCell(value, error));
			return cells.get(cell);
		}

		Object get() {
			// The same error instance is thrown each time, so its stack trace reflects the first
			// failed link, not the current call.
			if (error != null) throw error;
			return value;
		}

		/**
		 * Runs the bootstrap with the given arguments and requires a CallSite result whose target
		 * type equals arguments[2]. The ClassCastException and WrongMethodTypeException thrown
		 * here are not Errors, so they come out wrapped in BootstrapMethodError like any other
		 * non-Error throwable.
		 */
		static Object makeCallSite(MethodHandle bootstrap, Object... arguments) {
			try {
				Object value = bootstrap.invokeWithArguments(arguments);
				if (!(value instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return value;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Requires a bootstrap with at least two parameters and Lookup first, then invokes it. The
		 * result is passed through an identity handle on the Class in arguments[2], which casts
		 * it, or unboxes it for a primitive class. A value of the wrong type therefore surfaces as
		 * BootstrapMethodError.
		 */
		static Object makeConstant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
					|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				Object value = bootstrap.invokeWithArguments(arguments);
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(value);
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Maps a reflective failure to the matching LinkageError subclass, with
		 * IncompatibleClassChangeError as the default. A cause that is already a LinkageError is
		 * returned as is. The three instanceof checks test unrelated exception types, so at most
		 * one of them replaces the default.
		 */
		static LinkageError toLinkageError(ReflectiveOperationException ex) {
			if (ex.getCause() instanceof LinkageError) {
				return (LinkageError) ex.getCause();
			}
			LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
			if (ex instanceof IllegalAccessException) {
				err = new IllegalAccessError(ex.getMessage());
			}
			if (ex instanceof NoSuchMethodException) {
				err = new NoSuchMethodError(ex.getMessage());
			}
			if (ex instanceof NoSuchFieldException) {
				err = new NoSuchFieldError(ex.getMessage());
			}
			// initCause may be called only once, and the errors built above have no cause yet, so
			// this call succeeds. The cause is ex's own cause if it has one, otherwise ex itself.
			err.initCause(ex.getCause() == null ? ex : ex.getCause());
			return err;
		}

		/**
		 * Same rethrow-without-wrapping approach as passThrough, used by the catch blocks in the
		 * decodeTextN methods.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

}
