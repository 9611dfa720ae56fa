/*
 * Draws a horizontal border made of up to three bitmap pieces: a left cap, a stretched center
 * strip and a right cap, laid end to end across the area breadth. Images come from asset paths or
 * encoded bytes, and each piece is wrapped in its own BitmapRenderer that gets the same breadth,
 * resolution and clip setting as this renderer. The center image's pixels are also kept as an int
 * array with its size and config, so prepare() can rebuild the center renderer when that transient
 * field is null, as after Java serialization. prepare() must run before render(), since render()
 * draws the center only from the binarized bitmap that prepare() stores.
 */
package com.epson.ilabel.draw.renderer.content;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.epson.ilabel.draw.datasource.SimpleBitmapProvider;
import com.epson.ilabel.draw.renderer.RenderUtils;
import com.epson.ilabel.draw.renderer.Renderer;

import java.util.Arrays;

public class OuterBorderRenderer extends Renderer {
    private String mIdentifier;
    private BitmapRenderer mLeftRenderer;
    /**
     * Transient, so it is null after Java serialization; prepare() rebuilds it from the
     * mCenterBitmap* snapshot fields.
     */
    private transient BitmapRenderer mCenterRenderer;
    private int mCenterBitmapWidth;
    private int mCenterBitmapHeight;
    private Bitmap.Config mCenterBitmapConfig;
    /**
     * Color ints of the center image in row-major order, width times height entries, written by
     * setCenterBitmapData().
     */
    private int[] mCenterBitmapData;
    /**
     * Binarized center image taken from mCenterRenderer during prepare(); render() skips the
     * center while this is null.
     */
    private transient Bitmap mCenterBitmap;
    private BitmapRenderer mRightRenderer;
    /**
     * Width the center strip is stretched across, in the same units as getLeftMargin() and
     * getRightMargin().
     */
    private float mContentLength;
    private boolean mShouldClip;
    /**
     * Raised when an existing piece is removed, because no child renderer is left to report
     * through needsToPrepare() that the layout changed.
     */
    private boolean mNeedsToPrepare;

    /**
     * Each non-empty path replaces its piece with a new opaque, margin-free BitmapRenderer using
     * the current breadth and resolution; an empty or null path removes that piece. The clip
     * setting reaches the new renderers only in prepare().
     */
    public void setAssetImages(AssetManager assets,
            String leftBitmapPath, String centerBitmapPath, String rightBitmapPath) {
        float breadth = getAreaBreadthInch();
        int resolution = getResolution();
        if (!TextUtils.isEmpty(leftBitmapPath)) {
            mLeftRenderer = new BitmapRenderer();
            mLeftRenderer.setAssetImagePath(assets, leftBitmapPath);
            mLeftRenderer.setTransparent(false);
            mLeftRenderer.setAreaBreadthInch(breadth);
            mLeftRenderer.setResolution(resolution);
            mLeftRenderer.setNeedsMargin(false);
        } else {
            if (mLeftRenderer != null) {
                // Removing a piece changes the total length and the slot offsets in render(), so a
                // new prepare() is requested here.
                mNeedsToPrepare = true;
            }
            mLeftRenderer = null;
        }
        if (!TextUtils.isEmpty(centerBitmapPath)) {
            mCenterRenderer = new BitmapRenderer();
            mCenterRenderer.setAssetImagePath(assets, centerBitmapPath);
            mCenterRenderer.setTransparent(false);
            mCenterRenderer.setAreaBreadthInch(breadth);
            mCenterRenderer.setResolution(resolution);
            mCenterRenderer.setNeedsMargin(false);
            // Snapshots the center pixels so the image can be rebuilt after the transient renderer
            // is lost.
            setCenterBitmapData(mCenterRenderer.getOriginalBitmap());
        } else {
            if (mCenterRenderer != null) {
                mNeedsToPrepare = true;
            }
            mCenterRenderer = null;
            // Clears the snapshot too, so prepare() cannot bring back a center that was removed.
            mCenterBitmapWidth = 0;
            mCenterBitmapHeight = 0;
            mCenterBitmapConfig = null;
            mCenterBitmapData = null;
        }
        if (!TextUtils.isEmpty(rightBitmapPath)) {
            mRightRenderer = new BitmapRenderer();
            mRightRenderer.setAssetImagePath(assets, rightBitmapPath);
            mRightRenderer.setTransparent(false);
            mRightRenderer.setAreaBreadthInch(breadth);
            mRightRenderer.setResolution(resolution);
            mRightRenderer.setNeedsMargin(false);
        } else {
            if (mRightRenderer != null) {
                mNeedsToPrepare = true;
            }
            mRightRenderer = null;
        }
    }

