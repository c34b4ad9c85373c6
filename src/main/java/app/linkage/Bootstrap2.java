/*
 * Links call sites at run time by resolving table-described fields and methods. A site made by
 * bootstrap first routes each call through bootstrapInvoke, which reads a packed long from the
 * call's last argument, resolves a Field or Method from the static values/names table, builds a
 * matching member handle and installs it as the site's new target. Table slots start as strings:
 * decodeIndex fills names once per slot, and resolveField, resolveMethod and loadClass then
 * replace the values entry with the reflective object, so later lookups return it directly.
 * LinkCell keeps three lazily built link objects, shared by all threads, in an atomic array.
 */
package app.linkage;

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
 * Bridge subclass that owns the link machinery and a two-argument boolean binding used by matches.
 */
public class Bootstrap2 extends AbstractBridge {
   /**
    * Built from the inherited newVarargsBinding, keyed by the string linkSite returns for the
    * given index and seed; matches invokes it with two objects to get a boolean.
    */
   private final CallSiteHolder equalityHandle = newVarargsBinding(linkSite(3934, 313036913746657L), true, boolean.class, Constants.BRIDGE_TYPE);
   /**
    * One slot per table entry: each starts as a String or Class and is overwritten with the
    * resolved Class, Field or Method, after which resolvers return it without parsing.
    */
   private static final Object[] values = new Object[5];
   /**
    * Decoded text per slot; null means decodeIndex has not processed the slot yet, and a non-null
    * entry stops it from decoding again.
    */
   private static final String[] names = new String[5];

   public Bootstrap2() {
      super(Constants.BRIDGE_TYPE);
   }

   /**
    * Scans only fields declared by owner itself, not inherited ones, and needs both the name and
    * the exact type (compared with ==) to match; returns null when none match.
    */
   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();
      int length = fields.length;

