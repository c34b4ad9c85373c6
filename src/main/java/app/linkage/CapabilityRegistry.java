/*
 * Chooses and caches an off-screen render target for each sprite texture, trying a
 * framebuffer-object target first and falling back to pbuffer-based targets according to
 * capabilities probed through LWJGL. acquire looks up instances by the sprite's texture and, on a
 * miss, calls create, which runs detectCapabilities and then tries each kind of target in turn;
 * release removes the entry and destroys it. The class also links call sites at run time:
 * bootstrap installs a MutableCallSite whose first call goes through invokeBootstrap, which
 * resolves a field or method from a packed long key using the shared cache and decodedNames arrays
 * and then retargets the site. Each decodeStringN helper gets its message text through a call site
 * that is linked once and kept in its own CallSiteLinker cell.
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
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GLContext;
import org.lwjgl.opengl.Pbuffer;

@SuppressWarnings({"unchecked", "rawtypes"})
public class CapabilityRegistry {
  // Maps a sprite's texture to its Graphics target. acquire fills this map and release empties it,
  // so through these methods each texture has at most one live target at a time.
  private static HashMap instances = new HashMap();
  // All three capability flags start true, so the first detectCapabilities call probes every one
  // of them instead of being skipped.
  private static boolean pbufferAvailable = true;
  private static boolean pbufferRenderToTexture = true;
  private static boolean framebufferObjectAvailable = true;
  private static boolean initialized;
  // Default mode. getModeFlag reads it, and setMode can replace it at any time.
  private static int mode = 74;

  public static void setMode(int mode) {
    CapabilityRegistry.mode = mode;
  }

  public static int getMode() {
    return mode;
  }

  // Returns 47 only when the mode is 0 and 0 otherwise; with the default mode of 74 the result is
  // 0. A LinkFailure is passed through unwrap and thrown again unchanged.
  public static int getModeFlag() {
    int mode = getMode();
    try {
      if (mode == 0) {
        return 47;
      }
      return 0;
    } catch (LinkFailure failure) {
      throw unwrap(failure);
    }
  }

  // Seeds the lookup cache; string entries are resolved lazily on first use.
  private static void initStrings() {
    cache[0] = "";
    // Slot 1 already holds a resolved Class and its decodedNames entry is set, so decodeIndex
    // skips decoding it and resolveClass returns int.class directly.
    cache[1] = int.class;
    decodedNames[1] = "java/lang/Integer";
    cache[2] = "";
    cache[3] = "";
    cache[4] = "";
  }

  // One entry per slot. An entry starts as a String and is replaced in place by the resolved
  // Class, Method or Field, so later lookups for that slot skip reflection.
  private static final Object[] cache = new Object[5];

  // Decoded text for each slot. A non-null entry tells decodeIndex that the slot has already been
  // decoded.
  private static final String[] decodedNames = new String[5];

  static {
    // Must stay below both array declarations. Static initializers run in textual order, so if
    // this block moved above them, initStrings would write into arrays that do not exist yet.
    initStrings();
  }

  // Tries targets in a fixed order: framebuffer object, then a pbuffer that renders to texture,
  // then a plain pbuffer context. It throws only when no pbuffer is available after the
  // framebuffer path has failed or been disabled.
  private static Graphics create(Sprite board) throws FlaggedException {
    detectCapabilities();

    if (framebufferObjectAvailable) {
      try {
        return new FramebufferTarget(board);
      } catch (Exception e) {
        // Clearing the flag makes every later create skip the framebuffer attempt, because
        // detectCapabilities never sets it back to true. Only setFramebufferObjectEnabled can set
        // it again.
        framebufferObjectAvailable = false;
        ErrorLog.warn(decodeString4(524, 305569808924030L));
      }
    }

    if (pbufferAvailable) {
      if (pbufferRenderToTexture)
        return new PbufferRenderer(board);

      return new PbufferContext(board);
    }

    throw new FlaggedException(decodeString5(525, 305569808924030L));
  }

  // If create throws, nothing is stored, so the next acquire for the same texture tries to create
  // a target again.
  public static Graphics acquire(Sprite board) throws FlaggedException {
    Graphics graphics = (Graphics) instances.get(board.getTexture());
    if (graphics != null) {
      return graphics;
    }
    graphics = create(board);
    instances.put(board.getTexture(), graphics);
    return graphics;
  }

  // The entry is removed before destroy is called. Releasing a texture that has no entry does
  // nothing, and a later acquire builds a fresh target.
  public static void release(Sprite board) throws FlaggedException {
    Graphics graphics = (Graphics) instances.remove(board.getTexture());
    if (graphics != null)
      graphics.destroy();
  }

  // Runs on every create, not just the first one. The framebuffer flag is only ever combined with
  // the GL capability here, so this probe can turn it from true to false but never back to true.
  private static void detectCapabilities() throws FlaggedException {
    initialized = true;

    // LWJGL's GLContext.getCapabilities needs an OpenGL context that is current on the calling
    // thread.
    if (framebufferObjectAvailable)
      framebufferObjectAvailable = GLContext.getCapabilities().GL_EXT_framebuffer_object;

    // Pbuffer.getCapabilities returns a bit mask, and each flag tests a single bit of it.
    pbufferAvailable = (Pbuffer.getCapabilities() & Pbuffer.PBUFFER_SUPPORTED) != 0;
    pbufferRenderToTexture = (Pbuffer.getCapabilities() & Pbuffer.RENDER_TEXTURE_SUPPORTED) != 0;

    // Throws only when all three flags are false. If any one of them is still true, the probe logs
    // the results and returns.
    if ((!framebufferObjectAvailable) && (!pbufferAvailable) && (!pbufferRenderToTexture))
      throw new FlaggedException(decodeString0(520, 305569808924030L));

    ErrorLog.info(decodeString1(521, 305569808924030L) + framebufferObjectAvailable + decodeString2(522, 305569808924030L) + pbufferAvailable + decodeString3(523, 305569808924030L) + pbufferRenderToTexture);
  }

  public static boolean isFramebufferObjectEnabled() {
    return framebufferObjectAvailable;
  }

  // True only when framebuffer objects are off and pbuffers are supported. Before any probe both
  // flags are true, so this returns false.
  public static boolean isPbufferOnly() {
    return (!framebufferObjectAvailable) && (pbufferAvailable);
  }

  // Passing false forces create onto the pbuffer path. Passing true lets the next
  // detectCapabilities probe check framebuffer objects again.
  public static void setFramebufferObjectEnabled(boolean enabled) {
    framebufferObjectAvailable = enabled;
  }

  // Searches only the fields declared by owner itself. The name must match and the type must be
  // the same Class; otherwise null is returned. Callers walk superclasses and interfaces
  // themselves.
  private static Field findDeclaredField(Class owner, String expectedName, Class expectedType) {
    Field[] declaredFields = owner.getDeclaredFields();
    for (Field field : declaredFields)
      if (field.getName().equals(expectedName))
        if (field.getType() == expectedType)
          return field;

    return null;
  }

  // Returns the first declared method, in array order, whose name, return type, parameter count
  // and each parameter type match exactly by identity. parameterTypes must hold at least
  // parameterCount entries.
  private static Method findDeclaredMethod(Class owner, String expectedName, Class expectedReturnType, int parameterCount, Class[] parameterTypes) {
    Method[] declaredMethods = owner.getDeclaredMethods();
    for (Method method : declaredMethods) {
      if (method.getName().equals(expectedName)) {
        if (method.getReturnType() == expectedReturnType) {
          Class[] currentMethodParameterTypes = method.getParameterTypes();
          if (currentMethodParameterTypes.length == parameterCount) {
            boolean methodMatches = true;
            for (int j = 0; j < parameterCount; j++) {
              if (currentMethodParameterTypes[j] != parameterTypes[j]) {
                methodMatches = false;
                break;
              }
            }
            if (methodMatches) {
              return method;
            }
          }
        }
      }
    }
    return null;
  }

  // Decodes the slot on first use. If the cache entry is still a String, the class is loaded by
  // its decoded name and stored in the cache. Any load failure becomes a RuntimeException that
  // carries only the text of the original exception.
  private static Class resolveClass(long arg) {
    Object entry = null;
    int slot = decodeIndex(arg);
    Object value = cache[slot];
    try {
      if (value instanceof String) {
        entry = Class.forName(decodedNames[slot]);
        cache[slot] = entry;
      } else {
        entry = value;
      }
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }

    return (Class) entry;
  }

  // Signature layout: owner, name, parameter types and return type, separated by '\b'.
  private static Method resolveMethod(long arg) {
    Object entry = null;
    int slot = decodeIndex(arg);
    Object value = cache[slot];
    if (value instanceof String) {
      String signature = decodedNames[slot];
      int tokenEnd = signature.indexOf('\b');
      // Each type token is itself a base-36 long key that is passed back to resolveClass, so
      // nested lookups share the same cache.
      Class currentClass = resolveClass(Long.parseLong(signature.substring(0, tokenEnd), 36));
      int nameStart = tokenEnd + 1;
      tokenEnd = signature.indexOf('\b', nameStart);
      String methodName = signature.substring(nameStart, tokenEnd);
      int delimiterIndex = tokenEnd;
      int parameterCount = -1;
      // Counts the type tokens after the name, each of which ends with a delimiter. For
      // "O\bn\bP\bR\b" the scan starts at the delimiter after n and finds delimiters at 5 and 7,
      // then -1, so the count is 2 (P and R).
      do {
        parameterCount++;
        delimiterIndex++;
      } while ((delimiterIndex = signature.indexOf('\b', delimiterIndex)) > -1);


      int reflectionParameterCount = parameterCount - 1;
      Class[] parameterTypes = new Class[reflectionParameterCount];
      Class methodReturnType = null;
      tokenEnd = tokenEnd + 1;
      int currentIndex = 0;
      // methodReturnType is overwritten by every token, so after the loop it holds the last token.
      // Only the first reflectionParameterCount tokens are kept as parameter types; in the example
      // above, P is the one parameter and R is the return type.
      while (currentIndex < parameterCount) {
        delimiterIndex = signature.indexOf('\b', tokenEnd);
        String currentParameterTypeName = signature.substring(tokenEnd, delimiterIndex);
        methodReturnType = resolveClass(Long.parseLong(currentParameterTypeName, 36));
        if (currentIndex < reflectionParameterCount)
          parameterTypes[currentIndex] = methodReturnType;
        tokenEnd = delimiterIndex + 1;
        currentIndex++;
      }

      // First pass: looks for a declared method along the superclass chain and stops after
      // java.lang.Object has been checked.
      Class currentInspectOwner = currentClass;
      while (true) {
        Method result = findDeclaredMethod(currentInspectOwner, methodName, methodReturnType, reflectionParameterCount, parameterTypes);
        if (result != null) {
          cache[slot] = result;
          return result;
        }
        if (currentInspectOwner.getName().equals("java.lang.Object"))
          break;
        currentInspectOwner = currentInspectOwner.getSuperclass();
        if (currentInspectOwner == null) {
          resolveClass(265203033510066L);
          break;
        }
      }

      // Second pass: searches the interfaces of each class in the chain, going down through
      // superinterfaces. This finds methods that are declared only on an interface.
      currentInspectOwner = currentClass;
      while (true) {
        Class[] declaredFields = currentInspectOwner.getInterfaces();
        if (declaredFields != null) {
          for (int interfacesTested = 0; interfacesTested < declaredFields.length; interfacesTested++) {
            Method result = findMethodInHierarchy(declaredFields[interfacesTested], methodName, methodReturnType, reflectionParameterCount, parameterTypes);
            if (result != null) {
              cache[slot] = result;
              return result;
            }
          }
        }
        if (currentInspectOwner.getName().equals("java.lang.Object"))
          break;
        currentInspectOwner = currentInspectOwner.getSuperclass();
        if (currentInspectOwner == null)
          currentInspectOwner = resolveClass(265203033510066L);
      }

      // The message names the owner, return type, method name and parameter types that were looked
      // for.
      StringBuffer sig = new StringBuffer();
      sig.append("NoSuchMethodException in ").append(currentClass.getName()).append(' ').append(methodReturnType.getName()).append(' ').append(methodName).append('(');
      for (int i = 0; i < reflectionParameterCount; ) {
        sig.append(parameterTypes[i].getName());
        if (++i < reflectionParameterCount)
          sig.append(", ");
      }
      sig.append(')');
      throw new RuntimeException(sig.toString());
    } else {
      entry = value;
    }

    return (Method) entry;
  }

  // Depth-first search: the owner's own methods come first, then each superinterface in the order
  // getInterfaces returns them, and the first match found wins.
  private static Method findMethodInHierarchy(Class owner, String expectedName, Class expectedReturnType, int parameterCount, Class[] parameterTypes) {
    Method result = findDeclaredMethod(owner, expectedName, expectedReturnType, parameterCount, parameterTypes);
    if (result != null) {
      return result;
    }
    Class[] declaredFields = owner.getInterfaces();
    if (declaredFields != null) {
      for (int i = 0; i < declaredFields.length; i++) {
        Method result1 = findMethodInHierarchy(declaredFields[i], expectedName, expectedReturnType, parameterCount, parameterTypes);
        if (result1 != null) {
          return result1;
        }
      }
    }
    return null;
  }

  // Same depth-first order as findMethodInHierarchy, applied to fields declared on interfaces.
  private static Field findFieldInHierarchy(Class owner, String expectedName, Class expectedType) {
    Field result = findDeclaredField(owner, expectedName, expectedType);
    if (result != null) {
      return result;
    }
    Class[] declaredFields = owner.getInterfaces();
    if (declaredFields != null) {
      for (int i = 0; i < declaredFields.length; i++) {
        Field result1 = findFieldInHierarchy(declaredFields[i], expectedName, expectedType);
        if (result1 != null) {
          return result1;
        }
      }
    }
    return null;
  }

  // The layout is owner, name and type. Unlike the method layout, the type token runs to the end
  // of the string with no delimiter after it. For each class, its own fields are checked first,
  // then its interfaces, then the search moves to the superclass.
  private static Field resolveField(long arg) {
    Object entry = null;
    int slot = decodeIndex(arg);
    Object value = cache[slot];
    if (value instanceof String) {
      String signature = decodedNames[slot];
      int tokenEnd = signature.indexOf('\b');
      Class currentClass = resolveClass(Long.parseLong(signature.substring(0, tokenEnd), 36));
      int nameStart = tokenEnd + 1;
      tokenEnd = signature.indexOf('\b', nameStart);
      String fieldName = signature.substring(nameStart, tokenEnd);
      int typeStart = tokenEnd + 1;
      String fieldTypeName = signature.substring(typeStart);
      Class fieldType = resolveClass(Long.parseLong(fieldTypeName, 36));

      Class currentInspectOwner = currentClass;
      while (true) {
        Field result = findDeclaredField(currentInspectOwner, fieldName, fieldType);
        if (result != null) {
          cache[slot] = result;
          return result;
        }
        Class[] declaredFields = currentInspectOwner.getInterfaces();
        if (declaredFields != null) {
          for (int i = 0; i < declaredFields.length; i++) {
            Field result1 = findFieldInHierarchy(declaredFields[i], fieldName, fieldType);
            if (result1 != null) {
              cache[slot] = result1;
              return result1;
            }
          }
        }
        if (currentInspectOwner.getName().equals("java.lang.Object"))
          break;
        currentInspectOwner = currentInspectOwner.getSuperclass();
        if (currentInspectOwner == null)
          currentInspectOwner = resolveClass(265203033510066L);
      }

      StringBuffer sig = new StringBuffer();
      sig.append("NoSuchFieldException in ").append(currentClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
      throw new RuntimeException(sig.toString());
    } else {
      entry = value;
    }

    return (Field) entry;
  }

  // The first character of the call-site name selects the kind of handle.
  private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite mcs, String name, MethodType type, long arg) {
    MethodHandle target = null;
    char opcode = name.charAt(0);
    Method bridge = null;
    Field bridgedField = null;
    try {
      // Opcodes 213, 111, 101 and 234 select an instance getter, instance setter, static getter
      // and static setter. Every other opcode resolves a method instead.
      if ((opcode == 213) || (opcode == 111) || (opcode == 101) || (opcode == 234)) {
        bridgedField = resolveField(arg);
        Class fieldOwner = bridgedField.getDeclaringClass();
        String fieldName = bridgedField.getName();
        Class fieldType = bridgedField.getType();
        if (opcode == 213) {
          target = caller.findGetter(fieldOwner, fieldName, fieldType);
        } else if (opcode == 111) {
          target = caller.findSetter(fieldOwner, fieldName, fieldType);
        } else if (opcode == 101) {
          target = caller.findStaticGetter(fieldOwner, fieldName, fieldType);
        } else {
          target = caller.findStaticSetter(fieldOwner, fieldName, fieldType);
        }
      } else {
        bridge = resolveMethod(arg);
        Class methodOwner = bridge.getDeclaringClass();
        String methodName = bridge.getName();
        MethodType methodType = MethodType.methodType(bridge.getReturnType(), bridge.getParameterTypes());
        // 165 gives a virtual handle, 103 a static one, and any other opcode a special handle
        // using methodOwner as the special caller. All of these lookups use the caller's access
        // rights.
        if (opcode == 165) {
          target = caller.findVirtual(methodOwner, methodName, methodType);
        } else if (opcode == 103) {
          target = caller.findStatic(methodOwner, methodName, methodType);
        } else {
          target = caller.findSpecial(methodOwner, methodName, methodType, methodOwner);
        }
      }
      // Appends an ignored long parameter so the handle matches the call site, whose last argument
      // is the key. For example, a getter (Foo)int becomes (Foo,long)int.
      target = MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
    } catch (Exception e) {
      // Rewraps any lookup failure with the field or method that was being bound, or " null " if
      // resolution failed before one was found.
      StringBuilder emsg = new StringBuilder();
      emsg.append(e.getClass().getName()).append(" : ");
      if (bridgedField != null) {
        emsg.append(bridgedField.toString());
      } else if (bridge != null) {
        emsg.append(bridge.toString());
      } else {
        emsg.append(" null ");
      }
      emsg.append(" : ").append(e.toString());
      throw new RuntimeException(emsg.toString());
    }
    return target;
  }

  // The key is always the last argument. The site is retargeted to a handle cast to the site's
  // type, so later calls skip resolution; this first call is carried out here by spreading the
  // argument array into the uncast handle.
  private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite mcs, String name, MethodType type, Object[] args) {
    try {
      long arg = ((Long) args[args.length - 1]).longValue();
      MethodHandle handle = resolveHandle(caller, mcs, name, type, arg);
      MethodHandle castHandle = MethodHandles.explicitCastArguments(handle, type);
      mcs.setTarget(castHandle);

      MethodHandle spread = handle.asSpreader(Object[].class, args.length);
      return spread.invoke(args);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  // The initial target collects all of the site's arguments into an Object[] and puts caller, mcs,
  // name and type in front of them. This matches the shape described by bootstrapType2, so the
  // first call reaches invokeBootstrap.
  private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
    MutableCallSite mcs = new MutableCallSite(type);
    try {
      MethodHandle handle = MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle1().asCollector(Object[].class, type.parameterCount()), 0, caller, mcs, name, type), type);
      mcs.setTarget(handle);
      return mcs;
    } catch (Exception e) {
      throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
    }
  }

  // The unchecked generic cast lets any Throwable, including checked ones, be thrown without being
  // declared. The return type exists only so that callers can write throw.
  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
    throw (T) throwable;
  }

  // Uses cell 0. The first call links a site of type (int,long)String. A linkage failure is stored
  // in the cell, so every later call throws the same error again instead of relinking. invokeExact
  // needs exactly an int, a long and a cast to String.
  private static String decodeString0(int callIndex, long linkKey) {
    CallSiteLinker linker = CallSiteLinker.cells.get(0);
    if (linker == null) {
      try {
        Object site = CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1());
        linker = CallSiteLinker.keep(0, site, null);
      } catch (LinkageError error) {
        linker = CallSiteLinker.keep(0, null, error);
      }
    }
    try {
      CallSite site = (CallSite) linker.get();
      return (String) site.getTarget().invokeExact(callIndex, linkKey);
    } catch (Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  // The usual bootstrap signature: (Lookup, String, MethodType) returning CallSite.
  private static MethodType bootstrapType0() {
    Class<?>[] parameterTypes = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, parameterTypes);
  }

  // Uses cell 1. A reflective lookup failure is converted by failure into a LinkageError and
  // stored, so each later call throws it again.
  private static MethodHandle bootstrapHandle0() {
    CallSiteLinker linker = CallSiteLinker.cells.get(1);
    if (linker == null) {
      try {
        MethodHandle handle = MethodHandles.lookup().findStatic(CapabilityRegistry.class, "", bootstrapType0());
        linker = CallSiteLinker.keep(1, handle, null);
      } catch (ReflectiveOperationException error) {
        linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
      } catch (LinkageError error) {
        linker = CallSiteLinker.keep(1, null, error);
      }
    }
    return (MethodHandle) linker.get();
  }

  private static MethodType bootstrapType1() {
    Class<?>[] parameterTypes = new Class<?>[] { int.class, long.class };
    return MethodType.methodType(String.class, parameterTypes);
  }

  // Same as decodeString0 but uses cell 2. Each decodeStringN helper has its own cell, so each
  // links its own site.
  private static String decodeString1(int callIndex, long linkKey) {
    CallSiteLinker linker = CallSiteLinker.cells.get(2);
    if (linker == null) {
      try {
        Object site = CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1());
        linker = CallSiteLinker.keep(2, site, null);
      } catch (LinkageError error) {
        linker = CallSiteLinker.keep(2, null, error);
      }
    }
    try {
      CallSite site = (CallSite) linker.get();
      return (String) site.getTarget().invokeExact(callIndex, linkKey);
    } catch (Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  private static String decodeString2(int callIndex, long linkKey) {
    CallSiteLinker linker = CallSiteLinker.cells.get(3);
    if (linker == null) {
      try {
        Object site = CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1());
        linker = CallSiteLinker.keep(3, site, null);
      } catch (LinkageError error) {
        linker = CallSiteLinker.keep(3, null, error);
      }
    }
    try {
      CallSite site = (CallSite) linker.get();
      return (String) site.getTarget().invokeExact(callIndex, linkKey);
    } catch (Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  private static String decodeString3(int callIndex, long linkKey) {
    CallSiteLinker linker = CallSiteLinker.cells.get(4);
    if (linker == null) {
      try {
        Object site = CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1());
        linker = CallSiteLinker.keep(4, site, null);
      } catch (LinkageError error) {
        linker = CallSiteLinker.keep(4, null, error);
      }
    }
    try {
      CallSite site = (CallSite) linker.get();
      return (String) site.getTarget().invokeExact(callIndex, linkKey);
    } catch (Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  // Mirrors invokeBootstrap's parameter list, which the handle bootstrap inserts into must match.
  private static MethodType bootstrapType2() {
    Class<?>[] parameterTypes = new Class<?>[] {
      MethodHandles.Lookup.class,
      MutableCallSite.class,
      String.class,
      MethodType.class,
      Object[].class
    };
    return MethodType.methodType(Object.class, parameterTypes);
  }

  // Uses cell 5. Failures are stored and thrown again in the same way as in bootstrapHandle0.
  private static MethodHandle bootstrapHandle1() {
    CallSiteLinker linker = CallSiteLinker.cells.get(5);
    if (linker == null) {
      try {
        MethodHandle handle = MethodHandles.lookup().findStatic(CapabilityRegistry.class, "", bootstrapType2());
        linker = CallSiteLinker.keep(5, handle, null);
      } catch (ReflectiveOperationException error) {
        linker = CallSiteLinker.keep(5, null, CallSiteLinker.failure(error));
      } catch (LinkageError error) {
        linker = CallSiteLinker.keep(5, null, error);
      }
    }
    return (MethodHandle) linker.get();
  }

  private static String decodeString4(int callIndex, long linkKey) {
    CallSiteLinker linker = CallSiteLinker.cells.get(6);
    if (linker == null) {
      try {
        Object site = CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1());
        linker = CallSiteLinker.keep(6, site, null);
      } catch (LinkageError error) {
        linker = CallSiteLinker.keep(6, null, error);
      }
    }
    try {
      CallSite site = (CallSite) linker.get();
      return (String) site.getTarget().invokeExact(callIndex, linkKey);
    } catch (Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  private static String decodeString5(int callIndex, long linkKey) {
    CallSiteLinker linker = CallSiteLinker.cells.get(7);
    if (linker == null) {
      try {
        Object site = CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1());
        linker = CallSiteLinker.keep(7, site, null);
      } catch (LinkageError error) {
        linker = CallSiteLinker.keep(7, null, error);
      }
    }
    try {
      CallSite site = (CallSite) linker.get();
      return (String) site.getTarget().invokeExact(callIndex, linkKey);
    } catch (Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  // Returns its argument unchanged.
  private static LinkFailure unwrap(LinkFailure value) {
    return value;
  }

  // Decodes the cached name for the slot held in the upper bits of the key.
  private static int decodeIndex(long arg) {
    // The slot comes from the bits above bit 45. If the slot is already decoded, or its cache
    // entry is no longer a String, the slot is returned with no further work.
    int index = (int) (arg >>> 46);
    if (decodedNames[index] != null) {
      return index;
    }
    Object value = cache[index];
    if (!(value instanceof String)) {
      return index;
    }
    int seed;
    // Six key bits select one of 64 seeds. Cases 0 to 62 are listed, and default covers 63.
    switch ((int) (arg >>> 42 & 0x3F)) {
      case 0:
        seed = 14;
        break;
      case 1:
        seed = 60;
        break;
      case 2:
        seed = 1;
        break;
      case 3:
        seed = 2;
        break;
      case 4:
        seed = 34;
        break;
      case 5:
        seed = 48;
        break;
      case 6:
        seed = 30;
        break;
      case 7:
        seed = 29;
        break;
      case 8:
        seed = 27;
        break;
      case 9:
        seed = 0;
        break;
      case 10:
        seed = 20;
        break;
      case 11:
        seed = 6;
        break;
      case 12:
        seed = 46;
        break;
      case 13:
        seed = 23;
        break;
      case 14:
        seed = 50;
        break;
      case 15:
        seed = 52;
        break;
      case 16:
        seed = 31;
        break;
      case 17:
        seed = 24;
        break;
      case 18:
        seed = 43;
        break;
      case 19:
        seed = 42;
        break;
      case 20:
        seed = 13;
        break;
      case 21:
        seed = 47;
        break;
      case 22:
        seed = 51;
        break;
      case 23:
        seed = 44;
        break;
      case 24:
        seed = 45;
        break;
      case 25:
        seed = 33;
        break;
      case 26:
        seed = 37;
        break;
      case 27:
        seed = 40;
        break;
      case 28:
        seed = 49;
        break;
      case 29:
        seed = 41;
        break;
      case 30:
        seed = 19;
        break;
      case 31:
        seed = 15;
        break;
      case 32:
        seed = 21;
        break;
      case 33:
        seed = 26;
        break;
      case 34:
        seed = 35;
        break;
      case 35:
        seed = 39;
        break;
      case 36:
        seed = 7;
        break;
      case 37:
        seed = 4;
        break;
      case 38:
        seed = 61;
        break;
      case 39:
        seed = 22;
        break;
      case 40:
        seed = 16;
        break;
      case 41:
        seed = 55;
        break;
      case 42:
        seed = 11;
        break;
      case 43:
        seed = 57;
        break;
      case 44:
        seed = 8;
        break;
      case 45:
        seed = 10;
        break;
      case 46:
        seed = 59;
        break;
      case 47:
        seed = 53;
        break;
      case 48:
        seed = 56;
        break;
      case 49:
        seed = 58;
        break;
      case 50:
        seed = 12;
        break;
      case 51:
        seed = 36;
        break;
      case 52:
        seed = 3;
        break;
      case 53:
        seed = 63;
        break;
      case 54:
        seed = 32;
        break;
      case 55:
        seed = 9;
        break;
      case 56:
        seed = 18;
        break;
      case 57:
        seed = 62;
        break;
      case 58:
        seed = 17;
        break;
      case 59:
        seed = 28;
        break;
      case 60:
        seed = 25;
        break;
      case 61:
        seed = 54;
        break;
      case 62:
        seed = 38;
        break;
      default:
        seed = 5;
        break;
    }
    int[] xorKeys = new int[6];
    for (int i = 0; i < xorKeys.length; i++) {
      // Takes six 7-bit groups, going from bits 35 to 41 down to bits 0 to 6, and subtracts the
      // seed modulo 128. For example, a group of 5 with a seed of 20 gives 5 - 20 + 128 = 113.
      int xorKey = (int) (arg >>> (7 * (5 - i)) & 0x7F);
      xorKey -= seed;
      if (xorKey < 0) {
        xorKey += 128;
      }
      xorKeys[i] = xorKey;
    }
    char[] chars = ((String) value).toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int xorKey = xorKeys[i % xorKeys.length];
      // The keys repeat every six characters. The first zero key stops the loop, so that character
      // and every one after it stay unchanged.
      if (xorKey == 0) {
        break;
      }
      chars[i] ^= xorKey;
    }
    // The cache entry still holds the original String, so resolveClass, resolveMethod and
    // resolveField still see a String and carry out their resolution, which replaces it.
    decodedNames[index] = new String(chars);
    return index;
  }

  // Holds either a linked value or the LinkageError raised while linking it, one per index in an
  // eight-cell atomic array.
  private static final class CallSiteLinker {
    static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(8);

    final Object value;
    final LinkageError error;

    CallSiteLinker(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet lets only the first writer fill a cell. Threads that race here all return
     * whichever linker was stored, and a losing linker is discarded.
     */
    static CallSiteLinker keep(int index, Object value, LinkageError error) {
      CallSiteLinker linker = new CallSiteLinker(value, error);
      cells.compareAndSet(index, null, linker);
      return cells.get(index);
    }

    /**
     * Throws the stored error again on every call instead of returning a value.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Invokes the bootstrap with lookup, name and type, then checks that the result is a CallSite
     * whose target type equals the requested MethodType in args[2]. Errors pass through unchanged;
     * any other Throwable is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle handle, Object... args) {
      try {
        Object site = handle.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) site).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Requires a handle with at least two parameters whose first is a Lookup. The handle's result
     * is passed through an identity handle for the class in args[2], which casts it to that type.
     */
    static Object constant(MethodHandle handle, Object... args) {
      try {
        if (handle.type().parameterCount() < 2) {
          throw new BootstrapMethodError();
        }
        if (handle.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Returns the cause if it is already a LinkageError. Otherwise it maps IllegalAccessException,
     * NoSuchMethodException and NoSuchFieldException to the matching Error, and anything else to
     * IncompatibleClassChangeError, with the cause set to the original's cause or, if there is
     * none, the exception itself.
     */
    static LinkageError failure(ReflectiveOperationException error) {
      if (error.getCause() instanceof LinkageError) {
        return (LinkageError) error.getCause();
      }
      LinkageError converted = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException) {
        converted = new IllegalAccessError(error.getMessage());
      }
      if (error instanceof NoSuchMethodException) {
        converted = new NoSuchMethodError(error.getMessage());
      }
      if (error instanceof NoSuchFieldException) {
        converted = new NoSuchFieldError(error.getMessage());
      }
      converted.initCause(error.getCause() == null ? error : error.getCause());
      return converted;
    }

    /**
     * Uses the same unchecked-cast throw as rethrow.
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }
}
