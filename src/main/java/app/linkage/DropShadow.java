/*
 * Paints a shadow copy of a glyph outline, shifted by an offset and tinted with a color and
 * opacity, then can soften the whole image with a separable binomial blur. getItems and setItems
 * exchange the six settings with an option list. The labels, keys and toString text come from the
 * linkStringN methods, each of which lazily builds a call site through the bootstrap handle and
 * then invokes it with an index and a salt. The lower half is a linking layer: pointers packed
 * into longs select slots in linkCache and linkNames, decodeIndex turns a slot's stored text into
 * a name, and klass, field and method resolve that name by reflection and cache the result in the
 * same slot. bootstrap, dispatchCall and resolveHandle turn a resolved member into a method handle
 * and relink a mutable call site to it, while CallLinkage keeps the first outcome of each lazy
 * lookup, success or error, in one of 22 shared cells.
 */
package app.linkage;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.ArrayList;
import java.util.List;

public class DropShadow implements ListHolder
{
	/**
	 * Upper bound on radius: kernels holds rows 0 to 15, and render only blurs when radius is from
	 * 2 to 15, so kernels[radius-1] always has exactly radius taps.
	 */
	public final static int MAX_RADIUS = 16;
	// Normalized binomial blur kernels, indexed by radius - 1
	public final static float [][] kernels = normalizedKernels(MAX_RADIUS);
	
	private java.awt.Color color = java.awt.Color.black;
	/**
	 * Shadow alpha factor; render turns it into round(255 * opacity), so the default 0.6 gives
	 * alpha 153, and a value outside 0..1 makes the Color constructor in render throw.
	 */
	private float opacity = 0.6f;
	/**
	 * Pixel shift for the shadow, applied together with offsetY by translating a copy of the
	 * graphics context before filling.
	 */
	private float offsetX = 2f;
	private float offsetY = 2f;
	/**
	 * Blur kernel width in taps; it is 0 by default, and any value outside 2..15 skips the blur
	 * entirely.
	 */
	private int radius = 0;
	/**
	 * Number of horizontal-plus-vertical blur passes; each extra pass spreads the shadow further,
	 * and 0 or less skips blurring.
	 */
	private int iterations = 1;

    /**
     * Per-slot link state shared by all instances: a String means the slot is still unresolved,
     * while a Class, Field or Method is the result that klass, field or method cached after the
     * first lookup.
     */
    private final static java.lang.Object[] linkCache = new java.lang.Object[5];
    /**
     * Decoded names for the slots, filled lazily by decodeIndex; a non-null entry tells
     * decodeIndex the slot needs no further decoding.
     */
    private final static java.lang.String[] linkNames = new java.lang.String[5];

    static {
        // Must run before any link pointer is used, because decodeIndex, klass, field and method
        // all read the slots it fills.
        initLinkTables();
    }

	public DropShadow()
	{
	}

	/**
	 * Sets the fill color, integer pixel offsets widened to float, and opacity; radius stays 0 and
	 * iterations 1, so a shadow made this way is not blurred until setRadius gets a value from 2
	 * to 15.
	 */
	public DropShadow(java.awt.Color color, int offsetX, int offsetY, float opacity)
	{
		this.color = color;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.opacity = opacity;
	}

	/**
	 * Builds rows 0 to maxRows-1 of Pascal's triangle, row r holding r+1 binomial coefficients,
	 * each interior entry being the sum of the two entries above it; for example row 4 is 1 4 6 4
	 * 1.
	 */
	private static float[][] pascalRows(int maxRows)
	{
		// Rows 0 and 1 are written unconditionally below, so fewer than two rows would overflow
		// the array.
		if (maxRows < 2) maxRows = 2;
		float[][] rows = new float[maxRows][];

		rows[0] = new float[1];
		rows[1] = new float[2];
		rows[0][0] = 1f;
		rows[1][0] = 1f;
		rows[1][1] = 1f;

		for (int r = 2; r < maxRows; r++)
		{
			rows[r] = new float[r + 1];
			rows[r][0] = 1f;
			rows[r][r] = 1f;

			// The loop skips both ends, which were already set to 1, and reads only the previous
			// row, so rows must be built in increasing order.
			for (int i = 1; i < rows[r].length - 1; i++) rows[r][i] = rows[r - 1][i - 1] + rows[r - 1][i];
		}

		return rows;
	}

	/**
	 * Divides every Pascal row by its sum, 2 to the power r for row r, so each kernel sums to 1
	 * and blurring keeps overall brightness; row 2, 1 2 1, becomes 0.25 0.5 0.25.
	 */
	private static float[][] normalizedKernels(int maxRows)
	{
		float[][] pascalRows = pascalRows(maxRows);
		float[][] normalizedRows = new float[pascalRows.length][];
		for (int i = 0; i < normalizedRows.length; i++)
		{
			float sum = 0f;
			normalizedRows[i] = new float[pascalRows[i].length];
			for (int j = 0; j < pascalRows[i].length; j++) sum += pascalRows[i][j];
			float factor = 1f / sum;
			for (int j = 0; j < pascalRows[i].length; j++) normalizedRows[i][j] = factor * pascalRows[i][j];
		}

		return normalizedRows;
	}

	public void setOffsetX(float offsetX)
	{
		this.offsetX = offsetX;
	}

	public float getOffsetY()
	{
		return offsetY;
	}

	public void setOpacity(float opacity)
	{
		this.opacity = opacity;
	}

	public float getOpacity()
	{
		return opacity;
	}

	public void setIterations(int iterations)
	{
		this.iterations = iterations;
	}

	public java.awt.Color getColor()
	{
		return color;
	}

	/**
	 * Only values from 2 to 15 trigger a blur in render; getItems shows the current value as one
	 * of the radius choice strings.
	 */
	public void setRadius(int radius)
	{
		this.radius = radius;
	}

	public int getRadius()
	{
		return radius;
	}

