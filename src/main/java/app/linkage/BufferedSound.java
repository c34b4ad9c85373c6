package app.linkage;

import org.lwjgl.openal.AL10;

/**
 * A sound decoded whole into one OpenAL buffer.
 */
public class BufferedSound implements Engine {
    private static final int AL_SEC_OFFSET = 0x1024;

    private final AudioManager manager;
    private final int buffer;
    private final float length;
    private int index = -1;

    BufferedSound(AudioManager manager, int buffer, float length) {
        this.manager = manager;
        this.buffer = buffer;
        this.length = length;
    }

    @Override
    public void stop() {
        if (index != -1) {
            manager.stopSource(index);
            index = -1;
        }
    }

    @Override
    public int play(float pitch, float gain, boolean loop) {
        return play(pitch, gain, loop, 0.0F, 0.0F, 0.0F);
    }

    @Override
    public int play(float pitch, float gain, boolean loop, float x, float y, float z) {
        index = manager.playAsSound(buffer, pitch, gain, loop, x, y, z);
        return index == -1 ? 0 : manager.getSource(index);
    }

    @Override
    public int playAsMusic(float pitch, float gain, boolean loop) {
        manager.playAsMusic(buffer, pitch, gain, loop);
        index = 0;
        return manager.getSource(0);
    }

    @Override
    public boolean setPosition(float position) {
        if (index == -1 || length <= 0.0F) {
            return false;
        }
        AL10.alSourcef(manager.getSource(index), AL_SEC_OFFSET, position % length);
        return AL10.alGetError() == AL10.AL_NO_ERROR;
    }

    @Override
    public float getPosition() {
        if (index == -1) {
            return 0.0F;
        }
        return AL10.alGetSourcef(manager.getSource(index), AL_SEC_OFFSET);
    }

    @Override
    public boolean isPlaying() {
        return index != -1 && manager.isPlaying(index);
    }

    @Override
    public int getBufferId() {
        return buffer;
    }
}
