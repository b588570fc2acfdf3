package com.lanlera.videocompress.devicemedia;

import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Tiny MP4 inputs made in code: raw I420 frames as the "H.264" track, 16-bit PCM as the "AAC" track. */
public final class TestVideos {
    private TestVideos() {}

    /** seconds of w x h video at fps (a sync frame each second) and, when toneHz > 0, a mono sine at rate Hz. */
    public static File make(File file, int seconds, int w, int h, int fps, int rate, int toneHz) throws IOException {
        List<Mp4Media.TrackData> tracks = new ArrayList<>();
        Mp4Media.TrackData video = new Mp4Media.TrackData(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h));
        for (int i = 0; i < seconds * fps; i++) {
            byte[] frame = new byte[w * h * 3 / 2];
            java.util.Arrays.fill(frame, (byte) i);
            video.add(frame, i * 1_000_000L / fps, i % fps == 0);
        }
        tracks.add(video);
        if (toneHz > 0) {
            Mp4Media.TrackData audio = new Mp4Media.TrackData(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, 1));
            int frames = 1024;
            for (int s = 0; s < seconds * rate; s += frames) {
                byte[] pcm = new byte[frames * 2];
                for (int i = 0; i < frames; i++) {
                    short v = (short) (12000 * Math.sin(2 * Math.PI * toneHz * (s + i) / rate));
                    pcm[2 * i] = (byte) v;
                    pcm[2 * i + 1] = (byte) (v >> 8);
                }
                audio.add(pcm, s * 1_000_000L / rate, true);
            }
            tracks.add(audio);
        }
        file.getParentFile().mkdirs();
        Mp4Media.write(file, tracks, 0);
        return file;
    }
}
