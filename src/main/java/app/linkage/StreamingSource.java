/*
 * Streams PCM audio from a named resource or a URL into one OpenAL source through a ring of three
 * buffers, and also holds a static layer that links call sites to fields and methods found by
 * encoded keys. replay reopens the stream, empties the source, then fills, queues and plays all
 * three buffers; a caller then polls refillQueue to recycle processed buffers, adding their length
 * in seconds to consumedTime so getPosition can report the playing time. prebuffer skips ahead by
 * reading and discarding data before playback starts. On the linking side, bootstrap gives each
 * call site a first target shaped like dispatch, which decodes a key into a cached Class, Field or
 * Method, builds a MethodHandle and relinks the site. The resolvedCache and decodedNames arrays
 * are shared by every lookup, and the CallLinkage cells keep each one-time link or its error.
 */
package app.linkage;

import java.io.IOException;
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
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.OpenALException;

public class StreamingSource {
    /**
     * Size in bytes of each chunk read from the stream and handed to one OpenAL buffer; readBuffer
     * and pcmBuffer are both this size, so a single read always fits.
     */
    private static final int BUFFER_SIZE = 81920;
    public static final int BUFFER_COUNT = 3;
    /**
     * Per slot, either a String not yet resolved or the Class, Field or Method it resolved to; the
     * resolvers overwrite the slot on first success so later lookups return it directly.
     */
    private static final Object[] resolvedCache;
    /**
     * Decoded spec strings, filled lazily by decodeKey; a non-null entry means the slot has
     * already been decoded.
     */
    private static final String[] decodedNames = new String[5];
    private byte[] readBuffer = new byte[81920];
    private IntBuffer bufferIds;
    /**
     * Native-memory copy of readBuffer that is passed to alBufferData and reused for every fill.
     */
    private ByteBuffer pcmBuffer = BufferUtils.createByteBuffer(BUFFER_SIZE);
    /**
     * One-slot buffer that receives the id of each buffer unqueued in refillQueue; the same slot
     * is queued back after refilling.
     */
    private IntBuffer unqueuedIds = BufferUtils.createIntBuffer(1);
    private int sourceId;
    /**
     * Buffers still cycling; refillQueue takes one away each time a refill fails and marks the
     * stream ended at zero.
     */
    private int queuedCount;
    private boolean looping;
    /**
     * Starts true so refillQueue does nothing until replay has opened a stream.
     */
    private boolean ended = true;
    private PcmStream stream;
    private String sourceName;
    private URL sourceUrl;
    private float pitch;
    /**
     * Seconds of audio held in buffers already unqueued since the stream was last opened.
     */
    private float consumedTime;

    static {
        resolvedCache = new Object[5];
        initNames();
    }

