/*
 * Draws a target HUD box and keeps its panel up to date. refresh builds the panel lazily and feeds
 * it interval, shadow and distance settings from HudPanel; start and pause draw a placeholder
 * icon, a red status line, or the panel over a translucent backdrop. The texture and text
 * arguments come from string call sites that are linked lazily through method handles and cached
 * in six CallLinkage cells, each holding either a value or the error that stopped it. A site's
 * first call reads a long id, decodes the matching slot of a shared table with a key packed into
 * that id, and resolves it by reflection to a class, method or field. The resolved member handle
 * then replaces the site target, so decoding and searching happen once per site; the content
 * branch can only draw after refresh has created the panel.
 */
package app;

import app.linkage.*;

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

import org.lwjgl.opengl.GL11;

public class HudTargetElement extends Component2 {

   /**
    * Points at the most recently constructed element, since the constructor overwrites it each
    * time; it stays null until one is built.
    */
   public static HudTargetElement instance = null;

   /**
    * Does nothing while either the primary or the secondary player state is running. Otherwise,
    * with the host enabled and loaded, the first call only creates the panel; settings are copied
    * into it and it is ticked from the next call onward.
    */
   public void refresh() {
      if (PlayerState.getPrimary().isRunning() || PlayerState.getSecondary().isRunning()) {
         return;
      }

      if (host.isEnabled() && host.isLoaded()) {
         if (panel == null) {
            panel = new HudTarget();
         } else {
            HudPanel scr = HudPanel.getInstance();
            // The interval is 1000 divided by the speed setting, so for example a speed of 20
            // gives 50.
            panel.setInterval(1000 / scr.speedSetting.getValue());
            panel.setShadow(scr.shadowSetting.getAngle());
            panel.setDistance(scr.distanceSetting.getValue());
            panel.tick();
         }
      }
   }


   /**
    * Starting and pausing both draw the overlay once through the same path, while stopping and
    * resetting do nothing.
    */
   @Override
   public void start() {

      renderOverlay();


   }

   @Override
   public void pause() {
      renderOverlay();

   }

   @Override
   public void stop() {

   }

   @Override
   public void reset() {

   }


   @Override
   public void addListener(Event2 e) {
   }


   /**
    * The host supplies the enabled and loaded flags that gate refresh and select the drawing
    * branch; it is not null-checked, so a null host fails with NullPointerException on the first
    * refresh or render.
    */
   public HudTargetElement(CachedLinkPanel host) {
      instance = this;
      this.host = host;
   }


