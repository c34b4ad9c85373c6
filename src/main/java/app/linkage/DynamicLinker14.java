/*
 * Resolves classes, methods and fields at run time from compact long ids and links them into call
 * sites that, once bound, go straight to the member. Each id picks a slot in the shared resolved
 * and decodedNames tables. decodeSlot turns the slot's stored string into descriptor text once,
 * and classFor, methodFor and fieldFor parse that text, search the type hierarchy by reflection
 * and overwrite the slot with the Class, Method or Field they find. bootstrap builds a
 * MutableCallSite whose first call runs linkAndInvoke, which maps the tag's kind to a
 * MethodHandle, retargets the site and performs the call. The CallLinkage cells cache the handles
 * and call sites that show uses, each cell filled once, errors included.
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

public class DynamicLinker14 {
  /**
   * label and count are printed by show, label after the text from concatSite0 and count after the
   * text from concatSite1.
   */
  protected String label;
  protected int count;
  /**
   * Set to true during class initialization, after initTables has filled the slot tables.
   */
  private static boolean ready;
  // Slot tables: encoded descriptors or resolved members, and their decoded text
  private static final Object[] resolved = new Object[5];
  /**
   * An entry stays null until decodeSlot fills it. A non-null entry tells decodeSlot the slot
   * needs no decoding, which is why initTables presets slot 1.
   */
  private static final String[] decodedNames = new String[5];

  /**
   * Negation of isReady; a LinkFailure is rethrown unchanged through asLinkFailure.
   */
  public static boolean isNotReady() {
    try {
      return !isReady();
    } catch (LinkFailure ex) {
      throw asLinkFailure(ex);
    }
  }

  static {
    // The tables must be filled before any id is resolved, so this runs first in class
    // initialization.
    initTables();
    if (isNotReady()) {
      setReady(true);
    }
  }

  /**
   * Looks only at methods declared by owner itself, matching exact name, identical return type and
   * identical parameter types in order. With paramCount 0, the first method matching name and
   * return type is returned. Returns null when nothing matches; paramTypes must hold at least
   * paramCount entries.
   */
  private static Method findDeclaredMethod(
      Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
    Method[] methods = owner.getDeclaredMethods();
    for (Method method : methods) {
      if (method.getName().equals(name) && method.getReturnType() == returnType) {
        Class[] parameterTypes = method.getParameterTypes();
        if (parameterTypes.length == paramCount) {
          // Returns once all paramCount types agree, or breaks at the first mismatch to try the
          // next declared method.
          for (int i = 0; ; i++) {
            if (i >= paramCount) {
              return method;
            }
            if (parameterTypes[i] != paramTypes[i]) {
              break;
            }
          }
        }
      }
    }

    return null;
  }

  /**
   * Depth-first: owner's declared methods, then each superinterface in getInterfaces order,
   * recursing into their superinterfaces. Superclasses are not visited, and the result is null if
   * nothing matches.
   */
  private static Method findMethodInHierarchy(
      Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
    Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
    if (method != null) {
      return method;
    }

    Class[] iFaces = owner.getInterfaces();
    if (iFaces != null) {
      for (int i = 0; i < iFaces.length; i++) {
        method = findMethodInHierarchy(iFaces[i], name, returnType, paramCount, paramTypes);
        if (method != null) {
          return method;
        }
      }
    }

    return method;
  }

  /**
   * Matches exact name and identical type among fields declared by owner only, and returns null
   * when there is none.
   */
  private static Field findDeclaredField(Class owner, String name, Class type) {
    Field[] fields = owner.getDeclaredFields();
    for (Field field : fields) {
      if (field.getName().equals(name) && field.getType() == type) {
        return field;
      }
    }

    return null;
  }

  /**
   * Same depth-first order as findMethodInHierarchy: owner first, then its superinterfaces, which
   * is where interface constants are found.
   */
  private static Field findFieldInHierarchy(Class owner, String name, Class type) {
    Field field;
    field = findDeclaredField(owner, name, type);
    if (field != null) {
      return field;
    }

    Class[] iFaces = owner.getInterfaces();
    if (iFaces != null) {
      for (int i = 0; i < iFaces.length; i++) {
        field = findFieldInHierarchy(iFaces[i], name, type);
        if (field != null) {
          return field;
        }
      }
    }

    return field;
  }

  /**
   * Parses and searches only while the slot still holds a String. The first success replaces that
   * String with the Method, so later calls just cast it. The descriptor is text split by char 0x8:
   * the owner class id in base 36, the method name, then type ids, each followed by a separator.
   */
  private static Method methodFor(long sPos) {
    int mPos = decodeSlot(sPos);

    Object obj = resolved[mPos];
    if (obj instanceof String) {
      // Itemize a method descriptor
      String mDesc = decodedNames[mPos];

      int start = 0;
      int end = mDesc.indexOf(0x8);
      // Type ids are base-36 numbers that classFor resolves through their own slots, so one method
      // lookup may load several classes.
      Class ownerClass = classFor(Long.parseLong(mDesc.substring(start, end), 36));

      start = end + 1;
      end = mDesc.indexOf(0x8, start);
      String mName = mDesc.substring(start, end);

      // Counts the separators after the one that ends the name, which equals the number of type
      // ids. Example: for owner, name, A, B, R, each followed by a separator, the loop finds the
      // ones after A, B and R, so count is 3 and paramCount is 2.
      int count = -1;
      int next = end;
      do {
        count++;
        next++;
      } while ((next = mDesc.indexOf(0x8, next)) > -1);

      int paramCount = count - 1;
      Class[] paramTypes = new Class[paramCount];
      Class returnType = null;

      // Parameter types come first, the last entry is the return type
      start = end + 1;
      for (int i = 0; i < count; i++) {
        // Every type id, the return type included, must end with a separator. Otherwise indexOf
        // returns -1 and substring throws.
        end = mDesc.indexOf(0x8, start);

        returnType = classFor(Long.parseLong(mDesc.substring(start, end), 36));

        if (i < paramCount) {
          paramTypes[i] = returnType;
        }

        start = end + 1;
      }

      Class callerClass = ownerClass;
      Method method = null;

      // First pass: declared methods of the owner, then of each superclass up to java.lang.Object,
      // so a subclass declaration is found before an inherited one.
      while (true) {
        method = findDeclaredMethod(callerClass, mName, returnType, paramCount, paramTypes);
        if (method != null) {
          resolved[mPos] = method;
          return method;
        } else if (callerClass.getName().equals("java.lang.Object")) {
          break;
        }
        callerClass = callerClass.getSuperclass();
        // A null superclass, as for an interface owner, ends this pass.
        if (callerClass == null) {
          callerClass = classFor(274251541296215L);

          break;
        }
      }

      // Second pass: the superinterfaces of each class in the same chain, each searched
      // depth-first. It is reached only when no class in the chain declares the method.
      callerClass = ownerClass;
      do {
        Class[] iFaces = callerClass.getInterfaces();
        if (iFaces != null) {
          for (int i = 0; i < iFaces.length; i++) {
            method = findMethodInHierarchy(iFaces[i], mName, returnType, paramCount, paramTypes);
            if (method != null) {
              resolved[mPos] = method;
              return method;
            }
          }
        }

        if (callerClass.getName().equals("java.lang.Object")) {
          break;
        }
        callerClass = callerClass.getSuperclass();
        // When getSuperclass returns null, the walk continues from the class that classFor gives
        // for the fixed id.
        if (callerClass == null) {
          callerClass = classFor(274251541296215L);
        }
      } while (true);

      // Message example: NoSuchMethodException in p.Owner int run(java.lang.String, long).
      StringBuffer buffer = new StringBuffer();
      buffer.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(returnType.getName()).append(' ').append(mName).append('(');

      for (int i = 0; i < paramCount; i++) {
        buffer.append(paramTypes[i].getName());
        if (i + 1 < paramCount) {
          buffer.append(", ");
        }
      }
      buffer.append(')');
      throw new RuntimeException(buffer.toString());

    } else {
      return (Method) obj;
    }
  }

  /**
   * Uses the same slot caching as methodFor, for a three-part descriptor: owner id, field name and
   * type id. No separator follows the type id, so the type is the rest of the text.
   */
  private static Field fieldFor(long sPos) {
    Class fieldOwner = null;
    int mPos = decodeSlot(sPos);

    Object obj = resolved[mPos];
    if (obj instanceof String) {
      // Itemize a field descriptor
      String mDesc = decodedNames[mPos];

      int start = 0;
      int end = mDesc.indexOf(0x8);
      fieldOwner = classFor(Long.parseLong(mDesc.substring(start, end), 36));

      start = end + 1;
      end = mDesc.indexOf(0x8, start);
      String fName = mDesc.substring(start, end);

      start = end + 1;
      String fType = mDesc.substring(start);
      Class fieldType = classFor(Long.parseLong(fType, 36));

      Class callerClass = fieldOwner;
      Field field = null;

      // For each class from the owner up to java.lang.Object, declared fields are checked before
      // that class's superinterfaces. A subclass field therefore wins over one of the same name
      // and type higher up.
      do {
        field = findDeclaredField(callerClass, fName, fieldType);
        if (field != null) {
          resolved[mPos] = field;
          return field;
        }

        Class[] iFaces = callerClass.getInterfaces();
        if (iFaces != null) {
          for (int i = 0; i < iFaces.length; i++) {
            field = findFieldInHierarchy(iFaces[i], fName, fieldType);
            if (field != null) {
              resolved[mPos] = field;
              return field;
            }
          }
        }

        if (callerClass.getName().equals("java.lang.Object")) {
          break;
        }
        callerClass = callerClass.getSuperclass();
        if (callerClass == null) {
          callerClass = classFor(274251541296215L);
        }
      } while (true);

      StringBuffer buffer = new StringBuffer();
      // Names the starting owner, not the class where the search stopped.
      buffer.append("NoSuchFieldException in ").append(fieldOwner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fName);
      throw new RuntimeException(buffer.toString());

    } else {
      return (Field) obj;
    }
  }

  /**
   * On the first request, loads the class named by the decoded slot text with Class.forName and
   * caches the Class in the slot. Class.forName cannot produce a primitive type, which is why
   * initTables stores int.class directly.
   */
  private static Class classFor(long mPos) {
    // Decrypt
    int dPos = decodeSlot(mPos);

    Object obj = resolved[dPos];
    try {
      if (obj instanceof String) {
        Class cClass = Class.forName(decodedNames[dPos]);
        resolved[dPos] = cClass;

        return cClass;
      }

    } catch (Exception e) {
      // A load failure such as ClassNotFoundException becomes a RuntimeException carrying only its
      // text. Errors raised while loading or initializing are not caught here.
      throw new RuntimeException(e.toString());
    }
    return (Class) obj;
  }

  public static boolean isReady() {
    return ready;
  }

  public static void setReady(boolean s) {
    ready = s;
  }

  /**
   * Prints prefix, the text concatSite0 yields for index 4114, label, the text concatSite1 yields
   * for 4115, then count. Both pieces come from call sites linked on first use.
   */
  public void show(String prefix) {
    System.out.println(prefix + concatSite0(4114, 306066147064476L) + label + concatSite1(4115, 306066147064476L) + this.count);
  }

  /**
   * Runs on the first call through a site made by bootstrap. The last argument is the member id as
   * a Long. After resolving, the site is retargeted so later calls reach the member handle
   * directly, and this one call is completed by spreading args over the handle. Any Throwable,
   * checked ones included, is rethrown unchanged.
   */
  private static Object linkAndInvoke(
      MethodHandles.Lookup lookup, MutableCallSite callSite, String tag, MethodType mt, Object[] args) {
    try {
      MethodHandle handle = resolveHandle(lookup, callSite, tag, mt, ((Long) args[args.length - 1]).longValue());

      // setTarget requires the exact site type, so explicitCastArguments converts between the
      // member's declared types and the site's types as casts would.
      callSite.setTarget(MethodHandles.explicitCastArguments(handle, mt));
      // The handle keeps the trailing long parameter added by resolveHandle, so its arity equals
      // args.length and the id is passed and ignored.
      MethodHandle spread = handle.asSpreader(Object[].class, args.length);

      return spread.invoke(args);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * The initial target collects all call arguments into an Object[] and hands them, with the
   * lookup, this site, the name as tag and the type, to the handle from linkBootstrap. The
   * caller's type must end with the long member id that linkAndInvoke reads.
   */
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
    MutableCallSite callSite = new MutableCallSite(methodType);

    try {
      MethodHandle combiner = linkBootstrap();
      int nameCount = methodType.parameterCount();
      MethodHandle target = combiner.asCollector(Object[].class, nameCount);
      // Binding the site itself lets linkAndInvoke replace this target after the first call.
      target = MethodHandles.insertArguments(target, 0, new Object[] {lookup, callSite, name, methodType});

      callSite.setTarget(MethodHandles.explicitCastArguments(target, methodType));
      return callSite;
    } catch (Exception ex) {
      throw new RuntimeException("" + " : " + name + " : " + methodType.toString(), ex);
    }
  }

  // Decodes the descriptor held in the slot named by the id once and returns the slot index
  private static int decodeSlot(long sPosId) {
    // The slot index is in bits 46 and up, the key index in bits 42 to 47, and the low 42 bits
    // hold six 7-bit groups.
    int dPos = (int) (sPosId >>> 46);
    if (decodedNames[dPos] == null) {
      Object resolved = DynamicLinker14.resolved[dPos];
      if (resolved instanceof String) {
        int keyIndex = (int) (sPosId >>> 42) & 0x3F;
        int key;

        // Maps the 6-bit key index to a fixed offset that is subtracted from each 7-bit group
        // below.
        switch (keyIndex) {
        case 0: key = 57; break;
        case 1: key = 7; break;
        case 2: key = 47; break;
        case 3: key = 37; break;
        case 4: key = 60; break;
        case 5: key = 49; break;
        case 6: key = 13; break;
        case 7: key = 42; break;
        case 8: key = 58; break;
        case 9: key = 23; break;
        case 10: key = 53; break;
        case 11: key = 16; break;
        case 12: key = 59; break;
        case 13: key = 33; break;
        case 14: key = 32; break;
        case 15: key = 28; break;
        case 16: key = 25; break;
        case 17: key = 30; break;
        case 18: key = 45; break;
        case 19: key = 40; break;
        case 20: key = 48; break;
        case 21: key = 21; break;
        case 22: key = 0; break;
        case 23: key = 26; break;
        case 24: key = 34; break;
        case 25: key = 62; break;
        case 26: key = 9; break;
        case 27: key = 50; break;
        case 28: key = 19; break;
        case 29: key = 61; break;
        case 30: key = 22; break;
        case 31: key = 5; break;
        case 32: key = 54; break;
        case 33: key = 63; break;
        case 34: key = 8; break;
        case 35: key = 1; break;
        case 36: key = 39; break;
        case 37: key = 11; break;
        case 38: key = 41; break;
        case 39: key = 55; break;
        case 40: key = 46; break;
        case 41: key = 14; break;
        case 42: key = 38; break;
        case 43: key = 44; break;
        case 44: key = 4; break;
        case 45: key = 10; break;
        case 46: key = 36; break;
        case 47: key = 18; break;
        case 48: key = 43; break;
        case 49: key = 17; break;
        case 50: key = 3; break;
        case 51: key = 35; break;
        case 52: key = 6; break;
        case 53: key = 29; break;
        case 54: key = 52; break;
        case 55: key = 27; break;
        case 56: key = 51; break;
        case 57: key = 2; break;
        case 58: key = 15; break;
        case 59: key = 24; break;
        case 60: key = 12; break;
        case 61: key = 56; break;
        case 62: key = 31; break;
        default: key = 20; break;
        }

        int[] kVec = new int[6];
        for (int i = 0; i < 6; i++) {
          // Subtraction wraps modulo 128: a group of 5 with an offset of 10 gives 5 - 10 + 128 =
          // 123.
          int kByte = ((int) (sPosId >>> (7 * (5 - i))) & 0x7F) - key;
          if (kByte < 0) {
            kByte += 0x80;
          }
          kVec[i] = kByte;
        }

        char[] chars = ((String) resolved).toCharArray();
        // Char i is XORed with entry i % 6. A zero entry stops decoding and leaves the remaining
        // chars as stored.
        for (int i = 0; i < chars.length; i++) {
          int k = kVec[i % kVec.length];
          if (k == 0) {
            break;
          }
          chars[i] ^= k;
        }

        decodedNames[dPos] = new String(chars);
      }
    }

    return dPos;
  }

  /**
   * The tag's first character picks the lookup: four tags select a field getter, setter, static
   * getter or static setter. For methods, 0x78 selects findVirtual, 0xCF selects findStatic, and
   * any other tag selects findSpecial with the owner as special caller. Access is checked against
   * the lookup passed to bootstrap.
   */
  private static MethodHandle resolveHandle(
      MethodHandles.Lookup lookup, MutableCallSite callSite, String tag, MethodType mt, long sPosId) {
    char kind = tag.charAt(0);
    Method m = null;
    Field f = null;
    try {
      MethodHandle mh;

      if (kind == 'R' || kind == 0xD4 || kind == 0xD9 || kind == 0x6D) {
        f = fieldFor(sPosId);

        Class owner = f.getDeclaringClass();
        String name = f.getName();
        Class type = f.getType();
        if (kind == 'R') {
          mh = lookup.findGetter(owner, name, type);
        } else if (kind == 0xD4) {
          mh = lookup.findSetter(owner, name, type);
        } else if (kind == 0xD9) {
          mh = lookup.findStaticGetter(owner, name, type);
        } else {
          mh = lookup.findStaticSetter(owner, name, type);
        }

      } else {
        m = methodFor(sPosId);

        Class owner = m.getDeclaringClass();
        String name = m.getName();
        // Rebuilt from the reflected Method, so the handle has the member's exact declared types.
        MethodType type = MethodType.methodType(m.getReturnType(), m.getParameterTypes());

        if (kind == 0x78) {
          mh = lookup.findVirtual(owner, name, type);
        } else if (kind == 0xCF) {
          mh = lookup.findStatic(owner, name, type);
        } else {
          mh = lookup.findSpecial(owner, name, type, owner);
        }
      }
      // Adds an ignored long at the last position of the site type to absorb the trailing id.
      // Example: for a site type of (Object, String, long), the position is 2.
      return MethodHandles.dropArguments(mh, mt.parameterCount() - 1, long.class);

    } catch (Exception ex) {
      // The message names the exception class, the Field or Method if it was reached, and the
      // exception text.
      StringBuilder builder = new StringBuilder();
      builder.append(ex.getClass().getName()).append(" : ");

      if (f != null) {
        builder.append(f.toString());
      } else if (m != null) {
        builder.append(m.toString());
      } else {
        builder.append(" null ");
      }
      builder.append(" : ").append(ex.toString());

      throw new RuntimeException(builder.toString());
    }
  }

  /**
   * Fills all five slots in order. Slot 1 alone gets both a resolved object and preset text, so
   * decodeSlot and classFor return int.class for it without loading anything.
   */
  private static void initTables() {
    int i = 0;

    resolved[i++] = "";
    resolved[i] = int.class;
    decodedNames[i++] = "java/lang/Integer";

    resolved[i++] = "";
    resolved[i++] = "";
    resolved[i++] = "";
  }

  private static LinkFailure asLinkFailure(LinkFailure ex) {
    return ex;
  }

  /**
   * The cast to T is unchecked and erased, so a checked Throwable escapes undeclared. It never
   * returns; the RuntimeException return type lets callers write throw sneakyThrow(t).
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }

  /**
   * Links cell 0 once to a call site of type (int, long) to String, then invokes its current
   * target. If linking failed, the stored LinkageError is rethrown on this and every later call.
   */
  private static String concatSite0(int index, long key) {
    CallLinkage linked = CallLinkage.cells.get(0);
    if (linked == null) {
      try {
        MethodHandle bootstrap = concatBootstrap();
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        String name = "";
        MethodType type = concatType();
        linked = CallLinkage.keep(0, CallLinkage.site(bootstrap, lookup, name, type), null);
      } catch (LinkageError ex) {
        linked = CallLinkage.keep(0, null, ex);
      }
    }

    try {
      MethodHandle target = ((CallSite) linked.get()).getTarget();
      // invokeExact needs exactly (int, long)String, which concatType supplies and
      // CallLinkage.site checks against the site's target.
      return (String) target.invokeExact(index, key);
    } catch (Throwable ex) {
      throw CallLinkage.pass(ex);
    }
  }

  /**
   * Looks up, once, a static method of this class with the bootstrapType signature and caches it
   * in cell 1. A reflective failure is stored as the matching LinkageError.
   */
  private static MethodHandle concatBootstrap() {
    CallLinkage linked = CallLinkage.cells.get(1);
    if (linked == null) {
      try {
        Class owner = DynamicLinker14.class;
        String name = "";
        MethodType type = bootstrapType();
        linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(owner, name, type), null);
      } catch (ReflectiveOperationException ex) {
        linked = CallLinkage.keep(1, null, CallLinkage.failure(ex));
      } catch (LinkageError ex) {
        linked = CallLinkage.keep(1, null, ex);
      }
    }

    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }

  private static MethodType concatType() {
    return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
  }

  /**
   * Same as concatSite0, but with its own site in cell 2, so the two call points link separately.
   */
  private static String concatSite1(int index, long key) {
    CallLinkage linked = CallLinkage.cells.get(2);
    if (linked == null) {
      try {
        MethodHandle bootstrap = concatBootstrap();
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        String name = "";
        MethodType type = concatType();
        linked = CallLinkage.keep(2, CallLinkage.site(bootstrap, lookup, name, type), null);
      } catch (LinkageError ex) {
        linked = CallLinkage.keep(2, null, ex);
      }
    }

    try {
      MethodHandle target = ((CallSite) linked.get()).getTarget();
      return (String) target.invokeExact(index, key);
    } catch (Throwable ex) {
      throw CallLinkage.pass(ex);
    }
  }

  /**
   * Cell 3 caches a static method of this class with the linkType signature, the shape of
   * linkAndInvoke. bootstrap wraps it for every new site.
   */
  private static MethodHandle linkBootstrap() {
    CallLinkage linked = CallLinkage.cells.get(3);
    if (linked == null) {
      try {
        Class owner = DynamicLinker14.class;
        String name = "";
        MethodType type = linkType();
        linked = CallLinkage.keep(3, MethodHandles.lookup().findStatic(owner, name, type), null);
      } catch (ReflectiveOperationException ex) {
        linked = CallLinkage.keep(3, null, CallLinkage.failure(ex));
      } catch (LinkageError ex) {
        linked = CallLinkage.keep(3, null, ex);
      }
    }

    return (MethodHandle) linked.get();
  }

  private static MethodType linkType() {
    return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
  }

  private static final class CallLinkage {
    /**
     * Cells 0 and 2 hold the concat call sites, cell 1 the concat bootstrap handle and cell 3 the
     * link handle.
     */
    static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(4);
    final Object value;
    final LinkageError error;

    CallLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet from null makes the first stored result win. Threads racing on one cell all
     * get that result, not necessarily their own.
     */
    static CallLinkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new CallLinkage(value, error));
      return cells.get(cell);
    }

    /**
     * Rethrows the same stored error each time instead of retrying the link.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Runs a bootstrap handle with lookup, name and type. The result is accepted only if it is a
     * CallSite whose target type equals args[2]. Errors pass through, and any other Throwable
     * becomes a BootstrapMethodError.
     */
    static Object site(MethodHandle handle, Object... args) {
      try {
        Object result = handle.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error ex) {
        throw ex;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    /**
     * Requires at least two parameters with Lookup first. The result is passed through identity
     * for the class in args[2], which converts it to that type or fails.
     */
    static Object constant(MethodHandle handle, Object... args) {
      try {
        if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
      } catch (Error ex) {
        throw ex;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    /**
     * A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
     * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
     * NoSuchFieldError, and anything else, such as ClassNotFoundException, to
     * IncompatibleClassChangeError. The original cause, or else the exception itself, is kept as
     * the cause.
     */
    static LinkageError failure(ReflectiveOperationException ex) {
      if (ex.getCause() instanceof LinkageError) {
        return (LinkageError) ex.getCause();
      }
      LinkageError result = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException) {
        result = new IllegalAccessError(ex.getMessage());
      }
      if (ex instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(ex.getMessage());
      }
      if (ex instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(ex.getMessage());
      }
      result.initCause(ex.getCause() == null ? ex : ex.getCause());
      return result;
    }

    /**
     * The same unchecked rethrow as sneakyThrow; it lets exceptions from a concat target reach the
     * caller of show unchanged.
     */
    static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
      throw (T) ex;
    }
  }
}