    private static void initNames() {
        resolvedCache[0] = "";
        // Slot 1 is stored already resolved, with its name already filled in, so decodeKey returns
        // early for it and resolveClass hands back the cached class; the other slots stay Strings
        // until first use.
        resolvedCache[1] = int.class; decodedNames[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    public StreamingSource(int sourceId, String name) {
        this.sourceId = sourceId;
        this.sourceName = name;
        // One id per BUFFER_COUNT; the constructors only create the buffers, and nothing is read
        // until replay opens the stream.
        bufferIds = BufferUtils.createIntBuffer(3);
        AL10.alGenBuffers(bufferIds);
    }

    public StreamingSource(int sourceId, URL url) {
        this.sourceId = sourceId;
        this.sourceUrl = url;
        bufferIds = BufferUtils.createIntBuffer(3);
        AL10.alGenBuffers(bufferIds);
    }

    private void startPlayback() {
        // 4103 is OpenAL's looping property, turned off because looping is done by reopening the
        // stream in fillBuffer; with it on, the three queued buffers would repeat on their own.
        AL10.alSourcei(sourceId, 4103, 0);
        AL10.alSourcef(sourceId, 4099, pitch);
        // All three count as queued even if a fill fails on a short stream; each later failed
        // refill takes one away.
        queuedCount = 3;
        for (int i = 0; i < 3; ++i) {
            fillBuffer(bufferIds.get(i));
        }
        AL10.alSourceQueueBuffers(sourceId, bufferIds);
        AL10.alSourcePlay(sourceId);
    }

    private static Field resolveField(long v) {
        // decodeKey decodes the spec into decodedNames on first use and returns the slot; a cached
        // Field skips all parsing.
        int index = decodeKey(v);
        Object cached = resolvedCache[index];
        if (cached instanceof String) {
            // spec: owner key, field name and type key separated by '\b', keys in base 36
            String spec = decodedNames[index];
            
            int pos0 = spec.indexOf((char)0x8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, pos0), 36));
            int pos1 = spec.indexOf((char)0x8, pos0 + 1);
            String name = spec.substring(pos0 + 1, pos1);
            Class type = resolveClass(Long.parseLong(spec.substring(pos1 + 1), 36));
            Class temp = owner;

            // Searches the owner, then each of its interface trees, then each superclass in turn,
            // so the nearest declaring type wins; the first hit is cached.
            for (;;) {
                Field result = findDeclaredField(temp, name, type);
                    
                if (result != null) {
                    resolvedCache[index] = result;
                    return result;
                }

                Class[] ifaces = temp.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; ++i) {
                        result = findFieldRecursive(ifaces[i], name, type);

                        if (result != null) {
                            resolvedCache[index] = result;
                            return result;
                        }
                    }
                }

                // Stops once java.lang.Object has been searched; leaving the loop means no match
                // and leads to the throw below.
                if (temp.getName().equals("java.lang.Object")) break;
                temp = temp.getSuperclass();
                // When getSuperclass returns null, as for an interface owner, the walk goes on
                // from a class resolved from a fixed key.
                if (temp == null) temp = resolveClass(222330653903634L);
            }
            
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(owner.getName())
            .append(' ').append(type.getName()).append(' ').append(name);
            throw new RuntimeException(sb.toString());
        }
        return (Field)cached;

    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    /**
     * Reads up to 81920 bytes and uploads them as 16-bit PCM; returns true when the buffer holds
     * new data and may be queued, false at the end of a non-looping stream or on error.
     */
    public boolean fillBuffer(int bufferId) {
        try {
            int read = stream.read(readBuffer);
            if (read != -1) {
                pcmBuffer.clear();
                pcmBuffer.put(readBuffer, 0, read);
                pcmBuffer.flip();
                // 4355 and 4353 are OpenAL's 16-bit stereo and mono formats; any channel count
                // above one is sent as stereo.
                int format = (stream.getChannels() > 1) ? 4355 : 4353;
                try {
                    AL10.alBufferData(bufferId, format, pcmBuffer, stream.getSampleRate());
                }
                catch (OpenALException e) {
                    // On a rejected upload the buffer id, format, byte count and sample rate are
                    // logged, and false keeps refillQueue from queueing this buffer again.
                    ErrorLog.error(decodeString0(720, 283930756043469L) + bufferId + decodeString1(721, 283930756043469L) + format + decodeString2(722, 283930756043469L) + read + decodeString3(723, 283930756043469L) + stream.getSampleRate(), e);
                    return false;
                }
                return true;
            }
            // At the end of the stream with looping on, the stream is reopened from the start and
            // this same buffer is filled from it, so the loop has no gap.
            if (looping) {
                closeStream();
                fillBuffer(bufferId);
                return true;
            }
            // Without looping the stream is marked ended and the buffer is left unfilled.
            ended = true;
            return false;
        }
        catch (IOException e2) {
            ErrorLog.logException(e2);
            return false;
        }
    }

    /**
     * Moves playback to targetTime seconds by reading and discarding stream data, then starts from
     * there; a target behind the current position reopens the stream first. The stream must
     * already be open.
     */
    public boolean prebuffer(float targetTime) {
        try {
            if (getPosition() > targetTime) {
                closeStream();
            }
            float conv = stream.getSampleRate();
            float multiplier;
            if (stream.getChannels() > 1) {
                // Bytes per sample frame for 16-bit audio: 4 for stereo and 2 for mono, matching
                // the formats fillBuffer picks.
                multiplier = 4.0f;
            }
            else {
                multiplier = 2.0f;
            }
            while (consumedTime < targetTime) {
                int read = stream.read(readBuffer);
                if (read != -1) {
                    // Each read adds its length in seconds, e.g. 81920 bytes of stereo at 44100 Hz
                    // is 81920 / 4 / 44100, about 0.464 s; the loop may pass the target by up to
                    // one read.
                    consumedTime += read / multiplier / conv;
                } else {
                    // Running out before the target returns false without starting playback; with
                    // looping on, the stream is reopened so a later call can try again.
                    if (looping) {
                        closeStream();
                    } else {
                        ended = true;
                    }
                    return false;
                }
            }
			startPlayback();
            return true;
        }
        catch (IOException e) {
            ErrorLog.logException(e);
            return false;
        }
    }

    /**
     * Loads the class named by the decoded spec with Class.forName on first use and caches it; any
     * failure becomes a RuntimeException carrying the first exception's text.
     */
    private static Class resolveClass(long v) {
        Class result = null;
        int index = decodeKey(v);
        Object cached = resolvedCache[index];
        try {
            if (cached instanceof String) {
                result = Class.forName(decodedNames[index]);
                resolvedCache[index] = result;
                return result;
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        result = (Class)cached;
        return result;
    }

    public float getPosition() {
        // 4132 is OpenAL's seconds offset, counted within the source's current queue, so the time
        // of buffers already unqueued is added from consumedTime.
        return consumedTime + AL10.alGetSourcef(sourceId, 4132);
    }

    /**
     * Depth-first search of a type and all its superinterfaces for a field declared with exactly
     * this name and type; null if none.
     */
    private static Field findFieldRecursive(Class owner, String name, Class type) {
        Field result = findDeclaredField(owner, name, type);
        
        if (result != null) return result;

        Class[] ifaces = owner.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; ++i) {
                result = findFieldRecursive(ifaces[i], name, type);

                if (result != null) return result;
            }
        }
        
        return null;
    }
	
	/**
	 * Same depth-first interface search as findFieldRecursive, for a method matching name, return
	 * type and parameters exactly.
	 */
	private static Method findMethodRecursive(Class owner, String name, Class returnType, int len, Class[] params) {
        Method result = findDeclaredMethod(owner, name, returnType, len, params);
        
        if (result != null) return result;

        Class[] ifaces = owner.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; ++i) {
                result = findMethodRecursive(ifaces[i], name, returnType, len, params);

                if (result != null) return result;
            }
        }
        
        return null;
    }

    public boolean isEnded() {
        return ended;
    }

    public String getSourceName() {
        // A URL source reports its URL text; otherwise the resource name given to the constructor.
        if (sourceUrl == null) return sourceName;
        return sourceUrl.toString();
    }

    /**
     * Reopens rather than only closing: the old stream is closed, a fresh one is opened from the
     * URL or the named resource, and consumedTime is reset, so reading starts again at the
     * beginning.
     */
    private void closeStream() throws IOException {
        if (stream != null) {
            stream.close();
        }
        stream = new PcmStream(sourceUrl != null ? sourceUrl.openStream() : ResourceRegistry.getResourceStream(sourceName));
        consumedTime = 0.0f;
    }

    private static Method resolveMethod(long v) {
        int index = decodeKey(v);
        Object cached = resolvedCache[index];
        if (cached instanceof String) {
            // spec: owner key, method name, parameter keys and return type key separated by '\b', keys in base 36
            String spec = decodedNames[index];

            int pos0 = spec.indexOf((char)0x8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, pos0), 36));
            int pos1 = spec.indexOf((char)0x8, pos0 + 1);
            String name = spec.substring(pos0 + 1, pos1);
            Class returnType = null;
            // Counts separators after the name, which equals the number of type keys because the
            // spec must end with a separator; e.g. owner\bname\bA\bR\b gives plen 2, one parameter
            // A and return type R.
            int plen = -1;
            int pos2 = pos1;
            do {
                plen++;
            } while ((pos2 = spec.indexOf((char)0x8, pos2 + 1)) > -1);
            Class[] params = new Class[plen - 1];
            // Each key is resolved into returnType in turn and all but the last are also stored as
            // parameters, so returnType ends up holding the final key; without the trailing
            // separator the last indexOf gives -1 and substring throws.
            for (int i = 0, loc = pos1 + 1; i < plen; ++i) {
                pos2 = spec.indexOf((char)0x8, loc);
                returnType = resolveClass(Long.parseLong(spec.substring(loc, pos2), 36));
                if (i < plen - 1) params[i] = returnType;
                loc = pos2 + 1;
            }
            
            Class temp = owner;
            // First pass: declared methods of the owner and each superclass, up to and including
            // java.lang.Object.
            for (;;) {
                Method result = findDeclaredMethod(temp, name, returnType, plen - 1, params);
                    
                if (result != null) {
                    resolvedCache[index] = result;
                    return result;
                }
                
                if (temp.getName().equals("java.lang.Object")) break;
                temp = temp.getSuperclass();
                // An owner with no superclass ends this pass after resolving the fixed-key class;
                // the interface pass below still starts from the owner.
                if (temp == null) {
                    resolveClass(222330653903634L);
                    break;
                }
            }
            
            temp = owner;
            // Second pass: the interface trees of the owner and each superclass, searched depth
            // first; a declared match in any superclass is therefore preferred over one from an
            // interface.
            for (;;) {
                Class[] ifaces = temp.getInterfaces();
                if (ifaces != null)
                for (int i = 0; i < ifaces.length; ++i) {
                    Method result = findMethodRecursive(ifaces[i], name, returnType, plen - 1, params);

                    if (result != null) {
                        resolvedCache[index] = result;
                        return result;
                    }
                }

                if (temp.getName().equals("java.lang.Object")) break;
                temp = temp.getSuperclass();
                if (temp == null) temp = resolveClass(222330653903634L);
            }

            
            // No match anywhere: the message lists owner, return type, name and parameter types
            // before the throw.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName())
            .append(' ').append(returnType.getName()).append(' ').append(name)
            .append('(');
            for (int i = 0; i < plen - 1; ++i) {
                sb.append(params[i].getName());
                if (i + 1 < plen - 1) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)cached;

    }

    /**
     * Matches name, return type and each parameter type by identity over the first len entries of
     * params; only the type's own declared methods are examined, inherited ones being left to the
     * callers' walks.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int len, Class[] params) {
        Method[] methods = owner.getDeclaredMethods();
        for (Method m : methods) {
            if (!m.getName().equals(name) || m.getReturnType() != returnType) continue;
            Class[] mParams = m.getParameterTypes();
            if (mParams.length != len) continue;
            boolean hit = true;
            for (int i = 0; i < len; ++i) {
                if (mParams[i] != params[i]) {
                    hit = false;
                    break;
                }
            }
            if (hit) return m;
        }
        return null;
    }
      
    /**
     * Creates a relinkable call site whose first target packs all call arguments into one Object[]
     * and prepends lookup, the site itself, name and type, giving invokeType's five parameters;
     * explicitCastArguments adapts the Object result to the site's type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite result = new MutableCallSite(type);
        try {
            result.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, result, name, type), type));
        }
        catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }

        return result;
    }

    /**
     * Runs on a site's first call: the trailing argument must be a Long key, which resolveHandle
     * turns into a member handle. The site is relinked to that handle so later calls skip this
     * path, and this call is finished by spreading args into it; any throwable is rethrown
     * unchanged.
     */
    private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] args) {
        try {
        MethodHandle result = resolveHandle(lookup, callSite, name, type, ((Long)args[args.length - 1]).longValue());

        
        callSite.setTarget(MethodHandles.explicitCastArguments(result, type));
        return result.asSpreader(Object[].class, args.length).invoke(args);
            
        } catch (Throwable t) { throw rethrow(t); }
        
    }

    // the first character of the call site name selects the kind of member handle
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long key) {
        MethodHandle result = null;
        char op = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
        // These four site-name characters select field access, as getter, setter, static getter
        // and static setter in that order; every other character selects a method.
        if (op == 0xfc || op == 0x62 || op == 0x6f || op == 0xc9) {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String fname = field.getName();
            Class fieldType = field.getType();

            if (op == 0xfc) {
                result = lookup.findGetter(owner, fname, fieldType);
            } else if (op == 0x62) {
                result = lookup.findSetter(owner, fname, fieldType);
            } else if (op == 0x6f) {
                result = lookup.findStaticGetter(owner, fname, fieldType);
            } else {
                result = lookup.findStaticSetter(owner, fname, fieldType);
            }
        } else {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String mname = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                
            // 0xd0 gives a virtual call and 0xc7 a static one; any other character gives a
            // special, non-virtual call with the declaring class as caller.
            if (op == 0xd0) {
                result = lookup.findVirtual(owner, mname, methodType);
            } else if (op == 0xc7) {
                result = lookup.findStatic(owner, mname, methodType);
            } else {
                result = lookup.findSpecial(owner, mname, methodType, owner);
            }
        }
        // The site's last parameter is the long key; dropping a long there lets the member handle
        // accept the key and ignore it, so its type lines up with the site.
        return MethodHandles.dropArguments(result, type.parameterCount() - 1, long.class);
        }
        catch (Exception e) {
            // Reports the exception with the field or method being resolved, or " null " when the
            // key itself could not be resolved.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
	
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Restarts from the beginning: the stream is reopened before the source is stopped and
     * emptied, and ended is cleared so refillQueue works again. An IOException from opening the
     * stream reaches the caller.
     */
    public void replay(boolean loop) throws IOException {
        looping = loop;
        closeStream();
        ended = false;
        AL10.alSourceStop(sourceId);
        unqueueAll();
        startPlayback();
    }

    /**
     * Meant to be polled during playback; once ended is set, buffers already queued still play but
     * none are recycled.
     */
    public void refillQueue() {
        if (ended) return;
        float conv = stream.getSampleRate();
        float multiplier;
        if (stream.getChannels() > 1) {
            multiplier = 4.0f;
        }
        else {
            multiplier = 2.0f;
        }
        // 4118 is OpenAL's count of processed buffers; each one is unqueued, timed, refilled and
        // queued again.
        int processed = AL10.alGetSourcei(sourceId, 4118);
        while (processed > 0) {
            unqueuedIds.clear();
            AL10.alSourceUnqueueBuffers(sourceId, unqueuedIds);
            int unqueuedId = unqueuedIds.get(0);
            int size = AL10.alGetBufferi(unqueuedId, 8196);
            // 8196 is the buffer's size in bytes, e.g. a full 81920-byte mono buffer at 22050 Hz
            // adds 81920 / 2 / 22050, about 1.86 s.
            consumedTime += size / multiplier / conv;
            if (fillBuffer(unqueuedId)) {
                AL10.alSourceQueueBuffers(sourceId, unqueuedIds);
            }
            else {
                // A buffer that could not be refilled stays out of the queue; once all three are
                // out, the stream is ended.
                --queuedCount;
                if (queuedCount == 0) {
                    ended = true;
                }
            }
            --processed;
        }
        // 4112 is the source state and 4114 means playing; in any other state, such as stopped
        // after the queue ran dry, the source is played again.
        if (AL10.alGetSourcei(sourceId, 4112) != 4114) {
            AL10.alSourcePlay(sourceId);
        }
    }

    // decrypts the name stored at the key's index on first use and caches it
    private static int decodeKey(long key) {
        // The top bits of the key pick the slot, so the key shifted right by 46 must be 0 to 4; a
        // slot already decoded, or holding a resolved object, is returned as is.
        int index = (int)(key >>> 46);
        if (decodedNames[index] != null) return index;
        Object value = resolvedCache[index];
        if (!(value instanceof String)) return index;
        
        int k = 0;
        // Bits 42 to 47 pick an offset k from a fixed 64-entry table.
        switch ((int)(key >>> 42 & 63)) {
        case 0:
            k = 52;
            break;
        case 1:
            k = 61;
            break;
        case 2:
            k = 1;
            break;
        case 3:
            k = 38;
            break;
        case 4:
            k = 40;
            break;
        case 5:
            k = 32;
            break;
        case 6:
            k = 22;
            break;
        case 7:
            k = 50;
            break;
        case 8:
            k = 34;
            break;
        case 9:
            k = 8;
            break;
        case 10:
            k = 55;
            break;
        case 11:
            k = 12;
            break;
        case 12:
            k = 37;
            break;
        case 13:
            k = 58;
            break;
        case 14:
            k = 30;
            break;
        case 15:
            k = 20;
            break;
        case 16:
            k = 27;
            break;
        case 17:
            k = 39;
            break;
        case 18:
            k = 33;
            break;
        case 19:
            k = 54;
            break;
        case 20:
            k = 31;
            break;
        case 21:
            k = 6;
            break;
        case 22:
            k = 15;
            break;
        case 23:
            k = 14;
            break;
        case 24:
            k = 25;
            break;
        case 25:
            k = 51;
            break;
        case 26:
            k = 3;
            break;
        case 27:
            k = 10;
            break;
        case 28:
            k = 16;
            break;
        case 29:
            k = 21;
            break;
        case 30:
            k = 26;
            break;
        case 31:
            k = 13;
            break;
        case 32:
            k = 45;
            break;
        case 33:
            k = 0;
            break;
        case 34:
            k = 53;
            break;
        case 35:
            k = 48;
            break;
        case 36:
            k = 60;
            break;
        case 37:
            k = 17;
            break;
        case 38:
            k = 5;
            break;
        case 39:
            k = 59;
            break;
        case 40:
            k = 57;
            break;
        case 41:
            k = 28;
            break;
        case 42:
            k = 11;
            break;
        case 43:
            k = 9;
            break;
        case 44:
            k = 7;
            break;
        case 45:
            k = 63;
            break;
        case 46:
            k = 36;
            break;
        case 47:
            k = 44;
            break;
        case 48:
            k = 62;
            break;
        case 49:
            k = 46;
            break;
        case 50:
            k = 23;
            break;
        case 51:
            k = 49;
            break;
        case 52:
            k = 19;
            break;
        case 53:
            k = 56;
            break;
        case 54:
            k = 41;
            break;
        case 55:
            k = 42;
            break;
        case 56:
            k = 29;
            break;
        case 57:
            k = 18;
            break;
        case 58:
            k = 35;
            break;
        case 59:
            k = 2;
            break;
        case 60:
            k = 43;
            break;
        case 61:
            k = 47;
            break;
        case 62:
            k = 4;
            break;
        case 63:
            k = 24;
            break;
        }

        // The low 42 bits hold six 7-bit groups, highest first; each minus k, wrapped into 0 to
        // 127, becomes one XOR key, e.g. a group of 5 with k 52 gives 5 - 52 = -47, stored as 81.
        int[] keys = new int[6];
        for (int i = 0; i < 6; ++i) {
            int kk = (int)(key >>> 7 * (5 - i) & 0x7f) - k;
            if (kk < 0) kk = 128 + kk;
            keys[i] = kk;
        }
        char[] buffer = ((String)value).toCharArray();
        // Keys repeat every six characters; decoding stops at the first zero key and leaves the
        // rest of the string as stored.
        for (int i = 0; i < buffer.length; ++i) {
            int kk = keys[i % keys.length];
            if (kk == 0) break;
            buffer[i] = (char)(buffer[i] ^ kk);
        }
        decodedNames[index] = new String(buffer);

        return index;
    }

    /**
     * Only the type's own declared fields, matched by name and exact type; the first match wins.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();
        for (Field f : fields)
            if (f.getName().equals(name) && f.getType() == type) return f;
        return null;
    }
    
    /**
     * 4117 is OpenAL's count of queued buffers; after the stop in replay each can be removed,
     * leaving the source empty so startPlayback can queue the same three ids again. Removed ids go
     * to a throwaway buffer.
     */
    private void unqueueAll() {
        IntBuffer failId = BufferUtils.createIntBuffer(1);
        for (int processed = AL10.alGetSourcei(sourceId, 4117); processed > 0; --processed) {
            AL10.alSourceUnqueueBuffers(sourceId, failId);
        }
    }
	
    /**
     * The unchecked cast to a type variable lets any Throwable, checked ones included, leave a
     * method that declares none; the return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T)t; }
	
	/**
	 * On first call links a call site of type (int, long) String through the handle from
	 * bootstrapHandle and keeps it, or its LinkageError, in cell 0; later calls reuse it and
	 * invoke its target with exactly these types. Errors are rethrown unchanged.
	 */
	private static String decodeString0(int index, long key) { CallSite callSite; CallLinkage linkage = CallLinkage.cells.get(0); if (linkage == null) { try { linkage = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); }catch (LinkageError error) { linkage = CallLinkage.keep(0, null, error); } }try {
                    callSite = (CallSite)linkage.get(); }
            catch (Throwable throwable) {
                    throw CallLinkage.pass(throwable);
            }
            try { String string = (String)callSite.getTarget().invokeExact(index,key); 
            return string; }
            catch (Throwable exception) {
                throw CallLinkage.pass(exception);
            } }
    /**
     * Caches in cell 1 a handle to a static method of this class with bootstrapType's shape; a
     * lookup failure is stored as a LinkageError and thrown again on every call.
     */
    private static MethodHandle bootstrapHandle() { CallLinkage linkage = CallLinkage.cells.get(1); if (linkage == null) { try { linkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(StreamingSource.class, "", bootstrapType()), null); }catch (ReflectiveOperationException e) { linkage = CallLinkage.keep(1, null, CallLinkage.failure(e)); }catch (LinkageError error) { linkage = CallLinkage.keep(1, null, error); } }
            return (MethodHandle)linkage.get(); }
    /**
     * The standard bootstrap shape: Lookup, String and MethodType, returning CallSite.
     */
    private static MethodType bootstrapType() { Class[] types = new Class[3]; types[0] = MethodHandles.Lookup.class; types[1] = String.class; types[2] = MethodType.class; Class[] parameters = types; return MethodType.methodType(CallSite.class, parameters); }
    /**
     * int and long returning String, the exact type every decodeString helper invokes with.
     */
    private static MethodType stringSiteType() { Class[] types = new Class[2]; types[0] = Integer.TYPE; types[1] = Long.TYPE; Class[] parameters = types; return MethodType.methodType(String.class, parameters); }
    /**
     * Same as decodeString0 but with cell 2, so this helper links a site of its own.
     */
    private static String decodeString1(int index, long key) { CallSite callSite; CallLinkage linkage = CallLinkage.cells.get(2); if (linkage == null) { try { linkage = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); }catch (LinkageError error) { linkage = CallLinkage.keep(2, null, error); } }try {
                    callSite = (CallSite)linkage.get(); }
            catch (Throwable throwable) {
                    throw CallLinkage.pass(throwable);
            }
            try { String string = (String)callSite.getTarget().invokeExact(index,key); 
            return string; }
            catch (Throwable exception) {
                throw CallLinkage.pass(exception);
            } }
    /**
     * Same as decodeString0 but with cell 3.
     */
    private static String decodeString2(int index, long key) { CallSite callSite; CallLinkage linkage = CallLinkage.cells.get(3); if (linkage == null) { try { linkage = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); }catch (LinkageError error) { linkage = CallLinkage.keep(3, null, error); } }try {
                    callSite = (CallSite)linkage.get(); }
            catch (Throwable throwable) {
                    throw CallLinkage.pass(throwable);
            }
            try { String string = (String)callSite.getTarget().invokeExact(index,key); 
            return string; }
            catch (Throwable exception) {
                throw CallLinkage.pass(exception);
            } }
    /**
     * Same as decodeString0 but with cell 4.
     */
    private static String decodeString3(int index, long key) { CallSite callSite; CallLinkage linkage = CallLinkage.cells.get(4); if (linkage == null) { try { linkage = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); }catch (LinkageError error) { linkage = CallLinkage.keep(4, null, error); } }try {
                    callSite = (CallSite)linkage.get(); }
            catch (Throwable throwable) {
                    throw CallLinkage.pass(throwable);
            }
            try { String string = (String)callSite.getTarget().invokeExact(index,key); 
            return string; }
            catch (Throwable exception) {
                throw CallLinkage.pass(exception);
            } }
    /**
     * Cell 5 caches the handle that bootstrap puts behind every new call site, with invokeType's
     * shape.
     */
    private static MethodHandle invokeHandle() { CallLinkage linkage = CallLinkage.cells.get(5); if (linkage == null) { try { linkage = CallLinkage.keep(5, MethodHandles.lookup().findStatic(StreamingSource.class, "", invokeType()), null); }catch (ReflectiveOperationException e) { linkage = CallLinkage.keep(5, null, CallLinkage.failure(e)); }catch (LinkageError error) { linkage = CallLinkage.keep(5, null, error); } }
            return (MethodHandle)linkage.get(); }
    /**
     * Lookup, MutableCallSite, String, MethodType and Object[] returning Object, the same
     * parameters dispatch takes.
     */
    private static MethodType invokeType() { Class[] types = new Class[5]; types[0] = MethodHandles.Lookup.class; types[1] = MutableCallSite.class; types[2] = String.class; types[3] = MethodType.class; types[4] = Object[].class; Class[] parameters = types; return MethodType.methodType(Object.class, parameters); }
    /**
     * Write-once holder for a link result, either the linked value or the LinkageError that
     * linking raised, kept in one of six shared cells.
     */
    private static final class CallLinkage
    {
        static final AtomicReferenceArray<CallLinkage> cells;
        final Object value;
        final LinkageError error;

        static
        {
            cells = new AtomicReferenceArray<CallLinkage>(6);
        }

        CallLinkage(Object object, LinkageError linkageError)
        {
            value = object;
            error= linkageError;
        }

        /**
         * compareAndSet lets only the first of racing threads store its result; every caller then
         * gets the stored one, so all threads see the same link or the same error.
         */
        static CallLinkage keep(int cell, Object value, LinkageError error) { cells.compareAndSet(cell, null, new CallLinkage(value, error));
                  return cells.get(cell); }
        /**
         * A stored error is thrown on each call, so a failed link keeps failing instead of being
         * retried.
         */
        Object get() { if (error != null) throw error;
                  return value; }
        /**
         * Invokes a bootstrap with lookup, name and type, and accepts the result only if it is a
         * CallSite whose target has exactly the type in arguments[2]; Errors pass through and
         * other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) { try { Object obj = bootstrap.invokeWithArguments(arguments); if (!(obj instanceof CallSite)) throw new ClassCastException(); if (!((CallSite)obj).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException(); return obj; }catch (Error e) { throw e; }catch (Throwable t) { throw new BootstrapMethodError(t); } }
        /**
         * Requires a bootstrap with at least two parameters, the first a Lookup, and passes its
         * result through an identity handle for the class in arguments[2], which casts it to that
         * type.
         */
        static Object constant(MethodHandle bootstrap, Object ... arguments) { try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments)); }catch (Error e) { throw e; }catch (Throwable t) { throw new BootstrapMethodError(t); } }
        /**
         * Maps a reflective exception to a linkage error: a LinkageError cause is returned as is;
         * otherwise illegal access, missing method and missing field become the matching error and
         * anything else an IncompatibleClassChangeError, with the cause attached.
         */
        static LinkageError failure(ReflectiveOperationException thrown) { if (thrown.getCause() instanceof LinkageError) return (LinkageError)thrown.getCause(); IncompatibleClassChangeError e = new IncompatibleClassChangeError(thrown.getMessage()); if (thrown instanceof IllegalAccessException) e = new IllegalAccessError(thrown.getMessage()); if (thrown instanceof NoSuchMethodException) e = new NoSuchMethodError(thrown.getMessage()); if (thrown instanceof NoSuchFieldException) e = new NoSuchFieldError(thrown.getMessage()); e.initCause(thrown.getCause() == null ? thrown : thrown.getCause()); return e; }
        /**
         * Same unchecked rethrow as rethrow, used by the decodeString and linking helpers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T)thrown; }
    }
}