    @Override
    public boolean isEmpty() {
        return mLeftRenderer == null && mCenterRenderer == null && mRightRenderer == null;
    }

    /**
     * Unlike setAssetImages(), a null array keeps the existing piece rather than removing it. If
     * decoding yields no bitmap, the piece still gets a renderer with a null provider, so
     * isEmpty() turns false.
     */
    public void setImageBytes(byte[] leftBitmapBytes, byte[] centerBitmapBytes,
            byte[] rightBitmapBytes) {
        float breadth = getAreaBreadthInch();
        int resolution = getResolution();
        if (leftBitmapBytes != null) {
            Bitmap bitmap = decodeByteArray(leftBitmapBytes, null);
            mLeftRenderer = new BitmapRenderer();
            mLeftRenderer.setProvider(bitmap != null ? new SimpleBitmapProvider(bitmap) : null);
            mLeftRenderer.setTransparent(false);
            mLeftRenderer.setAreaBreadthInch(breadth);
            mLeftRenderer.setResolution(resolution);
            mLeftRenderer.setNeedsMargin(false);
        }
        if (centerBitmapBytes != null) {
            Bitmap bitmap = decodeByteArray(centerBitmapBytes, null);
            mCenterRenderer = new BitmapRenderer();
            mCenterRenderer.setProvider(bitmap != null ? new SimpleBitmapProvider(bitmap) : null);
            mCenterRenderer.setTransparent(false);
            mCenterRenderer.setAreaBreadthInch(breadth);
            mCenterRenderer.setResolution(resolution);
            mCenterRenderer.setNeedsMargin(false);
            setCenterBitmapData(mCenterRenderer.getOriginalBitmap());
        }
        if (rightBitmapBytes != null) {
            Bitmap bitmap = decodeByteArray(rightBitmapBytes, null);
            mRightRenderer = new BitmapRenderer();
            mRightRenderer.setProvider(bitmap != null ? new SimpleBitmapProvider(bitmap) : null);
            mRightRenderer.setTransparent(false);
            mRightRenderer.setAreaBreadthInch(breadth);
            mRightRenderer.setResolution(resolution);
            mRightRenderer.setNeedsMargin(false);
        }
    }

