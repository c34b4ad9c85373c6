/*
 * Collects tracer entries into a shared concurrent list through two TracerBatch workers started on
 * enable, and on each render tick draws a line from the interpolated camera position to every
 * visible entry in range. Entries that drift well out of range are pruned, and removing a listener
 * drops the entries carrying its id. The setting labels come from decodeString methods, which
 * lazily link a call site through a bootstrap chain. Each linkage result or failure is cached once
 * in a fixed atomic array. Member references are resolved from packed long values into Method,
 * Field or Class objects, which are cached in shared static slot arrays.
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
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import static org.lwjgl.opengl.GL11.*;

/**
 * Lifecycle order matters: the batch fields are only set in onEnable, so onEnable must run before
 * onDisable dereferences them.
 */
public class EntityTracers extends Module {
  /**
   * This is the same list instance handed to both batches, so listeners added after onEnable are
   * seen by them too.
   */
  private final List<EntityListener> listeners = new ArrayList<>();
  private final Camera camera;
  /**
   * Copy-on-write, so render and removeListener can call remove while iterating; their iterators
   * walk a snapshot and never throw ConcurrentModificationException.
   */
  private final CopyOnWriteArrayList<TracerEntry> tracers = new CopyOnWriteArrayList<>();
  /**
   * Its value, read through getAngle, is both the draw radius in render and the slider given to
   * the primary batch.
   */
  private final BoundedSlider rangeSetting = BoundedSlider.createWithStep(this, decodeString0(399,295530184735916L), decodeString1(400,295530184735916L), "", 1.0D, 50.0D, 100.0D, 1.0D);
  /**
   * Not passed to addSettings; its only use is as the slider of the secondary batch.
   */
  private final BoundedSlider colorSetting = BoundedSlider.createWithStep(this, decodeString2(401,295530184735916L), decodeString3(402,295530184735916L), decodeString4(403,295530184735916L), 5.0D, 5.0D, 5.0D, 1.0D);
  /**
   * Its value sets the recording flag of both batches in onEnable, and its change events go to
   * ToggleListener.
   */
  private final BooleanOption enabledSetting = BooleanOption.create(this, decodeString5(404,295530184735916L), false, decodeString6(405,295530184735916L));
  /**
   * Null until onEnable; recreated on every enable, so a batch is never restarted after stop.
   */
  private TracerBatch primaryBatch;
  private TracerBatch secondaryBatch;

  public EntityTracers() {
    super(Strings.get(397), -16737793, Category.ACCENT, Strings.get(398));
    // The camera is captured once at construction and reused every frame.
    this.camera = PlayerState.getCamera();
    // Only the range and enabled settings are registered here; colorSetting stays out of the
    // settings list.
    this.addSettings(new ReflectiveNode[]{rangeSetting, enabledSetting});
    this.enabledSetting.getChangeEvent().subscribe(new ToggleListener(this));
  }

  @Override
  public void onEnable() {
    // Both batches share the tracer and listener lists and differ only in the slider they receive.
    this.primaryBatch = new TracerBatch(tracers, listeners, rangeSetting);
    this.secondaryBatch = new TracerBatch(tracers, listeners, colorSetting);
    // Recording is configured before start so each batch begins in the state the toggle currently
    // shows.
    this.primaryBatch.setRecording(enabledSetting.getAngle());
    this.secondaryBatch.setRecording(enabledSetting.getAngle());
    this.primaryBatch.start();
    this.secondaryBatch.start();
  }

