/*
 * A view that previews a label tape by drawing a Renderer tree through a scale and translate
 * matrix, with optional highlighting of one selected sub-renderer. The setters store layout and
 * selection state, and each change clears a cached highlight bitmap. getMatrixInfo turns the view
 * size, scale mode and alignment into one scale and translation, which onDraw, setOffsetXMM and
 * the bitmap builder all share. onDraw paints the tape background, renders the tree clipped to the
 * visible span, overlays the cached outer-border highlight, and then draws selection handles in
 * renderer coordinates.
 */
package com.epson.ilabel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.epson.ilabel.draw.renderer.CompositeRenderer;
import com.epson.ilabel.draw.renderer.FrameRenderer;
import com.epson.ilabel.draw.renderer.RenderUtils;
import com.epson.ilabel.draw.renderer.Renderer;
import com.epson.ilabel.draw.renderer.SingleLayoutRenderer;
import com.epson.ilabel.draw.renderer.TapeRenderer;
import com.epson.ilabel.draw.renderer.content.OuterBorderRenderer;

import java.util.ArrayList;
import java.util.List;

public class TapePreviewItemView extends View {
    /**
     * Passing this identifier to setSelectedRendererID selects the outer border of a single-layout
     * content instead of a content renderer found by identifier.
     */
    public static final String OuterFrameRendererID = "__OuterFrameRendererID__";

    /**
     * AspectFit fits the whole tape into the view with alignment applied; FitX only fits the tape
     * breadth to the view height and ignores alignment.
     */
    public enum ScaleMode {AspectFit, FitX}

    public enum HorizontalAlign {Left, Center, Right}

    public enum VerticalAlign {Top, Center, Bottom}

    /**
     * Holds one uniform scale and a translation in view pixels, as computed by getMatrixInfo.
     */
    private static class MatrixInfo {
        float scale;
        float translationX;
        float translationY;

        public MatrixInfo(float scale, float translationX, float translationY) {
            this.scale = scale;
            this.translationX = translationX;
            this.translationY = translationY;
        }

        /**
         * The translate is applied after the scale, so a renderer point (x, y) maps to (x*scale +
         * translationX - offsetX, y*scale + translationY). For example, scale 0.4, translationX 0
         * and offsetX 100 put x = 500 at pixel 100.
         */
        private Matrix getMatrix(float offsetX) {
            Matrix matrix = new Matrix();
            matrix.preTranslate(-offsetX + translationX, translationY);
            matrix.preScale(scale, scale);
            return matrix;
        }
    }

    /**
     * Its colour also encodes selection mode: red means on, blue means off.
     */
    private Paint mSelectionPaint = new Paint();
    private Paint mSelectionBackgroundPaint = new Paint();
    private Paint mBackgroundPaint = new Paint();

    private Renderer mRenderer;
    private boolean mDrawsSelection;
    /**
     * Null means nothing is selected; each change of this reference clears mBitmapInSelected.
     */
    private Renderer mSelectedRenderer;
    private float mOffsetX;

    /**
     * Left null until set, which makes getMatrixInfo use scale 1 with no translation.
     */
    private ScaleMode mScaleMode;
    private HorizontalAlign mHorizontalAlign = HorizontalAlign.Center;
    private VerticalAlign mVerticalAlign = VerticalAlign.Center;
    /**
     * Cached full-view overlay that tints an OuterBorderRenderer selection; null means it must be
     * rebuilt.
     */
    private Bitmap mBitmapInSelected = null;

