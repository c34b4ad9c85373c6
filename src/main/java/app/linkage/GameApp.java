/*
 * Runs a scene that builds a TileMap from two strings in init, leaves update empty and draws the
 * map at a fixed position on every render. The two map strings come from lazily created call sites
 * whose targets are invoked with an int and a long key. Keys select slots in two parallel static
 * tables: decodeIndex turns a stored String into text in stringCache, and resolveClass,
 * resolveField and resolveMethod parse that text into reflective members, then replace the table
 * entry with the result. createCallSite, bootstrap and createHandle build a MutableCallSite whose
 * first call resolves a member from its trailing long key, relinks the site to a handle for it and
 * invokes it. CallLinkage keeps each lazily built handle or call site, or the LinkageError from
 * building it, in one of four atomic cells.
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
 * Scene whose only instance state is the TileMap built in init; the static tables and cells below
 * are shared by all instances and set up when the class initializes.
 */
public class GameApp extends BaseScene
{
    /**
     * Assigned in init and read in render, so render before init ends in a NullPointerException.
     */
    private TileMap view;

    public GameApp()
    {
        super(Strings.get(5954));
    }

    public static void main(String[] array)
    {
        Launcher2.launch(new GameApp(), 800, 600, false);
    }

    @Override
    public void init(GameContext game)
        throws FlaggedException
    {
        // Each text goes through its own call site, built on first use and cached in a CallLinkage
        // cell; both calls pass the same long key with different int arguments.
        view = new TileMap(firstMapText(5955, 334567784494497L), secondMapText(5956, 334567784494497L));
    }

    @Override
    public void update(GameContext game, int n)
        throws GameException
    {
    }

    @Override
    public void render(GameContext game, Graphics graphics)
        throws GameException
    {
        // Drawn at the constant offset 350, 150 on every frame, whatever the window size.
        view.drawMap(350, 150);
    }

    /**
     * Per slot, holds either a spec String still to be parsed or, once resolved, the Class, Field
     * or Method it names; a non-String entry is returned directly by the resolvers.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Per slot, the decoded spec text; a non-null entry makes decodeIndex return at once, so later
     * calls skip decoding.
     */
    private static final String[] stringCache = new String[5];

    static 
    {
        // Every resolver reads these tables, so they must be filled before the first lookup, which
        // the static initializer guarantees.
        initTables();
    }

