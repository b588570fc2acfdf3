/*
 * Gives fragments shared helpers for loading video thumbnails, finding an image's content Uri from
 * its file path, and opening the system share chooser. Thumbnail loading tries the platform
 * thumbnail call on Android 10 and later, then falls back to thumbnail files or to decoding from
 * the video path. The context field is filled in onCreate, so it is null before that callback.
 */
package com.lanlera.videocompress.base;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Size;

import androidx.fragment.app.Fragment;

import com.lanlera.videocompress.R;
import com.lanlera.videocompress.VideoItem;
import com.lanlera.videocompress.photo.MediaFile;
import com.lanlera.videocompress.util.Logger;
import com.lanlera.videocompress.util.MediaUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class BaseFragment extends Fragment {

    protected Context context;

    /**
     * The Android 10 route needs item.uri; with no uri, an older platform or an IOException, it
     * decodes from item.path at the same video_width by video_height size.
     */
    public static Bitmap getVideoThumbnail(Context context, MediaFile item) {
        Bitmap b = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && item.uri!=null) {
            try {
                b = context.getContentResolver().loadThumbnail(item.uri, new Size(context.getResources().getDimensionPixelOffset(R.dimen.video_width),
                        context.getResources().getDimensionPixelOffset(R.dimen.video_height)), null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (b == null) {
            b = MediaUtils.decodeThumbnail(item.path, context.getResources().getDimensionPixelOffset(R.dimen.video_width),
                    context.getResources().getDimensionPixelOffset(R.dimen.video_height));
        }
        return b;
    }
    /**
     * Unlike getVideoThumbnail, it builds the content Uri from the MediaStore id, for example id
     * 42 appended to the external video table. The fallback records the thumbnail file it finds in
     * item.thumbnailPath before decoding it, and when no thumbnail file exists it extracts a
     * MINI_KIND frame from the video file itself.
     */
    public static Bitmap loadVideoThumbnail(Context context, VideoItem item) {
        Bitmap b = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + item.id);
            try {
                b = context.getContentResolver().loadThumbnail(uri, new Size(context.getResources().getDimensionPixelOffset(R.dimen.video_width),
                        context.getResources().getDimensionPixelOffset(R.dimen.video_height)), null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (b == null) {
            String p = getVideoThumbnailPath(context, item.id);
            if (p != null) {
                Logger.d("BaseFragment", "thumbnailPath = " + p);
                item.thumbnailPath = p;
                b = MediaUtils.decodeThumbnail(p, context.getResources().getDimensionPixelOffset(R.dimen.video_width),
                        context.getResources().getDimensionPixelOffset(R.dimen.video_height));
            } else {
                b = ThumbnailUtils.createVideoThumbnail(item.path, MediaStore.Images.Thumbnails.MINI_KIND);
            }
        }
        return b;
    }

    /**
     * Returns the file path from the first thumbnail row for the video id, or null when the query
     * gives no cursor, no row matches or the file no longer exists on disk; the cursor is closed
     * before returning.
     */
    public static String getVideoThumbnailPath(Context context, long id) {
        Cursor thumbnailCursor = context.getContentResolver().query(
                MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Thumbnails._ID,
                        MediaStore.Video.Thumbnails.VIDEO_ID,
                        MediaStore.Video.Thumbnails.DATA},
                MediaStore.Video.Thumbnails.VIDEO_ID + "=" + id,
                null, null);
        if (thumbnailCursor == null) {
            return null;
        }
        String p = null;
        if (thumbnailCursor.moveToFirst()) {
            p = thumbnailCursor.getString(thumbnailCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
            File file = new File(p);
            if (!file.exists()) {
                p = null;
            }
        }
        thumbnailCursor.close();
        return p;
    }

    protected Uri getImageUri(String path) {
        Uri uri = null;
        // managedQuery hands the cursor to the activity's lifecycle, which is why it is not closed
        // here.
        Cursor cursor = getActivity().managedQuery(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.Images.Media.DATA + "=?", new String[]{path}, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
        if (cursor != null && cursor.moveToFirst()) {
            String data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
            // Only the first row is checked, and its stored path must equal the input exactly;
            // otherwise null is returned.
            if (path.equals(data)) {
                int _id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + _id);
            }
        }
        return uri;
    }

    protected void shareFiles(ArrayList<Uri> uris, String mimeType) {
        if (uris == null || uris.size() == 0) {
            return;
        }
        Intent share;
        // Several Uris need the multiple-send action with a list extra, while a single Uri goes in
        // as one stream extra.
        if (uris.size() > 1) {
            share = new Intent(Intent.ACTION_SEND_MULTIPLE);
            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            share = new Intent(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        share.setType(mimeType);
        // Lets the receiving app open the content Uris it is handed.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A detached fragment has no context, so no chooser is started then.
        if (getContext() != null) {
            startActivity(Intent.createChooser(share, getString(R.string.share)));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
