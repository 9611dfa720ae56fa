/*
 * Turns an image from a BitmapProvider into a binarized or alpha-thresholded bitmap sized to the
 * renderer's area, then draws it with alignment, margin and optional clipping. Each setter that
 * changes the output drops mBinarizedBitmap, and the geometry setters also drop the cached auto
 * length, which makes needsToPrepare true again. A prepare call without mCreateBitmap only records
 * the target width and height. The bitmap itself is built only when mCreateBitmap is set, as
 * render and getBinarizedBitmap do. For non-PDF providers render discards the bitmap after drawing
 * and keeps the pixel array unless told otherwise; when no provider is set, prepare can turn that
 * array back into a bitmap.
 */
package com.epson.ilabel.draw.renderer.content;

import android.content.ContentResolver;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import com.epson.ilabel.draw.datasource.AssetBitmapProvider;
import com.epson.ilabel.draw.datasource.BitmapProvider;
import com.epson.ilabel.draw.datasource.ContentUriBitmapProvider;
import com.epson.ilabel.draw.datasource.SimpleBitmapProvider;
import com.epson.ilabel.draw.renderer.RenderUtils;
import com.epson.ilabel.draw.renderer.Renderer;
import com.epson.lwprint.sdk.LWPrintBitmapBinarizer;

import java.util.Arrays;

/**
 * ビットマップの描画を行う
 */
public class BitmapRenderer extends Renderer {

    public enum Align {
        Start,
        Center,
        End,
        Fill,
    }

    public enum BinarizeType {
        Threshold,
        ErrorDiffusion,
        Screen,
    }

    /**
     * Source of the image; when null, prepare can only rebuild from mBinarizedBitmapData.
     */
    private transient BitmapProvider mProvider;  ///< Bitmapを提供するクラス

    //region
    // 以下はProviderからBitmapへ転換するときに利用する情報
    private Align mAlign;        ///< 配置
    private boolean mShouldClip; ///< 元画像の形で切り抜くかどうか
    private boolean mIsTransparent; ///< アルファ値がある場合に透過させて後ろのオブジェクトが見えるようにするかどうか
    private boolean mNeedsMargin; ///< マージンを設けるかどうか
    private boolean mAutoResize;
    /**
     * Cached content length in pixels, derived by getLengthOfContent; any negative value means
     * stale and forces both a recalculation and a prepare.
     */
    private float mAutoAreaLength = -1f;
    /**
     * Fraction of the area left empty when mNeedsMargin is set, also used as the margin base in
     * Fill mode; 0.1 by default.
     */
    private float mMarginRate;
    //endregion

    //region
    // 以下は二値化する際に利用する情報
    private BinarizeType mBinarizeType; ///< 二値化の種類
    /**
     * Passed to the threshold binarizer; the default is 128.
     */
    private int mThresholdValue;        ///< 二値化の際の閾値
    /**
     * Config, width and height of the last built image, kept so prepare can rebuild a Bitmap from
     * mBinarizedBitmapData without the provider.
     */
    private Bitmap.Config mBinarizedBitmapConfig;
    private int mBinarizedBitmapWidth;
    private int mBinarizedBitmapHeight;
    //endregion

    private transient Bitmap mBinarizedBitmap;   ///< 二値化した画像
    /**
     * Row-major ARGB copy of mBinarizedBitmap, width times height ints.
     */
    private transient int[] mBinarizedBitmapData;   ///< 二値化した画像データの内容

    private transient Paint mDrawingPaint;
    private transient Paint mClippingPaint;

    /**
     * Forces one more prepare; set after a sizing-only pass so that the real build still happens.
     */
    private boolean mNeedsToPrepare = false;

    /**
     * When false, prepareStandard only computes the target size; when true, it builds the bitmap.
     */
    private boolean mCreateBitmap = false;
    /**
     * If true, render also drops the pixel array after drawing a non-PDF image, so the next draw
     * must go back to the provider.
     */
    private boolean mKReleaseBinarizedBitmapData = false;

