/*
 * Keeps one named group of settings: a scale range, a toggle, and a second range nested under the
 * toggle. It also keeps a single numeric id that IdListHolder stores and that this class mirrors
 * in amount. toJson and fromJson move these values to and from a Gson JsonObject, and getTitle
 * formats them for display. Every text constant comes from a decodeTextN helper, which links a
 * call site once through bootstrap and then calls it with an id and a long key; on first use the
 * site goes to dispatch, which resolves a field or method from the key and rebinds itself to that
 * handle. The static caches constantCache, decodedStrings and Linkage.cells hold the shared state,
 * and the static initializer fills constantCache before any key is resolved.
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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * setIds is overridden so that the superclass list never holds more than one id, and that id is
 * always copied into amount.
 */
public class ModuleConfig extends IdListHolder {
   /**
    * Set by the constructor and replaced by fromJson when the JSON carries a non-null name.
    */
   private String name;
   /**
    * Mirrors the first id given to setIds, or 0 for an empty list. setAmount changes only this
    * field and leaves the superclass list as it was.
    */
   private int amount = 0;
   /**
    * Field initializers run before the constructor body, so all three settings exist, with this as
    * owner, by the time the constructor links them. This call passes one more trailing number than
    * rangeSetting's does.
    */
   private RangeValue scaleSetting = RangeValue.create(this, decodeText0(5284, 337991956947858L), decodeText1(5285, 337991956947858L), "", 1.0, 100.0, 200.0, 1000.0, 1.0);
   /**
    * Starts false and is the parent of rangeSetting through its child list.
    */
   private BooleanOption toggleSetting = BooleanOption.create(this, decodeText2(5286, 337991956947858L), false);
   /**
    * Added to toggleSetting's children in the constructor. A later setRangeSetting replaces this
    * field but leaves the object already in that child list.
    */
   private RangeValue rangeSetting = RangeValue.create(this, decodeText3(5287, 337991956947858L), decodeText4(5288, 337991956947858L), "", 1.0, 100.0, 200.0, 1000.0);
   /**
    * Set and read only through its accessors; toJson and fromJson leave it out.
    */
   private BlendRenderer sourceGroup;
   /**
    * Computed once, from the name passed to the constructor.
    */
   private boolean legacy;
   /**
    * The static initializer replaces null with a one-element array, so getStringTable returns
    * non-null unless setStringTable(null) is called later.
    */
   private static String[] stringTable;
   /**
    * Five slots. A slot holds a String while unresolved; classFor, findFieldFor or findMethodFor
    * then replace it with the Class, Field or Method it names. Slot 1 starts as int.class.
    */
   private static final Object[] constantCache = new Object[5];
   /**
    * Decoded text for each constantCache slot. A non-null entry tells decodeIndex that the slot
    * needs no more work.
    */
   private static final String[] decodedStrings = new String[5];

   public String getName() {
      return this.name;
   }

   @Override
   public String getTitle() {
      // The format text comes from decodeText29 and is filled with six values in order: COLOR_CHAR
      // twice, the display name for amount, COLOR_CHAR twice, then the name.
      return String.format(decodeText29(5313, 337991956947858L), Config2.COLOR_CHAR, Config2.COLOR_CHAR, getDisplayName(this.amount), Config2.COLOR_CHAR, Config2.COLOR_CHAR, getName());
   }

   /**
    * Intentionally empty: resetting leaves the name, id and settings untouched.
    */
   @Override
   public void reset() {
   }

   @Override
   public boolean isComplete() {
      // Always reports incomplete, whatever the state.
      return false;
   }

   /**
    * toJson and fromJson read the field, so they use the replacement from then on.
    */
   public void setScaleSetting(RangeValue scaleSetting) {
      this.scaleSetting = scaleSetting;
   }

   public RangeValue getScaleSetting() {
      return this.scaleSetting;
   }

   /**
    * name must be non-null, because the prefix check below calls startsWith on it.
    */
   public ModuleConfig(String name) {
      this.name = name;
      // Links the range under the toggle. This relies on both fields having been set by their
      // initializers above.
      this.toggleSetting.getChildren().add(this.rangeSetting);
      // The prefix text comes from decodeText5. A name that fromJson sets later does not recompute
      // this flag.
      this.legacy = name.startsWith(decodeText5(5289, 337991956947858L));
   }

