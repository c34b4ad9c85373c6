/*
 * Defines a command node that, when run with text, splits the text into two parts, posts them as
 * an event and re-initializes a layout. It also holds its own runtime linker. The linker's
 * bootstrap creates mutable call sites whose first call passes through invokeLinked. invokeLinked
 * reads a long key from the trailing argument, resolves a field accessor or method handle for it,
 * and rewires the site so later calls reach that handle directly. Keys pick slots in two static
 * caches: decodeIndex turns a slot's encoded text into a descriptor, and the resolve methods parse
 * it and store the reflective result back in the slot. The static initializer must fill the caches
 * first, and CallLinkage memoizes each lazily linked handle or its failure once.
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

/**
 * A command node that starts inactive and reports fixed speed and throttle values; its real work
 * happens in execute, driven by the node's current text.
 */
public class MethodLinkNode extends BaseCommand {
   /**
    * Per-slot state: a String here means the slot is still unresolved, while a Class, Field or
    * Method means a finished lookup that later calls reuse directly.
    */
   private static final Object[] resolvedCache = new Object[5];
   /**
    * Decoded descriptor text per slot. A non-null entry tells decodeIndex the slot is already
    * decoded, so decoding runs at most once per slot.
    */
   private static final String[] stringCache = new String[5];

   public MethodLinkNode(String name) {
      super(name);
      this.setActive(false);
      this.backgroundColor = Palette2.DEFAULT;
   }

   @Override
   public double getSpeed() {
      return 110.0;
   }

   @Override
   public double getThrottle() {
      return 20.0;
   }

   @Override
   public double getInnerRight() {
      // Derived from the current rpm, so an rpm of 100 gives 65 and any rpm below 35 gives a
      // negative value.
      return this.getRpm() - 35.0;
   }

   @Override
   public void execute() {
      // Both branches clear the text, so a run consumes the input whether or not anything is
      // posted.
      if (this.hasText()) {
         String[] parts = this.getText().split(decodeString(2490, 338324088158271L));
         String first = parts[0];
         // With no separator in the text, split yields one element and both event parts get the
         // same string; for example, a text of "abc" posts ("abc", "abc").
         String second = parts.length > 1 ? parts[1] : parts[0];
         // The event is posted before the layout is re-initialized, so listeners see the message
         // before the Task3 layout is rebuilt.
         AppController2.instance.getEventBus().post(new EventMessage(first, second));
         Registry.get(Task3.class).initLayout();
         this.setText("");
      } else {
         this.setText("");
      }
   }

