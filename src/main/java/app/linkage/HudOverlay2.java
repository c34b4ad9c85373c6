/*
 * Draggable overlay panel that shows a toggle widget for each enabled LinkerBase module, or draws
 * two centered text lines when no such module is enabled. Its displayed strings come from decode
 * helpers: each links a CallSite once through a shared bootstrap handle, caches it in a Linkage
 * cell and invokes it with an (id, key) pair. Member access goes through MutableCallSites built by
 * bootstrap, whose first call resolves a Field or Method from a keyed table entry and rebinds the
 * site to it. Keyed entries live in the parallel static arrays resolved and strings. The static
 * initializer fills them, and decodeIndex decodes each entry lazily on first use.
 */
package app.linkage;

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

public class HudOverlay2 extends DraggableEntity {
  private Tower host;

  /**
   * Per slot, either a String entry still waiting to be resolved, or the Class, Method or Field
   * that replaces it once resolved.
   */
  private static final Object[] resolved = new Object[5];

  /**
   * Decoded text per slot; a non-null entry means decodeIndex has already run for that slot.
   */
  private static final String[] strings = new String[5];

  static {
    // Must run before any resolver, since decodeIndex and the resolve methods read the arrays it
    // fills.
    initCaches();
  }

  /**
   * Starts hidden, non-interactive and not draggable, with a 50.0 throttle, then builds its
   * widgets from the current module state.
   */
  public HudOverlay2(Tower tower) {
    host = tower;
    dragEnabled2 = false;
    getSettings().setZ(false);
    getSettings().setVisible(false);
    getSettings().setCollapsible(false);
    getSettings().setEnabled(false);
    getSettings().setInteractive(false);
    setVisible(false);
    setAutoReset(false);
    setThrottle(50.0);
    rebuildLayout();
  }

