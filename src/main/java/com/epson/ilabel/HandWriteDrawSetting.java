/*
 * Holds one handwritten stroke: its points in tape coordinates, its color as an int and as a
 * string, its line width, and the tape width and margin-free tape length in effect when it was
 * drawn, which HandWriteView uses to rescale the stroke later.
 */
package com.epson.ilabel;

import android.graphics.PointF;

import java.util.ArrayList;

public class HandWriteDrawSetting {
	/**
	 * Live list handed out by getPoints; callers append to it and clear it in place.
	 */
	private ArrayList<PointF> mPoints;
	private int mColor;
	private int mLineWidth;
	private String mColorStr = null;
	private int mTapeWidth = 0;
	private int mTapeLengthExceptMargin = 0;
	
	
    public HandWriteDrawSetting() {
		super();
		mPoints = new ArrayList<PointF>();
	}

	public ArrayList<PointF> getPoints() {
		return mPoints;
	}

	/**
	 * Appends one point rather than replacing the list.
	 */
	public void setPoints(PointF point) {
		this.mPoints.add(point);
	}

	public void setPointsList(ArrayList<PointF> pointList) {
		this.mPoints = pointList;
	}

	public int getColor() {
		return mColor;
	}

	public void setColor(int mColor) {
		this.mColor = mColor;
	}

	public int getLineWidth() {
		return mLineWidth;
	}

	public void setLineWidth(int mLineWidth) {
		this.mLineWidth = mLineWidth;
	}

	public int getTapeWidth() {
		return mTapeWidth;
	}

	public void setTapeWidth(int mTapeWidth) {
		this.mTapeWidth = mTapeWidth;
	}

	public void setColorStr(String mColorStr) {
		this.mColorStr = mColorStr;
	}
	
	public String getColorStr() {
		return mColorStr;
	}

	public int getTapeLengthExceptMargin() {
		return mTapeLengthExceptMargin;
	}

	public void setTapeLengthExceptMargin(int mTapeLengthExceptMargin) {
		this.mTapeLengthExceptMargin = mTapeLengthExceptMargin;
	}
	
}