    public BitmapRenderer() {
        mAlign = Align.Center;
        mThresholdValue = 128;
        mIsTransparent = true;
        mMarginRate = 0.1f;
    }

    public void setReleaseBinarizedBitmapData(boolean init) { mKReleaseBinarizedBitmapData = init; }

    /**
     * Bitmapを提供するクラスの設定をおこなう
     * @param bitmapProvider 提供クラス
     */
    public void setProvider(BitmapProvider bitmapProvider) {
        // An equal provider keeps every cache, while a new one clears everything derived from the
        // old image.
        if (mProvider == null || !mProvider.equals(bitmapProvider)) {
            mProvider = bitmapProvider;
            mAutoAreaLength = -1f;
            // 内容が変わっている可能性があるのでいったん消す
            mBinarizedBitmap = null;
            mBinarizedBitmapData = null;
            mBinarizedBitmapConfig = null;
            mBinarizedBitmapWidth = 0;
            mBinarizedBitmapHeight = 0;
            mNeedsToPrepare = true;
        }
    }

    @Override
    public boolean isEmpty() {
        // Empty only when there is neither a source nor any cached image or pixel data.
        return mProvider == null && mBinarizedBitmap == null && mBinarizedBitmapData == null;
    }

    /**
     * contentProviderUriによる設定をおこなう
     * @param resolver Resolver
     * @param uri Uri
     */
    public void setContentProviderUri(ContentResolver resolver, Uri uri) {
        BitmapProvider ContentUriBisProv = new ContentUriBitmapProvider(resolver, uri, "");

        setProvider(ContentUriBisProv);
    }

    public void setAssetImagePath(AssetManager resources, String path) {
        setProvider(new AssetBitmapProvider(resources, path));
    }

    /**
     * Get the Path in Asset image.
     * @return null: Not image whose a path indicates the content in Asset
     *         Not Null: Path
     */
    public String getAssetImagePath() {
        // Returns null for any other provider type and when no provider is set.
        return (mProvider instanceof AssetBitmapProvider)?((AssetBitmapProvider)mProvider).getPath():null;
    }
    public void setImageBitmap(Bitmap bitmap) {
        setProvider(new SimpleBitmapProvider(bitmap));
    }

    public void setBinarizeType(BinarizeType type) {
        if (mBinarizeType != type) {
            mBinarizeType = type;
            // The binarize type decides the whole pixel conversion, so the bitmap must be rebuilt.
            mBinarizedBitmap = null;
        }
    }
    
    public void setAlign(Align align) {
        if (mAlign != align) {
            // Start, Center and End produce the same bitmap size and differ only in the offset
            // chosen in render. Only moving into or out of Fill, which sizes the bitmap to the
            // area, needs a rebuild.
            if ( (mAlign == Align.Fill && align != Align.Fill) || (mAlign != Align.Fill && align == Align.Fill) ) {
                mBinarizedBitmap = null;
            }
            mAlign = align;
        }
    }

    public Align getAlign() { return mAlign; }

    public BinarizeType getBinarizeType() {
        return mBinarizeType;
    }
    
    public void setThresholdValue(int value) {
        if (mThresholdValue != value) {
            mThresholdValue = value;
            // Other binarize types ignore the threshold, so their bitmap stays valid.
            if (mBinarizeType == BinarizeType.Threshold) {
                mBinarizedBitmap = null;
            }
        }
    }
    public int getThresholdValue() {
        return mThresholdValue;
    }

    public Bitmap getOriginalBitmap() {
        // Asks the provider for the image on every call; nothing is cached here.
        return mProvider != null ? mProvider.create() : null;
    }

    public BitmapProvider.Size getBitmapSize(){
        BitmapProvider.Size ret;
        if(mProvider != null) {
            // With a provider, the size comes from it and no image is built.
            return mProvider.getSize();
        }else{
            final Bitmap bitmap = getOriginalBitmap();
            ret = new BitmapProvider.Size();
            if(bitmap != null ) {
                ret.width = bitmap.getWidth();
                ret.height = bitmap.getHeight();
            }else{
                // Falls back to the size recorded at the last build when no image is available.
                ret.width = mBinarizedBitmapWidth;
                ret.height = mBinarizedBitmapHeight;
            }
        }
        return ret;
    }

