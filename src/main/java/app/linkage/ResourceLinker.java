/*
 * Resolves classes, fields and methods from packed long keys and binds them to call sites through
 * method handles. Each key names a slot shared by cache and encodedNames: decodeIndex decodes the
 * slot's text, and resolveClass, resolveField and resolveMethod parse it and replace the slot with
 * the reflected object. bootstrap gives a MutableCallSite a target that routes its first call
 * through invokeBootstrap to resolveHandle, then retargets the site at the resolved handle.
 * CallLinkage holds the handles and call sites behind linkedText and linkedTextAlt, which
 * loadImage and drawImage use to get text for loading and logging an image.
 */
package app.linkage;

import java.awt.Color;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ResourceLinker {

    static final String IMAGE_PATH = "C:\\Users\\jdoe\\Desktop\\pngs\\Group 5709.png";
    /**
     * Each slot holds a String until it is first resolved, then the Class, Field or Method it
     * names; the instanceof String checks throughout tell resolved slots from unresolved ones.
     */
    private static final Object[] cache = new Object[5];
    /**
     * Decoded text for each slot, written once by decodeIndex; a non-null entry means the slot
     * needs no further decoding.
     */
    private static final String[] encodedNames = new String[5];

    static {
        // Fills the table at class initialization, before any resolve method can read a slot.
        initTable();
    }

    // Resolves a field from its encoded "owner, name, type" entry, searching superclasses and interfaces.
    private static Field resolveField(long key) {
        // The entry has three parts split by char 8: a base-36 class key for the owner, the field
        // name, and a base-36 class key for the field type. Both class keys go back through
        // resolveClass.
        int index = decodeIndex(key);
        Object cached = cache[index];
        if (cached instanceof String) {
            String encoded = encodedNames[index];
            int first = encoded.indexOf(8);
            Class owner = resolveClass(Long.parseLong(encoded.substring(0, first), 36));
            first++;
            int second = encoded.indexOf(8, first);
            String fieldName = encoded.substring(first, second);
            second++;
            Class fieldType = resolveClass(Long.parseLong(encoded.substring(second), 36));
            // Walks from the owner up the superclass chain. At each class it checks declared
            // fields, then all superinterfaces depth first, and caches the first exact
            // name-and-type match in the slot.
            Class current = owner;
            while (true) {
                Field field = matchField(current, fieldName, fieldType);
                if (field != null) {
                    cache[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field interfaceField = findField(interfaces[i], fieldName, fieldType);
                        if (interfaceField != null) {
                            cache[index] = interfaceField;
                            return interfaceField;
                        }
                    }
                }
                // Object is the last class searched, so reaching it without a match ends the walk
                // with an exception naming the owner, type and field.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                // A null superclass, as for an interface owner, switches the walk to the class
                // named by a fixed key instead of stopping.
                if (current == null) {
                    current = resolveClass(279773581731067L);
                }
            }
        }
        // A slot that is already resolved skips all parsing and returns the cached Field.
        return (Field) cached;
    }

    private static void initTable() {
        Object[] cache = ResourceLinker.cache;
        // Slot 1 starts resolved, holding int.class with its text already set, so decodeIndex and
        // resolveClass return it without decoding or Class.forName. The other slots hold strings
        // and are resolved on first use.
        cache[0] = "";
        cache[1] = int.class;
        encodedNames[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    private static Class resolveClass(long key) {
        Object unused = null;
        Class result;
        // decodeIndex must run first so that encodedNames[i] holds the decoded class name before
        // Class.forName reads it.
        int i = decodeIndex(key);
        Object cached = cache[i];
        try {
            if (cached instanceof String) {
                result = Class.forName(encodedNames[i]);
                cache[i] = result;
                return result;
            }
        } catch (Exception e) {
            // Any loading failure, such as ClassNotFoundException, surfaces as a RuntimeException
            // carrying only the original exception's text.
            throw new RuntimeException(e.toString());
        }
        // A resolved slot is returned as it is; the cast expects that slot to have been resolved
        // as a class.
        result = (Class) cached;
        return result;
    }

    private static Field findField(Class owner, String name, Class type) {
        // Checks the type's own declared fields before recursing depth first into each
        // superinterface. Superclasses are not visited here, which is why resolveField walks them
        // itself.
        Field field = matchField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field inheritedField = findField(interfaces[i], name, type);
                if (inheritedField != null) {
                    return inheritedField;
                }
            }
        }
        return null;
    }

    private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        // Same depth-first search as findField, but over declared methods with exact return and
        // parameter types.
        Method m = matchMethod(owner, name, returnType, paramCount, paramTypes);
        if (m != null) {
            return m;
        }
        Class[] interfaces = owner.getInterfaces();
        Method inheritedMethod;
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                inheritedMethod = findMethod(interfaces[i], name, returnType, paramCount, paramTypes);
                if (inheritedMethod != null) {
                    return inheritedMethod;
                }
            }
        }
        return null;
    }

    public static Texture loadImage() {
        // Returns null, after printing the stack trace, when the file cannot be opened or read;
        // drawImage skips drawing in that case.
        Texture texture = null;
        try {
            // The path is text produced by the linked call site in cell 0 of CallLinkage.
            FileInputStream stream = new FileInputStream(linkedText(6329, 296903592108095L));
            texture = new Texture(stream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return texture;
    }

    // Resolves a method from its encoded "owner, name, parameter types..., return type" entry.
    private static Method resolveMethod(long key) {
        // The entry splits on char 8 into an owner class key, the method name, then one base-36
        // class key per parameter followed by the return type's key, with each part ending in a
        // separator.
        int i = decodeIndex(key);
        Object cached = cache[i];
        if (cached instanceof String) {
            String encoded = encodedNames[i];
            int first = encoded.indexOf(8);
            Class owner = resolveClass(Long.parseLong(encoded.substring(0, first), 36));
            first++;
            int second = encoded.indexOf(8, first);
            String methodName = encoded.substring(first, second);
            // Counts the separators after the name, which equals the number of type parts. For
            // owner, name, P1 and R, each followed by a separator, the loop counts 2, giving one
            // parameter and a return type.
            int count = -1;
            int scan = second;
            do {
                count++;
                scan++;
            } while ((scan = encoded.indexOf(8, scan)) > -1);
            int paramCount;
            Class[] paramTypes = new Class[paramCount = (count - 1)];
            Class returnType = null;
            int pos = second + 1;
            // Every part is resolved into returnType, but only the first paramCount are kept as
            // parameters, so the final part is left as the return type.
            for (int position = 0; position < count; position++) {
                int next = encoded.indexOf(8, pos);
                returnType = resolveClass(Long.parseLong(encoded.substring(pos, next), 36));
                if (position < paramCount) {
                    paramTypes[position] = returnType;
                }
                pos = next + 1;
            }
            // The first pass checks declared methods up the superclass chain to Object; a null
            // superclass ends this pass.
            Class current = owner;
            while (true) {
                Method method = matchMethod(current, methodName, returnType, paramCount, paramTypes);
                if (method != null) {
                    cache[i] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object") == false) {
                    if (!((current = current.getSuperclass()) != null)) {
                        resolveClass(279773581731067L);
                        break;
                    }
                } else {
                    break;
                }
            }
            // The second pass repeats the walk and searches each class's superinterfaces depth
            // first, so a method declared on a class wins over one declared on an interface.
            Class scanner = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = scanner.getInterfaces()) != null) {
                    for (int interfaceIndex = 0; interfaceIndex < interfaces.length; ++interfaceIndex) {
                        Method method = findMethod(interfaces[interfaceIndex], methodName, returnType, paramCount, paramTypes);
                        if (method != null) {
                            cache[i] = method;
                            return method;
                        }
                    }
                }
                if (scanner.getName().equals("java.lang.Object") == false) {
                    if ((scanner = scanner.getSuperclass()) == null) {
                        scanner = resolveClass(279773581731067L);
                    }
                    continue;
                }
                break;
            }
            // With no match anywhere, the message lists the owner, return type, name and
            // comma-separated parameter type names.
            StringBuffer buffer = new StringBuffer();
            int j;
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            j = 0;
            while (j < paramCount) {
                buffer.append(paramTypes[j].getName());
                if (++j < paramCount) {
                    buffer.append(", ");
                    continue;
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) cached;
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // A mutable site lets the first call replace the target with the resolved handle, so later
        // calls skip resolution.
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle invoker = ResourceLinker.invokerHandle();
            // The collector gathers every call argument into one Object[]. The four inserted
            // leading values make it fit the invoker's shape: lookup, call site, name, type, then
            // the arguments.
            MethodHandle collector = invoker.asCollector(Object[].class, type.parameterCount());
            MethodHandle insert = MethodHandles.insertArguments(collector, 0, new Object[]{lookup, callSite, name, type});
            // Casts the adapted handle to the call site's exact type, because setTarget requires
            // the types to match.
            MethodHandle cast = MethodHandles.explicitCastArguments(insert, type);
            callSite.setTarget(cast);
            return callSite;
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            // Wraps any failure during handle setup with the call name and type in the message.
            builder.append("").append(" : ").append(name).append(" : ").append(type.toString());
            throw new RuntimeException(builder.toString(), e);
        }
    }

    // The first character of the call name selects the kind of handle: field getters/setters or method invocations.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String type, MethodType mtype, long key) {
        // Field kinds: 'J' is an instance getter, char 198 an instance setter, 233 a static getter
        // and 196 a static setter. Method kinds: 253 is virtual, 204 is static, and any other
        // character is a special invocation with the declaring class as caller.
        char kind = type.charAt(0);
        Object unused = null;
        Field f = null;
        Method m = null;
        try {
            Class fieldType;
            Class declaringClass;
            String name;
            MethodType methodType;
            MethodHandle handle;
            if (kind == 'J' || kind == 198 || kind == 233 || kind == 196) {
                f = resolveField(key);
                declaringClass = f.getDeclaringClass();
                name = f.getName();
                fieldType = f.getType();
                if (kind == 'J') {
                    handle = lookup.findGetter(declaringClass, name, fieldType);
                } else if (kind == 198) {
                    handle = lookup.findSetter(declaringClass, name, fieldType);
                } else if (kind == 233) {
                    handle = lookup.findStaticGetter(declaringClass, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, name, fieldType);
                }
            } else {
                m = resolveMethod(key);
                declaringClass = m.getDeclaringClass();
                name = m.getName();
                // Rebuilds the handle type from the reflected method so findVirtual, findStatic
                // and findSpecial look up exactly the resolved overload.
                methodType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (kind == 253) {
                    handle = lookup.findVirtual(declaringClass, name, methodType);
                } else if (kind == 204) {
                    handle = lookup.findStatic(declaringClass, name, methodType);
                } else {
                    handle = lookup.findSpecial(declaringClass, name, methodType, declaringClass);
                }
            }
            // Call site types end with an extra long key that the target does not take, and
            // dropping it keeps the types aligned. A virtual call with a receiver, one argument
            // and the key has three parameters, so the long at index 2 is dropped.
            handle = MethodHandles.dropArguments(handle, mtype.parameterCount() - 1, long.class);
            return handle;
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            // The message names the exception class, the field or method resolved so far, and the
            // exception text.
            builder.append(e.getClass().getName()).append(" : ").append(f != null ? f.toString() : (m != null ? m.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String type, MethodType mtype, Object[] refs) {
        try {
            // The last argument of every call is the boxed long key that picks the slot to
            // resolve.
            MethodHandle handle = resolveHandle(lookup, callSite, type, mtype, ((Long) refs[(refs.length - 1)]).longValue());
            // Retargets the site before invoking, so later calls go straight to the resolved
            // handle.
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, mtype));
            // Runs the current call by spreading the collected arguments back into the handle, so
            // the first call's result also comes from the resolved target.
            return (Object) handle.asSpreader(Object[].class, refs.length).invoke(refs);
        } catch (Throwable e) {
            // Passes any throwable on unchanged rather than wrapping it.
            throw rethrowUnchecked(e);
        }
    }

    // Maps a key to its table slot and decodes the slot's name with a key-derived XOR mask on first use.
    private static int decodeIndex(long key) {
        // The slot is the key's top 18 bits; with five slots, only keys whose top bits give a
        // value below 5 are valid.
        int i = (int) (key >>> 46);
        // Decoding happens once per slot: slots already decoded, and slots already holding a
        // resolved object, return at once.
        if (encodedNames[i] != null) {
            return i;
        }
        Object cached = cache[i];
        if (cached instanceof String == false) {
            return i;
        }
        int unusedIndex = 0;
        int seed;
        // Bits 42 to 47 choose one of 64 seeds from a fixed table; the seed is subtracted from
        // each 7-bit key below.
        switch ((int) (key >>> 42 & 63L)) {
            case 0:
                seed = 58;
                break;
            case 1:
                seed = 42;
                break;
            case 2:
                seed = 47;
                break;
            case 3:
                seed = 27;
                break;
            case 4:
                seed = 8;
                break;
            case 5:
                seed = 51;
                break;
            case 6:
                seed = 20;
                break;
            case 7:
                seed = 53;
                break;
            case 8:
                seed = 30;
                break;
            case 9:
                seed = 5;
                break;
            case 10:
                seed = 33;
                break;
            case 11:
                seed = 50;
                break;
            case 12:
                seed = 18;
                break;
            case 13:
                seed = 43;
                break;
            case 14:
                seed = 26;
                break;
            case 15:
                seed = 49;
                break;
            case 16:
                seed = 44;
                break;
            case 17:
                seed = 37;
                break;
            case 18:
                seed = 4;
                break;
            case 19:
                seed = 15;
                break;
            case 20:
                seed = 40;
                break;
            case 21:
                seed = 38;
                break;
            case 22:
                seed = 41;
                break;
            case 23:
                seed = 34;
                break;
            case 24:
                seed = 13;
                break;
            case 25:
                seed = 25;
                break;
            case 26:
                seed = 31;
                break;
            case 27:
                seed = 36;
                break;
            case 28:
                seed = 1;
                break;
            case 29:
                seed = 48;
                break;
            case 30:
                seed = 14;
                break;
            case 31:
                seed = 11;
                break;
            case 32:
                seed = 54;
                break;
            case 33:
                seed = 9;
                break;
            case 34:
                seed = 52;
                break;
            case 35:
                seed = 23;
                break;
            case 36:
                seed = 19;
                break;
            case 37:
                seed = 12;
                break;
            case 38:
                seed = 63;
                break;
            case 39:
                seed = 21;
                break;
            case 40:
                seed = 24;
                break;
            case 41:
                seed = 60;
                break;
            case 42:
                seed = 62;
                break;
            case 43:
                seed = 29;
                break;
            case 44:
                seed = 45;
                break;
            case 45:
                seed = 59;
                break;
            case 46:
                seed = 57;
                break;
            case 47:
                seed = 16;
                break;
            case 48:
                seed = 56;
                break;
            case 49:
                seed = 46;
                break;
            case 50:
                seed = 6;
                break;
            case 51:
                seed = 7;
                break;
            case 52:
                seed = 0;
                break;
            case 53:
                seed = 17;
                break;
            case 54:
                seed = 28;
                break;
            case 55:
                seed = 35;
                break;
            case 56:
                seed = 2;
                break;
            case 57:
                seed = 55;
                break;
            case 58:
                seed = 39;
                break;
            case 59:
                seed = 61;
                break;
            case 60:
                seed = 32;
                break;
            case 61:
                seed = 3;
                break;
            case 62:
                seed = 22;
                break;
            default:
                seed = 10;
                break;
        }
        int salt = seed;
        int[] keys = new int[6];
        // Takes six 7-bit fields, from bits 35..41 down to 0..6, and subtracts the seed modulo
        // 128. A field of 10 with seed 58 gives 10 - 58 = -48, plus 128 = 80.
        for (int j = 0; j < 6; j++) {
            int k = (int) (key >>> 7 * (5 - j) & 127L) - salt;
            if (k < 0) {
                k += 128;
            }
            keys[j] = k;
        }
        char[] chars = ((String) cached).toCharArray();
        // XORs each character with the keys in turn, repeating every six characters. A zero key
        // stops decoding there and leaves the remaining characters unchanged.
        for (int j = 0; j < chars.length; j++) {
            int k = keys[j % keys.length];
            if (k == 0) {
                break;
            }
            chars[j] ^= k;
        }
        // Stores the decoded text. The cache slot keeps its string, so resolveClass and the other
        // resolvers still see it as unresolved.
        encodedNames[i] = new String(chars);
        return i;
    }

    public static void drawImage() {

        try {
            Texture texture = loadImage();

            // Drawing happens only when an image was loaded; the log text comes from the call site
            // in cell 3 of CallLinkage.
            if (texture != null) {
                AppController2.logInfo(linkedTextAlt(6330, 296903592108095L));
                TextureRenderer.drawTextureScaled(Color.BLACK, 10.0F, 10.0F, texture, 20.0F, 20.0F, true);
            }
        } catch (Exception e) {
            // Any exception while loading, logging or drawing is reported through the logger
            // instead of propagating.
            AppController2.logException(e);
        }
    }

    private static Method matchMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        // Only methods declared on this class are examined, including non-public ones. The name,
        // return type and each parameter type must match exactly by class identity, so subtypes
        // and boxed forms do not count.
        for (Method m : owner.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getReturnType() == returnType) {
                Class[] parameterTypes = m.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    int index = 0;
                    while (true) {
                        if (index >= paramCount) {
                            return m;
                        } else if (parameterTypes[index] != paramTypes[index]) {
                            break;
                        } else {
                            index++;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static Field matchField(Class owner, String name, Class type) {
        // Like matchMethod: declared fields only, with an exact name and exact type identity.
        for (Field f : owner.getDeclaredFields()) {
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
        }
        return null;
    }

    /**
     * The unchecked cast to a type variable lets a checked throwable pass without a throws clause.
     * The declared RuntimeException return type lets callers write throw rethrowUnchecked(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t)
            throws T {
        throw (T) t;
    }

    // Lazily linked call sites and handles, one cell per linkage point.
    private static final class CallLinkage {

        /**
         * Cells 0 and 3 hold the call sites for linkedText and linkedTextAlt, cell 1 holds the
         * bootstrap handle, and cell 2 holds the invoker handle.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(4);

        /**
         * A cell records either a linked value or the error from linking; get rethrows that error
         * on every later use instead of retrying.
         */
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object value, LinkageError error) {
            // Only the first stored outcome for a cell wins; a thread that loses the race gets the
            // winner's record from the following read.
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // The result must be a CallSite whose target type equals the requested type in
                // arguments[2].
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters, the first a Lookup. The result
                // is passed through identity on the class in arguments[2], which casts it to that
                // type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A linkage error already present as the cause is returned as it is. Otherwise each
            // reflective exception maps to its matching error, with IncompatibleClassChangeError
            // as the default; for example, a NoSuchFieldException becomes a NoSuchFieldError.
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
            // The new error's cause is the exception's own cause when present, otherwise the
            // exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, used by the linked-call helpers.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static String linkedText(int p0, long p1) {
        // On first use, links cell 0 to a call site made by the bootstrap handle for type (int,
        // long) String. A linking error is stored so that later calls rethrow it.
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the static types here, int and long in and String out, to match
            // decodeType exactly.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Looks up, once, a static method of this class with bootstrapType's signature, and keeps
        // the handle or the mapped error in cell 1.
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(ResourceLinker.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Same shape as bootstrap's parameters: lookup, name and type, returning a CallSite.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType decodeType() {
        // Type of the linkedText and linkedTextAlt call sites: an int and a long in, a String out.
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static MethodHandle invokerHandle() {
        // Same lazy pattern as bootstrapHandle, using cell 2 and invokerType.
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2, MethodHandles.lookup().findStatic(ResourceLinker.class, "", invokerType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(2, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType invokerType() {
        // Matches the parameters of invokeBootstrap and of the handle that bootstrap builds: the
        // four leading values plus the collected call arguments.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    private static String linkedTextAlt(int p0, long p1) {
        // Same as linkedText but with its own call site in cell 3, so the two are linked and
        // retargeted independently.
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }
}
