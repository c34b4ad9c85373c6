/*
 * A toggleable checkbox widget that keeps a label and an enabled flag, draws itself, and saves or
 * loads both through Gson. The constructor registers the checkbox, a companion ShadowPanel with a
 * ThemeHandler, and a spacer with the holder, in that order. Its JSON keys, panel title and
 * texture name come from the linkStringN methods, which each lazily build and cache a CallSite in
 * one CallLinkage cell and then invoke it with an (id, key) pair. On the first call through such a
 * site, linkAndInvoke resolves a field or method from the packed key, installs it as the site's
 * target and invokes it. Resolution goes through decodeName, which picks a linkTargets slot from
 * the key and fills decodedNames; resolveClass, resolveField and resolveMethod then replace that
 * slot with the resolved reflective object.
 */
package app.linkage;

import com.google.gson.JsonObject;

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

/**
 * Per-instance state is only theme, label and enabled; every other member is static and shares the
 * linkTargets and decodedNames tables across all instances.
 */
public class CheckBox extends ShadowPanel implements Toggleable {
   /**
    * Gives the background fill colour in setVisible and is also handed to the companion panel's
    * ThemeHandler, so both follow the same theme object.
    */
   private final NodeGroup theme;
   private String label;
   /**
    * Starts true, so a new checkbox draws as checked until toggle, setEnabled or load changes it.
    */
   private boolean enabled = true;
   // Encoded link entries, replaced by the resolved Class, Field or Method once looked up.
   private static final Object[] linkTargets = new Object[5];
   /**
    * Runs parallel to linkTargets: slot i stays null until decodeName stores the decoded text of
    * linkTargets[i], and a non-null slot makes decodeName return at once.
    */
   private static final String[] decodedNames = new String[5];

   static {
      // Must run before any linkString or resolve call, because decodeName and the resolvers index
      // both tables and would otherwise find nulls.
      initLinkTargets();
   }

   public CheckBox(ComponentHolder holder, String label, NodeGroup theme) {
      super("", false);
      this.theme = theme;
      this.label = label;
      // The layout, opacity and scale are set before the handler and before the holder adds this
      // component, so the holder receives an already configured widget.
      this.setLayout(new GridLayout2(2.0D, 10.0D, 1, 1, new Bounds2(0, 0, 0, 0)));
      this.setOpacity(12.0D);
      this.setScale(holder.getSize());
      this.setHandler(new CheckHandler(this));
      // This companion panel sits beside the checkbox and carries its own ThemeHandler; its title
      // is fetched through the cached call site of linkString0.
      ShadowPanel panel = new ShadowPanel(linkString0(2477, 340005069334678L), true);
      panel.setOpacity(12.0D);
      panel.setScale(12.0D);
      panel.setHandler(new ThemeHandler(this, theme));
      // The checkbox, its panel and then the spacer are added in this order, which fixes their
      // order inside the holder.
      holder.add(this);
      holder.add(panel);
      TextLabel2 spacer = new TextLabel2("", SlotIndex.NONE, 1.0D);
      spacer.setScale3(2.0D);
      holder.add(spacer);
   }

   @Override
   public String toString() {
      // Returns the raw label, which can be null if the constructor was given null; setVisible
      // checks for that before drawing text.
      return this.label;
   }

   @Override
   public boolean isEnabled() {
      return this.enabled;
   }

   /**
    * Writes exactly two properties, the label and the enabled flag; load reads them back, and each
    * present key overwrites the matching field.
    */
   public JsonObject toJson() {
      JsonObject object = new JsonObject();
      object.addProperty(linkString1(2479, 340005069334678L), this.label);
      object.addProperty(linkString2(2480, 340005069334678L), this.enabled);
      return object;
   }

   /**
    * Looks only at fields declared directly on owner and needs an exact type match by identity, so
    * a field typed as a subclass or an interface of type is not found; returns the first match or
    * null.
    */
   private static Field findDeclaredField(Class owner, String name, Class type) {
      for (Field field : owner.getDeclaredFields()) {
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }
      return null;
   }

