/*
 * Stand-in for the native TIFF decoder library (a JNI .so that no package registry serves).
 * Same static, handle-less calls: open one file, read its pixels and size, close it. The decoding
 * itself is handed on to the JDK's TIFF reader in javax.imageio (JDK 9+), so it runs where the
 * app's code runs on a JVM (Robolectric), not on a device.
 */
package com.tiffdecoder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;

public class TiffDecoder {

    private static int[] sPixels;
    private static int sWidth;
    private static int sHeight;

    /**
     * Decodes the first image of the TIFF file at path and keeps it until nativeTiffClose.
     * @return 0 on success, -1 when the file cannot be read or is not a TIFF image
     */
    public static int nativeTiffOpen(String path) {
        nativeTiffClose();
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("tiff");
        if (path == null || !readers.hasNext()) {
            return -1;
        }
        ImageReader reader = readers.next();
        try (FileImageInputStream in = new FileImageInputStream(new File(path))) {
            reader.setInput(in);
            BufferedImage image = reader.read(0);
            sWidth = image.getWidth();
            sHeight = image.getHeight();
            // ARGB, row by row: the layout Bitmap.createBitmap(int[], w, h, ARGB_8888) takes
            sPixels = image.getRGB(0, 0, sWidth, sHeight, null, 0, sWidth);
            return 0;
        } catch (IOException | RuntimeException e) {
            return -1;
        } finally {
            reader.dispose();
        }
    }

    /** The ARGB pixels of the open image, or null when none is open. */
    public static int[] nativeTiffGetBytes() {
        return sPixels;
    }

    public static int nativeTiffGetWidth() {
        return sWidth;
    }

    public static int nativeTiffGetHeight() {
        return sHeight;
    }

    public static void nativeTiffClose() {
        sPixels = null;
        sWidth = 0;
        sHeight = 0;
    }
}
