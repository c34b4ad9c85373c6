/*
 * Opens an encoded sound through Java Sound and converts it to signed 16-bit little-endian PCM
 * with the source's rate and channel count. The constructor does the conversion. read and readAll
 * then pull the converted bytes, and close releases the stream.
 */
package app.linkage;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * An encoded sound read through Java Sound as signed 16-bit little-endian PCM.
 */
public class PcmStream {
    private final AudioInputStream pcm;
    private final int channels;
    private final int sampleRate;

    public PcmStream(InputStream in) throws IOException {
        AudioInputStream source;
        try {
            source = AudioSystem.getAudioInputStream(new BufferedInputStream(in));
        } catch (UnsupportedAudioFileException e) {
            // An unsupported file is reported as an IOException, so callers handle one exception
            // type.
            throw new IOException(e);
        }
        AudioFormat format = source.getFormat();
        // A frame is 2 bytes per channel, for example 4 for stereo, and the frame rate equals the
        // sample rate; the last argument false means little-endian.
        AudioFormat target = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, format.getSampleRate(), 16,
                format.getChannels(), format.getChannels() * 2, format.getSampleRate(), false);
        pcm = AudioSystem.getAudioInputStream(target, source);
        channels = target.getChannels();
        sampleRate = (int) target.getSampleRate();
    }

    /** Fills the buffer as far as the data goes; returns the bytes read or -1 at the end. */
    public int read(byte[] buffer) throws IOException {
        int total = 0;
        // A single read may return fewer bytes than asked for, so the loop keeps reading until the
        // buffer is full or the stream ends.
        while (total < buffer.length) {
            int read = pcm.read(buffer, total, buffer.length - total);
            if (read == -1) {
                break;
            }
            total += read;
        }
        // A short final chunk returns its length, and -1 comes only when nothing was read, so a
        // zero-length buffer also gets -1.
        return total == 0 ? -1 : total;
    }

    /** Reads everything that is left. */
    public byte[] readAll() throws IOException {
        return pcm.readAllBytes();
    }

    public int getChannels() {
        return channels;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void close() throws IOException {
        pcm.close();
    }
}
