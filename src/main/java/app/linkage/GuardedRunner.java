/*
 * Wraps a task in a recorded render list: the constructor records the task once between newList
 * and endList on the shared render context, dispose() replays that list by its id, and release()
 * deletes it. Alongside this, a static resolver turns packed long keys into classes, fields and
 * methods through two parallel five-slot tables, caching each result in place of its encoded
 * entry. Mutable call sites bound by bootstrap start at a shared handler that resolves a handle on
 * the first call, installs it as the new target and then runs it. CallLinkage cells hold the
 * linked handles and sites so each is created at most once.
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

// Runs a task once between newList and endList on the render context when
// constructed; the recorded list is replayed by dispose() and freed by release().
public class GuardedRunner {

    /** Render context shared by all instances. */
    protected static RenderContext monitor;

    /**
     * Task recorded by runLocked; it is run only during construction, and later replays go through
     * the recorded list instead.
     */
    private Runnable task;
    /**
     * Id of the recorded list, with -1 meaning no list is held; runLocked and dispose check this
     * sentinel, and release restores it.
     */
    private int     lockId = -1;

    /**
     * Per-slot entry: a String means the slot is not yet resolved, and once resolved the slot
     * holds the Class, Field or Method instead. Only indexes 0 to 4 exist, so a decoded index
     * outside that range throws ArrayIndexOutOfBoundsException.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Decoded spec text per slot, filled lazily by decodeName; a non-null slot is never decoded
     * again.
     */
    private static final String[] nameCache = new String[5];

    static {
        // The tables must be filled before the context lookup runs and before any resolver call,
        // because decodeName and the resolve methods read them without any check.
        initTables();
        monitor = ContextFactory.getStrategy();
    }

    /** Runs the task immediately, recording it into a new list. */
    public GuardedRunner(Runnable task) {
        // The task is stored before runLocked because runLocked runs it directly.
        this.task = task;
        runLocked();
    }

    /**
     * Frees the recorded list and forgets its id.
     */
    public void release() {
        // Deletes one list starting at the held id; the id is then reset so dispose rejects the
        // released list and a later runLocked would be allowed again.
        monitor.deleteLists(lockId, 1);
        lockId = -1;
    }

    /**
     * Resolves the encoded field entry and caches the result.
     */
    private static Field resolveField(long key) {
        // decodeName returns the slot index and makes sure nameCache holds the decoded spec before
        // it is read below.
        int index = decodeName(key);
        Object o = resolvedCache[index];
        // A String entry means the field is still unresolved; any other entry is the cached Field
        // and is returned at once.
        if (o instanceof String) {
            String spec = nameCache[index];

            // Segment layout for a field entry, separated by '\b':
            //   owner field-name field-type
            int     indexOf      = spec.indexOf(8);
            // Owner and type segments are base-36 numbers that are themselves resolver keys, so
            // each one goes back through resolveClass and its cache.
            Class   owner        = resolveClass(Long.parseLong(spec.substring(0, indexOf), 36));
            int     nameStart    = indexOf + 1;
            int     nameEnd      = spec.indexOf(8, nameStart);
            String  name         = spec.substring(nameStart, nameEnd);
            int     typeStart    = nameEnd + 1;
            Class   desc         = resolveClass(Long.parseLong(spec.substring(typeStart), 36));

            Class   cls          = owner;
            // Walks from the owner up the superclass chain, checking each class's declared fields
            // first and then its superinterfaces, so a field on a nearer class wins over one on an
            // interface of that class.
            while (true) {
                Field field = findDeclaredField(cls, name, desc);
                if (field != null) {
                    resolvedCache[index] = field;
                    return field;
                }
                Class[] interfaces = cls.getInterfaces();
                if (interfaces != null) {
                    for (int i2 = 0; i2 < interfaces.length; ++i2) {
                        Field interfaceField = findFieldInHierarchy(interfaces[i2], name, desc);
                        if (interfaceField != null) {
                            resolvedCache[index] = interfaceField;
                            return interfaceField;
                        } else {
                            continue;
                        }
                    }
                }
                // Once java.lang.Object has been checked with no match, the search stops with a
                // message naming the owner, the type and the field name.
                if (cls.getName().equals("java.lang.Object")) {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(desc.getName()).append(' ').append(name);
                    throw new RuntimeException(stringBuffer.toString());
                }
                cls = cls.getSuperclass();
                // A null superclass means cls was an interface or a primitive type; the walk then
                // continues from a class loaded by a fixed key so that it can still end.
                if (cls == null) {
                    cls = resolveClass(279437675271198L);
                }
            }
        } else {
            return (Field)o;
        }
    }

    /**
     * Searches a type and its superinterfaces for a matching declared method.
     */
    private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        // Depth-first search: the type itself first, then each superinterface in declaration
        // order, returning the first match found.
        Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                Method found = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Loads a class entry handled by the reflection resolver.
     */
    private static Class resolveClass(long key) {
        // Returns the cached Class when the slot is already resolved. Otherwise it loads the
        // decoded name with Class.forName and stores the result over the String.
        Class cls = null;

        int index = decodeName(key);
        Object o = resolvedCache[index];
        try {
            if (o instanceof String) {
                cls = Class.forName(nameCache[index]);
                resolvedCache[index] = cls;
                return cls;
            }
        } catch (Exception ex) {
            // Any load failure becomes a RuntimeException that carries only the text of the
            // original exception, not the exception as its cause.
            throw new RuntimeException(ex.toString());
        }
        return (Class)o;
    }

    /**
     * Searches a type and its superinterfaces for a matching declared field.
     */
    private static Field findFieldInHierarchy(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                Field found = findFieldInHierarchy(interfaces[i], name, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Records the task into a newly allocated list. Fails if a list is
     * already held.
     */
    private void runLocked() {
        // One instance records at most one list; a second attempt while an id is held fails with a
        // decoded message.
        if (lockId != -1)
            throw new RuntimeException(decodeMessage(2742, 298253782468055L));
        // Allocates one new list id from the context and keeps it for dispose and release.
        lockId = monitor.genLists(1);
        // The state scope brackets the whole recording so that state changes made by the task are
        // contained between begin and end.
        GLStateScope.begin();
        monitor.newList(lockId, 4864); // 4864 = GL_COMPILE
        task.run();
        monitor.endList();
        GLStateScope.end();
    }

    /**
     * Resolves a method entry handled by the reflection resolver.
     */
    private static Method resolveMethod(long key) {
        // Same caching scheme as resolveField, but the spec also holds a variable number of
        // parameter types.
        int index = decodeName(key);
        Object o = resolvedCache[index];
        if (o instanceof String) {
            // Segment layout: owner, method name, parameter types, return type;
            // each type segment is followed by '\b'.
            String   spec        = nameCache[index];
            int      indexOf     = spec.indexOf(8);
            Class    owner       = resolveClass(Long.parseLong(spec.substring(0, indexOf), 36));
            int      nameStart   = indexOf + 1;
            int      nameEnd     = spec.indexOf(8, nameStart);
            String   name        = spec.substring(nameStart, nameEnd);

            // Count the type segments after the name.
            int      typeCount   = -1;
            int      pos         = nameEnd;
            // Counts the separators after the name. For a spec whose segments after the name are
            // paramType, separator, returnType, separator, the loop finds two separators and
            // typeCount becomes 2.
            do {
                typeCount++;
                pos++;
            } while ((pos = spec.indexOf(8, pos)) > -1);
            // The last type segment is the return type, so with typeCount 2 there is one
            // parameter; after the loop below, desc holds that return type.
            int      paramCount  = typeCount - 1;
            Class[]  paramTypes  = new Class[paramCount];
            Class    desc        = null;
            int      start       = nameEnd + 1;
            // Each type segment is parsed as a base-36 resolver key and resolved to a Class before
            // matching starts.
            for (int i = 0; i < typeCount; i++) {
                int end = spec.indexOf(8, start);
                desc = resolveClass(Long.parseLong(spec.substring(start, end), 36));
                if (i < paramCount) {
                    paramTypes[i] = desc;
                }
                start = end + 1;
            }

            // First pass: declared methods along the superclass chain only, from the owner up to
            // java.lang.Object.
            Class cls = owner;
            while (true) {
                Method method = findDeclaredMethod(cls, name, desc, paramCount, paramTypes);
                if (method != null) {
                    resolvedCache[index] = method;
                    return method;
                }
                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((cls = cls.getSuperclass()) == null) {
                    cls = resolveClass(279437675271198L);
                    break;
                }
            }
            // Second pass, reached only when no class in the chain declares the method: the
            // superinterfaces of each class in the chain are searched in turn.
            Class cls3 = owner;
            while (true) {
                Class[] interfaces = cls3.getInterfaces();
                if (interfaces != null) {
                    for (int j = 0; j < interfaces.length; ++j) {
                        Method method = findMethodInHierarchy(interfaces[j], name, desc, paramCount, paramTypes);
                        if (method != null) {
                            resolvedCache[index] = method;
                            return method;
                        }
                    }
                }
                if (cls3.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((cls3 = cls3.getSuperclass()) == null) {
                    cls3 = resolveClass(279437675271198L);
                }
            }
            // The failure message lists the owner, return type, name and parameter type names, for
            // example "NoSuchMethodException in A B foo(C, D)".
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(desc.getName()).append(' ').append(name).append('(');
            for (int k = 0; k < paramCount; ++k) {
                stringBuffer.append(paramTypes[k].getName());
                if (k + 1 < paramCount) {
                    stringBuffer.append(", ");
                }
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        } else {
            return (Method)o;
        }
    }

    private static void initTables() {
        // Slots 0, 2, 3 and 4 hold String entries, so they are resolved lazily on first use.
        resolvedCache[0] = "";
        // Slot 1 already holds a Class together with its name, so resolveClass returns it without
        // calling Class.forName, and decodeName skips it because its nameCache entry is set.
        resolvedCache[1] = int.class;
        nameCache[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    /**
     * Binds a mutable call site whose first call resolves and installs the
     * real target.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String siteName, MethodType type) {
        // The call site starts at a generic handler and is retargeted on its first call by
        // invokeLinked-style linking.
        MutableCallSite wrapper = new MutableCallSite(type);
        try {
            // asCollector packs all of the site's own arguments into one Object[], matching the
            // handler's last parameter.
            MethodHandle handle = invokerHandle()
                .asCollector(Object[].class, type.parameterCount());
            // Binds the lookup, the site itself, the site name and the site type as the handler's
            // first four arguments, leaving only the site's arguments for the caller.
            handle = MethodHandles.insertArguments(handle, 0, lookup, wrapper, siteName, type);
            // Adapts the Object-typed handler to the exact site type, so the MutableCallSite will
            // accept it as its target.
            handle = MethodHandles.explicitCastArguments(handle, type);
            wrapper.setTarget(handle);
            return wrapper;
        } catch (Exception ex) {
            throw new RuntimeException("" + " : " + siteName + " : " + type.toString(), ex);
        }
    }

    /**
     * Resolves the field or method handle named by a call-site command.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup,
                                              MutableCallSite site, String siteName,
                                              MethodType type, long key) {
        // The first character of the site name selects the kind of access, and the key selects the
        // member.
        char   command = siteName.charAt(0);
        Method method  = null;
        Field  field   = null;
        try {
            MethodHandle handle;
            // These four commands name field accesses: instance get, instance set, static get and
            // static set, in that order below.
            if (command == 'd' || command == 'R' || command == 'Ê' || command == '\u00a5') {
                field = resolveField(key);
                Class  owner = field.getDeclaringClass();
                String name  = field.getName();
                Class  desc  = field.getType();
                if (command == 'd') {
                    handle = lookup.findGetter(owner, name, desc);
                } else if (command == 'R') {
                    handle = lookup.findSetter(owner, name, desc);
                } else if (command == 'Ê') {
                    handle = lookup.findStaticGetter(owner, name, desc);
                } else {
                    handle = lookup.findStaticSetter(owner, name, desc);
                }
            } else {
                method = resolveMethod(key);
                Class  owner = method.getDeclaringClass();
                String name  = method.getName();
                MethodType desc = MethodType.methodType(method.getReturnType(),
                    method.getParameterTypes());
                // 'w' binds a virtual call and 'Å' a static call; every other command binds a
                // special call that uses the owner as the caller class.
                if (command == 'w') {
                    handle = lookup.findVirtual(owner, name, desc);
                } else if (command == 'Å') {
                    handle = lookup.findStatic(owner, name, desc);
                } else {
                    handle = lookup.findSpecial(owner, name, desc, owner);
                }
            }
            // The resolved handle does not take the trailing long key the site passes, so a long
            // parameter is dropped at the last position, which lets the handle fit the site type.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception ex) {
            // The error message includes the member that was being bound when one was resolved, or
            // " null " when resolution itself failed.
            StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName()).append(" : ");
            sb.append(field != null  ? field.toString()  :
                      (method != null ? method.toString() : " null "));
            sb.append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static Object invokeLinked(MethodHandles.Lookup lookup,
                                       MutableCallSite site, String siteName,
                                       MethodType type, Object[] args) {

        try {
            // The call site's last argument is always the long resolver key, boxed by the
            // collector.
            long spec = ((Long)(Object)args[args.length - 1]).longValue();

            MethodHandle handle = resolveHandle(lookup, site, siteName, type, spec);

            // Installing the target makes every later call through this site go straight to the
            // member handle, skipping resolution.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));

            // The current call still has its arguments in an array, so it is spread back out and
            // passed to the resolved handle once.
            return handle.asSpreader(Object[].class, args.length)
                .invoke(args);

        } catch (Throwable t) {
            // rethrow passes any Throwable, checked ones included, without wrapping it; the throw
            // keyword only satisfies the compiler, because rethrow never returns.
            throw rethrow(t);
        }
    }

    /**
     * Replays the recorded list.
     *
     * @throws RuntimeException if no list is held
     */
    public void dispose() {
        // Replaying requires a list recorded by the constructor and not yet freed by release.
        if (lockId == -1) {
            throw new RuntimeException(decodeMessageAlt(2743, 298253782468055L));
        }
        // The replay is bracketed by the same state scope as the recording.
        GLStateScope.begin();
        monitor.callList(lockId);
        GLStateScope.end();
    }

    /**
     * Decodes an encoded name-table entry.
     */
    private static int decodeName(long key) {
        // The top 18 bits select the slot. For example, key 1L << 46 gives index 1, which returns
        // right away because nameCache[1] is set.
        int index = (int)(key >>> 46);
        if (nameCache[index] != null) {
            return index;
        }
        // An entry that is already resolved is not a String and has nothing to decode.
        Object o = resolvedCache[index];
        if (!(o instanceof String)) {
            return index;
        }

        // Select the per-entry seed.
        int seed = switch ((int)(key >>> 42 & 63L)) {
            case 0 -> 57;  case 1 -> 43;  case 2 -> 26;  case 3 -> 48;
            case 4 -> 46;  case 5 -> 12;  case 6 -> 29;  case 7 -> 28;
            case 8 -> 62;  case 9 -> 15;  case 10 -> 54; case 11 -> 34;
            case 12 -> 6;  case 13 -> 18; case 14 -> 63; case 15 -> 16;
            case 16 -> 2;  case 17 -> 53; case 18 -> 42; case 19 -> 3;
            case 20 -> 14; case 21 -> 17; case 22 -> 37; case 23 -> 40;
            case 24 -> 61; case 25 -> 30; case 26 -> 9;  case 27 -> 10;
            case 28 -> 5;  case 29 -> 27; case 30 -> 38; case 31 -> 22;
            case 32 -> 47; case 33 -> 35; case 34 -> 50; case 35 -> 25;
            case 36 -> 31; case 37 -> 55; case 38 -> 58; case 39 -> 52;
            case 40 -> 33; case 41 -> 7;  case 42 -> 21; case 43 -> 60;
            case 44 -> 13; case 45 -> 45; case 46 -> 44; case 47 -> 24;
            case 48 -> 51; case 49 -> 0;  case 50 -> 32; case 51 -> 1;
            case 52 -> 36; case 53 -> 20; case 54 -> 56; case 55 -> 39;
            case 56 -> 41; case 57 -> 8;  case 58 -> 49; case 59 -> 19;
            case 60 -> 59; case 61 -> 11; case 62 -> 23; default -> 4;
        };

        // Six 7-bit slices of the key, each shifted down by the seed modulo 128.
        int[] keys = new int[6];
        int  t;
        // Slice i is taken from bit (5 - i) * 7, so i = 0 reads bits 35 to 41 and i = 5 reads bits
        // 0 to 6. A slice of 10 with a seed of 57 gives 10 - 57 + 128 = 81.
        for (int i = 0; i < 6; ++i) {
            t = (int)(key >>> (5 - i) * 7 & 127L);
            if ((t -= seed) < 0) { t += 128; }
            keys[i] = t;
        }

        // XOR each char with the repeating key; a zero key stops decoding.
        char[] chars = ((String)o).toCharArray();
        // The six key values repeat across the string by position modulo 6; decoding stops at the
        // first character whose key is zero, and the rest stays as stored.
        for (int i = 0; i < chars.length; ++i) {
            int k = keys[i % keys.length];
            if (k == 0) break;
            chars[i] ^= k;
        }
        // The decoded text is cached so each slot is decoded at most once.
        nameCache[index] = new String(chars);
        return index;
    }

    /**
     * Scans a class's declared fields for an exact signature match.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        // Matching uses exact type identity, so a field whose type is a subtype or supertype of
        // the requested type does not match.
        Field[] fields = owner.getDeclaredFields();
        for (int n = 0, n2 = fields.length; n < n2; ++n) {
            Field field = fields[n];
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Scans a class's declared methods for an exact signature match.
     */
    private static Method findDeclaredMethod(Class owner, String name,
                                             Class returnType, int paramCount,
                                             Class[] paramTypes) {
        Method[] methods = owner.getDeclaredMethods();
        for (int i = 0; i < methods.length; ++i) {
            Method method = methods[i];
            // Name, return type identity, parameter count and each parameter type in order must
            // all match; covariant or widened signatures are skipped.
            if (!method.getName().equals(name) ||
                method.getReturnType() != returnType) continue;
            Class[] actual = method.getParameterTypes();
            if (actual.length != paramCount) continue;
            int j = 0;
            while (j < paramCount && actual[j] == paramTypes[j]) {
                ++j;
            }
            if (j == paramCount) {
                return method;
            }
        }
        return null;
    }

    /**
     * At the call site T is inferred as RuntimeException, so checked exceptions escape without a
     * throws clause.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /** Dynamically bound string decoder, linked once into cell 0. */
    private static String decodeMessage(int code, long mask) {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        // Cell 0 caches the linked site, or the LinkageError from linking it, so later calls
        // neither bootstrap again nor retry a failed link.
        CallLinkage linkage = CallLinkage.cells.get(0);
        if (linkage == null) {
            try {
                // The bootstrap result is checked by CallLinkage.site, which requires a CallSite
                // whose target type matches the decoder type.
                linkage = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), lookup, "", decodeMessageType()), null);
            }
            catch (final LinkageError error) {
                linkage = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape, which the casts and
            // primitive arguments here supply.
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(code, mask);
        }
        catch (final Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /** Looks up the bootstrap method once and caches it. */
    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle shared by both decoder sites, or the error from
        // looking it up.
        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(GuardedRunner.class, "", bootstrapType()), null);
            }
            catch (final ReflectiveOperationException reflectionFailure) {
                // Reflective failures are turned into the matching LinkageError so that they can
                // be cached and thrown like linkage errors.
                linkage = CallLinkage.keep(1, null, CallLinkage.failure(reflectionFailure));
            }
            catch (final LinkageError error) {
                linkage = CallLinkage.keep(1, null, error);
            }
        }
        // get() rethrows a cached error on every call instead of retrying the lookup.
        return (MethodHandle)linkage.get();
    }

    /** Type of the bootstrap method: (Lookup, String, MethodType) to CallSite. */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    /** Type of the string decoder: (int, long) to String. */
    private static MethodType decodeMessageType() {
        return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
    }

    /** Looks up the call-site handler once and caches it. */
    private static MethodHandle invokerHandle() {
        CallLinkage linkage = CallLinkage.cells.get(2);
        if (linkage == null) {
            try {
                // Cell 2 holds the handler that bootstrap places as each mutable site's first
                // target, looked up with the shape given by invokerType.
                linkage = CallLinkage.keep(2, MethodHandles.lookup().findStatic(GuardedRunner.class, "", invokerType()), null);
            }
            catch (final ReflectiveOperationException reflectionFailure) {
                linkage = CallLinkage.keep(2, null, CallLinkage.failure(reflectionFailure));
            }
            catch (final LinkageError error) {
                linkage = CallLinkage.keep(2, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /** Type of the call-site handler. */
    private static MethodType invokerType() {
        // The shape matches what bootstrap binds: four leading bound values followed by the
        // collected call arguments.
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
    }

    /** Dynamically bound string decoder, linked once into cell 3. */
    private static String decodeMessageAlt(int code, long mask) {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        // Cell 3 is kept separate from cell 0, so this decoder links its own call site.
        CallLinkage linkage = CallLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), lookup, "", decodeMessageType()), null);
            }
            catch (final LinkageError error) {
                linkage = CallLinkage.keep(3, null, error);
            }
        }
        try {
            // Any Throwable from the target passes through unchanged by way of pass.
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(code, mask);
        }
        catch (final Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Holds one link result per cell, either a value or a LinkageError, never replaced once set.
     */
    private static final class CallLinkage
    {
        /**
         * Four slots: 0 and 3 hold decoder call sites, 1 the bootstrap handle, and 2 the call-site
         * handler.
         */
        static final AtomicReferenceArray<CallLinkage> cells;
        final Object value;
        final LinkageError error;
        
        static {
            cells = new AtomicReferenceArray<CallLinkage>(4);
        }
        
        CallLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static CallLinkage keep(final int index, final Object value, final LinkageError error) {
            // compareAndSet keeps the first result stored, so when threads race, every caller gets
            // the same cell content back instead of its own.
            CallLinkage.cells.compareAndSet(index, null, new CallLinkage(value, error));
            return CallLinkage.cells.get(index);
        }
        
        /**
         * A stored error is thrown again on each access, so a failed link keeps failing the same
         * way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * args[0] is the lookup, args[1] the name and args[2] the expected MethodType, which the
         * site's target type must equal.
         */
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object candidate = bootstrap.invokeWithArguments(args);
                if (!(candidate instanceof CallSite)) {
                    throw new ClassCastException();
                }
                final CallSite site = (CallSite)candidate;
                // A site whose target has any other type would break the invokeExact calls made by
                // the decoders.
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return candidate;
            }
            catch (final Error link) {
                throw link;
            }
            catch (final Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }
        
        static Object constant(final MethodHandle constantBootstrap, final Object... args) {
            try {
                // A constant bootstrap must take at least a Lookup as its first parameter;
                // otherwise it is rejected before being invoked.
                if (constantBootstrap.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                }
                if (constantBootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final Object result = constantBootstrap.invokeWithArguments(args);
                // Passing the result through an identity handle for the class in args[2] casts it
                // to that class, or throws if the value does not fit.
                return MethodHandles.identity((Class)args[2]).invoke(result);
            }
            catch (final Error link) {
                throw link;
            }
            catch (final Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }
        
        /**
         * A cause that is already a LinkageError is returned as is; otherwise the exception type
         * picks the error class.
         */
        static LinkageError failure(final ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }
            // IncompatibleClassChangeError is the default, replaced by IllegalAccessError,
            // NoSuchMethodError or NoSuchFieldError for the matching exception types.
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }
            // The new error keeps the underlying cause when there is one, or else the reflective
            // exception itself.
            result.initCause((error.getCause() == null) ? error : error.getCause());
            return result;
        }
        
        /**
         * Same unchecked pass-through as the outer rethrow, used by the decoders' catch blocks.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable error) throws T {
            throw (T)error;
        }
    }
}
