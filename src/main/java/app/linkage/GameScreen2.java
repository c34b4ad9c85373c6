/*
 * Shows a scene that counts key presses and draws three text lines, where the text for each line
 * comes from a call routed through a lazily linked call site. The main method wraps the scene in a
 * window and starts it. init stores the context's input object, and onKeyHook updates the counter
 * and that object. Each decode method builds its call site once through bootstrapHandle1 and
 * caches it in a CallLinkage slot. Member references live as masked strings in resolvedCache:
 * decodeStringCell unmasks them into stringCache, and the resolvers then replace the resolvedCache
 * entry with the Class, Field or Method found, so reflection runs once per cell.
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

public class GameScreen2 extends BaseScene {

    /**
     * Input object taken from the context in init; it stays null until init runs, so render and
     * onKeyHook depend on init being called first.
     */
    private InputEvent2 player;
    /**
     * Counts every key event delivered to onKeyHook, whatever its code; render shows it and
     * nothing resets it.
     */
    private int keyPresses;

    public GameScreen2() {
        super(Strings.get(225));
    }

    public static void main(String[] args) {
        try {
            // The display mode is set before start so the window opens at 800 by 600.
            final GameWindow2 gameWindow = new GameWindow2(new GameScreen2());
            gameWindow.setDisplayMode(800, 600, false);
            gameWindow.start();
        } catch (FlaggedException ex) {
            // A startup failure is only printed, and main then returns.
            ex.printStackTrace();
        }
    }

    @Override
    public void init(GameContext game) throws FlaggedException {
        // Keeps the context's input object for later frames and key events, then sizes it to 300
        // by 100, the same values onKeyHook reapplies.
        this.player = game.getInput();
        this.player.setSize(300, 100);
    }

    /**
     * Nothing changes per tick; all state changes happen in onKeyHook.
     */
    @Override
    public void update(GameContext game, int update) {
    }

    @Override
    public void render(GameContext game, Graphics mainG) {
        // Here you should render onto the mainG that you get.
        mainG.drawString(decodeFirst(226, 293105840718480L) + keyPresses, 100.0F, 100.0F);
        // Each row's text comes from a decode call with its own index and the shared payload. The
        // first and third rows append live state (the counter and the isOver flag), while this row
        // is fixed text. Rows sit 50 units apart at x 100.
        mainG.drawString(decodeSecond(227, 293105840718480L), 100.0F, 150.0F);
        mainG.drawString(decodeThird(228, 293105840718480L) + player.isOver(), 100.0F, 200.0F);
    }

    @Override
    public void onKeyHook(int key, char character) {
        // The counter is raised before the key test, so every key counts, not only code 57.
        keyPresses++;
        // Only key code 57 acts on the input object: restart when isOver reports true, otherwise
        // reapply the size from init.
        if (key == 57) {
            if (player.isOver()) {
                player.restart();
            } else {
                player.setSize(300, 100);
            }
        }
    }

    /**
     * Resolution state per cell. A String entry means the cell still needs resolving;
     * resolveClass, resolveField or resolveMethod swap it for the object it names.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Unmasked text per cell, filled lazily by decodeStringCell; a non-null entry means the cell
     * is already unmasked and is skipped.
     */
    private static final String[] stringCache = new String[5];
    static { initTables(); }

    /**
     * Seeds the five cells. Cells 0, 2, 3 and 4 hold String entries awaiting unmasking. Cell 1 is
     * pre-resolved to int.class and already has its text set, so decodeStringCell returns it at
     * once.
     */
    private static void initTables() {
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;
        stringCache[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    // Unmasks the string stored in the cell selected by the payload and caches the plain text.
    private static int decodeStringCell(long payload) {
        // The top 18 bits of the payload select the cell; with five cells the value must be 0 to
        // 4, or the array access throws.
        int cell = (int) (payload >>> 46);
        // Already unmasked cells return at once, which also covers the pre-seeded cell 1.
        if (stringCache[cell] != null)
            return cell;

        Object cached = resolvedCache[cell];
        // Cells already replaced by a Class, Field or Method need no text and return unchanged.
        if (!(cached instanceof String))
            return cell;

        int shift;
        // The six bits at positions 42 to 47 choose a shift from a fixed table. For example,
        // selector 2 gives shift 25, and selector 63 falls to the default.
        switch ((int) ((payload >>> 42) & 0x3FL)) {
            case 0 -> shift = 54;
            case 1 -> shift = 58;
            case 2 -> shift = 25;
            case 3 -> shift = 49;
            case 4 -> shift = 59;
            case 5 -> shift = 37;
            case 6 -> shift = 40;
            case 7 -> shift = 28;
            case 8 -> shift = 29;
            case 9 -> shift = 8;
            case 10 -> shift = 15;
            case 11 -> shift = 31;
            case 12 -> shift = 32;
            case 13 -> shift = 51;
            case 14 -> shift = 22;
            case 15 -> shift = 23;
            case 16 -> shift = 21;
            case 17 -> shift = 41;
            case 18 -> shift = 4;
            case 19 -> shift = 60;
            case 20 -> shift = 11;
            case 21 -> shift = 38;
            case 22 -> shift = 63;
            case 23 -> shift = 56;
            case 24 -> shift = 2;
            case 25 -> shift = 57;
            case 26 -> shift = 3;
            case 27 -> shift = 1;
            case 28 -> shift = 26;
            case 29 -> shift = 16;
            case 30 -> shift = 0;
            case 31 -> shift = 33;
            case 32 -> shift = 62;
            case 33 -> shift = 43;
            case 34 -> shift = 14;
            case 35 -> shift = 20;
            case 36 -> shift = 12;
            case 37 -> shift = 50;
            case 38 -> shift = 24;
            case 39 -> shift = 5;
            case 40 -> shift = 18;
            case 41 -> shift = 47;
            case 42 -> shift = 48;
            case 43 -> shift = 19;
            case 44 -> shift = 34;
            case 45 -> shift = 30;
            case 46 -> shift = 46;
            case 47 -> shift = 44;
            case 48 -> shift = 61;
            case 49 -> shift = 42;
            case 50 -> shift = 53;
            case 51 -> shift = 36;
            case 52 -> shift = 39;
            case 53 -> shift = 27;
            case 54 -> shift = 7;
            case 55 -> shift = 10;
            case 56 -> shift = 9;
            case 57 -> shift = 17;
            case 58 -> shift = 45;
            case 59 -> shift = 55;
            case 60 -> shift = 52;
            case 61 -> shift = 13;
            case 62 -> shift = 35;
            default -> shift = 6;
        }

        // Builds six key values from the low 42 bits, seven bits each, with key[0] taking the
        // highest group. The shift is subtracted from each group modulo 128: a group of 10 with
        // shift 25 gives -15, which wraps to 113.
        int[] key = new int[6];
        for (int i = 0; i < 6; i++) {
            int k = (int) ((payload >>> (7 * (5 - i))) & 0x7FL) - shift;
            key[i] = k < 0 ? k + 0x80 : k;
        }

        char[] data = ((String) cached).toCharArray();
        // XORs each char with a key value that cycles every six positions. A zero key value stops
        // the loop, so any chars after it keep their stored form.
        for (int i = 0; i < data.length; i++) {
            int k = key[i % key.length];
            if (k == 0)
                break;
            data[i] ^= k;
        }

        // Storing the result makes later calls take the early return. The masked entry in
        // resolvedCache stays until a resolver replaces it.
        stringCache[cell] = new String(data);
        return cell;
    }

    /**
     * Throws the given throwable unwrapped. The unchecked cast with a generic throws clause lets
     * checked exceptions leave methods that do not declare them, and the return type lets callers
     * write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

    /**
     * Target of a bootstrapped site on its first call. It resolves the member named by the payload
     * in the last argument, rebinds the site so later calls reach the member directly, then runs
     * this first call with the same arguments.
     */
    private static Object invokeLinked(MethodHandles.Lookup caller, MutableCallSite site, String bootKind, MethodType targetType, Object[] arguments) {
        try {
            // The payload must be the last argument and arrives boxed as a Long from the
            // collector; any other type fails with ClassCastException.
            long payload = (Long) arguments[arguments.length - 1];
            MethodHandle bound = resolveHandle(caller, site, bootKind, targetType, payload);
            // explicitCastArguments adapts the handle to the site's exact type, so exact
            // invocations through the site keep matching.
            site.setTarget(MethodHandles.explicitCastArguments(bound, targetType));
            // The spreader unpacks the collected array back into positional arguments for this
            // first call.
            return bound.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Chooses the lookup from the first char of bootKind. Four specific chars select a field
     * getter or setter, either instance or static. The char 'l' selects a virtual method, one
     * further char a static method, and every other char a special call on the owner.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite site, String bootKind, MethodType targetType, long payload) {
        char kind = bootKind.charAt(0);
        Method method = null;
        Field field = null;
        try {
            MethodHandle raw;
            if (kind == '\u00ff' || kind == '\u00fa' || kind == 'P' || kind == 'ë') {
                field = resolveField(payload);
                Class<?> owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class<?> fieldType = field.getType();
                if (kind == '\u00ff')
                    raw = caller.findGetter(owner, fieldName, fieldType);
                else if (kind == '\u00fa')
                    raw = caller.findSetter(owner, fieldName, fieldType);
                else if (kind == 'P')
                    raw = caller.findStaticGetter(owner, fieldName, fieldType);
                else
                    raw = caller.findStaticSetter(owner, fieldName, fieldType);
            } else {
                method = resolveMethod(payload);
                Class<?> owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'l')
                    raw = caller.findVirtual(owner, methodName, methodType);
                else if (kind == 'ý')
                    raw = caller.findStatic(owner, methodName, methodType);
                else
                    raw = caller.findSpecial(owner, methodName, methodType, owner);
            }
            // Adds an ignored long parameter at the last position of the site type, so the handle
            // accepts the trailing payload that every call passes.
            return MethodHandles.dropArguments(raw, targetType.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // Wraps any lookup failure with the field or method resolved so far, or a null marker
            // if resolution itself failed.
            throw new RuntimeException(e.getClass().getName() + " : " + (field != null ? field.toString() : (method != null ? method.toString() : " null ")) + " : " + e.toString());
        }
    }

    /**
     * Resolves a field from cell text made of three parts split by char 8: an owner class payload
     * in base 36, the field name, and a field type payload in base 36. The Field found replaces
     * the text in resolvedCache, so each cell is searched once.
     */
    private static Field resolveField(long payload) {
        int cell = decodeStringCell(payload);
        Object cached = resolvedCache[cell];
        if (cached instanceof String) {
            String value = stringCache[cell];
            int p = value.indexOf((char) 8);
            // Class references are themselves base-36 payloads resolved through resolveClass, so
            // they go through the same cell mechanism.
            Class<?> localClass = resolveClass(Long.parseLong(value.substring(0, p), 36));
            int locationStart = p + 1;
            p = value.indexOf((char) 8, locationStart);
            String locationType = value.substring(locationStart, p);
            // Adding (char) 1 adds one, which steps past the separator.
            int typeStart = p + (char) 1;
            long fieldTypePayload = Long.parseLong(value.substring(typeStart), 36);
            Class<?> fieldType = resolveClass(fieldTypePayload);
            Class<?> instanceClass = localClass;
            // Walks up from the owner: declared fields first, then fields reachable through each
            // interface, then the superclass, until Object is reached without a match.
            while (true) {
                Field fieldCandidate = findDeclaredField(instanceClass, locationType, fieldType);
                if (fieldCandidate != null) {
                    resolvedCache[cell] = fieldCandidate;
                    return fieldCandidate;
                }
                Class<?>[] interfaces = instanceClass.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field field = findFieldWithInterfaces(interfaces[i], locationType, fieldType);
                        if (field != null) {
                            resolvedCache[cell] = field;
                            return field;
                        }
                    }
                }
                // Reaching Object without a match ends the search with a message naming the owner,
                // type and name.
                if (instanceClass.getName().equals("java.lang.Object")) {
                    StringBuffer namm = new StringBuffer();
                    ((((namm.append("NoSuchFieldException in ")).append(localClass.getName())).append(' ')).append(fieldType.getName()).append(' ')).append(locationType);
                    throw new RuntimeException(namm.toString());
                }
                instanceClass = instanceClass.getSuperclass();
                // A null superclass switches the search to the class resolved from a fixed
                // payload.
                if (instanceClass == null) {
                    instanceClass = resolveClass(244056146356513L);
                }
            }
        }
        return (Field) cached;
    }
    
    /**
     * Depth-first search of an interface and its superinterfaces, returning the first match found.
     */
    private static Field findFieldWithInterfaces(Class<?> cls, String name, Class<?> type) {
        Field field = findDeclaredField(cls, name, type);
        if (field != null)
            return field;
        
            Class<?>[] interfaces = cls.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Field ifaceField = findFieldWithInterfaces(interfaces[i], name, type);
                    if (ifaceField != null)
                        return ifaceField;
                }
            }
            return null;
    }

    /**
     * Matches on the exact name and the identical field type. The first match in getDeclaredFields
     * order wins, and reflection does not define that order.
     */
    private static Field findDeclaredField(Class<?> cls, String name, Class<?> type) {
        Field[] fields = cls.getDeclaredFields();
        for (Field field : fields) {
            if (!(field.getName().equals(name) && field.getType() == type)) {
                continue;
            }
            return field;
        }
        return null;
    }

    /**
     * Resolves a method from text laid out as an owner payload, the method name, then type
     * payloads, each followed by char 8. The last type is the return type and the ones before it
     * are parameters.
     */
    private static Method resolveMethod(long payload) {
        int cell = decodeStringCell(payload);
        Object cached = resolvedCache[cell];
        if (cached instanceof String) {
            String value = stringCache[cell];
            int p = value.indexOf((char) 8);
            Class<?> localClass = resolveClass(Long.parseLong(value.substring(0, p), 36));
            int locationStart = p + 1;
            p = value.indexOf((char) 8, locationStart);
            String locationType = value.substring(locationStart, p);
            int nameEnd = p;
            int typeStart;
            int parameterCount = -1;
            // Each pass steps past one separator after the name. With every entry followed by char
            // 8, parameterCount ends equal to the number of type entries, for example two for one
            // parameter plus a return type.
            do {
                parameterCount++;
                typeStart = (char) 1 + p;
            }
            while ((p = value.indexOf((char) 8, typeStart)) > -1);
            // One slot fewer than the entries, because the last entry is the return type; the
            // example above leaves one parameter slot.
            Class<?>[] parameterTypes = new Class[parameterCount - 1];

            // The last type in the list is the return type.
            Class<?> returnType = null;
            typeStart = (char) 1 + nameEnd;
            // Reads each type entry in order. Every one is written to returnType, so after the
            // loop it holds the last entry, and all entries but the last also fill parameterTypes.
            for (int k = 0; k < parameterCount; k++) {
                p = value.indexOf((char) 8, typeStart);

                long typePayload = Long.parseLong(value.substring(typeStart, p), 36);
                returnType = resolveClass(typePayload);
                if (k < parameterTypes.length)
                    parameterTypes[k] = returnType;

                typeStart = p + (char) 1;
            }

            Class<?> instanceClass = localClass;
            // First pass: declared methods of the owner and each superclass, up to Object.
            while (true) {
                Method methodCandidate = findDeclaredMethod(instanceClass, locationType, returnType, parameterTypes.length, parameterTypes);
                if (methodCandidate != null) {
                    resolvedCache[cell] = methodCandidate;
                    return methodCandidate;
                }

                if (instanceClass.getName().equals("java.lang.Object"))
                    break;

                instanceClass = instanceClass.getSuperclass();
                // A null superclass ends this pass early.
                if (instanceClass == null) {
                    instanceClass = resolveClass(244056146356513L);
                    break;
                }
            }

            // Second pass: restarts from the owner and, at each level of the superclass chain,
            // searches every interface depth-first.
            instanceClass = localClass;
            while (true) {
                Class<?>[] interfaces = instanceClass.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findMethodWithInterfaces(interfaces[i], locationType, returnType, parameterTypes.length, parameterTypes);
                        if (method != null) {
                            resolvedCache[cell] = method;
                            return method;
                        }
                    }
                }
                if (instanceClass.getName().equals("java.lang.Object"))
                    break;
                
                instanceClass = instanceClass.getSuperclass();
                if (instanceClass == null) {
                    instanceClass = resolveClass(244056146356513L);
                }
            }
            // With no match in either pass, builds a message with the owner, return type, name and
            // comma-separated parameter types.
            StringBuffer namm = new StringBuffer();
            ((((((namm.append("NoSuchMethodException in ")).append(localClass.getName())).append(' ')).append(returnType.getName())).append(' ')).append(locationType)).append('(');
            for (int i = 0; i < parameterTypes.length; i++) {
                namm.append(parameterTypes[i].getName());
                // Skips the comma after the last parameter.
                if (i + (char) 1 >= parameterTypes.length)
                    continue;
                (namm.append(',')).append(' ');
            }
            namm.append(')');
            throw new RuntimeException(namm.toString());
        }
        return (Method) cached;
    }
    
    /**
     * Depth-first over an interface and its superinterfaces, using the same exact matching as
     * findDeclaredMethod.
     */
    private static Method findMethodWithInterfaces(Class<?> cls, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
        Method method = findDeclaredMethod(cls, name, returnType, parameterCount, parameterTypes);
        if (method != null)
            return method;
        
        Class<?>[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                method = findMethodWithInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if (method != null)
                    return method;
            }
        }
        return null;
    }

    /**
     * Requires the exact name, an identical return type and identical parameter types in order; no
     * widening or subtype matching is tried.
     */
    private static Method findDeclaredMethod(Class<?> cls, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
        Method[] methods = cls.getDeclaredMethods();
        for (Method method : methods) {
            if (!(method.getName().equals(name) && method.getReturnType() == returnType)) {
                continue;
            }
            Class<?>[] candidateParameterTypes = method.getParameterTypes();
            if (candidateParameterTypes.length != parameterCount) {
                continue;
            }
            boolean match = true;
            for (int i = 0; i < parameterCount; i++) {
                if (candidateParameterTypes[i] == parameterTypes[i])
                    continue;
                match = false;
                break;
            }
            if (!match) {
                continue;
            }
            return method;
        }
        return null;
    }

    /**
     * Loads the class named by the unmasked text with Class.forName and caches the Class object.
     * Cell 1 already holds int.class, so it returns without loading.
     */
    private static Class<?> resolveClass(long payload) {
        int cell = decodeStringCell(payload);
        Object cached = resolvedCache[cell];

        try {
            if (cached instanceof String) {
                Class<?> resolved = Class.forName(stringCache[cell]);
                resolvedCache[cell] = resolved;
                return resolved;
            }
        } catch (Exception ex) {
            // A loading failure is rethrown unchecked, carrying only the exception's text.
            throw new RuntimeException(ex.toString());
        }

        return (Class<?>) cached;
    }
    
    // Links a call site whose target resolves the referenced member on first use.
    private static CallSite bootstrap(MethodHandles.Lookup caller, String bootKind, MethodType targetType) {
        // The site starts with the type the caller asked for. Its first target collects all
        // arguments into an Object[] and calls the handle from bootstrapHandle0, with the caller,
        // site, bootKind and type bound in front.
        MutableCallSite site = new MutableCallSite(targetType);
        try {
            // asCollector gathers every parameter of targetType into one array, matching the
            // trailing Object[] in bootstrapType0.
            MethodHandle strategy = bootstrapHandle0().asCollector(Object[].class, targetType.parameterCount());
            strategy = MethodHandles.insertArguments(strategy, 0, caller, site, bootKind, targetType);
            site.setTarget(MethodHandles.explicitCastArguments(strategy, targetType));
        } catch (Exception e) {
            throw new RuntimeException(" : " + bootKind + " : " + targetType.toString(), e);
        }
        return site;
    }

    /**
     * Holds one link result per slot, either a value or a stored LinkageError that get rethrows.
     * Slots 0 and 2 hold bootstrap handles, and slots 1, 3 and 4 hold the three decode call sites.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int id, Object value, LinkageError error) {
            // compareAndSet from null keeps only the first result stored for an id, so racing
            // threads all read back the same entry, whether success or failure.
            cells.compareAndSet(id, null, new CallLinkage(value, error));
            return cells.get(id);
        }

        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Calls a site factory with a lookup, name and type, then checks that the result is a
         * CallSite whose target type equals the type in args[2]. Errors pass through unchanged,
         * and any other throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle factory, Object... args) {
            try {
                Object result = factory.invokeWithArguments(args);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                Object expected = args[2];
                if (!((CallSite) result).getTarget().type().equals(expected))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a factory whose first parameter is a Lookup and that has at least two
         * parameters. It then casts the produced value to the class in args[2] through an identity
         * handle.
         */
        static Object constant(MethodHandle factory, Object... args) {
            try {
                if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                Class<?> expectedType = (Class<?>) args[2];
                Object result = factory.invokeWithArguments(args);
                return MethodHandles.identity(expectedType).invoke(result);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Turns a reflective failure into a LinkageError. A cause that is already a LinkageError
         * is returned as is. Otherwise the later checks overwrite the IncompatibleClassChangeError
         * default with the more specific error.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();

            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                error = new NoSuchFieldError(e.getMessage());
            // Keeps the underlying cause, or the exception itself when it has none.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, for use within this class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Looks up the static handle with bootstrapType0's shape once and caches it, or the failure,
     * in slot 0. Later calls reuse the slot and rethrow any cached failure.
     */
    private static MethodHandle bootstrapHandle0() {
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                MethodHandle bootstrap = MethodHandles.lookup().findStatic(GameScreen2.class, "", bootstrapType0());
                linked = CallLinkage.keep(0, bootstrap, null);
            } catch (ReflectiveOperationException e) {
                linked = CallLinkage.keep(0, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                linked = CallLinkage.keep(0, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Shape of invokeLinked's inputs: lookup, site, kind string, type and the collected argument
     * array, returning Object.
     */
    private static MethodType bootstrapType0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Gets or creates the call site in slot 1 through bootstrapHandle1 with decodeType's shape,
     * then invokes the site's current target with value and payload.
     */
    private static String decodeFirst(int value, long payload) {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                CallSite site = (CallSite) CallLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", decodeType());
                linked = CallLinkage.keep(1, site, null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(1, null, e);
            }
        }

        try {
            // invokeExact needs the cast and the argument types to match decodeType exactly; any
            // throwable leaves unchecked.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value, payload);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Caches the site factory handle, or its lookup failure, in slot 2; all three decode methods
     * share it.
     */
    private static MethodHandle bootstrapHandle1() {
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                MethodHandle bootstrap = MethodHandles.lookup().findStatic(GameScreen2.class, "", bootstrapType1());
                linked = CallLinkage.keep(2, bootstrap, null);
            } catch (ReflectiveOperationException e) {
                linked = CallLinkage.keep(2, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                linked = CallLinkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Call-site bootstrap shape: lookup, name and type in, CallSite out.
     */
    private static MethodType bootstrapType1() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Shape shared by the three decode methods: int and long in, String out.
     */
    private static MethodType decodeType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same flow as decodeFirst, but with its own slot 3, so each caller keeps a separate site.
     */
    private static String decodeSecond(int value, long payload) {
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                CallSite site = (CallSite) CallLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", decodeType());
                linked = CallLinkage.keep(3, site, null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(3, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value, payload);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Same flow as decodeFirst, using slot 4 for its own site.
     */
    private static String decodeThird(int value, long payload) {
        CallLinkage linked = CallLinkage.cells.get(4);
        if (linked == null) {
            try {
                CallSite site = (CallSite) CallLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", decodeType());
                linked = CallLinkage.keep(4, site, null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(4, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value, payload);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

}
