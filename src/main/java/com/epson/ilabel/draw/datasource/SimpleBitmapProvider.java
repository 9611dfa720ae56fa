/*
 * Holds one bitmap, passed through Bitmap.createBitmap at construction and again on each create();
 * a null input makes create() return null. getSize() comes from the base class, which calls
 * create(). A provider is equal only to itself.
 */
package com.epson.ilabel.draw.datasource;

import android.graphics.Bitmap;

public class SimpleBitmapProvider extends BitmapProvider {

    private Bitmap mBitmap;

    public SimpleBitmapProvider(final Bitmap baseBitmap) {

        if (baseBitmap != null) {
            this.mBitmap = Bitmap.createBitmap(baseBitmap);
        }
        else {
            this.mBitmap = null;
        }
    }

    @Override
    public Bitmap create() {

        if (mBitmap != null) {
            return Bitmap.createBitmap(mBitmap);
        }
        else {
            return null;
        }
    }

    @Override
    protected boolean isEqualToBitmapProvider(BitmapProvider other) {

        if (other instanceof SimpleBitmapProvider) {
            // 同一インスタンスの場合のみ等しいとする
            return this == other;
        }
        else {
            return false;
        }
    }
}
