/*
 * Binds an object of the target type to size, indexed-element, string and boolean-check operations
 * through bindings made at construction, and links its own string lookups and member accesses
 * through method handles at run time. Call sites made by bootstrap start on a stub that runs
 * invokeBootstrap once; that call resolves a Field or Method from a long key, builds the matching
 * handle and relinks the site to it. Keys select slots in two shared static tables: entries holds
 * encoded specs that are replaced by the resolved Class, Field or Method, and decodedStrings holds
 * their decoded text. CallSiteLinker caches each lazily built handle or call site, or the linkage
 * error raised while building it, in one of six atomic cells.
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

public class DynamicAccessor4 extends AbstractBridge {

  /**
   * Both bindings are built by field initializers, which run after the super constructor and
   * before the constructor body, so every instance has them regardless of the runtime version.
   */
  private final CallSiteHolder
      sizeHandle = newVarargsBinding(decodeString0(5471, 298382634560137L), true, int.class, new Class[] {}),
      indexHandle = newVarargsBinding(decodeString1(5472, 298382634560137L), true, Constants.ELEMENT_TYPE, int.class);

  /**
   * Stays null unless the constructor sees major version 13, and the same holds for checkHandle;
   * callDescribe and checkPresence depend on it being set.
   */
  private CallSiteHolder stringHandle; 
  private CallSiteHolder checkHandle;

  public DynamicAccessor4() {
    // The string and check bindings below are created only after the superclass has been set up
    // for the target type.
    super(Constants.TARGET_TYPE);
    // The string and check bindings only exist on version 13
    if (JavaVersion.getMajorVersion() == 13) {
      stringHandle = newVarargsBinding(decodeString2(5473, 298382634560137L), true, String.class, new Class[] {});
      checkHandle = newVarargsBinding(decodeString3(5474, 298382634560137L), true, boolean.class, new Class[] {});
    }
  }

  /**
   * Static entry point that takes the accessor explicitly and forwards to its checkHandle binding.
   */
  static boolean checkPresence(DynamicAccessor4 accessor, Object o) {
    return accessor.testValue(o);
  }
  /**
   * Matches on exact name and identical field type, so a field whose type is only a subtype or
   * supertype is not found; only fields declared on owner itself are scanned, not inherited ones.
   */
  private static Field findDeclaredField(Class owner, String name, Class type) {
    Field[] fields = owner.getDeclaredFields();
    for (int i = 0 ; i < fields.length; i++) {
      Field field = fields[i];
      if (field.getName().equals(name) && field.getType() == type) return field;
    }
    return null;
  }

  /**
   * A method matches only when its name, its exact return type and every parameter type in order
   * are identical; the inner loop leaves j below paramCount on the first mismatch, which rejects
   * the candidate.
   */
  private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
    Method[] methods = owner.getDeclaredMethods();
    for (int i = 0 ; i < methods.length; i++) {
      Method method = methods[i];
      if (method.getName().equals(name) && method.getReturnType() == returnType) {
        Class[] types = method.getParameterTypes();
        if (types.length == paramCount) {
          int j = 0;
          for ( ; j < paramCount; j++) {
            if (types[j] != paramTypes[j]) break;
          }
          if (j == paramCount) return method;
        }
      }
    }
    return null;
  }

  /**
   * Passes an empty argument array through the string binding and converts its result with
   * toString.
   */
  private String stringOf(Object o) {
    return stringHandle.invokeGeneric(o, new Object[] {}).toString();
  }

    // Resolves the target on first use, relinks the call site to it and performs the call
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, Object[] args) {
        try {
            // The key is taken from the last call argument, which must be a boxed Long; any
            // failure, including a cast failure, is rethrown unchanged through sneakyThrow.
            MethodHandle handle = resolveHandle(lookup, site, descriptor, type, ((Long) args[args.length - 1]).longValue());
            // Relinking before the first real call means every later call through this site goes
            // straight to the resolved handle instead of back through this method;
            // explicitCastArguments adapts the handle to the site's exact type.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The arguments collected into an array by bootstrap are spread back out so that this
            // first call behaves like the later direct ones.
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable thrown) { throw sneakyThrow(thrown); }
    }

    /**
     * Turns the key into a reflective member and the descriptor's first character into a lookup
     * kind, producing a handle whose type lines up with the call site once the trailing key slot
     * is dropped.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, long key) {
        char kind = descriptor.charAt(0);
        Field field = null;
        Method method = null;
        MethodHandle handle;
        try {
            // The first character selects the access kind: four field kinds, the rest are methods
            if (kind == '\u00cf' || kind == '\u00cb' || kind == 'F' || kind == '\u00db') {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (kind == '\u00cf') {
                    // The four field kinds pick instance getter, instance setter, static getter
                    // and static setter in that order.
                    handle = lookup.findGetter(owner, name, fieldType);
                } else if (kind == '\u00cb') {
                    handle = lookup.findSetter(owner, name, fieldType);
                } else if (kind == 'F') {
                    handle = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, name, fieldType);
                }
            } else {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00df') {
                    handle = lookup.findVirtual(owner, name, methodType);
                } else if (kind == '\u00fc') {
                    handle = lookup.findStatic(owner, name, methodType);
                } else {
                    handle = lookup.findSpecial(owner, name, methodType, owner);
                }
            }

            // The trailing long key argument is not passed to the target
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
        } catch (Exception e) {
            // The message names the exception class, the member resolved before the failure (or "
            // null " when resolution itself failed) and the exception text; the original exception
            // is not attached as cause.
            StringBuilder message = new StringBuilder();
            String target;
            if (field != null) {
                target = field.toString();
            } else if (method != null) {
                target = method.toString();
            } else {
                target = " null ";
            }

            message.append(e.getClass().getName()).append(" : ").append(target).append(" : ").append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }

    /**
     * Builds a call site whose first target is invokeBootstrap with lookup, site, descriptor and
     * type already bound and the call's own arguments collected into an Object array, so the first
     * call through the site performs resolution and relinking.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String descriptor, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, descriptor, type}), type));
            return site;
        } catch (Exception e) {
            StringBuilder message = new StringBuilder();
            throw new RuntimeException(message.append("").append(" : ").append(descriptor).append(" : ").append(type.toString()).toString(), e);
        }
    }

  /**
   * Static entry point that forwards to the accessor's size binding.
   */
  static int callSize(DynamicAccessor4 accessor, Object o) {
    return accessor.sizeOf(o);
  }
  private int sizeOf(Object o) {
    return sizeHandle.invokeInt(o);
  }

    /**
     * Shared by all instances: each slot starts as an encoded string and is overwritten with the
     * resolved Class, Field or Method on first use.
     */
    private static final Object[] entries = new Object[5];
    /**
     * A non-null slot marks its entry as already decoded, so decodeIndex returns early for it.
     */
    private static final String[] decodedStrings = new String[5];

    static {
        initTables();
    }

    /**
     * Slot 1 is seeded with a Class and its class name already filled in, so it is never decoded
     * or looked up through Class.forName.
     */
    private static void initTables() {
        entries[0] = "";

        entries[1] = Integer.TYPE;

        decodedStrings[1] = "java/lang/Integer";
        entries[2] = "";
        entries[3] = "";
        entries[4] = "";
    }

    // Decodes the table entry selected by the key on first use and returns its index
    private static int decodeIndex(long key) {
        // The top 18 bits of the key select the table slot; for a key built as (2L << 46) | (5L <<
        // 42), the slot is 2.
        int index = (int)(key >>> 46);
        if (decodedStrings[index] != null) {
            return index;
        }

        Object entry = entries[index];
        // Slots already replaced by a resolved Class, Field or Method need no decoding.
        if (!(entry instanceof String)) {
            return index;
        }
        // Bits 42 to 47 give a selector from 0 to 63 that the switch maps to a shift amount; 63
        // takes the default branch. With selector 5 the shift is 16.
        int offset = (int)(key >>> 42 & 63L);
        switch (offset) {
            case 0: offset = 7; break; case 1: offset = 56; break;
            case 2: offset = 55; break; case 3: offset = 38; break;
            case 4: offset = 5; break; case 5: offset = 16; break;
            case 6: offset = 27; break; case 7: offset = 51; break;
            case 8: offset = 63; break; case 9: offset = 46; break;
            case 10: offset = 54; break; case 11: offset = 12; break;
            case 12: offset = 8; break; case 13: offset = 44; break;
            case 14: offset = 20; break; case 15: offset = 19; break;
            case 16: offset = 1; break; case 17: offset = 41; break;
            case 18: offset = 21; break; case 19: offset = 10; break;
            case 20: offset = 53; break; case 21: offset = 62; break;
            case 22: offset = 61; break; case 23: offset = 24; break;
            case 24: offset = 49; break; case 25: offset = 52; break;
            case 26: offset = 29; break; case 27: offset = 34; break;
            case 28: offset = 39; break; case 29: offset = 37; break;
            case 30: offset = 42; break; case 31: offset = 33; break;
            case 32: offset = 40; break; case 33: offset = 50; break;
            case 34: offset = 30; break; case 35: offset = 58; break;
            case 36: offset = 17; break; case 37: offset = 28; break;
            case 38: offset = 57; break; case 39: offset = 9; break;
            case 40: offset = 2; break; case 41: offset = 11; break;
            case 42: offset = 13; break; case 43: offset = 36; break;
            case 44: offset = 48; break; case 45: offset = 14; break;
            case 46: offset = 43; break; case 47: offset = 26; break;
            case 48: offset = 25; break; case 49: offset = 31; break;
            case 50: offset = 15; break; case 51: offset = 32; break;
            case 52: offset = 18; break; case 53: offset = 4; break;
            case 54: offset = 60; break; case 55: offset = 3; break;
            case 56: offset = 0; break; case 57: offset = 45; break;
            case 58: offset = 22; break; case 59: offset = 47; break;
            case 60: offset = 6; break; case 61: offset = 35; break;
            case 62: offset = 59; break;
            default: offset = 23;
        }    
        int[] keyBytes = new int[6];
        for (int i = 0; i < 6; i++) {
            // The six 7-bit groups from bit 35 down to bit 0 each become one mask after
            // subtracting the shift modulo 128; a group of 10 with shift 16 gives 10 - 16 + 128 =
            // 122.
            int value = (int)(key >>> 7 * (5 - i) & 127L);
            value -= offset;
            if (value < 0) value += 128;
            keyBytes[i] = value;
        }
        char[] chars = ((String)entry).toCharArray();
        // Characters are XORed with the six masks in turn, so char 6 reuses mask 0; a zero mask
        // ends decoding and leaves the remaining characters unchanged.
        for (int i = 0; i < chars.length; i++) {
            int mask = keyBytes[i % keyBytes.length];
            if (mask == 0) break;
            chars[i] ^= mask;
        }
        decodedStrings[index] = new String(chars);
        return index;
    }

    // Entry format: owner class key, field name, field type key, separated by '\b'
    private static Field resolveField(long key) {
        // The decoded spec is read from decodedStrings because entries keeps the encoded form
        // until resolution succeeds.
        int index = decodeIndex(key);
        Object entry = entries[index];
        if (!(entry instanceof String)) {
            return (Field)entry;
        }

        String spec = decodedStrings[index];
        // Fields are split on character code 8; the owner and type keys are base-36 longs, so a
        // part "1a" reads as 46.
        int end = spec.indexOf(8);
        long ownerKey = Long.parseLong(spec.substring(0, end), 36);
        Class owner = resolveClass(ownerKey);
        int start = end + 1;
        end = spec.indexOf(8, start);
        String name = spec.substring(start, end);
        start = end + 1;
        long typeKey = Long.parseLong(spec.substring(start), 36);
        Class fieldType = resolveClass(typeKey);
        Class current = owner;
        // Each level checks the class's own fields first, then its interfaces and their
        // super-interfaces depth first, then moves to the superclass; the first hit is cached in
        // entries so later lookups skip this search.
        while(true) {
            Field field = findDeclaredField(current, name, fieldType);
            if(field != null) {
                entries[index] = field;
                return field;
            }

            Class[] interfaces = current.getInterfaces();
            if(interfaces != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                    field = findFieldInInterfaces(interfaces[i], name, fieldType);
                    if(field != null) {
                        entries[index] = field;
                        return field;
                    }
                }
            }

            // Reaching java.lang.Object without a match ends the search with a RuntimeException
            // naming owner, type and field name.
            if(current.getName().equals("java.lang.Object")) {
                StringBuffer message = new StringBuffer();
                message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            // A null superclass, as for an interface, continues the search from the class resolved
            // from a fixed key instead of stopping.
            if(current == null) {
                current = resolveClass(275022554743272L);
            }
        }
    }

    // Entry format: owner class key, method name, then parameter type keys and the return type key, each ended by '\b'
    private static Method resolveMethod(long key) {
        int index = decodeIndex(key);
        Object entry = entries[index];
        if (!(entry instanceof String)) {
            return (Method)entry;
        }

        String spec = decodedStrings[index];
        int end = spec.indexOf(8);
        long ownerKey = Long.parseLong(spec.substring(0, end), 36);
        Class owner = resolveClass(ownerKey);
        int start = end + 1;
        int nameEnd = spec.indexOf(8, start);
        String name = spec.substring(start, nameEnd);
        int typeCount = -1;
        // Counts the terminators after the name: for "owner\bname\bA\bB\bR\b" the loop ends with
        // typeCount 3, so two parameter types A and B and return type R.
        int position = nameEnd;
        do {
            typeCount++;
            position++;
        } while ((position = spec.indexOf(8, position)) > -1);
        int paramCount = typeCount - 1;
        Class[] paramTypes = new Class[paramCount];
        Class returnType = null;
        start = nameEnd + 1;

        // Every type key is resolved into returnType, and only the first paramCount are also kept
        // as parameters, which leaves the last one as the return type.
        for(int i = 0; i < typeCount; ++i) {
            end = spec.indexOf(8, start);
            long typeKey = Long.parseLong(spec.substring(start, end), 36);
            returnType = resolveClass(typeKey);
            if(i < paramCount) {
                paramTypes[i] = returnType;
            }

            start = end + 1;
        }

        Class current = owner;
        // The first pass looks only at declared methods up the superclass chain, so a class method
        // wins over any interface method with the same signature.
        while(true) {
            Method method = findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
            if(method != null) {
                entries[index] = method;
                return method;
            }

            if(current.getName().equals("java.lang.Object")) {
                break;
            }

            // When the chain ends without reaching Object, the first pass stops; the resolved
            // class is not used.
            if((current = current.getSuperclass()) == null) {
                resolveClass(275022554743272L);
                break;
            }
        }

        current = owner;
        // The second pass walks the same chain again, this time searching each level's interfaces
        // depth first.
        while(true) {
            Class[] interfaces;
            if((interfaces = current.getInterfaces()) != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                    Method method = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
                    if(method != null) {
                        entries[index] = method;
                        return method;
                    }
                }
            }

            if(current.getName().equals("java.lang.Object")) {
                break;
            }

            if((current = current.getSuperclass()) == null) {
                current = resolveClass(275022554743272L);
            }
        }

        // With no match in either pass the failure message lists owner, return type, name and the
        // parameter types separated by commas.
        StringBuffer message = new StringBuffer();
        message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

        int i = 0;
        while(i < paramCount) {
            message.append(paramTypes[i].getName());
            if(++i < paramCount) {
                message.append(", ");
            }
        }

        message.append(')');
        throw new RuntimeException(message.toString());
    }

  /**
   * Depth-first search over an interface and its super-interfaces; the first declared match in
   * that order is returned, or null when none matches.
   */
  private static Field findFieldInInterfaces(Class cls, String fieldName, Class fieldType) {
    Field field = findDeclaredField(cls, fieldName, fieldType);
    if (field != null) return field;
    Class[] interfaces = cls.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        field = findFieldInInterfaces(interfaces[i], fieldName, fieldType);
        if (field != null) return field;
      }
    }
    return null;
  }

  /**
   * Same depth-first order as findFieldInInterfaces, using the exact-signature rule of
   * findDeclaredMethod.
   */
  private static Method findMethodInInterfaces(Class cls, String methodName, Class returnType, int parameterCount, Class[] parameterTypes) {
    Method method = findDeclaredMethod(cls, methodName, returnType, parameterCount, parameterTypes);
    if (method != null) return method;
    Class[] interfaces = cls.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        method = findMethodInInterfaces(interfaces[i], methodName, returnType, parameterCount, parameterTypes);
        if (method != null) return method;
      }
    }
    return null;
  }

  /**
   * Requires checkHandle, which is set only on version 13.
   */
  private boolean testValue(Object o) {
    return checkHandle.invokeBoolean(o);
  }

  /**
   * Static entry point that forwards the object and index to the accessor's index binding.
   */
  static Object callValue(DynamicAccessor4 accessor, Object o, int idx) {
    return accessor.invokeValue(o, idx);
  }

  private Object invokeValue(Object o, int idx) {
    // The index is boxed into the argument array handed to the index binding.
    return indexHandle.invokeGeneric(o, new Object[] { idx });
  }

  /**
   * Static entry point that forwards to stringOf and so also requires the version 13 binding.
   */
  static String callDescribe(DynamicAccessor4 accessor, Object o) {
    return accessor.stringOf(o);
  }

    private static Class resolveClass(long key) {
        int index = decodeIndex(key);
        Object entry = entries[index];

        try {
            // Only string slots are loaded with Class.forName; the loaded class replaces the
            // string so later calls return it directly.
            if(entry instanceof String) {
                String className = decodedStrings[index];
                Class cls = Class.forName(className);
                entries[index] = cls;
                return cls;
            }
        } catch (Exception e) {
            // The loading failure is reported by its text only; the original exception is not kept
            // as cause.
            throw new RuntimeException(e.toString());
        }

        return (Class)entry;
    }

    /**
     * The unchecked cast is erased, so the original throwable is thrown unchanged even when it is
     * checked; the RuntimeException return type lets callers write throw in front of the call.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decodeString0(int id, long key) {
        // Cell 0 holds the call site for this decoder; once linked, or once linking has failed,
        // later calls reuse the stored site or rethrow the stored error.
        CallSiteLinker linked = (CallSiteLinker) CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long) to String type that decodeType gives the
            // site, which CallSiteLinker.site has checked.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
  
    /**
     * Cell 1 caches a handle to a static method of this class with the (Lookup, String,
     * MethodType) to CallSite signature that bootstrap also has; reflective failures are kept as
     * linkage errors.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = (CallSiteLinker) CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(DynamicAccessor4.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Shared by all four decoders so each call site has the same (int, long) to String type.
     */
    private static MethodType decodeType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeString1(int id, long key) {
        // Same scheme as decodeString0 but with cell 2, so each decoder links its own site.
        CallSiteLinker linked = (CallSiteLinker) CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decodeString2(int id, long key) {
        // Uses cell 3 for its own call site.
        CallSiteLinker linked = (CallSiteLinker) CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decodeString3(int id, long key) {
        // Uses cell 4 for its own call site.
        CallSiteLinker linked = (CallSiteLinker) CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 5 caches a handle to a static method of this class with invokeBootstrap's signature,
     * which bootstrap adapts into each new call site's first target.
     */
    private static MethodHandle invokeBootstrapHandle() {
        CallSiteLinker linked = (CallSiteLinker) CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, MethodHandles.lookup().findStatic(DynamicAccessor4.class, "", invokeBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(5, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType invokeBootstrapType() {
        // The trailing Object array receives the call-site arguments that bootstrap collects.
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, (new Object[0]).getClass()};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each lazily linked call site or handle, or the error raised while linking it
    private static final class CallSiteLinker {
        /**
         * Six cells, one per lazily linked value: the four decoder sites, the bootstrap handle and
         * the invokeBootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(6);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored result, so threads racing to link the same cell all
         * get the same value or error back from the read that follows.
         */
        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return (CallSiteLinker) cells.get(cell);
        }

        /**
         * A stored error is rethrown on every call, so a failed link is never retried for that
         * cell.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * arguments[2] must be the expected MethodType; a result that is not a CallSite, or whose
         * target type differs, is rejected, and any non-Error throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (made instanceof CallSite) {
                    if (((CallSite)made).getTarget().type().equals(arguments[2])) {
                        return made;
                    } else {
                        throw new WrongMethodTypeException();
                    }
                } else {
                    throw new ClassCastException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts only a bootstrap whose first parameter is Lookup and that takes at least two
         * parameters, and passes the result through an identity handle for the class in
         * arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a LinkageError is returned directly; otherwise the exception
         * type chooses the error, with the NoSuchFieldException check last so it wins, and the
         * cause or the exception itself is attached.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * Same erased-cast rethrow as sneakyThrow, used by the decoders to pass failures on
         * unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
