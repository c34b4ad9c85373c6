/*
 * Draws a block of text as fixed-width lines in a game window, with one key code that hides or
 * shows it and another that ends the process. The text, and the font name and path given to the
 * renderer, are not literals: each comes from a static helper that, on its first call, builds a
 * MutableCallSite through bootstrap and then invokes that site with an int id and a packed long
 * reference. invokeLinked and createHandle unpack that reference, resolve a field or method by
 * reflection and rebind the site to a direct handle. Three static arrays hold the shared state:
 * resolvedCache and nameCache hold one entry per slot, moving from encoded strings to resolved
 * Class, Field or Method objects, and CallLinkage.cells keeps the first call site or handle stored
 * in each slot.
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
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Scene that shows a text wrapped into lines; a key toggles it.
 */
public class TextOverlay extends BaseScene {

    /** Active renderer. */
    private BitmapFont renderer;
    /** Text source. */
    private String text = linkText(5608, 319154050043628L);
    /** Text wrapped lines. */
    private ArrayList lines = new ArrayList();
    /** Whether the text is drawn. */
    private boolean visible = true;

    /** Encoded entries, replaced by the resolved class, field or method. */
    private static final Object[] resolvedCache = new Object[5];
    /** Decoded entry strings. */
    private static final String[] nameCache = new String[5];
    static {
        // Runs once at class initialization, so every resolvedCache slot is filled before any
        // instance initializer, such as the one that fetches the text, reaches the decoding
        // helpers.
        initCache();
    }

    public TextOverlay() {
        super(Strings.get(5607));
    }

    public static void main(String args[]) {

        try {
            // The window is built around a fresh scene and given its 800 by 600 mode before start;
            // a FlaggedException from any of these steps is only printed, and main then returns.
            GameWindow2 container = new GameWindow2(new TextOverlay());
            container.setDisplayMode(800, 600, false);
            container.start();
        }
        catch (FlaggedException ex) {
            ex.printStackTrace();
        }
    }//main

    @Override
    public void onKeyHook(int key, char c) {

        if (key == 1) {
            // System.exit stops the JVM at once, so no later callback of this scene runs.
            System.exit(0);
        }//if

        // toggle the text

        if (key == 57) {
            // Only drawing is gated; the lines built in init stay in the list, so showing the text
            // again needs no rewrapping.
            visible = !visible;
        }//if
    }//onKeyHook

    @Override
    public void init(GameContext container) throws FlaggedException {

        // create renderer

        renderer = new BitmapFont(linkFontName(5609, 319154050043628L),
                linkFontPath(5610, 319154050043628L));

        // add the wrapped text twice

        for (int i = 0; i < 2; i++) {

            // wrap string

            int width = 90;
            // Cuts the text into chunks of at most 90 chars; for a 200-char text k takes 0, 90 and
            // 180, giving chunks 0-90, 90-180 and 180-200.
            for (int k = 0; k < text.length(); k += width) {

                // Shrinks only the last chunk so substring never passes the end; width is declared
                // inside the outer loop, so the next pass starts again at 90.
                if (k + width > text.length()) {

                    width = text.length() - k;
                }//if

                String line = text.substring(k, k + width);

                lines.add(line);
            }//for

            // An empty entry follows each copy, and the outer loop runs twice, so the list holds
            // the wrapped text twice, each copy followed by a blank line; an empty text yields
            // only the two blanks.
            lines.add("");
        }//for
    }//init

    /**
     * Nothing changes per frame; the only state change is the toggle in onKeyHook.
     */
    @Override
    public void update(GameContext container, int timeD) throws FlaggedException {
    }//update

    @Override
    public void render(GameContext container, Graphics g) {

        // The font is set even while the text is hidden.
        g.setFont(renderer);

        if (visible) {
            for (int i = 0; i < lines.size(); i++) {
                // Rows are 20 px apart starting at y 50, so row 11 lands at 270, and rows after
                // index 10 take the secondary color.
                renderer.drawText(10.0F, 50 + (i * 20),
                        (String) lines.get(i), i > 10 ? Color2.secondary : Color2.primary);
            }//for
        }//if
    }//render

