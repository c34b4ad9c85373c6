/*
 * ColorSetting is a PromptField whose value is a hex color string. reset opens a Swing color
 * chooser seeded with the current value and stores the chosen color back as hex, while getValue
 * returns the parsed color. The dialog title comes from decodeCallSite, which links lazily through
 * a MutableCallSite made by bootstrap; its first call goes to invokeBootstrap, which looks up a
 * field or method from the trailing long, rebinds the site to a direct handle and invokes it.
 * Lookups share two static tables, encodedNames and resolved, and CallLinkage keeps each lazily
 * built handle or call site, or its linkage error, in an atomic array.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.swing.JColorChooser;

final class ColorSetting extends PromptField {

  /**
   * Per-slot cache: a String entry marks the slot unresolved, and a resolver replaces it with the
   * Class, Field or Method it finds; the slot index comes from the top bits of a reference long.
   */
  private static final Object[] resolved = new Object[5];
  /**
   * Decoded descriptor text per slot; a non-null entry means decodeString has already run for that
   * slot and later calls return at once.
   */
  private static final String[] encodedNames = new String[5];
  static {
  // The tables are filled in the static initializer so that they are ready before any static
  // lookup runs.
  initTables();
  }
  ColorSetting(String n,String t){
    super(n,t);
  }

  // Resolves a field from its encoded "owner\bname\btype" descriptor, searching superclasses and interfaces.
  private static Field resolveField(long ref) {
    // decodeString only fills encodedNames[slot]; whether the member is already cached is decided
    // by the entry type just below.
    int slot = decodeString(ref);
    final Object entry = resolved[slot];
    if (entry instanceof String) {
      // The descriptor holds owner, field name and field type separated by backspace characters;
      // owner and type are base-36 reference longs for class slots, resolved in turn through
      // resolveClass.
      String d = encodedNames[slot];
      int s1 = d.indexOf('\b');
      Class<?> dc = resolveClass(Long.parseLong(d.substring(0, s1), 36));
      int s2 = d.indexOf('\b', s1 + 1);
      String fn = d.substring(s1 + 1, s2);
      Class<?> ft = resolveClass(Long.parseLong(d.substring(s2 + 1), 36));
      Class<?> cls = dc;
      // Walk order: fields declared by cls, then its interfaces searched recursively through
      // findField, then the superclass; the first match on name and exact type is cached in
      // resolved and returned.
      for (;;) {
        Field f = findDeclaredField(cls, fn, ft);
        if (f != null) {
          resolved[slot] = f;
          return f;
        }
        Class<?>[] ii = cls.getInterfaces();
        if (ii != null) {
          for (int i = 0; i < ii.length; i++) {
            Field f2 = findField(ii[i], fn, ft);
            if (f2 != null) {
              resolved[slot] = f2;
              return f2;
            }
          }
        }
        // Reaching Object without a match ends the walk with an unchecked exception naming owner,
        // type and field.
        if (cls.getName().equals("java.lang.Object")) {
          StringBuffer sb = new StringBuffer();
          sb.append("NoSuchFieldException in ").append(dc.getName()).append(' ')
            .append(ft.getName()).append(' ').append(fn);
          throw new RuntimeException(sb.toString());
        }
        cls = cls.getSuperclass();
        // getSuperclass returns null for interfaces and primitives, so the walk goes on from the
        // class that resolveClass gives for this fixed reference.
        if (cls == null) cls = resolveClass(281389020908843L);
      }
    } else {
      // Already resolved: the cached Field is returned with no parsing.
      return (Field) entry;
    }
  }

  @Override
  public void reset() {
    // The dialog has no parent component; its title comes through the linked call site, and the
    // starting color is the stored hex value parsed by ReflectionBridge2.
    Color color =
        JColorChooser.showDialog(
            null,
            decodeCallSite(6182, 303695369289471L),
            ReflectionBridge2.parseHexColor(value));
    // showDialog returns null when the user cancels, and in that case the old value is kept.
    if (color != null) {
      value = ReflectionBridge2.colorToHex(color);
    }
  }

  /**
   * Depth-first search of cls and its superinterfaces; unlike resolveField it does not climb
   * superclasses, and it returns null when nothing matches.
   */
  private static Field findField(Class<?> cls, String a, Class<?> b) {
    Field m = findDeclaredField(cls, a, b);
    if (m != null) return m;
    Class<?>[] ii = cls.getInterfaces();
    if (ii != null) {
      for (int i = 0; i < ii.length; i++) {
        if ((m = findField(ii[i], a, b)) != null) return m;
      }
    }
    return null;
  }

  /**
   * After decodeString fills the slot, Class.forName loads the decoded name and the Class replaces
   * the String in resolved; any loading failure becomes a RuntimeException that carries only the
   * message text.
   */
  private static Class<?> resolveClass(long ref) {
    Class<?> c = null;
    int slot = decodeString(ref);
    final Object entry = resolved[slot];
    try {
      if (entry instanceof String) {
        c = Class.forName(encodedNames[slot]);
        resolved[slot] = c;
        return c;
      }
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
    // A non-String entry is taken to be a Class already; slot 1 is seeded with int.class, so it
    // never goes through forName.
    return (Class<?>) entry;
  }

  /**
   * Method version of findField: declared methods of cls first, then superinterfaces recursively,
   * matching name, exact return type and each parameter type.
   */
  private static Method findMethod(
      Class<?> cls, String a, Class<?> b, int np, Class<?>[] pt) {
    Method m = findDeclaredMethod(cls, a, b, np, pt);
    if (m != null) return m;
    Class<?>[] ii = cls.getInterfaces();
    if (ii != null) {
      for (int i = 0; i < ii.length; i++) {
        if ((m = findMethod(ii[i], a, b, np, pt)) != null) return m;
      }
    }
    return null;
  }

  /**
   * Only slot 1 starts out resolved, holding int.class and a name, so decodeString and
   * resolveClass skip it; every other slot holds a String and so counts as unresolved.
   */
  private static void initTables() {
    resolved[0] = "";
    resolved[1] = int.class;
    encodedNames[1] = "java/lang/Integer";
    resolved[2] = "";
    resolved[3] = "";
    resolved[4] = "";
  }

  private static Method resolveMethod(long ref) {
    int slot = decodeString(ref);
    final Object entry = resolved[slot];
    if (entry instanceof String) {
      // The descriptor is owner, method name, then one class reference per type, each followed by
      // a separator; the last type is the return type.
      String d = encodedNames[slot];
      int s1 = d.indexOf('\b');
      Class<?> dc = resolveClass(Long.parseLong(d.substring(0, s1), 36));
      int s2 = d.indexOf('\b', s1 + 1);
      String mn = d.substring(s1 + 1, s2);
      // Counts the separators after s2, which gives the number of type references; for
      // "o\bm\bA\bR\b" the loop ends with s3 = 2, so pt = {A} and rt = R.
      int s3 = -1, p = s2;
      do {
        ++s3;
      } while ((p = d.indexOf('\b', p + 1)) > -1);
      // Every resolved type is written into pt except the last one, which stays in rt as the
      // return type.
      Class<?>[] pt = new Class<?>[s3 - 1];
      Class<?> rt = null;
      p = s2 + 1;
      for (int i = 0; i < s3; ++i) {
        int e = d.indexOf('\b', p);
        rt = resolveClass(Long.parseLong(d.substring(p, e), 36));
        if (i < pt.length) pt[i] = rt;
        p = e + 1;
      }
      Class<?> cls = dc;
      // First pass: methods declared by dc and by each superclass up to Object, compared by exact
      // signature.
      for (;;) {
        Method m = findDeclaredMethod(cls, mn, rt, pt.length, pt);
        if (m != null) {
          resolved[slot] = m;
          return m;
        }
        if (cls.getName().equals("java.lang.Object")) break;
        if ((cls = cls.getSuperclass()) == null) {
          cls = resolveClass(281389020908843L);
          break;
        }
      }
      // Second pass starts again at dc and searches the interfaces of each class while climbing;
      // the exception below is built only when both passes find nothing.
      cls = dc;
      for (;;) {
        Class<?>[] ii;
        if ((ii = cls.getInterfaces()) != null) {
          for (int i = 0; i < ii.length; i++) {
            Method m = findMethod(ii[i], mn, rt, pt.length, pt);
            if (m != null) {
              resolved[slot] = m;
              return m;
            }
          }
        }
        if (cls.getName().equals("java.lang.Object")) break;
        if ((cls = cls.getSuperclass()) == null) cls = resolveClass(281389020908843L);
      }
      StringBuffer sb = new StringBuffer();
      sb.append("NoSuchMethodException in ").append(dc.getName()).append(' ')
        .append(rt.getName()).append(' ').append(mn).append('(');
      for (int i = 0; i < pt.length; i++) {
        sb.append(pt[i].getName());
        if (i + 1 < pt.length) sb.append(", ");
      }
      sb.append(')');
      throw new RuntimeException(sb.toString());
    } else {
      // Already resolved: the cached Method is returned with no parsing.
      return (Method) entry;
    }
  }

  @Override
  public Object getValue() {
    // Callers get a parsed Color, not the stored hex string.
    return ReflectionBridge2.parseHexColor(value);
  }

  /**
   * Runs on the first call through a call site. The last argument is the reference long that picks
   * the member; the direct handle, cast to the site type, becomes the new target so later calls
   * skip this method, and the current call is finished by spreading the collected arguments into
   * the handle.
   */
  @SuppressWarnings("rawtypes")
  private static Object invokeBootstrap(
      MethodHandles.Lookup lookup,
      MutableCallSite mcs,
      String method,
      MethodType mt,
      Object[] a) {
    try {
      long lVal = (((Long) a[(a.length - 1)])).longValue();
      MethodHandle mh = createMethodHandle(lookup, mcs, method, mt, lVal);
      MethodHandle mh2 = MethodHandles.explicitCastArguments(mh, mt);
      mcs.setTarget(mh2);
      Class[] mt2 = new Class[] {Object[].class};
      // All a.length arguments, the long included, can be spread because createMethodHandle
      // appended an ignored long parameter.
      return (mh.asSpreader(mt2[0], a.length)).invoke(a);
    } catch (Throwable t) {
      // rethrow lets checked throwables from invoke escape without being wrapped.
      throw rethrow(t);
    }
  }

  // The first character of the call name selects field getter/setter or virtual/static/special method access.
  private static MethodHandle createMethodHandle(
      MethodHandles.Lookup lookup, MutableCallSite mcs, String name, MethodType mt, long l) {
    Field f = null;
    Method me = null;
    try {
      MethodHandle m = null;
      String key = null;
      // Tags 217, 's', 'n' and 'Q' pick instance getter, instance setter, static getter and static
      // setter; any other tag makes this a method access.
      char tag = name.charAt(0);
      Class<?> rc, c;
      if (tag == 217 || tag == 's' || tag == 'n' || tag == 'Q') {
        f = resolveField(l);
        c = f.getDeclaringClass();
        key = f.getName();
        rc = f.getType();
        if (tag == 217) m = lookup.findGetter(c, key, rc);
        else if (tag == 's') m = lookup.findSetter(c, key, rc);
        else if (tag == 'n') m = lookup.findStaticGetter(c, key, rc);
        else m = lookup.findStaticSetter(c, key, rc);
      } else {
        me = resolveMethod(l);
        c = me.getDeclaringClass();
        key = me.getName();
        rc = me.getReturnType();
        MethodType mt2 = MethodType.methodType(rc, me.getParameterTypes());
        // Tag 201 gives a virtual handle and '$' a static one; any other tag gives a special
        // handle with the declaring class as caller.
        if (tag == 201) m = lookup.findVirtual(c, key, mt2);
        else if (tag == '$') m = lookup.findStatic(c, key, mt2);
        else m = lookup.findSpecial(c, key, mt2, c);
      }
      // Appends an ignored long parameter at the position of the site's last parameter, so the
      // handle also takes the reference the site passes last.
      m = MethodHandles.dropArguments(m, mt.parameterCount() - 1, long.class);
      return m;
    } catch (Exception e) {
      // The message names the exception class, the member found so far, or " null " if resolution
      // failed before any member was found.
      StringBuilder sb = new StringBuilder();
      sb.append(e.getClass().getName())
          .append(" : ")
          .append(
              (f != null)
                  ? f.toString()
                  : ((me != null) ? me.toString() : " null "))
          .append(" : ")
          .append(e.toString());
      throw new RuntimeException(sb.toString());
    }
  }

  /**
   * The site's first target places lookup, site, name and type in front of the collected call
   * arguments and passes them to invokeBootstrap, so the first invocation relinks the site itself.
   */
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType mt) {
    MutableCallSite mcs = new MutableCallSite(mt);
    try {
      MethodHandle ih = invokeBootstrapHandle();
      // asCollector packs all mt.parameterCount() call arguments into the trailing Object[] of
      // invokeBootstrap.
      MethodHandle collect = ih.asCollector(Object[].class, mt.parameterCount());
      MethodHandle insert = MethodHandles.insertArguments(collect, 0, lookup, mcs, name, mt);
      // explicitCastArguments fits the Object-returning handle to the site's exact type, which
      // MutableCallSite.setTarget requires.
      mcs.setTarget(MethodHandles.explicitCastArguments(insert, mt));
      return mcs;
    } catch (Exception e) {
      StringBuilder sb = new StringBuilder();
      sb.append("").append(" : ").append(name).append(" : ").append(mt.toString());
      throw new RuntimeException(sb.toString(), e);
    }
  }

  /**
   * Matches on name and on type identity only, with no subtype or boxing match; returns null when
   * no field matches.
   */
  private static Field findDeclaredField(Class<?> cls, String a, Class<?> b) {
    Field[] f = cls.getDeclaredFields();
    final int fLen = f.length;
    for (int i = 0; i < fLen; i++) {
      if (f[i].getName().equals(a) && f[i].getType() == b) return f[i];
    }
    return null;
  }

  private static Method findDeclaredMethod(
      Class<?> cls, String a, Class<?> b, int np, Class<?>[] pt) {
    Method[] m = cls.getDeclaredMethods();
    final int mLen = m.length;
    for (int i = 0; i < mLen; i++) {
      final String mName = m[i].getName();
      if (mName.equals(a) && m[i].getReturnType() == b) {
        Class<?>[] pt2 = m[i].getParameterTypes();
        if (pt2.length == np) {
          // The method is returned once j reaches np with no mismatch, so a zero-parameter method
          // matches at once.
          for (int j = 0; ; j++) {
            if (j >= np) return m[i];
            if (pt2[j] != pt[j]) break;
          }
        }
      }
    }
    return null;
  }

  // XOR-decodes the slot's string with a key derived from the reference and caches the result.
  private static int decodeString(long ref) {
    // The slot is the top 18 bits; the method returns early if the slot is already decoded or its
    // entry is no longer a String.
    int slot = (int) (ref >>> 46);
    if (encodedNames[slot] != null) return slot;
    final Object obj = resolved[slot];
    if (!(obj instanceof String)) return slot;
    int p;
    // Bits 42 to 47 pick an offset p from a fixed table; the default covers the value 63.
    switch ((int) (ref >>> 42 & 0x3fL)) {
      case 0:
        p = 6;
        break;
      case 1:
        p = 44;
        break;
      case 2:
        p = 22;
        break;
      case 3:
        p = 32;
        break;
      case 4:
        p = 21;
        break;
      case 5:
        p = 5;
        break;
      case 6:
        p = 37;
        break;
      case 7:
        p = 11;
        break;
      case 8:
        p = 19;
        break;
      case 9:
        p = 28;
        break;
      case 10:
        p = 59;
        break;
      case 11:
        p = 50;
        break;
      case 12:
        p = 25;
        break;
      case 13:
        p = 4;
        break;
      case 14:
        p = 55;
        break;
      case 15:
        p = 58;
        break;
      case 16:
        p = 51;
        break;
      case 17:
        p = 35;
        break;
      case 18:
        p = 34;
        break;
      case 19:
        p = 1;
        break;
      case 20:
        p = 12;
        break;
      case 21:
        p = 49;
        break;
      case 22:
        p = 57;
        break;
      case 23:
        p = 15;
        break;
      case 24:
        p = 7;
        break;
      case 25:
        p = 40;
        break;
      case 26:
        p = 14;
        break;
      case 27:
        p = 56;
        break;
      case 28:
        p = 29;
        break;
      case 29:
        p = 52;
        break;
      case 30:
        p = 24;
        break;
      case 31:
        p = 8;
        break;
      case 32:
        p = 9;
        break;
      case 33:
        p = 60;
        break;
      case 34:
        p = 13;
        break;
      case 35:
        p = 53;
        break;
      case 36:
        p = 10;
        break;
      case 37:
        p = 61;
        break;
      case 38:
        p = 20;
        break;
      case 39:
        p = 43;
        break;
      case 40:
        p = 36;
        break;
      case 41:
        p = 54;
        break;
      case 42:
        p = 17;
        break;
      case 43:
        p = 31;
        break;
      case 44:
        p = 63;
        break;
      case 45:
        p = 38;
        break;
      case 46:
        p = 30;
        break;
      case 47:
        p = 2;
        break;
      case 48:
        p = 18;
        break;
      case 49:
        p = 3;
        break;
      case 50:
        p = 0;
        break;
      case 51:
        p = 47;
        break;
      case 52:
        p = 62;
        break;
      case 53:
        p = 16;
        break;
      case 54:
        p = 33;
        break;
      case 55:
        p = 39;
        break;
      case 56:
        p = 42;
        break;
      case 57:
        p = 46;
        break;
      case 58:
        p = 45;
        break;
      case 59:
        p = 27;
        break;
      case 60:
        p = 23;
        break;
      case 61:
        p = 26;
        break;
      case 62:
        p = 48;
        break;
      default:
        p = 41;
    }
    int[] k = new int[6];
    for (int i = 0; i < k.length; i++) {
      // Six key values come from 7-bit groups, bits 35 to 41 down to bits 0 to 6, each minus p and
      // kept in 0..127; a group of 3 with p = 6 gives -3, wrapped to 125.
      k[i] = (int) (ref >>> 7 * (5 - i) & 0x7fL) - p;
      if (k[i] < 0) k[i] += 0x80;
    }
    char[] c = ((String) obj).toCharArray();
    for (int i = 0; i < c.length; i++) {
      int mask = k[(i % k.length)];
      // A zero key value stops the XOR and leaves the remaining characters as they are.
      if (mask == 0) break;
      c[i] = (char) (c[i] ^ mask);
    }
    // Once cached, the text is never decoded again, but resolved keeps its String until a resolver
    // replaces it.
    encodedNames[slot] = new String(c);
    return slot;
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }

  /**
   * Holds either a linked value or the LinkageError raised while linking it; cells has one entry
   * per lazily linked item: 0 the call site, 1 the bootstrap handle, 2 the invokeBootstrap handle.
   */
  private static final class CallLinkage {
    static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(3);

    final Object value;

    final LinkageError error;

    CallLinkage(Object v, LinkageError e) {
      value = v;
      error = e;
    }

    static CallLinkage keep(int slot, Object v, LinkageError e) {
      // compareAndSet lets the first stored result win under a race; the others read back the
      // winner, so all callers see the same value or error.
      cells.compareAndSet(slot, null, new CallLinkage(v, e));
      return cells.get(slot);
    }

    Object get() {
      // A recorded failure is thrown again on every use.
      if (error != null) throw error;
      return value;
    }

    /**
     * Requires a bootstrap whose first parameter is a Lookup and that has at least two parameters,
     * then passes its result through an identity handle of the class in args[2], which checks the
     * type; non-Error failures become BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2])
            .invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Accepts the result only if it is a CallSite whose target type equals args[2], the requested
     * MethodType.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Maps a reflective exception to the matching LinkageError subtype; later checks override
     * earlier ones, IncompatibleClassChangeError is the default, and an existing LinkageError
     * cause is returned as it is.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      LinkageError out;
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      out = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        out = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        out = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        out = new NoSuchFieldError(e.getMessage());
      }
      // The cause is the original exception's own cause if it has one, otherwise the exception
      // itself.
      out.initCause(e.getCause() == null ? e : e.getCause());
      return out;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }

  /**
   * Links cell 0 once with the name "$" and type (int, long)String, then calls invokeExact, which
   * needs the static types here to match decodeType exactly, hence the String cast and the int and
   * long arguments.
   */
  private static String decodeCallSite(int arg0, long arg1) {
    CallLinkage cl = CallLinkage.cells.get(0);
    if (cl == null) {
      try {
        cl =
            CallLinkage.keep(
                0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "$", decodeType()), null);
      } catch (LinkageError e) {
        cl = CallLinkage.keep(0, null, e);
      }
    }
    try {
      return (String) ((CallSite) cl.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable t) {
      // pass rethrows the throwable unchanged, checked or not.
      throw CallLinkage.pass(t);
    }
  }

  /**
   * Cell 1 caches a static handle of this class with the bootstrapType signature; a
   * ReflectiveOperationException is turned into a LinkageError through failure and cached as well.
   */
  private static MethodHandle bootstrapHandle() {
    CallLinkage cl = CallLinkage.cells.get(1);
    if (cl == null) {
      try {
        cl =
            CallLinkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(ColorSetting.class, "", bootstrapType()),
                null);
      } catch (ReflectiveOperationException roe) {
        cl = CallLinkage.keep(1, null, CallLinkage.failure(roe));
      } catch (LinkageError e) {
        cl = CallLinkage.keep(1, null, e);
      }
    }
    return (MethodHandle) cl.get();
  }

  /**
   * Lookup, String and MethodType returning CallSite, the same signature as bootstrap.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class,String.class,MethodType.class};
    return MethodType.methodType(CallSite.class,parameters);
  }

  private static MethodType decodeType() {
    Class<?>[] parameters = {int.class,long.class};
    return MethodType.methodType(String.class,parameters);
  }

  /**
   * Cell 2 caches the handle of the invokeType signature that bootstrap turns into a collector.
   */
  private static MethodHandle invokeBootstrapHandle() {
    CallLinkage cl = CallLinkage.cells.get(2);
    if (cl == null) {
      try {
        cl =
            CallLinkage.keep(
                2,
                MethodHandles.lookup()
                    .findStatic(ColorSetting.class, "", invokeType()),
                null);
      } catch (ReflectiveOperationException roe) {
        cl = CallLinkage.keep(2, null, CallLinkage.failure(roe));
      } catch (LinkageError e) {
        cl = CallLinkage.keep(2, null, e);
      }
    }
    return (MethodHandle) cl.get();
  }

  /**
   * The same parameter list and return type as invokeBootstrap.
   */
  private static MethodType invokeType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class,MutableCallSite.class,String.class,MethodType.class,Object[].class};
    return MethodType.methodType(Object.class,parameters);
  }
}
