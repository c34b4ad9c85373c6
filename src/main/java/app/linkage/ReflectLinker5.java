/*
 * Sends the sink a message made of two decoded text pieces around the remaining count out of 10,
 * and holds the lazy linking machinery those texts come from. Each text accessor caches a call
 * site in a LinkageCell slot. The site's first call goes through bootstrapInvoke, which reads the
 * trailing long key, resolves a Method or Field from the encoded tables, rebinds the site to a
 * direct handle and invokes it. The cells and names tables are filled by initTables and then
 * replaced in place: names gains decoded strings and cells gains resolved Class, Field or Method
 * objects, which are cached after first resolution.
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

class ReflectLinker5 implements EventListener
{

    @Override
    public void accept(Event event)
    {
        // The middle value is 10 minus the stats count, so a count of 3 yields 7 and a count above
        // 10 yields a negative number; each decode is linked on its first use.
        sink.send(decodeText(2139, 312965254870531L) + (10 - AppController2.instance.stats().count()) + decodeText2(2140, 312965254870531L));
    }

    final Messenger sink;
    final Arena source;
    /**
     * Per-entry slots hold an encoded String until resolved, then the Class, Field or Method it
     * names; the array is sized 5 to match names.
     */
    private static final Object[] cells = new Object[5];
    /**
     * Decoded text for each entry, filled lazily by decodeEntry; a non-null value marks the entry
     * as already decoded.
     */
    private static final String names[] = new String[5];

    static
    {
        // The tables must be filled before any resolution runs, so this happens at class
        // initialization.
        initTables();
    }

    /**
     * The unchecked cast to the generic T lets a checked throwable escape without being declared;
     * the return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
    {
        throw (T) t;
    }

    private static String decodeText(int i, long l)
    {
        // Slot 0 of LinkageCell.cells caches this site; on a race, keep returns whichever cell was
        // stored first.
        int callSite = 0;
        LinkageCell program = LinkageCell.cells.get(callSite);
        if (program == null)
        {
            try
            {
                MethodHandle bootstrap = bootstrapHandle();
                Lookup lookup = MethodHandles.lookup();
                MethodType type = stringType();
                // site invokes the bootstrap with the lookup, name and (int,long)String type, and
                // checks that the returned site's target has that type.
                program = LinkageCell.keep(callSite, LinkageCell.site(bootstrap, lookup, "", type), null);
            }
            catch (LinkageError e)
            {
                // A linkage failure is cached too, so every later call rethrows the same error
                // from get().
                program = LinkageCell.keep(callSite, null, e);
            }
        }
        try
        {
            CallSite site = (CallSite) program.get();
            MethodHandle target = site.getTarget();
            // invokeExact needs the exact (int,long)String shape, which the cast and the site's
            // type supply; the first call relinks the site, and later calls go straight to the
            // resolved handle.
            String r = (String) target.invokeExact(i, l);
            return r;
        }
        catch (Throwable th)
        {
            // pass rethrows any throwable unchanged without declaring it.
            throw LinkageCell.pass(th);
        }
    }

    private static MethodHandle bootstrapHandle()
    {
        // Slot 1 caches the handle shared by both text accessors, so this lookup runs once.
        int callSite = 1;
        LinkageCell program = LinkageCell.cells.get(callSite);
        if (program == null)
        {
            try
            {
                Lookup lookup = MethodHandles.lookup();
                Class resolved = ReflectLinker5.class;
                String name = "";
                MethodType type = bootstrapType();
                // Looks up a static method of this class with the given name and the
                // (Lookup,String,MethodType)CallSite shape.
                program = LinkageCell.keep(callSite, lookup.findStatic(resolved, name, type), null);
            }
            catch (ReflectiveOperationException e)
            {
                // Reflective failures are turned into the matching LinkageError before caching, so
                // get() throws an Error.
                program = LinkageCell.keep(callSite, null, LinkageCell.failure(e));
            }
            catch (LinkageError e)
            {
                program = LinkageCell.keep(callSite, null, e);
            }
        }
        // get() rethrows a cached error here instead of returning a handle.
        MethodHandle r = (MethodHandle) program.get();
        return r;
    }

    private static MethodType bootstrapType()
    {
        Class parameters[] = new Class[]
        {
            MethodHandles.Lookup.class, String.class, MethodType.class
        };
        MethodType r = MethodType.methodType(CallSite.class, parameters);
        return r;
    }

    private static MethodType stringType()
    {
        Class parameters[] = new Class[]
        {
            int.class, long.class
        };
        MethodType r = MethodType.methodType(String.class, parameters);
        return r;
    }

    private static String decodeText2(int i, long l)
    {
        // Same steps as decodeText but cached in slot 2, giving a separate call site and so a
        // separate direct target.
        int callSite = 2;
        LinkageCell program = LinkageCell.cells.get(callSite);
        if (program == null)
        {
            try
            {
                MethodHandle bootstrap = bootstrapHandle();
                Lookup lookup = MethodHandles.lookup();
                MethodType type = stringType();
                program = LinkageCell.keep(callSite, LinkageCell.site(bootstrap, lookup, "", type), null);
            }
            catch (LinkageError e)
            {
                program = LinkageCell.keep(callSite, null, e);
            }
        }
        try
        {
            CallSite site = (CallSite) program.get();
            MethodHandle target = site.getTarget();
            String r = (String) target.invokeExact(i, l);
            return r;
        }
        catch (Throwable th)
        {
            throw LinkageCell.pass(th);
        }
    }

    private static MethodHandle bootstrapHandle2()
    {
        // Slot 3 caches the handle that bootstrap installs, wrapped, as each new site's initial
        // target.
        int callSite = 3;
        LinkageCell program = LinkageCell.cells.get(callSite);
        if (program == null)
        {
            try
            {
                Lookup lookup = MethodHandles.lookup();
                Class resolved = ReflectLinker5.class;
                String name = "";
                // invokeType matches bootstrapInvoke's parameters: lookup, site, name, type and
                // the collected arguments array.
                MethodType type = invokeType();
                program = LinkageCell.keep(callSite, lookup.findStatic(resolved, name, type), null);
            }
            catch (ReflectiveOperationException e)
            {
                program = LinkageCell.keep(callSite, null, LinkageCell.failure(e));
            }
            catch (LinkageError e)
            {
                program = LinkageCell.keep(callSite, null, e);
            }
        }
        MethodHandle r = (MethodHandle) program.get();
        return r;
    }

    private static MethodType invokeType()
    {
        Class parameters[] = new Class[]
        {
            MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class
        };
        MethodType r = MethodType.methodType(Object.class, parameters);
        return r;
    }

    private static void initTables()
    {
        Object entries[] = cells;
        String decoded[] = names;
        // The remaining slots start as encoded Strings that decodeEntry turns into names entries.
        entries[0] = "";
        // Slot 1 already holds a Class, so resolveClass returns it directly and decodeEntry skips
        // it.
        entries[1] = int.class;
        decoded[1] = "java/lang/Integer";
        entries[2] = "";
        entries[3] = "";
        entries[4] = "";
    }

    /**
     * Searches only the fields declared by owner itself, matching name and exact type by identity,
     * and returns null if none match.
     */
    private static Field findDeclaredField(Class owner, String name, Class fieldType)
    {
        Field fields[] = owner.getDeclaredFields();
        for (Field field : fields)
        {
            if (!field.getName().equals(name) || field.getType() != fieldType)
            {
                continue;
            }
            return field;
        }
        return null;
    }

    // Entry format: owner class key, field name and field type key, separated by '\b'.
    private static Field resolveField(long l)
    {
        // decodeEntry fills names[index] if needed; a non-String cell means the Field was resolved
        // earlier and is returned directly.
        int index = decodeEntry(l);
        Object entries[] = cells;
        Object entry = entries[index];
        if (!(entry instanceof String))
        {
            return (Field) entry;
        }
        String s = names[index];
        // For an entry a\bcount\bb, the owner key "a" parses in base 36 to 10 and the type key "b"
        // to 11; each is itself a table key passed to resolveClass.
        int start = s.indexOf('\b');
        Class owner = resolveClass(Long.parseLong(s.substring(0, start), 36));
        start++;
        int end = s.indexOf('\b', start);
        String name = s.substring(start, end);
        end++;
        Class fieldType = resolveClass(Long.parseLong(s.substring(end), 36));
        Class current = owner;
        while (true)
        {
            // Search order at each level is fields declared on current, then its interfaces
            // depth-first, then the superclass; a found Field is cached in cells.
            Field field = findDeclaredField(current, name, fieldType);
            if (field != null)
            {
                entries[index] = field;
                return field;
            }
            Class interfaces[] = current.getInterfaces();
            if (interfaces != null)
            {
                for (int j = 0; j < interfaces.length; j++)
                {
                    Class iface = interfaces[j];
                    field = findFieldInHierarchy(iface, name, fieldType);
                    if (field == null)
                    {
                        continue;
                    }
                    entries[index] = field;
                    return field;
                }

            }
            // Reaching Object without a match ends the search with a RuntimeException naming
            // owner, type and field.
            if (current.getName().equals("java.lang.Object"))
            {
                StringBuffer message = new StringBuffer();
                message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                throw new RuntimeException(message.toString());
            }
            current = current.getSuperclass();
            if (current == null)
            {
                // A null superclass, as for an interface or primitive owner, continues the walk
                // from the class stored under a fixed key.
                current = resolveClass(225678660767551L);
            }
        }
    }

    /**
     * Exact match on name, return type, parameter count and each parameter type by identity, so a
     * subtype or boxed type does not match; returns the first hit in getDeclaredMethods order, or
     * null.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class paramTypes[])
    {
        Method methods[] = owner.getDeclaredMethods();
        for (Method method : methods)
        {
            if (!method.getName().equals(name) || method.getReturnType() != returnType)
            {
                continue;
            }
            Class declared[] = method.getParameterTypes();
            if (declared.length != paramCount)
            {
                continue;
            }
            boolean flag = true;
            for (int j = 0; j < paramCount; j++)
            {
                if (declared[j] == paramTypes[j])
                {
                    continue;
                }
                flag = false;
                break;
            }

            if (!flag)
            {
                continue;
            }
            return method;
        }

        return null;
    }

    /**
     * Depth-first over owner's own declared methods, then each superinterface in getInterfaces
     * order, recursing; superclasses are not visited here.
     */
    private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int paramCount, Class paramTypes[])
    {
        Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
        if (method != null)
        {
            return method;
        }
        Class interfaces[] = owner.getInterfaces();
        if (interfaces != null)
        {
            for (int j = 0; j < interfaces.length; j++)
            {
                Class iface = interfaces[j];
                method = findMethodInHierarchy(iface, name, returnType, paramCount, paramTypes);
                if (method != null)
                {
                    return method;
                }
            }

        }
        return null;
    }

    /**
     * Same depth-first interface walk as findMethodInHierarchy, applied to fields.
     */
    private static Field findFieldInHierarchy(Class owner, String name, Class fieldType)
    {
        Field field = findDeclaredField(owner, name, fieldType);
        if (field != null)
        {
            return field;
        }
        Class interfaces[] = owner.getInterfaces();
        if (interfaces != null)
        {
            for (int i = 0; i < interfaces.length; i++)
            {
                Class iface = interfaces[i];
                field = findFieldInHierarchy(iface, name, fieldType);
                if (field != null)
                {
                    return field;
                }
            }

        }
        return null;
    }

    private static Class resolveClass(long l)
    {
        // Decodes the entry's name first; a String cell is loaded with Class.forName and replaced
        // by the Class, so the next call skips loading.
        int i = decodeEntry(l);
        Object entry = cells[i];
        Class r = null;
        try
        {
            if (entry instanceof String)
            {
                Class loaded = Class.forName(names[i]);
                cells[i] = loaded;
                r = loaded;
                return r;
            }
        }
        catch (Exception e)
        {
            // Any load failure surfaces as a RuntimeException that carries only the original
            // exception's text.
            throw new RuntimeException(e.toString());
        }
        // A non-String cell is cast straight to Class.
        r = (Class) entry;
        return r;
    }

    // Entry format: owner class key, method name, parameter type keys and return type key, separated by '\b'.
    private static Method resolveMethod(long l)
    {
        int index = decodeEntry(l);
        Object entries[] = cells;
        Object entry = entries[index];
        if (!(entry instanceof String))
        {
            return (Method) entry;
        }
        String s = names[index];
        int start = s.indexOf('\b');
        Class owner = resolveClass(Long.parseLong(s.substring(0, start), 36));
        start++;
        int end = s.indexOf('\b', start);
        String name = s.substring(start, end);
        // Counts the separators after the one closing the name: for O\bN\bP\bR\b the loop finds
        // two, giving one parameter P and return type R; each type key, the last included, needs a
        // trailing separator to be read.
        int count = -1;
        int pos = end;
        do
        {
            count++;
            pos++;
        }
        while ((pos = s.indexOf('\b', pos)) > -1);
        int paramCount;
        // The last key read becomes the return type and all earlier keys are parameters, so a
        // count of 1 means no parameters.
        Class paramTypes[] = new Class[paramCount = count - 1];
        start = end + 1;
        Class returnType = null;
        for (int k = 0; k < count; k++)
        {
            end = s.indexOf('\b', start);
            String part = s.substring(start, end);
            returnType = resolveClass(Long.parseLong(part, 36));
            if (k < paramCount)
            {
                paramTypes[k] = returnType;
            }
            start = end + 1;
        }

        Class current = owner;
        Method method;
        while (true)
        {
            // The first pass walks owner and its superclasses, checking only declared methods.
            method = findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
            if (method != null)
            {
                entries[index] = method;
                return method;
            }
            if (current.getName().equals("java.lang.Object"))
            {
                break;
            }
            current = current.getSuperclass();
            if (current == null)
            {
                resolveClass(225678660767551L);
                break;
            }
        }
        current = owner;
        // The second pass checks the interfaces of owner and of each superclass, depth-first,
        // caching the first match.
        do
        {
            Class interfaces[] = current.getInterfaces();
            if (interfaces != null)
            {
                for (int k = 0; k < interfaces.length; k++)
                {
                    Class iface = interfaces[k];
                    method = findMethodInHierarchy(iface, name, returnType, paramCount, paramTypes);
                    if (method == null)
                    {
                        continue;
                    }
                    entries[index] = method;
                    return method;
                }

            }
            if (current.getName().equals("java.lang.Object"))
            {
                break;
            }
            current = current.getSuperclass();
            if (current == null)
            {
                // As in resolveField, a missing superclass continues the walk from the class under
                // the fixed key.
                current = resolveClass(225678660767551L);
            }
        }
        while (true);
        // Neither pass matched, so the message lists owner, return type, name and comma-separated
        // parameter types.
        StringBuffer message = new StringBuffer();
        message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
        int k = 0;
        while (k < paramCount)
        {
            message.append(paramTypes[k].getName());
            if (++k < paramCount)
            {
                message.append(", ");
            }
        }

        message.append(')');
        throw new RuntimeException(message.toString());
    }

    // Decodes the table entry selected by the upper bits of the key; the lower bits give the XOR key.
    private static int decodeEntry(long l)
    {
        // The bits from 46 upward select the table slot; a slot with a decoded name or a
        // non-String cell needs no decoding.
        int i = (int) (l >>> 46);
        if (names[i] != null)
        {
            return i;
        }
        Object entry = cells[i];
        if (!(entry instanceof String))
        {
            return i;
        }
int j;
        // Bits 42 to 47 pick one offset from this fixed table of 64 outcomes.
        switch ((int) (l >>> 42 & 63L))
        {
            case 0:
                j = 50;
                break;
            case 1:
                j = 44;
                break;
            case 2:
                j = 36;
                break;
            case 3:
                j = 46;
                break;
            case 4:
                j = 9;
                break;
            case 5:
                j = 5;
                break;
            case 6:
                j = 13;
                break;
            case 7:
                j = 25;
                break;
            case 8:
                j = 15;
                break;
            case 9:
                j = 10;
                break;
            case 10:
                j = 3;
                break;
            case 11:
                j = 62;
                break;
            case 12:
                j = 18;
                break;
            case 13:
                j = 47;
                break;
            case 14:
                j = 49;
                break;
            case 15:
                j = 45;
                break;
            case 16:
                j = 35;
                break;
            case 17:
                j = 39;
                break;
            case 18:
                j = 8;
                break;
            case 19:
                j = 56;
                break;
            case 20:
                j = 27;
                break;
            case 21:
                j = 34;
                break;
            case 22:
                j = 30;
                break;
            case 23:
                j = 38;
                break;
            case 24:
                j = 42;
                break;
            case 25:
                j = 7;
                break;
            case 26:
                j = 4;
                break;
            case 27:
                j = 63;
                break;
            case 28:
                j = 43;
                break;
            case 29:
                j = 28;
                break;
            case 30:
                j = 54;
                break;
            case 31:
                j = 6;
                break;
            case 32:
                j = 29;
                break;
            case 33:
                j = 14;
                break;
            case 34:
                j = 52;
                break;
            case 35:
                j = 51;
                break;
            case 36:
                j = 23;
                break;
            case 37:
                j = 55;
                break;
            case 38:
                j = 32;
                break;
            case 39:
                j = 19;
                break;
            case 40:
                j = 40;
                break;
            case 41:
                j = 57;
                break;
            case 42:
                j = 20;
                break;
            case 43:
                j = 0;
                break;
            case 44:
                j = 33;
                break;
            case 45:
                j = 59;
                break;
            case 46:
                j = 17;
                break;
            case 47:
                j = 21;
                break;
            case 48:
                j = 61;
                break;
            case 49:
                j = 60;
                break;
            case 50:
                j = 22;
                break;
            case 51:
                j = 37;
                break;
            case 52:
                j = 11;
                break;
            case 53:
                j = 1;
                break;
            case 54:
                j = 24;
                break;
            case 55:
                j = 58;
                break;
            case 56:
                j = 26;
                break;
            case 57:
                j = 48;
                break;
            case 58:
                j = 53;
                break;
            case 59:
                j = 31;
                break;
            case 60:
                j = 16;
                break;
            case 61:
                j = 12;
                break;
            case 62:
                j = 2;
                break;
            default:
                j = 41;
                break;
        }
        int offset = j;
        int keyCount = 6;
        int base = -1;
        // ++base turns -1 into 0, so the array holds exactly keyCount entries.
        int keys[] = new int[++base + keyCount];
        for (int n = 0; n < keyCount; n++)
        {
            // Key n takes the 7-bit group at shift 7*(5-n), so key 0 comes from bits 35 to 41 and
            // key 5 from bits 0 to 6; subtracting the offset wraps into 0..127, for example a
            // group of 3 with offset 10 gives -7 + 128 = 121.
            int value = (int) (l >>> 7 * (keyCount - 1 - n) & 127L) - offset;
            if (value < 0)
            {
                value += 128;
            }
            keys[n] = value;
        }

        char chars[] = ((String) entry).toCharArray();
        for (int n = 0; n < chars.length; n++)
        {
            int key;
            // Keys repeat every six characters; a zero key stops decoding at that character and
            // leaves the rest of the string as stored.
            if ((key = keys[n % keys.length]) == 0)
            {
                break;
            }
            chars[n] ^= key;
        }

        // Caching the result in names makes later calls return at the first check.
        names[i] = new String(chars);
        return i;
    }

    ReflectLinker5(Arena arena, Messenger d)
    {
        source = arena;
        sink = d;
    }

    // The first character of the call name selects the kind of handle: getter, setter, static getter, static setter, virtual, static or special.
    private static MethodHandle createHandle(Lookup lookup, MutableCallSite callSite, String s, MethodType methodType, long l)
    {
        int kind = s.charAt(0);
        Object target = null;
        Field field = null;
        Method method = null;
        try
        {
            MethodHandle handle;
            // Codes 186, 170, 102 and 117 resolve a Field; any other code resolves a Method, with
            // 118 giving findVirtual, 84 findStatic and the rest findSpecial with owner as the
            // caller class.
            if (kind != 186 && kind != 170 && kind != 102 && kind != 117)
            {
                method = resolveMethod(l);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType signature = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 118)
                {
                    handle = lookup.findVirtual(owner, name, signature);
                }
                else
                if (kind == 84)
                {
                    handle = lookup.findStatic(owner, name, signature);
                }
                else
                {
                    handle = lookup.findSpecial(owner, name, signature, owner);
                }
            }
            else
            {
                field = resolveField(l);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (kind == 186)
                {
                    handle = lookup.findGetter(owner, name, fieldType);
                }
                else
                if (kind == 170)
                {
                    handle = lookup.findSetter(owner, name, fieldType);
                }
                else
                if (kind == 102)
                {
                    handle = lookup.findStaticGetter(owner, name, fieldType);
                }
                else
                {
                    handle = lookup.findStaticSetter(owner, name, fieldType);
                }
            }
            // Site types carry a trailing long key that the member does not take, so an ignored
            // long is appended as the last parameter; a getter (Object)T becomes (Object,long)T.
            handle = MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, long.class);
            return handle;
        }
        catch (Exception exception)
        {
            // The message shows the exception class, the resolved member if any, and the exception
            // text; the original exception is not attached as a cause.
            StringBuilder message = new StringBuilder();
            message.append(exception.getClass().getName()).append(" : ");
            message.append(field != null ? field.toString() : method != null ? method.toString() : " null ");
            message.append(" : ");
            message.append(exception.toString());
            throw new RuntimeException(message.toString());
        }
    }

    private static Object bootstrapInvoke(Lookup lookup, MutableCallSite callSite, String s, MethodType methodType, Object arguments[])
    {
        try
        {
            // The key is the last collected argument, boxed as a Long.
            MethodHandle handle = createHandle(lookup, callSite, s, methodType, ((Long) arguments[arguments.length - 1]).longValue());
            // Rebinding before the first call means later calls reach the handle directly even if
            // this invocation throws; explicitCastArguments adapts the handle to the site's exact
            // type.
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            // The current call still arrives as an Object[], so it is spread back into positional
            // arguments.
            handle = handle.asSpreader(Object[].class, arguments.length);
            return handle.invoke(arguments);
        }
        catch (Throwable throwable)
        {
            // The original throwable propagates as is, checked or not.
            throw rethrow(throwable);
        }
    }

    private static CallSite bootstrap(Lookup lookup, String s, MethodType methodType)
    {
        // Each bootstrap call makes a new site, so each linking point gets its own target.
        MutableCallSite callSite = new MutableCallSite(methodType);

        try
        {
            MethodHandle bootstrap = bootstrapHandle2();
            // Collects every call-site argument into one Object[], so one handle can serve any
            // site type.
            bootstrap = bootstrap.asCollector(Object[].class, methodType.parameterCount());
            // Binds lookup, site, name and type as the leading arguments, leaving only the
            // collected array to supply.
            MethodHandle invoker = MethodHandles.insertArguments(bootstrap, 0, lookup, callSite, s, methodType);
            invoker = MethodHandles.explicitCastArguments(invoker, methodType);
            callSite.setTarget(invoker);
        }
        catch (Exception e)
        {
            // Setup failures are wrapped with the name and type for context.
            throw new RuntimeException("" + " : " + s + " : " + methodType.toString(), e);
        }

        return callSite;
    }

    private static final class LinkageCell
    {

        /**
         * Runs a bootstrap and requires a CallSite whose target type equals arguments[2], the
         * requested type; Errors propagate unchanged and any other throwable becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                Object link = bootstrap.invokeWithArguments(arguments);
                if (!(link instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) link).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return link;
            }
            catch (Error e)
            {
                throw e;
            }
            catch (Throwable t)
            {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Runs only a bootstrap that takes at least two parameters with Lookup first; the result
         * passes through an identity handle for the class in arguments[2], which casts it to that
         * class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)
                    return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                else
                    throw new BootstrapMethodError();
            }
            catch (Error e)
            {
                throw e;
            }
            catch (Throwable t)
            {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Keeps an existing LinkageError cause; otherwise maps access, missing-method and
         * missing-field exceptions to the matching Error, defaults to
         * IncompatibleClassChangeError, and attaches the underlying cause.
         */
        static LinkageError failure(ReflectiveOperationException cause)
        {
            if (cause.getCause() instanceof LinkageError)
                return (LinkageError) cause.getCause();
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException)
                error = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException)
                error = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException)
                error = new NoSuchFieldError(cause.getMessage());
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * compareAndSet keeps only the first cell stored at index, so a racing caller gets that
         * cell back rather than its own.
         */
        static LinkageCell keep(int index, Object value, LinkageError error)
        {
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        /**
         * Throws th unchanged; the generic return type lets callers write throw pass(th).
         */
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T
        {
            throw (T)th;
        }

        /**
         * A stored error is thrown on every call, so a failed link is never retried.
         */
        Object get()
        {
            if (error != null)
                throw error;
            return value;
        }

        LinkageCell(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        /**
         * Four slots, one per accessor: the texts use 0 and 2 and the bootstrap handles use 1 and
         * 3.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

    }
}