   /**
    * Matches only fields declared directly on owner, of any visibility, requiring both the exact
    * name and the identical type object; inherited fields are not seen, and null means no match.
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
    * Returns the first declared method in reflection order whose name, return type and each of the
    * first paramCount parameter types match by identity. paramTypes must hold at least paramCount
    * entries, and null means no match.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method[] methods = owner.getDeclaredMethods();

      for (Method method : methods) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] actualTypes = method.getParameterTypes();
            if (actualTypes.length == paramCount) {
               boolean matches = true;

               for (int i = 0; i < paramCount; i++) {
                  if (actualTypes[i] != paramTypes[i]) {
                     matches = false;
                     break;
                  }
               }

               if (matches) {
                  return method;
               }
            }
         }
      }

      return null;
   }

   /**
    * Serves as the initial target of every linked site. The trailing argument must be a Long key,
    * and all arguments, the key included, are passed on to the resolved handle.
    */
   private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
      try {
         MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long)args[args.length - 1]).longValue());
         // Replacing the site target means only the first call pays for resolution; later calls
         // reach the handle straight away without going through this method.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // The spreader unpacks the collected argument array into the handle's parameters, and the
         // handle ignores the key because resolveHandle added a dropped long slot for it.
         return handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable thrown) {
         // Any Throwable, checked or not, reaches the caller unchanged and unwrapped.
         throw sneakyThrow(thrown);
      }
   }

   // The first character of the site name selects field access or the kind of method lookup.
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         // These four leading characters are the only ones that take the field path; every other
         // character resolves a method.
         if (kind == 'I' || kind == '\u00cf' || kind == 'l' || kind == '\u00c3') {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String fieldName = field.getName();
            Class fieldType = field.getType();
            if (kind == 'I') {
               handle = lookup.findGetter(owner, fieldName, fieldType);
            } else if (kind == '\u00cf') {
               handle = lookup.findSetter(owner, fieldName, fieldType);
            } else if (kind == 'l') {
               handle = lookup.findStaticGetter(owner, fieldName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, fieldName, fieldType);
            }
         } else {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String methodName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == '\u00a5') {
               handle = lookup.findVirtual(owner, methodName, methodType);
            } else if (kind == 'J') {
               handle = lookup.findStatic(owner, methodName, methodType);
            } else {
               // Any character other than the two handled above falls through to findSpecial, with
               // owner itself as the special caller.
               handle = lookup.findSpecial(owner, methodName, methodType, owner);
            }
         }

         // Adds an ignored long parameter at the last position so the handle's arity matches the
         // site type, whose final argument carries the key.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ");
         // The message names whichever member had already been resolved when the lookup failed, or
         // " null " if resolution itself threw.
         message.append(field != null ? field.toString() : (method != null ? method.toString() : " null "));
         message.append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Pre-binds lookup, site, name and type into invokeLinked and collects the site's own arguments
    * into an Object array. explicitCastArguments then adapts the Object-typed handle to the exact
    * site type.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle target = MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type);
         site.setTarget(MethodHandles.explicitCastArguments(target, type));
         return site;
      } catch (Exception e) {
         // Failures are wrapped with the site name and type and keep the original exception as the
         // cause.
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   static {
      // Runs before any lookup so every slot already holds its initial String or Class value.
      initConstants();
   }

   // Decodes the cached descriptor selected by the key in place and returns its slot.
   private static int decodeIndex(long key) {
      // The top bits of the key select the slot, so a key's high part must index within the
      // five-entry caches.
      int index = (int)(key >>> 46);
      if (stringCache[index] != null) {
         return index;
      } else {
         Object encoded = resolvedCache[index];
         // A slot that holds a resolved object, such as the preloaded int class, needs no decoding
         // and is returned as is.
         if (!(encoded instanceof String)) {
            return index;
         } else {
            int shift = 0;
            // Bits 42 to 47 of the key choose one of 64 fixed offsets from this table, with the
            // default covering value 63.
            switch ((int)(key >>> 42 & 63L)) {
               case 0:
                  shift = 36;
                  break;
               case 1:
                  shift = 2;
                  break;
               case 2:
                  shift = 23;
                  break;
               case 3:
                  shift = 22;
                  break;
               case 4:
                  shift = 16;
                  break;
               case 5:
                  shift = 50;
                  break;
               case 6:
                  shift = 55;
                  break;
               case 7:
                  shift = 18;
                  break;
               case 8:
                  shift = 27;
                  break;
               case 9:
                  shift = 14;
                  break;
               case 10:
                  shift = 24;
                  break;
               case 11:
                  shift = 31;
                  break;
               case 12:
                  shift = 34;
                  break;
               case 13:
                  shift = 0;
                  break;
               case 14:
                  shift = 30;
                  break;
               case 15:
                  shift = 6;
                  break;
               case 16:
                  shift = 45;
                  break;
               case 17:
                  shift = 40;
                  break;
               case 18:
                  shift = 7;
                  break;
               case 19:
                  shift = 54;
                  break;
               case 20:
                  shift = 13;
                  break;
               case 21:
                  shift = 5;
                  break;
               case 22:
                  shift = 41;
                  break;
               case 23:
                  shift = 9;
                  break;
               case 24:
                  shift = 17;
                  break;
               case 25:
                  shift = 51;
                  break;
               case 26:
                  shift = 47;
                  break;
               case 27:
                  shift = 4;
                  break;
               case 28:
                  shift = 62;
                  break;
               case 29:
                  shift = 59;
                  break;
               case 30:
                  shift = 37;
                  break;
               case 31:
                  shift = 1;
                  break;
               case 32:
                  shift = 33;
                  break;
               case 33:
                  shift = 29;
                  break;
               case 34:
                  shift = 48;
                  break;
               case 35:
                  shift = 49;
                  break;
               case 36:
                  shift = 12;
                  break;
               case 37:
                  shift = 60;
                  break;
               case 38:
                  shift = 10;
                  break;
               case 39:
                  shift = 44;
                  break;
               case 40:
                  shift = 61;
                  break;
               case 41:
                  shift = 21;
                  break;
               case 42:
                  shift = 53;
                  break;
               case 43:
                  shift = 39;
                  break;
               case 44:
                  shift = 3;
                  break;
               case 45:
                  shift = 11;
                  break;
               case 46:
                  shift = 26;
                  break;
               case 47:
                  shift = 32;
                  break;
               case 48:
                  shift = 19;
                  break;
               case 49:
                  shift = 35;
                  break;
               case 50:
                  shift = 42;
                  break;
               case 51:
                  shift = 56;
                  break;
               case 52:
                  shift = 25;
                  break;
               case 53:
                  shift = 43;
                  break;
               case 54:
                  shift = 28;
                  break;
               case 55:
                  shift = 57;
                  break;
               case 56:
                  shift = 63;
                  break;
               case 57:
                  shift = 58;
                  break;
               case 58:
                  shift = 8;
                  break;
               case 59:
                  shift = 20;
                  break;
               case 60:
                  shift = 46;
                  break;
               case 61:
                  shift = 15;
                  break;
               case 62:
                  shift = 52;
                  break;
               default:
                  shift = 38;
            }

            int offset = shift;
            int[] xorKey = new int[6];

            // Splits the low 42 bits into six 7-bit groups, highest group first, and subtracts the
            // offset modulo 128. For example, a group of 10 with offset 36 gives -26, then 102.
            for (int i = 0; i < 6; i++) {
               int part = (int)(key >>> 7 * (5 - i) & 127L);
               int value = part - offset;
               if (value < 0) {
                  value += 128;
               }

               xorKey[i] = value;
            }

            char[] chars = ((String)encoded).toCharArray();

            // The six key values repeat across the characters, so characters 0 and 6 use the same
            // mask. A zero mask ends decoding early and leaves the rest of the characters
            // unchanged.
            for (int i = 0; i < chars.length; i++) {
               int mask = xorKey[i % xorKey.length];
               if (mask == 0) {
                  break;
               }

               chars[i] ^= mask;
            }

            // resolvedCache keeps its String, so callers can still tell that the slot's reflective
            // object has not been built yet.
            stringCache[index] = new String(chars);
            return index;
         }
      }
   }

   /**
    * The descriptor holds an owner class key in base 36, char 8, the field name, char 8, and the
    * field type key in base 36. Both keys are resolved through resolveClass.
    */
   private static Field resolveField(long key) {
      int index = decodeIndex(key);
      Object cached = resolvedCache[index];
      if (cached instanceof String) {
         String descriptor = stringCache[index];
         int start = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
         start++;
         int end = descriptor.indexOf(8, start);
         String fieldName = descriptor.substring(start, end);
         end++;
         Class fieldType = resolveClass(Long.parseLong(descriptor.substring(end), 36));
         Class current = owner;

         // At each class, the search checks its declared fields first, then each interface
         // depth-first, then moves to the superclass; it fails only after reaching
         // java.lang.Object.
         while (true) {
            Field found = findDeclaredField(current, fieldName, fieldType);
            if (found != null) {
               resolvedCache[index] = found;
               return found;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Field inherited = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                  if (inherited != null) {
                     resolvedCache[index] = inherited;
                     return inherited;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
               throw new RuntimeException(message.toString());
            }

            Class parent = current.getSuperclass();
            current = parent;
            // A null superclass, as for an interface owner, makes the search continue from the
            // class resolved by a fixed key, so the walk can still reach its end at
            // java.lang.Object.
            if (parent == null) {
               current = resolveClass(272421815061127L);
            }
         }
      } else {
         return (Field)cached;
      }
   }

   /**
    * The descriptor holds an owner key, the method name, then type keys each followed by char 8,
    * with the last key being the return type.
    */
   private static Method resolveMethod(long key) {
      int index = decodeIndex(key);
      Object cached = resolvedCache[index];
      if (cached instanceof String) {
         String descriptor = stringCache[index];
         int start = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
         start++;
         int cursor = descriptor.indexOf(8, start);
         String methodName = descriptor.substring(start, cursor);
         int typeCount = -1;

         // Counts the separators that follow the name; the last listed type is the return type.
         do {
            typeCount++;
            ++cursor;
         } while ((cursor = descriptor.indexOf(8, cursor)) > -1);

         Class[] paramTypes = new Class[typeCount - 1];
         Class returnType = null;
         cursor = start + methodName.length() + 1;

         // Every type key is resolved in order, so after the loop returnType holds the last one
         // while the earlier ones fill paramTypes.
         for (int i = 0; i < typeCount; i++) {
            int next = descriptor.indexOf(8, cursor);
            returnType = resolveClass(Long.parseLong(descriptor.substring(cursor, next), 36));
            if (i < paramTypes.length) {
               paramTypes[i] = returnType;
            }

            cursor = next + 1;
         }

         // The first pass checks only declared methods up the superclass chain; interfaces are
         // searched afterwards, so a class method is found before an interface declaration with
         // the same signature.
         Class current = owner;

         while (true) {
            Method found = findDeclaredMethod(current, methodName, returnType, paramTypes.length, paramTypes);
            if (found != null) {
               resolvedCache[index] = found;
               return found;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            Class parent = current.getSuperclass();
            current = parent;
            if (parent == null) {
               resolveClass(272421815061127L);
               break;
            }
         }

         Class searched = owner;

         // Walks the superclass chain again, searching each class's interfaces depth-first, and
         // fails once java.lang.Object is reached without a match.
         while (true) {
            Class[] interfaces = searched.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Method inherited = findMethodInHierarchy(interfaces[i], methodName, returnType, paramTypes.length, paramTypes);
                  if (inherited != null) {
                     resolvedCache[index] = inherited;
                     return inherited;
                  }
               }
            }

            if (searched.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               // The error text lists the owner, return type, name and comma-separated parameter
               // type names, such as "m(int, long)".
               message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

               for (int i = 0; i < paramTypes.length; ) {
                  message.append(paramTypes[i].getName());
                  if (++i < paramTypes.length) {
                     message.append(", ");
                  }
               }

               message.append(')');
               throw new RuntimeException(message.toString());
            }

            Class parent = searched.getSuperclass();
            searched = parent;
            if (parent == null) {
               searched = resolveClass(272421815061127L);
            }
         }
      } else {
         return (Method)cached;
      }
   }

   /**
    * Searches depth-first, checking a type's own declarations before each of its superinterfaces
    * in declaration order, and returns the first hit.
    */
   private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method found = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
      if (found != null) {
         return found;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               Method inherited = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
               if (inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   /**
    * Works like findMethodInHierarchy but for fields, matching name and exact type only.
    */
   private static Field findFieldInHierarchy(Class owner, String name, Class type) {
      Field found = findDeclaredField(owner, name, type);
      if (found != null) {
         return found;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               Field inherited = findFieldInHierarchy(interfaces[i], name, type);
               if (inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   /**
    * Slot 1 is preloaded with the int class and a decoded name, so decodeIndex and resolveClass
    * skip work for it. The remaining slots start as Strings and are decoded on first use.
    */
   private static void initConstants() {
      resolvedCache[0] = "";
      resolvedCache[1] = int.class;
      stringCache[1] = "java/lang/Integer";
      resolvedCache[2] = "";
      resolvedCache[3] = "";
      resolvedCache[4] = "";
   }

   /**
    * Loads the class named by the decoded slot text through Class.forName and caches it. A load
    * failure becomes a RuntimeException that carries only the original message text.
    */
   private static Class resolveClass(long key) {
      Object unused = null;
      int index = decodeIndex(key);
      Object cached = resolvedCache[index];

      Class resolved;
      try {
         if (cached instanceof String) {
            resolved = Class.forName(stringCache[index]);
            resolvedCache[index] = resolved;
            return resolved;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      resolved = (Class)cached;
      return resolved;
   }

   /**
    * The unchecked cast lets a checked Throwable pass without a throws clause, and the
    * RuntimeException return type lets callers write throw sneakyThrow(...).
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Links cell 0 lazily to a call site of type (int, long) to String, then invokes it exactly
    * with id and key. A linkage failure is memoized, so every later call rethrows that same error.
    */
   private static String decodeString(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(
               0,
               CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
               (LinkageError)null
            );
         } catch (LinkageError error) {
            linked = CallLinkage.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Memoizes in cell 1 a handle to a static method with the bootstrap signature; reflective
    * lookup failures are stored as the matching LinkageError.
    */
   private static MethodHandle bootstrapHandle() {
      CallLinkage linked = CallLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(MethodLinkNode.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType stringSiteType() {
      Class[] parameters = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Memoizes in cell 2 a handle whose type matches invokeLinked's parameters, which bootstrap
    * then uses as the base for each site target.
    */
   private static MethodHandle invokeHandle() {
      CallLinkage linked = CallLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(2, MethodHandles.lookup().findStatic(MethodLinkNode.class, "", invokeType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(2, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType invokeType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

    /**
     * One immutable result per cell holding either a value or a linkage error; cells 0, 1 and 2
     * serve the string site, the bootstrap handle and the invoke handle.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first writer publish, so racing threads all return the
            // same stored result, even if it is another thread's.
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown again on every read rather than retrying the link.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and requires a CallSite whose target type
         * equals arguments[2]. Errors pass through unchanged, and any other Throwable is wrapped
         * in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and Lookup first, then casts its
         * result through an identity handle for the class in arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError subtype; for example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         * exception. A cause that is already a LinkageError is returned directly.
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
         * Rethrows any Throwable unchecked in the same way as sneakyThrow, for use from within
         * this nested class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
