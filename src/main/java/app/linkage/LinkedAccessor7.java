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

public class LinkedAccessor7 extends AbstractBridge {

  // Decodes the entry of the slot picked by the key's top bits once and caches it in names.
  private static int decodeSlot(long nonce) {
    int key0 = (int) (nonce >>> 46);
    if (names[key0] != null) return key0;
    if (!(cache[key0] instanceof String)) return key0;
    int seed = (int) (nonce >>> 42 & 0x3f);
    int k0;
    switch (seed) {
      case 0: k0 = 14; break;
      case 1: k0 = 1; break;
      case 2: k0 = 56; break;
      case 3: k0 = 5; break;
      case 4: k0 = 8; break;
      case 5: k0 = 22; break;
      case 6: k0 = 10; break;
      case 7: k0 = 27; break;
      case 8: k0 = 50; break;
      case 9: k0 = 62; break;
      case 10: k0 = 35; break;
      case 11: k0 = 60; break;
      case 12: k0 = 29; break;
      case 13: k0 = 44; break;
      case 14: k0 = 6; break;
      case 15: k0 = 53; break;
      case 16: k0 = 41; break;
      case 17: k0 = 28; break;
      case 18: k0 = 26; break;
      case 19: k0 = 20; break;
      case 20: k0 = 61; break;
      case 21: k0 = 30; break;
      case 22: k0 = 19; break;
      case 23: k0 = 23; break;
      case 24: k0 = 34; break;
      case 25: k0 = 13; break;
      case 26: k0 = 7; break;
      case 27: k0 = 63; break;
      case 28: k0 = 42; break;
      case 29: k0 = 38; break;
      case 30: k0 = 57; break;
      case 31: k0 = 36; break;
      case 32: k0 = 49; break;
      case 33: k0 = 47; break;
      case 34: k0 = 37; break;
      case 35: k0 = 9; break;
      case 36: k0 = 39; break;
      case 37: k0 = 24; break;
      case 38: k0 = 33; break;
      case 39: k0 = 40; break;
      case 40: k0 = 55; break;
      case 41: k0 = 15; break;
      case 42: k0 = 46; break;
      case 43: k0 = 17; break;
      case 44: k0 = 52; break;
      case 45: k0 = 16; break;
      case 46: k0 = 59; break;
      case 47: k0 = 3; break;
      case 48: k0 = 48; break;
      case 49: k0 = 31; break;
      case 50: k0 = 45; break;
      case 51: k0 = 21; break;
      case 52: k0 = 43; break;
      case 53: k0 = 25; break;
      case 54: k0 = 12; break;
      case 55: k0 = 0; break;
      case 56: k0 = 11; break;
      case 57: k0 = 51; break;
      case 58: k0 = 18; break;
      case 59: k0 = 2; break;
      case 60: k0 = 58; break;
      case 61: k0 = 54; break;
      case 62: k0 = 32; break;
      default: k0 = 4;
    }
    int[] key = new int[6];
    for (int i = 0; i < 6; ++i) {
      int v = (int) (nonce >>> 7 * (5 - i) & 0x7f) - k0;
      if (v < 0) v += 0x80;
      key[i] = v;
    }
    char[] ca = ((String) cache[key0]).toCharArray();
    for (int i = 0; i < ca.length; ++i) {
      int k = key[i % key.length];
      if (k == 0) break;
      ca[i] ^= k;
    }
    names[key0] = new String(ca);
    return key0;
  }

