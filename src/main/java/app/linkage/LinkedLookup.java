/*
 * Accepts DOM elements whose node name equals a string produced at run time, and parses each one
 * by combining the incoming transform with the element's own before handing the element back to
 * the loader. Most of the code is a reflective linkage layer in which long keys pick slots in two
 * parallel static tables. decodeIndex turns a slot's stored string into readable descriptor text,
 * and resolveClass, resolveField and resolveMethod parse that text and replace the slot with the
 * resolved reflective object. bootstrap and bootstrapInvoke build mutable call sites that resolve
 * their member on first use and then relink themselves. LinkageCell memoizes handles and call
 * sites, and failures too, once per slot.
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

import org.w3c.dom.Element;

public class LinkedLookup implements ElementParser {
    /**
     * Each slot starts as a String, meaning unresolved, and after its first resolution holds a
     * Class, Field or Method; the instanceof String checks in the resolvers are what decide
     * whether a slot still needs work.
     */
    private static final Object[] cache = new Object[5];
    /**
     * Decoded descriptor text per slot, filled lazily by decodeIndex; a non-null entry marks the
     * slot as already decoded.
     */
    private static final String[] encodedNames = new String[5];

    static {
        // Tables are filled in the static initializer so that they exist before any resolver or
        // call site can read them.
        initTables();
    }

    // Resolves a field from its encoded "owner\bname\btype" descriptor and caches it.
    private static Field resolveField(long encoded) {
        // decodeIndex both picks the slot from the key's top bits and makes sure encodedNames
        // holds that slot's decoded text.
        int idx = decodeIndex(encoded);
        Object obj = cache[idx];
        // Only a String entry still needs parsing; once a Field is stored, later calls skip
        // straight to the cast at the end.
        if (obj instanceof String) {
            String markers = encodedNames[idx];
            int delimiterIndex = markers.indexOf('\b');
            // The first segment is a base-36 number that is itself a key for the owner's class
            // slot; for example, "10" parses as 36.
            long rolling = Long.parseLong(markers.substring(0, delimiterIndex), 36);
            Class<?> owner = resolveClass(rolling);
            delimiterIndex++;
            int nextIndex = markers.indexOf('\b', delimiterIndex);
            String fieldName = markers.substring(delimiterIndex, nextIndex);
            // The type segment runs to the end of the string, so a field descriptor has exactly
            // two '\b' separators and no trailing one.
            delimiterIndex = nextIndex + 1;
            rolling = Long.parseLong(markers.substring(delimiterIndex), 36);
            Class<?> fieldType = resolveClass(rolling);
            Class<?> current = owner;
            // Walks from the owner up through its superclasses, checking each level's declared
            // fields first and then, through findField, every interface it implements, so an
            // interface constant is found at the level that implements the interface.
            for (;;) {
                Field resolved = lookupField(current, fieldName, fieldType);
                if (resolved != null) {
                    cache[idx] = resolved;
                    return resolved;
                }
                Class<?>[] types = current.getInterfaces();
                if (types != null) {
                    for (int i = 0; i < types.length; i++) {
                        resolved = findField(types[i], fieldName, fieldType);
                        if (resolved != null) {
                            cache[idx] = resolved;
                            return resolved;
                        }
                    }
                }
                // The walk stops after java.lang.Object is searched, because nothing lies above
                // it.
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                // getSuperclass returns null for interfaces and primitives; the walk then
                // continues from the class resolved from a fixed key instead of ending.
                if (current == null) {
                    current = resolveClass(241333009754273L);
                }
            }
            // Reached only after the full hierarchy walk fails; the unchecked exception names the
            // owner, the field type and the field name.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(buffer.toString());
        }
        return (Field) obj;
    }

    /**
     * Uses the same slot scheme as the other resolvers, but here the decoded text is passed
     * straight to Class.forName, and any loading failure is rethrown as a RuntimeException
     * carrying only the exception's text.
     */
    private static Class<?> resolveClass(long encoded) {
        Class<?> resolved;
        int idx = decodeIndex(encoded);
        Object entry = cache[idx];
        try {
            if (entry instanceof String) {
                resolved = Class.forName(encodedNames[idx]);
                cache[idx] = resolved;
                return resolved;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        // Pre-seeded non-String entries, such as int.class in slot 1, come back here unchanged;
        // this is how a primitive type, which Class.forName cannot load, is supplied.
        resolved = (Class<?>) entry;
        return resolved;
    }

    /**
     * Depth-first search of a type and its superinterfaces that returns the first declared field
     * matching both the name and the exact type, or null.
     */
    private static Field findField(Class<?> owner, String fieldName, Class<?> fieldType) {
        Field resolved = lookupField(owner, fieldName, fieldType);
        if (resolved != null) {
            return resolved;
        }
        Class<?>[] types = owner.getInterfaces();
        if (types != null) {
            for (int i = 0; i < types.length; i++) {
                resolved = findField(types[i], fieldName, fieldType);
                if (resolved != null) {
                    return resolved;
                }
            }
        }
        return null;
    }

    /**
     * The same depth-first interface search as findField, matching the name, the return type and
     * the exact parameter list through lookupMethod.
     */
    private static Method findMethod(Class<?> owner, String methodName, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
        Method resolved = lookupMethod(owner, methodName, returnType, paramCount, paramTypes);
        if (resolved != null) {
            return resolved;
        }
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                resolved = findMethod(interfaces[i], methodName, returnType, paramCount, paramTypes);
                if (resolved != null) {
                    return resolved;
                }
            }
        }
        return null;
    }

    // Resolves a method from its encoded descriptor; the last type listed is the return type.
    private static Method resolveMethod(long encoded) {
        Method resolved;
        int idx = decodeIndex(encoded);
        Object obj = cache[idx];
        if (obj instanceof String) {
            String markers = encodedNames[idx];
            int delimiterIndex = markers.indexOf('\b');
            long rolling = Long.parseLong(markers.substring(0, delimiterIndex), 36);
            Class<?> owner = resolveClass(rolling);
            delimiterIndex++;
            int nextIndex = markers.indexOf('\b', delimiterIndex);
            String methodName = markers.substring(delimiterIndex, nextIndex);
            // Counts the '\b' separators after the one ending the name, so each type segment must
            // end in '\b'; for "O\bm\bA\bB\bR\b" the loop finds three, which gives total 3 and
            // paramCount 2.
            int total = -1;
            int nextOffset = nextIndex;
            do {
                total++;
                nextOffset++;
                nextOffset = markers.indexOf('\b', nextOffset);
            } while (nextOffset > -1);
            // The last type segment is the return type, so a no-argument method has exactly one
            // type segment and a paramCount of 0.
            int paramCount = total - 1;
            Class<?>[] paramTypes = new Class<?>[paramCount];
            Class<?> returnType = null;
            nextOffset = nextIndex + 1;
            for (int i = 0; i < total; i++) {
                delimiterIndex = markers.indexOf('\b', nextOffset);
                rolling = Long.parseLong(markers.substring(nextOffset, delimiterIndex), 36);
                // returnType is overwritten on every pass and so ends as the last segment, while
                // the earlier segments are also stored as parameters.
                returnType = resolveClass(rolling);
                if (i < paramCount) {
                    paramTypes[i] = returnType;
                }
                nextOffset = delimiterIndex + 1;
            }
            Class<?> current = owner;
            // The first pass checks only methods declared on the owner and its superclasses, so a
            // class method is always chosen over an interface declaration with the same signature.
            for (;;) {
                resolved = lookupMethod(current, methodName, returnType, paramCount, paramTypes);
                if (resolved != null) {
                    cache[idx] = resolved;
                    return resolved;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                    resolveClass(241333009754273L);
                    break;
                }
            }
            // The second pass searches the interfaces implemented at each level and is reached
            // only when no class in the chain declares a match.
            current = owner;
            for (;;) {
                Class<?>[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        resolved = findMethod(interfaces[i], methodName, returnType, paramCount, paramTypes);
                        if (resolved != null) {
                            cache[idx] = resolved;
                            return resolved;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(241333009754273L);
                }
            }
            // The message lists the owner, return type, name and comma-separated parameter types,
            // in the style of a method signature.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            int i = 0;
            while (i < paramCount) {
                buffer.append(paramTypes[i].getName());
                if (++i < paramCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        } else {
            // Already resolved: the slot holds the Method stored by an earlier call.
            resolved = (Method) obj;
        }
        return resolved;
    }

    /**
     * Returns true only when the node name equals the string linkString returns for these
     * arguments; the first call also links that string's call site.
     */
    @Override
    public boolean accepts(Element elem) {
        if (elem.getNodeName().equals(linkString(151, 287827851464429L))) {
            return true;
        }
        return false;
    }

    /**
     * The first char of generator picks the handle kind: four codes make instance or static field
     * getters and setters, and the rest resolve a Method for findVirtual, findStatic or, for any
     * other code, findSpecial with owner as the special caller. Access checks use the caller's
     * lookup, not this class's.
     */
    private static MethodHandle createHandle(MethodHandles.Lookup caller, MutableCallSite callSite, String generator, MethodType instantiatedMethodType, long methodCreator) {
        char actionType = generator.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle baseHandle;
            if ((actionType == '\u0057') || (actionType == '\u00fd') || (actionType == '\u00e2') || (actionType == '\u00e9')) {
                field = resolveField(methodCreator);
                Class<?> owner = field.getDeclaringClass();
                String name = field.getName();
                Class<?> valueType = field.getType();
                if (actionType == '\u0057') {
                    baseHandle = caller.findGetter(owner, name, valueType);
                } else if (actionType == '\u00fd') {
                    baseHandle = caller.findSetter(owner, name, valueType);
                } else if (actionType == '\u00e2') {
                    baseHandle = caller.findStaticGetter(owner, name, valueType);
                } else {
                    baseHandle = caller.findStaticSetter(owner, name, valueType);
                }
            } else {
                method = resolveMethod(methodCreator);
                Class<?> owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType signature = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (actionType == '\u00fb') {
                    baseHandle = caller.findVirtual(owner, name, signature);
                } else if (actionType == '\u00cc') {
                    baseHandle = caller.findStatic(owner, name, signature);
                } else {
                    baseHandle = caller.findSpecial(owner, name, signature, owner);
                }
            }
            // The call site's last parameter is the member key itself, so a trailing ignored long
            // is added to match it; a virtual call site typed (Object, long) thus maps to a handle
            // taking just the receiver.
            return MethodHandles.dropArguments(baseHandle, instantiatedMethodType.parameterCount() - 1, long.class);
        } catch (Exception ex) {
            StringBuilder builder = new StringBuilder();
            // The message names whichever member was resolved before the failure, or " null " if
            // none was.
            builder.append(ex.getClass().getName()).append(" : ").append(field != null ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(ex.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Runs on a site's first call. The last collected argument is the key, and the member handle
     * is built from it. The site is then relinked, cast to its own type, so that later calls skip
     * this method, and the current call is finished by spreading every collected argument, key
     * included, into the new handle.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup caller, MutableCallSite callSite, String generator, MethodType instantiatedMethodType, Object[] args) {
        try {
            long methodCreator = ((Long) args[args.length - 1]).longValue();
            MethodHandle boundHandle = createHandle(caller, callSite, generator, instantiatedMethodType, methodCreator);
            callSite.setTarget(MethodHandles.explicitCastArguments(boundHandle, instantiatedMethodType));
            return boundHandle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            // rethrow lets checked throwables pass unchanged instead of being wrapped.
            throw rethrow(t);
        }
    }

    /**
     * Installs a first target that gathers all call arguments into an Object[] and prepends the
     * lookup, site, generator and type, so the first call reaches bootstrapInvoke with everything
     * needed to relink.
     */
    private static CallSite bootstrap(MethodHandles.Lookup caller, String generator, MethodType instantiatedMethodType) {
        MutableCallSite callSite = new MutableCallSite(instantiatedMethodType);
        try {
            MethodHandle target = invokeBootstrapHandle();
            MethodHandle collectingTarget = MethodHandles.insertArguments(target.asCollector(Object[].class, instantiatedMethodType.parameterCount()), 0, caller, callSite, generator, instantiatedMethodType);
            callSite.setTarget(MethodHandles.explicitCastArguments(collectingTarget, instantiatedMethodType));
        } catch (Exception ex) {
            // The wrapped cause is kept, and the message adds the generator and the requested site
            // type.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(generator).append(" : ").append(instantiatedMethodType.toString()).toString(), ex);
        }
        return callSite;
    }

    /**
     * Slot 1 is pre-resolved to int with its name text preset, so decodeIndex returns early for
     * it; the other slots hold String entries that mark them unresolved.
     */
    private static void initTables() {
        cache[0] = "";

        cache[1] = int.class;
        encodedNames[1] = "java/lang/Integer";

        cache[2] = "";

        cache[3] = "";

        cache[4] = "";

    }

    /**
     * Checks only the fields declared directly on owner and requires the identical type, not an
     * assignable one; inherited fields are reached by the callers' hierarchy walks.
     */
    private static Field lookupField(Class<?> owner, String fieldName, Class<?> fieldType) {
        Field[] fields = owner.getDeclaredFields();
        for (Field field : fields) {
            if (!field.getName().equals(fieldName)) {
                continue;
            }
            if (field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    // Decodes the cached string at the index held in the top bits of the key, once.
    private static int decodeIndex(long encoded) {
        // The top 18 bits of the key give the slot index, which must be below the table size of 5
        // or the array access throws.
        int idx = (int) (encoded >>> 46);
        String existing = encodedNames[idx];
        // A slot whose text is already decoded returns at once, so each slot is decoded at most
        // once in single-threaded use.
        if (existing != null) {
            return idx;
        }
        Object entry = cache[idx];
        // A slot already holding a resolved object has nothing left to decode.
        if (!(entry instanceof String)) {
            return idx;
        }
        int base;
        // Bits 42 to 47 (six bits, 0 to 63) choose a per-key offset from this fixed table, and
        // values above 62 fall to the default.
        switch ((int) ((encoded >>> 42) & 0x3FL)) {
            case 0: base = '.'; break;
            case 1: base = '\t'; break;
            case 2: base = 0x03; break;
            case 3: base = ' '; break;
            case 4: base = 0x1a; break;
            case 5: base = ','; break;
            case 6: base = 0x0f; break;
            case 7: base = '('; break;
            case 8: base = 0x14; break;
            case 9: base = 0x0c; break;
            case 10: base = ':'; break;
            case 11: base = 0x17; break;
            case 12: base = '9'; break;
            case 13: base = 0x11; break;
            case 14: base = 0x0d; break;
            case 15: base = 0x08; break;
            case 16: base = '*'; break;
            case 17: base = 0x1d; break;
            case 18: base = '3'; break;
            case 19: base = '&'; break;
            case 20: base = 0x07; break;
            case 21: base = 0x01; break;
            case 22: base = 0x06; break;
            case 23: base = '!'; break;
            case 24: base = 0x12; break;
            case 25: base = '\n'; break;
            case 26: base = 0x1c; break;
            case 27: base = '4'; break;
            case 28: base = 0x13; break;
            case 29: base = 0x05; break;
            case 30: base = '\"'; break;
            case 31: base = '<'; break;
            case 32: base = '7'; break;
            case 33: base = '+'; break;
            case 34: base = 0x16; break;
            case 35: base = '='; break;
            case 36: base = '#'; break;
            case 37: base = 0x1f; break;
            case 38: base = '5'; break;
            case 39: base = ';'; break;
            case 40: base = 0x0b; break;
            case 41: base = 0x02; break;
            case 42: base = 0x19; break;
            case 43: base = '6'; break;
            case 44: base = '8'; break;
            case 45: base = '\''; break;
            case 46: base = '/'; break;
            case 47: base = '0'; break;
            case 48: base = '$'; break;
            case 49: base = '1'; break;
            case 50: base = '2'; break;
            case 51: base = 0x18; break;
            case 52: base = 0x00; break;
            case 53: base = 0x15; break;
            case 54: base = 0x04; break;
            case 55: base = 0x1b; break;
            case 56: base = '>'; break;
            case 57: base = ')'; break;
            case 58: base = '?'; break;
            case 59: base = '-'; break;
            case 60: base = '%'; break;
            case 61: base = 0x1e; break;
            case 62: base = 0x0e; break;
            default: base = 0x10; break;
        }
        int baseDelta = base;
        // The low 42 bits split into six 7-bit groups, high group first, and each group minus the
        // offset, taken modulo 128, becomes a key; for example, group 5 with offset 8 gives -3 +
        // 128 = 125.
        int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            int shift = 7 * (5 - i);
            int value = (int) ((encoded >>> shift) & 0x7FL);
            value -= baseDelta;
            if (value < 0) {
                value += 0x80;
            }
            keys[i] = value;
        }
        char[] data = ((String) entry).toCharArray();
        for (int i = 0; i < data.length; i++) {
            // The keys repeat every six chars, and a zero key stops decoding early, leaving the
            // rest of the chars unchanged.
            int key = keys[i % keys.length];
            if (key == 0) {
                break;
            }
            data[i] ^= key;
        }
        // The decoded text goes into encodedNames while the cache slot keeps its String, so the
        // resolvers still see the slot as unresolved.
        encodedNames[idx] = new String(data);
        return idx;
    }

    @Override
    public void parse(XmlLoader2 loader, Element element, SceneGraph sceneGraph, AffineTransform from) throws XmlConfigException {
        AffineTransform localFrom = SvgAttributes.getTransform(element);
        loader.load(element, new AffineTransform(from, localFrom));
    }

    /**
     * Checks only the methods declared on owner, in the order getDeclaredMethods returns them, and
     * requires identical return and parameter types.
     */
    private static Method lookupMethod(Class<?> owner, String methodName, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
        Method[] methods = owner.getDeclaredMethods();
        for (Method method : methods) {
            if (!method.getName().equals(methodName)) {
                continue;
            }
            if (method.getReturnType() == returnType) {
                Class<?>[] types = method.getParameterTypes();
                if (types.length == paramCount) {
                    int i = 0;
                    while (true) {
                        if (i >= paramCount) {
                            return method;
                        }
                        if (types[i] != paramTypes[i]) {
                            break;
                        }
                        i++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The unchecked generic cast lets any Throwable escape without being declared, and the return
     * type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * The first call links a call site of type (int, long) to String and keeps it in cell 0, and
     * later calls reuse it; a linkage failure is kept as well, so every later call throws the same
     * error.
     */
    private static String linkString(int value, long seed) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                String name = "";
                MethodType type = stringLinkType();
                Object site = LinkageCell.site(bootstrap, caller, name, type);
                cell = LinkageCell.keep(0, site, null);
            } catch (LinkageError err) {
                cell = LinkageCell.keep(0, null, err);
            }
        }
        try {
            CallSite callSite = (CallSite) cell.get();
            MethodHandle target = callSite.getTarget();
            return (String) target.invokeExact(value, seed);
        } catch (Throwable err) {
            throw LinkageCell.pass(err);
        }
    }

    /**
     * Looks up a static method of this class with the bootstrapType shape and keeps either the
     * handle or the mapped failure in cell 1, so the lookup runs only until one cell is stored.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                Class<?> owner = LinkedLookup.class;
                String name = "";
                MethodType erased = bootstrapType();
                MethodHandle handle = lookup.findStatic(owner, name, erased);
                cell = LinkageCell.keep(1, handle, null);
            } catch (ReflectiveOperationException linkage) {
                LinkageError err = LinkageCell.failure(linkage);
                cell = LinkageCell.keep(1, null, err);
            } catch (LinkageError err) {
                cell = LinkageCell.keep(1, null, err);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringLinkType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Does the same as bootstrapHandle for the invokeType shape, using cell 2; bootstrap uses the
     * result as every new site's first target.
     */
    private static MethodHandle invokeBootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                Class<?> owner = LinkedLookup.class;
                String name = "";
                MethodType erased = invokeType();
                MethodHandle handle = lookup.findStatic(owner, name, erased);
                cell = LinkageCell.keep(2, handle, null);
            } catch (ReflectiveOperationException linkage) {
                LinkageError err = LinkageCell.failure(linkage);
                cell = LinkageCell.keep(2, null, err);
            } catch (LinkageError err) {
                cell = LinkageCell.keep(2, null, err);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType invokeType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Each of the three slots is set only by compareAndSet from null; when two threads race, the
     * loser's cell is discarded and both return the winner's, so every caller sees the same value
     * or error.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new LinkageCell(value, error));
            return cells.get(id);
        }

        /**
         * A stored failure is rethrown on every read, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The bootstrap is invoked with the lookup, name and type, and its result must be a
         * CallSite whose target type equals args[2], the requested type. Errors pass through
         * unwrapped, and any other failure, including a type mismatch, becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    MethodHandle target = ((CallSite) value).getTarget();
                    MethodType type = target.type();
                    if (type.equals(args[2])) {
                        return value;
                    } else {
                        throw new WrongMethodTypeException();
                    }
                }
            } catch (Error err) {
                throw err;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        /**
         * Accepts only bootstraps with at least two parameters whose first is a Lookup; the
         * identity handle for args[2] casts the bootstrap's result to that requested type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                MethodType type = bootstrap.type();
                if (type.parameterCount() >= 2) {
                    Class<?> p0 = type.parameterType(0);
                    if (p0 == MethodHandles.Lookup.class) {
                        MethodHandle identity = MethodHandles.identity((Class<?>) args[2]);
                        Object value = bootstrap.invokeWithArguments(args);
                        return identity.invoke(value);
                    }
                }
                throw new BootstrapMethodError();
            } catch (Error err) {
                throw err;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        /**
         * A LinkageError cause is returned as it is; otherwise the checks run in order and the
         * last matching type wins, and the new error's cause is the exception's own cause, or the
         * exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError deflt = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                deflt = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                deflt = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                deflt = new NoSuchFieldError(ex.getMessage());
            }
            deflt.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return deflt;
        }

        /**
         * Works like rethrow: the generic cast rethrows err unwrapped, checked or not.
         */
        static <T extends Throwable> RuntimeException pass(Throwable err) throws T {
            throw (T) err;
        }
    }
}
