/*
 * Keeps a set of RegistryItem objects with lookups by amount and by case-insensitive name, JSON
 * export, and a JSON import that empties the set and rebuilds it. addItem and removeItem keep the
 * set in step with ItemListener.instance and Callback2.INSTANCE. The static half is reflective
 * linkage: decodeIndex turns a packed long id into a table slot and decoded text, and
 * resolveClass, resolveMethod and resolveField turn that text into Class, Method and Field
 * objects. resolveHandle and dispatch turn those into method handles installed on a
 * MutableCallSite. CallSiteLinkage caches each lazily built handle or call site, or the
 * LinkageError from building it, in atomic cells shared by all threads.
 */
package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ItemRegistry {
    /**
     * A HashSet gives no iteration order, so when several items match, which one findById or
     * findByName returns is not fixed; items equal by equals collapse into one entry.
     */
    private final Set<RegistryItem> items = new HashSet<>();

    /**
     * Per slot this holds either text still to be decoded (a String) or, after resolution, the
     * Class, Method or Field built from it. Slots are chosen by id >>> 46, so an id whose top bits
     * exceed 4 indexes past the array and throws ArrayIndexOutOfBoundsException.
     */
    private static final Object[] resolved = new Object[5];
    /**
     * Decoded text per slot, null until decodeIndex fills it; a non-null entry makes decodeIndex
     * skip the slot, which is why slot 1, set directly in initTables, is never XORed.
     */
    private static final String[] classNames = new String[5];

    static {
        // Runs once at class initialization, so every resolve call sees filled tables.
        initTables();
    }

    /**
     * Linear scan matching getAmount() against id; returns null when nothing matches. Use
     * findAllById when every match is needed.
     */
    public RegistryItem findById(int id) {
        for (RegistryItem item : items) {
            if (item.getAmount() == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Builds a fresh array from each item's own toJson; an empty registry yields an empty array.
     */
    public JsonArray toJson() {
        JsonArray array = new JsonArray();
        for (RegistryItem item : items) {
            array.add(item.toJson());
        }
        return array;
    }

    /**
     * equalsIgnoreCase is false for a null argument, so findByName(null) scans everything and
     * returns null.
     */
    public RegistryItem findByName(String name) {
        for (RegistryItem item : items) {
            if (item.getName().equalsIgnoreCase(name)) {
                return item;
            }
        }
        return null;
    }

    /**
     * items.add ignores an item already present, but both registration calls below still run for
     * it.
     */
    public void addItem(RegistryItem item) {
        items.add(item);
        ItemListener.instance.register(item);
        Callback2.INSTANCE.addFilteredHandler(item);
    }

    /**
     * Returns a new list that is empty rather than null when nothing matches.
     */
    public List<RegistryItem> findAllById(int id) {
        List<RegistryItem> result = new ArrayList<>();
        for (RegistryItem item : items) {
            if (item.getAmount() == id) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Iterates over a copy because removeItem changes items; removing while iterating the live
     * HashSet would throw ConcurrentModificationException.
     */
    private void clearItems() {
        for (RegistryItem item : new HashSet<>(items)) {
            removeItem(item);
        }
    }

    /**
     * Replaces the whole contents: everything is removed (and unregistered) first, then each
     * usable entry is rebuilt; entries that are not JSON objects are skipped.
     */
    public void load(JsonArray array) {
        clearItems();
        for (int i = 0; i < array.size(); i++) {
            JsonElement elem = array.get(i);
            if (elem.isJsonObject() && !elem.isJsonNull()) {
                JsonObject jsonItem = elem.getAsJsonObject();
                // An object is kept only when the looked-up member is present and not JSON null;
                // otherwise the entry is skipped without an error.
                if (jsonItem.get(decodeString(4516, 308946653835619L)) != null && !jsonItem.get(decodeString2(4517, 308946653835619L)).isJsonNull()) {
                    String name = jsonItem.get(decodeString3(4518, 308946653835619L)).getAsString();
                    RegistryItem item;
                    // A name equal, ignoring case, to this decoded constant yields a
                    // SpecialRegistryItem; any other name gives a plain RegistryItem.
                    if (name.equalsIgnoreCase(decodeString4(4519, 308946653835619L))) {
                        item = new SpecialRegistryItem(name);
                    } else {
                        item = new RegistryItem(name);
                    }
                    // Filled from JSON before addItem, so the listener and handler registration
                    // see the populated item.
                    item.fromJson(jsonItem);
                    addItem(item);
                }
            }
        }
    }

    /**
     * Mirrors addItem; the unregister calls run even when the item was not in the set.
     */
    public void removeItem(RegistryItem item) {
        items.remove(item);
        ItemListener.instance.unregister(item);
        Callback2.INSTANCE.removeHandlersFor(item);
    }

    /**
     * Seeds the tables: slot 1 is stored already resolved as int.class with its text preset, so it
     * needs no decoding.
     */
    private static void initTables() {
        resolved[0] = "";
        resolved[1] = int.class;
        classNames[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    // Decrypts the table entry selected by the upper bits of id and caches the plain text
    private static int decodeIndex(long id) {
        // The top 18 bits of the id select the slot; the remaining 46 bits carry key material.
        int slot = (int)(id >>> 46);
        if (classNames[slot] != null) return slot;
        Object cached = resolved[slot];
        // Only entries still holding a String are decoded; a slot already resolved to a Class,
        // Method or Field is returned as is.
        if (!(cached instanceof String)) return slot;
        int key;
        // Bits 42 to 47 (six bits, 0 to 63) pick one key from this fixed permutation; value 63
        // falls to the default.
        switch ((int)((id >>> 42) & 0x3fL)) {
            case 0: key = 50; break;
            case 1: key = 18; break;
            case 2: key = 3; break;
            case 3: key = 38; break;
            case 4: key = 61; break;
            case 5: key = 41; break;
            case 6: key = 21; break;
            case 7: key = 11; break;
            case 8: key = 30; break;
            case 9: key = 9; break;
            case 10: key = 0; break;
            case 11: key = 25; break;
            case 12: key = 40; break;
            case 13: key = 62; break;
            case 14: key = 45; break;
            case 15: key = 28; break;
            case 16: key = 15; break;
            case 17: key = 52; break;
            case 18: key = 60; break;
            case 19: key = 24; break;
            case 20: key = 42; break;
            case 21: key = 53; break;
            case 22: key = 13; break;
            case 23: key = 23; break;
            case 24: key = 48; break;
            case 25: key = 2; break;
            case 26: key = 47; break;
            case 27: key = 43; break;
            case 28: key = 56; break;
            case 29: key = 7; break;
            case 30: key = 58; break;
            case 31: key = 37; break;
            case 32: key = 33; break;
            case 33: key = 16; break;
            case 34: key = 27; break;
            case 35: key = 44; break;
            case 36: key = 57; break;
            case 37: key = 8; break;
            case 38: key = 55; break;
            case 39: key = 51; break;
            case 40: key = 5; break;
            case 41: key = 29; break;
            case 42: key = 4; break;
            case 43: key = 59; break;
            case 44: key = 17; break;
            case 45: key = 49; break;
            case 46: key = 1; break;
            case 47: key = 12; break;
            case 48: key = 20; break;
            case 49: key = 22; break;
            case 50: key = 32; break;
            case 51: key = 36; break;
            case 52: key = 6; break;
            case 53: key = 63; break;
            case 54: key = 19; break;
            case 55: key = 14; break;
            case 56: key = 34; break;
            case 57: key = 10; break;
            case 58: key = 31; break;
            case 59: key = 46; break;
            case 60: key = 35; break;
            case 61: key = 54; break;
            case 62: key = 39; break;
            default: key = 26; break;
        }
        // Splits bits 0 to 41 into six 7-bit groups, most significant first (shifts 35, 28, 21,
        // 14, 7, 0), and subtracts the key modulo 128. Example: group 100 with key 50 gives 50;
        // group 10 with key 50 gives -40, then 88.
        int[] k = new int[6];
        for (int i = 0; i < 6; i++) {
            int delta = (int)((id >>> (7 * (5 - i))) & 0x7fL) - key;
            if (delta < 0) delta += 128;
            k[i] = delta;
        }
        char[] chars = ((String)cached).toCharArray();
        // XORs each char with the six values in turn, cycling; a zero value ends decoding at that
        // position and leaves the remaining chars as they were.
        for (int i = 0; i < chars.length; i++) {
            int n = k[i % k.length];
            if (n == 0) break;
            chars[i] = (char)(chars[i] ^ n);
        }
        // Caching the decoded text here is what lets the early return above skip repeat work.
        classNames[slot] = new String(chars);
        return slot;
    }

    /**
     * Decodes the slot, loads the named class with Class.forName and replaces the cached text with
     * the Class so later calls skip loading; any failure becomes a RuntimeException carrying only
     * the exception's text.
     */
    private static Class resolveClass(long id) {
        int slot = decodeIndex(id);
        Object value = resolved[slot];
        try {
            if (value instanceof String) {
                value = Class.forName((String)classNames[slot]);
                resolved[slot] = (Class)value;
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class)value;
    }

    /**
     * The decoded text is: base-36 class id, '\b', method name, '\b', then base-36 type ids each
     * followed by '\b'; the last type id is the return type and the others are parameter types in
     * order.
     */
    private static Method resolveMethod(long id) {
        int slot = decodeIndex(id);
        Object value = resolved[slot];
        if (value instanceof String) {
            String name = (String)classNames[slot];
            int i = name.indexOf('\b');
            Class cls = resolveClass(Long.parseLong(name.substring(0, i), 36));
            int start = i + 1;
            // 8 is the char code of '\b', the same separator searched for above.
            i = name.indexOf(8, start);
            String methodName = name.substring(start, i);
            // Counts the type ids that follow the name; the last one is the return type
            int count = -1;
            int scan = i;
            do {
                count++;
                scan++;
            } while ((scan = name.indexOf(8, scan)) > -1);
            // With count type ids, count - 1 are parameters; for example three ids mean two
            // parameters and a return type.
            Class[] paramTypes = new Class[count - 1];
            Class returnType = null;
            int cursor = i + 1;
            for (int j = 0; j < count; j++) {
                int next = name.indexOf(8, cursor);
                // Every id is resolved into returnType and all but the last are also copied into
                // paramTypes, so after the loop returnType holds the final id's class.
                returnType = resolveClass(Long.parseLong(name.substring(cursor, next), 36));
                if (j < paramTypes.length) {
                    paramTypes[j] = returnType;
                }
                cursor = next + 1;
            }
            // First pass: declared methods of the class and then of each superclass, matched
            // exactly on name, return type and parameter types.
            Class target = cls;
            while (true) {
                Method match = matchMethod(target, methodName, returnType, paramTypes.length, paramTypes);
                if (match != null) {
                    resolved[slot] = match;
                    return match;
                }
                if (target.getName().equals("java.lang.Object")) {
                    break;
                }
                target = target.getSuperclass();
                // getSuperclass is null for interfaces and primitives; the search then resolves a
                // fixed class id and the first pass ends.
                if (target == null) {
                    target = resolveClass(233995842865188L);
                    break;
                }
            }
            // Second pass: for the class and each superclass, searches the declared interfaces
            // and, through findMethod, their superinterfaces depth first.
            target = cls;
            while (true) {
                Class<?>[] interfaces;
                if ((interfaces = target.getInterfaces()) != null) {
                    for (int j = 0; j < interfaces.length; j++) {
                        Method match = findMethod(interfaces[j], methodName, returnType, paramTypes.length, paramTypes);
                        if (match != null) {
                            resolved[slot] = match;
                            return match;
                        }
                    }
                }
                if (target.getName().equals("java.lang.Object")) {
                    break;
                }
                // When the chain runs out, the walk continues from the class resolved from the
                // fixed id until a class named java.lang.Object is reached.
                if ((target = target.getSuperclass()) == null) {
                    target = resolveClass(233995842865188L);
                }
            }
            // Reached only when neither pass matched; the message lists owner, return type, name
            // and parameter types.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            int j = 0;
            while (j < paramTypes.length) {
                buffer.append(paramTypes[j].getName());
                if (++j < paramTypes.length) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method)value;
    }

    /**
     * The decoded text is: base-36 class id, '\b', field name, '\b', then the base-36 id of the
     * field type, which runs to the end of the text with no trailing separator.
     */
    private static Field resolveField(long id) {
        int slot = decodeIndex(id);
        Object value = resolved[slot];
        if (value instanceof String) {
            String name = (String)classNames[slot];
            int i = name.indexOf('\b');
            Class cls = resolveClass(Long.parseLong(name.substring(0, i), 36));
            int start = i + 1;
            i = name.indexOf(8, start);
            String fieldName = name.substring(start, i);
            start = i + 1;
            Class type = resolveClass(Long.parseLong(name.substring(start), 36));
            Class target = cls;
            // One walk per class in the chain: its declared fields first, then its interfaces and
            // their superinterfaces, then the superclass; the first exact name-and-type match is
            // cached in the slot.
            while (true) {
                Field match = matchField(target, fieldName, type);
                if (match != null) {
                    resolved[slot] = match;
                    return match;
                }
                Class<?>[] interfaces = target.getInterfaces();
                if (interfaces != null) {
                    for (int j = 0; j < interfaces.length; j++) {
                        Field field = findField(interfaces[j], fieldName, type);
                        if (field == null) continue;
                        resolved[slot] = field;
                        return field;
                    }
                }
                if (target.getName().equals("java.lang.Object")) break;
                target = target.getSuperclass();
                if (target != null) continue;
                target = resolveClass(233995842865188L);
            }
            // Thrown when no class or interface in the walk declares a field with that exact name
            // and type.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(type.getName()).append(' ').append(fieldName);
            throw new RuntimeException(buffer.toString());
        }
        return (Field)value;
    }

    /**
     * Cell 0 caches the static handle of this class's method with bootstrapType; a lookup failure
     * is cached as a LinkageError, so every later call rethrows that same error from get() instead
     * of retrying.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(0, MethodHandles.lookup().findStatic(ItemRegistry.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                cell = CallSiteLinkage.keep(0, null, CallSiteLinkage.failure(ex));
            }
            catch (LinkageError ex) {
                cell = CallSiteLinkage.keep(0, null, ex);
            }
        }
        return (MethodHandle)cell.get();
    }

    /**
     * The shape is (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object, the
     * same parameter list as dispatch.
     */
    private static MethodType bootstrapType() {
        Class[] args = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, args);
    }

    /**
     * The site's first target collects all call arguments into an Object[] and binds the lookup,
     * the site itself, owner and type in front, so the first call runs the bootstrap handle with
     * everything it needs; explicitCastArguments adapts its Object result to the site's type.
     */
    private static CallSite createCallSite(MethodHandles.Lookup lookup, String owner, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle target = bootstrapHandle().asCollector(Object[].class, type.parameterCount());
            MethodHandle seed = MethodHandles.insertArguments(target, 0, lookup, callSite, owner, type);
            callSite.setTarget(MethodHandles.explicitCastArguments(seed, type));
            return callSite;
        }
        catch (Exception ex) {
            throw new RuntimeException("" + " : " + owner + " : " + type.toString(), ex);
        }
    }

    /**
     * The last argument is the packed long id. The resolved handle is installed as the site's
     * target, so later calls skip this method, and is then invoked once for the current call by
     * spreading args; rethrow lets any exception leave unchanged.
     */
    private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite callSite, String descriptor, MethodType type, Object[] args) {
        try {
            long id = (Long)args[args.length - 1];
            MethodHandle handle = resolveHandle(lookup, callSite, descriptor, type, id);
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // The first descriptor character selects field getter/setter, static or virtual call
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String descriptor, MethodType type, long id) {
        char op = descriptor.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (op == 'F' || op == 'L' || op == '\u00f2' || op == '\u00c0') {
                field = resolveField(id);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class<?> valueType = field.getType();
                if (op == 'F') {
                    handle = lookup.findGetter(owner, name, valueType);
                } else if (op == 'L') {
                    handle = lookup.findSetter(owner, name, valueType);
                } else if (op == '\u00f2') {
                    handle = lookup.findStaticGetter(owner, name, valueType);
                } else {
                    handle = lookup.findStaticSetter(owner, name, valueType);
                }
            } else {
                method = resolveMethod(id);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                // The handle type is rebuilt from the Method, so it matches the declaration
                // exactly rather than the call site's type.
                MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (op == 'J') {
                    handle = lookup.findVirtual(owner, name, mt);
                } else if (op == '\u00e1') {
                    handle = lookup.findStatic(owner, name, mt);
                } else {
                    handle = lookup.findSpecial(owner, name, mt, owner);
                }
            }
            // The call site's last parameter is the long id, which the target never needs;
            // dropping it lines the handle up with the site so the cast in dispatch can install
            // it.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
        }
        catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ");
            // The message names the resolved field or method when resolution got that far, or "
            // null " when it failed before.
            Object subject = field != null ? field : (method != null ? method : " null ");
            sb.append(subject.toString());
            sb.append(" : ");
            sb.append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Depth-first search: the class's own declared methods, then each interface in declaration
     * order with its superinterfaces, returning the first match or null.
     */
    private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = matchMethod(owner, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] cls = owner.getInterfaces();
        if (cls != null) {
            for (int i = 0; i < cls.length; i++) {
                method = findMethod(cls[i], name, returnType, paramCount, paramTypes);
                if (method == null) continue;
                return method;
            }
        }
        return null;
    }

    /**
     * Same depth-first order as findMethod, applied to declared fields.
     */
    private static Field findField(Class owner, String name, Class type) {
        Field field = matchField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] cls = owner.getInterfaces();
        if (cls != null) {
            for (int i = 0; i < cls.length; i++) {
                field = findField(cls[i], name, type);
                if (field == null) continue;
                return field;
            }
        }
        return null;
    }

    /**
     * Looks only at methods declared directly on owner and compares types with ==, so a subtype, a
     * supertype or a boxed form never counts as a match.
     */
    private static Method matchMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            Class[] ptypes;
            if (!method.getName().equals(name) || method.getReturnType() != returnType || (ptypes = method.getParameterTypes()).length != paramCount) continue;
            boolean match = true;
            for (int i = 0; i < paramCount; i++) {
                if (ptypes[i] == paramTypes[i]) continue;
                match = false;
                break;
            }
            if (!match) continue;
            return method;
        }
        return null;
    }

    /**
     * Exact name and == type match on fields declared directly by owner; inherited fields are
     * found only through the callers' walks.
     */
    private static Field matchField(Class owner, String name, Class type) {
        for (Field field : owner.getDeclaredFields()) {
            if (!field.getName().equals(name) || field.getType() != type) continue;
            return field;
        }
        return null;
    }

    /**
     * The unchecked cast erases to Throwable, so a checked exception is thrown as is without being
     * wrapped or declared; the RuntimeException return type only lets callers write throw
     * rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * On first use builds a call site in cell 1 through the site bootstrap with (int, long)
     * returning String, then calls its target; invokeExact needs that exact shape, which the
     * String cast and the int and long arguments supply.
     */
    private static String decodeString(int constantIndex, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(1, CallSiteLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError ex) {
                cell = CallSiteLinkage.keep(1, null, ex);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(constantIndex, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 2 caches the bootstrap shared by the four string sites, so it is looked up once however
     * many of them are built.
     */
    private static MethodHandle siteBootstrapHandle() {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(ItemRegistry.class, "", siteBootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                cell = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(ex));
            }
            catch (LinkageError ex) {
                cell = CallSiteLinkage.keep(2, null, ex);
            }
        }
        return (MethodHandle)cell.get();
    }

    /**
     * (Lookup, String, MethodType) returning CallSite, the shape CallSiteLinkage.site invokes with
     * its three arguments.
     */
    private static MethodType siteBootstrapType() {
        Class[] args = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, args);
    }

    /**
     * Holds exactly one outcome of a lazy link step: the built value, or the LinkageError met
     * while building it.
     */
    private static final class CallSiteLinkage {
        /**
         * Six slots: 0 the dispatch bootstrap handle, 2 the site bootstrap handle, and 1, 3, 4 and
         * 5 the call sites of the four string methods.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(6);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first stored cell win a race; every caller then returns that
         * stored cell, so racing threads share one outcome even if they built different ones.
         */
        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        /**
         * A cached failure is rethrown on every access, so a link step that failed once keeps
         * failing the same way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Rejects a result that is not a CallSite, or whose target type differs from args[2], the
         * requested MethodType; Errors pass through and anything else becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires at least two bootstrap parameters with a Lookup first, then passes the result
         * through MethodHandles.identity of the class in args[2], so a result of another type
         * fails with ClassCastException wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is; otherwise the exception maps
         * to its matching error (IllegalAccessException to IllegalAccessError,
         * NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to NoSuchFieldError,
         * anything else to IncompatibleClassChangeError), caused by the original cause or by the
         * exception itself.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * Same unchecked-rethrow device as rethrow, used by the string methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * (int, long) returning String, matching the constant index and seed the four string methods
     * pass on.
     */
    private static MethodType stringSiteType() { 
        Class[] args = new Class[]{int.class, long.class}; 
        return MethodType.methodType(String.class, args); 
    } 

    /**
     * Same as decodeString but kept in cell 3, so each of the four methods links its own call site
     * independently.
     */
    private static String decodeString2(int constantIndex, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(3, CallSiteLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError ex) {
                cell = CallSiteLinkage.keep(3, null, ex);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(constantIndex, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same as decodeString, kept in cell 4.
     */
    private static String decodeString3(int constantIndex, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(4, CallSiteLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError ex) {
                cell = CallSiteLinkage.keep(4, null, ex);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(constantIndex, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same as decodeString, kept in cell 5.
     */
    private static String decodeString4(int constantIndex, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(5, CallSiteLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError ex) {
                cell = CallSiteLinkage.keep(5, null, ex);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(constantIndex, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
}
