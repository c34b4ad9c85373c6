/*
 * Links call sites at run time by decoding compact table entries into classes, fields and methods,
 * and offers one list-conversion entry point through a call site bound per instance. bootstrap32
 * gives each call site a MutableCallSite whose first invocation goes through linkAndInvoke.
 * linkAndInvoke reads a long id from the last argument, resolves a member through resolveHandle
 * and relinks the site to a direct handle. Entries in resolved start as encoded strings, are
 * decoded once into names by decodeEntry, and are then replaced by the Class, Field or Method they
 * describe. LinkageCell caches bootstrap handles and call sites per slot, including any linkage
 * failure.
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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ListLinker extends AbstractBridge {
  /**
   * Set once per instance by the initializer below; toList calls through it, so it must be bound
   * before toList is used.
   */
  public CallSiteHolder listSite;
  {
    // The string argument comes from readString, so the first instance created also triggers
    // linking of the string call site in LinkageCell slot 0.
    listSite = newVarargsBinding(
      readString(695, 292437961691285L), false, List.class, Iterable.class
    );
  }
  
  /**
   * Has no initializer, so it holds null until setBootArgs is called.
   */
  private static String[] bootArgs;
  
  /**
   * Indexed by the top bits of an id (see decodeEntry), so every id used must map to 0..4. A slot
   * holds an encoded String until resolution, then the Class, Field or Method it names; the
   * instanceof String checks elsewhere decide whether a slot is still unresolved.
   */
  private static final Object[] resolved = new Object[5];
  
  /**
   * Decoded form of the matching resolved slot; a non-null entry makes decodeEntry skip decoding.
   */
  private static final String[] names = new String[5];
  
  static {
    // Fills both tables before any resolve call in this class reads them.
    initTable();
    if (getBootArgs() != null) setBootArgs(new String[1]);
  }
  
  public ListLinker() {
    super(Constants.LIST_LINKER);
  }
  
  /**
   * Returns the first method declared directly on clas, not inherited, whose name, return type and
   * parameter types match by identity and whose parameter count equals nparams, or null. pclas
   * must hold at least nparams entries. Subtypes do not match: a method returning ArrayList is not
   * found when rtclas is List.
   */
  private static Method findDeclaredMethod(Class clas,
                                           String name,
                                           Class rtclas,
                                           int nparams,
                                           Class[] pclas)
                            {
    Method[] ma = clas.getDeclaredMethods();
    for (Method meth: ma) {
      if (meth.getName().equals(name)) {
        if (meth.getReturnType()
            == rtclas) {
          Class[] ca = meth.getParameterTypes();
          if (ca.length == nparams) {
            boolean match = true;
            for (int i = 0; i < nparams; ++i) {
              if (ca[i] != pclas[i]) {
                match = false;
                break;
              }
            }
            if (match) {
              return meth;
            }
          }
        }
      }
    }
    return null;
  }
  
  /**
   * Looks only at fields declared on clas itself and needs an exact type match; returns the first
   * hit in getDeclaredFields order, or null.
   */
  private static Field findDeclaredField(Class clas,
                                         String name,
                                         Class fclas)
                            {
    Field[] fa = clas.getDeclaredFields();
    for (Field fld: fa) {
      if (fld.getName().equals(name)) {
        if (fld.getType() == fclas) {
          return fld;
        }
      }
    }
    return null;
  }
  
  public static void setBootArgs(String[] args) {
    bootArgs = args;
  }
  
  public static String[] getBootArgs() {
    return bootArgs;
  }
  
  /**
   * Holds one linkage outcome per slot in cells: slot 0 is the string call site, 1 the string
   * bootstrap handle, 2 the invoker bootstrap handle. Only one of value or error is meant to be
   * set, and get replays a stored error on every later call.
   */
  private static final class LinkageCell {
    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(3);
    
    final Object value;
    
    final LinkageError error;
    
    LinkageCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    /**
     * compareAndSet installs only the first cell for a slot; a thread that loses the race gets the
     * winner's cell back, so all callers see one outcome even if several computed one.
     */
    static LinkageCell keep(int slot, Object value, LinkageError error) {
      cells.compareAndSet(slot, null, new LinkageCell(value, error));
      return cells.get(slot);
    }
    
    Object get() {
      if (this.error != null)
        throw this.error; 
      return this.value;
    }
    
    /**
     * Runs a bootstrap with args laid out as lookup, name, type, and checks that the result is a
     * CallSite whose target type equals args[2]. Errors pass through unchanged; any other
     * throwable is wrapped in BootstrapMethodError, so callers only need to catch LinkageError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite))
          throw new ClassCastException(); 
        CallSite site = (CallSite)result;
        if (!site.getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException(); 
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      } 
    }
    
    /**
     * Requires a bootstrap with at least two parameters and a Lookup first, runs it, then passes
     * the value through an identity handle of type args[2], which converts it to that type or
     * fails.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || 
          bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError(); 
        Object value = bootstrap.invokeWithArguments(args);
        return MethodHandles.identity((Class)args[2]).invoke(value);
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      } 
    }
    
    /**
     * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is;
     * otherwise the checks run in order, the last matching one wins, the default is
     * IncompatibleClassChangeError, and the original cause is chained.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError)
        return (LinkageError)cause.getCause(); 
      LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException)
        result = new IllegalAccessError(cause.getMessage()); 
      if (cause instanceof NoSuchMethodException)
        result = new NoSuchMethodError(cause.getMessage()); 
      if (cause instanceof NoSuchFieldException)
        result = new NoSuchFieldError(cause.getMessage()); 
      result.initCause((cause.getCause() == null) ? cause : cause.getCause());
      return result;
    }
    
    /**
     * Throws t unchanged, checked or not, because the unchecked cast to T is erased; the
     * RuntimeException return type only lets callers write throw pass(t).
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T)t;
    }
  }
  
  /**
   * Creates a site whose first target packs all call arguments into an Object[] and calls the
   * invoker bootstrap with lookup, this site, selector and type in front, matching
   * invokerBootstrapType. That call relinks the site through linkAndInvoke, so later calls skip
   * the bootstrap. explicitCastArguments adapts the Object-typed handle to the site's exact type.
   */
  private static CallSite bootstrap32(MethodHandles.Lookup lookup, String selector, MethodType type) {
    MutableCallSite result = new MutableCallSite(type);
    try {
      MethodHandle target = MethodHandles.insertArguments(
          invokerBootstrap().asCollector(Object[].class, type.parameterCount()), 0,
          new Object[] {lookup, result, selector, type });
      result.setTarget(MethodHandles.explicitCastArguments(target, type));
      return result;
    } catch (Exception e) {
      throw new RuntimeException("" + " : " + selector + " : " + type.toString(), e);
    }
  }
  
  // Decodes the table entry picked by the top bits of id and caches the result in names.
  private static int decodeEntry(long id) {
    // The index is taken from bit 46 up, so the ids used must keep those bits within the five
    // table slots.
    int index = (int)(id >>> 46L);
    if (names[index] != null)
      return index; 
    // A slot that already holds a resolved class or member has nothing to decode.
    if (!(resolved[index] instanceof String)) {
      return index;
    }
    int xor;
    // Bits 42 to 47 pick one of 64 base values.
    switch ((int)(id >>> 42L & 63L)) {
      case 0:
        xor = 38;
        break;
      case 1:
        xor = 60;
        break;
      case 2:
        xor = 10;
        break;
      case 3:
        xor = 36;
        break;
      case 4:
        xor = 5;
        break;
      case 5:
        xor = 3;
        break;
      case 6:
        xor = 58;
        break;
      case 7:
        xor = 14;
        break;
      case 8:
        xor = 4;
        break;
      case 9:
        xor = 19;
        break;
      case 10:
        xor = 8;
        break;
      case 11:
        xor = 18;
        break;
      case 12:
        xor = 11;
        break;
      case 13:
        xor = 0;
        break;
      case 14:
        xor = 21;
        break;
      case 15:
        xor = 7;
        break;
      case 16:
        xor = 12;
        break;
      case 17:
        xor = 43;
        break;
      case 18:
        xor = 50;
        break;
      case 19:
        xor = 13;
        break;
      case 20:
        xor = 52;
        break;
      case 21:
        xor = 28;
        break;
      case 22:
        xor = 26;
        break;
      case 23:
        xor = 25;
        break;
      case 24:
        xor = 39;
        break;
      case 25:
        xor = 56;
        break;
      case 26:
        xor = 45;
        break;
      case 27:
        xor = 61;
        break;
      case 28:
        xor = 9;
        break;
      case 29:
        xor = 59;
        break;
      case 30:
        xor = 35;
        break;
      case 31:
        xor = 41;
        break;
      case 32:
        xor = 2;
        break;
      case 33:
        xor = 1;
        break;
      case 34:
        xor = 22;
        break;
      case 35:
        xor = 62;
        break;
      case 36:
        xor = 31;
        break;
      case 37:
        xor = 15;
        break;
      case 38:
        xor = 27;
        break;
      case 39:
        xor = 55;
        break;
      case 40:
        xor = 49;
        break;
      case 41:
        xor = 51;
        break;
      case 42:
        xor = 29;
        break;
      case 43:
        xor = 44;
        break;
      case 44:
        xor = 40;
        break;
      case 45:
        xor = 32;
        break;
      case 46:
        xor = 54;
        break;
      case 47:
        xor = 57;
        break;
      case 48:
        xor = 30;
        break;
      case 49:
        xor = 23;
        break;
      case 50:
        xor = 53;
        break;
      case 51:
        xor = 16;
        break;
      case 52:
        xor = 33;
        break;
      case 53:
        xor = 63;
        break;
      case 54:
        xor = 24;
        break;
      case 55:
        xor = 42;
        break;
      case 56:
        xor = 6;
        break;
      case 57:
        xor = 17;
        break;
      case 58:
        xor = 20;
        break;
      case 59:
        xor = 46;
        break;
      case 60:
        xor = 48;
        break;
      case 61:
        xor = 37;
        break;
      case 62:
        xor = 34;
        break;
      default:
        xor = 47;
        break;
    } 
    int base = xor;
    // Each key is one of six 7-bit fields from the low 42 bits of id, minus the base and wrapped
    // into 0..127; for example, a field of 5 with base 10 gives 5 - 10 + 128 = 123.
    int[] keys = new int[6];
    for (int i = 0; i < keys.length; i++) {
      int key = (int)(id >>> (7 * (5 - i)) & 127L) - base;
      if (key < 0)
        key += 128; 
      keys[i] = key;
    } 
    char[] chars = ((String)resolved[index]).toCharArray();
    // Keys repeat every six characters; a zero key stops the loop, so the remaining characters
    // stay as stored.
    for (int j = 0; j < chars.length; j++) {
      int k = keys[j % keys.length];
      if (k == 0)
        break; 
      chars[j] = (char)(chars[j] ^ k);
    } 
    names[index] = new String(chars);
    return index;
  }
  
  // The first character of selector picks the kind of handle to look up.
  private static MethodHandle resolveHandle(MethodHandles.Lookup l, MutableCallSite site, String selector, MethodType type, long id) {
    char kind = selector.charAt(0);
    Method ee = null;
    Field ff = null;
    try {
      MethodHandle result;
      Class aclas;
      String fname;
      // Codes 205, 113, 170 and 223 select instance getter, instance setter, static getter and
      // static setter; for methods, 253 is virtual, 255 is static and any other code uses
      // findSpecial with the declaring class as caller.
      if (kind == 205 || kind == 113 || kind == 170 || kind == 223) {
        ff = resolveField(id);
        aclas = ff.getDeclaringClass();
        fname = ff.getName();
        Class<?> ftype = ff.getType();
        if (kind == 205) {
          result = l.findGetter(aclas, fname, ftype);
        } else if (kind == 113) {
          result = l.findSetter(aclas, fname, ftype);
        } else if (kind == 170) {
          result = l.findStaticGetter(aclas, fname, ftype);
        } else {
          result = l.findStaticSetter(aclas, fname, ftype);
        } 
      } else {
        ee = resolveMethod(id);
        aclas = ee.getDeclaringClass();
        fname = ee.getName();
        MethodType mtype = MethodType.methodType(ee.getReturnType(), ee.getParameterTypes());
        if (kind == 253) {
          result = l.findVirtual(aclas, fname, mtype);
        } else if (kind == 255) {
          result = l.findStatic(aclas, fname, mtype);
        } else {
          result = l.findSpecial(aclas, fname, mtype, aclas);
        } 
      } 
      // The call site passes the id as its last argument, so a long parameter is appended and
      // ignored, letting the handle accept the site's full argument list.
      return MethodHandles.dropArguments(result, type.parameterCount() - 1, new Class[] { long.class });
    } catch (Exception xx) {
      // The message names the field or method if one was resolved before the failure, else " null
      // "; only the exception's text is carried over.
      StringBuilder sb = new StringBuilder();
      sb.append(xx.getClass().getName()).append(" : ").append((ff != null) ? ff
          .toString() : ((ee != null) ? ee
          .toString() : " null ")).append(" : ").append(xx.toString());
      throw new RuntimeException(sb.toString());
    } 
  }
  
  private static Object linkAndInvoke(MethodHandles.Lookup l, MutableCallSite site, String selector, MethodType type, Object[] args) {
    try {
      // The id must be a Long in the last argument slot; any other type throws ClassCastException,
      // which rethrow passes on as is.
      long id = ((Long)args[args.length - 1]).longValue();
      MethodHandle result = resolveHandle(l, site, selector, type, id);
      // Relinking happens before the invoke, so later calls through this site go straight to the
      // member even if this first call throws.
      site.setTarget(MethodHandles.explicitCastArguments(result, type));
      Object[] oa2 = args;
      // result already takes the trailing long, so spreading every argument, id included, matches
      // its arity.
      return result.asSpreader(Object[].class, oa2.length).invoke(oa2);
    } catch (Throwable xx) {
      throw rethrow(xx);
    } 
  }
  
  /**
   * Loads the class from the decoded entry with Class.forName and stores the Class in resolved, so
   * later lookups of this slot skip loading. Load failures become a RuntimeException carrying only
   * the message text.
   */
  private static Class resolveClass(long id) {
    Class cc;
    int index = decodeEntry(id);
    try {
      if (resolved[index] instanceof String) {
        String cn = names[index];
        cc = Class.forName(cn);
        resolved[index] = cc;
        return cc;
      }
    } catch (Exception ex) {
      throw new RuntimeException(ex.toString());
    } 
    cc = (Class)resolved[index];
    return cc;
  }
  
  // Entry layout: owner class id, field name, field type id, separated by '\b'.
  private static Field resolveField(long id) {
    Field ff = null;
    int i = decodeEntry(id);
    // Only an unresolved slot is parsed; otherwise the cached Field is returned at the end.
    if (resolved[i] instanceof String) {
      String nm = names[i];
      int j = nm.indexOf(8);
      // Class ids are base-36 numbers that are themselves table ids, resolved through
      // resolveClass.
      Class clas = resolveClass(Long.parseLong(nm.substring(0, j), 36));
      int n = ++j;
      j = nm.indexOf(8, j);
      String name = nm.substring(n, j);
      Class<?> fclas = resolveClass(Long.parseLong(nm.substring(j + 1), 36));
      Class tclas = clas;
      // Search order for each class: fields declared on it, then fields of its interfaces and
      // their superinterfaces, then its superclass; reaching Object without a match throws.
      while (true) {
        if ((ff = findDeclaredField(tclas, name, fclas)) != null) {
          resolved[i] = ff;
          return ff;
        } 
        Class[] ia = tclas.getInterfaces();
        if (ia != null)
          for (int l = 0; l < ia.length; l++) {
            if ((ff = findInheritedField(ia[l], name, fclas)) != null) {
              resolved[i] = ff;
              return ff;
            } 
          }  
        if (tclas.getName().equals("java.lang.Object")) {
          StringBuffer sb = new StringBuffer();
          sb.append("NoSuchFieldException in ").append(clas
              .getName()).append(' ')
            .append(fclas.getName()).append(' ')
            .append(name);
          throw new RuntimeException(sb.toString());
        } 
        tclas = tclas.getSuperclass();
        // A class with no superclass, such as an interface, continues the walk from the class
        // resolved from a fixed table id.
        if (tclas == null)
          tclas = resolveClass(226190514123042L); 
      } 
    } 
    return (Field)resolved[i];
  }
  
  // Entry layout: owner class id, method name, parameter type ids, return type id, separated by '\b'.
  private static Method resolveMethod(long id) {
    Method ee = null;
    int i = decodeEntry(id);
    if (resolved[i] instanceof String) {
      String nm = names[i];
      int j = nm.indexOf(8);
      Class clas = resolveClass(Long.parseLong(nm.substring(0, j), 36));
      int n = ++j;
      j = nm.indexOf(8, j);
      String name = nm.substring(n, j);
      // Counts delimiters after the name; each type id ends with '\b', so delims equals the
      // parameter count plus one for the return type. For an entry laid out as owner, name, one
      // parameter, return type, the scan finds two more delimiters, giving delims 2 and nparams 1.
      int delims = -1;
      int scan = j;
      do {
        delims++;
        scan++;
        scan = nm.indexOf(8, scan);
      } while (scan > -1);
      int nparams = delims - 1;
      Class<?>[] pclas = new Class[nparams];
      Class<?> rtclas = null;
      n = j + 1;
      // The last id parsed is the return type, since only the first nparams go into pclas.
      for (int k = 0; k < delims; k++) {
        j = nm.indexOf(8, n);
        rtclas = resolveClass(Long.parseLong(nm.substring(n, j), 36));
        if (k < nparams)
          pclas[k] = rtclas; 
        n = j + 1;
      } 
      Class tclas = clas;
      // First pass walks the superclass chain, checking methods declared on each class.
      while (true) {
        if ((ee = findDeclaredMethod(tclas, name, rtclas, nparams, (Class[])pclas)) != null) {
          resolved[i] = ee;
          return ee;
        } 
        if (tclas.getName().equals("java.lang.Object")) {
          break;
        } 
        tclas = tclas.getSuperclass();
        if (tclas == null) {
          resolveClass(226190514123042L);
          break;
        } 
      } 
      // Second pass checks the interfaces of each class in the chain depth first, so a method
      // found in the class chain takes precedence over one from an interface.
      tclas = clas;
      while (true) {
        Class[] ia = tclas.getInterfaces();
        if (ia != null)
          for (int l = 0; l < ia.length; l++) {
            if ((ee = findInheritedMethod(ia[l], name, rtclas, nparams, (Class[])pclas)) != null) {
              resolved[i] = ee;
              return ee;
            } 
          }  
        if (tclas.getName().equals("java.lang.Object"))
          break; 
        tclas = tclas.getSuperclass();
        if (tclas == null)
          tclas = resolveClass(226190514123042L); 
      } 
      // The message lists the owner, return type, name and parameter types.
      StringBuffer sb = new StringBuffer();
      sb.append("NoSuchMethodException in ").append(clas
          .getName()).append(' ')
        .append(rtclas.getName()).append(' ')
        .append(name).append('(');
      for (int m = 0; m < nparams; ) {
        sb.append(pclas[m].getName());
        if (++m < nparams)
          sb.append(", "); 
      } 
      sb.append(')');
      throw new RuntimeException(sb.toString());
    } 
    return (Method)resolved[i];
  }
  
  /**
   * Depth-first search of an interface and its superinterfaces, checking declared fields first; an
   * interface reachable by two paths may be visited twice.
   */
  private static Field findInheritedField(Class iclas,
                                          String name,
                                          Class fclas)
                           {
    Field ff;
    if ((ff = findDeclaredField(iclas, name, fclas)) != null) {
      return ff;
    }
    Class[] ia = iclas.getInterfaces();
    if (ia != null) {
      for (int i = 0; i < ia.length; i++) {
        if ((ff = findInheritedField(ia[i], name, fclas)) != null) {
          return ff;
        }
      }
    }
    return null;
  }
  
  /**
   * Same depth-first interface search as findInheritedField, using the exact method match of
   * findDeclaredMethod.
   */
  private static Method findInheritedMethod(Class iclas,
                                            String name,
                                            Class rtclas,
                                            int nparams,
                                            Class[] pclas)
                             {
    Method ee;
    if ((ee = findDeclaredMethod(iclas, name, rtclas, nparams, pclas)) != null) {
      return ee;
    }
    Class[] ia = iclas.getInterfaces();
    if (ia != null) {
      for (int i = 0; i < ia.length; i++) {
        if ((ee = findInheritedMethod(ia[i], name, rtclas, nparams, pclas)) != null) {
          return ee;
        }
      }
    }
    return null;
  }
  
  /**
   * Passes target and the items wrapped in a one-element array to the list site, then casts the
   * result to List.
   */
  public List toList(Object target, Iterable items) {
    List result = (List)this.listSite.invokeGeneric(target, new Object[] { items });
    return result;
  }
  
  /**
   * Slot 1 is pre-resolved to int.class with its name filled in, so decodeEntry never decodes it;
   * the other slots start as strings and count as unresolved.
   */
  private static void initTable() {
    int i = 1;
    resolved[0] = "";
    resolved[i] = int.class;
    names[i] = "java/lang/Integer";
    resolved[2] = "";
    resolved[3] = "";
    resolved[4] = "";
  }
  
  /**
   * Throws arg unchanged, checked or not, as LinkageCell.pass does.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable arg) throws T {
    throw (T)arg;
  }
  
  /**
   * Links slot 0 once through the string bootstrap, then calls its target with slot and key.
   * invokeExact needs the (int, long)String type, which site checked against stringSiteType. A
   * cached LinkageError is rethrown on each call.
   */
  private static String readString(int slot, long key) {
    LinkageCell cell = LinkageCell.cells.get(0);
    if (cell == null)
      try {
        cell = LinkageCell.keep(0, 
            LinkageCell.site(stringBootstrap(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), null);
      } catch (LinkageError error) {
        cell = LinkageCell.keep(0, null, error);
      }  
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(slot, key);
    } catch (Throwable t) {
      throw LinkageCell.<RuntimeException>pass(t);
    } 
  }
  
  /**
   * Cached in slot 1; a lookup failure becomes the matching LinkageError via failure and is
   * stored, so the same error recurs without another lookup.
   */
  private static MethodHandle stringBootstrap() {
    LinkageCell cell = LinkageCell.cells.get(1);
    if (cell == null)
      try {
        cell = LinkageCell.keep(1, 
            MethodHandles.lookup().findStatic(ListLinker.class, "", stringBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        cell = LinkageCell.keep(1, null, LinkageCell.failure(error));
      } catch (LinkageError error) {
        cell = LinkageCell.keep(1, null, error);
      }  
    return (MethodHandle)cell.get();
  }
  
  /**
   * Bootstrap shape used by readString: lookup, name and type, returning a CallSite.
   */
  private static MethodType stringBootstrapType() {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, 
          String.class, MethodType.class });
  }
  
  private static MethodType stringSiteType() {
    return MethodType.methodType(String.class, new Class[] { int.class, 
          long.class });
  }
  
  /**
   * Cached in slot 2 like stringBootstrap; its type must match the leading arguments that
   * bootstrap32 binds.
   */
  private static MethodHandle invokerBootstrap() {
    LinkageCell cell = LinkageCell.cells.get(2);
    if (cell == null)
      try {
        cell = LinkageCell.keep(2, 
            MethodHandles.lookup().findStatic(ListLinker.class, "", invokerBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        cell = LinkageCell.keep(2, null, LinkageCell.failure(error));
      } catch (LinkageError error) {
        cell = LinkageCell.keep(2, null, error);
      }  
    return (MethodHandle)cell.get();
  }
  
  /**
   * Parameters follow the order bootstrap32 inserts them, with the call's arguments collected into
   * the trailing Object[].
   */
  private static MethodType invokerBootstrapType() {
    return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, 
          MutableCallSite.class, 
          String.class, MethodType.class, 
          Object[].class });
  }
}
