/*
 * Sizes, binarizes and draws image items on a tape canvas. updateCanvas gets a black-and-white
 * bitmap from binaryBitmap, which scales the source to the item height and converts it with the
 * print SDK binarizer. updateCanvas then places the bitmap according to alignment and layout,
 * draws the border, and for type 0 draws the selection outline. The sizing helpers return
 * rectangles at the origin.
 */
package com.epson.ilabel.tape.drawer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import com.epson.ilabel.PhotoSelectActivity;
import com.epson.ilabel.Utility;
import com.epson.ilabel.tape.ImageItem;
import com.epson.ilabel.tape.Tape;
import com.epson.ilabel.tape.TapeItem;
import com.epson.lwprint.sdk.LWPrintBitmapBinarizer;

public class ImageDrawer {
	
	/**
	 * Keeps the aspect ratio. The width is matched only when the image is taller than the box and
	 * the width ratio is the smaller one; otherwise the height is matched. Example: box 100x50 and
	 * image 400x100 give 100x25.
	 */
	public static RectF adjustRect(float realWidth, float realHeight, float width, float height) {
		RectF newRect = null;
		float hRate = realHeight/height;
		float wRate = realWidth/width;
		if (hRate > wRate && realHeight < height) {
			newRect = new RectF(0, 0, realWidth, Double.valueOf(Math.ceil(wRate * height)).intValue());
		}else {
			newRect = new RectF(0, 0, Double.valueOf(Math.ceil(hRate * width)).intValue(), realHeight);
		}
		
		return newRect;
	}

	/**
	 * If the image exceeds the box on both sides or on neither, the smaller ratio wins; if only
	 * the width exceeds, the width is matched, and if only the height exceeds, the height is
	 * matched. Example: box 100x50 and image 200x200 give 50x50.
	 */
	public static RectF adjustRect2(float realWidth, float realHeight, int width, int height) {
		RectF newRect = null;
		float hRate = realHeight/height;
		float wRate = realWidth/width;
		if (realWidth < width && realHeight < height) {
			if (hRate > wRate) {
				newRect = new RectF(0, 0, realWidth, Double.valueOf(Math.ceil(wRate * height)).intValue());
			}else {
				newRect = new RectF(0, 0, Double.valueOf(Math.ceil(hRate * width)).intValue(), realHeight);				
			}
		}else if (realWidth < width) {
			newRect = new RectF(0, 0, realWidth, Double.valueOf(Math.ceil(wRate * height)).intValue());			
		}else if (realHeight < height) {
			newRect = new RectF(0, 0, Double.valueOf(Math.ceil(hRate * width)).intValue(), realHeight);
		}else {
			if (hRate > wRate) {
				newRect = new RectF(0, 0, realWidth, Double.valueOf(Math.ceil(wRate * height)).intValue());
			}else {
				newRect = new RectF(0, 0, Double.valueOf(Math.ceil(hRate * width)).intValue(), realHeight);				
			}
		}
		return newRect;
	}

	/**
	 * The width scales by the same factor that brings the height to imageHeight, so 50 with a
	 * 200x100 image gives 100x50.
	 */
	public static RectF adjustRect(float imageHeight, float prevImgWidth, float prevImgHeight) {
		float hRate = imageHeight/prevImgHeight;
		RectF newRect = new RectF(0, 0, prevImgWidth * hRate, imageHeight);
		return newRect;
	}

