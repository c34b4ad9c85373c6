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

public class EspModule2 extends DraggableWindow {
   public final SettingsModule modeA;
   public final SettingsModule modeB;
   public final ChoiceGroup modeSelector;
   public final BoundedSlider boxSize;
   public final BoundedSlider dotSize;
   public final BoundedSlider scale;
   public final BoundedSlider maxDistance;
   public final BoundedSlider maxCount;
   public final SettingsModule colorOptionA;
   public final SettingsModule colorOptionB;
   public final SettingsModule colorOptionC;
   public final ChoiceGroup colorSelector;
   public final SettingsModule shapeOptionA;
   public final SettingsModule shapeOptionB;
   public final ChoiceGroup shapeSelector;
   public final SettingsModule styleOptionA;
   public final SettingsModule styleOptionB;
   public final ChoiceGroup styleSelector;
   public final ColorProperty friendColor;
   public final ColorProperty allyColor;
   public final ColorProperty enemyColor;
   public final BooleanOption outlineEnabled;
   public final BooleanOption boxEnabled;
   public final BooleanOption clampEnabled;
   private static EspModule2 instance;
   private static final Object[] resolvedMembers = new Object[5];
   private static final String[] decodedNames = new String[5];

   public EspModule2() {
      super(Strings.get(2899), true);
      this.modeA = new SettingsModule(decodeText0(2900, 342674135361048L));
      this.modeB = new SettingsModule(decodeText1(2901, 342674135361048L));
      this.modeSelector = ChoiceGroup.create(this, decodeText2(2902, 342674135361048L), this.modeA, this.modeA, this.modeB);
      this.boxSize = BoundedSlider.createWithSuffix(this, decodeText3(2903, 342674135361048L), decodeText4(2904, 342674135361048L), "", 25.0D, 110.0D, 500.0D, decodeText5(2905, 342674135361048L));
      this.dotSize = BoundedSlider.createWithStepAndSuffix(this, decodeText6(2906, 342674135361048L), decodeText7(2907, 342674135361048L), "", 0.5D, 3.0D, 10.0D, 0.1D, decodeText8(2908, 342674135361048L));
      this.scale = BoundedSlider.createWithStepAndSuffix(this, decodeText9(2909, 342674135361048L), decodeText10(2910, 342674135361048L), "", 0.1D, 0.5D, 5.0D, 0.01D, decodeText11(2911, 342674135361048L));
      this.maxDistance = BoundedSlider.createWithStepAndSuffix(this, decodeText12(2912, 342674135361048L), decodeText13(2913, 342674135361048L), decodeText14(2914, 342674135361048L), 0.0D, 0.0D, 100.0D, 5.0D, decodeText15(2915, 342674135361048L));
      this.maxCount = BoundedSlider.createWithStepAndSuffix(this, decodeText16(2916, 342674135361048L), decodeText17(2917, 342674135361048L), "", 0.0D, 25.0D, 50.0D, 1.0D, decodeText18(2918, 342674135361048L));
      this.colorOptionA = new SettingsModule(decodeText19(2919, 342674135361048L));
      this.colorOptionB = new SettingsModule(decodeText20(2920, 342674135361048L));
      this.colorOptionC = new SettingsModule(decodeText21(2921, 342674135361048L));
      this.colorSelector = ChoiceGroup.create(this, decodeText22(2922, 342674135361048L), decodeText23(2923, 342674135361048L), "", this.colorOptionA, this.colorOptionA, this.colorOptionB, this.colorOptionC);
      this.shapeOptionA = new SettingsModule(decodeText24(2924, 342674135361048L));
      this.shapeOptionB = new SettingsModule(decodeText25(2925, 342674135361048L));
      this.shapeSelector = ChoiceGroup.create(this, decodeText26(2926, 342674135361048L), decodeText27(2927, 342674135361048L), "", this.shapeOptionA, this.shapeOptionA, this.shapeOptionB);
      this.styleOptionA = new SettingsModule(decodeText28(2928, 342674135361048L));
      this.styleOptionB = new SettingsModule(decodeText29(2929, 342674135361048L));
      this.styleSelector = ChoiceGroup.create(this, decodeText30(2930, 342674135361048L), this.styleOptionA, this.styleOptionA, this.styleOptionB);
      this.friendColor = ColorProperty.fromColor(this, decodeText31(2931, 342674135361048L), Color.WHITE);
      this.allyColor = ColorProperty.fromColor(this, decodeText32(2932, 342674135361048L), Color.GREEN);
      this.enemyColor = ColorProperty.fromColor(this, decodeText33(2933, 342674135361048L), Color.RED);
      this.outlineEnabled = BooleanOption.create(this, decodeText34(2934, 342674135361048L), true, decodeText35(2935, 342674135361048L));
      this.boxEnabled = BooleanOption.create(this, decodeText36(2936, 342674135361048L), true, decodeText37(2937, 342674135361048L));
      this.clampEnabled = BooleanOption.create(this, decodeText38(2938, 342674135361048L), true, decodeText39(2939, 342674135361048L));
      this.setOpen(false);
      this.setHighlighted(true);
      this.modeSelector.addRules(this.modeA, this.boxSize, this.scale, this.colorSelector, this.styleSelector, this.shapeSelector, this.dotSize, this.outlineEnabled, this.clampEnabled);
      this.modeSelector.addRules(this.modeB, this.maxDistance, this.maxCount);
      this.colorSelector.addRules(this.colorOptionB, this.friendColor);
      this.colorSelector.addRules(this.colorOptionC, this.allyColor, this.enemyColor);
      this.getChildList().add(this.modeSelector.toNode());
      this.getChildList().add(this.colorSelector.toNode());
      this.getChildList().add(this.friendColor.toNode());
      this.getChildList().add(this.allyColor.toNode());
      this.getChildList().add(this.enemyColor.toNode());
      this.getChildList().add(this.styleSelector.toNode());
      this.getChildList().add(this.shapeSelector.toNode());
      this.getChildList().add(this.dotSize.toNode());
      this.getChildList().add(this.boxSize.toNode());
      this.getChildList().add(this.scale.toNode());
      this.getChildList().add(this.boxEnabled.toNode());
      this.getChildList().add(this.maxDistance.toNode());
      this.getChildList().add(this.maxCount.toNode());
      this.getChildList().add(this.outlineEnabled.toNode());
      this.getChildList().add(this.clampEnabled.toNode());
      this.setScale(130.0D);
      this.setOpacity(20.0D);
      this.setDraggable(true);
      this.setToggleVisible(false);
      instance = this;
   }

