/*
 * Reads a float and an int from a given object through two accessor bindings, each built from a
 * descriptor string that a lazily linked call site supplies. The stringSite methods link a
 * MutableCallSite once per slot through a bootstrap handle and cache it, or the linkage error, in
 * the shared LinkCell array. When such a site is called, dispatch takes a long key from its last
 * argument and decodes descriptor text held in the static caches. It resolves that text to a
 * Class, Field or Method by reflection, then installs the matching method handle as the site's
 * target, so later calls skip resolution. decodeName must fill descriptorCache for a slot before
 * findFieldRef, findMethodRef or loadClass read it.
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

public class CallSiteBinder2 extends AbstractBridge {
   /**
    * RuntimeFlags.enabled picks which string site supplies the descriptor; both branches pass the
    * same seed and differ only in opcode and in the LinkCell slot they use.
    */
   private final Accessor2 floatReader = newTypedBinding(RuntimeFlags.enabled ? stringSite0(1070, 308838409130715L) : stringSite1(1071, 308838409130715L), true, float.class);
   private final Accessor2 intReader = newTypedBinding(RuntimeFlags.enabled ? stringSite2(1072, 308838409130715L) : stringSite3(1073, 308838409130715L), true, int.class);

   /**
    * The field initializers for floatReader and intReader run after this super call returns, so
    * newTypedBinding runs once the superclass constructor has finished.
    */
   public CallSiteBinder2() {
      super(Constants.db);
   }

   /**
    * The result comes entirely from floatReader; nothing is cached at this level.
    */
   public float readFloat(Object owner) {
      return this.floatReader.getFloat(owner);
   }

   public int readInt(Object owner) {
      return this.intReader.getInt(owner);
   }

   // Per slot: the encoded descriptor, later replaced by the resolved Class, Field or Method.
   private static final Object[] valueCache = new Object[5];
   // Per slot: the decoded descriptor text.
   private static final String[] descriptorCache = new String[5];

   static {
      // Fills the caches before any static method can decode or resolve a slot.
      initCache();
   }

   /**
    * Slot 1 starts already resolved: it holds int.class and its descriptor is preset, so
    * decodeName returns at once and loadClass returns the Class without calling Class.forName. The
    * other slots start as encoded strings.
    */
   private static void initCache() {
      Object[] values = valueCache;
      values[0] = "";
      values[1] = int.class;
      descriptorCache[1] = "java/lang/Integer";
      values[2] = "";
      values[3] = "";
      values[4] = "";
   }

   // The top bits of the key select the slot, the rest form the XOR key for its descriptor.
   private static int decodeName(long key) {
      // Bits 46 and up select the slot and must give 0 to 4, or the array access throws. For
      // example, a 3 in those bits selects slot 3.
      int n = (int) (key >>> 46);
      // Returning early once descriptorCache is filled makes decoding happen at most once per
      // slot.
      if (descriptorCache[n] != null) {
         return n;
      }
      Object v = valueCache[n];
      // A slot already replaced by a Class, Field or Method needs no decoding.
      if (!(v instanceof String)) {
         return n;
      }
      // Bits 42 to 47 give a family value from 0 to 63. The switch maps each value to an offset
      // that is subtracted from every key byte, and 63 takes the default.
      int fam = (int) (key >>> 42 & 63L);
      int off;
      switch (fam) {
         case 0:
            off = 45;
            break;
         case 1:
            off = 40;
            break;
         case 2:
            off = 51;
            break;
         case 3:
            off = 18;
            break;
         case 4:
            off = 12;
            break;
         case 5:
            off = 17;
            break;
         case 6:
            off = 53;
            break;
         case 7:
            off = 58;
            break;
         case 8:
            off = 3;
            break;
         case 9:
            off = 23;
            break;
         case 10:
            off = 21;
            break;
         case 11:
            off = 1;
            break;
         case 12:
            off = 6;
            break;
         case 13:
            off = 38;
            break;
         case 14:
            off = 28;
            break;
         case 15:
            off = 34;
            break;
         case 16:
            off = 43;
            break;
         case 17:
            off = 57;
            break;
         case 18:
            off = 27;
            break;
         case 19:
            off = 4;
            break;
         case 20:
            off = 60;
            break;
         case 21:
            off = 30;
            break;
         case 22:
            off = 59;
            break;
         case 23:
            off = 29;
            break;
         case 24:
            off = 7;
            break;
         case 25:
            off = 42;
            break;
         case 26:
            off = 11;
            break;
         case 27:
            off = 19;
            break;
         case 28:
            off = 20;
            break;
         case 29:
            off = 62;
            break;
         case 30:
            off = 41;
            break;
         case 31:
            off = 15;
            break;
         case 32:
            off = 16;
            break;
         case 33:
            off = 37;
            break;
         case 34:
            off = 9;
            break;
         case 35:
            off = 25;
            break;
         case 36:
            off = 14;
            break;
         case 37:
            off = 56;
            break;
         case 38:
            off = 50;
            break;
         case 39:
            off = 0;
            break;
         case 40:
            off = 49;
            break;
         case 41:
            off = 26;
            break;
         case 42:
            off = 10;
            break;
         case 43:
            off = 35;
            break;
         case 44:
            off = 39;
            break;
         case 45:
            off = 24;
            break;
         case 46:
            off = 48;
            break;
         case 47:
            off = 61;
            break;
         case 48:
            off = 52;
            break;
         case 49:
            off = 5;
            break;
         case 50:
            off = 47;
            break;
         case 51:
            off = 2;
            break;
         case 52:
            off = 22;
            break;
         case 53:
            off = 55;
            break;
         case 54:
            off = 8;
            break;
         case 55:
            off = 13;
            break;
         case 56:
            off = 32;
            break;
         case 57:
            off = 31;
            break;
         case 58:
            off = 44;
            break;
         case 59:
            off = 33;
            break;
         case 60:
            off = 36;
            break;
         case 61:
            off = 63;
            break;
         case 62:
            off = 54;
            break;
         default:
            off = 46;
            break;
      }
      // Six 7-bit groups are taken from bits 35 down to 0, most significant first, and the offset
      // is subtracted modulo 128. For example, a group of 10 with offset 45 gives -35, which
      // becomes 93.
      int[] keyBytes = new int[6];
      for (int k = 0; k < 6; ++k) {
         int bv = (int) (key >>> 7 * (5 - k) & 127L) - off;
         if (bv < 0) {
            bv += 128;
         }
         keyBytes[k] = bv;
      }
      char[] sc = ((String) v).toCharArray();
      // Each char is XORed with the key bytes in turn, cycling every six chars. A zero key byte
      // stops decoding there and leaves the remaining chars unchanged.
      for (int k = 0; k < sc.length; ++k) {
         int kv = keyBytes[k % keyBytes.length];
         if (kv == 0) {
            break;
         }
         sc[k] = (char) (sc[k] ^ kv);
      }
      descriptorCache[n] = new String(sc);
      return n;
   }

   /**
    * Only fields declared directly on owner are checked, and both the name and the exact type
    * (reference equality) must match; returns null when none does.
    */
   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();
      for (Field field : fields) {
         if (!field.getName().equals(name)) {
            continue;
         }
         if (field.getType() == type) {
            return field;
         }
      }
      return null;
   }

   /**
    * Needs the same name, the identical return type, the same parameter count and identical
    * parameter types; the first match in getDeclaredMethods order wins.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int npar, Class[] parTypes) {
      Method[] method = owner.getDeclaredMethods();
      for (Method method1 : method) {
         if (!method1.getName().equals(name)) {
            continue;
         }
         if (method1.getReturnType() != returnType) {
            continue;
         }
         Class[] ptypes = method1.getParameterTypes();
         if (ptypes.length == npar) {
            boolean match = true;
            for (int j = 0; j < npar; ++j) {
               if (ptypes[j] == parTypes[j]) {
                  continue;
               }
               match = false;
               break;
            }
            if (match) {
               return method1;
            }
         }
      }
      return null;
   }

   /**
    * The descriptor holds three parts separated by char code 8: the owner's class key in base 36,
    * the field name, and the field type's class key in base 36. Each class key is resolved through
    * loadClass.
    */
   private static Field findFieldRef(long key) {
      int ix = decodeName(key);
      Object cached = valueCache[ix];
      if (!(cached instanceof String)) {
         return (Field) cached;
      }
      String s = descriptorCache[ix];
      // If the separator is missing, indexOf returns -1 and the substring call throws.
      int sep = s.indexOf(8);
      long cl = Long.parseLong(s.substring(0, sep), 36);
      Class owner = loadClass(cl);
      int start = sep + 1;
      sep = s.indexOf(8, start);
      String name = s.substring(start, sep);
      start = sep + 1;
      cl = Long.parseLong(s.substring(start), 36);
      Class type = loadClass(cl);
      // For each class in the chain, its declared fields are checked first, then its interfaces
      // depth-first, then its superclass. The search stops after java.lang.Object; if the
      // superclass is null, it continues with the class loaded from a fixed key.
      for (Class search = owner; ; ) {
         Field field1 = findDeclaredField(search, name, type);
         if (field1 != null) {
            // The resolved Field replaces the encoded string, so the next lookup returns at the
            // cached check above.
            valueCache[ix] = field1;
            return field1;
         }
         Class[] ifaces = search.getInterfaces();
         if (ifaces != null) {
            for (int i = 0; i < ifaces.length; ++i) {
               field1 = findFieldInInterfaces(ifaces[i], name, type);
               if (field1 != null) {
                  valueCache[ix] = field1;
                  return field1;
               }
            }
         }
         if (search.getName().equals("java.lang.Object")) {
            break;
         }
         search = search.getSuperclass();
         if (search != null) {
            continue;
         }
         search = loadClass(256941824147604L);
      }
      // Reached only after java.lang.Object has been searched with no match.
      StringBuffer elist = new StringBuffer();
      elist.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
      throw new RuntimeException(elist.toString());
   }

   /**
    * The descriptor holds the owner key, the method name, and then one or more type keys, each
    * followed by a separator; the last type key is the return type.
    */
   private static Method findMethodRef(long key) {
      int ix = decodeName(key);
      Object cached = valueCache[ix];
      if (!(cached instanceof String)) {
         return (Method) cached;
      }
      String s = descriptorCache[ix];
      int sep = s.indexOf(8);
      long cl = Long.parseLong(s.substring(0, sep), 36);
      Class owner = loadClass(cl);
      int start = sep + 1;
      sep = s.indexOf(8, start);
      String name = s.substring(start, sep);
      // Counts the separators after the name. For owner, sep, m, sep, A, sep, B, sep the loop
      // gives count 2, so npar is 1: A is the parameter and B is the return type.
      int count = -1;
      int k = sep;
      do {
         ++count;
         ++k;
      } while ((k = s.indexOf(8, k)) > -1);
      int npar = count - 1;
      Class[] par = new Class[npar];
      Class ret = null;
      start = sep + 1;
      // The last listed type is the return type, the ones before it are the parameters.
      for (int j = 0; j < count; ++j) {
         // Every type key, including the last, needs a trailing separator; without one, k is -1
         // and substring throws.
         k = s.indexOf(8, start);
         cl = Long.parseLong(s.substring(start, k), 36);
         ret = loadClass(cl);
         if (j < npar) {
            par[j] = ret;
         }
         start = k + 1;
      }
      // The first pass walks only the class chain. On a null superclass it loads the fixed-key
      // class for its side effect alone and stops.
      Class search = owner;
      while (true) {
         Method method1 = findDeclaredMethod(search, name, ret, npar, par);
         if (method1 != null) {
            valueCache[ix] = method1;
            return method1;
         }
         if (search.getName().equals("java.lang.Object")) {
            break;
         }
         search = search.getSuperclass();
         if (search == null) {
            loadClass(256941824147604L);
            break;
         }
      }
      // The second pass walks the chain again from owner and searches each class's interfaces
      // depth-first.
      search = owner;
      while (true) {
         Class[] ifaces = search.getInterfaces();
         if (ifaces != null) {
            for (int i = 0; i < ifaces.length; ++i) {
               Method method2 = findMethodInInterfaces(ifaces[i], name, ret, npar, par);
               if (method2 != null) {
                  valueCache[ix] = method2;
                  return method2;
               }
            }
         }
         if (search.getName().equals("java.lang.Object")) {
            break;
         }
         search = search.getSuperclass();
         if (search != null) {
            continue;
         }
         search = loadClass(256941824147604L);
      }
      // The message lists the owner, the return type, the name and the parameter type names.
      StringBuffer elist = new StringBuffer();
      elist.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(ret.getName()).append(' ').append(name).append('(');
      for (int j = 0; j < npar; ++j) {
         elist.append(par[j].getName());
         if (j + 1 < npar) {
            elist.append(", ");
         }
      }
      elist.append(')');
      throw new RuntimeException(elist.toString());
   }

   /**
    * Searches owner, then each superinterface depth-first, and returns the first match.
    */
   private static Field findFieldInInterfaces(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if (field != null) {
         return field;
      }
      Class[] ifaces = owner.getInterfaces();
      if (ifaces != null) {
         for (int i = 0; i < ifaces.length; ++i) {
            field = findFieldInInterfaces(ifaces[i], name, type);
            if (field != null) {
               return field;
            }
         }
      }
      return null;
   }

   /**
    * Same depth-first order as findFieldInInterfaces, using the full signature match of
    * findDeclaredMethod.
    */
   private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int npar, Class[] parTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, npar, parTypes);
      if (method != null) {
         return method;
      }
      Class[] ifaces = owner.getInterfaces();
      if (ifaces != null) {
         for (int i = 0; i < ifaces.length; ++i) {
            method = findMethodInInterfaces(ifaces[i], name, returnType, npar, parTypes);
            if (method != null) {
               return method;
            }
         }
      }
      return null;
   }

   /**
    * On first use, the decoded descriptor is passed to Class.forName and the result replaces the
    * encoded string. Any failure becomes a RuntimeException carrying the exception's text.
    */
   private static Class loadClass(long key) {
      Class cls;
      int ix = decodeName(key);
      Object cached = valueCache[ix];
      try {
         if (cached instanceof String) {
            cls = Class.forName(descriptorCache[ix]);
            valueCache[ix] = cls;
            return cls;
         }
      } catch (Exception x) {
         throw new RuntimeException(x.toString());
      }
      cls = (Class) cached;
      return cls;
   }

   // The first character of kind selects a getter, setter, static getter, static setter, or a method lookup.
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long key) {
      char op = kind.charAt(0);
      Field field = null;
      Method method = null;
      try {
         MethodHandle handle;
         if (op != '\u00a3' && op != 'r' && op != 'X' && op != '\u00cf') {
            method = findMethodRef(key);
            Class owner = method.getDeclaringClass();
            String name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (op == 'd') {
               handle = lookup.findVirtual(owner, name, methodType);
            } else if (op == '\u00c4') {
               handle = lookup.findStatic(owner, name, methodType);
            } else {
               handle = lookup.findSpecial(owner, name, methodType, owner);
            }
         } else {
            field = findFieldRef(key);
            Class owner = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if (op == '\u00a3') {
               handle = lookup.findGetter(owner, name, fieldType);
            } else if (op == 'r') {
               handle = lookup.findSetter(owner, name, fieldType);
            } else if (op == 'X') {
               handle = lookup.findStaticGetter(owner, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, name, fieldType);
            }
         }
         // A long is inserted before the last call-site parameter, so the handle ignores the
         // trailing key. For example, a getter of type (Object)float becomes (Object,long)float to
         // match a site of that type.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         // The message names the exception class, then the resolved member or " null ", then the
         // exception text.
         StringBuilder builder = new StringBuilder();
         builder.append(e.getClass().getName()).append(" : ")
               .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
               .append(" : ").append(e.toString());
         throw new RuntimeException(builder.toString());
      }
   }

   private static CallSite bootstrap(MethodHandles.Lookup lookup, String kind, MethodType type) {
      // The site's initial target is dispatch with lookup, site, kind and type bound in,
      // collecting every call argument into an Object[], so the first call resolves the real
      // target.
      MutableCallSite site = new MutableCallSite(type);
      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle()
               .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, kind, type), type));
         return site;
      } catch (Exception e) {
         // Any failure is reported with the kind and the site type, and the original exception is
         // kept as its cause.
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(kind).append(" : ")
               .append(type.toString()).toString(), e);
      }
   }

   // Resolves the target on first call, installs it on the call site and invokes it.
   private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] args) {
      try {
         // The key is read from the last argument, which must be a Long.
         MethodHandle handle = resolveHandle(lookup, site, kind, type, ((Long) args[args.length - 1]).longValue());
         // The resolved handle is installed before it is invoked, so later calls on this site go
         // straight to the target.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // The spreader passes every argument, the key included; the handle drops the key itself.
         return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable thrown) {
         // Rethrows any throwable, checked ones included, without wrapping.
         throw rethrow(thrown);
      }
   }

   /**
    * The cast to T is erased, so the original throwable is thrown unchanged; the method never
    * returns normally.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static MethodHandle bootstrapHandle() {
      // Slot 1 holds this handle. A lookup failure is cached as a LinkageError, so every later
      // call rethrows that same error from get.
      LinkCell cell = LinkCell.cells.get(1);
      if (cell == null) {
         try {
            cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(CallSiteBinder2.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            cell = LinkCell.keep(1, null, LinkCell.failure(error));
         } catch (LinkageError error) {
            cell = LinkCell.keep(1, null, error);
         }
      }
      return (MethodHandle) cell.get();
   }

   private static MethodType bootstrapType() {
      // The bootstrap signature is (Lookup, String, MethodType) returning CallSite.
      Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType stringSiteType() {
      // Every string site has type (int,long)String, which the invokeExact calls below require
      // exactly.
      Class<?>[] parameters = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String stringSite0(int opcode, long seed) {
      // Uses slot 0. The call site is linked once and then shared; if linking fails, the cached
      // error is rethrown on every call.
      int index = 0;
      LinkCell cell = LinkCell.cells.get(index);
      if (cell == null) {
         try {
            cell = LinkCell.keep(index, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(index, null, error);
         }
      }
      try {
         // The String cast and the int and long arguments make the call's type match
         // (int,long)String, as invokeExact requires.
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(opcode, seed);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }
   }

   private static String stringSite1(int opcode, long seed) {
      // Same as stringSite0 but uses slot 2.
      int index = 2;
      LinkCell cell = LinkCell.cells.get(index);
      if (cell == null) {
         try {
            cell = LinkCell.keep(index, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(index, null, error);
         }
      }
      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(opcode, seed);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }
   }

   private static String stringSite2(int opcode, long seed) {
      // Same as stringSite0 but uses slot 3.
      int index = 3;
      LinkCell cell = LinkCell.cells.get(index);
      if (cell == null) {
         try {
            cell = LinkCell.keep(index, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(index, null, error);
         }
      }
      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(opcode, seed);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }
   }

   private static String stringSite3(int opcode, long seed) {
      // Same as stringSite0 but uses slot 4.
      int index = 4;
      LinkCell cell = LinkCell.cells.get(index);
      if (cell == null) {
         try {
            cell = LinkCell.keep(index, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(index, null, error);
         }
      }
      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(opcode, seed);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }
   }

   private static MethodHandle invokeHandle() {
      // Slot 5 holds the handle that bootstrap uses as each site's first target, with the type
      // given by invokeType.
      LinkCell cell = LinkCell.cells.get(5);
      if (cell == null) {
         try {
            cell = LinkCell.keep(5, MethodHandles.lookup().findStatic(CallSiteBinder2.class, "", invokeType()), null);
         } catch (ReflectiveOperationException error) {
            cell = LinkCell.keep(5, null, LinkCell.failure(error));
         } catch (LinkageError error) {
            cell = LinkCell.keep(5, null, error);
         }
      }
      return (MethodHandle) cell.get();
   }

   private static MethodType invokeType() {
      // Matches dispatch's parameter list: lookup, site, kind, site type and the collected
      // arguments.
      Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Holds either a linked value or the LinkageError from linking it. cells is shared by fixed
    * slot: 0, 2, 3 and 4 for string sites, 1 for the bootstrap handle, 5 for the invoke handle.
    */
   private static final class LinkCell {
      static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(6);

      final Object value;

      final LinkageError error;

      LinkCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static LinkCell keep(int index, Object value, LinkageError error) {
         // Only the first cell stored in a slot is kept. Racing threads all get the winner's cell,
         // and a later success never replaces a cached error.
         cells.compareAndSet(index, null, new LinkCell(value, error));
         return cells.get(index);
      }

      Object get() {
         // A cached error is thrown again on every get.
         if (this.error != null) {
            throw this.error;
         }
         return this.value;
      }

      static Object site(MethodHandle bootstrap, Object... callArguments) {
         try {
            // callArguments are the lookup, the name and the expected type. The result must be a
            // CallSite whose target type equals callArguments[2].
            Object result = bootstrap.invokeWithArguments(callArguments);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) result).getTarget().type().equals(callArguments[2])) {
               throw new WrongMethodTypeException();
            }
            return result;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... callArguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            MethodHandle identity = MethodHandles.identity((Class<?>) callArguments[2]);
            return identity.invoke(bootstrap.invokeWithArguments(callArguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned directly. Otherwise the exception type picks
         // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         // IncompatibleClassChangeError as the fallback. Later checks override earlier ones.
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
         // The cause is the exception's own cause when present, else the exception itself.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Like rethrow, this throws the given throwable unchanged, so a caller can write throw on
       * its result.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
