/*
 * Shows a scrolling list of loaded config entries, filtered by the title text of a shared panel,
 * and grows the list 21 entries at a time as the scrollbar reaches the bottom. activate resets
 * paging, and updateContent raises visibleCount and calls rebuildList, which clears the elements
 * and re-adds matching entries up to that cap, setting listBuilt once the source runs out. The
 * static half links strings and members lazily: each private accessor keeps its handle or call
 * site in one Linkage cell. Call sites built by bootstrap first run dispatch, which turns a packed
 * long token into a reflective member through two cached tables and then rebinds the site to that
 * member.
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
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The constructor hides the border, background, shadow and highlight and turns off selection and
 * dragging, so only the entry panels and the divider drawn in tick are visible.
 */
public class FilteredListMenu extends BoundedWidget {
    private final int pageSize;
    /**
     * Upper bound on how many matching entries rebuildList adds; it starts at 21 and grows by 21
     * per page load.
     */
    private int visibleCount;
    /**
     * True only after rebuildList walked every entry without hitting the cap; while it is false,
     * reaching the scroll bottom loads another page.
     */
    private boolean listBuilt;
    /**
     * Panel whose title text is used as the search query in rebuildList.
     */
    private ArenaPanel searchState;

    public FilteredListMenu(ArenaPanel panel) {
        this.pageSize = 21;
        this.visibleCount = 21;
        this.listBuilt = false;
        this.searchState = panel;
        this.draggable = false;
        getDecoration().setBorderVisible(false);
        getDecoration().setBackgroundVisible(false);
        getDecoration().setShadowVisible(false);
        getDecoration().setHighlightVisible(false);
        setSelectable(false);

    }

    /**
     * Only restores the first-page state; it does not itself clear or rebuild the elements.
     */
    public void resetPaging() {
        this.listBuilt = false;
        this.visibleCount = 21;
    }

    @Override
    public void updateContent() {
        // Load another page once the scrollbar reaches the bottom edge
        if (getScrollbar().getPosition() + getScrollbar().getLength() + 1.0 > getY() + getHeight() && !this.listBuilt) {
            // Example: with 21 entries shown and more pending, the cap becomes 42 and the whole
            // list is rebuilt from the start.
            this.visibleCount += 21;
            // rebuildList clears and re-adds every element, so the scroll offset is saved first
            // and restored afterwards to keep the view where the user left it.
            double prev = getScrollOffset();
            rebuildList();
            setScrollOffset(prev);
        }

    }

    @Override
    public void tick() {
        super.tick();
        // After the base tick, draws a half-unit-wide vertical divider 4 units left of the widget
        // and two units taller than it.
        RenderUtil.drawSolidRect(getX() - 4.0, getY(), 0.5, getHeight() + 2.0, Palette2.divider);
    }

    @Override
    public void renderContent() {
    }

    @Override
    public double getSpeed() {
        return 234d;
    }

    @Override
    public void activate(boolean invert, boolean keepState) {
        // Each activation starts again from one page of 21, so an earlier scroll depth is not
        // carried over.
        super.activate(invert, keepState);
        resetPaging();
    }

    public void rebuildList() {
        // index counts only entries that passed the filter, so the cap and the every-third rule
        // below apply to shown entries, not to positions in the source list.
        int index = 0;
        clearElements();
        for (ConfigEntry profile : RemoteEntryLoader.getEntries()) {
            // The cap is checked before the filter, so once visibleCount entries are shown, any
            // further entry ends the walk, matching or not, and listBuilt stays false.
            if (index >= visibleCount) {
                // More entries remain, so the list is not marked as fully built
                return;
            }
            // An entry matches when the query is empty, when its name contains the query ignoring
            // case (Locale.ROOT keeps lower-casing independent of the default locale), or when the
            // query equals its id string ignoring case.
            if (searchState.getTitle().length() <= 0 || profile.getName().toLowerCase(Locale.ROOT).contains(searchState.getTitle().toLowerCase(Locale.ROOT)) || searchState.getTitle().equalsIgnoreCase(profile.getId().toString())) {
                // Every third shown entry gets a non-empty extra argument: index 2 gives (2+1)%3
                // == 0, as do 5 and 8, while 0, 1, 3 and 4 get an empty string.
                addElement(new DaysPanel(profile), new Object[]{index > 0 && (index + 1) % 3 == 0 ? listEntryString(1967, 320476123587212L) : ""});
                index++;
            }
        }
        // Reached only when the source ran out before the cap, which stops further page loads in
        // updateContent.
        this.listBuilt = true;
    }