   /**
    * Picks one output. A placeholder icon is drawn when there is no panel or the host is disabled.
    * A red status line is drawn when the current player state is pending, disconnected or loading,
    * checked in that order so only the first applies. The panel is drawn over a backdrop when it
    * has content; when none of these holds, nothing is drawn.
    */
   private void renderOverlay() {
      if (panel == null || !host.isEnabled()) {
         HudPanel scr = HudPanel.getInstance();
         // scaledWidth is getHeight times the scale and is added to the getRpm coordinate;
         // scaledHeight is getWidth times the scale and is added to the getGear coordinate.
         double sourceWidth = getHeight();
         double sourceHeight = getWidth();
         double ratio = scr.scaleSetting.getValue();
         double scaledWidth = sourceWidth * ratio;
         double scaledHeight = sourceHeight * ratio;


         // Centres the 16 by 16 icon by taking the box midpoint and subtracting 10; for example
         // getGear 100, getWidth 40 and scale 1.5 give scaledHeight 60 and an x of 100 + 30 - 10 =
         // 120. The texture argument comes from the call site in cell 4.
         DrawUtil.drawTextureScaled(Color.WHITE, (float) (getGear() + scaledHeight / 2 - 10), (float) (getRpm() + scaledWidth / 2 - 10), stringSite3(5069, 321561909860324L), 16f, 16f,false);

      } else {

         // Status text is opaque red, with the alpha and red bytes at 0xff, and sits 4 units
         // inside the top-left corner; each message comes from its own call site cell (0, 2 and
         // 3).
         if (PlayerState.current().getPendingCount() > 0) {
            AppController2.instance.getRenderContext().getFont().drawString(stringSite0(5070, 321561909860324L), getGear() + 4, getRpm() + 4, 0xffff0000);
         } else if (!PlayerState.current().isConnected()) {
            AppController2.instance.getRenderContext().getFont().drawString(stringSite1(5071, 321561909860324L), getGear() + 4, getRpm() + 4, 0xffff0000);
         } else if (PlayerState.current().isLoading()) {
            AppController2.instance.getRenderContext().getFont().drawString(stringSite2(5072, 321561909860324L), getGear() + 4, getRpm() + 4, 0xffff0000);
         } else if (panel.hasContent()) {
            HudPanel scr = HudPanel.getInstance();
            double sourceWidth = getHeight();
            double sourceHeight = getWidth();
            double ratio = scr.scaleSetting.getValue();
            double scaledWidth = sourceWidth * ratio;
            double scaledHeight = sourceHeight * ratio;

            // The three capability flags are read before drawing so that only the states changed
            // here are put back afterwards, leaving the caller's GL state as it was.
            boolean isTexEnabled = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
            boolean isAlphaTestEnabled = GL11.glIsEnabled(GL11.GL_ALPHA_TEST);
            boolean isBlendEnabled = GL11.glIsEnabled(GL11.GL_BLEND);

            if (isTexEnabled) {
               GlState.disableTexture();
            }
            if (!isAlphaTestEnabled) {
               GlState.enableAlphaTest();
            }
            if (!isBlendEnabled) {
               GlState.enableBlend();
            }

            // A dark grey fill at 20 percent alpha forms the backdrop, and the blending enabled
            // above is what makes it translucent. The colour is reset to opaque white right after
            // so the panel's own drawing is not tinted.
            GL11.glColor4f(0.1f, 0.1f, 0.1f, 0.2f);
            RenderUtil.drawRect((float) getGear(), (float) getRpm(), (float) (getGear() + scaledHeight), (float) (getRpm() + scaledWidth));
            GL11.glColor4f(1f, 1f, 1f, 1f);
            // The panel is drawn half a unit inside the backdrop on every side. The enabled flag
            // passed is always true here, because this branch is only reached with a panel and an
            // enabled host.
            panel.render(host.isEnabled(), getGear() + 0.5, getRpm() + 0.5, getGear() + scaledHeight - 0.5, getRpm() + scaledWidth - 0.5);

            // Reverses exactly the changes made before drawing, using the same three checks.
            if (isTexEnabled) {
               GlState.enableTexture();
            }
            if (!isAlphaTestEnabled) {
               GlState.disableAlphaTest();
            }
            if (!isBlendEnabled) {
               GlState.disableBlend();
            }
         }
      }
   }


   /**
    * Created lazily by refresh; while it is null, renderOverlay shows the placeholder icon.
    */
   private HudTarget panel = null;
   private CachedLinkPanel host = null;


   /**
    * Both values are fixed and depend on neither the host nor the panel.
    */
   @Override
   public double getThrottle() {
      return 61;
   }

   @Override
   public double getSpeed() {
      return 110;
   }


   /**
    * Slot table shared by the resolvers. A String entry is still encoded and pending, while a
    * Class, Method or Field entry is the resolved result that replaced it on first use.
    */
   private static final Object[] resolvedMembers = new Object[5];
   /**
    * Holds each slot's decoded text once decodeSlot has run; a non-null entry means the slot needs
    * no more decoding.
    */
   private static final String[] decodedNames = new String[5];

   static {
      initTables();
   }

   /**
    * Slot 1 is given a resolved class and its name up front, so lookups of that slot return at
    * once; the other slots start as pending strings.
    */
   private static void initTables() {
      resolvedMembers[0] = "";
      resolvedMembers[1] = java.lang.Integer.TYPE;
      decodedNames[1] = "java/lang/Integer";
      resolvedMembers[2] = "";
      resolvedMembers[3] = "";
      resolvedMembers[4] = "";
   }

