/*
 * Renders a bordered card for one ConfigEntry: its description wrapped to at most three lines, and
 * an info row with rank and an age in days that cross-fades into two action buttons as a
 * DoubleRange moves between 0 and 16. stop and reset flip the active flag and toggle the border
 * Animator and the range together, tick draws the fading overlays while the range is between its
 * ends, and start draws the card and lays out the buttons on each call. Its displayed strings come
 * from decodeStringN helpers that link one CallSite per helper on first use and then call it with
 * an int and long pair. A second group of static helpers deciphers entries of two small tables,
 * resolves classes, fields and methods from them by reflection, and binds MutableCallSites to the
 * matching MethodHandles on their first call.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The children leftBar and rightBar are registered in the constructor, but start rewrites their
 * positions and visibility on every call, so layout set on them elsewhere does not persist.
 */
public class DaysPanel extends Widget3 {
   /**
    * Source of the created time, id, rank and description; read in the constructor and again in
    * start.
    */
   private ConfigEntry session;
   /**
    * Cached result of wrapText, filled on the first start call and reused afterwards, so the wrap
    * keeps the widget width from that first call.
    */
   private List<String> wrappedLines;
   /**
    * Fixed when the panel is built; the day count is not recomputed later.
    */
   private String daysText;
   /**
    * True after stop until reset sees the pointer outside; both methods check it so each toggles
    * the animations once per change of state.
    */
   private boolean active;
   /**
    * Border colour source, toggled together with progress so the two stay in step; read through
    * getColor in start.
    */
   private Animator pulseAnimation = new Animator(0.15D, Palette2.background, Palette2.highlight);
   /**
    * Slides between 0 and 16: at 0 only the info row is drawn, at 16 only the buttons, and any
    * value between draws both, with fading overlays from tick.
    */
   private DoubleRange progress;
   private HighlightButton leftBar;
   private CaptionedWidget rightBar;
   /**
    * Baseline of the info row, set at the top of start from the current progress value and read by
    * tick and by the button layout, so tick uses the value from the last start call.
    */
   private double textY;
   /**
    * Per-slot storage: a String entry still to be deciphered and resolved, or the resolved Class,
    * Field or Method that replaces it.
    */
   private static final Object[] cachedObjects = new Object[5];
   /**
    * Deciphered text of each slot, filled once by decodeIndex; a non-null entry marks the slot as
    * already deciphered.
    */
   private static final String[] cachedStrings = new String[5];

   static {
      // Must run before any resolve call, since decodeIndex and the resolvers read the tables it
      // fills.
      initTables();
   }

   public DaysPanel(ConfigEntry config) {
      this.progress = new DoubleRange(0.15D, 0.0D, 16.0D);
      this.leftBar = new HighlightButton(decodeString0(4239, 304983930925763L), 0.7D, Palette2.accent);
      this.rightBar = new CaptionedWidget(decodeString1(4240, 304983930925763L), 0.8D, Palette2.accent);
      this.session = config;
      // Whole days between the entry's creation time in milliseconds, as Date takes it, and now;
      // ChronoUnit.DAYS truncates, so 47 hours counts as 1.
      long timeGap = ChronoUnit.DAYS.between((new Date(config.getCreatedTime())).toInstant(), (new Date()).toInstant());
      // Three cases: under one day gets its own text, over 99 a capped text, and 1 to 99 the
      // number with a suffix, so 5 days gives 5 followed by the suffix.
      if (timeGap < 1L) {
         this.daysText = decodeString2(4241, 304983930925763L);
      } else if (timeGap > 99L) {
         this.daysText = decodeString3(4242, 304983930925763L);
      } else {
         this.daysText = timeGap + decodeString4(4243, 304983930925763L);
      }

      // The left button caption is replaced only when the registry already holds an entry with
      // this id.
      if (AppController2.instance.getRegistry().find(config.getId()) != null) {
         this.leftBar.setText(decodeString5(4244, 304983930925763L));
      }

      // Both buttons start in the background colour so they blend into the card until progress
      // reveals them.
      this.leftBar.withColor(Palette2.background);
      this.rightBar.withColor(Palette2.background);
      this.leftBar.setAction(new LogReportTask(this, config));
      this.leftBar.withLabel(decodeString6(4245, 304983930925763L));
      this.rightBar.setAction(new LogAction(this, config));
      this.rightBar.withLabel(decodeString7(4246, 304983930925763L));
      this.addChildren(this.leftBar, this.rightBar);
   }

   @Override
   public void addListener(DynamicLinker10 dynamicLinker10) {
   }

   @Override
   public void pause() {
   }

   @Override
   public void reset() {
      // Acts only while active and once the pointer has left, so it reverses the transition
      // started by stop exactly once.
      if (this.active && !this.containsMouse()) {
         this.pulseAnimation.toggle();
         this.progress.toggle();
         this.active = false;
      }

   }

