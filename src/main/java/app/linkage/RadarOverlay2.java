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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class RadarOverlay2 extends Component2 {
   private ReflectBridge5 owner;
   private static final Object[] cachedValues = new Object[5];
   private static final String[] cachedStrings = new String[5];

   public RadarOverlay2(ReflectBridge5 owner) {
      this.owner = owner;
   }

   @Override
   public void reset() {
   }

   private static Field resolveField(long key) {
      int index = decodeStringIndex(key);
      Object cached = cachedValues[index];
      if (cached instanceof String) {
         String descriptor = cachedStrings[index];
         int start = descriptor.indexOf('\b');
         Class declaringClass = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
         start++;
         int end = descriptor.indexOf('\b', start);
         String name = descriptor.substring(start, end);
         end++;
         Class type = resolveClass(Long.parseLong(descriptor.substring(end), 36));
         Class current = declaringClass;

         while (true) {
            Field field = findDeclaredField(current, name, type);
            if (field != null) {
               cachedValues[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; ++i) {
                  Field interfaceField = findFieldInHierarchy(interfaces[i], name, type);
                  if (interfaceField != null) {
                     cachedValues[index] = interfaceField;
                     return interfaceField;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(declaringClass.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(276946762915323L);
            }
         }
      }

      return (Field) cached;
   }

   private static Field findFieldInHierarchy(Class type, String name, Class fieldType) {
      Field field;
      if ((field = findDeclaredField(type, name, fieldType)) != null) {
         return field;
      } else {
         Class[] interfaces;
         if ((interfaces = type.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; ++i) {
               if ((field = findFieldInHierarchy(interfaces[i], name, fieldType)) != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   @Override
   public double getThrottle() {
      return 0.0D;
   }

   private static Method findMethodInHierarchy(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method;
      if ((method = findDeclaredMethod(type, name, returnType, parameterCount, parameterTypes)) != null) {
         return method;
      } else {
         Class[] interfaces;
         if ((interfaces = type.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; ++i) {
               if ((method = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes)) != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   private static Class resolveClass(long key) {
      int index = decodeStringIndex(key);
      Object cached = cachedValues[index];
      Class type;
      try {
         if (cached instanceof String) {
            type = Class.forName(cachedStrings[index]);
            cachedValues[index] = type;
            return type;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      type = (Class) cached;
      return type;
   }

   @Override
   public double getSpeed() {
      return 0.0D;
   }

   @Override
   public void start() {
      this.renderRadar(false);
   }

   @Override
   public void stop() {
   }

   private static Method resolveMethod(long key) {
      int index = decodeStringIndex(key);
      Object cached = cachedValues[index];
      if (cached instanceof String) {
         String descriptor = cachedStrings[index];
         int start = descriptor.indexOf('\b');
         Class declaringClass = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
         start++;
         int nameEnd = descriptor.indexOf('\b', start);
         String name = descriptor.substring(start, nameEnd);
         int count = -1;
         int position = nameEnd;

         do {
            ++count;
            ++position;
         } while ((position = descriptor.indexOf('\b', position)) > -1);

         int parameterCount;
         Class[] parameterTypes = new Class[parameterCount = count - 1];
         // the last class in the descriptor is the return type
         Class returnType = null;
         int typeStart = nameEnd + 1;

         for (int i = 0; i < count; ++i) {
            int typeEnd = descriptor.indexOf('\b', typeStart);
            returnType = resolveClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36));
            if (i < parameterCount) {
               parameterTypes[i] = returnType;
            }

            typeStart = typeEnd + 1;
         }

         Class current = declaringClass;
         while (true) {
            Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
            if (method != null) {
               cachedValues[index] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               resolveClass(276946762915323L);
               break;
            }
         }

         Class searched = declaringClass;
         while (true) {
            Class[] interfaces;
            if ((interfaces = searched.getInterfaces()) != null) {
               for (int i = 0; i < interfaces.length; ++i) {
                  Method method = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
                  if (method != null) {
                     cachedValues[index] = method;
                     return method;
                  }
               }
            }

            if (searched.getName().equals("java.lang.Object")) {
               break;
            }

            if ((searched = searched.getSuperclass()) == null) {
               searched = resolveClass(276946762915323L);
            }
         }

         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(declaringClass.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
         int i = 0;

         while (i < parameterCount) {
            message.append(parameterTypes[i].getName());
            if (++i < parameterCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      }

      return (Method) cached;
   }

   private static Method findDeclaredMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      for (Method method : type.getDeclaredMethods()) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] actualTypes = method.getParameterTypes();
            if (actualTypes.length == parameterCount) {
               int i = 0;
               while (true) {
                  if (i >= parameterCount) {
                     return method;
                  }

                  if (actualTypes[i] != parameterTypes[i]) {
                     break;
                  }

                  i++;
               }
            }
         }
      }

      return null;
   }

   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long key) {
      char opcode = kind.charAt(0);
      Field field = null;
      Method method = null;
      try {
         MethodHandle handle;
         if (opcode != 'l' && opcode != 'M' && opcode != '\u00e2' && opcode != '\u00d4') {
            method = resolveMethod(key);
            Class declaringClass = method.getDeclaringClass();
            String name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (opcode == '\u00e6') {
               handle = lookup.findVirtual(declaringClass, name, methodType);
            } else if (opcode == 'f') {
               handle = lookup.findStatic(declaringClass, name, methodType);
            } else {
               handle = lookup.findSpecial(declaringClass, name, methodType, declaringClass);
            }
         } else {
            field = resolveField(key);
            Class declaringClass = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if (opcode == 'l') {
               handle = lookup.findGetter(declaringClass, name, fieldType);
            } else if (opcode == 'M') {
               handle = lookup.findSetter(declaringClass, name, fieldType);
            } else if (opcode == '\u00e2') {
               handle = lookup.findStaticGetter(declaringClass, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(declaringClass, name, fieldType);
            }
         }

         // the trailing long key is not passed on to the target
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ")
               .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
               .append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   private static Object dispatchCall(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] arguments) {
      try {
         MethodHandle handle = resolveHandle(lookup, site, kind, type, ((Long) arguments[arguments.length - 1]).longValue());
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   @Override
   public void addListener(Event2 event) {
   }

   // Decodes the cached string whose index sits in the top bits of the key.
   private static int decodeStringIndex(long key) {
      int index = (int) (key >>> 46);
      if (cachedStrings[index] != null) {
         return index;
      }

      Object cached = cachedValues[index];
      if (!(cached instanceof String)) {
         return index;
      }

      int shift;
      switch ((int) (key >>> 42 & 63L)) {
      case 0:
         shift = 48;
         break;
      case 1:
         shift = 3;
         break;
      case 2:
         shift = 29;
         break;
      case 3:
         shift = 43;
         break;
      case 4:
         shift = 32;
         break;
      case 5:
         shift = 31;
         break;
      case 6:
         shift = 59;
         break;
      case 7:
         shift = 62;
         break;
      case 8:
         shift = 13;
         break;
      case 9:
         shift = 11;
         break;
      case 10:
         shift = 44;
         break;
      case 11:
         shift = 27;
         break;
      case 12:
         shift = 12;
         break;
      case 13:
         shift = 16;
         break;
      case 14:
         shift = 20;
         break;
      case 15:
         shift = 54;
         break;
      case 16:
         shift = 45;
         break;
      case 17:
         shift = 34;
         break;
      case 18:
         shift = 33;
         break;
      case 19:
         shift = 23;
         break;
      case 20:
         shift = 58;
         break;
      case 21:
         shift = 61;
         break;
      case 22:
         shift = 53;
         break;
      case 23:
         shift = 38;
         break;
      case 24:
         shift = 7;
         break;
      case 25:
         shift = 28;
         break;
      case 26:
         shift = 51;
         break;
      case 27:
         shift = 39;
         break;
      case 28:
         shift = 9;
         break;
      case 29:
         shift = 1;
         break;
      case 30:
         shift = 35;
         break;
      case 31:
         shift = 17;
         break;
      case 32:
         shift = 42;
         break;
      case 33:
         shift = 24;
         break;
      case 34:
         shift = 49;
         break;
      case 35:
         shift = 2;
         break;
      case 36:
         shift = 8;
         break;
      case 37:
         shift = 55;
         break;
      case 38:
         shift = 47;
         break;
      case 39:
         shift = 10;
         break;
      case 40:
         shift = 6;
         break;
      case 41:
         shift = 50;
         break;
      case 42:
         shift = 4;
         break;
      case 43:
         shift = 21;
         break;
      case 44:
         shift = 5;
         break;
      case 45:
         shift = 14;
         break;
      case 46:
         shift = 60;
         break;
      case 47:
         shift = 22;
         break;
      case 48:
         shift = 41;
         break;
      case 49:
         shift = 26;
         break;
      case 50:
         shift = 37;
         break;
      case 51:
         shift = 36;
         break;
      case 52:
         shift = 19;
         break;
      case 53:
         shift = 63;
         break;
      case 54:
         shift = 57;
         break;
      case 55:
         shift = 15;
         break;
      case 56:
         shift = 25;
         break;
      case 57:
         shift = 56;
         break;
      case 58:
         shift = 0;
         break;
      case 59:
         shift = 30;
         break;
      case 60:
         shift = 18;
         break;
      case 61:
         shift = 52;
         break;
      case 62:
         shift = 46;
         break;
      default:
         shift = 40;
         break;
      }

      int[] keyParts = new int[6];
      for (int i = 0; i < 6; ++i) {
         int part = (int) (key >>> 7 * (5 - i) & 127L) - shift;
         if (part < 0) {
            part += 128;
         }

         keyParts[i] = part;
      }

      char[] chars = ((String) cached).toCharArray();
      for (int i = 0; i < chars.length; ++i) {
         int part = keyParts[i % keyParts.length];
         if (part == 0) {
            break;
         }

         chars[i] ^= part;
      }

      cachedStrings[index] = new String(chars);
      return index;
   }

   private static CallSite bootstrapSite(MethodHandles.Lookup lookup, String kind, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle0().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, kind, type), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(kind).append(" : ").append(type.toString()).toString(), e);
      }
   }

   private static Field findDeclaredField(Class type, String name, Class fieldType) {
      for (Field field : type.getDeclaredFields()) {
         if (field.getName().equals(name) && field.getType() == fieldType) {
            return field;
         }
      }

      return null;
   }

   static {
      initTables();
   }

   private static void initTables() {
      Object[] values = cachedValues;
      values[0] = "";
      values[1] = int.class;
      cachedStrings[1] = "java/lang/Integer";
      values[2] = "";
      values[3] = "";
      values[4] = "";
   }

   @Override
   public void pause() {
      this.renderRadar(true);
   }

   private void renderRadar(boolean docked) {
      FontRenderer2 font = AppController2.instance.getPhysicsEngine().getFont(1.0D);
      double x = this.getGear();
      double y = (float) ((float) this.getRpm() - (docked ? this.owner.getHeader().getHeight() : -2.0D));
      VersionedPrefs player = PlayerState.getSettings();
      ShapeHandle world = PlayerState.getStats();
      if (!world.isNull() && !player.isNull()) {
         List entities = world.getShapeList();
         EspModule2 esp = EspModule2.getInstance();
         if (esp.modeSelector.getAngle() == esp.modeA) {
            boolean blendEnabled = GL11.glIsEnabled(3042);
            double size = esp.boxSize.getValue();
            double radius = size / 2.0D;
            double scale = esp.scale.getValue();
            double dotSize = esp.dotSize.getValue();
            boolean squareStyle = esp.styleSelector.getAngle() == esp.styleOptionA;
            if (esp.boxEnabled.getAngle()) {
               if (squareStyle) {
                  RenderUtil.drawDefaultShadowRect(x, y, size, size, new Color(-1877995504, true), false, 3.0F, 1.0F);
               } else {
                  RenderUtil.drawBox(x, y, 0.0D, size, 0.0D, 0.0D, 0.0D, 0.5D);
               }
            }

            if (esp.outlineEnabled.getAngle()) {
               x -= 0.5D;
               y -= 0.5D;
               RenderUtil.drawRect(x + size / 2.0D - 0.5D, y + 0.5D, x + size / 2.0D + 0.5D, y + size - 0.5D, new Color(-10132123, true));
               RenderUtil.drawRect(x + 0.5D, y + size / 2.0D - 0.5D, x + size - 0.5D, y + size / 2.0D + 0.5D, new Color(-10132123, true));
            }

            if (esp.boxEnabled.getAngle() && squareStyle) {
               if (AppController2.instance.getRenderer().accentColor.isRainbow()) {
                  RenderUtil.drawDefaultShadowRect(x + 1.0D, y + 0.5D, 2.0D, 1.5D, AppController2.instance.getRenderer().accentColor.getColor(), false, 1.0F, 1.0F);
                  Color color = AppController2.instance.getRenderer().accentColor.getColor();
                  float[] hsb = new float[3];
                  Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), hsb);
                  float hue = hsb[0];
                  Color segmentColor = color;

                  // header bar drawn as a hue gradient
                  for (float offset = 2.0F; offset < size - 2.0D; offset += 1.0F) {
                     segmentColor = ColorUtils.fromHsb(hue, 0.9F, 1.0F);
                     hue = (float) (hue + 0.005D);
                     RenderUtil.drawSolidRect(x + offset, y + 0.1D, 1.0D, 1.75D, segmentColor);
                  }

                  RenderUtil.drawDefaultShadowRect(x + size - 3.0D, y + 0.5D, 2.0D, 1.5D, segmentColor, false, 1.0F, 1.0F);
               } else {
                  RenderUtil.drawDefaultShadowRect(x + 1.0D, y + 0.5D, size - 2.0D, 1.5D, AppController2.instance.getRenderer().accentColor.getColor(), false, 1.0F, 1.0F);
               }

               MutableColor borderColor = new MutableColor(Palette2.accent);
               borderColor.setAlpha(100);
               RenderUtil.drawRoundedOutline(x, y, size, size, borderColor, 3.0F, 1.0F, 1.0F);
            }

            for (Object entity : entities) {
               if (entity != player.getEntity()) {
                  MotionHandle target = new MotionHandle(entity);
                  double playerX = player.getPrevX() + (player.getX() - player.getPrevX()) * PlayerState.getLook().getPartialTicks();
                  double playerZ = player.getPrevZ() + (player.getZ() - player.getPrevZ()) * PlayerState.getLook().getPartialTicks();
                  double targetX = target.getPrevX() + (target.getX() - target.getPrevX()) * PlayerState.getLook().getPartialTicks();
                  double targetZ = target.getPrevZ() + (target.getZ() - target.getPrevZ()) * PlayerState.getLook().getPartialTicks();
                  double deltaX = targetX - playerX;
                  double deltaZ = targetZ - playerZ;
                  double centerX = x + radius;
                  double centerY = y + radius;
                  float cos = (float) Math.cos(player.getYaw() * 0.017453292519943295D);
                  float sin = (float) Math.sin(player.getYaw() * 0.017453292519943295D);
                  double offsetX = -(deltaX * cos + deltaZ * sin) * scale;
                  double offsetY = -(deltaZ * cos - deltaX * sin) * scale;
                  double dotX;
                  double dotY;
                  if (squareStyle) {
                     dotX = centerX + (!esp.clampEnabled.getAngle().booleanValue() ? offsetX
                           : MathUtil.clampDouble(offsetX, -radius + dotSize / 2.0D, radius - dotSize / 2.0D));
                     dotY = Math.max(centerY + (!esp.clampEnabled.getAngle().booleanValue() ? offsetY
                           : MathUtil.clampDouble(offsetY, -radius + dotSize / 2.0D, radius - dotSize / 2.0D)), y + 4.0D);
                  } else {
                     if (esp.clampEnabled.getAngle() && Math.sqrt(offsetX * offsetX + offsetY * offsetY) > radius) {
                        float angle = (float) Math.atan2(offsetY, offsetX);
                        offsetX = (float) ((radius - 0.5D) * Math.cos(angle));
                        offsetY = (float) ((radius - 0.5D) * Math.sin(angle));
                     }

                     dotX = centerX + offsetX;
                     dotY = centerY + offsetY;
                  }

                  Color color = Color.WHITE;
                  if (esp.colorSelector.getAngle() == esp.colorOptionB) {
                     color = esp.friendColor.isEffectivelyEnabled();
                  } else if (esp.colorSelector.getAngle() == esp.colorOptionA) {
                     MutableColor teamColor = AppController2.instance.getRenderer().getTeamColor(target, true);
                     if (teamColor != null) {
                        color = teamColor;
                     }
                  } else if (esp.colorSelector.getAngle() == esp.colorOptionC) {
                     color = AppController2.instance.getRenderer().isAlly((EntityHandle2) target) ? esp.allyColor.isEffectivelyEnabled() : esp.enemyColor.isEffectivelyEnabled();
                  }

                  if (AppController2.instance.getProfile().isFriendName(target.getName()) && AppController2.instance.getProfile().friendsEnabled.getValue()) {
                     color = AppController2.instance.getProfile().friendColor.getColor();
                  }

                  if (AppController2.instance.getGameState().isTargetName(target.getName()) && AppController2.instance.getGameState().targetsEnabled.getValue()) {
                     color = AppController2.instance.getGameState().targetColor.getColor();
                  }

                  if (esp.shapeSelector.getAngle() == esp.shapeOptionB) {
                     RenderUtil.drawBorderedRect(dotX - dotSize / 2.0D, dotY - dotSize / 2.0D, dotX + dotSize / 2.0D, dotY + dotSize / 2.0D, 0.5D, color, new Color(1342177280, true));
                  } else {
                     double halfDot = dotSize / 2.0D;
                     RenderUtil.fillRoundedRect(dotX - halfDot, dotY - halfDot, dotSize, 0.5D, color);
                     RenderUtil.drawOutline((float) (dotX - halfDot), (float) (dotY - halfDot), (float) dotSize, 1.0F, 0.75F, new Color(-16777216, true));
                  }
               }
            }

            if (blendEnabled && !GL11.glIsEnabled(3042)) {
               GL11.glEnable(3042);
            }
         } else {
            List targets = new ArrayList<>();
            List seen = new ArrayList<>();
            int maxDistance = esp.maxDistance.getValue().intValue();

            for (Object entity : entities) {
               if (Constants.playerClass.isAssignableFrom(entity.getClass()) && entity != player.getEntity() && !seen.contains(entity)) {
                  MotionHandle target = new MotionHandle(entity);
                  if (maxDistance != 0 && !(player.getDistanceTo(target) <= maxDistance) || AppController2.instance.getRenderer().isIgnored((EntityHandle2) target)) {
                     continue;
                  }

                  targets.add(target);
                  seen.add(entity);
               }
            }

            if (targets.isEmpty()) {
               return;
            }

            targets.sort(new ScoreComparator4(this, player));
            int maxCount = esp.maxCount.getValue().intValue();
            int hidden = 0;
            if (esp.maxCount.getValue().doubleValue() != 0.0D && targets.size() > maxCount) {
               hidden = targets.size() - maxCount;
               targets = targets.subList(0, maxCount);
            }

            int offset = 0;
            for (MotionHandle target : (List<MotionHandle>) targets) {
               int distance = (int) player.getDistanceTo(target);
               String label = distance > 100 ? stringSite0(3402, 307300959602043L) : (distance > 50 ? stringSite1(3403, 307300959602043L) : stringSite2(3404, 307300959602043L));
               String text = String.format("", label, distance);
               if (esp.boxEnabled.getAngle()) {
                  RenderUtil.drawRect(x, y + offset, x + this.getWidth(), y + offset + 10.0D, new Color(20, 20, 20, 180));
                  RenderUtil.drawRect(x, y + offset + 9.5D, x + this.getWidth(), y + offset + 10.0D, new Color(25, 25, 25, 65));
               }

               int nameColor = AppController2.instance.getProfile().isFriend(target) ? AppController2.instance.getProfile().friendColor.getRgb() : (AppController2.instance.getGameState().isTarget(target) ? AppController2.instance.getGameState().targetColor.getRgb() : -1);
               font.drawString(target.getName(), x + 1.0D, y + 2.0D + offset, nameColor);
               font.drawString(text, x + this.getWidth() - font.getStringWidth(text) - 1.0D, y + 2.0D + offset, -1);
               offset += 10;
            }

            if (hidden > 0) {
               if (esp.boxEnabled.getAngle()) {
                  RenderUtil.drawRect(x, y + offset, x + this.getWidth(), y + offset + 10.0D, new Color(20, 20, 20, 180));
                  RenderUtil.drawRect(x, y + offset + 9.5D, x + this.getWidth(), y + offset + 10.0D, new Color(25, 25, 25, 65));
               }

               font.drawString(hidden + stringSite3(3405, 307300959602043L), x + 1.0D, y + 2.0D + offset, -1);
            }
         }
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static MethodHandle bootstrapHandle0() {
      RadarOverlay2.LinkageCell linked = RadarOverlay2.LinkageCell.cells.get(0);
      if (linked == null) {
         try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            linked = RadarOverlay2.LinkageCell.keep(0, lookup.findStatic(RadarOverlay2.class, "", bootstrapType0()), null);
         } catch (ReflectiveOperationException error) {
            linked = RadarOverlay2.LinkageCell.keep(0, null, RadarOverlay2.LinkageCell.failure(error));
         } catch (LinkageError error) {
            linked = RadarOverlay2.LinkageCell.keep(0, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType0() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static String stringSite0(int id, long key) {
      RadarOverlay2.LinkageCell linked = RadarOverlay2.LinkageCell.cells.get(1);
      if (linked == null) {
         try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodHandle bootstrap = bootstrapHandle1();
            Object[] arguments = new Object[]{lookup, "", siteType()};
            linked = RadarOverlay2.LinkageCell.keep(1, RadarOverlay2.LinkageCell.site(bootstrap, arguments), null);
         } catch (LinkageError error) {
            linked = RadarOverlay2.LinkageCell.keep(1, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw RadarOverlay2.LinkageCell.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle1() {
      RadarOverlay2.LinkageCell linked = RadarOverlay2.LinkageCell.cells.get(2);
      if (linked == null) {
         try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            linked = RadarOverlay2.LinkageCell.keep(2, lookup.findStatic(RadarOverlay2.class, "", bootstrapType1()), null);
         } catch (ReflectiveOperationException error) {
            linked = RadarOverlay2.LinkageCell.keep(2, null, RadarOverlay2.LinkageCell.failure(error));
         } catch (LinkageError error) {
            linked = RadarOverlay2.LinkageCell.keep(2, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType1() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType siteType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static String stringSite1(int id, long key) {
      RadarOverlay2.LinkageCell linked = RadarOverlay2.LinkageCell.cells.get(3);
      if (linked == null) {
         try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodHandle bootstrap = bootstrapHandle1();
            Object[] arguments = new Object[]{lookup, "", siteType()};
            linked = RadarOverlay2.LinkageCell.keep(3, RadarOverlay2.LinkageCell.site(bootstrap, arguments), null);
         } catch (LinkageError error) {
            linked = RadarOverlay2.LinkageCell.keep(3, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw RadarOverlay2.LinkageCell.pass(thrown);
      }
   }

   private static String stringSite2(int id, long key) {
      RadarOverlay2.LinkageCell linked = RadarOverlay2.LinkageCell.cells.get(4);
      if (linked == null) {
         try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodHandle bootstrap = bootstrapHandle1();
            Object[] arguments = new Object[]{lookup, "", siteType()};
            linked = RadarOverlay2.LinkageCell.keep(4, RadarOverlay2.LinkageCell.site(bootstrap, arguments), null);
         } catch (LinkageError error) {
            linked = RadarOverlay2.LinkageCell.keep(4, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw RadarOverlay2.LinkageCell.pass(thrown);
      }
   }

   private static String stringSite3(int id, long key) {
      RadarOverlay2.LinkageCell linked = RadarOverlay2.LinkageCell.cells.get(5);
      if (linked == null) {
         try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodHandle bootstrap = bootstrapHandle1();
            Object[] arguments = new Object[]{lookup, "", siteType()};
            linked = RadarOverlay2.LinkageCell.keep(5, RadarOverlay2.LinkageCell.site(bootstrap, arguments), null);
         } catch (LinkageError error) {
            linked = RadarOverlay2.LinkageCell.keep(5, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw RadarOverlay2.LinkageCell.pass(thrown);
      }
   }

   private static final class LinkageCell {
      static final AtomicReferenceArray<RadarOverlay2.LinkageCell> cells;
      final Object value;
      final LinkageError error;

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static RadarOverlay2.LinkageCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new RadarOverlay2.LinkageCell(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }

            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }

            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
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
         throw (T) thrown;
      }

      static {
         cells = new AtomicReferenceArray<>(6);
      }
   }
}