	public float getOffsetX()
	{
		return offsetX;
	}

	public void setOffsetY(float offsetY)
	{
		this.offsetY = offsetY;
	}

    /**
     * Seeds every slot with a pending String except slot 1, which is stored already resolved as
     * the primitive int class, so klass returns it without Class.forName; its name entry is set
     * too, so decodeIndex skips that slot.
     */
    private static void initLinkTables() {
        final java.lang.Object[] cache = linkCache;
        cache[0] = "";
        cache[1] = int.class;
        linkNames[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Resolves the field named by a slot on first use and caches the Field in linkCache, so later
     * calls return it directly. The decoded name holds three parts split by backspace characters:
     * a base-36 pointer to the owning class, the field name, and a base-36 pointer to the field
     * type.
     */
    private static java.lang.reflect.Field field(final long ptr) {
        final int idx = decodeIndex(ptr);
        final java.lang.Object o = linkCache[idx];
        if (o instanceof java.lang.String) {
            final java.lang.String name = linkNames[idx];
            int p = name.indexOf('\b');
            final java.lang.Class cls = klass(Long.parseLong(name.substring(0, p), 36));
            int w = p + 1;
            int end = name.indexOf('\b', w);
            final java.lang.String fieldName = name.substring(w, end);
            w = end + 1;
            final long typePtr = Long.parseLong(name.substring(w), 36);
            final java.lang.Class type = klass(typePtr);
            java.lang.reflect.Field f;
            // Walks the owner and then each superclass; at every level the class's own fields are
            // tried first, then its interfaces and their superinterfaces, and the first field with
            // the exact name and type wins.
            java.lang.Class stopClass = cls;
            while (true) {
                f = findDeclaredField(stopClass, fieldName, type);
                if (f != null) {
                    linkCache[idx] = f;
                    return f;
                }
                final java.lang.Class[] ifaces = stopClass.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        f = findField(ifaces[i], fieldName, type);
                        if (f != null) {
                            linkCache[idx] = f;
                            return f;
                        }
                    }
                }
                // Reaching java.lang.Object without a match ends the search with an unchecked
                // exception naming the owner, the type and the field.
                if (stopClass.getName().equals("java.lang.Object")) {
                    throw new java.lang.RuntimeException(new StringBuffer().append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(type.getName()).append(' ').append(fieldName).toString());
                }
                stopClass = stopClass.getSuperclass();
                // getSuperclass returns null for interfaces and primitive types; the walk then
                // continues from the class behind a fixed pointer instead of stopping.
                if (stopClass == null) {
                    stopClass = klass(254917542773120L);
                }
            }
        }
        // Already resolved: the slot holds the cached Field.
        return ((java.lang.reflect.Field)o);
    }

    /**
     * Returns the Class for a slot, loading it by its decoded name with Class.forName on first use
     * and caching it; a load failure becomes a RuntimeException carrying only the original
     * exception's text, and a slot already holding a Class, such as slot 1, is returned as it is.
     */
    private static java.lang.Class klass(final long ptr) {
        java.lang.Class rv = null;
        final int idx = decodeIndex(ptr);
        final java.lang.Object o = linkCache[idx];
        try {
            if (o instanceof java.lang.String) {
                rv = java.lang.Class.forName(linkNames[idx]);
                linkCache[idx] = rv;
                return rv;
            }
        }
        catch (final java.lang.Exception e) {
            throw new java.lang.RuntimeException(e.toString());
        }
        return ((java.lang.Class)o);
    }

    /**
     * Resolves the method named by a slot on first use and caches it. The decoded name is split by
     * backspace characters into a base-36 owner pointer, the method name, and then one base-36
     * type pointer per parameter followed by one for the return type, each ending in a delimiter.
     */
    private static java.lang.reflect.Method method(final long ptr) {
        final int idx = decodeIndex(ptr);
        final java.lang.Object o = linkCache[idx];
        if (o instanceof java.lang.String) {
            final java.lang.String name = linkNames[idx];
            int p = name.indexOf('\b');
            final java.lang.Class cls = klass(Long.parseLong(name.substring(0, p), 36));
            int w = p + 1;
            int end = name.indexOf('\b', w);
            final java.lang.String methodName = name.substring(w, end);
            int idx2 = -1;
            // Counts the delimiters after the name, which equals the number of type pointers; for
            // a name laid out as owner, name, A, B, R with a delimiter after each, the count is 3,
            // giving two parameter types and return type R.
            do {
                ++idx2;
                ++end;
            } while ((end = name.indexOf('\b', end)) > -1);
            final java.lang.Class[] paramTypes = new java.lang.Class[idx2 - 1];
            java.lang.Class ret = null;
            p = name.indexOf('\b', w) + 1;
            // Reads every type pointer in order; the last one read is left in ret as the return
            // type, and all those before it fill paramTypes.
            for (int i = 0; i < idx2; i++) {
                end = name.indexOf('\b', p);
                final long typePtr = Long.parseLong(name.substring(p, end), 36);
                ret = klass(typePtr);
                if (i < paramTypes.length) paramTypes[i] = ret;
                p = end + 1;
            }
            java.lang.reflect.Method m;
            // First pass: declared methods only, from the owner up the superclass chain, matching
            // the name, the exact return type and the exact parameter types.
            java.lang.Class stopClass = cls;
            while (true) {
                m = findDeclaredMethod(stopClass, methodName, ret, paramTypes.length, paramTypes);
                if (m != null) {
                    linkCache[idx] = m;
                    return m;
                }
                if (stopClass.getName().equals("java.lang.Object")) break;
                // A null superclass, as for an interface owner, loads the class behind a fixed
                // pointer but still ends this pass.
                if ((stopClass = stopClass.getSuperclass()) == null) {
                    klass(254917542773120L);
                    break;
                }
            }
            // Second pass: the interfaces of the owner and of each superclass, each searched
            // depth-first through its superinterfaces.
            stopClass = cls;
            while (true) {
                final java.lang.Class[] ifaces = stopClass.getInterfaces();
                if (ifaces != null) {
                    {
                        for (int i = 0; i < ifaces.length; i++) {
                            m = findMethod(ifaces[i], methodName, ret, paramTypes.length, paramTypes);
                            if (m != null) {
                                linkCache[idx] = m;
                                return m;
                            }
                        }
                    }
                }
                if (stopClass.getName().equals("java.lang.Object")) break;
                if ((stopClass = stopClass.getSuperclass()) == null) {
                    stopClass = klass(254917542773120L);
                }
            }
            // No match in either pass: the owner, return type, name and parameter list go into an
            // unchecked exception.
            final java.lang.StringBuffer msg = new java.lang.StringBuffer();
            msg.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(ret.getName()).append(' ').append(methodName).append('(');
            for (int i = 0; i < paramTypes.length; i++) {
                msg.append(paramTypes[i].getName());
                if ((i + 1) < paramTypes.length) {
                    msg.append(", ");
                }
            }
            msg.append(')');

            throw new java.lang.RuntimeException(msg.toString());
        }
        return ((java.lang.reflect.Method)o);
    }

