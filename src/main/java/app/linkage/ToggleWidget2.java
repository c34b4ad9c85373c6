/*
 * A toggle widget on a labeled bar that keeps a selected flag and pushes it to its knob and
 * registered children. setSelected stores the flag, refresh marks each child checked to match and
 * re-lays out the panel, and start repaints the knob's fill and position. Static helpers resolve
 * classes, fields and methods from packed long descriptors: decodeEntry turns a descriptor's slot
 * into text in decodedStrings, the resolve methods parse it and overwrite the slot in resolved
 * with the reflective object, and resolveHandle wraps that object in a handle which bootstrap
 * installs on a mutable call site. LinkageCell caches each looked-up handle or call site, or the
 * linkage error it raised, so later calls reuse the first outcome.
 */
package app.linkage;

import app.Request;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

// Controller class for a two-state toggle
public class ToggleWidget2 extends LabeledBar {
  
  /**
   * The knob's text comes from linkedString, whose call site is linked once and shared by every
   * instance; a cached link failure is thrown again on each construction.
   */
  private IconButton knob = new IconButton(linkedString(850, 305177788889966L));

  /**
   * Components registered through addChildren2; refresh sets the checked state on each entry, and
   * a component added twice appears twice.
   */
  private List<Component2> childList = new ArrayList<Component2>();

  /**
   * Written by setSelected, which refreshes children, and by setSelectedFlag, which does not.
   */
  private boolean selected;

  /**
   * Slot-indexed cache shared by all lookups: a String entry means the slot is not yet resolved,
   * and after resolution it holds the Class, Field or Method. A slot of 5 or more throws
   * ArrayIndexOutOfBoundsException.
   */
  private static final Object[] resolved = new Object[5];

  /**
   * Decoded text per slot, filled lazily by decodeEntry; a non-null entry makes decodeEntry return
   * without decoding again.
   */
  private static final String[] decodedStrings = new String[5];


  static {
    // Fills both tables before any static helper can decode a descriptor.
    initTables();
  }

  public ToggleWidget2(Request request, String name, String label, double scale) {
    super(request, name, label, scale);

    // The listener is given this widget so it can reach it when the knob changes.
    knob.setChangeListener(new ChangeListener2(this));
    addChildren(new Component2[]{knob});
    
  }
  
  /**
   * Uses a scale of 1.
   */
  public ToggleWidget2(Request request, String name, String label) { this(request, name, label, 1); }
  
  public boolean isSelected() {
    return selected;
    
  } // isSelected
 
  /**
   * Only fields declared directly on type are searched, and both name and exact type must match;
   * returns null when none does, leaving inherited fields to callers that walk the hierarchy.
   */
  private static Field findDeclaredField(Class type, String name, Class fieldType) {
    for (Field field : type.getDeclaredFields()) {
      if (field.getName().equals(name) && field.getType() == fieldType) {
        return field;
      }
    }
    return null;
  }

  /**
   * Return type and each parameter type must be the identical Class, in order; the first match in
   * getDeclaredMethods order wins, and paramTypes must have at least paramCount entries.
   */
  private static Method findDeclaredMethod(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
    for (Method method : type.getDeclaredMethods()) {
      if (method.getName().equals(name) && method.getReturnType() == returnType) {
        Class[] params = method.getParameterTypes();
        if (params.length == paramCount) {
          boolean ok = true;
          for (int i = 0; i < paramCount; i++) {
            if (params[i] != paramTypes[i]) { ok = false; break; }
          }
          if (ok) return method;
        }
      }
    }
    return null;
  }

