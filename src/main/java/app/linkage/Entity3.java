/*
 * A settings screen that builds a header row and one row per settings item, and fetches its
 * summary, header and subtitle text through lazily linked call sites. Each site gets a
 * MutableCallSite whose first call runs dispatch. Dispatch reads a packed long key, resolves it
 * into a reflective Method or Field, turns that into a MethodHandle and rebinds the site to it, so
 * later calls go straight to the member. Resolution shares the static arrays cache and decoded,
 * indexed by the top bits of the key; a slot starts as packed text and is replaced by the Class,
 * Method or Field it names. Linkage cells are filled by compare-and-set, so racing threads agree
 * on one stored result or one stored error.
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
 * Screen class; the widget fields are created once in the constructor, while the static tables and
 * linkage cells are shared by every instance.
 */
public class Entity3 extends Toggle2 {

  /**
   * Widgets bound to settings values; in the constructor titlePanel is nested under mainList and
   * extraList under footerList.
   */
  private ColorAdjustPanel titlePanel;
  private WrappedText mainList;
  private WrappedText sideList;
  private WrappedText footerList;
  private WrappedText extraList;
  private ColoredBox theme;
  /**
   * Five slots indexed by key bits 46 and up; each starts as packed text or a Class and is
   * overwritten with the Class, Method or Field it resolves to, so the parsing runs at most once
   * per slot.
   */
  private static final Object[] cache = new Object[5];
  /**
   * Decoded text for each cache slot; a non-null entry tells decodeEntry the slot needs no further
   * work.
   */
  private static final String[] decoded = new String[5];

  static {
    // The tables must be filled before any lookup; the static initializer runs before the
    // constructor or any bootstrap can reach them.
    initTables();
  }

  public Entity3(){
    // Both constructor arguments come from Strings.get by numeric id.
    super(Strings.get(3265), Strings.get(3266));
    theme = new ColoredBox(Entity3.style.color);
    titlePanel = new ColorAdjustPanel(AppController2.instance.getSettings().colorSetting);
    mainList = new WrappedText(AppController2.instance.getSettings().mainSetting);
    sideList = new WrappedText(AppController2.instance.getSettings().sideSetting);
    footerList = new WrappedText(AppController2.instance.getSettings().footerSetting);
    extraList = new WrappedText(AppController2.instance.getSettings().extraSetting);
    // Nests one widget under another before all six are registered below; addComponents still
    // receives the nested ones too.
    mainList.setChildren(new Component2[]{titlePanel});
    footerList.setChildren(new Component2[]{extraList});
    addComponents(mainList, titlePanel, sideList, footerList, extraList, theme);
    // Rows are built last; buildScreen clears existing entries first, so calling it again rebuilds
    // rather than appends.
    buildScreen();
  }

