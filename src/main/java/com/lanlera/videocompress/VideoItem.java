/*
 * Plain data holder for one video: media id, Uri, file path, title, duration and thumbnail path.
 */
package com.lanlera.videocompress;

import android.net.Uri;

import com.lanlera.videocompress.util.FileItem;

public class VideoItem extends FileItem {
    public Uri uri;
    public String thumbnailPath;
    public long duration;
    public long id;
    public String title;
    public String path;
}
