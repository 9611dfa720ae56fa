/*
 * Loads an image from the app's assets by path, either fully decoded or, for getSize, by reading
 * only the header dimensions. Two providers are equal when their paths match, whatever asset
 * managers they hold.
 */
package com.epson.ilabel.draw.datasource;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Assetsから画像を展開する
 */
public class AssetBitmapProvider extends BitmapProvider {

    private AssetManager mAssetManager;
    private String mPath;

    public AssetBitmapProvider(final AssetManager assetManager, final String path) {
        mAssetManager = assetManager;
        mPath = path;
    }

    @Override
    public Bitmap create() {
        // A null or empty path gives null before any asset is opened.
        if (TextUtils.isEmpty(mPath)) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            // An IOException while opening leaves the bitmap null, and a stream that opens but
            // cannot be decoded also gives null from decodeStream.
            InputStream is = mAssetManager.open(mPath);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    public Size getSize() {

        // Returns null rather than an empty size when the manager or path is missing.
        if (mAssetManager == null || TextUtils.isEmpty(mPath)) {
            return null;
        }

        Size size = new Size();
        InputStream is = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // No pixels are allocated here. Only outWidth and outHeight are filled, and both are
            // -1 when the stream cannot be decoded.
            options.inJustDecodeBounds = true;
            is = mAssetManager.open(mPath);
            BitmapFactory.decodeStream(is, new Rect(), options);
            size.width = options.outWidth;
            size.height = options.outHeight;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return size;
    }

    @Override
    protected boolean isEqualToBitmapProvider(BitmapProvider other) {
        if (other instanceof AssetBitmapProvider) {
            AssetBitmapProvider compareTo = (AssetBitmapProvider) other;
            return TextUtils.equals(compareTo.mPath, mPath);
        } else {
            return false;
        }
    }

    /**
     * Getter
     */

    public String getPath() {
        return mPath;
    }
}