    // Decodes the packed string stored for the given key once and remembers the result.
    private static int decodeEntry(long key) {
        // The slot index is everything above bit 45, so only keys whose top bits give 0 to 4 fit
        // the five-slot tables; for example a key equal to 2L << 46 selects slot 2.
        int index = (int) (key >>> 46);
        // An already decoded slot returns at once; slot 1, whose text initTables sets directly,
        // always takes this path.
        if (decoded[index] != null) {
            return index;
        }
        Object raw = cache[index];
        // A slot that no longer holds text, because it was already resolved or started as a Class,
        // has nothing to decode.
        if (!(raw instanceof String)) {
            return index;
        }
        int shift;
        // Bits 42 to 47 (a value from 0 to 63) choose an offset from a fixed table; any value not
        // listed falls to the default case.
        switch ((int) (key >>> 42 & 0x3fL)) {
            case 0:
                shift = 51;
                break;
            case 1:
                shift = 58;
                break;
            case 2:
                shift = 52;
                break;
            case 3:
                shift = 38;
                break;
            case 4:
                shift = 0;
                break;
            case 5:
                shift = 49;
                break;
            case 6:
                shift = 16;
                break;
            case 7:
                shift = 22;
                break;
            case 8:
                shift = 13;
                break;
            case 9:
                shift = 60;
                break;
            case 10:
                shift = 29;
                break;
            case 11:
                shift = 39;
                break;
            case 12:
                shift = 50;
                break;
            case 13:
                shift = 56;
                break;
            case 14:
                shift = 40;
                break;
            case 15:
                shift = 9;
                break;
            case 16:
                shift = 61;
                break;
            case 17:
                shift = 57;
                break;
            case 18:
                shift = 3;
                break;
            case 19:
                shift = 55;
                break;
            case 20:
                shift = 18;
                break;
            case 21:
                shift = 32;
                break;
            case 22:
                shift = 23;
                break;
            case 23:
                shift = 45;
                break;
            case 24:
                shift = 34;
                break;
            case 25:
                shift = 6;
                break;
            case 26:
                shift = 12;
                break;
            case 27:
                shift = 20;
                break;
            case 28:
                shift = 15;
                break;
            case 29:
                shift = 14;
                break;
            case 30:
                shift = 33;
                break;
            case 31:
                shift = 26;
                break;
            case 32:
                shift = 2;
                break;
            case 33:
                shift = 63;
                break;
            case 34:
                shift = 10;
                break;
            case 35:
                shift = 8;
                break;
            case 36:
                shift = 4;
                break;
            case 37:
                shift = 5;
                break;
            case 38:
                shift = 36;
                break;
            case 39:
                shift = 62;
                break;
            case 40:
                shift = 28;
                break;
            case 41:
                shift = 59;
                break;
            case 42:
                shift = 21;
                break;
            case 43:
                shift = 42;
                break;
            case 44:
                shift = 31;
                break;
            case 45:
                shift = 53;
                break;
            case 46:
                shift = 47;
                break;
            case 47:
                shift = 44;
                break;
            case 48:
                shift = 27;
                break;
            case 49:
                shift = 43;
                break;
            case 50:
                shift = 54;
                break;
            case 51:
                shift = 7;
                break;
            case 52:
                shift = 30;
                break;
            case 53:
                shift = 17;
                break;
            case 54:
                shift = 25;
                break;
            case 55:
                shift = 41;
                break;
            case 56:
                shift = 35;
                break;
            case 57:
                shift = 19;
                break;
            case 58:
                shift = 37;
                break;
            case 59:
                shift = 1;
                break;
            case 60:
                shift = 24;
                break;
            case 61:
                shift = 48;
                break;
            case 62:
                shift = 46;
                break;
            default:
                shift = 11;
                break;
        }
        int offset = shift;
        // Six 7-bit fields are read from bits 35 down to 0, field k from bit 7*(5-k); each is
        // reduced by the offset and wrapped into 0..127, for example a field of 10 with offset 30
        // gives -20 + 128 = 108.
        int[] masks = new int[6];
        for (int k = 0; k < 6; k++) {
            int value = (int) (key >>> 7 * (5 - k) & 0x7fL) - offset;
            if (value < 0) {
                value += 128;
            }
            masks[k] = value;
        }
        char[] chars = ((String) raw).toCharArray();
        // Characters are XORed with the six masks in turn (character 7 uses masks[1]); a zero mask
        // ends the loop and leaves the remaining characters as they were.
        for (int k = 0; k < chars.length; k++) {
            int mask = masks[k % masks.length];
            if (mask == 0) {
                break;
            }
            chars[k] ^= mask;
        }
        // The stored text is what findMethod, findField and findClass parse next.
        decoded[index] = new String(chars);
        return index;
    }

    /**
     * No content to render for this screen.
     */
    @Override
    public void renderContent(){
    }