    public Bitmap getBinarizedBitmap() {
        if (mBinarizedBitmap == null) {
            // Turns on the building pass for this one prepare call and turns it off again
            // afterwards.
            mCreateBitmap = true;
            prepare();
            mCreateBitmap = false;
        }
        return mBinarizedBitmap;
    }

    public void setShouldClip(boolean shouldClip) {
        if (mShouldClip != shouldClip) {
            mShouldClip = shouldClip;
            mBinarizedBitmap = null;
        }
    }

    public void setTransparent(boolean isTransparent) {
        if (mIsTransparent != isTransparent) {
            mIsTransparent = isTransparent;
            mBinarizedBitmap = null;
        }
    }

    public void setNeedsMargin(boolean needsMargin) {
        if (mNeedsMargin != needsMargin) {
            mNeedsMargin = needsMargin;
            mBinarizedBitmap = null;
        }
    }

    public void setAutoResize(boolean autoResize) {
        if (mAutoResize != autoResize) {
            mAutoResize = autoResize;
            mBinarizedBitmap = null;
        }
    }

    @Override
    public void setAreaLengthInch(float length) {
        boolean needsToUpdate;
        if (isLengthUnspecified()) {
            // While the length is unspecified, Float.MIN_VALUE is the auto-length value the parent
            // passes, so it does not count as a change.
            needsToUpdate = (length != Float.MIN_VALUE);
        } else {
            needsToUpdate = (getAreaLengthInch() != length);
        }
        if (needsToUpdate) {
            mBinarizedBitmap = null;
        }
        super.setAreaLengthInch(length);
    }

    @Override
    public void setAreaBreadthInch(float breadth) {
        if (getAreaBreadthInch() != breadth) {
            mBinarizedBitmap = null;
            // The auto length depends on the breadth, so it must be recalculated as well.
            mAutoAreaLength = -1f;
        }
        super.setAreaBreadthInch(breadth);
    }

    @Override
    public void setLandscape(boolean landscape) {
        if (isLandscape() != landscape) {
            mBinarizedBitmap = null;
            mAutoAreaLength = -1f;
        }
        super.setLandscape(landscape);
    }

    @Override
    public void setResolution(int resolution) {
        if (getResolution() != resolution) {
            mBinarizedBitmap = null;
            mAutoAreaLength = -1f;
        }
        super.setResolution(resolution);
    }

    @Override
    protected float getLengthOfContent() {
        // Computed once and reused until a setter or prepare resets it below zero.
        if (mAutoAreaLength < 0f) {
            if (mProvider != null) {
                BitmapProvider.Size size = mProvider.getSize();
                if (isLandscape()) {
                    // Keeps the image's aspect ratio with the breadth fixed. For example, a 400 by
                    // 200 image in landscape with breadth 100 gives ratio 0.5 and length 200.
                    float ratio = getAreaBreadth() / size.height;
                    mAutoAreaLength = size.width * ratio;
                } else {
                    float ratio = getAreaBreadth() / size.width;
                    mAutoAreaLength = size.height * ratio;
                }
            } else if (mBinarizedBitmap != null) {
                mAutoAreaLength = mBinarizedBitmap.getWidth();
                if (mNeedsMargin) {
                    // The bitmap was shrunk by (1 - mMarginRate), so dividing restores the full
                    // length including the margin, e.g. 90 / 0.9 = 100.
                    mAutoAreaLength = mAutoAreaLength / (1f - mMarginRate);
                }
            }
            else if(mBinarizedBitmapData != null){

                if (this.isLandscape()) {
                    // Uses the recorded size of the pixel data: width in landscape, height
                    // otherwise.
                    mAutoAreaLength = mBinarizedBitmapWidth;
                } else {
                    mAutoAreaLength = mBinarizedBitmapHeight;
                }

            }
            else {
                // With no image at all the length is zero rather than stale, so this case alone
                // does not trigger another prepare.
                mAutoAreaLength = 0f;
            }
        }
        return mAutoAreaLength;
    }