	public static void updateCanvas(Canvas canvas, Tape tape, ImageItem imageItem, int type) {
		// binaryBitmap
		// 1. adjust size.
		// 2. binalizer(threshold, dither, screen)
		if (imageItem.getImage() != null) {

			Bitmap binalizerBitmap = binaryBitmap( imageItem , imageItem.getType() , imageItem.getThreshold() );

			if (binalizerBitmap != null) {
				// Alignment 4 is drawn only in layout type 0 with a positive item size; alignment
				// 0 draws no image, only the border.
				if (imageItem.getAlign() == 4) {
					if (tape.getLayoutType() == 0) {
						if ( imageItem.getWidth() > 0 && imageItem.getHeight() >0 ) {
							// image position, size
							Bitmap targetBitmap = null;
							// 90% of the item height becomes the target height; a height of 100
							// gives 90, and the image is drawn 5 lower to centre it.
							int tWidth  = Double.valueOf(imageItem.getHeight() * 0.9).intValue();

							RectF targetRect = adjustRect(tWidth, binalizerBitmap.getWidth() , binalizerBitmap.getHeight());
							RectF barcodeRect = imageItem.getPosition();
							try {
								int maxBitmapWidth = Utility.getMaximumBitmapWidth( canvas );
								if ( imageItem.getWidth() <=  maxBitmapWidth ){

									// The width is stretched to the item's full position width
									// rather than scaled by aspect.
									targetBitmap = Bitmap.createScaledBitmap(binalizerBitmap, (int)barcodeRect.width(), (int)targetRect.height(), false);
									float top = barcodeRect.top + (imageItem.getHeight() - targetRect.height())/2.0f;
									canvas.drawBitmap(targetBitmap, barcodeRect.left, top, null);
								}
								else {
									// Change the drawing procedure if the drawing image width greater than expanaded dpi restriction size(split 2 parts)
									int imageWidth = binalizerBitmap.getWidth()/2;
									Bitmap leftBitmap = Bitmap.createBitmap( binalizerBitmap , 0 , 0 , imageWidth   , binalizerBitmap.getHeight()  );
									Bitmap rightBitmap = Bitmap.createBitmap( binalizerBitmap , imageWidth , 0 , binalizerBitmap.getWidth() - imageWidth , binalizerBitmap.getHeight() );

									int barcodeItemWidth = (int)barcodeRect.width()/2;
									targetBitmap = Bitmap.createScaledBitmap(leftBitmap, barcodeItemWidth, (int)imageItem.getHeight(), false);
									canvas.drawBitmap(targetBitmap, barcodeRect.left, barcodeRect.top , null);

									targetBitmap = Bitmap.createScaledBitmap( rightBitmap, (int)barcodeRect.width()-barcodeItemWidth, (int)imageItem.getHeight(), false);
									canvas.drawBitmap(targetBitmap, barcodeRect.left + barcodeItemWidth , barcodeRect.top , null);

									leftBitmap.recycle();
									rightBitmap.recycle();
								}

							} catch (OutOfMemoryError e) {
								e.printStackTrace();
							}

							if (targetBitmap != null) {
								targetBitmap.recycle();
							}
						}
					}
				}else if (imageItem.getAlign() != 0) {
					RectF rect = null;
					RectF imgRect = imageItem.getPosition();
					float left;
					float top;
					// Wide items get an image 90% of the item height, centred horizontally. Tall
					// items get 90% of the width with height by aspect, centred on both axes; for
					// example, a 100x200 item with a 50x80 bitmap gives 90x144 at offset (5, 28).
					if (imgRect.width() > imgRect.height()) {
						int newHeight = Double.valueOf(imageItem.getHeight() * 0.9).intValue();
						rect = adjustRect(newHeight, binalizerBitmap.getWidth(), binalizerBitmap.getHeight());
						left = imgRect.left + (imgRect.width()/2 - rect.width()/2);
						top = imgRect.top + (imageItem.getHeight()-newHeight)/2;
					}else {
						int newWidth = Double.valueOf(imgRect.width() * 0.9).intValue();
						float wRate = (float)newWidth/binalizerBitmap.getWidth();
						rect = new RectF(0, 0, newWidth, Double.valueOf(Math.ceil(wRate * binalizerBitmap.getHeight())).intValue());
						left = imgRect.left + (imgRect.width()/2f - rect.width()/2f);
						top = imgRect.top + (imgRect.height()/2f - rect.height()/2f);
					}
					// createScaledBitmap rejects zero sizes, so images that truncate to zero are
					// skipped.
					if (rect.width() > 0 && rect.height() > 0) {
						Bitmap drawBitmap = Bitmap.createScaledBitmap(binalizerBitmap, (int)rect.width(), (int)rect.height(), false);
						canvas.drawBitmap(drawBitmap, left, top, null);
						if (drawBitmap != null) {
							drawBitmap.recycle();
						}
					}
				}
			}

		}
		// draw border line
		TapeItem borderItem = new TapeItem();
		borderItem.setBorderType(imageItem.getBorderType());
		borderItem.setLineStyle(imageItem.getLineStyle());
		borderItem.setLineThickness(imageItem.getLineThickness());
		RectF framePosition = imageItem.getFramePosition();
		borderItem.setPosition(framePosition);
		TapeDrawer.drawBorderLine(canvas, tape, borderItem);
		if (imageItem.getItemID().equals(tape.getSelectedItemID())){
			if (type == 0) {
				TapeDrawer.drawSelectedItemBorder(canvas, imageItem.getPosition(), tape.getIsLongPressing(), tape);
			}
		}
	}

	public static Bitmap binaryBitmap( ImageItem imageItem , int mode , int threshold ){
		Bitmap select = imageItem.getImage();
		int select_mode = PhotoSelectActivity.ButtonType.ThresholdType.ordinal();

		// Setting source 1 returns the item's own bitmap unchanged, ignoring mode and threshold.
		if( imageItem.getSettingFrom() == 1  ) {
			// Use the image as is
			return imageItem.getImage();
		}
		else {
			// Reduce image
			RectF rect = adjustRect(imageItem.getHeight(), select.getWidth(), select.getHeight());
			Bitmap drawBitmap = Bitmap.createScaledBitmap(select , (int) rect.width(), (int) rect.height(), false);

			// binalizerBitmap
			Bitmap binalizerBitmap = null;
			try {
				// Mode is compared with ButtonType ordinals: ThresholdType applies the threshold,
				// MarginType dithers, and any other value uses screen conversion, all in black.
				if(mode == select_mode){
					// Threshold
					binalizerBitmap = LWPrintBitmapBinarizer.convertByThreshold(drawBitmap, (int) rect.width(), (int) rect.height(), Color.BLACK, threshold);
				}
				else if(mode == PhotoSelectActivity.ButtonType.MarginType.ordinal()){
					// Dithering
					binalizerBitmap = LWPrintBitmapBinarizer.convertByDither(drawBitmap, (int) rect.width(), (int) rect.height(), Color.BLACK);
				}
				else{
					// Screen
					binalizerBitmap = LWPrintBitmapBinarizer.convertByScreen(drawBitmap,  (int) rect.width(), (int) rect.height(), Color.BLACK);
				}

			} catch (OutOfMemoryError e) {
				// On out of memory the method returns null, and updateCanvas then draws only the
				// border.
				e.printStackTrace();
			}
			if (drawBitmap != null) {
				drawBitmap.recycle();
			}
			return binalizerBitmap;
		}
	}

}