    public TapePreviewItemView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public TapePreviewItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TapePreviewItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        mSelectionPaint.setColor(Color.BLUE);
        mSelectionPaint.setStyle(Paint.Style.FILL);
        mSelectionBackgroundPaint.setColor(Color.TRANSPARENT);
        mSelectionBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setColor(Color.WHITE);
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        // The view is forced onto a software layer, so drawing and the PorterDuff blending below
        // happen in a software bitmap.
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);;
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    public void setRenderer(Renderer renderer) {
        mRenderer = renderer;
        mBitmapInSelected = null;
    }

    public Renderer getRenderer() {
        return mRenderer;
    }

    public TapeRenderer getTapeRenderer() {
        if (mRenderer instanceof TapeRenderer) {
            return (TapeRenderer) mRenderer;
        } else {
            return null;
        }
    }

    /**
     * First resolves the root frame, which is the renderer itself or a tape renderer's frame. The
     * selected renderer is the content of the descendant frame with this identifier, or null if
     * none matches. The outer-frame identifier overrides that with the root content's outer border
     * when that content is a SingleLayoutRenderer. Identity comparison decides whether the cached
     * overlay is dropped.
     */
    public void setSelectedRendererID(String rendererID) {
        FrameRenderer frameRenderer = null;
        if (mRenderer instanceof FrameRenderer) {
            frameRenderer = (FrameRenderer) mRenderer;
        } else if (mRenderer instanceof TapeRenderer) {
            frameRenderer = ((TapeRenderer) mRenderer).getFrameRenderer();
        }
        Renderer selectedRenderer = null;
        if (frameRenderer != null) {
            FrameRenderer selectedFrameRenderer = frameRenderer.getDescendantWithIdentifier(rendererID);
            if (selectedFrameRenderer != null) {
                selectedRenderer = selectedFrameRenderer.getContentRenderer();
            }
        }
        if (frameRenderer != null) {
            Renderer contentRenderer = frameRenderer.getContentRenderer();
            if (contentRenderer instanceof SingleLayoutRenderer && TextUtils.equals(rendererID, OuterFrameRendererID)) {
                SingleLayoutRenderer singleLayoutRenderer = (SingleLayoutRenderer) contentRenderer;
                selectedRenderer = singleLayoutRenderer.getOuterBorderRenderer();
            }
        }
        if (mSelectedRenderer != selectedRenderer) {
            mSelectedRenderer = selectedRenderer;
            mBitmapInSelected = null;
        }
    }

    public void setDrawsSelection(boolean drawsSelection) {
        if (mDrawsSelection != drawsSelection) {
            mDrawsSelection = drawsSelection;
            mBitmapInSelected = null;
        }
    }

    public void setOffsetX(float offsetX) {
        if (mOffsetX != offsetX) {
            mOffsetX = offsetX;
            mBitmapInSelected = null;
        }
    }

    /**
     * Needs a non-null renderer and reads the current view size through getMatrixInfo, so a call
     * before layout uses a zero-sized view.
     */
    public void setOffsetXMM(float offsetXMM) {
        float scaledMatToLL = getMatrixInfo().scale;
        // millimetres to inches, then to dots at the renderer's resolution
        setOffsetX((float) (offsetXMM * 0.03937 * mRenderer.getResolution() * scaledMatToLL));
    }

    public void setScaleMode(ScaleMode scaleMode) {
        if (mScaleMode != scaleMode) {
            mScaleMode = scaleMode;
            mBitmapInSelected = null;
        }
    }

    public void setHorizontalAlign(HorizontalAlign horizontalAlign) {
        if (mHorizontalAlign != horizontalAlign) {
            mHorizontalAlign = horizontalAlign;
            mBitmapInSelected = null;
        }
    }

    public void setVerticalAlign(VerticalAlign verticalAlign) {
        if (mVerticalAlign != verticalAlign) {
            mVerticalAlign = verticalAlign;
            mBitmapInSelected = null;
        }
    }

    /**
     * Only the paint colour stores the mode, so no separate flag can get out of step with it.
     */
    public void setSelectionMode(boolean selectionMode) {
        if (isSelectionMode() != selectionMode) {
            mSelectionPaint.setColor(selectionMode ? Color.RED : Color.BLUE);
            mBitmapInSelected = null;
        }
    }

    private boolean isSelectionMode() {
        return mSelectionPaint.getColor() == Color.RED;
    }

    /**
     * Each invalidate rebuilds the overlay at once, rather than waiting for onDraw to find the
     * cache empty.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        updateBitmapInSelected();
    }

    private void updateBitmapInSelected() {
        mBitmapInSelected = createBitmapInSelected();
    }

    /**
     * Returns null unless an outer border is selected under a tape root with selection drawing on
     * and the view has a positive size. It renders only the selected renderer, using the same
     * matrix and visible span as onDraw, into a scratch bitmap. The SRC_IN fill then keeps each
     * pixel's alpha from the drawn result but replaces its colour with the selection colour,
     * giving a red or blue copy of the border's shape.
     */
    private Bitmap createBitmapInSelected() {
        if (!(mSelectedRenderer instanceof OuterBorderRenderer) || !(mRenderer instanceof TapeRenderer) || !mDrawsSelection) {
            return null;
        }
        TapeRenderer r = (TapeRenderer)mRenderer;
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return null;
        }
        MatrixInfo offsetMatrixInfo = getMatrixInfo();
        Matrix offsetMatrix = offsetMatrixInfo.getMatrix(mOffsetX);
        // The visible span is in renderer units: offset 100, width 400 and scale 0.5 give x from
        // 200 to 1000, and the full tape breadth vertically.
        RectF visibleRect = new RectF(mOffsetX / offsetMatrixInfo.scale, 0, (mOffsetX + getWidth()) / offsetMatrixInfo.scale, r.getAreaBreadth());
        Bitmap temp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        final Renderer selectedRenderer = mSelectedRenderer;
        r.render(new Canvas(temp), offsetMatrix, visibleRect, new CompositeRenderer.RenderHandler() {
            @Override
            public boolean shouldRender(Renderer renderer) {
                return renderer == selectedRenderer;
            }
        });
        Bitmap selectionMaskBitmap = RenderUtils.createTransparentBitmap(temp);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas selectionMaskCanvas = new Canvas(bitmap);
        selectionMaskCanvas.drawBitmap(selectionMaskBitmap, 0, 0, mBackgroundPaint);
        selectionMaskCanvas.drawColor(mSelectionPaint.getColor(), PorterDuff.Mode.SRC_IN);
        return bitmap;
    }

    private MatrixInfo getMatrixInfo() {
        int h = getHeight();
        int w = getWidth();
        float areaLength = mRenderer.getAreaLength();
        float areaBreadth = mRenderer.getAreaBreadth();
        float scaleCommon = 1;
        float translationX = 0;
        float translationY = 0;
        // With FitX, an 80 px high view and a breadth of 100 give scale 0.8, and the length simply
        // runs past the view edge for scrolling.
        if (mScaleMode == ScaleMode.FitX) {
            scaleCommon = h / areaBreadth;
        } else if (mScaleMode == ScaleMode.AspectFit) {
            float ratio = areaLength / areaBreadth;
            float viewRatio = (float) w / h;
            // The tape is wider in proportion than the view, so width limits the scale. For an
            // area of 1000x100 in a 400x80 view, 10 > 5 gives scale 0.4 and a drawn size of
            // 400x40.
            if (ratio > viewRatio) {
                scaleCommon = (float) w / areaLength;
            } else {
                scaleCommon = (float) h / areaBreadth;
            }
            // Continuing that example, Center gives translationX (400-400)/2 = 0; Left keeps 0 and
            // Right puts the tape against the right edge.
            if (mHorizontalAlign == HorizontalAlign.Center) {
                translationX = (w - areaLength * scaleCommon) / 2;
            } else if (mHorizontalAlign == HorizontalAlign.Right) {
                translationX = w - areaLength * scaleCommon;
            }
            // The 40 px high tape in the 80 px view gives translationY 20 when centred and 40 at
            // the bottom.
            if (mVerticalAlign == VerticalAlign.Center) {
                translationY = (h - areaBreadth * scaleCommon) / 2;
            } else if (mVerticalAlign == VerticalAlign.Bottom) {
                translationY = h - areaBreadth * scaleCommon;
            }
        }
        MatrixInfo offsetMatrixInfo = new MatrixInfo(scaleCommon, translationX, translationY);
        return offsetMatrixInfo;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mRenderer == null) {
            return;
        }

        MatrixInfo offsetMatrixInfo = getMatrixInfo();
        Matrix offsetMatrix = offsetMatrixInfo.getMatrix(mOffsetX);
        float scaledMatToLL = offsetMatrixInfo.scale;
        float areaLength = mRenderer.getAreaLength();
        float areaBreadth = mRenderer.getAreaBreadth();

        // The white fill covers the tape area in renderer coordinates, so it scales and scrolls
        // with the content, while the rest of the view stays transparent.
        RectF rect3 = new RectF(0, 0, areaLength, areaBreadth);
        canvas.save();
        canvas.concat(offsetMatrix);
        canvas.drawRect(rect3, mBackgroundPaint);
        canvas.restore();
        RectF visibleRect = new RectF(mOffsetX / scaledMatToLL, 0, (mOffsetX + getWidth()) / scaledMatToLL, areaBreadth);
        mRenderer.render(canvas, offsetMatrix, visibleRect);

        if (mSelectedRenderer != null) {
            // A cached overlay from an earlier view size no longer lines up, so it is rebuilt. It
            // may still be null afterwards when the selection is not an outer border.
            if (mBitmapInSelected == null || mBitmapInSelected.getWidth() != getWidth() || mBitmapInSelected.getHeight() != getHeight()) {
                updateBitmapInSelected();
            }
            if (mBitmapInSelected != null) {
                // The overlay is already in view pixels, so it is drawn without the matrix.
                canvas.drawBitmap(mBitmapInSelected, 0, 0, mBackgroundPaint);
            }
        }

        // The handles are drawn in renderer coordinates under the same matrix as the content.
        canvas.save();
        canvas.concat(offsetMatrix);
        drawSelectionIfNeeded(canvas, scaledMatToLL);
        canvas.restore();
    }

    /**
     * Does nothing unless selection drawing is on, something is selected, the root is a
     * CompositeRenderer and that root reports a rectangle for the selection.
     */
    private void drawSelectionIfNeeded(Canvas canvas, float scale) {
        if (!mDrawsSelection) {
            return;
        }

        if (mSelectedRenderer == null) {
            return;
        }

        if (!(mRenderer instanceof CompositeRenderer)) {
            return;
        }

        CompositeRenderer compositeRenderer = (CompositeRenderer)mRenderer;
        RectF rect = compositeRenderer.getDescendantRect(mSelectedRenderer);
        if (rect == null) {
            return;
        }

        // The selection background paint is transparent, so with source-over blending this fill
        // leaves the pixels under it unchanged.
        canvas.drawRect(rect, mSelectionBackgroundPaint);

        float screenSelectionWidth = getResources().getDimension(R.dimen.preview_selection_width);
        // The dimension is divided by the scale so that the handles keep a fixed size on screen: 6
        // px at scale 0.4 becomes a radius of 15 units, which the matrix turns back into 6 px.
        float selectionWidth = screenSelectionWidth / scale;
        // Six handles: the four corners plus the midpoints of the top and bottom edges, with none
        // on the left and right sides.
        List<PointF> pts = new ArrayList<PointF>();
        pts.add(new PointF(rect.left, rect.top));
        pts.add(new PointF(rect.centerX(), rect.top));
        pts.add(new PointF(rect.right, rect.top));
        pts.add(new PointF(rect.left, rect.bottom));
        pts.add(new PointF(rect.centerX(), rect.bottom));
        pts.add(new PointF(rect.right, rect.bottom));
        for (PointF pt : pts) {
            canvas.drawCircle(pt.x, pt.y, selectionWidth, mSelectionPaint);
        }
    }

}
