/*
 * Handles a submitted line of text: it reads the race track's input field, splits the text into an
 * identifier and a value, clears the field, and puts a new game-state option in place of any
 * option found under that identifier. The separator strings come from call sites that the static
 * helpers link lazily. Each helper builds a CallSite through a bootstrap handle, keeps the result
 * or its LinkageError in a shared atomic array, and invokes the site with an index and a key.
 * Other static methods turn packed long keys into classes, fields and methods through two
 * five-slot tables, which the static initializer must fill before any key is resolved.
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

class TextSubmitHandler implements TextSubmitListener
{
    /**
     * Track whose input field is read and then cleared on every non-empty submit.
     */
    final RaceTrack raceTrack;
    /**
     * One slot per entry index. A slot holds a String while the entry is unresolved and the
     * resolved Class, Field or Method afterwards, and the resolvers tell these two states apart
     * with an instanceof String test. With five slots, an index must be 0 to 4.
     */
    private static final Object[] objectCache = new Object[5];
    /**
     * Unmasked entry text for each index, filled by unpackIndex on first use. A non-null slot
     * means that index no longer needs unmasking.
     */
    private static final String[] classNames = new String[5];

    static
    {
        // The resolvers index straight into both tables, so the tables must be filled here, before
        // any key is unpacked.
        initTables();
    }

    TextSubmitHandler(RaceTrack raceTrack)
    {
        this.raceTrack = raceTrack;
    }

    @Override
    public void onTextSubmit(int playerId, int actionType, int event)
    {
        String input = RaceTrack.getPointer(this.raceTrack).getInputField().getText();
        // Empty input returns at once, leaving the field and the game state unchanged.
        if (input.isEmpty())
        {
            return;
        }
        // String.split treats its argument as a regular expression, so the separator text is
        // matched as a pattern.
        String[] parts = input.split(primarySplitText(3596, 344983662678160L));
        // When the alternate marker appears anywhere in the input, the first split is thrown away
        // and redone with the alternate separator, so that format takes precedence.
        if (input.contains(altMarkerText(3597, 344983662678160L)))
        {
            parts = input.split(altSplitText(3598, 344983662678160L));
        }


        // If no separator is present, split returns one element and both id and value become the
        // whole input. For example, "abc" gives id "abc" and value "abc". Parts after the second
        // are ignored.
        String rawId = parts[0];
        String rawValue = parts.length > 1 ? parts[1] : parts[0];


        // The field is cleared after parsing and before the game state is touched, so it is
        // already empty if a later step throws.
        RaceTrack.getPointer(raceTrack).getInputField().setText("");


        // Any option found under this id is removed before the new entry is added, so the new
        // entry takes the place of the one found.
        OptionEntry existing = AppController2.instance.getGameState().findOption(rawId);
        if (existing != null)
        {
            AppController2.instance.getGameState().removeOption(existing);
        }

        OptionEntry newEntry = new OptionEntry(rawId, rawValue);
        AppController2.instance.getGameState().addOption(newEntry);
    }

    /**
     * Turns a packed key into a Field and caches it in objectCache. The search tries the fields
     * declared on the current class, then its interfaces depth-first, then moves up to the
     * superclass. It stops with a RuntimeException naming the owner, type and field name once
     * java.lang.Object has been searched without a match.
     */
    private static Field resolveField(long encodedData)
    {
        // Besides computing the index, unpackIndex unmasks the entry text on first use, so
        // classNames[index] is readable after this call.
        int index = unpackIndex(encodedData);
        Object cached = objectCache[index];

        // A non-String slot has already been resolved and is returned without any search.
        if (!(cached instanceof String))
        {
            return (Field) cached;
        }

        // Entry layout: owner class key, field name, field type key, separated by '\b'
        String data = classNames[index];
        int pos = 0;

        int nextSep = data.indexOf('\b', pos);
        // Class keys are stored in base 36. Each one is parsed to a long and passed to
        // resolveClass, which unpacks and caches its own slot.
        long classId = Long.parseLong(data.substring(pos, nextSep), 36);
        Class<?> ownerClass = resolveClass(classId);
        pos = nextSep + 1;

        nextSep = data.indexOf('\b', pos);
        String fieldName = data.substring(pos, nextSep);
        pos = nextSep + 1;

        // The type key runs to the end of the text and has no trailing separator.
        long typeId = Long.parseLong(data.substring(pos), 36);
        Class<?> fieldType = resolveClass(typeId);

        Class<?> currentClass = ownerClass;
        Field result = null;

        while (true)
        {
            result = findDeclaredField(currentClass, fieldName, fieldType);
            if (result != null)
            {
                objectCache[index] = result;
                return result;
            }

            // Interface fields are searched only after the class's own declared fields, and
            // recursively through superinterfaces.
            Class<?>[] interfaces = currentClass.getInterfaces();
            if (interfaces != null)
            {
                for (int i = 0; i < interfaces.length; i++)
                {
                    result = findInterfaceField(interfaces[i], fieldName, fieldType);
                    if (result != null)
                    {
                        objectCache[index] = result;
                        return result;
                    }
                }
            }

            // The Object check comes before moving up, so Object's own fields and interfaces are
            // searched before giving up.
            if (currentClass.getName().equals("java.lang.Object"))
            {
                StringBuffer errorMsg = new StringBuffer();
                errorMsg.append("NoSuchFieldException").append(" in ").append(ownerClass.getName()).append(' ')
                        .append(fieldType.getName()).append(' ').append(fieldName);
                throw new RuntimeException(errorMsg.toString());
            }

            currentClass = currentClass.getSuperclass();
            // A null superclass, as on an interface, switches the search to the class resolved
            // from a fixed key, and the loop continues from there.
            if (currentClass == null)
            {
                currentClass = resolveClass(257251981701303L);
                continue;
            }
        }
    }

    /**
     * Depth-first method search: the methods declared on targetClass first, then each
     * superinterface in getInterfaces order. Returns null if nothing matches.
     */
    private static Method findInterfaceMethod(Class<?> targetClass, String name, Class<?> returnType, int paramLen,
            Class<?>[] params)
    {
        Method found = findDeclaredMethod(targetClass, name, returnType, paramLen, params);
        if (found != null)
        {
            return found;
        }

        Class<?>[] currentClass = targetClass.getInterfaces();
        if (currentClass != null)
        {
            for (int i = 0; i < currentClass.length; i++)
            {
                found = findInterfaceMethod(currentClass[i], name, returnType, paramLen, params);
                if (found != null)
                {
                    return found;
                }
            }
        }

        return null;
    }

    /**
     * Depth-first field search with the same order as findInterfaceMethod: declared fields first,
     * then superinterfaces recursively. Returns null if nothing matches.
     */
    private static Field findInterfaceField(Class<?> targetClass, String fieldName, Class<?> fieldType)
    {
        Field found = findDeclaredField(targetClass, fieldName, fieldType);
        if (found != null)
        {
            return found;
        }

        Class<?>[] interfaces = targetClass.getInterfaces();
        if (interfaces != null)
        {
            for (int i = 0; i < interfaces.length; i++)
            {
                found = findInterfaceField(interfaces[i], fieldName, fieldType);
                if (found != null)
                {
                    return found;
                }
            }
        }

        return null;
    }

    /**
     * For a slot still holding a String, loads the class by the unmasked name and caches it. Any
     * other slot is returned as a Class as it stands. Slot 1 is preset to int.class, so it
     * resolves without Class.forName. Load failures surface as a RuntimeException carrying only
     * the original exception's text.
     */
    private static Class<?> resolveClass(long encodedName)
    {
        Class<?> resolved = null;
        int index = unpackIndex(encodedName);
        Object cached = objectCache[index];

        try
        {
            if (cached instanceof String)
            {
                resolved = Class.forName(classNames[index]);
                objectCache[index] = resolved;
                return resolved;
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.toString());
        }
        return (Class<?>) cached;
    }

    /**
     * Turns a packed key into a Method and caches it. Superclass declarations are searched first
     * along the whole chain. Only then are interfaces searched, class by class, so a class method
     * wins over an interface method with the same signature.
     */
    private static Method resolveMethod(long encodedName)
    {
        int index = unpackIndex(encodedName);
        Object cached = objectCache[index];
        if (!(cached instanceof String))
        {
            return (Method) cached;
        }

        // Entry layout: owner class key, method name, parameter type keys, return type key, each ended by '\b'
        String data = classNames[index];
        int pos = 0;

        int nextSep = data.indexOf('\b', pos);
        long ownerId = Long.parseLong(data.substring(pos, nextSep), 36);
        Class<?> ownerClass = resolveClass(ownerId);
        pos = nextSep + 1;

        nextSep = data.indexOf('\b', pos);
        String methodName = data.substring(pos, nextSep);
        pos = nextSep + 1;

        // This counts the separators after the method name. For the remaining text "a\bb\bc\b",
        // the loop ends with segCount 3: two parameter types, and the last segment as the return
        // type.
        int segCount = -1;
        int searchPos = nextSep;
        do
        {
            segCount++;
            searchPos++;
        } while ((searchPos = data.indexOf('\b', searchPos)) > -1);

        int paramCount = segCount - 1;
        Class<?>[] paramTypes = new Class<?>[paramCount];
        Class<?> returnType = null;

        // Every segment ends with a separator, so indexOf always finds the end of the current key.
        for (int i = 0; i < segCount; i++)
        {
            nextSep = data.indexOf('\b', pos);
            long typeId = Long.parseLong(data.substring(pos, nextSep), 36);
            Class<?> paramType = resolveClass(typeId);

            if (i < paramCount)
            {
                paramTypes[i] = paramType;
            }
            else
            {
                returnType = paramType;
            }
            pos = nextSep + 1;
        }

        // First pass: declared methods along the superclass chain, with the return type and every
        // parameter type required to match exactly.
        Class<?> iterClass = ownerClass;

        while (true)
        {
            Method found = findDeclaredMethod(iterClass, methodName, returnType, paramCount, paramTypes);
            if (found != null)
            {
                objectCache[index] = found;
                return found;
            }

            if (iterClass.getName().equals("java.lang.Object"))
            {
                break;
            }

            iterClass = iterClass.getSuperclass();
            if (iterClass == null)
            {
                // A null superclass switches to the class for a fixed key and ends the first pass
                // without searching that class.
                iterClass = resolveClass(257251981701303L);
                break;
            }
        }

        // Second pass: walks the same chain again, this time searching each class's interfaces
        // depth-first.
        iterClass = ownerClass;

        while (true)
        {
            Class<?>[] interfaces = iterClass.getInterfaces();
            if (interfaces != null)
            {
                for (int i = 0; i < interfaces.length; i++)
                {
                    Method found = findInterfaceMethod(interfaces[i], methodName, returnType, paramCount, paramTypes);
                    if (found != null)
                    {
                        objectCache[index] = found;
                        return found;
                    }
                }
            }

            if (iterClass.getName().equals("java.lang.Object"))
            {
                break;
            }

            iterClass = iterClass.getSuperclass();
            if (iterClass == null)
            {
                iterClass = resolveClass(257251981701303L);
            }
        }

        // The message lists the owner, return type, method name and comma-separated parameter
        // types, for example "NoSuchMethodException in A int f(int, long)".
        StringBuffer errorMsg = new StringBuffer();
        errorMsg.append("NoSuchMethodException").append(" in ").append(ownerClass.getName()).append(' ')
                .append(returnType.getName()).append(' ').append(methodName).append('(');

        for (int k = 0; k < paramCount;)
        {
            errorMsg.append(paramTypes[k].getName());
            k++;
            if (k < paramCount)
            {
                errorMsg.append(", ");
            }
        }

        errorMsg.append(')');
        throw new RuntimeException(errorMsg.toString());
    }

    /**
     * Builds a direct handle for the member behind the key, chosen by the first character of type.
     * Codes 75, 232, 106 and 117 give an instance getter, an instance setter, a static getter and
     * a static setter. Code 239 gives a virtual method handle, 119 a static method handle, and any
     * other code a special handle with the owner as the caller class.
     */
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String type,
            MethodType mType, long encodedName)
    {
        char opType = type.charAt(0);
        MethodHandle handle = null;
        Field field = null;
        Method method = null;

        try
        {
            if (opType == 75 || opType == 232 || opType == 106 || opType == 117)
            {
                field = resolveField(encodedName);
                Class<?> owner = field.getDeclaringClass();
                String name = field.getName();
                Class<?> fType = field.getType();

                if (opType == 75)
                {
                    handle = lookup.findGetter(owner, name, fType);
                }
                else if (opType == 232)
                {
                    handle = lookup.findSetter(owner, name, fType);
                }
                else if (opType == 106)
                {
                    handle = lookup.findStaticGetter(owner, name, fType);
                }
                else
                {
                    handle = lookup.findStaticSetter(owner, name, fType);
                }
            }
            else
            {
                method = resolveMethod(encodedName);
                Class<?> owner = method.getDeclaringClass();
                String name = method.getName();
                // The lookup type is rebuilt from the resolved Method itself, so it matches the
                // declaration exactly.
                MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

                if (opType == 239)
                {
                    handle = lookup.findVirtual(owner, name, mt);
                }
                else if (opType == 119)
                {
                    handle = lookup.findStatic(owner, name, mt);
                }
                else
                {
                    handle = lookup.findSpecial(owner, name, mt, owner);
                }
            }

            // The call site passes the key as its last argument, so an ignored long is inserted
            // there. For a site type (int,long)String and a handle taking (int), dropping at
            // position 1 gives (int,long)String.
            return MethodHandles.dropArguments(handle, mType.parameterCount() - 1, long.class);
        }
        catch (Exception e)
        {
            // The message names the exception class, the resolved field or method if there was
            // one, and the exception text.
            StringBuilder errorMsg = new StringBuilder();
            errorMsg.append(e.getClass().getName()).append(" : ");
            errorMsg.append(field != null ? field.toString()
                    : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(errorMsg.toString());
        }
    }

    /**
     * Runs on the first call through a site. It reads the key from the last argument, builds the
     * real handle, and installs it as the site target, so later calls skip this method. It then
     * completes the current call with the same arguments.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String type,
            MethodType mType, Object[] args)
    {
        try
        {
            long encodedName = ((Long) args[args.length - 1]).longValue();
            MethodHandle handle = createHandle(lookup, site, type, mType, encodedName);

            // explicitCastArguments adapts the handle to the site's exact type, as setTarget
            // requires.
            site.setTarget(MethodHandles.explicitCastArguments(handle, mType));


            // All args.length values are spread, including the trailing key, which the dropped
            // long parameter absorbs.
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable t)
        {
            // rethrow lets checked throwables escape unwrapped, even though this method declares
            // none.
            throw rethrow(t);
        }
    }

    /**
     * The site starts out targeting invokeHandle, with lookup, site, type and mType bound in front
     * and the call's own arguments collected into an Object[]. The first invocation therefore goes
     * through invokeBootstrap, which relinks the site.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String type, MethodType mType)
    {
        MethodHandle handle = null;
        MutableCallSite site = new MutableCallSite(mType);

        try
        {
            handle = MethodHandles.insertArguments(invokeHandle()
                    .asCollector(Object[].class, mType.parameterCount()), 0, lookup, site, type, mType);

            // The collected handle returns Object and takes generic arguments. Casting it to the
            // site type is needed before setTarget accepts it.
            handle = MethodHandles.explicitCastArguments(handle, mType);
            site.setTarget(handle);
            return site;
        }
        catch (Exception e)
        {
            StringBuilder errorMsg = new StringBuilder();
            errorMsg.append("").append(" : ").append(type).append(" : ").append(mType.toString());
            throw new RuntimeException(errorMsg.toString(), e);
        }
    }

    /**
     * Looks only at fields declared directly on targetClass. Both the name and the exact field
     * type must match, and the first match in getDeclaredFields order is returned, or null.
     */
    private static Field findDeclaredField(Class<?> targetClass, String name, Class<?> fieldType)
    {
        Field[] fields = targetClass.getDeclaredFields();

        for (int i = 0; i < fields.length; i++)
        {
            Field field = fields[i];
            if (!field.getName().equals(name))
            {
                continue;
            }

            if (field.getType() != fieldType)
            {
                continue;
            }
            return field;
        }

        return null;
    }

    private static void initTables()
    {
        // Slots 0, 2, 3 and 4 start as String markers, so every resolver treats them as
        // unresolved. Slot 1 holds a Class and a preset name, so unpackIndex and resolveClass both
        // return it at once.
        objectCache[0] = "";
        objectCache[1] = int.class;
        classNames[1] = "java/lang/Integer";
        objectCache[2] = "";
        objectCache[3] = "";
        objectCache[4] = "";
    }

    // Takes the table index from the key's top bits and, on first use, unmasks the stored entry
    // with XOR offsets derived from the lower bits of the key
    private static int unpackIndex(long encodedName)
    {
        // The index is the key's bits from 46 up. For example, a key of 1L << 46 selects slot 1,
        // and any index above 4 is out of range for the tables.
        int index = (int) (encodedName >>> 46);
        // Once a name is stored, the slot is never unmasked again.
        if (classNames[index] != null)
        {
            return index;
        }
        Object entry = objectCache[index];
        // A slot that already holds a resolved object needs no text.
        if (!(entry instanceof String))
        {
            return index;
        }

        char[] decoded;

        // Bits 42 to 47 choose one of 64 base offsets from the table below. The last branch covers
        // selector 63.
        int selector = (int) (encodedName >>> 42 & 0x3fL);
        int baseOffset = selector == 0 ? 36 : selector == 1 ? 49 : selector == 2 ? 57 : selector == 3 ? 20
                : selector == 4 ? 42 : selector == 5 ? 18 : selector == 6 ? 54 : selector == 7 ? 23
                : selector == 8 ? 31 : selector == 9 ? 5 : selector == 10 ? 43 : selector == 11 ? 62
                : selector == 12 ? 8 : selector == 13 ? 19 : selector == 14 ? 25 : selector == 15 ? 60
                : selector == 16 ? 14 : selector == 17 ? 21 : selector == 18 ? 10 : selector == 19 ? 47
                : selector == 20 ? 34 : selector == 21 ? 7 : selector == 22 ? 32 : selector == 23 ? 48
                : selector == 24 ? 12 : selector == 25 ? 39 : selector == 26 ? 61 : selector == 27 ? 16
                : selector == 28 ? 50 : selector == 29 ? 24 : selector == 30 ? 30 : selector == 31 ? 9
                : selector == 32 ? 13 : selector == 33 ? 26 : selector == 34 ? 56 : selector == 35 ? 37
                : selector == 36 ? 45 : selector == 37 ? 6 : selector == 38 ? 40 : selector == 39 ? 53
                : selector == 40 ? 55 : selector == 41 ? 0 : selector == 42 ? 58 : selector == 43 ? 59
                : selector == 44 ? 63 : selector == 45 ? 15 : selector == 46 ? 51 : selector == 47 ? 29
                : selector == 48 ? 52 : selector == 49 ? 3 : selector == 50 ? 1 : selector == 51 ? 11
                : selector == 52 ? 2 : selector == 53 ? 41 : selector == 54 ? 28 : selector == 55 ? 27
                : selector == 56 ? 38 : selector == 57 ? 35 : selector == 58 ? 46 : selector == 59 ? 4
                : selector == 60 ? 17 : selector == 61 ? 33 : selector == 62 ? 44 : 22;

        int[] offsets = new int[6];

        for (int i = 0; i < 6; i++)
        {
            // Bits 0 to 41 form six 7-bit fields. Each field has the base offset subtracted and is
            // wrapped into 0 to 127. For example, a field of 10 with base 36 gives -26, which
            // becomes 102.
            offsets[i] = (int) (encodedName >>> 7 * (5 - i) & 0x7f) - baseOffset;
            if (offsets[i] < 0)
            {
                offsets[i] += 128;
            }
        }

        decoded = ((String) entry).toCharArray();

        for (int i = 0; i < decoded.length; i++)
        {
            // The six offsets repeat in a cycle, so character 7 uses offsets[1].
            int key = offsets[i % offsets.length];

            // A zero offset stops the pass at that character and leaves the rest of the text
            // unchanged.
            if (key == 0)
            {
                break;
            }

            decoded[i] ^= key;
        }

        classNames[index] = new String(decoded);
        return index;
    }

    /**
     * Returns the first method declared directly on targetClass whose name, exact return type,
     * parameter count and every parameter type match. Returns null if there is none.
     */
    private static Method findDeclaredMethod(Class<?> targetClass, String name, Class<?> returnType, int paramLen,
            Class<?>[] params)
    {
        Method[] methods = targetClass.getDeclaredMethods();

        for (int i = 0; i < methods.length; i++)
        {
            Method method = methods[i];
            if (!method.getName().equals(name))
            {
                continue;
            }

            if (method.getReturnType() != returnType)
            {
                continue;
            }

            Class<?>[] mParams = method.getParameterTypes();
            if (mParams.length != paramLen)
            {
                continue;
            }

            int k = 0;

            while (true)
            {
                if (k >= paramLen)
                {
                    return method;
                }

                if (mParams[k] != params[k])
                {
                    break;
                }

                k++;
            }
        }

        return null;
    }

    /**
     * The cast to T is erased, so any Throwable, checked ones included, is thrown without
     * wrapping. The declared return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
    {
        throw (T) t;
    }


    /**
     * Links cell 0 on first use and keeps either the call site or the LinkageError it produced. A
     * stored error is rethrown on every later call. The site is then invoked with idx and cleId.
     */
    private static String primarySplitText(final int idx, final long cleId) {
        CallLinkage linkage = CallLinkage.cells.get(0);
        if (linkage == null) {
            try {
                Object cs =
                        CallLinkage.site(
                                bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linkage = CallLinkage.keep(0, cs, null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(0, null, e);
            }
        }

        try {
            CallSite cs = (CallSite) linkage.get();
            // invokeExact needs the exact (int,long)String shape, which the String cast and the
            // int and long arguments provide.
            return (String) cs.getTarget().invokeExact(idx, cleId);
        } catch (Throwable t) {
            throw CallLinkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Caches the bootstrap handle in cell 1. A reflective failure is turned into a LinkageError by
     * failure, so every cached failure has the same kind.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle mh = lookup.findStatic(TextSubmitHandler.class, "", bootstrapType());
                linkage = CallLinkage.keep(1, mh, null);
            } catch (ReflectiveOperationException e) {
                linkage = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(1, null, e);
            }
        }

        return (MethodHandle) linkage.get();
    }

    /**
     * Matches the signature of bootstrap: a Lookup, a String and a MethodType, returning a
     * CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] p = new Class<?>[3];
        p[0] = MethodHandles.Lookup.class;
        p[1] = String.class;
        p[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, p);
    }

    /**
     * Site type shared by the three text helpers, which is also what CallLinkage.site checks the
     * linked target against.
     */
    private static MethodType stringSiteType() {
        Class<?>[] p = new Class<?>[2];
        p[0] = int.class;
        p[1] = long.class;
        return MethodType.methodType(String.class, p);
    }

    /**
     * Same linking and invocation as primarySplitText, but using cell 2.
     */
    private static String altMarkerText(final int idx, final long cleId) {
        CallLinkage linkage = CallLinkage.cells.get(2);
        if (linkage == null) {
            try {
                Object cs =
                        CallLinkage.site(
                                bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linkage = CallLinkage.keep(2, cs, null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(2, null, e);
            }
        }

        try {
            CallSite cs = (CallSite) linkage.get();
            return (String) cs.getTarget().invokeExact(idx, cleId);
        } catch (Throwable t) {
            throw CallLinkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Same linking and invocation as primarySplitText, but using cell 3.
     */
    private static String altSplitText(final int idx, final long cleId) {
        CallLinkage linkage = CallLinkage.cells.get(3);
        if (linkage == null) {
            try {
                Object cs =
                        CallLinkage.site(
                                bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linkage = CallLinkage.keep(3, cs, null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(3, null, e);
            }
        }

        try {
            CallSite cs = (CallSite) linkage.get();
            return (String) cs.getTarget().invokeExact(idx, cleId);
        } catch (Throwable t) {
            throw CallLinkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Caches, in cell 4, the handle that bootstrap binds as each site's first target. Its type
     * must match invokeSiteType.
     */
    private static MethodHandle invokeHandle() {
        CallLinkage linkage = CallLinkage.cells.get(4);
        if (linkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle mh = lookup.findStatic(TextSubmitHandler.class, "", invokeSiteType());
                linkage = CallLinkage.keep(4, mh, null);
            } catch (ReflectiveOperationException e) {
                linkage = CallLinkage.keep(4, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(4, null, e);
            }
        }

        return (MethodHandle) linkage.get();
    }

    /**
     * Matches invokeBootstrap: a Lookup, a MutableCallSite, a String, a MethodType and an
     * Object[], returning Object.
     */
    private static MethodType invokeSiteType() {
        Class<?>[] p = new Class<?>[5];
        p[0] = MethodHandles.Lookup.class;
        p[1] = MutableCallSite.class;
        p[2] = String.class;
        p[3] = MethodType.class;
        p[4] = Object[].class;
        return MethodType.methodType(Object.class, p);
    }


    /**
     * Holds either a linked value or the LinkageError that linking raised, never needing to link
     * again once stored.
     */
    private static final class CallLinkage {
        /**
         * Five cells. Indices 0 to 4 each belong to exactly one helper method above.
         */
        static final AtomicReferenceArray<CallLinkage> cells =
                new AtomicReferenceArray<CallLinkage>(5);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int site, Object value, LinkageError error) {
            // compareAndSet keeps the first linkage stored. If two threads race, both get back the
            // winner, which may not be the one this caller built.
            cells.compareAndSet(site, null, new CallLinkage(value, error));
            return cells.get(site);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap, then checks that it returned a CallSite whose target type equals
         * args[2]. Errors pass through as they are, and any other throwable is wrapped in a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite cs = (CallSite) site;
                if (!cs.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * The bootstrap must take at least two parameters, with a Lookup first. Its result is
         * passed through an identity handle of type args[2], which converts the value to that
         * type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> type = (Class<?>) args[2];
                Object value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity(type).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise access, method and field failures
         * map to the matching Error subclasses, and anything else becomes
         * IncompatibleClassChangeError. The original cause, or the exception itself, is kept as
         * the cause.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
