/*
 * Implements Callback3 for an InfoPanel host: on text submit it decodes the string stored under
 * the host game's id, parses it as JSON and merges one entry into a SavedProfile. Class, field,
 * method and string references are kept in the parallel static tables names and slots, indexed by
 * bits of a long key. decodeSlot turns a slot's stored string into text once, and the resolvers
 * parse that text into reflective objects that replace the string in slots. bootstrap and
 * bootstrapInvoke build self-repointing MutableCallSite targets from those objects. LinkCell
 * caches each handle or site, or its LinkageError, in a six-entry atomic array.
 */
package app.linkage;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

class ReflectiveLinker4 implements Callback3 {
  /**
   * The panel whose game id selects both the stored string and the profile updated in
   * onTextSubmit.
   */
  final InfoPanel host;
  /**
   * names[i] holds slot i's decoded text once decodeSlot has run; null means not yet decoded.
   */
  private static final String[] names = new String[5];
  /**
   * slots[i] holds either the stored String or, after resolution, the Class, Field or Method it
   * names; each resolver tells these apart with an instanceof String test.
   */
  private static final Object[] slots = new Object[5];
  static {
    // The tables are filled here, before any resolver reads slots by index.
    initTables();
  }

  ReflectiveLinker4(InfoPanel wrapped) {
    this.host = wrapped;
  }

  /**
   * Parses the slot's text as owner class key (base 36), field name and field type key (base 36),
   * each split by char 8, then walks the owner, its interfaces and superclasses for a field with
   * that exact name and type. For example, text "a\bx\bb" gives owner key 10, name x and type key
   * 11. The found Field replaces the String in slots, so later calls return it directly.
   */
  private static Field resolveField(final long idx) {
    final int slot = decodeSlot(idx);
    final Object spec = slots[slot];
    if (spec instanceof String) {
      final String sspec = names[slot];
      // indexOf(8) searches for the character with code 8, not the digit '8'.
      int at = sspec.indexOf(8);
      Class<?> owner = resolveClass(Long.parseLong(sspec.substring(0, at), 36));
      int next = at + 1;
      at = sspec.indexOf(8, next);
      final String fieldName = sspec.substring(next, at);
      next = at + 1;
      final Class<?> fieldType = resolveClass(Long.parseLong(sspec.substring(next), 36));
      Class<?> searchClass = owner;
      for (;;) {
        final Field f = findDeclaredField(searchClass, fieldName, fieldType);
        if (f != null) {
          slots[slot] = f;
          return f;
        }
        // Interfaces are searched depth-first before moving to the superclass, so an interface
        // field can be found before one declared higher in the class chain.
        Class<?>[] ifaces = searchClass.getInterfaces();
        if (ifaces != null) {
          for (int i = 0; i < ifaces.length; i++) {
            Field f2 = findFieldRecursive(ifaces[i], fieldName, fieldType);
            if (f2 != null) {
              slots[slot] = f2;
              return f2;
            }
          }
        }
        final String clname = searchClass.getName();
        // Reaching Object without a match ends the search with an unchecked exception that names
        // the owner, the type and the field.
        if (clname.equals("java.lang.Object")) throw new RuntimeException(
                new StringBuffer().append("NoSuchFieldException in ").append(owner.getName()).append(' ')
                        .append(fieldType.getName()).append(' ').append(fieldName)
                        .toString());
        // getSuperclass returns null for interfaces; the search then continues from the class
        // resolved under a fixed key.
        if ((searchClass = searchClass.getSuperclass()) == null) {
          searchClass = resolveClass(219185467210609L);
        }
      }
    } else {
      return (Field) spec;
    }
  }

  /**
   * Depth-first search of c, then of each superinterface in getInterfaces order, for a declared
   * method with exactly this name, return type and parameter types. Superclasses are not visited;
   * the method returns null when nothing matches.
   */
  private static Method findMethodRecursive(final Class<?> c, final String methodName, final Class<?> rt,
          int param_count, final Class<?>[] param_types) {
    Method res = findDeclaredMethod(c, methodName, rt, param_count, param_types);
    if (res != null) return res;
    final Class<?>[] ifaces = c.getInterfaces();
    if (ifaces != null) {
      for (int i = 0; i < ifaces.length; i++) {
        res = findMethodRecursive(ifaces[i], methodName, rt, param_count, param_types);
        if (res != null) return res;
      }
    }
    return null;
  }

