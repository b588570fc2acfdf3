/*
 * Stands in for the device's MediaMetadataRetriever in Robolectric runs and answers with facts
 * read from the real file behind the data source. Each setDataSource variant turns its argument
 * into a File and into the matching Robolectric DataSource key. It then calls feed to register
 * metadata under that key, and only afterwards lets the Robolectric retriever select the source,
 * so later extract calls find what feed stored.
 */
package com.lanlera.videocompress.devicemedia;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.android.providers.media.MediaFacts;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

/**
 * The device's MediaMetadataRetriever for runs here: Robolectric's, fed on setDataSource with
 * what the real file says (the media store stand-in's MediaFacts).
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowFileMetadataRetriever extends ShadowMediaMetadataRetriever {

    /**
     * A missing or non-regular file registers nothing, so every key stays unanswered. Tracks are
     * classed by their MP4 handler type: any 'vide' track marks video and any 'soun' track marks
     * audio.
     */
    private static void feed(DataSource source, File file) {
        if (file == null || !file.isFile()) return;
        MediaFacts f = MediaFacts.read(file);
        boolean video = false, audio = false;
        for (MediaFacts.Track t : f.tracks) {
            video |= "vide".equals(t.handler);
            audio |= "soun".equals(t.handler);
        }
        put(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, f.mimeType);
        put(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(f.durationMs));
        put(source, MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS, String.valueOf(f.tracks.size()));
        // When there is no such track the value is null and put skips it, so the key stays absent
        // instead of holding a "no".
        put(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, video ? "yes" : null);
        put(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, audio ? "yes" : null);
        if (video) {
            put(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(f.width));
            put(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(f.height));
            put(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf(f.rotation));
        }
        // The bitrate is in bits per second and comes from the whole file size: 1,000,000 bytes
        // over 2000 ms gives 1,000,000 × 8000 / 2000 = 4,000,000. A zero duration is skipped so
        // there is no division by zero.
        if (f.durationMs > 0) {
            put(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, String.valueOf(f.size * 8000 / f.durationMs));
        }
    }

    private static void put(DataSource source, int key, String value) {
        if (value != null) addMetadata(source, key, value);
    }

    @Implementation
    @Override
    protected void setDataSource(String path) {
        feed(DataSource.toDataSource(path), Mp4Media.fileOf(path));
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected void setDataSource(String path, Map<String, String> headers) {
        feed(DataSource.toDataSource(path, headers), Mp4Media.fileOf(path));
        super.setDataSource(path, headers);
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) {
        try {
            feed(DataSource.toDataSource(context, uri), Mp4Media.fileOf(context, uri));
        } catch (IOException ignored) {
            // nothing to read: the retriever answers nothing, as for an unreadable file
        }
        super.setDataSource(context, uri);
    }

    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd, long offset, long length) {
        // A descriptor with no known path gives a null file, which feed ignores.
        String path = Mp4Media.pathOf(fd);
        feed(DataSource.toDataSource(fd, offset, length), path == null ? null : new File(path));
        super.setDataSource(fd, offset, length);
    }
}
