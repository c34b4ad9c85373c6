/*
 * Builds a screen that starts hidden and shows one TextLabel7, whose click handler is a
 * ShutdownAction and hover handler a PreloadTask. It also carries a lookup layer that turns packed
 * long keys into classes, methods and fields. A key picks a slot in entries: decodeIndex turns
 * that slot's string into text once, and resolveClass, resolveMethod or resolveField parses the
 * text and puts the reflected object in the slot, so later calls return it directly. bootstrapSite
 * makes call sites whose first call resolves a method handle and retargets the site. The
 * CallLinkage cells cache the sites and handles that decodeText and decodeLabel2447 invoke.
 */
package app.linkage;

import app.Request;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class MainScreen3 extends Request {
   /**
    * Filled by decodeText when the object is created. setLabel overwrites it, so the text buildUi
    * passes to TextLabel7 is whatever was set last.
    */
   private String label12 = decodeText(2446, 343346843807923L);
   /**
    * Each slot holds either an unresolved String spec or, once resolved, a Class, Method or Field.
    * decodeIndex takes the slot number from the top bits of a key (key >>> 46).
    */
   private static final Object[] entries = new Object[5];
   /**
    * Decoded text per slot, filled lazily. A non-null entry tells decodeIndex that the slot is
    * already decoded and must not be decoded again.
    */
   private static final String[] decoded = new String[5];

   static {
      // Must run before any resolve call, since every resolver indexes entries and decoded.
      initEntries();
   }

   public MainScreen3() {
      this.setPalette(Palette2.base);
      this.getOptions().setEnabled(false);
      // The options label comes from a second call site (cell 2), separate from the one that fills
      // label12 (cell 0).
      this.getOptions().setLabel(decodeLabel2447(2447, 343346843807923L));
      // The label and icon are copied from the Request registered for ActionType. Setting the
      // label here, before buildUi, decides the text the TextLabel7 is built with.
      Request def = Registry.find(ActionType.class);
      this.setLabel(def.getLabel());
      this.setIcon(def.getIcon());
      this.buildUi();
      // Added after buildUi, so the ColoredBox follows the content and the label in child order.
      this.addChildren(new Component2[]{new ColoredBox(Palette2.accent)});
      this.setVisible(false);
      this.setAutoReset(false);
   }

   /**
    * Adds the current content first, if there is any, and then the label, so the label always
    * comes after the content among the children.
    */
   public void buildUi() {
      if (this.getContent() != null) {
         this.addChild((Component2)this.getContent());
      }

      TextLabel7 labelComp = new TextLabel7(this, this.label12);
      labelComp.setClickHandler(new ShutdownAction(this));
      labelComp.setHoverHandler(new PreloadTask(this));
      this.addChild(labelComp);
   }

   @Override
   public void updateContent() {
      // Each content update sets the delay to 238.0; nothing else is refreshed here.
      this.setDelay(238.0);
   }

   /**
    * Looks only at fields declared directly on owner, and both the name and the exact type must
    * match. Supertypes are left to searchField and resolveField. Returns null when nothing
    * matches.
    */
   private static Field findField(Class owner, String name, Class type) {
      for (Field field : owner.getDeclaredFields()) {
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   /**
    * Looks only at methods declared directly on owner. A match needs the name, the identical
    * return type, the same parameter count and identical parameter types, checked in order. The
    * inner loop breaks at the first differing parameter and returns the method once k reaches
    * paramCount, so with paramCount 0 the first method matching the name and return type wins.
    * params must hold at least paramCount entries.
    */
   private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] params) {
      for (Method method : owner.getDeclaredMethods()) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length == paramCount) {
               int k = 0;

               while (true) {
                  if (k < paramCount) {
                     if (parameterTypes[k] == params[k]) {
                        k++;
                        continue;
                     }

                     break;
                  }

                  return method;
               }
            }
         }
      }

      return null;
   }

   /**
    * Returns this so that calls can be chained.
    */
   public MainScreen3 setLabel(String label) {
      this.label12 = label;
      return this;
   }

   // Seeds the lookup table; string entries are decoded lazily by decodeIndex
   private static void initEntries() {
      // Slot 1 is stored already resolved as int.class, so resolveClass returns it without loading
      // anything. Every other slot starts as a String, which the resolvers treat as unresolved.
      Object[] table = entries;
      table[0] = "";
      table[1] = int.class;
      // A non-null decoded[1] makes decodeIndex return index 1 at once.
      decoded[1] = "java/lang/Integer";
      table[2] = "";
      table[3] = "";
      table[4] = "";
   }

   @Override
   public void onClose() {
   }

   @Override
   public String getText() {
      return this.label12;
   }

   /**
    * If the slot still holds a String, the class is loaded by its decoded name and cached in the
    * slot. Otherwise the cached entry is cast and returned, and a slot holding anything other than
    * a Class fails with ClassCastException. A load failure is wrapped in a RuntimeException that
    * carries only the exception's text.
    */
   private static Class resolveClass(long key) {
      Object resolved = null;
      int index = decodeIndex(key);
      Object entry = entries[index];

      try {
         if (entry instanceof String) {
            resolved = Class.forName(decoded[index]);
            entries[index] = resolved;
            return (Class)resolved;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      resolved = (Class)entry;
      return (Class)resolved;
   }

   // Decodes the table entry selected by the key once and returns its index
   private static int decodeIndex(long key) {
      // The bits from 46 up give the slot. Any index of 5 or more makes the array access throw
      // ArrayIndexOutOfBoundsException.
      int index = (int)(key >>> 46);
      if (decoded[index] != null) {
         return index;
      } else {
         Object entry = entries[index];
         if (!(entry instanceof String)) {
            return index;
         } else {
            int offset;
            // Bits 42 to 47 choose the shift, so the selector shares its top two bits with the low
            // bits of the index. Selectors 0 to 62 map to listed shifts, and 63 falls to the
            // default of 58.
            switch ((int)(key >>> 42 & 63L)) {
               case 0:
                  offset = 23;
                  break;
               case 1:
                  offset = 36;
                  break;
               case 2:
                  offset = 0;
                  break;
               case 3:
                  offset = 62;
                  break;
               case 4:
                  offset = 33;
                  break;
               case 5:
                  offset = 57;
                  break;
               case 6:
                  offset = 37;
                  break;
               case 7:
                  offset = 56;
                  break;
               case 8:
                  offset = 14;
                  break;
               case 9:
                  offset = 8;
                  break;
               case 10:
                  offset = 60;
                  break;
               case 11:
                  offset = 25;
                  break;
               case 12:
                  offset = 38;
                  break;
               case 13:
                  offset = 24;
                  break;
               case 14:
                  offset = 27;
                  break;
               case 15:
                  offset = 47;
                  break;
               case 16:
                  offset = 5;
                  break;
               case 17:
                  offset = 43;
                  break;
               case 18:
                  offset = 35;
                  break;
               case 19:
                  offset = 31;
                  break;
               case 20:
                  offset = 7;
                  break;
               case 21:
                  offset = 3;
                  break;
               case 22:
                  offset = 9;
                  break;
               case 23:
                  offset = 61;
                  break;
               case 24:
                  offset = 4;
                  break;
               case 25:
                  offset = 30;
                  break;
               case 26:
                  offset = 44;
                  break;
               case 27:
                  offset = 28;
                  break;
               case 28:
                  offset = 63;
                  break;
               case 29:
                  offset = 41;
                  break;
               case 30:
                  offset = 20;
                  break;
               case 31:
                  offset = 15;
                  break;
               case 32:
                  offset = 53;
                  break;
               case 33:
                  offset = 46;
                  break;
               case 34:
                  offset = 55;
                  break;
               case 35:
                  offset = 18;
                  break;
               case 36:
                  offset = 34;
                  break;
               case 37:
                  offset = 11;
                  break;
               case 38:
                  offset = 1;
                  break;
               case 39:
                  offset = 29;
                  break;
               case 40:
                  offset = 2;
                  break;
               case 41:
                  offset = 51;
                  break;
               case 42:
                  offset = 10;
                  break;
               case 43:
                  offset = 45;
                  break;
               case 44:
                  offset = 54;
                  break;
               case 45:
                  offset = 39;
                  break;
               case 46:
                  offset = 16;
                  break;
               case 47:
                  offset = 50;
                  break;
               case 48:
                  offset = 17;
                  break;
               case 49:
                  offset = 32;
                  break;
               case 50:
                  offset = 26;
                  break;
               case 51:
                  offset = 19;
                  break;
               case 52:
                  offset = 48;
                  break;
               case 53:
                  offset = 40;
                  break;
               case 54:
                  offset = 59;
                  break;
               case 55:
                  offset = 21;
                  break;
               case 56:
                  offset = 42;
                  break;
               case 57:
                  offset = 12;
                  break;
               case 58:
                  offset = 49;
                  break;
               case 59:
                  offset = 13;
                  break;
               case 60:
                  offset = 22;
                  break;
               case 61:
                  offset = 52;
                  break;
               case 62:
                  offset = 6;
                  break;
               default:
                  offset = 58;
            }

            int shift = offset;
            int[] mask = new int[6];

            // The low 42 bits hold six 7-bit groups: k = 0 reads bits 35 to 41 and k = 5 reads
            // bits 0 to 6. Each group minus the shift is wrapped into 0 to 127. For example, with
            // selector 0 the shift is 23, and a group of 10 gives 10 − 23 = −13, plus 128 = 115.
            for (int k = 0; k < 6; k++) {
               int value = (int)(key >>> 7 * (5 - k) & 127L) - shift;
               if (value < 0) {
                  value += 128;
               }

               mask[k] = value;
            }

            char[] chars = ((String)entry).toCharArray();

            // Each character is XORed with the six values in turn. The first zero value stops the
            // loop and leaves the rest of the string unchanged.
            for (int k = 0; k < chars.length; k++) {
               int value = mask[k % mask.length];
               if (value == 0) {
                  break;
               }

               chars[k] = (char)(chars[k] ^ value);
            }

            // Only decoded is written. entries keeps its String, which is how the resolvers know
            // the slot has not been resolved yet.
            decoded[index] = new String(chars);
            return index;
         }
      }
   }

   /**
    * The decoded spec splits on char 8 into a base-36 owner key, a member name, and one or more
    * base-36 type keys, each followed by char 8. The last type key is the return type and the
    * earlier ones are the parameters. A spec whose name is followed by two type keys has count 2,
    * one parameter and a return type. The result replaces the String in the slot.
    */
   private static Method resolveMethod(long key) {
      int index = decodeIndex(key);
      Object entry = entries[index];
      if (entry instanceof String) {
         String spec = decoded[index];
         int start = spec.indexOf(8);
         long ownerKey = Long.parseLong(spec.substring(0, start), 36);
         Class owner = resolveClass(ownerKey);
         int nameStart = start + 1;
         int nameEnd = spec.indexOf(8, nameStart);
         String name = spec.substring(nameStart, nameEnd);
         int count = -1;
         int pos = nameEnd;

         // Counts the char 8 separators after the name. That count equals the number of type keys,
         // because each key is followed by one.
         do {
            count++;
            pos++;
         } while ((pos = spec.indexOf(8, pos)) > -1);

         int paramCount;
         Class[] params = new Class[paramCount = count - 1];
         Class returnType = null;
         int from = nameEnd + 1;

         // returnType is overwritten on each pass, so after the loop it holds the last key's
         // class.
         for (int k = 0; k < count; k++) {
            int end = spec.indexOf(8, from);
            long typeKey = Long.parseLong(spec.substring(from, end), 36);
            returnType = resolveClass(typeKey);
            if (k < paramCount) {
               params[k] = returnType;
            }

            from = end + 1;
         }

         // First pass: the methods declared on owner and on each superclass, up to
         // java.lang.Object.
         Class current = owner;
         while (true) {
            Method found;
            if ((found = findMethod(current, name, returnType, paramCount, params)) != null) {
               entries[index] = found;
               return found;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               resolveClass(246146523044575L);
               break;
            }
         }

         // Second pass: the interfaces of every class in the same chain, each searched recursively
         // through searchMethod. When getSuperclass returns null, the walk goes on from the class
         // resolved by the fixed key and continues until it reaches a class named
         // java.lang.Object.
         current = owner;
         while (true) {
            Class[] interfaces;
            if ((interfaces = current.getInterfaces()) != null) {
               for (int k = 0; k < interfaces.length; k++) {
                  Method found;
                  if ((found = searchMethod(interfaces[k], name, returnType, paramCount, params)) != null) {
                     entries[index] = found;
                     return found;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               current = resolveClass(246146523044575L);
            }
         }

         // Neither pass found a match, so the exception message names the owner, the return type,
         // the method name and the parameter types.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ")
            .append(owner.getName())
            .append(' ')
            .append(returnType.getName())
            .append(' ')
            .append(name)
            .append('(');

         int k = 0;
         while (k < paramCount) {
            message.append(params[k].getName());
            if (++k < paramCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)entry;
      }
   }

   /**
    * Checks owner's own declared fields first, then each superinterface depth first. The first hit
    * wins.
    */
   private static Field searchField(Class owner, String name, Class type) {
      Field field;
      if ((field = findField(owner, name, type)) != null) {
         return field;
      } else {
         Class[] interfaces;
         if ((interfaces = owner.getInterfaces()) != null) {
            for (int k = 0; k < interfaces.length; k++) {
               if ((field = searchField(interfaces[k], name, type)) != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   /**
    * Works like searchField but for methods: owner's declared methods first, then its
    * superinterfaces depth first.
    */
   private static Method searchMethod(Class owner, String name, Class returnType, int paramCount, Class[] params) {
      Method method;
      if ((method = findMethod(owner, name, returnType, paramCount, params)) != null) {
         return method;
      } else {
         Class[] interfaces;
         if ((interfaces = owner.getInterfaces()) != null) {
            for (int k = 0; k < interfaces.length; k++) {
               if ((method = searchMethod(interfaces[k], name, returnType, paramCount, params)) != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   /**
    * The spec is an owner key, a name and one type key, split by char 8. The type key runs to the
    * end of the string, with no separator after it.
    */
   private static Field resolveField(long key) {
      int index = decodeIndex(key);
      Object entry = entries[index];
      if (entry instanceof String) {
         String spec = decoded[index];
         int start = spec.indexOf(8);
         long ownerKey = Long.parseLong(spec.substring(0, start), 36);
         Class owner = resolveClass(ownerKey);
         int nameStart = start + 1;
         int nameEnd = spec.indexOf(8, nameStart);
         String name = spec.substring(nameStart, nameEnd);
         int typeStart = nameEnd + 1;
         long typeKey = Long.parseLong(spec.substring(typeStart), 36);
         Class type = resolveClass(typeKey);

         // At each level the walk checks declared fields first, then that class's interfaces, then
         // moves to the superclass. It throws only after java.lang.Object has been checked without
         // a match.
         Class current = owner;
         while (true) {
            Field found;
            if ((found = findField(current, name, type)) != null) {
               entries[index] = found;
               return found;
            }

            Class[] interfaces;
            if ((interfaces = current.getInterfaces()) != null) {
               for (int k = 0; k < interfaces.length; k++) {
                  if ((found = searchField(interfaces[k], name, type)) != null) {
                     entries[index] = found;
                     return found;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ")
                  .append(owner.getName())
                  .append(' ')
                  .append(type.getName())
                  .append(' ')
                  .append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(246146523044575L);
            }
         }
      } else {
         return (Field)entry;
      }
   }

   /**
    * Runs on the first call through a site made by bootstrapSite. args holds that call's
    * arguments, and the last one must be the Long key. The resolved handle is cast to the site's
    * type and set as its target, so later calls go straight to it, while this first call is served
    * by spreading args into the handle. Errors and RuntimeExceptions pass unchanged, and checked
    * throwables leave unwrapped through rethrow.
    */
   private static Object bootstrapInvoke10(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
      try {
         MethodHandle handle = resolveHandle239(lookup, site, name, type, (Long)args[args.length - 1]);
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch (RuntimeException | Error e) {
         throw e;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * The first target is the handle from invokeHandle, with lookup, site, name and type bound in
    * front. The call's own arguments are collected into an Object[] sized to the site's parameter
    * count, and explicitCastArguments fits the result to the site type.
    */
   private static CallSite bootstrapSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle()
            .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   /**
    * The first character of name picks the handle kind: 'n' instance getter, 'C' instance setter,
    * 'f' static getter, char 254 static setter. Any other character resolves a method: 'i'
    * virtual, char 252 static, and anything else a findSpecial call with owner as the caller
    * class.
    */
   private static MethodHandle resolveHandle239(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;
      Object unused = null;

      try {
         MethodHandle handle;
         if (kind == 'n' || kind == 'C' || kind == 'f' || kind == 254) {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String fieldName = field.getName();
            Class fieldType = field.getType();
            if (kind == 'n') {
               handle = lookup.findGetter(owner, fieldName, fieldType);
            } else if (kind == 'C') {
               handle = lookup.findSetter(owner, fieldName, fieldType);
            } else if (kind == 'f') {
               handle = lookup.findStaticGetter(owner, fieldName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, fieldName, fieldType);
            }
         } else {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            if (kind == 'i') {
               handle = lookup.findVirtual(owner, method.getName(), MethodType.methodType(method.getReturnType(), method.getParameterTypes()));
            } else if (kind == 252) {
               handle = lookup.findStatic(owner, method.getName(), MethodType.methodType(method.getReturnType(), method.getParameterTypes()));
            } else {
               handle = lookup.findSpecial(owner, method.getName(), MethodType.methodType(method.getReturnType(), method.getParameterTypes()), owner);
            }
         }

         // The trailing long key is part of the site's type but not of the member's, so
         // dropArguments adds a long parameter at that position for the key to be ignored.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         // The message records the exception class, whichever member was resolved (or " null " if
         // none), and the exception's text.
         StringBuilder message = new StringBuilder()
            .append(e.getClass().getName())
            .append(" : ")
            .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
            .append(" : ")
            .append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * The unchecked generic cast lets a checked throwable escape without a throws clause. The
    * method never returns, and callers write throw rethrow(...) only so the compiler sees the
    * branch end.
    */
   private static<T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Cell 0 caches the call site made by invoking bootstrapHandle with this class's lookup and
    * decodeType. A LinkageError is cached too, so every later call throws the same error.
    * invokeExact needs exactly (int, long) returning String, which matches decodeType.
    */
   private static String decodeText(int id, long key) {
      CallLinkage linked = (CallLinkage)CallLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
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
    * Cell 1 holds the bootstrap handle. A reflective failure is turned into a LinkageError by
    * failure and cached, so the lookup is tried only once.
    */
   private static MethodHandle bootstrapHandle() {
      CallLinkage linked = (CallLinkage)CallLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(
               1, MethodHandles.lookup().findStatic(MainScreen3.class, "", bootstrapType()), null
            );
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Must match the (Lookup, String, MethodType) shape that CallLinkage.site passes to the handle.
    */
   private static MethodType bootstrapType() {
      return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   private static MethodType decodeType() {
      return MethodType.methodType(String.class, new Class[]{int.class, long.class});
   }

   /**
    * Same steps as decodeText but with cell 2, so this method gets its own call site.
    */
   private static String decodeLabel2447(int id, long key) {
      CallLinkage linked = (CallLinkage)CallLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 3 holds a handle whose type is invokeType, the same parameter and return types as
    * bootstrapInvoke10. bootstrapSite prebinds its first four arguments.
    */
   private static MethodHandle invokeHandle() {
      CallLinkage linked = (CallLinkage)CallLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(
               3, MethodHandles.lookup().findStatic(MainScreen3.class, "", invokeType()), null
            );
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(3, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(3, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType invokeType() {
      return MethodType.methodType(
         Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class}
      );
   }

   /**
    * Holds either a linked value or the LinkageError raised while linking it, so a failure is
    * remembered instead of retried.
    */
   private static final class CallLinkage {
      /**
       * Cells 0 to 3 are used by decodeText, bootstrapHandle, decodeLabel2447 and invokeHandle, in
       * that order.
       */
      static final AtomicReferenceArray<MainScreen3.CallLinkage> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static MainScreen3.CallLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet only fills an empty cell, so when threads race on the first link, every
         // one of them returns the single result that was stored first.
         cells.compareAndSet(cell, null, new MainScreen3.CallLinkage(value, error));
         return (MainScreen3.CallLinkage)cells.get(cell);
      }

      /**
       * Throws the stored error on every call rather than only the first.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes the bootstrap handle, then checks that the result is a CallSite whose target type
       * equals arguments[2], the requested MethodType. Errors pass unchanged, and any other
       * throwable is wrapped in BootstrapMethodError.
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

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
       * A LinkageError cause is returned as it is. Otherwise the exception is mapped to its
       * matching error: IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or else
       * IncompatibleClassChangeError. The new error's cause is set to the original cause, or to
       * the exception itself when there is none.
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
       * Same unchecked rethrow as rethrow, used by the CallLinkage callers.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
