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

class DynamicLinker49 implements TextSubmitListener {
  final TaskRunner2 action;
  final ServerListPanel dispatcher;
  final SavedProfile ticker;

  private static final Object[] resolvedCache;
  private static final String[] encodedNames;

  DynamicLinker49(ServerListPanel dispatcher, TaskRunner2 action, SavedProfile ticker) {
    this.dispatcher = dispatcher;
    this.action = action;
    this.ticker = ticker;
  }

  private static Field findField(final long id) {
    final int entryIndex = decodeEntry(id);
    Object cached = resolvedCache[entryIndex];
    if (cached instanceof String) {
      final String encodedRef = encodedNames[entryIndex];
      int pos = 0;
      int sep = encodedRef.indexOf('\u0008', pos);
      Class ownerClass = loadClassById(Long.parseLong(encodedRef.substring(pos, sep), 36));

      pos = sep + 1;
      sep = encodedRef.indexOf('\u0008', pos);
      String fieldName = encodedRef.substring(pos, sep);

      pos = sep + 1;
      Class fieldType = loadClassById(Long.parseLong(encodedRef.substring(pos), 36));

      Class currentClass = ownerClass;
      while (true) {
        Field found = findDeclaredField(currentClass, fieldName, fieldType);
        if (found != null) {
          resolvedCache[entryIndex] = found;
          return found;
        }

        Class[] interfaces = currentClass.getInterfaces();
        if (interfaces != null) {
          int idx = 0;
          while (idx < interfaces.length) {
            Field inherited = findFieldInHierarchy(interfaces[idx], fieldName, fieldType);
            if (inherited != null) {
              resolvedCache[entryIndex] = inherited;
              return inherited;
            }
            idx++;
          }
        }

        if (currentClass.getName().equals("java.lang.Object")) {
          StringBuffer parser = new StringBuffer();
          parser.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(fieldType.getName())
              .append(' ').append(fieldName);
          throw new RuntimeException(parser.toString());
        }

        currentClass = currentClass.getSuperclass();
        if (currentClass == null) {
          currentClass = loadClassById(272269614993228L);
        }
      }
    }

    return (Field) cached;
  }

  private static Method findMethodInHierarchy(Class current, String name, Class returnType, int paramCount, Class[] paramTypes) {
    Method m = findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
    if (m != null) {
      return m;
    }
    Class[] interfaces = current.getInterfaces();
    if (interfaces != null) {
      int i = 0;
      while (i < interfaces.length) {
        Method im = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
        if (im != null) {
          return im;
        }
        i++;
      }
    }
    return null;
  }

  private static Field findFieldInHierarchy(Class current, String name, Class type) {
    Field f = findDeclaredField(current, name, type);
    if (f != null) {
      return f;
    }
    Class[] interfaces = current.getInterfaces();
    if (interfaces != null) {
      int i = 0;
      while (i < interfaces.length) {
        Field iff = findFieldInHierarchy(interfaces[i], name, type);
        if (iff != null) {
          return iff;
        }
        i++;
      }
    }
    return null;
  }

  private static Class loadClassById(final long id) {
    Class result = null;
    int entryIndex = decodeEntry(id);
    Object cached = resolvedCache[entryIndex];
    try {
      if (cached instanceof String) {
        result = Class.forName(encodedNames[entryIndex]);
        resolvedCache[entryIndex] = result;
        return result;
      }
    } catch (Exception se) {
      throw new RuntimeException(se.toString());
    }
    return (Class) cached;
  }

