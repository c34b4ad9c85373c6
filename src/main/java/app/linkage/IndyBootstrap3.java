/*
 * Links invokedynamic call sites lazily to fields and methods named in a small packed table.
 * bootstrap gives each site a target that, on its first call, hands every argument to
 * invokeLinked, whose trailing long argument is a packed key that decodeIndex turns into a table
 * slot and a decoded text entry. resolveField, resolveMethod and resolveClass parse that entry,
 * search the class hierarchy, and overwrite the slot in resolvedCache with the Field, Method or
 * Class found, so each slot is resolved once. resolveHandle then builds a MethodHandle and the
 * site is retargeted to it, so later calls skip resolution. LinkageCell keeps the lazily built
 * bootstrap handles and a helper call site in three shared slots.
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

public class IndyBootstrap3 extends AbstractBridge {
   /**
    * Built through AbstractBridge from a text returned by decodeString; invokeDefault runs it with
    * no arguments.
    */
   private final CallSiteHolder linkedSite = newVarargsBinding(decodeString(4282, 316403908940889L), false, void.class, new Class[0]);
   /**
    * Per-slot table shared by all resolvers: a slot starts as a String entry and is overwritten
    * with the Field, Method or Class it names once resolved, which is how the resolvers tell a
    * first lookup from a repeat.
    */
   private static final Object[] resolvedCache = new Object[5];
   /**
    * Decoded text for each slot of resolvedCache; a non-null entry means decodeIndex has already
    * handled that slot and returns at once.
    */
   private static final String[] decodedNames = new String[5];

   public IndyBootstrap3() {
      super(Constants.DYNAMIC_LINKER);
   }

   static {
      // The tables must be filled before any resolver or bootstrap runs, since decodeIndex and the
      // resolvers read them without checks.
      initTables();
   }

   /**
    * Matches only a field declared directly on c, of any access, whose name is equal and whose
    * type is the identical Class object; inherited fields are not seen, so callers walk the
    * hierarchy themselves. Returns null when nothing matches.
    */
   private static Field findDeclaredField(Class<?> c, String name, Class<?> type) {
      for (Field f : c.getDeclaredFields()) {
         if (f.getName().equals(name) && f.getType() == type) {
            return f;
         }
      }
      return null;
   }

   /**
    * Returns the first method declared directly on c whose name, return type and each of the first
    * argLen parameter types match by identity, or null; argTypes must hold at least argLen
    * entries.
    */
   private static Method findDeclaredMethod(Class<?> c, String name, Class<?> rtType, int argLen, Class<?>[] argTypes) {
      for (Method m : c.getDeclaredMethods()) {
         if (m.getName().equals(name) && m.getReturnType() == rtType) {
            Class<?>[] params = m.getParameterTypes();
            if (params.length == argLen) {
               boolean matches = true;
               for (int i = 0; i < argLen; i++) {
                  if (params[i] != argTypes[i]) {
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

   // The first character of the name selects field access or the kind of method call.
   private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite cs, String nameStr, MethodType mt, long pack) {
      // Codes 102, 242, 72 and 235 pick instance getter, instance setter, static getter and static
      // setter; any other code resolves a method, where 75 means virtual, 220 static, and anything
      // else a special call with clazz as its own caller class.
      char kc = nameStr.charAt(0);
      Field field = null;
      Method method = null;
      MethodHandle mh;
      try {
         if (kc == 102 || kc == 242 || kc == 72 || kc == 235) {
            field = resolveField(pack);
            Class<?> clazz = field.getDeclaringClass();
            String name = field.getName();
            Class<?> type = field.getType();
            if (kc == 102) {
               mh = caller.findGetter(clazz, name, type);
            } else if (kc == 242) {
               mh = caller.findSetter(clazz, name, type);
            } else if (kc == 72) {
               mh = caller.findStaticGetter(clazz, name, type);
            } else {
               mh = caller.findStaticSetter(clazz, name, type);
            }
         } else {
            method = resolveMethod(pack);
            Class<?> clazz = method.getDeclaringClass();
            String name = method.getName();
            // The lookup type is rebuilt from the reflected Method so it matches the declaration
            // exactly rather than the call site's type.
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kc == 75) {
               mh = caller.findVirtual(clazz, name, methodType);
            } else if (kc == 220) {
               mh = caller.findStatic(clazz, name, methodType);
            } else {
               // findSpecial checks clazz against the lookup's access rights; a refusal lands in
               // the catch below like any other lookup failure.
               mh = caller.findSpecial(clazz, name, methodType, clazz);
            }
         }
         // The call site passes the packed key as its last argument, and dropping a long at that
         // position makes the handle accept and ignore it. For a static getter at a site typed
         // (long)int, mh is ()int and becomes (long)int.
         return MethodHandles.dropArguments(mh, mt.parameterCount() - 1, long.class);
      } catch (Exception ex) {
         // Every failure, reflective or lookup, surfaces as an unchecked RuntimeException naming
         // the member if one was reached, plus the original exception's class and text.
         String target = field != null ? field.toString() : (method != null ? method.toString() : " null ");
         StringBuilder sb = new StringBuilder();
         sb.append(ex.getClass().getName()).append(" : ").append(target).append(" : ").append(ex.toString());
         throw new RuntimeException(sb.toString());
      }
   }

   private static CallSite bootstrap(MethodHandles.Lookup lookup, String nameStr, MethodType mt) {
      // Each call site gets its own MutableCallSite so it can be retargeted on its own after
      // linking.
      MutableCallSite cs = new MutableCallSite(mt);
      try {
         // asCollector packs all mt.parameterCount() call arguments into one Object[], so any site
         // signature fits the single (Lookup, MutableCallSite, String, MethodType, Object[])Object
         // handle from invokeMethod.
         MethodHandle mh = invokeMethod().asCollector(Object[].class, mt.parameterCount());
         // Binding lookup, cs, nameStr and mt leaves only the argument array open; cs must be
         // bound so the first call can retarget this very site.
         mh = MethodHandles.insertArguments(mh, 0, lookup, cs, nameStr, mt);
         // explicitCastArguments adapts the Object-typed collector to mt, boxing primitive
         // arguments and unboxing or casting the Object result, since setTarget demands a target
         // of exactly the site's type.
         mh = MethodHandles.explicitCastArguments(mh, mt);
         cs.setTarget(mh);
         return cs;
      } catch (Exception ex) {
         StringBuilder sb = new StringBuilder();
         sb.append("").append(" : ").append(nameStr).append(" : ").append(mt.toString());
         throw new RuntimeException(sb.toString(), ex);
      }
   }

   // Links the call site on first use and then performs the call; the last argument carries the packed key.
   private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite cs, String nameStr, MethodType mt, Object[] args) throws Throwable {
      // The cast assumes the site's last parameter is a long, boxed to Long by the collector; any
      // other trailing type throws ClassCastException.
      long pack = (Long)args[args.length - 1];
      MethodHandle mh = resolveHandle(lookup, cs, nameStr, mt, pack);
      MethodHandle cast = MethodHandles.explicitCastArguments(mh, mt);
      // Retargeting comes before the call, so even if this first invocation throws, later calls at
      // the site go straight to the resolved member.
      cs.setTarget(cast);
      Object[] callArgs = args;
      // mh already carries the dropped long parameter, so spreading all args, key included,
      // matches its arity exactly.
      mh = mh.asSpreader(Object[].class, callArgs.length);
      return mh.invoke(callArgs);
   }

   private Object invokeDefault() {
      // Delegates to the bound linkedSite with an empty argument list; invokeDefaultOf exposes
      // this to static callers.
      return this.linkedSite.invokeOnOwner(new Object[0]);
   }

   // Decodes the table entry selected by the packed key once and returns its index.
   private static int decodeIndex(long packed) {
      // The top 18 bits give the slot, which must be below 5 or the table reads throw
      // ArrayIndexOutOfBoundsException.
      int index = (int)(packed >>> 46);
      if (decodedNames[index] != null) {
         return index;
      }
      Object raw = resolvedCache[index];
      // A slot already holding a Field, Method or Class needs no text, so its index is returned
      // without decoding.
      if (!(raw instanceof String)) {
         return index;
      }
      // Six bits from position 42 select a base offset from the fixed table below; a value of 63
      // falls to the default of 47.
      int seed = (int)(packed >>> 42 & 63L);
      int base;
      switch (seed) {
         case 0:
            base = 27;
            break;
         case 1:
            base = 11;
            break;
         case 2:
            base = 46;
            break;
         case 3:
            base = 51;
            break;
         case 4:
            base = 15;
            break;
         case 5:
            base = 14;
            break;
         case 6:
            base = 3;
            break;
         case 7:
            base = 5;
            break;
         case 8:
            base = 30;
            break;
         case 9:
            base = 53;
            break;
         case 10:
            base = 62;
            break;
         case 11:
            base = 34;
            break;
         case 12:
            base = 33;
            break;
         case 13:
            base = 25;
            break;
         case 14:
            base = 39;
            break;
         case 15:
            base = 32;
            break;
         case 16:
            base = 29;
            break;
         case 17:
            base = 41;
            break;
         case 18:
            base = 42;
            break;
         case 19:
            base = 63;
            break;
         case 20:
            base = 12;
            break;
         case 21:
            base = 20;
            break;
         case 22:
            base = 37;
            break;
         case 23:
            base = 17;
            break;
         case 24:
            base = 4;
            break;
         case 25:
            base = 45;
            break;
         case 26:
            base = 55;
            break;
         case 27:
            base = 6;
            break;
         case 28:
            base = 28;
            break;
         case 29:
            base = 57;
            break;
         case 30:
            base = 26;
            break;
         case 31:
            base = 56;
            break;
         case 32:
            base = 48;
            break;
         case 33:
            base = 21;
            break;
         case 34:
            base = 59;
            break;
         case 35:
            base = 19;
            break;
         case 36:
            base = 31;
            break;
         case 37:
            base = 16;
            break;
         case 38:
            base = 8;
            break;
         case 39:
            base = 35;
            break;
         case 40:
            base = 54;
            break;
         case 41:
            base = 61;
            break;
         case 42:
            base = 44;
            break;
         case 43:
            base = 2;
            break;
         case 44:
            base = 9;
            break;
         case 45:
            base = 13;
            break;
         case 46:
            base = 0;
            break;
         case 47:
            base = 40;
            break;
         case 48:
            base = 18;
            break;
         case 49:
            base = 1;
            break;
         case 50:
            base = 22;
            break;
         case 51:
            base = 24;
            break;
         case 52:
            base = 7;
            break;
         case 53:
            base = 49;
            break;
         case 54:
            base = 23;
            break;
         case 55:
            base = 43;
            break;
         case 56:
            base = 60;
            break;
         case 57:
            base = 58;
            break;
         case 58:
            base = 10;
            break;
         case 59:
            base = 36;
            break;
         case 60:
            base = 52;
            break;
         case 61:
            base = 38;
            break;
         case 62:
            base = 50;
            break;
         default:
            base = 47;
      }

      // Six 7-bit keys are cut from the low 42 bits, highest group first.
      int[] keys = new int[]{
         (int)(packed >>> 35 & 127L), (int)(packed >>> 28 & 127L), (int)(packed >>> 21 & 127L), (int)(packed >>> 14 & 127L), (int)(packed >>> 7 & 127L), (int)(packed & 127L)
      };

      // Each key is shifted down by base modulo 128: with base 27, a stored 10 becomes 10 - 27 +
      // 128 = 111, and a stored 27 becomes 0.
      for (int i = 0; i < keys.length; i++) {
         int key = keys[i] - base;
         if (key < 0) {
            key += 128;
         }

         keys[i] = key;
      }

      char[] data = ((String)raw).toCharArray();

      // Characters are XORed with the keys in rotation; the first zero key met stops the loop and
      // leaves the rest of the text as stored, so a zero first key leaves the whole string
      // unchanged.
      for (int i = 0; i < data.length; i++) {
         int key = keys[i % keys.length];
         if (key == 0) {
            break;
         }

         data[i] = (char)(data[i] ^ key);
      }

      // Storing the text makes every later call for this slot return at the first check.
      decodedNames[index] = new String(data);
      return index;
   }

   private static Field resolveField(long pack) {
      int index = decodeIndex(pack);
      Object raw = resolvedCache[index];
      if (raw instanceof String) {
         // Entry layout: class key in base 36, char 8, field name, char 8, then the type key in
         // base 36 up to the end; each key is itself a packed value passed back to resolveClass.
         String metadata = decodedNames[index];
         int start = 0;
         int end = metadata.indexOf(8);
         Class<?> clazz = resolveClass(Long.parseLong(metadata.substring(start, end), 36));
         start = end + 1;
         end = metadata.indexOf(8, start);
         String name = metadata.substring(start, end);
         start = end + 1;
         Class<?> type = resolveClass(Long.parseLong(metadata.substring(start), 36));
         Class<?> current = clazz;

         // Search order at each level: fields declared on current, then every interface it
         // implements, depth first, then the superclass.
         while (true) {
            Field field = findDeclaredField(current, name, type);
            if (field != null) {
               resolvedCache[index] = field;
               return field;
            }

            Class<?>[] itfs = current.getInterfaces();
            if (itfs != null) {
               for (int i = 0; i < itfs.length; i++) {
                  field = searchField(itfs[i], name, type);
                  if (field != null) {
                     resolvedCache[index] = field;
                     return field;
                  }
               }
            }

            // Reaching Object with no match ends the search with a RuntimeException naming the
            // class, type and field.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer sb = new StringBuffer();
               sb.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(sb.toString());
            }

            current = current.getSuperclass();
            // A class with no superclass, such as an interface, continues the walk from the class
            // named by a fixed packed key.
            if (current == null) {
               current = resolveClass(225782214274079L);
            }
         }
      } else {
         // The cast assumes the slot was resolved as a field.
         return (Field)raw;
      }
   }

   private static Method resolveMethod(long pack) {
      int index = decodeIndex(pack);
      Object raw = resolvedCache[index];
      if (raw instanceof String) {
         // Entry layout: class key, char 8, method name, char 8, then parameter type keys and
         // finally the return type key, each in base 36 and each followed by char 8.
         String metadata = decodedNames[index];
         int start = 0;
         int end = metadata.indexOf(8);
         Class<?> clazz = resolveClass(Long.parseLong(metadata.substring(start, end), 36));
         start = end + 1;
         end = metadata.indexOf(8, start);
         String name = metadata.substring(start, end);
         int count = -1;
         int scan = end;

         // counts the type entries that follow the name; the last one is the return type
         do {
            count++;
            scan++;
         } while ((scan = metadata.indexOf(8, scan)) > -1);

         // For entries A, B and R after the name, the loop finds three separators, so count is 3,
         // types receives A and B, and call receives the return type R; the char 8 after the last
         // entry is needed for it to be counted.
         Class<?>[] types = new Class[count - 1];
         Class<?> call = null;
         int i = 0;
         start = end + 1;

         for (i = 0; i < count; i++) {
            end = metadata.indexOf(8, start);
            Class<?> type = resolveClass(Long.parseLong(metadata.substring(start, end), 36));
            if (i < types.length) {
               types[i] = type;
            } else {
               call = type;
            }

            start = end + 1;
         }

         // First walk: declared methods only, up the superclass chain until Object.
         Class<?> current = clazz;

         while (true) {
            Method method = findDeclaredMethod(current, name, call, types.length, types);
            if (method != null) {
               resolvedCache[index] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            // A class with no superclass ends the first walk; the fixed key is still resolved,
            // which fills its cache slot.
            if (current == null) {
               resolveClass(225782214274079L);
               break;
            }
         }

         // Second walk: every interface of each class in the chain, searched depth first through
         // superinterfaces, until Object ends it with a RuntimeException listing the full
         // signature.
         current = clazz;

         while (true) {
            Class<?>[] itfs = current.getInterfaces();
            if (itfs != null) {
               for (i = 0; i < itfs.length; i++) {
                  Method method = searchMethod(itfs[i], name, call, types.length, types);
                  if (method != null) {
                     resolvedCache[index] = method;
                     return method;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               StringBuffer sb = new StringBuffer();
               sb.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').append(call.getName()).append(' ').append(name).append('(');

               for (i = 0; i < types.length; i++) {
                  sb.append(types[i].getName());
                  if (i + 1 < types.length) {
                     sb.append(", ");
                  }
               }

               sb.append(')');
               throw new RuntimeException(sb.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(225782214274079L);
            }
         }
      } else {
         return (Method)raw;
      }
   }

   /**
    * Depth-first search of c and its superinterfaces, returning the first match or null;
    * superclasses are never visited here.
    */
   private static Field searchField(Class<?> c, String name, Class<?> type) {
      Field field = findDeclaredField(c, name, type);
      if (field != null) {
         return field;
      } else {
         Class<?>[] itfs = c.getInterfaces();
         if (itfs != null) {
            for (int i = 0; i < itfs.length; i++) {
               field = searchField(itfs[i], name, type);
               if (field != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   /**
    * The same depth-first interface search as searchField, matching name, return type and
    * parameter types.
    */
   private static Method searchMethod(Class<?> c, String name, Class<?> rtType, int argLen, Class<?>[] argTypes) {
      Method method = findDeclaredMethod(c, name, rtType, argLen, argTypes);
      if (method != null) {
         return method;
      } else {
         Class<?>[] itfs = c.getInterfaces();
         if (itfs != null) {
            for (int i = 0; i < itfs.length; i++) {
               method = searchMethod(itfs[i], name, rtType, argLen, argTypes);
               if (method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   static Object invokeDefaultOf(IndyBootstrap3 runtime) {
      return runtime.invokeDefault();
   }

   /**
    * Turns a packed key into a Class, loading it by its decoded name with Class.forName on first
    * use and caching the Class in the slot; a load failure becomes a RuntimeException carrying
    * only the exception text.
    */
   private static Class<?> resolveClass(long pack) {
      int index = decodeIndex(pack);
      Object raw = resolvedCache[index];

      Class<?> result;
      try {
         if (raw instanceof String) {
            result = Class.forName(decodedNames[index]);
            resolvedCache[index] = result;
            return result;
         }
      } catch (Exception ex) {
         throw new RuntimeException(ex.toString());
      }

      result = (Class<?>)raw;
      return result;
   }

   /**
    * Slot 1 starts as int.class with its name already set, so decodeIndex returns at once and
    * resolveClass hands back the primitive class; the other slots start as String entries and are
    * decoded on first use.
    */
   private static void initTables() {
      resolvedCache[0] = "";
      resolvedCache[1] = int.class;
      decodedNames[1] = "java/lang/Integer";
      resolvedCache[2] = "";
      resolvedCache[3] = "";
      resolvedCache[4] = "";
   }

   /**
    * Runs the helper call site kept in cell slot 0, built on first use with type (int,
    * long)String, passing siteId and packed and returning its String.
    */
   private static String decodeString(int siteId, long packed) {
      LinkageCell cell = LinkageCell.cells.get(0);
      // Racing threads may each build a site, but keep stores only the first; a LinkageError is
      // stored as well, so every later call rethrows it.
      if (cell == null) {
         try {
            Object site = LinkageCell.site(
               bootstrapMethod(), new Object[]{MethodHandles.lookup(), "", decodeType()}
            );
            cell = LinkageCell.keep(0, site, null);
         } catch (LinkageError error) {
            cell = LinkageCell.keep(0, null, error);
         }
      }

      try {
         CallSite site = (CallSite)cell.get();
         MethodHandle handle = site.getTarget();
         // invokeExact needs exactly the (int, long)String type, which LinkageCell.site has
         // already checked against the target.
         return (String)handle.invokeExact(siteId, packed);
      } catch (Throwable thrown) {
         // pass rethrows the throwable unchanged, checked ones included, without wrapping.
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Lazily finds a static method of this class with the bootstrap signature and keeps it in cell
    * slot 1; reflective failures become the matching LinkageError and are kept, so later calls
    * fail the same way.
    */
   private static MethodHandle bootstrapMethod() {
      LinkageCell cell = LinkageCell.cells.get(1);
      if (cell == null) {
         try {
            MethodHandle direct = MethodHandles.lookup().findStatic(IndyBootstrap3.class, "", bootstrapType());
            cell = LinkageCell.keep(1, direct, null);
         } catch (ReflectiveOperationException error) {
            cell = LinkageCell.keep(1, null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            cell = LinkageCell.keep(1, null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType bootstrapType() {
      return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
   }

   private static MethodType decodeType() {
      return MethodType.methodType(String.class, int.class, long.class);
   }

   /**
    * Same caching as bootstrapMethod, in slot 2, for the handle that bootstrap collects call
    * arguments into.
    */
   private static MethodHandle invokeMethod() {
      LinkageCell cell = LinkageCell.cells.get(2);
      if (cell == null) {
         try {
            MethodHandle direct = MethodHandles.lookup().findStatic(IndyBootstrap3.class, "", invokeType());
            cell = LinkageCell.keep(2, direct, null);
         } catch (ReflectiveOperationException error) {
            cell = LinkageCell.keep(2, null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            cell = LinkageCell.keep(2, null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType invokeType() {
      return MethodType.methodType(
         Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class
      );
   }

   /**
    * Holds one lazily built value or the LinkageError from building it; the three shared slots
    * hold the helper call site (0), the bootstrap handle (1) and the collector target (2).
    */
   private static final class LinkageCell {
      static final AtomicReferenceArray<LinkageCell> cells;
      final Object value;
      final LinkageError error;

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static LinkageCell keep(int slot, Object value, LinkageError error) {
         // compareAndSet lets only the first cell into an empty slot; a losing caller gets the
         // winner's cell and its own is discarded.
         cells.compareAndSet(slot, null, new LinkageCell(value, error));
         return cells.get(slot);
      }

      Object get() {
         // A stored error is thrown again on every access instead of retrying the lookup.
         if (this.error != null) {
            throw this.error;
         }
         return this.value;
      }

      /**
       * Invokes bootstrap with the lookup, name and type in prefix, and insists on a CallSite
       * whose target type equals prefix[2]; Errors propagate unchanged, and other throwables
       * become BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object[] prefix) {
         try {
            Object value = bootstrap.invokeWithArguments(prefix);
            if (!(value instanceof CallSite)) {
               throw new ClassCastException();
            }

            CallSite site = (CallSite)value;
            if (!site.getTarget().type().equals(prefix[2])) {
               throw new WrongMethodTypeException();
            }

            return value;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires at least two parameters with a Lookup first, then passes the result through an
       * identity handle of the class in prefix[2], which casts it or throws.
       */
      static Object constant(MethodHandle bootstrap, Object[] prefix) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }

            Object value = bootstrap.invokeWithArguments(prefix);
            Class<?> type = (Class<?>)prefix[2];
            return MethodHandles.identity(type).invoke(value);
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective exception to a LinkageError: an existing LinkageError cause is reused;
       * otherwise a specific subtype replaces the IncompatibleClassChangeError default, with the
       * cause attached.
       */
      static LinkageError failure(ReflectiveOperationException ex) {
         if (ex.getCause() instanceof LinkageError) {
            return (LinkageError)ex.getCause();
         }

         LinkageError out = new IncompatibleClassChangeError(ex.getMessage());
         if (ex instanceof IllegalAccessException) {
            out = new IllegalAccessError(ex.getMessage());
         }

         if (ex instanceof NoSuchMethodException) {
            out = new NoSuchMethodError(ex.getMessage());
         }

         if (ex instanceof NoSuchFieldException) {
            out = new NoSuchFieldError(ex.getMessage());
         }

         out.initCause(ex.getCause() != null ? ex.getCause() : ex);
         return out;
      }

      /**
       * The unchecked cast to T lets any throwable, checked or not, leave without being declared;
       * the return type only lets callers write throw in front of the call.
       */
      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
         throw (T)throwable;
      }

      static {
         cells = new AtomicReferenceArray<LinkageCell>(3);
      }
   }
}
