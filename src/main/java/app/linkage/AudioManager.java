package app.linkage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.security.AccessController;
import java.util.HashMap;

import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;

/**
 * Holds the OpenAL sources and loaded sounds. Source 0 plays music, the rest sound effects.
 * When OpenAL cannot start, every load returns a {@link NoOpEngine}.
 */
public class AudioManager {
    private static final AudioManager INSTANCE = new AudioManager();

    private int maxSources = 64;
    private IntBuffer sources;
    private int sourceCount;
    private boolean soundWorks;
    private boolean sounds;
    private boolean music;
    private boolean inited;
    private boolean paused;
    private boolean deferred;
    private float soundVolume = 1.0F;
    private float musicVolume = 1.0F;
    private float lastMusicGain = 1.0F;
    private int nextSource;
    private StreamingSource stream;
    private final HashMap<String, Integer> loaded = new HashMap<String, Integer>();

    private AudioManager() {
    }

    public static AudioManager get() {
        return INSTANCE;
    }

    static void setLoaded(AudioManager manager, boolean value) {
        manager.soundWorks = value;
    }

    static void setEnabled(AudioManager manager, boolean value) {
        manager.sounds = value;
    }

    static void setAvailable(AudioManager manager, boolean value) {
        manager.music = value;
    }

    /** Starts OpenAL (once) and creates the sources. */
    public void init() {
        if (inited) {
            return;
        }
        inited = true;
        AccessController.doPrivileged(new Linker(this));
        if (!soundWorks) {
            return;
        }
        sourceCount = 0;
        sources = BufferUtils.createIntBuffer(maxSources);
        while (AL10.alGetError() == AL10.AL_NO_ERROR && sourceCount < maxSources) {
            IntBuffer temp = BufferUtils.createIntBuffer(1);
            try {
                AL10.alGenSources(temp);
            } catch (Exception e) {
                break;
            }
            if (AL10.alGetError() != AL10.AL_NO_ERROR) {
                break;
            }
            sources.put(temp.get(0));
            sourceCount++;
        }
        if (sourceCount == 0) {
            soundWorks = false;
            sounds = false;
            music = false;
            return;
        }
        FloatBuffer position = BufferUtils.createFloatBuffer(3);
        FloatBuffer velocity = BufferUtils.createFloatBuffer(3);
        FloatBuffer orientation = BufferUtils.createFloatBuffer(6);
        orientation.put(new float[] {0.0F, 0.0F, -1.0F, 0.0F, 1.0F, 0.0F}).flip();
        AL10.alListener(AL10.AL_POSITION, position);
        AL10.alListener(AL10.AL_VELOCITY, velocity);
        AL10.alListener(AL10.AL_ORIENTATION, orientation);
    }

    public boolean soundWorks() {
        return soundWorks;
    }

    public void setDeferredLoading(boolean deferred) {
        this.deferred = deferred;
    }

    public boolean isDeferredLoading() {
        return deferred;
    }

    public float getSoundVolume() {
        return soundVolume;
    }

    public void setSoundVolume(float volume) {
        soundVolume = Math.max(0.0F, volume);
    }

    /** Sets the music volume and applies it to the music source. */
    public void setMusicVolume(float volume) {
        musicVolume = Math.max(0.0F, volume);
        if (soundWorks) {
            AL10.alSourcef(sources.get(0), AL10.AL_GAIN, lastMusicGain * musicVolume);
        }
    }

    public float getMusicVolume() {
        return musicVolume;
    }

    /** Sets the gain of the piece on the music source (scaled by the music volume). */
    void applyMusicGain(float gain) {
        lastMusicGain = gain;
        setMusicVolume(musicVolume);
    }

    /** Keeps the music stream fed; call every frame. */
    public void poll(int delta) {
        if (!soundWorks || paused || !music || stream == null) {
            return;
        }
        stream.refillQueue();
    }

    public boolean isMusicPlaying() {
        if (!soundWorks) {
            return false;
        }
        int state = AL10.alGetSourcei(sources.get(0), AL10.AL_SOURCE_STATE);
        return state == AL10.AL_PLAYING || state == AL10.AL_PAUSED;
    }

    public void pauseMusic() {
        if (soundWorks && music) {
            paused = true;
            AL10.alSourcePause(sources.get(0));
        }
    }

    public void resumeMusic() {
        if (soundWorks && music) {
            paused = false;
            AL10.alSourcePlay(sources.get(0));
        }
    }

    int getSource(int index) {
        return soundWorks ? sources.get(index) : 0;
    }

    void setStream(StreamingSource stream) {
        this.stream = stream;
        paused = false;
    }

    /** Stops the music source and takes its queued buffers off it. */
    void clearMusicSource() {
        int source = sources.get(0);
        AL10.alSourceStop(source);
        int queued = AL10.alGetSourcei(source, AL10.AL_BUFFERS_QUEUED);
        IntBuffer buffer = BufferUtils.createIntBuffer(1);
        while (queued-- > 0) {
            AL10.alSourceUnqueueBuffers(source, buffer);
        }
        AL10.alSourcei(source, AL10.AL_BUFFER, 0);
        stream = null;
    }