   private static Object bootstrapInvoke(MethodHandles.Lookup callerClass, MutableCallSite cs, String name, MethodType type, Object... args) {
      try {
         MethodHandle target = resolveHandle(callerClass, cs, name, type, (Long)args[args.length - 1]);
         cs.setTarget(MethodHandles.explicitCastArguments(target, type));
         return target.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static CallSite createCallSite(MethodHandles.Lookup callerClass, String name, MethodType type) {
      MutableCallSite cs = new MutableCallSite(type);

      try {
         MethodHandle bootstrap = bootstrapHandle1().asCollector(Object[].class, type.parameterCount());
         MethodHandle target = MethodHandles.insertArguments(bootstrap, 0, callerClass, cs, name, type);
         cs.setTarget(MethodHandles.explicitCastArguments(target, type));
         return cs;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   private static MethodHandle resolveHandle(MethodHandles.Lookup callerClass, MutableCallSite cs, String name, MethodType type, long key) {
      char op = name.charAt(0);
      Method method = null;
      Field field = null;

      try {
         MethodHandle handle;
         if (op != 200 && op != 231 && op != 90 && op != 248) {
            method = resolveMethod(key);
            Class ownerClass = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (op == 250) {
               handle = callerClass.findVirtual(ownerClass, memberName, methodType);
            } else if (op == 194) {
               handle = callerClass.findStatic(ownerClass, memberName, methodType);
            } else {
               handle = callerClass.findSpecial(ownerClass, memberName, methodType, ownerClass);
            }
         } else {
            field = resolveField(key);
            Class ownerClass = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            if (op == 200) {
               handle = callerClass.findGetter(ownerClass, memberName, fieldType);
            } else if (op == 231) {
               handle = callerClass.findSetter(ownerClass, memberName, fieldType);
            } else if (op == 90) {
               handle = callerClass.findStaticGetter(ownerClass, memberName, fieldType);
            } else {
               handle = callerClass.findStaticSetter(ownerClass, memberName, fieldType);
            }
         }

         handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
         return handle;
      } catch (Exception e) {
         String cause = "";
         String loc = "";
         cause = cause + e.getClass().getName();
         loc = " : ";
         if (field != null) {
            loc = loc + field.toString();
         } else if (method != null) {
            loc = loc + method.toString();
         } else {
            loc = loc + " null ";
         }

         loc = loc + " : ";
         loc = loc + e.toString();
         throw new RuntimeException(cause + loc);
      }
   }

   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();

      for(int i = 0; i < fields.length; ++i) {
         if (fields[i].getName().equals(name) && fields[i].getType() == type) {
            return fields[i];
         }
      }

      return null;
   }

   @Override
   public void reset() {
      super.reset();
      if (this.modeSelector.getAngle() == this.modeA) {
         this.setScale(130.0D);
      } else {
         this.setScale(100.0D);
      }

      this.setOpacity(20.0D);
   }

   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int argCount, Class[] argTypes) {
      Method[] methods = owner.getDeclaredMethods();

      for(int i = 0; i < methods.length; ++i) {
         if (methods[i].getName().equals(name) && methods[i].getReturnType() == returnType) {
            label45: {
               Class[] paramTypes = methods[i].getParameterTypes();
               if (paramTypes.length == argCount) {
                  for(int j = 0; j < argCount; ++j) {
                     if (paramTypes[j] != argTypes[j]) {
                        break label45;
                     }
                  }

                  return methods[i];
               }
            }
         }
      }

      return null;
   }

   private static void initStringTables() {
      resolvedMembers[0] = "";
      resolvedMembers[1] = Integer.TYPE;
      decodedNames[1] = "java/lang/Integer";
      resolvedMembers[2] = "";
      resolvedMembers[3] = "";
      resolvedMembers[4] = "";
   }

   @Override
   public void setVisible(boolean visible) {
      super.setVisible(visible);
      if (!this.isContentVisible() && this.isEnabled()) {
         FontRenderer2 fontRenderer = AppController2.instance.getRenderer().getFont(1.0D);
         this.setOpacity(AppController2.instance.getWorld().hud.getOpacity());
         double scale = this.getInnerPanel().getScale();
         double panelX = this.getInnerPanel().getX() + (visible ? -20 : 0);
         VersionedPrefs trackedPlayer = PlayerState.getSettings();
         ShapeHandle list = PlayerState.getStats();
         if (list.isEmpty()) return;
         if (trackedPlayer.isDisabled()) return;
         List entities = list.getShapeList();
         if (this.modeSelector.getAngle() == this.modeA) {
            boolean wasBlendEnabled = GL11.glIsEnabled(3042);
            double size = this.boxSize.getAngle();
            double half = size / 2.0D;
            double boxSize = this.scale.getAngle();
            double dotSize = this.dotSize.getAngle();
            boolean rounded = this.styleSelector.getAngle() == this.styleOptionA;
            if (this.boxEnabled.getAngle()) {
               if (rounded) {
                  RenderUtil.drawBorderedRect(scale, panelX, scale + size, panelX + size, 2.0D, new Color(-2145509859, true), new Color(-1308622848, true));
               } else {
                  RenderUtil.drawBox(scale, panelX, 0.0D, size, 0.0F, 0.0F, 0.0F, 0.5F);
               }
            }

            if (this.outlineEnabled.getAngle()) {
               RenderUtil.drawRect(scale + size / 2.0D - 0.5D, panelX + 0.5D, scale + size / 2.0D + 0.5D, panelX + size - 0.5D, new Color(-1077360440, true));
               RenderUtil.drawRect(scale + 0.5D, panelX + size / 2.0D - 0.5D, scale + size - 0.5D, panelX + size / 2.0D + 0.5D, new Color(-1077360440, true));
            }

            for (Object obj : entities) {
               if (obj == trackedPlayer.getEntity()) {
                  continue;
               }

               MotionHandle entityPlayerSecond = new MotionHandle(obj);
               double localX = trackedPlayer.getLastX() + (trackedPlayer.getTargetX() - trackedPlayer.getLastX()) * PlayerState.getLook().getPartialTicks();
               double localZ = trackedPlayer.getX() + (trackedPlayer.getMotionY() - trackedPlayer.getX()) * PlayerState.getLook().getPartialTicks();
               double targetX = entityPlayerSecond.getLastX() + (entityPlayerSecond.getTargetX() - entityPlayerSecond.getLastX()) * PlayerState.getLook().getPartialTicks();
               double targetZ = entityPlayerSecond.getX() + (entityPlayerSecond.getMotionY() - entityPlayerSecond.getX()) * PlayerState.getLook().getPartialTicks();
               double deltaX = targetX - localX;
               double deltaZ = targetZ - localZ;
               double centerX = scale + half;
               double centerY = panelX + half;
               // yaw in degrees to radians
               float cosYaw = (float)Math.cos(trackedPlayer.getYaw() * 0.017453292519943295);
               float sinYaw = (float)Math.sin(trackedPlayer.getYaw() * 0.017453292519943295);
               double relativeX = -(deltaX * cosYaw + deltaZ * sinYaw) * boxSize;
               double relativeZ = -(deltaZ * cosYaw - deltaX * sinYaw) * boxSize;
               double x;
               double z;
               if (rounded) {
                  x = centerX + (this.clampEnabled.getAngle() ? MathUtil.clampDouble(relativeX, -half + dotSize / 2.0D, half - dotSize / 2.0D) : relativeX);
                  z = centerY + (this.clampEnabled.getAngle() ? MathUtil.clampDouble(relativeZ, -half + dotSize / 2.0D, half - dotSize / 2.0D) : relativeZ);
               } else {
                  // keep the dot on the edge of the round radar
                  if (this.clampEnabled.getAngle() && Math.sqrt(relativeX * relativeX + relativeZ * relativeZ) > half) {
                     float angle = (float)Math.atan2(relativeZ, relativeX);
                     relativeX = (float)((half - 0.5D) * Math.cos(angle));
                     relativeZ = (float)((half - 0.5D) * Math.sin(angle));
                  }

                  x = centerX + relativeX;
                  z = centerY + relativeZ;
               }

               Color drawColor = Color.WHITE;
               if (this.colorSelector.getAngle() == this.colorOptionB) {
                  drawColor = this.friendColor.isEffectivelyEnabled();
               } else if (this.colorSelector.getAngle() == this.colorOptionA) {
                  Color color = AppController2.instance.getWorld().getColorFor(entityPlayerSecond);
                  drawColor = color == null ? drawColor : color;
               } else if (this.colorSelector.getAngle() == this.colorOptionC) {
                  drawColor = AppController2.instance.getWorld().isAllied((EntityHandle2)entityPlayerSecond) ? this.allyColor.isEffectivelyEnabled() : this.enemyColor.isEffectivelyEnabled();
               }

               if (AppController2.instance.getLocalState().isFriend(entityPlayerSecond.getDisplayName()) && AppController2.instance.getLocalState().filterFriends.getAngle()) {
                  drawColor = AppController2.instance.getLocalState().friendColorOption.isEffectivelyEnabled();
               }

               if (AppController2.instance.getTargetManager().isTargeted(entityPlayerSecond.getDisplayName()) && AppController2.instance.getTargetManager().targetOption.getAngle()) {
                  drawColor = AppController2.instance.getTargetManager().targetColorOption.isEffectivelyEnabled();
               }

               if (this.shapeSelector.getAngle() == this.shapeOptionB) {
                  RenderUtil.drawBorderedRect(x - dotSize / 2.0D, z - dotSize / 2.0D, x + dotSize / 2.0D, z + dotSize / 2.0D, 0.5D, drawColor, new Color(-16777216, true));
               } else {
                  RenderUtil.drawBox(x - dotSize / 2.0D / 2.0D, z - dotSize / 2.0D / 2.0D, 0.0D, dotSize / 2.0D, drawColor.getRed() / 255.0F, drawColor.getGreen() / 255.0F, drawColor.getBlue() / 255.0F, drawColor.getAlpha() / 255.0F);
               }
            }

            if (wasBlendEnabled && !GL11.glIsEnabled(3042)) {
               GL11.glEnable(3042);
            }
         } else {
            List entryEntities = new ArrayList();
            List entries = new ArrayList();
            int maxDist = this.maxDistance.getAngle().intValue();

            for (Object obj : entities) {
               if (ClassRefs.playerClass.isAssignableFrom(obj.getClass()) && obj != trackedPlayer.getEntity() && !entries.contains(obj)) {
                  MotionHandle remotePlayerX = new MotionHandle(obj);
                  if (maxDist != 0 && !(trackedPlayer.distanceTo(remotePlayerX) <= maxDist)) {
                     continue;
                  }

                  if (AppController2.instance.getWorld().isTargeted((EntityHandle2)remotePlayerX)) {
                     continue;
                  }

                  entryEntities.add(remotePlayerX);
                  entries.add(obj);
               }
            }

            if (entryEntities.isEmpty()) {
               return;
            }

            entryEntities.sort(new EntryComparator(this, trackedPlayer));
            int m = this.maxCount.getAngle().intValue();
            int n = 0;
            if (this.maxCount.getAngle().doubleValue() != 0.0D && entryEntities.size() > m) {
               n = entryEntities.size() - m;
               entryEntities = entryEntities.subList(0, m);
            }

            int startY = 0;

            for (MotionHandle remotePlayerX : (List<MotionHandle>) entryEntities) {
               int dsts = (int)trackedPlayer.distanceTo(remotePlayerX);
               String str = dsts > 100 ? decodeText40(2940, 342674135361048L) : (dsts > 50 ? decodeText41(2941, 342674135361048L) : decodeText42(2942, 342674135361048L));
               String label = String.format("", str, dsts);
               if (this.boxEnabled.getAngle()) {
                  RenderUtil.drawRect(scale, panelX + startY, scale + this.getMaxX(), panelX + startY + 10.0D, new Color(20, 20, 20, 180));
                  RenderUtil.drawRect(scale, panelX + startY + 9.5D, scale + this.getMaxX(), panelX + startY + 10.0D, new Color(25, 25, 25, 65));
               }

               int color = -1;
               if (AppController2.instance.getLocalState().isFriendPlayer(remotePlayerX)) {
                  color = AppController2.instance.getLocalState().friendColorOption.getColor();
               } else if (AppController2.instance.getTargetManager().isTargetedPlayer(remotePlayerX)) {
                  color = AppController2.instance.getTargetManager().targetColorOption.getColor();
               }

               fontRenderer.drawPlainText(remotePlayerX.getDisplayName(), scale + 1.0D, panelX + 2.0D + startY, color);
               fontRenderer.drawPlainText(label, scale + this.getMaxX() - fontRenderer.getTextWidth(label) - 1.0D, panelX + 2.0D + startY, -1);
               startY += 10;
            }

            if (n > 0) {
               if (this.boxEnabled.getAngle()) {
                  RenderUtil.drawRect(scale, panelX + startY, scale + this.getMaxX(), panelX + startY + 10.0D, new Color(20, 20, 20, 180));
                  RenderUtil.drawRect(scale, panelX + startY + 9.5D, scale + this.getMaxX(), panelX + startY + 10.0D, new Color(25, 25, 25, 65));
               }

               fontRenderer.drawPlainText(n + decodeText43(2943, 342674135361048L), scale + 1.0D, panelX + 2.0D + startY, -1);
            }
         }
      }
   }

   private Color blendColors(Color first, Color second, double weight) {
      float firstWeight = (float)weight;
      float secondWeight = 1.0F - firstWeight;
      float[] firstRgb = new float[3];
      float[] secondRgb = new float[3];
      first.getColorComponents(firstRgb);
      second.getColorComponents(secondRgb);
      float red = firstRgb[0] * firstWeight + secondRgb[0] * secondWeight;
      float green = firstRgb[1] * firstWeight + secondRgb[1] * secondWeight;
      float blue = firstRgb[2] * firstWeight + secondRgb[2] * secondWeight;
      if (red < 0.0F) {
         red = 0.0F;
      } else if (red > 255.0F) {
         red = 255.0F;
      }

      if (green < 0.0F) {
         green = 0.0F;
      } else if (green > 255.0F) {
         green = 255.0F;
      }

      if (blue < 0.0F) {
         blue = 0.0F;
      } else if (blue > 255.0F) {
         blue = 255.0F;
      }

      try {
         return new Color(red, green, blue);
      } catch (IllegalArgumentException e) {
         return Color.RED;
      }
   }

   private int[] findKeyframeIndices(float[] fractions, float progress) {
      int index = 0;

      for(index = 0; index < fractions.length && fractions[index] <= progress; ++index) {
         ;
      }

      if (index >= fractions.length) {
         index = fractions.length - 1;
      }

      return new int[]{index - 1, index};
   }

   private Color interpolateColor(float[] fractions, Color[] colors, float progress) {
      Color result = Color.RED;
      if (fractions != null && colors != null && fractions.length == colors.length) {
         int[] indices = this.findKeyframeIndices(fractions, progress);
         float[] range = new float[]{fractions[indices[0]], fractions[indices[1]]};
         Color[] rangeColors = new Color[]{colors[indices[0]], colors[indices[1]]};
         float span = range[1] - range[0];
         float position = (progress - range[0]) / span;
         result = this.blendColors(rangeColors[0], rangeColors[1], 1.0F - position);
      }

      return result;
   }

   private static int decodeSlot(long packed) {
      int idx = (int)(packed >>> 46);
      if (decodedNames[idx] != null) {
         return idx;
      } else {
         Object cached = resolvedMembers[idx];
         if (!(cached instanceof String)) {
            return idx;
         } else {
            int key = 0;
            switch((int)(packed >>> 42 & 63L)) {
               case 0 -> key = 50;
               case 1 -> key = 37;
               case 2 -> key = 7;
               case 3 -> key = 53;
               case 4 -> key = 32;
               case 5 -> key = 12;
               case 6 -> key = 17;
               case 7 -> key = 2;
               case 8 -> key = 1;
               case 9 -> key = 27;
               case 10 -> key = 57;
               case 11 -> key = 22;
               case 12 -> key = 31;
               case 13 -> key = 40;
               case 14 -> key = 59;
               case 15 -> key = 23;
               case 16 -> key = 55;
               case 17 -> key = 30;
               case 18 -> key = 51;
               case 19 -> key = 3;
               case 20 -> key = 49;
               case 21 -> key = 62;
               case 22 -> key = 58;
               case 23 -> key = 13;
               case 24 -> key = 19;
               case 25 -> key = 8;
               case 26 -> key = 60;
               case 27 -> key = 0;
               case 28 -> key = 45;
               case 29 -> key = 18;
               case 30 -> key = 21;
               case 31 -> key = 56;
               case 32 -> key = 44;
               case 33 -> key = 39;
               case 34 -> key = 35;
               case 35 -> key = 11;
               case 36 -> key = 33;
               case 37 -> key = 38;
               case 38 -> key = 4;
               case 39 -> key = 48;
               case 40 -> key = 52;
               case 41 -> key = 47;
               case 42 -> key = 54;
               case 43 -> key = 5;
               case 44 -> key = 43;
               case 45 -> key = 6;
               case 46 -> key = 24;
               case 47 -> key = 34;
               case 48 -> key = 15;
               case 49 -> key = 14;
               case 50 -> key = 26;
               case 51 -> key = 63;
               case 52 -> key = 61;
               case 53 -> key = 36;
               case 54 -> key = 20;
               case 55 -> key = 28;
               case 56 -> key = 9;
               case 57 -> key = 16;
               case 58 -> key = 10;
               case 59 -> key = 42;
               case 60 -> key = 41;
               case 61 -> key = 29;
               case 62 -> key = 46;
               default -> key = 25;
            }

            int[] keys = new int[6];

            for(int ki = 0; ki < 6; ++ki) {
               int shift = 7 * (5 - ki);
               int kv = (int)(packed >>> shift & 127L) - key;
               if (kv < 0) {
                  kv += 128;
               }

               keys[ki] = kv;
            }

            char[] chars = ((String)cached).toCharArray();

            for(int ci = 0; ci < chars.length; ++ci) {
               int klen = keys[ci % keys.length];
               if (klen == 0) {
                  break;
               }

               chars[ci] = (char)(chars[ci] ^ klen);
            }

            decodedNames[idx] = new String(chars);
            return idx;
         }
      }
   }

   private static Method resolveMethod(long packed) {
      int idx = decodeSlot(packed);
      Object cached = resolvedMembers[idx];
      if (!(cached instanceof String)) {
         return (Method)cached;
      } else {
         String desc = decodedNames[idx];
         int pos = desc.indexOf(8);
         Class ownerClass = resolveClass(Long.parseLong(desc.substring(0, pos), 36));
         ++pos;
         int end = desc.indexOf(8, pos);
         String methodName = desc.substring(pos, end);
         // one separator-terminated type id per argument, the last one is the return type
         int count = -1;

         for(int n = end; n > -1; n = desc.indexOf(8, n)) {
            ++count;
            ++n;
         }

         Class returnClass = null;
         int argCount = count - 1;
         Class[] argTypes = new Class[argCount];
         pos = end + 1;

         for(int i = 0; i < count; ++i) {
            int sep = desc.indexOf(8, pos);
            Class argClass = resolveClass(Long.parseLong(desc.substring(pos, sep), 36));
            if (i == count - 1) {
               returnClass = argClass;
            } else {
               argTypes[i] = argClass;
            }

            pos = sep + 1;
         }

         Class cls = ownerClass;

         while(true) {
            Method found = findDeclaredMethod(cls, methodName, returnClass, argCount, argTypes);
            if (found != null) {
               resolvedMembers[idx] = found;
               return found;
            }

            if (cls.getName().equals("java.lang.Object")) {
               break;
            }

            cls = cls.getSuperclass();
            if (cls == null) {
               cls = resolveClass(228608333734083L);
               break;
            }
         }

         cls = ownerClass;

         while(true) {
            Class[] ifaces = cls.getInterfaces();
            if (ifaces != null) {
               for(int ii = 0; ii < ifaces.length; ++ii) {
                  Method found = findInheritedMethod(ifaces[ii], methodName, returnClass, argCount, argTypes);
                  if (found != null) {
                     resolvedMembers[idx] = found;
                     return found;
                  }
               }
            }

            if (cls.getName().equals("java.lang.Object")) {
               StringBuffer err = new StringBuffer();
               err.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(returnClass.getName()).append(' ').append(methodName).append('(');

               for(int i = 0; i < argCount; ) {
                  err.append(argTypes[i].getName());
                  if (++i < argCount) {
                     err.append(", ");
                  }
               }

               err.append(')');
               throw new RuntimeException(err.toString());
            }

            cls = cls.getSuperclass();
            if (cls == null) {
               cls = resolveClass(228608333734083L);
            }
         }
      }
   }

   private static Class resolveClass(long packed) {
      int idx = decodeSlot(packed);
      Object cached = resolvedMembers[idx];

      try {
         if (cached instanceof String) {
            Class cls = Class.forName(decodedNames[idx]);
            resolvedMembers[idx] = cls;
            return cls;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class)cached;
   }

   private static Field findInheritedField(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               field = findInheritedField(interfaces[i], name, type);
               if (field != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   private static Method findInheritedMethod(Class owner, String name, Class returnType, int argCount, Class[] argTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, argCount, argTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               method = findInheritedMethod(interfaces[i], name, returnType, argCount, argTypes);
               if (method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   public static EspModule2 getInstance() {
      return instance;
   }

   private static Field resolveField(long packed) {
      int idx = decodeSlot(packed);
      Object cached = resolvedMembers[idx];
      if (!(cached instanceof String)) {
         return (Field)cached;
      } else {
         String desc = decodedNames[idx];
         int pos = desc.indexOf(8);
         Class ownerClass = resolveClass(Long.parseLong(desc.substring(0, pos), 36));
         ++pos;
         int end = desc.indexOf(8, pos);
         String fieldName = desc.substring(pos, end);
         pos = end + 1;
         Class fieldType = resolveClass(Long.parseLong(desc.substring(pos), 36));
         Class cls = ownerClass;

         while(true) {
            Field found = findDeclaredField(cls, fieldName, fieldType);
            if (found != null) {
               resolvedMembers[idx] = found;
               return found;
            }

            Class[] ifaces = cls.getInterfaces();
            if (ifaces != null) {
               for(int ii = 0; ii < ifaces.length; ++ii) {
                  Field inherited = findInheritedField(ifaces[ii], fieldName, fieldType);
                  if (inherited != null) {
                     resolvedMembers[idx] = inherited;
                     return inherited;
                  }
               }
            }

            if (cls.getName().equals("java.lang.Object")) {
               StringBuffer err = new StringBuffer();
               err.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
               throw new RuntimeException(err.toString());
            }

            cls = cls.getSuperclass();
            if (cls == null) {
               cls = resolveClass(228608333734083L);
            }
         }
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static String decodeText0(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle0() {
      CallLinkage linked = CallLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(EspModule2.class, "", bootstrapType0()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType0() {
      Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType bootstrapType1() {
      Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static String decodeText1(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText2(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText3(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText4(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText5(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(6);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText6(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(7);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText7(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(8);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText8(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(9);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(9, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText9(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(10);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(10, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText10(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(11);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(11, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(11, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText11(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(12);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(12, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(12, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText12(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(13);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(13, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(13, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText13(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(14);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(14, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(14, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText14(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(15);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(15, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(15, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText15(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(16);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(16, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(16, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText16(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(17);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(17, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(17, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText17(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(18);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(18, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(18, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText18(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(19);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(19, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(19, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText19(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(20);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(20, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(20, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText20(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(21);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(21, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(21, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText21(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(22);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(22, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(22, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText22(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(23);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(23, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(23, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText23(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(24);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(24, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(24, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText24(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(25);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(25, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(25, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText25(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(26);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(26, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(26, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText26(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(27);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(27, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(27, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText27(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(28);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(28, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(28, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText28(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(29);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(29, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(29, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText29(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(30);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(30, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(30, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText30(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(31);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(31, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(31, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText31(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(32);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(32, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(32, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText32(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(33);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(33, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(33, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText33(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(34);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(34, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(34, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText34(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(35);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(35, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(35, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText35(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(36);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(36, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(36, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText36(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(37);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(37, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(37, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText37(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(38);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(38, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(38, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText38(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(39);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(39, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(39, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText39(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(40);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(40, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(40, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle1() {
      CallLinkage linked = CallLinkage.cells.get(41);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(41, MethodHandles.lookup().findStatic(EspModule2.class, "", bootstrapType2()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(41, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(41, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType2() {
      Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static String decodeText40(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(42);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(42, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(42, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText41(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(43);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(43, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(43, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText42(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(44);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(44, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(44, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeText43(int slot, long key) {
      CallLinkage linked = CallLinkage.cells.get(45);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(45, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(45, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   static {
      initStringTables();
   }

   private static final class CallLinkage {
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(46);
      final Object value;
      final LinkageError error;

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object result = bootstrap.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)result).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return result;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException error) {
         if (error.getCause() instanceof LinkageError) {
            return (LinkageError)error.getCause();
         } else {
            LinkageError converted = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
               converted = new IllegalAccessError(error.getMessage());
            }

            if (error instanceof NoSuchMethodException) {
               converted = new NoSuchMethodError(error.getMessage());
            }

            if (error instanceof NoSuchFieldException) {
               converted = new NoSuchFieldError(error.getMessage());
            }

            converted.initCause(error.getCause() == null ? error : error.getCause());
            return converted;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
