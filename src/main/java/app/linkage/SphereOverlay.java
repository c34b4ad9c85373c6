/*
 * Draws translucent spheres around every loaded entity whose class is assignable to
 * LinkedStrings.tntEntityClass, on each render tick. The spheres are placed at the entity's
 * interpolated position relative to the camera, and their alpha pulses with the entity's fuse
 * value. The remainder is a static linking layer. Encoded long codes select entries in two
 * five-slot tables; decodeIndex XOR-decodes an entry's text. resolveClass, resolveField and
 * resolveMethod turn that text into reflective members and cache them in place. resolveHandle and
 * linkAndInvoke build method handles and install them on MutableCallSite objects, so each site
 * links once and then calls its target directly.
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

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.glu.Sphere;

public class SphereOverlay extends Module {
   /**
    * Defaults to true; while on, render also draws the smaller yellow line sphere. Its label and
    * description come from the two text-decoding call sites.
    */
   public BooleanOption toggle = BooleanOption.create(this, decodeText(2303, 350670809974175L), true, decodeText2(2304, 350670809974175L));

   public SphereOverlay() {
      // The display name and description are fetched from the shared string table by fixed keys.
      super(Strings.get(2301), 11534100, Category.ACCENT, Strings.get(2302));
      this.addSettings(this.toggle);
   }

   @Override
   public void render(RenderTickEvent event) {
      // The camera's interpolated coordinates act as the origin, so each sphere is translated by
      // the entity's offset from the viewer rather than by its absolute world position.
      Camera extHult = PlayerState.getCamera();
      double x = extHult.getInterpX();
      double y = extHult.getInterpY();
      double z = extHult.getInterpZ();
      // GL_BLEND's prior state is captured because every loop iteration disables blending at its
      // end; it is re-enabled after the loop only if it was on before.
      boolean blend = GL11.glIsEnabled(3042);

      for (Object entPos : PlayerState.getStats().getEntities()) {
         // Any entity not assignable to the linked class is skipped without touching GL state, so
         // an empty or unmatched list leaves the matrix stack unchanged.
         if (!LinkedStrings.tntEntityClass.isAssignableFrom(entPos.getClass())) {
            continue;
         }

         // Wraps the raw entity so its previous and current coordinates and its fuse can be read
         // through accessors.
         LayoutNode fireHult = new LayoutNode(entPos);
         GL11.glPushMatrix();
         // Blending is enabled and texturing disabled so the spheres render as flat translucent
         // colour; 770/771 are GL_SRC_ALPHA and GL_ONE_MINUS_SRC_ALPHA, the standard alpha-over
         // blend.
         GL11.glEnable(3042);
         GL11.glDisable(3553);
         GL11.glBlendFunc(770, 771);
         float partial = event.getTicks();
         // Linear interpolation between last and current tick: with prev 10, current 11 and
         // partial 0.25, fireX is 10 + 1 * 0.25 = 10.25; Y and Z follow the same formula.
         double fireX = fireHult.getPrevX() + (fireHult.getX() - fireHult.getPrevX()) * partial;
         double fireY = fireHult.getPrevY() + (fireHult.getY() - fireHult.getPrevY()) * partial;
         double fireZ = fireHult.getPrevZ() + (fireHult.getZ() - fireHult.getPrevZ()) * partial;
         // This distance is only used to pick the outer sphere's orientation.
         double dist = (double)PlayerState.getSettings().distanceTo(fireX, fireY, fireZ);
         GL11.glTranslated(fireX - x, fireY - y, fireZ - z);
         // Gives a 0..1 ramp within each five-tick block for non-negative fuse values: with fuse 7
         // and partial 0.5, (7 % 5 - 0.5 + 1) / 5 = 2.5 / 5 = 0.5.
         float brightness = ((float)fireHult.getFuse() % 5.0F - partial + 1.0F) / 5.0F;
         // Alpha alternates every five fuse ticks: when fuse / 5 is even it is a full 255,
         // otherwise 255 * brightness squared. Fuse 3 gives 3 / 5 = 0, so 255; fuse 7 gives 1, so
         // 255 * 0.25 = 63. The min/max clamp keeps the result within 0..255.
         int damage = Math.max(Math.min((int)(255.0F * ((float)(fireHult.getFuse() / 5 % 2) == 0.0F ? 1.0F : brightness * brightness)), 255), 0);
         if (this.toggle.getAngle()) {
            // Yellow at 75% of the pulsing alpha; with full alpha this is (int) 191.25 = 191.
            RenderUtil.setColor(255, 255, 0, (int)((float)damage * 0.75F));
            Sphere sphere2 = new Sphere();
            // 100011 is GLU_LINE, so this inner sphere of radius 4 with 24 slices and 24 stacks is
            // drawn as a wire mesh rather than filled.
            sphere2.setDrawStyle(100011);
            sphere2.draw(4.0F, 24, 24);
         }

         // Red at 40% of the pulsing alpha, so the filled outer sphere stays fainter than the
         // inner one; full alpha gives 102.
         RenderUtil.setColor(255, 0, 0, (int)((float)damage * 0.4F));
         Sphere sphere = new Sphere();
         // 100012 is GLU_FILL, giving a solid translucent shell of radius 8.
         sphere.setDrawStyle(100012);
         // When the viewer is closer than the sphere's radius of 8, GLU_INSIDE (100021) points the
         // normals inward; otherwise GLU_OUTSIDE (100020) is used, so the shell faces the viewer
         // either way.
         sphere.setOrientation(dist < 8.0 ? 100021 : 100020);
         sphere.draw(8.0F, 32, 32);
         // Undoes this iteration's state changes in reverse: texturing back on, blending off,
         // matrix popped. This keeps pushes and pops balanced per entity.
         GL11.glEnable(3553);
         GL11.glDisable(3042);
         GL11.glPopMatrix();
      }

      if (blend) {
         GL11.glEnable(3042);
      }
   }

   /**
    * Per index, this holds either a still-encoded String entry or, once linked, the resolved
    * Class, Field or Method that replaces it.
    */
   private static final Object[] resolvedCache = new Object[5];
   /**
    * Holds decoded entry text per index; a non-null slot means decodeIndex has already run for
    * that index or the slot was preset.
    */
   private static final String[] nameCache = new String[5];

   static {
      initTables();
   }

   /**
    * Entry 1 is preset to int.class with its name slot filled, so resolveClass returns it directly
    * without decoding or Class.forName. The remaining four slots start as String entries awaiting
    * decoding.
    */
   private static void initTables() {
      Object[] rc = resolvedCache;
      rc[0] = "";
      rc[1] = int.class;
      nameCache[1] = "java/lang/Integer";
      rc[2] = "";
      rc[3] = "";
      rc[4] = "";
   }

   /**
    * Returns a site whose first target funnels every call into the link handle from
    * bootstrapHandle2. That handle resolves the real member and swaps the site's target, so only
    * the first invocation pays the linking cost.
    */
   private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String methodName, MethodType methodType) {
      final MutableCallSite fartHandle = new MutableCallSite(methodType);
      try {
         final MethodHandle bootstrap = SphereOverlay.bootstrapHandle2();
         // Collects all of the site's call arguments into one Object[], matching the trailing
         // array parameter of the link type.
         final MethodHandle invoker = bootstrap.asCollector(Object[].class, methodType.parameterCount());
         // Binds the lookup, the site itself, the name and the type as leading arguments, so the
         // link handle can later retarget this exact site.
         final MethodHandle dropHandle = MethodHandles.insertArguments(invoker, 0, caller, fartHandle, methodName, methodType);
         // setTarget requires the site's exact type, so the Object-typed adapter is cast to the
         // call's declared parameter and return types.
         final MethodHandle castHandle = MethodHandles.explicitCastArguments(dropHandle, methodType);
         fartHandle.setTarget(castHandle);
      } catch (final Exception e) {
         // Wraps any setup failure with the site name and type, so the failing call site can be
         // identified.
         throw new RuntimeException("" + " : " + methodName + " : " + methodType.toString(), e);
      }
      return fartHandle;
   }

   // The first character of the name selects which kind of member handle is looked up.
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long offset) {
      // Kinds 254, 75, 233 and 121 resolve a field and become an instance getter, instance setter,
      // static getter and static setter respectively. Kind 192 becomes a virtual method, 217 a
      // static method, and any other character a special invocation on the owner.
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;

      MethodHandle handle;
      try {
         Class owner;
         String memberName;
         if (kind == 254 || kind == 75 || kind == 233 || kind == 121) {
            // The offset argument is the long code carried as the call's last argument; it selects
            // the table entry describing the member.
            field = resolveField(offset);
            owner = field.getDeclaringClass();
            memberName = field.getName();
            Class fieldType = field.getType();
            if (kind == 254) {
               handle = lookup.findGetter(owner, memberName, fieldType);
            } else if (kind == 75) {
               handle = lookup.findSetter(owner, memberName, fieldType);
            } else if (kind == 233) {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }
         } else {
            method = resolveMethod(offset);
            owner = method.getDeclaringClass();
            memberName = method.getName();
            // The lookup type is rebuilt from the reflected method's own signature, so it matches
            // the declaration exactly rather than the call site's possibly erased type.
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 192) {
               handle = lookup.findVirtual(owner, memberName, methodType);
            } else if (kind == 217) {
               handle = lookup.findStatic(owner, memberName, methodType);
            } else {
               handle = lookup.findSpecial(owner, memberName, methodType, owner);
            }
         }

         // Adds an ignored long parameter at the last position, so the handle accepts the same
         // trailing code argument the call site passes.
         handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (final Exception e) {
         final StringBuilder sb = new StringBuilder();
         // The message names whichever member was resolved before the failure, or " null " if
         // resolution itself failed, plus the original exception text.
         sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(sb.toString());
      }
      return handle;
   }

   private static Object linkAndInvoke(MethodHandles.Lookup caller, MutableCallSite fartHandle, String methodName, MethodType methodType, Object[] args) {
      try {
         // The call's final argument must be the long code; it is unboxed from the collected
         // Object[] to pick the member.
         final MethodHandle handle = SphereOverlay.resolveHandle(caller, fartHandle, methodName, methodType, (long)args[args.length - 1]);
         // Installs the cast handle so later calls through this site go straight to the member
         // without relinking.
         fartHandle.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
         // The first call is still completed here by spreading the collected arguments back into
         // the freshly resolved handle.
         return handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable e) {
         // Rethrows checked exceptions unchanged without wrapping, so callers see the member's own
         // exception type.
         throw rethrowUnchecked(e);
      }
   }

   /**
    * Scans only startClass's own declared methods, requiring an equal name, the identical return
    * class and parameter classes that match by identity in order. It returns the first match or
    * null, and inherited members are left to the callers' hierarchy walks.
    */
   private static Method findMethod(Class startClass, String wantedName, Class returnClass, int parameterCount, Class[] parameters) {
      Method[] allMethods = startClass.getDeclaredMethods();

      for (Method method : allMethods) {
         if (method.getName().equals(wantedName) && method.getReturnType() == returnClass) {
            Class[] parms = method.getParameterTypes();
            if (parms.length == parameterCount) {
               boolean foundDifference = false;

               for (int i = 0; i < parameterCount; i++) {
                  if (parms[i] != parameters[i]) {
                     foundDifference = true;
                     break;
                  }
               }

               if (!foundDifference) {
                  return method;
               }
            }
         }
      }

      return null;
   }

   /**
    * Returns the first declared field of startClass with an equal name and exactly the wanted
    * type, or null; superclasses and interfaces are not searched.
    */
   private static Field findField(Class startClass, String wantedName, Class returnClass) {
      Field[] allFields = startClass.getDeclaredFields();

      for (Field field : allFields) {
         if (field.getName().equals(wantedName) && field.getType() == returnClass) {
            return field;
         }
      }

      return null;
   }

   // Decodes the table entry selected by the code's top bits once and returns its index.
   private static int decodeIndex(long code) {
      // The top 18 bits pick the table slot; bits 42 to 47 choose the offset below, and the low 42
      // bits supply six 7-bit key values.
      int index = (int)(code >>> 46);
      if (nameCache[index] != null) {
         return index;
      } else {
         Object obj = resolvedCache[index];
         // A slot already replaced by a resolved object needs no text, so the index is returned as
         // is.
         if (!(obj instanceof String)) {
            return index;
         } else {
            int offset = 0;
            // The 6-bit selector taken from bits 42 to 47 is mapped to an offset that is
            // subtracted from every key value.
            switch ((int)(code >>> 42 & 63L)) {
               case 0:
                  offset = 63;
                   break;
               case 1:
                  offset = 45;
                   break;
               case 2:
                  offset = 37;
                   break;
               case 3:
                  offset = 35;
                   break;
               case 4:
                  offset = 5;
                   break;
               case 5:
                  offset = 17;
                   break;
               case 6:
                  offset = 47;
                   break;
               case 7:
                  offset = 20;
                   break;
               case 8:
                  offset = 3;
                   break;
               case 9:
                  offset = 0;
                   break;
               case 10:
                  offset = 32;
                   break;
               case 11:
                  offset = 6;
                   break;
               case 12:
                  offset = 1;
                   break;
               case 13:
                  offset = 18;
                   break;
               case 14:
                  offset = 13;
                   break;
               case 15:
                  offset = 22;
                   break;
               case 16:
                  offset = 59;
                   break;
               case 17:
                  offset = 14;
                   break;
               case 18:
                  offset = 9;
                   break;
               case 19:
                  offset = 39;
                   break;
               case 20:
                  offset = 50;
                   break;
               case 21:
                  offset = 2;
                   break;
               case 22:
                  offset = 53;
                   break;
               case 23:
                  offset = 11;
                   break;
               case 24:
                  offset = 52;
                   break;
               case 25:
                  offset = 24;
                   break;
               case 26:
                  offset = 54;
                   break;
               case 27:
                  offset = 34;
                   break;
               case 28:
                  offset = 51;
                   break;
               case 29:
                  offset = 58;
                   break;
               case 30:
                  offset = 48;
                   break;
               case 31:
                  offset = 41;
                   break;
               case 32:
                  offset = 21;
                   break;
               case 33:
                  offset = 36;
                   break;
               case 34:
                  offset = 44;
                   break;
               case 35:
                  offset = 31;
                   break;
               case 36:
                  offset = 27;
                   break;
               case 37:
                  offset = 28;
                   break;
               case 38:
                  offset = 8;
                   break;
               case 39:
                  offset = 12;
                   break;
               case 40:
                  offset = 29;
                   break;
               case 41:
                  offset = 25;
                   break;
               case 42:
                  offset = 49;
                   break;
               case 43:
                  offset = 57;
                   break;
               case 44:
                  offset = 42;
                   break;
               case 45:
                  offset = 61;
                   break;
               case 46:
                  offset = 15;
                   break;
               case 47:
                  offset = 60;
                   break;
               case 48:
                  offset = 43;
                   break;
               case 49:
                  offset = 62;
                   break;
               case 50:
                  offset = 4;
                   break;
               case 51:
                  offset = 55;
                   break;
               case 52:
                  offset = 16;
                   break;
               case 53:
                  offset = 33;
                   break;
               case 54:
                  offset = 7;
                   break;
               case 55:
                  offset = 26;
                   break;
               case 56:
                  offset = 30;
                   break;
               case 57:
                  offset = 19;
                   break;
               case 58:
                  offset = 38;
                   break;
               case 59:
                  offset = 10;
                   break;
               case 60:
                  offset = 40;
                   break;
               case 61:
                  offset = 46;
                   break;
               case 62:
                  offset = 56;
                   break;
               default:
                  offset = 23;
            }

            int[] bytes = new int[6];

            int v;
            for(int i = 0; i < 6; ++i) {
               // Each key value is a 7-bit group minus the offset, wrapped into 0..127: a group of
               // 10 with offset 45 gives 10 - 45 = -35, plus 128 = 93.
               v = (int)(code >>> 7 * (5 - i) & 127L) - offset;
               if (v < 0) {
                  v += 128;
               }

               bytes[i] = v;
            }

            char[] chars = ((String)obj).toCharArray();

            // The six key values are applied to the characters cyclically, so character 6 reuses
            // the first value.
            for(int i = 0; i < chars.length; ++i) {
               v = bytes[i % bytes.length];
               // A zero key value ends decoding early and leaves the remaining characters as
               // stored.
               if (v == 0) {
                  break;
               }

               chars[i] ^= v;
            }

            // Caching the decoded text means later codes for the same slot return at the first
            // check without decoding again.
            nameCache[index] = new String(chars);
            return index;
         }
      }
   }

   // Entries list owner, name and type codes separated by char 8; the resolved member replaces the entry.
   private static Method resolveMethod(long code) {
      int index = decodeIndex(code);
      Object ref = resolvedCache[index];
      if (ref instanceof String) {
         String text = nameCache[index];
         // Entry text is fields separated by char 8: a base-36 owner code, the method name, then
         // one base-36 code per parameter and one for the return type, each followed by a char 8.
         int slash1 = text.indexOf(8);
         long ownerCode = Long.parseLong(text.substring(0, slash1), 36);
         Class owner = resolveClass(ownerCode);
         int slash2 = text.indexOf(8, slash1 + 1);
         String wantedName = text.substring(slash1 + 1, slash2);
         int parmCount = -1;

         int parmPos;
         // Counts separators from the one after the name onward, minus one. For "A\bfoo\bP\bR\b",
         // three separators give parmCount 2, so the loop below parses P as the single parameter
         // and R as the return class.
         for(parmPos = text.indexOf(8, slash2); parmPos > -1; parmPos = text.indexOf(8, parmPos + 1)) {
            ++parmCount;
         }

         Class[] parameters = new Class[parmCount - 1];
         Class returnClass = null;
         slash1 = slash2 + 1;

         int intRetCode;
         for(intRetCode = 0; intRetCode < parmCount; ++intRetCode) {
            slash2 = text.indexOf(8, slash1);
            returnClass = resolveClass(Long.parseLong(text.substring(slash1, slash2), 36));
            if (intRetCode < parameters.length) {
               parameters[intRetCode] = returnClass;
            }

            slash1 = slash2 + 1;
         }

         // Walks up from the owner class by superclass until a declared match is found. The search
         // stops at java.lang.Object, or when a class has no superclass, in which case the class
         // for a fixed code is resolved and the search stops.
         for(Class c = owner; (ref = findMethod(c, wantedName, returnClass, parameters.length, parameters)) == null; c = c.getSuperclass()) {
            if (c.getName().equals("java.lang.Object")) {
               break;
            }

            if (c.getSuperclass() == null) {
               resolveClass(242022784890346L);
               break;
            }
         }

         if (ref == null) {
            // If no class declares the method, each class's interfaces are searched recursively in
            // declaration order, moving up one superclass per pass until Object is reached.
            for(Class c = owner; true; ) {
               Class[] interfaces;
               if ((interfaces = c.getInterfaces()) != null) {
                  for(int i = 0; i < interfaces.length; ++i) {
                     Method method = findMethodInInterfaces(interfaces[i], wantedName, returnClass, parameters.length, parameters);
                     if (method != null) {
                        ref = method;
                        break;
                     }
                  }
               }

               if (ref != null) {
                  break;
               }

               if (c.getName().equals("java.lang.Object")) {
                  break;
               }

               if ((c = c.getSuperclass()) == null) {
                  c = resolveClass(242022784890346L);
               }
            }
         }

         // On failure the message lists owner, return type, name and parameter types in signature
         // form.
         if (ref == null) {
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnClass.getName()).append(' ').append(wantedName).append('(');

            for(intRetCode = 0; intRetCode < parameters.length; ++intRetCode) {
               sb.append(parameters[intRetCode].getName());
               if (intRetCode + 1 < parameters.length) {
                  sb.append(", ");
               }
            }

            sb.append(')');
            throw new RuntimeException(sb.toString());
         }

         // The Method replaces the String entry, so later calls skip parsing and the hierarchy
         // search.
         resolvedCache[index] = ref;
      }

      return (Method)ref;
   }

   private static Class resolveClass(long code) {
      Class clazz = null;
      int index = decodeIndex(code);
      Object obj = resolvedCache[index];
      if (!(obj instanceof String)) {
         clazz = (Class)obj;
      } else {
         try {
            // Class.forName uses the decoded text as the class name; any failure is rethrown
            // unchecked, carrying only its string form.
            clazz = Class.forName(nameCache[index]);
            resolvedCache[index] = clazz;
         } catch (Exception e) {
            throw new RuntimeException(e.toString());
         }
      }

      return clazz;
   }

   /**
    * Depth-first search: the given type first, then each of its superinterfaces in declaration
    * order, returning the first match or null.
    */
   private static Field findFieldInInterfaces(Class startClass, String wantedName, Class wantedType) {
      Field ret = findField(startClass, wantedName, wantedType);
      if (ret != null) {
         return ret;
      } else {
         Class[] interfaces = startClass.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               ret = findFieldInInterfaces(interfaces[i], wantedName, wantedType);
               if (ret != null) {
                  return ret;
               }
            }
         }

         return ret;
      }
   }

   /**
    * The same depth-first interface search as for fields, applied to methods with the same
    * exact-match rules as findMethod.
    */
   private static Method findMethodInInterfaces(Class startClass, String wantedName, Class returnClass, int parameterCount, Class[] parameters) {
      Method ret = findMethod(startClass, wantedName, returnClass, parameterCount, parameters);
      if (ret != null) {
         return ret;
      } else {
         Class[] interfaces = startClass.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               ret = findMethodInInterfaces(interfaces[i], wantedName, returnClass, parameterCount, parameters);
               if (ret != null) {
                  return ret;
               }
            }
         }

         return ret;
      }
   }

   private static Field resolveField(long code) {
      int index = decodeIndex(code);
      Object ref = resolvedCache[index];
      if (ref instanceof String) {
         String text = nameCache[index];
         // Field entries have three char-8-separated parts: the owner code, the field name and the
         // type code. The type code runs to the end of the text with no trailing separator.
         int slash = text.indexOf(8);
         long ownerCode = Long.parseLong(text.substring(0, slash), 36);
         Class owner = resolveClass(ownerCode);
         int slash2 = text.indexOf(8, slash + 1);
         String wantedName = text.substring(slash + 1, slash2);
         long typeCode = Long.parseLong(text.substring(slash2 + 1), 36);
         Class wantedType = resolveClass(typeCode);

         // Each level checks declared fields first, then that class's interfaces, before moving to
         // the superclass; reaching Object without a match throws.
         for(Class c = owner; (ref = findField(c, wantedName, wantedType)) == null; ) {
            Class[] interfaces = c.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Field field = findFieldInInterfaces(interfaces[i], wantedName, wantedType);
                  if (field != null) {
                     ref = field;
                     break;
                  }
               }
            }

            if (ref != null) {
               break;
            }

            if (c.getName().equals("java.lang.Object")) {
               StringBuffer sb = new StringBuffer();
               sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(wantedType.getName()).append(' ').append(wantedName);
               throw new RuntimeException(sb.toString());
            }

            c = c.getSuperclass();
            // A null superclass falls back to the class resolved from a fixed code, so the walk
            // continues instead of failing on null.
            if (c == null) {
               c = resolveClass(242022784890346L);
            }
         }

         resolvedCache[index] = ref;
      }

      return (Field)ref;
   }

   /**
    * The unchecked cast to a type variable lets any Throwable, checked or not, be thrown without a
    * throws clause; the return type only lets callers write throw.
    */
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
      throw (T) throwable;
   }
   private static final class CallLinkage {
      /**
       * Slots 0 and 2 hold the two text-decoding call sites, while slots 1 and 3 hold the
       * bootstrap and link handles.
       */
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;
      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }
      /**
       * compareAndSet keeps only the first stored result, and returning the slot's current value
       * makes racing threads all use that single winner.
       */
      static CallLinkage store(int slot, Object value, LinkageError error) {
         cells.compareAndSet(slot, null, new CallLinkage(value, error));
         return cells.get(slot);
      }
      /**
       * A cached failure is rethrown on every use, so a failed link fails the same way each time
       * instead of retrying.
       */
      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }
      /**
       * The result must be a CallSite whose target type equals args[2], the requested MethodType.
       * Errors pass through unchanged; other throwables become a BootstrapMethodError.
       */
      static Object createSite(final MethodHandle factory, final Object... args) {
         final Object siteObj;
         try {
            siteObj = factory.invokeWithArguments(args);
            if (!(siteObj instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)siteObj).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return siteObj;
            }
         } catch (final Error e) {
            throw e;
         } catch (final Throwable ex) {
            throw new BootstrapMethodError(ex);
         }
      }
      static Object createConstant(final MethodHandle factory, final Object... args) {
         final Object constObj;
         try {
            // Requires at least two parameters with a Lookup first, then converts the produced
            // value through an identity handle typed by args[2].
            if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            constObj = factory.invokeWithArguments(args);
            return MethodHandles.identity((Class<?>)args[2]).invoke(constObj);
         } catch (final Error e) {
            throw e;
         } catch (final Throwable ex) {
            throw new BootstrapMethodError(ex);
         }
      }
      /**
       * A LinkageError cause is returned as is. Otherwise access, missing-method and missing-field
       * failures map to their matching Error types, and anything else becomes an
       * IncompatibleClassChangeError, with the cause chained.
       */
      static LinkageError toLinkageError(final ReflectiveOperationException e) {
         if (e.getCause() instanceof LinkageError) {
            return (LinkageError)e.getCause();
         }
         LinkageError out = new IncompatibleClassChangeError(e.getMessage());
         if (e instanceof IllegalAccessException) {
            out = new IllegalAccessError(e.getMessage());
         }
         if (e instanceof NoSuchMethodException) {
            out = new NoSuchMethodError(e.getMessage());
         }
         if (e instanceof NoSuchFieldException) {
            out = new NoSuchFieldError(e.getMessage());
         }
         out.initCause(e.getCause() == null ? e : e.getCause());
         return out;
      }
      static <T extends Throwable> RuntimeException rethrow(final Throwable error) throws T {
         throw (T) error;
      }
   }
   /**
    * Links its call site once from the bootstrap handle with type (int, long) returning String;
    * each call then invokes that site's current target with n and code.
    */
   private static String decodeText(int n, long code) {
      CallLinkage cl = CallLinkage.cells.get(0);
      if (cl == null) {
         try {
            final Object linkedSite = CallLinkage.createSite(SphereOverlay.bootstrapHandle(), MethodHandles
   .lookup(), "", SphereOverlay.decodeType());
            cl = CallLinkage.store(0, linkedSite, null);
         } catch (LinkageError e) {
            cl = CallLinkage.store(0, null, e);
         }
      }
      try {
         // invokeExact needs the exact (int, long)String signature; the casts and argument types
         // here supply it.
         return (String)((CallSite)cl.get()).getTarget().invokeExact(n, code);
      } catch (Throwable t) {
         throw CallLinkage.rethrow(t);
      }
   }
   /**
    * Looks up a static method of this class with the bootstrap type and caches either the handle
    * or the translated failure in slot 1.
    */
   private static MethodHandle bootstrapHandle() {
      CallLinkage cl = CallLinkage.cells.get(1);
      if (cl == null) {
         try {
            final MethodHandle found = MethodHandles.lookup().findStatic(SphereOverlay.class, "", SphereOverlay
   .bootstrapHandleType());
            cl = CallLinkage.store(1, found, null);
         } catch (ReflectiveOperationException e) {
            cl = CallLinkage.store(1, null, CallLinkage.toLinkageError(e));
         } catch (LinkageError e) {
            cl = CallLinkage.store(1, null, e);
         }
      }
      return (MethodHandle)cl.get();
   }
   /**
    * The shape a call-site bootstrap takes here: lookup, name and type in, CallSite out.
    */
   private static MethodType bootstrapHandleType() {
      final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
      return MethodType.methodType(CallSite.class, parameters);
   }
   private static MethodType decodeType() {
      final Class<?>[] parameters = { int.class, long.class };
      return MethodType.methodType(String.class, parameters);
   }
   /**
    * Same linking as decodeText but through its own slot 2, so the two sites link and fail
    * independently.
    */
   private static String decodeText2(int n, long code) {
      CallLinkage cl = CallLinkage.cells.get(2);
      if (cl == null) {
         try {
            final Object linkedSite = CallLinkage.createSite(SphereOverlay.bootstrapHandle(), MethodHandles
   .lookup(), "", SphereOverlay.decodeType());
            cl = CallLinkage.store(2, linkedSite, null);
         } catch (LinkageError e) {
            cl = CallLinkage.store(2, null, e);
         }
      }
      try {
         return (String)((CallSite)cl.get()).getTarget().invokeExact(n, code);
      } catch (Throwable t) {
         throw CallLinkage.rethrow(t);
      }
   }
   /**
    * Caches in slot 3 a static method of the link type, which bootstrapCallSite binds as the
    * target of every new mutable site.
    */
   private static MethodHandle bootstrapHandle2() {
      CallLinkage cl = CallLinkage.cells.get(3);
      if (cl == null) {
         try {
            final MethodHandle found = MethodHandles.lookup().findStatic(SphereOverlay.class, "", SphereOverlay
   .bootstrapLinkType());
            cl = CallLinkage.store(3, found, null);
         } catch (ReflectiveOperationException e) {
            cl = CallLinkage.store(3, null, CallLinkage.toLinkageError(e));
         } catch (LinkageError e) {
            cl = CallLinkage.store(3, null, e);
         }
      }
      return (MethodHandle)cl.get();
   }
   /**
    * Same parameter shape as linkAndInvoke: lookup, site, name, type and the collected argument
    * array, returning Object.
    */
   private static MethodType bootstrapLinkType() {
      final Class<?>[] parameters = {
      MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
      return MethodType.methodType(Object.class, parameters);
   }
}
