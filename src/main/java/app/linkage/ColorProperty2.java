/*
 * Color option that stores a fill color, exposes it as a single color item for editing, and fills
 * a glyph's outline with it when rendering. Its key, title, message and toString strings come from
 * four call sites that are linked lazily and cached per slot in CallLinkage. On first use, each
 * site's target collects the call's arguments and forwards them to a handler. That handler takes
 * the trailing long token and resolves a Field or Method from resolvedCells. It does this by
 * unmasking a stored descriptor and reading class tokens in base 36. It then relinks the site so
 * later calls go straight to the resolved handle.
 */
package app.linkage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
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

public class ColorProperty2 implements ListHolder {

  /**
   * White until a constructor, setColor or setItems replaces it.
   */
  private Color color = Color.white;

  public ColorProperty2() {}

  public ColorProperty2(Color color) {
    this.color = color;
  }

  /**
   * Scans all entries and applies the value of every entry whose key equals the keySite string, so
   * with duplicate keys the last one wins. A non-Color value there raises ClassCastException.
   */
  @Override
  public void setItems(List items) {
    for (Session entry : (List<Session>) items) {
      if (entry.getKey().equals(keySite(4661, 334128543746089L)))
        setColor((Color) entry.getValue());
    }
  }

  @Override
  public List getItems() {
    // Builds a new list on each call, holding one option made from the current color and a title
    // taken from titleSite.
    List items = new ArrayList();
    items.add(ReflectionBridge2.createColorOption(titleSite(4660, 334128543746089L), color));
    return items;
  }

  @Override
  public String toString() {
    return toStringSite(4659, 334128543746089L);
  }

  public Color getColor() {
    return color;
  }

  public void setColor(Color color) {
    // Null is refused so the stored color stays non-null; the exception text comes from
    // messageSite.
    if (color == null)
      throw new IllegalArgumentException(messageSite(4658, 334128543746089L));
    this.color = color;
  }

  /**
   * Only the glyph outline and the stored color are used; the base image and glyph settings play
   * no part.
   */
  @Override
  public void render(BufferedImage baseImage, Graphics2D graphics, GlyphSettings glyphSettings, Glyph2 glyph) {
    graphics.setColor(color);
    graphics.fill(glyph.getOutline());
  }

  /**
   * One cell per index: it holds a descriptor String until resolution replaces it in place with
   * the Class, Field or Method that the descriptor names.
   */
  private static final Object[] resolvedCells = new Object[5];
  /**
   * Unmasked descriptor text per index; non-null means decodeCacheIndex has already handled that
   * slot.
   */
  private static final String[] decodedNames = new String[5];

  static {
    // Runs at class initialization, so the tables are filled before any site or resolver can read
    // them.
    initTables();
  }

