/*
 * Tests ImageCompressor.compressImage on files in the app's cache directory, with Robolectric's
 * native graphics so that bitmaps are really encoded and decoded. One test draws a 1600 by 1200
 * picture, saves it as a quality-95 JPEG and asks for quality 50. It then checks the output's
 * bounds, its type and that it is smaller than the input. The other test passes a five-byte file
 * and expects the call to throw.
 */
package com.lanlera.videocompress.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCompressorTest {

    @Test
    public void compressImageWritesASmallerJpegOfTheRequestedSize() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        File in = new File(context.getCacheDir(), "in.jpg");
        Bitmap source = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(source);
        Paint paint = new Paint();
        for (int i = 0; i < 40; i++) {
            paint.setColor(Color.rgb(i * 6, 255 - i * 6, (i * 37) % 255));
            // Circle i sits at (40i, 30i) with radius 100 + i, so the last one, i = 39, is centred
            // at (1560, 1170) inside the 1600 by 1200 bitmap.
            canvas.drawCircle(40 * i, 30 * i, 100 + i, paint);
        }
        try (FileOutputStream out = new FileOutputStream(in)) {
            source.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        File outFile = new File(context.getCacheDir(), "out.jpg");

        ImageCompressor.compressImage(context, in, null, 480, 640, Uri.fromFile(outFile), 50,
                Bitmap.CompressFormat.JPEG, 0);

        BitmapFactory.Options o = new BitmapFactory.Options();
        // Reads only the header: outWidth, outHeight and outMimeType are filled without decoding
        // any pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(outFile.getPath(), o);
        // Going from 1600 by 1200 to 640 by 480 divides both sides by 2.5, so the aspect ratio is
        // kept.
        assertEquals(640, o.outWidth);
        assertEquals(480, o.outHeight);
        assertEquals("image/jpeg", o.outMimeType);
        assertTrue(outFile.length() < in.length());
    }

    /** A file that is no image fails with an IOException, which the photo jobs catch per photo. */
    @Test(expected = IOException.class)
    public void anUndecodableImageFailsWithAnIOException() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        File in = new File(context.getCacheDir(), "broken.jpg");
        try (FileOutputStream out = new FileOutputStream(in)) {
            out.write(new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3});
        }
        ImageCompressor.compressImage(context, in, null, 480, 640, Uri.fromFile(new File(context.getCacheDir(), "out.jpg")),
                50, Bitmap.CompressFormat.JPEG, 0);
    }
}
