/*
 * Stand-in for the receipt printer SDK (not on these machines): builds the byte commands of a
 * plain line printer: raster images as one bit a dot, text as it is, cut and drawer codes.
 */
package com.syvivia.mobile.android.thirdparty.starmicronics;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class PrinterFunctions {
    private static final byte ESC = 0x1B;

    public static byte[] createCommandsOpenCashDrawer() {
        return new byte[] {0x07};
    }

    public static byte[] createCommandsEnglish2inchRasterModeReceipt(int width, Bitmap bitmap) {
        return raster(width, bitmap);
    }

    public static byte[] createCommandsEnglish3inchRasterModeReceipt(int width, boolean compress, Bitmap bitmap) {
        return raster(width, bitmap);
    }

    public static byte[] createCommandsFooterText(String text) {
        return (text + "\n").getBytes(StandardCharsets.ISO_8859_1);
    }

    public static byte[] createCommandsCutPaper() {
        return new byte[] {ESC, 'd', 0x03};
    }

    /** ESC '*' r, the width in bytes and the row count, then each row a dot a bit (dark is 1). */
    private static byte[] raster(int width, Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int rowBytes = (width + 7) / 8;
        int rows = bitmap == null ? 0 : bitmap.getHeight();
        out.write(ESC);
        out.write('*');
        out.write('r');
        out.write(rowBytes & 0xFF);
        out.write((rowBytes >> 8) & 0xFF);
        out.write(rows & 0xFF);
        out.write((rows >> 8) & 0xFF);
        for (int y = 0; y < rows; y++) {
            for (int b = 0; b < rowBytes; b++) {
                int bits = 0;
                for (int x = b * 8; x < b * 8 + 8; x++) {
                    bits <<= 1;
                    if (x < bitmap.getWidth()) {
                        int pixel = bitmap.getPixel(x, y);
                        if (Color.alpha(pixel) > 127 && Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 384) {
                            bits |= 1;
                        }
                    }
                }
                out.write(bits);
            }
        }
        return out.toByteArray();
    }
}
