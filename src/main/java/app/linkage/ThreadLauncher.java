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

class ThreadLauncher implements TextSubmitListener
{
  final SavedProfile context;
  final TextPanel listener;
  final InfoPanel source;
  
  private static final Object[] cachedValues;
  private static final String[] encodedNames;
  
  static
  {
    cachedValues = new Object[7];
    encodedNames = new String[cachedValues.length];
    
    initTables();
  }
  
  ThreadLauncher(InfoPanel source, SavedProfile context, TextPanel listener)
  {
    this.source = source;
    this.context = context;
    this.listener = listener;
  }
  
  @Override
  public void onTextSubmit(final int a, final int b, final int c)
  {
    callVoid(context.getUuid().toString(), 352727434859613L);
    listener.setText(callString(5560, 475975099077696L));
    new LinkerThread(this).start();
  }
  
  // The first character of the call name selects the kind of member handle to build.
  private static MethodHandle createHandle
    (MethodHandles.Lookup lookup, MutableCallSite site, String callName, MethodType type, long key)
  {
    Field field = null;
    Method method = null;
    char kind = callName.charAt(0);
    
    MethodHandle handle = null;
    try {
      if (kind != '\u00ee' && kind != '\u00c7' && kind != 'r' && kind != 'i') {
        method = resolveMethod(key);
        Class<?> owner = method.getDeclaringClass();
        String memberName = method.getName();
        
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (kind == '\u00db') {
          handle = lookup.findVirtual(owner, memberName, methodType);
        }
        else 
        {
          if (kind == '\u00c5') {
            handle = lookup.findStatic(owner, memberName, methodType);
          }
          else {
            handle = lookup.findSpecial(owner, memberName, methodType, owner);
          }
        } }
      else {
        field = resolveField(key);
        Class<?> owner = field.getDeclaringClass();
        String memberName = field.getName();
        
        Class<?> fieldType = field.getType();
        if (kind == '\u00ee') {
          handle = lookup.findGetter(owner, memberName, fieldType);
        }
        else 
        {
          if (kind == '\u00c7') {
            handle = lookup.findSetter(owner, memberName, fieldType);
          }
          else if (kind == 'r') {
            handle = lookup.findStaticGetter(owner, memberName, fieldType);
          }
          else {
            handle = lookup.findStaticSetter(owner, memberName, fieldType);
          }
        }
      }
      handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[] { long.class });
    }
    catch (Exception ex) {
      StringBuilder message = new StringBuilder();
      message.append(ex.getClass().getName());
      message.append(" : ");
      message.append(field != null ? field.toString() : method != null ? method.toString() : " null ");
      message.append(" : ");
      message.append(ex.toString());
      throw new RuntimeException(message.toString());
    }
    
