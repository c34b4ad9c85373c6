/*
 * Implements a text-submit callback that may start a launch with one of two decoded messages, then
 * either runs the game's listeners or forwards the event to the wrapped callback. The two messages
 * come from call sites that are linked lazily. decodeText and decodeLabel each build a
 * MutableCallSite through a bootstrap method, and that site's initial target resolves a reflective
 * member from a packed long key and then rebinds itself. Member keys are decoded into slots of the
 * shared cache and names arrays, which resolveClass, findMethod and findField fill as needed and
 * then overwrite with the resolved Class, Method or Field. LinkCell keeps each linkage result or
 * its LinkageError, so a failure is thrown again on every later use.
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
 * Callback that shows a launch message and forwards to the wrapped listener.
 * Member access goes through reflective invokedynamic linkage.
 */
class DynamicLinker57 implements Callback3 {
   /**
    * Its isActive flag and its value decide whether a launch starts and which of the two messages
    * it gets.
    */
   final Module session;
   final EventSource game;
   /**
    * Slot table indexed by the top bits of a member key. A slot holds a String while it is
    * unresolved, and a Class, Method or Field once resolved. Slot 1 is preset to a Class.
    */
   private static final Object[] cache = new Object[5];
   /**
    * Decoded specs that run parallel to cache. decodeNames fills a slot the first time that slot's
    * key is used.
    */
   private static final String[] names = new String[5];
   /**
    * Wrapped callback that receives the event when the listeners are not run instead.
    */
   final Callback3 listener;

   DynamicLinker57(EventSource game, Module session, Callback3 listener) {
      this.game = game;
      this.session = session;
      this.listener = listener;
   }

   /**
    * A type 0 event with an active session starts a launch with a 1500 argument. An empty session
    * value selects the decodeText message, and any other value selects the decodeLabel message.
    */
   @Override
   public void onTextSubmit(int first, int second, int type) {
      if (this.session.isActive() && type == 0) {
         if (this.session.getValue().isEmpty()) {
            EventSource.startLaunch(this.game, decodeText(5603, 307993168712092L), 1500L);
         } else {
            EventSource.startLaunch(this.game, decodeLabel(5604, 307993168712092L), 1500L);
         }
      }

      // When SoundGate allows 160, the game's listeners run in place of forwarding. The wrapped
      // listener is reached only when that check fails and the screen is open.
      if (SoundGate.isPlayable(160)) {
         EventSource.getListeners(this.game).run();
      } else if (this.game.getScreen().isOpen()) {
         this.listener.onTextSubmit(first, second, type);
      }

   }