   /**
    * Matches name, exact return type and each parameter type by identity among the methods
    * declared on owner only; parameterTypes must hold at least parameterCount entries.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      for (Method method : owner.getDeclaredMethods()) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] declared = method.getParameterTypes();
            if (declared.length == parameterCount) {
               int i = 0;
               while (true) {
                  // Reaching parameterCount means every parameter compared equal; with zero
                  // parameters the method is returned at once.
                  if (i >= parameterCount) {
                     return method;
                  }
                  if (declared[i] != parameterTypes[i]) {
                     // One mismatching parameter abandons this candidate, and the outer loop tries
                     // the next declared method.
                     break;
                  }
                  i++;
               }
            }
         }
      }
      return null;
   }

   // The first character of kind selects field access (getter, setter, static getter, static setter) or a method call kind.
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long key) {
      // The mode characters are compared to fixed values below: four of them select field access
      // and every other character selects a method handle.
      char mode = kind.charAt(0);
      Object pending = null;
      Field field = null;
      Method method = null;
      try {
         MethodHandle handle;
         // Only the method branch calls resolveMethod and only the field branch calls
         // resolveField, so the same key is read as a method spec or a field spec depending on
         // mode.
         if (mode != '\u00d3' && mode != 'Z' && mode != '\u00c9' && mode != 'f') {
            method = resolveMethod(key);
            Class declaringClass = method.getDeclaringClass();
            String name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (mode == '\u00ef') {
               handle = lookup.findVirtual(declaringClass, name, methodType);
            } else if (mode == '\u00ba') {
               handle = lookup.findStatic(declaringClass, name, methodType);
            } else {
               // Any method mode other than the virtual and static ones uses findSpecial with the
               // declaring class as caller, which binds the call to that exact implementation
               // rather than dispatching virtually.
               handle = lookup.findSpecial(declaringClass, name, methodType, declaringClass);
            }
         } else {
            field = resolveField(key);
            Class declaringClass = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if (mode == '\u00d3') {
               handle = lookup.findGetter(declaringClass, name, fieldType);
            } else if (mode == 'Z') {
               handle = lookup.findSetter(declaringClass, name, fieldType);
            } else if (mode == '\u00c9') {
               handle = lookup.findStaticGetter(declaringClass, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(declaringClass, name, fieldType);
            }
         }
         // The call site's last parameter is the long key, which the resolved member does not
         // take, so it is dropped. For a site typed (int, long)String, parameterCount is 2 and the
         // long at index 1 is discarded.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         StringBuilder builder = new StringBuilder();
         builder.append(e.getClass().getName()).append(" : ")
               .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
               .append(" : ").append(e.toString());
         throw new RuntimeException(builder.toString());
      }
   }

   private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] arguments) {
      try {
         // The packed key must be the call's last argument and boxed as a Long, otherwise the cast
         // throws before any resolution.
         MethodHandle handle = resolveHandle(lookup, site, kind, type, ((Long) arguments[arguments.length - 1]).longValue());
         // After this swap, later calls through the site go straight to the resolved handle, and
         // resolution runs only on the first call; explicitCastArguments adapts the handle to the
         // site's exact type.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // This first call still passes every argument, key included, through the spreader; the
         // handle built by dropArguments ignores the key slot.
         return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         // rethrow passes checked and unchecked throwables on unwrapped, so callers see the
         // original exception.
         throw rethrow(thrown);
      }
   }

   /**
    * Builds a site whose first target is the handle from invokeHandle with lookup, site, kind and
    * type bound in front, so the first call reaches that handle with its own arguments packed into
    * an Object[].
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String kind, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);
      try {
         // asCollector gathers exactly type.parameterCount() trailing arguments into the array,
         // and insertArguments fills the four leading parameters, so the bound handle's arity
         // equals the site's.
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle()
               .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, kind, type), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(kind).append(" : ")
               .append(type.toString()).toString(), e);
      }
   }

   /**
    * Seeds all five slots. Slot 1 is pre-resolved to int.class and given a non-null decodedNames
    * entry, so decodeName returns early and resolveClass simply casts the stored Class.
    */
   private static void initLinkTargets() {
      Object[] targets = linkTargets;
      targets[0] = "";
      targets[1] = int.class;
      decodedNames[1] = "java/lang/Integer";
      targets[2] = "";
      targets[3] = "";
      targets[4] = "";
   }

