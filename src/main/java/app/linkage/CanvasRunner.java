/*
 * Attaches an LWJGL display to a canvas on a worker thread and starts the canvas loop, exiting the
 * process if setup throws a GameException. The rest of the class resolves classes, fields and
 * methods from packed long keys through one shared slot table. decodeSlot takes the slot from the
 * key's top bits and unmasks that slot's stored string once. resolveClass, resolveField and
 * resolveMethod then parse the unmasked string and write the reflective result back into the same
 * slot. bootstrap builds mutable call sites whose first call goes through linkAndInvoke, which
 * makes a member handle with makeHandle, relinks the site and invokes. LinkageCell lazily holds
 * the handles and call site that this linking needs.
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

import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.Display;

/**
 * Meant to be run once on its own thread, because run ends with the canvas loop and may end the
 * whole process.
 */
class CanvasRunner implements Runnable
{
    /**
     * The canvas the display is attached to.
     */
    final CanvasPanel c;

    /**
     * Resolved classes, fields and methods by slot, or their encoded descriptors until resolved.
     */
    private static final Object[] resolvedCache = new Object[5];

    /**
     * Decoded descriptors by slot.
     */
    private static final String[] decodedNames = new String[5];

    /**
     * Create the canvas runner.
     */
    CanvasRunner(final CanvasPanel c)
    {
        // The canvas serves as the display's parent and as the route to the owner that is told
        // when attachment is done.
        this.c = c;
    }

    /**
     * Attaches the display to the canvas and starts it.
     */
    @Override
    public void run()
    {
        // Any GameException from input setup, attaching or starting the loop reaches the one
        // handler below.
        try
        {
            // Input setup runs before the display is reparented.
            InputEvent2.initialize();
            try
            {
                // Makes LWJGL render into this canvas component rather than into a window of its
                // own.
                Display.setParent(c);
            }
            catch (final LWJGLException e)
            {
                // Wraps the LWJGL failure in a GameException so it reaches the same handler. The
                // message text comes from the linked string call site.
                throw new GameException(linkedString(5785, 284325974515991L), e);
            }

            // The owner is notified only after setParent has succeeded, and before the loop
            // starts.
            c.owner.onDisplayAttached();
            CanvasPanel.startLoop(c);
        }
        catch (final GameException e)
        {
            e.printStackTrace();
            // Exits with status 0 even though setup failed.
            System.exit(0);
        }
    }

    /**
     * Resolves the field of the given slot, searching superclasses and interfaces.
     */
    private static Field resolveField(long key)
    {
        // decodeSlot returns the slot and, on first use, also fills decodedNames for it.
        final int slot = CanvasRunner.decodeSlot(key);
        final Object cached = CanvasRunner.resolvedCache[slot];

        // A String in the cache means the slot is unresolved. On success the Field replaces it, so
        // later calls skip parsing and searching.
        if (cached instanceof String)
        {
            final String descriptor = CanvasRunner.decodedNames[slot];
            // Descriptor layout: owner key, char 8, field name, char 8, type key, with keys in
            // base 36. For example, "a\bfoo\bb" gives owner key 10, name "foo" and type key 11.
            int start = descriptor.indexOf(8);
            final Class owner = CanvasRunner.resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
            start++;
            int end = descriptor.indexOf(8, start);
            final String fieldName = descriptor.substring(start, end);
            end++;
            final Class fieldType = CanvasRunner.resolveClass(Long.parseLong(descriptor.substring(end), 36));
            Class current = owner;

            // Each round checks the class's own declared fields, then its interfaces recursively,
            // then moves to the superclass.
            while (true)
            {
                final Field field = CanvasRunner.findDeclaredField(current, fieldName, fieldType);

                if (field != null)
                {
                    CanvasRunner.resolvedCache[slot] = field;
                    return field;
                }

                final Class[] interfaces = current.getInterfaces();

                if (interfaces != null)
                {
                    for (int i = 0; i < interfaces.length; ++i)
                    {
                        final Field inherited = CanvasRunner.findFieldRecursive(interfaces[i], fieldName, fieldType);

                        if (inherited != null)
                        {
                            CanvasRunner.resolvedCache[slot] = inherited;
                            return inherited;
                        }
                    }
                }

                // Reaching Object without a match throws. The message names the owner, the field
                // type and the field name.
                if (current.getName().equals("java.lang.Object"))
                {
                    final StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(message.toString());
                }

                current = current.getSuperclass();

                // When getSuperclass returns null, as for an interface, the walk goes on from the
                // class resolved by a fixed key.
                if (current == null)
                {
                    current = CanvasRunner.resolveClass(215332580358708L);
                }
            }
        }

        // A non-String slot is taken as already resolved. The key must therefore belong to a field
        // slot, or this cast throws ClassCastException.
        return (Field) cached;
    }

