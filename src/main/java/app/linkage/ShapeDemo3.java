/*
 * Runs a drawing scene in an 800 by 600 window and carries a runtime linking layer that turns
 * packed long keys into classes, fields, methods and method handles. Text for each of five slots
 * is kept masked in a table and unmasked on first use by decodeIndex. resolveClass, resolveField
 * and resolveMethod then parse that text and cache the reflective result in the same slot.
 * bootstrap builds a mutable call site whose first call goes through invokeLinked, which gets a
 * handle from resolveHandle, relinks the site to it and runs the call. LinkageCells keeps three
 * write-once cells so that each shared handle or call site is made once and any failure is
 * replayed on later calls.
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
 * Draws a filled square, an oval and two sprites.
 */
public class ShapeDemo3 extends BaseScene {
    private Sprite strokePath;
    private Sprite fillPath;

    public ShapeDemo3() {
        // The title comes from Strings.get with a numeric index rather than a literal.
        super(Strings.get(3193));
    }

    public static void main(String[] args) {
        try {
            GameWindow2 window = new GameWindow2(new ShapeDemo3());
            // The display mode is set before start so the window opens at 800 by 600.
            window.setDisplayMode(800, 600, false);
            window.start();
        } catch (FlaggedException exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void init(GameContext ctx) throws FlaggedException {
        // The sprite's source text is produced at run time by decodeString through the linked call
        // site, so a linking failure surfaces here during init.
        strokePath = new Sprite(decodeString(3194, 318420057260486L));

        // The colour is set once on the context's graphics here rather than in every frame.
        ctx.getGraphics().setColor(Color2.BACKGROUND);

        // A blank 100 by 100 sprite, drawn twice per frame by draw.
        fillPath = new Sprite(100, 100);
    }

    @Override
    public void update(GameContext ctx, int delta) throws FlaggedException {
    }



    @Override
    public void draw(GameContext ctx, Graphics g) throws FlaggedException {
        // Clearing first stops the previous frame's shapes from remaining on screen.
        g.clear();

        // The hint is set before any shape so the whole frame uses it.
        g.setHint(Graphics.SMOOTH);

        // Square
        g.setColor(Color2.OUTLINE);
        g.fillRect(100.0F, 100.0F, 150.0F, 150.0F);

        // strokePath draws itself, while fillPath is drawn here through g and again by itself
        // further down, so one sprite object appears at two positions.
        strokePath.draw(10f, 50f);
        g.drawSprite(fillPath, 100, 100);

        // Circle
        g.setColor(Color2.FILL);
        // The oval is outlined, not filled, in the colour set just above.
        g.drawOval(300.0F, 100.0F, 200.0F, 200.0F);
        fillPath.draw(350f, 150f);
    }

    @Override
    public void onKeyHook(int keyCode, char keyChar) {
    }

     /**
      * Each slot holds either a String, meaning not yet resolved, or the resolved Class, Field or
      * Method; any non-String entry makes the resolvers return it at once.
      */
     private static final Object[] resolvedCache = new Object[5];

    /**
     * Unmasked link text per slot, filled lazily by decodeIndex; a non-null entry means the slot
     * has already been unmasked.
     */
    private static final String[] linkNames = new String[5];

    /**
     * Parses the slot's text into owner class, field name and field type, searches for a matching
     * field and caches the Field in resolvedCache so later calls skip the parsing.
     */
    private static Field resolveField(long key) {
        // decodeIndex has to run before linkNames[slot] is read, because it is what fills that
        // entry.
        int slot = decodeIndex(key);
        Object target = resolvedCache[slot];
        if (!(target instanceof String)) {
            return (Field) target;
        }
        // Link name layout: owner key, '\b', field name, '\b', field type key
        String linkName = linkNames[slot];
        int idx = linkName.indexOf('\b');
        // Keys are written in base 36, so the text "z" parses to 35.
        long ownerKey = Long.parseLong(linkName.substring(0, idx), 36);
        Class<?> ownerClass = resolveClass(ownerKey);
        int nextIdx = idx + 1;
        idx = linkName.indexOf('\b', nextIdx);
        String name = linkName.substring(nextIdx, idx);
        long typeKey = Long.parseLong(linkName.substring(idx + 1), 36);
        Class<?> fieldType = resolveClass(typeKey);
        // Each pass checks fields declared on requestedClass, then fields reachable through its
        // interfaces, then moves one superclass up; the type must be identical, not merely
        // assignable.
        Class<?> requestedClass = ownerClass;
        while (true) {
            Field found = findDeclaredField(requestedClass, name, fieldType);
            if (found != null) {
                resolvedCache[slot] = found;
                return found;
            }
            Class<?>[] interfaces = requestedClass.getInterfaces();
            Field inherited;
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    inherited = findField(interfaces[i], name, fieldType);
                    if (inherited != null) {
                        resolvedCache[slot] = inherited;
                        return inherited;
                    }
                }
            }
            // Reaching Object without a match ends the search with an unchecked exception naming
            // owner, type and field.
            if (requestedClass.getName().equals("java.lang.Object")) {
                StringBuffer message = new StringBuffer();
                message.append("NoSuchFieldException in ").append(ownerClass.getName())
                        .append(' ')
                        .append(fieldType.getName()).append(' ').append(name);
                throw new RuntimeException(message.toString());
            }
            requestedClass = requestedClass.getSuperclass();
            // With no superclass, as for an interface, the walk continues from the class of a
            // fixed key until the Object check stops it.
            if (requestedClass == null) {
                requestedClass = resolveClass(236188966182093L);
            }
        }

    }

