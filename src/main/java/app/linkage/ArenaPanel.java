/*
 * ArenaPanel is a draggable panel with two columns below its header: an entity manager on the
 * left, and a status bar with a filtered list under it on the right. tick lays these out again on
 * every frame from the panel's position and draws the separator lines. The panel's label and its
 * timed action's text come from decodeSite0, decodeSite1 and decodeSite2, each of which links a
 * call site once and keeps it in CallLinkage.cells. The static tables resolvedCache and
 * decodedStrings are filled by the static initializer; decodeStringSlot XOR-decodes a slot's
 * string, and resolveClass, resolveField and resolveMethod replace that entry with the reflective
 * member it names. bootstrap and invokeLinked build a MutableCallSite that resolves a handle
 * through resolveHandle on its first call and then retargets itself to that handle.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ArenaPanel extends DraggableEntity {
  /**
   * Status bar at the top of the right column; tick subtracts its height from the list's size, so
   * the two never overlap.
   */
  private StatusBar hitbox = new StatusBar(this);
  /**
   * Left column, fixed at 200 by 200 in tick; it goes to GameHud's widget list rather than
   * becoming a child of this panel.
   */
  private EntityManager rail = new EntityManager();
  /**
   * List filling the right column below hitbox; it is rebuilt when the title changes and on every
   * activation.
   */
  private FilteredListMenu border = new FilteredListMenu(this);
  private String title = "";

  /**
   * Only hitbox is added through addChildWithArgs; rail and border go to GameHud's widget list,
   * and their visibility is driven by activate, because the panel starts hidden.
   */
  public ArenaPanel() {
    setThrottle(200D);
    setBrake(200D);
    getOptions().setFlagF(false);
    getOptions().setFlagD(false);
    getOptions().setFlagE(false);
    getOptions().setFlagA(false);
    // The two strings come from separate call sites (cells 0 and 2), and both calls pass the same
    // long with different ints.
    addListener(new TimedAction(this, this, decodeSite0(922, 301973118661908L), decodeSite1(923, 301973118661908L), 0.6D));
    GameHud.getWidgets().add(rail);
    GameHud.getWidgets().add(border);
    addChildWithArgs(hitbox, new Object[0]);
    setVisible(false);
    setAutoReset(false);
    setTracking(true);
  }

  /**
   * Layout and drawing happen in tick, so this and renderContent are left empty.
   */
  @Override
  public void updateContent() {}

  @Override
  public void renderContent() {}

  public String getTitle() {
    return this.title;
  }

  @Override
  public double getHeight() {
    // A fixed 200-unit body under the header, matching rail's 200 height; a 20-unit header gives
    // 220.
    return getHeader().getHeight() + 200D;
  }

  @Override
  public String getLabel() {
    // Comes from the third linked call site (cell 4), which is built on the first call.
    return decodeSite2(924, 301973118661908L);
  }

  @Override
  public void tick() {
    super.tick();
    // Attached again every tick, before its size and position are set for this frame.
    GameHud.attachEntityManager(rail);
    rail.setWidth(200D);
    rail.setHeight(200D);
    rail.setPosition(getX(), getY() + getHeader().getHeight());
    // hitbox begins at rail's right edge, so at getX() + 200, directly under the header.
    hitbox.setX(getX() + rail.getWidth());
    hitbox.setY(getY() + getHeader().getHeight());
    hitbox.setWidth(220D);
    // The list takes what is left of the 200 square after hitbox; a 20-unit hitbox gives 180 by
    // 180, placed 1 unit left so its edge overlaps rail's.
    border.setWidth(200D - hitbox.getHeight());
    border.setHeight(200D - hitbox.getHeight());
    border.setPosition(getX() + rail.getWidth() - 1D, getY() + getHeader().getHeight() + hitbox.getHeight());
    // Separator lines below the header and between the two columns
    RenderUtil.drawSolidRect(getX(), getHeader().getY() + getHeader().getHeight(), getWidth(), 0.5D, Palette2.SEPARATOR);
    // The vertical separator runs from just below the horizontal line to the bottom, which is
    // getHeight() minus the header, so 200 units.
    RenderUtil.drawSolidRect(getX() + rail.getWidth(), getHeader().getY() + getHeader().getHeight() + 0.5D, 0.5D, getHeight() - getHeader().getHeight(), Palette2.SEPARATOR);
  }

  @Override
  public double getSpeed() {
    return 358D;
  }

  /**
   * Clearing the list state and the scroll offset before the rebuild makes the list for the new
   * title start at the top.
   */
  public void setTitle(String t) {
    this.title = t;
    border.reset();
    border.setScrollOffset(0D);
    border.rebuildList();
  }

  @Override
  public void activate(boolean isActive, boolean wrap) {
    // Both columns follow the active state, and the list is rebuilt so it reflects the current
    // title when shown.
    super.activate(isActive, wrap);
    border.setVisible(isActive);
    rail.setVisible(isActive);
    border.rebuildList();
  }

  @Override
  public void register() {
    // The children are registered after the panel itself.
    super.register();
    rail.register();
    border.register();
  }

  /**
   * Five slots indexed by the top bits of a packed key; each holds either a String still to
   * resolve or the Class, Field or Method it resolved to.
   */
  private static final Object[] resolvedCache = new Object[5];

  /**
   * Parallel to resolvedCache; a non-null entry means that slot's string is already decoded.
   */
  private static final String[] decodedStrings = new String[5];

  // Decodes the packed string entry once and caches it; returns the slot index
  private static int decodeStringSlot(long packed) {
    // Bits 46 and up give the slot, so packed = 1L << 46 selects slot 1; anything above 4 is
    // outside both arrays.
    int slot = (int)(packed >>> 46);
    // Slot 1 is preset by initTables, so it is never decoded here.
    if (decodedStrings[slot] != null) return slot;

    Object raw = resolvedCache[slot];
    // A slot already resolved to a Class, Field or Method is left as it is.
    if (!(raw instanceof String)) return slot;

    // Bits 42 to 47 pick one of 64 seed indexes; the switch maps it to a base, and index 63 falls
    // to the default.
    int seedIndex = (int)(packed >>> 42 & 63L);
    int base;
    switch (seedIndex) {
      case 0: base = 58; break;
      case 1: base = 42; break;
      case 2: base = 61; break;
      case 3: base = 49; break;
      case 4: base = 30; break;
      case 5: base = 27; break;
      case 6: base = 17; break;
      case 7: base = 26; break;
      case 8: base = 9; break;
      case 9: base = 51; break;
      case 10: base = 31; break;
      case 11: base = 23; break;
      case 12: base = 48; break;
      case 13: base = 25; break;
      case 14: base = 15; break;
      case 15: base = 33; break;
      case 16: base = 59; break;
      case 17: base = 4; break;
      case 18: base = 5; break;
      case 19: base = 43; break;
      case 20: base = 12; break;
      case 21: base = 36; break;
      case 22: base = 56; break;
      case 23: base = 18; break;
      case 24: base = 32; break;
      case 25: base = 52; break;
      case 26: base = 55; break;
      case 27: base = 2; break;
      case 28: base = 14; break;
      case 29: base = 22; break;
      case 30: base = 57; break;
      case 31: base = 6; break;
      case 32: base = 13; break;
      case 33: base = 63; break;
      case 34: base = 8; break;
      case 35: base = 29; break;
      case 36: base = 54; break;
      case 37: base = 21; break;
      case 38: base = 28; break;
      case 39: base = 19; break;
      case 40: base = 39; break;
      case 41: base = 24; break;
      case 42: base = 0; break;
      case 43: base = 41; break;
      case 44: base = 11; break;
      case 45: base = 47; break;
      case 46: base = 44; break;
      case 47: base = 53; break;
      case 48: base = 20; break;
      case 49: base = 1; break;
      case 50: base = 50; break;
      case 51: base = 10; break;
      case 52: base = 3; break;
      case 53: base = 16; break;
      case 54: base = 45; break;
      case 55: base = 46; break;
      case 56: base = 35; break;
      case 57: base = 7; break;
      case 58: base = 60; break;
      case 59: base = 37; break;
      case 60: base = 34; break;
      case 61: base = 38; break;
      case 62: base = 62; break;
      default: base = 40; break;
    }
    // Six 7-bit symbols are taken from bits 35 down to 0, highest first; each has base subtracted
    // modulo 128, so base 58 and symbol 10 give -48, wrapped to 80.
    int[] key = new int[6];
    for (int i = 0; i < 6; i++) {
      int symbol = (int)(packed >>> 7 * (5 - i) & 127L);
      int value = symbol - base;
      if (value < 0) value += 128;
      key[i] = value;
    }
    char[] chars = ((String)raw).toCharArray();
    // The key repeats every six chars; a zero key value ends the loop, leaving that char and every
    // later one unchanged.
    for (int i = 0; i < chars.length; i++) {
      int value = key[i % key.length];
      if (value == 0) break;
      chars[i] ^= value;
    }
    decodedStrings[slot] = new String(chars);
    return slot;
  }

  /**
   * Loads the class named by the decoded string and stores it in the slot, so later calls return
   * the cached Class; load failures become a RuntimeException holding only the message text.
   */
  private static Class resolveClass(long packed) {
    int slot = decodeStringSlot(packed);
    Object raw = resolvedCache[slot];
    try {
      if (raw instanceof String) {
        Class c = Class.forName(decodedStrings[slot]);
        resolvedCache[slot] = c;
        return c;
      }
    }
    catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
    return (Class)raw;
  }

  /**
   * The decoded string holds three parts separated by char 8: the owner's key in base 36, the
   * field name and the type's key in base 36, with both keys resolved through resolveClass. The
   * search checks the declared fields of each class, then its interfaces, then its superclass, and
   * fails once java.lang.Object has been checked.
   */
  private static Field resolveField(long packed) {
    int slot = decodeStringSlot(packed);
    Object raw = resolvedCache[slot];
    if (raw instanceof String) {
      String encoded = decodedStrings[slot];
      int p1 = encoded.indexOf(8);
      Class owner = resolveClass(Long.parseLong(encoded.substring(0, p1), 36));
      int p2 = encoded.indexOf(8, p1 + 1);
      String name = encoded.substring(p1 + 1, p2);
      Class type = resolveClass(Long.parseLong(encoded.substring(p2 + 1), 36));
      Class current = owner;
      while (true) {
        Field found = findDeclaredField(current, name, type);
        if (found != null) {
          resolvedCache[slot] = found;
          return found;
        }
        Class[] ifaces = current.getInterfaces();
        if (ifaces != null) {
          for (int i = 0; i < ifaces.length; i++) {
            found = findField(ifaces[i], name, type);
            if (found != null) {
              resolvedCache[slot] = found;
              return found;
            }
          }
        }
        if (current.getName().equals("java.lang.Object")) {
          StringBuffer sb = new StringBuffer();
          sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
          throw new RuntimeException(sb.toString());
        }
        current = current.getSuperclass();
        // A null superclass, as for an interface, is replaced by the class resolved from a fixed
        // key, so the walk can go on.
        if (current == null) current = resolveClass(248282753233439L);
      }
    }
    return (Field)raw;
  }

  private static Method resolveMethod(long packed) {
    int slot = decodeStringSlot(packed);
    Object raw = resolvedCache[slot];
    if (raw instanceof String) {
      String encoded = decodedStrings[slot];
      int p1 = encoded.indexOf(8);
      Class owner = resolveClass(Long.parseLong(encoded.substring(0, p1), 36));
      int p2 = encoded.indexOf(8, p1 + 1);
      String name = encoded.substring(p1 + 1, p2);
      // Counts the separators after the name; every type segment ends with char 8, so
      // "o\bn\bA\bB\b" gives count 2, one parameter A and return type B.
      int count = -1;
      int cursor = p2;
      do {
        count++;
        cursor++;
      } while ((cursor = encoded.indexOf(8, cursor)) > -1);
      // The last listed type is the return type, the others are parameters
      Class[] params = new Class[count - 1];
      Class ret = null;
      int pos = p2 + 1;
      // ret ends up holding the last segment, while the earlier segments fill params in order.
      for (int i = 0; i < count; i++) {
        int next = encoded.indexOf(8, pos);
        ret = resolveClass(Long.parseLong(encoded.substring(pos, next), 36));
        if (i < params.length) params[i] = ret;
        pos = next + 1;
      }
      // The first pass walks declared methods up the class chain; the second pass checks each
      // level's interfaces, so a class method always wins over an interface one.
      Class current = owner;
      while (true) {
        Method found = findDeclaredMethod(current, name, ret, params.length, params);
        if (found != null) {
          resolvedCache[slot] = found;
          return found;
        }
        if (current.getName().equals("java.lang.Object")) break;
        current = current.getSuperclass();
        // A null superclass ends the first pass immediately; the fallback class resolved here is
        // not searched by it.
        if (current == null) {
          current = resolveClass(248282753233439L);
          break;
        }
      }
      current = owner;
      while (true) {
        Class[] ifaces = current.getInterfaces();
        if (ifaces != null) {
          for (int i = 0; i < ifaces.length; i++) {
            Method found = findMethod(ifaces[i], name, ret, params.length, params);
            if (found != null) {
              resolvedCache[slot] = found;
              return found;
            }
          }
        }
        if (current.getName().equals("java.lang.Object")) break;
        current = current.getSuperclass();
        if (current == null) current = resolveClass(248282753233439L);
      }
      // Reached only when both passes fail; the message lists owner, return type, name and
      // parameter types.
      StringBuffer sb = new StringBuffer();
      sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(ret.getName()).append(' ').append(name).append('(');
      for (int i = 0; i < params.length; i++) {
        sb.append(params[i].getName());
        if (i + 1 < params.length) sb.append(", ");
      }
      sb.append(')');
      throw new RuntimeException(sb.toString());
    }
    return (Method)raw;
  }

  /**
   * Matches by name and exact type identity, so a field of a subtype or supertype does not match.
   */
  private static Field findDeclaredField(Class owner, String name, Class type) {
    Field[] fields = owner.getDeclaredFields();
    for (Field f : fields) {
      if (f.getName().equals(name) && f.getType() == type) return f;
    }
    return null;
  }

  /**
   * Searches the class's own fields first, then each superinterface depth-first in declaration
   * order.
   */
  private static Field findField(Class owner, String name, Class type) {
    Field f = findDeclaredField(owner, name, type);
    if (f != null) return f;
    Class[] ifaces = owner.getInterfaces();
    if (ifaces != null) {
      for (int i = 0; i < ifaces.length; i++) {
        f = findField(ifaces[i], name, type);
        if (f != null) return f;
      }
    }
    return null;
  }

  /**
   * Requires an identical return type and the same parameter classes in the same order; count is
   * the length of params.
   */
  private static Method findDeclaredMethod(Class owner, String name, Class ret, int count, Class[] params) {
    Method[] methods = owner.getDeclaredMethods();
    for (Method m : methods) {
      if (m.getName().equals(name) && m.getReturnType() == ret) {
        Class[] pl = m.getParameterTypes();
        if (pl.length == count) {
          boolean same = true;
          for (int i = 0; i < count; i++) {
            if (pl[i] != params[i]) {
              same = false;
              break;
            }
          }
          if (same) return m;
        }
      }
    }
    return null;
  }

  private static Method findMethod(Class owner, String name, Class ret, int count, Class[] params) {
    Method m = findDeclaredMethod(owner, name, ret, count, params);
    if (m != null) return m;
    Class[] ifaces = owner.getInterfaces();
    if (ifaces != null) {
      for (int i = 0; i < ifaces.length; i++) {
        m = findMethod(ifaces[i], name, ret, count, params);
        if (m != null) return m;
      }
    }
    return null;
  }

  /**
   * Slot 1 is preset to the int primitive type with its decoded string already set, so
   * resolveClass returns it directly; the other slots hold String entries that are decoded on
   * first use.
   */
  private static void initTables() {
    resolvedCache[0] = "";
    resolvedCache[1] = Integer.TYPE;
    decodedStrings[1] = "java/lang/Integer";
    resolvedCache[2] = "";
    resolvedCache[3] = "";
    resolvedCache[4] = "";
  }

  static {
    initTables();
  }

  /**
   * Runs on a site's first call: the last argument is the packed key, the resolved handle becomes
   * the site's target so later calls skip this method, and this one call is completed by spreading
   * args into the handle.
   */
  private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String token, MethodType type, Object[] args) {
    try {
      // The last argument must be a boxed Long, or the cast fails before anything is linked.
      MethodHandle target = resolveHandle(lookup, site, token, type, ((Long)args[args.length - 1]).longValue());
      site.setTarget(MethodHandles.explicitCastArguments(target, type));
      return target.asSpreader(Object[].class, args.length).invoke(args);
    }
    catch (Throwable t) {
      // Rethrows checked and unchecked throwables unchanged instead of wrapping them.
      throw rethrowUnchecked(t);
    }
  }

  // The first character of the token selects field access or method invocation kind
  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String token, MethodType type, long packed) {
    // Four kind characters select a field getter, setter, static getter or static setter; for
    // methods, 'å' means virtual, 'm' means static, and any other character means a special call
    // with owner as the caller class.
    char kind = token.charAt(0);
    Method method = null;
    Field field = null;
    try {
      MethodHandle handle;
      if (kind == 'Ó' || kind == 'µ' || kind == 'Þ' || kind == 'j') {
        field = resolveField(packed);
        Class owner = field.getDeclaringClass();
        String name = field.getName();
        Class fieldType = field.getType();
        if (kind == 'Ó') {
          handle = lookup.findGetter(owner, name, fieldType);
        }
        else if (kind == 'µ') {
          handle = lookup.findSetter(owner, name, fieldType);
        }
        else if (kind == 'Þ') {
          handle = lookup.findStaticGetter(owner, name, fieldType);
        }
        else {
          handle = lookup.findStaticSetter(owner, name, fieldType);
        }
      }
      else {
        method = resolveMethod(packed);
        Class owner = method.getDeclaringClass();
        String name = method.getName();
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (kind == 'å') {
          handle = lookup.findVirtual(owner, name, methodType);
        }
        else if (kind == 'm') {
          handle = lookup.findStatic(owner, name, methodType);
        }
        else {
          handle = lookup.findSpecial(owner, name, methodType, owner);
        }
      }
      // The site's type ends with an extra long, the packed key, which is dropped so the resolved
      // handle accepts and ignores it.
      return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
    }
    catch (Exception e) {
      StringBuilder sb = new StringBuilder();
      // The message names the exception class, the field or method being resolved if there was one
      // yet, and the exception text.
      sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
      throw new RuntimeException(sb.toString());
    }
  }

  /**
   * The site's initial target is the handle from bootstrapHandle1, with lookup, site, token and
   * type bound first and all call arguments collected into one Object[], so the first call goes
   * through the linking path.
   */
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String token, MethodType type) {
    MutableCallSite site = new MutableCallSite(type);
    try {
      MethodHandle bootstrap = bootstrapHandle1();
      bootstrap = bootstrap.asCollector(Object[].class, type.parameterCount());
      site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrap, 0, lookup, site, token, type), type));
      return site;
    }
    catch (Exception e) {
      throw new RuntimeException("" + " : " + token + " : " + type.toString(), e);
    }
  }

  /**
   * The unchecked generic cast lets a checked throwable pass out without being declared or
   * wrapped.
   */
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
    throw (T)t;
  }

  /**
   * Each cell holds either a linked value or the LinkageError from linking it. compareAndSet keeps
   * the first result stored if two threads race, and a stored failure is rethrown on every later
   * get.
   */
  private static final class CallLinkage {
    static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(5);

    final Object value;
    final LinkageError error;

    CallLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallLinkage keep(int id, Object value, LinkageError error) {
      cells.compareAndSet(id, null, new CallLinkage(value, error));
      return cells.get(id);
    }

    Object get() {
      if (this.error != null) throw this.error;
      return this.value;
    }

    /**
     * The result must be a CallSite whose target type equals args[2]; Errors pass through, and
     * anything else becomes a BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite)site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return site;
      }
      catch (Error e) {
        throw e;
      }
      catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * The bootstrap must take at least two parameters with a Lookup first; its result is passed
     * through an identity handle typed by args[2], which checks and converts it to that type.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        Object value = bootstrap.invokeWithArguments(args);
        return MethodHandles.identity((Class<?>)args[2]).invoke(value);
      }
      catch (Error e) {
        throw e;
      }
      catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A LinkageError cause is returned as is; otherwise the checks run in order, so the last
     * matching exception type decides the error class, defaulting to IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T)t;
    }
  }

  /**
   * Cell 0 holds the call site built from bootstrapHandle0 with stringType; invokeExact needs
   * exactly an (int, long) String signature, which the arguments and cast supply.
   */
  private static String decodeSite0(int g, long s) {
    CallLinkage linkage = CallLinkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
      }
      catch (LinkageError error) {
        linkage = CallLinkage.keep(0, null, error);
      }
    }
    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(g, s);
    }
    catch (Throwable t) {
      throw CallLinkage.pass(t);
    }
  }

  /**
   * Cell 1 caches the bootstrap handle, or the error from looking it up, which is then rethrown on
   * every call.
   */
  private static MethodHandle bootstrapHandle0() {
    CallLinkage linkage = CallLinkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(ArenaPanel.class, "", bootstrapType0()), null);
      }
      catch (ReflectiveOperationException e) {
        linkage = CallLinkage.keep(1, null, CallLinkage.failure(e));
      }
      catch (LinkageError error) {
        linkage = CallLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle)linkage.get();
  }

  /**
   * Standard bootstrap signature of Lookup, String and MethodType, returning a CallSite.
   */
  private static MethodType bootstrapType0() {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }

  private static MethodType stringType() {
    return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
  }

  /**
   * Same as decodeSite0 but with cell 2, so it links its own separate call site.
   */
  private static String decodeSite1(int g, long s) {
    CallLinkage linkage = CallLinkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
      }
      catch (LinkageError error) {
        linkage = CallLinkage.keep(2, null, error);
      }
    }
    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(g, s);
    }
    catch (Throwable t) {
      throw CallLinkage.pass(t);
    }
  }

  /**
   * Cell 3 caches the handle that bootstrap binds into each new call site.
   */
  private static MethodHandle bootstrapHandle1() {
    CallLinkage linkage = CallLinkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = CallLinkage.keep(3, MethodHandles.lookup().findStatic(ArenaPanel.class, "", invokeType()), null);
      }
      catch (ReflectiveOperationException e) {
        linkage = CallLinkage.keep(3, null, CallLinkage.failure(e));
      }
      catch (LinkageError error) {
        linkage = CallLinkage.keep(3, null, error);
      }
    }
    return (MethodHandle)linkage.get();
  }

  /**
   * Matches invokeLinked's parameter list and Object return type.
   */
  private static MethodType invokeType() {
    return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
  }

  /**
   * Same pattern with cell 4; each of the three string sites uses an even cell, and the bootstrap
   * handles use the odd ones.
   */
  private static String decodeSite2(int g, long s) {
    CallLinkage linkage = CallLinkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
      }
      catch (LinkageError error) {
        linkage = CallLinkage.keep(4, null, error);
      }
    }
    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(g, s);
    }
    catch (Throwable t) {
      throw CallLinkage.pass(t);
    }
  }
}
