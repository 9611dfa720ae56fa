/*
 * Draws a list of vector paths as round-capped strokes; coordinates are in path units scaled by
 * mUnitLength, and stroke widths in points are turned into pixels with the resolution. prepare()
 * turns each PathInfo into a cached scaled Path, Paint and padded bounds and merges the exclusion
 * rectangles into one Path. render() draws those cached strokes into an offscreen bitmap, clipped
 * to the area minus the exclusions, and composites it onto the target canvas. Changing the path
 * list, exclusions, breadth or resolution requests another prepare(); changing the unit length
 * does not.
 */
package com.epson.ilabel.draw.renderer.content;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.epson.ilabel.draw.path.PathInfo;
import com.epson.ilabel.draw.renderer.RenderUtils;
import com.epson.ilabel.draw.renderer.Renderer;

import java.util.ArrayList;
import java.util.List;

public class PathRenderer extends Renderer {
    /**
     * Prepared drawing state for one path; the constructor sets round joins and caps on the Paint
     * it is given.
     */
    private static class RenderingCache {
        public Path path;
        public Paint paint;
        public RectF rect;

        public RenderingCache(Path path, Paint paint, RectF rect) {
            this.path = path;
            this.paint = paint;
            this.rect = rect;
            this.paint.setStrokeJoin(Paint.Join.ROUND);
            this.paint.setStrokeCap(Paint.Cap.ROUND);
        }
    }

    private List<PathInfo> mPathList = new ArrayList<PathInfo>();
    private float mUnitLength;
    private transient List<RenderingCache> mRenderingCaches;
    /**
     * Rectangles in pixel coordinates where nothing is drawn; prepare() merges them into
     * mExclusionPath.
     */
    private transient List<RectF> mExclusionRects;
    private transient Path mExclusionPath;
    private boolean mNeedsToPrepare;

    /**
     * A null list is ignored and keeps the current paths; otherwise the list is copied, so later
     * changes to the caller's list have no effect.
     */
    public void setPathList(List<PathInfo> pathList) {
        if (pathList != null) {
            mPathList = new ArrayList<PathInfo>(pathList);
            mRenderingCaches = null;
            mNeedsToPrepare = true;
        }
    }

    public List<PathInfo> getPathList() {
        return new ArrayList<PathInfo>(mPathList);
    }

    public void setExclusionRects(List<RectF> exclusionRects) {
        if (exclusionRects != null) {
            mExclusionRects = new ArrayList<RectF>(exclusionRects);
            mExclusionPath = null;
            mNeedsToPrepare = true;
        }
    }

    /**
     * Does not request a prepare() or drop the caches, so a new unit length reaches the cached
     * paths only at the next prepare() triggered some other way.
     */
    public void setUnitLength(float unitLength) {
        mUnitLength = unitLength;
    }

    public float getUnitLength() {
        return mUnitLength;
    }

    @Override
    public void setAreaBreadthInch(float breadthInch) {
        super.setAreaBreadthInch(breadthInch);
        mNeedsToPrepare = true;
        mRenderingCaches = null;
    }

    @Override
    public void setResolution(int resolution) {
        super.setResolution(resolution);
        mNeedsToPrepare = true;
        mRenderingCaches = null;
    }

    /**
     * Returns true as soon as one segment between consecutive points has its stroke touching the
     * drawing area and is not hidden by an exclusion rect; a path with fewer than two points gives
     * false. Line width goes from points to pixels: 1.5 pt at 360 dpi gives 1.5 / 72 * 360 = 7.5.
     */
    public boolean isContainedInDrawingRects(PathInfo pathInfo) {
        float breadth = getAreaBreadth();
        float length = getAreaLength();
        RectF rect = new RectF(0.0f, 0.0f, length, breadth);
        float lineWidth = pathInfo.getLineWidth() / 72.0f * getResolution();
        boolean isContained = false;
        PathInfo.Point prevPoint = null;
        for (PathInfo.Point currPoint : pathInfo.getPoints()) {
            if (prevPoint != null) {
                PointF p1 = new PointF(
                        prevPoint.x * mUnitLength, prevPoint.y * mUnitLength);
                PointF p2 = new PointF(
                        currPoint.x * mUnitLength, currPoint.y * mUnitLength);
                // Runs once; each break skips straight to the check below, leaving isContained
                // false for this segment.
                do {
                    if (!RenderUtils.intersects(p1, p2, lineWidth, rect)) {
                        break;
                    }
                    if (mExclusionRects != null
                            && mExclusionRects.size() > 0) {
                        boolean hasCollisionOnExclusionRects = true;
                        for (RectF excludedRect : mExclusionRects) {
                            // A segment is hidden by this rect if both endpoints lie inside it and
                            // its stroke does not cross the rect's edge.
                            if (excludedRect.contains(p1.x, p1.y)
                                    && excludedRect.contains(p2.x, p2.y)
                                    && !RenderUtils.intersectsWithBoundary(p1, p2, lineWidth,
                                    excludedRect)) {
                                hasCollisionOnExclusionRects = false;
                                break;
                            }
                        }
                        if (!hasCollisionOnExclusionRects) {
                            break;
                        }
                    }
                    isContained = true;
                } while (false);
                if (isContained) {
                    break;
                }
            }
            prevPoint = currPoint;
        }
        return isContained;
    }

