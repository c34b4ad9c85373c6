/*
 * Resolves fields and methods from packed numeric keys and links dynamic call sites to handles for
 * them. A key's top bits pick a slot in two parallel caches. decodeString turns that slot's stored
 * text into a descriptor, and resolveClass, resolveField and resolveMethod parse the descriptor
 * and replace the cached text with the Class, Field or Method they find. linkSite builds one call
 * site through bootstrap, and the first call on that site goes to invokeLinked, which builds a
 * direct handle with resolveHandle, retargets the site to it and runs it. CallSiteCache keeps each
 * lazily built handle or site, or the linkage error from building it, in a write-once cell.
 */
package app.linkage;

import static java.lang.invoke.MethodHandles.dropArguments;
import static java.lang.invoke.MethodHandles.explicitCastArguments;
import static java.lang.invoke.MethodHandles.insertArguments;
import static java.lang.invoke.MethodType.methodType;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Holds one lazily bound instance value; all other state is static and shared by every instance.
 */
public class CallSiteBootstrap extends AbstractBridge {

  /**
   * Static route to the private currentValue for code in this package; cut must not be null.
   */
  static Object peekValue(CallSiteBootstrap cut) {
    return cut.currentValue();
  }

  /**
   * Built per instance after the superclass constructor returns; its first argument is the String
   * returned by the call site in linkSite, so constructing an instance links that site on first
   * use or rethrows its cached linkage error.
   */
  private final Accessor2 lazyValue =
      newTypedBinding(linkSite(6359, 318481836037524L), true, Constants.LAZY_VALUE_BINDING);

  private Object currentValue() {
    return lazyValue.getObject(null);
  }

  /**
   * Parallel caches indexed by slot: objectCache holds text still to decode or a resolved object
   * and is overwritten with the Class, Field or Method once found; stringCache holds decoded text,
   * and a non-null entry marks a slot as already decoded. Both have five slots, so every key's
   * slot must be 0 to 4.
   */
  private static final Object[] objectCache = new Object[5];
  private static final String[] stringCache = new String[5];

