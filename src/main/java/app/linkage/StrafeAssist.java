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

public class StrafeAssist extends LinkerBase {
   private static float targetYaw;
   private static float targetPitch;
   private static float accumulatedYaw;
   private static float accumulatedPitch;
   private static float initialYaw;
   private static float startPitch;
   private static float startMotionX;
   private static float startMotionZ;
   private final SettingsModule primaryMode = new SettingsModule(decodeString0(44, 322870527464115L));
   private final SettingsModule secondaryMode = new SettingsModule(decodeString1(45, 322870527464115L));
   public final ChoiceGroup mainModeSetting = ChoiceGroup.create(this, decodeString2(46, 322870527464115L), this.primaryMode, new SettingsModule[]{this.primaryMode, this.secondaryMode});
   private final BooleanOption smoothRotation = BooleanOption.create(this, decodeString3(47, 322870527464115L), false, decodeString4(48, 322870527464115L));
   private final BoundedSlider speedSetting = BoundedSlider.create(this, decodeString5(49, 322870527464115L), decodeString6(50, 322870527464115L), "", 0.001, 0.5, 1.0);
   private final SettingsModule directionFirst = new SettingsModule(decodeString7(51, 322870527464115L));
   private final SettingsModule directionSecond = new SettingsModule(decodeString8(52, 322870527464115L));
   public final ChoiceGroup directionModeSetting = ChoiceGroup.create(this, decodeString9(53, 322870527464115L), this.directionFirst, new SettingsModule[]{this.directionFirst, this.directionSecond});
   private final SettingsModule rotationFirst = new SettingsModule(decodeString10(54, 322870527464115L));
   private final SettingsModule rotationSecond = new SettingsModule(decodeString11(55, 322870527464115L));
   public final ChoiceGroup rotationModeSetting = ChoiceGroup.create(this, decodeString12(56, 322870527464115L), this.rotationFirst, new SettingsModule[]{this.rotationFirst, this.rotationSecond});
   private boolean started = false;
   private boolean enabled = false;
   private int savedSlot = -1;
   private LayoutNode player;
   private double motionForward;
   private double motionStrafe;
   private float savedYaw;
   private float savedPitch;
   private float savedMotionX;
   private float savedMotionZ;
   private float lastYaw;
   private float lastPitch;
   private static final Object[] constantCache = new Object[5];
   private static final String[] stringCache = new String[5];

   static {
      initConstants();
   }

   public StrafeAssist() {
      super(Strings.get(42), Category2.FOURTH, Strings.get(43));
      this.setTitle(decodeString13(57, 322870527464115L));
      this.setVisible(true);
      this.addSettings(new ReflectiveNode[]{this.mainModeSetting, this.rotationModeSetting, this.smoothRotation, this.speedSetting});
      this.smoothRotation.addChildren(new ReflectiveNode[]{this.speedSetting});
   }

   private static void initConstants() {
      Object[] constants = constantCache;
      constants[0] = "";
      constants[1] = int.class;
      stringCache[1] = "java/lang/Integer";
      constants[2] = "";
      constants[3] = "";
      constants[4] = "";
   }

   private void captureMotion() {
      this.motionForward = -Game.movementInput().getForward();
      this.motionStrafe = Game.movementInput().getStrafe();
   }