  /**
   * Same depth-first search as findMethodRecursive, but for a field with exactly this name and
   * type.
   */
  private static Field findFieldRecursive(final Class<?> c, final String fieldName, final Class<?> type) {
    Field res = findDeclaredField(c, fieldName, type);
    if (res != null) return res;
    final Class<?>[] ifaces = c.getInterfaces();
    if (ifaces != null) {
      for (int i = 0; i < ifaces.length; i++) {
        res = findFieldRecursive(ifaces[i], fieldName, type);
        if (res != null) return res;
      }
    }
    return null;
  }

  /**
   * On first use, loads the class named by the slot's decoded text through Class.forName and
   * caches the Class in slots. Any load failure is rethrown as a RuntimeException holding only the
   * original's toString text.
   */
  private static Class<?> resolveClass(final long idx) {
    final int slot = decodeSlot(idx);
    final Object spec = slots[slot];
    try {
      if (spec instanceof String) {
        final Class<?> result = Class.forName(names[slot]);
        slots[slot] = result;
        return result;
      }
    } catch (final Exception ex) {
      throw new RuntimeException(ex.toString());
    }
    return (Class<?>) spec;
  }

  /**
   * Parses the text as owner key, method name, then one base 36 class key per parameter and a
   * final key for the return type, each followed by char 8. The first pass searches the declared
   * methods of the owner and its superclasses, and the second pass searches their interfaces. The
   * match is cached in slots.
   */
  private static Method resolveMethod(final long idx) {
    final int slot = decodeSlot(idx);
    final Object spec = slots[slot];
    if (spec instanceof String) {
      final String sspec = names[slot];
      int at = sspec.indexOf(8);
      final Class<?> typeClass = resolveClass(Long.parseLong(sspec.substring(0, at), 36));
      int next = at + 1;
      at = sspec.indexOf(8, next);
      final String methodName = sspec.substring(next, at);
      // Counts the separators after the name, which equals the number of class keys when the text
      // ends with a separator. For example, "a\bm\bb\bc\bd\b" gives count 3, so two parameter
      // types b and c, and return type d.
      int count = -1;
      int hint = at;
      do {
        ++count;
        ++hint;
      } while ((hint = sspec.indexOf(8, hint)) > -1);
      final int param_count = count - 1;
      final Class<?>[] param_types = new Class[param_count];
      // the last class in the spec is the return type, the ones before it the parameter types
      Class<?> rt = null;
      next = at + 1;
      for (int i = 0; i < count; i++) {
        hint = sspec.indexOf(8, next);
        rt = resolveClass(Long.parseLong(sspec.substring(next, hint), 36));
        if (i < param_count) param_types[i] = rt;
        next = hint + 1;
      }
      Method res;
      Class<?> searchClass = typeClass;
      for (;;) {
        if ((res = findDeclaredMethod(searchClass, methodName, rt, param_count, param_types)) != null) {
          slots[slot] = res;
          return res;
        }
        // The first pass stops at Object; if the chain ends in null instead, the fixed-key class
        // is only resolved and the pass ends.
        if (searchClass.getName().equals("java.lang.Object")) break;
        if ((searchClass = searchClass.getSuperclass()) == null) {
          resolveClass(219185467210609L);
          break;
        }
      }
      // The second pass revisits the same chain and searches each level's interfaces recursively;
      // here a null superclass moves the search on to the fixed-key class.
      searchClass = typeClass;
      for (;;) {
        final Class<?>[] ifaces = searchClass.getInterfaces();
        if (ifaces != null) {
          for (int i = 0; i < ifaces.length; i++) {
            res = findMethodRecursive(ifaces[i], methodName, rt, param_count, param_types);
            if (res != null) {
              slots[slot] = res;
              return res;
            }
          }
        }
        if (searchClass.getName().equals("java.lang.Object")) break;
        if ((searchClass = searchClass.getSuperclass()) == null) {
          searchClass = resolveClass(219185467210609L);
        }
      }
      // When no method matches, the message lists the owner, return type, name and parameter types
      // in declaration order.
      final StringBuffer sb = new StringBuffer();
      sb.append("NoSuchMethodException in ").append(typeClass.getName()).append(' ').append(rt.getName())
              .append(' ').append(methodName).append('(');
      for (int i = 0; i < param_count;) {
        sb.append(param_types[i].getName());
        if (++i < param_count) sb.append(", ");
      }
      sb.append(')');
      throw new RuntimeException(sb.toString());
    } else {
      return (Method) spec;
    }
  }