   @Override
   public void tick() {
      super.tick();
      // Only mid-transition; at either end of the range nothing extra is drawn.
      if (this.progress.getValue() != this.progress.getMax() && this.progress.getValue() != this.progress.getMin()) {
         // Maps 0..16 to 0..1: at 8 both strips get alpha 127, at 12 the text strip gets 191 and
         // the button strip 63.
         double opacity = this.progress.getValue() / 16.0D;
         Color c = ColorUtils.withAlpha(Palette2.background, (int)(255.0D * opacity));
         // Covers the info row, 12 high and starting 5 above textY, with background that grows
         // more opaque as progress rises, fading the text out.
         RenderUtil.drawSolidRect(this.getGear() + 2.0D, this.textY - 5.0D, this.getWidth() - 4.0D, 12.0D, c);
         Color c2 = ColorUtils.withAlpha(Palette2.background, (int)(255.0D * (1.0D - opacity)));
         // Covers the button strip with background that thins as progress rises, fading the
         // buttons in.
         RenderUtil.drawSolidRect(this.getGear() + 2.0D, this.leftBar.getRpm(), this.getWidth() - 4.0D, this.leftBar.getHeight(), c2);
      }

   }

   @Override
   public double getSpeed() {
      return 78.0D;
   }

   @Override
   public double getThrottle() {
      return 72.0D;
   }

   @Override
   public void stop() {
      // Toggles only on the change into active, so repeated calls do not flip the animations back.
      if (!this.active) {
         this.pulseAnimation.toggle();
         this.progress.toggle();
      }

      this.active = true;
   }

   @Override
   public void start() {
      // Two renderers: 0.8 scale for the description lines, 0.7 for the small info-row text.
      FontRenderer2 font = this.createScaledRenderer(0.8D);
      FontRenderer2 smallFont = this.createScaledRenderer(0.7D);
      double size = 6.0D;
      // The info row rises with progress: at 0 it sits 15 above the bottom edge, at 16 it sits 31
      // above, which makes room for the buttons below it.
      this.textY = this.getRpm() + this.getHeight() - 15.0D - this.progress.getValue();
      // Outer rounded rect in the animated border colour, then a background rect 0.5 smaller on
      // each side, which leaves a thin coloured outline.
      RenderUtil.drawRoundedRectSimple(this.getGear() + 1.0D, this.getRpm() + 1.0D, this.getWidth() - 2.0D, this.getHeight() - 2.0D, this.pulseAnimation.getColor());
      RenderUtil.drawRoundedRectSimple(this.getGear() + 1.5D, this.getRpm() + 1.5D, this.getWidth() - 3.0D, this.getHeight() - 3.0D, Palette2.background);
      // The info row is drawn whenever the buttons are not fully shown; the buttons are hidden
      // here and shown again below if progress is above its minimum, so both appear during a
      // transition.
      if (this.progress.getValue() != this.progress.getMax()) {
         this.leftBar.setVisible(false);
         this.rightBar.setVisible(false);
         // Icons are drawn at 6 by 6 and dropped by a quarter of their size so they sit level with
         // the small text at textY.
         double y = this.textY + size / 4.0D;
         // Half the inner width; the middle caption is centred at this x and the days group starts
         // just past it.
         double width = (this.getWidth() - 3.0D) / 2.0D;
         String rankText = "" + this.session.getRank();
         double x = this.getGear() + 10.0D + size / 2.0D;
         RenderUtil.drawStringScaled(decodeString8(4247, 304983930925763L), x, y, size, size, Palette2.mutedText);
         smallFont.drawString(rankText, x + size / 2.0D, this.textY, Palette2.mutedText);
         smallFont.drawCenteredString(decodeString9(4248, 304983930925763L), this.getGear() + width, this.textY, Palette2.mutedText);
         // The days group begins 5 plus the icon size past the midpoint, and its text sits another
         // 6 past the icon.
         x = this.getGear() + width + 5.0D + size;
         RenderUtil.drawStringScaled(decodeString10(4249, 304983930925763L), x, y, size, size, Palette2.mutedText);
         smallFont.drawString(this.daysText, x + 6.0D, this.textY, Palette2.mutedText);
      }

      if (this.progress.getValue() != this.progress.getMin()) {
         this.leftBar.setVisible(true);
         this.rightBar.setVisible(true);
         // Width minus 20 split into 11 slots, 8 for the left button and 3 for the right; at width
         // 130 each slot is 10, giving widths 80 and 30.
         double slotWidth = (this.getWidth() - 20.0D) / 11.0D;
         this.leftBar.setThrottle(this.getGear() + 7.5D);
         // Both buttons sit 6 below the info baseline, which itself moves up as progress rises.
         this.leftBar.setBrake(this.textY + 20.0D - 4.0D - 10.0D);
         this.leftBar.setSteering(16.0D);
         this.leftBar.setSpeed(slotWidth * 8.0D);
         // The right button starts 5 after the left button's right edge, since the left one begins
         // at 7.5.
         this.rightBar.setThrottle(this.getGear() + 12.5D + this.leftBar.getWidth());
         this.rightBar.setBrake(this.textY + 20.0D - 4.0D - 10.0D);
         this.rightBar.setSteering(16.0D);
         this.rightBar.setSpeed(slotWidth * 3.0D);
      }

      // Wrapping happens once; later changes to width or description are not reflected.
      if (this.wrappedLines == null) {
         this.wrappedLines = this.wrapText(font, this.session.getDescription(), new ArrayList());
         StringBuilder stringBuilder = new StringBuilder();

         for(String s : this.wrappedLines) {
            stringBuilder.append(s.replaceAll(decodeString11(4250, 304983930925763L), ""));
         }
      }

      // Description lines start 15 below the top and advance by each line's height plus 5; active
      // switches them to the highlight text colour.
      double lineY = this.getRpm() + 15.0D;

      for(String line : this.wrappedLines) {
         font.drawString(line, this.getGear() + 10.0D, lineY, this.active ? Palette2.highlightText : Palette2.text);
         lineY += font.getStringHeight(line) + 5.0D;
      }

   }