    // Unpacks the table slot from the key and deciphers its entry once, caching the plain text.
    private static int decodeIndex(long v)
    {
        // The top 18 bits are the slot; with five slots only 0 to 4 are in range, and anything
        // larger throws ArrayIndexOutOfBoundsException.
        int index = (int) (v >>> 46);

        // Already decoded, or preset as slot 1 is, so the index is returned without touching the
        // text again.
        if (stringCache[index] != null) {
            return index;
        }

        Object cached = resolvedCache[index];

        // A slot already replaced by a resolved Class, Field or Method has no text left to decode.
        if (!(cached instanceof String)) {
            return index;
        }

        int shift;
        // Bits 42 to 47 select the shift; each of the 64 selectors maps to a distinct shift from 0
        // to 63, with selector 63 taking the default.
        switch ((int) ((v >>> 42) & 0x3FL)) {
            case 0: { shift = 3; break; }
            case 1: { shift = 54; break; }
            case 2: { shift = 22; break; }
            case 3: { shift = 12; break; }
            case 4: { shift = 36; break; }
            case 5: { shift = 5; break; }
            case 6: { shift = 52; break; }
            case 7: { shift = 49; break; }
            case 8: { shift = 45; break; }
            case 9: { shift = 2; break; }
            case 10: { shift = 57; break; }
            case 11: { shift = 19; break; }
            case 12: { shift = 50; break; }
            case 13: { shift = 63; break; }
            case 14: { shift = 26; break; }
            case 15: { shift = 41; break; }
            case 16: { shift = 13; break; }
            case 17: { shift = 10; break; }
            case 18: { shift = 37; break; }
            case 19: { shift = 14; break; }
            case 20: { shift = 35; break; }
            case 21: { shift = 28; break; }
            case 22: { shift = 47; break; }
            case 23: { shift = 62; break; }
            case 24: { shift = 4; break; }
            case 25: { shift = 30; break; }
            case 26: { shift = 51; break; }
            case 27: { shift = 56; break; }
            case 28: { shift = 6; break; }
            case 29: { shift = 44; break; }
            case 30: { shift = 29; break; }
            case 31: { shift = 39; break; }
            case 32: { shift = 8; break; }
            case 33: { shift = 21; break; }
            case 34: { shift = 9; break; }
            case 35: { shift = 60; break; }
            case 36: { shift = 23; break; }
            case 37: { shift = 25; break; }
            case 38: { shift = 15; break; }
            case 39: { shift = 1; break; }
            case 40: { shift = 42; break; }
            case 41: { shift = 48; break; }
            case 42: { shift = 38; break; }
            case 43: { shift = 59; break; }
            case 44: { shift = 53; break; }
            case 45: { shift = 17; break; }
            case 46: { shift = 31; break; }
            case 47: { shift = 11; break; }
            case 48: { shift = 7; break; }
            case 49: { shift = 55; break; }
            case 50: { shift = 18; break; }
            case 51: { shift = 27; break; }
            case 52: { shift = 32; break; }
            case 53: { shift = 24; break; }
            case 54: { shift = 20; break; }
            case 55: { shift = 34; break; }
            case 56: { shift = 0; break; }
            case 57: { shift = 16; break; }
            case 58: { shift = 61; break; }
            case 59: { shift = 33; break; }
            case 60: { shift = 43; break; }
            case 61: { shift = 40; break; }
            case 62: { shift = 46; break; }
            default: { shift = 58; break; }
        }

        // Six 7-bit fields of the low 42 bits, highest field first, each minus the shift modulo
        // 128, become the XOR offsets.
        int[] offsets = new int[6];

        for (int n = 0; n < 6; n++) {
            int value = (int) ((v >>> (7 * (5 - n))) & 0x7FL) - shift;

            // Wraps into 0..127; for example a field of 3 with a shift of 5 gives -2, stored as
            // 126.
            if (value < 0) {
                value += 128;
            }

            offsets[n] = value;
        }

        char[] chars = ((String) cached).toCharArray();

        // Offsets repeat every six characters, so the character at index 6 reuses offsets[0].
        for (int n = 0; n < chars.length; n++) {
            int delta = offsets[n % offsets.length];

            // A zero offset stops decoding, leaving that character and all later ones as they are;
            // a key whose first field equals its shift decodes nothing.
            if (delta == 0) {
                break;
            }

            chars[n] ^= delta;
        }

        // resolvedCache keeps the original String, which the resolvers read as the sign that the
        // slot still needs parsing.
        stringCache[index] = new String(chars);

        return index;
    }


    /**
     * Slot 1 is preset with both a Class and its text, so it is never decoded or loaded by name;
     * the other four slots start as String entries waiting to be decoded.
     */
    private static void initTables()
    {
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;

        stringCache[1] = "java/lang/Integer";

        resolvedCache[2] = "";

        resolvedCache[3] = "";

        resolvedCache[4] = "";
    }

    /**
     * Parses the decoded spec as owner key, name and type key separated by the character with code
     * 8, resolving both keys as base-36 longs through resolveClass, and caches the found Field in
     * place of the String.
     */
    private static Field resolveField(long v)
    {
        int index = decodeIndex(v);

        Object cached = resolvedCache[index];

        if (!(cached instanceof String)) {
            return (Field) cached;
        }

        String specification = stringCache[index];
        int cursor = 0;
        int delimiter = 0;

        // A spec without a code-8 separator here makes substring throw
        // StringIndexOutOfBoundsException.
        delimiter = specification.indexOf(8, cursor);

        Class owner = resolveClass(Long.parseLong(specification.substring(cursor, delimiter), 36));

        cursor = delimiter + 1;
        delimiter = specification.indexOf(8, cursor);

        String name = specification.substring(cursor, delimiter);

        cursor = delimiter + 1;

        // Unlike method specs, the type key runs to the end of the text with no trailing
        // separator.
        Class type = resolveClass(Long.parseLong(specification.substring(cursor), 36));

        Class current = owner;

        // Checks the class's own fields, then its interfaces depth first, then moves to the
        // superclass, matching the name and the exact type; the first hit is cached.
        for (;;) {
            Field resolved = findDeclaredField(current, name, type);

            if (resolved != null) {
                resolvedCache[index] = resolved;
                return resolved;
            }

            Class[] interfaces = current.getInterfaces();

            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    resolved = findField(interfaces[i], name, type);

                    if (resolved != null) {
                        resolvedCache[index] = resolved;
                        return resolved;
                    }
                }
            }