  // Unmasks the cached descriptor selected by the token once and returns its table index.
  private static int decodeCacheIndex(long token) {
    // The top 18 bits of the token select the table index.
    int index = (int) (token >>> 46);
    // A slot is unmasked at most once; later calls just return the index.
    if (decodedNames[index] != null)
      return index;
    Object cached = resolvedCells[index];
    // Cells already holding a resolved Class, Field or Method need no text.
    if (!(cached instanceof String))
      return index;
    int key = 0;
    // Bits 42 to 47 pick one of 64 subtraction keys.
    switch ((int) (token >>> 42 & 63)) {
      case 0:  key = 31; break;
      case 1:  key = 17; break;
      case 2:  key = 41; break;
      case 3:  key = 43; break;
      case 4:  key = 55; break;
      case 5:  key = 61; break;
      case 6:  key = 12; break;
      case 7:  key = 14; break;
      case 8:  key = 47; break;
      case 9:  key = 7; break;
      case 10: key = 3; break;
      case 11: key = 13; break;
      case 12: key = 50; break;
      case 13: key = 21; break;
      case 14: key = 51; break;
      case 15: key = 58; break;
      case 16: key = 35; break;
      case 17: key = 1; break;
      case 18: key = 42; break;
      case 19: key = 36; break;
      case 20: key = 30; break;
      case 21: key = 9; break;
      case 22: key = 52; break;
      case 23: key = 11; break;
      case 24: key = 54; break;
      case 25: key = 57; break;
      case 26: key = 5; break;
      case 27: key = 28; break;
      case 28: key = 39; break;
      case 29: key = 16; break;
      case 30: key = 63; break;
      case 31: key = 34; break;
      case 32: key = 32; break;
      case 33: key = 53; break;
      case 34: key = 8; break;
      case 35: key = 18; break;
      case 36: key = 0; break;
      case 37: key = 26; break;
      case 38: key = 44; break;
      case 39: key = 38; break;
      case 40: key = 24; break;
      case 41: key = 6; break;
      case 42: key = 40; break;
      case 43: key = 23; break;
      case 44: key = 60; break;
      case 45: key = 22; break;
      case 46: key = 15; break;
      case 47: key = 56; break;
      case 48: key = 29; break;
      case 49: key = 19; break;
      case 50: key = 27; break;
      case 51: key = 25; break;
      case 52: key = 2; break;
      case 53: key = 48; break;
      case 54: key = 10; break;
      case 55: key = 4; break;
      case 56: key = 33; break;
      case 57: key = 46; break;
      case 58: key = 20; break;
      case 59: key = 45; break;
      case 60: key = 37; break;
      case 61: key = 62; break;
      case 62: key = 59; break;
      default: key = 49; break;
    }
    int key2 = key;
    int[] keys = new int[6];
    for (int idx = 0; idx < keys.length; idx++) {
      // Each of the six 7-bit groups in the low 42 bits, minus the key, wrapped into 0..127, gives
      // one XOR key; for example, group 10 with key 31 gives -21, which wraps to 107.
      int value = (int) (token >>> 7 * (5 - idx) & 127) - key2;
      if (value < 0)
        value += 128;
      keys[idx] = value;
    }
    char[] data = ((String) cached).toCharArray();
    for (int idx = 0; idx < data.length; idx++) {
      // The six keys repeat in a cycle, so character 6 reuses keys[0], character 7 reuses keys[1],
      // and so on.
      int key3 = keys[idx % keys.length];
      // A zero key stops unmasking at that point, leaving the rest of the text unchanged.
      if (key3 == 0)
        break;
      data[idx] = (char) (data[idx] ^ key3);
    }
    // Only the text is stored here; resolvedCells keeps its String until a resolver replaces it.
    decodedNames[index] = new String(data);
    return index;
  }

  private static void initTables() {
    // Slots 0 and 2 to 4 start as String descriptors for unmasking; slot 1 is already int.class,
    // and its preset name makes decodeCacheIndex skip it.
    resolvedCells[0] = "";
    resolvedCells[1] = int.class; decodedNames[1] = "java/lang/Integer";
    resolvedCells[2] = "";
    resolvedCells[3] = "";
    resolvedCells[4] = "";
  }

  /**
   * Looks only at fields declared directly on cls, requiring an exact name and the identical type;
   * returns null when none match.
   */
  private static Field findDeclaredField(Class cls, String fieldName, Class fieldType) {
    Field[] fields = cls.getDeclaredFields();
    for (Field field : fields) {
      if (field.getName().equals(fieldName) && field.getType() == fieldType)
        return field;
    }
    return null;
  }