   // The id carries the slot index in its top bits and the decoding key below it.
   private static int decodeSlot(long k) {
      // The slot index is everything above bit 45. A slot that is already decoded, or whose entry
      // is no longer a String, is returned as it is, so each slot is decoded at most once.
      int i = (int)(k >>> 46);
      if (decodedNames[i] != null) {
         return i;
      } else {
         Object v = resolvedMembers[i];
         if (!(v instanceof String)) {
            return i;
         } else {
            // Six bits starting at bit 42 select an offset from the table below; since they span 0
            // to 63, only 63 falls to the default.
            int type = (int)(k >>> 42 & 63L);
            byte x;
            switch(type) {
               case 0:
                  x = 29;
                  break;
               case 1:
                  x = 42;
                  break;
               case 2:
                  x = 41;
                  break;
               case 3:
                  x = 49;
                  break;
               case 4:
                  x = 5;
                  break;
               case 5:
                  x = 54;
                  break;
               case 6:
                  x = 2;
                  break;
               case 7:
                  x = 57;
                  break;
               case 8:
                  x = 6;
                  break;
               case 9:
                  x = 32;
                  break;
               case 10:
                  x = 48;
                  break;
               case 11:
                  x = 26;
                  break;
               case 12:
                  x = 37;
                  break;
               case 13:
                  x = 10;
                  break;
               case 14:
                  x = 11;
                  break;
               case 15:
                  x = 53;
                  break;
               case 16:
                  x = 63;
                  break;
               case 17:
                  x = 21;
                  break;
               case 18:
                  x = 30;
                  break;
               case 19:
                  x = 55;
                  break;
               case 20:
                  x = 25;
                  break;
               case 21:
                  x = 23;
                  break;
               case 22:
                  x = 34;
                  break;
               case 23:
                  x = 1;
                  break;
               case 24:
                  x = 45;
                  break;
               case 25:
                  x = 50;
                  break;
               case 26:
                  x = 39;
                  break;
               case 27:
                  x = 61;
                  break;
               case 28:
                  x = 28;
                  break;
               case 29:
                  x = 8;
                  break;
               case 30:
                  x = 62;
                  break;
               case 31:
                  x = 36;
                  break;
               case 32:
                  x = 19;
                  break;
               case 33:
                  x = 22;
                  break;
               case 34:
                  x = 46;
                  break;
               case 35:
                  x = 40;
                  break;
               case 36:
                  x = 13;
                  break;
               case 37:
                  x = 43;
                  break;
               case 38:
                  x = 20;
                  break;
               case 39:
                  x = 14;
                  break;
               case 40:
                  x = 15;
                  break;
               case 41:
                  x = 35;
                  break;
               case 42:
                  x = 31;
                  break;
               case 43:
                  x = 3;
                  break;
               case 44:
                  x = 44;
                  break;
               case 45:
                  x = 24;
                  break;
               case 46:
                  x = 9;
                  break;
               case 47:
                  x = 59;
                  break;
               case 48:
                  x = 51;
                  break;
               case 49:
                  x = 4;
                  break;
               case 50:
                  x = 47;
                  break;
               case 51:
                  x = 52;
                  break;
               case 52:
                  x = 33;
                  break;
               case 53:
                  x = 0;
                  break;
               case 54:
                  x = 12;
                  break;
               case 55:
                  x = 60;
                  break;
               case 56:
                  x = 56;
                  break;
               case 57:
                  x = 38;
                  break;
               case 58:
                  x = 58;
                  break;
               case 59:
                  x = 27;
                  break;
               case 60:
                  x = 17;
                  break;
               case 61:
                  x = 18;
                  break;
               case 62:
                  x = 7;
                  break;
               default:
                  x = 16;
            }

            int xx = x;
            int[] keyChars = new int[6];

            // Each of the six 7-bit groups in the low 42 bits, highest group first, has the offset
            // subtracted and is wrapped into 0 to 127 to give one key; for example a group of 10
            // with offset 29 gives 10 - 29 + 128 = 109.
            for(int shift = 0; shift < 6; ++shift) {
               int key = (int)(k >>> 7 * (5 - shift) & 127L);
               key -= xx;
               if (key < 0) {
                  key += 128;
               }

               keyChars[shift] = key;
            }

            char[] s = ((String)v).toCharArray();

            // Characters are XORed with the keys in rotation, so the character at index 7 uses key
            // index 1. A zero key ends the loop early and leaves the remaining characters
            // unchanged.
            for(int j = 0; j < s.length; ++j) {
               int key = keyChars[j % keyChars.length];
               if (key != 0) {
                  s[j] = (char)(s[j] ^ key);
               } else {
                  j = s.length;
               }
            }

            String value = new String(s);
            // The decoded text is cached, but the slot entry stays a String, so the resolvers can
            // still tell that the member is unresolved.
            decodedNames[i] = value;
            return i;
         }
      }
   }

