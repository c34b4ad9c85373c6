/*
 * Renders a sprite into an offscreen LWJGL pbuffer and copies the result into a texture that the
 * sprite then draws from, alongside a static layer that resolves reflective members and links call
 * sites. The constructor checks pbuffer support, then createBuffer builds the buffer, draws the
 * sprite into it and swaps in the copied texture. A draw cycle is bracketed by onContextLost,
 * which opens a GLStateScope and makes the pbuffer current, and restoreContext, which copies back,
 * returns to the display and closes the scope. The static resolvers share the cache and names slot
 * arrays, filled lazily from long handles.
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

import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.Pbuffer;
import org.lwjgl.opengl.PixelFormat;

/**
 * Represents a graphics context accelerated by hardware
 * and implemented using a pbuffer.
 * 
 * @see Pbuffer
 */
public class PbufferContext extends Graphics {
	
	/**
	 * Native offscreen buffer, created in createBuffer, destroyed and rebuilt in onContextLost
	 * when its content is lost, and destroyed in dispose.
	 */
	private Pbuffer buffer;
    
	/**
	 * Owner sprite and drawn image.
	 */
	private Sprite owner;

	/**
	 * One entry per slot, shared by every static resolver: a String entry is still unresolved, and
	 * resolveClass, resolveField and resolveMethod overwrite it with the Class, Field or Method
	 * they find, so each slot is parsed and looked up at most once.
	 */
	private static final Object[] cache = new Object[5];

	/**
	 * Decoded text per slot, filled lazily by decodeName; a non-null entry means that slot needs
	 * no further decoding.
	 */
	private static final String[] names = new String[5];

	static {
		// Both tables must be filled before any resolver runs, because decodeName reads them on
		// every call.
		initTables();
	}

	/**
	 * Initializes the graphics context for the given sprite. The pbuffer is
	 * sized after the sprite's texture.
	 * 
	 * @param sprite The {@link Sprite sprite} whose texture receives the
	 *               drawn graphics primitives.
	 * @throws FlaggedException if pbuffers are not supported or the buffer
	 *                          cannot be created.
	 */
	public PbufferContext(Sprite sprite) throws FlaggedException {
		// The same two texture values are used as the copy width and height in restoreContext.
		super(sprite.getTexture().flags(), sprite.getTexture().index());
		
		// Must be set before createBuffer, which reads the sprite's size and format, draws it and
		// replaces its texture.
		this.owner = sprite;
		
		// Logs the sprite's width and height between two text fragments produced by the linked
		// decode call sites.
		ErrorLog.debug(decodeText0(
						130,
						337108309173075L) + sprite.getWidth() + decodeText1(
						131,
						337108309173075L) + sprite.getHeight());
		
		// A zero result for the support bit means pbuffers are unavailable, so construction fails
		// before any native buffer is allocated.
		if ((Pbuffer.getCapabilities() & Pbuffer.PBUFFER_SUPPORTED) == 0) {
			throw new FlaggedException(decodeText2(
							132,
							337108309173075L));
		} else {
			createBuffer();
		}
	}

	/**
	 * Destroy the buffer as well as the application data associated to it.
	 */
	@Override
	public void dispose() {
		// Base resources go first, then the native pbuffer; buffer is assigned whenever
		// construction succeeded, because createBuffer otherwise throws.
		super.dispose();
		buffer.destroy();
	}

    /**
     * Scans only fields declared directly on owner, of any access level, and needs both the name
     * and the exact type to match; null means none, so callers walk supertypes themselves.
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
     * Searches only methods declared directly on owner; a match needs the same name, the identical
     * return type, exactly count parameters and each parameter type identical by reference, with
     * no subtype or widening match. The first match in getDeclaredMethods order wins, and params
     * must hold at least count entries.
     */
    private static Method findMethod(Class owner, String name, Class ret, int count, Class[] params) {
        for (Method method : owner.getDeclaredMethods()) {
            if (!method.getName().equals(name)) continue;
            if (method.getReturnType() != ret) continue;
            Class<?>[] ptypes = method.getParameterTypes();
            if (ptypes.length != count) continue;
            boolean ok = true;
            for (int i = 0; i < count; ++i) {
                if (ptypes[i] == params[i]) continue;
                ok = false;
                break;
            }
            if (!ok) continue;
            return method;
        }
        return null;
    }