  // Resolves the real member on first use, rebinds the call site to it and invokes it.
  private static Object invokeFallback(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, Object[] args) {
    try {
      // The call shape appends the lookup key as a trailing Long, and the args array carries it
      // last; resolveHandle drops that position so the real member never receives it.
      MethodHandle handle = resolveHandle(lookup, site, descriptor, type, ((Long)args[args.length - 1]).longValue());
      // Rebinding means later calls through this site go straight to the resolved member and skip
      // this fallback.
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));
      // The spreader turns the collected array back into positional arguments for this first call
      // only.
      return handle.asSpreader(Object[].class, args.length).invoke(args);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Each site starts with a generic target that gathers every call argument into an Object[],
   * matching the last parameter of bootstrapType.
   */
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String descriptor, MethodType type) {
    MutableCallSite site = new MutableCallSite(type);
    try {
      MethodHandle handle = bootstrapHandle().asCollector(Object[].class, type.parameterCount());
      // Prepends lookup, site, descriptor and type, so the handle receives the same five-argument
      // shape that invokeFallback declares.
      handle = MethodHandles.insertArguments(handle, 0, new Object[] { lookup, site, descriptor, type });
      // explicitCastArguments adapts the Object-returning collector to the site's exact type,
      // which setTarget requires.
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));
      return site;
    } catch (Exception e) {
      throw new RuntimeException("" + " : " + descriptor + " : " + type.toString(), e);
    }
  }

  // The first character of the descriptor selects the kind of member access.
  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String descriptor, MethodType type, long key) {
    char kind = descriptor.charAt(0);
    Method method = null;
    Field field = null;
    try {
      MethodHandle handle;
      // Field kinds: 'N' instance getter, 'ö' instance setter, 'ÿ' static getter, 'Ý' static
      // setter.
      if (kind == 'N' || kind == 'ö' || kind == 'ÿ' || kind == 'Ý') {
        field = resolveField(key);
        Class<?> owner = field.getDeclaringClass();
        String memberName = field.getName();
        Class<?> fieldType = field.getType();
        if (kind == 'N') {
          handle = lookup.findGetter(owner, memberName, fieldType);
        } else if (kind == 'ö') {
          handle = lookup.findSetter(owner, memberName, fieldType);
        } else if (kind == 'ÿ') {
          handle = lookup.findStaticGetter(owner, memberName, fieldType);
        } else {
          handle = lookup.findStaticSetter(owner, memberName, fieldType);
        } 
      } else {
        method = resolveMethod(key);
        Class<?> owner = method.getDeclaringClass();
        String memberName = method.getName();
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        // Method kinds: 'R' virtual, 'g' static, and any other character uses findSpecial.
        if (kind == 'R') {
          handle = lookup.findVirtual(owner, memberName, methodType);
        } else if (kind == 'g') {
          handle = lookup.findStatic(owner, memberName, methodType);
        } else {
          // The owner is passed as the special caller, so the lookup must have private access to
          // that class for this to succeed.
          handle = lookup.findSpecial(owner, memberName, methodType, owner);
        } 
      } 
      // Appends an ignored long at the site's last position, matching the trailing key argument.
      // For example, a site of type (Object, long)int gets a getter of type (Object)int widened to
      // (Object, long)int.
      handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[] { long.class });
      return handle;
    } catch (Exception e) {
      // The message names the member that was resolved before the failure; if key resolution
      // itself failed, it shows " null " instead.
      StringBuilder message = new StringBuilder();
      message.append(e.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(e.toString());
      throw new RuntimeException(message.toString());
    } 
  }

  /**
   * True as soon as any LinkerBase module is enabled; false for an empty module list.
   */
  private boolean hasTrackedElements() {
    for (Module module : AppController2.instance.getModules().getModules()) {
      if (module instanceof LinkerBase && ((LinkerBase)module).isEnabled())
        return true; 
    } 
    return false;
  }

  @Override
  public void updateContent() {}

  @Override
  public void tick() {
    super.tick();
    // The placeholder is drawn only when rebuildLayout would have added no widgets.
    if (!hasTrackedElements()) {
      FontRenderer2 renderer = createScaledRenderer(0.7);
      // Drawn at 9.6 scale, anchored 2 units left of and 10 units above the panel center.
      RenderUtil.drawStringScaled(decodeLabel(5564, 300764329867718L), getX() + getWidth() / 2.0 - 2.0, getY() + getHeight() / 2.0 - 10.0, 9.6, 9.6, Palette2.primary);
      // Subtracting half the measured width centers the line horizontally; it sits 3 units below
      // the vertical center.
      renderer.drawString(decodeText(5565, 300764329867718L), getX() + getWidth() / 2.0 - renderer.width(decodeMeasure(5566, 300764329867718L)) / 2.0, getY() + getHeight() / 2.0 + 3.0, Palette2.secondary);
    } 
  }

  /**
   * Matches only fields declared directly on c, by exact name and identical type, and returns the
   * first match or null; inherited fields are left to the callers' walks.
   */
  private static Field findDeclaredField(Class c, String s, Class c1) {
    Field result = null;
    for (Field field : c.getDeclaredFields()) {
      if (field.getName().equals(s) && field.getType() == c1) {
        result = field;
        break;
      } 
    } 
    return result;
  }

  /**
   * Requires the same name, an identical return type and, for each of the first i parameters, an
   * identical class; cs must hold at least i entries. Only methods declared directly on c are
   * checked.
   */
  private static Method findDeclaredMethod(Class c, String s, Class c1, int i, Class[] cs) {
    Method result = null;
    for (Method method : c.getDeclaredMethods()) {
      if (method.getName().equals(s) && method.getReturnType() == c1) {
        Class[] parameterTypes = method.getParameterTypes();
        if (parameterTypes.length == i) {
          boolean matches = true;
          for (int index = 0; index < i; index++) {
            if (parameterTypes[index] != cs[index]) {
              matches = false;
              break;
            } 
          } 
          if (matches) {
            result = method;
            break;
          } 
        } 
      } 
    } 
    return result;
  }

  @Override
  public void activate(boolean z, boolean z1) {
    super.activate(z, z1);
  }

  /**
   * Rebuilds children from scratch in sorted order, one widget per enabled LinkerBase; disabled
   * and non-linker modules are skipped.
   */
  public void rebuildLayout() {
    initLayout();
    int i = 0;
    // Sorting a copy leaves the registry's own list order untouched.
    List<Module> list = new ArrayList<>(AppController2.instance.getModules().getModules());
    list.sort(new AlphabeticalComparator());
    for (Module module : list) {
      if (!(module instanceof LinkerBase))
        continue; 
      LinkerBase linker = (LinkerBase)module;
      if (!linker.isEnabled())
        continue; 
      ToggleWidget3 widget = new ToggleWidget3(linker);
      // The linker's target is looked up in the registry; with no target, the widget is applied
      // without setTarget.
      if (linker.getTarget() != null)
        widget.setTarget(AppController2.instance.getModules().getModule(linker.getTarget())); 
      widget.applyToTarget();
      // i counts only added widgets, so the separator argument goes to every fifth one: i = 4, 9,
      // 14 gives the 5th, 10th and 15th widgets, and every other widget gets "".
      addChildWithArgs(widget, new Object[] { (i > 0 && (i + 1) % 5 == 0) ? decodeSeparator(5567, 300764329867718L) : "" });
      i++;
    } 
  }

  @Override
  public void renderContent() {}

  /**
   * Slot 1 gets both a Class and a strings entry, so decodeIndex returns at once for it and
   * resolveClass hands back the Class unchanged.
   */
  private static void initCaches() {
    resolved[0] = "";
    resolved[1] = int.class;
    strings[1] = "java/lang/Integer";
    resolved[2] = "";
    resolved[3] = "";
    resolved[4] = "";
  }

  // Decodes the cached entry addressed by the key in place and returns its index.
  private static int decodeIndex(long key) {
    // The top 18 bits of the key pick the slot, so every key that shares those bits addresses the
    // same entry.
    int index = (int)(key >>> 46L);
    if (strings[index] != null)
      return index; 
    Object pending = resolved[index];
    // A slot already resolved to a Class, Method or Field needs no decoding.
    if (!(pending instanceof String))
      return index; 
    int shift = 0;
    // Bits 42 to 47 give a 6-bit selector, and the switch maps each of its 64 values to one
    // offset; default covers 63.
    int selector = (int)(key >>> 42L & 0x3FL);
    switch (selector) {
      case 0:
        shift = 34;
        break;
      case 1:
        shift = 4;
        break;
      case 2:
        shift = 1;
        break;
      case 3:
        shift = 20;
        break;
      case 4:
        shift = 53;
        break;
      case 5:
        shift = 2;
        break;
      case 6:
        shift = 14;
        break;
      case 7:
        shift = 37;
        break;
      case 8:
        shift = 5;
        break;
      case 9:
        shift = 56;
        break;
      case 10:
        shift = 39;
        break;
      case 11:
        shift = 31;
        break;
      case 12:
        shift = 10;
        break;
      case 13:
        shift = 49;
        break;
      case 14:
        shift = 60;
        break;
      case 15:
        shift = 48;
        break;
      case 16:
        shift = 57;
        break;
      case 17:
        shift = 42;
        break;
      case 18:
        shift = 61;
        break;
      case 19:
        shift = 8;
        break;
      case 20:
        shift = 62;
        break;
      case 21:
        shift = 41;
        break;
      case 22:
        shift = 44;
        break;
      case 23:
        shift = 24;
        break;
      case 24:
        shift = 18;
        break;
      case 25:
        shift = 6;
        break;
      case 26:
        shift = 26;
        break;
      case 27:
        shift = 13;
        break;
      case 28:
        shift = 19;
        break;
      case 29:
        shift = 54;
        break;
      case 30:
        shift = 51;
        break;
      case 31:
        shift = 25;
        break;
      case 32:
        shift = 32;
        break;
      case 33:
        shift = 63;
        break;
      case 34:
        shift = 50;
        break;
      case 35:
        shift = 38;
        break;
      case 36:
        shift = 47;
        break;
      case 37:
        shift = 29;
        break;
      case 38:
        shift = 58;
        break;
      case 39:
        shift = 16;
        break;
      case 40:
        shift = 40;
        break;
      case 41:
        shift = 23;
        break;
      case 42:
        shift = 3;
        break;
      case 43:
        shift = 28;
        break;
      case 44:
        shift = 30;
        break;
      case 45:
        shift = 43;
        break;
      case 46:
        shift = 36;
        break;
      case 47:
        shift = 15;
        break;
      case 48:
        shift = 59;
        break;
      case 49:
        shift = 55;
        break;
      case 50:
        shift = 9;
        break;
      case 51:
        shift = 11;
        break;
      case 52:
        shift = 27;
        break;
      case 53:
        shift = 22;
        break;
      case 54:
        shift = 0;
        break;
      case 55:
        shift = 45;
        break;
      case 56:
        shift = 17;
        break;
      case 57:
        shift = 35;
        break;
      case 58:
        shift = 33;
        break;
      case 59:
        shift = 46;
        break;
      case 60:
        shift = 12;
        break;
      case 61:
        shift = 52;
        break;
      case 62:
        shift = 21;
        break;
      default:
        shift = 7;
        break;
    } 
    int offset = shift;
    // Six 7-bit fields come from bits 0 to 41, with slot 0 taking the highest field (bits 35 to
    // 41).
    int[] keys = new int[6];
    for (int slot = 0; slot < 6; slot++) {
      // The offset is subtracted modulo 128. For example, a field of 3 with offset 5 gives -2, and
      // adding 128 yields 126.
      int value = (int)(key >>> 7L * (5 - slot) & 0x7FL) - offset;
      if (value < 0)
        value += 128; 
      keys[slot] = value;
    } 
    char[] chars = ((String)pending).toCharArray();
    for (int position = 0; position < chars.length; position++) {
      // The six values repeat every six characters; the first zero value stops decoding and leaves
      // the remaining characters unchanged.
      int mask = keys[position % keys.length];
      if (mask == 0)
        break; 
      chars[position] = (char)(chars[position] ^ mask);
    } 
    // Caching here means only the first key to reach a slot decides its text; later keys for the
    // same slot return early.
    strings[index] = new String(chars);
    return index;
  }

  @Override
  public String getTitle() {
    // The title is produced by a decode helper linked through its own Linkage cell.
    return decodeName(5563, 300764329867718L);
  }

  /**
   * Resolves a keyed method entry to a Method and caches it in resolved; later calls return the
   * cached Method directly.
   */
  private static Method resolveMethod(long key) {
    int index = decodeIndex(key);
    Object cached = resolved[index];
    Class returnType = null;
    if (!(cached instanceof String))
      return (Method)cached; 
    String entry = strings[index];
    // Entry layout is ownerKey, name, then each type key, every part after the owner terminated by
    // a backspace character, with keys in base 36.
    int separator = entry.indexOf('\b');
    String part = entry.substring(0, separator);
    long classKey = Long.parseLong(part, 36);
    Class<?> owner = resolveClass(classKey);
    separator++;
    int nameEnd = entry.indexOf('\b', separator);
    String methodName = entry.substring(separator, nameEnd);
    int count = -1;
    int cursor = nameEnd;
    // Counts the terminated type keys after the name. For owner\bname\bA\bB\bR\b the count is 3,
    // giving two parameters, A and B.
    do {
      count++;
      cursor++;
    } while ((cursor = entry.indexOf('\b', cursor)) > -1);
    Class[] parameterTypes = new Class[count - 1];
    cursor = nameEnd + 1;
    for (int slot = 0; slot < count; slot++) {
      int end = entry.indexOf('\b', cursor);
      part = entry.substring(cursor, end);
      long typeKey = Long.parseLong(part, 36);
      // Each type is resolved in turn, so after the loop returnType holds the last one, which is
      // the return type.
      returnType = resolveClass(typeKey);
      if (slot < parameterTypes.length)
        parameterTypes[slot] = returnType; 
      cursor = end + 1;
    } 
    // Fallback key, used when a superclass chain ends in null before reaching java.lang.Object.
    classKey = 215123445820678L;
    Class<?> current = owner;
    // The first pass checks declared methods up the superclass chain, stopping at
    // java.lang.Object.
    while (true) {
      Method candidate = findDeclaredMethod(current, methodName, returnType, parameterTypes.length, parameterTypes);
      if (candidate != null) {
        resolved[index] = candidate;
        return candidate;
      } 
      if (current.getName().equals("java.lang.Object"))
        break; 
      current = current.getSuperclass();
      // A null superclass, as for an interface owner, switches to the fallback class and ends this
      // pass.
      if (current == null) {
        current = resolveClass(classKey);
        break;
      } 
    } 
    // The second pass searches every interface, depth first, of each class in the superclass
    // chain.
    Class<?> searched = owner;
    while (true) {
      Class[] interfaces = searched.getInterfaces();
      if (interfaces != null)
        for (int interfaceIndex = 0; interfaceIndex < interfaces.length; interfaceIndex++) {
          Method found = findMethodInInterfaces(interfaces[interfaceIndex], methodName, returnType, parameterTypes.length, parameterTypes);
          if (found != null) {
            resolved[index] = found;
            return found;
          } 
        }  
      if (searched.getName().equals("java.lang.Object"))
        break; 
      searched = searched.getSuperclass();
      if (searched == null)
        searched = resolveClass(classKey); 
    } 
    // Reached only when neither pass finds a match; the message lists owner, return type, name and
    // parameter types.
    StringBuffer message = new StringBuffer();
    message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
    int position = 0;
    while (position < parameterTypes.length) {
      message.append(parameterTypes[position].getName());
      if (++position < parameterTypes.length)
        message.append(", "); 
    } 
    message.append(')');
    throw new RuntimeException(message.toString());
  }

  /**
   * Loads the class named by the decoded text with Class.forName and caches it. A load failure
   * becomes a RuntimeException that keeps only the failure's text, not its cause.
   */
  private static Class resolveClass(long key) {
    Class result = null;
    int index = decodeIndex(key);
    Object cached = resolved[index];
    try {
      if (cached instanceof String) {
        String className = strings[index];
        result = Class.forName(className);
        resolved[index] = result;
        return result;
      } 
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    } 
    result = (Class)cached;
    return result;
  }

  /**
   * Checks fields declared on c, then recurses depth first through its superinterfaces and returns
   * the first match.
   */
  private static Field findFieldInInterfaces(Class c, String s, Class c1) {
    Field field = findDeclaredField(c, s, c1);
    if (field != null)
      return field; 
    Class[] interfaces = c.getInterfaces();
    if (interfaces != null)
      for (int index = 0; index < interfaces.length; index++) {
        field = findFieldInInterfaces(interfaces[index], s, c1);
        if (field != null)
          return field; 
      }  
    return null;
  }

  /**
   * Same depth-first interface search as findFieldInInterfaces, applied to methods with the full
   * signature match.
   */
  private static Method findMethodInInterfaces(Class c, String s, Class c1, int i, Class[] cs) {
    Method method = findDeclaredMethod(c, s, c1, i, cs);
    if (method != null)
      return method; 
    Class[] interfaces = c.getInterfaces();
    if (interfaces != null)
      for (int index = 0; index < interfaces.length; index++) {
        method = findMethodInInterfaces(interfaces[index], s, c1, i, cs);
        if (method != null)
          return method; 
      }  
    return null;
  }

  /**
   * Entry layout is ownerKey, name and typeKey separated by backspace characters; the type key
   * runs to the end of the text, without a trailing separator.
   */
  private static Field resolveField(long key) {
    int index = decodeIndex(key);
    Object cached = resolved[index];
    if (!(cached instanceof String))
      return (Field)cached; 
    String entry = strings[index];
    int separator = entry.indexOf('\b');
    String part = entry.substring(0, separator);
    long classKey = Long.parseLong(part, 36);
    Class<?> owner = resolveClass(classKey);
    separator++;
    int nameEnd = entry.indexOf('\b', separator);
    part = entry.substring(separator, nameEnd);
    nameEnd++;
    classKey = Long.parseLong(entry.substring(nameEnd), 36);
    Class fieldType = resolveClass(classKey);
    classKey = 215123445820678L;
    Class<?> current = owner;
    // At each level, checks the class's own fields, then its interfaces, then moves to the
    // superclass; a null superclass switches to the fallback class.
    while (true) {
      Field found = findDeclaredField(current, part, fieldType);
      if (found != null) {
        resolved[index] = found;
        return found;
      } 
      Class[] interfaces = current.getInterfaces();
      if (interfaces != null)
        for (int interfaceIndex = 0; interfaceIndex < interfaces.length; interfaceIndex++) {
          found = findFieldInInterfaces(interfaces[interfaceIndex], part, fieldType);
          if (found != null) {
            resolved[index] = found;
            return found;
          } 
        }  
      if (current.getName().equals("java.lang.Object"))
        break; 
      current = current.getSuperclass();
      if (current == null)
        current = resolveClass(classKey); 
    } 
    StringBuffer message = new StringBuffer();
    message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(part);
    throw new RuntimeException(message.toString());
  }

  /**
   * Erasure makes the cast unchecked, so any Throwable, including a checked exception, leaves
   * unwrapped; the return type only lets callers write throw.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T)thrown;
  }

  /**
   * Cell 0 caches the bootstrap handle, or the error from looking it up, so the lookup is
   * attempted once.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null)
      try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        MethodHandle handle = lookup.findStatic(HudOverlay2.class, "", bootstrapType());
        linked = Linkage.keep(0, handle, null);
      } catch (ReflectiveOperationException error) {
        // Reflective exceptions are turned into matching LinkageErrors, so that failure is cached
        // like any other.
        linked = Linkage.keep(0, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }  
    // get rethrows a cached error on every call, so a failed link keeps failing the same way.
    return (MethodHandle)linked.get();
  }

  /**
   * Lookup, site, descriptor, type and the collected argument array, returning Object.
   */
  private static MethodType bootstrapType() {
    Class[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
    return MethodType.methodType(Object.class, (Class[])parameters);
  }

  /**
   * Uses cell 1. Like the other four decode helpers, it links its own CallSite once and then
   * invokes that site's target.
   */
  private static String decodeLabel(int id, long key) {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null)
      try {
        MethodHandle handle = bootstrapSiteHandle();
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        // Linkage.site checks that the returned CallSite's target type equals stringSiteType
        // before it is cached.
        CallSite site = (CallSite)Linkage.site(handle, new Object[] { lookup, "", stringSiteType() });
        linked = Linkage.keep(1, site, null);
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }  
    try {
      // invokeExact needs the call type to be exactly (int, long)String; the String cast and the
      // int and long arguments produce that.
      return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
    } catch (Throwable thrown) {
      // The target's exception is rethrown as it is, without wrapping.
      throw Linkage.pass(thrown);
    } 
  }

  /**
   * Cell 2 caches the site bootstrap handle shared by all five decode helpers.
   */
  private static MethodHandle bootstrapSiteHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null)
      try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        MethodHandle handle = lookup.findStatic(HudOverlay2.class, "", siteType());
        linked = Linkage.keep(2, handle, null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }  
    return (MethodHandle)linked.get();
  }

  /**
   * Standard three-argument bootstrap shape: lookup, name and type, returning a CallSite.
   */
  private static MethodType siteType() {
    Class[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, (Class[])parameters);
  }

  private static MethodType stringSiteType() {
    Class[] parameters = { int.class, long.class };
    return MethodType.methodType(String.class, (Class[])parameters);
  }

  /**
   * Uses cell 3 and follows the same link-once pattern as decodeLabel.
   */
  private static String decodeText(int id, long key) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null)
      try {
        MethodHandle handle = bootstrapSiteHandle();
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        CallSite site = (CallSite)Linkage.site(handle, new Object[] { lookup, "", stringSiteType() });
        linked = Linkage.keep(3, site, null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }  
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    } 
  }

  /**
   * Uses cell 4; tick uses its result only to measure width for centering.
   */
  private static String decodeMeasure(int id, long key) {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null)
      try {
        MethodHandle handle = bootstrapSiteHandle();
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        CallSite site = (CallSite)Linkage.site(handle, new Object[] { lookup, "", stringSiteType() });
        linked = Linkage.keep(4, site, null);
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }  
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    } 
  }

  /**
   * Uses cell 5; rebuildLayout calls it only for every fifth widget.
   */
  private static String decodeSeparator(int id, long key) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null)
      try {
        MethodHandle handle = bootstrapSiteHandle();
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        CallSite site = (CallSite)Linkage.site(handle, new Object[] { lookup, "", stringSiteType() });
        linked = Linkage.keep(5, site, null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }  
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    } 
  }

  /**
   * Uses cell 6 and supplies getTitle's result.
   */
  private static String decodeName(int id, long key) {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null)
      try {
        MethodHandle handle = bootstrapSiteHandle();
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        CallSite site = (CallSite)Linkage.site(handle, new Object[] { lookup, "", stringSiteType() });
        linked = Linkage.keep(6, site, null);
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }  
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    } 
  }

  /**
   * One cached link outcome: either a value or the LinkageError that linking produced.
   */
  private static final class Linkage {
    /**
     * Cells 0 and 2 hold bootstrap handles, and cells 1 and 3 to 6 hold the decode helpers'
     * CallSites.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet lets only the first writer win, so threads racing to link a cell all end up
     * with the same stored outcome.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (this.error != null)
        throw this.error; 
      return this.value;
    }

    /**
     * Any Error passes through unchanged; any other failure, including a non-CallSite result or a
     * target type that differs from arguments[2], is wrapped in a BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite))
          throw new ClassCastException(); 
        if (!((CallSite)made).getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException(); 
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
              return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
          }
      } catch (Error error) {
          throw error;
      } catch (Throwable thrown) {
          throw new BootstrapMethodError(thrown);
      } 
    }

    /**
     * A LinkageError cause is returned as is. Otherwise the later checks override the earlier
     * ones, so the most specific error type wins, with IncompatibleClassChangeError as the
     * default; the cause, or else the exception itself, is attached.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError)
        return (LinkageError)thrown.getCause(); 
      Object error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException)
        error = new IllegalAccessError(thrown.getMessage()); 
      if (thrown instanceof NoSuchMethodException)
        error = new NoSuchMethodError(thrown.getMessage()); 
      if (thrown instanceof NoSuchFieldException)
        error = new NoSuchFieldError(thrown.getMessage()); 
      ((LinkageError)error).initCause((thrown.getCause() != null) ? thrown.getCause() : thrown);
      return (LinkageError)error;
    }

    /**
     * Same unchecked rethrow as the outer rethrow, so a Throwable from a call-site target reaches
     * callers unwrapped.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T)thrown;
    }
  }
}
