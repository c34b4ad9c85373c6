/*
 * Resolves reflective fields and methods lazily through mutable call sites and uses them to back a
 * float accessor. Each site starts out routed to bootstrapInvoke, which reads the trailing long
 * key, decodes a descriptor from the static tables, and finds the Field or Method by walking
 * superclasses and interfaces. It then turns that member into a MethodHandle and installs it as
 * the site's target, so later calls skip resolution. Resolved members replace their encoded
 * strings in the resolved table. The constructor gets a string from a lazily linked call site and
 * passes it to the inherited binding factory, while CallSiteLinkage caches the pieces of that
 * link, failures included.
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
 * Accessor for a {@code float} value whose reflective members are resolved lazily through mutable call sites.
 */
public class FloatAccessor extends AbstractBridge
{
    /**
     * Binding created once in the constructor; getFloat and setFloat forward to it, so it must be
     * assigned before either is reached.
     */
    private final Accessor2 accessor;

    /**
     * Slot per key index: holds an encoded String until resolution, then the Class, Field or
     * Method it resolves to, which later lookups return directly.
     */
    private static final Object[] resolved = new Object[5];
    /**
     * Decoded text for each slot of resolved, filled at most once by decodeIndex; a non-null entry
     * means the slot needs no further decoding.
     */
    private static final String[] decoded = new String[5];
    static
    {
        // The two arrays are declared above this block, so they already exist when initTables
        // writes into them.
        initTables();
    }
    public FloatAccessor()
    {
        super(Constants.FLOAT_ACCESSOR);
        // The string produced by linkSite is handed to the inherited newTypedBinding together with
        // float.class.
        accessor = newTypedBinding(linkSite(93, 307022285064176L), false, float.class);
    }
    /**
     * Finds a method declared directly on owner whose name, return type and every parameter type
     * match by identity; subtypes do not count, and inherited members are not searched here.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes)
    {
        Method[] methods = owner.getDeclaredMethods();
        for(Method method : methods)
            if(method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] types = method.getParameterTypes();
                if(types.length == parameterCount) {
                    // index ends equal to parameterCount only when no parameter broke the loop;
                    // with zero parameters any method with the right name and return type matches
                    // at once.
                    int index = 0;
                    for(; index < parameterCount; ++index)
                        if(types[index] != parameterTypes[index]) {
                            break;
                        }
                    if(index == parameterCount)
                        return method;
                }
            }
        // Null tells the callers to continue with the superclass or the interfaces.
        return null;
    }
    /**
     * Returns the first field declared on owner with this exact name and type, or null; inherited
     * fields are left to the callers.
     */
    private static Field findDeclaredField(Class owner, String name, Class type)
    {
        Field[] fields = owner.getDeclaredFields();
        for(Field field : fields)
            if(field.getName().equals(name) && field.getType() == type)
                return field;
        return null;
    }
    /**
     * Builds the handle for one site: four tag values pick a field getter or setter, instance or
     * static; 212 and 208 pick virtual and static methods; any other tag uses findSpecial with
     * owner as the caller class.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long key)
    {
        // the first character of the site name selects the kind of handle to look up
        char tag = kind.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if(tag == 108 || tag == 225 || tag == 221 || tag == 199) {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if(tag == 108)
                    handle = lookup.findGetter(owner, name, fieldType);
                else if(tag == 225)
                    handle = lookup.findSetter(owner, name, fieldType);
                else if(tag == 221)
                    handle = lookup.findStaticGetter(owner, name, fieldType);
                else
                    handle = lookup.findStaticSetter(owner, name, fieldType);
            }else {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if(tag == 212)
                    handle = lookup.findVirtual(owner, name, methodType);
                else if(tag == 208)
                    handle = lookup.findStatic(owner, name, methodType);
                else
                    handle = lookup.findSpecial(owner, name, methodType, owner);
            }
            // The site's type ends with the long key that selected the member, so an ignored long
            // parameter is added in last position to make the handle accept the same arguments.
            handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[] {long.class});
            return handle;
        }
        catch(Exception e) {
            StringBuilder message = new StringBuilder();
            // The message carries the exception class, the member that was being bound (or " null
            // " if resolution itself failed) and the exception text.
            message.append(e.getClass().getName()).append(" : ").append(field != null?field.toString():method != null?method.toString():" null ").append(" : ").append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }
    private float getFloat(Object target)
    {
        return accessor.getFloat(target);
    }
    /**
     * Runs on the first call through a site: arguments holds every call argument, with the key
     * last. The handle is installed first and then invoked on those same arguments, so this call
     * and all later ones reach the same member.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] arguments)
    {
        try {
            // The key is always the site's last parameter, so it sits at arguments.length - 1.
            long key = (long)arguments[arguments.length - 1];
            MethodHandle handle = resolveHandle(lookup, site, kind, type, key);
            // explicitCastArguments adapts the handle's exact types to the site type, for example
            // a concrete receiver class to Object.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        }
        catch(Throwable thrown) {
            // rethrow propagates checked throwables unchanged instead of wrapping them.
            throw rethrow(thrown);
        }
    }
    /**
     * Creates a site whose initial target is bootstrapInvoke with lookup, site, kind and type
     * bound in front and all call arguments gathered into one Object[].
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String kind, MethodType type)
    {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(helperHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, kind, type), type));
            return site;
        }
        catch(Exception e) {
            // The message leads with an empty part, then the kind and the expected type.
            throw new RuntimeException((new StringBuilder()).append("").append(" : ").append(kind).append(" : ").append(type.toString()).toString(), e);
        }
    }
    /**
     * Seeds the tables: slots holding a String are resolved on demand, while slot 1 starts out
     * already resolved and decoded.
     */
    private static void initTables()
    {
        resolved[0] = "";
        resolved[1] = int.class;
        decoded[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }
    /**
     * The top 18 bits of the key, key >>> 46, give the table index; decoding happens only the
     * first time a String slot is reached.
     */
    private static int decodeIndex(long key)
    {
        int index = (int)(key >>> 46);
        if(decoded[index] != null)
            return index;
        Object value = resolved[index];
        // Slots that already hold a Class, Field or Method need no text, so their index is
        // returned unchanged.
        if(!(value instanceof String))
            return index;
        long shiftBits = 42L;
        int shift;
        // Bits 42 to 47 of the key select a shift between 0 and 63; values 0 to 62 are listed and
        // anything else falls to 3.
        switch((int)(key >>> shiftBits & 63L)) {
            case 0:
                shift = 26;
                break;
            case 1:
                shift = 62;
                break;
            case 2:
                shift = 28;
                break;
            case 3:
                shift = 20;
                break;
            case 4:
                shift = 49;
                break;
            case 5:
                shift = 48;
                break;
            case 6:
                shift = 4;
                break;
            case 7:
                shift = 8;
                break;
            case 8:
                shift = 29;
                break;
            case 9:
                shift = 27;
                break;
            case 10:
                shift = 10;
                break;
            case 11:
                shift = 40;
                break;
            case 12:
                shift = 21;
                break;
            case 13:
                shift = 13;
                break;
            case 14:
                shift = 60;
                break;
            case 15:
                shift = 44;
                break;
            case 16:
                shift = 36;
                break;
            case 17:
                shift = 1;
                break;
            case 18:
                shift = 23;
                break;
            case 19:
                shift = 53;
                break;
            case 20:
                shift = 16;
                break;
            case 21:
                shift = 33;
                break;
            case 22:
                shift = 14;
                break;
            case 23:
                shift = 43;
                break;
            case 24:
                shift = 51;
                break;
            case 25:
                shift = 2;
                break;
            case 26:
                shift = 41;
                break;
            case 27:
                shift = 55;
                break;
            case 28:
                shift = 56;
                break;
            case 29:
                shift = 6;
                break;
            case 30:
                shift = 5;
                break;
            case 31:
                shift = 24;
                break;
            case 32:
                shift = 32;
                break;
            case 33:
                shift = 25;
                break;
            case 34:
                shift = 45;
                break;
            case 35:
                shift = 42;
                break;
            case 36:
                shift = 19;
                break;
            case 37:
                shift = 22;
                break;
            case 38:
                shift = 18;
                break;
            case 39:
                shift = 59;
                break;
            case 40:
                shift = 12;
                break;
            case 41:
                shift = 9;
                break;
            case 42:
                shift = 58;
                break;
            case 43:
                shift = 54;
                break;
            case 44:
                shift = 39;
                break;
            case 45:
                shift = 15;
                break;
            case 46:
                shift = 50;
                break;
            case 47:
                shift = 47;
                break;
            case 48:
                shift = 7;
                break;
            case 49:
                shift = 63;
                break;
            case 50:
                shift = 61;
                break;
            case 51:
                shift = 0;
                break;
            case 52:
                shift = 30;
                break;
            case 53:
                shift = 17;
                break;
            case 54:
                shift = 31;
                break;
            case 55:
                shift = 11;
                break;
            case 56:
                shift = 57;
                break;
            case 57:
                shift = 35;
                break;
            case 58:
                shift = 34;
                break;
            case 59:
                shift = 38;
                break;
            case 60:
                shift = 46;
                break;
            case 61:
                shift = 52;
                break;
            case 62:
                shift = 37;
                break;
            default:
                shift = 3;
        }
        // six 7-bit parts of the key, each lowered by the shift, form the xor mask
        int[] mask = new int[6];
        // Part 0 takes bits 35 to 41 and part 5 bits 0 to 6; for example a part of 10 with shift
        // 26 gives -16, which wraps to 112.
        for(int part = 0; part < mask.length; ++part) {
            int bits = (int)(key >>> 7 * (5 - part) & 127L) - shift;
            if(bits < 0)
                bits += 128;
            mask[part] = bits;
        }
        char[] chars = ((String)value).toCharArray();
        for(int i = 0; i < chars.length; ++i) {
            int bits = mask[i % mask.length];
            // A zero mask entry ends the loop, so the characters from that point on are kept as
            // they are.
            if(bits == 0)
                break;
            chars[i] = (char)(bits ^ chars[i]);
        }
        // Caching the result makes later calls for this index return at the first check.
        decoded[index] = new String(chars);
        return index;
    }
    /**
     * Parses the decoded descriptor as owner key, name and type key, separated by '\b', with both
     * keys in base 36. It searches owner, then each superclass up to java.lang.Object, checking
     * the interfaces at every level. The field found replaces the string in resolved.
     */
    private static Field resolveField(long key)
    {
        int index = decodeIndex(key);
        Object value = resolved[index];
        if(value instanceof String) {
            String descriptor = decoded[index];
            int separator = descriptor.indexOf('\b');
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
            int nameStart = separator + 1;
            int nameEnd = descriptor.indexOf('\b', nameStart);
            String name = descriptor.substring(nameStart, nameEnd);
            Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd + 1), 36));
            Class current = owner;
            while(true) {
                Field field = findDeclaredField(current, name, fieldType);
                if(field != null) {
                    resolved[index] = field;
                    return field;
                }
                // Interfaces are searched recursively, so a constant inherited through an
                // interface of an interface is still found.
                Class[] interfaces = current.getInterfaces();
                if(interfaces != null) {
                    for(int i = 0; i < interfaces.length; ++i) {
                        field = findFieldInInterfaces(interfaces[i], name, fieldType);
                        if(field != null) {
                            resolved[index] = field;
                            return field;
                        }
                    }
                }
                // The name check ends the walk after java.lang.Object has been searched.
                if(current.getName().equals("java.lang.Object"))
                    break;
                current = current.getSuperclass();
                // A null superclass, as for an interface owner, continues the search with the
                // class resolved from a fixed key instead of stopping.
                if(current == null)
                    current = resolveClass(276493469168052L);
            }
            StringBuffer message = new StringBuffer();
            message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
            throw new RuntimeException(message.toString());
        }else
            return (Field)value;
    }
    /**
     * Like resolveField, but after the name every entry is a class key ending in '\b', and the
     * last one is the return type. The superclass chain is searched first, and then the interfaces
     * of each class on that chain.
     */
    private static Method resolveMethod(long key)
    {
        int index = decodeIndex(key);
        Object value = resolved[index];
        if(value instanceof String) {
            String descriptor = decoded[index];
            int separator = descriptor.indexOf('\b');
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
            int nameStart = separator + 1;
            int nameEnd = descriptor.indexOf('\b', nameStart);
            String name = descriptor.substring(nameStart, nameEnd);
            // count ends as the number of '\b'-terminated entries after the name; for
            // "o\bn\bp\br\b" it becomes 2, giving one parameter p and return type r.
            int count = -1;
            int position = nameEnd;
            do
                ++count;
            while((position = descriptor.indexOf('\b', position + 1)) > -1);
            // One entry means no parameters and only a return type.
            int parameterCount = count - 1;
            Class[] parameterTypes = new Class[parameterCount];
            // the entries after the name are the parameter types, the last one is the return type
            Class returnType = null;
            int start = nameEnd + 1;
            for(int i = 0; i < count; ++i) {
                int end = descriptor.indexOf('\b', start);
                returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
                if(i < parameterCount)
                    parameterTypes[i] = returnType;
                start = end + 1;
            }
            Class current = owner;
            while(true) {
                Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
                if(method != null) {
                    resolved[index] = method;
                    return method;
                }
                if(current.getName().equals("java.lang.Object"))
                    break;
                // If the chain ends in null before reaching Object, the fixed-key class is
                // resolved and discarded, and the interface pass takes over.
                if((current = current.getSuperclass()) == null) {
                    resolveClass(276493469168052L);
                    break;
                }
            }
            // The second pass starts again at owner and checks the interfaces at every level, so a
            // method declared on a class wins over one from an interface.
            current = owner;
            while(true) {
                Class[] interfaces;
                if((interfaces = current.getInterfaces()) != null) {
                    for(int i = 0; i < interfaces.length; ++i) {
                        Method method = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
                        if(method != null) {
                            resolved[index] = method;
                            return method;
                        }
                    }
                }
                if(current.getName().equals("java.lang.Object"))
                    break;
                if((current = current.getSuperclass()) == null)
                    current = resolveClass(276493469168052L);
            }
            // Lists owner, return type, name and parameter types, joined by ", ", so a failed
            // lookup names the member that was wanted.
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            int parameter = 0;
            while(parameter < parameterCount) {
                message.append(parameterTypes[parameter].getName());
                if(++parameter < parameterCount)
                    message.append(", ");
            }
            message.append(')');
            throw new RuntimeException(message.toString());
        }else
            return (Method)value;
    }
    /**
     * Depth-first search of an interface and then its superinterfaces; the first match in
     * declaration order wins.
     */
    private static Field findFieldInInterfaces(Class owner, String name, Class type)
    {
        Field field = findDeclaredField(owner, name, type);
        if(field != null)
            return field;
        Class[] interfaces = owner.getInterfaces();
        if(interfaces != null) {
            int i = 0;
            for(int length = interfaces.length; i < length; ++i) {
                field = findFieldInInterfaces(interfaces[i], name, type);
                if(field != null) {
                    return field;
                }
            }
        }
        return null;
    }
    /**
     * Same depth-first order as findFieldInInterfaces, using the exact-match rules of
     * findDeclaredMethod.
     */
    private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes)
    {
        Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if(method != null)
            return method;
        Class[] interfaces = owner.getInterfaces();
        if(interfaces != null) {
            int i = 0;
            for(int length = interfaces.length; i < length; ++i) {
                method = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if(method != null) {
                    return method;
                }
            }
        }
        return null;
    }
    /**
     * Static entry point into the private setter, for callers that hold an instance.
     */
    static void assignFloat(FloatAccessor owner, Object target, float value)
    {
        owner.setFloat(target, value);
    }
    /**
     * Static entry point into the private getter.
     */
    static float readFloatFrom(FloatAccessor owner, Object target)
    {
        return owner.getFloat(target);
    }
    private void setFloat(Object target, float value)
    {
        accessor.setFloat(target, value);
    }
    /**
     * Resolves a key to a Class with Class.forName on the decoded name and caches it; any failure
     * is rethrown as a RuntimeException carrying only the exception text.
     */
    private static Class resolveClass(long key)
    {
        int index = decodeIndex(key);
        Object value = resolved[index];
        try {
            if(value instanceof String) {
                Class type = Class.forName(decoded[index]);
                resolved[index] = type;
                return type;
            }
        }
        catch(Exception e) {
            throw new RuntimeException(e.toString());
        }
        // Slots that were already resolved, such as slot 1, are returned from the cache.
        return (Class)value;
    }

    /**
     * The unchecked cast to T is erased, so any throwable leaves unchanged without being declared;
     * the return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }
    /**
     * Links cell 0 on first use, then invokes that site's target with the int and long to get a
     * string.
     */
    private static String linkSite(int domain, long base)
    {
        // A stored cell is reused, so linking is attempted once and a LinkageError is kept and
        // rethrown on each later call.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if(linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch(LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the static types (int, long) returning String to match siteType
            // exactly.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(domain, base);
        } catch(Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
    /**
     * Looks up and caches in cell 1 the static bootstrap handle of bootstrapType; a lookup failure
     * is stored as a LinkageError.
     */
    private static MethodHandle bootstrapHandle()
    {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if(linked == null) {
            try {
                // failure converts the reflective exception into the matching LinkageError before
                // it is stored.
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(FloatAccessor.class, "", bootstrapType()), null);
            } catch(ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch(LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    /**
     * Signature (Lookup, String, MethodType) returning CallSite, used to find the bootstrap
     * handle.
     */
    private static MethodType bootstrapType()
    {
        return MethodType.methodType(CallSite.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }
    /**
     * Type of the site used by linkSite: (int, long) returning String.
     */
    private static MethodType siteType()
    {
        return MethodType.methodType(String.class, new Class[] {int.class, long.class});
    }
    /**
     * Same caching pattern as bootstrapHandle, in cell 2, for the helper that bootstrapCallSite
     * binds as each site's first target.
     */
    private static MethodHandle helperHandle()
    {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if(linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(FloatAccessor.class, "", helperType()), null);
            } catch(ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(error));
            } catch(LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    /**
     * Matches bootstrapInvoke's parameters: lookup, site, kind, type and the gathered arguments.
     */
    private static MethodType helperType()
    {
        return MethodType.methodType(Object.class, new Class[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    /**
     * Holds either a linked value or the LinkageError from trying to link it, so success and
     * failure are both remembered.
     */
    private static final class CallSiteLinkage
    {
        /**
         * Three cells: 0 for the linkSite call site, 1 for the bootstrap handle, 2 for the helper
         * handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;
        CallSiteLinkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }
        static CallSiteLinkage keep(int index, Object value, LinkageError error)
        {
            // compareAndSet keeps the first cell stored; a thread that loses the race returns the
            // winner's cell and drops its own.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return (CallSiteLinkage)cells.get(index);
        }
        Object get()
        {
            // A stored failure is thrown again on every access rather than retrying the link.
            if(error != null) {
                throw error;
            }
            return value;
        }
        /**
         * Runs a bootstrap handle and checks that it returns a CallSite whose target type equals
         * args[2], the requested MethodType.
         */
        static Object site(MethodHandle handle, Object... args)
        {
            try {
                Object made = handle.invokeWithArguments(args);
                if(!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if(!((CallSite)made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch(Error error) {
                throw error;
            } catch(Throwable thrown) {
                // Errors pass through as they are, and any other throwable is wrapped in
                // BootstrapMethodError.
                throw new BootstrapMethodError(thrown);
            }
        }
        /**
         * Invokes a handle whose first parameter is a Lookup and returns its result converted to
         * the class in args[2].
         */
        static Object constant(MethodHandle handle, Object... args)
        {
            try {
                // Handles with fewer than two parameters, or without a Lookup first, are refused.
                if(handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(handle.invokeWithArguments(args));
            } catch(Error error) {
                throw error;
            } catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        /**
         * Maps a reflective exception to the LinkageError of the same meaning, and falls back to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown)
        {
            // A cause that is already a LinkageError is returned as it is.
            if(thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if(thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if(thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the original exception's cause if it has one, otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
            return error;
        }

        /**
         * Same erased-cast throw as rethrow, used to pass a site's failure up from linkSite.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
        {
            throw (T)thrown;
        }

    }
}
