/*
 * Draws a red frame around the scaled image area and a translucent white fill over it, widened to
 * the right by the changed tape length the base view reports; the image size must be set from
 * outside, since it starts at zero.
 */
package com.epson.ilabel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

public class HandWriteScaleView extends BaseImageView {
	private int imageWidth = 0;
	private int imageHeight = 0;
	private Paint paint = null;
	private Rect rect = null;
	
	public HandWriteScaleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	private void initialize(){
		paint = new Paint();
		rect = new Rect();
	}

	public void setImageWidth(int width){
		this.imageWidth = width;
	}
	public void setImageHeight(int height){
		this.imageHeight = height;
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		int left = (int) this.getOffsetX();
		int top = (int) this.getOffsetY();
		// Example: offset x 10, image width 200 and scale 1.5 give a right edge of 310.
		int right = (int) (this.getOffsetX() + imageWidth * this.getScale());
		int bottom = (int) (this.getOffsetY() + imageHeight * this.getScale());
		
		// 描画範囲
		rect.set(left, top, right, bottom);
        
        // 枠線を描画
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		canvas.drawRect(rect, paint);
		
        // 比率変化分を補正した矩形を塗りつぶす
        paint.setColor(Color.argb(150, 255, 255, 255));
        // The style is reset here because the same Paint was left in stroke mode above.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(left, top, (int)(right+this.getChangedTapeLength()), bottom, paint);
        
	}
}