    /**
     * ビットマップ（矩形）を含んでいるか
     */
    public boolean hasBitmap() {
        return (mProvider != null || mBinarizedBitmapData != null);
    }

    //region ・Renderer関連
    @Override
    public boolean needsToPrepare() {
        // A prepare is needed when an image exists but is not built, when the auto length is
        // stale, or when a sizing pass asked for another run.
        return (hasBitmap() && mBinarizedBitmap == null) || (mAutoAreaLength < 0f) || mNeedsToPrepare;
    }

    @Override
    public void prepare() {
        mNeedsToPrepare = false;
        // Paints are recreated on every prepare. The clipping paint uses DST_OUT, which erases the
        // canvas wherever the drawn source is opaque.
        mDrawingPaint = new Paint();
        mClippingPaint = new Paint();
        mClippingPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        // Without a provider, the only source is the cached pixel array; the auto length is reset
        // because the rebuilt bitmap may change it.
        if (mProvider == null) {
            if(mBinarizedBitmap == null) {
                if (mBinarizedBitmapData != null) {
                    mBinarizedBitmap = Bitmap.createBitmap(mBinarizedBitmapData, mBinarizedBitmapWidth, mBinarizedBitmapHeight, mBinarizedBitmapConfig);
                    mAutoAreaLength = -1f;
                }
            }
            return;
        }else if(mCreateBitmap || !mProvider.mPdfFlg) {
            prepareStandard();
        }else{
            preparePdf();
        }
        mCreateBitmap = false;
    }

