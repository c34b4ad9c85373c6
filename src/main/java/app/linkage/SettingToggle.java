/*
 * A toggle widget bound to a SettingsEntry: a click flips the entry's enabled flag, isToggled
 * reports that flag, and start picks the label text before the superclass draws it. When the
 * display name differs from the title and the widget is not active, the label is the string
 * returned by linkSite followed by the entry's summary. linkSite and the private statics below it
 * form a lazy linking layer: a mutable call site is built once, its first call resolves a field or
 * method from a long key, then relinks the site to that member and invokes it. Keys select slots
 * in the shared cache and decodedNames tables, which are filled on demand, and the Linkage cells
 * keep the first handle or error published for each of three slots.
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

public class SettingToggle extends BadgeWidget {
   /**
    * The entry every method reads and changes; the constructor assigns it.
    */
   private SettingsEntry binding;
   /**
    * Each slot holds either a String still to be resolved or the Class, Field or Method that
    * replaces it after the first successful lookup, so callers tell the two states apart by
    * instanceof String.
    */
   private final static Object[] cache;
   /**
    * Parallel to cache: a non-null slot means decodeIndex has already produced that index's text,
    * so it is not decoded again.
    */
   private static final String[] decodedNames;

   public SettingsEntry getBinding() {
      return binding;
   }

   @Override
   public void start() {
      String text = binding.getTitle();
      // Both conditions must hold: a display name equal to the title, or an active widget, keeps
      // the plain title.
      if (!this.binding.getDisplayName().equals(binding.getTitle()) && !this.isActive()) {
         text = linkSite(1969, 297165657352100L) + this.binding.getSummary();
      }

      this.setText(text);
      super.start();
   }

   @Override
   public void addListener(ClickEvent event) {
      // The new state is the negation of the current isEnabled value, written back through
      // setSymbol.
      this.binding.setSymbol(!this.binding.isEnabled());
   }

   @Override
   public boolean isToggled() {
      return this.binding.isEnabled();
   }

   public SettingToggle(SettingsEntry entry) {
      // The title is only the initial text; start may replace it on each frame.
      super(Palette2.button, entry.getTitle());
      this.binding = entry;
   }
   
   /**
    * The cast to T is erased at run time, so any Throwable, checked or not, leaves a method with
    * no throws clause; the RuntimeException return type lets callers write throw rethrow(x).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Returns the handle of the static linking method with bootstrapType's signature, looked up
    * once into cell 0; a failed lookup is stored as a LinkageError, so every later call rethrows
    * that same error instead of retrying.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = (Linkage)Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               0,
               MethodHandles.lookup().findStatic(SettingToggle.class, "", bootstrapType()),
               null
            );
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(0, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      // The shape of linkAndInvoke: lookup, site, name and type, then all call arguments gathered
      // into one Object array, returning Object.
      Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Builds a call site whose first target gathers every call argument into an Object array and
    * prepends lookup, site, name and type, so the first invocation runs the linking method, which
    * swaps the target. For a type (int,long)String the collector takes two arguments and
    * explicitCastArguments turns the Object result back into String.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle collector = MethodHandles.insertArguments(bootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type);
         site.setTarget(MethodHandles.explicitCastArguments(collector, type));
         return site;
      } catch (Exception e) {
         // The wrapped message carries the site name and type so a failed link can be traced to
         // its call shape.
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   // Resolves the real target on first call, relinks the site to it and runs it
   private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] args) {
      try {
         // The key must be the last argument and a Long; siteType ends in long for this reason.
         long key = (Long)args[args.length - 1];
         MethodHandle handle = createHandle(lookup, site, kind, type, key);
         // Later calls go straight to the resolved member; this first call still has to run it
         // itself by spreading the gathered arguments.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         Object result = handle.asSpreader(Object[].class, args.length).invoke(args);
         return (Object)result;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * The first character of kind chooses the member category: 'Z', 212, 'S' and 'F' take the field
    * path (getter, setter, static getter, static setter); any other value takes the method path,
    * where 224 selects findVirtual, 67 findStatic and the rest findSpecial with the owner as the
    * special caller.
    */
   private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long key) {
      char mode = kind.charAt(0);
      MethodHandle handle = null;
      Method method = null;
      Field field = null;

      try {
         if (mode != 'Z' && mode != 212 && mode != 'S' && mode != 'F') {
            method = resolveMethod(key);
            Class<?> owner = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (mode == 224) {
               handle = lookup.findVirtual(owner, memberName, methodType);
            } else if (mode == 67) {
               handle = lookup.findStatic(owner, memberName, methodType);
            } else {
               handle = lookup.findSpecial(owner, memberName, methodType, owner);
            }
         } else {
            field = resolveField(key);
            Class<?> owner = field.getDeclaringClass();
            String memberName = field.getName();
            Class<?> fieldType = field.getType();
            if (mode == 'Z') {
               handle = lookup.findGetter(owner, memberName, fieldType);
            } else if (mode == 212) {
               handle = lookup.findSetter(owner, memberName, fieldType);
            } else if (mode == 83) {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }
         }

         // The trailing long key argument of the call site is ignored by the target
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         // The message names the exception class, then the resolved field or method if there is
         // one, else " null ".
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName())
            .append(" : ")
            .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
            .append(" : ")
            .append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   // Decodes the table entry selected by the key once and returns its index
   private static int decodeIndex(long key) {
      // The index is the top 18 bits of the key; for example, a key of 1L << 46 selects index 1.
      int index = (int)(key >>> 46);
      if (decodedNames[index] != null) {
         return index;
      } else {
         Object entry = cache[index];
         // An entry that is already a resolved object needs no decoding, and its index is returned
         // as is.
         if (!(entry instanceof String)) {
            return index;
         } else {
            int pos;
            // Bits 42 to 47 pick one of 64 shift values from the table below; selector 63 reaches
            // the default branch.
            int shift = (int)(key >>> 42 & 63L);
            switch (shift) {
               case 0:
                  shift = 41;
                  break;
               case 1:
                  shift = 9;
                  break;
               case 2:
                  shift = 48;
                  break;
               case 3:
                  shift = 26;
                  break;
               case 4:
                  shift = 3;
                  break;
               case 5:
                  shift = 13;
                  break;
               case 6:
                  shift = 0;
                  break;
               case 7:
                  shift = 36;
                  break;
               case 8:
                  shift = 16;
                  break;
               case 9:
                  shift = 58;
                  break;
               case 10:
                  shift = 56;
                  break;
               case 11:
                  shift = 54;
                  break;
               case 12:
                  shift = 2;
                  break;
               case 13:
                  shift = 29;
                  break;
               case 14:
                  shift = 34;
                  break;
               case 15:
                  shift = 44;
                  break;
               case 16:
                  shift = 33;
                  break;
               case 17:
                  shift = 5;
                  break;
               case 18:
                  shift = 57;
                  break;
               case 19:
                  shift = 53;
                  break;
               case 20:
                  shift = 52;
                  break;
               case 21:
                  shift = 45;
                  break;
               case 22:
                  shift = 20;
                  break;
               case 23:
                  shift = 49;
                  break;
               case 24:
                  shift = 25;
                  break;
               case 25:
                  shift = 17;
                  break;
               case 26:
                  shift = 19;
                  break;
               case 27:
                  shift = 62;
                  break;
               case 28:
                  shift = 61;
                  break;
               case 29:
                  shift = 30;
                  break;
               case 30:
                  shift = 22;
                  break;
               case 31:
                  shift = 27;
                  break;
               case 32:
                  shift = 43;
                  break;
               case 33:
                  shift = 18;
                  break;
               case 34:
                  shift = 32;
                  break;
               case 35:
                  shift = 42;
                  break;
               case 36:
                  shift = 24;
                  break;
               case 37:
                  shift = 11;
                  break;
               case 38:
                  shift = 59;
                  break;
               case 39:
                  shift = 21;
                  break;
               case 40:
                  shift = 63;
                  break;
               case 41:
                  shift = 28;
                  break;
               case 42:
                  shift = 23;
                  break;
               case 43:
                  shift = 60;
                  break;
               case 44:
                  shift = 6;
                  break;
               case 45:
                  shift = 51;
                  break;
               case 46:
                  shift = 15;
                  break;
               case 47:
                  shift = 55;
                  break;
               case 48:
                  shift = 7;
                  break;
               case 49:
                  shift = 37;
                  break;
               case 50:
                  shift = 38;
                  break;
               case 51:
                  shift = 10;
                  break;
               case 52:
                  shift = 46;
                  break;
               case 53:
                  shift = 8;
                  break;
               case 54:
                  shift = 12;
                  break;
               case 55:
                  shift = 50;
                  break;
               case 56:
                  shift = 40;
                  break;
               case 57:
                  shift = 47;
                  break;
               case 58:
                  shift = 4;
                  break;
               case 59:
                  shift = 1;
                  break;
               case 60:
                  shift = 14;
                  break;
               case 61:
                  shift = 39;
                  break;
               case 62:
                  shift = 35;
                  break;
               default:
                  shift = 31;
            }

            // Six offsets are taken from the low 42 bits, 7 bits each, highest group first, and
            // each is reduced by the shift modulo 128; a group of 5 with a shift of 9 gives -4,
            // corrected to 124.
            int[] offsets = new int[6];

            for (pos = 0; pos < 6; pos++) {
               int offset = (int)(key >>> 7 * (5 - pos) & 127L) - shift;
               if (offset < 0) {
                  offset += 128;
               }

               offsets[pos] = offset;
            }

            char[] chars = ((String)entry).toCharArray();

            // Each character is XORed with the offset at its position modulo six, so the six
            // offsets repeat along the text.
            for (pos = 0; pos < chars.length; pos++) {
               int mask = offsets[pos % offsets.length];
               // A zero offset ends the pass and leaves the remaining characters as they are.
               if (mask == 0) {
                  break;
               }

               chars[pos] = (char)(chars[pos] ^ mask);
            }

            // The cache slot keeps its String; the resolve methods replace it with the resolved
            // object afterwards.
            decodedNames[index] = new String(chars);
            return index;
         }
      }
   }

   /**
    * Matches only the class's own declared fields, by equal name and identical type, with no
    * inherited members.
    */
   private static Field findDeclaredField(Class<?> owner, String name, Class<?> type) {
      Field[] fields = owner.getDeclaredFields();
      int count = fields.length;

      for (int i = 0; i < count; i++) {
         Field field = fields[i];
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   /**
    * Checks the class itself, then each interface depth first, recursing into superinterfaces; the
    * first match wins.
    */
   private static Field findFieldInInterfaces(Class<?> owner, String name, Class<?> type) {
      Field field = findDeclaredField(owner, name, type);
      if (field != null) {
         return field;
      } else {
         Class<?>[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               field = findFieldInInterfaces(interfaces[i], name, type);
               if (field != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   /**
    * The decoded text has three parts split by the character with code 8: the owner's class key in
    * base 36, the field name, and the field type's class key in base 36, with both keys resolved
    * through resolveClass. The search then checks each class from the owner up to
    * java.lang.Object, looking at its declared fields and then its interfaces, and stores the
    * found Field in the cache slot.
    */
   private static Field resolveField(long key) {
      int index = decodeIndex(key);
      Object entry = cache[index];
      Class owner;
      Class fieldType;
      if (entry instanceof String) {
         String spec = decodedNames[index];
         int separator = spec.indexOf(8);
         long classKey = Long.parseLong(spec.substring(0, separator), 36);
         owner = resolveClass(classKey);
         int nameStart = separator + 1;
         separator = spec.indexOf(8, nameStart);
         String fieldName = spec.substring(nameStart, separator);
         classKey = Long.parseLong(spec.substring(separator + 1), 36);
         fieldType = resolveClass(classKey);
         Class current = owner;

         while (true) {
            Field field = findDeclaredField(current, fieldName, fieldType);
            if (field != null) {
               cache[index] = field;
               return field;
            }

            Class<?>[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  field = findFieldInInterfaces(interfaces[i], fieldName, fieldType);
                  if (field != null) {
                     cache[index] = field;
                     return field;
                  }
               }
            }

            // Reaching java.lang.Object with no match fails with the owner, type and field name in
            // the message.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ')
                  .append(fieldName);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            // A null superclass does not end the search; it continues from the class resolved by
            // the fixed key.
            if (current == null) {
               current = resolveClass(230987182133913L);
            }
         }
      } else {
         return (Field)entry;
      }
   }

   /**
    * A method matches on equal name, identical return type, equal parameter count and each
    * parameter type compared with ==; inherited methods are not seen.
    */
   private static Method findDeclaredMethod(Class<?> owner, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
      Method[] methods = owner.getDeclaredMethods();
      int count = methods.length;

      for (int i = 0; i < count; i++) {
         int param = 0;
         Method method = methods[i];
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class<?>[] declared = method.getParameterTypes();
            if (declared.length == parameterCount) {
               while (true) {
                  if (param >= parameterCount) {
                     return method;
                  }

                  if (declared[param] != parameterTypes[param]) {
                     break;
                  }

                  param++;
               }
            }
         }
      }

      return null;
   }

   private static Method findMethodInInterfaces(Class<?> owner, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      } else {
         Class<?>[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               method = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
               if (method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   /**
    * The decoded text is the owner's base-36 class key, the method name, then one or more base-36
    * type keys, each followed by a character with code 8, the last being the return type. For the
    * layout owner, name, A, B, R with a separator after each key, the counting loop finds three
    * separators after the name, so count is 3, A and B become parameters and R the return type.
    * The class chain is searched first, and interfaces only when it finds nothing.
    */
   private static Method resolveMethod(long key) {
      int index = decodeIndex(key);
      Object entry = cache[index];
      Class returnType;
      Class[] parameterTypes;
      if (entry instanceof String) {
         String spec = decodedNames[index];
         int separator = spec.indexOf(8);
         long classKey = Long.parseLong(spec.substring(0, separator), 36);
         Class owner = resolveClass(classKey);
         int start = separator + 1;
         separator = spec.indexOf(8, start);
         String methodName = spec.substring(start, separator);
         int count = -1;
         int pos = separator;

         do {
            count++;
            pos++;
         } while ((pos = spec.indexOf(8, pos)) > -1);

         // The last listed type is the return type, the ones before it are the parameters
         parameterTypes = new Class[count - 1];
         returnType = null;
         start = separator + 1;

         for (pos = 0; pos < parameterTypes.length + 1; pos++) {
            separator = spec.indexOf(8, start);
            classKey = Long.parseLong(spec.substring(start, separator), 36);
            // Every parsed key passes through returnType, so after the loop it holds the last one,
            // which is the return type.
            returnType = resolveClass(classKey);
            if (pos < parameterTypes.length) {
               parameterTypes[pos] = returnType;
            }

            start = separator + 1;
         }

         Class current = owner;

         Method method;
         while (true) {
            method = findDeclaredMethod(current, methodName, returnType, parameterTypes.length, (Class[])parameterTypes);
            if (method != null) {
               break;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               resolveClass(230987182133913L);
               break;
            }
         }

         if (method != null) {
            cache[index] = method;
            return method;
         } else {
            // The second walk checks interfaces of each class from the owner upward, since the
            // first walk looked only at declared methods.
            current = owner;

            while (true) {
               Class<?>[] interfaces = current.getInterfaces();
               if (interfaces != null) {
                  for (int i = 0; i < interfaces.length; i++) {
                     method = findMethodInInterfaces(interfaces[i], methodName, returnType, parameterTypes.length, (Class[])parameterTypes);
                     if (method != null) {
                        cache[index] = method;
                        return method;
                     }
                  }
               }

               if (current.getName().equals("java.lang.Object")) {
                  break;
               }

               if ((current = current.getSuperclass()) == null) {
                  current = resolveClass(230987182133913L);
               }
            }

            // The message lists the owner, return type and name, then the parameter type names
            // joined by ", " inside parentheses.
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append(
               '('
            );

            for (int i = 0; i < parameterTypes.length; i++) {
               message.append(parameterTypes[i].getName());
               if (i + 1 < parameterTypes.length) {
                  message.append(", ");
               }
            }

            message.append(')');
            throw new RuntimeException(message.toString());
         }
      } else {
         return (Method)entry;
      }
   }

   /**
    * The shape of bootstrap: lookup, name and type in, a CallSite out.
    */
   private static MethodType linkType() {
      Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * linkSite calls the target with invokeExact, so this type must match (int, long) returning
    * String exactly.
    */
   private static MethodType siteType() {
      Class<?>[] parameters = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Builds the call site once into cell 1 and invokes its target with the id and key; any failure
    * is rethrown as is through Linkage.pass.
    */
   private static String linkSite(int id, long key) {
      Linkage linked = (Linkage)Linkage.cells.get(1);
      if (linked == null) {
         try {
            // Linkage.site checks that the site's target type equals siteType before the site is
            // stored.
            linked = Linkage.keep(1, Linkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Same scheme as bootstrapHandle, but for the bootstrap method of linkType, kept in cell 2.
    */
   private static MethodHandle linkHandle() {
      Linkage linked = (Linkage)Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               2,
               MethodHandles.lookup().findStatic(SettingToggle.class, "", linkType()),
               null
            );
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Loads the class named by the decoded text with Class.forName and caches it; the wrapper
    * exception carries only the original's toString text.
    */
   private static Class resolveClass(long key) {
      int index = decodeIndex(key);
      Object entry = cache[index];
      Class resolved;
      if (entry instanceof String) {
         try {
            resolved = Class.forName(decodedNames[index]);
            cache[index] = resolved;
            return resolved;
         } catch (Exception e) {
            throw new RuntimeException(e.toString());
         }
      } else {
         return (Class)entry;
      }
   }

   static {
      // Five slots, so every key's index must be below 5.
      cache = new Object[5];
      decodedNames = new String[5];
      initCache();
   }

   private static void initCache() {
      cache[0] = "";
      // Slot 1 already holds int.class and its text, so decodeIndex returns at its first check and
      // resolveClass returns int.class directly.
      cache[1] = int.class;
      decodedNames[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   /**
    * Holds either a value or an error; the static cells array keeps one holder per slot for the
    * whole class.
    */
   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(3);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         Linkage created = new Linkage(value, error);
         // The compare-and-set keeps only the first holder stored, and the re-read returns that
         // winner, so racing threads all see the same value or error.
         cells.compareAndSet(cell, null, created);
         return (Linkage)cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // A stored error is thrown again on every call.
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs a bootstrap method, where arguments[2] must be the expected MethodType, and accepts
       * only a CallSite whose target has exactly that type; Errors pass through unchanged and
       * other throwables are wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
       * Needs a bootstrap whose first parameter is a Lookup and which has at least two parameters;
       * the result is cast through an identity handle for the class in arguments[2].
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               Object made = bootstrap.invokeWithArguments(arguments);
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(made);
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
       * Turns a reflective exception into a LinkageError: a LinkageError cause is reused,
       * otherwise the default IncompatibleClassChangeError is replaced by the matching access,
       * method or field error, with the original's cause, or the exception itself, as its cause.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            Object error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return (LinkageError)error;
         }
      }

      /**
       * The same erased-cast throw as rethrow, used by linkSite.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
