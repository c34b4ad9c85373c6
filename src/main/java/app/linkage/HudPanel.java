/*
 * Shows a draggable settings window with three sliders and one on/off option. When the window is
 * made visible, it runs a chain of state checks and then draws a dimmed backdrop with its
 * HudTarget inside it, or prints a message and stops. The rest of the class links calls at run
 * time: bootstrap builds a MutableCallSite whose first call goes through invokeLinked, which turns
 * a long key into a Field or Method using the descriptor caches, wraps it as a MethodHandle and
 * relinks the site. Each decodeText method lazily creates a String call site, keeps it in its own
 * CallSiteLinkage cell and invokes it with an id and a key. resolvedCache and nameCache are shared
 * by decodeIndex, resolveClass, resolveField and resolveMethod, and the static initializer fills
 * them through initConstants before anything reads them.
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

import org.lwjgl.opengl.GL11;

/**
 * Keeps the most recently constructed panel in a static field so other code can reach it through
 * getInstance.
 */
public class HudPanel extends DraggableWindow {
   public final BoundedSlider scaleSetting;
   public final BoundedSlider speedSetting;
   public final BoundedSlider distanceSetting;
   public final BooleanOption shadowSetting;
   public HudTarget target;
   /**
    * Every constructor call overwrites this, and it stays null until the first panel is built.
    */
   private static HudPanel instance;
   /**
    * Each slot holds either a String, meaning not yet resolved, or the Class, Field or Method it
    * resolved to. The resolvers replace the String in place, so later lookups skip parsing.
    */
   private static final Object[] resolvedCache = new Object[5];
   /**
    * Each slot holds the decoded descriptor text that decodeIndex writes the first time the slot
    * is used. The resolvers read class names and member descriptors from here.
    */
   private static final String[] nameCache = new String[5];

   public HudPanel() {
      super(Strings.get(5568), true);
      // Each slider takes its label texts from the call-site-backed decoders with a shared key,
      // plus an empty unit string and three numbers that BoundedSlider.create consumes. The order
      // here also fixes the order in which the children are added below.
      this.scaleSetting = BoundedSlider.create(this, decodeText0(5569, 299543424945586L), decodeText1(5570, 299543424945586L), "", 0.5D, 1.0D, 2.0D);
      this.speedSetting = BoundedSlider.create(this, decodeText2(5571, 299543424945586L), decodeText3(5572, 299543424945586L), "", 1.0D, 30.0D, 60.0D);
      this.distanceSetting = BoundedSlider.create(this, decodeText4(5573, 299543424945586L), decodeText5(5574, 299543424945586L), "", 50.0D, 90.0D, 150.0D);
      this.shadowSetting = BooleanOption.create(this, decodeText6(5575, 299543424945586L), true);
      // The inner panel's layout is set before any child is added, so each setting is placed by
      // this grid.
      this.getInnerPanel().setLayout(new GridLayout2(0.0D, 2.0D, 5000, 1, new Bounds2(2, 2, 2, 2)));
      this.setScale(130.0D);
      this.setOpacity(20.0D);
      this.setToggleVisible(false);
      this.setHighlighted(false);
      // The settings are added in the same order the fields were built, so the window lists scale,
      // speed, distance and then the shadow toggle.
      this.getChildList().add(this.scaleSetting.getComponent());
      this.getChildList().add(this.speedSetting.getComponent());
      this.getChildList().add(this.distanceSetting.getComponent());
      this.getChildList().add(this.shadowSetting.getComponent());
      // The panel is published only after every setting is assigned, so getInstance never hands
      // out a panel with unset settings.
      instance = this;
   }

