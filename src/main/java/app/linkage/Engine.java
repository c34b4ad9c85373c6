package app.linkage;

/**
 * A loaded sound that can be played as an effect or as music.
 */
public interface Engine {

    /** Stops the sound if it is playing. */
    void stop();

    /** Plays the sound once or looped; returns the OpenAL source used (or 0). */
    int play(float pitch, float gain, boolean loop);

    /** Plays the sound at a position in the world; returns the OpenAL source used (or 0). */
    int play(float pitch, float gain, boolean loop, float x, float y, float z);

    /** Plays the sound on the music source; returns that source (or 0). */
    int playAsMusic(float pitch, float gain, boolean loop);

    /** Seeks to a position in seconds; returns false if it could not. */
    boolean setPosition(float position);

    /** The play position in seconds. */
    float getPosition();

    boolean isPlaying();

    /** The OpenAL buffer holding the sound, 0 when there is none. */
    int getBufferId();
}
