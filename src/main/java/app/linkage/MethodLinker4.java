/*
 * Resolves classes, fields and methods from packed long ids at run time and binds them as method
 * handles behind mutable call sites. Each id selects a slot in two parallel static tables.
 * decodeSlot turns the slot's stored string into a name string once, and resolveClass,
 * resolveField and resolveMethod then replace the table entry with the reflected object so later
 * lookups return it directly. bootstrap creates a call site whose first invocation runs
 * invokeBootstrap, which builds the real handle with createHandle, installs it as the site's
 * target and performs the call. The nested CallLinkage caches three lazily made handles or call
 * sites, or the linkage error that stopped them, in an atomic array.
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

class MethodLinker4 implements EntryVisitor {
  /**
   * Menu whose message and exit button visit updates through MainMenu2's static accessors.
   */
  final MainMenu2 mainMenu;
  // Per slot: the encoded name string until it is resolved, then the Class, Field or Method
  private static final Object[] resolved = new Object[5];
  // Per slot: the decoded name string
  private static final String[] decoded = new String[5];
  static {
    // The tables must be filled before any static method reaches decodeSlot, so they are loaded
    // when the class initializes.
    initTables();
  }

  MethodLinker4(MainMenu2 mainMenu) {
    this.mainMenu = mainMenu;
  }

  /**
   * The decoded spec has the form owner-id, char 8, field name, char 8, type-id, with both ids in
   * base 36. The search tries the declared fields of each class up the superclass chain and, at
   * each level, that class's interfaces recursively. The field must match both name and exact
   * type.
   */
  private static Field resolveField(long id) {
    int slot = decodeSlot(id);
    Object entry = resolved[slot];
    if (entry instanceof String) {
      String spec = decoded[slot];
      // Character code 8 separates the parts of the spec, so a name containing that character
      // would split wrongly.
      int separator = spec.indexOf(8);
      Class owner = resolveClass(Long.parseLong(spec.substring(0, separator), 36));
      separator++;
      int nameEnd = spec.indexOf(8, separator);
      String name = spec.substring(separator, nameEnd);
      nameEnd++;
      Class fieldType = resolveClass(Long.parseLong(spec.substring(nameEnd), 36));
      Class current = owner;

      while(true) {
         Field field = findDeclaredField(current, name, fieldType);
         if (field != null) {
            resolved[slot] = field;
            return field;
         }

         Class[] interfaces = current.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Field inherited = findField(interfaces[i], name, fieldType);
               if (inherited != null) {
                  resolved[slot] = inherited;
                  return inherited;
               }
            }
         }

         // Reaching the class named java.lang.Object with no match ends the search with a
         // RuntimeException that names the owner, the type and the field.
         if (current.getName().equals("java.lang.Object")) {
            StringBuffer message = new StringBuffer();
            message.append("NoSuchFieldException in ");
            message.append(owner.getName());
            message.append(' ');
            message.append(fieldType.getName());
            message.append(' ');
            message.append(name);
            throw new RuntimeException(message.toString());
         }

         current = current.getSuperclass();
         // A null superclass, as for an interface, continues the walk with the class resolved from
         // a fixed id.
         if (current == null) {
            current = resolveClass(276143589360469L);
         }
      }
   }
   // A non-String entry was stored by an earlier call and is returned without searching again.
   return (Field)entry;
}

   /**
    * Looks only at methods declared by this class. Name, return type and every parameter type must
    * match by identity, so a subtype or a boxed type does not count as a match.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      for (Method method : owner.getDeclaredMethods()) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length == paramCount) {
               int i = 0;
               while (true) {
                  // Reaching the end of the parameter list means all types matched. With zero
                  // parameters the method is returned at once.
                  if (i >= paramCount) {
                     return method;
                  }
                  // The first mismatch leaves the inner loop, and the scan moves on to the next
                  // declared method.
                  if (parameterTypes[i] != paramTypes[i]) {
                     break;
                  }
                  i++;
               }
            }
         }
      }
      return null;
   }

   // Searches the declared methods of the class, then its interfaces recursively
   private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
      if (method != null) {
         return method;
      }

      Class[] interfaces = owner.getInterfaces();
      if (interfaces != null) {
         for(int i = 0; i < interfaces.length; ++i) {
            Method inherited = findMethod(interfaces[i], name, returnType, paramCount, paramTypes);
            if (inherited != null) {
               return inherited;
            }
         }
      }

      return null;
   }

   // Searches the declared fields of the class, then its interfaces recursively
   private static Field findField(Class owner, String name, Class fieldType) {
      Field field = findDeclaredField(owner, name, fieldType);
      if (field != null) {
         return field;
      }

      Class[] interfaces = owner.getInterfaces();
      if (interfaces != null) {
         for(int i = 0; i < interfaces.length; ++i) {
            Field inherited = findField(interfaces[i], name, fieldType);
            if (inherited != null) {
               return inherited;
            }
         }
      }

      return null;
   }

   /**
    * Loads the class through Class.forName on the decoded name and caches it in the slot. Any
    * failure becomes a RuntimeException carrying only the exception's text. Slot 1 is preloaded
    * with a Class, so it skips the load.
    */
   private static Class resolveClass(long id) {
      int slot = decodeSlot(id);
      Object entry = resolved[slot];
      Class type;

      try {
         if (entry instanceof String) {
            type = Class.forName(decoded[slot]);
            resolved[slot] = type;
            return type;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      type = (Class)entry;
      return type;
   }

   /**
    * The decoded spec holds owner-id, char 8, name, char 8, then type ids in base 36, each ending
    * with char 8; the last type is the return type. The result is cached in the slot like a field.
    */
   private static Method resolveMethod(long id) {
   int slot = decodeSlot(id);
   Object entry = resolved[slot];
   if (entry instanceof String) {
      String spec = decoded[slot];
      int separator = spec.indexOf(8);
      Class owner = resolveClass(Long.parseLong(spec.substring(0, separator), 36));
      separator++;
      int nameEnd = spec.indexOf(8, separator);
      String name = spec.substring(separator, nameEnd);
      int typeCount = -1;
      int position = nameEnd;

      // Counts the separators after the one that ends the name, one per type. For the spec
      // "o\bname\bp\br\b", the loop finds the separators after p and r, so typeCount is 2 and
      // paramCount is 1.
      do {
         ++typeCount;
         ++position;
      } while((position = spec.indexOf(8, position)) > -1);

      int paramCount;
      Class[] paramTypes = new Class[paramCount = typeCount - 1];
      // The parameter types come first; the last type in the list is the return type
      Class returnType = null;
      int start = nameEnd + 1;

      // Each type id needs a trailing separator, since end is the next char-8 index. Without one,
      // end would be -1 and substring would throw.
      for(int i = 0; i < typeCount; ++i) {
         int end = spec.indexOf(8, start);
         returnType = resolveClass(Long.parseLong(spec.substring(start, end), 36));
         if (i < paramCount) {
            paramTypes[i] = returnType;
         }

         start = end + 1;
      }

      // First pass: walks the superclass chain checking only declared methods, so a class method
      // anywhere in the chain wins over any interface method.
      Class current = owner;
      while (true) {
         Method method = findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
         if (method != null) {
            resolved[slot] = method;
            return method;
         }
         if (current.getName().equals("java.lang.Object")) {
            break;
         }
         // On a null superclass the fixed-id class is resolved and the first pass ends.
         if ((current = current.getSuperclass()) == null) {
            resolveClass(276143589360469L);
            break;
         }
      }

      // Second pass: walks the same chain again and searches each class's interfaces recursively.
      Class searched = owner;
      while (true) {
         Class[] interfaces;
         if ((interfaces = searched.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; i++) {
               Method method = findMethod(interfaces[i], name, returnType, paramCount, paramTypes);
               if (method != null) {
                  resolved[slot] = method;
                  return method;
               }
            }
         }
         if (searched.getName().equals("java.lang.Object")) {
            break;
         }
         if ((searched = searched.getSuperclass()) == null) {
            searched = resolveClass(276143589360469L);
         }
      }

      // Builds a message such as "NoSuchMethodException in Owner int run(int, long)", with the
      // parameter type names separated by commas.
      StringBuffer message = new StringBuffer();
      message.append("NoSuchMethodException in ");
      message.append(owner.getName());
      message.append(' ');
      message.append(returnType.getName());
      message.append(' ');
      message.append(name);
      message.append('(');
      int i = 0;

      while (i < paramCount) {
         message.append(paramTypes[i].getName());
         if (++i < paramCount) {
            message.append(", ");
         }
      }

      message.append(')');
      throw new RuntimeException(message.toString());
   }
   return (Method)entry;
}

   @Override
   public void visit(Widget widget) {
      // The message becomes a string from linkedString for this index and id, followed by the
      // launch button's text. The exit button is then enabled.
      MainMenu2.setMessage(this.mainMenu, linkedString(5832, 304896160352641L) + MainMenu2.getLaunchButton(this.mainMenu).getText());
      MainMenu2.getExitButton(this.mainMenu).setEnabled(true);
   }

   private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long id) {
      char mode = kind.charAt(0);
      Field field = null;
      Method method = null;
      try {
         MethodHandle handle;
         // Every character outside the four field modes is treated as a method mode.
         if (mode != '\u00e0' && mode != 'F' && mode != 'i' && mode != '\u00aa') {
            method = resolveMethod(id);
            Class owner = method.getDeclaringClass();
            String name = method.getName();
            // The lookup type is rebuilt from the resolved Method, so it matches the declaration
            // exactly.
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (mode == '\u00e3') {
               handle = lookup.findVirtual(owner, name, methodType);
            } else if (mode == 'H') {
               handle = lookup.findStatic(owner, name, methodType);
            } else {
               // Binds the method without virtual dispatch, using the declaring class as the
               // special caller.
               handle = lookup.findSpecial(owner, name, methodType, owner);
            }
         } else {
            field = resolveField(id);
            Class owner = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if (mode == '\u00e0') {
               handle = lookup.findGetter(owner, name, fieldType);
            } else if (mode == 'F') {
               handle = lookup.findSetter(owner, name, fieldType);
            } else if (mode == 'i') {
               handle = lookup.findStaticGetter(owner, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, name, fieldType);
            }
         }

         // The trailing long id argument of the call site is ignored by the target
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         // The message holds the exception class, the member resolved so far (" null " if the
         // failure came before resolution) and the exception text.
         StringBuilder message = new StringBuilder();
         message
            .append(e.getClass().getName())
            .append(" : ")
            .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
            .append(" : ")
            .append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * arguments holds the call's actual arguments, the last being the Long id that selects the
    * member. The handle, cast to the site type, becomes the site's target, so later calls go
    * straight to the member. This first call is completed by spreading the arguments back into the
    * handle.
    */
   private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] arguments) {
      try {
         MethodHandle handle = createHandle(lookup, site, kind, type, ((Long)arguments[arguments.length - 1]).longValue());
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return (Object)handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         // rethrow passes any throwable, checked ones included, to the caller unchanged.
         throw rethrow(thrown);
      }
   }

   /**
    * The first target collects every call argument into an Object[], with lookup, site, kind and
    * type bound in front. For a site of type (Object,long)Object, both arguments go into one
    * array, and explicitCastArguments gives the handle back the site's exact type.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String kind, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(
            MethodHandles.explicitCastArguments(
               MethodHandles.insertArguments(
                     callSiteBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, kind, type
                  ),
               type
            )
         );
         return site;
      } catch (Exception e) {
         // The message holds only the kind and the type, with the original exception attached as
         // cause.
         StringBuilder message = (new StringBuilder()).append("");
         message.append(" : ").append(kind).append(" : ").append(type.toString());
         throw new RuntimeException(message.toString(), e);
      }
   }

   /**
    * Matches a field declared by this class alone, by name and by exact type identity.
    */
   private static Field findDeclaredField(Class owner, String name, Class fieldType) {
      for(Field field : owner.getDeclaredFields()) {
         if (field.getName().equals(name) && field.getType() == fieldType) {
            return field;
         }
      }

      return null;
   }

   /**
    * Slot 1 is preloaded with the int primitive class, and its decoded name is set too, so
    * decodeSlot and resolveClass both return early for it. The other slots hold strings, which
    * marks them as not yet resolved.
    */
   private static void initTables() {
      resolved[0] = "";
      resolved[1] = Integer.TYPE;
      decoded[1] = "java/lang/Integer";
      resolved[2] = "";
      resolved[3] = "";
      resolved[4] = "";
   }

   // The slot is in the top bits of the id; bits 42-47 select a key offset and the
   // low 42 bits hold six 7-bit key values used to decode the slot's name string
   private static int decodeSlot(long id) {
      // The slot index is id >>> 46, and the tables have 5 entries, so a slot of 5 or more throws
      // ArrayIndexOutOfBoundsException. For example, an id built as (2L << 46) | (1L << 42) | key
      // bits selects slot 2 with offset 54.
      int slot = (int)(id >>> 46);
      // A slot already decoded is returned without touching the key bits again.
      if (decoded[slot] != null) {
         return slot;
      }
      Object entry = resolved[slot];
      if (!(entry instanceof String)) {
         return slot;
      }
      int offset;
      // The 6-bit selector (0 to 63) picks an offset from 0 to 63; the default branch covers
      // selector 63.
      switch ((int)(id >>> 42 & 63L)) {
         case 0:
            offset = 23;
            break;
         case 1:
            offset = 54;
            break;
         case 2:
            offset = 62;
            break;
         case 3:
            offset = 53;
            break;
         case 4:
            offset = 39;
            break;
         case 5:
            offset = 12;
            break;
         case 6:
            offset = 47;
            break;
         case 7:
            offset = 43;
            break;
         case 8:
            offset = 31;
            break;
         case 9:
            offset = 5;
            break;
         case 10:
            offset = 61;
            break;
         case 11:
            offset = 16;
            break;
         case 12:
            offset = 55;
            break;
         case 13:
            offset = 20;
            break;
         case 14:
            offset = 29;
            break;
         case 15:
            offset = 9;
            break;
         case 16:
            offset = 60;
            break;
         case 17:
            offset = 15;
            break;
         case 18:
            offset = 49;
            break;
         case 19:
            offset = 26;
            break;
         case 20:
            offset = 8;
            break;
         case 21:
            offset = 36;
            break;
         case 22:
            offset = 2;
            break;
         case 23:
            offset = 57;
            break;
         case 24:
            offset = 7;
            break;
         case 25:
            offset = 22;
            break;
         case 26:
            offset = 33;
            break;
         case 27:
            offset = 46;
            break;
         case 28:
            offset = 41;
            break;
         case 29:
            offset = 50;
            break;
         case 30:
            offset = 4;
            break;
         case 31:
            offset = 18;
            break;
         case 32:
            offset = 28;
            break;
         case 33:
            offset = 24;
            break;
         case 34:
            offset = 38;
            break;
         case 35:
            offset = 35;
            break;
         case 36:
            offset = 30;
            break;
         case 37:
            offset = 58;
            break;
         case 38:
            offset = 25;
            break;
         case 39:
            offset = 42;
            break;
         case 40:
            offset = 21;
            break;
         case 41:
            offset = 40;
            break;
         case 42:
            offset = 11;
            break;
         case 43:
            offset = 45;
            break;
         case 44:
            offset = 19;
            break;
         case 45:
            offset = 37;
            break;
         case 46:
            offset = 17;
            break;
         case 47:
            offset = 56;
            break;
         case 48:
            offset = 27;
            break;
         case 49:
            offset = 63;
            break;
         case 50:
            offset = 0;
            break;
         case 51:
            offset = 13;
            break;
         case 52:
            offset = 10;
            break;
         case 53:
            offset = 51;
            break;
         case 54:
            offset = 14;
            break;
         case 55:
            offset = 1;
            break;
         case 56:
            offset = 34;
            break;
         case 57:
            offset = 52;
            break;
         case 58:
            offset = 48;
            break;
         case 59:
            offset = 44;
            break;
         case 60:
            offset = 6;
            break;
         case 61:
            offset = 32;
            break;
         case 62:
            offset = 59;
            break;
         default:
            offset = 3;
            break;
      }
      int shift = offset;
      int[] key = new int[6];
      for (int i = 0; i < 6; i++) {
         // Key values come from the 7-bit groups, most significant first (shift 35 for i = 0,
         // shift 0 for i = 5), minus the offset and wrapped modulo 128. A group of 10 with offset
         // 23 gives -13, which becomes 115.
         int value = (int)(id >>> 7 * (5 - i) & 127L) - shift;
         if (value < 0) {
            value += 128;
         }
         key[i] = value;
      }
      char[] chars = ((String)entry).toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         int value = key[i % key.length];
         // A zero key value stops the loop, leaving the remaining characters as stored.
         if (value == 0) {
            break;
         }

         // The six key values repeat every six characters, so character 7 uses key[0] again.
         chars[i] ^= value;
      }

      // Caching the decoded string makes later calls for this slot return at the first check.
      decoded[slot] = new String(chars);
      return slot;
   }

   /**
    * The cast to the type variable is erased, so the original throwable propagates unwrapped. The
    * return type lets callers write "throw rethrow(...)", which keeps the compiler's flow analysis
    * satisfied.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Cell 0 caches one call site of type (int,long)String, made on first use by running the handle
    * from stringBootstrapHandle through CallLinkage.site. invokeExact needs that exact signature,
    * which the int and long arguments and the String cast provide.
    */
   private static String linkedString(int index, long id) {
      CallLinkage linked;
      if ((linked = CallLinkage.cells.get(0)) == null) {
         try {
            linked = CallLinkage.keep(
               0,
               CallLinkage.site(
                  stringBootstrapHandle(),
                  new Object[]{MethodHandles.lookup(), "", stringSiteType()}
               ),
               null
            );
         } catch (LinkageError error) {
            // Caching the error means each later call rethrows the same LinkageError through get
            // instead of retrying the bootstrap.
            linked = CallLinkage.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, id);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 1 caches a static handle on this class of type (Lookup,String,MethodType)CallSite. A
    * reflective failure is converted by failure into the matching LinkageError and cached in its
    * place.
    */
   private static MethodHandle stringBootstrapHandle() {
      CallLinkage linked;
      if ((linked = CallLinkage.cells.get(1)) == null) {
         try {
            linked = CallLinkage.keep(
               1,
               MethodHandles.lookup()
                  .findStatic(MethodLinker4.class, "", bootstrapType()),
               null
            );
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      return MethodType.methodType(
         CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class}
      );
   }

   private static MethodType stringSiteType() {
      return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
   }

   /**
    * Cell 2 caches a static handle whose type matches invokeBootstrap's parameters. bootstrap
    * collects call arguments for this handle, so the two signatures must stay in step.
    */
   private static MethodHandle callSiteBootstrapHandle() {
      CallLinkage linked;
      if ((linked = CallLinkage.cells.get(2)) == null) {
         try {
            linked = CallLinkage.keep(
               2,
               MethodHandles.lookup()
                  .findStatic(MethodLinker4.class, "", callSiteBootstrapType()),
               null
            );
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(2, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType callSiteBootstrapType() {
      return MethodType.methodType(
         Object.class,
         new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class}
      );
   }

   /**
    * Holds either a linked value or the LinkageError that stopped it. get returns the one or
    * throws the other.
    */
   private static final class CallLinkage {
      static final AtomicReferenceArray<MethodLinker4.CallLinkage> cells = new AtomicReferenceArray<MethodLinker4.CallLinkage>(
         3
      );
      final Object value;
      final LinkageError error;

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static MethodLinker4.CallLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet stores only the first result. Reading the cell back makes racing threads
         // all use that same stored linkage, even when their own attempt differed.
         cells.compareAndSet(cell, null, new MethodLinker4.CallLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * The bootstrap result must be a CallSite whose target type equals arguments[2], the
       * requested type. Errors pass through as they are; any other throwable is wrapped in
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made;
            if (!((made = bootstrap.invokeWithArguments(arguments)) instanceof CallSite)) {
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
       * Requires a bootstrap taking at least two parameters with a Lookup first. Its result goes
       * through identity on the class in arguments[2], which casts it to that type.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
               || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective exception to a LinkageError: IllegalAccessException to
       * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
       * NoSuchFieldError, and any other to IncompatibleClassChangeError. A LinkageError cause is
       * reused as it is. Otherwise the new error's cause is the exception's own cause, or the
       * exception itself when it has none.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         LinkageError error;
         if (thrown.getCause() instanceof LinkageError) {
            error = (LinkageError)thrown.getCause();
         } else {
            error = new IncompatibleClassChangeError(thrown.getMessage());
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
         }

         return error;
      }

      /**
       * Like rethrow, the erased cast lets a checked throwable leave the caller without being
       * declared or wrapped.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
