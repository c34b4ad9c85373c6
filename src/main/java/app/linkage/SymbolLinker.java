/*
 * Sets the holder label to two strings produced by lazily linked call sites, combined with the
 * resolver scale's formatted minimum and maximum. The static cache and names tables map a slot,
 * taken from the high bits of a long key, to an encoded string that is later replaced by a
 * resolved Class, Field or Method. decodeIndex fills names on first use. resolveClass,
 * resolveField and resolveMethod parse '\b'-separated base-36 keys that point to other slots, then
 * search the class hierarchy. bootstrap gives each call site a first target that resolves the
 * member, retargets the site directly to it and runs the call. LinkageCell keeps the lazily built
 * handles and sites, one per slot.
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

class SymbolLinker implements Receiver
{
  final TextLabel2 holder;
  final ModuleConfig resolver;
  final MenuPanel context;
  /**
   * A slot holds an encoded String until it is resolved. After that it holds the Class, Field or
   * Method, so later lookups skip parsing.
   */
  private static final Object[] cache = new Object[5];
  /**
   * Decoded text for each slot, filled by decodeIndex. A non-null entry means the slot is already
   * decoded.
   */
  private static final String[] names = new String[5];

  static
  {
    // Runs before any lookup, so preset slots are in place before the first key is decoded.
    initTables();
  }

  SymbolLinker(MenuPanel context, TextLabel2 holder, ModuleConfig resolver)
  {
    this.context = context;
    this.holder = holder;
    this.resolver = resolver;
  }

  /**
   * The decoded entry has the form class key, '\b', field name, '\b', type key, and both keys are
   * read in base 36. Each class up the superclass chain is checked, first for its own declared
   * fields and then through its interfaces, and a match needs the exact name and the identical
   * type Class. Reaching java.lang.Object without a match throws a RuntimeException naming the
   * class, type and field.
   */
  private static Field resolveField(final long key)
  {
    final int index = SymbolLinker.decodeIndex(key);
    final Object entry = SymbolLinker.cache[index];
    if (entry instanceof String)
    {
      String s = SymbolLinker.names[index];
      int i0 = s.indexOf('\b');
      Class declaringClass = SymbolLinker.resolveClass(Long.parseLong(s.substring(0, i0), 36));
      i0++;
      int i1 = s.indexOf('\b', i0);
      String name = s.substring(i0, i1);
      i1++;
      Class<?> type = SymbolLinker.resolveClass(Long.parseLong(s.substring(i1), 36));
      Class ownerClass = declaringClass;
      while (true)
      {
        Field f = SymbolLinker.findDeclaredField(ownerClass, name, type);
        if (f != null)
        {
          SymbolLinker.cache[index] = f;
          return f;
        }
        Class[] ifaces = ownerClass.getInterfaces();
        if (ifaces != null)
        {
          for (int i2 = 0; i2 < ifaces.length; i2++)
          {
            Field inherited = SymbolLinker.findFieldInHierarchy(ifaces[i2], name, type);
            if (inherited != null)
            {
              SymbolLinker.cache[index] = inherited;
              return inherited;
            }
          }
        }
        if (ownerClass.getName().equals("java.lang.Object"))
        {
          StringBuffer msg = new StringBuffer();
          msg.append("NoSuchFieldException in ").append(declaringClass.getName()).append(' ').append(type.getName()).append(' ').append(name);
          throw new RuntimeException(msg.toString());
        }
        ownerClass = ownerClass.getSuperclass();
        // getSuperclass returns null for interfaces and primitives, so the walk continues from the
        // class held under a fixed key instead of stopping.
        if (ownerClass == null)
        {
          ownerClass = SymbolLinker.resolveClass(231581577499427L);
        }
      }
    }
    return (Field) entry;
  }

  /**
   * Depth-first: the class's own declared methods come first, then each superinterface in
   * declaration order, recursively.
   */
  private static Method findMethodInHierarchy(Class c, String name, Class returnType, int paramCount, Class[] paramTypes)
  {
    Method m = findDeclaredMethod(c, name, returnType, paramCount, paramTypes);
    if (m != null) return m;
    Class[] ifaces = c.getInterfaces();
    if (ifaces != null)
    {
      for (int i = 0; i < ifaces.length; i++)
      {
        m = findMethodInHierarchy(ifaces[i], name, returnType, paramCount, paramTypes);
        if (m != null) return m;
      }
    }
    return null;
  }

  private static Field findFieldInHierarchy(Class c, String name, Class type)
  {
    Field f = findDeclaredField(c, name, type);
    if (f != null) return f;
    Class[] ifaces = c.getInterfaces();
    if (ifaces != null)
    {
      for (int i = 0; i < ifaces.length; i++)
      {
        f = findFieldInHierarchy(ifaces[i], name, type);
        if (f != null) return f;
      }
    }
    return null;
  }

  /**
   * On first use the slot's decoded name goes to Class.forName, and the Class replaces the string.
   * Any failure is rethrown as a RuntimeException that carries only the exception's text, not the
   * exception itself. Preset slots, such as slot 1, return directly.
   */
  private static Class resolveClass(long key)
  {
    Class clazz;
    int id = SymbolLinker.decodeIndex(key);
    Object cached = cache[id];
    try
    {
      if (cached instanceof String)
      {
        clazz = Class.forName(names[id]);
        cache[id] = clazz;
        return clazz;
      }
    }
    catch (Exception e)
    {
      throw new RuntimeException(e.toString());
    }
    clazz = (Class) cached;
    return clazz;
  }

  /**
   * The decoded entry is a class key and a name, followed by type keys that each end in '\b'. The
   * last type key is the return type and the earlier ones are the parameters. For "C\bm\bP\bR\b",
   * two delimiters follow the name, so argc is 2, len is 1, argtypes is [P] and rettype is R.
   * Declared methods up the superclass chain are tried first, then the interfaces of each class in
   * that chain. If neither finds a match, a RuntimeException lists the full signature.
   */
  private static Method resolveMethod(long key)
  {
    int id = decodeIndex(key);
    Object o = cache[id];
    if (o instanceof String)
    {
      String s = names[id];
      int i0 = s.indexOf('\b');
      Class declaringClass = SymbolLinker.resolveClass(Long.parseLong(s.substring(0, i0), 36));
      i0++;
      int nameEnd = s.indexOf('\b', i0);
      String name = s.substring(i0, nameEnd);
      // count the type entries that follow the name
      int argc = -1;
      int pos = nameEnd;
      do
      {
        argc += 1;
        pos += 1;
      } while ((pos = s.indexOf('\b', pos)) > -1);
      int len = argc - 1;
      Class[] argtypes = new Class[len];
      Class<?> rettype = null;
      int start = nameEnd + 1;
      for (int k = 0; k < argc; k++)
      {
        int end = s.indexOf('\b', start);
        // rettype is overwritten on each pass, so after the loop it holds the last key, the return
        // type.
        rettype = SymbolLinker.resolveClass(Long.parseLong(s.substring(start, end), 36));
        if (k < len)
        {
          argtypes[k] = rettype;
        }
        start = end + 1;
      }
      Class ownerClass = declaringClass;
      while (true)
      {
        Method method = findDeclaredMethod(ownerClass, name, rettype, len, argtypes);
        if (method != null)
        {
          cache[id] = method;
          return method;
        }
        if (ownerClass.getName().equals("java.lang.Object"))
        {
          break;
        }
        ownerClass = ownerClass.getSuperclass();
        if (ownerClass == null)
        {
          SymbolLinker.resolveClass(231581577499427L);
          break;
        }
      }
      // Interfaces are searched only after the whole superclass chain has failed, so a class
      // method takes precedence over an interface method with the same signature.
      Class ownerClass2 = declaringClass;
      while (true)
      {
        Class[] ifaces = ownerClass2.getInterfaces();
        if (ifaces != null)
        {
          for (int i1 = 0; i1 < ifaces.length; i1++)
          {
            Method m = SymbolLinker.findMethodInHierarchy(ifaces[i1], name, rettype, len, argtypes);
            if (m != null)
            {
              cache[id] = m;
              return m;
            }
          }
        }
        if (ownerClass2.getName().equals("java.lang.Object"))
        {
          break;
        }
        ownerClass2 = ownerClass2.getSuperclass();
        if (ownerClass2 == null)
        {
          ownerClass2 = SymbolLinker.resolveClass(231581577499427L);
        }
      }
      StringBuffer msg = new StringBuffer();
      msg.append("NoSuchMethodException in ").append(declaringClass.getName()).append(' ').append(rettype.getName()).append(' ').append(name).append('(');
      int k = 0;
      while (k < len)
      {
        msg.append(argtypes[k].getName());
        if (++k < len)
          msg.append(", ");
      }
      msg.append(')');
      throw new RuntimeException(msg.toString());
    }
    return (Method) o;
  }

  @Override
  public void accept(BoardView k)
  {
    // The two linked strings are built from their own index and key, and the scale bounds are
    // formatted fresh on each call, so the text tracks the current setting.
    holder.setText3(linkedStringA(193, 305536215156147L) + resolver.getScaleSetting().formatMin() + linkedStringB(194, 305536215156147L) + resolver.getScaleSetting().formatMax());
  }

  private static MethodHandle createMethodHandle(MethodHandles.Lookup lookUp, MutableCallSite cs, String name, MethodType type, long metadata)
  {
    char kind = name.charAt(0);
    Method method = null;
    Field field = null;
    try {
      MethodHandle mh;
      if ((kind == 'n') || (kind == 'L') || (kind == '\u00ed') || (kind == 'H')) // getstatic|putstatic|putfield|getfield
      {
        field = resolveField(metadata);
        Class c = field.getDeclaringClass();
        String n = field.getName();
        Class f = field.getType();
        if (kind == 'H')
          mh = lookUp.findGetter(c, n, f);
        else if (kind == '\u00ed')
          mh = lookUp.findSetter(c, n, f);
        else if (kind == 'n')
          mh = lookUp.findStaticGetter(c, n, f);
        else
          mh = lookUp.findStaticSetter(c, n, f);
      }
      else {
        method = resolveMethod(metadata);
        Class c = method.getDeclaringClass();
        String n = method.getName();
        MethodType t = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (kind == '\u00f0')
          mh = lookUp.findVirtual(c, n, t);
        else if (kind == 'F')
          mh = lookUp.findStatic(c, n, t);
        else
          mh = lookUp.findSpecial(c, n, t, c);
      }
      return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
    }
    catch (Exception e) {
      // The message names the exception class and whichever member had been resolved, so a lookup
      // failure can be traced to its field or method.
      StringBuilder msg = new StringBuilder();
      msg.append(e.getClass().getName()).
        append(" : ").
        append(field != null ? field.toString() : method != null ? method.toString() : " null ").
        append(" : ").append(e.toString());
      throw new RuntimeException(msg.toString());
    }
  }

  /**
   * Handles only the first call at a site. It resolves the member from the key in the last
   * argument and retargets the site, so later calls go straight to the member. It then performs
   * this call by spreading the collected arguments.
   */
  private static Object bootstrapInvoke(MethodHandles.Lookup lookUp, MutableCallSite cs, String name, MethodType type, Object[] arguments)
  {
    try
    {
      long metadata = (Long) arguments[arguments.length - 1];
      MethodHandle mh = createMethodHandle(lookUp, cs, name, type, metadata);
      cs.setTarget(MethodHandles.explicitCastArguments(mh, type));
      return (Object) mh.asSpreader(Object[].class, arguments.length).invoke(arguments);
    }
    catch (Throwable t) {
      throw rethrowUnchecked(t);
    }
  }

  /**
   * The site's first target collects every argument into an Object[] and passes it to
   * bootstrapInvoke, with the lookup, site, name and type already bound in front.
   * explicitCastArguments makes the target match the site's exact type.
   */
  private static CallSite bootstrap(MethodHandles.Lookup lookUp, String name, MethodType type)
  {
    MutableCallSite cs = new MutableCallSite(type);
    try {
      MethodHandle mh = invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount());
      mh = MethodHandles.insertArguments(mh, 0, lookUp, cs, name, type);
      mh = MethodHandles.explicitCastArguments(mh, type);
      cs.setTarget(mh);
    }
    catch (Exception e) {
      StringBuilder msg = new StringBuilder();
      msg.append("").
        append(" : ").
        append(name).
        append(" : ").
        append(type.toString());
      throw new RuntimeException(msg.toString(), e);
    }
    return cs;
  }

  /**
   * Only fields declared on c itself are checked. A match needs the same name and the identical
   * type Class, and inherited fields are handled by the callers.
   */
  private static Field findDeclaredField(Class c, String name, Class type)
  {
    Field[] fs = c.getDeclaredFields();
    for (int i = 0; i < fs.length; i++)
    {
      Field f = fs[i];
      if ((f.getName().equals(name)) && (f.getType() == type))
        return f;
    }
    return null;
  }

  private static void initTables()
  {
    // Slot 1 is preset to the primitive int class with its name already filled, so resolveClass
    // returns it without calling Class.forName.
    cache[0] = "";
    cache[1] = Integer.TYPE;
    names[1] = "java/lang/Integer";
    cache[2] = "";
    cache[3] = "";
    cache[4] = "";
  }

  /**
   * Bits 46 and up give the slot. Slots that are already decoded, or that do not hold a string,
   * return at once. Otherwise bits 42 to 47 select a bias from the table below. The low 42 bits
   * then give six 7-bit key values, highest group first, and each is reduced by the bias modulo
   * 128. For a group of 5 and a bias of 22, 5 - 22 = -17, which becomes 111. The stored string's
   * characters are XORed with these keys in turn, and the result is kept in names.
   */
  private static int decodeIndex(long encoded)
  {
    int index = (int) (encoded >>> 46);
    if (names[index] != null)
      return index;
    Object entry = cache[index];
    if (!(entry instanceof String))
      return index;
    int mode = (int) (encoded >>> 42 & 0x3F);

	int bias=0;
	switch (mode)
	{
		case 62:
		bias=47;
		break;
		case 1:
		bias=22;
		break;
		case 2:
		bias=61;
		break;
		case 3:
		bias=24;
		break;
		case 4:
		bias=11;
		break;
		case 5:
		bias=42;
		break;
		case 6:
		bias=57;
		break;
		case 7:
		bias=52;
		break;
		case 8:
		bias=15;
		break;
		case 9:
		bias=29;
		break;
		case 10:
		bias=18;
		break;
		case 11:
		bias=34;
		break;
		case 12:
		bias=21;
		break;
		case 13:
		bias=38;
		break;
		case 14:
		bias=10;
		break;
		case 15:
		bias=3;
		break;
		case 16:
		bias=44;
		break;
		case 17:
		bias=7;
		break;
		case 18:
		bias=5;
		break;
		case 19:
		bias=4;
		break;
		case 20:
		bias=60;
		break;
		case 21:
		bias=12;
		break;
		case 22:
		bias=53;
		break;
		case 23:
		bias=23;
		break;
		case 24:
		bias=48;
		break;
		case 25:
		bias=1;
		break;
		case 26:
		bias=2;
		break;
		case 27:
		bias=63;
		break;
		case 28:
		bias=8;
		break;
		case 29:
		bias=32;
		break;
		case 30:
		bias=6;
		break;
		case 31:
		bias=33;
		break;
		case 32:
		bias=17;
		break;
		case 33:
		bias=62;
		break;
		case 34:
		bias=45;
		break;
		case 35:
		bias=59;
		break;
		case 36:
		bias=36;
		break;
		case 37:
		bias=30;
		break;
		case 38:
		bias=56;
		break;
		case 39:
		bias=46;
		break;
		case 40:
		bias=40;
		break;
		case 41:
		bias=20;
		break;
		case 42:
		bias=49;
		break;
		case 0:
		bias=28;
		break;
		case 44:
		bias=26;
		break;
		case 45:
		bias=37;
		break;
		case 46:
		bias=55;
		break;
		case 47:
		bias=27;
		break;
		case 48:
		bias=25;
		break;
		case 49:
		bias=35;
		break;
		case 50:
		bias=58;
		break;
		case 51:
		bias=19;
		break;
		case 52:
		bias=41;
		break;
		case 43:
		bias=0;
		break;
		case 54:
		bias=43;
		break;
		case 55:
		bias=39;
		break;
		case 56:
		bias=16;
		break;
		case 57:
		bias=13;
		break;
		case 58:
		bias=50;
		break;
		case 59:
		bias=14;
		break;
		case 60:
		bias=9;
		break;
		case 61:
		bias=54;
		break;
		case 53:
		bias=31;
		break;
		default:
		bias=51;
		break;
	}
	int[] keys=new int[6];
	for (int i = 0; i < 6; i++) 
	{
      int shift = 7 * (5 - i);
      int encodedKeyByte = (int) (encoded >>> shift & 0x7F);
      keys[i]=encodedKeyByte-bias;
      if (keys[i] < 0)
        keys[i] += 128;
    }
    char[] chars = ((String) entry).toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int keyByte = keys[(i % keys.length)];
      // A zero key ends decoding, so characters from that position onward keep their stored
      // values.
      if (keyByte == 0) {
        break;
      }
      chars[i] = (char) (chars[i] ^ keyByte);
    }
    names[index] = new String(chars);
    return index;
  }

  /**
   * Requires the same name, the identical return type and the same parameter count, with each
   * parameter Class identical. The first match in getDeclaredMethods order is returned.
   */
  private static Method findDeclaredMethod(Class c, String name, Class type, int paramCount, Class[] paramTypes)
  {
    Method[] methods = c.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++)
    {
      Method m = methods[i];
      if ((!m.getName().equals(name)) || (m.getReturnType() != type))
        continue;
      Class[] paramTypes2 = m.getParameterTypes();
      if (paramTypes2.length == paramCount)
      {
        boolean same = true;
        for (int j = 0; j < paramCount; j++)
        {
          if (paramTypes2[j] == paramTypes[j])
            continue;
          same = false;
          break;
        }
        if (same == true)
          return m;
      }
    }
    return null;
  }

  /**
   * The unchecked cast to the type parameter lets any Throwable, checked or not, leave this method
   * without being declared or wrapped.
   */
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T
  {
    throw (T)throwable;
  }

  /**
   * The call site is kept in cell slot 0 and created by the first caller. A LinkageError is cached
   * too, so every later call throws that same error. invokeExact needs the site's target to be
   * exactly (int, long) to String.
   */
  private static String linkedStringA(final int index, final long encoded) {
    LinkageCell cached = LinkageCell.cells.get(0);
    if (cached == null) {
        try {
           Object callSite = LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
           cached = LinkageCell.keep(0, callSite, null);
        } 
        catch (LinkageError error) {
           cached = LinkageCell.keep(0, null, error);
        }
    }
    try {
        return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, encoded);
    } 
    catch (Throwable failure) {
        throw LinkageCell.pass(failure);
    }
  }

  /**
   * The handle is cached in slot 1. Reflective failures are turned into the matching LinkageError
   * and cached, so they are raised again on each call.
   */
  private static MethodHandle bootstrapHandle() {
    LinkageCell cached = LinkageCell.cells.get(1);
    if (cached == null) {
        try {
          MethodHandle bootstrap = MethodHandles.lookup().findStatic(SymbolLinker.class, "", bootstrapType());
          cached = LinkageCell.keep(1, bootstrap, null);
        } 
        catch (ReflectiveOperationException failure) {
           cached = LinkageCell.keep(1, null, LinkageCell.failure(failure));
        } 
        catch (LinkageError error) {
           cached = LinkageCell.keep(1, null, error);
        }
    }
    return (MethodHandle) cached.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType stringSiteType() {
    return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
  }

  /**
   * Works like linkedStringA but keeps its own site in slot 2, so the two strings link
   * independently.
   */
  private static String linkedStringB(final int index, final long encoded) {
    LinkageCell cached = LinkageCell.cells.get(2);
    if (cached == null) {
        try {
           Object callSite = LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
           cached = LinkageCell.keep(2, callSite, null);
        } 
        catch (LinkageError error) {
           cached = LinkageCell.keep(2, null, error);
        }
    }
    try {
        return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, encoded);
    } 
    catch (Throwable failure) {
        throw LinkageCell.pass(failure);
    }
  }

  /**
   * Cached in slot 3. bootstrap uses this handle to route every site's first call into
   * bootstrapInvoke.
   */
  private static MethodHandle invokeBootstrapHandle() {
    LinkageCell cached = LinkageCell.cells.get(3);
    if (cached == null) {
        try {
           MethodHandle bootstrap = MethodHandles.lookup().findStatic(SymbolLinker.class, "", invokeBootstrapType());
           cached = LinkageCell.keep(3, bootstrap, null);
        } 
        catch (ReflectiveOperationException failure) {
           cached = LinkageCell.keep(3, null, LinkageCell.failure(failure));
        } 
        catch (LinkageError error) {
           cached = LinkageCell.keep(3, null, error);
        }
    }
    return (MethodHandle) cached.get();
  }

  private static MethodType invokeBootstrapType() {
    return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
  }

  /**
   * An immutable pair of a value or a LinkageError, stored once per slot in cells. Slot 0 holds
   * the first string site, 1 the bootstrap handle, 2 the second string site and 3 the invoke
   * bootstrap.
   */
  private static final class LinkageCell
  {
    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(4);
    final Object value;
    final LinkageError error;

    LinkageCell(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }

    static LinkageCell keep(final int index, Object candidate, LinkageError error) {
        LinkageCell next = new LinkageCell(candidate, error);
        // compareAndSet lets only the first cell stored in a slot remain. Callers that lose a race
        // get the winner's cell back, so every thread sees one value or one error.
        cells.compareAndSet(index, null, next);
        return cells.get(index);
    }

    Object get() {
        if (error != null) {
            throw error;
        }
        return value;
    }

    /**
     * The bootstrap result must be a CallSite whose target type equals the requested type,
     * args[2]. Errors pass through unchanged, and any other failure is wrapped in a
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
        try {
            Object result = bootstrap.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
                throw new ClassCastException();
            }
            if (!((CallSite) result).getTarget().type().equals(args[2])) {
                throw new WrongMethodTypeException();
            }
            return result;
        } 
        catch (Error error) {
            throw error;
        } 
        catch (Throwable failure) {
            throw new BootstrapMethodError(failure);
        }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
        try {
            // The bootstrap must take at least two parameters, with a Lookup first. Its result is
            // then converted through an identity handle of the class in args[2].
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            Object value = bootstrap.invokeWithArguments(args);
            return MethodHandles.identity((Class<?>) args[2]).invoke(value);
        } 
        catch (Error error) {
            throw error;
        } 
        catch (Throwable failure) {
            throw new BootstrapMethodError(failure);
        }
    }

    /**
     * A LinkageError cause is returned unchanged. Otherwise the exception type picks
     * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with IncompatibleClassChangeError
     * as the default, and the original cause, or the exception itself, is kept as the cause.
     */
    static LinkageError failure(ReflectiveOperationException failure) {
        if (failure.getCause() instanceof LinkageError) {
            return (LinkageError) failure.getCause();
        }
        LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
        if (failure instanceof IllegalAccessException) {
            error = new IllegalAccessError(failure.getMessage());
        }
        if (failure instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(failure.getMessage());
        }
        if (failure instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(failure.getMessage());
        }
        error.initCause(failure.getCause() == null ? failure : failure.getCause());
        return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
		throw (T) failure;
    }
  }

}