  // Decodes the string in the slot selected by the key and caches it in stringCache.
  private static int decodeString(long key1) {

    // Uses the bits from 46 up as the slot; with five slots those 18 bits must form 0 to 4, or the
    // array access throws.
    int slot = (int) (key1 >>> 46);
    // Decoding happens once per slot; later calls reuse the cached text.
    if (stringCache[slot] != null) return slot;
    Object obj = objectCache[slot];
    // A slot already resolved to a non-String object has nothing left to decode.
    if (!(obj instanceof String)) return slot;

    int base;

    // Bits 42 to 47 (six bits, 0 to 63) pick the offset subtracted from each key value below;
    // value 63 falls to the default.
    switch ((int) ((key1 >>> 42) & 0x3f)) {
      case 0:
        base = 31;
        break;
      case 1:
        base = 43;
        break;
      case 2:
        base = 28;
        break;
      case 3:
        base = 1;
        break;
      case 4:
        base = 39;
        break;
      case 5:
        base = 51;
        break;
      case 6:
        base = 41;
        break;
      case 7:
        base = 3;
        break;
      case 8:
        base = 35;
        break;
      case 9:
        base = 50;
        break;
      case 10:
        base = 34;
        break;
      case 11:
        base = 20;
        break;
      case 12:
        base = 18;
        break;
      case 13:
        base = 54;
        break;
      case 14:
        base = 0;
        break;
      case 15:
        base = 62;
        break;
      case 16:
        base = 11;
        break;
      case 17:
        base = 40;
        break;
      case 18:
        base = 45;
        break;
      case 19:
        base = 46;
        break;
      case 20:
        base = 59;
        break;
      case 21:
        base = 37;
        break;
      case 22:
        base = 60;
        break;
      case 23:
        base = 26;
        break;
      case 24:
        base = 21;
        break;
      case 25:
        base = 12;
        break;
      case 26:
        base = 9;
        break;
      case 27:
        base = 48;
        break;
      case 28:
        base = 24;
        break;
      case 29:
        base = 44;
        break;
      case 30:
        base = 38;
        break;
      case 31:
        base = 56;
        break;
      case 32:
        base = 61;
        break;
      case 33:
        base = 49;
        break;
      case 34:
        base = 25;
        break;
      case 35:
        base = 8;
        break;
      case 36:
        base = 19;
        break;
      case 37:
        base = 14;
        break;
      case 38:
        base = 63;
        break;
      case 39:
        base = 58;
        break;
      case 40:
        base = 53;
        break;
      case 41:
        base = 52;
        break;
      case 42:
        base = 13;
        break;
      case 43:
        base = 4;
        break;
      case 44:
        base = 5;
        break;
      case 45:
        base = 16;
        break;
      case 46:
        base = 27;
        break;
      case 47:
        base = 22;
        break;
      case 48:
        base = 47;
        break;
      case 49:
        base = 29;
        break;
      case 50:
        base = 42;
        break;
      case 51:
        base = 57;
        break;
      case 52:
        base = 6;
        break;
      case 53:
        base = 15;
        break;
      case 54:
        base = 23;
        break;
      case 55:
        base = 7;
        break;
      case 56:
        base = 33;
        break;
      case 57:
        base = 30;
        break;
      case 58:
        base = 55;
        break;
      case 59:
        base = 17;
        break;
      case 60:
        base = 10;
        break;
      case 61:
        base = 2;
        break;
      case 62:
        base = 36;
        break;
      default:
        base = 32;
        break;
    }

    // unpack the 6 seven-bit values of XOR data
    int[] xorKey = new int[6];
    for (int i = 0; i < 6; i++) {
      // The first value comes from bits 35 to 41 and the last from bits 0 to 6, so the low 42 bits
      // hold all six.
      int octet = (int) ((key1 >>> (7 * (5 - i))) & 0x7f);

      // Subtraction wraps modulo 128: a packed value of 10 with base 20 gives -10, corrected to
      // 118, so every key value stays in 0 to 127.
      int byte7 = octet - base;
      if (byte7 < 0) byte7 += 128;
      xorKey[i] = byte7;
    }

    // decipher to produce the final result.
    char[] chars = ((String) obj).toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int b = xorKey[i % xorKey.length];
      // A zero key value ends the loop, leaving characters from that index on as stored; until
      // then the six values repeat every six characters.
      if (b == 0) break;
      chars[i] ^= b;
    }
    // Stored even when no character changed; the resolve methods read the decoded text from here.
    stringCache[slot] = new String(chars);
    return slot;
  }

  /**
   * Searches only fields declared by clazz itself, needing an exact name and the identical type
   * object; returns null when none match.
   */
  private static Field findField(Class clazz, String fieldName, Class fieldType) {
    Field[] fields = clazz.getDeclaredFields();

    for (int i = 0; i < fields.length; i++) {
      if (fields[i].getName().equals(fieldName) && fields[i].getType() == fieldType)
        return fields[i];
    }
    return null;
  }

  /**
   * The decoded descriptor has three parts separated by char 8: the owner class key in base 36,
   * the plain field name, and the field type key in base 36. The found Field replaces the text in
   * objectCache, so later calls return it at once.
   */
  private static Field resolveField(long word0) {
    int slot = decodeString(word0);

    Object o = objectCache[slot];

    // A Field cached by an earlier call.
    if (!(o instanceof String)) return (Field) o;

    String s = stringCache[slot];
    int pos = 0;
    int pos2 = s.indexOf(8, pos);
    long ln = Long.parseLong(s.substring(pos, pos2), 36);
    Class clazz1 = resolveClass(ln);

    pos = pos2 + 1;
    pos2 = s.indexOf(8, pos);
    String fieldName = s.substring(pos, pos2);

    pos = pos2 + 1;
    Class fieldType = resolveClass(Long.parseLong(s.substring(pos), 36));

    // Checks each class from the owner upward, and at each level all of its interfaces depth
    // first, before moving to the superclass; the loop ends after java.lang.Object has been
    // checked, and then the method throws.
    Class clazz2 = clazz1;
    do {
      Field found = findField(clazz2, fieldName, fieldType);
      if (found != null) {
        objectCache[slot] = found;
        return found;
      }
      Class[] interfaces = clazz2.getInterfaces();
      if (interfaces != null) {
        for (int i = 0; i < interfaces.length; i++) {
          Field result = findInterfaceField(interfaces[i], fieldName, fieldType);
          if (result != null) {
            objectCache[slot] = result;
            return result;
          }
        }
      }
      if (clazz2.getName().equals("java.lang.Object")) break;
      clazz2 = clazz2.getSuperclass();
      // When a class has no superclass, as for an interface, the walk continues with the class
      // resolveClass returns for that fixed key.
      if (clazz2 == null) clazz2 = resolveClass(230956789961692L);
    } while (true);

    StringBuffer sb = new StringBuffer();
    sb.append("NoSuchFieldException in ")
        .append(clazz1.getName())
        .append(' ')
        .append(fieldType.getName())
        .append(' ')
        .append(fieldName);
    // Unchecked exception naming the owner, field type and field name.
    throw new RuntimeException(sb.toString());
  }

  /**
   * Matches a method declared by clazz itself by name, identical return type and exactly ptypeslen
   * parameter types in order; the labelled continue moves to the next candidate at the first
   * differing parameter.
   */
  private static Method findMethod(
      Class clazz, String methodName, Class returnType, int ptypeslen, Class[] ptypes) {
    Method[] methods = clazz.getDeclaredMethods();

    outer:
    for (int i = 0; i < methods.length; i++) {
      if (methods[i].getName().equals(methodName) && methods[i].getReturnType() == returnType) {
        Class[] ptypes2 = methods[i].getParameterTypes();
        if (ptypes2.length == ptypeslen) {
          for (int j = 0; j < ptypeslen; j++) {
            if (ptypes2[j] != ptypes[j]) continue outer;
          }
          return methods[i];
        }
      }
    }
    return null;
  }

  /**
   * The descriptor is the owner key and method name followed by type keys, each ended by char 8,
   * with the last key being the return type; for example owner, name, P1, R with a separator after
   * each key gives one parameter P1 and return type R. At least the return type key must be
   * present.
   */
  private static Method resolveMethod(long word0) {
    int slot = decodeString(word0);

    Object o = objectCache[slot];

    if (!(o instanceof String)) return (Method) o;

    String s = stringCache[slot];
    int pos = 0;
    int pos2 = s.indexOf(8, pos);
    long ln = Long.parseLong(s.substring(pos, pos2), 36);
    Class clazz1 = resolveClass(ln);

    pos = pos2 + 1;
    pos2 = s.indexOf(8, pos);
    String methodName = s.substring(pos, pos2);

    // Counts separators after the one that ends the name: in the example above the search finds
    // two more, so ptypeslen becomes 2, the number of type keys including the return type.
    int ptypeslen = -1;
    pos = pos2;
    do {
      ptypeslen++;
      pos++;
    } while ((pos = s.indexOf(8, pos)) > -1);

    Class[] ptypes = new Class[ptypeslen - 1];
    int ptypeslen2 = ptypeslen - 1;

    Class returnType = null;

    pos = pos2 + 1;
    // Each key is resolved into returnType and all but the last are also kept as parameter types,
    // so after the loop returnType holds the last key's class.
    for (int i = 0; i < ptypeslen; i++) {
      pos2 = s.indexOf(8, pos);
      returnType = resolveClass(Long.parseLong(s.substring(pos, pos2), 36));

      if (i < ptypeslen2) ptypes[i] = returnType;
      pos = pos2 + 1;
    }

    // The first pass walks only the superclass chain, so a method declared by any class wins over
    // one found in an interface.
    Class clazz2 = clazz1;
    do {
      Method found = findMethod(clazz2, methodName, returnType, ptypeslen2, ptypes);
      if (found != null) {
        objectCache[slot] = found;
        return found;
      }
      if (clazz2.getName().equals("java.lang.Object")) break;
      clazz2 = clazz2.getSuperclass();
      if (clazz2 == null) {
        resolveClass(230956789961692L);
        break;
      }
    } while (true);

    // The second pass starts again at the owner and searches each level's interfaces depth first,
    // ending after java.lang.Object.
    clazz2 = clazz1;
    do {
      Class[] interfaces = clazz2.getInterfaces();
      if (interfaces != null) {
        for (int i = 0; i < interfaces.length; i++) {
          Method result =
              findInterfaceMethod(interfaces[i], methodName, returnType, ptypeslen2, ptypes);
          if (result != null) {
            objectCache[slot] = result;
            return result;
          }
        }
      }
      if (clazz2.getName().equals("java.lang.Object")) break;
      clazz2 = clazz2.getSuperclass();
      if (clazz2 == null) clazz2 = resolveClass(230956789961692L);
    } while (true);

    StringBuffer sb = new StringBuffer();
    sb.append("NoSuchMethodException in ")
        .append(clazz1.getName())
        .append(' ')
        .append(returnType.getName())
        .append(' ')
        .append(methodName)
        .append('(');
    int x = 0;
    for (x = 0; x < ptypeslen2; x++) {
      sb.append(ptypes[x].getName());
      if (x + 1 < ptypeslen2) sb.append(", ");
    }
    sb.append(')');

    // Unchecked exception naming the owner, return type, name and parameter list.
    throw new RuntimeException(sb.toString());
  }

  /**
   * Depth-first search of iface and then each superinterface in declaration order, returning the
   * first match or null.
   */
  private static Field findInterfaceField(Class iface, String fieldName, Class fieldType) {
    Field result = findField(iface, fieldName, fieldType);
    if (result != null) return result;

    Class[] interfaces = iface.getInterfaces();

    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        result = findInterfaceField(interfaces[i], fieldName, fieldType);
        if (result != null) return result;
      }
    }

    return null;
  }

  /**
   * Same depth-first order as findInterfaceField, using the full signature match of findMethod.
   */
  private static Method findInterfaceMethod(
      Class iface, String methodName, Class returnType, int ptypeslen, Class[] ptypes) {
    Method result = findMethod(iface, methodName, returnType, ptypeslen, ptypes);
    if (result != null) return result;

    Class[] interfaces = iface.getInterfaces();

    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        result = findInterfaceMethod(interfaces[i], methodName, returnType, ptypeslen, ptypes);
        if (result != null) return result;
      }
    }
    return null;
  }

  /**
   * Loads the class named by the decoded text with Class.forName and caches it in the slot; a slot
   * already holding a non-String object is returned as a Class. Any loading failure becomes a
   * RuntimeException carrying the exception's text.
   */
  private static Class resolveClass(long word0) {
    Object unused = null;
    int slot = decodeString(word0);
    Object o = objectCache[slot];
    Class clazz;
    try {
      if (o instanceof String) {
        clazz = Class.forName(stringCache[slot]);
        objectCache[slot] = clazz;
        return clazz;
      }
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
    clazz = (Class) o;
    return clazz;
  }

  /**
   * Fills every slot before any key is decoded; it runs from the static initializer after both
   * arrays exist, because their initializers come earlier in the class text.
   */
  private static void initTables() {
    objectCache[0] = "";
    objectCache[1] = int.class;
    // Setting this text marks slot 1 as decoded, so decodeString returns at once and resolveClass
    // returns the int class without loading anything.
    stringCache[1] = "java/lang/Integer";
    objectCache[2] = "";
    objectCache[3] = "";
    objectCache[4] = "";
  }

  public CallSiteBootstrap() {
    // The superclass constructor runs before lazyValue is initialized, so it cannot see that
    // field.
    super(Constants.CALL_SITE_BOOTSTRAP);
  }

  static {
    initTables();
  }

  /**
   * Throws any Throwable without declaring it, since the cast to T is unchecked; the
   * RuntimeException return type only lets callers write throw rethrow(e).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
    throw (T) x;
  }

  /**
   * Looks up or builds the call site in cell 0, typed (int, long) to String, and invokes its
   * target with the two words. The first call reaches invokeLinked, which binds the site for good;
   * a LinkageError from building is cached, so every later call rethrows it.
   */
  private static String linkSite(int word0, long word1) {
    CallSiteCache c = CallSiteCache.cells.get(0);
    if (c == null)
      try {
        c =
            CallSiteCache.store(
                0,
                CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()),
                null);
      } catch (LinkageError e) {
        c = CallSiteCache.store(0, null, e);
      }

    try {
      // invokeExact needs the argument and return types to match the site type exactly, which the
      // int and long arguments and the String cast supply.
      return (String) ((CallSite) c.get()).getTarget().invokeExact(word0, word1);
    } catch (Throwable t) {
      // Rethrows whatever the target threw unchanged, checked or not.
      throw CallSiteCache.passThrough(t);
    }
  }

  /**
   * Finds the static handle of type (Lookup, String, MethodType) to CallSite once and keeps it in
   * cell 1; a ReflectiveOperationException is stored as the LinkageError built by toLinkageError.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteCache c = CallSiteCache.cells.get(1);
    if (c == null)
      try {
        c =
            CallSiteCache.store(
                1,
                MethodHandles.lookup()
                    .findStatic(CallSiteBootstrap.class, "", bootstrapType()),
                null);
      } catch (ReflectiveOperationException e) {
        c = CallSiteCache.store(1, null, CallSiteCache.toLinkageError(e));
      } catch (LinkageError e) {
        c = CallSiteCache.store(1, null, e);
      }

    return (MethodHandle) c.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] types = new Class<?>[] {Lookup.class, String.class, MethodType.class};
    return methodType(CallSite.class, types);
  }

  private static MethodType stringType() {
    Class<?>[] types = new Class<?>[] {int.class, long.class};
    return methodType(String.class, types);
  }

  /**
   * Builds a mutable call site whose first target collects all call arguments into an Object array
   * and hands them, with the lookup, site, name and type, to invokeLinked. For type (int, long) to
   * String, the collector turns the trailing array into two Object parameters, the inserts fill
   * the four leading ones, and the explicit cast boxes the int and long and casts the Object
   * result to String.
   */
  private static CallSite bootstrap(Lookup lookup, String name, MethodType mt) {
    MutableCallSite callSite = new MutableCallSite(mt);
    try {
      MethodHandle mh =
          invokeLinkedHandle().asCollector(Object[].class, mt.parameterCount());

      mh = insertArguments(mh, 0, lookup, callSite, name, mt);
      mh = explicitCastArguments(mh, mt);
      callSite.setTarget(mh);
    } catch (Exception e) {
      StringBuilder sb = new StringBuilder();
      sb.append("");
      sb.append(" : ").append(name).append(" : ").append(mt.toString());

      // Any failure to build this handle is rethrown with the name and type added as context.
      throw new RuntimeException(sb.toString(), e);
    }
    return callSite;
  }

  /**
   * Same write-once caching as bootstrapHandle, in cell 2, for the handle of type (Lookup,
   * MutableCallSite, String, MethodType, Object[]) to Object.
   */
  private static MethodHandle invokeLinkedHandle() {
    CallSiteCache c = CallSiteCache.cells.get(2);
    if (c == null)
      try {
        c =
            CallSiteCache.store(
                2,
                MethodHandles.lookup()
                    .findStatic(CallSiteBootstrap.class, "", invokeLinkedType()),
                null);
      } catch (ReflectiveOperationException e) {
        c = CallSiteCache.store(2, null, CallSiteCache.toLinkageError(e));
      } catch (LinkageError e) {
        c = CallSiteCache.store(2, null, e);
      }

    return (MethodHandle) c.get();
  }

  private static MethodType invokeLinkedType() {
    Class<?>[] types =
        new Class<?>[] {Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
    return methodType(Object.class, types);
  }

  /**
   * The last call argument carries the member key as id. For fields, char 78 gives an instance
   * getter, 74 an instance setter, 255 a static getter and 193 a static setter. For methods, 'K'
   * gives a virtual handle, 'h' a static one, and any other char findSpecial with the declaring
   * class as caller.
   */
  private static MethodHandle resolveHandle(
      Lookup lookup, MutableCallSite cs, String name, MethodType mt, long id) {
    // The first character of the name selects the kind of handle to build.
    char m = name.charAt(0);

    char KK = 'K';
    char STATIC_GET = 255;
    char STATIC_PUT = 193;
    char H = 'h';
    char N = 78;
    char J = 74;

    Object ao = null;

    Field f = null;
    Method method = null;

    try {

      MethodHandle mh = null;

      if (m == N || m == J || m == STATIC_GET || m == STATIC_PUT) {
        Field field = resolveField(id);
        f = field;

        Class clazz = field.getDeclaringClass();
        String fieldName = field.getName();
        Class fieldType = field.getType();
        if (m == N) mh = lookup.findGetter(clazz, fieldName, fieldType);
        else if (m == J) mh = lookup.findSetter(clazz, fieldName, fieldType);
        else if (m == STATIC_GET) mh = lookup.findStaticGetter(clazz, fieldName, fieldType);
        else mh = lookup.findStaticSetter(clazz, fieldName, fieldType);

      } else {
        Method method2 = resolveMethod(id);
        method = method2;
        Class clazz = method2.getDeclaringClass();
        String methodName = method2.getName();
        MethodType mt2 = methodType(method2.getReturnType(), method2.getParameterTypes());

        if (m == KK) mh = lookup.findVirtual(clazz, methodName, mt2);
        else if (m == H) mh = lookup.findStatic(clazz, methodName, mt2);
        else mh = lookup.findSpecial(clazz, methodName, mt2, clazz);
      }
      // Adds an ignored long at the end so the handle takes the same arguments as the call site,
      // whose last one is the id; a getter of type (Foo) to int becomes (Foo, long) to int.
      mh = dropArguments(mh, mt.parameterCount() - 1, long.class);

      return mh;
    } catch (Exception e) {
      StringBuilder sb = new StringBuilder();
      sb.append(e.getClass().getName()).append(" : ");
      if (f != null) sb.append(f.toString());
      else if (method != null) sb.append(method.toString());
      else {
        sb.append(" null ");
      }

      sb.append(" : ");
      sb.append(e.toString());
      RuntimeException ex = new RuntimeException(sb.toString());
      throw ex;
    }
  }

  /**
   * Reads the id from the last argument, which must be a Long, builds the direct handle, points
   * the site at it so later calls skip this method, then spreads t back into arguments to serve
   * the current call.
   */
  private static Object invokeLinked(
      Lookup lookup, MutableCallSite cs, String name, MethodType mt, Object[] t) {

    try {
      long id = ((Long) t[t.length - 1]).longValue();
      MethodHandle mh = resolveHandle(lookup, cs, name, mt, id);

      // Because the site is retargeted before the invocation, it stays linked even if the member
      // throws.
      cs.setTarget(explicitCastArguments(mh, mt));
      // Spreading all t.length elements matches the handle's arity, which includes the dropped
      // long.
      mh = mh.asSpreader(Object[].class, t.length);
      return mh.invoke(t);
    } catch (Throwable e) {
      // Passes the throwable through unchanged.
      throw rethrow(e);
    }
  }

  /**
   * Write-once store shared by linkSite, bootstrapHandle and invokeLinkedHandle, which use cells
   * 0, 1 and 2.
   */
  private static final class CallSiteCache {
    static final AtomicReferenceArray<CallSiteCache> cells =
        new AtomicReferenceArray<CallSiteCache>(3);
    final Object value;
    final LinkageError error;

    CallSiteCache(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only the first store into a slot wins; returning the cell's current content makes racing
     * threads use the same value or error.
     */
    static CallSiteCache store(int slot, Object value, LinkageError error) {
      cells.compareAndSet(slot, null, new CallSiteCache(value, error));
      return cells.get(slot);
    }

    /**
     * A cached error is thrown again on every call instead of retrying the build.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Calls the bootstrap handle with args, where args[2] must be the requested MethodType; a
     * result that is not a CallSite, or whose target type differs, is rejected. Errors pass
     * through, and any other Throwable is wrapped in BootstrapMethodError.
     */
    static Object createSite(MethodHandle mh2, Object... args) {
      try {
        Object csiteObj = mh2.invokeWithArguments(args);
        if (!(csiteObj instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite) csiteObj).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return csiteObj;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Requires a handle with at least two parameters, the first being a Lookup; its result passes
     * through an identity handle of the class in args[2], which converts it to that type, and a
     * failed conversion is wrapped in BootstrapMethodError.
     */
    static Object createConstant(MethodHandle mh2, Object... args) {
      try {
        MethodHandle mh = mh2;
        if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != Lookup.class) {
          throw new BootstrapMethodError();
        } else {
          Object res = MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
          return res;
        }
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * The same undeclared rethrow as rethrow, used by linkSite.
     */
    static <T extends Throwable> RuntimeException passThrough(Throwable t) throws T {
      throw (T) t;
    }

    /**
     * Returns a LinkageError cause unchanged; otherwise it maps IllegalAccessException,
     * NoSuchMethodException and NoSuchFieldException to the matching error and any other kind to
     * IncompatibleClassChangeError.
     */
    static LinkageError toLinkageError(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError incompatible = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        incompatible = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        incompatible = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        incompatible = new NoSuchFieldError(e.getMessage());
      }
      // The new error's cause is the original cause when present, or else the exception itself.
      incompatible.initCause(e.getCause() != null ? e.getCause() : e);
      return incompatible;
    }
  }
}