            if (current.getName().equals("java.lang.Object")) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("NoSuchFieldException in ");
                buffer.append(owner.getName());
                buffer.append(' ');
                buffer.append(type.getName());
                buffer.append(' ');
                buffer.append(name);
                throw new RuntimeException(buffer.toString());
            }

            current = current.getSuperclass();

            // getSuperclass returns null for interfaces and primitive types, so the walk continues
            // from the class resolved from a fixed key.
            if (current == null) {
                current = resolveClass(226751517310420L);
            }
        }
    }

    /**
     * Checks the type's own fields, then recurses into its superinterfaces depth first and returns
     * the first match or null; superclasses are left to the caller.
     */
    private static Field findField(Class c, String name, Class type)
    {
        Field resolved = findDeclaredField(c, name, type);

        if (resolved != null) {
            return resolved;
        }

        Class[] interfaces = c.getInterfaces();

        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                resolved = findField(interfaces[i], name, type);

                if (resolved != null) {
                    return resolved;
                }
            }
        }

        return null;
    }

    /**
     * Matches the name and an identical Class, so a field of a subtype or of a boxed type does not
     * match; returns null when none fits.
     */
    private static Field findDeclaredField(Class c, String name, Class type)
    {
        Field[] fields = c.getDeclaredFields();

        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name) && fields[i].getType() == type) {
                return fields[i];
            }
        }

        return null;
    }

    /**
     * Loads the class named by the decoded text on first use and caches it; an entry that is
     * already a Class, such as the int.class preset in slot 1, comes back unchanged, which covers
     * primitive types that Class.forName cannot load.
     */
    private static Class resolveClass(long v)
    {
        int index = decodeIndex(v);

        Object cached = resolvedCache[index];

        try {
            if (cached instanceof String) {
                Class resolved = Class.forName(stringCache[index]);
                resolvedCache[index] = resolved;
                return resolved;
            }
        } catch (Exception exception) {
            // Loading failures are rethrown unchecked with only the original exception's text,
            // without attaching it as the cause.
            throw new RuntimeException(exception.toString());
        }

        return (Class) cached;
    }

    /**
     * Parses owner key, name, parameter keys and return key from the decoded spec, finds a method
     * whose name, return type and parameter list all match exactly, and caches it in the slot.
     */
    private static Method resolveMethod(long v)
    {
        int index = decodeIndex(v);

        Object cached = resolvedCache[index];

        if (!(cached instanceof String)) {
            return (Method) cached;
        }

        String specification = stringCache[index];
        int cursor = 0;
        int delimiter = 0;

        delimiter = specification.indexOf(8, cursor);

        Class owner = resolveClass(Long.parseLong(specification.substring(cursor, delimiter), 36));

        cursor = delimiter + 1;
        delimiter = specification.indexOf(8, cursor);

        String name = specification.substring(cursor, delimiter);
        // Every type key, the last one included, must end with a code-8 separator: two separators
        // after the name's separator give elements 2, one parameter plus the return type, while a
        // missing final separator makes the count one short so the last key is never read.
        int elements = -1;
        int scan = delimiter;

        // Counts the parameter types plus the trailing return type.
        do {
            elements += 1;
            scan += 1;
        } while ((scan = specification.indexOf(8, scan)) > -1);

        // The last element is the return type, so the parameter array is one shorter; a
        // no-argument method gives elements 1 and an empty array.
        Class[] parameters = new Class[elements - 1];

        Class returnType = null;

        cursor = delimiter + 1;

        // Each key is resolved into returnType in turn and all but the last are also copied into
        // parameters, so after the loop returnType holds the final key's class.
        for (int i = 0; i < elements; i++) {
            delimiter = specification.indexOf(8, cursor);
            returnType = resolveClass(Long.parseLong(specification.substring(cursor, delimiter), 36));

            if (i < parameters.length) {
                parameters[i] = returnType;
            }

            cursor = delimiter + 1;
        }

        Class current = owner;

        // First pass: declared methods of the owner and each superclass up to java.lang.Object, so
        // class methods win over interface methods.
        for (;;) {
            Method found = findDeclaredMethod(current, name, returnType, parameters.length, parameters);

            if (found != null) {
                resolvedCache[index] = found;
                return found;
            }

            if (current.getName().equals("java.lang.Object")) {
                break;
            }

            current = current.getSuperclass();

            // When the chain ends at null, as for an interface owner, the pass stops after
            // resolving the class for a fixed key.
            if (current == null) {
                resolveClass(226751517310420L);
                break;
            }
        }

        // Second pass: the interfaces of the owner and of each superclass, searched depth first
        // through findMethod.
        current = owner;

        for (;;) {
            Class[] interfaces = current.getInterfaces();

            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Method found = findMethod(interfaces[i], name, returnType, parameters.length, parameters);

                    if (found != null) {
                        resolvedCache[index] = found;
                        return found;
                    }
                }
            }

            if (current.getName().equals("java.lang.Object")) {
                break;
            }

            current = current.getSuperclass();

            if (current == null) {
                current = resolveClass(226751517310420L);
            }
        }

        // No match in either pass ends in a RuntimeException listing owner, return type, name and
        // the comma-separated parameter types.
        StringBuffer buffer = new StringBuffer();

        buffer.append("NoSuchMethodException in ");
        buffer.append(owner.getName());
        buffer.append(' ');
        buffer.append(returnType.getName());
        buffer.append(' ');
        buffer.append(name);
        buffer.append('(');

        int i = 0;

        while (i < parameters.length) {
            buffer.append(parameters[i].getName());

            if (++i < parameters.length) {
                buffer.append(", ");
            }
        }

        buffer.append(')');
        throw new RuntimeException(buffer.toString());
    }

    /**
     * Returns the first declared method whose name, return type and every parameter type are
     * identical Class objects, or null; callers pass arguments.length as argumentCount, which
     * keeps the inner loop in bounds.
     */
    private static Method findDeclaredMethod(Class c, String name, Class returnType, int argumentCount, Class[] arguments)
    {
        Method[] members = c.getDeclaredMethods();

        for (int i = 0; i < members.length; i++) {
            Method member = members[i];

            if (!member.getName().equals(name)) {
                continue;
            }

            if (member.getReturnType() != returnType) {
                continue;
            }

            Class[] parameters = member.getParameterTypes();

            if (parameters.length != argumentCount) {
                continue;
            }

            boolean matches = true;

            for (int j = 0; j < argumentCount; j++) {
                if (parameters[j] != arguments[j]) {
                    matches = false;
                    break;
                }
            }

            if (matches) {
                return member;
            }
        }

        return null;
    }

    /**
     * Same search as findField: the type's own methods first, then its superinterfaces depth
     * first, leaving superclasses to the caller.
     */
    private static Method findMethod(Class c, String name, Class returnType, int argumentCount, Class[] arguments)
    {
        Method resolved = findDeclaredMethod(c, name, returnType, argumentCount, arguments);

        if (resolved != null) {
            return resolved;
        }

        Class[] interfaces = c.getInterfaces();

        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                resolved = findMethod(interfaces[i], name, returnType, argumentCount, arguments);

                if (resolved != null) {
                    return resolved;
                }
            }
        }

        return null;
    }

    // The first character of the operation selects a field accessor or a method invocation kind.
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String operation, MethodType type, long token)
    {
        Field field = null;
        Method method = null;
        MethodHandle handle;
        int operationCode = operation.charAt(0);

        try {
            // Codes 186 and 76 give an instance getter and setter, 75 and 216 a static getter and
            // setter, all built from the Field the key resolves to.
            if (operationCode == 186 || operationCode == 76 || operationCode == 75 || operationCode == 216) {
                field = resolveField(token);

                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldClass = field.getType();

                if (operationCode == 186) {
                    handle = lookup.findGetter(owner, name, fieldClass);
                } else if (operationCode == 76) {
                    handle = lookup.findSetter(owner, name, fieldClass);
                } else if (operationCode == 75) {
                    handle = lookup.findStaticGetter(owner, name, fieldClass);
                } else {
                    handle = lookup.findStaticSetter(owner, name, fieldClass);
                }
            } else {
                // Any other code resolves a method: 70 links a virtual call, 118 a static call,
                // and every other code findSpecial with the owner as the special caller.
                method = resolveMethod(token);

                Class owner = method.getDeclaringClass();
                String name = method.getName();
                // The handle type is rebuilt from the reflected return and parameter types.
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

                if (operationCode == 70) {
                    handle = lookup.findVirtual(owner, name, methodType);
                } else if (operationCode == 118) {
                    handle = lookup.findStatic(owner, name, methodType);
                } else {
                    handle = lookup.findSpecial(owner, name, methodType, owner);
                }
            }

            // The call site's last parameter is the long key, so dropArguments adds it as an
            // ignored trailing parameter; for example a getter of type (Object)Object fits a site
            // (Object, long).
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[] {long.class});

        } catch (Exception exception) {
            // Any failure becomes a RuntimeException naming the exception class, the member being
            // linked or " null " if resolution itself failed, and the original text.
            StringBuilder message = new StringBuilder();
            message.append(exception.getClass().getName());
            message.append(" : ");
            message.append(field != null ? field.toString() : method != null ? method.toString() : " null ");
            message.append(" : ");
            message.append(exception.toString());
            throw new RuntimeException(message.toString());
        }
    }

    /**
     * Runs on a site's first call with all call arguments collected into arguments, whose last
     * element must be the boxed long key.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String operation, MethodType type, Object[] arguments)
    {
        try {
            MethodHandle handle = createHandle(lookup, callSite, operation, type, ((Long) arguments[arguments.length - 1]).longValue());
            // Relinks the site before serving this call, so later calls go straight to the member
            // handle; this first call is served by spreading the same arguments into the handle.
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable undeclared) {
            // Any Throwable, checked ones included, leaves unchanged through rethrowUnchecked.
            throw rethrowUnchecked(undeclared);
        }
    }

    /**
     * Returns an unlinked MutableCallSite of the given type whose first invocation runs bootstrap.
     */
    private static CallSite createCallSite(MethodHandles.Lookup lookup, String operation, MethodType type)
    {
        MutableCallSite callSite = new MutableCallSite(type);

        try {
            // asCollector gathers the site's own arguments into the trailing Object[], and
            // insertArguments binds the lookup, the site itself, the operation and the type in
            // front of them.
            MethodHandle bootstrap = MethodHandles.insertArguments(
                bootstrapHandle().asCollector(Object[].class, type.parameterCount()),
                0,
                new Object[] {lookup, callSite, operation, type}
            );

            // explicitCastArguments adapts the collector's Object parameters and result to the
            // site's exact types, boxing primitives such as the long key.
            callSite.setTarget(MethodHandles.explicitCastArguments(bootstrap, type));

            return callSite;
        } catch (Exception exception) {
            StringBuilder message = new StringBuilder();
            message.append("");
            message.append(" : ");
            message.append(operation);
            message.append(" : ");
            message.append(type.toString());

            throw new RuntimeException(message.toString(), exception);
        }
    }

    /**
     * With no other bound, T is inferred as RuntimeException at each call, and the erased cast
     * lets any Throwable leave undeclared; it never returns, so callers write throw before the
     * call.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable)
        throws T
    {
        throw (T) throwable;
    }

    /**
     * Memoizes one lazily built object per cell index, or the LinkageError from building it, so a
     * failure is rethrown on every later request instead of being retried.
     */
    private static final class CallLinkage
    {
        /**
         * Cell 0 holds the bootstrap handle, cells 1 and 3 the two text call sites, and cell 2 the
         * call-site factory handle.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int index, Object value, LinkageError error)
        {
            // compareAndSet lets only the first of racing threads store a result; every caller
            // then returns the stored one, even if its own attempt differed.
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return cells.get(index);
        }

        Object get()
        {
            if (error != null) {
                throw error;
            }

            return value;
        }

        /**
         * Invokes a call-site factory and checks that it returned a CallSite whose target type
         * equals args[2], the requested type; an Error propagates as is, and any other Throwable
         * is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args)
        {
            try {
                Object result = bootstrap.invokeWithArguments(args);

                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a handle with at least two parameters and a Lookup first, invokes it, and
         * passes the result through an identity handle for the class in args[2], which casts it to
         * that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args)
        {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError: a LinkageError cause is returned
         * as is, then IllegalAccessError, NoSuchMethodError or NoSuchFieldError by exception type,
         * and IncompatibleClassChangeError otherwise.
         */
        static LinkageError failure(ReflectiveOperationException exception)
        {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }

            LinkageError resolved = new IncompatibleClassChangeError(exception.getMessage());

            if (exception instanceof IllegalAccessException) {
                resolved = new IllegalAccessError(exception.getMessage());
            }

            if (exception instanceof NoSuchMethodException) {
                resolved = new NoSuchMethodError(exception.getMessage());
            }

            if (exception instanceof NoSuchFieldException) {
                resolved = new NoSuchFieldError(exception.getMessage());
            }

            // The new error's cause is the original's cause when present, else the exception
            // itself.
            resolved.initCause(exception.getCause() == null ? exception : exception.getCause());
            return resolved;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, used by the text accessors for anything
         * thrown by invokeExact.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable)
            throws T
        {
            throw (T) throwable;
        }
    }

    /**
     * Looks up, once and in cell 0, a static method of GameApp with bootstrapType, and rethrows
     * the stored error on every call if that lookup failed.
     */
    private static MethodHandle bootstrapHandle()
    {
        CallLinkage local = CallLinkage.cells.get(0);

        if (local == null) {
            try {
                local = CallLinkage.keep(0, MethodHandles.lookup().findStatic(GameApp.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                local = CallLinkage.keep(0, null, CallLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                local = CallLinkage.keep(0, null, linkageError);
            }
        }

        return (MethodHandle) local.get();
    }

    /**
     * Matches bootstrap's parameters (lookup, site, operation, type and the collected arguments)
     * and its Object result.
     */
    private static MethodType bootstrapType()
    {
        Class[] types = new Class[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, types);
    }

    /**
     * Builds, once, a call site of type (int, long)String through the factory handle, keeps it in
     * cell 1, then calls its current target with the index and key.
     */
    private static String firstMapText(int index, long token)
    {
        CallLinkage local = CallLinkage.cells.get(1);

        if (local == null) {
            try {
                local = CallLinkage.keep(1, CallLinkage.site(callSiteFactoryHandle(), new Object[] {MethodHandles.lookup(), "", textSiteType()}), null);
            } catch (LinkageError linkageError) {
                local = CallLinkage.keep(1, null, linkageError);
            }
        }

        try {
            // invokeExact needs exactly (int, long)String, which the int and long parameters and
            // the String cast supply; any other shape throws WrongMethodTypeException.
            return (String) ((CallSite) local.get()).getTarget().invokeExact(index, token);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Cell 2 caches a static method of GameApp with callSiteFactoryType; both text accessors share
     * it.
     */
    private static MethodHandle callSiteFactoryHandle()
    {
        CallLinkage local = CallLinkage.cells.get(2);

        if (local == null) {
            try {
                local = CallLinkage.keep(2, MethodHandles.lookup().findStatic(GameApp.class, "", callSiteFactoryType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                local = CallLinkage.keep(2, null, CallLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                local = CallLinkage.keep(2, null, linkageError);
            }
        }

        return (MethodHandle) local.get();
    }

    /**
     * Lookup, name and MethodType returning CallSite, the shape CallLinkage.site calls with its
     * three arguments before comparing the third with the target type.
     */
    private static MethodType callSiteFactoryType()
    {
        Class[] types = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType textSiteType()
    {
        Class[] types = new Class[] {int.class, long.class};
        return MethodType.methodType(String.class, types);
    }

    /**
     * Same as firstMapText but with its own call site in cell 3, so the two sites are linked and
     * relinked independently.
     */
    private static String secondMapText(int index, long token)
    {
        CallLinkage local = CallLinkage.cells.get(3);

        if (local == null) {
            try {
                local = CallLinkage.keep(3, CallLinkage.site(callSiteFactoryHandle(), new Object[] {MethodHandles.lookup(), "", textSiteType()}), null);
            } catch (LinkageError linkageError) {
                local = CallLinkage.keep(3, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) local.get()).getTarget().invokeExact(index, token);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }
}