   /**
    * Writes five members: the name, amount as the single stored id, and the JSON of each of the
    * three settings. fromJson reads the same keys back.
    */
   public JsonObject toJson() {
      JsonObject object = new JsonObject();
      object.addProperty(decodeText6(5290, 337991956947858L), this.name);
      // amount stands for the whole id list, because setIds keeps at most one id.
      object.addProperty(decodeText7(5291, 337991956947858L), Integer.valueOf(this.amount));
      object.add(decodeText8(5292, 337991956947858L), this.scaleSetting.toJson());
      object.add(decodeText9(5293, 337991956947858L), this.toggleSetting.toJson());
      object.add(decodeText10(5294, 337991956947858L), this.rangeSetting.toJson());
      return object;
   }

   /**
    * Each key is applied only when it is present and not JSON null. A missing key leaves the
    * current value, so loading a partial object changes only what it names. Returns this so
    * callers can chain it.
    */
   public ModuleConfig fromJson(JsonObject object) {
      // Checks the key twice, once for presence and once for JSON null, and the key's text comes
      // from a separate helper each time.
      if (object.get(decodeText11(5295, 337991956947858L)) != null && !object.get(decodeText12(5296, 337991956947858L)).isJsonNull()) {
         this.name = object.get(decodeText13(5297, 337991956947858L)).getAsString();
      }

      // The first id key takes priority. The second key is read only when the first is absent or
      // null.
      if (object.get(decodeText14(5298, 337991956947858L)) != null && !object.get(decodeText15(5299, 337991956947858L)).isJsonNull()) {
         // Goes through the overridden setIds, which also sets amount.
         setIds(Collections.singletonList(Integer.valueOf(object.get(decodeText16(5300, 337991956947858L)).getAsInt())));
      } else if (object.get(decodeText17(5301, 337991956947858L)) != null && !object.get(decodeText18(5302, 337991956947858L)).isJsonNull()) {
         int key = object.get(decodeText19(5303, 337991956947858L)).getAsInt();
         // Only positive values go through KeyBindings.toVirtualKey. A stored 0 or a negative
         // number is kept as it is, so 0 ends up as amount 0.
         if (key > 0) {
            key = KeyBindings.toVirtualKey(key);
         }

         // The converted or unchanged value becomes the one stored id.
         setIds(Collections.singletonList(Integer.valueOf(key)));
      }

      // applyJson updates the existing setting objects in place and does not replace them, so
      // rangeSetting stays in toggleSetting's child list after loading.
      if (object.get(decodeText20(5304, 337991956947858L)) != null && !object.get(decodeText21(5305, 337991956947858L)).isJsonNull()) {
         this.toggleSetting.applyJson(object.get(decodeText22(5306, 337991956947858L)).getAsJsonObject());
      }

      if (object.get(decodeText23(5307, 337991956947858L)) != null && !object.get(decodeText24(5308, 337991956947858L)).isJsonNull()) {
         this.scaleSetting.applyJson(object.get(decodeText25(5309, 337991956947858L)).getAsJsonObject());
      }

      if (object.get(decodeText26(5310, 337991956947858L)) != null && !object.get(decodeText27(5311, 337991956947858L)).isJsonNull()) {
         this.rangeSetting.applyJson(object.get(decodeText28(5312, 337991956947858L)).getAsJsonObject());
      }

      // Returns the same instance, now updated.
      return this;
   }

   static {
      // Must run before any decodeIndex call, because every lookup reads constantCache and expects
      // the String placeholders and slot 1's preset class.
      initConstants();
      // Keeps stringTable non-null if nothing has set it before class initialization finishes.
      if (getStringTable() == null) {
         setStringTable(new String[1]);
      }
   }

