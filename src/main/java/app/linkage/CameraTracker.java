package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class CameraTracker<T extends ClickableWidget> extends DraggableEntity {

   /**
    * The initial text comes from the string call site in cell 0; it is passed to the label widget
    * in the constructor and then overwritten by setHost with that widget's own label.
    */
   private String label = decodeText(805, 297688863526712L);
   /**
    * The followed widget; updatePosition treats its getGear value as the horizontal coordinate and
    * its getRpm value as the vertical one.
    */
   private T target;
   private LinkerBase host;
   /**
    * Last seen getGear and getRpm of the target; both start at 0.0, so the first updatePosition
    * repositions unless the target sits at exactly (0, 0).
    */
   private double lastX;
   private double lastY;
   /**
    * Static, so every instance shares it; the static initializer gives it five zeros if unset, and
    * each constructor call replaces it with Palette2.slots.
    */
   private static int[] slots;
   /**
    * Indexed by the slot from decodeSlot: each entry starts as encoded text or a preset Class and
    * is replaced by the resolved Class, Method or Field after the first lookup.
    */
   private static final Object[] valueCache = new Object[5];
   /**
    * Holds the decoded text per slot; a non-null entry tells decodeSlot the slot needs no further
    * decoding.
    */
   private static final String[] nameCache = new String[5];

   /**
    * The order matters: the label widget is built from the initial label, and setHost runs last so
    * the display text ends up as the widget's label.
    */
   public CameraTracker(T target) {
      this.setSlots(Palette2.slots);
      this.getOptions().setFlag(false);
      this.getOptions().setLabel(decodeText2(806, 297688863526712L));
      this.target = target;
      this.setDragEnabled(false);
      this.setEnabled(true);
      this.setVisible(false);
      this.setAutoReset(false);
      TextLabel labelWidget = new SpacerItem(this, this, decodeText3(807, 297688863526712L), this.label, 0.7D);
      // Clearing first leaves DeferredRelease as the gauge's sole listener, so none of the
      // listeners the widget registered on its own still fire.
      labelWidget.getGauge().getListeners().clear();
      labelWidget.getGauge().addListener(new DeferredRelease(this));
      this.setHost(labelWidget);
   }

   // The first character of the descriptor selects the kind of member handle to build.
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, long key) {
      char kind = descriptor.charAt(0);
      Field field = null;
      Method method = null;
      try {
         MethodHandle handle;
         // The four field kinds are T (instance getter), ô (instance setter), µ (static getter)
         // and s (static setter); every other kind resolves a method instead.
         if (kind != 'T' && kind != '\u00f4' && kind != '\u00b5' && kind != 's') {
            method = CameraTracker.findMethod(key);
            Class declaringClass = method.getDeclaringClass();
            String name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            // Z yields a virtual handle and C a static one; any other method kind gets a special
            // handle with the declaring class as the caller, so no virtual dispatch happens.
            if (kind == 'Z') {
               handle = lookup.findVirtual(declaringClass, name, methodType);
            } else if (kind == 'C') {
               handle = lookup.findStatic(declaringClass, name, methodType);
            } else {
               handle = lookup.findSpecial(declaringClass, name, methodType, declaringClass);
            }
         } else {
            field = CameraTracker.findField(key);
            Class declaringClass = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if (kind == 'T') {
               handle = lookup.findGetter(declaringClass, name, fieldType);
            } else if (kind == '\u00f4') {
               handle = lookup.findSetter(declaringClass, name, fieldType);
            } else if (kind == '\u00b5') {
               handle = lookup.findStaticGetter(declaringClass, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(declaringClass, name, fieldType);
            }
         }

         // Appends an ignored long parameter at the last position, so the handle accepts the
         // trailing key that every call site passes; a getter of type (Owner)V becomes (Owner,
         // long)V.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
      } catch (Exception e) {
         StringBuilder builder = new StringBuilder();
         // The message carries the exception class, the member being resolved, or " null " if
         // lookup failed before one was found, and the exception text.
         builder.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(builder.toString());
      }
   }

   /**
    * Runs only on the first call through a site: it resolves the real handle, relinks the site and
    * completes that first call itself.
    */
   private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, Object[] arguments) {
      try {
         // The last collected argument is the long key that selects the member.
         MethodHandle handle = CameraTracker.resolveHandle(lookup, site, descriptor, type, (Long)arguments[arguments.length - 1]);
         // After this, later calls through the site go straight to the resolved handle, cast to
         // the site's declared type, and never reach this method again.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // Spreads the collected array back into separate arguments; the key is passed too and
         // swallowed by the parameter dropArguments added.
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         // The original throwable propagates unchanged, checked or not, without being wrapped.
         throw rethrowUnchecked(thrown);
      }
   }

   /**
    * Builds the site whose initial target routes every argument into invokeLinked, so linking is
    * deferred until the site is first called.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String descriptor, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         // asCollector gathers all of the site's arguments into the trailing Object[] parameter of
         // the invoker handle.
         MethodHandle collector = invokerHandle().asCollector(Object[].class, type.parameterCount());
         // Binds lookup, site, descriptor and type as the first four arguments, leaving only the
         // Object[] to be supplied at call time.
         MethodHandle bound = MethodHandles.insertArguments(collector, 0, lookup, site, descriptor, type);
         // explicitCastArguments adapts the invoker's Object result and parameters to the site's
         // exact type, which MutableCallSite.setTarget requires.
         site.setTarget(MethodHandles.explicitCastArguments(bound, type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(descriptor).append(" : ").append(type.toString()).toString(), e);
      }
   }

   public static int[] getSlots() {
      return slots;
   }

   @Override
   public void updateContent() {
      // Assumes the label widget is a TextLabel; any other type throws ClassCastException here.
      TextLabel labelWidget = (TextLabel)this.getLabelWidget();
      // The comparison ignores case, so a label that differs from the display text only in case is
      // left as it is.
      if (!labelWidget.getText().equalsIgnoreCase(this.getDisplayText())) {
         labelWidget.setText(this.getDisplayText());
      }

      // Runs on every call, whether or not the text changed.
      this.refresh();
   }

   /**
    * Checks only the fields declared on owner itself, matching the name and the exact field type
    * by identity; returns the first match or null.
    */
   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();
      int index = 0;

      while(true) {
         if (index < fields.length) {
            Field field = fields[index];
            if (!field.getName().equals(name) || field.getType() != type) {
               ++index;
               continue;
            }

            return field;
         }

         return null;
      }
   }

   /**
    * Checks only methods declared on owner, matching name, exact return type, parameter count and
    * each parameter type by identity; returns the first match or null.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = owner.getDeclaredMethods();
      int index = 0;

      while(true) {
         if (index < methods.length) {
            Method method = methods[index];
            Class[] types;
            if (method.getName().equals(name) && method.getReturnType() == returnType && (types = method.getParameterTypes()).length == parameterCount) {
               int parameter = 0;

               while(true) {
                  if (parameter >= parameterCount) {
                     return method;
                  }

                  if (types[parameter] != parameterTypes[parameter]) {
                     // A mismatched parameter leaves the inner loop and falls through to try the
                     // next declared method.
                     break;
                  }

                  ++parameter;
               }
            }

            ++index;
            continue;
         }

         return null;
      }
   }

   public void setLabel(String label) {
      this.label = label;
   }

   /**
    * Copies the host's label into this tracker, so getDisplayText and updateContent show the
    * host's text from then on.
    */
   public void setHost(LinkerBase host) {
      this.host = host;
      this.setLabel(host.getLabel());
   }

   public static void setSlots(int[] slots) {
      CameraTracker.slots = slots;
   }

   public void updatePosition() {
      // Does nothing unless the target moved; stationary targets cost two comparisons per call.
      if (this.target.getGear() != this.lastX || this.target.getRpm() != this.lastY) {
         double y = this.target.getRpm();
         ScrollableContainer parent = this.target.getParent();
         // Clamping applies only when the parent's content overflows its viewport; otherwise the
         // target's own y is used unchanged.
         if (parent.isOverflowing()) {
            // Keep the tracker inside the visible part of the scrolled parent.
            y = Math.max(Math.min(y, parent.getY() + parent.getViewportHeight() - this.target.getHeight()), parent.getY() + parent.getScrollBar().getHeight());
         }

         // If placing the tracker on the right would pass the cursor's width, it goes on the left:
         // target x 500, width 100, tracker width 80 and limit 650 give 680 > 650, so x = 500 - 80
         // + 13 = 433; otherwise x = 500 + 100 - 13 = 587, overlapping the target by 13 either
         // way.
         if (this.target.getGear() + this.target.getWidth() + this.getWidth() > PlayerState.createCursor().getWidth()) {
            this.setPosition(this.target.getGear() - this.getWidth() + 13.0D, y);
         } else {
            this.setPosition(this.target.getGear() + this.target.getWidth() - 13.0D, y);
         }

         // Stores the target's raw coordinates, not the clamped y, so clamping alone never
         // triggers another reposition.
         this.lastX = this.target.getGear();
         this.lastY = this.target.getRpm();
      }

   }

   @Override
   public void renderContent() {
   }

   /**
    * Must run before any key is resolved, which the static initializer guarantees.
    */
   private static void initTables() {
      valueCache[0] = "";
      // Slot 1 starts resolved, with a Class in valueCache and a name in nameCache, so decodeSlot
      // and findClass return it without decoding anything.
      valueCache[1] = Integer.TYPE;
      nameCache[1] = "java/lang/Integer";
      valueCache[2] = "";
      valueCache[3] = "";
      valueCache[4] = "";
   }

   // Decodes the cached entry selected by the top bits of the key and returns its slot.
   private static int decodeSlot(long key) {
      // The top 18 bits of the key give the slot; it must be below 5 or the array access throws.
      int slot = (int)(key >>> 46);
      if (nameCache[slot] != null) {
         return slot;
      } else if (!(valueCache[slot] instanceof String)) {
         return slot;
      } else {
         // Bits 42 to 47 choose one of 64 shift values from the table below; the default branch
         // covers selector 63.
         long selector = key >>> 42 & 63L;
         int shift;
         switch((int)selector) {
         case 0:
            shift = 3;
            break;
         case 1:
            shift = 22;
            break;
         case 2:
            shift = 20;
            break;
         case 3:
            shift = 29;
            break;
         case 4:
            shift = 39;
            break;
         case 5:
            shift = 18;
            break;
         case 6:
            shift = 1;
            break;
         case 7:
            shift = 4;
            break;
         case 8:
            shift = 17;
            break;
         case 9:
            shift = 46;
            break;
         case 10:
            shift = 32;
            break;
         case 11:
            shift = 28;
            break;
         case 12:
            shift = 26;
            break;
         case 13:
            shift = 61;
            break;
         case 14:
            shift = 43;
            break;
         case 15:
            shift = 10;
            break;
         case 16:
            shift = 31;
            break;
         case 17:
            shift = 35;
            break;
         case 18:
            shift = 15;
            break;
         case 19:
            shift = 11;
            break;
         case 20:
            shift = 51;
            break;
         case 21:
            shift = 37;
            break;
         case 22:
            shift = 19;
            break;
         case 23:
            shift = 63;
            break;
         case 24:
            shift = 57;
            break;
         case 25:
            shift = 56;
            break;
         case 26:
            shift = 33;
            break;
         case 27:
            shift = 44;
            break;
         case 28:
            shift = 53;
            break;
         case 29:
            shift = 58;
            break;
         case 30:
            shift = 38;
            break;
         case 31:
            shift = 59;
            break;
         case 32:
            shift = 12;
            break;
         case 33:
            shift = 25;
            break;
         case 34:
            shift = 49;
            break;
         case 35:
            shift = 14;
            break;
         case 36:
            shift = 47;
            break;
         case 37:
            shift = 50;
            break;
         case 38:
            shift = 34;
            break;
         case 39:
            shift = 8;
            break;
         case 40:
            shift = 6;
            break;
         case 41:
            shift = 60;
            break;
         case 42:
            shift = 41;
            break;
         case 43:
            shift = 5;
            break;
         case 44:
            shift = 24;
            break;
         case 45:
            shift = 16;
            break;
         case 46:
            shift = 54;
            break;
         case 47:
            shift = 52;
            break;
         case 48:
            shift = 23;
            break;
         case 49:
            shift = 30;
            break;
         case 50:
            shift = 7;
            break;
         case 51:
            shift = 9;
            break;
         case 52:
            shift = 62;
            break;
         case 53:
            shift = 13;
            break;
         case 54:
            shift = 2;
            break;
         case 55:
            shift = 45;
            break;
         case 56:
            shift = 36;
            break;
         case 57:
            shift = 27;
            break;
         case 58:
            shift = 42;
            break;
         case 59:
            shift = 48;
            break;
         case 60:
            shift = 0;
            break;
         case 61:
            shift = 55;
            break;
         case 62:
            shift = 40;
            break;
         default:
            shift = 21;
         }

         int[] mask = new int[6];

         // Takes six 7-bit groups from the low 42 bits, highest first, and subtracts the shift
         // modulo 128: a group of 5 with shift 20 gives -15, which wraps to 113.
         for(int index = 0; index < 6; ++index) {
            int value = (int)(key >>> 7 * (5 - index) & 127L) - shift;
            if (value < 0) {
               value += 128;
            }

            mask[index] = value;
         }

         char[] chars = ((String)valueCache[slot]).toCharArray();

         // XORs each character with the mask, cycling every six characters, and stops at the first
         // zero mask entry, leaving the rest of the characters unchanged.
         for(int index = 0; index < chars.length; ++index) {
            int value = mask[index % mask.length];
            if (value == 0) {
               break;
            }

            chars[index] = (char)(chars[index] ^ value);
         }

         // Only nameCache changes here; valueCache keeps its String until findClass, findMethod or
         // findField replaces it.
         nameCache[slot] = new String(chars);
         return slot;
      }
   }

   @Override
   public String getDisplayText() {
      return this.label;
   }

   /**
    * Resolves a method from the decoded descriptor and caches it in the slot, so later calls with
    * the same slot return the cached Method directly.
    */
   private static Method findMethod(long key) {
      int slot = decodeSlot(key);
      Object cached = valueCache[slot];
      if (cached instanceof String) {
         String descriptor = nameCache[slot];
         // Fields are separated by the character with code 8: owner class key, method name, then
         // one key per type, each followed by a separator.
         int start = descriptor.indexOf(8);
         Class owner = findClass(Long.parseLong(descriptor.substring(0, start), 36));
         ++start;
         int end = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, end);
         int typeCount = -1;
         int position = end;

         // Counts the separators after the name; for the layout owner, name, P1, R, each followed
         // by a separator, typeCount is 2.
         do {
            ++typeCount;
            ++position;
         } while((position = descriptor.indexOf(8, position)) > -1);

         int parameterCount;
         // With typeCount 2 there is one parameter; the last type is not a parameter because it is
         // the return type.
         Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
         // The last type in the descriptor is the return type.
         Class returnType = null;
         int typeStart = end + 1;

         for(int index = 0; index < typeCount; ++index) {
            int typeEnd = descriptor.indexOf(8, typeStart);
            // Each key is parsed in base 36 and loaded via findClass; after the loop returnType
            // holds the last type.
            returnType = findClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36));
            if (index < parameterCount) {
               parameterTypes[index] = returnType;
            }

            typeStart = typeEnd + 1;
         }

         // The first pass searches declared methods up the superclass chain, stopping at
         // java.lang.Object.
         Class current = owner;

         while(true) {
            Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
            if (method != null) {
               valueCache[slot] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            // A null superclass, as for an interface, resolves a fixed key via findClass and ends
            // this pass.
            if ((current = current.getSuperclass()) == null) {
               findClass(242670264000393L);
               break;
            }
         }

         // The second pass searches the interfaces of owner and each of its superclasses,
         // recursing into superinterfaces through findInheritedMethod.
         Class searched = owner;

         while(true) {
            Class[] interfaces;
            if ((interfaces = searched.getInterfaces()) != null) {
               for(int index = 0; index < interfaces.length; ++index) {
                  Method method = findInheritedMethod(interfaces[index], name, returnType, parameterCount, parameterTypes);
                  if (method != null) {
                     valueCache[slot] = method;
                     return method;
                  }
               }
            }

            if (searched.getName().equals("java.lang.Object")) {
               break;
            }

            if ((searched = searched.getSuperclass()) == null) {
               // When the chain runs out, the walk continues from the class the fixed key resolves
               // to.
               searched = findClass(242670264000393L);
            }
         }

         StringBuffer buffer = new StringBuffer();
         // The message names owner, return type, method name and the parameter types in order.
         buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
         int index = 0;

         while(index < parameterCount) {
            buffer.append(parameterTypes[index].getName());
            if (++index < parameterCount) {
               buffer.append(", ");
            }
         }

         buffer.append(')');
         throw new RuntimeException(buffer.toString());
      } else {
         return (Method)cached;
      }
   }

   @Override
   public double getHeight() {
      // Adds the heights of the children whose isRunning is true; with no such children the height
      // is 0.0.
      double height = 0.0D;
      Iterator iterator = this.getChildren().iterator();

      while(true) {
         Widget child;
         do {
            if (!iterator.hasNext()) {
               return height;
            }

            child = (Widget)iterator.next();
         } while(!child.isRunning());

         height += child.getHeight();
      }
   }

   /**
    * Loads the class named in nameCache on first use and caches the Class in its slot; later calls
    * return the cached value.
    */
   private static Class findClass(long key) {
      int slot = decodeSlot(key);
      Object cached = valueCache[slot];
      Class type;

      try {
         if (cached instanceof String) {
            type = Class.forName(nameCache[slot]);
            valueCache[slot] = type;
            return type;
         }
      } catch (Exception e) {
         // Only the exception text is kept; the original exception is not attached as a cause.
         throw new RuntimeException(e.toString());
      }

      type = (Class)cached;
      return type;
   }

   public LinkerBase getHost() {
      return this.host;
   }

   /**
    * Searches the declared fields of owner, then its interfaces depth first; superclasses are not
    * visited, since findField walks them.
    */
   private static Field findInheritedField(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int index = 0; index < interfaces.length; ++index) {
               Field inherited = findInheritedField(interfaces[index], name, type);
               if (inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   /**
    * Searches the declared methods of owner, then its interfaces depth first; superclasses are
    * left to findMethod.
    */
   private static Method findInheritedMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int index = 0; index < interfaces.length; ++index) {
               Method inherited = findInheritedMethod(interfaces[index], name, returnType, parameterCount, parameterTypes);
               if (inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   public T getTarget() {
      return this.target;
   }

   /**
    * The descriptor has owner key, field name and type key separated by code 8, and the type key
    * runs to the end with no trailing separator.
    */
   private static Field findField(long key) {
      int slot = decodeSlot(key);
      Object cached = valueCache[slot];
      if (cached instanceof String) {
         String descriptor = nameCache[slot];
         int start = descriptor.indexOf(8);
         Class owner = findClass(Long.parseLong(descriptor.substring(0, start), 36));
         ++start;
         int end = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, end);
         ++end;
         Class type = findClass(Long.parseLong(descriptor.substring(end), 36));
         // At each class level the declared fields are checked before that class's interface
         // fields, and only then does the walk move to the superclass.
         Class current = owner;

         while(true) {
            Field field = findDeclaredField(current, name, type);
            if (field != null) {
               valueCache[slot] = field;
               return field;
            }

            Class[] interfaces;
            if ((interfaces = current.getInterfaces()) != null) {
               for(int index = 0; index < interfaces.length; ++index) {
                  Field inherited = findInheritedField(interfaces[index], name, type);
                  if (inherited != null) {
                     valueCache[slot] = inherited;
                     return inherited;
                  }
               }
            }

            // Reaching java.lang.Object without a match ends the search with a RuntimeException
            // naming owner, type and field.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer buffer = new StringBuffer();
               buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(buffer.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               // A null superclass makes the walk continue from the class the fixed key resolves
               // to.
               current = findClass(242670264000393L);
            }
         }
      } else {
         return (Field)cached;
      }
   }

   /**
    * Because the cast to T is erased, any throwable, checked ones included, propagates unchanged;
    * the RuntimeException return type only lets callers write throw.
    */
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T) thrown;
   }

   static {
      // The tables must be filled before any key is decoded, so this runs first.
      initTables();
      if (getSlots() == null) {
         setSlots(new int[5]);
      }

   }

   /**
    * Links the call site for cell 0 on first use, then invokes its target; invokeExact requires
    * the exact (int, long)String shape that stringSiteType declares.
    */
   private static String decodeText(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(0);
      if (linked == null) {
         try {
            // keep uses compareAndSet, so when threads race the first stored result wins and every
            // caller uses that one.
            linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            // The failure is cached too, so every later call rethrows the same LinkageError from
            // get without retrying.
            linked = CallLinkage.keep(0, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         // Rethrows whatever the target threw, unchanged.
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Looks up a static method of this class with type (Lookup, String, MethodType)CallSite once,
    * caching the handle or the error in cell 1.
    */
   private static MethodHandle bootstrapHandle() {
      CallLinkage linked = CallLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(CameraTracker.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            // failure turns the reflective exception into the matching LinkageError subtype before
            // it is cached.
            linked = CallLinkage.keep(1, (Object)null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType stringSiteType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same as decodeText, but with its own call site in cell 2.
    */
   private static String decodeText2(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(2, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Same as decodeText, but with its own call site in cell 3.
    */
   private static String decodeText3(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(3, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Resolves the handle that bootstrap places in front of every new site, caching it or its error
    * in cell 4; its type matches invokeLinked.
    */
   private static MethodHandle invokerHandle() {
      CallLinkage linked = CallLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(4, MethodHandles.lookup().findStatic(CameraTracker.class, "", invokerSiteType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(4, (Object)null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(4, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType invokerSiteType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Holds either a linked value or the LinkageError from linking it, never replaced once stored.
    */
   private static final class CallLinkage {
      /**
       * Cells 0, 2 and 3 hold string call sites, cell 1 the bootstrap handle and cell 4 the
       * invoker handle.
       */
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Stores only if the cell is still empty and returns whatever the cell holds afterwards, so
       * a losing racer gets the winner's result.
       */
      static CallLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallLinkage(value, error));
         return cells.get(cell);
      }

      /**
       * Rethrows the stored error on every call, so a failed link keeps failing.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls bootstrap with lookup, name and type, then checks that it returned a CallSite whose
       * target type equals the requested type in arguments[2].
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         Object made;
         try {
            made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }

            if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }

         return made;
      }

      /**
       * Requires a bootstrap taking at least two parameters with a Lookup first, and casts its
       * result to the class in arguments[2] through an identity handle.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
       * Maps the exception to the closest LinkageError; a NoSuchMethodException without a cause
       * becomes a NoSuchMethodError whose cause is that exception.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         LinkageError error;
         // A LinkageError cause is returned as it is, without wrapping.
         if (thrown.getCause() instanceof LinkageError) {
            error = (LinkageError)thrown.getCause();
         } else {
            error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // The cause becomes the original cause, or the exception itself when it has none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         }

         return error;
      }

      /**
       * Same erased-cast rethrow as rethrowUnchecked, used by the string sites.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
