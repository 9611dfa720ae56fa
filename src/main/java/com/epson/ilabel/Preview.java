/*
 * Label preview view. On top of the base image view's drawing, it fills the scaled image area with
 * the label colour, then paints the image tinted with the character colour. Both colours come from
 * a PreviewColorSetting that callers can read or replace.
 */
package com.epson.ilabel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

public class Preview extends BaseImageView {

	private PreviewColorSetting mColorSetting;
	
	
	public Preview(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mColorSetting = new PreviewColorSetting();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Without an image, nothing beyond the base drawing appears.
		if (super.getImage() != null) {
			Paint paintLabel = new Paint();
			paintLabel.setColor(getLabelColor());
			// The label rectangle covers the image's scaled size at the base view's offsets and is
			// drawn beneath the image.
			canvas.drawRect(getOffsetX(), getOffsetY(), getOffsetX() + (getImageWidth() * getScale()), getOffsetY() + (getImageHeight() * getScale()), paintLabel);
			
			// SRC_IN keeps each pixel's alpha but replaces its colour, so the image's shape is
			// drawn solid in the character colour.
			PorterDuffColorFilter filter = new PorterDuffColorFilter(getCharColor(), PorterDuff.Mode.SRC_IN);
	        BitmapDrawable drawable = new BitmapDrawable(getResources(), getImage());
	        drawable.setColorFilter(filter);
			drawable.setBounds((int) getOffsetX(), (int) getOffsetY(), (int) (getImageWidth() * getScale() + getOffsetX()), (int)(getImageHeight() * getScale() + getOffsetY()));
			drawable.draw(canvas);
		}
		
	}

	public PreviewColorSetting getColorSetting() {
		return mColorSetting;
	}


	public void setColorSetting(PreviewColorSetting colorSetting) {
		this.mColorSetting = colorSetting;
	}

	private int getLabelColor() {
		// 38 of 255 is roughly 15% opacity; otherwise the label is fully opaque.
		int alpha = mColorSetting.isLabelAlpha() ? 38 : 255;
		int color = Color.argb(alpha, mColorSetting.getLabelR(), mColorSetting.getLabelG(), mColorSetting.getLabelB());
		return color;
	}
	
	private int getCharColor() {
		// 0xFF alpha followed by red, green and blue bytes after shifting
		final int OPAQUE = 0xFF00;
		int color = OPAQUE;
		color = color + mColorSetting.getCharR();
		// Example: R 0x12, G 0x34 and B 0x56 build 0xFF12, then 0xFF1234, then 0xFF123456. A
		// component above 255 carries into the neighbouring byte.
		color = (color << 8) + mColorSetting.getCharG();
		color = (color << 8) + mColorSetting.getCharB();
		return color;
	}
	
}
