/*
 * Shows a zoomable, pannable preview of a tape drawn by a TapeRenderer. setTapeRenderer works out
 * the base scale from the display's dpi and the renderer's resolution, and builds the tape
 * rectangle in renderer units. drawPreview then builds a matrix from rotation (portrait only),
 * scale and translation. It clips to the mapped tape, renders only the visible part, tints the
 * drawn pixels with the print color and fills the gaps with the tape color. Touch and pinch
 * handlers change mTranslationX/Y and mScale, which the next matrix build reads. initTranslation
 * and reviseTranslation read mRenderer without a null check, so a renderer must be set before an
 * exact measure pass or any touch.
 */
package com.epson.ilabel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.epson.ilabel.draw.renderer.SingleLayoutRenderer;
import com.epson.ilabel.draw.renderer.TapeRenderer;
import com.epson.ilabel.draw.renderer.content.OuterBorderRenderer;

public class ScalablePreviewView extends View implements ScaleGestureDetector.OnScaleGestureListener {

    /**
     * 拡大縮小を通知するリスナー
     */
    public interface ScaleEventListener {
        /**
         * Called after each pinch step with the scale already clamped to the 0.25 to 4.0 range.
         */
        void onScale(ScalablePreviewView view, float scale);
    }

    /**
     * 縮小下限
     */
    private final float mScaleMin = 0.25f;

    /**
     * 拡大上限
     */
    private final float mScaleMax = 4.0f;

    /**
     * 描画領域を示す矩形
     * <p>
     * 要素：left:左上の X 座標
     * top:左上のY 座標
     * right:右下の X 座標
     * bottom:右下のY 座標
     */
    private RectF mTapeRect;

    /**
     * 描画位置を調整するためのマトリックス
     */
    private Matrix mMatrix;

    /**
     * 画面解像度とレンダラー解像度から求めた基本倍率
     */
    private float mBaseScaleX;
    /**
     * Pixels per renderer unit, equal to the display dpi divided by the renderer resolution; for
     * example 320 dpi over a resolution of 160 gives 2.0. It is multiplied by mScale both in the
     * matrix and in the pan limits.
     */
    private float mBaseScaleY;

    /**
     * User zoom factor, kept within mScaleMin..mScaleMax by onScale and set back to 1 by
     * resetContentScale.
     */
    private float mScale = 1.0f;

    /**
     * 表示オブジェクトを移動させるための変数
     * <p>
     * Canvas.translate では、逐次マトリックスを変更させてしまうため、
     * ここで位置情報を保持しておく必要がある
     */
    private float mTranslationX;
    private float mTranslationY;

    /**
     * スクロールの移動先を指定
     * <p>
     * 移動 offset を算出するため、一つ前の座標位置を保持
     */
    private MotionEvent mPreviousEventForScroll;

    /**
     * 拡大・縮小イベント・リスナー
     */
    private ScaleGestureDetector mScaleGestureDetector;

    /**
     * 拡大縮小のイベント を通知するリスナー
     */
    private ScaleEventListener mScaleListener;

    /**
     * テープ・レンダラ
     */
    private TapeRenderer mRenderer;

    /**
     * テープ背面描画用ペイント
     */
    private Paint mTapePaint;

    /**
     * 印刷色
     */
    private int mPrintColor = Color.RED;

    public ScalablePreviewView(Context context) {
        super(context);
        init();
    }

    public ScalablePreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScalablePreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        mMatrix = new Matrix();

