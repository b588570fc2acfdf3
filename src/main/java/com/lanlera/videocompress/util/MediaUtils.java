/*
 * Formats millisecond durations as clock strings, and decodes image files into bitmaps shrunk to a
 * requested size and turned upright from their EXIF orientation. decodeThumbnail runs its own
 * bounds-only decode, then the same sample-then-scale steps as decodeSampledFile; both finish
 * through readExifRotation and rotateBitmap. Intermediate bitmaps are recycled when replaced, so
 * only the returned bitmap stays usable.
 */
package com.lanlera.videocompress.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public class MediaUtils {

    public static String formatDuration(long duration) {

        // Milliseconds are truncated to whole seconds first: 65,500 becomes 65, shown as "1:05",
        // and 3,725,000 becomes 3725, shown as "1:02:05". Minutes are zero-padded only when hours
        // are shown.
        duration = duration / 1000;

        StringBuffer stringBuffer = new StringBuffer();
        int h = (int) (duration / 3600);
        int m = (int) (duration % 3600) / 60;
        int s = (int) duration % 60;

        if (h > 0) {
            stringBuffer.append(h);
            stringBuffer.append(":");
            if (m < 10) {
                stringBuffer.append("0" + m);
            } else {
                stringBuffer.append(m);
            }

            stringBuffer.append(":");

            if (s < 10) {
                stringBuffer.append("0" + s);
            } else {
                stringBuffer.append(s);
            }
        } else {
            stringBuffer.append(m);
            stringBuffer.append(":");
            if (s < 10) {
                stringBuffer.append("0" + s);
            } else {
                stringBuffer.append(s);
            }
        }

        return stringBuffer.toString();
    }

    public static String formatDurationPadded(long duration) {

        duration = duration / 1000;

        StringBuffer stringBuffer = new StringBuffer();
        int h = (int) (duration / 3600);
        int m = (int) (duration % 3600) / 60;
        int s = (int) duration % 60;

        if (h > 0) {
            stringBuffer.append(h);
            stringBuffer.append(":");
            if (m < 10) {
                stringBuffer.append("0" + m);
            } else {
                stringBuffer.append(m);
            }

            stringBuffer.append(":");

            if (s < 10) {
                stringBuffer.append("0" + s);
            } else {
                stringBuffer.append(s);
            }
        } else {

            // Under an hour, a literal "00:" hour field is added and minutes are padded too, so
            // 65,500 ms gives "00:01:05"; the hour count itself is never padded.
            stringBuffer.append("00:");

            if (m < 10) {
                stringBuffer.append("0" + m);
            } else {
                stringBuffer.append(m);
            }


            stringBuffer.append(":");
            if (s < 10) {
                stringBuffer.append("0" + s);
            } else {
                stringBuffer.append(s);
            }
        }

        return stringBuffer.toString();
    }

    /**
     * Expects options already filled by a bounds-only decode of path, so outHeight and outWidth
     * hold the source size. A reqHeight of 0 means the source height; reqWidth has no such
     * default. Returns null when the file does not decode.
     */
    public static Bitmap decodeSampledFile(BitmapFactory.Options options, final String path, int reqWidth, int reqHeight) {

        Bitmap bitmap = null;

        // Raw height and width of image
        final int height = options.outHeight;
        reqHeight = (reqHeight == 0 ? height : reqHeight);
        final int width = options.outWidth;

        if (reqHeight >= height && reqWidth >= width) {

            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(path, options);

        } else {

            // The target size keeps the aspect ratio. Example: 4000 wide by 3000 high into 1000 by
            // 1000 gives min(0.333, 0.25) = 0.25, which makes a 1000 by 750 target.
            float scale = Math.min(((float) reqHeight / (float) height), ((float) reqWidth / (float) width));

            int scaledWidth = (int)(scale * width);
            int scaledHeight= (int)(scale * height);

            // Sample by the larger of the two size ratios.
            final int heightRatio = Math.round(height / reqHeight);
            final int widthRatio = Math.round(width / reqWidth);

            options.inSampleSize = widthRatio <= heightRatio ? heightRatio : widthRatio;
            options.inJustDecodeBounds = false;

            bitmap = BitmapFactory.decodeFile(path, options);

            if (bitmap != null) {

                // The decoder applies inSampleSize only as a power of two (a 3 acts as 2), so the
                // decoded bitmap can exceed the target. This step scales it down to the exact
                // target and frees the larger bitmap.
                if (bitmap.getWidth() > scaledWidth || bitmap.getHeight() > scaledHeight) {

                    final Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
                    bitmap.recycle();
                    bitmap = newBitmap;
                }
            }
        }

        // EXIF is read from path again after decoding; a failed decode returns null without
        // reading it.
        return bitmap != null ? rotateBitmap(readExifRotation(path), bitmap) : bitmap;
    }

    public static Bitmap decodeThumbnail(String path, int reqWidth, int reqHeight) {

        Bitmap bitmap = null;
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // RGB_565 uses 2 bytes per pixel and has no alpha; the setting stays on options for the
        // pixel decodes below.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        BitmapFactory.decodeFile(path, options);

        // Raw height and width of image
        final int height = options.outHeight;
        reqHeight = (reqHeight == 0 ? height : reqHeight);
        final int width = options.outWidth;

        if (reqHeight >= height && reqWidth >= width) {

            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(path, options);

        } else {

            float scale = Math.min(((float) reqHeight / (float) height), ((float) reqWidth / (float) width));

            int scaledWidth = (int)(scale * width);
            int scaledHeight= (int)(scale * height);

            // Sample by the larger of the two size ratios.
            final int heightRatio = Math.round(height / reqHeight);
            final int widthRatio = Math.round(width / reqWidth);

            options.inSampleSize = widthRatio <= heightRatio ? heightRatio : widthRatio;
            options.inJustDecodeBounds = false;

            bitmap = BitmapFactory.decodeFile(path, options);

            if (bitmap != null) {

                if (bitmap.getWidth() > scaledWidth || bitmap.getHeight() > scaledHeight) {

                    final Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
                    bitmap.recycle();
                    bitmap = newBitmap;
                }
            }
        }

        return bitmap != null ? rotateBitmap(readExifRotation(path), bitmap) : bitmap;
    }

    /**
     * Returns 0 for normal, missing or flipped orientations, and when the file can't be read for
     * EXIF; the IOException is only logged.
     */
    public static int readExifRotation(String path) {

        int degrees = 0;
        ExifInterface exif = null;
        try {

            exif = new ExifInterface(path);

            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {

                case ExifInterface.ORIENTATION_ROTATE_90:

                    degrees = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:

                    degrees = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:

                    degrees = 270;
                    break;
            }

        } catch (IOException e) {

            e.printStackTrace();
        }

        return degrees;
    }

    /**
     * The matrix rotates about the origin, and createBitmap shifts the result back to start at (0,
     * 0), swapping width and height for 90 and 270. Non-positive degrees return the input
     * unchanged.
     */
    public static Bitmap rotateBitmap(int degrees, Bitmap resultBitmap) {

        if (degrees > 0) {

            Matrix matrix = new Matrix();
            matrix.setRotate(degrees);
            final Bitmap rotatedBitmap = Bitmap.createBitmap(resultBitmap, 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight(), matrix, true);
            if (rotatedBitmap != null) {

                // The source is recycled only once a rotated copy exists, so the caller's bitmap
                // must not be used after a rotation.
                resultBitmap.recycle();
                resultBitmap = rotatedBitmap;
            }
        }

        return resultBitmap;
    }

}
