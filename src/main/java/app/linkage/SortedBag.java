/*
 * Keeps Comparable items in ascending order and renders them as text, alongside machinery that
 * links dynamic call sites to fields and methods. addSorted places each item before the first
 * greater one; toString joins the items with text from three lazily linked string sites. bootstrap
 * gives each new site a target that gathers its arguments and hands them, with the lookup, site,
 * kind and type, to the handle from bootstrapHandle1. invokeCallSite resolves a member from the
 * key in the last argument, re-targets the site and runs it. Keys select one of five shared slots
 * in resolved and encodedRefs, deciphered once and then cached.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

class SortedBag {

   /**
    * Only addSorted adds to this list, so it stays in ascending compareTo order; remove and clear
    * keep that order.
    */
   private List items;
   final Grid source;
   /**
    * Per-slot cache: holds the slot's raw String until decodeSlot and a resolve method replace it
    * with the resolved Class, Field or Method.
    */
   private static final Object[] resolved = new Object[5];
   /**
    * Deciphered text per slot, filled by decodeSlot on first use; a non-null entry means the slot
    * needs no further deciphering.
    */
   private static final String[] encodedRefs = new String[5];

   SortedBag(Grid grid, UnusedPlaceholder placeholder) {
      this(grid);
   }

   /**
    * Both constructors end here, so items is never null.
    */
   private SortedBag(Grid grid) {
      this.source = grid;
      this.items = new LinkedList();
   }

   public String toString() {
      // Prefix, per-item separator and suffix all come from call sites linked on first use, each
      // passed the same key with ids 5040 to 5042; a linkage failure surfaces from these calls.
      String text = stringSite0(5040, 306461342079154L);
      for (int index = 0; index < this.size(); index++) {
         // A separator follows every item, including the last, before the suffix; an empty bag
         // yields just prefix plus suffix.
         text += this.items.get(index).toString() + stringSite1(5041, 306461342079154L);
      }
      return text + stringSite2(5042, 306461342079154L);
   }

   public void remove(Object item) {
      this.items.remove(item);
   }

   public int size() {
      return this.items.size();
   }

   /**
    * Reads the slot's text as an owner key, a char 8 separator, the field name, another separator
    * and a type key, the keys being base-36 longs resolved through resolveClass. Each class from
    * owner upward is checked for a declared field, then its interfaces recursively, and the first
    * match by name and exact type is cached in resolved. Reaching java.lang.Object without a match
    * throws a RuntimeException naming owner, type and field.
    */
   private static Field resolveField(long key) {
      int slot = decodeSlot(key);
      Object cached = resolved[slot];
      if (cached instanceof String) {
         String spec = encodedRefs[slot];
         int end = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, end), 36));
         int start = end + 1;
         end = spec.indexOf(8, start);
         String name = spec.substring(start, end);
         start = end + 1;
         Class type = resolveClass(Long.parseLong(spec.substring(start), 36));
         Object current = owner;
         while (true) {
            Field field = findField((Class) current, name, type);
            if (field != null) {
               resolved[slot] = field;
               return field;
            }
            Class[] interfaces = ((Class) current).getInterfaces();
            if (interfaces != null) {
               for (int index = 0; index < interfaces.length; index++) {
                  field = findFieldRecursive(interfaces[index], name, type);
                  if (field != null) {
                     resolved[slot] = field;
                     return field;
                  }
               }
            }
            if (((Class) current).getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
                     .append(' ').append(name);
               throw new RuntimeException(message.toString());
            }
            current = ((Class) current).getSuperclass();
            // An interface owner has no superclass, so the walk continues from the class resolved
            // from a fixed key until it reaches Object.
            if (current == null) {
               current = resolveClass(243943112599016L);
            }
         }
      } else {
         // Resolved on an earlier call: the cached Field is returned without parsing.
         return (Field) cached;
      }
   }

   /**
    * Depth-first: the type's own declared fields first, then each superinterface in declaration
    * order; null when nothing matches.
    */
   private static Field findFieldRecursive(Class type, String name, Class fieldType) {
      Field field = findField(type, name, fieldType);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = type.getInterfaces();
         if (interfaces != null) {
            for (int index = 0; index < interfaces.length; index++) {
               field = findFieldRecursive(interfaces[index], name, fieldType);
               if (field != null) {
                  return field;
               }
            }
         }
         return null;
      }
   }

   /**
    * Loads the class named by the slot's deciphered text on first use and caches it; later calls,
    * and slots pre-filled with a Class such as slot 1, return the cached value. A failed load is
    * rethrown as a RuntimeException carrying only the original exception's text.
    */
   private static Class resolveClass(long key) {
      Object unused = null;
      int slot = decodeSlot(key);
      Object cached = resolved[slot];
      Object type;
      try {
         if (cached instanceof String) {
            type = Class.forName((String) encodedRefs[slot]);
            resolved[slot] = type;
            return (Class) type;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }
      type = (Class) cached;
      return (Class) type;
   }

   /**
    * Smallest item under compareTo; on an empty bag LinkedList.get(0) throws
    * IndexOutOfBoundsException.
    */
   public Object first() {
      return this.items.get(0);
   }

   // Inserts before the first greater element, or appends.
   public void addSorted(Object item) {
      for (int index = 0; index < this.items.size(); index++) {
         // Items must be mutually Comparable, else the cast or compareTo throws. Only a strictly
         // greater element stops the scan, so equal items go after existing equals: adding 2 to
         // [1,2,3] gives [1,2,2,3].
         if (((Comparable) this.items.get(index)).compareTo(item) > 0) {
            this.items.add(index, item);
            break;
         }
      }
      // Also runs after an insertion, where contains is already true. With no greater element, an
      // item already present by equals is not appended again: adding 3 to [1,2,3] leaves it
      // unchanged, while adding 5 gives [1,2,3,5].
      if (!this.items.contains(item)) {
         this.items.add(item);
      }
   }

   /**
    * Same depth-first order as findFieldRecursive, using findMethod's exact signature matching at
    * each type.
    */
   private static Method findMethodRecursive(Class type, String name, Class returnType, int paramCount,
         Class[] paramTypes) {
      Method method = findMethod(type, name, returnType, paramCount, paramTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = type.getInterfaces();
         if (interfaces != null) {
            for (int index = 0; index < interfaces.length; index++) {
               method = findMethodRecursive(interfaces[index], name, returnType, paramCount, paramTypes);
               if (method != null) {
                  return method;
               }
            }
         }
         return null;
      }
   }

   /**
    * The slot's text is owner key, separator, name, then one separator-terminated type key per
    * entry, the last being the return type. E.g. three keys after the name give typeCount 3 and
    * paramCount 2, with parameters from the first two keys and the return type from the third.
    * Matches are cached in resolved like fields.
    */
   private static Method resolveMethod(long key) {
      int slot = decodeSlot(key);
      Object cached = resolved[slot];
      if (cached instanceof String) {
         String spec = encodedRefs[slot];
         int end = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, end), 36));
         int start = end + 1;
         end = spec.indexOf(8, start);
         String name = spec.substring(start, end);
         int paramCount = 0;
         int typeCount = -1;
         int pos = end;
         // Each pass steps past one separator; the loop ends when indexOf finds none, so typeCount
         // ends as the count of separators after the name's separator.
         do {
            typeCount++;
            pos++;
         } while ((pos = spec.indexOf(8, pos)) > -1);
         paramCount = typeCount - 1;
         Class[] paramTypes = new Class[paramCount];
         // The last type in the list is the return type.
         Object returnType = null;
         // Resolves each key in order; returnType ends holding the last one, and only the first
         // paramCount keys go into paramTypes.
         pos = end + 1;
         for (int index = 0; index < typeCount; index++) {
            end = spec.indexOf(8, pos);
            returnType = resolveClass(Long.parseLong(spec.substring(pos, end), 36));
            if (index < paramCount) {
               paramTypes[index] = (Class) returnType;
            }
            pos = end + 1;
         }
         // First search: declared methods only, along the superclass chain up to Object; an
         // interface owner ends this chain at once and moves on to the interface search.
         Object current = owner;
         while (true) {
            Method method = findMethod((Class) current, name, (Class) returnType, paramCount, paramTypes);
            if (method != null) {
               resolved[slot] = method;
               return method;
            }
            if (((Class) current).getName().equals("java.lang.Object")) {
               break;
            }
            current = ((Class) current).getSuperclass();
            if (current == null) {
               current = resolveClass(243943112599016L);
               break;
            }
         }
         // Second search: for owner and each superclass, its interfaces are searched recursively;
         // reaching Object without a match throws a RuntimeException listing owner, return type,
         // name and parameter types.
         current = owner;
         while (true) {
            Class[] interfaces = ((Class) current).getInterfaces();
            if (interfaces != null) {
               for (int index = 0; index < interfaces.length; index++) {
                  Method method = findMethodRecursive(interfaces[index], name, (Class) returnType, paramCount,
                        paramTypes);
                  if (method != null) {
                     resolved[slot] = method;
                     return method;
                  }
               }
            }
            if (((Class) current).getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(((Class) returnType).getName()).append(' ').append(name).append('(');
               for (pos = 0; pos < paramCount; pos++) {
                  message.append(paramTypes[pos].getName());
                  if (pos + 1 < paramCount) {
                     message.append(", ");
                  }
               }
               message.append(')');
               throw new RuntimeException(message.toString());
            }
            current = ((Class) current).getSuperclass();
            // An interface owner has no superclass, so the walk continues from the class resolved
            // from a fixed key.
            if (current == null) {
               current = resolveClass(243943112599016L);
            }
         }
      } else {
         return (Method) cached;
      }
   }

   public boolean contains(Object item) {
      return this.items.contains(item);
   }

   /**
    * Slots 0, 2, 3 and 4 start as String entries, marking them unresolved for decodeSlot and the
    * resolve methods. Slot 1 is pre-resolved to int.class with its text already set, so decodeSlot
    * returns at once and resolveClass returns int.class.
    */
   private static void initCache() {
      resolved[0] = "";
      resolved[1] = Integer.TYPE;
      encodedRefs[1] = "java/lang/Integer";
      resolved[2] = "";
      resolved[3] = "";
      resolved[4] = "";
   }

   // The first character of the kind selects a field accessor or a method lookup.
   private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite site, String kind, MethodType type,
         long key) {
      char mode = kind.charAt(0);
      Object unused = null;
      Field field = null;
      Method method = null;
      try {
         MethodHandle handle;
         // Field modes build the handle from the resolved Field's own declaring class, name and
         // type, so a field found on a superclass or interface is accessed where it is declared.
         if (mode == 240 || mode == 70 || mode == 76 || mode == 217) {
            field = resolveField(key);
            Class declaringClass = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if (mode == 240) {
               handle = lookup.findGetter(declaringClass, name, fieldType);
            } else if (mode == 70) {
               handle = lookup.findSetter(declaringClass, name, fieldType);
            } else if (mode == 76) {
               handle = lookup.findStaticGetter(declaringClass, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(declaringClass, name, fieldType);
            }
         } else {
            method = resolveMethod(key);
            Class declaringClass = method.getDeclaringClass();
            String name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            // 255 yields a virtual handle and 235 a static one; any other non-field mode gets a
            // findSpecial handle whose caller class is the declaring class itself.
            if (mode == 255) {
               handle = lookup.findVirtual(declaringClass, name, methodType);
            } else if (mode == 235) {
               handle = lookup.findStatic(declaringClass, name, methodType);
            } else {
               handle = lookup.findSpecial(declaringClass, name, methodType, declaringClass);
            }
         }
         // The site type ends with the long key, which the member does not take, so a long is
         // inserted at that last position; a getter typed (Decl)T under a site typed
         // (Object,long)Object becomes (Decl,long)T.
         MethodHandle result = MethodHandles.dropArguments(handle, type.parameterCount() - 1,
               Long.TYPE);
         return result;
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ")
               .append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ")
               .append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   public void clear() {
      this.items.clear();
   }

   /**
    * The key is the final argument, boxed as a Long, so a site whose last parameter is not a long
    * fails this cast. The site is re-targeted before the call so later calls skip resolution, and
    * this first call spreads the argument array over the resolved handle.
    */
   private static Object invokeCallSite(Lookup lookup, MutableCallSite site, String kind,
         MethodType type, Object[] arguments) {
      try {
         long key = ((Long) arguments[arguments.length - 1]).longValue();
         MethodHandle handle = resolveHandle(lookup, site, kind, type, key);
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         // Throwables from resolution or the member are rethrown as they are, checked ones
         // included, rather than wrapped.
         throw sneakyThrow(thrown);
      }
   }

   /**
    * The first target collects every call argument into an Object[] and has lookup, site, kind and
    * type bound in front, matching invokeType's leading parameters, before calling the handle from
    * bootstrapHandle1; explicitCastArguments fits it to the site's own type. Failures become a
    * RuntimeException whose message includes kind and type.
    */
   private static CallSite bootstrap(Lookup lookup, String kind, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);
      try {
         MethodHandle handle = bootstrapHandle1().asCollector(Object[].class,
               type.parameterCount());
         handle = MethodHandles.insertArguments(handle, 0, lookup, site, kind, type);
         handle = MethodHandles.explicitCastArguments(handle, type);
         site.setTarget(handle);
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + kind + " : " + type.toString(), e);
      }
   }

   /**
    * Only fields declared directly on type are checked; the name must be equal and the type
    * identical, so a subtype or boxed type does not match.
    */
   private static Field findField(Class type, String name, Class fieldType) {
      Field[] fields = type.getDeclaredFields();
      for (int index = 0; index < fields.length; index++) {
         if (fields[index].getName().equals(name) && fields[index].getType() == fieldType) {
            return fields[index];
         }
      }
      return null;
   }

   /**
    * Declared methods only, matched by name, identical return type, equal parameter count and
    * identical parameter types in order; the empty loop advances matched until the first differing
    * parameter.
    */
   private static Method findMethod(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method[] methods = type.getDeclaredMethods();
      for (int index = 0; index < methods.length; index++) {
         if (methods[index].getName().equals(name) && methods[index].getReturnType() == returnType) {
            Class[] candidateTypes = methods[index].getParameterTypes();
            if (candidateTypes.length == paramCount) {
               int matched;
               for (matched = 0; matched < paramCount && candidateTypes[matched] == paramTypes[matched]; matched++) {
               }
               if (matched == paramCount) {
                  return methods[index];
               }
            }
         }
      }
      return null;
   }

   // Takes the slot from the key's top bits and deciphers that slot's entry on first use.
   private static int decodeSlot(long key) {
      int shift = 0;
      int mask = 0;
      // The slot is bits 46 and up, so it must stay below 5; a larger value indexes past the
      // arrays and throws ArrayIndexOutOfBoundsException.
      int slot = (int) (key >>> 46);
      // Text already filled, or the slot already holds a resolved object: nothing to decipher.
      if (encodedRefs[slot] != null) {
         return slot;
      } else {
         Object cached = resolved[slot];
         if (!(cached instanceof String)) {
            return slot;
         } else {
            shift = 0;
            // Bits 42 to 47 pick an offset from this fixed table, bits 46 and 47 also being part
            // of the slot number; the value 63 falls to the default.
            switch ((int) (key >>> 42 & 63L)) {
               case 0:
                  shift = 27;
                  break;
               case 1:
                  shift = 11;
                  break;
               case 2:
                  shift = 32;
                  break;
               case 3:
                  shift = 40;
                  break;
               case 4:
                  shift = 12;
                  break;
               case 5:
                  shift = 30;
                  break;
               case 6:
                  shift = 50;
                  break;
               case 7:
                  shift = 20;
                  break;
               case 8:
                  shift = 8;
                  break;
               case 9:
                  shift = 52;
                  break;
               case 10:
                  shift = 59;
                  break;
               case 11:
                  shift = 51;
                  break;
               case 12:
                  shift = 61;
                  break;
               case 13:
                  shift = 16;
                  break;
               case 14:
                  shift = 29;
                  break;
               case 15:
                  shift = 4;
                  break;
               case 16:
                  shift = 47;
                  break;
               case 17:
                  shift = 44;
                  break;
               case 18:
                  shift = 18;
                  break;
               case 19:
                  shift = 34;
                  break;
               case 20:
                  shift = 5;
                  break;
               case 21:
                  shift = 35;
                  break;
               case 22:
                  shift = 48;
                  break;
               case 23:
                  shift = 7;
                  break;
               case 24:
                  shift = 2;
                  break;
               case 25:
                  shift = 62;
                  break;
               case 26:
                  shift = 9;
                  break;
               case 27:
                  shift = 39;
                  break;
               case 28:
                  shift = 58;
                  break;
               case 29:
                  shift = 38;
                  break;
               case 30:
                  shift = 63;
                  break;
               case 31:
                  shift = 10;
                  break;
               case 32:
                  shift = 43;
                  break;
               case 33:
                  shift = 60;
                  break;
               case 34:
                  shift = 25;
                  break;
               case 35:
                  shift = 22;
                  break;
               case 36:
                  shift = 19;
                  break;
               case 37:
                  shift = 33;
                  break;
               case 38:
                  shift = 28;
                  break;
               case 39:
                  shift = 23;
                  break;
               case 40:
                  shift = 53;
                  break;
               case 41:
                  shift = 56;
                  break;
               case 42:
                  shift = 42;
                  break;
               case 43:
                  shift = 31;
                  break;
               case 44:
                  shift = 26;
                  break;
               case 45:
                  shift = 1;
                  break;
               case 46:
                  shift = 21;
                  break;
               case 47:
                  shift = 3;
                  break;
               case 48:
                  shift = 24;
                  break;
               case 49:
                  shift = 36;
                  break;
               case 50:
                  shift = 41;
                  break;
               case 51:
                  shift = 45;
                  break;
               case 52:
                  shift = 55;
                  break;
               case 53:
                  shift = 14;
                  break;
               case 54:
                  shift = 37;
                  break;
               case 55:
                  shift = 15;
                  break;
               case 56:
                  shift = 46;
                  break;
               case 57:
                  shift = 49;
                  break;
               case 58:
                  shift = 57;
                  break;
               case 59:
                  shift = 0;
                  break;
               case 60:
                  shift = 6;
                  break;
               case 61:
                  shift = 54;
                  break;
               case 62:
                  shift = 17;
                  break;
               default:
                  shift = 13;
            }
            int offset = shift;
            int[] masks = new int[6];
            // Six 7-bit groups from bits 0 to 41, highest first, each minus the offset and wrapped
            // into 0..127: a group of 10 with offset 27 becomes 10 - 27 + 128 = 111.
            for (int index = 0; index < 6; index++) {
               mask = (int) (key >>> 7 * (5 - index) & 127L);
               mask -= offset;
               if (mask < 0) {
                  mask += 128;
               }
               masks[index] = mask;
            }
            char[] chars = ((String) cached).toCharArray();
            // Each char is XORed with the masks in turn, repeating every six chars; a zero mask
            // ends the loop and leaves the remaining chars untouched.
            for (int index = 0; index < chars.length; index++) {
               mask = masks[index % masks.length];
               if (mask == 0) {
                  break;
               }
               chars[index] ^= mask;
            }
            // Caching the text makes this run once per slot; resolved keeps the raw String until a
            // resolve method replaces it.
            encodedRefs[slot] = new String(chars);
            return slot;
         }
      }
   }

   /**
    * The cast to T is erased, so any throwable is rethrown as it is; the RuntimeException return
    * type lets callers write throw sneakyThrow(e) to satisfy flow analysis.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Links a site on first use and caches it, or the LinkageError that stopped linking, in cell 0;
    * each call then invokes its target exactly as (int, long) returning String, the type
    * LinkCell.site already checked against stringType().
    */
   private static String stringSite0(int id, long key) {
      LinkCell cell = LinkCell.cells.get(0);
      if (cell == null) {
         try {
            Object site = LinkCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType());
            cell = LinkCell.keep(0, site, (LinkageError) null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(0, (Object) null, error);
         }
      }
      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         // A cached LinkageError from cell.get() and any throwable from the target are rethrown
         // unchanged.
         throw LinkCell.pass(thrown);
      }
   }

   /**
    * Finds, once, a static method of this class with bootstrapType0's (Lookup, String,
    * MethodType)CallSite signature and caches the handle or failure in cell 1; reflective
    * exceptions become the matching LinkageError through LinkCell.failure.
    */
   private static MethodHandle bootstrapHandle0() {
      LinkCell cell = LinkCell.cells.get(1);
      if (cell == null) {
         try {
            MethodHandle handle = MethodHandles.lookup().findStatic(SortedBag.class, "", bootstrapType0());
            cell = LinkCell.keep(1, handle, (LinkageError) null);
         } catch (ReflectiveOperationException e) {
            cell = LinkCell.keep(1, (Object) null, LinkCell.failure(e));
         } catch (LinkageError error) {
            cell = LinkCell.keep(1, (Object) null, error);
         }
      }
      return (MethodHandle) cell.get();
   }

   private static MethodType bootstrapType0() {
      Class[] parameters = new Class[] { Lookup.class, String.class, MethodType.class };
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType stringType() {
      Class[] parameters = new Class[] { Integer.TYPE, Long.TYPE };
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same as stringSite0 but cached in cell 2, so the separator site is linked separately.
    */
   private static String stringSite1(int id, long key) {
      LinkCell cell = LinkCell.cells.get(2);
      if (cell == null) {
         try {
            Object site = LinkCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType());
            cell = LinkCell.keep(2, site, (LinkageError) null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(2, (Object) null, error);
         }
      }
      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }
   }

   /**
    * Same as stringSite0 but cached in cell 3, so the suffix site is linked separately.
    */
   private static String stringSite2(int id, long key) {
      LinkCell cell = LinkCell.cells.get(3);
      if (cell == null) {
         try {
            Object site = LinkCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType());
            cell = LinkCell.keep(3, site, (LinkageError) null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(3, (Object) null, error);
         }
      }
      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }
   }

   /**
    * As bootstrapHandle0, but for invokeType's signature and cell 4; bootstrap uses this handle
    * for every new site.
    */
   private static MethodHandle bootstrapHandle1() {
      LinkCell cell = LinkCell.cells.get(4);
      if (cell == null) {
         try {
            MethodHandle handle = MethodHandles.lookup().findStatic(SortedBag.class, "", invokeType());
            cell = LinkCell.keep(4, handle, (LinkageError) null);
         } catch (ReflectiveOperationException e) {
            cell = LinkCell.keep(4, (Object) null, LinkCell.failure(e));
         } catch (LinkageError error) {
            cell = LinkCell.keep(4, (Object) null, error);
         }
      }
      return (MethodHandle) cell.get();
   }

   /**
    * The four values bootstrap binds first, followed by the array of collected call arguments.
    */
   private static MethodType invokeType() {
      Class[] parameters = new Class[] { Lookup.class, MutableCallSite.class, String.class, MethodType.class,
            Object[].class };
      return MethodType.methodType(Object.class, parameters);
   }

   static {
      initCache();
   }

   /**
    * Write-once holder for a linked value or the LinkageError that prevented it.
    */
   private static final class LinkCell {

      /**
       * Cells 0, 2 and 3 hold the string sites; cells 1 and 4 hold the bootstrap handles.
       */
      static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray(5);
      final Object value;
      final LinkageError error;

      LinkCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Only the first writer's cell is stored; a thread that loses the race gets the winner's
       * cell, so every caller sees one outcome per index.
       */
      static LinkCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, (LinkCell) null, new LinkCell(value, error));
         return (LinkCell) cells.get(cell);
      }

      /**
       * A stored error is rethrown on every use, so a failed link fails the same way each time
       * without retrying.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
       * type equals arguments[2]; Errors pass through, other throwables are wrapped in
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made;
            made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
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
       * Requires at least two bootstrap parameters with Lookup first, then passes the bootstrap's
       * result through an identity handle of the class in arguments[2], which casts it to that
       * class.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2
                  && bootstrap.type().parameterType(0) == Lookup.class) {
               return MethodHandles.identity((Class) arguments[2])
                     .invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is returned as it is. Otherwise IncompatibleClassChangeError is the
       * default, replaced by the error matching IllegalAccess, NoSuchMethod or NoSuchField; the
       * cause becomes the original cause or, if none, the exception itself.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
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

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Same erased-cast rethrow as sneakyThrow.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