        mScaleGestureDetector = new ScaleGestureDetector(getContext(), this);
        // Software layer, so the SRC_IN tint and the DST_OVER background in drawPreview composite
        // against this view's own drawn pixels.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        // テープ背面描画用のペイント設定
        mTapePaint = new Paint();
        mTapePaint.setStyle(Paint.Style.FILL);
        mTapePaint.setColor(Color.WHITE);
        // DST_OVER draws only beneath existing pixels, so this fill shows only where the renderer
        // left the canvas transparent.
        mTapePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
    }

    /**
     * テープレンダラーを設定します。
     *
     * @param renderer テープレンダラー
     */
    public void setTapeRenderer(TapeRenderer renderer) {
        mRenderer = renderer;
        if (mRenderer != null) {

            // 解像度を設定
            Context context = getContext();
            // Display metrics and the tape rectangle are set only when the view is hosted directly
            // by an Activity.
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                DisplayMetrics metrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

                // Example: xdpi 320 with a renderer resolution of 160 makes one renderer unit two
                // screen pixels wide.
                mBaseScaleX = metrics.xdpi / mRenderer.getResolution();
                mBaseScaleY = metrics.ydpi / mRenderer.getResolution();

                // 描画範囲の設定
                final float areaLength = mRenderer.getAreaLength();
                final float areaBreadth = mRenderer.getAreaBreadth();
                // In landscape orientation the length lies along X and the breadth along Y;
                // setMatrixForDrawing rotates this for portrait.
                mTapeRect = new RectF(0, 0, areaLength, areaBreadth);
            }

            // For single-layout content, the outer border is switched to clipping mode and
            // prepared once, whenever a renderer is set.
            SingleLayoutRenderer singleLayoutRenderer = mRenderer.getFrameRenderer()
                    .getContentRenderer(SingleLayoutRenderer.class);
            if (singleLayoutRenderer != null) {
                OuterBorderRenderer outerBorderRenderer = singleLayoutRenderer.getOuterBorderRenderer();
                outerBorderRenderer.setShouldClip(true);
                outerBorderRenderer.prepare();
            }
        }
    }

    public TapeRenderer getTapeRenderer() {
        return mRenderer;
    }

    /**
     * テープ背面の着色
     *
     * @param canvasColor 背面の着色
     */
    public void setTapeColor(int canvasColor) {
        mTapePaint.setColor(canvasColor);
    }

    /**
     * 描画色を設定します。
     *
     * @param color 描画色
     */
    public void setColor(int color) {
        mPrintColor = color;
    }

    /**
     * 描画サイズのリセット
     */
    public void resetContentScale() {
        mScale = 1.0f;

        // Recentres the tape using the scale of 1 set just above.
        initTranslation();


        invalidate();
    }

    public float getContentScale() {
        return mScale;
    }

    /**
     * スケールイベント通知リスナーを登録します。
     *
     * @param listener リスナー
     */
    public void setScaleEventListener(ScaleEventListener listener) {
        mScaleListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Centring uses getMeasuredWidth/Height, so it runs only when both dimensions are fixed
        // sizes.
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            initTranslation();
        }
    }

    /**
     * Centres the tape across its breadth and pins its length to the start edge; Math.max(0, …)
     * pins the breadth edge too when the tape is larger than the view. Example (landscape): height
     * 800, breadth 100, base Y 2, scale 1 gives (800 − 200) / 2 = 300.
     */
    private void initTranslation() {
        final float areaLength = mRenderer.getAreaLength();
        final float areaBreadth = mRenderer.getAreaBreadth();

        if (mRenderer.isLandscape()) {
            // X はピタリに、Y は「以上」
            mTranslationX = 0f;
            mTranslationY = Math.max(0, getMeasuredHeight() - areaBreadth * mBaseScaleY * mScale) / 2;
        }
        else {
            // Y はピタリに、X は「以上」
            mTranslationX = Math.max(0, getMeasuredWidth() - areaBreadth * mBaseScaleX * mScale) / 2;
            mTranslationY = 0f;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawPreview(canvas);
    }

    /**
     * テープのプレビューを描画します。
     *
     * @param canvas 描画先の Canvas
     */
    public void drawPreview(Canvas canvas) {

        if (mRenderer == null) {
            return;
        }

        // Cleared each frame so the matrix is rebuilt only from the current scale and translation
        // fields.
        mMatrix.reset();

        setMatrixForDrawing(mMatrix);

        canvas.save();

        // 変形した情報から、テープ背面の矩形範囲を算出
        // マトリックス情報を再利用して、RectF 情報を得る
        RectF scaledRect = new RectF();
        // mapRect returns the axis-aligned bounds of the transformed tape, which is still exact
        // after the 90 degree rotation.
        mMatrix.mapRect(scaledRect, mTapeRect);

        // 表示枠にテープ背面を設定
        canvas.clipRect(scaledRect);

        // レンダラに渡す表示範囲
        RectF visibleRect = new RectF();

        // The view's corners are inverse-mapped into renderer space. With rotation the axes swap,
        // so min/max is needed to get a proper rectangle.
        PointF p0 = getRendererPoint(0, 0);
        PointF p1 = getRendererPoint(getWidth(), getHeight());
        visibleRect.left = Math.min(p0.x, p1.x);
        visibleRect.top = Math.min(p0.y, p1.y);
        visibleRect.right = Math.max(p0.x, p1.x);
        visibleRect.bottom = Math.max(p0.y, p1.y);
        // テープ範囲に制限
        visibleRect.intersect(mTapeRect);

        // レンダラで描画
        mRenderer.render(canvas, mMatrix, visibleRect);

        // 描画済みの部分を印刷色で着色
        canvas.drawColor(mPrintColor, PorterDuff.Mode.SRC_IN);

        // 背面着色
        // mTapePaint は DST_OVER なので、レンダラーにより描画されていない部分を着色する
        canvas.drawRect(scaledRect, mTapePaint);

        // Drops the tape clip so later drawing on this canvas is not limited to the tape.
        canvas.restore();
    }

    /**
     * Renderer の描画用マトリックスを作成します。
     *
     * @param matrix 設定先のマトリックス(基準状態は横)
     */
    private void setMatrixForDrawing(Matrix matrix) {
        // 縦方向の場合は右に 90 度回転
        if (!mRenderer.isLandscape()) {
            // Rotating 90 degrees about the origin maps (x, y) to (−y, x), putting the tape at x
            // in [−breadth, 0]. The translate by breadth moves it back to [0, breadth]; e.g. (0,
            // breadth) becomes (0, 0).
            matrix.postRotate(90);
            matrix.postTranslate(mRenderer.getAreaBreadth(), 0);
        }

        // 拡大率と移動量を適用
        matrix.postScale(mBaseScaleX * mScale, mBaseScaleY * mScale);
        // Applied after scaling, so the translation is in view pixels, not renderer units.
        matrix.postTranslate(mTranslationX, mTranslationY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Masking removes the pointer-index bits, so POINTER_DOWN/UP match whichever finger caused
        // them.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        int pointerCount = event.getPointerCount();

        switch (action) {

            case MotionEvent.ACTION_POINTER_DOWN:
                // Snapshot taken when an extra finger lands, so the next MOVE measures offsets
                // against a state that includes it.
                if (pointerCount >= 1) {
                    // 始点を保持して置く (ACTION_MOVE 時に移動量を算出するため)
                    mPreviousEventForScroll = MotionEvent.obtain(event);
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Going from two fingers to one clears the snapshot; the next MOVE then adds zero
                // offset and takes a fresh snapshot.
                if (pointerCount == 2) {
                    // シングルタッチへの変更
                    mPreviousEventForScroll = null;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPreviousEventForScroll = null;
                break;

            // ACTION_DOWN stores no snapshot, so the first MOVE of a drag only records a starting
            // point and does not pan.
            case MotionEvent.ACTION_MOVE:

                if (pointerCount >= 1) {
                    mTranslationX += getAverageOffsetX(event);
                    mTranslationY += getAverageOffsetY(event);

                    reviseTranslation();

                    // keep the start point of motion
                    mPreviousEventForScroll = MotionEvent.obtain(event);

                    invalidate();
                }
                break;

        }

        // The scale detector sees only events with two or more pointers.
        if (pointerCount >= 2) {

            // スケール処理を実行
            mScaleGestureDetector.onTouchEvent(event);
        }

        // Every event is consumed so the view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * 前回の Move イベントからスクロールした移動距離を算出します。
     * <p>
     * 本メソッドでは、Move イベントを定期的に受け取っていることを前提に、
     * 前回のイベント発生時点との offset を算出します。
     * <p>
     * 両方のイベントに存在する pointerID を対象とすることで、
     * マルチタッチ・スクロールを実現します。
     *
     * @param event 定期的に受け取る MOVE イベント
     * @return 移動 offset
     */
    private float getAverageOffsetX(MotionEvent event) {
        if (mPreviousEventForScroll == null) {
            return 0f;
        }

        float accum = 0f;

        // 現在のポインタ数に応じて
        int pointerCount = event.getPointerCount();

        for (int index = 0; index < pointerCount; index++) {

            // ポインタ ID を取得し、その座標を前回から取得
            int pointerID = event.getPointerId(index);
            int previousIndex = mPreviousEventForScroll.findPointerIndex(pointerID);
            if (previousIndex >= 0) {

                // 座標を加算
                float currentX = event.getX(index);
                float previousX = mPreviousEventForScroll.getX(previousIndex);

                accum += (currentX - previousX);
            }
        }

        // Divides by the smaller of the two pointer counts; e.g. two fingers moving +10 and +20
        // give 30 / 2 = 15 pixels of pan.
        return accum / Math.min(pointerCount, mPreviousEventForScroll.getPointerCount());
    }

    /**
     * 前回の Move イベントからスクロールした移動距離を算出します。
     * <p>
     * 本メソッドでは、Move イベントを定期的に受け取っていることを前提に、
     * 前回のイベント発生時点との offset を算出します。
     * <p>
     * 両方のイベントに存在する pointerID を対象とすることで、
     * マルチタッチ・スクロールを実現します。
     *
     * @param event 定期的に受け取る MOVE イベント
     * @return 移動 offset
     */
    private float getAverageOffsetY(MotionEvent event) {
        if (mPreviousEventForScroll == null) {
            return 0f;
        }

        float accum = 0f;

        // 現在のポインタ数に応じて
        int pointerCount = event.getPointerCount();

        for (int index = 0; index < pointerCount; index++) {

            // ポインタ ID を取得し、その座標を前回から取得
            int pointerID = event.getPointerId(index);
            int previousIndex = mPreviousEventForScroll.findPointerIndex(pointerID);
            if (previousIndex >= 0) {

                // 座標を加算
                float currentY = event.getY(index);
                float previousY = mPreviousEventForScroll.getY(previousIndex);

                accum += (currentY - previousY);
            }
        }

        // Same averaging as the X version, using Y coordinates.
        return accum / Math.min(pointerCount, mPreviousEventForScroll.getPointerCount());
    }

    /**
     * ユーザー座標からレンダラー座標を取得します。
     *
     * @param viewX 座標 X
     * @param viewY 座標 Y
     * @return レンダラー座標
     */
    private PointF getRendererPoint(float viewX, float viewY) {

        float[] src = new float[] {
                viewX,
                viewY
        };

        float[] dst = new float[2];

        // 描画用マトリックスの逆変換で、View の座標からレンダラーの座標へ
        Matrix mtx = new Matrix();
        // Rebuilds the same matrix drawPreview uses from the current fields, so the inverse
        // matches what is on screen.
        setMatrixForDrawing(mtx);
        Matrix inverted = new Matrix();
        mtx.invert(inverted);
        inverted.mapPoints(dst, src);

        PointF result = new PointF(dst[0], dst[1]);

        return result;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {

        float moveX = detector.getFocusX();
        float moveY = detector.getFocusY();

        // テープの始点を原点 (0, 0) として、焦点の座標を計算
        moveX = moveX - mTranslationX;
        moveY = moveY - mTranslationY;

        float scaleFactor = detector.getScaleFactor();

        mScale *= scaleFactor;

        // When the scale is clamped, the factor is reset to 1 so the translation is not adjusted
        // for a zoom that did not happen.
        if (mScale < mScaleMin) {
            mScale = mScaleMin;
            scaleFactor = 1.0f;
        }
        else if (mScale > mScaleMax) {
            mScale = mScaleMax;
            scaleFactor = 1.0f;
        }

        // 焦点を固定したまま拡大縮小するための平行移動量を算出
        moveX -= (moveX) * scaleFactor;
        moveY -= (moveY) * scaleFactor;

        // 移動量を translation の位置に加算して、テープの始点を調整
        mTranslationX += moveX;
        mTranslationY += moveY;

        // 表示可能範囲にとどめる
        reviseTranslation();

        if (mScaleListener != null) {
            mScaleListener.onScale(this, mScale);
        }

        return true;
    }

    private void reviseTranslation() {
        // 横長の状態が基準
        float measuredWidth;
        float measuredHeight;

        // On-screen tape size in pixels; in portrait the length runs vertically.
        if (mRenderer.isLandscape()) {
            measuredWidth = mRenderer.getAreaLength() * mBaseScaleX * mScale;
            measuredHeight = mRenderer.getAreaBreadth() * mBaseScaleY * mScale;
        }
        else {
            measuredWidth = mRenderer.getAreaBreadth() * mBaseScaleX * mScale;
            measuredHeight = mRenderer.getAreaLength() * mBaseScaleY * mScale;
        }

        // X 軸でのトランスレート量は、テープ矩形の一部が表示範囲に残る範囲に制限
        float margin = 20 * getResources().getDisplayMetrics().density;
        // Keeps at least margin pixels (20 dp) of tape on screen on each axis. Example: density 2
        // gives margin 40; with a tape 1000 px wide and a view 720 px wide, X is limited to [−960,
        // 680].
        float minimumX = -(measuredWidth) + margin;
        if (mTranslationX < minimumX) {
            mTranslationX = minimumX;
        }
        float maximumX = getWidth() - margin;
        if (mTranslationX > maximumX) {
            mTranslationX = maximumX;
        }

        // Y 軸でのトランスレート量も同様に制限
        margin = 20 * getResources().getDisplayMetrics().density;
        float minimumY = -(measuredHeight) + margin;
        if (mTranslationY < minimumY) {
            mTranslationY = minimumY;
        }
        float maximumY = getHeight() - margin;
        if (mTranslationY > maximumY) {
            mTranslationY = maximumY;
        }
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    public static class Helper {

        /**
         * Lets callers draw the preview, with the view's current zoom and pan, into any Canvas
         * they supply.
         */
        public static void drawPreview(ScalablePreviewView target, Canvas canvas) {
            target.drawPreview(canvas);
        }
    }
}