    /**
     * Checks the class's own fields, then recurses depth-first into each direct interface,
     * returning the first hit or null; superclasses are not visited here, since field walks them.
     */
    private static java.lang.reflect.Field findField(final java.lang.Class cls, final java.lang.String name, final java.lang.Class type) {
        java.lang.reflect.Field f;
        if ((f = findDeclaredField(cls, name, type)) != null) {
            return f;
        }
        final java.lang.Class[] ifaces = cls.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                f = findField(ifaces[i], name, type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Checks the methods declared on cls, then recurses depth-first into each direct interface,
     * returning the first exact match or null.
     */
    private static java.lang.reflect.Method findMethod(final java.lang.Class cls, final java.lang.String name, final java.lang.Class ret, final int argCount, final java.lang.Class[] argTypes) {
        java.lang.reflect.Method m;
        if ((m = findDeclaredMethod(cls, name, ret, argCount, argTypes)) != null) {
            return m;
        }
        final java.lang.Class[] ifaces = cls.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                m = findMethod(ifaces[i], name, ret, argCount, argTypes);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Scans only fields declared directly on cls and needs the type to be the identical Class
     * object, so a subtype or a boxed type does not match; returns null when nothing matches.
     */
    private static java.lang.reflect.Field findDeclaredField(final java.lang.Class cls, final java.lang.String name, final java.lang.Class type) {
        final java.lang.reflect.Field[] fields = cls.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name) && fields[i].getType() == type) {
                return fields[i];
            }
        }
        return null;
    }

    /**
     * Matches a method declared directly on cls by name, identical return type and identical
     * parameter types in order; the inner loop leaves j equal to argCount only when every
     * parameter matched.
     */
    private static java.lang.reflect.Method findDeclaredMethod(final java.lang.Class cls, final java.lang.String name, final java.lang.Class ret, final int argCount, final java.lang.Class[] argTypes) {
        java.lang.reflect.Method[] mets = cls.getDeclaredMethods();
        for (int i = 0; i < mets.length; i++) {
            if (mets[i].getName().equals(name) && mets[i].getReturnType() == ret) {
                final java.lang.Class[] params = mets[i].getParameterTypes();
                if (params.length == argCount) {
                    int j = 0;
                    for (; j < argCount; j++) {
                        if (params[j] != argTypes[j]) {
                            break;
                        }
                    }
                    if (j >= argCount) {
                        return mets[i];
                    }
                }
            }
        }
        return null;
    }

