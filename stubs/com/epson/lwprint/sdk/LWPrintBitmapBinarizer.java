// Stand-in for the label printer's SDK: turns an image into printer dots. The image is scaled to
// the asked size (each dot the mean of the source pixels it covers, transparent counting as
// white), then each dot is made dotColor or white by a threshold, by error diffusion
// (Floyd-Steinberg) or by an ordered 4 x 4 screen.
package com.epson.lwprint.sdk;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Map;

public class LWPrintBitmapBinarizer {
    /**
     * Printing settings that the callers hand on for the next conversion. The simulated printer
     * takes the same gray scale for every model, speed and tape, so they change nothing here.
     */
    public static boolean useDefaultTable = true;
    public static boolean isLowSpeed;
    public static int tapeWidth;
    static int modelNumber;

    private static final int[][] SCREEN = {{0, 8, 2, 10}, {12, 4, 14, 6}, {3, 11, 1, 9}, {15, 7, 13, 5}};

    public static void setModelNumberFromUsbmdl(String usbmdl) {
        Map<String, String> info = new LWPrintProductInformation().getInformation(usbmdl);
        modelNumber = info == null ? 0 : Integer.parseInt(info.get(LWPrintProductInformation.LWPrintProductModelNumber));
    }

    /** A dot where the gray level (0 black to 255 white) is below threshold. */
    public static Bitmap convertByThreshold(Bitmap src, int dstWidth, int dstHeight, int dotColor, int threshold) {
        int[] gray = scaledGray(src, dstWidth, dstHeight);
        for (int i = 0; i < gray.length; i++) {
            gray[i] = gray[i] < threshold ? dotColor : Color.WHITE;
        }
        return bitmap(gray, dstWidth, dstHeight);
    }

    public static Bitmap convertByDither(Bitmap src, int dstWidth, int dstHeight, int dotColor) {
        int[] gray = scaledGray(src, dstWidth, dstHeight);
        for (int y = 0; y < dstHeight; y++) {
            for (int x = 0; x < dstWidth; x++) {
                int i = y * dstWidth + x;
                boolean dot = gray[i] < 128;
                int error = dot ? gray[i] : gray[i] - 255;
                gray[i] = dot ? dotColor : Color.WHITE;
                // The error goes 7/16 right, 3/16 down left, 5/16 down and 1/16 down right.
                if (x + 1 < dstWidth) {
                    gray[i + 1] += error * 7 / 16;
                }
                if (y + 1 < dstHeight) {
                    if (x > 0) {
                        gray[i + dstWidth - 1] += error * 3 / 16;
                    }
                    gray[i + dstWidth] += error * 5 / 16;
                    if (x + 1 < dstWidth) {
                        gray[i + dstWidth + 1] += error / 16;
                    }
                }
            }
        }
        return bitmap(gray, dstWidth, dstHeight);
    }

    public static Bitmap convertByScreen(Bitmap src, int dstWidth, int dstHeight, int dotColor) {
        int[] gray = scaledGray(src, dstWidth, dstHeight);
        for (int y = 0; y < dstHeight; y++) {
            for (int x = 0; x < dstWidth; x++) {
                int i = y * dstWidth + x;
                gray[i] = gray[i] * 16 < SCREEN[y % 4][x % 4] * 256 + 128 ? dotColor : Color.WHITE;
            }
        }
        return bitmap(gray, dstWidth, dstHeight);
    }

    /** Gray levels of src scaled to width x height. */
    private static int[] scaledGray(Bitmap src, int width, int height) {
        int srcWidth = src.getWidth(), srcHeight = src.getHeight();
        int[] pixels = new int[srcWidth * srcHeight];
        src.getPixels(pixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);
        int[] gray = new int[width * height];
        for (int y = 0; y < height; y++) {
            int top = (int) ((long) y * srcHeight / height);
            int bottom = Math.max(top + 1, (int) ((long) (y + 1) * srcHeight / height));
            for (int x = 0; x < width; x++) {
                int left = (int) ((long) x * srcWidth / width);
                int right = Math.max(left + 1, (int) ((long) (x + 1) * srcWidth / width));
                long sum = 0;
                for (int sy = top; sy < bottom; sy++) {
                    for (int sx = left; sx < right; sx++) {
                        int color = pixels[sy * srcWidth + sx];
                        int alpha = Color.alpha(color);
                        int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
                        sum += (luminance * alpha + 255 * (255 - alpha)) / 255;
                    }
                }
                gray[y * width + x] = (int) (sum / ((bottom - top) * (right - left)));
            }
        }
        return gray;
    }

    private static Bitmap bitmap(int[] pixels, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
