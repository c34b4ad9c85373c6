/*
 * A window that holds one shadow panel inside a grid, forces itself to stay visible, and on reset
 * restores its position, scale, opacity and enabled state from a HUD service. Its panel text comes
 * from a call site that turns a string index and a packed long token into a string. Token handling
 * is layered: decodeSlot takes a table slot from a token and XOR-decodes that slot's stored string
 * once, then resolveClass, resolveMethod and resolveField turn decoded descriptors into reflective
 * objects and cache them in cachedTargets. Method handles built from those targets are installed
 * into mutable call sites, and CallSiteCache keeps each lazily built handle, or its linkage
 * failure, in one of three cells so later calls reuse it. The static initializer fills the tables
 * before any token is resolved.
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

/*
 * Window that always stays visible and offers no settings screen.
 */
public class GameScreen5 extends DraggableWindow {
    /**
     * Fetched from the application's module registry when the instance is built; reset reads its
     * refreshing flag, and getStatsService exposes it to package code.
     */
    private final GameHud statsService =
            AppController2.instance.getModules()
                    .getService(GameHud.class);

    /*
     * Token tables: cachedTargets holds either the encoded string or the resolved
     * Class/Method/Field, decodedNames holds the decoded string of each slot.
     */
    private static final Object[] cachedTargets = new Object[5];
    /**
     * Both tables have five slots, so a token whose top bits give a slot above 4 fails with an
     * index error. A non-null entry here marks the slot as decoded and stops decodeSlot from
     * decoding it again.
     */
    private static final String[] decodedNames = new String[5];

    /**
     * Builds the window, then adds a grid layout and a single shadow panel, with this window
     * passed to the panel's listener.
     */
    public GameScreen5() {
        super(Strings.get(4134), false);
        getInnerPanel().addChild(new GridLayout2(0.0, 0.0, 5000, 1, new Bounds2(0, 0, 0, 0)));
        // The panel text comes from the shared call site in cell 0, which receives a string index
        // and a packed token.
        ShadowPanel shadowPanel = new ShadowPanel(siteString(4135, 339894661946703L), false);
        shadowPanel.setScale(120.0);
        shadowPanel.setOpacity(30.0);
        shadowPanel.setHandler(new ValueListener(this));
        getInnerPanel().attachChild(shadowPanel);
        setLocked(true);
        setDraggable(true);
    }

    @Override
    public void setVisible(boolean visible) {
        // Stays visible whatever visibility is requested.
        super.setVisible(true);
    }

    @Override
    public boolean createSettings() {
        return false;
    }

    /**
     * The base reset runs first, so the values set below are applied after anything it restores
     * and take precedence over them.
     */
    @Override
    public void reset() {
        super.reset();

        setOpen(false);
        // Elapsed time is the ticker's current time minus the recorded start; for example, a
        // ticker at 5000 and a start of 1200 give 3800.
        setElapsedTime(GameClock.getTicker().getTime() - getStartTime());
        setY(0.0);
        setScale(100.0);
        setOpacity(20.0);
        // The window is enabled only while the stats service reports that it is refreshing.
        setEnabled(statsService.isRefreshing());
    }

    /**
     * Gives package code access to a window's private service field.
     */
    static GameHud getStatsService(GameScreen5 screen) {
        return screen.statsService;
    }

    /*
     * Fills the token tables; slot 1 already holds a resolved class.
     */
    private static void initTables() {
        // Every entry left as a String counts as unresolved: decodeSlot decodes it on first use
        // and the resolve methods load it by name.
        Object[] targets = GameScreen5.cachedTargets;
        targets[0] = "";
        // Slot 1 gets both a name and a Class. Because decodedNames[1] is set, decodeSlot returns
        // at once for it, and because the entry is not a String, resolveClass returns int.class
        // without calling forName.
        targets[1] = int.class;
        decodedNames[1] = "java/lang/Integer";
        targets[2] = "";
        targets[3] = "";
        targets[4] = "";
    }