    /**
     * Fills the table before first use; slot 1 holds a Class with its text preset, so findClass
     * returns it without calling Class.forName.
     */
    private static void initTables() {
        Object[] cache = Entity3.cache;
        cache[0] = "";
        cache[1] = int.class;
        decoded[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Resolves a key to a Method. The decoded text is split on character 8: an owner class key in
     * base 36, then the method name, then one type key per separator, where the last type key is
     * the return type and the ones before it are parameters.
     */
    private static Method findMethod(long key) {
        int index = decodeEntry(key);
        Object entry = cache[index];
        if (entry instanceof String) {
            String spec = decoded[index];
            int start = spec.indexOf(8);
            Class owner = findClass(Long.parseLong(spec.substring(0, start), 36));
            start++;
            int nameEnd = spec.indexOf(8, start);
            String name = spec.substring(start, nameEnd);
            // Counts the separators after the name. For text shaped owner, name, T1, T2 with a
            // separator after each part, typeCount is 2, paramCount is 1, T1 is the parameter and
            // T2 the return type.
            int typeCount = -1;
            int pos = nameEnd;
            do {
                typeCount++;
                pos++;
            } while ((pos = spec.indexOf(8, pos)) > -1);
            int paramCount;
            Class[] paramTypes = new Class[paramCount = typeCount - 1];
            Class returnType = null;
            int typeStart = nameEnd + 1;
            // Each type key is resolved in order, so returnType ends up as the last one while the
            // earlier ones fill paramTypes.
            for (int t = 0; t < typeCount; t++) {
                int typeEnd = spec.indexOf(8, typeStart);
                returnType = findClass(Long.parseLong(spec.substring(typeStart, typeEnd), 36));
                if (t < paramCount) {
                    paramTypes[t] = returnType;
                }
                typeStart = typeEnd + 1;
            }
            // Walks up the superclass chain, checking declared methods only. The walk stops at
            // Object; a null superclass, as for an interface or primitive, triggers a findClass
            // call with a fixed key and then stops.
            Class current = owner;
            while (true) {
                Method method = matchMethod(current, name, returnType, paramCount, paramTypes);
                if (method != null) {
                    // The slot now holds the Method itself, so the next call with this key returns
                    // at the end without parsing.
                    cache[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    findClass(236296069420521L);
                    break;
                }
            }
            // If the class chain has no match, the interfaces of the owner and of each superclass
            // are searched depth-first; a null superclass continues the walk from the class that
            // findClass returns for the fixed key.
            Class searched = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int k = 0; k < interfaces.length; k++) {
                        Method method = searchMethod(interfaces[k], name, returnType, paramCount, paramTypes);
                        if (method != null) {
                            cache[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    searched = findClass(236296069420521L);
                }
            }
            // No match in either search: the message lists the owner, return type, name and
            // parameter types.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
                    .append(name).append('(');
            int k = 0;
            while (k < paramCount) {
                buffer.append(paramTypes[k].getName());
                if (++k < paramCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) entry;
    }

    /**
     * Matches only methods declared directly on type, with equal name, identical return type and
     * identical parameter classes position by position; the first hit in getDeclaredMethods order
     * wins.
     */
    private static Method matchMethod(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    int k = 0;
                    while (true) {
                        if (k >= paramCount) {
                            return method;
                        }
                        if (parameterTypes[k] != paramTypes[k]) {
                            break;
                        }
                        k++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first field declared directly on type whose name matches and whose type is
     * exactly fieldType; inherited fields are not checked here.
     */
    private static Field matchField(Class type, String name, Class fieldType) {
        for (Field field : type.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    /**
     * Checks type itself, then recurses depth-first into each of its interfaces in declaration
     * order.
     */
    private static Field searchField(Class type, String name, Class fieldType) {
        Field field = matchField(type, name, fieldType);
        if (field != null) {
            return field;
        }
        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int k = 0; k < interfaces.length; k++) {
                Field found = searchField(interfaces[k], name, fieldType);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first search as searchField, but for methods, using matchMethod at each
     * interface.
     */
    private static Method searchMethod(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = matchMethod(type, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int k = 0; k < interfaces.length; k++) {
                Method found = searchMethod(interfaces[k], name, returnType, paramCount, paramTypes);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Builds a site whose first target is dispatch with lookup, site, name and type bound in front
     * and every call argument gathered into an Object[]; explicitCastArguments adapts dispatch's
     * Object result to the site's own type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    // The first character of the name selects the kind of member handle to look up.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        // The four listed characters select field access (instance getter, instance setter, static
        // getter, static setter); every other character resolves a method.
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != '\u00dc' && kind != '\u00b5' && kind != 'm' && kind != 'u') {
                method = findMethod(key);
                Class declaringClass = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'b') {
                    handle = lookup.findVirtual(declaringClass, memberName, methodType);
                } else if (kind == '\u00ea') {
                    handle = lookup.findStatic(declaringClass, memberName, methodType);
                } else {
                    handle = lookup.findSpecial(declaringClass, memberName, methodType, declaringClass);
                }
            } else {
                field = findField(key);
                Class declaringClass = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if (kind == '\u00dc') {
                    handle = lookup.findGetter(declaringClass, memberName, fieldType);
                } else if (kind == '\u00b5') {
                    handle = lookup.findSetter(declaringClass, memberName, fieldType);
                } else if (kind == 'm') {
                    handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
                }
            }
            // The site passes the key as its last argument, which the member does not take, so
            // that position is dropped; a site of type (int,long)String backed by a static
            // (int)String method gets a dropped long at position 1.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // Errors name the exception class, the member if one was found, and the message; the
            // original exception is not attached as a cause.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * First-call path of every site: reads the key from the last argument, rebinds the site to the
     * resolved handle so later calls skip this method, then runs the current call by spreading
     * args back out.
     */
    private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            // The caught throwable is rethrown as it is, checked or not, without wrapping.
            throw rethrow(thrown);
        }
    }

    /**
     * Resolves a key to a Field; the text holds the owner class key, the field name and, after the
     * last separator, the field type key.
     */
    private static Field findField(long key) {
        int index = decodeEntry(key);
        Object entry = cache[index];
        if (entry instanceof String) {
            String spec = decoded[index];
            int start = spec.indexOf(8);
            Class owner = findClass(Long.parseLong(spec.substring(0, start), 36));
            start++;
            int nameEnd = spec.indexOf(8, start);
            String name = spec.substring(start, nameEnd);
            nameEnd++;
            Class fieldType = findClass(Long.parseLong(spec.substring(nameEnd), 36));
            // At each class level declared fields are tried first, then that class's interfaces
            // depth-first, then the superclass; reaching Object without a match throws.
            Class current = owner;
            while (true) {
                Field field = matchField(current, name, fieldType);
                if (field != null) {
                    cache[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int k = 0; k < interfaces.length; k++) {
                        Field found = searchField(interfaces[k], name, fieldType);
                        if (found != null) {
                            cache[index] = found;
                            return found;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName())
                            .append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = findClass(236296069420521L);
                }
            }
        }
        return (Field) entry;
    }

    /**
     * Loads the class named by the decoded text through Class.forName and replaces the slot with
     * it; load failures become a RuntimeException carrying only the message text.
     */
    private static Class findClass(long key) {
        int index = decodeEntry(key);
        Object entry = cache[index];
        Class type;
        try {
            if (entry instanceof String) {
                type = Class.forName(decoded[index]);
                cache[index] = type;
                return type;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        type = (Class) entry;
        return type;
    }

    /**
     * Nothing to update for this screen.
     */
    @Override
    public void updateContent(){
    }

    @Override
    public String getSummary() {
        // Summary text comes from call site cell 1, called with a numeric id and the same key that
        // headerSite and subtitleSite receive.
        return summarySite(3269, 293541399814755L);
    }

    public void buildScreen() {
        // Order matters: old entries are cleared, the header row is added first, one row per
        // settings item follows, and finishEntries closes the list.
        clearEntries();
        HeaderRow header = new HeaderRow(headerSite(3267, 293541399814755L));
        header.setSubtitle(subtitleSite(3268, 293541399814755L));
        addEntry(header, new Object[0]);
        for (ListItem item : AppController2.instance.getSettings().getItems()) {
            // Each row gets its own action bound to this screen and its item.
            addEntry(new ItemRow(item).setAction(new ItemAction(this, item)), new Object[0]);
        }
        finishEntries();
    }

    /**
     * The type variable lets a checked throwable escape without a throws clause; it never returns,
     * so callers write throw rethrow(...) only to satisfy the compiler.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static MethodHandle dispatchHandle() {
        // Cell 0 holds the handle to dispatch; a failed lookup is stored as a LinkageError, so
        // every later call rethrows that same error from get.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, MethodHandles.lookup().findStatic(Entity3.class, "", dispatchType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(0, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match dispatch's parameter list exactly, because bootstrap binds the first four
     * parameters and collects the rest into the trailing Object[].
     */
    private static MethodType dispatchType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static String summarySite(int id, long key) {
        // Cell 1 caches this site; invokeExact needs the exact types, so id stays an int, key a
        // long, and the result is cast to String.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 2 caches the handle to bootstrap, shared by the three string sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findStatic(Entity3.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Mirrors bootstrap's signature: lookup, name and type in, CallSite out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Shared type of the three string sites; Linkage.site rejects a site whose target type differs
     * from it.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String headerSite(int id, long key) {
        // Same scheme as summarySite, using cell 3.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String subtitleSite(int id, long key) {
        // Same scheme as summarySite, using cell 4.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily links call sites and handles once and keeps either the result or the linkage error.
    private static final class Linkage {
        /**
         * One cell per lazily linked value: 0 dispatch handle, 1 summary site, 2 bootstrap handle,
         * 3 header site, 4 subtitle site.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only an empty cell is filled, so the first writer wins; reading the cell back
            // returns that winner, which may be another thread's result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown on every call, so a failed link is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Arguments are lookup, name and type, so arguments[2] is the expected type. A
         * non-CallSite result or a target of the wrong type is rejected; such non-Error failures
         * are wrapped in BootstrapMethodError, while Errors pass through unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and Lookup first; its result passes
         * through an identity handle of the type in arguments[2], which casts the value to that
         * type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Prefers a LinkageError already present as the cause; otherwise maps access,
         * missing-method and missing-field failures to their error forms, defaulting to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            // The cause is the original cause when one exists, else the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, used by the site methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