   // XOR-decodes the entry selected by the top bits of key once and caches the result in decodedNames.
   private static int decodeName(long key) {
      // The top 18 bits choose the table slot and must give 0 to 4, otherwise the array access
      // throws; for example, top bits equal to 2 select slot 2.
      int index = (int) (key >>> 46);
      if (decodedNames[index] != null) {
         return index;
      }
      Object target = linkTargets[index];
      // A non-String entry is already a resolved Class, Field or Method and needs no decoding.
      if (!(target instanceof String)) {
         return index;
      }
      int skipped = 0;
      int shift;
      // Bits 42 to 47 give a value from 0 to 63 that picks an offset from this fixed table; every
      // value up to 62 has a case and 63 falls to the default.
      switch ((int) (key >>> 42 & 0x3fL)) {
         case 0:
            shift = 31;
            break;
         case 1:
            shift = 3;
            break;
         case 2:
            shift = 48;
            break;
         case 3:
            shift = 51;
            break;
         case 4:
            shift = 42;
            break;
         case 5:
            shift = 60;
            break;
         case 6:
            shift = 58;
            break;
         case 7:
            shift = 62;
            break;
         case 8:
            shift = 24;
            break;
         case 9:
            shift = 18;
            break;
         case 10:
            shift = 6;
            break;
         case 11:
            shift = 27;
            break;
         case 12:
            shift = 41;
            break;
         case 13:
            shift = 7;
            break;
         case 14:
            shift = 40;
            break;
         case 15:
            shift = 17;
            break;
         case 16:
            shift = 50;
            break;
         case 17:
            shift = 1;
            break;
         case 18:
            shift = 16;
            break;
         case 19:
            shift = 36;
            break;
         case 20:
            shift = 47;
            break;
         case 21:
            shift = 34;
            break;
         case 22:
            shift = 29;
            break;
         case 23:
            shift = 43;
            break;
         case 24:
            shift = 46;
            break;
         case 25:
            shift = 22;
            break;
         case 26:
            shift = 14;
            break;
         case 27:
            shift = 55;
            break;
         case 28:
            shift = 39;
            break;
         case 29:
            shift = 21;
            break;
         case 30:
            shift = 15;
            break;
         case 31:
            shift = 57;
            break;
         case 32:
            shift = 32;
            break;
         case 33:
            shift = 11;
            break;
         case 34:
            shift = 30;
            break;
         case 35:
            shift = 37;
            break;
         case 36:
            shift = 4;
            break;
         case 37:
            shift = 0;
            break;
         case 38:
            shift = 53;
            break;
         case 39:
            shift = 9;
            break;
         case 40:
            shift = 5;
            break;
         case 41:
            shift = 52;
            break;
         case 42:
            shift = 10;
            break;
         case 43:
            shift = 35;
            break;
         case 44:
            shift = 49;
            break;
         case 45:
            shift = 45;
            break;
         case 46:
            shift = 44;
            break;
         case 47:
            shift = 54;
            break;
         case 48:
            shift = 26;
            break;
         case 49:
            shift = 19;
            break;
         case 50:
            shift = 20;
            break;
         case 51:
            shift = 56;
            break;
         case 52:
            shift = 38;
            break;
         case 53:
            shift = 13;
            break;
         case 54:
            shift = 61;
            break;
         case 55:
            shift = 59;
            break;
         case 56:
            shift = 25;
            break;
         case 57:
            shift = 63;
            break;
         case 58:
            shift = 23;
            break;
         case 59:
            shift = 8;
            break;
         case 60:
            shift = 12;
            break;
         case 61:
            shift = 33;
            break;
         case 62:
            shift = 28;
            break;
         default:
            shift = 2;
            break;
      }
      int offset = shift;
      int[] keys = new int[6];
      for (int i = 0; i < 6; i++) {
         // Reads six 7-bit fields, from bits 35 to 41 for i = 0 down to bits 0 to 6 for i = 5, and
         // subtracts the offset modulo 128; a field of 5 with offset 9 gives -4, then 124.
         int value = (int) (key >>> 7 * (5 - i) & 0x7fL) - offset;
         if (value < 0) {
            value += 128;
         }
         keys[i] = value;
      }
      char[] chars = ((String) target).toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int value = keys[i % keys.length];
         // A zero key value ends the loop early, leaving that character and all after it as
         // stored.
         if (value == 0) {
            break;
         }
         // Characters cycle through the six values, so character 7 uses keys[1].
         chars[i] ^= value;
      }
      // Only the decoded text is cached here; linkTargets keeps the encoded String until a
      // resolver replaces it with the resolved object.
      decodedNames[index] = new String(chars);
      return index;
   }

   /**
    * The decoded spec has three parts split by char 8: a base-36 class key for the owner, the
    * field name, and a base-36 class key for the field type. If a separator is missing, substring
    * throws.
    */
   private static Field resolveField(long key) {
      int index = decodeName(key);
      Object target = linkTargets[index];
      if (target instanceof String) {
         String spec = decodedNames[index];
         int start = spec.indexOf(8);
         // Class keys are packed longs themselves and go back through resolveClass, so one spec
         // can trigger decoding of other slots.
         Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
         start++;
         int end = spec.indexOf(8, start);
         String name = spec.substring(start, end);
         end++;
         Class type = resolveClass(Long.parseLong(spec.substring(end), 36));
         Class current = owner;
         // Search order per class is its declared fields, then its interfaces depth-first, then
         // its superclass; the first hit replaces the slot so later calls skip the search.
         while (true) {
            Field field = findDeclaredField(current, name, type);
            if (field != null) {
               linkTargets[index] = field;
               return field;
            }
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Field inherited = findInterfaceField(interfaces[i], name, type);
                  if (inherited != null) {
                     linkTargets[index] = inherited;
                     return inherited;
                  }
               }
            }
            // Reaching java.lang.Object with no match throws, naming owner, type and field name.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer buffer = new StringBuffer();
               buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
                     .append(' ').append(name);
               throw new RuntimeException(buffer.toString());
            }
            current = current.getSuperclass();
            // A null superclass, as for an interface owner, switches the search to the class
            // resolved from this fixed key.
            if (current == null) {
               current = resolveClass(238267113238363L);
            }
         }
      }
      return (Field) target;
   }

   @Override
   public void setEnabled(boolean value) {
      this.enabled = value;
   }

   /**
    * After the owner key and the name, the spec lists one or more base-36 type keys, each followed
    * by char 8; all but the last are parameter types.
    */
   private static Method resolveMethod(long key) {
      int index = decodeName(key);
      Object target = linkTargets[index];
      if (target instanceof String) {
         String spec = decodedNames[index];
         int start = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
         start++;
         int end = spec.indexOf(8, start);
         String name = spec.substring(start, end);
         int typeCount = -1;
         int position = end;
         // Counts the separators after the name: for types A and B with trailing separators,
         // typeCount ends at 2, giving one parameter A and return type B.
         do {
            typeCount++;
            position++;
         } while ((position = spec.indexOf(8, position)) > -1);
         int parameterCount;
         // Needs at least one type key, since a typeCount of 0 would make the array size -1.
         Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
         // The last listed type is the return type.
         Class returnType = null;
         int next = end + 1;
         for (int i = 0; i < typeCount; i++) {
            int separator = spec.indexOf(8, next);
            returnType = resolveClass(Long.parseLong(spec.substring(next, separator), 36));
            if (i < parameterCount) {
               parameterTypes[i] = returnType;
            }
            next = separator + 1;
         }
         // The first pass walks the superclass chain checking declared methods only; interfaces
         // are searched only if this pass finds nothing.
         Class current = owner;
         while (true) {
            Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
            if (method != null) {
               linkTargets[index] = method;
               return method;
            }
            if (current.getName().equals("java.lang.Object")) {
               break;
            }
            if ((current = current.getSuperclass()) == null) {
               resolveClass(238267113238363L);
               break;
            }
         }
         // The second pass checks each class's interfaces depth-first up the superclass chain and
         // takes the first match.
         Class searched = owner;
         while (true) {
            Class[] interfaces;
            if ((interfaces = searched.getInterfaces()) != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Method method = findInterfaceMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                  if (method != null) {
                     linkTargets[index] = method;
                     return method;
                  }
               }
            }
            if (searched.getName().equals("java.lang.Object")) {
               break;
            }
            if ((searched = searched.getSuperclass()) == null) {
               searched = resolveClass(238267113238363L);
            }
         }
         // No match in either pass throws with the owner, return type, name and comma-separated
         // parameter type names.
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
      return (Method) target;
   }

   /**
    * Checks the given interface first, then its superinterfaces recursively in declaration order,
    * returning the first match or null.
    */
   private static Method findInterfaceMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      }
      Class[] interfaces = owner.getInterfaces();
      if (interfaces != null) {
         for (int i = 0; i < interfaces.length; i++) {
            Method inherited = findInterfaceMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
            if (inherited != null) {
               return inherited;
            }
         }
      }
      return null;
   }

   /**
    * Same depth-first order as findInterfaceMethod, applied to fields.
    */
   private static Field findInterfaceField(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if (field != null) {
         return field;
      }
      Class[] interfaces = owner.getInterfaces();
      if (interfaces != null) {
         for (int i = 0; i < interfaces.length; i++) {
            Field inherited = findInterfaceField(interfaces[i], name, type);
            if (inherited != null) {
               return inherited;
            }
         }
      }
      return null;
   }

   @Override
   public void setVisible(boolean value) {
      // Drawing happens on every call, whatever value is passed, after the superclass has handled
      // visibility.
      super.setVisible(value);
      FontRenderer2 fontRenderer = LinkageSystem.getInventory();
      String text = this.label;
      // The background spans the full bounds and uses the darker theme colour while hovered.
      RenderUtil.drawRect(this.getX(), this.getY(), this.getX() + this.getWidth(), this.getY() + this.getHeight(), this.isHovered() ? this.theme.getColor().darker() : this.theme.getColor());
      // Resets the GL colour to opaque white so an earlier draw's colour does not tint the text.
      GL11.glColor4d(1.0D, 1.0D, 1.0D, 1.0D);
      if (text != null)
         fontRenderer.drawScaled(text, this.getX() + 15.0D, this.getY() + 4.0D, -1, 0.5D);
      // The box is a 12 by 12 square at the top-left, and the next rectangle fills its inner 8 by
      // 8 area, inset by 2 on each side.
      RenderUtil.drawRect(this.getX(), this.getY(), this.getX() + 12.0D, this.getY() + 12.0D, 1342177280);
      RenderUtil.drawRect(this.getX() + 2.0D, this.getY() + 2.0D, this.getX() + 10.0D, this.getY() + 10.0D, -16777216);
      // When enabled, the inner square is repainted white and an 8 by 8 texture is drawn over it
      // in black at the same inset.
      if (this.isEnabled()) {
         RenderUtil.drawRect(this.getX() + 2.0D, this.getY() + 2.0D, this.getX() + 10.0D, this.getY() + 10.0D, Color.WHITE);
         TextureRenderer.drawTextureScaled(Color.BLACK, (float) this.getX() + 2.0F, (float) this.getY() + 2.0F, linkString3(2478, 340005069334678L), 8.0F, 8.0F, false);
      }

   }

   /**
    * Each property is applied only if present, so a missing key leaves the current label or flag
    * unchanged.
    */
   public void load(JsonObject object) {
      if (object.get(linkString4(2481, 340005069334678L)) != null)
         this.label = object.get(linkString5(2482, 340005069334678L)).getAsString();
      if (object.get(linkString6(2483, 340005069334678L)) != null)
         this.enabled = object.get(linkString7(2484, 340005069334678L)).getAsBoolean();

   }

   /**
    * Resolves the slot's decoded name with Class.forName and caches the Class in linkTargets; a
    * failure becomes a RuntimeException that keeps only the message text.
    */
   private static Class resolveClass(long key) {
      Object pending = null;
      int index = decodeName(key);
      Object cached = linkTargets[index];
      Class type;
      try {
         if (cached instanceof String) {
            type = Class.forName(decodedNames[index]);
            linkTargets[index] = type;
            return type;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }
      type = (Class) cached;
      return type;
   }

   @Override
   public void toggle() {
      // Flips the flag in place; two calls restore the original state.
      this.enabled = !this.enabled;
   }

   public String getLabel() {
      return this.label;
   }

   /**
    * The cast to T is unchecked and erased, so any throwable, checked ones included, leaves here
    * unchanged; callers write throw rethrow(t) only to satisfy the compiler, since this never
    * returns.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Builds the call site once and keeps it in cell 0. A LinkageError during building is stored
    * too, so every later call rethrows it from get instead of retrying.
    */
   private static String linkString0(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact type (int, long)String, which matches stringType; the cast
         // to String is part of that signature.
         return (String) ((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Looks up, once, a static method of this class with the bootstrapType signature and caches it
    * in cell 1; a reflective failure is turned into a LinkageError by failure and cached as well.
    */
   private static MethodHandle bootstrapHandle() {
      CallLinkage linked = CallLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(CheckBox.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType stringType() {
      Class<?>[] parameters = new Class<?>[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same pattern as linkString0 but with its own cell 2, so this call has its own site and its
    * own resolved target.
    */
   private static String linkString1(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(2, null, error);
         }
      }

      try {
         return (String) ((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Same pattern with cell 3.
    */
   private static String linkString2(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(3, null, error);
         }
      }

      try {
         return (String) ((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Caches in cell 4 a static method of this class matching invokeType, which is the handle
    * bootstrap binds as each site's first target.
    */
   private static MethodHandle invokeHandle() {
      CallLinkage linked = CallLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(4, MethodHandles.lookup().findStatic(CheckBox.class, "", invokeType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(4, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(4, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   private static MethodType invokeType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Same pattern as linkString0 with cell 5.
    */
   private static String linkString3(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(5, null, error);
         }
      }

      try {
         return (String) ((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Same pattern with cell 6.
    */
   private static String linkString4(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(6);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(6, null, error);
         }
      }

      try {
         return (String) ((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Same pattern with cell 7.
    */
   private static String linkString5(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(7);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(7, null, error);
         }
      }

      try {
         return (String) ((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Same pattern with cell 8.
    */
   private static String linkString6(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(8);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(8, null, error);
         }
      }

      try {
         return (String) ((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Same pattern with cell 9, the last of the ten cells; each index from 0 to 9 is used by
    * exactly one method.
    */
   private static String linkString7(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(9);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(9, null, error);
         }
      }

      try {
         return (String) ((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Holds either a linked value or the LinkageError raised while linking it; get returns the
    * value or throws the error.
    */
   private static final class CallLinkage {
      /**
       * Has one slot per caching method; adding another such method needs a larger array.
       */
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(10);
      final Object value;
      final LinkageError error;

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * The first writer wins: a racing thread's entry is discarded and every caller gets the
       * stored one, which may be another thread's.
       */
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

      /**
       * Runs the bootstrap with (lookup, name, type) and accepts only a CallSite whose target type
       * equals arguments[2]. Errors pass through unchanged; other throwables are wrapped in
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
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
       * Requires a bootstrap with at least two parameters and a Lookup first, then casts its
       * result through an identity handle for the class in arguments[2].
       */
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

      /**
       * A LinkageError cause is returned as is. Otherwise each later check overrides the earlier
       * one, so NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
       * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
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

            // The new error's cause is the original cause, or the exception itself when it has
            // none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Works like rethrow: lets the cached LinkageError or any invoke failure escape without
       * wrapping.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
