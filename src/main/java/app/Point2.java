/*
 * A mutable two-dimensional float vector with in-place arithmetic, copying operations and an angle
 * in degrees measured from the positive x axis. Most operations change the receiver and return it
 * so calls can be chained; copy-style methods build a new instance instead. toString takes its
 * fixed text pieces from four call sites that are linked lazily through a bootstrap handle and
 * kept in a shared atomic cell array, so the first outcome of each link, value or error, is reused
 * on every later call. A reflective layer turns long keys into slots of two static tables, decodes
 * each slot's entry once, and resolves classes, fields and methods into method handles that are
 * cached per slot.
 */
package app;

import app.linkage.*;

import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Instances are not thread-safe: fields are public and every mutator writes them without
 * synchronization.
 */
public class Point2 implements Serializable {
   /**
    * Deserialization checks this value against the stream, so changing it breaks reading
    * previously serialized points.
    */
   private static final long serialVersionUID = 1339934L;
   /**
    * Both coordinates are public and mutable, and equals and hashCode read them, so a point
    * mutated while it sits in a hash-based collection can no longer be found there.
    */
   public float x;
   public float y;

   public Point2(float x, float y) {
      super();
      this.x = x;
      this.y = y;
   }

   /**
    * Copies the coordinates through the getters; a null argument throws NullPointerException.
    */
   public Point2(Point2 other) {
      this(other.getX(), other.getY());
   }

   /**
    * Starts from the unit vector (1, 0) so that setAngle, which keeps the current length, produces
    * a vector of length 1 pointing at the given angle in degrees.
    */
   public Point2(double angle) {
      super();
      this.x = 1.0F;
      this.y = 0.0F;
      this.setAngle(angle);
   }

   /**
    * Reads only indices 0 and 1; a shorter array throws ArrayIndexOutOfBoundsException and extra
    * elements are ignored.
    */
   public Point2(float[] coords) {
      super();
      this.x = coords[0];
      this.y = coords[1];
   }

   public Point2() {
      super();
   }

   @Override
   public strictfp boolean equals(Object obj) {
      if (obj instanceof Point2) {
         Point2 other = (Point2)obj;
         // Uses float ==, so 0.0 and -0.0 compare equal and a point with a NaN coordinate is never
         // equal to any point, itself included.
         return other.x == this.x && other.y == this.y;
      } else {
         return false;
      }
   }

   public strictfp float getX() {
      return this.x;
   }

   public strictfp float getY() {
      return this.y;
   }

   @Override
   public strictfp String toString() {
      return stringSite0(161, 342101226930799L) + this.x + stringSite1(162, 342101226930799L) + this.y + stringSite2(
            163,
            342101226930799L
         )
         + this.length()
         + stringSite3(164, 342101226930799L);
   }

   @Override
   public strictfp int hashCode() {
      // Casting truncates toward zero, so (2.7, 1.2) and (2.1, 1.9) both hash from (2, 1); equal
      // points always give the same hash because equal floats truncate to the same int.
      return 997 * (int)this.x ^ 991 * (int)this.y;
   }

   public strictfp Point2 copy() {
      return new Point2(this.x, this.y);
   }

   /**
    * Works on a copy, so the receiver keeps its length; a zero vector comes back as a zero vector
    * because normalize leaves it untouched.
    */
   public strictfp Point2 normalizedCopy() {
      Point2 result = this.copy();
      result.normalize();
      return result;
   }

   /**
    * Rotates a quarter turn counterclockwise: (1, 0) becomes (-0.0, 1) and (0, 1) becomes (-1, 0).
    */
   public strictfp Point2 perpendicular() {
      return new Point2(-this.y, this.x);
   }

   public strictfp Point2 negatedCopy() {
      return new Point2(-this.x, -this.y);
   }

   /**
    * Writes factor times axis into result, where factor is axis dot this; for (3, 4) onto axis (1,
    * 0) that gives (3, 0). With a non-unit axis the output is scaled by the axis's squared length.
    * The factor is computed before either write, so result may be this or axis.
    */
   public strictfp void projectOnto(Point2 axis, Point2 result) {
      float factor = axis.dot(this);
      result.x = factor * axis.getX();
      result.y = factor * axis.getY();
   }

