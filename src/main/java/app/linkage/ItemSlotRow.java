/*
 * A panel row that draws up to nine item slots, plus static helpers that link call sites to class
 * members named by packed long keys. bootstrapCallSite returns a MutableCallSite whose first
 * target collects the call's arguments into bootstrap. bootstrap takes the key from the last
 * argument and resolveHandle chooses a getter, setter, virtual, static or special lookup from the
 * site name's first character. resolveMethod and resolveField decode the key's table entry through
 * decodeIndex and search the type hierarchy. The handle that is found replaces the site's target,
 * so later calls skip the bootstrap. resolvedCache and resolvedNames are shared by every resolver,
 * and CallSiteCache keeps three lazily linked handles or their linkage failure.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

class ItemSlotRow extends ShadowPanel {
   /**
    * Read by index 0 to 8 in setVisible as PanelSettings, so it must hold at least nine entries or
    * an IndexOutOfBoundsException is thrown.
    */
   final List slots;
   final SlotGrid owner;
   /**
    * Each slot holds either the stored String of an entry not yet resolved or the Class, Method or
    * Field it resolved to; a non-null entry in resolvedNames marks the index as already decoded.
    */
   private static final Object[] resolvedCache = new Object[5];
   private static final String[] resolvedNames = new String[5];

   static {
      // Runs at class initialisation, so the tables are filled before any resolver can read them.
      initTables();
   }

   ItemSlotRow(SlotGrid owner, boolean flag, List slots) {
      super(flag);
      this.owner = owner;
      this.slots = slots;
   }

   /**
    * Scans only the methods declared on type, not inherited ones, and returns the first with an
    * equal name, the identical return type and identical parameter types in order, or null;
    * parameterTypes needs at least parameterCount entries.
    */
   private static Method findMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = type.getDeclaredMethods();
      int index = 0;

      while(true) {
         if (index < methods.length) {
            Method method = methods[index];
            if (!method.getName().equals(name)) {
               ++index;
               continue;
            }

            if (method.getReturnType() != returnType) {
               ++index;
               continue;
            }

            Class[] declaredTypes = method.getParameterTypes();
            if (declaredTypes.length != parameterCount) {
               ++index;
               continue;
            }

            boolean matches = true;
            for(int i = 0; i < parameterCount; ++i) {
               if (declaredTypes[i] != parameterTypes[i]) {
                  matches = false;
                  break;
               }
            }

            if (!matches) {
               ++index;
               continue;
            }

            return method;
         }

         return null;
      }
   }

   /**
    * Same linear scan over the declared fields only, requiring an equal name and the identical
    * type; returns null when none matches.
    */
   private static Field findField(Class type, String name, Class fieldType) {
      Field[] fields = type.getDeclaredFields();
      int index = 0;

      while(true) {
         if (index < fields.length) {
            Field field = fields[index];
            if (!field.getName().equals(name)) {
               ++index;
               continue;
            }

            if (field.getType() != fieldType) {
               ++index;
               continue;
            }

            return field;
         }

         return null;
      }
   }

   /**
    * Runs on the first call through a site: the last argument is the Long key, the resolved handle
    * becomes the site's target cast to the site type, and this first call is completed by invoking
    * the handle directly. Any Throwable leaves unchecked through sneakyThrow.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         long key = (Long)arguments[arguments.length - 1];
         MethodHandle handle = resolveHandle(lookup, site, name, type, key);
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // The whole array, key included, is spread into the handle, which accepts the key because
         // resolveHandle appended an ignored long parameter.
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Has the shape of an invokedynamic bootstrap: the lookup, site, name and type are bound in
    * front of bootstrap, the call's own arguments are collected into an Object[], and the result
    * is cast to the site type so the site's first invocation lands in bootstrap.
    */
   private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle handle = bootstrapHandle();
         handle = handle.asCollector(Object[].class, type.parameterCount());
         handle = MethodHandles.insertArguments(handle, 0, lookup, site, name, type);
         handle = MethodHandles.explicitCastArguments(handle, type);
         site.setTarget(handle);
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   /**
    * Kinds 'i', 'ß', 'Á' and 'Z' resolve a field to an instance getter, instance setter, static
    * getter or static setter; for methods 'r' gives findVirtual, 'Ø' gives findStatic and any
    * other character gives findSpecial with the declaring class as caller.
    */
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      // The first character of the site name selects the kind of member handle.
      char kind = name.charAt(0);
      Method method = null;
      Field field = null;

      MethodHandle handle;
      try {
         if (kind != 'i' && kind != '\u00df' && kind != '\u00c1' && kind != 'Z') {
            method = resolveMethod(key);
            Class declaringClass = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 'r') {
               handle = lookup.findVirtual(declaringClass, memberName, methodType);
            } else if (kind == '\u00d8') {
               handle = lookup.findStatic(declaringClass, memberName, methodType);
            } else {
               handle = lookup.findSpecial(declaringClass, memberName, methodType, declaringClass);
            }
         } else {
            field = resolveField(key);
            Class declaringClass = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            if (kind == 'i') {
               handle = lookup.findGetter(declaringClass, memberName, fieldType);
            } else if (kind == '\u00df') {
               handle = lookup.findSetter(declaringClass, memberName, fieldType);
            } else if (kind == '\u00c1') {
               handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
            }
         }

         int parameterCount = type.parameterCount();
         // Appends an ignored long at the last position so the handle matches the site type; a
         // site typed (Object, int, long) turns a virtual handle taking (Object, int) into one
         // taking (Object, int, long).
         handle = MethodHandles.dropArguments(handle, parameterCount - 1, new Class[]{Long.TYPE});
         return handle;
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         // The message names the field if it was resolved, otherwise the method, otherwise " null
         // ".
         message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   private static void initTables() {
      Object[] cache = resolvedCache;
      cache[0] = "";
      cache[1] = Integer.TYPE;
      resolvedNames[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   // Decodes the table entry selected by the key (once) and returns its index.
   private static int decodeIndex(long key) {
      // The top 18 bits of the key are the table index; an index already decoded, or whose cache
      // entry is no longer a String such as the pre-filled index 1, returns at once.
      int index = (int)(key >>> 46);
      if (resolvedNames[index] != null) {
         return index;
      }

      Object entry = resolvedCache[index];
      if (!(entry instanceof String)) {
         return index;
      }

      byte offset = 0;
      // Bits 42 to 47 select an offset from this fixed table; the selector value 63 falls to the
      // default.
      switch((int)((key >>> 42) & 63L)) {
      case 0:
         offset = 7;
         break;
      case 1:
         offset = 34;
         break;
      case 2:
         offset = 19;
         break;
      case 3:
         offset = 62;
         break;
      case 4:
         offset = 47;
         break;
      case 5:
         offset = 9;
         break;
      case 6:
         offset = 58;
         break;
      case 7:
         offset = 24;
         break;
      case 8:
         offset = 56;
         break;
      case 9:
         offset = 17;
         break;
      case 10:
         offset = 14;
         break;
      case 11:
         offset = 10;
         break;
      case 12:
         offset = 53;
         break;
      case 13:
         offset = 22;
         break;
      case 14:
         offset = 45;
         break;
      case 15:
         offset = 55;
         break;
      case 16:
         offset = 61;
         break;
      case 17:
         offset = 26;
         break;
      case 18:
         offset = 36;
         break;
      case 19:
         offset = 5;
         break;
      case 20:
         offset = 42;
         break;
      case 21:
         offset = 51;
         break;
      case 22:
         offset = 50;
         break;
      case 23:
         offset = 59;
         break;
      case 24:
         offset = 0;
         break;
      case 25:
         offset = 38;
         break;
      case 26:
         offset = 54;
         break;
      case 27:
         offset = 48;
         break;
      case 28:
         offset = 63;
         break;
      case 29:
         offset = 37;
         break;
      case 30:
         offset = 4;
         break;
      case 31:
         offset = 23;
         break;
      case 32:
         offset = 2;
         break;
      case 33:
         offset = 43;
         break;
      case 34:
         offset = 15;
         break;
      case 35:
         offset = 31;
         break;
      case 36:
         offset = 52;
         break;
      case 37:
         offset = 12;
         break;
      case 38:
         offset = 60;
         break;
      case 39:
         offset = 13;
         break;
      case 40:
         offset = 25;
         break;
      case 41:
         offset = 11;
         break;
      case 42:
         offset = 27;
         break;
      case 43:
         offset = 28;
         break;
      case 44:
         offset = 33;
         break;
      case 45:
         offset = 49;
         break;
      case 46:
         offset = 30;
         break;
      case 47:
         offset = 18;
         break;
      case 48:
         offset = 21;
         break;
      case 49:
         offset = 16;
         break;
      case 50:
         offset = 8;
         break;
      case 51:
         offset = 35;
         break;
      case 52:
         offset = 20;
         break;
      case 53:
         offset = 1;
         break;
      case 54:
         offset = 6;
         break;
      case 55:
         offset = 44;
         break;
      case 56:
         offset = 32;
         break;
      case 57:
         offset = 41;
         break;
      case 58:
         offset = 29;
         break;
      case 59:
         offset = 46;
         break;
      case 60:
         offset = 39;
         break;
      case 61:
         offset = 57;
         break;
      case 62:
         offset = 40;
         break;
      default:
         offset = 3;
      }

      int[] keyBytes = new int[6];

      for(int i = 0; i < 6; ++i) {
         // Six 7-bit fields, from bits 35 to 41 down to bits 0 to 6, each minus the offset and
         // wrapped into 0 to 127; a field of 5 with offset 7 gives -2 + 128 = 126.
         int value = (int)((key >>> 7 * (5 - i)) & 127L) - offset;
         if (value < 0) {
            value += 128;
         }

         keyBytes[i] = value;
      }

      char[] chars = ((String)entry).toCharArray();

      // The six values are used in turn as XOR masks, the first char with the first value and the
      // seventh char with the first value again; a zero mask stops decoding, leaving the remaining
      // chars as stored.
      for(int i = 0; i < chars.length; ++i) {
         int mask = keyBytes[i % keyBytes.length];
         if (mask == 0) {
            break;
         }

         chars[i] ^= (char)mask;
      }

      // Only resolvedNames gets the decoded text; resolvedCache keeps the String until a resolver
      // replaces it with the member it finds.
      resolvedNames[index] = new String(chars);
      return index;
   }

   /**
    * The decoded text holds three parts split by char code 8: a base-36 key for the declaring
    * class, the field name, and a base-36 key for the field type. The search goes through the
    * class's declared fields, then its interfaces recursively, then up the superclasses to Object,
    * caching whatever it finds.
    */
   private static Field resolveField(long key) {
      int index = decodeIndex(key);
      Object cached = resolvedCache[index];
      if (!(cached instanceof String)) {
         return (Field)cached;
      }

      String descriptor = resolvedNames[index];
      // With no separator indexOf returns -1 and substring throws, so a text without char 8 fails
      // here.
      int separator = descriptor.indexOf(8);
      Class declaringClass = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
      int nameStart = separator + 1;
      int nameEnd = descriptor.indexOf(8, nameStart);
      String name = descriptor.substring(nameStart, nameEnd);
      Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd + 1), 36));
      Class current = declaringClass;

      while(true) {
         Field field = findField(current, name, fieldType);
         if (field != null) {
            resolvedCache[index] = field;
            return field;
         }

         Class[] interfaces = current.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Field found = findInterfaceField(interfaces[i], name, fieldType);
               if (found != null) {
                  resolvedCache[index] = found;
                  return found;
               }
            }
         }

         if (current.getName().equals("java.lang.Object")) {
            StringBuffer message = new StringBuffer();
            message.append("NoSuchFieldException in ").append(declaringClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
            throw new RuntimeException(message.toString());
         }

         current = current.getSuperclass();
         // A null superclass, as for an interface, makes the search continue from a class resolved
         // from a fixed key.
         if (current == null) {
            current = resolveClass(271158514128252L);
         }
      }
   }

   /**
    * The decoded text is a class key, the name, then type keys each followed by char 8; the last
    * key is the return type and the earlier ones are parameters.
    */
   private static Method resolveMethod(long key) {
      int index = decodeIndex(key);
      Object cached = resolvedCache[index];
      if (!(cached instanceof String)) {
         return (Method)cached;
      }

      String descriptor = resolvedNames[index];
      int separator = descriptor.indexOf(8);
      Class declaringClass = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
      int nameStart = separator + 1;
      int nameEnd = descriptor.indexOf(8, nameStart);
      String name = descriptor.substring(nameStart, nameEnd);
      int typeCount = -1;
      int position = nameEnd;

      // Counts separators after the name: for "C·N·A·B·R·", with · as char 8, the loop ends with
      // typeCount 3, so A and B are parameters and R is the return type.
      do {
         ++typeCount;
         ++position;
      } while((position = descriptor.indexOf(8, position)) > -1);

      int parameterCount = typeCount - 1;
      Class[] parameterTypes = new Class[parameterCount];
      // The last type read is the return type.
      Class returnType = null;
      // Each type key must end with a separator, since a missing one makes indexOf return -1 and
      // substring throw.
      int start = nameEnd + 1;

      for(int i = 0; i < typeCount; ++i) {
         int end = descriptor.indexOf(8, start);
         returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
         if (i < parameterCount) {
            parameterTypes[i] = returnType;
         }

         start = end + 1;
      }

      // Declared methods along the superclass chain are tried first; only if none matches are the
      // interfaces of each class in that chain searched.
      Class current = declaringClass;

      while(true) {
         Method method = findMethod(current, name, returnType, parameterCount, parameterTypes);
         if (method != null) {
            resolvedCache[index] = method;
            return method;
         }

         if (current.getName().equals("java.lang.Object")) {
            break;
         }

         if ((current = current.getSuperclass()) == null) {
            resolveClass(271158514128252L);
            break;
         }
      }

      Class searched = declaringClass;

      while(true) {
         Class[] interfaces;
         if ((interfaces = searched.getInterfaces()) != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Method method = findInterfaceMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
               if (method != null) {
                  resolvedCache[index] = method;
                  return method;
               }
            }
         }

         if (searched.getName().equals("java.lang.Object")) {
            break;
         }

         if ((searched = searched.getSuperclass()) == null) {
            searched = resolveClass(271158514128252L);
         }
      }

      // The failure message reads "NoSuchMethodException in", then the class, return type, name
      // and the parameter type names in parentheses.
      StringBuffer message = new StringBuffer();
      message.append("NoSuchMethodException in ").append(declaringClass.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

      for(int i = 0; i < parameterCount; ++i) {
         message.append(parameterTypes[i].getName());
         if (i + 1 < parameterCount) {
            message.append(", ");
         }
      }

      message.append(')');
      throw new RuntimeException(message.toString());
   }

   /**
    * Depth-first search through an interface and its superinterfaces; the first match in
    * declaration order wins.
    */
   private static Field findInterfaceField(Class type, String name, Class fieldType) {
      Field field = findField(type, name, fieldType);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = type.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Field found = findInterfaceField(interfaces[i], name, fieldType);
               if (found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   /**
    * The same depth-first interface search for methods, using findMethod's exact matching at each
    * level.
    */
   private static Method findInterfaceMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findMethod(type, name, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = type.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Method found = findInterfaceMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
               if (found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   /**
    * When the owner grid is active the row gets radius 1 and a (65, 65, 65) highlight, otherwise
    * radius 0; then the nine slots are checked.
    */
   @Override
   public void setVisible(boolean visible) {
      super.setVisible(visible);
      if (SlotGrid.isActive(this.owner)) {
         this.setHandler(this.handler);
         this.setRadius(1.0D);
         this.setHighlightColor(new Color(65, 65, 65));
      } else {
         this.setHandler(this.handler);
         this.setRadius(0.0D);
      }

      boolean empty = true;

      // Every one of the nine slots is checked; one non-zero getSlot() is enough to treat the row
      // as not empty.
      for(int i = 0; i < 9; ++i) {
         PanelSettings slot = (PanelSettings)this.slots.get(i);
         if (slot.getSlot() != 0) {
            empty = false;
         }
      }

      if (!empty) {
         for(int i = 0; i < 9; ++i) {
            PanelSettings slot = (PanelSettings)this.slots.get(i);
            BlockItemWidget widget = new BlockItemWidget(slot.getSlot(), false);
            widget.setSize(5.0D);
            widget.setFromStack(slot);
            // Each widget is offset by its index, so slot 3 with a scale of 10 gets -2 + 10 + 21 =
            // 29.
            widget.setRotation(-2.0D + this.getScale() + i * 7);
            widget.setY(this.getX() - 2.0D);
            widget.setScale(0.5F);
            widget.setVisible(false);
         }
      } else if (this.isDirty()) {
         AppController2.instance.getRenderer().getTextRenderer().drawText(textSite(5643, 295683378544013L), this.getScale() + 2.0D, this.getX() + 2.5D, -1);
      }

   }

   /**
    * A String entry is loaded with Class.forName using the decoded name and then cached; a failure
    * becomes a RuntimeException carrying only the original's text.
    */
   private static Class resolveClass(long key) {
      int index = decodeIndex(key);
      Object entry = resolvedCache[index];

      try {
         if (entry instanceof String) {
            Class loaded = Class.forName(resolvedNames[index]);
            resolvedCache[index] = loaded;
            return loaded;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class)entry;
   }

   /**
    * The unchecked cast to T lets a checked Throwable propagate without being declared; the
    * RuntimeException return type only lets callers write throw.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Cell 0 lazily holds a static method of this class typed like bootstrap's parameter list; a
    * failed lookup is stored as a LinkageError and rethrown by get() on every later call.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteCache linked = CallSiteCache.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(0, MethodHandles.lookup().findStatic(ItemSlotRow.class, "", bootstrapHandleType()), null);
         } catch (ReflectiveOperationException e) {
            linked = CallSiteCache.keep(0, null, CallSiteCache.failure(e));
         } catch (LinkageError e) {
            linked = CallSiteCache.keep(0, null, e);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapHandleType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Cell 1 holds a CallSite made by the cell 2 bootstrap with textSiteType; invokeExact needs
    * exactly (int, long) returning String, which CallSiteCache.site checked when building it.
    */
   private static String textSite(int id, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(1, CallSiteCache.site(callSiteBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
         } catch (LinkageError e) {
            linked = CallSiteCache.keep(1, null, e);
         }
      }

      try {
         // Anything thrown by the target leaves unchanged and unchecked through pass.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 2 holds a static method of this class typed as a call-site bootstrap (Lookup, String,
    * MethodType) returning CallSite, linked and cached the same way as cell 0.
    */
   private static MethodHandle callSiteBootstrap() {
      CallSiteCache linked = CallSiteCache.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(2, MethodHandles.lookup().findStatic(ItemSlotRow.class, "", callSiteBootstrapType()), null);
         } catch (ReflectiveOperationException e) {
            linked = CallSiteCache.keep(2, null, CallSiteCache.failure(e));
         } catch (LinkageError e) {
            linked = CallSiteCache.keep(2, null, e);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType callSiteBootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType textSiteType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * An immutable holder of either a linked value or the LinkageError that stopped linking.
    */
   private static final class CallSiteCache {
      final Object value;
      final LinkageError error;
      /**
       * One slot per lazily linked item: 0 for the bootstrap handle, 1 for the text call site and
       * 2 for the call-site bootstrap.
       */
      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet from null means the first writer wins, and every caller, including one that
       * lost the race, gets the stored holder back.
       */
      static CallSiteCache keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteCache(value, error));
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
       * Runs the bootstrap with the given arguments and accepts only a CallSite whose target type
       * equals arguments[2]; an Error passes through and any other Throwable becomes a
       * BootstrapMethodError.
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
       * Accepts only a bootstrap with at least two parameters whose first is Lookup, and passes
       * its result through an identity handle of the class in arguments[2], which converts the
       * result to that type.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
       * Keeps a LinkageError cause as it is; otherwise maps IllegalAccessException,
       * NoSuchMethodException and NoSuchFieldException to their matching Error, any other
       * exception to IncompatibleClassChangeError, and sets the original cause, or the exception
       * itself, as the cause.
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
       * Same unchecked rethrow as sneakyThrow.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
