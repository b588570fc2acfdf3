/*
 * Adds a media-store id, file path, byte size, parent folder, content Uri, photo count and
 * compressed-folder flag to FileItem.
 */
package com.lanlera.videocompress.photo;

import android.net.Uri;

import com.lanlera.videocompress.util.FileItem;

public class MediaFile extends FileItem {
    public long id;
    public String path;
    public long fileSize;
    public String folder;
    public Uri uri;
    public int photoCount;
    public boolean compressedFolder;
}