    return handle;
  }
  
  private static Object invokeBootstrap
    (MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, Object[] args)
  { 
    try {
      MethodHandle handle = createHandle(caller, site, name, type, ((Long)args[ args.length - 1 ]).longValue());
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));
      return handle.asSpreader(Object[].class, args.length).invoke(args);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }
  
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
    MutableCallSite site = new MutableCallSite(methodType);
    try {
      MethodHandle mh = MethodHandles.insertArguments(invokerHandle(), 0, new Object[] { lookup, site, methodName, methodType });
      mh = mh.asCollector(Object[].class, methodType.parameterCount());
      site.setTarget(MethodHandles.explicitCastArguments(mh, methodType));
      return site;
    } catch (Exception ex) {
      throw new RuntimeException(new StringBuilder().append("").append(" : ").append(methodName).append(" : ").append(methodType.toString()).toString(), ex);
    }
  }
  
  private static Field findDeclaredField(Class<?> c, String name, Class<?> type)
  {
    Field[] declaredFields = c.getDeclaredFields();
    int i = 0; for (int length = declaredFields.length; i < length; i++) {
      Field field = declaredFields[i];
      if ((field.getName().equals(name)) && (field.getType() == type))
        return field;
    }
    return null;
  }
  
  private static void initTables()
  {
    cachedValues[0] = "";
    cachedValues[1] = "";
    cachedValues[2] = Void.TYPE;
    encodedNames[2] = "java/lang/Void";
    cachedValues[3] = Integer.TYPE;
    encodedNames[3] = "java/lang/Integer";
    cachedValues[4] = "";
    cachedValues[5] = "";
    cachedValues[6] = "";
  }
  
  // Decodes the table entry selected by the key once and returns its index.
  private static int decodeIndex(long key)
  {
    int index = (int)(key >>> 46);
    if (encodedNames[index] != null) {
      return index;
    }
    Object value = cachedValues[index];
    if (!(value instanceof String)) {
      return index;
    }
    int xorKey;
    
    int selector = (int)(key >>> 42 & 0x3F);
    
    switch (selector) {
    case 0: 
      xorKey = 34;
      break;
    case 1: 
      xorKey = 32;
      break;
    case 2: 
      xorKey = 59;
      break;
    case 3: 
      xorKey = 14;
      break;
    case 4: 
      xorKey = 30;
      break;
    case 5: 
      xorKey = 55;
      break;
    case 6: 
      xorKey = 48;
      break;
    case 7: 
      xorKey = 10;
      break;
    case 8: 
      xorKey = 25;
      break;
    case 9: 
      xorKey = 2;
      break;
    case 10: 
      xorKey = 8;
      break;
    case 11: 
      xorKey = 29;
      break;
    case 12: 
      xorKey = 61;
      break;
    case 13: 
      xorKey = 56;
      break;
    case 14: 
      xorKey = 22;
      break;
    case 15: 
      xorKey = 43;
      break;
    case 16: 
      xorKey = 27;
      break;
    case 17: 
      xorKey = 60;
      break;
    case 18: 
      xorKey = 12;
      break;
    case 19: 
      xorKey = 58;
      break;
    case 20: 
      xorKey = 4;
      break;
    case 21: 
      xorKey = 37;
      break;
    case 22: 
      xorKey = 40;
      break;
    case 23: 
      xorKey = 6;
      break;
    case 24: 
      xorKey = 0;
      break;
    case 25: 
      xorKey = 9;
      break;
    case 26: 
      xorKey = 52;
      break;
    case 27: 
      xorKey = 50;
      break;
    case 28: 
      xorKey = 19;
      break;
    case 29: 
      xorKey = 62;
      break;
    case 30: 
      xorKey = 31;
      break;
    case 31: 
      xorKey = 23;
      break;
    case 32: 
      xorKey = 11;
      break;
    case 33: 
      xorKey = 13;
      break;
    case 34: 
      xorKey = 7;
      break;
    case 35: 
      xorKey = 5;
      break;
    case 36: 
      xorKey = 47;
      break;
    case 37: 
      xorKey = 45;
      break;
    case 38: 
      xorKey = 35;
      break;
    case 39: 
      xorKey = 17;
      break;
    case 40: 
      xorKey = 26;
      break;
    case 41: 
      xorKey = 42;
      break;
    case 42: 
      xorKey = 20;
      break;
    case 43: 
      xorKey = 51;
      break;
    case 44: 
      xorKey = 63;
      break;
    case 45: 
      xorKey = 54;
      break;
    case 46: 
      xorKey = 53;
      break;
    case 47: 
      xorKey = 1;
      break;
    case 48: 
      xorKey = 16;
      break;
    case 49: 
      xorKey = 39;
      break;
    case 50: 
      xorKey = 44;
      break;
    case 51: 
      xorKey = 38;
      break;
    case 52: 
      xorKey = 28;
      break;
    case 53: 
      xorKey = 18;
      break;
    case 54: 
      xorKey = 57;
      break;
    case 55: 
      xorKey = 33;
      break;
    case 56: 
      xorKey = 49;
      break;
    case 57: 
      xorKey = 21;
      break;
    case 58: 
      xorKey = 41;
      break;
    case 59: 
      xorKey = 36;
      break;
    case 60: 
      xorKey = 15;
      break;
    case 61: 
      xorKey = 3;
      break;
    case 62: 
      xorKey = 46;
      break;
    default: 
      xorKey = 24;
      break;
    }
    
    int[] parts = new int[6];
    for (int i = 0; i < 6; i++) {
      int part = (int)(key >>> 7 * (5 - i) & 0x7F) - xorKey;
      if (part < 0) {
        part += 128;
      }
      parts[i] = part;
    }
    
    char[] data = ((String) value).toCharArray();
    for (int j = 0; j < data.length; j++)
    {
      int mask = parts[j % parts.length];
      if (mask == 0) {
        break;
      }
      data[j] = ((char) (data[j] ^ mask));
    }
    encodedNames[index] = new String(data);
    return index;
  }
  
  private static Method findDeclaredMethod(Class<?> c, String name, Class<?> ret, int paramCount, Class<?>[] paramTypes)
  {
    Method[] declaredMethods = c.getDeclaredMethods();
    int i = 0; for (int length = declaredMethods.length; i < length; i++) {
      Method method = declaredMethods[i];
      if ((method.getName().equals(name)) && (method.getReturnType() == ret))
      {
        Class<?>[] params = method.getParameterTypes();
        if (params.length == paramCount)
        {
          int j = 0; for (boolean matches = true; j < paramCount; j++)
            if (params[j] != paramTypes[j]) {
              matches = false;
              break;
            }
          if (j >= paramCount)
            return method;
        }
      }
    }
    return null;
  }
  
  private static <T extends Throwable> RuntimeException rethrow(Throwable rootCause)
    throws T
  {
    throw (T) rootCause;
  }
  
  private static void callVoid(String name, long key)
  {
    Linkage c = Linkage.cells.get(0);
    if (c == null) {
      try { c = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidCallType()), null);
      } catch (LinkageError cause) {
        c = Linkage.keep(0, null, cause);
      }
    }
    try { ((CallSite) c.get()).getTarget().invokeExact(name, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodHandle bootstrapHandle()
  {
    Linkage c = Linkage.cells.get(1);
    if (c == null) {
      try { c = Linkage.keep(1, MethodHandles.lookup().findStatic(ThreadLauncher.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException cause) {
        c = Linkage.keep(1, null, Linkage.failure(cause));
      }
      catch (LinkageError cause) {
        c = Linkage.keep(1, null, cause);
      }
    }
    return (MethodHandle)c.get();
  }
  
  private static java.lang.Class<?>[] bootstrapParams()
  {
    return new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
  }
  
  private static MethodType bootstrapType()
  {
    return MethodType.methodType(CallSite.class, bootstrapParams());
  }
  
  private static java.lang.Class<?>[] voidCallParams()
  {
    return new Class[] { String.class, Long.TYPE };
  }
  
  private static MethodType voidCallType()
  {
    return MethodType.methodType(Void.TYPE, voidCallParams());
  }
  
  private static String callString(int num, long key)
  {
    Linkage c = Linkage.cells.get(2);
    if (c == null) {
      try { c = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
      } catch (LinkageError cause) {
        c = Linkage.keep(2, null, cause);
      }
    }
    try { return (String) ((CallSite) c.get()).getTarget().invokeExact(num, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }
  
  private static java.lang.Class<?>[] stringCallParams()
  {
    return new Class[] { Integer.TYPE, Long.TYPE };
  }
  
  private static MethodType stringCallType()
  {
    return MethodType.methodType(String.class, stringCallParams());
  }
  
  // Entry format: owner class key, field name and type key, separated by '\b'.
  private static Field resolveField(long key)
  {
    int index = decodeIndex(key);
    Object value = cachedValues[index];
    if ((value instanceof String)) {
      String text = encodedNames[index];
      String delimiter = new String(new char[] { '\b' });
      
      int offset = 0;
      int length = 0;
      length = text.indexOf(delimiter.charAt(0), offset);
      Class<?> owner = resolveClass(Long.parseLong(text.substring(offset, length), 36));
      
      offset = length + 1;
      length = text.indexOf(delimiter.charAt(0), offset);
      String name = text.substring(offset, length);
      
      offset = length + 1;
      Class<?> type = resolveClass(Long.parseLong(text.substring(offset), 36));
      
      Class<?> current = owner;
      for (;;)
      {
        Field field = findDeclaredField(current, name, type);
        if (field != null) {
          cachedValues[index] = field;
          return field;
        }
        Class<?>[] ifaces = current.getInterfaces();
        if (ifaces != null) {
          for (Class<?> ifaceOwner : ifaces) {
            Field fieldFromIface = findFieldInHierarchy(ifaceOwner, name, type);
            if (fieldFromIface != null) {
              cachedValues[index] = fieldFromIface;
              return fieldFromIface;
            }
          }
        }
        
        if (current.getName().equals("java.lang.Object")) {
          StringBuffer sb = new StringBuffer();
          sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
          throw new RuntimeException(sb.toString());
        }
        current = current.getSuperclass();
        if (current == null) {
          current = resolveClass(315456341767191L);
        }
      }
    }
    return (Field)value;
  }
  
  private static Method findMethodInHierarchy(Class<?> startingPoint, String name, Class<?> ret, int paramCount, Class<?>[] paramTypes) {
    Class<?> owner = startingPoint;
    
    Method method = findDeclaredMethod(owner, name, ret, paramCount, paramTypes);
    if (method != null)
      return method;
    Class<?>[] ifaces = owner.getInterfaces();
    if (ifaces != null) {
      int i = 0; for (int count = ifaces.length; i < count; i++) {
        Method ifaceMethod = findMethodInHierarchy(ifaces[i], name, ret, paramCount, paramTypes);
        if (ifaceMethod != null)
          return ifaceMethod;
      }
    }
    return null;
  }
  
  private static MethodHandle invokerHandle()
  {
    Linkage c = Linkage.cells.get(3);
    if (c == null) {
      try { c = Linkage.keep(3, MethodHandles.lookup().findStatic(ThreadLauncher.class, "", invokerType()), null);
      } catch (ReflectiveOperationException cause) {
        c = Linkage.keep(3, null, Linkage.failure(cause));
      }
      catch (LinkageError cause) {
        c = Linkage.keep(3, null, cause);
      }
    }
    return (MethodHandle)c.get();
  }
  
  private static java.lang.Class<?>[] invokerParams()
  {
    return new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
  }
  
  private static MethodType invokerType()
  {
    return MethodType.methodType(Object.class, invokerParams());
  }
  
  private static Field findFieldInHierarchy(Class<?> startingPoint, String name, Class<?> type) {
    Class<?> owner = startingPoint;
    
    Field field = findDeclaredField(owner, name, type);
    if (field != null)
      return field;
    Class<?>[] ifaces = owner.getInterfaces();
    if (ifaces != null) {
      int i = 0; for (int count = ifaces.length; i < count; i++) {
        Field ifaceField = findFieldInHierarchy(ifaces[i], name, type);
        if (ifaceField != null)
          return ifaceField;
      }
    }
    return null;
  }
  
  private static Class<?> resolveClass(long key)
  {
    Class<?> result = null;
    int index = decodeIndex(key);
    Object value = cachedValues[index];
    try {
      if ((value instanceof String)) {
        result = Class.forName(encodedNames[index]);
        cachedValues[index] = result;
        return result;
      }
    } catch (Exception x) {
      throw new RuntimeException(x.toString());
    }
    result = (Class<?>)value;
    return result;
  }
  
  // Entry format: owner class key, method name, parameter type keys and return type key, separated by '\b'.
  private static Method resolveMethod(long key)
  {
    int index = decodeIndex(key);
    Object value = cachedValues[index];
    if ((value instanceof String)) {
      String text = encodedNames[index];
      String delimiter = new String(new char[] { '\b' });
      
      int segmentCount = 0;
      int offset = 0;
      int length = 0;
      length = text.indexOf(delimiter.charAt(0), offset);
      Class<?> owner = resolveClass(Long.parseLong(text.substring(offset, length), 36));
      
      offset = length + 1;
      length = text.indexOf(delimiter.charAt(0), offset);
      String name = text.substring(offset, length);
      segmentCount = -1;
      for (int i = length; i > -1; i = text.indexOf(delimiter.charAt(0), i + 1)) {
        segmentCount++;
      }
      Class<?>[] paramTypes = new Class[segmentCount - 1];
      Class<?> ret = null;
      offset = length + 1;
      for (int i = 0; i < segmentCount; i++) {
        length = text.indexOf(delimiter.charAt(0), offset);
        ret = resolveClass(Long.parseLong(text.substring(offset, length), 36));
        if (i < paramTypes.length) {
          paramTypes[i] = ret;
        }
        offset = length + 1;
      }
      Class<?> current = owner;
      for (;;)
      {
        Method method = findDeclaredMethod(current, name, ret, paramTypes.length, paramTypes);
        if (method != null) {
          cachedValues[index] = method;
          return method;
        }
        if (current.getName().equals("java.lang.Object")) {
          break;
        }
        current = current.getSuperclass();
        if (current == null) {
          resolveClass(315456341767191L);
          break;
        }
      }
      
      Class<?> hierarchyOwner = owner;
      for (;;)
      {
        Class<?>[] ifaces = hierarchyOwner.getInterfaces();
        if (ifaces != null) {
          int j = 0; for (int count = ifaces.length; j < count; j++) {
            Method ifaceMethod = findMethodInHierarchy(ifaces[j], name, ret, paramTypes.length, paramTypes);
            if (ifaceMethod != null) {
              cachedValues[index] = ifaceMethod;
              return ifaceMethod;
            }
          }
        }
        if (hierarchyOwner.getName().equals("java.lang.Object")) {
          break;
        }
        hierarchyOwner = hierarchyOwner.getSuperclass();
        if (hierarchyOwner == null) {
          hierarchyOwner = resolveClass(315456341767191L);
        }
      }
      
      StringBuffer sb = new StringBuffer();
      sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(ret.getName()).append(' ').append(name).append('(');
      int i = 0; for (int count = paramTypes.length; i < count; i++) {
        sb.append(paramTypes[i].getName());
        if (i + 1 < count)
          sb.append(", ");
      }
      sb.append(')');
      throw new RuntimeException(sb.toString());
    }
    return (Method)value;
  }
  
  private static final class Linkage
  {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
    final Object value;
    final LinkageError error;
    
    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }
    
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return (Linkage)cells.get(index);
    }
    
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }
    
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object candidate = bootstrap.invokeWithArguments(arguments);
        if (!(candidate instanceof CallSite)) {
          throw new ClassCastException();
        }
        
        if (!((CallSite)candidate).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return candidate;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }
    
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try
      {
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }
    
    static LinkageError failure(ReflectiveOperationException cause) {
      if ((cause.getCause() instanceof LinkageError)) {
        return (LinkageError)cause.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
      if ((cause instanceof IllegalAccessException)) error = new IllegalAccessError(cause.getMessage());
      if ((cause instanceof NoSuchMethodException)) error = new NoSuchMethodError(cause.getMessage());
      if ((cause instanceof NoSuchFieldException)) error = new NoSuchFieldError(cause.getMessage());
      error.initCause(cause.getCause() == null ? cause : cause.getCause());
      return error;
    }
    
    static <T extends Throwable> RuntimeException pass(Throwable thrown)
      throws T
    {
      throw (T) thrown;
    }
  }
}
