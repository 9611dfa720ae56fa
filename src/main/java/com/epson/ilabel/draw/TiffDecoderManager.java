/*
 * Decodes TIFF images through a native decoder whose open, read and close calls act on one shared
 * state. Both methods therefore hold a single-permit semaphore around each open-to-close sequence.
 * An interrupted wait yields a null bitmap or a size of 0 by 0.
 */
package com.epson.ilabel.draw;

import android.graphics.Bitmap;

import com.tiffdecoder.TiffDecoder;

import java.util.concurrent.Semaphore;

public class TiffDecoderManager {

    public static class Size {
        public int width = 0;
        public int height = 0;
    }

    private static final Semaphore semaphore = new Semaphore(1);

    public static Bitmap decodeTiffFile(String path) {
        Bitmap bitmap = null;

        try {
            semaphore.acquire();

            try {
                TiffDecoder.nativeTiffOpen(path);

                // The pixel array, width and height are read between open and close. The finally
                // closes the decoder and frees the permit even if createBitmap throws.
                bitmap = Bitmap.createBitmap(
                        TiffDecoder.nativeTiffGetBytes()
                        , TiffDecoder.nativeTiffGetWidth()
                        , TiffDecoder.nativeTiffGetHeight()
                        ,Bitmap.Config.ARGB_8888
                );
            } finally {
                TiffDecoder.nativeTiffClose();

                semaphore.release();
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    public static Size getTiffImageSize(String path) {
        Size size = new Size();

        try {
            semaphore.acquire();

            TiffDecoder.nativeTiffOpen(path);

            size.width = TiffDecoder.nativeTiffGetWidth();
            size.height = TiffDecoder.nativeTiffGetHeight();

            TiffDecoder.nativeTiffClose();

            semaphore.release();

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return size;
    }
}