    /** Resolves an encoded field reference and caches the result. */
    private static Field resolveField(long ref) {

        // Decoding fills nameCache for the slot on first use; after a successful lookup the slot
        // holds a Field instead of a String, and later calls return it directly.
        int index = decodeIndex(ref);
        Object val = resolvedCache[index];
        // The decoded entry reads owner reference, '\b', field name, '\b', type reference, with
        // both references written in base 36.
        if (val instanceof String) {
            String encoded = nameCache[index];
            int first = encoded.indexOf('\b');
            Class owner = resolveClass(Long.parseLong(encoded.substring(0, first), 36));
            int second = encoded.indexOf('\b', first + 1);
            String name = encoded.substring(first + 1, second);
            Class type = resolveClass(Long.parseLong(encoded.substring(second + 1), 36));
            // Search order per class: its own declared fields, then its superinterfaces depth
            // first, then the superclass, ending after java.lang.Object has been searched.
            for (;;) {
                Field field = matchField(owner, name, type);
                if (field != null) {
                    resolvedCache[index] = field;
                    return field;
                }
                Class[] interfaces = owner.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        field = findField(interfaces[i], name, type);
                        if (field != null) {
                            resolvedCache[index] = field;
                            return field;
                        }
                    }
                }
                if (owner.getName().equals("java.lang.Object")) {
                    break;
                }
                owner = owner.getSuperclass();
                // A class with no superclass, such as an interface, continues the walk from the
                // class of a fixed reference instead of stopping.
                if (owner == null) {
                    owner = resolveClass(265524464493785L);
                }
            }
            // No match anywhere in the chain ends in a RuntimeException naming the owner, type and
            // field name; the slot stays a String, so a later call searches again.
            StringBuffer error = new StringBuffer();
            error.append("NoSuchFieldException in ").append(resolveClass(Long.parseLong(encoded.substring(0, first), 36))
                    .getName()).append(' ').append(type.getName())
                    .append(' ').append(name);
            throw new RuntimeException(error.toString());
        }
        else {
            return (Field) val;
        }
    }//resolveField

    /**
     * Recurses through superinterfaces depth first and returns the first exact name-and-type
     * match; superclasses are not visited here.
     */
    private static Field findField(Class owner, String name, Class type) {

        Field field = matchField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                field = findField(interfaces[i], name, type);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }//findField

    private static Class resolveClass(long ref) {

        Class clazz = null;
        int index = decodeIndex(ref);
        Object val = resolvedCache[index];
        try {
            // An unresolved slot holds a String and is loaded by the decoded name in nameCache;
            // the Class then replaces it so Class.forName runs once per slot.
            if (val instanceof String) {
                clazz = Class.forName(nameCache[index]);
                resolvedCache[index] = clazz;
                return clazz;
            }
        }
        catch (Exception ex) {
            // Any load failure, including ClassNotFoundException, becomes an unchecked exception
            // carrying only the original's text.
            throw new RuntimeException(ex.toString());
        }
        // Slots already holding a Class, such as the one initCache fills, are returned as is.
        clazz = (Class) val;
        return clazz;
    }//resolveClass

    /**
     * Same depth-first walk as findField, but a method matches only on name, return type,
     * parameter count and each parameter type.
     */
    private static Method findMethod(Class owner, String name, Class ret, int len, Class[] args) {

        Method method = matchMethod(owner, name, ret, len, args);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                method = findMethod(interfaces[i], name, ret, len, args);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }//findMethod

    /** Resolves an encoded method reference and caches the result. */
    private static Method resolveMethod(long ref) {

        // Works like resolveField: decode once, and cache the Method in the slot on success.
        int index = decodeIndex(ref);
        Object val = resolvedCache[index];
        if (val instanceof String) {
            String encoded = nameCache[index];
            int first = encoded.indexOf('\b');
            Class owner = resolveClass(Long.parseLong(encoded.substring(0, first), 36));
            int second = encoded.indexOf('\b', first + 1);
            String name = encoded.substring(first + 1, second);
            // Counts the '\b' marks after the name, each of which ends one class reference; for
            // owner, name, then A, B, R each followed by '\b', the count is 3.
            int aCount = -1;
            int pos = second;
            do {
                aCount++;
                pos++;
            }
            while ((pos = encoded.indexOf('\b', pos)) > -1);
            // The last listed class is the return type, so with a count of 3, args holds A and B
            // and R is the return type; a count of 0 would make this array size negative.
            Class[] args = new Class[aCount - 1];
            Class ret = null;
            int start = second + 1;
            // the last listed class is the return type, the others are parameters
            for (int i = 0; i < aCount; i++) {
                int end = encoded.indexOf('\b', start);
                ret = resolveClass(Long.parseLong(encoded.substring(start, end), 36));
                if (i < args.length) {
                    args[i] = ret;
                }
                start = end + 1;
            }
            Class owner1 = owner;
            // First pass checks only the declared methods of the owner and each of its
            // superclasses.
            for (;;) {
                Method method = matchMethod(owner1, name, ret, args.length, args);
                if (method != null) {
                    resolvedCache[index] = method;
                    return method;
                }
                if (owner1.getName().equals("java.lang.Object")) {
                    break;
                }
                owner1 = owner1.getSuperclass();
                if (owner1 == null) {
                    // When a superclass is missing this pass resolves the fixed class reference,
                    // which fills its cache slot, and then stops.
                    resolveClass(265524464493785L);
                    break;
                }
            }
            // Second pass walks the same chain again, this time through each class's
            // superinterfaces.
            Class owner2 = owner;
            for (;;) {
                Class[] interfaces = owner2.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findMethod(interfaces[i], name, ret, args.length, args);
                        if (method != null) {
                            resolvedCache[index] = method;
                            return method;
                        }
                    }
                }
                if (owner2.getName().equals("java.lang.Object")) {
                    break;
                }
                owner2 = owner2.getSuperclass();
                if (owner2 == null) {
                    owner2 = resolveClass(265524464493785L);
                }
            }
            // Builds a message of owner, return type, name and parameter list, e.g.
            // "NoSuchMethodException in Foo int bar(long, int)".
            StringBuffer error = new StringBuffer();
            error.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(ret.getName())
                    .append(' ').append(name).append('(');
            for (int i = 0; i < args.length; i++) {
                error.append(args[i].getName());
                if (i + 1 < args.length) {
                    error.append(", ");
                }
            }
            error.append(')');
            throw new RuntimeException(error.toString());
        }
        else {
            return (Method) val;
        }
    }//resolveMethod

    /** Decodes the entry of a reference once and returns its slot. */
    private static int decodeIndex(long ref) {

        // The top 18 bits of the reference select the cache slot; bits 42 to 47 select the key and
        // the low 42 bits hold six 7-bit values.
        int index = (int) (ref >>> 46);
        // A slot that already has a decoded name, or holds a resolved object rather than a String,
        // is returned without decoding.
        if (nameCache[index] != null) {
            return index;
        }
        Object val = resolvedCache[index];
        if (!(val instanceof String)) {
            return index;
        }
        int off = 0;
        int key = 0;
        // The 6-bit selector picks one key from this fixed table; any value outside 0 to 62 takes
        // the default.
        switch ((int) (ref >>> 42) & 63) {
            case 0:
                key = 12;
                break;
            case 1:
                key = 33;
                break;
            case 2:
                key = 31;
                break;
            case 3:
                key = 53;
                break;
            case 4:
                key = 11;
                break;
            case 5:
                key = 63;
                break;
            case 6:
                key = 36;
                break;
            case 7:
                key = 49;
                break;
            case 8:
                key = 54;
                break;
            case 9:
                key = 52;
                break;
            case 10:
                key = 0;
                break;
            case 11:
                key = 44;
                break;
            case 12:
                key = 16;
                break;
            case 13:
                key = 24;
                break;
            case 14:
                key = 55;
                break;
            case 15:
                key = 40;
                break;
            case 16:
                key = 10;
                break;
            case 17:
                key = 60;
                break;
            case 18:
                key = 1;
                break;
            case 19:
                key = 39;
                break;
            case 20:
                key = 32;
                break;
            case 21:
                key = 27;
                break;
            case 22:
                key = 28;
                break;
            case 23:
                key = 41;
                break;
            case 24:
                key = 19;
                break;
            case 25:
                key = 25;
                break;
            case 26:
                key = 61;
                break;
            case 27:
                key = 47;
                break;
            case 28:
                key = 7;
                break;
            case 29:
                key = 46;
                break;
            case 30:
                key = 48;
                break;
            case 31:
                key = 58;
                break;
            case 32:
                key = 43;
                break;
            case 33:
                key = 56;
                break;
            case 34:
                key = 5;
                break;
            case 35:
                key = 6;
                break;
            case 36:
                key = 2;
                break;
            case 37:
                key = 62;
                break;
            case 38:
                key = 15;
                break;
            case 39:
                key = 34;
                break;
            case 40:
                key = 45;
                break;
            case 41:
                key = 35;
                break;
            case 42:
                key = 57;
                break;
            case 43:
                key = 17;
                break;
            case 44:
                key = 59;
                break;
            case 45:
                key = 29;
                break;
            case 46:
                key = 20;
                break;
            case 47:
                key = 9;
                break;
            case 48:
                key = 38;
                break;
            case 49:
                key = 37;
                break;
            case 50:
                key = 3;
                break;
            case 51:
                key = 22;
                break;
            case 52:
                key = 14;
                break;
            case 53:
                key = 51;
                break;
            case 54:
                key = 8;
                break;
            case 55:
                key = 4;
                break;
            case 56:
                key = 21;
                break;
            case 57:
                key = 50;
                break;
            case 58:
                key = 18;
                break;
            case 59:
                key = 13;
                break;
            case 60:
                key = 26;
                break;
            case 61:
                key = 42;
                break;
            case 62:
                key = 23;
                break;
            default:
                key = 30;
                break;
        }
        int k = key;
        int[] offs = new int[6];
        for (int i = 0; i < 6; i++) {
            // Takes six 7-bit groups from high to low (shifts 35 down to 0) and subtracts the key
            // modulo 128; a group of 5 with key 12 gives 5 - 12 + 128 = 121.
            off = (int) (ref >>> 7 * (5 - i)) & 127;
            off = off - k;
            if (off < 0) {
                off = off + 128;
            }
            offs[i] = off;
        }
        char[] arr = ((String) val).toCharArray();
        // Each character is XORed with the six steps in turn, repeating every six chars.
        for (int i7 = 0; i7 < arr.length; i7++) {
            int step = offs[i7 % offs.length];
            // A zero step ends decoding, leaving that character and the rest of the string
            // unchanged.
            if (step == 0) {
                break;
            }
            arr[i7] = (char) (arr[i7] ^ step);
        }
        // The decoded text goes to nameCache, while resolvedCache keeps the encoded String until a
        // lookup replaces it.
        nameCache[index] = new String(arr);
        return index;
    }//decodeIndex

    private static final class CallLinkage {
        /**
         * One slot per lazily built object: 0, 3 and 4 for the three text call sites, 1 for the
         * bootstrap handle and 2 for the invoke handle.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(5);

        final Object value;

        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored linkage, so when two threads race, both
            // get back the same winner, success or failure.
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored failure is rethrown on every call, so a failed link is not retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType; the site must already target exactly that
                // type, or linking fails.
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (Error t) {
                throw t;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class type = (Class) args[2];
                return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error t) {
                throw t;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException t) {
            // A LinkageError cause is returned as is; otherwise IncompatibleClassChangeError is
            // the default, replaced by the matching error for access, missing method or missing
            // field.
            if (t.getCause() instanceof LinkageError) {
                return (LinkageError) t.getCause();
            }
            LinkageError e = new IncompatibleClassChangeError(t.getMessage());
            if (t instanceof IllegalAccessException) {
                e = new IllegalAccessError(t.getMessage());
            }
            if (t instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(t.getMessage());
            }
            if (t instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(t.getMessage());
            }
            // The new error keeps the root cause when there is one, else the reflective exception
            // itself.
            e.initCause(t.getCause() == null ? t : t.getCause());
            return e;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The unchecked generic cast lets any Throwable, checked ones included, propagate
            // unchanged; the return type only lets callers write "throw".
            throw (T) t;
        }
    }

    /** Fetches a text through a lazily linked call site. */
    private static String linkText(int id, long key) {

        // Builds the call site for slot 0 once; a LinkageError during building is stored so every
        // later call fails the same way.
        CallLinkage linkage = CallLinkage.cells.get(0);
        if (linkage == null) {
            try {
                Object site = CallLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringCallType());
                linkage = CallLinkage.keep(0, site, null);
            }
            catch (LinkageError ex) {
                linkage = CallLinkage.keep(0, null, ex);
            }
        }
        try {
            // invokeExact needs the call shape (int, long) returning String to match
            // stringCallType exactly, which is why the result is cast to String.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable ex) {
            throw CallLinkage.pass(ex);
        }
    }

    private static MethodHandle bootstrapHandle() {

        // Looks up the bootstrap handle once per process and caches either the handle or the
        // mapped linkage failure in slot 1.
        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle handle = MethodHandles.lookup()
                        .findStatic(TextOverlay.class, "", bootstrapType());
                linkage = CallLinkage.keep(1, handle, null);
            }
            catch (ReflectiveOperationException ex) {
                linkage = CallLinkage.keep(1, null, CallLinkage.failure(ex));
            }
            catch (LinkageError ex) {
                linkage = CallLinkage.keep(1, null, ex);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] {
                MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The site starts with the requested type; its first target collects every call argument
        // into an Object[] and prepends lookup, site, name and type, matching invokeType.
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            // explicitCastArguments adapts the collector's Object parameters and result back to
            // the site type, e.g. (int, long) returning String.
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(
                    invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name, type), type));
            return callSite;
        }
        catch (Exception ex) {
            // The message carries the site name and type to identify which site failed.
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), ex);
        }
    }

    private static MethodType stringCallType() {
        return MethodType.methodType(String.class, new Class[] {
                Integer.TYPE, Long.TYPE });
    }

    private static MethodHandle invokeHandle() {
        CallLinkage linkage = CallLinkage.cells.get(2);
        if (linkage == null) {
            try {
                MethodHandle handle = MethodHandles.lookup()
                        .findStatic(TextOverlay.class, "", invokeType());
                linkage = CallLinkage.keep(2, handle, null);
            }
            catch (ReflectiveOperationException ex) {
                linkage = CallLinkage.keep(2, null, CallLinkage.failure(ex));
            }
            catch (LinkageError ex) {
                linkage = CallLinkage.keep(2, null, ex);
            }
        }
        // Same caching pattern as bootstrapHandle, using slot 2.
        return (MethodHandle) linkage.get();
    }

    private static MethodType invokeType() {
        return MethodType.methodType(Object.class, new Class[] {
                MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
    }

    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] values) {
        MethodHandle target;
        try {
            // The last call argument is the packed long reference; the earlier ones are passed on
            // to the real target.
            long ref = ((Long) values[values.length - 1]).longValue();
            target = createHandle(lookup, callSite, name, type, ref);
            // Rebinding the site means later calls go straight to the resolved handle, skipping
            // decoding and reflection.
            callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
            // This first call is still served here by spreading the collected array into the new
            // handle.
            return target.asSpreader(Object[].class, values.length).invoke((Object[]) values);
        }
        catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long ref) {
        // The first character of the site name picks the operation: 226, 186, 104 and 206 are
        // instance get, instance set, static get and static set; 245 is virtual, 67 is static, and
        // any other code uses findSpecial.
        char op = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (op == 226 || op == 186 || op == 104 || op == 206) {
                field = resolveField(ref);
                Class owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (op == 226) {
                    handle = lookup.findGetter(owner, fieldName, fieldType);
                }
                else if (op == 186) {
                    handle = lookup.findSetter(owner, fieldName, fieldType);
                }
                else if (op == 104) {
                    handle = lookup.findStaticGetter(owner, fieldName, fieldType);
                }
                else {
                    handle = lookup.findStaticSetter(owner, fieldName, fieldType);
                }
            }
            else {
                method = resolveMethod(ref);
                Class owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (op == 245) {
                    handle = lookup.findVirtual(owner, methodName, methodType);
                }
                else if (op == 67) {
                    handle = lookup.findStatic(owner, methodName, methodType);
                }
                else {
                    // The owner doubles as the special caller, so the call is bound to that
                    // class's own method body.
                    handle = lookup.findSpecial(owner, methodName, methodType, owner);
                }
            }
            // Appends an ignored long parameter, so the handle takes the same trailing reference
            // argument as the site.
            handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[] { Long.TYPE });
            return handle;
        }
        catch (Exception ex) {
            // Any lookup failure becomes a RuntimeException naming the exception class, the
            // resolved member if any, and the original text.
            StringBuilder error = new StringBuilder();
            error.append(ex.getClass().getName()).append(" : ");
            error.append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ");
            error.append(ex.toString());
            throw new RuntimeException(error.toString());
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static Field matchField(Class owner, String name, Class type) {
        // Only fields declared directly on this class count, private ones included; the type must
        // be the identical Class object.
        Field[] fields = owner.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    private static Method matchMethod(Class owner, String name, Class ret, int len, Class[] args) {
        Method[] methods = owner.getDeclaredMethods();
        for (Method method : methods) {
            // Return and parameter types are compared by identity, so a subtype or a boxed type
            // does not match.
            if (method.getName().equals(name) && method.getReturnType() == ret) {
                Class[] margs = method.getParameterTypes();
                if (margs.length == len) {
                    boolean same = true;
                    for (int i = 0; i < len; i++) {
                        if (margs[i] != args[i]) {
                            same = false;
                            break;
                        }
                    }
                    if (same) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    private static void initCache() {
        // Slots 0, 2, 3 and 4 start as Strings, which decodeIndex treats as undecoded; slot 1
        // starts already resolved with its name preset, so it is never decoded.
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;
        nameCache[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    private static String linkFontName(int id, long key) {

        // Same once-only site building as linkText, kept in slot 3 for the font name.
        CallLinkage linkage = CallLinkage.cells.get(3);
        if (linkage == null) {
            try {
                Object site = CallLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringCallType());
                linkage = CallLinkage.keep(3, site, null);
            }
            catch (LinkageError ex) {
                linkage = CallLinkage.keep(3, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable ex) {
            throw CallLinkage.pass(ex);
        }
    }

    private static String linkFontPath(int id, long key) {

        // Same pattern again for the font path, kept in slot 4.
        CallLinkage linkage = CallLinkage.cells.get(4);
        if (linkage == null) {
            try {
                Object site = CallLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringCallType());
                linkage = CallLinkage.keep(4, site, null);
            }
            catch (LinkageError ex) {
                linkage = CallLinkage.keep(4, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable ex) {
            throw CallLinkage.pass(ex);
        }
    }

}//class
