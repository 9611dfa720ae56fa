/*
 * Decodes an image file by path and scales it so its shorter side is at most a limit. When the
 * platform decoder cannot read the file, it falls back to the native TIFF decoder. Results go into
 * one static LRU cache keyed by path and shared by every instance. Repeated create() calls for a
 * path therefore return the same Bitmap object until it is evicted or clearCache() empties the
 * cache.
 */
package com.epson.ilabel.draw.datasource;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.LruCache;

import com.epson.ilabel.common.Utils;
import com.epson.ilabel.draw.TiffDecoderManager;

public class FileBitmapProvider extends BitmapProvider {

    private String mFilePath = "";

    public FileBitmapProvider(final String filePath) {
        mFilePath = filePath;
    }

    public static void clearCache() {

        BitmapCache.evictAll();
        System.gc();
    }

    @Override
    public Bitmap create() {

        // Only cache reads and writes hold the lock; decoding and scaling run outside it.
        synchronized (BitmapCache) {

            Bitmap bitmap = BitmapCache.get(mFilePath);
            if (bitmap != null) {
                return bitmap;
            }
        }

        // ファイルから画像を読み込む
        Bitmap bitmap = BitmapFactory.decodeFile(mFilePath);

        // TIFFファイルの場合は別口のデコーダで読み込む
        if (bitmap == null) {

            // The TIFF check runs only after the platform decoder returns null. If both fail, null
            // is returned and nothing is cached.
            if (mFilePath != null && Utils.isTiffFormat(mFilePath)) {

                bitmap = TiffDecoderManager.decodeTiffFile(mFilePath);
            }
        }

        if (bitmap == null) {
            return null;
        }

        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();

        // The shorter side is capped at 510, or 200 on one specific Build.MODEL value. For
        // example, 1020 x 3000 gives rate 2 and a 510 x 1500 result.
        float limit = 510;
        if(TextUtils.equals(Build.MODEL, "KYV35")) {
            limit = 200;
        }

        if (width < height) {
            if (width > limit) {
                float rate = width / limit;
                bitmap = Bitmap.createScaledBitmap(
                        bitmap,
                        (int) (width / rate),
                        (int) (height / rate),
                        true
                );
                System.gc();

                synchronized (BitmapCache) {

                    BitmapCache.put(mFilePath, bitmap);
                }

                return bitmap;
            }
        } else {
            if (height > limit) {
                float rate = height / limit;
                bitmap = Bitmap.createScaledBitmap(
                        bitmap,
                        (int) (width / rate),
                        (int) (height / rate),
                        true
                );
                System.gc();

                synchronized (BitmapCache) {

                    BitmapCache.put(mFilePath, bitmap);
                }

                return bitmap;
            }
        }

        // Images already within the limit are cached at their decoded size.
        synchronized (BitmapCache) {

            BitmapCache.put(mFilePath, bitmap);
            return bitmap;
        }
    }

    @Override
    protected boolean isEqualToBitmapProvider(BitmapProvider other) {

        if (other instanceof FileBitmapProvider) {

            final FileBitmapProvider compareTo = (FileBitmapProvider)other;
            return TextUtils.equals(mFilePath, compareTo.mFilePath);
        }
        else {
            return false;
        }
    }

    @Override
    public Size getSize() {

        final Size size = new Size();

        // ビットマップファイルの場合
        BitmapFactory.Options options = new BitmapFactory.Options();
        // outWidth is -1 when the file cannot be decoded, which sends TIFF files to the native
        // decoder. The size reported is the file's own, not the scaled size create() returns.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mFilePath, options);
        size.width = options.outWidth;
        size.height = options.outHeight;
        if (size.width <= 0) {
            if (Utils.isTiffFormat(mFilePath)) {
                TiffDecoderManager.Size tiffSize = TiffDecoderManager.getTiffImageSize(mFilePath);
                size.width = tiffSize.width;
                size.height = tiffSize.height;
            }
        }

        return size;
    }

    private static class BitmapCache extends LruCache<String, Bitmap> {

        public BitmapCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Entries are weighed in bytes: a 510 x 1500 ARGB_8888 bitmap takes 3,060,000 of the
            // 5,242,880-byte limit. LruCache evicts the least recently used entries until the
            // total fits.
            return value.getByteCount();
        }
    }

    private static final BitmapCache BitmapCache = new BitmapCache(1024 * 1024 * 5); // 5MB
}
