/*
 * Reads an int through a typed binding that the constructor builds from a name produced by
 * decodeText, and carries its own linking layer for that decoding. decodeText gets its String from
 * a lazily linked CallSite held in LinkCell slot 0. bootstrapCallSite and bootstrapInvoke have the
 * shapes that linkerType and invokerType describe. Together they install a MutableCallSite whose
 * first call resolves a field or method from a packed long key and then relinks the site.
 * Resolution runs through resolveHandle149, then resolveMethod137 or resolveField157, then
 * resolveClass158 and decodeEntry. All of them share resolvedCache36 and decodedStrings, whose
 * slots move from encoded text to decoded text to a resolved Class, Field or Method.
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

public class CallSiteLinker13
  extends AbstractBridge
{
  /**
   * Built once in the constructor; applyInt only reads through it.
   */
  private final Accessor2 intLinkage;
  
  public CallSiteLinker13()
  {
    super(Constants.BRIDGE_KEY);
    
    // If linking the decoding call site fails, the LinkageError is cached in LinkCell slot 0, and
    // every later construction throws that same error.
    this.intLinkage = newTypedBinding(decodeText(1237, 328126400856324L), true, Integer.TYPE);
  }
  
  public int applyInt(Object target)
  {
    return this.intLinkage.getInt(target);
  }
  
  /**
   * Static and shared by every instance; getCheckCode reads it through getMode.
   */
  private static int mode = 0;
  
  public static void setMode(int value)
  {
    mode = value;
  }
  
  public static int getMode()
  {
    return mode;
  }
  
  /**
   * A String slot is still encoded; any other object is treated as already resolved and is
   * returned by a cast. Slot 1 is preset to Integer.TYPE.
   */
  private static final Object[] resolvedCache36 = new Object[5];
  /**
   * Parallel to resolvedCache36 and filled at most once per slot by decodeEntry; slot 1 is preset.
   */
  private static final String[] decodedStrings = new String[5];
  /**
   * Holds one link outcome, either a value or the LinkageError that stopped linking, so a failed
   * link fails the same way on every later call.
   */
  private static final class LinkCell {
    /**
     * Slot 0 holds the decodeText call site, slot 1 the linkHandle0 handle, and slot 2 the
     * linkHandle1 handle.
     */
    static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray(3);
    final Object value;
    final LinkageError error;
    
    LinkCell(Object value, LinkageError error) {
      this.value = value;this.error = error;
    }
    
    static LinkCell keep(int cell, Object value, LinkageError error) {
      // compareAndSet only fills an empty slot, so when threads race the first stored cell wins
      // and each caller reads that one back.
      cells.compareAndSet(cell, null, new LinkCell(value, error));
      return (LinkCell)cells.get(cell);
    }
    
    Object get() throws LinkageError {
      if (this.error != null) {
        // Rethrows the cached instance itself, not a new error.
        throw this.error;
      }
      return this.value;
    }
    
    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments follows bootstrap order (Lookup, name, type), so index 2 is the requested
        // MethodType. An inexact target would make a later invokeExact fail.
        if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }
    
    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try {
        // Rejects any bootstrap that cannot take a Lookup first plus at least one more argument.
        if ((bootstrap.type().parameterCount() < 2) || 
        
          (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        Object result = bootstrap.invokeWithArguments(arguments);
        // Passing the result through an identity handle for the class in arguments[2] checks it
        // against that type and unboxes it when the class is primitive. A mismatch surfaces as
        // BootstrapMethodError.
        return MethodHandles.identity((Class)arguments[2]).invoke(result);
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }
    
    static LinkageError failure(ReflectiveOperationException thrown) {
      // A cause that is already a LinkageError is returned as it is.
      if ((thrown.getCause() instanceof LinkageError)) {
        return (LinkageError)thrown.getCause();
      }
      // The three instanceof tests cover disjoint exception types, so at most one of them replaces
      // the default. For example, NoSuchFieldException becomes NoSuchFieldError, and
      // ClassNotFoundException stays IncompatibleClassChangeError.
      IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
      if ((thrown instanceof IllegalAccessException)) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchMethodException)) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchFieldException)) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }
    
    /**
     * After erasure the cast does nothing, and T is inferred as unchecked at the call site. The
     * original throwable, checked or not, therefore propagates unchanged without a throws clause;
     * the return type only lets callers write throw.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
    {
      throw (T) thrown;
    }
  }
  
  // Decodes the cached string of the entry chosen by the key's top bits, using the key's lower bits as XOR mask.
  private static int decodeEntry(long key)
  {
    // The bits from 46 upward pick the slot, so only keys giving 0 to 4 fit these five-slot
    // arrays.
    int index = (int)(key >>> 46);
    if (decodedStrings[index] != null) {
      return index;
    }
    Object cached = resolvedCache36[index];
    // A slot that is already resolved or preset needs no decoding.
    if (!(cached instanceof String)) {
      return index;
    }
    int shift;
    // Bits 42 to 47 form a six-bit selector that picks an offset; selector 63 takes the default.
    switch ((int)(key >>> 42 & 0x3F)) {
    case 0:  shift = 0; break;
    case 1:  shift = 1; break;
    case 2:  shift = 50; break;
    case 3:  shift = 18; break;
    case 4:  shift = 55; break;
    case 5:  shift = 4; break;
    case 6:  shift = 54; break;
    case 7:  shift = 45; break;
    case 8:  shift = 38; break;
    case 9:  shift = 28; break;
    case 10:  shift = 32; break;
    case 11:  shift = 8; break;
    case 12:  shift = 47; break;
    case 13:  shift = 56; break;
    case 14:  shift = 13; break;
    case 15:  shift = 29; break;
    case 16:  shift = 16; break;
    case 17:  shift = 33; break;
    case 18:  shift = 36; break;
    case 19:  shift = 3; break;
    case 20:  shift = 41; break;
    case 21:  shift = 17; break;
    case 22:  shift = 25; break;
    case 23:  shift = 61; break;
    case 24:  shift = 12; break;
    case 25:  shift = 44; break;
    case 26:  shift = 37; break;
    case 27:  shift = 43; break;
    case 28:  shift = 11; break;
    case 29:  shift = 30; break;
    case 30:  shift = 31; break;
    case 31:  shift = 6; break;
    case 32:  shift = 19; break;
    case 33:  shift = 9; break;
    case 34:  shift = 35; break;
    case 35:  shift = 48; break;
    case 36:  shift = 21; break;
    case 37:  shift = 62; break;
    case 38:  shift = 15; break;
    case 39:  shift = 52; break;
    case 40:  shift = 34; break;
    case 41:  shift = 42; break;
    case 42:  shift = 51; break;
    case 43:  shift = 63; break;
    case 44:  shift = 27; break;
    case 45:  shift = 53; break;
    case 46:  shift = 26; break;
    case 47:  shift = 23; break;
    case 48:  shift = 59; break;
    case 49:  shift = 58; break;
    case 50:  shift = 60; break;
    case 51:  shift = 10; break;
    case 52:  shift = 46; break;
    case 53:  shift = 2; break;
    case 54:  shift = 14; break;
    case 55:  shift = 7; break;
    case 56:  shift = 24; break;
    case 57:  shift = 5; break;
    case 58:  shift = 49; break;
    case 59:  shift = 39; break;
    case 60:  shift = 20; break;
    case 61:  shift = 57; break;
    case 62:  shift = 40; break;
      default:  shift = 22;
    }
    int offset = shift;
    int[] mask = new int[6];
    // Each mask value is a 7-bit group of the key, with n=0 at bits 35 to 41 down to n=5 at bits 0
    // to 6, minus the offset and wrapped into 0..127. For example, group 5 with offset 50 gives
    // -45, which becomes 83.
    for (int n = 0; n < 6; n++) {
      int value = (int)(key >>> 7 * (5 - n) & 0x7F) - offset;
      if (value < 0) {
        value += 128;
      }
      mask[n] = value;
    }
    char[] chars = ((String)cached).toCharArray();
    // The six mask values repeat cyclically, so char 6 uses mask[0]. The first zero mask value
    // stops the loop and leaves the remaining chars as stored.
    for (int n = 0; n < chars.length; n++) {
      int value = mask[(n % mask.length)];
      if (value == 0) {
        break;
      }
      chars[n] = ((char)(chars[n] ^ value));
    }
    // Once cached, the slot returns early for any later key, whatever that key's mask bits are.
    decodedStrings[index] = new String(chars);
    return index;
  }
  
  /**
   * Runs from the static block before any lookup. Because slot 1 holds a Class rather than a
   * String, resolveClass158 returns it directly without calling Class.forName.
   */
  private static void initStrings()
  {
    Object[] cache = resolvedCache36;
    cache[0] = "";
    cache[1] = Integer.TYPE;
    decodedStrings[1] = "java/lang/Integer";
    cache[2] = "";
    cache[3] = "";
    cache[4] = "";
  }
  
  static
  {
    initStrings();
    // The initializer for mode appears earlier in the text, so mode is still 0 here. getCheckCode
    // therefore returns 71, and setMode(36) is not called.
    if (getCheckCode() == 0) setMode(36);
  }
  
  /**
   * Returns 71 while mode is 0 and 0 for any other mode.
   */
  public static int getCheckCode() {
    int current = getMode();
    try {
      if (current == 0) return 71; return 0;
    } catch (LinkFailure failure) {
      throw passThrough(failure);
    }
  }
  
  private static LinkFailure passThrough(LinkFailure failure)
  {
    return failure;
  }
  
  private static String decodeText(int index, long key) {
    LinkCell linked = LinkCell.cells.get(0);
    if (linked == null) {
      try {
        linked = LinkCell.keep(0, 
          LinkCell.site(linkHandle0(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError error) {
        linked = LinkCell.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the call's types to match the target exactly: the int and long arguments
      // plus the String cast give (int,long)String.
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      // Anything the decoding target throws propagates unchanged.
      throw LinkCell.pass(thrown);
    }
  }
  
  private static MethodHandle linkHandle0()
  {
    LinkCell linked = LinkCell.cells.get(1);
    if (linked == null) {
      try {
        linked = LinkCell.keep(1, 
        
          MethodHandles.lookup().findStatic(CallSiteLinker13.class, "", linkerType()), null);
      } catch (ReflectiveOperationException error) {
        // A reflective failure is turned into a LinkageError and cached, so every later call
        // throws that same error.
        linked = LinkCell.keep(1, null, LinkCell.failure(error));
      } catch (LinkageError error) {
        linked = LinkCell.keep(1, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  /**
   * Has the shape (Lookup, String, MethodType) returning CallSite, the same as bootstrapCallSite.
   */
  private static MethodType linkerType()
  {
    Class[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, parameters);
  }
  
  private static MethodType decodeType()
  {
    Class[] parameters = { Integer.TYPE, Long.TYPE };
    return MethodType.methodType(String.class, parameters);
  }
  
  private static MethodHandle linkHandle1()
  {
    LinkCell linked = LinkCell.cells.get(2);
    if (linked == null) {
      try {
        linked = LinkCell.keep(2, 
        
          MethodHandles.lookup().findStatic(CallSiteLinker13.class, "", invokerType()), null);
      } catch (ReflectiveOperationException error) {
        linked = LinkCell.keep(2, null, LinkCell.failure(error));
      } catch (LinkageError error) {
        linked = LinkCell.keep(2, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  /**
   * Has the same parameter and return shape as bootstrapInvoke.
   */
  private static MethodType invokerType()
  {
    Class[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
    return MethodType.methodType(Object.class, parameters);
  }
  


  /**
   * Gives the site a first target that packs the call's arguments into an Object[] and prepends
   * lookup, site, name and type. For example, with type (Object,long)int, the collected handle
   * becomes (Object,Object)Object, and explicitCastArguments boxes the long and unboxes the
   * result.
   */
  private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type)
  {
    MutableCallSite site = new MutableCallSite(type);
    try {
      MethodHandle invoker = linkHandle1();
      MethodHandle collector = invoker

        .asCollector(Object[].class, type.parameterCount());
      MethodHandle bound = MethodHandles.insertArguments(collector, 0, new Object[] { lookup, site, name, type });
      MethodHandle adapted = MethodHandles.explicitCastArguments(bound, type);
      site.setTarget(adapted);
      return site; } catch (Exception e) {
      throw new RuntimeException("" + " : " + name + " : " + type
        .toString(), e);
    }
  }
  
  private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
    try {
      // Every call through such a site must end with a long key, which arrives boxed after
      // collection.
      long key = ((Long)arguments[(arguments.length - 1)]).longValue();
      MethodHandle handle = resolveHandle149(lookup, site, name, type, key);
      // Relinking before invoking means later calls skip this method, while the current call still
      // completes through the spread invocation below.
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));
      // The resolved handle takes arguments.length parameters because resolveHandle149 appended a
      // trailing long, so the key is accepted and ignored.
      return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }
  
  // The first character of the name selects the kind of member handle to look up.
  private static MethodHandle resolveHandle149(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
    // An empty name makes charAt throw, and that exception is turned into the RuntimeException
    // below.
    char c = name.charAt(0);
    Object unused = null;
    Field field = null;
    Method method = null;
    try {
      MethodHandle handle;
      if ((c != 'É') && (c != 'U') && (c != 'î') && (c != 'å')) {
        method = resolveMethod137(key);
        Class declaringClass = method.getDeclaringClass();
        String memberName = method.getName();
        Class returnType = method.getReturnType();
        Class[] parameterTypes = method.getParameterTypes();
        MethodType methodType = MethodType.methodType(returnType, parameterTypes);

        if (c == 'g') {
          handle = lookup.findVirtual(declaringClass, memberName, methodType);
        } else if (c == 'T') {
          handle = lookup.findStatic(declaringClass, memberName, methodType);
        } else {
          // Any other char uses findSpecial with the declaring class as special caller, which the
          // lookup must be permitted to use.
          handle = lookup.findSpecial(declaringClass, memberName, methodType, declaringClass);
        }
      } else {
        field = resolveField157(key);
        Class declaringClass = field.getDeclaringClass();
        String memberName = field.getName();
        Class fieldType = field.getType();
        if (c == 'É') {
          handle = lookup.findGetter(declaringClass, memberName, fieldType);
        } else if (c == 'U') {
          handle = lookup.findSetter(declaringClass, memberName, fieldType);
        } else if (c == 'î') {
          handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
        } else {
          handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
        }
      }
      // Appends a long parameter after the member's own parameters so the handle matches type,
      // whose last parameter is the key. For example, (Owner,int)void becomes
      // (Owner,int,long)void.
      return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[] { Long.TYPE });
    } catch (Exception e) {
      // The message names the exception class, the member if it was resolved, and the exception
      // text; the exception itself is not attached as a cause.
      StringBuilder builder = new StringBuilder();builder.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
      throw new RuntimeException(builder.toString());
    }
  }
  
  /**
   * Searches only the declared fields of this type, of any access, and needs an exact name and
   * identical type.
   */
  private static Field findDeclaredField(Class type, String name, Class fieldType)
  {
    Field[] fields = type.getDeclaredFields();
    for (int i = 0; i < fields.length; i++) {
      if ((fields[i].getName().equals(name)) && 
        (fields[i].getType() == fieldType)) return fields[i];
    }
    return null;
  }
  
  private static Field resolveField157(long key)
  {
    int index = decodeEntry(key);
    Object cached = resolvedCache36[index];
    if ((cached instanceof String)) {
      String spec = decodedStrings[index];
      // The spec holds three parts split by char code 8: an owner key, a name and a type key, with
      // both keys in base 36. For example, "1x", "count", "2f" gives owner key 69 and type key 87.
      int start = -1;int end = spec.indexOf(8, start + 1);
      Class owner = resolveClass158(Long.parseLong(spec.substring(start + 1, end), 36));
      int nameStart = end;end = spec.indexOf(8, nameStart + 1);
      String name = spec.substring(nameStart + 1, end);
      Class fieldType = resolveClass158(Long.parseLong(spec.substring(end + 1), 36));


      // The search checks the current class's declared fields, then its interfaces depth first,
      // then moves to its superclass and stops after java.lang.Object.
      Class current = owner;
      while (true) { Field field = findDeclaredField(current, name, fieldType);
        // Storing the Field over the String lets later calls for this slot return straight from
        // the cast below.
        if (field != null) { resolvedCache36[index] = field; return field; }
        Class[] interfaces = current.getInterfaces();
        if (interfaces != null) {
          for (int i = 0; i < interfaces.length; i++) {
            Field inherited = findFieldInInterfaces(interfaces[i], name, fieldType);
            if (inherited != null) { resolvedCache36[index] = inherited; return inherited; }
          }
        }
        if (current.getName().equals("java.lang.Object")) {
          break;
        }
        current = current.getSuperclass();
        // getSuperclass yields null for interfaces and primitives, so the walk continues from a
        // class resolved from a fixed key.
        if (current == null) { current = resolveClass158(231749920059607L);
        }
      }
      StringBuffer buffer = new StringBuffer();buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
      throw new RuntimeException(buffer.toString());
    }
    return (Field)cached;
  }
  
  private static Field findFieldInInterfaces(Class type, String name, Class fieldType)
  {
    Field field = findDeclaredField(type, name, fieldType);
    if (field != null) { return field;
    }
    Class[] interfaces = type.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        Field inherited = findFieldInInterfaces(interfaces[i], name, fieldType);
        if (inherited != null) return inherited;
      }
    }
    return null;
  }
  
  /**
   * A decoded name is loaded with Class.forName and cached; a load failure becomes a
   * RuntimeException that carries only the text.
   */
  private static Class resolveClass158(long key)
  {
    Object unused = null;
    int index = decodeEntry(key);
    Object cached = resolvedCache36[index];
    Class resolved;
    try {
      if ((cached instanceof String)) {
        resolved = Class.forName(decodedStrings[index]);
        resolvedCache36[index] = resolved;
        return resolved;
      }
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
    resolved = (Class)cached;
    return resolved;
  }
  
  /**
   * A match needs an equal name, an identical return type, an equal count and identical parameter
   * types; the first match in getDeclaredMethods order wins.
   */
  private static Method findDeclaredMethod(Class type, String name, Class returnType, int paramCount, Class[] paramTypes)
  {
    Method[] methods = type.getDeclaredMethods();
    for (int j = 0; j < methods.length; j++) {
      if ((methods[j].getName().equals(name)) && 
        (methods[j].getReturnType() == returnType)) {
        Class[] candidateTypes = methods[j].getParameterTypes();
        if (candidateTypes.length == paramCount) {
          int matches = 1;
          for (int i = 0; i < paramCount; i++) {
            if (candidateTypes[i] != paramTypes[i]) {
              matches = 0;
              break;
            }
          }
          if (matches != 0) return methods[j];
        }
      }
    }
    return null;
  }
  
  private static Method findMethodInInterfaces(Class type, String name, Class returnType, int paramCount, Class[] paramTypes)
  {
    Method method = findDeclaredMethod(type, name, returnType, paramCount, paramTypes);
    if (method != null) { return method;
    }
    Class[] interfaces = type.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        Method inherited = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
        if (inherited != null) return inherited;
      }
    }
    return null;
  }
  
  private static Method resolveMethod137(long key)
  {
    int index = decodeEntry(key);
    Object cached = resolvedCache36[index];
    if ((cached instanceof String)) {
      String spec = decodedStrings[index];
      int pos = -1;int end = spec.indexOf(8, pos + 1);
      Class owner = resolveClass158(Long.parseLong(spec.substring(pos + 1, end), 36));
      int nameStart = end;end = spec.indexOf(8, nameStart + 1);
      String name = spec.substring(nameStart + 1, end);
      int typeCount = -1;
      pos = end;
      // Counts the separators after the one that ends the name. Every type key, the last included,
      // is followed by a separator, so "a","b","c" each followed by one gives typeCount 3 and
      // paramCount 2.
      do { typeCount++; pos++;
      }
      while ((pos = spec.indexOf(8, pos)) > -1);
      int paramCount = typeCount - 1;
      Class[] paramTypes = new Class[paramCount];
      Class returnType = null;
      pos = end + 1;
      for (int n = 0; n < typeCount; n++) {
        end = spec.indexOf(8, pos);
        // Each parsed type passes through returnType, so it ends as the last key, while the
        // earlier keys fill paramTypes.
        returnType = resolveClass158(Long.parseLong(spec.substring(pos, end), 36));
        if (n < paramCount) paramTypes[n] = returnType;
        pos = end + 1;
      }
      // The first pass checks declared methods up the superclass chain; when getSuperclass returns
      // null, it resolves the fixed-key class and ends the pass.
      Class current = owner;
      while (true) { Method method = findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
        if (method != null) { resolvedCache36[index] = method; return method; }
        if (current.getName().equals("java.lang.Object")) break;
        current = current.getSuperclass();
        if (current == null) { resolveClass158(231749920059607L);
          break;
        }
      }
      // The second pass checks the interfaces of the owner and of each superclass, depth first.
      current = owner;
      while (true) {
        Class[] interfaces = current.getInterfaces();
        if (interfaces != null) {
          for (int i = 0; i < interfaces.length; i++) {
            Method inherited = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
            if (inherited != null) { resolvedCache36[index] = inherited; return inherited; }
          }
        }
        if (current.getName().equals("java.lang.Object")) break;
        current = current.getSuperclass();
        if (current == null) { current = resolveClass158(231749920059607L);
        }
      }
      // The message spells out the expected signature, for example "NoSuchMethodException in Owner
      // int run(long, int)".
      StringBuffer buffer = new StringBuffer();buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');end = 0;
      while (end < paramCount) { buffer.append(paramTypes[end].getName());
        if (++end < paramCount) buffer.append(", ");
      }
      buffer.append(')');
      throw new RuntimeException(buffer.toString());
    }
    return (Method)cached;
  }
  
  /**
   * Works like LinkCell.pass: the throwable is rethrown unchanged, and the return type only lets
   * callers write throw.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