  private static String invokeString(int index, long nonce) {
    int salt = 0;
    Linkage linkage = Linkage.cells.get(salt);
    if (linkage == null) try {
      linkage = Linkage.store(salt, Linkage.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
    } catch (LinkageError error) {
      linkage = Linkage.store(salt, null, error);
    }
    try {
      return (String) ((CallSite) linkage.resolve()).getTarget().invokeExact(index, nonce);
    } catch (Throwable $t) {
      throw Linkage.<RuntimeException>rethrow($t);
    }
  }

  private static String invokeSecondString(int index, long nonce) {
    int salt = 2;
    Linkage linkage = Linkage.cells.get(salt);
    if (linkage == null) try {
      linkage = Linkage.store(salt, Linkage.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
    } catch (LinkageError error) {
      linkage = Linkage.store(salt, null, error);
    }
    try {
      return (String) ((CallSite) linkage.resolve()).getTarget().invokeExact(index, nonce);
    } catch (Throwable $t) {
      throw Linkage.<RuntimeException>rethrow($t);
    }
  }

  private static final String[] names = new String[5];
  private static final Object[] cache = new Object[5];
  static {
    initTables();
  }

  private final Accessor2 getAccessor;
  private final Accessor2 setAccessor;
  public LinkedAccessor7() {
    super(BridgeType.U);
    this.getAccessor = newTypedBinding(invokeString(5475, 306539927667910L), true, int.class);
    this.setAccessor = newTypedBinding(invokeSecondString(5476, 306539927667910L), true, int.class);
  }

  private int readValue(Object instance) {
    return getAccessor.getInt(instance);
  }

  private int writeValue(Object instance) {
    return setAccessor.getInt(instance);
  }

  static int readValueOf(LinkedAccessor7 accessor, Object instance) {
    return accessor.readValue(instance);
  }

  static int writeValueOf(LinkedAccessor7 accessor, Object instance) {
    return accessor.writeValue(instance);
  }

  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    static Linkage store(int key, Object value, LinkageError error) {
      cells.compareAndSet(key, null, new Linkage(value, error));
      return cells.get(key);
    }
    Object resolve() {
      if (error != null) throw error;
      return value;
    }
    static Object makeSite(MethodHandle bootstrap, Object... arguments) {
      try {
        Object site = bootstrap.invokeWithArguments(arguments);
        if (!(site instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) site).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return site;
      } catch (Error error) {
        throw error;
      } catch (Throwable $t) {
        throw new BootstrapMethodError($t);
      }
    }
    static Object makeConstant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable $t) {
        throw new BootstrapMethodError($t);
      }
    }
    static LinkageError toLinkageError(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }
    @SuppressWarnings({"unchecked", "unused"})
    static <T extends Throwable> RuntimeException rethrow(Throwable $t) throws T {
      throw (T) $t;
    }
  }

  private static MethodHandle bootstrapHandle() {
    int salt = 1;
    Linkage linkage = Linkage.cells.get(salt);
    if (linkage == null) try {
      MethodHandle target = MethodHandles.lookup().findStatic(LinkedAccessor7.class, "", bootstrapType());
      linkage = Linkage.store(salt, target, null);
    } catch (ReflectiveOperationException error) {
      linkage = Linkage.store(salt, null, Linkage.toLinkageError(error));
    } catch (LinkageError error) {
      linkage = Linkage.store(salt, null, error);
    }
    return (MethodHandle) linkage.resolve();
  }

  private static MethodType bootstrapType() {
    Class<?>[] types = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, types);
  }

  private static MethodType stringSiteType() {
    Class<?>[] types = new Class<?>[] {int.class, long.class};
    return MethodType.methodType(String.class, types);
  }

  private static MethodHandle invokerHandle() {
    int salt = 3;
    Linkage linkage = Linkage.cells.get(salt);
    if (linkage == null) try {
      MethodHandle target = MethodHandles.lookup().findStatic(LinkedAccessor7.class, "", invokerType());
      linkage = Linkage.store(salt, target, null);
    } catch (ReflectiveOperationException error) {
      linkage = Linkage.store(salt, null, Linkage.toLinkageError(error));
    } catch (LinkageError error) {
      linkage = Linkage.store(salt, null, error);
    }
    return (MethodHandle) linkage.resolve();
  }

  private static MethodType invokerType() {
    Class<?>[] types = new Class<?>[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
    return MethodType.methodType(Object.class, types);
  }

  private static Class loadClass(long nonce) {
    int key = decodeSlot(nonce);
    Object value;
    try {
      value = cache[key];
      if (value instanceof String) {
        value = Class.forName(names[key]);
        cache[key] = value;
      }
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
    return (Class) value;
  }

  private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
    MutableCallSite site = new MutableCallSite(type);
    try {
      // Route calls through the invoker handle until the real target is linked
      site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokerHandle()
          .asCollector(Object[].class, type.parameterCount()), 0, caller, site, name, type), type));
      return site;
    } catch (Exception e) {
      throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
    }
  }

  private static Object link (MethodHandles.Lookup caller, MutableCallSite site, String type, MethodType args, Object [] actuals) {
    try {
      MethodHandle method_handle = resolveHandle(caller, site, type, args, ((Long)actuals[actuals.length - 1]).longValue());
      site.setTarget(MethodHandles.explicitCastArguments(method_handle, args));
      return (Object) method_handle.asSpreader(Object[].class, actuals.length).invoke(actuals);
    } catch (Throwable __e) {
      throw sneakyThrow(__e);
    }
  }

  private static <E extends Throwable> RuntimeException sneakyThrow(Throwable e) throws E {
    throw (E)e;
  }

  private static void initTables() {
    Object[] cache = LinkedAccessor7.cache;
    cache[0] = "";
    cache[1] = int.class;
    names[1] = "java/lang/Integer";
    cache[2] = "";
    cache[3] = "";
    cache[4] = "";
  }

  private static Field findField(Class cref,String cbname,Class cftr)
  {
    Field f = null;
    Field[] fields = cref.getDeclaredFields();
    for (int i = 0; i < fields.length; i++) {
      if (fields[i].getName().equals(cbname)) {
        if (fields[i].getType() == cftr) {
          f = fields[i];
          break;
        }
      }
    }
    return f;
  }

  private static Method findMethod(Class cref,String cbname, Class cftr,int cacnt,Class[] actuals)
  {
    Method m = null;
    Method[] methods = cref.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      if (methods[i].getName().equals(cbname)) {
        if (methods[i].getReturnType() == cftr) {
          Class[] params = methods[i].getParameterTypes();
          if (params.length == cacnt) {
            boolean paramdiff = false;
            for (int j = 0; j < cacnt; j++) {
              if (params[j] != actuals[j]) {
                paramdiff = true;
                break;
              }
            }
            if (!paramdiff) {
              m = methods[i];
              break;
            }
          }
        }
      }
    }
    return m;
  }


  // The decoded entry holds the owner class key, the field name and the field type key, separated by '\b'.
  private static Field resolveField(long nonce)
  {
    int idx = decodeSlot(nonce);
    Object value = cache[idx];
    if (value instanceof String) {
      String pair = names[idx];
      int i = pair.indexOf(8);
      Class cref = loadClass(Long.parseLong(pair.substring(0, i), 36));
      int j = i + 1;
      i = pair.indexOf(8, j);
      String cbname = pair.substring(j, i);
      j = i + 1;
      Class cftr = loadClass(Long.parseLong(pair.substring(j), 36));

      Class cdecl = cref;
      Field f;
      do {
        f = findField(cdecl, cbname, cftr);
        if (f != null) {
          cache[idx] = f;
          return f;
        }
        // Implemented interfaces may declare the field as well, so scan them all.
        Class[] interfaces = cdecl.getInterfaces();
        if (interfaces != null) for (i = 0; i < interfaces.length; i++) {
          Class cface = interfaces[i];
          f = findFieldInInterfaces(cface, cbname, cftr);
          if (f != null) {
            cache[idx] = f;
            return f;
          }
        }
        if(cdecl.getName().equals("java.lang.Object")) {
          StringBuffer buf = new StringBuffer();
          buf.append("NoSuchFieldException in ");
          buf.append(cref.getName());
          buf.append(' ');
          buf.append(cftr.getName());
          buf.append(' ');
          buf.append(cbname);
          throw new RuntimeException(buf.toString());
        }
        cdecl = cdecl.getSuperclass();
        if(cdecl == null) cdecl = loadClass(249601150410248L);
      } while (true);
    }
    return (Field) value; 
  }

  private static Field findFieldInInterfaces(Class cface, String cbname, Class cftr)
  {
    Field f;
    // Check to see if declared in this interface
    f = findField(cface, cbname, cftr);
    if (f != null) return f;
    Class[] interfaces = cface.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        f = findFieldInInterfaces(interfaces[i], cbname, cftr);
        if (f != null) return f;
      }
    }
    return null;
  }
  private static Method findMethodInInterfaces(Class cface,String cbname, Class cftr,int cacnt,Class[] actuals)
  {
    Method m = null;
    // Check to see if declared in this interface
    m = findMethod(cface, cbname, cftr, cacnt, actuals);
    if (m != null) return m;
    Class[] interfaces = cface.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        Class scface = interfaces[i];
        m = findMethodInInterfaces(scface, cbname, cftr, cacnt, actuals);
        if (m != null) return m;
      }
    }
    return null;
  }

  // The decoded entry holds the owner class key, the method name, then the parameter type keys
  // and finally the return type key, each followed by '\b'.
  private static Method resolveMethod(long nonce)
  {
    Method m = null;
    int idx = decodeSlot(nonce);
    Object value = cache[idx];

    if(value instanceof String) {
      String pair = names[idx];
      Class cref;
      String cbname;
      int i, j, k, count, cacnt;
      long signature;
      Class cftr;
      i = pair.indexOf(8);
      cref = loadClass(Long.parseLong(pair.substring(0, i), 36));
      j = i + 1;
      k = pair.indexOf(8, j);
      cbname = pair.substring(j, k);
      // Count the type entries that follow the name
      count = -1;
      j = k;
      do {
        count++;
        j++;
      } while ((j = pair.indexOf(8, j)) > -1);
      cacnt = count - 1;
      cftr = null;
      Class[] actuals = new Class[cacnt];
      int start = k + 1;
      for (i = 0; i < count; i++) {
        j = pair.indexOf(8, start);
        signature = Long.parseLong(pair.substring(start, j), 36);
        cftr = loadClass(signature);
        if (i < cacnt) actuals[i] = cftr;
        start = j + 1;
      }

      Class cdecl = cref;
      do {
        m = findMethod(cdecl, cbname, cftr, cacnt, actuals);
        if(m != null) {
          cache[idx] = m;
          return m;
        }
        if (cdecl.getName().equals("java.lang.Object")) break;
        cdecl = cdecl.getSuperclass();
        if(cdecl == null) {
          loadClass(249601150410248L);
          break;
        }
      } while (true);
      //
      // Scan interfaces if method was not found previously
      //
      cdecl = cref;
      do {
        Class[] interfaces = cdecl.getInterfaces();
        Class cface;
        if(interfaces != null) for (i = 0; i < interfaces.length; i++) {
          cface = interfaces[i];
          m = findMethodInInterfaces(cface, cbname, cftr, cacnt, actuals);
          if (m != null) {
            cache[idx] = m;
            return m;
          }
        }
        if (cdecl.getName().equals("java.lang.Object")) break;
        cdecl = cdecl.getSuperclass();
        if (cdecl == null) cdecl = loadClass(249601150410248L);
      } while (true);
      StringBuffer buf = new StringBuffer();
      buf.append("NoSuchMethodException in ");
      buf.append(cref.getName());
      buf.append(' ');
      buf.append(cftr.getName());
      buf.append(' ');
      buf.append(cbname);
      buf.append('(');
      for(i = 0; i < cacnt;) {
        buf.append(actuals[i].getName());
        i++;
        if(i < cacnt) buf.append(", ");
      }
      buf.append(')');
      throw new RuntimeException(buf.toString());
    }
    return (Method) value;
	
  }

  private static MethodHandle resolveHandle (MethodHandles.Lookup caller, MutableCallSite callsite, String type, MethodType methtyp, long nonce)
  {
    Field f = null;
    Method m = null;
    MethodHandle method_handle;
    try {
      int idx = type.charAt(0);
      if(idx != 's' && idx != 0xff && idx != 'a' && idx != 0xe6) {
        //
        // Look up a virtual, static or special method
        //
        m = resolveMethod(nonce);

        Class cdecl = m.getDeclaringClass();
        String cbname = m.getName();
        Class cftr = m.getReturnType();
        MethodType mt = MethodType.methodType(cftr, m.getParameterTypes());
        if (idx == 'q') {
          method_handle = caller.findVirtual(cdecl, cbname, mt);
        } else if (idx == 0xfe) {
          method_handle = caller.findStatic(cdecl, cbname, mt);
        } else {
          method_handle = caller.findSpecial(cdecl, cbname, mt, cdecl);
        }
      } else {
        f = resolveField(nonce);
        Class cdecl = f.getDeclaringClass();
        String cbname = f.getName();
        Class cftr = f.getType();
        if(idx == 's') method_handle = caller.findGetter(cdecl, cbname, cftr);
        else if(idx == 0xff) method_handle = caller.findSetter(cdecl, cbname, cftr);
        else if (idx == 'a') method_handle = caller.findStaticGetter(cdecl, cbname, cftr);
        else method_handle = caller.findStaticSetter(cdecl, cbname, cftr);
      }
      //
      // Drop the trailing long key argument
      // 
      method_handle = MethodHandles.dropArguments(method_handle, methtyp.parameterCount() - 1, long.class);
    }
    catch (Exception e) {
      StringBuilder builder = new StringBuilder();
      builder.append(e.getClass().getName());
      builder.append(" : ");
      builder.append(f != null
                       ? f.toString()
                       : m != null
                           ? m.toString()
                           : " null ");
      builder.append(" : ");
      builder.append(e.toString());
      throw new RuntimeException(builder.toString());
    }
    return method_handle;
  }
}