    // Decodes the stored name for a link pointer on first use and caches it
    private static int decodeIndex(final long ptr) {
        // The slot index is the top 18 bits of the pointer; lower bits carry a selector and six
        // key values used below.
        int idx = (int)(ptr >>> 46);
        // A known name or an already resolved slot needs no decoding, so both return at once and
        // decoding happens at most once per slot.
        if (linkNames[idx] != null) {
            return idx;
        }
        final java.lang.Object obj = linkCache[idx];
        if (!(obj instanceof java.lang.String)) {
            return idx;
        }
        int xor = 0;
        // Bits 42 to 47 pick one of 64 offsets; selector 63 falls through to the default.
        switch ((int)(ptr >>> 42 & 63)) {
        case 0:
            xor = 52;
            break;
        case 1:
            xor = 13;
            break;
        case 2:
            xor = 47;
            break;
        case 3:
            xor = 51;
            break;
        case 4:
            xor = 2;
            break;
        case 5:
            xor = 48;
            break;
        case 6:
            xor = 44;
            break;
        case 7:
            xor = 27;
            break;
        case 8:
            xor = 46;
            break;
        case 9:
            xor = 19;
            break;
        case 10:
            xor = 41;
            break;
        case 11:
            xor = 32;
            break;
        case 12:
            xor = 23;
            break;
        case 13:
            xor = 28;
            break;
        case 14:
            xor = 20;
            break;
        case 15:
            xor = 39;
            break;
        case 16:
            xor = 6;
            break;
        case 17:
            xor = 33;
            break;
        case 18:
            xor = 14;
            break;
        case 19:
            xor = 58;
            break;
        case 20:
            xor = 59;
            break;
        case 21:
            xor = 8;
            break;
        case 22:
            xor = 26;
            break;
        case 23:
            xor = 49;
            break;
        case 24:
            xor = 16;
            break;
        case 25:
            xor = 35;
            break;
        case 26:
            xor = 0;
            break;
        case 27:
            xor = 45;
            break;
        case 28:
            xor = 24;
            break;
        case 29:
            xor = 29;
            break;
        case 30:
            xor = 25;
            break;
        case 31:
            xor = 3;
            break;
        case 32:
            xor = 63;
            break;
        case 33:
            xor = 37;
            break;
        case 34:
            xor = 43;
            break;
        case 35:
            xor = 30;
            break;
        case 36:
            xor = 56;
            break;
        case 37:
            xor = 22;
            break;
        case 38:
            xor = 50;
            break;
        case 39:
            xor = 1;
            break;
        case 40:
            xor = 62;
            break;
        case 41:
            xor = 21;
            break;
        case 42:
            xor = 34;
            break;
        case 43:
            xor = 38;
            break;
        case 44:
            xor = 61;
            break;
        case 45:
            xor = 9;
            break;
        case 46:
            xor = 42;
            break;
        case 47:
            xor = 60;
            break;
        case 48:
            xor = 18;
            break;
        case 49:
            xor = 55;
            break;
        case 50:
            xor = 15;
            break;
        case 51:
            xor = 31;
            break;
        case 52:
            xor = 4;
            break;
        case 53:
            xor = 7;
            break;
        case 54:
            xor = 17;
            break;
        case 55:
            xor = 57;
            break;
        case 56:
            xor = 36;
            break;
        case 57:
            xor = 5;
            break;
        case 58:
            xor = 53;
            break;
        case 59:
            xor = 11;
            break;
        case 60:
            xor = 12;
            break;
        case 61:
            xor = 54;
            break;
        case 62:
            xor = 40;
            break;
        default:
            xor = 10;
        }
        int idx2 = -1;
        final int[] xors = new int[6];
        // Takes six 7-bit groups from the low 42 bits, most significant first at shifts 35, 28,
        // 21, 14, 7 and 0, and subtracts the offset modulo 128; a group of 5 with offset 10 gives
        // 5 - 10 + 128 = 123.
        do {
            ++idx2;
            int i = (int)(ptr >>> 7 * (5 - idx2) & 127) - xor;
            if (i < 0) i += 128;
            xors[idx2] = i;
        } while (idx2 < 5);
        idx2 = -1;
        final char[] chars = ((java.lang.String)obj).toCharArray();
        // XORs each character with the six values in turn, repeating them cyclically; a zero value
        // stops the loop, leaving that character and all later ones unchanged.
        while (++idx2 < chars.length) {
            final int c = xors[idx2 % xors.length];
            if (c == 0) {
                break;
            }
            chars[idx2] ^= c;
        }
        // The result goes only into linkNames, leaving the String in linkCache, so klass, field
        // and method still treat the slot as unresolved.
        linkNames[idx] = new java.lang.String(chars);
        return idx;
    }

