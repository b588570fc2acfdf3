package com.lanlera.videocompress.launch;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.android.providers.media.MediaProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * The device's media scanner for MediaScannerConnection.scanFile: indexes each path in the media
 * store stand-in (MediaProvider) and then calls the listener with the item's uri, off the caller's
 * thread as on a device. Use with @Config(shadows = ShadowMediaScanner.class).
 */
@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {
    @Implementation
    protected static void scanFile(final Context context, final String[] paths, String[] mimeTypes,
                                   final MediaScannerConnection.OnScanCompletedListener callback) {
        new Thread(() -> {
            for (String path : paths) {
                Uri uri = MediaProvider.scan(context, new File(path));
                if (callback != null) {
                    callback.onScanCompleted(path, uri);
                }
            }
        }).start();
    }
}
