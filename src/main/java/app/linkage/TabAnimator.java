/*
 * Builds a hidden overlay panel that lines up with the registered ModuleScreen and carries five
 * TitledItem children. On each frame, updateContent moves it through a phase state machine, eases
 * its position with the progress range, and draws a backdrop whose alpha comes from fadeAlpha. Its
 * display text comes from decodeText methods that lazily create call sites and cache them, or
 * their link errors, in LinkageCell.cells. A separate static resolver turns a long key into a slot
 * of resolvedMembers and memberNames, parses that slot's spec into a Class, Field or Method, and
 * caches the result in the same slot. bootstrap and bootstrapInvoke use that resolver to build a
 * MutableCallSite that rebinds itself to a direct member handle on its first call.
 */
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
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Starts hidden, disabled and not draggable. Only updateContent enables it, and only while
 * progress is below its maximum.
 */
public class TabAnimator extends DraggableEntity {
   /**
    * The value, truncated by intValue, becomes the alpha channel of the backdrop in updateContent.
    * Reaching getMin while phase is 4 ends the fade-out.
    */
   private DoubleRange fadeAlpha =
      new DoubleRange(0.15,0.0,100.0);
   /**
    * Scales getItemHeight to set the vertical offset. With request y 100, height 200, item height
    * 50 and progress 0.5, the target y is 100 + 200 - 2 - 25 = 273.
    */
   private DoubleRange progress =
      new DoubleRange(0.15,0.0,1.0);
   /**
    * Each tab takes two strings from consecutive decodeText calls that share one key, plus the
    * numeric arguments passed to TitledItem.
    */
   private TitledItem tabA =
      new TitledItem(decodeText0(3991, 284928528991148L) ,decodeText1(3992, 284928528991148L),0.9,6);
   private TitledItem tabB =
      new TitledItem(decodeText2(3993, 284928528991148L),decodeText3(3994, 284928528991148L),0.9,7);
   private TitledItem tabC =
      new TitledItem(decodeText4(3995, 284928528991148L) ,decodeText5(3996, 284928528991148L),0.9,7);
   private TitledItem tabD =
      new TitledItem(decodeText6(3997, 284928528991148L) ,decodeText7(3998, 284928528991148L),0.9,7);
   private TitledItem tabE =
      new TitledItem(decodeText8(3999, 284928528991148L) ,decodeText9(4000, 284928528991148L),0.9,7);

   /**
    * Phases 1 and 3 are requests. updateContent turns them into 2 and 4 and resets both ranges, so
    * each animation restarts from the ranges' reset values.
    */
   private int phase; //0 = none, 1 = in, 2 = ininprogress,
   //3 = out, 4 = outinprogress

   // resolved Class/Method/Field per slot, or the still encoded spec
   private static final Object[] resolvedMembers = new Object[5];
   // decoded member specs per slot
   private static final String[] memberNames = new String[5];

   static {
      // Must run before any resolve call, because resolveSlot reads the entries that initTables
      // places in resolvedMembers.
      initTables();
   }

   public TabAnimator() {
      // Set before the listener and label changes, so the panel cannot be dragged from the moment
      // it exists.
      dragEnabled = false;
      setEnabled(false);
      applyPalette(Palette2.DEFAULT);
      getLabel().setHighlighted(false);
      getLabel().setText(decodeText10(4001, 284928528991148L));
      TextLabel label2 = new TextLabel(this,
         decodeText11(4002, 284928528991148L),
         decodeText12(4003, 284928528991148L),0.7);
      // Clearing first leaves ForwardingTask as the gauge's only listener, after the TextLabel
      // constructor has installed its own.
      label2.getGauge().clearListeners();
      label2.getGauge().addListener(new ForwardingTask(this));
      // Each tab gets its own target class. The five tabs and the five classes pair one to one.
      tabA.setTargetClass(LinkedComponent.class);
      tabB.setTargetClass(CachedLinkPanel.class);
      tabC.setTargetClass(ItemTracker.class);
      tabD.setTargetClass(CallSiteBootstrap.class);
      tabE.setTargetClass(ReflectBridge.class);

      addTabLabel(label2);
      addDecoration(new ColoredBox(Palette2.BOX_COLOR), new Object[0]);

      // The children are added in the order A to E, which is the order they are passed to
      // addChildren.
      addChildren(new Widget[]{
         tabA,tabB,tabC,tabD,tabE
         });
      // Stays invisible until something outside this constructor shows it. updateContent hides it
      // again when the fade-out ends.
      setVisible(false);
      setAutoReset(false);
   }
   public TitledItem getTabA() {
      return tabA;
   }