   /**
    * Recursively wraps text into lines narrower than the widget width minus 20, appending to res.
    * A call that finds three lines already present appends a marker to the third and stops, so the
    * result never holds more than three lines. When the text contains the separator it breaks
    * between separated parts, each joined back with a suffix; otherwise it breaks per byte. Each
    * overflow adds the accumulated line and recurses on the text after it.
    */
   private List<String> wrapText(FontRenderer2 fontRenderer2, String text, List<String> res) {
      if (res.size() >= 3) {
         res.set(2, res.get(2) + decodeString12(4251, 304983930925763L));
         return res;
      } else if (fontRenderer2.getStringWidth(text) < this.getWidth() - 20.0D) {
         res.add(text);
         return res;
      } else {
         StringBuilder stringBuilder = new StringBuilder();
         if (text.contains(decodeString13(4252, 304983930925763L))) {
            for(String part : text.split(decodeString14(4253, 304983930925763L))) {
               String s = part + decodeString15(4254, 304983930925763L);
               if (fontRenderer2.getStringWidth(stringBuilder.toString() + s) > this.getWidth() - 20.0D) {
                  res.add(stringBuilder.toString());
                  // The remainder is found by searching text for the added line; if the first part
                  // alone is too wide, the added line is empty and the same text recurses, adding
                  // empty lines until the three-line cap ends it.
                  return this.wrapText(fontRenderer2, text.substring(text.indexOf(stringBuilder.toString()) + stringBuilder.length()), res);
               }

               stringBuilder.append(s);
            }
         } else {
            // Each byte of the platform-default encoding becomes its own one-byte String, so
            // characters that encode to several bytes are measured and added as separate bytes.
            for(byte b : text.getBytes()) {
               String s2 = new String(new byte[]{b});
               if (fontRenderer2.getStringWidth(stringBuilder.toString() + s2) > this.getWidth() - 20.0D) {
                  res.add(stringBuilder.toString());
                  return this.wrapText(fontRenderer2, text.substring(text.indexOf(stringBuilder.toString()) + stringBuilder.length()), res);
               }

               stringBuilder.append(s2);
            }
         }

         // Reached only when no prefix overflowed; the accumulated text is then not added to res.
         return res;
      }
   }

   /**
    * Exact match on name and declared type, using == on Class so subtypes do not match; returns
    * null when the class declares no such field.
    */
   private static Field findDeclaredField(Class<?> c, String name, Class<?> type) {
      for(Field declaredField : c.getDeclaredFields()) {
         if (declaredField.getName().equals(name) && declaredField.getType() == type) {
            return declaredField;
         }
      }

      return null;
   }

   /**
    * Searches the class, then each of its interfaces recursively, depth first; superclasses are
    * not visited here, since resolveField walks them itself.
    */
   private static Field findFieldInHierarchy(Class<?> c, String name, Class<?> type) {
      Field declaredField = findDeclaredField(c, name, type);
      if (declaredField != null) {
         return declaredField;
      } else {
         Class<?>[] allInterfaces = c.getInterfaces();
         if (allInterfaces != null) {
            for(int i = 0; i < allInterfaces.length; ++i) {
               declaredField = findFieldInHierarchy(allInterfaces[i], name, type);
               if (declaredField != null) {
                  return declaredField;
               }
            }
         }

         return null;
      }
   }

   // Entry format: owner class key, field name and field type key, separated by char 8.
   private static Field resolveField(long encoded) {
      // Deciphers the slot text on first use; once resolved, the slot object is the cached Field
      // and the String branch is skipped.
      int index = decodeIndex(encoded);
      Object data = cachedObjects[index];
      if (data instanceof String) {
         String value = cachedStrings[index];
         int end = value.indexOf(8);
         String classNameStr = value.substring(0, end);
         // Class and type keys are base-36 longs that resolveClass turns back into slots of the
         // same tables.
         long classNameKey = Long.parseLong(classNameStr, 36);
         Class<?> owner = resolveClass(classNameKey);
         int start = end + 1;
         end = value.indexOf(8, start);
         String fieldNameStr = value.substring(start, end);
         start = end + 1;
         String fieldTypeStr = value.substring(start);
         long fieldTypeKey = Long.parseLong(fieldTypeStr, 36);
         Class<?> fieldType = resolveClass(fieldTypeKey);
         Class<?> c = owner;

         // Walks from the owner up through its superclasses, checking declared fields and then
         // each interface hierarchy at every level, and caches the first match in the slot.
         while(true) {
            Field field = findDeclaredField(c, fieldNameStr, fieldType);
            if (field != null) {
               cachedObjects[index] = field;
               return field;
            }

            Class<?>[] interfaces = c.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Field result = findFieldInHierarchy(interfaces[i], fieldNameStr, fieldType);
                  if (result != null) {
                     cachedObjects[index] = result;
                     return result;
                  }
               }
            }

            // Reaching Object without a match ends the walk with a RuntimeException naming the
            // owner, the type and the field.
            if (c.getName().equals("java.lang.Object")) {
               StringBuffer sb = new StringBuffer();
               sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldNameStr);
               throw new RuntimeException(sb.toString());
            }

