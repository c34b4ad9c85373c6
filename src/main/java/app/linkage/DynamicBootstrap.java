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

public class DynamicBootstrap extends AbstractBridge {
  public DynamicBootstrap() {super(Constants.BRIDGE_KIND);}
  private CallSiteHolder invoker = newVarargsBinding (resolveSite(1479, 346916173401707L), true, Constants.INVOKER_KIND, new Class[0]);

  private static Field findDeclaredField(Class clz, String fieldName, Class fieldType) {
    Field[] declaredFields = clz.getDeclaredFields();
    for (Field field : declaredFields) {
      if (field.getName().equals(fieldName) && field.getType() == fieldType) {
        return field;
      }
    }
    return null;
  }
  private static Method findDeclaredMethod(Class clz, String methodName, Class returnType, int length, Class[] params) {
    Method[] declaredMethods = clz.getDeclaredMethods();

    for (Method method : declaredMethods) {
      if (!method.getName().equals(methodName)) continue;
      if (method.getReturnType() != returnType) continue;

      Class[] parameterTypes = method.getParameterTypes();
      if (parameterTypes.length == length) {
        boolean flag = true;
        for (int i = 0; i < length; ++i) {
          if (parameterTypes[i] != params[i]) {
            flag = false;
            break;
          }
        }
        if (flag) {
          return method;
        }
      }
    }
    return null;
  }

  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String desc, MethodType type, long l) {
    char op = desc.charAt(0);
    Class clz = null; String name = null; Class dtype = null; MethodType methodType = null;
    Method method = null; Field field = null;
    try {
      MethodHandle methodHandle = null;
      if (op == 'J' || op == '\u00cf' || op == '\u00e3' || op == 'C') {
        field = resolveField(l);
        clz = field.getDeclaringClass();
        name = field.getName();
        dtype = field.getType();
        if (op == 'J') {
          methodHandle = lookup.findGetter(clz, name, dtype);
        } else if (op == '\u00cf') {
          methodHandle = lookup.findSetter(clz, name, dtype);
        } else if (op == '\u00e3') {
          methodHandle = lookup.findStaticGetter(clz, name, dtype);
        } else {
          methodHandle = lookup.findStaticSetter(clz, name, dtype);
        }
      } else {
        method = resolveMethod(l);
        clz = method.getDeclaringClass();
        name = method.getName();
        methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (op == 'Z') {
          methodHandle = lookup.findVirtual(clz, name, methodType);
        } else if (op == '\u00de') {
          methodHandle = lookup.findStatic(clz, name, methodType);
        } else {
          methodHandle = lookup.findSpecial(clz, name, methodType, clz);
        }
      }
      return MethodHandles.dropArguments(methodHandle, type.parameterCount() - 1, long.class);
    } catch (Exception ex) {
      StringBuilder builder = new StringBuilder();
      builder.append(ex.getClass().getName());
      builder.append(" : ");
      builder.append((field != null ? field.toString() : (method != null ? method.toString() : " null ")));
      builder.append(" : ").append(ex.toString());
      throw new RuntimeException(builder.toString());
    }
  }

  private static CallSite bootstrap(MethodHandles.Lookup lookup, String desc, MethodType type) {
    MutableCallSite callSite = new MutableCallSite(type);
    try {
      MethodHandle targetMethod = invokeHandle().asCollector(Object[].class, type.parameterCount());
      MethodHandle invokeMethod = MethodHandles.insertArguments(targetMethod, 0, lookup, callSite, desc, type);
      callSite.setTarget(MethodHandles.explicitCastArguments(invokeMethod, type));
    } catch (Exception ex) {
      StringBuilder builder = new StringBuilder();
      builder.append("").append(" : ").append(desc).append(" : ").append(type.toString());
      throw new RuntimeException(builder.toString(), ex);
    }
    return callSite;
  }

  private static Object invokeTarget(MethodHandles.Lookup lookup, MutableCallSite callSite, String desc, MethodType type, Object[] Args) {
    try {
      long mref = ((Long)Args[Args.length-1]).longValue();
      MethodHandle methodHandle = resolveHandle(lookup, callSite, desc, type, mref);
      callSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, type));
      MethodHandle spreader = methodHandle.asSpreader(Object[].class, Args.length);
      return (Object) spreader.invoke(Args);
    } catch (Throwable ex) {
      throw rethrow(ex);
    }
  }

  private Object invoke(Object os0) {
    return (Object) invoker.invokeGeneric(os0, new Object[0]);
  }

  private static final Object[] resolved = new Object[5];
  private static final String[] decodedNames = new String[5];
  private static void initStrings() {
    resolved[0] = ""; resolved[1] = int.class; decodedNames[1] = "java/lang/Integer"; resolved[2] = ""; resolved[3] = ""; resolved[4] = ""; }

  // Decodes the entry at the index held in the key's top bits, once, and returns that index.
  private static int decodeIndex(long val) {
    int index = (int)(val >>> 46);
    if (decodedNames[index] != null) return index;
    if (!(resolved[index] instanceof String)) return index;
    int len = (int)((val >>> 42) & 0x3f);
    int baseChar = 0;
    switch (len) {
      case 0: baseChar = 55; break;   case 1: baseChar = 28; break;
      case 2: baseChar = 21; break;   case 3: baseChar = 48; break;
      case 4: baseChar = 23; break;   case 5: baseChar = 3; break;
      case 6: baseChar = 8; break;    case 7: baseChar = 39; break;
      case 8: baseChar = 6; break;    case 9: baseChar = 45; break;
      case 10: baseChar = 5; break;   case 11: baseChar = 42; break;
      case 12: baseChar = 33; break;  case 13: baseChar = 38; break;
      case 14: baseChar = 37; break;  case 15: baseChar = 58; break;
      case 16: baseChar = 35; break;  case 17: baseChar = 13; break;
      case 18: baseChar = 46; break;  case 19: baseChar = 56; break;
      case 20: baseChar = 43; break;  case 21: baseChar = 11; break;
      case 22: baseChar = 17; break;  case 23: baseChar = 44; break;
      case 24: baseChar = 2; break;   case 25: baseChar = 57; break;
      case 26: baseChar = 24; break;  case 27: baseChar = 4; break;
      case 28: baseChar = 18; break;  case 29: baseChar = 41; break;
      case 30: baseChar = 10; break;  case 31: baseChar = 27; break;
      case 32: baseChar = 12; break;  case 33: baseChar = 25; break;
      case 34: baseChar = 54; break;  case 35: baseChar = 61; break;
      case 36: baseChar = 32; break;  case 37: baseChar = 36; break;
      case 38: baseChar = 7; break;   case 39: baseChar = 29; break;
      case 40: baseChar = 22; break;  case 41: baseChar = 50; break;
      case 42: baseChar = 63; break;  case 43: baseChar = 51; break;
      case 44: baseChar = 40; break;  case 45: baseChar = 16; break;
      case 46: baseChar = 52; break;  case 47: baseChar = 47; break;
      case 48: baseChar = 31; break;  case 49: baseChar = 14; break;
      case 50: baseChar = 0; break;   case 51: baseChar = 9; break;
      case 52: baseChar = 59; break;  case 53: baseChar = 26; break;
      case 54: baseChar = 53; break;  case 55: baseChar = 1; break;
      case 56: baseChar = 30; break;  case 57: baseChar = 20; break;
      case 58: baseChar = 19; break;  case 59: baseChar = 60; break;
      case 60: baseChar = 62; break;  case 61: baseChar = 34; break;
      case 62: baseChar = 49; break;  default: baseChar = 15; break;
    }
    int[] vals = new int[6];
    for (int i = 0; i < 6; i++) {
      vals[i] = (int)((val >>> ((6 - 1 - i) * 7)) & 127) - baseChar;
      if (vals[i] < 0) vals[i] += 128;
    }
    char[] data = ((String)resolved[index]).toCharArray();
    for (int i = 0; i < data.length; i++) {
      int k = vals[i % vals.length];
      if (k == 0) break;
      data[i] = (char)(data[i] ^ k);
    }
    decodedNames[index] = new String(data);
    return index;
  }

  private static Field resolveField(long ref) {
    int index = decodeIndex(ref);
    if (resolved[index] instanceof String) {
      // owner, name and type, separated by '\b'
      String desc = decodedNames[index];
      int sep = desc.indexOf(8);
      Class clz = resolveClass(Long.parseLong(desc.substring(0, sep), 36));
      sep++;
      int nameEnd = desc.indexOf(8, sep);
      String fieldName = desc.substring(sep, nameEnd);
      nameEnd++;
      Class fieldType = resolveClass(Long.parseLong(desc.substring(nameEnd), 36));
      Class target = clz;
      do {
        Field field = findDeclaredField(target, fieldName, fieldType);
        if (field != null) {
          resolved[index] = field;
          return field;
        }
        Class<?> interfaces[] = target.getInterfaces();
        if (interfaces != null) {
          for (int k = 0; k < interfaces.length; k++) {
            field = searchField(interfaces[k], fieldName, fieldType);
            if (field != null) {
              resolved[index] = field;
              return field;
            }
          }
        }
        if (target.getName().equals("java.lang.Object")) break;
        target = target.getSuperclass();
        if (target != null) continue;
        target = resolveClass(265729361331245L);
      } while (true);
      StringBuffer buffer = new StringBuffer();
      buffer.append("NoSuchFieldException in ");
      buffer.append(clz.getName()).append(' ');
      buffer.append(fieldType.getName()).append(' ');
      buffer.append(fieldName);
      throw new RuntimeException(buffer.toString());
    }
    return (Field)resolved[index];
  }

  private static Method resolveMethod(long ref) {
    int index = decodeIndex(ref);
    if (resolved[index] instanceof String) {
      // owner, name, then each parameter type and the return type, each ended by '\b'
      String desc = decodedNames[index];
      int sep = desc.indexOf(8);
      Class clz = resolveClass(Long.parseLong(desc.substring(0, sep), 36));
      sep++;
      int nameEnd = desc.indexOf(8, sep);
      String methodName = desc.substring(sep, nameEnd);
      int ntypes = -1;
      int pos = nameEnd;
      do {
        ntypes++;
        pos++;
      } while ((pos = desc.indexOf(8, pos)) > -1);
      int nparams = ntypes - 1;
      Class[] params = new Class[nparams];
      Class retType = null;
      int start = nameEnd + 1;
      for (int n = 0; n < ntypes; n++) {
        int end = desc.indexOf(8, start);
        retType = resolveClass(Long.parseLong(desc.substring(start, end), 36));
        if (n < nparams) {
          params[n] = retType;
        }
        start = end + 1;
      }
      Class target = clz;
      do {
        Method method = findDeclaredMethod(target, methodName, retType, nparams, (Class[])params);
        if (method != null) {
          resolved[index] = method;
          return method;
        }
        if (target.getName().equals("java.lang.Object")) break;
        target = target.getSuperclass();
        if (target != null) continue;
        resolveClass(265729361331245L);
        break;
      } while (true);
      target = clz;
      do {
        Class<?>[] interfaces = target.getInterfaces();
        if (interfaces != null) {
          for (int k = 0; k < interfaces.length; k++) {
            Method foundMethod = searchMethod(interfaces[k], methodName, retType, nparams, (Class[])params);
            if (foundMethod != null) {
              resolved[index] = foundMethod;
              return foundMethod;
            }
          }
        }
        if (target.getName().equals("java.lang.Object")) break;
        target = target.getSuperclass();
        if (target != null) continue;
        target = resolveClass(265729361331245L);
      } while (true);
      StringBuffer buffer = new StringBuffer();
      buffer.append("NoSuchMethodException in ");
      buffer.append(clz.getName()).append(' ');
      buffer.append(retType.getName()).append(' ');
      buffer.append(methodName).append('(');
      for (int k = 0; k < nparams; k++) {
        buffer.append(params[k].getName());
        if (k + 1 < nparams) {
          buffer.append(", ");
        }
      }
      buffer.append(')');
      throw new RuntimeException(buffer.toString());
    }
    return (Method)resolved[index];
  }
  private static Method searchMethod(Class clz, String methodName, Class returnType, int length, Class[] params) {
    Method method;
    if ((method = findDeclaredMethod(clz, methodName, returnType, length, params)) != null) {
      return method;
    }
    Class<?> interfaces[] = clz.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        Method imethod;
        if ((imethod = searchMethod(interfaces[i], methodName, returnType, length, params)) == null)
          continue;
        return imethod;
      }
    }
    return null;
  }
  private static Field searchField(Class clz, String fieldName, Class fieldType) {
    Field field;
    if ((field = findDeclaredField(clz, fieldName, fieldType)) != null) {
      return field;
    }
    Class<?> interfaces[] = clz.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        Field ifield;
        if ((ifield = searchField(interfaces[i], fieldName, fieldType)) == null) continue;
        return ifield;
      }
    }
    return null;
  }
  static Object invokeFor(DynamicBootstrap $this, Object os0) {
    return $this.invoke(os0);
  }

  private static Class resolveClass(long id) {
    Class result = null; int index = decodeIndex(id);
    try {
      if (resolved[index] instanceof String) {
        String className = decodedNames[index];
        result = Class.forName(className);
        resolved[index] = result;
        return result;
      }
    } catch (Exception ex) {
      throw new RuntimeException(ex.toString());
    }
    return (Class)resolved[index];
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
    throw (T)ex;
  }

  static {initStrings();}

  private static String resolveSite(int p0, long p1) {
    LinkageCell cell = LinkageCell.cells.get(0);
    if (cell == null) {
      try {
        cell = LinkageCell.keep(
            0,
            LinkageCell.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                siteType()
            ),
            null);
      } catch (LinkageError failure) {
        cell = LinkageCell.keep(0, null, failure);
      }
    }
    try {
      MethodHandle target = ((CallSite)cell.get()).getTarget();
      return (String)target.invokeExact(p0, p1);
    } catch (Throwable t) {
      throw LinkageCell.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    LinkageCell cell = LinkageCell.cells.get(1);
    if (cell == null) {
      try {
        cell = LinkageCell.keep(
            1,
            MethodHandles.lookup().findStatic(
                DynamicBootstrap.class,
                "",
                bootstrapType()),
            null);
      } catch (ReflectiveOperationException failure) {
        cell = LinkageCell.keep(1, null, LinkageCell.failure(failure));
      } catch (LinkageError failure) {
        cell = LinkageCell.keep(1, null, failure);
      }
    }
    return (MethodHandle)cell.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = new Class<?>[]{
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class
    };
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType siteType() {
    Class<?>[] parameters = new Class<?>[]{
        int.class,
        long.class
    };
    return MethodType.methodType(String.class, parameters);
  }

  private static MethodHandle invokeHandle() {
    LinkageCell cell = LinkageCell.cells.get(2);
    if (cell == null) {
      try {
        cell = LinkageCell.keep(
            2,
            MethodHandles.lookup().findStatic(
                DynamicBootstrap.class,
                "",
                invokeType()),
            null);
      } catch (ReflectiveOperationException failure) {
        cell = LinkageCell.keep(2, null, LinkageCell.failure(failure));
      } catch (LinkageError failure) {
        cell = LinkageCell.keep(2, null, failure);
      }
    }
    return (MethodHandle)cell.get();
  }

  private static MethodType invokeType() {
    Class<?>[] parameters = new Class<?>[]{
        MethodHandles.Lookup.class,
        MutableCallSite.class,
        String.class,
        MethodType.class,
        Object[].class
    };
    return MethodType.methodType(Object.class, parameters);
  }

  private static final class LinkageCell {
    static final AtomicReferenceArray<LinkageCell> cells =
        new AtomicReferenceArray<LinkageCell>(3);
    final Object value;
    final LinkageError error;

    LinkageCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static LinkageCell keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new LinkageCell(value, error));
      return cells.get(index);
    }

    Object get() {
      if (error != null) throw error;
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object result = bootstrap.invokeWithArguments(arguments);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        MethodType actual = ((CallSite)result).getTarget().type();
        if (!actual.equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 ||
            bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)arguments[2])
                            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError)exception.getCause();
      }
      LinkageError failure =
          new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException) {
        failure = new IllegalAccessError(exception.getMessage());
      }
      if (exception instanceof NoSuchMethodException) {
        failure = new NoSuchMethodError(exception.getMessage());
      }
      if (exception instanceof NoSuchFieldException) {
        failure = new NoSuchFieldError(exception.getMessage());
      }
      failure.initCause(
          exception.getCause() == null ? exception : exception.getCause());
      return failure;
    }

    static <T extends Throwable> RuntimeException pass(Throwable exception)
        throws T {
      throw (T)exception;
    }
  }
}