   // The first character of the name selects whether a method or a field handle is built
   private static MethodHandle createHandle(final MethodHandles.Lookup lookup, final MutableCallSite site, String name, final MethodType type, final long key) {
      final char kind = name.charAt(0);
      Method method = null;
      Field field = null;

      try {
         MethodHandle handle;
         if (kind != 'P' && kind != '\u00da' && kind != '\u00c3' && kind != '\u00ed') {
            method = resolveMethod(key);
            Class<?> owner = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 'C') {
               handle = lookup.findVirtual(owner, memberName, memberType);
            } else if (kind == 'o') {
               handle = lookup.findStatic(owner, memberName, memberType);
            } else {
               handle = lookup.findSpecial(owner, memberName, memberType, owner);
            }
         } else {
            field = resolveField(key);
            Class<?> owner = field.getDeclaringClass();
            String memberName = field.getName();
            Class<?> fieldType = field.getType();
            if (kind == 'P') {
               handle = lookup.findGetter(owner, memberName, fieldType);
            } else if (kind == '\u00da') {
               handle = lookup.findSetter(owner, memberName, fieldType);
            } else if (kind == '\u00c3') {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }
         }

         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
      } catch (Exception exception) {
         throw new RuntimeException(exception.getClass().getName() + " : " + (field == null ? (method == null ? " null " : method.toString()) : field.toString()) + " : " + exception.toString());
      }
   }

   private static Object linkAndInvoke(final MethodHandles.Lookup lookup, final MutableCallSite site, final String name, final MethodType type, final Object[] arguments) {
      try {
         MethodHandle handle = createHandle(lookup, site, name, type, (Long)arguments[arguments.length - 1]);
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, name, type}), type));
         return site;
      } catch (Exception exception) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), exception);
      }
   }

   private static Method findDeclaredMethod(Class<?> owner, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
      Method[] methods = owner.getDeclaredMethods();

      for(int i = 0; i < methods.length; ++i) {
         if (methods[i].getName().equals(name) && methods[i].getReturnType() == returnType) {
            Class<?>[] types = methods[i].getParameterTypes();
            if (types.length == parameterCount) {
               boolean matches = true;

               for(int j = 0; j < parameterCount; ++j) {
                  if (types[j] != parameterTypes[j]) {
                     matches = false;
                     break;
                  }
               }

               if (matches) {
                  return methods[i];
               }
            }
         }
      }

      return null;
   }

   private static Field findDeclaredField(Class<?> owner, String name, Class<?> fieldType) {
      Field[] fields = owner.getDeclaredFields();

      for(int i = 0; i < fields.length; ++i) {
         if (fields[i].getName().equals(name) && fields[i].getType() == fieldType) {
            return fields[i];
         }
      }

      return null;
   }

   @Override
   public void onTick() {
      if (this.isActive() && !Game.gameState().isPaused()) {
         if (this.mainModeSetting.getAngle() == this.secondaryMode) {
            this.enabled = !this.enabled;
            if (!this.enabled) {
               this.started = false;
               if (this.savedSlot == -1) {
                  return;
               }

               Game.gameSettings().setSlot(this.savedSlot);
               this.savedSlot = -1;
            }
         }
      }
   }

   @Override
   public void onUpdate(RenderEvent h) {
      if (!this.started) {
         return;
      }

      this.restoreInput();
   }

   @Override
   public void onMotion(StateEvent h) {
      if (!this.enabled) {
         return;
      }

      this.player = Game.player();
      if (!this.started) {
         startMotionX = this.player.getMotionX();
         initialYaw = this.player.getYaw();
         startMotionZ = this.player.getMotionZ();
         startPitch = this.player.getPitchAngle();
         this.savedSlot = Game.gameSettings().getSlot();
         accumulatedYaw = this.rotationModeSetting.getAngle().equals(this.rotationFirst) ? 0.0F : 180.0F;
         accumulatedPitch = 0.0F;
         this.motionForward = 0.0D;
         this.motionStrafe = 0.0D;
         this.lastYaw = initialYaw;
         this.lastPitch = startMotionX;
         targetYaw = initialYaw;
         this.started = true;
      } else {
         int slot = this.directionModeSetting.getAngle().equals(this.directionSecond) ? 0 : 1;
         if (Game.gameSettings().getSlot() != slot) {
            Game.gameSettings().setSlot(slot);
         }

         if (Game.gameState().isPaused()) {
            accumulatedYaw = 0.0F;
            accumulatedPitch = 0.0F;
            this.motionForward = this.motionStrafe = 0.0D;
         }

         if (h.isMoving()) {
            this.saveRotation();
            this.captureMotion();
            double yawDelta = this.motionForward * this.getMovementSpeed() * 0.15D;
            double pitchDelta = this.motionStrafe * this.getMovementSpeed() * 0.15D;
            targetYaw = (float)(yawDelta - accumulatedYaw + initialYaw);
            targetPitch = (float)(pitchDelta - accumulatedPitch + startMotionX);
            targetPitch = MathUtil.clampFloat(targetPitch, -90.0F, 90.0F);
            accumulatedYaw = (float)(yawDelta + accumulatedYaw);
            accumulatedPitch = (float)(pitchDelta + accumulatedPitch);
            if (!(targetPitch <= -90.0F && pitchDelta > 0.0D) && !(targetPitch >= 90.0F && pitchDelta < 0.0D)) {
               accumulatedPitch = (float)(pitchDelta + accumulatedPitch);
            }

            this.player.setYaw(targetYaw);
            this.player.setPitch(this.lastYaw);
            this.player.setMotionX(targetPitch);
            this.player.setMotionZ(this.lastPitch);
            this.lastYaw = targetYaw;
            this.lastPitch = targetPitch;
         } else {
            this.restoreRotation();
         }

      }
   }

   @Override
   public void onPacket(GameTickEvent event) {
      if (this.mainModeSetting.getAngle() != this.primaryMode) {
         return;
      }

      if (Game.gameState().isPaused()) {
         return;
      }

      if (Game.controlledEntity().isDisabled()) {
         return;
      }

      this.enabled = this.shouldEnable();
      if (!this.enabled) {
         this.started = false;
         if (this.savedSlot == -1) {
            return;
         }

         Game.gameSettings().setSlot(this.savedSlot);
         this.savedSlot = -1;
      }
   }

   // Unmasks the cached constant selected by the key once and returns its slot
   private static int resolveConstantIndex(long key) {
      int index = (int)(key >>> 46);
      if (stringCache[index] == null) {
         Object constant = constantCache[index];
         if (constant instanceof String) {
            int shift;
            switch ((int)(key >>> 42 & 63L)) {
               case 0:
                  shift = 13;
                  break;
               case 1:
                  shift = 44;
                  break;
               case 2:
                  shift = 29;
                  break;
               case 3:
                  shift = 40;
                  break;
               case 4:
                  shift = 19;
                  break;
               case 5:
                  shift = 53;
                  break;
               case 6:
                  shift = 56;
                  break;
               case 7:
                  shift = 20;
                  break;
               case 8:
                  shift = 6;
                  break;
               case 9:
                  shift = 38;
                  break;
               case 10:
                  shift = 63;
                  break;
               case 11:
                  shift = 52;
                  break;
               case 12:
                  shift = 46;
                  break;
               case 13:
                  shift = 31;
                  break;
               case 14:
                  shift = 1;
                  break;
               case 15:
                  shift = 51;
                  break;
               case 16:
                  shift = 43;
                  break;
               case 17:
                  shift = 5;
                  break;
               case 18:
                  shift = 58;
                  break;
               case 19:
                  shift = 36;
                  break;
               case 20:
                  shift = 48;
                  break;
               case 21:
                  shift = 2;
                  break;
               case 22:
                  shift = 24;
                  break;
               case 23:
                  shift = 10;
                  break;
               case 24:
                  shift = 49;
                  break;
               case 25:
                  shift = 60;
                  break;
               case 26:
                  shift = 11;
                  break;
               case 27:
                  shift = 54;
                  break;
               case 28:
                  shift = 39;
                  break;
               case 29:
                  shift = 47;
                  break;
               case 30:
                  shift = 57;
                  break;
               case 31:
                  shift = 0;
                  break;
               case 32:
                  shift = 35;
                  break;
               case 33:
                  shift = 8;
                  break;
               case 34:
                  shift = 21;
                  break;
               case 35:
                  shift = 33;
                  break;
               case 36:
                  shift = 42;
                  break;
               case 37:
                  shift = 14;
                  break;
               case 38:
                  shift = 27;
                  break;
               case 39:
                  shift = 34;
                  break;
               case 40:
                  shift = 12;
                  break;
               case 41:
                  shift = 59;
                  break;
               case 42:
                  shift = 3;
                  break;
               case 43:
                  shift = 28;
                  break;
               case 44:
                  shift = 62;
                  break;
               case 45:
                  shift = 17;
                  break;
               case 46:
                  shift = 7;
                  break;
               case 47:
                  shift = 22;
                  break;
               case 48:
                  shift = 61;
                  break;
               case 49:
                  shift = 16;
                  break;
               case 50:
                  shift = 18;
                  break;
               case 51:
                  shift = 4;
                  break;
               case 52:
                  shift = 23;
                  break;
               case 53:
                  shift = 32;
                  break;
               case 54:
                  shift = 30;
                  break;
               case 55:
                  shift = 26;
                  break;
               case 56:
                  shift = 45;
                  break;
               case 57:
                  shift = 9;
                  break;
               case 58:
                  shift = 41;
                  break;
               case 59:
                  shift = 55;
                  break;
               case 60:
                  shift = 50;
                  break;
               case 61:
                  shift = 37;
                  break;
               case 62:
                  shift = 25;
                  break;
               default:
                  shift = 15;
            }

            int[] mask = new int[6];

            for(int i = 0; i < mask.length; ++i) {
               mask[i] = (int)(key >>> 7 * (5 - i) & 127L) - shift;
               if (mask[i] < 0) {
                  mask[i] += 128;
               }
            }

            char[] chars = ((String)constant).toCharArray();

            for(int i = 0; i < chars.length; ++i) {
               int value = mask[i % mask.length];
               if (value == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ value);
            }

            stringCache[index] = new String(chars);
         }
      }

      return index;
   }

   private void saveRotation() {
      this.savedYaw = this.player.getYaw();
      this.savedPitch = this.player.getPitchAngle();
      this.savedMotionX = this.player.getMotionX();
      this.savedMotionZ = this.player.getMotionZ();
   }

   private void restoreInput() {
      ControlledEntity entity = Game.controlledEntity();
      if (!entity.isDisabled() && !Game.auxiliaryState().isDisabled()) {
         entity.setMotionX(startMotionX);
         entity.setYaw(initialYaw);
         entity.setMotionZ(startMotionZ);
         entity.setPitch(startPitch);
      }
   }

   private void restoreRotation() {
      this.player.setYaw(this.savedYaw);
      this.player.setPitch(this.savedPitch);
      this.player.setMotionX(this.savedMotionX);
      this.player.setMotionZ(this.savedMotionZ);
   }

   private static Method resolveMethod(long key) {
      int index = resolveConstantIndex(key);
      Object constant = constantCache[index];
      if (constant instanceof String) {
         String descriptor = stringCache[index];
         int separator = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
         ++separator;
         int nameEnd = descriptor.indexOf(8, separator);
         String name = descriptor.substring(separator, nameEnd);
         int typeCount = -1;
         int position = nameEnd;

         do {
            ++typeCount;
            ++position;
         } while((position = descriptor.indexOf(8, position)) > -1);

         int parameterCount;
         Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
         Class returnType = null;
         int start = nameEnd + 1;

         for(int i = 0; i < typeCount; ++i) {
            int end = descriptor.indexOf(8, start);
            returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
            if (i < parameterCount) {
               parameterTypes[i] = returnType;
            }

            start = end + 1;
         }

         Class current = owner;

         while(true) {
            Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
            if (method != null) {
               constantCache[index] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               resolveClass(272247594719996L);
               break;
            }
         }

         Class searched = owner;

         while(true) {
            Class[] interfaces;
            if ((interfaces = searched.getInterfaces()) != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method method = findInheritedMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                  if (method != null) {
                     constantCache[index] = method;
                     return method;
                  }
               }
            }

            if (searched.getName().equals("java.lang.Object")) {
               break;
            }

            if ((searched = searched.getSuperclass()) == null) {
               searched = resolveClass(272247594719996L);
            }
         }

         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
         int i = 0;

         while(i < parameterCount) {
            message.append(parameterTypes[i].getName());
            if (++i < parameterCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      }

      return (Method)constant;
   }

   private static Class resolveClass(long key) {
      int index = resolveConstantIndex(key);
      Object constant = constantCache[index];

      try {
         if (constant instanceof String) {
            constant = Class.forName(stringCache[index]);
            constantCache[index] = constant;
         }
      } catch (Exception exception) {
         throw new RuntimeException(exception.toString());
      }

      return (Class)constant;
   }

   private double getMovementSpeed() {
      if (!this.smoothRotation.getAngle()) {
         return Game.gameSettings().getBlockStateValue() * 0.6D * 0.2D * 8.0D;
      } else {
         return this.speedSetting.getAngle();
      }
   }

   private static Field findInheritedField(Class<?> owner, String name, Class<?> fieldType) {
      Field field = findDeclaredField(owner, name, fieldType);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Field inherited = findInheritedField(interfaces[i], name, fieldType);
               if (inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   private static Method findInheritedMethod(Class<?> owner, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Method inherited = findInheritedMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
               if (inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   private static Field resolveField(long key) {
      int index = resolveConstantIndex(key);
      Object constant = constantCache[index];
      if (!(constant instanceof String)) {
         return (Field)constant;
      } else {
         String descriptor = stringCache[index];
         int separator = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
         ++separator;
         int nameEnd = descriptor.indexOf(8, separator);
         String name = descriptor.substring(separator, nameEnd);
         ++nameEnd;
         Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));
         Class current = owner;

         while(true) {
            Field field = findDeclaredField(current, name, fieldType);
            if (field != null) {
               constantCache[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Field inherited = findInheritedField(interfaces[i], name, fieldType);
                  if (inherited != null) {
                     constantCache[index] = inherited;
                     return inherited;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(272247594719996L);
            }
         }
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static String decodeString0(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinker.store(0, CallSiteLinker.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.store(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.passThrough(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      CallSiteLinker linked = CallSiteLinker.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinker.store(1, MethodHandles.lookup().findStatic(StrafeAssist.class, "", bootstrapType()), null);
         } catch (NoSuchMethodException error) {
            linked = CallSiteLinker.store(1, null, CallSiteLinker.toLinkageError(error));
         } catch (IllegalAccessException error) {
            linked = CallSiteLinker.store(1, null, CallSiteLinker.toLinkageError(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.store(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType decoderType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static String decodeString1(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinker.store(2, CallSiteLinker.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.store(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.passThrough(thrown);
      }
   }

   private static String decodeString2(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinker.store(3, CallSiteLinker.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.store(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.passThrough(thrown);
      }
   }

   private static String decodeString3(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinker.store(4, CallSiteLinker.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.store(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.passThrough(thrown);
      }
   }

   private static String decodeString4(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinker.store(5, CallSiteLinker.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.store(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.passThrough(thrown);
      }
   }

   private static String decodeString5(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteLinker.store(6, CallSiteLinker.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.store(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.passThrough(thrown);
      }
   }

   private static String decodeString6(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteLinker.store(7, CallSiteLinker.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.store(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.passThrough(thrown);
      }
   }

   private static String decodeString7(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(8);
      if (linked == null) {
         try {
            linked = CallSiteLinker.store(8, CallSiteLinker.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.store(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.passThrough(thrown);
      }
   }

   private static String decodeString8(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(9);
      if (linked == null) {
         try {
            linked = CallSiteLinker.store(9, CallSiteLinker.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.store(9, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.passThrough(thrown);
      }
   }

   private static String decodeString9(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(10);
      if (linked == null) {
         try {
            linked = CallSiteLinker.store(10, CallSiteLinker.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.store(10, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.passThrough(thrown);
      }
   }

   private static String decodeString10(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(11);
      if (linked == null) {
         try {
            linked = CallSiteLinker.store(11, CallSiteLinker.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.store(11, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.passThrough(thrown);
      }
   }

   private static String decodeString11(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(12);
      if (linked == null) {
         try {
            linked = CallSiteLinker.store(12, CallSiteLinker.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.store(12, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.passThrough(thrown);
      }
   }

   private static String decodeString12(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(13);
      if (linked == null) {
         try {
            linked = CallSiteLinker.store(13, CallSiteLinker.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.store(13, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.passThrough(thrown);
      }
   }

   private static String decodeString13(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(14);
      if (linked == null) {
         try {
            linked = CallSiteLinker.store(14, CallSiteLinker.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.store(14, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.passThrough(thrown);
      }
   }

   private static MethodHandle invokeBootstrapHandle() {
      CallSiteLinker linked = CallSiteLinker.cells.get(15);
      if (linked == null) {
         try {
            linked = CallSiteLinker.store(15, MethodHandles.lookup().findStatic(StrafeAssist.class, "", invokerType()), null);
         } catch (NoSuchMethodException error) {
            linked = CallSiteLinker.store(15, null, CallSiteLinker.toLinkageError(error));
         } catch (IllegalAccessException error) {
            linked = CallSiteLinker.store(15, null, CallSiteLinker.toLinkageError(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.store(15, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType invokerType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static final class CallSiteLinker {
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(16);
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinker store(final int cell, final Object value, final LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object bootstrapSite(final MethodHandle bootstrap, final Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }

            if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }

            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object bootstrapConstant(final MethodHandle bootstrap, final Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }

            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError toLinkageError(final ReflectiveOperationException thrown) {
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

      static <T extends Throwable> RuntimeException passThrough(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }

}