   // Only the first id is kept; it is also stored as the amount.
   @Override
   public void setIds(List<Integer> ids) {
      // An empty list resets amount to 0 and passes the empty list through as it is.
      if (ids.isEmpty()) {
         this.amount = 0;
         super.setIds(ids);
         return;
      }

      // Only the first element is kept. For example [5, 7] gives amount 5 and a stored list of
      // [5]. A null first element fails when it is unboxed.
      this.amount = ids.get(0).intValue();
      super.setIds(Collections.singletonList(Integer.valueOf(this.amount)));
   }

   /**
    * Returns the mirrored id, or a value set directly by setAmount.
    */
   public int getAmount() {
      return this.amount;
   }

   public RangeValue getRangeSetting() {
      return this.rangeSetting;
   }

   /**
    * Leaves the superclass id list unchanged; only setIds keeps the two in step.
    */
   public void setAmount(int amount) {
      this.amount = amount;
   }

   public boolean isLegacy() {
      // Reflects the constructor's name only.
      return this.legacy;
   }

   public void setSourceGroup(BlendRenderer sourceGroup) {
      this.sourceGroup = sourceGroup;
   }

   public void setToggleSetting(BooleanOption toggleSetting) {
      this.toggleSetting = toggleSetting;
   }

   public BlendRenderer getSourceGroup() {
      return this.sourceGroup;
   }

   public void setRangeSetting(RangeValue rangeSetting) {
      this.rangeSetting = rangeSetting;
   }

   public BooleanOption getToggleSetting() {
      return this.toggleSetting;
   }

   /**
    * Looks only at fields declared directly on owner and needs an exact name and an identical
    * type, so a subtype does not match. Returns null when nothing matches; the callers walk
    * superclasses and interfaces themselves.
    */
   private static Field findField(Class owner, String name, Class type) {
      for (Field field : owner.getDeclaredFields()) {
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }
      return null;
   }