   private static MethodHandle resolveMember(
      MethodHandles.Lookup lookup,
      MutableCallSite site,
      String callName, MethodType type, long key)
   {
      char kind = callName.charAt(0);
      Field field = null;
      Method method = null;
      try {
         MethodHandle handle;
         if(kind == '$' || 
            kind == '\u00de' ||
            kind == '\u00dc' ||
            kind == '\u00dd')
         {
            field = resolveField(key);
            Class declaringClass = field.getDeclaringClass();
            String name = field.getName();
            Class type1 = field.getType();
            if(kind == '$') {
               handle =
                  lookup.findGetter(
                     declaringClass, name, type1);
            } else {
               if(kind == '\u00de') {
                  handle =
                     lookup.findSetter(
                        declaringClass, name, type1);
               } else {
                  if(kind == '\u00dc') {
                     handle =
                        lookup.findStaticGetter(
                           declaringClass, name, type1);
                  } else {
                     handle =
                        lookup.findStaticSetter(
                           declaringClass, name, type1);
                  }
               }
            }
         } else {
            method = resolveMethod(key);
            Class declaringClass = method.getDeclaringClass();
            String name = method.getName();
            // The lookup type is built from the reflected Method itself, so it matches the
            // declared signature exactly and not the call site's type.
            MethodType type1 =
               MethodType.methodType(
                  method.getReturnType(),
                  method.getParameterTypes());
            if(kind == '\u00c6') {
               handle =
                  lookup.findVirtual(
                     declaringClass, name, type1);
            } else {
               if(kind == '\u00db') {
                  handle =
                     lookup.findStatic(
                        declaringClass, name, type1);
               } else {
                  handle =
                     lookup.findSpecial(
                        declaringClass, name, type1,
                        declaringClass);
               }
            }
         }
         // Adds a long parameter at the call type's last position, so the handle accepts and
         // ignores the trailing key. A getter (Owner)T called as (Owner,long)T has two parameters,
         // so the long goes in at index 1.
         return MethodHandles.dropArguments(
            handle, type.parameterCount() - 1,
            long.class);
      } catch(Exception e) {
         // Names the exception class and whichever member was resolved, if any, then rethrows as
         // an unchecked RuntimeException that carries no cause.
         StringBuilder builder = new StringBuilder();
         builder.append(e.getClass().getName());
         builder.append(" : ");
         builder.append(
            field != null ? field.toString() :
            method != null ? method.toString() : " null ");
         builder.append(" : ");
         builder.append(e.toString());
         throw new RuntimeException(builder.toString());
      }
   }
   public void setPhase(int phase) {
      this.phase = phase;
   }
   /**
    * Runs only for the first call through a site. The Long key is always the last argument. The
    * resolved handle is installed as the new target, cast to the call type, so later calls skip
    * this method. The current call is still served by spreading args into the same handle.
    */
   private static Object bootstrapInvoke(
      MethodHandles.Lookup lookup,
      MutableCallSite site, String callName,
      MethodType type, Object[] args)
   {
      try {
         MethodHandle handle =
            resolveMember(lookup, site, callName, type,
               ((Long) args[args.length - 1]).longValue());
         site.setTarget(
            MethodHandles.explicitCastArguments(
               handle, type));
         return (Object)
            handle.asSpreader(
               Object[].class,
               args.length).invoke(args);
      } catch(Throwable undeclared$) {
         // rethrow lets a checked Throwable from invoke escape undeclared, with no wrapping.
         throw rethrow(undeclared$);
      }
   }
   /**
    * The first target is bootstrapInvoke with lookup, site, name and type bound in front and every
    * call argument collected into an Object[]. The first invocation therefore lands in
    * bootstrapInvoke, which replaces this target.
    */
   private static CallSite bootstrap(
      MethodHandles.Lookup lookup, String s,
      MethodType type)
   {
      MutableCallSite site =
         new MutableCallSite(type);
      try {
         site.setTarget(
            MethodHandles.explicitCastArguments(
               MethodHandles.insertArguments(
                  invokeBootstrapHandle().asCollector(
                     Object[].class,
                     type.parameterCount()),
                  0, lookup, site, s, type),
               type));
         return site;
      } catch(Exception e) {
         // Wraps the failure together with the call name and type, so the failing site can be
         // identified.
         throw new RuntimeException("" + " : " + s + " : " + type.toString(),e);
      }
   }
   public TitledItem getTabC() {
      return tabC;
   }
   @Override
   public void updateContent() {
      // Does nothing at all while no ModuleScreen is registered. Phases do not advance and nothing
      // is drawn.
      DraggableEntity request =
         Registry.find(
            ModuleScreen.class);
      if(request == null)return;
      // The two request checks run in order, so a 1 or 3 is consumed in the same frame that starts
      // the animation.
      if(phase == 1) {
         phase = 2;
         fadeAlpha.reset();
         progress.reset();
      }
      if(phase == 3) {
         phase = 4;
         fadeAlpha.reset();
         progress.reset();
      }
      // Hiding is checked only after fadeAlpha has fallen to its minimum. At that point phase
      // returns to 0 and the method stops before any drawing.
      if(phase == 4) {
         if(fadeAlpha.getValue().doubleValue() ==
            fadeAlpha.getMin()) {
            phase = 0;
            setVisible(false);
            return;
         }
      }
      // While progress is below its maximum, the bounds are copied from the ModuleScreen and
      // refresh is called. Once progress reaches its maximum this block is skipped, but the
      // backdrop is still drawn.
      if(progress.
            getValue().doubleValue() != progress.getMax()) {
         setEnabled(true);
         setBounds(
            new Rect(request.getX(),
               request.getY(),
               request.getWidth(),
               request.getHeight()));
         setThrottle(request.getX());
         // Passes the same vertical target as setPosition: the bottom of the request area, minus
         // 2, minus the item height scaled by progress.
         setBrake(
            request. getY()
            + request.getHeight() - 2.0 -
            getItemHeight() *
            progress.getValue().doubleValue());
         refresh();
      }
      // Moves the panel only when its x or y differs from the request's x or y.
      if(getX() != request.getX() ||
         getY() != request.getY())
      {
         setPosition(
            request.getX(),
            request.getY()
            + request.getHeight() - 2.0 -
            getItemHeight() *
            progress.getValue().doubleValue());
      }
      // Runs on every frame, so the value given to setBrake follows progress even after the enable
      // block stops running.
      setBrake(
         request. getY()
         + request.getHeight() - 2.0 -
         getItemHeight() *
         progress.getValue().doubleValue());
      // The backdrop covers the whole request rectangle in black. Only its alpha changes, taken
      // from fadeAlpha.
      RenderUtil.
         drawRoundedRectSimple(request.getX(),
            request.getY(),
            request.getWidth(),
            request.getHeight(),
            new Color(0,0,0,
               fadeAlpha.getValue().intValue()));
   }
   /**
    * Matches only methods declared directly on owner, by name, by exact return type identity, and
    * by each parameter type in order. The first match in getDeclaredMethods order wins. Returns
    * null if nothing matches. types must hold at least count entries.
    */
   private static Method findMethod(
      Class owner, String name,
      Class returnType, int count,
      Class[] types)
   {
      for(Method method : owner.getDeclaredMethods())
      {
         if(method.getName().equals(name)) {
            if(method.getReturnType() ==
               returnType)
            {
               Class[] parameterTypes = method.getParameterTypes();
               if(parameterTypes.length == count) {
                  int i = 0;
                  // On a mismatch the loop exits early with i below count, so the method is
                  // returned only when every parameter matched.
                  for(; i < count; i++) {
                     if(parameterTypes[i] != types[i])
                        break;
                  }
                  if(i == count)
                     return method;
               }
            }
         }
      }
      return null;
   }
   /**
    * Matches only fields declared on owner, by name and by exact type identity. Returns null if
    * nothing matches.
    */
   private static Field findField(
      Class owner, String name, Class type)
   {
      for(Field field : owner.getDeclaredFields())
      {
         if(field.getName().equals(name)) {
            if(field.getType() == type)
               return field;
         }
      }
      return null;
   }
   /**
    * Ignores the listener argument. It only requests the fade-out (phase 3), and only when isBusy
    * returns false.
    */
   @Override
   public void addListener(DynamicLinker listener) {
      if(!isBusy())
         phase = 3;
   }
   /**
    * Static form of setPhase that returns the value it stored.
    */
   static int setPhaseOf(
      TabAnimator entity, int phase) {
      entity.phase = phase;
      return phase;
   }
   public TitledItem getTabE() {
      return tabE;
   }
   @Override
   public void renderContent() {}
   /**
    * Slots 0, 2, 3 and 4 hold strings, so resolveSlot decodes them. Slot 1 holds int.class and
    * already has its name, so resolveClass returns int.class without decoding or loading anything.
    */
   private static void initTables() {
      resolvedMembers[0] = (String) "" ;
      resolvedMembers[1] = (Object)int.class;	memberNames[1] = "java/lang/Integer";
      resolvedMembers[2] = (String) "" ;
      resolvedMembers[3] = (String) "" ;
      resolvedMembers[4] = (String) "" ;
   }
   // decodes the spec stored for the key's slot once and returns the slot
   private static int resolveSlot(long key) {
      // The bits from 46 upward form the slot index and must be 0 to 4 to fit the arrays. A key
      // with 3 in those bits selects slot 3.
      int slot = (int)(key >>> 46);
      if (memberNames[slot] != null) return slot;
      Object entry = resolvedMembers[slot];
      // An entry that is already a Class, Method or Field needs no decoding.
      if (!(entry instanceof String)) return slot;
      int offset;
      // Bits 42 to 47 give a value from 0 to 63 that selects an offset. The value 63 falls through
      // to the default. Bits 46 and 47 belong to both this value and the slot index.
      switch ((int)((key >>> 42) & 0x3F)) {
         case 0: offset = 11; break;
         case 1: offset = 59; break;
         case 2: offset = 55; break;
         case 3: offset = 13; break;
         case 4: offset = 44; break;
         case 5: offset = 50; break;
         case 6: offset = 24; break;
         case 7: offset = 34; break;
         case 8: offset = 20; break;
         case 9: offset = 43; break;
         case 10: offset = 26; break;
         case 11: offset = 18; break;
         case 12: offset = 32; break;
         case 13: offset = 27; break;
         case 14: offset = 6; break;
         case 15: offset = 35; break;
         case 16: offset = 2; break;
         case 17: offset = 15; break;
         case 18: offset = 62; break;
         case 19: offset = 22; break;
         case 20: offset = 0; break;
         case 21: offset = 4; break;
         case 22: offset = 61; break;
         case 23: offset = 19; break;
         case 24: offset = 48; break;
         case 25: offset = 52; break;
         case 26: offset = 51; break;
         case 27: offset = 31; break;
         case 28: offset = 36; break;
         case 29: offset = 39; break;
         case 30: offset = 47; break;
         case 31: offset = 16; break;
         case 32: offset = 46; break;
         case 33: offset = 14; break;
         case 34: offset = 23; break;
         case 35: offset = 9; break;
         case 36: offset = 56; break;
         case 37: offset = 1; break;
         case 38: offset = 58; break;
         case 39: offset = 17; break;
         case 40: offset = 54; break;
         case 41: offset = 3; break;
         case 42: offset = 8; break;
         case 43: offset = 12; break;
         case 44: offset = 57; break;
         case 45: offset = 33; break;
         case 46: offset = 60; break;
         case 47: offset = 29; break;
         case 48: offset = 53; break;
         case 49: offset = 5; break;
         case 50: offset = 7; break;
         case 51: offset = 63; break;
         case 52: offset = 38; break;
         case 53: offset = 25; break;
         case 54: offset = 42; break;
         case 55: offset = 40; break;
         case 56: offset = 37; break;
         case 57: offset = 45; break;
         case 58: offset = 30; break;
         case 59: offset = 10; break;
         case 60: offset = 21; break;
         case 61: offset = 28; break;
         case 62: offset = 41; break;
         default: offset = 49; break;
      }
      int[] keyBytes = new int[6];
      // Takes six 7-bit groups, from bits 35 to 41 down to bits 0 to 6, and subtracts the offset
      // from each modulo 128. A group of 5 with offset 11 gives 5 - 11 = -6, which wraps to 122.
      for (int k = 0; k < 6; k++) {
         int part = ((int)((key >>> (7 * (5 - k))) & 0x7F)) - offset;
         if (part < 0) part += 128;
         keyBytes[k] = part;
      }
      char[] chars = ((String) entry).toCharArray();
      // The key bytes repeat every six characters. A zero byte stops the loop, so every character
      // from that point on stays as stored.
      for (int k = 0; k < chars.length; k++) {
         int b = keyBytes[k % keyBytes.length];
         if (b == 0) break;
         chars[k] ^= b;
      }
      // The decoded text is stored separately. resolvedMembers keeps the string until a resolver
      // swaps in the resolved member.
      memberNames[slot] = new String(chars);
      return slot;
   }

