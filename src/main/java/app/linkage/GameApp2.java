/*
 * Runs a small scene demo: main opens a window around a GameApp2, init loads the scene and builds
 * a status message, update advances the scene and reacts to three keys, and render draws labels, a
 * sprite, the message and the scene, keeping the Graphics that setMessage later copies from.
 * On-screen text comes from the linkStringN helpers, each of which builds a call site once, keeps
 * it in a shared Linkage cell and then invokes it with an id and a key. The static tables cache
 * and names back a resolver that turns member descriptions into a class, field or method by
 * reflection. That resolver binds a method handle into a MutableCallSite on the site's first call.
 */
package app.linkage;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class GameApp2 extends BaseScene
{
	/**
	 * Context handed to init; onKeyHook uses it to exit, while update and render receive their own
	 * context argument.
	 */
	private GameContext g;
	/**
	 * Scene loaded in init; update advances it each tick and render draws it after translating the
	 * origin.
	 */
	private Scene scene;
	/**
	 * Graphics from the most recent render call; it stays null until render has run once, and
	 * setMessage copies pixels from it.
	 */
	private Graphics graphics;
	/**
	 * Sprite created in init with the arguments 400 and 300; setMessage fills it from the screen
	 * and render draws it at (200, 300).
	 */
	private Sprite s;
	/**
	 * Text drawn at y = 400; built from the linker names in init and replaced by setMessage.
	 */
	private String message;

	public GameApp2()
	{
		super(Strings.get(1952));
	}

	public static void main(String[] args)
	{
		try
		{
			// A FlaggedException from building or starting the window is only printed, after which
			// main returns.
			GameWindow2 w = new GameWindow2(new GameApp2());
			w.setDisplayMode(800, 600, false);
			w.start();
		}
		catch (FlaggedException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void init(GameContext g) throws FlaggedException
	{
		this.g = g;

		try
		{
			// A failed read is rethrown as FlaggedException with the IOException as cause, so init
			// stops before the sprite and message are set.
			scene = SceneXml.readScene(linkString1(1953, 347561157352849L));
		}
		catch (IOException e)
		{
			throw new FlaggedException(linkString2(1954, 347561157352849L), e);
		}

		s = new Sprite(400, 300);

		// Joins the names after a prefix, with a separator between neighbours but none after the
		// last; for names {"a", "b"} the result is prefix + "a" + separator + "b", and an empty
		// array leaves only the prefix.
		String[] names = SiteLinker2.getNames();

		message = linkString3(1955, 347561157352849L);
		for (int i=0; i<names.length; i++)
		{
			message += names[i];
			if (i < names.length-1)
			{
				message += linkString4(1956, 347561157352849L);
			}
		}
	}

	@Override
	public void onKeyHook(int key, char ch)
	{
		// Key code 1 exits through the context saved in init, so this relies on init having run.
		if (key == 1)
		{
			g.exit();
		}
	}

	@Override
	public void update(GameContext g, int tick) throws FlaggedException
	{
		scene.update(tick);

		// The three checks are independent, so when more than one is true in a tick each calls
		// setMessage in turn and the text from the last true check is the one left.
		if (g.getInput().isKeyPressed(25))
		{
			setMessage(linkString5(1961, 347561157352849L));
		}
		if (g.getInput().isKeyPressed(36))
		{
			setMessage(linkString6(1962, 347561157352849L));
		}
		if (g.getInput().isKeyPressed(20))
		{
			setMessage(linkString7(1963, 347561157352849L));
		}
	}

	private void setMessage(String msg) throws FlaggedException
	{
		// Relies on render having stored graphics, which is null before the first frame; the area
		// starts at (200, 0), the same corner as the rectangle render outlines.
		graphics.copyArea(s, 200, 0);
		// If this write throws, the next line is skipped and the old message stays on screen.
		SiteLinker2.writeToPathDefault(s, msg);
		message = linkString0(1960, 347561157352849L)+msg;
	}


	@Override
	public void render(GameContext g, Graphics gr)
	{
		// The three label lines sit 20 pixels apart at y = 50, 70 and 90.
		gr.drawString(linkString8(1957, 347561157352849L), 10.0F, 50.0F);
		gr.drawString(linkString9(1958, 347561157352849L), 10.0F, 70.0F);
		gr.drawString(linkString10(1959, 347561157352849L), 10.0F, 90.0F);

		gr.setColor(Graphics.IMAGE_COLOR);
		gr.drawImage(s, 200.0F, 300.0F);

		gr.setColor(Graphics.TEXT_COLOR);
		gr.drawString(message, 10.0F, 400.0F);

		// Outlines the region whose corner (200, 0) is also where setMessage copies from.
		gr.drawRect(200.0F, 0.0F, 400.0F, 300.0F);

		// Translation comes last, so only scene.render is drawn relative to (400, 250); the
		// earlier calls use the untranslated origin.
		gr.translate(400.0F, 250.0F);
		scene.render();
		
		// Kept for setMessage, which copies from it during a later update.
		graphics = gr;
	}

	/**
	 * Resolves the field described by the table entry that the key selects, searching
	 * the owner class, its interfaces and its superclasses.
	 */
	private static Field resolveField(long key)
	{
		// Decoding first makes sure names[index] holds the plain description; a non-String cache
		// entry means the field was resolved before and is returned directly below.
		int index = decodeIndex(key);
		Object entry = cache[index];
		if (entry instanceof String)
		{
			// the parts of an entry are separated by the character 8
			String spec = names[index];
			// The description has three parts separated by character 8: owner key, field name and
			// type key, the two keys written in base 36 and resolved through resolveClass, so
			// entries for those classes must exist in the same tables.
			int start = spec.indexOf(8);
			Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
			start++;
			int end = spec.indexOf(8, start);
			String name = spec.substring(start, end);
			end++;
			Class fieldType = resolveClass(Long.parseLong(spec.substring(end), 36));
			Class current = owner;
			// Each level checks the class's own declared fields, then its interfaces recursively,
			// then moves to the superclass; a match must agree on both name and exact type, and
			// the found Field replaces the String in cache so later calls skip the search.
			while (true)
			{
				Field field = findDeclaredField(current, name, fieldType);
				if (field != null)
				{
					cache[index] = field;
					return field;
				}
				Class[] interfaces = current.getInterfaces();
				if (interfaces != null)
				{
					for (int i = 0; i < interfaces.length; i++)
					{
						Field inherited = searchField(interfaces[i], name, fieldType);
						if (inherited != null)
						{
							cache[index] = inherited;
							return inherited;
						}
					}
				}
				// Reaching Object without a match ends the search with a RuntimeException naming
				// owner, type and field.
				if (current.getName().equals("java.lang.Object"))
				{
					throw new RuntimeException("NoSuchFieldException in " + owner.getName() + ' '
							+ fieldType.getName() + ' ' + name);
				}
				current = current.getSuperclass();
				if (current == null)
				{
					current = resolveClass(239419155341665L);
				}
			}
		}
		return (Field) entry;
	}

	private static Field searchField(Class owner, String name, Class fieldType)
	{
		// Depth-first over an interface and its superinterfaces in getInterfaces order, returning
		// the first match or null; nothing is cached here.
		Field field = findDeclaredField(owner, name, fieldType);
		if (field != null)
		{
			return field;
		}
		Class[] interfaces = owner.getInterfaces();
		if (interfaces != null)
		{
			for (int i = 0; i < interfaces.length; i++)
			{
				Field inherited = searchField(interfaces[i], name, fieldType);
				if (inherited != null)
				{
					return inherited;
				}
			}
		}
		return null;
	}

	private static Class resolveClass(long key)
	{
		// A resolved class replaces the String entry in cache, so Class.forName runs at most once
		// per entry; any failure becomes a RuntimeException carrying the original exception's
		// toString.
		int index = decodeIndex(key);
		Object entry = cache[index];
		try
		{
			if (entry instanceof String)
			{
				Class type = Class.forName(names[index]);
				cache[index] = type;
				return type;
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e.toString());
		}
		return (Class) entry;
	}

	private static Method searchMethod(Class owner, String name, Class returnType, int paramCount, Class[] params)
	{
		// Same depth-first interface walk as searchField, returning null when no interface
		// declares a matching method.
		Method method = findDeclaredMethod(owner, name, returnType, paramCount, params);
		if (method != null)
		{
			return method;
		}
		Class[] interfaces = owner.getInterfaces();
		if (interfaces != null)
		{
			for (int i = 0; i < interfaces.length; i++)
			{
				Method inherited = searchMethod(interfaces[i], name, returnType, paramCount, params);
				if (inherited != null)
				{
					return inherited;
				}
			}
		}
		return null;
	}

	/**
	 * Resolves the method described by the table entry that the key selects, first along
	 * the superclasses and then along their interfaces.
	 */
	private static Method resolveMethod(long key)
	{
		int index = decodeIndex(key);
		Object entry = cache[index];
		if (entry instanceof String)
		{
			// Owner key and name are read as in resolveField; what follows the name is a list of
			// base-36 class keys, each closed by character 8.
			String spec = names[index];
			int start = spec.indexOf(8);
			Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
			start++;
			int end = spec.indexOf(8, start);
			String name = spec.substring(start, end);
			// Counts the separators after the one ending the name; for owner, name, A, R with A
			// and R each followed by 8, the loop stops with typeCount 2, giving one parameter A
			// and return type R.
			int typeCount = -1;
			int pos = end;
			do
			{
				typeCount++;
				pos++;
			}
			while ((pos = spec.indexOf(8, pos)) > -1);
			int paramCount = typeCount - 1;
			Class[] params = new Class[paramCount];
			// the last type read is the return type
			Class returnType = null;
			int typeStart = end + 1;
			// All keys are resolved in order; the first paramCount fill params and the last stays
			// in returnType.
			for (int t = 0; t < typeCount; t++)
			{
				int typeEnd = spec.indexOf(8, typeStart);
				returnType = resolveClass(Long.parseLong(spec.substring(typeStart, typeEnd), 36));
				if (t < paramCount)
				{
					params[t] = returnType;
				}
				typeStart = typeEnd + 1;
			}
			Class current = owner;
			// First pass walks the superclass chain using declared methods only; a match needs the
			// same name, identical return type and identical parameter types in order, and it is
			// cached in place of the String.
			while (true)
			{
				Method method = findDeclaredMethod(current, name, returnType, paramCount, params);
				if (method != null)
				{
					cache[index] = method;
					return method;
				}
				if (current.getName().equals("java.lang.Object"))
				{
					break;
				}
				if ((current = current.getSuperclass()) == null)
				{
					resolveClass(239419155341665L);
					break;
				}
			}
			// Second pass restarts at the owner and searches the interfaces of each class up the
			// chain, so a class method is always found before an interface method with the same
			// signature.
			Class searched = owner;
			while (true)
			{
				Class[] interfaces;
				if ((interfaces = searched.getInterfaces()) != null)
				{
					for (int i = 0; i < interfaces.length; i++)
					{
						Method method = searchMethod(interfaces[i], name, returnType, paramCount, params);
						if (method != null)
						{
							cache[index] = method;
							return method;
						}
					}
				}
				if (searched.getName().equals("java.lang.Object"))
				{
					break;
				}
				if ((searched = searched.getSuperclass()) == null)
				{
					searched = resolveClass(239419155341665L);
				}
			}
			// With no match the error lists owner, return type, name and the parameter type names
			// separated by commas.
			StringBuilder error = new StringBuilder();
			error.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName())
					.append(' ').append(name).append('(');
			int t = 0;
			while (t < paramCount)
			{
				error.append(params[t].getName());
				if (++t < paramCount)
				{
					error.append(", ");
				}
			}
			error.append(')');
			throw new RuntimeException(error.toString());
		}
		return (Method) entry;
	}

	private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] params)
	{
		// Only methods declared directly on owner are checked, comparing Class objects by
		// identity, so a subtype or boxed type never matches; the first match in
		// getDeclaredMethods order is returned.
		for (Method method : owner.getDeclaredMethods())
		{
			if (method.getName().equals(name) && method.getReturnType() == returnType)
			{
				Class[] parameterTypes = method.getParameterTypes();
				if (parameterTypes.length == paramCount)
				{
					boolean matches = true;
					for (int t = 0; t < paramCount; t++)
					{
						if (parameterTypes[t] != params[t])
						{
							matches = false;
							break;
						}
					}
					if (matches)
					{
						return method;
					}
				}
			}
		}
		return null;
	}

	private static Field findDeclaredField(Class owner, String name, Class fieldType)
	{
		// Compares name and field type by identity against fields declared directly on owner;
		// inherited fields are left to the callers' walks.
		for (Field field : owner.getDeclaredFields())
		{
			if (field.getName().equals(name) && field.getType() == fieldType)
			{
				return field;
			}
		}
		return null;
	}

	/**
	 * Bootstrap for the dynamic call sites: the site is first bound to the dispatcher,
	 * which resolves the real target on the first call.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type)
	{
		// The dispatcher handle takes lookup, site, name, type and an Object array; asCollector
		// gathers the call's arguments into that array, insertArguments fixes the first four, and
		// explicitCastArguments adapts the result to the site's type so setTarget accepts it.
		MutableCallSite site = new MutableCallSite(type);
		try
		{
			site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle()
					.asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
			return site;
		}
		catch (Exception e)
		{
			// Any failure while building the adapter is wrapped together with the site name and
			// type.
			throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
		}
	}

	/**
	 * Looks up the handle for the member selected by the key; the first character of the
	 * name tells the kind of access.
	 */
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key)
	{
		char kind = name.charAt(0);
		Field field = null;
		Method method = null;
		try
		{
			MethodHandle handle;
			if (kind != 'x' && kind != 'd' && kind != 'B' && kind != '\u00fc')
			{
				method = resolveMethod(key);
				Class owner = method.getDeclaringClass();
				String memberName = method.getName();
				// The lookup type is rebuilt from the resolved Method, so it matches the declared
				// signature exactly.
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (kind == '\u00df')
				{
					handle = lookup.findVirtual(owner, memberName, methodType);
				}
				else if (kind == 'J')
				{
					handle = lookup.findStatic(owner, memberName, methodType);
				}
				else
				{
					handle = lookup.findSpecial(owner, memberName, methodType, owner);
				}
			}
			else
			{
				field = resolveField(key);
				Class owner = field.getDeclaringClass();
				String memberName = field.getName();
				Class fieldType = field.getType();
				if (kind == 'x')
				{
					handle = lookup.findGetter(owner, memberName, fieldType);
				}
				else if (kind == 'd')
				{
					handle = lookup.findSetter(owner, memberName, fieldType);
				}
				else if (kind == 'B')
				{
					handle = lookup.findStaticGetter(owner, memberName, fieldType);
				}
				else
				{
					handle = lookup.findStaticSetter(owner, memberName, fieldType);
				}
			}
			// The site's last parameter is the long key, which the member does not take, so it is
			// dropped there; a site typed (int, long)String thus gets an (int)String member handle
			// that ignores the trailing long.
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
		}
		catch (Exception e)
		{
			// The message names the member resolved so far, if any, so lookup failures can be told
			// apart from resolution failures.
			StringBuilder error = new StringBuilder();
			error.append(e.getClass().getName()).append(" : ")
					.append(field != null ? field.toString() : method != null ? method.toString() : " null ")
					.append(" : ").append(e.toString());
			throw new RuntimeException(error.toString());
		}
	}

	private static Object invokeSite(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args)
	{
		try
		{
			// The key is read from the last argument, the same trailing long that resolveHandle
			// drops.
			MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
			// After relinking, later calls go straight to the member handle and skip this method;
			// the current call still has to be completed here.
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			// asSpreader unpacks the collected array back into positional arguments, including the
			// key the handle ignores.
			return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
		}
		catch (Throwable thrown)
		{
			// Any throwable, checked or not, leaves unchanged through rethrow.
			throw rethrow(thrown);
		}
	}

	/**
	 * Decodes the table entry selected by the key in place and returns its index.
	 */
	private static int decodeIndex(long key)
	{
		// The top 18 bits of the key select the table entry.
		int index = (int) (key >>> 46);
		// Entries already decoded, or whose cache slot is no longer a String, are returned without
		// work, so decoding happens at most once per index.
		if (names[index] != null)
		{
			return index;
		}
		Object entry = cache[index];
		if (!(entry instanceof String))
		{
			return index;
		}
		int[] offsets = {11, 52, 21, 15, 46, 29, 32, 12, 19, 48, 53, 49, 36, 56, 27, 25, 7, 16, 5, 42, 63, 3, 28, 1,
				35, 10, 55, 33, 58, 31, 57, 0, 13, 18, 37, 62, 47, 45, 51, 24, 8, 17, 30, 39, 59, 54, 40, 2, 34, 22, 60,
				38, 50, 6, 23, 4, 44, 26, 61, 43, 41, 14, 20, 9};
		// Bits 42 to 47 choose one of the 64 offsets, and the low 42 bits hold six 7-bit groups
		// read from the highest group down.
		int offset = offsets[(int) (key >>> 42 & 0x3fL)];
		int[] mask = new int[6];
		for (int n = 0; n < 6; n++)
		{
			// Each group minus the offset is wrapped into 0..127; a group of 5 with an offset of
			// 11 gives -6, which becomes 122.
			int value = (int) (key >>> 7 * (5 - n) & 0x7fL) - offset;
			if (value < 0)
			{
				value += 128;
			}
			mask[n] = value;
		}
		char[] chars = ((String) entry).toCharArray();
		// The six values are applied cyclically by XOR; the first zero value stops the loop,
		// leaving that character and all after it unchanged.
		for (int n = 0; n < chars.length; n++)
		{
			int value = mask[n % mask.length];
			if (value == 0)
			{
				break;
			}
			chars[n] ^= value;
		}
		// The result goes to names while cache keeps the String until a resolver replaces it with
		// the resolved object.
		names[index] = new String(chars);
		return index;
	}

	private static void initTables() {
		// Slot 1 starts out resolved to int.class, so resolveClass returns it directly and never
		// calls Class.forName on the text in names[1].
		cache[0] = "";
		cache[1] = int.class;
		names[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}
	/**
	 * Parallel five-slot tables: cache holds either a String or the resolved Class, Field or
	 * Method, and names holds the decoded text of each slot.
	 */
	private static final Object[] cache = new Object[5];
	private static final String[] names = new String[5];
	static {
		// Filling the tables in the static initializer makes them ready before any resolver or
		// call site runs.
		initTables();
	}
	/**
	 * The unchecked cast to T lets a checked throwable pass through callers that do not declare
	 * it.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	private static String linkString0(int id, long key) {
		// Cell 0 is filled once: the first call builds a call site of type (int, long)String
		// through the bootstrap handle, and a LinkageError during that build is stored so every
		// later call rethrows it from get.
		Linkage cell = Linkage.cells.get(0);
		if (cell == null) {
			try {
				cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
						stringSiteType()), (LinkageError) null);
			} catch (LinkageError failure) {
				cell = Linkage.keep(0, null, failure);
			}
		}
		try {
			// invokeExact needs the exact (int, long)String shape, which the String cast and the
			// int and long arguments provide; throwables pass out unchanged.
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	private static MethodHandle bootstrapHandle() {
		// Cell 1 caches a handle to a static method of this class with bootstrapType's signature;
		// reflective failures become the matching LinkageError through Linkage.failure and are
		// stored, so the lookup is tried once.
		Linkage cell = Linkage.cells.get(1);
		if (cell == null) {
			try {
				cell = Linkage.keep(1, MethodHandles.lookup().findStatic(GameApp2.class, "", bootstrapType()), (LinkageError) null);
			} catch (ReflectiveOperationException failure) {
				cell = Linkage.keep(1, null, Linkage.failure(failure));
			} catch (LinkageError failure) {
				cell = Linkage.keep(1, null, failure);
			}
		}
		return (MethodHandle) cell.get();
	}
	/**
	 * Linkage.site invokes a handle of this shape with three arguments and compares the third
	 * against the returned target's type.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}
	private static MethodType stringSiteType() {
		Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}
	private static String linkString1(int id, long key) {
		// Same pattern as linkString0 with its own cell, so each string helper links and keeps a
		// separate call site.
		Linkage cell = Linkage.cells.get(2);
		if (cell == null) {
			try {
				cell = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
			} catch (LinkageError failure) {
				cell = Linkage.keep(2, null, failure);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	private static String linkString2(int id, long key) {
		Linkage cell = Linkage.cells.get(3);
		if (cell == null) {
			try {
				cell = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
			} catch (LinkageError failure) {
				cell = Linkage.keep(3, null, failure);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	private static String linkString3(int id, long key) {
		Linkage cell = Linkage.cells.get(4);
		if (cell == null) {
			try {
				cell = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
			} catch (LinkageError failure) {
				cell = Linkage.keep(4, null, failure);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	private static String linkString4(int id, long key) {
		Linkage cell = Linkage.cells.get(5);
		if (cell == null) {
			try {
				cell = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
			} catch (LinkageError failure) {
				cell = Linkage.keep(5, null, failure);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	private static String linkString5(int id, long key) {
		// Cell 6 belongs to invokeHandle, so the string helpers continue at 7.
		Linkage cell = Linkage.cells.get(7);
		if (cell == null) {
			try {
				cell = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
			} catch (LinkageError failure) {
				cell = Linkage.keep(7, null, failure);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	private static String linkString6(int id, long key) {
		Linkage cell = Linkage.cells.get(8);
		if (cell == null) {
			try {
				cell = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
			} catch (LinkageError failure) {
				cell = Linkage.keep(8, null, failure);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	private static String linkString7(int id, long key) {
		Linkage cell = Linkage.cells.get(9);
		if (cell == null) {
			try {
				cell = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
			} catch (LinkageError failure) {
				cell = Linkage.keep(9, null, failure);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	private static String linkString8(int id, long key) {
		Linkage cell = Linkage.cells.get(10);
		if (cell == null) {
			try {
				cell = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
			} catch (LinkageError failure) {
				cell = Linkage.keep(10, null, failure);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	private static String linkString9(int id, long key) {
		Linkage cell = Linkage.cells.get(11);
		if (cell == null) {
			try {
				cell = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
			} catch (LinkageError failure) {
				cell = Linkage.keep(11, null, failure);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	private static String linkString10(int id, long key) {
		Linkage cell = Linkage.cells.get(12);
		if (cell == null) {
			try {
				cell = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
			} catch (LinkageError failure) {
				cell = Linkage.keep(12, null, failure);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	private static MethodHandle invokeHandle() {
		// Cell 6 caches the dispatcher handle that bootstrap installs as each site's first target;
		// its shape is given by invokeType.
		Linkage cell = Linkage.cells.get(6);
		if (cell == null) {
			try {
				cell = Linkage.keep(6, MethodHandles.lookup().findStatic(GameApp2.class, "", invokeType()), (LinkageError) null);
			} catch (ReflectiveOperationException failure) {
				cell = Linkage.keep(6, null, Linkage.failure(failure));
			} catch (LinkageError failure) {
				cell = Linkage.keep(6, null, failure);
			}
		}
		return (MethodHandle) cell.get();
	}
	private static MethodType invokeType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(Object.class, parameters);
	}
	private static final class Linkage {
		/**
		 * Thirteen cells, indexes 0 to 12, shared by all threads; a null cell means the value has
		 * not been linked yet.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(13);
		final Object value;
		final LinkageError error;
		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		static Linkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet keeps the first stored result when threads race, and the re-read
			// returns that winner, so all callers share one site or one error.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}
		Object get() {
			// A stored error is thrown on every get, so a failed link is never retried.
			if (error != null)
				throw error;
			return value;
		}
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				// Invokes the bootstrap with lookup, name and type, then checks that it returned a
				// CallSite whose target type equals the requested type in arguments[2].
				Object value = bootstrap.invokeWithArguments(arguments);
				if (!(value instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) value).getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();
				return value;
			} catch (Error error) {
				// Errors pass through as they are; any other throwable is wrapped in
				// BootstrapMethodError.
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				// Rejects a bootstrap with fewer than two parameters or without a Lookup first,
				// then passes its result through identity of the class in arguments[2], which
				// casts it to that type.
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(
					0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap
					.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}
		static LinkageError failure(ReflectiveOperationException thrown) {
			// A LinkageError cause is returned as is; otherwise the exception type picks
			// IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
			// IncompatibleClassChangeError for anything else.
			if (thrown.getCause() instanceof LinkageError) 
				return (LinkageError) thrown.getCause();
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException)
				error = new IllegalAccessError(thrown.getMessage());
			if (thrown instanceof NoSuchMethodException)
				error = new NoSuchMethodError(thrown.getMessage());
			if (thrown instanceof NoSuchFieldException)
				error = new NoSuchFieldError(thrown.getMessage());
			// The cause is the original cause when present, else the exception itself.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			// Same unchecked rethrow as the outer rethrow, used by the string helpers.
			throw (T) thrown;
		}
	}
}
