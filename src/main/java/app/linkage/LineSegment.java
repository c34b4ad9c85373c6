/*
 * Models a 2D line segment by its start and end points plus a stored direction vector (end minus
 * start), and answers projection, distance, containment and intersection queries against it. Both
 * setters rebuild the direction and squared length together with the endpoints, so projectPoint
 * and the distance and containment queries built on it work from matching data, reusing
 * per-instance scratch points. The rest of the class is a runtime linking layer. toString gets its
 * text pieces through lazily created call sites, whose bootstrap path turns packed long ids into
 * classes, fields and methods via two shared five-slot tables and then into method handles. Linked
 * sites and bootstrap handles are stored once in an atomic array, so concurrent first calls end up
 * with the same result or the same remembered error.
 */
package app.linkage;

import app.Point2;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class LineSegment
  extends Shape2
{
  private Point2 start;
  private Point2 end;
  /**
   * Vector from start to end, rebuilt by both set and setPoints whenever the endpoints change.
   */
  private Point2 direction;
  /**
   * Squared length of direction, recomputed by both setters alongside it.
   */
  private float lengthSquared;
  /**
   * Scratch points reused across calls; projectPoint writes projected and contains and
   * squaredDistanceTo write scratch, so their contents are only meaningful until the next query on
   * this instance.
   */
  private Point2 projected = new Point2(0.0F, 0.0F);
  private Point2 tempW = new Point2(0.0F, 0.0F);
  private Point2 tempQ = new Point2(0.0F, 0.0F);
  private Point2 tempY = new Point2(0.0F, 0.0F);
  private Point2 scratch = new Point2(0.0F, 0.0F);
  private Point2 tempX = new Point2(0.0F, 0.0F);
  private boolean enabled = true;
  private boolean visible = true;
  /**
   * Per-slot state shared by all resolvers: a slot first holds a String and is replaced by the
   * resolved Class, Field or Method on first lookup, so later lookups return the cached object.
   */
  private static final Object[] cache = new Object[5];
  /**
   * Decoded descriptor text for each slot, filled by decodeIndex; a non-null entry means that slot
   * needs no further decoding.
   */
  private static final String[] strings = new String[5];

  static {
    initStrings();
  }
  
  public LineSegment(Point2 start, Point2 end)
  {
    setPoints(start, end);
  }
  
  public LineSegment(float[] start, float[] end)
  {
    setFromArrays(start, end);
  }

  public LineSegment(float x, float y, float dX, float dY, boolean relative) { this(new Point2(x, y), new Point2(x + dX, y + dY)); }
  
  /**
   * Builds a segment from the origin to (dX, dY).
   */
  public LineSegment(float dX, float dY, boolean relativeX, boolean relativeY)
  {
    this(0.0F, 0.0F, dX, dY);
  }
  
  /**
   * Treats (vX, vY) as a vector from the origin, so the segment ends at that point.
   */
  public LineSegment(float vX, float vY) {
    this(vX, vY, true, true);
  }
  
  public LineSegment(float startX, float startY, float endX, float endY)
  {
    this(new Point2(startX, startY), new Point2(endX, endY));
  }
  
  @Override
  public String toString() {
    // The three text pieces come from separately linked call sites, each invoked with its own site
    // number and the same packed id; the endpoints are concatenated between them.
    return linkSite0(1238, 326411389647689L) + this.start + linkSite1(1239, 326411389647689L) + this.end + linkSite2(1240, 326411389647689L);
  }
  
  public float getDirectionLength() {
    return this.direction.lengthSquared();
  }
  
  public float getStartY() {
    return this.start.getY();
  }
  
  public Point2 getEnd() {
    return this.end;
  }
  
  public float getEndX() {
    return this.end.getX();
  }
  
  public float getDirectionY() {
    return this.direction.length();
  }
  
  public float getEndY() {
    return this.end.getY();
  }
  
  /**
   * Parses the slot's descriptor into owner class id, field name and field type id, then searches
   * the owner, its interfaces, and each superclass in turn until java.lang.Object, caching the
   * first match with the exact name and type.
   */
  private static Field resolveField(long id)
  {
    int index = decodeIndex(id);Field resolved;
    if ((cache[index] instanceof String)) {
      String descr = strings[index];
      // Descriptor entries are separated by backspace characters; both class ids are written in
      // base 36 and go back through resolveClass.
      int off = 0;int max = descr.indexOf('\b');
      Class owner = resolveClass(Long.parseLong(descr.substring(off, max), 36));
      off = max;max = descr.indexOf('\b', off + 1);
      String name = descr.substring(off + 1, max);
      off = max;
      Class type = resolveClass(Long.parseLong(descr.substring(off + 1), 36));
      Class c = owner;
      for (;;) {
        Field f = findDeclaredField(c, name, type);
        if (f != null) { cache[index] = f; return f; }
        Class[] intfs = c.getInterfaces();
        if (intfs != null) for (int i = 0; i < intfs.length; i++) {
            f = findFieldInHierarchy(intfs[i], name, type);
            if (f != null) { cache[index] = f; return f; }
          }
        // Reaching Object ends the search; an interface's getSuperclass returns null, so the walk
        // then continues from a class resolved from a fixed id instead of stopping.
        if (c.getName().equals("java.lang.Object")) break;
        c = c.getSuperclass();
        if (c == null) c = resolveClass(258374088578934L);
      }
      StringBuffer sb = new StringBuffer();
      sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
      throw new RuntimeException(sb.toString());
    }
    resolved = (Field)cache[index];
    return resolved;
  }
  
  /**
   * True when projecting pt onto the clamped segment gives a point that Point2.equals judges equal
   * to pt, meaning pt lies on the segment itself rather than just on its line.
   */
  public boolean contains(Point2 pt) {
    projectPoint(pt, this.scratch);
    return pt.equals(this.scratch);
  }
  
  public float getStartX() {
    return this.start.getX();
  }
  
  public Point2 getStart() {
    return this.start;
  }

  /**
   * Writes into dest the closest point of the segment to pt, using the parameter proj =
   * direction·(pt − start) / |direction|². Example: start (0,0), end (4,0), pt (2,3) gives 8/16 =
   * 0.5 and dest (2,0); pt (−1,5) gives −0.25 and dest is start.
   */
  public void projectPoint(Point2 pt, Point2 dest)
  {
    this.projected.set(pt);
    this.projected.subtract(this.start);
    // For a zero-length segment this is 0/0, giving NaN; both comparisons below are then false and
    // dest receives NaN coordinates.
    float proj = this.direction.dot(this.projected) / this.direction.lengthSquared();
    if (proj < 0.0F) {
      dest.set(this.start);
      return;
    }
    if (proj > 1.0F) {
      dest.set(this.end);
      return;
    }
    // Only for proj within [0,1] is the point interpolated along direction.
    dest.x = (this.start.getX() + proj * this.direction.getX());
    dest.y = (this.start.getY() + proj * this.direction.getY());
  }
  
  /**
   * Squared length of the vector from pt to its clamped projection, avoiding a square root;
   * distanceTo takes the root of this.
   */
  public float squaredDistanceTo(Point2 pt)
  {
    projectPoint(pt, this.scratch);
    this.scratch.subtract(pt);
    return this.scratch.lengthSquared();
  }
  
  /**
   * Depth-first search of owner's declared methods and then its interfaces recursively;
   * superclasses are not visited here, resolveMethod walks them.
   */
  private static Method findMethodInHierarchy(Class owner, String name, Class rtype, int size, Class[] ptypes) { Method m = findDeclaredMethod(owner, name, rtype, size, ptypes);
    if (m != null) return m;
    Class[] intfs = owner.getInterfaces();
    if (intfs != null) for (int i = 0; i < intfs.length; i++) {
        m = findMethodInHierarchy(intfs[i], name, rtype, size, ptypes);
        if (m != null) return m;
      }
    return null;
  }
  
  /**
   * Field counterpart of findMethodInHierarchy: the owner's own fields first, then each interface
   * recursively.
   */
  private static Field findFieldInHierarchy(Class owner, String name, Class type) {
    Field f = findDeclaredField(owner, name, type);
    if (f != null) return f;
    Class[] intfs = owner.getInterfaces();
    if (intfs != null) for (int i = 0; i < intfs.length; i++) {
        f = findFieldInHierarchy(intfs[i], name, type);
        if (f != null) return f;
      }
    return null;
  }
  
  /**
   * Loads the class named by the slot's decoded text with Class.forName on first use and stores it
   * in place of the String; any loading failure becomes a RuntimeException carrying the original
   * exception's text.
   */
  private static Class resolveClass(long id) {
    Class resolved = null;
    int index = decodeIndex(id);
    try {
      if ((cache[index] instanceof String)) {
        resolved = Class.forName(strings[index]);
        cache[index] = resolved;
        return resolved;
      }
    } catch (Exception ex) {
      throw new RuntimeException(ex.toString()); }
    resolved = (Class)cache[index];
    return resolved;
  }
  
  @Override
  public boolean isEmpty()
  {
    return false;
  }
  
  /**
   * Precondition: each array holds at least two values, x at index 0 and y at index 1.
   */
  public void setFromArrays(float[] start, float[] end) {
    set(start[0], start[1], end[0], end[1]);
  }
  
  @Override
  public boolean intersects(Shape2 shape)
  {
    // Circles get to run their own test against this segment; every other shape uses the inherited
    // test.
    if ((shape instanceof Circle))
      return shape.intersects(this);
    return super.intersects(shape);
  }
  
  /**
   * Parses a method descriptor (owner id, name, then type ids), resolves each type, and searches
   * first the declared methods of owner and its superclasses, then the interfaces of each class in
   * that chain, caching the first exact match.
   */
  private static Method resolveMethod(long id)
  {
    int index = decodeIndex(id);Method resolved;
    if ((cache[index] instanceof String)) {
      String descr = strings[index];
      int off = 0;int max = descr.indexOf('\b');
      Class owner = resolveClass(Long.parseLong(descr.substring(off, max), 36));
      off = max;max = descr.indexOf('\b', off + 1);
      String name = descr.substring(off + 1, max);
      off = max;
      // the remaining separated entries are the parameter types followed by the return type
      int cnt = -1; do {
        cnt++;
      } while ((max = descr.indexOf('\b', max + 1)) > -1);
      int size = cnt - 1;Class[] ptypes = new Class[size];Class rtype = null;
      max = off + 1;
      // Every entry is parsed into rtype, so after the loop rtype holds the last one, the return
      // type, while earlier ones fill ptypes.
      for (int i = 0; i < cnt; i++) {
        off = max;max = descr.indexOf('\b', max);
        rtype = resolveClass(Long.parseLong(descr.substring(off, max), 36));
        if (i < size) ptypes[i] = rtype;
        max++;
      }
      Class c = owner;
      for (;;) {
        Method m = findDeclaredMethod(c, name, rtype, size, ptypes);
        if (m != null) { cache[index] = m; return m; }
        if (c.getName().equals("java.lang.Object")) break;
        c = c.getSuperclass();
        if (c == null) { resolveClass(258374088578934L); break; }
      }
      // Second pass covers methods inherited only through interfaces, starting again from owner.
      c = owner;
      for (;;) {
        Class[] intfs = c.getInterfaces();
        if (intfs != null) for (int i = 0; i < intfs.length; i++) {
            Method m = findMethodInHierarchy(intfs[i], name, rtype, size, ptypes);
            if (m != null) { cache[index] = m; return m; } }
        if (c.getName().equals("java.lang.Object")) break;
        c = c.getSuperclass();
        if (c == null) { c = resolveClass(258374088578934L);
        }
      }
      // The message lists owner, return type, name and parameter types in the form of a signature.
      StringBuffer sb = new StringBuffer();
      sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(rtype.getName()).append(' ').append(name).append('(');
      for (int i = 0; i < size; i++) {
        sb.append(ptypes[i].getName());
        if (i + 1 < size) sb.append(", ");
      }
      sb.append(')');
      throw new RuntimeException(sb.toString());
    }
    resolved = (Method)cache[index];return resolved;
  }
  
  public float distanceTo(Point2 pt)
  {
    return (float)Math.sqrt(squaredDistanceTo(pt));
  }
  
  /**
   * Precondition: start, end and direction already exist, since this only updates them in place;
   * direction is set to the coordinate difference and its squared length stored.
   */
  public void set(float startX, float startY, float endX, float endY)
  {
    pointsDirty = true;
    this.start.set(startX, startY);
    this.end.set(endX, endY);
    float dX = endX - startX;
    float dY = endY - startY;
    this.direction.set(dX, dY);
    this.lengthSquared = (dX * dX + dY * dY);
  }
  
  /**
   * Matches only fields declared directly on owner, with the exact name and the identical type
   * object.
   */
  private static Field findDeclaredField(Class owner, String name, Class type) { Field[] flds = owner.getDeclaredFields();
    for (Field f : flds) {
      if ((f.getName().equals(name)) && (f.getType() == type)) {
        return f;
      }
    }
    return null;
  }
  
  /**
   * Creates a mutable call site whose first target collects all call arguments into an Object[]
   * and forwards them, together with lookup, site, name and type, to the static method behind
   * bootstrapHandle1; explicitCastArguments fits that to the call's own type.
   */
  private static CallSite bootstrap(MethodHandles.Lookup _lookup, String _name, MethodType _type)
  {
    MutableCallSite _site = new MutableCallSite(_type);
    try {
      _site.setTarget(MethodHandles.explicitCastArguments(
      MethodHandles.insertArguments(
      bootstrapHandle1().asCollector(Object[].class, _type.parameterCount()), 0, new Object[] {_lookup, _site, _name, _type }), _type));
      return _site;
    } catch (Exception ex) {
      throw new RuntimeException("" + " : " + _name + " : " + _type.toString(), ex);
    }
  }
  
  /**
   * Runs on the first call through a site: the last argument is the packed Long id, the resolved
   * handle replaces the site's target so later calls go straight to the member, and this first
   * call is completed by spreading the collected arguments.
   */
  private static Object bootstrapInvoke(MethodHandles.Lookup _lookup, MutableCallSite _site, String _name, MethodType _type, Object[] _args) {
    try {
      MethodHandle mh = createHandle(_lookup, _site, _name, _type, ((Long)_args[(_args.length - 1)]).longValue());
      _site.setTarget(MethodHandles.explicitCastArguments(mh, _type));
      return (Object) mh.asSpreader(Object[].class, _args.length).invoke(_args);
    } catch (Throwable _ex) {
      // rethrow hands the original throwable on unchanged, including checked exceptions.
      throw rethrow(_ex);
    }
  }
  
  // The first character of the name selects the kind of member handle; the trailing id argument is dropped.
  private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite _site, String _name, MethodType type, long id)
  {
    char tag = _name.charAt(0);
    Object constructor = null;
    Field field = null;
    Method method = null;
    try {
      MethodHandle handle;
      // Tags 'c', the other method tags and the default build virtual, static or special method
      // handles; the remaining four tags build instance getter, instance setter, static getter and
      // static setter handles for a resolved field.
      if (tag != '\u00ee' && tag != 'L' && tag != 'R' && tag != 'm') {
        method = resolveMethod(id);
        Class owner = method.getDeclaringClass();
        String name = method.getName();
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (tag == 'c') {
          handle = lookup.findVirtual(owner, name, methodType);
        } else if (tag == '\u00f3') {
          handle = lookup.findStatic(owner, name, methodType);
        } else {
          handle = lookup.findSpecial(owner, name, methodType, owner);
        }
      } else {
        field = resolveField(id);
        Class owner = field.getDeclaringClass();
        String name = field.getName();
        Class fieldType = field.getType();
        if (tag == '\u00ee') {
          handle = lookup.findGetter(owner, name, fieldType);
        } else if (tag == 'L') {
          handle = lookup.findSetter(owner, name, fieldType);
        } else if (tag == 'R') {
          handle = lookup.findStaticGetter(owner, name, fieldType);
        } else {
          handle = lookup.findStaticSetter(owner, name, fieldType);
        }
      }
      // The id occupies the last position of the call type, so removing it there makes the
      // handle's parameters line up with the rest of the call.
      return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
    } catch (Exception e) {
      StringBuilder sb = new StringBuilder();
      sb.append(e.getClass().getName()).append(" : ")
          .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
          .append(" : ").append(e.toString());
      throw new RuntimeException(sb.toString());
    }
  }
  
  /**
   * A method matches only if name, return type and every parameter type are identical in order and
   * count; only methods declared on owner itself are checked.
   */
  private static Method findDeclaredMethod(Class owner, String name, Class rtype, int size, Class[] ptypes) {
    Method[] mtds = owner.getDeclaredMethods();
    for (Method m : mtds) {
      if ((m.getName().equals(name)) && (m.getReturnType() == rtype)) {
        Class[] mptypes = m.getParameterTypes();
        if (mptypes.length == size) {
          int i = 0;
          for (; i < size; i++) {
            if (mptypes[i] != ptypes[i]) break;
          }
          if (i == size) return m;
        }
      }
    }
    return null;
  }
  
  /**
   * Existing start and end objects are reused and created only on the first call; direction is a
   * fresh point each time, built as end minus start, and its squared length cached.
   */
  public void setPoints(Point2 start, Point2 end)
  {
    pointsDirty = true;
    if (this.start == null)
      this.start = new Point2();
    this.start.set(start);
    if (this.end == null)
      this.end = new Point2();
    this.end.set(end);
    this.direction = new Point2(end);
    this.direction.subtract(start);
    this.lengthSquared = this.direction.lengthSquared();
  }

  @Override
  public Shape2 transform(AffineTransform t)
  {
    // Builds the inherited points array as (startX, startY, endX, endY), transforms its two points
    // into pts, and returns a new segment rather than changing this one.
    float[] pts = new float[4];
    createPoints();
    t.transformPoints(this.points, 0, pts, 0, 2);
    return new LineSegment(pts[0], pts[1], pts[2], pts[3]);
  }
  
  /**
   * Solves start + t·(this direction) = ls.start + u·(ls direction) for t and u by Cramer's rule.
   * Example: (0,0)→(2,2) against (0,2)→(2,0) gives delta −8, t = u = 0.5 and outPt (1,1).
   */
  public boolean intersectWith(LineSegment ls, boolean bounded, Point2 outPt)
  {
    float deltaX = this.end.getX() - this.start.getX();
    float lsDeltaX = ls.end.getX() - ls.start.getX();
    float deltaY = this.end.getY() - this.start.getY();
    float lsDeltaY = ls.end.getY() - ls.start.getY();
    float delta = lsDeltaY * deltaX - lsDeltaX * deltaY;
    
    // A zero determinant means the segments are parallel or collinear; no single crossing point
    // exists and outPt is left untouched.
    if (delta == 0.0F) {
      return false;
    }
    float thisRatio = (lsDeltaX * (this.start.getY() - ls.start.getY()) - lsDeltaY * (this.start.getX() - ls.start.getX())) / delta;
    float otherRatio = (deltaX * (this.start.getY() - ls.start.getY()) - deltaY * (this.start.getX() - ls.start.getX())) / delta;
    
    // With bounded set, both parameters must lie in [0,1], so the crossing must fall on both
    // segments and not merely on their extended lines.
    if ((bounded) && ((thisRatio < 0.0F) || (thisRatio > 1.0F) || (otherRatio < 0.0F) || (otherRatio > 1.0F))) {
      return false;
    }
    
    // The point is computed along this segment using t; outPt is written only when true is
    // returned.
    outPt.set(this.start.getX() + thisRatio * (this.end.getX() - this.start.getX()), this.start.getY() + thisRatio * (this.end.getY() - this.start.getY()));
    
    return true;
  }
  
  /**
   * Allocates a fresh result point and returns null when intersectWith finds no crossing under the
   * bounded setting.
   */
  public Point2 intersectionPoint(LineSegment l, boolean bounded) {
    Point2 outPt = new Point2();
    if (!intersectWith(l, bounded, outPt)) {
      return null;
    }
    return outPt;
  }
  
  /**
   * Treats both segments as infinite lines, so only parallel lines give null.
   */
  public Point2 intersectionPointUnbounded(LineSegment l) {
    return intersectionPoint(l, false);
  }
  
  // Decodes the cached descriptor string at the index packed into the top bits of the id.
  private static int decodeIndex(long id) {
    // The top bits of the id select the slot in the five-entry tables.
    int index = (int)(id >>> 46);
    // Slots already decoded, or whose cache entry is no longer a String, are returned without
    // change.
    if (strings[index] != null) return index;
    if (!(cache[index] instanceof String)) return index;
    int baseOff = 0;
    // Bits 42 to 47 select a base offset that is subtracted from each key below.
    switch ((int)(id >>> 42 & 0x3F)) {
    case 0:  baseOff = 32; break;
    case 1:  baseOff = 48; break;
    case 2:  baseOff = 27; break;
    case 3:  baseOff = 12; break;
    case 4:  baseOff = 55; break;
    case 5:  baseOff = 37; break;
    case 6:  baseOff = 4; break;
    case 7:  baseOff = 34; break;
    case 8:  baseOff = 10; break;
    case 9:  baseOff = 3; break;
    case 10:  baseOff = 15; break;
    case 11:  baseOff = 18; break;
    case 12:  baseOff = 57; break;
    case 13:  baseOff = 44; break;
    case 14:  baseOff = 43; break;
    case 15:  baseOff = 7; break;
    case 16:  baseOff = 30; break;
    case 17:  baseOff = 29; break;
    case 18:  baseOff = 63; break;
    case 19:  baseOff = 62; break;
    case 20:  baseOff = 0; break;
    case 21:  baseOff = 61; break;
    case 22:  baseOff = 23; break;
    case 23:  baseOff = 24; break;
    case 24:  baseOff = 28; break;
    case 25:  baseOff = 8; break;
    case 26:  baseOff = 26; break;
    case 27:  baseOff = 11; break;
    case 28:  baseOff = 21; break;
    case 29:  baseOff = 39; break;
    case 30:  baseOff = 20; break;
    case 31:  baseOff = 53; break;
    case 32:  baseOff = 5; break;
    case 33:  baseOff = 45; break;
    case 34:  baseOff = 52; break;
    case 35:  baseOff = 17; break;
    case 36:  baseOff = 60; break;
    case 37:  baseOff = 46; break;
    case 38:  baseOff = 54; break;
    case 39:  baseOff = 38; break;
    case 40:  baseOff = 2; break;
    case 41:  baseOff = 36; break;
    case 42:  baseOff = 50; break;
    case 43:  baseOff = 1; break;
    case 44:  baseOff = 41; break;
    case 45:  baseOff = 31; break;
    case 46:  baseOff = 51; break;
    case 47:  baseOff = 16; break;
    case 48:  baseOff = 22; break;
    case 49:  baseOff = 13; break;
    case 50:  baseOff = 25; break;
    case 51:  baseOff = 58; break;
    case 52:  baseOff = 59; break;
    case 53:  baseOff = 56; break;
    case 54:  baseOff = 14; break;
    case 55:  baseOff = 6; break;
    case 56:  baseOff = 33; break;
    case 57:  baseOff = 35; break;
    case 58:  baseOff = 47; break;
    case 59:  baseOff = 19; break;
    case 60:  baseOff = 40; break;
    case 61:  baseOff = 42; break;
    case 62:  baseOff = 49; break;
    default:  baseOff = 9; break;
    }
    
    // Bits 0 to 41 hold six 7-bit fields, most significant first; each minus the base, wrapped
    // into 0..127, becomes one key. Example: a field of 40 with base 34 gives key 6, a field of 10
    // gives −24 + 128 = 104.
    int[] offsets = new int[6];
    for (int i = 0; i < offsets.length; i++) {
      offsets[i] = ((int)(id >>> 7 * (5 - i) & 0x7F) - baseOff);
      if (offsets[i] < 0) offsets[i] += 128;
    }
    char[] carr = ((String)cache[index]).toCharArray();
    for (int i = 0; i < carr.length; i++) {
      int off = offsets[(i % offsets.length)];
      // Keys cycle over the characters; a zero key stops the pass and leaves the remaining
      // characters as they are.
      if (off == 0) break;
      carr[i] = ((char)(carr[i] ^ off));
    }
    // Only strings receives the result; cache keeps its String until a resolver replaces it with
    // the resolved object.
    strings[index] = new String(carr);
    return index;
  }
  
  private static void initStrings() {
    cache[0] = "";
    // Slot 1 starts already resolved to the primitive int class with its text present, so
    // resolveClass returns it without a lookup.
    cache[1] = Integer.TYPE;strings[1] = "java/lang/Integer";
    cache[2] = "";
    cache[3] = "";
    cache[4] = ""; }

  @Override
  public float getMinX() { return getStartX(); }
  
  @Override
  public float getMinY()
  {
    return getStartY();
  }
  
  /**
   * Layout consumed by transform: start x, start y, end x, end y.
   */
  @Override
  protected void createPoints() { this.points = new float[4];
    this.points[0] = getStartX();
    this.points[1] = getStartY();
    this.points[2] = getEndX();
    this.points[3] = getEndY();
  }
  
  public float getDeltaY() {
    return this.end.getY() - this.start.getY();
  }

  public float getDeltaX()
  {
    return this.end.getX() - this.start.getX();
  }
  
  /**
   * Unchecked generic cast lets any throwable pass through without being wrapped; the declared
   * return type only lets callers write throw.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }
  
  /**
   * Lazily links the call site stored in cell 0 through bootstrapHandle0 with the name and the
   * (int, long) to String type; a LinkageError while linking is stored so every later call
   * rethrows that same error.
   */
  private static String linkSite0(int _site, long _sig) { CallSiteLinker _cell = (CallSiteLinker)CallSiteLinker.cells.get(0);
    if (_cell == null) {
      try {
        Object[] oarr = { MethodHandles.lookup(), "", siteType() };
        _cell = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle0(), oarr), null);
      } catch (LinkageError le) {
        _cell = CallSiteLinker.keep(0, null, le);
      }
    }
    try {
      // invokeExact needs the exact static types (int, long) returning String, matching siteType.
      return (String)((CallSite)_cell.get()).getTarget().invokeExact(_site, _sig);
    } catch (Throwable _t) {
      throw CallSiteLinker.pass(_t); }
  }
  
  /**
   * Looks up and caches in cell 1 a static method of this class with the bootstrap type;
   * reflective failures are converted by failure and cached like any other linkage error.
   */
  private static MethodHandle bootstrapHandle0()
  {
    CallSiteLinker linker = (CallSiteLinker)CallSiteLinker.cells.get(1);
    if (linker == null) {
      try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        MethodType type = bootstrapType0();
        MethodHandle target = lookup.findStatic(LineSegment.class, "", type);
        linker = CallSiteLinker.keep(1, target, null);
      } catch (ReflectiveOperationException ex) {
        linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(ex));
      } catch (LinkageError le) {
        linker = CallSiteLinker.keep(1, null, le);
      }
    }
    return (MethodHandle)linker.get();
  }
  
  private static MethodType bootstrapType0()
  {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }
  
  /**
   * Call type shared by all three toString sites: site number and packed id in, text out.
   */
  private static MethodType siteType()
  {
    return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
  }
  
  /**
   * Same linking as linkSite0, kept in cell 2.
   */
  private static String linkSite1(int _site, long _sig) { CallSiteLinker _cell = (CallSiteLinker)CallSiteLinker.cells.get(2);
    if (_cell == null) {
      try {
        Object[] oarr = { MethodHandles.lookup(), "", siteType() };
        _cell = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle0(), oarr), null);
      } catch (LinkageError le) {
        _cell = CallSiteLinker.keep(2, null, le);
      }
    }
    try {
      return (String)((CallSite)_cell.get()).getTarget().invokeExact(_site, _sig);
    } catch (Throwable _t) {
      throw CallSiteLinker.pass(_t); }
  }
  
  /**
   * Same linking as linkSite0, kept in cell 3.
   */
  private static String linkSite2(int _site, long _sig) { CallSiteLinker _cell = (CallSiteLinker)CallSiteLinker.cells.get(3);
    if (_cell == null) {
      try {
        Object[] oarr = { MethodHandles.lookup(), "", siteType() };
        _cell = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle0(), oarr), null);
      } catch (LinkageError le) {
        _cell = CallSiteLinker.keep(3, null, le);
      }
    }
    try {
      return (String)((CallSite)_cell.get()).getTarget().invokeExact(_site, _sig);
    } catch (Throwable _t) {
      throw CallSiteLinker.pass(_t); }
  }
  
  /**
   * Cell 4 caches the handle to the method receiving the collected call arguments from bootstrap;
   * its type is given by bootstrapType1.
   */
  private static MethodHandle bootstrapHandle1()
  {
    CallSiteLinker linker = (CallSiteLinker)CallSiteLinker.cells.get(4);
    if (linker == null) {
      try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        MethodType type = bootstrapType1();
        MethodHandle target = lookup.findStatic(LineSegment.class, "", type);
        linker = CallSiteLinker.keep(4, target, null);
      } catch (ReflectiveOperationException ex) {
        linker = CallSiteLinker.keep(4, null, CallSiteLinker.failure(ex));
      } catch (LinkageError le) {
        linker = CallSiteLinker.keep(4, null, le);
      }
    }
    return (MethodHandle)linker.get();
  }
  
  private static MethodType bootstrapType1()
  {
    return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
  }
  
  /**
   * Write-once holder for either a linked value or the LinkageError raised while linking it, kept
   * in one of five atomic cells.
   */
  private static final class CallSiteLinker {
    static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(5);
    final Object value;
    final LinkageError error;
    
    CallSiteLinker(Object value, LinkageError error) { this.value = value;
      this.error = error; }
    
    static CallSiteLinker keep(int i, Object value, LinkageError error) {
      // Only the first non-null entry for a cell is kept; losing racers discard theirs and get
      // back the stored winner.
      cells.compareAndSet(i, null, new CallSiteLinker(value, error));
      return (CallSiteLinker)cells.get(i);
    }
    
    /**
     * A stored error is rethrown on every access rather than retrying the link.
     */
    Object get() {
      if (this.error != null) throw this.error;
      return this.value;
    }
    
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T
    {
      throw (T) t;
    }
    
    static Object constant(MethodHandle mh, Object... args) {
      try {
        if ((mh.type().parameterCount() < 2) || (mh.type().parameterType(0) != MethodHandles.Lookup.class))
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class)args[2]).invoke(mh.invokeWithArguments(args));
      } catch (Error err) {
        throw err;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    
    /**
     * Runs a bootstrap method and checks that it produced a CallSite whose target type equals the
     * requested type in args[2]; Errors propagate as they are and any other throwable is wrapped
     * in BootstrapMethodError.
     */
    static Object site(MethodHandle mh, Object... args) {
      try {
        Object result = mh.invokeWithArguments(args);
        if (!(result instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite)result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return result;
      } catch (Error err) {
        throw err;
      } catch (Throwable t) { throw new BootstrapMethodError(t);
      }
    }
    
    /**
     * Maps a reflective exception to the matching LinkageError: access, missing method and missing
     * field get their own error types, anything else becomes IncompatibleClassChangeError, and a
     * cause that is already a LinkageError is returned directly.
     */
    static LinkageError failure(ReflectiveOperationException ex) {
      if ((ex.getCause() instanceof LinkageError))
        return (LinkageError)ex.getCause();
      LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
      if ((ex instanceof IllegalAccessException))
        err = new IllegalAccessError(ex.getMessage());
      if ((ex instanceof NoSuchMethodException))
        err = new NoSuchMethodError(ex.getMessage());
      if ((ex instanceof NoSuchFieldException))
        err = new NoSuchFieldError(ex.getMessage());
      err.initCause(ex.getCause() == null ? ex : ex.getCause());
      return err;
    }
  }
}
