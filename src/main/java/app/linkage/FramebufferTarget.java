/*
 * Makes a sprite drawable as an offscreen OpenGL target through the EXT framebuffer-object
 * extension: the constructor builds a framebuffer, attaches a fresh texture as its color buffer,
 * draws the sprite's current image into it, then hands the texture to the sprite. Drawing is
 * bracketed by pushState, which saves GL state and binds the framebuffer, and popState, which
 * restores both. Message strings are fetched by the decodeString methods through call sites that
 * are linked lazily and cached in CallSiteLinkage slots. The same linkage resolves classes, fields
 * and methods from the static resolvedCache and decodedNames tables, which decodeIndex fills on
 * first use.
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
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.ContextCapabilities;
import org.lwjgl.opengl.EXTFramebufferObject;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GLContext;

public class FramebufferTarget extends Graphics
{
	/**
	 * Sprite whose texture becomes the framebuffer's color attachment; its width, height and
	 * format size that texture, and it is refreshed with this target.
	 */
	private Sprite surface;

	/**
	 * GL name returned by glGenFramebuffersEXT; bound by bindColorAttachment and deleted by
	 * dispose.
	 */
	private int framebufferId;

	/**
	 * Cleared by dispose; once false, pushState throws instead of binding a deleted framebuffer.
	 */
	private boolean active = true;

	/**
	 * Per-index slot holding either a still-encoded String or, once resolved, the Class, Field or
	 * Method it names; decodeIndex and the resolve methods replace Strings in place.
	 */
	private static final Object[] resolvedCache = new Object[5];
	/**
	 * Decoded text for the same indices as resolvedCache; a non-null entry tells decodeIndex the
	 * slot needs no further decoding.
	 */
	private static final String[] decodedNames = new String[5];

	/**
	 * Seeds both tables when the class loads, before any constructor or decodeString call can read
	 * them.
	 */
	static
	{
		initTables();
	}

	/**
	 * Fails with GameException before creating any GL object when the current context lacks the
	 * framebuffer extension.
	 */
	public FramebufferTarget(Sprite p) throws GameException
	{
		super(p.getTexture().flags(), p.getTexture().index());

		this.surface = p;

		ErrorLog.debug(decodeString0(3059, 342738102076191L) + p.getWidth()
				+ decodeString1(3060, 342738102076191L) + p.getHeight());

		// Capabilities come from the context current on this thread, so a GL context has to be
		// current when the constructor runs.
		ContextCapabilities caps = GLContext.getCapabilities();

		if (!caps.GL_EXT_framebuffer_object)
		{
			throw new GameException(decodeString2(3061, 342738102076191L));
		}

		// Runs after the capability check, so the extension entry points it calls exist.
		createFramebuffer();
	}

	/**
	 * Returns rendering to the default framebuffer and points reads back at its back buffer,
	 * undoing bindColorAttachment.
	 */
	private void unbindFramebuffer()
	{
		EXTFramebufferObject.glBindFramebufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, 0);
		GL11.glReadBuffer(GL11.GL_BACK);
	}

	/**
	 * Order matters: the framebuffer is checked and unbound before clear, refresh and drawImage
	 * run, and the sprite keeps its old texture until after it has been drawn, so its previous
	 * image is copied into the new texture.
	 */
	private void createFramebuffer() throws GameException
	{
		// One-element buffer that glGenFramebuffersEXT fills with a single framebuffer name.
		IntBuffer id = BufferUtils.createIntBuffer(1);

		EXTFramebufferObject.glGenFramebuffersEXT(id);

		// Reads from position 0, where the generated name was written.
		this.framebufferId = id.get();

		try
		{
			// New texture sized and formatted like the sprite; it becomes the color storage of the
			// framebuffer.
			DataSource ts = MathUtil2.getInstance().create(surface.getWidth(), surface.getHeight(), surface.getFormat());

			// The framebuffer must be bound for glFramebufferTexture2DEXT and the status check to
			// act on it.
			EXTFramebufferObject.glBindFramebufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, this.framebufferId);

			EXTFramebufferObject.glFramebufferTexture2DEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT,
					EXTFramebufferObject.GL_COLOR_ATTACHMENT0_EXT, GL11.GL_TEXTURE_2D, ts.count(), 0);

			// Throws GameException for any status other than complete, which the catch below turns
			// into its own GameException.
			checkFramebufferStatus();

			// Leaves the default framebuffer bound, so the following draw calls start from the
			// normal state.
			unbindFramebuffer();

			// Clears the target and then draws the sprite at the origin while the sprite still
			// holds its original texture.
			clear();

			refresh();

			drawImage(surface, 0.0F, 0.0F);

			// Only now does the sprite switch to the framebuffer's texture, so later reads of the
			// sprite show what was drawn here.
			surface.setTexture(ts);
		}
		catch (Exception e)
		{
			// Any failure in the block, including status errors and runtime exceptions, surfaces
			// as a GameException with this message.
			throw new GameException(decodeString3(3075, 342738102076191L));
		}
	}

	/**
	 * Releases the inherited resources, deletes the framebuffer and marks the target inactive so
	 * pushState refuses further drawing.
	 */
	@Override
	public void dispose()
	{
		super.dispose();

		IntBuffer id = BufferUtils.createIntBuffer(1);
		id.put(this.framebufferId);
		// flip resets position to 0 with limit 1, so the delete call sees exactly the one stored
		// name.
		id.flip();

		EXTFramebufferObject.glDeleteFramebuffersEXT(id);

		this.active = false;
	}

	/**
	 * Searches only the fields declared by clazz itself; a match needs the exact name and the
	 * identical Class object as type, and null means none matched.
	 */
	private static Field findDeclaredField(Class clazz, String fieldName, Class type)
	{
		int i = 0;
		Field[] fields = clazz.getDeclaredFields();
		for (; i < fields.length; i++)
		{
			Field field = fields[i];
			if (field.getName().equals(fieldName) && field.getType() == type)
			{
				return field;
			}
		}
		return null;
	}

	/**
	 * Searches only methods declared by clazz; a match needs the same name, the identical return
	 * type, paramCount parameters and each parameter type identical by reference to paramTypes;
	 * paramTypes must hold at least paramCount entries.
	 */
	private static Method findDeclaredMethod(Class clazz, String methodName, Class returnType, int paramCount,
			Class[] paramTypes)
	{
		int i = 0;
		Method[] methods = clazz.getDeclaredMethods();
		for (; i < methods.length; i++)
		{
			Method method = methods[i];
			if (method.getName().equals(methodName) && method.getReturnType() == returnType)
			{
				Class[] params = method.getParameterTypes();
				// Skips overloads with a different arity before comparing types, so the index j
				// never runs past params.
				if (params.length == paramCount)
				{
					int j = 0;
					while (true)
					{
						// Reaching paramCount means every parameter matched; a zero-count method
						// matches at once.
						if (j >= paramCount)
						{
							return method;
						}
						if (params[j] != paramTypes[j])
						{
							break;
						}
						j++;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Fills the five slots; index 1 is stored already resolved, with its text preset, so
	 * decodeIndex never rewrites it.
	 */
	private static void initTables()
	{
		Object[] values = resolvedCache;
		values[0] = "";
		// A Class in the slot makes resolveClass return it directly without calling Class.forName.
		values[1] = Integer.TYPE;
		decodedNames[1] = "java/lang/Integer";
		values[2] = "";
		values[3] = "";
		values[4] = "";
	}

	/**
	 * Maps x from 0 to width and y from 0 at the bottom to height at the top, using the inherited
	 * width and height, then leaves the modelview matrix selected for later transforms.
	 */
	protected void applyOrthoProjection()
	{
		GL11.glMatrixMode(GL11.GL_PROJECTION);

		GL11.glLoadIdentity();
		GL11.glOrtho(0, width, 0, height, 1, -1.0);

		GL11.glMatrixMode(GL11.GL_MODELVIEW);
	}

	/**
	 * Runs on the first call through a site built by bootstrap: it resolves the real target,
	 * relinks the site so later calls go straight to it, and completes this first call itself.
	 */
	private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String encodedValue,
			MethodType methodType, Object[] hashParts)
	{
		try
		{
			// The call site's trailing argument is the long hash that picks the member to link; it
			// arrives boxed as the last array element.
			long hash = ((Long) hashParts[hashParts.length - 1]).longValue();

			MethodHandle bound = resolveHandle(lookup, callSite, encodedValue, methodType, hash);

			// After this, the site no longer routes through invokeBootstrap; explicitCastArguments
			// adapts the resolved handle to the site's exact type.
			callSite.setTarget(MethodHandles.explicitCastArguments(bound, methodType));

			// Spreads all collected arguments, hash included, into the resolved handle;
			// resolveHandle appended a dropped long parameter, so the hash is accepted and
			// discarded.
			return bound.asSpreader(Object[].class, hashParts.length).invoke(hashParts);
		}
		catch (Throwable error)
		{
			// Throws the caught Throwable unchanged, checked or not, without wrapping.
			throw rethrow(error);
		}
	}

	/**
	 * Builds a MutableCallSite whose first target is invokeBootstrap with lookup, the site itself,
	 * encodedValue and methodType bound in front, and every call argument collected into one
	 * Object array.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String encodedValue, MethodType methodType)
	{
		MutableCallSite callSite = new MutableCallSite(methodType);

		try
		{
			// asCollector gathers all methodType.parameterCount() arguments into the trailing
			// Object[] parameter before the four fixed values are inserted at position 0.
			MethodHandle bootstrap = MethodHandles.insertArguments(invokeBootstrapHandle()
					.asCollector(Object[].class, methodType.parameterCount()), 0, lookup, callSite, encodedValue,
					methodType);

			callSite.setTarget(MethodHandles.explicitCastArguments(bootstrap, methodType));

			return callSite;
		}
		catch (Exception e)
		{
			// Wraps any setup failure with the encoded value and site type in the message.
			throw new RuntimeException("" + " : " + encodedValue + " : " + methodType.toString(), e);
		}
	}

	/**
	 * Turns the member picked by hash into a MethodHandle whose kind comes from the first
	 * character of encodedValue, then widens it to accept the call site's trailing long.
	 */
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String encodedValue,
			MethodType methodType, long hash)
	{
		// The first character selects the kind of member handle to build
		char kind = encodedValue.charAt(0);

		Field field = null;
		Method method = null;

		try
		{
			MethodHandle target;

			switch (kind)
			{
				// Four codes select field access; any other code falls to the method branch.
				case 231:
				case 110:
				case 195:
				case 'E':
				{
					field = resolveField(hash);

					Class owner = field.getDeclaringClass();
					String name = field.getName();
					Class fieldType = field.getType();

					// 231 builds an instance getter, 110 an instance setter, 195 a static getter,
					// and the remaining field code a static setter.
					if (kind == 231)
					{
						target = lookup.findGetter(owner, name, fieldType);
					}
					else if (kind == 110)
					{
						target = lookup.findSetter(owner, name, fieldType);
					}
					else
					{
						if (kind == 195)
						{
							target = lookup.findStaticGetter(owner, name, fieldType);
						}
						else
							target = lookup.findStaticSetter(owner, name, fieldType);
					}
					break;
				}
				// For methods, 164 builds a virtual handle, 163 a static handle, and any other
				// code a special handle with the owner itself as the caller class.
				default:
				{
					method = resolveMethod(hash);

					Class owner = method.getDeclaringClass();
					String name = method.getName();
					MethodType bootstrapType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

					if (kind == 164)
					{
						target = lookup.findVirtual(owner, name, bootstrapType);
					}
					else if (kind == 163)
					{
						target = lookup.findStatic(owner, name, bootstrapType);
					}
					else
					{
						// findSpecial with the owner as caller binds to that exact implementation
						// instead of dispatching virtually.
						target = lookup.findSpecial(owner, name, bootstrapType, owner);
					}
				}
			}

			// Inserts an ignored long parameter at the last position of the site type; for a site
			// type of (Object,long) it goes at index 1, after the single real argument.
			return MethodHandles.dropArguments(target, methodType.parameterCount() - 1, long.class);
		}
		catch (Exception e)
		{
			// Lookup failures are rethrown as RuntimeException naming the exception class, the
			// field or method found so far, or " null " when resolution itself never produced one.
			StringBuilder sb = new StringBuilder();

			sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString()
					: method != null ? method.toString() : " null ").append(" : ").append(e.toString());

			throw new RuntimeException(sb.toString());
		}
	}

	/**
	 * Queries the currently bound framebuffer, so it must run while framebufferId is bound; each
	 * known incomplete status throws a message containing the framebuffer id.
	 */
	private void checkFramebufferStatus() throws GameException
	{
		int i = EXTFramebufferObject.glCheckFramebufferStatusEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT);

		switch (i)
		{
			// The only status that returns normally.
			case EXTFramebufferObject.GL_FRAMEBUFFER_COMPLETE_EXT:
				return;
			case EXTFramebufferObject.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT_EXT:
				throw new GameException(decodeString4(3062, 342738102076191L) + this.framebufferId
						+ decodeString5(3063, 342738102076191L));
			case EXTFramebufferObject.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT_EXT:
				throw new GameException(decodeString6(3064, 342738102076191L) + this.framebufferId
						+ decodeString7(3065, 342738102076191L));
			case EXTFramebufferObject.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS_EXT:
				throw new GameException(decodeString8(3066, 342738102076191L) + this.framebufferId
						+ decodeString9(3067, 342738102076191L));
			case EXTFramebufferObject.GL_FRAMEBUFFER_INCOMPLETE_FORMATS_EXT:
				throw new GameException(decodeString10(3070, 342738102076191L) + this.framebufferId
						+ decodeString11(3071, 342738102076191L));
			case EXTFramebufferObject.GL_FRAMEBUFFER_INCOMPLETE_DRAW_BUFFER_EXT:
				throw new GameException(decodeString12(3068, 342738102076191L) + this.framebufferId
						+ decodeString13(3069, 342738102076191L));
			case EXTFramebufferObject.GL_FRAMEBUFFER_INCOMPLETE_READ_BUFFER_EXT:
				throw new GameException(decodeString14(3072, 342738102076191L) + this.framebufferId
						+ decodeString15(3073, 342738102076191L));
		}

		// Any status not listed above, including an error code, is reported with its raw numeric
		// value.
		throw new GameException(decodeString16(3074, 342738102076191L) + i);
	}

	// Decodes the cached string entry selected by the hash in place and returns its index
	private static int decodeIndex(long hash)
	{
		// The top 18 bits pick the table slot; with five-slot tables the hash must place a value
		// from 0 to 4 there.
		int cacheIndex = (int) (hash >>> 46);

		// Already decoded text is reused, so each slot is decoded at most once.
		if (decodedNames[cacheIndex] != null)
		{
			return cacheIndex;
		}

		Object value = resolvedCache[cacheIndex];

		// Slots already resolved to a Class, Field or Method, or seeded as resolved, are left as
		// they are.
		if (!(value instanceof String))
		{
			return cacheIndex;
		}

		// Bits 42 to 47 give a value from 0 to 63 that the switch maps to the offset subtracted
		// from every key group.
		int secretIndex = (int) (hash >>> 42 & 0x3FL);

		int base;

		switch (secretIndex)
		{
			case 0:
				base = 39;
				break;
			case 1:
				base = 32;
				break;
			case 2:
				base = 33;
				break;
			case 3:
				base = 45;
				break;
			case 4:
				base = 30;
				break;
			case 5:
				base = 42;
				break;
			case 6:
				base = 10;
				break;
			case 7:
				base = 34;
				break;
			case 8:
				base = 18;
				break;
			case 9:
				base = 9;
				break;
			case 10:
				base = 62;
				break;
			case 11:
				base = 13;
				break;
			case 12:
				base = 20;
				break;
			case 13:
				base = 40;
				break;
			case 14:
				base = 24;
				break;
			case 15:
				base = 50;
				break;
			case 16:
				base = 5;
				break;
			case 17:
				base = 60;
				break;
			case 18:
				base = 53;
				break;
			case 19:
				base = 54;
				break;
			case 20:
				base = 29;
				break;
			case 21:
				base = 47;
				break;
			case 22:
				base = 16;
				break;
			case 23:
				base = 12;
				break;
			case 24:
				base = 37;
				break;
			case 25:
				base = 35;
				break;
			case 26:
				base = 22;
				break;
			case 27:
				base = 52;
				break;
			case 28:
				base = 27;
				break;
			case 29:
				base = 43;
				break;
			case 30:
				base = 41;
				break;
			case 31:
				base = 59;
				break;
			case 32:
				base = 63;
				break;
			case 33:
				base = 61;
				break;
			case 34:
				base = 31;
				break;
			case 35:
				base = 26;
				break;
			case 36:
				base = 56;
				break;
			case 37:
				base = 1;
				break;
			case 38:
				base = 46;
				break;
			case 39:
				base = 8;
				break;
			case 40:
				base = 17;
				break;
			case 41:
				base = 21;
				break;
			case 42:
				base = 58;
				break;
			case 43:
				base = 49;
				break;
			case 44:
				base = 55;
				break;
			case 45:
				base = 28;
				break;
			case 46:
				base = 15;
				break;
			case 47:
				base = 7;
				break;
			case 48:
				base = 57;
				break;
			case 49:
				base = 36;
				break;
			case 50:
				base = 2;
				break;
			case 51:
				base = 11;
				break;
			case 52:
				base = 25;
				break;
			case 53:
				base = 6;
				break;
			case 54:
				base = 0;
				break;
			case 55:
				base = 4;
				break;
			case 56:
				base = 14;
				break;
			case 57:
				base = 19;
				break;
			case 58:
				base = 44;
				break;
			case 59:
				base = 38;
				break;
			case 60:
				base = 23;
				break;
			case 61:
				base = 3;
				break;
			case 62:
				base = 48;
				break;
			default:
				base = 51;
				break;
		}

		// Splits the low 42 bits into six 7-bit groups, highest first: group 0 comes from bits 35
		// to 41 and group 5 from bits 0 to 6.
		int[] keys = new int[6];

		for (int i = 0; i < 6; i++)
		{
			int keyByte = (int) (hash >>> 7 * (5 - i) & 0x7FL);

			// Subtraction wraps into 0 to 127: a group of 10 with an offset of 39 gives -29, and
			// adding 128 yields 99.
			keyByte -= base;

			if (keyByte < 0)
			{
				keyByte += 128;
			}

			keys[i] = keyByte;
		}

		String encoded = (String) value;

		char[] chars = encoded.toCharArray();

		for (int i = 0; i < chars.length; i++)
		{
			int xor = keys[i % keys.length];

			// A zero key ends decoding, and characters from that point on stay as stored.
			if (xor == 0)
			{
				break;
			}

			chars[i] ^= xor;
		}

		// Records the decoded text under the same index; the encoded String remains in
		// resolvedCache until a resolve method replaces it.
		decodedNames[cacheIndex] = new String(chars);

		return cacheIndex;
	}

	/**
	 * Targets the framebuffer for drawing and sets reads to its color attachment, so pixel reads
	 * see the sprite's texture.
	 */
	private void bindColorAttachment()
	{
		EXTFramebufferObject.glBindFramebufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, this.framebufferId);
		GL11.glReadBuffer(EXTFramebufferObject.GL_COLOR_ATTACHMENT0_EXT);
	}

	/**
	 * Decoded text is laid out as owner key, separator char 8, field name, separator, type key,
	 * with both keys written in base 36 and passed to resolveClass.
	 */
	private static Field resolveField(long hash)
	{
		int index = decodeIndex(hash);

		Object value = resolvedCache[index];

		// A Field already in the slot skips parsing and is returned at the end.
		if (value instanceof String)
		{
			String encoded = decodedNames[index];

			int offset = 0;

			// Character code 8 separates the parts, so a missing separator makes substring throw.
			int separatorA = encoded.indexOf(8);

			Class owner = resolveClass(Long.parseLong(encoded.substring(offset, separatorA), 36));

			int separatorB = encoded.indexOf(8, offset = separatorA + 1);

			String name = encoded.substring(offset, separatorB);

			Class type = resolveClass(Long.parseLong(encoded.substring(offset = separatorB + 1), 36));

			// Checks each class's own fields, then its interfaces recursively, then moves to the
			// superclass until java.lang.Object has been searched.
			Class cursor = owner;

			while (true)
			{
				Field field = findDeclaredField(cursor, name, type);

				if (field != null)
				{
					resolvedCache[index] = field;

					return field;
				}

				Class[] interfaces = cursor.getInterfaces();

				if (interfaces != null)
				{
					for (int i = 0; i < interfaces.length; i++)
					{
						Field inherited = findFieldRecursive(interfaces[i], name, type);

						if (inherited != null)
						{
							resolvedCache[index] = inherited;

							return inherited;
						}
					}
				}

				if (cursor.getName().equals("java.lang.Object"))
				{
					break;
				}

				cursor = cursor.getSuperclass();

				// A null superclass replaces the cursor with a class resolved from a fixed key, so
				// the walk keeps going from there.
				if (cursor == null)
				{
					cursor = resolveClass(244519324321814L);
				}
			}

			StringBuffer message = new StringBuffer();

			message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
					.append(' ').append(name);

			throw new RuntimeException(message.toString());
		}

		// Fields cached by an earlier call are returned without searching again.
		return (Field) value;
	}

	/**
	 * Refreshes the inherited state and then the sprite, so the sprite reflects what was drawn
	 * into its texture.
	 */
	@Override
	public void refresh()
	{
		super.refresh();

		this.surface.refresh();
	}

	/**
	 * Decoded text is owner key, name, then one entry per parameter type followed by the return
	 * type, every part ending in separator char 8 and keys written in base 36.
	 */
	private static Method resolveMethod(long hash)
	{
		int index = decodeIndex(hash);

		Object value = resolvedCache[index];

		if (value instanceof String)
		{
			String encoded = decodedNames[index];

			int offset = 0;

			int separatorA = encoded.indexOf(8);

			Class owner = resolveClass(Long.parseLong(encoded.substring(offset, separatorA), 36));

			int separatorB = encoded.indexOf(8, offset = separatorA + 1);

			String name = encoded.substring(offset, separatorB);

			// Counts separators after the name: for A, B and R entries each followed by a
			// separator the count is 3, giving two parameters and return type R.
			int fieldCount = -1;

			offset = separatorB;

			do
			{
				fieldCount++;
				offset++;
			}
			while ((offset = encoded.indexOf(8, offset)) > -1);

			// Every entry after the name except the last is a parameter type.
			Class[] params = new Class[fieldCount - 1];

			Class current = null;

			offset = separatorB + 1;

			// The parameter types come first, the last entry is the return type
			for (int i = 0; i < fieldCount; i++)
			{
				int separator = encoded.indexOf(8, offset);

				current = resolveClass(Long.parseLong(encoded.substring(offset, separator), 36));

				// The last entry read stays in current and is used as the required return type.
				if (i < params.length)
				{
					params[i] = current;
				}

				offset = separator + 1;
			}

			// First pass checks only declared methods along the superclass chain; a null
			// superclass switches to a fixed class and ends this pass.
			Class cursor = owner;

			while (true)
			{
				Method method = findDeclaredMethod(cursor, name, current, params.length, params);

				if (method != null)
				{
					resolvedCache[index] = method;

					return method;
				}

				if (cursor.getName().equals("java.lang.Object"))
				{
					break;
				}

				cursor = cursor.getSuperclass();

				if (cursor == null)
				{
					cursor = resolveClass(244519324321814L);

					break;
				}
			}

			// Second pass searches the interfaces, recursively, of the owner and each of its
			// superclasses.
			cursor = owner;

			while (true)
			{
				Class[] interfaces = cursor.getInterfaces();

				if (interfaces != null)
				{
					for (int i = 0; i < interfaces.length; i++)
					{
						Method inherited = findMethodRecursive(interfaces[i], name, current, params.length, params);

						if (inherited != null)
						{
							resolvedCache[index] = inherited;

							return inherited;
						}
					}
				}

				if (cursor.getName().equals("java.lang.Object"))
				{
					break;
				}

				cursor = cursor.getSuperclass();

				if (cursor == null)
				{
					cursor = resolveClass(244519324321814L);
				}
			}

			// No match in either pass raises RuntimeException listing owner, return type, name and
			// parameter types.
			StringBuffer message = new StringBuffer();

			message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(current.getName())
					.append(' ').append(name).append('(');

			int i = 0;

			while (i < params.length)
			{
				message.append(params[i].getName());

				i++;

				if (i < params.length)
				{
					message.append(", ");
				}
			}

			message.append(')');

			throw new RuntimeException(message.toString());
		}

		// Methods cached by an earlier call are returned directly.
		return (Method) value;
	}

	/**
	 * Depth-first search through clazz and every interface it extends; the first match in
	 * declaration order wins.
	 */
	private static Field findFieldRecursive(Class clazz, String fieldName, Class type)
	{
		Field field = findDeclaredField(clazz, fieldName, type);

		if (field != null)
		{
			return field;
		}

		Class[] interfaces = clazz.getInterfaces();

		if (interfaces != null)
		{
			for (int i = 0; i < interfaces.length; i++)
			{
				Field inherited = findFieldRecursive(interfaces[i], fieldName, type);

				if (inherited != null)
				{
					return inherited;
				}
			}
		}

		return null;
	}

	/**
	 * Same depth-first interface search as findFieldRecursive, matching with findDeclaredMethod's
	 * exact-type rules.
	 */
	private static Method findMethodRecursive(Class clazz, String methodName, Class returnType, int paramCount,
			Class[] paramTypes)
	{
		Method method = findDeclaredMethod(clazz, methodName, returnType, paramCount, paramTypes);

		if (method != null)
		{
			return method;
		}

		Class[] interfaces = clazz.getInterfaces();

		if (interfaces != null)
		{
			for (int i = 0; i < interfaces.length; i++)
			{
				Method inherited = findMethodRecursive(interfaces[i], methodName, returnType, paramCount, paramTypes);

				if (inherited != null)
				{
					return inherited;
				}
			}
		}

		return null;
	}

	/**
	 * Undoes pushState in reverse order: pending drawing is flushed while the framebuffer is still
	 * bound, then the framebuffer is unbound and the saved attributes and matrices are restored.
	 */
	@Override
	protected void popState()
	{
		// Without this flush, batched drawing could reach the default framebuffer after the
		// unbind.
		ContextFactory.getStrategy().flush();

		unbindFramebuffer();

		// Client attributes were pushed last, so they are popped first.
		GL11.glPopClientAttrib();
		GL11.glPopAttrib();

		// Modelview was pushed after projection, so it is popped first; modelview stays selected
		// at the end.
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glPopMatrix();
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glPopMatrix();
		GL11.glMatrixMode(GL11.GL_MODELVIEW);

		GLStateScope.end();
	}

	/**
	 * Saves all GL attributes and both matrices before binding the framebuffer, so popState can
	 * restore the caller's state exactly; every call needs a matching popState.
	 */
	@Override
	protected void pushState()
	{
		// A disposed target cannot be drawn to.
		if (!active)
		{
			throw new RuntimeException(decodeString17(3076, 342738102076191L));
		}

		GLStateScope.begin();

		GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
		GL11.glPushClientAttrib(GL11.GL_ALL_CLIENT_ATTRIB_BITS);

		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glPushMatrix();
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glPushMatrix();

		// Binding happens after the state push, so the attribute stack holds the caller's read
		// buffer, not this one.
		bindColorAttachment();

		applyGlState();
	}

	/**
	 * Sets the 2D drawing state for the target: textures on, depth test and lighting off, alpha
	 * blending with source alpha, and a transparent black clear color.
	 */
	protected void applyGlState()
	{
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glShadeModel(GL11.GL_SMOOTH);

		GL11.glDisable(GL11.GL_DEPTH_TEST);
		GL11.glDisable(GL11.GL_LIGHTING);
		GL11.glClearColor(0f, 0f, 0f, 0f);
		GL11.glClearDepth(1.0);
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);

		// Viewport covers exactly the inherited width and height, matching the projection set
		// below.
		GL11.glViewport(0, 0, width, height);

		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glLoadIdentity();

		applyOrthoProjection();
	}

	/**
	 * Resolves a class key through decodeIndex; the first call loads the decoded name with
	 * Class.forName and caches the Class in place of the String.
	 */
	private static Class resolveClass(long hash)
	{
		Object value = null;
		Class result = null;

		int index = decodeIndex(hash);

		value = resolvedCache[index];

		try
		{
			// Loading errors become a RuntimeException carrying only the original exception's
			// text.
			if (value instanceof String)
			{
				result = Class.forName(decodedNames[index]);

				resolvedCache[index] = result;

				return result;
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e.toString());
		}

		// A slot already holding a Class is returned directly.
		result = (Class) value;

		return result;
	}

	/**
	 * Generic trick that throws any Throwable without declaring it; the RuntimeException return
	 * type lets callers write throw rethrow(e).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T
	{
		throw (T) e;
	}

	/**
	 * Returns one message string for the given index and hash by calling a lazily created call
	 * site; each decodeString method works alike but owns its own CallSiteLinkage slot.
	 */
	private static String decodeString0(int index, long hash)
	{
		// Slot 0 belongs to this method; slots 1 and 5 hold the two bootstrap handles, and the 18
		// decodeString methods use the remaining 18 of the 20 slots.
		CallSiteLinkage cell = CallSiteLinkage.cells.get(0);

		if (cell == null)
		{
			try
			{
				MethodHandle bootstrap = bootstrapHandle();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				String name = "";
				MethodType type = decodeStringType();
				// Creates the site with the lookup, an empty name and the (int, long) String type,
				// and publishes it; if another thread stored first, its cell is used instead.
				cell = CallSiteLinkage.keep(0, CallSiteLinkage.createSite(bootstrap, lookup, name, type), null);
			}
			catch (LinkageError e)
			{
				// A linkage failure is stored too, so every later call rethrows the same error
				// without retrying.
				cell = CallSiteLinkage.keep(0, null, e);
			}
		}

		try
		{
			// invokeExact needs the exact (int, long) String signature, so the String cast and the
			// int and long argument types must stay as written.
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, hash);
		}
		catch (Throwable t)
		{
			throw CallSiteLinkage.rethrowUnchecked(t);
		}
	}

	/**
	 * Looks up, once, the static method of this class with bootstrapType's signature and caches
	 * the handle or the failure in slot 1.
	 */
	private static MethodHandle bootstrapHandle()
	{
		CallSiteLinkage cell = CallSiteLinkage.cells.get(1);

		if (cell == null)
		{
			try
			{
				cell = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(FramebufferTarget.class, "",
						bootstrapType()), null);
			}
			catch (ReflectiveOperationException e)
			{
				// Reflective failures are turned into the matching LinkageError before being
				// cached.
				cell = CallSiteLinkage.keep(1, null, CallSiteLinkage.toLinkageError(e));
			}
			catch (LinkageError e)
			{
				cell = CallSiteLinkage.keep(1, null, e);
			}
		}

		return (MethodHandle) cell.get();
	}

	/**
	 * Signature (Lookup, String, MethodType) returning CallSite, the shape createSite invokes with
	 * the lookup, name and type.
	 */
	private static MethodType bootstrapType()
	{
		Class<?>[] arr = new Class<?>[3];

		arr[0] = MethodHandles.Lookup.class;
		arr[1] = String.class;
		arr[2] = MethodType.class;

		return MethodType.methodType(CallSite.class, arr);
	}

	/**
	 * Call site type for every decodeString method: an int index and a long hash in, a String out.
	 */
	private static MethodType decodeStringType()
	{
		Class<?>[] arr = new Class<?>[2];

		arr[0] = int.class;
		arr[1] = long.class;

		return MethodType.methodType(String.class, arr);
	}

	/**
	 * Same lazy site creation and exact call as decodeString0, using slot 2.
	 */
	private static String decodeString1(int index, long hash)
	{
		CallSiteLinkage cell = CallSiteLinkage.cells.get(2);

		if (cell == null)
		{
			try
			{
				MethodHandle bootstrap = bootstrapHandle();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				String name = "";
				MethodType type = decodeStringType();
				cell = CallSiteLinkage.keep(2, CallSiteLinkage.createSite(bootstrap, lookup, name, type), null);
			}
			catch (LinkageError e)
			{
				cell = CallSiteLinkage.keep(2, null, e);
			}
		}

		try
		{
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, hash);
		}
		catch (Throwable t)
		{
			throw CallSiteLinkage.rethrowUnchecked(t);
		}
	}

	private static String decodeString2(int index, long hash)
	{
		CallSiteLinkage cell = CallSiteLinkage.cells.get(3);

		if (cell == null)
		{
			try
			{
				MethodHandle bootstrap = bootstrapHandle();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				String name = "";
				MethodType type = decodeStringType();
				cell = CallSiteLinkage.keep(3, CallSiteLinkage.createSite(bootstrap, lookup, name, type), null);
			}
			catch (LinkageError e)
			{
				cell = CallSiteLinkage.keep(3, null, e);
			}
		}

		try
		{
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, hash);
		}
		catch (Throwable t)
		{
			throw CallSiteLinkage.rethrowUnchecked(t);
		}
	}

	private static String decodeString3(int index, long hash)
	{
		CallSiteLinkage cell = CallSiteLinkage.cells.get(4);

		if (cell == null)
		{
			try
			{
				MethodHandle bootstrap = bootstrapHandle();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				String name = "";
				MethodType type = decodeStringType();
				cell = CallSiteLinkage.keep(4, CallSiteLinkage.createSite(bootstrap, lookup, name, type), null);
			}
			catch (LinkageError e)
			{
				cell = CallSiteLinkage.keep(4, null, e);
			}
		}

		try
		{
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, hash);
		}
		catch (Throwable t)
		{
			throw CallSiteLinkage.rethrowUnchecked(t);
		}
	}

	/**
	 * Caches, in slot 5, a handle to the static method of this class matching invokeBootstrapType.
	 */
	private static MethodHandle invokeBootstrapHandle()
	{
		CallSiteLinkage cell = CallSiteLinkage.cells.get(5);

		if (cell == null)
		{
			try
			{
				cell = CallSiteLinkage.keep(5, MethodHandles.lookup().findStatic(FramebufferTarget.class, "",
						invokeBootstrapType()), null);
			}
			catch (ReflectiveOperationException e)
			{
				cell = CallSiteLinkage.keep(5, null, CallSiteLinkage.toLinkageError(e));
			}
			catch (LinkageError e)
			{
				cell = CallSiteLinkage.keep(5, null, e);
			}
		}

		return (MethodHandle) cell.get();
	}

	/**
	 * Matches invokeBootstrap's parameters: lookup, mutable site, encoded value, site type and the
	 * collected argument array, returning Object.
	 */
	private static MethodType invokeBootstrapType()
	{
		Class<?>[] arr = new Class<?>[5];

		arr[0] = MethodHandles.Lookup.class;
		arr[1] = MutableCallSite.class;
		arr[2] = String.class;
		arr[3] = MethodType.class;
		arr[4] = Object[].class;

		return MethodType.methodType(Object.class, arr);
	}

	/**
	 * Same pattern as decodeString0, using slot 6; slots continue upward through decodeString17.
	 */
	private static String decodeString4(int index, long hash)
	{
		CallSiteLinkage cell = CallSiteLinkage.cells.get(6);

		if (cell == null)
		{
			try
			{
				MethodHandle bootstrap = bootstrapHandle();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				String name = "";
				MethodType type = decodeStringType();
				cell = CallSiteLinkage.keep(6, CallSiteLinkage.createSite(bootstrap, lookup, name, type), null);
			}
			catch (LinkageError e)
			{
				cell = CallSiteLinkage.keep(6, null, e);
			}
		}

		try
		{
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, hash);
		}
		catch (Throwable t)
		{
			throw CallSiteLinkage.rethrowUnchecked(t);
		}
	}

	private static String decodeString5(int index, long hash)
	{
		CallSiteLinkage cell = CallSiteLinkage.cells.get(7);

		if (cell == null)
		{
			try
			{
				MethodHandle bootstrap = bootstrapHandle();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				String name = "";
				MethodType type = decodeStringType();
				cell = CallSiteLinkage.keep(7, CallSiteLinkage.createSite(bootstrap, lookup, name, type), null);
			}
			catch (LinkageError e)
			{
				cell = CallSiteLinkage.keep(7, null, e);
			}
		}

		try
		{
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, hash);
		}
		catch (Throwable t)
		{
			throw CallSiteLinkage.rethrowUnchecked(t);
		}
	}

	private static String decodeString6(int index, long hash)
	{
		CallSiteLinkage cell = CallSiteLinkage.cells.get(8);

		if (cell == null)
		{
			try
			{
				MethodHandle bootstrap = bootstrapHandle();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				String name = "";
				MethodType type = decodeStringType();
				cell = CallSiteLinkage.keep(8, CallSiteLinkage.createSite(bootstrap, lookup, name, type), null);
			}
			catch (LinkageError e)
			{
				cell = CallSiteLinkage.keep(8, null, e);
			}
		}

		try
		{
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, hash);
		}
		catch (Throwable t)
		{
			throw CallSiteLinkage.rethrowUnchecked(t);
		}
	}

	private static String decodeString7(int index, long hash)
	{
		CallSiteLinkage cell = CallSiteLinkage.cells.get(9);

		if (cell == null)
		{
			try
			{
				MethodHandle bootstrap = bootstrapHandle();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				String name = "";
				MethodType type = decodeStringType();
				cell = CallSiteLinkage.keep(9, CallSiteLinkage.createSite(bootstrap, lookup, name, type), null);
			}
			catch (LinkageError e)
			{
				cell = CallSiteLinkage.keep(9, null, e);
			}
		}

		try
		{
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, hash);
		}
		catch (Throwable t)
		{
			throw CallSiteLinkage.rethrowUnchecked(t);
		}
	}

	private static String decodeString8(int index, long hash)
	{
		CallSiteLinkage cell = CallSiteLinkage.cells.get(10);

		if (cell == null)
		{
			try
			{
				MethodHandle bootstrap = bootstrapHandle();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				String name = "";
				MethodType type = decodeStringType();
				cell = CallSiteLinkage.keep(10, CallSiteLinkage.createSite(bootstrap, lookup, name, type), null);
			}
			catch (LinkageError e)
			{
				cell = CallSiteLinkage.keep(10, null, e);
			}
		}

		try
		{
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, hash);
		}
		catch (Throwable t)
		{
			throw CallSiteLinkage.rethrowUnchecked(t);
		}
	}

	private static String decodeString9(int index, long hash)
	{
		CallSiteLinkage cell = CallSiteLinkage.cells.get(11);

		if (cell == null)
		{
			try
			{
				MethodHandle bootstrap = bootstrapHandle();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				String name = "";
				MethodType type = decodeStringType();
				cell = CallSiteLinkage.keep(11, CallSiteLinkage.createSite(bootstrap, lookup, name, type), null);
			}
			catch (LinkageError e)
			{
				cell = CallSiteLinkage.keep(11, null, e);
			}
		}

		try
		{
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, hash);
		}
		catch (Throwable t)
		{
			throw CallSiteLinkage.rethrowUnchecked(t);
		}
	}

	private static String decodeString10(int index, long hash)
	{
		CallSiteLinkage cell = CallSiteLinkage.cells.get(12);

		if (cell == null)
		{
			try
			{
				MethodHandle bootstrap = bootstrapHandle();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				String name = "";
				MethodType type = decodeStringType();
				cell = CallSiteLinkage.keep(12, CallSiteLinkage.createSite(bootstrap, lookup, name, type), null);
			}
			catch (LinkageError e)
			{
				cell = CallSiteLinkage.keep(12, null, e);
			}
		}

		try
		{
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, hash);
		}
		catch (Throwable t)
		{
			throw CallSiteLinkage.rethrowUnchecked(t);
		}
	}

	private static String decodeString11(int index, long hash)
	{
		CallSiteLinkage cell = CallSiteLinkage.cells.get(13);

		if (cell == null)
		{
			try
			{
				MethodHandle bootstrap = bootstrapHandle();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				String name = "";
				MethodType type = decodeStringType();
				cell = CallSiteLinkage.keep(13, CallSiteLinkage.createSite(bootstrap, lookup, name, type), null);
			}
			catch (LinkageError e)
			{
				cell = CallSiteLinkage.keep(13, null, e);
			}
		}

		try
		{
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, hash);
		}
		catch (Throwable t)
		{
			throw CallSiteLinkage.rethrowUnchecked(t);
		}
	}

	private static String decodeString12(int index, long hash)
	{
		CallSiteLinkage cell = CallSiteLinkage.cells.get(14);

		if (cell == null)
		{
			try
			{
				MethodHandle bootstrap = bootstrapHandle();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				String name = "";
				MethodType type = decodeStringType();
				cell = CallSiteLinkage.keep(14, CallSiteLinkage.createSite(bootstrap, lookup, name, type), null);
			}
			catch (LinkageError e)
			{
				cell = CallSiteLinkage.keep(14, null, e);
			}
		}

		try
		{
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, hash);
		}
		catch (Throwable t)
		{
			throw CallSiteLinkage.rethrowUnchecked(t);
		}
	}

	private static String decodeString13(int index, long hash)
	{
		CallSiteLinkage cell = CallSiteLinkage.cells.get(15);

		if (cell == null)
		{
			try
			{
				MethodHandle bootstrap = bootstrapHandle();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				String name = "";
				MethodType type = decodeStringType();
				cell = CallSiteLinkage.keep(15, CallSiteLinkage.createSite(bootstrap, lookup, name, type), null);
			}
			catch (LinkageError e)
			{
				cell = CallSiteLinkage.keep(15, null, e);
			}
		}

		try
		{
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, hash);
		}
		catch (Throwable t)
		{
			throw CallSiteLinkage.rethrowUnchecked(t);
		}
	}

	private static String decodeString14(int index, long hash)
	{
		CallSiteLinkage cell = CallSiteLinkage.cells.get(16);

		if (cell == null)
		{
			try
			{
				MethodHandle bootstrap = bootstrapHandle();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				String name = "";
				MethodType type = decodeStringType();
				cell = CallSiteLinkage.keep(16, CallSiteLinkage.createSite(bootstrap, lookup, name, type), null);
			}
			catch (LinkageError e)
			{
				cell = CallSiteLinkage.keep(16, null, e);
			}
		}

		try
		{
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, hash);
		}
		catch (Throwable t)
		{
			throw CallSiteLinkage.rethrowUnchecked(t);
		}
	}

	private static String decodeString15(int index, long hash)
	{
		CallSiteLinkage cell = CallSiteLinkage.cells.get(17);

		if (cell == null)
		{
			try
			{
				MethodHandle bootstrap = bootstrapHandle();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				String name = "";
				MethodType type = decodeStringType();
				cell = CallSiteLinkage.keep(17, CallSiteLinkage.createSite(bootstrap, lookup, name, type), null);
			}
			catch (LinkageError e)
			{
				cell = CallSiteLinkage.keep(17, null, e);
			}
		}

		try
		{
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, hash);
		}
		catch (Throwable t)
		{
			throw CallSiteLinkage.rethrowUnchecked(t);
		}
	}

	private static String decodeString16(int index, long hash)
	{
		CallSiteLinkage cell = CallSiteLinkage.cells.get(18);

		if (cell == null)
		{
			try
			{
				MethodHandle bootstrap = bootstrapHandle();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				String name = "";
				MethodType type = decodeStringType();
				cell = CallSiteLinkage.keep(18, CallSiteLinkage.createSite(bootstrap, lookup, name, type), null);
			}
			catch (LinkageError e)
			{
				cell = CallSiteLinkage.keep(18, null, e);
			}
		}

		try
		{
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, hash);
		}
		catch (Throwable t)
		{
			throw CallSiteLinkage.rethrowUnchecked(t);
		}
	}

	/**
	 * Last of the decodeString methods, using slot 19, the final slot of the 20-slot array.
	 */
	private static String decodeString17(int index, long hash)
	{
		CallSiteLinkage cell = CallSiteLinkage.cells.get(19);

		if (cell == null)
		{
			try
			{
				MethodHandle bootstrap = bootstrapHandle();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				String name = "";
				MethodType type = decodeStringType();
				cell = CallSiteLinkage.keep(19, CallSiteLinkage.createSite(bootstrap, lookup, name, type), null);
			}
			catch (LinkageError e)
			{
				cell = CallSiteLinkage.keep(19, null, e);
			}
		}

		try
		{
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, hash);
		}
		catch (Throwable t)
		{
			throw CallSiteLinkage.rethrowUnchecked(t);
		}
	}

	/**
	 * Immutable cell holding either a linked value or the LinkageError that stopped it, so a slot
	 * is filled once and then always gives the same result.
	 */
	private static final class CallSiteLinkage
	{
		/**
		 * Twenty write-once slots indexed by the constants used in the methods above.
		 */
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(20);
		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet keeps the first stored cell, so concurrent callers all end up using one
		 * value or one error.
		 */
		static CallSiteLinkage keep(int index, Object value, LinkageError error)
		{
			cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
			return cells.get(index);
		}

		/**
		 * Rethrows the cached error on every call; otherwise returns the value.
		 */
		Object get()
		{
			if (this.error != null)
			{
				throw this.error;
			}
			return this.value;
		}

		/**
		 * Invokes the bootstrap with (lookup, name, type) and insists on a CallSite whose target
		 * type equals the requested type, args[2].
		 */
		static Object createSite(MethodHandle bootstrap, Object... args)
		{
			try
			{
				Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite))
				{
					throw new ClassCastException();
				}
				CallSite callSite = (CallSite) result;
				// A mismatch here would make the later invokeExact in the decodeString methods
				// fail, so it is rejected at link time.
				if (!callSite.getTarget().type().equals(args[2]))
				{
					throw new WrongMethodTypeException();
				}
				return result;
			}
			catch (Error e)
			{
				throw e;
			}
			catch (Throwable t)
			{
				throw new BootstrapMethodError(t);
			}
		}

		static Object createConstant(MethodHandle bootstrap, Object... args)
		{
			try
			{
				if ((bootstrap.type().parameterCount() < 2)
						|| (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
				{
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			}
			catch (Error e)
			{
				throw e;
			}
			catch (Throwable t)
			{
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * A LinkageError cause is returned as is; otherwise IllegalAccessException,
		 * NoSuchMethodException and NoSuchFieldException map to their matching errors, and any
		 * other exception to IncompatibleClassChangeError.
		 */
		static LinkageError toLinkageError(ReflectiveOperationException e)
		{
			if (e.getCause() instanceof LinkageError)
			{
				return (LinkageError) e.getCause();
			}
			LinkageError err = new IncompatibleClassChangeError(e.getMessage());
			if ((e instanceof IllegalAccessException))
			{
				err = new IllegalAccessError(e.getMessage());
			}
			if ((e instanceof NoSuchMethodException))
			{
				err = new NoSuchMethodError(e.getMessage());
			}
			if ((e instanceof NoSuchFieldException))
			{
				err = new NoSuchFieldError(e.getMessage());
			}
			// Chains the original exception's cause when it has one, else the exception itself.
			err.initCause(e.getCause() == null ? e : e.getCause());
			return err;
		}

		/**
		 * Same unchecked rethrow as the outer rethrow method, used by the decodeString methods.
		 */
		static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t)
				throws T
		{
			throw (T) t;
		}
	}
}