   /**
    * Doubles as a drawing pass. After the base visibility change it checks, in order, enabled,
    * target present, pending work, active and blocked, and only then draws the backdrop and
    * target. Any exception in this chain is swallowed, so the call to super always takes effect.
    */
   @Override
   public void setVisible(boolean visible) {
      super.setVisible(visible);

      try {
         // The scale is reset to the constructor's value on every call, so a change made elsewhere
         // lasts only until the next visibility update.
         this.setScale(130.0D);
         if(!this.isEnabled()) {
            return;
         }

         if(this.target == null) {
            return;
         }

         // A positive pending count takes precedence over the active and blocked checks. A message
         // is drawn at getX plus 20 and the method returns without drawing the target.
         if(PlayerState.getBlockState().getPendingCount() > 0) {
            AppController2.instance.getPhysicsEngine().getTextRenderer().drawString(decodeText7(5576, 299543424945586L), this.getScale(), this.getX() + 20.0D, -65536);
            return;
         }

         if(!PlayerState.getBlockState().isActive()) {
            return;
         }

         // A blocked state draws its own message at the same position as the pending message and
         // also skips the target.
         if(PlayerState.getBlockState().isBlocked() || PlayerState.getBlockState().isBlocked()) {
            AppController2.instance.getPhysicsEngine().getTextRenderer().drawString(decodeText8(5577, 299543424945586L), this.getScale(), this.getX() + 20.0D, -65536);
            return;
         }

         if(this.target.isReady()) {
            // Both dimensions scale linearly with the slider. For a slider value of 1.5, the
            // height is 109.5 and the width is 195.
            double height = 73.0D * this.scaleSetting.getValue();
            double width = 130.0D * this.scaleSetting.getValue();
            // Records whether GL_TEXTURE_2D, GL_ALPHA_TEST and GL_BLEND are on. A state is flipped
            // only when it differs from what the backdrop needs, and only the flipped states are
            // flipped back afterwards.
            boolean textureEnabled = GL11.glIsEnabled(3553);
            boolean alphaTestEnabled = GL11.glIsEnabled(3008);
            boolean blendEnabled = GL11.glIsEnabled(3042);
            if(textureEnabled) {
               GlState.disableTexture();
            }

            if(!alphaTestEnabled) {
               GlState.enableAlphaTest();
            }

            if(!blendEnabled) {
               GlState.enableBlend();
            }

            // A dark, low-alpha colour is used for the backdrop rectangle. Opaque white is set
            // again right after, so the target renders without a tint.
            GL11.glColor4f(0.1F, 0.1F, 0.1F, 0.2F);
            // The first and third arguments span getScale to getScale plus width, and the second
            // and fourth span getX plus 19.5 to that plus height. The target is then drawn inset
            // by 0.5 on every side inside this rectangle.
            RenderUtil.drawFilledRect((float)this.getScale(), (float)(this.getX() + 19.5D), (float)(this.getScale() + width), (float)(this.getX() + 19.5D + height));
            GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
            this.target.render(true, this.getScale() + 0.5D, this.getX() + 19.5D + 0.5D, this.getScale() + width - 0.5D, this.getX() + 19.5D + height - 0.5D);
            // Restoration mirrors the setup: texturing switched off for drawing is turned back on,
            // and alpha test and blend switched on only for drawing are turned off again.
            if(textureEnabled) {
               GlState.enableTexture();
            }

            if(!alphaTestEnabled) {
               GlState.disableAlphaTest();
            }

            if(!blendEnabled) {
               GlState.disableBlend();
            }
         }
      } catch (Exception ignored) {
      }

   }

   /**
    * Returns null if no HudPanel has been constructed yet.
    */
   public static HudPanel getInstance() {
      return instance;
   }