    @Override
    public String getDisplayName() {
        return displayNameString(1968, 320476123587212L);
    }


    /**
     * Per slot, a String means the symbol is not yet resolved; resolveMethod, resolveClass and
     * resolveField replace it with the resolved Method, Class or Field.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Per slot, the decoded text of that symbol as filled in by decodeSymbol; a non-null entry
     * means decoding already happened.
     */
    private static final String[] symbolNames = new String[5];
    
    static {
        initTables();
    }

    /**
     * Runs as the first target of every call site made by bootstrap: the last argument is cast to
     * Long and used as the token that resolveHandle turns into a member handle.
     */
    private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
            // Rebinding the site sends later calls straight to the member; the cast adapts the
            // handle's exact types to the site type.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The current call still has to be served, so the collected arguments are spread back
            // out into the resolved handle, token included, which the handle ignores.
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable undeclared) {
            // rethrow lets checked exceptions from the target escape unchanged, without being
            // declared or wrapped.
            throw rethrow(undeclared);
        }
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // A mutable site is needed because dispatch replaces its target after the first call.
        MutableCallSite site = new MutableCallSite(type);
        try {
            // dispatch's first four parameters are bound to lookup, site, name and type, and the
            // call's own arguments are collected into its Object[] parameter, which gives a handle
            // of exactly the site's type.
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long token) {
        // The first character of the site name selects the kind of member access
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            // Four characters select field access: E getter, k setter, Ø static getter, È static
            // setter; any other character means a method, with µ virtual, ¥ static and everything
            // else findSpecial against the owner.
            if (kind != 'E' && kind != 'k' && kind != '\u00d8' && kind != '\u00c8') {
                method = resolveMethod(token);
                Class owner = method.getDeclaringClass();
                String memberName = method.getName();
                // The lookup type is rebuilt from the reflective method so that overloads resolve
                // to the exact member found.
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00b5') {
                    handle = lookup.findVirtual(owner, memberName, methodType);
                } else if (kind == '\u00a5') {
                    handle = lookup.findStatic(owner, memberName, methodType);
                } else {
                    handle = lookup.findSpecial(owner, memberName, methodType, owner);
                }
            } else {
                field = resolveField(token);
                Class owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if (kind == 'E') {
                    handle = lookup.findGetter(owner, memberName, fieldType);
                } else if (kind == 'k') {
                    handle = lookup.findSetter(owner, memberName, fieldType);
                } else if (kind == '\u00d8') {
                    handle = lookup.findStaticGetter(owner, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, memberName, fieldType);
                }
            }
            // The site passes the token as its last argument; dropping a long parameter there
            // makes the handle accept and ignore it, so its type lines up with the site type.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names whichever member was resolved before the failure, or null if the
            // token itself could not be resolved.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Slot 1 is filled with an already resolved class and a non-null symbol name, so decodeSymbol
     * and resolveClass return it without decoding; the other slots hold String entries that mark
     * them as still to be decoded.
     */
    private static void initTables() {
        Object[] cache = resolvedCache;
        cache[0] = "";
        cache[1] = int.class;
        symbolNames[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }
    
    private static int decodeSymbol(long token) {
        // The top 18 bits of the token select the table slot.
        int tableIndex = (int) (token >>> 46);
        // Decoding happens at most once per slot: a decoded name or an already resolved entry
        // returns the slot untouched.
        if (symbolNames[tableIndex] != null) {
            return tableIndex;
        }
        Object encoded = resolvedCache[tableIndex];
        if (!(encoded instanceof String)) {
            return tableIndex;
        }
        int key;
        // Six bits starting at bit 42 pick an amount to subtract from each key byte.
        switch ((int)(token >>> 42 & 63)) {
            case 0: key = 3; break;
            case 1: key = 30; break;
            case 2: key = 27; break;
            case 3: key = 10; break;
            case 4: key = 55; break;
            case 5: key = 7; break;
            case 6: key = 23; break;
            case 7: key = 22; break;
            case 8: key = 25; break;
            case 9: key = 17; break;
            case 10: key = 35; break;
            case 11: key = 46; break;
            case 12: key = 61; break;
            case 13: key = 15; break;
            case 14: key = 34; break;
            case 15: key = 56; break;
            case 16: key = 16; break;
            case 17: key = 33; break;
            case 18: key = 39; break;
            case 19: key = 58; break;
            case 20: key = 63; break;
            case 21: key = 44; break;
            case 22: key = 52; break;
            case 23: key = 43; break;
            case 24: key = 62; break;
            case 25: key = 42; break;
            case 26: key = 4; break;
            case 27: key = 36; break;
            case 28: key = 60; break;
            case 29: key = 37; break;
            case 30: key = 9; break;
            case 31: key = 8; break;
            case 32: key = 57; break;
            case 33: key = 13; break;
            case 34: key = 53; break;
            case 35: key = 50; break;
            case 36: key = 29; break;
            case 37: key = 48; break;
            case 38: key = 11; break;
            case 39: key = 32; break;
            case 40: key = 1; break;
            case 41: key = 59; break;
            case 42: key = 19; break;
            case 43: key = 2; break;
            case 44: key = 38; break;
            case 45: key = 54; break;
            case 46: key = 31; break;
            case 47: key = 18; break;
            case 48: key = 45; break;
            case 49: key = 6; break;
            case 50: key = 21; break;
            case 51: key = 0; break;
            case 52: key = 26; break;
            case 53: key = 49; break;
            case 54: key = 40; break;
            case 55: key = 51; break;
            case 56: key = 14; break;
            case 57: key = 24; break;
            case 58: key = 5; break;
            case 59: key = 12; break;
            case 60: key = 47; break;
            case 61: key = 20; break;
            case 62: key = 41; break;
            default: key = 28; break;
        }
        int subCode = key;
        int[] keyBytes = new int[6];
        for (int i = 0; i < 6; i++) {
            // The low 42 bits hold six 7-bit groups, highest first; each one minus the subtraction
            // amount, wrapped into 0..127, becomes one key byte. For a group of 5 and an amount of
            // 30, 5 - 30 = -25 becomes 103.
            int val = (int)(token >>> (5 - i) * 7 & 127) - subCode;
            if (val < 0) val += 128;
            keyBytes[i] = val;
        }
        char[] decoded = ((String) encoded).toCharArray();
        for (int i = 0; i < decoded.length; i++) {
            // The six key bytes repeat across the text; a zero key byte stops decoding and leaves
            // the remaining characters as stored.
            int kb = keyBytes[i % keyBytes.length];
            if (kb == 0) break;
            decoded[i] ^= kb;
        }
        symbolNames[tableIndex] = new String(decoded);
        return tableIndex;
    }
    
    private static Method resolveMethod(long token) {
        int tableIndex = decodeSymbol(token);
        Object entry = resolvedCache[tableIndex];
        if (entry instanceof String) {
            String descriptor = symbolNames[tableIndex];
            // Fields in the decoded descriptor are separated by the character with code 8: owner
            // class token in base 36, method name, then one token per parameter and a final return
            // type token, each ending with the separator.
            int pos = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, pos), 36));
            int next = pos + 1;
            pos = descriptor.indexOf(8, next);
            String methodName = descriptor.substring(next, pos);
            int count = -1;
            int cursor = pos;
            // Counts the separators after the name. For owner, name, one parameter and a return
            // type, count ends at 2 and paramCount at 1.
            do {
                cursor++;
                count++;
            } while ((cursor = descriptor.indexOf(8, cursor)) > -1);
            int paramCount = count - 1;
            Class[] paramTypes = new Class[paramCount];
            Class returnType = null;
            next = pos + 1;
            for (int i = 0; i < count; i++) {
                pos = descriptor.indexOf(8, next);
                // Each token is resolved as a class; the one left in returnType after the loop is
                // the return type.
                returnType = resolveClass(Long.parseLong(descriptor.substring(next, pos), 36));
                if (i < paramCount) {
                    paramTypes[i] = returnType;
                }
                next = pos + 1;
            }
            // Declared methods of the owner and then of each superclass up to Object are searched
            // first, matching the name, the return type and every parameter type exactly.
            Class searchClass = owner;
            while (true) {
                Method found = findMethod(searchClass, methodName, returnType, paramCount, paramTypes);
                if (found != null) {
                    // Caching the Method replaces the String, so later lookups for this token skip
                    // both decoding and searching.
                    resolvedCache[tableIndex] = found;
                    return found;
                }
                if (searchClass.getName().equals("java.lang.Object")) break;
                searchClass = searchClass.getSuperclass();
                if (searchClass != null) continue;
                searchClass = resolveClass(236484764854343L);
                break;
            }
            // Only if no class in the chain declares the method are the interfaces of each class
            // searched, depth first.
            Class cls = owner;
            while (true) {
                Class[] interfaces = cls.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Method found = findMethodInInterfaces(interfaces[i], methodName, returnType, paramCount, paramTypes);
                        if (found == null) continue;
                        resolvedCache[tableIndex] = found;
                        return found;
                    }
                }
                if (cls.getName().equals("java.lang.Object"))
                    break;
                cls = cls.getSuperclass();
                if (cls != null) continue;
                cls = resolveClass(236484764854343L);
            }
            // Reaching here means neither search found the member; the message spells out the
            // expected signature.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            for (int i = 0; i < paramCount; ++i) {
                sb.append(paramTypes[i].getName());
                if (i + 1 >= paramCount) continue;
                sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) entry;
    }
    
    private static Class resolveClass(long token) {
        Class result = null;
        int tableIndex = decodeSymbol(token);
        Object entry = resolvedCache[tableIndex];
        try {
            if (entry instanceof String) {
                // The decoded name is loaded with Class.forName, and the Class replaces the String
                // so the load happens once per slot.
                result = Class.forName(symbolNames[tableIndex]);
                resolvedCache[tableIndex] = result;
                return result;
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        result = (Class) entry;
        return result;
    }
    
    private static Method findMethod(Class cls, String name, Class returnType, int paramCount, Class[] paramTypes) {
        // Only declared methods are checked, so inherited ones are found by the callers walking up
        // the hierarchy; types are compared by identity.
        for (Method m : cls.getDeclaredMethods()) {
            if (!m.getName().equals(name) || m.getReturnType() != returnType) continue;
            Class[] methodParamTypes = m.getParameterTypes();
            if (methodParamTypes.length != paramCount) continue;
            int i = 0;
            while (i < paramCount) {
                if (methodParamTypes[i] != paramTypes[i]) break;
                ++i;
            }
            if (i != paramCount) continue;
            return m;
        }
        return null;
    }
    
    private static Method findMethodInInterfaces(Class cls, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method m;
        // The interface itself is checked before its superinterfaces, which are searched
        // recursively in declaration order.
        Method ret = FilteredListMenu.findMethod(cls, name, returnType, paramCount, paramTypes);
        if (ret != null) {
            return ret;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                m = FilteredListMenu.findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
                if (m == null) continue;
                return m;
            }
        }
        return null;
    }
    
    private static Field findField(Class cls, String name, Class type) {
        // Both the name and the exact type must match; the first such declared field is returned.
        for (Field f : cls.getDeclaredFields()) {
            if (!f.getName().equals(name) || f.getType() != type) continue;
            return f;
        }
        return null;
    }
    
    private static Field findFieldInInterfaces(Class cls, String name, Class type) {
        Field f;
        // Same order as findMethodInInterfaces: the interface's own fields first, then each
        // superinterface recursively.
        Field ret = FilteredListMenu.findField(cls, name, type);
        if (ret != null) {
            return ret;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                f = FilteredListMenu.findFieldInInterfaces(interfaces[i], name, type);
                if (f == null) continue;
                return f;
            }
        }
        return null;
    }
    
    private static Field resolveField(long token) {
        int tableIndex = decodeSymbol(token);
        Object entry = resolvedCache[tableIndex];
        if (entry instanceof String) {
            // The field descriptor has three parts: owner token, field name, and a type token that
            // runs to the end of the string with no trailing separator.
            String descriptor = symbolNames[tableIndex];
            int pos = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, pos), 36));
            int next = pos + 1;
            pos = descriptor.indexOf(8, next);
            String fieldName = descriptor.substring(next, pos);
            next = pos + 1;
            Class fieldClass = resolveClass(Long.parseLong(descriptor.substring(next), 36));
            Class cls = owner;
            // At each level of the class chain, the declared fields are checked, then that class's
            // interfaces, before moving on to the superclass.
            while (true) {
                Class[] interfaces;
                Field field;
                if ((field = FilteredListMenu.findField(cls, fieldName, fieldClass)) != null) {
                    resolvedCache[tableIndex] = field;
                    return field;
                }
                if ((interfaces = cls.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        field = FilteredListMenu.findFieldInInterfaces(interfaces[i], fieldName, fieldClass);
                        if (field == null) continue;
                        resolvedCache[tableIndex] = field;
                        return field;
                    }
                }
                // Object is the last class checked; failing there ends the search with the field
                // signature in the message.
                if (cls.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldClass.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(sb.toString());
                }
                if ((cls = cls.getSuperclass()) != null) continue;
                cls = resolveClass(236484764854343L);
            }
        }
        return (Field) entry;
    }
    
    /**
     * T is erased, so the cast does nothing at run time and any Throwable, checked or not, is
     * thrown as is; the RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable cause) throws T {
        throw (T) cause;
    }

    private static MethodHandle dispatchHandle() {
        // Cell 0 holds the handle to dispatch; it is looked up on first use, and the outcome,
        // handle or error, is kept.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, MethodHandles.lookup().findStatic(FilteredListMenu.class, "", dispatchType()), null);
            } catch (ReflectiveOperationException error) {
                // A failed lookup is stored as a LinkageError, so every later call rethrows the
                // same error instead of retrying.
                linked = Linkage.keep(0, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType dispatchType() {
        // These parameter types match dispatch's signature, which the findStatic lookup requires.
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static String listEntryString(int id, long key) {
        // Cell 1 holds a call site built once through bootstrap with the (int, long) to String
        // type.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        try {
            // invokeExact requires the static types here, int, long and a String result, to match
            // stringSiteType exactly; the long argument is the token that the first call hands on
            // to dispatch.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw without wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 2 caches the handle to bootstrap that both string accessors share.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findStatic(FilteredListMenu.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // These parameter types match bootstrap's signature.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String displayNameString(int id, long key) {
        // Same scheme as listEntryString, but with its own call site in cell 3, so each accessor
        // rebinds independently.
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

    /**
     * Lazily filled cells that each hold either a value or an error; each of the four indices is
     * used by one accessor above.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first result stored in a cell; a thread that loses the
            // race gets the winner's entry back, so all callers see the same handle, call site or
            // error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown on each access, so a linkage failure is reported every time
            // instead of once.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // The arguments are lookup, name and type in that order, so arguments[2] is the
                // requested MethodType; the result must be a CallSite whose target has exactly
                // that type.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is; otherwise the exception type maps to the
            // matching error, defaulting to IncompatibleClassChangeError, and the cause is
            // attached if there is one, else the exception itself.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The same unchecked rethrow as the outer class's rethrow, used by the two string
            // accessors.
            throw (T) thrown;
        }
    }
}
