/*
 * Provides a toggle request whose header text comes from a lazily linked call site, plus a static
 * resolver that turns packed long ids into classes, methods, fields and method handles. step flips
 * a flag that isDone reports, hides or shows collapsible children, and deselects the delegate
 * widget when the flag turns on. decodeIndex46 picks a slot from an id's top bits and unmasks that
 * slot's text once; findClass, findMethod and findField parse the text and cache the result back
 * into resolved. bootstrap147 builds mutable call sites whose first call goes through
 * bootstrapInvoke15, which resolves the member, retargets the site and runs the call.
 * CallSiteCache keeps the first value or linkage error stored in each cell, so later lookups reuse
 * it.
 */
package app.linkage;

import app.Request;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public abstract class Toggle2 extends Request implements Steppable {

  /**
   * Starts false, so isDone is true only after an odd number of step calls.
   */
  private boolean toggled = false;

  private final ToggleWidget2 delegate;

  public Toggle2(String text, String name, double limit) {
    setKind(Kind.TOGGLE);
    setThrottle(300.0);
    setBrake(100.0);
    setVisible(false);
    getHeader().setEnabled(false);
    // linkSite runs inside the constructor, so the first instance built also links and caches call
    // site cell 0.
    getHeader().setText(linkSite(724, 313301796526568l));
    this.delegate = new ToggleWidget2(this, text, name, limit);
    addWidget(this.delegate);
  }

  public Toggle2(String text, String name) {
    // Uses a default limit of 1.
    this(text, name, 1);
  }

  @Override
  public void step() {
    toggled = !toggled;
    for (Component2 h : getChildren()) {
      if (!h.isCollapsible()) continue;
      h.setVisible(!toggled);
    }
    if (toggled) {
      delegate.setSelected(false);
    }
    refresh();
  }

  public void addChildren3(Component2... children) {
    // The varargs array is handed to the delegate widget as is, not added to this request.
    this.delegate.addChildren((Component2[])children);
  }

  @Override
  public boolean isDone() {
    return toggled;
  }

  /**
   * Each slot holds either masked member text or the Class, Method or Field resolved from it.
   * names holds the unmasked text for a slot once it has been decoded.
   */
  private static final Object[] resolved = new Object[5];
  static private final String[] names = new String[5];

  static { initNames(); }

  private static void initNames() {
    // Slot 1 starts as int.class with a non-null names entry. decodeIndex46 therefore skips it and
    // findClass returns int.class directly, while the other slots start as strings that still need
    // decoding.
    resolved[0] = "";
    resolved[1] = int.class;
    names[1] = "java/lang/Integer";
    resolved[2] = "";
    resolved[3] = "";
    resolved[4] = "";
  }

  private static Object bootstrapInvoke15(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, Object[] args) {
    try {
      // The last call argument is the packed member id. The handle from findHandle takes that long
      // as a trailing parameter and ignores it.
      MethodHandle mh = findHandle(caller, site, name, type, (Long) args[args.length - 1]);
      // Retargeting means later calls through this site go straight to the member. The spread
      // invoke below then completes this first call.
      site.setTarget(MethodHandles.explicitCastArguments(mh, type));
      return mh.asSpreader(Object[].class, args.length).invoke(args);
    } catch (Throwable e) {
      // rethrow throws the original Throwable unwrapped through an unchecked generic cast.
      throw rethrow(e);
    }
  }

  private static CallSite bootstrap147(MethodHandles.Lookup caller, String name, MethodType type) {
    MutableCallSite site = new MutableCallSite(type);
    try {
      // The invoker gets caller, site, name and type bound in front, and every call argument is
      // collected into one Object[]. explicitCastArguments adapts its Object-typed signature to
      // the site's type.
      MethodHandle mh = MethodHandles.insertArguments(invokerHandle().asCollector(Object[].class, type.parameterCount()), 0, caller, site, name, type);
      site.setTarget(MethodHandles.explicitCastArguments(mh, type));
    } catch (Exception e) {
      // Linking failures report the site name and type.
      throw new RuntimeException(" : " + name + " : " + type.toString(), e);
    }
    return site;
  }

  /* Find a MethodHandle; the first character of the call site name selects the kind of member handle */
  private static MethodHandle findHandle(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, long id) {
    char kind = name.charAt(0);
    Field field = null;
    Method method = null;
    try {
      MethodHandle mh;
      if (kind != '\u00e7' && kind != '\u00d4' && kind != 'x' && kind != '\u00a3') {
        method = findMethod(id);
        Class cls = method.getDeclaringClass();
        String methodName = method.getName();
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (kind == '\u00f9') {
          mh = caller.findVirtual(cls, methodName, methodType);
        } else if (kind == 'H') {
          mh = caller.findStatic(cls, methodName, methodType);
        } else {
          mh = caller.findSpecial(cls, methodName, methodType, cls);
        }
      } else {
        field = findField(id);
        Class cls3 = field.getDeclaringClass();
        String fieldName = field.getName();
        Class typ = field.getType();
        mh = kind == '\u00e7'
          ? caller.findGetter(cls3, fieldName, typ)
          : kind == '\u00d4'
          ? caller.findSetter(cls3, fieldName, typ)
          : kind == 'x'
          ? caller.findStaticGetter(cls3, fieldName, typ)
          : caller.findStaticSetter(cls3, fieldName, typ);
      }
      // The site type ends with the long id, so a long parameter is added at that position and
      // dropped. For example, a site (Object,int,long) over a virtual one-int method gives a
      // handle typed (Object,int,long).
      return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
    } catch (Exception e) {
      StringBuilder b = new StringBuilder();
      // Names the field or method if it was resolved before the failure, else " null ".
      b.append(e.getClass().getName()).append(" : ")
       .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
       .append(" : ").append(e.toString());
      throw new RuntimeException(b.toString());
    }
  }

    private static Field findDeclaredField30(Class cls, String name, Class type) {
      // Matches only fields declared directly on cls, by name and identical type, and returns null
      // if none match.
      for (Field f : cls.getDeclaredFields()) if (f.getName().equals(name) && f.getType() == type) return f; return null;
    }
    private static Method findDeclaredMethod30(Class cls, String name, Class rtype, int argc, Class[] ptypes) {
      check:
      for (Method m : cls.getDeclaredMethods()) {
        // Requires an identical return type, argc parameters and each parameter type identical.
        // The labeled continue moves to the next method at the first mismatch.
        if (m.getName().equals(name) && m.getReturnType() == rtype ) {
          Class[] types = m.getParameterTypes();
          if (types.length == argc ) {
            for (int i=0; i<argc; i++) {
              if (types[i] != ptypes[i]) continue check;
            }
            return m;
          }
        }
      }
      return null;
    }

  private static int decodeIndex46(long id) {
    // The slot index is the id shifted right by 46. Unmasking happens once per slot, and only
    // while names is empty and resolved still holds a String.
    int index = (int) (id >>> 46);
    if (names[index] != null) return index;
    Object value = resolved[index];
    if (!(value instanceof String)) return index;

    // unmix only once per index
    int key;
    // Bits 42 to 47 of the id choose one of 64 keys from this table.
    switch ((int)(id>>>42&0x3fl)) {
      case  0: key=8; break;
      case  1: key=2; break;
      case  2: key=37; break;
      case  3: key=14; break;
      case  4: key=17; break;
      case  5: key=1; break;
      case  6: key=61; break;
      case  7: key=27; break;
      case  8: key=13; break;
      case  9: key=46; break;
      case 10: key=29; break;
      case 11: key=9; break;
      case 12: key=58; break;
      case 13: key=6; break;
      case 14: key=33; break;
      case 15: key=39; break;
      case 16: key=26; break;
      case 17: key=31; break;
      case 18: key=23; break;
      case 19: key=40; break;
      case 20: key=38; break;
      case 21: key=49; break;
      case 22: key=15; break;
      case 23: key=32; break;
      case 24: key=25; break;
      case 25: key=3; break;
      case 26: key=35; break;
      case 27: key=20; break;
      case 28: key=44; break;
      case 29: key=28; break;
      case 30: key=52; break;
      case 31: key=43; break;
      case 32: key=4; break;
      case 33: key=36; break;
      case 34: key=54; break;
      case 35: key=12; break;
      case 36: key=55; break;
      case 37: key=22; break;
      case 38: key=42; break;
      case 39: key=7; break;
      case 40: key=30; break;
      case 41: key=11; break;
      case 42: key=24; break;
      case 43: key=19; break;
      case 44: key=51; break;
      case 45: key=16; break;
      case 46: key=50; break;
      case 47: key=18; break;
      case 48: key=47; break;
      case 49: key=41; break;
      case 50: key=34; break;
      case 51: key=0; break;
      case 52: key=5; break;
      case 53: key=59; break;
      case 54: key=62; break;
      case 55: key=56; break;
      case 56: key=60; break;
      case 57: key=48; break;
      case 58: key=21; break;
      case 59: key=57; break;
      case 60: key=45; break;
      case 61: key=63; break;
      case 62: key=10; break;
      default: key=53; break;
    }
    int[] m = new int[6];
    for (int i=0; i<6; ++i) {
      // The low 42 bits give six 7-bit groups, each lowered by the key and wrapped into 0..127.
      // For example, a group of 5 with key 8 gives -3, which becomes 125.
      int idx = (int)(id>>>7*(5-i)&0x7f) - key;
      m[i] = idx < 0 ? idx + 128 : idx;
    }
    char[] chars = ((String)value).toCharArray();
    for (int i=0; i<chars.length; ++i) {
      int mi = m[i % m.length];
      // The six values are applied by XOR in a repeating cycle. A zero value ends the loop, so the
      // remaining characters stay as stored.
      if (mi == 0) break;
      chars[i] ^= mi;
    }
    names[index] = new String(chars);
    return index;
  }

  /* Resolve method ID to its Method instance */
  private static Method findMethod(long id) {
    // don't worry about index being negative
    int index = decodeIndex46(id);
    Object value = resolved[index];
    // A cached Method is returned at once. Only slots still holding text are parsed.
    if (value instanceof String) {
      // Format: owner class id, method name, parameter type ids, return type id; the name and each type id end with '\b'
      final String type = names[index];
      int pstart, pend;
      pstart = type.indexOf('\b');
      // The owner id is the base-36 number before the first separator.
      Class owner = findClass(Long.parseLong(type.substring(0, pstart), 36));
      pend = type.indexOf('\b', pstart+1);
      final String mname = type.substring(pstart+1, pend);
      int argc;
      {
          // Counts the separators after the name. For "o\bname\bp\br\b" the loop stops at 2, so
          // argc is 2: one parameter type p and the return type r.
          int i = pend;
          argc = -1;
          do {
            ++argc;
            ++i;
          } while ((i = type.indexOf('\b', i)) > -1);
      }
      Class[] argt = new Class[argc - 1];
      Class rt = null;
      pend++;
      for (int i=0; i<argc; ++i) {
        pstart = pend;
        pend = type.indexOf('\b', pstart);
        // Each id is parsed in turn, so rt ends as the last id, the return type. The earlier ids
        // fill argt.
        rt = findClass(Long.parseLong(type.substring(pstart, pend), 36));
        if (i < argc - 1) argt[i] = rt;
        pend++;
      }
      Class t = owner;
      // The first pass checks declared methods up the superclass chain to Object. Only if that
      // fails does the second pass search each class's interfaces.
      do {
        Method m = findDeclaredMethod30(t, mname, rt, argt.length, argt);
        if (m != null) {
          resolved[index] = m;
          return m;
        }
        if (t.getName().equals("java.lang.Object")) break;
        t = t.getSuperclass();
        if (t == null) {
          findClass(273521605275677l);
          break;
        }
      } while (true);
      t = owner;
      // Interfaces are searched depth-first with findMethodInInterfaces, and the first match is
      // cached in resolved.
      do {
        Class[] ts = t.getInterfaces();
        if (ts != null) for (int i=0; i<ts.length; ++i) {
          Method m = findMethodInInterfaces(ts[i], mname, rt, argt.length, argt);
          if (m != null) {
            resolved[index] = m;
            return m;
          }
        }
        if (t.getName().equals("java.lang.Object")) break;
        t = t.getSuperclass();
        if (t == null) t = findClass(273521605275677l);
      } while (true);
      StringBuffer buf = new StringBuffer();
      // The message gives owner, return type, name and parameter types.
      buf.append("NoSuchMethodException").append(" in ").append(owner.getName()).append(' ')
         .append(rt.getName()).append(' ').append(mname).append('(');
        for (int i=0; i<argt.length; ) {
          buf.append(argt[i].getName());
          if (++i < argt.length) buf.append(", ");
        }
      buf.append(')');
      throw new RuntimeException(buf.toString());
    }
    return (Method) value;
  }

  /* Resolve class ID to Class instance */
  private static Class findClass(long id) {
    Field f = null;
    // don't worry about index being negative
    int index = decodeIndex46(id);
    // A slot that already holds a Class is returned as is. A slot still holding text is loaded
    // with Class.forName using its unmasked name.
    Object obj = resolved[index];
    try{
      if (obj instanceof String) {
        Class cls = Class.forName(names[index]);
        resolved[index] = cls;
        return cls;
      }
    } catch (Exception e) {
      // Only the exception's text is kept, not its stack or cause.
      throw new RuntimeException(e.toString());
    }
    return (Class) obj;
  }

  private static Method findMethodInInterfaces(Class iface, String name, Class rtype, int argc, Class[] ptypes) {
    // Searches depth-first, the interface's own methods first and then each superinterface in
    // declared order.
    Method m = findDeclaredMethod30(iface, name, rtype, argc, ptypes);
    if (m != null) return m;
    Class[] ts = iface.getInterfaces();
    if (ts != null) for (int i=0; i<ts.length; ++i) {
      m = findMethodInInterfaces(ts[i], name, rtype, argc, ptypes);
      if (m != null) {
        return m;
      }
    }
    return null;
  }

  private static Field findFieldInInterfaces(Class iface, String name, Class type) {
    // Same depth-first order as findMethodInInterfaces, applied to fields.
    Field f = findDeclaredField30(iface, name, type);
    if (f != null) return f;
    Class[] ts = iface.getInterfaces();
    if (ts != null) for (int i=0; i<ts.length; ++i) {
      f = findFieldInInterfaces(ts[i], name, type);
      if (f != null) {
        return f;
      }
    }
    return null;
  }

  /* Resolve field ID to its Field instance */
  private static Field findField(long id) {
    // don't worry about index being negative
    int index = decodeIndex46(id);
    Object value = resolved[index];
    if (value instanceof String) {
      // Format: owner class id, field name and type id, separated by '\b'
      final String type = names[index];
      int pstart, pend;
      pstart = type.indexOf('\b');
      Class owner = findClass(Long.parseLong(type.substring(0, pstart), 36));
      pend = type.indexOf('\b', pstart+1);
      final String mname = type.substring(pstart+1, pend);
      Class rt = findClass(Long.parseLong(type.substring(pend+1), 36));
      Class t=owner;
      // At each class level, declared fields are checked before that class's interfaces, and only
      // then does the search move to the superclass.
      do {
        Field f = findDeclaredField30(t, mname, rt);
        if (f != null) {
          resolved[index] = f;
          return f;
        }
        Class[] ts = t.getInterfaces();
        if (ts != null) for (int i=0; i<ts.length; ++i) {
          f = findFieldInInterfaces(ts[i], mname, rt);
          if (f != null) {
            resolved[index] = f;
            return f;
          }
        }
        if (t.getName().equals("java.lang.Object")) break;
        t = t.getSuperclass();
        if (t == null) t = findClass(273521605275677l);
      } while (true);
      StringBuffer buf = new StringBuffer();
      // The message gives owner, field type and name.
      buf.append("NoSuchFieldException").append(" in ").append(owner.getName()).append(' ').append(rt.getName()).append(' ').append(mname);
      throw new RuntimeException(buf.toString());
    }
    return (Field) value;
  }

  private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
    // The cast is unchecked, so the Throwable escapes unchanged even when it is a checked
    // exception.
    throw (T) t;
  }

  // -------- JVM BOOTSTRAP --------

  /**
   * Lazily linked call sites and bootstrap handles, one per cell.
   * A failed link is kept and rethrown on every use.
   **/
  private static final class CallSiteCache {
    /**
     * Cell 0 holds the linked call site, cell 1 the bootstrap handle and cell 2 the invoker
     * handle.
     */
    final static AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(3);
    final Object value;
    final LinkageError error;
    CallSiteCache(Object v, LinkageError e) { this.value = v; this.error = e; }
    static CallSiteCache keep(int i, Object v, LinkageError e) {
      // compareAndSet lets only the first stored entry win. A thread that loses a race returns the
      // winner's entry, so every caller sees the same value or error.
      cells.compareAndSet(i, null, new CallSiteCache(v, e));
      return cells.get(i);
    } Object get() {
      // A stored error is rethrown on every get, so a failed link is never retried.
      if (error != null) throw error;
      return value;
    }

    static Object site(MethodHandle bsm, Object... args) {
      try {
        // args are the lookup, name and expected type. The result must be a CallSite whose target
        // type equals args[2].
        Object result = bsm.invokeWithArguments(args);
        if (!(result instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite)result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static Object constant(MethodHandle bsm, Object... args) {
      try {
        // Needs at least two parameters with a Lookup first. The result is passed through identity
        // on the class in args[2], which checks that it fits that class.
        if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class)args[2]).invoke(bsm.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError cause is returned as is. Otherwise the exception type picks a matching
      // error, with IncompatibleClassChangeError as the fallback, and the original cause is kept.
      if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
      LinkageError l = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) l = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) l = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) l = new NoSuchFieldError(e.getMessage());
      l.initCause(e.getCause() == null ? e : e.getCause());
      return l;
    }

    static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
        // Same unchecked rethrow as rethrow, used so invokeExact's Throwable needs no declaration.
        throw (T) e;
    }
  }

  private static String linkSite(int index, long id)  {
    CallSiteCache bs = CallSiteCache.cells.get(0);
    if (bs == null) {
      try {
        // Linking happens on first use. A LinkageError is cached so later calls fail the same way.
        bs = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", linkType()), null);
      } catch (LinkageError l) {
        bs = CallSiteCache.keep(0, null, l);
      }
    }
    try
      {
        // invokeExact needs the exact type (int,long)String, which the primitive arguments and the
        // String cast supply.
        return (String)((CallSite) bs.get()).getTarget().invokeExact(index, id);
      }
    catch (Throwable t)
      {
        throw CallSiteCache.pass(t);
      }
  }

  private static MethodHandle bootstrapHandle() {
    // Resolved on first use from Toggle2 with bootstrapType, and cached in cell 1.
    CallSiteCache bsm = CallSiteCache.cells.get(1);
    if (bsm == null) {
      try {
        MethodHandle raw = MethodHandles.lookup().findStatic(Toggle2.class, "", bootstrapType());
        bsm = CallSiteCache.keep(1, raw, null);
      } catch (IllegalAccessException e) {
        bsm = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
      } catch (NoSuchMethodException e) {
        bsm = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
      } catch (LinkageError l) {
        bsm = CallSiteCache.keep(1, null, l);
      }
    }
    return (MethodHandle) bsm.get();
  }

  /* Method type of a call site bootstrap method */
  private static MethodType bootstrapType() {
    // Lookup, name and type in, CallSite out: the signature CallSiteCache.site calls the handle
    // with.
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  /* Method type of the string call site used by linkSite */
  private static MethodType linkType() {
    // linkSite's cached site must have exactly this target type, or site throws
    // WrongMethodTypeException.
    return MethodType.methodType(String.class, int.class, long.class);
  }

  /** @return Handle to the invoker that resolves members on first call */
  private static MethodHandle invokerHandle() {
    // Resolved on first use with invokerType and cached in cell 2. bootstrap147 binds its leading
    // arguments.
    CallSiteCache invoker_bsm = CallSiteCache.cells.get(2);
    if (invoker_bsm == null) {
      try {
        MethodHandle raw = MethodHandles.lookup().findStatic(Toggle2.class, "", invokerType());
        invoker_bsm = CallSiteCache.keep(2, raw, null);
      } catch (IllegalAccessException e) {
        invoker_bsm = CallSiteCache.keep(2, null, CallSiteCache.failure(e));
      } catch (NoSuchMethodException e) {
        invoker_bsm = CallSiteCache.keep(2, null, CallSiteCache.failure(e));
      } catch (LinkageError l) {
        invoker_bsm = CallSiteCache.keep(2, null, l);
      }
    }
    return (MethodHandle) invoker_bsm.get();
  }

  /** @return Method type of the invoker that resolves members on first call */
  private static MethodType invokerType() {
    // Matches bootstrapInvoke15's parameters: lookup, mutable site, name, type and the collected
    // argument array.
    return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
  }
}
