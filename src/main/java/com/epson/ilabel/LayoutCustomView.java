/*
 * Shows one bitmap scaled to fit the view without distortion, flush with the left edge and centred
 * vertically. setImageBitmap keeps its own RGB_565 copy and asks for a redraw, and onDraw works
 * out the scale on each pass from the current view and image sizes.
 */
package com.epson.ilabel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * レイアウトイメージ表示用View.
 *
 */
public class LayoutCustomView extends View {
	
	private Bitmap mImage = null;
	private Paint  mPaint = new Paint();
	
	//-----------------------------------------------------------------------
	public LayoutCustomView(Context context) {
		super(context);
	}
	
	//-----------------------------------------------------------------------
	public LayoutCustomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	//-----------------------------------------------------------------------
	public LayoutCustomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	//-----------------------------------------------------------------------
	public void setImageBitmap(Bitmap img) {
		if (img != null) {
			// Because a copy is stored, the caller may recycle its bitmap right after this call; a
			// null argument is ignored and the earlier image stays.
			mImage = img.copy(Bitmap.Config.RGB_565, false);
			invalidate();
		}
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		
		if(mImage != null) {
			// 描画位置決定
			float scale = 0;
			// Every one of the four branches ends with the smaller of the width ratio and the
			// height ratio, so the whole image fits. For a 300x200 view and a 200x50 image, 1.5
			// and 4 give 1.5.
			if(getWidth() > mImage.getWidth()) {
				if(getHeight() > mImage.getHeight()) {
					float scaleX = (float)getWidth() / (float)mImage.getWidth();
					float scaleY = (float)getHeight() / (float)mImage.getHeight();
					if(scaleX > scaleY) {
						scale = scaleY;
					} else {
						scale = scaleX;
					}
				} else {
					scale = (float)getHeight() / (float)mImage.getHeight();
				}
			} else {
				if(getHeight() < mImage.getHeight()) {
					float scaleX = (float)getWidth() / (float)mImage.getWidth();
					float scaleY = (float)getHeight() / (float)mImage.getHeight();
					if(scaleX > scaleY) {
						scale = scaleY;
					} else {
						scale = scaleX;
					}
				} else {
					scale = (float)getWidth() / (float)mImage.getWidth();
				}
			}
			
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			Rect rectSrc = new Rect(0, 0, mImage.getWidth(), mImage.getHeight());
			RectF rectDst = new RectF();
			matrix.mapRect(rectDst, new RectF(rectSrc));
			// Vertical offset only: in that example the drawn height is 75, so the image starts at
			// (200 - 75) / 2 = 62.5, with no horizontal offset.
			float cntX = (float)(getHeight() - rectDst.height()) / 2;
			rectDst.offset(0, cntX);
			
			mPaint.setFilterBitmap(true);
			
			canvas.drawBitmap(mImage, rectSrc, rectDst, mPaint);
		}
	}
}
