/*
 * Wraps a single child and places it inset by four margins kept in inches. Point values are
 * converted through the resolution and millimetre values through 25.4 mm per inch. prepare()
 * shrinks the child's breadth and length by the margins, prepares it, and positions it at (left,
 * top).
 */
package com.epson.ilabel.draw.renderer;

import android.graphics.RectF;

/**
 * マージンレンダラ。
 * 
 * 設定された子レンダラに対して、マージンを追加する。
 */
public class MarginRenderer extends CompositeRenderer {

	private float mLeftMarginInch;
	private float mTopMarginInch;
	private float mRightMarginInch;
	private float mBottomMarginInch;

	/**
	 * 指定されたレンダラを適用します。
	 */
	public void setRenderer(Renderer renderer) {
		// Drops the previous child if it differs, then removes and re-adds the given renderer so
		// it is never held twice.
		final Renderer oldRenderer = getFirstChild(Renderer.class);
		if (oldRenderer != null && oldRenderer != renderer) {
			removeChildRenderer(oldRenderer);
		}
		removeChildRenderer(renderer);
		addChildRenderer(renderer);
	}
	
	/**
	 * 指定されたマージンを適用します。
	 * 
	 * @param marginPoint 余白(ポイント)
	 */
	public void setMargins(float marginPoint) {
		final float margin = marginPoint / getResolution();
		
		mLeftMarginInch = mTopMarginInch = mRightMarginInch = mBottomMarginInch = margin;
	}
	
	public void setHorizontalMarginMM(float marginMM) {
		// 25.4 mm per inch, so 5 mm becomes about 0.197 inch.
		final float margin = marginMM / 25.4f;
		
		mLeftMarginInch = mRightMarginInch = margin;
	}

	public void setVerticalMarginMM(float marginMM) {
		final float margin = marginMM / 25.4f;
		
		mTopMarginInch = mBottomMarginInch = margin;
	}

	/**
	 * 左の余白長を取得します。
	 * 
	 * @return  余白長（ポイント）。
	 */
	public float getLeftMargin() {
		return getResolution() * mLeftMarginInch;
	}
	
	/**
	 * 左の余白長を取得します。
	 * 
	 * @return  余白長（ミリメートル）。
	 */
	public float getLeftMarginMM() {
		return mLeftMarginInch * 25.4f;
	}

	/**
	 * 上の余白長を取得します。
	 * 
	 * @return  余白長（ポイント）。
	 */
	public float getTopMargin() {
		return getResolution() * mTopMarginInch;
	}
	
	/**
	 * 右の余白長を取得します。
	 * 
	 * @return  余白長（ポイント）。
	 */
	public float getRightMargin() {
		return getResolution() * mRightMarginInch;
	}

	/**
	 * 右の余白長を取得します。
	 * 
	 * @return  余白長（ミリメートル）。
	 */
	public float getRightMarginMM() {
		return mRightMarginInch * 25.4f;
	}
	
	/**
	 * 下の余白長を取得します。
	 * 
	 * @return  余白長（ポイント）。
	 */
	public float getBottomMargin() {
		return getResolution() * mBottomMarginInch;
	}

	@Override
	public void prepare() {
		final Renderer contentRenderer = getFirstChild(Renderer.class);
		if (contentRenderer == null) {
			return;
		}

		// コンテントの領域を計算
		final float left = getLeftMargin();
		final float top = getTopMargin();
		final float right = getRightMargin();
		final float bottom = getBottomMargin();
		
		// Breadth 100 with top and bottom margins 10 leaves 80 for the child.
		final float contentBreadth = getAreaBreadth() - top - bottom;
		contentRenderer.setAreaBreadth(contentBreadth);
		
		if (!isLengthUnspecified()) {
			// The length is floored at 0 when the margins exceed the area length.
			final float contentLength = Math.max(getAreaLength() - left - right, 0.0f);
			contentRenderer.setAreaLength(contentLength);
		}
		else {
			contentRenderer.setAreaLength(Float.MIN_VALUE);
		}

		contentRenderer.setTapeBreadth(getTapeBreadth());
		contentRenderer.prepare();

		// コンテントをレンダラ座標系に配置
		RectF contentRendererRect = new RectF(left, top, left + contentRenderer.getAreaLength(), top + contentBreadth);
		setChildRendererRect(contentRenderer, contentRendererRect);
	}
	
	@Override
	protected float getLengthOfContent() {
		final Renderer contentRenderer = getFirstChild(Renderer.class);
		float contentLength = (contentRenderer != null) ? contentRenderer.getLengthOfContent() : 0.0f;
		// The child's content length plus both horizontal margins.
		return contentLength + getLeftMargin() + getRightMargin();
	}
}
