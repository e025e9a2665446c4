// Stand-in for the label printer SDK, which no registry serves: turns a rendered page into a TSC
// BITMAP command.
package com.gprinter.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class PDFUtils {
    /**
     * "BITMAP 0,0,widthBytes,height,0," followed by the image row by row, one bit a dot, most
     * significant bit first. As TSC expects, a dark pixel is a 0 bit (printed) and a light one a
     * 1 bit.
     */
    public static byte[] drawTscPDFLib(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int widthBytes = (width + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = ("BITMAP 0,0," + widthBytes + "," + height + ",0,").getBytes(StandardCharsets.US_ASCII);
        out.write(head, 0, head.length);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int b = 0; b < widthBytes; b++) {
                int bits = 0xFF;
                for (int i = 0; i < 8 && b * 8 + i < width; i++) {
                    int c = row[b * 8 + i];
                    int luminance = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                    if (Color.alpha(c) >= 128 && luminance < 128) {
                        bits &= ~(0x80 >> i);
                    }
                }
                out.write(bits);
            }
        }
        return out.toByteArray();
    }
}