      for (int i = 0; i < length; i++) {
         Field field = fields[i];
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   /**
    * Returns the first method declared by owner whose name, return type and first count parameter
    * types all match exactly; paramTypes must have at least count entries, and null means no match
    * in this class alone.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int count, Class[] paramTypes) {
      Method[] methods = owner.getDeclaredMethods();
      int length = methods.length;

      for (int m = 0; m < length; m++) {
         Method method = methods[m];
         if (!method.getName().equals(name) || method.getReturnType() != returnType) {
            continue;
         }

         Class[] parameterTypes = method.getParameterTypes();
         if (parameterTypes.length == count) {
            boolean isMatch = true;

            for (int j = 0; j < count; j++) {
               if (parameterTypes[j] != paramTypes[j]) {
                  isMatch = false;
                  break;
               }
            }

            if (isMatch) {
               return method;
            }
         }
      }

      return null;
   }

   // The first character of the tag selects the kind of member handle to look up.
   private static MethodHandle findHandle(Lookup lookup, MutableCallSite site, String tag, MethodType type, long value) {
      MethodHandle handle = null;
      Field field = null;
      Method method = null;
      char c = tag.charAt(0);

      try {
         // Tag characters 233, 213, 205 and 83 select field access; every other character selects
         // a method.
         if (c != 233 && c != 213 && c != 205 && c != 83) {
            method = resolveMethod(value);
            Class owner = method.getDeclaringClass();
            String name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            // 204 looks up a virtual method and 212 a static one; any other method tag uses
            // findSpecial with owner as the special caller, which the lookup must be allowed to
            // act as.
            if (c == 204) {
               handle = lookup.findVirtual(owner, name, methodType);
            } else if (c == 212) {
               handle = lookup.findStatic(owner, name, methodType);
            } else {
               handle = lookup.findSpecial(owner, name, methodType, owner);
            }
         } else {
            field = resolveField(value);
            Class owner = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if (c == 233) {
               handle = lookup.findGetter(owner, name, fieldType);
            } else if (c == 213) {
               handle = lookup.findSetter(owner, name, fieldType);
            } else if (c == 205) {
               handle = lookup.findStaticGetter(owner, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, name, fieldType);
            }
         }

         // The site type ends with the packed long, which the member does not take, so an ignored
         // long is added as the last parameter. For example, a virtual method taking an int gives
         // (Owner,int), which becomes (Owner,int,long) to line up with the site's arguments.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{long.class});
      } catch (Exception e) {
         // Any lookup or resolution failure becomes a RuntimeException naming the exception class,
         // the field if one was resolved, else the method, and the exception text; the cause
         // itself is not attached.
         StringBuilder sb = new StringBuilder();
         sb.append(e.getClass().getName())
            .append(" : ")
            .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
            .append(" : ")
            .append(e.toString());
         throw new RuntimeException(sb.toString());
      }
   }

   /**
    * Creates a site whose first target calls bootstrapInvoke; the site object is passed along so
    * that call can replace its own target.
    */
   private static CallSite bootstrap(Lookup lookup, String tag, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle baseHandle = invokerHandle();
         // Lookup, site, tag and type are bound up front, and asCollector gathers all call
         // arguments into one Object[] for bootstrapInvoke's last parameter.
         MethodHandle handle = MethodHandles.insertArguments(baseHandle.asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, tag, type});
         // Adapts the Object-typed collector to the site's exact type, boxing primitive arguments
         // and casting the Object result back.
         handle = MethodHandles.explicitCastArguments(handle, type);
         site.setTarget(handle);
         return site;
      } catch (Exception e) {
         StringBuilder sb = new StringBuilder();
         // The message carries the tag and site type, with the original failure kept as the cause.
         sb.append("").append(" : ").append(tag).append(" : ").append(type.toString());
         throw new RuntimeException(sb.toString(), e);
      }
   }

   /**
    * Runs on the first call through a site: it resolves the member, installs the direct handle as
    * the target so later calls skip this method, and still completes the current call itself.
    */
   private static Object bootstrapInvoke(Lookup lookup, MutableCallSite site, String tag, MethodType type, Object[] args) {
      try {
         // The last argument is the packed long, boxed by the collector; a site whose last
         // parameter is not long fails this cast.
         long encryptedValue = ((Long)args[args.length - 1]).longValue();
         MethodHandle handle = findHandle(lookup, site, tag, type, encryptedValue);
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // args still includes the packed long, which the parameter added by dropArguments absorbs
         // when the array is spread.
         return (Object)handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable thrown) {
         // rethrow always throws, so this return is never reached; checked throwables pass through
         // without wrapping.
         throw rethrow(thrown);
      }
   }

   /**
    * Slot 1 is preset as a resolved class with its names entry filled, so decodeIndex returns it
    * at once; the other slots start as strings and are decoded on first use.
    */
   private static void initTable() {
      values[0] = "";
      values[1] = int.class;
      names[1] = "java/lang/Integer";
      values[2] = "";
      values[3] = "";
      values[4] = "";
   }

   // Decodes the table entry addressed by the packed value once and returns its index.
   private static int decodeIndex(long value) {
      // The top 18 bits pick the slot; any index of 5 or more is out of bounds for both arrays.
      int index = (int)(value >>> 46);
      // A non-null name means the slot was already decoded, so the packed value's key bits are
      // ignored.
      if (names[index] != null) {
         return index;
      } else if (!(values[index] instanceof String)) {
         return index;
      } else {
         int seed = 0;
         // Bits 42 to 47 select a seed through this fixed table; the value 63 falls through to the
         // default.
         switch ((int)(value >>> 42 & 63L)) {
            case 0:
               seed = 2;
               break;
            case 1:
               seed = 59;
               break;
            case 2:
               seed = 35;
               break;
            case 3:
               seed = 42;
               break;
            case 4:
               seed = 41;
               break;
            case 5:
               seed = 28;
               break;
            case 6:
               seed = 53;
               break;
            case 7:
               seed = 18;
               break;
            case 8:
               seed = 45;
               break;
            case 9:
               seed = 16;
               break;
            case 10:
               seed = 37;
               break;
            case 11:
               seed = 23;
               break;
            case 12:
               seed = 61;
               break;
            case 13:
               seed = 24;
               break;
            case 14:
               seed = 43;
               break;
            case 15:
               seed = 12;
               break;
            case 16:
               seed = 25;
               break;
            case 17:
               seed = 30;
               break;
            case 18:
               seed = 50;
               break;
            case 19:
               seed = 4;
               break;
            case 20:
               seed = 0;
               break;
            case 21:
               seed = 8;
               break;
            case 22:
               seed = 39;
               break;
            case 23:
               seed = 26;
               break;
            case 24:
               seed = 47;
               break;
            case 25:
               seed = 11;
               break;
            case 26:
               seed = 46;
               break;
            case 27:
               seed = 15;
               break;
            case 28:
               seed = 1;
               break;
            case 29:
               seed = 19;
               break;
            case 30:
               seed = 29;
               break;
            case 31:
               seed = 21;
               break;
            case 32:
               seed = 58;
               break;
            case 33:
               seed = 10;
               break;
            case 34:
               seed = 48;
               break;
            case 35:
               seed = 52;
               break;
            case 36:
               seed = 38;
               break;
            case 37:
               seed = 20;
               break;
            case 38:
               seed = 6;
               break;
            case 39:
               seed = 9;
               break;
            case 40:
               seed = 22;
               break;
            case 41:
               seed = 60;
               break;
            case 42:
               seed = 49;
               break;
            case 43:
               seed = 63;
               break;
            case 44:
               seed = 13;
               break;
            case 45:
               seed = 40;
               break;
            case 46:
               seed = 33;
               break;
            case 47:
               seed = 54;
               break;
            case 48:
               seed = 57;
               break;
            case 49:
               seed = 32;
               break;
            case 50:
               seed = 56;
               break;
            case 51:
               seed = 17;
               break;
            case 52:
               seed = 5;
               break;
            case 53:
               seed = 44;
               break;
            case 54:
               seed = 55;
               break;
            case 55:
               seed = 7;
               break;
            case 56:
               seed = 27;
               break;
            case 57:
               seed = 34;
               break;
            case 58:
               seed = 14;
               break;
            case 59:
               seed = 31;
               break;
            case 60:
               seed = 3;
               break;
            case 61:
               seed = 62;
               break;
            case 62:
               seed = 51;
               break;
            default:
               seed = 36;
         }

         int[] keys = new int[6];

         // Reads six 7-bit fields from the low 42 bits, highest first: i=0 takes bits 35 to 41 and
         // i=5 bits 0 to 6. Each key is the field minus the seed modulo 128, so a field of 10 with
         // seed 59 gives 10-59=-49, then 79.
         for (int i = 0; i < 6; i++) {
            int distance = (int)(value >>> 7 * (5 - i) & 127L) - seed;
            if (distance < 0) {
               distance += 128;
            }

            keys[i] = distance;
         }

         char[] data = ((String)values[index]).toCharArray();

         // Characters are XORed with the keys in rotation, so character 7 uses keys[1]; a zero key
         // stops the loop and leaves the remaining characters unchanged.
         for (int i = 0; i < data.length; i++) {
            int xorValue = keys[i % keys.length];
            if (xorValue == 0) {
               break;
            }

            data[i] = (char)(data[i] ^ xorValue);
         }

         // Only the text is stored here; values keeps the original string until a resolver
         // replaces it with the reflective object.
         names[index] = new String(data);
         return index;
      }
   }

   // Entry holds owner, name and field type separated by '\b'; classes are base-36 references.
   private static Field resolveField(long value) {
      int index = decodeIndex(value);
      if (!(values[index] instanceof String)) {
         return (Field)values[index];
      } else {
         String data = names[index];
         // Separators are char 8; owner and field type are base-36 packed values handed to
         // loadClass, so they point to other table slots.
         int split = data.indexOf(8);
         Class owner = loadClass(Long.parseLong(data.substring(0, split), 36));
         int nameEnd = data.indexOf(8, split + 1);
         String name = data.substring(split + 1, nameEnd);
         Class fieldType = loadClass(Long.parseLong(data.substring(nameEnd + 1), 36));
         Class current = owner;

         // Search order per level: fields declared by current, then its interfaces depth-first,
         // then the superclass, repeated until the class named java.lang.Object has been checked.
         while (true) {
            Field field = findDeclaredField(current, name, fieldType);
            if (field != null) {
               // Caching the Field in values makes the instanceof check above return it directly
               // next time.
               values[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Field interfaceField = searchField(interfaces[i], name, fieldType);
                  if (interfaceField != null) {
                     values[index] = interfaceField;
                     return interfaceField;
                  }
               }
            }

            // Object is tested only after its own fields and interfaces were searched, so reaching
            // here means no level matched.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer errorMessage = new StringBuffer();
               errorMessage.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
               throw new RuntimeException(errorMessage.toString());
            }

            current = current.getSuperclass();
            // A null superclass happens when current is an interface; the walk then continues from
            // the class the fixed packed value refers to.
            if (current == null) {
               current = loadClass(230483918994634L);
            }
         }
      }
   }

   // Entry holds owner, name, parameter types and finally the return type, separated by '\b'.
   private static Method resolveMethod(long value) {
      int index = decodeIndex(value);
      if (!(values[index] instanceof String)) {
         return (Method)values[index];
      } else {
         String data = names[index];
         int firstSeparator = data.indexOf(8);
         Class owner = loadClass(Long.parseLong(data.substring(0, firstSeparator), 36));
         int nameEnd = data.indexOf(8, firstSeparator + 1);
         String methodName = data.substring(firstSeparator + 1, nameEnd);
         // Counts separators after the name; every type segment, including the last, must end with
         // char 8. For "O\bn\bA\bR\b" the loop finds the separators after A and R, so count is 2.
         int count = -1;
         int position = nameEnd;

         do {
            count++;
            position++;
         } while ((position = data.indexOf(8, position)) > -1);

         // The last segment is the return type and the rest are parameters, so count 2 gives one
         // parameter; at least one type segment is required, since count 0 would make a negative
         // array size.
         Class[] paramTypes = new Class[count - 1];
         Class returnType = null;
         int start = nameEnd + 1;

         // Each segment is loaded in turn; the last one loaded stays in returnType while earlier
         // ones fill paramTypes.
         for (int i = 0; i < count; i++) {
            int end = data.indexOf(8, start);
            returnType = loadClass(Long.parseLong(data.substring(start, end), 36));
            if (i < count - 1) {
               paramTypes[i] = returnType;
            }

            start = end + 1;
         }

         Class current = owner;

         // First pass walks the superclass chain checking declared methods only; interfaces are
         // left for the second pass.
         while (true) {
            Method method = findDeclaredMethod(current, methodName, returnType, paramTypes.length, paramTypes);
            if (method != null) {
               values[index] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            // For an interface owner the first pass loads the class the fixed packed value refers
            // to and stops without searching it.
            if (current == null) {
               current = loadClass(230483918994634L);
               break;
            }
         }

         // Second pass restarts at owner and searches each level's interfaces depth-first,
         // climbing superclasses until Object.
         current = owner;

         while (true) {
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Method interfaceMethod = searchMethod(interfaces[i], methodName, returnType, paramTypes.length, paramTypes);
                  if (interfaceMethod != null) {
                     values[index] = interfaceMethod;
                     return interfaceMethod;
                  }
               }
            }

            // The message lists owner, return type, name and parameter type names so the missing
            // signature can be identified.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer errorMessage = new StringBuffer();
               errorMessage.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

               for (int i = 0; i < paramTypes.length; i++) {
                  errorMessage.append(paramTypes[i].getName());
                  if (i + 1 < paramTypes.length) {
                     errorMessage.append(", ");
                  }
               }

               errorMessage.append(')');
               throw new RuntimeException(errorMessage.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               current = loadClass(230483918994634L);
            }
         }
      }
   }

   /**
    * Depth-first search of an interface and its superinterfaces, checking each type's own declared
    * fields before recursing.
    */
   private static Field searchField(Class owner, String name, Class fieldType) {
      Field field = findDeclaredField(owner, name, fieldType);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               field = searchField(interfaces[i], name, fieldType);
               if (field != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   /**
    * Same depth-first order as searchField, but matching on name, return type and exact parameter
    * types.
    */
   private static Method searchMethod(Class owner, String name, Class returnType, int count, Class[] paramTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, count, paramTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               method = searchMethod(interfaces[i], name, returnType, count, paramTypes);
               if (method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   /**
    * The result comes entirely from the binding held in equalityHandle.
    */
   private boolean matches(Object left, Object right) {
      return this.equalityHandle.invokeBoolean(left, right);
   }

   /**
    * Static entry point that delegates to the given bridge's matches; a null bridge throws
    * NullPointerException.
    */
   static boolean matchesFor(Bootstrap2 bridge, Object left, Object right) {
      return bridge.matches(left, right);
   }

   /**
    * Resolves a slot to a Class with Class.forName on its decoded text and caches it in values so
    * later calls skip the lookup.
    */
   private static Class loadClass(long value) {
      int index = decodeIndex(value);
      Object entry = values[index];
      try {
         if (entry instanceof String) {
            Class result = Class.forName(names[index]);
            values[index] = result;
            return result;
         }
      } catch (Exception e) {
         // Only the failure text is kept; the original exception is not attached as cause.
         throw new RuntimeException(e.toString());
      }

      // A slot already holding a Field or Method would fail this cast, so class references must
      // point to class slots.
      return (Class)entry;
   }

   static {
      // Runs after the array initializers declared above it, so the table is filled before any
      // decode or lookup.
      initTable();
   }

   /**
    * The unchecked generic cast lets any Throwable, checked or not, escape unchanged; it never
    * returns normally.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
      throw (T) throwable;
   }

   /**
    * Slot 0 caches the call site made from bootstrapHandle; the string itself is recomputed by
    * invoking the site on every call.
    */
   private static String linkSite(int index, long seed) {
      LinkCell cell = LinkCell.cells.get(0);
      if (cell == null) {
         try {
            // A LinkageError is stored in the cell, so later calls rethrow it from get instead of
            // retrying.
            cell = LinkCell.keep(0, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(0, null, error);
         }
      }

      try {
         // invokeExact requires the target type to be exactly (int,long)String, which
         // LinkCell.site checks against siteType.
         return (String)((CallSite)cell.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }
   }

   /**
    * Slot 1 caches a static handle of this class whose type matches bootstrap's signature.
    */
   private static MethodHandle bootstrapHandle() {
      LinkCell cell = LinkCell.cells.get(1);
      if (cell == null) {
         try {
            cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(Bootstrap2.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective failures are turned into a LinkageError so the cell can store them like
            // linkage errors.
            cell = LinkCell.keep(1, null, LinkCell.failure(error));
         } catch (LinkageError error) {
            cell = LinkCell.keep(1, null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType bootstrapType() {
      return MethodType.methodType(CallSite.class, new Class[]{Lookup.class, String.class, MethodType.class});
   }

   private static MethodType siteType() {
      return MethodType.methodType(String.class, new Class[]{int.class, long.class});
   }

   /**
    * Slot 2 caches a static handle whose type matches bootstrapInvoke's signature, used by
    * bootstrap as the first site target.
    */
   private static MethodHandle invokerHandle() {
      LinkCell cell = LinkCell.cells.get(2);
      if (cell == null) {
         try {
            cell = LinkCell.keep(2, MethodHandles.lookup().findStatic(Bootstrap2.class, "", invokerType()), null);
         } catch (ReflectiveOperationException error) {
            cell = LinkCell.keep(2, null, LinkCell.failure(error));
         } catch (LinkageError error) {
            cell = LinkCell.keep(2, null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType invokerType() {
      return MethodType.methodType(Object.class, new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
   }

   private static final class LinkCell {
      /**
       * Index 0 holds the link call site, 1 the bootstrap handle and 2 the invoker handle.
       */
      static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray(3);
      final Object value;
      final LinkageError error;

      LinkCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet stores only into an empty slot, and the slot is reread afterwards, so racing
       * threads all use the first cell stored, even if their own attempt had a different outcome.
       */
      static LinkCell keep(int index, Object value, LinkageError error) {
         cells.compareAndSet(index, null, new LinkCell(value, error));
         return cells.get(index);
      }

      /**
       * A cell with an error rethrows the same error on every access.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         }

         return this.value;
      }

      /**
       * Passes args to the bootstrap; the result must be a CallSite whose target type equals
       * args[2], the requested site type.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object result = bootstrap.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            }

            if (!((CallSite)result).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }

            return result;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Needs a bootstrap with at least two parameters and Lookup first; the identity handle for
       * the class in args[2] converts the result to that type, so an unconvertible result fails.
       */
      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == Lookup.class) {
               return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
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
       * Returns a LinkageError cause unchanged; otherwise maps access, missing-method and
       * missing-field exceptions to their Error counterparts and falls back to
       * IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException exception) {
         if (exception.getCause() instanceof LinkageError) {
            return (LinkageError)exception.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
               error = new IllegalAccessError(exception.getMessage());
            }

            if (exception instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(exception.getMessage());
            }

            if (exception instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(exception.getMessage());
            }

            // The exception's own cause is preferred, so the new error points at the underlying
            // failure.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
         }
      }

      /**
       * Same unchecked-cast rethrow as rethrow, used when the stored LinkageError or a call
       * failure must escape unchanged.
       */
      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
         throw (T) throwable;
      }
   }
}
