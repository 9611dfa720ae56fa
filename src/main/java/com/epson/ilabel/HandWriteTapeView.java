/*
 * Draws the tape image at the base view's scale and offset and shares that placement with two
 * overlay views. On resize it copies its offsets to the handwriting view and the top-frame view so
 * all three use one origin. On each draw it hands the handwriting view the on-screen part of the
 * tape as that view's clip area. Either overlay that has not been set is skipped.
 */
package com.epson.ilabel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

public class HandWriteTapeView extends BaseImageView {
   
    private HandWriteView mHandWriteView = null;
    private HandWriteTopFrameView mHandWriteTopFrameView = null;

    public HandWriteTapeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
    	
        // Offsets are read after the base class has handled the new size.
        super.onSizeChanged(w,h,oldw,oldh);
        
    	if(mHandWriteView != null){
    		mHandWriteView.setOffsetX(getOffsetX());
    		mHandWriteView.setOffsetY(getOffsetY());
    	}
    	if(mHandWriteTopFrameView != null){
    		mHandWriteTopFrameView.setOffsetX(getOffsetX());
    		mHandWriteTopFrameView.setOffsetY(getOffsetY());
    	}
    }
     
    // テープ画像の描画領域をもとめる
    public Rect getShowRect(){
    	// 左上座標
    	int left = (int) (getOffsetX() < 0 ? 0:getOffsetX());
    	int top = (int) (getOffsetY() < 0 ? 0:getOffsetY());
    	
    	// 右下座標
    	int right = (int)((getOffsetX() + getImageWidth() * getScale()) < getWidth() ? (getOffsetX() + getImageWidth() * getScale()):getWidth());
    	int bottom = (int)((getOffsetY() + getImageHeight() * getScale()) < getHeight() ? (getOffsetY() + getImageHeight() * getScale()):getHeight());
    	
    	Rect rect = new Rect(left,top,right,bottom);
    	
    	return rect;
    }
    
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		// A new drawable wraps the current image on every draw.
		BitmapDrawable bitmap = new BitmapDrawable(this.getResources(),getImage());
		
		 
		int left = (int) this.getOffsetX();
		int top = (int) this.getOffsetY();
		int right = (int) (this.getImageWidth() * this.getScale() + this.getOffsetX());
		int bottom = (int) (this.getImageHeight() * this.getScale() + this.getOffsetY());
		
		bitmap.setBounds(left, top, right, bottom);
		
		// テープの種類画像をキャンバスに描画
		bitmap.draw(canvas);
		
		if(mHandWriteView != null)
		{
			// 描画領域を保存
			mHandWriteView.setDrawRect(getShowRect());
		}
		
	}
	
	// 描画管理ビューをセットする
	public void setWriteView(HandWriteView writeView){
		this.mHandWriteView = writeView;
	}
	
	// 上部枠画像Viewをセットする
	public void setFrameView(HandWriteTopFrameView frameView){
		this.mHandWriteTopFrameView = frameView;
	}
}