   /**
    * Builds a site whose initial target collects all call arguments into an Object[] and prepends
    * lookup, the site itself, name and type. The first call therefore reaches the handle from
    * invokeBootstrap, which has invokeLinked's shape. explicitCastArguments adapts that handle
    * back to the site's own type.
    */
   private static CallSite bootstrap(Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrap().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, name, type}), type));
         return site;
      } catch (Exception e) {
         // Failures are wrapped with the site name and type so the failing call site can be
         // identified.
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   /**
    * Codes 193 and 231 give an instance getter and setter, 101 and 76 a static getter and setter,
    * 119 a virtual method, 222 a static method, and any other code findSpecial with the owner as
    * caller. The member itself comes from resolveField or resolveMethod for the same key.
    */
   private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      // The first character of the site name selects the kind of member handle.
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if(kind != 193 && kind != 231 && kind != 101 && kind != 76) {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if(kind == 119) {
               handle = lookup.findVirtual(owner, memberName, memberType);
            } else if(kind == 222) {
               handle = lookup.findStatic(owner, memberName, memberType);
            } else {
               handle = lookup.findSpecial(owner, memberName, memberType, owner);
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String fieldName = field.getName();
            Class fieldType = field.getType();
            if(kind == 193) {
               handle = lookup.findGetter(owner, fieldName, fieldType);
            } else if(kind == 231) {
               handle = lookup.findSetter(owner, fieldName, fieldType);
            } else if(kind == 101) {
               handle = lookup.findStaticGetter(owner, fieldName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, fieldName, fieldType);
            }
         }

         // Every site type ends with the long key, which the member does not take. Dropping a long
         // at the last position makes the handle accept and ignore it; for example, a static
         // (int)int method becomes (int,long)int for a site of that type.
         handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
         return handle;
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         // The message names the exception class, whichever of field or method was found before
         // the failure (or " null " if neither), and the exception text. The original exception is
         // not attached as a cause.
         message.append(e.getClass().getName()).append(" : ").append(field != null?field.toString():(method != null?method.toString():" null ")).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Runs only on a site's first call. The trailing argument is the long key, the resolved handle
    * becomes the site's new target so later calls go straight to the member, and this first call
    * completes by spreading the collected arguments into the handle.
    */
   private static Object invokeLinked(Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long)arguments[arguments.length - 1]).longValue());
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return (Object)handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         // Rethrows the original throwable unchanged, checked or not, rather than wrapping it.
         throw rethrow(thrown);
      }
   }

   /**
    * Matches an exact name and an identical type only among the fields declared by owner itself.
    * Superclasses are not searched, and null means no match.
    */
   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();

      for(int i = 0; i < fields.length; ++i) {
         if(fields[i].getName().equals(name) && fields[i].getType() == type) {
            return fields[i];
         }
      }

      return null;
   }

   /**
    * Checks owner first, then recurses depth-first into each interface in getInterfaces order and
    * returns the first match. A field on a nearer interface therefore wins over one on a further
    * interface.
    */
   private static Field findInheritedField(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if(field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               field = findInheritedField(interfaces[i], name, type);
               if(field != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   /**
    * A method matches only when its name, its return type identity, its parameter count and each
    * parameter type identity all agree. Subtypes do not count, so overloads that differ only in
    * parameter types are told apart.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = owner.getDeclaredMethods();

      for(int i = 0; i < methods.length; ++i) {
         if(methods[i].getName().equals(name) && methods[i].getReturnType() == returnType) {
            Class[] declaredTypes = methods[i].getParameterTypes();
            if(declaredTypes.length == parameterCount) {
               boolean matches = true;

               for(int j = 0; j < parameterCount; ++j) {
                  if(declaredTypes[j] != parameterTypes[j]) {
                     matches = false;
                     break;
                  }
               }

               if(matches) {
                  return methods[i];
               }
            }
         }
      }

      return null;
   }

   /**
    * Searches in the same order as findInheritedField: owner's declared methods first, then each
    * interface and its superinterfaces depth-first.
    */
   private static Method findInheritedMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
      if(method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               method = findInheritedMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
               if(method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   /**
    * Seeds every slot before first use. Slot 1 already holds a Class, so resolveClass returns it
    * directly, and its name entry is present, so decodeIndex leaves it untouched.
    */
   private static void initConstants() {
      resolvedCache[0] = "";
      resolvedCache[1] = Integer.TYPE;
      nameCache[1] = "java/lang/Integer";
      resolvedCache[2] = "";
      resolvedCache[3] = "";
      resolvedCache[4] = "";
   }

   /**
    * Throws the given throwable through an unchecked cast of the type parameter, so checked
    * exceptions escape without a throws clause. The RuntimeException return type only lets callers
    * write throw rethrow(e).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   static {
      // Must run before any resolver or bootstrap touches the caches.
      initConstants();
   }

   // Descriptors hold backspace-separated base-36 class keys and member names.
   private static Field resolveField(long key) {
      // Decoding the slot first makes nameCache hold the descriptor. For example, "a", backspace,
      // "count", backspace, "b" gives owner key 10, field name count and type key 11 in base 36.
      int index = decodeIndex(key);
      Object cached = resolvedCache[index];
      if(cached instanceof String) {
         String descriptor = nameCache[index];
         int separator = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
         int nameStart = separator + 1;
         separator = descriptor.indexOf(8, nameStart);
         String fieldName = descriptor.substring(nameStart, separator);
         int typeStart = separator + 1;
         Class fieldType = resolveClass(Long.parseLong(descriptor.substring(typeStart), 36));
         Class current = owner;

         // Walks from owner up through its superclasses. At each level it checks the declared
         // fields, then every field reachable through that class's interfaces, and caches the
         // first match in the slot. Reaching Object without a match throws a RuntimeException
         // naming owner, type and field.
         while(true) {
            Field field = findDeclaredField(current, fieldName, fieldType);
            if(field != null) {
               resolvedCache[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if(interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  field = findInheritedField(interfaces[i], fieldName, fieldType);
                  if(field != null) {
                     resolvedCache[index] = field;
                     return field;
                  }
               }
            }

            if(current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            if(current == null) {
               current = resolveClass(228154972889920L);
            }
         }
      } else {
         return (Field)cached;
      }
   }

   private static Method resolveMethod(long key) {
      int index = decodeIndex(key);
      Object cached = resolvedCache[index];
      if(cached instanceof String) {
         // The descriptor lists the owner key, the name and then every type key, each followed by
         // a backspace.
         String descriptor = nameCache[index];
         int separator = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
         int typesStart = separator + 1;
         separator = descriptor.indexOf(8, typesStart);
         String methodName = descriptor.substring(typesStart, separator);
         typesStart = separator + 1;
         // Counts the separators after the one that ends the name, which equals the number of type
         // keys. For "1", "size", "2", "3", each followed by a backspace, typeCount is 2: one
         // parameter with key 2 and a return type with key 3. At least a return type key must be
         // present, or the array size below is negative.
         int typeCount = -1;

         do {
            ++typeCount;
         } while((separator = descriptor.indexOf(8, separator + 1)) > -1);

         Class[] parameterTypes = new Class[typeCount - 1];
         Class returnType = null;
         int position = typesStart;

         // The last listed type is the return type, the rest are parameter types.
         for(int i = 0; i < typeCount; ++i) {
            int end = descriptor.indexOf(8, position);
            String typeKey = descriptor.substring(position, end);
            Class type = resolveClass(Long.parseLong(typeKey, 36));
            if(i < parameterTypes.length) {
               parameterTypes[i] = type;
            } else {
               returnType = type;
            }

            position = end + 1;
         }

         Class current = owner;

         // The first pass looks only at methods declared by owner and its superclasses up to
         // Object, and caches the first match.
         while(true) {
            Method method = findDeclaredMethod(current, methodName, returnType, parameterTypes.length, parameterTypes);
            if(method != null) {
               resolvedCache[index] = method;
               return method;
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if(current == null) {
               resolveClass(228154972889920L);
               break;
            }
         }

         current = owner;

         // The second pass starts again at owner and searches each class's interfaces depth-first
         // on the way up. A class method with the same signature therefore always wins over an
         // interface method.
         while(true) {
            Class[] interfaces;
            if((interfaces = current.getInterfaces()) != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method method = findInheritedMethod(interfaces[i], methodName, returnType, parameterTypes.length, parameterTypes);
                  if(method != null) {
                     resolvedCache[index] = method;
                     return method;
                  }
               }
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if(current == null) {
               current = resolveClass(228154972889920L);
            }
         }

         // If nothing matches anywhere, a RuntimeException lists the owner, return type, name and
         // parameter types.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

         for(int i = 0; i < parameterTypes.length; ++i) {
            message.append(parameterTypes[i].getName());
            if(i + 1 < parameterTypes.length) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      }

      return (Method)cached;
   }

   /**
    * Loads a class by its decoded name the first time a slot is used and stores the Class back, so
    * later calls reuse it without Class.forName. Any loading failure becomes a RuntimeException
    * carrying only the exception text.
    */
   private static Class resolveClass(long key) {
      Object unused = null;
      int index = decodeIndex(key);
      Object cached = resolvedCache[index];

      Class resolved;
      try {
         if(cached instanceof String) {
            resolved = Class.forName(nameCache[index]);
            resolvedCache[index] = resolved;
            return resolved;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      resolved = (Class)cached;
      return resolved;
   }

   // Decodes the cached descriptor at the index carried in the key, once.
   private static int decodeIndex(long key) {
      // The top 18 bits of the key pick the cache slot, bits 42 to 47 pick the selector below, and
      // the low 42 bits hold six 7-bit values.
      int index = (int)(key >>> 46);
      // A slot that is already decoded, or already holds a resolved object, is returned untouched,
      // so decoding happens once per slot.
      if(nameCache[index] != null) {
         return index;
      } else {
         Object cached = resolvedCache[index];
         if(!(cached instanceof String)) {
            return index;
         } else {
            // The selector picks a shift amount from the fixed table below. Selector 63 has no
            // case and keeps the default of 14.
            int selector = (int)(key >>> 42 & 63L);
            int shift = 14;
            switch(selector) {
            case 0:
               shift = 50;
               break;
            case 1:
               shift = 7;
               break;
            case 2:
               shift = 5;
               break;
            case 3:
               shift = 9;
               break;
            case 4:
               shift = 40;
               break;
            case 5:
               shift = 1;
               break;
            case 6:
               shift = 3;
               break;
            case 7:
               shift = 42;
               break;
            case 8:
               shift = 38;
               break;
            case 9:
               shift = 19;
               break;
            case 10:
               shift = 46;
               break;
            case 11:
               shift = 58;
               break;
            case 12:
               shift = 22;
               break;
            case 13:
               shift = 32;
               break;
            case 14:
               shift = 35;
               break;
            case 15:
               shift = 44;
               break;
            case 16:
               shift = 24;
               break;
            case 17:
               shift = 12;
               break;
            case 18:
               shift = 57;
               break;
            case 19:
               shift = 29;
               break;
            case 20:
               shift = 6;
               break;
            case 21:
               shift = 11;
               break;
            case 22:
               shift = 31;
               break;
            case 23:
               shift = 21;
               break;
            case 24:
               shift = 59;
               break;
            case 25:
               shift = 20;
               break;
            case 26:
               shift = 45;
               break;
            case 27:
               shift = 34;
               break;
            case 28:
               shift = 13;
               break;
            case 29:
               shift = 39;
               break;
            case 30:
               shift = 25;
               break;
            case 31:
               shift = 33;
               break;
            case 32:
               shift = 8;
               break;
            case 33:
               shift = 55;
               break;
            case 34:
               shift = 54;
               break;
            case 35:
               shift = 15;
               break;
            case 36:
               shift = 27;
               break;
            case 37:
               shift = 60;
               break;
            case 38:
               shift = 36;
               break;
            case 39:
               shift = 0;
               break;
            case 40:
               shift = 52;
               break;
            case 41:
               shift = 63;
               break;
            case 42:
               shift = 47;
               break;
            case 43:
               shift = 18;
               break;
            case 44:
               shift = 61;
               break;
            case 45:
               shift = 62;
               break;
            case 46:
               shift = 49;
               break;
            case 47:
               shift = 10;
               break;
            case 48:
               shift = 43;
               break;
            case 49:
               shift = 48;
               break;
            case 50:
               shift = 4;
               break;
            case 51:
               shift = 28;
               break;
            case 52:
               shift = 41;
               break;
            case 53:
               shift = 26;
               break;
            case 54:
               shift = 16;
               break;
            case 55:
               shift = 51;
               break;
            case 56:
               shift = 17;
               break;
            case 57:
               shift = 56;
               break;
            case 58:
               shift = 53;
               break;
            case 59:
               shift = 37;
               break;
            case 60:
               shift = 23;
               break;
            case 61:
               shift = 30;
               break;
            case 62:
               shift = 2;
            }

            int[] keys = new int[6];

            for(int i = 0; i < 6; ++i) {
               // Takes six values from the low 42 bits, most significant first, and reduces each
               // by the shift modulo 128. For example, a 7-bit value of 3 with shift 5 gives -2,
               // which wraps to 126.
               int value = (int)(key >>> 7 * (5 - i) & 127L) - shift;
               if(value < 0) {
                  value += 128;
               }

               keys[i] = value;
            }

            char[] chars = ((String)cached).toCharArray();

            // Each character is XORed with the six values in turn, cycling every six. A zero value
            // stops decoding at that point and leaves the rest of the string as it was.
            for(int i = 0; i < chars.length; ++i) {
               int mask = keys[i % keys.length];
               if(mask == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ mask);
            }

            // The decoded text goes to nameCache while resolvedCache keeps its String. That
            // remaining String is what tells the resolvers the member is still unresolved.
            nameCache[index] = new String(chars);
            return index;
         }
      }
   }

   /**
    * Cell 0 holds either the linked CallSite or the LinkageError raised while linking it. Linking
    * is therefore attempted once, and a failure is rethrown on every later call.
    */
   private static String decodeText0(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(0);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact needs the exact (int,long)String shape, which the String cast and the int
         // and long arguments supply.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the bootstrap handle shared by every decodeText method: a static method of this
    * class with bootstrapType's signature. A reflective failure is converted by failure into the
    * matching LinkageError and stored in the cell.
    */
   private static MethodHandle stringBootstrap() {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(1);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(HudPanel.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException e) {
            linked = CallSiteLinkage.keep(1, (Object)null, CallSiteLinkage.failure(e));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Builds (Lookup, String, MethodType)CallSite, the shape CallSiteLinkage.site calls with
    * lookup, name and site type.
    */
   private static MethodType bootstrapType() {
      Class[] parameters = new Class[3];
      parameters[0] = Lookup.class;
      parameters[1] = String.class;
      parameters[2] = MethodType.class;
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * Gives the type of every text site: it takes the int id and long key and returns the String.
    */
   private static MethodType stringSiteType() {
      Class[] parameters = new Class[2];
      parameters[0] = Integer.TYPE;
      parameters[1] = Long.TYPE;
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Uses the same scheme as decodeText0 on cell 2. Each decoder owns a separate cell, so each
    * links its own CallSite.
    */
   private static String decodeText1(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(2);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Uses the same lazy link on cell 3, with the id and key passed through unchanged.
    */
   private static String decodeText2(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(3);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Uses the same lazy link on cell 4, and a stored linking error is rethrown on each call.
    */
   private static String decodeText3(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(4);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Uses the same lazy link on cell 5.
    */
   private static String decodeText4(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(5);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(5, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Uses the same lazy link on cell 6.
    */
   private static String decodeText5(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(6);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(6, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Uses the same lazy link on cell 7, which serves the shadow option's label.
    */
   private static String decodeText6(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(7);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(7, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Cell 8 caches the handle that bootstrap installs as every linked site's first target. Its
    * type from invokeSiteType matches invokeLinked's parameter list.
    */
   private static MethodHandle invokeBootstrap() {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(8);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(8, MethodHandles.lookup().findStatic(HudPanel.class, "", invokeSiteType()), (LinkageError)null);
         } catch (ReflectiveOperationException e) {
            linked = CallSiteLinkage.keep(8, (Object)null, CallSiteLinkage.failure(e));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(8, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Builds (Lookup, MutableCallSite, String, MethodType, Object[])Object, so bootstrap can bind
    * the first four parameters and collect the call arguments into the array.
    */
   private static MethodType invokeSiteType() {
      Class[] parameters = new Class[5];
      parameters[0] = Lookup.class;
      parameters[1] = MutableCallSite.class;
      parameters[2] = String.class;
      parameters[3] = MethodType.class;
      parameters[4] = Object[].class;
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Uses the same lazy link on cell 9, supplying the message shown while work is pending.
    */
   private static String decodeText7(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(9);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(9, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Uses the same lazy link on cell 10, supplying the message shown while blocked.
    */
   private static String decodeText8(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(10);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(10, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Provides eleven lock-free cells, each set once to a holder carrying either a value or the
    * LinkageError raised while producing it.
    */
   private static final class CallSiteLinkage {
      /**
       * Indices 0, 2 to 7, 9 and 10 serve the text sites, and 1 and 8 hold bootstrap handles.
       */
      static final AtomicReferenceArray cells = new AtomicReferenceArray(11);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet from null lets only the first writer win. Reading the cell back gives every
       * racing thread the same holder, even when its own result was discarded.
       */
      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, (Object)null, new CallSiteLinkage(value, error));
         return (CallSiteLinkage)cells.get(cell);
      }

      /**
       * A stored error is rethrown on every call, so a failed link is never retried.
       */
      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * The arguments are lookup, name and expected type. The result must be a CallSite whose
       * target type equals the expected type, otherwise ClassCastException or
       * WrongMethodTypeException is raised and wrapped as BootstrapMethodError below, while Errors
       * pass through unchanged.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
       * Requires a bootstrap with at least two parameters and a Lookup first. Its result is passed
       * through an identity handle for the class in arguments[2], which converts it to that type.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Reuses a cause that is already a LinkageError. Otherwise IllegalAccessException,
       * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, anything
       * else becomes IncompatibleClassChangeError, and the cause is chained.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            Object error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            ((LinkageError)error).initCause(thrown.getCause() == null?thrown:thrown.getCause());
            return (LinkageError)error;
         }
      }

      /**
       * Performs the same unchecked rethrow as rethrow, so exceptions from a text site reach
       * callers unwrapped.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
