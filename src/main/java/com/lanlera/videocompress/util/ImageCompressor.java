/*
 * Decodes an image from a content URI or a file, downsamples it during decoding, applies its EXIF
 * orientation plus an extra rotation, scales it to fit a target box and writes it compressed to an
 * output URI. compressImage opens the streams and calls decodeScaledBitmap. That method calls
 * calculateInSampleSize between a bounds-only decode and the pixel decode. calculateInSampleSize
 * records the source size and chosen sample size in static fields that all callers share.
 */
package com.lanlera.videocompress.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;

public class ImageCompressor {

    /**
     * These are static, so one set of values is shared by every caller and overwritten by each
     * calculateInSampleSize call.
     */
    private static int sourceHeight;
    private static int sourceWidth;
    private static int sampleSize;

    /**
     * Needs options filled by a bounds-only decode. The sample size doubles while one more halving
     * would still leave both sides at or above the request. Example: 3000 high by 4000 wide with
     * 1000 by 1000 requested gives halves of 1500 and 2000; 1500 / 2 = 750 is under 1000, so the
     * result is 2 and the decode comes out 1500 by 2000.
     */
    private static int calculateInSampleSize(final BitmapFactory.Options options, int reqHeight, int reqWidth) {

        // Raw height and width of image
        final int height = options.outHeight;
        sourceHeight = height;
        final int width = options.outWidth;
        sourceWidth = width;

        sampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / sampleSize) >= reqHeight
                    && (halfWidth / sampleSize) >= reqWidth) {

                sampleSize *= 2;
            }
        }

        return sampleSize;
    }

    /**
     * The input descriptor is optional; if opening inputUri fails, decoding falls back to
     * imageFile. compressionLevel is the 0-100 quality for Bitmap.compress. The output is flushed
     * and closed, and the input descriptor closed, even when decoding throws.
     */
    public static void compressImage(Context context, File imageFile, Uri inputUri, int destHeight, int destWidth, Uri outUri, int compressionLevel, Bitmap.CompressFormat compressFormat, int rotation) throws IOException {

        OutputStream outputStream = null;
        FileDescriptor descriptor = null;
        ParcelFileDescriptor input = null;
        try {

            // The output opens first, so a failure here throws before any input is opened.
            outputStream = context.getContentResolver().openOutputStream(outUri);
            if (inputUri != null) {

                try {

                    input = context.getContentResolver().openFileDescriptor(inputUri, "r");
                    descriptor = input.getFileDescriptor();

                } catch (Exception e) {

                    // A failed open is only logged: descriptor stays null, and decoding then reads
                    // imageFile by its path.
                    e.printStackTrace();
                }
            }

            Bitmap scaledBitmap = decodeScaledBitmap(imageFile, descriptor, destHeight, destWidth, rotation);
            scaledBitmap.compress(compressFormat, compressionLevel, outputStream);

        } finally {

            if (input != null) {
                input.close();
            }
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
        }
    }

    /**
     * Decodes twice: bounds only, then pixels with the sample size. A non-positive reqHeight or
     * reqWidth disables both sampling and scaling. An image that does not decode throws.
     */
    public static Bitmap decodeScaledBitmap(File imageFile, FileDescriptor descriptor, int reqHeight, int reqWidth, int rotation) throws IOException {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        if (descriptor != null) {

            BitmapFactory.decodeFileDescriptor(descriptor, null, options);

        } else {

            BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        }

        // Calculate inSampleSize
        if (reqHeight > 0 && reqWidth > 0) {

            options.inSampleSize = calculateInSampleSize(options, reqHeight, reqWidth);
        }

        options.inJustDecodeBounds = false;

        Bitmap converted = null;
        if (descriptor != null) {

            converted = BitmapFactory.decodeFileDescriptor(descriptor, null, options);

        } else {

            converted = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        }
        if (converted == null) {
            throw new IOException("Cannot decode " + imageFile.getName());
        }

        ExifInterface exif;

        // The descriptor is used for EXIF only from Android Q on; on older versions, or when there
        // is no descriptor, EXIF is read from imageFile's path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && descriptor != null) {

            exif = new ExifInterface(descriptor);

        } else {

            exif = new ExifInterface(imageFile.getAbsolutePath());
        }

        // A missing tag gives 0, which matches no rotate case, so no EXIF rotation is applied;
        // flip orientations are also left as they are.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

        Matrix matrix = new Matrix();
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {

            matrix.postRotate(90);

        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {

            matrix.postRotate(180);

        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {

            matrix.postRotate(270);
        }

        // Applied after the EXIF rotation, so the two add up: an EXIF 90 plus a rotation of 90
        // turns the image 180 degrees. Zero or negative values are ignored.
        if (rotation > 0) {

            matrix.postRotate(rotation);
        }

        Bitmap destBitmap;
        // When the sampled bitmap already fits, it is only rotated, never enlarged. A non-positive
        // request fails this test, and the inner check below then skips scaling.
        if (reqHeight >= converted.getHeight() && reqWidth >= converted.getWidth()) {

            destBitmap = Bitmap.createBitmap(converted, 0, 0, converted.getWidth(), converted.getHeight(), matrix, true);

        } else {

            if (reqHeight > 0 && reqWidth > 0) {

                // Fits the image inside the box while keeping its aspect ratio, judged on the
                // decoded, unrotated size. Example: 2000 wide by 1500 high into 1000 by 1000 gives
                // min(0.5, 0.667) = 0.5, so the result is 1000 by 750.
                float scale = Math.min(((float) reqWidth / (float) converted.getWidth()), ((float) reqHeight / (float) converted.getHeight()));

                matrix.postScale(scale, scale);
            }

            destBitmap = Bitmap.createBitmap(converted, 0, 0, converted.getWidth(), converted.getHeight(), matrix, true);
        }

        return destBitmap;
    }

}