   /**
    * Looks only at methods declared on owner. The return type and every parameter type must be
    * identical, and the count must equal parameterCount. parameterTypes must hold at least
    * parameterCount entries.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      for (Method method : owner.getDeclaredMethods()) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] types = method.getParameterTypes();
            if (types.length == parameterCount) {
               int i = 0;
               // Compares parameters in order. The first mismatch breaks out to the next
               // candidate, and passing the last index means every type matched.
               while (true) {
                  if (i >= parameterCount) {
                     return method;
                  }
                  if (types[i] != parameterTypes[i]) {
                     break;
                  }
                  i++;
               }
            }
         }
      }
      return null;
   }

   // Decodes the string behind the key once and returns its slot in the caches.
   private static int decodeIndex(long key) {
      // The top 18 bits of the key choose the slot, which must be 0 to 4 to fit the five-slot
      // caches.
      int index = (int) (key >>> 46);
      // Already decoded, so each slot is decoded at most once per class load.
      if (decodedStrings[index] != null) {
         return index;
      }
      Object cached = constantCache[index];
      // The slot already holds a resolved Class, Field or Method (slot 1 starts that way), so
      // there is nothing to decode.
      if (!(cached instanceof String)) {
         return index;
      }
      int shift;
      // Bits 42 to 47 choose one of 64 shift values; selector 63 takes the default branch.
      switch ((int) (key >>> 42 & 63L)) {
         case 0:
            shift = 46;
            break;
         case 1:
            shift = 7;
            break;
         case 2:
            shift = 20;
            break;
         case 3:
            shift = 60;
            break;
         case 4:
            shift = 3;
            break;
         case 5:
            shift = 27;
            break;
         case 6:
            shift = 34;
            break;
         case 7:
            shift = 28;
            break;
         case 8:
            shift = 9;
            break;
         case 9:
            shift = 56;
            break;
         case 10:
            shift = 63;
            break;
         case 11:
            shift = 55;
            break;
         case 12:
            shift = 58;
            break;
         case 13:
            shift = 49;
            break;
         case 14:
            shift = 61;
            break;
         case 15:
            shift = 40;
            break;
         case 16:
            shift = 29;
            break;
         case 17:
            shift = 50;
            break;
         case 18:
            shift = 16;
            break;
         case 19:
            shift = 39;
            break;
         case 20:
            shift = 52;
            break;
         case 21:
            shift = 51;
            break;
         case 22:
            shift = 38;
            break;
         case 23:
            shift = 13;
            break;
         case 24:
            shift = 5;
            break;
         case 25:
            shift = 18;
            break;
         case 26:
            shift = 53;
            break;
         case 27:
            shift = 30;
            break;
         case 28:
            shift = 23;
            break;
         case 29:
            shift = 59;
            break;
         case 30:
            shift = 24;
            break;
         case 31:
            shift = 45;
            break;
         case 32:
            shift = 57;
            break;
         case 33:
            shift = 22;
            break;
         case 34:
            shift = 25;
            break;
         case 35:
            shift = 17;
            break;
         case 36:
            shift = 0;
            break;
         case 37:
            shift = 44;
            break;
         case 38:
            shift = 42;
            break;
         case 39:
            shift = 47;
            break;
         case 40:
            shift = 26;
            break;
         case 41:
            shift = 21;
            break;
         case 42:
            shift = 32;
            break;
         case 43:
            shift = 12;
            break;
         case 44:
            shift = 15;
            break;
         case 45:
            shift = 4;
            break;
         case 46:
            shift = 8;
            break;
         case 47:
            shift = 37;
            break;
         case 48:
            shift = 14;
            break;
         case 49:
            shift = 1;
            break;
         case 50:
            shift = 48;
            break;
         case 51:
            shift = 36;
            break;
         case 52:
            shift = 6;
            break;
         case 53:
            shift = 43;
            break;
         case 54:
            shift = 2;
            break;
         case 55:
            shift = 10;
            break;
         case 56:
            shift = 31;
            break;
         case 57:
            shift = 11;
            break;
         case 58:
            shift = 33;
            break;
         case 59:
            shift = 62;
            break;
         case 60:
            shift = 41;
            break;
         case 61:
            shift = 19;
            break;
         case 62:
            shift = 54;
            break;
         default:
            shift = 35;
            break;
      }

      // Builds six mask values from six 7-bit groups of the key, taken from bits 35 to 41 down to
      // bits 0 to 6.
      int[] mask = new int[6];
      for (int i = 0; i < 6; i++) {
         // Subtracts the shift modulo 128. For example, a group of 5 with a shift of 7 gives -2,
         // which becomes 126 below.
         int value = (int) (key >>> 7 * (5 - i) & 127L) - shift;
         if (value < 0) {
            value += 128;
         }
         mask[i] = value;
      }

      // XORs each character with the mask values in turn, repeating the six values from the first:
      // character 6 uses mask[0] again.
      char[] chars = ((String) cached).toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int value = mask[i % mask.length];
         // A mask value of 0 stops the loop, and the remaining characters keep their stored
         // values.
         if (value == 0) {
            break;
         }
         chars[i] ^= value;
      }

      // Only decodedStrings gets the result. constantCache keeps the String, which is how the
      // resolvers know the slot is still unresolved.
      decodedStrings[index] = new String(chars);
      return index;
   }

   /**
    * Slot 1 is filled in both caches at once, so decodeIndex returns early for it and classFor
    * returns int.class without calling Class.forName. The other four slots start as Strings and
    * are resolved on first use.
    */
   private static void initConstants() {
      Object[] cache = constantCache;
      cache[0] = "";
      cache[1] = int.class;
      decodedStrings[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   /**
    * On the first call for a slot, loads the class named by the decoded text and stores the Class
    * in place of the String, so later calls skip Class.forName. A load failure becomes a
    * RuntimeException that carries only the failure's text.
    */
   private static Class classFor(long key) {
      int index = decodeIndex(key);
      Object cached = constantCache[index];
      Class type;
      try {
         if (cached instanceof String) {
            type = Class.forName(decodedStrings[index]);
            constantCache[index] = type;
            return type;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }
      type = (Class) cached;
      return type;
   }

   /**
    * The decoded descriptor has three parts split by the char with code 8: the owner's key in base
    * 36, the field name, and the type's key in base 36. Both keys are resolved through classFor.
    * The search checks the owner's declared fields, then its interfaces depth-first, then moves up
    * the superclass chain, and the Field found replaces the descriptor in the cache.
    */
   private static Field findFieldFor(long key) {
      int index = decodeIndex(key);
      Object cached = constantCache[index];
      if (cached instanceof String) {
         String descriptor = decodedStrings[index];
         // A descriptor without the separator gives -1 here, and the substring call that follows
         // throws.
         int start = descriptor.indexOf(8);
         Class owner = classFor(Long.parseLong(descriptor.substring(0, start), 36));
         start++;
         int end = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, end);
         end++;
         Class type = classFor(Long.parseLong(descriptor.substring(end), 36));
         Class current = owner;
         while (true) {
            Field field = findField(current, name, type);
            if (field != null) {
               constantCache[index] = field;
               return field;
            }
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Field interfaceField = findFieldInInterfaces(interfaces[i], name, type);
                  if (interfaceField != null) {
                     constantCache[index] = interfaceField;
                     return interfaceField;
                  }
               }
            }
            // The search stops with an exception once java.lang.Object has been checked without a
            // match.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer buffer = new StringBuffer();
               buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
                     .append(' ').append(name);
               throw new RuntimeException(buffer.toString());
            }
            current = current.getSuperclass();
            // When getSuperclass returns null, as it does for an interface, the walk continues
            // from the class that classFor resolves for the fixed key.
            if (current == null) {
               current = classFor(243051925707076L);
            }
         }
      }
      return (Field) cached;
   }

   /**
    * The descriptor holds the owner key, the method name, and then one or more type keys in base
    * 36, each ending with the code-8 separator. The last type key is the return type and the ones
    * before it are the parameters. The Method found replaces the descriptor in the cache.
    */
   private static Method findMethodFor(long key) {
      int index = decodeIndex(key);
      Object cached = constantCache[index];
      if (cached instanceof String) {
         String descriptor = decodedStrings[index];
         int start = descriptor.indexOf(8);
         Class owner = classFor(Long.parseLong(descriptor.substring(0, start), 36));
         start++;
         int end = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, end);
         // Counts the separators after the one that ends the name. For example,
         // "owner␈name␈a␈b␈r␈" (with ␈ for the separator) gives typeCount 3 and so parameterCount
         // 2.
         int typeCount = -1;
         int position = end;
         do {
            typeCount++;
            position++;
         } while ((position = descriptor.indexOf(8, position)) > -1);
         int parameterCount;
         Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
         // The last type in the descriptor is the return type.
         Class returnType = null;
         int typeStart = end + 1;
         // Every type passes through returnType and the first parameterCount of them are copied
         // into parameterTypes, so the last one parsed is left as the return type.
         for (int i = 0; i < typeCount; i++) {
            int typeEnd = descriptor.indexOf(8, typeStart);
            returnType = classFor(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36));
            if (i < parameterCount) {
               parameterTypes[i] = returnType;
            }
            typeStart = typeEnd + 1;
         }
         Class current = owner;
         // First pass: declared methods of the owner and each superclass, up to and including
         // java.lang.Object.
         while (true) {
            Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
            if (method != null) {
               constantCache[index] = method;
               return method;
            }
            if (current.getName().equals("java.lang.Object")) {
               break;
            }
            if ((current = current.getSuperclass()) == null) {
               // Here the result of classFor is not used and the first pass simply ends.
               classFor(243051925707076L);
               break;
            }
         }
         // Second pass: the interfaces of the owner and of each superclass, each searched
         // depth-first through findMethodInInterfaces.
         Class searched = owner;
         while (true) {
            Class[] interfaces;
            if ((interfaces = searched.getInterfaces()) != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Method method = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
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
               searched = classFor(243051925707076L);
            }
         }
         // Neither pass matched. The message lists the owner, return type, name and parameters,
         // for example "NoSuchMethodException in A int m(int, long)".
         StringBuffer buffer = new StringBuffer();
         buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
               .append(name).append('(');
         int i = 0;
         while (i < parameterCount) {
            buffer.append(parameterTypes[i].getName());
            if (++i < parameterCount) {
               buffer.append(", ");
            }
         }
         buffer.append(')');
         throw new RuntimeException(buffer.toString());
      }
      return (Method) cached;
   }

   /**
    * Checks the interface itself first, then its superinterfaces depth-first; the first match
    * wins.
    */
   private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      }
      Class[] interfaces = owner.getInterfaces();
      if (interfaces != null) {
         for (int i = 0; i < interfaces.length; i++) {
            Method interfaceMethod = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
            if (interfaceMethod != null) {
               return interfaceMethod;
            }
         }
      }
      return null;
   }

   /**
    * Same depth-first order as findMethodInInterfaces, but for fields with an exact name and type.
    */
   private static Field findFieldInInterfaces(Class owner, String name, Class type) {
      Field field = findField(owner, name, type);
      if (field != null) {
         return field;
      }
      Class[] interfaces = owner.getInterfaces();
      if (interfaces != null) {
         for (int i = 0; i < interfaces.length; i++) {
            Field interfaceField = findFieldInInterfaces(interfaces[i], name, type);
            if (interfaceField != null) {
               return interfaceField;
            }
         }
      }
      return null;
   }

   public static String[] getStringTable() {
      return stringTable;
   }

   /**
    * Runs on a call site's first call. arguments holds that call's original arguments, with the
    * Long key last. It resolves the real handle, rebinds the site so later calls go straight to
    * it, and also runs it once for this call.
    */
   private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] arguments) {
      try {
         // The last argument must be a boxed Long; anything else fails this cast.
         MethodHandle handle = resolveHandle(lookup, site, kind, type, ((Long) arguments[arguments.length - 1]).longValue());
         // explicitCastArguments adapts the resolved handle to the exact type of the call site
         // before it becomes the target.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // Spreads the collected array back into separate arguments for this first call. Anything
         // thrown leaves unwrapped through rethrow.
         return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // The first character of the kind selects field access or the kind of method call.
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long key) {
      char mode = kind.charAt(0);
      Field field = null;
      Method method = null;
      try {
         MethodHandle handle;
         if (mode != 'j' && mode != '\u00aa' && mode != '\u00c0' && mode != 'f') {
            method = findMethodFor(key);
            Class owner = method.getDeclaringClass();
            String name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (mode == '\u00f9') {
               handle = lookup.findVirtual(owner, name, methodType);
            } else if (mode == '\u00ef') {
               handle = lookup.findStatic(owner, name, methodType);
            } else {
               handle = lookup.findSpecial(owner, name, methodType, owner);
            }
         } else {
            field = findFieldFor(key);
            Class owner = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if (mode == 'j') {
               handle = lookup.findGetter(owner, name, fieldType);
            } else if (mode == '\u00aa') {
               handle = lookup.findSetter(owner, name, fieldType);
            } else if (mode == '\u00c0') {
               handle = lookup.findStaticGetter(owner, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, name, fieldType);
            }
         }
         // Adds an ignored long parameter at the last position, for the call's trailing key. For a
         // site of type (int,long)String the position is 1, so the resolved handle receives only
         // the int and the key is dropped.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         // The message names whichever member was found before the failure, or " null " if none
         // was.
         StringBuilder builder = new StringBuilder();
         builder.append(e.getClass().getName()).append(" : ")
               .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
               .append(" : ").append(e.toString());
         throw new RuntimeException(builder.toString());
      }
   }

   /**
    * The bootstrap handle is kept in cell 1. A lookup failure is stored there as a LinkageError,
    * so every later call throws that same error from Linkage.get.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ModuleConfig.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   /**
    * Same caching as bootstrapHandle, in cell 7, for the handle that call sites fall back to.
    */
   private static MethodHandle dispatchHandle() {
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = Linkage.keep(7, MethodHandles.lookup().findStatic(ModuleConfig.class, "", dispatchType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(7, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(7, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   /**
    * (int,long)String, the exact type of every decodeTextN call site. It must match the
    * invokeExact calls in those helpers.
    */
   private static MethodType decodeType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Matches dispatch's parameters, so the looked-up handle can bind the lookup, site, kind and
    * type ahead of the collected arguments.
    */
   private static MethodType dispatchType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
            Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * The standard bootstrap shape of lookup, name and type returning a CallSite, matching
    * bootstrap below.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   public static void setStringTable(String[] table) {
      stringTable = table;
   }

   /**
    * The new site starts out pointing at dispatch, with its first four arguments bound. The call's
    * own arguments are gathered into an Object[] sized to the site's parameter count: a site of
    * type (int,long)String gives dispatch an array of [id, key], with the key last.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String kind, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);
      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle()
               .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, kind, type), type));
         return site;
      } catch (Exception e) {
         // The message includes the kind and the type; the original exception is kept as the
         // cause.
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(kind).append(" : ")
               .append(type.toString()).toString(), e);
      }
   }

   /**
    * The unchecked generic cast lets a checked Throwable leave without being declared or wrapped.
    * Its RuntimeException return type only lets callers write throw rethrow(...).
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String decodeText(int cell, int id, long key) {
      throw new UnsupportedOperationException();
   }

   /**
    * Uses cell 0. The first call links a call site and stores it; a LinkageError thrown while
    * linking is stored instead and thrown again by every later call. Supplies the first text
    * argument of scaleSetting's create call.
    */
   private static String decodeText0(int id, long key) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            // bootstrapHandle can throw its own stored error here, and that error is caught and
            // stored in this cell as well.
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         // The (String) cast together with the int and long arguments forms the exact type
         // (int,long)String. Changing either makes invokeExact throw WrongMethodTypeException.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         // Rethrows whatever the target threw, unchanged.
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Same as decodeText0 but in cell 2. Cells 1 and 7 belong to bootstrapHandle and
    * dispatchHandle, so the text helpers skip them. Supplies scaleSetting's second text argument.
    */
   private static String decodeText1(int id, long key) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 3; supplies toggleSetting's text argument.
    */
   private static String decodeText2(int id, long key) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 4; supplies rangeSetting's first text argument.
    */
   private static String decodeText3(int id, long key) {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 5; supplies rangeSetting's second text argument.
    */
   private static String decodeText4(int id, long key) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 6; supplies the prefix that the constructor tests to set legacy.
    */
   private static String decodeText5(int id, long key) {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 8, after skipping dispatchHandle's cell 7; supplies the name key that toJson writes.
    */
   private static String decodeText6(int id, long key) {
      Linkage linked = Linkage.cells.get(8);
      if (linked == null) {
         try {
            linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(8, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 9; supplies the id key that toJson writes.
    */
   private static String decodeText7(int id, long key) {
      Linkage linked = Linkage.cells.get(9);
      if (linked == null) {
         try {
            linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(9, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 10; supplies the key for scaleSetting's JSON in toJson.
    */
   private static String decodeText8(int id, long key) {
      Linkage linked = Linkage.cells.get(10);
      if (linked == null) {
         try {
            linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(10, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 11; supplies the key for toggleSetting's JSON in toJson.
    */
   private static String decodeText9(int id, long key) {
      Linkage linked = Linkage.cells.get(11);
      if (linked == null) {
         try {
            linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(11, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 12; supplies the key for rangeSetting's JSON in toJson.
    */
   private static String decodeText10(int id, long key) {
      Linkage linked = Linkage.cells.get(12);
      if (linked == null) {
         try {
            linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(12, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 13; supplies the name key for fromJson's presence check.
    */
   private static String decodeText11(int id, long key) {
      Linkage linked = Linkage.cells.get(13);
      if (linked == null) {
         try {
            linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(13, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 14; supplies the name key for fromJson's JSON-null check.
    */
   private static String decodeText12(int id, long key) {
      Linkage linked = Linkage.cells.get(14);
      if (linked == null) {
         try {
            linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(14, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 15; supplies the name key for the value that fromJson reads.
    */
   private static String decodeText13(int id, long key) {
      Linkage linked = Linkage.cells.get(15);
      if (linked == null) {
         try {
            linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(15, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 16; supplies the first id key for fromJson's presence check.
    */
   private static String decodeText14(int id, long key) {
      Linkage linked = Linkage.cells.get(16);
      if (linked == null) {
         try {
            linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(16, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 17; supplies the first id key for the JSON-null check.
    */
   private static String decodeText15(int id, long key) {
      Linkage linked = Linkage.cells.get(17);
      if (linked == null) {
         try {
            linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(17, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 18; supplies the first id key for reading the value.
    */
   private static String decodeText16(int id, long key) {
      Linkage linked = Linkage.cells.get(18);
      if (linked == null) {
         try {
            linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(18, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 19; supplies the fallback id key for the presence check.
    */
   private static String decodeText17(int id, long key) {
      Linkage linked = Linkage.cells.get(19);
      if (linked == null) {
         try {
            linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(19, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 20; supplies the fallback id key for the JSON-null check.
    */
   private static String decodeText18(int id, long key) {
      Linkage linked = Linkage.cells.get(20);
      if (linked == null) {
         try {
            linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(20, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 21; supplies the fallback id key for reading the value before any conversion.
    */
   private static String decodeText19(int id, long key) {
      Linkage linked = Linkage.cells.get(21);
      if (linked == null) {
         try {
            linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(21, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 22; supplies the toggle key for fromJson's presence check.
    */
   private static String decodeText20(int id, long key) {
      Linkage linked = Linkage.cells.get(22);
      if (linked == null) {
         try {
            linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(22, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 23; supplies the toggle key for the JSON-null check.
    */
   private static String decodeText21(int id, long key) {
      Linkage linked = Linkage.cells.get(23);
      if (linked == null) {
         try {
            linked = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(23, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 24; supplies the toggle key for reading the nested object.
    */
   private static String decodeText22(int id, long key) {
      Linkage linked = Linkage.cells.get(24);
      if (linked == null) {
         try {
            linked = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(24, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 25; supplies the scale key for fromJson's presence check.
    */
   private static String decodeText23(int id, long key) {
      Linkage linked = Linkage.cells.get(25);
      if (linked == null) {
         try {
            linked = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(25, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 26; supplies the scale key for the JSON-null check.
    */
   private static String decodeText24(int id, long key) {
      Linkage linked = Linkage.cells.get(26);
      if (linked == null) {
         try {
            linked = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(26, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 27; supplies the scale key for reading the nested object.
    */
   private static String decodeText25(int id, long key) {
      Linkage linked = Linkage.cells.get(27);
      if (linked == null) {
         try {
            linked = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(27, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 28; supplies the range key for fromJson's presence check.
    */
   private static String decodeText26(int id, long key) {
      Linkage linked = Linkage.cells.get(28);
      if (linked == null) {
         try {
            linked = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(28, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 29; supplies the range key for the JSON-null check.
    */
   private static String decodeText27(int id, long key) {
      Linkage linked = Linkage.cells.get(29);
      if (linked == null) {
         try {
            linked = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(29, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 30; supplies the range key for reading the nested object.
    */
   private static String decodeText28(int id, long key) {
      Linkage linked = Linkage.cells.get(30);
      if (linked == null) {
         try {
            linked = Linkage.keep(30, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(30, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 31, the last of the 32 cells; supplies getTitle's format text, which must take six
    * arguments.
    */
   private static String decodeText29(int id, long key) {
      Linkage linked = Linkage.cells.get(31);
      if (linked == null) {
         try {
            linked = Linkage.keep(31, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(31, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   // Lazily linked call sites and handles, one cell each.
   private static final class Linkage {
      /**
       * 32 cells: 30 text helpers plus the bootstrap and dispatch handles.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(32);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * If another thread stored a value first, the new one is dropped and the stored one
       * returned, so every caller sees the same result for a cell.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * A stored error is thrown on every call, so a failed link is never retried.
       */
      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * arguments is (lookup, name, type). The result must be a CallSite whose target type equals
       * arguments[2], the requested type. Errors pass through unchanged; any other throwable is
       * wrapped in BootstrapMethodError.
       */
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
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is returned as it is. Otherwise the exception becomes the matching
       * error: IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
       * IncompatibleClassChangeError for any other kind.
       */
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
         // The cause is the original cause when there is one, otherwise the exception itself.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Same unchecked rethrow as the outer rethrow, used by the text helpers.
       */
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
