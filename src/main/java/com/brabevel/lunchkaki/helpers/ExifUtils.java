/*
 * Turns a decoded bitmap upright using the EXIF orientation tag read from its image file,
 * returning a rotated copy for 90, 180 or 270 degrees and the same bitmap in every other case.
 */
package com.brabevel.lunchkaki.helpers;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public class ExifUtils {

    /** The bitmap turned upright by the EXIF orientation of filePath; unchanged when there is none. */
    public static Bitmap rotateBitmap(String filePath, Bitmap bitmap) {
        int degrees;
        try {
            // A missing tag defaults to normal, so it reaches default just like any other value
            // outside the three rotations, and the input comes back as is.
            switch (new ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
                default: return bitmap;
            }
        } catch (IOException e) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // A new bitmap is returned, smoothed by the filter flag; for 90 or 270 the sides swap, so
        // 4000x3000 becomes 3000x4000.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
