/*
 * Links encoded member references to method handles at run time and uses four call sites to fetch
 * the strings that registerHooks passes when it registers actions. A 64-bit token selects a slot
 * in the parallel cache and names tables, and decodeIndex fills names for that slot on first use.
 * resolveField and resolveMethod parse the decoded descriptor, load classes through loadClass,
 * search the class hierarchy, and then cache the resulting Field or Method in the same slot.
 * bootstrap installs a call site whose first call goes through invokeBootstrap, and
 * invokeBootstrap replaces that target with a direct handle. LinkCell keeps each lazily built
 * handle or call site, or the error from building it, so later calls reuse the first result.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ReflectiveLinker30 extends BaseLinker {

    /**
     * Each slot holds a String while its descriptor is undecoded, and later the Class, Field or
     * Method resolved from it; the instanceof String checks elsewhere depend on this.
     */
    private static final Object[] cache = new Object[5];

    /**
     * Decoded descriptor text per slot; a non-null entry tells decodeIndex the slot is already
     * decoded.
     */
    private static final String[] names = new String[5];

    static {
        initTables();
    }

    public ReflectiveLinker30() {
        // Passes the shared encoded string table to BaseLinker.
        super(LinkedStrings.ENCODED_TABLE);
    }

    @Override
    public void registerHooks() {
        // The first pair of hooks is registered only when the running major version is below 23;
        // the two invoker registrations below run on every version.
        if (JavaVersion.getMajorVersion() < 23) registerPair(AppController2.instance.getStore().settings.hooks, ObjectFireAction.class, linkString0(1241, 305376497895487L), linkString1(1242, 305376497895487L));
        CallSiteHolder invoker = AppController2.instance.getStore().settings.invoker;
        register(invoker, TargetDefaultEvent.class, linkString2(1243, 305376497895487L));
        register(invoker, ObjectTrigger.class, linkString3(1244, 305376497895487L));
    }

    private static void initTables() {
        cache[0] = "";
        // Slot 1 starts out already resolved, and names[1] is filled, so decodeIndex returns early
        // and loadClass returns int.class without calling Class.forName.
        cache[1] = int.class;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Returns the Class for a token; resolveField and resolveMethod call it for owner and type
     * tokens parsed as base-36 numbers from a descriptor.
     */
    private static Class loadClass(long token) {
        int index = decodeIndex(token);
        Object slot = cache[index];
        try {
            // Only a slot that still holds a String is loaded by name; after that the slot holds
            // the Class, so later calls skip forName.
            if (slot instanceof String) {
                Class<?> loaded = Class.forName(names[index]);
                cache[index] = loaded;
                return loaded;
            }
        } catch (Exception exception) {
            // Any loading failure becomes an unchecked exception that carries only the exception's
            // text, not the exception as its cause.
            throw new RuntimeException(exception.toString());
        }
        return (Class<?>) slot;
    }

    /**
     * First-call target of a call site built by bootstrap; arguments holds the site's actual
     * arguments, and its last element must be the Long token.
     */
    private static Object invokeBootstrap(Lookup caller, MutableCallSite target, String name, MethodType type, Object[] arguments) {
        try {
            MethodHandle resolved = resolveHandle(caller, target, name, type, ((Long) arguments[arguments.length - 1]).longValue());
            // Retargets the site so later calls go straight to the member; explicitCastArguments
            // adapts the handle's exact types to the site's declared type.
            target.setTarget(MethodHandles.explicitCastArguments(resolved, type));
            // This first call still has to be served, so the resolved handle is invoked with the
            // collected arguments spread back out.
            return resolved.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable throwable) {
            // Rethrows the original throwable unchanged, checked or not, instead of wrapping it.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Creates a mutable call site whose initial target collects every argument into an Object[]
     * and passes it to the bootstrap handle, with the caller, the site, the name and the type
     * bound in front.
     */
    private static CallSite bootstrap(Lookup caller, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle resolved = bootstrapHandle().asCollector(Object[].class, type.parameterCount());
            // Binding the site itself lets invokeBootstrap later call setTarget on this same site.
            MethodHandle inserted = MethodHandles.insertArguments(resolved, 0, caller, callSite, name, type);
            callSite.setTarget(MethodHandles.explicitCastArguments(inserted, type));
        } catch (Exception exception) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), exception);
        }
        return callSite;
    }

    // The first character of the name selects the kind of member handle to build.
    private static MethodHandle resolveHandle(Lookup caller, MutableCallSite target, String name, MethodType type, long token) {
        Method targetMethod = null;
        Field targetField = null;
        char kind = name.charAt(0);
        try {
            MethodHandle direct;
            // Four kinds select field access: 'y' builds an instance getter, 0xC2 an instance
            // setter, 0xB5 a static getter and 'k' a static setter.
            if (kind == 'y' || kind == 0xC2 || kind == 0xB5 || kind == 'k') {
                targetField = resolveField(token);
                Class<?> declaringClass = targetField.getDeclaringClass();
                String fieldName = targetField.getName();
                Class<?> fieldType = targetField.getType();
                if (kind == 'y') direct = caller.findGetter(declaringClass, fieldName, fieldType); else if (kind == 0xC2) direct = caller.findSetter(declaringClass, fieldName, fieldType); else if (kind == 0xB5) direct = caller.findStaticGetter(declaringClass, fieldName, fieldType); else direct = caller.findStaticSetter(declaringClass, fieldName, fieldType);
            } else {
                targetMethod = resolveMethod(token);
                Class<?> declaringClass = targetMethod.getDeclaringClass();
                String methodName = targetMethod.getName();
                MethodType methodType = MethodType.methodType(targetMethod.getReturnType(), targetMethod.getParameterTypes());
                // 0xF6 gives a virtual lookup and 'J' a static lookup; any other kind falls
                // through to findSpecial, with the declaring class used as the caller for special
                // invocation.
                if (kind == 0xF6) direct = caller.findVirtual(declaringClass, methodName, methodType); else if (kind == 'J') direct = caller.findStatic(declaringClass, methodName, methodType); else direct = caller.findSpecial(declaringClass, methodName, methodType, declaringClass);
            }
            // Call sites pass the token as their last argument, but the member does not take it,
            // so a long parameter is inserted and ignored at that position. Example: site type
            // (Target,long)void and direct (Target)void give (Target,long)void.
            return MethodHandles.dropArguments(direct, type.parameterCount() - 1, long.class);
        } catch (Exception exception) {
            // The message names the field or method that failed, or " null " if resolution failed
            // before either was found.
            StringBuilder message = new StringBuilder();
            message.append(exception.getClass().getName())
                    .append(" : ")
                    .append(targetField != null ? targetField.toString() : targetMethod != null ? targetMethod.toString() : " null ")
                    .append(" : ")
                    .append(exception.toString());
            throw new RuntimeException(message.toString());
        }
    }

    // Decodes the slot's descriptor string selected by the token once and caches it in names.
    private static int decodeIndex(long token) {
        // The top 18 bits of the token are the slot index, so the token must carry an index below
        // 5 or the array access throws.
        int index = (int) (token >>> 46);
        if (names[index] != null) return index;
        // A slot already resolved to a Class, Field or Method needs no decoding.
        if (!(cache[index] instanceof String)) return index;
        int key;
        // Bits 42 to 47 pick a 6-bit selector, and the table maps it to the offset that is
        // subtracted from each mask piece.
        switch ((int) ((token >>> 42) & 0x3F)) {
            case 0: key = 22; break;
            case 1: key = 43; break;
            case 2: key = 36; break;
            case 3: key = 30; break;
            case 4: key = 2; break;
            case 5: key = 19; break;
            case 6: key = 5; break;
            case 7: key = 34; break;
            case 8: key = 26; break;
            case 9: key = 13; break;
            case 10: key = 33; break;
            case 11: key = 6; break;
            case 12: key = 54; break;
            case 13: key = 28; break;
            case 14: key = 35; break;
            case 15: key = 15; break;
            case 16: key = 44; break;
            case 17: key = 24; break;
            case 18: key = 52; break;
            case 19: key = 32; break;
            case 20: key = 27; break;
            case 21: key = 59; break;
            case 22: key = 61; break;
            case 23: key = 18; break;
            case 24: key = 16; break;
            case 25: key = 29; break;
            case 26: key = 9; break;
            case 27: key = 48; break;
            case 28: key = 53; break;
            case 29: key = 25; break;
            case 30: key = 37; break;
            case 31: key = 31; break;
            case 32: key = 10; break;
            case 33: key = 20; break;
            case 34: key = 56; break;
            case 35: key = 8; break;
            case 36: key = 62; break;
            case 37: key = 50; break;
            case 38: key = 41; break;
            case 39: key = 40; break;
            case 40: key = 63; break;
            case 41: key = 38; break;
            case 42: key = 55; break;
            case 43: key = 39; break;
            case 44: key = 42; break;
            case 45: key = 7; break;
            case 46: key = 3; break;
            case 47: key = 60; break;
            case 48: key = 45; break;
            case 49: key = 46; break;
            case 50: key = 14; break;
            case 51: key = 51; break;
            case 52: key = 17; break;
            case 53: key = 4; break;
            case 54: key = 47; break;
            case 55: key = 1; break;
            case 56: key = 57; break;
            case 57: key = 49; break;
            case 58: key = 0; break;
            case 59: key = 12; break;
            case 60: key = 58; break;
            case 61: key = 11; break;
            case 62: key = 23; break;
            default: key = 21; break;
        }
        int[] mask = new int[6];
        for (int i = 0; i < 6; i++) {
            // The low 42 bits are split into six 7-bit groups, taken from the highest group down;
            // for example a group of 10 with an offset of 30 gives -20, which wraps to 108.
            int piece = (int) ((token >>> (7 * (5 - i))) & 0x7F) - key;
            if (piece < 0) piece += 128;
            mask[i] = piece;
        }
        // The mask repeats every six characters and is XORed into each character of the slot's
        // stored string.
        char[] chars = ((String) cache[index]).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int piece = mask[i % mask.length];
            // A zero mask piece ends decoding there, leaving the rest of the characters unchanged.
            if (piece == 0) break;
            chars[i] ^= piece;
        }
        names[index] = new String(chars);
        return index;
    }

    /**
     * Lazily looks up the static method with the shape given by bootstrapType, which matches
     * invokeBootstrap, and keeps it in cell 0.
     */
    private static MethodHandle bootstrapHandle() {
        LinkCell cell = LinkCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkCell.keep(0, MethodHandles.lookup().findStatic(ReflectiveLinker30.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                // A reflective failure is turned into a matching LinkageError and stored, so every
                // later call throws the same error from cell.get().
                cell = LinkCell.keep(0, null, LinkCell.failure(exception));
            } catch (LinkageError error) {
                cell = LinkCell.keep(0, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[5];
        parameters[0] = Lookup.class;
        parameters[1] = MutableCallSite.class;
        parameters[2] = String.class;
        parameters[3] = MethodType.class;
        parameters[4] = Object[].class;
        return MethodType.methodType(Object.class, parameters);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Searches only the methods declared directly on owner; the match needs the same name, the
     * exact same return type and the same parameter types in order, compared by identity.
     */
    private static Method findMethod(Class<?> owner, String name, Class<?> returnType, int parameterCount, Class[] parameterTypes) {
        Method[] methods = owner.getDeclaredMethods();
        for (Method method : methods) {
            if (!method.getName().equals(name)) continue;
            if (method.getReturnType() != returnType) continue;
            Class[] candidate = method.getParameterTypes();
            if (candidate.length != parameterCount) continue;
            boolean match = true;
            for (int i = 0; i < parameterCount; i++) {
                if (candidate[i] == parameterTypes[i]) continue;
                match = false;
                break;
            }
            if (match) return method;
        }
        return null;
    }

    /**
     * Same declared-only search for a field, matching by name and exact type.
     */
    private static Field findField(Class<?> owner, String name, Class<?> type) {
        Field[] fields = owner.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(name) && field.getType() == type) return field;
        }
        return null;
    }

    /**
     * The call site is built once and kept in cell 1; its target must have exactly the type
     * (int,long)String, because invokeExact checks the types exactly.
     */
    private static String linkString0(int index, long token) {
        LinkCell cell = LinkCell.cells.get(1);
        if (cell == null) {
            try {
                // LinkCell.site checks that the bootstrap result is a CallSite of the requested
                // type before it is kept.
                cell = LinkCell.keep(1, LinkCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", linkStringType()), null);
            } catch (LinkageError exception) {
                cell = LinkCell.keep(1, null, exception);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, token);
        } catch (Throwable throwable) {
            // Rethrows whatever the target threw, unchanged.
            throw LinkCell.pass(throwable);
        }
    }

    /**
     * Lazily looks up the call-site bootstrap method, which takes a Lookup, a name and a type, and
     * keeps it in cell 2; that cell is shared by all four linkString methods.
     */
    private static MethodHandle siteBootstrapHandle() {
        LinkCell cell = LinkCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkCell.keep(2, MethodHandles.lookup().findStatic(ReflectiveLinker30.class, "", siteBootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                cell = LinkCell.keep(2, null, LinkCell.failure(exception));
            } catch (LinkageError error) {
                cell = LinkCell.keep(2, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType siteBootstrapType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType linkStringType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = int.class;
        parameters[1] = long.class;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same scheme as linkString0 but with its own cell 3; linkString2 and linkString3 use cells 4
     * and 5.
     */
    private static String linkString1(int index, long token) {
        LinkCell cell = LinkCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkCell.keep(3, LinkCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", linkStringType()), null);
            } catch (LinkageError exception) {
                cell = LinkCell.keep(3, null, exception);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, token);
        } catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    private static String linkString2(int index, long token) {
        LinkCell cell = LinkCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkCell.keep(4, LinkCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", linkStringType()), null);
            } catch (LinkageError exception) {
                cell = LinkCell.keep(4, null, exception);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, token);
        } catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    private static String linkString3(int index, long token) {
        LinkCell cell = LinkCell.cells.get(5);
        if (cell == null) {
            try {
                cell = LinkCell.keep(5, LinkCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", linkStringType()), null);
            } catch (LinkageError exception) {
                cell = LinkCell.keep(5, null, exception);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, token);
        } catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    /**
     * The field descriptor has three parts separated by '\b': an owner class token, the field
     * name, and a type token that runs to the end of the string without a trailing separator.
     */
    private static Field resolveField(long token) {
        int index = decodeIndex(token);
        Object slot = cache[index];
        if (!(slot instanceof String)) return (Field) slot;
        String descriptor = names[index];
        int split = descriptor.indexOf('\b');
        // Class tokens are stored as base-36 text; for example "1z" parses to 71.
        Class<?> owner = loadClass(Long.parseLong(descriptor.substring(0, split), 36));
        int start = split + 1;
        split = descriptor.indexOf('\b', start);
        String fieldName = descriptor.substring(start, split);
        start = split + 1;
        Class<?> fieldType = loadClass(Long.parseLong(descriptor.substring(start), 36));
        Class<?> search = owner;
        // Walks the superclass chain; at each level it checks the class's own fields and then,
        // recursively, all of its interfaces, and gives up after checking java.lang.Object.
        while (true) {
            Field resolved = findField(search, fieldName, fieldType);
            if (resolved != null) {
                cache[index] = resolved;
                return resolved;
            }
            Class<?>[] interfaces = search.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    resolved = findFieldInInterfaces(interfaces[i], fieldName, fieldType);
                    if (resolved != null) {
                        cache[index] = resolved;
                        return resolved;
                    }
                }
            }
            if (search.getName().equals("java.lang.Object")) {
                StringBuffer message = new StringBuffer();
                message.append("NoSuchFieldException in ")
                        .append(owner.getName())
                        .append(' ')
                        .append(fieldType.getName())
                        .append(' ')
                        .append(fieldName);
                throw new RuntimeException(message.toString());
            }
            search = search.getSuperclass();
            // A null superclass, such as above an interface, continues the search from the class
            // loaded for the fixed token instead of stopping.
            if (search == null) search = loadClass(237975062209530L);
        }
    }

    /**
     * Write-once holder for lazily linked values; indices 0 to 5 of cells are used by this class
     * as shown in the methods above.
     */
    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<LinkCell>(6);

        final Object value;

        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell keep(int index, Object value, LinkageError error) {
            // Under a race, only the first stored cell wins, and every caller gets that same cell
            // back.
            cells.compareAndSet(index, null, new LinkCell(value, error));
            return cells.get(index);
        }

        /**
         * Throws the stored linkage error on every access, so a failed link never returns a null
         * value.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object lookup, Object name, Object type) {
            try {
                Object result = bootstrap.invokeWithArguments(lookup, name, type);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                // The target's type must equal the requested type exactly, because the linkString
                // methods call it with invokeExact.
                if (!((CallSite) result).getTarget().type().equals(type)) throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object lookup, Object name, Object type) {
            try {
                // Requires a bootstrap method that takes at least two parameters with a Lookup
                // first, then passes its result through an identity handle of the requested type,
                // which enforces a cast.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) type).invoke(bootstrap.invokeWithArguments(lookup, name, type));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            LinkageError result = null;
            // A LinkageError cause is reused as it is; otherwise an error type is picked, and the
            // later checks override the earlier ones.
            if (exception.getCause() instanceof LinkageError) result = (LinkageError) exception.getCause();
            if (result == null) {
                LinkageError base = new IncompatibleClassChangeError(exception.getMessage());
                if (exception instanceof IllegalAccessException) base = new IllegalAccessError(exception.getMessage());
                if (exception instanceof NoSuchMethodException) base = new NoSuchMethodError(exception.getMessage());
                if (exception instanceof NoSuchFieldException) base = new NoSuchFieldError(exception.getMessage());
                // The new error's cause is the original cause if there is one, and otherwise the
                // exception itself.
                base.initCause(exception.getCause() == null ? exception : exception.getCause());
                result = base;
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * The method descriptor has an owner token, a name, and then type tokens, each ending in '\b';
     * the last type is the return type and the earlier ones are the parameter types.
     */
    private static Method resolveMethod(long token) {
        int index = decodeIndex(token);
        Object slot = cache[index];
        if (!(slot instanceof String)) return (Method) slot;
        String descriptor = names[index];
        int split = descriptor.indexOf('\b');
        Class<?> owner = loadClass(Long.parseLong(descriptor.substring(0, split), 36));
        int start = split + 1;
        split = descriptor.indexOf('\b', start);
        String name = descriptor.substring(start, split);
        int parameterCount = -1;
        int cursor = split;
        // Counts the separators after the name, which is the number of type segments. Example:
        // "O\bname\bA\bB\bR\b" gives 3: two parameters A and B, and return type R.
        do {
            parameterCount++;
            cursor++;
            cursor = descriptor.indexOf('\b', cursor);
        } while (cursor > -1);
        Class[] parameterTypes = new Class[parameterCount - 1];
        Class<?> returnType = null;
        start = split + 1;
        // Each token is loaded into returnType, so after the loop returnType holds the last
        // segment, and only the earlier ones are stored as parameters.
        for (int i = 0; i < parameterCount; i++) {
            split = descriptor.indexOf('\b', start);
            returnType = loadClass(Long.parseLong(descriptor.substring(start, split), 36));
            // A segment without a trailing '\b' makes indexOf return -1, and substring then
            // throws.
            if (i < parameterCount - 1) parameterTypes[i] = returnType;
            start = split + 1;
        }
        Class<?> search = owner;
        // The first pass searches only the declared methods along the superclass chain, up to
        // java.lang.Object.
        while (true) {
            Method resolved = findMethod(search, name, returnType, parameterCount - 1, parameterTypes);
            if (resolved != null) {
                cache[index] = resolved;
                return resolved;
            }
            if (search.getName().equals("java.lang.Object")) break;
            search = search.getSuperclass();
            if (search == null) {
                search = loadClass(237975062209530L);
                break;
            }
        }
        // The second pass restarts at owner and, at each superclass level, searches the interfaces
        // recursively; it throws with the full signature once it has checked java.lang.Object.
        search = owner;
        while (true) {
            Class<?>[] interfaces = search.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Method resolved = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount - 1, parameterTypes);
                    if (resolved != null) {
                        cache[index] = resolved;
                        return resolved;
                    }
                }
            }
            if (search.getName().equals("java.lang.Object")) {
                StringBuffer message = new StringBuffer();
                message.append("NoSuchMethodException in ")
                        .append(owner.getName())
                        .append(' ')
                        .append(returnType.getName())
                        .append(' ')
                        .append(name)
                        .append('(');
                for (int i = 0; i < parameterCount - 1; i++) {
                    message.append(parameterTypes[i].getName());
                    if (i + 1 < parameterCount - 1) message.append(", ");
                }
                message.append(')');
                throw new RuntimeException(message.toString());
            }
            search = search.getSuperclass();
            if (search == null) search = loadClass(237975062209530L);
        }
    }

    /**
     * Checks the interface's own fields first, then searches its superinterfaces depth-first; it
     * returns null when nothing matches.
     */
    private static Field findFieldInInterfaces(Class<?> owner, String name, Class<?> type) {
        Field resolved = findField(owner, name, type);
        if (resolved != null) return resolved;
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                resolved = findFieldInInterfaces(interfaces[i], name, type);
                if (resolved != null) return resolved;
            }
        }
        return null;
    }

    /**
     * Method counterpart of findFieldInInterfaces: it checks the interface's own methods first,
     * then searches its superinterfaces depth-first, and returns the first match or null.
     */
    private static Method findMethodInInterfaces(Class<?> owner, String name, Class<?> returnType, int parameterCount, Class[] parameterTypes) {
        Method resolved = findMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (resolved != null) return resolved;
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                resolved = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if (resolved != null) return resolved;
            }
        }
        return null;
    }

}
