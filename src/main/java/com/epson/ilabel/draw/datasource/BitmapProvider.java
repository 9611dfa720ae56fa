/*
 * Base for image sources: subclasses build a Bitmap on demand and define equality through
 * isEqualToBitmapProvider. equals() calls it only for other BitmapProvider instances.
 */
package com.epson.ilabel.draw.datasource;

import android.graphics.Bitmap;

public abstract class BitmapProvider {

    public static class Size {
        public int width;
        public int height;
    }

    /**
     * Bitmapオブジェクトを生成する
     * @return Bitmap
     */
    public abstract Bitmap create();

    /**
     * 元画像サイズを返す
     * @return サイズ
     */
    public Size getSize() {
        // This default decodes a whole bitmap just to read its dimensions, and a null bitmap
        // leaves both at 0.
        Size size = new Size();
        Bitmap bitmap = create();
        if (bitmap != null) {
            size.width = bitmap.getWidth();
            size.height = bitmap.getHeight();
        }
        return size;
    }

    /**
     * compare
     */

    @Override
    public boolean equals(Object o) {
        if (o instanceof BitmapProvider) {
            return isEqualToBitmapProvider((BitmapProvider) o);
        }

        return false;
    }

    /**
     * オブジェクト比較
     * @param other - 比較対象
     * @return bool
     */
    protected abstract boolean isEqualToBitmapProvider(BitmapProvider other);

    /**
     * Set and read by ContentUriBitmapProvider to choose PDF rendering.
     */
    public boolean mPdfFlg;
}