   /**
    * Loads the class named by the decoded text with Class.forName and stores it back into the
    * slot, so later calls return the Class directly. Any failure surfaces as a RuntimeException
    * carrying only the original exception's text.
    */
   private static Class resolveClass(long l) {
      int i = decodeSlot(l);

      try {
         Object o = resolvedMembers[i];
         if (o instanceof String) {
            Class clazz = Class.forName(decodedNames[i]);
            resolvedMembers[i] = clazz;
            return clazz;
         } else {
            return (Class)o;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }
   }

   // Entries are backspace-separated: owner, name, parameter types, then the return type.
   private static Method resolveMethod(long l) {
      // The owner id and each type id are base-36 numbers, each resolved through resolveClass, so
      // a method entry depends on other slots being valid class entries.
      int i = decodeSlot(l);
      Object o = resolvedMembers[i];
      if (o instanceof String) {
         String s = decodedNames[i];
         int nameStart = s.indexOf(8);
         Class ownerClass = resolveClass(Long.parseLong(s.substring(0, nameStart), 36));
         nameStart++;
         int nameEnd = s.indexOf(8, nameStart);
         String methodName = s.substring(nameStart, nameEnd);

         // Counts the separators after the name, because every type id, the last included, is
         // followed by one. For an entry ending in name, separator, A, separator, B, separator,
         // the count is 2, giving parameter A and return type B. At least the return type must be
         // present, or the parameter array size goes negative.
         int typeCount = -1;
         int scan = nameEnd;
         do {
            ++typeCount;
            ++scan;
         } while((scan = s.indexOf(8, scan)) > -1);

         int paramCount = typeCount - 1;
         Class[] parameterTypes = new Class[paramCount];
         Class returnType = null;
         int pos = nameEnd + 1;

         for(int j = 0; j < typeCount; ++j) {
            int next = s.indexOf(8, pos);
            Class clazz = resolveClass(Long.parseLong(s.substring(pos, next), 36));
            if (j < paramCount) {
               parameterTypes[j] = clazz;
            } else {
               returnType = clazz;
            }

            pos = next + 1;
         }

         // The first pass walks the declared methods of the owner and each superclass up to
         // java.lang.Object, so a declaration in a subclass is found before one in its superclass.
         Class searchClass = ownerClass;
         while(true) {
            Method m = findDeclaredMethod(searchClass, methodName, returnType, paramCount, parameterTypes);
            if (m != null) {
               resolvedMembers[i] = m;
               return m;
            }

            if (searchClass.getName().equals("java.lang.Object")) {
               break;
            }

            if ((searchClass = searchClass.getSuperclass()) == null) {
               resolveClass(226556081277195L);
               break;
            }
         }

         // The second pass searches the interfaces of each class in the same chain, recursing into
         // superinterfaces. Only when both passes miss does the method fail, with a
         // RuntimeException naming the owner, return type, name and parameters.
         searchClass = ownerClass;

         while(true) {
            Class[] interfaces = searchClass.getInterfaces();
            if (interfaces != null) {
               for(int j = 0; j < interfaces.length; ++j) {
                  Method m = findMethodInHierarchy(interfaces[j], methodName, returnType, paramCount, parameterTypes);
                  if (m != null) {
                     resolvedMembers[i] = m;
                     return m;
                  }
               }
            }

            if (searchClass.getName().equals("java.lang.Object")) {
               break;
            }

            if ((searchClass = searchClass.getSuperclass()) == null) {
               searchClass = resolveClass(226556081277195L);
            }
         }

         StringBuffer sb = new StringBuffer();
         sb.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

         for(int j = 0; j < paramCount; ++j) {
            sb.append(parameterTypes[j].getName());
            if (j + 1 < paramCount) {
               sb.append(", ");
            }
         }

         sb.append(')');
         throw new RuntimeException(sb.toString());
      } else {
         return (Method)o;
      }
   }

   /**
    * Matches the name, the exact return type and the exact parameter types by identity, so a
    * subtype or boxed type never matches; the first match in the reflected array wins.
    */
   private static Method findDeclaredMethod(Class scan, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
      Method[] methods = scan.getDeclaredMethods();

      for(int i = 0; i < methods.length; ++i) {
         Method m = methods[i];
         if (m.getName().equals(methodName) && m.getReturnType() == returnType) {
            Class[] pTypes = m.getParameterTypes();
            if (pTypes.length == paramCount) {
               boolean match = true;

               for(int j = 0; j < paramCount; ++j) {
                  if (pTypes[j] != paramTypes[j]) {
                     match = false;
                     break;
                  }
               }

               if (match) {
                  return m;
               }
            }
         }
      }

      return null;
   }

   /**
    * Searches depth first: the type itself, then each superinterface in order, returning the first
    * hit.
    */
   private static Method findMethodInHierarchy(Class scan, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
      Method m = findDeclaredMethod(scan, methodName, returnType, paramCount, paramTypes);
      if (m != null) {
         return m;
      } else {
         Class[] interfaces = scan.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               if ((m = findMethodInHierarchy(interfaces[i], methodName, returnType, paramCount, paramTypes)) != null) {
                  return m;
               }
            }
         }

         return null;
      }
   }

   // Entries are backspace-separated: owner, name, then the field type.
   private static Field resolveField(long l) {
      // Unlike a method entry, the field type id runs to the end of the text, with no trailing
      // separator.
      int i = decodeSlot(l);
      Object o = resolvedMembers[i];
      if (o instanceof String) {
         String s = decodedNames[i];
         int nameStart = s.indexOf(8);
         Class ownerClass = resolveClass(Long.parseLong(s.substring(0, nameStart), 36));
         nameStart++;
         int nameEnd = s.indexOf(8, nameStart);
         String fieldName = s.substring(nameStart, nameEnd);
         nameEnd++;
         Class fieldType = resolveClass(Long.parseLong(s.substring(nameEnd), 36));

         // Each step checks the fields declared on the class, then the fields reachable through
         // its interfaces, before moving to the superclass. Reaching java.lang.Object without a
         // match throws a RuntimeException naming the owner, type and name.
         Class searchClass = ownerClass;
         while(true) {
            Field f = findDeclaredField(searchClass, fieldName, fieldType);
            if (f != null) {
               resolvedMembers[i] = f;
               return f;
            }

            Class[] superInterfaces = searchClass.getInterfaces();
            if (superInterfaces != null) {
               for(int j = 0; j < superInterfaces.length; ++j) {
                  f = findFieldInHierarchy(superInterfaces[j], fieldName, fieldType);
                  if (f != null) {
                     resolvedMembers[i] = f;
                     return f;
                  }
               }
            }

            if (searchClass.getName().equals("java.lang.Object")) {
               StringBuffer sb = new StringBuffer();
               sb.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
               throw new RuntimeException(sb.toString());
            }

            searchClass = searchClass.getSuperclass();
            if (searchClass == null) {
               searchClass = resolveClass(226556081277195L);
            }
         }
      } else {
         return (Field)o;
      }
   }

   /**
    * Both the name and the exact declared type must match.
    */
   private static Field findDeclaredField(Class scan, String name, Class type) {
      Field[] fields = scan.getDeclaredFields();

      for(int i = 0; i < fields.length; ++i) {
         Field f = fields[i];
         if (f.getName().equals(name) && f.getType() == type) {
            return f;
         }
      }

      return null;
   }

   private static Field findFieldInHierarchy(Class scan, String name, Class type) {
      Field f = findDeclaredField(scan, name, type);
      if (f != null) {
         return f;
      } else {
         Class[] superInterfaces = scan.getInterfaces();
         if (superInterfaces != null) {
            for(int i = 0; i < superInterfaces.length; ++i) {
               if ((f = findFieldInHierarchy(superInterfaces[i], name, type)) != null) {
                  return f;
               }
            }
         }

         return null;
      }
   }

   /**
    * Builds a site whose first target gathers every call argument into an Object[] and hands it to
    * the invokeBootstrapHandle handle, prefixed by the caller's lookup, the site itself, the site
    * name and its type. explicitCastArguments fits that generic Object signature to the site's own
    * type so the site can take its first call.
    */
   private static CallSite bootstrapCallSite(MethodHandles.Lookup callerLookup, String axisId, MethodType targetType) {
      MutableCallSite site = new MutableCallSite(targetType);

      try {
         MethodHandle target = MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, targetType.parameterCount()), 0, callerLookup, site, axisId, targetType);
         target = MethodHandles.explicitCastArguments(target, targetType);
         site.setTarget(target);
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + axisId + " : " + targetType.toString(), e);
      }
   }

   /**
    * Runs on a site's first call. The trailing argument is the long id naming the member, and the
    * resolved handle replaces the site target so later calls go straight to the member. This first
    * call is completed by spreading the collected arguments into the new handle, and any
    * throwable, checked or not, is rethrown as it is.
    */
   private static Object bootstrapInvoke(MethodHandles.Lookup callerLookup, MutableCallSite site, String axisId, MethodType targetType, Object[] args) {
      try {
         long l = ((Long)args[args.length - 1]).longValue();
         MethodHandle target = resolveHandle(callerLookup, site, axisId, targetType, l);
         site.setTarget(MethodHandles.explicitCastArguments(target, targetType));
         return target.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // The first character of the site name selects the kind of member handle.
   private static MethodHandle resolveHandle(MethodHandles.Lookup callerLookup, MutableCallSite site, String axisId, MethodType targetType, long l) {
      char axis = axisId.charAt(0);
      Method m = null;
      Field f = null;
      MethodHandle target = null;

      try {
         // The characters 'A', 244, 204 and 205 select field access: instance getter, instance
         // setter, static getter and static setter. Any other character selects a method: 'I' is a
         // virtual call, 212 a static call, and anything else a special call with the owner as
         // caller class.
         if (axis != 'A' && axis != 244 && axis != 205 && axis != 204) {
            m = resolveMethod(l);
            Class owner = m.getDeclaringClass();
            String name = m.getName();
            MethodType type = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
            if (axis == 'I') {
               target = callerLookup.findVirtual(owner, name, type);
            } else if (axis == 212) {
               target = callerLookup.findStatic(owner, name, type);
            } else {
               target = callerLookup.findSpecial(owner, name, type, owner);
            }

            // The site type ends with the long id, which the member does not take, so a long
            // parameter is dropped at that last position to make the handle fit the site.
            target = MethodHandles.dropArguments(target, targetType.parameterCount() - 1, Long.TYPE);
            return target;
         } else {
            f = resolveField(l);
            Class owner = f.getDeclaringClass();
            String name = f.getName();
            Class type = f.getType();
            if (axis == 'A') {
               target = callerLookup.findGetter(owner, name, type);
            } else if (axis == 244) {
               target = callerLookup.findSetter(owner, name, type);
            } else if (axis == 204) {
               target = callerLookup.findStaticGetter(owner, name, type);
            } else {
               target = callerLookup.findStaticSetter(owner, name, type);
            }

            // Field handles get the same trailing long dropped as method handles.
            target = MethodHandles.dropArguments(target, targetType.parameterCount() - 1, Long.TYPE);
            return target;
         }
      } catch (Exception e) {
         StringBuilder err = new StringBuilder();
         // The message names the exception class, then the field if one was resolved, else the
         // method, else ' null ', then the exception text.
         err.append(e.getClass().getName()).append(" : ").append(f != null ? f.toString() : (m != null ? m.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(err.toString());
      }
   }

   /**
    * Cell 5 caches either the handle or the LinkageError from its lookup, so later calls return
    * the same handle or rethrow the same error.
    */
   private static MethodHandle invokeBootstrapHandle() {
      CallLinkage<MethodHandle> linkage = CallLinkage.cells.get(5);
      if (linkage == null) {
         try {
            linkage = CallLinkage.store(5, MethodHandles.lookup().findStatic(HudTargetElement.class, "", invokeType()), (LinkageError)null);
         } catch (ReflectiveOperationException e) {
            linkage = CallLinkage.store(5, null, CallLinkage.toLinkageError(e));
         } catch (LinkageError error) {
            linkage = CallLinkage.store(5, null, error);
         }
      }

      return (MethodHandle)linkage.get();
   }

   /**
    * Uses the caching pattern of invokeBootstrapHandle, in cell 1, for the handle that createSite
    * calls to build each string site.
    */
   private static MethodHandle bootstrapHandle() {
      CallLinkage<MethodHandle> linkage = CallLinkage.cells.get(1);
      if (linkage == null) {
         try {
            linkage = CallLinkage.store(1, MethodHandles.lookup().findStatic(HudTargetElement.class, "", callSiteBootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException e) {
            linkage = CallLinkage.store(1, null, CallLinkage.toLinkageError(e));
         } catch (LinkageError error) {
            linkage = CallLinkage.store(1, null, error);
         }
      }

      return (MethodHandle)linkage.get();
   }

   /**
    * Cell 0 holds this site, built once through the cell 1 bootstrap; a failure while building it
    * is stored and rethrown on every later call. The (String) cast and the int and long arguments
    * give invokeExact the signature (int,long)String, which must equal the site type or the call
    * throws WrongMethodTypeException.
    */
   private static String stringSite0(int id, long key) {
      CallLinkage<Object> linkage = CallLinkage.cells.get(0);
      if (linkage == null) {
         try {
            linkage = CallLinkage.store(0, CallLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linkage = CallLinkage.store(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.rethrowUnchecked(thrown);
      }
   }

   /**
    * Works like stringSite0 but keeps its own site in cell 2, so each caller links and caches on
    * its own.
    */
   private static String stringSite1(int id, long key) {
      CallLinkage<Object> linkage = CallLinkage.cells.get(2);
      if (linkage == null) {
         try {
            linkage = CallLinkage.store(2, CallLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linkage = CallLinkage.store(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.rethrowUnchecked(thrown);
      }
   }

   /**
    * Works like stringSite0, with its site in cell 3.
    */
   private static String stringSite2(int id, long key) {
      CallLinkage<Object> linkage = CallLinkage.cells.get(3);
      if (linkage == null) {
         try {
            linkage = CallLinkage.store(3, CallLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linkage = CallLinkage.store(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.rethrowUnchecked(thrown);
      }
   }

   /**
    * Works like stringSite0, with its site in cell 4.
    */
   private static String stringSite3(int id, long key) {
      CallLinkage<Object> linkage = CallLinkage.cells.get(4);
      if (linkage == null) {
         try {
            linkage = CallLinkage.store(4, CallLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linkage = CallLinkage.store(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.rethrowUnchecked(thrown);
      }
   }

   /**
    * Mirrors the parameters of bootstrapInvoke: lookup, site, name, type, then the packed argument
    * array, returning Object.
    */
   private static MethodType invokeType() {
      return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
   }

   /**
    * The usual bootstrap shape: lookup, name and type in, a CallSite out.
    */
   private static MethodType callSiteBootstrapType() {
      return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
   }

   /**
    * The type every string site exposes: an int id and a long key in, a String out.
    */
   private static MethodType stringSiteType() {
      return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
   }

   /**
    * The unchecked cast to T lets any Throwable, checked ones included, leave without being
    * declared. The RuntimeException return type only lets callers write throw rethrow(...) so the
    * compiler sees the path end.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Holds one lazily resolved value, or the LinkageError from resolving it, in one of six shared
    * cells indexed 0 to 5.
    */
   private static final class CallLinkage<T> {
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray(6);
      final T value;
      final LinkageError error;

      CallLinkage(T value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static <T> CallLinkage<T> store(int cell, T value, LinkageError error) {
         CallLinkage<T> linkage = new CallLinkage(value, error);
         // compareAndSet keeps the first linkage stored in a cell. When two threads race, the
         // loser's object is discarded and both get back the one in the cell, so every caller sees
         // the same value or error.
         cells.compareAndSet(cell, null, linkage);
         return cells.get(cell);
      }

      /**
       * Invokes the bootstrap and accepts the result only if it is a CallSite whose target type
       * equals arguments[2], the requested type. Errors pass through as they are, and other
       * throwables are wrapped in BootstrapMethodError.
       */
      static Object createSite(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (((CallSite)made).getTarget().type().equals(arguments[2])) {
               return made;
            } else {
               throw new WrongMethodTypeException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object createConstant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
       * Returns a LinkageError cause directly. Otherwise it picks the error matching the exception
       * kind, defaulting to IncompatibleClassChangeError, and chains the cause, or the exception
       * itself when there is none.
       */
      static LinkageError toLinkageError(ReflectiveOperationException thrown) {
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
       * A stored error is thrown on every call, so a failed linkage is never retried.
       */
      T get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * The same unchecked rethrow as the outer rethrow, used by the string sites.
       */
      static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
