// Stand-in for the label printer SDK, which no registry serves: image helpers.
package com.gprinter.utils;

import android.graphics.Bitmap;

public class GpUtils {
    /** A copy of the bitmap scaled to the given size. */
    public static Bitmap resizeImage(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
