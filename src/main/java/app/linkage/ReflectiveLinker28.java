/*
 * Draws a small status element, and finds fields and methods through reflection on first use,
 * caching each result. Call sites link lazily. bootstrap installs a mutable call site whose first
 * call reaches invokeLinked. invokeLinked turns the trailing long argument into a field or method
 * through decodeIndex and resolveField or resolveMethod, builds a matching handle in linkHandle,
 * and swaps that handle in as the site's target. decodeIndex fills descriptorCache from
 * resolvedCache, and the resolvers then replace each pending String in resolvedCache with the
 * resolved Class, Field or Method. LinkCell stores lazily made handles and call sites once each.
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

public class ReflectiveLinker28 extends Component2 {

  /**
   * Supplies the status text that drawBar prints; it is set once by the constructor.
   */
  private ItemTracker context;

  /**
   * Per-slot cache indexed by decodeIndex. A String entry marks a slot as not yet resolved; after
   * resolution the slot holds the Class, Field or Method. It has five slots, so a decoded index
   * above 4 throws ArrayIndexOutOfBoundsException.
   */
  private static final Object[] resolvedCache = new Object[5];
  /**
   * Decoded descriptor text for each slot, filled by decodeIndex; a non-null entry means decoding
   * is done. Member descriptors split their parts with the backspace character, and class
   * references inside them are base-36 site values.
   */
  private static final String[] descriptorCache = new String[5];

  static {
    // Must run before any resolve call, since decodeIndex and the resolvers treat String entries
    // in resolvedCache as pending work.
    initCaches();
  }

	/**
	 * Returns the Field for a site, decoding its descriptor on first use as owner, name and type.
	 * It searches the owner's declared fields, then each interface tree, then moves up the
	 * superclass chain. Reaching java.lang.Object without a match throws a RuntimeException naming
	 * the owner, type and field. Later calls return the cached Field directly.
	 */
	private static Field resolveField(long siteInfo) {

    int index = decodeIndex(siteInfo);
    Object cached = resolvedCache[index];
    if (cached instanceof String) {
      String resolver = descriptorCache[index];
      int delimiterOne = resolver.indexOf('\b');
      // The owner and type parts are base-36 site values that point at other slots, resolved
      // through resolveClass.
      Class ownerClass = resolveClass(Long.parseLong(resolver.substring(0, delimiterOne), 36));
      int delimiterTwo = resolver.indexOf('\b', delimiterOne + 1);
      String fieldName = resolver.substring(delimiterOne + 1, delimiterTwo);
      Class fieldClass = resolveClass(Long.parseLong(resolver.substring(delimiterTwo + 1), 36));
      Field resolvedField = null;
      Class currentClass = ownerClass;
      // Each pass checks the current class's own fields, then its interfaces depth-first, before
      // moving to the superclass, so a match nearer the owner wins.
      while (true) {
        if ((resolvedField = findField(currentClass, fieldName, fieldClass)) != null) {
          resolvedCache[index] = resolvedField;
          return resolvedField;
        }
        Class[] interfaces = currentClass.getInterfaces();
        if (interfaces != null) {
          for (int i = 0; i < interfaces.length; i++) {
            if ((resolvedField = findFieldRecursive(interfaces[i], fieldName, fieldClass)) != null) {
              resolvedCache[index] = resolvedField;
              return resolvedField;
            }
          }
        }
        // This check runs before getSuperclass, so the search ends with an error rather than a
        // null class.
        if (currentClass.getName().equals("java.lang.Object")) {
          StringBuffer buffer = new StringBuffer();
          buffer.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(fieldClass.getName()).append(' ').append(fieldName);
          throw new RuntimeException(buffer.toString());
        }
        // getSuperclass is null for interfaces and primitives; the loop then restarts from the
        // class that resolveClass returns for a fixed site value.
        if ((currentClass = currentClass.getSuperclass()) != null) {
          continue;
        }
        currentClass = resolveClass(223247252250545L);
      }
    }
    return (Field)cached;
  }

  /**
   * Slots 0, 2, 3 and 4 start as String placeholders, which marks them as pending. Slot 1 starts
   * already resolved to int.class, and because its descriptorCache entry is set, decodeIndex never
   * decodes it.
   */
  private static void initCaches() {
    resolvedCache[0] = "";
    resolvedCache[1] = Integer.TYPE;
    descriptorCache[1] = "java/lang/Integer";
    resolvedCache[2] = "";
    resolvedCache[3] = "";
    resolvedCache[4] = "";
  }

	/**
	 * Depth-first search of an interface and its superinterfaces for a declared field with the
	 * given name and exactly the given type; returns null when none matches.
	 */
	private static Field findFieldRecursive(Class currentClass, String fieldName, Class fieldClass) {
    Field resolvedField = null;
    if ((resolvedField = findField(currentClass, fieldName, fieldClass)) != null) {
      return resolvedField;
    }
    Class[] interfaces = currentClass.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        if ((resolvedField = findFieldRecursive(interfaces[i], fieldName, fieldClass)) != null) {
          return resolvedField;
        }
      }
    }
    return null;
  }

	/**
	 * Returns the Class for a site. On first use it loads the class with Class.forName from the
	 * decoded descriptor and caches it. Any loading failure becomes a RuntimeException that
	 * carries only the exception's text.
	 */
	private static Class resolveClass(long siteInfo) {
    int index = decodeIndex(siteInfo);
    Class resolvedClass = null;
    Object cached = resolvedCache[index];
    try {
      if (cached instanceof String) {
        resolvedClass = Class.forName(descriptorCache[index]);
        resolvedCache[index] = resolvedClass;
        return resolvedClass;
      }
    } catch (Exception ex) {
      throw new RuntimeException(ex.toString());
    }
    return (Class)cached;
  }

  @Override
	public double getThrottle() {
    return 20.0;
  }

	/**
	 * Interface counterpart of matchMethod. It checks the given type, then each superinterface
	 * depth-first, and returns the first exact match or null.
	 */
	private static Method findMethodRecursive(Class currentClass, String methodName, Class returnClass, int paramCount, Class[] paramClasses) {
    Method targetMethod = null;
    if ((targetMethod = matchMethod(currentClass, methodName, returnClass, paramCount, paramClasses)) != null) {
      return targetMethod;
    }
    Class[] interfaces = currentClass.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        if ((targetMethod = findMethodRecursive(interfaces[i], methodName, returnClass, paramCount, paramClasses)) != null) {
          return targetMethod;
        }
      }
    }
    return null;
  }

  @Override
	public double getSpeed() {
    return 110.0;
  }

	/**
	 * Returns the Method for a site. The descriptor holds the owner, the name, one base-36 class
	 * reference per parameter, and finally the return type, with each part ending at a backspace.
	 * Superclasses are searched first, then the interfaces of each class in the chain. If neither
	 * pass matches, a RuntimeException listing the full signature is thrown.
	 */
	private static Method resolveMethod(long siteInfo) {
    int index = decodeIndex(siteInfo);
    Method resolvedMethod = null;
    Object cached = resolvedCache[index];
    if (cached instanceof String) {
      String resolver = descriptorCache[index];
      int delimiterOne = resolver.indexOf('\b');
      Class ownerClass = resolveClass(Long.parseLong(resolver.substring(0, delimiterOne), 36));
      int delimiterTwo = resolver.indexOf('\b', delimiterOne + 1);
      String methodName = resolver.substring(delimiterOne + 1, delimiterTwo);
      int descParts = -1;
      int next = delimiterTwo;
      do {
        descParts++;
      }
      while ((next = resolver.indexOf('\b', next + 1)) > -1);
      // Example: if parts A, B and R each end with a backspace, three delimiters follow the name,
      // so descParts is 3 and paramCount is 2; A and B become parameters and R becomes the return
      // type.
      int paramCount = descParts - 1;
      Class[] paramClasses = new Class[paramCount];
      Class returnClass = null;
      int start = delimiterTwo + 1;
      for (int i = 0; i < descParts; i++) {
        int end = resolver.indexOf('\b', start);
        // returnClass is overwritten on every pass, so after the loop it holds the last part.
        returnClass = resolveClass(Long.parseLong(resolver.substring(start, end), 36));
        if (i < paramCount) {
          paramClasses[i] = returnClass;
        }
        start = end + 1;
      }
      Class currentClass = ownerClass;
      // The first pass walks only the class chain, using declared methods.
      while (true) {
        if ((resolvedMethod = matchMethod(currentClass, methodName, returnClass, paramCount, paramClasses)) != null) {
          resolvedCache[index] = resolvedMethod;
          return resolvedMethod;
        }
        if (currentClass.getName().equals("java.lang.Object")) {
          break;
        }
        if ((currentClass = currentClass.getSuperclass()) != null) {
          continue;
        }
        // Resolves the fixed slot only for its caching effect; the result is discarded and the
        // search moves on to the interface pass.
        resolveClass(223247252250545L);
        break;
      }
      // The second pass restarts at the owner and checks the interfaces of every class in the
      // chain, so a method found in a superclass always wins over one from an interface.
      currentClass = ownerClass;
      do {
        Class[] interfaces = currentClass.getInterfaces();
        if (interfaces != null) {
          for (int i = 0; i < interfaces.length; i++) {
            if ((resolvedMethod = findMethodRecursive(interfaces[i], methodName, returnClass, paramCount, paramClasses)) != null) {
              resolvedCache[index] = resolvedMethod;
              return resolvedMethod;
            }
          }
        }
        if (currentClass.getName().equals("java.lang.Object")) {
          break;
        }
        if ((currentClass = currentClass.getSuperclass()) != null) {
          continue;
        }
        currentClass = resolveClass(223247252250545L);
      }
      while (true);
      StringBuffer buffer = new StringBuffer();
      buffer.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(returnClass.getName()).append(' ').append(methodName).append('(');
      for (int i = 0; i < paramCount; i++) {
        buffer.append(paramClasses[i].getName());
        if (i + 1 < paramCount) {
          buffer.append(", ");
        }
      }
      buffer.append(')');
      throw new RuntimeException(buffer.toString());
    }
    return (Method)cached;
  }

	/**
	 * Returns the first declared method, of any access, whose name, return type and parameter
	 * types match by identity; subtypes do not count. Inherited methods are not seen here, so
	 * callers must walk the hierarchy themselves.
	 */
	private static Method matchMethod(Class currentClass, String methodName, Class returnClass, int paramCount, Class[] paramClasses) {
    Method[] methods = currentClass.getDeclaredMethods();
    for (Method method : methods) {
      if (!method.getName().equals(methodName) || method.getReturnType() != returnClass) continue;
      Class[] methodParams = method.getParameterTypes();
      if (methodParams.length != paramCount) continue;
      boolean match = true;
      int i = 0;
      while (i < paramCount) {
        if (methodParams[i] != paramClasses[i]) {
          match = false;
          break;
        }
        i++;
      }
      if (!match) continue;
      return method;
    }
    return null;
  }

  /**
   * Creates a mutable call site whose first target collects all call arguments into an Object[].
   * It forwards that array, with the lookup, the site, the name and the type prepended, to the
   * handle from lookupHandle0. explicitCastArguments adapts the Object-returning handle back to
   * the site type. Any failure is wrapped together with the name and type.
   */
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String linkerName, MethodType type) {
    MutableCallSite callSite = new MutableCallSite(type);
    try {
      MethodHandle handle = lookupHandle0().asCollector(Object[].class, type.parameterCount());
      callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(handle, 0, lookup, callSite, linkerName, type), type));
    } catch (Exception ex) {
      throw new RuntimeException("" + " : " + linkerName + " : " + type.toString(), ex);
    }
    return callSite;
  }

	/**
	 * Builds the direct handle for one site. The first character of linkerName picks the kind: 75
	 * instance getter, 251 instance setter, 90 static getter, 198 static setter. For methods it is
	 * 86 virtual, 232 static, and any other value findSpecial with the owner as caller.
	 */
	private static MethodHandle linkHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String linkerName, MethodType type, long siteInfo) {
    Field field = null;
    Method method = null;
    MethodHandle methodHandle = null;
    char prefix = linkerName.charAt(0);
    try {
      if (prefix == 75 || prefix == 251 || prefix == 90 || prefix == 198) {
        field = resolveField(siteInfo);
        Class fieldOwner = field.getDeclaringClass();
        String fieldName = field.getName();
        Class fieldType = field.getType();
        if (prefix == 75) {
          methodHandle = lookup.findGetter(fieldOwner, fieldName, fieldType);
        } else if (prefix == 251) {
          methodHandle = lookup.findSetter(fieldOwner, fieldName, fieldType);
        } else if (prefix == 90) {
          methodHandle = lookup.findStaticGetter(fieldOwner, fieldName, fieldType);
        } else {
          methodHandle = lookup.findStaticSetter(fieldOwner, fieldName, fieldType);
        }
      } else {
        method = resolveMethod(siteInfo);
        Class methodOwner = method.getDeclaringClass();
        String methodName = method.getName();
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (prefix == 86) {
          methodHandle = lookup.findVirtual(methodOwner, methodName, methodType);
        } else if (prefix == 232) {
          methodHandle = lookup.findStatic(methodOwner, methodName, methodType);
        } else {
          methodHandle = lookup.findSpecial(methodOwner, methodName, methodType, methodOwner);
        }
      }
      // Inserts an ignored long at the last position, so the handle accepts the same arguments as
      // the call site, whose last argument is always the site info.
      return MethodHandles.dropArguments(methodHandle, type.parameterCount() - 1, Long.TYPE);
    } catch (Exception ex) {
      StringBuilder sb = new StringBuilder();
      // The message names the exception class, the resolved member if there is one, and the
      // exception text.
      sb.append(ex.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(ex.toString());
      throw new RuntimeException(sb.toString());
    }
  }

	/**
	 * Runs on a site's first call. It reads the site info from the last argument, links the real
	 * handle, and replaces the site target so later calls skip this method. It then completes the
	 * current call by spreading the collected arguments into the new handle.
	 */
	private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite callSite, String linkerName, MethodType type, Object[] args) {
    try {
      MethodHandle methodHandle = null;
      long siteInfo = (Long)args[args.length - 1];
      methodHandle = linkHandle(lookup, callSite, linkerName, type, siteInfo);
      callSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, type));
      return methodHandle.asSpreader(Object[].class, args.length).invoke(args);
    } catch (Throwable t) {
      // Rethrows the original throwable unchanged, including checked exceptions, without wrapping
      // it.
      throw rethrowUnchecked(t);
    }
  }

  @Override
	public void addListener(Event2 listener) {}

  public ReflectiveLinker28(ItemTracker holder) {
    this.context = holder;
  }

	/**
	 * Maps site info to a cache slot, which is the value above bit 46. On the first request for a
	 * pending slot it decodes the placeholder into descriptorCache. Six bits starting at bit 42
	 * pick a seed from a fixed table, and six 7-bit groups from bits 0 to 41, highest first, each
	 * minus the seed modulo 128, form a repeating XOR key.
	 */
	private static int decodeIndex(long siteInfo) {
    int index = (int)(siteInfo >>> 46);
    // A filled descriptor means decoding already happened, so repeat calls return at once.
    if (descriptorCache[index] != null) {
      return index;
    }
    Object resolvedCacheValue = resolvedCache[index];
    // An already-resolved slot needs no descriptor.
    if (!(resolvedCacheValue instanceof String)) {
      return index;
    }
    int seedValue = 0;
    // Only the value 63 reaches the default branch.
    switch ((int)(siteInfo >>> 42 & 0x3FL)) {
      case 0: {
        seedValue = 4;
        break;
      }
      case 1: {
        seedValue = 57;
        break;
      }
      case 2: {
        seedValue = 18;
        break;
      }
      case 3: {
        seedValue = 0;
        break;
      }
      case 4: {
        seedValue = 47;
        break;
      }
      case 5: {
        seedValue = 2;
        break;
      }
      case 6: {
        seedValue = 54;
        break;
      }
      case 7: {
        seedValue = 11;
        break;
      }
      case 8: {
        seedValue = 44;
        break;
      }
      case 9: {
        seedValue = 53;
        break;
      }
      case 10: {
        seedValue = 55;
        break;
      }
      case 11: {
        seedValue = 22;
        break;
      }
      case 12: {
        seedValue = 27;
        break;
      }
      case 13: {
        seedValue = 20;
        break;
      }
      case 14: {
        seedValue = 63;
        break;
      }
      case 15: {
        seedValue = 17;
        break;
      }
      case 16: {
        seedValue = 36;
        break;
      }
      case 17: {
        seedValue = 24;
        break;
      }
      case 18: {
        seedValue = 38;
        break;
      }
      case 19: {
        seedValue = 3;
        break;
      }
      case 20: {
        seedValue = 9;
        break;
      }
      case 21: {
        seedValue = 25;
        break;
      }
      case 22: {
        seedValue = 62;
        break;
      }
      case 23: {
        seedValue = 46;
        break;
      }
      case 24: {
        seedValue = 37;
        break;
      }
      case 25: {
        seedValue = 59;
        break;
      }
      case 26: {
        seedValue = 10;
        break;
      }
      case 27: {
        seedValue = 52;
        break;
      }
      case 28: {
        seedValue = 48;
        break;
      }
      case 29: {
        seedValue = 51;
        break;
      }
      case 30: {
        seedValue = 26;
        break;
      }
      case 31: {
        seedValue = 6;
        break;
      }
      case 32: {
        seedValue = 12;
        break;
      }
      case 33: {
        seedValue = 30;
        break;
      }
      case 34: {
        seedValue = 23;
        break;
      }
      case 35: {
        seedValue = 60;
        break;
      }
      case 36: {
        seedValue = 58;
        break;
      }
      case 37: {
        seedValue = 29;
        break;
      }
      case 38: {
        seedValue = 61;
        break;
      }
      case 39: {
        seedValue = 39;
        break;
      }
      case 40: {
        seedValue = 41;
        break;
      }
      case 41: {
        seedValue = 35;
        break;
      }
      case 42: {
        seedValue = 15;
        break;
      }
      case 43: {
        seedValue = 28;
        break;
      }
      case 44: {
        seedValue = 33;
        break;
      }
      case 45: {
        seedValue = 8;
        break;
      }
      case 46: {
        seedValue = 43;
        break;
      }
      case 47: {
        seedValue = 45;
        break;
      }
      case 48: {
        seedValue = 19;
        break;
      }
      case 49: {
        seedValue = 13;
        break;
      }
      case 50: {
        seedValue = 50;
        break;
      }
      case 51: {
        seedValue = 21;
        break;
      }
      case 52: {
        seedValue = 34;
        break;
      }
      case 53: {
        seedValue = 42;
        break;
      }
      case 54: {
        seedValue = 56;
        break;
      }
      case 55: {
        seedValue = 5;
        break;
      }
      case 56: {
        seedValue = 7;
        break;
      }
      case 57: {
        seedValue = 31;
        break;
      }
      case 58: {
        seedValue = 49;
        break;
      }
      case 59: {
        seedValue = 40;
        break;
      }
      case 60: {
        seedValue = 32;
        break;
      }
      case 61: {
        seedValue = 14;
        break;
      }
      case 62: {
        seedValue = 1;
        break;
      }
      default: {
        seedValue = 16;
      }
    }
    int seed = seedValue;
    int[] steps = new int[6];
    for (int i = 0; i < 6; i++) {
      // Example: a group value of 3 with seed 4 gives -1, which wraps to 127.
      int offset = (int)((siteInfo >>> 7 * (5 - i) & 0x7FL)) - seed;
      if (offset < 0) {
        offset += 128;
      }
      steps[i] = offset;
    }
    char[] data = ((String)resolvedCacheValue).toCharArray();
    for (int i = 0; i < data.length; i++) {
      int val = steps[i % steps.length];
      // A zero step ends decoding early and leaves the remaining characters unchanged.
      if (val == 0) break;
      data[i] = (char)(data[i] ^ val);
    }
    descriptorCache[index] = new String(data);
    return index;
  }

	/**
	 * Returns the first field declared directly on the class with the given name and exactly the
	 * given type, or null.
	 */
	private static Field findField(Class currentClass, String fieldName, Class fieldClass) {
    Field[] fields = currentClass.getDeclaredFields();
    for (Field field : fields) {
      if (!field.getName().equals(fieldName) || field.getType() != fieldClass) continue;
      return field;
    }
    return null;
  }

	/**
	 * Draws an icon and the tracker's status with a renderer scaled to 0.9. The width of one site
	 * string offsets a centred coordinate. Both site strings are fetched on every draw through
	 * siteString0 and siteString1.
	 */
	private void drawBar() {
    FontRenderer2 fontRenderer = this.createScaledRenderer(0.9);
    double textWidth = fontRenderer.getStringWidth(ReflectiveLinker28.siteString0(5838, 336535263846397L));
    double centerX = this.getRpm() + this.getHeight() / 2.0;
    double centerY = this.getRpm() + this.getHeight() / 2.0;
    double textX = centerX - textWidth / 2.0;
    double textY = centerY - 3.0;
    TextureRenderer.drawTextureScaled(Palette2.primary, (float)this.getGear() + 5.0f, (float)textY, ReflectiveLinker28.siteString1(5839, 336535263846397L), 6.0f, 6.0f, false);
    fontRenderer.drawString(this.context.getStatus(), (double)this.getGear() + 8.0 + 10.0, textX, Palette2.primary);
  }

  @Override
	public void start() {
    this.drawBar();
  }

  @Override
	public void stop() {}

  @Override
	public void pause() {
    this.drawBar();
  }

  @Override
	public void reset() {}

	/**
	 * The cast to the type variable is unchecked, so any throwable leaves here without a throws
	 * clause. The RuntimeException return type only lets callers write throw; the method never
	 * returns normally.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
    throw (T) t;
  }

  /**
   * Creates the linking handle once and shares it through LinkCell slot 0. A lookup failure is
   * also cached, as a LinkageError, and get rethrows it on every later call.
   */
  private static MethodHandle lookupHandle0() {
    LinkCell cell0 = LinkCell.cells.get(0);
    if (cell0 != null) return (MethodHandle)cell0.get();
    try {
      MethodHandle linker = MethodHandles.lookup().findStatic(ReflectiveLinker28.class, "", ReflectiveLinker28.lookupType0());
      cell0 = LinkCell.keep(0, linker, null);
    } catch (ReflectiveOperationException ex) {
      cell0 = LinkCell.keep(0, null, LinkCell.failure(ex));
    } catch (LinkageError error) {
      cell0 = LinkCell.keep(0, null, error);
    }
    return (MethodHandle)cell0.get();
  }

  /**
   * Has the same shape as invokeLinked: lookup, site, name, type and the collected arguments,
   * returning Object.
   */
  private static MethodType lookupType0() {
    return MethodType.methodType(Object.class, new Class[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
  }

  /**
   * Lazily links a call site in LinkCell slot 1 through callSiteHandle, then invokes its target
   * with both keys. The exact (int, long) to String shape must match stringSiteType, or
   * invokeExact fails. A linking error is cached, so every later call rethrows the same error.
   */
  private static String siteString0(int key0, long key1) {
    LinkCell cell1 = LinkCell.cells.get(1);
    if (cell1 == null) {
      try {
        CallSite site = (CallSite)LinkCell.site(ReflectiveLinker28.callSiteHandle(), MethodHandles.lookup(), "", ReflectiveLinker28.stringSiteType());
        cell1 = LinkCell.keep(1, site, null);
      } catch (LinkageError error) {
        cell1 = LinkCell.keep(1, null, error);
      }
    }
    try {
      return (String)((CallSite)cell1.get()).getTarget().invokeExact(key0, key1);
    } catch (Throwable t) {
      throw LinkCell.pass(t);
    }
  }

  /**
   * Shared bootstrap handle for both string sites, cached in slot 2.
   */
  private static MethodHandle callSiteHandle() {
    LinkCell cell2 = LinkCell.cells.get(2);
    if (cell2 != null) return (MethodHandle)cell2.get();
    try {
      MethodHandle handle = MethodHandles.lookup().findStatic(ReflectiveLinker28.class, "", ReflectiveLinker28.callSiteType());
      cell2 = LinkCell.keep(2, handle, null);
    } catch (ReflectiveOperationException ex) {
      cell2 = LinkCell.keep(2, null, LinkCell.failure(ex));
    } catch (LinkageError error) {
      cell2 = LinkCell.keep(2, null, error);
    }
    return (MethodHandle)cell2.get();
  }

  /**
   * Bootstrap shape: lookup, name and type, returning a CallSite.
   */
  private static MethodType callSiteType() {
    return MethodType.methodType(CallSite.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType stringSiteType() {
    return MethodType.methodType(String.class, new Class[] {Integer.TYPE, Long.TYPE});
  }

  /**
   * Same as siteString0, but with its own call site in slot 3, so the two sites never share a
   * target.
   */
  private static String siteString1(int key0, long key1) {
    LinkCell cell3 = LinkCell.cells.get(3);
    if (cell3 == null) {
      try {
        CallSite site = (CallSite)LinkCell.site(ReflectiveLinker28.callSiteHandle(), MethodHandles.lookup(), "", ReflectiveLinker28.stringSiteType());
        cell3 = LinkCell.keep(3, site, null);
      } catch (LinkageError error) {
        cell3 = LinkCell.keep(3, null, error);
      }
    }
    try {
      return (String)((CallSite)cell3.get()).getTarget().invokeExact(key0, key1);
    } catch (Throwable t) {
      throw LinkCell.pass(t);
    }
  }

  /**
   * Write-once holder for a lazily made value, holding either that value or the linkage error
   * raised while making it.
   */
  private static final class LinkCell {
    /**
     * Four slots: 0 holds the linking handle, 1 and 3 the string call sites, and 2 the bootstrap
     * handle.
     */
    static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<LinkCell>(4);
    final Object value;
    final LinkageError error;

    LinkCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps only the first cell stored, so racing threads all get back the winner's
     * value or error.
     */
    static LinkCell keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new LinkCell(value, error));
      return cells.get(index);
    }

    /**
     * Rethrows the stored error on each call, so a failed link keeps failing the same way.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * Invokes a bootstrap and checks that it returned a CallSite whose target type equals args[2],
     * the requested type. Errors pass through unchanged; any other throwable becomes a
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object ... args) {
      try {
        Object made = bootstrap.invokeWithArguments(args);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)made).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Requires a bootstrap with at least two parameters and a Lookup first. It then passes the
     * result through identity on the class in args[2], which casts the result to that type.
     */
    static Object constant(MethodHandle bootstrap, Object ... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is;
     * otherwise the exception type picks IllegalAccessError, NoSuchMethodError or
     * NoSuchFieldError, falling back to IncompatibleClassChangeError. The new error's cause is the
     * original cause, or the exception itself if it has none.
     */
    static LinkageError failure(ReflectiveOperationException ex) {
      if (ex.getCause() instanceof LinkageError) {
        return (LinkageError)ex.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException) {
        error = new IllegalAccessError(ex.getMessage());
      }
      if (ex instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(ex.getMessage());
      }
      if (ex instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(ex.getMessage());
      }
      error.initCause(ex.getCause() == null ? ex : ex.getCause());
      return error;
    }

    /**
     * Same unchecked rethrow as rethrowUnchecked, used by the string site methods.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
