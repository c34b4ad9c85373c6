/*
 * Lays out a header control and an action button side by side as a Component2, wiring both to a
 * controller, and carries its own member-linking machinery. Encoded entries in two static tables
 * are decoded once per slot by decodeIndex, then parsed by resolveClass, resolveMethod and
 * resolveField into reflective objects that replace the encoded entries. bootstrap returns a
 * mutable call site aimed at the invokeBootstrap handle, and invokeLinked builds a handle through
 * createHandle and retargets its site to it. The strings passed to the header and button
 * constructors come from stringSite0 and stringSite1, whose call sites and bootstrap handles are
 * built once and kept in LinkageCell slots.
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

public class VariableHandleLinker extends Component2 {
   private ReflectiveLinker29 header;
   private HighlightButton footer;

   public VariableHandleLinker(Controller controller) {
      // Both constructor strings are fetched through the string call sites before any child is
      // wired, so a linkage failure there propagates out of this constructor.
      this.header = new ReflectiveLinker29(stringSite0(2425, 335085104620291L));
      this.footer = new HighlightButton(stringSite1(2426, 335085104620291L), VariableHandleLinker.Style.ACTION);
      // Each handler is given this component and the controller.
      this.header.setHandler(new HeaderBinding(this, controller));
      this.footer.setAction(new TaskAdapter2(this, controller));
      this.addChildren(new Component2[]{this.header, this.footer});
   }

   @Override
   public void reset() {
   }

   @Override
   public void start() {
      // Left comes from getGear() and top from getRpm(). With a gap of 27.5 the header is
      // 27.5*3*2+5 = 170 wide and its top sits 12.5 below getRpm(); the button is 55 by 15, its
      // top is at getRpm()+15, and its left is at getGear()+170+27.5 = getGear()+197.5, one gap
      // after the header.
      double gap = 27.5;
      this.header.setLeft(this.getGear());
      this.header.setTop(this.getRpm() + 20.0D - 5.0D - 2.5D);
      this.header.setWidth(gap * 3.0D * 2.0D + 5.0D);
      this.footer.setWidth(gap * 2.0D);
      this.footer.setHeight(15.0D);
      // Reads the header width set above, so the header's setWidth must run first.
      this.footer.setLeft(this.getGear() + this.header.getWidth() + gap);
      this.footer.setTop(this.getRpm() + 20.0D - 5.0D);
   }

   @Override
   public void stop() {
   }

   @Override
   public void pause() {
   }

   @Override
   public double getThrottle() {
      // Fixed values: 40 from getThrottle and 220 from getSpeed, independent of the children.
      return 40.0D;
   }

   @Override
   public double getSpeed() {
      return 220.0D;
   }

   @Override
   public void addListener(Event2 event) {
   }

   /**
    * Static accessor that lets other classes in the package read the private header of a given
    * linker.
    */
   static ReflectiveLinker29 getHeader(VariableHandleLinker linker) {
      return linker.header;
   }

   /**
    * Both tables are indexed by the slot held in the top bits of a key; a String in resolvedCache
    * marks an entry still to be decoded and resolved, and anything else is the resolved Class,
    * Method or Field.
    */
   private static Object[] resolvedCache;
   /**
    * A non-null entry means decodeIndex has already produced the text for that slot.
    */
   private static String[] decodedStrings;

   /**
    * Produces the decoded text for the key's slot at most once and returns the slot. Bits 46 and
    * up give the slot, bits 42 to 47 pick an offset through the switch, and the low 42 bits give
    * six 7-bit groups, each reduced by that offset modulo 128 to form a rolling XOR key.
    */
   private static int decodeIndex(long key) {
      int slot = (int)(key >>> 46);

      // Already decoded: returning here keeps the text from being XORed a second time.
      if(decodedStrings[slot] != null) {
         return slot;
      }

      Object cached = resolvedCache[slot];

      // A non-String entry is already resolved, so there is nothing to decode.
      if(!(cached instanceof String)) {
         return slot;
      }

      int selector = (int)(key >>> 42 & 0x3fL);
      int rotation;
      switch(selector) {case 0:rotation=7;break;
         case 1:rotation=60;break;
         case 2:rotation=32;break;
         case 3:rotation=39;break;
         case 4:rotation=21;break;
         case 5:rotation=18;break;
         case 6:rotation=15;break;
         case 7:rotation=62;break;
         case 8:rotation=58;break;
         case 9:rotation=10;break;
         case 10:rotation=5;break;
         case 11:rotation=53;break;
         case 12:rotation=14;break;
         case 13:rotation=40;break;
         case 14:rotation=29;break;
         case 15:rotation=50;break;
         case 16:rotation=33;break;
         case 17:rotation=3;break;
         case 18:rotation=11;break;
         case 19:rotation=47;break;
         case 20:rotation=25;break;
         case 21:rotation=55;break;
         case 22:rotation=30;break;
         case 23:rotation=44;break;
         case 24:rotation=61;break;
         case 25:rotation=20;break;
         case 26:rotation=19;break;
         case 27:rotation=31;break;
         case 28:rotation=43;break;
         case 29:rotation=8;break;
         case 30:rotation=6;break;
         case 31:rotation=52;break;
         case 32:rotation=46;break;
         case 33:rotation=1;break;
         case 34:rotation=24;break;
         case 35:rotation=23;break;
         case 36:rotation=26;break;
         case 37:rotation=0;break;
         case 38:rotation=59;break;
         case 39:rotation=17;break;
         case 40:rotation=13;break;
         case 41:rotation=34;break;
         case 42:rotation=51;break;
         case 43:rotation=41;break;
         case 44:rotation=4;break;
         case 45:rotation=45;break;
         case 46:rotation=56;break;
         case 47:rotation=49;break;
         case 48:rotation=12;break;
         case 49:rotation=37;break;
         case 50:rotation=42;break;
         case 51:rotation=9;break;
         case 52:rotation=54;break;
         case 53:rotation=57;break;
         case 54:rotation=35;break;
         case 55:rotation=27;break;
         case 56:rotation=2;break;
         case 57:rotation=22;break;
         case 58:rotation=28;break;
         case 59:rotation=48;break;
         case 60:rotation=36;break;
         case 61:rotation=38;break;
         case 62:rotation=16;break;
         default:rotation=63;break;}
      int base = rotation;
      int[] keys = new int[6];

      for(int i = 0; i < 6; ++i) {
         // Group i starts at bit 7*(5-i), so the highest group becomes keys[0]. Example: a group
         // of 3 with an offset of 10 gives 3-10 = -7, wrapped to 121.
         int part = (int)(key >>> 7 * (5 - i) & 0x7fL) - base;
         if(part < 0) {
            part += 128;
         }

         keys[i] = part;
      }

      char[] chars = ((String)cached).toCharArray();

      // XOR each char with the rolling key; a zero key ends decoding
      for(int i = 0; i < chars.length; ++i) {
         // Keys cycle with period six, so the seventh char uses keys[0] again; chars from the
         // first zero key onward are left as they were.
         int mask = keys[i % keys.length];
         if(mask == 0) {
            break;
         }
         chars[i] ^= mask;
      }

      // Stored by slot so later calls take the early return; the encoded String in resolvedCache
      // stays until a resolver replaces it.
      decodedStrings[slot] = new String(chars);
      return slot;
   }

   /**
    * Loads the class named by the decoded text with Class.forName on first use and caches the
    * Class in place of the encoded entry; later calls return the cached Class. A load failure
    * surfaces as a RuntimeException carrying only the exception's text.
    */
   private static Class resolveClass(long key) {
      int slot = decodeIndex(key);
      Object cached = resolvedCache[slot];

      try {
         if (cached instanceof String) {
            Class loaded;
            resolvedCache[slot] = loaded = Class.forName(decodedStrings[slot]);
            return loaded;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class)cached;
   }

   /**
    * The decoded text is a '\b'-separated spec: the owner's class key in base 36, the method name,
    * then one base-36 class key per type, each followed by '\b', with the last key taken as the
    * return type. The method found is cached in the slot.
    */
   private static Method resolveMethod(long key) {
      int slot = decodeIndex(key);
      Object cached = resolvedCache[slot];

      Method found;
      if(!(cached instanceof String)) {
         found = (Method)cached;
         return found;
      }

      String spec = decodedStrings[slot];
      int separator = spec.indexOf('\b');
      Class owner = resolveClass(Long.parseLong(spec.substring(0, separator), 36));
      int nameStart = separator + 1;
      int position = spec.indexOf('\b', nameStart);
      String name = spec.substring(nameStart, position);
      int typeCount = -1;
      int cursor = position;

      // Counts the separators after the name, one per type key. For a spec with three keys after
      // the name the count is 3, giving two parameter types and a return type.
      do {
         ++typeCount;
         ++cursor;
      } while((cursor = spec.indexOf('\b', cursor)) > -1);

      Class[] parameterTypes = new Class[typeCount - 1];
      Method declared;
      Class returnType = null;
      declared = null;
      position = position + 1;

      Class current;
      int index, end;
      for(index = 0; index < typeCount; ++index) {
         end = spec.indexOf('\b', position);
         // Every key is resolved into returnType, so after the loop it holds the last one; earlier
         // ones are also copied into parameterTypes.
         returnType = resolveClass(Long.parseLong(spec.substring(position, end), 36));
         if(index < parameterTypes.length) {
            parameterTypes[index] = returnType;
         }

         position = end + 1;
      }

      current = owner;

      // First pass walks superclasses from the owner, checking declared methods only, up to
      // java.lang.Object; a null superclass makes it resolve the class at a fixed key and stop.
      while((declared = findDeclaredMethod(current, name, returnType, parameterTypes.length, parameterTypes)) == null) {
         spec = current.getName();
         if(spec.equals("java.lang.Object")) {
            break;
         }

         current = current.getSuperclass();
         if(current == null) {
            current = resolveClass(211566332274598L);
            break;
         }
      }

      if(declared != null) {
         resolvedCache[slot] = declared;
         Method result = declared;
         return result;
      } else {
         // Second pass: for each class in the same chain, searches its interfaces and their
         // superinterfaces depth first; the first match is cached and returned.
         current = owner;

         while(true) {
            Class[] interfaces = current.getInterfaces();
            if(interfaces != null) {
               for(index = 0; index < interfaces.length; ++index) {
                  found = findMethodInInterfaces(interfaces[index], name, returnType, parameterTypes.length, parameterTypes);
                  if(found != null) {
                     resolvedCache[slot] = found;
                     return found;
                  }
               }
            }

            spec = current.getName();
            if(spec.equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if(current == null) {
               current = resolveClass(211566332274598L);
            }
         }

         // Reached only when no class or interface in the chain declares a match; the message
         // lists owner, return type, name and parameter types.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

         for(index = 0; index < parameterTypes.length; ++index) {
            message.append(parameterTypes[index].getName());
            if(index + 1 < parameterTypes.length) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * The spec is owner key, '\b', field name, '\b', type key, with both keys in base 36 and no
    * trailing separator. At each class up the superclass chain its declared fields are checked
    * first, then its interfaces recursively, so a superclass field is found only after the
    * subclass's interfaces.
    */
   private static Field resolveField(long key) {
      int slot = decodeIndex(key);
      Object cached = resolvedCache[slot];

      Field found;
      if(!(cached instanceof String)) {
         found = (Field)cached;
         return found;
      }

      String spec = decodedStrings[slot];
      int separator = spec.indexOf('\b');
      Class owner = resolveClass(Long.parseLong(spec.substring(0, separator), 36));
      int position = separator + 1;
      separator = spec.indexOf('\b', position);
      String name = spec.substring(position, separator);
      position = separator + 1;
      found = null;
      Class fieldType = resolveClass(Long.parseLong(spec.substring(position), 36));
      Class current = owner;

      while((found = findDeclaredField(current, name, fieldType)) == null) {
         Class[] interfaces = current.getInterfaces();
         if(interfaces != null) {
            for(int index = 0; index < interfaces.length; ++index) {
               found = findFieldInInterfaces(interfaces[index], name, fieldType);
               if(found != null) {
                  resolvedCache[slot] = found;
                  return found;
               }
            }
         }

         spec = current.getName();
         // Failing at java.lang.Object means neither the chain nor any of its interfaces has a
         // field of that name and exact type.
         if(spec.equals("java.lang.Object")) {
            StringBuffer message = new StringBuffer();
            message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
            throw new RuntimeException(message.toString());
         }

         current = current.getSuperclass();
         if(current == null) {
            current = resolveClass(211566332274598L);
         }
      }

      // Cached so the next call for this slot returns the Field through the early non-String
      // check.
      resolvedCache[slot] = found;
      return found;
   }

   /**
    * Matches by name and identical type only; getDeclaredFields omits inherited fields, so callers
    * walk the hierarchy themselves.
    */
   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();

      for(int index = 0; index < fields.length; ++index) {
         Field field = fields[index];
         if(field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   /**
    * A method matches when its name, return type and every parameter type are the same Class
    * objects; the inner loop stops at the first differing parameter, so matched reaches
    * parameterCount only when all agree, and a zero-parameter method matches as soon as the
    * lengths agree.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = owner.getDeclaredMethods();

      for(int index = 0; index < methods.length; ++index) {
         Method method = methods[index];
         if(method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] actualTypes = method.getParameterTypes();
            if(actualTypes.length == parameterCount) {
               int matched = 0;

               while(matched < parameterCount) {
                  if(actualTypes[matched] != parameterTypes[matched]) {
                     break;
                  }

                  ++matched;
               }

               if(matched >= parameterCount) {
                  return method;
               }
            }
         }
      }

      return null;
   }

   /**
    * Depth-first search of a type and all its superinterfaces for a declared field; returns null
    * when none matches.
    */
   private static Field findFieldInInterfaces(Class owner, String name, Class type) {
      Field field;
      if((field = findDeclaredField(owner, name, type)) != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int index = 0; index < interfaces.length; ++index) {
               if((field = findFieldInInterfaces(interfaces[index], name, type)) != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   /**
    * Same depth-first walk as findFieldInInterfaces, applied to methods.
    */
   private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method;
      if((method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes)) != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int index = 0; index < interfaces.length; ++index) {
               if((method = findMethodInInterfaces(interfaces[index], name, returnType, parameterCount, parameterTypes)) != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   private static MethodHandle createHandle(Lookup lookup, MutableCallSite site, String descriptor, MethodType type, long key) {
      char kind = descriptor.charAt(0);
      Method method = null;
      Field field = null;

      try {
         MethodHandle handle;
         if (kind != 'L' && kind != '\u00d2' && kind != 'M' && kind != '\u00cb') {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == '\u00d4') {
               handle = lookup.findVirtual(owner, name, methodType);
            } else if (kind == '\u00d0') {
               handle = lookup.findStatic(owner, name, methodType);
            } else {
               handle = lookup.findSpecial(owner, name, methodType, owner);
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if (kind == 'L') {
               handle = lookup.findGetter(owner, name, fieldType);
            } else if (kind == '\u00d2') {
               handle = lookup.findSetter(owner, name, fieldType);
            } else if (kind == 'M') {
               handle = lookup.findStaticGetter(owner, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, name, fieldType);
            }
         }

         // the trailing long key of the call site is not passed to the target
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ").append(field != null?field.toString():(method != null?method.toString():" null ")).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   // resolves the member on first call, relinks the call site to it and invokes it
   private static Object invokeLinked(Lookup lookup, MutableCallSite site, String descriptor, MethodType type, Object[] arguments) {
      try {
         // The key is the boxed last element of the collected arguments, the same long that
         // createHandle then drops.
         MethodHandle handle = createHandle(lookup, site, descriptor, type, ((Long)arguments[arguments.length - 1]).longValue());
         // later calls go straight to the resolved handle
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // spread the collected arguments for this first call
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         // Rethrows whatever linking or the target threw without wrapping it, so callers see the
         // original exception type.
         throw rethrow(thrown);
      }
   }

   // bootstrap that points the call site at the lazy linking invoker
   private static CallSite bootstrap(Lookup lookup, String descriptor, MethodType type) {
      // Each call site gets its own MutableCallSite; its first target binds lookup, site,
      // descriptor and type as the leading arguments of the invokeBootstrap handle and collects
      // all of the site's own arguments into one Object[].
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrap().asCollector(Object[].class, type.parameterCount()), 0,
               new Object[]{lookup, site, descriptor, type}), type));
         return site;
      } catch (Exception e) {
         // Wrapped together with the descriptor and call-site type.
         throw new RuntimeException("" + " : " + descriptor + " : " + type.toString(), e);
      }
   }

   static {
      // The tables must exist before any decode or resolve call, so they are built when the class
      // initializes.
      initTables();
   }

   private static void initTables() {
      // Five slots. Slot 1 already holds a Class and its decoded text, so decodeIndex returns at
      // once and resolveClass hands back Integer.TYPE without loading; the other slots hold
      // Strings and stay pending until first use.
      Object[] cache = new Object[5];
      resolvedCache = cache;
      String[] strings = new String[5];
      decodedStrings = strings;
      cache[0] = "";
      resolvedCache[1] = Integer.TYPE;
      decodedStrings[1] = "java/lang/Integer";
      resolvedCache[2] = "";
      resolvedCache[3] = "";
      resolvedCache[4] = "";
   }

   /**
    * T is inferred at each throw site, letting checked throwables escape without a throws clause;
    * the RuntimeException return type lets callers write throw rethrow(...) so the compiler sees
    * the path end.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // unchecked cast
      throw (T)thrown;
   }

   /**
    * Builds the call site for cell 0 on first use by running the string bootstrap with this
    * class's lookup and an (int, long) to String type, then calls its target with the id and key.
    * A linkage failure is stored in the cell, so later calls throw the same error instead of
    * retrying.
    */
   private static String stringSite0(int id, long key) {
      LinkageCell linked = (LinkageCell) LinkageCell.cells.get(0);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(0, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long) to String shape, hence the String cast on the
         // result.
         return (String) ((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Same as stringSite0 but uses cell 2, so this site is linked and cached separately.
    */
   private static String stringSite1(int id, long key) {
      LinkageCell linked = (LinkageCell) LinkageCell.cells.get(2);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(2, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(2, null, error);
         }
      }

      try {
         return (String) ((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Looks up the bootstrap handle once and caches it in cell 1; a ReflectiveOperationException is
    * converted to the matching LinkageError and cached like any other linkage failure.
    */
   private static MethodHandle stringBootstrap() {
      LinkageCell linked = (LinkageCell) LinkageCell.cells.get(1);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(VariableHandleLinker.class, "", stringBootstrapType()), (LinkageError) null);
         } catch (ReflectiveOperationException e) {
            linked = LinkageCell.keep(1, null, LinkageCell.failure(e));
         } catch (LinkageError error) {
            linked = LinkageCell.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Same once-only lookup as stringBootstrap, for the handle that bootstrap collects into, cached
    * in cell 3.
    */
   private static MethodHandle invokeBootstrap() {
      LinkageCell linked = (LinkageCell) LinkageCell.cells.get(3);
      if(linked == null) {
         try {
            linked = LinkageCell.keep(3, MethodHandles.lookup().findStatic(VariableHandleLinker.class, "", invokeBootstrapType()), (LinkageError) null);
         } catch (ReflectiveOperationException e) {
            linked = LinkageCell.keep(3, null, LinkageCell.failure(e));
         } catch (LinkageError error) {
            linked = LinkageCell.keep(3, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Its third parameter is the site type that LinkageCell.site compares against the returned
    * target's type.
    */
   private static MethodType stringBootstrapType() {
      Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType stringSiteType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * The leading four parameters match the values bootstrap binds; the trailing Object[] receives
    * the collected call-site arguments.
    */
   private static MethodType invokeBootstrapType() {
      Class[] parameters = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Immutable holder of either a linked value or the LinkageError from linking it; the static
    * cells array keeps one per slot.
    */
   private static final class LinkageCell {
      final Object value;
      final LinkageError error;
      static final AtomicReferenceArray<LinkageCell> cells;

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static LinkageCell keep(int cell, Object value, LinkageError error) {
         // compareAndSet from null lets the first stored cell win a race, and reading back returns
         // that winner, so every thread uses the same value or error.
         cells.compareAndSet(cell, null, new LinkageCell(value, error));
         return (LinkageCell)cells.get(cell);
      }

      /**
       * Replays a stored linkage failure on every access.
       */
      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs a bootstrap and accepts its result only if it is a CallSite whose target type equals
       * arguments[2], the requested type; Errors pass through unchanged and other throwables
       * become BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object linkedMethod = bootstrap.invokeWithArguments(arguments);
            if(!(linkedMethod instanceof CallSite)) {
               throw new ClassCastException();
            } else if(!((CallSite)linkedMethod).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return linkedMethod;
            }
         } catch (Error linkageError) {

            throw linkageError;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               MethodHandle identity = MethodHandles.identity((Class)arguments[2]);
               return identity.invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Uses the cause directly when it is already a LinkageError; otherwise picks
       * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by exception type, falling back
       * to IncompatibleClassChangeError, and chains the cause, or the exception itself when it has
       * none.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
            return error;
         }
      }

      /**
       * Same unchecked rethrow as the outer rethrow, used by the string sites.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // unchecked cast
         throw (T)thrown;
      }

      static {
         // Four cells: 0 and 2 for the string call sites, 1 for the string bootstrap handle, 3 for
         // the invoke bootstrap handle.
         cells = new AtomicReferenceArray(4);
      }
   }
}
