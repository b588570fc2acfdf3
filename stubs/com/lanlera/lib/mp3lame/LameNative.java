package com.lanlera.lib.mp3lame;

import de.sciss.jump3r.lowlevel.LameEncoder;

import javax.sound.sampled.AudioFormat;

/**
 * Stand-in for the maker's JNI wrapper of LAME (not served): the same calls, handed on to the
 * pure-Java LAME port jump3r, so the bytes returned are real MP3 frames.
 */
public class LameNative {
    private LameEncoder encoder;
    private int channels;

    /** 0 when the encoder is ready for 16-bit PCM at this rate and channel count (1 or 2). */
    public int init(int sampleRate, int channels) {
        if (channels < 1 || channels > 2) {
            return -1;
        }
        try {
            encoder = new LameEncoder(new AudioFormat(sampleRate, 16, channels, true, false));
            this.channels = channels;
            return 0;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** Encodes samples per channel (right is ignored for mono); returns the MP3 bytes written. */
    public int encode(short[] left, short[] right, int samples, byte[] mp3buf) {
        byte[] pcm = new byte[samples * channels * 2];
        int p = 0;
        for (int i = 0; i < samples; i++) {
            pcm[p++] = (byte) left[i];
            pcm[p++] = (byte) (left[i] >> 8);
            if (channels == 2) {
                pcm[p++] = (byte) right[i];
                pcm[p++] = (byte) (right[i] >> 8);
            }
        }
        return encoder.encodeBuffer(pcm, 0, pcm.length, mp3buf);
    }

    /** Writes the frames still held; returns their byte count. */
    public int flush(byte[] mp3buf) {
        return encoder.encodeFinish(mp3buf);
    }

    public void close() {
        if (encoder != null) {
            encoder.close();
            encoder = null;
        }
    }
}
