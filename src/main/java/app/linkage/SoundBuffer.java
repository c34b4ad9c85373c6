/*
 * Loads sampled audio from a classpath resource, URL, byte array, ByteBuffer or InputStream into a
 * SoundBuffer that holds a direct, native-ordered byte buffer, one of four format codes and an
 * integer sample rate. Every loader funnels into fromAudioStream, which picks the format code from
 * the channel count and sample size, reads all frames and hands them to toNativeBuffer; fromUrl,
 * fromBytes, fromBuffer and fromStream catch any exception, print its trace and return null. The
 * rest of the class is a linkage layer: bootstrap and linkCallSite bind dynamic call sites to
 * fields and methods found by resolveField and resolveMethod, which read packed long entries
 * through decodeEntry and share the resolvedCache and encodedNames tables. The decryptString
 * methods and the two bootstrap finders build their call site or handle once and keep it, or the
 * linkage error raised while building it, in CallSiteCache.cells.
 */
package app.linkage;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.lwjgl.LWJGLUtil;

/**
 * Holds one loaded sound; instances come only from the static loaders because the constructor is
 * private.
 */
public class SoundBuffer {
    /**
     * Samples per second, truncated from the float rate of the audio format, e.g. 44100.0 becomes
     * 44100.
     */
    public final int sampleRate;
    /**
     * Set in fromAudioStream: 4352 for mono 8-bit, 4353 for mono 16-bit, 4354 for stereo 8-bit and
     * 4355 for stereo 16-bit data.
     */
    public final int format;
    /**
     * Direct buffer in native byte order, rewound to position zero, with capacity equal to the
     * byte count computed from the frame length.
     */
    public final ByteBuffer data;
    /**
     * Per-index slot shared by resolveClass, resolveField and resolveMethod: a String means the
     * slot is not resolved yet, anything else is the resolved Class, Field or Method and is
     * returned as is. The index comes from the top bits of an entry, as decodeEntry computes it.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Decoded text per index, filled lazily by decodeEntry; a non-null slot means that index needs
     * no further decoding.
     */
    private static final String[] encodedNames = new String[5];
    static {
        // Fills the tables before any entry is resolved; an unfilled slot holds null, which
        // decodeEntry skips and every lookup would then return as its result.
        SoundBuffer.initTables();
    }

    /**
     * Keeps the given buffer without copying it; only fromAudioStream calls this.
     */
    private SoundBuffer(final ByteBuffer data, final int format, final int sampleRate) {
        this.data = data;
        this.format = format;
        this.sampleRate = sampleRate;
    }