            c = c.getSuperclass();
            // Interfaces have no superclass; the walk then continues from the class resolved from
            // a fixed key.
            if (c == null) {
               c = resolveClass(234911645057953L);
            }
         }
      } else {
         return (Field)data;
      }
   }

   /**
    * Matches name, exact return type, parameter count and each parameter type by identity; the
    * first declared method meeting all of them is returned, otherwise null.
    */
   private static Method findDeclaredMethod(Class<?> c, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
      for(Method declaredMethod : c.getDeclaredMethods()) {
         if (declaredMethod.getName().equals(name) && declaredMethod.getReturnType() == returnType) {
            Class<?>[] paramTypes = declaredMethod.getParameterTypes();
            if (paramTypes.length == parameterCount) {
               boolean paramsOk = true;

               for(int i = 0; i < parameterCount; ++i) {
                  if (paramTypes[i] != parameterTypes[i]) {
                     paramsOk = false;
                     break;
                  }
               }

               if (paramsOk) {
                  return declaredMethod;
               }
            }
         }
      }

      return null;
   }

   /**
    * Same order as findFieldInHierarchy: the class itself, then its interfaces recursively, never
    * superclasses.
    */
   private static Method findMethodInHierarchy(Class<?> c, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
      Method method = findDeclaredMethod(c, name, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      } else {
         Class<?>[] allSuperclasses = c.getInterfaces();
         if (allSuperclasses != null) {
            for(int i = 0; i < allSuperclasses.length; ++i) {
               method = findMethodInHierarchy(allSuperclasses[i], name, returnType, parameterCount, parameterTypes);
               if (method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   // Entry format: owner class key, method name, then parameter type keys and the return type key, each ended by char 8.
   private static Method resolveMethod(long encoded) {
      int index = decodeIndex(encoded);
      Object data = cachedObjects[index];
      if (data instanceof String) {
         String value = cachedStrings[index];
         int end = value.indexOf(8);
         String classNameStr = value.substring(0, end);
         long classNameKey = Long.parseLong(classNameStr, 36);
         Class<?> owner = resolveClass(classNameKey);
         int start = end + 1;
         int nameEnd = value.indexOf(8, start);
         String methodNameStr = value.substring(start, nameEnd);
         // Counts the char-8 separators after the name; an entry with three type keys after the
         // name gives typeCount 3, so two parameters and a return type.
         int typeCount = -1;
         int pos = nameEnd;

         do {
            ++typeCount;
            ++pos;
         } while((pos = value.indexOf(8, pos)) > -1);

         int parameterCount = typeCount - 1;
         Class<?>[] parameterTypes = new Class[parameterCount];
         Class<?> returnType = null;
         start = nameEnd + 1;

         // Every key is resolved into returnType, so after the loop it holds the last key's class;
         // the earlier ones are also stored as parameters.
         for(int x = 0; x < typeCount; ++x) {
            end = value.indexOf(8, start);
            String typeStr = value.substring(start, end);
            long typeKey = Long.parseLong(typeStr, 36);
            returnType = resolveClass(typeKey);
            if (x < parameterCount) {
               parameterTypes[x] = returnType;
            }

            start = end + 1;
         }

         Class<?> c = owner;

         // First pass: declared methods along the superclass chain only.
         while(true) {
            Method method = findDeclaredMethod(c, methodNameStr, returnType, parameterCount, parameterTypes);
            if (method != null) {
               cachedObjects[index] = method;
               return method;
            }

            if (c.getName().equals("java.lang.Object")) {
               break;
            }

            c = c.getSuperclass();
            if (c == null) {
               resolveClass(234911645057953L);
               break;
            }
         }

         c = owner;

         // Second pass: the interface hierarchies of each class on the chain, for methods declared
         // only in interfaces.
         while(true) {
            Class<?>[] interfaces = c.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method result = findMethodInHierarchy(interfaces[i], methodNameStr, returnType, parameterCount, parameterTypes);
                  if (result != null) {
                     cachedObjects[index] = result;
                     return result;
                  }
               }
            }

            if (c.getName().equals("java.lang.Object")) {
               break;
            }

            c = c.getSuperclass();
            if (c == null) {
               c = resolveClass(234911645057953L);
            }
         }

         // No match in either pass throws with a signature-like message: owner, return type, name
         // and the parameter names, comma separated, in parentheses.
         StringBuffer sb = new StringBuffer();
         sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodNameStr).append('(');
         int i = 0;

         while(i < parameterCount) {
            sb.append(parameterTypes[i].getName());
            ++i;
            if (i < parameterCount) {
               sb.append(", ");
            }
         }

         sb.append(')');
         throw new RuntimeException(sb.toString());
      } else {
         return (Method)data;
      }
   }

   /**
    * Loads by name and caches the Class on first use; any loading failure becomes a
    * RuntimeException carrying only the exception text. A slot that already holds a Class is
    * returned without loading.
    */
   private static Class<?> resolveClass(long encoded) {
      int index = decodeIndex(encoded);
      Object data = cachedObjects[index];

      try {
         if (data instanceof String) {
            data = Class.forName(cachedStrings[index]);
            cachedObjects[index] = data;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class<?>)data;
   }

   // Upper bits select the table slot; the rest select a shift and six XOR keys that decipher the slot's text once.
   private static int decodeIndex(long encoded) {
      // Slot index from the top bits; a slot already deciphered, or holding an object that is not
      // a String, is returned at once, so each slot's text is deciphered at most once.
      int index = (int)(encoded >>> 46);
      if (cachedStrings[index] != null) {
         return index;
      }

      Object data = cachedObjects[index];
      if (!(data instanceof String)) {
         return index;
      }

      int shift;
      // Six bits starting at bit 42 pick one of 64 shift values from this fixed table.
      switch ((int)(encoded >>> 42 & 63L)) {
         case 0: shift = 18; break;
         case 1: shift = 47; break;
         case 2: shift = 31; break;
         case 3: shift = 20; break;
         case 4: shift = 2; break;
         case 5: shift = 45; break;
         case 6: shift = 9; break;
         case 7: shift = 49; break;
         case 8: shift = 34; break;
         case 9: shift = 15; break;
         case 10: shift = 30; break;
         case 11: shift = 7; break;
         case 12: shift = 46; break;
         case 13: shift = 32; break;
         case 14: shift = 40; break;
         case 15: shift = 24; break;
         case 16: shift = 28; break;
         case 17: shift = 62; break;
         case 18: shift = 53; break;
         case 19: shift = 5; break;
         case 20: shift = 0; break;
         case 21: shift = 14; break;
         case 22: shift = 35; break;
         case 23: shift = 19; break;
         case 24: shift = 59; break;
         case 25: shift = 10; break;
         case 26: shift = 27; break;
         case 27: shift = 21; break;
         case 28: shift = 37; break;
         case 29: shift = 1; break;
         case 30: shift = 23; break;
         case 31: shift = 57; break;
         case 32: shift = 50; break;
         case 33: shift = 38; break;
         case 34: shift = 60; break;
         case 35: shift = 33; break;
         case 36: shift = 51; break;
         case 37: shift = 11; break;
         case 38: shift = 22; break;
         case 39: shift = 52; break;
         case 40: shift = 17; break;
         case 41: shift = 25; break;
         case 42: shift = 48; break;
         case 43: shift = 44; break;
         case 44: shift = 12; break;
         case 45: shift = 26; break;
         case 46: shift = 42; break;
         case 47: shift = 39; break;
         case 48: shift = 4; break;
         case 49: shift = 6; break;
         case 50: shift = 54; break;
         case 51: shift = 43; break;
         case 52: shift = 3; break;
         case 53: shift = 61; break;
         case 54: shift = 8; break;
         case 55: shift = 41; break;
         case 56: shift = 55; break;
         case 57: shift = 13; break;
         case 58: shift = 63; break;
         case 59: shift = 29; break;
         case 60: shift = 58; break;
         case 61: shift = 16; break;
         case 62: shift = 56; break;
         default: shift = 36; break;
      }

      int[] keys = new int[6];

      for(int i = 0; i < 6; ++i) {
         // Each key is a 7-bit field of the low 42 bits, the first key from the highest field,
         // minus the shift modulo 128; a field of 10 with shift 18 gives 10 - 18 + 128 = 120.
         int key = (int)(encoded >>> 7 * (5 - i) & 127L) - shift;
         if (key < 0) {
            key += 128;
         }

         keys[i] = key;
      }

      char[] chars = ((String)data).toCharArray();

      // Keys repeat every six chars; a key of 0 stops the XOR there and leaves the rest of the
      // text as it was.
      for(int i = 0; i < chars.length; ++i) {
         int key = keys[i % keys.length];
         if (key == 0) {
            break;
         }

         chars[i] ^= key;
      }

      // Kept apart from the slot object, which the resolvers later replace with the resolved
      // Class, Field or Method.
      cachedStrings[index] = new String(chars);
      return index;
   }

   /**
    * Seeds the slots; slot 1 already holds a Class, so resolveClass returns it without loading,
    * while its name text stays available in cachedStrings.
    */
   private static void initTables() {
      Object[] objects = cachedObjects;
      objects[0] = "";
      objects[1] = int.class;
      cachedStrings[1] = "java/lang/Integer";
      objects[2] = "";
      objects[3] = "";
      objects[4] = "";
   }

   private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite callSite, String name, MethodType methodType, long encoded) {
      // The first char of name picks the member kind: 162 instance getter, 78 instance setter, 102
      // static getter, 100 static setter; any other resolves a method, where 206 means virtual, 69
      // static, and the rest special with the declaring class as caller.
      char firstChar = name.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (firstChar != 162 && firstChar != 78 && firstChar != 102 && firstChar != 100) {
            method = resolveMethod(encoded);
            Class<?> c = method.getDeclaringClass();
            String methodName = method.getName();
            MethodType methodTypePrimary = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (firstChar == 206) {
               handle = lookup.findVirtual(c, methodName, methodTypePrimary);
            } else if (firstChar == 69) {
               handle = lookup.findStatic(c, methodName, methodTypePrimary);
            } else {
               handle = lookup.findSpecial(c, methodName, methodTypePrimary, c);
            }
         } else {
            field = resolveField(encoded);
            Class<?> c = field.getDeclaringClass();
            String fName = field.getName();
            Class<?> type = field.getType();
            if (firstChar == 162) {
               handle = lookup.findGetter(c, fName, type);
            } else if (firstChar == 78) {
               handle = lookup.findSetter(c, fName, type);
            } else if (firstChar == 102) {
               handle = lookup.findStaticGetter(c, fName, type);
            } else {
               handle = lookup.findStaticSetter(c, fName, type);
            }
         }

         // Adds a trailing long parameter that the handle ignores, so it takes the same arguments
         // as the call site, whose last argument is the encoded key.
         return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, Long.TYPE);
      } catch (Exception e) {
         // Failures are rethrown with the exception class, the member resolved so far and the
         // exception text.
         StringBuilder builder = new StringBuilder();
         builder.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(builder.toString());
      }
   }

   /**
    * First invocation path of a call site: resolves the member from the key in the last argument,
    * retargets the site so later calls go straight to the member, then runs this first call with
    * the collected arguments.
    */
   private static Object bootstrapInvoke(Lookup lookup, MutableCallSite callSite, String name, MethodType methodTypePrimary, Object[] baseArgs) {
      try {
         // The last collected argument is the long key, boxed when asCollector packed it.
         MethodHandle handle = resolveHandle(lookup, callSite, name, methodTypePrimary, (Long)baseArgs[baseArgs.length - 1]);
         // explicitCastArguments adapts the resolved handle to the site's own type, which may use
         // boxed or wider types.
         callSite.setTarget(MethodHandles.explicitCastArguments(handle, methodTypePrimary));
         return handle.asSpreader(Object[].class, baseArgs.length).invoke(baseArgs);
      } catch (Throwable ex) {
         throw rethrow(ex);
      }
   }

   /**
    * Creates a site whose first target gathers all arguments into an Object[] and hands them, with
    * lookup, site, name and type bound in front, to the handle from invokeBootstrapHandle; that
    * first call relinks the site.
    */
   private static CallSite bootstrapCallSite(Lookup lookup, String name, MethodType methodType) {
      MutableCallSite callSite = new MutableCallSite(methodType);

      try {
         // asCollector packs every site argument into the trailing Object[]; insertArguments binds
         // the four leading values.
         MethodHandle mh = MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, methodType.parameterCount()), 0, new Object[]{lookup, callSite, name, methodType});
         MethodHandle executable = MethodHandles.explicitCastArguments(mh, methodType);
         callSite.setTarget(executable);
         return callSite;
      } catch (Exception e) {
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(methodType.toString()).toString(), e);
      }
   }

   /**
    * Throws any Throwable, checked or not, without declaring it; the RuntimeException return type
    * only lets callers write throw rethrow(ex).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Links a call site on first use through the bootstrap handle with the (int, long) to String
    * type and stores it in cell 0; later calls reuse it. A LinkageError while linking is stored as
    * well, so every later call rethrows it. The String cast and the int and long arguments must
    * match the site type exactly for invokeExact.
    */
   private static String decodeString0(int index, long encodedKey) {
      CallSiteCell cell = CallSiteCell.cells.get(0);
      if (cell == null) {
         try {
            cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(0, null, error);
         }
      }

      try {
         CallSite site = (CallSite)cell.get();
         MethodHandle target = site.getTarget();
         return (String)target.invokeExact(index, encodedKey);
      } catch (Throwable thrown) {
         throw CallSiteCell.pass(thrown);
      }
   }

   /**
    * Looks up a static method of this class with the (Lookup, String, MethodType) to CallSite type
    * once and stores the handle, or the failure as a LinkageError, in cell 1, which every
    * decodeStringN helper shares.
    */
   private static MethodHandle bootstrapSiteHandle() {
      CallSiteCell cell = CallSiteCell.cells.get(1);
      if (cell == null) {
         try {
            Lookup consumerLookup0 = MethodHandles.lookup();
            MethodType consumerType0 = bootstrapSiteType();
            MethodHandle consumerHandle0 = consumerLookup0.findStatic(DaysPanel.class, "", consumerType0);
            cell = CallSiteCell.keep(1, consumerHandle0, null);
         } catch (ReflectiveOperationException error) {
            cell = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(1, null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   /**
    * The bootstrap handle must have exactly this type for the lookup in bootstrapSiteHandle to
    * succeed.
    */
   private static MethodType bootstrapSiteType() {
      Class<?>[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * Type of every string site; CallSiteCell.site rejects a site whose target type differs.
    */
   private static MethodType stringSiteType() {
      Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same pattern as decodeString0, keyed to cell 2, because cell 1 holds the bootstrap handle.
    */
   private static String decodeString1(int index, long encodedKey) {
      CallSiteCell cell = CallSiteCell.cells.get(2);
      if (cell == null) {
         try {
            cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(2, null, error);
         }
      }

      try {
         CallSite site = (CallSite)cell.get();
         MethodHandle target = site.getTarget();
         return (String)target.invokeExact(index, encodedKey);
      } catch (Throwable thrown) {
         throw CallSiteCell.pass(thrown);
      }
   }

   private static String decodeString2(int index, long encodedKey) {
      CallSiteCell cell = CallSiteCell.cells.get(3);
      if (cell == null) {
         try {
            cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(3, null, error);
         }
      }

      try {
         CallSite site = (CallSite)cell.get();
         MethodHandle target = site.getTarget();
         return (String)target.invokeExact(index, encodedKey);
      } catch (Throwable thrown) {
         throw CallSiteCell.pass(thrown);
      }
   }

   private static String decodeString3(int index, long encodedKey) {
      CallSiteCell cell = CallSiteCell.cells.get(4);
      if (cell == null) {
         try {
            cell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(4, null, error);
         }
      }

      try {
         CallSite site = (CallSite)cell.get();
         MethodHandle target = site.getTarget();
         return (String)target.invokeExact(index, encodedKey);
      } catch (Throwable thrown) {
         throw CallSiteCell.pass(thrown);
      }
   }

   private static String decodeString4(int index, long encodedKey) {
      CallSiteCell cell = CallSiteCell.cells.get(5);
      if (cell == null) {
         try {
            cell = CallSiteCell.keep(5, CallSiteCell.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(5, null, error);
         }
      }

      try {
         CallSite site = (CallSite)cell.get();
         MethodHandle target = site.getTarget();
         return (String)target.invokeExact(index, encodedKey);
      } catch (Throwable thrown) {
         throw CallSiteCell.pass(thrown);
      }
   }

   private static String decodeString5(int index, long encodedKey) {
      CallSiteCell cell = CallSiteCell.cells.get(6);
      if (cell == null) {
         try {
            cell = CallSiteCell.keep(6, CallSiteCell.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(6, null, error);
         }
      }

      try {
         CallSite site = (CallSite)cell.get();
         MethodHandle target = site.getTarget();
         return (String)target.invokeExact(index, encodedKey);
      } catch (Throwable thrown) {
         throw CallSiteCell.pass(thrown);
      }
   }

   private static String decodeString6(int index, long encodedKey) {
      CallSiteCell cell = CallSiteCell.cells.get(7);
      if (cell == null) {
         try {
            cell = CallSiteCell.keep(7, CallSiteCell.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(7, null, error);
         }
      }

      try {
         CallSite site = (CallSite)cell.get();
         MethodHandle target = site.getTarget();
         return (String)target.invokeExact(index, encodedKey);
      } catch (Throwable thrown) {
         throw CallSiteCell.pass(thrown);
      }
   }

   private static String decodeString7(int index, long encodedKey) {
      CallSiteCell cell = CallSiteCell.cells.get(8);
      if (cell == null) {
         try {
            cell = CallSiteCell.keep(8, CallSiteCell.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(8, null, error);
         }
      }

      try {
         CallSite site = (CallSite)cell.get();
         MethodHandle target = site.getTarget();
         return (String)target.invokeExact(index, encodedKey);
      } catch (Throwable thrown) {
         throw CallSiteCell.pass(thrown);
      }
   }

   private static String decodeString8(int index, long encodedKey) {
      CallSiteCell cell = CallSiteCell.cells.get(9);
      if (cell == null) {
         try {
            cell = CallSiteCell.keep(9, CallSiteCell.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(9, null, error);
         }
      }

      try {
         CallSite site = (CallSite)cell.get();
         MethodHandle target = site.getTarget();
         return (String)target.invokeExact(index, encodedKey);
      } catch (Throwable thrown) {
         throw CallSiteCell.pass(thrown);
      }
   }

   private static String decodeString9(int index, long encodedKey) {
      CallSiteCell cell = CallSiteCell.cells.get(10);
      if (cell == null) {
         try {
            cell = CallSiteCell.keep(10, CallSiteCell.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(10, null, error);
         }
      }

      try {
         CallSite site = (CallSite)cell.get();
         MethodHandle target = site.getTarget();
         return (String)target.invokeExact(index, encodedKey);
      } catch (Throwable thrown) {
         throw CallSiteCell.pass(thrown);
      }
   }

   private static String decodeString10(int index, long encodedKey) {
      CallSiteCell cell = CallSiteCell.cells.get(11);
      if (cell == null) {
         try {
            cell = CallSiteCell.keep(11, CallSiteCell.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(11, null, error);
         }
      }

      try {
         CallSite site = (CallSite)cell.get();
         MethodHandle target = site.getTarget();
         return (String)target.invokeExact(index, encodedKey);
      } catch (Throwable thrown) {
         throw CallSiteCell.pass(thrown);
      }
   }

   /**
    * Cell 12; cell 13 after it holds the handle from invokeBootstrapHandle, so the next string
    * helper uses cell 14.
    */
   private static String decodeString11(int index, long encodedKey) {
      CallSiteCell cell = CallSiteCell.cells.get(12);
      if (cell == null) {
         try {
            cell = CallSiteCell.keep(12, CallSiteCell.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(12, null, error);
         }
      }

      try {
         CallSite site = (CallSite)cell.get();
         MethodHandle target = site.getTarget();
         return (String)target.invokeExact(index, encodedKey);
      } catch (Throwable thrown) {
         throw CallSiteCell.pass(thrown);
      }
   }

   /**
    * Same one-time lookup as bootstrapSiteHandle, but for the (Lookup, MutableCallSite, String,
    * MethodType, Object[]) to Object type that bootstrapCallSite needs, stored in cell 13.
    */
   private static MethodHandle invokeBootstrapHandle() {
      CallSiteCell cell = CallSiteCell.cells.get(13);
      if (cell == null) {
         try {
            Lookup consumerLookup0 = MethodHandles.lookup();
            MethodType consumerType0 = invokeSiteType();
            MethodHandle consumerHandle0 = consumerLookup0.findStatic(DaysPanel.class, "", consumerType0);
            cell = CallSiteCell.keep(13, consumerHandle0, null);
         } catch (ReflectiveOperationException error) {
            cell = CallSiteCell.keep(13, null, CallSiteCell.failure(error));
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(13, null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   /**
    * Matches the parameter list and return type of bootstrapInvoke.
    */
   private static MethodType invokeSiteType() {
      Class<?>[] parameters = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static String decodeString12(int index, long encodedKey) {
      CallSiteCell cell = CallSiteCell.cells.get(14);
      if (cell == null) {
         try {
            cell = CallSiteCell.keep(14, CallSiteCell.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(14, null, error);
         }
      }

      try {
         CallSite site = (CallSite)cell.get();
         MethodHandle target = site.getTarget();
         return (String)target.invokeExact(index, encodedKey);
      } catch (Throwable thrown) {
         throw CallSiteCell.pass(thrown);
      }
   }

   private static String decodeString13(int index, long encodedKey) {
      CallSiteCell cell = CallSiteCell.cells.get(15);
      if (cell == null) {
         try {
            cell = CallSiteCell.keep(15, CallSiteCell.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(15, null, error);
         }
      }

      try {
         CallSite site = (CallSite)cell.get();
         MethodHandle target = site.getTarget();
         return (String)target.invokeExact(index, encodedKey);
      } catch (Throwable thrown) {
         throw CallSiteCell.pass(thrown);
      }
   }

   private static String decodeString14(int index, long encodedKey) {
      CallSiteCell cell = CallSiteCell.cells.get(16);
      if (cell == null) {
         try {
            cell = CallSiteCell.keep(16, CallSiteCell.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(16, null, error);
         }
      }

      try {
         CallSite site = (CallSite)cell.get();
         MethodHandle target = site.getTarget();
         return (String)target.invokeExact(index, encodedKey);
      } catch (Throwable thrown) {
         throw CallSiteCell.pass(thrown);
      }
   }

   /**
    * Cell 17 is the last of the 18 cells in CallSiteCell.cells.
    */
   private static String decodeString15(int index, long encodedKey) {
      CallSiteCell cell = CallSiteCell.cells.get(17);
      if (cell == null) {
         try {
            cell = CallSiteCell.keep(17, CallSiteCell.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(17, null, error);
         }
      }

      try {
         CallSite site = (CallSite)cell.get();
         MethodHandle target = site.getTarget();
         return (String)target.invokeExact(index, encodedKey);
      } catch (Throwable thrown) {
         throw CallSiteCell.pass(thrown);
      }
   }

   /**
    * Holds either a linked value or the LinkageError from linking it; each slot is filled once and
    * never cleared.
    */
   private static final class CallSiteCell {
      /**
       * 18 slots: string sites in 0, 2 to 12 and 14 to 17, bootstrap handles in 1 and 13.
       */
      static final AtomicReferenceArray<DaysPanel.CallSiteCell> cells = new AtomicReferenceArray<>(18);
      final Object value;
      final LinkageError error;

      CallSiteCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static DaysPanel.CallSiteCell keep(int slot, Object value, LinkageError error) {
         // compareAndSet keeps the first cell stored for a slot; a thread that loses the race gets
         // the winner's cell, so all threads share one value or one error.
         cells.compareAndSet(slot, null, new DaysPanel.CallSiteCell(value, error));
         return cells.get(slot);
      }

      /**
       * A stored error is rethrown on each call, the same object every time.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs the bootstrap with the arguments and accepts only a CallSite whose target type equals
       * arguments[2], the requested MethodType; Errors pass through unchanged, anything else
       * becomes BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object result = bootstrap.invokeWithArguments(arguments);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)result).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return result;
            }
         } catch (Error e) {
            throw e;
         } catch (Throwable e) {
            throw new BootstrapMethodError(e);
         }
      }

      /**
       * Requires a bootstrap with at least two parameters, the first a Lookup, then passes its
       * result through identity on the class in arguments[2], which casts it to that type;
       * failures other than Errors become BootstrapMethodError.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            Object decoded = bootstrap.invokeWithArguments(arguments);
            return MethodHandles.identity((Class<?>) arguments[2])
                    .invoke(decoded);
         } catch (Error e) {
            throw e;
         } catch (Throwable e) {
            throw new BootstrapMethodError(e);
         }
      }

      /**
       * Converts a reflective exception to a LinkageError: a LinkageError cause is returned as it
       * is; otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException map
       * to their Error counterparts and anything else to IncompatibleClassChangeError, with the
       * cause, or the exception itself, attached.
       */
      static LinkageError failure(ReflectiveOperationException error) {
         if (error.getCause() instanceof LinkageError) {
            return (LinkageError)error.getCause();
         } else {
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
               result = new IllegalAccessError(error.getMessage());
            }

            if (error instanceof NoSuchMethodException) {
               result = new NoSuchMethodError(error.getMessage());
            }

            if (error instanceof NoSuchFieldException) {
               result = new NoSuchFieldError(error.getMessage());
            }

            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
         }
      }

      /**
       * Same unchecked rethrow as rethrow, used by the string helpers so the original Throwable
       * reaches their caller unchanged.
       */
      static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
         throw (T)ex;
      }
   }
}
