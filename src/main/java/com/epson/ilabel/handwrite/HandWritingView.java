/*
 * Lets the user draw freehand strokes on a tape preview supplied by a TapeRenderer, and pan, zoom
 * and resize that tape by touch. setTapeRenderer must run before touches, measuring or clearing:
 * it derives the screen-pixel scale, the tape rectangle and the handwriting area's origin, and
 * takes the handwriting PathRenderer's path list as mPathInfoList. onTouchEvent drives a state
 * machine of Recognizing, Writing, Scrolling and Resizing, then feeds the gesture and scale
 * detectors, whose callbacks start resizing, reset zoom and apply pinch zoom. One matrix of
 * rotation, scale and translation maps renderer coordinates to the screen for drawing, and its
 * inverse maps touches back. Every stroke change ends in updatePathList, which hands a list to the
 * PathRenderer and redraws.
 */
package com.epson.ilabel.handwrite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.epson.ilabel.draw.path.PathInfo;
import com.epson.ilabel.draw.renderer.FrameRenderer;
import com.epson.ilabel.draw.renderer.TapeRenderer;
import com.epson.ilabel.draw.renderer.content.PathRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the detector listeners itself so init can register this view with both detectors;
 * only long press, double tap and scale change any state.
 */
public class HandWritingView extends View implements
        GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener,
        ScaleGestureDetector.OnScaleGestureListener {

    /**
     * Bounds on the user zoom mScale; onScale clamps to them, so a pinch can shrink the tape to
     * half its base size or enlarge it tenfold.
     */
    private final float mScaleMin = 0.5f;
    private final float mScaleMax = 10.0f;

    private TapeRenderer mRenderer;
    /**
     * Set in setTapeRenderer only when the context is an Activity; otherwise they keep their
     * default of 0.
     */
    private float mBaseScaleX;
    private float mBaseScaleY;
    private float mLineWidth = 3.0f;
    private int mLineColor = Color.BLACK;
    /**
     * When true, a stroke drawn past the printable end of the tape lengthens the tape, capped at
     * mTapeLengthMaxMM.
     */
    private boolean mTapeLengthAutoTracking;
    /**
     * Upper limit in millimetres for both auto tracking and manual resizing, converted to renderer
     * dots as mm / 25.4 * resolution.
     */
    private int mTapeLengthMaxMM;
    /**
     * Count of strokes the path list held when the renderer was attached; undo never removes below
     * this index, and clearAll resets it to 0.
     */
    private int mInitialPathInfoCount;
    /**
     * Committed strokes; after setTapeRenderer this is the list returned by the handwriting
     * PathRenderer's getPathList.
     */
    private List<PathInfo> mPathInfoList = new ArrayList<>();
    /**
     * Strokes taken off by undo, newest last; redo pops from the end, and a newly kept stroke or
     * clearAll empties it.
     */
    private List<PathInfo> mUndoList = new ArrayList<>();
    /**
     * Top-left of the handwriting renderer's rectangle in renderer coordinates; getPathInfoPoint
     * subtracts it so stroke points are relative to that area.
     */
    private float mPathOriginX;
    private float mPathOriginY;

    /**
     * Tape bounds in renderer dots, from (0,0) with width equal to the area length and height
     * equal to the breadth; its right edge moves when the tape grows or is resized.
     */
    private RectF mTapeRect;
    /**
     * Proposed tape bounds while Resizing; drawn as an overlay and copied into mTapeRect when the
     * finger lifts.
     */
    private RectF mResizingOverlayRect;
    private Paint mExclusionRegionPaint;
    private Paint mPrintAreaPaint;
    private Paint mResizingFramePaint;  // stroke
    private Paint mResizingOverlayPaint;    // fill

    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    private Matrix mMatrix = new Matrix();
    private float mScale = 1.0f;
    /**
     * Pan offset in screen pixels; Float.MIN_VALUE marks it as not yet placed, which makes
     * onMeasure call initTranslation.
     */
    private float mTranslationX;
    private float mTranslationY;

    private MotionState mMotionState = MotionState.None;
    private PathInfo mCurrentPathInfo;
    /**
     * Down event of the current single touch, the reference for the 20 pixel move that turns
     * Recognizing into Writing.
     */
    private MotionEvent mPreviousEventForRecognize;
    /**
     * Last event of a two-finger pan; getAverageOffsetX/Y measure against it and return 0 while it
     * is null.
     */
    private MotionEvent mPreviousEventForScroll;
    private MotionEvent mPreviousEventForWriting;
    /**
     * Last event during a resize; each move adds the renderer-x distance from it to the overlay's
     * right edge.
     */
    private MotionEvent mPreviousEventForResize;

    private EventListener mEventListener;

    /**
     * Captured in setTapeRenderer so clearAll can restore the starting length mode and length, and
     * canClearAll can tell whether the length changed.
     */
    private boolean mInitialAutoLengthSetting;
    private float mInitialTapeLengthMM;

    /**
     * mPathInfoList plus the stroke in progress, shown while writing so the stroke is visible
     * before it is committed; null once the stroke ends.
     */
    private List<PathInfo> mWritingPathList;

    // ---------------------------------------------------------------
    //  Public Types
    // ---------------------------------------------------------------

    public interface EventListener {
        /**
         * Fired when a single-finger touch has moved far enough to become a stroke, not at finger
         * down.
         */
        void onStartStroke(HandWritingView view);
        /**
         * Fired on finger up after a stroke, whether or not the stroke was kept.
         */
        void onEndStroke(HandWritingView view);
    }

    // ---------------------------------------------------------------
    //  Private Types
    // ---------------------------------------------------------------

    private enum MotionState {
        None,
        Recognizing,
        Writing,
        Scrolling,
        Resizing,
        ;
    }

    // ---------------------------------------------------------------
    //  Constructor / Initializer
    // ---------------------------------------------------------------

    public HandWritingView(Context context) {
        super(context);
        init();
    }

    public HandWritingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HandWritingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Shared by every constructor: registers this view for single and double taps and for scaling,
     * builds the four paints, and leaves the pan offset at its unset marker.
     */
    private void init() {
        mGestureDetector = new GestureDetector(getContext(), this);
        mGestureDetector.setOnDoubleTapListener(this);
        mScaleGestureDetector = new ScaleGestureDetector(getContext(), this);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mPrintAreaPaint = new Paint();
        {
            mPrintAreaPaint.setStyle(Paint.Style.FILL);
            mPrintAreaPaint.setColor(Color.WHITE);
        }
        mResizingFramePaint = new Paint();
        {
            mResizingFramePaint.setStyle(Paint.Style.STROKE);
            mResizingFramePaint.setColor(Color.RED);
        }
        mResizingOverlayPaint = new Paint();
        {
            mResizingOverlayPaint.setStyle(Paint.Style.FILL);
            // Translucent white (alpha 192 of 255) drawn over the tape while resizing.
            mResizingOverlayPaint.setColor(Color.argb(192, 255, 255, 255));
        }
        mExclusionRegionPaint = new Paint();
        {
            // Half-transparent grey fills the tape outside the print area and any barcode
            // rectangles.
            mExclusionRegionPaint.setColor(Color.argb(128, 128, 128, 128));
            mExclusionRegionPaint.setStyle(Paint.Style.FILL);
        }

        // Float.MIN_VALUE is the smallest positive float, not a negative one; here it is only a
        // marker compared for equality in onMeasure.
        mTranslationX = mTranslationY = Float.MIN_VALUE;
    }

    // ---------------------------------------------------------------
    //  Public Methods
    // ---------------------------------------------------------------

    public void setTapeRenderer(TapeRenderer renderer) {
        // Passing null stores null and leaves all derived fields as they were; onDraw then draws
        // nothing.
        mRenderer = renderer;
        if (mRenderer != null) {
            Context context = getContext();
            // Display metrics come from the Activity's window manager, so scale and tape rectangle
            // are only set for an Activity context.
            if (context instanceof Activity) {
                final Activity activity = (Activity)context;
                DisplayMetrics metrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // screen pixels per renderer dot
                mBaseScaleX = metrics.xdpi / mRenderer.getResolution();
                mBaseScaleY = metrics.ydpi / mRenderer.getResolution();
                // Length always runs along x and breadth along y in renderer space;
                // setMatrixForDrawing rotates for portrait.
                final float x = mRenderer.getAreaLength();
                final float y = mRenderer.getAreaBreadth();
                mTapeRect = new RectF(0.0f, 0.0f, x, y);
            }

            FrameRenderer frameRenderer = mRenderer.getFrameRenderer();
            if (frameRenderer != null) {
                PathRenderer pathRenderer = frameRenderer.getHandWritingRenderer();
                // Strokes present before editing are counted here so undo cannot remove them.
                mInitialPathInfoCount = pathRenderer.getPathList().size();
                mPathInfoList = pathRenderer.getPathList();
                // The handwriting area's offset inside the tape is the origin for stroke
                // coordinates.
                RectF rect = mRenderer.getDescendantRect(pathRenderer);
                {
                    mPathOriginX = rect.left;
                    mPathOriginY = rect.top;
                }
            }

            // Snapshot of the length mode and millimetre length for clearAll and canClearAll.
            mInitialAutoLengthSetting = mRenderer.isLengthUnspecified();
            mInitialTapeLengthMM = mRenderer.getAreaLengthMM();
        }
    }

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }

    public void setLineColor(int color) {
        mLineColor = color;
    }

    public void setTapeLengthAutoTracking(boolean tapeLengthAutoTracking) {
        mTapeLengthAutoTracking = tapeLengthAutoTracking;
    }

    public void setTapeLengthMaxMM(int maxLength) {
        mTapeLengthMaxMM = maxLength;
    }

    /**
     * True when a stroke added since attaching remains and fewer than five strokes wait for redo.
     * Example: 3 original strokes and 5 in total gives true; after two undos the list is back to 3
     * and it gives false.
     */
    public boolean canUndo() {
        return (mPathInfoList.size() > mInitialPathInfoCount) &&
                (mUndoList.size() < 5);
    }

    /**
     * Moves the newest stroke to the end of the undo list, never touching the first
     * mInitialPathInfoCount strokes.
     */
    public void undo() {
        int lastIndex = mPathInfoList.size() - 1;
        if (lastIndex < mInitialPathInfoCount) {
            return;
        }
        PathInfo pathInfo = mPathInfoList.get(lastIndex);
        mUndoList.add(pathInfo);
        mPathInfoList.remove(lastIndex);
        updatePathList(mPathInfoList);
    }

    public boolean canRedo() {
        return mUndoList.size() > 0;
    }

    /**
     * Re-appends the most recently undone stroke to the path list and redraws.
     */
    public void redo() {
        if (mUndoList.size() > 0) {
            int lastIndex = mUndoList.size() - 1;
            PathInfo pathInfo = mUndoList.get(lastIndex);
            mPathInfoList.add(pathInfo);
            mUndoList.remove(lastIndex);
            updatePathList(mPathInfoList);
        }
    }

    public boolean canClearAll() {
        // Compares millimetre lengths with exact float equality against the snapshot from
        // setTapeRenderer.
        boolean lengthCleared = (mRenderer.getAreaLengthMM() != mInitialTapeLengthMM);
        return (mUndoList.size() > 0) || (mPathInfoList.size() > 0) || lengthCleared;
    }

    /**
     * Needs setTapeRenderer first, as it uses mRenderer and mTapeRect.
     */
    public void clearAll() {
        // restore tape length
        boolean clearTapeLenth = false;
        // If the length is now unspecified, or was specified at the start, the starting millimetre
        // length is restored only when it differs. Otherwise the tape started unspecified and now
        // has a length, so Float.MIN_VALUE is passed as the new length.
        if (mRenderer.isLengthUnspecified() || !mInitialAutoLengthSetting) {
            if (mRenderer.getAreaLengthMM() != mInitialTapeLengthMM) {
                mRenderer.setAreaLengthMM(mInitialTapeLengthMM);
                clearTapeLenth = true;
            }
        } else {
            mRenderer.setAreaLength(Float.MIN_VALUE);
            clearTapeLenth = true;
        }

        // prepare recalculates the renderer layout before the tape's right edge is read back, and
        // reviseTranslation keeps the changed tape on screen.
        if (clearTapeLenth) {
            mRenderer.prepare();
            mTapeRect.right = mRenderer.getAreaLength();
            reviseTranslation();
        }

        // restore path info
        mPathInfoList.clear();
        // The original strokes go too: the base count becomes 0, so afterwards every stroke can be
        // undone.
        mUndoList.clear();
        updatePathList(mPathInfoList);
        mInitialPathInfoCount = 0;
    }

    public void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    /**
     * Marks the position unset so the next exact-size onMeasure places the tape again.
     */
    public void resetTranslation() {
        mTranslationY = mTranslationX = Float.MIN_VALUE;
    }

    // ---------------------------------------------------------------
    //  View Override Methods
    // ---------------------------------------------------------------

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Places the tape once, when both sizes are exact, the position is unset and the current
        // size already equals the measured one, because initTranslation reads getWidth and
        // getHeight rather than the measured values.
        int wMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int hMode = View.MeasureSpec.getMode(heightMeasureSpec);
        if ((wMode == View.MeasureSpec.EXACTLY) &&
            (hMode == View.MeasureSpec.EXACTLY) &&
            (mTranslationX == Float.MIN_VALUE)) {
            int w = getWidth();
            int h = getHeight();
            int mw = getMeasuredWidth();
            int mh = getMeasuredHeight();
            if ((w > 0) && (h > 0) && (w == mw) && (h == mh)) {
                initTranslation();
                invalidate();
            }
        }
    }

    /**
     * Centres the breadth across the view and puts one end of the length at the edge. Example:
     * landscape, breadth 100 dots, base scale 2, zoom 1, height 400 gives y = (400 - 200) / 2 =
     * 100; a tape taller than the view gives 0.
     */
    private void initTranslation() {
        float breadth = mRenderer.getAreaBreadth();

        int width = getWidth();
        int height = getHeight();

        if (mRenderer.isLandscape()) {
            mTranslationX = 0.0f;
            mTranslationY = Math.max(0.0f, (height - (breadth * mBaseScaleY * mScale)) / 2);
        } else {
            mTranslationX = Math.max(0.0f, (width - (breadth * mBaseScaleX * mScale)) / 2);
            mTranslationY = 0.0f;
        }
    }

    /**
     * Drops pinch zoom back to 1 and re-places the tape; used by double tap.
     */
    private void resetContentScale() {
        mScale = 1.0f;
        initTranslation();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mRenderer == null) {
            return;
        }

        // Rebuilt every frame so it reflects the current zoom and pan.
        mMatrix.reset();
        setMatrixForDrawing(mMatrix);

        // draw tape using print area info
        int count = canvas.save();
        {
            // The count from the outer save lets restoreToCount drop both this and the nested clip
            // save at once.
            canvas.concat(mMatrix);
            canvas.save();
            {
                // Clipping to the tape keeps the grey fill and the white print area over it inside
                // the tape.
                canvas.clipRect(mTapeRect);
                canvas.drawRect(mTapeRect, mExclusionRegionPaint);
                canvas.drawRect(mRenderer.getPrintAreaRect(), mPrintAreaPaint);
            }
            canvas.restoreToCount(count);
        }

        // clip rect for drawing actual content
        {
            // Maps the view's corners into renderer space and intersects with the tape so render
            // gets only the visible part; min and max are needed because the portrait rotation
            // swaps which corner is smaller.
            PointF pt1 = getRendererPoint(0, 0);
            PointF pt2 = getRendererPoint(getWidth(), getHeight());
            RectF rect = new RectF();
            rect.left = Math.min(pt1.x, pt2.x);
            rect.top = Math.min(pt1.y, pt2.y);
            rect.right = Math.max(pt1.x, pt2.x);
            rect.bottom = Math.max(pt1.y, pt2.y);
            rect.intersect(mTapeRect);
            // The canvas itself is untransformed here; the matrix is passed along with the visible
            // rect.
            mRenderer.render(canvas, mMatrix, rect);
        }

        // draw exclusion zone and resize UI
        canvas.save();
        {
            canvas.concat(mMatrix);
            {
                List<RectF> rectList = mRenderer.getBarcodeRects();
                final RectF tapeRect = mTapeRect;
                if (rectList != null) {
                    for (RectF rect : rectList) {
                        // intersect rewrites each rect in place to its overlap with the tape;
                        // rects outside the tape are not drawn.
                        if (rect.intersect(tapeRect)) {
                            canvas.drawRect(rect, mExclusionRegionPaint);
                        }
                    }
                }
                if (mMotionState == MotionState.Resizing) {
                    // Stroke width is 3% of the tape height in renderer units, so it scales with
                    // zoom; a height of 100 gives 3.
                    mResizingFramePaint.setStrokeWidth(mTapeRect.height() * 0.03f);
                    canvas.drawRect(mTapeRect, mResizingFramePaint);
                    canvas.drawRect(mResizingOverlayRect, mResizingOverlayPaint);
                }
            }
        }
        canvas.restore();
    }

    /**
     * Order matters: for portrait, rotating 90 degrees maps (x, y) to (-y, x), and shifting by the
     * breadth brings the tape back to positive x, so (0, breadth) lands at (0, 0). Then base scale
     * times zoom is applied, then the pan offset in screen pixels.
     */
    private void setMatrixForDrawing(Matrix matrix) {
        if (!mRenderer.isLandscape()) {
            matrix.postRotate(90.0f);
            matrix.postTranslate(mRenderer.getAreaBreadth(), 0.0f);
        }
        matrix.postScale(mBaseScaleX * mScale, mBaseScaleY * mScale);
        matrix.postTranslate(mTranslationX, mTranslationY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking drops the pointer index bits, so POINTER_DOWN and POINTER_UP match for any
        // finger.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        int pointerCount = event.getPointerCount();

        // A second finger before a stroke has started switches to panning and discards the pending
        // stroke; once Writing, extra fingers are ignored.
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            if ((pointerCount >= 2) && (mMotionState == MotionState.Recognizing)) {
                mMotionState = MotionState.Scrolling;
                mPreviousEventForScroll = MotionEvent.obtain(event);
                mCurrentPathInfo = null;
            }
        } else if (action == MotionEvent.ACTION_DOWN) {
            // Each single finger down starts a PathInfo at the touch point in path units with the
            // current color and width.
            if (pointerCount == 1) {
                PointF pt = getPathInfoPoint(event);
                mCurrentPathInfo = new PathInfo(pt.x, pt.y);
                mCurrentPathInfo.setLineColor(mLineColor);
                mCurrentPathInfo.setLineWidth(mLineWidth);
                mMotionState = MotionState.Recognizing;
                mPreviousEventForRecognize = MotionEvent.obtain(event);
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            if ((pointerCount >= 2) && (mMotionState == MotionState.Scrolling)) {
                mTranslationX += getAverageOffsetX(event);
                mTranslationY += getAverageOffsetY(event);
                reviseTranslation();

                // Stored after each move so the next offset is the change since this event, not
                // since the pan began.
                mPreviousEventForScroll = MotionEvent.obtain(event);
                invalidate();
            } else if ((pointerCount == 1) &&
                    ((mMotionState == MotionState.Recognizing) ||
                     (mMotionState == MotionState.Writing))) {
                // The first move over 20 pixels on either axis from the down point commits to
                // writing; the copied list shows the stroke without adding it to mPathInfoList.
                if (mMotionState == MotionState.Recognizing) {
                    float dx = mPreviousEventForRecognize.getX();
                    float dy = mPreviousEventForRecognize.getY();
                    if ((Math.abs(dx - event.getX()) > 20.0f) ||
                        (Math.abs(dy - event.getY()) > 20.0f)) {
                        mMotionState = MotionState.Writing;
                        mWritingPathList = new ArrayList<>(mPathInfoList);
                        mWritingPathList.add(mCurrentPathInfo);
                        if (mEventListener != null)
                            mEventListener.onStartStroke(this);
                    }
                }
                // Points are also recorded while still Recognizing, so the small first movement
                // stays part of the stroke.
                PointF pt = getPathInfoPoint(event);
                mCurrentPathInfo.addPoint(pt.x, pt.y);
                updatePathList(mWritingPathList);
                mPreviousEventForScroll = null;
                if (mMotionState == MotionState.Writing) {
                    // underflowX is how far the finger is beyond the tape length minus its right
                    // margin, counted only within the breadth. Example: length 500, margin 20,
                    // finger at x 510 gives 30, so the length becomes 530.
                    PointF renderer = getRendererPoint(event);
                    float offsetRight = mRenderer.getHorizontalMarginRenderer().getRightMargin();
                    float underflowX = renderer.x - (mRenderer.getAreaLength() - offsetRight);
                    if (mTapeLengthAutoTracking &&
                        (underflowX > 0.0f) &&
                        (renderer.y >= 0.0f) &&
                        (renderer.y < mRenderer.getAreaBreadth())) {
                        // Auto tracking tape length
                        mRenderer.setAreaLength(mRenderer.getAreaLength() + underflowX);
                        mTapeRect.right += underflowX;
                        // Millimetres to dots: 100 mm at a resolution of 180 gives 100 / 25.4 *
                        // 180, about 708.7 dots.
                        float maxLength = (mTapeLengthMaxMM / 25.4f * mRenderer.getResolution());
                        if (mTapeRect.width() > maxLength) {
                            mTapeRect.right = mTapeRect.left + maxLength;
                            mRenderer.setAreaLength(mTapeRect.width());
                        }
                        mRenderer.prepare();
                        invalidate();
                    }
                    mPreviousEventForWriting = MotionEvent.obtain(event);
                }
            } else if ((pointerCount == 1) && (mMotionState == MotionState.Resizing)) {
                // Only the right edge moves, then it is clamped between the renderer's minimum
                // length and the maximum, both in dots; the maximum is applied last, so it wins if
                // it is the smaller.
                PointF pt1 = getRendererPoint(mPreviousEventForResize);
                PointF pt2 = getRendererPoint(event);
                mResizingOverlayRect.right += pt2.x - pt1.x;
                float minimumLength = (mRenderer.getMinimumLengthMM() / 25.4f * mRenderer.getResolution());
                if (mResizingOverlayRect.width() < minimumLength) {
                    mResizingOverlayRect.right = mResizingOverlayRect.left + minimumLength;
                }
                float maxLength = (mTapeLengthMaxMM / 25.4f * mRenderer.getResolution());
                if (mResizingOverlayRect.width() > maxLength) {
                    mResizingOverlayRect.right = mResizingOverlayRect.left + maxLength;
                }
                invalidate();
                mPreviousEventForResize = MotionEvent.obtain(event);
            }
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            // The pointer count still includes the lifting finger, so this ends the pan when one
            // of exactly two fingers lifts.
            if ((pointerCount == 2) && (mMotionState == MotionState.Scrolling)) {
                mPreviousEventForScroll = null;
                mMotionState = MotionState.None;
            }
        } else if (action == MotionEvent.ACTION_UP) {
            if ((pointerCount == 1) && (mMotionState == MotionState.Writing)) {
                PointF pt = getPathInfoPoint(event);
                mCurrentPathInfo.addPoint(pt.x, pt.y);

                FrameRenderer frameRenderer = mRenderer.getFrameRenderer();
                PathRenderer handWritingRenderer = frameRenderer.getHandWritingRenderer();
                // A stroke is kept only if the handwriting renderer finds it inside its drawing
                // rects, and keeping one clears redo; either way the renderer gets mPathInfoList
                // back in place of the preview list.
                if (handWritingRenderer.isContainedInDrawingRects(mCurrentPathInfo)) {
                    mUndoList.clear();
                    mPathInfoList.add(mCurrentPathInfo);
                }
                updatePathList(mPathInfoList);

                mCurrentPathInfo = null;
                mWritingPathList = null;

                if (mEventListener != null)
                    mEventListener.onEndStroke(this);

                mMotionState = MotionState.None;
                mPreviousEventForWriting = null;
            } else if (mMotionState == MotionState.Resizing) {
                mMotionState = MotionState.None;
                mTapeRect = new RectF(mResizingOverlayRect);
                mRenderer.setAreaLength(mTapeRect.width());
                mRenderer.prepare();
                mPreviousEventForResize = null;
                invalidate();
            }
        }

        // The detectors see each event after the state machine, so long press and scale act on the
        // state already updated for it.
        mGestureDetector.onTouchEvent(event);
        mScaleGestureDetector.onTouchEvent(event);

        // Always consumes the event so the view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * Averages per-finger x movement over pointers matched by id in both events, dividing by the
     * smaller pointer count; two fingers moving +10 and +14 give 12.
     */
    private float getAverageOffsetX(MotionEvent event) {
        if (mPreviousEventForScroll == null) {
            return 0.0f;
        }
        float total = 0.0f;
        int pc = event.getPointerCount();
        for (int i = 0; i < pc; ++i) {
            int pointerId = event.getPointerId(i);
            int prevIndex = mPreviousEventForScroll.findPointerIndex(pointerId);
            if (prevIndex < 0) {
                continue;
            }
            total += event.getX(i) - mPreviousEventForScroll.getX(prevIndex);
        }
        float average = total / Math.min(pc, mPreviousEventForScroll.getPointerCount());
        return average;
    }

    /**
     * Same as getAverageOffsetX, for y.
     */
    private float getAverageOffsetY(MotionEvent event) {
        if (mPreviousEventForScroll == null) {
            return 0.0f;
        }
        float total = 0.0f;
        int pc = event.getPointerCount();
        for (int i = 0; i < pc; ++i) {
            int pointerId = event.getPointerId(i);
            int prevIndex = mPreviousEventForScroll.findPointerIndex(pointerId);
            if (prevIndex < 0) {
                continue;
            }
            total += event.getY(i) - mPreviousEventForScroll.getY(prevIndex);
        }
        float average = total / Math.min(pc, mPreviousEventForScroll.getPointerCount());
        return average;
    }

    // event position to path info position
    private PointF getPathInfoPoint(MotionEvent event) {
        // Renderer point minus the handwriting origin, divided by the unit length: renderer (130,
        // 40), origin (30, 0) and unit 4 give (25, 10).
        PointF pt = getRendererPoint(event);
        FrameRenderer frameRenderer = mRenderer.getFrameRenderer();
        PathRenderer handWritingRenderer = frameRenderer.getHandWritingRenderer();
        float unitLength = handWritingRenderer.getUnitLength();
        return new PointF(
                (pt.x - mPathOriginX) / unitLength,
                (pt.y - mPathOriginY) / unitLength);
    }

    // event position to renderer position
    private PointF getRendererPoint(MotionEvent event) {
        return getRendererPoint(event.getX(), event.getY());
    }

    /**
     * Builds a fresh matrix from the current zoom and pan and maps the point through its inverse,
     * so touches match what onDraw shows.
     */
    private PointF getRendererPoint(float x, float y) {
        float[] src = new float[] { x, y };
        float[] dst = new float[2];
        Matrix matrix = new Matrix();
        setMatrixForDrawing(matrix);
        Matrix inverted = new Matrix();
        matrix.invert(inverted);
        inverted.mapPoints(dst, src);
        return new PointF(dst[0], dst[1]);
    }

    /**
     * Every stroke change goes through here: the renderer takes the list, prepares, and the view
     * redraws.
     */
    private void updatePathList(List<PathInfo> pathList) {
        PathRenderer pathRenderer = mRenderer.getFrameRenderer().getHandWritingRenderer();
        pathRenderer.setPathList(pathList);
        pathRenderer.prepare();
        invalidate();
    }

    // ---------------------------------------------------------------
    //  GestureDetector.OnGestureListener
    // ---------------------------------------------------------------

    @Override
    public boolean onDown(MotionEvent event) {
        // intentionally empty.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {
        // intentionally empty.
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        // intentionally empty.
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // intentionally empty.
        return true;
    }

    /**
     * A long press while still Recognizing near the tape's right edge starts resizing. The handle
     * spans 20% of the tape height on either side of the edge: height 100 and right 500 give x 480
     * to 520 over the full height.
     */
    @Override
    public void onLongPress(MotionEvent event) {
        if (mMotionState == MotionState.Recognizing) {
            // check if the position is in the ResizeHandle.
            PointF pt = getRendererPoint(event);
            float offset = mTapeRect.height() * 0.2f;
            RectF handleRect = new RectF(
                    mTapeRect.right - offset, mTapeRect.top,
                    mTapeRect.right + offset, mTapeRect.bottom);
            if (handleRect.contains(pt.x, pt.y)) {
                mMotionState = MotionState.Resizing;
                mResizingOverlayRect = new RectF(mTapeRect);
                mPreviousEventForResize = MotionEvent.obtain(event);
                invalidate();
            }
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // intentionally empty.
        return false;
    }

    // ---------------------------------------------------------------
    //  GestureDetector.OnDoubleTapListener
    // ---------------------------------------------------------------

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        // intentionally empty.
        return false;
    }

    /**
     * Double tap resets zoom and position.
     */
    @Override
    public boolean onDoubleTap(MotionEvent event) {
        resetContentScale();
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        // intentionally empty.
        return false;
    }

    // ---------------------------------------------------------------
    //  ScaleGestureDetector.OnScaleGestureListener
    // ---------------------------------------------------------------

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Ignored while writing. The focus relative to the tape origin is scaled by scaleDiff and
        // the origin moved by the difference, keeping the focus fixed. Example: focus 200,
        // translation 100, factor 2 gives x 100, diff -100, translation 0, so the point once 100
        // pixels in sits 200 in, still at 200. A clamped scale sets scaleDiff to 1, so the pan
        // stays.
        if (mMotionState != MotionState.Writing) {
            // zoom in/out the content
            mMotionState = MotionState.Scrolling;

            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();
            float x = focusX - mTranslationX;
            float y = focusY - mTranslationY;
            float scaleDiff = detector.getScaleFactor();
            float scale = mScale * scaleDiff;
            if (scale < mScaleMin) {
                mScale = mScaleMin;
                scaleDiff = 1.0f;
            } else if (scale > mScaleMax) {
                mScale = mScaleMax;
                scaleDiff = 1.0f;
            } else {
                mScale = scale;
            }
            float diffX = x - x * scaleDiff;
            float diffY = y - y * scaleDiff;
            mTranslationX += diffX;
            mTranslationY += diffY;
            reviseTranslation();
        }

        return true;
    }

    /**
     * Returning true lets the detector go on to call onScale for this gesture.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // intentionally empty.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // intentionally empty.
    }

    // keeps at least 20dp of the tape visible on each side
    private void reviseTranslation() {
        // w and h are the tape's size on screen; portrait swaps length and breadth to match the
        // rotation.
        float w, h;
        if (mRenderer.isLandscape()) {
            w = mRenderer.getAreaLength() * mBaseScaleX * mScale;
            h = mRenderer.getAreaBreadth() * mBaseScaleY * mScale;
        } else {
            w = mRenderer.getAreaBreadth() * mBaseScaleX * mScale;
            h = mRenderer.getAreaLength() * mBaseScaleY * mScale;
        }
        // Example: density 2 gives a 40 pixel margin; with tape width 1000 and view width 800,
        // translation X is kept between -960 and 760.
        float x = getResources().getDisplayMetrics().density * 20.0f;
        float minX = x - w;
        if (mTranslationX < minX) {
            mTranslationX = minX;
        }
        float maxX = getWidth() - x;
        if (mTranslationX > maxX) {
            mTranslationX = maxX;
        }
        float y = getResources().getDisplayMetrics().density * 20.0f;
        float minY = y - h;
        if (mTranslationY < minY) {
            mTranslationY = minY;
        }
        float maxY = getHeight() - y;
        if (mTranslationY > maxY) {
            mTranslationY = maxY;
        }
    }
}