  /**
   * Runs on the first call through a call site: the last argument is the long token, which picks
   * the member to resolve. The site is retargeted so later calls go straight to the member, then
   * this call is completed with the same arguments. Any Throwable leaves through rethrow
   * unchanged, checked or not.
   */
  private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site,
                                             String mode, MethodType type, Object[] args) {
    try {
      MethodHandle mh = resolveHandle(lookup, site, mode, type, ((Long) args[args.length - 1]).longValue());
      site.setTarget(MethodHandles.explicitCastArguments(mh, type));
      // The resolved handle still accepts the trailing long, because resolveHandle appended it as
      // a dropped parameter, so spreading all args.length values matches its arity.
      return mh.asSpreader(Object[].class, args.length).invoke(args);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  /**
   * The site's first target gathers every call argument into an Object[] and forwards it, together
   * with lookup, site, kind and type, to linkHandle1's handle, so the first invocation resolves
   * the member and relinks the site. Setup failures are wrapped with kind and type in the message.
   */
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String kind, MethodType type) {
    MutableCallSite site = new MutableCallSite(type);
    try {
      MethodHandle mh = linkHandle1().asCollector(Object[].class, type.parameterCount());
      // Binds the first four parameters of the linkType2 shape, leaving only the collected
      // Object[] open.
      mh = MethodHandles.insertArguments(mh, 0, lookup, site, kind, type);
      site.setTarget(MethodHandles.explicitCastArguments(mh, type));
    } catch (Exception e) {
      throw new RuntimeException("" + " : " + kind + " : " + type.toString(), e);
    }
    return site;
  }

  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site,
                                            String mode, MethodType type, long token) {
    // The first char of mode selects the lookup: 224 getter, 241 setter, 193 static getter, 'F'
    // static setter; otherwise a method, with 226 virtual, 197 static and any other value special,
    // using owner as the caller.
    int kind = mode.charAt(0);
    Field field = null;
    Method method = null;
    MethodHandle mh;
    try {
      if (kind == 224 || kind == 241 || kind == 193 || kind == 'F') {
        field = resolveField(token);
        Class owner = field.getDeclaringClass();
        String name = field.getName();
        Class fieldType = field.getType();
        if (kind == 224) mh = lookup.findGetter(owner, name, fieldType);
        else if (kind == 241) mh = lookup.findSetter(owner, name, fieldType);
        else if (kind == 193) mh = lookup.findStaticGetter(owner, name, fieldType);
        else mh = lookup.findStaticSetter(owner, name, fieldType);
      } else {
        method = resolveMethod(token);
        Class owner = method.getDeclaringClass();
        String name = method.getName();
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (kind == 226) mh = lookup.findVirtual(owner, name, methodType);
        else if (kind == 197) mh = lookup.findStatic(owner, name, methodType);
        else mh = lookup.findSpecial(owner, name, methodType, owner);
      }
      // Adds an ignored long at the last position so the handle accepts the token the call site
      // passes; for a call type (Object,long), parameterCount is 2 and the long is dropped at
      // index 1.
      return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
    } catch (Exception e) {
      // The message carries the exception class, the resolved member if any, and the exception
      // text; the original exception is not attached as a cause.
      StringBuilder message = new StringBuilder();
      message.append(e.getClass().getName()).append(" : ")
             .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
             .append(" : ").append(e.toString());
      throw new RuntimeException(message.toString());
    }
  }


  /**
   * After adding, every child in the whole list is reset, not just the new ones: neutral color,
   * inactive and unchecked, with children whose binding has a target getting a darker neutral. A
   * second call therefore clears earlier children's checked state until refresh runs.
   */
  public void addChildren2(Component2 ...children) {
    getPanel().addChildren(children);
    childList.addAll(Arrays.asList(children));
    for (Component2 child : childList) {
      child.setColor(Palette2.NEUTRAL);
      child.setActive(false);
      child.setChecked(false);
      child.setColor(Palette2.NEUTRAL);
      // Must come after the plain neutral color is set so that bound children end up darker.
      if (child.getBinding() != null && child.getBinding().getTarget() != null) child.setColor(Palette2.NEUTRAL.darker());
    }
  }

  @Override
  public void start() {
    super.start();
    // The fill tracks the selection on every start: accent when selected, null otherwise.
    knob.setFillColor(selected ? Palette2.ACCENT : null);
    // Pins the knob near the right edge: x + width − 12.5 − 16.0, so x 100 and width 200 give
    // 271.5.
    knob.setX(getX() + getWidth() - 12.5 - 2 * 8.0F);
    knob.setActive(isActive());
    knob.setChecked(isChecked());

  }


  /**
   * Bits 46 and up give the slot; if that slot is already decoded, it returns at once. Otherwise,
   * if resolved holds a String, bits 42–47 pick a key through the table, bits 0–41 are split into
   * six 7-bit groups (highest first), each reduced by the key modulo 128, and the characters are
   * XORed with these six values in rotation. When resolved holds anything but a String, nothing is
   * decoded and the slot is still returned.
   */
  private static int decodeEntry(long desc) {
    int slot = (int)(desc >>> 46);
    if (decodedStrings[slot] != null) return slot;
    Object enc = resolved[slot];
    if (enc instanceof String) {
      // Bits 46 and 47 count toward both the slot and this index.
      int keyIdx = (int)((desc >>> 42) & 0x3f);
      int key = 0;
      // The index is masked to 0–63, so the default case is reached only for 63.
      switch (keyIdx) {
        case 0: key = 45; break;
        case 1: key = 63; break;
        case 2: key = 23; break;
        case 3: key = 47; break;
        case 4: key = 53; break;
        case 5: key = 7; break;
        case 6: key = 11; break;
        case 7: key = 0; break;
        case 8: key = 5; break;
        case 9: key = 21; break;
        case 10: key = 17; break;
        case 11: key = 35; break;
        case 12: key = 12; break;
        case 13: key = 52; break;
        case 14: key = 18; break;
        case 15: key = 46; break;
        case 16: key = 29; break;
        case 17: key = 38; break;
        case 18: key = 40; break;
        case 19: key = 20; break;
        case 20: key = 1; break;
        case 21: key = 36; break;
        case 22: key = 34; break;
        case 23: key = 9; break;
        case 24: key = 33; break;
        case 25: key = 30; break;
        case 26: key = 25; break;
        case 27: key = 27; break;
        case 28: key = 41; break;
        case 29: key = 62; break;
        case 30: key = 50; break;
        case 31: key = 43; break;
        case 32: key = 4; break;
        case 33: key = 14; break;
        case 34: key = 57; break;
        case 35: key = 8; break;
        case 36: key = 10; break;
        case 37: key = 49; break;
        case 38: key = 32; break;
        case 39: key = 60; break;
        case 40: key = 19; break;
        case 41: key = 56; break;
        case 42: key = 31; break;
        case 43: key = 3; break;
        case 44: key = 37; break;
        case 45: key = 51; break;
        case 46: key = 24; break;
        case 47: key = 61; break;
        case 48: key = 48; break;
        case 49: key = 13; break;
        case 50: key = 15; break;
        case 51: key = 39; break;
        case 52: key = 6; break;
        case 53: key = 2; break;
        case 54: key = 58; break;
        case 55: key = 42; break;
        case 56: key = 28; break;
        case 57: key = 44; break;
        case 58: key = 59; break;
        case 59: key = 55; break;
        case 60: key = 26; break;
        case 61: key = 22; break;
        case 62: key = 54; break;
        default: key = 16; break;
      }
      int[] keyBytes = new int[6];
      for (int i = 0; i < 6; i++) {
        // For example, a group of 10 with key 45 gives −35, which wraps to 93.
        int value = (int)((desc >>> (7 * (5 - i))) & 0x7f) - key;
        if (value < 0) value += 128;
        keyBytes[i] = value;
      }
      char[] characters = ((String)enc).toCharArray();
      for (int i = 0; i < characters.length; i++) {
        int keyValue = keyBytes[i % keyBytes.length];
        // A zero value ends the pass there, leaving the remaining characters unchanged.
        if (keyValue == 0) break;
        characters[i] = (char)(characters[i] ^ keyValue);
      }
      // Cached so later calls for this slot return at the first check.
      decodedStrings[slot] = new String(characters);
    }
    return slot;
  }

  /**
   * The decoded text is the owner descriptor in base 36, the field name and the field type
   * descriptor in base 36, separated by char 8. The owner is searched first, then its interfaces
   * recursively, then each superclass in turn up to Object, and the Field found replaces the
   * String in resolved. A slot that already holds a non-String is returned as a Field.
   */
  private static Field resolveField(long token) {
    Field field = null;
    int slot = decodeEntry(token);
    Object cached = resolved[slot];
    if (cached instanceof String) {
      String encoded = decodedStrings[slot];
      int nameEnd = encoded.indexOf(8);
      // The base-36 number is itself a descriptor, so resolveClass may decode a different slot
      // before this one continues.
      Class owner = resolveClass(Long.parseLong(encoded.substring(0, nameEnd), 36));
      int typeEnd = encoded.indexOf(8, nameEnd + 1);
      String fieldName = encoded.substring(nameEnd + 1, typeEnd);
      Class fieldType = resolveClass(Long.parseLong(encoded.substring(typeEnd + 1), 36));
      Class current = owner;
      while (true) {
        field = findDeclaredField(current, fieldName, fieldType);
        if (field != null) {
          resolved[slot] = field;
          return field;
        }
        Class[] interfaces = current.getInterfaces();
        if (interfaces != null) {
          for (int i = 0; i < interfaces.length; i++) {
            field = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
            if (field != null) {
              resolved[slot] = field;
              return field;
            }
          }
        }
        // Object is checked only after its own fields and interfaces have been searched, so the
        // search ends with an exception naming the owner, type and name.
        if (current.getName().equals("java.lang.Object")) {
          StringBuffer message = new StringBuffer();
          message.append("NoSuchFieldException in ").append(owner.getName()).append(' ')
                 .append(fieldType.getName()).append(' ').append(fieldName);
          throw new RuntimeException(message.toString());
        }
        current = current.getSuperclass();
        // A null superclass falls back to the class from this fixed descriptor, and the loop
        // continues from there.
        if (current == null) current = resolveClass(247864308932962L);
      }
    }
    return (Field)cached;
  }

  /**
   * The text holds the owner and name, then type entries each ending in char 8, with the last
   * entry being the return type; owner\bfoo\bA\bR\b gives two entries, so one parameter of type A
   * and return type R. The first pass searches declared methods up the superclass chain; the
   * second searches interfaces of the owner and of each superclass. The result is cached in
   * resolved.
   */
  private static Method resolveMethod(long token) {
    Method method = null;
    int slot = decodeEntry(token);
    Object cached = resolved[slot];
    if (cached instanceof String) {
      String encoded = decodedStrings[slot];
      int nameEnd = encoded.indexOf(8);
      Class owner = resolveClass(Long.parseLong(encoded.substring(0, nameEnd), 36));
      int scan = encoded.indexOf(8, nameEnd + 1);
      String methodName = encoded.substring(nameEnd + 1, scan);
      // number of type entries after the name: the parameters followed by the return type
      int typeCount = -1;
      int cursor = scan;
      do {
        typeCount++;
        cursor++;
      } while ((cursor = encoded.indexOf(8, cursor)) > -1);
      // The last type entry is the return type, so it is excluded from the parameter count.
      int paramCount = typeCount - 1;
      Class returnType = null;
      Class[] paramTypes = new Class[paramCount];
      int pos = scan + 1;
      for (int j = 0; j < typeCount; j++) {
        int next = encoded.indexOf(8, pos);
        // Overwritten on each round, so after the loop it holds the last entry, the return type.
        returnType = resolveClass(Long.parseLong(encoded.substring(pos, next), 36));
        if (j < paramCount) paramTypes[j] = returnType;
        pos = next + 1;
      }
      Class current = owner;
      while (true) {
        method = findDeclaredMethod(current, methodName, returnType, paramCount, paramTypes);
        if (method != null) {
          resolved[slot] = method;
          return method;
        }
        if (current.getName().equals("java.lang.Object")) break;
        current = current.getSuperclass();
        // A null superclass ends this first pass after picking the fallback class.
        if (current == null) { current = resolveClass(247864308932962L); break; }
      }
      // Second pass: interfaces of the owner and of each superclass, searched recursively.
      current = owner;
      while (true) {
        Class[] interfaces = current.getInterfaces();
        if (interfaces != null) {
          for (int i = 0; i < interfaces.length; i++) {
            method = findMethodInHierarchy(interfaces[i], methodName, returnType, paramCount, paramTypes);
            if (method != null) {
              resolved[slot] = method;
              return method;
            }
          }
        }
        if (current.getName().equals("java.lang.Object")) break;
        current = current.getSuperclass();
        if (current == null) current = resolveClass(247864308932962L);
      }
      // Neither pass matched, so the exception spells out the full signature that was sought.
      StringBuffer message = new StringBuffer();
      message.append("NoSuchMethodException in ").append(owner.getName()).append(' ')
             .append(returnType.getName()).append(' ').append(methodName).append('(');
      for (int i = 0; i < paramCount; i++) {
        message.append(paramTypes[i].getName());
        if (i + 1 < paramCount) message.append(", ");
      }
      message.append(')');
      throw new RuntimeException(message.toString());
    } else {
      return (Method)cached;
    }
  }

  /**
   * Depth-first over superinterfaces; the first match found is returned.
   */
  private static Field findFieldInHierarchy(Class type, String name, Class fieldType) {
    Field field = findDeclaredField(type, name, fieldType);
    if (field != null) return field;
    Class[] interfaces = type.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        field = findFieldInHierarchy(interfaces[i], name, fieldType);
        if (field != null) return field;
      }
    }
    return null;
  }

  private static Method findMethodInHierarchy(Class type, String name, Class returnType,
                                              int paramCount, Class[] paramTypes) {
    Method method = findDeclaredMethod(type, name, returnType, paramCount, paramTypes);
    if (method != null) return method;
    Class[] interfaces = type.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        method = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
        if (method != null) return method;
      }
    }
    return null;
  }

  /**
   * Loads the class named by the decoded text with Class.forName and caches it. Slots already
   * holding a Class return it as is; slot 1 is preset to int.class, so its text is never loaded. A
   * load failure keeps only the exception text.
   */
  private static Class resolveClass(long desc) {
    Class cls = null;
    int slot = decodeEntry(desc);
    Object cached = resolved[slot];
    try {
      if (cached instanceof String) {
        cls = Class.forName(decodedStrings[slot]);
        resolved[slot] = cls;
        return cls;
      }
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
    return (Class)cached;
  }
  
  /**
   * Refreshes right after storing so children show the new state.
   */
  public void setSelected(boolean selected) {
    this.selected = selected; refresh(); 
  } // setSelected
  

  /**
   * Sets each registered child's checked state to the current selection, then updates the panel
   * layout.
   */
  public void refresh() {
    for (Component2 child : childList) { child.setChecked(selected); }
    getPanel().updateLayout();
  } // refresh

  /**
   * Writes without refreshing and returns the value written, so callers can use it inside an
   * expression.
   */
  static boolean setSelectedFlag(ToggleWidget2 widget, boolean selected) { widget.selected = selected; return selected; }

  static boolean getSelectedFlag(ToggleWidget2 widget) { return widget.selected; }

  /**
   * Slot 1 is preloaded with both the Class and its text, so decodeEntry and resolveClass skip it;
   * the other slots hold Strings, which marks them unresolved.
   */
  private static void initTables() {
    resolved[0] = "";
    resolved[1] = int.class;
    decodedStrings[1] = "java/lang/Integer";
    resolved[2] = "";
    resolved[3] = "";
    resolved[4] = "";
  }

  /**
   * The unchecked cast lets checked exceptions leave without a throws clause, and the return type
   * lets callers write throw rethrow(e).
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
    throw (T)throwable;
  }

  /**
   * Slot 0 caches a call site built on first use from linkHandle0 with a lookup, a name and the
   * type (int,long)String; later calls reuse it. A LinkageError raised at link time is cached as
   * well and thrown again on each call.
   */
  private static String linkedString(int id, long key) {
    LinkageCell cell = LinkageCell.cells.get(0);
    if (cell == null) {
      try {
        cell = LinkageCell.keep(0, LinkageCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
      }
      catch (LinkageError linkageError) {
        cell = LinkageCell.keep(0, null, linkageError);
      }
    }
    try {
      // invokeExact needs the String cast and the int and long arguments to match linkType1
      // exactly, or it throws WrongMethodTypeException.
      return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
    }
    catch (Throwable throwable) {
      throw LinkageCell.pass(throwable);
    }
  }

  /**
   * Slot 1 caches the handle; reflective lookup failures are converted by failure into a
   * LinkageError and cached in its place.
   */
  private static MethodHandle linkHandle0() {
    LinkageCell cell = LinkageCell.cells.get(1);
    if (cell == null) {
      try {
        cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ToggleWidget2.class, "", linkType0()), null);
      }
      catch (ReflectiveOperationException reflectiveOperationException) {
        cell = LinkageCell.keep(1, null, LinkageCell.failure(reflectiveOperationException));
      }
      catch (LinkageError linkageError) {
        cell = LinkageCell.keep(1, null, linkageError);
      }
    }
    return (MethodHandle)cell.get();
  }

  /**
   * The (Lookup, String, MethodType)CallSite shape that call-site bootstrap methods take.
   */
  private static MethodType linkType0() {
    Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType linkType1() {
    Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * Slot 2 caches a handle with the linkType2 shape, which matches bootstrapInvoke's parameters.
   */
  private static MethodHandle linkHandle1() {
    LinkageCell cell = LinkageCell.cells.get(2);
    if (cell == null) {
      try {
        cell = LinkageCell.keep(2, MethodHandles.lookup().findStatic(ToggleWidget2.class, "", linkType2()), null);
      }
      catch (ReflectiveOperationException reflectiveOperationException) {
        cell = LinkageCell.keep(2, null, LinkageCell.failure(reflectiveOperationException));
      }
      catch (LinkageError linkageError) {
        cell = LinkageCell.keep(2, null, linkageError);
      }
    }
    return (MethodHandle)cell.get();
  }

  private static MethodType linkType2() {
    Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * One stored outcome, a value or a linkage error, for each slot of a shared array.
   */
  private static final class LinkageCell {
    /**
     * Slot 0 holds linkedString's call site, slot 1 linkHandle0's handle and slot 2 linkHandle1's
     * handle.
     */
    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);
    final Object value;
    final LinkageError error;

    LinkageCell(Object value, LinkageError linkageError) {
      this.value = value;
      this.error = linkageError;
    }

    static LinkageCell keep(int cell, Object value, LinkageError linkageError) {
      // compareAndSet lets the first stored outcome win when threads race, and reading the slot
      // back returns that winner.
      cells.compareAndSet(cell, null, new LinkageCell(value, linkageError));
      return cells.get(cell);
    }

    /**
     * A cached error is thrown again on every call rather than being retried.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * Invokes the bootstrap, then requires a CallSite whose target type equals arguments[2], the
     * requested MethodType. Errors pass through unchanged; anything else is wrapped in
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object ... arguments) {
      try {
        Object object = bootstrap.invokeWithArguments(arguments);
        if (!(object instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)object).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return object;
      }
      catch (Error error) {
        throw error;
      }
      catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Requires at least two parameters with a Lookup first, and takes arguments[2] as the expected
     * Class. The result goes through an identity handle of that class, so a result of the wrong
     * type raises ClassCastException, which is then wrapped in BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object ... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Class clazz = (Class)arguments[2];
        Object result = bootstrap.invokeWithArguments(arguments);
        return MethodHandles.identity(clazz).invoke(result);
      }
      catch (Error error) {
        throw error;
      }
      catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * A LinkageError cause is returned as is. Otherwise the exception maps to the matching error
     * type, with IncompatibleClassChangeError as the default, and that error's cause is set to the
     * original cause or, if there is none, the exception itself.
     */
    static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
      if (reflectiveOperationException.getCause() instanceof LinkageError) {
        return (LinkageError)reflectiveOperationException.getCause();
      }
      IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
      if (reflectiveOperationException instanceof IllegalAccessException) {
        incompatibleClassChangeError = new IllegalAccessError(reflectiveOperationException.getMessage());
      }
      if (reflectiveOperationException instanceof NoSuchMethodException) {
        incompatibleClassChangeError = new NoSuchMethodError(reflectiveOperationException.getMessage());
      }
      if (reflectiveOperationException instanceof NoSuchFieldException) {
        incompatibleClassChangeError = new NoSuchFieldError(reflectiveOperationException.getMessage());
      }
      incompatibleClassChangeError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
      return incompatibleClassChangeError;
    }

    /**
     * Same unchecked rethrow as the outer class's rethrow.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T)throwable;
    }
  }

}