    /**
     * Finds a declared field in the class or, failing that, in its interfaces.
     */
    private static Field findFieldRecursive(final Class owner, final String name, final Class type)
    {
        final Field field;

        // Searches depth first: the class's own fields come before any interface, and interfaces
        // are visited in getInterfaces order. Superclasses are not visited. Returns null if
        // nothing matches.
        if ((field = CanvasRunner.findDeclaredField(owner, name, type)) != null)
        {
            return field;
        }
        else
        {
            final Class[] interfaces;

            if ((interfaces = owner.getInterfaces()) != null)
            {
                for (int i = 0; i < interfaces.length; ++i)
                {
                    final Field inherited;

                    if ((inherited = CanvasRunner.findFieldRecursive(interfaces[i], name, type)) != null)
                    {
                        return inherited;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Finds a declared method in the class or, failing that, in its interfaces.
     */
    private static Method findMethodRecursive(final Class owner, final String name, final Class returnType, final int parameterCount, final Class[] parameterTypes)
    {
        final Method method;

        // Same search order as findFieldRecursive, but matching on method name, return type and
        // exact parameter types.
        if ((method = CanvasRunner.findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes)) != null)
        {
            return method;
        }
        else
        {
            final Class[] interfaces;

            if ((interfaces = owner.getInterfaces()) != null)
            {
                for (int i = 0; i < interfaces.length; ++i)
                {
                    final Method inherited;

                    if ((inherited = CanvasRunner.findMethodRecursive(interfaces[i], name, returnType, parameterCount, parameterTypes)) != null)
                    {
                        return inherited;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Resolves the class of the given slot.
     */
    private static Class resolveClass(long key)
    {
        // The slot must hold either a class-name String or an already resolved Class.
        final int slot = CanvasRunner.decodeSlot(key);

        Object cached = CanvasRunner.resolvedCache[slot];

        Class resolved;

        try
        {
            if (cached instanceof String)
            {
                // Class.forName cannot load primitive types. A primitive therefore has to be
                // seeded as a Class, as initTable does for slot 1.
                resolved = Class.forName(CanvasRunner.decodedNames[slot]);

                CanvasRunner.resolvedCache[slot] = resolved;

                return resolved;
            }
        }
        catch (Exception e)
        {
            // Any lookup failure, such as ClassNotFoundException, becomes a RuntimeException
            // carrying only the original's toString, without the cause.
            throw new RuntimeException(e.toString());
        }

        // A seeded or earlier resolved Class is returned without calling forName.
        resolved = (Class) cached;
        return resolved;
    }

    /**
     * Resolves the method of the given slot, searching superclasses and interfaces.
     */
    private static Method resolveMethod(long key)
    {
        final int slot = CanvasRunner.decodeSlot(key);

        final Object cached = CanvasRunner.resolvedCache[slot];

        if (cached instanceof String)
        {
            final String descriptor = CanvasRunner.decodedNames[slot];
            // Descriptor layout: owner key, char 8, name, char 8, then each type key followed by
            // char 8. The last type is the return type.
            int start = descriptor.indexOf(8);
            final Class owner = CanvasRunner.resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
            start++;

            final int nameEnd = descriptor.indexOf(8, start);
            final String methodName = descriptor.substring(start, nameEnd);
            int typeCount = -1;
            int position = nameEnd;

            // typeCount ends equal to the number of separators after the name. For "a\bm\bb\bc\b",
            // the separators at indexes 5 and 7 give typeCount 2, so there is one parameter type,
            // b, and the return type is c.
            do
            {
                ++typeCount;
            }
            while ((position = descriptor.indexOf(8, ++position)) > -1);

            // the last type of the descriptor is the return type, the rest are parameters
            final int parameterCount = typeCount - 1;
            final Class[] parameterTypes = new Class[parameterCount];
            Class returnType = null;
            int typeStart = nameEnd + 1;

            // Each type key is resolved in order. returnType is overwritten each time, so after
            // the loop it holds the last type.
            for (int i = 0; i < typeCount; ++i)
            {
                final int typeEnd = descriptor.indexOf(8, typeStart);
                returnType = CanvasRunner.resolveClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36));

                if (i < parameterCount)
                {
                    parameterTypes[i] = returnType;
                }

                typeStart = typeEnd + 1;
            }

            // First pass: only declared methods, walking from the owner up the superclass chain. A
            // class method therefore wins over any interface method.
            Class current = owner;

            while (true)
            {
                final Method method = CanvasRunner.findDeclaredMethod(current, methodName, returnType, parameterCount, parameterTypes);

                if (method != null)
                {
                    CanvasRunner.resolvedCache[slot] = method;
                    return method;
                }

                if (current.getName().equals("java.lang.Object"))
                {
                    break;
                }

                // A null superclass ends the class pass.
                if ((current = current.getSuperclass()) == null)
                {
                    CanvasRunner.resolveClass(215332580358708L);
                    break;
                }
            }

            // Second pass: for the owner and each superclass in turn, its interfaces are searched
            // recursively.
            current = owner;

            while (true)
            {
                final Class[] interfaces;

                if ((interfaces = current.getInterfaces()) != null)
                {
                    for (int i = 0; i < interfaces.length; ++i)
                    {
                        final Method method = CanvasRunner.findMethodRecursive(interfaces[i], methodName, returnType, parameterCount, parameterTypes);

                        if (method != null)
                        {
                            CanvasRunner.resolvedCache[slot] = method;
                            return method;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object"))
                {
                    break;
                }

                if ((current = current.getSuperclass()) == null)
                {
                    // Continues from the class resolved by the fixed key when the chain ends
                    // without reaching Object.
                    current = CanvasRunner.resolveClass(215332580358708L);
                }
            }

            // Builds a message such as "NoSuchMethodException in Owner R m(P1, P2)" when neither
            // pass finds the method.
            final StringBuffer message;
            (message = new StringBuffer()).append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            int i = 0;

            while (i < parameterCount)
            {
                message.append(parameterTypes[i].getName());

                // Puts a separator only between parameters, so an empty list prints as "()".
                if (++i < parameterCount)
                {
                    message.append(", ");
                }
            }

            message.append(')');
            throw new RuntimeException(message.toString());
        }

        // Assumes the slot belongs to a method, just as resolveField assumes a field slot.
        return (Method) cached;
    }

    /**
     * Creates the handle for the member a call site refers to.
     */
    private static MethodHandle makeHandle(final MethodHandles.Lookup lookup, final MutableCallSite site, final String name, final MethodType type, final long key)
    {
        // The first character of the call site name selects the access kind. Values 248, 250, 74
        // and 72 pick a field getter, setter, static getter and static setter. Among methods, 217
        // picks virtual, 243 picks static, and any other value picks a special call with the owner
        // as caller.
        final char kind = name.charAt(0);
        Field field = null;
        Method method = null;

        try
        {
            final MethodHandle handle;
            Class owner;

            if (kind != 248 && kind != 250 && kind != 74 && kind != 72)
            {
                method = CanvasRunner.resolveMethod(key);
                owner = method.getDeclaringClass();
                final String methodName = method.getName();
                final MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

                if (kind == 217)
                {
                    handle = lookup.findVirtual(owner, methodName, methodType);
                }
                else if (kind == 243)
                {
                    handle = lookup.findStatic(owner, methodName, methodType);
                }
                else
                {
                    // findSpecial uses the declaring class itself as the special caller. The
                    // lookup must therefore have private access to that class.
                    handle = lookup.findSpecial(owner, methodName, methodType, owner);
                }
            }
            else
            {
                field = CanvasRunner.resolveField(key);
                owner = field.getDeclaringClass();
                final String fieldName = field.getName();
                final Class fieldType = field.getType();

                if (kind == 248)
                {
                    handle = lookup.findGetter(owner, fieldName, fieldType);
                }
                else if (kind == 250)
                {
                    handle = lookup.findSetter(owner, fieldName, fieldType);
                }
                else if (kind == 74)
                {
                    handle = lookup.findStaticGetter(owner, fieldName, fieldType);
                }
                else
                {
                    handle = lookup.findStaticSetter(owner, fieldName, fieldType);
                }
            }

            // Every site type ends with the long key that the member does not take, so an ignored
            // long parameter is added at the end. For example, a member handle (Object,int)
            // becomes (Object,int,long) for a site of that type.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
        }
        catch (final Exception e)
        {
            // The message names whichever member was resolved before the failure, or " null " if
            // resolution itself failed.
            final StringBuilder message;
            (message = new StringBuilder()).append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }

    /**
     * Creates a call site.
     */
    private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type)
    {
        // The site starts with a target that routes its first call into the linking handle from
        // invokeBootstrap.
        final MutableCallSite site = new MutableCallSite(type);

        try
        {
            // Gathers all of the site's own arguments into one Object[]. For a site
            // (String,int,long), three values are packed into an Object[3].
            final MethodHandle collector = CanvasRunner.invokeBootstrap().asCollector(Object[].class, type.parameterCount());
            // Binds lookup, site, name and type as the leading arguments, so only the site's own
            // parameters remain.
            final MethodHandle bound = MethodHandles.insertArguments(collector, 0, lookup, site, name, type);
            // explicitCastArguments adapts boxing and the Object return to the site's exact type,
            // which setTarget requires.
            site.setTarget(MethodHandles.explicitCastArguments(bound, type));
            return site;
        }
        catch (final Exception e)
        {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    /**
     * Links the call site to its member and invokes it.
     */
    private static Object linkAndInvoke(final MethodHandles.Lookup lookup, final MutableCallSite site, final String name, final MethodType type, final Object[] arguments)
    {
        try
        {
            // The key is the last argument, boxed into a Long by the collector. Every linked
            // site's type must therefore end with long.
            final MethodHandle handle = CanvasRunner.makeHandle(lookup, site, name, type, ((Long) arguments[arguments.length - 1]).longValue());

            // Relinks the site, so later calls go straight to the member handle instead of through
            // this method.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // Spreads the array back into positional arguments for this first call. The trailing
            // key is passed too and dropped by the handle.
            return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        }
        catch (Throwable t)
        {
            // Rethrows checked throwables from the target unchanged, not wrapped.
            throw CanvasRunner.rethrow(t);
        }
    }

    /**
     * Finds a field declared by the class with the given name and type.
     */
    private static Field findDeclaredField(final Class owner, final String name, final Class type)
    {
        // Only fields the class itself declares are checked, and the field type must be the
        // identical Class object.
        final Field[] fields = owner.getDeclaredFields();

        for (final Field field : fields)
        {
            if (field.getName().equals(name) && field.getType() == type)
            {
                return field;
            }
        }

        return null;
    }

    /**
     * Fills the table with its encoded entries.
     */
    private static void initTable()
    {
        // Seeds each slot. Slot 1 is already a Class, so resolveClass returns the primitive int
        // directly and decodeSlot has nothing to unmask. The other slots start as strings, so
        // decodeSlot unmasks them on first use.
        Object[] table;
        (table = CanvasRunner.resolvedCache)[0] = "";

        table[1] = Integer.TYPE;
        CanvasRunner.decodedNames[1] = "java/lang/Integer";
        table[2] = "";
        table[3] = "";
        table[4] = "";
    }

    static
    {
        // Runs when the class initializes, so the table is filled before run, bootstrap or any
        // resolver can use it.
        CanvasRunner.initTable();
    }

    /**
     * Finds a method declared by the class with the given name, return type and parameter types.
     */
    private static Method findDeclaredMethod(final Class owner, final String name, final Class returnType, final int parameterCount, final Class[] parameterTypes)
    {
        // Matches on name, identical return type, equal parameter count and each parameter type by
        // identity. Returns the first match in getDeclaredMethods order.
        final Method[] methods = owner.getDeclaredMethods();

        for (final Method method : methods)
        {
            if (method.getName().equals(name) && method.getReturnType() == returnType)
            {
                final Class[] types;
                if ((types = method.getParameterTypes()).length == parameterCount)
                {
                    // Returns only once all parameterCount types have compared equal. A mismatch
                    // breaks out and goes on to the next method.
                    for (int i = 0; ; ++i)
                    {
                        if (i >= parameterCount)
                        {
                            return method;
                        }

                        if (types[i] != parameterTypes[i])
                        {
                            break;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the slot of the key, decoding the slot's descriptor on first use.
     */
    private static int decodeSlot(long key)
    {
        // The slot is the key's top 18 bits. With five-entry tables it must come out between 0 and
        // 4; for example, key 2L << 46 gives slot 2.
        int slot = (int) (key >>> 46);

        Object encoded;

        // An already unmasked slot returns at once, so each slot is unmasked at most once.
        if (CanvasRunner.decodedNames[slot] != null)
        {
            return slot;
        }
        else if (!((encoded = CanvasRunner.resolvedCache[slot]) instanceof String))
        {
            return slot;
        }
        else
        {
            byte shift = 57;

            // Bits 42 to 47 select a shift from a fixed table. Value 63 has no case and keeps the
            // default of 57.
            switch ((int) (key >>> 42 & 63L))
            {
                case 0:
                    shift = 58;
                    break;
                case 1:
                    shift = 27;
                    break;
                case 2:
                    shift = 48;
                    break;
                case 3:
                    shift = 17;
                    break;
                case 4:
                    shift = 33;
                    break;
                case 5:
                    shift = 47;
                    break;
                case 6:
                    shift = 24;
                    break;
                case 7:
                    shift = 46;
                    break;
                case 8:
                    shift = 39;
                    break;
                case 9:
                    shift = 55;
                    break;
                case 10:
                    shift = 8;
                    break;
                case 11:
                    shift = 25;
                    break;
                case 12:
                    shift = 29;
                    break;
                case 13:
                    shift = 43;
                    break;
                case 14:
                    shift = 56;
                    break;
                case 15:
                    shift = 49;
                    break;
                case 16:
                    shift = 60;
                    break;
                case 17:
                    shift = 15;
                    break;
                case 18:
                    shift = 51;
                    break;
                case 19:
                    shift = 5;
                    break;
                case 20:
                    shift = 50;
                    break;
                case 21:
                    shift = 22;
                    break;
                case 22:
                    shift = 26;
                    break;
                case 23:
                    shift = 1;
                    break;
                case 24:
                    shift = 10;
                    break;
                case 25:
                    shift = 19;
                    break;
                case 26:
                    shift = 16;
                    break;
                case 27:
                    shift = 38;
                    break;
                case 28:
                    shift = 45;
                    break;
                case 29:
                    shift = 61;
                    break;
                case 30:
                    shift = 30;
                    break;
                case 31:
                    shift = 28;
                    break;
                case 32:
                    shift = 63;
                    break;
                case 33:
                    shift = 21;
                    break;
                case 34:
                    shift = 54;
                    break;
                case 35:
                    shift = 23;
                    break;
                case 36:
                    shift = 32;
                    break;
                case 37:
                    shift = 37;
                    break;
                case 38:
                    shift = 36;
                    break;
                case 39:
                    shift = 2;
                    break;
                case 40:
                    shift = 34;
                    break;
                case 41:
                    shift = 0;
                    break;
                case 42:
                    shift = 11;
                    break;
                case 43:
                    shift = 41;
                    break;
                case 44:
                    shift = 14;
                    break;
                case 45:
                    shift = 53;
                    break;
                case 46:
                    shift = 35;
                    break;
                case 47:
                    shift = 18;
                    break;
                case 48:
                    shift = 3;
                    break;
                case 49:
                    shift = 12;
                    break;
                case 50:
                    shift = 7;
                    break;
                case 51:
                    shift = 59;
                    break;
                case 52:
                    shift = 20;
                    break;
                case 53:
                    shift = 44;
                    break;
                case 54:
                    shift = 40;
                    break;
                case 55:
                    shift = 13;
                    break;
                case 56:
                    shift = 42;
                    break;
                case 57:
                    shift = 4;
                    break;
                case 58:
                    shift = 6;
                    break;
                case 59:
                    shift = 9;
                    break;
                case 60:
                    shift = 52;
                    break;
                case 61:
                    shift = 31;
                    break;
                case 62:
                    shift = 62;
            }

            final int[] mask = new int[6];

            int i;

            // Builds six mask values from the key's low 42 bits, seven bits each with the most
            // significant group first. The shift is subtracted and negatives are wrapped into 0 to
            // 127; for example, group 10 with shift 17 gives -7 + 128 = 121.
            for (i = 0; i < mask.length; ++i)
            {
                int value;

                if ((value = (int) (key >>> 7 * (5 - i) & 127L) - shift) < 0)
                {
                    value += 128;
                }

                mask[i] = value;
            }

            final char[] chars = ((String) encoded).toCharArray();

            for (i = 0; i < chars.length; ++i)
            {
                final int value;

                // A zero mask value stops unmasking at that character, leaving the rest of the
                // string as stored.
                if ((value = mask[i % mask.length]) == 0)
                {
                    break;
                }

                // XOR with the mask value cycling every six characters.
                chars[i] = (char) (chars[i] ^ value);
            }

            // Stored so that later calls for this slot return early.
            CanvasRunner.decodedNames[slot] = new String(chars);
            return slot;
        }
    }

    /**
     * The unchecked cast is erased, so the throwable is thrown as is, even when checked. The
     * RuntimeException return type lets callers write "throw rethrow(t)" so the compiler sees the
     * path end.
     */
    @SuppressWarnings({"unchecked"})
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T
    {
        throw (T) thrown;
    }

    private static String linkedString(final int index, final long key)
    {
        // Cell 0 lazily holds the call site of type (int,long)String. Later calls reuse it instead
        // of bootstrapping again.
        LinkageCell linked = LinkageCell.cells.get(0);

        if (linked == null)
        {
            try
            {
                linked = LinkageCell.keep(0, LinkageCell.site(CanvasRunner.linkedStringBootstrap(), MethodHandles.lookup(), "", CanvasRunner.linkedStringType()), null);
            }
            catch (LinkageError e)
            {
                // A LinkageError is stored in the cell, so every later call rethrows the same
                // error rather than retrying.
                linked = LinkageCell.keep(0, null, e);
            }
        }

        try
        {
            // invokeExact needs the exact (int,long)String type. The arguments and the cast match
            // linkedStringType for that reason.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (final Throwable t)
        {
            throw LinkageCell.pass(t);
        }
    }

    private static MethodHandle linkedStringBootstrap()
    {
        // Cell 1 caches the handle to the bootstrap of type (Lookup,String,MethodType)CallSite.
        LinkageCell linked = LinkageCell.cells.get(1);

        if (linked == null)
        {
            try
            {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(CanvasRunner.class, "", CanvasRunner.bootstrapType()), null);
            }
            catch (ReflectiveOperationException e)
            {
                // A reflective lookup failure is turned into the matching LinkageError before it
                // is stored.
                linked = LinkageCell.keep(1, null, LinkageCell.failure(e));
            }
            catch (LinkageError e)
            {
                linked = LinkageCell.keep(1, null, e);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * The standard call site bootstrap shape: lookup, name and type in, CallSite out.
     */
    private static MethodType bootstrapType()
    {
        final Class<?>[] parameters;
        (parameters = new Class<?>[3])[0] = MethodHandles.Lookup.class;

        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Matches the call in linkedString, an int index and a long key in, a String out.
     */
    private static MethodType linkedStringType()
    {
        final Class<?>[] parameters;
        (parameters = new Class<?>[2])[0] = Integer.TYPE;

        parameters[1] = Long.TYPE;
        return MethodType.methodType(String.class, parameters);
    }

    private static MethodHandle invokeBootstrap()
    {
        // Cell 2 caches the linking handle that bootstrap collects arguments into.
        LinkageCell linked = LinkageCell.cells.get(2);

        if (linked == null)
        {
            try
            {
                linked = LinkageCell.keep(2, MethodHandles.lookup().findStatic(CanvasRunner.class, "", CanvasRunner.invokeBootstrapType()), null);
            }
            catch (ReflectiveOperationException e)
            {
                linked = LinkageCell.keep(2, null, LinkageCell.failure(e));
            }
            catch (LinkageError e)
            {
                linked = LinkageCell.keep(2, null, e);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType invokeBootstrapType()
    {
        // Same shape as linkAndInvoke: lookup, site, name, type and the collected arguments.
        final Class<?>[] parameters;
        (parameters = new Class<?>[5])[0] = MethodHandles.Lookup.class;

        parameters[1] = MutableCallSite.class;
        parameters[2] = String.class;
        parameters[3] = MethodType.class;
        parameters[4] = Object[].class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Runtime helper class
     */
    private static final class LinkageCell
    {
        /**
         * Three cells: 0 for the string call site, 1 for its bootstrap handle, 2 for the linking
         * handle. A null entry means not yet created.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        LinkageCell(final Object value, final LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(final int cell, final Object value, final LinkageError error)
        {
            // If threads race, the first stored cell wins. Returning the array's current entry
            // lets every thread use that same cell.
            LinkageCell.cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return LinkageCell.cells.get(cell);
        }

        Object get()
        {
            // A stored error is thrown on every get, so failed linking stays failed.
            if (this.error != null)
            {
                throw this.error;
            }
            else
            {
                return this.value;
            }
        }

        static Object site(final MethodHandle bootstrap, final Object... arguments)
        {
            try
            {
                final Object made;

                // The result must be a CallSite whose target type equals arguments[2], the
                // MethodType passed after lookup and name.
                if (!((made = bootstrap.invokeWithArguments(arguments)) instanceof CallSite))
                {
                    throw new ClassCastException();
                }
                else if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                {
                    throw new WrongMethodTypeException();
                }
                else
                {
                    return made;
                }
            }
            catch (Error error)
            {
                // Errors pass through unchanged, and any other throwable is wrapped in a
                // BootstrapMethodError.
                throw error;
            }
            catch (Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments)
        {
            try
            {
                MethodHandle handle;

                // Requires a bootstrap with at least two parameters whose first is a Lookup.
                if ((handle = bootstrap).type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class)
                {
                    throw new BootstrapMethodError();
                }
                else
                {
                    // The identity handle of the class in arguments[2] checks that the bootstrap's
                    // result has that type.
                    handle = MethodHandles.identity((Class<?>) arguments[2]);
                    return handle.invoke(bootstrap.invokeWithArguments(arguments));
                }
            }
            catch (Error error)
            {
                throw error;
            }
            catch (Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(final ReflectiveOperationException thrown)
        {
            // A LinkageError cause is returned as is. Otherwise the exception type picks the
            // error: IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or
            // IncompatibleClassChangeError by default.
            if (thrown.getCause() instanceof LinkageError)
            {
                return (LinkageError) thrown.getCause();
            }
            else
            {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());

                if (thrown instanceof IllegalAccessException)
                {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof java.lang.NoSuchMethodException)
                {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException)
                {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                (error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                // The new error's cause is the original's cause if it has one, otherwise the
                // original exception.
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T
        {
            // Same erased-cast rethrow as in the outer class, keeping checked throwables
            // unwrapped.
            throw (T) thrown;
        }
    }
}
