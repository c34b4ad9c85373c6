/*
 * Runs a scrolling scene that loads one image, derives scaled and flipped sprites from it, draws
 * them relative to a camera and moves that camera from held keys. String lookups go through a
 * lazily linked call site: bootstrap builds a MutableCallSite whose first call reaches
 * bootstrapInvoke, which turns the trailing long key into a field or method handle and installs it
 * as the site's lasting target. Keys index the shared resolvedCache and symbolNames arrays, whose
 * text decodeSymbol fills in before resolveClass, resolveMethod or resolveField read it. Linkage
 * cells hold each lazily built handle or call site, or the error from building it.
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

public class PlatformerGame extends BaseScene {
    private Sprite background, ground, platform, enemy, hero, sprite;
    /**
     * The camera offsets are added to every sprite position in render, and update changes all
     * three fields.
     */
    private float cameraX, cameraY, zoom = 30;
    private BlockMatrix map;
	/**
	 * Both arrays hold five slots indexed by a key's top bits; a slot still holding a String in
	 * resolvedCache is unresolved, and after resolution the slot holds the Class, Method or Field
	 * instead.
	 */
	private static final Object[] resolvedCache = new Object[5];
	private static final String[] symbolNames = new String[5];

    public PlatformerGame() {
        super(Strings.get(5181));
    }
    
    static {
        initSymbols();
    }

    public static void main(String[] args) {
        try {
            GameWindow2 window = new GameWindow2(new PlatformerGame());
            window.setDisplayMode(800, 600, false);
            window.start();
        } catch (FlaggedException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void init(GameContext context) throws FlaggedException {
        // The hero is cut from the loaded image before ground is rescaled, so it comes from the
        // full-size copy; background keeps that unscaled image after ground is reassigned.
        background = ground = new ChunkOwner(stringSite(5182, 345235202127783L), 2, 512);
        hero = ground.subImage(210, 210, 200, 130);
        sprite = hero.scale(2.0f);
        ground = ground.scale(0.3f);
        platform = ground.flippedCopy(true, false);
        enemy = platform.flippedCopy(true, true);
        map =  new BlockMatrix(background, 16, 16);
    }
    
    @Override
    public void render(GameContext context, Graphics graphics) {
    	background.draw(0, 0, new Color2(1.0f, 1.0f, 1.0f, 0.4f));
        ground.draw(cameraX, cameraY);
        platform.draw(cameraX + 400, cameraY);
        enemy.draw(cameraX, cameraY + 300);
        sprite.draw(cameraX + 300, cameraY + 300);
        map.subBlock(7, 5).draw(50, 10);
        graphics.setColor(Color2.DEFAULT);
        graphics.fillRect(50, 10, 64, 64);
        // Since zoom grows on every update, this scaled draw uses a steadily rising factor.
        graphics.drawScaled(cameraX + 400, cameraY + 165, zoom);
        graphics.drawSprite(hero, cameraX + 300, cameraY + 100);
    }
    

    @Override
    public void update(GameContext context, int delta) throws FlaggedException {
    	// Each step is 0.1 per delta unit, so a delta of 16 adds 1.6 to zoom and moves the camera
    	// 1.6 along any axis whose key is held.
    	zoom += delta * 0.1f;
        if (context.getInput().isKeyDown(203)) {
        	cameraX -= delta * 0.1f;
        }
        if (context.getInput().isKeyDown(205)) {
        	cameraX += delta * 0.1f;
        }
        if (context.getInput().isKeyDown(200)) {
        	cameraY -= delta * 0.1f;
        }
        if (context.getInput().isKeyDown(208)) {
        	cameraY += delta * 0.1f;
        }        
    }
	
	/**
	 * Slot 1 is filled in by initSymbols with both a name and int.class, so decodeSymbol and this
	 * method return the primitive directly without Class.forName; other slots are loaded once by
	 * name and then cached.
	 */
	private static Class resolveClass(long key){
		Class<?> resolvedTarget = null;
		int i = decodeSymbol(key);
		Object o = resolvedCache[i];
		try {
			if (o instanceof String) {
				resolvedCache[i] = resolvedTarget = Class.forName(symbolNames[i]);
				return resolvedTarget;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		resolvedTarget = (Class<?>) o;
		return resolvedTarget;
	}

	/**
	 * Matching is exact: same name, identical return type and identical parameter classes in
	 * order, so a subtype or boxed type never matches.
	 */
	private static Method findDeclaredMethod(Class<?> lc, String mName, Class<?> resolvedType, int len, Class[] params){
		Class[] p = null;
		for(Method m: lc.getDeclaredMethods()){
			if(m.getName().equals(mName) && m.getReturnType() == resolvedType){
				p = m.getParameterTypes();
				if(p.length == len){
					boolean found = true;
					for(int k = 0; k < len; k++){
						if(p[k] != params[k]){
							found = false;
							break;
						}
					}
					if(found){
						return m;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Searches the class itself, then each superinterface depth first, returning the first match
	 * found.
	 */
	private static Method findMethodInHierarchy(Class<?> lc, String mName, Class<?> resolvedType, int len, Class[] params){
		Method resolvedTarget = findDeclaredMethod(lc, mName, resolvedType, len, params);
		if(resolvedTarget != null)
			return resolvedTarget;
		Class<?>[] interfaces = lc.getInterfaces();
		if(interfaces != null){
			for(int i = 0; i < interfaces.length; i++){
				resolvedTarget = findMethodInHierarchy(interfaces[i], mName, resolvedType, len, params);
				if(resolvedTarget != null)
					return resolvedTarget;
			}
		}
		return null;
	}

	/**
	 * The decoded text is separated by char 8: the owner class key in base 36, the method name,
	 * then one separator-terminated base-36 class key per parameter and a final one for the return
	 * type.
	 */
	private static Method resolveMethod(long key) {
		Method resolvedTarget = null;
		int i = decodeSymbol(key);
		Object o = resolvedCache[i];
		if (o instanceof String) {
			String ts = symbolNames[i];
			int ti0 = ts.indexOf(8);
			Class tc = resolveClass(Long.parseLong(ts.substring(0, ti0), 36));
			int ti = ti0 + 1;
			String mName = ts.substring(ti, ti0 = ts.indexOf(8, ti));
			// one separator-terminated token per parameter type, the last one is the return type
			int count = -1;
			int scan = ti0;
			do
				count++;
			while ((scan = ts.indexOf(8, scan + 1)) > -1);
			// For text with one parameter token and a return token, count ends at 2, so len is 1
			// and the loop below fills params[0] and leaves resolvedType as the return class.
			int len = count - 1;
			Class[] params = new Class[len];
			Class resolvedType = null;
			ti = ti0 + 1;
			for(int j = 0; j < count; j++){
				int ti2 = ts.indexOf(8, ti);
				resolvedType = resolveClass(Long.parseLong(ts.substring(ti, ti2), 36));
				if(j < len){
					params[j] = resolvedType;
				}
				ti = ti2 + 1;
			}
			// First pass looks only at methods declared by the class and its superclasses, so a
			// class implementation wins over an interface declaration.
			Class<?> lc = tc;
			do{
				Method rm = findDeclaredMethod(lc, mName, resolvedType, len, params);
				if(rm != null){
					resolvedTarget = rm;
					break;
				}
				if(lc.getName().equals("java.lang.Object"))
					break;
				if((lc = lc.getSuperclass()) == null){
					resolveClass(267722713853377l);
					break;
				}
			} while (true);
			if(resolvedTarget != null) {
				resolvedCache[i] = resolvedTarget;
				return resolvedTarget;
			}
			// Second pass walks the same chain again but searches each level's interfaces, which
			// finds methods declared only on an interface.
			lc = tc;
			do{
				Class<?>[] interfaces = lc.getInterfaces();
				if(interfaces != null){
					for(int i2 = 0; i2 < interfaces.length; i2++){
						Method resolvedTarget2 = findMethodInHierarchy(interfaces[i2], mName, resolvedType, len, params);
						if(resolvedTarget2 != null){
							resolvedTarget = resolvedTarget2;
							break;
						}
					}
					if(resolvedTarget != null)
						break;
				}
				if(lc.getName().equals("java.lang.Object"))
					break;
				if((lc = lc.getSuperclass()) == null)
					lc = resolveClass(267722713853377l);
			} while (true);
			if(resolvedTarget != null) {
				resolvedCache[i] = resolvedTarget;
				return resolvedTarget;
			}
			// Reached only when neither pass matched; the message lists owner, return type, name
			// and parameter classes.
			StringBuffer m = new StringBuffer();
			m.append("NoSuchMethodException in ").append(tc.getName()).append(' ').append(resolvedType.getName()).append(' ').append(mName).append('(');
			for(int k = 0; k < len;){
				m.append(params[k].getName());
				if(++k < len)
					m.append(", ");
			}
			m.append(')');
			throw new RuntimeException(m.toString());
		} else
			return (Method) o;
	}
	
	/**
	 * Matches by name and exact field type, ignoring fields whose type differs.
	 */
	private static Field findDeclaredField(Class<?> lc, String fName, Class<?> resolvedType){
		for(Field f: lc.getDeclaredFields()){
			if(f.getName().equals(fName) && f.getType() == resolvedType){
				return f;
			}
		}
		return null;
	}
	
	private static Field findFieldInHierarchy(Class<?> lc, String fName, Class<?> resolvedType){
		Field resolvedTarget = findDeclaredField(lc, fName, resolvedType);
		if(resolvedTarget != null)
			return resolvedTarget;
		Class<?>[] interfaces = lc.getInterfaces();
		if(interfaces != null){
			for(int i = 0; i < interfaces.length; i++){
				resolvedTarget = findFieldInHierarchy(interfaces[i], fName, resolvedType);
				if(resolvedTarget != null)
					return resolvedTarget;
			}
		}
		return null;
	}
		
	/**
	 * Text format is owner key, separator, field name, separator, then the field type key running
	 * to the end of the text with no trailing separator.
	 */
	private static Field resolveField(long key) {
		Field resolvedTarget = null;
		int i = decodeSymbol(key);
		Object o = resolvedCache[i];
		if (o instanceof String) {
			String ts = symbolNames[i];
			int ti0 = ts.indexOf(8);
			Class tc = resolveClass(Long.parseLong(ts.substring(0, ti0), 36));
			int ti = ti0 + 1;
			String fName = ts.substring(ti, ti0 = ts.indexOf(8, ti));
			ti = ti0 + 1;
			Class resolvedType = resolveClass(Long.parseLong(ts.substring(ti), 36));
			Class<?> lc = tc;
			// Unlike resolveMethod, each level checks its own fields and then its interfaces
			// before moving to the superclass.
			do{
				Field rf = findDeclaredField(lc, fName, resolvedType);
				if(rf != null){
					resolvedTarget = rf;
					break;
				}
				Class<?>[] interfaces = lc.getInterfaces();
				if(interfaces != null){
					for(int i2 = 0; i2 < interfaces.length; i2++){
						Field resolvedTarget2 = findFieldInHierarchy(interfaces[i2], fName, resolvedType);
						if(resolvedTarget2 != null){
							resolvedTarget = resolvedTarget2;
							break;
						}
					}
					if(resolvedTarget != null)
						break;
				}
				if(lc.getName().equals("java.lang.Object"))
					break;
				if((lc = lc.getSuperclass()) == null)
					lc = resolveClass(267722713853377l);
			} while (true);
			if(resolvedTarget != null) {
				resolvedCache[i] = resolvedTarget;
				return resolvedTarget;
			}
			StringBuffer m = new StringBuffer();
			m.append("NoSuchFieldException in ").append(tc.getName()).append(' ').append(resolvedType.getName()).append(' ').append(fName);
			throw new RuntimeException(m.toString());
		} else{
			return (Field) o;
		}
	}
	
	// The first character of the call name selects the kind of member access.
	private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callsite, String mtd, MethodType type, long key) {
		MethodHandle mh;
		// Codes 253, 234, 77 and 68 pick instance getter, instance setter, static getter and
		// static setter on a field; code 82 picks a virtual call, 199 a static call, and any other
		// code a special call with the owner as caller.
		char tp = mtd.charAt(0);
		Method resolvedMethod = null;
		Field resolvedField = null;
		try {
			boolean isGetter = tp == 253 || tp == 234 || tp == 77 || tp == 68;
			if(isGetter){
				resolvedField = resolveField(key);
				Class<?> tc = resolvedField.getDeclaringClass();
				String fName = resolvedField.getName();
				Class<?> fType = resolvedField.getType();
				if(tp == 253)
				    mh = lookup.findGetter(tc, fName, fType);
				else if(tp == 234)
				    mh = lookup.findSetter(tc, fName, fType);
				else if(tp == 77)
				    mh = lookup.findStaticGetter(tc, fName, fType);
				else
					mh = lookup.findStaticSetter(tc, fName, fType);
			} else {
				resolvedMethod  = resolveMethod(key);
				Class<?> tc = resolvedMethod.getDeclaringClass();
				String mName = resolvedMethod.getName();
				MethodType mType = MethodType.methodType(resolvedMethod.getReturnType(), resolvedMethod.getParameterTypes());
				if(tp == 82)
				    mh = lookup.findVirtual(tc, mName, mType);
				else if(tp == 199)
					mh = lookup.findStatic(tc, mName, mType);
				else
					mh = lookup.findSpecial(tc, mName, mType, tc);
			}
			// The call site's last parameter is the long key, which the member itself does not
			// take; dropping it lets the handle accept the site's full argument list.
			return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
		} catch (Exception e) {
			StringBuilder builder = new StringBuilder();
			builder.append(e.getClass().getName());
			builder.append(" : ");
			builder.append(resolvedField != null ? resolvedField.toString() : resolvedMethod != null ? resolvedMethod.toString() : " null ");
			builder.append(" : ").append(e.toString());
			throw new RuntimeException(builder.toString());
		}
	}
	
	/**
	 * Runs only on a site's first call: it resolves the member from the key, retargets the call
	 * site so later calls skip this method, then finishes this call by spreading the collected
	 * arguments into the handle.
	 */
	private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callsite, String mtd, MethodType type, Object[] args) {
		try {
			MethodHandle mh = createHandle(lookup, callsite, mtd, type, (Long) args[args.length - 1]);
			callsite.setTarget(MethodHandles.explicitCastArguments(mh, type));
			return mh.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable e) {
			// rethrow throws the original Throwable unchanged, so checked exceptions from the
			// target pass through without wrapping.
			throw rethrow(e);
		}
	}

	/**
	 * The initial target collects all call arguments into one Object array and binds lookup, call
	 * site, name and type in front, matching bootstrapInvoke's parameter list; the explicit cast
	 * adapts it to the site's exact type.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String mtd, MethodType type) {
		MutableCallSite callsite = new MutableCallSite(type);
		try {
			MethodHandle prototype = bootstrapInvokeHandle().asCollector(Object[].class, type.parameterCount());
			MethodHandle target = MethodHandles.insertArguments(prototype, 0, lookup, callsite, mtd, type);
			callsite.setTarget(MethodHandles.explicitCastArguments(target, type));
		} catch (Exception e) {
			throw new RuntimeException("" + " : " + mtd + " : " + type.toString(), e);
		}
		return callsite;
	}
	
	// Decodes the symbol in the slot given by the key's top bits and caches it.
	private static int decodeSymbol(long key){
		// Bits 46 and up give the slot, so any key whose value there is 5 or more fails with an
		// index error.
		int index = (int)((key >>> 46));
		String ni = symbolNames[index];
		// A decoded name or a non-String cache entry means nothing is left to decode, so repeated
		// lookups cost only these checks.
		if(ni != null)
			return index;
		Object val = resolvedCache[index];
		if(!(val instanceof String))
			return index;
		// Bits 42 to 47 choose one of 64 seeds from the table below; every value not listed falls
		// to the default.
		int i = (int)((key >>> 42) & 63);
		int seed = 0;
		switch(i){
			case 0: seed = 22; break;
			case 1: seed = 21; break;
			case 2: seed = 10; break;
			case 3: seed = 26; break;
			case 4: seed = 18; break;
			case 5: seed = 62; break;
			case 6: seed = 11; break;
			case 7: seed = 36; break;
			case 8: seed = 1; break;
			case 9: seed = 35; break;
			case 10: seed = 14; break;
			case 11: seed = 60; break;
			case 12: seed = 45; break;
			case 13: seed = 37; break;
			case 14: seed = 3; break;
			case 15: seed = 27; break;
			case 16: seed = 49; break;
			case 17: seed = 59; break;
			case 18: seed = 12; break;
			case 19: seed = 20; break;
			case 20: seed = 16; break;
			case 21: seed = 47; break;
			case 22: seed = 58; break;
			case 23: seed = 44; break;
			case 24: seed = 30; break;
			case 25: seed = 40; break;
			case 26: seed = 8; break;
			case 27: seed = 15; break;
			case 28: seed = 2; break;
			case 29: seed = 42; break;
			case 30: seed = 24; break;
			case 31: seed = 38; break;
			case 32: seed = 41; break;
			case 33: seed = 23; break;
			case 34: seed = 25; break;
			case 35: seed = 7; break;
			case 36: seed = 32; break;
			case 37: seed = 63; break;
			case 38: seed = 54; break;
			case 39: seed = 17; break;
			case 40: seed = 13; break;
			case 41: seed = 57; break;
			case 42: seed = 53; break;
			case 43: seed = 28; break;
			case 44: seed = 19; break;
			case 45: seed = 5; break;
			case 46: seed = 0; break;
			case 47: seed = 52; break;
			case 48: seed = 48; break;
			case 49: seed = 29; break;
			case 50: seed = 51; break;
			case 51: seed = 50; break;
			case 52: seed = 46; break;
			case 53: seed = 4; break;
			case 54: seed = 61; break;
			case 55: seed = 56; break;
			case 56: seed = 55; break;
			case 57: seed = 33; break;
			case 58: seed = 6; break;
			case 59: seed = 34; break;
			case 60: seed = 43; break;
			case 61: seed = 9; break;
			case 62: seed = 39; break;
			default: seed = 31;
				break;
		}
		// Six 7-bit groups from bits 35 down to 0 each have the seed subtracted modulo 128; for
		// example a group of 5 with seed 10 gives 5 - 10 + 128 = 123.
		int[] keys = new int[6];
		for(int j = 0; j < keys.length; j++){
			int shift = 7 * (5 - j);
			int enc = (int)((key >>> shift) & 127) - seed;
			if(enc < 0)
				enc += 128;
			keys[j] = enc;
		}
		char[] v = ((String)val).toCharArray();
		// Characters are XORed with the six keys in turn; a zero key stops decoding and leaves the
		// remaining characters as they are.
		for(int j = 0; j < v.length; j++){
			int p = keys[j % keys.length];
			if(p == 0)
				break;
			v[j] = (char)(v[j] ^ p);
		}
		symbolNames[index] = new String(v);
		return index;
	}

	/**
	 * Runs from the static initializer, so the slots are filled before any key is decoded.
	 */
	private static void initSymbols() {
		resolvedCache[0] = "";
		resolvedCache[1] = int.class;
		symbolNames[1] = "java/lang/Integer";
		resolvedCache[2] = "";
		resolvedCache[3] = "";
		resolvedCache[4] = "";
	}

	/**
	 * The unchecked cast lets a checked Throwable escape a method that declares none; the return
	 * type only lets callers write throw in front of the call.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable arg0) throws T {
		throw (T) arg0;
	}

	private static final class Linkage {
		/**
		 * Slot 0 holds the bootstrapInvoke handle, slot 1 the string call site and slot 2 the
		 * bootstrap handle.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);

		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet keeps only the first stored result, so threads racing to link a slot all
		 * get back the same cell.
		 */
		static Linkage keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}

		/**
		 * A cell built from a failure rethrows the same error on every later use rather than
		 * retrying.
		 */
		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		/**
		 * Rejects a bootstrap result that is not a CallSite or whose target type differs from the
		 * requested type in args[2].
		 */
		static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
			try {
				Object value = bootstrap.invokeWithArguments(args);
				if (!(value instanceof java.lang.invoke.CallSite))
					throw new ClassCastException();
				if (!((java.lang.invoke.CallSite) value).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return value;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Checks run in order and later ones overwrite f, so a missing method yields
		 * NoSuchMethodError and a missing field NoSuchFieldError, with
		 * IncompatibleClassChangeError as the fallback.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError)
				return (LinkageError) e.getCause();
			LinkageError f = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException)
				f = new IllegalAccessError(e.getMessage());
			if (e instanceof java.lang.NoSuchMethodException)
				f = new NoSuchMethodError(e.getMessage());
			if (e instanceof java.lang.NoSuchFieldException)
				f = new NoSuchFieldError(e.getMessage());
			f.initCause(e.getCause() == null ? e : e.getCause());
			return f;
		}

		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}

	private static java.lang.invoke.MethodHandle bootstrapInvokeHandle() {
		Linkage p = Linkage.cells.get(0);
		if (p == null) {
			try {
				// Looks up a static method of this class with the type from bootstrapInvokeType; a
				// lookup failure is stored in the cell and thrown by get.
				p = Linkage.keep(0, MethodHandles.lookup().findStatic(PlatformerGame.class, "", bootstrapInvokeType()), null);
			} catch (ReflectiveOperationException e) {
				p = Linkage.keep(0, null, Linkage.failure(e));
			} catch (LinkageError e) {
				p = Linkage.keep(0, null, e);
			}
		}
		return (java.lang.invoke.MethodHandle) p.get();
	}

	private static java.lang.invoke.MethodType bootstrapInvokeType() {
		Class<?>[] ps = { java.lang.invoke.MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class, String.class, java.lang.invoke.MethodType.class, Object[].class };
		return java.lang.invoke.MethodType.methodType(Object.class, ps);
	}

	/**
	 * Same lazy pattern as bootstrapInvokeHandle, using cell 2 and the call-site bootstrap type.
	 */
	private static java.lang.invoke.MethodHandle bootstrapHandle() {
		Linkage p = Linkage.cells.get(2);
		if (p == null) {
			try {
				p = Linkage.keep(2, MethodHandles.lookup().findStatic(PlatformerGame.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				p = Linkage.keep(2, null, Linkage.failure(e));
			} catch (LinkageError e) {
				p = Linkage.keep(2, null, e);
			}
		}
		return (java.lang.invoke.MethodHandle) p.get();
	}

	private static java.lang.invoke.MethodType bootstrapType() {
		Class<?>[] ps = { java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class };
		return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, ps);
	}

	// Returns the string for the given id through a lazily linked call site.
	private static String stringSite(int args, long a0) {
		Linkage p = Linkage.cells.get(1);
		if (p == null) {
			try {
				p = Linkage.keep(1, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError e) {
				p = Linkage.keep(1, null, e);
			}
		}
		try {
			// invokeExact needs the argument and return types to match the site type exactly,
			// which the int, long and String cast here provide.
			return (String) ((java.lang.invoke.CallSite) p.get()).getTarget().invokeExact(args, a0);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static java.lang.invoke.MethodType stringSiteType() {
		Class<?>[] ps = { int.class, long.class };
		return java.lang.invoke.MethodType.methodType(String.class, ps);
	}

}
