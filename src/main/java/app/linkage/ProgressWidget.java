package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ProgressWidget extends BaseWidget {

	private float scale;
	private IconButton bar = new IconButton(decodeString(3856, 291108362114448L));

	public ProgressWidget(Tower parent) {
		this(parent, 1);
	}

	public ProgressWidget (Tower parent, float scale) {
		super(parent);
		this.scale = scale;
		bar.setListener(new SettingsApplier(this));
		addChildren(new Element[]{bar});
	}

	@Override
	public void start() {


		FontRenderer2 fr = createScaledRenderer(0.75);

		Color color = palette.textColor;
		double len = fr.getTextHeight(getParent2().getTitle());

		double sy = this.getRpm() + getHeight()/2.0 - len /2.0;
		float scale = 8 * this.scale;
		double sx = this.getGear() + 10.0 + scale + 5.0;

		fr.drawString(decodeString1(3857, 291108362114448L), sx, sy, color);

		RenderUtil.drawStringScaled(decodeString2(3858, 291108362114448L), this.getGear() + 5.0 + 8.0,this.getRpm() + this.getHeight()/2.0,scale,scale,Color.white);

		bar.setX(this.getGear() + this.getWidth() - 20 + 3.5);
		bar.setY(this.getRpm());
		bar.setHeight(this.getHeight());

	}

	@Override
	public void stop() { }

	@Override
	public void reset() { }

	@Override
	public void pause() { }

	@Override
	public void addListener(Event2 l) { }

	@Override
	public double getWidth() {
		return getParent2().getWidth();
	}

	private final static Object[] resolved;
	private final static String[] strings;

	static {
		resolved = new Object['\u0005'];
		strings = new String['\u0005'];
		initTables();
	}

	// Lazily XOR-decodes the cached entry of the slot encoded in the key.
	private static int decodeSlot(long key) {
		int slot = (int) (key >>> (int) 46);
		if (strings[slot] != null) return slot;
		Object cached = resolved[slot];
		if (!(cached instanceof String)) return slot;

		int j = (int) (key >>> (int) 42) & 0x3f;
		int shift = (j != 0) ? ((j != 1) ? ((j != 2) ? ((j != 3) ? ((j != 4) ? ((j != 5) ? ((j != 6) ? ((j != 7) ? ((j != 8) ? ((j != 9) ? ((j != 10) ? ((j != 11) ? ((j != 12) ? ((j != 13) ? ((j != 14) ? ((j != 15) ? ((j != 16) ? ((j != 17) ? ((j != 18) ? ((j != 19) ? ((j != 20) ? ((j != 21) ? ((j != 22) ? ((j != 23) ? ((j != 24) ? ((j != 25) ? ((j != 26) ? ((j != 27) ? ((j != 28) ? ((j != 29) ? ((j != 30) ? ((j != 31) ? ((j != 32) ? ((j != 33) ? ((j != 34) ? ((j != 35) ? ((j != 36) ? ((j != 37) ? ((j != 38) ? ((j != 39) ? ((j != 40) ? ((j != 41) ? ((j != 42) ? ((j != 43) ? ((j != 44) ? ((j != 45) ? ((j != 46) ? ((j != 47) ? ((j != 48) ? ((j != 49) ? ((j != 50) ? ((j != 51) ? ((j != 52) ? ((j != 53) ? ((j != 54) ? ((j != 55) ? ((j != 56) ? ((j != 57) ? ((j != 58) ? ((j != 59) ? ((j != 60) ? ((j != 61) ? ((j != 62) ? 10 : 48) : 0) : 27) : 1) : 38) : 29) : 16) : 7) : 44) : 61) : 56) : 31) : 25) : 26) : 9) : 41) : 58) : 39) : 63) : 53) : 4) : 60) : 14) : 20) : 35) : 13) : 36) : 50) : 57) : 11) : 52) : 47) : 24) : 55) : 8) : 54) : 17) : 6) : 49) : 33) : 12) : 34) : 3) : 32) : 40) : 19) : 28) : 46) : 22) : 59) : 51) : 37) : 42) : 43) : 2) : 5) : 45) : 15) : 18) : 30) : 23) : 62) : 21;

		int[] r = new int[6];
		for (int k = 0; k < r.length; ++k) {
			int s = (int) (key >>> (int) (7 * ((r.length - 1) - k))) & 0x7f;
			s -= shift;
			if (s < 0) s += 128;
			r[k] = s;
		}
		char[] chars = ((String) cached).toCharArray();
		for (int k = 0; k < chars.length; ++k) {
			int s = r[k % r.length];
			if (s == 0) break;
			chars[k] ^= s;
		}
		strings[slot] = new String(chars);
		return slot;
	}

	static private MethodHandle decodeBootstrapTarget(MethodHandles.Lookup caller, MutableCallSite site, String type, MethodType varType, long key) {
		char typeChar = type.charAt(0);
		Field field = null;
		Method meth = null;
		try {
			boolean always = typeChar == '\u00fd' || typeChar == 'u' ||
					typeChar == 'l' || typeChar == '\u00fb';
			MethodHandle m;
			if (always) {
				field = resolveField(key);
				Class<?> declaringClass = field.getDeclaringClass();
				String name = field.getName();
				Class<?> type0 = field.getType();
				m = (typeChar == '\u00fd') ? caller.findGetter(declaringClass, name, type0)
						: ((typeChar == 'u') ? caller.findSetter(declaringClass, name, type0)
						: ((typeChar == 'l') ? caller.findStaticGetter(declaringClass, name, type0)
						: caller.findStaticSetter(declaringClass, name, type0)));
			} else {
				meth = resolveMethod(key);
				Class<?> declaringClass = meth.getDeclaringClass();
				String name = meth.getName();
				MethodType methType = MethodType.methodType(meth.getReturnType(), meth.getParameterTypes());
				m = (typeChar == '\u00d4') ? caller.findVirtual(declaringClass, name, methType)
						: ((typeChar == '\u00fe') ? caller.findStatic(declaringClass, name, methType)
						: caller.findSpecial(declaringClass, name, methType, declaringClass));
			}
			return MethodHandles.dropArguments(m, varType.parameterCount() - "\u0000".length(), long.class);
		} catch(Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName()).append(" : ").append(
					(field != null) ? field.toString() : ((meth != null) ? meth.toString() : " null ")
			).append(" : ").append(e.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	private static Class resolveClass(long key) {
		int slot = decodeSlot(key);
		Object cached = resolved[slot];
		try {
			if (cached instanceof String) {
				Class clz = Class.forName(strings[slot]);
				resolved[slot] = clz;
				return clz;
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex.toString());
		}

		return (Class) cached;
	}

	private static Field findFieldIn(Class clz, String fieldName, Class fieldType) {
		Field res = findDeclaredField(clz, fieldName, fieldType);
		if (res != null) return res;

		Class[] intfs = clz.getInterfaces();
		if (intfs != null) {
			for (int i = 0; i < intfs.length; ++i) {
				res = findFieldIn(intfs[i], fieldName, fieldType);
				if (res != null) return res;
			}
		}
		return null;
	}

	private static Method findMethodIn(Class clz, String methName, Class methRetType,
									   int methNumParam, Class[] methParams) {
		Method meth = findDeclaredMethod(clz, methName, methRetType, methNumParam, methParams);
		if (meth != null) {
			return meth;
		}
		Class[] intfs = clz.getInterfaces();
		if (intfs != null) {
			for (int i = 0; i < intfs.length; ++i) {
				meth = findMethodIn(intfs[i], methName, methRetType, methNumParam, methParams);
				if (meth != null) {
					return meth;
				}
			}
		}
		return null;
	}

	private static Field findDeclaredField(Class clz, String fieldName, Class fieldType) {
		Field[] declaredFields = clz.getDeclaredFields();
		for (Field f: declaredFields) {
			if (f.getName().equals(fieldName) && f.getType() == fieldType) {
				return f;
			}
		}
		return null;
	}

	private static Method findDeclaredMethod(Class clz, String methName, Class methRetType,
											 int methNumParam, Class[] methParams) {
		Method [] declaredMeths = clz.getDeclaredMethods();
		for (Method m: declaredMeths) {
			if (m.getName().equals(methName) && m.getReturnType() == methRetType) {
				Class[] params = m.getParameterTypes();
				if (params.length == methNumParam) {
					int i = 0;
					for (; i < methNumParam; ++i) {
						if (params[i] != methParams[i]) {
							break;
						}
					}
					if (i == methNumParam) {
						return m;
					}
				}
			}
		}
		return null;
	}

	private static Field resolveField(long key) {
		int slot = decodeSlot(key);
		Object cached = resolved[slot];
		if (cached instanceof String) {
			String s = strings[slot];
			int pos = s.indexOf('\b');

			long l = Long.parseLong(s.substring(0, pos), Character.MAX_RADIX);
			Class declaringClass = resolveClass(l);
			++pos;
			int pos2 = s.indexOf('\b', pos);
			String fieldName = s.substring(pos, pos2);

			pos2++;
			l = Long.parseLong(s.substring(pos2), Character.MAX_RADIX);
			Class fieldType = resolveClass(l);

			Class currType = declaringClass;
			for (;;) {
				Field res = findDeclaredField(currType, fieldName, fieldType);
				if (res != null) {
					resolved[slot] = res;
					return res;
				}
				Class[] intfs = currType.getInterfaces();
				if (intfs != null) {
					for (int i = 0; i < intfs.length; ++i) {
						res = findFieldIn(intfs[i], fieldName, fieldType);
						if (res != null) {
							resolved[slot] = res;
							return res;
						}
					}
				}
				if (currType.getName().equals("java.lang.Object")) {
					StringBuffer sb = new StringBuffer();
					sb.append("NoSuchFieldException in ").append(declaringClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
					throw new RuntimeException(sb.toString());
				} else {
					currType = currType.getSuperclass();
					if (currType == null) {
						currType = resolveClass(223770006656000L);
					}
				}
			}
		} else {
			return (Field) cached;
		}
	}

	private static Method resolveMethod(long key) {
		int slot = decodeSlot(key);
		Object cached = resolved[slot];
		if (cached instanceof String) {
			String s = strings[slot];
			int pos = s.indexOf('\b');

			long l = Long.parseLong(s.substring(0, pos), Character.MAX_RADIX);
			Class declaringClass = resolveClass(l);

			++pos;
			int pos2 = s.indexOf('\b', pos);
			String methName = s.substring(pos, pos2);

			// count the encoded types after the name
			int nTypes = -1;
			int tmp = pos2;
			do {
				++nTypes;
				++tmp;
			} while ((tmp = s.indexOf('\b', tmp)) > -1);
			int nParams = nTypes - 1;

			Class[] params = new Class[nParams];
			Class returnType = null;
			pos2 = pos2 + 1;
			for (int t = 0; t < nTypes; ++t) {
				pos = pos2;
				pos2 = s.indexOf('\b', pos);
				l = Long.parseLong(s.substring(pos, pos2), Character.MAX_RADIX);
				Class clz = resolveClass(l);
				if (t < nParams) {
					params[t] = clz;
				} else {
					returnType = clz;
					break;
				}
				++pos2;
			}

			Class currClz = declaringClass;
			for (;;) {
				Method res = findDeclaredMethod(currClz, methName, returnType,
						nParams, params);
				if (res != null) {
					resolved[slot] = res;
					return res;
				}
				if (currClz.getName().equals("java.lang.Object")) {
					break; // loop ends
				} else {
					currClz = currClz.getSuperclass();
					if (currClz == null) {
						resolveClass(223770006656000L);
						break;
					}
				}
			}

			currClz = declaringClass;
			for (;;) {
				Class[] intfs = currClz.getInterfaces();
				if (intfs != null) {
					for (int i = 0; i < intfs.length; ++i) {
						Method res = findMethodIn(intfs[i], methName, returnType, nParams, params);
						if (res != null) {
							resolved[slot] = res;
							return res;
						}
					}
				}
				if (currClz.getName().equals("java.lang.Object")) {
					break; // loop ends
				} else {
					currClz = currClz.getSuperclass();
					if (currClz == null) {
						currClz = resolveClass(223770006656000L);
					}
				}
			}

			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(declaringClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methName).append('(');
			for (int p = 0; p < nParams; ++p) {
				sb.append(params[p].getName());
				if (p + 1 < nParams) sb.append(", ");
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		} else {
			return (Method) cached;
		}
	}

	static private final class CallSiteLinkage {
		static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells =
				new java.util.concurrent.atomic.AtomicReferenceArray<>(5);
		final Object value; final LinkageError error;
		CallSiteLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }
		static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new CallSiteLinkage(value, error)); return cells.get(cell);
		}
		Object get() { if (error != null) throw error; return value; }
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object v = bootstrap.invokeWithArguments(args);
				if (!(v instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite) v).getTarget().type().equals(args[2]))
					throw new java.lang.invoke.WrongMethodTypeException();
				return v;
			} catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
		}
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
		}
		static LinkageError failure(ReflectiveOperationException f) {
			if (f.getCause() instanceof LinkageError) return (LinkageError) f.getCause();
			LinkageError e = new IncompatibleClassChangeError(f.getMessage());
			if (f instanceof IllegalAccessException) e = new IllegalAccessError(f.getMessage());
			if (f instanceof NoSuchMethodException) e = new NoSuchMethodError(f.getMessage());
			if (f instanceof NoSuchFieldException) e = new NoSuchFieldError(f.getMessage());
			e.initCause(f.getCause() == null ? f : f.getCause());
			return e;
		}
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
	}

	private static void initTables() {
		resolved[0] = "";
		resolved[1] = int.class;
		strings[1] = "java/lang/Integer";
		resolved[2] = "";
		resolved[3] = "";
		resolved[4] = "";
	}

	private static MethodHandle linkHandle() {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ProgressWidget.class, "", linkType()), null);
			} catch (ReflectiveOperationException e) { linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e)); }
			catch (LinkageError e) { linked = CallSiteLinkage.keep(1, null, e); }
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType linkType() {
		Class<?>[] p = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(java.lang.invoke.CallSite.class, p);
	}

	private static MethodHandle linkHandle1() {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(4, MethodHandles.lookup().findStatic(ProgressWidget.class, "", makeSiteType()), null);
			} catch (ReflectiveOperationException e) { linked = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(e)); }
			catch (LinkageError e) { linked = CallSiteLinkage.keep(4, null, e); }
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType makeSiteType() {
		Class<?>[] p = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, p);
	}

	private static MethodType stringSiteType() {
		Class<?>[] p = { int.class, long.class };
		return MethodType.methodType(String.class, p);
	}

	private static CallSite makeCallSite(MethodHandles.Lookup caller, String type, MethodType varType) {

		MutableCallSite site = new MutableCallSite(varType);
		try {
			MethodHandle m = linkHandle1();
			m = m.asCollector(Object[].class, varType.parameterCount());
			MethodHandle res = MethodHandles.insertArguments(m, 0, caller, site, type, varType);
			res = MethodHandles.explicitCastArguments(res, varType);
			site.setTarget(res);
			return site;
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder().
					append("").append(" : ").
					append(type).
					append(" : ").append(varType.toString()).toString(), e);
		}
	}

	private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite site, String type, MethodType varType, Object[] args) {
		try {
			long key = ((Long) (args[args.length - "\u0001".length()])).longValue();

			MethodHandle m = decodeBootstrapTarget(caller, site, type, varType, key);
			site.setTarget(MethodHandles.explicitCastArguments(m, varType));
			return m.asSpreader(Object[].class, args.length).invoke(args);
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}

	static private <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T)t;
	}

	private static String decodeString(int key0, long key1) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringSiteType()),
						null);
			} catch (LinkageError e) { linked = CallSiteLinkage.keep(0, null, e); }
		}
		try {
			return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(key0, key1);
		} catch (Throwable t) { throw CallSiteLinkage.pass(t); }
	}

	private static String decodeString1(int key0, long key1) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringSiteType()),
						null);
			} catch (LinkageError e) { linked = CallSiteLinkage.keep(2, null, e); }
		}
		try {
			return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(key0, key1);
		} catch (Throwable t) { throw CallSiteLinkage.pass(t); }
	}

	private static String decodeString2(int key0, long key1) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringSiteType()),
						null);
			} catch (LinkageError e) { linked = CallSiteLinkage.keep(3, null, e); }
		}
		try {
			return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(key0, key1);
		} catch (Throwable t) { throw CallSiteLinkage.pass(t); }
	}
}
