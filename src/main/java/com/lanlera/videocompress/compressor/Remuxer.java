/*
 * Trims or strips a video by copying compressed samples from MediaExtractor straight into
 * MediaMuxer, using VideoCompressor's helpers to open, read formats and release. Kept tracks are
 * selected and added to the muxer in one pass, then the muxer starts. One interleaved loop then
 * reads the kept tracks' samples in file order and shifts their times so the output starts at
 * zero. It writes them until the data runs out or every track has passed the end.
 */
package com.lanlera.videocompress.compressor;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.nio.ByteBuffer;

/**
 * Copies a video's samples into a new MP4 without re-encoding: a time window (from the key frame
 * at or before its start), or the file with its audio or its video dropped.
 */
public class Remuxer {

    /**
     * Writes [startUs, endUs) (a negative value means no bound) of the kept tracks to destUri
     * (or destPath). Progress 0..100 goes to the listener; true from it cancels.
     */
    public static boolean remux(Context context, String srcPath, Uri srcUri, Uri destUri, String destPath,
                                long startUs, long endUs, boolean keepVideo, boolean keepAudio,
                                VideoCompressor.ProgressListener listener) {
        MediaExtractor extractor = null;
        MediaMuxer muxer = null;
        ParcelFileDescriptor[] fd = new ParcelFileDescriptor[1];
        // Tells release whether the muxer still owes a stop; it is cleared after a normal stop so
        // the muxer is not stopped twice.
        boolean started = false;
        try {
            extractor = VideoCompressor.openExtractor(context, srcPath, srcUri);
            muxer = VideoCompressor.openMuxer(context, destUri, destPath, fd);
            int count = extractor.getTrackCount();
            // Maps each extractor track index to its muxer track, or -1 for a dropped track.
            int[] muxTracks = new int[count];
            // One read buffer serves every track: at least 256 KiB, grown to the largest
            // KEY_MAX_INPUT_SIZE a kept track reports.
            int maxSize = 256 * 1024;
            long durationUs = 0;
            for (int i = 0; i < count; i++) {
                muxTracks[i] = -1;
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                boolean video = mime.startsWith("video/");
                if ((video && keepVideo) || (mime.startsWith("audio/") && keepAudio)) {
                    extractor.selectTrack(i);
                    muxTracks[i] = muxer.addTrack(format);
                    maxSize = Math.max(maxSize, VideoCompressor.getInt(format, MediaFormat.KEY_MAX_INPUT_SIZE, 0));
                    if (format.containsKey(MediaFormat.KEY_DURATION)) {
                        durationUs = Math.max(durationUs, format.getLong(MediaFormat.KEY_DURATION));
                    }
                    if (video) {
                        muxer.setOrientationHint(VideoCompressor.getInt(format, "rotation-degrees", 0));
                    }
                }
            }
            long fromUs = startUs > 0 ? startUs : 0;
            // A non-positive start means 0, and an end not past the start means the longest kept
            // track; for example, (-1, -1) over a 60 s file gives [0, 60 s].
            long toUs = endUs > fromUs ? endUs : durationUs;
            muxer.start();
            started = true;
            if (fromUs > 0) {
                extractor.seekTo(fromUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
            // The key frame before the window starts the copy; its time is the new zero.
            long zeroUs = -1;
            ByteBuffer buffer = ByteBuffer.allocate(maxSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                int track = extractor.getSampleTrackIndex();
                if (track < 0) {
                    break;
                }
                long time = extractor.getSampleTime();
                if (endUs > fromUs && time >= endUs) {
                    // Unselecting a track past the end stops its samples; once all tracks are
                    // unselected the track index goes negative and the loop ends.
                    extractor.unselectTrack(track);
                    continue;
                }
                if (zeroUs < 0) {
                    // With fromUs 5 s and a first sample (the key frame) at 4.2 s, the zero is 4.2
                    // s; with no start bound it is 0.
                    zeroUs = Math.min(time, fromUs);
                }
                buffer.clear();
                int size = extractor.readSampleData(buffer, 0);
                if (time >= zeroUs && size >= 0) {
                    // Only the key-frame flag is carried over to the muxer.
                    info.set(0, size, time - zeroUs, extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_KEY_FRAME);
                    muxer.writeSampleData(muxTracks[track], buffer, info);
                    float span = toUs - fromUs;
                    // For example, with the window 0 to 10 s, a sample at 2.5 s reports 25; a true
                    // answer returns false, and the finally block still stops and releases the
                    // muxer.
                    if (listener != null && listener.onProgress(span > 0 ? Math.min(100f, (time - fromUs) * 100f / span) : 0f)) {
                        return false;
                    }
                }
                extractor.advance();
            }
            muxer.stop();
            started = false;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            VideoCompressor.release(extractor, null, null, muxer, started, fd[0]);
        }
    }
}