   @Override
   public String getTitle() { return decodeText13(4004, 284928528991148L); }

   @Override
   public void onReset() {}
   /**
    * Separator character code 8 splits the spec: owner key in base 36, method name, then type keys
    * that each end with a separator, the last type being the return type. For example,
    * "owner␈name␈A␈R␈" gives count 2, one parameter A and return type R. Declared methods are
    * searched first along the superclass chain, then through the interfaces of each class in that
    * chain. A found Method replaces the string in its slot.
    */
   private static Method resolveMethod(long key) {
      int slot = resolveSlot(key);
      Object entry = resolvedMembers[slot];
      if (entry instanceof String) {
         String spec = memberNames[slot];
         int sep = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, sep), 36));
         int start = sep + 1;
         sep = spec.indexOf(8, start);
         String methodName = spec.substring(start, sep);
         int count = -1;
         start = sep;
         // Counts the separators after the one that ends the name. This count equals the number of
         // type keys, return type included.
         for (;;) {
            count++;
            start = start + 1;
            int next = spec.indexOf(8, start);
            if (next > -1) { start = next; } else break;
         }
         Class[] paramTypes = new Class[count - 1];
         Class returnType = null;
         start = sep + 1;
         // Every key is resolved into returnType. All but the last are also copied into
         // paramTypes, so returnType ends on the last key.
         for (int i = 0; i < count; i++) {
            int end = spec.indexOf(8, start);
            returnType = resolveClass(Long.parseLong(spec.substring(start, end), 36));
            if (i < count - 1) paramTypes[i] = returnType;
            start = end + 1;
         }
         Class search = owner;
         do {
            Method found = findMethod(search, methodName, returnType, count - 1, paramTypes);
            if (found != null) {
               resolvedMembers[slot] = found;
               return found;
            }
            // Stops the superclass walk at java.lang.Object, so Object's own methods are the last
            // ones checked.
            if (search.getName().equals("java.lang.Object")) break;
            search = search.getSuperclass();
            // When owner has no superclass, the class from that fixed key is assigned and the
            // first walk stops.
            if (search == null) { search = resolveClass(240972489115011L); break; }
         } while (true);
         search = owner;
         do {
            Class[] ifaces = search.getInterfaces();
            if (ifaces != null) {
               for (int i = 0; i < ifaces.length; i++) {
                  Method found = findInheritedMethod(ifaces[i], methodName, returnType, count - 1, paramTypes);
                  if (found != null) { resolvedMembers[slot] = found; return found; }
               }
            }
            if (search.getName().equals("java.lang.Object")) break;
            search = search.getSuperclass();
            // Unlike the first walk, this one keeps going with the class from the fixed key after
            // the chain ends.
            if (search == null) { search = resolveClass(240972489115011L); }
         } while (true);
         // Thrown only after both walks fail. The message lists owner, return type, name and the
         // parameter types.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ");
         message.append(owner.getName());
         message.append(' ');
         message.append(returnType.getName());
         message.append(' ');
         message.append(methodName);
         message.append('(');
         int i = 0;
         while (i < count - 1) {
            message.append(paramTypes[i].getName());
            i++;
            if (i < count - 1) message.append(", ");
         }
         message.append(')');
         throw new RuntimeException(message.toString());
      }
      return (Method) entry;
   }
   /**
    * Loads the decoded name with Class.forName and caches the Class in the slot. Any load failure
    * is rethrown as a RuntimeException that carries only the original exception's text.
    */
   private static Class resolveClass(long key) {
      Object placeholder = null;
      int slot = resolveSlot(key);
      Object entry = resolvedMembers[slot];
      try {
         if (entry instanceof String) {
            Class c = Class.forName(memberNames[slot]);
            resolvedMembers[slot] = c;
            return c;
         }
      } catch (Exception e) { throw new RuntimeException(e.toString()); }
      return (Class) entry;
   }
   public int getPhase() {
      return phase;
   }
   /**
    * Checks owner's own declared fields, then each interface depth-first in getInterfaces order,
    * and returns the first match.
    */
   private static Field findInheritedField(
      Class owner, String name, Class type)
   {
      Field field = findField(owner, name, type);
      if(field != null)return field;
      Class[] interfaces = owner.getInterfaces();
      if(interfaces != null) {
         for(int i = 0; i < interfaces.length; i++) {
            Field field1 = findInheritedField(interfaces[i], name, type);
            if(field1 != null)return field1;
         }
      }
      return null;
   }
   /**
    * Same depth-first order as findInheritedField, applied to methods with the exact findMethod
    * match rules.
    */
   private static Method findInheritedMethod(Class owner, String name, Class returnType, int count, Class[] types)
   {
      Method method = findMethod(owner, name, returnType, count, types);
      if(method != null)return method;
      Class[] interfaces = owner.getInterfaces();
      if(interfaces != null) {
         for(int i = 0; i < interfaces.length; i++) {
            Method method1 = findInheritedMethod(interfaces[i], name, returnType, count, types);
            if(method1 != null)return method1;
         }
      }
      return null;
   }
   public TitledItem getTabB() {
      return tabB;
   }
   /**
    * The spec is owner key, separator, field name, separator, type key. The type key runs to the
    * end of the string, so it needs no closing separator. At each level of the superclass chain,
    * the class's own fields are checked first and then its interfaces.
    */
   private static Field resolveField(long key) {
      int slot = resolveSlot(key);
      Object entry = resolvedMembers[slot];
      if (entry instanceof String) {
         String spec = memberNames[slot];
         int sep = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, sep), 36));
         int start = sep + 1;
         sep = spec.indexOf(8, start);
         String fieldName = spec.substring(start, sep);
         start = sep + 1;
         Class type = resolveClass(Long.parseLong(spec.substring(start), 36));
         Class search = owner;
         do {
            Field field = findField(search, fieldName, type);
            if (field != null) { resolvedMembers[slot] = field; return field; }
            Class[] interfaces = search.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Field found = findInheritedField(interfaces[i], fieldName, type);
                  if (found != null) { resolvedMembers[slot] = found; return found; }
               }
            }
            // Reaching java.lang.Object with no match throws a message naming the owner, the field
            // type and the field name.
            if (search.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ");
               message.append(owner.getName());
               message.append(' ');
               message.append(type.getName());
               message.append(' ');
               message.append(fieldName);
               throw new RuntimeException(message.toString());
            }
            search = search.getSuperclass();
            if (search == null) { search = resolveClass(240972489115011L); }
         } while (true);
      }
      return (Field) entry;
   }
   /**
    * The unchecked cast to T lets checked throwables pass without being declared. The
    * RuntimeException return type lets callers write throw at the call.
    */
   private static <T extends Throwable> RuntimeException rethrow(
      Throwable thrown) throws T
   { throw (T) thrown; }
   /**
    * Cell 0 caches this method's call site. A LinkageError raised while creating it is cached too,
    * so every later call rethrows it from get. invokeExact needs the (int,long)String shape that
    * decodeType provides.
    */
   private static String decodeText0(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(0);
      if(linked == null) {
            try {
            linked = LinkageCell.store(0, LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch(LinkageError error) {
            linked = LinkageCell.store(0, null, error);
         }
      }
      try {
         // The cast and the argument types must match the site type exactly. Otherwise invokeExact
         // throws WrongMethodTypeException.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(
            index, key);
      } catch(Throwable thrown) {
         throw LinkageCell.rethrowAs(thrown);
      }
   }
   /**
    * Cell 1 caches the bootstrap handle for all decodeText sites. A lookup failure is turned into
    * a LinkageError and cached, so it is never retried.
    */
   private static MethodHandle bootstrapHandle() {
      LinkageCell linked = LinkageCell.cells.get(1);
      if(linked == null) {
         try {
            linked = LinkageCell.store(1,
               MethodHandles.lookup().findStatic(TabAnimator.class,
                  "", bootstrapType()), null);
         } catch(ReflectiveOperationException error) {
            linked = LinkageCell.store(1, null,
               LinkageCell.toLinkFailure(error));
         } catch(LinkageError error) {
            linked = LinkageCell.store(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }
   /**
    * (Lookup, String, MethodType)CallSite, the same shape as the bootstrap method.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }
   /**
    * The call type shared by every decodeText site.
    */
   private static MethodType decodeType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }
   /**
    * Same pattern as decodeText0, using cell 2. Cells 2 to 13 serve decodeText1 to decodeText12 in
    * order, and cell 15 serves decodeText13.
    */
   private static String decodeText1(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(2);
      if(linked == null) {
            try {
            linked = LinkageCell.store(2, LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch(LinkageError error) {
            linked = LinkageCell.store(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(
            index, key);
      } catch(Throwable thrown) {
         throw LinkageCell.rethrowAs(thrown);
      }
   }
   private static String decodeText2(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(3);
      if(linked == null) {
            try {
            linked = LinkageCell.store(3, LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch(LinkageError error) {
            linked = LinkageCell.store(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(
            index, key);
      } catch(Throwable thrown) {
         throw LinkageCell.rethrowAs(thrown);
      }
   }
   private static String decodeText3(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(4);
      if(linked == null) {
            try {
            linked = LinkageCell.store(4, LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch(LinkageError error) {
            linked = LinkageCell.store(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(
            index, key);
      } catch(Throwable thrown) {
         throw LinkageCell.rethrowAs(thrown);
      }
   }
   private static String decodeText4(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(5);
      if(linked == null) {
            try {
            linked = LinkageCell.store(5, LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch(LinkageError error) {
            linked = LinkageCell.store(5, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(
            index, key);
      } catch(Throwable thrown) {
         throw LinkageCell.rethrowAs(thrown);
      }
   }
   private static String decodeText5(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(6);
      if(linked == null) {
            try {
            linked = LinkageCell.store(6, LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch(LinkageError error) {
            linked = LinkageCell.store(6, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(
            index, key);
      } catch(Throwable thrown) {
         throw LinkageCell.rethrowAs(thrown);
      }
   }
   private static String decodeText6(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(7);
      if(linked == null) {
            try {
            linked = LinkageCell.store(7, LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch(LinkageError error) {
            linked = LinkageCell.store(7, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(
            index, key);
      } catch(Throwable thrown) {
         throw LinkageCell.rethrowAs(thrown);
      }
   }
   private static String decodeText7(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(8);
      if(linked == null) {
            try {
            linked = LinkageCell.store(8, LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch(LinkageError error) {
            linked = LinkageCell.store(8, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(
            index, key);
      } catch(Throwable thrown) {
         throw LinkageCell.rethrowAs(thrown);
      }
   }
   private static String decodeText8(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(9);
      if(linked == null) {
            try {
            linked = LinkageCell.store(9, LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch(LinkageError error) {
            linked = LinkageCell.store(9, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(
            index, key);
      } catch(Throwable thrown) {
         throw LinkageCell.rethrowAs(thrown);
      }
   }
   private static String decodeText9(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(10);
      if(linked == null) {
            try {
            linked = LinkageCell.store(10, LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch(LinkageError error) {
            linked = LinkageCell.store(10, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(
            index, key);
      } catch(Throwable thrown) {
         throw LinkageCell.rethrowAs(thrown);
      }
   }
   private static String decodeText10(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(11);
      if(linked == null) {
            try {
            linked = LinkageCell.store(11, LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch(LinkageError error) {
            linked = LinkageCell.store(11, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(
            index, key);
      } catch(Throwable thrown) {
         throw LinkageCell.rethrowAs(thrown);
      }
   }
   private static String decodeText11(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(12);
      if(linked == null) {
            try {
            linked = LinkageCell.store(12, LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch(LinkageError error) {
            linked = LinkageCell.store(12, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(
            index, key);
      } catch(Throwable thrown) {
         throw LinkageCell.rethrowAs(thrown);
      }
   }
   private static String decodeText12(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(13);
      if(linked == null) {
            try {
            linked = LinkageCell.store(13, LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch(LinkageError error) {
            linked = LinkageCell.store(13, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(
            index, key);
      } catch(Throwable thrown) {
         throw LinkageCell.rethrowAs(thrown);
      }
   }
   /**
    * Cell 14 caches the handle that bootstrap binds and collects arguments into. Its failures are
    * converted and cached the same way as cell 1's.
    */
   private static MethodHandle invokeBootstrapHandle() {
      LinkageCell linked = LinkageCell.cells.get(14);
      if(linked == null) {
         try {
            linked = LinkageCell.store(14,
               MethodHandles.lookup().findStatic(TabAnimator.class,
                  "", invokeBootstrapType()), null);
         } catch(ReflectiveOperationException error) {
            linked = LinkageCell.store(14, null,
               LinkageCell.toLinkFailure(error));
         } catch(LinkageError error) {
            linked = LinkageCell.store(14, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }
   /**
    * (Lookup, MutableCallSite, String, MethodType, Object[])Object, the same parameter list as
    * bootstrapInvoke.
    */
   private static MethodType invokeBootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }
   private static String decodeText13(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(15);
      if(linked == null) {
            try {
            linked = LinkageCell.store(15, LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch(LinkageError error) {
            linked = LinkageCell.store(15, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(
            index, key);
      } catch(Throwable thrown) {
         throw LinkageCell.rethrowAs(thrown);
      }
   }
   /**
    * Each cell holds either a value or the LinkageError that replaced it. The array has 16 cells,
    * indices 0 to 15.
    */
   private static final class LinkageCell {
      static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(16);
      final Object value;
      final LinkageError error;
      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }
      /**
       * compareAndSet lets the first store win a race. Reading the cell back means every racing
       * caller uses that same winning cell.
       */
      static LinkageCell store(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new LinkageCell(value, error));
         return cells.get(cell);
      }
      /**
       * A stored error is thrown on every read, so a failed link fails the same way each time.
       */
      Object get() {
         if(error != null)throw error;
         return value;
      }
      /**
       * Besides being a CallSite, the result must have a target type equal to arguments[2], the
       * requested MethodType. Errors pass through unchanged, and any other Throwable becomes a
       * BootstrapMethodError.
       */
      static Object createSite(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite))throw new ClassCastException();
            if(!(((CallSite) made).getTarget().type().equals(arguments[2])))throw new WrongMethodTypeException();
            return made;
         } catch(Error error) {
            throw error;
         } catch(Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }
      /**
       * Requires a bootstrap that takes at least two parameters with a Lookup first. Its result is
       * passed through identity of the class in arguments[2], so a value of the wrong type fails.
       */
      static Object createConstant(MethodHandle bootstrap, Object... arguments) {
         try {
            if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)throw new BootstrapMethodError();
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch(Error error) {
            throw error;
         } catch(Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }
      /**
       * A cause that is already a LinkageError is returned as it is. Otherwise the exception type
       * is mapped to IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and anything else
       * becomes IncompatibleClassChangeError. The mapped error's cause is set to the original
       * cause, or to the exception itself when it has none.
       */
      static LinkageError toLinkFailure(ReflectiveOperationException thrown) {
         if(thrown.getCause() instanceof LinkageError)return (LinkageError) thrown.getCause();
         LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
         if(thrown instanceof IllegalAccessException)error = new IllegalAccessError(thrown.getMessage());
         if(thrown instanceof NoSuchMethodException)error = new NoSuchMethodError(thrown.getMessage());
         if(thrown instanceof NoSuchFieldException)error = new NoSuchFieldError(thrown.getMessage());
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }
      /**
       * Same unchecked rethrow as the outer rethrow, so Throwables from invokeExact propagate
       * unchanged.
       */
      static <T extends Throwable> RuntimeException rethrowAs(Throwable thrown) throws T { throw (T) thrown; }
   }
}