    /*
     * Resolves a class token, loading and caching the class on first use.
     */
    private static Class resolveClass(long token) {
        // decodeSlot must run first, so that decodedNames[slot] is filled before forName reads it.
        int slot = GameScreen5.decodeSlot(token);
        Object object = cachedTargets[slot];
        try {
            if (object instanceof String) {
                // The loaded Class replaces the String entry, so later calls for the same token
                // skip the class load.
                Class loaded = Class.forName(decodedNames[slot]);
                cachedTargets[slot] = loaded;
                return loaded;
            }
        }
        catch (Exception exception) {
            // Any load failure becomes a RuntimeException that carries only the text of the
            // original exception, not the exception itself.
            throw new RuntimeException(exception.toString());
        }
        // Any entry that is not a String is treated as an already resolved Class.
        return (Class)object;
    }

    /*
     * Resolves a method token made of the owner class, the name, the parameter types
     * and the return type, each ending in '\b'. Superclasses are searched first,
     * then the interfaces of the whole hierarchy.
     */
    private static Method resolveMethod(long token) {
        int slot = GameScreen5.decodeSlot(token);
        Object object = cachedTargets[slot];
        if (object instanceof String) {
            String descriptor = decodedNames[slot];
            // Character 8 is the '\b' separator. Each part before a separator is a base-36 number;
            // for example, "1a" parses to 1*36+10 = 46.
            int separator = descriptor.indexOf(8);
            Class owner = GameScreen5.resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
            int nameStart = separator + 1;
            int nameEnd = descriptor.indexOf(8, nameStart);
            String name = descriptor.substring(nameStart, nameEnd);
            int typeCount = -1;
            int position = nameEnd;
            // Counts the separators after the name; each one closes one type token. For a tail
            // "A\bB\bC\b" the loop finds three separators and exits on the fourth search, which
            // returns -1, leaving typeCount at 3. That means two parameters and a return type, so
            // every type token must end with '\b'.
            do {
                ++typeCount;
                ++position;
            } while ((position = descriptor.indexOf(8, position)) > -1);
            int parameterCount = typeCount - 1;
            Class[] parameterTypes = new Class[parameterCount];
            // The last type read is the return type.
            Class returnType = null;
            int start = nameEnd + 1;
            // Each token is parsed and resolved in order; the first parameterCount tokens fill
            // parameterTypes, and the last one stays in returnType.
            for (int i = 0; i < typeCount; ++i) {
                int end = descriptor.indexOf(8, start);
                returnType = GameScreen5.resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
                if (i < parameterCount) {
                    parameterTypes[i] = returnType;
                }
                start = end + 1;
            }
            // First pass: walks the superclass chain from the owner and checks only the methods
            // each class declares directly. The first match is cached in place of the descriptor.
            Class current = owner;
            while (true) {
                Method method;
                if ((method = GameScreen5.findMethod(current, name, returnType, parameterCount, parameterTypes)) != null) {
                    cachedTargets[slot] = method;
                    return method;
                }
                // Object ends the walk, so the class chain is never searched past it.
                if (current.getName().equals("java.lang.Object")) break;
                if ((current = current.getSuperclass()) == null) {
                    GameScreen5.resolveClass(277312465299667L);
                    break;
                }
            }
            // Second pass: walks the same chain again and searches each level's interfaces
            // depth-first, in declaration order, via findMethodInInterfaces.
            Class searched = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Method method;
                        if ((method = GameScreen5.findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes)) == null) continue;
                        cachedTargets[slot] = method;
                        return method;
                    }
                }
                if (searched.getName().equals("java.lang.Object")) break;
                if ((searched = searched.getSuperclass()) == null) {
                    searched = GameScreen5.resolveClass(277312465299667L);
                }
            }
            // The message lists owner, return type, name and parameter types, for example
            // "NoSuchMethodException in A R m(P1, P2)".
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            for (int i = 0; i < parameterCount; ++i) {
                stringBuffer.append(parameterTypes[i].getName());
                // The continue skips the comma after the last parameter, so commas appear only
                // between parameters.
                if (i + 1 >= parameterCount) continue;
                stringBuffer.append(", ");
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        // A cached Method is returned directly, without decoding or searching.
        return (Method)object;
    }

    /*
     * Finds a method declared directly on the class with exactly this name,
     * return type and parameter types.
     */
    private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        // getDeclaredMethods includes private methods but not inherited ones, which is why callers
        // walk the hierarchy themselves. The label lets a mismatched parameter jump straight to
        // the next candidate.
        candidates: for (Method method : owner.getDeclaredMethods()) {
            // Types are compared by Class identity, so only an exact return type matches; a
            // subtype or a boxed primitive does not.
            if (!method.getName().equals(name) || method.getReturnType() != returnType) continue;
            Class[] declaredTypes = method.getParameterTypes();
            if (declaredTypes.length != parameterCount) continue;
            for (int i = 0; i < parameterCount; ++i) {
                if (declaredTypes[i] != parameterTypes[i]) continue candidates;
            }
            return method;
        }
        return null;
    }

    /*
     * Searches the type itself, then its superinterfaces depth-first.
     */
    private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        // Recursion ends because interface hierarchies cannot be cyclic; the first match found
        // depth-first wins.
        Method method;
        if ((method = GameScreen5.findMethod(owner, name, returnType, parameterCount, parameterTypes)) != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                if ((method = GameScreen5.findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes)) == null) continue;
                return method;
            }
        }
        return null;
    }

    /*
     * Resolves a field token made of the owner class, the name and the field type,
     * searching each class of the hierarchy and its interfaces.
     */
    private static Field resolveField(long token) {
        // For each class, the search checks its declared fields, then its interfaces depth-first,
        // then moves to its superclass. A field from a class's interface is therefore found before
        // one declared in its superclass.
        Class current;
        int slot = GameScreen5.decodeSlot(token);
        Object object = cachedTargets[slot];
        if (object instanceof String) {
            String descriptor = decodedNames[slot];
            int separator = descriptor.indexOf(8);
            Class owner = GameScreen5.resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
            int nameStart = separator + 1;
            int nameEnd = descriptor.indexOf(8, nameStart);
            String name = descriptor.substring(nameStart, nameEnd);
            // The field type is the last token and runs to the end of the string, so unlike method
            // descriptors it needs no trailing '\b'.
            Class fieldType = GameScreen5.resolveClass(Long.parseLong(descriptor.substring(nameEnd + 1), 36));
            current = owner;
            do {
                Field field;
                Class[] interfaces;
                if ((field = GameScreen5.findField(current, name, fieldType)) != null) {
                    cachedTargets[slot] = field;
                    return field;
                }
                if ((interfaces = current.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Field inherited;
                        if ((inherited = GameScreen5.findFieldInInterfaces(interfaces[i], name, fieldType)) == null) continue;
                        cachedTargets[slot] = inherited;
                        return inherited;
                    }
                }
                // Reaching Object without a match throws, naming the owner, the field type and the
                // field name.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                    throw new RuntimeException(stringBuffer.toString());
                }
                if ((current = current.getSuperclass()) != null) continue;
                current = GameScreen5.resolveClass(277312465299667L);
            } while (true);
        }
        return (Field)object;
    }

    /*
     * Finds a field declared directly on the class with this name and type.
     */
    private static Field findField(Class owner, String name, Class fieldType) {
        // A field matches only when both its name and its exact declared type (by Class identity)
        // match; inherited fields are handled by the caller's walk.
        for (Field field : owner.getDeclaredFields()) {
            if (!field.getName().equals(name) || field.getType() != fieldType) continue;
            return field;
        }
        return null;
    }

    /*
     * Searches the type itself, then its superinterfaces depth-first.
     */
    private static Field findFieldInInterfaces(Class owner, String name, Class fieldType) {
        Field field = GameScreen5.findField(owner, name, fieldType);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                Field inherited;
                if ((inherited = GameScreen5.findFieldInInterfaces(interfaces[i], name, fieldType)) == null) continue;
                return inherited;
            }
        }
        return null;
    }

    /*
     * Returns the table slot of a packed token. On first use the slot's stored string
     * is XOR-decoded with a six-part key taken from the low bits of the token, each
     * part shifted by an offset chosen by bits 42 to 47.
     */
    private static int decodeSlot(long token) {
        // The bits above bit 45 give the slot; for example, a token whose top bits hold 3 selects
        // slot 3.
        int slot = (int)(token >>> 46);
        // Fast path: the slot was already decoded, or was set directly by initTables.
        if (decodedNames[slot] != null) {
            return slot;
        }
        Object object = cachedTargets[slot];
        if (object instanceof String) {
            int shift;
            // The six bits 42 to 47 give a value from 0 to 63; each value from 0 to 62 has its own
            // case, and 63 takes the default.
            switch ((int)(token >>> 42 & 63L)) {
                case 0: {
                    shift = 34;
                    break;
                }
                case 1: {
                    shift = 28;
                    break;
                }
                case 2: {
                    shift = 60;
                    break;
                }
                case 3: {
                    shift = 2;
                    break;
                }
                case 4: {
                    shift = 21;
                    break;
                }
                case 5: {
                    shift = 50;
                    break;
                }
                case 6: {
                    shift = 22;
                    break;
                }
                case 7: {
                    shift = 59;
                    break;
                }
                case 8: {
                    shift = 39;
                    break;
                }
                case 9: {
                    shift = 29;
                    break;
                }
                case 10: {
                    shift = 8;
                    break;
                }
                case 11: {
                    shift = 1;
                    break;
                }
                case 12: {
                    shift = 19;
                    break;
                }
                case 13: {
                    shift = 38;
                    break;
                }
                case 14: {
                    shift = 7;
                    break;
                }
                case 15: {
                    shift = 48;
                    break;
                }
                case 16: {
                    shift = 10;
                    break;
                }
                case 17: {
                    shift = 58;
                    break;
                }
                case 18: {
                    shift = 40;
                    break;
                }
                case 19: {
                    shift = 43;
                    break;
                }
                case 20: {
                    shift = 33;
                    break;
                }
                case 21: {
                    shift = 44;
                    break;
                }
                case 22: {
                    shift = 37;
                    break;
                }
                case 23: {
                    shift = 0;
                    break;
                }
                case 24: {
                    shift = 55;
                    break;
                }
                case 25: {
                    shift = 11;
                    break;
                }
                case 26: {
                    shift = 54;
                    break;
                }
                case 27: {
                    shift = 20;
                    break;
                }
                case 28: {
                    shift = 63;
                    break;
                }
                case 29: {
                    shift = 62;
                    break;
                }
                case 30: {
                    shift = 32;
                    break;
                }
                case 31: {
                    shift = 27;
                    break;
                }
                case 32: {
                    shift = 56;
                    break;
                }
                case 33: {
                    shift = 26;
                    break;
                }
                case 34: {
                    shift = 5;
                    break;
                }
                case 35: {
                    shift = 15;
                    break;
                }
                case 36: {
                    shift = 24;
                    break;
                }
                case 37: {
                    shift = 49;
                    break;
                }
                case 38: {
                    shift = 46;
                    break;
                }
                case 39: {
                    shift = 6;
                    break;
                }
                case 40: {
                    shift = 53;
                    break;
                }
                case 41: {
                    shift = 47;
                    break;
                }
                case 42: {
                    shift = 42;
                    break;
                }
                case 43: {
                    shift = 61;
                    break;
                }
                case 44: {
                    shift = 25;
                    break;
                }
                case 45: {
                    shift = 16;
                    break;
                }
                case 46: {
                    shift = 13;
                    break;
                }
                case 47: {
                    shift = 31;
                    break;
                }
                case 48: {
                    shift = 18;
                    break;
                }
                case 49: {
                    shift = 45;
                    break;
                }
                case 50: {
                    shift = 52;
                    break;
                }
                case 51: {
                    shift = 9;
                    break;
                }
                case 52: {
                    shift = 3;
                    break;
                }
                case 53: {
                    shift = 4;
                    break;
                }
                case 54: {
                    shift = 14;
                    break;
                }
                case 55: {
                    shift = 36;
                    break;
                }
                case 56: {
                    shift = 51;
                    break;
                }
                case 57: {
                    shift = 12;
                    break;
                }
                case 58: {
                    shift = 17;
                    break;
                }
                case 59: {
                    shift = 41;
                    break;
                }
                case 60: {
                    shift = 30;
                    break;
                }
                case 61: {
                    shift = 23;
                    break;
                }
                case 62: {
                    shift = 57;
                    break;
                }
                default: {
                    shift = 35;
                    break;
                }
            }
            int offset = shift;
            int[] keys = new int[6];
            for (int i = 0; i < 6; ++i) {
                // Splits bits 0 to 41 into six 7-bit groups, with i=0 taking bits 35 to 41 and i=5
                // taking bits 0 to 6. Subtracting the offset and adding 128 when the result is
                // negative keeps each key in 0 to 127; for example, a group of 10 with offset 34
                // gives -24, which becomes 104.
                int key = (int)(token >>> 7 * (5 - i) & 127L) - offset;
                keys[i] = key < 0 ? key + 128 : key;
            }
            char[] chars = ((String)object).toCharArray();
            for (int i = 0; i < chars.length; ++i) {
                int key;
                // Keys repeat every six characters, so character 7 uses keys[1]. A zero key stops
                // decoding, and the remaining characters stay unchanged.
                if ((key = keys[i % keys.length]) == 0) break;
                chars[i] = (char)(chars[i] ^ key);
            }
            // Stored only when the entry was a String. A non-String entry with no name returns its
            // slot without setting one.
            decodedNames[slot] = new String(chars);
        }
        return slot;
    }

    static {
        // Static blocks run in textual order, so both tables already exist when initTables fills
        // them.
        GameScreen5.initTables();
    }

    /**
     * Holds either a value or the LinkageError raised while building it. Cell 0 holds the string
     * call site, cell 1 the bootstrap handle and cell 2 the invoke handle.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty cell, so the first writer wins. Reading the
         * cell back gives racing threads the same stored instance.
         */
        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        /**
         * A stored failure is rethrown on every call, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap handle with the given arguments and accepts only a CallSite whose
         * target type equals the requested MethodType at objectArray[2].
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // The handle needs at least two parameters, with a Lookup first.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity for the class at objectArray[2] casts it to
                // that type. A mismatch raises a ClassCastException, which the handler below wraps
                // in a BootstrapMethodError.
                return MethodHandles.identity((Class)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Reuses a LinkageError cause as is. Otherwise it maps the exception type to the matching
         * error (for example, NoSuchMethodException becomes NoSuchMethodError) and falls back to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is the original cause when there is one, otherwise the exception itself.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /*
         * Rethrows any throwable unchanged without declaring it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static MethodHandle invokeHandle() {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(2);
        if (callSiteCache == null) {
            try {
                // The looked-up signature, built by invokeType, has the same parameters and return
                // type as invokeBootstrap.
                callSiteCache = CallSiteCache.keep(2, MethodHandles.lookup().findStatic(GameScreen5.class, "", GameScreen5.invokeType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteCache = CallSiteCache.keep(2, null, CallSiteCache.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)callSiteCache.get();
    }

    private static MethodType invokeType() {
        Class[] classArray = new Class[5];
        classArray[0] = MethodHandles.Lookup.class;
        classArray[1] = MutableCallSite.class;
        classArray[2] = String.class;
        classArray[3] = MethodType.class;
        classArray[4] = Object[].class;
        return MethodType.methodType(Object.class, classArray);
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(1);
        if (callSiteCache == null) {
            try {
                // The looked-up signature, built by bootstrapType, takes a Lookup, a name and a
                // MethodType and returns a CallSite, the same shape as createCallSite.
                callSiteCache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(GameScreen5.class, "", GameScreen5.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteCache = CallSiteCache.keep(1, null, CallSiteCache.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteCache.get();
    }

    private static MethodType bootstrapType() {
        Class[] classArray = new Class[3];
        classArray[0] = MethodHandles.Lookup.class;
        classArray[1] = String.class;
        classArray[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, classArray);
    }

    /**
     * The (int, long) to String type is the one siteString uses with invokeExact, so the call
     * site's type must match it exactly.
     */
    private static MethodType decodeType() {
        Class[] classArray = new Class[2];
        classArray[0] = Integer.TYPE;
        classArray[1] = Long.TYPE;
        return MethodType.methodType(String.class, classArray);
    }

    /**
     * Runs on the first call through a site. It builds the direct handle, retargets the site so
     * later calls skip this path, and invokes the handle once to answer the current call.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, MethodType methodType, Object[] objectArray) {
        try {
            // The last argument must be the boxed long token; any other type fails with a
            // ClassCastException.
            MethodHandle methodHandle = GameScreen5.resolveHandle(lookup, mutableCallSite, string, methodType, (Long)objectArray[objectArray.length - 1]);
            // explicitCastArguments adapts the handle to the site's exact type, applying casts and
            // unboxing where needed.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
            // asSpreader turns the collected Object[] back into positional arguments.
            return methodHandle.asSpreader(Object[].class, objectArray.length).invoke(objectArray);
        }
        catch (Throwable throwable) {
            // Rethrows the throwable unchanged, checked exceptions included.
            throw GameScreen5.sneakyThrow(throwable);
        }
    }

    /*
     * Builds the direct handle for a token. The first character of the name picks the
     * lookup: getter, setter, static getter or static setter for fields, otherwise
     * virtual, static or special for methods. The trailing token argument is dropped.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, MethodType methodType, long token) {
        // The kind is read before the try block, so an empty name throws without being wrapped.
        char kind = string.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind == '\u00a4' || kind == '\u00c2' || kind == 'p' || kind == 'd') {
                field = GameScreen5.resolveField(token);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                handle = kind == '\u00a4' ? lookup.findGetter(owner, name, fieldType) : (kind == '\u00c2' ? lookup.findSetter(owner, name, fieldType) : (kind == 'p' ? lookup.findStaticGetter(owner, name, fieldType) : lookup.findStaticSetter(owner, name, fieldType)));
            } else {
                method = GameScreen5.resolveMethod(token);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType signature = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                handle = kind == 'N' ? lookup.findVirtual(owner, name, signature) : (kind == '\u00d8' ? lookup.findStatic(owner, name, signature) : lookup.findSpecial(owner, name, signature, owner));
            }
            // Appends an ignored long parameter to accept the trailing token; for example, a
            // handle of type (Object,int) becomes (Object,int,long).
            return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, Long.TYPE);
        }
        catch (Exception exception) {
            // The message names the exception class, the member resolved so far (or " null "), and
            // the exception text.
            StringBuilder builder = new StringBuilder();
            builder.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(exception.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /*
     * Rethrows any throwable unchanged without declaring it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * The site starts out bound to the invoke handle, which is given the lookup, site, name and
     * type and collects every call argument into an Object[]. A (int,long)String site therefore
     * packs its two arguments into an Object[2] on the first call.
     */
    private static CallSite createCallSite(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            MethodHandle methodHandle = MethodHandles.insertArguments(GameScreen5.invokeHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, string, methodType);
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
        }
        catch (Exception exception) {
            // The message begins with " : ", followed by the name and the type.
            throw new RuntimeException("" + " : " + string + " : " + methodType.toString(), exception);
        }
        return mutableCallSite;
    }

    /**
     * Cell 0 holds the call site built once through the bootstrap handle. Every call then invokes
     * the site's current target, which after the first call is the retargeted direct handle.
     */
    private static String siteString(int index, long token) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(0);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(0, CallSiteCache.site(GameScreen5.bootstrapHandle(), MethodHandles.lookup(), "", GameScreen5.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String type, and the String cast is part of
            // that call type.
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(index, token);
        }
        catch (Throwable throwable) {
            // Anything the target throws is rethrown unchanged.
            throw CallSiteCache.pass(throwable);
        }
    }
}