   /**
    * Example: from (1, 1) to (4, 5) the differences are 3 and 4, giving 25.
    */
   public strictfp float distanceSquared(Point2 other) {
      float dx = other.getX() - this.getX();
      float dy = other.getY() - this.getY();
      return dx * dx + dy * dy;
   }

   public strictfp float distance(Point2 other) {
      // The squared distance is formed in float and only the square root is taken in double, so
      // very large coordinates can overflow to infinity before the root.
      return (float)Math.sqrt((double)this.distanceSquared(other));
   }

   /**
    * Unlike the other set overloads this one returns nothing, so it cannot be chained.
    */
   public strictfp void set(Point2 other) {
      this.set(other.getX(), other.getY());
   }

   public strictfp Point2 set(float x, float y) {
      this.x = x;
      this.y = y;
      return this;
   }

   /**
    * Reads only indices 0 and 1 of the array, like the array constructor.
    */
   public strictfp Point2 set(float[] coords) {
      return this.set(coords[0], coords[1]);
   }

   public strictfp Point2 negate() {
      this.x = -this.x;
      this.y = -this.y;
      return this;
   }

   /**
    * Like add, negate and scale, this changes the receiver in place and returns it for chaining.
    */
   public strictfp Point2 subtract(Point2 other) {
      this.x -= other.getX();
      this.y -= other.getY();
      return this;
   }

   public strictfp Point2 add(Point2 other) {
      this.x += other.getX();
      this.y += other.getY();
      return this;
   }

   public strictfp Point2 scale(float factor) {
      this.x *= factor;
      this.y *= factor;
      return this;
   }

   /**
    * A zero-length vector is returned unchanged instead of being divided by zero into NaN;
    * otherwise (3, 4) with length 5 becomes (0.6, 0.8).
    */
   public strictfp Point2 normalize() {
      float length = this.length();
      if (length == 0.0F) {
         return this;
      } else {
         this.x /= length;
         this.y /= length;
         return this;
      }
   }

   /**
    * Adds to the current angle and lets setAngle fold the sum into range while keeping the length;
    * a zero vector stays zero because its length is zero.
    */
   public strictfp Point2 rotateBy(double degrees) {
      this.setAngle(this.angle() + degrees);
      return this;
   }

   public strictfp Point2 subtractAngle(double degrees) {
      this.setAngle(this.angle() - degrees);
      return this;
   }

   public strictfp double angle() {
      // atan2 returns radians in the range -pi to pi, so the degrees here lie between -180 and
      // 180.
      double degrees = StrictMath.toDegrees(StrictMath.atan2((double)this.y, (double)this.x));
      if (degrees < -360.0 || degrees > 360.0) {
         degrees %= 360.0;
      }

      // Moves negative angles into the upper half of the circle: the vector (0, -1) gives -90,
      // which becomes 270.
      if (degrees < 0.0) {
         degrees = 360.0 + degrees;
      }

      return degrees;
   }

   /**
    * Rebuilds both coordinates from the current length and the new angle, so only the direction
    * changes.
    */
   public strictfp void setAngle(double degrees) {
      // Angles beyond one full turn are reduced with the remainder, which keeps the sign: 450
      // becomes 90 and -450 becomes -90, which the next step turns into 270.
      if (degrees < -360.0 || degrees > 360.0) {
         degrees %= 360.0;
      }

      if (degrees < 0.0) {
         degrees = 360.0 + degrees;
      }

      double current = this.angle();
      if (degrees < -360.0 || degrees > 360.0) {
         current %= 360.0;
      }

      if (degrees < 0.0) {
         current = 360.0 + current;
      }

      // The length is read before x and y are overwritten, because the new coordinates are built
      // from it.
      float length = this.length();
      // Trig.cos and Trig.sin receive the angle in radians and their double results are narrowed
      // to float before scaling.
      this.x = length * (float)Trig.cos(StrictMath.toRadians(degrees));
      this.y = length * (float)Trig.sin(StrictMath.toRadians(degrees));
   }

   public strictfp float dot(Point2 other) {
      return this.x * other.getX() + this.y * other.getY();
   }

   public strictfp float lengthSquared() {
      return this.x * this.x + this.y * this.y;
   }

