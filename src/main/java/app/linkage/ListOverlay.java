/*
 * Draws a boxed list of up to 15 entries read from a target, with each line run through a user-set
 * map of text replacements, an optional index column and a title row; render returns the size it
 * used. The setting labels and the suffix come from the decodeSite methods. Each one builds a
 * CallSite once per slot through a bootstrap handle, caches it in a SiteCell and invokes it with
 * an (int, long) pair. The rest of the class resolves members from keyed table entries.
 * decryptString XOR-decodes an entry into decodedStrings, and resolveClass, resolveMethod and
 * resolveField parse it and cache the reflected object in resolvedCache. resolveHandle turns that
 * into a MethodHandle, which invokeLinked installs on a MutableCallSite. The static initializer
 * fills both tables before any of this can run.
 */
package app.linkage;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ListOverlay extends LinkerBase {
   /**
    * Stays null until setTarget is called; while it is null, render draws nothing and returns a
    * zero vector.
    */
   NamedEntry2 target = null;
   public final BooleanOption showValues = BooleanOption.create(this, decodeSite0(1231, 322712860469069L), false);
   public final MapSetting replacements = MapSetting.create(this, decodeSite1(1232, 322712860469069L), decodeSite2(1233, 322712860469069L), decodeSite3(1234, 322712860469069L));
   /**
    * Set to 70 during class initialization if it is still zero; checkState reports 74 only while
    * it is zero.
    */
   private static int state;
   /**
    * Each slot holds either a raw encoded String or, once resolved, a Class, Method or Field. The
    * resolvers test instanceof String to decide whether work remains, so a slot is resolved at
    * most once.
    */
   private static final Object[] resolvedCache = new Object[5];
   /**
    * Decoded text per slot, filled lazily by decryptString; a non-null slot means decoding is
    * already done and is skipped.
    */
   private static final String[] decodedStrings = new String[5];

   static {
      // Must run before the state check and before any resolver, because every resolver reads the
      // arrays it fills.
      initTables();
      if(getState() == 0) {
         setState(70);
      }
   }

   public ListOverlay() {
      super(Strings.get(1229), Category.RENDER, Strings.get(1230), RenderHandler.class);
      this.addSettings(new ReflectiveNode[]{this.showValues, this.replacements});
      // The suffix is produced at construction through decodeSite4, so building an instance
      // triggers call-site linking for slot 5.
      this.setSuffix(decodeSite4(1235, 322712860469069L));
   }

   @Override
   public void lockInput() {
      // render lifts this lock only around reading the target's entries and sets it again
      // afterwards.
      LockEvent.setLocked(true);
   }

   /**
    * Returns (box width, summed row height + 5, 0). For example, 3 visible rows with a line height
    * of 9 give a height of 27 and a returned y of 32.
    */
   public Vector3 render(double x, double y, boolean background) {
      if(this.target == null) {
         return new Vector3(0.0D, 0.0D, 0.0D);
      } else {
         boolean showIndex = this.showValues.getAngle();
         GameFont font = PlayerState.getInventory();
         ListenerHandle2 handle = this.target.getState();
         // The lock is cleared just for getValue and then set to true again, whatever it was
         // before render was called.
         LockEvent.setLocked(false);
         Collection entries = handle.getValue(this.target);
         LockEvent.setLocked(true);
         // Entries are filtered through MemberLinker and copied into a list, so that size and skip
         // can be applied to a concrete collection.
         ArrayList filtered = Lists.newArrayList(Iterables.filter(entries, new MemberLinker(this)));
         Collection visible;
         // With 20 filtered entries this skips 5 and keeps the last 15. With 15 or fewer, the
         // filtered list is used as is.
         if(filtered.size() > 15) {
            // keep only the last 15 entries
            visible = Lists.newArrayList(Iterables.skip(filtered, filtered.size() - 15));
         } else {
            visible = filtered;
         }

         // The width starts at the title's width, so the box is never narrower than the title.
         int width = font.measureText(this.target.describe());

         // This first pass only measures. Each line gets the decodeSite5 suffix, plus the index
         // when enabled, so the width covers the widest line. The replacement map is not applied
         // here, so widths come from the unreplaced names.
         for(ItemHandle2 item : (Collection<ItemHandle2>)visible) {
            StringTranslator translator = handle.findListener(item.fetchItemName());
            String line = StringTranslator.translate(translator, item.fetchItemName()) + decodeSite5(1236, 322712860469069L);
            if(showIndex) {
               line = line + "" + item.getItemIndex();
            }
            width = Math.max(width, font.measureText(line));
         }

         // Rows are drawn upward from this bottom edge. For example, with y=10, 4 rows and a line
         // height of 9, bottom is 54, row 1 sits at 45 and row 4 at 18.
         int bottom = (int)(y + visible.size() * font.getLineHeight()) + 8;
         int padding = 3;
         int left = (int)x + 1;
         int row = 0;
         double boxWidth = width;
         double height = 0.0D;
         Map replacementMap = this.replacements.getAngle();

         for(ItemHandle2 item : (Collection<ItemHandle2>)visible) {
            ++row;
            String name = StringTranslator.translate(handle.findListener(item.fetchItemName()), item.fetchItemName());

            // Every key in the map is applied in the map's iteration order, and each application
            // replaces at most one match.
            for(String key : (Set<String>)replacementMap.keySet()) {
               name = replaceMatched(key, name, (String)replacementMap.get(key));
            }

            String index = "" + item.getItemIndex();
            // Row 1 is the lowest line, so the last visible entry is drawn at the top.
            int lineY = bottom - row * font.getLineHeight();
            if(background) {
               RenderUtil.drawRect(left - 2, lineY, left + boxWidth, lineY + font.getLineHeight(), 1342177280);
            }

            GlState.disableBlend();
            height += (double)font.getLineHeight();
            font.drawShadow(name, left, lineY, 553648127);
            if(showIndex) {
               // The index is right-aligned at the box's right edge by subtracting its measured
               // width.
               font.drawShadow(index, left + boxWidth - font.measureText(index), lineY, 3648127);
            }

            GlState.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            // The last row is the topmost, so the title is drawn one line above it, and the
            // replacements are applied to it as well.
            if(row == visible.size()) {
               String title = this.target.describe();

               for(String key : (Set<String>)replacementMap.keySet()) {
                  title = replaceMatched(key, title, (String)replacementMap.get(key));
               }

               if(background) {
                  // With a background, this draws a title band one line tall above the top row,
                  // plus a one-pixel strip between the two.
                  RenderUtil.drawRect(left - 2, lineY - font.getLineHeight() - 1, left + boxWidth, lineY - 1, 1610612736);
                  RenderUtil.drawRect(left - 2, lineY - 1, left + boxWidth, lineY, 1342177280);
               }

               // The title is centred on the measured width: left + width/2 - titleWidth/2, using
               // integer division.
               font.drawShadow(title, left + width / 2 - font.measureText(title) / 2, lineY - font.getLineHeight(), 553648127);
            }

            GlState.setColor(1.0F, 1.0F, 1.0F, 1.0F);
         }

         // The height counts one line per drawn row, plus a margin of 5.
         return new Vector3(boxWidth, height + 5.0D, 0.0D);
      }
   }

   public void setTarget(NamedEntry2 target) {
      this.target = target;
   }

   @Override
   public void unlockInput() {
      LockEvent.setLocked(false);
   }

   /**
    * Returns 74 when the state is zero and 0 otherwise. wrapError hands back the same LinkFailure
    * it is given.
    */
   public static int checkState() {
      int current = getState();

      try {
         if(current == 0) {
            return 74;
         }
      } catch(LinkFailure e) {
         throw wrapError(e);
      }

      return 0;
   }

   // The first character of the descriptor selects the kind of member handle to look up
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, long key) {
      char kind = descriptor.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         // Four characters select field handles: getter, setter, static getter and static setter.
         // Any other character resolves a method: one character gives a virtual handle, 'X' a
         // static one, and anything else a special handle with the owner as caller.
         if(kind != '\u00a4' && kind != '\u00ea' && kind != '\u00ba' && kind != '\u00d4') {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if(kind == '\u00e7') {
               handle = lookup.findVirtual(owner, name, methodType);
            } else if(kind == 'X') {
               handle = lookup.findStatic(owner, name, methodType);
            } else {
               handle = lookup.findSpecial(owner, name, methodType, owner);
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if(kind == '\u00a4') {
               handle = lookup.findGetter(owner, name, fieldType);
            } else if(kind == '\u00ea') {
               handle = lookup.findSetter(owner, name, fieldType);
            } else if(kind == '\u00ba') {
               handle = lookup.findStaticGetter(owner, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, name, fieldType);
            }
         }

         // The trailing long parameter of the call type is dropped, so the resolved handle accepts
         // and ignores the key argument that every linked call passes last.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         // The message names the exception class, the field or method being resolved (or " null "
         // if neither got that far) and the exception text.
         message.append(e.getClass().getName()).append(" : ").append(field != null?field.toString():(method != null?method.toString():" null ")).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Runs on the first call through a site. It reads the key from the last argument, resolves a
    * handle and installs it as the site's target so later calls skip this path. It then performs
    * the current call by spreading the argument array.
    */
   private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, Object[] arguments) {
      try {
         MethodHandle handle = resolveHandle(lookup, site, descriptor, type, ((Long)arguments[arguments.length - 1]).longValue());
         // explicitCastArguments adapts the handle to the site's exact type, which setTarget
         // requires.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * The new site's target is the invokeHandle handle with lookup, site, descriptor and type bound
    * in front. The call's own arguments are collected into an Object[], matching the five
    * parameters of invokeType.
    */
   private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String descriptor, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle handle = MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, descriptor, type);
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + descriptor + " : " + type.toString(), e);
      }
   }

   // Replaces the first case-insensitive match of the search text, skipping colour codes, with the replacement
   private String replaceMatched(String search, String text, String replacement) {
      // If the search text is not found, the original text is returned unchanged. When it is
      // found, the result is built from the lowercased text, so every character outside the
      // replaced span comes out lowercase.
      String result = text;
      char[] chars = text.toCharArray();
      String plain = "";

      // The plain copy drops each '§' together with the character after it, and any character
      // above code 1000. It is used only for the contains check.
      for(int i = 0; i < chars.length; ++i) {
         char c = chars[i];
         if(c == '\u00a7') {
            ++i;
         } else if(Integer.valueOf(c).intValue() <= 1000) {
            plain = plain + String.valueOf(c);
         }
      }

      String plainLower = plain.toLowerCase();
      String textLower = text.toLowerCase();
      String searchLower = search.toLowerCase();
      // Matching is case-insensitive because all three strings are lowercased first.
      if(plainLower.contains(searchLower)) {
         char[] searchChars = searchLower.toCharArray();
         char[] textChars = textLower.toCharArray();
         int matched = 0;
         int start = -1;
         int end = -1;
         int length = searchChars.length;

         // start marks the first matching character, and end marks where matched reaches the
         // search length. After a match has begun, a '§' skips itself and the next character. For
         // example, searching "bar" in "foo bar" gives start 4 and end 6.
         for(int i = 0; i < textChars.length; ++i) {
            if(matched <= searchChars.length - 1) {
               char c = textChars[i];
               if(c == searchChars[matched]) {
                  if(start == -1) {
                     start = i;
                  }

                  ++matched;
                  if(matched == length) {
                     end = i;
                  }
               } else if(start != -1 && c == '\u00a7') {
                  ++i;
               }
            }
         }

         // With a one-character search, end equals start, so nothing is replaced.
         if(start != -1 && end != -1 && end > start) {
            String replaced = "";

            // Characters from start through end are dropped, and the replacement is inserted at
            // start. For example, "Foo Bar" with "bar"→"Baz" becomes "foo Baz".
            for(int i = 0; i < textChars.length; ++i) {
               if(i < start || i > end) {
                  replaced = replaced + textChars[i];
               }

               if(i == start) {
                  replaced = replaced + replacement;
               }
            }

            result = replaced;
         }
      }

      return result;
   }

   /**
    * Looks only at fields declared directly on owner, requiring an equal name and the identical
    * type. Returns null if there is no match.
    */
   private static Field findField(Class owner, String name, Class type) {
      for(Field field : owner.getDeclaredFields()) {
         if(field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   /**
    * Looks only at methods declared directly on owner. It needs an equal name, an identical return
    * type, and a parameter list of the same length with identical types in order. The first match
    * in getDeclaredMethods order wins.
    */
   private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      for(Method method : owner.getDeclaredMethods()) {
         if(method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] parameters = method.getParameterTypes();
            if(parameters.length == paramCount) {
               int i = 0;
               while(true) {
                  if(i >= paramCount) {
                     return method;
                  }

                  if(parameters[i] != paramTypes[i]) {
                     break;
                  }

                  ++i;
               }
            }
         }
      }

      return null;
   }

   public static int getState() {
      return state;
   }

   /**
    * The decoded spec uses char 8 as separator: owner key in base 36, then the name, then type
    * keys in base 36, each ending in char 8. The last type is the return type. For example,
    * "O␈n␈A␈B␈R␈" yields 3 types, 2 parameters (A, B) and return type R.
    */
   private static Method resolveMethod(long key) {
      int index = decryptString(key);
      Object cached = resolvedCache[index];
      if(cached instanceof String) {
         String spec = decodedStrings[index];
         int separator = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, separator), 36));
         ++separator;
         int nameEnd = spec.indexOf(8, separator);
         String name = spec.substring(separator, nameEnd);
         int typeCount = -1;
         int position = nameEnd;

         // This counts the separators after the name. Each type key is followed by one, so the
         // count equals the number of types.
         do {
            ++typeCount;
            ++position;
         } while((position = spec.indexOf(8, position)) > -1);

         int paramCount = typeCount - 1;
         Class[] paramTypes = new Class[paramCount];
         Class returnType = null;
         int start = nameEnd + 1;

         // the last listed type is the return type, the ones before it are the parameters
         for(int i = 0; i < typeCount; ++i) {
            int end = spec.indexOf(8, start);
            returnType = resolveClass(Long.parseLong(spec.substring(start, end), 36));
            if(i < paramCount) {
               paramTypes[i] = returnType;
            }

            start = end + 1;
         }

         // The first pass walks the superclass chain up to java.lang.Object, checking declared
         // methods at each level.
         Class current = owner;

         while(true) {
            Method method = findMethod(current, name, returnType, paramCount, paramTypes);
            if(method != null) {
               resolvedCache[index] = method;
               return method;
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            if((current = current.getSuperclass()) == null) {
               resolveClass(274593584453277L);
               break;
            }
         }

         // The second pass searches each class's interfaces, and their superinterfaces
         // recursively, climbing the same chain.
         Class searched = owner;

         while(true) {
            Class[] interfaces;
            if((interfaces = searched.getInterfaces()) != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method method = findMethodInSupertypes(interfaces[i], name, returnType, paramCount, paramTypes);
                  if(method != null) {
                     resolvedCache[index] = method;
                     return method;
                  }
               }
            }

            if(searched.getName().equals("java.lang.Object")) {
               break;
            }

            if((searched = searched.getSuperclass()) == null) {
               searched = resolveClass(274593584453277L);
            }
         }

         // If neither pass finds the method, the exception text lists owner, return type, name and
         // parameter types.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
         int i = 0;

         while(i < paramCount) {
            message.append(paramTypes[i].getName());
            ++i;
            if(i < paramCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         // A slot that no longer holds a String has been resolved before, so the cached Method is
         // returned without further lookup.
         return (Method)cached;
      }
   }

   /**
    * Loads the decoded name with Class.forName and caches the Class in place of the encoded entry.
    * Slot 1 is preset with int's Class, so it comes back directly. Loading failures become a
    * RuntimeException carrying only the message text.
    */
   private static Class resolveClass(long key) {
      int index = decryptString(key);
      Object cached = resolvedCache[index];
      Class type;

      try {
         if(cached instanceof String) {
            type = Class.forName(decodedStrings[index]);
            resolvedCache[index] = type;
            return type;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      type = (Class)cached;
      return type;
   }

   public static void setState(int value) {
      state = value;
   }

   /**
    * Depth-first search: the type's own declared fields first, then each interface in declaration
    * order, recursively.
    */
   private static Field findFieldInSupertypes(Class owner, String name, Class type) {
      Field field = findField(owner, name, type);
      if(field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Field found = findFieldInSupertypes(interfaces[i], name, type);
               if(found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   /**
    * The same depth-first order as findFieldInSupertypes, but matching methods by name, return
    * type and exact parameter types.
    */
   private static Method findMethodInSupertypes(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method method = findMethod(owner, name, returnType, paramCount, paramTypes);
      if(method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Method found = findMethodInSupertypes(interfaces[i], name, returnType, paramCount, paramTypes);
               if(found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   /**
    * The spec is owner key␈name␈type key, where the type key runs to the end of the string. At
    * each class, the search checks declared fields, then all interfaces, then moves to the
    * superclass. It throws once java.lang.Object has been checked.
    */
   private static Field resolveField(long key) {
      int index = decryptString(key);
      Object cached = resolvedCache[index];
      if(cached instanceof String) {
         String spec = decodedStrings[index];
         int separator = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, separator), 36));
         separator = separator + 1;
         int nameEnd = spec.indexOf(8, separator);
         String name = spec.substring(separator, nameEnd);
         Class type = resolveClass(Long.parseLong(spec.substring(nameEnd + 1), 36));
         Class current = owner;

         while(true) {
            Field field = findField(current, name, type);
            if(field != null) {
               resolvedCache[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if(interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Field found = findFieldInSupertypes(interfaces[i], name, type);
                  if(found != null) {
                     resolvedCache[index] = found;
                     return found;
                  }
               }
            }

            if(current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            if(current == null) {
               current = resolveClass(274593584453277L);
            }
         }
      } else {
         return (Field)cached;
      }
   }

   // Decodes the table entry selected by the key's top bits with an XOR pad derived from the key
   private static int decryptString(long key) {
      // The slot index is the key's top 18 bits. The entry is left alone if it was already decoded
      // or is not a String, as with slot 1's preset Class.
      int index = (int)(key >>> 46);
      if(decodedStrings[index] != null) {
         return index;
      } else {
         Object raw = resolvedCache[index];
         if(!(raw instanceof String)) {
            return index;
         } else {
            int shift;
            // Bits 42 to 47 of the key pick one of 64 shift amounts from this table.
            switch((int)(key >>> 42 & 63L)) {
            case 0:
               shift = 34;
               break;
            case 1:
               shift = 63;
               break;
            case 2:
               shift = 7;
               break;
            case 3:
               shift = 41;
               break;
            case 4:
               shift = 62;
               break;
            case 5:
               shift = 28;
               break;
            case 6:
               shift = 5;
               break;
            case 7:
               shift = 46;
               break;
            case 8:
               shift = 16;
               break;
            case 9:
               shift = 37;
               break;
            case 10:
               shift = 51;
               break;
            case 11:
               shift = 15;
               break;
            case 12:
               shift = 25;
               break;
            case 13:
               shift = 11;
               break;
            case 14:
               shift = 36;
               break;
            case 15:
               shift = 12;
               break;
            case 16:
               shift = 49;
               break;
            case 17:
               shift = 8;
               break;
            case 18:
               shift = 45;
               break;
            case 19:
               shift = 4;
               break;
            case 20:
               shift = 6;
               break;
            case 21:
               shift = 2;
               break;
            case 22:
               shift = 30;
               break;
            case 23:
               shift = 10;
               break;
            case 24:
               shift = 61;
               break;
            case 25:
               shift = 26;
               break;
            case 26:
               shift = 38;
               break;
            case 27:
               shift = 59;
               break;
            case 28:
               shift = 22;
               break;
            case 29:
               shift = 57;
               break;
            case 30:
               shift = 13;
               break;
            case 31:
               shift = 27;
               break;
            case 32:
               shift = 1;
               break;
            case 33:
               shift = 55;
               break;
            case 34:
               shift = 20;
               break;
            case 35:
               shift = 48;
               break;
            case 36:
               shift = 14;
               break;
            case 37:
               shift = 60;
               break;
            case 38:
               shift = 58;
               break;
            case 39:
               shift = 39;
               break;
            case 40:
               shift = 24;
               break;
            case 41:
               shift = 44;
               break;
            case 42:
               shift = 3;
               break;
            case 43:
               shift = 53;
               break;
            case 44:
               shift = 18;
               break;
            case 45:
               shift = 29;
               break;
            case 46:
               shift = 42;
               break;
            case 47:
               shift = 0;
               break;
            case 48:
               shift = 32;
               break;
            case 49:
               shift = 21;
               break;
            case 50:
               shift = 35;
               break;
            case 51:
               shift = 52;
               break;
            case 52:
               shift = 47;
               break;
            case 53:
               shift = 17;
               break;
            case 54:
               shift = 33;
               break;
            case 55:
               shift = 40;
               break;
            case 56:
               shift = 50;
               break;
            case 57:
               shift = 23;
               break;
            case 58:
               shift = 43;
               break;
            case 59:
               shift = 19;
               break;
            case 60:
               shift = 9;
               break;
            case 61:
               shift = 54;
               break;
            case 62:
               shift = 31;
               break;
            default:
               shift = 56;
            }

            int[] pad = new int[6];

            // The low 42 bits form six 7-bit groups, highest first. Each has the shift subtracted,
            // wrapping into 0..127. For example, a group of 100 with shift 34 gives 66, and a
            // group of 10 gives 104.
            for(int i = 0; i < 6; ++i) {
               int value = (int)(key >>> 7 * (5 - i) & 127L) - shift;
               if(value < 0) {
                  value += 128;
               }

               pad[i] = value;
            }

            char[] chars = ((String)raw).toCharArray();

            for(int i = 0; i < chars.length; ++i) {
               int mask = pad[i % pad.length];
               // A zero pad value stops the loop, so every character from that position on is left
               // unchanged.
               if(mask == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ mask);
            }

            // The decoded text goes into decodedStrings, while resolvedCache keeps the raw entry
            // until a resolver replaces it.
            decodedStrings[index] = new String(chars);
            return index;
         }
      }
   }

   /**
    * Returns its argument unchanged.
    */
   private static LinkFailure wrapError(LinkFailure error) {
      return error;
   }

   private static void initTables() {
      // Slot 1 is preset with int's Class and its decoded name. Because decodedStrings[1] is
      // already set and resolvedCache[1] is not a String, both decryptString and resolveClass
      // return it as is.
      Object[] table = resolvedCache;
      table[0] = "4)/";
      table[1] = Integer.TYPE;
      decodedStrings[1] = "java/lang/Integer";
      table[2] = "";
      table[3] = "";
      table[4] = "";
   }

   /**
    * The unchecked generic cast lets any Throwable, including checked ones, propagate without
    * being declared. The RuntimeException return type lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * On first use, it creates a CallSite for cell 0 through the bootstrap handle, with an empty
    * name and type (int, long)String. A LinkageError is stored in the cell instead, so later calls
    * rethrow the same error. invokeExact needs that exact type, which SiteCell.bootstrap checks.
    */
   private static String decodeSite0(int id, long key) {
      SiteCell cell = SiteCell.cells.get(0);
      if(cell == null) {
         try {
            MethodHandle bootstrap = bootstrapHandle();
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodType type = stringType();
            Object made = SiteCell.bootstrap(bootstrap, lookup, "", type);
            cell = SiteCell.record(0, made, (LinkageError)null);
         } catch (LinkageError error) {
            cell = SiteCell.record(0, (Object)null, error);
         }
      }

      try {
         CallSite site = (CallSite)cell.require();
         MethodHandle target = site.getTarget();
         return (String)target.invokeExact(id, key);
      } catch (Throwable thrown) {
         throw SiteCell.rethrow(thrown);
      }
   }

   /**
    * The handle is cached in cell 1. A ReflectiveOperationException is mapped to a LinkageError by
    * SiteCell.failure and stored there, so the lookup is not retried.
    */
   private static MethodHandle bootstrapHandle() {
      SiteCell cell = SiteCell.cells.get(1);
      if(cell == null) {
         try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodHandle handle = lookup.findStatic(ListOverlay.class, "", bootstrapType());
            cell = SiteCell.record(1, handle, (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            cell = SiteCell.record(1, (MethodHandle)null, SiteCell.failure(error));
         } catch (LinkageError error) {
            cell = SiteCell.record(1, (MethodHandle)null, error);
         }
      }

      return (MethodHandle)cell.require();
   }

   /**
    * The (Lookup, String, MethodType)CallSite shape checked against the handle found in
    * bootstrapHandle.
    */
   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * Every decodeSite call site must have this (int, long)String type, because invokeExact matches
    * exactly.
    */
   private static MethodType stringType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same as decodeSite0, but linked in cell 2.
    */
   private static String decodeSite1(int id, long key) {
      SiteCell cell = SiteCell.cells.get(2);
      if(cell == null) {
         try {
            MethodHandle bootstrap = bootstrapHandle();
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodType type = stringType();
            Object made = SiteCell.bootstrap(bootstrap, lookup, "", type);
            cell = SiteCell.record(2, made, (LinkageError)null);
         } catch (LinkageError error) {
            cell = SiteCell.record(2, (Object)null, error);
         }
      }

      try {
         CallSite site = (CallSite)cell.require();
         MethodHandle target = site.getTarget();
         return (String)target.invokeExact(id, key);
      } catch (Throwable thrown) {
         throw SiteCell.rethrow(thrown);
      }
   }

   /**
    * Same as decodeSite0, but linked in cell 3.
    */
   private static String decodeSite2(int id, long key) {
      SiteCell cell = SiteCell.cells.get(3);
      if(cell == null) {
         try {
            MethodHandle bootstrap = bootstrapHandle();
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodType type = stringType();
            Object made = SiteCell.bootstrap(bootstrap, lookup, "", type);
            cell = SiteCell.record(3, made, (LinkageError)null);
         } catch (LinkageError error) {
            cell = SiteCell.record(3, (Object)null, error);
         }
      }

      try {
         CallSite site = (CallSite)cell.require();
         MethodHandle target = site.getTarget();
         return (String)target.invokeExact(id, key);
      } catch (Throwable thrown) {
         throw SiteCell.rethrow(thrown);
      }
   }

   /**
    * Same as decodeSite0, but linked in cell 4.
    */
   private static String decodeSite3(int id, long key) {
      SiteCell cell = SiteCell.cells.get(4);
      if(cell == null) {
         try {
            MethodHandle bootstrap = bootstrapHandle();
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodType type = stringType();
            Object made = SiteCell.bootstrap(bootstrap, lookup, "", type);
            cell = SiteCell.record(4, made, (LinkageError)null);
         } catch (LinkageError error) {
            cell = SiteCell.record(4, (Object)null, error);
         }
      }

      try {
         CallSite site = (CallSite)cell.require();
         MethodHandle target = site.getTarget();
         return (String)target.invokeExact(id, key);
      } catch (Throwable thrown) {
         throw SiteCell.rethrow(thrown);
      }
   }

   /**
    * Same as decodeSite0, but linked in cell 5.
    */
   private static String decodeSite4(int id, long key) {
      SiteCell cell = SiteCell.cells.get(5);
      if(cell == null) {
         try {
            MethodHandle bootstrap = bootstrapHandle();
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodType type = stringType();
            Object made = SiteCell.bootstrap(bootstrap, lookup, "", type);
            cell = SiteCell.record(5, made, (LinkageError)null);
         } catch (LinkageError error) {
            cell = SiteCell.record(5, (Object)null, error);
         }
      }

      try {
         CallSite site = (CallSite)cell.require();
         MethodHandle target = site.getTarget();
         return (String)target.invokeExact(id, key);
      } catch (Throwable thrown) {
         throw SiteCell.rethrow(thrown);
      }
   }

   /**
    * Cached in cell 6. Its type, from invokeType, matches the arguments that bootstrapCallSite
    * binds and collects.
    */
   private static MethodHandle invokeHandle() {
      SiteCell cell = SiteCell.cells.get(6);
      if(cell == null) {
         try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodHandle handle = lookup.findStatic(ListOverlay.class, "", invokeType());
            cell = SiteCell.record(6, handle, (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            cell = SiteCell.record(6, (MethodHandle)null, SiteCell.failure(error));
         } catch (LinkageError error) {
            cell = SiteCell.record(6, (MethodHandle)null, error);
         }
      }

      return (MethodHandle)cell.require();
   }

   private static MethodType invokeType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Same as decodeSite0, but linked in cell 7.
    */
   private static String decodeSite5(int id, long key) {
      SiteCell cell = SiteCell.cells.get(7);
      if(cell == null) {
         try {
            MethodHandle bootstrap = bootstrapHandle();
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodType type = stringType();
            Object made = SiteCell.bootstrap(bootstrap, lookup, "", type);
            cell = SiteCell.record(7, made, (LinkageError)null);
         } catch (LinkageError error) {
            cell = SiteCell.record(7, (Object)null, error);
         }
      }

      try {
         CallSite site = (CallSite)cell.require();
         MethodHandle target = site.getTarget();
         return (String)target.invokeExact(id, key);
      } catch (Throwable thrown) {
         throw SiteCell.rethrow(thrown);
      }
   }

   /**
    * A per-slot memo that holds either a value or the LinkageError raised while producing it.
    * Eight slots exist, and this class uses indices 0 to 7.
    */
   private static final class SiteCell {
      static final AtomicReferenceArray<SiteCell> cells = new AtomicReferenceArray<>(8);
      final Object value;
      final LinkageError error;

      SiteCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static SiteCell record(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first result recorded when threads race, and the re-read
         // returns that winner, so every caller shares one cell.
         cells.compareAndSet(cell, null, new SiteCell(value, error));
         return cells.get(cell);
      }

      /**
       * Throws the stored error if linking failed; otherwise it returns the stored value, which
       * may be null.
       */
      Object require() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * arguments[2] is the requested MethodType. The result must be a CallSite whose target has
       * exactly that type. Errors pass through unchanged, and other throwables are wrapped in
       * BootstrapMethodError.
       */
      static Object bootstrap(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if(((CallSite)made).getTarget().type().equals(arguments[2])) {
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

      /**
       * Requires at least two parameters with a Lookup first. The result passes through an
       * identity handle on the Class given as arguments[2], which casts it to that class.
       */
      static Object materialize(MethodHandle bootstrap, Object... arguments) {
         try {
            if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               Object type = arguments[2];
               Object made = bootstrap.invokeWithArguments(arguments);
               return MethodHandles.identity((Class)type).invoke(made);
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A cause that is already a LinkageError is returned as is. Otherwise the exception type
       * picks the matching error, with IncompatibleClassChangeError as the default, and the
       * original cause is attached.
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

      static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