   /**
    * Resolves a Method from a key. It decodes the spec and parses the owner class key, the member
    * name and the type keys, where class keys are base-36 longs separated by char 8. It searches
    * the superclass chain and then the interfaces, stores the hit in the key's slot, and throws
    * RuntimeException naming the signature if nothing matches.
    */
   private static Method findMethod(long key) {
      int index = decodeNames(key);
      Object cached = cache[index];
      // A String in the slot means the method is not resolved yet. Any other value is the Method
      // cached by an earlier call.
      if (cached instanceof String) {
         String spec = names[index];
         int nameStart = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, nameStart), 36));
         int nameEnd = spec.indexOf(8, nameStart + 1);
         String memberName = spec.substring(nameStart + 1, nameEnd);
         // counts the type keys after the name; the last one is the return type
         int typeCount = -1;
         int position = nameEnd;

         // Each pass steps past one separator. For "owner<8>name<8>A<8>B<8>" the loop runs three
         // times, and typeCount moves from -1 to 2.
         do {
            typeCount++;
            position++;
         } while((position = spec.indexOf(8, position)) > -1);

         // At least one type key is required, because the last one is always taken as the return
         // type. In the example above, the parameters are [A] and the return type is B.
         int parameterCount = typeCount - 1;
         Class[] parameterTypes = new Class[parameterCount];
         Class returnType = null;
         int typeStart = nameEnd + 1;

         // Type keys are resolved in order. Earlier ones fill parameterTypes, and returnType ends
         // as the last one resolved.
         for(int i = 0; i < typeCount; i++) {
            int typeEnd = spec.indexOf(8, typeStart);
            returnType = resolveClass(Long.parseLong(spec.substring(typeStart, typeEnd), 36));
            if (i < parameterCount) {
               parameterTypes[i] = returnType;
            }
            typeStart = typeEnd + 1;
         }

         Class current = owner;

         // Checks only the methods each class declares itself, walking from owner upward and
         // stopping after java.lang.Object.
         while(true) {
            Method found = findDeclaredMethod(current, memberName, returnType, parameterCount, parameterTypes);
            if (found != null) {
               cache[index] = found;
               return found;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            // A null superclass, as for an interface owner, ends the class walk. The key passed to
            // resolveClass is decoded and resolved, and its result is discarded.
            if (current == null) {
               resolveClass(218739605385475L);
               break;
            }
         }

         // Second pass: the interfaces of owner and of each superclass, each searched depth-first
         // through its superinterfaces.
         Class searched = owner;

         while(true) {
            Class[] interfaces = searched.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; i++) {
                  Method found = findMethodInHierarchy(interfaces[i], memberName, returnType, parameterCount, parameterTypes);
                  if (found != null) {
                     cache[index] = found;
                     return found;
                  }
               }
            }

            if (searched.getName().equals("java.lang.Object")) {
               break;
            }

            searched = searched.getSuperclass();
            // When the chain ends without reaching Object, the walk continues from the class
            // resolved for this key.
            if (searched == null) {
               searched = resolveClass(218739605385475L);
            }
         }

         // No match was found. The message reads like "NoSuchMethodException in Foo int bar(long,
         // int)", giving the owner, return type, name and parameter types.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(memberName).append('(');

         for(int i = 0; i < parameterCount; i = i + 1) {
            message.append(parameterTypes[i].getName());
            if (i + 1 < parameterCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)cached;
      }
   }

   /**
    * Depth-first search of a type and its superinterfaces for a declared method with this exact
    * signature. Returns null when none matches.
    */
   private static Method findMethodInHierarchy(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method found = findDeclaredMethod(type, name, returnType, parameterCount, parameterTypes);
      if (found != null) {
         return found;
      } else {
         Class[] interfaces = type.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; i++) {
               found = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
               if (found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   /**
    * Depth-first search of a type and its superinterfaces for a declared field with this name and
    * exact type. Returns null when none matches.
    */
   private static Field findFieldInHierarchy(Class type, String name, Class fieldType) {
      Field found = findDeclaredField(type, name, fieldType);
      if (found != null) {
         return found;
      } else {
         Class[] interfaces = type.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; i++) {
               found = findFieldInHierarchy(interfaces[i], name, fieldType);
               if (found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   /**
    * The spec is an owner key, a name and one field-type key, where the type key runs to the end
    * of the string. At each class from owner upward, it checks declared fields and then the fields
    * of all the class's interfaces, and caches the first hit. Reaching Object without a hit throws
    * RuntimeException.
    */
   private static Field findField(long key) {
      int index = decodeNames(key);
      Object cached = cache[index];
      if (cached instanceof String) {
         String spec = names[index];
         int nameStart = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, nameStart), 36));
         int nameEnd = spec.indexOf(8, nameStart + 1);
         String memberName = spec.substring(nameStart + 1, nameEnd);
         Class fieldType = resolveClass(Long.parseLong(spec.substring(nameEnd + 1), 36));
         Class current = owner;

         while(true) {
            Field found = findDeclaredField(current, memberName, fieldType);
            if (found != null) {
               cache[index] = found;
               return found;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; i++) {
                  found = findFieldInHierarchy(interfaces[i], memberName, fieldType);
                  if (found != null) {
                     cache[index] = found;
                     return found;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(memberName);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            // A null superclass, as for an interface owner, continues the walk from the class
            // resolved for this key.
            if (current == null) {
               current = resolveClass(218739605385475L);
            }
         }
      } else {
         return (Field)cached;
      }
   }

   /**
    * Matches on name and on identical field type, so a field whose type is a subclass or a boxed
    * form does not match.
    */
   private static Field findDeclaredField(Class type, String name, Class fieldType) {
      Field[] fields = type.getDeclaredFields();

      for(int i = 0; i < fields.length; i++) {
         Field field = fields[i];
         if (field.getName().equals(name) && field.getType() == fieldType) {
            return field;
         }
      }

      return null;
   }

   /**
    * Requires the same name, an identical return type and identical parameter types in order, so
    * primitive and boxed types differ. Among several matches, the first in getDeclaredMethods
    * order is returned.
    */
   private static Method findDeclaredMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = type.getDeclaredMethods();

      for(int i = 0; i < methods.length; i++) {
         Method method = methods[i];
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] actualTypes = method.getParameterTypes();
            if (actualTypes.length == parameterCount) {
               boolean matches = true;

               for(int j = 0; j < parameterCount; j++) {
                  if (actualTypes[j] != parameterTypes[j]) {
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

   // decodes the name entry selected by the key's top bits with a key-derived XOR mask
   private static int decodeNames(long key) {
      // The top 18 bits of the key pick the slot, so valid keys keep this value below 5.
      int index = (int)(key >>> 46);
      // This slot was already decoded, so it is reused without decoding again.
      if (names[index] != null) {
         return index;
      }

      Object encoded = cache[index];
      // A non-String slot holds a preset or resolved value and has nothing to decode.
      if (!(encoded instanceof String)) {
         return index;
      }

      byte shift;
      // Bits 42 to 47 of the key select a shift from a fixed table, and the value 63 falls to the
      // default.
      switch ((int)(key >>> 42 & 63L)) {
      case 0:
         shift = 50;
         break;
      case 1:
         shift = 58;
         break;
      case 2:
         shift = 62;
         break;
      case 3:
         shift = 8;
         break;
      case 4:
         shift = 46;
         break;
      case 5:
         shift = 17;
         break;
      case 6:
         shift = 51;
         break;
      case 7:
         shift = 39;
         break;
      case 8:
         shift = 43;
         break;
      case 9:
         shift = 18;
         break;
      case 10:
         shift = 59;
         break;
      case 11:
         shift = 41;
         break;
      case 12:
         shift = 56;
         break;
      case 13:
         shift = 49;
         break;
      case 14:
         shift = 27;
         break;
      case 15:
         shift = 29;
         break;
      case 16:
         shift = 55;
         break;
      case 17:
         shift = 48;
         break;
      case 18:
         shift = 20;
         break;
      case 19:
         shift = 5;
         break;
      case 20:
         shift = 47;
         break;
      case 21:
         shift = 30;
         break;
      case 22:
         shift = 21;
         break;
      case 23:
         shift = 36;
         break;
      case 24:
         shift = 34;
         break;
      case 25:
         shift = 42;
         break;
      case 26:
         shift = 44;
         break;
      case 27:
         shift = 19;
         break;
      case 28:
         shift = 37;
         break;
      case 29:
         shift = 40;
         break;
      case 30:
         shift = 4;
         break;
      case 31:
         shift = 53;
         break;
      case 32:
         shift = 3;
         break;
      case 33:
         shift = 1;
         break;
      case 34:
         shift = 63;
         break;
      case 35:
         shift = 26;
         break;
      case 36:
         shift = 23;
         break;
      case 37:
         shift = 13;
         break;
      case 38:
         shift = 25;
         break;
      case 39:
         shift = 38;
         break;
      case 40:
         shift = 28;
         break;
      case 41:
         shift = 11;
         break;
      case 42:
         shift = 22;
         break;
      case 43:
         shift = 52;
         break;
      case 44:
         shift = 24;
         break;
      case 45:
         shift = 15;
         break;
      case 46:
         shift = 0;
         break;
      case 47:
         shift = 35;
         break;
      case 48:
         shift = 10;
         break;
      case 49:
         shift = 9;
         break;
      case 50:
         shift = 45;
         break;
      case 51:
         shift = 16;
         break;
      case 52:
         shift = 60;
         break;
      case 53:
         shift = 33;
         break;
      case 54:
         shift = 12;
         break;
      case 55:
         shift = 31;
         break;
      case 56:
         shift = 61;
         break;
      case 57:
         shift = 14;
         break;
      case 58:
         shift = 54;
         break;
      case 59:
         shift = 7;
         break;
      case 60:
         shift = 57;
         break;
      case 61:
         shift = 2;
         break;
      case 62:
         shift = 6;
         break;
      default:
         shift = 32;
      }

      int[] mask = new int[6];

      // The mask is built from six 7-bit groups of the low 42 bits, highest group first. Each
      // group is reduced by the shift modulo 128; for example, a group of 10 with shift 50 gives
      // 10 - 50 + 128 = 88.
      for(int i = 0; i < 6; i++) {
         int part = (int)(key >>> 7 * (5 - i) & 127L) - shift;
         if (part < 0) {
            part += 128;
         }

         mask[i] = part;
      }

      char[] chars = ((String)encoded).toCharArray();

      // The mask repeats every six chars. A zero mask value stops decoding, leaving the remaining
      // chars unchanged.
      for(int i = 0; i < chars.length; i++) {
         int bits = mask[i % mask.length];
         if (bits == 0) {
            break;
         }

         chars[i] ^= bits;
      }

      // The decoded spec is stored so that findMethod, findField and resolveClass read it from
      // names.
      names[index] = new String(chars);
      return index;
   }

   /**
    * Throws any Throwable without checking. The generic T lets checked exceptions escape without a
    * throws clause, and the return type lets callers write "throw rethrow(...)".
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Seeds the slots. Slot 1 holds the int primitive class with its name preset, so resolveClass
    * returns int for it directly. The other slots start as String entries and count as unresolved.
    */
   private static void initNames() {
      cache[0] = "";
      cache[1] = Integer.TYPE;
      names[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   /**
    * Decodes the slot and, if it still holds a String, loads the class by its decoded name with
    * Class.forName and caches it. Any failure is rethrown as RuntimeException carrying only the
    * exception's text.
    */
   private static Class resolveClass(long key) {
      int index = decodeNames(key);
      Object cached = cache[index];

      try {
         if (cached instanceof String) {
            cached = Class.forName(names[index]);
            cache[index] = cached;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class)cached;
   }

   /**
    * Links a call site into cell 2 on first use, then invokes its target with (id, key) to get the
    * String. The cell keeps either the site or the LinkageError. Any throwable from the call
    * passes through unchanged.
    */
   private static String decodeLabel(int id, long key) {
      LinkCell cell = LinkCell.cells.get(2);
      if (cell == null) {
         try {
            MethodType type = stringType();
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodHandle bootstrap = bootstrapHandle();
            cell = LinkCell.keep(2, LinkCell.site(bootstrap, lookup, "", type), (LinkageError)null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(2, (Object)null, error);
         }
      }

      // invokeExact needs the call's static type to be exactly (int, long)String. The String cast
      // and the int and long arguments supply that type, which matches what LinkCell.site checked
      // at link time.
      try {
         Object site = cell.get();
         return (String)((CallSite)site).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }
   }

   /**
    * Works like decodeLabel but uses cell 0, so the two methods keep separate call sites.
    */
   private static String decodeText(int id, long key) {
      LinkCell cell = LinkCell.cells.get(0);
      if (cell == null) {
         try {
            MethodType type = stringType();
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodHandle bootstrap = bootstrapHandle();
            cell = LinkCell.keep(0, LinkCell.site(bootstrap, lookup, "", type), (LinkageError)null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(0, (Object)null, error);
         }
      }

      try {
         Object site = cell.get();
         return (String)((CallSite)site).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }
   }

   /**
    * Call-site type used by both decodeText and decodeLabel: (int, long) returning String.
    */
   private static MethodType stringType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Finds, once, a static method of this class with type (Lookup, String, MethodType)CallSite,
    * and keeps it in cell 1. A reflective failure is stored as the matching LinkageError and
    * thrown from cell.get on this call and every later one.
    */
   private static MethodHandle bootstrapHandle() {
      LinkCell cell = LinkCell.cells.get(1);
      if (cell == null) {
         try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodType type = bootstrapType();
            MethodHandle handle = lookup.findStatic(app.linkage.DynamicLinker57.class, "", type);
            cell = LinkCell.keep(1, handle, (LinkageError)null);
         } catch (ReflectiveOperationException e) {
            cell = LinkCell.keep(1, (Object)null, LinkCell.failure(e));
         } catch (LinkageError error) {
            cell = LinkCell.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * Same pattern as bootstrapHandle, using cell 3 and the type (Lookup, MutableCallSite, String,
    * MethodType, Object[])Object, which is invokeBootstrap's signature.
    */
   private static MethodHandle bootstrapHandle2() {
      LinkCell cell = LinkCell.cells.get(3);
      if (cell == null) {
         try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodType type = bootstrapType2();
            MethodHandle handle = lookup.findStatic(app.linkage.DynamicLinker57.class, "", type);
            cell = LinkCell.keep(3, handle, (LinkageError)null);
         } catch (ReflectiveOperationException e) {
            cell = LinkCell.keep(3, (Object)null, LinkCell.failure(e));
         } catch (LinkageError error) {
            cell = LinkCell.keep(3, (Object)null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType bootstrapType2() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   // the first char of the descriptor selects the kind of member handle
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, long key) {
      // Four specific chars select a field getter, setter, static getter or static setter. For
      // methods, 'M' selects a virtual lookup, 'T' a static one, and any other char a special
      // lookup with owner as the caller.
      Field field = null;
      Method method = null;
      char kind = descriptor.charAt(0);

      try {
         Object handle;
         Class owner;
         Class memberType;
         String memberName;
         if (kind == '\u00ca' || kind == '\u00d0' || kind == '\u00ee' || kind == '\u00d3') {
            field = findField(key);
            owner = field.getDeclaringClass();
            memberName = field.getName();
            memberType = field.getType();
            if (kind == '\u00ca') {
               handle = lookup.findGetter(owner, memberName, memberType);
            } else if (kind == '\u00d0') {
               handle = lookup.findSetter(owner, memberName, memberType);
            } else if (kind == '\u00ee') {
               handle = lookup.findStaticGetter(owner, memberName, memberType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, memberType);
            }
         } else {
            method = findMethod(key);
            owner = method.getDeclaringClass();
            memberName = method.getName();
            memberType = method.getReturnType();
            Class[] parameterTypes = method.getParameterTypes();
            MethodType methodType = MethodType.methodType(memberType, parameterTypes);
            if (kind == 'M') {
               handle = lookup.findVirtual(owner, memberName, methodType);
            } else if (kind == 'T') {
               handle = lookup.findStatic(owner, memberName, methodType);
            } else {
               handle = lookup.findSpecial(owner, memberName, methodType, owner);
            }
         }

         // Adds a trailing long that the handle ignores, so it accepts the key the call site
         // passes last. For example, a getter (Foo)int becomes (Foo, long)int when the site type
         // has two parameters.
         handle = MethodHandles.dropArguments((MethodHandle)handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
         return (MethodHandle)handle;
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Runs on the site's first call with all call arguments collected, and the last argument must
    * be the boxed long key. It resolves the member handle, casts it to the site type and installs
    * it, so later calls go straight to the member.
    */
   private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, Object[] arguments) {
      try {
         long key = ((Long)arguments[arguments.length - 1]).longValue();
         MethodHandle handle = resolveHandle(lookup, site, descriptor, type, key);
         MethodHandle target = MethodHandles.explicitCastArguments(handle, type);
         site.setTarget(target);
         // Completes this first call by spreading the collected arguments into the uncast handle.
         // invoke adapts the boxed arguments and the result.
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Creates a MutableCallSite whose initial target collects every call argument into an Object[].
    * That array is passed, after the fixed lookup, site, descriptor and type, to the handle from
    * bootstrapHandle2. The explicit cast makes this target match the site type.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String descriptor, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle target = bootstrapHandle2();
         target = target.asCollector(Object[].class, type.parameterCount());
         target = MethodHandles.insertArguments(target, 0, new Object[]{lookup, site, descriptor, type});
         target = MethodHandles.explicitCastArguments(target, type);
         site.setTarget(target);
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + descriptor + " : " + type.toString(), e);
      }
   }

   static {
      // Must run before any key is decoded, because decodeNames and resolveClass read these slots.
      initNames();
   }

   /**
    * Holds the outcome of one linkage step: a value, or the LinkageError that step raised. cells
    * has one entry per step: 0 is the text site, 1 the site bootstrap, 2 the label site and 3 the
    * call-site bootstrap handle.
    */
   private static final class LinkCell {
      final Object value;
      final LinkageError error;
      static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(4);

      LinkCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static LinkCell keep(int index, Object value, LinkageError error) {
         // The first writer wins. compareAndSet installs only into an empty slot, and reading the
         // slot back gives every racing caller the same cell.
         cells.compareAndSet(index, (LinkCell)null, new LinkCell(value, error));
         return cells.get(index);
      }

      /**
       * A stored error is thrown again on every call, so a failed step is never retried.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes a bootstrap with (lookup, name, type) and accepts the result only if it is a
       * CallSite whose target type equals the requested type. Errors pass through unchanged, and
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
       * Requires a bootstrap whose first parameter is a Lookup. It returns the bootstrap's result
       * passed through an identity handle for the class in arguments[2]. Any other bootstrap gets
       * BootstrapMethodError.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               MethodHandle identity = MethodHandles.identity((Class)arguments[2]);
               Object value = bootstrap.invokeWithArguments(arguments);
               return identity.invoke(value);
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
       * Maps a reflective exception to the LinkageError that linkage would raise. A LinkageError
       * cause is returned as is. Otherwise, IllegalAccess, NoSuchMethod and NoSuchField exceptions
       * map to their Error forms, and anything else maps to IncompatibleClassChangeError, with the
       * cause set to the original cause or to the exception itself.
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
       * Throws the given throwable without checking, in the same way as rethrow.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
