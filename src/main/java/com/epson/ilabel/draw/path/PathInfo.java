/*
 * Records one freehand stroke as a start point plus an ordered list of later points, with a line
 * width and colour, and lazily builds an Android Path and a bounding RectF from them. The path and
 * rect are cached in transient fields that getPath() and getRect() fill through prepare(), which
 * rebuilds only whichever cache is null. addPoint() clears both caches, while setLineWidth()
 * clears only the rect. Because the caches are transient, a deserialized instance starts with both
 * null and rebuilds them on first access.
 */
package com.epson.ilabel.draw.path;

import android.graphics.Path;
import android.graphics.RectF;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PathInfo implements Serializable {
    /**
     * A mutable coordinate pair; getPoints() copies the list but not these objects, so changing a
     * returned Point's fields alters the stroke without clearing the cached path or rect.
     */
    public static class Point implements Serializable {
        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public float x;
        public float y;
    }

    private List<Point> mPoints = new ArrayList<Point>();
    private Point mStartPoint;
    private float mLineWidth;
    private int mLineColor;

    /**
     * Not serialized; left null until prepare() builds it.
     */
    private transient Path mPath;
    private transient RectF mRect;

    /**
     * The start point is kept apart from mPoints; prepare() starts the bounds from it.
     */
    public PathInfo(float startX, float startY) {
        mStartPoint = new Point(startX, startY);
    }

    public List<Point> getPoints() {
        return new ArrayList<Point>(mPoints);
    }

    /**
     * Puts the start point at index 0, so a start of (0,0) with one added point (4,2) yields
     * [(0,0), (4,2)].
     */
    public List<Point> getAllPoints() {
        List<Point> points = getPoints();
        points.add(0, mStartPoint);
        return points;
    }

    public void addPoint(float x, float y) {
        mPoints.add(new Point(x, y));
        // Both caches depend on the points, so both are dropped and rebuilt on the next getPath()
        // or getRect().
        mPath = null;
        mRect = null;
    }

    public void setLineWidth(float lineWidth) {
        if (mLineWidth != lineWidth) {
            mLineWidth = lineWidth;
            // The path is kept because its geometry does not use the width.
            mRect = null;
        }
    }
    public float getLineWidth() {
        return mLineWidth;
    }

    /**
     * A colour change clears neither cache, since neither uses the colour.
     */
    public void setLineColor(int lineColor) {
        if (mLineColor != lineColor) {
            mLineColor = lineColor;
        }
    }
    public int getLineColor() {
        return mLineColor;
    }

    public Path getPath() {
        prepare();
        return mPath;
    }

    public RectF getRect() {
        prepare();
        return mRect;
    }
    public void prepare() {
        if (mPath == null) { // create path
            // smooth the path with quadratic curves through segment midpoints
            mPath = new Path();
            mPath.moveTo(mStartPoint.x, mStartPoint.y);

            float previousX = mStartPoint.x;
            float previousY = mStartPoint.y;
            // startX and startY stay null until the first point is handled, so that first segment
            // is a straight line to the first midpoint. Each later point adds a quadratic curve
            // whose control point is the previous point and whose end is the next midpoint. With
            // start (0,0) and points (4,0), (4,4), this gives lineTo(2,0) and then quadTo(4,0,
            // 4,2), so the path stops at the last midpoint rather than the last point.
            Float startX = null;
            Float startY = null;
            for (Point point : mPoints) {
                float controlX = (previousX + point.x) / 2.0F;
                float controlY = (previousY + point.y) / 2.0F;
                if (startX != null && startY != null)
                    mPath.quadTo(previousX, previousY, controlX, controlY);
                else // start point
                    mPath.lineTo(controlX, controlY);
                startX = controlX;
                startY = controlY;

                previousX = point.x;
                previousY = point.y;
            }
        }
        if (mRect == null) { // create rect
            // The new RectF starts at the start point and grows to cover every added point.
            mRect = new RectF(mStartPoint.x, mStartPoint.y, mStartPoint.x, mStartPoint.y);
            // With start (2,3) and points (0,5), (4,1), the rect grows to left 0, top 1, right 4,
            // bottom 5. With no added points it stays zero-sized at the start point.
            for (Point point : mPoints) {
                mRect.left = Math.min(mRect.left, point.x);
                mRect.top = Math.min(mRect.top, point.y);
                mRect.right = Math.max(mRect.right, point.x);
                mRect.bottom = Math.max(mRect.bottom, point.y);
            }
        }
    }
}
