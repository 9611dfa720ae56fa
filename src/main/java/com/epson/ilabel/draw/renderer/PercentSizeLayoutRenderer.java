/*
 * Divides its area among children by relative weights, either stacking them across the breadth or
 * placing them side by side along the length, with a gap of the border width between neighbours.
 * Each child is prepared twice: once to learn its natural length, which sets mContentLength, then
 * with its final size before being positioned. The border width is also pushed into percent
 * layouts that are the content of direct FrameRenderer children.
 */
package com.epson.ilabel.draw.renderer;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public final class PercentSizeLayoutRenderer extends CompositeRenderer {

	public enum SplitType {
		Breadth,
		Length
	}

	/**
	 * prepare() reads entry i for child i, so each child needs its weight added through the
	 * two-argument addChildRenderer.
	 */
	private List<Float> mPercentageList = new ArrayList<Float>();
	/**
	 * Stays -1 until prepare() runs.
	 */
	private float mContentLength = -1;
	
	private SplitType mSplitType;
    
    private boolean mNeedsToPrepare;
    private float mBorderAreaWidthInch;
	
	public PercentSizeLayoutRenderer(SplitType splitType) {
		super();
		
		mSplitType = splitType;
	}
	
	public SplitType getSplitType() {
		return mSplitType;
	}
	
	/**
	 * Weights are relative to their sum; weights 1 and 3 give 25% and 75%.
	 */
	public void addChildRenderer(Renderer renderer, float percentage) {
		addChildRenderer(renderer);
		mPercentageList.add(percentage);
	}
	
	@Override
	protected float getLengthOfContent() {
		return mContentLength;
	}

	@Override
	public boolean needsToPrepare() {
		return mNeedsToPrepare || super.needsToPrepare();
	}
	
	@Override
	public void prepare() {
		
        // Pushes the stored width into nested layouts again before sizing.
        setBorderAreaWidthInch(mBorderAreaWidthInch);				
		
		float totalPercent = getTotalPercentage();
		int childCount = getChildCount();
		float areaBreadth = getAreaBreadth();
		float borderAreaWidth = getBorderAreaWidth();

		if(mSplitType == SplitType.Breadth){
			// Removes one gap per neighbour pair; 3 children with border 6 lose 12.
			areaBreadth -= borderAreaWidth*(childCount - 1);
			// まず子要素に仮の領域サイズを割り当て、コンテント長を計算する
			mContentLength = 0.0f;
			for (int i = 0; i < childCount; i++) {
				// Weights 1, 1, 2 over a remaining breadth of 112 give 28, 28 and 56.
				float childHeightRate = mPercentageList.get(i) / totalPercent;
				Renderer renderer = getChildAt(i);
				renderer.setAreaBreadth(Math.max(areaBreadth, 0.0f) * childHeightRate);
				if (isLengthUnspecified()) {
					renderer.setAreaLength(Float.MIN_VALUE);
				}
				renderer.prepare();
				
				// コンテント長を計算
				mContentLength = Math.max(mContentLength, renderer.getAreaLength());
			}
			// 自身の領域サイズが確定し、子要素の縦横の領域サイズ、そして位置も確定する
			float areaLength = getAreaLength();
			
			float top = 0.0f;
			for (int i = 0; i< childCount; i++) {
				Renderer renderer = getChildAt(i);
				renderer.setAreaLength(areaLength);
				renderer.prepare();
				
				float childHeightRate = mPercentageList.get(i) / totalPercent;
				float childHeight = childHeightRate * areaBreadth;
				float left = 0;
				float right = left + areaLength;
				RectF rendererRect = new RectF(left, top, right, top + childHeight);
				setChildRendererRect(renderer, rendererRect);
				// With those heights and gap 6 the tops are 0, 34 and 68.
				top += childHeight+borderAreaWidth;
			}
	
			
			mNeedsToPrepare = false;
			
		}else if(mSplitType == SplitType.Length){
			// まず子要素に仮の領域サイズを割り当て、コンテント長を計算する
			mContentLength = 0.0f;
			for (int i = 0; i < childCount; i++) {
				Renderer renderer = getChildAt(i);
				renderer.setAreaBreadth(areaBreadth);
				if (isLengthUnspecified()) {
					renderer.setAreaLength(Float.MIN_VALUE);
				}
				renderer.prepare();
				
				// コンテント長を計算
				float childLength = renderer.getAreaLength();
				float childLengthRate = mPercentageList.get(i) / totalPercent;
				// The total length each child needs so its natural length fits its share; a
				// 30-long child at 25% needs 120.
				mContentLength = Math.max(mContentLength, childLength / childLengthRate);
			}
			
			// Adds the gaps between neighbours to that length.
			mContentLength+=borderAreaWidth*(childCount - 1);
			// 自身の領域サイズが確定し、子要素の縦横の領域サイズ、そして位置も確定する
			float areaLength = getAreaLength();
			areaLength -= borderAreaWidth*(childCount - 1);
			
			float left = 0.0f;
			for (int i = 0; i< childCount; i++) {
				float childLengthRate = mPercentageList.get(i) / totalPercent;
				// Length 212 with gap 6 and two equal weights leaves 200, giving 100 each at lefts
				// 0 and 106.
				float childLength = childLengthRate * Math.max(areaLength, 0.0f);
				
				Renderer renderer = getChildAt(i);
				renderer.setAreaLength(childLength);
				renderer.setAreaBreadth(areaBreadth);
				renderer.prepare();			

				float top = 0;
				float right = left + childLength;
				float bottom = top + areaBreadth;
				
				RectF rendererRect = new RectF(left, top, right, bottom);
				setChildRendererRect(renderer, rendererRect);
				left += childLength+borderAreaWidth;
			}			
			mNeedsToPrepare = false;
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		PercentSizeLayoutRenderer cloned = (PercentSizeLayoutRenderer) super.clone();
		
		if (mPercentageList != null) {
			// Copies the list so the clone's weights don't share the original's list.
			cloned.mPercentageList = new ArrayList<Float>(mPercentageList);
		}

		return cloned;
	}
	
	float getPercentage(int index) {
		// Returns 0 for an index past the end of the list.
		return (mPercentageList.size() > index) ? mPercentageList.get(index) : 0;
	}
	
	private float getTotalPercentage() {
		float total = 0;
		for (Float percentage : mPercentageList) {
			total += percentage;
		}
		return total;
	}
	
	/**
	 * 枠幅（インチ）を設定します。
	 */
	public void setBorderAreaWidthInch(float borderAreaWidthInch) {
		mBorderAreaWidthInch = borderAreaWidthInch;
		int childCount = getChildCount();
		for(int j=0;j<childCount;j++){
			Renderer childRenderer = getChildAt(j); 
			if(childRenderer instanceof FrameRenderer){
				FrameRenderer frameRenderer = (FrameRenderer)childRenderer;
				if(frameRenderer!=null){
					Renderer childRenderer2 = frameRenderer.getContentRenderer();
					if (childRenderer2 instanceof PercentSizeLayoutRenderer) {
						((PercentSizeLayoutRenderer)childRenderer2).setBorderAreaWidthInch(borderAreaWidthInch);
					}
				}
			}
		}
	}
	
	/**
	 * 枠幅（ポイント）を設定します。
	 */
	public void setBorderAreaWidth(float borderAreaWidth) {
		setBorderAreaWidthInch(borderAreaWidth / getResolution());
	}
	
	/**
	 * 枠幅を取得します。
	 */
	public float getBorderAreaWidth() {
		return getResolution() * mBorderAreaWidthInch;
	}
	
}