  @Override
  public void onTextSubmit(final int actionId, final int time, final int id) {
    // The existing profile is looked up first so that the parsed JSON is merged into it rather
    // than into a new one.
    final SavedProfile profile = AppController2.instance.profiles().find(InfoPanel.getGame(host).getId());
    final String decrypt = new String(ReflectionLinker4.decodeCustom(Strings.load(InfoPanel.getGame(host).getId().toString())));
    // An empty decoded result ends the call with no change to the profiles.
    if (decrypt.length() == 0) return;
    try {
      final JsonReader reader = new JsonReader(new StringReader(decrypt));
      // Lenient reading lets Gson accept input that strict mode rejects, such as unquoted names.
      reader.setLenient(true);
      // Takes the nested object under one fixed key; a missing key or a non-object value throws
      // and is logged below.
      final JsonObject o = new Gson().fromJson(reader, JsonObject.class).get(ReflectiveLinker4.linkString0(4038, 282825654028739L))
              .getAsJsonObject();
      // Only the first entry is used: its key becomes the profile name and its value the profile
      // data. An empty object throws NoSuchElementException, which is caught below.
      final String newName = ((Map.Entry<String, ?>) o.entrySet().iterator().next()).getKey();
      final JsonObject obj = o.get(newName).getAsJsonObject();
      // Three properties are overwritten before merging: a false flag, a fresh random UUID string
      // and the entry's own key, so each import gets a new id.
      obj.addProperty(ReflectiveLinker4.linkString1(4039, 282825654028739L), Boolean.valueOf(false));
      obj.addProperty(ReflectiveLinker4.linkString2(4040, 282825654028739L), UUID.randomUUID().toString());
      obj.addProperty(ReflectiveLinker4.linkString3(4041, 282825654028739L), newName);
      if (profile != null) {
        profile.fromJson(obj);
      } else {
        // A new profile starts from two empty strings, is filled from the same JSON, and is then
        // added.
        final SavedProfile p = new SavedProfile("", "");
        p.fromJson(obj);
        AppController2.instance.profiles().add(p);
      }
    } catch (Exception ex) {
      // Any parse or merge failure is logged and not rethrown.
      AppController2.logException(ex);
    }
  }

  /**
   * Uses the tag's first char to pick the handle kind. Four codes select a field getter, setter,
   * static getter or static setter. Code 200 selects findVirtual, 241 selects findStatic, and any
   * other code selects findSpecial with the owner as caller. The member comes from the key idx.
   */
  private static MethodHandle createHandle(final MethodHandles.Lookup lookup, final MutableCallSite cs,
          final String tag, final MethodType type, final long idx) {
    MethodHandle result;
    Method method = null;
    final char op = tag.charAt(0);
    Field field = null;
    try {
      if (op == 239 || op == 243 || op == 233 || op == 111) {
        field = resolveField(idx);
        final Class<?> owner = field.getDeclaringClass();
        final String name = field.getName();
        final Class<?> fieldType = field.getType();
        if (op == 239) {
          result = lookup.findGetter(owner, name, fieldType);
        } else if (op == 243) {
          result = lookup.findSetter(owner, name, fieldType);
        } else if (op == 233) {
          result = lookup.findStaticGetter(owner, name, fieldType);
        } else {
          result = lookup.findStaticSetter(owner, name, fieldType);
        }
      } else {
        method = resolveMethod(idx);
        final Class<?> owner = method.getDeclaringClass();
        final String name = method.getName();
        final MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (op == 200) {
          result = lookup.findVirtual(owner, name, mt);
        } else if (op == 241) {
          result = lookup.findStatic(owner, name, mt);
        } else {
          result = lookup.findSpecial(owner, name, mt, owner);
        }
      }
      // Inserts an ignored long before the last call-site parameter, the slot for the key. For
      // example, a site typed (Object, long)int has count 2, so a getter (Owner)int becomes
      // (Owner, long)int.
      return MethodHandles.dropArguments(result, type.parameterCount() - 1, long.class);
    } catch (final Exception ex) {
      // The message names the exception class and the field or method being linked, or " null "
      // when resolution itself failed.
      throw new RuntimeException(new StringBuilder().append(ex.getClass().getName()).append(" : ")
              .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
              .append(" : ").append(ex.toString()).toString());
    }
  }