    @Override
    public boolean isEmpty() {
        return mPathList.isEmpty();
    }

    @Override
    public boolean needsToPrepare() {
        return mNeedsToPrepare;
    }

    @Override
    public void prepare() {
        mRenderingCaches = new ArrayList<RenderingCache>();
        if (mPathList == null) {
            return;
        }
        for (PathInfo pathInfo : mPathList) {
            pathInfo.prepare();
            Path path = new Path(pathInfo.getPath());
            Matrix pathMatrix = new Matrix();
            // Scales path units to pixels; with a unit length of 2.5 the point (10, 4) becomes
            // (25, 10).
            pathMatrix.setScale(mUnitLength, mUnitLength);
            path.transform(pathMatrix);
            RectF pathRect = new RectF(pathInfo.getRect());
            pathMatrix.mapRect(pathRect);
            // The bounds are widened by half of the stroke width in pixels on each side for the
            // clip test in drawPathList().
            float inset = -(pathInfo.getLineWidth() / 72.0f * getResolution()) / 2.0f;
            pathRect.inset(inset, inset);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(pathInfo.getLineWidth() / 72.0f * getResolution());
            paint.setColor(pathInfo.getLineColor());
            // With a transparent color, SRC_OUT writes zero alpha wherever the stroke covers,
            // erasing earlier strokes in the offscreen bitmap instead of drawing.
            if (pathInfo.getLineColor() == Color.TRANSPARENT) {
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
            } else {
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            }
            mRenderingCaches.add(new RenderingCache(path, paint, pathRect));
        }
        // Rebuilt on every prepare(), so drawPathList() always has a path to clip out, empty when
        // there are no exclusion rects.
        mExclusionPath = new Path();
        if (mExclusionRects != null) {
            for (RectF exclusionRect : mExclusionRects) {
                mExclusionPath.addRect(exclusionRect, Path.Direction.CW);
            }
        }
        mNeedsToPrepare = false;
    }

    @Override
    public void render(Canvas canvas, Matrix canvasMatrix, RectF clipRect) {
        // Drawing into a separate bitmap keeps the erasing strokes on this renderer's own paths
        // rather than on the target canvas. If the bitmap cannot be allocated, nothing is drawn
        // and a garbage collection is requested.
        try {
            Bitmap bmp = Bitmap.createBitmap(
                    canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
            bmp.setDensity(canvas.getDensity());
            Canvas bmpCanvas = new Canvas(bmp);
            drawPathList(bmpCanvas, canvasMatrix, clipRect);
            canvas.drawBitmap(bmp, 0.0f, 0.0f, null);
        } catch (OutOfMemoryError e) {
            System.gc();
        }
    }

    private void drawPathList(Canvas canvas, Matrix canvasMatrix, RectF clipRect) {
        if (mRenderingCaches == null || mRenderingCaches.size() == 0) {
            return;
        }
        canvas.save();
        canvas.concat(canvasMatrix);
        RectF drawingRect = new RectF(0.0f, 0.0f, getAreaLength(), getAreaBreadth());
        canvas.clipRect(drawingRect);
        // Together with the clip above, this limits drawing, and the clear below, to the area
        // minus the exclusion rects.
        canvas.clipOutPath(mExclusionPath);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        for (RenderingCache renderingCache : mRenderingCaches) {
            RectF rect = new RectF(renderingCache.rect);
            // intersect() changes its receiver, hence the copy; the test uses the stroke-padded
            // bounds, so a stroke only partly inside clipRect is still drawn.
            boolean shouldDraw = (clipRect == null || rect.intersect(clipRect));
            if (shouldDraw) {
                canvas.drawPath(renderingCache.path, renderingCache.paint);
            }
        }
        canvas.restore();
    }

    @Override
    protected float getLengthOfContent() {
        // Uses the widest path bounds in path units, which are not multiplied by mUnitLength here.
        float contentLength = 0.0f;
        for (PathInfo pathInfo : mPathList) {
            contentLength = Math.max(contentLength, pathInfo.getRect().width());
        }
        return contentLength;
    }
}
