/*
 * Backs MediaExtractor in local runs with the tracks Mp4Media reads from the real MP4 behind a
 * data source. Each setDataSource overload resolves its source to a file and opens it, which
 * resets track selection and per-track cursors. The cursors index into each track's sample lists,
 * and getSampleTrackIndex picks the selected track whose next sample is earliest. Every read of
 * sample data, time, flags or size goes through that choice, so tracks interleave by time. seekTo
 * and advance are the only calls that move a cursor.
 */
package com.lanlera.videocompress.devicemedia;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

/**
 * The device's MediaExtractor for runs here: tracks, formats and samples (with their times and
 * sync flags) of the real MP4 file named by the data source, read by Mp4Media.
 */
@Implements(MediaExtractor.class)
public class ShadowFileMediaExtractor {
    private List<Mp4Media.TrackData> tracks;
    private boolean[] selected;
    private int[] cursor;

    private void open(File file) throws IOException {
        tracks = Mp4Media.read(file);
        // As on the platform, a file with no usable tracks fails setDataSource.
        if (tracks.isEmpty()) throw new IOException("Failed to instantiate extractor for " + file);
        // A fresh open leaves every track unselected, with each cursor on sample 0.
        selected = new boolean[tracks.size()];
        cursor = new int[tracks.size()];
    }

    @Implementation
    protected void setDataSource(String path) throws IOException {
        open(Mp4Media.fileOf(path));
    }

    @Implementation
    protected void setDataSource(String path, Map<String, String> headers) throws IOException {
        open(Mp4Media.fileOf(path));
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        open(Mp4Media.fileOf(context, uri));
    }

    @Implementation
    protected void setDataSource(FileDescriptor fd) throws IOException {
        open(Mp4Media.fileOf(fd));
    }

    @Implementation
    protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        // The offset and length are ignored: the whole file behind the descriptor is read.
        open(Mp4Media.fileOf(fd));
    }

    @Implementation
    protected void setDataSource(AssetFileDescriptor afd) throws IOException {
        open(Mp4Media.fileOf(afd.getFileDescriptor()));
    }

    @Implementation
    protected int getTrackCount() {
        // Returns 0 before any data source is set and after release.
        return tracks == null ? 0 : tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        // Tracks can come from the shared cache in Mp4Media, so callers get a new MediaFormat;
        // keys they set do not reach the cached format.
        return new MediaFormat(tracks.get(index).format);
    }

    @Implementation
    protected void selectTrack(int index) {
        selected[index] = true;
    }

    @Implementation
    protected void unselectTrack(int index) {
        selected[index] = false;
    }

    /** Each selected track goes to its sync sample at or before (or after, or closest to) the time. */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        for (int t = 0; t < tracks.size(); t++) {
            if (!selected[t]) continue;
            Mp4Media.TrackData d = tracks.get(t);
            // The track's first sample is the fallback when no sync sample lies at or before the
            // time. after is the first sync sample later than the time.
            int before = 0, after = -1;
            for (int i = 0; i < d.samples.size(); i++) {
                if (!d.sync.get(i)) continue;
                if (d.timesUs.get(i) <= timeUs) before = i;
                else if (after < 0) after = i;
            }
            int pick = before;
            // For the next-sync mode, a sync sample exactly at the time is kept. Any mode other
            // than next or closest, such as previous sync, takes the earlier sample.
            if (mode == MediaExtractor.SEEK_TO_NEXT_SYNC && after >= 0 && d.timesUs.get(before) < timeUs) pick = after;
            if (mode == MediaExtractor.SEEK_TO_CLOSEST_SYNC && after >= 0
                    && d.timesUs.get(after) - timeUs < timeUs - d.timesUs.get(before)) pick = after;
            // Cursors of unselected tracks are left where they are.
            cursor[t] = pick;
        }
    }

    /** The selected track whose next sample comes first, or -1 at the end. */
    @Implementation
    protected int getSampleTrackIndex() {
        int best = -1;
        long bestTime = Long.MAX_VALUE;
        for (int t = 0; t < tracks.size(); t++) {
            if (!selected[t] || cursor[t] >= tracks.get(t).samples.size()) continue;
            long time = tracks.get(t).timesUs.get(cursor[t]);
            // The strict comparison means that, when two tracks have samples at equal times, the
            // lower track index wins.
            if (time < bestTime) {
                best = t;
                bestTime = time;
            }
        }
        return best;
    }

    @Implementation
    protected boolean advance() {
        int t = getSampleTrackIndex();
        if (t < 0) return false;
        // Only the track that is currently first moves on. The return value says whether any
        // selected sample remains.
        cursor[t]++;
        return getSampleTrackIndex() >= 0;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        int t = getSampleTrackIndex();
        if (t < 0) return -1;
        byte[] data = tracks.get(t).samples.get(cursor[t]);
        buffer.position(offset);
        // The sample is written at offset, and then position and limit are set to frame exactly
        // its bytes. ByteBuffer.put throws BufferOverflowException if the space left from offset
        // is too small.
        buffer.put(data);
        buffer.position(offset);
        buffer.limit(offset + data.length);
        return data.length;
    }

    @Implementation
    protected long getSampleTime() {
        int t = getSampleTrackIndex();
        return t < 0 ? -1 : tracks.get(t).timesUs.get(cursor[t]);
    }

    @Implementation
    protected int getSampleFlags() {
        int t = getSampleTrackIndex();
        return t < 0 ? -1 : Mp4Media.flags(tracks.get(t).sync.get(cursor[t]));
    }

    @Implementation
    protected long getSampleSize() {
        int t = getSampleTrackIndex();
        return t < 0 ? -1 : tracks.get(t).samples.get(cursor[t]).length;
    }

    @Implementation
    protected void release() {
        // After release, getTrackCount returns 0.
        tracks = null;
    }
}