    /**
     * 通常の画像から二値化画像のサイズ算出・生成を行う
     */
    private void prepareStandard(){
        // Returns without any change if the provider gives no image or the area has no size, so
        // needsToPrepare stays true.
        final Bitmap srcBitmap = mProvider.create();

        if (srcBitmap == null) {
            return;
        }

        float renderingWidth = getRenderingWidth();
        float renderingHeight = getRenderingHeight();

        if (renderingWidth <= 0f || renderingHeight <= 0f) {
            return;
        }

        int dstBinarizedBitmapWidth;
        int dstBinarizedBitmapHeight;
        // Fill ignores the image's aspect ratio. A 200 by 100 area gives margin min(20, 10) = 10
        // and a 190 by 90 bitmap.
        if (mAlign == Align.Fill) {
            float margin = Math.min(renderingWidth * mMarginRate, renderingHeight * mMarginRate);
            dstBinarizedBitmapWidth = Math.round(renderingWidth - margin);
            dstBinarizedBitmapHeight = Math.round(renderingHeight - margin);
        } else {
            float srcBitmapHeight = srcBitmap.getHeight();
            float srcBitmapWidth = srcBitmap.getWidth();

            float konashi = 1.0f;
            if (mAutoResize) {
                // With auto resize the image fits inside the area. For example, a 200 by 100 area
                // and a 400 by 400 source compare 2 > 1, so konashi = 100 / 400 = 0.25; with the
                // margin it becomes 0.225, giving a 90 by 90 bitmap. Without auto resize only one
                // side is matched: height in landscape, width otherwise.
                konashi = (renderingWidth / renderingHeight > srcBitmapWidth / srcBitmapHeight)
                        ? (renderingHeight / srcBitmapHeight) : (renderingWidth / srcBitmapWidth);
            } else {
                konashi = isLandscape() ? (renderingHeight / srcBitmapHeight) : (renderingWidth / srcBitmapWidth);
            }

            if (mNeedsMargin) {
                konashi *= (1f - mMarginRate);
            }
            dstBinarizedBitmapWidth = Math.round(srcBitmapWidth * konashi);
            dstBinarizedBitmapHeight = Math.round(srcBitmapHeight * konashi);
        }
        // In a sizing pass this records the target size, drops the old data and requests another
        // prepare, which render performs with mCreateBitmap set.
        if (!mCreateBitmap) {
            mBinarizedBitmap = null;
            mBinarizedBitmapWidth = dstBinarizedBitmapWidth;
            mBinarizedBitmapHeight = dstBinarizedBitmapHeight;
            mBinarizedBitmapConfig = null;
            mBinarizedBitmapData = null;
            mNeedsToPrepare = true;
            return;
        }
        try {
            Bitmap retVal = null;
            if (mBinarizeType == BinarizeType.Threshold) {
                // The binarizers take the source and the target size directly, so the scaling
                // happens inside them.
                retVal = LWPrintBitmapBinarizer.convertByThreshold(srcBitmap, dstBinarizedBitmapWidth, dstBinarizedBitmapHeight, 0xff000000, mThresholdValue);
            } else if (mBinarizeType == BinarizeType.ErrorDiffusion) {
                retVal = LWPrintBitmapBinarizer.convertByDither(srcBitmap, dstBinarizedBitmapWidth, dstBinarizedBitmapHeight, 0xff000000);
            } else if (mBinarizeType == BinarizeType.Screen) {
                retVal = LWPrintBitmapBinarizer.convertByScreen(srcBitmap, dstBinarizedBitmapWidth, dstBinarizedBitmapHeight, 0xff000000);
            } else {
                // With no binarize type set, the image is scaled, optionally after transparency
                // processing, and each pixel is thresholded by luminance.
                if (mShouldClip || mIsTransparent) {
                    retVal = RenderUtils.createTransparentBitmap(srcBitmap);
                } else {
                    retVal = srcBitmap;
                }

                retVal = Bitmap.createScaledBitmap(retVal, dstBinarizedBitmapWidth, dstBinarizedBitmapHeight, true);

                // 透過ピクセルの処理
                int[] dstPixels = new int[dstBinarizedBitmapWidth * dstBinarizedBitmapHeight * 4];
                retVal.getPixels(dstPixels, 0, dstBinarizedBitmapWidth, 0, 0, dstBinarizedBitmapWidth, dstBinarizedBitmapHeight);
                for (int i = 0, max = dstPixels.length; i < max; i++) {
                    int color = dstPixels[i];
                    switch (color) {
                        // Fully transparent, opaque black and opaque white pixels pass through
                        // unchanged.
                        case 0x0: case 0xff000000: case 0xffffffff:
                            break;
                        default:
                            int alpha = (color >> 24) & 0xff;
                            int r = (color >> 16) & 0xff;
                            int g = (color >> 8) & 0xff;
                            int b = (color) & 0xff;
                            // The weights sum to 1024, so the shift divides by 1024 and gives a
                            // luminance from 0 to 255.
                            int gray = (r * 306 + g * 601 + b * 117) >> 10;
                            // Blends the gray toward white according to transparency. For example,
                            // alpha 128 on pure red gives gray 76 and gray2 127 + 38 = 165, which
                            // is below 180, so the pixel becomes black.
                            int gray2 = (255-alpha) + ((((gray) * (alpha)) / 255));
                            boolean isBlack = gray2 < 180;
                            // Pixels judged dark become opaque black; the rest keep only their
                            // alpha byte, with zero colour channels.
                            dstPixels[i] = isBlack ? 0xff000000 : (alpha << 24);
                            break;
                    }
                }
                // setPixels needs a mutable bitmap, so an immutable one is copied first.
                if(retVal.isMutable() == false) {
                    retVal = retVal.copy(Bitmap.Config.ARGB_8888, true);
                }
                retVal.setPixels(dstPixels, 0, dstBinarizedBitmapWidth, 0, 0, dstBinarizedBitmapWidth, dstBinarizedBitmapHeight);
            }

            if (retVal != null) {
                mBinarizedBitmap = retVal;
                mBinarizedBitmapWidth = dstBinarizedBitmapWidth;
                mBinarizedBitmapHeight = dstBinarizedBitmapHeight;
                mBinarizedBitmapConfig = retVal.getConfig();
                // A pixel copy is kept alongside the bitmap so it can be rebuilt after render
                // drops the bitmap, or copied by clone.
                mBinarizedBitmapData = new int[mBinarizedBitmapWidth * mBinarizedBitmapHeight];
                retVal.getPixels(mBinarizedBitmapData, 0, mBinarizedBitmapWidth, 0, 0,
                        mBinarizedBitmapWidth, mBinarizedBitmapHeight);
            }

        } catch (OutOfMemoryError err) {
            // On out of memory every cached image field is cleared and the error goes no further;
            // needsToPrepare then reports true again while a provider is set.
            mBinarizedBitmap = null;
            mBinarizedBitmapWidth = 0;
            mBinarizedBitmapHeight = 0;
            mBinarizedBitmapConfig = null;
            mBinarizedBitmapData = null;
            System.gc();
        }
    }