   /**
    * The square root is taken in double and narrowed back to float; for (3, 4) this is 25 then 5.
    */
   public strictfp float length() {
      return (float)Math.sqrt((double)this.lengthSquared());
   }

   /**
    * Each slot holds either a String entry still to be resolved or the resolved Class, Field or
    * Method once a resolver has replaced it.
    */
   private static final Object[] cache = new Object[5];
   /**
    * Holds the decoded text of each slot; a non-null value tells decodeEntry that the slot needs
    * no further decoding.
    */
   private static final String[] lookupNames = new String[5];

   /**
    * Its parameters and return type match bootstrapType. Builds a mutable call site whose first
    * target collects every call argument into an Object array and passes it, after the lookup, the
    * site itself, the name and the type, to the handle from invokeBootstrapHandle.
    */
   private static CallSite makeCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         // asCollector gathers exactly as many trailing arguments as the site type declares, so
         // the array length equals the site's parameter count.
         MethodHandle collector = invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount());
         MethodHandle target = MethodHandles.insertArguments(collector, 0, new Object[]{lookup, site, name, type});
         // explicitCastArguments converts the collector's Object return and argument types to the
         // site's exact type, which setTarget requires.
         target = MethodHandles.explicitCastArguments(target, type);
         site.setTarget(target);
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   /**
    * Its parameter list and return type match invokeSiteType. Runs on a site's first call: the
    * last argument must be a Long key that names the member to bind.
    */
   private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
      try {
         MethodHandle handle = resolveHandle(lookup, site, name, type, (Long)args[args.length - 1]);
         // Retargets the site so later calls go straight to the resolved member instead of through
         // this method again.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // The current call still has to be answered, so the resolved handle is invoked once here
         // with the collected arguments spread back out.
         return handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable thrown) {
         // rethrow throws the original throwable unchanged, so checked exceptions from the target
         // reach the caller without being wrapped.
         throw rethrow(thrown);
      }
   }

   // The first character of the name selects the kind of member handle to look up.
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      Method method = null;
      Field field = null;

      try {
         MethodHandle handle;
         // The char value 200 and the letters n, w and O select field handles; every other first
         // character selects a method handle.
         if (kind != 200 && kind != 'n' && kind != 'w' && kind != 'O') {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            // m binds a virtual method and H a static one; any other method kind is bound with
            // findSpecial using the owner as caller class, which needs a lookup with private
            // access to that owner.
            if (kind == 'm') {
               handle = lookup.findVirtual(owner, memberName, methodType);
            } else if (kind == 'H') {
               handle = lookup.findStatic(owner, memberName, methodType);
            } else {
               handle = lookup.findSpecial(owner, memberName, methodType, owner);
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            // 200 binds an instance getter, n an instance setter, w a static getter, and any other
            // field kind, O here, a static setter.
            if (kind == 200) {
               handle = lookup.findGetter(owner, memberName, fieldType);
            } else if (kind == 'n') {
               handle = lookup.findSetter(owner, memberName, fieldType);
            } else if (kind == 'w') {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }
         }

         // Every site passes the long key as its last argument, so that position gets a dropped
         // long parameter and the bound member never sees the key.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{long.class});
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         // The message names the field if one was resolved, else the method, else a placeholder,
         // followed by the exception's own text.
         message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   // Decodes the table entry selected by the key in place and returns its slot.
   private static int decodeEntry(long key) {
      // The top 18 bits of the key give the slot, which must be below the five-entry table size or
      // the array access throws.
      int slot = (int)(key >>> 46);
      if (lookupNames[slot] != null) {
         return slot;
      } else {
         Object cached = cache[slot];
         // A slot whose cache entry is no longer a String was already resolved, or was preset by
         // initTables, so there is nothing to decode.
         if (!(cached instanceof String)) {
            return slot;
         } else {
            int shift = 0;
            // Bits 42 to 47 of the key pick one of 64 shift amounts; the value 63 falls to the
            // default branch.
            switch((int)(key >>> 42 & 63L)) {
               case 0:
                  shift = 48;
                  break;
               case 1:
                  shift = 56;
                  break;
               case 2:
                  shift = 17;
                  break;
               case 3:
                  shift = 14;
                  break;
               case 4:
                  shift = 36;
                  break;
               case 5:
                  shift = 18;
                  break;
               case 6:
                  shift = 37;
                  break;
               case 7:
                  shift = 12;
                  break;
               case 8:
                  shift = 21;
                  break;
               case 9:
                  shift = 27;
                  break;
               case 10:
                  shift = 24;
                  break;
               case 11:
                  shift = 63;
                  break;
               case 12:
                  shift = 35;
                  break;
               case 13:
                  shift = 31;
                  break;
               case 14:
                  shift = 34;
                  break;
               case 15:
                  shift = 8;
                  break;
               case 16:
                  shift = 5;
                  break;
               case 17:
                  shift = 62;
                  break;
               case 18:
                  shift = 49;
                  break;
               case 19:
                  shift = 57;
                  break;
               case 20:
                  shift = 41;
                  break;
               case 21:
                  shift = 60;
                  break;
               case 22:
                  shift = 9;
                  break;
               case 23:
                  shift = 3;
                  break;
               case 24:
                  shift = 50;
                  break;
               case 25:
                  shift = 19;
                  break;
               case 26:
                  shift = 23;
                  break;
               case 27:
                  shift = 40;
                  break;
               case 28:
                  shift = 52;
                  break;
               case 29:
                  shift = 38;
                  break;
               case 30:
                  shift = 15;
                  break;
               case 31:
                  shift = 42;
                  break;
               case 32:
                  shift = 29;
                  break;
               case 33:
                  shift = 46;
                  break;
               case 34:
                  shift = 61;
                  break;
               case 35:
                  shift = 6;
                  break;
               case 36:
                  shift = 22;
                  break;
               case 37:
                  shift = 44;
                  break;
               case 38:
                  shift = 51;
                  break;
               case 39:
                  shift = 55;
                  break;
               case 40:
                  shift = 0;
                  break;
               case 41:
                  shift = 26;
                  break;
               case 42:
                  shift = 47;
                  break;
               case 43:
                  shift = 4;
                  break;
               case 44:
                  shift = 53;
                  break;
               case 45:
                  shift = 30;
                  break;
               case 46:
                  shift = 7;
                  break;
               case 47:
                  shift = 59;
                  break;
               case 48:
                  shift = 1;
                  break;
               case 49:
                  shift = 54;
                  break;
               case 50:
                  shift = 20;
                  break;
               case 51:
                  shift = 43;
                  break;
               case 52:
                  shift = 16;
                  break;
               case 53:
                  shift = 2;
                  break;
               case 54:
                  shift = 11;
                  break;
               case 55:
                  shift = 13;
                  break;
               case 56:
                  shift = 10;
                  break;
               case 57:
                  shift = 58;
                  break;
               case 58:
                  shift = 33;
                  break;
               case 59:
                  shift = 39;
                  break;
               case 60:
                  shift = 45;
                  break;
               case 61:
                  shift = 32;
                  break;
               case 62:
                  shift = 28;
                  break;
               default:
                  shift = 25;
            }

            int[] keys = new int[6];

            for(int i = 0; i < keys.length; ++i) {
               // Splits the low 42 bits into six 7-bit groups, most significant first, and
               // subtracts the shift modulo 128: a group of 5 with a shift of 20 gives 113.
               int value = (int)(key >>> 7 * (5 - i) & 127L) - shift;
               if (value < 0) {
                  value += 128;
               }

               keys[i] = value;
            }

            char[] chars = ((String)cached).toCharArray();

            for(int i = 0; i < chars.length; ++i) {
               int mask;
               // The six values are applied cyclically across the characters, and a zero value
               // stops decoding at that character, leaving the rest as stored.
               if ((mask = keys[i % keys.length]) == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ mask);
            }

            // Storing the decoded text marks the slot as decoded, so a second call with the same
            // slot returns early at the check above.
            lookupNames[slot] = new String(chars);
            return slot;
         }
      }
   }

   /**
    * Resolves a slot to a Class, replacing its String entry with the loaded class so later calls
    * return it directly.
    */
   private static Class resolveClass(long key) {
      Class resolved = null;
      int slot = decodeEntry(key);
      Object cached = cache[slot];
      Exception failure;
      if (cached instanceof String) {
         try {
            String className = lookupNames[slot];
            // Class.forName cannot load primitive types, which is why initTables presets the int
            // slot with a Class instead of a String.
            resolved = Class.forName(className);
            cache[slot] = resolved;
            return resolved;
         } catch (Exception e) {
            failure = e;
         }

         // Only the exception's text is kept in the RuntimeException; the original exception is
         // not attached as its cause.
         throw new RuntimeException(failure.toString());
      } else {
         return (Class)cached;
      }
   }

   /**
    * The decoded entry holds three parts split by the backspace character: the base-36 key of the
    * owner class, the field name, and the base-36 key of the field type running to the end.
    */
   private static Field resolveField(long key) {
      int slot = decodeEntry(key);
      Object cached = cache[slot];
      if (!(cached instanceof String)) {
         return (Field)cached;
      } else {
         String entry = lookupNames[slot];
         int start = entry.indexOf('\b');
         // Class parts are themselves keys into the same tables, so resolving a field also
         // resolves and caches the owner and type slots.
         Class owner = resolveClass(Long.parseLong(entry.substring(0, start), 36));
         ++start;
         int nameEnd = entry.indexOf('\b', start);
         String name = entry.substring(start, nameEnd);
         start = nameEnd + 1;
         Class type = resolveClass(Long.parseLong(entry.substring(start), 36));
         // Searches the declared fields of the owner, then each of its interfaces depth first,
         // then the same for each superclass in turn; the first field matching both name and exact
         // type wins and is cached in the slot.
         Class current = owner;

         while(true) {
            Field found;
            if ((found = findField(current, name, type)) != null) {
               cache[slot] = found;
               return found;
            } else {
               Class[] interfaces;
               if ((interfaces = current.getInterfaces()) != null) {
                  for(int i = 0; i < interfaces.length; ++i) {
                     Field inherited;
                     if ((inherited = findFieldInInterfaces(interfaces[i], name, type)) != null) {
                        cache[slot] = inherited;
                        return inherited;
                     }
                  }
               }

               // Reaching java.lang.Object without a match ends the search with a RuntimeException
               // naming owner, type and field.
               if (current.getName().equals("java.lang.Object")) {
                  StringBuffer message = new StringBuffer();
                  message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
                  throw new RuntimeException(message.toString());
               }

               // When there is no superclass, as for an interface, the walk continues from the
               // class resolved from this fixed key.
               if ((current = current.getSuperclass()) == null) {
                  current = resolveClass(239924207528540L);
               }
            }
         }
      }
   }

   /**
    * Like resolveField, but after the owner key and name the entry lists type keys each followed
    * by a backspace, with the last one being the return type.
    */
   private static Method resolveMethod(long key) {
      int slot = decodeEntry(key);
      Object cached = cache[slot];
      if (!(cached instanceof String)) {
         return (Method)cached;
      } else {
         String entry = lookupNames[slot];
         int start = entry.indexOf('\b');
         Class owner = resolveClass(Long.parseLong(entry.substring(0, start), 36));
         ++start;
         int nameEnd = entry.indexOf('\b', start);
         String name = entry.substring(start, nameEnd);
         // Counts the backspaces after the name: an entry ending in A, B, each followed by a
         // backspace, gives typeCount 2, that is one parameter A and return type B.
         int typeCount = -1;
         int scan = nameEnd;

         do {
            ++typeCount;
            ++scan;
         } while((scan = entry.indexOf('\b', scan)) > -1);

         Class[] parameterTypes = new Class[typeCount - 1];
         Class returnType = null;
         start = nameEnd + 1;

         // The last type in the entry is the return type, the ones before it are the parameters.
         for(int i = 0; i < typeCount; ++i) {
            int end = entry.indexOf('\b', start);
            returnType = resolveClass(Long.parseLong(entry.substring(start, end), 36));
            if (i < parameterTypes.length) {
               parameterTypes[i] = returnType;
            }

            start = end + 1;
         }

         int parameterCount = typeCount - 1;
         Class current = owner;

         // First walks the superclass chain from the owner through declared methods only, stopping
         // at java.lang.Object or at a class with no superclass.
         while(true) {
            Method found;
            if ((found = findMethod(current, name, returnType, parameterCount, parameterTypes)) != null) {
               cache[slot] = found;
               return found;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               resolveClass(239924207528540L);
               break;
            }
         }

         // If no class in the chain declared a match, the interfaces of the owner and of each
         // superclass are searched depth first.
         Class searched = owner;

         while(true) {
            Class[] interfaces;
            if ((interfaces = searched.getInterfaces()) != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method inherited;
                  if ((inherited = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes)) != null) {
                     cache[slot] = inherited;
                     return inherited;
                  }
               }
            }

            if (searched.getName().equals("java.lang.Object")) {
               break;
            }

            if ((searched = searched.getSuperclass()) == null) {
               searched = resolveClass(239924207528540L);
            }
         }

         // The failure message spells out owner, return type, name and the parameter list in
         // declaration order.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
         int index = 0;

         while(index < parameterCount) {
            message.append(parameterTypes[index].getName());
            ++index;
            if (index < parameterCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Looks only at fields the class itself declares, of any visibility, and needs the type to be
    * the identical Class object, not an assignable one.
    */
   private static Field findField(Class owner, String name, Class type) {
      Field[] declared = owner.getDeclaredFields();
      Field[] fields = declared;
      int count = declared.length;

      for(int i = 0; i < count; ++i) {
         Field field;
         if ((field = fields[i]).getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   /**
    * Checks the given type first and then its superinterfaces recursively, returning the first
    * match in depth-first order.
    */
   private static Field findFieldInInterfaces(Class owner, String name, Class type) {
      Field found;
      if ((found = findField(owner, name, type)) != null) {
         return found;
      } else {
         Class[] interfaces;
         if ((interfaces = owner.getInterfaces()) != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               if ((found = findFieldInInterfaces(interfaces[i], name, type)) != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   /**
    * Matches name, identical return type and identical parameter types in order, returning the
    * first such method in getDeclaredMethods order.
    */
   private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] declared = owner.getDeclaredMethods();
      Method[] methods = declared;
      int count = declared.length;

      for(int i = 0; i < count; ++i) {
         Method method;
         if ((method = methods[i]).getName().equals(name) && method.getReturnType() == returnType) {
            Class[] actualTypes = method.getParameterTypes();
            if (actualTypes.length == parameterCount) {
               boolean matches = true;

               for(int j = 0; j < parameterCount; ++j) {
                  if (actualTypes[j] != parameterTypes[j]) {
                     matches = false;
                     break;
                  }
               }

               if (matches) {
                  return method;
               }
            }
         }
      }

      return null;
   }

   /**
    * Same depth-first interface walk as findFieldInInterfaces, applied to methods.
    */
   private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method found;
      if ((found = findMethod(owner, name, returnType, parameterCount, parameterTypes)) != null) {
         return found;
      } else {
         Class[] interfaces;
         if ((interfaces = owner.getInterfaces()) != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               if ((found = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes)) != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   /**
    * The cast to the type variable is erased at run time, so any throwable, checked or not, is
    * thrown as is; the RuntimeException return type lets callers write throw rethrow(...) so the
    * compiler sees the path end.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Slot 1 is preset to int.class with its decoded name already set, so decodeEntry and
    * resolveClass return it without loading; the other slots start as String entries.
    */
   private static void initTables() {
      cache[0] = "";
      cache[1] = int.class;
      lookupNames[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   private static String stringSite0(int id, long key) {
      // Cell 0 holds this site's link outcome; when it is empty the site is linked here and keep
      // settles races so all threads use one outcome.
      Linkage linked = (Linkage)Linkage.cells.get(0);
      if (linked == null) {
         try {
            MethodHandle bootstrap = bootstrapHandle();
            Object callSite = Linkage.site(bootstrap, MethodHandles.lookup(), "", stringSiteType());
            linked = Linkage.keep(0, callSite, null);
         } catch (LinkageError error) {
            // A failed link is stored too, so every later call rethrows the same error instead of
            // trying to link again.
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the call's static type to be exactly (int, long) returning String,
         // which the cast and the parameter types provide and which Linkage.site has checked
         // against the target.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Looks up a static method of this class with the bootstrapType signature, once, in cell 1; a
    * reflective failure is turned into a LinkageError by Linkage.failure and kept.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = (Linkage)Linkage.cells.get(1);
      if (linked == null) {
         try {
            MethodHandle handle = MethodHandles.lookup()
               .findStatic(Point2.class, "", bootstrapType());
            linked = Linkage.keep(1, handle, null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Describes a method taking a lookup, a name and a method type and returning a CallSite, the
    * same shape as makeCallSite.
    */
   private static MethodType bootstrapType() {
      return MethodType.methodType(
         CallSite.class,
         new Class[]{
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class
         }
      );
   }

   /**
    * The type of each string site: an int id and a long key in, a String out.
    */
   private static MethodType stringSiteType() {
      return MethodType.methodType(
         String.class, new Class[]{int.class, long.class}
      );
   }

   /**
    * Same linking and call as stringSite0, using cell 2; stringSite2 and stringSite3 use cells 3
    * and 4.
    */
   private static String stringSite1(int id, long key) {
      Linkage linked = (Linkage)Linkage.cells.get(2);
      if (linked == null) {
         try {
            MethodHandle bootstrap = bootstrapHandle();
            Object callSite = Linkage.site(bootstrap, MethodHandles.lookup(), "", stringSiteType());
            linked = Linkage.keep(2, callSite, null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite2(int id, long key) {
      Linkage linked = (Linkage)Linkage.cells.get(3);
      if (linked == null) {
         try {
            MethodHandle bootstrap = bootstrapHandle();
            Object callSite = Linkage.site(bootstrap, MethodHandles.lookup(), "", stringSiteType());
            linked = Linkage.keep(3, callSite, null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite3(int id, long key) {
      Linkage linked = (Linkage)Linkage.cells.get(4);
      if (linked == null) {
         try {
            MethodHandle bootstrap = bootstrapHandle();
            Object callSite = Linkage.site(bootstrap, MethodHandles.lookup(), "", stringSiteType());
            linked = Linkage.keep(4, callSite, null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Looks up, once in cell 5, a static method of this class with the invokeSiteType signature,
    * which is the shape of bootstrapInvoke and of the handle makeCallSite collects arguments into.
    */
   private static MethodHandle invokeBootstrapHandle() {
      Linkage linked = (Linkage)Linkage.cells.get(5);
      if (linked == null) {
         try {
            MethodHandle handle = MethodHandles.lookup()
               .findStatic(Point2.class, "", invokeSiteType());
            linked = Linkage.keep(5, handle, null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(5, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType invokeSiteType() {
      return MethodType.methodType(
         Object.class,
         new Class[]{
            MethodHandles.Lookup.class,
            MutableCallSite.class,
            String.class,
            MethodType.class,
            Object[].class
         }
      );
   }

   static {
      // Runs at class initialization, so the tables are filled before any resolver can read them.
      initTables();
   }

   // Lazily linked call sites and handles; a link failure is kept and rethrown on every use.
   private static final class Linkage {
      /**
       * Cells 0, 2, 3 and 4 belong to the string sites, cell 1 to the bootstrap handle and cell 5
       * to the invoke handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(
         6
      );
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         super();
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet only fills an empty cell, so a thread that loses the race gets the winner's
       * Linkage and the first outcome stays for good.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * Throws the stored error when linking failed; otherwise returns the linked value.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * The arguments are the lookup, the name and the requested type, in that order, which is why
       * the type check reads index 2.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap with at least two parameters and a lookup first, then converts its
       * result to the class at arguments[2] through an identity handle, which casts or unboxes it.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
               || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               Object result = bootstrap.invokeWithArguments(arguments);
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(result);
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is returned directly; otherwise the exception type picks the error:
       * illegal access, missing method or missing field, with IncompatibleClassChangeError for
       * anything else.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError linkageCause) {
            return linkageCause;
         } else {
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

            // The new error keeps the original's cause when it has one, else the original
            // exception itself.
            error.initCause(
               thrown.getCause() != null ? thrown.getCause() : thrown
            );
            return error;
         }
      }

      /**
       * Same erased-cast throw as rethrow, so the original throwable reaches callers of the string
       * sites unwrapped.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
