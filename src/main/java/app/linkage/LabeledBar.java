/*
 * Draws a row of a texture icon named by label16, the value string beside it, and a button at the
 * right edge whose action is a DeferredSaveAction and whose text depends on enabled. That text
 * comes from site$0 or site$1, which each link a String(int,long) call site once through
 * CallLinkage and then call its target. The static resolvers share resolvedCache and classNames,
 * indexed by the top bits of a long key: decodeIndex fills in definitions, loadClass, resolveField
 * and resolveMethod cache reflection objects built from them, and createHandle and bootstrapInvoke
 * turn those into handles that retarget a MutableCallSite after its first call.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

public class LabeledBar extends ChildWidget {
   private String label16;
   private String value;
   private boolean enabled;
   private double scale;
   private Button bar;
   /**
    * One slot per key index, holding either a String, which marks the slot as not yet resolved, or
    * the cached Class, Field or Method once a resolver has replaced it.
    */
   private static final Object[] resolvedCache = new Object[5];
   /**
    * Decoded definition text per index, written by decodeIndex and null until then; slot 1 is
    * filled directly by initStrings.
    */
   private static final String[] classNames = new String[5];

   static {
      // Must run before any resolver, since they all read the two arrays it fills.
      initStrings();
   }

   /**
    * Casts m to Steppable to read isDone, so a DraggableEntity that is not Steppable fails here
    * with ClassCastException; the button is the only child added and keeps its empty text until
    * render sets it.
    */
   public LabeledBar(DraggableEntity m, String label16, String value, double scale) {
      super(m);
      this.label16 = label16;
      this.value = value;
      this.scale = scale;
      this.bar = new Button("", 0.3);
      this.bar.setAction(new DeferredSaveAction(this, m));
      this.enabled = ((Steppable)m).isDone();
      this.addChildren(new Widget3[]{this.bar});
   }

   public LabeledBar(DraggableEntity m, String label16, String value) {
      // Uses a scale of 1.0, so render draws the icon at 7.2 units (8 × 1.0 × 0.9).
      this(m, label16, value, 1.0);
   }

   @Override
   public void initialize() {
   }

   // Entry layout: owner class, field name and field type, separated by '\b'.
   private static Field resolveField(long key) {
      // A cached Field returns at once; otherwise the definition is parsed, looked up and stored
      // back in the same slot, so later calls for the key skip parsing.
      int index = decodeIndex(key);
      Object entry = resolvedCache[index];
      if (entry instanceof String) {
         String definition = classNames[index];
         int first = definition.indexOf(8);
         // Owner and field type segments are base-36 numbers that are themselves keys for
         // loadClass; for example the segment "1z" parses to 71.
         Class ownerProvider = loadClass(Long.parseLong(definition.substring(0, first), 36));
         int second = first + 1;
         int third = definition.indexOf(8, second);
         String fieldName = definition.substring(second, third);
         int typeStart = third + 1;
         Class fieldTypeProvider = loadClass(Long.parseLong(definition.substring(typeStart), 36));
         Class currentOwnerProvider = ownerProvider;

         // Each level checks the class's own declared fields, then its direct interfaces depth
         // first through findFieldIn, and only then moves to the superclass, so an interface field
         // can win over a field of a superclass.
         while (true) {
            Field f = matchField(currentOwnerProvider, fieldName, fieldTypeProvider);
            if (f != null) {
               resolvedCache[index] = f;
               return f;
            }

            Class[] superInterfaces = currentOwnerProvider.getInterfaces();
            if (superInterfaces != null) {
               for(int i = 0; i < superInterfaces.length; ++i) {
                  Field interfaceField = findFieldIn(superInterfaces[i], fieldName, fieldTypeProvider);
                  if (interfaceField != null) {
                     resolvedCache[index] = interfaceField;
                     return interfaceField;
                  }
               }
            }

            // Reaching Object without a match ends the search with a RuntimeException whose
            // message names the owner, field type and field name.
            if (currentOwnerProvider.getName().equals("java.lang.Object")) {
               StringBuffer buffer = new StringBuffer();
               buffer.append("NoSuchFieldException").append(" in ").append(ownerProvider.getName()).append(' ').append(fieldTypeProvider.getName()).append(' ').append(fieldName);
               throw new RuntimeException(buffer.toString());
            }

            currentOwnerProvider = currentOwnerProvider.getSuperclass();
            // getSuperclass gives null for interfaces and primitive types; the walk then continues
            // from the class loaded for a fixed key.
            if (currentOwnerProvider == null) {
               currentOwnerProvider = loadClass(212102757525136L);
            }
         }
      } else {
         return (Field)entry;
      }
   }

   /**
    * Searches clazz and then each superinterface recursively in getInterfaces order, returning the
    * first match, or null when none declares the field.
    */
   private static Field findFieldIn(Class clazz, String fieldName, Class fieldType) {
      Field mine = matchField(clazz, fieldName, fieldType);
      if (mine != null) {
         return mine;
      } else {
         Class[] inf = clazz.getInterfaces();
         if (inf != null) {
            for(int i = 0; i < inf.length; ++i) {
               Field rf = findFieldIn(inf[i], fieldName, fieldType);
               if (rf != null) {
                  return rf;
               }
            }
         }

         return null;
      }
   }

   /**
    * Loads by Class.forName on the decoded name and caches the result; a slot that already holds a
    * Class, such as slot 1 with Integer.TYPE, is returned without calling forName.
    */
   private static Class loadClass(long key) {
      int i = decodeIndex(key);
      Object entry = resolvedCache[i];
      Class r;

      try {
         if (entry instanceof String) {
            r = Class.forName(classNames[i]);
            resolvedCache[i] = r;
            return r;
         }
      } catch (Exception e) {
         // Only the exception's text is kept; the original exception is not attached as the cause.
         throw new RuntimeException(e.toString());
      }

      r = (Class)entry;
      return r;
   }

   /**
    * Same depth-first interface search as findFieldIn, using matchMethod at each interface.
    */
   private static Method findMethodIn(Class clazz, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
      Method mine = matchMethod(clazz, methodName, returnType, paramCount, paramTypes);
      if (mine != null) {
         return mine;
      } else {
         Class[] inf = clazz.getInterfaces();
         if (inf != null) {
            for(int i = 0; i < inf.length; ++i) {
               Method rm = findMethodIn(inf[i], methodName, returnType, paramCount, paramTypes);
               if (rm != null) {
                  return rm;
               }
            }
         }

         return null;
      }
   }

   @Override
   public void render() {
      // The offsets below use getRpm() as the vertical origin and getGear() as the horizontal
      // origin, matching how the button is placed further down.
      FontRenderer2 fontRenderer2 = this.getFont(0.9);
      // The icon is a square of side size; with scale 1.0 that is 8 × 1.0 × 0.9 = 7.2.
      float size = 8.0F * (float)this.scale * 0.9F;
      Color color = Palette2.textColor;
      double textWidth = fontRenderer2.getStringWidth(this.value);
      double textY = this.getRpm() + this.getBoundsHeight() / 2.0 - textWidth / 2.0;
      // Centres the icon vertically: with a bounds height of 20 and size 7.2 its top is 6.4 below
      // getRpm().
      double iconY = this.getRpm() + this.getBoundsHeight() / 2.0 - (double)(size / 2.0F);
      double iconX = this.getGear() + 6.0;
      // totalWidth scales a 32-unit width by size over the scaled texture height; with scale 1.0
      // and a texture height of 32, ratio is 0.225, totalWidth is 7.2 and the value text starts
      // 9.2 to the right of iconX.
      double ratio = (double)size / (TextureRenderer.getTextureHeight(this.label16) * this.scale);
      double totalWidth = 32.0 * ratio;
      fontRenderer2.drawString(this.value, iconX + totalWidth + 2.0, textY, color);
      TextureRenderer.drawTextureScaled(color, (float)iconX, (float)iconY, this.label16, size, size, false);
      // Passes null while the entity is unlocked, so lockedColor applies only to locked entities.
      this.bar.setColor(this.getEntity().isLocked() ? Palette2.lockedColor : null);
      // Places the button 15.5 units (7.5 + 8.0) in from the right edge, spanning the full bounds
      // height.
      this.bar.setX(this.getGear() + this.getBoundsWidth() - 7.5 - 8.0);
      this.bar.setY(this.getRpm());
      this.bar.setHeight(this.getBoundsHeight());
      // Both calls pass the same long key with different int values; each goes through its own
      // lazily linked call site, so enabled only selects which site supplies the text.
      this.bar.setText(this.enabled ? site$0(3052, 287655602832407L) : site$1(3053, 287655602832407L));
   }

   @Override
   public void update() {
   }

   // Entry layout: owner class, method name, parameter types and finally the return type, separated by '\b'.
   private static Method resolveMethod(long key) {
      // A cached Method returns at once; otherwise the definition is parsed, resolved and stored
      // back in the slot.
      int index = decodeIndex(key);
      Object entry = resolvedCache[index];
      if (entry instanceof String) {
         String definition = classNames[index];
         int first = definition.indexOf(8);
         Class ownerProvider = loadClass(Long.parseLong(definition.substring(0, first), 36));
         int second = first + 1;
         int third = definition.indexOf(8, second);
         String methodName = definition.substring(second, third);
         int cpCount = -1;
         int idx = third;

         // Counts the '\b' separators after the method name; the parse loop below then needs every
         // type segment, including the return type, to end with '\b'. For "O\bm\bA\bR\b" the count
         // is 2, giving one parameter A and return type R.
         do {
            ++cpCount;
            ++idx;
         } while((idx = definition.indexOf(8, idx)) > -1);

         int paramCount = cpCount - 1;
         Class[] paramTypes = new Class[paramCount];
         Class returnTypeProvider = null;
         int position = third + 1;

         // Every segment is loaded as a class; the first paramCount go into paramTypes and the
         // last one read is kept as the return type.
         for(int i = 0; i < cpCount; ++i) {
            int methodSitePosition = definition.indexOf(8, position);
            returnTypeProvider = loadClass(Long.parseLong(definition.substring(position, methodSitePosition), 36));
            if (i < paramCount) {
               paramTypes[i] = returnTypeProvider;
            }

            position = methodSitePosition + 1;
         }

         Class currentOwnerProvider = ownerProvider;

         // The first pass walks only the superclass chain with matchMethod, so a method declared
         // on any class in the chain takes precedence over one declared on an interface.
         while (true) {
            Method m = matchMethod(currentOwnerProvider, methodName, returnTypeProvider, paramTypes.length, paramTypes);
            if (m != null) {
               resolvedCache[index] = m;
               return m;
            }

            if (currentOwnerProvider.getName().equals("java.lang.Object")) {
               break;
            }

            currentOwnerProvider = currentOwnerProvider.getSuperclass();
            if (currentOwnerProvider == null) {
               loadClass(212102757525136L);
               break;
            }
         }

         // The second pass restarts at the owner and checks the interfaces of each class in the
         // chain, depth first, until Object is reached.
         currentOwnerProvider = ownerProvider;

         while (true) {
            Class[] superInterfaces = currentOwnerProvider.getInterfaces();
            if (superInterfaces != null) {
               for(int i = 0; i < superInterfaces.length; ++i) {
                  Method interfaceMethod = findMethodIn(superInterfaces[i], methodName, returnTypeProvider, paramTypes.length, paramTypes);
                  if (interfaceMethod != null) {
                     resolvedCache[index] = interfaceMethod;
                     return interfaceMethod;
                  }
               }
            }

            if (currentOwnerProvider.getName().equals("java.lang.Object")) {
               StringBuffer buffer = new StringBuffer();
               // The message lists owner, return type, name and the parameter type names separated
               // by commas.
               buffer.append("NoSuchMethodException").append(" in ").append(ownerProvider.getName()).append(' ').append(returnTypeProvider.getName()).append(' ').append(methodName).append('(');

               int i = 0;

               while(i < paramTypes.length) {
                  buffer.append(paramTypes[i].getName());
                  ++i;
                  if (i < paramTypes.length) {
                     buffer.append(", ");
                  }
               }

               buffer.append(')');
               throw new RuntimeException(buffer.toString());
            }

            currentOwnerProvider = currentOwnerProvider.getSuperclass();
            if (currentOwnerProvider == null) {
               // As in resolveField, a null superclass continues the walk from the class loaded
               // for a fixed key.
               currentOwnerProvider = loadClass(212102757525136L);
            }
         }
      } else {
         return (Method)entry;
      }
   }

   private static Method matchMethod(Class clazz, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
      // Scans only methods declared directly on clazz, of any access, comparing return and
      // parameter types by identity, so a subtype or boxed type does not match; the first match in
      // getDeclaredMethods order is returned, and with zero parameters the inner loop returns at
      // once.
      Method[] methods = clazz.getDeclaredMethods();

      for(int i = 0; i < methods.length; ++i) {
         Method m = methods[i];
         if (m.getName().equals(methodName) && m.getReturnType() == returnType) {
            Class[] params = m.getParameterTypes();
            if (params.length == paramCount) {
               int j = 0;

               while (true) {
                  if (j >= paramCount) {
                     return m;
                  }

                  if (params[j] != paramTypes[j]) {
                     break;
                  }

                  ++j;
               }
            }
         }
      }

      return null;
   }

   // The first character of the name selects the kind of member handle to build.
   private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long key) {
      // 'b', 'c', '¢' and 'ó' select an instance getter, instance setter, static getter and static
      // setter for a resolved field; 'I' selects a virtual method, 'Ê' a static one, and any other
      // character findSpecial with the declaring class as special caller.
      char kind = name.charAt(0);
      Field f = null;
      Method m = null;
      Class clazz = null;
      String targetName = null;

      try {
         MethodHandle r;
         if (kind != 'b' && kind != 'c' && kind != '¢' && kind != 'ó') {
            m = resolveMethod(key);
            clazz = m.getDeclaringClass();
            targetName = m.getName();
            MethodType t = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
            if (kind == 'I') {
               r = lookup.findVirtual(clazz, targetName, t);
            } else if (kind == 'Ê') {
               r = lookup.findStatic(clazz, targetName, t);
            } else {
               r = lookup.findSpecial(clazz, targetName, t, clazz);
            }
         } else {
            f = resolveField(key);
            clazz = f.getDeclaringClass();
            targetName = f.getName();
            Class ft = f.getType();
            if (kind == 'b') {
               r = lookup.findGetter(clazz, targetName, ft);
            } else if (kind == 'c') {
               r = lookup.findSetter(clazz, targetName, ft);
            } else if (kind == '¢') {
               r = lookup.findStaticGetter(clazz, targetName, ft);
            } else {
               r = lookup.findStaticSetter(clazz, targetName, ft);
            }
         }

         // The call site's last parameter is the long key, which the member does not take, so it
         // is dropped: the returned handle accepts and ignores that long.
         return MethodHandles.dropArguments(r, type.parameterCount() - 1, Long.TYPE);
      } catch (Exception exn) {
         // Reports the field or method being linked, or " null " when resolution itself failed
         // before either was set.
         StringBuilder sb = new StringBuilder();
         sb.append(exn.getClass().getName()).append(" : ").append(f != null ? f.toString() : (m != null ? m.toString() : " null ")).append(" : ").append(exn.toString());
         throw new RuntimeException(sb.toString());
      }
   }

   private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] args) {
      try {
         // The key is read from the last argument, which must be a boxed Long for the cast to
         // succeed.
         long key = (Long)args[args.length - 1];
         MethodHandle h = createHandle(lookup, callSite, name, type, key);
         // Installs the handle, cast to the site's type, before this call completes, so later
         // calls through the site go straight to the member and skip resolution.
         callSite.setTarget(MethodHandles.explicitCastArguments(h, type));
         // The current call still needs a result, so the handle is invoked here with the collected
         // arguments spread back out.
         Object r = h.asSpreader(Object[].class, args.length).invoke(args);
         return r;
      } catch (Throwable thrown) {
         // Rethrows the original throwable unchanged rather than wrapping it.
         throw rethrow(thrown);
      }
   }

   @Override
   public void addListener(DynamicLinker10 value) {
   }

   /**
    * Writes the flag render reads to pick the button text, and returns the stored value so the
    * call can be used in an expression.
    */
   static boolean setEnabled(LabeledBar bar, boolean enabled) {
      bar.enabled = enabled;
      return enabled;
   }

   // Decodes the entry string at the index packed into the key and caches the result.
   private static int decodeIndex(long key) {
      // The top 18 bits of the key are the slot index; a slot that is already decoded, or no
      // longer holds a String, is returned without further work.
      int index = (int)(key >>> 46);
      if (classNames[index] != null) {
         return index;
      } else {
         Object marker = resolvedCache[index];
         if (!(marker instanceof String)) {
            return index;
         } else {
            // Bits 42 to 47 pick a base from a fixed table; the value 63 falls to the default.
            int base = switch((int)(key >>> 42 & 63L)) {
               case 0 -> 49;
               case 1 -> 17;
               case 2 -> 25;
               case 3 -> 47;
               case 4 -> 9;
               case 5 -> 34;
               case 6 -> 45;
               case 7 -> 33;
               case 8 -> 42;
               case 9 -> 1;
               case 10 -> 60;
               case 11 -> 19;
               case 12 -> 18;
               case 13 -> 53;
               case 14 -> 23;
               case 15 -> 3;
               case 16 -> 30;
               case 17 -> 37;
               case 18 -> 46;
               case 19 -> 29;
               case 20 -> 44;
               case 21 -> 13;
               case 22 -> 7;
               case 23 -> 22;
               case 24 -> 11;
               case 25 -> 32;
               case 26 -> 63;
               case 27 -> 26;
               case 28 -> 56;
               case 29 -> 52;
               case 30 -> 39;
               case 31 -> 20;
               case 32 -> 58;
               case 33 -> 55;
               case 34 -> 16;
               case 35 -> 41;
               case 36 -> 14;
               case 37 -> 54;
               case 38 -> 27;
               case 39 -> 61;
               case 40 -> 2;
               case 41 -> 59;
               case 42 -> 4;
               case 43 -> 8;
               case 44 -> 40;
               case 45 -> 43;
               case 46 -> 48;
               case 47 -> 15;
               case 48 -> 35;
               case 49 -> 31;
               case 50 -> 62;
               case 51 -> 51;
               case 52 -> 38;
               case 53 -> 0;
               case 54 -> 28;
               case 55 -> 21;
               case 56 -> 57;
               case 57 -> 36;
               case 58 -> 12;
               case 59 -> 50;
               case 60 -> 5;
               case 61 -> 6;
               case 62 -> 24;
               default -> 10;
            };
            int[] xorKeys = new int[6];

            // Bits 0 to 41 form six 7-bit groups, highest first; each minus base, wrapped into 0
            // to 127, is one xor key. A group of 5 with a base of 9 gives 5 − 9 + 128 = 124.
            for(int i = 0; i < xorKeys.length; ++i) {
               int v = (int)(key >>> 7 * (5 - i)) & 127;
               v -= base;
               if (v < 0) {
                  v += 128;
               }

               xorKeys[i] = v;
            }

            char[] chars = ((String)marker).toCharArray();

            // Keys are applied cyclically over the characters; the first zero key stops the loop
            // and leaves the remaining characters as stored.
            for(int i = 0; i < chars.length; ++i) {
               int xor = xorKeys[i % xorKeys.length];
               if (xor == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ xor);
            }

            // Stores the result in classNames while resolvedCache keeps its String, which is how
            // loadClass, resolveField and resolveMethod know the slot still needs resolving.
            classNames[index] = new String(chars);
            return index;
         }
      }
   }

   private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
      // Creates a MutableCallSite whose first target collects every call argument into an Object[]
      // and passes it, after the lookup, the site itself, the name and the type, to the handle
      // from bootstrapHandle2, which receives the site and can retarget it.
      MutableCallSite callSite = new MutableCallSite(type);

      try {
         MethodHandle mediatorProvider = bootstrapHandle2();
         MethodHandle target = MethodHandles.explicitCastArguments(MethodHandles.insertArguments(mediatorProvider.asCollector(Object[].class, type.parameterCount()), 0, caller, callSite, name, type), type);
         callSite.setTarget(target);
         return callSite;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   private static Field matchField(Class clazz, String fieldName, Class fieldType) {
      // Like matchMethod, reads only fields declared on clazz and needs an identical type,
      // returning the first match or null.
      Field[] fields = clazz.getDeclaredFields();

      for(int i = 0; i < fields.length; ++i) {
         Field f = fields[i];
         if (f.getName().equals(fieldName) && f.getType() == fieldType) {
            return f;
         }
      }

      return null;
   }

   private static void initStrings() {
      // Slot 1 is preloaded with Integer.TYPE and its name, so loadClass returns it without
      // forName; every other slot starts as a String.
      resolvedCache[0] = "";
      resolvedCache[1] = Integer.TYPE;
      classNames[1] = "java/lang/Integer";
      resolvedCache[2] = "";
      resolvedCache[3] = "";
      resolvedCache[4] = "";
   }

   @Override
   public void dispose() {
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      // The unchecked cast to T lets any Throwable, checked or not, leave without a throws clause;
      // the return type lets callers write throw rethrow(t).
      throw (T) t;
   }

   private static String site$0(int i, long l) {
      // Cell 0 caches this site's linkage; the first call bootstraps it, and a LinkageError is
      // cached too, so every later call rethrows that same error through get().
      CallLinkage linked = (CallLinkage)CallLinkage.cells.get(0);
      if (linked == null) {
         try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodHandle bootstrap = bootstrapHandle();
            CallSite site = (CallSite)CallLinkage.site(bootstrap, lookup, "", stringSiteType());
            linked = CallLinkage.keep(0, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(0, (Object)null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite)linked.get()).getTarget();
         // invokeExact needs the exact String(int,long) type of stringSiteType, which the String
         // cast and the int and long arguments supply.
         return (String)target.invokeExact(i, l);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 caches the bootstrap handle; a reflective failure is turned into the matching
      // LinkageError by failure before being cached.
      CallLinkage linked = (CallLinkage)CallLinkage.cells.get(1);
      if (linked == null) {
         try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodType bootstrapType = bootstrapType();
            MethodHandle handle = lookup.findStatic(LabeledBar.class, "", bootstrapType);
            linked = CallLinkage.keep(1, handle, (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(1, (Object)null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      // The standard three-argument bootstrap shape; bootstrapCallSite has this parameter list and
      // return type.
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType stringSiteType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static String site$1(int i, long l) {
      // Same as site$0 but with cell 2, so the two sites link and hold their targets separately.
      CallLinkage linked = (CallLinkage)CallLinkage.cells.get(2);
      if (linked == null) {
         try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodHandle bootstrap = bootstrapHandle();
            CallSite site = (CallSite)CallLinkage.site(bootstrap, lookup, "", stringSiteType());
            linked = CallLinkage.keep(2, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(2, (Object)null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite)linked.get()).getTarget();
         return (String)target.invokeExact(i, l);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle2() {
      // Cell 3, caching a handle of bootstrapType2's type in the same way as bootstrapHandle.
      CallLinkage linked = (CallLinkage)CallLinkage.cells.get(3);
      if (linked == null) {
         try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodType bootstrapType = bootstrapType2();
            MethodHandle handle = lookup.findStatic(LabeledBar.class, "", bootstrapType);
            linked = CallLinkage.keep(3, handle, (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(3, (Object)null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(3, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType2() {
      // bootstrapInvoke has this parameter list and return type.
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   // Lazily linked call sites and handles, kept per cell together with any linkage failure.
   private static final class CallLinkage {
      /**
       * Four cells: 0 and 2 hold the call sites of site$0 and site$1, 1 and 3 the handles of
       * bootstrapHandle and bootstrapHandle2.
       */
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray(4);
      final Object value;
      final LinkageError error;

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallLinkage keep(int i, Object r, LinkageError err) {
         // Only the first entry stored in a cell is kept; a thread that loses the race gets the
         // winner's entry, so all callers share one site or one error.
         cells.compareAndSet(i, null, new CallLinkage(r, err));
         return (CallLinkage)cells.get(i);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle provider, Object... args) {
         try {
            Object m = provider.invokeWithArguments(args);
            if (!(m instanceof CallSite)) {
               throw new ClassCastException();
            }

            // args[2] is the requested type; a site whose target has any other type is rejected
            // with WrongMethodTypeException, which the catch below wraps in a
            // BootstrapMethodError.
            if (!((CallSite)m).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }

            return m;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle provider, Object... args) {
         try {
            // Requires at least two parameters with a Lookup first; the result is then passed
            // through an identity handle of the class in args[2], which casts it to that type.
            if (provider.type().parameterCount() < 2 || provider.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }

            return MethodHandles.identity((Class)args[2]).invoke(provider.invokeWithArguments(args));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as is; otherwise the error kind follows the exception
         // type, defaulting to IncompatibleClassChangeError, and its cause is the original cause
         // or, if none, the exception itself.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         }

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

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // Same unchecked throw as rethrow, used by the site methods.
         throw (T) thrown;
      }
   }
}
