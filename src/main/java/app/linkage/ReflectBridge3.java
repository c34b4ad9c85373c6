/*
 * Resolves fields and methods from packed long keys and links invokedynamic call sites to method
 * handles for them, and builds two primitive readers when an instance is made. A key's top bits
 * pick a slot in a shared cache. decodeString turns the slot's encoded text into a name, and
 * resolveClass, resolveField and resolveMethod then replace the slot with the loaded Class, Field
 * or Method, so later lookups skip decoding. bootstrap gives each call site a first target that
 * routes through linkAndInvoke, which resolves the member from the call's trailing long key,
 * switches the site to the direct handle and runs it. CallLinkage keeps lazily created handles and
 * call sites in fixed cells shared by all threads.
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

/**
 * Instance state is only the two readers; all resolution state is static and shared across
 * instances.
 */
public class ReflectBridge3 extends AbstractBridge {

    // Decoded reader links are created when this bridge is instantiated.
    private final Accessor2 intReader;
    private final Accessor2 floatReader;

    // Entries start as encoded strings and are replaced by the resolved Class, Field or Method.
    private static final Object[] cache = new Object[5];
    /**
     * Holds the decoded text for each cache slot, and a non-null entry means the slot needs no
     * more decoding. Slot 1 is filled in initStrings, so decodeString returns at once for it.
     */
    private static final String[] decodedNames = new String[5];
    
    static {
        // Static initializers run in text order, so both arrays already exist when initStrings
        // fills them.
        initStrings();
    }
    
    public ReflectBridge3() {
        super(Constants.reflectBridge3);
        // Each name comes from a lazily linked call site, CallLinkage cell 0 here and cell 2 for
        // the float reader. A linkage error stored in that cell propagates out of this
        // constructor.
        intReader = newTypedBinding(decodeStringA(3057, 293325343001495L), true, int.class);
        floatReader = newTypedBinding(decodeStringB(3058, 293325343001495L), true, float.class);
    }
    
    /**
     * Searches only methods declared directly on owner. A method matches when its name, return
     * type and parameter types are all identical classes, so a supertype or boxed type does not
     * match. paramTypes must hold at least paramCount entries. The result is the first match in
     * getDeclaredMethods order, or null.
     */
    private static final Method findDeclaredMethod(final Class owner, final String name, final Class returnType, final int paramCount, final Class[] paramTypes) {

        final Method[] methods = owner.getDeclaredMethods();

        for (int i = 0; i < methods.length; i++) {

            Method m = methods[i];

            if (m.getName().equals(name) && m.getReturnType() == returnType) {

                final Class[] params = m.getParameterTypes();

                if (params.length == paramCount) {
                    int n = 0;
                    // n reaches paramCount only when every parameter matched, because a break
                    // leaves it smaller. With zero parameters the loop is skipped and 0 ==
                    // paramCount, so the method matches.
                    for (; n < paramCount; n++) {
                        if (params[n] != paramTypes[n]) {
                            break;
                        }
                    }
                    if (n == paramCount) {
                        return m;
                    }
                }
            }
        }

        return null;
    }
    
    /**
     * Returns the field declared directly on owner with this name and exact type, or null.
     * Superclass and interface fields are left to the callers.
     */
    private static final Field findDeclaredField(final Class owner, final String name, final Class type) {

        final Field[] fields = owner.getDeclaredFields();

        for (int i = 0; i < fields.length; i++) {

            Field f = fields[i];

            if (f.getName().equals(name) && f.getType() == type) {
               return f;
            }
        }

        return null;
    }
        
