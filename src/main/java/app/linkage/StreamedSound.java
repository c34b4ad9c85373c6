package app.linkage;

import java.io.IOException;

/**
 * A sound decoded while it plays, always on the music source.
 */
public class StreamedSound implements Engine {
    private final AudioManager manager;
    private final StreamingSource player;

    StreamedSound(AudioManager manager, StreamingSource player) {
        this.manager = manager;
        this.player = player;
    }

    @Override
    public void stop() {
        manager.clearMusicSource();
    }

    @Override
    public int play(float pitch, float gain, boolean loop) {
        return playAsMusic(pitch, gain, loop);
    }

    @Override
    public int play(float pitch, float gain, boolean loop, float x, float y, float z) {
        return playAsMusic(pitch, gain, loop);
    }

    @Override
    public int playAsMusic(float pitch, float gain, boolean loop) {
        try {
            manager.clearMusicSource();
            player.setPitch(pitch);
            player.replay(loop);
            manager.setStream(player);
            manager.applyMusicGain(gain);
        } catch (IOException e) {
            ErrorLog.logException(e);
        }
        return manager.getSource(0);
    }

    @Override
    public boolean setPosition(float position) {
        return player.prebuffer(position);
    }

    @Override
    public float getPosition() {
        return player.getPosition();
    }

    @Override
    public boolean isPlaying() {
        return manager.isPlaying(0);
    }

    @Override
    public int getBufferId() {
        return 0;
    }
}