  private static Method findMethodById(final long id) {
    final int entryIndex = decodeEntry(id);
    Object cached = resolvedCache[entryIndex];
    if (cached instanceof String) {
      final String encodedRef = encodedNames[entryIndex];
      int pos = 0;
      int sep = encodedRef.indexOf('\u0008', pos);
      Class ownerClass = loadClassById(Long.parseLong(encodedRef.substring(pos, sep), 36));

      pos = sep + 1;
      sep = encodedRef.indexOf('\u0008', pos);
      String methodName = encodedRef.substring(pos, sep);

      // count the type components following the method name
      int totalComponents = -1;
      int scan = sep;
      do {
        totalComponents++;
        scan++;
      } while ((scan = encodedRef.indexOf('\u0008', scan)) > -1);

      int paramCount = totalComponents - 1;
      Class[] paramTypes = new Class[paramCount];
      Class returnType = null;

      pos = sep + 1;
      int sidx = 0;
      while (sidx < totalComponents) {
        sep = encodedRef.indexOf('\u0008', pos);
        returnType = loadClassById(Long.parseLong(encodedRef.substring(pos, sep), 36));
        if (sidx < paramCount) {
          paramTypes[sidx] = returnType;
        }
        pos = sep + 1;
        sidx++;
      }

      Class currentClass = ownerClass;
      while (true) {
        Method found = findDeclaredMethod(currentClass, methodName, returnType, paramCount, paramTypes);
        if (found != null) {
          resolvedCache[entryIndex] = found;
          return found;
        }
        if (currentClass.getName().equals("java.lang.Object")) {
          break;
        }
        currentClass = currentClass.getSuperclass();
        if (currentClass == null) {
          currentClass = loadClassById(272269614993228L);
          break;
        }
      }

      currentClass = ownerClass;
      while (true) {
        Class[] interfaces = currentClass.getInterfaces();
        if (interfaces != null) {
          int i = 0;
          while (i < interfaces.length) {
            Method im = findMethodInHierarchy(interfaces[i], methodName, returnType, paramCount, paramTypes);
            if (im != null) {
              resolvedCache[entryIndex] = im;
              return im;
            }
            i++;
          }
        }
        if (currentClass.getName().equals("java.lang.Object")) {
          break;
        }
        currentClass = currentClass.getSuperclass();
        if (currentClass == null) {
          currentClass = loadClassById(272269614993228L);
        }
      }

      StringBuffer parser = new StringBuffer();
      parser.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(returnType.getName())
          .append(' ').append(methodName).append('(');
      int pidx = 0;
      while (pidx < paramCount) {
        parser.append(paramTypes[pidx].getName());
        pidx++;
        if (pidx < paramCount) {
          parser.append(", ");
        }
      }
      parser.append(')');
      throw new RuntimeException(parser.toString());
    }

    return (Method) cached;
  }

  @Override
  public void onTextSubmit(int fieldId, int actionGroup, int actionType) {
    if (actionType == 1) {
      if (!action.isRunning()) {
        AppController2.logInfo(startLogText(4171, 346682604982090L));
        ticker.pushEntries();
        ServerListPanel.launch(
          dispatcher,
          ServerListPanel.getServerListOf(dispatcher).initDecodeTables(),
          launchText(4172, 346682604982090L),
          ticker.getLocation(),
          1000L);
      }
    } else if (actionType == 0) {
      if (SoundGate.isPlayable(160)) {
        action.run();
        return;
      }
      AppController2.logInfo(unplayableLogText(4173, 346682604982090L));
      AppController2.instance.getProfileHandler().handle(ticker);
    }
  }

  private static MethodHandle createMethodHandle(
      MethodHandles.Lookup lookup, MutableCallSite callSite, String typeString, MethodType dynamicType, long encodedRef) {

    char kind = typeString.charAt(0);
    Method resolvedMethod = null;
    Field resolvedField = null;

    try {
      MethodHandle handle;

      if (kind == '\u00D9' || kind == 'l' || kind == 'C' || kind == 'L') {

        resolvedField = findField(encodedRef);
        Class declaringClass = resolvedField.getDeclaringClass();
        String fieldName = resolvedField.getName();
        Class fieldType = resolvedField.getType();
        if (kind == '\u00D9') {
          handle = lookup.findGetter(declaringClass, fieldName, fieldType);
        } else if (kind == 'l') {
          handle = lookup.findSetter(declaringClass, fieldName, fieldType);
        } else if (kind == 'C') {
          handle = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
        } else {
          handle = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
        }
      } else {
        resolvedMethod = findMethodById(encodedRef);
        Class declaringClass = resolvedMethod.getDeclaringClass();
        String methodName = resolvedMethod.getName();
        MethodType methodType = MethodType.methodType(resolvedMethod.getReturnType(), resolvedMethod.getParameterTypes());

        if (kind == '\u00DC') {
          handle = lookup.findVirtual(declaringClass, methodName, methodType);
        } else if (kind == '\u00F9') {
          handle = lookup.findStatic(declaringClass, methodName, methodType);
        } else {
          handle = lookup.findSpecial(declaringClass, methodName, methodType, declaringClass);
        }
      }

      return MethodHandles.dropArguments(handle, dynamicType.parameterCount() - 1, new Class[] { long.class });
    } catch (Exception ex) {
      StringBuilder errorMessage = new StringBuilder();
      errorMessage.append(ex.getClass().getName())
          .append(" : ")
          .append((resolvedField != null) ? resolvedField.toString() : (resolvedMethod != null ? resolvedMethod.toString() : " null "))
          .append(" : ")
          .append(ex.toString());
      throw new RuntimeException(errorMessage.toString());
    }
  }

