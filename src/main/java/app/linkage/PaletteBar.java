/*
 * Shows a sixteen-colour swatch panel bound to a ColorSetting, keeps its selection in step with a
 * mode group taken from the application renderer, and draws the selected entry's name at the top
 * right. The panel's label comes through a reflective linking layer: invokeStringSite builds a
 * MutableCallSite once, and its first call resolves a method or field handle from a packed long
 * key, rebinds the site to that handle and invokes it. Resolved classes, methods and fields are
 * cached in resolvedCache under an index taken from the key's top bits, and their names are
 * decoded lazily into names. bootstrapCache holds the three lazily built linkage results, and a
 * stored failure is rethrown on every later use.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class PaletteBar extends Component2 {

	/**
	 * The setting this bar edits; reset raises its flag only while it syncs with the mode group.
	 */
	private ColorSetting frame;
	private ColorSlider2 panel;
	private Color[] colors;
	private ChoiceGroup settings;
	/**
	 * Last value seen from settings.getAngle(), null until the first sync; syncState compares
	 * against it to spot changes made elsewhere.
	 */
	private BaseBundle lastState;

	public PaletteBar(ColorSetting setting) {
		super();
		frame = setting;
		bindSetting(frame);
		// The same array is handed to the swatch panel and kept in colors, so both see the same
		// sixteen entries.
		Color[] _list =	{ new Color(189, 0, 1), new Color(253, 63, 63),
				new Color(215, 162, 50), new Color(254, 254, 62),
				new Color(0, 191, 4), new Color(64, 253, 62),
				new Color(65, 255, 254), new Color(0, 190, 189),
				new Color(1, 1, 187), new Color(61, 64, 255),
				new Color(254, 63, 255), new Color(190, 0, 190),
				new Color(255, 255, 255), new Color(190, 190, 190),
				new Color(63, 63, 63), new Color(17, 17, 17) };
		colors = _list;
		panel = new Sprite2(this, invokeStringSite(2450, 342232082237612L), setting, _list);
		panel.setColor(getColor());
		panel.setCompact(true);
		panel.setCallback((Callback4)null);
		addChildren(new Component2[] { panel });
		// Read from the AppController2 singleton, so that instance must exist before this bar is
		// constructed.
		settings = AppController2.instance.getRenderer().modeGroup;
	}

	@Override
	public void reset() {
		// Flags are raised on the group, the panel model and the setting, then cleared in the
		// reverse order once syncing ends.
		settings.setFlagged(true);
		panel.getModel().setFlagged(true);
		frame.setFlagged(true);
		// Syncing first pulls an outside change of the group into the panel before the panel's
		// index is pushed back to the group.
		syncState();
		if (settings.getSelectedIndex() != panel.getIndex()) {
			settings.selectIndex(panel.getIndex());
		}
		// Recording the value after pushing keeps the next reset from treating this bar's own
		// change as an outside one.
		lastState = settings.getAngle();
		frame.setFlagged(false);
		panel.getModel().setFlagged(false);
		settings.setFlagged(false);
	}


	private void syncState() {		// changes the panel when global state changes
		// The first call only records a baseline and never moves the panel.
		if (lastState == null) {
			lastState = settings.getAngle();
		} else {
			BaseBundle newColor = settings.getAngle();
			// Values are compared with equals, so an equal but distinct bundle leaves the panel
			// alone.
			if (!lastState.equals(newColor)) {
				panel.selectIndex(settings.getSelectedIndex());
			}
		}
	}

	@Override
	public void start() {
		drawBackground();
		// Places the child panel at this bar's own origin.
		panel.setGear(getGear());
		panel.setRpm(getRpm());
		// label with the selected color's name, right-aligned at the top
		FontRenderer2 labelfont = createScaledRenderer(0.7);
		// substring(2) drops the first two characters of the description and throws if it is
		// shorter than two.
		String colorname = settings.getAngle().describe().substring(2);
		// Right-aligned with a 5-unit margin: with gear 10, width 100 and a text width of 30, x is
		// 10 + 100 - 5 - 30 = 75.
		labelfont.drawString(colorname, getGear() + getWidth() - 5 - labelfont.getStringWidth(colorname), getRpm() + 5, Palette2.labelColor);
	}

	@Override
	public void reset2() {}

	@Override
	public double getThrottle() { return 25; }
	@Override
	public double getSpeed() { return 110; }
	@Override
	public void addListener(Event2 event) {}
	public static void setStringTable(String[] table) { stringTable = table; }
	@Override
	public void stop() {}
	public static String[] getStringTable() { return stringTable; }

	/**
	 * Linkage slot 0 holds the call site; it is created once, and a LinkageError raised while
	 * creating it is stored so every later call rethrows that same error through get().
	 */
	private static String invokeStringSite(int key, long seed)
	{
		BootstrapLinkage linked = bootstrapCache.get(0);
		if(linked == null) {
			try {
				linked = BootstrapLinkage.keep(0, BootstrapLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = BootstrapLinkage.keep(0, null, error);
			}
		}

		try {
			// invokeExact needs the exact (int, long)String type that stringSiteType gives the
			// site.
			return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
		} catch (Throwable thrown) {
			// pass rethrows any Throwable, checked or not, unwrapped.
			throw BootstrapLinkage.pass(thrown);
		}
	}

	/**
	 * Slot 1 caches a static handle on this class with the bootstrap signature; a reflective
	 * failure is turned into the matching LinkageError and cached.
	 */
	private static MethodHandle siteBootstrapHandle()
	{
		BootstrapLinkage linked = bootstrapCache.get(1);
		if(linked == null) {
			try {
				linked = BootstrapLinkage.keep(1, MethodHandles.lookup().findStatic(PaletteBar.class, "", siteBootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = BootstrapLinkage.keep(1, null, BootstrapLinkage.failure(error));
			} catch (LinkageError error) {
				linked = BootstrapLinkage.keep(1, null, error);
			}
		}

		return (MethodHandle)linked.get();
	}

	private static MethodType siteBootstrapType()
	{
		Class[] parameters = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
		MethodType type = MethodType.methodType(CallSite.class, parameters);
		return type;
	}

	private static MethodType stringSiteType()
	{
		Class[] parameters = new Class[] { Integer.TYPE, Long.TYPE };
		MethodType type = MethodType.methodType(String.class, parameters);
		return type;
	}

	/**
	 * The new site's first target collects all call arguments into an Object[] and calls
	 * bootstrapInvoke with the lookup, the site itself, the name and the type in front;
	 * explicitCastArguments adapts the Object result to the site's type, so the first call always
	 * goes through bootstrapInvoke.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type)
	{
		MutableCallSite callSite = new MutableCallSite(type);

		try {
			MethodHandle target = MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokerBootstrap().asCollector(Object[].class, type.parameterCount()), 0, new Object[] {lookup, callSite, name, type}), type);
			callSite.setTarget(target);
			return callSite;
		} catch (Exception e) {
			throw new RuntimeException(" : " + name + " : " + type.toString(), e);
		}
	}

	/**
	 * The last argument must be the Long key: for a (int, long) string call the long seed is the
	 * key. The handle is resolved, the site is rebound so later calls go straight to it, and this
	 * first call's arguments are spread into the handle.
	 */
	private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] args)
	{
		try {
			long key = ((Long)args[args.length - 1]).longValue();
			MethodHandle handle = resolveHandle(lookup, callSite, name, type, key);
			callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
			return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

	/**
	 * Fills all five slots: string slots are pending entries for decodeIndex, while slot 1 already
	 * holds a class and gets its name directly so it is never decoded.
	 */
	private static void initCache()
	{
		Object[] cache = resolvedCache;
		cache[0] = "";
		cache[1] = int.class;
		names[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	/**
	 * The slot index is the key's top 18 bits. Decoding runs at most once per slot, because a
	 * filled name or an already resolved slot returns at once.
	 */
	private static int decodeIndex(long key) {
		int _index = (int) (key >>> 46);
		if (names[_index] != null)
			return _index;
		Object _existing = resolvedCache[_index];
		if (!(_existing instanceof String))
			return _index;

		int _pad = 0;
		// Six bits starting at bit 42 select a subtrahend from this table.
		switch ((int) ((key >>> 42) & 0x3F)) {
		case 0: _pad = 63; break;
		case 1: _pad = 60; break;
		case 2: _pad = 21; break;
		case 3: _pad = 32; break;
		case 4: _pad = 28; break;
		case 5: _pad = 18; break;
		case 6: _pad = 1; break;
		case 7: _pad = 26; break;
		case 8: _pad = 12; break;
		case 9: _pad = 16; break;
		case 10: _pad = 46; break;
		case 11: _pad = 15; break;
		case 12: _pad = 38; break;
		case 13: _pad = 61; break;
		case 14: _pad = 14; break;
		case 15: _pad = 58; break;
		case 16: _pad = 34; break;
		case 17: _pad = 23; break;
		case 18: _pad = 22; break;
		case 19: _pad = 39; break;
		case 20: _pad = 5; break;
		case 21: _pad = 24; break;
		case 22: _pad = 53; break;
		case 23: _pad = 0; break;
		case 24: _pad = 30; break;
		case 25: _pad = 52; break;
		case 26: _pad = 48; break;
		case 27: _pad = 2; break;
		case 28: _pad = 3; break;
		case 29: _pad = 6; break;
		case 30: _pad = 27; break;
		case 31: _pad = 10; break;
		case 32: _pad = 29; break;
		case 33: _pad = 19; break;
		case 34: _pad = 45; break;
		case 35: _pad = 44; break;
		case 36: _pad = 51; break;
		case 37: _pad = 54; break;
		case 38: _pad = 47; break;
		case 39: _pad = 9; break;
		case 40: _pad = 36; break;
		case 41: _pad = 13; break;
		case 42: _pad = 4; break;
		case 43: _pad = 31; break;
		case 44: _pad = 50; break;
		case 45: _pad = 40; break;
		case 46: _pad = 8; break;
		case 47: _pad = 49; break;
		case 48: _pad = 62; break;
		case 49: _pad = 43; break;
		case 50: _pad = 41; break;
		case 51: _pad = 37; break;
		case 52: _pad = 57; break;
		case 53: _pad = 42; break;
		case 54: _pad = 59; break;
		case 55: _pad = 11; break;
		case 56: _pad = 35; break;
		case 57: _pad = 56; break;
		case 58: _pad = 17; break;
		case 59: _pad = 20; break;
		case 60: _pad = 55; break;
		case 61: _pad = 33; break;
		case 62: _pad = 25; break;
		default: _pad = 7; break;
		}

		// Six 7-bit fields from the key's low 42 bits, each lowered by the subtrahend modulo 128,
		// form a repeating mask; for example field 5 with subtrahend 12 gives -7, which wraps to
		// 121.
		int[] _xor = new int[6];
		for (int _i = 0; _i < 6; _i++) {
			int _bits = (int) ((key >>> (7 * (5 - _i))) & 0x7F);
			_bits -= _pad;
			if (_bits < 0)
				_bits += 128;
			_xor[_i] = _bits;
		}
		char[] _chars = ((String) _existing).toCharArray();
		for (int _i = 0; _i < _chars.length; _i++) {
			int _mask = _xor[_i % _xor.length];
			// A zero mask value ends the XOR pass, leaving the remaining characters unchanged.
			if (_mask == 0)
				break;
			_chars[_i] = (char) (_chars[_i] ^ _mask);
		}
		names[_index] = new String(_chars);
		return _index;
	}

	/**
	 * A pending string is replaced by the loaded Class, so Class.forName runs once per slot; any
	 * failure is rethrown carrying only the exception's text.
	 */
	private static Class resolveClass(long handle)
	{
		int index = decodeIndex(handle);
		Object existing = resolvedCache[index];
		try
		{
			if ( existing instanceof String ) {
				existing = Class.forName((String) names[index]);
				resolvedCache[index] = existing;
			}
		}
		catch ( Exception e )
		{
			throw new RuntimeException(e.toString());
		}
		return (Class) existing;
	}

	/**
	 * The decoded text is split on backspace characters into the owner's base-36 class key, the
	 * method name, then type keys each ended by a separator, with the last type as the return
	 * type.
	 */
	private static Method resolveMethod(long key)
	{
		int index = decodeIndex(key);
		Object cached = resolvedCache[index];
		if(cached instanceof String) {
			String descriptor = names[index];
			int start = descriptor.indexOf('\b');
			Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
			++start;
			int end = descriptor.indexOf('\b', start);
			String methodName = descriptor.substring(start, end);
			int typeCount = -1;
			int cursor = end;

			// Counts the separators after the name; for "A\bm\bB\bC\b" it finds two types, B as
			// the single parameter and C as the return type.
			do {
				++typeCount;
				++cursor;
			} while((cursor = descriptor.indexOf('\b', cursor)) > -1);

			int paramCount = typeCount - 1;
			Class[] paramTypes = new Class[paramCount];
			Class returnType = null;
			start = end + 1;

			// the last type listed is the return type, the ones before it are the parameters
			for(int i = 0; i < typeCount; ++i) {
				int next = descriptor.indexOf('\b', start);
				returnType = resolveClass(Long.parseLong(descriptor.substring(start, next), 36));
				if(i < paramCount) { paramTypes[i] = returnType; }

				start = next + 1;
			}

			Class current = owner;

			// The superclass chain up to Object is searched first, and the first exact match is
			// cached in place of the string.
			while(true) {
				Method found;
				if((found = findDeclaredMethod(current, methodName, returnType, paramCount, paramTypes)) != null) {
					resolvedCache[index] = found;
					return found;
				}

				if(current.getName().equals("java.lang.Object")) {
					break;
				}

				if((current = current.getSuperclass()) == null) {
					resolveClass(263519659543438L);
					break;
				}
			}

			// Failing that, each class's interface hierarchy is searched depth-first while walking
			// up the superclasses.
			Class searched = owner;

			while(true) {
				Class[] interfaces;
				if((interfaces = searched.getInterfaces()) != null) {
					for(int i = 0; i < interfaces.length; ++i) {
						Method found;
						if((found = findMethodInHierarchy(interfaces[i], methodName, returnType, paramCount, paramTypes)) != null) {
							resolvedCache[index] = found;
							return found;
						}
					}
				}

				if(searched.getName().equals("java.lang.Object")) {
					break;
				}

				if((searched = searched.getSuperclass()) == null) { searched = resolveClass(263519659543438L); }
			}

			// Nothing matched anywhere, so the error names the owner, return type, name and
			// parameter types.
			StringBuffer message = new StringBuffer();
			message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

			for(int i = 0; i < paramCount; ++i) {
				message.append(paramTypes[i].getName());
				if(i + 1 < paramCount) { message.append(", "); }
			}

			message.append(')');
			throw new RuntimeException(message.toString());
		} else {
			return (Method)cached;
		}
	}

	/**
	 * Matches only methods declared on this exact class, with the same name, identical return
	 * class and identical parameter classes in order; callers walk inherited types themselves.
	 */
	private static Method findDeclaredMethod(Class type, String name, Class returnType, int paramCount, Class[] paramTypes)
	{
		Method[] methods = type.getDeclaredMethods();

		for(int i = 0; i < methods.length; ++i) {
			Method method = methods[i];
			if(method.getName().equals(name) && method.getReturnType() == returnType) {
				Class[] parameterTypes = method.getParameterTypes();
				if(parameterTypes.length == paramCount) {
					int j = 0;

					while(j < paramCount) {
						if(parameterTypes[j] != paramTypes[j]) { break; }

						++j;
					}

					if(j >= paramCount) { return method; }
				}
			}
		}

		return null;
	}

	/**
	 * Depth-first through superinterfaces, returning the first match found.
	 */
	private static Method findMethodInHierarchy(Class type, String name, Class returnType, int paramCount, Class[] paramTypes)
	{
		Method found = findDeclaredMethod(type, name, returnType, paramCount, paramTypes);
		if(found != null) { return found; } else {
			Class[] interfaces = type.getInterfaces();
			if(interfaces != null) {
				for(int i = 0; i < interfaces.length; ++i) {
					Method inherited = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
					if(inherited != null) { return inherited; }
				}
			}

			return null;
		}
	}

	/**
	 * The decoded text holds an owner key, a field name and a type key, where the type key runs to
	 * the end of the string with no trailing separator. Each class is checked, then its
	 * interfaces, then its superclass; the search throws once Object is reached without a match.
	 */
	private static Field resolveField(long key) {
		int delIndex = decodeIndex(key);
		Object field = resolvedCache[delIndex];

		if (field instanceof String) {
			int _before = 0;
			int _chunk = 0;
			String _name = names[delIndex];
			_before = _name.indexOf('\b');
			Class _class = resolveClass(Long.parseLong(_name.substring(0, _before), 36));

			_before = _before + 1;
			_chunk = _name.indexOf('\b', _before);
			String _field = _name.substring(_before, _chunk);

			_before = _chunk + 1;
			Class _type = resolveClass(Long.parseLong(_name.substring(_before), 36));
			Class _current = _class;
			while (true) {
				if ((field = findDeclaredField(_current, _field, _type)) != null) {
					resolvedCache[delIndex] = field;
					return (Field) field;
				}
				Class[] _interfaces = _current.getInterfaces();
				if (_interfaces != null) {
					for (int _i = 0; _i < _interfaces.length; _i++) {
						if ((field = findFieldInHierarchy(_interfaces[_i], _field, _type)) != null) {
							resolvedCache[delIndex] = field;
							return (Field) field;
						}
					}
				}
				if (_current.getName().equals("java.lang.Object")) {
					StringBuffer _buf = new StringBuffer();
					_buf.append("NoSuchFieldException in ").append(_class.getName()).append(' ')
							.append(_type.getName()).append(' ').append(_field);
					throw new RuntimeException(_buf.toString());
				}
				_current = _current.getSuperclass();
				if (_current == null) {
					_current = resolveClass(263519659543438L);
				}
			}
		}
		return (Field) field;
	}

	/**
	 * A field matches only when both its name and its exact type class agree.
	 */
	private static Field findDeclaredField(Class type, String name, Class fieldType) {
		Field[] fields = type.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			Field found = fields[i];
			if (!found.getName().equals(name))
				continue;
			if (found.getType() == fieldType) {
				return found;
			}
		}
		return null;
	}

	private static Field findFieldInHierarchy(Class type, String name, Class fieldType) {
		Field found = findDeclaredField(type, name, fieldType);
		if (found != null) {
			return found;
		}
		Class[] implemented = type.getInterfaces();
		if (implemented != null)
			for (int key = 0; key < implemented.length; key++) {
				found = findFieldInHierarchy(implemented[key], name, fieldType);
				if (found != null) {
					return found;
				}
			}
		return null;
	}

	/**
	 * The first character of the call-site name picks the handle kind: four values give the field
	 * getter and setter forms, and any other value resolves a method and uses findVirtual,
	 * findStatic or findSpecial.
	 */
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long key)
	{
		char kind = name.charAt(0);
		MethodHandle result = null;
		MethodHandle handle = null;
		Field field = null;
		Method method = null;

		try {
			if(kind != 196 && kind != 236 && kind != 71 && kind != 170) {
				method = resolveMethod(key);
				Class declaringClass = method.getDeclaringClass();
				String methodName = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if(kind == 83) {
					handle = lookup.findVirtual(declaringClass, methodName, methodType);
				} else if(kind == 244) {
					handle = lookup.findStatic(declaringClass, methodName, methodType);
				} else {
					handle = lookup.findSpecial(declaringClass, methodName, methodType, declaringClass);
				}
			} else {
				field = resolveField(key);
				Class declaringClass = field.getDeclaringClass();
				String fieldName = field.getName();
				Class fieldType = field.getType();
				if(kind == 196) {
					handle = lookup.findGetter(declaringClass, fieldName, fieldType);
				} else if(kind == 236) {
					handle = lookup.findSetter(declaringClass, fieldName, fieldType);
				} else if(kind == 71) {
					handle = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
				} else {
					handle = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
				}
			}

			// The trailing long key is dropped so the handle fits the site's type; a getter typed
			// (Owner)T becomes (Owner, long)T.
			result = MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[] {Long.TYPE});
			return result;
		} catch (Exception e) {
			StringBuilder message = new StringBuilder();
			// The message names the resolved field or method when resolution got that far.
			message.append(e.getClass().getName()).append(" : ").append(field != null?field.toString():(method != null?method.toString():" null ")).append(" : ").append(e.toString());
			throw new RuntimeException(message.toString());
		}
	}

	/**
	 * The unchecked cast to T lets a checked Throwable escape without wrapping, and the
	 * RuntimeException return type lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown)
			throws T
	{
		throw (T)thrown;
	}

	/**
	 * Slot 2 caches a static handle on this class with bootstrapInvoke's signature, which the call
	 * sites' collecting targets call.
	 */
	private static MethodHandle invokerBootstrap()
	{
		BootstrapLinkage linked = bootstrapCache.get(2);
		if(linked == null) {
			try {
				linked = BootstrapLinkage.keep(2, MethodHandles.lookup().findStatic(PaletteBar.class, "", invokerType()), null);
			} catch (ReflectiveOperationException error) {
				linked = BootstrapLinkage.keep(2, null, BootstrapLinkage.failure(error));
			} catch (LinkageError error) {
				linked = BootstrapLinkage.keep(2, null, error);
			}
		}

		return (MethodHandle)linked.get();
	}

	private static MethodType invokerType()
	{
		Class[] parameters = new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
		MethodType type = MethodType.methodType(Object.class, parameters);
		return type;
	}

	/**
	 * Each slot holds a pending String until it is replaced by its resolved Class, Method or
	 * Field.
	 */
	private static final Object[] resolvedCache = new Object[5];

	/**
	 * Slots: 0 for the string call site, 1 for the bootstrap handle, 2 for the invoker handle.
	 */
	private static final AtomicReferenceArray<BootstrapLinkage> bootstrapCache = new AtomicReferenceArray<>(3);

	private static String[] stringTable;

	/**
	 * Decoded text per slot; null until decodeIndex fills it.
	 */
	private static final String[] names = new String[5];

	static {
		// Runs after the arrays above are initialised, since static initialisers run in textual
		// order.
		initCache();
		if (getStringTable() == null) { setStringTable(new String[4]); }
	}

	/**
	 * Holds either a linked result or the error raised while linking. keep uses compareAndSet, so
	 * when threads race the first stored linkage wins and every caller gets that one back.
	 */
	private static final class BootstrapLinkage {
		static BootstrapLinkage keep(int position, Object call, LinkageError significance) {
			bootstrapCache.compareAndSet(position, null, new BootstrapLinkage(call, significance));
			return bootstrapCache.get(position);
		}

		LinkageError significance;

		Object call;

		BootstrapLinkage(Object call, LinkageError data) {
			this.call = call;
			significance = data;
		}

		/**
		 * Checks that the bootstrap returns a CallSite whose target type equals the requested
		 * MethodType; Errors pass through, and anything else is wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object result = bootstrap.invokeWithArguments(arguments);
				if (!(result instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) result).getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();
				return result;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		Object get() {
			if (significance != null)
				throw significance;
			return call;
		}

		/**
		 * Requires a bootstrap with at least two parameters and a Lookup first, then casts the
		 * result through an identity handle of the class in arguments[2].
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if ((bootstrap.type().parameterCount() < 2)
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}

				return MethodHandles.identity((Class<?>) arguments[2])
						.invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}

		/**
		 * Prefers a LinkageError cause, otherwise maps the exception kind to its matching error
		 * and keeps the original cause.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError)
				return (LinkageError) thrown.getCause();
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException)
				error = new IllegalAccessError(thrown.getMessage());
			if (thrown instanceof NoSuchMethodException)
				error = new NoSuchMethodError(thrown.getMessage());
			if (thrown instanceof NoSuchFieldException)
				error = new NoSuchFieldError(thrown.getMessage());
			error.initCause(thrown.getCause() == null ? (Throwable) thrown : thrown.getCause());
			return error;
		}
	}
}