    /**
     * Parses the slot's text into owner, method name, parameter types and return type, searches
     * declared methods up the class chain and then interface methods, and caches the first match.
     */
    private static Method resolveMethod(long key) {
        int slot = decodeIndex(key);
        Object target = resolvedCache[slot];
        if (!(target instanceof String)) {
            return (Method) target;
        }
        // Link name layout: owner key, '\b', method name, '\b', then parameter type keys and the return type key, each ending in '\b'
        String linkName = linkNames[slot];
        int idx = linkName.indexOf('\b');
        long ownerKey = Long.parseLong(linkName.substring(0, idx), 36);
        Class<?> ownerClass = resolveClass(ownerKey);
        int nextIdx = idx + 1;
        idx = linkName.indexOf('\b', nextIdx);
        String name = linkName.substring(nextIdx, idx);
        int cIdx = 0;

        int i;
        // The empty loop counts the '\b' characters after the one ending the name; with
        // "k1\bk2\bk3\b" after the name it finds three, so cIdx is 3.
        for (i = idx; (i = linkName.indexOf('\b', i + 1)) > -1; cIdx++) {
        }

        // Every key but the last is a parameter type, so with cIdx 3 this holds two; the text must
        // hold at least one key, for the return type.
        Class<?>[] paramTypes = new Class[cIdx - 1];
        long typeKey = 0L;
        Class<?> returnType = null;
        int start = idx + 1;

        // Each pass parses one key; returnType ends as the class of the final key, and earlier
        // keys are also stored as parameters.
        for (i = 0; i < cIdx; i++) {
            int end = linkName.indexOf('\b', start);
            typeKey = Long.parseLong(linkName.substring(start, end), 36);
            returnType = resolveClass(typeKey);
            if (i < paramTypes.length) {
                paramTypes[i] = returnType;
            }

            start = end + 1;
        }
        // First walk: methods declared on each class up the superclass chain, without interfaces.
        Class<?> requestedClass = ownerClass;
        while (true) {
            Method found = matchMethod(requestedClass, name, returnType, paramTypes.length, paramTypes);
            if (found != null) {
                resolvedCache[slot] = found;
                return found;
            }
            if (requestedClass.getName().equals("java.lang.Object")) {
                break;
            }
            requestedClass = requestedClass.getSuperclass();
            if (requestedClass == null) {
                // With no superclass the fixed-key class is assigned and this walk stops there.
                requestedClass = resolveClass(236188966182093L);
                break;
            }
        }
        // Second walk, reached only when no declared method matched: the interfaces of each class
        // in the chain, searched depth first by findMethod.
        Class<?> requestedClass2 = ownerClass;
        while (true) {
            Class[] interfaces;
            if ((interfaces = requestedClass2.getInterfaces()) != null) {
                for (i = 0; i < interfaces.length; i++) {
                    Method subMethod = findMethod(interfaces[i], name, returnType, paramTypes.length, paramTypes);
                    if (subMethod != null) {
                        resolvedCache[slot] = subMethod;
                        return subMethod;
                    }
                }
            }
            if (requestedClass2.getName().equals("java.lang.Object")) {
                break;
            }

            requestedClass2 = requestedClass2.getSuperclass();
            if (requestedClass2 == null) {
                requestedClass2 = resolveClass(236188966182093L);
            }
        }
        // Nothing matched; the message lists owner, return type, name and the parameter types in
        // order.
        StringBuffer message = new StringBuffer();
        message.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

        for (i = 0; i < paramTypes.length; i++) {
            message.append(paramTypes[i].getName());
            if (i + 1 < paramTypes.length) {
                message.append(", ");
            }
        }

        message.append(')');
        throw new RuntimeException(message.toString());
    }