    /**
     * Delegates to the int reader built in the constructor, so it needs a fully constructed
     * instance.
     */
    private int readInt(Object o) {

        Accessor2 a = intReader;

        return a.getInt(o);
    }
    /**
     * Same as readInt, but through the float reader.
     */
    private float readFloat(Object o) {

        Accessor2 a = floatReader;

        return a.getFloat(o);
    }

/**
 * The JVM calls this for invokedynamic sites, passing the site's name and type. The first target
 * is linkHandle with its trailing Object[] collecting every call argument and its first four
 * arguments bound to lookup, the site, name and type, then cast to the site's type. Because of
 * this, the first call of any site lands in linkAndInvoke.
 */
private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
      final MutableCallSite mcs = new MutableCallSite(type);
      try {
         // asCollector takes the exact argument count, so a site of type (Object,int,long)Object
         // collects three arguments into one Object[].
         final MethodHandle dmh = linkHandle().asCollector(Object[].class, type.parameterCount());
         mcs.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dmh, 0, lookup, mcs, name, type), type));
      }
      catch (Exception e) {
         throw new RuntimeException(new StringBuilder("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
      }
      return mcs;
   }
   
   /**
    * Handles a site's first call. The last element of args must be a boxed Long key. The method
    * resolves the member, installs the direct handle as the site's new target so later calls skip
    * this method, and then invokes it on the same args. Any throwable, checked ones included, is
    * rethrown unchanged through rethrow.
    */
   private static Object linkAndInvoke(final MethodHandles.Lookup lookup, final MutableCallSite mcs, final String string, final MethodType methodType, final Object[] args) {
      try {
         final MethodHandle mh = resolveHandle(lookup, mcs, string, methodType, (long)args[args.length - 1]);
         mcs.setTarget(MethodHandles.explicitCastArguments(mh, methodType));
         // The resolved handle keeps the trailing long parameter added in resolveHandle, so
         // spreading all args.length values matches its arity.
         return (Object)mh.asSpreader(Object[].class, args.length).invoke(args);
      }
      catch (Throwable t) {
         throw rethrow(t);
      }
   }
   
   /**
    * The first character of handleType picks the handle kind. For a field, 'É', 'Ö', '¤' and 'Ô'
    * give an instance getter, instance setter, static getter and static setter. For a method, 'Z'
    * gives findVirtual, 'È' gives findStatic, and any other character gives findSpecial with the
    * declaring class as caller.
    */
   private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite mcs, final String handleType, final MethodType mt, final long cindex) {
      Method mi = null;
      Field fi = null;
      Class c = null;
      String s = null;
      Class<?> cls = null;
      MethodType imt = null;
      MethodHandle mh = null;
      
      char ht = handleType.charAt(0);
      
      try {
         if (ht == 'É' || ht == 'Ö' || ht == '¤' || ht == 'Ô') {
            fi = resolveField(cindex);
            c = fi.getDeclaringClass();
            s = fi.getName();
            cls = fi.getType();
            if (ht == 'É') {
               mh = lookup.findGetter(c, s, cls);
            }
            else {
               if (ht == 'Ö') {
                  mh = lookup.findSetter(c, s, cls);
               }
               else {
                  if (ht == '¤') {
                     mh = lookup.findStaticGetter(c, s, cls);
                  }
                  else {
                     mh = lookup.findStaticSetter(c, s, cls);
                  }
               }
            }
         }
         else {
            mi = resolveMethod(cindex);
            c = mi.getDeclaringClass();
            s = mi.getName();
            // The lookup type comes from the reflected method's own return and parameter types,
            // not from the site's type. The callers' explicitCastArguments bridges the two.
            imt = MethodType.methodType(mi.getReturnType(), mi.getParameterTypes());
            if (ht == 'Z') {
               mh = lookup.findVirtual(c, s, imt);
            }
            else {
               if (ht == 'È') {
                  mh = lookup.findStatic(c, s, imt);
               }
               else {
                  mh = lookup.findSpecial(c, s, imt, c);
               }
            }
         }
         // The call site passes one more argument than the member takes, a trailing long key.
         // dropArguments adds that long as an ignored last parameter. For a site of type
         // (Object,long)int and a getter of type (Object)int, l is 2 and the long goes in at
         // position 1.
         int l = mt.parameterCount();
         mh = MethodHandles.dropArguments(mh, l - 1, Long.TYPE);
         return mh;
      }
      catch (Exception e) {
         StringBuilder sb = new StringBuilder();
         // The message falls back to " null " when resolution failed before any field or method
         // was found. Only the cause's text is kept, not the cause itself.
         sb.append(e.getClass().getName()).append(" : ").append((fi != null) ? fi.toString() : ((mi != null) ? mi.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(sb.toString());
      }
   }
/**
 * Gives package code a static way to call the private float reader.
 */
static float readFloatFrom(final ReflectBridge3 rb, final Object o) {
      return rb.readFloat(o);
   }
/**
 * Slot 1 gets int.class together with a preset name, so any key whose top bits select slot 1
 * resolves to int.class without decoding or Class.forName. The other slots get strings, which
 * decodeString treats as still encoded.
 */
private static void initStrings() {
      cache[0] = "";
      cache[1] = Integer.TYPE;
      decodedNames[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
}
// The top bits of cindex select the entry, the lower bits hold its key.
private static int decodeString(final long cindex) {
      // Returns the slot index after making sure decodedNames holds its text. The index is taken
      // from bits 46 and up, and with five slots only 0 to 4 are in range. The method returns
      // early when the slot is already decoded or its cache entry is no longer a String.
      final int index = (int)(cindex >>> 46);
      if (decodedNames[index] != null) {
         return index;
      }
      final Object c0 = cache[index];
      if (!(c0 instanceof String)) {
         return index;
      }
      int ln;
      // Bits 42 to 47 select, through this fixed table, an offset ln that is subtracted from each
      // key group below.
      switch ((int)(cindex >>> 42) & 0x3F) {
         case 0: ln = 33; break;
         case 1: ln = 21; break;
         case 2: ln = 1; break;
         case 3: ln = 47; break;
         case 4: ln = 61; break;
         case 5: ln = 8; break;
         case 6: ln = 62; break;
         case 7: ln = 30; break;
         case 8: ln = 3; break;
         case 9: ln = 23; break;
         case 10: ln = 29; break;
         case 11: ln = 49; break;
         case 12: ln = 57; break;
         case 13: ln = 32; break;
         case 14: ln = 56; break;
         case 15: ln = 12; break;
         case 16: ln = 48; break;
         case 17: ln = 36; break;
         case 18: ln = 58; break;
         case 19: ln = 37; break;
         case 20: ln = 60; break;
         case 21: ln = 22; break;
         case 22: ln = 0; break;
         case 23: ln = 45; break;
         case 24: ln = 52; break;
         case 25: ln = 59; break;
         case 26: ln = 51; break;
         case 27: ln = 31; break;
         case 28: ln = 9; break;
         case 29: ln = 46; break;
         case 30: ln = 41; break;
         case 31: ln = 27; break;
         case 32: ln = 6; break;
         case 33: ln = 20; break;
         case 34: ln = 19; break;
         case 35: ln = 40; break;
         case 36: ln = 55; break;
         case 37: ln = 50; break;
         case 38: ln = 39; break;
         case 39: ln = 28; break;
         case 40: ln = 35; break;
         case 41: ln = 17; break;
         case 42: ln = 7; break;
         case 43: ln = 15; break;
         case 44: ln = 14; break;
         case 45: ln = 16; break;
         case 46: ln = 10; break;
         case 47: ln = 5; break;
         case 48: ln = 2; break;
         case 49: ln = 54; break;
         case 50: ln = 44; break;
         case 51: ln = 42; break;
         case 52: ln = 11; break;
         case 53: ln = 53; break;
         case 54: ln = 34; break;
         case 55: ln = 63; break;
         case 56: ln = 26; break;
         case 57: ln = 4; break;
         case 58: ln = 38; break;
         case 59: ln = 13; break;
         case 60: ln = 18; break;
         case 61: ln = 24; break;
         case 62: ln = 43; break;
         default: ln = 25; break;
      }
      // Six 7-bit groups, read from bit 35 down to bit 0, are each reduced by ln modulo 128 to
      // form a repeating XOR key. For example, a group of 5 with ln 33 gives 5 - 33 = -28, then
      // +128 = 100.
      final int[] mbc = new int[6];
      for (int k = 0; k < 6; k++) {
         int a = (int)(cindex >>> 7 * (5 - k)) & 0x7F;
         a -= ln;
         if (a < 0) {
            a += 128;
         }
         mbc[k] = a;
      }
      final char[] ca = ((String)c0).toCharArray();
      for (int k = 0; k < ca.length; k++) {
         final int ll = mbc[k % mbc.length];
         // A zero key value stops decoding and leaves the remaining characters unchanged.
         if (ll == 0) {
            break;
         }
         ca[k] ^= ll;
      }
      // Nothing synchronizes this write, so racing threads may each decode the slot and store
      // equal text.
      decodedNames[index] = new String(ca);
      return index;
   }
/**
 * Decoded field text has three parts separated by char 8: the owner class key in base 36, the
 * field name, and the field type key in base 36. The search checks fields declared on the class,
 * then fields reached through its interfaces, then moves to the superclass and repeats. A miss at
 * java.lang.Object throws. The found Field replaces the slot's text, so later calls return it from
 * the cache.
 */
private static Field resolveField(final long cindex) {
      Object c0 = null;
      Class ft = null;
      Class tc = null;
      final int index = decodeString(cindex);
      c0 = cache[index];
      if (c0 instanceof String) {
         final String es = decodedNames[index];
         final int end = es.indexOf(8);
         tc = resolveClass(Long.parseLong(es.substring(0, end), 36));
         final int end2 = end + 1;
         final int end3 = es.indexOf(8, end2);
         final String fn = es.substring(end2, end3);
         final Class dfc = tc;
         Field fi;
         // The type key is parsed and resolved on every pass, but after the first pass
         // resolveClass answers from the cache.
         while ((fi = findDeclaredField(tc, fn, ft = resolveClass(Long.parseLong(es.substring(end3 + 1), 36)))) == null) {
            final Class[] il;
            if ((il = tc.getInterfaces()) != null) {
               for (int i = 0; i < il.length; ++i) {
                  final Field ri = findInheritedField(il[i], fn, ft);
                  if (ri != null) {
                     cache[index] = ri;
                     return ri;
                  }
               }
            }
            if (tc.getName().equals("java.lang.Object")) {
               final StringBuffer sb = new StringBuffer();
               sb.append("NoSuchFieldException in ").append(dfc.getName()).append(' ').append(ft.getName()).append(' ').append(fn);
               throw new RuntimeException(sb.toString());
            }
            tc = tc.getSuperclass();
            if (tc != null) {
               continue;
            }
            // When a class other than Object has no superclass, the search continues at a class
            // resolved from a fixed key.
            tc = resolveClass(219901798733304L);
         }
         cache[index] = fi;
         return fi;
      }
      return (Field)c0;
   }
/**
 * Decoded method text is the owner key, the method name, then one or more type keys, with each
 * part ending in char 8. Every type key except the last is a parameter type, and the last is the
 * return type. For example, owner, name, P1 and R, each followed by char 8, give kc = 2, pa = {P1}
 * and rt = R. The superclass chain is searched first, then the interfaces of each class in it, and
 * a miss throws with the full signature.
 */
private static Method resolveMethod(final long cindex) {
      Object c0 = null;
      Class rt = null;
      Class tc = null;
      int k = 0;
      final int index = decodeString(cindex);
      c0 = cache[index];
      if (c0 instanceof String) {
         final String es = decodedNames[index];
         final int end = es.indexOf(8);
         tc = resolveClass(Long.parseLong(es.substring(0, end), 36));
         final int end2 = end + 1;
         final int end3 = es.indexOf(8, end2);
         final String mn = es.substring(end2, end3);
         int kc = -1;
         int ni = end3;
         // kc counts the char-8 separators after the name, one for each type key.
         do {
            ++kc;
            ++ni;
         } while ((ni = es.indexOf(8, ni)) > -1);
         final Class[] pa = new Class[kc - 1];
         int end4 = end3 + 1;
         for (k = 0; k < kc; ++k) {
            final int ea = es.indexOf(8, end4);
            rt = resolveClass(Long.parseLong(es.substring(end4, ea), 36));
            if (k < pa.length) {
               pa[k] = rt;
            }
            end4 = ea + 1;
         }
         final Class dfc = tc;
         Method mi;
         while (true) {
            mi = findDeclaredMethod(tc, mn, rt, pa.length, pa);
            if (mi != null) {
               cache[index] = mi;
               return mi;
            }
            if (tc.getName().equals("java.lang.Object")) {
               break;
            }
            tc = tc.getSuperclass();
            if (tc == null) {
               resolveClass(219901798733304L);
               break;
            }
         }
         // The interface pass restarts at the original owner so that the interfaces of every class
         // in the chain are searched.
         tc = dfc;
         while (true) {
            final Class[] il;
            if ((il = tc.getInterfaces()) != null) {
               for (int i = 0; i < il.length; ++i) {
                  final Method ri = findInheritedMethod(il[i], mn, rt, pa.length, pa);
                  if (ri != null) {
                     cache[index] = ri;
                     return ri;
                  }
               }
            }
            if (tc.getName().equals("java.lang.Object")) {
               break;
            }
            tc = tc.getSuperclass();
            if (tc == null) {
               tc = resolveClass(219901798733304L);
            }
         }
         final StringBuffer sb = new StringBuffer();
         sb.append("NoSuchMethodException in ").append(dfc.getName()).append(' ').append(rt.getName()).append(' ').append(mn).append('(');
         for (int j = 0; j < pa.length; ++j) {
            sb.append(pa[j].getName());
            if (j + 1 < pa.length) {
               sb.append(", ");
            }
         }
         sb.append(')');
         throw new RuntimeException(sb.toString());
      }
      return (Method)c0;
   }private static Field findInheritedField(final Class dfc, final String fn, final Class ft) {
      final Field fi = findDeclaredField(dfc, fn, ft);
      if (fi != null) {
         return fi;
      }
      final Class[] il;
      if ((il = dfc.getInterfaces()) != null) {
         for (int i = 0; i < il.length; ++i) {
            final Field ri = findInheritedField(il[i], fn, ft);
            if (ri != null) {
               return ri;
            }
         }
      }
      return null;
   }
/**
 * Runs the same depth-first search for methods, matching name, return type and parameter types
 * exactly at each level.
 */
private static Method findInheritedMethod(final Class dfc, final String mn, final Class rt, final int pn, final Class[] pa) {
      final Method mi = findDeclaredMethod(dfc, mn, rt, pn, pa);
      if (mi != null) {
         return mi;
      }
      final Class[] il;
      if ((il = dfc.getInterfaces()) != null) {
         for (int i = 0; i < il.length; ++i) {
            final Method ri = findInheritedMethod(il[i], mn, rt, pn, pa);
            if (ri != null) {
               return ri;
            }
         }
      }
      return null;
   }
/**
 * Gives package code a static way to call the private int reader.
 */
static int readIntFrom(final ReflectBridge3 rb, final Object o) {
      return rb.readInt(o);
   }
/**
 * Loads the class named by the slot's decoded text and caches it, so later calls return the Class
 * directly. A load failure becomes a RuntimeException that carries only the original exception's
 * text.
 */
private static Class resolveClass(final long cindex) {
      Object c0 = null;
      final int index = decodeString(cindex);
      c0 = cache[index];
      try {
         if (c0 instanceof String) {
            // The one-argument Class.forName uses the caller's class loader and initializes the
            // class.
            c0 = Class.forName(decodedNames[index]);
            cache[index] = c0;
            return (Class)c0;
         }
      }
      catch (Exception e) {
         throw new RuntimeException(e.toString());
      }
      return (Class)c0;
   }
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
      throw (T)t;
   }
/**
 * Lazily links cell 0 to a call site of type (int,long)String built through bootstrapHandle, then
 * calls its target with invokeExact, so the argument and result types must match exactly. A
 * LinkageError raised while linking is stored and rethrown on this call and every later one.
 */
private static String decodeStringA(final int cki, final long kv) {
      CallLinkage l = CallLinkage.cells.get(0);
      if (l == null) {
         try {
            l = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            l = CallLinkage.keep(0, null, error);
         }
      }
      try { return (String)((CallSite)l.get()).getTarget().invokeExact(cki, kv); } catch (Throwable thrown) { throw CallLinkage.pass(thrown); }
   }
/**
 * Cell 1 holds the bootstrap handle for both decode sites. A reflective failure is converted by
 * failure and stored, so a failed lookup is never retried.
 */
private static MethodHandle bootstrapHandle() {
      CallLinkage l = CallLinkage.cells.get(1);
      if (l == null) {
         try {
            l = CallLinkage.keep(1, MethodHandles.lookup().findStatic(ReflectBridge3.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            l = CallLinkage.keep(1, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            l = CallLinkage.keep(1, null, error);
         }
      }
      return (MethodHandle)l.get();
   }
private static MethodType bootstrapType() {
      return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
   }
private static MethodType decodeType() {
      return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
   }
/**
 * Works like decodeStringA but on cell 2, so the two call sites are linked and cached separately.
 */
private static String decodeStringB(final int cki, final long kv) {
      CallLinkage l = CallLinkage.cells.get(2);
      if (l == null) {
         try {
            l = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            l = CallLinkage.keep(2, null, error);
         }
      }
      try { return (String)((CallSite)l.get()).getTarget().invokeExact(cki, kv); } catch (Throwable thrown) { throw CallLinkage.pass(thrown); }
   }
/**
 * Cell 3 holds the handle that bootstrap installs as each call site's first target.
 */
private static MethodHandle linkHandle() {
      CallLinkage l = CallLinkage.cells.get(3);
      if (l == null) {
         try {
            l = CallLinkage.keep(3, MethodHandles.lookup().findStatic(ReflectBridge3.class, "", linkType()), null);
         } catch (ReflectiveOperationException error) {
            l = CallLinkage.keep(3, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            l = CallLinkage.keep(3, null, error);
         }
      }
      return (MethodHandle)l.get();
   }
/**
 * The parameter list mirrors linkAndInvoke: lookup, site, name, type and the collected Object[]
 * arguments.
 */
private static MethodType linkType() {
      return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });

   }

/**
 * Holds one write-once value or linkage error per cell.
 */
private static final class CallLinkage {
      // Each cell keeps the first linked value or linkage error stored into it.
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(4);
      final Object value;
      final LinkageError error;
      CallLinkage(final Object value, final LinkageError error) { this.value = value; this.error = error; }
      /**
       * compareAndSet lets only the first writer store an entry, and later writers get that stored
       * entry back. This way every thread sees the same handle or error.
       */
      static CallLinkage keep(final int index, final Object value, final LinkageError error) {
         cells.compareAndSet(index, null, new CallLinkage(value, error));
         return cells.get(index);
      }
      /**
       * A stored error is thrown again on every access instead of a value being returned.
       */
      Object get() { if (error != null) throw error; return value; }

      /**
       * Runs a bootstrap with (lookup, name, type) and checks that the result is a CallSite whose
       * target type equals arguments[2]. Errors pass through unchanged, and other throwables are
       * wrapped in BootstrapMethodError.
       */
      static Object site(final MethodHandle bootstrap, final Object... arguments) {
         try {
            final Object value = bootstrap.invokeWithArguments(arguments);
            if (!(value instanceof CallSite)) throw new ClassCastException();
            if (!((CallSite)value).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
            return value;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires the bootstrap to take a Lookup first and at least two parameters. The result is
       * then cast, through an identity handle, to the Class given as arguments[2].
       */
      static Object constant(final MethodHandle bootstrap, final Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is returned as is. Otherwise IllegalAccessException becomes
       * IllegalAccessError, missing methods and fields become NoSuchMethodError and
       * NoSuchFieldError, and everything else becomes IncompatibleClassChangeError. The cause is
       * set to the original cause, or to the exception itself when there is none.
       */
      static LinkageError failure(final ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) return (LinkageError)thrown.getCause();
         LinkageError error = thrown instanceof IllegalAccessException ? new IllegalAccessError(thrown.getMessage()) : new IncompatibleClassChangeError(thrown.getMessage());
         if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
         if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Uses the same rethrow pattern as the outer class, for the two decode sites.
       */
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T { throw (T)thrown; }
   }
}