  private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String typeString, MethodType dynamicType, Object[] extraArgs) {
    try {
      long encodedRef = ((Long) extraArgs[extraArgs.length - 1]).longValue();
      MethodHandle adapter = createMethodHandle(lookup, callSite, typeString, dynamicType, encodedRef);

      MethodHandle targetHandle = MethodHandles.explicitCastArguments(adapter, dynamicType);
      callSite.setTarget(targetHandle);

      return (Object) adapter.asSpreader(Object[].class, extraArgs.length).invoke(extraArgs);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String typeString, MethodType dynamicType) {
    MutableCallSite callSite = new MutableCallSite(dynamicType);
    try {
      MethodHandle bootHandle = invokerHandle();
      MethodHandle collectorHandle = bootHandle.asCollector(Object[].class, dynamicType.parameterCount());
      MethodHandle insertedHandle = MethodHandles.insertArguments(collectorHandle, 0, lookup, callSite, typeString, dynamicType);
      MethodHandle targetHandle = MethodHandles.explicitCastArguments(insertedHandle, dynamicType);
      callSite.setTarget(targetHandle);
      return callSite;
    } catch (Exception ex) {
      StringBuilder errorMessage = new StringBuilder();
      errorMessage.append("").append(" : ").append(typeString).append(" : ").append(dynamicType.toString());
      throw new RuntimeException(errorMessage.toString(), ex);
    }
  }

  private static Field findDeclaredField(Class<?> targetClass, String name, Class<?> fieldType) {
    Field[] fields = targetClass.getDeclaredFields();
    for (Field f : fields) {
      if (f.getName().equals(name) && f.getType() == fieldType) {
        return f;
      }
    }
    return null;
  }

  private static void initTables() {
    resolvedCache[0] = "";
    resolvedCache[1] = int.class;
    encodedNames[1] = "java/lang/Integer";
    resolvedCache[2] = "";
    resolvedCache[3] = "";
    resolvedCache[4] = "";
  }

  private static int decodeEntry(final long packedId) {
    int entryIndex = (int) (packedId >>> 46);
    Object cached = resolvedCache[entryIndex];
    if (encodedNames[entryIndex] != null || !(cached instanceof String)) {
      return entryIndex;
    }
    int base = getBaseOffset(packedId);
    int[] bytes = new int[6];
    int i = 0;
    while (i < 6) {
      bytes[i] = (int) (packedId >>> (7 * (5 - i)) & 0x7FL) - base;
      if (bytes[i] < 0) {
        bytes[i] += 128;
      }
      i++;
    }
    char[] chars = ((String) cached).toCharArray();
    i = 0;
    while (i < chars.length) {
      int bv = bytes[i % bytes.length];
      if (bv == 0) {
        break;
      }
      chars[i] ^= bv;
      i++;
    }
    encodedNames[entryIndex] = new String(chars);
    return entryIndex;
  }

  private static int getBaseOffset(long packedId) {
    switch ((int) (packedId >>> 42 & 0x3FL)) {
      case 0:
        return 11;
      case 1:
        return 36;
      case 2:
        return 5;
      case 3:
        return 47;
      case 4:
        return 26;
      case 5:
        return 50;
      case 6:
        return 32;
      case 7:
        return 41;
      case 8:
        return 19;
      case 9:
        return 42;
      case 10:
        return 7;
      case 11:
        return 54;
      case 12:
        return 15;
      case 13:
        return 55;
      case 14:
        return 63;
      case 15:
        return 27;
      case 16:
        return 57;
      case 17:
        return 59;
      case 18:
        return 1;
      case 19:
        return 45;
      case 20:
        return 60;
      case 21:
        return 2;
      case 22:
        return 28;
      case 23:
        return 52;
      case 24:
        return 20;
      case 25:
        return 18;
      case 26:
        return 14;
      case 27:
        return 9;
      case 28:
        return 39;
      case 29:
        return 30;
      case 30:
        return 48;
      case 31:
        return 17;
      case 32:
        return 8;
      case 33:
        return 56;
      case 34:
        return 0;
      case 35:
        return 25;
      case 36:
        return 23;
      case 37:
        return 49;
      case 38:
        return 22;
      case 39:
        return 3;
      case 40:
        return 51;
      case 41:
        return 29;
      case 42:
        return 46;
      case 43:
        return 35;
      case 44:
        return 21;
      case 45:
        return 38;
      case 46:
        return 43;
      case 47:
        return 13;
      case 48:
        return 31;
      case 49:
        return 12;
      case 50:
        return 44;
      case 51:
        return 4;
      case 52:
        return 61;
      case 53:
        return 53;
      case 54:
        return 58;
      case 55:
        return 16;
      case 56:
        return 10;
      case 57:
        return 6;
      case 58:
        return 62;
      case 59:
        return 40;
      case 60:
        return 34;
      case 61:
        return 24;
      case 62:
        return 37;
      default:
        break;
    }
    return 33;
  }

  private static Method findDeclaredMethod(Class<?> targetClass, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
    Method[] methods = targetClass.getDeclaredMethods();
    for (Method m : methods) {
      if (m.getName().equals(name) && m.getReturnType() == returnType) {
        Class<?>[] candidateParams = m.getParameterTypes();
        if (candidateParams.length == paramCount) {
          boolean matches = true;
          for (int p = 0; p < paramCount; p++) {
            if (candidateParams[p] != paramTypes[p]) {
              matches = false;
              break;
            }
          }
          if (matches) {
            return m;
          }
        }
      }
    }
    return null;
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }

  private static String startLogText(int id, long key) {
    CallSiteCell localCs = (CallSiteCell) CallSiteCell.cells.get(0);
    if (localCs == null) {
      try {
        Object callSite = CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLongType());
        localCs = CallSiteCell.keep(0, callSite, null);
      } catch (LinkageError le) {
        localCs = CallSiteCell.keep(0, null, le);
      }
    }
    try {
      return (String) ((CallSite) localCs.get()).getTarget().invokeExact(id, key);
    } catch (Throwable ex) {
      throw CallSiteCell.pass(ex);
    }
  }

  private static MethodHandle bootstrapHandle() {
    CallSiteCell localCs = (CallSiteCell) CallSiteCell.cells.get(1);
    if (localCs == null) {
      try {
        MethodHandle bootstrap = MethodHandles.lookup()
            .findStatic(DynamicLinker49.class, "", bootstrapType());
        localCs = CallSiteCell.keep(1, bootstrap, null);
      } catch (ReflectiveOperationException roe) {
        localCs = CallSiteCell.keep(1, null, CallSiteCell.failure(roe));
      } catch (LinkageError le) {
        localCs = CallSiteCell.keep(1, null, le);
      }
    }
    return (MethodHandle) localCs.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }

  private static MethodType stringLongType() {
    return MethodType.methodType(String.class, new Class[] { int.class, long.class });
  }

  private static String launchText(int id, long key) {
    CallSiteCell localCs = (CallSiteCell) CallSiteCell.cells.get(2);
    if (localCs == null) {
      try {
        Object callSite = CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLongType());
        localCs = CallSiteCell.keep(2, callSite, null);
      } catch (LinkageError le) {
        localCs = CallSiteCell.keep(2, null, le);
      }
    }
    try {
      return (String) ((CallSite) localCs.get()).getTarget().invokeExact(id, key);
    } catch (Throwable ex) {
      throw CallSiteCell.pass(ex);
    }
  }

  private static String unplayableLogText(int id, long key) {
    CallSiteCell localCs = (CallSiteCell) CallSiteCell.cells.get(3);
    if (localCs == null) {
      try {
        Object callSite = CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLongType());
        localCs = CallSiteCell.keep(3, callSite, null);
      } catch (LinkageError le) {
        localCs = CallSiteCell.keep(3, null, le);
      }
    }
    try {
      return (String) ((CallSite) localCs.get()).getTarget().invokeExact(id, key);
    } catch (Throwable ex) {
      throw CallSiteCell.pass(ex);
    }
  }

  private static MethodHandle invokerHandle() {
    CallSiteCell localCs = (CallSiteCell) CallSiteCell.cells.get(4);
    if (localCs == null) {
      try {
        MethodHandle bootstrap = MethodHandles.lookup()
            .findStatic(DynamicLinker49.class, "", invokeType());
        localCs = CallSiteCell.keep(4, bootstrap, null);
      } catch (ReflectiveOperationException roe) {
        localCs = CallSiteCell.keep(4, null, CallSiteCell.failure(roe));
      } catch (LinkageError le) {
        localCs = CallSiteCell.keep(4, null, le);
      }
    }
    return (MethodHandle) localCs.get();
  }

  private static MethodType invokeType() {
    return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
  }

  private static final class CallSiteCell {
    static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(5);
    final Object value;
    final LinkageError error;

    CallSiteCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteCell keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new CallSiteCell(value, error));
      return (CallSiteCell) cells.get(index);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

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
      } catch (Error err) {
        throw err;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error err) {
        throw err;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    static LinkageError failure(ReflectiveOperationException roe) {
      if (roe.getCause() instanceof LinkageError) {
        return (LinkageError) roe.getCause();
      }
      LinkageError result = new IncompatibleClassChangeError(roe.getMessage());
      if (roe instanceof IllegalAccessException) {
        result = new IllegalAccessError(roe.getMessage());
      }
      if (roe instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(roe.getMessage());
      }
      if (roe instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(roe.getMessage());
      }
      result.initCause(roe.getCause() == null ? roe : roe.getCause());
      return result;
    }

    static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
      throw (T) ex;
    }
  }
  static {
    resolvedCache = new Object[0x05];
    encodedNames = new String[0x05];
    initTables();
  }
}