    /**
     * Throws any Throwable, checked or not, without declaring it, because the unchecked cast to T
     * is erased; the RuntimeException return type lets callers write throw rethrow(t), but the
     * method never returns.
     */
    private static <T extends java.lang.Throwable> java.lang.RuntimeException rethrow(java.lang.Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Shaped as an invokedynamic bootstrap taking a lookup, a name and a type and returning a
     * CallSite. The site's first target collects all call arguments into an Object array, puts
     * caller, the site itself, name and type in front, and adapts to the site's type, so the first
     * call reaches the handle from dispatchHandle, which gets the site and can relink it.
     */
    private static java.lang.invoke.CallSite bootstrap(final java.lang.invoke.MethodHandles.Lookup caller, final java.lang.String name, final java.lang.invoke.MethodType type) {
        final java.lang.invoke.MutableCallSite cs = new java.lang.invoke.MutableCallSite(type);
        try {
            java.lang.invoke.MethodHandle target = dispatchHandle();
            target = target.asCollector(java.lang.Object[].class, type.parameterCount());
            target = java.lang.invoke.MethodHandles.insertArguments(target, 0, caller, cs, name, type);
            target = java.lang.invoke.MethodHandles.explicitCastArguments(target, type);
            cs.setTarget(target);

            return (cs);
        }
        catch (final java.lang.Exception e) {
            // Any failure while building the target is wrapped with the site's name and type.
            throw new java.lang.RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
        }
    }

    /**
     * Runs on a site's first call: the last argument must be a boxed long pointer, which
     * resolveHandle turns into a direct handle. The site is relinked to that handle before
     * invoking it, so later calls skip this method; the current call spreads the argument array
     * back into positional arguments, pointer included.
     */
    private static java.lang.Object dispatchCall(final java.lang.invoke.MethodHandles.Lookup caller, final java.lang.invoke.MutableCallSite cs, final java.lang.String name, final java.lang.invoke.MethodType type, final java.lang.Object[] args) {
        try {
            final java.lang.invoke.MethodHandle h = resolveHandle(caller, cs, name, type, ((java.lang.Long)args[args.length - 1]).longValue());
            cs.setTarget(java.lang.invoke.MethodHandles.explicitCastArguments(h, type));
            final java.lang.invoke.MethodHandle t2 = h.asSpreader(java.lang.Object[].class, args.length);
            java.lang.Object o = null;
            o = t2.invoke(args);
            return o;
        }
        catch (final java.lang.Throwable t) {
            // Rethrows whatever the target threw, checked exceptions included, without wrapping.
            throw rethrow(t);
        }
    }

    /**
     * The first character of the site name picks the access kind: codes 234, 181, 118 and 238
     * select instance getter, instance setter, static getter and static setter for the field
     * behind the pointer; otherwise the pointer names a method, with 117 giving a virtual handle,
     * 242 a static one and any other code a special one.
     */
    private static java.lang.invoke.MethodHandle resolveHandle(final java.lang.invoke.MethodHandles.Lookup caller, final java.lang.invoke.MutableCallSite cs, final java.lang.String name, final java.lang.invoke.MethodType type, final long ptr) {
        final char b0 = name.charAt(0);
        java.lang.reflect.Method m = null;
        java.lang.reflect.Field f = null;
        java.lang.invoke.MethodHandle h = null;
        try {
            if (b0 == 234 || b0 == 181 || b0 == 118 || b0 == 238) {
                f = field(ptr);
                final java.lang.Class owner = f.getDeclaringClass();
                final java.lang.String fieldName = f.getName();
                final java.lang.Class fieldType = f.getType();
                if (b0 == 234) {
                    h = caller.findGetter(owner, fieldName, fieldType);
                }
                else if (b0 == 181) {
                    h = caller.findSetter(owner, fieldName, fieldType);
                }
                else if (b0 == 118) {
                    h = caller.findStaticGetter(owner, fieldName, fieldType);
                }
                else {
                    h = caller.findStaticSetter(owner, fieldName, fieldType);
                }
            }
            else {
                m = method(ptr);
                final java.lang.Class owner = m.getDeclaringClass();
                final java.lang.String methodName = m.getName();
                final java.lang.invoke.MethodType mpt = java.lang.invoke.MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (b0 == 117) {
                    h = caller.findVirtual(owner, methodName, mpt);
                }
                else if (b0 == 242) {
                    h = caller.findStatic(owner, methodName, mpt);
                }
                else {
                    // The owner itself is passed as the special caller class.
                    h = caller.findSpecial(owner, methodName, mpt, owner);
                }
            }
            // Appends an ignored long parameter so the handle accepts the trailing pointer
            // argument each call passes; a getter of type (Owner)int becomes (Owner,long)int when
            // the site type has two parameters.
            h = java.lang.invoke.MethodHandles.dropArguments(h, type.parameterCount() - 1, long.class);
            return h;
        }
        catch (final java.lang.Exception e) {
            // Wraps lookup failures with the exception class, the member being linked when known,
            // and the original message.
            final java.lang.StringBuilder msg = new java.lang.StringBuilder();
            msg.append(e.getClass().getName()).append(" : ");
            msg.append(f != null ? f.toString() : m != null ? m.toString() : " null ");
            msg.append(" : ").append(e.toString());
            throw new java.lang.RuntimeException(msg.toString());
        }
    }

    /**
     * Holds the outcome of one lazy link step: either a value or the LinkageError raised while
     * producing it. The shared cells, 0 to 21, are used by linkString0 (cell 0), bootstrapHandle
     * (1), dispatchHandle (2) and linkString1 to linkString19 (3 to 21).
     */
    private static final class CallLinkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallLinkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(22);
        final java.lang.Object value;
        final java.lang.LinkageError error;

        private CallLinkage(final java.lang.Object value, final java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Publishes an outcome only if the cell is still empty and returns whatever the cell then
         * holds, so when threads race every caller ends up with the first stored result, even if
         * its own attempt differed.
         */
        static CallLinkage keep(final int cell, final java.lang.Object value, final java.lang.LinkageError error) {
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on every call, so a failed link stays failed instead of being
         * retried.
         */
        java.lang.Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes a bootstrap handle with lookup, name and type and checks that the result is a
         * CallSite whose target type equals the requested type in arguments[2]; Errors pass
         * through unchanged and any other throwable becomes a BootstrapMethodError.
         */
        static java.lang.Object site(final java.lang.invoke.MethodHandle bootstrap, final java.lang.Object... arguments) {
            try {
                final java.lang.Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof java.lang.invoke.CallSite)) {
                    throw new java.lang.ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) value).getTarget().type().equals(arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return value;
            } catch (final java.lang.Error error) {
                throw error;
            } catch (final java.lang.Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }

        /**
         * Needs a bootstrap with at least two parameters and a Lookup first, invokes it, and
         * converts the result to the Class in arguments[2] through an identity handle; any
         * failure, such as a value of the wrong type, surfaces as BootstrapMethodError unless it
         * is already an Error.
         */
        static java.lang.Object constant(final java.lang.invoke.MethodHandle bootstrap, final java.lang.Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                final java.lang.Object template = bootstrap.invokeWithArguments(arguments);
                return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) arguments[2]).invoke(template);
            } catch (final java.lang.Error error) {
                throw error;
            } catch (final java.lang.Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective lookup exception to the matching linkage error: a LinkageError cause
         * is returned as is; otherwise access, missing-method and missing-field exceptions become
         * IllegalAccessError, NoSuchMethodError and NoSuchFieldError, anything else
         * IncompatibleClassChangeError, with the underlying cause or the exception itself
         * attached.
         */
        static java.lang.LinkageError failure(final java.lang.ReflectiveOperationException e) {
            if (e.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) e.getCause();
            }
            java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(e.getMessage());
            if (e instanceof java.lang.IllegalAccessException) {
                error = new java.lang.IllegalAccessError(e.getMessage());
            }
            if (e instanceof java.lang.NoSuchMethodException) {
                error = new java.lang.NoSuchMethodError(e.getMessage());
            }
            if (e instanceof java.lang.NoSuchFieldException) {
                error = new java.lang.NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, used by the linkString methods so any throwable
         * escapes unchanged.
         */
        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(final java.lang.Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Returns text for an index and salt. On first use it asks the bootstrap handle for a call
     * site of type (int,long)String and stores it, or the LinkageError raised, in cell 0;
     * afterwards every call invokes the cached site's current target, and a stored error is
     * rethrown each time.
     */
    private static java.lang.String linkString0(final int index, final long salt) {
        CallLinkage cell = CallLinkage.cells.get(0x0);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(0x0,
                        CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                            "", stringType()),
                    null);
            } catch (final java.lang.LinkageError failure) {
                cell = CallLinkage.keep(0x0, null, failure);
            }
        }
        try {
            // invokeExact needs the call to match (int,long)String exactly, which the int and long
            // parameters and the String cast provide; any other shape would throw
            // WrongMethodTypeException.
            return (java.lang.String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(index,
                    salt);
        } catch (final java.lang.Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Looks up, once, a static DropShadow method of the bootstrapType shape and keeps it, or the
     * failure, in cell 1; reflective exceptions are first turned into linkage errors so get can
     * rethrow them.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        CallLinkage cell = CallLinkage.cells.get(0x1);
        if (cell == null) {
            try {
                final java.lang.invoke.MethodHandle handle = java.lang.invoke.MethodHandles.lookup().findStatic(
                    DropShadow.class, "", bootstrapType());
                cell = CallLinkage.keep(0x1,
                        handle,
                    null);
            } catch (final java.lang.ReflectiveOperationException failure) {
                cell = CallLinkage.keep(0x1, null, CallLinkage.failure(failure));
            } catch (final java.lang.LinkageError failure) {
                cell = CallLinkage.keep(0x1, null, failure);
            }
        }
        return (java.lang.invoke.MethodHandle) cell.get();
    }

    /**
     * Signature of an invokedynamic bootstrap, matching the parameters of bootstrap.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        final java.lang.Class<?>[] parameters = { java.lang.invoke.MethodHandles.Lookup.class,
                java.lang.String.class,
                java.lang.invoke.MethodType.class };
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class,
                parameters);
    }

    /**
     * Signature shared by all linkString call sites: an int index and a long salt in, a String
     * out.
     */
    private static java.lang.invoke.MethodType stringType() {
        final java.lang.Class<?>[] parameters = { Integer.TYPE, Long.TYPE };
        return java.lang.invoke.MethodType.methodType(java.lang.String.class, parameters);
    }

    /**
     * Looks up, once, a static DropShadow method of the dispatchType shape and keeps it, or the
     * failure, in cell 2; bootstrap uses it as the first target of every call site it builds.
     */
    private static java.lang.invoke.MethodHandle dispatchHandle() {
        CallLinkage cell = CallLinkage.cells.get(0x2);
        if (cell == null) {
            try {
                final java.lang.invoke.MethodHandle handle = java.lang.invoke.MethodHandles.lookup().findStatic(
                    DropShadow.class, "", dispatchType());
                cell = CallLinkage.keep(0x2,
                        handle,
                    null);
            } catch (final java.lang.ReflectiveOperationException failure) {
                cell = CallLinkage.keep(0x2, null, CallLinkage.failure(failure));
            } catch (final java.lang.LinkageError failure) {
                cell = CallLinkage.keep(0x2, null, failure);
            }
        }
        return (java.lang.invoke.MethodHandle) cell.get();
    }

    /**
     * Matches the parameters of dispatchCall, the shape into which bootstrap collects call
     * arguments.
     */
    private static java.lang.invoke.MethodType dispatchType() {
        final java.lang.Class<?>[] parameters = {
                java.lang.invoke.MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class,
                java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.Object[].class };
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
    }

    /**
     * Same lazy site-and-invoke scheme as linkString0, using cell 3.
     */
    private static java.lang.String linkString1(final int index, final long salt) {
        CallLinkage cell = CallLinkage.cells.get(0x3);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(0x3,
                        CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                            "", stringType()),
                    null);
            } catch (final java.lang.LinkageError failure) {
                cell = CallLinkage.keep(0x3, null, failure);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(index,
                    salt);
        } catch (final java.lang.Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same scheme as linkString0, using cell 4.
     */
    private static java.lang.String linkString2(final int index, final long salt) {
        CallLinkage cell = CallLinkage.cells.get(0x4);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(0x4,
                        CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                            "", stringType()),
                    null);
            } catch (final java.lang.LinkageError failure) {
                cell = CallLinkage.keep(0x4, null, failure);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(index,
                    salt);
        } catch (final java.lang.Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same scheme as linkString0, using cell 5.
     */
    private static java.lang.String linkString3(final int index, final long salt) {
        CallLinkage cell = CallLinkage.cells.get(0x5);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(0x5,
                        CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                            "", stringType()),
                    null);
            } catch (final java.lang.LinkageError failure) {
                cell = CallLinkage.keep(0x5, null, failure);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(index,
                    salt);
        } catch (final java.lang.Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same scheme as linkString0, using cell 6.
     */
    private static java.lang.String linkString4(final int index, final long salt) {
        CallLinkage cell = CallLinkage.cells.get(0x6);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(0x6,
                        CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                            "", stringType()),
                    null);
            } catch (final java.lang.LinkageError failure) {
                cell = CallLinkage.keep(0x6, null, failure);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(index,
                    salt);
        } catch (final java.lang.Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same scheme as linkString0, using cell 7.
     */
    private static java.lang.String linkString5(final int index, final long salt) {
        CallLinkage cell = CallLinkage.cells.get(0x7);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(0x7,
                        CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                            "", stringType()),
                    null);
            } catch (final java.lang.LinkageError failure) {
                cell = CallLinkage.keep(0x7, null, failure);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(index,
                    salt);
        } catch (final java.lang.Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same scheme as linkString0, using cell 8.
     */
    private static java.lang.String linkString6(final int index, final long salt) {
        CallLinkage cell = CallLinkage.cells.get(0x8);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(0x8,
                        CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                            "", stringType()),
                    null);
            } catch (final java.lang.LinkageError failure) {
                cell = CallLinkage.keep(0x8, null, failure);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(index,
                    salt);
        } catch (final java.lang.Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same scheme as linkString0, using cell 9.
     */
    private static java.lang.String linkString7(final int index, final long salt) {
        CallLinkage cell = CallLinkage.cells.get(0x9);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(0x9,
                        CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                            "", stringType()),
                    null);
            } catch (final java.lang.LinkageError failure) {
                cell = CallLinkage.keep(0x9, null, failure);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(index,
                    salt);
        } catch (final java.lang.Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same scheme as linkString0, using cell 10.
     */
    private static java.lang.String linkString8(final int index, final long salt) {
        CallLinkage cell = CallLinkage.cells.get(0xa);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(0xa,
                        CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                            "", stringType()),
                    null);
            } catch (final java.lang.LinkageError failure) {
                cell = CallLinkage.keep(0xa, null, failure);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(index,
                    salt);
        } catch (final java.lang.Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same scheme as linkString0, using cell 11.
     */
    private static java.lang.String linkString9(final int index, final long salt) {
        CallLinkage cell = CallLinkage.cells.get(0xb);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(0xb,
                        CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                            "", stringType()),
                    null);
            } catch (final java.lang.LinkageError failure) {
                cell = CallLinkage.keep(0xb, null, failure);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(index,
                    salt);
        } catch (final java.lang.Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same scheme as linkString0, using cell 12.
     */
    private static java.lang.String linkString10(final int index, final long salt) {
        CallLinkage cell = CallLinkage.cells.get(0xc);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(0xc,
                        CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                            "", stringType()),
                    null);
            } catch (final java.lang.LinkageError failure) {
                cell = CallLinkage.keep(0xc, null, failure);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(index,
                    salt);
        } catch (final java.lang.Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same scheme as linkString0, using cell 13.
     */
    private static java.lang.String linkString11(final int index, final long salt) {
        CallLinkage cell = CallLinkage.cells.get(0xd);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(0xd,
                        CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                            "", stringType()),
                    null);
            } catch (final java.lang.LinkageError failure) {
                cell = CallLinkage.keep(0xd, null, failure);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(index,
                    salt);
        } catch (final java.lang.Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same scheme as linkString0, using cell 14.
     */
    private static java.lang.String linkString12(final int index, final long salt) {
        CallLinkage cell = CallLinkage.cells.get(0xe);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(0xe,
                        CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                            "", stringType()),
                    null);
            } catch (final java.lang.LinkageError failure) {
                cell = CallLinkage.keep(0xe, null, failure);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(index,
                    salt);
        } catch (final java.lang.Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same scheme as linkString0, using cell 15.
     */
    private static java.lang.String linkString13(final int index, final long salt) {
        CallLinkage cell = CallLinkage.cells.get(0xf);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(0xf,
                        CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                            "", stringType()),
                    null);
            } catch (final java.lang.LinkageError failure) {
                cell = CallLinkage.keep(0xf, null, failure);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(index,
                    salt);
        } catch (final java.lang.Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same scheme as linkString0, using cell 16.
     */
    private static java.lang.String linkString14(final int index, final long salt) {
        CallLinkage cell = CallLinkage.cells.get(0x10);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(0x10,
                        CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                            "", stringType()),
                    null);
            } catch (final java.lang.LinkageError failure) {
                cell = CallLinkage.keep(0x10, null, failure);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(index,
                    salt);
        } catch (final java.lang.Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same scheme as linkString0, using cell 17.
     */
    private static java.lang.String linkString15(final int index, final long salt) {
        CallLinkage cell = CallLinkage.cells.get(0x11);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(0x11,
                        CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                            "", stringType()),
                    null);
            } catch (final java.lang.LinkageError failure) {
                cell = CallLinkage.keep(0x11, null, failure);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(index,
                    salt);
        } catch (final java.lang.Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same scheme as linkString0, using cell 18.
     */
    private static java.lang.String linkString16(final int index, final long salt) {
        CallLinkage cell = CallLinkage.cells.get(0x12);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(0x12,
                        CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                            "", stringType()),
                    null);
            } catch (final java.lang.LinkageError failure) {
                cell = CallLinkage.keep(0x12, null, failure);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(index,
                    salt);
        } catch (final java.lang.Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same scheme as linkString0, using cell 19.
     */
    private static java.lang.String linkString17(final int index, final long salt) {
        CallLinkage cell = CallLinkage.cells.get(0x13);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(0x13,
                        CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                            "", stringType()),
                    null);
            } catch (final java.lang.LinkageError failure) {
                cell = CallLinkage.keep(0x13, null, failure);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(index,
                    salt);
        } catch (final java.lang.Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same scheme as linkString0, using cell 20.
     */
    private static java.lang.String linkString18(final int index, final long salt) {
        CallLinkage cell = CallLinkage.cells.get(0x14);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(0x14,
                        CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                            "", stringType()),
                    null);
            } catch (final java.lang.LinkageError failure) {
                cell = CallLinkage.keep(0x14, null, failure);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(index,
                    salt);
        } catch (final java.lang.Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same scheme as linkString0, using cell 21, the last cell.
     */
    private static java.lang.String linkString19(final int index, final long salt) {
        CallLinkage cell = CallLinkage.cells.get(0x15);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(0x15,
                        CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                            "", stringType()),
                    null);
            } catch (final java.lang.LinkageError failure) {
                cell = CallLinkage.keep(0x15, null, failure);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(index,
                    salt);
        } catch (final java.lang.Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    @Override
	public String toString()
	{
		// The text is produced at run time by the linking layer from a fixed index and salt.
		return linkString0(0xf28, 314409401381759L);
	}

	@Override
	public List getItems() 
	{
		// Builds the options in display order: color, opacity limited to 0..1, the two offsets,
		// radius as a string choice and iterations as an int; every label and trailing text
		// argument comes from a linkString call.
		List items = new ArrayList();
		
		items.add(ReflectionBridge2.createColorOption (linkString1(0xf29, 314409401381759L), color));
		items.add(ReflectionBridge2.createFloatOption (linkString2(0xf2a, 314409401381759L), opacity, 0f, 1f, linkString3(0xf2b, 314409401381759L)));
		// The offset bounds run from Float.MIN_VALUE, the smallest positive float, up to
		// Float.MAX_VALUE.
		items.add(ReflectionBridge2.createFloatOption (linkString4(0xf2c, 314409401381759L), offsetX, Float.MIN_VALUE, Float.MAX_VALUE, linkString5(0xf2d, 314409401381759L)));
		items.add(ReflectionBridge2.createFloatOption (linkString6(0xf2e, 314409401381759L), offsetY, Float.MIN_VALUE, Float.MAX_VALUE, linkString7(0xf2f, 314409401381759L)));

		// Radius choices: one two-string entry first, then one single-string entry for each of 2
		// to 15, giving 15 entries; setItems later parses the chosen value with Integer.parseInt.
		List<String[]> choices = new ArrayList<String[]>();
		
		choices.add(new String [] {linkString8(0xf30, 314409401381759L), linkString9(0xf31, 314409401381759L)});
		
		for (int i=2; i<MAX_RADIUS; i++)
		{
			choices.add(new String [] {String.valueOf(i)});
		}
		
		String [][] choiceArray = new String [choices.size()][];
		// toArray fills the pre-sized array of 15 rows and returns it.
		choiceArray = choices.toArray(choiceArray);
		
		// The current radius is passed as text so it can match one of the choice strings.
		items.add(ReflectionBridge2.createStringOption(linkString10(0xf32, 314409401381759L), String.valueOf(radius), choiceArray, linkString11(0xf33, 314409401381759L)));
		items.add(ReflectionBridge2.createIntOption(linkString12(0xf34, 314409401381759L), iterations, linkString13(0xf35, 314409401381759L)));
		
		return items;
	}

	@Override
	public void render(BufferedImage image, Graphics2D g, Context context, Glyph2 glyph) 
	{
		// Works on a copy of the graphics context so the translation, color, stroke and composite
		// changes never reach the caller's g.
		Graphics2D g2 = (Graphics2D) g.create();
	
		g2.translate(offsetX, offsetY);		
		// Keeps the RGB of color and replaces its alpha with round(255 * opacity).
		g2.setColor(new java.awt.Color(color.getRed(), color.getGreen(), color.getBlue(), Math.round(255f * opacity)));

		// Fills the glyph outline at the shifted position in the shadow color.
		g2.fill(glyph.getOutline());
		// Only the first LineStyle among the context's renderers is used; its stroke is drawn
		// around the outline too, so the shadow also covers the stroked edge.
		for (ImageRenderer renderer : (List<ImageRenderer>) context.getRenderers())
		{
			if (renderer instanceof LineStyle)
			{
				Composite c = g2.getComposite();
				// Src replaces the destination pixels with the shadow color instead of blending,
				// and the previous composite is restored right after drawing.
				g2.setComposite(AlphaComposite.Src);
				g2.setStroke(((LineStyle)renderer).getStroke());
				g2.draw(glyph.getOutline());
				g2.setComposite(c);
				break;
			}
		}

		// The copy is released before blurring; the blur works on the image pixels directly and
		// needs no graphics context.
		g2.dispose();

		// Blurs the entire image, not just the shadow area, and only for radius 2..15 with at
		// least one iteration, which keeps kernels[radius-1] inside the table.
		if (radius>1 && radius<MAX_RADIUS && iterations>0)
		{
			blur(image);
		}
	}

	/**
	 * A null color makes render fail at color.getRed().
	 */
	public void setColor(java.awt.Color color) {
		this.color = color;
	}

	/**
	 * Applies the binomial kernel as a separable blur: a one-row horizontal pass into temp, then a
	 * one-column vertical pass back into image, repeated iterations times, so the result always
	 * ends up in image. For radius 3 each pass weights a pixel and its two neighbors 0.5, 0.25 and
	 * 0.25.
	 */
	private void blur(BufferedImage image)
	{
		float [] matrix = kernels[radius-1];	
		
		Kernel hk = new Kernel(matrix.length, 1, matrix);	
		Kernel vk = new Kernel(1, matrix.length, matrix);	
		
		RenderingHints hints = new RenderingHints(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
		
		// EDGE_NO_OP copies, unfiltered, the border pixels where the kernel would reach past the
		// image edge.
		ConvolveOp hop = new ConvolveOp(hk, ConvolveOp.EDGE_NO_OP, hints);
		ConvolveOp vop = new ConvolveOp(vk, ConvolveOp.EDGE_NO_OP, hints);
		
		// ConvolveOp rejects using the same image as source and destination, so each pass goes
		// through this second image.
		BufferedImage temp = ReflectionBridge2.getClearedImage();
		
		// Both passes per iteration use the same kernel, so two iterations blur as one pass with a
		// wider binomial kernel would.
		for (int i=0; i<iterations; i++)
		{
			hop.filter(image, temp);
			vop.filter(temp, image);
		}
	}

	@Override
	public void setItems(List items) {
		
		// Each item must be a Session; its key is compared with the texts from linkString14 to
		// linkString19 to choose the setting it holds, keys that match none are ignored, and a
		// later item with the same key overrides an earlier one.
		for (Object item : items)
		{
			Session session = (Session) item;
			
			if (session.getKey().equals(linkString14(0xf36, 314409401381759L)))
			{
				// Values are cast to the type getItems offered for that setting: Color, Float for
				// opacity and offsets, String for radius and Integer for iterations; a value of
				// another type throws ClassCastException.
				color = (java.awt.Color) session.getValue();
			}
			else if (session.getKey().equals(linkString15(0xf37, 314409401381759L)))
			{
				// Unboxing a null Float here, or below for the offsets and iterations, throws
				// NullPointerException.
				opacity = (Float) session.getValue();
			}
			else if (session.getKey().equals(linkString16(0xf38, 314409401381759L)))
			{
				offsetX = (Float) session.getValue();
			}
			else if (session.getKey().equals(linkString17(0xf39, 314409401381759L)))
			{
				offsetY = (Float) session.getValue();
			}
			else if (session.getKey().equals(linkString18(0xf3a, 314409401381759L)))
			{
				// Radius arrives as the chosen choice string and is parsed; text that is not a
				// whole number makes Integer.parseInt throw NumberFormatException.
				radius = Integer.parseInt((String) session.getValue());
			}
			else if (session.getKey().equals(linkString19(0xf3b, 314409401381759L)))
			{
				iterations = (Integer) session.getValue();
			}
			
		}		
	}

	public int getIterations() {
		return iterations;
	}
}