    /**
     * Creates a bitmap from a byte array.
     *
     * @param data         the byte array
     * @param decodeOption option used
     * @return a Bitmap or null.
     */
    private Bitmap decodeByteArray(byte[] data, BitmapFactory.Options decodeOption) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOption);
        } catch (OutOfMemoryError e) {
            // On out of memory the decode is retried with the sample size doubled, starting from 1
            // so the first retry uses 2 (half width and height, a quarter of the pixels), then 4,
            // 8 and so on until a decode fits.
            if (decodeOption == null) {
                decodeOption = new BitmapFactory.Options();
                decodeOption.inSampleSize = 1;
            }
            decodeOption.inSampleSize *= 2;
            bitmap = decodeByteArray(data, decodeOption);
        }
        return bitmap;
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public Bitmap getLeftBitmap() {
        Bitmap leftBitmap = null;
        if (mLeftRenderer != null) {
            leftBitmap = mLeftRenderer.getOriginalBitmap();
        }
        return leftBitmap;
    }

    /**
     * Falls back to rebuilding a bitmap from the pixel snapshot when there is no center renderer
     * or it gives no original bitmap; returns null when neither source exists.
     */
    public Bitmap getCenterBitmap() {
        Bitmap centerBitmap = null;
        if (mCenterRenderer != null) {
            centerBitmap = mCenterRenderer.getOriginalBitmap();
        }
        if (centerBitmap == null) {
            if (mCenterBitmapData != null &&
                    mCenterBitmapWidth > 0 && mCenterBitmapHeight > 0 &&
                    mCenterBitmapConfig != null) {
                centerBitmap = Bitmap.createBitmap(mCenterBitmapData,
                        mCenterBitmapWidth, mCenterBitmapHeight, mCenterBitmapConfig);
            }
        }
        return centerBitmap;
    }

    public Bitmap getRightBitmap() {
        Bitmap rightBitmap = null;
        if (mRightRenderer != null) {
            rightBitmap = mRightRenderer.getOriginalBitmap();
        }
        return rightBitmap;
    }

    public void setContentLength(float contentLength) {
        mContentLength = contentLength;
    }

    public float getContentLength() {
        return mContentLength;
    }

    /**
     * Stored as well as forwarded so that prepare() can apply it to pieces created after this
     * call.
     */
    public void setShouldClip(boolean shouldClip) {
        mShouldClip = shouldClip;
        if (mLeftRenderer != null) {
            mLeftRenderer.setShouldClip(mShouldClip);
        }
        if (mCenterRenderer != null) {
            mCenterRenderer.setShouldClip(mShouldClip);
        }
        if (mRightRenderer != null) {
            mRightRenderer.setShouldClip(mShouldClip);
        }
    }

    /**
     * Forwarded so that all three pieces keep the same breadth as this renderer.
     */
    @Override
    public void setAreaBreadthInch(float breadthInch) {
        super.setAreaBreadthInch(breadthInch);
        if (mLeftRenderer != null) {
            mLeftRenderer.setAreaBreadthInch(breadthInch);
        }
        if (mCenterRenderer != null) {
            mCenterRenderer.setAreaBreadthInch(breadthInch);
        }
        if (mRightRenderer != null) {
            mRightRenderer.setAreaBreadthInch(breadthInch);
        }
    }

    @Override
    public void setResolution(int resolution) {
        super.setResolution(resolution);
        if (mLeftRenderer != null) {
            mLeftRenderer.setResolution(resolution);
        }
        if (mCenterRenderer != null) {
            mCenterRenderer.setResolution(resolution);
        }
        if (mRightRenderer != null) {
            mRightRenderer.setResolution(resolution);
        }
    }

    /**
     * True when a piece was removed since the last prepare() or any remaining piece needs
     * preparing.
     */
    @Override
    public boolean needsToPrepare() {
        boolean leftNeedsToPrepare =
                mLeftRenderer != null && mLeftRenderer.needsToPrepare();
        boolean centerNeedsToPrepare =
                mCenterRenderer != null && mCenterRenderer.needsToPrepare();
        boolean rightNeedsToPrepare =
                mRightRenderer != null && mRightRenderer.needsToPrepare();
        return mNeedsToPrepare || leftNeedsToPrepare || centerNeedsToPrepare
                || rightNeedsToPrepare;
    }

    @Override
    public void prepare() {
        // Restores a missing center renderer from the snapshot, for example after deserialization,
        // with the current breadth and resolution.
        if (mCenterRenderer == null &&
                mCenterBitmapData != null && mCenterBitmapWidth > 0 &&
                mCenterBitmapHeight > 0 && mCenterBitmapConfig != null) {
            Bitmap centerBitmap = Bitmap.createBitmap(mCenterBitmapData,
                    mCenterBitmapWidth, mCenterBitmapHeight, mCenterBitmapConfig);
            mCenterRenderer = new BitmapRenderer();
            mCenterRenderer.setProvider(new SimpleBitmapProvider(centerBitmap));
            mCenterRenderer.setTransparent(false);
            mCenterRenderer.setAreaBreadthInch(getAreaBreadthInch());
            mCenterRenderer.setResolution(getResolution());
            mCenterRenderer.setNeedsMargin(false);
        }
        if (mLeftRenderer != null) {
            // The smallest positive float is set as the area length before preparing;
            // getLeftMargin() and getRightMargin() later read each cap's area length back as its
            // slot width.
            mLeftRenderer.setAreaLength(Float.MIN_VALUE);
            mLeftRenderer.setShouldClip(mShouldClip);
            if (mLeftRenderer.needsToPrepare()) {
                mLeftRenderer.prepare();
            }
        }
        if (mCenterRenderer != null) {
            mCenterRenderer.setAreaLength(Float.MIN_VALUE);
            mCenterRenderer.setShouldClip(mShouldClip);
            if (mCenterRenderer.needsToPrepare()) {
                mCenterRenderer.prepare();
                // Refreshed only when the child actually prepared, so an earlier binarized bitmap
                // stays in use otherwise.
                mCenterBitmap = mCenterRenderer.getBinarizedBitmap();
            }
        }
        if (mRightRenderer != null) {
            mRightRenderer.setAreaLength(Float.MIN_VALUE);
            mRightRenderer.setShouldClip(mShouldClip);
            if (mRightRenderer.needsToPrepare()) {

                mRightRenderer.prepare();
            }
        }
        mNeedsToPrepare = false;
    }

    /**
     * Slots run left to right from x = 0: left cap of width getLeftMargin(), center of
     * mContentLength, right cap of getRightMargin(), each spanning the full breadth. With 20, 100
     * and 20 the slots are [0,20], [20,120] and [120,140].
     */
    @Override
    public void render(Canvas canvas, Matrix canvasMatrix, RectF clipRect) {
        float breadth = getAreaBreadth();
        float offset = 0.0f;
        RectF rect;
        RectF tempRect;
        if (mLeftRenderer != null) {
            rect = new RectF(offset, 0.0f, offset + getLeftMargin(), breadth);
            if (clipRect == null
                    || clipRect.intersects(rect.left, rect.top, rect.right, rect.bottom)) {
                pushMatrix(canvasMatrix);
                // The child draws in its own coordinates, so the matrix is moved to the slot and
                // the child gets its whole slot shifted to the origin as its clip rect; push and
                // pop restore the matrix for the next piece.
                canvasMatrix.preTranslate(rect.left, rect.top);
                tempRect = new RectF(rect);
                tempRect.offset(-rect.left, -rect.top);
                mLeftRenderer.render(canvas, canvasMatrix, tempRect);
                popMatrix(canvasMatrix);
            }
            // Advances by the slot width even when the slot was skipped, so later slots keep their
            // positions.
            offset += rect.width();
        }
        if (mCenterRenderer != null && mCenterBitmap != null) {
            rect = new RectF(offset, 0.0f, offset + mContentLength, breadth);
            // Widened by one unit on each side, so the stretched strip overlaps each neighboring
            // slot at the seams; with the example above it covers [19,121].
            rect.inset(-1.0f, 0.0f);
            if (clipRect == null
                    || clipRect.intersects(rect.left, rect.top, rect.right, rect.bottom)) {
                // The center is drawn here rather than by its child renderer: the whole binarized
                // bitmap is scaled into the slot under canvasMatrix.
                canvas.save();
                canvas.concat(canvasMatrix);
                canvas.drawBitmap(mCenterBitmap,
                        new Rect(0, 0, mCenterBitmap.getWidth(), mCenterBitmap.getHeight()),
                        rect, new Paint());
                canvas.restore();
            }
            offset += mContentLength;
        }
        if (mRightRenderer != null) {
            rect = new RectF(offset, 0.0f, offset + getRightMargin(), breadth);
            if (clipRect == null
                    || clipRect.intersects(rect.left, rect.top, rect.right, rect.bottom)) {
                pushMatrix(canvasMatrix);
                canvasMatrix.preTranslate(rect.left, rect.top);
                tempRect = new RectF(rect);
                tempRect.offset(-rect.left, -rect.top);
                mRightRenderer.render(canvas, canvasMatrix, tempRect);
                popMatrix(canvasMatrix);
            }
        }
    }

    @Override
    protected float getLengthOfContent() {
        // Matches the sum of slot widths that render() lays out.
        return mContentLength + getLeftMargin() + getRightMargin();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Child renderers are cloned and the pixel array copied, so edits to the clone's pieces or
        // snapshot do not reach this object.
        OuterBorderRenderer out = (OuterBorderRenderer) super.clone();
        if (mLeftRenderer != null) {
            out.mLeftRenderer = (BitmapRenderer) mLeftRenderer.clone();
        }
        if (mCenterRenderer != null) {
            out.mCenterRenderer = (BitmapRenderer) mCenterRenderer.clone();
        }
        if (mCenterBitmapData != null) {
            out.mCenterBitmapData = Arrays.copyOf(mCenterBitmapData, mCenterBitmapData.length);
        }
        if (mRightRenderer != null) {
            out.mRightRenderer = (BitmapRenderer) mRightRenderer.clone();
        }
        return out;
    }

    public float getVerticalMargin() {
        float breadth = getAreaBreadth();
        // Depends only on the breadth, not on which pieces are set.
        return RenderUtils.getOuterFrameWidth(breadth);
    }

    public float getLeftMargin() {
        return mLeftRenderer != null ? mLeftRenderer.getAreaLength() : 0.0f;
    }

    public float getRightMargin() {
        return mRightRenderer != null ? mRightRenderer.getAreaLength() : 0.0f;
    }

    /**
     * A null bitmap clears the snapshot. For a 300 by 40 bitmap the array holds 12000 ints, and
     * with a stride equal to the width the rows sit packed one after another.
     */
    private void setCenterBitmapData(Bitmap bitmap) {
        if (bitmap != null) {
            mCenterBitmapWidth = bitmap.getWidth();
            mCenterBitmapHeight = bitmap.getHeight();
            mCenterBitmapConfig = bitmap.getConfig();
            mCenterBitmapData = new int[mCenterBitmapWidth * mCenterBitmapHeight];
            bitmap.getPixels(mCenterBitmapData, 0, mCenterBitmapWidth, 0, 0,
                    mCenterBitmapWidth, mCenterBitmapHeight);
        } else {
            mCenterBitmapWidth = 0;
            mCenterBitmapHeight = 0;
            mCenterBitmapConfig = null;
            mCenterBitmapData = null;
        }
    }

    public String getLeftBitmapPath() {
        // Null when the left piece is absent.
        return mLeftRenderer != null ? mLeftRenderer.getAssetImagePath() : null;
    }

    public String getCenterBitmapPath() {
        return mCenterRenderer != null ? mCenterRenderer.getAssetImagePath() : null;
    }

    public String getRightBitmapPath() {
        return mRightRenderer != null ? mRightRenderer.getAssetImagePath() : null;
    }
}
