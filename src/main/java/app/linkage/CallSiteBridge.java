/*
 * Links dynamic call sites to fields and methods that it finds by reflection from packed long
 * keys. createCallSite gives each MutableCallSite a first target that routes the call, with its
 * arguments gathered into an array, to the static method found by invokeHandle. bootstrapAndInvoke
 * and createTargetHandle resolve the member, re-point the site at a direct handle and finish the
 * first call. Resolved classes, fields and methods are kept in the shared static arrays
 * resolvedCache and decodedNames, one slot per key. LinkageCell stores, once per slot, the lazily
 * built handles and sites, or the error raised while building them.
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

public class CallSiteBridge extends AbstractBridge {

  /**
   * Built when each instance is constructed, from a string that decodeString returns. decodeString
   * throws if its call site cannot be linked, so a linking failure also makes the constructor
   * fail.
   */
  private final Accessor2 dispatcher =
      newTypedBinding(decodeString(826, 305484137844066L), false,
          LinkedStrings.dispatchKey);

  /**
   * Each slot holds a String while its entry is unresolved, and the resolved Class, Field or
   * Method once resolved. The slot index comes from the key's top bits, so it must be 0 to 4.
   */
  private static final Object[] resolvedCache = new Object[5];
  /**
   * Decoded text for the matching slot of resolvedCache; a non-null entry means decoding is
   * already done.
   */
  private static final String[] decodedNames = new String[5];

  static {
    // Must run before any resolve call, because decodeIndex reads the slots that initTables fills.
    initTables();
  }

  public CallSiteBridge() {
    super(LinkedStrings.bridgeKey);
  }

  /**
   * A match needs the exact name, the identical return type, the same parameter count and an
   * identical class at each parameter position. Only members declared on owner are checked, and
   * the first match in getDeclaredMethods order wins. Returns null if nothing matches. types must
   * hold at least count entries.
   */
  private static Method findDeclaredMethod(Class owner, String name,
      Class returnType, int count, Class[] types) {
    Method[] methods = owner.getDeclaredMethods();
    for (int i = 0; i < methods.length; ++i) {
      Method method = methods[i];
      if (method.getName().equals(name) && method.getReturnType() == returnType) {
        Class[] parameterTypes = method.getParameterTypes();
        if (parameterTypes.length == count) {
          int j = 0;
          // Returns once all count parameters match, so count 0 matches at once; the first
          // mismatch breaks out and moves to the next method.
          while (true) {
            if (j >= count) {
              return method;
            }
            if (parameterTypes[j] != types[j]) {
              break;
            }
            ++j;
          }
        }
      }
    }
    return null;
  }

  /**
   * Matches on the exact name and the identical field type, among fields declared directly on
   * owner; returns null if none matches.
   */
  private static Field findDeclaredField(Class owner, String name,
      Class type) {
    Field[] fields = owner.getDeclaredFields();
    for (int i = 0; i < fields.length; ++i) {
      Field field = fields[i];
      if (field.getName().equals(name) && field.getType() == type) {
        return field;
      }
    }
    return null;
  }

  /**
   * The last argument must be the Long key, which chooses the member. The site is re-pointed
   * first, so later calls skip this path, and then this first call is completed by spreading args
   * into the new handle. Any Throwable, checked ones included, leaves unchanged through rethrow.
   */
  private static Object bootstrapAndInvoke(MethodHandles.Lookup lookup,
      MutableCallSite site, String name, MethodType type, Object[] args) {
    try {
      MethodHandle handle = createTargetHandle(lookup, site, name, type,
          ((Long) args[args.length - 1]).longValue());
      // explicitCastArguments adapts the handle's exact parameter and return types to the call
      // site's type, for example by boxing or casting references.
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));
      return (Object) handle.asSpreader(Object[].class, args.length)
          .invoke(args);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * The first target is the invokeHandle method with lookup, site, name and type bound in front
   * and every call argument collected into one Object[]. The outer explicitCastArguments turns the
   * collector's Object result back into the site's return type.
   */
  private static CallSite createCallSite(MethodHandles.Lookup lookup,
      String name, MethodType type) {
    MutableCallSite site = new MutableCallSite(type);
    try {
      site.setTarget(MethodHandles.explicitCastArguments(MethodHandles
          .insertArguments(
              invokeHandle().asCollector(Object[].class, type.parameterCount()),
              0, lookup, site, name, type), type));
      return site;
    } catch (Exception ex) {
      throw new RuntimeException(new StringBuilder().append("").append(" : ")
          .append(name).append(" : ").append(type.toString()).toString(), ex);
    }
  }

  // The first character of the name selects the kind of handle: field
  // getters/setters (static or not), virtual, static or special methods.
  private static MethodHandle createTargetHandle(MethodHandles.Lookup lookup,
      MutableCallSite site, String name, MethodType type, long key) {
    char kind = name.charAt(0);
    Field field = null;
    Method method = null;
    try {
      MethodHandle handle;
      // Codes 232, 186, 255 and 217 select an instance getter, an instance setter, a static getter
      // and a static setter, in that order.
      if (kind == 232 || kind == 186 || kind == 255 || kind == 217) {
        field = resolveField(key);
        Class owner = field.getDeclaringClass();
        String fieldName = field.getName();
        Class fieldType = field.getType();
        if (kind == 232) {
          handle = lookup.findGetter(owner, fieldName, fieldType);
        } else if (kind == 186) {
          handle = lookup.findSetter(owner, fieldName, fieldType);
        } else if (kind == 255) {
          handle = lookup.findStaticGetter(owner, fieldName, fieldType);
        } else {
          handle = lookup.findStaticSetter(owner, fieldName, fieldType);
        }
      } else {
        method = resolveMethod(key);
        Class owner = method.getDeclaringClass();
        String methodName = method.getName();
        MethodType methodType = MethodType.methodType(method.getReturnType(),
            method.getParameterTypes());
        // Code 87 gives a virtual handle and 205 a static one; every other code goes to
        // findSpecial, with owner as the special caller.
        if (kind == 87) {
          handle = lookup.findVirtual(owner, methodName, methodType);
        } else if (kind == 205) {
          handle = lookup.findStatic(owner, methodName, methodType);
        } else {
          handle = lookup.findSpecial(owner, methodName, methodType, owner);
        }
      }
      // The call site's last parameter is the key, which the member does not take. For a site type
      // (Object,int,long)Object, the handle gains an ignored long at index 2.
      return MethodHandles.dropArguments(handle, type.parameterCount() - 1,
          long.class);
    } catch (Exception ex) {
      // The message holds the exception class, the member if one was resolved (or " null "), and
      // the exception's own text.
      StringBuilder builder = new StringBuilder();
      builder.append(ex.getClass().getName()).append(" : ")
          .append(field != null ? field.toString()
              : (method != null ? method.toString() : " null "))
          .append(" : ").append(ex.toString());
      throw new RuntimeException(builder.toString());
    }
  }

  public Object dispatch(Object o) {
    return dispatcher.getObject(o);
  }

  // Decodes the table entry selected by the key once and caches the result.
  private static int decodeIndex(long key) {
    // The top 18 bits select the slot. A value of 5 or more throws ArrayIndexOutOfBoundsException.
    int index = (int) (key >>> 46);
    if (decodedNames[index] != null) {
      return index;
    }
    Object value = resolvedCache[index];
    // A non-String slot, such as slot 1 holding int.class, has nothing to decode.
    if (!(value instanceof String)) {
      return index;
    }
    int offset;
    // Bits 42 to 47 choose an offset from this 64-entry table; selector 63 reaches the default.
    switch ((int) (key >>> 42 & 63L)) {
    case 0:
      offset = 23;
      break;
    case 1:
      offset = 60;
      break;
    case 2:
      offset = 41;
      break;
    case 3:
      offset = 13;
      break;
    case 4:
      offset = 2;
      break;
    case 5:
      offset = 38;
      break;
    case 6:
      offset = 31;
      break;
    case 7:
      offset = 11;
      break;
    case 8:
      offset = 57;
      break;
    case 9:
      offset = 49;
      break;
    case 10:
      offset = 43;
      break;
    case 11:
      offset = 37;
      break;
    case 12:
      offset = 36;
      break;
    case 13:
      offset = 10;
      break;
    case 14:
      offset = 45;
      break;
    case 15:
      offset = 20;
      break;
    case 16:
      offset = 52;
      break;
    case 17:
      offset = 44;
      break;
    case 18:
      offset = 22;
      break;
    case 19:
      offset = 53;
      break;
    case 20:
      offset = 7;
      break;
    case 21:
      offset = 1;
      break;
    case 22:
      offset = 61;
      break;
    case 23:
      offset = 17;
      break;
    case 24:
      offset = 26;
      break;
    case 25:
      offset = 27;
      break;
    case 26:
      offset = 5;
      break;
    case 27:
      offset = 21;
      break;
    case 28:
      offset = 18;
      break;
    case 29:
      offset = 28;
      break;
    case 30:
      offset = 51;
      break;
    case 31:
      offset = 47;
      break;
    case 32:
      offset = 3;
      break;
    case 33:
      offset = 32;
      break;
    case 34:
      offset = 4;
      break;
    case 35:
      offset = 50;
      break;
    case 36:
      offset = 35;
      break;
    case 37:
      offset = 55;
      break;
    case 38:
      offset = 9;
      break;
    case 39:
      offset = 0;
      break;
    case 40:
      offset = 42;
      break;
    case 41:
      offset = 12;
      break;
    case 42:
      offset = 15;
      break;
    case 43:
      offset = 56;
      break;
    case 44:
      offset = 29;
      break;
    case 45:
      offset = 25;
      break;
    case 46:
      offset = 16;
      break;
    case 47:
      offset = 58;
      break;
    case 48:
      offset = 14;
      break;
    case 49:
      offset = 39;
      break;
    case 50:
      offset = 48;
      break;
    case 51:
      offset = 54;
      break;
    case 52:
      offset = 34;
      break;
    case 53:
      offset = 59;
      break;
    case 54:
      offset = 30;
      break;
    case 55:
      offset = 40;
      break;
    case 56:
      offset = 24;
      break;
    case 57:
      offset = 63;
      break;
    case 58:
      offset = 6;
      break;
    case 59:
      offset = 62;
      break;
    case 60:
      offset = 8;
      break;
    case 61:
      offset = 46;
      break;
    case 62:
      offset = 19;
      break;
    default:
      offset = 33;
      break;
    }
    int base = offset;
    int[] keys = new int[6];
    // Bits 35 down to 0 are read as six 7-bit groups, each less the offset, wrapped into 0..127.
    // With offset 23, a group of 10 gives 10 - 23 = -13, and -13 + 128 = 115.
    for (int k = 0; k < 6; ++k) {
      int part = (int) (key >>> 7 * (5 - k) & 127L) - base;
      if (part < 0) {
        part += 128;
      }
      keys[k] = part;
    }
    char[] chars = ((String) value).toCharArray();
    // The six values are XORed over the characters in turn. A zero value stops the loop and leaves
    // the remaining characters as they are.
    for (int k = 0; k < chars.length; ++k) {
      int part = keys[k % keys.length];
      if (part == 0) {
        break;
      }
      chars[k] ^= part;
    }
    decodedNames[index] = new String(chars);
    return index;
  }

  /**
   * Slot 1 starts with both a Class and decoded text, so decodeIndex returns early for it and
   * resolveClass returns int.class. The other slots start as Strings, which marks them unresolved.
   */
  private static void initTables() {
    Object[] cache = resolvedCache;
    cache[0] = "";
    cache[1] = int.class;
    decodedNames[1] = "java/lang/Integer";
    cache[2] = "";
    cache[3] = "";
    cache[4] = "";
  }

  /**
   * The decoded text has three parts split by character 8: a base-36 class key, the field name and
   * a base-36 type key. The search checks the fields declared on each class, then its interfaces
   * depth-first, then moves to the superclass. It throws once java.lang.Object has been checked
   * without a match.
   */
  private static Field resolveField(long key) {
    int index = decodeIndex(key);
    Object value = resolvedCache[index];
    if (!(value instanceof String)) {
      return (Field) value;
    }
    String s = decodedNames[index];
    int sep = s.indexOf(8);
    // Each class key passes through resolveClass, so it must itself select a valid slot.
    Class owner = resolveClass(Long.parseLong(s.substring(0, sep), 36));
    sep++;
    int sep2 = s.indexOf(8, sep);
    String name = s.substring(sep, sep2);
    sep2++;
    Class type = resolveClass(Long.parseLong(s.substring(sep2), 36));
    Class current = owner;
    Field result = null;
    do {
      result = findDeclaredField(current, name, type);
      if (result != null) {
        // Replacing the String in the slot with the Field makes later calls with this key return
        // at the first check.
        resolvedCache[index] = result;
        return result;
      }
      Class[] interfaces = current.getInterfaces();
      if (interfaces != null) {
        for (int i = 0; i < interfaces.length; ++i) {
          result = findFieldRecursive(interfaces[i], name, type);
          if (result != null) {
            resolvedCache[index] = result;
            return result;
          }
        }
      }
      if (current.getName().equals("java.lang.Object")) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("NoSuchFieldException in ").append(owner.getName())
            .append(' ').append(type.getName()).append(' ').append(name);
        throw new RuntimeException(buffer.toString());
      }
      current = current.getSuperclass();
      if (current != null)
        continue;
      // If getSuperclass returns null, the search goes on from the class that a fixed key resolves
      // to.
      current = resolveClass(264195809543333L);
    } while (true);
  }

  /**
   * The text holds owner, name and then type keys, each ended by character 8; the last key is the
   * return type and the rest are parameters. For "C\bm\bP\bR\b" the counting loop finds two keys,
   * giving types of length 1 (P) and the return type R.
   */
  private static Method resolveMethod(long key) {
    Method result;
    int index = decodeIndex(key);
    Object value = resolvedCache[index];
    if (!(value instanceof String)) {
      return (Method) value;
    }
    String s = decodedNames[index];
    int sep = s.indexOf(8);
    Class owner = resolveClass(Long.parseLong(s.substring(0, sep), 36));
    sep++;
    int sep2 = s.indexOf(8, sep);
    String name = s.substring(sep, sep2);
    int sep3 = sep2;
    int count = -1;
    // Counts the separators after the name; each type key ends with one, so count equals the
    // number of type keys.
    do {
      ++count;
      ++sep3;
    } while ((sep3 = s.indexOf(8, sep3)) > -1);
    Class[] types = new Class[count - 1];
    Class returnType = null;
    int start = sep2 + 1;
    // Every key passes through returnType, so after the loop it holds the last key's class, and
    // the earlier keys fill types.
    for (int i = 0; i < count; ++i) {
      sep = s.indexOf(8, start);
      returnType = resolveClass(Long.parseLong(s.substring(start, sep), 36));
      if (i < types.length) {
        types[i] = returnType;
      }
      start = sep + 1;
    }
    // The first pass searches only declared methods along the superclass chain. If getSuperclass
    // returns null, this pass stops.
    Class current = owner;
    do {
      result = findDeclaredMethod(current, name, returnType, types.length,
          types);
      if (result != null) {
        resolvedCache[index] = result;
        return result;
      }
      if (current.getName().equals("java.lang.Object")) {
        break;
      }
      current = current.getSuperclass();
      if (current != null)
        continue;
      resolveClass(264195809543333L);
      break;
    } while (true);
    // The second pass searches interfaces depth-first from each class in the chain, going on from
    // the fixed-key class when getSuperclass returns null.
    current = owner;
    do {
      Class[] interfaces = current.getInterfaces();
      if (interfaces != null) {
        for (int i = 0; i < interfaces.length; ++i) {
          result = findMethodRecursive(interfaces[i], name, returnType,
              types.length, types);
          if (result != null) {
            resolvedCache[index] = result;
            return result;
          }
        }
      }
      if (current.getName().equals("java.lang.Object")) {
        break;
      }
      current = current.getSuperclass();
      if (current != null)
        continue;
      current = resolveClass(264195809543333L);
    } while (true);
    // Reached only when neither pass finds a match; the message lists owner, return type, name and
    // parameter types.
    StringBuffer buffer = new StringBuffer();
    buffer.append("NoSuchMethodException in ").append(owner.getName())
        .append(' ').append(returnType.getName()).append(' ').append(name)
        .append('(');
    for (int i = 0; i < types.length; ++i) {
      buffer.append(types[i].getName());
      if (i + 1 < types.length) {
        buffer.append(", ");
      }
    }
    buffer.append(')');
    throw new RuntimeException(buffer.toString());
  }

  /**
   * Depth-first over the interface graph, in getInterfaces order; returns the first match or null.
   */
  private static Field findFieldRecursive(Class owner, String name,
      Class type) {
    Field result = findDeclaredField(owner, name, type);
    if (result != null) {
      return result;
    }
    Class[] interfaces = owner.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; ++i) {
        result = findFieldRecursive(interfaces[i], name, type);
        if (result != null) {
          return result;
        }
      }
    }
    return null;
  }

  /**
   * Same depth-first order as findFieldRecursive, with the full signature match of
   * findDeclaredMethod.
   */
  private static Method findMethodRecursive(Class owner, String name,
      Class returnType, int count, Class[] types) {
    Method result = findDeclaredMethod(owner, name, returnType, count, types);
    if (result != null) {
      return result;
    }
    Class[] interfaces = owner.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; ++i) {
        result = findMethodRecursive(interfaces[i], name, returnType, count,
            types);
        if (result != null) {
          return result;
        }
      }
    }
    return null;
  }

  /**
   * Loads an unresolved slot through Class.forName on the decoded name and caches the Class. Load
   * failures come back as a RuntimeException that carries only the exception's text.
   */
  private static Class resolveClass(long key) {
    Class result = null;
    int index = decodeIndex(key);
    Object cached = resolvedCache[index];
    try {
      if (cached instanceof String) {
        result = Class.forName(decodedNames[index]);
        resolvedCache[index] = result;
        return result;
      }
    } catch (Exception ex) {
      throw new RuntimeException(ex.toString());
    }
    result = (Class) cached;
    return result;
  }

  /**
   * The unchecked cast to T lets any Throwable be thrown without being declared. The
   * RuntimeException return type only lets callers write throw rethrow(...); the method never
   * returns.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }

  // Looks up the string for the given index through a lazily linked call site.
  private static String decodeString(int index, long key) {
    // Cell 0 holds the call site, built once from the bootstrap handle. A LinkageError is stored
    // too, so every later call throws that same error.
    LinkageCell linked = LinkageCell.cells.get(0);
    if (linked == null) {
      try {
        linked = LinkageCell.keep(0,
            LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(),
                "", decodeType()),
            null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the target to be exactly (int,long)String; LinkageCell.site checks this
      // when the site is made.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw LinkageCell.pass(thrown);
    }
  }

  /**
   * Cell 1 caches the static bootstrap method of this class with the bootstrapType signature.
   * Reflective failures are turned into a LinkageError by failure and cached.
   */
  private static MethodHandle bootstrapHandle() {
    LinkageCell linked = LinkageCell.cells.get(1);
    if (linked == null) {
      try {
        linked = LinkageCell.keep(1,
            MethodHandles.lookup().findStatic(
                CallSiteBridge.class, "",
                bootstrapType()),
            null);
      } catch (ReflectiveOperationException error) {
        linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
      } catch (LinkageError error) {
        linked = LinkageCell.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class,
        String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType decodeType() {
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * Cell 2 caches the static method of this class with the invokeType signature, which is the
   * first target of every created call site.
   */
  private static MethodHandle invokeHandle() {
    LinkageCell linked = LinkageCell.cells.get(2);
    if (linked == null) {
      try {
        linked = LinkageCell.keep(2,
            MethodHandles.lookup().findStatic(
                CallSiteBridge.class, "",
                invokeType()),
            null);
      } catch (ReflectiveOperationException error) {
        linked = LinkageCell.keep(2, null, LinkageCell.failure(error));
      } catch (LinkageError error) {
        linked = LinkageCell.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType invokeType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class,
        MutableCallSite.class, String.class, MethodType.class,
        Object[].class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Holds either a linked value or the error raised while linking it;
  // each cell is set only once.
  private static final class LinkageCell {

    /**
     * Cell 0 holds the decoding call site, cell 1 the bootstrap handle and cell 2 the invoke
     * handle.
     */
    static final AtomicReferenceArray<LinkageCell> cells =
        new AtomicReferenceArray<LinkageCell>(3);

    final Object value;
    final LinkageError error;

    LinkageCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps the first cell stored. A thread that loses a race gets the winner's cell
     * back, so all threads see the same value or error.
     */
    static LinkageCell keep(int cell, Object value,
        LinkageError error) {
      cells.compareAndSet(cell, null, new LinkageCell(value, error));
      return cells.get(cell);
    }

    /**
     * A failed cell throws its stored error on every call, not just the first.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * The result must be a CallSite whose target type equals arguments[2], the requested
     * MethodType. Errors pass unchanged and other throwables are wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type()
            .equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Needs a bootstrap with at least two parameters, the first a Lookup. Its result is converted
     * through an identity handle to the Class in arguments[2].
     */
    static Object constant(MethodHandle bootstrap,
        Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type()
            .parameterType(0) != MethodHandles.Lookup.class) {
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

    /**
     * Returns a LinkageError cause as it is. Otherwise it maps IllegalAccessException,
     * NoSuchMethodException and NoSuchFieldException to their matching errors, and anything else
     * to IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      LinkageError error =
          new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      // The cause is the original cause when one exists, else the reflective exception itself.
      error.initCause(thrown.getCause() == null ? thrown
          : thrown.getCause());
      return error;
    }

    /**
     * Same unchecked throw as rethrow, used to pass on invocation failures from decodeString.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown)
        throws T {
      throw (T) thrown;
    }
  }
}
