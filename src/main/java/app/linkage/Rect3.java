/*
 * Holds an axis-aligned rectangle as double x, y, width and height and answers geometry queries on
 * it: translation, overlap area, intersection and point containment. Every query reads the sizes
 * through the getters, so a subclass that overrides one of them changes every result. Beside the
 * geometry sits a private linkage layer: bootstrap installs a MutableCallSite whose first call
 * resolves a class, field or method from an encoded table entry, swaps in a direct MethodHandle
 * and runs it. Resolution goes through decodeEntry, then resolveClass, resolveField or
 * resolveMethod, each caching its result in resolvedCache; toString fetches its format string
 * through a lazily bootstrapped call site.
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

public class Rect3 {

    private double x;
    private double y;
    private double width;
    private double height;


    /**
     * Per-slot state shared by all resolvers: each slot starts as a String still to be decoded, or
     * as a ready value, and a String slot is replaced by the resolved Class, Field or Method on
     * its first successful lookup.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Decoded text for each slot of resolvedCache; a non-null entry tells decodeEntry the slot is
     * already decoded, which is why slot 1 is prefilled here alongside its ready value.
     */
    private static final String[] lookupTable = new String[5];

    static {
        // Both tables must be filled before any resolver runs, since decodeEntry and resolveClass
        // index them directly.
        initTables();
    }

    /**
     * Returns a call site whose first target collects every argument of type mt into one Object[]
     * and passes it, with lc, the site itself, name and mt bound in front, to the static handle
     * from invokerHandle; explicitCastArguments makes that target fit mt exactly, since a
     * MutableCallSite only accepts targets of its own type.
     */
    private static final CallSite bootstrap(final MethodHandles.Lookup lc, final String name, final MethodType mt) {
        MutableCallSite cs = new MutableCallSite(mt);
        try {
            MethodHandle invoker = invokerHandle().asCollector(Object[].class, mt.parameterCount());
            invoker = MethodHandles.insertArguments(invoker, 0, lc, cs, name, mt);
            invoker = MethodHandles.explicitCastArguments(invoker, mt);
            cs.setTarget(invoker);
            return cs;
        } catch (Exception ex) {
            // Any failure while building the handle chain is wrapped with the name and type for
            // context.
            throw new RuntimeException("" + " : " + name + " : " + mt.toString(), ex);
        }
    }

    /**
     * Looks in cls's own declared methods first, then depth first through its interfaces and their
     * superinterfaces, returning the first match; superclasses are not walked here.
     */
    private static Method findMethod(final Class cls, final String n, final Class rc, final int argsCount,
			Class[] params) {

		final Method m0 = findDeclaredMethod(cls, n, rc, argsCount, params);
		if (m0 == null) {
			final Class[] interfaces = cls.getInterfaces();
			if (interfaces != null) {
				for (int ii = 0; ii < interfaces.length; ++ii) {
					final Method m1 = findMethod(interfaces[ii], n, rc, argsCount, params);
					if (m1 != null) {
						return m1;
					}
				}
			}
		}

		return m0;
	}

    /**
     * Decodes the slot on demand; a String slot is replaced by the loaded Class so later calls
     * return the cached object, while a slot already holding a Class, such as the primitive in
     * slot 1, is returned as is. Loading errors become a RuntimeException carrying only the
     * original exception's text.
     */
    private static final Class resolveClass(final long key) {
        final int index = decodeEntry(key);
        final Object cached = resolvedCache[index];
        try {
            if (cached instanceof String) {
                final Class loaded = Class.forName(lookupTable[index]);
                resolvedCache[index] = loaded;
                return loaded;
            }
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
        }
        return (Class) cached;
    }

    
    /**
     * Parses the decoded descriptor, resolves owner and type through resolveClass, then searches
     * each class from the owner upward: first its declared fields, then fields reachable through
     * its interfaces. The first hit is cached in the slot.
     */
    private static final Field resolveField(final long key) {
        final int index = decodeEntry(key);
        final Object cached = resolvedCache[index];
        if (cached instanceof String) {
            // descriptor layout: owner '\b' name '\b' type, classes as base-36 keys
            final String descriptor = lookupTable[index];
            // For a descriptor shaped A\bn\bB, nameStart lands on the first separator and is moved
            // one past it before the name is cut at the next separator.
            int nameStart = descriptor.indexOf('\b');
            final Class owner = resolveClass(Long.parseLong(descriptor.substring(0, nameStart), 36));
            nameStart++;
            int nameEnd = descriptor.indexOf(8, nameStart);
            final String name = descriptor.substring(nameStart, nameEnd);
            nameEnd++;
            final Class type = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));
            Class current = owner;
            while (true) {
                final Field found = findDeclaredField(current, name, type);
				if (found != null) {
                    resolvedCache[index] = found;
                    return found;
                }
                final Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Field inherited = findField(interfaces[i], name, type);
                        if (inherited != null) {
                            resolvedCache[index] = inherited;
                            return inherited;
                        }
                    }
                }
                // Reaching java.lang.Object without a match ends the search with a message naming
                // owner, type and field.
                if (current.getName().equals("java.lang.Object")) {
                    final StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
                            .append(' ').append(name);
                    throw new RuntimeException(sb.toString());
                }
                current = current.getSuperclass();
                // getSuperclass returns null for interfaces and primitives; the walk then
                // continues from the class resolved under a fixed key instead of stopping.
                if (current == null) {
                    current = resolveClass(276726716560615L);
                }
            }
        }
        // A slot that is not a String is taken to already hold a Field; any other object would
        // fail this cast.
        return (Field) cached;
    }

    public Rect3(double x, double y, double width, double height) {
        super();
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
	public String toString() {
		// The format string comes from linkFormat at call time; the four values are boxed in x, y,
		// width, height order and read through the getters, so overrides show up here.
		return String.format(linkFormat(4925, 287975810953975L), Double.valueOf(this.getX()),
				Double.valueOf(getY()), Double.valueOf(getWidth()), Double.valueOf(getHeight()));
	}

    public double getX() {
        return this.x;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public double getHeight() {
        return this.height;
    }

    /**
     * Offsets are added to the current corner; width and height come from the getters, so a
     * subclass's computed width is copied as a fixed value into the new plain Rect3.
     */
    public Rect3 translated(double x, double y) {
		return new Rect3(x + this.getX(), y + this.getY(), this.getWidth(), this.getHeight());
	}

    /**
     * Matches only methods declared directly on cls, comparing the name, then the return type and
     * each parameter type by identity, so a subtype or boxed type never matches. params must hold
     * at least argsCount entries; with argsCount 0 the first no-argument method with the right
     * name and return type wins.
     */
    private static Method findDeclaredMethod(Class cls, String n, Class rc, int argsCount, Class[] params) {
        for (Method candidate : cls.getDeclaredMethods()) {
            if (candidate.getName().equals(n) && candidate.getReturnType() == rc) {
                final Class[] rp = candidate.getParameterTypes();
                if (rp.length == argsCount) {
                    int i = 0;
                    while (true) {
                        if (i >= argsCount) {
                            return candidate;
                        }
                        if (rp[i] != params[i]) {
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
     * Runs on the first call through a site: the last argument carries the member key, linkHandle
     * turns it into a direct handle, and the site is retargeted so later calls skip this path. The
     * current call is then completed by spreading args back into the new handle.
     */
    private static final Object invokeLinked(final MethodHandles.Lookup lc, final MutableCallSite cs, final String name,
			final MethodType mt, final Object[] args) {
        try {
            final long memberKey = ((Long) args[args.length - 1]).longValue();
            final MethodHandle mh = linkHandle(lc, cs, name, mt, memberKey);
            cs.setTarget(MethodHandles.explicitCastArguments(mh, mt));
            return (Object) mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            // rethrow lets checked Throwables from the invocation escape unchanged without being
            // declared.
            throw rethrow(t);
        }
    }

    public void setY(double y) {
        this.y = y;
    }

    /**
     * Multiplies the overlap along x by the overlap along y, each clamped at zero. For (0,0,4,4)
     * and (2,1,4,4): x overlap is min(4,6)-max(0,2)=2, y overlap is min(4,5)-max(0,1)=3, area 6;
     * disjoint rectangles give 0.
     */
    public double intersectionArea(Rect3 other) {
		return Math.max(0.0D, Math.min(this.getX() + this.getWidth(), other.getX() + other.getWidth())
                - Math.max(this.getX(), other.getX()))
                * Math.max(0.0D, Math.min(this.getY() + this.getHeight(), other.getY() + other.getHeight())
                - Math.max(this.getY(), other.getY()));
    }

    /**
     * Slot 1 is prefilled with both a ready class and its text, so decodeEntry skips it and
     * resolveClass returns the primitive int type; the other slots start as strings for
     * decodeEntry to unmask.
     */
    private static final void initTables() {
        resolvedCache[0] = "";
        resolvedCache[1] = Integer.TYPE;
        lookupTable[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return this.y;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    /**
     * Decodes the descriptor into owner, name, parameter types and return type, then searches
     * declared methods up the superclass chain first and only afterwards interface methods across
     * that chain, so a class's own method wins over an interface one. A match is cached; no match
     * raises a RuntimeException listing the expected signature.
     */
    private static Method resolveMethod(final long key) {
        final int index = decodeEntry(key);
        final Object cached = resolvedCache[index];
        if (cached instanceof String) {
            // descriptor layout: owner '\b' name '\b' parameter types... return type, classes as base-36 keys
            final String descriptor = lookupTable[index];
            int nameStart = descriptor.indexOf('\b');
            final Class owner = resolveClass(Long.parseLong(descriptor.substring(0, nameStart), 36));
            nameStart++;
            final int nameEnd = descriptor.indexOf(8, nameStart);
            final String name = descriptor.substring(nameStart, nameEnd);
            // Counts the separators after the name: for owner\bname\bA\bB\bR\b the loop finds
            // three, giving typeCount 3 and paramCount 2. Every type key, the last included, must
            // end with '\b', since each key is cut at the next separator.
            int typeCount = -1;
            int position = nameEnd;
            do {
                typeCount++;
                position++;
            } while ((position = descriptor.indexOf(8, position)) > -1);
            final int paramCount;
            final Class[] params = new Class[paramCount = typeCount - 1];
            Class returnType = null;
            int start = nameEnd + 1;
            for (int i = 0; i < typeCount; i++) {
                final int end = descriptor.indexOf(8, start);
                // Keys are resolved in order; the last one left in returnType is the return type,
                // and the ones before it fill params.
                returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
                if (i < paramCount) {
                    params[i] = returnType;
                }
                start = end + 1;
            }
            Class current = owner;
            while (true) {
                final Method found = findDeclaredMethod(current, name, returnType, paramCount, params);
                if (found != null) {
                    resolvedCache[index] = found;
                    return found;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                // Past the top of the hierarchy the class under the fixed key is resolved but not
                // searched for declared methods; the loop ends and the interface search begins.
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(276726716560615L);
                    break;
                }
            }
            Class searched = owner;
            while (true) {
                final Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        final Method inherited = findMethod(interfaces[i], name, returnType, paramCount, params);
                        if (inherited != null) {
                            resolvedCache[index] = inherited;
                            return inherited;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(276726716560615L);
                }
            }
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName())
                    .append(' ').append(name).append('(');
            int i = 0;
            while (i < paramCount) {
                sb.append(params[i].getName());
                if (++i < paramCount) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) cached;
    }

    public double getWidth() {
        return this.width;
    }

    /**
     * Edges count as inside: for a rectangle at (0,0) sized 4 by 4, the points (0,0) and (4,4)
     * both return true.
     */
    public boolean  contains(double x, double y) {
        return x >= this.getX() && x <= this.getX() + this.getWidth()
            && y >= this.getY() && y <= this.getY() + this.getHeight();
    }

    /**
     * The Size's width and height serve as the point's x and y.
     */
    public boolean  containsPoint(Size point) {
        return contains(point.width, point.height);
    }

    // Unmasks the XOR-encoded table entry selected by the key and stores it in lookupTable.
    private static final int decodeEntry(long key) {
        // The top 18 bits of the key pick the slot; a slot whose text is already set, or whose
        // cached value is not a String, is returned without further work.
        final int index = (int) (key >>> 46);
        if (lookupTable[index] != null) {
            return index;
        }
        final Object encoded = resolvedCache[index];
        if (!(encoded instanceof String)) {
            return index;
        }
        final int shift;
        // Bits 42 to 47 choose one of 64 shift amounts, with 63 falling through to the default.
        switch ((int) (key >>> 42 & 0x3fL)) {
        case 0: shift = 32; break;
        case 1: shift = 45; break;
        case 2: shift = 6; break;
        case 3: shift = 38; break;
        case 4: shift = 31; break;
        case 5: shift = 33; break;
        case 6: shift = 3; break;
        case 7: shift = 0; break;
        case 8: shift = 1; break;
        case 9: shift = 22; break;
        case 10: shift = 37; break;
        case 11: shift = 14; break;
        case 12: shift = 49; break;
        case 13: shift = 43; break;
        case 14: shift = 9; break;
        case 15: shift = 17; break;
        case 16: shift = 47; break;
        case 17: shift = 36; break;
        case 18: shift = 15; break;
        case 19: shift = 40; break;
        case 20: shift = 50; break;
        case 21: shift = 63; break;
        case 22: shift = 27; break;
        case 23: shift = 61; break;
        case 24: shift = 13; break;
        case 25: shift = 39; break;
        case 26: shift = 23; break;
        case 27: shift = 60; break;
        case 28: shift = 54; break;
        case 29: shift = 52; break;
        case 30: shift = 16; break;
        case 31: shift = 46; break;
        case 32: shift = 59; break;
        case 33: shift = 34; break;
        case 34: shift = 20; break;
        case 35: shift = 48; break;
        case 36: shift = 41; break;
        case 37: shift = 56; break;
        case 38: shift = 5; break;
        case 39: shift = 51; break;
        case 40: shift = 58; break;
        case 41: shift = 7; break;
        case 42: shift = 2; break;
        case 43: shift = 25; break;
        case 44: shift = 28; break;
        case 45: shift = 18; break;
        case 46: shift = 57; break;
        case 47: shift = 21; break;
        case 48: shift = 30; break;
        case 49: shift = 53; break;
        case 50: shift = 29; break;
        case 51: shift = 62; break;
        case 52: shift = 11; break;
        case 53: shift = 35; break;
        case 54: shift = 4; break;
        case 55: shift = 44; break;
        case 56: shift = 12; break;
        case 57: shift = 55; break;
        case 58: shift = 8; break;
        case 59: shift = 24; break;
        case 60: shift = 26; break;
        case 61: shift = 19; break;
        case 62: shift = 42; break;
        default: shift = 10; break;
        }
        // Six 7-bit groups from the low 42 bits, each lowered by the shift modulo 128, form a
        // repeating mask; a group of 5 with shift 32 gives 5-32=-27, plus 128, so 101.
        final int[] masks = new int[6];
        for (int i = 0; i < 6; i++) {
            int mask = (int) (key >>> 7 * (5 - i) & 0x7fL) - shift;
            if (mask < 0) {
                mask += 128;
            }
            masks[i] = mask;
        }
        final char[] chars = ((String) encoded).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int mask = masks[i % masks.length];
            // A zero mask ends the unmasking, leaving the remaining characters as stored.
            if (mask == 0) {
                break;
            }
            chars[i] ^= mask;
        }
        // Storing the text makes later calls for this slot return at the first check.
        lookupTable[index] = new String(chars);
        return index;
    }

    /**
     * Requires a strictly positive area, so rectangles that only share an edge or a corner do not
     * intersect.
     */
    public boolean intersects(Rect3 other) {
		return this.intersectionArea(other) > 0;
    }

    /**
     * Only fields declared on cls itself, with the exact name and the identical type, match.
     */
    private static Field findDeclaredField(Class cls, String n, Class t) {
        for (Field candidate : cls.getDeclaredFields()) {
            if (candidate.getName().equals(n) && candidate.getType() == t) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Searches cls and then its interfaces depth first; superclasses are left to the caller.
     */
    private static Field findField(Class cls, String n, Class t) {
        final Field declared = findDeclaredField(cls, n, t);
        if (declared != null) {
            return declared;
        }
        final Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                final Field inherited = findField(interfaces[i], n, t);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    /**
     * The unchecked cast to the erased type parameter lets any Throwable, checked ones included,
     * leave a method that declares none; the return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Lazily builds the call site in cell 0 by invoking the handle from bootstrapHandle with a
     * fresh lookup, an empty name and the (int, long) to String type, then calls its current
     * target with n and n2. A LinkageError during bootstrap is stored, so every later call
     * rethrows that same error instead of retrying.
     */
    private static String linkFormat(final int n, final long n2) {
        CallSiteLinkage keep = CallSiteLinkage.cells.get(0);
        if (keep == null) {
            try {
				keep = CallSiteLinkage.keep(0, CallSiteLinkage
						.site(bootstrapHandle(), MethodHandles.lookup(), "", formatType()),
                    null);
            }
            catch (LinkageError linkageError2) {
                keep = CallSiteLinkage.keep(0, null, linkageError2);
            }
        }
        try {
            return (String)((CallSite)keep.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Caches in cell 1 a handle to a static method of Rect3 with bootstrapType; a reflective
     * failure is stored as the matching LinkageError from failure and thrown by get on each call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage keep = CallSiteLinkage.cells.get(1);
        if (keep == null) {
            try {
				keep = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(Rect3.class, "",
						bootstrapType()),
                    null);
            }
            catch (ReflectiveOperationException ex) {
                keep = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                keep = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)keep.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType formatType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    /**
     * Uses the same caching scheme in cell 2 for the static method of invokerType; bootstrap wraps
     * this handle for each new site.
     */
    private static MethodHandle invokerHandle() {
        CallSiteLinkage keep = CallSiteLinkage.cells.get(2);
        if (keep == null) {
            try {
				keep = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(Rect3.class, "",
						invokerType()),
                    null);
            }
            catch (ReflectiveOperationException ex) {
                keep = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                keep = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)keep.get();
    }

    private static MethodType invokerType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    /**
     * The first character code of the call-site name selects the operation: 238, 68, 218 and 202
     * pick instance getter, instance setter, static getter and static setter on the resolved
     * field; 219 picks a virtual method, 213 a static one, and anything else a special call with
     * owner as caller. The site type carries the member key as a trailing long, so it is dropped
     * at that position to make the types line up.
     */
    private static MethodHandle linkHandle(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType methodType, final long n) {
        final char char1 = s.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (char1 == 238 || char1 == 68 || char1 == 218 || char1 == 202) {
                field = resolveField(n);
                final Class owner = field.getDeclaringClass();
                final String name = field.getName();
                final Class type = field.getType();
                if (char1 == 238) {
                    handle = lookup.findGetter(owner, name, type);
                }
                else if (char1 == 68) {
                    handle = lookup.findSetter(owner, name, type);
                }
                else if (char1 == 218) {
                    handle = lookup.findStaticGetter(owner, name, type);
                }
                else {
                    handle = lookup.findStaticSetter(owner, name, type);
                }
            }
            else {
				method = resolveMethod(n);
				final Class owner = method.getDeclaringClass();
                final String name = method.getName();
                final MethodType methodType3 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (char1 == 219) {
                    handle = lookup.findVirtual(owner, name, methodType3);
                }
                else if (char1 == 213) {
                    handle = lookup.findStatic(owner, name, methodType3);
                }
                else {
                    handle = lookup.findSpecial(owner, name, methodType3, owner);
                }
            }
            return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, Long.TYPE);
        }
        catch (Exception ex) {
            final StringBuilder sb;
            sb = new StringBuilder();
            // The message holds the exception class, the resolved field or method if any, and the
            // exception text; the exception itself is not attached as cause.
            sb.append(ex.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Holds one lazily computed linkage result per cell: either a value or the LinkageError that
     * building it raised.
     */
    private static final class CallSiteLinkage
    {
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray<CallSiteLinkage>(3);
        }

        CallSiteLinkage(final Object value, final LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(final int n, final Object o, final LinkageError linkageError) {
            // compareAndSet keeps the first value stored in a cell, so racing threads each get
            // back the same winner rather than their own result.
            CallSiteLinkage.cells.compareAndSet(n, null, new CallSiteLinkage(o, linkageError));
            return CallSiteLinkage.cells.get(n);
        }

        Object get() {
            // A stored error is thrown again on every access and never cleared.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes a bootstrap handle with (lookup, name, type), checks that the result is a
         * CallSite whose target type equals the requested type, and wraps any non-Error failure in
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
				if (!((CallSite) invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a handle with at least two parameters whose first is a Lookup; its result
         * passes through an identity handle for the class in array[2], which casts it to that
         * class.
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
				if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the LinkageError a failed JVM link would raise; the later
         * checks override the default IncompatibleClassChangeError, and a cause that is already a
         * LinkageError is returned unchanged.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            LinkageError linkageError;
            if (ex.getCause() instanceof LinkageError) {
                linkageError = (LinkageError)ex.getCause();
            }
            else {
                linkageError = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(ex.getMessage());
                }
                if (ex instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(ex.getMessage());
                }
                if (ex instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(ex.getMessage());
                }
                linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            }
            return linkageError;
        }

        /**
         * Rethrows errors from a call-site target unchecked, as rethrow does for linked calls.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
    }
}
