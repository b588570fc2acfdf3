/*
 * Adds the pixel width and height that SelectPhotoFragment.loadBitmap records after decoding an
 * image's bounds.
 */
package com.lanlera.videocompress.photo;

public class PhotoItem extends MediaFile {
    public int width;
    public int height;
}