    /**
     * Resolves a packed entry to a Field and stores it in the entry's slot, so later calls with
     * the same index return it without parsing. The decoded text holds the owner class entry in
     * base 36, the field name and the field type entry in base 36, separated by backspace
     * characters; e.g. "k\bsize\b3" names field size of the class at entry 20 with its type at
     * entry 3.
     */
    private static Field resolveField(final long entry) {
        final int idx = decodeEntry(entry);
        Object cached = SoundBuffer.resolvedCache[idx];
        if (cached instanceof String) {
            final String encoded = SoundBuffer.encodedNames[idx];
            final int sep1 = encoded.indexOf('\b');
            // Without a first separator indexOf returns -1 and substring throws
            // StringIndexOutOfBoundsException.
            final Class<?> owner = resolveClass(Long.parseLong(encoded.substring(0, sep1), 36));
            final int sep2 = encoded.indexOf('\b', sep1 + 1);
            final String fieldName = encoded.substring(sep1 + 1, sep2);
            final Class<?> fieldType = resolveClass(Long.parseLong(encoded.substring(sep2 + 1), 36));
            Class<?> current = owner;
            // At each level the declared fields come first, then every interface depth-first, then
            // the superclass; the first name-and-type match wins, so a field in a subclass hides
            // one with the same name and type further up.
            while (true) {
                final Field field = findDeclaredField(current, fieldName, fieldType);
                if (field != null) {
                    cached = field;
                    SoundBuffer.resolvedCache[idx] = cached;
                    return field;
                }
                final Class<?>[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Field field2 = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                        if (field2 != null) {
                            cached = field2;
                            SoundBuffer.resolvedCache[idx] = cached;
                            return field2;
                        }
                    }
                }
                // The walk stops only at java.lang.Object, matched by name; reaching it without a
                // match falls through to the exception below.
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                    // a type without superclass continues with the class stored for this fixed entry
                    current = resolveClass(216803354615601L);
                }
            }
            // The message reads like "NoSuchFieldException in a.B int count": owner, field type,
            // then field name.
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in " + owner.getName());
            sb.append(" ").append(fieldType.getName()).append(" ").append(fieldName);
            throw new RuntimeException(sb.toString());
        }
        return (Field)cached;
    }

    /**
     * Depth-first search of one type and its superinterfaces; types are compared by identity, so
     * int and Integer never match, and null comes back when no type declares the field.
     */
    private static Field findFieldInHierarchy(final Class<?> clazz, final String name, final Class<?> fieldType) {
        final Field field = findDeclaredField(clazz, name, fieldType);
        if (field != null) {
            return field;
        }
        final Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Field subField = findFieldInHierarchy(interfaces[i], name, fieldType);
                if (subField != null) {
                    return subField;
                }
            }
        }
        return null;
    }

    /**
     * Slot 1 starts resolved to the primitive int type with its name already present, so
     * decodeEntry returns at once for index 1 and resolveClass hands back Integer.TYPE without
     * Class.forName; the other four slots hold String values, which marks them for decoding on
     * first use.
     */
    private static void initTables() {
        SoundBuffer.resolvedCache[0] = "";
        SoundBuffer.resolvedCache[1] = Integer.TYPE;
        SoundBuffer.encodedNames[1] = "java/lang/Integer";
        SoundBuffer.resolvedCache[2] = "";
        SoundBuffer.resolvedCache[3] = "";
        SoundBuffer.resolvedCache[4] = "";
    }

    /**
     * After decodeEntry, a slot still holding a String is loaded with Class.forName and the Class
     * replaces the String, so later calls reuse it. Any failure such as ClassNotFoundException is
     * rethrown as a RuntimeException whose message is the original's toString, with no cause
     * attached.
     */
    private static Class<?> resolveClass(final long entry) {
        final int idx = decodeEntry(entry);
        Object cached = SoundBuffer.resolvedCache[idx];
        try {
            if (cached instanceof String) {
                cached = Class.forName(SoundBuffer.encodedNames[idx]);
                SoundBuffer.resolvedCache[idx] = cached;
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class<?>)cached;
    }

    /**
     * Method counterpart of findFieldInHierarchy: declared methods of the type, then each
     * superinterface recursively, first match returned, null if none.
     */
    private static Method findMethodInHierarchy(final Class<?> clazz, final String name, final Class<?> retClass, final int argc, final Class<?>[] argTypes) {
        final Method method = findDeclaredMethod(clazz, name, retClass, argc, argTypes);
        if (method != null) {
            return method;
        }
        final Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Method subMethod = findMethodInHierarchy(interfaces[i], name, retClass, argc, argTypes);
                if (subMethod != null) {
                    return subMethod;
                }
            }
        }
        return null;
    }

    /**
     * A missing resource gives a null URL; the exception fromUrl then meets in openStream is
     * caught there, so the result is null.
     */
    public static SoundBuffer fromResource(final String name) {
        return fromUrl(SoundBuffer.class.getClassLoader().getResource(name));
    }

    /**
     * Resolves an entry to a Method and caches it like resolveField. The decoded text is the owner
     * entry, the method name, then one base-36 type entry per parameter and the return type last,
     * every type followed by a backspace; e.g. "k\brun\b5\b1\b" has one parameter type at entry 5
     * and the return type at entry 1.
     */
    private static Method resolveMethod(final long entry) {
        final int idx = decodeEntry(entry);
        Object cached = SoundBuffer.resolvedCache[idx];
        if (cached instanceof String) {
            final String encoded = SoundBuffer.encodedNames[idx];
            final int sep1 = encoded.indexOf('\b');
            final Class<?> owner = resolveClass(Long.parseLong(encoded.substring(0, sep1), 36));
            final int sep2 = encoded.indexOf('\b', sep1 + 1);
            final String methodName = encoded.substring(sep1 + 1, sep2);
            // Starting at -1 and pre-incrementing makes the loop count one per separator after the
            // name; for "5\b1\b" it ends at 2.
            int numTypes = -1;
            int scan = sep2;
            do {
                ++numTypes;
                ++scan;
            } while ((scan = encoded.indexOf('\b', scan)) > -1);
            // the last listed type is the return type, the others are the parameters
            final int argCount = numTypes - 1;
            final Class<?>[] argTypes = new Class[argCount];
            Class<?> retClass = null;
            scan = sep2 + 1;
            // Every parsed type is written to retClass, so after the loop it holds the last one;
            // all earlier ones are also kept in argTypes.
            for (int j = 0; j < numTypes; ++j) {
                final int end = encoded.indexOf('\b', scan);
                retClass = resolveClass(Long.parseLong(encoded.substring(scan, end), 36));
                if (j < argCount) {
                    argTypes[j] = retClass;
                }
                scan = end + 1;
            }
            // First pass looks only at classes: declared methods of the owner and each superclass
            // up to java.lang.Object; a type with no superclass resolves the fixed entry and ends
            // this pass.
            Class<?> current = owner;
            while (true) {
                final Method method = findDeclaredMethod(current, methodName, retClass, argCount, argTypes);
                if (method != null) {
                    cached = method;
                    SoundBuffer.resolvedCache[idx] = cached;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                    resolveClass(216803354615601L);
                    break;
                }
            }
            // Second pass restarts at the owner and searches the interfaces of each class in the
            // chain, so a method declared in a class is always preferred over an interface method
            // with the same signature.
            current = owner;
            while (true) {
                final Class<?>[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Method method2 = findMethodInHierarchy(interfaces[i], methodName, retClass, argCount, argTypes);
                        if (method2 != null) {
                            cached = method2;
                            SoundBuffer.resolvedCache[idx] = cached;
                            return method2;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(216803354615601L);
                }
            }
            // The message reads like "NoSuchMethodException in a.B void run(int, long)".
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in " + owner.getName());
            sb.append(" ").append(retClass.getName()).append(" ").append(methodName).append('(');
            for (int i = 0; i < argCount; ++i) {
                sb.append(argTypes[i].getName());
                if (i + 1 < argCount) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)cached;
    }

    /**
     * The BufferedInputStream gives the stream mark and reset support, which AudioSystem's format
     * probing uses. Any Exception, including the RuntimeExceptions fromAudioStream throws for
     * unsupported channel counts or sample sizes, is logged with the URL appended and turned into
     * null.
     */
    public static SoundBuffer fromUrl(final URL url) {
        try {
            return fromAudioStream(AudioSystem.getAudioInputStream(new BufferedInputStream(url.openStream())));
        }
        catch (Exception ex) {
            LWJGLUtil.log(decryptString(437, 333300828703757L) + url);
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Matches exact name, identical return type, parameter count and each parameter class by
     * identity; overloads that differ in any type are skipped and the first method satisfying all
     * checks is returned.
     */
    private static Method findDeclaredMethod(final Class<?> clazz, final String name, final Class<?> retClass, final int argc, final Class<?>[] argTypes) {
        final Method[] methods = clazz.getDeclaredMethods();
        for (int i = 0; i < methods.length; ++i) {
            if (methods[i].getName().equals(name) && methods[i].getReturnType() == retClass) {
                final Class<?>[] mArgTypes = methods[i].getParameterTypes();
                if (mArgTypes.length == argc) {
                    int j = 0;
                    // j stops at the first mismatching parameter, so j equals argc only when all
                    // matched, including argc 0 where the loop never runs.
                    while (j < argc) {
                        if (mArgTypes[j] != argTypes[j]) {
                            break;
                        }
                        ++j;
                    }
                    if (j == argc) {
                        return methods[i];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Resets position to zero and limit to capacity so the sample data can be read again from the
     * start; the bytes themselves are unchanged.
     */
    public void clear() {
        this.data.clear();
    }

    /**
     * Bootstrap for dynamic call sites: creates a MutableCallSite whose first target gathers the
     * call's arguments into an Object[] and passes them, after lookup, site, name and type, to the
     * static handle from callSiteBootstrap, which has linkCallSite's parameter list. Any failure
     * while building is rethrown with the site name and type in the message.
     */
    private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        final MutableCallSite callSite = new MutableCallSite(type);
        try {
            final MethodHandle binder = callSiteBootstrap();
            final Object[] args = new Object[4];
            args[0] = lookup;
            args[1] = callSite;
            args[2] = name;
            args[3] = type;
            // asCollector gathers the site's parameterCount trailing arguments into one Object[];
            // e.g. a site of type (Object,long)void yields a handle taking the four fixed values
            // plus two loose arguments.
            final MethodHandle collector = binder.asCollector(Object[].class, type.parameterCount());
            // insertArguments binds the four fixed values, and explicitCastArguments adapts the
            // generic handle to the exact site type, which setTarget requires.
            final MethodHandle target = MethodHandles.explicitCastArguments(MethodHandles.insertArguments(collector, 0, args), type);
            callSite.setTarget(target);
        }
        catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
        return callSite;
    }

    /**
     * Builds the handle for one site from the first character of its name and the packed entry:
     * field tags resolve a Field and yield a getter or setter, every other tag resolves a Method.
     * Access checks use the lookup passed in, so members the calling class cannot reach fail here.
     */
    private static MethodHandle createHandle(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String name, final MethodType type, final long entry) {
        // the first character of the name selects the kind of member access
        final char tag = name.charAt(0);
        Method m = null;
        Field f = null;
        MethodHandle result = null;
        try {
            if (tag == 'e' || tag == '\u00c6' || tag == 'K' || tag == '\u00ca') {
                f = resolveField(entry);
                final Class<?> cl = f.getDeclaringClass();
                final String fieldName = f.getName();
                final Class<?> fieldType = f.getType();
                if (tag == 'e') {
                    result = lookup.findGetter(cl, fieldName, fieldType);
                }
                else if (tag == 'K') {
                    result = lookup.findSetter(cl, fieldName, fieldType);
                }
                else if (tag == '\u00c6') {
                    result = lookup.findStaticGetter(cl, fieldName, fieldType);
                }
                else {
                    result = lookup.findStaticSetter(cl, fieldName, fieldType);
                }
            }
            else {
                m = resolveMethod(entry);
                final Class<?> cl = m.getDeclaringClass();
                final String methodName = m.getName();
                final MethodType methodType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (tag == '\u00c7') {
                    result = lookup.findVirtual(cl, methodName, methodType);
                }
                else if (tag == 'o') {
                    result = lookup.findStatic(cl, methodName, methodType);
                }
                else {
                    result = lookup.findSpecial(cl, methodName, methodType, cl);
                }
            }
            // The site passes the entry as an extra trailing long; dropping that position lets the
            // member handle take the site's full argument list, e.g. a getter (Object)int becomes
            // (Object,long)int.
            return MethodHandles.dropArguments(result, type.parameterCount() - 1, Long.TYPE);
        }
        catch (Exception ex) {
            final StringBuilder sb = new StringBuilder();
            // The message holds the exception class, the member, or " null " when the failure came
            // before resolving one, and the exception text.
            sb.append(ex.getClass().getName()).append(" : ").append((f != null) ? f.toString() : ((m != null) ? m.toString() : " null ")).append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Runs on the first call through a site: takes the entry from the last argument, builds the
     * member handle, installs it cast to the site type so later calls go straight to the member,
     * then performs this first call with the gathered arguments. Any Throwable from linking or
     * from the member propagates unchanged through rethrow.
     */
    private static Object linkCallSite(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String name, final MethodType type, final Object[] params) {
        try {
            final long entry = (long)params[params.length - 1];
            final MethodHandle method = createHandle(lookup, callSite, name, type, entry);
            final MethodHandle castedMethod = MethodHandles.explicitCastArguments(method, type);
            callSite.setTarget(castedMethod);
            // asSpreader turns the array back into params.length positional arguments for the
            // uncast handle.
            return method.asSpreader(Object[].class, params.length).invoke(params);
        }
        catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Parses an in-memory audio file; any failure prints a stack trace and returns null, with no
     * log line as fromUrl and fromStream write.
     */
    public static SoundBuffer fromBytes(final byte[] bytes) {
        try {
            return fromAudioStream(AudioSystem.getAudioInputStream(new BufferedInputStream(new ByteArrayInputStream(bytes))));
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // Decodes the stored name for the entry's index once, with a six-part mask taken from the entry.
    private static int decodeEntry(final long entry) {
        // The index is the entry's bits above 45; e.g. an entry of 3L << 46 gives index 3. Indexes
        // outside 0..4 throw ArrayIndexOutOfBoundsException.
        final int idx = (int)(entry >>> 46);
        // Already decoded, or preset as index 1 is: nothing more to do.
        if (SoundBuffer.encodedNames[idx] != null) {
            return idx;
        }
        final Object cached = SoundBuffer.resolvedCache[idx];
        // A slot that is already resolved no longer holds the stored text, so the index is
        // returned as is.
        if (!(cached instanceof String)) {
            return idx;
        }
        // Six bits at positions 42 to 47 pick the decoder value, overlapping the index's low two
        // bits; selector 63, the only one not listed, takes the default.
        final int v = (int)(entry >>> 42 & 63L);
        int decoder = 0;
        switch (v) {
            case 0: {
                decoder = 30;
                break;
            }
            case 1: {
                decoder = 44;
                break;
            }
            case 2: {
                decoder = 26;
                break;
            }
            case 3: {
                decoder = 29;
                break;
            }
            case 4: {
                decoder = 41;
                break;
            }
            case 5: {
                decoder = 60;
                break;
            }
            case 6: {
                decoder = 54;
                break;
            }
            case 7: {
                decoder = 50;
                break;
            }
            case 8: {
                decoder = 62;
                break;
            }
            case 9: {
                decoder = 4;
                break;
            }
            case 10: {
                decoder = 22;
                break;
            }
            case 11: {
                decoder = 53;
                break;
            }
            case 12: {
                decoder = 25;
                break;
            }
            case 13: {
                decoder = 51;
                break;
            }
            case 14: {
                decoder = 37;
                break;
            }
            case 15: {
                decoder = 58;
                break;
            }
            case 16: {
                decoder = 57;
                break;
            }
            case 17: {
                decoder = 45;
                break;
            }
            case 18: {
                decoder = 52;
                break;
            }
            case 19: {
                decoder = 1;
                break;
            }
            case 20: {
                decoder = 61;
                break;
            }
            case 21: {
                decoder = 47;
                break;
            }
            case 22: {
                decoder = 34;
                break;
            }
            case 23: {
                decoder = 11;
                break;
            }
            case 24: {
                decoder = 24;
                break;
            }
            case 25: {
                decoder = 43;
                break;
            }
            case 26: {
                decoder = 39;
                break;
            }
            case 27: {
                decoder = 14;
                break;
            }
            case 28: {
                decoder = 17;
                break;
            }
            case 29: {
                decoder = 42;
                break;
            }
            case 30: {
                decoder = 18;
                break;
            }
            case 31: {
                decoder = 49;
                break;
            }
            case 32: {
                decoder = 59;
                break;
            }
            case 33: {
                decoder = 28;
                break;
            }
            case 34: {
                decoder = 55;
                break;
            }
            case 35: {
                decoder = 23;
                break;
            }
            case 36: {
                decoder = 8;
                break;
            }
            case 37: {
                decoder = 48;
                break;
            }
            case 38: {
                decoder = 5;
                break;
            }
            case 39: {
                decoder = 33;
                break;
            }
            case 40: {
                decoder = 27;
                break;
            }
            case 41: {
                decoder = 0;
                break;
            }
            case 42: {
                decoder = 32;
                break;
            }
            case 43: {
                decoder = 31;
                break;
            }
            case 44: {
                decoder = 12;
                break;
            }
            case 45: {
                decoder = 56;
                break;
            }
            case 46: {
                decoder = 15;
                break;
            }
            case 47: {
                decoder = 38;
                break;
            }
            case 48: {
                decoder = 63;
                break;
            }
            case 49: {
                decoder = 6;
                break;
            }
            case 50: {
                decoder = 16;
                break;
            }
            case 51: {
                decoder = 7;
                break;
            }
            case 52: {
                decoder = 9;
                break;
            }
            case 53: {
                decoder = 46;
                break;
            }
            case 54: {
                decoder = 21;
                break;
            }
            case 55: {
                decoder = 13;
                break;
            }
            case 56: {
                decoder = 10;
                break;
            }
            case 57: {
                decoder = 40;
                break;
            }
            case 58: {
                decoder = 20;
                break;
            }
            case 59: {
                decoder = 2;
                break;
            }
            case 60: {
                decoder = 35;
                break;
            }
            case 61: {
                decoder = 19;
                break;
            }
            case 62: {
                decoder = 3;
                break;
            }
            default: {
                decoder = 36;
                break;
            }
        }
        // Each of the six mask values is a seven-bit group of the entry's low 42 bits minus
        // decoder, wrapped into 0..127; mask[0] comes from bits 35 to 41 and mask[5] from bits 0
        // to 6, and a group of 10 with decoder 30 gives 10 - 30 + 128 = 108.
        final int[] mask = new int[6];
        for (int i = 0; i < mask.length; ++i) {
            mask[i] = (int)(entry >>> 7 * (5 - i) & 127L) - decoder;
            if (mask[i] < 0) {
                mask[i] += 128;
            }
        }
        final char[] raw = ((String)cached).toCharArray();
        // Characters are XORed with the mask in a repeating cycle of six; e.g. key 3 turns 'a'
        // (97) into 'b' (98). A zero key ends the loop and leaves the remaining characters as
        // stored.
        for (int j = 0; j < raw.length; ++j) {
            final int key = mask[j % mask.length];
            if (key == 0) {
                break;
            }
            raw[j] ^= (char)key;
        }
        // Storing the result makes the early return above take every later call for this index.
        SoundBuffer.encodedNames[idx] = new String(raw);
        return idx;
    }

    /**
     * A heap buffer hands over its whole backing array, regardless of position, limit or array
     * offset. Otherwise capacity bytes are read with a relative get, which advances the buffer's
     * position and throws BufferUnderflowException when fewer remain, caught below as null.
     */
    public static SoundBuffer fromBuffer(final ByteBuffer buffer) {
        try {
            byte[] raw = null;
            if (buffer.hasArray()) {
                raw = buffer.array();
            }
            else {
                raw = new byte[buffer.capacity()];
                buffer.get(raw);
            }
            return fromBytes(raw);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Copies little-endian PCM into a new direct buffer in the platform's byte order. 8-bit data
     * is copied byte by byte; 16-bit data is read as little-endian shorts and written as native
     * shorts, so bytes 0x34 0x12 become the value 0x1234, stored as 0x12 0x34 on a big-endian
     * machine. In 16-bit mode an odd trailing byte is not copied, since the short views cover
     * length / 2 elements.
     */
    private static ByteBuffer toNativeBuffer(final byte[] raw, final boolean is16Bits) {
        final ByteBuffer buffer = ByteBuffer.allocateDirect(raw.length);
        buffer.order(ByteOrder.nativeOrder());
        final ByteBuffer audioBuffer = ByteBuffer.wrap(raw);
        audioBuffer.order(ByteOrder.LITTLE_ENDIAN);
        if (!is16Bits) {
            while (audioBuffer.hasRemaining()) {
                buffer.put(audioBuffer.get());
            }
        }
        else {
            // The short views share content with their byte buffers, so writing through newBuffer
            // fills buffer while buffer's own position stays at zero.
            final ShortBuffer newBuffer = buffer.asShortBuffer();
            final ShortBuffer oldBuffer = audioBuffer.asShortBuffer();
            while (oldBuffer.hasRemaining()) {
                newBuffer.put(oldBuffer.get());
            }
        }
        // Readers expect position zero; the 8-bit path has advanced it to the end.
        buffer.rewind();
        return buffer;
    }

    /**
     * Passes the stream to AudioSystem unwrapped, so it must itself offer whatever mark and reset
     * support format probing needs; on failure a fixed message is logged, the trace printed and
     * null returned.
     */
    public static SoundBuffer fromStream(final InputStream stream) {
        try {
            return fromAudioStream(AudioSystem.getAudioInputStream(stream));
        }
        catch (Exception ex) {
            LWJGLUtil.log(decryptString1(438, 333300828703757L));
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Only the class's own declared fields are seen; inherited ones are reached by the hierarchy
     * walks that call this.
     */
    private static Field findDeclaredField(final Class<?> clazz, final String name, final Class<?> fieldType) {
        final Field[] fields = clazz.getDeclaredFields();
        for (int i = 0; i < fields.length; ++i) {
            if (fields[i].getName().equals(name) && fields[i].getType() == fieldType) {
                return fields[i];
            }
        }
        return null;
    }

    /**
     * Reads an entire audio stream into a SoundBuffer. Only one or two channels with 8- or 16-bit
     * samples are accepted; other formats, e.g. 24-bit mono, throw a RuntimeException before any
     * data is read, and an I/O error while reading returns null.
     */
    public static SoundBuffer fromAudioStream(final AudioInputStream stream) {
        final AudioFormat format = stream.getFormat();
        int alFormat = 0;
        if (format.getChannels() == 1) {
            if (format.getSampleSizeInBits() == 8) {
                alFormat = 4352;
            }
            else {
                if (format.getSampleSizeInBits() != 16) {
                    throw new RuntimeException(decryptString2(439, 333300828703757L));
                }
                alFormat = 4353;
            }
        }
        else {
            // Channel counts other than one or two, such as six, are rejected here.
            if (format.getChannels() != 2) {
                throw new RuntimeException(decryptString3(441, 333300828703757L));
            }
            if (format.getSampleSizeInBits() == 8) {
                alFormat = 4354;
            }
            else {
                if (format.getSampleSizeInBits() != 16) {
                    throw new RuntimeException(decryptString4(440, 333300828703757L));
                }
                alFormat = 4355;
            }
        }
        // Sized for all frames: 1000 frames of stereo 16-bit audio give 1000 * 2 * 16 / 8 = 4000
        // bytes.
        final byte[] raw = new byte[(int)stream.getFrameLength() * format.getChannels() * format.getSampleSizeInBits() / 8];
        try {
            int offset = 0;
            int read;
            // Reads into the remaining space until the array is full or the stream returns -1; a
            // stream shorter than its frame length leaves trailing zero bytes.
            for (; (read = stream.read(raw, offset, raw.length - offset)) != -1 && offset < raw.length; offset += read) {
            }
        }
        catch (IOException ex) {
            return null;
        }
        // Only 16-bit samples need reordering; 8-bit samples are single bytes.
        final ByteBuffer buffer = toNativeBuffer(raw, format.getSampleSizeInBits() == 16);
        final SoundBuffer result = new SoundBuffer(buffer, alFormat, (int)format.getSampleRate());
        // The samples are already copied, so a failure while closing is ignored.
        try {
            stream.close();
        }
        catch (IOException ex) {}
        return result;
    }

    /**
     * Throws any Throwable without wrapping: the cast to T is erased at run time, so checked
     * exceptions leave methods that do not declare them. The RuntimeException return type lets
     * callers write throw rethrow(x); it never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable x) throws T {
        throw (T)x;
    }

    /**
     * Returns the String produced by the call site kept in cell 0, built on first use from
     * stringBootstrap's handle with the (int,long)String type; id and entry go straight to the
     * site's target. A LinkageError while building, BootstrapMethodError included, is kept too, so
     * every later call rethrows it from get.
     */
    private static String decryptString(final int id, final long entry) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        MethodHandle boot = null;
        if (cache == null) {
            try {
                boot = stringBootstrap();
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final String caller = "";
                final MethodType mt = stringSignature();
                // keep stores only into an empty cell, so racing threads all end up using
                // whichever site was stored first.
                cache = CallSiteCache.keep(0, CallSiteCache.site(boot, lookup, caller, mt), null);
            }
            catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs exactly (int,long)String at the call; the cast and primitive
            // arguments give that shape, which site checked against the target type.
            return (String)((CallSite)cache.get()).getTarget().invokeExact(id, entry);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Finds, once, a static method of this class whose name is held in caller and whose type is
     * bootstrapSignature, caching it in cell 1. A reflective failure is turned into a matching
     * LinkageError by failure and kept, so each caller gets that same error.
     */
    private static MethodHandle stringBootstrap() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final String caller = "";
                final MethodType bsm = bootstrapSignature();
                cache = CallSiteCache.keep(1, lookup.findStatic(SoundBuffer.class, caller, bsm), null);
            }
            catch (ReflectiveOperationException e) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            }
            catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)cache.get();
    }

    /**
     * The (Lookup, String, MethodType) to CallSite shape of an invokedynamic bootstrap method.
     */
    private static MethodType bootstrapSignature() {
        final Class<?>[] array = new Class[3];
        array[0] = MethodHandles.Lookup.class;
        array[1] = String.class;
        array[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, array);
    }

    /**
     * Type of the sites that all five decryptString methods invoke.
     */
    private static MethodType stringSignature() {
        final Class<?>[] array = new Class[2];
        array[0] = Integer.TYPE;
        array[1] = Long.TYPE;
        return MethodType.methodType(String.class, array);
    }

    /**
     * Counterpart of stringBootstrap for cell 2, looking up the static handle that bootstrap
     * installs behind each new call site.
     */
    private static MethodHandle callSiteBootstrap() {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final String caller = "";
                final MethodType bsm = callSiteSignature();
                cache = CallSiteCache.keep(2, lookup.findStatic(SoundBuffer.class, caller, bsm), null);
            }
            catch (ReflectiveOperationException e) {
                cache = CallSiteCache.keep(2, null, CallSiteCache.failure(e));
            }
            catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)cache.get();
    }

    /**
     * Same parameter list and return type as linkCallSite.
     */
    private static MethodType callSiteSignature() {
        final Class<?>[] array = new Class[5];
        array[0] = MethodHandles.Lookup.class;
        array[1] = MutableCallSite.class;
        array[2] = String.class;
        array[3] = MethodType.class;
        array[4] = Object[].class;
        return MethodType.methodType(Object.class, array);
    }

    /**
     * Same as decryptString but with its own site in cell 3; fromStream uses it for its failure
     * message.
     */
    private static String decryptString1(final int id, final long entry) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        MethodHandle boot = null;
        if (cache == null) {
            try {
                boot = stringBootstrap();
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final String caller = "";
                final MethodType mt = stringSignature();
                cache = CallSiteCache.keep(3, CallSiteCache.site(boot, lookup, caller, mt), null);
            }
            catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(id, entry);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same as decryptString with its own site in cell 4; fromAudioStream uses it when mono data
     * has an unsupported sample size.
     */
    private static String decryptString2(final int id, final long entry) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        MethodHandle boot = null;
        if (cache == null) {
            try {
                boot = stringBootstrap();
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final String caller = "";
                final MethodType mt = stringSignature();
                cache = CallSiteCache.keep(4, CallSiteCache.site(boot, lookup, caller, mt), null);
            }
            catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(id, entry);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same as decryptString with its own site in cell 5, used for an unsupported channel count.
     */
    private static String decryptString3(final int id, final long entry) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        MethodHandle boot = null;
        if (cache == null) {
            try {
                boot = stringBootstrap();
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final String caller = "";
                final MethodType mt = stringSignature();
                cache = CallSiteCache.keep(5, CallSiteCache.site(boot, lookup, caller, mt), null);
            }
            catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(id, entry);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same as decryptString with its own site in cell 6, used when stereo data has an unsupported
     * sample size.
     */
    private static String decryptString4(final int id, final long entry) {
        CallSiteCache cache = CallSiteCache.cells.get(6);
        MethodHandle boot = null;
        if (cache == null) {
            try {
                boot = stringBootstrap();
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final String caller = "";
                final MethodType mt = stringSignature();
                cache = CallSiteCache.keep(6, CallSiteCache.site(boot, lookup, caller, mt), null);
            }
            catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(6, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(id, entry);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * One write-once cache entry holding either a built value or the LinkageError raised while
     * building it.
     */
    private static final class CallSiteCache
    {
        final LinkageError error;
        final Object value;
        /**
         * Seven cells: 0 and 3 to 6 hold the string call sites, 1 and 2 the two bootstrap handles.
         */
        static final AtomicReferenceArray<CallSiteCache> cells;
        
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T)thrown;
        }
        
        /**
         * Maps a reflective failure to a LinkageError: a LinkageError cause is returned as is;
         * otherwise IllegalAccessException gives IllegalAccessError, NoSuchMethodException
         * NoSuchMethodError, NoSuchFieldException NoSuchFieldError, and anything else
         * IncompatibleClassChangeError, with the original cause, or the exception itself,
         * attached.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        CallSiteCache(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * Runs a bootstrap handle whose first parameter is a Lookup and passes its result through
         * an identity handle for the Class in arguments[2], which casts it to that class. Errors
         * pass unchanged; other throwables are wrapped in BootstrapMethodError.
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }
        
        /**
         * Rethrows the stored error on each call, so a failed build is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        static {
            cells = new AtomicReferenceArray<CallSiteCache>(7);
        }
        
        /**
         * Runs the bootstrap with lookup, name and type; a result that is not a CallSite, or whose
         * target type differs from the requested MethodType in arguments[2], is rejected and ends
         * up wrapped in BootstrapMethodError, while Errors pass unchanged.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }
        
        /**
         * compareAndSet from null keeps the first entry ever stored for a cell; reading the cell
         * back returns that winner to every caller.
         */
        static CallSiteCache keep(final int cell, final Object value, final LinkageError error) {
            CallSiteCache.cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return CallSiteCache.cells.get(cell);
        }
    }
}