    @Override
    public void render(Canvas canvas, Matrix matrix, RectF arealine) {
        // Both branches run the same building prepare; render is where the real image is made
        // after a sizing pass.
        if( mProvider != null && mProvider.mPdfFlg && needsToPrepare()) {
            // PDFの場合は描画時に画像を生成する
            mCreateBitmap = true;
            prepare();
        }
        else if (needsToPrepare()) {
            mCreateBitmap = true;
            prepare();
        }
        // Nothing is drawn if the build failed or there is no source.
        if ( mBinarizedBitmap == null) {
            return;
        }

        float renderingWidth = getRenderingWidth();
        float renderingHeight = getRenderingHeight();

        int binarizedBitmapWidth = mBinarizedBitmap.getWidth();
        int binarizedBitmapHeight = mBinarizedBitmap.getHeight();

        float marginX = 0f;
        float marginY = 0f;
        if (mNeedsMargin) {
            if (mAlign != Align.Fill) {
                // The bitmap was scaled by (1 - mMarginRate), so height / (1 - rate) recovers the
                // full extent, and half the rate of that is each side's margin. For example, rate
                // 0.1 and height 90 give 0.5 × 0.1 × 90 / 0.9 = 5.
                marginY = 0.5f * mMarginRate * binarizedBitmapHeight / (1f - mMarginRate);
                marginX = 0.5f * mMarginRate * binarizedBitmapWidth / (1f - mMarginRate);
            } else {
                // In Fill both margins are based on the shorter side, so they are equal.
                float margin = Math.min(binarizedBitmapWidth, binarizedBitmapHeight);
                marginX = marginY = 0.5f * mMarginRate * margin / (1f - mMarginRate);
            }
        }

        canvas.save();
        canvas.concat(matrix);
        if (!isLandscape()) {
            // Portrait content is drawn in a frame turned by minus 90 degrees and shifted by minus
            // the rendering width along x.
            canvas.rotate(-90f);
            canvas.translate(-renderingWidth, 0);
        }
        // Clips to the area inside the margins, so an oversized bitmap is cut off.
        canvas.clipRect(marginX, marginY, marginX + (renderingWidth - marginX * 2f), marginY + (renderingHeight - marginY * 2f));

        float dx = marginX;
        float dy = marginY;
        if (mAlign == Align.Center) {
            dx += ((renderingWidth - marginX * 2f) - binarizedBitmapWidth) / 2f;
            dy += ((renderingHeight - marginY * 2f) - binarizedBitmapHeight) / 2f;
        } else if (mAlign == Align.End) {
            dx += ((renderingWidth - marginX * 2f) - binarizedBitmapWidth);
            dy += ((renderingHeight - marginY * 2f) - binarizedBitmapHeight);
        }
        // Offsets never fall before the margin, so an image larger than the area is anchored at
        // the start rather than centred.
        if (dx < marginX) {
            dx = marginX;
        }
        if (dy < marginY) {
            dy = marginY;
        }

        // Erases the original image's opaque pixels from the canvas, stretched to the bitmap's
        // box, before the bitmap is drawn on top.
        if (mShouldClip) {
            final Bitmap orgBitmap = getOriginalBitmap();
            int orgWidth = orgBitmap.getWidth();
            int orgHeight = orgBitmap.getHeight();
            canvas.drawBitmap(orgBitmap,
                    new Rect(0, 0, orgWidth, orgHeight),
                    new RectF(dx, dy, dx + binarizedBitmapWidth, dy + binarizedBitmapHeight),
                    mClippingPaint);
        }

        canvas.drawBitmap(mBinarizedBitmap, dx, dy, mDrawingPaint);
        canvas.restore();

        // PDF以外は描画後に二値化画像を破棄する
        if( mProvider != null && !mProvider.mPdfFlg) {
            mBinarizedBitmap = null;
            if (mKReleaseBinarizedBitmapData) {
                mBinarizedBitmapConfig = null;
                mBinarizedBitmapData = null;
            }
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        BitmapRenderer cloned = (BitmapRenderer)super.clone();

        // PDF clones start without an image and build it on their next prepare or render.
        if(mProvider != null && mProvider.mPdfFlg) {
            // PDFは画像を複製せず、次回のprepare/renderで生成しなおさせる
            cloned.mBinarizedBitmap = null;
            cloned.mBinarizedBitmap = null;
            mNeedsToPrepare = true;
            return cloned;
        }
        if(mBinarizedBitmap != null) {
            // Non-PDF clones get their own copies of the bitmap and pixel array instead of the
            // references this renderer holds.
            cloned.mBinarizedBitmap = Bitmap.createBitmap(mBinarizedBitmap);
        }
        if(mBinarizedBitmapData != null) {
            cloned.mBinarizedBitmapData = Arrays.copyOf(mBinarizedBitmapData, mBinarizedBitmapData.length);
        }
        return cloned;
    }
    //endregion

    /**
     * PDFのサイズから二値化画像のサイズを算出する
     */
    private void preparePdf() {
        // Uses the page size reported by the content provider in place of a decoded image; the
        // cast requires the provider to be a ContentUriBitmapProvider.
        BitmapProvider.Size size = ((ContentUriBitmapProvider)mProvider).getPDFSize();
        if(size.width == 0 || size.height == 0){
            return;                 // サイズが取得できなければ何もしない
        }
        float renderingWidth = getRenderingWidth();
        float renderingHeight = getRenderingHeight();

        if (renderingWidth <= 0f || renderingHeight <= 0f) {
            return;                 // ゼロの場合処理をしない
        }

        int dstBinarizedBitmapWidth;
        int dstBinarizedBitmapHeight;
        // The size rules here match those in prepareStandard.
        if (mAlign == Align.Fill) {
            float margin = Math.min(renderingWidth * mMarginRate, renderingHeight * mMarginRate);
            dstBinarizedBitmapWidth = Math.round(renderingWidth - margin);
            dstBinarizedBitmapHeight = Math.round(renderingHeight - margin);
        } else {
            float srcBitmapHeight = size.height;
            float srcBitmapWidth =  size.width;

            float konashi = 1.0f;
            if (mAutoResize) {
                konashi = (renderingWidth / renderingHeight > srcBitmapWidth / srcBitmapHeight)
                        ? (renderingHeight / srcBitmapHeight) : (renderingWidth / srcBitmapWidth);
            } else {
                konashi = isLandscape() ? (renderingHeight / srcBitmapHeight) : (renderingWidth / srcBitmapWidth);
            }

            if (mNeedsMargin) {
                konashi *= (1f - mMarginRate);
            }
            dstBinarizedBitmapWidth = Math.round(srcBitmapWidth * konashi);
            dstBinarizedBitmapHeight = Math.round(srcBitmapHeight * konashi);
        }
        // Only records the size and requests another prepare; the image itself is made later by
        // prepareStandard in a building pass.
        mBinarizedBitmap = null;
        mBinarizedBitmapData = null;
        mBinarizedBitmapWidth = dstBinarizedBitmapWidth;
        mBinarizedBitmapHeight = dstBinarizedBitmapHeight;
        mBinarizedBitmapConfig = null;
        mNeedsToPrepare = true;
        mCreateBitmap = false;
    }

}