    /** Plays a buffer on a free effect source; returns the source index or -1. */
    int playAsSound(int buffer, float pitch, float gain, boolean loop, float x, float y, float z) {
        gain *= soundVolume;
        if (gain == 0.0F) {
            gain = 0.001F;
        }
        if (!soundWorks || !sounds) {
            return -1;
        }
        int index = findFreeSource();
        if (index == -1) {
            return -1;
        }
        int source = sources.get(index);
        AL10.alSourceStop(source);
        AL10.alSourcei(source, AL10.AL_BUFFER, buffer);
        AL10.alSourcef(source, AL10.AL_PITCH, pitch);
        AL10.alSourcef(source, AL10.AL_GAIN, gain);
        AL10.alSourcei(source, AL10.AL_LOOPING, loop ? AL10.AL_TRUE : AL10.AL_FALSE);
        FloatBuffer position = BufferUtils.createFloatBuffer(3);
        position.put(new float[] {x, y, z}).flip();
        AL10.alSource(source, AL10.AL_POSITION, position);
        AL10.alSourcePlay(source);
        return index;
    }

    /** Plays a buffer on the music source. */
    void playAsMusic(int buffer, float pitch, float gain, boolean loop) {
        paused = false;
        if (!soundWorks) {
            return;
        }
        clearMusicSource();
        int source = sources.get(0);
        lastMusicGain = gain;
        AL10.alSourcei(source, AL10.AL_BUFFER, buffer);
        AL10.alSourcef(source, AL10.AL_PITCH, pitch);
        AL10.alSourcef(source, AL10.AL_GAIN, gain * musicVolume);
        AL10.alSourcei(source, AL10.AL_LOOPING, loop ? AL10.AL_TRUE : AL10.AL_FALSE);
        AL10.alSourcePlay(source);
    }

    boolean isPlaying(int index) {
        return AL10.alGetSourcei(sources.get(index), AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING;
    }

    void stopSource(int index) {
        AL10.alSourceStop(sources.get(index));
    }

    private int findFreeSource() {
        for (int i = 1; i < sourceCount; i++) {
            int index = 1 + (nextSource + i - 1) % (sourceCount - 1);
            int state = AL10.alGetSourcei(sources.get(index), AL10.AL_SOURCE_STATE);
            if (state != AL10.AL_PLAYING && state != AL10.AL_PAUSED) {
                nextSource = index;
                return index;
            }
        }
        return -1;
    }

    /** Loads a whole sound (any format Java Sound reads) from a resource, once per name. */
    public Engine load(String ref) throws IOException {
        if (!soundWorks) {
            return new NoOpEngine();
        }
        Integer buffer = loaded.get(ref);
        if (buffer != null) {
            return new BufferedSound(this, buffer.intValue(), lengthOf(buffer.intValue()));
        }
        InputStream in = ResourceRegistry.getResourceStream(ref);
        try {
            BufferedSound sound = decode(in);
            loaded.put(ref, sound.getBufferId());
            return sound;
        } finally {
            in.close();
        }
    }

    /** Loads a whole sound (any format Java Sound reads) from a stream. */
    public Engine load(InputStream in) throws IOException {
        if (!soundWorks) {
            return new NoOpEngine();
        }
        return decode(in);
    }

    /** Opens a sound that is decoded while it plays on the music source. */
    public Engine stream(String ref) {
        if (!soundWorks) {
            return new NoOpEngine();
        }
        return new StreamedSound(this, new StreamingSource(sources.get(0), ref));
    }

    /** Opens a sound that is decoded while it plays on the music source. */
    public Engine stream(URL url) {
        if (!soundWorks) {
            return new NoOpEngine();
        }
        return new StreamedSound(this, new StreamingSource(sources.get(0), url));
    }

    private BufferedSound decode(InputStream in) throws IOException {
        PcmStream pcm = new PcmStream(in);
        byte[] data = pcm.readAll();
        pcm.close();
        ByteBuffer bytes = BufferUtils.createByteBuffer(data.length);
        bytes.put(data).flip();
        IntBuffer id = BufferUtils.createIntBuffer(1);
        AL10.alGenBuffers(id);
        int format = pcm.getChannels() > 1 ? AL10.AL_FORMAT_STEREO16 : AL10.AL_FORMAT_MONO16;
        AL10.alBufferData(id.get(0), format, bytes, pcm.getSampleRate());
        return new BufferedSound(this, id.get(0), lengthOf(id.get(0)));
    }

    private static float lengthOf(int buffer) {
        int bytes = AL10.alGetBufferi(buffer, AL10.AL_SIZE);
        int bits = AL10.alGetBufferi(buffer, AL10.AL_BITS);
        int channels = AL10.alGetBufferi(buffer, AL10.AL_CHANNELS);
        int rate = AL10.alGetBufferi(buffer, AL10.AL_FREQUENCY);
        return (float) bytes / (bits / 8) / channels / rate;
    }
}