    /**
     * Checks methods declared on type, then recurses into its superinterfaces in declaration
     * order, returning the first match or null and caching nothing.
     */
    private static Method findMethod(Class<?> type, String name, Class<?> returnType, int argCount, Class<?>[] args) {
        Method found = matchMethod(type, name, returnType, argCount, args);
        if (found != null) {
            return found;
        }
        Class<?>[] interfaces = type.getInterfaces();
        Method inherited;
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                inherited = findMethod(interfaces[i], name, returnType, argCount, args);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    /**
     * Same search as findMethod but for fields: declared fields first, then superinterfaces
     * recursively, first match or null.
     */
    private static Field findField(Class<?> type, String name, Class<?> fieldType) {
        Field found = findDeclaredField(type, name, fieldType);
        if (found != null) {
            return found;
        }
        Class<?>[] interfaces = type.getInterfaces();
        Field inherited;
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                inherited = findField(interfaces[i], name, fieldType);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    /**
     * Matches on name and exact type identity, so a field whose type is a subtype or a boxed form
     * does not match.
     */
    private static Field findDeclaredField(Class<?> type, String name, Class<?> fieldType) {
        Field[] fields = type.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    /**
     * Returns the first declared method whose name, return type and every parameter type are
     * identical to those given; callers pass paramTypes.length as paramCount so the index checks
     * stay in bounds.
     */
    private static Method matchMethod(Class<?> type, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
        Method[] methods = type.getDeclaredMethods();
        for (Method method : methods) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] argTypes = method.getParameterTypes();
                if (argTypes.length == paramCount) {
                    int counter = 0;
                    // Returns once all paramCount positions match; the first mismatch breaks out
                    // to try the next declared method.
                    while (true) {
                        if (counter >= paramCount) {
                            return method;
                        }
                        if (argTypes[counter] != paramTypes[counter]) {
                            break;
                        }
                        counter++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the class for a slot, loading it by name with Class.forName the first time and
     * caching it; a slot already holding a Class, such as slot 1, is returned as is.
     */
    private static Class<?> resolveClass(long key) {
        Object unused = null;

        int slot = decodeIndex(key);
        Object target = resolvedCache[slot];
        Class resolved;
        try {
            if (target instanceof String) {
                resolved = Class.forName(linkNames[slot]);
                resolvedCache[slot] = resolved;
                return resolved;
            }
        } catch (Exception exception) {
            // Loading failures become unchecked exceptions that keep only the original's text.
            throw new RuntimeException(exception.toString());
        }
        resolved = (Class) target;
        return resolved;
    }

    /**
     * Seeds the five slots: String entries mark slots still to be unmasked and resolved, while
     * slot 1 gets int.class and its text up front so no resolver loads it by name.
     */
    private static void initLinkNames() {
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;
        linkNames[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    static {
        // Runs at class initialisation, before main or any lookup can read the tables.
        initLinkNames();
    }

    /**
     * Bootstrap for dynamic call sites: binds lookup, site, kind and type into a relinking handle
     * that gathers the call's own arguments into an Object array.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String kind, MethodType methodType) {
        // Mutable so invokeLinked can later swap the target for the resolved handle.
        MutableCallSite site = new MutableCallSite(methodType);
        try {
            // The first call resolves the real target and relinks the site
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeLinkedHandle()
                    .asCollector(Object[].class, methodType.parameterCount()), 0, lookup, site, kind, methodType), methodType));
            return site;
        } catch (Exception exception) {
            // The message carries kind and the call site type, with the original exception as
            // cause.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(kind).append(" : ")
                    .append(methodType.toString()).toString(), exception);
        }
    }

    /**
     * Turns a key into a handle for a field access or method call chosen by kind, then adapts it
     * so it also accepts the trailing key argument.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType methodType, long key) {
        // The first character of kind selects a field getter/setter or a virtual, static or special method
        char type = kind.charAt(0);
        MethodHandle methodHandle = null;
        Field field = null;
        Method method = null;

        try {
            // These four characters select field access: instance getter, instance setter, static
            // getter, static setter.
            if (type == 'U' || type == 'ö' || type == 'Í' || type == 'Ø') {
                field = resolveField(key);
                Class<?> owner = field.getDeclaringClass();
                String name = field.getName();
                Class<?> fieldType = field.getType();
                if (type == 'U') {
                    methodHandle = lookup.findGetter(owner, name, fieldType);
                } else if (type == 'ö') {
                    methodHandle = lookup.findSetter(owner, name, fieldType);
                } else if (type == 'Í') {
                    methodHandle = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    methodHandle = lookup.findStaticSetter(owner, name, fieldType);
                }
            } else {
                // Other characters resolve a method: 'é' virtual, 'I' static, anything else
                // special.
                method = resolveMethod(key);
                Class<?> methodClass = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType signature = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (type == 'é') {
                    methodHandle = lookup.findVirtual(methodClass, methodName, signature);
                } else if (type == 'I') {
                    methodHandle = lookup.findStatic(methodClass, methodName, signature);
                } else {
                    methodHandle = lookup.findSpecial(methodClass, methodName, signature, methodClass);
                }
            }

            // Appends an ignored long parameter at the end to match call sites whose last argument
            // is the key; a static getter of type ()int becomes (long)int.
            return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, long.class);
        } catch (Exception exception) {
            // The report gives the exception class, the field or method being linked if one was
            // resolved, and the cause text.
            StringBuilder message = new StringBuilder();
            message.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(exception.toString());
            throw new RuntimeException(message.toString());
        }
    }

    // Decodes the link name of the given key in place once and returns its slot
    private static int decodeIndex(long key) {
        // The top 18 bits pick the slot, so a key's slot has to be below 5 for the array access.
        int slot = (int) (key >>> 46);

        // Already unmasked; later calls return at once.
        if (linkNames[slot] != null) {
            return slot;
        }
        // Slot already resolved to a non-String, so there is no masked text left.
        Object target = resolvedCache[slot];
        if (!(target instanceof String)) {
            return slot;
        }
        int shift = 0;
        // Bits 42 to 47 give a selector from 0 to 63; the switch maps each to a shift, and 63
        // falls to the default.
        int selector = (int) (key >>> 42 & 63L);
        switch (selector) {
            case 0:
                shift = 62;
                break;
            case 1:
                shift = 25;
                break;
            case 2:
                shift = 39;
                break;
            case 3:
                shift = 9;
                break;
            case 4:
                shift = 40;
                break;
            case 5:
                shift = 22;
                break;
            case 6:
                shift = 30;
                break;
            case 7:
                shift = 8;
                break;
            case 8:
                shift = 46;
                break;
            case 9:
                shift = 44;
                break;
            case 10:
                shift = 47;
                break;
            case 11:
                shift = 32;
                break;
            case 12:
                shift = 20;
                break;
            case 13:
                shift = 42;
                break;
            case 14:
                shift = 37;
                break;
            case 15:
                shift = 14;
                break;
            case 16:
                shift = 63;
                break;
            case 17:
                shift = 23;
                break;
            case 18:
                shift = 50;
                break;
            case 19:
                shift = 51;
                break;
            case 20:
                shift = 27;
                break;
            case 21:
                shift = 57;
                break;
            case 22:
                shift = 5;
                break;
            case 23:
                shift = 55;
                break;
            case 24:
                shift = 16;
                break;
            case 25:
                shift = 3;
                break;
            case 26:
                shift = 59;
                break;
            case 27:
                shift = 35;
                break;
            case 28:
                shift = 61;
                break;
            case 29:
                shift = 41;
                break;
            case 30:
                shift = 0;
                break;
            case 31:
                shift = 7;
                break;
            case 32:
                shift = 6;
                break;
            case 33:
                shift = 18;
                break;
            case 34:
                shift = 4;
                break;
            case 35:
                shift = 58;
                break;
            case 36:
                shift = 34;
                break;
            case 37:
                shift = 33;
                break;
            case 38:
                shift = 17;
                break;
            case 39:
                shift = 11;
                break;
            case 40:
                shift = 56;
                break;
            case 41:
                shift = 12;
                break;
            case 42:
                shift = 29;
                break;
            case 43:
                shift = 15;
                break;
            case 44:
                shift = 10;
                break;
            case 45:
                shift = 26;
                break;
            case 46:
                shift = 19;
                break;
            case 47:
                shift = 24;
                break;
            case 48:
                shift = 38;
                break;
            case 49:
                shift = 45;
                break;
            case 50:
                shift = 13;
                break;
            case 51:
                shift = 1;
                break;
            case 52:
                shift = 53;
                break;
            case 53:
                shift = 21;
                break;
            case 54:
                shift = 52;
                break;
            case 55:
                shift = 2;
                break;
            case 56:
                shift = 54;
                break;
            case 57:
                shift = 31;
                break;
            case 58:
                shift = 60;
                break;
            case 59:
                shift = 36;
                break;
            case 60:
                shift = 49;
                break;
            case 61:
                shift = 28;
                break;
            case 62:
                shift = 43;
                break;
            default:
                shift = 48;
        }
        int offset = shift;
        int[] masks = new int[6];

        // Splits the low 42 bits into six 7-bit groups from high to low and subtracts the shift
        // modulo 128; a group of 5 with shift 9 gives 5 - 9 + 128 = 124.
        for (int i = 0; i < 6; i++) {
            int value = (int) (key >>> 7 * (5 - i) & 127L) - offset;

            if (value < 0) {
                value += 128;
            }
            masks[i] = value;
        }
        char[] chars = ((String) target).toCharArray();
        // Characters are XORed with the six masks in turn, repeating every six characters.
        for (int i = 0; i < chars.length; i++) {
            int mask = masks[i % masks.length];
            // A zero mask ends the loop and leaves the rest of the text unchanged.
            if (mask == 0) {
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // The text goes to linkNames while resolvedCache keeps its String, so resolvers still see
        // the slot as unresolved.
        linkNames[slot] = new String(chars);
        return slot;
    }
    /**
     * Write-once holder for a linked value or the LinkageError that linking produced.
     */
    private static final class LinkageCells {
        /**
         * Index 0 holds the relinking handle, 1 the string call site and 2 the bootstrap handle.
         */
        static final AtomicReferenceArray<LinkageCells> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        LinkageCells(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCells keep(int index, Object value, LinkageError error) {
            // compareAndSet stores only into an empty cell, so concurrent first callers all
            // receive whichever cell was stored first.
            cells.compareAndSet(index, null, new LinkageCells(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is thrown on every call, so a failed link is never retried.
            if (error != null) throw error;
            return value;
        }

        /**
         * Maps a reflective exception to the matching LinkageError, or returns its cause directly
         * when that already is one.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            // Later checks overwrite earlier ones, so a NoSuchFieldException ends as
            // NoSuchFieldError, and unlisted kinds stay IncompatibleClassChangeError.
            LinkageError wrapped = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) wrapped = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) wrapped = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) wrapped = new NoSuchFieldError(error.getMessage());
            // The cause is the original's cause when it has one, otherwise the original itself.
            wrapped.initCause(error.getCause() == null ? error : error.getCause());
            return wrapped;
        }

        /**
         * Runs a bootstrap and accepts its result only if it is a CallSite whose target type
         * equals args[2], the requested type.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object created = bootstrap.invokeWithArguments(args);
                if (!(created instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) created).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return created;
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Runs a constant bootstrap, which must take at least two parameters with a Lookup first,
         * and casts its result through identity on the class in args[2].
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                MethodType bootstrapType = bootstrap.type();
                if (bootstrapType.parameterCount() < 2 || bootstrapType.parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * The unchecked cast to T lets a checked throwable escape without a throws clause; the
         * RuntimeException return type lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }


    /**
     * Must equal invokeLinked's signature for the static lookup to succeed.
     */
    private static MethodType invokeLinkedType() {
        return MethodType.methodType(
                Object.class,
                MethodHandles.Lookup.class,
                MutableCallSite.class,
                String.class,
                MethodType.class,
                Object[].class);
    }

    private static MethodHandle invokeLinkedHandle() {
        // Cell 0 is filled once; a lookup failure is stored as an error there too.
        LinkageCells linked = LinkageCells.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCells.keep(0, MethodHandles.lookup().findStatic(ShapeDemo3.class, "", invokeLinkedType()), null);
            }
            catch (ReflectiveOperationException exception) {
                linked = LinkageCells.keep(0, null, LinkageCells.failure(exception));
            }
            catch (LinkageError error) {
                linked = LinkageCells.keep(0, null, error);
            }
        }
        // Returns the stored handle or throws the stored error.
        return (MethodHandle) linked.get();
    }

    /**
     * Target of a fresh call site: resolves the real handle from the key, relinks the site and
     * performs this first call itself.
     */
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType methodType, Object[] args) {
        try {
            // The key is always the last argument, boxed as Long by the collector.
            MethodHandle methodHandle = resolveHandle(lookup, site, kind, methodType, ((Long) args[args.length - 1]).longValue());
            // Relinking before the call means later calls go straight to the resolved handle.
            site.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
            // The resolved handle already accepts the trailing long, so spreading all args.length
            // values fits its arity.
            return methodHandle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable throwable) {
            // Rethrows any throwable unchanged, without wrapping.
            throw rethrow(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Standard three-argument bootstrap shape: lookup, name and call site type.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * Cell 2 caches the bootstrap handle, or the error from finding it.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCells linked = LinkageCells.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCells.keep(2, MethodHandles.lookup().findStatic(ShapeDemo3.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException exception) {
                linked = LinkageCells.keep(2, null, LinkageCells.failure(exception));
            }
            catch (LinkageError error) {
                linked = LinkageCells.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Call site type for string lookups: an index and a key in, a String out.
     */
    private static MethodType decodeType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Produces a string from an index and key through a call site linked once and kept in cell 1.
     */
    private static String decodeString(int index, long value) {
        LinkageCells linked = LinkageCells.cells.get(1);
        if (linked == null) {
            try {
                // site compares the created target against decodeType(), the third argument here.
                linked = LinkageCells.keep(1, LinkageCells.site(bootstrapHandle(), MethodHandles.lookup(), "",  decodeType()), null);
            }
            catch (LinkageError error) {
                linked = LinkageCells.keep(1, null, error);
            }
        }
        try {
            // invokeExact needs exactly (int, long)String, which the argument types and the String
            // cast supply.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, value);
        }
        catch (Throwable throwable) {
            // pass rethrows without wrapping, so the caller sees the target's own exception.
            throw LinkageCells.pass(throwable);
        }
    }

}