  /**
   * Searches cls and then its superinterfaces depth-first, in declaration order; superclasses are
   * not visited, and the first match wins.
   */
  private static Field findFieldInHierarchy(Class cls, String fieldName, Class fieldType) {
    Field field = findDeclaredField(cls, fieldName, fieldType);
    if (field != null)
      return field;
    Class[] interfaces = cls.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        field = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
        if (field != null) {
          return field;
        }
      }
    }
    return null;
  }

  /**
   * Requires the same name, the identical return type and identical parameter classes in order;
   * argTypes must hold at least argCount entries.
   */
  private static Method findDeclaredMethod(Class cls, String methodName, Class returnType, int argCount, Class[] argTypes) {
    Method[] methods = cls.getDeclaredMethods();
    for (Method method : methods) {
      if (method.getName().equals(methodName) && method.getReturnType() == returnType) {
        Class[] paramTypes = method.getParameterTypes();
        if (paramTypes.length == argCount) {
          boolean match = true;
          for (int i = 0; i < argCount; i++) {
            if (paramTypes[i] != argTypes[i]) {
              match = false;
              break;
            }
          }
          if (match)
            return method;
        }
      }
    }
    return null;
  }

  /**
   * Searches cls and then its superinterfaces depth-first; the first matching method found is
   * returned.
   */
  private static Method findMethodInHierarchy(Class cls, String methodName, Class returnType, int argCount, Class[] argTypes) {
    Method method = findDeclaredMethod(cls, methodName, returnType, argCount, argTypes);
    if (method != null)
      return method;
    Class[] interfaces = cls.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        method = findMethodInHierarchy(interfaces[i], methodName, returnType, argCount, argTypes);
        if (method != null) {
          return method;
        }
      }
    }
    return null;
  }

  /**
   * On first use, loads the class named by the unmasked text and caches the Class in the cell. Any
   * loading failure becomes a RuntimeException that carries only the original exception's text.
   */
  private static Class resolveClass(long token) {
    int index = decodeCacheIndex(token);
    Object cached = resolvedCells[index];
    Class result = null;
    try {
      if (cached instanceof String) {
        result = Class.forName(decodedNames[index]);
        resolvedCells[index] = result;
        return result;
      }
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
    result = (Class) cached;
    return result;
  }

  /**
   * The descriptor has three parts separated by char 8: an owner class token in base 36, the field
   * name, and a field type token in base 36; for example, token "1a" parses to 46. Both tokens are
   * resolved through resolveClass.
   */
  private static Field resolveField(long token) {
    int index = decodeCacheIndex(token);
    Object cached = resolvedCells[index];
    if (cached instanceof String) {
      String descriptor = decodedNames[index];
      int pos = descriptor.indexOf(8);
      Class owner = resolveClass(Long.parseLong(descriptor.substring(0, pos), 36));
      pos++;
      int next = descriptor.indexOf(8, pos);
      String fieldName = descriptor.substring(pos, next);
      next++;
      Class fieldType = resolveClass(Long.parseLong(descriptor.substring(next), 36));
      Class current = owner;
      // At each class up the superclass chain, checks the declared fields first and then every
      // interface; when Object is reached without a match, throws with the owner, type and name.
      while (true) {
        Field field = findDeclaredField(current, fieldName, fieldType);
        if (field != null) {
          resolvedCells[index] = field;
          return field;
        }
        Class[] interfaces = current.getInterfaces();
        if (interfaces != null) {
          for (int i = 0; i < interfaces.length; i++) {
            field = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
            if (field != null) {
              resolvedCells[index] = field;
              return field;
            }
          }
        }
        if (current.getName().equals("java.lang.Object")) {
          StringBuffer buffer = new StringBuffer();
          buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
          throw new RuntimeException(buffer.toString());
        }
        current = current.getSuperclass();
        // getSuperclass returns null for interfaces and primitives, so the walk continues from the
        // class that the fixed token resolves to.
        if (current == null) {
          current = resolveClass(240952724469050L);
        }
      }
    }
    return (Field) cached;
  }

  /**
   * The descriptor is an owner token, a method name, then one token per parameter and a final
   * return-type token, each followed by char 8. For example, owner, name, P and R give one
   * parameter of type P and return type R.
   */
  private static Method resolveMethod(long token) {
    int index = decodeCacheIndex(token);
    Object cached = resolvedCells[index];
    if (cached instanceof String) {
      String descriptor = decodedNames[index];
      int pos = descriptor.indexOf(8);
      Class owner = resolveClass(Long.parseLong(descriptor.substring(0, pos), 36));
      pos++;
      int next = descriptor.indexOf(8, pos);
      String methodName = descriptor.substring(pos, next);
      int parts = -1;
      int scan = next;
      // Counts the separators after the name; with tokens P and R, each followed by its separator,
      // parts is 2, so paramCount is 1.
      do {
        parts++;
      } while ((scan = descriptor.indexOf(8, ++scan)) > -1);
      int paramCount = parts - 1;
      Class[] paramTypes = new Class[paramCount];
      Class returnType = null;
      int offset = next + 1;
      // Every token is resolved; the last one becomes returnType, and the earlier ones fill
      // paramTypes in order.
      for (int i = 0; i < parts; i++) {
        int sep = descriptor.indexOf(8, offset);
        returnType = resolveClass(Long.parseLong(descriptor.substring(offset, sep), 36));
        if (i < paramCount) {
          paramTypes[i] = returnType;
        }
        offset = sep + 1;
      }
      Class current = owner;
      // First pass: declared methods along the superclass chain, up to Object.
      while (true) {
        Method method = findDeclaredMethod(current, methodName, returnType, paramCount, paramTypes);
        if (method != null) {
          resolvedCells[index] = method;
          return method;
        }
        if (current.getName().equals("java.lang.Object"))
          break;
        current = current.getSuperclass();
        // When there is no superclass, the fixed-token class is resolved and this pass ends.
        if (current == null) {
          resolveClass(240952724469050L);
          break;
        }
      }
      // Second pass: the interfaces of each class in the chain, each searched depth-first.
      current = owner;
      while (true) {
        Class[] interfaces = current.getInterfaces();
        if (interfaces != null) {
          for (int i = 0; i < interfaces.length; i++) {
            Method method = findMethodInHierarchy(interfaces[i], methodName, returnType, paramCount, paramTypes);
            if (method != null) {
              resolvedCells[index] = method;
              return method;
            }
          }
        }
        if (current.getName().equals("java.lang.Object"))
          break;
        current = current.getSuperclass();
        if (current == null) {
          current = resolveClass(240952724469050L);
        }
      }
      // With no match, throws text shaped like "NoSuchMethodException in Owner R name(A, B)".
      StringBuffer buffer = new StringBuffer();
      buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
      int i = 0;
      while (i < paramCount) {
        buffer.append(paramTypes[i].getName());
        if (++i < paramCount)
          buffer.append(", ");
      }
      buffer.append(')');
      throw new RuntimeException(buffer.toString());
    }
    return (Method) cached;
  }

  /**
   * The first character of the descriptor picks the handle kind: four codes select a field getter,
   * setter, static getter or static setter; 235 selects virtual and 230 static, and any other code
   * calls findSpecial with the owner as caller.
   */
  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String descriptor, MethodType methodType, long token) {
    char mode = descriptor.charAt(0);
    MethodHandle handle = null;
    Object first = null;
    Method method = null;
    Field field = null;
    try {
      // Field access modes: getter, setter, static getter, static setter
      if (mode == 163 || mode == 74 || mode == 199 || mode == 249) {
        field = resolveField(token);
        Class owner = field.getDeclaringClass();
        String fieldName = field.getName();
        Class fieldType = field.getType();
        if (mode == 163) {
          handle = lookup.findGetter(owner, fieldName, fieldType);
        } else if (mode == 74) {
          handle = lookup.findSetter(owner, fieldName, fieldType);
        } else if (mode == 199) {
          handle = lookup.findStaticGetter(owner, fieldName, fieldType);
        } else {
          handle = lookup.findStaticSetter(owner, fieldName, fieldType);
        }
      } else {
        method = resolveMethod(token);
        Class owner = method.getDeclaringClass();
        String methodName = method.getName();
        MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (mode == 235) {
          handle = lookup.findVirtual(owner, methodName, mt);
        } else if (mode == 230) {
          handle = lookup.findStatic(owner, methodName, mt);
        } else {
          handle = lookup.findSpecial(owner, methodName, mt, owner);
        }
      }
      // Adds an ignored long parameter in the last position of the site type, so the trailing
      // token argument is accepted and discarded.
      return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, long.class);
    } catch (Exception e) {
      // The message joins the exception class, the member if it was resolved, and the exception
      // text.
      StringBuilder builder = new StringBuilder();
      builder.append(e.getClass().getName()).append(" : ")
        .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
        .append(" : ").append(e.toString());
      throw new RuntimeException(builder.toString());
    }
  }

  /**
   * The site starts on the collectorHandle target, with lookup, site, descriptor and type bound in
   * front and the call's own arguments gathered into an Object[]. explicitCastArguments makes it
   * match the site type.
   */
  private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String descriptor, MethodType methodType) {
    MutableCallSite callSite = new MutableCallSite(methodType);
    try {
      MethodHandle collector = collectorHandle().asCollector(Object[].class, methodType.parameterCount());
      MethodHandle bound = MethodHandles.insertArguments(collector, 0, lookup, callSite, descriptor, methodType);
      callSite.setTarget(MethodHandles.explicitCastArguments(bound, methodType));
      return callSite;
    } catch (Exception e) {
      throw new RuntimeException(("" + " : " + descriptor + " : " + methodType.toString()), e);
    }
  }

  private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String descriptor, MethodType methodType, Object[] args) {
    try {
      // The token travels as the last call argument, boxed as a Long by the collector.
      MethodHandle target = resolveHandle(lookup, callSite, descriptor, methodType, ((Long) args[args.length - 1]).longValue());
      // Relinking here means later calls skip resolution and run the resolved handle directly.
      callSite.setTarget(MethodHandles.explicitCastArguments(target, methodType));
      // Completes the first call itself by spreading the collected arguments into the new target.
      return target.asSpreader(Object[].class, args.length).invoke(args);
    } catch (Throwable failure) {
      throw rethrowUnchecked(failure);
    }
  }

  /**
   * The unchecked cast is erased, so a checked Throwable propagates without being declared; the
   * return type lets callers write throw.
   */
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
    throw (T) t;
  }

  /**
   * One linking result per slot: 0 is the toString site, 1 the bootstrap handle, 2 the collector
   * handle, and 3 to 5 the key, message and title sites.
   */
  private static final class CallLinkage {
    static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(6);
    final Object value;
    final LinkageError error;

    CallLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps the first result stored when threads race; the losers return the
     * winner's entry.
     */
    static CallLinkage keep(int id, Object value, LinkageError error) {
      cells.compareAndSet(id, null, new CallLinkage(value, error));
      return cells.get(id);
    }

    /**
     * A recorded linkage failure is rethrown on every use rather than retried.
     */
    Object get() {
      if (error != null)
        throw error;
      return value;
    }

    /**
     * Requires the bootstrap to return a CallSite whose target type equals args[2]. Errors pass
     * through unchanged; other throwables are wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite))
          throw new ClassCastException();
        CallSite bound = (CallSite) site;
        if (!bound.getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException();
        return site;
      } catch (Error error) {
        throw error;
      } catch (Throwable failure) {
        throw new BootstrapMethodError(failure);
      }
    }

    /**
     * Requires a Lookup as the first of at least two parameters, then passes the result through
     * identity on class args[2], which checks its type.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        Object boot = bootstrap.invokeWithArguments(args);
        return MethodHandles.identity((Class<?>) args[2]).invoke(boot);
      } catch (Error error) {
        throw error;
      } catch (Throwable failure) {
        throw new BootstrapMethodError(failure);
      }
    }

    /**
     * Maps a reflective exception to the matching LinkageError, with IncompatibleClassChangeError
     * as the default; a cause that is already a LinkageError is returned as is.
     */
    static LinkageError failure(ReflectiveOperationException error) {
      if (error.getCause() instanceof LinkageError)
        return (LinkageError) error.getCause();
      LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException)
        linkage = new IllegalAccessError(error.getMessage());
      if (error instanceof NoSuchMethodException)
        linkage = new NoSuchMethodError(error.getMessage());
      if (error instanceof NoSuchFieldException)
        linkage = new NoSuchFieldError(error.getMessage());
      linkage.initCause(error.getCause() == null ? error : error.getCause());
      return linkage;
    }

    static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
      throw (T) error;
    }
  }

  /**
   * Looks up once and caches in slot 2; a failure is cached too, so every later call rethrows the
   * same error.
   */
  private static MethodHandle collectorHandle() {
    CallLinkage cache = CallLinkage.cells.get(2);
    if (cache == null) {
      try {
        cache = CallLinkage.keep(2, MethodHandles.lookup().findStatic(ColorProperty2.class, "", collectorType()), null);
      } catch (ReflectiveOperationException failure) {
        cache = CallLinkage.keep(2, null, CallLinkage.failure(failure));
      } catch (LinkageError failure) {
        cache = CallLinkage.keep(2, null, failure);
      }
    }
    return (MethodHandle) cache.get();
  }

  /**
   * Lookup, site, descriptor and type come first, followed by the collected call arguments.
   */
  private static MethodType collectorType() {
    Class<?>[] parameterTypes = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
    return MethodType.methodType(Object.class, parameterTypes);
  }

  /**
   * Cached in slot 1 the same way as the collector handle; the handle must fit bootstrapType.
   */
  private static MethodHandle bootstrapHandle() {
    CallLinkage cache = CallLinkage.cells.get(1);
    if (cache == null) {
      try {
        cache = CallLinkage.keep(1, MethodHandles.lookup().findStatic(ColorProperty2.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException failure) {
        cache = CallLinkage.keep(1, null, CallLinkage.failure(failure));
      } catch (LinkageError failure) {
        cache = CallLinkage.keep(1, null, failure);
      }
    }
    return (MethodHandle) cache.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameterTypes = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, parameterTypes);
  }

  /**
   * Every string site takes an int id and the long token and returns a String.
   */
  private static MethodType siteType() {
    Class<?>[] parameterTypes = { int.class, long.class };
    return MethodType.methodType(String.class, parameterTypes);
  }

  /**
   * Links slot 0 once; later calls invoke the site's current target, which after the first call is
   * the relinked handle.
   */
  private static String toStringSite(int id, long seed) {
    CallLinkage cache = CallLinkage.cells.get(0);
    if (cache == null) {
      try {
        cache = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError failure) {
        cache = CallLinkage.keep(0, null, failure);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable failure) {
      throw CallLinkage.pass(failure);
    }
  }

  /**
   * Same linking as toStringSite, using slot 3.
   */
  private static String keySite(int id, long seed) {
    CallLinkage cache = CallLinkage.cells.get(3);
    if (cache == null) {
      try {
        cache = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError failure) {
        cache = CallLinkage.keep(3, null, failure);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable failure) {
      throw CallLinkage.pass(failure);
    }
  }

  /**
   * Same linking as toStringSite, using slot 4.
   */
  private static String messageSite(int id, long seed) {
    CallLinkage cache = CallLinkage.cells.get(4);
    if (cache == null) {
      try {
        cache = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError failure) {
        cache = CallLinkage.keep(4, null, failure);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable failure) {
      throw CallLinkage.pass(failure);
    }
  }

  /**
   * Same linking as toStringSite, using slot 5.
   */
  private static String titleSite(int id, long seed) {
    CallLinkage cache = CallLinkage.cells.get(5);
    if (cache == null) {
      try {
        cache = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError failure) {
        cache = CallLinkage.keep(5, null, failure);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable failure) {
      throw CallLinkage.pass(failure);
    }
  }
}