  @Override
  public void render(RenderTickEvent event) {
    // Paired with enableLightmap at the end of render; the GL state changes between them are
    // undone in reverse order.
    PlayerState.getRotation().disableLightmap(1.0D);
    glPushMatrix();
    glEnable(GL_BLEND);
    glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
    glLineWidth(1.5F);
    // Textures are off so the lines draw as flat colour, and depth test and depth writes are off
    // so lines show through terrain without hiding anything drawn later.
    glDisable(GL_TEXTURE_2D);
    glEnable(GL_LINE_SMOOTH);
    glDisable(GL_DEPTH_TEST);
    glDepthMask(false);
    VersionedPrefs player = PlayerState.getSettings();
    // Camera coordinates are read once per frame so every line starts from the same origin.
    double cameraX = this.camera.getInterpX();
    double cameraY = this.camera.getInterpY();
    double cameraZ = this.camera.getInterpZ();
    Iterator iterator = tracers.iterator();

    while(iterator.hasNext()) {
      TracerEntry entry = (TracerEntry)iterator.next();
      // Hidden entries and entries with entityId 0 are neither drawn nor pruned.
      if (entry.isVisible() && entry.entityId != 0) {
        double distance = GeometryUtil.distanceTo(player, entry.x, entry.y, entry.z);
        // With range 50, an entry at distance 40 is drawn, one at 55 stays in the list undrawn,
        // and one at 61 is removed; the ten-unit band keeps entries near the edge from being
        // dropped and re-added.
        if (distance <= rangeSetting.getAngle()) {
          TracerDrawer.draw(entry, cameraX, cameraY, cameraZ);
        } else if (distance > rangeSetting.getAngle() + 10.0D) {
          // Removal changes the live list but not this iterator's snapshot, so the loop still
          // visits the remaining snapshot entries.
          tracers.remove(entry);
        }
      }
    }

    // Restores depth, texture, smoothing and blend state so later rendering is unaffected.
    glDepthMask(true);
    glEnable(GL_DEPTH_TEST);
    glEnable(GL_TEXTURE_2D);
    glDisable(GL_LINE_SMOOTH);
    glDisable(GL_BLEND);
    glPopMatrix();
    PlayerState.getRotation().enableLightmap(1.0D);
  }

  @Override
  public void onDisable() {
    this.primaryBatch.stop();
    this.secondaryBatch.stop();
    // The list is cleared after both batches stop, so a later enable starts with no stale entries.
    tracers.clear();
  }

  public void addListener(EntityListener listener) {
    this.listeners.add(listener);
  }

  /**
   * Removes the listener, then every tracer entry whose entityId equals the listener's id;
   * duplicates with the same id are all removed.
   */
  public void removeListener(EntityListener listener) {
    this.listeners.remove(listener);
    Iterator iterator = tracers.iterator();

    while(iterator.hasNext()) {
      TracerEntry entry = (TracerEntry)iterator.next();
      if (listener.getId() == entry.entityId) {
        tracers.remove(entry);
      }
    }

  }

  /**
   * Static package-level accessors expose the private batches and setting to other classes in the
   * package.
   */
  static TracerBatch getSecondaryBatch(EntityTracers tracersModule) {
    return tracersModule.secondaryBatch;
  }

  static TracerBatch getPrimaryBatch(EntityTracers tracersModule) {
    return tracersModule.primaryBatch;
  }

  static BooleanOption getEnabledSetting(EntityTracers tracersModule) {
    return tracersModule.enabledSetting;
  }
  /**
   * When the static block reads this field it is still null, so the block leaves it unset; it only
   * changes through setStringPool.
   */
  private static String[] stringPool;
  /**
   * Per-slot data: a String payload or Class at first, replaced in place by the resolved Class,
   * Method or Field once looked up.
   */
  private static final Object[] cache = new Object[5];
  /**
   * Transformed text per slot, filled lazily by resolveSlot; a non-null entry marks the slot as
   * already transformed.
   */
  private static final String[] strings = new String[5];

