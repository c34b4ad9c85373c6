/*
 * Collects distinct 2D points through setOffset, and on isReady cuts them into triangles by ear
 * clipping. The triangles go into a flat list in which each run of three points is one triangle,
 * and size and sample read that list; both throw until isReady has run. Alongside the geometry,
 * static helpers turn long keys into classes, fields and methods through the classCache and
 * nameCache tables and cache what they find. A bootstrap links call sites to method handles for
 * those members on their first call. Error messages come through call sites that are built once
 * per slot in CallLinkage.cells.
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

public class PolygonTriangulator implements Sampler2
{
  private static final float tolerance = 1.0E-10F;
  /**
   * Input vertices in insertion order; setOffset skips any point the list already reports as
   * contained.
   */
  private PointList points = new PointList(this);
  
  /**
   * Triangulation output, three entries per triangle; triangulate clears it at the start of every
   * run.
   */
  private PointList triangles = new PointList(this);
  
  /**
   * Set by isReady and never cleared, so size and sample work after the first isReady call even if
   * that call returned false.
   */
  private boolean closed;
  
  /**
   * Per slot, a String placeholder until resolved, then the resolved Class, Field or Method
   * replaces it.
   */
  private static final Object[] classCache = new Object[5];
  
  /**
   * Decoded descriptors per slot; a non-null entry tells decodeEntry the slot is already decoded.
   */
  private static final String[] nameCache = new String[5];
  
  @Override
  public void reset() {}
  
  /**
   * The descriptor holds the owner key in base 36, a '\b' separator, the field name, another '\b',
   * then the type key in base 36. The search covers the owner, then its interfaces, then each
   * superclass in turn, and the first match is cached in classCache.
   */
  private static Field resolveField(long key)
  {
    int index = decodeEntry(key);
    Object cached = classCache[index];
    // A non-String entry is a Field cached by an earlier call and is returned directly.
    if ((cached instanceof String)) {
      String descriptor = nameCache[index];
      int start = descriptor.indexOf('\b');
      long ownerKey = Long.parseLong(descriptor.substring(0, start), 36);
      Class owner = resolveClass(ownerKey);
      start++;
      int end = descriptor.indexOf('\b', start);
      String name = descriptor.substring(start, end);
      end++;
      long typeKey = Long.parseLong(descriptor.substring(end), 36);
      Class fieldType = resolveClass(typeKey);
      Class current = owner;
      for (;;)
      {
        Field field = findDeclaredField(current, name, fieldType);
        if (field != null)
        {
          classCache[index] = field;
          return field;
        }
        Class[] interfaces = current.getInterfaces();
        if (interfaces != null)
        {
          int i = 0;
          while (i < interfaces.length)
          {
            Field interfaceField = findFieldInHierarchy(interfaces[i], name, fieldType);
            if (interfaceField != null)
            {
              classCache[index] = interfaceField;
              return interfaceField;
            }
            i++;
          }
        }
        // Object has already been searched at this point, so reaching it without a match ends the
        // search with an error naming the owner, type and name.
        if (current.getName().equals("java.lang.Object")) {
          throw new RuntimeException(new StringBuffer().append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name).toString());
        }
        current = current.getSuperclass();
        // A null superclass, as for an interface, switches the walk to the class resolved from a
        // fixed key.
        if (current == null) {
          current = resolveClass(225573645575907L);
        }
      }
    }
    Field resolved = (Field)cached;
    return resolved;
  }
  
  /**
   * Loads the class by its decoded name on first use and caches the Class object. For example,
   * slot 1 holds Integer.TYPE from the start, so it is returned without loading. Any loading
   * failure becomes a RuntimeException that carries only the exception's text.
   */
  private static Class resolveClass(long key)
  {
    int index = decodeEntry(key);
    Object cached = classCache[index];
    try
    {
      if ((cached instanceof String))
      {
        Class loaded = Class.forName(nameCache[index]);
        classCache[index] = loaded;
        return loaded;
      }
    }
    catch (Exception exception)
    {
      throw new RuntimeException(exception.toString());
    }
    Class resolved = (Class)cached;
    return resolved;
  }
  
  /**
   * Searches the type's own declared methods, then recurses depth-first into its superinterfaces;
   * superclasses are not visited here. Returns null if nothing matches.
   */
  private static Method findMethodInHierarchy(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes)
  {
    Method method = findDeclaredMethod(type, name, returnType, parameterCount, parameterTypes);
    if (method != null) {
      return method;
    }
    Class[] interfaces = type.getInterfaces();
    if (interfaces != null)
    {
      int i = 0;
      while (i < interfaces.length)
      {
        Method interfaceMethod = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
        if (interfaceMethod != null) {
          return interfaceMethod;
        }
        i++;
      }
    }
    return null;
  }
  
  /**
   * The same depth-first search as findMethodInHierarchy, but for fields matched by name and exact
   * type.
   */
  private static Field findFieldInHierarchy(Class type, String name, Class fieldType)
  {
    Field field = findDeclaredField(type, name, fieldType);
    if (field != null) {
      return field;
    }
    Class[] interfaces = type.getInterfaces();
    if (interfaces != null)
    {
      int i = 0;
      while (i < interfaces.length)
      {
        Field interfaceField = findFieldInHierarchy(interfaces[i], name, fieldType);
        if (interfaceField != null) {
          return interfaceField;
        }
        i++;
      }
    }
    return null;
  }
  
  /**
   * Returns a new two-element array {x, y} for the point at this insertion index.
   */
  public float[] getVertex(int index)
  {
    return new float[] { Vec2f.getXStatic(points.get(index)), Vec2f.getYStatic(points.get(index)) };
  }
  
  @Override
  public int size()
  {
    // Before isReady there are no triangles, so the call throws with a message from decodeText.
    if (!closed) {
      throw new RuntimeException(decodeText(917, 330702285053478L));
    }
    // Three entries per triangle; for example, a convex quadrilateral yields 6 entries, which
    // gives 2 triangles.
    return triangles.size() / 3;
  }
  
  @Override
  public float[] sample(int triangle, int corner)
  {
    if (!closed) {
      throw new RuntimeException(decodeTextAlt(918, 330702285053478L));
    }
    // Corner is expected in 0..2; triangle 1, corner 2 reads entry 5.
    return triangles.get(triangle * 3 + corner).toArray();
  }
  
  /**
   * Slots 0, 2, 3 and 4 start as String placeholders, so every resolver treats them as unresolved
   * until first use.
   */
  private static void initLookupTables()
  {
    Object[] entries = classCache;
    entries[0] = "";
    Class integerType = Integer.TYPE;
    entries[1] = integerType;
    entries = nameCache;
    // Giving slot 1 a name makes decodeEntry return early for it.
    entries[1] = "java/lang/Integer";
    entries = classCache;
    entries[2] = "";
    entries[3] = "";
    entries[4] = "";
  }
  
  /**
   * Counts the distinct points added so far, not the triangles.
   */
  public int getPointCount()
  {
    return points.size();
  }
  
  /**
   * Descriptor layout is the owner key, '\b', the name, '\b', then type keys that each end in
   * '\b', with the return type last. For example, a name followed by "A\bB\bR\b" counts three
   * types, giving parameters A and B and return type R. The first pass looks for an exact declared
   * match up the superclass chain; the second pass searches the interfaces of each class in that
   * chain.
   */
  private static Method resolveMethod(long key)
  {
    int index = decodeEntry(key);
    Object cached = classCache[index];
    if ((cached instanceof String))
    {
      String descriptor = nameCache[index];
      int start = descriptor.indexOf('\b');
      long ownerKey = Long.parseLong(descriptor.substring(0, start), 36);
      Class owner = resolveClass(ownerKey);
      start++;
      int end = descriptor.indexOf('\b', start);
      String name = descriptor.substring(start, end);
      int typeCount = -1;
      int position = end;
      // Counts the separators from the one after the name onward; each one found adds one type.
      while (position > -1)
      {
        typeCount++;
        position++;
        position = descriptor.indexOf('\b', position);
      }
      int parameterCount;
      Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
      // the last type in the descriptor is the return type
      Class returnType = null;
      int cursor = end + 1;
      int j = 0;
      while (j < typeCount)
      {
        // Each type key must end with '\b', because the parse stops at the next separator.
        end = descriptor.indexOf('\b', cursor);
        long typeKey = Long.parseLong(descriptor.substring(cursor, end), 36);
        returnType = resolveClass(typeKey);
        if (j < parameterCount) {
          parameterTypes[j] = returnType;
        }
        cursor = end + 1;
        j++;
      }
      Class current = owner;
      for (;;)
      {
        Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
        if (method != null)
        {
          classCache[index] = method;
          return method;
        }
        if (current.getName().equals("java.lang.Object")) {
          break;
        }
        current = current.getSuperclass();
        // A null superclass resolves the fixed-key class and ends the first pass.
        if (current == null) {
          resolveClass(225573645575907L);
          break;
        }
      }
      current = owner;
      for (;;)
      {
        Class[] interfaces;
        if ((interfaces = current.getInterfaces()) != null) {
          for (int i = 0; i < interfaces.length; i++)
          {
            Method method = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
            if (method != null)
            {
              classCache[index] = method;
              return method;
            }
          }
        }
        if (current.getName().equals("java.lang.Object")) {
          break;
        }
        current = current.getSuperclass();
        if (current == null) {
          current = resolveClass(225573645575907L);
        }
      }
      // Nothing matched in either pass, so the error lists the owner, return type, name and
      // parameter types.
      java.lang.StringBuffer message = new java.lang.StringBuffer();
      message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
      int k = 0;
      while (k < parameterCount)
      {
        message.append(parameterTypes[k].getName());
        k++;
        if (k < parameterCount) {
          message.append(", ");
        }
      }
      message.append(')');
      throw new RuntimeException(message.toString());
    }
    Method resolved = (Method)cached;
    return resolved;
  }
  
  /**
   * The initial target gathers every call argument into an Object[] and passes it, together with
   * lookup, site, name and type, to the handle from invokeBootstrapHandle. explicitCastArguments
   * then adapts that generic signature to the call site's own type.
   */
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type)
  {
    MutableCallSite site = new MutableCallSite(type);
    try
    {
      MethodHandle handle = invokeBootstrapHandle();
      handle = handle.asCollector(Object[].class, type.parameterCount());
      handle = MethodHandles.insertArguments(handle, 0, new Object[] { lookup, site, name, type });
      handle = MethodHandles.explicitCastArguments(handle, type);
      site.setTarget(handle);
      return site;
    }
    catch (Exception exception)
    {
      throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), exception);
    }
  }
  
  /**
   * The trailing argument is the long key. After resolving, the site is relinked so later calls go
   * straight to the member. This first call is still completed by spreading all the arguments, key
   * included, into the new handle.
   */
  private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments)
  {
    try
    {
      long key = ((Long)arguments[(arguments.length - 1)]).longValue();
      MethodHandle handle = resolveHandle(lookup, site, name, type, key);
      
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));
      return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
    }
    catch (Throwable throwable)
    {
      // Rethrows the throwable unchanged, so checked exceptions pass through without wrapping.
      throw rethrow(throwable);
    }
  }
  
  /**
   * The first character of the name selects the operation: 253 gives an instance getter, 66 an
   * instance setter, 198 a static getter and 181 a static setter. For methods, 104 gives a virtual
   * call, 109 a static call, and any other value a special call with the owner as caller.
   * dropArguments appends an ignored long parameter, so the handle accepts the call site's
   * trailing key.
   */
  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key)
  {
    char kind = name.charAt(0);
    Field field = null;
    Method method = null;
    try
    {
      // these kinds access fields, every other kind resolves a method
      if ((kind == 253) || (kind == 66) || (kind == 198) || (kind == 181))
      {
        field = resolveField(key);
        Class owner = field.getDeclaringClass();
        String memberName = field.getName();
        Class fieldType = field.getType();
        MethodHandle handle;
        if (kind == 253) {
          handle = lookup.findGetter(owner, memberName, fieldType);
        } else if (kind == 66) {
          handle = lookup.findSetter(owner, memberName, fieldType);
        } else if (kind == 198) {
          handle = lookup.findStaticGetter(owner, memberName, fieldType);
        } else {
          handle = lookup.findStaticSetter(owner, memberName, fieldType);
        }
        return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[] { Long.TYPE });
      }
      method = resolveMethod(key);
      Class owner = method.getDeclaringClass();
      String memberName = method.getName();
      MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
      MethodHandle handle;
      if (kind == 104) {
        handle = lookup.findVirtual(owner, memberName, methodType);
      } else if (kind == 109) {
        handle = lookup.findStatic(owner, memberName, methodType);
      } else {
        handle = lookup.findSpecial(owner, memberName, methodType, owner);
      }
      return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[] { Long.TYPE });
    }
    catch (Exception exception)
    {
      StringBuilder message = new StringBuilder();
      // The message names the exception class, the member if one was found, and the exception
      // text.
      message.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(exception.toString());
      throw new RuntimeException(message.toString());
    }
  }
  
  /**
   * Matches name, return type and each parameter type by identity, and returns the first match in
   * getDeclaredMethods order, or null if none matches.
   */
  private static Method findDeclaredMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes)
  {
    Method[] methods = type.getDeclaredMethods();
    int i = 0;
    while (i < methods.length)
    {
      Method method = methods[i];
      if ((method.getName().equals(name)) && (method.getReturnType() == returnType))
      {
        Class[] actualTypes = method.getParameterTypes();
        if (actualTypes.length == parameterCount) {
          for (int j = 0;; j++) {
            if (j >= parameterCount) {
              return method;
            }
            if (actualTypes[j] != parameterTypes[j]) {
              break;
            }
          }
        }
      }
      i++;
    }
    return null;
  }
  
  /**
   * Positions refer to slots of indices, not to points directly. The corner must turn left by more
   * than 1e-10; for a=(0,0), b=(1,0), c=(0,1) the cross product is 1, so it passes. A reflex or
   * nearly collinear corner is rejected. The candidate also fails if any other remaining vertex
   * lies inside the triangle or on its edge.
   */
  private boolean isEar(PointList polygon, int previous, int current, int next, int count, int[] indices)
  {
    float ax = polygon.get(indices[previous]).getX();
    float ay = polygon.get(indices[previous]).getY();
    float bx = polygon.get(indices[current]).getX();
    float by = polygon.get(indices[current]).getY();
    float cx = polygon.get(indices[next]).getX();
    float cy = polygon.get(indices[next]).getY();
    if (1.0E-10F > (bx - ax) * (cy - ay) - (by - ay) * (cx - ax)) {
      return false;
    }
    for (int i = 0; i < count; i++) {
      if ((i != previous) && (i != current) && (i != next))
      {
        float px = polygon.get(indices[i]).getX();
        float py = polygon.get(indices[i]).getY();
        if (pointInTriangle(ax, ay, bx, by, cx, cy, px, py)) {
          return false;
        }
      }
    }
    return true;
  }
  
  /**
   * All three edge cross products must be non-negative, so points on the boundary of a
   * counter-clockwise triangle count as inside.
   */
  private boolean pointInTriangle(float ax, float ay, float bx, float by, float cx, float cy, float px, float py)
  {
    return ((cx - bx) * (py - by) - (cy - by) * (px - bx) >= 0.0F) && ((ax - cx) * (py - cy) - (ay - cy) * (px - cx) >= 0.0F) && ((bx - ax) * (py - ay) - (by - ay) * (px - ax) >= 0.0F);
  }
  
  /**
   * Shoelace formula. For the square (0,0), (1,0), (1,1), (0,1) the terms are 0, 0, 1 and 1, so
   * the area is 2 * 0.5 = 1. The result is positive for counter-clockwise order.
   */
  private float signedArea(PointList polygon)
  {
    int count = polygon.size();
    float area = 0.0F;
    int previous = count - 1;
    for (int current = 0; current < count; current++)
    {
      Vec2f previousPoint = polygon.get(previous);
      Vec2f currentPoint = polygon.get(current);
      area += previousPoint.getX() * currentPoint.getY() - currentPoint.getX() * previousPoint.getY();
      previous = current;
    }
    return area * 0.5F;
  }
  
  @Override
  public boolean isReady()
  {
    // closed is set before triangulating, so when triangulation fails, size and sample still read
    // whatever partial output it left.
    closed = true;
    return triangulate(points, triangles);
  }
  
  /**
   * Returns the first declared field with this name and exact type, or null.
   */
  private static Field findDeclaredField(Class type, String name, Class fieldType)
  {
    Field[] fields = type.getDeclaredFields();
    int i = 0;
    while (i < fields.length)
    {
      Field field = fields[i];
      if ((field.getName().equals(name)) && (field.getType() == fieldType)) {
        return field;
      }
      i++;
    }
    return null;
  }
  
  // Decrypts the cached entry selected by the key's top bits, using a mask derived from its lower bits.
  private static int decodeEntry(long key)
  {
    // The top bits of the key give the slot index.
    int index = (int)(key >>> 46);
    if (nameCache[index] != null) {
      return index;
    }
    Object cached = classCache[index];
    if (!(cached instanceof String)) {
      return index;
    }
    int shift;
    // Six bits select a shift amount from the fixed table below.
    switch ((int)(key >>> 42 & 0x3F))
    {
    case 0: 
      shift = 37;
      break;
    case 1: 
      shift = 33;
      break;
    case 2: 
      shift = 24;
      break;
    case 3: 
      shift = 59;
      break;
    case 4: 
      shift = 56;
      break;
    case 5: 
      shift = 18;
      break;
    case 6: 
      shift = 35;
      break;
    case 7: 
      shift = 30;
      break;
    case 8: 
      shift = 22;
      break;
    case 9: 
      shift = 8;
      break;
    case 10: 
      shift = 12;
      break;
    case 11: 
      shift = 6;
      break;
    case 12: 
      shift = 9;
      break;
    case 13: 
      shift = 57;
      break;
    case 14: 
      shift = 63;
      break;
    case 15: 
      shift = 44;
      break;
    case 16: 
      shift = 47;
      break;
    case 17: 
      shift = 43;
      break;
    case 18: 
      shift = 46;
      break;
    case 19: 
      shift = 20;
      break;
    case 20: 
      shift = 48;
      break;
    case 21: 
      shift = 1;
      break;
    case 22: 
      shift = 40;
      break;
    case 23: 
      shift = 31;
      break;
    case 24: 
      shift = 3;
      break;
    case 25: 
      shift = 5;
      break;
    case 26: 
      shift = 28;
      break;
    case 27: 
      shift = 51;
      break;
    case 28: 
      shift = 2;
      break;
    case 29: 
      shift = 61;
      break;
    case 30: 
      shift = 29;
      break;
    case 31: 
      shift = 39;
      break;
    case 32: 
      shift = 23;
      break;
    case 33: 
      shift = 13;
      break;
    case 34: 
      shift = 21;
      break;
    case 35: 
      shift = 0;
      break;
    case 36: 
      shift = 52;
      break;
    case 37: 
      shift = 16;
      break;
    case 38: 
      shift = 62;
      break;
    case 39: 
      shift = 11;
      break;
    case 40: 
      shift = 10;
      break;
    case 41: 
      shift = 27;
      break;
    case 42: 
      shift = 19;
      break;
    case 43: 
      shift = 54;
      break;
    case 44: 
      shift = 60;
      break;
    case 45: 
      shift = 7;
      break;
    case 46: 
      shift = 42;
      break;
    case 47: 
      shift = 32;
      break;
    case 48: 
      shift = 25;
      break;
    case 49: 
      shift = 49;
      break;
    case 50: 
      shift = 36;
      break;
    case 51: 
      shift = 50;
      break;
    case 52: 
      shift = 15;
      break;
    case 53: 
      shift = 38;
      break;
    case 54: 
      shift = 53;
      break;
    case 55: 
      shift = 41;
      break;
    case 56: 
      shift = 34;
      break;
    case 57: 
      shift = 55;
      break;
    case 58: 
      shift = 45;
      break;
    case 59: 
      shift = 58;
      break;
    case 60: 
      shift = 4;
      break;
    case 61: 
      shift = 14;
      break;
    case 62: 
      shift = 26;
      break;
    default: 
      shift = 17;
    }
    
    // Key bits 0 to 41 form six 7-bit groups. Each group is reduced by the shift, wrapping modulo
    // 128, and the six results become a repeating XOR mask.
    int[] mask = new int[6];
    for (int j = 0; j < 6; j++)
    {
      int value = (int)(key >>> 7 * (5 - j) & 0x7F) - shift;
      if (value < 0) {
        value += 128;
      }
      mask[j] = value;
    }
    char[] chars = ((String)cached).toCharArray();
    for (int k = 0; k < chars.length; k++)
    {
      int m = mask[k % mask.length];
      // A zero mask value stops decoding and leaves the remaining characters as they are.
      if (m == 0) {
        break;
      }
      chars[k] = ((char)(chars[k] ^ m));
    }
    // Storing the result makes every later call for this slot return early.
    nameCache[index] = new String(chars);
    return index;
  }
  
  @Override
  public void setOffset(float x, float y)
  {
    Vec2f point = new Vec2f(this, x, y);
    if (!points.contains(point)) {
      // Duplicates are decided by points.contains, so equal points do not create extra vertices.
      points.add(point);
    }
  }
  
  // Ear clipping: vertices are visited in positive-area order and ears are cut off one at a time.
  private boolean triangulate(PointList polygon, PointList output)
  {
    output.clear();
    int n = polygon.size();
    // Fewer than three points give no triangles; the output stays empty and the call returns
    // false.
    if (n < 3) {
      return false;
    }
    int[] indices = new int[n];
    // Indices are arranged so the ear test sees counter-clockwise order; zero or negative area
    // takes the reversed branch.
    float area = signedArea(polygon);
    if (0.0F < area)
    {
      for (int i = 0; i < n; i++) {
        indices[i] = i;
      }
    }
    else
    {
      for (int i = 0; i < n; i++) {
        indices[i] = (n - 1 - i);
      }
    }
    int remaining = n;
    // If 2 × remaining candidate corners pass without finding an ear, triangulation gives up and
    // returns false, keeping the triangles already output.
    int attempts = 2 * remaining;
    
    int triangleCount = 0;
    // Starting at the last position makes the first candidate the corner at slot 0, with
    // neighbours at slots n-1 and 1.
    int current = remaining - 1;
    while (remaining > 2)
    {
      if (0 >= attempts--) {
        return false;
      }
      int previous = current;
      if (remaining <= previous) {
        previous = 0;
      }
      current = previous + 1;
      if (remaining <= current) {
        current = 0;
      }
      int next = current + 1;
      if (remaining <= next) {
        next = 0;
      }
      if (isEar(polygon, previous, current, next, remaining, indices))
      {
        int first = indices[previous];
        int second = indices[current];
        int third = indices[next];
        output.add(polygon.get(first));
        output.add(polygon.get(second));
        output.add(polygon.get(third));
        triangleCount++;
        // Removes the clipped corner by shifting the later slots left, which keeps the remaining
        // vertices in order.
        int target = current;
        for (int source = current + 1; source < remaining; source++)
        {
          indices[target] = indices[source];
          target++;
        }
        remaining--;
        // Each clipped ear resets the budget for the smaller polygon; a square clips two ears and
        // outputs 6 points.
        attempts = 2 * remaining;
      }
    }
    return true;
  }
  
  /**
   * The unchecked cast lets any throwable escape unwrapped. The return type only lets callers
   * write `throw rethrow(t)`.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable)
    throws T
  {
    throw (T) throwable;
  }
  
  /**
   * Holds either a computed value or the LinkageError from computing it, for one slot of cells.
   */
  private static final class CallLinkage
    extends java.lang.Object
  {
    /**
     * Slots 0 and 2 hold the text call sites, slot 1 the text bootstrap handle, and slot 3 the
     * handle that bootstrap forwards to.
     */
    static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray(4);
    final Object value;
    final LinkageError error;
    
    CallLinkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }
    
    static CallLinkage keep(int cell, Object value, LinkageError error)
    {
      // Under a race, the first value stored wins, and every caller receives that stored value.
      cells.compareAndSet(cell, null, new CallLinkage(value, error));
      return (CallLinkage)cells.get(cell);
    }
    
    Object get()
    {
      // A stored failure is rethrown on every call, so it is never retried.
      if (error != null) {
        throw error;
      }
      return value;
    }
    
    /**
     * The bootstrap must return a CallSite whose target type equals arguments[2]. Errors pass
     * through; any other throwable is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (((CallSite)made).getTarget().type().equals(arguments[2])) {
          return made;
        }
        throw new WrongMethodTypeException();
      }
      catch (Error error)
      {
        throw error;
      }
      catch (Throwable thrown)
      {
        throw new BootstrapMethodError(thrown);
      }
    }
    
    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        // Requires a bootstrap that takes at least two parameters, the first being a Lookup. The
        // result is cast through an identity handle of type arguments[2].
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (Error error)
      {
        throw error;
      }
      catch (Throwable thrown)
      {
        throw new BootstrapMethodError(thrown);
      }
    }
    
    static LinkageError failure(ReflectiveOperationException thrown)
    {
      // A LinkageError cause is returned as is. Otherwise the most specific matching error type is
      // chosen, since each later check overrides the general default.
      if ((thrown.getCause() instanceof LinkageError)) {
        return (LinkageError)thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if ((thrown instanceof IllegalAccessException)) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchMethodException)) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchFieldException)) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }
    
    static <T extends Throwable> RuntimeException pass(Throwable thrown)
      throws T
    {
      throw (T) thrown;
    }
  }
  
  /**
   * Fills the lookup tables before any resolver can run.
   */
  static
  {
    initLookupTables();
  }
  
  /**
   * Builds the slot 0 call site on first use, from textBootstrap and the (int, long) → String
   * signature, then invokes its target with the id and key.
   */
  private static String decodeText(int id, long key)
  {
    PolygonTriangulator.CallLinkage linked = PolygonTriangulator.CallLinkage.cells.get(0);
    if (linked == null) {
      try
      {
        linked = PolygonTriangulator.CallLinkage.keep(0, PolygonTriangulator.CallLinkage.site(textBootstrap(), MethodHandles.lookup(), "", textSignature()), null);
      }
      catch (LinkageError error)
      {
        linked = PolygonTriangulator.CallLinkage.keep(0, null, error);
      }
    }
    try
    {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
    }
    catch (Throwable thrown)
    {
      throw PolygonTriangulator.CallLinkage.pass(thrown);
    }
  }
  
  /**
   * Looks up the static bootstrap method of this class with bootstrapSignature once and caches it
   * in slot 1.
   */
  private static MethodHandle textBootstrap()
  {
    PolygonTriangulator.CallLinkage linked = PolygonTriangulator.CallLinkage.cells.get(1);
    if (linked == null) {
      try
      {
        linked = PolygonTriangulator.CallLinkage.keep(1, MethodHandles.lookup().findStatic(PolygonTriangulator.class, "", bootstrapSignature()), null);
      }
      catch (ReflectiveOperationException thrown)
      {
        linked = PolygonTriangulator.CallLinkage.keep(1, null, PolygonTriangulator.CallLinkage.failure(thrown));
      }
      catch (LinkageError error)
      {
        linked = PolygonTriangulator.CallLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType bootstrapSignature()
  {
    java.lang.Class[] parameters = { MethodHandles.Lookup.class, java.lang.String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, parameters);
  }
  
  /**
   * Matches the (int, long) parameters of decodeText and decodeTextAlt.
   */
  private static MethodType textSignature()
  {
    java.lang.Class[] parameters = { Integer.TYPE, Long.TYPE };
    return MethodType.methodType(java.lang.String.class, parameters);
  }
  
  /**
   * Same as decodeText, but it uses slot 2, so its call site is built and cached independently of
   * slot 0.
   */
  private static String decodeTextAlt(int id, long key)
  {
    PolygonTriangulator.CallLinkage linked = PolygonTriangulator.CallLinkage.cells.get(2);
    if (linked == null) {
      try
      {
        linked = PolygonTriangulator.CallLinkage.keep(2, PolygonTriangulator.CallLinkage.site(textBootstrap(), MethodHandles.lookup(), "", textSignature()), null);
      }
      catch (LinkageError error)
      {
        linked = PolygonTriangulator.CallLinkage.keep(2, null, error);
      }
    }
    try
    {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
    }
    catch (Throwable thrown)
    {
      throw PolygonTriangulator.CallLinkage.pass(thrown);
    }
  }
  
  /**
   * Caches in slot 3 the static method that bootstrap forwards to. Its signature, invokeSignature,
   * matches the parameters of invokeLinked.
   */
  private static MethodHandle invokeBootstrapHandle()
  {
    PolygonTriangulator.CallLinkage linked = PolygonTriangulator.CallLinkage.cells.get(3);
    if (linked == null) {
      try
      {
        linked = PolygonTriangulator.CallLinkage.keep(3, MethodHandles.lookup().findStatic(PolygonTriangulator.class, "", invokeSignature()), null);
      }
      catch (ReflectiveOperationException thrown)
      {
        linked = PolygonTriangulator.CallLinkage.keep(3, null, PolygonTriangulator.CallLinkage.failure(thrown));
      }
      catch (LinkageError error)
      {
        linked = PolygonTriangulator.CallLinkage.keep(3, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType invokeSignature()
  {
    java.lang.Class[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, java.lang.String.class, MethodType.class, Object[].class };
    return MethodType.methodType(Object.class, parameters);
  }
}