    /**
     * Fills all five slots; slot 1 is stored already resolved as int.class with its name set, so
     * decodeName and resolveClass return it without parsing.
     */
    private static void initTables() {
        int idx;
        idx = 0;
        cache[idx] = "";
        idx = 1;
        cache[idx] = int.class;
        names[idx] = "java/lang/Integer";
        idx = 2;
        cache[idx] = "";
        idx = 3;
        cache[idx] = "";
        idx = 4;
        cache[idx] = "";
    }

    // The first character of the name selects the kind of member handle to build.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long handle) {
        // Read outside the try block, so an empty name fails with StringIndexOutOfBoundsException
        // rather than the wrapped message below.
        char c = name.charAt(0);
        // Declared before the try so the failure message can name whichever member was resolved
        // before the error.
        Field field = null;
        Method method = null;
        try {
            MethodHandle mhandle;
            // The four characters tested here pick a field accessor; every other leading character
            // resolves a method.
            if (c != '\u00e4' && c != '\u00d0' && c != '\u00c8' && c != 'D') {
                method = resolveMethod(handle);
                Class<?> owner = method.getDeclaringClass();
                String mname = method.getName();
                MethodType mtype = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (c == 'v') {
                    mhandle = lookup.findVirtual(owner, mname, mtype);
                } else if (c == '\u00da') {
                    mhandle = lookup.findStatic(owner, mname, mtype);
                } else {
                    mhandle = lookup.findSpecial(owner, mname, mtype, owner);
                }
            } else {
                field = resolveField(handle);
                Class<?> owner = field.getDeclaringClass();
                String fname = field.getName();
                Class<?> tt = field.getType();
                // Getter, setter and static getter are chosen explicitly; 'D' is the only
                // character left on this branch and gets a static setter.
                if (c == '\u00e4') {
                    mhandle = lookup.findGetter(owner, fname, tt);
                } else if (c == '\u00d0') {
                    mhandle = lookup.findSetter(owner, fname, tt);
                } else if (c == '\u00c8') {
                    mhandle = lookup.findStaticGetter(owner, fname, tt);
                } else {
                    mhandle = lookup.findStaticSetter(owner, fname, tt);
                }
            }
            // Call sites pass the packed handle as their last argument, so an ignored long is
            // inserted at that position to make the member handle accept the same list; for a site
            // typed (Object,long)Object, a getter taking (Object) gains a long at index 1.
            return MethodHandles.dropArguments(mhandle, type.parameterCount() - 1, long.class);
        }
        catch (Exception ex) {
            // Any lookup or resolution failure becomes a RuntimeException text of exception class,
            // member (or " null ") and message; the original exception is not attached as cause.
            StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Runs on the first call through a site linked by bootstrap: the packed handle is the last
     * argument, the resolved member replaces the site's target so later calls go straight to it,
     * and this first call is then completed with the collected arguments.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            long handle = (Long)args[args.length - 1];
            MethodHandle mhandle = resolveHandle(lookup, site, name, type, handle);
            // explicitCastArguments adapts boxing and reference casts to the site's exact type,
            // which setTarget requires.
            site.setTarget(MethodHandles.explicitCastArguments(mhandle, type));
            // Spreads the collected array back into all args.length parameters, the trailing long
            // included, which the dropped argument then ignores.
            return mhandle.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable ex) {
            // Throws the throwable unchanged, checked ones included, instead of wrapping it.
            throw PbufferContext.rethrow(ex);
        }
    }

    /**
     * Creates a site whose first target gathers every call argument into an Object[] and forwards
     * it to invokeBootstrap with lookup, site, name and type bound in front, so member resolution
     * waits until the first call.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            // Collects all type.parameterCount() call arguments into the trailing Object[]
            // parameter of the handle from bootstrapHandle1.
            MethodHandle mhandle = bootstrapHandle1().asCollector(Object[].class, type.parameterCount());
            mhandle = MethodHandles.insertArguments(mhandle, 0, lookup, site, name, type);
            // Casts the collector's signature back to the site's exact type, since
            // MutableCallSite.setTarget rejects a handle of any other type.
            mhandle = MethodHandles.explicitCastArguments(mhandle, type);
            site.setTarget(mhandle);
        }
        catch (Exception ex) {
            StringBuilder sb = new StringBuilder();
            sb.append("").append(" : ").append(name).append(" : ").append(type.toString());
            // Unlike resolveHandle, this failure keeps the original exception as its cause.
            throw new RuntimeException(sb.toString(), ex);
        }
        return site;
    }

	/**
	 * Order matters: the pbuffer is made current before setupGl and the draw so all GL calls
	 * target it, the copy runs while it is still current, and the display is made current last so
	 * later rendering goes to the screen.
	 */
	private void createBuffer() throws FlaggedException {
		
		try {
			// New texture holder sized and formatted after the sprite; it becomes the sprite's
			// texture once filled.
			DataSource dataSource = 
				MathUtil2.getInstance().create(
					owner.getWidth(), owner.getHeight(), owner.getFormat());

			// LWJGL's PixelFormat(alpha, depth, stencil) asks for 8 alpha bits and no depth or
			// stencil; the nulls mean no render-to-texture and no shared drawable.
			this.buffer = new Pbuffer(width, height, 
				new PixelFormat(8, 0, 0), 
				null, 	
				null);

			buffer.makeCurrent();

			setupGl();

			// Draws the sprite's current image at the origin, so the new texture starts out with
			// its content.
			owner.draw(0.0F, 0.0F);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, dataSource.count());
			// Copies a flags() by index() region from the lower-left corner into level 0 of the
			// bound texture as RGBA with no border.
			GL11.glCopyTexImage2D(
					GL11.GL_TEXTURE_2D, 
					0, 
					GL11.GL_RGBA, 
					0, 0,
					dataSource.flags(), 
					dataSource.index(),
					0);

			// From here on the sprite draws from the copied texture.
			owner.setTexture(dataSource);

			Display.makeCurrent();
		} catch (Exception ex) {
			ErrorLog.logException(ex);
			// The full exception goes to the log; the thrown exception carries only linked text.
			throw new FlaggedException(decodeText3(
							133,
							337108309173075L));
		}
	}

    // Decodes the name table entry selected by the top bits of the handle, keyed by its lower bits.
    private static int decodeName(long handle) {
        // The top 18 bits pick the slot; the unsigned shift keeps it non-negative, but any value
        // above 4 overruns the five-slot tables.
        int idx = (int)(handle >>> 46);
        // A slot already decoded returns at once, so each slot's text is decoded at most once.
        if (names[idx] != null) {
            return idx;
        }
        Object name = cache[idx];
        // Slots holding a resolved object rather than text need no decoding.
        if (!(name instanceof String)) {
            return idx;
        }
        // Bits 42 to 47 give a selector from 0 to 63; the switch maps each selector to a start
        // value, with 63 taking the default.
        int type = (int)(handle >>> 42 & 63);
        int start = 0;
        switch (type) {
            case 0: {
                start = 25;
                break;
            }
            case 1: {
                start = 12;
                break;
            }
            case 2: {
                start = 35;
                break;
            }
            case 3: {
                start = 33;
                break;
            }
            case 4: {
                start = 4;
                break;
            }
            case 5: {
                start = 16;
                break;
            }
            case 6: {
                start = 55;
                break;
            }
            case 7: {
                start = 23;
                break;
            }
            case 8: {
                start = 53;
                break;
            }
            case 9: {
                start = 17;
                break;
            }
            case 10: {
                start = 27;
                break;
            }
            case 11: {
                start = 34;
                break;
            }
            case 12: {
                start = 32;
                break;
            }
            case 13: {
                start = 63;
                break;
            }
            case 14: {
                start = 42;
                break;
            }
            case 15: {
                start = 59;
                break;
            }
            case 16: {
                start = 2;
                break;
            }
            case 17: {
                start = 47;
                break;
            }
            case 18: {
                start = 61;
                break;
            }
            case 19: {
                start = 41;
                break;
            }
            case 20: {
                start = 49;
                break;
            }
            case 21: {
                start = 44;
                break;
            }
            case 22: {
                start = 30;
                break;
            }
            case 23: {
                start = 62;
                break;
            }
            case 24: {
                start = 31;
                break;
            }
            case 25: {
                start = 26;
                break;
            }
            case 26: {
                start = 37;
                break;
            }
            case 27: {
                start = 13;
                break;
            }
            case 28: {
                start = 8;
                break;
            }
            case 29: {
                start = 52;
                break;
            }
            case 30: {
                start = 28;
                break;
            }
            case 31: {
                start = 19;
                break;
            }
            case 32: {
                start = 18;
                break;
            }
            case 33: {
                start = 9;
                break;
            }
            case 34: {
                start = 22;
                break;
            }
            case 35: {
                start = 5;
                break;
            }
            case 36: {
                start = 15;
                break;
            }
            case 37: {
                start = 11;
                break;
            }
            case 38: {
                start = 3;
                break;
            }
            case 39: {
                start = 10;
                break;
            }
            case 40: {
                start = 24;
                break;
            }
            case 41: {
                start = 20;
                break;
            }
            case 42: {
                start = 56;
                break;
            }
            case 43: {
                start = 46;
                break;
            }
            case 44: {
                start = 48;
                break;
            }
            case 45: {
                start = 39;
                break;
            }
            case 46: {
                start = 14;
                break;
            }
            case 47: {
                start = 7;
                break;
            }
            case 48: {
                start = 38;
                break;
            }
            case 49: {
                start = 60;
                break;
            }
            case 50: {
                start = 29;
                break;
            }
            case 51: {
                start = 36;
                break;
            }
            case 52: {
                start = 58;
                break;
            }
            case 53: {
                start = 40;
                break;
            }
            case 54: {
                start = 0;
                break;
            }
            case 55: {
                start = 57;
                break;
            }
            case 56: {
                start = 21;
                break;
            }
            case 57: {
                start = 51;
                break;
            }
            case 58: {
                start = 6;
                break;
            }
            case 59: {
                start = 43;
                break;
            }
            case 60: {
                start = 1;
                break;
            }
            case 61: {
                start = 54;
                break;
            }
            case 62: {
                start = 45;
                break;
            }
            default: {
                start = 50;
            }
        }
        int k = 0;
        int step = 0;
        int[] offsets = new int[6];
        while (k < 6) {
            // The low 42 bits split into six 7-bit groups, the highest first (k 0 reads bits 35 to
            // 41); each minus start wraps into 0 to 127, so a group of 10 with start 25 gives 10 -
            // 25 + 128 = 113.
            step = (int)(handle >>> 7 * (5 - k) & 127);
            if ((step -= start) < 0) {
                step += 128;
            }
            offsets[k] = step;
            ++k;
        }
        char[] chars = ((String)name).toCharArray();
        for (int j = 0; j < chars.length; ++j) {
            // Keys repeat every six characters; a char with code 65 XOR key 113 becomes 48.
            int key = offsets[j % offsets.length];
            // A zero key stops the loop, leaving all later characters unchanged.
            if (key == 0) {
                break;
            }
            chars[j] ^= key;
        }
        // Stored so later calls take the early return above.
        names[idx] = new String(chars);
        return idx;
    }

	/**
	 * Re-initializes the projection matrix using pbuffer's size as the default.
	 * Note also that the projection matrix is loaded and not multiplied by the
	 * current matrix.
	 */
	protected void setProjection() {
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glLoadIdentity();
		// One unit per pixel with the origin at the lower left and y growing upward; near 1 and
		// far -1 bound z to that range.
		GL11.glOrtho(0, width, 0, height, 1, -1);
		// Later transforms go to the modelview matrix.
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
	}

    /**
     * Splits the slot's text at character code 8 into an owner class id, a field name and a type
     * id, the ids being base-36 handles fed back to resolveClass. The search checks each class's
     * declared fields, then its interfaces depth-first, then moves up the superclass chain to
     * Object, and the Field found replaces the text in the slot.
     */
    private static Field resolveField(long handle) {
        int idx = PbufferContext.decodeName(handle);
        Object obj = cache[idx];
        if (obj instanceof String) {
            String name = names[idx];
            // Without a separator indexOf returns -1 and substring throws.
            int offset = name.indexOf(8);
            Class<?> owner = PbufferContext.resolveClass(Long.parseLong(name.substring(0, offset), 36));
            offset++;
            int end = name.indexOf(8, offset);
            String fname = name.substring(offset, end);
            end++;
            Class<?> type = PbufferContext.resolveClass(Long.parseLong(name.substring(end), 36));
            Class<?> cls = owner;
            while (true) {
                Field field = PbufferContext.findField(cls, fname, type);
                if (field != null) {
                    cache[idx] = field;
                    return field;
                }
                Class<?>[] interfaces = cls.getInterfaces();
                if (interfaces != null) {
                    for (int j = 0; j < interfaces.length; ++j) {
                        Field f = PbufferContext.findInterfaceField(interfaces[j], fname, type);
                        if (f != null) {
                            cache[idx] = f;
                            return f;
                        }
                    }
                }
                // Object's own fields and interfaces are checked before this stop, so the search
                // fails only after the full chain.
                if (cls.getName().equals("java.lang.Object")) {
                    StringBuffer msg = new StringBuffer();
                    msg.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(fname);
                    throw new RuntimeException(msg.toString());
                }
                cls = cls.getSuperclass();
                // Interfaces have no superclass; the walk then continues from the class the fixed
                // handle resolves to.
                if (cls == null) {
                    cls = PbufferContext.resolveClass(257409140155579L);
                }
            }
        }
        return (Field)obj;
    }

	/**
	 * Refreshes the context and the owner sprite.
	 */
	@Override
	public void onRefresh() {
		super.onRefresh();
		// The sprite refreshes after the base context.
		owner.refresh();
	}

    /**
     * Parses owner id, method name and a run of type ids from the slot's text, resolves them, then
     * searches declared methods up the superclass chain and, failing that, every interface
     * reachable from that chain; the Method found replaces the text in the slot.
     */
    private static Method resolveMethod(long handle) {
        int idx = PbufferContext.decodeName(handle);
        Object obj = cache[idx];
        if (obj instanceof String) {
            String name = names[idx];
            int offset = name.indexOf(8);
            Class<?> owner = PbufferContext.resolveClass(Long.parseLong(name.substring(0, offset), 36));
            offset++;
            int end = name.indexOf(8, offset);
            String mname = name.substring(offset, end);
            // counts the class ids after the name: the parameter types, then the return type
            int count = -1;
            offset = end;
            do {
                ++count;
                ++offset;
            } while ((offset = name.indexOf(8, offset)) > -1);
            // For text with two ids X and Y after the name, each ending in character 8, count ends
            // at 2, so X is the one parameter and Y the return type.
            int paramCount = count - 1;
            Class<?>[] params = new Class[paramCount];
            Class<?> rt = null;
            offset = end + 1;
            // Each id must end with a separator, since substring stops at the next one; rt is left
            // holding the last id, the return type.
            for (int i = 0; i < count; ++i) {
                int next = name.indexOf(8, offset);
                rt = PbufferContext.resolveClass(Long.parseLong(name.substring(offset, next), 36));
                if (i < paramCount) {
                    params[i] = rt;
                }
                offset = next + 1;
            }
            // First pass: declared methods of the owner and each superclass up to Object.
            Class<?> cls = owner;
            while (true) {
                Method method = PbufferContext.findMethod(cls, mname, rt, paramCount, params);
                if (method != null) {
                    cache[idx] = method;
                    return method;
                }
                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((cls = cls.getSuperclass()) == null) {
                    // When the chain ends without reaching Object, the fixed handle is resolved
                    // and this pass ends.
                    PbufferContext.resolveClass(257409140155579L);
                    break;
                }
            }
            // Second pass: interfaces of each class in the chain, searched recursively through
            // their superinterfaces.
            cls = owner;
            while (true) {
                Class<?>[] interfaces;
                if ((interfaces = cls.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Method m = PbufferContext.findInterfaceMethod(interfaces[i], mname, rt, paramCount, params);
                        if (m != null) {
                            cache[idx] = m;
                            return m;
                        }
                    }
                }
                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((cls = cls.getSuperclass()) == null) {
                    cls = PbufferContext.resolveClass(257409140155579L);
                }
            }
            // Message lists owner, return type, name and comma-separated parameter types.
            StringBuffer msg = new StringBuffer();
            msg.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(rt.getName()).append(' ').append(mname).append('(');
            count = 0;
            while (count < paramCount) {
                msg.append(params[count].getName());
                if (++count < paramCount) {
                    msg.append(", ");
                }
            }
            msg.append(')');
            throw new RuntimeException(msg.toString());
        }
        return (Method)obj;
    }

    /**
     * Depth-first over superinterfaces in getInterfaces order; the interface's own declared fields
     * come first and the first match wins.
     */
    private static Field findInterfaceField(Class owner, String name, Class type) {
        Field field = PbufferContext.findField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                Field f = PbufferContext.findInterfaceField(interfaces[i], name, type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first order as findInterfaceField, using findMethod's exact signature match.
     */
    private static Method findInterfaceMethod(Class owner, String name, Class ret, int count, Class[] params) {
        Method method = PbufferContext.findMethod(owner, name, ret, count, params);
        if (method != null) {
            return method;
        }
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                Method m = PbufferContext.findInterfaceMethod(interfaces[i], name, ret, count, params);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

	/**
	 * Copies the pbuffer content into the owner's texture and makes the
	 * display current again.
	 */
	@Override
	protected void restoreContext() {
		// Binds the sprite's current texture, set by createBuffer, and copies the pbuffer while it
		// is still current.
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, owner.getTexture().count());
		GL11.glCopyTexImage2D(
				GL11.GL_TEXTURE_2D, 
				0, 
				GL11.GL_RGBA, 
				0, 0,
				owner.getTexture().flags(), 
				owner.getTexture().index(),
				0);
		// A failure to switch back is only logged, and the scope is still closed below.
		try {
			Display.makeCurrent();
		} catch (LWJGLException ex) {
			ErrorLog.logException(ex);			
		}
		// Closes the scope opened in onContextLost, so the two calls must come in pairs.
		GLStateScope.end();
	}

	/**
	 * Makes the pbuffer current, recreating it first if its content was lost.
	 * 
	 * @see Graphics#onContextLost()
	 */
	@Override
	protected void onContextLost() {
		// Opened before any switch; restoreContext closes it.
		GLStateScope.begin();
				
		try {
			// Rebuilding also redraws the sprite, replaces its texture and switches back to the
			// display, which is why the pbuffer is made current again afterwards.
			if (buffer.isBufferLost()) {
				buffer.destroy();
				createBuffer();
			}
			
			buffer.makeCurrent();
		} catch (Exception e) {
			ErrorLog.trace(decodeText4(
							134,
							337108309173075L));
			ErrorLog.logException(e);
			// Logged and rethrown unchecked, since this override cannot declare checked
			// exceptions.
			throw new RuntimeException(e);
		}
		
		GlTexture.clearCurrent();
		
		// The pbuffer's GL state is set again on every switch into it.
		setupGl();
	}

	/**
	 * Sets up the GL state used for 2D drawing into the pbuffer.
	 */
	protected void setupGl() {
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glShadeModel(GL11.GL_SMOOTH);
		GL11.glDisable(GL11.GL_DEPTH_TEST);
		GL11.glDisable(GL11.GL_LIGHTING);
		// Transparent black, so cleared areas stay transparent in the copied RGBA texture.
		GL11.glClearColor(0, 0, 0, 0);
		GL11.glClearDepth(1);
		GL11.glEnable(GL11.GL_BLEND);
		// Standard alpha blending: source weighted by its alpha, destination by one minus that
		// alpha.
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		// Viewport and, through setProjection, projection both cover the whole pbuffer.
		GL11.glViewport(0, 0, width, height);
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glLoadIdentity();
		setProjection();
	}

    /**
     * Loads the class named by the slot's decoded text with Class.forName, which also initializes
     * it, and stores the Class in the slot; slots already holding a Class, such as slot 1, return
     * directly. Any failure becomes a RuntimeException with only the exception's text.
     */
    private static Class resolveClass(long handle) {
        int idx = PbufferContext.decodeName(handle);
        Object obj = cache[idx];
        try {
            if (obj instanceof String) {
                obj = Class.forName(names[idx]);
                cache[idx] = obj;
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class)obj;
    }

    /**
     * The cast is erased, so any throwable escapes unwrapped while callers can still write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T) ex;
    }

    /**
     * Links a call site on first use through bootstrapHandle0, with site type (int,long)String,
     * and keeps it in CallSiteLinkage slot 0; later calls reuse it. A linking error is kept
     * instead and rethrown by every later call.
     */
    private static String decodeText0(int id, long seed) {
        CallSite site;
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                site = (CallSite)CallSiteLinkage.site(PbufferContext.bootstrapHandle0(), MethodHandles.lookup(), "", PbufferContext.bootstrapType1());
                linkage = CallSiteLinkage.keep(0, site, null);
            }
            catch (LinkageError ex) {
                linkage = CallSiteLinkage.keep(0, null, ex);
            }
        }
        try {
            // invokeExact needs the exact static types int and long and a String cast on the
            // result, or it throws WrongMethodTypeException.
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, seed);
        }
        catch (Throwable ex) {
            // Rethrows any throwable unchanged.
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Finds a static method of this class typed (Lookup,String,MethodType)CallSite and keeps it in
     * slot 1; a reflective failure is turned into a LinkageError by failure and kept, so every
     * call to get rethrows it.
     */
    private static MethodHandle bootstrapHandle0() {
        CallSiteLinkage cs = (CallSiteLinkage)CallSiteLinkage.cells.get(1);
        if (cs == null) {
            try {
                MethodHandle mh = MethodHandles.lookup().findStatic(PbufferContext.class, "", PbufferContext.bootstrapType0());
                cs = CallSiteLinkage.keep(1, mh, null);
            }
            catch (ReflectiveOperationException ex) {
                cs = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            }
            catch (LinkageError ex) {
                cs = CallSiteLinkage.keep(1, null, ex);
            }
        }
        return (MethodHandle)cs.get();
    }

    private static MethodType bootstrapType0() {
        Class<?>[] params = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        // The signature that CallSiteLinkage.site invokes with a lookup, a name and a site type.
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType bootstrapType1() {
        Class<?>[] params = new Class[]{Integer.TYPE, Long.TYPE};
        // Type of every decode call site; CallSiteLinkage.site checks the linked target against
        // it.
        return MethodType.methodType(String.class, params);
    }

    /**
     * Same linking as decodeText0, kept in slot 2.
     */
    private static String decodeText1(int id, long seed) {
        CallSite site;
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                site = (CallSite)CallSiteLinkage.site(PbufferContext.bootstrapHandle0(), MethodHandles.lookup(), "", PbufferContext.bootstrapType1());
                linkage = CallSiteLinkage.keep(2, site, null);
            }
            catch (LinkageError ex) {
                linkage = CallSiteLinkage.keep(2, null, ex);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, seed);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Same linking as decodeText0, kept in slot 3.
     */
    private static String decodeText2(int id, long seed) {
        CallSite site;
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                site = (CallSite)CallSiteLinkage.site(PbufferContext.bootstrapHandle0(), MethodHandles.lookup(), "", PbufferContext.bootstrapType1());
                linkage = CallSiteLinkage.keep(3, site, null);
            }
            catch (LinkageError ex) {
                linkage = CallSiteLinkage.keep(3, null, ex);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, seed);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Same lookup as bootstrapHandle0 but typed by bootstrapType2, matching invokeBootstrap's
     * parameters, and kept in slot 4.
     */
    private static MethodHandle bootstrapHandle1() {
        CallSiteLinkage cs = (CallSiteLinkage)CallSiteLinkage.cells.get(4);
        if (cs == null) {
            try {
                MethodHandle mh = MethodHandles.lookup().findStatic(PbufferContext.class, "", PbufferContext.bootstrapType2());
                cs = CallSiteLinkage.keep(4, mh, null);
            }
            catch (ReflectiveOperationException ex) {
                cs = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(ex));
            }
            catch (LinkageError ex) {
                cs = CallSiteLinkage.keep(4, null, ex);
            }
        }
        return (MethodHandle)cs.get();
    }

    private static MethodType bootstrapType2() {
        Class<?>[] params = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        // bootstrap binds the first four parameters and collects every call argument into the
        // Object[].
        return MethodType.methodType(Object.class, params);
    }

    /**
     * Same linking as decodeText0, kept in slot 5.
     */
    private static String decodeText3(int id, long seed) {
        CallSite site;
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                site = (CallSite)CallSiteLinkage.site(PbufferContext.bootstrapHandle0(), MethodHandles.lookup(), "", PbufferContext.bootstrapType1());
                linkage = CallSiteLinkage.keep(5, site, null);
            }
            catch (LinkageError ex) {
                linkage = CallSiteLinkage.keep(5, null, ex);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, seed);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Same linking as decodeText0, kept in slot 6.
     */
    private static String decodeText4(int id, long seed) {
        CallSite site;
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                site = (CallSite)CallSiteLinkage.site(PbufferContext.bootstrapHandle0(), MethodHandles.lookup(), "", PbufferContext.bootstrapType1());
                linkage = CallSiteLinkage.keep(6, site, null);
            }
            catch (LinkageError ex) {
                linkage = CallSiteLinkage.keep(6, null, ex);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, seed);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Holds either a linked value or the LinkageError met while linking it, one per slot.
     */
    private static final class CallSiteLinkage {
        /**
         * Seven slots, used by the decodeText and bootstrapHandle methods as 0 to 6.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(7);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet fills only an empty slot, so when threads race, every caller gets
         * whichever entry was stored first.
         */
        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            // A stored error is thrown again on every call.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap handle like an invokedynamic link: the result must be a CallSite
         * whose target type equals args[2], the expected site type. Errors pass through, and any
         * other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bsm, Object ... args) {
            try {
                Object result = bsm.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error ex) {
                throw ex;
            }
            catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle bsm, Object ... args) {
            try {
                // Requires at least two parameters with a Lookup first.
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle id = MethodHandles.identity((Class)args[2]);
                // Passing the result through an identity handle of type args[2] casts it, so a
                // wrong type fails with ClassCastException, which is wrapped below.
                return id.invoke(bsm.invokeWithArguments(args));
            }
            catch (Error ex) {
                throw ex;
            }
            catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: a LinkageError cause is reused
         * directly, otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException get their Error counterparts, and everything else becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            // The new error's cause is the original's cause, or the original itself when it has
            // none.
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }
    }

}