  static {
    // Must run before any resolution, because resolveSlot reads cache and strings by slot.
    initLinkTables();
    String[] sd = getStringPool();
    if (sd != null) {
      setStringPool(new String[5]);
    }
  }


  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
    throw (T) ex;
  }

  private static MethodType bootstrapType() {
    // The signature (Lookup, String, MethodType) returning CallSite, matching bootstrapCallSite.
    return MethodType.methodType(CallSite.class, new Class<?>[]{
      MethodHandles.Lookup.class, String.class, MethodType.class
    });
  }

  private static MethodType stringSiteType() {
    // The site type (int, long) returning String; invokeExact in the decodeString methods needs
    // exactly this type.
    return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
  }

  private static MethodType invokeType() {
    // The signature of invokeBootstrap, used to find it as the fallback target of linked sites.
    return MethodType.methodType(Object.class, new Class<?>[]{
      MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class
    });
  }

  /**
   * Uses cell 0; the first call builds the call site and stores it, or stores the LinkageError, so
   * every later call returns the same site or rethrows the same error. decodeString1 through
   * decodeString6 repeat this with cells 2 to 7.
   */
  private static String decodeString0(int index, long seed) {
    BootstrapLinkage linkage = BootstrapLinkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = BootstrapLinkage.keep(0, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linkage = BootstrapLinkage.keep(0, null, error);
      }
    }
    try {
      // The cast to String and the (int, long) arguments must match the site type exactly, or
      // invokeExact throws WrongMethodTypeException; site already checked that the target has this
      // type.
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable thrown) {
      // pass rethrows the original throwable unchanged, with no wrapping.
      throw BootstrapLinkage.pass(thrown);
    }
  }

  private static String decodeString1(int index, long seed) {
    BootstrapLinkage linkage = BootstrapLinkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = BootstrapLinkage.keep(2, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linkage = BootstrapLinkage.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable thrown) {
      throw BootstrapLinkage.pass(thrown);
    }
  }

  private static String decodeString2(int index, long seed) {
    BootstrapLinkage linkage = BootstrapLinkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = BootstrapLinkage.keep(3, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linkage = BootstrapLinkage.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable thrown) {
      throw BootstrapLinkage.pass(thrown);
    }
  }

  private static String decodeString3(int index, long seed) {
    BootstrapLinkage linkage = BootstrapLinkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = BootstrapLinkage.keep(4, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linkage = BootstrapLinkage.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable thrown) {
      throw BootstrapLinkage.pass(thrown);
    }
  }

  private static String decodeString4(int index, long seed) {
    BootstrapLinkage linkage = BootstrapLinkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = BootstrapLinkage.keep(5, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linkage = BootstrapLinkage.keep(5, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable thrown) {
      throw BootstrapLinkage.pass(thrown);
    }
  }

  private static String decodeString5(int index, long seed) {
    BootstrapLinkage linkage = BootstrapLinkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = BootstrapLinkage.keep(6, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linkage = BootstrapLinkage.keep(6, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable thrown) {
      throw BootstrapLinkage.pass(thrown);
    }
  }

  private static String decodeString6(int index, long seed) {
    BootstrapLinkage linkage = BootstrapLinkage.cells.get(7);
    if (linkage == null) {
      try {
        linkage = BootstrapLinkage.keep(7, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linkage = BootstrapLinkage.keep(7, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable thrown) {
      throw BootstrapLinkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 holds the bootstrap handle; reflective lookup failures are converted by failure into
    // LinkageErrors and cached like any other result.
    BootstrapLinkage linkage = BootstrapLinkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = BootstrapLinkage.keep(1, MethodHandles.lookup().findStatic(EntityTracers.class, "",
          bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = BootstrapLinkage.keep(1, null, BootstrapLinkage.failure(error));
      } catch (LinkageError error) {
        linkage = BootstrapLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodHandle invokeHandle() {
    // Cell 8 holds the handle of the static method found with invokeType, cached the same way as
    // cell 1.
    BootstrapLinkage linkage = BootstrapLinkage.cells.get(8);
    if (linkage == null) {
      try {
        linkage = BootstrapLinkage.keep(8, MethodHandles.lookup().findStatic(EntityTracers.class, "",
          invokeType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = BootstrapLinkage.keep(8, null, BootstrapLinkage.failure(error));
      } catch (LinkageError error) {
        linkage = BootstrapLinkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Holds one linkage outcome: a value or an error.
   */
  private static final class BootstrapLinkage {
    /**
     * Nine cells: 0 and 2 to 7 for the decode call sites, 1 for the bootstrap handle, 8 for the
     * invoke handle.
     */
    static final AtomicReferenceArray<BootstrapLinkage> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;

    BootstrapLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static BootstrapLinkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet from null means the first writer wins a race; every caller then reads back
      // and shares that stored outcome.
      cells.compareAndSet(cell, null, new BootstrapLinkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A cached failure is rethrown on every access rather than retried.
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * arguments[2] is the requested MethodType; the result must be a CallSite whose target has
     * exactly that type. Errors pass through unchanged, and any other throwable is wrapped in
     * BootstrapMethodError.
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
        // Requires a bootstrap taking at least two parameters with a Lookup first; otherwise it
        // fails with BootstrapMethodError.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // The bootstrap result goes through the identity handle of the class in arguments[2],
        // which casts it to that class before returning.
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * A LinkageError cause is returned as is. Otherwise the exception maps to a matching error;
     * for example, NoSuchMethodException becomes NoSuchMethodError, and anything unmatched becomes
     * IncompatibleClassChangeError. The cause is set to the original cause, or to the exception
     * itself when that is null.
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
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

  public static void setStringPool(String[] strings) {
    EntityTracers.stringPool = strings;
  }
  public static String[] getStringPool() {
    return stringPool;
  }

  private static void initLinkTables() {
    // Slots 0, 2, 3 and 4 hold String payloads that resolveSlot transforms later; slot 1 already
    // holds a Class, and its strings entry is preset, so resolveSlot returns at once for it.
    cache[0] = "[!|";
    cache[1] = Integer.TYPE;
    strings[1] = "java/lang/Integer";
    cache[2] = "";
    cache[3] = "";
    cache[4] = "";
  }
  /**
   * The new site's first target is invokeBootstrap with the lookup, the site, the name and the
   * type prebound, and the call arguments collected into an Object[]. explicitCastArguments adapts
   * that Object-typed handle to the site type.
   */
  private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String str, MethodType siteType) {
    MutableCallSite site = new MutableCallSite(siteType);
    try {
      MethodHandle linkage = MethodHandles.insertArguments(
        invokeHandle().asCollector(Object[].class, siteType.parameterCount()), 0, lookup, site, str,
        siteType);
      MethodHandle target = MethodHandles.explicitCastArguments(linkage, siteType);
      site.setTarget(target);
    } catch (Exception e) {
      // Any failure while building the target is reported with the name and site type in the
      // message.
      throw new RuntimeException("" + " : " + str + " : " + siteType.toString(), e);
    }
    return site;
  }


  private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType actualType, Object[] args) {
    try {
      // The packed member reference always travels as the last call argument, here unboxed from
      // args.
      MethodHandle handle = resolveHandle(caller, site, name, actualType, (long) args[args.length - 1]);
      // Relinks the site so later calls go straight to the resolved handle; this first call is
      // then completed by spreading args into it.
      site.setTarget(MethodHandles.explicitCastArguments(handle, actualType));
      return handle.asSpreader(Object[].class, args.length).invoke(args);
    } catch (Throwable t) { throw rethrow(t);}
  }

  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType actualSiteType, long encodedTarget) {
    // The first character of the site name selects the kind of member handle to build.
    char kind = name.charAt(0);
    Method resolvedMethod = null;
    Field resolveField = null;
    try {
      MethodHandle methodHandle;
      switch (kind) {
        // These four codes select fields: 216 and 70 give instance getter and setter, and 82 and
        // 74 give static getter and setter.
        case 216: case 70: case 82: case 74:
          resolveField = resolveField(encodedTarget);
          Class<?> fieldOwner = resolveField.getDeclaringClass();

          String fieldName = resolveField.getName();
          Class<?> fieldType = resolveField.getType();
          switch (kind) {
            case 216:
              methodHandle = lookup.findGetter(fieldOwner, fieldName, fieldType);
              break;
            case 70:
              methodHandle = lookup.findSetter(fieldOwner, fieldName, fieldType);
              break;
            case 82:
              methodHandle = lookup.findStaticGetter(fieldOwner, fieldName, fieldType);
              break;
            case 74:
              methodHandle = lookup.findStaticSetter(fieldOwner, fieldName, fieldType);
              break;
            default:
              throw new InternalError();
          }
          break;
        default:
          resolvedMethod = resolveMethod(encodedTarget);
          Class methodOwner = resolvedMethod.getDeclaringClass();
          String methodName = resolvedMethod.getName();
          MethodType methodType = MethodType.methodType(resolvedMethod.getReturnType(), resolvedMethod.getParameterTypes());
          // For methods, 221 gives findVirtual, 108 gives findStatic, and any other code gives
          // findSpecial with the owner as the calling class.
          if (kind == 221) {
            methodHandle = lookup.findVirtual(methodOwner, methodName, methodType);
          } else if (kind == 108) {
            methodHandle = lookup.findStatic(methodOwner, methodName, methodType);
          } else {
            methodHandle = lookup.findSpecial(methodOwner, methodName, methodType, methodOwner);
          }
          break;
      }
      // Appends an ignored long parameter so the handle accepts the packed value the site passes
      // last; for example, a handle of type (Owner, int) becomes (Owner, int, long).
      methodHandle = MethodHandles.dropArguments(methodHandle, actualSiteType.parameterCount() - 1,
        long.class);
      return methodHandle;
    } catch (Exception e) {
      String target = resolveField != null ? resolveField.toString()
        : resolvedMethod != null ? resolvedMethod.toString() : " null ";
      // The message keeps the exception class and the member being resolved, but not the original
      // exception as a cause.
      throw new RuntimeException(e.getClass().getName() + " : " + target + " : " + e.toString());
    }
  }

  private static int resolveSlot(long encoded) {
    // The slot is the top 18 bits; for example, an encoded value of 1L << 46 gives slot 1.
    int slot = (int) (encoded >>> 46);
    if (strings[slot] != null) {
      return slot;
    }
    Object data = cache[slot];
    // Slots already resolved to a Class, Method or Field need no transformation.
    if (!(data instanceof String)) {
      return slot;
    }
    int rot;
    // Bits 42 to 47 pick a rotation from this table; selector 63 falls to the default of 24.
    switch ((int) ((encoded >>> 42) & 63)) {
      case 0: rot = 3; break;
      case 1: rot = 42; break;
      case 2: rot = 63; break;
      case 3: rot = 1; break;
      case 4: rot = 53; break;
      case 5: rot = 40; break;
      case 6: rot = 21; break;
      case 7: rot = 16; break;
      case 8: rot = 14; break;
      case 9: rot = 55; break;
      case 10: rot = 38; break;
      case 11: rot = 5; break;
      case 12: rot = 35; break;
      case 13: rot = 22; break;
      case 14: rot = 34; break;
      case 15: rot = 28; break;
      case 16: rot = 61; break;
      case 17: rot = 7; break;
      case 18: rot = 10; break;
      case 19: rot = 41; break;
      case 20: rot = 48; break;
      case 21: rot = 11; break;
      case 22: rot = 58; break;
      case 23: rot = 19; break;
      case 24: rot = 25; break;
      case 25: rot = 49; break;
      case 26: rot = 12; break;
      case 27: rot = 57; break;
      case 28: rot = 33; break;
      case 29: rot = 59; break;
      case 30: rot = 46; break;
      case 31: rot = 15; break;
      case 32: rot = 54; break;
      case 33: rot = 2; break;
      case 34: rot = 8; break;
      case 35: rot = 31; break;
      case 36: rot = 9; break;
      case 37: rot = 30; break;
      case 38: rot = 52; break;
      case 39: rot = 13; break;
      case 40: rot = 32; break;
      case 41: rot = 29; break;
      case 42: rot = 20; break;
      case 43: rot = 6; break;
      case 44: rot = 43; break;
      case 45: rot = 39; break;
      case 46: rot = 45; break;
      case 47: rot = 0; break;
      case 48: rot = 4; break;
      case 49: rot = 17; break;
      case 50: rot = 44; break;
      case 51: rot = 27; break;
      case 52: rot = 23; break;
      case 53: rot = 47; break;
      case 54: rot = 62; break;
      case 55: rot = 18; break;
      case 56: rot = 37; break;
      case 57: rot = 60; break;
      case 58: rot = 36; break;
      case 59: rot = 50; break;
      case 60: rot = 26; break;
      case 61: rot = 56; break;
      case 62: rot = 51; break;
      default: rot = 24;
    }
    // six 7-bit keys taken from the low bits of the encoded value
    int[] keys = new int[6];
    for (int i = 0; i < 6; i++) {
      // Step i reads bits 7*(5-i) upward, so i=0 takes bits 35 to 41 and i=5 takes bits 0 to 6.
      // For example, a field of 10 with rotation 3 gives key 7, and a field of 2 gives 2-3 = -1,
      // wrapped to 127.
      int key = (int) ((encoded >>> 7 * (5 - i)) & 127) - rot;
      if (key < 0) {
        key += 128;
      }
      keys[i] = key;
    }
    char[] chars = ((String) data).toCharArray();
    for (int i = 0; i < chars.length; i++) {
      // Keys repeat every six characters.
      int key = keys[i % keys.length];
      // A zero key stops the loop, leaving the remaining characters unchanged.
      if (key == 0) {
        break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    // Cached so that later lookups of the same slot skip the transformation.
    strings[slot] = new String(chars);
    return slot;
  }

  /**
   * The text holds '\b'-separated fields: a base-36 class code for the owner, the name, then one
   * code per parameter type with the return type last. Each type field needs a trailing '\b'.
   */
  private static Method resolveMethod(long encoded) {
    int slot = resolveSlot(encoded);
    Object data = cache[slot];
    if (data instanceof String) {
      String str = strings[slot];
      int start = 0;
      int end = str.indexOf('\b', start);
      Class owner = resolveClass(Long.parseLong(str.substring(start, end), 36));
      start = end + 1;
      end = str.indexOf('\b', start);
      String name = str.substring(start, end);
      start = end;
      int count = -1;
      // Counts the type fields after the name; for owner, name, one parameter and a return type,
      // each followed by '\b', count ends at 2 and types has length 1.
      do {
        count++;
        start++;
      } while ((start = str.indexOf('\b', start)) > -1);
      Class returnType = null;
      Class[] types = new Class[count - 1];
      start = end + 1;
      // parameter types first, the last entry is the return type
      for (int i = 0; i < count; i++) {
        end = str.indexOf('\b', start);
        // Every field passes through returnType, so after the loop it holds the last field, which
        // is the return type.
        returnType = resolveClass(Long.parseLong(str.substring(start, end), 36));
        if (i < types.length) {
          types[i] = returnType;
        }
        start = end + 1;
      }
      // The first pass checks declared methods up the superclass chain, stopping after
      // java.lang.Object.
      Class walk = owner;
      while (true) {
        Method found = findDeclaredMethod(walk, name, returnType, types.length, types);
        if (found != null) {
          cache[slot] = found;
          return found;
        }
        if (walk.getName().equals("java.lang.Object")) break;
        // A null superclass ends the chain; the fixed code is resolved, and the result discarded,
        // before leaving the first pass.
        if ((walk = walk.getSuperclass()) == null) {
          resolveClass(243466640750486L);
          break;
        }
      }
      // The second pass searches the interfaces of each class in the chain, depth-first through
      // their superinterfaces.
      walk = owner;
      while (true) {
        Class[] ifaces;
        if ((ifaces = walk.getInterfaces()) != null) {
          for (int i = 0; i < ifaces.length; i++) {
            Method found = findInheritedMethod(ifaces[i], name, returnType, types.length, types);
            if (found != null) {
              cache[slot] = found;
              return found;
            }
          }
        }
        if (walk.getName().equals("java.lang.Object")) break;
        if ((walk = walk.getSuperclass()) == null) {
          // When the chain ends without reaching java.lang.Object, the walk continues from the
          // class resolved from the fixed code.
          walk = resolveClass(243466640750486L);
        }
      }
      // Reached only when neither pass finds a match; the message lists the owner, return type,
      // name and parameter types.
      StringBuffer buf = new StringBuffer();
      buf.append("NoSuchMethodException in ").append(owner.getName()).append(' ')
        .append(returnType.getName()).append(' ').append(name).append('(');
      for (int i = 0; i < types.length; i++) {
        buf.append(types[i].getName());
        if (i + 1 < types.length) {
          buf.append(", ");
        }
      }
      buf.append(')');
      throw new RuntimeException(buf.toString());
    }
    // An already resolved slot returns its cached Method directly.
    return (Method) data;
  }

  /**
   * The text holds owner code, name and type code, separated by '\b'; the type field runs to the
   * end of the string with no trailing separator.
   */
  private static Field resolveField(long encoded) {
    int slot = resolveSlot(encoded);
    Object data = cache[slot];
    if (data instanceof String) {
      String str = strings[slot];
      int start = 0;
      int end = str.indexOf('\b', start);
      Class owner = resolveClass(Long.parseLong(str.substring(start, end), 36));
      start = end + 1;
      end = str.indexOf('\b', start);
      String name = str.substring(start, end);
      start = end + 1;
      Class type = resolveClass(Long.parseLong(str.substring(start), 36));
      Class walk = owner;
      Field found = null;
      while (true) {
        // At each level, declared fields are checked before the interfaces of that class.
        found = findDeclaredField(walk, name, type);
        if (found != null) {
          cache[slot] = found;
          return found;
        }
        Class[] ifaces;
        if ((ifaces = walk.getInterfaces()) != null) {
          for (int i = 0; i < ifaces.length; i++) {
            found = findInheritedField(ifaces[i], name, type);
            if (found == null) continue;
            cache[slot] = found;
            return found;
          }
        }
        if (walk.getName().equals("java.lang.Object")) break;
        if ((walk = walk.getSuperclass()) == null) {
          walk = resolveClass(243466640750486L);
        }
      }
      StringBuffer buf = new StringBuffer();
      buf.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ')
        .append(name);
      throw new RuntimeException(buf.toString());
    }
    return (Field) data;
  }

  /**
   * Class.forName is run on the slot's transformed text, and the resulting Class replaces the
   * payload in cache.
   */
  private static Class resolveClass(long encoded) {
    int slot = resolveSlot(encoded);
    Object data = cache[slot];
    Class type;

    try {
      if (data instanceof String) {
        type = Class.forName(strings[slot]);
        cache[slot] = type;
        return type;
      }
    } catch (Exception e) {
      // Only the exception's toString is kept in the new exception.
      throw new RuntimeException(e.toString());
    }
    type = (Class) data;
    return type;
  }

  /**
   * Matches on the exact name, the identical return type and identical parameter types with no
   * assignability; returns the first match in getDeclaredMethods order, or null.
   */
  private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
    Method[] methods = owner.getDeclaredMethods();

    for (int i = 0; i < methods.length; ++i) {
      Method method = methods[i];
      if (method.getName().equals(name) && method.getReturnType() == returnType) {
        Class<?>[] declaredTypes = method.getParameterTypes();
        if (declaredTypes.length == paramCount) {
          int j;
          for (j = 0; j < paramCount; ++j) {
            if (declaredTypes[j] != paramTypes[j]) {
              break;
            }
          }

          if (j >= paramCount) {
            return method;
          }
        }
      }
    }

    return null;
  }

  /**
   * Needs an exact name and an identical field type; returns null when nothing matches.
   */
  private static Field findDeclaredField(Class owner, String name, Class type) {
    Field[] fields = owner.getDeclaredFields();

    for (int i = 0; i < fields.length; ++i) {
      Field field = fields[i];
      if (field.getName().equals(name) && field.getType() == type) {
        return field;
      }
    }

    return null;
  }

  /**
   * Checks the owner's declared methods, then each superinterface recursively, depth-first in
   * getInterfaces order.
   */
  private static Method findInheritedMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
    Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
    if (method != null) {
      return method;
    }
    Class[] interfaces = owner.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; ++i) {
        method = findInheritedMethod(interfaces[i], name, returnType, paramCount, paramTypes);
        if (method != null) {
          return method;
        }
      }
    }

    return null;
  }

  /**
   * Follows the same depth-first order as findInheritedMethod, applied to fields.
   */
  private static Field findInheritedField(Class owner, String name, Class type) {
    Field field = findDeclaredField(owner, name, type);
    if (field != null) {
      return field;
    }
    Class[] interfaces = owner.getInterfaces();
    if (interfaces == null) return null;
    for (int i = 0; i < interfaces.length; ++i) {
      field = findInheritedField(interfaces[i], name, type);
      if (field != null) {
        return field;
      }
    }
    return null;
  }

}