  /**
   * Runs on a site's first call. The boxed long in the last argument selects the member, the site
   * is repointed to the real handle so later calls bypass this method, and this call is finished
   * by spreading the collected arguments into that handle.
   */
  private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite cs, String tag, MethodType type,
          Object[] args) {
    try {
      final int last = args.length - 1;
      final MethodHandle exec = createHandle(lookup, cs, tag, type, ((Long) args[last]).longValue());
      // explicitCastArguments adapts the member's exact types to the site's declared type.
      cs.setTarget(MethodHandles.explicitCastArguments(exec, type));
      return exec.asSpreader(Object[].class, args.length).invoke(args);
    } catch (final Throwable ex) {
      // Throwables, checked ones included, escape unwrapped through rethrow.
      throw rethrow(ex);
    }
  }

  /**
   * The site's first target collects all call arguments into an Object[] and passes them, after
   * the bound lookup, site, tag and type, to the handle from linkHandle1. Linking therefore waits
   * until a call supplies the key.
   */
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String tag, MethodType type) {
    final MutableCallSite cs = new MutableCallSite(type);
    try {
      final MethodHandle boot = linkHandle1().asCollector(Object[].class, type.parameterCount());
      final MethodHandle adjusted = MethodHandles.insertArguments(boot, 0, lookup, cs, tag, type);
      cs.setTarget(MethodHandles.explicitCastArguments(adjusted, type));
      return cs;
    } catch (final Exception ex) {
      throw new RuntimeException(new StringBuilder().append("").append(" : ").append(tag).append(" : ")
              .append(type.toString()).toString(), ex);
    }
  }

  /**
   * Checks only fields declared on c itself and compares the type by identity, so a subtype or
   * boxed type does not match.
   */
  private static Field findDeclaredField(final Class<?> c, final String fieldName, final Class<?> type) {
    for (final Field f : c.getDeclaredFields()) {
      if (f.getName().equals(fieldName) && f.getType() == type) {
        return f;
      }
    }
    return null;
  }

  /**
   * Slot 1 starts resolved to int.class with its name already set, so decodeSlot and resolveClass
   * return it unchanged. The other slots hold String entries for decodeSlot.
   */
  private static void initTables() {
    slots[0] = "";
    slots[1] = int.class;
    names[1] = "java/lang/Integer";
    slots[2] = "";
    slots[3] = "";
    slots[4] = "";
  }

  // Decodes the slot's entry once, using a key derived from idx, and caches it in names.
  private static int decodeSlot(final long idx) {
    // The bits from 46 up select the slot; a value past the table length throws
    // ArrayIndexOutOfBoundsException.
    final int slot = (int) (idx >>> 46);
    // A cached name returns early, so each slot is decoded at most once; later keys for it only
    // matter through their slot bits.
    if (names[slot] != null) {
      return slot;
    }
    final Object spec = slots[slot];
    // A slot already holding a resolved object has nothing left to decode.
    if (!(spec instanceof String)) {
      return slot;
    }
    int offset_mask = 0;
    // Bits 42 to 47 select one of 64 deltas; value 63 falls to the default case.
    switch ((int) (idx >>> 42 & 63L)) {
    case 0:
      offset_mask = 14;
      break;
    case 1:
      offset_mask = 52;
      break;
    case 2:
      offset_mask = 49;
      break;
    case 3:
      offset_mask = 2;
      break;
    case 4:
      offset_mask = 45;
      break;
    case 5:
      offset_mask = 43;
      break;
    case 6:
      offset_mask = 51;
      break;
    case 7:
      offset_mask = 42;
      break;
    case 8:
      offset_mask = 15;
      break;
    case 9:
      offset_mask = 54;
      break;
    case 10:
      offset_mask = 57;
      break;
    case 11:
      offset_mask = 26;
      break;
    case 12:
      offset_mask = 59;
      break;
    case 13:
      offset_mask = 8;
      break;
    case 14:
      offset_mask = 63;
      break;
    case 15:
      offset_mask = 58;
      break;
    case 16:
      offset_mask = 30;
      break;
    case 17:
      offset_mask = 62;
      break;
    case 18:
      offset_mask = 18;
      break;
    case 19:
      offset_mask = 44;
      break;
    case 20:
      offset_mask = 61;
      break;
    case 21:
      offset_mask = 28;
      break;
    case 22:
      offset_mask = 34;
      break;
    case 23:
      offset_mask = 5;
      break;
    case 24:
      offset_mask = 7;
      break;
    case 25:
      offset_mask = 40;
      break;
    case 26:
      offset_mask = 4;
      break;
    case 27:
      offset_mask = 11;
      break;
    case 28:
      offset_mask = 10;
      break;
    case 29:
      offset_mask = 32;
      break;
    case 30:
      offset_mask = 53;
      break;
    case 31:
      offset_mask = 33;
      break;
    case 32:
      offset_mask = 55;
      break;
    case 33:
      offset_mask = 21;
      break;
    case 34:
      offset_mask = 46;
      break;
    case 35:
      offset_mask = 22;
      break;
    case 36:
      offset_mask = 0;
      break;
    case 37:
      offset_mask = 41;
      break;
    case 38:
      offset_mask = 37;
      break;
    case 39:
      offset_mask = 12;
      break;
    case 40:
      offset_mask = 25;
      break;
    case 41:
      offset_mask = 56;
      break;
    case 42:
      offset_mask = 13;
      break;
    case 43:
      offset_mask = 27;
      break;
    case 44:
      offset_mask = 3;
      break;
    case 45:
      offset_mask = 29;
      break;
    case 46:
      offset_mask = 50;
      break;
    case 47:
      offset_mask = 17;
      break;
    case 48:
      offset_mask = 38;
      break;
    case 49:
      offset_mask = 31;
      break;
    case 50:
      offset_mask = 16;
      break;
    case 51:
      offset_mask = 6;
      break;
    case 52:
      offset_mask = 1;
      break;
    case 53:
      offset_mask = 39;
      break;
    case 54:
      offset_mask = 60;
      break;
    case 55:
      offset_mask = 24;
      break;
    case 56:
      offset_mask = 9;
      break;
    case 57:
      offset_mask = 23;
      break;
    case 58:
      offset_mask = 20;
      break;
    case 59:
      offset_mask = 19;
      break;
    case 60:
      offset_mask = 36;
      break;
    case 61:
      offset_mask = 48;
      break;
    case 62:
      offset_mask = 47;
      break;
    default:
      offset_mask = 35;
      break;
    }
    final int delta = offset_mask;
    final int[] offsets = new int[6];
    for (int i = 0; i < 6; i++) {
      // Six 7-bit fields, from bits 35–41 down to bits 0–6, each minus delta and wrapped into
      // 0..127, form a repeating key. For example, a field of 10 with delta 14 gives -4, then 124.
      int offset = (int) (idx >>> 7 * (5 - i) & 127L) - delta;
      if (offset < 0) {
        offset += 128;
      }
      offsets[i] = offset;
    }
    final char[] decrypt = ((String) spec).toCharArray();
    // Each char is XORed with offsets[i % 6]; a zero offset stops the loop and leaves the
    // remaining chars as stored.
    for (int i = 0; i < decrypt.length; i++) {
      final int offset = offsets[i % offsets.length];
      if (offset == 0) break;
      decrypt[i] ^= offset;
    }
    // Only names is written; slots keeps the String, so the resolvers still treat the slot as
    // unresolved.
    names[slot] = new String(decrypt);
    return slot;
  }

  /**
   * A method matches only when its name, its return type and every parameter type, compared by
   * identity, equal the requested ones. Only methods declared on c itself are checked.
   */
  private static Method findDeclaredMethod(Class<?> c, String methodName, final Class<?> rt, int param_count,
          final Class<?>[] param_types) {
    int i;
    boolean ok;
    for (final Method m : c.getDeclaredMethods()) {
      if (m.getName().equals(methodName) && m.getReturnType() == rt) {
        if (m.getParameterTypes().length != param_count) continue;
        i = 0;
        ok = true;
        while (i < param_count) {
          if (m.getParameterTypes()[i] == param_types[i]) {
            i++;
            continue;
          }
          ok = false;
          break;
        }
        if (ok) {
          return m;
        }
      }
    }
    return null;
  }

  /**
   * The unchecked cast to T lets a checked Throwable be thrown without a throws clause; the
   * RuntimeException return type lets callers write throw rethrow(ex).
   */
  private static <T extends Throwable> RuntimeException rethrow(final Throwable ex) throws T {
    throw (T) ex;
  }

  /**
   * Lazily links a site typed (int, long)String through linkHandle0, caches it in cell 0, then
   * calls it. A LinkageError during linking is cached as well and rethrown on this and every later
   * call.
   */
  private static String linkString0(int p0, long p1) {
    LinkCell cell = LinkCell.cells.get(0);
    if (cell == null) {
      try {
        final Object site = LinkCell.site(linkHandle0(), MethodHandles.lookup(), "", stringType());
        cell = LinkCell.keep(0, site, null);
      } catch (final LinkageError ex) {
        cell = LinkCell.keep(0, null, ex);
      }
    }
    try {
      // invokeExact requires the call's types to equal the site's (int, long)String exactly, which
      // the String cast and the argument types supply.
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
    } catch (final Throwable t) {
      throw LinkCell.pass(t);
    }
  }

  /**
   * Finds this class's static method typed by bootstrapType and caches it in cell 1. Reflective
   * lookup errors are first mapped to LinkageErrors by failure.
   */
  private static MethodHandle linkHandle0() {
    LinkCell cell = LinkCell.cells.get(1);
    if (cell == null) {
      try {
        final MethodHandle handle = MethodHandles.lookup().findStatic(ReflectiveLinker4.class, "", bootstrapType());
        cell = LinkCell.keep(1, handle, null);
      } catch (final ReflectiveOperationException ex) {
        cell = LinkCell.keep(1, null, LinkCell.failure(ex));
      } catch (final LinkageError ex) {
        cell = LinkCell.keep(1, null, ex);
      }
    }
    return (MethodHandle) cell.get();
  }

  /**
   * (Lookup, String, MethodType)CallSite, the shape of bootstrap.
   */
  private static MethodType bootstrapType() {
    final Class<?>[] parameters = new Class<?>[3];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = MethodType.class;
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType stringType() {
    final Class<?>[] parameters = new Class<?>[2];
    parameters[0] = int.class;
    parameters[1] = long.class;
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * Same as linkString0, cached in cell 2.
   */
  private static String linkString1(int p0, long p1) {
    LinkCell cell = LinkCell.cells.get(2);
    if (cell == null) {
      try {
        final Object site = LinkCell.site(linkHandle0(), MethodHandles.lookup(), "", stringType());
        cell = LinkCell.keep(2, site, null);
      } catch (final LinkageError ex) {
        cell = LinkCell.keep(2, null, ex);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
    } catch (final Throwable t) {
      throw LinkCell.pass(t);
    }
  }

  /**
   * Same as linkString0, cached in cell 3.
   */
  private static String linkString2(int p0, long p1) {
    LinkCell cell = LinkCell.cells.get(3);
    if (cell == null) {
      try {
        final Object site = LinkCell.site(linkHandle0(), MethodHandles.lookup(), "", stringType());
        cell = LinkCell.keep(3, site, null);
      } catch (final LinkageError ex) {
        cell = LinkCell.keep(3, null, ex);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
    } catch (final Throwable t) {
      throw LinkCell.pass(t);
    }
  }

  /**
   * Same as linkString0, cached in cell 4.
   */
  private static String linkString3(int p0, long p1) {
    LinkCell cell = LinkCell.cells.get(4);
    if (cell == null) {
      try {
        final Object site = LinkCell.site(linkHandle0(), MethodHandles.lookup(), "", stringType());
        cell = LinkCell.keep(4, site, null);
      } catch (final LinkageError ex) {
        cell = LinkCell.keep(4, null, ex);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
    } catch (final Throwable t) {
      throw LinkCell.pass(t);
    }
  }

  /**
   * Same as linkHandle0, but for cell 5 and invokeType.
   */
  private static MethodHandle linkHandle1() {
    LinkCell cell = LinkCell.cells.get(5);
    if (cell == null) {
      try {
        final MethodHandle handle = MethodHandles.lookup().findStatic(ReflectiveLinker4.class, "", invokeType());
        cell = LinkCell.keep(5, handle, null);
      } catch (final ReflectiveOperationException ex) {
        cell = LinkCell.keep(5, null, LinkCell.failure(ex));
      } catch (final LinkageError ex) {
        cell = LinkCell.keep(5, null, ex);
      }
    }
    return (MethodHandle) cell.get();
  }

  /**
   * (Lookup, MutableCallSite, String, MethodType, Object[])Object matches bootstrapInvoke, so
   * bootstrap can bind the first four and collect the rest.
   */
  private static MethodType invokeType() {
    final Class<?>[] parameters = new Class<?>[5];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = MutableCallSite.class;
    parameters[2] = String.class;
    parameters[3] = MethodType.class;
    parameters[4] = Object[].class;
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Immutable holder for one lazily built value or the LinkageError met while building it. Cells 0
   * and 2–4 hold the string sites, and cells 1 and 5 hold the bootstrap handles.
   */
  private static final class LinkCell {
    static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<LinkCell>(6);
    final Object value;
    final LinkageError error;

    LinkCell(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static LinkCell keep(final int cell, final Object value, final LinkageError error) {
      // compareAndSet from null keeps only the first cell stored for an index, so racing threads
      // all return the same winner.
      cells.compareAndSet(cell, null, new LinkCell(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A cached failure is thrown again on every get, so a failed link is never retried.
      if (error != null) throw error;
      return value;
    }

    /**
     * Invokes the bootstrap with (lookup, name, type) and requires a CallSite whose target type
     * equals args[2]. Errors pass through unchanged; any other Throwable becomes a
     * BootstrapMethodError.
     */
    static Object site(final MethodHandle bootstrap, final Object... args) {
      try {
        final Object out = bootstrap.invokeWithArguments(args);
        if (!(out instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) out).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return out;
      } catch (final Error error) {
        throw error;
      } catch (final Throwable failure) {
        throw new BootstrapMethodError(failure);
      }
    }

    /**
     * Requires a bootstrap whose first of at least two parameters is a Lookup, invokes it, and
     * casts the result to the class in args[2] through an identity handle.
     */
    static Object constant(final MethodHandle bootstrap, final Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
                || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (final Error error) {
        throw error;
      } catch (final Throwable failure) {
        throw new BootstrapMethodError(failure);
      }
    }

    /**
     * A LinkageError cause is returned as is. Otherwise IllegalAccess, NoSuchMethod and
     * NoSuchField exceptions map to the like-named Error, and anything else maps to
     * IncompatibleClassChangeError, with the cause chained.
     */
    static LinkageError failure(final ReflectiveOperationException error) {
      if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();
      LinkageError mapped = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException) mapped = new IllegalAccessError(error.getMessage());
      if (error instanceof NoSuchMethodException) mapped = new NoSuchMethodError(error.getMessage());
      if (error instanceof NoSuchFieldException) mapped = new NoSuchFieldError(error.getMessage());
      mapped.initCause(error.getCause() == null ? error : error.getCause());
      return mapped;
    }

    /**
     * The same unchecked rethrow as rethrow, used by the link methods.
     */
    static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
      throw (T) t;
    }
  }
}
