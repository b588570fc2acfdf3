/*
 * Backs MediaMuxer's native calls in local runs. Each muxer's state is kept in a static map under
 * the handle nativeSetup returns. nativeAddTrack and nativeWriteSampleData collect formats and
 * copied samples as Mp4Media.TrackData. nativeStop writes them out as a real MP4, to the file
 * behind the descriptor or else through the descriptor itself. nativeRelease drops the state, so
 * the order is setup, tracks and samples, stop, and then release.
 */
package com.lanlera.videocompress.devicemedia;

import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The device's MediaMuxer for runs here: keeps the tracks and samples it is given and, on stop,
 * writes them as a real MP4 file (Mp4Media) to the path or descriptor it was opened on.
 */
@Implements(MediaMuxer.class)
public class ShadowFileMediaMuxer {
    /**
     * Handles start at 1 and are handed out atomically, so every muxer in the JVM gets a distinct
     * key into outputs.
     */
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Output> outputs = new ConcurrentHashMap<>();

    private static final class Output {
        String path;
        FileDescriptor fd;
        int rotation;
        final List<Mp4Media.TrackData> tracks = new ArrayList<>();
    }

    @Implementation
    protected static long nativeSetup(FileDescriptor fd, int format) {
        Output out = new Output();
        // the path behind the descriptor, read now: MediaMuxer(String, int) closes its file at once
        out.path = Mp4Media.pathOf(fd);
        out.fd = fd;
        long handle = nextHandle.getAndIncrement();
        outputs.put(handle, out);
        return handle;
    }

    @Implementation
    protected static void nativeSetOrientationHint(long handle, int degrees) {
        outputs.get(handle).rotation = degrees;
    }

    @Implementation
    protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
        MediaFormat format = new MediaFormat();
        for (int i = 0; i < keys.length; i++) {
            Object v = values[i];
            // Values of any other type are left out of the rebuilt format.
            if (v instanceof Integer) format.setInteger(keys[i], (Integer) v);
            else if (v instanceof Long) format.setLong(keys[i], (Long) v);
            else if (v instanceof Float) format.setFloat(keys[i], (Float) v);
            else if (v instanceof String) format.setString(keys[i], (String) v);
            else if (v instanceof ByteBuffer) format.setByteBuffer(keys[i], (ByteBuffer) v);
        }
        List<Mp4Media.TrackData> tracks = outputs.get(handle).tracks;
        tracks.add(new Mp4Media.TrackData(format));
        // The returned index is the track's position in the list, which is the number
        // nativeWriteSampleData later receives.
        return tracks.size() - 1;
    }

    @Implementation
    protected static void nativeWriteSampleData(long handle, int track, ByteBuffer buffer, int offset, int size,
                                                long timeUs, int flags) {
        byte[] data = new byte[size];
        // The copy reads through a duplicate, so the caller's buffer keeps its position.
        ByteBuffer b = buffer.duplicate();
        b.position(offset);
        b.get(data);
        // A video sample is sync only if it carries the key-frame flag, while every non-video
        // sample is stored as sync.
        outputs.get(handle).tracks.get(track).add(data, timeUs, (flags & android.media.MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
                || !outputs.get(handle).tracks.get(track).format.getString(MediaFormat.KEY_MIME).startsWith("video/"));
    }

    @Implementation
    protected static void nativeStart(long handle) {
    }

    @Implementation
    protected static void nativeStop(long handle) {
        Output out = outputs.get(handle);
        try {
            File tmp = File.createTempFile("mux", ".mp4");
            // Mp4Media.write needs a File, so the MP4 is built in a temporary file. Its bytes are
            // then copied to the real destination, and the temporary file is deleted.
            Mp4Media.write(tmp, out.tracks, out.rotation);
            byte[] bytes = java.nio.file.Files.readAllBytes(tmp.toPath());
            tmp.delete();
            if (out.path != null) {
                java.nio.file.Files.write(new File(out.path).toPath(), bytes);
            } else {
                FileOutputStream fos = new FileOutputStream(out.fd);
                // The descriptor's file is truncated and rewound first, so no bytes from before
                // stay behind the new MP4.
                fos.getChannel().truncate(0).position(0);
                fos.write(bytes);
                fos.flush();
            }
        } catch (IOException e) {
            // An I/O failure surfaces as an unchecked exception from stop.
            throw new IllegalStateException("Failed to stop the muxer", e);
        }
    }

    @Implementation
    protected static void nativeRelease(long handle) {
        // Removing the entry lets this handle's tracks and samples be collected.
        outputs.remove(handle);
    }
}
