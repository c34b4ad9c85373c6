/*
 * Builds a HUD settings panel of three sliders, a wrapped-text control and a background, each
 * control bound to a setting of the shared HudPanel instance, and gets its label and row texts
 * through lazily linked call sites. Each text accessor asks bootstrapHandle for a call site on
 * first use; the site's first invocation boxes the arguments into invokeLinked, which reads the
 * long key, resolves the member it selects into a direct method or field handle and installs that
 * handle as the site's permanent target. Decoded text and resolved classes, methods and fields are
 * cached in two five-slot static tables that initTables fills during class initialisation. Link
 * results, failures included, are cached per slot in CallSiteCell.
 */
package app.linkage;

import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class CachedLinkPanel extends ComponentBase {

   /**
    * Each control wraps one HudPanel setting and is created once, in the constructor.
    */
   private ValueSlider primaryCache;
   private ValueSlider secondaryCache;
   private ValueSlider tertiaryCache;
   private WrappedText tickerCache;

   public CachedLinkPanel() {
      // HudPanel.getInstance() must already be available when this panel is built, because all
      // four controls read their setting from it here.
      this.primaryCache = new ValueSlider(HudPanel.getInstance().scaleSetting);
      this.secondaryCache = new ValueSlider(HudPanel.getInstance().speedSetting);
      this.tertiaryCache = new ValueSlider(HudPanel.getInstance().distanceSetting);
      this.tickerCache = new WrappedText(HudPanel.getInstance().shadowSetting);
      // These two calls are the first uses of call-site slots 0 and 2, so they link those sites
      // before the row is created.
      this.addChild(new ItemRow(this, linkStringA(4236, 309878326712400L), linkStringB(4237, 309878326712400L)));
      // The same highlight listener is registered on all four controls.
      this.primaryCache.addListener(Palette2.highlight);
      this.secondaryCache.addListener(Palette2.highlight);
      this.tertiaryCache.addListener(Palette2.highlight);
      this.tickerCache.addListener(Palette2.highlight);
      // Children are added in this order, with the background panel last.
      this.addChildren(this.primaryCache, this.secondaryCache, this.tertiaryCache, this.tickerCache, new ColoredPanel(this, Palette2.background));
      // An empty argument array is passed, so the overlay gets no extra parameters.
      this.attach(new StatusOverlay(this), new Object[0]);
   }

   @Override
   public String getLabel() {
      // The first call links slot 4; later calls reuse the cached site, whose target has by then
      // been replaced with the resolved handle.
      return linkStringC(4238, 309878326712400L);
   }

   /**
    * Nothing is updated or drawn here; the visible work is done by the child components.
    */
   @Override
   public void updateContent() {
   }

   @Override
   public void renderContent() {
   }

   @Override
   public void readJson(JsonObject object) {
      // The base class reads the JSON first, and only then is this panel's key handed to the tab
      // animator's second tab.
      super.readJson(object);
      GameHud.getWidget(TabAnimator.class).getTabB().apply(this.getKey());
   }

   /**
    * Holds either a String still to be decoded or the Class, Method or Field it resolved to; a
    * slot is overwritten once resolution succeeds.
    */
   private static final Object[] resolvedMembers = new Object[5];
   /**
    * Holds decoded text per slot; a non-null entry marks that slot as already decoded.
    */
   private static final String[] linkNames = new String[5];
   private static void initTables() {
      Object[] members = resolvedMembers;
      members[0] = "";
      // Slot 1 starts resolved to the primitive int class, and its name entry is set so
      // decodeString returns at once for it.
      members[1] = Integer.TYPE;
      linkNames[1] = "java/lang/Integer";
      members[2] = "";
      members[3] = "";
      members[4] = "";
   }

   // Decodes the table entry selected by the key in place and returns its index.
   private static int decodeString(long key) {
      // The top 18 bits of the key pick the slot, so the result must be below 5 or the array
      // access throws.
      int index = (int)(key >>> 46);
      if (linkNames[index] != null) {
         return index;
      } else {
         Object entry = resolvedMembers[index];
         // Entries already replaced by a Class, Method or Field need no decoding.
         if (!(entry instanceof String)) {
            return index;
         } else {
            int shift;
            // Bits 42 to 47 give a selector from 0 to 63, which picks an offset in the same range.
            switch((int)(key >>> 42 & 63L)) {
               case 0 -> shift = 3;
               case 1 -> shift = 40;
               case 2 -> shift = 4;
               case 3 -> shift = 57;
               case 4 -> shift = 26;
               case 5 -> shift = 36;
               case 6 -> shift = 52;
               case 7 -> shift = 17;
               case 8 -> shift = 47;
               case 9 -> shift = 16;
               case 10 -> shift = 53;
               case 11 -> shift = 12;
               case 12 -> shift = 1;
               case 13 -> shift = 42;
               case 14 -> shift = 60;
               case 15 -> shift = 18;
               case 16 -> shift = 45;
               case 17 -> shift = 27;
               case 18 -> shift = 44;
               case 19 -> shift = 43;
               case 20 -> shift = 11;
               case 21 -> shift = 41;
               case 22 -> shift = 29;
               case 23 -> shift = 10;
               case 24 -> shift = 25;
               case 25 -> shift = 49;
               case 26 -> shift = 61;
               case 27 -> shift = 24;
               case 28 -> shift = 50;
               case 29 -> shift = 2;
               case 30 -> shift = 14;
               case 31 -> shift = 7;
               case 32 -> shift = 5;
               case 33 -> shift = 22;
               case 34 -> shift = 28;
               case 35 -> shift = 9;
               case 36 -> shift = 56;
               case 37 -> shift = 62;
               case 38 -> shift = 31;
               case 39 -> shift = 46;
               case 40 -> shift = 55;
               case 41 -> shift = 8;
               case 42 -> shift = 13;
               case 43 -> shift = 6;
               case 44 -> shift = 51;
               case 45 -> shift = 38;
               case 46 -> shift = 58;
               case 47 -> shift = 19;
               case 48 -> shift = 21;
               case 49 -> shift = 59;
               case 50 -> shift = 23;
               case 51 -> shift = 35;
               case 52 -> shift = 39;
               case 53 -> shift = 0;
               case 54 -> shift = 63;
               case 55 -> shift = 48;
               case 56 -> shift = 30;
               case 57 -> shift = 34;
               case 58 -> shift = 32;
               case 59 -> shift = 37;
               case 60 -> shift = 20;
               case 61 -> shift = 15;
               case 62 -> shift = 33;
               default -> shift = 54;
            }

            int offset = shift;
            int[] mask = new int[6];

            // Splits the low 42 bits into six 7-bit groups, highest group first, and subtracts the
            // offset modulo 128; for example, a group of 5 with offset 20 gives -15, which wraps
            // to 113.
            for(int i = 0; i < 6; ++i) {
               int bits = (int)(key >>> 7 * (5 - i) & 127L);
               int value = bits - offset;
               if (value < 0) {
                  value += 128;
               }

               mask[i] = value;
            }

            char[] chars = ((String)entry).toCharArray();

            // The six mask values are applied in turn, cycling; the first zero value ends the loop
            // and leaves the remaining characters unchanged.
            for(int i = 0; i < chars.length; ++i) {
               int part = mask[i % mask.length];
               if (part == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ part);
            }

            // The source entry stays untouched, so decoding reads the same input each time, and
            // this cache stops later calls from repeating the work.
            linkNames[index] = new String(chars);
            return index;
         }
      }
   }
   /**
    * Lazily links call-site slot 0; if creating the site throws a LinkageError, that error is
    * stored instead, so every later call rethrows the same error rather than retrying.
    */
   private static String linkStringA(int id, long key) {
      CallSiteCell cell = CallSiteCell.cells.get(0);
      if (cell == null) {
         try {
            // CallSiteCell.site checks that the returned site's target has exactly the (int, long)
            // to String type built by stringSiteType.
            cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the call's exact type; the primitive int and long arguments and the
         // String cast match that type.
         return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         // Rethrows whatever the target threw, checked exceptions included, without wrapping it.
         throw CallSiteCell.pass(thrown);
      }
   }

   /**
    * Same linking and invocation as linkStringA, but on call-site slot 2.
    */
   private static String linkStringB(int id, long key) {
      CallSiteCell cell = CallSiteCell.cells.get(2);
      if (cell == null) {
         try {
            cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteCell.pass(thrown);
      }
   }

   /**
    * Same linking and invocation as linkStringA, but on call-site slot 4.
    */
   private static String linkStringC(int id, long key) {
      CallSiteCell cell = CallSiteCell.cells.get(4);
      if (cell == null) {
         try {
            cell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteCell.pass(thrown);
      }
   }

   // Resolves a method from its encoded "owner, name, types" entry, searching superclasses, then interfaces.
   private static Method resolveMethod(long key) {
      int index = decodeString(key);
      Object entry = resolvedMembers[index];
      if (entry instanceof String) {
         String spec = linkNames[index];
         int start = spec.indexOf('\b');
         // The owner class is a base-36 number in front of the first character 8 and is resolved
         // recursively through resolveClass.
         Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
         start++;
         int nameEnd = spec.indexOf(8, start);
         String name = spec.substring(start, nameEnd);
         // Counts the type entries after the name, each ending in character 8; for
         // "o\bname\bp1\bp2\br\b" the loop finds three separators, so typeCount is 3 and
         // paramCount is 2. Without a separator after the last type, parsing fails.
         int typeCount = -1;
         int position = nameEnd;

         do {
            typeCount++;
            position++;
         } while((position = spec.indexOf(8, position)) > -1);

         int paramCount = typeCount - 1;
         Class[] paramTypes = new Class[paramCount];
         Class returnType = null;
         position = nameEnd + 1;

         // Every type is parsed, but only the first paramCount go into the array; the last one
         // parsed stays in returnType.
         for(int i = 0; i < typeCount; ++i) {
            int end = spec.indexOf(8, position);
            returnType = resolveClass(Long.parseLong(spec.substring(position, end), 36));
            if (i < paramCount) {
               paramTypes[i] = returnType;
            }

            position = end + 1;
         }

         Class current = owner;

         // Walks from the owner up through its superclasses, matching only each class's declared
         // methods, and caches the first match in the slot.
         while(true) {
            Method found;
            if ((found = findDeclaredMethod(current, name, returnType, paramCount, paramTypes)) == null) {
               if (current.getName().equals("java.lang.Object")) {
                  break;
               }

               // A null superclass ends this walk; the class under the fixed key is resolved, its
               // result is not used, and the interface search follows.
               if ((current = current.getSuperclass()) == null) {
                  resolveClass(256763720387396L);
                  break;
               }
            } else {
               resolvedMembers[index] = found;
               entry = found;
               return (Method)entry;
            }
         }

         Class searched = owner;

         // Second pass: for the owner and each superclass, searches its interfaces depth-first;
         // reaching java.lang.Object with no match builds a message naming owner, return type,
         // name and parameters.
         while(true) {
            Class[] interfaces;
            if ((interfaces = searched.getInterfaces()) != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method found;
                  if ((found = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes)) != null) {
                     resolvedMembers[index] = found;
                     entry = found;
                     return (Method)entry;
                  }
               }
            }

            if (searched.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

               for(int i = 0; i < paramCount;) {
                  message.append(paramTypes[i].getName());
                  if (++i < paramCount) {
                     message.append(", ");
                  }
               }

               message.append(')');
               throw new RuntimeException(message.toString());
            }

            if ((searched = searched.getSuperclass()) == null) {
               // When the superclass chain ends before java.lang.Object, the search goes on from
               // the class resolved under the fixed key.
               searched = resolveClass(256763720387396L);
            }
         }
      }

      // Reached only when the slot already holds a resolved entry.
      return (Method)entry;
   }
   /**
    * Checks only methods declared on this class; name must be equal, and return type and each
    * parameter type must be the identical Class object.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method[] methods = owner.getDeclaredMethods();

      for(Method method : methods) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] parameters;
            if ((parameters = method.getParameterTypes()).length == paramCount) {
               int i;
               for(i = 0; i < paramCount && parameters[i] == paramTypes[i]; ++i) {
               }

               if (i == paramCount) {
                  return method;
               }
            }
         }
      }

      return null;
   }

   /**
    * Returns the first declared field of this class with the given name and exact type, or null.
    */
   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();

      for(Field field : fields) {
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   /**
    * Depth-first search through the class and then each of its superinterfaces in declaration
    * order.
    */
   private static Field findFieldInInterfaces(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces;
         if ((interfaces = owner.getInterfaces()) != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               if ((field = findFieldInInterfaces(interfaces[i], name, type)) != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   /**
    * Same depth-first interface search as findFieldInInterfaces, but for methods.
    */
   private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces;
         if ((interfaces = owner.getInterfaces()) != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               if ((method = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes)) != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   // Resolves a field from its encoded "owner, name, type" entry.
   private static Field resolveField(long key) {
      int index = decodeString(key);
      Object entry = resolvedMembers[index];
      if (!(entry instanceof String)) {
         return (Field)entry;
      } else {
         String spec = linkNames[index];
         int start = spec.indexOf('\b');
         Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
         start++;
         int nameEnd = spec.indexOf(8, start);
         String name = spec.substring(start, nameEnd);
         nameEnd++;
         // Unlike method entries, the field type runs to the end of the text, with no trailing
         // separator.
         Class fieldType = resolveClass(Long.parseLong(spec.substring(nameEnd), 36));
         Class current = owner;

         // For each class from the owner upward, checks declared fields first, then fields
         // inherited from its interfaces, then moves to the superclass.
         while(true) {
            Field found;
            if ((found = findDeclaredField(current, name, fieldType)) != null) {
               resolvedMembers[index] = found;
               entry = found;
               return (Field)entry;
            }

            Class[] interfaces;
            if ((interfaces = current.getInterfaces()) != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Field inherited;
                  if ((inherited = findFieldInInterfaces(interfaces[i], name, fieldType)) != null) {
                     resolvedMembers[index] = inherited;
                     return inherited;
                  }
               }
            }

            // Reaching java.lang.Object with no match throws, naming the owner, type and field
            // name.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            if ((current = current.getSuperclass()) == null) {
               current = resolveClass(256763720387396L);
            }
         }
      }
   }

   /**
    * Turns a slot's decoded name into a Class with Class.forName and caches it; any failure is
    * rethrown as a RuntimeException whose message is only the exception's text.
    */
   private static Class resolveClass(long key) {
      int index = decodeString(key);
      Object entry = resolvedMembers[index];
      Class resolved;
      try {
         if (entry instanceof String) {
            resolved = Class.forName(linkNames[index]);
            resolvedMembers[index] = resolved;
            return resolved;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      // Non-String slots are returned as they are, such as the int class placed in slot 1 by
      // initTables.
      resolved = (Class)entry;
      return resolved;
   }

   static {
      // Runs at class initialisation, so the tables are filled before the constructor's first text
      // lookup.
      initTables();
   }

   /**
    * Immutable holder for the result of one lazy link, either a value or the LinkageError that
    * creating it threw.
    */
   private static final class CallSiteCell {
      /**
       * Slots 0, 2 and 4 hold text call sites, slot 1 the bootstrap handle and slot 3 the invoke
       * handle.
       */
      static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      CallSiteCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet lets only the first writer fill a slot, and reading the slot back makes any
       * thread that lost the race use the winner's cell.
       */
      static CallSiteCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteCell(value, error));
         return cells.get(cell);
      }

      /**
       * A failed link throws the same stored error on every access.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
       * type equals arguments[2]; Errors pass through, and any other throwable is wrapped in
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
       * Requires a bootstrap taking at least two parameters with Lookup first, then passes its
       * result through an identity handle for the class in arguments[2], which converts the result
       * to that type.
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
       * Reuses a LinkageError cause as it is; otherwise maps the reflective exception to the
       * matching error, with IncompatibleClassChangeError as the default, since each later check
       * replaces the earlier choice.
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

            // The new error's cause is the exception's own cause, or the exception itself when it
            // has none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * The type parameter is inferred at the call site, so checked throwables escape without a
       * throws clause; the return type lets callers write throw.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }

   /**
    * Slot 1 caches a static method handle of this class whose type is (Lookup, String, MethodType)
    * returning CallSite, or the error from looking it up.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteCell cell = CallSiteCell.cells.get(1);
      if (cell == null) {
         try {
            cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(CachedLinkPanel.class, "", bootstrapMethodType()), null);
         } catch (ReflectiveOperationException error) {
            cell = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(1, null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   /**
    * Slot 3 caches a static method handle of this class with the shape of invokeLinked, or the
    * error from looking it up.
    */
   private static MethodHandle invokeHandle() {
      CallSiteCell cell = CallSiteCell.cells.get(3);
      if (cell == null) {
         try {
            cell = CallSiteCell.keep(3, MethodHandles.lookup().findStatic(CachedLinkPanel.class, "", invokeSiteType()), null);
         } catch (ReflectiveOperationException error) {
            cell = CallSiteCell.keep(3, null, CallSiteCell.failure(error));
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(3, null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType bootstrapMethodType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType invokeSiteType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType stringSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   // Creates a call site whose first invocation resolves and installs the real target.
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      // The site starts with a target that calls invokeLinked, so the first invocation performs
      // the resolution.
      MutableCallSite site = new MutableCallSite(type);
      try {
         // asCollector packs all of the site's arguments into one Object[]; insertArguments binds
         // lookup, site, name and type in front of it; explicitCastArguments adapts the Object
         // result to the site's type.
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle()
               .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
               .append(type.toString()).toString(), e);
      }
   }

   private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         // The site's last argument must be the long key, as in the (int, long) text sites, where
         // the array is [id, key].
         MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long)arguments[arguments.length - 1]).longValue());
         // The site is retargeted to the resolved handle, so later calls skip this method.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // The resolved handle ignores its trailing long, so spreading the whole array, key
         // included, matches its parameters.
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   // The first character of the site name selects the kind of member access.
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      Object target = null;
      Method method = null;
      Field field = null;

      Object resolved;
      try {
         // The first character of the site name selects the access kind: four characters select
         // field access, and any other character selects method access.
         if (kind != '\u00c2' && kind != '\u00b5' && kind != 'u' && kind != '\u00cd') {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            Object handle;
            // 'Z' gives a virtual call, 's' a static call, and any other method kind a special
            // call with the owner as caller class.
            if (kind == 'Z') {
               handle = lookup.findVirtual(owner, memberName, methodType);
            } else if (kind == 's') {
               handle = lookup.findStatic(owner, memberName, methodType);
            } else {
               handle = lookup.findSpecial(owner, memberName, methodType, owner);
            }

            resolved = handle;
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            Object handle;
            if (kind == '\u00c2') {
               handle = lookup.findGetter(owner, memberName, fieldType);
            } else if (kind == '\u00b5') {
               handle = lookup.findSetter(owner, memberName, fieldType);
            } else if (kind == 'u') {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }

            resolved = handle;
         }

         // Appends an ignored long parameter at the end, so the handle also accepts the key the
         // call site passes last.
         return MethodHandles.dropArguments((MethodHandle)resolved, type.parameterCount() - 1, Long.TYPE);
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ");
         String member;
         // The error message names the resolved field or method when there is one, otherwise "
         // null ", followed by the caught exception.
         if (field != null) {
            member = field.toString();
         } else {
            if (method != null) {
               member = method.toString();
               throw new RuntimeException(message.append(member).append(" : ").append(e.toString()).toString());
            }

            member = " null ";
         }

         message.append(member).append(" : ").append(e.toString()).toString();
         throw new RuntimeException(message.toString());
      }
   }
}
